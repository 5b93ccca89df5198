/*
 * App states; logState records the constant's name as a STATE event's value.
 */
package com.dorvilor.analytics;

public enum AnalyticsManagerState {
	AR_ANALYTICS_MANAGER_STATE_FOREGROUND,
	AR_ANALYTICS_MANAGER_STATE_BACKGROUND
}
