package com.ibm.mm.viewer.annotation;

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
 * Represents a line annotation.
 * 
 * @see com.ibm.mm.viewer.annotation.CMBPageAnnotation
 */
public class CMBLineAnnotation extends CMBPageAnnotation {

    private static final String copyright = "Licensed Materials - Property of Acme\n" +
            "Acme Content Manager Enterprise Edition V8 (program number 5724-B19)\n" +
            "(c ) Copyright Acme Corp.  1998, 2004.  All Rights Reserved.\n" +
            "US Government Users Restricted Rights -\n" +
            "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
            "Contract with Acme Corporation\n";
    private CMBPropertiesPanel annotationPropertiesPanel = null;
    private Hashtable compTable = new Hashtable();
    /**
     * These defaults are static and shared by every line annotation. Actions 103 and 106 change
     * them for all instances, and init applies them to each new one.
     */
    private static boolean isDefaultSet = false;
    private static Color defaultBorderColor = DEFAULT_BORDER_COLOR;
    private static int defaultBorderWidth = 5;
    private static boolean defaultVWD = false;
    private static boolean defaultTransparent = true;
    /**
     * Serialization version
     */
    static final long serialVersionUID = 1L;
    private transient Vector propList = null;
    /**
     * Transient because readObject rebuilds both points from the rectangle. The objects are
     * updated in place rather than replaced.
     */
    private transient Point beginPoint = new Point();
    private transient Point endPoint = new Point();

    /**
     * Creates a line annotation object with the default values.
     */
    public CMBLineAnnotation() {

        super();
        init();
    }

    /**
     * Creates a line annotation object of the given rectangle.
     * 
     * @param rect
     *            bounding rectangle of the annotation object. All annotation need to be associated with a rectangle.
     */
    public CMBLineAnnotation(final Rectangle rect) {

        super(rect);
        init();
    }

    /**
     * Creates a line annotation object of the given rectangle.
     * 
     * @param rect
     *            bounding rectangle of the annotation object. All annotation need to be associated with a rectangle.
     * @param pageNumber
     *            the page number of the annotation object.
     */
    public CMBLineAnnotation(final Rectangle rect, final int pageNumber) {

        super(rect, pageNumber);
        init();
    }

    /**
     * Set default annotation values
     */
    public void init() {

        type = 4;
        setBorderColor(defaultBorderColor);
        setBorderWidth(defaultBorderWidth);
        setTransparent(defaultTransparent);
        setVisibleWhileDragging(defaultVWD);
        // When called from a constructor compTable is still empty, so updateValues returns at
        // once. The setters above are then what take effect.
        if (isDefaultSet)
            updateValues(UPDATE_ANN_WITH_DEFAULTS);
        else
            updateValues(UPDATE_DEFAULTS_WITH_ANN);
        // Derives the points from the new rectangle before the first draw.
        calculateLinePoints();
    }

    /**
     * Gets the begin point of the line
     * 
     * @return Returns the begin point of the line
     */
    public Point getBeginPoint() {

        return beginPoint;
    }

    /**
     * Sets the begin point of the line
     * 
     * @param begin
     *            The new begin point
     */
    public void setBeginPoint(final Point begin) {

        if (!canUpdate())
            return;
        firePropertiesWillChangeEvent();
        // The given Point is kept by reference. calculateLinePoints writes into it on the next
        // draw, so the caller's object is changed, and the value set here is replaced by one
        // computed from the rectangle.
        beginPoint = begin;
        firePropertiesChangeEvent();
    }

    /**
     * Gets the end point of the line
     * 
     * @return Returns the end point of the line
     */

    public Point getEndPoint() {

        return endPoint;
    }

    /**
     * Sets the end point of the line
     * 
     * @param end
     *            The new end point
     */
    public void setEndPoint(final Point end) {

        if (!canUpdate())
            return;
        firePropertiesWillChangeEvent();
        endPoint = end;
        firePropertiesChangeEvent();
    }

    // CMBPageAnnotation Methods

