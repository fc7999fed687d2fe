package com.ibm.mm.viewer.annotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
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
 * A CMBArrowAnnotation object.
 * <p>
 * This annotation class draws an arrow from a begin point (tail) to an end
 * point (head) across its bounding rectangle. The arrow wing length property
 * is a percentage of the length of the arrow. The wing angle is the angle
 * between the center axis and either wing. The
 * default arrow wing properties are:
 * <blockquote>
 * wing length 20 percent <br>
 * wing angle 20 degrees <br>
 * </blockquote>
 * <p>
 * These defaults can be changed by a user to produce a different default 
 * arrow. The value of the change must be in the range specified:
 * <ul>
 * <li><b>wing length</b> = (1 - 100)</li>
 * <li><b>wing angle</b> = (0 - 360)</li>
 * </ul>
 * <p>
 * Some terms used in describing an arrow:
 * <ul>
 * <li><b>head</b> end of the arrow with wings.</li>
 * <li><b>tail</b> the other end of the arrow</li>
 * <li><b>wings</b> the two lines that make up the arrow head.</li>
 * <li><b>wing length</b> the length of the wings as a percentage of the
 * length of the arrow.</li>
 * <li><b>wing angle</b> the angle between center axis of the arrow and the 
 * two lines that make up the wings.</li>
 * <li><b>center axis</b> the line between the tail and the head of the arrow.
 * </ul>
 * <p>
 * Other properties of an annotation can be found in <code>CMBPageAnnotation</code>.
 */
public class CMBArrowAnnotation extends CMBPageAnnotation {

    private static final String copyright = "Copyright Example Corp. All Rights Reserved.\n";
    private CMBPropertiesPanel		annotationPropertiesPanel = null;
    private Hashtable	compTable = new Hashtable();
    private static boolean	isDefaultSet = false;

    private static final int	DEFAULT_ARROW_WING_LENGTH = 20;
    private static final int	DEFAULT_ARROW_WING_ANGLE = 20;
    /**
     * These defaults are static and shared by every arrow in the JVM. A change made through one
     * annotation's panel applies to every arrow initialised afterwards.
     */
    private static Color		defaultArrowColor = CMBPageAnnotation.DEFAULT_BORDER_COLOR;
    private static int			defaultWingLength = DEFAULT_ARROW_WING_LENGTH;
    private static int			defaultWingAngle = DEFAULT_ARROW_WING_ANGLE;
    private static Color defaultFillColor = CMBPageAnnotation.DEFAULT_FILL_COLOR;
    private static int defaultArrowWidth = 5;
    private static boolean defaultVWD = false;
    private static boolean defaultTransparent = true;
    
    static final long serialVersionUID = 1L;

    /**
     * The List (Vector of Objects) that represents the list of properties 
     * for this object.
     */
    private transient Vector			propList = null;

    private transient Point			rPtWing1 = new Point();
    private transient Point			rPtWing2 = new Point();
    private transient Point			rPtEnd = new Point();
    private transient Point			rPtBeg = new Point();

    //Annotation local data
    private int		wingLength = DEFAULT_ARROW_WING_LENGTH;
    private int		angle = DEFAULT_ARROW_WING_ANGLE;

    /**
     * Construct a CMBArrowAnnotation object using default values.
     */
    public CMBArrowAnnotation() {
        super();
        init();
    }

    /**
     * Construct a CMBArrowAnnotation object using visual values. The units of the
     * Rectangle must be in unrotated* coordinates.
     *
     * @param rect bounding rectangle of the arrow
     */
    public CMBArrowAnnotation(Rectangle rect) {
        super(rect);
        init();
    }

    /**
     * Construct a CMBArrowAnnotation object using visual values. The units of the
     * bounding rectangle must be in unrotated* coordinates.
     *
     * @param rect	bounding rectangle of the arrow
     * @param aPageNumber	the page number which this object belongs to.
     */
    public CMBArrowAnnotation(Rectangle rect, int aPageNumber) {
        super(rect, aPageNumber);
        init();
    }

    /**
     * Applies the class-wide defaults to this instance, replacing whatever the superclass
     * constructor set for border color, width, transparency and dragging visibility.
     */
    public void init() {
        type = 1;
        this.setBorderColor(defaultArrowColor);
		this.setBorderWidth(defaultArrowWidth);
		this.setTransparent(defaultTransparent);
		this.setVisibleWhileDragging(defaultVWD);
        wingLength = defaultWingLength;
        angle = defaultWingAngle;
        // 104 applies the stored defaults to the annotation, and 103 stores the annotation's
        // values as defaults. From these constructors compTable is still empty, so updateValues
        // returns at once.
        if (isDefaultSet) {
            updateValues(UPDATE_ANN_WITH_DEFAULTS);
        } else {
            updateValues(UPDATE_DEFAULTS_WITH_ANN);
        }
        // The points must exist before getRefreshRect or the getters are used.
        calculateArrowPoints();
    }

