package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * JNI binding to the Outside In viewer. initialize must run before any other native method. Most
 * methods act on a window pointer returned by createViewerWindow, and the native library calls
 * back into the private methods below.
 */
class POutsideInJNI {
	public POutsideInJNI(CMBOutsideInViewerEngine theEngine) {
		// Every io, paint and scroll callback is forwarded to this engine, so it must not be null.
		// In the io callbacks a null engine would throw straight back into native code, since they
		// have no catch.
		engine=theEngine;
	}

	private CMBOutsideInViewerEngine engine;

/*
** Public constants
*/


/* Scroll message types (wParams for sccvw_HSCROLL and sccvw_VSCROLL messages) */
	public static final int SCROLL_TOP=1;
	/**
	 * The horizontal values reuse the same numbers as the vertical ones (LINELEFT = LINEUP = 3 and
	 * so on). The meaning therefore depends on whether hScroll or vScroll receives it, and
	 * SCROLL_TOP and SCROLL_BOTTOM serve both directions.
	 */
	public static final int SCROLL_BOTTOM=2;
	public static final int SCROLL_LINELEFT=3;
	public static final int SCROLL_LINERIGHT=4;
	public static final int SCROLL_PAGELEFT=5;
	public static final int SCROLL_PAGERIGHT=6;

/* Vertical scroll message types (wParams for sccvw_HSCROLL and sccvw_VSCROLL messages) */
	public static final int SCROLL_LINEUP=3;
	public static final int SCROLL_LINEDOWN=4;
	public static final int SCROLL_PAGEUP=5;
	public static final int SCROLL_PAGEDOWN=6;
	public static final int SCROLL_POSITION=7;

/* Clipboard capabilities (reply for sccvw_GETCLIPINFO message) */
	public static final int SCCVW_NOTREADYCOPYTOCLIP=0x0000;
	public static final int SCCVW_CANCOPYTOCLIP=0x0001;
	public static final int SCCVW_CANCUTTOCLIP=0x0002;
	public static final int SCCVW_CANPASTEFROMCLIP=0x0004;

/* Scrollbar flags for sccid_SCROLLFLAGS */
	private static final int SCCIDTYPE_STRING=0x00010000;
	private static final int SCCIDTYPE_OPTION=0x00040000;
	/**
	 * Option IDs are the option type plus an offset. For example, SCCID_SCROLLFLAGS is 0x00040000
	 * + 76340 = 262144 + 76340 = 338484.
	 */
	public static final int SCCID_SCROLLFLAGS=(SCCIDTYPE_OPTION+76340); /* All view types */
	/**
	 * These are separate bits, so one horizontal and one vertical value are ORed together. For
	 * example, SCCVW_HSCROLL_SOMETIMES | SCCVW_VSCROLL_ALWAYS = 2 | 32 = 34.
	 */
	public static final int SCCVW_HSCROLL_NEVER=1;
	public static final int SCCVW_HSCROLL_SOMETIMES=2;
	public static final int SCCVW_HSCROLL_ALWAYS=4;
	public static final int SCCVW_VSCROLL_NEVER=8;
	public static final int SCCVW_VSCROLL_SOMETIMES=16;
	public static final int SCCVW_VSCROLL_ALWAYS=32;

/* Include the document's page-mapping information (true/false) (Boolean) */
	public static final int SCCID_USEDOCPAGESETTINGS=(SCCIDTYPE_OPTION+75650); /* All view types */

/* Word processor and spreadsheet fit mode (dword) */
	public static final int SCCID_WPFITMODE=(SCCIDTYPE_OPTION+75742); /* WP and SP view type */
	public static final int SCCVW_FITMODE_ORIGINAL=1;
	public static final int SCCVW_FITMODE_WINDOW=2;
	public static final int SCCVW_FITMODE_WINDOWHEIGHT=3;
	public static final int SCCVW_FITMODE_WINDOWWIDTH=4;
	public static final int SCCVW_FITMODE_STRETCHWINDOW=5;

/* Word processor display mode (dword) */
	public static final int SCCID_WPDISPLAYMODE=(SCCIDTYPE_OPTION+75737); /* WP view type */
	public static final int SCCVW_WPMODE_DRAFT=1;
	public static final int SCCVW_WPMODE_NORMAL=2;
	public static final int SCCVW_WPMODE_PREVIEW=3;

/* Word processor zoom functions (dword) */
	public static final int SCCID_WPZOOM=(SCCIDTYPE_OPTION+75741); /* WP view type */
	public static final int SCCVW_ZOOM_NOP=0; /* do nothing */
	public static final int SCCVW_ZOOM_IN=1; /* zoom in */
	public static final int SCCVW_ZOOM_OUT=2; /* zoom out */
	public static final int SCCVW_ZOOM_SELECTION=3; /* zoom to use all of window for
	     selection */
	public static final int SCCVW_ZOOM_RESET=4; /* reset zoom to 1.0. */

/* Special display options (dword) */
	public static final int SCCID_SYSTEMFLAGS=(SCCIDTYPE_OPTION+76338); /* All view types */
	/**
	 * Bit flags that may be combined with OR. For example, RAWTEXT | NOTIMER = 0x0003.
	 */
	public static final int SCCVW_SYSTEM_RAWTEXT=0x0001; /* display all text outlined, unformatted */
	public static final int SCCVW_SYSTEM_NOTIMER=0x0002; /* disable timer */
	public static final int SCCVW_SYSTEM_NOOPTIONSSAVE=0x0004; /* disable portable settings
	     save */
	public static final int SCCVW_SYSTEM_NOREADAHEAD=0x0008; /* disable read-ahead of the
	     file in background */
	public static final int SCCVW_SYSTEM_UNICODE=0x0010;
	public static final int SCCVW_SYSTEM_CJKADDON=0x0020;
	public static final int SCCVW_SYSTEM_TEXTOUTPRINTERDRIVERBUG=0x0040;
	public static final int SCCVW_SYSTEM_TEXTOUTDISPLAYDRIVERBUG=0x0080;
	public static final int SCCVW_SYSTEM_NAMETEMPFILE=0x0100;
	public static final int SCCVW_SYSTEM_NDELTMPFILES=0x0200;
 	
/* Anti-aliasing type (dword) */
	public static final int SCCID_ANTIALIAS=(SCCIDTYPE_OPTION+11110); /* All view types */
	public static final int SCCVW_ANTIALIAS_OFF=0;
	public static final int SCCVW_ANTIALIAS_ALL=1;

/* Format ID for invalid/unknown format */
	public static final int SCCID_FALLBACKFORMAT=(SCCIDTYPE_OPTION+75641); /* All view types */
	/**
	 * Values for SCCID_FALLBACKFORMAT, which is applied when the format cannot be identified.
	 */
	public static final int FI_NONE=1998;
	public static final int FI_TEXT=1170;

/* Default display font (string) */
	public static final int SCCID_DEFAULTDISPLAYFONT=(SCCIDTYPE_OPTION+75636); /* All view types */

/* Default print font (string) */
	public static final int SCCID_DEFAULTPRINTFONT=(SCCIDTYPE_OPTION+75639); /* All view types */

/* Default clipboard font (string) */
	public static final int SCCID_DEFAULTCLIPBOARDFONT=(SCCIDTYPE_OPTION+76238); /* All view types */

/* Default input character set (word) */
	public static final int SCCID_DEFAULTINPUTCHARSET=(SCCIDTYPE_OPTION+80836); /* All view types */

/* Default print margins (in thousandths of an inch) (2 dword) */
	public static final int SCCID_DEFAULTPRINTMARGINS=(SCCIDTYPE_OPTION+75638); /* All view types */

/* Seek from beginning */
	public static final int IOSEEK_TOP=0;

/* Seek from current position */
	public static final int IOSEEK_CURRENT=1;

/* Seek from bottom */
	public static final int IOSEEK_BOTTOM=2;

/* Success (if a true/false function) */
	public static final int IOERR_OK=0;
	/**
	 * Success and "true" share the value 0, while IOERR_FALSE is -10. A true/false function that
	 * answers no therefore returns a negative code, not zero.
	 */
	public static final int IOERR_TRUE=0;

/* Unknown error */
	public static final int IOERR_UNKNOWN=(-1);

/* Invalid file specification */
	public static final int IOERR_INVALIDSPEC=(-2);

/* Out of memory */
	public static final int IOERR_ALLOCFAIL=(-3);

/* Bad parameter */
	public static final int IOERR_BADPARAM=(-4);

/* Could not find file or path */
	public static final int IOERR_NOFILE=(-5);

/* Could not create file or path */
	public static final int IOERR_NOCREATE=(-6);

/* Invalid information tag ID */
	public static final int IOERR_BADINFOID=(-7);

/* Seek PAST EOF is not valid to all filters */
	public static final int IOERR_SEEKOUTOFRANGE=(-8);

/* End of file */
	public static final int IOERR_EOF=(-9);

/* No (if a true/false function) */
	public static final int IOERR_FALSE=(-10);

/* Entries corresponding to the wpViewMsgs enumeration */
	private static final int SCCVW_SELCHANGE=1105; /* The selection state of the document has changed. */
	private static final int SCCVW_DISPLAYCHANGE=1107; /* Wp display mode changed */
	private static final int SCCVW_VIEWTHISFILE=1109; /* Request to navigate to another file */
	private static final int SCCVW_FILECHANGE=1110; /* The current file has changed */
	private static final int SCCVW_ANNOTATIONEVENT=1112; /* An event related to the annotation overlay has occurred */
	private static final int SCCVW_OPTIONCHANGE=1113; /* An option has been changed (it is recommended for container to respond to this
	     message to avoid the need to poll) */
	private static final int SCCVW_DOHELP=1114; /* Request container to perform help */
	private static final int SCCVW_CONTEXTMENU=1115; /* Request container to display context menu */
	private static final int SCCVW_ENABLEAPP=1116; /* Message to enable any/all of the buttons/menu items/accelerator keystrokes of the application */
	private static final int SCCVW_SETVSCROLLPOSITION=1117; /* Set the position of the virtual view scroll bar (V always) */
	private static final int SCCVW_SETVSCROLLPAGESIZE=1118; /* Set the PageSize of the virtual view scroll bar (V always) */
	private static final int SCCVW_SETVSCROLLRANGE=1119; /* Set the Range of the virtual view scroll bar (V always) */
	/**
	 * The min and max messages are numbered after the horizontal ones, so the numbers do not
	 * follow the vertical/horizontal grouping.
	 */
	private static final int SCCVW_SETVSCROLLMIN=1135; /* Set the (objective) min of the virtual view scroll bar (V always) */
	private static final int SCCVW_SETVSCROLLMAX=1136; /* Set the (objective) max of the virtual view scroll bar (V always) */
	private static final int SCCVW_SETVSCROLLSTATE=1120; /* Set the State of the virtual view scroll bar (V always) */
	private static final int SCCVW_SETHSCROLLPOSITION=1121; /* Set the position of the virtual view scroll bar (H always) */
	private static final int SCCVW_SETHSCROLLPAGESIZE=1122; /* Set the PageSize of the virtual view scroll bar (H always) */
	private static final int SCCVW_SETHSCROLLRANGE=1123; /* Set the Range of the virtual view scroll bar (H always) */
	private static final int SCCVW_SETHSCROLLSTATE=1124; /* Set the State of the virtual view scroll bar (H always) */
	private static final int SCCVW_KEYDOWN=1125; /* It's valid for the container to continue to pass keydown messages */
	private static final int SCCVW_WM_HELP=1126; /* WM_HELP message passed to viewer. lParam is always NULL. */
	private static final int SCCVW_WM_CONTEXTMENU=1127; /* WM_CONTEXTMENU message passed to viewer */
	private static final int SCCVW_RAWTEXTEVENT=1128; /* Text event occurred in a filter which has unicode raw text available in the view */
	private static final int SCCVW_BAILOUT=1129;
	private static final int SCCVW_READAHEADDONE=1130;
	private static final int SCCVW_TMPCREATE=1131;
	private static final int SCCVW_MAPPROB=1132;
	private static final int SCCVW_BEGINSELECTION=1133;
	private static final int SCCVW_ENDSELECTION=1134;
	private static final int SCCVW_GETFILEACCESSDATA=1137;
	/**
	 * Equal to the highest message number above. It must be raised if a later message is added.
	 */
	private static final int SCCVW_LASTFROMMESSAGE=1137;

/* Initialize OutsideInJNI (call before using any other OutsideInJNI function).
   The given directory should contain the Outside In support files.
   Returns the initial instance pointer of viewer SDK. The other functions
   of the SDK will require this pointer */
	public native long initialize(String directory);

/* Destroy all window pointers and free all memory associated with this viewer. */
	public native void terminate(long instance);

/* Creates the viewer window object.
   Returns a new window pointer */
	public native long createViewerWindow();

/* Completely destroy viewer window object and all data associated
   with it.
   Args:
   	wp - window pointer for which the caller is finished with */
	public native void destroyViewerWindow(long wp);

/* Process all incoming messages for the viewer window */
	public native void dispatchMessages(long wp);

/* Takes a file name as a parameter, autosenses the format, and displays it
   Args:
   	wp - pointer to viewer window
   	file - full path of file to view */
	public native long viewFile(long wp,String file);

/* View an already opened file via io callbacks. */
	public native long viewFile(long wp);

/* Close the currently loaded file */
	public native long closeFile(long wp);

/* Prepare the window for page drawing */
	public native long initDrawPage(long wp);

/* Destroy all window data allocated from initDrawPage above */
	public native long deinitDrawPage(long wp);

/* Returns ImgInfo in an integer array:
	[0] = slow/fast % done
	[1] = page width
	[2] = page height
	[3] = file status */
	public native long getDrawPageInfo(long wp,int l,int t,int w,int h,int[] imgInfo);

/* Draw a page of the current document.
   The page information is returned in imageInfo, laid out as for getDrawPageInfo */
	public native long drawPage(long wp,int destDC,int l,int t,int r,int b,int pageNum,int offset,boolean dontCallDecryptFuncs,boolean convertToUnicode,int[] imageInfo);

/* Draw a partial page.  Same as drawPage, except that this function takes a
   partial rect to draw last.  It causes this part of the image to be drawn on
   top. */
	public native long drawPartialPage(long wp,int destDC,int l,int t,int r,int b,int pageNum,int dX,boolean dontCallDecryptFts,boolean convertToUnicode,int pX,int pY,int pWidth,int pHeight,int[] imageInfo);

/* Set the window object's parent window pointer */
	public native long parentViewerWindow(long wp,Component parent);

/* Resize the given window pointer */
	public native long resizeViewerWindow(long wp,int dummyCX,int dummyCY);

/* Make all background contents transparent */
	public native long makeTransparent(Component dummyHwnd);

/* Update the given window pointer */
	public native long repaint(long instance,int dummyLeft,int dummyTop,int dummyRight,int dummyBottom);

/* Perform vertical scroll function */
	public native long vScroll(long wp,int wParam,int lParam);

/* Perform horizontal scroll function */
	public native long hScroll(long wp,int wParam,int lParam);

/* Performs a text search on the contents of the viewer window.
   Returns zero if search failed; else nonzero.  After this function,
   the current selection is set to the first matching text occurrence
   (if any). */
	public native long search(long wp,String pattern,boolean casesens,boolean wholewords);

/* Search again for the last-used pattern
	forward - true means to search forward;
   Returns zero if search failed; else nonzero */
	public native long searchNext(long wp,boolean forward);

/* Query if anything is selected and what types of clipboard operations may
   be performed.
   Returns:
   	copy flags as below:
	SCCVW_NOTREADYCOPYTOCLIP 0  Zero if not ready for
		                        	  copying to clipboard.
	SCCVW_CANCOPYTOCLIP 1 Text or graphics can be copied
		                        	  to the clipboard currently
	SCCVW_CANCUTTOCLIP 2  Something can be deleted currently */
	public native long getClipInfo(long wp);

/* Copy the current selection to the clipboard */
	public native void copyToClip(long wp);

/* Dispatch mouse and keyboard messages to the window */
	public native long sendMouseLButtonDown(long wp,int screenX,int screenY);
	public native long sendMouseLButtonUp(long wp,int screenX,int screenY);
	public native long sendMouseLDrag(long wp,int screenX,int screenY);
	public native long sendMouseLButtonDblClk(long wp,int screenX,int screenY);
	public native long sendKeyDown(long wp,int wChar);
	public native long sendKeyUp(long wp,int wChar);
	public native long sendActivate(long wp);
	public native long sendDeactivate(long wp);

/* These functions are used to customize the behavior of this instance of the viewer
   wp - window pointer; may be zero (=0) if it is intended to apply to all in-scope window
	pointers
   optId - the option ID to which this call applies
   value - the new value for the option */
	public native long setBooleanOption(long wp,int optId,boolean value);
	/**
	 * setWordOption takes a Java short, which is signed, so a word value above 32767 has to be
	 * passed as its negative two's-complement form.
	 */
	public native long setWordOption(long wp,int optId,short value);
	public native long setDWordOption(long wp,int optId,int fValue);
	/**
	 * setDWordOption takes the option ID, while setZoomOption takes five plain dword arguments and
	 * no option ID.
	 */
	public native long setZoomOption(long wp,int d1,int d2,int d3,int d4,int d5);
	public native long setFontOption(long wp,int optId,String value,short sV1,short sV2);
	public native long setMarginsOption(long wp,int optId,int dV1,int dV2,int dV3,int dV4);

/* Used by OutsideInJNI DLL */
	private int ioClose(long ioHandle) {
		// Called only from native code, so Java sees no callers. Renaming it or changing its
		// signature breaks the native lookup, not the Java build.
		return engine.ioClose(ioHandle);
	}

/* Used by OutsideInJNI DLL */
	private int ioRead(long ioHandle, byte data[], int bytesToRead, int bytesActuallyRead[]) {
		// bytesActuallyRead is a one-element array acting as an out parameter, because Java cannot
		// pass an int by reference. The return value is the engine's IOERR_ code.
		return engine.ioRead(ioHandle, data, bytesToRead, bytesActuallyRead);
	}

/* Used by OutsideInJNI DLL */
	public int ioSeek(long ioHandle, int placeToSeekFrom, int offset) {
		// placeToSeekFrom is one of IOSEEK_TOP, IOSEEK_CURRENT or IOSEEK_BOTTOM. The result is an
		// IOERR_ code, with IOERR_SEEKOUTOFRANGE for a seek past the end.
		return engine.ioSeek(ioHandle, placeToSeekFrom, offset);
	}

/* Used by OutsideInJNI DLL */
	private int ioTell(long ioHandle, int offset[]) {
		// offset is a one-element out parameter that receives the current position.
		return engine.ioTell(ioHandle, offset);
	}

/* Used by OutsideInJNI DLL */
	private void paintCallback(long wp,int left, int top, int width, int height) {
		// The native side reports the area as a width and height, not as right and bottom like
		// repaint takes, so it maps straight onto Rectangle.
		Rectangle r=new Rectangle(left,top,width,height);
		engine.onPaint(wp,r);
	}
	/**
	 * Same as the long form above, for a window pointer that arrives as an int.
	 */
	private void paintCallback(int wp,int left, int top, int width, int height) {
		Rectangle r=new Rectangle(left,top,width,height);
		engine.onPaint(wp,r);
	}

/* Used by OutsideInJNI DLL */
	private void callback(int reason,int wParam,int lParam) {
		// Used only to identify this overload in the error log.
		String methodName="callback(int,int,int)";
		try {
			// The range messages pack two 16-bit values into lParam, which are split as low word
			// then high word before being passed on. For example, lParam 0x00640005 gives 5 and
			// 100. The mask after the shift is needed because Java's >> keeps the sign. Without
			// it, lParam 0xFFFF0001 would give -1 instead of 65535 for the high word.
			if (reason==SCCVW_SETVSCROLLPOSITION)
				engine.onVScrollPositionChanged(wParam,lParam);
			else if (reason==SCCVW_SETVSCROLLPAGESIZE)
				engine.onVScrollPageSizeChanged(wParam,lParam);
			else if (reason==SCCVW_SETVSCROLLRANGE)
				engine.onVScrollRangeChanged(wParam,(lParam&0xffff),((lParam>>16)&0xffff));
			else if (reason==SCCVW_SETVSCROLLMIN)
				engine.onVScrollMinChanged(wParam,lParam);
			else if (reason==SCCVW_SETVSCROLLMAX)
				engine.onVScrollMaxChanged(wParam,lParam);
			else if (reason==SCCVW_SETVSCROLLSTATE)
				engine.onVScrollStateChanged(wParam,(lParam==1));
			else if (reason==SCCVW_SETHSCROLLPOSITION)
				engine.onHScrollPositionChanged(wParam,lParam);
			else if (reason==SCCVW_SETHSCROLLPAGESIZE)
				engine.onHScrollPageSizeChanged(wParam,lParam);
			else if (reason==SCCVW_SETHSCROLLRANGE)
				engine.onHScrollRangeChanged(wParam,(lParam&0xffff),((lParam>>16)&0xffff));
			else if (reason==SCCVW_SETHSCROLLSTATE)
				engine.onHScrollStateChanged(wParam,(lParam==1));
			}
		catch (Throwable t) {
			// Every failure in the engine handler is caught and logged here, so no exception is
			// left pending for the native caller that invoked this method.
			ViewerLogger.logError(this,methodName,t);
			}
	}

/* Used by OutsideInJNI DLL */
	private void callback(int reason,long wP,int lParam) {
		// Overload taking the window pointer as a long. Both forms must keep their exact names and
		// parameter types, since the native library finds them by signature.
		String methodName="callback(int,long,int)";
		try {
			// Same unpacking as the int form. Only lParam == 1 counts as an enabled scroll state;
			// any other value, including 2 or -1, is passed on as false. Reasons not listed here,
			// such as SCCVW_SELCHANGE, are ignored without logging.
			if (reason==SCCVW_SETVSCROLLPOSITION)
				engine.onVScrollPositionChanged(wP,lParam);
			else if (reason==SCCVW_SETVSCROLLPAGESIZE)
				engine.onVScrollPageSizeChanged(wP,lParam);
			else if (reason==SCCVW_SETVSCROLLRANGE)
				engine.onVScrollRangeChanged(wP,(lParam&0xffff),((lParam>>16)&0xffff));
			else if (reason==SCCVW_SETVSCROLLMIN)
				engine.onVScrollMinChanged(wP,lParam);
			else if (reason==SCCVW_SETVSCROLLMAX)
				engine.onVScrollMaxChanged(wP,lParam);
			else if (reason==SCCVW_SETVSCROLLSTATE)
				engine.onVScrollStateChanged(wP,(lParam==1));
			else if (reason==SCCVW_SETHSCROLLPOSITION)
				engine.onHScrollPositionChanged(wP,lParam);
			else if (reason==SCCVW_SETHSCROLLPAGESIZE)
				engine.onHScrollPageSizeChanged(wP,lParam);
			else if (reason==SCCVW_SETHSCROLLRANGE)
				engine.onHScrollRangeChanged(wP,(lParam&0xffff),((lParam>>16)&0xffff));
			else if (reason==SCCVW_SETHSCROLLSTATE)
				engine.onHScrollStateChanged(wP,(lParam==1));
			}
		catch (Throwable t) {
			// Catches and logs for the same reason as the int form, so that no exception reaches
			// the native caller.
			ViewerLogger.logError(this,methodName,t);
			}
	}

