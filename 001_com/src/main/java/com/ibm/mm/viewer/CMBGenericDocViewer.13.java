package com.ibm.mm.viewer;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import javax.swing.event.ChangeListener;

public class CMBGenericDocViewer extends javax.swing.JPanel implements ChangeListener,
    com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener,
    com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener,
    com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener,
    com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener,
    com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener,
    com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener,
    com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener,
    CMBDocStateChangedListener,
    CMBGenericDocStateChangedListener,
    java.awt.datatransfer.ClipboardOwner,
    CMBViewerConstants {        
    
    private Vector activeViewers = null;
    
    PSingleDocViewer createSingleDocViewer(CMBDocument document, CMBAnnotationSet aset, String docName) {
        PSingleDocViewer viewer;
        if (document.getCanProvideViewer()) {
            // A viewer supplied by the document gets the name on its model. The built-in page
            // viewer takes it in its constructor.
            viewer = document.getViewerComponent(this, aset);
            viewer.getDocModel().setDocName(docName);
        }
        else {
            viewer = new PPageViewer(this, document, aset, docName);
        }
        return viewer;
    }      
    
    POCRQueue ocrQueue = null;
    private CMBStreamingDocServices docServices = null;
    private Properties configProperties = new Properties();
    private boolean continuousPaginationEnabled = false;
    private boolean selectedViewTemporary = false;    
    
    /*
     * find is an exchange point where we decide what type of find should
     * be done
     */
        
    void find() {
        
        if (!canFind())
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
        
        // The option is read again on every call, so a change to "findDialog.new" applies to the
        // next find. It defaults to the old dialog.
        useNewFindDialog = Boolean.valueOf(configProperties.getProperty("findDialog.new", "false")).booleanValue();
                
        PFullSizeView view = getSelectedView();
        // When the selected view cannot search, find falls back to OCR, which throws if OCR find
        // is not possible either.
        if (view == null || !view.canFind()) {
            findWithOCR();
        }
        else {
            if (useNewFindDialog) {
                findWithPanel();
            }
            else {
                // The dialog is created once and reused.
                if (findDialog == null) findDialog = new PFindDialog(getOwningFrame(), this);
                findDialog.show();
            }
        }
    }
    boolean useNewFindDialog = false;

    /*
     * canFind asks our *current* view whether find related operations
     * should be enabled, falling back to OCR based find
     */
    public boolean canFind() {
        PFullSizeView view = getSelectedView();
        if (view != null && view.canFind())
            return true;
        else 
            return canFindWithOCR();
    }
    
    /*
     * Just like canFind but in this case limited to PDFs
     */
    public boolean canExtractText() {
        // Text extraction is offered only for PDFs whose view can search.
        PFullSizeView view = getSelectedView();
        if (view != null && view.canFind() &&
           view.getDocModel().getDocument().getMimeType().equalsIgnoreCase("application/pdf"))
            return true;
        else
            return false;
    }
    
    boolean canFindWithOCR() {
        // OCR find is offered only in the tabbed layout, and not while the queue still holds
        // documents for OCR.
        if (!(currentLayout instanceof PTabbedViewerLayout))
            return false;
        if (ocrQueue != null && ocrQueue.hasDocumentsOCR()) {  // OCR already in progress
            return false;
        }
        // This iterates a snapshot of the active viewers. The check is true as soon as one viewer
        // shows a page (page number > 0) whose document the services can OCR.
        Object[] pageViewers = activeViewers.toArray();
        if (pageViewers.length == 0)  // no active page viewers
            return false;
        boolean returnValue = true;
        for (int i = 0; i < pageViewers.length; i++) {
            PSingleDocViewer pageViewer = (PSingleDocViewer)pageViewers[i];
            PDocModel docModel    = pageViewer.getDocModel();
            boolean isDocNonEmpty = docModel != null && (docModel.getCurrentPageNumber() > 0);
            if (isDocNonEmpty && docServices.canOcr(docModel.getDocument())) {
                return true;
            }
        }
        return false;
    }
    
    public CMBLetters extractText() {
        try {
            PDocModel model = getSelectedModel();
            // extract the current page only
            if (model == null || !(model instanceof PPageModel))
                return null;
            // Only the current page is extracted. An IOException yields null.
            CMBPage page = getSelectedDocument().getPage(getCurrentPageNumber());
            return _extractText(page);
        } catch (IOException e) {
        }
        return null;
    }
    
    synchronized CMBLetters _extractText(CMBPage page) {
        CMBDocument document = page.getDocument();
        PSingleDocViewer viewer = getViewer(document);
        PDocModel model = null;
        if (viewer == null) return null;
        model = viewer.getDocModel();
        if (model != null && model instanceof PPageModel) {
            CMBLetters letters = page.extractText();
            // Listeners are notified only when letters were found, but the letters are returned
            // even when empty.
            if (letters != null && letters.getLetters() != null && letters.getLetters().length > 0) {
                // notify listeners that text was extracted for this page
                CMBGenericDocStateChangedEvent event =
                    new CMBGenericDocStateChangedEvent(this, document,
                        new int[]{page.getPageNumber()},
                        26);
                model.fireDocStateChangedEvent(event);
            }
            return letters;
        }
        return null;
    }
    
    PViewerLayout currentLayout;
    PFindDialog findDialog;
    boolean isFindActive() {
        boolean isFindActive = false;
        // Find is active only while the layout's find panel is on screen.
        if (currentLayout != null && currentLayout.getFindPanel() != null && currentLayout.getFindPanel().isShowing()) {
            isFindActive = true;
        }
        return isFindActive;
    }
    
    void findWithOCR() {
        if (!canFindWithOCR()) {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
        }
        currentLayout.showFindPanel(true);
    }   

    void findWithPanel() {
        currentLayout.showFindPanel(true);
    }
    
    /*
     * find delegates to the view if the engine can find, otherwise
     * searches the pages using OCR.
     */
    
    public boolean find(String text, boolean matchCase, boolean reverse) {
        
        // When the engine can search the document itself, the selected view does the search.
        // Otherwise the pages are searched from the current page, queueing OCR for any page that
        // has no letters yet.
        if (getSelectedDocument().getEngine().canFind(getSelectedDocument().getDocumentHandle())) {
            PFullSizeView view = getSelectedView();
            if (view != null) {
                return view.find(text, matchCase, reverse);
            }
            return false;
        }
        else { // ocr find starting at the current page
            return findOnPage(getSelectedDocument(), 
                    getCurrentPageNumber(), text, matchCase, reverse, true);     
        }    
    }
    
    // find from the given page onwards (or backwards) in a document, performing OCR if necessary

    boolean findOnPage(CMBDocument document, int pageNum, String text, boolean matchCase,
                                             boolean reverse, boolean performOCR) {
        
        try {
            int pagecount = document.getPageCount();
            CMBPage page = document.getPage(pageNum);
            boolean hitFound = false;
            if (reverse) {
                do {
                    hitFound = findPrevOnPage(document, pageNum, text, matchCase, performOCR);
                    // Pages are numbered from 1, so the backward walk ends once the number reaches
                    // 0. Integer.MAX_VALUE tells findPrevOnPage to start at the last cached match
                    // of the earlier page.
                    if (!hitFound && --pageNum > 0) {
                        page = document.getPage(pageNum);
                        page.hitIndex = Integer.MAX_VALUE;
                    }
                }  while (!hitFound && pageNum > 0);
                return hitFound;
            } else {
                do {
                    hitFound = findNextOnPage(document, pageNum, text, matchCase, performOCR);
                    // Setting hitIndex to -1 makes findNextOnPage's "hitIndex + 1" begin at match
                    // 0 of the next page. The loop ends after the last page, pagecount.
                    if (!hitFound && ++pageNum <= pagecount) {
                        page = document.getPage(pageNum);
                        page.hitIndex = -1;
                    }
                }  while (!hitFound && pageNum <= pagecount);
                return hitFound;
            }
        } catch (Exception e){
            return false;
        }
    }
    
    private boolean canNextPage(int currentPageNumber) {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel)model).getPagePosition(currentPageNumber);
            int pageCount = ((PPageModel)model).getPageCount();
            // A page count of -1 means the count is not known, so the model is asked whether the
            // next position exists.
            if (pageCount > currentPagePosition) {
                value = true;
            } else if (pageCount == -1 && ((PPageModel)model).isValidPagePosition(currentPagePosition + 1)) {
                value = true;
            }
        }
        return value;
    }
    
    // count the matches on all pages in a document
    
    int findAll(CMBDocument document, String text, boolean matchCase) throws java.io.IOException {
        // PDFs rely on their text layer and other types on OCR. The count is 0 when that data is
        // not valid.
        if (document.getMimeType().equalsIgnoreCase("application/pdf")) {
            if (!document.isTextValid())
                return 0;
        } else {
            if (!document.isOCRValid())
                return 0;
        }
        int matchCount = 0;
        int pageCount = document.getPageCount();
        for (int i = 1; i <= pageCount; i++) {
            matchCount += findAllOnPage(document, i, text, matchCase);
        }
        return matchCount;
    }
    
    private void _ocrPage(CMBPage page) throws IOException {
        boolean needOcr = true;
        // don't ocr the page, just send it to the ocr Queue
        if (page.getLetters() == null) {
            POCRQueueItem item = new POCRQueueItem(this, page.getDocument(),
                    new int[]{page.getPageNumber()});
            ocrQueue.put(item);
        }
    }
    
    int findAllOnPage(CMBDocument document, int pageNumber, String text, boolean matchCase) {
        
        int matchCount = 0;
        try {
            CMBPage page = document.getPage(pageNumber);
            _ocrPage(page);
            
            // The cached matches are reused when the text and case mode are unchanged, so counting
            // does not search again.
            if (page.findPattern != null && page.findPattern.pattern().equals(text) &&
                ((page.findPattern.flags() & java.util.regex.Pattern.CASE_INSENSITIVE) == 0) == matchCase) {
                if (page.matchResults != null)
                    matchCount = page.matchResults.size();    
            }    
            else { 
                page.find(text, matchCase);
                if (page.matchResults != null)
                    matchCount = page.matchResults.size();
            }
        } catch (IndexOutOfBoundsException iob) {
        } catch (IOException e) {
        }
        return matchCount; 
    }


    private boolean findNextOnPage(CMBDocument document, int pageNumber, String text, 
                  boolean matchCase, boolean performOCR) {
        
        int hitIndex = -1;
        try {  
            CMBPage page = document.getPage(pageNumber);
            if (performOCR) {
                _ocrPage(page);
            }
            
            if (page.getLetters() == null || page.getLetters().getLetters() == null ||
                page.getLetters().getLetters().length==0) {   // letters could not be extracted
                return false;
            }
            
            // The cached result is reused only for the same text and the same case mode. A missing
            // CASE_INSENSITIVE flag means the pattern is case-sensitive, and that must equal
            // matchCase.
            if (page.findPattern != null && page.findPattern.pattern().equals(text) &&
                ((page.findPattern.flags() & java.util.regex.Pattern.CASE_INSENSITIVE) == 0) == matchCase) {
                hitIndex = page.hitIndex + 1;  // go to next match
            }    
            else { 
                // The cursor is reset before a new search so the first hit is match 0.
                page.hitIndex = -1;
                page.find(text, matchCase);
                hitIndex = page.hitIndex + 1;
            }
            if (page.matchResults == null || page.matchResults.size() == 0) {
                return false;
            }
            
            // Past the last match this returns false, so findOnPage moves on to the next page.
            if (hitIndex >= 0 && hitIndex < page.matchResults.size()) {
                page.hitIndex = hitIndex;
                setCurrentPageNumber(pageNumber);
                java.util.regex.MatchResult result = page.matchResults.get(hitIndex);

                // MatchResult.end() is exclusive, so end()-1 is the last matched letter. For
                // example, a match at 10..13 selects letters 10 to 12.
                java.awt.Polygon selectedPolygon = 
                    page.getLetters().getPolygonBounds(result.start(), (result.end()-1));
                
                // This assumes the selected model is a PPageModel.
                PPageModel pageModel = (PPageModel)getSelectedModel();
                java.awt.Polygon scaledPolygon = 
                    pageModel.getScaledPolygon(selectedPolygon);  // converts given docPolygon to viewPolygon 
                    // A view that cannot scroll to the hit still reports the match as found.
                    try {
                        moveCurrentViewRectangle(scaledPolygon.getBounds().x,
                                                 scaledPolygon.getBounds().y);
                    } catch (UnsupportedOperationException uox) {}
                
                // A forward search leaves the letter cursor at the first letter of the match.
                page.letterIndex = result.start();
                getSelectedModel().fireDocStateChangedEvent(21);
                return true;
            }
            else {
                return false;
            }
        } catch (IndexOutOfBoundsException iob) {
        } catch (IOException e) {
        }
        return false;
    }
    
    private boolean findPrevOnPage(CMBDocument document, int pageNumber, String text, 
                  boolean matchCase, boolean performOCR) {
        
        int hitIndex = -1;
        try {
            CMBPage page = document.getPage(pageNumber);
            if (performOCR) {
                _ocrPage(page);
            }
            
            if (page.getLetters() == null || page.getLetters().getLetters() == null ||
                page.getLetters().getLetters().length==0) {   // letters could not be extracted
                return false;
            }
            
            if (page.findPattern != null && page.findPattern.pattern().equals(text) &&
            ((page.findPattern.flags() & java.util.regex.Pattern.CASE_INSENSITIVE) == 0) == matchCase) {
                // MAX_VALUE is set by findOnPage when it steps back onto this page, and it means
                // start at the last match.
                if (page.hitIndex == Integer.MAX_VALUE) {
                    hitIndex = page.matchResults.size() -1;
                } else
                    hitIndex = page.hitIndex -1;  // go to previous match
            }    
            else { 
                page.find(text, matchCase);
                hitIndex = page.matchResults.size() -1;  // start at the last match
            }

            if (page.matchResults == null || page.matchResults.size() == 0) {
                return false;
            }
            if (hitIndex >= 0 && hitIndex < page.matchResults.size()) {
                page.hitIndex = hitIndex;
                setCurrentPageNumber(pageNumber);
                java.util.regex.MatchResult result = page.matchResults.get(hitIndex);
                
                java.awt.Polygon selectedPolygon = 
                    page.getLetters().getPolygonBounds(result.start(), (result.end()-1));
                
                PPageModel pageModel = (PPageModel)getSelectedModel();
                java.awt.Polygon scaledPolygon = 
                    pageModel.getScaledPolygon(selectedPolygon);  // converts given docPolygon to viewPolygon 
                try {
                    moveCurrentViewRectangle(scaledPolygon.getBounds().x,
                                             scaledPolygon.getBounds().y);
                } catch (UnsupportedOperationException uox) {}
                
                // A backward search leaves the letter cursor at the last letter of the match.
                page.letterIndex = result.end() -1;
                getSelectedModel().fireDocStateChangedEvent(21);
                return true;
            }
            else {
                return false;
            }
        } catch (IndexOutOfBoundsException iob) {
        } catch (IOException e) {
        }
        return false;
    }
    
    /*
     * continuous pagination
     */
    
    boolean isContinuousPaginationEnabled() { return continuousPaginationEnabled; }
    
    /*
     * Tabbed viewing state
     */
    
    void setSelectedViewTemporary(boolean selectedViewTemporary) { 
        this.selectedViewTemporary = selectedViewTemporary; 
    }
    
    public CMBBookmark[] getBookmarks() {
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            return ((PPageModel)model).getBookmarks();
        }
        // Callers should check canBookmark first. Models that are not page models throw instead of
        // returning null.
        throw new UnsupportedOperationException(); 
    }
    
    public void setBookmarks(CMBBookmark[] bookmarks) {
        PDocModel model = getSelectedModel();
        if (_canBookmark(model)) {
            ((PPageModel)model).setBookmarks(bookmarks);
            return;
        }
        throw new UnsupportedOperationException();
    }
    
    public boolean canBookmark() {
        PDocModel model = getSelectedModel();
        return _canBookmark(model);
    }
    
    private boolean _canBookmark(PDocModel model) {
        boolean supports = false;
        if (model != null && model instanceof PPageModel) {
            supports = true;
        }
        return supports;
    }
    
    private ArrayList bookmarksEditListeners;
    
    /*
     * bookmarks
     */
    public void addBookmarksEditListener(CMBBookmarksEditListener listener) {
        if (bookmarksEditListeners == null)
            bookmarksEditListeners = new ArrayList();
        // The list is created on first use. The same listener added twice is notified twice.
        bookmarksEditListeners.add(listener);
    }
    
    public void removeBookmarksEditListener(CMBBookmarksEditListener listener) {
        if (bookmarksEditListeners != null)
            bookmarksEditListeners.remove(listener);
    }
    
    boolean fireBookmarksBeginEditingEvent(CMBDocument document) {
        boolean lockFailed = false;
        if (bookmarksEditListeners != null) {
            // All listeners share one event and are all called. Any of them can mark it failed,
            // and true means the lock failed. With no listeners the result is false.
            CMBBookmarksEditEvent ev = new CMBBookmarksEditEvent(document, null);
            for (int i = 0; i < bookmarksEditListeners.size(); i++) {
                CMBBookmarksEditListener l = (CMBBookmarksEditListener)bookmarksEditListeners.get(i);
                l.beginEditing(ev);
            }
            lockFailed = ev.getEventFailed();
        }
        return lockFailed;
    }
    
    boolean fireBookmarksEndEditingEvent(CMBDocument document, CMBBookmark[] newBookmarks) {
        boolean saveFailed = false;
        if (bookmarksEditListeners != null) {
            // The new bookmarks travel in one shared event. True means some listener reported that
            // the save failed.
            CMBBookmarksEditEvent ev = new CMBBookmarksEditEvent(document, newBookmarks);
            for (int i = 0; i < bookmarksEditListeners.size(); i++) {
                CMBBookmarksEditListener l = (CMBBookmarksEditListener)bookmarksEditListeners.get(i);
                l.endEditing(ev);
            }
            saveFailed = ev.getEventFailed();
        }
        return saveFailed;
    }
}
