/*
 * Gives the SDK's parts one access point to the running service's collaborators: managers,
 * configuration, state, storage, networking, the executor and the current session. It also tracks
 * which host activities are connected, so that parts such as the canvas manager can ask for the
 * latest one.
 */
package com.dorvilor.services;

import android.app.Activity;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.UserProfileManager;
import com.dorvilor.changes.ChangeManagerApi;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.files.FileManager;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.network.ArtisanApi;
import com.dorvilor.network.ArtisanMessageManager;
import com.dorvilor.optional.OptionalActivity;
import com.dorvilor.playlistmanagement.PlaylistManagerApi;
import com.dorvilor.push.PushRegistrar;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.SystemInfo;
import com.dorvilor.viewmanagement.CanvasManagerApi;

import java.util.concurrent.ExecutorService;

/**
 * What the SDK's parts reach of the running service.
 */
public interface IArtisanService {

	AnalyticsManager getAnalyticsManager();

	ArtisanMessageManager getMessageManager();

	ArtisanManager getArtisanManager();

	ArtisanConfiguration getConfiguration();

	ArtisanState getState();

	Context getContext();

	FileManager getFileManager();

	RequestQueue getRequestQueue();

	ExecutorService getExecutorService();

	UserProfileManager getUserProfileManager();

	CanvasManagerApi getCanvasManager();

	PlaylistManagerApi getPlaylistManager();

	/**
	 * In ArtisanService, a null session is rejected with ArtisanSessionException.
	 */
	void setSession(Session session);

	Session getSession();

	PushRegistrar getPushRegistrar();

	SystemInfo getSystemInfo();

	ArtisanApi getArtisanAPI();

	ArtisanExperimentManager getExperimentManager();

	ChangeManagerApi getChangeManager();

	/**
	 * Pairs with unregisterCanvasManagerReceiver; the canvas manager receives broadcasts only
	 * between the two calls.
	 */
	void registerCanvasManagerReceiver();

	void unregisterCanvasManagerReceiver();

	/**
	 * Returns the most recently registered activity that is still registered, or an empty value
	 * when none is registered.
	 */
	OptionalActivity<Activity> getLastConnectedClient();

	void registerClient(Activity client);

	/**
	 * After the latest client is unregistered, getLastConnectedClient falls back to the one
	 * registered before it.
	 */
	void unregisterClient(Activity client);
}
