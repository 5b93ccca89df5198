/*
 * Event that carries an ArtisanService in a private field with no accessor.
 */
package com.dorvilor.otto.event;

import com.dorvilor.services.ArtisanService;

public class ArtisanServiceInitializedEvent {

	private final ArtisanService service;

	public ArtisanServiceInitializedEvent(ArtisanService service) {
		this.service = service;
	}
}
