package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A Text annotation over an image
 */

public class CMBTextAnnotation extends CMBPageAnnotation
{
	private static final String copyright = "Licensed Materials - Property of IBM\n"
		+ "IBM DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n"
		+ "(c ) Copyright IBM Corp.  1998, 2004.  All Rights Reserved.\n"
		+ "US Government Users Restricted Rights -\n"
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
		+ "Contract with IBM Corporation\n";

	private CMBPropertiesPanel annMgrDialog = null;

	/**
	 * Maps property names to the dialog components registered by addPropertyComponent;
	 * updateValues applies actions through these.
	 */
	private Hashtable compTable = new Hashtable();
	/**
	 * Shared by every text annotation; once true it stays true, since nothing here resets it.
	 */
	private static boolean isDefaultSet = false;

	private static final Font DEFAULT_FONT = PAnnotationUtilities.getValidDefaultFont("Arial Unicode MS", "plain", 32);
	private static final Color DEFAULT_TEXT_COLOR = new Color(0, 0, 0, 255);
	/**
	 * Alpha 0 makes the default fill fully transparent.
	 */
	private static final Color DEFAULT_TEXT_FILL_COLOR = new Color(255, 255, 255, 0);
	private static final int DEFAULT_TEXT_BORDER_WIDTH = 2;

	/** default Text string */
	static String defaultText = PAnnotationUtilities.getMessage("Annotation.text");
	/** default text color */
	static Color defaultTextColor = DEFAULT_TEXT_COLOR;
	/** default fill color */
	static Color defaultFillColor = DEFAULT_TEXT_FILL_COLOR;
	/** default border width */
	private static int defaultBorderWidth = DEFAULT_TEXT_BORDER_WIDTH;
	/** default visible while dragging */
	private static boolean defaultVWD = false;
	/** default transparent */
	private static boolean defaultTransparent = true;
	/** default rotate with image */
	static boolean defaultRotate = false;
	/** default font */
	static Font defaultFont = DEFAULT_FONT;

	/** for serialization */
	static final long serialVersionUID = 1L;

	private transient Vector propList = null;

	/** the displayed text */
	private String textLine = defaultText;
	/** the text font */
	private Font textFont = defaultFont;
	/** the bounding annotation width */
	private transient int boxWidth;
	/** the bounding annotation height */
	private transient int boxHeight = 0;

	/** constructor */
	public CMBTextAnnotation()
	{
		super();
		init();
	}

	/** constructor 
	 * @param r the annotation bounding rectangle, page coordinates
	 * @param text the text string
	 */
	public CMBTextAnnotation(Rectangle r, String text)
	{
		super(r);
		// Text is set before init so the setFont call in init sizes the box around this text with
		// the default font.
		setTextLine(text);
		init();
	}

	/** constructor 
	 * @param r the annotation bounding rectangle, page coordinates
	 * @param text the text string
	 * @param pageNumber the page number annotation belongs to.
	 */
	public CMBTextAnnotation(Rectangle r, String text, int pageNumber)
	{
		super(r, pageNumber);
		setTextLine(text);
		init();
	}

	/** complete construction.
	 * Sets default attributes and updates internal values.
	 */
	public void init()
	{
		setBorderWidth(defaultBorderWidth);
		setFillColor(defaultFillColor);
		setFont(defaultFont);
		setRotateWithImage(defaultRotate);
		setBorderColor(defaultTextColor);
		setTransparent(defaultTransparent);
		setVisibleWhileDragging(defaultVWD);
		type = 9;
		// 104 applies the stored defaults to this annotation and 103 records its values as
		// defaults; both act only through registered components, so with an empty compTable
		// nothing happens.
		if (isDefaultSet)
		{
			updateValues(UPDATE_ANN_WITH_DEFAULTS);
		}
		else
		{
			updateValues(UPDATE_DEFAULTS_WITH_ANN);
		}
	}

	/** Set font
	 * @param f the font
	 */
	public void setFont(Font f)
	{
		// When updates are refused nothing changes and no events fire.
		if (!canUpdate())
			return;
		// The will-change event fires before the field changes and the change event after the box
		// is recomputed.
		firePropertiesWillChangeEvent();
		textFont = f;
		recalculateDrawRect();
		firePropertiesChangeEvent();
	}

