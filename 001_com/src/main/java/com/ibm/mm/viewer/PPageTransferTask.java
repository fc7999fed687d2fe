package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.dnd.DnDConstants;

import javax.swing.JOptionPane;

/**
 * Undoable task that copies or moves a page selection to just after _destPage in the selected
 * model. The task type starts at 0, and any value other than move is carried out as a copy.
 */
class PPageTransferTask extends PAbstractTask 
{
	private CMBGenericDocViewer 	_viewer;
    private PPageSelection          _pagesToTransfer;
	private CMBDocument				_destDoc;
    private CMBAnnotationSet        _destAnnoSet;
    private int 					_destPage;
    private int						_taskType = 0;

	private PPageModel				_destModel;

	// the pages clipped in doIt, kept so that undoIt can restore them
	private PClippedPages           _clippedPages;
	
	// the source page numbers used by doIt, kept for undoIt
	private int						_sourcePageNumbers[];

    PPageTransferTask(PTaskManager taskManager, 
			        			CMBGenericDocViewer viewer,
			        			PPageSelection pageSelection )
    {
		super(taskManager);
		_viewer = viewer;
		_pagesToTransfer = pageSelection;
    }
    
	public boolean doIt()
	{
		String methodName = "doIt";

		try
		{
			// Keep a copy of the page numbers so that undo and redo use the same ones.
			_sourcePageNumbers = (int[])_pagesToTransfer.getPageNumbers().clone();

			PPageModel model = (PPageModel)_viewer.getSelectedModel();

			// Store off the clipped pages so that the operation can be reverted
			_clippedPages = new PClippedPages(_viewer.getDocServices(), _viewer.getAnnotationServices());   
			_clippedPages.setThumbnailSize(_viewer.getThumbnailsSize());
			
			// A move deletes the source pages, a copy copies them.
			if( _taskType == DnDConstants.ACTION_MOVE )
				model.deletePages( _sourcePageNumbers, _clippedPages);
			else
			{
				model.copyPages( _sourcePageNumbers, _clippedPages);
				_clippedPages.setThumbnailSize(_viewer.getThumbnailsSize());
			}
			
			int pageNumbers[] = new int[_sourcePageNumbers.length];

			// When moving pages forward, the deleted source pages shift
			// the insert position back by their count.
			int diff = 0;
			if( _taskType == DnDConstants.ACTION_MOVE &&
				_sourcePageNumbers[0] < _destPage )
			{
				diff = _sourcePageNumbers.length;
			}
			// Example: moving pages 2 and 3 after page 5 deletes them first. Old page 5 is then
			// page 3, so the pages are inserted after 3.
			model.insertPages(_clippedPages, _destPage-diff);
            return true;
        }
        catch(Exception e)
        {
        	ViewerLogger.logError(this, methodName, e);
             
			// Any task type other than copy reports the move failure message.
			if( _taskType == DnDConstants.ACTION_COPY )
			{
		        JOptionPane.showMessageDialog(_viewer, 
		    					PViewerUtilities.getMessage("DocumentViewer.pagesNotCopied",
		    													new String[] {e.getMessage()}),
		    					PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
		    					JOptionPane.ERROR_MESSAGE,
		    					null);
			}
			else
			{
		        JOptionPane.showMessageDialog(_viewer, 
		    					PViewerUtilities.getMessage("DocumentViewer.pagesNotMoved",
		    													new String[] {e.getMessage()}),
		    					PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
		    					JOptionPane.ERROR_MESSAGE,
		    					null);
			}
             return false;
        }
    }
	
	public boolean undoIt()
	{
		String methodName = "undoIt";
		
		try
		{
			// Remove the pages that doIt inserted.
			PPageModel model = (PPageModel)_viewer.getSelectedModel();

			// Example: a copy of 2 pages after page 5 removes pages 6 and 7. Moving pages 8 and 9
			// after page 5 also removes 6 and 7. Moving pages 2 and 3 after page 5 gives increment
			// -1 and removes 4 and 5.
			int pageNumbers [] = new int[_clippedPages.getPageCount()];
			int increment = 0;
			if( _taskType == DnDConstants.ACTION_MOVE )
			{
				if( _sourcePageNumbers[0] > _destPage )
				{
					// the pages were inserted right after the destination page
					increment = 1;
				}
				else
				{
					// the removed source pages shifted the insert position back
					increment = 1 - _sourcePageNumbers.length;
				}
			}
			else
			{
				// the pages were inserted right after the destination page
				increment = 1;
			}
			
			for( int i = 0; i < pageNumbers.length; i++ )
			{
				pageNumbers[i]=_destPage+increment+i;
			}

			int eventType = 14;
			// delete the pages that we added earlier, since they
			// are at the location we added them at.
			PClippedPages deletedClippedPages = new PClippedPages(_viewer.getDocServices(), _viewer.getAnnotationServices());   
			deletedClippedPages.setThumbnailSize(_viewer.getThumbnailsSize());
			
			model.deletePages( pageNumbers, deletedClippedPages);	
			
			// A move removed the original pages from this document,
			// so restore them.
			if( _taskType == DnDConstants.ACTION_MOVE )
			{
				// The restore positions come from _sourcePageNumbers, kept by doIt,
				// not from the selection at undo time.
				int restorePages[] = (int[])_sourcePageNumbers.clone();

				eventType = 15;

				model.restorePages( _clippedPages, restorePages);
			}
	
			return true;
		}
        catch(Exception e)
        {
        	ViewerLogger.logError(this, methodName, e);
        
			if( _taskType == DnDConstants.ACTION_COPY )
			{
		        JOptionPane.showMessageDialog(_viewer, 
		    					PViewerUtilities.getMessage("DocumentViewer.pagesNotDeleted",
		    													new String[] {e.getMessage()}),
		    					PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
		    					JOptionPane.ERROR_MESSAGE,
		    					null);
			}
			else
			{
		        JOptionPane.showMessageDialog(_viewer, 
		    					PViewerUtilities.getMessage("DocumentViewer.pagesNotMoved",
		    													new String[] {e.getMessage()}),
		    					PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),
		    					JOptionPane.ERROR_MESSAGE,
		    					null);
			}
            return false;
        }
    }
	
	public String getDescription()
	{
		return PViewerUtilities.getMessage("pageTransfer.description");
	}

	public int getTaskType()
	{
		return _taskType;
	}

    public void setTaskType( int actionType )
    {
    	_taskType = actionType;
    }

	// The destination page is the page that was dropped on.
	public int getDestPage()
	{
		return _destPage;
	}
	
	public void setDestPage( int destPage )
	{
		_destPage = destPage;
	}
    
}
