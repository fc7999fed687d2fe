package com.ibm.mm.viewer.annotation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CMBStampAnnotation extends CMBPageAnnotation 
{
	private static final String copyright = "Licensed Materials - Property of Example Corp\n" + "Example Content Manager Enterprise Edition V8 (program number 5724-B19)\n" +  "(c ) Copyright Example Corp.  1998, 2004.  All Rights Reserved.\n" +  "US Government Users Restricted Rights -\n" + "Use, duplication or disclosure restricted by GSA ADP Schedule\n" + "Contract with Example Corp\n";
	
private CMBPropertiesPanel annotationPropertiesPanel = null;
private PStampSelectPanel  stampSelectPanel          = null;
private Hashtable          compTable                 = new Hashtable();
/**
 * This is shared by all stamps. It is set by the first action 106 and never cleared here.
 */
private static boolean     isDefaultSet              = false;

private static final Font       DEFAULT_FONT         = PAnnotationUtilities.getValidDefaultFont("Arial Unicode MS", "plain", 32);
private static final int        DEFAULT_ANGLE        = 0;
private static final String     DEFAULT_TEXT         = PAnnotationUtilities.getMessage("Annotation.stamp");
private static final int        MIN_STAMP_COUNT      = 0;
private static final int        MAX_STAMP_COUNT      = 1000;
private static final boolean    DEFAULT_IS_IMAGE_STAMP = false;
private static final byte[]     DEFAULT_IMAGE_DATA     = null;
private static final Dimension  DEFAULT_IMAGE_SIZE     = null;

/**
 * These defaults are static, so every stamp and every panel reads and writes the same values.
 * Default image data is held by reference.
 */
static Color  defaultBorderColor   = DEFAULT_BORDER_COLOR;
static Color  defaultFillColor     = DEFAULT_FILL_COLOR;
static int    defaultBorderWidth   = 5;
static private boolean defaultVWD          = false;
static private boolean defaultTransparent  = true;
static int    defaultAngle         = DEFAULT_ANGLE;
static boolean defaultRotate       = true;
static String defaultText          = DEFAULT_TEXT;
static boolean defaultIsImageStamp = DEFAULT_IS_IMAGE_STAMP;
static byte[]  defaultImageData    = DEFAULT_IMAGE_DATA;
static Dimension defaultImageSize  = DEFAULT_IMAGE_SIZE;
static Vector  defaultAvailableStamps = null;      // Vector of StampObject
static Font   defaultFont          = DEFAULT_FONT;

private boolean isDummyStamp               = false;

private ActionHandler actionHandler        = null;

static final long serialVersionUID = 1L;

private transient Vector propList          = null;

private Rectangle containingRect           = new Rectangle(getAnnoDrawRect());
private String stampString                 = defaultText;
private Font   stampFont                   = defaultFont;
private int    angle                       = defaultAngle;		

private transient int boxWidth; 
private transient int boxHeight            = 0; 

private transient Rectangle2D   bounds     = null;
private transient FontRenderContext frc    = null;
private transient TextLayout    layout     = null;

//image stamp related
private boolean                imageStamp  = false;
private byte[]                 imageData   = null;
private Dimension              imageSize   = null;

public CMBStampAnnotation() {
	super();
	init();
}



public CMBStampAnnotation(Rectangle r) {
	super(r);
	init();
}

public CMBStampAnnotation(Rectangle r, int pageNumber) {
	super(r, pageNumber);
	init();
}

/**
 * Stamp annotation init method that sets default attribute values.
 * 
 */
public void init() {
	type            = 8;
	angle           = defaultAngle;
	setBorderColor(defaultBorderColor);
	setBorderWidth(defaultBorderWidth);
	setFillColor(defaultFillColor);
	setFont(defaultFont);
	setRotateWithImage(defaultRotate);
	setStampText(defaultText);
	setImageStamp(defaultIsImageStamp);
	setImageData(defaultImageData);
	if (isImageStamp() && defaultImageSize != null) {
		setImageSize(defaultImageSize);
	}
	setTransparent(defaultTransparent);
	setVisibleWhileDragging(defaultVWD);
	// The action passed depends on whether action 106 has ever been handled by any stamp.
	if (isDefaultSet) {
		updateValues(UPDATE_ANN_WITH_DEFAULTS);
	} else {
		updateValues(UPDATE_DEFAULTS_WITH_ANN);
	}
	recalculateDrawRect();
}

/** The setFont() method sets the font for the stamp text.
 * 
 * @param f Font to be used with stamp
 * @see #getFont()
 */
public void setFont(Font f) {
	if (!canUpdate()) return;
	// An equal font fires no events and leaves the rectangle as it is.
	if (!stampFont.equals(f)) {
		firePropertiesWillChangeEvent();
		stampFont = f;
		recalculateDrawRect();
		firePropertiesChangeEvent();
	}
}

/** The getFont() method returns the font for the stamp.
 * 
 * @return Current font used for stamp
 * @see #setFont(Font)
 */
public Font getFont() {
	return stampFont;
}


/** The setDummyStamp() method indicates if this stamp instance is a "dummy"
 *  stamp in the stamp properties select panel.
 * 
 * @param flag if <b>true</b> this is a dummy stamp in the stamp properties select panel.
 * @see #getDummyStamp()
 */
public void          setDummyStamp  (boolean flag) {
	this.isDummyStamp   = flag;
}


/** The getDummyStamp() method returns a boolean indicating if this stamp instance is
 *  a "dummy" stamp in the stamp properties select panel.
 * 
 * @return boolean <b>true</b> if this is a dummy stamp in the property panel (or the default stamp)
 * @see #setDummyStamp(boolean)
 */
public boolean getDummyStamp () {
	return isDummyStamp;
}


/** 
 * The <code>getImageData()</code> method gets the image data used for an {@link #isImageStamp() image stamp}. 
 * 
 * @return the image data.
 * @see #isImageStamp() For info on how to determine if it is an image stamp or not
 * @see #setImageData(byte[]) 
 * @see #getImageSize()
 * @see #setImageSize(Dimension)
 */
public byte[] getImageData() {
    return imageData;
}	



/** 
 * The <code>isImageStamp()</code> method determines if the annotation is a typical stamp with text, or if it is a stamp based on an image.
 * 
 * @return true if the stamp annotation is based on an image.
 * @see #setImageStamp(boolean)
 */
public boolean  isImageStamp() {
    return imageStamp;
}	


/** 
 * Sets the image data for this stamp.
 * 
 * @param imData The image data bytes.
 * @see #getImageData() 
 * @see #isImageStamp() For info on how to determine if it is an image stamp or not
 */
public void setImageData(byte[] imData) {
    // Unlike the text and font setters, this neither checks canUpdate nor skips unchanged data, so
    // both events always fire.
    firePropertiesWillChangeEvent();
    
    this.imageData = imData;
    
    firePropertiesChangeEvent();
}


/** 
 * Gets the size of the image that is the stamp.
 * 
 * @return The image size in pixels. Not null only if it is an image stamp
 * @see #setImageSize(Dimension)
 * @see #setImageData(byte[])
 * @see #getImageData()
 * @see #isImageStamp()
 */
public Dimension getImageSize() {
    return imageSize;
}


/** 
 * Sets the size of the stamp if it is an image stamp ({@link #isImageStamp()}) and resizes the draw rectangle
 * to the image size plus the border.
 * 
 * @param imageSize the size of the of the image, should be not null.
 * @see #getImageSize()
 * @see #getImageData()
 * @see #isImageStamp() For info on how to determine if it is an image stamp or not
 */
public void setImageSize(Dimension imageSize) {
    firePropertiesWillChangeEvent();    
    this.imageSize = imageSize;    
    firePropertiesChangeEvent();
   
    // also set drawRect
    resizeDrawRect(imageSize.width + 2 * getBorderWidth(), imageSize.height + 2 * getBorderWidth());
}

/** 
 * The <code>setImageStamp()</code> method sets whether this stamp is based on an image or on text. 
 * 
 * @param isImage true if the stamp is based on an image.
 * @see #isImageStamp()
 */
public void setImageStamp(boolean isImage) {
    if (imageStamp != isImage) {    // trigger a property change only if the value does change
        firePropertiesWillChangeEvent();
        imageStamp = isImage;
        firePropertiesChangeEvent();
        if (!imageStamp) {
            recalculateDrawRect();
            // Going back to text restores the default transparency, while image stamps are forced
            // opaque. This matches the properties file, which stores transparent as false for
            // every image stamp.
            setTransparent(defaultTransparent);
        } else {
            setTransparent(false);
        }
    }
}	


/** Returns the Image used to display the Stamp annotation on the page. The Image
 *  instance is provided by the stamp image provider of the annotation services.
 *    
 * @return Image image to display the annotation object
 */
private Image getImage() {
    Image stampImage = null;
    
    // Returns null for text stamps and for missing or empty data. The annotation must belong to a
    // set whose services supply a stamp image provider.
    if (isImageStamp() && getImageData() != null && getImageData().length != 0) {    // image stamp - return the Image
        // image data represents a stamp that should be displayed as an image
        PStampImageProvider imageProvider;
        imageProvider = getAnnotationSet().getAnnotationServices().getStampImageProvider();
        stampImage    = imageProvider.getImage(getImageData());
        return stampImage;
    }
    
    return null;        // no image to return
}

/**
 * Renders this object into the page represented by g2.  Gets the paint, composite, stroke and fill from
 * get methods of this class. 
 * @param g2 Renders this object into the Graphics2D context that
 * represents the onscreen page which is scaled and rotated.
 */
public void draw(Graphics2D g2) 
{
	if (!allowedToDraw) return;
	// While dragging, only the outline is drawn unless the stamp is visible while dragging.
	if (isInMotion && !isVisibleWhileDragging) {
		drawOutline(g2);
		return;
	}

	Color oldColor = g2.getColor();
	Rectangle drawRect = getAnnoDrawRect();

	Stroke oldStroke = g2.getStroke();
	Paint oldPaint = g2.getPaint(); 
	Rectangle fillRect = getFillRect();
	g2.setPaint(getFillColor());
	g2.setStroke(oldStroke);

	Object oldAliasing = g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
	g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

	AffineTransform oldTransform = g2.getTransform();
	if (angle != 0) 
	{
		// The stamp angle turns counterclockwise on screen. With y pointing down, Java2D turns
		// clockwise for positive angles, so turning by 360 minus the angle reverses it: an angle
		// of 90 becomes 270 degrees, or 3π/2 radians, about the rectangle's centre.
		g2.rotate((360 - angle) * (Math.PI/180), drawRect.x + drawRect.width/2, drawRect.y + drawRect.height/2);
	}           

	Rectangle2D.Float rect = new Rectangle2D.Float( drawRect.x, drawRect.y, drawRect.width, drawRect.height);
	
	// The fill uses getFillRect, while the border below is drawn on the draw rectangle.
	rect.setFrame(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
	g2.fill(rect);
	g2.setColor(getBorderColor());
	g2.setStroke(getBorderStroke());
	g2.setFont(stampFont);

	Rectangle borderRect = getAnnoDrawRect();

	rect.setFrame(borderRect.x, borderRect.y, borderRect.width, borderRect.height);
	g2.draw(rect);
	
	double rotationInRadians = getRotationInRadians(getRotation());

	int x = 0;
	int y = 0;
	
	if (isImageStamp() == false) {                  // it is not an image stamp
        // render the text

	    if ( getRotateWithImage())
	    {
	        switch(getRotation())
	        {
	            case ROTATE_0:
	                x = drawRect.x + (drawRect.width/2 -((int)bounds.getWidth())/2);
	                // The baseline sits half the text height below the vertical centre, raised by
	                // half the descent. For example, a rectangle at y 0 that is 57 high, with text
	                // bounds 30 high and descent 7, gives 0 + 15 + 28 - 3 = 40.
	                y = drawRect.y + ((int)bounds.getHeight())/2 + drawRect.height/2 - ((int)layout.getDescent())/2;
	                break;
	            case ROTATE_90:
	                x = drawRect.x + (drawRect.height/2 -((int)bounds.getWidth())/2);
	                y = drawRect.y - (drawRect.width/2 - ((int)bounds.getHeight() - (int)layout.getDescent() )/2 );
	                break;
	            case ROTATE_180:
	                x = drawRect.x - drawRect.width + (drawRect.width/2 -((int)bounds.getWidth())/2);
	                y = drawRect.y - (drawRect.height/2 - ((int)bounds.getHeight() - (int)layout.getDescent() )/2 );
	                break;
	            case ROTATE_270:
	                x = drawRect.x - drawRect.height + (drawRect.height/2 -((int)bounds.getWidth())/2);
	                y = drawRect.y + drawRect.width/2 + (((int)bounds.getHeight() - (int)layout.getDescent() )/2 );
	                break;
	        }
	        // This turn is applied after x and y are worked out, so the cases above place the text
	        // in a space turned about the draw rectangle's top-left corner, where quarter turns
	        // swap width and height.
	        g2.rotate(rotationInRadians, drawRect.x, drawRect.y);
	    }
	    else 
	    {
	        x = drawRect.x + (drawRect.width/2 -((int)bounds.getWidth())/2);
	        y = drawRect.y + ((int)bounds.getHeight())/2 + drawRect.height/2 - ((int)layout.getDescent())/2;
	    }
	    layout.draw(g2, x, y);
	} else {    // it is an image stamp - render it!
	    Image stampImage = getImage();
	    if (stampImage != null) {
	        if (getRotateWithImage()) {
	            g2.rotate(rotationInRadians, drawRect.x, drawRect.y);
	        }
	        // After the turn about the corner, rotations 1 and 3 swap the axes, so the image takes
	        // the rectangle's height as its width. For example, a 120 by 60 rectangle with border
	        // 5 at rotation 1 draws a 50 by 110 image.
	        if (getRotateWithImage() && getRotation() != 0) {
	            if (getRotation() == 1) {
	                g2.drawImage(stampImage, drawRect.x + getBorderWidth(), drawRect.y - drawRect.width + getBorderWidth(), drawRect.height - 2 * getBorderWidth(), drawRect.width - 2 * getBorderWidth(), null);
	            } else if (getRotation() == 2) {
	                g2.drawImage(stampImage, drawRect.x - drawRect.width  + getBorderWidth(), drawRect.y - drawRect.height + getBorderWidth(), drawRect.width - 2 * getBorderWidth(), drawRect.height - 2 * getBorderWidth(), null);
	            } else {
	                g2.drawImage(stampImage, drawRect.x - drawRect.height + getBorderWidth(), drawRect.y + getBorderWidth(), drawRect.height - 2 * getBorderWidth(), drawRect.width - 2 * getBorderWidth(), null);
	            }
	        } else {
	            g2.drawImage(stampImage, drawRect.x + getBorderWidth(), drawRect.y + getBorderWidth(), drawRect.width - 2 * getBorderWidth(), drawRect.height - 2 * getBorderWidth(), null);
	        }
	    }
	}
	
	// Restoring the transform undoes both the stamp angle and the page rotation before the
	// superclass draws.
	g2.setTransform(oldTransform);
	
	g2.setPaint(oldPaint);
	g2.setStroke(oldStroke);
	g2.setColor(oldColor);
	g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldAliasing );
	super.draw(g2);
}

public Rectangle getRefreshRect() 
{
	Rectangle cRect = translateRotateDocRect(getContainingRect());
	Rectangle scaledCRect = scaleRectangle(cRect);

	// The scaled box widens by 4 pixels on each side. For example, 50 by 100 becomes 58 by 108.
	scaledCRect.grow(4, 4);
    
	return scaledCRect;
}

public void drawOutline(Graphics2D g2)
{
	Color oldColor = g2.getColor();

	AffineTransform oldTransform = g2.getTransform();

	Rectangle drawRect = getAnnoDrawRect();

	if (angle != 0) {
		g2.rotate((360 - angle) * (Math.PI/180), drawRect.x + drawRect.width/2, drawRect.y + drawRect.height/2);
	}
	
	Stroke oldStroke = g2.getStroke();
	g2.setColor(Color.black);
	g2.setStroke(getOutlineStroke());

	Rectangle2D.Float rect = new Rectangle2D.Float( drawRect.x, drawRect.y, drawRect.width, drawRect.height);
	g2.draw(rect);

	g2.setStroke(oldStroke);
	g2.setColor(oldColor);

	g2.setTransform(oldTransform);
	super.drawOutline(g2);
}

Rectangle getContainingRect()
{
	Rectangle c = getDrawRect();
	
	// This is the bounding box of the draw rectangle turned by the stamp angle about its centre.
	// For example, a 100 by 50 rectangle at 90 degrees gives a 50 by 100 box around the same
	// centre.
	AffineTransform at = AffineTransform.getRotateInstance((360 - angle) * (Math.PI/180), c.x + c.width/2, c.y + c.height/2);
	Shape r = at.createTransformedShape(c);

	return r.getBounds();
}

/**
 * The size follows the text or the image, so resizing by dragging has no effect.
 */
public void growBy(int dx, int dy) {}

protected void drawHandles(Graphics2D g) 
{
	if ((getAnnotationSet() != null) && !getAnnotationSet().isActive()) return;

	Color oldColor = g.getColor();
	g.setColor(Color.black);
	Stroke oldStroke = g.getStroke();
	g.setStroke(getOutlineStroke());
	// In XOR mode, drawing the same outline a second time erases it.
	g.setXORMode(Color.white);

	Rectangle r = translateRotateDocRect(getContainingRect());
	r.grow(1, 1);
	g.draw(r);

	g.setPaintMode();
	g.setColor(oldColor);
	g.setStroke(oldStroke);
}

public boolean pointInHandle(Point p) {return false;} //does not have handles

public String getStampText() {return stampString;}

public void setStampText(String text) 
{
	if (!canUpdate()) return;

	// Null or empty text still fires both change events, but the old text and size are kept.
	if (!stampString.equals(text))
	{
		firePropertiesWillChangeEvent();
		
        if (text != null) {
        	if (text.length() != 0) {
                stampString = text;
                recalculateDrawRect();
            }
		}
		
		firePropertiesChangeEvent();
	}
}


public void setBorderWidth(int width)
{
	if (!canUpdate()) return;

	int oldBorderwidth = getBorderWidth();
	// The inner box is measured with the old border before the superclass changes it, so the
	// content area keeps its size. For example, a 120 wide rectangle with border 5 keeps a 110
	// wide box and becomes 130 wide at border 10.
	boxWidth = (int)getDrawRect().getWidth() - (2 * oldBorderwidth);
	boxHeight = (int)getDrawRect().getHeight() - (2 * oldBorderwidth);
	super.setBorderWidth(width);

	resizeDrawRect(boxWidth + 2 * getBorderWidth(), boxHeight + 2 * getBorderWidth());
}



private void recalculateDrawRect() 
{
	// Image stamps are sized by setImageSize instead, so their rectangle is left alone here.
	if (isImageStamp() == false) {      // only if it is not an image stamp
        if (bounds == null)
            bounds = new Rectangle();
	    
        // The context has no transform, no anti-aliasing and no fractional metrics, so the
        // measured size does not depend on the Graphics2D that later draws the layout.
        frc = new FontRenderContext(null, false, false);
        
        if (PAnnotationUtilities.isLeftToRight())
        {
            // A null text or font falls back to the built-in default text and font. This covers
            // setFont(null) and the state after dispose.
            if ((stampString != null) && (stampFont != null))
                layout = new TextLayout(stampString, stampFont, frc);
            else
                layout = new TextLayout(DEFAULT_TEXT, DEFAULT_FONT, frc);
        }
        else
        {
            if ((stampString != null) && (stampFont != null))
            {
                AttributedString attributedString = new AttributedString(stampString);
                attributedString.addAttribute(TextAttribute.FONT, stampFont);
                // When the layout is not left-to-right, the whole run is forced right-to-left so
                // the measured bounds match the drawn text.
                attributedString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);

                layout = new TextLayout(attributedString.getIterator(), frc);
            }
            else
            {
                AttributedString attributedString = new AttributedString(DEFAULT_TEXT);
                attributedString.addAttribute(TextAttribute.FONT, DEFAULT_FONT);
                attributedString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
                
                layout = new TextLayout(attributedString.getIterator(), frc);
            }
        }
        
        bounds = layout.getBounds();
        // The box is the text bounds plus 10 pixels of padding, and the descent is added to the
        // height. For example, bounds of 100 by 30 with descent 7 and border 5 give a 110 by 47
        // box and a 120 by 57 draw rectangle.
        boxWidth =  (int)bounds.getWidth() + 10;
        boxHeight = (int)bounds.getHeight() + (int)layout.getDescent() + 10;
        
        resizeDrawRect(boxWidth + 2 * getBorderWidth(), boxHeight + 2 * getBorderWidth());
	}
}
protected int getDefaultHandleWidth() { return 0; } //does not have handles

