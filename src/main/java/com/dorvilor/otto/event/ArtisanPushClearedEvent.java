/*
 * Event that carries a push message in a private field with no accessor.
 */
package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;

public class ArtisanPushClearedEvent {

	private final ArtisanPushMessage message;

	public ArtisanPushClearedEvent(ArtisanPushMessage message) {
		this.message = message;
	}
}
