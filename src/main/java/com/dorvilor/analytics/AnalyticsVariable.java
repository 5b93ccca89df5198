/*
 * An immutable variable attached to analytics data: a name and a text value, plus scope, type and
 * source labels and a tag flag, all fixed in the constructor. ArtisanAnalyticsManager builds one
 * for each non-null device detail, labelled SESSION, STRING and SYSTEM with tag false, and the
 * store keeps these as a session's context variables.
 */
package com.dorvilor.analytics;

public class AnalyticsVariable {

    private final String name;
    private final String value;
    private final VariableScope scope;
    private final VariableType type;
    private final VariableSource source;
    private final boolean tag;

    public AnalyticsVariable(String name, String value, VariableScope scope, VariableType type,
                             VariableSource source, boolean tag) {
        this.name = name;
        this.value = value;
        this.scope = scope;
        this.type = type;
        this.source = source;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public VariableScope getScope() {
        return scope;
    }

    public VariableType getType() {
        return type;
    }

    public VariableSource getSource() {
        return source;
    }

    public boolean isTag() {
        return tag;
    }
}
