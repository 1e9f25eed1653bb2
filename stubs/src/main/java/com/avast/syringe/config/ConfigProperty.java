// Stand-in for the syringe library's annotation (not served by any registry).
package com.avast.syringe.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the configuration injects.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigProperty {
    boolean optional() default false;

    boolean delegate() default false;

    Habitat habitat() default Habitat.DEFAULT;

    enum Habitat {DEFAULT, CONTEXT}
}
