/*
 * Draws an ellipse annotation filled with one color and outlined in another. It keeps its border
 * color, border width, fill color, transparency and visible-while-dragging flag in step with Swing
 * editor components and with class-wide static defaults. Callers register editor components with
 * addPropertyComponent; updateValues then walks that table and hands each entry to
 * handlePropertyChange, which copies one property in the direction the action code names. The
 * static defaults are shared by all circle annotations, seeded by init and
 * setDefaultAnnotationProperties, and written out by getDefaultAnnotationProperties, while the
 * properties panel is built lazily and cleared by clone and dispose.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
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

public class CMBCircleAnnotation  extends CMBPageAnnotation
{
  private static final String copyright =
  "Licensed Materials - Property of Example Vendor\n" +
  "Example Vendor DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n" +
  "(c ) Copyright Example Vendor.  1998, 2004.  All Rights Reserved.\n" +
  "US Government Users Restricted Rights -\n" +
  "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
  "Contract with Example Vendor\n";

  /**
   * Built on the first call to getAnnotationPropertiesPanel and reused after that; clone and
   * dispose set it back to null.
   */
  private CMBPropertiesPanel annotationPropertiesPanel = null;
  /**
   * Maps a property name such as "Annotation.borderColor" to the editor component that
   * updateValues passes to handlePropertyChange. It starts empty, so updateValues does nothing
   * until addPropertyComponent has been called.
   */
  private Hashtable compTable = new Hashtable();

  /**
   * Shared by all circle annotations. It becomes true once any handlePropertyChange call carries
   * the UPDATE_DEFAULTS_WITH_GUI action, and from then on init applies the defaults instead of
   * overwriting them.
   */
  private static boolean isDefaultSet = false;

  /**
   * These class-wide defaults are copied into each new annotation by init. handlePropertyChange
   * and setDefaultAnnotationProperties replace them, so a change affects annotations initialised
   * afterwards.
   */
  private static Color defaultBorderColor = DEFAULT_BORDER_COLOR;
  private static Color defaultFillColor = DEFAULT_FILL_COLOR;

  private static int defaultBorderWidth = 5;
  private static boolean defaultVWD = false;
  private static boolean defaultTransparent = true;

  static final long serialVersionUID = 1;
  /**
   * Transient list of property name and value pairs handed to CMBPropertiesPanel; it is null after
   * construction or deserialization.
   */
  private transient Vector propList = null;

  public
  CMBCircleAnnotation()
  {
    super();
    init();
  }

  public
  CMBCircleAnnotation(Rectangle r)
  {
    super(r);
    init();
  }

  public
  CMBCircleAnnotation(Rectangle r, int pageNumber)
  {
    super(r, pageNumber);
    init();
  }

  public void
  init()
  {
    // annotation type code for a circle
    this.type = 2;

    setBorderColor(defaultBorderColor);
    setBorderWidth(defaultBorderWidth);
    setFillColor(defaultFillColor);

    setTransparent(defaultTransparent);
    setVisibleWhileDragging(defaultVWD);

    // Inside a constructor compTable has just been created empty, so either updateValues call
    // returns at once and the setters above are what give a new annotation its values. Once
    // components are registered, a later init either pulls the shared defaults in or, if no
    // default has been saved from the GUI, pushes this annotation's values out to them.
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
    // Nothing is painted while allowedToDraw is false. During a drag with visibility off, only the
    // black outline is drawn instead of the fill and border.
    if (!allowedToDraw)
    {
      return;
    }
    if ((isInMotion) && (!isVisibleWhileDragging))
    {
      drawOutline(g2);
      return;
    }


    // The caller's color, stroke, paint and antialiasing hint are saved here and restored after
    // drawing, so later painting on the same Graphics2D is not affected by this annotation's
    // settings.
    Color oldColor = g2.getColor();
    Stroke oldStroke = g2.getStroke();
    Paint oldPaint = g2.getPaint();

    // Anti-alias the circle
    java.lang.Object oldAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

    // fill circle
    g2.setPaint(getFillColor());
    // The fill uses getFillRect while the border uses getAnnoDrawRect. The fill is painted first
    // so the border stroke lies on top of its edge.
    Rectangle fillRect = getFillRect();
    Ellipse2D.Float fillCircle = new Ellipse2D.Float(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
    g2.fill(fillCircle);

    g2.setColor(getBorderColor());
    g2.setStroke(getBorderStroke());

    // draw border of circle
    Rectangle borderRect = getAnnoDrawRect();
    Ellipse2D.Float borderCircle = new Ellipse2D.Float(borderRect.x, borderRect.y, borderRect.width, borderRect.height);
    g2.draw(borderCircle);

    g2.setStroke(oldStroke);
    g2.setPaint(oldPaint);
    g2.setColor(oldColor);

    // Set the rendering hints back to what they were
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,oldAliasing);

    // Superclass drawing runs last, after the state is restored, so whatever it paints appears
    // above the circle.
    super.draw(g2);
  }

  public void
  drawOutline(Graphics2D g2)
  {
    Color oldColor = g2.getColor();
    Stroke oldStroke = g2.getStroke();

    // The outline is black in the outline stroke whatever the annotation's colors are, and it
    // traces the same ellipse as the border.
    g2.setColor(Color.black);
    g2.setStroke(getOutlineStroke());
    Rectangle drawRect = getAnnoDrawRect();
    Ellipse2D.Float circ = new Ellipse2D.Float(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
    g2.draw(circ);

    g2.setStroke(oldStroke);
    g2.setColor(oldColor);

    super.drawOutline(g2);
  }

  public CMBPropertiesPanel
  getAnnotationPropertiesPanel()
  {
    // The panel is built once per annotation. An existing non-empty propList is replaced rather
    // than appended to, so the four pairs below are not duplicated.
    if (annotationPropertiesPanel == null)
    {
      if (propList == null || !propList.isEmpty()) {
          propList = new Vector();
      }
      // Entries come in pairs: a property name followed by a value for the panel. The Integer pair
      // 1 and 100 for border width matches the numbers passed to getIntegerProperty in
      // setDefaultAnnotationProperties. Visible-while-dragging is not listed, though
      // handlePropertyChange handles it.
      propList.addElement("Annotation.borderColor");
      propList.addElement(Color.white);
      propList.addElement("Annotation.borderWidth");
      propList.addElement(new Integer[] {new Integer(1), new Integer(100)});
      propList.addElement("Annotation.fillColor");
      propList.addElement(Color.white);
      propList.addElement("Annotation.transparent");
      propList.addElement(new Boolean(true));

      annotationPropertiesPanel = new CMBPropertiesPanel(this, propList);
    }
    return annotationPropertiesPanel;
  }

  public JPanel
  getPropertiesPanel()
  {
    // The cached panel is rebound to this annotation on each call before its Swing panel is
    // returned.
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

    // The flag is raised before the property name is checked, so even an unrecognised name marks
    // the defaults as set.
    if (action == UPDATE_DEFAULTS_WITH_GUI)
    {
      isDefaultSet = true;
    }

    // Each branch covers one property. Names not matched below and action codes outside the six
    // cases are ignored, and colors travel through the component's background color.
    if (propName.equals("Annotation.borderColor"))
    {
      switch (action)
      {
        case UPDATE_ANN_WITH_GUI:
          setBorderColor(comp.getBackground());
          break;
        case UPDATE_GUI_WITH_ANN:
          comp.setBackground(getBorderColor());
          break;
        case UPDATE_DEFAULTS_WITH_ANN:
          defaultBorderColor = getBorderColor();
          break;
        case UPDATE_ANN_WITH_DEFAULTS:
          setBorderColor(defaultBorderColor);
          break;
        case UPDATE_GUI_WITH_DEFAULTS:
          comp.setBackground(defaultBorderColor);
          break;
        case UPDATE_DEFAULTS_WITH_GUI:
          defaultBorderColor = comp.getBackground();
          break;
      }
    }
    else if (propName.equals("Annotation.borderWidth"))
    {
      switch (action)
      {
        case UPDATE_ANN_WITH_GUI:
          // The component registered for border width must be a PNumericField, otherwise the cast
          // throws ClassCastException.
          setBorderWidth(((PNumericField)comp).getValue());
          break;
        case UPDATE_GUI_WITH_ANN:
          ((PNumericField)comp).setValue(getBorderWidth());
          break;
        case UPDATE_DEFAULTS_WITH_ANN:
          defaultBorderWidth = getBorderWidth();
          break;
        case UPDATE_ANN_WITH_DEFAULTS:
          setBorderWidth(defaultBorderWidth);
          break;
        case UPDATE_GUI_WITH_DEFAULTS:
          ((PNumericField)comp).setValue(defaultBorderWidth);
          break;
        case UPDATE_DEFAULTS_WITH_GUI:
          defaultBorderWidth = ((PNumericField)comp).getValue();
          break;

      }
    }
    else if (propName.equals("Annotation.fillColor"))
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
          // Boolean properties expect a JCheckBox and use its selected state.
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
    else if (propName.equals("Annotation.transparent"))
    {
      switch (action)
      {
        case UPDATE_ANN_WITH_GUI:
          setTransparent(((JCheckBox)comp).isSelected());
          break;
        case UPDATE_GUI_WITH_ANN:
          ((JCheckBox)comp).setSelected(getTransparent());
          break;
        case UPDATE_DEFAULTS_WITH_ANN:
          defaultTransparent = getTransparent();
          break;
        case UPDATE_ANN_WITH_DEFAULTS:
          setTransparent(defaultTransparent);
          break;
        case UPDATE_GUI_WITH_DEFAULTS:
          ((JCheckBox)comp).setSelected(defaultTransparent);
          break;
        case UPDATE_DEFAULTS_WITH_GUI:
          defaultTransparent = ((JCheckBox)comp).isSelected();
          break;
      }
    }
  }

  public void
  updateValues(int action)
  {
    // With no registered components, neither this class's properties nor the superclass update is
    // processed.
    if (compTable.isEmpty())
    {
      return;
    }

    // Hashtable key order is unspecified, so the properties are handled in no fixed order; each
    // call touches a different property.
    Enumeration props = compTable.keys();
    String propName;
    JComponent comp;

    while (props.hasMoreElements())
    {
      propName = (String)props.nextElement();
      comp = (JComponent)compTable.get(propName);
      handlePropertyChange(propName, comp, action);
    }

    // The superclass gets the same action after this class's properties are handled.
    super.updateValues(action);
  }

  public void
  addPropertyComponent(String propertyName, JComponent component)
  {
    // A second component registered under the same name replaces the first.
    compTable.put(propertyName, component);
  }

  /**
   * Clones the CMBCircleAnnotation by invoking the CMBPageAnnotation
   * clone method and then resetting this class's ivars on the clone.
   *
   * @return Object  returns the cloned object
   */
  public Object clone()
  {
    // Clone the super
    CMBCircleAnnotation a = (CMBCircleAnnotation)super.clone();
    // Now set the clones ivars accordingly
    a.annotationPropertiesPanel = null;
    // Fresh containers keep the clone from sharing the original's panel, list or components, so
    // updating the clone does not write into the original's editors.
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
    // The current shared defaults are written under the four Circle.* keys; visible-while-dragging
    // is not stored.
    PAnnotationUtilities.setColorProperty("Circle.borderColor", properties, defaultBorderColor);
    PAnnotationUtilities.setIntegerProperty("Circle.borderWidth", properties, defaultBorderWidth);
    PAnnotationUtilities.setColorProperty("Circle.fillColor", properties, defaultFillColor);
    PAnnotationUtilities.setBooleanProperty("Circle.transparent", properties, defaultTransparent);
  }

  static void
  setDefaultAnnotationProperties(Properties properties)
  {
    // The four Circle.* keys are read back, passing the class constants and the initial width 5 as
    // fallbacks, with 1 and 100 as in the panel list. isDefaultSet is left unchanged.
    defaultBorderColor = PAnnotationUtilities.getColorProperty("Circle.borderColor", properties, DEFAULT_BORDER_COLOR);
    defaultBorderWidth = PAnnotationUtilities.getIntegerProperty("Circle.borderWidth", properties, 5, 1, 100);
    defaultFillColor = PAnnotationUtilities.getColorProperty("Circle.fillColor", properties, DEFAULT_FILL_COLOR);
    defaultTransparent = PAnnotationUtilities.getBooleanProperty("Circle.transparent", properties, true);
  }

  /**
   * Serialization hook that reads nothing.
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
    // For this class, deserialization runs neither defaultReadObject nor field initializers, so
    // compTable is recreated here to keep updateValues from meeting a null table. The panel and
    // propList stay null and are rebuilt on demand.
    compTable = new Hashtable();
  }

  /**
   * Serialization hook that writes nothing.
   */
  private void writeObject(ObjectOutputStream stream) throws IOException
  {
  }

}
