// Stand-in for the syringe library's annotation (not served by any registry).
package com.avast.syringe.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a configurable class; the name may be used in place of the class name in a configuration.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigBean {
    String value() default "";

    Class<?> extend() default Object.class;
}
