/*
 * Scopes for an AnalyticsVariable; device details use SESSION.
 */
package com.dorvilor.analytics;

public enum VariableScope {
    SESSION
}
