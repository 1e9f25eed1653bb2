// Stand-in for the syringe library (not served by any registry).
package com.avast.syringe.config.internal;

/**
 * What the configuration gave for a property (the list of its values, or null when not
 * configured); handed to the contextual property resolver.
 */
public class Value {
    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
