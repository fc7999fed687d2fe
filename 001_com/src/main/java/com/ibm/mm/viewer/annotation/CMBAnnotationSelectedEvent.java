package com.ibm.mm.viewer.annotation;

import java.util.EventObject;

/**
 * This class defines an event that happens when an annotation is
 * selected in the viewer.
 */
public class CMBAnnotationSelectedEvent extends EventObject {
  private CMBAnnotationSet annoModel;
  private CMBAnnotationView annoView;
  private CMBPageAnnotation[] selectedAnnotations;
  private CMBPageAnnotation[] previousSelection;

  /**
   * Constructor for selecting a single annotation.
   */
  public CMBAnnotationSelectedEvent(Object source,
      CMBAnnotationView annoView,
      CMBPageAnnotation annotation) {
    super(source);
    annoModel = (CMBAnnotationSet) source;
    this.annoView = annoView;
    // A single selection is wrapped in a one-element array, so getAnnotation returns this
    // annotation even if it is null.
    selectedAnnotations = new CMBPageAnnotation[] { annotation };
    // No previous selection is recorded for a single selection.
    previousSelection = null;
  }

  /**
   * Constructor for selecting multiple annotations.
   */
  public CMBAnnotationSelectedEvent(Object source,
      CMBAnnotationView annoView,
      CMBPageAnnotation[] selectedAnnotations,
      CMBPageAnnotation[] previousSelection) {
    super(source);
    annoModel = (CMBAnnotationSet) source;
    this.annoView = annoView;
    // The caller's arrays are kept by reference, so later changes to them show through the
    // getters.
    this.selectedAnnotations = selectedAnnotations;
    this.previousSelection = previousSelection;
  }

  public CMBAnnotationSet getAnnotationModel() {
    return annoModel;
  }

  public CMBAnnotationView getAnnotationView() {
    return annoView;
  }

  /**
   * @return Returns the first selected annotation, or null if none.
   */
  public CMBPageAnnotation getAnnotation() {
    // An empty selection array gives null here, not an exception.
    if (selectedAnnotations.length > 0) {
      return selectedAnnotations[0];
    } else {
      return null;
    }
  }

  /**
   * @return the selectedAnnotations
   */
  public CMBPageAnnotation[] getSelectedAnnotations() {
    return selectedAnnotations;
  }

  /**
   * @return the previousSelection
   */
  public CMBPageAnnotation[] getPreviousSelection() {
    return previousSelection;
  }
}