protected int getDefaultHandleHeight() { return 0; } //does not have handles

public void setStampAngle(int angle) 
{
	if (!canUpdate()) return;

	firePropertiesWillChangeEvent();
	this.angle = angle;
	firePropertiesChangeEvent();
}
public int getStampAngle() {return angle;}

public void rotate(int rotation) 
{
    super.rotate(rotation);
    if (getRotateWithImage()) 
    {
	    if (rotation == ROTATE_90) 
	    {
	        // When the stamp turns with the image, page rotation 1 adds 270 degrees, rotation 2
	        // adds 180 and rotation 3 adds 90, all modulo 360. For example, an angle of 45 at
	        // rotation 1 becomes 315.
	        setStampAngle((getStampAngle() + 270) % 360);
	    } 
	    else if (rotation == ROTATE_180) 
	    {
	        setStampAngle((getStampAngle() + 180) % 360);
		} 
	    else if (rotation == ROTATE_270) 
	    {
	        setStampAngle((getStampAngle() + 90) % 360);
		}
    }
}

protected boolean canBePermanentlyRotated() {return false;}

public CMBPropertiesPanel getAnnotationPropertiesPanel() 
{
	// The panel is built once. propList pairs each property name with its editor or seed value,
	// and the integer pairs carry the same bounds used when defaults are read from properties.
	if (annotationPropertiesPanel == null) 
	{
		if (propList == null) 
			propList = new Vector();

		propList.addElement("Annotation.stampTextOrImage");
		propList.addElement(new PTextOrImagePropertiesEditor(getAnnotationSet().getAnnotationServices()));
		
		propList.addElement("Annotation.borderTextColor");
		propList.addElement(Color.white);
		propList.addElement("Annotation.borderWidth");
		propList.addElement(new Integer[]{new Integer(1), new Integer(100)});
		propList.addElement("Annotation.stampAngle");
		propList.addElement(new Integer[]{new Integer(DEFAULT_ANGLE), new Integer(360)});
		propList.addElement("Annotation.fillColor");
		propList.addElement(Color.white);
		propList.addElement("Annotation.font");
		propList.addElement(new Font(null));
		propList.addElement("Annotation.rotateWithImage");
		propList.addElement(new Boolean(true));
		propList.addElement("Annotation.transparent");
		propList.addElement(new Boolean(true));
		
		annotationPropertiesPanel = new CMBPropertiesPanel(this, propList);
	}

	return annotationPropertiesPanel;
}


