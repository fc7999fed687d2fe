/*
 * Pastes pages from the viewer's local clipboard into the selected page model at a given page, and
 * undoes and redoes that paste as a task. The constructor stores the viewer and target page, then
 * passes itself to the task manager. The first doIt reads the clipboard and records how many pages
 * went in. undoIt removes that many pages into unPastedPages. A later doIt reinserts those saved
 * pages instead of reading the clipboard again, so redo restores exactly what undo removed.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.datatransfer.Transferable;

import javax.swing.JOptionPane;

/**
  *
  * Contains a PTask implementation for Generic Document Viewer support 
  * for Paste Pages.
  *
  */

class PPastePagesTask extends PAbstractTask
{
    private static final String copyright =
        "Licensed Materials - Property of Example Corp\n" +
        "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with Example Corporation\n";

	/**
	 * Supplies the selected page model, the local clipboard and client properties, and is the
	 * parent of the error dialogs.
	 */
	private CMBGenericDocViewer viewer = null;
	
	/**
	 * Insert position for both paste and redo; undo deletes the pages that follow it.
	 */
	private int page;
	/**
	 * Set only by a clipboard paste; it stays 0 if nothing was pasted, so undo then deletes no
	 * pages.
	 */
	private int nPagesPasted;
	/**
	 * Null until the first undo; after that it holds the removed pages for redo.
	 */
	private PClippedPages unPastedPages;
    
    PPastePagesTask(PTaskManager taskManager,CMBGenericDocViewer viewer,int page)
    {
        super(taskManager);
		this.viewer = viewer;
		this.page = page;
        // run task
        getManager().invokeTask(this, true);
    }
    
    public boolean doIt()
    {
    	String methodName = "doIt"; //$NON-NLS-1$
    	
    	try
    	{
        	PPageModel model = (PPageModel)viewer.getSelectedModel();
        	// A non-null value means undoIt has run, so this is a redo.
        	if (unPastedPages != null)
        	{
        		model.insertPages(unPastedPages,page);
        	}
        	else
        	{
          	    Transferable content = viewer.localClipboard.getContents(this);
          	    // An empty clipboard pastes nothing, yet doIt still returns true.
          	    if (content != null)
          	    {
          		    if (content.isDataFlavorSupported(PClippedPages.clippedPagesFlavor))
          		    {
          			    PClippedPages clippedPages = (PClippedPages)content.getTransferData(PClippedPages.clippedPagesFlavor);
          			    // The property must hold a Boolean; if it is absent the unboxing throws
          			    // and the catch below reports the failure.
          			    boolean ocrDoc = ((Boolean)(viewer.getClientProperty("Document.ocr"))).booleanValue();
      					if (ocrDoc == false) 
      						model.document.setOCRValid(false);
          			    model.insertPages(clippedPages,page);
          			    // This count is what undoIt uses to find the pasted pages.
          			    nPagesPasted = clippedPages.getPageCount();
          		    }
          		    else
          		    	System.out.println(PViewerUtilities.getMessage("DocumentViewer.clipboardFailure")); //$NON-NLS-1$
          	    }
        	}
    		
    		return true;
    	}
    	catch (Exception e)
    	{
        	// Any failure is logged, shown in an error dialog with the exception message, and
        	// reported to the task manager as false.
        	ViewerLogger.logError(this, methodName, e);
    		JOptionPane.showMessageDialog(viewer,PViewerUtilities.getMessage("DocumentViewer.pagesNotPasted",new String[] { e.getMessage() }),PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),JOptionPane.ERROR_MESSAGE,null); //$NON-NLS-1$ //$NON-NLS-2$
    		return false;
    	}

    }

    public boolean undoIt()
    {
        String methodName = "undoIt"; //$NON-NLS-1$

        try 
        {
            PPageModel model = (PPageModel)viewer.getSelectedModel();
            // Assumes the pasted pages follow the target page: with page 3 and 2 pages pasted, the
            // array is {4, 5}.
            int[] pages = new int[nPagesPasted];
            for (int i=0;i<pages.length;i++)
            {
        	    pages[i] = page+1+i;
            }
            // A fresh container on each undo, sized like the viewer's thumbnails, receives the
            // deleted pages for a later redo.
            unPastedPages = new PClippedPages(viewer.getDocServices(),viewer.getAnnotationServices());
            unPastedPages.setThumbnailSize(viewer.getThumbnailsSize());
            model.deletePages(pages,unPastedPages);
            
            return true;
        }
        catch (Exception e)
        {
        	ViewerLogger.logError(this, methodName, e);
    		JOptionPane.showMessageDialog(viewer,PViewerUtilities.getMessage("DocumentViewer.pagesNotDeleted",new String[] { e.getMessage() }),PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"),JOptionPane.ERROR_MESSAGE,null); //$NON-NLS-1$ //$NON-NLS-2$
    		return false;
    	}
    }

    /**
     * Task description text, taken from the message bundle.
     */
    public String getDescription()
    {
        return PViewerUtilities.getMessage("pastePagesTask.description"); //$NON-NLS-1$
    }

}
