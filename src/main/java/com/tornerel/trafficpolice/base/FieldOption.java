/*
 * Runtime-retained field annotation declaring whether a field is required and a maximum length,
 * defaulting to false and 0; it can be read by reflection.
 */
package com.tornerel.trafficpolice.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldOption {

    boolean required() default false;

    int maxLength() default 0;
}
