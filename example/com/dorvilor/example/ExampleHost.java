/*
 * EXAMPLE host app: Robolectric plays Android and this class plays the app that embeds the SDK.
 * Android creates ArtisanService, one activity resumes and pauses, and a notification tap delivers
 * the push given on the command line. It prints the SDK's log and any activity it starts.
 *
 * Run: ExampleHost PUSH_ACTION MESSAGE_JSON, with -Dapi.host.port=HOST:PORT -Dsocket.host.port=HOST:PORT
 */
package com.dorvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	/**
	 * Needs two arguments, the push action and then its message JSON; with fewer, indexing args
	 * throws before the test starts.
	 */
	public static void main(String[] args) {
		// Robolectric loads this class again in its own class loader, so the arguments travel as
		// system properties.
		System.setProperty("example.push.action", args[0]);
		System.setProperty("example.push.message", args[1]);
		// Runs the run method below as a JUnit test under RobolectricTestRunner, which supplies
		// the simulated Android environment.
		Result result = JUnitCore.runClasses(ExampleHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit status is 0 only when the test passed, so a calling script can tell a failed
		// run apart.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException {
		// Sends android.util.Log output, including the SDK's, to standard output.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		Bundle metaData = new Bundle();
		metaData.putString("com.dorvilor.API_HOST_PORT", System.getProperty("api.host.port"));
		metaData.putString("com.dorvilor.SOCKET_HOST_PORT", System.getProperty("socket.host.port"));
		// ArtisanConfiguration reads these two keys from the application's meta-data, so they must
		// be in place before the service is created.
		packageManager.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		ComponentName launcher = new ComponentName(app.getPackageName(), "com.example.MainActivity");
		// Registers a launcher activity with a MAIN/LAUNCHER filter, so intents for the app's
		// launch entry can resolve.
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
		launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, launcherFilter);
		PowerHookManager.registerBlock("example", (data, extraData, context) ->
				System.out.println("EXAMPLE: block 'example' ran with " + data));

		// create() runs the service's onCreate; the looper is then idled for two simulated seconds
		// so that work it posted can run.
		ServiceController<ArtisanService> service = Robolectric.buildService(ArtisanService.class).create();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofSeconds(2));
		// setup() takes the activity through create, start and resume, so registered lifecycle
		// callbacks see it resume.
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		settle(looper);

		Intent push = new Intent(System.getProperty("example.push.action"))
				.putExtra("com.dorvilor.EXTRA_MESSAGE", System.getProperty("example.push.message"));
		// Calls onStartCommand directly with flags 0 and start id 1, as if the notification tap
		// had started the service.
		service.get().onStartCommand(push, 0, 1);
		// Null when nothing was started, which is printed as none.
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("EXAMPLE: activity started: " + (started == null ? "none" : started.getComponent()));

		// Pausing reaches onActivityPaused of the registered lifecycle callbacks before the
		// service is destroyed.
		activity.pause();
		looper.idleFor(Duration.ofMillis(1500));
		settle(looper);
		service.destroy();
	}

	/** Gives the server's answers a second of real time to arrive on the main looper. */
	private static void settle(ShadowLooper looper) throws InterruptedException {
		// Fifty rounds of 20 ms give about one second of wall time; idling after each sleep runs
		// whatever the network threads posted meanwhile.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			looper.idle();
		}
	}
}