public JPanel getPropertiesPanel() 
{
	if (this.annotationPropertiesPanel == null)
	{
		getAnnotationPropertiesPanel();
	}	
	
	this.annotationPropertiesPanel.setAnnotation(this);
		
	// Dummy stamps get the select panel, filled with the shared defaults, instead of the property
	// editors.
	if (isDummyStamp) {
		if (stampSelectPanel == null) {
			stampSelectPanel = new PStampSelectPanel(this, getAnnotationSet().getAnnotationServices());
		}
		
		// set the current global default stamp options
		if (defaultAvailableStamps != null) {
			stampSelectPanel.setAvailableStamps(defaultAvailableStamps);
		}
		stampSelectPanel.setDefaultStamp(defaultText, defaultBorderColor, defaultBorderWidth, defaultFillColor, defaultAngle, defaultFont);
		stampSelectPanel.setDummyStamp(this);
		
		JPanel stampPanel = new JPanel();
		if (PAnnotationUtilities.isLeftToRight())
			stampPanel.add(stampSelectPanel);
		else
			stampPanel.add(stampSelectPanel);
		return stampPanel;
	}

	return this.annotationPropertiesPanel.getPanel();
}
	
/**
 * Every property handles the actions the same way: 101 copies the component's value into this
 * stamp, 102 shows this stamp's value in the component, 103 stores this stamp's value as the
 * shared default, 104 applies the shared default to this stamp, 105 shows the shared default in
 * the component, and 106 stores the component's value as the shared default.
 */
