/*
 * Posts a single event on the EventBus after a fixed delay, using one reusable Runnable on a
 * main-looper Handler.
 */
package com.dorvilor.services;

import android.os.Handler;
import android.os.Looper;

import com.dorvilor.otto.EventBus;

import java.util.concurrent.TimeUnit;

/**
 * Posts one event on the EventBus a fixed delay after start(). The delay runs on the main looper,
 * so it is measured on Android's clock.
 */
public class ScheduledEventTimer<T extends ScheduledEventTimer.DelayedEvent> {

	/**
	 * An event posted by a timer; the timer fills in its delay.
	 */
	public static class DelayedEvent {
		public long delay;
		public TimeUnit timeUnit;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final long delayMillis;
	private final Runnable postEvent;

	public ScheduledEventTimer(long delay, TimeUnit unit, final T event) {
		// The delay is written into the event here, so subscribers can read the delay that
		// produced it.
		event.delay = delay;
		event.timeUnit = unit;
		// For example, 3 SECONDS becomes 3000 ms.
		delayMillis = unit.toMillis(delay);
		// The same Runnable instance is reused on every start, which is what lets removeCallbacks
		// find and cancel it.
		postEvent = new Runnable() {
			@Override
			public void run() {
				EventBus.post(event);
			}
		};
	}

	/**
	 * Schedules the event, dropping one still pending.
	 */
	public void start() {
		// Calling start twice restarts the countdown instead of posting twice: a 1500 ms timer
		// started at 0 and again at 1000 posts only at 2500.
		handler.removeCallbacks(postEvent);
		handler.postDelayed(postEvent, delayMillis);
	}

	public void stop() {
		handler.removeCallbacks(postEvent);
	}
}
