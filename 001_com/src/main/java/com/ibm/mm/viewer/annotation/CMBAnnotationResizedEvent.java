/*
 * Reports an annotation resize from an annotation set to listeners, holding the view, the
 * annotation, and two points for after and before the resize.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.Point;
import java.util.EventObject;

/**
 * This class defines an event that happens when an annotation is resized.
 */
public class CMBAnnotationResizedEvent extends EventObject {
  private CMBAnnotationSet annoModel;
  private CMBAnnotationView annoView;
  private CMBPageAnnotation annotation;
  private Point oldPoint;
  private Point newPoint;

  /**
   * The new point precedes the old point in the arguments, and a null source or one that is not a
   * CMBAnnotationSet makes construction throw.
   */
  public CMBAnnotationResizedEvent(java.lang.Object source,
      CMBAnnotationView view,
      CMBPageAnnotation annotation,
      Point newPoint, Point oldPoint) {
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
