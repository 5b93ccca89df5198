/*
 * Keeps the service passed to it; it has no other members.
 */
package com.dorvilor.analytics;

import com.dorvilor.services.IArtisanService;

public class UserProfileManager {

	private final IArtisanService service;

	public UserProfileManager(IArtisanService service) {
		this.service = service;
	}
}
