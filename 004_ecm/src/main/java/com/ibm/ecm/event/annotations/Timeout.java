package com.ibm.ecm.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * The timeout annotation can be applied to any ViewerEvent message occurrence
 * on the OneWayEventBus.
 * <p>
 * Since the OneWayEventBus uses an asynchronous message-passing style that
 * promises no roundtrip, you can determine if the observed message is shortlived
 * or longlived by providing timeout information along the way @Timeout(1000).
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Timeout
{
    /**
     * Sets the **Timeout** for the observed message
     * 
     * @return The defined message timeout.
     */
	int value();
}
