/*
 * Restarts the artisan manager through the service when start is called.
 */
package com.dorvilor.utils;

import com.dorvilor.services.IArtisanService;

/**
 * Restarts the manager when the app comes back to the foreground.
 */
public class ForegroundStarter {

	private final IArtisanService service;

	public ForegroundStarter(IArtisanService service) {
		this.service = service;
	}

	public void start() {
		service.getArtisanManager().startArtisanManager();
	}
}
