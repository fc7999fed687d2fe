/*
 * Callback a listener implements to receive a CMBAnnotationDeletedEvent.
 */
package com.ibm.mm.viewer.annotation;

import java.util.EventListener;

/**
 * Annotation Deleted Listener
 */
public interface CMBAnnotationDeletedListener extends EventListener {
    public void annotationDeleted(CMBAnnotationDeletedEvent event);
}
