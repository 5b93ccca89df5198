/*
 * Static logger with one method per level, each sending the message to logcat and then to append.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The SDK's logging: each line goes to android.util.Log and, once init() has named a file, is
 * appended to that file in the app's files dir.
 */
public final class ArtisanDebug {

	private static final String TAG = "Artisan";
	/**
	 * Stays null until init is called; until then, messages go to logcat only.
	 */
	private static File logFile;

	private ArtisanDebug() {
	}

	public static synchronized void init(Context context, String fileName) {
		// Calling init again switches all later lines to the new file.
		logFile = new File(context.getFilesDir(), fileName);
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		append("D", tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		append("I", tag, msg);
	}

	public static void w(String msg) {
		w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		append("W", tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		append("E", tag, msg);
	}

	/**
	 * Synchronized on the class, so lines from different threads never interleave and init cannot
	 * change the file in the middle of a write.
	 */
	private static synchronized void append(String level, String tag, String msg) {
		if (logFile == null) {
			return;
		}
		// The file is opened in append mode for each line and closed by try-with-resources; for
		// example, e("x") writes "E/Artisan: x".
		try (Writer writer = new FileWriter(logFile, true)) {
			writer.write(level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			// A write failure is reported to logcat only; calling append here would recurse.
			Log.w(TAG, "Could not write to " + logFile + ": " + e);
		}
	}
}
