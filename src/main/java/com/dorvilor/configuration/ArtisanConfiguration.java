/*
 * Reads the application's manifest meta-data once, when built from the service's context, and
 * answers both server addresses from that bundle.
 */
package com.dorvilor.configuration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

/**
 * The server settings, as host:port in the host app's manifest meta-data.
 */
public class ArtisanConfiguration {

	private static final String API_HOST_PORT = "com.dorvilor.API_HOST_PORT";
	private static final String SOCKET_HOST_PORT = "com.dorvilor.SOCKET_HOST_PORT";

	private final Bundle metaData;

	public ArtisanConfiguration(IArtisanService service) {
		Context context = service.getContext();
		Bundle appMetaData = null;
		try {
			appMetaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			ArtisanDebug.e("Could not read the app's meta-data: " + e);
		}
		metaData = appMetaData;
	}

	/**
	 * @return host:port of the API server, or null when not set.
	 */
	public String getApiHostPort() {
		return read(API_HOST_PORT);
	}

	/**
	 * @return host:port of the dashboard's websocket, or null when not set.
	 */
	public String getSocketHostPort() {
		return read(SOCKET_HOST_PORT);
	}

	private String read(String key) {
		// The bundle is null when the app declares no meta-data, and getString gives null for an
		// absent key, so either case reads as not set.
		return metaData == null ? null : metaData.getString(key);
	}
}
