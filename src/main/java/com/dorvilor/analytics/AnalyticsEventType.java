/*
 * Kinds of analytics event; each AnalyticsEvent gets one at construction.
 */
package com.dorvilor.analytics;

/**
 * What an analytics event records; stored by name and read back with valueOf.
 */
public enum AnalyticsEventType {
    SCREEN,
    APP_EVENT,
    STATE
}
