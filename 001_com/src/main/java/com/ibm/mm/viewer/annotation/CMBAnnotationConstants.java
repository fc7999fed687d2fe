/*
 * Shared constant pool for the annotation package. It holds numeric codes for annotation types,
 * view modes, resize handles and their cursor images, rotation steps, privilege checks and update
 * directions, plus default colors, widths and flags. Several groups run parallel by index, such as
 * the handle codes and HANDLE_CURSOR, so changing one means checking the other.
 */
package com.ibm.mm.viewer.annotation;

import java.awt.Color;
import java.awt.Point;

/**
 * Constants 
 */
public interface CMBAnnotationConstants {
	/*****************************************************************
	 * Annotation types
	 ****************************************************************/
	public static final int ANN_UNKNOWN = 0;
	/**
	 * Built-in drawable type codes run contiguously from 1 to 10, after ANN_UNKNOWN at 0.
	 */
	public static final int ANN_ARROW = 1;
	public static final int ANN_CIRCLE = 2;
	public static final int ANN_HIGHLIGHT = 3;
	public static final int ANN_LINE = 4;
	public static final int ANN_NOTE = 5;
	public static final int ANN_PEN = 6;
	public static final int ANN_RECT = 7;
	public static final int ANN_STAMP = 8;
	public static final int ANN_TEXT = 9;
	public static final int ANN_MASK = 10;

	/**
	 * Erase and area-select sit at 20 and 21, apart from the drawable types, so a range check over
	 * 1 to 10 does not include them.
	 */
	public static final int ANN_ERASE = 20;
	public static final int ANN_SELECT_AREA = 21;

	/**
	 * This value lies above every built-in code listed here, so values from 100 up cannot collide
	 * with them.
	 */
	public static final int START_CUSTOM_TYPE = 100;
	// Annotation names, indexed by annotation type
	public static final String[] ANN_NAMES =
		{
			PAnnotationUtilities.getMessage("Annotation.unknown"),
			PAnnotationUtilities.getMessage("Annotation.arrow"),
			PAnnotationUtilities.getMessage("Annotation.circle"),
			PAnnotationUtilities.getMessage("Annotation.highlight"),
			PAnnotationUtilities.getMessage("Annotation.line"),
			PAnnotationUtilities.getMessage("Annotation.note"),
			PAnnotationUtilities.getMessage("Annotation.pen"),
			PAnnotationUtilities.getMessage("Annotation.rect"),
			PAnnotationUtilities.getMessage("Annotation.stamp"),
			PAnnotationUtilities.getMessage("Annotation.text"),
			};

		
	/******************************************************************
	 * Modes for Annotation View
	 *****************************************************************/
	public static final int DRAG_RESIZE = 1;
	/**
	 * Each mode has its own value from 1 to 5. IDLE sits in the middle at 3, so the numbers imply
	 * no sequence of states.
	 */
	public static final int DRAG_MOVE = 2;
	public static final int IDLE = 3;
	public static final int INSERTING_ANNOTATION = 4;
	public static final int DELETING_ANNOTATION = 5;

	/******************************************************************
	 *  Mouse Events
	 ******************************************************************/
	public static final int DOUBLE_CLICK = 2;

	/******************************************************************
	 *  Scale Factor
	 ******************************************************************/
	 public static final int IIDSP_PAGE_SCALE_FACTOR = 1000;

	/*****************************************************************
	 *  Handle Constants
	 ****************************************************************/
	public static final int HANDLE_WIDTH = 5;
	/**
	 * Handles are squares, 5 units on a side.
	 */
	public static final int HANDLE_HEIGHT = 5;


	/*****************************************************************
	 *  Text Attribute Constants
	 ****************************************************************/
	 public static final int TEXT_OFFSET = 5;


	/*****************************************************************
	 *  Java2D Alpha Channel Weight Constants
	 ****************************************************************/
	 public static final int TRANSPARENT_ALPHA = 130;
	 /**
	  * Alpha uses the 0 to 255 scale: 130 gives about 51% opacity (130 / 255), while 255 is fully
	  * opaque.
	  */
	 public static final int OPAQUE_ALPHA = 255;

	/*****************************************************************
	 *  Note Annotation Constants
	 ****************************************************************/
	 public	static final String[] NOTE_FONTS =
					{ "Arial", "Arial Unicode MS", "Courier New",
										"Times New Roman" };

	 /**
	  * Font sizes are packed in one comma-separated string, 8 to 26 in steps of 2. Callers must
	  * split on commas and parse each entry, giving ten sizes.
	  */
	 public static final String NOTE_SIZES = "8,10,12,14,16,18,20,22,24,26";

	/*****************************************************************
	 *  Handle Resizing Cursor Array
	 ****************************************************************/

	public static final String[] HANDLE_CURSOR =
		{ "ResizeTB_cur.gif",
		  "ResizeLDiagL_cur.gif",
		  "ResizeLR_cur.gif",
		  "ResizeLDiagR_cur.gif",
		  "ResizeTB_cur.gif",
		  "ResizeLDiagL_cur.gif",
		  "ResizeLR_cur.gif",
		  "ResizeLDiagR_cur.gif",
		  "AnnSelectMove_cur.gif",
		  "AnnSelect_cur.gif"
		 };

