// Stand-in for the maker's utils library (not served by any registry).
package com.avast.utils.jmx;

import com.codahale.metrics.MetricRegistry;

/**
 * Makes metric names from a class, a name and a type; null parts are left out.
 */
public class ClickMonPackageNameFactory {
    public static String name(Class<?> klass, String name, String type) {
        return MetricRegistry.name(klass, name, type);
    }
}
