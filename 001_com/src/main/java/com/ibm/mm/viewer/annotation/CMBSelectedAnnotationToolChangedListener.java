package com.ibm.mm.viewer.annotation;

import java.util.EventListener;

/**
 * Defines the interface to receive notifications when the current annotation tool changes.
 */
public interface CMBSelectedAnnotationToolChangedListener extends EventListener {
	/**
	 * Called when the current annotation tool changes.
	 * @param e the event containing details about the annotation tool change
	 */
	void annotationToolChanged(CMBSelectedAnnotationToolChangedEvent e);
}
