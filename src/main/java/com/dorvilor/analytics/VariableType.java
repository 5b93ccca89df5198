/*
 * Value types for an AnalyticsVariable; device details use STRING.
 */
package com.dorvilor.analytics;

public enum VariableType {
    STRING
}
