/*
 * Runtime-retained type annotation giving a class a priority and an order, both defaulting to 0;
 * it can be read by reflection.
 */
package com.tornerel.trafficpolice.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageConfig {

    int priority() default 0;

    int order() default 0;
}
