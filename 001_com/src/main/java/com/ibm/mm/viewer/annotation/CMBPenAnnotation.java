package com.ibm.mm.viewer.annotation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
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

/**
 * This class represents an instance of a pen-type free-hand drawn annotation. It contains a list
 * of points representing the geometry of the pen stroke. The points are in raw document
 * coordinates.
 * 
 * @see CMBAnnotation
 */

public class CMBPenAnnotation extends CMBPageAnnotation {

  private static final String copyright =
      "Licensed Materials - Property of ExampleCo\n"
          + "ExampleCo DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n"
          + "(c ) Copyright ExampleCo  1998, 2004.  All Rights Reserved.\n"
          + "US Government Users Restricted Rights -\n"
          + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
          + "Contract with ExampleCo\n";

  ///////////////////////////////////////
  // member Variables
  ///////////////////////////////////////

  private CMBPropertiesPanel annotationPropertiesPanel = null; // cached props panel
  private Hashtable compTable = new Hashtable(); // hashtable keeps track of compID & prop sheet comp

  //////////////////////////////////////////
  ///// Inherent attributes of CMBPenAnnotation
  //////////////////////////////////////////
  /**
   * true if additions or changes to the CMBPenAnnotation's attributes should cause it to be
   * inserted or updated as the new defaults.
   */
  static boolean isDefaultSet = false;

  /**
   * Default values for border color of pen annotations
   */
  static Color defaultBorderColor = DEFAULT_BORDER_COLOR;

  /** Default pen width */
  static int defaultWidth = 5;

  // default value for isVisibleWhileDragging attr
  private static boolean defaultVWD = false;

  // default value for isTransparent
  private static boolean defaultTransparent = true;

  /**
   * Required for Java Serialization. The serialVersionUID should NOT be changed or the object will
   * no longer be able to be deserialized.
   * 
   * @serial
   */
  static final long serialVersionUID = 1L;

  private transient Vector propList = null;

  /** The geometry of this annotation - the list of points in the pen stroke. In doc coordinates. */
  private Vector strokeList = new Vector();

  ///////////////////////////////////////
  // Constructors
  ///////////////////////////////////////

  /**
   * Creates a CMBPenAnnotation object. This creates a place-holder annotation that contains no geometry.
   * 
   */
  public CMBPenAnnotation() {
    super();
    init();
  }

  /**
   * Creates a CMBPenAnnotation object from a collection of stroke segments
   * 
   */
  public CMBPenAnnotation(Vector strokes, int pageNumber) {
    super();
    this.pageNumber = pageNumber;
    setPenStrokes(strokes);
    init();
  }
  
  /**
   * Sets a collection of stroke segments to a CMBPenAnnotation
   * <p>
   * 
   * Uses the base class version of setting the drawRect.
   * 
   */
  void setPenStrokes(Vector strokes) {
    firePropertiesWillChangeEvent();
    // Vector.clone copies the list but not its elements, so the CMBPenStroke objects stay shared
    // with the caller's vector, and later in-place moves in setDrawRect and rotate change them
    // there too.
    strokeList = (Vector) strokes.clone();
    calculateDrawRect();
    firePropertiesChangeEvent();
  }

