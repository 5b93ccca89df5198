/*
 * Tests the edit-mode WebSocket link against the server that the host starts, by reading its
 * printed output: when the link opens, how screens are reported, and how logout or backgrounding
 * closes it. Opening the link posts one ArtisanStartEditModeEvent and shows a notification;
 * closing it removes the notification and clears the link in ArtisanState.
 */
package com.dorvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.services.ArtisanService;
import com.squareup.otto.Subscribe;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The edit-mode link to the dashboard, against the dashboard's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

	/**
	 * The notification id under which the tests look for the edit-mode notification.
	 */
	private static final int NOTIFICATION_ID = 2784726;
	/**
	 * The line the server prints when a screen report names android.app.Activity.
	 */
	private static final String SCREEN_MESSAGE = "dashboard: {\"screen\":\"android.app.Activity\"}";

	private final TestHost host = new TestHost();
	private final List<Object> editModeStarts = new ArrayList<>();
	/**
	 * Collects the edit-mode start events posted on the EventBus; it is registered before each
	 * test and unregistered after it.
	 */
	private final Object subscriber = new Object() {
		@Subscribe
		public void on(ArtisanStartEditModeEvent event) {
			editModeStarts.add(event);
		}
	};

	@Before
	public void listen() {
		EventBus.register(subscriber);
	}

	@After
	public void tearDown() throws Exception {
		EventBus.unregister(subscriber);
		host.tearDown();
	}

	private static void actuate(ArtisanService service) {
		// The "EventActuated" broadcast is delivered only after the main looper is idled.
		LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("EventActuated"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowNotificationManager notifications(ArtisanService service) {
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private int count(String line) {
		// Counts occurrences by splitting on the quoted line; limit −1 keeps trailing empty parts,
		// so "aXbX" split on "X" gives 3 parts, meaning 2 occurrences.
		return host.standInOutput().split(java.util.regex.Pattern.quote(line), -1).length - 1;
	}

	@Test
	public void eventActuatedOpensTheLinkOnceAndReportsScreens() throws Exception {
		// The server is started and then stopped, so that nothing is listening when the first
		// service tries to connect.
		host.startStandIn();
		host.stopStandIn();
		ArtisanService unreachable = host.createService();
		actuate(unreachable);
		assertFalse(unreachable.getMessageManager().isConnected());
		assertNull(notifications(unreachable).getNotification(NOTIFICATION_ID));
		assertTrue(editModeStarts.isEmpty());
		// The failed service is destroyed before a second one is created against the running
		// server.
		host.destroyServices();

		host.startStandIn();
		ArtisanService service = host.createService();
		// Sets up an activity so that the link has a connected client whose class name it can
		// report.
		Robolectric.buildActivity(Activity.class).setup();
		actuate(service);
		assertTrue(service.getMessageManager().isConnected());
		assertNotNull(notifications(service).getNotification(NOTIFICATION_ID));
		assertEquals(1, editModeStarts.size());
		// When the link opens, the state-change broadcast makes the canvas manager report the
		// class name of the latest client.
		TestHost.idleUntil(() -> host.standInOutput().contains(SCREEN_MESSAGE));

		// A second actuation reuses the same link object and posts no second start event.
		WebSocketClient link = service.getState().getWebSocketClient();
		actuate(service);
		assertSame(link, service.getState().getWebSocketClient());
		assertEquals(1, editModeStarts.size());
		// A screen broadcast is sent to the dashboard using the "data" extra exactly as given.
		LocalBroadcastManager.getInstance(service).sendBroadcast(
				new Intent("ActivityScreenAppeared").putExtra("data", "CheckoutScreen"));
		TestHost.idleUntil(() -> host.standInOutput().contains("dashboard: {\"screen\":\"CheckoutScreen\"}"));
		assertEquals(1, count("dashboard: link opened"));
	}

	@Test
	public void logoutOrBackgroundEndsEditMode() throws Exception {
		host.startStandIn();
		ArtisanService service = host.createService();
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		actuate(service);
		// Waits until the server has served the playlist once before the test logs out.
		TestHost.idleUntil(() -> count("playlist: served") == 1);
		String sessionBefore = service.getSession().getSessionId();

		// Logout must tell the dashboard EndEditMode, close the link, serve the playlist again and
		// start a new session.
		service.onStartCommand(new Intent("com.dorvilor.ACTION_LOGOUT"), 0, 1);
		TestHost.idleUntil(() -> count("dashboard: {\"type\":\"EndEditMode\"}") == 1
				&& count("dashboard: link closed") == 1 && count("playlist: served") == 2);
		assertNull(notifications(service).getNotification(NOTIFICATION_ID));
		assertNull(service.getState().getWebSocketClient());
		assertNotEquals(sessionBefore, service.getSession().getSessionId());
		// This screen is broadcast while no link is open, so it is never counted among the screen
		// reports.
		LocalBroadcastManager.getInstance(service).sendBroadcast(
				new Intent("ActivityScreenAppeared").putExtra("data", "AfterLogout"));
		shadowOf(Looper.getMainLooper()).idle();

		actuate(service);
		assertTrue(service.getMessageManager().isConnected());
		// Pausing and waiting out the 1500 ms background delay closes the reopened link a second
		// time.
		activity.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		TestHost.idleUntil(() -> count("dashboard: link closed") == 2);
		assertFalse(service.getMessageManager().isConnected());
		assertNull(notifications(service).getNotification(NOTIFICATION_ID));
		// No analytics lines ever reach the server during these steps.
		assertFalse(host.standInOutput().contains("analytics:"));
		// Each of the two link openings reported the Activity screen once.
		assertEquals(2, count(SCREEN_MESSAGE));
	}
}
