/*
 * Undoable cut of one annotation. doIt stops at an annotation that cannot be deleted; otherwise it
 * puts the annotation on the viewer's local clipboard and removes it from the selected set. undoIt
 * adds it back through the viewer and returns it to its earlier index. Errors are logged and
 * returned as false.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

class PCutAnnotationTask extends PAbstractTask {

    private static final String copyright = "Licensed Materials - Property of Acme\n" + //$NON-NLS-1$
                                                  "\ufffd Copyright Acme Corp.  1998, 2006.  All Rights Reserved.\n" + //$NON-NLS-1$
                                                  "US Government Users Restricted Rights -\n" + //$NON-NLS-1$
                                                  "Use, duplication or disclosure restricted by GSA ADP Schedule\n" + //$NON-NLS-1$
                                                  "Contract with Acme Corporation\n"; //$NON-NLS-1$

	CMBGenericDocViewer viewer = null;
	private CMBPageAnnotation anno;
	private int originalIndex;

	PCutAnnotationTask(PTaskManager taskManager, CMBGenericDocViewer viewer, CMBPageAnnotation anno) {
		super(taskManager);
		this.viewer = viewer;
		this.anno = anno;
		// The index is read before invokeTask, so it holds the position from before the cut.
		originalIndex = anno.getCurrentIndex();
		getManager().invokeTask(this, true);
	}

	public boolean doIt() {
		final String methodName = "doIt"; //$NON-NLS-1$

		try {
			// A protected annotation gives false without logging, and the clipboard and set stay
			// untouched.
			if (!anno.canDelete()) {
				return false;
			}
			viewer.localClipboard.setContents(anno, null);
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
			// addAnnotation alone does not restore the old order, so the annotation is then moved
			// back to originalIndex.
			viewer.getSelectedAnnotationSet().reorderAnnotation(anno, originalIndex);
			return true;
		}
		catch (Exception e) {
			ViewerLogger.logError(this, methodName, e);
			return false;
		}
	}

	public String getDescription() {
		return PViewerUtilities.getMessage("cutAnnotationTask.description"); //$NON-NLS-1$
	}

}
