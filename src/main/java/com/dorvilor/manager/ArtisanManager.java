/*
 * A singleton that turns the host app's activity lifecycle into client events on the EventBus.
 * setArtisanService must be called before startArtisanManager, which takes the Application from
 * the service's context and registers one lifecycle listener per Application.
 */
package com.dorvilor.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanClientConnectionEvent;
import com.dorvilor.otto.event.ArtisanClientDisconnectionEvent;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ActivityCallbacks;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Connects the host app's activities to the service: each resumed activity is a client until it
 * pauses.
 */
public class ArtisanManager extends ActivityCallbacks {

	/**
	 * Set by startArtisanManager and never reset in this class.
	 */
	public static boolean started = false;

	private static final ArtisanManager INSTANCE = new ArtisanManager();

	/**
	 * Weak keys stop the set from keeping an Application alive, and the add check stops a second
	 * start from registering the callbacks twice.
	 */
	private final Set<Application> watchedApplications = Collections.newSetFromMap(new WeakHashMap<Application, Boolean>());
	private IArtisanService artisanService;

	private ArtisanManager() {
	}

	public static ArtisanManager getInstance() {
		return INSTANCE;
	}

	public void setArtisanService(IArtisanService artisanService) {
		this.artisanService = artisanService;
	}

	public synchronized void startArtisanManager() {
		started = true;
		// getApplicationContext returns the process's Application, which this cast relies on.
		Application application = (Application) artisanService.getContext().getApplicationContext();
		if (watchedApplications.add(application)) {
			application.registerActivityLifecycleCallbacks(new ClientLifecycleCallbacks());
		}
	}

	private static final class ClientLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityResumed(Activity activity) {
			// Posted on the thread that runs lifecycle callbacks; EventBus delivers to subscribers
			// on that same thread.
			EventBus.post(new ArtisanClientConnectionEvent(activity));
		}

		@Override
		public void onActivityPaused(Activity activity) {
			EventBus.post(new ArtisanClientDisconnectionEvent(activity));
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