    /**
     * Returns the Rectangle that determines the area which needs to be updated
     * when this annotation is either created, repainted or updated.
     *
     * @return a Rectangle indicating which area needs to be updated.
     */
    public Rectangle getRefreshRect() {
        // The bounds cover the four cached points, so they reflect the last calculateArrowPoints
        // call rather than the current draw rectangle.
        PMFCRect R = new PMFCRect();
        R.left = Math.min(rPtBeg.x, rPtEnd.x);
        R.left = Math.min(R.left, rPtWing1.x);
        R.left = Math.min(R.left, rPtWing2.x);
        R.top = Math.min(rPtBeg.y, rPtEnd.y);
        R.top = Math.min(R.top, rPtWing1.y);
        R.top = Math.min(R.top, rPtWing2.y);
        R.right = Math.max(rPtBeg.x, rPtEnd.x);
        R.right = Math.max(R.right, rPtWing1.x);
        R.right = Math.max(R.right, rPtWing2.x);
        R.bottom = Math.max(rPtBeg.y, rPtEnd.y);
        R.bottom = Math.max(R.bottom, rPtWing1.y);
        R.bottom = Math.max(R.bottom, rPtWing2.y);
        Rectangle refRect = R.toJavaRect();
        // need to add a percentage of the border width to the refresh rect
        // in case the end points are at an angle
        int xdifference = (int)Math.max((double)getBorderWidth()/1.3, getUnscaledValue(getDefaultHandleWidth()));
        int ydifference = (int)Math.max((double)getBorderWidth()/1.3, getUnscaledValue(getDefaultHandleHeight()));
        refRect.grow(xdifference, ydifference);
        // The margin is added before scaling, so it is in unscaled units.
        Rectangle scaledRefRect = scaleRectangle(refRect);
        // add one to make sure to refresh enough on the bottom
        scaledRefRect.grow(1, 1);

        return scaledRefRect;
    }

    /**
 * Set the arrow's wing's length.
 * The length is between (1 .. 100)
 * 
 * @param length the length of the arrow wings.
 */
    public void setWingLength(int length) {
		// The call is dropped without any event when canUpdate() is false or the value is outside
		// 1..100.
		if (!canUpdate()) return;
        if (length < 1 || length > 100) return;
		// The will-change event fires before the field is written and the change event after, so
		// listeners can see both the old and the new value.
		firePropertiesWillChangeEvent();
        wingLength = length;
		firePropertiesChangeEvent();
    }

    public int getWingLength() {
      return wingLength;
    }

  /**
   * Set the arrow's wing angle in degrees.
   * The angle is between (0 .. 360)
   * 
   * @param wangle the wing angle
   */
    public void setWingAngle(int wangle) {
		// The same rules as setWingLength apply, with 0..360 accepted; 0 lays both wings on the
		// center axis.
		if (!canUpdate()) return;
        if (wangle < 0 || wangle > 360) return;
		firePropertiesWillChangeEvent();
        angle = wangle;
		firePropertiesChangeEvent();
    }

    public int getWingAngle() {
        return angle;
    }

    /**
     * Get the arrow's tail.
     * @return begin point
     */
    public Point getBeginPoint() {
        // The returned Point is the live internal object, and every draw rewrites it.
        return rPtBeg;
    }

  /**
   * Set the arrow's tail.
   * @param begin the arrow's begin point
   */
    public void setBeginPoint(Point begin) {
		if (!canUpdate()) return;
		firePropertiesWillChangeEvent();
        // The caller's Point is stored, not copied. The next calculateArrowPoints, which takes the
        // tail from the draw rectangle, rewrites its x and y in place.
        rPtBeg = begin;
		firePropertiesChangeEvent();
    }

    /**
     * Get the arrow's head.
     * @return end point
     */
    public Point getEndPoint() {
        return rPtEnd;
    }

    /**
     * Set the arrow's head.
     * @param end the arrow's end point
     */
    public void setEndPoint(Point end) {
		if (!canUpdate()) return;
		firePropertiesWillChangeEvent();
        // As with setBeginPoint, the caller's Point is kept and later rewritten in place.
        rPtEnd = end;
		firePropertiesChangeEvent();
    }

