package com.ibm.mm.viewer.annotation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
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
 *
 * A rectangle annotation draws a rectangle with properties from this object. The properties
 * are border color, fill color, border stroke width, and transparency, among others.
 *
 */
public class CMBRectAnnotation extends CMBPageAnnotation {
	private final static String copyright = "Copyright (c) Example Corp. All Rights Reserved.\n";
	private CMBPropertiesPanel annotationPropertiesPanel = null;
	private Hashtable compTable = new Hashtable();
	/**
	 * Transient, so the list is not written out with the annotation.
	 */
	private transient Vector propList = null;
	/**
	 * These defaults are static, so they are shared by all rectangle annotations. Changing them
	 * affects every instance initialised later.
	 */
	private static boolean isDefaultSet = false;
	private static Color defaultBorderColor = DEFAULT_BORDER_COLOR;
	private static Color defaultFillColor = DEFAULT_FILL_COLOR;
	private static int defaultBorderWidth = 5;
	private static boolean defaultVWD = false; // visible-while-dragging
	private static boolean defaultTransparent = true;
	
	static final long serialVersionUID = 1L;
	
	/**
	 * Creates an empty rectangular annotation object.
	 *
	 */
	public CMBRectAnnotation() {
		super();
		init();
	}

	/**
	 * Construct a rectangular annotation object with the specified bounds. The properties
	 * belonging to the annotation are reset to their default values.
	 *
	 * @param bounds The bounds of the annotation.
	 */
	public CMBRectAnnotation(Rectangle bounds) {
		super(bounds);
		init();
	}

	/**
	 * Construct a rectangular annotation object with the specified bounds and page number.
	 * The properties belonging to the annotation are reset to their default values.
	 *
	 * @param bounds The bounds of the annotation.
	 * @param pgNum The page number this annotation belongs to.
	 */
	public CMBRectAnnotation(Rectangle bounds, int pgNum) {
		super(bounds, pgNum);
		init();
	}

	/**
	 * Initialization of rect annotation, set properties to default values
	 */
	public void init() {
		type = 7; // rectangle annotation type
		setBorderColor(defaultBorderColor); // border color
		setBorderWidth(defaultBorderWidth); // border width
		setFillColor(defaultFillColor); // fill color
		setTransparent(defaultTransparent);

		setVisibleWhileDragging(defaultVWD);
		// From a constructor compTable is still the fresh empty table, so updateValues returns at
		// once and only the static defaults set above take effect. Once any 106 action has run,
		// later calls re-apply the defaults (104). Otherwise they record this annotation's values
		// as the defaults (103).
		if (isDefaultSet)
			updateValues(UPDATE_ANN_WITH_DEFAULTS);
		else 
			updateValues(UPDATE_DEFAULTS_WITH_ANN);
	}

	/**
	 * Draws the annotation on the Graphics object.
	 *
	 * @param g2 The <code>Graphics2D</code> object on which to draw the annotation.
	 */
	@Override
	public void draw(Graphics2D g2) {

		if (!allowedToDraw) {
			return;
		}

		// While the annotation is being dragged, only the outline is drawn unless
		// visible-while-dragging is set.
		if (isInMotion && !isVisibleWhileDragging) {
			drawOutline(g2);
			return;
		}

		// get current state settings
		Color oldColor = g2.getColor();
		// Paint, stroke and antialiasing are saved here and restored after drawing, so the
		// caller's Graphics2D is left unchanged.
		Paint oldPaint = g2.getPaint();
		Stroke oldStroke = g2.getStroke();
		Object oldAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

		// set my settings
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		// The fill is painted first so that the border stroke is drawn on top of its edges.
		g2.setPaint(getFillColor());
		g2.fill(getFillRect());

		g2.setColor(getBorderColor());

		int w = getBorderWidth();

		g2.setStroke(getBorderStroke());
		g2.draw(getAnnoDrawRect()); // draw outline

		// restore old state settings
		g2.setStroke(oldStroke);
		g2.setPaint(oldPaint);
		g2.setColor(oldColor);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAliasing);

