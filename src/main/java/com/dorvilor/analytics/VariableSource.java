/*
 * Sources for an AnalyticsVariable; device details use SYSTEM.
 */
package com.dorvilor.analytics;

public enum VariableSource {
    SYSTEM
}
