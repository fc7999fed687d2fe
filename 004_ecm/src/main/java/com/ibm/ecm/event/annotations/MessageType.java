package com.ibm.ecm.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MessageType must be used in a corresponding {@link ViewerDataEvent}.
 * <p>
 * Using {@link MessageType} alone within an Observes parameter will raise an
 * exception while booting CDI. Instead, the **MessageType** describing the
 * {@link ViewerDataEvent} to capture must be defined.
 * <p>
 * Example:
 * <p>
 * <code>
 * void fire(Observes(@MessageType("foo") ViewerDataEvent dataEvent) {
 * }
 * </code>
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageType {
	/**
	 * Sets the **MessageType** corresponding to the {@link MessageType} message
	 * 
	 * @return The defined message type.
	 */
	String value();
}
