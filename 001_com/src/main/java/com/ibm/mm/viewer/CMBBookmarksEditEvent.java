package com.ibm.mm.viewer;

/**
 * This class defines the data for an event when editing of bookmarks
 * has been initiated or terminated for a document.  
 */
public class CMBBookmarksEditEvent
	{
	private CMBDocument document;
	private CMBBookmark[] newBookmarks;
	private boolean eventFailed;

	/**
	 * Package-private, so only the viewer package creates these events. eventFailed starts false,
	 * so a listener must set it to report failure. The bookmarks array is kept by reference, and
	 * getNewBookmarks returns that same array.
	 */
	CMBBookmarksEditEvent(CMBDocument document, CMBBookmark[] newBookmarks)
		{
		this.document = document;
		this.newBookmarks = newBookmarks;
		}
		
    /**
     * Returns a list of the bookmarks in the document after editing.
     *
     * @return  A list of the bookmarks in the document after editing.
     */
	public CMBBookmark[] getNewBookmarks()
		{
		return(newBookmarks);
		}
		
    /**
     * Allow the listener to the bookmarks edit event to indicate
	 * that processing failed in some way.
     *
     * @param     eventFailed  false if listener succeeded in processing the event,
	 *							true if it couldn't.
     */
	public void setEventFailed(boolean eventFailed)
		{
		this.eventFailed = eventFailed;
		}

    /**
     * Returns a boolean indicating whether processing of the event failed or not.
     *
     * @return    This method returns true if the event failed, false if not.
     */
	public boolean getEventFailed()
		{
		return(eventFailed);
		}
	}
