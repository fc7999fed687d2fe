/*
 * Undoable cut of several pages from the selected page model. doIt deletes the given page numbers
 * into a new PClippedPages holder and then puts that holder on the viewer's local clipboard.
 * undoIt restores the same holder at the same page numbers, so it relies on clippedPages from an
 * earlier doIt. Both methods log any error and also show the user an error dialog.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import javax.swing.JOptionPane;

class PCutPagesTask extends PAbstractTask {

    private static final String copyright = "Licensed Materials - Property of Acme\n" + //$NON-NLS-1$
                                                  "\ufffd Copyright Acme Corp.  1998, 2006.  All Rights Reserved.\n" + //$NON-NLS-1$
                                                  "US Government Users Restricted Rights -\n" + //$NON-NLS-1$
                                                  "Use, duplication or disclosure restricted by GSA ADP Schedule\n" + //$NON-NLS-1$
                                                  "Contract with Acme Corporation\n"; //$NON-NLS-1$
	
	private CMBGenericDocViewer viewer = null;
	/**
	 * The caller's array is kept by reference, so later changes to it affect both doIt and undoIt.
	 */
	private int[] pages;
	private PClippedPages clippedPages;

	PCutPagesTask(PTaskManager taskManager, CMBGenericDocViewer viewer, int[] pages) {
		super(taskManager);
		this.viewer = viewer;
		this.pages = pages;
		getManager().invokeTask(this, true);
	}

	public boolean doIt() {
		final String methodName = "doIt"; //$NON-NLS-1$

		try {
			// If the selected model is not a PPageModel, the cast throws. The catch block handles
			// that like any other failure.
			PPageModel model = (PPageModel) viewer.getSelectedModel();
			// Each run builds a fresh holder, so a repeated doIt does not mix in pages from an
			// earlier run.
			clippedPages = new PClippedPages(viewer.getDocServices(), viewer.getAnnotationServices());
			clippedPages.setThumbnailSize(viewer.getThumbnailsSize());
			model.deletePages(pages, clippedPages);
            // The clipboard is set only after deletePages returns. If the deletion throws, the
            // clipboard keeps its old contents.
            viewer.localClipboard.setContents(clippedPages, null);
			return true;
		}
		catch (Exception e) {
			ViewerLogger.logError(this, methodName, e);
			JOptionPane.showMessageDialog(viewer, PViewerUtilities.getMessage("DocumentViewer.pagesNotCut", //$NON-NLS-1$
					new String[] { e.getMessage() }), PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE, null);
			return false;
		}
	}

	public boolean undoIt() {
		final String methodName = "undoIt"; //$NON-NLS-1$

		try {
			PPageModel model = (PPageModel) viewer.getSelectedModel();
			// The pages come back from the holder filled by the last doIt, at the numbers recorded
			// in pages.
			model.restorePages(clippedPages, pages);
			return true;
		}
		catch (Exception e) {
			ViewerLogger.logError(this, methodName, e);
			JOptionPane.showMessageDialog(viewer, PViewerUtilities.getMessage("DocumentViewer.pagesNotRestored", //$NON-NLS-1$
					new String[] { e.getMessage() }), PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE, null);
			return false;
		}
	}

	public String getDescription() {
		return PViewerUtilities.getMessage("cutPagesTask.description"); //$NON-NLS-1$
	}
}
