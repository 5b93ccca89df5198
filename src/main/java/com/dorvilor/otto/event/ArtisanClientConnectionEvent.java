/*
 * Posted by ArtisanManager when an activity resumes, carrying that activity.
 */
package com.dorvilor.otto.event;

import android.app.Activity;

public class ArtisanClientConnectionEvent {

	public final Activity activity;

	public ArtisanClientConnectionEvent(Activity activity) {
		this.activity = activity;
	}
}
