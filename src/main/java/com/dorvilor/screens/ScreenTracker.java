/*
 * Process-wide holder of the name of the last screen reported, read when events are recorded.
 */
package com.dorvilor.screens;

/**
 * The screen on display, for the events recorded on it.
 */
public final class ScreenTracker {

	private static final ScreenTracker INSTANCE = new ScreenTracker();

	/**
	 * Volatile so that a screen set on one thread is seen by readers on others; it is null until
	 * the first onScreenAppeared call.
	 */
	private volatile String currentScreen;

	private ScreenTracker() {
	}

	public static ScreenTracker getInstance() {
		return INSTANCE;
	}

	public void onScreenAppeared(String screen) {
		currentScreen = screen;
	}

	public String getCurrentScreen() {
		return currentScreen;
	}
}
