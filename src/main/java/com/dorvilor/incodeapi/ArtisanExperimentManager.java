/*
 * An eagerly created singleton with no state; getInstance always returns the same instance.
 */
package com.dorvilor.incodeapi;

public final class ArtisanExperimentManager {

	private static final ArtisanExperimentManager INSTANCE = new ArtisanExperimentManager();

	private ArtisanExperimentManager() {
	}

	public static ArtisanExperimentManager getInstance() {
		return INSTANCE;
	}
}