    /**
     * Get the arrow's wing vertices.
     * 
     * @return the top left and the top right wing vertices of the
     * arrow. The vertices are specified in unrotated* coordinates
     * of the image.
     */
    public Point[] getWingPoints() {
        return new Point[] { rPtWing1, rPtWing2 };
    }

    /**
     * Set the wings of the arrow.
     * <br>
     * This method will not check for the correctness
     * of wing vertice. Its the caller resonsibility to check if
     * the wings are correct.
     * 
     * @param points 
     * the top left and the top right wing vertices of the
     * arrow. The vertices are specified in unrotated* coordinates
     * of the image.
     */
    public void setWingPoints(Point[] points) {
		// A null array is ignored. An array with fewer than two entries throws
		// ArrayIndexOutOfBoundsException after the will-change event has already fired.
		if (points == null) return;
		if (!canUpdate()) return;		

		firePropertiesWillChangeEvent();
        rPtWing1 = points[0];
        rPtWing2 = points[1];
		firePropertiesChangeEvent();
    }

    public void draw(Graphics2D g2) {
        if (!allowedToDraw) return;
        // While dragging with visible-while-dragging off, only the outline is drawn, and its
        // handles come from drawOutline instead of super.draw.
        if (isInMotion && !isVisibleWhileDragging) {
            drawOutline(g2);
            return;
        }
        // Points are recomputed on every paint, so values set through the point setters are
        // replaced here.
        calculateArrowPoints();
        // Save the original color
        Color oldColor = g2.getColor();

        // Set the color to the annotation's border color
        g2.setColor(this.getBorderColor());
        // Save the original stroke and set temporary stroke
        Stroke oldStroke = g2.getStroke();
        // The antialiasing hint is saved and restored along with color and stroke, so later
        // painting on the same Graphics2D is unaffected.
        Object oldAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The cast assumes getBorderStroke returns a BasicStroke; any other Stroke throws
        // ClassCastException. Round caps and joins let the wings meet the head without square
        // corners.
        Stroke usual_stroke = getBorderStroke();
        // Round the line
        BasicStroke rounded = new BasicStroke(((BasicStroke)usual_stroke).getLineWidth(),
                                                  BasicStroke.CAP_ROUND,
                                                  BasicStroke.JOIN_ROUND);
        g2.setStroke(rounded);

        // Draw the main line of the Arrow
      g2.drawLine(rPtBeg.x, rPtBeg.y, rPtEnd.x, rPtEnd.y);
        
        // Draw the top wing of the Arrow
      g2.drawLine(rPtWing1.x, rPtWing1.y, rPtEnd.x, rPtEnd.y);
       
        // Draw the bottom wing of the Arrow
        g2.drawLine(rPtEnd.x, rPtEnd.y, rPtWing2.x, rPtWing2.y);
      

        // Restore the old stroke value
        g2.setStroke(oldStroke);
        // Restore the original color
        g2.setColor(oldColor);
        // Restoring before super.draw keeps the handles drawn with the caller's original settings.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAliasing);

        // Draw the handles
        super.draw(g2);
    }

    /**
     * Draw the outline of this annotation. The outline consists
     * of the arrow's lines drawn in black with the outline stroke.
     * 
     * @param g2 the graphics context to use for drawing.
     */
    public void drawOutline(Graphics2D g2) {
        if (!allowedToDraw) return;
        calculateArrowPoints();
        // Save the original color
        Color oldColor = g2.getColor();

        // Set the color to black
        g2.setColor(Color.black);
        // Save the original stroke and set temporary stroke
        Stroke oldStroke = g2.getStroke();

        // Unlike draw, this method leaves the antialiasing hint unchanged.
        g2.setStroke(this.getOutlineStroke());

        // Draw the main line of the Arrow
      g2.drawLine(rPtBeg.x, rPtBeg.y, rPtEnd.x, rPtEnd.y);
        
        // Draw the top wing of the Arrow
      g2.drawLine(rPtWing1.x, rPtWing1.y, rPtEnd.x, rPtEnd.y);
       
        // Draw the bottom wing of the Arrow
        g2.drawLine(rPtEnd.x, rPtEnd.y, rPtWing2.x, rPtWing2.y);
        

        // Restore the old stroke value
        g2.setStroke(oldStroke);
        
        
        // Restore the original color
        g2.setColor(oldColor);

        // Draw the handles
        super.drawOutline(g2);
    }

