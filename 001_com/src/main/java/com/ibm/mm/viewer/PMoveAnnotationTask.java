package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationView;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Point;
import java.awt.Rectangle;

/**
* Implements the task of moving an annotation
* from one location to another and supports undo/redo
* of this operation.
*/

class PMoveAnnotationTask extends PAbstractTask
{
    /**
     * Only the difference between the two points is applied, so the move is relative. Example: old
     * (10,20) and new (15,12) make doIt() translate by (5,-8) and undoIt() by (-5,8).
     */
    private CMBGenericDocViewer viewer = null;
    private Point newPoint;
    private Point oldPoint;
    private CMBPageAnnotation annotation;
    private CMBAnnotationView view;
    
    /**
    * Creates a new task that will move the specified annotation
    * when the task is invoked.
    * 
    * @param taskManager The PTaskManager to which to register the new task
    * @param viewer The viewer whose thumbnail view is repainted
    * @param view The CMBAnnotationView the annotation belongs to.
    * @param pageAnnotation The CMBPageAnnotation to move
    * @param newPoint The new location
    * @param oldPoint The previous location
    * @param doItNow If true, perform a doIt on the new task
    */
    PMoveAnnotationTask(PTaskManager taskManager, CMBGenericDocViewer viewer, CMBAnnotationView view, CMBPageAnnotation pageAnnotation, Point newPoint, Point oldPoint, boolean doItNow) 
	{
        super(taskManager);
        this.viewer = viewer;
        this.view = view;
        this.annotation = pageAnnotation;
        this.newPoint = newPoint;
        this.oldPoint = oldPoint;
        
        /* add to the manager, do it if necessary */
        getManager().invokeTask(this, doItNow);
    }
    
    /**
    * Moves the annotation to its new location.
    * 
    * @return True if this operation occurred successfully
    */
    public boolean doIt() 
	{
        String methodName = "doIt";

        try
        {
            /*
             * put it at the new spot
             */
            Rectangle oldRefreshRect = annotation.getRefreshRect();
            annotation.translateBy(newPoint.x - oldPoint.x, newPoint.y - oldPoint.y);
            view.getViewComponent().repaint(oldRefreshRect);
            view.getViewComponent().repaint(annotation.getRefreshRect());
            // The thumbnail of the selected page shows annotations too, so it is redrawn after
            // every move.
            viewer.getSelectedThumbnailView().repaint();
            return true;
        }
        catch (Exception e)
        {
            // Any failure is logged and reported as false instead of propagating to the task
            // manager.
            ViewerLogger.logError(this, methodName, e);
        }

        return false;
    }
    
    /**
    * Moves the annotation back to its previous location (the oldPoint)
    * 
    * @return True if this operation occurred successfully
    */
    public boolean undoIt() 
	{
        String methodName = "undoIt";

        try
        {
            // Mirrors doIt() with the offset reversed, again repainting both the old and new
            // areas.
            Rectangle oldRefreshRect = annotation.getRefreshRect();
            annotation.translateBy(oldPoint.x - newPoint.x, oldPoint.y - newPoint.y);
            view.getViewComponent().repaint(oldRefreshRect);
            view.getViewComponent().repaint(annotation.getRefreshRect());
            viewer.getSelectedThumbnailView().repaint();
            return true;
        }
        catch (Exception e)
        {
            ViewerLogger.logError(this, methodName, e);
        }
        
        return false;
    }
    
    /**
    * @return The (localized) string describing this particular
    * move action
    */
    public String getDescription() {
        return PViewerUtilities.getMessage("moveAnnotationTask.description");
    }

} // end of class PMoveAnnotationTask
