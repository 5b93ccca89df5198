/*
 * Tracks one client activity under its own lock: connecting replaces the current client, and
 * disconnecting clears it only when that same activity disconnects.
 */
package com.dorvilor.changes;

import android.app.Activity;

import com.dorvilor.services.IArtisanService;

/**
 * Keeps the connected client that changes apply to.
 */
public class ChangeManager implements ChangeManagerApi {

	private Activity client;

	public ChangeManager(IArtisanService service) {
	}

	public synchronized void onClientConnected(Activity activity) {
		client = activity;
	}

	public synchronized void onClientDisconnected(Activity activity) {
		// The identity check means a late disconnect from an older activity leaves a newer client
		// in place.
		if (client == activity) {
			client = null;
		}
	}
}
