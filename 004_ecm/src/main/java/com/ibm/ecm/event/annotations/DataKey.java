package com.ibm.ecm.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DataKey must be used in a corresponding {@link ViewerDataEvent}.
 * <p>
 * Using {@link DataKey} alone within an Observes parameter will raise an
 * exception while booting CDI. Instead, the **MessageKey** for the {@link
 * DataKey} to capture must be defined.
 * <p>
 * Example:
 * <p>
 * <code>
 * void fire(Observes(@DataKey("foo") ViewerDataEvent dataEvent) {
 * }
 * </code>
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataKey {
	/**
	 * Sets the **MessageKey** corresponding to the {@link DataKey} message
	 * 
	 * @return The defined message key.
	 */
	String value();
}
