/*
 * Reports that an annotation changed position within its annotation set's order, carrying the set,
 * the view, the annotation, and its index before and after.
 */
package com.ibm.mm.viewer.annotation;

import java.util.EventObject;

/**
 * This class defines an event that happens when an annotation is reordered.
 */
public class CMBAnnotationReorderedEvent extends EventObject {
  private CMBAnnotationSet annoModel;
  private CMBAnnotationView annoView;
  private CMBPageAnnotation annotation;
  private int origIndex;
  private int newIndex;

  /**
   * The last argument, named index, becomes the new index, and the source must be a non-null
   * CMBAnnotationSet or construction throws.
   */
  public CMBAnnotationReorderedEvent(java.lang.Object source,
      CMBAnnotationView view,
      CMBPageAnnotation annotation,
      int origIndex,
      int index) {
    super(source);
    annoModel = (CMBAnnotationSet) source;
    annoView = view;
    this.annotation = annotation;
    this.origIndex = origIndex;
    this.newIndex = index;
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

  public int getOrigIndex() {
    return origIndex;
  }

  public int getNewIndex() {
    return newIndex;
  }
}