	/**
	 * Codes not listed, including 1 to 3, 5, 6, 13 and any negative value, fall through to the
	 * generic message, which embeds the code itself.
	 */
	public static String getMessageForOutsideInRC(long rc) {
/* Map an Outside In return code to a localized message */

		if (rc==0)
			return(PViewerUtilities.getMessage("StellentViewerEngine.noError"));
		else if (rc==4)
			return(PViewerUtilities.getMessage("StellentViewerEngine.noFilter"));
		else if (rc==7)
			return(PViewerUtilities.getMessage("StellentViewerEngine.openFailed"));
		else if (rc==8)
			return(PViewerUtilities.getMessage("StellentViewerEngine.unknown8"));
		else if (rc==9)
			return(PViewerUtilities.getMessage("StellentViewerEngine.fileCorrupt"));
		else if (rc==10)
			return(PViewerUtilities.getMessage("StellentViewerEngine.fileEmpty"));
		else if (rc==11)
			return(PViewerUtilities.getMessage("StellentViewerEngine.passwordEncrypted"));
		else if (rc==12)
			return(PViewerUtilities.getMessage("StellentViewerEngine.additionalFiles"));
		else if (rc==14)
			return(PViewerUtilities.getMessage("StellentViewerEngine.unsupportedFormat"));
		else if (rc==15)
			return(PViewerUtilities.getMessage("StellentViewerEngine.invalidParameter"));
		else if (rc==16)
			return(PViewerUtilities.getMessage("StellentViewerEngine.noFileOpen"));
		else if (rc==18)
			return(PViewerUtilities.getMessage("StellentViewerEngine.unknown18"));
		else if (rc==19)
			return(PViewerUtilities.getMessage("StellentViewerEngine.engineNotAvailable"));
		else if (rc==22)
			return(PViewerUtilities.getMessage("StellentViewerEngine.lastPage"));
		else if (rc==31)
			return(PViewerUtilities.getMessage("StellentViewerEngine.unexpectedEOF"));
		else
			return(PViewerUtilities.getMessage("StellentViewerEngine.unexpectedRC",new Object[]{new Long(rc)}));
	}
	
} /* end of class */
