package com.ibm.mm.viewer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This is an abstract class for a thumbnail view.
 */
abstract class PThumbnailsView extends PDocView {

	static final int WD_OFFSET = 20;
	static final int HT_OFFSET = 20;
	static final int 	STD_THUMBNAIL_WIDTH = 60;
	static final int	STD_THUMBNAIL_HEIGHT = 78;


	int popupPageNumber;

	protected ArrayList actionListeners;	// holds the list of action listeners

    	
	/**
	 * This builds the thumbnails for the document that is being viewed.
	 */
    abstract void buildThumbnails() throws IOException, CMBDocumentEngineException;
	
    
    /**
     * Update the thumbnails of the pages between the start page and end page 
     * (if both are the same it will update a single page).
     * 
     * @param startPageNumber	starting page.
     * @param endPageNumber		ending page.
     */
    abstract void updateThumbnails(int startPageNumber, int endPageNumber);

    
    /**
     * Set the thumbnail size.
     * @param wd width of thumbnail
     * @param ht height of thumbnail
     */
    abstract void setThumbnailSize(int wd, int ht);


    /**
     * Set the thumbnail size.
     * 
     * @param size size of thumbnail
     */
    abstract void setThumbnailSize(Dimension size);

    
    /**
     * Get the thumbnail size.
     */
    abstract Dimension getThumbnailSize();

    
    /**
     * Sets the space between the thumbnails in the view.
     * 
     * @param offsets	the horizontal/vertical offset as a Dimension.
     */
    abstract void setThumbnailOffsets(Dimension offsets);
    
    /**
     * Returns the space between the thumbnails in the view.
     * 
     * @return Dimension	horizontal/vertical offsets as a dimension.
     */
    abstract Dimension getThumbnailOffsets();

    
    /**
     * Gets allowed flag for multi-selection.
     * @return flag
     */
    abstract boolean isMultiSelectAllowed(); 

    
    /**
     * Set flag to allow multi-selection
     * @param bMultiSelectAlloded flag
     */
    abstract void setMultiSelectAllowed(boolean bMultiSelectAlloded);

    
    /**
     * Gets allowed flag for drag-and-drop.
     * @return flag
     */
    boolean isDragDropAllowed() {
    	
    	// Drag and drop is off unless a subclass overrides this. The setter below ignores its
    	// argument.
    	return false; 
    }

    
    /**
     * Set flag to allow drag-and-drop
     * @param bDragDropAlloded flag
     */
    void setDragDropAllowed(boolean bDragDropAlloded) {
    	// do nothing
    }
    

    /**
     * Constructor
     */
    protected PThumbnailsView(PSingleDocViewer viewer, PDocModel model) {

		super(viewer, model);
	}
    

    /**
     * Returns the bounds of the number string for the specified page number.
     * <p>
     * This method calculates the bounding box for the page number string
     * (as it will be displayed in this view) based on the specified
     * page number.
     * 
     * @param pageNum		the page number to draw for.
     */
    Dimension getPageNumberStringBounds(int pageNum) {

		// A single digit is zero-padded so that at least two digits are measured, for example 7
		// becomes "07" and 12 stays "12".
		String strPageNum = "0";
		if (pageNum < 10)
		    strPageNum += String.valueOf(pageNum);
		else
		    strPageNum = String.valueOf(pageNum);
		
		// query graphics to get string bounds for the current page number string 
		Graphics2D g2d = (Graphics2D)getGraphics();
		Rectangle2D stringRect;
		
		// getGraphics returns null while the component is not displayable, so a fixed 12x15 size
		// is used instead.
		if (g2d != null) {
			Font currFont = g2d.getFont();
			// Measured in bold 15 point of the current font family.
			Font newFont = new Font(currFont.getName(), Font.BOLD, 15);
			
			FontRenderContext frc = g2d.getFontRenderContext();
			stringRect = newFont.getStringBounds(strPageNum, frc);
			
			// now that the string is defined, clean up these resources
			g2d.dispose();
		}
		else	// graphics is not available (view may not be visible yet)
			stringRect = new Rectangle(0, 0, 12, 15);	// just use some rectangle
		
		// Fractional sizes are truncated, for example 16.8 becomes 16.
		Dimension bounds = new Dimension((int)stringRect.getWidth(), (int)stringRect.getHeight());
		
		return bounds;
    }
    

	/**
	 * This method returns the page number of the page that was clicked on.
	 * <p>
	 * This is used by the popup menu manager to determine which single page to 
	 * do an operation for, rather than the whole selection set.
	 */
	int getPopupPage() {
		
		return popupPageNumber;
	}

	/**
	 * Adds an action listener to the thumbnail view.
	 * 
	 * @param listener	the action listener to add.
	 */
	public void addActionListener(ActionListener listener) {
    
		if (actionListeners == null)
			actionListeners = new ArrayList();
	    
		// Duplicates are kept, so a listener added twice receives each event twice.
		actionListeners.add(listener);
	}

	
	/**
	 * Removes an action listener from the thumbnail view.
	 * 
	 * @param listener	the action listener to remove.
	 */
	public void removeActionListener(ActionListener listener) {
    
		// Requires at least one earlier addActionListener call. Otherwise the list is still null.
		// Only the first matching occurrence is removed.
		actionListeners.remove(listener);
	}

	
	/**
	 * Fire an action event to all action listeners.
	 */
	protected void fireActionEvent() {
    
		if (actionListeners == null)
			return;				// no listeners defined
	    
		// Every event carries id 0 and the command "Action", so listeners cannot tell events apart
		// by these fields.
		ActionEvent event = new ActionEvent(this, 0, "Action"); //$NON-NLS-1$
	    
		for (int i = 0; i < actionListeners.size(); i++) {
			ActionListener listener = (ActionListener)actionListeners.get(i);
			listener.actionPerformed(event);
		}
	}
}
