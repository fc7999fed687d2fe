package com.ibm.mm.viewer;

/**
 * The listener interface for receiving notifications of document
 * bookmarks editing.  
 * The class that is interested in processing this event implements
 * this interface.  
 */
public interface CMBBookmarksEditListener
	{
	/**
     * Invoked when editing of bookmarks for the document has begun.
     * This would normally open a dialog window with the document bookmarks,
     * allow them to be editted, then record the fact that bookmarks
     * were being editted.  If the event did not fail then getNewBookmarks()
     * returns the bookmarks after editing.
     *
     * @param ce the params of the event
     */
	public void beginEditing(CMBBookmarksEditEvent ce);
	
	/**
     * Invoked when editing of bookmarks for the document has ended.
     * This will normally close the dialog window with the document bookmarks
     * and redisplay the bookmarks after the editing.
     *
     * @param ce the params of the event
     */
	public void endEditing(CMBBookmarksEditEvent ce);
	}