	/**
	 * Handle codes double as indexes into HANDLE_CURSOR, going clockwise from the top. TOP_HANDLE
	 * 0 maps to ResizeTB_cur.gif, and the opposite BOTTOM_HANDLE 4 maps to the same image.
	 */
	public static final int TOP_HANDLE = 0;
	public static final int TOP_RIGHT_HANDLE = 1;
	public static final int RIGHT_HANDLE = 2;
	public static final int BOTTOM_RIGHT_HANDLE = 3;
	public static final int BOTTOM_HANDLE = 4;
	public static final int BOTTOM_LEFT_HANDLE = 5;
	public static final int LEFT_HANDLE = 6;
	public static final int TOP_LEFT_HANDLE = 7;
	/**
	 * MOVE_CURSOR 8 and DEFAULT_CURSOR 9 are the last two HANDLE_CURSOR entries, and CURSOR_COUNT
	 * 10 equals that array's length.
	 */
	public static final int MOVE_CURSOR = 8;
	public static final int DEFAULT_CURSOR = 9;
	public static final int CURSOR_COUNT = 10;

	/*****************************************************************
	 *  Cursor Hotspot Points
	 ****************************************************************/
	public static final Point HANDLE_HOTSPOT =
			new Point(9, 9);

	/**
	 * The move and default cursors use hotspot (2,2), while the resize handles use (9,9).
	 */
	public static final Point MOVE_CURSOR_HOTSPOT = new Point (2,2);
	public static final Point DEFAULT_CURSOR_HOTSPOT = new Point (2,2);

	/**
	 * New annotations start with zero width and height.
	 */
	public static final int INITIAL_ANN_WIDTH  = 0;
	public static final int INITIAL_ANN_HEIGHT = 0;

	/******************************************************************
	 * Constants used in update methods
	 *****************************************************************/
	public static final int UPDATE_ANN_WITH_GUI  = 101;
	/**
	 * These are six distinct codes from 101 to 106, pairing the annotation, the GUI and the
	 * defaults in each direction.
	 */
	public static final int UPDATE_GUI_WITH_ANN = 102;
	public static final int UPDATE_DEFAULTS_WITH_ANN = 103;
	public static final int UPDATE_ANN_WITH_DEFAULTS = 104;
	public static final int UPDATE_GUI_WITH_DEFAULTS = 105;
	public static final int UPDATE_DEFAULTS_WITH_GUI = 106;

	/******************************************************************
	 *  Image rotation values
	 ******************************************************************/
	public static final int IIOV_ROTATE_0   = 0;
	/**
	 * Rotation is counted in quarter turns, not degrees: IIOV_ROTATE_270 is 3, meaning 3 x 90.
	 */
	public static final int IIOV_ROTATE_90  = 1;
	public static final int IIOV_ROTATE_180 = 2;  
	public static final int IIOV_ROTATE_270 = 3;  
   
	/******************************************************************
	 *  Annotation Privilege Identifiers
	 ******************************************************************/
	 public static final int PRIV_VIEW_ANNOTATION   = 7;
	 /**
	  * The privilege codes are neither contiguous nor ordered (7, 8, 62, 50), so treat them as
	  * identifiers, not a range.
	  */
	 public static final int PRIV_CREATE_ANNOTATION = 8;
	 public static final int PRIV_DELETE_ANNOTATION = 62;
	 public static final int PRIV_UPDATE_ANNOTATION = 50;

	/******************************************************************
	 * Default value of minimum and maximum border width for 
     * Annotations
	 ******************************************************************/
	 public static final int MIN_BORDER_WIDTH = 1;
	 /**
	  * Border width bounds are 1 and 100; angle bounds are 0 and 360.
	  */
	 public static final int MAX_BORDER_WIDTH = 100;
	 public static final int MIN_ANGLE = 0;
	 public static final int MAX_ANGLE = 360;
	 public static final String UP = "up";
	 public static final String DOWN = "down";
	 public static final String RIGHT = "right";
	 public static final String LEFT = "left";
	 public static final int DISTANCE = 5;

		/******************************************************************
	 * Default value of transparent color, opaque color,
	 * visible when down flag, transparency flag, rotate with image
         * flag for Annotations.
	 ******************************************************************/
	 public static final Color DEFAULT_BORDER_COLOR =
									new Color(255, 0, 0, TRANSPARENT_ALPHA);


	 /**
	  * Light cyan fill with the same alpha of 130 as the default border color, so both defaults
	  * are semi-transparent.
	  */
	 public static final Color DEFAULT_FILL_COLOR =
									new Color(153, 255, 255, TRANSPARENT_ALPHA);
	 /**
	  * The default width of 5 lies between MIN_BORDER_WIDTH and MAX_BORDER_WIDTH.
	  */
	 public static final int DEFAULT_BORDER_WIDTH = 5;
	 public static final boolean DEFAULT_VWD = false;
	 public static final boolean DEFAULT_TRANSPARENCY = true;
	 /**
	  * These two flags hold opposite values, true and false, for the same rotate-with-image
	  * setting.
	  */
	 public static final boolean DEFAULT_ROTATE_WITH_IMAGE = true;
	 public static final boolean DEFAULT_DONT_ROTATE_WITH_IMAGE = false;
}