public void handlePropertyChange(String propName, JComponent comp, int action)
{
	// isDefaultSet is static, so one save of defaults on any stamp changes which action init
	// passes for every stamp created later.
	if (action == UPDATE_DEFAULTS_WITH_GUI) {
		isDefaultSet = true;
	}
	if (propName.equals("Annotation.borderTextColor"))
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
				Color guiColor = comp.getBackground(); 
				// The saved default colour gets alpha 130 when default transparency is on and 255
				// when it is off, whatever alpha the component's colour had.
				defaultBorderColor = new Color(guiColor.getRed(), guiColor.getGreen(), guiColor.getBlue(), defaultTransparent ? 130 : 255);
				break;
		}
	}
	else
	if (propName.equals("Annotation.borderWidth"))
	{
		PNumericField field=null;
		switch (action)
		{
			case UPDATE_ANN_WITH_GUI:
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
				field = (PNumericField)comp;
				defaultBorderWidth = field.getValue();
				break;
		}
	}
	else
	if (propName.equals("Annotation.stampAngle"))
	{
		PNumericField field=null;
		switch (action)
		{
			case UPDATE_ANN_WITH_GUI:
				setStampAngle(((PNumericField)comp).getValue());
				break;
			case UPDATE_GUI_WITH_ANN:
				((PNumericField)comp).setValue(getStampAngle());
				break;
			case UPDATE_DEFAULTS_WITH_ANN:
				defaultAngle = getStampAngle();
				break;
			case UPDATE_ANN_WITH_DEFAULTS:
				setStampAngle(defaultAngle);
				break;
			case UPDATE_GUI_WITH_DEFAULTS:
				((PNumericField)comp).setValue(defaultAngle);
				break;
			case UPDATE_DEFAULTS_WITH_GUI:
				field = (PNumericField)comp;
				defaultAngle = field.getValue();
				break;
		}
	}
	else
	if (propName.equals("Annotation.stampText"))
	{
		JTextField field=null;
		switch (action)
		{
			case UPDATE_ANN_WITH_GUI:
				setStampText(((JTextField)comp).getText());
				break;
			case UPDATE_GUI_WITH_ANN:
				((JTextField)comp).setText(getStampText());
				break;
			case UPDATE_DEFAULTS_WITH_ANN:
				defaultText =  getStampText();
				break;
			case UPDATE_ANN_WITH_DEFAULTS:
				setStampText(defaultText);
				break;
			case UPDATE_GUI_WITH_DEFAULTS:
				((JTextField)comp).setText(defaultText);
				break;
			case UPDATE_DEFAULTS_WITH_GUI:
				field = (JTextField)comp;
				defaultText = field.getText();
				break;
		}
	} else 
    if (propName.equals("Annotation.stampTextOrImage")) {
        PTextOrImagePropertiesEditor imageField = (PTextOrImagePropertiesEditor)comp;
        JComponent transparentCheckBox          = (JComponent)compTable.get("Annotation.transparent");
        switch (action) {
			case UPDATE_ANN_WITH_GUI:
			    // Text mode clears any image data. Switching back to text recalculates the
			    // rectangle from the text.
			    if (imageField.isImageStamp() == false) {       // "Text to display" passed in
			        setImageStamp(false);
			        setStampText(((PTextOrImagePropertiesEditor)comp).getStampText());
			        setImageData(null);
			    } else {                                        // "Image file to use" was passed in
			        // The image flag must be set before the file name is stored as stamp text.
			        // Otherwise setStampText would resize the rectangle to fit the name as text.
			        // getStampText therefore holds the image file name for image stamps.
			        setImageStamp(true);
			        setImageData(imageField.getImageData());
			        setStampText(imageField.getImageFileName());
			        if (imageField.getImageSize() != null) {
			            setImageSize(imageField.getImageSize());
			        }
			    }
			    break;
			case UPDATE_GUI_WITH_ANN:
			    // The transparent checkbox applies only to text stamps.
			    if (transparentCheckBox != null) transparentCheckBox.setEnabled(!isImageStamp());
			    
			    imageField.setImageStamp(isImageStamp());
			    if (isImageStamp() == false) {              // not image stamp so restore text
				    imageField.setStampText(getStampText());
				    imageField.setImageData(null);
				    imageField.setImageFileName(null);
			    } else {
			        imageField.setStampText(null);
				    imageField.setImageData(getImageData());    
				    imageField.setImageFileName(getStampText());
				    imageField.setImageSize(getImageSize());
			    }
				break;
			case UPDATE_DEFAULTS_WITH_ANN:
			    defaultIsImageStamp = isImageStamp();
			    defaultText         = getStampText();
			    defaultImageData    = getImageData();
			    defaultImageSize    = getImageSize();
				break;
			case UPDATE_ANN_WITH_DEFAULTS:
			    setImageStamp(defaultIsImageStamp);
			    setStampText(defaultText);
			    setImageData(defaultImageData);
			    if (defaultImageSize != null) {
			        setImageSize(defaultImageSize);
			    }
				break;
			case UPDATE_GUI_WITH_DEFAULTS:
			    if (transparentCheckBox != null) transparentCheckBox.setEnabled(!isImageStamp());
			    
			    imageField.setImageStamp(defaultIsImageStamp);        
			    imageField.setStampText(defaultText);
			    imageField.setImageData(defaultImageData);
			    imageField.setImageSize(defaultImageSize);
				break;
			case UPDATE_DEFAULTS_WITH_GUI:
			    defaultIsImageStamp = imageField.isImageStamp();
				defaultText         = imageField.getStampText();
				defaultImageData    = imageField.getImageData();
				defaultImageSize    = imageField.getImageSize();
				break;
		}
	}else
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
				Color guiFillColor = comp.getBackground(); 
				defaultFillColor = new Color(guiFillColor.getRed(), guiFillColor.getGreen(), guiFillColor.getBlue(), defaultTransparent ? 130 : 255);
				break;
		}	
	}else
	if (propName.equals("Annotation.rotateWithImage"))
	{
		switch (action)
		{
			case UPDATE_ANN_WITH_GUI:
				setRotateWithImage(((JCheckBox)comp).isSelected());
				break;
			case UPDATE_GUI_WITH_ANN:				
				((JCheckBox)comp).setSelected(getRotateWithImage());
				break;
			case UPDATE_DEFAULTS_WITH_ANN:
				defaultRotate = getRotateWithImage();
				break;
			case UPDATE_ANN_WITH_DEFAULTS:
				setRotateWithImage(defaultRotate);
				break;
			case UPDATE_GUI_WITH_DEFAULTS:
				((JCheckBox)comp).setSelected(defaultRotate);
				break;
			case UPDATE_DEFAULTS_WITH_GUI:
				defaultRotate = ((JCheckBox)comp).isSelected();
				break;
		}
	}else
	if (propName.equals("Annotation.visibleWhileDragging"))
	{
		switch (action)
		{
			case UPDATE_ANN_WITH_GUI:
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
	} else 
    if (propName.equals("Annotation.transparent")) {
        switch (action) {  
			case UPDATE_ANN_WITH_GUI:
				setTransparent(((JCheckBox)comp).isSelected());
				break;
			case UPDATE_GUI_WITH_ANN:				
			    comp.setEnabled(!isImageStamp());
				((JCheckBox)comp).setSelected(getTransparent());
				break;
			case UPDATE_DEFAULTS_WITH_ANN:
				defaultTransparent = getTransparent();
				break;
			case UPDATE_ANN_WITH_DEFAULTS:
				setTransparent(defaultTransparent);
				break;
			case UPDATE_GUI_WITH_DEFAULTS:
			    comp.setEnabled(!isImageStamp());
				((JCheckBox)comp).setSelected(defaultTransparent);
				break;
			case UPDATE_DEFAULTS_WITH_GUI:
				defaultTransparent = ((JCheckBox)comp).isSelected();
				break;
		}		
	} else 
	if (propName.equals("Annotation.font"))
	{
		switch (action)
		{
			case UPDATE_ANN_WITH_GUI:
				setFont(comp.getFont());
				break;
			case UPDATE_GUI_WITH_ANN:
				comp.setFont(getFont());
				break;
			case UPDATE_DEFAULTS_WITH_ANN:
				defaultFont = getFont();
				break;
			case UPDATE_ANN_WITH_DEFAULTS:
				setFont(defaultFont);
				break;
			case UPDATE_GUI_WITH_DEFAULTS:
				comp.setFont(defaultFont);
				break;
			case UPDATE_DEFAULTS_WITH_GUI:
				defaultFont = comp.getFont();
				break;
		}		
	}
}