    /**
     * Draws the specified annotation object.
     * 
     * @param g2
     *            the graphics
     */
    @Override
    public void draw(final Graphics2D g2) {

        if (!allowedToDraw)
            return;
        // While dragging, only the cheaper outline is drawn unless visible-while-dragging is set.
        if (isInMotion && !isVisibleWhileDragging) {
            drawOutline(g2);
            return;
        }

        // Recomputed on every draw so that the line follows rectangle, rotation and inversion
        // changes.
        calculateLinePoints();

        // The Graphics2D is shared with the other painters. Colour, stroke and antialiasing are
        // restored before super.draw, so the superclass draws with the caller's state.
        Color oldColor = g2.getColor();
        Stroke oldStroke = g2.getStroke();
        Object oldAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(getBorderColor());
        g2.setStroke(getBorderStroke());
        g2.drawLine(beginPoint.x, beginPoint.y, endPoint.x, endPoint.y);

        g2.setColor(oldColor);
        g2.setStroke(oldStroke);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAliasing);

        super.draw(g2);
    }

    /**
     * Draws the line outline. This is faster than drawing the actual annotation.
     * 
     * @param g2d
     *            the graphics
     */
    @Override
    public void drawOutline(final Graphics2D g2d) {

        calculateLinePoints();

        // Saved and restored for the same reason as in draw. The outline is always black whatever
        // the border colour.
        Color oldColor = g2d.getColor();
        Stroke oldStroke = g2d.getStroke();

        g2d.setColor(Color.black);
        g2d.setStroke(getOutlineStroke());
        g2d.drawLine(beginPoint.x, beginPoint.y, endPoint.x, endPoint.y);

        g2d.setColor(oldColor);
        g2d.setStroke(oldStroke);

        super.drawOutline(g2d);
    }

    /**
     * Gets the refresh rectangle of the annotation object.
     * 
     * @return the rectangle
     */
    @Override
    public Rectangle getRefreshRect() {

        // Обновление видимых границ
        Rectangle refRect = super.getRefreshRect();

        // Grows the repaint area past the rectangle so a thick stroke around the corner points is
        // also repainted. It is never less than a selection handle. Example: border width 13 and
        // handle width 6 give 13 / 1.3 = 10, so x moves left by 10 and width grows by 20.
        int xdifference = (int) Math.max(getBorderWidth() / 1.3, getDefaultHandleWidth());
        int ydifference = (int) Math.max(getBorderWidth() / 1.3, getDefaultHandleHeight());

        refRect.x -= xdifference;
        refRect.y -= ydifference;
        refRect.width += xdifference * 2;
        refRect.height += ydifference * 2;
        return refRect;
    }

    /**
     * Computes the line end points from the drawing rectangle, the inversion flags and the rotation.
     */
    private void calculateLinePoints() {

        // Computes the two end points from the drawing rectangle. The four blocks run in order and
        // each overwrites both points, so with both flags set the last block wins; it must stay
        // last. With rotate-with-image on and a rotation outside 0..3, the points keep their
        // previous values. Example: drawRect (10,20,30,40), not inverted, rotation 0 gives begin
        // (10,20) and end (40,60); rotation 1 gives begin (40,20) and end (10,60).
        Rectangle drawRect = getAnnoDrawRect();
        int rotation = getRotation();
        // Runs only when neither flag is set, so it cannot overwrite the inverted cases below.
        if (invertedVert == false && invertedHorz == false)
        {
            if (getRotateWithImage()) {
                switch (rotation) {
                    case ROTATE_0:
                        beginPoint.x = drawRect.x;
                        beginPoint.y = drawRect.y;
                        endPoint.x = drawRect.x + drawRect.width;
                        endPoint.y = drawRect.y + drawRect.height;
                        break;
                    case ROTATE_90:
                        beginPoint.x = drawRect.x + drawRect.width;
                        beginPoint.y = drawRect.y;
                        endPoint.x = drawRect.x;
                        endPoint.y = drawRect.y + drawRect.height;
                        break;
                    case ROTATE_180:
                        beginPoint.x = drawRect.x + drawRect.width;
                        beginPoint.y = drawRect.y + drawRect.height;
                        endPoint.x = drawRect.x;
                        endPoint.y = drawRect.y;
                        break;
                    case ROTATE_270:
                        beginPoint.x = drawRect.x;
                        beginPoint.y = drawRect.y + drawRect.height;
                        endPoint.x = drawRect.x + drawRect.width;
                        endPoint.y = drawRect.y;
                        break;
                }
            } else {
                beginPoint.x = drawRect.x;
                beginPoint.y = drawRect.y;
                endPoint.x = drawRect.x + drawRect.width;
                endPoint.y = drawRect.y + drawRect.height;
            }
        }
        if (invertedVert == true)
        {
            if (getRotateWithImage()) {
                switch (rotation) {
                    case ROTATE_0:
                        beginPoint.x = drawRect.x;
                        beginPoint.y = drawRect.y + drawRect.height;
                        endPoint.x = drawRect.x + drawRect.width;
                        endPoint.y = drawRect.y;
                        break;
                    case ROTATE_90:
                        beginPoint.x = drawRect.x;
                        beginPoint.y = drawRect.y;
                        endPoint.x = drawRect.x + drawRect.width;
                        endPoint.y = drawRect.y + drawRect.height;
                        break;
                    case ROTATE_180:
                        beginPoint.x = drawRect.x + drawRect.width;
                        beginPoint.y = drawRect.y;
                        endPoint.x = drawRect.x;
                        endPoint.y = drawRect.y + drawRect.height;
                        break;
                    case ROTATE_270:
                        beginPoint.x = drawRect.x + drawRect.width;
                        beginPoint.y = drawRect.y + drawRect.height;
                        endPoint.x = drawRect.x;
                        endPoint.y = drawRect.y;
                        break;
                }
            } else {
                beginPoint.x = drawRect.x;
                beginPoint.y = drawRect.y + drawRect.height;
                endPoint.x = drawRect.x + drawRect.width;
                endPoint.y = drawRect.y;
            }
        }
        if (invertedHorz == true)
        {
            if (getRotateWithImage()) {
                switch (rotation) {
                    case ROTATE_0:
                        beginPoint.x = drawRect.x + drawRect.width;
                        beginPoint.y = drawRect.y;
                        endPoint.x = drawRect.x;
                        endPoint.y = drawRect.y + drawRect.height;
                        break;
                    case ROTATE_90:
                        beginPoint.x = drawRect.x + drawRect.width;
                        beginPoint.y = drawRect.y + drawRect.height;
                        endPoint.x = drawRect.x;
                        endPoint.y = drawRect.y;
                        break;
                    case ROTATE_180:
                        beginPoint.x = drawRect.x;
                        beginPoint.y = drawRect.y + drawRect.height;
                        endPoint.x = drawRect.x + drawRect.width;
                        endPoint.y = drawRect.y;
                        break;
                    case ROTATE_270:
                        beginPoint.x = drawRect.x;
                        beginPoint.y = drawRect.y;
                        endPoint.x = drawRect.x + drawRect.width;
                        endPoint.y = drawRect.y + drawRect.height;
                        break;
                }
            } else {
                beginPoint.x = drawRect.x + drawRect.width;
                beginPoint.y = drawRect.y;
                endPoint.x = drawRect.x;
                endPoint.y = drawRect.y + drawRect.height;
            }
        }
        // Runs after the single-flag blocks above and replaces what they computed.
        if (invertedHorz == true && invertedVert == true)
        {
            if (getRotateWithImage()) {
                switch (rotation) {
                    case ROTATE_0:
                        beginPoint.x = drawRect.x + drawRect.width;
                        beginPoint.y = drawRect.y + drawRect.height;
                        endPoint.x = drawRect.x;
                        endPoint.y = drawRect.y;
                        break;
                    case ROTATE_90:
                        beginPoint.x = drawRect.x;
                        beginPoint.y = drawRect.y + drawRect.height;
                        endPoint.x = drawRect.x + drawRect.width;
                        endPoint.y = drawRect.y;
                        break;
                    case ROTATE_180:
                        beginPoint.x = drawRect.x;
                        beginPoint.y = drawRect.y;
                        endPoint.x = drawRect.x + drawRect.width;
                        endPoint.y = drawRect.y + drawRect.height;
                        break;
                    case ROTATE_270:
                        beginPoint.x = drawRect.x + drawRect.width;
                        beginPoint.y = drawRect.y;
                        endPoint.x = drawRect.x;
                        endPoint.y = drawRect.y + drawRect.height;
                        break;
                }
            } else {
                beginPoint.x = drawRect.x + drawRect.width;
                beginPoint.y = drawRect.y + drawRect.height;
                endPoint.x = drawRect.x;
                endPoint.y = drawRect.y;
            }
        }
    }

    /**
     * Returns the properties panel
     * 
     * @return The properties panel
     */
    @Override
    public CMBPropertiesPanel getAnnotationPropertiesPanel() {

        // Built once and reused until dispose or clone clears it.
        if (annotationPropertiesPanel == null) {
            if (propList == null || !propList.isEmpty()) {
                propList = new Vector();

            }

            // Entries come in pairs: a property name followed by its initial value or allowed
            // range. The width range 1..100 uses the same bounds as
            // setDefaultAnnotationProperties.
            propList.addElement("Annotation.lineColor");
            propList.addElement(Color.white);

            propList.addElement("Annotation.lineWidth");
            propList.addElement(new Integer[] { new Integer(1), new Integer(100) });

            propList.addElement("Annotation.transparent");
            propList.addElement(new Boolean(true));

            annotationPropertiesPanel = new CMBPropertiesPanel(this, propList);
        }
        return annotationPropertiesPanel;
    }

    /**
     * Returns the properties panel
     * 
     * @return The properties panel
     */
    @Override
    public JPanel getPropertiesPanel() {

        // Rebinds the cached panel to this annotation before returning its Swing panel.
        getAnnotationPropertiesPanel().setAnnotation(this);
        return annotationPropertiesPanel.getPanel();
    }

    // AnnotationObject Methods

    /**
     * Applies the given action to the named property using the given component.
     */
    @Override
    public void handlePropertyChange(final String propName, final JComponent comp, final int action) {

        // Any property name with action 106 marks the defaults as set, including names not handled
        // below.
        if (action == UPDATE_DEFAULTS_WITH_GUI) // Set the default properties.
            isDefaultSet = true;

        // Each property expects its own component type: a background colour for the line colour, a
        // PNumericField for the width, and a JCheckBox for the two flags. Another component type
        // throws ClassCastException. Unknown names are ignored, and a null name throws.
        if (propName.equals("Annotation.lineColor")) {
            switch (action) {
                // 101 copies the component into the annotation and 102 copies the annotation into
                // the component. 103 stores the annotation's value as the default and 104 applies
                // the default to the annotation. 105 shows the default in the component and 106
                // stores the component's value as the default. The other branches follow the same
                // pattern.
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
        } else if (propName.equals("Annotation.lineWidth")) {
            switch (action) {
                case UPDATE_ANN_WITH_GUI:
                    setBorderWidth(((PNumericField) comp).getValue());
                    break;
                case UPDATE_GUI_WITH_ANN:
                    ((PNumericField) comp).setValue(getBorderWidth());
                    break;
                case UPDATE_DEFAULTS_WITH_ANN:
                    defaultBorderWidth = getBorderWidth();
                    break;
                case UPDATE_ANN_WITH_DEFAULTS:
                    setBorderWidth(defaultBorderWidth);
                    break;
                case UPDATE_GUI_WITH_DEFAULTS:
                    ((PNumericField) comp).setValue(defaultBorderWidth);
                    break;
                case UPDATE_DEFAULTS_WITH_GUI:
                    defaultBorderWidth = ((PNumericField) comp).getValue();
                    break;
            }
        } else if (propName.equals("Annotation.visibleWhileDragging")) {
            switch (action) {
                case UPDATE_ANN_WITH_GUI:
                    setVisibleWhileDragging(((JCheckBox) comp).isSelected());
                    break;
                case UPDATE_GUI_WITH_ANN:
                    ((JCheckBox) comp).setSelected(getVisibleWhileDragging());
                    break;
                case UPDATE_DEFAULTS_WITH_ANN:
                    defaultVWD = getVisibleWhileDragging();
                    break;
                case UPDATE_ANN_WITH_DEFAULTS:
                    setVisibleWhileDragging(defaultVWD);
                    break;
                case UPDATE_GUI_WITH_DEFAULTS:
                    ((JCheckBox) comp).setSelected(defaultVWD);
                    break;
                case UPDATE_DEFAULTS_WITH_GUI:
                    defaultVWD = ((JCheckBox) comp).isSelected();
                    break;
            }
        } else if (propName.equals("Annotation.transparent")) {
            switch (action) {
                case UPDATE_ANN_WITH_GUI:
                    setTransparent(((JCheckBox) comp).isSelected());
                    break;
                case UPDATE_GUI_WITH_ANN:
                    ((JCheckBox) comp).setSelected(getTransparent());
                    break;
                case UPDATE_DEFAULTS_WITH_ANN:
                    defaultTransparent = getTransparent();
                    break;
                case UPDATE_ANN_WITH_DEFAULTS:
                    setTransparent(defaultTransparent);
                    break;
                case UPDATE_GUI_WITH_DEFAULTS:
                    ((JCheckBox) comp).setSelected(defaultTransparent);
                    break;
                case UPDATE_DEFAULTS_WITH_GUI:
                    defaultTransparent = ((JCheckBox) comp).isSelected();
                    break;
            }
        }
    }

    /**
     * Call this function to update the properties dialog. The given action is applied to every registered property
     * component.
     * 
     * @param action
     *            An action to take against the property values
     */
    @Override
    public void updateValues(final int action) {

        // With no registered components this returns before super.updateValues is called.
        // Hashtable order is unspecified, so properties are handled in no fixed order.
        if (compTable.isEmpty())
            return;
        Enumeration props = compTable.keys();
        while (props.hasMoreElements()) {
            String propName = (String) props.nextElement();
            JComponent comp = (JComponent) compTable.get(propName);
            handlePropertyChange(propName, comp, action);
        }
        super.updateValues(action);
    }

    /**
     * This method adds a new property to the table containing all components.
     * 
     * @param propertyName
     *            The name of the property.
     * @param component
     *            The component from the CMBPropertiesPanel Class that contains the value of the property
     */
    @Override
    public void addPropertyComponent(final String propertyName,
            final JComponent component) {

        // A later put with the same name replaces the earlier component.
        compTable.put(propertyName, component);
    }

    /**
     * Releases the panel and line points and disposes the annotation.
     */
    @Override
    public void dispose() {

        // After this, draw, drawOutline, clone and calculateLinePoints must not be called, because
        // they dereference the cleared points.
        annotationPropertiesPanel = null;
        beginPoint = null;
        endPoint = null;
        super.dispose();
    }

    /**
     * This method returns a new copy of the object.
     * 
     * @return The new copy
     * @see Cloneable
     */
    @Override
    public Object clone() {

        CMBLineAnnotation copy = (CMBLineAnnotation) super.clone();
        // The copy starts without a panel or registered components, so editing one annotation's
        // dialog does not drive the other.
        copy.annotationPropertiesPanel = null;

        copy.propList = new Vector(); // Do not copy anything
        copy.compTable = new Hashtable(); // Do not copy anything

        // Points are copied because calculateLinePoints writes into them in place. Shared points
        // would let one annotation's redraw move the other's line.
        copy.beginPoint = (Point) this.beginPoint.clone();
        copy.endPoint = (Point) this.endPoint.clone();

        return copy;
    }

    // Static methods

    /**
     * The getDefaultAnnotationProperties method stores the default annotation property settings in the given properties
     * object.
     * 
     * @param properties
     *            The properties object to store the default properties to
     */
    static void getDefaultAnnotationProperties(final Properties properties) {

        // These keys differ from the panel property names. Visible-while-dragging is not stored.
        PAnnotationUtilities.setColorProperty("Line.color", properties,
                defaultBorderColor);
        PAnnotationUtilities.setIntegerProperty("Line.width", properties,
                defaultBorderWidth);
        PAnnotationUtilities.setBooleanProperty("Line.transparent", properties,
                defaultTransparent);
    }

    /**
     * The setDefaultAnnotationProperties method loads the default annotation property settings from the given
     * properties object.
     * 
     * @param properties
     *            The properties object from which to load default property settings.
     */
    static void setDefaultAnnotationProperties(final Properties properties) {

        defaultBorderColor = PAnnotationUtilities.getColorProperty("Line.color",
                properties, DEFAULT_BORDER_COLOR);
        // Defaults to 5 within the bounds 1 to 100, the same range offered in the properties
        // panel.
        defaultBorderWidth = PAnnotationUtilities.getIntegerProperty("Line.width", properties, 5, 1,
                100);
        defaultTransparent = PAnnotationUtilities.getBooleanProperty("Line.transparent",
                properties, true);
    }

    /**
     * Restores the transient line points after deserialization.
     * 
     * @param s
     *            The stream to read from
     * @exception IOException
     *                if an IO error occurs
     * @exception ClassNotFoundException
     *                if the class of the object is not found
     */
    private void readObject(final ObjectInputStream s) throws IOException, ClassNotFoundException {

        // The transient points arrive null after deserialization. They are recreated before
        // calculateLinePoints writes into them.
        beginPoint = new Point();
        endPoint = new Point();
        compTable = new Hashtable();
        calculateLinePoints();
    }

    /**
     * Writes nothing to the object stream.
     * 
     * @param s
     *            The stream to write to
     * @exception IOException
     *                if an IO error occurs
     */
    private void writeObject(final ObjectOutputStream s) throws IOException {
    }
}
