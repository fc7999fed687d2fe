/*
 * Reports that an annotation's properties changed, naming the annotation set that raised it, the
 * view, and the annotation. The optional old and new property snapshots are themselves
 * CMBPageAnnotation objects, so a listener can compare the values before and after.
 */
package com.ibm.mm.viewer.annotation;

import java.util.EventObject;

/**
 * This class defines an event that happens when an annotation properties
 * are updated.
 */
public class CMBAnnotationPropertiesUpdatedEvent extends EventObject {
    private CMBAnnotationSet annoModel;
    private CMBAnnotationView annoView;
    private CMBPageAnnotation annotation;

    /**
     * These stay null unless the five-argument constructor is used, so listeners must check for
     * null before reading them.
     */
    private CMBPageAnnotation oldProperties = null;
    private CMBPageAnnotation newProperties = null;

    public CMBAnnotationPropertiesUpdatedEvent(java.lang.Object source, CMBAnnotationView view,
            CMBPageAnnotation annotation) {
        // The superclass rejects a null source, and any source that is not a CMBAnnotationSet
        // fails the cast below.
        super(source);
        annoModel = (CMBAnnotationSet) source;
        annoView = view;
        this.annotation = annotation;
    }

    public CMBAnnotationPropertiesUpdatedEvent(java.lang.Object source, CMBAnnotationView view,
            CMBPageAnnotation annotation, CMBPageAnnotation oldProperties, CMBPageAnnotation newProperties) {
        super(source);
        annoModel = (CMBAnnotationSet) source;
        annoView = view;
        this.annotation = annotation;
        this.oldProperties = oldProperties;
        this.newProperties = newProperties;
    }

    public CMBAnnotationSet getAnnotationModel() {
        return annoModel;
    }

    public CMBAnnotationView getAnnotationView() {
        return annoView;
    }

    public CMBPageAnnotation getAnnotation() {
        return annotation;
    }

    /**
     * @return Returns the oldProperties.
     */
    public CMBPageAnnotation getOldProperties() {
        return oldProperties;
    }

    /**
     * @return Returns the newProperties.
     */
    public CMBPageAnnotation getNewProperties() {
        return newProperties;
    }
}
