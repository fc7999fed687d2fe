/*
 * Parameter qualifier kept at runtime that marks an observer of the application start event.
 */
package com.ibm.ecm.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApplicationStarted
{
}