public void updateValues(int action)
{
	// Actions 101, 102, 103 and 106 copy the select panel's stamp list into the shared default and
	// notify listeners that defaults changed. Actions 104 and 105 push the shared list back into
	// the panel.
	if ((action == UPDATE_DEFAULTS_WITH_GUI) || (action == UPDATE_DEFAULTS_WITH_ANN) || (action == UPDATE_ANN_WITH_GUI) || (action == UPDATE_GUI_WITH_ANN)) {
		if (stampSelectPanel != null) {
			defaultAvailableStamps   = stampSelectPanel.getAvailableStamps();
			fireCMBAnnotationDefaultsChangedEvent(this.getClass());
		}
	} else
	if ((action == UPDATE_ANN_WITH_DEFAULTS) || (action == UPDATE_GUI_WITH_DEFAULTS)) {
		if (stampSelectPanel != null)
			stampSelectPanel.setAvailableStamps(defaultAvailableStamps);
	}
	
	// With no registered components, this returns before the rectangle is recalculated and before
	// the superclass update runs.
	if (compTable.isEmpty()) return;

	// Hashtable keys come back in no fixed order, so no property handler may rely on another
	// having run first in the same pass.
	Enumeration props = compTable.keys();
	while(props.hasMoreElements())
	{
		String propName = (String)props.nextElement();
		JComponent comp = (JComponent)compTable.get(propName);
		handlePropertyChange(propName, comp, action);
	}
	recalculateDrawRect();
	super.updateValues(action);
}

