/*
 * Marks fields with a required string value, kept at runtime so that code can read it through
 * reflection.
 */
package com.ibm.ecm.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Secret {
	String value();
}
