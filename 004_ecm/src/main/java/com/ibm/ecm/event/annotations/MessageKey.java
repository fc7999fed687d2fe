package com.ibm.ecm.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MessageKey must be used in a corresponding {@link ViewerDataEvent}.
 * <p>
 * Using {@link MessageKey} alone within an Observes parameter will raise an
 * exception while booting CDI. Instead, the **MessageKey** describing the
 * {@link ViewerDataEvent} to capture must be defined.
 * <p>
 * Example:
 * <p>
 * <code>
 * void fire(Observes(@MessageKey("foo") ViewerDataEvent dataEvent) {
 * }
 * </code>
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageKey {
	/**
	 * Sets the **MessageKey** corresponding to the {@link MessageKey} message
	 * 
	 * @return The defined message key.
	 */
	String value();
}
