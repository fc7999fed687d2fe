/*
 * Undoable task that adds one page annotation to the viewer's selected annotation set. doIt first
 * copies the set's image size, scale and rotation onto the annotation, then adds it and makes it
 * the only selected annotation. undoIt removes it again. Failures in either method are logged and
 * returned as false instead of being thrown.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

class PCreateAnnotationTask extends PAbstractTask {

    private static final String        copyright                 = "Licensed Materials - Property of Acme\n" + //$NON-NLS-1$
                                                                         "\ufffd Copyright Acme Corp.  1998, 2006.  All Rights Reserved.\n" + //$NON-NLS-1$
                                                                         "US Government Users Restricted Rights -\n" + //$NON-NLS-1$
                                                                         "Use, duplication or disclosure restricted by GSA ADP Schedule\n" + //$NON-NLS-1$
                                                                         "Contract with Acme Corporation\n"; //$NON-NLS-1$

	CMBGenericDocViewer viewer = null;
	CMBPageAnnotation anno = null;

	PCreateAnnotationTask(PTaskManager taskManager, CMBGenericDocViewer viewer, CMBPageAnnotation anno,
			boolean doItNow) {
		super(taskManager);
		this.viewer = viewer;
		this.anno = anno;
		// Both fields are assigned before the manager receives the task, so a doIt run during
		// registration sees the viewer and annotation.
		getManager().invokeTask(this, doItNow);
	}

    /**
     * This constructor leaves viewer and anno null and does not register the task. On such an
     * instance doIt or undoIt hits a NullPointerException, which the catch blocks log before
     * returning false.
     */
    PCreateAnnotationTask(PTaskManager taskManager) {
		super(taskManager);
	}

	public boolean doIt() {
		final String methodName = "doIt"; //$NON-NLS-1$

		try {

			CMBAnnotationSet annoModel = viewer.getSelectedAnnotationSet();
			anno.setImageHeight(annoModel.getImageHeight());
			anno.setImageWidth(annoModel.getImageWidth());
			// The cast truncates the scale. For example, 0.5 * 200 gives 100, and 0.333 * 100
			// gives 33.3, which is stored as 33.
			anno.setScaleNum((int) (annoModel.getScale() * annoModel.getScaleFactor()));
			anno.setRotation(annoModel.getRotation());
			// The page rotation is copied from the set, but the annotation's own rotation starts
			// at zero.
			anno.setAnnotationRotation(0);

			annoModel.addAnnotation(anno);
			// A one-element array replaces any earlier selection, so only the new annotation stays
			// selected.
			annoModel.setSelectedAnnotations(new CMBPageAnnotation[] { anno });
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
			// The set is looked up again at undo time, so removal acts on whichever set is
			// selected then.
			viewer.getSelectedAnnotationSet().removeAnnotation(anno);
			return true;
		}
		catch (Exception e) {
			ViewerLogger.logError(this, methodName, e);
			return false;
		}
	}

	public String getDescription() {
		return PViewerUtilities.getMessage("createAnnotationTask.description"); //$NON-NLS-1$
	}
}