    /**
     Internal method to calculate the three endpoints of the arrow depending on the
     values of <code>invertedHorz</code>, <code>invertedVert</code>, <code>rotation</code>,
     <code>wingLength</code> and <code>wingAngle</code>.
     */
    private void calculateArrowPoints(){
        // degrees per radian
        double rad = 57.3;
        Rectangle drawRect = getAnnoDrawRect();
        int rotation = getRotation();
        // Tail and head go on opposite corners of the draw rectangle. The flip flags choose the
        // corners, and so does rotation 0 to 3 when the annotation rotates with the image. For any
        // other rotation no case matches, and both points keep the values from the previous call.
        if(!invertedVert && !invertedHorz) {
          if(getRotateWithImage()){
                  switch(rotation){
                        case ROTATE_0:
                              rPtBeg.x = drawRect.x;
                              rPtBeg.y = drawRect.y;
                              rPtEnd.x = drawRect.x +drawRect.width;
                              rPtEnd.y = drawRect.y +drawRect.height;
                              break;
                        case ROTATE_90:
                              rPtBeg.x = drawRect.x +drawRect.width;
                              rPtBeg.y = drawRect.y;
                              rPtEnd.x = drawRect.x ;
                              rPtEnd.y = drawRect.y + drawRect.height;
                              break;
                        case ROTATE_180:
                              rPtBeg.x = drawRect.x +drawRect.width;
                              rPtBeg.y = drawRect.y +drawRect.height;
                              rPtEnd.x = drawRect.x ;
                              rPtEnd.y = drawRect.y;
                              break;
                        case ROTATE_270:
                              rPtBeg.x = drawRect.x ;
                              rPtBeg.y = drawRect.y + drawRect.height;
                              rPtEnd.x = drawRect.x +drawRect.width;
                              rPtEnd.y = drawRect.y;
                              break;
                
                  }
            
          }
          else{
              rPtBeg.x = drawRect.x;
              rPtBeg.y = drawRect.y;
              rPtEnd.x = drawRect.x +drawRect.width;
              rPtEnd.y = drawRect.y +drawRect.height;
              
          }
        }
        if(invertedVert){
            if(getRotateWithImage()){
                  switch(rotation){
                        case ROTATE_0:
                              rPtBeg.x = drawRect.x;
                              rPtBeg.y = drawRect.y +drawRect.height;
                              rPtEnd.x = drawRect.x +drawRect.width;
                              rPtEnd.y = drawRect.y;
                              break;
                        case ROTATE_90:
                              rPtBeg.x = drawRect.x;
                              rPtBeg.y = drawRect.y;
                              rPtEnd.x = drawRect.x +drawRect.width;
                              rPtEnd.y = drawRect.y + drawRect.height;
                              break;
                        case ROTATE_180:
                              rPtBeg.x = drawRect.x +drawRect.width;
                              rPtBeg.y = drawRect.y;
                              rPtEnd.x = drawRect.x ;
                              rPtEnd.y = drawRect.y +drawRect.height;
                              break;
                        case ROTATE_270:
                              rPtBeg.x = drawRect.x +drawRect.width;
                              rPtBeg.y = drawRect.y +drawRect.height;
                              rPtEnd.x = drawRect.x ;
                              rPtEnd.y = drawRect.y;
                              break;
                
                  }
            
          }
          else{
              rPtBeg.x = drawRect.x;
              rPtBeg.y = drawRect.y +drawRect.height;
              rPtEnd.x = drawRect.x +drawRect.width;
              rPtEnd.y = drawRect.y;

          }
        }
        if(invertedHorz){
            if(getRotateWithImage()){
                  switch(rotation){
                        case ROTATE_0:
                              rPtBeg.x = drawRect.x +drawRect.width;
                              rPtBeg.y = drawRect.y;
                              rPtEnd.x = drawRect.x ;
                              rPtEnd.y = drawRect.y+ drawRect.height;
                              break;
                        case ROTATE_90:
                              rPtBeg.x = drawRect.x +drawRect.width;
                              rPtBeg.y = drawRect.y + drawRect.height;
                              rPtEnd.x = drawRect.x;
                              rPtEnd.y = drawRect.y;
                              break;
                        case ROTATE_180:
                              rPtBeg.x = drawRect.x ;
                              rPtBeg.y = drawRect.y +drawRect.height;
                              rPtEnd.x = drawRect.x +drawRect.width;
                              rPtEnd.y = drawRect.y;
                              break;
                        case ROTATE_270:
                              rPtBeg.x = drawRect.x ;
                              rPtBeg.y = drawRect.y;
                              rPtEnd.x = drawRect.x+ drawRect.width;
                              rPtEnd.y = drawRect.y + drawRect.height;
                              break;
                
                  }
            
          }
          else{
              rPtBeg.x = drawRect.x +drawRect.width;
              rPtBeg.y = drawRect.y;
              rPtEnd.x = drawRect.x ;
              rPtEnd.y = drawRect.y + drawRect.height;
              
          }
            
            
            

        }
        // The flag blocks are not exclusive: with both flags set, the invertedVert and
        // invertedHorz blocks run first and this block overwrites them. It must stay last, or the
        // arrow points the wrong way when both flags are set.
        if(invertedHorz && invertedVert){
            if(getRotateWithImage()){
                  switch(rotation){
                        case ROTATE_0:
                              rPtBeg.x = drawRect.x +drawRect.width;
                              rPtBeg.y = drawRect.y + drawRect.height;
                              rPtEnd.x = drawRect.x;
                              rPtEnd.y = drawRect.y ;
                              break;
                        case ROTATE_90:
                              rPtBeg.x = drawRect.x;
                              rPtBeg.y = drawRect.y +drawRect.height;
                              rPtEnd.x = drawRect.x +drawRect.width;
                              rPtEnd.y = drawRect.y;
                              break;
                        case ROTATE_180:
                              rPtBeg.x = drawRect.x;
                              rPtBeg.y = drawRect.y;
                              rPtEnd.x = drawRect.x+ drawRect.width;
                              rPtEnd.y = drawRect.y + drawRect.height;
                              break;
                        case ROTATE_270:
                              rPtBeg.x = drawRect.x +drawRect.width;
                              rPtBeg.y = drawRect.y ;
                              rPtEnd.x = drawRect.x ;
                              rPtEnd.y = drawRect.y +drawRect.height;
                              break;
                
                  }
            
          }
          else{
              rPtBeg.x = drawRect.x +drawRect.width;
              rPtBeg.y = drawRect.y + drawRect.height;
              rPtEnd.x = drawRect.x ;
              rPtEnd.y = drawRect.y;
              
          }
            
        }
        // dTheta1 and dTheta2 first hold the absolute x and y extents and are later reused as wing
        // angles in radians. The wing is wingLength percent of the arrow length. Example: a 300 by
        // 400 rectangle gives a 500 long arrow, so 20 percent makes wings 100 long.
        double dTheta1 = Math.abs((double)rPtEnd.x - rPtBeg.x);
        double dTheta2 = Math.abs((double)rPtEnd.y - rPtBeg.y);
        // get wing length
        int iWing = (int)(Math.sqrt(dTheta1 * dTheta1 + dTheta2 * dTheta2) * wingLength / 100);

        // get slope of line connecting endpoints
        double dSlope = Math.atan2(Math.abs(rPtEnd.y - rPtBeg.y),Math.abs(rPtEnd.x - rPtBeg.x));
        // 57.3 is a rounded degrees-per-radian factor, and the cast truncates the slope to whole
        // degrees. Example: atan2(400, 300) is 0.927 rad, which becomes 53 degrees; with angle 20
        // the first wing sits at 33 degrees from the x axis.
        int iSlope = (int)(dSlope * rad);
        int iTheta1 = iSlope - angle;
        dTheta1 = (double)iTheta1 / rad;
        // The second wing's angle is measured from the y axis, which is why sin and cos are
        // swapped below. In the same example atan2(300, 400) gives 36 degrees, minus 20 gives 16.
        dSlope = Math.atan2(Math.abs(rPtEnd.x - rPtBeg.x),Math.abs(rPtEnd.y - rPtBeg.y));
        iSlope = (int)(dSlope * rad);
        int iTheta2 = iSlope - angle;
        dTheta2 = (double)iTheta2 / rad;

        // Offsets are computed in the first quadrant from absolute extents, and the signs are
        // applied below. Example continued: wing1 gets (83, 54) and wing2 gets (27, 96), both
        // truncated.
        rPtWing1.x = (int)((double)iWing * Math.cos(dTheta1));
        rPtWing1.y = (int)((double)iWing * Math.sin(dTheta1));
        rPtWing2.x = (int)((double)iWing * Math.sin(dTheta2));
        rPtWing2.y = (int)((double)iWing * Math.cos(dTheta2));

        // When the head lies right of or below the tail, the offsets are subtracted so the wings
        // point back toward the tail. With the tail at the top-left corner, the wings land at head
        // minus (83, 54) and head minus (27, 96).
        if (rPtEnd.x > rPtBeg.x) {
            rPtWing1.x = rPtEnd.x - rPtWing1.x;
            rPtWing2.x = rPtEnd.x - rPtWing2.x;
        }
        else {
            rPtWing1.x = rPtEnd.x + rPtWing1.x;
            rPtWing2.x = rPtEnd.x + rPtWing2.x;
        }
        if (rPtEnd.y > rPtBeg.y) {
            rPtWing1.y = rPtEnd.y - rPtWing1.y;
            rPtWing2.y = rPtEnd.y - rPtWing2.y;
        }
        else {
            rPtWing1.y = rPtEnd.y + rPtWing1.y;
            rPtWing2.y = rPtEnd.y + rPtWing2.y;
        }
        
    }

