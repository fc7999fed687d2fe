package com.ibm.mm.viewer.annotation;

import java.util.EventListener;

/**
 * This interface defines an object that can receive a help event from the
 * annotation helper.
 */
public interface CMBAnnotationHelpListener extends EventListener {
  /**
   * This method is called to notify an object of a help event.
   * 
   * @param evt
   *          receives the event info.
   */
  public void onAnnotationHelp(CMBAnnotationHelpEvent evt);
}