public void updatePropertiesFrom(CMBPageAnnotation newValues)
{
	if (newValues instanceof CMBStampAnnotation)
	{
		CMBStampAnnotation newStampValues = (CMBStampAnnotation)newValues;
		setStampAngle(newStampValues.getStampAngle());
		setStampText(newStampValues.getStampText());
		setRotateWithImage(newStampValues.getRotateWithImage());
		setFont(newStampValues.getFont());
		setImageStamp(newStampValues.isImageStamp());
		setImageData(newStampValues.getImageData());
		// The copied size stands for image stamps. For text stamps, the recalculation after the
		// superclass update replaces it with the text's own size.
		resizeDrawRect(newStampValues.getDrawRect().width, newStampValues.getDrawRect().height);
	}

	super.updatePropertiesFrom(newValues);

	recalculateDrawRect();
}

/** 
 * Method <code>setComponentStates()</code> disables components
 * based on the kind of stamp. If the stamp is an image stamp the 
 * transparent checkbox is disabled; if it is a text stamp the image select button is disabled. 
 * @param updatePriv if true, the component states are adjusted
 */

void setComponentStates(boolean updatePriv) {
    JCheckBox transparentCheckbox = (JCheckBox)compTable.get("Annotation.transparent");
    // When updatePriv is true, both components must already be registered, because these casts and
    // calls do not check for null.
    if (updatePriv && isImageStamp()) {
        transparentCheckbox.setEnabled(false);
    }
    
    if (updatePriv && !isImageStamp()) {
        PTextOrImagePropertiesEditor toipEditor = (PTextOrImagePropertiesEditor)compTable.get("Annotation.stampTextOrImage");
        toipEditor.getImageSelectButton().setEnabled(false);
    }
}

/** 
 * Method <code>addPropertyComponent()</code> adds a component to the compTable and, once both the
 * text-or-image editor and the transparent checkbox are present, registers the action handler with the editor.
 * @param propertyName property name to add
 * @param component JComponent associated with property name
 */
public void addPropertyComponent(String propertyName, JComponent component) {
	compTable.put(propertyName, component);

	PTextOrImagePropertiesEditor toipEditor = (PTextOrImagePropertiesEditor)compTable.get("Annotation.stampTextOrImage");
    JCheckBox transparentCheckbox           = (JCheckBox)compTable.get("Annotation.transparent");
	// The handler reads both the editor and the checkbox, so it is added only once both are
	// registered.
	if (toipEditor != null && transparentCheckbox != null)
	{
	    toipEditor.addActionListener(getActionHandler());
	}
}


public void dispose() {
	if (stampSelectPanel != null) {
		stampSelectPanel.dispose();
	}
	
	this.stampString = null;
	this.stampFont   = null;
	
	this.annotationPropertiesPanel = null;
	
	super.dispose();
}

