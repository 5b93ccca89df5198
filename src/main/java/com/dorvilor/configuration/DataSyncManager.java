/*
 * Starts an immediate send of stored analytics through the service's analytics manager.
 */
package com.dorvilor.configuration;

import com.dorvilor.services.IArtisanService;

public class DataSyncManager {

	private final IArtisanService service;

	public DataSyncManager(IArtisanService service) {
		this.service = service;
	}

	/**
	 * Sends the stored analytics now.
	 */
	public void sync() {
		// Returns without sending when a send is still unanswered or nothing is stored.
		service.getAnalyticsManager().getEventDispatcher().dispatch();
	}
}
