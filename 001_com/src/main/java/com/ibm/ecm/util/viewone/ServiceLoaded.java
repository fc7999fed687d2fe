/*
 * Runtime-retained parameter qualifier for observer methods that receive the service-loaded event.
 */
package com.ibm.ecm.util.viewone;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@interface ServiceLoaded {}
