package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationView;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Resize an annotation by growing it by the offset between two points.
 */

class PResizeAnnotationTask extends PAbstractTask {

	
	private static final String copyright = "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
											"US Government Users Restricted Rights -\n" + 
											"Use, duplication or disclosure restricted by GSA ADP Schedule\n" + 
											"Contract with Example Corporation\n";
	
	
	private CMBGenericDocViewer viewer=null;
	private Point newPoint;
	private Point oldPoint;
	private CMBPageAnnotation annotation;
	private CMBAnnotationView view;

	/**
	 * Use to instantiate the PResizeAnnotationTask object
	 *
	 * @param taskManager  the PTaskManager used to handle this task
	 */
	
	PResizeAnnotationTask(PTaskManager taskManager, CMBGenericDocViewer viewer, CMBAnnotationView view, CMBPageAnnotation annotation, Point newPoint, Point oldPoint, boolean doItNow){
		super(taskManager);
		// All fields are set before invokeTask, because with doItNow true the manager may run doIt
		// during construction.
		this.viewer=viewer;
		this.view=view;
		this.annotation=annotation;
		this.newPoint=newPoint;
		this.oldPoint=oldPoint;
		//The task manager takes the two parameters...
		// - the first is the actual PTask 
		// - the second is whether to do the task now
		//-
		getManager().invokeTask(this,doItNow);
	}

	

	public boolean doIt(){
		String methodName="doIt";
		try{
			// grow by the offset from the old point to the new point and
			// repaint both the old and the new area...
			Rectangle oldRefreshRect = annotation.getRefreshRect();
			// The old refresh rect is taken before growing, so a shrink also repaints the area it
			// leaves. Example: with old (100,50) and new (120,60), the annotation grows by 20 in
			// width and 10 in height.
			annotation.growBy(newPoint.x-oldPoint.x, newPoint.y-oldPoint.y);
			view.getViewComponent().repaint(oldRefreshRect);
			view.getViewComponent().repaint(annotation.getRefreshRect());
			this.viewer.getSelectedThumbnailView().repaint();
			return true;
		}catch (Exception e){
			// Failures are logged and return false; a growBy that already ran is not reverted.
			ViewerLogger.logError(this, methodName, e);
			}
		return false;
	}
	
	
	public boolean undoIt(){
		String methodName = "undoIt";
		try{
			// grow back by the reverse offset...
			Rectangle oldRefreshRect = annotation.getRefreshRect();
			// Undo applies the negated offset: -20 and -10 in the example above.
			annotation.growBy(oldPoint.x-newPoint.x, oldPoint.y-newPoint.y);
			view.getViewComponent().repaint(oldRefreshRect);
			view.getViewComponent().repaint(annotation.getRefreshRect());
			this.viewer.getSelectedThumbnailView().repaint();
			return true;
		}catch (Exception e){
			ViewerLogger.logError(this, methodName, e);
		}
		return false;
	}
	
	
	public String getDescription(){
		return PViewerUtilities.getMessage("resizeAnnotationTask.description");
	}
			
	}
