/*
 * start opens a session, saves it, makes it the service's current session and stores the device
 * details against its row. As a broadcast receiver, the class turns screen and app-event
 * broadcasts into events, and logState records foreground and background states. Every event
 * passes through record, which stamps it, binds it to a session and saves it; the EventDispatcher
 * built here later sends what was saved.
 */
package com.dorvilor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvilor.common.LookupResult;
import com.dorvilor.database.AnalyticsStore;
import com.dorvilor.json.ObjectMapperProvider;
import com.dorvilor.screens.ScreenTracker;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;
import com.dorvilor.transport.AnalyticsTransport;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Records sessions and the screen, app and state events of the host app.
 */
public class ArtisanAnalyticsManager extends BroadcastReceiver implements AnalyticsManager {

	private final IArtisanService service;
	private final AnalyticsStore store;
	private final EventDispatcher eventDispatcher;

	public ArtisanAnalyticsManager(IArtisanService service, AnalyticsStore store, AnalyticsTransport transport) {
		this.service = service;
		this.store = store;
		this.eventDispatcher = new EventDispatcher(store, transport);
	}

	/**
	 * Begins a new session and stores the device details as its context variables.
	 */
	public void start() {
		// The random UUID is the session id that findSessionRowId looks up below.
		Session session = new Session(UUID.randomUUID().toString());
		store.saveSession(session);
		service.setSession(session);
		ArtisanDebug.d("Analytics session started: " + session);

		// The row id exists only after saveSession, so this lookup must follow it; when it is
		// absent, the device details are not stored.
		LookupResult<Integer> sessionRowId = store.findSessionRowId(session.getSessionId());
		if (sessionRowId.isPresent()) {
			store.saveContextVariables(deviceDetails(), sessionRowId.get().toString());
		}
	}

	private List<AnalyticsVariable> deviceDetails() {
		@SuppressWarnings("unchecked")
		Map<String, Object> details = ObjectMapperProvider.getMapper().convertValue(service.getSystemInfo(), Map.class);
		List<AnalyticsVariable> variables = new ArrayList<AnalyticsVariable>();
		for (Map.Entry<String, Object> detail : details.entrySet()) {
			if (detail.getValue() != null) {
				variables.add(new AnalyticsVariable(detail.getKey(), detail.getValue().toString(), VariableScope.SESSION,
						VariableType.STRING, VariableSource.SYSTEM, false));
			}
		}
		return variables;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AnalyticsEvent event;
		// Any action other than ActivityScreenAppeared is taken as an app event, named by the data
		// extra and tagged with the current screen.
		if ("ActivityScreenAppeared".equals(intent.getAction())) {
			event = new AnalyticsEvent(AnalyticsEventType.SCREEN);
			event.setScreen(intent.getStringExtra("data"));
		} else {
			event = new AnalyticsEvent(AnalyticsEventType.APP_EVENT);
			event.setEvent(intent.getStringExtra("data"));
			event.setScreen(ScreenTracker.getInstance().getCurrentScreen());
		}
		record(event, service.getSession());
	}

	/**
	 * Takes the session explicitly, so a state can be logged against a session other than the
	 * service's current one.
	 */
	public void logState(AnalyticsManagerState state, Session session) {
		AnalyticsEvent event = new AnalyticsEvent(AnalyticsEventType.STATE);
		event.setValue(state.name());
		record(event, session);
	}

	public void onForeground() {
		logState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND, service.getSession());
	}

	private void record(AnalyticsEvent event, Session session) {
		event.setTimeStamp(System.currentTimeMillis());
		event.setSession(session);
		store.saveEvent(event);
		// Runs after every save, so the store can drop old events as new ones arrive.
		store.trimOldEvents();
	}

	@Override
	public EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}
}