public Object clone() 
{
	CMBStampAnnotation s = (CMBStampAnnotation)super.clone();

	// reset objects that should not be shared with the original
	s.annotationPropertiesPanel = null;
	s.stampSelectPanel          = null;
	s.propList                  = new Vector();
	s.compTable                 = new Hashtable();
	s.actionHandler             = null;
	// Only the name, style and size carry over to the copied font.
	s.stampFont                 = new Font(stampFont.getName(), stampFont.getStyle(),stampFont.getSize());
	
	return s;
}

public String toString()
{
	return new String("[Annotation:" + getName() + " ,page:" + getPageNumber() +
			" ,stamp text:" + getStampText() +
			" ,stamp angle:" + getStampAngle() +
			" ,font:" + getFont() +
			" ,drawRect:" + getAnnoDrawRect() +
			" ,fillColor:" + getFillColor() +
			" ,borderColor:" + getBorderColor() + "]");
}


boolean isValidImageFile(Component parent) {
    return isValidImageFile(parent, true);
}

boolean isValidImageFile(Component parent, boolean showMessage) {
    boolean valid = true;
    PTextOrImagePropertiesEditor toipEditor = (PTextOrImagePropertiesEditor)compTable.get("Annotation.stampTextOrImage");
    // Only an image selection is checked. A text selection always counts as valid.
    if (toipEditor.getImageRadioButton().isSelected()) {
        String fileName = toipEditor.getImageFileName();
        File   imageFile = new File(fileName);
        // The stream is closed whether the read succeeds or throws.
        try (InputStream imageStream = new FileInputStream(imageFile)) {
            byte         newImageData[] = new byte[(int)imageFile.length()];
            imageStream.read(newImageData);
            // Files over 65535 bytes are rejected and the stored image data is cleared. imageData
            // is written directly, so no property change events fire on either path.
            if (newImageData.length > 65535) {
            	if (showMessage) {
                    JOptionPane.showMessageDialog(parent, PAnnotationUtilities.getMessage("SelectImage.imageFileTooLarge", new String[] {""}));
            	}
                imageData = null;
                valid = false;                    
            } else {
                imageData = newImageData;
            }
        } catch (IOException e) {
        	if (showMessage) {
        		JOptionPane.showMessageDialog(parent, PAnnotationUtilities.getMessage("SelectImage.ioException", new String[]{e.getMessage()}));
        	}
            imageData = null;
            valid = false;
        }
    }
    
    return valid;
}

/**
 * Stores default parameters for property file
 * @param properties property file
 */
static void getDefaultAnnotationProperties(Properties properties)
{
	PAnnotationUtilities.setIntegerProperty("Stamp.angle", properties, defaultAngle);
	PAnnotationUtilities.setColorProperty("Stamp.borderColor", properties, defaultBorderColor);
	PAnnotationUtilities.setIntegerProperty("Stamp.borderWidth", properties, defaultBorderWidth);
	PAnnotationUtilities.setColorProperty("Stamp.fillColor", properties, defaultFillColor);
	PAnnotationUtilities.setFontProperty("Stamp.font", properties, defaultFont);
	PAnnotationUtilities.setBooleanProperty("Stamp.rotate", properties, defaultRotate);
	PAnnotationUtilities.setStringProperty("Stamp.text", properties, defaultText);
	PAnnotationUtilities.setBooleanProperty("Stamp.transparent", properties, defaultTransparent);
	PAnnotationUtilities.setBooleanProperty("Stamp.imageStamp", properties, defaultIsImageStamp);
	PAnnotationUtilities.setDataProperty("Stamp.imageData", properties, defaultImageData);
	PAnnotationUtilities.setDimensionProperty("Stamp.imageSize", properties, defaultImageSize);
	
	// available stamps 
	if (defaultAvailableStamps != null) {
		int nAvailableStamps = defaultAvailableStamps.size();
		PAnnotationUtilities.setIntegerProperty("Stamp.availableStamps.count", properties, nAvailableStamps);

		// Entries are numbered from 1, so vector element n-1 is stored under index n, as in
		// "Stamp.availableStamps.1.text".
		for (int i=1; i <= nAvailableStamps; i++) {
			// get the StampObject instance
			StampObject stampObject = (StampObject)defaultAvailableStamps.elementAt(i-1);
			// set properties for this available stamp
			PAnnotationUtilities.setIntegerProperty("Stamp.availableStamps."+i+".angle", properties, stampObject.stampAngle);
			PAnnotationUtilities.setColorProperty("Stamp.availableStamps."+i+".borderColor", properties, stampObject.borderColor);
			PAnnotationUtilities.setIntegerProperty("Stamp.availableStamps."+i+".borderWidth", properties, stampObject.borderWidth);
			PAnnotationUtilities.setColorProperty("Stamp.availableStamps."+i+".fillColor", properties, stampObject.fillColor);
			PAnnotationUtilities.setFontProperty("Stamp.availableStamps."+i+".font", properties, stampObject.stampFont);
			PAnnotationUtilities.setStringProperty("Stamp.availableStamps."+i+".text", properties, stampObject.stampText);
			PAnnotationUtilities.setBooleanProperty("Stamp.availableStamps."+i+".imageStamp", properties, stampObject.imageStamp);
			// Image stamps always store transparent as false, and text stamps store no image keys.
			if (stampObject.imageStamp) {
                PAnnotationUtilities.setStringProperty("Stamp.availableStamps."+i+".imageURL", properties, stampObject.imageURL);
				PAnnotationUtilities.setDataProperty("Stamp.availableStamps."+i+".imageData", properties, stampObject.imageData);
				PAnnotationUtilities.setDimensionProperty("Stamp.availableStamps."+i+".imageSize", properties, stampObject.imageSize);
                PAnnotationUtilities.setBooleanProperty("Stamp.availableStamps."+i+".transparent", properties, false);
			} else {
                PAnnotationUtilities.setBooleanProperty("Stamp.availableStamps."+i+".transparent", properties, stampObject.transparent);
			}
		} 		
	}
}

/**
 * Sets default parameters to value from property file
 * @param properties property file
 */
