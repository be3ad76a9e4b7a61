/*
 * Stand-in for com.afollestad.inquiry's @Column annotation (the library is not served by any
 * registry): marks a field stored in a column of its class's table.
 */
package com.afollestad.inquiry.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    boolean primaryKey() default false;

    boolean autoIncrement() default false;
}
