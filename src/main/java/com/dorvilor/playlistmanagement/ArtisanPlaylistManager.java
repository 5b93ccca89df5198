/*
 * Downloads the playlist with Volley, writes each response to playlist.json through the file
 * manager, and then runs the ArtisanManager and PowerHookManager callbacks. Every call to
 * download, whether from onReceive or the timer, replaces the pending timer with a fresh
 * fifteen-minute one. start only logs the cached file, which reads as null on a first run.
 */
package com.dorvilor.playlistmanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the playlist from the server, cached in a file between runs, and downloads it again
 * periodically and whenever the dashboard link opens or closes.
 */
public class ArtisanPlaylistManager extends BroadcastReceiver implements PlaylistManagerApi {

	private static final String PLAYLIST_FILE = "playlist.json";
	private static final long DOWNLOAD_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(15);

	private final IArtisanService service;
	private Timer timer;

	public ArtisanPlaylistManager(IArtisanService service) {
		this.service = service;
	}

	/**
	 * Loads the playlist cached by an earlier run.
	 */
	public void start() {
		ArtisanDebug.d("Cached playlist: " + service.getFileManager().readFile(PLAYLIST_FILE));
	}

	public void download() {
		String url = service.getArtisanAPI().getPlaylistUrl();
		ArtisanDebug.d("Downloading playlist from " + url);
		// The request runs asynchronously, so its listeners fire later, after the next download
		// has already been scheduled below.
		service.getRequestQueue().add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The file is written before the callbacks run; a failed download leaves the
				// previous file in place.
				service.getFileManager().writeFile(PLAYLIST_FILE, response);
				ArtisanDebug.d("Playlist downloaded: " + response);
				ArtisanManager.getInstance().runCallbacks();
				PowerHookManager.getInstance().runCallbacks();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ArtisanDebug.e("Playlist download failed: " + error);
			}
		}));
		// Scheduling happens on every call, whether or not the request succeeds. For example, a
		// broadcast at minute 10 moves the next timed download from minute 15 to minute 25.
		scheduleNextDownload();
	}

	/**
	 * A cancelled Timer takes no more tasks, so each download schedules the next on a new one.
	 */
	private synchronized void scheduleNextDownload() {
		if (timer != null) {
			timer.cancel();
		}
		// Runs on a daemon thread, so a pending download does not keep the process alive.
		timer = new Timer("ArtisanPlaylistDownload", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread; when this task cancels its own Timer, the running task
				// finishes as that Timer's last one.
				download();
			}
		}, DOWNLOAD_INTERVAL_MILLIS);
	}

	/**
	 * @return the Timer of the next download, or null before the first download.
	 */
	public synchronized Timer getTimer() {
		return timer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		download();
	}
}