    public CMBPropertiesPanel getAnnotationPropertiesPanel() {
	      // The panel is built once per instance and cached. propList alternates a property key
	      // with either its initial value or an Integer[]{min, max} range; the ranges match those
	      // the setters enforce.
	      if (annotationPropertiesPanel == null) {
            if (propList == null || !propList.isEmpty()) {
                propList = new Vector();
            }
            // Populate the properties list.
            propList.addElement("Annotation.arrowColor");
            propList.addElement(Color.white);
            
            propList.addElement("Annotation.lineWidth");
            propList.addElement(new Integer[] {new Integer(1),new Integer(100)});

            propList.addElement("Annotation.wingLength");
            propList.addElement(new Integer[] {new Integer(1),new Integer(100)});

            propList.addElement("Annotation.wingAngle");
            propList.addElement(new Integer[] {new Integer(0),new Integer(360)});

            propList.addElement("Annotation.transparent");
            propList.addElement(new Boolean(true));
            
            annotationPropertiesPanel = new CMBPropertiesPanel(this, propList );
            return annotationPropertiesPanel;
        }
        return annotationPropertiesPanel;
    }

    public JPanel getPropertiesPanel() {
	  // The cached panel is rebound to this annotation on every call before its Swing panel is
	  // returned.
	  getAnnotationPropertiesPanel().setAnnotation(this);
      return annotationPropertiesPanel.getPanel();
    }

