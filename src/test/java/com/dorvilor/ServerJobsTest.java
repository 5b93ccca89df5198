package com.dorvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.playlistmanagement.ArtisanPlaylistManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The jobs that talk to the server, against its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	private final TestHost host = new TestHost();

	@After
	public void tearDown() throws Exception {
		// Runs even when a test fails, so the next test starts with no open ports and no static
		// callbacks left over.
		host.tearDown();
	}

	/**
	 * Moves the main looper's clock forward and runs the posts that fall due in that window; work
	 * on other threads is not waited for.
	 */
	private static void idleFor(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Looks through every message logged so far in this test, so it can be checked after the fact.
	 */
	private static boolean logged(String prefix) {
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith(prefix));
	}

	@Test
	public void foregroundDownloadsAndCachesThePlaylistAndRunsCallbacksOfConnectedActivities() throws Exception {
		host.startStandIn();
		ArtisanService service = host.createService();
		List<String> ran = new ArrayList<>();
		ActivityController<Activity> left = Robolectric.buildActivity(Activity.class).setup();
		ArtisanManager.getInstance().registerCallback(left.get(), () -> ran.add("left"));
		PowerHookManager.getInstance().registerCallback(left.get(), () -> ran.add("left powerhook"));
		// Once paused, this activity is no longer the current one, and the assertion below expects
		// its callbacks never to run.
		left.pause();
		// Only built, not set up, so it registers its callbacks before it becomes the current
		// activity.
		ActivityController<Activity> current = Robolectric.buildActivity(Activity.class);
		ArtisanManager.getInstance().registerCallback(current.get(), () -> ran.add("current"));
		PowerHookManager.getInstance().registerCallback(current.get(), () -> ran.add("current powerhook"));

		idleFor(Duration.ofMillis(1200));
		current.setup();
		// Volley answers on the main looper, so idling until two entries appear lets the download
		// finish; the exact list then rules out the paused activity's callbacks.
		TestHost.idleUntil(() -> ran.size() == 2);

		assertEquals(List.of("current", "current powerhook"), ran);
		File cache = new File(service.getFilesDir(), "playlist.json");
		assertEquals(TestHost.PLAYLIST, new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
		Timer timer = ((ArtisanPlaylistManager) service.getPlaylistManager()).getTimer();
		// Timer.schedule throws IllegalStateException once the timer is cancelled, so this passing
		// shows the foreground leaves it running; the background test checks the opposite.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 60_000);

		host.destroyServices();
		host.createService();
		// A fresh service made after the old ones are destroyed logs the cached file's content, so
		// the cache written above is read back on create.
		assertTrue(logged("Cached playlist: " + TestHost.PLAYLIST));
	}

	@Test
	public void backgroundSendsTheEventsBySessionCancelsTheTimerAndStopsTheServiceAfter40Minutes() throws Exception {
		host.startStandIn();
		ArtisanService service = host.createService();
		idleFor(Duration.ofSeconds(2));
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		Timer timer = ((ArtisanPlaylistManager) service.getPlaylistManager()).getTimer();
		activity.pause();
		idleFor(Duration.ofMillis(1500));
		TestHost.idleUntil(() -> TestHost.store().getEventCount() == 0);

		// Playlist lines are stripped, so only the analytics post is compared: one session with
		// foreground, screen and background in that order.
		assertEquals("analytics: session " + service.getSession().getSessionId() + "\n"
				+ "analytics:   STATE screen=null event=null value=AR_ANALYTICS_MANAGER_STATE_FOREGROUND\n"
				+ "analytics:   SCREEN screen=android.app.Activity event=null value=null\n"
				+ "analytics:   STATE screen=null event=null value=AR_ANALYTICS_MANAGER_STATE_BACKGROUND\n",
				host.standInOutput().replaceAll("(?m)^playlist: .*\n", ""));
		// After the pause the timer is cancelled, so scheduling on it throws.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1));

		// Forty minutes of looper time in the background lets the service's delayed stop run.
		idleFor(Duration.ofMinutes(40));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void eventsStayWhenTheServerIsDown() throws Exception {
		host.startStandIn();
		// The settings are left pointing at ports that nothing listens on, so the post must fail.
		host.stopStandIn();
		host.createService();
		Robolectric.buildActivity(Activity.class).setup().pause();
		idleFor(Duration.ofMillis(1500));
		TestHost.idleUntil(() -> logged("Sending analytics failed"));

		// The failed post deletes nothing, and both events of this run stay in the store.
		assertEquals(2, TestHost.store().getEventCount());
	}

	@Test
	public void startSendsEventsLeftFromAnEarlierRun() throws Exception {
		ArtisanService earlier = host.createService();
		LocalBroadcastManager.getInstance(earlier).sendBroadcast(new Intent("EventOccurred").putExtra("data", "purchase"));
		idleFor(Duration.ZERO);
		String earlierSession = earlier.getSession().getSessionId();
		host.destroyServices();

		host.startStandIn();
		host.createService();
		TestHost.idleUntil(() -> TestHost.store().getEventCount() == 0);

		// Only the earlier session's id appears, so left-over events are sent under the session
		// they were recorded in, not the new one.
		assertEquals("analytics: session " + earlierSession + "\n"
				+ "analytics:   APP_EVENT screen=null event=purchase value=null\n", host.standInOutput());
	}
}
