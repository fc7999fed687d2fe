package com.ibm.mm.viewer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Drag-and-drop handler for the page thumbnail list. A drag inside this viewer is prepared in
 * importData and run in exportDone. A drop coming from another viewer runs at once in importData.
 */
class PPageTransferHandler extends TransferHandler {
    private CMBGenericDocViewer _viewer;
    private PPageTransferTask currentTask;

	private     JComponent          dragSource = null;
	private     JComponent          dropTarget ;

    public PPageTransferHandler()
    {
    }

    // the viewer is needed to perform the drag/drop actions on it
	public PPageTransferHandler(CMBGenericDocViewer viewer)
	{
		_viewer = viewer;
	}

    public boolean canImport(JComponent c, DataFlavor[] df) 
    {
		// The static flag is raised here too, so isDragging also reports true while a drag from
		// another viewer is over this list.
		if( !_isDragging )
		{
			_isDragging = true;
		}

        boolean canImport = false;
        // Only the thumbnail list accepts drops, and only page selections in the local or remote
        // flavor. Any other component or flavor returns false.
        for( int i = 0; i < df.length; ++i )
        {
            if( c instanceof PThumbnailListView.PThumbnailList)
            {
                if ( df[i].equals( PPageSelection.localPageSelectionFlavor))
                {
                	canImport=true;
                }
                
                if( df[i].equals( PPageSelection.remotePageSelectionFlavor))
                {
                	canImport=true;
                }

            }
        }

        if( canImport )
        {
            if( c instanceof PThumbnailListView.PThumbnailList)
            {
                ((PThumbnailListView.PThumbnailList)c).requestFocus();
            }
        }

        return canImport;
    }
    
    protected Transferable createTransferable(JComponent c) {

    	if( c instanceof PThumbnailListView.PThumbnailList )
    	{
            PPageModel thePageModel = (PPageModel)_viewer.getSelectedModel();

            PPageSelection pageSelection = new PPageSelection( thePageModel.getDocument(),
            													thePageModel.getAnnotationSet(),
            													thePageModel.getSelectedPages());
            // We need to pass along doc and annotation services
            pageSelection.setDocServices( _viewer.getDocServices()); 
            pageSelection.setAnnoServices( _viewer.getAnnotationServices());

            return pageSelection;
    	}
        return null;
    }    

    public void exportAsDrag(JComponent c, InputEvent e, int action) {
	  	dragSource = c;

		// only allow drag/drop if appropriate privileges are set
		PPageModel thePageModel = (PPageModel)_viewer.getSelectedModel();
		boolean allowDrag = false;
		
    	// Copy needs privilege 3. Move needs 2 and 3, or 5. Any other action leaves the drag
    	// unstarted. exportDone repeats these rules, so keep the two in step.
    	if (action==TransferHandler.COPY)
    	{
    		// Make sure they have the privilege to copy.
    		if( thePageModel.getPrivilege(3) )
			{
				allowDrag = true;
			}
    		
    	}
    	else if ( action == TransferHandler.MOVE)
    	{
    		// Moving requires both the copy and delete privileges,
    		// or the single privilege that covers both.
    		if( (
    			thePageModel.getPrivilege(2) &&
    			thePageModel.getPrivilege(3)
    			)
    			||
    			thePageModel.getPrivilege(5) )
    		{
    			allowDrag = true;
    		}
    	}
    	
    	if ( allowDrag )
		{
	  		if( c instanceof PThumbnailListView.PThumbnailList )
	    	{
	    		JList dragList = (JList)c;

	    		// Remember the selection so it can be restored if the drop is cancelled.
	        	selectionAtDragStart = dragList.getSelectedIndices();
	    	}

	  		// The static flag is set before the drag starts, and exportDone clears it.
	  		_isDragging = true;
	  		super.exportAsDrag(c, e, action);
		}
    }

    protected void exportDone(JComponent c, Transferable t, int action) {

		// Any action but NONE means the drop finished. Privileges are checked again against the
		// final action, which the user can change during the drag.
		if( action != TransferHandler.NONE )
		{ 
			// only allow drag/drop if appropriate privileges are set
	    	PPageModel thePageModel = (PPageModel)_viewer.getSelectedModel();
			boolean allowDrop = false;
	
	    	if (action==TransferHandler.COPY)
	    	{
	    		// Make sure they have the privilege to copy.
	    		if( thePageModel.getPrivilege(3) )
				{
					allowDrop = true;
				}
	    	}
	    	else if ( action == TransferHandler.MOVE)
	    	{
	    		// Moving requires both the copy and delete privileges,
	    		// or the single privilege that covers both.
	    		if( (
	    			thePageModel.getPrivilege(2) &&
	    			thePageModel.getPrivilege(3)
	    			)
	    			||
	    			thePageModel.getPrivilege(5) )
	    		{
	    			allowDrop = true;
	    		}
	    	}

			if( allowDrop )
			{
				try
				{
			    	// If the drop landed in this viewer, run the prepared task.
			  		if( dropTarget != null )
					{
			  			// importData built the task as a copy. TransferHandler.COPY and MOVE have
			  			// the same values as the DnDConstants actions, so the finished action can
			  			// replace it directly.
			  			currentTask.setTaskType( action );

						currentTask.getManager().invokeTask(currentTask, true);
	                	_viewer.updateToolStates();
					}
					else if( action == TransferHandler.MOVE )
					{
			    		// We've been MOVEd out of our own viewer - must complete
			    		// the move by deleting the pages.
		            	Object td = t.getTransferData(PPageSelection.localPageSelectionFlavor);
		            	if( td instanceof PPageSelection)
		            	{
		            		PPageSelection pagesSelected = (PPageSelection)td;
							new PDeletePagesTask(thePageModel.getTaskManager(),
										_viewer, pagesSelected.getPageNumbers());
		            	}
					}
				}
				catch( Exception ex )
				{
					// Failures are only printed, and the drag state below is still reset.
					System.out.println("Caught Exception" + ex);
				}
			}
		}
		else
		{
			// The drop was cancelled; restore the selection from the start of the drag.
			if( c instanceof PThumbnailListView.PThumbnailList)
			{
		    	JList dragList = (JList)c;
				dragList.setSelectedIndices(selectionAtDragStart);
			}
		}
	
  		// Dragging is switched off on the list after every export, cancelled or not.
  		if( c instanceof PThumbnailListView.PThumbnailList)
    	{
    		JList dragList = (JList)c;
			dragList.setDragEnabled(false);
    	}
    	
		// This shared state must be cleared, or the next drag would look like one that started or
		// landed here.
		_isDragging = false;
		dragSource = null;
		dropTarget = null;
	}

