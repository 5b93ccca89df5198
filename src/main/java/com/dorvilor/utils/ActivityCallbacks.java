/*
 * Runnables registered per activity, kept in a LinkedHashMap in the order each activity first
 * registered.
 */
package com.dorvilor.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Callbacks kept per activity, dropped when the activity disconnects.
 */
public class ActivityCallbacks {

	/**
	 * Map keys hold strong references to the activities, so removeCallbacksFor must be called when
	 * an activity disconnects.
	 */
	private final Map<Activity, List<Runnable>> callbacks = new LinkedHashMap<Activity, List<Runnable>>();

	public synchronized void registerCallback(Activity activity, Runnable callback) {
		List<Runnable> list = callbacks.get(activity);
		if (list == null) {
			list = new ArrayList<Runnable>();
			callbacks.put(activity, list);
		}
		// Registering the same Runnable twice adds it twice, and it then runs twice.
		list.add(callback);
	}

	public synchronized void removeCallbacksFor(Activity activity) {
		callbacks.remove(activity);
	}

	public synchronized void removeAllCallbacks() {
		callbacks.clear();
	}

	/**
	 * Callbacks are copied while the lock is held and run after it is released, so a callback can
	 * register or remove callbacks without a deadlock or ConcurrentModificationException; they run
	 * on the calling thread.
	 */
	public void runCallbacks() {
		List<Runnable> toRun = new ArrayList<Runnable>();
		synchronized (this) {
			for (List<Runnable> list : callbacks.values()) {
				toRun.addAll(list);
			}
		}
		for (Runnable callback : toRun) {
			callback.run();
		}
	}
}