static void setDefaultAnnotationProperties(Properties properties)
{
	// Each integer is read with a fallback and bounds: 0 to 360 for the angle, 1 to 100 for the
	// border width and 0 to 1000 for the stamp count.
	defaultAngle        = PAnnotationUtilities.getIntegerProperty("Stamp.angle", properties, DEFAULT_ANGLE, 0, 360);
	defaultBorderColor  = PAnnotationUtilities.getColorProperty("Stamp.borderColor", properties, DEFAULT_BORDER_COLOR);
	defaultBorderWidth  = PAnnotationUtilities.getIntegerProperty("Stamp.borderWidth", properties, 5, 1, 100);
	defaultFillColor    = PAnnotationUtilities.getColorProperty("Stamp.fillColor", properties, DEFAULT_FILL_COLOR);
	defaultFont         = PAnnotationUtilities.getFontProperty("Stamp.font", properties, DEFAULT_FONT);
	defaultRotate       = PAnnotationUtilities.getBooleanProperty("Stamp.rotate", properties, true);
	defaultText         = PAnnotationUtilities.getStringProperty("Stamp.text", properties, DEFAULT_TEXT);
	defaultTransparent  = PAnnotationUtilities.getBooleanProperty("Stamp.transparent", properties, true);
	defaultIsImageStamp = PAnnotationUtilities.getBooleanProperty("Stamp.imageStamp", properties, DEFAULT_IS_IMAGE_STAMP);
	// Image data and size are read only when the default is an image stamp. Otherwise both are
	// cleared.
	if (defaultIsImageStamp) {
		defaultImageData = PAnnotationUtilities.getDataProperty("Stamp.imageData", properties, DEFAULT_IMAGE_DATA);
		defaultImageSize = PAnnotationUtilities.getDimensionProperty("Stamp.imageSize", properties, DEFAULT_IMAGE_SIZE);
	} else {
		defaultImageData = null;
		defaultImageSize = null;
	}
	
	// available stamps 
	int nAvailableStamps = PAnnotationUtilities.getIntegerProperty("Stamp.availableStamps.count", properties, MIN_STAMP_COUNT, 0, MAX_STAMP_COUNT);
	// A count of 0 leaves defaultAvailableStamps as it was instead of clearing it.
	if (nAvailableStamps > 0) {
		defaultAvailableStamps = new Vector(); // create new Vector
		for (int i=1; i <= nAvailableStamps; i++) {
			StampObject stampObject = new StampObject();
			
			// get properties for this available stamp
			stampObject.stampAngle  = PAnnotationUtilities.getIntegerProperty("Stamp.availableStamps."+i+".angle", properties, 0, 0, 360);
			stampObject.borderColor = PAnnotationUtilities.getColorProperty("Stamp.availableStamps."+i+".borderColor", properties, DEFAULT_BORDER_COLOR);
			stampObject.borderWidth = PAnnotationUtilities.getIntegerProperty("Stamp.availableStamps."+i+".borderWidth", properties, 5, 1, 100);
			stampObject.fillColor   = PAnnotationUtilities.getColorProperty("Stamp.availableStamps."+i+".fillColor", properties, DEFAULT_FILL_COLOR);
			stampObject.stampFont   = PAnnotationUtilities.getFontProperty("Stamp.availableStamps."+i+".font", properties, DEFAULT_FONT);
			stampObject.stampText   = PAnnotationUtilities.getStringProperty("Stamp.availableStamps."+i+".text", properties, DEFAULT_TEXT);
			stampObject.imageStamp  = PAnnotationUtilities.getBooleanProperty("Stamp.availableStamps."+i+".imageStamp", properties, DEFAULT_IS_IMAGE_STAMP);
            if (stampObject.imageStamp) {    // get the image properties as well
                stampObject.imageURL   = PAnnotationUtilities.getStringProperty("Stamp.availableStamps."+i+".imageURL", properties, "");
    			stampObject.imageData  = PAnnotationUtilities.getDataProperty("Stamp.availableStamps."+i+".imageData", properties, DEFAULT_IMAGE_DATA);
    			stampObject.imageSize  = PAnnotationUtilities.getDimensionProperty("Stamp.availableStamps."+i+".imageSize", properties, DEFAULT_IMAGE_SIZE);
                stampObject.transparent = false;
            } else {                        // get fill opacity (transparent) property
                stampObject.imageURL    = null;
                stampObject.imageData   = null;
                stampObject.imageSize   = null;
                stampObject.transparent = PAnnotationUtilities.getBooleanProperty("Stamp.availableStamps."+i+".transparent", properties, true); 
            }
			// add the StampObject to the vector
			defaultAvailableStamps.addElement(stampObject);
		}
	}
}

/**
 * Fields are read in the order writeObject writes them: angle, text, font. Nothing else of this
 * class is written or read.
 */
private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
{
	compTable = new Hashtable();
	setStampAngle(stream.readInt());
    stampString = (String)stream.readObject();
    stampFont   = (Font)stream.readObject();
    
    setStampText(stampString);
    setFont(stampFont);
    recalculateDrawRect();
}

private void writeObject(ObjectOutputStream stream) throws IOException 
{
	stream.writeInt(getStampAngle());
    stream.writeObject(getStampText());
	stream.writeObject(getFont());
}

/** 
 * Method <code>getActionHandler()</code> returns an instance
 * of ActionHandler class and lazily creates one if null. 
 * @return ActionHandler instance
 */
private ActionHandler getActionHandler() {
	if (actionHandler == null) {
        actionHandler = new ActionHandler();     // create new instance
	}
	
	return actionHandler;
}

/**
 * Private class that handles radio button events for {@link PTextOrImagePropertiesEditor}
 * and related events that the stamp annotation is interested in.
 *
 */
private class ActionHandler implements ActionListener 
{
	public void actionPerformed(ActionEvent e) {
        PTextOrImagePropertiesEditor toipEditor = (PTextOrImagePropertiesEditor)compTable.get("Annotation.stampTextOrImage");
        JCheckBox                    transparentCheckbox = (JCheckBox)compTable.get("Annotation.transparent");
        
	    // Choosing text re-enables the transparent checkbox at its default. Choosing image clears
	    // and disables it, matching the rule in setImageStamp.
	    if (e.getSource().equals(toipEditor.getTextRadioButton())) {  // text radio row changed
	        // text radio box was selected: the transparent checkbox is enabled
            if (((JRadioButton)e.getSource()).isSelected()) {
                transparentCheckbox.setEnabled(true);
                transparentCheckbox.setSelected(defaultTransparent);
            }
	    } else if (e.getSource().equals(toipEditor.getImageRadioButton())) { // image radio row changed
	        if (((JRadioButton)e.getSource()).isSelected()) {
	            transparentCheckbox.setSelected(false);
	            transparentCheckbox.setEnabled(false);
	        }
	    }
	}
}

} //CMBStampAnnotation