		// The superclass draws only after the caller's state has been restored.
		super.draw(g2);
	}

	/**
	 * Draws the outline of the annotation with the outline stroke.
	 *
	 * @param g2 The Graphics2D on which to draw the object.
	 */
	@Override
	public void drawOutline(Graphics2D g2) {
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();
		
		Rectangle drawRect = getAnnoDrawRect();

		// The outline is always black with the outline stroke, whatever the border color.
		g2.setColor(Color.black);
		g2.setStroke(getOutlineStroke());

		Rectangle2D.Float rect = new Rectangle2D.Float(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
		
		g2.draw(rect);

		g2.setStroke(oldStroke);
		g2.setColor(oldColor);

		super.drawOutline(g2);
	}

	/**
	 * Gets the properties panel that lays out the components for displaying this object's
	 * properties.
	 *
	 * @return The panel containing the components for this object's properties.
	 *
	 */
	@Override
	public CMBPropertiesPanel getAnnotationPropertiesPanel() {
		// The panel is built once and reused until dispose or clone clears it.
		if (annotationPropertiesPanel == null) {

			if (propList == null || !propList.isEmpty()) {
				propList = new Vector();
			}

			// the ordering of adding the properties is important; the name must
			// appear first in the list followed by the value
			propList.addElement("Annotation.borderColor");
			propList.addElement(Color.white);
			propList.addElement("Annotation.borderWidth");
			propList.addElement(new Integer[] { new Integer(1), new Integer(100) });
			propList.addElement("Annotation.fillColor");
			propList.addElement(Color.white);
			propList.addElement("Annotation.transparent");
			propList.addElement(new Boolean(true));

			annotationPropertiesPanel = new CMBPropertiesPanel(this, propList);
		}
		return annotationPropertiesPanel;
	}

	/**
	 * Gets the properties panel for the annotation, including general properties as well as
	 * specific properties for this annotation type.
	 *
	 * @return The <b>JPanel</b> object containing the annotation's properties.
	 */
	@Override
	public JPanel getPropertiesPanel() {
		// This call makes sure the panel exists and is bound to this annotation before the field
		// is read on the next line.
		getAnnotationPropertiesPanel().setAnnotation(this);
		return annotationPropertiesPanel.getPanel();
	}

	/**
	 * Handles changes to various properties and updates the annotation with the newly defined 
	 * values. The <b>updateValues</b> method invokes this method per property.
	 *
	 * @param propName The property name
	 * @param comp The component whose values changed
	 * @param action The action performed on the values of the component: <BR>
	 * <UL>
	 * 		<LI>101: Update the annotation's property from the component</LI>
	 * 		<LI>102: Set the component's value from the annotation's property</LI>
	 * 		<LI>103: Make the annotation's current value the default</LI>
	 * 		<LI>104: Set the annotation's property to the default</LI>
	 * 		<LI>105: Set the component's value to the default</LI>
	 * 		<LI>106: Make the component's value the default</LI>
	 * </UL>
	 */	
	@Override
	public void handlePropertyChange (String propName, JComponent comp, int action) {
		// isDefaultSet is static and is never cleared here, so one 106 action changes how init
		// behaves for every rectangle annotation created afterwards.
		if (action == UPDATE_DEFAULTS_WITH_GUI)
			isDefaultSet = true;

			
		// propName must not be null. Names not listed below are ignored for every action.
		if (propName.equals("Annotation.borderColor")) {
			switch (action) {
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
		} else if (propName.equals("Annotation.borderWidth")) {
			switch (action) {
				case UPDATE_ANN_WITH_GUI:
					// The component registered for borderWidth must be a PNumericField, and the
					// check boxes below must be JCheckBox. Any other type throws
					// ClassCastException.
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
		} else if (propName.equals("Annotation.fillColor")) {
			switch (action) {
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
	 * Updates component (or annotation) properties based on the action chosen.
	 *
	 * @param action The action performed on the values of the components, as described
	 * for <b>handlePropertyChange</b>.
	 */	
	@Override
	public void updateValues(int action) {

		// With no registered components this returns before super.updateValues, so the superclass
		// is not updated for this action either.
		if (compTable.isEmpty()) {
			return;
		}

		// Hashtable key order is unspecified, so the properties are handled in no fixed order.
		// Each property must be handled independently of the others.
		Enumeration e = compTable.keys();
		while (e.hasMoreElements()) {
			String propName = (String) e.nextElement();
			JComponent comp = (JComponent) compTable.get(propName);
			handlePropertyChange(propName, comp, action);
		}
		
		super.updateValues(action);
	}

	/**
	 * Adds this component to the Component HashTable used for updating annotation properties. 
	 *
	 * @param propertyName The annotation property name
	 * @param component The component to be associated with the property
	 */
	@Override
	public void addPropertyComponent(String propertyName, JComponent component) {
		// Each property holds one component; registering the same name again replaces the earlier
		// one.
		compTable.put(propertyName, component);
	}

	/**
	 * Clones this object by performing a shallow copy using the super class <code>clone</code> method, 
	 * then clears the properties panel and gives the copy a new empty <code>propList</code> and
	 * <code>compTable</code>.
	 *
	 * @return A new CMBRectAnnotation cloned object.
	 */
	@Override
	public Object clone() {
		CMBRectAnnotation copy = (CMBRectAnnotation) super.clone();

		// super.clone is shallow, so without these resets the copy would share the original's
		// panel and component table. updateValues on either object would then drive the other's
		// components.
		copy.annotationPropertiesPanel = null;
		copy.propList = new Vector();
		copy.compTable = new Hashtable();

		return copy;
	}

	/**
	 * Performs necessary cleanup for nested JComponents.
	 */
	@Override
	public void dispose() {
		// Dropping the panel makes the next getAnnotationPropertiesPanel build a new one.
		annotationPropertiesPanel = null;
		super.dispose();
	}
		
	/** 
	 *   Gets the default properties associated with this annotation type and 
	 *   adds them to the properties parameter.
	 * 
	 * @param properties The properties parameter.
	 */
	static void getDefaultAnnotationProperties(Properties properties) {
		// Defaults are stored under "Rect." keys, not the "Annotation." names used by the panel.
		PAnnotationUtilities.setColorProperty("Rect.borderColor",properties,defaultBorderColor); // border color
		PAnnotationUtilities.setIntegerProperty("Rect.borderWidth",properties,defaultBorderWidth); // border width
		PAnnotationUtilities.setColorProperty("Rect.fillColor",properties,defaultFillColor);
		PAnnotationUtilities.setBooleanProperty("Rect.transparent",properties,defaultTransparent);
	} 
	
	/**
	 *   Sets the default properties associated with this annotation type to the defaults
	 * 	defined in the properties parameter.
	 * 
	 * @param properties The properties parameter.
	 */
	static void setDefaultAnnotationProperties(Properties properties) {
		defaultBorderColor = PAnnotationUtilities.getColorProperty("Rect.borderColor", properties, DEFAULT_BORDER_COLOR); // border color
		// A missing entry falls back to width 5, with 1 and 100 passed as the allowed range.
		defaultBorderWidth = PAnnotationUtilities.getIntegerProperty("Rect.borderWidth", properties, 5, 1, 100); // border width
		defaultFillColor = PAnnotationUtilities.getColorProperty("Rect.fillColor", properties, DEFAULT_FILL_COLOR);
		defaultTransparent = PAnnotationUtilities.getBooleanProperty("Rect.transparent", properties, true);
	} 
	
	/**
	 * Custom deserialization; reads nothing from the stream.
	 *
	 * @param in the stream to read data from in order to restore the object
	 * @throws java.io.IOException if I/O errors occur
	 * @throws ClassNotFoundException If the class for an object being restored cannot be found.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		compTable = new Hashtable();
	}
	
	/**
	 * Custom serialization; writes nothing to the stream.
	 * @param out output stream to write
	 * @throws IOException
	 */ 
	private void writeObject(ObjectOutputStream out) throws IOException {
	}
}
