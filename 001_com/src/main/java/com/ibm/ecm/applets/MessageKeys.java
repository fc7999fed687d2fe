/*
 * Holds the message keys of the export, import and viewer applets as string constants, grouped by
 * applet, with each value prefixed by its applet (exportApplet_, importApplet_, viewerApplet_).
 * Every field is a static final String set from a literal, so the compiler inlines the value into
 * each class that reads it. A changed value therefore takes effect in those classes only after
 * they are recompiled.
 */
package com.ibm.ecm.applets;

/**
 * Resource bundle message keys.
 */
public class MessageKeys {
	// export applet:
	public static final String exportAppletTitle = "exportApplet_title";
	/**
	 * A separate key from exportAppletTitle because the value adds _failureTitle, so each title
	 * needs its own bundle entry.
	 */
	public static final String exportAppletFailureTitle = "exportApplet_failureTitle";
	public static final String exportAppletSuccess = "exportApplet_success";
	/**
	 * The three file error keys differ only in their lowercase suffix (filecreate, filenotfound,
	 * filewrite). Bundle keys are case-sensitive, so an entry must match this spelling exactly,
	 * not the constant name.
	 */
	public static final String exportAppletFileCreateError = "exportApplet_filecreate_error";
	public static final String exportAppletFileNotFoundError = "exportApplet_filenotfound_error";
	public static final String exportAppletFileWriteError = "exportApplet_filewrite_error";
	/**
	 * The constant name and its value differ: the value is exportApplet_notAbleToRetrieve, the
	 * same suffix that viewerAppletNotAbleToRetrieve uses.
	 */
	public static final String exportAppletRetrieveIssue = "exportApplet_notAbleToRetrieve";
	public static final String exportAppletDownloadFile = "exportApplet_download_file";
	public static final String exportAppletPreparingForDownload = "exportApplet_preparing_for_download";
	public static final String exportAppletFileExists = "exportApplet_file_exists";
	
	public static final String exportAppletDownloadFailed = "exportApplet_downloadFailed";

	/**
	 * Same value as exportAppletDownloadFailed plus _details, so the short text and the detailed
	 * text are two entries.
	 */
	public static final String exportAppletDownloadFailedDetails = "exportApplet_downloadFailed_details";
	/**
	 * The export applet defines only this HTTP variant. The viewer group has both
	 * viewerAppletOpenFailed and viewerAppletOpenFailedHttp.
	 */
	public static final String exportAppletOpenFailedHttp = "exportApplet_openFailedHttp";
	/**
	 * The value spells negativecontentLength with a lowercase c, unlike the constant name. A
	 * bundle entry written with a capital C would not match.
	 */
	public static final String exportAppletNegativeContentLength = "exportApplet_negativecontentLength";
	/**
	 * Kept apart from viewerAppletWrongJavaVersion, so each applet reads its own entry.
	 */
	public static final String exportAppletWrongJavaVersion = "exportApplet_wrongJavaVersion";
	public static final String exportAppletLaunchNotSupported = "exportApplet_launchNotSupported";
	/**
	 * The name ends in lowercase details, while the value ends in _details. Refer to the constant
	 * by its exact name.
	 */
	public static final String exportAppletLaunchNotSupporteddetails = "exportApplet_launchNotSupported_details";
	/**
	 * The name and value differ: the value is the shorter exportApplet_editorNotFound.
	 */
	public static final String exportAppletAppropriateEditorNotFound = "exportApplet_editorNotFound";

	
	// import applet:
	public static final String importAppletPreparingForCheckin = "importApplet_preparing_for_checkin";
	public static final String importAppletCheckinFailed = "importApplet_checkinFailed";
	public static final String importAppletCheckinSucceeded = "importApplet_checkinSucceeded";
	/**
	 * The name and value differ: the value follows the progress_ pattern, matching
	 * importAppletProgressImport below.
	 */
	public static final String importAppletCheckingin = "importApplet_progress_checkin";
			
	public static final String importAppletTitle = "importApplet_title";
	public static final String importAppletFailureTitle = "importApplet_failureTitle";
	public static final String importAppletImportFailed = "importApplet_importFailed";
	public static final String importAppletImportSucceeded = "importApplet_importSucceeded";
	public static final String importAppletProgressImport = "importApplet_progress_import";
	public static final String importAppletPreparingForImport = "importApplet_preparing_for_import";
	
	/**
	 * These two differ from importAppletTitle and importAppletFailureTitle only by the extra
	 * import_ segment in their values, so all four are distinct entries.
	 */
	public static final String importAppletImportTitle = "importApplet_import_title";
	public static final String importAppletImportFailureTitle = "importApplet_import_failureTitle";

