/*
 * Annotates a model field with the storage column name it maps to, and id = true marks the key
 * field. Runtime retention keeps the annotation available to reflection.
 */
package com.dortevik.android.asl.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Mapping {

    //MANDATORY PARAMS
    String name();

    // EXTRA PARAM
    boolean id () default false;

}
