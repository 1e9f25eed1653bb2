/*
 * A runtime annotation for methods, fields or types that carries one int, which defaults to -1.
 */
package com.avast.cloud.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryType {
    int value() default -1;
}
