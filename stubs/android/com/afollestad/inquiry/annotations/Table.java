/*
 * Stand-in for com.afollestad.inquiry's @Table annotation (the library is not served by any
 * registry): names the SQLite table a class is stored in.
 */
package com.afollestad.inquiry.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
