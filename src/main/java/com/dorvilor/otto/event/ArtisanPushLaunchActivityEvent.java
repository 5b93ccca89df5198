/*
 * Event pairing a push message with an ArtisanService, for subscribers that launch an activity;
 * both are read through getters, and the message may be null.
 */
package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.ArtisanService;

public class ArtisanPushLaunchActivityEvent {

	private final ArtisanPushMessage message;
	private final ArtisanService service;

	/**
	 * @param message null when the push message could not be read.
	 */
	public ArtisanPushLaunchActivityEvent(ArtisanPushMessage message, ArtisanService service) {
		this.message = message;
		this.service = service;
	}

	public ArtisanPushMessage getMessage() {
		return message;
	}

	public ArtisanService getService() {
		return service;
	}
}
