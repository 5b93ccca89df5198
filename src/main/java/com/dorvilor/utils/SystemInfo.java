/*
 * Reads device details from Build and the push registration id from the app's shared preferences.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.os.Build;

import com.dorvilor.services.IArtisanService;

/**
 * The device details sent with each session; Jackson writes its getters.
 */
public class SystemInfo {

	/**
	 * Where the host app keeps the push registration id it got.
	 */
	public static final String PREFERENCES_NAME = "com.dorvilor";
	public static final String REGISTRATION_ID_KEY = "com.dorvilor.REGISTRATION_ID";

	private final IArtisanService service;
	private long backgroundTime;

	public SystemInfo(IArtisanService service) {
		this.service = service;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * @return the registration id, or null when the app has none.
	 */
	public String getRegistrationId() {
		// The preferences are read on each call, so a value the host app saves later is picked up
		// without a restart.
		return service.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(REGISTRATION_ID_KEY, null);
	}

	public void onBackground() {
		// Records the wall-clock time at which the app went to the background.
		backgroundTime = System.currentTimeMillis();
	}
}
