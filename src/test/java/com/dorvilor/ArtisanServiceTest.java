/*
 * Tests ArtisanService under Robolectric: start-up, push intents passed to onStartCommand,
 * power-hook blocks, session and client rules, and the background event posted after an activity
 * pauses. Stored events are read back as "type:screen:event:value" strings, so missing parts show
 * up as empty fields between the colons.
 */
package com.dorvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.exceptions.ArtisanSessionException;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanServiceInitializedEvent;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanService;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ArtisanServiceTest {

	private final TestHost host = new TestHost();

	@After
	public void tearDown() throws Exception {
		// Tears down the services and state created through the host, so tests do not affect one
		// another.
		host.tearDown();
	}

	private static Intent push(String action, String messageJson) {
		// Push intents carry their JSON under the com.dorvilor.EXTRA_MESSAGE extra, which is
		// parsed as an ArtisanPushMessage.
		return new Intent(action).putExtra("com.dorvilor.EXTRA_MESSAGE", messageJson);
	}

	private static String value(AnalyticsEvent event) {
		return event.getType() + ":" + (event.getScreen() != null ? event.getScreen() : "") + ":"
				+ (event.getEvent() != null ? event.getEvent() : "") + ":" + (event.getValue() != null ? event.getValue() : "");
	}

	private static List<String> storedEvents() {
		List<String> events = new ArrayList<>();
		for (AnalyticsEvent event : TestHost.store().getEvents()) {
			events.add(value(event));
		}
		return events;
	}

	@Test
	public void startPostsInitializedEventAndBeginsSessionWithDeviceDetails() {
		List<Object> initialized = new ArrayList<>();
		Object subscriber = new Object() {
			@Subscribe
			public void on(ArtisanServiceInitializedEvent event) {
				initialized.add(event);
			}
		};
		// The subscriber is registered before the service is created so that it catches the
		// start-up event, and it is unregistered in finally so it cannot leak into other tests.
		EventBus.register(subscriber);
		ArtisanService service;
		try {
			service = host.createService();
		} finally {
			EventBus.unregister(subscriber);
		}
		assertEquals(1, initialized.size());
		assertTrue(TestHost.store().findSessionRowId(service.getSession().getSessionId()).isPresent());

		// LocalBroadcastManager delivers through the main looper, so that looper must be idled
		// before the store is read; "APP_EVENT::purchase:" means no screen and no value.
		LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("EventOccurred").putExtra("data", "purchase"));
		shadowOf(Looper.getMainLooper()).idle();
		List<AnalyticsEvent> events = TestHost.store().getEvents();
		assertEquals(Collections.singletonList("APP_EVENT::purchase:"), storedEvents());
		List<String> details = new ArrayList<>();
		for (AnalyticsVariable variable : events.get(0).getVariables()) {
			details.add(variable.getName() + "=" + variable.getValue());
		}
		// The session's device details are attached to the event as variables, and the assertion
		// shows the whole list when it fails.
		assertTrue(details.toString(), details.contains("osVersion=15"));
	}

	@Test
	public void launchPushStartsTheHostAppAndIgnoredPushesDoNothing() {
		ArtisanService service = host.createService();
		// Registers a MAIN/LAUNCHER activity with the shadow package manager so that the service
		// can find something to launch.
		ComponentName launcher = new ComponentName(service.getPackageName(), "com.example.MainActivity");
		ShadowPackageManager packageManager = shadowOf(service.getPackageManager());
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);

		// A cleared push, an unknown action, malformed JSON and an intent without an action must
		// all start no activity.
		service.onStartCommand(push("com.dorvilor.ACTION_PUSH_CLEARED", "{\"payload\":{}}"), 0, 1);
		service.onStartCommand(push("com.dorvilor.ACTION_SOMETHING_ELSE", "{\"payload\":{}}"), 0, 2);
		service.onStartCommand(push("com.dorvilor.ACTION_LAUNCH_ACTIVITY", "not json"), 0, 3);
		service.onStartCommand(new Intent(), 0, 4);
		assertNull(shadowOf(TestHost.app()).getNextStartedActivity());

		// The unknown "extra" key is ignored during parsing, so this push still launches the
		// registered activity.
		service.onStartCommand(push("com.dorvilor.ACTION_LAUNCH_ACTIVITY", "{\"payload\":{},\"extra\":1}"), 0, 5);
		assertEquals(launcher, shadowOf(TestHost.app()).getNextStartedActivity().getComponent());
	}

	@Test
	public void executePowerHookPushRunsTheRegisteredBlockOnceWithItsParameters() {
		// The service is created, destroyed and created again, and the block must still run only
		// once per push.
		host.createService();
		host.destroyServices();
		ArtisanService service = host.createService();
		List<Map<String, String>> runs = new ArrayList<>();
		PowerHookManager.registerBlock("greet", (data, extraData, context) -> runs.add(data));

		service.onStartCommand(push("com.dorvilor.ACTION_EXECUTE_POWERHOOK",
				"{\"payload\":{\"ANA\":{\"PH\":\"greet\",\"PHP\":{\"name\":\"Ada\"}}}}"), 0, 1);
		service.onStartCommand(push("com.dorvilor.ACTION_EXECUTE_POWERHOOK",
				"{\"payload\":{\"ANA\":{\"PH\":\"unknown\",\"PHP\":{\"name\":\"Bob\"}}}}"), 0, 2);

		assertEquals(Collections.singletonList(Collections.singletonMap("name", "Ada")), runs);
	}

	@Test
	public void nullSessionIsRejectedAndLastConnectedClientIsTheLatest() {
		ArtisanService service = host.createService();
		assertThrows(ArtisanSessionException.class, () -> service.setSession(null));

		assertFalse(service.getLastConnectedClient().isPresent());
		Activity first = Robolectric.buildActivity(Activity.class).get();
		Activity second = Robolectric.buildActivity(Activity.class).get();
		service.registerClient(first);
		service.registerClient(second);
		// The latest registered client wins, and unregistering it falls back to the earlier one.
		assertSame(second, service.getLastConnectedClient().get());
		service.unregisterClient(second);
		assertSame(first, service.getLastConnectedClient().get());
	}

	@Test
	public void resumedActivityIsAClientAndPausingItLogsTheBackgroundState() {
		ArtisanService service = host.createService();
		// setup() takes the activity through resume, which connects it as a client and records one
		// SCREEN event with its class name.
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		assertSame(activity.get(), service.getLastConnectedClient().get());
		assertEquals(Collections.singletonList("SCREEN:android.app.Activity::"), storedEvents());

		activity.pause();
		// The background state event is posted 1500 ms after the pause: none has been stored at
		// 1499 ms, and exactly one more appears at 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
		assertEquals(1, storedEvents().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(List.of("SCREEN:android.app.Activity::", "STATE:::AR_ANALYTICS_MANAGER_STATE_BACKGROUND"),
				storedEvents());
	}
}
