package com.ibm.mm.viewer.annotation;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This interface defines methods that may be implemented by an object
 * that provides annotation property pages.
 */
public interface CMBAnnotationPropertiesInterface {
  /**
   * Gets the annotation properties panel to be placed in the tabbed pane.
   * 
   * @return the annotation properties panel.
   */
  public JPanel getPropertiesPanel();

  /**
   * This method is called from the annotation properties dialog to update
   * the annotation properties dialog with values from the annotation.
   * 
   * @param index
   *          is an index into an array of annotations for which
   *          properties are to be displayed.
   */
  public void updateValues(int index);

  /**
   * This method is called from the annotation properties dialog to allow
   * the annotation factory to handle changes to dialog properties.
   * 
   * @param propName
   *          is property name of the type of property being displayed in the
   *          component
   * @param comp
   *          is property component in which the property is being displayed
   * @param index
   *          is an index into an array of annotations for which
   *          properties are to be changed
   */
  public void handlePropertyChange(String propName, JComponent comp, int index);

  /**
   * This method is called from the annotation properties dialog to allow
   * the annotation factory to handle to get the properties from the components
   * for the
   * desired annotations.
   * 
   * @param propName
   *          is property name of the type of annotations being called
   * @param comp
   *          is property component in which the property is being displayed
   */
  public void addPropertyComponent(String propName, JComponent comp);
}
