package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBAnnotationView;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

/**
	* Move an annotation to a new position in the order of its annotation set.
	*/

class PReorderAnnotationTask extends PAbstractTask {

	private static final String copyright = "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
											"US Government Users Restricted Rights -\n" + 
											"Use, duplication or disclosure restricted by GSA ADP Schedule\n" + 
											"Contract with Example Corporation\n";
	
	private CMBGenericDocViewer viewer=null;
	
	private CMBAnnotationSet annModel;
	private CMBAnnotationView annView;
	private CMBPageAnnotation anno;
	private int newIndex;
	private int originalIndex;

	/**
	 * Use to instantiate the PReorderAnnotationTask object
	 *
	 * @param taskManager  the PTaskManager used to handle this task
	 */

	PReorderAnnotationTask(PTaskManager taskManager, CMBGenericDocViewer viewer, CMBAnnotationSet annModel, CMBAnnotationView annView, CMBPageAnnotation anno, int origIndex, int index, boolean doItNow){
		super(taskManager);
		// All fields are set before invokeTask, because with doItNow true the manager may run doIt
		// during construction.
		this.viewer=viewer;
		this.annModel=annModel;
		this.annView = annView;
		this.anno = anno;
		this.newIndex = index;
		this.originalIndex = origIndex;
		//The task manager takes the two parameters...
		// - the first is the actual PTask 
		// - the second is whether to do the task now
		//-
		getManager().invokeTask(this,doItNow);
	}

	

	public boolean doIt(){
		String methodName="doIt";
		try {
			// undoIt mirrors this step with originalIndex. Both refresh the whole draw area rather
			// than one rectangle, then repaint the selected thumbnail.
			this.annModel.reorderAnnotation(anno, newIndex);
			annView.refreshEntireDrawArea();
			this.viewer.getSelectedThumbnailView().repaint();
			return true;
		} catch (Exception e){
			ViewerLogger.logError(this, methodName, e);
		}
	
		// Any exception is logged and reported as false; steps that ran before it are not rolled
		// back.
		return false;
	}
	
	
	public boolean undoIt(){
		String methodName = "undoIt";
		try {
			this.annModel.reorderAnnotation(anno, originalIndex);
			annView.refreshEntireDrawArea();
			this.viewer.getSelectedThumbnailView().repaint();
			return true;
		} catch (Exception e){
			ViewerLogger.logError(this, methodName, e);
		}
		return false;
	}
	
	
	public String getDescription(){
		return PViewerUtilities.getMessage("reorderAnnotationTask.description");
	}
			
		}
