/*
 * Builds the annotation to paste from the viewer's local clipboard and submits this task to its
 * task manager. Each constructor picks a target page and an optional drop point, then calls
 * setAnnoLocation, which checks the annotation set privilege, clones the clipboard annotation onto
 * that page, and works out how far to shift it. The task is invoked only when setAnnoLocation
 * returns true. The result is left in the inherited anno field for the create-annotation logic to
 * use.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

class PPasteAnnotationTask extends PCreateAnnotationTask
{
    private static final String copyright = "Licensed Materials - Property of IBM\n\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\nUS Government Users Restricted Rights -\nUse, duplication or disclosure restricted by GSA ADP Schedule\nContract with IBM Corporation\n";
	
    /**
     * Drop point of the paste. When it is null no position offset is computed, so only the
     * configured paste offset can move the annotation.
     */
    private Point point = null;
    /**
     * Target page. It stays 1 when the viewer has no selected model and no page number is passed
     * in.
     */
    private int pageNumber = 1;

    PPasteAnnotationTask(PTaskManager taskManager, CMBGenericDocViewer viewer)
    {
        super(taskManager);
        this.viewer = viewer;
        if(viewer.getSelectedModel() != null)
			pageNumber = viewer.getSelectedModel().getCurrentPageNumber();

        // When setAnnoLocation fails, the constructor returns early and the task is never handed
        // to the manager.
        if( !setAnnoLocation())
        {
        	return;
        }
        
        getManager().invokeTask(this, true);
    }
    PPasteAnnotationTask(PTaskManager taskManager, CMBGenericDocViewer viewer, Point point)
    {
        super(taskManager);

		this.viewer = viewer;
        this.point = point;
        if(viewer.getSelectedModel() != null)
			pageNumber = viewer.getSelectedModel().getCurrentPageNumber();
        
        if( !setAnnoLocation())
        {
        	return;
        }
        
        getManager().invokeTask(this, true);
    }

    /**
     * Uses the caller's page number instead of the selected model's current page.
     */
    PPasteAnnotationTask(PTaskManager taskManager, CMBGenericDocViewer viewer, Point point, int pageNumber)
    {
        super(taskManager);

		this.viewer = viewer;
        this.point = point;
        this.pageNumber = pageNumber;
        
        if( !setAnnoLocation())
        {
        	return;
        }
        
        getManager().invokeTask(this, true);
    }

    /**
     * Returns false only when the privilege check or the paste work throws, or when privilege 8 is
     * not granted. An empty clipboard or an unsupported flavor still returns true and leaves anno
     * unset.
     */
    boolean setAnnoLocation()
    {
        String methodName = "setAnnoLocation";
        try 
        {
            // Check the annotation set privileges
			if((viewer.getSelectedAnnotationSet() != null) && !viewer.getSelectedAnnotationSet().getPrivilege(8))
				return false;
        }
        catch(CMBAnnotationEngineException e1)
        {
            ViewerLogger.logError(this, methodName, e1);
            return false;
        }

        // Restore annotation to be pasted from the viewer's local clipboard
        Transferable content = viewer.localClipboard.getContents(this);
        if(content != null)
            try
            {
				if(content.isDataFlavorSupported(CMBPageAnnotation.pageAnnotationFlavor))
                {
                    CMBPageAnnotation data = (CMBPageAnnotation)content.getTransferData(CMBPageAnnotation.pageAnnotationFlavor);
                    // All edits below go to the object returned by clone, not to the one read from
                    // the clipboard.
                    CMBPageAnnotation newAnno = (CMBPageAnnotation)data.clone();
                    newAnno.setCanDelete(true);
                    newAnno.setCanHide(true);
                    newAnno.setCanShow(true);
                    newAnno.setCanUpdate(true);
                    newAnno.setPageNumber(pageNumber);

					int xOffset = 0; 
					int yOffset = 0; 

                    // ensure the rotation value in the annotation is correct
					// get the current fullsize view's rotation and compensate to paste
					// annotations that diff orientation
					newAnno.setRotation( viewer.getSelectedAnnotationSet().getRotation());
                    newAnno.setAnnotationRotation(0);
	                // Without a selected view the annotation keeps the annotation set's rotation
	                // and both offsets stay 0.
	                PFullSizeView docView = viewer.getSelectedView();
	                if( docView!=null )
	                {
		                PPageModel thePageModel = (PPageModel)docView.getDocModel();
	                	CMBPage page = thePageModel.getPage(pageNumber);
		                
	                	// set the rotation of the annotation to be that of the page
						newAnno.setRotation( page.getRotation());
	                	newAnno.setAnnotationRotation(0);
		                
				        Point newPoint = point;
				        if(newPoint != null)
				        {							
			                // point comes in as upper left based on the containing component
			                // drawRect describes, instead, based on page 0 rotation.  must
				        	// calculate the diff 

				        	// must account for rotation difference between src and dest
					        Point oldPoint = new Point(newAnno.getDrawRect().x, newAnno.getDrawRect().y);
	                		((PFullSizePageView)docView).scalePoint(newPoint);
							((PFullSizePageView)docView).rotatePoint( newPoint, 
	                													newAnno.getAnnoDrawRect().width, 
	                													newAnno.getAnnoDrawRect().height, 
	                													pageNumber );
					
							// The rotation value picks how the screen delta maps onto the draw
							// rectangle. For example, with old (10,20) and new (50,70), case 0
							// gives offset (40,50) and case 2 gives (-40,-50). Any other value
							// leaves both offsets 0.
							switch( newAnno.getRotation())
                            {
                                case 0:
                                    xOffset = newPoint.x - oldPoint.x;
                                    yOffset = newPoint.y - oldPoint.y;
                                    break;
                                case 1:
                                    xOffset = oldPoint.y - newPoint.y;
                                    yOffset = newPoint.x - oldPoint.x;
                                    break;
                                case 2:
                                    xOffset = oldPoint.x - newPoint.x;
                                    yOffset = oldPoint.y - newPoint.y;
                                    break;
                                case 3:
                                    xOffset = newPoint.y - oldPoint.y;
                                    yOffset = oldPoint.x - newPoint.x;
                                    break;
                            	default:
                            	    break;
							}
						}
	                }

					// The configured offset is used only when the drop did not move the
					// annotation, which includes every paste made without a point.
					if (xOffset == 0 && yOffset == 0)
					{
						// now determine if we need to move the pasted annotation based on property settings
						Properties configProperties = viewer.getConfigProperties();
						if ( configProperties!=null )
						{
							String pasteOffsetProp = configProperties.getProperty( "Annotation.pasteoffset", "0,0" );
							StringTokenizer stzOffsetProp = new StringTokenizer( pasteOffsetProp, "," );
							try
							{
								// "5,10" yields offsets 5 and 10. "5" sets xOffset to 5, and the
								// second nextToken then throws, so yOffset stays 0 and the shift
								// (5,0) is still applied. "x,1" fails on the first parse and
								// leaves both offsets 0.
								xOffset = new Integer( stzOffsetProp.nextToken()).intValue();
								yOffset = new Integer( stzOffsetProp.nextToken()).intValue();
							}
							catch (NoSuchElementException cnfex)
							{
								// Could not decompose pasteoffset property. Log error.
								System.out.println( PViewerUtilities.getMessage("DocumentViewer.InvalidPropertyValue",
											new Object[]{ "Annotation.pasteoffset"}) );
							}
							catch (NumberFormatException cnfex)
							{
								// Could not decompose pasteoffset property. Log error.
								System.out.println( PViewerUtilities.getMessage("DocumentViewer.InvalidPropertyValue", 
											new Object[]{ "Annotation.pasteoffset"}) );
							}
						}
					}
					
					// Skipping a zero shift leaves the draw rectangle untouched.
					if ( xOffset!=0 || yOffset!=0 )
						newAnno.translateBy(xOffset, yOffset);

                    // Stores the prepared annotation in the inherited field that the create logic
                    // works with.
                    anno = newAnno;
                }
                else
                {
                    // An unsupported flavor only prints a message. The method still returns true,
                    // so the task is invoked with anno unchanged.
                    System.out.println(PViewerUtilities.getMessage("DocumentViewer.clipboardFailure"));
                }
            }
			catch(Exception ex)
			{
				ViewerLogger.logError(this, methodName, ex);
				return false;
		    }
		
		 
		 return true;
    }

    public String getDescription()
    {
        return PViewerUtilities.getMessage("pasteAnnotationTask.description");
    }
}
