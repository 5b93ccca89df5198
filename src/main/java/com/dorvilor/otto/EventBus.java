/*
 * A static wrapper around one Otto Bus. post delivers synchronously on the posting thread, so only
 * subscribers registered beforehand receive an event.
 */
package com.dorvilor.otto;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The SDK's one event bus. Events may be posted from any thread.
 */
public final class EventBus {

	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

	private EventBus() {
	}

	public static void register(Object subscriber) {
		BUS.register(subscriber);
	}

	public static void unregister(Object subscriber) {
		BUS.unregister(subscriber);
	}

	public static void post(Object event) {
		BUS.post(event);
	}
}
