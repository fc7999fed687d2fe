/*
 * Callback a listener implements to receive a CMBAnnotationCreatedEvent.
 */
package com.ibm.mm.viewer.annotation;

import java.util.EventListener;

/**
 * Annotation Created Listener 
 */
public interface CMBAnnotationCreatedListener extends EventListener {
    public void annotationCreated(CMBAnnotationCreatedEvent event);
}