	// viewer applet:
	public static final String viewerAppletTitle = "viewerApplet_title";
	/**
	 * The four submenu keys share the Submenu suffix in both name and value.
	 */
	public static final String viewerAppletRotatePagesSubmenu = "viewerApplet_rotatePagesSubmenu";
	public static final String viewerAppletZoomSubmenu = "viewerApplet_zoomSubmenu";
	public static final String viewerAppletFitSubmenu = "viewerApplet_fitSubmenu";
	public static final String viewerAppletNavigateSubmenu = "viewerApplet_navigateSubmenu";
	/**
	 * The requesting and retrieving keys, each for a whole document and for a document part, are
	 * four distinct entries.
	 */
	public static final String viewerAppletStatusRequestingDocument = "viewerApplet_statusRequestingDocument";
	public static final String viewerAppletStatusRetrievingDocument = "viewerApplet_statusRetrievingDocument";
	public static final String viewerAppletStatusRequestingDocumentPart = "viewerApplet_statusRequestingDocumentPart";
	public static final String viewerAppletStatusRetrievingDocumentPart = "viewerApplet_statusRetrievingDocumentPart";
	public static final String viewerAppletStatusRetrievingAnnotations = "viewerApplet_statusRetrievingAnnotations";
	public static final String viewerAppletStatusSavingAnnotations = "viewerApplet_statusSavingAnnotations";
	/**
	 * The unlocking and locking status keys are separate from the failure keys for the same
	 * operations at 61 and 63.
	 */
	public static final String viewerAppletStatusUnlocking = "viewerApplet_statusUnlocking";
	public static final String viewerAppletStatusLocking = "viewerApplet_statusLocking";
	public static final String viewerAppletLockFailed = "viewerApplet_lockFailed";
	public static final String viewerAppletAnnotationSaveFailed = "viewerApplet_annotationSaveFailed";
	public static final String viewerAppletUnlockFailed = "viewerApplet_unlockFailed";
	public static final String viewerAppletNotAbleToRetrieve = "viewerApplet_notAbleToRetrieve";
	public static final String viewerAppletStatusBarPage = "viewerApplet_statusBar_page";
	/**
	 * Separate from viewerAppletStatusBarPage: the value adds _pageOfPage.
	 */
	public static final String viewerAppletStatusBarPageOfPage = "viewerApplet_statusBar_pageOfPage";
	public static final String viewerAppletStatusBarScale = "viewerApplet_statusBar_scale";
	public static final String viewerAppletOpenFailed = "viewerApplet_openFailed";
	public static final String viewerAppletOpenFailedHttp = "viewerApplet_openFailedHttp";
	/**
	 * Not the same as viewerAppletTitle: the value is viewerApplet_appletTitle, so both entries
	 * exist.
	 */
	public static final String viewerAppletAppletTitle = "viewerApplet_appletTitle";
	public static final String viewerAppletWrongJavaVersion = "viewerApplet_wrongJavaVersion";
	/**
	 * Each action has a Label and a Tooltip constant whose values end in the same word.
	 */
	public static final String viewerAppletEditDocumentActionLabel = "viewerApplet_editDocumentActionLabel";
	public static final String viewerAppletEditDocumentActionTooltip = "viewerApplet_editDocumentActionTooltip";
	
	/**
	 * The bookmark keys follow. Status and failure keys for retrieving and saving come first, then
	 * dialog, action and task description keys.
	 */
	public static final String viewerAppletStatusRetrievingBookmarks = "viewerApplet_statusRetrievingBookmarks";
	public static final String viewerAppletStatusSavingBookmarks = "viewerApplet_statusSavingBookmarks";
	public static final String viewerAppletRetrieveBookmarksFailed = "viewerApplet_retrieveBookmarksFailed";
	public static final String viewerAppletSaveBookmarksFailed = "viewerApplet_saveBookmarksFailed";
	public static final String viewerAppletNewBookmarkDialogTitle = "viewerApplet_newBookmarkDialogTitle";
	public static final String viewerAppletNewBookmarkDialogNameLabel = "viewerApplet_newBookmarkDialogNameLabel";
	public static final String viewerAppletNewBookmarkDialogPageLabel = "viewerApplet_newBookmarkDialogPageLabel";
	/**
	 * The details dialog keys share the bookmarkDetailsDialog prefix, and each value ends in
	 * Title, Label or ButtonLabel.
	 */
	public static final String viewerAppletBookmarkDetailsDialogTitle = "viewerApplet_bookmarkDetailsDialogTitle";
	public static final String viewerAppletBookmarkDetailsDialogPageLabel = "viewerApplet_bookmarkDetailsDialogPageLabel";
	public static final String viewerAppletBookmarkDetailsDialogCreatedLabel = "viewerApplet_bookmarkDetailsDialogCreatedLabel";
	public static final String viewerAppletBookmarkDetailsDialogModifiedLabel = "viewerApplet_bookmarkDetailsDialogModifiedLabel";
	public static final String viewerAppletBookmarkDetailsDialogNewButtonLabel = "viewerApplet_bookmarkDetailsDialogNewButtonLabel";
	public static final String viewerAppletGotoBookmarkActionLabel = "viewerApplet_gotoBookmarkActionLabel";
	public static final String viewerAppletGotoBookmarkActionTooltip = "viewerApplet_gotoBookmarkActionTooltip";
	public static final String viewerAppletNewBookmarkActionLabel = "viewerApplet_newBookmarkActionLabel";
	public static final String viewerAppletNewBookmarkActionTooltip = "viewerApplet_newBookmarkActionTooltip";
	public static final String viewerAppletShowBookmarksActionDetailsLabel = "viewerApplet_showBookmarksActionDetailsLabel";
	public static final String viewerAppletShowBookmarksActionDetailsTooltip = "viewerApplet_showBookmarksActionDetailsTooltip";
	/**
	 * The task description keys for new, delete and edit differ only in the verb segment.
	 */
	public static final String viewerAppletNewBookmarkTaskDescription = "viewerApplet_newBookmarkTaskDescription";
	public static final String viewerAppletDeleteBookmarkTaskDescription = "viewerApplet_deleteBookmarkTaskDescription";
	public static final String viewerAppletEditBookmarkTaskDescription = "viewerApplet_editBookmarkTaskDescription";
	

}
