/*
 * Paints a highlight as a solid rectangle of one fill color over its bounds. It keeps that color
 * and the visible-while-dragging flag in step with Swing editor components and with static
 * defaults shared by all highlight annotations. Editors registered through addPropertyComponent
 * are walked by updateValues, which passes each one to handlePropertyChange with an action code
 * that picks the copy direction. init seeds each new highlight from the defaults, and the defaults
 * move to and from a Properties object under a single Highlight.fillColor key. The properties
 * panel is built lazily and cleared by clone and dispose.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CMBHighlightAnnotation  extends CMBPageAnnotation
{
  private static final String copyright =
  "Licensed Materials - Property of Example Vendor\n" +
  "Example Vendor DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n" +
  "(c ) Copyright Example Vendor.  1998, 2004.  All Rights Reserved.\n" +
  "US Government Users Restricted Rights -\n" +
  "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
  "Contract with Example Vendor\n";

  private CMBPropertiesPanel annotationPropertiesPanel = null;
  /**
   * Maps a property name to its editor component. It is empty after construction, clone and
   * deserialization, so updateValues does nothing until addPropertyComponent is called.
   */
  private Hashtable compTable = new Hashtable();

  /**
   * Shared flag raised by any UPDATE_DEFAULTS_WITH_GUI action. It decides whether init pulls the
   * defaults in or pushes this highlight's values out.
   */
  private static boolean isDefaultSet = false;

  /**
   * Yellow is both the starting default and the fallback used when reading Highlight.fillColor
   * from properties.
   */
  private static final Color DEFAULT_HIGH_FILL_COLOR = Color.yellow;
  private static Color defaultFillColor = DEFAULT_HIGH_FILL_COLOR;
  private static boolean defaultVWD = false;

  static final long serialVersionUID = 1;
  private transient Vector propList = null;

  public
  CMBHighlightAnnotation()
  {
    super();
    init();
  }

  public
  CMBHighlightAnnotation(Rectangle r)
  {
    super(r);
    init();
  }

  public
  CMBHighlightAnnotation(Rectangle r, int pageNumber)
  {
    super(r, pageNumber);
    init();
  }

  public void
  init()
  {
    // Transparency is always set to true here; unlike the fill color, it is not one of the
    // editable defaults.
    setTransparent(true);
    setFillColor(defaultFillColor);
    setVisibleWhileDragging(defaultVWD);
    // annotation type code for a highlight
    this.type = 3;
    // From a constructor compTable is still empty, so these updateValues calls return at once.
    // With components registered, the shared default fill color is applied, or it is taken from
    // this highlight if no default has been saved from the GUI.
    if (isDefaultSet)
    {
      updateValues(UPDATE_ANN_WITH_DEFAULTS);
    }
    else
    {
      updateValues(UPDATE_DEFAULTS_WITH_ANN);
    }
  }

  public void
  draw(Graphics2D g2)
  {
    if (!allowedToDraw)
    {
      return;
    }

    // During a drag with visibility off, only the outline is drawn.
    if ((isInMotion) && (!isVisibleWhileDragging))
    {
      drawOutline(g2);
      return;
    }

    // Only the color is saved and restored, because it is the only Graphics2D state changed here.
    Color oldColor = g2.getColor();

    // fill anno with color
    Rectangle drawRect = getAnnoDrawRect();
    g2.setColor(getFillColor());
    // The fill covers the whole draw rectangle, and no border is drawn in this method.
    g2.fillRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);

    g2.setColor(oldColor);

    super.draw(g2);
  }

  public void drawOutline(Graphics2D g2)
  {
    Color oldColor = g2.getColor();
    Stroke oldStroke = g2.getStroke();
    // draw border of rectangle
    Rectangle drawRect = getAnnoDrawRect();
    // While dragging, a black rectangle in the outline stroke traces the bounds.
    g2.setColor(Color.black);
    g2.setStroke(getOutlineStroke());
    Rectangle2D.Float rect = new Rectangle2D.Float(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
    g2.draw(rect);

    g2.setStroke(oldStroke);
    g2.setColor(oldColor);
    super.drawOutline(g2);
  }

  public CMBPropertiesPanel
  getAnnotationPropertiesPanel()
  {
    if (annotationPropertiesPanel == null)
    {
      // An empty propList is reused and a filled one replaced, so the single fill-color pair
      // appears once.
      if (propList == null || !propList.isEmpty()) {
          propList = new Vector();
      }
      propList.addElement("Annotation.fillColor");
      propList.addElement(Color.white);

      annotationPropertiesPanel = new CMBPropertiesPanel(this, propList);
    }
    return annotationPropertiesPanel;
  }

  public JPanel
  getPropertiesPanel()
  {
    // The cached panel is rebound to this annotation before its Swing panel is returned.
    getAnnotationPropertiesPanel().setAnnotation(this);
    return annotationPropertiesPanel.getPanel();
  }

  /**
   * Actions: 101 applies the component's value, 102 shows the current value,
   * 103 takes the current value as default, 104 applies the default,
   * 105 shows the default, 106 saves the component's value as default.
   */
  public void
  handlePropertyChange(String propName, JComponent comp, int action)
  {

    // The flag is raised before the name check, so it is set even for names this class ignores.
    if (action == UPDATE_DEFAULTS_WITH_GUI)
    {
      isDefaultSet = true;
    }

    // Only fill color and visible-while-dragging are handled; other names and action codes fall
    // through with no effect.
    if (propName.equals("Annotation.fillColor"))
    {
      switch (action)
      {
        case UPDATE_ANN_WITH_GUI:
          setFillColor(comp.getBackground());
          break;
        case UPDATE_GUI_WITH_ANN:
          comp.setBackground(getFillColor());
          break;
        case UPDATE_DEFAULTS_WITH_ANN:
          defaultFillColor = getFillColor();
          break;
        case UPDATE_ANN_WITH_DEFAULTS:
          setFillColor(defaultFillColor);
          break;
        case UPDATE_GUI_WITH_DEFAULTS:
          comp.setBackground(defaultFillColor);
          break;
        case UPDATE_DEFAULTS_WITH_GUI:
          defaultFillColor = comp.getBackground();
          break;
      }
    }
    else if (propName.equals("Annotation.visibleWhileDragging"))
    {
      switch (action)
      {
        case UPDATE_ANN_WITH_GUI:
          // This branch expects a JCheckBox; any other component type fails the cast.
          setVisibleWhileDragging(((JCheckBox)comp).isSelected());
          break;
        case UPDATE_GUI_WITH_ANN:
          ((JCheckBox)comp).setSelected(getVisibleWhileDragging());
          break;
        case UPDATE_DEFAULTS_WITH_ANN:
          defaultVWD = getVisibleWhileDragging();
          break;
        case UPDATE_ANN_WITH_DEFAULTS:
          setVisibleWhileDragging(defaultVWD);
          break;
        case UPDATE_GUI_WITH_DEFAULTS:
          ((JCheckBox)comp).setSelected(defaultVWD);
          break;
        case UPDATE_DEFAULTS_WITH_GUI:
          defaultVWD = ((JCheckBox)comp).isSelected();
          break;
      }
    }
  }

  public void
  updateValues(int action)
  {
    // With no registered components, the superclass update is skipped too.
    if (compTable.isEmpty())
    {
      return;
    }

    Enumeration props = compTable.keys();
    String propName;
    JComponent comp;


    // Hashtable keys come out in no fixed order; the two properties do not depend on each other.
    while (props.hasMoreElements())
    {
      propName = (String)props.nextElement();
      comp = (JComponent)compTable.get(propName);
      handlePropertyChange(propName, comp, action);
    }

    super.updateValues(action);
  }

  public void
  addPropertyComponent(String propertyName, JComponent component)
  {
    compTable.put(propertyName, component);
  }

  /**
   * Clones the CMBHighlightAnnotation by cloning the super
   * and resetting this class's ivars on the clone.
   *
   * @return Object  returns the cloned object
   */
  public Object clone()
  {
    // Clone the super
    CMBHighlightAnnotation a = (CMBHighlightAnnotation)super.clone();
    // reset the clone's panel and property tables
    a.annotationPropertiesPanel = null;
    // New containers stop the clone from writing into the original's editor components.
    a.propList = new Vector();
    a.compTable = new Hashtable();

    return a;
  }

  /**
   * Disposes of the reference to the properties
   * panel to help with garbage collection.
   */
  public void dispose()
  {
    this.annotationPropertiesPanel = null;
    super.dispose();
  }

  static void
  getDefaultAnnotationProperties(Properties properties)
  {
    // Only the fill color is written; visible-while-dragging is not stored.
    PAnnotationUtilities.setColorProperty("Highlight.fillColor", properties, defaultFillColor);
  }

  static void
  setDefaultAnnotationProperties(Properties properties)
  {
    // The fill color falls back to yellow through DEFAULT_HIGH_FILL_COLOR, and isDefaultSet is not
    // changed.
    defaultFillColor = PAnnotationUtilities.getColorProperty("Highlight.fillColor", properties, DEFAULT_HIGH_FILL_COLOR);
  }

  /**
   * Serialization hook that reads nothing.
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
    // For this class, deserialization runs no field initializers and nothing is read, so compTable
    // is rebuilt here to keep updateValues from meeting a null table.
    compTable = new Hashtable();
  }

  /**
   * Serialization hook that writes nothing.
   */
  private void writeObject(ObjectOutputStream stream) throws IOException
  {
  }

}