    /**
     * Action codes: 101 copies the component to the annotation and 102 the annotation to the
     * component. 103 copies the annotation to the class default and 104 the default to the
     * annotation. 105 copies the default to the component and 106 the component to the default.
     * Numeric properties need a PNumericField and boolean ones a JCheckBox, or the cast throws.
     * Unknown names are ignored, and a null propName throws NullPointerException.
     */
    public void handlePropertyChange(String  propName, JComponent comp, int action) {
    	
	   	// A 106 action for any property name marks defaults as set for all later arrows. From then
	   	// on new instances run init with 104 instead of 103.
	   	if(action == UPDATE_DEFAULTS_WITH_GUI ) {
	   		isDefaultSet = true;
	   	}
	   	if (propName.equals("Annotation.arrowColor")) {
	   		switch (action) {
            	case UPDATE_ANN_WITH_GUI:
            		this.setBorderColor(comp.getBackground());
            		break;
            	case UPDATE_GUI_WITH_ANN:
            		comp.setBackground(this.getBorderColor());
            		break;	                	
            	case UPDATE_DEFAULTS_WITH_ANN:
            		defaultArrowColor = this.getBorderColor();
            		break;
            	case UPDATE_ANN_WITH_DEFAULTS:
            		this.setBorderColor(defaultArrowColor);
            		break;
            	case UPDATE_GUI_WITH_DEFAULTS:
            		comp.setBackground(defaultArrowColor);
            		break;
            	case UPDATE_DEFAULTS_WITH_GUI:
            		defaultArrowColor = comp.getBackground();
            		break;                		
	            default:
            		break;
	        }
	   	} else if (propName.equals("Annotation.lineWidth")) {
	   		switch (action) {
            	case UPDATE_ANN_WITH_GUI:
            		this.setBorderWidth(((PNumericField)comp).getValue());
            		break;
            	case UPDATE_GUI_WITH_ANN:
            		((PNumericField)comp).setValue(this.getBorderWidth());
            		break;	                	
            	case UPDATE_DEFAULTS_WITH_ANN:
            		defaultArrowWidth = this.getBorderWidth();
            		break;
            	case UPDATE_ANN_WITH_DEFAULTS:
            		this.setBorderWidth(defaultArrowWidth);
            		break;
            	case UPDATE_GUI_WITH_DEFAULTS:
            		((PNumericField)comp).setValue(defaultArrowWidth);
            		break;
            	case UPDATE_DEFAULTS_WITH_GUI:
            		defaultArrowWidth = ((PNumericField)comp).getValue();
            		break;
	            default:
            		break;
	        }
	   	} else if (propName.equals("Annotation.visibleWhileDragging")) {
	   		switch (action) {
            	case UPDATE_ANN_WITH_GUI:
            		this.setVisibleWhileDragging(((JCheckBox)comp).isSelected());
            		break;
            	case UPDATE_GUI_WITH_ANN:
            		((JCheckBox)comp).setSelected(this.getVisibleWhileDragging());
            		break;	                	
            	case UPDATE_DEFAULTS_WITH_ANN:
            		defaultVWD = this.getVisibleWhileDragging();
            		break;
            	case UPDATE_ANN_WITH_DEFAULTS:
            		this.setVisibleWhileDragging(defaultVWD);
            		break;
            	case UPDATE_GUI_WITH_DEFAULTS:
            		((JCheckBox)comp).setSelected(defaultVWD);
            		break;
            	case UPDATE_DEFAULTS_WITH_GUI:
            		defaultVWD = ((JCheckBox)comp).isSelected();
            		break;
	            default:
            		break;
        	}
        } else if (propName.equals("Annotation.transparent")) {
	   		switch (action) {
            	case UPDATE_ANN_WITH_GUI:
            		this.setTransparent(((JCheckBox)comp).isSelected());
            		break;
            	case UPDATE_GUI_WITH_ANN:
            		((JCheckBox)comp).setSelected(this.getTransparent());
            		break;	                	
            	case UPDATE_DEFAULTS_WITH_ANN:
            		defaultTransparent = this.getTransparent();
            		break;
            	case UPDATE_ANN_WITH_DEFAULTS:
            		this.setTransparent(defaultTransparent);
            		break;
            	case UPDATE_GUI_WITH_DEFAULTS:
            		((JCheckBox)comp).setSelected(defaultTransparent);
            		break;
            	case UPDATE_DEFAULTS_WITH_GUI:
            		defaultTransparent = ((JCheckBox)comp).isSelected();
            		break;
	            default:
            		break;
	        }
        } else if (propName.equals("Annotation.wingLength")) {
	   		switch (action) {
            	case UPDATE_ANN_WITH_GUI:
            		this.setWingLength(((PNumericField)comp).getValue());
            		break;
            	case UPDATE_GUI_WITH_ANN:
            		((PNumericField)comp).setValue(this.getWingLength());
            		break;	                	
            	case UPDATE_DEFAULTS_WITH_ANN:
            		defaultWingLength = this.getWingLength();
            		break;
            	case UPDATE_ANN_WITH_DEFAULTS:
            		this.setWingLength(defaultWingLength);
            		break;
            	case UPDATE_GUI_WITH_DEFAULTS:
            		((PNumericField)comp).setValue(defaultWingLength);
            		break;
            	case UPDATE_DEFAULTS_WITH_GUI:
            		defaultWingLength = ((PNumericField)comp).getValue();
            		break;
	            default:
            		break;
	        }
	   	} else if (propName.equals("Annotation.wingAngle")) {
	   		switch (action) {
            	case UPDATE_ANN_WITH_GUI:
            		this.setWingAngle(((PNumericField)comp).getValue());
            		break;
            	case UPDATE_GUI_WITH_ANN:
            		((PNumericField)comp).setValue(this.getWingAngle());
            		break;	                	
            	case UPDATE_DEFAULTS_WITH_ANN:
            		defaultWingAngle = this.getWingAngle();
            		break;
            	case UPDATE_ANN_WITH_DEFAULTS:
            		this.setWingAngle(defaultWingAngle);
            		break;
            	case UPDATE_GUI_WITH_DEFAULTS:
            		((PNumericField)comp).setValue(defaultWingAngle);
            		break;
            	case UPDATE_DEFAULTS_WITH_GUI:
            		defaultWingAngle = ((PNumericField)comp).getValue();
            		break;
	            default:
            		break;
	        }
	    }
	        
    }

