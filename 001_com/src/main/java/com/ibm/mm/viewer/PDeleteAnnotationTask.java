/*
 * Undoable removal of one annotation from the viewer's selected set. Unlike the cut task, it does
 * not check canDelete and does not touch the clipboard. undoIt adds the annotation back through
 * the viewer and moves it to the index recorded at construction. Errors are logged and returned as
 * false.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

class PDeleteAnnotationTask extends PAbstractTask {

    private static final String copyright = "Licensed Materials - Property of Acme\n" + //$NON-NLS-1$
                                                  "\ufffd Copyright Acme Corp.  1998, 2006.  All Rights Reserved.\n" + //$NON-NLS-1$
                                                  "US Government Users Restricted Rights -\n" + //$NON-NLS-1$
                                                  "Use, duplication or disclosure restricted by GSA ADP Schedule\n" + //$NON-NLS-1$
                                                  "Contract with Acme Corporation\n"; //$NON-NLS-1$
	
	private CMBGenericDocViewer viewer = null;
	private CMBPageAnnotation anno;
	private int originalIndex;

	PDeleteAnnotationTask(PTaskManager taskManager, CMBGenericDocViewer viewer, CMBPageAnnotation anno, boolean doItNow) {
		super(taskManager);
		this.viewer = viewer;
		this.anno = anno;
		// The index is captured before invokeTask, so it is the position from before the removal.
		originalIndex = anno.getCurrentIndex();
		// doItNow is passed on to the manager, which decides whether doIt runs at registration.
		getManager().invokeTask(this, doItNow);
	}

	public boolean doIt() {
		final String methodName = "doIt"; //$NON-NLS-1$

		try {
			viewer.getSelectedAnnotationSet().removeAnnotation(anno);
			return true;
		}
		catch (Exception e) {
			ViewerLogger.logError(this, methodName, e);
			return false;
		}
	}

	public boolean undoIt() {
		final String methodName = "undoIt"; //$NON-NLS-1$

		try {
			viewer.addAnnotation(anno);
			// Re-adding alone does not restore the annotation's old place in the set, so it is
			// reordered here.
			viewer.getSelectedAnnotationSet().reorderAnnotation(anno, originalIndex);
			return true;
		}
		catch (Exception e) {
			ViewerLogger.logError(this, methodName, e);
			return false;
		}
	}

	public String getDescription() {
		return PViewerUtilities.getMessage("deleteAnnotationTask.description"); //$NON-NLS-1$
	}

}
