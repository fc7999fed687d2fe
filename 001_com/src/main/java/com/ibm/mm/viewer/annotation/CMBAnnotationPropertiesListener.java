package com.ibm.mm.viewer.annotation;

/**
 * This interface defines an object that can receive property events
 * from the annotation panel.
 */
public interface CMBAnnotationPropertiesListener {
  /**
   * This method is called to notify an object of a change to the
   * annotation model. Registered listeners will receive this event whenever
   * an annotation property is changed.
   * 
   * @param annotation
   *          the annotation whose property changed.
   */
  public void handleAnnPropChangedEvent(CMBPageAnnotation annotation);

  /**
   * This method is called to notify an object of a change to the
   * annotation model. Registered listeners will receive this event whenever
   * an annotation property is about to change.
   * 
   * @param annotation
   *          the annotation whose property is about to change.
   */
  public void handleAnnPropWillChangeEvent(CMBPageAnnotation annotation);
}
