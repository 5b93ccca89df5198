/*
 * An eagerly created singleton holding a service reference, which stays null until
 * setArtisanService is called and is replaced by each later call.
 */
package com.dorvilor.incodeapi;

import com.dorvilor.services.IArtisanService;

public final class ArtisanProfileManager {

	private static final ArtisanProfileManager INSTANCE = new ArtisanProfileManager();

	private IArtisanService artisanService;

	private ArtisanProfileManager() {
	}

	public static ArtisanProfileManager getInstance() {
		return INSTANCE;
	}

	public void setArtisanService(IArtisanService artisanService) {
		this.artisanService = artisanService;
	}
}