	/** Get the font
	 * @return the font
	 */
	public Font getFont()
	{
		return textFont;
	}

	/** Set a new text string
	 * @param text - the text string
	 */
	public void setTextLine(String text)
	{
		if (!canUpdate())
			return;

		firePropertiesWillChangeEvent();
		textLine = text;
		recalculateDrawRect();
		firePropertiesChangeEvent();
	}

	/** Get the text string
	 * @return the text string
	 */
	public String getTextLine()
	{
		return textLine;
	}

	/** recalculate the resized bounding rectangle */
	private void recalculateDrawRect()
	{
		final String methodName = "recalculateDrawRect";
		String text = textLine;
		// Null or empty text is measured as one space, so the box keeps one line's height instead
		// of only the margin.
		if (text == null || text.length() == 0)
			text = " ";

		TextLayout textLayout = null;
		double h = 0.0;
		double w = 0.0;
		// readLine splits on \n, \r or \r\n; line heights are summed and the width is that of the
		// widest line.
		BufferedReader br = new BufferedReader(new StringReader(text));
		try
		{
			boolean fDone = false;
			while (!fDone)
			{
				String s = br.readLine();
				if (s == null)
				{
					fDone = true;
					continue;
				}
				// An empty line between two breaks counts as a space so it still adds a line's
				// height.
				if (s.length() <= 0)
				{
					s = " ";
				}

				AttributedString attributedString = new AttributedString(s);
				attributedString.addAttribute(TextAttribute.FONT, textFont);

				// Same render context as draw (no transform, no antialiasing, no fractional
				// metrics), so the measured box fits the drawn text.
				FontRenderContext frc = new FontRenderContext(null, false, false);

				textLayout = new TextLayout(attributedString.getIterator(), frc);
				h += (double)(textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading());
				w = Math.max(w, textLayout.getAdvance());

			}
		}
		catch (IOException e)
		{
			ViewerLogger.logError(this,methodName,e);
		}

		// 5 pixels of margin on each side, matching the +5 text offset in draw. Example: a widest
		// advance of 87.6 and two lines of 29.0 + 6.8 + 0.0 give a 97 x 81 box.
		boxWidth = (int)w + 10;
		boxHeight = (int)h + 10;

		int oldAnnotationCenterX,oldAnnotationCenterY;
		// an annotation that is rotated on its own (not with the image) keeps its center
		// and gets a new draw rectangle of the measured size around it.
		if (!getRotateWithImage() && getRotation() != 0)
		{
			// Example: old x=100 and width 60 give center 130; a new width of 80 puts x at 90.
			oldAnnotationCenterX=getDrawRect().x + getDrawRect().width/2;
			oldAnnotationCenterY=getDrawRect().y + getDrawRect().height/2;
			Rectangle myRect = new Rectangle(oldAnnotationCenterX-boxWidth/2,oldAnnotationCenterY-boxHeight/2, boxWidth,boxHeight);
			setDrawRect(myRect.x, myRect.y, myRect.width, myRect.height);
		}
		else // annotation not rotated, or rotating with the image
		{
			resizeDrawRect(boxWidth, boxHeight);
		}
	}

	/** Text annotations are sized by their text and do not grow.
	 * @param dx the number of pixels to grow in the X direction
	 * @param dy the number of pixels to grow in the Y direction
	 */
	public void growBy(int dx, int dy)
	{
	}

	/** draw the selection outline 
	 * @param g the graphics2D object to draw into.
	 */
	protected void drawHandles(Graphics2D g)
	{
		if (getAnnotationSet() == null || getAnnotationSet().isActive())
		{
			Color oldColor = g.getColor();
			Stroke oldStroke = g.getStroke();

			g.setColor(Color.black);
			g.setStroke(getOutlineStroke());

			// XOR against white keeps the outline visible on light and dark pixels; paint mode is
			// restored right after, otherwise later drawing on this graphics would also XOR.
			g.setXORMode(Color.white);

			Rectangle r = getAnnoDrawRect();
			// Grown by one pixel so the outline lies just outside the text box.
			r.grow(1, 1);
			g.draw(r);

			g.setPaintMode();

			g.setStroke(oldStroke);
			g.setColor(oldColor);
		}
	}

