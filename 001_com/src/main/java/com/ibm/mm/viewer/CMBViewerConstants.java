/*
 * Shared int and String constants for the viewer classes, grouped by topic: rotation, modes,
 * change types posted to view listeners, print and OCR status, zoom fits, privileges, font
 * settings, layouts and dialog names. An implementing class such as CMBViewerToolbar reads them
 * unqualified, while PAddBookmarkAction qualifies them when it passes PRIVILEGE_MODIFY_BOOKMARKS
 * to getPrivilege. Int values repeat across groups (1 is ROTATE_90, CHANGETYPE_PAGE, FIT_WIDTH and
 * more), so a bare int has meaning only together with its group.
 */
package com.ibm.mm.viewer;

/**
 * 
 * Internal constants for the ContentViewer classes. 
 *
 */
public interface CMBViewerConstants
{
	//
	// Rotation constants.
	//
	public static final int ROTATE_0   = 0;
	/**
	 * Values count quarter turns, so the value times 90 gives the angle in the name: ROTATE_270 is
	 * 3, and 3 × 90 = 270.
	 */
	public static final int ROTATE_90  = 1;
	public static final int ROTATE_180 = 2;
	public static final int ROTATE_270 = 3;

	//
	// Resources needed during initialization.
	//
 	public static final int DEFAULT_PAGE_NUMBER						=   1;
 	/**
 	 * A new document defaults to page 0 while the general default is page 1, so code choosing a
 	 * start page must pick the matching constant.
 	 */
 	public static final int NEW_DOC_DEFAULT_PAGE_NUMBER			=   0;
	public static final int DEFAULT_DISPLAY_RESOLUTION				=  96;

	//
	// Modes.
	//
	public static final int ANNO_EDIT_MODE         = 111;
	/**
	 * Modes start at 111, above every other int constant here, so a mode value cannot be mistaken
	 * for a rotation, change type or fit value.
	 */
	public static final int SELECT_AREA_MODE		= 112;
	public static final int SELECT_TEXT_MODE        = 113;

	//
	// Magic numbers.
	//
	public static final double DEFAULT_ZOOM_FACTOR = 1;

	//
	// Document modification types for posting updates to view listeners.
	//
	public static final int CHANGETYPE_UNKNOWN		= 0;
	
	/**
	 * Change types run without gaps from 0 to 27, so a new type takes 28 to stay unique within
	 * this group.
	 */
	public static final int CHANGETYPE_PAGE			= 1;
	public static final int CHANGETYPE_PAGECNT		= 2;
	public static final int CHANGETYPE_ROTATE		= 3;
	public static final int CHANGETYPE_INVERT		= 4;
	public static final int CHANGETYPE_ENHANCE		= 5;
	public static final int CHANGETYPE_ADD_ANN		= 6;
	public static final int CHANGETYPE_MOD_ANN		= 7;
	public static final int CHANGETYPE_DEL_ANN		= 8;
	public static final int CHANGETYPE_SCALE		= 9;
	public static final int CHANGETYPE_MODE_ANN		= 10;
	public static final int CHANGETYPE_MODE_AREA	= 11;

	public static final int CHANGETYPE_PAGES_SELECTED		= 12;
	public static final int CHANGETYPE_PAGES_MODIFIED		= 13;
	public static final int CHANGETYPE_PAGES_DELETED		= 14;
	public static final int CHANGETYPE_PAGES_ADDED			= 15;
	public static final int CHANGETYPE_PAGES_MOVED			= 16;
	public static final int CHANGETYPE_VIEWABLE_PAGES_CHANGED	= 17;
	public static final int CHANGETYPE_PAGES_COPIED         = 18;
	public static final int CHANGETYPE_BALANCE				= 19;
	public static final int CHANGETYPE_TEXT_SELECTED		= 20;

	public static final int CHANGETYPE_HIT_HIGHLIGHT    = 21;
	public static final int CHANGETYPE_BOOKMARKS        = 22;
	public static final int CHANGETYPE_PAGE_OCR			= 23;
	public static final int CHANGETYPE_DOCUMENT_OCR		= 24;
	public static final int CHANGETYPE_OCR_CANCEL		= 25;
	public static final int CHANGETYPE_PAGE_TEXT		= 26;
	public static final int CHANGETYPE_DOCUMENT_TEXT	= 27;
		
