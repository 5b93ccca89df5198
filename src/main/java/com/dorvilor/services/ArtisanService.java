/*
 * Android service that builds the SDK's managers in onCreate, wires them to the event bus and
 * local broadcasts, and removes those registrations in onDestroy. onStartCommand turns
 * notification intents into bus events, deserializing the message extra for push actions. The
 * inner handler keeps the list of connected activities. When the first client connects, it stops
 * the shutdown and background timers and runs foreground work if the service has been idle for
 * over a second. When the last client disconnects, it records the time and starts both timers;
 * their events later stop the service or run background cleanup. Getters expose the managers
 * through IArtisanService.
 */
package com.dorvilor.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.analytics.UserProfileManager;
import com.dorvilor.changes.ChangeManager;
import com.dorvilor.changes.ChangeManagerApi;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.configuration.DataSyncManager;
import com.dorvilor.database.AnalyticsDao;
import com.dorvilor.exceptions.ArtisanSessionException;
import com.dorvilor.files.FileManager;
import com.dorvilor.files.FileManagerImpl;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.json.ObjectMapperProvider;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.network.ArtisanApi;
import com.dorvilor.network.ArtisanMessageManager;
import com.dorvilor.notifications.NotificationHelper;
import com.dorvilor.optional.OptionalActivity;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanClientConnectionEvent;
import com.dorvilor.otto.event.ArtisanClientDisconnectionEvent;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.otto.event.ArtisanServiceDestroyedEvent;
import com.dorvilor.otto.event.ArtisanServiceInitializedEvent;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.otto.event.ArtisanStopEditModeEvent;
import com.dorvilor.playlistmanagement.ArtisanPlaylistManager;
import com.dorvilor.playlistmanagement.PlaylistManagerApi;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.push.PushEventHandler;
import com.dorvilor.push.PushRegistrar;
import com.dorvilor.screens.ScreenTracker;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.transport.AnalyticsTransport;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.ForegroundStarter;
import com.dorvilor.utils.SystemInfo;
import com.dorvilor.viewmanagement.ArtisanCanvasManager;
import com.dorvilor.viewmanagement.CanvasManagerApi;
import com.dorvilor.websocket.WebSocketDisconnector;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ArtisanService extends Service implements IArtisanService {

	public static final String LIFECYCLE_TAG = "ArtisanService::Lifecycle";
	private static final TimeUnit SHUTDOWN_DELAY_UNIT = TimeUnit.MINUTES;
	private static final TimeUnit BACKGROUND_DELAY_UNIT = TimeUnit.MILLISECONDS;
	/**
	 * Holds the elapsedRealtime value from when the client list last became empty. Starting at 0
	 * makes hasBeenIdle true at the first connection, once the device has been up for more than a
	 * second.
	 */
	private long lastDisconnectTime = 0;

	private ServiceEventHandler serviceEventHandler = new ServiceEventHandler();
	private ScheduledEventTimer<ServiceShutdownEvent> shutdownTimer;
	private ScheduledEventTimer<ServiceBackgroundEvent> backgroundTimer;
	private Session session;
	/**
	 * Kept in registration order, so the last element is the most recent client. Duplicates are
	 * not prevented.
	 */
	private ArrayList<Activity> connectedClients = new ArrayList<Activity>();

	private ArtisanMessageManager messageManager = null;
	private ArtisanAnalyticsManager analyticsManager = null;
	private UserProfileManager userProfileManager = null;
	private ArtisanPlaylistManager playlistManager = null;
	private ArtisanExperimentManager experimentManager = null;
	private ArtisanConfiguration configuration = null;
	private ArtisanState state;
	private ArtisanManager artisanManager = null;
	private FileManagerImpl fileManager = null;
	private ArtisanCanvasManager canvasManager = null;
	private ChangeManager changeManager = null;
    private PushRegistrar pushRegistrar = null;
    private PushEventHandler pushEventHandler = new PushEventHandler();

	private ExecutorService executorService;
	private RequestQueue requestQueue;
	private DataSyncManager dataSyncManager;
	private ArtisanApi artisanApi;
	private SystemInfo systemInfo;

	/**
	 * Set in onCreate, so it is null before the service has been created.
	 */
	public static Context APP_CONTEXT;

	@Override
	public void onCreate() {
		super.onCreate();
        // Handlers are registered before anything in onCreate posts to the bus, such as the
        // initialized event at the end.
        EventBus.register(this);
        EventBus.register(serviceEventHandler);
        EventBus.register(pushEventHandler);

		ArtisanDebug.d(LIFECYCLE_TAG, "Artisan Service CREATED.");
		// Both timers are only constructed here, with a 40-minute shutdown delay and a 1500 ms
		// background delay. Only the disconnect handler starts them.
		shutdownTimer = new ScheduledEventTimer<ServiceShutdownEvent>(40, SHUTDOWN_DELAY_UNIT, new ServiceShutdownEvent());
		backgroundTimer = new ScheduledEventTimer<ServiceBackgroundEvent>(1500, BACKGROUND_DELAY_UNIT, new ServiceBackgroundEvent());

		// Assigned before any manager is constructed, so managers built below see a non-null
		// value.
		APP_CONTEXT = getApplicationContext();
		fileManager = new FileManagerImpl(this);
		
		artisanManager = ArtisanManager.getInstance(); 
		artisanManager.setArtisanService(this);

		configuration = new ArtisanConfiguration(this); 
		state = new ArtisanState();
		// The API object takes the configuration and state, so both must exist before this line.
		artisanApi = new ArtisanApi(configuration, state);

		userProfileManager = new UserProfileManager(this);
		ArtisanProfileManager.getInstance().setArtisanService(this);

		systemInfo = new SystemInfo(this);

		artisanManager.startArtisanManager();

		// Two-thread pool shared through getExecutorService and shut down in onDestroy.
		executorService = Executors.newFixedThreadPool(2);
		requestQueue = Volley.newRequestQueue(getContext());

		ArtisanDebug.init(getApplicationContext(), "ArtisanLogFile.txt");
		experimentManager = ArtisanExperimentManager.getInstance();
		playlistManager = new ArtisanPlaylistManager(this);
		ArtisanDebug.d("API URL:" + configuration.getApiHostPort());

        // Depends on systemInfo for the registration id, so it must come after systemInfo is
        // created.
        pushRegistrar = new PushRegistrar(this, systemInfo.getRegistrationId());

		messageManager = new ArtisanMessageManager(this);

        analyticsManager = new ArtisanAnalyticsManager(this, new AnalyticsDao(getContext()), new
                AnalyticsTransport(this));

        canvasManager = new ArtisanCanvasManager(this);
		changeManager = new ChangeManager(this);

		// The message manager receives local "EventActuated" broadcasts, and the analytics manager
		// receives screen-appeared and event-occurred broadcasts.
		LocalBroadcastManager.getInstance(this).registerReceiver(messageManager, new IntentFilter("EventActuated"));
		IntentFilter analyticsFilter = new IntentFilter();
		analyticsFilter.addAction("ActivityScreenAppeared");
		analyticsFilter.addAction("EventOccurred");
		LocalBroadcastManager.getInstance(this).registerReceiver(analyticsManager, analyticsFilter);

		IntentFilter playlistFilter = new IntentFilter();
		playlistFilter.addAction(ArtisanState.BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistManager, playlistFilter);
        // Bus registration happens only after the managers exist; onDestroy unregisters the same
        // three.
        EventBus.register(playlistManager);
        EventBus.register(analyticsManager);
        EventBus.register(artisanManager);
		// Started after their broadcast receivers are registered.
		analyticsManager.start();
		playlistManager.start();

		dataSyncManager = new DataSyncManager(this);
		// Syncs once at creation; the connect handler syncs again on each foreground transition.
		dataSyncManager.sync();

		ArtisanDebug.d(LIFECYCLE_TAG, "******* Artisan service started *******");
		ServiceSingleton singleton = ServiceSingleton.Holder.INSTANCE;
		try {
			// A serialization failure is swallowed; it only affects this log line.
			ArtisanDebug.d("Device Details = " + ObjectMapperProvider.getMapper().writeValueAsString(systemInfo));
		} catch (JsonProcessingException e) {
		}
		// Posted last, so subscribers receive a fully built service.
		publishServiceInitialized();
	}


	@Override
	public void onDestroy() {
        // Undoes the bus registrations made in onCreate before the broadcast receivers are
        // released.
        EventBus.unregister(this);
        EventBus.unregister(serviceEventHandler);
        EventBus.unregister(pushEventHandler);

		ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service DESTROYED.");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(analyticsManager);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageManager);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(canvasManager);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManager);
        EventBus.unregister(playlistManager);
        EventBus.unregister(analyticsManager);
        EventBus.unregister(artisanManager);
		// shutdown stops the pool from accepting new tasks but lets tasks already submitted
		// finish.
		executorService.shutdown();
		requestQueue.stop();
		publishServiceDestroyed();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service through bus events instead.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents that are null or carry no action are ignored, and the method still returns
        // START_NOT_STICKY.
        if (intent != null) {
            // If we have a valid action for processing, we know we got here
            // due to an Artisan push message
            String action = intent.getAction();
            if (action != null) {
                String messageJson = intent.getStringExtra("com.dorvilor.EXTRA_MESSAGE");
                ArtisanDebug.d("ArtisanPush - ", "messageJson: "+messageJson);
                // Logout reads no message; it posts the stop-edit-mode event, which stopEditMode
                // in the inner handler handles.
                if (action.equals("com.dorvilor.ACTION_LOGOUT")) {
                    EventBus.post(new ArtisanStopEditModeEvent());
                } else {

                    //Deserialize json into message wrapper
                    ArtisanPushMessage artisanMessage;
                    // Any exception leaves the message null, but the matching event is still
                    // posted. The launch and power hook handlers in PushEventHandler do nothing
                    // when the message is null.
                    try {
                        artisanMessage = ObjectMapperProvider.getMapper().readValue(messageJson, ArtisanPushMessage.class);
                    } catch (Exception e) {
                        ArtisanDebug.e("Error deserializing push message " + messageJson);
                        artisanMessage = null;
                    }

                    if (action.equals("com.dorvilor.ACTION_LAUNCH_ACTIVITY")) {
                        EventBus.post(new ArtisanPushLaunchActivityEvent(artisanMessage, this));
                    } else if (action.equals("com.dorvilor.ACTION_EXECUTE_POWERHOOK")) {
                        EventBus.post(new ArtisanPushExecutePowerHookEvent(artisanMessage, this));
                    } else if (action.equals("com.dorvilor.ACTION_PUSH_CLEARED")) {
                        EventBus.post(new ArtisanPushClearedEvent(artisanMessage));
                    } else {
                        ArtisanDebug.w("Received a unknown intent action from a notification");
                    }
                }
            }
        }


		// The system will not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	public void publishServiceInitialized() {
		EventBus.post(new ArtisanServiceInitializedEvent(this));
	}

	public void publishServiceDestroyed() {
		EventBus.post(new ArtisanServiceDestroyedEvent());
	}

	/**
	 * Does nothing; the same is true of the other three deprecated methods.
	 */
	@Deprecated
	public void registerPowerhooks(){
	}

	@Deprecated
	public void registerInCodeExperiments(){

	}

	@Deprecated
	public void startArtisanManager(ArtisanManager artisanManager) {
	}

	@Deprecated
	public void registerUserProfileVariables(){

	}

	@Override
	public AnalyticsManager getAnalyticsManager() {
		return analyticsManager;
	}

	@Override
	public ArtisanMessageManager getMessageManager() {
		return messageManager;
	}

	@Override
	public ArtisanManager getArtisanManager() {
		return artisanManager;
	}

	@Override
	public ArtisanConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public ArtisanState getState() {
		return state;
	}

	@Override
	public Context getContext() {
		// Returns the application context rather than the service, so callers do not hold a
		// reference to the service instance.
		return getApplicationContext();
	}

	@Override
	public FileManager getFileManager() {
		return fileManager;
	}

	@Override
	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	@Override
	public ExecutorService getExecutorService() {
		return executorService;
	}

	@Override
	public UserProfileManager getUserProfileManager() {
		return userProfileManager;
	}

	@Override
	public CanvasManagerApi getCanvasManager() {
		return canvasManager;
	}

	@Override
	public PlaylistManagerApi getPlaylistManager() {
		return playlistManager;
	}

	@Override
	public void setSession(Session session) {
		// Null is rejected, but getSession can still return null before the first call, a case
		// appEnteredIntoBackground checks for.
		if (session == null) {
			throw new ArtisanSessionException("setting null session!");
		}
		this.session = session;
	}

	@Override
	public Session getSession() {
		return session;
	}

    @Override
    public PushRegistrar getPushRegistrar() {
        return pushRegistrar;
    }


	@Override
	public SystemInfo getSystemInfo() {
		return systemInfo;
	}

	@Override
    public ArtisanApi getArtisanAPI() {
		return artisanApi;
	}

	@Override
	public ArtisanExperimentManager getExperimentManager() {
		return experimentManager;
	}

	@Override
	public ChangeManagerApi getChangeManager() {
		return changeManager;
	}

	@Override
	public void registerCanvasManagerReceiver() {
		IntentFilter canvasManagerFilter = new IntentFilter();
		canvasManagerFilter.addAction("ActivityScreenAppeared");
		canvasManagerFilter.addAction(ArtisanState.BROADCAST_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(canvasManager, canvasManagerFilter);
	}

	@Override
	public void unregisterCanvasManagerReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(canvasManager);
	}

	@Override
	public OptionalActivity<Activity> getLastConnectedClient() {
		// Returns the most recently registered client that is still in the list, or empty if none
		// are connected.
		if (connectedClients.size() > 0) {
			return OptionalActivity.of(connectedClients.get(connectedClients.size() - 1));
		} else {
			return OptionalActivity.empty();
		}
	}

	@Override
	public void registerClient(Activity client) {
		connectedClients.add(client);
	}

	@Override
	public void unregisterClient(Activity client) {
		// Removes the first entry equal to the client; any duplicate registration stays in the
		// list.
		connectedClients.remove(client);
	}

	private boolean hasBeenIdle() {
		// For example, a disconnect at 10,000 ms checked at 10,800 gives 800 and returns false;
		// checked at 11,500, it gives 1,500 and returns true.
		long timeSince = SystemClock.elapsedRealtime() - lastDisconnectTime;
		// true once more than 1000 milliseconds have passed since the last client disconnected
		if (timeSince > 1000) {
			return true;
		}
		return false;
	}

    /**
     * Its methods are synchronized on this handler instance and run on whatever thread posts the
     * event.
     */
    private final class ServiceEventHandler {
		// all handlers are synchronized so overlapping events don't modify the service state concurrently
		@Subscribe
		public final synchronized void timeout(ServiceShutdownEvent event) {
			ArtisanDebug.d(LIFECYCLE_TAG, String.format("Service shutdown timer EXPIRED after %d %s(s). Calling stopSelf() and shutting down sevice.", event.delay, event.timeUnit));
			// have the service stop itself
			stopSelf();
		}

		@Subscribe
		public final synchronized void timeout(ServiceBackgroundEvent event) {
			ArtisanDebug.d(LIFECYCLE_TAG, String.format("Service background timer EXPIRED after %d %s(s). Calling appEnteredIntoBackground().", event.delay, event.timeUnit));
			ArtisanDebug.d(LIFECYCLE_TAG, "Background event: LAST client disconnected.");
			// abort if a client is still connected or the last disconnect was too recent
			if (connectedClients.size() > 0 || !hasBeenIdle()) {
				ArtisanDebug.w(LIFECYCLE_TAG, "Background timer fired, but there is a connected client. appEnteredIntoBackground() has been aborted.");
				return;
			}
			// execute appEnteredIntoBackground
			appEnteredIntoBackground();
		}

		private void appEnteredIntoBackground() {
			// Clears the static started flag before any cleanup.
			ArtisanManager.started = false;
			// if websocket is currently connected, then remove the artisan notification and disconnect the websocket
			if (messageManager.isConnected()) {
				ArtisanDebug.d(LIFECYCLE_TAG, "****** Clearing Artisan Notification and Disconnecting Websocket ******");
                new NotificationHelper(ArtisanService.this);
				NotificationHelper.getNotificationManager().cancel(NotificationHelper.EDIT_MODE_NOTIFICATION_ID);
				messageManager.disconnect();
				WebSocketDisconnector.disconnect(state);
			} else {
				Session session = ArtisanService.this.getSession();
				if (session != null) {
					ArtisanDebug.i(LIFECYCLE_TAG, "App entered into Background");
					analyticsManager.logState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND, session);
				} else {
					ArtisanDebug.e("ArtisanService tried to log background event, but failed due to null session");
				}

				analyticsManager.getEventDispatcher().dispatch();
			}

			// The playlist timer may be null, so it is cancelled only when present.
			Timer timer = playlistManager.getTimer();
			if (timer != null) {
				timer.cancel();
			}

			// Power hook callbacks are dropped for all activities, whereas disconnect removes them
			// only for the departing activity.
			PowerHookManager.getInstance().removeAllCallbacks();

			systemInfo.onBackground();
		}

		@Subscribe
		public final synchronized void connect(ArtisanClientConnectionEvent event) {
			ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service CONNECTED to client.");
			ArtisanDebug.d(LIFECYCLE_TAG, String.format("Client name: %s", event.activity));
			// The client is added before the size check below, so a size of 1 means this is the
			// first client.
			registerClient(event.activity);
			ScreenTracker.getInstance().onScreenAppeared(event.activity.getClass().getCanonicalName());
			Intent i = new Intent("ActivityScreenAppeared");
			i.putExtra("data", event.activity.getClass().getCanonicalName());
			i.putExtra("broadcast_msg_type", "ActivityScreenAppeared");
			// Broadcasts the activity's canonical class name, which the analytics receiver, and
			// the canvas receiver once registered, listen for.
			LocalBroadcastManager.getInstance(event.activity).sendBroadcast(i);
			changeManager.onClientConnected(event.activity);
			// if it is the FIRST client to connect, then stop service shutdown timer and background timer
			if (connectedClients.size() == 1) {
				shutdownTimer.stop();
				backgroundTimer.stop();
				// only when more than a second has passed since the last client disconnected
				if (hasBeenIdle()) {
					ArtisanDebug.d(LIFECYCLE_TAG, "Foreground event: FIRST client connected.");
					new ForegroundStarter(ArtisanService.this).start();
					String apiHost = configuration.getApiHostPort();
					// A blank or null host skips only the download; the sync and onForeground
					// calls below still run.
					if (apiHost != null && apiHost.trim().length() > 0) {
						playlistManager.download();
					} else {
						ArtisanDebug.e(String.format("ApiHostPort is %s, so failed to initiate download operation from artisan service", apiHost));
					}
					dataSyncManager.sync();
					analyticsManager.onForeground();
				}
			}
		}

		@Subscribe
		public final synchronized void disconnect(ArtisanClientDisconnectionEvent event) {
			ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service DISCONNECTED from client.");
			ArtisanDebug.d(LIFECYCLE_TAG, String.format("Client name: %s", event.activity));
			unregisterClient(event.activity);
			PowerHookManager.getInstance().removeCallbacksFor(event.activity);
			ArtisanManager.getInstance().removeCallbacksFor(event.activity);
			// if it is the LAST client to disconnect, then (re)start service shutdown timer and background timer
			if (connectedClients.size() == 0) {
				// The disconnect time is recorded before the timers start, so the background
				// event's idle check measures from this moment.
				lastDisconnectTime = SystemClock.elapsedRealtime();
				shutdownTimer.start();
				backgroundTimer.start();
			}
			// The change manager is notified for every disconnect, not only the last one.
			changeManager.onClientDisconnected(event.activity);
		}

		@Subscribe
		public final synchronized void startEditMode(ArtisanStartEditModeEvent event) {
			ArtisanDebug.d(LIFECYCLE_TAG, "Edit mode started.");
		}

		@Subscribe
		public final synchronized void stopEditMode(ArtisanStopEditModeEvent event) {
			ArtisanDebug.d(LIFECYCLE_TAG, "Edit mode stopped.");
			// Ends edit mode, drops the websocket, and restarts analytics.
			messageManager.endEditMode();
			WebSocketDisconnector.disconnect(state);
			analyticsManager.start();
		}
	}

	/**
	 * Separate subclasses let the bus route each timer's event to the matching timeout overload by
	 * type.
	 */
	private static class ServiceShutdownEvent extends ScheduledEventTimer.DelayedEvent {}
	private static class ServiceBackgroundEvent extends ScheduledEventTimer.DelayedEvent {}
}
