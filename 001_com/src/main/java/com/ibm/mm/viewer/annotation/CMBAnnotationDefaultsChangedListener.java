/*
 * Single callback that receives a CMBAnnotationDefaultsChangedEvent sent to a listener.
 */
package com.ibm.mm.viewer.annotation;

import java.util.EventListener;

public interface CMBAnnotationDefaultsChangedListener extends EventListener {
   
	 void annotationDefaultsChanged(CMBAnnotationDefaultsChangedEvent event);
}
