/*
 * Undoable redaction of a rectangle on one page. doIt first copies the page into a PClippedPages
 * snapshot and then redacts the area on the model. undoIt deletes the redacted page and restores
 * the snapshot at the same page number. The snapshot in originalPages is the only state shared
 * between the two methods. Failures are logged and shown to the user in an error dialog.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.Rectangle;

import javax.swing.JOptionPane;

class PDeleteSelectedAreaTask extends PAbstractTask {

    private static final String copyright = "Licensed Materials - Property of Acme\n" + //$NON-NLS-1$
                                                  "\ufffd Copyright Acme Corp.  1998, 2006.  All Rights Reserved.\n" + //$NON-NLS-1$
                                                  "US Government Users Restricted Rights -\n" + //$NON-NLS-1$
                                                  "Use, duplication or disclosure restricted by GSA ADP Schedule\n" + //$NON-NLS-1$
                                                  "Contract with Acme Corporation\n"; //$NON-NLS-1$
	
	private CMBGenericDocViewer viewer = null;
    /**
     * This page number is used both for the snapshot and for the later delete and restore.
     */
    int pageNumber;
	private Rectangle selectedArea;
    private PClippedPages originalPages;
    

	PDeleteSelectedAreaTask(PTaskManager taskManager, CMBGenericDocViewer viewer, int pageNumber, Rectangle selectedArea) {
		super(taskManager);
		this.viewer = viewer;
		this.pageNumber = pageNumber;
		this.selectedArea = selectedArea;
		getManager().invokeTask(this, true);
	}

	public boolean doIt() {
		final String methodName = "doIt"; //$NON-NLS-1$

		try {
            PPageModel model = (PPageModel) viewer.getSelectedModel();
            originalPages = new PClippedPages(viewer.getDocServices(), viewer.getAnnotationServices());
            originalPages.setThumbnailSize(viewer.getThumbnailsSize());
            // The copy must come before redact. If the order were reversed, undo would restore the
            // redacted page instead of the original one.
            model.copyPages(new int[] { pageNumber}, originalPages );
			model.redact(pageNumber, selectedArea);
			return true;
		}
		catch (Exception e) {
			ViewerLogger.logError(this, methodName, e);
			JOptionPane.showMessageDialog(viewer, PViewerUtilities.getMessage("DocumentViewer.selectedAreaNotDeleted", //$NON-NLS-1$
                    new String[] { e.getMessage() }), PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE, null);
			return false;
		}
	}

	public boolean undoIt() {
		final String methodName = "undoIt"; //$NON-NLS-1$

		try {
            PPageModel model = (PPageModel) viewer.getSelectedModel();
            // This holder only receives the redacted page so it can be removed. It is dropped when
            // undoIt returns, and a later doIt takes a new snapshot.
            PClippedPages redactedPages = new PClippedPages(viewer.getDocServices(), viewer.getAnnotationServices() );
            redactedPages.setThumbnailSize(viewer.getThumbnailsSize());
            // The redacted page is deleted first and the original is restored at the same number,
            // so the page count ends where it began. For example, page 3 is removed and its
            // snapshot goes back in as page 3.
            model.deletePages(new int[] {pageNumber}, redactedPages);
            model.restorePages(originalPages, new int[] {pageNumber});
			return true;
		}
		catch (Exception e) {
			ViewerLogger.logError(this, methodName, e);
			JOptionPane.showMessageDialog(viewer, PViewerUtilities.getMessage("DocumentViewer.selectedAreaNotRestored", //$NON-NLS-1$
                    new String[] { e.getMessage() }), PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE, null);
			return false;
		}
	}

	public String getDescription() {
		return PViewerUtilities.getMessage("deleteSelectedAreaTask.description"); //$NON-NLS-1$
	}
}
