// Stand-in for the syringe library (not served by any registry).
package com.avast.syringe.config;

import com.avast.syringe.config.internal.InjectableProperty;

/**
 * Turns a configured value into what the property (or, for a collection or map, its element)
 * needs; called for each value before it is injected.
 */
public interface PropertyValueConverter {
    <T> T convertTo(InjectableProperty prop, Object instance, Class<T> targetPropertyClass, Object sourceValue);
}
