package com.ibm.ecm.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Topic annotation specifies the topic that will be subscribed to
 * when creating an observer method. The prescence of a topic in an
 * observes signature will cause the observer method to subscribe to
 * the observed events published to that topic value. 
 * <p>
 * Topic paths are allowed to have a wildcard matcher (#) within the
 * topicPath to match more than one value. The following path will
 * subscribe to any observed event sent to a topic that started
 * with "startsWith."
 * <p>
 *    @Topic("startsWith.#")
 *    Observes ViewerEventViewerEvent 
 *  
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Topic {
	/**
	 * Sets the **Topics** corresponding to the {@link Topic} message
	 * 
	 * @return The defined message topic.
	 */
	String value();
}
