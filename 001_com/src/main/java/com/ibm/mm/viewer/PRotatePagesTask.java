/*
 * A task that rotates a set of pages by a rotation code (1, 2 or 3) and runs itself through the
 * task manager as soon as it is built. doIt rotates permanently when page manipulation is enabled,
 * the document allows it and privilege 4 holds; otherwise it rotates only in the model. Either
 * way, OCR for those pages is dropped and the document's OCR is marked invalid. undoIt applies the
 * inverse code in the same mode.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

class PRotatePagesTask extends PAbstractTask
{
	private CMBGenericDocViewer viewer = null;
	private int[] 				pages;
	private int 				rotation;
	/**
	 * Set only on the permanent path of doIt, so undoIt reverses with the same kind of rotation.
	 */
	private boolean				rotatedPermanently;

	PRotatePagesTask(	PTaskManager aTaskManager, 
	                    CMBGenericDocViewer viewer,
	                    int[] pages,
	                    int rotation)
{
    super(aTaskManager);
    this.viewer = viewer;
    this.pages = pages;
    this.rotation = rotation;
    // Passing this to the manager during construction runs the task immediately.
    getManager().invokeTask(this,true);
}

	public boolean doIt()
{
	final String methodName = "doIt";
	try
	{
		PPageModel model = (PPageModel)viewer.getSelectedModel();
		boolean results;
		if(viewer.isPageManipulationEnabled() &&
			model.getDocument().getCanManipulatePages() &&
			model.getPrivilege(4))
		{
			model.rotatePagesPermanently(rotation,pages);
			rotatedPermanently = true;
			results = true;
		}
		else
		{
			model.rotatePages(rotation,pages);
			results = false;
		}
		// Drop the OCR of the rotated pages and mark the
		// document's OCR invalid
		viewer.dropOCRPages(model.getDocument(), pages);
		model.document.setOCRValid(false);
		// The result is true only when the rotation was permanent.
		return results;
	}
	catch (Exception e)
	{
		ViewerLogger.logError(this, methodName, e);
		return false;
	}
}

	public boolean undoIt()
{
	final String methodName = "undoIt";
	try
	{
		PPageModel model = (PPageModel)viewer.getSelectedModel();
		// 1 and 3 invert each other and 2 is its own inverse. Any other code leaves 0.
		int oppositeRotation = 0;
		if(rotation == 1)
			oppositeRotation = 3;
		else if(rotation == 2)
			oppositeRotation = 2;
		else if(rotation == 3)
			oppositeRotation = 1;

		if(rotatedPermanently)
		{
			model.rotatePagesPermanently(oppositeRotation,pages);
		}
		else
		{
			model.rotatePages(oppositeRotation,pages);
		}
		// Drop the OCR of the rotated pages and mark the
		// document's OCR invalid
		viewer.dropOCRPages(model.getDocument(), pages);
		model.document.setOCRValid(false);
		return true;
	}
	catch (Exception e)
	{
		ViewerLogger.logError(this, methodName, e);
		return false;
	}
}

public String getDescription()
{
    // A single page selects the singular description message, and any other count selects the
    // plural one.
    if(pages.length == 1)
        return PViewerUtilities.getMessage("rotatePageTask.description");
    else
        return PViewerUtilities.getMessage("rotatePagesTask.description");
}
}
