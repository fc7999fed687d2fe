package com.ibm.mm.viewer.annotation;

import java.util.EventListener;

/**
 * This interface defines an object that can receive a selection event
 * from the annotation view.
 */
public interface CMBAnnotationSelectedListener extends EventListener {
  /**
   * This method is called to notify an object of an annotation selection
   * event. Registered listeners will receive this event whenever
   * an annotation is selected in the viewer.
   * 
   * @param evt
   *          receives the event info.
   */
  public void annotationSelected(CMBAnnotationSelectedEvent evt);
}