    public void exportToClipboard(JComponent c, Clipboard clipboard, int action) {
    }
	/**
	* We can not get our own selection when carrying out the exporting.  So, 
	* we have to keep track of it ourselves
	*/
	private int[] selectionAtDragStart = null;
	
    public boolean importData(JComponent c, Transferable t) {
    	try
    	{
			dropTarget = ( dragSource != null ) ? c : null;
			// A non-null drop target tells exportDone that the drop
			// landed in this viewer.
			PPageModel thePageModel = (PPageModel)_viewer.getSelectedModel();

			if( dragSource != null)
			{
				// The drag started in this viewer
				if( !validateLocalDropAfterPage( dropTarget ) )
				{
					return false;
				}

				Object td = t.getTransferData(PPageSelection.localPageSelectionFlavor);

				if( td instanceof PPageSelection)
	        	{
					// Prepare the task; exportDone runs it with the final action.
					PPageSelection pagesSelected = (PPageSelection)td;
					currentTask = new PPageTransferTask(thePageModel.getTaskManager(),
										_viewer, pagesSelected);
					currentTask.setTaskType( DnDConstants.ACTION_COPY);
					// The drop index is zero-based. Adding 1 gives the position the page number is
					// looked up for, so index 2 becomes position 3.
					currentTask.setDestPage(thePageModel.getPageNumber(((PThumbnailListView.PThumbnailList)c).getDropIndex()+1));
	        	}
			}
			else
			{
				// The drag started in another viewer
				Object td = t.getTransferData(PPageSelection.remotePageSelectionFlavor);

				if( td instanceof PPageSelection)
	        	{
					PPageSelection pagesSelected = (PPageSelection)td;

			        pagesSelected.setDocServices( _viewer.getDocServices());
			        pagesSelected.setAnnoServices( _viewer.getAnnotationServices());
			        
		    		// The services are switched to this viewer's before the transferred bytes are
		    		// read into a document.
		    		pagesSelected.readDocumentFromByteArray();

					currentTask = new PPageTransferTask(thePageModel.getTaskManager(),
										_viewer, pagesSelected);
					currentTask.setTaskType( DnDConstants.ACTION_COPY);
					currentTask.setDestPage(thePageModel.getPageNumber(((PThumbnailListView.PThumbnailList)c).getDropIndex()+1));
					
		    		// A drop from another viewer always runs as a copy here. The source handler's
		    		// exportDone removes the pages for a move, because its dropTarget is null.
		    		currentTask.getManager().invokeTask(currentTask, true);
            		_viewer.updateToolStates();
            		_isDragging = false;
            		return true;
	        	}
			}
			// A local drop returns true without running anything. exportDone runs the prepared
			// task.
			return true;
    	}
    	catch( Exception ex )
    	{
    		System.out.println( "Caught Exception" + ex);
    		return false;
    	}
    }
    
    public int getSourceActions(JComponent c) {
        return TransferHandler.COPY_OR_MOVE;
    }
    
    /**
     * Static, so one flag is shared by every handler and viewer.
     */
    private static boolean _isDragging	= false;
    public static boolean isDragging() { return _isDragging;}

    /**
     * Rejects a drop inside or directly around the dragged pages.
     */
    public boolean validateLocalDropAfterPage( JComponent target )
    {
    	if( target instanceof PThumbnailListView.PThumbnailList )
    	{
    		PThumbnailListView.PThumbnailList dropList = (PThumbnailListView.PThumbnailList)target;
            
            PPageModel thePageModel = (PPageModel)_viewer.getSelectedModel();
    		int destPagePosition = dropList.getDropIndex()+1;
    		
    		int selectedPages[] = thePageModel.getSelectedPages();
    		
    		// if the destination page is in the range of selected pages, don't allow it.
			if( destPagePosition >= ((thePageModel.getPagePosition( selectedPages[0]))-1) &&
				destPagePosition <= (thePageModel.getPagePosition(selectedPages[selectedPages.length-1])) )
			{
				return false;
			}
	
    		return true;
    	}
    	
    	return false;
    }
}
