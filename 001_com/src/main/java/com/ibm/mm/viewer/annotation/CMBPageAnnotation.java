/*
 * Base page annotation that keeps a rectangle in unrotated page coordinates together with border
 * and fill style, and maps it into the current view rotation and zoom for hit testing, handle
 * drawing and repaint areas. Most property setters wrap each change in a will-change and a changed
 * notification to registered property listeners, and the changed notification also asks the owning
 * annotation set to update its views. A drag works in two steps: pointInHandle records which
 * handle was hit, then growBy or translateBy turn the view delta into a page delta, reshape the
 * rectangle and pass it to setDrawRect, which keeps it on the page. Rotation, zoom and image size
 * are transient view state that the caller supplies. Custom serialization writes only style, page,
 * type and rectangle, and rebuilds everything else through initialize.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;

public class CMBPageAnnotation implements CMBPageAnnotationInterface,
	CMBAnnotationPropertiesInterface, CMBAnnotationConstants,
	java.io.Serializable, java.awt.datatransfer.Transferable,
	java.lang.Cloneable
{
	private static final String copyright = "Licensed Materials - Property of Example\n"
			+ "Example DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n"
			+ "(c ) Copyright Example Corp.  1998, 2004.  All Rights Reserved.\n"
			+ "US Government Users Restricted Rights -\n"
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
			+ "Contract with Example Corporation\n";

	static final long serialVersionUID = 1L;
	/**
	 * Cleared by dontDraw and by setCanShow(false); while it is false, draw returns at once and
	 * isShowing reports false.
	 */
	protected transient boolean allowedToDraw = true;
	protected transient boolean showHandles = false;
	/**
	 * Index into ANN_NAMES for getName; it is 0 unless the three-argument constructor or
	 * readObject sets it.
	 */
	protected int type = 0;
	protected int pageNumber = 1;
	/**
	 * setCreationIndex sets both indices; setCurrentIndex later changes only the current one and
	 * notifies listeners.
	 */
	protected transient int creationIndex = 0;
	protected transient int currentIndex = 0;
	/**
	 * Annotation box in page coordinates of the unrotated image; views reach it through
	 * translateRotateDocRect and scaleRectangle. getDrawRect returns this object itself, and
	 * setDrawRect replaces it instead of editing it.
	 */
	private Rectangle drawRect;
	/**
	 * Both listener lists are transient and initialize creates them again, so a deserialized
	 * annotation starts with no listeners at all.
	 */
	private transient java.util.Vector annotationPropertiesListeners;
	private transient java.util.Vector annotationDefaultsListeners;
	/**
	 * Mirror flags, toggled by rotate and by growBy when a drag crosses the opposite edge; unlike
	 * most view state they are serialized.
	 */
	protected boolean invertedHorz = false;
	protected boolean invertedVert = false;
	private boolean rotateWithImage = true;
	/**
	 * The only flavor that getTransferData and isDataFlavorSupported accept; its representation
	 * class is this class.
	 */
	public static java.awt.datatransfer.DataFlavor pageAnnotationFlavor = new java.awt.datatransfer.DataFlavor(
			com.ibm.mm.viewer.annotation.CMBPageAnnotation.class,
			"Page Annotation");
	private static java.awt.datatransfer.DataFlavor[] flavors =
	{ CMBPageAnnotation.pageAnnotationFlavor };
	/**
	 * Set through setInMotion, which also asks the owning set to refresh its views.
	 */
	protected transient boolean isInMotion = false;
	protected boolean isVisibleWhileDragging = false;
	protected transient boolean applyPropertiesNow = false;
	/**
	 * Permission flags that initialize resets to true and serialization does not keep; canUpdate
	 * gates the mutating setters and the handle drawing.
	 */
	protected transient boolean canShow = true;
	protected transient boolean canHide = true;
	protected transient boolean canUpdate = true;
	protected transient boolean canDelete = true;
	/**
	 * Handle chosen by pointInHandle and read by growBy; it starts at the bottom-right handle, so
	 * a growBy with no earlier hit resizes from that corner.
	 */
	private transient int currentHandle = BOTTOM_RIGHT_HANDLE;
	/**
	 * Kept within 1..100 by setBorderWidth; it sets the border stroke width and the insets used by
	 * getFillRect and getRefreshRect.
	 */
	private int nBorderWidth = 5;
	private boolean transparent = true;
	private static final int BORDER_STROKE_CAP = BasicStroke.CAP_SQUARE;
	private static final int BORDER_STROKE_JOIN = BasicStroke.JOIN_MITER;
	/**
	 * Built lazily by getBorderStroke when null, for example after deserialization before
	 * initialize has run.
	 */
	private transient java.awt.Stroke borderStroke = null;
	/**
	 * Dashed one-unit stroke, 5 on and 5 off; initialize and getOutlineStroke build it again
	 * because deserialization leaves transient fields null.
	 */
	private transient java.awt.Stroke outlineStroke = new BasicStroke(
			(float) 1.0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, (float) 0.0,
			new float[]
			{ 5, 5 }, 0.0f);
	/**
	 * The color setters force the alpha to 130 when transparent and to 255 otherwise.
	 */
	private Color borderColor;
	private Color fillColor;
	/**
	 * Current image rotation as one of the ROTATE_ constants, set by setRotation; it selects the
	 * mapping in rotateDocRect, translateDocRect and modifyDeltas, and which image side bounds x
	 * in setDrawRect.
	 */
	private transient int iRotation = 0;
	/**
	 * annoRotation is the annotation's own turn; imageRotationWhenAnnoWasCreated is the image
	 * rotation recorded by setAnnotationRotation, which setRotation measures against.
	 */
	private transient int annoRotation = 0;
	private transient int imageRotationWhenAnnoWasCreated = 0;
	/**
	 * Zoom is iScaleNum / iScaleDeNum; both start at 1000, so the factor is 1.0. scaleRectangle
	 * multiplies page values by it and getUnscaledValue divides by it.
	 */
	private transient int iScaleNum = 1000;
	private transient int iScaleDeNum = 1000;
	/**
	 * Page size in page units; 0 means unknown, which turns off the right and bottom clamping in
	 * setDrawRect, setImageWidth and setImageHeight. rotate swaps the two on quarter turns.
	 */
	private transient int iImageHeight = 0;
	private transient int iImageWidth = 0;
	private boolean permanentlyRotating = false;
	boolean corrupt = false;
	/**
	 * Owning set; when it is non-null it is asked to update views after property, visibility and
	 * motion changes, and drawHandles checks whether it is active.
	 */
	private CMBAnnotationSet annotationSet;
	private Object handle;

	// handle is used for persistance purposes to uniquely identify the
	// annotation

	public CMBPageAnnotation()
	{
		// initialize leaves type, page number, border width, transparency and rotateWithImage
		// alone, so these keep their field initializers.
		type = 0;
		initialize();
	}

	/**
	 * Puts every transient field back to its default and creates new listener lists and a new
	 * rectangle. readObject must call it before any setter, because deserialization leaves
	 * transient fields at null, false or 0: the fire methods would find no listener list, and
	 * canUpdate would be false.
	 */
	private void initialize()
	{
		this.annotationDefaultsListeners = new Vector();
		this.annotationPropertiesListeners = new Vector();
		this.drawRect = new Rectangle();
		this.borderStroke = new BasicStroke(nBorderWidth, BORDER_STROKE_CAP,
				BORDER_STROKE_JOIN);
		this.outlineStroke = new BasicStroke((float) 1.0, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND, (float) 0.0,
				new float[]
				{ 5, 5 }, 0.0f);
		// The default colors are taken as they are, so their alpha follows the transparent flag
		// only after a color setter or setTransparent runs.
		this.borderColor = DEFAULT_BORDER_COLOR;
		this.fillColor = DEFAULT_FILL_COLOR;
		this.allowedToDraw = true;
		this.showHandles = false;
		this.creationIndex = 0;
		this.currentIndex = 0;
		this.drawRect = new Rectangle();
		this.annotationPropertiesListeners = new Vector();
		this.applyPropertiesNow = false;
		this.canShow = true;
		this.canHide = true;
		this.canUpdate = true;
		this.canDelete = true;
		this.invertedHorz = false;
		this.invertedVert = false;
		this.currentHandle = BOTTOM_RIGHT_HANDLE;
		this.isInMotion = false;
		this.iRotation = 0;
		this.annoRotation = 0;
		this.imageRotationWhenAnnoWasCreated = 0;
		this.iScaleNum = 1000;
		this.iScaleDeNum = 1000;
		this.iImageHeight = 0;
		this.iImageWidth = 0;
	}

	public CMBPageAnnotation(Rectangle r)
	{
		this();
		type = 0;
		// setDrawRect runs while the image size is still 0, so only the left and top clamping can
		// move the box, and no listener exists yet to hear the events.
		setDrawRect(r.x, r.y, r.width, r.height);
	}

	public CMBPageAnnotation(Rectangle r, int pageNumber)
	{
		this(r);
		// The page number is set after the rectangle and without any notification.
		this.pageNumber = pageNumber;
	}

	/**
	 * An annotation of a type that has no class of its own, such as a mask or a custom type.
	 */
	public CMBPageAnnotation(Rectangle r, int pageNumber, int type)
	{
		this(r, pageNumber);
		this.type = type;
	}

	/**
	 * Get annotation set for this annotation
	 * @return An annotation set instance
	 */
	public CMBAnnotationSet getAnnotationSet()
	{
		return this.annotationSet;
	}

	/**
	 * This restricted and hidden method should not be used in any other places than in CMBAnnotationSet
	 * @param annotationSet
	 */
	/* package */void setAnnotationSet(CMBAnnotationSet annotationSet)
	{
		this.annotationSet = annotationSet;
	}

	/**
	 * Get the handle of this annotation, will be used for persistance purpose
	 * to uniquely identify this annotation.
	 * @return The handle uniquely identify this annotation
	 */
	public Object getHandle()
	{
		return handle;
	}

	/**
	 * Set/define the handle to uniquely identify this annotation
	 * @param handle User defined handle
	 */
	public void setHandle(Object handle)
	{
		this.handle = handle;
	}

	public int getRotation()
	{
		return this.iRotation;
	}

	/**
	 * Any value other than the four ROTATE_ constants maps to 0 radians.
	 */
	double getRotationInRadians(int rot)
	{
		switch (rot)
		{
		case ROTATE_0:
			return Math.toRadians(0);
		case ROTATE_90:
			return Math.toRadians(90);
		case ROTATE_180:
			return Math.toRadians(180);
		case ROTATE_270:
			return Math.toRadians(270);
		default:
			return Math.toRadians(0);
		}
	}

	public void setRotation(int rot)
	{
		this.iRotation = rot;
		// This is the difference between the current image rotation and the one recorded in
		// setAnnotationRotation, folded into 0..3. Example: iRotation 3 with recorded 1 gives 2.
		// iRotation 0 with recorded 1 gives 3, one quarter turn back.
		this.annoRotation = ((iRotation - imageRotationWhenAnnoWasCreated) % 4 + 4) % 4;
	}

	/**
	 * Turns the annotation with the image by one step. On quarter turns the stored image width and
	 * height swap first, because rotateDocRect and translateDocRect below measure against the page
	 * size after the turn.
	 */
	void rotate(int rotation)
	{
		// switch width and height
		if ((rotation == ROTATE_90) || (rotation == ROTATE_270))
		{
			int i = iImageHeight;
			iImageHeight = iImageWidth;
			iImageWidth = i;
		}

		// Each quarter turn moves the pair (vertical, horizontal) one step around a cycle:
		// ROTATE_90 goes (false,false) to (false,true) to (true,true) to (true,false) and back,
		// and ROTATE_270 walks the same cycle backwards. The else-if chain matters because each
		// setter changes the flags that the next test reads, so only one step may happen per call.
		if (rotation == ROTATE_90)
		{
			if ((getInvertVertical() == false) && (getInvertHorizontal() == false))
			{
				setInvertHorizontal(true);
			}
			else if ((getInvertVertical() == true) && (getInvertHorizontal() == false))
			{
				setInvertVertical(false);
			}
			else if ((getInvertVertical() == false) && (getInvertHorizontal() == true))
			{
				setInvertVertical(true);
			}
			else if ((getInvertVertical() == true) && (getInvertHorizontal() == true))
			{
				setInvertHorizontal(false);
			}

		}
		else if (rotation == ROTATE_270)
		{
			if ((getInvertVertical() == false) && (getInvertHorizontal() == false))
			{
				setInvertVertical(true);
			}
			else if ((getInvertVertical() == true) && (getInvertHorizontal() == false))
			{
				setInvertHorizontal(true);
			}
			else if ((getInvertVertical() == false) && (getInvertHorizontal() == true))
			{
				setInvertHorizontal(false);
			}
			else if ((getInvertVertical() == true) && (getInvertHorizontal() == true))
			{
				setInvertVertical(false);
			}
		}
		else if (rotation == ROTATE_180)
		{
			// A half turn mirrors both ways at once, so both flags flip.
			setInvertVertical(!getInvertVertical());
			setInvertHorizontal(!getInvertHorizontal());
		}

		Rectangle newDrawRect;
		// When the annotation turns with the image the whole box is mapped, and its width and
		// height swap on quarter turns; otherwise only its center moves and the size stays the
		// same.
		if (rotateWithImage && canBePermanentlyRotated())
			newDrawRect = rotateDocRect(drawRect, rotation);
		else
			// translate without rotation (preserve width height for
			// horizontal/vertical invertion)
			newDrawRect = translateDocRect(drawRect, rotation);

		// Going through setDrawRect fires the change events and clamps the result to the page.
		setDrawRect(newDrawRect.x, newDrawRect.y, newDrawRect.width, newDrawRect.height);

	}

	/**
	 * Can be permanently rotated.
	 */
	protected boolean canBePermanentlyRotated()
	{
		// Default implementation. If you derive from this class, this method
		// can
		// be overridden to return false, if needed.
		return true;
	}

	/**
	 * Records rot as the annotation's own turn and stores the current image rotation as the base
	 * that a later setRotation measures against.
	 */
	public void setAnnotationRotation(int rot)
	{
		firePropertiesWillChangeEvent();
		this.annoRotation = rot;
		this.imageRotationWhenAnnoWasCreated = iRotation;
		firePropertiesChangeEvent();
	}

	public int getAnnotationRotation()
	{

		return this.annoRotation;
	}

	int getScaleNum()
	{
		return iScaleNum;
	}

	public void setScaleNum(int sn)
	{
		iScaleNum = sn;
	}

	int getScaleDeNum()
	{
		return iScaleDeNum;
	}

	void setScaleDeNum(int sdn)
	{
		iScaleDeNum = sdn;
	}

	public boolean getRotateWithImage()
	{
		return rotateWithImage;
	}

	public void setRotateWithImage(boolean b)
	{
		firePropertiesWillChangeEvent();
		this.rotateWithImage = b;
		firePropertiesChangeEvent();
	}

	/**
	 * Rebuilds the stroke from nBorderWidth if the transient field is null.
	 */
	java.awt.Stroke getBorderStroke()
	{
		if (this.borderStroke == null)
			this.borderStroke = new BasicStroke(nBorderWidth,
					BORDER_STROKE_CAP, BORDER_STROKE_JOIN);

		return this.borderStroke;
	}

	/**
	 * Define the borderwidth of this annotation
	 * @param width The borderwidth you want to start with
	 */
	public void setBorderWidth(int width)
	{
		// A locked annotation ignores the call silently, and no events are fired.
		if (canUpdate() == false)
			return;

		// Widths out of range are clamped, not rejected: 0 becomes 1 and 250 becomes 100.
		if (width < 1)
			width = 1;

                if (width > 100)
                    width = 100;
                
		firePropertiesWillChangeEvent();

		this.nBorderWidth = width;
		// The stroke is rebuilt so that getBorderStroke matches the new width.
		this.borderStroke = new BasicStroke(nBorderWidth, BORDER_STROKE_CAP,
				BORDER_STROKE_JOIN);

		firePropertiesChangeEvent();
	}

	public int getImageHeight()
	{
		return iImageHeight;
	}

	public int getImageWidth()
	{
		return iImageWidth;
	}
	
	/**
	 * Stores the height and, when it is known, pulls the box origin back onto the page. At
	 * ROTATE_0 or ROTATE_180 the height bounds y; at a quarter turn the page is sideways, so the
	 * height bounds x instead. Example: height 800, rotation 0 and drawRect.y 900 give y 800.
	 */
	public void setImageHeight(int h)
	{
		iImageHeight = h;
		if ((iRotation == CMBPageAnnotationInterface.ROTATE_0) || (iRotation == CMBPageAnnotationInterface.ROTATE_180))
		{
		 if(iImageHeight > 0 && drawRect.y > iImageHeight)
			setDrawRect(drawRect.x, iImageHeight, drawRect.width, drawRect.height);
		}
		else
		{
		 if(iImageHeight > 0 && drawRect.x > iImageHeight)
				setDrawRect(iImageHeight, drawRect.y, drawRect.width, drawRect.height);
			
		}
	}
	
	/**
	 * Mirror of setImageHeight: at ROTATE_0 or ROTATE_180 the width bounds x, and at a quarter
	 * turn it bounds y. Example: width 1000, rotation 90 and drawRect.y 1200 give y 1000.
	 */
	public void setImageWidth(int w)
	{
		iImageWidth = w;

		if ((iRotation == CMBPageAnnotationInterface.ROTATE_0) || (iRotation == CMBPageAnnotationInterface.ROTATE_180))
		{
	       	 if(iImageWidth > 0 && drawRect.x > iImageWidth)
			 setDrawRect(iImageWidth, drawRect.y, drawRect.width, drawRect.height);
		}
		else
		{
			 if(iImageWidth> 0 && drawRect.y > iImageWidth)
					 setDrawRect(drawRect.x, iImageWidth, drawRect.width, drawRect.height);
			
		}
		
	}
	
	public int getBorderWidth()
	{
		return nBorderWidth;
	}

	public boolean getInvertHorizontal()
	{
		return invertedHorz;
	}

	public boolean getInvertVertical()
	{
		return invertedVert;
	}

	/**
	 * Unlike growBy, which flips invertedHorz directly, this setter notifies listeners.
	 */
	public void setInvertHorizontal(boolean invertH)
	{
		firePropertiesWillChangeEvent();
		invertedHorz = invertH;
		firePropertiesChangeEvent();
	}

	public void setInvertVertical(boolean invertV)
	{
		firePropertiesWillChangeEvent();
		invertedVert = invertV;
		firePropertiesChangeEvent();
	}

	/**
	 * Builds the dashed stroke again if deserialization left it null.
	 */
	protected java.awt.Stroke getOutlineStroke()
	{
		if (outlineStroke == null)
			this.outlineStroke = new BasicStroke((float) 1.0, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND, (float) 0.0,
					new float[]
					{ 5, 5 }, 0.0f);

		return this.outlineStroke;
	}

	public boolean getTransparent()
	{
		return transparent;
	}

	/**
	 * Applies the current colors again after the flag changes so their alpha follows it: 130 when
	 * transparent, 255 when opaque. Each color setter fires its own pair of events inside the
	 * outer pair.
	 */
	public void setTransparent(boolean bTrans)
	{
		if (canUpdate() == false)
			return;

		firePropertiesWillChangeEvent();

		transparent = bTrans;
		setBorderColor(getBorderColor());
		setFillColor(getFillColor());

		firePropertiesChangeEvent();
	}

	public Color getBorderColor()
	{
		return this.borderColor;
	}

	public void setPageNumber(int page)
	{
		pageNumber = page;
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	/**
	 * Maps with the current image rotation.
	 */
	protected Rectangle rotateDocRect(Rectangle toRotate)
	{

		return this.rotateDocRect(toRotate, this.getRotation());
	}

	/**
	 * Maps a rectangle from unrotated page coordinates onto the page turned by the given step,
	 * working on its edges. Example for ROTATE_90 with image width 1000: edges left 100, top 50,
	 * right 300, bottom 150 become left 850, top 100, right 950, bottom 300, so a 200 by 100 box
	 * becomes 100 by 200. An unknown rotation keeps the copied edges.
	 */
	private Rectangle rotateDocRect(Rectangle toRotate, int rotation)
	{
		PMFCRect mfctoRotate = new PMFCRect(toRotate);
		PMFCRect mfctmpRect = new PMFCRect(toRotate);

		switch (rotation)
		{
		case ROTATE_0:
			mfctmpRect.left = mfctoRotate.left;
			mfctmpRect.right = mfctoRotate.right;
			mfctmpRect.top = mfctoRotate.top;
			mfctmpRect.bottom = mfctoRotate.bottom;
			break;
		case ROTATE_90:
			mfctmpRect.left = getImageWidth() - mfctoRotate.bottom;
			mfctmpRect.top = mfctoRotate.left;
			mfctmpRect.right = getImageWidth() - mfctoRotate.top;
			mfctmpRect.bottom = mfctoRotate.right;
			break;
		case ROTATE_180:
			mfctmpRect.left = getImageWidth() - mfctoRotate.right;
			mfctmpRect.top = getImageHeight() - mfctoRotate.bottom;
			mfctmpRect.right = getImageWidth() - mfctoRotate.left;
			mfctmpRect.bottom = getImageHeight() - mfctoRotate.top;
			break;
		case ROTATE_270:
			mfctmpRect.left = mfctoRotate.top;
			mfctmpRect.top = getImageHeight() - mfctoRotate.right;
			mfctmpRect.right = mfctoRotate.bottom;
			mfctmpRect.bottom = getImageHeight() - mfctoRotate.left;
			break;
		default:
			break;
		}

		return mfctmpRect.toJavaRect();
	}

	/**
	 * Translates with the current image rotation.
	 */
	protected Rectangle translateDocRect(Rectangle toRotate)
	{
		return translateDocRect(toRotate, this.getRotation());
	}

	/**
	 * Translate without rotation (preserve width height for horizontal/vertical
	 * invertion if user does not want to preserve the initial aspect ratio)
	 */
	protected Rectangle translateDocRect(Rectangle oldRect, int rotation)
	{
		// Use center to check how things moved.
		int oldAnnotationCenterX = drawRect.x + drawRect.width / 2;
		int oldAnnotationCenterY = drawRect.y + drawRect.height / 2;

		// The offset always comes from drawRect's center, even when oldRect is a handle or a grown
		// box, so every rectangle shifts by the same amount as the annotation. Example:
		// iImageWidth 1000 and drawRect (100,50,200,100) with center (200,100); at ROTATE_90 the
		// center goes to (900,200), so drawRect moves to (800,150) and keeps its size of 200 by
		// 100.
		int newAnnotationCenterX = oldAnnotationCenterX;
		int newAnnotationCenterY = oldAnnotationCenterY;

		switch (rotation)
		{
		case ROTATE_90:
			newAnnotationCenterX = iImageWidth - oldAnnotationCenterY;
			newAnnotationCenterY = oldAnnotationCenterX;
			break;
		case ROTATE_180:
			newAnnotationCenterX = iImageWidth - oldAnnotationCenterX;
			newAnnotationCenterY = iImageHeight - oldAnnotationCenterY;
			break;
		case ROTATE_270:
			newAnnotationCenterX = oldAnnotationCenterY;
			newAnnotationCenterY = iImageHeight - oldAnnotationCenterX;
			break;
		default:
			break;
		}

		Rectangle newRect = new Rectangle(oldRect.x - oldAnnotationCenterX
				+ newAnnotationCenterX, oldRect.y - oldAnnotationCenterY
				+ newAnnotationCenterY, oldRect.width, oldRect.height);
		return newRect;
	}

	/**
	 * Maps with the current image rotation; used by hit testing, handle drawing and the repaint
	 * area.
	 */
	protected Rectangle translateRotateDocRect(Rectangle toRotate)
	{
		return translateRotateDocRect(toRotate, this.getRotation());
	}

	/**
	 * Rotates the rectangle with the image if rotateWithImage is set,
	 * otherwise only translates it.
	 */
	private Rectangle translateRotateDocRect(Rectangle oldRect, int rotation)
	{
		if (rotateWithImage)
			return rotateDocRect(oldRect, rotation);
		else
			// translate without rotation (preserve width height for
			// horizontal/vertical invertion)
			return translateDocRect(oldRect, rotation);
	}

	/**
	 * Only the red, green and blue of c are kept; the alpha is replaced by 130 or 255 from the
	 * transparent flag. c must not be null.
	 */
	public void setBorderColor(Color c)
	{
		if (canUpdate() == false)
			return;

		firePropertiesWillChangeEvent();

		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		int a = transparent ? 130 : 255;
		this.borderColor = new Color(r, g, b, a);
		firePropertiesChangeEvent();
	}

	public Color getFillColor()
	{

		return this.fillColor;
	}

	/**
	 * Same alpha rule as setBorderColor: the caller's alpha is replaced.
	 */
	public void setFillColor(Color c)
	{
		if (canUpdate() == false)
			return;

		firePropertiesWillChangeEvent();

		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		int a = transparent ? 130 : 255;
		this.fillColor = new Color(r, g, b, a);
		firePropertiesChangeEvent();
	}

	/**
	 * Get the font for this annotation.
	 * @return null, as there is no default font
	 * @see java.awt.Font
	 */
	public Font getFont()
	{
		return null; // - no default font
	}

	/**
	 * Define the font for this annotation, here you can hand over the
	 * font(style) name and size to be used. Will be ignored if not relevant
	 * @param font A java.awt.Font
	 * @see java.awt.Font
	 */
	public void setFont(Font font)
	{
	}

	public int getType()
	{
		return this.type;
	}

	/**
	 * A type outside ANN_NAMES raises an index exception, which is caught, and the class name is
	 * returned instead.
	 */
	public String getName()
	{
		try
		{
			return ANN_NAMES[this.type];
		}
		catch (Exception e)
		{
			return this.getClass().getName();
		}
	}

	public void setInMotion(boolean inMotion)
	{
		this.isInMotion = inMotion;
		// Every time we set annotation in motion, we update views
		if (annotationSet != null)
			annotationSet.updateViews(this);
	}

	public boolean getInMotion()
	{
		return this.isInMotion;
	}

	public void setApplyNow(boolean now)
	{
		applyPropertiesNow = now;
	}

	public boolean getApplyNow()
	{
		return applyPropertiesNow;
	}

	public void setVisibleWhileDragging(boolean visible)
	{
		isVisibleWhileDragging = visible;
	}

	public boolean getVisibleWhileDragging()
	{
		return isVisibleWhileDragging;
	}

	/**
	 * Hides the annotation whatever canHide says and asks the owning set to refresh.
	 */
	public void dontDraw()
	{
		allowedToDraw = false;
		// Update the views so the hidden annotation disappears from them
		if (annotationSet != null)
			annotationSet.updateViews(this);
	}

	/**
	 * Does nothing, not even a view update, when canShow is false.
	 */
	public void pleaseDraw()
	{
		if (canShow())
		{
			allowedToDraw = true;
			// Update the views so the annotation appears in them
			if (annotationSet != null)
				annotationSet.updateViews(this);
		}
	}

	/**
	 * Tests the bounding box, which includes a handle size on every side, mapped into the current
	 * rotation but not scaled, so p must be in rotated page units.
	 */
	public boolean contains(Point p)
	{
		// uses boudaries
		return translateRotateDocRect(getBoundingRect()).contains(p);
	}

	/**
	 * Keeps the origin and goes through setDrawRect, so the clamping and events apply.
	 */
	protected void resizeDrawRect(int newWidth, int newHeight)
	{
		setDrawRect(drawRect.x, drawRect.y, newWidth, newHeight);
	}

	/**
	 * Stores the box and then adjusts only x and y so that part of the annotation stays on the
	 * page; width and height are never changed. Listeners get a will-change before the change and
	 * a changed after it, and the changed event also updates views.
	 */
	protected void setDrawRect(int x, int y, int width, int height)
	{
		firePropertiesWillChangeEvent();
		// Stored first because getContainingRect, which the checks use, reads drawRect.
		drawRect = new Rectangle(x, y, width, height);

		Rectangle containingRect = getContainingRect();

		// Check if annotation is inside the page

		int maxwidth, maxheight;

		// At a quarter turn the page is sideways, so the horizontal limit is the image height and
		// the vertical limit the width.
		if ((iRotation == CMBPageAnnotationInterface.ROTATE_0)
				|| (iRotation == CMBPageAnnotationInterface.ROTATE_180))
		{
			maxwidth = iImageWidth;
			maxheight = iImageHeight;
		}
		else
		{
			maxwidth = iImageHeight;
			maxheight = iImageWidth;
		}

		// If the annotation is completely left of the left boundary... Then
		// move x towards right boundary
		if (containingRect.x + containingRect.width < 0)
		{
			// Example: x -300 with width 100 puts the right edge at -200, so x becomes -100 and
			// the right edge lands on 0.
			x -= (containingRect.x + containingRect.width);
		}

		// If the annotation is completely below the top boundary then move y
		// towards bottom boundary
		if (containingRect.y + containingRect.height < 0)
		{
			y -= (containingRect.y + containingRect.height);
		}

		// Now make sure that the annotation cannot be moved out of the image to the bottom right
		if (iImageWidth > 0 && iImageHeight > 0)
		{
			// If the annotation is outside the right boundary
			// Then x must be moved left
			if (containingRect.x > maxwidth)
			{
				// Example: maxwidth 1000 and x 1200 give x 1000, so the left edge sits on the
				// page's right edge. If the image size is unknown these checks are skipped.
				x -= containingRect.x - maxwidth;
			}
			// If the annotation is outside the bottom boundary
			// Then y must be moved up
			if (containingRect.y > maxheight)
			{
				y -= containingRect.y - maxheight;
			}
		}
		// Replaces the box again, now with the corrected origin.
		drawRect = new Rectangle(x, y, width, height);

		this.firePropertiesChangeEvent();
	}

	/**
	 * dx and dy come in view directions; modifyDeltas turns them into page directions, then
	 * setDrawRect keeps the moved box on the page. The call is ignored when updates are not
	 * allowed.
	 */
	public void translateBy(int dx, int dy)
	{
		if (canUpdate() == false)
			return;

		Point delta = new Point(dx, dy);
		modifyDeltas(delta);

		dx = delta.x;
		dy = delta.y;

		setDrawRect(drawRect.x + dx, drawRect.y + dy, drawRect.width,
				drawRect.height);
	}

	/**
	 * Screen area to repaint: drawRect grown by the larger of half the border and one unscaled
	 * handle size on each side, mapped into the current rotation, scaled to the zoom and then
	 * grown 4 more. Example at scale 1.0 with border 6: both margins are max(3,5) = 5, so a 200 by
	 * 100 box becomes 210 by 110 and then 218 by 118.
	 */
	public Rectangle getRefreshRect()
	{
		Rectangle refRect = new Rectangle(drawRect);

		int xdifference = Math.max(nBorderWidth / 2, getUnscaledValue(getDefaultHandleWidth()));
		int ydifference = Math.max(nBorderWidth / 2, getUnscaledValue(getDefaultHandleHeight()));

		// adjust for border width to ensure enclosing rectangle
		refRect.grow(xdifference, ydifference);

		Rectangle scaledRefRect = scaleRectangle(translateRotateDocRect(refRect));
		scaledRefRect.grow(4, 4); // fudge factor!
		return scaledRefRect;
	}

	/**
	 * Extends the containing box by one unscaled handle size on every side, so the handles placed
	 * at its edges sit just outside the annotation. Example at scale 1.0: (100,50,200,100) becomes
	 * (95,45,210,110).
	 */
	Rectangle getBoundingRect()
	{
		Rectangle containingRect = getContainingRect();
		Rectangle boundingRect = new Rectangle(containingRect.x
				- getUnscaledValue(getDefaultHandleWidth()), containingRect.y
				- getUnscaledValue(getDefaultHandleHeight()),
				containingRect.width + 2 * getUnscaledValue(getDefaultHandleWidth()),
				containingRect.height + 2 * getUnscaledValue(getDefaultHandleHeight()));
		return boundingRect;
	}

	/**
	 * Returns drawRect itself; setDrawRect clamps against it and getBoundingRect grows it.
	 */
	Rectangle getContainingRect()
	{
		return getDrawRect();
	}

	public Rectangle getDrawRect()
	{
		return drawRect;
	}

	/**
	 * View orientation without zoom; drawSelectionBox outlines it.
	 */
	public Rectangle getAnnoDrawRect()
	{
		return translateRotateDocRect(drawRect);
	}

	/**
	 * Interior inside the border: the origin moves in by half the border rounded up, and the size
	 * shrinks by the whole border. Example: border 5 gives offset 3 and size minus 5; border 4
	 * gives offset 2 and size minus 4. The result is mapped into the current rotation.
	 */
	protected Rectangle getFillRect()
	{
		Rectangle fillRect = new Rectangle();

		fillRect.x = drawRect.x;
		fillRect.y = drawRect.y;
		fillRect.height = drawRect.height;
		fillRect.width = drawRect.width;

		int offset = (nBorderWidth / 2 + (nBorderWidth % 2 == 0 ? 0 : 1));

		fillRect.x += offset;
		fillRect.y += offset;
		fillRect.width -= nBorderWidth;
		fillRect.height -= nBorderWidth;

		return translateRotateDocRect(fillRect);
	}

	/**
	 * Handle size before getUnscaledValue divides it by the zoom.
	 */
	protected int getDefaultHandleWidth()
	{
		return 5;
	}

	protected int getDefaultHandleHeight()
	{
		return 5;
	}

	int getCurrentHandleType()
	{
		return currentHandle;
	}

	void setCurrentHandleType(int handleType)
	{
		currentHandle = handleType;
	}

	// Interface to hook up annotation properties change listeners

	public void addAnnotationPropertiesListener(
			CMBAnnotationPropertiesListener apl)
	{
		// Listeners already in the list are not added twice.
		if (annotationPropertiesListeners.contains(apl) == false)
			annotationPropertiesListeners.addElement(apl);
	}

	/**
	 * Returns before the view update when no listener is registered, so without listeners this
	 * method never refreshes views. The count is read once, so a listener added during the loop is
	 * not called this round.
	 */
	public void firePropertiesChangeEvent()
	{
		int size = annotationPropertiesListeners.size();
		if (size <= 0)
			return;

		for (int i = 0; i < size; i++)
		{
			CMBAnnotationPropertiesListener apl = (CMBAnnotationPropertiesListener) annotationPropertiesListeners
					.elementAt(i);
			apl.handleAnnPropChangedEvent(this);
		}

		// Every time a property change event has been fired then update view
		if (annotationSet != null)
			annotationSet.updateViews(this);
	}

	/**
	 * Sent before each change, while listeners can still read the old state; it never updates
	 * views.
	 */
	public void firePropertiesWillChangeEvent()
	{
		int size = annotationPropertiesListeners.size();
		if (size <= 0)
			return;

		for (int i = 0; i < size; i++)
		{
			CMBAnnotationPropertiesListener apl = (CMBAnnotationPropertiesListener) annotationPropertiesListeners
					.elementAt(i);
			apl.handleAnnPropWillChangeEvent(this); // Pass on
		}
	}

	/**
	 * Unlike the properties list, this one does not filter duplicates.
	 */
	void addAnnotationDefaultsChangedListener(
			CMBAnnotationDefaultsChangedListener listener)
	{
		annotationDefaultsListeners.addElement(listener);
	}

	void removeAnnotationDefaultsChangedListener(
			CMBAnnotationDefaultsChangedListener listener)
	{
		annotationDefaultsListeners.removeElement(listener);
	}

	/**
	 * Builds one event carrying the given class and hands it to each defaults listener in order.
	 */
	void fireCMBAnnotationDefaultsChangedEvent(Class annotationClassName)
	{
		CMBAnnotationDefaultsChangedEvent e = new CMBAnnotationDefaultsChangedEvent(
				this, annotationClassName);

		for (int i = 0; i < annotationDefaultsListeners.size(); i++)
		{
			CMBAnnotationDefaultsChangedListener l = (CMBAnnotationDefaultsChangedListener) annotationDefaultsListeners
					.elementAt(i);
			l.annotationDefaultsChanged(e);
		}
	}

	/**
	 * The base drawing shows only the handles, and only when drawing is allowed and the handles
	 * are switched on.
	 */
	public void draw(Graphics2D g2)
	{
		if (allowedToDraw == false)
			return;

		if (showHandles)
			drawHandles(g2);

	}

	public void drawOutline(Graphics2D g2)
	{
	}

	public boolean handlesShowing()
	{
		return showHandles;
	}

	public void showHandles(boolean showHandles)
	{
		this.showHandles = showHandles;
	}

	/**
	 * Each handle rectangle is one unscaled handle size square inside the bounding box: corner
	 * handles at its corners, edge handles centered on its sides. Example at scale 1.0 with
	 * bounding box (95,45,210,110): the top handle gets x = 95 + 105 - 2 = 198 and y = 45.
	 */
	private Rectangle getTopHandleRect()
	{
		Rectangle boundingRect = getBoundingRect();
		Rectangle rectTop = new Rectangle(
				getUnscaledValue(getDefaultHandleWidth()),
				getUnscaledValue(getDefaultHandleHeight()));
		rectTop.x = boundingRect.x + (boundingRect.width / 2 - getUnscaledValue(getDefaultHandleWidth()) / 2);
		rectTop.y = boundingRect.y;
		return rectTop;
	}

	private Rectangle getBottomHandleRect()
	{
		Rectangle boundingRect = getBoundingRect();
		Rectangle rectBottom = new Rectangle(
				getUnscaledValue(getDefaultHandleWidth()),
				getUnscaledValue(getDefaultHandleHeight()));
		rectBottom.x = boundingRect.x + (boundingRect.width / 2 - getUnscaledValue(getDefaultHandleWidth()) / 2);
		// Bottom handles end flush with the bounding box's lower edge.
		rectBottom.y = boundingRect.y + boundingRect.height - getUnscaledValue(getDefaultHandleHeight());
		return rectBottom;
	}

	private Rectangle getLeftHandleRect()
	{
		Rectangle boundingRect = getBoundingRect();
		Rectangle rectLeft = new Rectangle(
				getUnscaledValue(getDefaultHandleWidth()),
				getUnscaledValue(getDefaultHandleHeight()));
		rectLeft.x = boundingRect.x;
		rectLeft.y = boundingRect.y + (boundingRect.height / 2 - getUnscaledValue(getDefaultHandleHeight()) / 2);
		return rectLeft;
	}

	private Rectangle getRightHandleRect()
	{
		Rectangle boundingRect = getBoundingRect();
		Rectangle rectRight = new Rectangle(
				getUnscaledValue(getDefaultHandleWidth()),
				getUnscaledValue(getDefaultHandleHeight()));
		// Right handles end flush with the bounding box's right edge.
		rectRight.x = boundingRect.x + boundingRect.width - getUnscaledValue(getDefaultHandleWidth());
		rectRight.y = boundingRect.y + (boundingRect.height / 2 - getUnscaledValue(getDefaultHandleHeight()) / 2);
		return rectRight;
	}

	private Rectangle getTopLeftHandleRect()
	{
		Rectangle boundingRect = getBoundingRect();
		Rectangle rectTopLeft = new Rectangle(
				getUnscaledValue(getDefaultHandleWidth()),
				getUnscaledValue(getDefaultHandleHeight()));
		rectTopLeft.x = boundingRect.x;
		rectTopLeft.y = boundingRect.y;
		return rectTopLeft;
	}

	private Rectangle getTopRightHandleRect()
	{
		Rectangle boundingRect = getBoundingRect();
		Rectangle rectTopRight = new Rectangle(
				getUnscaledValue(getDefaultHandleWidth()),
				getUnscaledValue(getDefaultHandleHeight()));
		rectTopRight.x = boundingRect.x + boundingRect.width - getUnscaledValue(getDefaultHandleWidth());
		rectTopRight.y = boundingRect.y;
		return rectTopRight;
	}

	private Rectangle getBottomLeftHandleRect()
	{
		Rectangle boundingRect = getBoundingRect();
		Rectangle rectBottomLeft = new Rectangle(
				getUnscaledValue(getDefaultHandleWidth()),
				getUnscaledValue(getDefaultHandleHeight()));
		rectBottomLeft.x = boundingRect.x;
		rectBottomLeft.y = boundingRect.y + boundingRect.height - getUnscaledValue(getDefaultHandleHeight());
		return rectBottomLeft;
	}

	private Rectangle getBottomRightHandleRect()
	{
		Rectangle boundingRect = getBoundingRect();
		Rectangle rectBottomRight = new Rectangle(
				getUnscaledValue(getDefaultHandleWidth()),
				getUnscaledValue(getDefaultHandleHeight()));
		rectBottomRight.x = boundingRect.x + boundingRect.width - getUnscaledValue(getDefaultHandleWidth());
		rectBottomRight.y = boundingRect.y + boundingRect.height - getUnscaledValue(getDefaultHandleHeight());
		return rectBottomRight;
	}

	/**
	 * Checks the eight handles in a fixed order, bottom-right first, and stops at the first hit,
	 * which it records in currentHandle for growBy. Each hit box takes only the origin of the
	 * mapped handle and is one unit wider and taller, so a point on the far edge still counts. On
	 * a miss currentHandle keeps its old value.
	 */
	public boolean pointInHandle(Point p)
	{
		int scaledWidth = getUnscaledValue(getDefaultHandleWidth()) + 1;
		int scaledHeight = getUnscaledValue(getDefaultHandleHeight()) + 1;

		Rectangle rotatedRect;
		rotatedRect = translateRotateDocRect(getBottomRightHandleRect());

		if (new Rectangle(rotatedRect.x, rotatedRect.y, scaledWidth,
				scaledHeight).contains(p))
		{
			currentHandle = BOTTOM_RIGHT_HANDLE;
			return true;
		}

		rotatedRect = translateRotateDocRect(getTopHandleRect());

		if (new Rectangle(rotatedRect.x, rotatedRect.y, scaledWidth,
				scaledHeight).contains(p))
		{
			currentHandle = TOP_HANDLE;
			return true;
		}

		rotatedRect = translateRotateDocRect(getBottomHandleRect());
		if (new Rectangle(rotatedRect.x, rotatedRect.y, scaledWidth,
				scaledHeight).contains(p))
		{
			currentHandle = BOTTOM_HANDLE;
			return true;
		}

		rotatedRect = translateRotateDocRect(getLeftHandleRect());
		if (new Rectangle(rotatedRect.x, rotatedRect.y, scaledWidth,
				scaledHeight).contains(p))
		{
			currentHandle = LEFT_HANDLE;
			return true;
		}

		rotatedRect = translateRotateDocRect(getRightHandleRect());
		if (new Rectangle(rotatedRect.x, rotatedRect.y, scaledWidth,
				scaledHeight).contains(p))
		{
			currentHandle = RIGHT_HANDLE;
			return true;
		}

		rotatedRect = translateRotateDocRect(getBottomLeftHandleRect());

		if (new Rectangle(rotatedRect.x, rotatedRect.y, scaledWidth,
				scaledHeight).contains(p))
		{
			currentHandle = BOTTOM_LEFT_HANDLE;
			return true;
		}

		rotatedRect = translateRotateDocRect(getTopRightHandleRect());
		if (new Rectangle(rotatedRect.x, rotatedRect.y, scaledWidth,
				scaledHeight).contains(p))
		{
			currentHandle = TOP_RIGHT_HANDLE;
			return true;
		}

		rotatedRect = translateRotateDocRect(getTopLeftHandleRect());
		if (new Rectangle(rotatedRect.x, rotatedRect.y, scaledWidth,
				scaledHeight).contains(p))
		{
			currentHandle = TOP_LEFT_HANDLE;
			return true;
		}

		return false;
	}

	/**
	 * With rotateWithImage the handle index moves on two places per quarter turn, modulo 8.
	 * Example: at ROTATE_90 handle 3 becomes 5, and at ROTATE_270 handle 3 becomes 1. Without
	 * rotateWithImage the index comes back unchanged.
	 */
	int getCurrentHandleCursorType(int handleType)
	{
		if (rotateWithImage == false)
			return handleType;

		switch (this.getRotation())
		{
		case CMBPageAnnotationInterface.ROTATE_90:
			handleType = (handleType + 2) % 8;
			break;
		case CMBPageAnnotationInterface.ROTATE_180:
			handleType = (handleType + 4) % 8;
			break;
		case CMBPageAnnotationInterface.ROTATE_270:
			handleType = (handleType + 6) % 8;
			break;
		default:
			break;
		}
		return handleType;
	}

	public String getPropertiesGroupTitle()
	{
		String title = new String();
		title = CMBPageAnnotationInterface.ANN_NAMES[this.getType()] + " Settings";
		return title;
	}

	/**
	 * Uses whatever color and stroke the caller has set on g.
	 */
	protected void drawSelectionBox(Graphics2D g)
	{
		g.draw(getAnnoDrawRect());
	}

	/**
	 * A locked annotation gets only a selection box, and an annotation in an inactive set gets
	 * nothing. Otherwise each handle is filled white one unit inside its square, then outlined in
	 * black with a default stroke, and the caller's color and stroke are put back at the end.
	 */
	protected void drawHandles(Graphics2D g)
	{
		if (canUpdate() == false)
		{
			drawSelectionBox(g);
			return;
		}

		if (getAnnotationSet() != null && getAnnotationSet().isActive() == false)
			return;

		Rectangle rotatedLeft = translateRotateDocRect(getLeftHandleRect());
		Rectangle rotatedRight = translateRotateDocRect(getRightHandleRect());
		Rectangle rotatedTop = translateRotateDocRect(getTopHandleRect());
		Rectangle rotatedBottom = translateRotateDocRect(getBottomHandleRect());
		Rectangle rotatedBottomRight = translateRotateDocRect(getBottomRightHandleRect());
		Rectangle rotatedBottomLeft = translateRotateDocRect(getBottomLeftHandleRect());
		Rectangle rotatedTopRight = translateRotateDocRect(getTopRightHandleRect());
		Rectangle rotatedTopLeft = translateRotateDocRect(getTopLeftHandleRect());

		int scaledWidth = getUnscaledValue(getDefaultHandleWidth());
		int scaledHeight = getUnscaledValue(getDefaultHandleHeight());

		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();

		// fill in white to allow it to be seen on black background
		g.setColor(Color.white);

		// fill handles in white
		int fillWidth = scaledWidth - 2;
		// Example: handle size 5 gives a 3 by 3 fill starting one unit in, leaving room for the
		// black outline.
		int fillHeight = scaledHeight - 2;
		g.fillRect(rotatedLeft.x + 1, rotatedLeft.y + 1, fillWidth, fillHeight);
		g.fillRect(rotatedRight.x + 1, rotatedRight.y + 1, fillWidth,
				fillHeight);
		g.fillRect(rotatedTop.x + 1, rotatedTop.y + 1, fillWidth, fillHeight);
		g.fillRect(rotatedBottom.x + 1, rotatedBottom.y + 1, fillWidth,
				fillHeight);
		g.fillRect(rotatedBottomRight.x + 1, rotatedBottomRight.y + 1,
				fillWidth, fillHeight);
		g.fillRect(rotatedBottomLeft.x + 1, rotatedBottomLeft.y + 1, fillWidth,
				fillHeight);
		g.fillRect(rotatedTopRight.x + 1, rotatedTopRight.y + 1, fillWidth,
				fillHeight);
		g.fillRect(rotatedTopLeft.x + 1, rotatedTopLeft.y + 1, fillWidth,
				fillHeight);

		// Draw handles in Black
		g.setColor(Color.black);
		g.setStroke(new BasicStroke());

		g.drawRect(rotatedLeft.x, rotatedLeft.y, scaledWidth, scaledHeight);
		g.drawRect(rotatedRight.x, rotatedRight.y, scaledWidth, scaledHeight);
		g.drawRect(rotatedTop.x, rotatedTop.y, scaledWidth, scaledHeight);
		g.drawRect(rotatedBottom.x, rotatedBottom.y, scaledWidth, scaledHeight);
		g.drawRect(rotatedBottomRight.x, rotatedBottomRight.y, scaledWidth,
				scaledHeight);
		g.drawRect(rotatedBottomLeft.x, rotatedBottomLeft.y, scaledWidth,
				scaledHeight);
		g.drawRect(rotatedTopRight.x, rotatedTopRight.y, scaledWidth,
				scaledHeight);
		g.drawRect(rotatedTopLeft.x, rotatedTopLeft.y, scaledWidth,
				scaledHeight);

		// Reset color and stroke to their original values
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}

	/**
	 * Turns a drag vector from view directions into page directions for the current rotation and
	 * writes it back into the same Point. Example: at ROTATE_90 a drag of (10,0) becomes (0,-10),
	 * at ROTATE_270 it becomes (0,10), and at ROTATE_180 both parts change sign.
	 */
	protected void modifyDeltas(Point deltasContainer)
	{
		int dx = deltasContainer.x;
		int dy = deltasContainer.y;
		int temp;

		switch (getRotation())
		{
		case ROTATE_90:
			temp = dy;
			dy = -dx;
			dx = temp;
			break;
		case ROTATE_180:
			dx = -dx;
			dy = -dy;
			break;
		case ROTATE_270:
			temp = dy;
			dy = dx;
			dx = -temp;
			break;
		default:
			break;
		}

		deltasContainer.x = dx;
		deltasContainer.y = dy;
	}

	/**
	 * Resizes from the handle in currentHandle. With rotateWithImage the page-direction delta
	 * moves the dragged edges directly. Without it the raw view delta changes width and height,
	 * and the origin is shifted by amounts taken from the change of half the size, chosen per
	 * rotation. If the box turns inside out it is normalized and flipped, then setDrawRect applies
	 * the result. Ignored when updates are not allowed.
	 */
	public void growBy(int dx, int dy)
	{
		if (canUpdate() == false)
			return;

		Point delta = new Point(dx, dy);
		modifyDeltas(delta);

		// grow it by dx, dy
		Rectangle newDrawRect = (Rectangle) drawRect.clone();

		// Handle moves depending on which handle we are currently dragging.
		switch (currentHandle)
		{
		// With rotateWithImage the top edge moves by delta.y and the height shrinks by the same
		// amount, so the bottom edge stays where it was.
		case 0: // TOP_HANDLE = 0;
		{
			if (rotateWithImage == true)
			{
				newDrawRect.y += delta.y;
				newDrawRect.height = newDrawRect.height - delta.y;
			}
			else
			{ // without rotating image => scaling shall be done like in viewer
				int oldHeight = newDrawRect.height;

				newDrawRect.height = newDrawRect.height - dy;

				// deltaCenterY is the change of half the height under integer division. Example:
				// height 100 dragged with dy -10 becomes 110, so deltaCenterY = 55 - 50 = 5, and
				// at ROTATE_90 both x and y drop by 5.
				int deltaCenterY = newDrawRect.height / 2 - oldHeight / 2;

				if (iRotation == CMBPageAnnotationInterface.ROTATE_0)
				{
					newDrawRect.y += dy;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_90)
				{
					newDrawRect.x -= deltaCenterY;
					newDrawRect.y -= deltaCenterY;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_180)
				{
					// nothing to do
				}
				else
				{
					// CMBPageAnnotationInterface.ROTATE_270
					newDrawRect.x += deltaCenterY;
					newDrawRect.y -= deltaCenterY;
				}
			}
			break;
		}

		case 1: // TOP_RIGHT_HANDLE = 1;
		{
			if (rotateWithImage == true)
			{
				newDrawRect.y += delta.y;
				newDrawRect.width += delta.x;
				newDrawRect.height = newDrawRect.height - delta.y;
			}
			else
			{ // without rotating image => scaling shall be done like in viewer
				int oldWidth = newDrawRect.width;
				int oldHeight = newDrawRect.height;

				newDrawRect.width += dx;
				newDrawRect.height = newDrawRect.height - dy;

				// Both half-size changes are needed here because the corner changes width and
				// height at once.
				int deltaCenterX = newDrawRect.width / 2 - oldWidth / 2;
				int deltaCenterY = newDrawRect.height / 2 - oldHeight / 2;

				if (iRotation == CMBPageAnnotationInterface.ROTATE_0)
				{
					newDrawRect.y += dy;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_90)
				{
					newDrawRect.x -= deltaCenterY;
					newDrawRect.y -= deltaCenterY;
					newDrawRect.y -= deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_180)
				{
					newDrawRect.x -= dx;
				}
				else
				{
					// CMBPageAnnotationInterface.ROTATE_270
					newDrawRect.x += deltaCenterY;
					newDrawRect.y -= deltaCenterY;
					newDrawRect.y += deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
			}
			break;
		}

		case 2: // RIGHT_HANDLE = 2;
		{
			if (rotateWithImage == true)
			{
				newDrawRect.width += delta.x;
			}
			else
			{ // without rotating image => scaling shall be done like in viewer
				int oldWidth = newDrawRect.width;

				newDrawRect.width += dx;

				int deltaCenterX = newDrawRect.width / 2 - oldWidth / 2;

				if (iRotation == CMBPageAnnotationInterface.ROTATE_0)
				{
					// nothing to shift
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_90)
				{
					newDrawRect.y -= deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_180)
				{
					newDrawRect.x -= dx;
				}
				else
				{
					// CMBPageAnnotationInterface.ROTATE_270
					newDrawRect.y += deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
			}
			break;
		}

		// Example at ROTATE_180 without rotateWithImage: width 100 and dx 10 give width 110, and x
		// drops by 10.
		case 3: // BOTTOM_RIGHT_HANDLE = 3;
		{
			if (rotateWithImage == true)
			{
				newDrawRect.width += delta.x;
				newDrawRect.height += delta.y;
			}
			else
			{ // without rotating image => scaling shall be done like in viewer
				int oldWidth = newDrawRect.width;
				int oldHeight = newDrawRect.height;

				newDrawRect.width += dx;
				newDrawRect.height += dy;

				int deltaCenterX = newDrawRect.width / 2 - oldWidth / 2;
				int deltaCenterY = newDrawRect.height / 2 - oldHeight / 2;

				if (iRotation == CMBPageAnnotationInterface.ROTATE_0)
				{
					// nothing to shift
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_90)
				{
					newDrawRect.y -= deltaCenterX;
					newDrawRect.x -= deltaCenterX;
					newDrawRect.x += deltaCenterY;
					newDrawRect.y -= deltaCenterY;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_180)
				{
					newDrawRect.x -= dx;
					newDrawRect.y -= dy;
				}
				else
				{
					// CMBPageAnnotationInterface.ROTATE_270
					newDrawRect.y += deltaCenterX;
					newDrawRect.x -= deltaCenterX;
					newDrawRect.x -= deltaCenterY;
					newDrawRect.y -= deltaCenterY;
				}
			}
			break;
		}

		case 4: // BOTTOM_HANDLE = 4;
		{
			if (rotateWithImage == true)
			{
				newDrawRect.height += delta.y;
			}
			else
			{ // without rotating image => scaling shall be done like in viewer
				int oldHeight = newDrawRect.height;

				newDrawRect.height += dy;

				int deltaCenterY = newDrawRect.height / 2 - oldHeight / 2;

				if (iRotation == CMBPageAnnotationInterface.ROTATE_0)
				{
					// nothing to shift
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_90)
				{
					newDrawRect.x += deltaCenterY;
					newDrawRect.y -= deltaCenterY;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_180)
				{
					newDrawRect.y -= dy;
				}
				else
				{
					// CMBPageAnnotationInterface.ROTATE_270
					newDrawRect.x -= deltaCenterY;
					newDrawRect.y -= deltaCenterY;
				}
			}
			break;
		}

		case 5: // BOTTOM_LEFT_HANDLE = 5;
		{
			if (rotateWithImage == true)
			{
				newDrawRect.x += delta.x;
				newDrawRect.width -= delta.x;
				newDrawRect.height += delta.y;
			}
			else
			{ // without rotating image => scaling shall be done like in viewer
				int oldWidth = newDrawRect.width;
				int oldHeight = newDrawRect.height;

				newDrawRect.width -= dx;
				newDrawRect.height += dy;

				int deltaCenterX = newDrawRect.width / 2 - oldWidth / 2;
				int deltaCenterY = newDrawRect.height / 2 - oldHeight / 2;

				if (iRotation == CMBPageAnnotationInterface.ROTATE_0)
				{
					newDrawRect.x += dx;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_90)
				{
					newDrawRect.x += deltaCenterY;
					newDrawRect.y -= deltaCenterY;
					newDrawRect.y += deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_180)
				{
					newDrawRect.y -= dy;
				}
				else
				{
					// CMBPageAnnotationInterface.ROTATE_270
					newDrawRect.x -= deltaCenterY;
					newDrawRect.y -= deltaCenterY;
					newDrawRect.y -= deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
			}
			break;
		}

		// With rotateWithImage the left edge moves and the width takes up the difference, so the
		// right edge stays fixed.
		case 6: // LEFT_HANDLE = 6;
		{
			if (rotateWithImage == true)
			{
				newDrawRect.x += delta.x;
				newDrawRect.width -= delta.x;
			}
			else
			{ // without rotating image => scaling shall be done like in viewer
				int oldWidth = newDrawRect.width;

				newDrawRect.width -= dx;

				int deltaCenterX = newDrawRect.width / 2 - oldWidth / 2;

				if (iRotation == CMBPageAnnotationInterface.ROTATE_0)
				{
					newDrawRect.x += dx;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_90)
				{
					newDrawRect.y += deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_180)
				{
					// nothing to shift
				}
				else
				{
					// CMBPageAnnotationInterface.ROTATE_270
					newDrawRect.y -= deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
			}
			break;
		}

		case 7: // TOP_LEFT_HANDLE = 7;
		{
			if (rotateWithImage == true)
			{
				newDrawRect.x += delta.x;
				newDrawRect.y += delta.y;
				newDrawRect.width -= delta.x;
				newDrawRect.height -= delta.y;
			}
			else
			{ // without rotating image => scaling shall be done like in viewer
				int oldWidth = newDrawRect.width;
				int oldHeight = newDrawRect.height;

				newDrawRect.width -= dx;
				newDrawRect.height -= dy;

				int deltaCenterX = newDrawRect.width / 2 - oldWidth / 2;
				int deltaCenterY = newDrawRect.height / 2 - oldHeight / 2;

				if (iRotation == CMBPageAnnotationInterface.ROTATE_0)
				{
					newDrawRect.y += dy;
					newDrawRect.x += dx;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_90)
				{
					newDrawRect.x -= deltaCenterY;
					newDrawRect.y -= deltaCenterY;
					newDrawRect.y += deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
				else if (iRotation == CMBPageAnnotationInterface.ROTATE_180)
				{
					// nothing to shift
				}
				else
				{
					// CMBPageAnnotationInterface.ROTATE_270
					newDrawRect.x += deltaCenterY;
					newDrawRect.y -= deltaCenterY;
					newDrawRect.y -= deltaCenterX;
					newDrawRect.x -= deltaCenterX;
				}
			}
			break;
		}

		default:
			break;
		}

		// Check if the handle is offscreen (x+width < 0 or canvas coordinate)
		int left = newDrawRect.x;
		int right = left + newDrawRect.width;
		int top = newDrawRect.y;
		int bottom = top + newDrawRect.height;

		// A negative width means the drag went past the opposite side. The edges swap so the width
		// is positive again, invertedHorz toggles directly without events, and the handle held
		// becomes its mirror. Example: x 100, width 20, right handle dragged by -50 gives left 100
		// and right 70, hence x 70, width 30 and LEFT_HANDLE.
		if (left > right)
		{ // only happens if handle goes past left handle
			invertedHorz = !invertedHorz;

			// normalize the rectangle
			int nTemp = left;
			left = right;
			right = nTemp;
			setOppositeHandleAsCurrent(true);
		}

		// Same normalization for a negative height, toggling invertedVert and mirroring the handle
		// top to bottom.
		if (top > bottom)
		{ // only happens if handle goes past top handle
			invertedVert = !invertedVert;

			// normalize the rectangle
			int nTemp = top;
			top = bottom;
			bottom = nTemp;
			setOppositeHandleAsCurrent(false);
		}

		newDrawRect.x = left;
		newDrawRect.width = right - left;
		newDrawRect.y = top;
		newDrawRect.height = bottom - top;

		// invals the area between the old position and the new position so it
		// redraws it
		setDrawRect(newDrawRect.x, newDrawRect.y, newDrawRect.width,
				newDrawRect.height);
	}

	/**
	 * Maps the current handle to its mirror across the vertical axis when bHoriz is true, and
	 * across the horizontal axis otherwise. Handles with no counterpart on that axis, such as
	 * TOP_HANDLE for a horizontal flip, raise IllegalArgumentException; any other value is left as
	 * it is.
	 */
	private void setOppositeHandleAsCurrent(boolean bHoriz)
	{
		// flip handles
		if (bHoriz == true)
		{
			switch (currentHandle)
			{
			case CMBPageAnnotationInterface.TOP_HANDLE:
                                throw new IllegalArgumentException("cannot be TOP_HANDLE and horz");
			case CMBPageAnnotationInterface.TOP_RIGHT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.TOP_LEFT_HANDLE;
				break;
			case CMBPageAnnotationInterface.RIGHT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.LEFT_HANDLE;
				break;
			case CMBPageAnnotationInterface.BOTTOM_RIGHT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.BOTTOM_LEFT_HANDLE;
				break;
			case CMBPageAnnotationInterface.BOTTOM_HANDLE:
                                throw new IllegalArgumentException("cannot be BOTTOM_HANDLE and horz");
			case CMBPageAnnotationInterface.BOTTOM_LEFT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.BOTTOM_RIGHT_HANDLE;
				break;
			case CMBPageAnnotationInterface.LEFT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.RIGHT_HANDLE;
				break;
			case CMBPageAnnotationInterface.TOP_LEFT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.TOP_RIGHT_HANDLE;
				break;
			default:
				break;
			}
		}
		else
		{
			switch (currentHandle)
			{
			case CMBPageAnnotationInterface.TOP_HANDLE:
				currentHandle = CMBPageAnnotationInterface.BOTTOM_HANDLE;
				break;
			case CMBPageAnnotationInterface.TOP_RIGHT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.BOTTOM_RIGHT_HANDLE;
				break;
			case CMBPageAnnotationInterface.RIGHT_HANDLE:
                                throw new IllegalArgumentException("cannot be RIGHT_HANDLE and vertical flipp at same time!");
			case CMBPageAnnotationInterface.BOTTOM_RIGHT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.TOP_RIGHT_HANDLE;
				break;
			case CMBPageAnnotationInterface.BOTTOM_HANDLE:
				currentHandle = CMBPageAnnotationInterface.TOP_HANDLE;
				break;
			case CMBPageAnnotationInterface.BOTTOM_LEFT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.TOP_LEFT_HANDLE;
				break;
			case CMBPageAnnotationInterface.LEFT_HANDLE:
                                throw new IllegalArgumentException("cannot be LEFT_HANDLE and vertical flipp at same time!");
			case CMBPageAnnotationInterface.TOP_LEFT_HANDLE:
				currentHandle = CMBPageAnnotationInterface.BOTTOM_LEFT_HANDLE;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Scales the given rectangle in place and returns the same object, cutting each value toward
	 * zero. Example: scale 1500/1000 turns (10,10,5,5) into (15,15,7,7).
	 */
	protected Rectangle scaleRectangle(Rectangle toScale)
	{
		double scaler = ((double) getScaleNum() / (double) getScaleDeNum());
		toScale.x = (int) (toScale.x * scaler);
		toScale.y = (int) (toScale.y * scaler);
		toScale.width = (int) (toScale.width * scaler);
		toScale.height = (int) (toScale.height * scaler);
		return toScale;
	}

	/**
	 * Divides by the zoom and cuts toward zero. Example: scale 2000/1000 turns a handle size of 5
	 * into 2.
	 */
	int getUnscaledValue(int value)
	{
		double scaler = (double) getScaleDeNum() / (double) getScaleNum();
		value = (int) (value * scaler);
		return value;
	}

	/**
	 * Also resets the current index to the creation index, without notifying listeners.
	 */
	void setCreationIndex(int index)
	{
		this.creationIndex = index;
		currentIndex = creationIndex;
	}

	public int getCreationIndex()
	{
		return creationIndex;
	}

	public void setCurrentIndex(int index)
	{
		firePropertiesWillChangeEvent();
		this.currentIndex = index;
		firePropertiesChangeEvent();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	private void UnScalePoint(Point p)
	{
		double scaler = (double) getScaleNum() / 1000.0;
		p.x = (int) (p.x * scaler);
		p.y = (int) (p.y * scaler);
	}

	public javax.swing.JPanel getPropertiesPanel()
	{
		return null;
	}

	/**
	 * Only UPDATE_DEFAULTS_WITH_GUI has an effect: it announces changed defaults for the runtime
	 * class of this object.
	 */
	public void updateValues(int action)
	{
		if (action == UPDATE_DEFAULTS_WITH_GUI)
			fireCMBAnnotationDefaultsChangedEvent(this.getClass());
	}

	public void handlePropertyChange(String s, JComponent o, int action)
	{
	}

	public void addPropertyComponent(String propertyName, JComponent component)
	{
	}


	public CMBPropertiesPanel getAnnotationPropertiesPanel()
	{
		return null;
	}

	/**
	 * Reads the values in exactly the order writeObject writes them, so any change to one must be
	 * made to the other.
	 */
	private void readObject(java.io.ObjectInputStream stream)
			throws java.io.IOException, ClassNotFoundException
	{
		initialize(); // Always initialize first

		type = stream.readInt();
		setPageNumber(stream.readInt());
		// Goes through setBorderWidth, so the stored width is clamped to 1..100 and the border
		// stroke is rebuilt.
		setBorderWidth(stream.readInt());

		// Border color
		int red = stream.readInt();
		int green = stream.readInt();
		int blue = stream.readInt();
		int alpha = stream.readInt();
		// The colors are set directly with their stored alpha, but setTransparent below applies
		// them again and replaces the alpha with 130 or 255.
		this.borderColor = new java.awt.Color(red, green, blue, alpha);
		// Fill color
		int r = stream.readInt();
		int g = stream.readInt();
		int b = stream.readInt();
		int a = stream.readInt();
		this.fillColor = new java.awt.Color(r, g, b, a);
		// Bounding rectangle
		int x = stream.readInt();
		int y = stream.readInt();
		int width = stream.readInt();
		int height = stream.readInt();
		// Rotation and image size are still at their initialized values of 0, so only the left and
		// top clamping applies here.
		setDrawRect(x, y, width, height);
		setTransparent(stream.readBoolean());
		setRotateWithImage(stream.readBoolean());
		setVisibleWhileDragging(stream.readBoolean());
		setInvertHorizontal(stream.readBoolean());
		setInvertVertical(stream.readBoolean());
	}

	/**
	 * Writes only type, page, border width, both colors with alpha, the rectangle and five flags.
	 * Handle, annotation set, indices, rotation, zoom, image size and the corrupt and
	 * permanent-rotation flags are not written.
	 */
	private void writeObject(java.io.ObjectOutputStream stream)
			throws java.io.IOException
	{
		stream.writeInt(getType());
		stream.writeInt(getPageNumber());
		stream.writeInt(getBorderWidth());
		// Border color
		stream.writeInt(getBorderColor().getRed());
		stream.writeInt(getBorderColor().getGreen());
		stream.writeInt(getBorderColor().getBlue());
		// Alpha
		stream.writeInt(getBorderColor().getAlpha());
		// Fill color
		stream.writeInt(getFillColor().getRed());
		stream.writeInt(getFillColor().getGreen());
		stream.writeInt(getFillColor().getBlue());
		// Alpha
		stream.writeInt(getFillColor().getAlpha());
		// Bounding rectangle
		stream.writeInt(getDrawRect().x);
		stream.writeInt(getDrawRect().y);
		stream.writeInt(getDrawRect().width);
		stream.writeInt(getDrawRect().height);
		//
		stream.writeBoolean(getTransparent());
		stream.writeBoolean(getRotateWithImage());
		stream.writeBoolean(getVisibleWhileDragging());
		stream.writeBoolean(getInvertHorizontal());
		stream.writeBoolean(getInvertVertical());
	}

	public synchronized Object getTransferData(
			java.awt.datatransfer.DataFlavor flavor)
			throws java.awt.datatransfer.UnsupportedFlavorException,
			java.io.IOException
	{
		// The transfer hands over this object itself, not a copy, so sender and receiver share it.
		if (flavor.equals(CMBPageAnnotation.pageAnnotationFlavor))
			return this;
		else
			throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
	}

	// This method returns an array that contains all of the
	// DataFlavor objects that this object supports.
	public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors()
	{
		return flavors;
	}

	// This method returns a boolean indicating whether a
	// specified DataFlavor can be used to extract data from
	// the current data object.
	public boolean isDataFlavorSupported(
			java.awt.datatransfer.DataFlavor flavor)
	{
		return flavor.equals(CMBPageAnnotation.pageAnnotationFlavor);

	}

	/**
	 * super.clone copies every field as it is; only drawRect gets its own Rectangle, because
	 * getDrawRect hands out the field and a caller could change it in place.
	 */
	public Object clone()
	{
		try
		{
			CMBPageAnnotation a = (CMBPageAnnotation) super.clone();
			a.drawRect = (Rectangle) drawRect.clone();
			return a;
		}
		catch (CloneNotSupportedException cnse)
		{
			// This should never happen. Since we're Cloneable
			// But Java requires that CloneNotSupported be thrown.
			return null;
		}
	}

	public boolean canShow()
	{
		return canShow;
	}

	public boolean canHide()
	{
		return canHide;
	}

	public boolean canUpdate()
	{
		return canUpdate;
	}

	public boolean canDelete()
	{
		return canDelete;
	}

	public void setCanDelete(boolean delete)
	{
		canDelete = delete;
	}

	public void setCanShow(boolean show)
	{
		// Also sets allowedToDraw, so show permission hides or shows the annotation at once,
		// without a view update.
		canShow = show;
		allowedToDraw = canShow;
	}

	public void setCanHide(boolean hide)
	{
		canHide = hide;
		// Make sure hidden annotations are shown if we can't hide them
		// any longer
		if (canHide == false)
			allowedToDraw = true;
	}

	/**
	 * When false, the color, border, transparency, translateBy and growBy calls do nothing, and
	 * drawHandles draws only the selection box.
	 */
	public void setCanUpdate(boolean update)
	{
		canUpdate = update;
	}

	/**
	 * Clears the rectangle, strokes and colors; geometry, drawing and color methods cannot be used
	 * afterwards, although the strokes would be rebuilt by their getters.
	 */
	public void dispose()
	{
		drawRect = null;
		borderStroke = null;
		outlineStroke = null;
		borderColor = null;
		fillColor = null;
	}

	public String toString()
	{
		return new String("[Annotation:" + getName() + " ,page:" + pageNumber
				+ " ,drawRect:" + drawRect + " ,fillColor:" + fillColor
				+ " ,borderColor:" + borderColor + "]");
	}

	/**
	 * Copies style from another annotation, and each setter notifies listeners on its own. Colors
	 * are set before setTransparent, which then applies them again with the alpha for the new
	 * flag. When updates are locked, colors, border width and transparency are skipped, while
	 * annotation rotation, drag visibility and rotateWithImage are still copied.
	 */
	public void updatePropertiesFrom(CMBPageAnnotation newValues)
	{
		setAnnotationRotation(newValues.getAnnotationRotation());

		setBorderColor(newValues.getBorderColor());
		setFillColor(newValues.getFillColor());
		
		setBorderWidth(newValues.getBorderWidth());

		setVisibleWhileDragging(newValues.getVisibleWhileDragging());
		setTransparent(newValues.getTransparent());
		setRotateWithImage(newValues.getRotateWithImage());
	}

	static void getDefaultAnnotationProperties(Properties properties)
	{
	}

	static void setDefaultAnnotationProperties(Properties properties)
	{
	}

	/*************************************************************************************
	 * @param permanentlyRotating to indicate if overlay is to be permanently
	 *        rotated. Its not to be applied to overlays if they already have
	 *        the right rotation.
	 */
	public void setPermanentlyRotating(boolean permanentlyRotating)
	{
		this.permanentlyRotating = permanentlyRotating;
	}

	/*************************************************************************************
	 * @return boolean to indicate if overlay is to be permanently rotated.
	 */
	public boolean getPermanentlyRotating()
	{
		return permanentlyRotating;
	}

	public boolean isCorrupt()
	{
		return corrupt;
	}

	public void setCorrupt(boolean corrupt)
	{
		this.corrupt = corrupt;
	}
	
	public boolean isShowing()
	{
		// Reports allowedToDraw, which dontDraw, pleaseDraw, setCanShow and setCanHide change.
		return this.allowedToDraw;
	}

}