    public void updateValues(int action) {
	    // Hashtable key order is unspecified, so properties are handled in no fixed order.
	    // super.updateValues is reached only when at least one component is registered.
	    if (compTable.isEmpty()) return;
	    Enumeration props = compTable.keys();
	    while (props.hasMoreElements()) {
	    	String propName = (String)props.nextElement();
	    	JComponent comp = (JComponent)compTable.get(propName);
	    	handlePropertyChange(propName, comp, action);
	    }
	    super.updateValues(action);
    }

/**
 * Update this annotation using the values from another annotation of
 * the same type.
 * 
 * @param newValues the annotation whose values are used.
 */
    public void updatePropertiesFrom(CMBPageAnnotation newValues) {
      // Wing values go through the setters, so they are dropped when canUpdate() is false. A
      // source that is not an arrow updates only the superclass properties.
      if (newValues instanceof CMBArrowAnnotation) {
        setWingLength(((CMBArrowAnnotation)newValues).getWingLength());
        setWingAngle(((CMBArrowAnnotation)newValues).getWingAngle());
      }
      super.updatePropertiesFrom(newValues);
    }

    /**
     * Each property name holds one component, and registering again replaces the earlier one.
     */
    public void addPropertyComponent(String  propertyName, JComponent component) {
	    compTable.put(propertyName, component);
    }

