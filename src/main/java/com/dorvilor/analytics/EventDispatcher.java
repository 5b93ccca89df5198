/*
 * dispatch reads every stored event, builds one Session per session id holding its events, and
 * hands that list to the transport. The sending flag is set from send's result and cleared by
 * either callback through sent, which shares the object's lock with dispatch.
 */
package com.dorvilor.analytics;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvilor.database.AnalyticsStore;
import com.dorvilor.trackevent.Session;
import com.dorvilor.transport.AnalyticsTransport;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the stored events to the server, grouped by session, and deletes them once it has them.
 */
public class EventDispatcher {

	private final AnalyticsStore store;
	private final AnalyticsTransport transport;
	/**
	 * True while a send is unanswered, so the same events are not sent twice.
	 */
	private boolean sending = false;

	public EventDispatcher(AnalyticsStore store, AnalyticsTransport transport) {
		this.store = store;
		this.transport = transport;
	}

	public synchronized void dispatch() {
		if (sending) {
			return;
		}
		final List<AnalyticsEvent> events = store.getEvents();
		if (events.isEmpty()) {
			return;
		}
		Map<String, Session> sessions = new LinkedHashMap<String, Session>();
		for (AnalyticsEvent event : events) {
			// Events without a session are grouped under a Session made by the no-arg constructor.
			Session eventSession = event.getSession() == null ? new Session() : event.getSession();
			Session session = sessions.get(eventSession.getSessionId());
			if (session == null) {
				// The first event's session object for each id becomes the group, and its event
				// list is replaced. For example, events e1(s1), e2(s2), e3(s1) give s1 with e1 and
				// e3, then s2 with e2, in the order first seen.
				session = eventSession;
				session.setArAnalyticsEvents(new ArrayList<AnalyticsEvent>());
				sessions.put(session.getSessionId(), session);
			}
			session.getArAnalyticsEvents().add(event);
		}

		// When send returns false, sending stays false and the next dispatch tries again.
		sending = transport.send(new ArrayList<Session>(sessions.values()), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Deletes only the events read above, so events saved while the send was pending
				// stay for the next dispatch.
				store.deleteEvents(events);
				ArtisanDebug.d("Sent " + events.size() + " analytics events.");
				sent();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ArtisanDebug.e("Sending analytics failed; the events stay for the next dispatch: " + error);
				sent();
			}
		});
	}

	private synchronized void sent() {
		sending = false;
	}
}