  /**
   * Calculates the drawRect from the list of strokes. This sets the x,y,origin & width,height
   */
  private void calculateDrawRect() {
    int size = strokeList.size();

    // With no strokes the drawRect keeps its previous value instead of being set from the
    // MAX_VALUE/MIN_VALUE starting extents.
    if (size == 0)
      return;

    // The bounds start at the opposite extremes so that the first endpoint sets both min and max.
    // Strokes (10,20)->(30,5) and (30,5)->(25,40) give x=10, y=5, width=20, height=35.
    int boundsMinX = Integer.MAX_VALUE;
    int boundsMinY = Integer.MAX_VALUE;
    int boundsMaxX = Integer.MIN_VALUE;
    int boundsMaxY = Integer.MIN_VALUE;

    for (int i = 0; i < size; i++) {

      boundsMinX = Math.min(boundsMinX, ((CMBPenStroke) strokeList.elementAt(i)).from.x);
      boundsMaxX = Math.max(boundsMaxX, ((CMBPenStroke) strokeList.elementAt(i)).from.x);

      boundsMinX = Math.min(boundsMinX, ((CMBPenStroke) strokeList.elementAt(i)).to.x);
      boundsMaxX = Math.max(boundsMaxX, ((CMBPenStroke) strokeList.elementAt(i)).to.x);

      boundsMinY = Math.min(boundsMinY, ((CMBPenStroke) strokeList.elementAt(i)).from.y);
      boundsMaxY = Math.max(boundsMaxY, ((CMBPenStroke) strokeList.elementAt(i)).from.y);

      boundsMinY = Math.min(boundsMinY, ((CMBPenStroke) strokeList.elementAt(i)).to.y);
      boundsMaxY = Math.max(boundsMaxY, ((CMBPenStroke) strokeList.elementAt(i)).to.y);

    }
    // This calls the base class directly, because the override below would translate every stroke
    // by the distance the origin moved.
    super.setDrawRect(boundsMinX, boundsMinY, boundsMaxX - boundsMinX, boundsMaxY - boundsMinY);
  }

  ///////////////////////////////////////
  // Getters and Setters
  ///////////////////////////////////////

  /**
   * Initializes the annotation after construction <p>
   * 
   * 
   */
  public void init() {
    type = 6; // define the type as early as possible
    setBorderColor(defaultBorderColor);
    setTransparent(defaultTransparent);
    setVisibleWhileDragging(defaultVWD);
    setBorderWidth(defaultWidth);

    calculateDrawRect();

    // 104: apply the defaults to the annotation, 103: store the annotation's values as defaults
    if (isDefaultSet) {
      // These calls do nothing while no property components are registered.
      updateValues(UPDATE_ANN_WITH_DEFAULTS);
    }
    else {
      updateValues(UPDATE_DEFAULTS_WITH_ANN);
    }
  }

  /**
   * Gets the points defining the pen stroke geometry.
   * 
   * @return java.util.Vector
   */
  public Vector getPenStrokes() {
    return strokeList;
  }
  /**
   * Draws the pen strokes of the annotation. While dragging and not visible while dragging, only
   * the outline is drawn.
   * 
   * @param g2 the Graphics context used to draw this annotation
   */

  public void draw(Graphics2D g2) {
    if (!allowedToDraw)
      return;

    // only draw the outline while being dragged
    if (isInMotion && !isVisibleWhileDragging) {
      drawOutline(g2);
      return;
    }
    // save current state of graphics
    Color oldColor = g2.getColor();
    Stroke oldStroke = g2.getStroke();

    // The previous hint is kept so that it can be put back after drawing; it may be null if none
    // was set.
    Object oldAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    //draw

    g2.setColor(getBorderColor());
    g2.setStroke(getBorderStroke());

    int size = strokeList.size();
    Rectangle StartPoint = new Rectangle();
    Rectangle EndPoint = new Rectangle();
    // Each segment adds at most two points to the current polyline, so twice the segment count
    // always fits. With no strokes the arrays are empty and the final drawPolyline draws nothing.
    int[] xpoints = new int[size * 2];
    int[] ypoints = new int[size * 2];
    int npoints = 0;

    for (int i = 0; i < size; i++) {

      CMBPenStroke s = (CMBPenStroke) strokeList.elementAt(i);
      StartPoint.x = s.from.x;
      StartPoint.y = s.from.y;
      StartPoint.width = 0;
      StartPoint.height = 0;
      // A zero-size rectangle turns translateRotateDocRect into a point mapping from document to
      // view coordinates.
      Rectangle TransformedStartPoint = translateRotateDocRect(StartPoint);

      EndPoint.x = s.to.x;
      EndPoint.y = s.to.y;
      EndPoint.width = 0;
      EndPoint.height = 0;
      Rectangle TransformedEndPoint = translateRotateDocRect(EndPoint);

      // flush the current polyline when the next segment does not continue it
      if (npoints > 0
          && (xpoints[npoints - 1] != TransformedStartPoint.x
              || ypoints[npoints - 1] != TransformedStartPoint.y)) {
        // The comparison uses view coordinates, so segments join only when the mapped end and
        // start land on the same pixel.
        g2.drawPolyline(xpoints, ypoints, npoints);
        npoints = 0;
      }

      // A new polyline starts with the segment's start point, and a continuing segment adds only
      // its end. (0,0)->(5,5) followed by (5,5)->(9,2) becomes one polyline of three points.
      if (npoints == 0) {
        xpoints[npoints] = TransformedStartPoint.x;
        ypoints[npoints] = TransformedStartPoint.y;
        npoints++;
      }
      xpoints[npoints] = TransformedEndPoint.x;
      ypoints[npoints] = TransformedEndPoint.y;
      npoints++;
    }
    // This flushes the last open polyline.
    g2.drawPolyline(xpoints, ypoints, npoints);

    // restore graphics
    g2.setColor(oldColor);
    g2.setStroke(oldStroke);
    // restore graphics rendering hint
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAliasing);

