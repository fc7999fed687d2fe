/*
 * Keeps one thumbnail view per document page for a Swing list and renders each cell, while a
 * low-priority daemon thread builds the thumbnail images in the background. Views live in a table
 * keyed by page number minus one, and list positions are turned into page numbers through the page
 * model, so list order and table keys can differ. setVisibleRange and the document-change handlers
 * call buildThumbnails, which starts a builder thread or steers a running one by writing its state
 * and position fields. The thread handles one page step per loop pass and posts list events on the
 * Swing event thread, so the builder, the calling thread and the event thread all share the same
 * table, visible range, page model and selection model. setThumbListSelectionModel must be called
 * before building starts, because the builder reads that selection model when it posts list
 * events.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Serves as both the data model and the cell renderer of the thumbnail list. getElementAt hands
 * out the stored view, and getListCellRendererComponent returns that same view as the painted
 * component, creating one when none exists yet. The rendering mode and the pagination flag are
 * static, so every instance shares them.
 */
class PThumbnailListModel extends AbstractListModel 
							 implements ListCellRenderer {

     // 	 number of thumbnails, kept in step with the page count of the document
    private int			          _thumbnailsCount = 0;                        
    private PSingleDocViewer      _theViewer;
	private PPageModel            _thePageModel;
	/**
	 * Maps Integer(pageNumber - 1) to the PSingleThumbnailView of that page. Every put, get and
	 * shift in this class uses that key form, so a list position must first go through the page
	 * model's getPageNumber.
	 */
	private Hashtable             _thumbnails;
    /**
     * Handed to each view made by addNewElementAtPage; the size is also compared in
     * updateThumbnails(evt) to decide whether delivered or existing images still fit.
     */
    private Dimension             _thumbnailSize;		
    private Dimension             _thumbnailOffsets;	
    // 	 selection model of the thumbnail list
    private ListSelectionModel	  _thumbListSelectionModel = null;
	// 	 thumbnails defaults
	static final short    RENDER_VISIBLE = 0;	
	/**
	 * RENDER_ALL builds every page. The other two modes build only inside the visible range, and
	 * RENDER_AHEAD also builds pages beyond both ends of that range after the sequential pass.
	 */
	static final short    RENDER_AHEAD = 1;
	static final short    RENDER_ALL = 2;
    /**
     * Static, so a change of mode affects every thumbnail model at once; the default builds all
     * pages.
     */
    static       short    _renderingMode = RENDER_ALL;
	// 	 pagination
	static       boolean         _continuousPaginationEnabled = false;
	/**
	 * Zero-based list indices of the first and last visible cells, clamped by setVisibleRange; the
	 * builder adds one to turn them into page positions.
	 */
	private		 int             _firstVisibleIndex;
	private		 int             _lastVisibleIndex;    
	private		 boolean         _listVisible = false;
    /**
     * The background builder; null until the first buildThumbnails call and again after dispose.
     */
    private      thumbnailBuilder currThumbnailBuilder = null;

    /**
     //	Constructor.
     //	@param  viewer		The single document viewer who owns this model
     //	@param  pagemodel	The page model object managing the page of this thumbnail view list model
     */
    public PThumbnailListModel(PSingleDocViewer viewer,
							   PPageModel pagemodel){
        super();
        _theViewer = viewer;
		_thePageModel = pagemodel;
        // Default thumbnail size and the margins around it, used until the setters replace them.
        _thumbnailSize = new Dimension(60,78);
        _thumbnailOffsets = new Dimension(20,20);
        _thumbnails = new Hashtable();
    }
	
    /**
     //
     //		Starts the thumbnail building thread or redirects
     //		the one that is already running
     //
     */
    void buildThumbnails()throws IOException,
						  		 CMBDocumentEngineException  {

        // A missing or finished thread is replaced by a fresh one. A live thread is steered only
        // through its state and position fields, which it reads at the top and end of each loop
        // pass.
        if(currThumbnailBuilder == null){                                                                                                  
            currThumbnailBuilder = new thumbnailBuilder("ThumbnailBuilder");
            //lower the priority of the thumbnailbuilder thread
            currThumbnailBuilder.setPriority(2);
            // Starting in TS_INIT makes run read the page count first and then fall straight
            // through into TS_RUN at position one.
            currThumbnailBuilder.byCurrThreadState=currThumbnailBuilder.TS_INIT;
            currThumbnailBuilder.byNextThreadState=currThumbnailBuilder.TS_RUN;
            currThumbnailBuilder.traceOut("in buildThumbnails THREAD " + 
                currThumbnailBuilder.getName() + " is created, starting it now");			
            try{
                // If the security manager refuses, the thread still starts, only as a non-daemon
                // thread.
                currThumbnailBuilder.setDaemon(true);
            }catch(SecurityException se){}
            currThumbnailBuilder.start();
        }
        else if(!currThumbnailBuilder.isAlive()){
            // A Java thread cannot be started twice, so a builder that has ended is replaced by a
            // new one with the same setup.
            currThumbnailBuilder = new thumbnailBuilder("ThumbnailBuilder");				
            currThumbnailBuilder.traceOut("in buildThumbnails THREAD " + 
                currThumbnailBuilder.getName() + " is not alive, starting it now");	
            currThumbnailBuilder.byCurrThreadState=currThumbnailBuilder.TS_INIT;
            currThumbnailBuilder.byNextThreadState=currThumbnailBuilder.TS_RUN;
            //lower the priority of the thumbnailbuilder thread
            currThumbnailBuilder.setPriority(2);
            try{
                currThumbnailBuilder.setDaemon(true); 
            }catch(SecurityException se){}
            currThumbnailBuilder.start();	
        }		
        else if (currThumbnailBuilder.byCurrThreadState==currThumbnailBuilder.TS_RUN || 
            currThumbnailBuilder.byCurrThreadState==currThumbnailBuilder.TS_RENDERAHEAD){  
            currThumbnailBuilder.traceOut("in buildThumbnails thumbnailBuilder is alive"+
                "	and threadState is run or renderahead");
            
            // Asks the running thread to handle the first visible cell next. The zero-based index
            // becomes a one-based page position, and only the next state is set, so the switch
            // happens at the end of the thread's current pass. When its render-ahead range runs
            // out, TS_RENDERAHEAD leaves a pending TS_JUMPTO in place.
            currThumbnailBuilder.jumpPagePosition = _firstVisibleIndex + 1;
			currThumbnailBuilder.byNextThreadState=currThumbnailBuilder.TS_JUMPTO;
        }
        else if (currThumbnailBuilder.byCurrThreadState==currThumbnailBuilder.TS_JUMPTO){
            // if the currThreadState is TS_JUMPTO, then a visible range of 
            // thumbnails, which are yet to get displayed, is requested to be displayed:
            // currPagePosition is moved back so that building thumbnails starts
            // from where the user requires them.

            currThumbnailBuilder.traceOut("in buildThumbnails thumbnailBuilder is alive"+
                "	and threadState is jumpto");
            // Only moves backwards. With first visible index 4 and the thread at position 9,
            // currPagePosition becomes 5, so the sequential pass resumes at the visible range; a
            // position already at or before 5 is left alone.
            if (currThumbnailBuilder.currPagePosition > _firstVisibleIndex + 1)
                currThumbnailBuilder.currPagePosition = _firstVisibleIndex + 1;
            currThumbnailBuilder.traceOut("currPagePosition changed to " + 
                currThumbnailBuilder.currPagePosition);		
        }
        else if (currThumbnailBuilder.byCurrThreadState==currThumbnailBuilder.TS_STOP){
            // if the currThreadState is TS_STOP, then current request
            // to stop thumbnails getting generated is withdrawn.
            currThumbnailBuilder.traceOut("in buildThumbnails thumbnailBuilder is alive"+
                "	and threadState is stop");	

            // Both are set to TS_INIT so the run loop's STOP test no longer ends it, and the next
            // pass re-reads the page count and restarts at position one.
            currThumbnailBuilder.byCurrThreadState=currThumbnailBuilder.TS_INIT;
            currThumbnailBuilder.byNextThreadState=currThumbnailBuilder.TS_INIT;
        }
        else if (currThumbnailBuilder.byCurrThreadState==currThumbnailBuilder.TS_PAUSE)
            // if the currThreadState is TS_PAUSE, the thread resumes
            // generating thumbnails afterwards
            currThumbnailBuilder.byNextThreadState=currThumbnailBuilder.TS_RUN;
    }


    /**
     //
     //		Clears the thumbnails of the given page range and rebuilds them.
     //		(0, 0) means the current page, (0, -1) means all pages.
     //
     */
    void updateThumbnails(int start, int end) {
        PSingleThumbnailView	updateThumbnailView = null;
        int	                    index;
        // One-based position of the current page, used by the (0, 0) shorthand.
        int                     currPagePosition = _thePageModel.getCurrentPagePosition();


        // Example: with the current page at position 7, (0, 0) becomes (7, 7) and clears just that
        // view; (0, -1) becomes 1 through the page count.
        if (start == 0 && end == 0){
            start = currPagePosition;
            end = currPagePosition;
        }
        if (start == 0 && end == -1){
            start = 1;
            end = _thePageModel.getPageCount();
        }
        //Thumbnail indices is translated to page numbers.
        //and each singlethumbnail view is assigned null thumbnail.

        for (index = start -1; index < end; index++) {
            try{         
                // index is zero-based while getPageNumber takes a one-based position, so range (3,
                // 5) visits positions 3, 4 and 5 and looks each up under key pageNumber - 1. A
                // position that raises ArrayIndexOutOfBoundsException is skipped.
                int pageNumber = _thePageModel.getPageNumber(index + 1);
                updateThumbnailView=(PSingleThumbnailView)_thumbnails.get(new Integer(pageNumber-1));
                // A page with no view yet has nothing to clear; the builder creates its view when
                // it reaches it.
                if (updateThumbnailView!=null)
                    updateThumbnailView.clearThumbnail();
            }
            catch(ArrayIndexOutOfBoundsException e){
            }
        }

        try{	
            // The rebuild runs whether or not any view was cleared, and its failures are only
            // printed, so callers never see them.
            buildThumbnails();
        }catch(Exception e){
            System.out.println("Thumbnails not built. Caught exception :" + e);
        }	
    }

    /**
     //
     //		Updates the thumbnails after a change of the document state
     //
     */
    void updateThumbnails(CMBGenericDocStateChangedEvent evt) {
        
        
        // The event must carry at least one page number, since its last entry is read below to
        // extend lastThumbPageNumber.
        int [] pageNumbers = evt.getPageNumbers();
        int changeType = evt.getChangeType();
        boolean thumbnailsNeedToBeBuilt = false;
        // Highest page number that has, or is about to get, a view; it bounds the shifting loops
        // of the insert and remove cases.
        int lastThumbPageNumber = 0;

        //get the page number of the last page for which we currently
        //have a thumbnail.  We do this by enumerating all thumbnails
        //and keep track of which one has the highest page number
        Enumeration	thumbenum = _thumbnails.elements(); 
        PSingleThumbnailView stView;
        // Scans every view because the table is unordered, so the highest page number cannot be
        // read off directly.
        while (thumbenum.hasMoreElements() == true) {
            stView = (PSingleThumbnailView)thumbenum.nextElement();
            if (stView.getPageNumber() > lastThumbPageNumber)
                lastThumbPageNumber = stView.getPageNumber();
        }
        //in case one of the new pages is higher than any of our existing
        //thumbnails, increase our lastThumbPageNumber
        if (pageNumbers[pageNumbers.length-1] > lastThumbPageNumber)
            lastThumbPageNumber = pageNumbers[pageNumbers.length-1];
        
        // Change types 15, 14, 18, 1, 17, 3 and 13 each get their own branch; any other type
        // changes nothing and starts no rebuild.
        if (changeType == 15)
        {
            // *****************************************************************
            // Thumbnail images were delivered with the event:
            //		- shift the thumbnail views of all pages that come after
            //		  each inserted page
            //		- assign the delivered images to the views of the inserted pages,
            //		  as long as they match the current size, inversion, enhancement
            //		  and rotation
            // *****************************************************************
            Image [] pageThumbnailImages = evt.getPageThumbnails(); 
            PSingleThumbnailView currSingleThumbnailView = null;
                
            // For each inserted page the inner loop walks down from lastThumbPageNumber, so a view
            // is always moved into a key just freed and none is overwritten. Example: last page 5
            // and page 3 inserted: key 4 moves to key 5 as page 6, key 3 to key 4 as page 5, key 2
            // to key 3 as page 4, leaving key 2 free for the new page 3.
            for( int j = 0; j < pageNumbers.length; j++ ) {
                // load thumbnails at released indexes
                for ( int i=lastThumbPageNumber; i>= pageNumbers[j]; i-- )
                {
                    // remove the stView for a particular page
                    currSingleThumbnailView = (PSingleThumbnailView) _thumbnails.remove(
                        new Integer(i-1) );
                
                    // A missing key means that page had no view yet. Raising lastThumbPageNumber
                    // as views move up widens the shift for the next inserted entry.
                    if( currSingleThumbnailView != null ) {	
                        // update the page number
                        currSingleThumbnailView.setPageNumber( i + 1 );

                        //increase the lastThumbPageNumber if the page number
                        //goes above the highest one thus far
                        if (currSingleThumbnailView.getPageNumber() > lastThumbPageNumber)
                            lastThumbPageNumber = currSingleThumbnailView.getPageNumber();

                        // put back into our stack
                        _thumbnails.put(new Integer(i), currSingleThumbnailView);
                    }
                }
                PSingleThumbnailView singleThumbView;
                int pageNumber = pageNumbers[j];
                                
                // The delivered image is used only when it matches this model's size and the
                // document's inversion, enhancement and rotation; otherwise no view is made here
                // and the rebuild below renders the page.
                if ( pageThumbnailImages != null && 
                    pageThumbnailImages[j] != null && 
                    getThumbnailSize().equals( evt.getThumbnailsSize() ) && 
                    evt.areThumbnailsInverted() == getPageModel().getDocument().getInvert() &&
                    evt.areThumbnailsEnhanced() == getPageModel().getDocument().getEnhance() && 
                    evt.getThumbnailsRotation() == getPageModel().getDocument().getRotation()
                    ){
                    // Stored under key pageNumber - 1, the slot freed by the shift above.
                    singleThumbView = (PSingleThumbnailView) addNewElementAtPage(pageNumber);
                    //for all thumbnails in rendering range, explicitly set
                    //the usage of soft references to false.
                    if(isIndexInRenderingRange(pageNumber-1)) {
                        // Inside the rendering range the view is kept off soft references, outside
                        // it is put on them, matching how the builder marks such pages.
                        singleThumbView.setUseSoftReference(false);
                    }
                    else {
                        singleThumbView.setUseSoftReference(true);
                    }
                    singleThumbView.setThumbnailInfo( pageThumbnailImages[j], 
                        evt.getThumbnailsSize(), evt.areThumbnailsInverted(), evt.getThumbnailsRotation() 
                    );
                }
                _thumbnailsCount++;
            }
            // A rebuild always follows, so pages whose delivered images were rejected still get
            // rendered.
            thumbnailsNeedToBeBuilt = true;
            // *****************************************************************
            
        }
        else if ( changeType == 14 ){
            
            // the images of the pages being removed
            Image [] pageThumbnailImages = new Image[ pageNumbers.length ];

            // We extract the thumbnails we are about to delete
            for( int i = 0; i < pageNumbers.length; i++ ) {
                
                // Removed pages: their current images are collected first and stored back on the
                // event before the views are dropped. A page without a view leaves a null entry.
                PSingleThumbnailView currSingleThumbnailView  = 
                    (PSingleThumbnailView) _thumbnails.get( new Integer(pageNumbers[ i ] - 1) );
                
                if( currSingleThumbnailView != null ) {	
                    pageThumbnailImages[ i ] = currSingleThumbnailView.getThumbImage();
                }
            }

            // update the event
            evt.setThumbnailsInfo( pageThumbnailImages, getThumbnailSize(), getPageModel().getDocument() );

            // shift page numbers from the lower index of the released range to the last page
            // remove/reload thumbnails from the released range to the last page
            PSingleThumbnailView currSingleThumbnailView = null;
            
            // Entry i starts at pageNumbers[i] - i because each of the i earlier removals, listed
            // in ascending order, has already moved later pages down by one. Example: pages 2 and
            // 4 removed with last page 5: the first pass drops key 1 and moves keys 2, 3 and 4
            // down to keys 1, 2 and 3; the second starts at 3, dropping key 2 (old page 4) and
            // moving key 3 (old page 5) to key 2 as page 3.
            for( int i =0; i < pageNumbers.length; i++  ) {
        
                for ( int j= pageNumbers[i] - i; j < lastThumbPageNumber; j++ )
                {
                    // remove old stView
                    _thumbnails.remove(new Integer(j-1));

                    // remove the stView for a particular page
                    currSingleThumbnailView = (PSingleThumbnailView) _thumbnails.remove(new Integer(j) );
                
                    // Each move sets the page number to j, the new key plus one, so view and key
                    // stay in step.
                    if( currSingleThumbnailView != null ) {	
                        // update the page number
                        currSingleThumbnailView.setPageNumber( j );

                        // put back into our stack
                        _thumbnails.put(new Integer(j-1), currSingleThumbnailView);
                    }
                }
                _thumbnailsCount--;		
            }	
            
            // rebuild only when not all thumbnails are rendered anyway
            if( _renderingMode != RENDER_ALL)
                thumbnailsNeedToBeBuilt = true;
        }
        else if ( changeType == 18 ){
            
            // the images of the affected pages
            Image [] pageThumbnailImages = new Image[ pageNumbers.length ]; 
            
            // Change type 18 only hands the current images of the named pages back on the event;
            // no view changes and no rebuild follows.
            for( int i = 0; i < pageNumbers.length; i++ ) {

                PSingleThumbnailView currSingleThumbnailView  = 
                    (PSingleThumbnailView) _thumbnails.get( new Integer(pageNumbers[ i ] - 1) );

                if( currSingleThumbnailView != null ) {	
                    pageThumbnailImages[ i ] = currSingleThumbnailView.getThumbImage();
                }
            }
            
            // update the event
            evt.setThumbnailsInfo( pageThumbnailImages, getThumbnailSize(), getPageModel().getDocument() );
        }
        else if (( changeType == 1 ) || ( changeType == 17 )){
            
            // Change types 1 and 17 keep a view whose image still matches the model's size,
            // inversion and rotation; enhancement is not compared here.
            for( int i = 0; i < pageNumbers.length; i++ ) {
                
                PSingleThumbnailView currSingleThumbnailView = 
                    (PSingleThumbnailView) _thumbnails.get( new Integer( pageNumbers[ i ] - 1) );
                if( currSingleThumbnailView != null && currSingleThumbnailView.getThumbImage() != null ) {
                    if(	!currSingleThumbnailView.getThumbnailSize().equals( getThumbnailSize() ) ||
                        currSingleThumbnailView.isThumbnailInverted() != getPageModel().isInvert() ||
                        currSingleThumbnailView.getThumbnailRotation() != getPageModel().getRotation() )
                    {
                        // Removing the view, rather than clearing it, makes the builder create a
                        // fresh one with the current settings.
                        _thumbnails.remove(new Integer( pageNumbers[ i ] - 1) );
                        //We have removed an outdated thumbnail view from the list.
                        thumbnailsNeedToBeBuilt = true;
                    }
                }
                else
                    //There is no thumbnail that could be updated.
                    thumbnailsNeedToBeBuilt = true;
            }
            //if all thumbnails are current, there is no need to rebuild them
        }
        else if ( ( changeType == 3 ) || ( changeType == 13 ) ) {
        
            // invalidate the thumbnails of all pages named in the event
            for( int i = 0; i < pageNumbers.length; i++ ) {
              	
                // Change types 3 and 13 keep the views but clear their images; the builder then
                // rebuilds views whose image is missing or dirty.
                PSingleThumbnailView currSingleThumbnailView = 
                    (PSingleThumbnailView) _thumbnails.get( new Integer( pageNumbers[ i ] - 1) );

                if( currSingleThumbnailView != null ) {
                    currSingleThumbnailView.clearThumbnail();
                }
            }
            thumbnailsNeedToBeBuilt = true;
        }

        // Build failures are only printed to standard output; the table changes above have already
        // been applied.
        if (thumbnailsNeedToBeBuilt) {
            try{	
                buildThumbnails();
            }	
            catch(Exception e){
                System.out.println("Thumbnails not built. Caught exception :" + e);
            }	
        }

    }

    /**
     * Counts the views created so far, which can be fewer than getSize, for example while the
     * builder has not yet reached every page.
     */
    int getThumbnailsCount(){
        return _thumbnails.size();
    }
	
	PPageModel getPageModel(){
		return _thePageModel;
	}
    Dimension getThumbnailOffsets(){
        return _thumbnailOffsets;
    }
    Dimension getThumbnailSize(){
        return _thumbnailSize;
    }
	/**
	 * Stays null until set; the builder's event-thread code and synchListSelectionToPageModel
	 * dereference it, so it has to be set before either runs.
	 */
	ListSelectionModel getThumbListSelectionModel(){
		return _thumbListSelectionModel;
	}
	void setPageModel(PPageModel thePageModel){
		_thePageModel=thePageModel;
	}
    void setThumbnailOffsets(Dimension thumbnailOffsets){
        _thumbnailOffsets = thumbnailOffsets;
    }
    void setThumbnailSize(Dimension thumbnailSize){
        _thumbnailSize = thumbnailSize;
    }
	void setThumbListSelectionModel(ListSelectionModel thumbListSelectionModel){
		_thumbListSelectionModel = thumbListSelectionModel;
	}

    /**
     * Static, so the mode read here is shared by every instance and every builder thread.
     */
    static short getRenderingMode() { //RenderingMode PROPERTY
        return _renderingMode;
    }

    /**
     * Takes effect for views and range checks made afterwards; existing views keep their
     * soft-reference mark until the builder revisits them.
     */
    static void setRenderingMode(
        short renderingMode) { //RenderingMode PROPERTY

        _renderingMode = renderingMode;
    }

    /*
		//	Pagination Methods
    */
    static boolean isContinuousPaginationEnabled(){
	    return _continuousPaginationEnabled;
    }
    static void setContinuousPaginationEnabled(boolean continuousPaginationEnabled){
	    _continuousPaginationEnabled = continuousPaginationEnabled;
    }
    /**
     * Records the zero-based visible cell range and, when it changed and not every page is built,
     * steers the builder toward it.
     */
    void setVisibleRange(int firstVisibleIndex, 
						 int lastVisibleIndex,
						 boolean listVisible) {
	    _listVisible = listVisible;
        // Compares the raw arguments with the stored clamped values, so a repeat call with the
        // same values does nothing.
        if (firstVisibleIndex != _firstVisibleIndex ||
		    lastVisibleIndex != _lastVisibleIndex) {
            	// A negative first index becomes 0 and a last index past the end becomes getSize()
            	// - 1. Example: 10 pages and (-2, 14) store 0 and 9.
            	_firstVisibleIndex = firstVisibleIndex < 0 ? 0 : firstVisibleIndex;
            	_lastVisibleIndex = lastVisibleIndex > getSize()-1 ? getSize()-1 : lastVisibleIndex;
            // With RENDER_ALL every page is built anyway, so scrolling does not redirect the
            // thread.
            if (_renderingMode != RENDER_ALL)
                try{
                    buildThumbnails();
                }catch(Exception i){
                    System.out.println(PViewerUtilities.getMessage("DocumentViewer.thumbnailsNotBuilt") + i);
                }
	    }
    }

    /**
     * RENDER_ALL puts every index in range; the other modes use the visible range.
     */
    boolean isIndexInRenderingRange(int index) {
		if (getRenderingMode() == RENDER_ALL) // used to render all 
	        return true; 
			
        return isIndexInVisibleRange(index);
    }

    /**
     * index is a zero-based list position, on the same scale as the stored visible indices.
     */
    boolean isIndexInVisibleRange(int index) {
        boolean inRange = false; 
	    int verifiedLastRenderableIndex = _lastVisibleIndex;
	    // A last visible index of 0 or less counts as unset and is widened to the last cell. With
	    // first 0, last 0 and 10 pages, indices 0 to 9 are in range; with first 3 and last 0 the
	    // range is 3 to 9.
	    if(verifiedLastRenderableIndex<=0){
		    verifiedLastRenderableIndex = getSize() > 0 ? getSize()-1 : 0;
	    }
        if (index >= _firstVisibleIndex &&
		     index <= verifiedLastRenderableIndex)
            inRange = true;
		return inRange;
        }
	/**
	 * Makes the list selection match the page model's selected pages, converting each page number
	 * to its zero-based list position.
	 */
	void synchListSelectionToPageModel() {
		// Nothing to sync while the first cell has no view yet.
		if(getElementAt(0) == null)
			return;         

		boolean inSynch = true;
		// The two arrays are compared entry by entry, so they must list their indices in the same
		// order; getSelectedIndices returns them ascending.
		int[] selectedListIndices = getSelectedIndices();
		int[] selectedPageNumbers = _thePageModel.getSelectedPages();
		int[] selectedPageIndices = new int[selectedPageNumbers.length];
		if(selectedListIndices.length!=selectedPageNumbers.length)
			inSynch = false;
		for(int i=0; i<selectedPageIndices.length; i++) {
			// Example: page 12 selected at position 3 gives list index 2.
			selectedPageIndices[i]=_thePageModel.getPagePosition(selectedPageNumbers[i])-1;
			if(i>=selectedListIndices.length)
				inSynch=false;
			else if(selectedListIndices[i]!=selectedPageIndices[i]) {
				inSynch=false;
			}
		}
		if(inSynch==false) {
			// Any difference in count or order replaces the whole list selection.
			setSelectedIndices(selectedPageIndices);
		}
	}
    /**
     * Stops the builder, disposes every view and drops the viewer and page model; the model cannot
     * be used afterwards.
     */
    void dispose(){
        if((currThumbnailBuilder != null)&&(currThumbnailBuilder.isAlive())){
            // Both states go to TS_STOP so the loop ends after its current pass, and the interrupt
            // breaks a sleep or an invokeAndWait wait with an InterruptedException.
            currThumbnailBuilder.byCurrThreadState=currThumbnailBuilder.TS_STOP;
            currThumbnailBuilder.byNextThreadState=currThumbnailBuilder.TS_STOP;
            currThumbnailBuilder.interrupt();
            currThumbnailBuilder=null;
        }
        // dispose all single thumbnail views
		PSingleThumbnailView element;
		// Views are disposed before the table is cleared so none is dropped without its dispose
		// call.
		Enumeration enumSingleThumbViews = _thumbnails.elements();
		while(enumSingleThumbViews.hasMoreElements() == true){
			element =(PSingleThumbnailView) enumSingleThumbViews.nextElement();
			element.dispose();
		}
        _thumbnails.clear();
        // A builder still inside a pass sees the null page model at its next check and stops.
        _theViewer=null;
        _thePageModel=null;
    }
    /**
     * position is a zero-based list index, turned into the page number shown at that cell.
     */
    Object addNewElementAt(int position){

		
		int currPageNumber = _thePageModel.getPageNumber(position+1);
		
		
		return addNewElementAtPage( currPageNumber );
	}
    /**
     * Creates a view for the given one-based page number and stores it under key page - 1,
     * replacing any view already there.
     */
    Object addNewElementAtPage( int currPageNumber ){
		PSingleThumbnailView stView = new PSingleThumbnailView(_theViewer,_thePageModel);
        stView.setPageNumber(currPageNumber);
		// Outside RENDER_ALL each new view starts on soft references; callers then reset the flag
		// by rendering range.
		if(getRenderingMode() != RENDER_ALL) {
			stView.setUseSoftReference(true);
		}        
		stView.setThumbnailSize(_thumbnailSize);
		stView.setThumbnailOffsets(_thumbnailOffsets);
        stView.setIndicator();
		_thumbnails.put(new Integer(currPageNumber-1),stView);
		
		return stView;
	}
	// Is the thread building?
	boolean isBuilding() {
		// True only in RENDER_ALL mode while a builder exists and is neither stopping nor
		// rendering ahead; in the other modes it always reports false.
		if (_renderingMode == RENDER_ALL &&
			currThumbnailBuilder != null &&
			currThumbnailBuilder.byCurrThreadState != currThumbnailBuilder.TS_STOP &&
			currThumbnailBuilder.byCurrThreadState != currThumbnailBuilder.TS_RENDERAHEAD)
			return true;
		else
			return false;
	}	
    /**
     * The list length follows the page model's page count; only with no page model or a negative
     * (unknown) count does it fall back to the number of views created so far.
     */
    public int getSize() {
        int pageCountFromModel = -1; 
        if(_thePageModel != null)
            pageCountFromModel = _thePageModel.getPageCount();
        if (pageCountFromModel>=0)	// If we have page model with valid data
            return pageCountFromModel;
        else
            return _thumbnails.size();
    }

    /**
     * Returns null for a position whose view has not been created yet; the renderer then creates
     * it.
     */
    public Object getElementAt(int pageIndex){
        int pageNumber = _thePageModel.getPageNumber(pageIndex+1);

        return _thumbnails.get(new Integer(pageNumber-1));
    }

    /**
     * Returns the stored view itself as the cell component, so each page has one component that
     * the list paints in place; pageIndex is the zero-based list index.
     */
    public Component getListCellRendererComponent(
	    JList list, Object value, int pageIndex, boolean isSelected,
	    boolean focus) {

		PSingleThumbnailView stView=null;
        
		// A null value means the builder has not reached this page, so the view is created and
		// stored now, on the event thread.
		if (value instanceof PSingleThumbnailView)
			stView = (PSingleThumbnailView)value;
		else
			stView=(PSingleThumbnailView)addNewElementAt(pageIndex);
		stView.setHasFocus(focus);
        // When thumbnails are docked, orientation 1 goes with a vertical or vertical-wrap list and
        // 0 with any other layout; undocked always uses 0.
        if (stView.getViewer().getGdv().areThumbnailsDocked()) {
        	if (list.getLayoutOrientation() != JList.VERTICAL && 
            	list.getLayoutOrientation() != JList.VERTICAL_WRAP)
	        	stView.setOrientation(0);
            else 
        		stView.setOrientation(1);
        }
        else {
        	stView.setOrientation(0);
        }		
		return stView;

    }

	/**
	 * Collects the selected indices in ascending order by scanning from the lowest to the highest
	 * selected index.
	 */
	private int[] getSelectedIndices() {
		int iMin = _thumbListSelectionModel.getMinSelectionIndex();
		int iMax = _thumbListSelectionModel.getMaxSelectionIndex();
		
		// Both are -1 when nothing is selected, giving an empty array.
		if ((iMin < 0) || (iMax < 0)) {
			return new int[0];
		}

		// Sized for every index in the span being selected, then trimmed: selection {2, 5} fills 2
		// of 4 slots and returns {2, 5}.
		int[] rvTmp = new int[1+ (iMax - iMin)];
		int n = 0;
		for(int i = iMin; i <= iMax; i++) {
			if (_thumbListSelectionModel.isSelectedIndex(i)) {
		    	rvTmp[n++] = i;
			}
		}
		int[] rv = new int[n];
		System.arraycopy(rvTmp, 0, rv, 0, n);
		return rv;
	}
	/**
	 * Replaces the selection one index at a time; an index the selection model rejects is skipped
	 * and the rest are still added.
	 */
	private void setSelectedIndices(int[] pageIndices) {
		_thumbListSelectionModel.clearSelection();
		for(int i=0; i<pageIndices.length; i++)
		{
			try {
				_thumbListSelectionModel.addSelectionInterval(pageIndices[i],pageIndices[i]);
			}catch(Exception e) {}
		}
	}

    /**
     //	The class used to run the thumbnails building or the thumbnails scrolling
     //	into view
     */
    private class thumbnailBuilder extends Thread{
        // Trace handling
        private boolean _trace=false; 
        // Contains the current page position
        public int currPagePosition = 0;
        // contains the current jumpto position, valid if currThreadState is TS_JUMPTO
        public int jumpPagePosition = 0; 
        
        // thread states
        private static final byte TS_STOP=0;// Stop the thumbnail building
        /**
         * Waits one second per pass and then goes to TS_RUN; entered after an out-of-memory error
         * and after a reset.
         */
        private static final byte TS_PAUSE=1;
        /**
         * Handles one page position per pass, in ascending order.
         */
        private static final byte TS_RUN=2;	
        private static final byte TS_INIT=3; // only used to initialize
        /**
         * Drops every view, announces their removal, then pauses.
         */
        private static final byte TS_RESET=4; // to tell the thread to reset the thumbnails
        /**
         * Handles jumpPagePosition out of turn, then continues the sequential pass.
         */
        private static final byte TS_JUMPTO=5;	
        /**
         * Builds pages just outside the visible range, alternating after and before it.
         */
        private static final byte TS_RENDERAHEAD=6;

        /**
         * Read at the top of each pass to pick the branch; buildThumbnails and dispose also write
         * it from other threads.
         */
        public byte byCurrThreadState = TS_PAUSE;	// the actual threadState	 
        /**
         * Copied into byCurrThreadState at the end of each completed pass, so a request from
         * another thread takes effect there unless the pass itself has overwritten it first.
         */
        public byte byNextThreadState = TS_RUN;	// the next threadState	  

        public thumbnailBuilder(String s){
            super(s);		
        }
        /**
         * Prints only when _trace is true.
         */
        private void traceOut(String ar_sMessage){
            if (_trace) {
                System.out.println(getName()+hashCode()+": "+ar_sMessage);	
            }
        }
        /**
         * Runs one state step per loop pass until the current state is TS_STOP, then the thread
         * ends; a TS_STOP written by another thread is only seen at the loop test.
         */
        public void run(){
            String methodName = "run";
            // Stays -1 while the page count is unknown; TS_RUN then asks the page model again
            // after each new view.
            int pageCountFromModel = -1; 		// -1 while the page count is not known
            PSingleThumbnailView singleThumbView = null;   // single thumbnail view to be displayed in each cell
		    // Chooses the side TS_RENDERAHEAD handles next: true for after the visible range,
		    // false for before it.
		    boolean next = true;
		    // Distance in pages from the visible range used by TS_RENDERAHEAD; reset to 1 each
		    // time TS_RUN hands over to that state.
		    int renderAheadPosition=1;
            int renderingRange = 0;

            while(byCurrThreadState != TS_STOP){	// get image can be called only when model is not disposed
                // dispose nulls the page model; the loop is left at once, without the end-of-pass
                // state copy.
                if(_thePageModel==null){
                    byCurrThreadState=TS_STOP;
                    byNextThreadState=TS_STOP;
                    break;
                }
                // stop once the thread has been interrupted by dispose()
                if(isInterrupted()){
                    // An interrupt from dispose ends the loop after this pass; the switch has no
                    // TS_STOP case, so the pass does nothing.
                    byCurrThreadState=TS_STOP;
                    byNextThreadState=TS_STOP;
                }
                switch(byCurrThreadState){
                    case TS_PAUSE :
                        traceOut("Entered TS_PAUSE");
                        try{								
                            // An interrupt during the sleep turns into TS_STOP.
                            sleep(1000);	
                            byNextThreadState=TS_RUN;
                        }
                        catch(InterruptedException exception) {
                            byNextThreadState = TS_STOP;
                        }
                        traceOut("Exiting TS_PAUSE");
                        break;
                    case TS_INIT :	
                        traceOut("Entering TS_INIT");
                        // A count of 0 stops at once. A negative count means unknown, so building
                        // starts anyway and the count is looked up again as views are created.
                        pageCountFromModel = _thePageModel.getPageCount();
                        if(pageCountFromModel==0){
                            traceOut("pageCountFromModel = 0");
                            _thumbnailsCount=0;
                            byCurrThreadState=TS_STOP;
                            byNextThreadState=TS_STOP;
                            break;
                        }
                        else if(pageCountFromModel<0){
                            traceOut("pageCountFromModel < 0");
                            _thumbnailsCount=0;
                        }
                        else{
                            traceOut("_thumbnailsCount=pageCountFromModel="+pageCountFromModel);
                            _thumbnailsCount=pageCountFromModel;
                        }
                        // Starts at position one and, with no break, falls through into TS_RUN in
                        // the same pass.
                        currPagePosition=1;
                        byCurrThreadState=TS_RUN; 
                        byNextThreadState=TS_RUN;
                        traceOut("Falling through to TS_RUN");
                    case TS_RUN :
                        traceOut("Entering TS_RUN:currPagePosition: " + currPagePosition
                                 + " and pageCountFromModel="+pageCountFromModel);
                    
                        try{
                            // dispose may have run on another thread since the loop test.
                            if(_thePageModel==null){
                                byCurrThreadState=TS_STOP;
                                byNextThreadState=TS_STOP;
                                return;		 
                            }	
                            // Check that we have not exceeded the bounds, or have an invalid page position
                            if(currPagePosition<1||!_thePageModel.isValidPagePosition(currPagePosition)){
                                // Past the last position: RENDER_AHEAD moves on to building around
                                // the visible range, other modes stop.
                                if(_renderingMode == RENDER_AHEAD){
                                    renderAheadPosition = 1;
                                    byNextThreadState=TS_RENDERAHEAD;
                                    byCurrThreadState=TS_RENDERAHEAD;
                                }
                                else {
                                    byCurrThreadState=TS_STOP;
                                    byNextThreadState=TS_STOP;
                                }
                                // refresh the last entry of the list
                                final int lastIndex = pageCountFromModel-1;
                                // Posted on the event thread so the last cell is repainted once
                                // this pass ends.
                                SwingUtilities.invokeLater(new Runnable(){
                                    public void run(){
                                        fireContentsChanged(
                                            PThumbnailListModel.this,lastIndex,
                                            lastIndex
                                        );
                                    }
                                });
                                traceOut("\tcurrPagePosition="+currPagePosition+
                                         "and pageCountFromModel="+pageCountFromModel+" hence changing to TS_STOP");
                                traceOut("Exiting TS_RUN");
                                break;
                            }
                            // currPagePosition is one-based; the view key is the page number at
                            // that position minus one.
                            int currPageNumber = _thePageModel.getPageNumber(currPagePosition);
                            if(_thumbnails.containsKey(new Integer(currPageNumber-1)) ==true) {
                                // the thumbnails table already has a single thumbnail view for this page
                                traceOut("\tHas singleThumbView for page " + currPageNumber); 
                                singleThumbView=(PSingleThumbnailView)_thumbnails.get(new Integer(currPageNumber-1));
                                // The soft-reference mark is reset on every visit because the
                                // visible range may have moved since the view was made.
                                if(isIndexInRenderingRange(currPagePosition - 1))
                                    singleThumbView.setUseSoftReference(false);
                                else{
                                    singleThumbView.setUseSoftReference(true);
                                }
                                // A clean view that still has an image is left alone; a dirty or
                                // imageless one is rebuilt only inside the rendering range.
                                if(!singleThumbView.isDirty() && singleThumbView.getThumbImage() != null){
                                    traceOut("\tThumbnail already exists and is current, not building a new thumbnail "
                                        +"for page " + currPageNumber);
                                }
                                else if(isIndexInRenderingRange(currPagePosition - 1)){				
                                    traceOut("\tBuilding thumbnail for page " + currPageNumber);
                                    singleThumbView.buildThumbnails();
                                    // invokeAndWait blocks this thread until the list has been
                                    // told, so currPagePosition, read by the event-thread code,
                                    // has not yet been incremented.
                                    SwingUtilities.invokeAndWait(new Runnable(){
                                        public void run(){
									        fireContentsChanged(PThumbnailListModel.this, currPagePosition - 1,
										    					currPagePosition - 1);
                                        }
								    });
								    
                                }
                                else{
                                    traceOut("\tThumbnail is outside of rendering range, not building a thumbnail for page "
                                        +currPageNumber);
                                }
                                // Advances whether or not a build happened; pages skipped here are
                                // left to a jump, a render-ahead pass or a later rebuild.
                                currPagePosition++;
                            }
                            else{	// no single thumbnail view exists yet for this page
                                traceOut("\tCreating singleThumbView for page " + currPageNumber);
                                // A missing view is always created, even outside the rendering
                                // range, so every cell gets a component; only building its image
                                // depends on the range.
                                singleThumbView = (PSingleThumbnailView)addNewElementAt(currPagePosition-1);
                                if(isIndexInRenderingRange(currPagePosition - 1)){
                                    singleThumbView.setUseSoftReference(false);
                                    singleThumbView.buildThumbnails(); 
                                }
                                else{
                                    singleThumbView.setUseSoftReference(true);
                                }
                                singleThumbView.display(); //This just creates an indicator

                                // while the page count is unknown, keep the count in step with the position
                                if((pageCountFromModel==-1)&&(_thumbnailsCount<currPagePosition))
                                    _thumbnailsCount++; 
                                // Re-queries an unknown page count after each new view; once known
                                // it replaces the running count.
                                if(pageCountFromModel==-1){
                                    // the page count may be known by now
                                    pageCountFromModel= _thePageModel.getPageCount();
                                    if(pageCountFromModel!=-1)
                                        _thumbnailsCount=pageCountFromModel;
                                }
                                // Reaching the last known page ends the sequential pass after this
                                // page: RENDER_AHEAD only sets the next state to TS_RENDERAHEAD,
                                // other modes stop.
                                if((pageCountFromModel!=-1)&&(currPagePosition>=pageCountFromModel)){
                                    traceOut("\tcurrPageNumber="+currPageNumber+
                                             "pageCountfromModel="+pageCountFromModel+" hence changing to TS_STOP");
                                    if(_renderingMode == RENDER_AHEAD){
                                        renderAheadPosition = 1;
                                        byNextThreadState=TS_RENDERAHEAD;
                                    }
                                    else {
                                        byCurrThreadState=TS_STOP;
                                        byNextThreadState=TS_STOP;
                                    }
                                }

                                // Decided here, off the event thread, because the runnable needs a
                                // final value.
                                final boolean synchSelection;
                                if(_thePageModel!=null && _thePageModel.isPageSelected(currPageNumber))
                                    synchSelection = true;
                                else
                                    synchSelection = false;

                                SwingUtilities.invokeAndWait(new Runnable(){
                                    public void run(){
                                        int leastSelectedIndex = _thumbListSelectionModel.getMinSelectionIndex();
                                        // A new cell past the lowest selected index and not itself
                                        // selected is announced as added, and selected if the page
                                        // model has it selected; otherwise it is reported as
                                        // changed. Example: no selection gives minimum -1, so
                                        // position 1 counts as added; with index 0 selected,
                                        // position 1 is only reported as changed.
                                        if(currPagePosition > leastSelectedIndex+1 && 
                                            !_thumbListSelectionModel.isSelectedIndex(currPagePosition - 1)){
                                            traceOut("\t\tfiring intervalAdded");
                                            fireIntervalAdded(PThumbnailListModel.this, currPagePosition - 1, currPagePosition - 1);
                                            if(synchSelection){
                                                traceOut("\t\tfiring addSelectionInterval");
                                                _thumbListSelectionModel.
                                                    addSelectionInterval(currPagePosition - 1, currPagePosition - 1);
                                            }
                                        }
                                        else{
                                            traceOut("\t\tfiring contentChanged");
                                            fireContentsChanged(PThumbnailListModel.this, currPagePosition - 1,
											                    	currPagePosition - 1);
                                        }
                                    }
                                });
                                // Only this branch ends the pass at the last known page; the
                                // existing-view branch runs into the bounds check on the next pass
                                // instead.
                                currPagePosition++;
                            }
                        }
                        catch(InterruptedException i){
                            // An interrupt, for example from dispose, ends building after this
                            // pass.
                            byNextThreadState = TS_STOP;
                        }

                        catch(Exception ex){
                            // exceptions after the document was disposed are not logged
                            if(_thePageModel!=null && _thePageModel.getDocument()!=null
                                    && !_thePageModel.getDocument().isDisposed())
                                ViewerLogger.logError(this,methodName,ex);
                            // Any other failure stops the builder; it is logged unless the
                            // document has already been disposed.
                            byNextThreadState=TS_STOP;
                            // Captured now because the runnable runs later on the event thread and
                            // needs a fixed index, while the failed cell is still announced as
                            // added unless it is selected.
                            final int failedIndex = currPagePosition - 1;
                            SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    if(!_thumbListSelectionModel.isSelectedIndex(failedIndex))
                                        fireIntervalAdded(PThumbnailListModel.this, failedIndex, failedIndex);
                                }
                            });
                        }
                        catch(OutOfMemoryError g){
                            traceOut("Getting pageImage:"+g);
                            // Out of memory pauses for a second instead of stopping;
                            // currPagePosition is only incremented after a build succeeds, so the
                            // same page is tried again.
                            byNextThreadState=TS_PAUSE;
                        }
                        traceOut("Exiting TS_RUN");
                        break;
                case TS_RESET :
                    traceOut("Entered TS_RESET");
                    // Captured before clearing so the removal event covers every former cell.
                    final int size = _thumbnails.size();
                    _thumbnails.clear();
                    
                    try{
                        SwingUtilities.invokeAndWait(new Runnable(){
                            public void run(){
                                fireIntervalRemoved(PThumbnailListModel.this, 0, size);
                            }							
                        });
                        currPagePosition=1;
                        // Restarts at position one after a one-second pause.
                        byNextThreadState=TS_PAUSE;
                    }
                    catch(InterruptedException i){
                        byNextThreadState = TS_STOP;
                    }
                    catch(Exception exception) {
                        if(_thePageModel!=null && _thePageModel.getDocument()!=null
                                && !_thePageModel.getDocument().isDisposed())
                            ViewerLogger.logError(this,methodName,exception);
                        byNextThreadState=TS_STOP;
                    }
                    traceOut("Exiting TS_RESET");
                    break;
                case TS_JUMPTO :   // thumbnail at jumpPagePosition is displayed
                    traceOut("Entered TS_JUMP");
                    // jumpPagePosition is one-based, set by buildThumbnails to the first visible
                    // cell.
                    int jumpPageNumber = _thePageModel.getPageNumber(jumpPagePosition);
                    traceOut("\tjumpPageNumber " + jumpPageNumber);		
                    try{
                        if(_thumbnails.containsKey(new Integer(jumpPageNumber-1)) == true) {			
                            // the view exists; build its thumbnail if it is missing or outdated
                            traceOut("\tHas singleThumbnailView for page " + jumpPageNumber);
                            singleThumbView=(PSingleThumbnailView)_thumbnails.get(new Integer(jumpPageNumber-1));
                            // Only a dirty or imageless view is touched, and it is built only
                            // inside the rendering range; outside it the view is just marked for
                            // soft references.
                            if(singleThumbView.isDirty() || singleThumbView.getThumbImage() == null){
                                if(isIndexInRenderingRange(jumpPagePosition - 1)){
                                    traceOut("\tBuilding thumbnail for page " + jumpPageNumber);					
                                    singleThumbView.setUseSoftReference(false);
                                    singleThumbView.buildThumbnails();
                                    SwingUtilities.invokeAndWait(new Runnable(){
                                        public void run(){
									        fireContentsChanged(PThumbnailListModel.this, jumpPagePosition - 1,
										                    	jumpPagePosition - 1);
                                        }
								    });
                                }
                                else{
                                    traceOut("\tThumbnail outside of rendering range, not building - page "+
                                             jumpPageNumber);
                                    singleThumbView.setUseSoftReference(true);
                                }					
                            }
                        }
                        else{
                            // no view exists yet for this page, so create one
                            traceOut("\tCreating singlethumbnailView for page " + jumpPageNumber);
                            // Created even outside the rendering range; list events and selection
                            // sync below are posted only if an image resulted.
                            singleThumbView = (PSingleThumbnailView)addNewElementAt(jumpPagePosition - 1);
                            if(isIndexInRenderingRange(jumpPagePosition - 1)){
                                singleThumbView.setUseSoftReference(false);
                                singleThumbView.buildThumbnails();
                            }
                            else{
                                singleThumbView.setUseSoftReference(true);
                            }
                            singleThumbView.display(); //This just creates an indicator
                            // only if we have the image loaded in to something otherwise we leave it there
                            if(singleThumbView.getThumbImage() != null){
                                // The selection is changed only where the page model and the list
                                // disagree about this page.
                                final boolean synchSelection;
                                boolean addedSelect = _thePageModel.isPageSelected(jumpPageNumber);
                                boolean existsSelect = _thumbListSelectionModel.isSelectedIndex(jumpPagePosition - 1);
                                boolean changeSelect = addedSelect != existsSelect;                 
                                if(changeSelect){
                                    synchSelection = true;
                                }
                                else{
                                    synchSelection = false;
                                }
                                SwingUtilities.invokeAndWait(new Runnable(){
                                    public void run(){
                                        int leastSelectedIndex = _thumbListSelectionModel.getMinSelectionIndex();
                                        // Same added-or-changed rule as in TS_RUN, applied to the
                                        // jump position.
                                        if(jumpPagePosition > leastSelectedIndex + 1 && 
                                            !_thumbListSelectionModel.isSelectedIndex(jumpPagePosition - 1)){
                                            traceOut("\t\tfiring intervalAdded");
                                            fireIntervalAdded(PThumbnailListModel.this, jumpPagePosition - 1, jumpPagePosition - 1);
                                            if(synchSelection){
                                                traceOut("\t\tfiring addSelectionInterval");
									            _thumbListSelectionModel.addSelectionInterval(jumpPagePosition - 1,
																							  jumpPagePosition - 1);
                                            }
                                        }
                                        else{
                                            traceOut("\t\tfiring intervalChanged");
                                            fireContentsChanged(PThumbnailListModel.this, jumpPagePosition - 1,
                                                                jumpPagePosition - 1);
                                        }
                                    }
							    });							
                            }                           
						}	// else
						
						// continue the sequential run after the jump position
						if (jumpPagePosition <= currPagePosition) {
							// Example: with currPagePosition 8 and a jump to 3 the pass resumes at
							// 4; with currPagePosition 3 and a jump to 3 it also resumes at 4,
							// since page 3 is done; a jump to 10 leaves position 8, which the pass
							// will reach later.
							traceOut("\t\tChanging currentPagePosition to jumpPagePosition+1");
							currPagePosition = jumpPagePosition+1;
						}
												
						// On success the sequential pass resumes, which ends in TS_RENDERAHEAD or
						// TS_STOP.
						byNextThreadState = TS_RUN;
                    }
                    catch(InterruptedException i){
                        byNextThreadState = TS_STOP;
                    }
                    catch(Exception ex){
                        if(_thePageModel!=null && _thePageModel.getDocument()!=null
                                && !_thePageModel.getDocument().isDisposed())
                            ViewerLogger.logError(this,methodName,ex);
                        byNextThreadState=TS_STOP;
                    }
                    catch(OutOfMemoryError g){
                        System.out.println("Getting pageImage:"+g);
                        byNextThreadState=TS_PAUSE;
                    }
                    traceOut("Exiting TS_JUMP");
                    break;
			    case TS_RENDERAHEAD :

                    traceOut("Entered TS_RENDERAHEAD");
                    // One-based position handled in this pass; final so the event-thread runnable
                    // can read it.
                    final int raPagePosition;
				    // After the range: last visible index plus one plus the distance, capped at
				    // the page count. Example: visible indices 4 to 7 and distance 1 give position
				    // 9, then the before side gives 4; distance 2 gives 10 and 3.
				    if(next){
					    raPagePosition = ((_lastVisibleIndex+1+renderAheadPosition)>getSize()) ? 
						    getSize() : (_lastVisibleIndex+1+renderAheadPosition);
					    next = false;
				    }
				    else{
					    // Before the range: first visible position minus the distance, floored at
					    // position one.
					    raPagePosition = (_firstVisibleIndex+1-renderAheadPosition)<1 ? 1 :
						    (_firstVisibleIndex+1-renderAheadPosition);
					    next = true;
				    }
				    int raPageNumber = _thePageModel.getPageNumber(raPagePosition);
                    traceOut("\traPageNumber " + raPageNumber);	
                    try{
					    // An invalid page number is skipped, but the distance still advances
					    // below.
					    if(_thePageModel.isPageValid(raPageNumber)){
						    if(_thumbnails.containsKey(new Integer(raPageNumber-1)) == true){ 
							    traceOut("\tHas singleThumbnailView for page " + raPageNumber);
							    singleThumbView=(PSingleThumbnailView)_thumbnails.get(new Integer(raPageNumber-1));
							    if(!singleThumbView.isDirty() && singleThumbView.getThumbImage()!=null){
	                                    traceOut("\tThumbnail already exists and is current, not building a thumbnail for page " 
	                                    +raPageNumber);
							    }
							    else{				
								    traceOut("\tBuilding thumbnail for page " + raPageNumber);
								    // Render-ahead images are always marked for soft references,
								    // whatever the range.
								    singleThumbView.setUseSoftReference(true);
	                                    singleThumbView.buildThumbnails();
								    SwingUtilities.invokeAndWait(new Runnable(){
									    public void run(){
										    fireContentsChanged(PThumbnailListModel.this, raPagePosition - 1,
															    raPagePosition - 1);
									    }
								    });
									
							    }
						    }
						    else{	// no single thumbnail view exists yet for this page
								    traceOut("\tCreating singlethumbnailView for page " + raPageNumber);
								    singleThumbView = (PSingleThumbnailView)addNewElementAt(raPagePosition-1);
                                // Unlike TS_RUN outside the range, a new view here is built at
                                // once, and it is announced only if an image resulted.
                                singleThumbView.setUseSoftReference(true);
                                singleThumbView.buildThumbnails(); 
                                singleThumbView.display(); //This just creates an indicator
                                if(singleThumbView.getThumbImage()!=null){
                                    final boolean synchSelection;
                                    boolean addedSelect = _thePageModel.isPageSelected(raPageNumber);
                                    boolean existsSelect = _thumbListSelectionModel.isSelectedIndex(raPagePosition - 1);
                                    boolean changeSelect = addedSelect != existsSelect;                 
                                    if(changeSelect){
                                        synchSelection = true;
                                    }
                                    else{
                                        synchSelection = false;
                                    }
                                    SwingUtilities.invokeAndWait(new Runnable(){
                                        public void run(){
                                            int leastSelectedIndex = _thumbListSelectionModel.getMinSelectionIndex();
                                            if(raPagePosition > leastSelectedIndex + 1 && 
                                                !_thumbListSelectionModel.isSelectedIndex(raPagePosition - 1)){
                                                traceOut("\t\tfiring intervalAdded");
                                                fireIntervalAdded(PThumbnailListModel.this, raPagePosition - 1, raPagePosition - 1);
                                                if(synchSelection){
                                                    traceOut("\t\tfiring addSelectionInterval");
                                                    _thumbListSelectionModel.addSelectionInterval(raPagePosition - 1,
                                                                                                  raPagePosition - 1);
                                                }
                                            }
                                            else{
                                                traceOut("\t\tfiring intervalChanged");
                                                fireContentsChanged(PThumbnailListModel.this, raPagePosition - 1,
                                                                    raPagePosition - 1);
                                            }
                                        }
                                    });							
                                }  
						    }
				    	}	
					
				    // The distance grows after each before-side step, so pages are taken in pairs
				    // moving outward.
				    if(next){		// both sides have been handled, move one step further out
                        renderAheadPosition++;
                    }
					// Ends once the distance exceeds the visible width: indices 4 to 7 give width
					// 4, so the step that raises the distance to 5 stops the state; a pending
					// TS_JUMPTO from buildThumbnails is kept.
					if(renderAheadPosition > _lastVisibleIndex - _firstVisibleIndex + 1){
						// rendered as far ahead as the visible range is wide
                        if(!(byNextThreadState==TS_JUMPTO)) byNextThreadState = TS_STOP;
                        traceOut("Exiting TS_RENDERAHEAD");
                    }
                    }
                    catch(InterruptedException i){
                        byNextThreadState = TS_STOP;
                    }
                    catch(Exception ex){
                        if(_thePageModel!=null && _thePageModel.getDocument()!=null
                                && !_thePageModel.getDocument().isDisposed())
                            ViewerLogger.logError(this,methodName,ex);
                        byNextThreadState=TS_STOP;
                    }
                    catch(OutOfMemoryError g){
                        System.out.println("Getting pageImage:"+g);
                        // Out of memory pauses and then resumes in TS_RUN, which in RENDER_AHEAD
                        // mode leads back here with the distance reset to 1 once the positions run
                        // out.
                        byNextThreadState=TS_PAUSE;
                    }
                    traceOut("Exiting TS_RENDERAHEAD");
                    break;
                }
				traceOut("Changing from " + byCurrThreadState + " to " + byNextThreadState);
                // The single point where a requested state takes effect.
                byCurrThreadState = byNextThreadState;
            }
        }
	}		
}
