package com.ibm.mm.viewer.annotation;

import java.util.EventListener;

/**
 * This interface defines an object that can receive events from the
 * annotation model.
 */
public interface CMBAnnotationResizedListener extends EventListener {
  /**
   * This method is called to notify an object of a modification to the
   * annotation model. Registered listeners will receive this event whenever
   * an annotation is resized.
   * 
   * @param evt
   *          receives the event info.
   */
  public void annotationResized(CMBAnnotationResizedEvent evt);
}
