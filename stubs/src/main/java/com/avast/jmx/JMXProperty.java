// Stand-in for the maker's JMX library's annotation (not served by any registry).
package com.avast.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field, static or not, that MyDynamicBean shows as a read-only attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JMXProperty {
    String description() default "";
}
