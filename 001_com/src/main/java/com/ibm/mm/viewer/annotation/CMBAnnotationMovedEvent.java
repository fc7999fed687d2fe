/*
 * Describes one annotation move for listeners: the annotation set that raised it, the view, the
 * annotation, and its points after and before the move. All values are fixed at construction and
 * only read back through getters.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.Point;
import java.util.EventObject;

/**
 * This class defines an event that happens when an annotation is moved.
 */
public class CMBAnnotationMovedEvent extends EventObject {
  private CMBAnnotationSet annoModel;
  private CMBAnnotationView annoView;
  private CMBPageAnnotation annotation;
  private Point oldPoint;
  private Point newPoint;

  /**
   * The new point comes before the old point in the argument list.
   */
  public CMBAnnotationMovedEvent(java.lang.Object source,
      CMBAnnotationView view,
      CMBPageAnnotation annotation,
      Point newPoint, Point oldPoint) {
    // The superclass rejects a null source, and the cast below throws unless the source is a
    // CMBAnnotationSet.
    super(source);
    annoModel = (CMBAnnotationSet) source;
    annoView = view;
    this.annotation = annotation;
    this.newPoint = newPoint;
    this.oldPoint = oldPoint;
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

  public Point getNewPoint() {
    return newPoint;
  }

  public Point getOldPoint() {
    return oldPoint;
  }
}