    // The base class draws after the colour, stroke and hint are restored, so it sees the caller's
    // graphics state.
    super.draw(g2);
  } // draw


  /**
   * Draw only the outline of the annotation.
   * <p>
   * 
   * 
   */
  public void drawOutline(Graphics2D g2) {
    // save current state of graphics
    Color oldColor = g2.getColor();
    Stroke oldStroke = g2.getStroke();

    Rectangle drawRect = getAnnoDrawRect();
    //draw =================================
    g2.setColor(Color.black);
    g2.setStroke(getOutlineStroke());
    Rectangle2D.Float rect =
        new Rectangle2D.Float(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
    g2.draw(rect);

    // restore graphics
    g2.setStroke(oldStroke);
    g2.setColor(oldColor);
    super.drawOutline(g2);
  }

  /**
   * Draws the outline rectangle on the annotation unless the parent annotation set is inactive.
   * Replaces the inherited behavior that draws handles for resizing.
   */
  protected void drawHandles(Graphics2D g) {
    // While the owning set is inactive, no outline is drawn.
    if ((getAnnotationSet() != null) && (!getAnnotationSet().isActive())) {
      return;
    }

    Color oldColor = g.getColor();
    g.setColor(Color.black);

    Stroke oldStroke = g.getStroke();
    g.setStroke(getOutlineStroke());

    // XOR against white keeps the outline visible on any background, and drawing the same
    // rectangle again removes it.
    g.setXORMode(Color.white); // use XOR to compute color

    g.draw(getAnnoDrawRect());
    g.setPaintMode();

    g.setColor(oldColor);
    g.setStroke(oldStroke);
    g.setPaintMode();
  }

  /**
   * Determines if a point is located in an "active" handle on the annotation.
   * <p>
   * Since handles aren't used on this annotation, no point will be in an "active" handle.
   * 
   * @param p point representing the location to consider
   * @return boolean
   */
  public boolean pointInHandle(Point p) {
    // Pen annotations cannot be resized, so this never reports a handle.
    return false;
  }

  /**
   * Sets the drawing rectangle of the annotation. The drawRect is the outline of the non-rotated
   * rectangle used to represent this annotation geometry. In doc coordinates.
   * <p>
   * 
   * Note: the parameter values may be adjusted by <code>CMBPageAnnotation.setDrawRect</code>
   * 
   * @param x x value in doc coordinates
   * @param y y value in doc coordinates
   * @param width width value in doc coordinates
   * @param height height value in doc coordinates
   */
  protected void setDrawRect(int x, int y, int width, int height) {

    // calculate x,y origin translation in document coordinates
    int originalX = getDrawRect().x;
    // The origin is captured before the base class can adjust the requested rectangle.
    int originalY = getDrawRect().y;

    // let superclass sort out what the actual drawRect will become
    super.setDrawRect(x, y, width, height);

    // calculate distance we moved from old location to the new location
    Rectangle newRect = getDrawRect();
    // This is the actual move after the base class adjusts the rectangle, not the requested x and
    // y, so the strokes follow any adjustment. Width and height changes do not scale the strokes;
    // they are only translated.
    int actualDx = newRect.x - originalX;
    int actualDy = newRect.y - originalY;

    // translate the strokes to stay within the new drawRect.
    firePropertiesWillChangeEvent();
    // The strokes are moved in place, and these objects may be shared with the vector passed to
    // setPenStrokes.
    int size = strokeList.size();

    for (int i = 0; i < size; i++) {
      CMBPenStroke s = (CMBPenStroke) strokeList.elementAt(i);
      s.from.x += actualDx;
      s.from.y += actualDy;
      s.to.x += actualDx;
      s.to.y += actualDy;
    }

    firePropertiesChangeEvent();
  }
	/**
	 * Rotates the annotation and the points of its strokes.
	 * <p>
	 * 
	 * Rotation values: 0 = none, 1 = 90, 2 = 180, 3 = 270 degrees.
	 * <p>
	 * 
	 * 
	 */
	public void rotate(int rotation) {
	  int w = getImageWidth();
	  int h = getImageHeight();
	  // hide the strokes while the superclass rotates, they are rotated below
	  Vector savedStrokeList = strokeList;
	  // While super.rotate runs, any call back into setDrawRect loops over this empty list, so the
	  // strokes are moved only once, by the mapping below.
	  strokeList = new Vector();
	  super.rotate(rotation);
	  strokeList = savedStrokeList;
	  int size = strokeList.size();
	  for (int i = 0; i < size; i++) {
	    CMBPenStroke s = (CMBPenStroke) strokeList.elementAt(i);
	    // Rotation values other than 0 to 3 leave the points unchanged. With h=100, case 1 maps
	    // (10,20) to (80,10).
	    switch (rotation) {
	      case ROTATE_0 :
	        s.from.setLocation(s.from.x, s.from.y);
	        s.to.setLocation(s.to.x, s.to.y);
	        break;
	      case ROTATE_90 :
	        s.from.setLocation(h - s.from.y, s.from.x);
	        s.to.setLocation(h - s.to.y, s.to.x);
	        break;
	      case ROTATE_180 :
	        s.from.setLocation(w - s.from.x, h - s.from.y);
	        s.to.setLocation(w - s.to.x, h - s.to.y);
	        break;
	      case ROTATE_270 :
	        s.from.setLocation(s.from.y, w - s.from.x);
	        s.to.setLocation(s.to.y, w - s.to.x);
	        break;
	    }
	  }
	}

  /**
   * Change the annotation's size through a 'growing' action like dragging a handle.
   * <p>
   * 
   * Pen annotations are not allowed to be resized in this manner so this method does nothing.
   * <p>
   * 
   * 
   * @param dx change in the width.
   * @param dy change in height.
   */
  public void growBy(int dx, int dy) {}

  /**
   * Erases (deletes) the stroke segments lying
   * within a rectangular region next to a point.
   * <p>
   * 
   * The region extends right and up from the point; its size
   * is a fixed amount scaled by the current zoom.
   * <p>
   * 
   * 
   * @param point The point next to which stroke segments are erased.
   */
  public void eraseSegment(Point point) {

    if (!canUpdate())
      return;

    CMBPenStroke stroke = null;
    Rectangle segmentRect = new Rectangle();

    // size of rectangle which locates the segments we need to erase
    int eraserWidth = 12 * getScaleDeNum() / getScaleNum();
    int eraserHeight = 12 * getScaleDeNum() / getScaleNum();

    // The rectangle spans from point.y - eraserHeight down to point.y, and from point.x to the
    // right.
    Rectangle eraseRect = new Rectangle(point.x, point.y - eraserHeight, eraserWidth, eraserHeight);

    Vector eraseList = new Vector();

    int size = strokeList.size();
    for (int i = 0; i < size; i++) {
      stroke = (CMBPenStroke) strokeList.elementAt(i);
      // The bounding box of the segment; Rectangle(Point) has zero size until add stretches it to
      // the other end.
      segmentRect = new Rectangle(stroke.from);
      segmentRect.add(stroke.to);
      // make the rect at least as large as the border width
      segmentRect.width = Math.max(segmentRect.width, getBorderWidth());
      segmentRect.height = Math.max(segmentRect.height, getBorderWidth());

      if (eraseRect.intersects(segmentRect))
        eraseList.addElement(stroke);
    }

    // Removal happens after the scan so that the scan's indices stay valid. remove(Object) matches
    // by identity here, since CMBPenStroke does not override equals.
    int eraseCount = eraseList.size();
    if (eraseCount == 0)
      return;
    firePropertiesWillChangeEvent();
    CMBPenStroke erasedStroke = null;
    for (int j = 0; j < eraseCount; j++) {
      erasedStroke = (CMBPenStroke) eraseList.elementAt(j);
      strokeList.remove(erasedStroke);
    }
    calculateDrawRect();
    firePropertiesChangeEvent();
  }

  /**
   * Gets the properties panel for this annotation. This constructs a separate properties panel for
   * this annotation than from super class
   * 
   * @return the CMBPropertiesPanel with the annotation properties on it.
   */
  public CMBPropertiesPanel getAnnotationPropertiesPanel() {

    // The panel and its property list are built once per annotation and then reused.
    if (annotationPropertiesPanel == null) {
      if (propList == null || !propList.isEmpty()) {
        propList = new Vector();
      }
      propList.addElement("Annotation.penColor");
      propList.addElement(Color.white);
      propList.addElement("Annotation.penWidth");
      // The pen width range is given as a min/max pair; the same 1 and 100 appear in
      // setDefaultAnnotationProperties.
      propList.addElement(new Integer[] { new Integer(1), new Integer(100)});
      propList.addElement("Annotation.transparent");
      propList.addElement(new Boolean(true));

      annotationPropertiesPanel = new CMBPropertiesPanel(this, propList);
    }
    return annotationPropertiesPanel;
  }

  /**
   * Defines and returns the panel appropriate for this annotation so that properties can be set on
   * it.
   * 
   * @return JPanel the properties panel, with labels, for this annotation
   */
  public javax.swing.JPanel getPropertiesPanel() {
    // The cached panel is rebound to this annotation on every request.
    getAnnotationPropertiesPanel().setAnnotation(this);
    return (annotationPropertiesPanel.getPanel());
  }

  /**
   * This signature allows all different action calls to be handled generically.
   * <p>
   * Actions: 101 = component to annotation, 102 = annotation to component, 103 = annotation to
   * defaults, 104 = defaults to annotation, 105 = defaults to component, 106 = component to
   * defaults.
   * 
   * @param propName name of parameter whose value changed
   * @param comp the component in the properties sheet whose property was changed (source of the
   *            event)
   * @param action the action code determining how to handle the update
   */
  public void handlePropertyChange(String propName, JComponent comp, int action) {

    // special handling for "set default" 
    if (action == UPDATE_DEFAULTS_WITH_GUI)
      isDefaultSet = true; // new annotations take the defaults from now on

    // Unknown property names and action codes are ignored. The component must be the type cast to
    // here: PNumericField for width, JCheckBox for the flags.
    if (propName.equals("Annotation.penColor")) {
      switch (action) {
        case UPDATE_ANN_WITH_GUI :
          setBorderColor(comp.getBackground());
          break;
        case UPDATE_GUI_WITH_ANN :
          comp.setBackground(getBorderColor());
          break;
        case UPDATE_DEFAULTS_WITH_ANN :
          defaultBorderColor = getBorderColor();
          break;
        case UPDATE_ANN_WITH_DEFAULTS :
          setBorderColor(defaultBorderColor);
          break;
        case UPDATE_GUI_WITH_DEFAULTS :
          comp.setBackground(defaultBorderColor);
          break;
        case UPDATE_DEFAULTS_WITH_GUI :
          defaultBorderColor = comp.getBackground();
          break;
      }
    }
    else if (propName.equals("Annotation.penWidth")) {
      switch (action) {
        case UPDATE_ANN_WITH_GUI :
          setBorderWidth(((PNumericField) comp).getValue());
          break;
        case UPDATE_GUI_WITH_ANN :
          ((PNumericField) comp).setValue(getBorderWidth());
          break;
        case UPDATE_DEFAULTS_WITH_ANN :
          defaultWidth = getBorderWidth();
          break;
        case UPDATE_ANN_WITH_DEFAULTS :
          setBorderWidth(defaultWidth);
          break;
        case UPDATE_GUI_WITH_DEFAULTS :
          ((PNumericField) comp).setValue(defaultWidth);
          break;
        case UPDATE_DEFAULTS_WITH_GUI :
          defaultWidth = ((PNumericField) comp).getValue();
          break;
      }
    }

    else if (propName.equals("Annotation.visibleWhileDragging")) {
      switch (action) {
        case UPDATE_ANN_WITH_GUI :
          setVisibleWhileDragging(((JCheckBox) comp).isSelected());
          break;
        case UPDATE_GUI_WITH_ANN :
          ((JCheckBox) comp).setSelected(getVisibleWhileDragging());
          break;
        case UPDATE_DEFAULTS_WITH_ANN :
          defaultVWD = getVisibleWhileDragging();
          break;
        case UPDATE_ANN_WITH_DEFAULTS :
          setVisibleWhileDragging(defaultVWD);
          break;
        case UPDATE_GUI_WITH_DEFAULTS :
          ((JCheckBox) comp).setSelected(defaultVWD);
          break;
        case UPDATE_DEFAULTS_WITH_GUI :
          defaultVWD = ((JCheckBox) comp).isSelected();
          break;

      }
    }
    else if (propName.equals("Annotation.transparent")) {
      switch (action) {
        case UPDATE_ANN_WITH_GUI :
          setTransparent(((JCheckBox) comp).isSelected());
          break;
        case UPDATE_GUI_WITH_ANN :
          ((JCheckBox) comp).setSelected(getTransparent());
          break;
        case UPDATE_DEFAULTS_WITH_ANN :
          defaultTransparent = getTransparent();
          break;
        case UPDATE_ANN_WITH_DEFAULTS :
          setTransparent(defaultTransparent);
          break;
        case UPDATE_GUI_WITH_DEFAULTS :
          ((JCheckBox) comp).setSelected(defaultTransparent);
          break;
        case UPDATE_DEFAULTS_WITH_GUI :
          defaultTransparent = ((JCheckBox) comp).isSelected();
          break;
      }
    }
  }

  /**
   * Updates the values in the various components by calling handlePropertyChange. This allows the
   * same properties sheet panel to be used for annotation props, or default props.
   * 
   * @param action the action code determining how to handle the update
   */
  public void updateValues(int action) {
    // Basically generalizes the update of values for all props of this annotation

    if (compTable.isEmpty()) {
      return;
    }

    // Hashtable key order is unspecified, so properties are handled in no fixed order.
    Enumeration props = compTable.keys();
    String propName;
    JComponent comp;
    while (props.hasMoreElements()) {
      propName = (String) props.nextElement(); // get prop name from hashtable
      comp = (JComponent) compTable.get(propName); // get component from hashtable using prop as key
      handlePropertyChange(propName, comp, action); // update comp to value of prop
    }
    // let base class complete the task
    super.updateValues(action);
  }

  /**
   * Allows for a broad possible set of property/component pairs in this parent panel by storing a
   * hashtable of components and their assoc view names
   * 
   * @param propertyName name of the value being watched
   * @param component the component whose properties are are to reflect the associated annotation
   *            property value
   */
  public void addPropertyComponent(String propertyName, JComponent component) {
    // Registering the same property name again replaces the earlier component.
    compTable.put(propertyName, component);
  }

  /**
   * Free all the resources used by this object.
   * <p>
   * 
   * 
   */
  public void dispose() {

    // After dispose strokeList is null; only clone checks for that.
    if (strokeList != null) {
      int size = strokeList.size();
      for (int i = 0; i < size; i++) {
        CMBPenStroke penStroke = (CMBPenStroke) strokeList.elementAt(i);
        penStroke = null;
      }
      strokeList.clear();
      strokeList = null;
    }

    annotationPropertiesPanel = null;

    super.dispose();
  }
  
  /**
   * Clones an CMBPenAnnotation object.
   * Uses the base class clone, then nulls
   * out the properties panel so the
   * new annotation object does not hang onto (and update) the previous
   * annotation's props panel, and deep-copies the strokes.
   * <p>
   * 
   * 
   * @return CMBPenAnnotation the cloned annotation.
   */

  public Object clone() {

    CMBPenAnnotation p;
    p = (CMBPenAnnotation) super.clone();

    // Fresh containers keep the copy from sharing the panel, the component table or the stroke
    // objects with this annotation.
    p.annotationPropertiesPanel = null;
    p.propList = new Vector();
    p.strokeList = new Vector();
    p.compTable = new Hashtable();

    // clone the strokes
    if (strokeList != null) {
      int size = strokeList.size();
      for (int i = 0; i < size; i++) {
        // Each stroke is deep-copied, so moving or rotating the copy leaves this annotation's
        // points alone.
        CMBPenStroke penStroke =
            (CMBPenStroke) ((CMBPenStroke) strokeList.elementAt(i)).clone();
        p.strokeList.addElement(penStroke);
      }
    }
    return (p);
  }
  ///////////////////////////////////////
  //// Class Methods
  ///////////////////////////////////////

  /**
   * Stores the default property values for this annotation type into the specified properties
   * object.
   * 
   * @param properties object where properties are to be saved.
   */
  static void getDefaultAnnotationProperties(Properties properties) {
    // The defaults are static, so these values are shared by every pen annotation.
    PAnnotationUtilities.setColorProperty("Pen.color", properties, defaultBorderColor);
    PAnnotationUtilities.setBooleanProperty("Pen.transparent", properties, CMBPenAnnotation.defaultTransparent);
    PAnnotationUtilities.setIntegerProperty("Pen.width", properties, CMBPenAnnotation.defaultWidth);
  }

  /**
   * Sets the default property values for this annotation type from the specified properties
   * object.
   * 
   * @param properties object where properties are to be retrieved.
   */
  static void setDefaultAnnotationProperties(Properties properties) {
    defaultBorderColor = PAnnotationUtilities.getColorProperty("Pen.color", properties, DEFAULT_BORDER_COLOR);
    defaultTransparent = PAnnotationUtilities.getBooleanProperty("Pen.transparent", properties, true);
    defaultWidth =
        PAnnotationUtilities.getIntegerProperty("Pen.width", properties, 5, 1, 100);
  }

  /**
   * Custom deserialization is needed.
   * <p>
   * 
   * 
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {

    int i, length;

    // The format must match writeObject: an int count followed by that many stroke objects. A
    // non-stroke element fails the cast.
    length = stream.readInt();

    strokeList = new Vector();
    compTable = new Hashtable();

    for (i = 0; i < length; i++) {
      strokeList.addElement((CMBPenStroke) stream.readObject());
    }

    // The drawRect is not in the stream; it is rebuilt from the strokes.
    calculateDrawRect();
  }

  /**
   * Custom serialization is needed.
   * 
   * 
   */
  private void writeObject(ObjectOutputStream stream) throws IOException {

    int i, length;

    // Only the count and the strokes are written; no other field of this class goes into the
    // stream.
    length = strokeList.size();

    stream.writeInt(length); // store the length, so the reader won't exceed

    for (i = 0; i < length; i++) {
      stream.writeObject(strokeList.elementAt(i));
    }
  }

}
