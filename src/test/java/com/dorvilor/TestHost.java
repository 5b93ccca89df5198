package com.dorvilor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dorvilor.database.AnalyticsDao;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.screens.ScreenTracker;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.stubs.ServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host app's part for the tests: its settings, and the services Android creates.
 */
final class TestHost {

	static final String PLAYLIST = "{\"experiments\":[]}";

	/**
	 * Every controller this host created, kept so that destroyServices reaches all of them.
	 */
	private final List<ServiceController<ArtisanService>> services = new ArrayList<>();
	private final ByteArrayOutputStream standInOutput = new ByteArrayOutputStream();
	private ServerStandIn standIn;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static AnalyticsDao store() {
		// A new AnalyticsDao on each call; the tests use it only to read the stored event count.
		return new AnalyticsDao(app());
	}

	/** Points the SDK at the given server, as the host app's manifest meta-data would. */
	static void setServer(String apiHostPort, String socketHostPort) {
		Bundle metaData = new Bundle();
		metaData.putString("com.dorvilor.API_HOST_PORT", apiHostPort);
		metaData.putString("com.dorvilor.SOCKET_HOST_PORT", socketHostPort);
		// Replaces the whole meta-data bundle of the app's package info, so any earlier settings
		// are dropped.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = metaData;
	}

	/** Starts the server's stand-in on free loopback ports and points the SDK at it. */
	void startStandIn() throws Exception {
		Path playlist = Files.createTempFile("playlist", ".json");
		Files.write(playlist, PLAYLIST.getBytes(StandardCharsets.UTF_8));
		// Ports of 0 let the system choose; the ports actually bound are read back after start and
		// written into the settings.
		standIn = new ServerStandIn(0, 0, playlist, new PrintStream(standInOutput, true));
		standIn.start();
		setServer("127.0.0.1:" + standIn.getApiPort(), "127.0.0.1:" + standIn.getSocketPort());
	}

	/** Leaves the settings pointing at the closed ports. */
	void stopStandIn() throws Exception {
		if (standIn != null) {
			standIn.stop();
			standIn = null;
		}
	}

	/** What the stand-in printed so far. */
	String standInOutput() {
		return standInOutput.toString();
	}

	void tearDown() throws Exception {
		destroyServices();
		stopStandIn();
		ArtisanManager.getInstance().removeAllCallbacks();
		PowerHookManager.getInstance().removeAllCallbacks();
		ScreenTracker.getInstance().onScreenAppeared(null);
	}

	ArtisanService createService() {
		ServiceController<ArtisanService> controller = Robolectric.buildService(ArtisanService.class);
		services.add(controller);
		// create() runs onCreate only; the service is never started with an intent.
		return controller.create().get();
	}

	/** The bus and the SDK's managers are static, so every service a test made is destroyed. */
	void destroyServices() {
		for (ServiceController<ArtisanService> controller : services) {
			controller.destroy();
		}
		services.clear();
		// Runs whatever the destroys posted to the main looper before the next service or test is
		// made.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, where Volley answers, until the condition holds (10 s at most). */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock, because the awaited work runs on real network threads while
		// the looper's clock stands still.
		long deadline = System.currentTimeMillis() + 10_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				// fail throws an AssertionError, which ends the loop.
				fail("timed out waiting");
			}
			// The 20 ms sleep gives those threads time to post their answers before the next idle.
			Thread.sleep(20);
		}
	}
}