	// Print status types for notification
	public final static int PRINTSTATUSTYPE_UNKNOWN			= 0;
	/**
	 * Print status types run from 0 to 4, with 0 kept for the unknown case, as in the change
	 * types.
	 */
	public final static int PRINTSTATUSTYPE_REQUEST			= 1;
	public final static int PRINTSTATUSTYPE_ADD				= 2;
	public final static int PRINTSTATUSTYPE_REMOVE			= 3;
	public final static int PRINTSTATUSTYPE_PAGE			= 4;

	//
	// Zoom settings.
	//
	public static final int FIT_NONE  			    	= 0;
	public static final int FIT_WIDTH 			    	= 1;
	public static final int FIT_HEIGHT 		    		= 2;
	public static final int FIT_IN_WINDOW				= 3;
	public static final int FIT_ACTUAL_SIZE				= 4;

	//
	// Document privileges.
	//
	public static final int PRIVILEGE_CREATE_DOCUMENT	= 1;
	/**
	 * Privileges start at 1 rather than 0; each is passed to a document model's getPrivilege,
	 * whose boolean result PAddBookmarkAction uses to enable itself.
	 */
	public static final int PRIVILEGE_DELETE_PAGES		= 2;
	public static final int PRIVILEGE_ADD_PAGES			= 3;
	public static final int PRIVILEGE_ROTATE_PAGE		= 4;
	public static final int PRIVILEGE_MOVE_PAGES		= 5;
	public static final int PRIVILEGE_PRINT				= 6;
	public static final int PRIVILEGE_EXPORT			= 7;
	public static final int PRIVILEGE_REDACT_PAGE		= 8;
	public static final int PRIVILEGE_MODIFY_BOOKMARKS  = 9;
	
	//  Font sizes and styles 
	public static final String SIZE_SMALL    	= "small";
	/**
	 * Sizes and styles are lowercase words; the combined style is spelled bold_italic, with an
	 * underscore.
	 */
	public static final String SIZE_MEDIUM	 	= "medium";
	public static final String SIZE_LARGE	    = "large";

	public static final String STYLE_ITALIC     		= "italic";
	public static final String STYLE_BOLD	    		= "bold";
	public static final String STYLE_PLAIN	    		= "plain";
	public static final String STYLE_BOLD_ITALIC     	= "bold_italic";

	//
	// Default document layout
	//
	public static final int LAYOUT_TABBED             = 0;
	public static final int LAYOUT_SPLIT_HORIZONTAL   = 1;
	public static final int LAYOUT_SPLIT_VERTICAL     = 2;
	public static final int LAYOUT_THUMBNAILS_ONLY    = 3;
	public static final int LAYOUT_SINGLE             = 4;

	//
	// Full page scroll increment
	//
	public static final int FULL_PAGE_SCROLL_INCREMENT = 50;

	//
	// Dialog names.
	//
	public final static String EXPORT_DIALOG_NAME			    = "Export";
	/**
	 * Two dialog names differ only by a trailing s: PrintDocument and PrintDocuments.
	 */
	public final static String PREFERENCES_DIALOG_NAME			= "Preferences";
	public final static String PRINT_DOCUMENT_DIALOG_NAME		= "PrintDocument";
	public final static String PRINT_DOCUMENTS_DIALOG_NAME		= "PrintDocuments";

	//
	// The CMBGenericDocViewer's name.
	//
	public static final String CMBGENERICDOCVIEWER_NAME = "CMBGenericDocViewer";

	// Action Names and commands. 
	public static final String ACTION_NAME_UNKNOWN = "ActionUnknown";

	// OCR Confidence Levels
	public static final int OCR_CONFIDENCE_UNDETERMINED = 0;
	public static final int OCR_CONFIDENCE_LOW			= 1;
	public static final int OCR_CONFIDENCE_HIGH			= 2;

	// OCR Status Types
	public final static int OCRSTATUSTYPE_PAGE				= 1;
	public final static int OCRSTATUSTYPE_DOC				= 2;
	public final static int OCRSTATUSTYPE_CANCEL			= 3;
}
