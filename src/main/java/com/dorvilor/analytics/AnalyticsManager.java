/*
 * Exposes the dispatcher that sends stored analytics events to the server.
 */
package com.dorvilor.analytics;

public interface AnalyticsManager {

	EventDispatcher getEventDispatcher();
}