	/** Text annotations have no handles.
	 * @param p the point on the page
	 * @return always false
	 */
	public boolean pointInHandle(Point p)
	{
		return false;
	}

	/** Gets the default handle width.
	 * @return the handle width
	 */
	protected int getDefaultHandleWidth()
	{
		return 0;
	}

	/** Gets the default handle height.
	 * @return the handle height
	 */
	protected int getDefaultHandleHeight()
	{
		return 0;
	}

	/** draw the Text annotation.
	 * @param g2 the graphics2D object to draw into.
	 */
	public void draw(Graphics2D g2)
	{
		final String methodName = "draw";

		if (!allowedToDraw)
			return;

		if (isInMotion && !isVisibleWhileDragging) { // only the outline while in motion
			drawOutline(g2);
			return;
		}

		Rectangle drawRect = getAnnoDrawRect();

		// save old state
		Color oldColor = g2.getColor();
		Stroke oldStroke = g2.getStroke();
		Paint oldPaint = g2.getPaint();
		Object oldAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Rectangle fillRect = getFillRect();

		g2.setColor(getBorderColor());
		g2.setStroke(getBorderStroke());

		Rectangle2D.Float rect = new Rectangle2D.Float(drawRect.x, drawRect.y, drawRect.width, drawRect.height);

		// fill the background
		g2.setPaint(getFillColor());

		g2.setStroke(oldStroke);
		rect.setFrame(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
		g2.fill(rect);
		g2.setPaint(oldPaint);

		Shape oldClip = g2.getClip();
		// Text is clipped to the fill rectangle, so lines longer than the box are cut off instead
		// of spilling over the page.
		g2.clipRect(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
		g2.setColor(getBorderColor());

		int x = 0;
		int y = 0;
		double rot = getRotationInRadians(getRotation());
		if (getRotateWithImage())
		{
			// The rotation pivots on the box's top-left corner; the switch picks the text origin
			// in the rotated space, each with the same 5 pixel inset as the margin. Rotation
			// values other than 0 to 3 leave x and y at 0.
			g2.rotate(rot, drawRect.x, drawRect.y);

			switch (getRotation())
			{
				case ROTATE_0 :
					x = drawRect.x + 5;
					y = drawRect.y + 5;
					break;
				case ROTATE_90 :
					y = drawRect.y - drawRect.width + 5;
					x = drawRect.x + 5;
					break;
				case ROTATE_180 :
					x = drawRect.x - drawRect.width + 5;
					y = drawRect.y - drawRect.height + 5;
					break;
				case ROTATE_270 :
					x = drawRect.x - drawRect.height + 5;
					y = drawRect.y + 5;
					break;
			}
		}
		else
		{
			x = drawRect.x + 5;
			y = drawRect.y + 5;
		}

		String text = textLine;
		if (text == null || text.length() == 0)
			text = " ";

		BufferedReader br = new BufferedReader(new StringReader(text));
		// Only the platform line separator selects per-line drawing; text broken by other line
		// ends goes through the single-layout branch.
		if (text.indexOf(System.getProperty("line.separator")) > -1)
		{
			try
			{
				boolean fDone = false;

				while (!fDone)
				{
					String s = br.readLine();

					if (s == null)
					{
						fDone = true;
						continue;
					}

					if (s.length() > 0)
					{
						AttributedString attributedString = new AttributedString(s);
						attributedString.addAttribute(TextAttribute.FONT, textFont);

						FontRenderContext frc = new FontRenderContext(null, false, false);

						TextLayout textLayout = new TextLayout(attributedString.getIterator(), frc);

						// Ascent is added before drawing and descent plus leading after, so each
						// baseline lands where recalculateDrawRect stacked that line.
						y += textLayout.getAscent();

						textLayout.draw(g2, x, y);

						y += textLayout.getDescent() + textLayout.getLeading();
					}
					else
					{
						AttributedString attributedString = new AttributedString(" ");
						attributedString.addAttribute(TextAttribute.FONT, textFont);

						FontRenderContext frc = new FontRenderContext(null, false, false);

						TextLayout textLayout = new TextLayout(attributedString.getIterator(), frc);

						y += textLayout.getAscent();

						textLayout.draw(g2, x, y);

						y += textLayout.getDescent() + textLayout.getLeading();
					}
				}
			}
			catch (IOException e)
			{
				ViewerLogger.logError(this,methodName,e);
			}
		}
		else
		{
			// Only this single-line branch applies right-to-left run direction.
			FontRenderContext frc = new FontRenderContext(null, false, false);

			TextLayout layout = new TextLayout(text, textFont, frc);
			if (!PAnnotationUtilities.isLeftToRight())
			{
				AttributedString attributedString = new AttributedString(text);
				attributedString.addAttribute(TextAttribute.FONT, textFont);
				attributedString.addAttribute(TextAttribute.RUN_DIRECTION,TextAttribute.RUN_DIRECTION_RTL);

				layout = new TextLayout(attributedString.getIterator(), frc);

			}

			if (layout != null)
			{
				y += layout.getAscent();

				layout.draw(g2, x, y);
			}
		}
		// The rotation is undone before the clip is restored, since the old clip belongs to the
		// unrotated space.
		if (getRotateWithImage())
			g2.rotate(-rot, drawRect.x, drawRect.y);

		g2.setClip(oldClip);

		// restore old state
		g2.setColor(oldColor);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAliasing);

		// Superclass drawing runs after the graphics state is restored.
		super.draw(g2);

	}

	/** draw the focus outline
	 * @param g2 the graphics2D object to draw into.
	 */
	public void drawOutline(Graphics2D g2)
	{
		Color oldColor = g2.getColor();
		Rectangle drawRect = getAnnoDrawRect();

		Stroke oldStroke = g2.getStroke();
		g2.setColor(Color.black);
		g2.setStroke(getOutlineStroke());
		Rectangle2D.Float rect = new Rectangle2D.Float(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
		g2.draw(rect);

		g2.setStroke(oldStroke);
		g2.setColor(oldColor);
		super.drawOutline(g2);
	}

	/** Return the annotation manager dialog panel
	 * @return the annotation manager dialog panel
	 */
	public CMBPropertiesPanel getAnnotationPropertiesPanel()
	{
		// The panel is built once and cached; propList holds pairs of a property name and a value
		// of that property's kind.
		if (annMgrDialog == null)
		{
			// propList starts null and is transient, so it is created on first use.
			if (propList == null)
				propList = new Vector();
			// note: borderColor is used as text color as a convention for all annottions, including text

			propList.addElement("Annotation.textColor");
			propList.addElement(Color.white);

			propList.addElement("Annotation.fillColor");
			propList.addElement(Color.white);

			propList.addElement("Annotation.font");
			propList.addElement(new Font(null));

			// The rotate-with-image choice is offered only when the annotation is not permanently
			// rotating.
			if (!getPermanentlyRotating())
			{
				propList.addElement("Annotation.rotateWithImage");
				propList.addElement(new Boolean(true));
			}

			propList.addElement("Annotation.transparent");
			propList.addElement(new Boolean(true));

			annMgrDialog = new CMBPropertiesPanel(this, propList);
		}
		return annMgrDialog;
	}

	/** Get the annotation properties panel
	 * @return the annotation properties panel
	 */
	public JPanel getPropertiesPanel()
	{
		// The cached panel is rebound to this annotation before its JPanel is returned.
		getAnnotationPropertiesPanel().setAnnotation(this);
		return annMgrDialog.getPanel();
	}

	/** 
	 * Applies a properties panel action to the named property.
	 */
	public void handlePropertyChange(String propName, JComponent comp, int action)
	{
		// Action 106 stores a component value as the class-wide default, and from then on every
		// new annotation's init applies the stored defaults instead of recording its own values.
		if (action == UPDATE_DEFAULTS_WITH_GUI)
		{
			isDefaultSet = true;
		}

		// For each property the action codes move one value: 101 component to annotation, 102
		// annotation to component, 103 annotation to default, 104 default to annotation, 105
		// default to component, 106 component to default. Unknown names and other codes do
		// nothing.
		if (propName.equals("Annotation.textColor"))
		{
			switch (action)
			{
				case UPDATE_ANN_WITH_GUI :
					setBorderColor(comp.getBackground());
					break;
				case UPDATE_GUI_WITH_ANN :
					comp.setBackground(getBorderColor());
					break;
				case UPDATE_DEFAULTS_WITH_ANN :
					defaultTextColor = getBorderColor();
					break;
				case UPDATE_ANN_WITH_DEFAULTS :
					setBorderColor(defaultTextColor);
					break;
				case UPDATE_GUI_WITH_DEFAULTS :
					comp.setBackground(defaultTextColor);
					break;
				case UPDATE_DEFAULTS_WITH_GUI :
					defaultTextColor = comp.getBackground();
					break;
			}
		}
		else if (propName.equals("Annotation.fillColor"))
		{
			switch (action)
			{
				case UPDATE_ANN_WITH_GUI :
					setFillColor(comp.getBackground());
					break;
				case UPDATE_GUI_WITH_ANN :
					comp.setBackground(getFillColor());
					break;
				case UPDATE_DEFAULTS_WITH_ANN :
					defaultFillColor = getFillColor();
					break;
				case UPDATE_ANN_WITH_DEFAULTS :
					setFillColor(defaultFillColor);
					break;
				case UPDATE_GUI_WITH_DEFAULTS :
					comp.setBackground(defaultFillColor);
					break;
				case UPDATE_DEFAULTS_WITH_GUI :
					defaultFillColor = comp.getBackground();
					break;
			}
		}
		else if (propName.equals("Annotation.rotateWithImage"))
		{
			switch (action)
			{
				case UPDATE_ANN_WITH_GUI :
					// comp must be a JCheckBox for the boolean properties; another component type
					// throws ClassCastException.
					setRotateWithImage(((JCheckBox) comp).isSelected());
					break;
				case UPDATE_GUI_WITH_ANN :
					((JCheckBox) comp).setSelected(getRotateWithImage());
					break;
				case UPDATE_DEFAULTS_WITH_ANN :
					defaultRotate = getRotateWithImage();
					break;
				case UPDATE_ANN_WITH_DEFAULTS :
					setRotateWithImage(defaultRotate);
					break;
				case UPDATE_GUI_WITH_DEFAULTS :
					((JCheckBox) comp).setSelected(defaultRotate);
					break;
				case UPDATE_DEFAULTS_WITH_GUI :
					defaultRotate = ((JCheckBox) comp).isSelected();
					break;
			}
		}
		else if (propName.equals("Annotation.visibleWhileDragging"))
		{
			switch (action)
			{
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
		else if (propName.equals("Annotation.transparent"))
		{
			switch (action)
			{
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
		else if (propName.equals("Annotation.font"))
		{
			switch (action)
			{
				case UPDATE_ANN_WITH_GUI :
					setFont(comp.getFont());
					break;
				case UPDATE_GUI_WITH_ANN :
					comp.setFont((getFont()));
					break;
				case UPDATE_DEFAULTS_WITH_ANN :
					defaultFont = getFont();
					break;
				case UPDATE_ANN_WITH_DEFAULTS :
					setFont(defaultFont);
					break;
				case UPDATE_GUI_WITH_DEFAULTS :
					comp.setFont(defaultFont);
					break;
				case UPDATE_DEFAULTS_WITH_GUI :
					defaultFont = comp.getFont();
					break;
			}
		}
	}

	/** Update the properties with the action value
	 * @param action the action to be applied to the properties
	 */
	public void updateValues(int action)
	{
		// With no registered components the action is dropped entirely, including the superclass
		// update. Hashtable order is unspecified, so properties are handled in no fixed order.
		if (compTable.isEmpty())
			return;

		Enumeration props = compTable.keys();
		while (props.hasMoreElements())
		{
			String propName = (String) props.nextElement();
			JComponent comp = (JComponent) compTable.get(propName);
			handlePropertyChange(propName, comp, action);
		}

		super.updateValues(action);
	}

	/** Link the dialog panel component with the property name for the changes made to take effect. 
	 * @param propertyName the property name
	 * @param component the dialog panel component
	 */
	public void addPropertyComponent(String propertyName, JComponent component)
	{
		compTable.put(propertyName, component);
	}

	/** Determine if the annotation can be permanently rotated
	 * @return always false
	 */
	protected boolean canBePermanentlyRotated()
	{
		return false;
	}

	/** Update the values of this annotation with the values of the argument annotation.
	 * @param newValues the new values to apply to this annotation.
	 */
	public void updatePropertiesFrom(CMBPageAnnotation newValues)
	{
		setFont(newValues.getFont());
		// newValues must be a CMBTextAnnotation; each setter recomputes the box, the last one with
		// both the new font and text.
		this.setTextLine(((CMBTextAnnotation) newValues).getTextLine());
		super.updatePropertiesFrom(newValues);
	}

	/** release the memory associated to this annotation
	 */
	public void dispose()
	{
		textLine = null;
		textFont = null;
		annMgrDialog = null;
		super.dispose();
	}

	/** clone method
	 * @return the cloned annotation
	 */
	public Object clone()
	{
		// The clone gets its own panel, property list and component table so it shares no dialog
		// state with this annotation; the font is rebuilt from name, style and integer size only.
		CMBTextAnnotation s = (CMBTextAnnotation) super.clone();
		s.annMgrDialog = null;
		s.propList = new Vector();
		s.compTable = new Hashtable();
		s.textFont = new Font(this.textFont.getName(), this.textFont.getStyle(), this.textFont.getSize());
		return s;
	}

	/**
	* return string representation
	* @return the annotation description
	*/
	public String toString()
	{
		return new String(
			"[Annotation:"
				+ getName()
				+ " ,page:"
				+ getPageNumber()
				+ " ,text:"
				+ getTextLine()
				+ " ,font:"
				+ getFont()
				+ " ,drawRect:"
				+ getAnnoDrawRect()
				+ " ,fillColor:"
				+ getFillColor()
				+ " ,borderColor:"
				+ getBorderColor()
				+ "]");
	}

	/** get the default annotation properties
	 * @param properties the properties
	 */
	static void getDefaultAnnotationProperties(Properties properties)
	{
		// Visible-while-dragging is neither saved nor loaded; these six keys match those read in
		// setDefaultAnnotationProperties.
		PAnnotationUtilities.setIntegerProperty("Text.borderWidth", properties, defaultBorderWidth);
		PAnnotationUtilities.setColorProperty("Text.fillColor", properties, defaultFillColor);
		PAnnotationUtilities.setFontProperty("Text.font", properties, defaultFont);
		PAnnotationUtilities.setBooleanProperty("Text.rotate", properties, defaultRotate);
		PAnnotationUtilities.setColorProperty("Text.textColor", properties, defaultTextColor);
		PAnnotationUtilities.setBooleanProperty("Text.transparent", properties, defaultTransparent);
	}

	/** set the default annotation properties
	 * @param properties the properties
	 */
	static void setDefaultAnnotationProperties(Properties properties)
	{
		// Missing keys fall back to the built-in constants; 1 and 100 are passed as the border
		// width range.
		defaultBorderWidth = PAnnotationUtilities.getIntegerProperty("Text.borderWidth", properties, DEFAULT_TEXT_BORDER_WIDTH, 1, 100);
		defaultFillColor = PAnnotationUtilities.getColorProperty("Text.fillColor", properties, DEFAULT_TEXT_FILL_COLOR);
		defaultFont = PAnnotationUtilities.getFontProperty("Text.font", properties, DEFAULT_FONT);
		defaultRotate = PAnnotationUtilities.getBooleanProperty("Text.rotate", properties, false);
		defaultTextColor = PAnnotationUtilities.getColorProperty("Text.textColor", properties, DEFAULT_TEXT_COLOR);
		defaultTransparent = PAnnotationUtilities.getBooleanProperty("Text.transparent", properties, true);
	}

	/** Custom deserialization
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Reads exactly what writeObject writes, in the same order: text, then font. No default
		// field data is read.
		textLine = (String) in.readObject();
		textFont = (Font) in.readObject();
		compTable = new Hashtable();
		// The setters run again so the transient box size is recomputed and change events fire; if
		// canUpdate() is false they return and the box is not recomputed.
		setTextLine(textLine);
		setFont(textFont);
	}

	/** Custom serialization
	 * @param out
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(getTextLine());
		out.writeObject(getFont());
	}
}