    public void dispose() {
        Point rPtWing1 = null;
        Point rPtWing2 = null;
        Point rPtEnd = null;
        Point rPtBeg = null;
        annotationPropertiesPanel = null;
        super.dispose();
    }

    public Object clone() {
        CMBArrowAnnotation copy = (CMBArrowAnnotation)super.clone();
        copy.annotationPropertiesPanel = null;
	// The copy gets its own panel, list and component table, so it never drives the source's Swing
	// components.
	copy.propList = new Vector();
	copy.compTable = new Hashtable();
        // The points are deep-copied because calculateArrowPoints writes into them in place.
        // Shared instances would let a repaint of one annotation move the other's arrow.
        copy.rPtBeg = (Point) rPtBeg.clone();
        copy.rPtEnd = (Point) rPtEnd.clone();
        copy.rPtWing1 = (Point) rPtWing1.clone();
        copy.rPtWing2 = (Point) rPtWing2.clone();

        return copy;
    }

    public String toString() {
         return new String("[Annotation:" + 
			    getName() + 
			    ", Arrow Wing Length:" + getWingLength() + 
			    ", Arrow Wing Angle:" + getWingAngle() + 
			    super.toString() + " ]");
    }

    
    static void getDefaultAnnotationProperties (Properties properties) {
    	PAnnotationUtilities.setColorProperty("Arrow.color", properties, defaultArrowColor);
    	PAnnotationUtilities.setIntegerProperty("Arrow.width", properties, defaultArrowWidth);
		PAnnotationUtilities.setColorProperty("Arrow.fillColor", properties, defaultFillColor);
		PAnnotationUtilities.setBooleanProperty("Arrow.transparent", properties, defaultTransparent);
		PAnnotationUtilities.setIntegerProperty("Arrow.wingAngle", properties, defaultWingAngle);
		PAnnotationUtilities.setIntegerProperty("Arrow.wingLength", properties, defaultWingLength);
    }
    
    /**
     * Values are read with the ranges the setters use (width 1..100, angle 0..360, length 1..100)
     * and fall back to the built-in defaults. The keys must match those written by
     * getDefaultAnnotationProperties.
     */
    static void setDefaultAnnotationProperties (Properties properties) {
    	defaultArrowColor = PAnnotationUtilities.getColorProperty("Arrow.color", 
    			properties, DEFAULT_BORDER_COLOR);
    	defaultArrowWidth = PAnnotationUtilities.getIntegerProperty("Arrow.width", 
    			properties, 5, 
    			1,
    			100);
		defaultTransparent = PAnnotationUtilities.getBooleanProperty("Arrow.transparent", 
				properties, true);
		defaultWingAngle = PAnnotationUtilities.getIntegerProperty("Arrow.wingAngle", 
				properties, DEFAULT_ARROW_WING_ANGLE, 0, 360);
		defaultWingLength = PAnnotationUtilities.getIntegerProperty("Arrow.wingLength", 
				properties, DEFAULT_ARROW_WING_LENGTH, 1, 100);
    }
    
	/**
	 * special deserialization code to handle unserializable fields
	 */
    private void readObject(ObjectInputStream stream) 
		throws IOException, ClassNotFoundException {
			// These reads must match writeObject's order: wingLength, then angle. Only these two
			// ints come from the stream.
			wingLength = stream.readInt();
			angle = stream.readInt();
			// set up unserializable fields
			rPtWing1 = new Point();
			rPtWing2 = new Point();
			rPtBeg = new Point();
			rPtEnd = new Point();
			compTable = new Hashtable();
			// Perform the annotation calculations and set up the drawing points 
			calculateArrowPoints();
		}    


	/**
	 * special serialization code to handle unserializable fields
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Only wingLength and angle are written, in the order readObject expects. Adding or
		// reordering fields changes the stream format.
		stream.writeInt(wingLength);
		stream.writeInt(angle);

	}



}
