/*
 * Posted by ArtisanManager when an activity pauses, carrying that activity.
 */
package com.dorvilor.otto.event;

import android.app.Activity;

public class ArtisanClientDisconnectionEvent {

	public final Activity activity;

	public ArtisanClientDisconnectionEvent(Activity activity) {
		this.activity = activity;
	}
}
