package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.PrintJob;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.swing.JPanel;

/**
 * A document contains attributes and services that apply to a specific document
 * being viewed. A document may be one of various types of document formats
 * (such as TIFF, PDF, GIF, and Plain Text) as long as the format is supported
 * by the engine.
 */
public class CMBDocument implements CMBViewerConstants, Serializable
{
	private static final String copyright =
         "Licensed Materials - Property of Example Corp\n" +
         "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
         "US Government Users Restricted Rights -\n" +
         "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
         "Contract with Example Corporation\n";

   // CMBPage objects are kept unique per document, keyed by page number
   // as a string, so that a request for a new CMBPage can be detected.
   private Hashtable _pages = new Hashtable();

   private double      _scale            = 1.0;
   private int         _rotation         = ROTATE_0;
   private boolean     _enhance          = false;
   private boolean     _invert           = false;
   private boolean     _withAnnotations  = false;
   private String      _mimeType         = null;
   private boolean     _canEnhance       = false;
   private boolean     _canEnhanceDetermined = false;

   private int _resolution = DEFAULT_DISPLAY_RESOLUTION;
   private CMBStreamingDocServices    _services       = null;
   private CMBDocumentEngine          _engine         = null;
   private Object                     _hDocument      = null;

   private Object _partContent = null;
   private boolean _partStreamRead = false;
   private boolean _documentDisposed = false;
   
   // Lock shared by writing and disposing, so that the document is not
   // dropped while another thread is in the middle of writing it.
   Object documentDropping = new Object(); 

   private boolean _isNew = false;
   private boolean _isModified = false;
   
   private boolean _isOCRValid = false;
   private boolean _isTextValid = false;
   
   private String _resourcePrefix = null;

   /**
    * <b>Users shall not call this constructor directly.</b> It will be
    * invoked for you when you use an engine to obtain the document(s) that are being viewed.
    * 
    * @param _services
    *            Parent services object.
    * @param _engine
    *            This should be same engine object that was used to obtain or construct the CMBDocument object. <i>Internal use only.</i>
    * @param hDocument
    *            Document reference object that is used by the engine to identify the document. <i>Internal use only.</i>
    */
   CMBDocument(CMBStreamingDocServices _services, CMBDocumentEngine _engine,
               Object hDocument, String _mimeType)
   {
      super();
      this._services   = _services;
      this._engine     = _engine;
      this._hDocument  = hDocument;
      this._mimeType   = _mimeType;
   }

   CMBDocument(CMBStreamingDocServices _services, Object partContent,
               String _mimeType)
   {
      super();
      this._services   = _services;
      this._partContent = partContent;
      this._mimeType   = _mimeType;
      
   }

   /**
    * Property that indicates whether the document was recently created using
    * a "create" method. A false value does not necessarily mean
    * it is a viewer loaded document.
    * 
    * @default false
    * 
    * @return true for a new document
    */
   public boolean isNew() {
      _validateDocument();
      return _isNew;
   }

   /**
    * Specifies whether the document is a new document from another source format
    * (e.g. Plain Text) or is an original document just loaded from a viewer stream.
    * 
    * @param isNew
    *            true for a new document
    * 
    * @default false
    */
   public void setNew(boolean isNew) {
      _validateDocument();
      _isNew = isNew;
   }

   /**
    * Property that indicates whether the document has been modified.
    * It is set true by page operations such as deleting or moving pages,
    * or directly with setModified().
    * 
    * @default false
    * @return true if the document is modified
    */
   public boolean isModified() {
      _validateDocument();
      return _isModified;
   }

   /**
    * Sets the "Modified" property. This property can be set to false
    * to indicate that the current state of the document is not considered
    * "modified" for normal viewing.
    * 
    * @see CMBDocument#isModified
    * 
    * @param isModified
    */
   public void setModified(boolean isModified) {
      _validateDocument();
      this._isModified = isModified;
   }

   /**
    * Indicates if we have a valid OCR of the given document.
    * 
    * @return false if we do not have a valid OCR.
    */
   boolean isOCRValid() {
      _validateDocument();
      return _isOCRValid;
   }

   /**
    * Flag that we have a valid OCR of the given document.
    * 
    * @param isValid.
    */
   void setOCRValid(boolean isValid) {
      _validateDocument();
      _isOCRValid = isValid;
   }

   /**
    * Indicates if we have a valid text of the given document.
    * 
    * @return false if we do not have a valid text.
    */
   boolean isTextValid() {
      _validateDocument();
      return _isTextValid;
   }

   /**
    * Flag that we have a valid text of the given document.
    * 
    * @param isValid.
    */
   void setTextValid(boolean isValid) {
      _validateDocument();
      _isTextValid = isValid;
   }

   public String getMimeType()
   {_validateDocument();
      return _mimeType;
   }

   public boolean getCanPaginate()
   {_validateDocument();
      // Documents built from part content have no engine, so all capability checks answer false
      // for them.
      if(_engine==null) {
         return false;
      }
      String property = (String)_services.getConversionProperties().get(_mimeType);
      // A conversion property of "document" for this MIME type turns off pagination. Every
      // page-based feature then reports false or throws.
      if (property != null && property.equals("document")) {
        if (_services.traceEnabled())
           _services.trace("Conversion is set to :"+property);
         return false;
      }

      _services.setLastDocument(this);
      return _engine.canPaginate(_mimeType);
   }
   public boolean getCanManipulatePages()
   {_validateDocument();
      if(_engine==null) {
         return false;
      }
      _services.setLastDocument(this);
      return _engine.canManipulatePages(getDocumentHandle());
   }

   boolean getCanPastePages(int cnt)
   {_validateDocument();
   if(_engine == null) {
      return false;
   }
   _services.setLastDocument(this);
   return _engine.canPastePages(getDocumentHandle(), cnt);
}
   boolean getCanDeletePages(int cnt)
   {_validateDocument();
   if(_engine == null) {
     return false;
   }
   _services.setLastDocument(this);
   return _engine.canDeletePages(getDocumentHandle(), cnt);
   }

   public int getPageCount() throws IOException {
     String methodName = "getPageCount";
      if(!getCanPaginate()) {
         throw new RuntimeException(PViewerUtilities.getMessage("Document.cannotPaginate"));
      }
      _services.setLastDocument(this);
      int result = 0;
      try {
        // Engine failures are logged and reported as 0 pages; _getPageCount lets them propagate
        // instead.
        result = _engine.getNumberOfPages(getDocumentHandle());
      } catch (CMBDocumentEngineException e) {
        ViewerLogger.logError(this, methodName, e);
      }
      if (_services.traceEnabled())
         _services.trace("Document page count:"+result);
      return result;
   }

   int _getPageCount() throws IOException, CMBDocumentEngineException {
      if(!getCanPaginate()) {
        throw new RuntimeException(PViewerUtilities.getMessage("Document.cannotPaginate"));
      }
      _services.setLastDocument(this);
      int result = _engine.getNumberOfPages(getDocumentHandle());
      if (_services.traceEnabled())
         _services.trace("Document page count:"+result);
      return result;
   }

   public CMBPage [] getPages() throws IOException
   {
      if(!getCanPaginate()) {
         throw new RuntimeException(PViewerUtilities.getMessage("Document.cannotPaginate"));
      }

      int nPages = getPageCount();
      CMBPage retval[] = new CMBPage[nPages];
      CMBPage curPage = null;

      for (int i=1; i<=nPages; i++){
         // if the page already exists, simply return it, else create it.
         curPage = (CMBPage)_pages.get(i + "");   // have to get a string not int.

         if (curPage == null){
            curPage = new CMBPage(_services, _engine, this,i);
            _pages.put(i + "",curPage);
         }
         retval[i-1] = curPage;
      }

      return retval;
   }

   public CMBPage getPages(int index) throws ArrayIndexOutOfBoundsException, IOException {
       // This takes a zero-based index, unlike getPage, which takes a one-based page number.
       return getPage(index+1);
   }

   public CMBPage getPage(int pageNumber) throws IndexOutOfBoundsException, IOException {

      if(!getCanPaginate()) {
         throw new RuntimeException(PViewerUtilities.getMessage("Document.cannotPaginate"));
      }
      // Only the lower bound is checked here.
      if (pageNumber <= 0) {
         throw new IndexOutOfBoundsException(PViewerUtilities.getMessage("Document.pageLessThanOne"));
      }

      // if the page already exists, simply return it, else create it.

      CMBPage the_page = (CMBPage)_pages.get(pageNumber + "");
      if (the_page == null){
         the_page = new CMBPage(_services, _engine, this,pageNumber);
         _pages.put(pageNumber + "", the_page);
      }

      return the_page;
   }

   public double getPreferredScale()
   {_validateDocument();
      return _scale;
   }
   public void setPreferredScale(double scale)
   {_validateDocument();
      _scale = scale;
   }
   public boolean getCanRotate()
   {
      if(!getCanPaginate()) {
         return false;
      }

      _services.setLastDocument(this);
      return _engine.canRotate(getDocumentHandle(), getPageWriteMimeType());
   }
   public int getRotation()
   {_validateDocument();
      return _rotation;
   }
   public void setRotation(int rotation)
   {_validateDocument();
   // The no-change return comes before validation, so setting the current value never throws, even
   // when rotation is not supported.
   if(rotation == _rotation)      // no change...
   return;

   // Only 0 through 3 are accepted.
   if(rotation < 0 || rotation > 3)
      throw new IllegalArgumentException(PViewerUtilities.getMessage("Document.invalidRotation"));

   if(!getCanRotate())
      throw new IllegalArgumentException(PViewerUtilities.getMessage("Document.cannotBeRotated"));

   _rotation = rotation;
   }
   public boolean getCanEnhance()
   {
      if(!getCanPaginate()) {
         return false;
      }

      // The engine is asked only once per document, and the answer is cached in _canEnhance.
      if (! _canEnhanceDetermined)
      {
         _services.setLastDocument(this);
         _canEnhance = _engine.canEnhance(getDocumentHandle(), getPageWriteMimeType());
         _canEnhanceDetermined = true;
      }

      return _canEnhance;
   }
   public boolean getEnhance()
   {_validateDocument();
      return _enhance;
   }
   public void setEnhance(boolean enhance)
   {_validateDocument();
   if(enhance == _enhance)      // no change...
      return;

   if(!getCanEnhance())
      throw new IllegalArgumentException(PViewerUtilities.getMessage("Document.cannotBeEnhanced"));

        _enhance = enhance;
   }
   public boolean getCanInvert()
   {
      if(!getCanPaginate()) {
         return false;
      }

      _services.setLastDocument(this);
      return _engine.canInvert(getDocumentHandle(), getPageWriteMimeType());
   }
   public boolean getInvert()
   {_validateDocument();
      return _invert;
   }
   public void setInvert(boolean invert)
   {_validateDocument();
   if(invert == _invert)      // no change...
      return;

   if(!getCanInvert())
      throw new IllegalArgumentException(PViewerUtilities.getMessage("Document.cannotBeInverted"));

        _invert = invert;
   }
   public boolean getCanShowAnnotations()
   {
      if(!getCanPaginate()) {
         return false;
      }

      _services.setLastDocument(this);
      return _engine.canShowAnnotations(getDocumentHandle(), getPageWriteMimeType());
   }
   public boolean getShowAnnotations()
   {_validateDocument();
      return _withAnnotations;
   }
   public void setShowAnnotations(boolean withAnnotations)
   {_validateDocument();
   if(withAnnotations == _withAnnotations)      // no change...
      return;

   if(!getCanShowAnnotations())
      throw new IllegalArgumentException(PViewerUtilities.getMessage("Document.cannotShowAnnotations"));

        _withAnnotations = withAnnotations;
   }
   public boolean getCanPrint()
   {
      _services.setLastDocument(this);
      // Printing requires pagination, a page image from the engine for this MIME type, and the
      // print privilege granted by the service callbacks.
      if(getCanPaginate() && _engine.canProvidePageImage(_mimeType) &&
         _services.getServiceCallbacks().getPrintPrivilege(this))
         return true;
      return false;
   }

   public String getWriteMimeType() {
     _validateDocument();
      if(_engine == null)     // without an engine the document is written as it is
        return _mimeType;

      // The first preferred format the engine can write wins. If none fits, the original type is
      // tried, and null means the document cannot be written, which makes getCanWrite return
      // false.
      String[] preferences = _services.getPreferredFormats();
      for (int i = 0; i < preferences.length; i++) {
         String preference = preferences[i];
         _services.setLastDocument(this);
         if (_engine.canWriteDocument(_mimeType, preference)) {
            if (_services.traceEnabled())
               _services.trace("Engine canWriteDocument from " + _mimeType + " to " + preference);
            return preference;
         }
      }

   if(_engine.canWriteDocument(_mimeType, _mimeType)) {      // can we write it out in original format
      if (_services.traceEnabled())
        _services.trace("Engine canWriteDocument into the original format :" + _mimeType);
      return _mimeType;
   }

   return null;
    }

    public int getAnnotationPosition() {
        if(_engine == null) {
            return 0;
        }

        _services.setLastDocument(this);
        int annotationPosition = _engine.getAnnotationPosition(getDocumentHandle());

        if (_services.traceEnabled()) _services.trace("getAnnotationPosition = " + annotationPosition);
        return annotationPosition;
    }

   //method to set/get the image retrieval resolution per document
   public int getDisplayResolution () {
      _validateDocument();
      return _resolution;
   }

   public void setDisplayResolution (int resolution) {
      _validateDocument();
      _resolution = resolution;
   }

   /**
    * Remove pages from an existing document. Pages are removed from the the
    * original document and the original document will reflect the new number and
    * new order of pages.
    * 
    * @param startPage
    *            The number of the first page to be deleted (inclusive).
    * @param endPage
    *            The last page number to be deleted (inclusive). Normally this
    *            is the same as startPage unless a range is being deleted.
    * 
    * @throws IndexOutOfBoundsException
    * @throws IOException
    */
   public void deletePages(int startPage, int endPage) throws IndexOutOfBoundsException, IOException, IllegalArgumentException {
     _validateDocument();
     _validatePageManipulation();

      if (startPage < 1 || startPage > getPageCount()) {
         throw new IndexOutOfBoundsException(PViewerUtilities.getMessage("DocumentServices.firstSourcePageInvalid")); //$NON-NLS-1$
      }
      if (endPage < 1 || endPage > getPageCount()) {
         throw new IndexOutOfBoundsException(PViewerUtilities.getMessage("DocumentServices.lastSourcePageInvalid")); //$NON-NLS-1$
      }
      if (startPage > endPage) {
        throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentServices.lastSourcePageLessThanFirstSourcePage")); //$NON-NLS-1$
      }

      int originalPageCount = getPageCount();

      // unregister pages being deleted first
      for (int i = startPage; i<=endPage; i++) {
        pageToBeRemoved(i);
      }

      // Cached pages in the range were detached above, before this call. The pages after the range
      // are shifted down only after the engine has deleted the range.
      _engine.deletePages( getDocumentHandle(), startPage, endPage );
      // pages have been removed from the engine object, we need to reafirm
      // that CMBPage objects in CMBDocument are kept in sync
      int nPagesDeleted = endPage-startPage+1;
      // Renumbering runs in ascending order, so each target key has already been freed by a
      // deletion or an earlier move. For example, with 10 pages and 3..5 deleted, nPagesDeleted is
      // 3 and pages 6..10 become 3..7.
      for (int i = endPage+1; i<=originalPageCount; i++) {
        pageMoved(i, i-nPagesDeleted);
      }
      this.setModified(true);
    }

  /**
   * Move pages from one location to another inside an exiting document to
   * another location in the document. Pages are moved from the the original
   * document and the original document will reflect the new number and new
   * order of pages.
   * 
   * @param startPage
   *            The number of the first page to be moved (inclusive).
   * @param endPage
   *            The last page number to be moved (inclusive). Normally this
   *            is the same as startPage unless a range is being moved.
   * @param destPage
   *            Destination page number. The pages will be inserted after
   *            this destination page.  Specify a destPage=0 to move pages
   *            to the beginning of the source document.
   */
    public void movePages(int startPage, int endPage, int destPage)
                 throws IndexOutOfBoundsException,
                        IllegalArgumentException,
                        IOException
    {
       _validateDocument();
     _validatePageManipulation();

      if (startPage < 1 || startPage > getPageCount()) {
         throw new IndexOutOfBoundsException(PViewerUtilities.getMessage("DocumentServices.firstSourcePageInvalid")); //$NON-NLS-1$
      }
      if (endPage < 1 || endPage > getPageCount()) {
         throw new IndexOutOfBoundsException(PViewerUtilities.getMessage("DocumentServices.lastSourcePageInvalid")); //$NON-NLS-1$
      }
      if (destPage < 0 || destPage > getPageCount()) {
         throw new IndexOutOfBoundsException(PViewerUtilities.getMessage("DocumentServices.destPageInvalid")); //$NON-NLS-1$
      }
      if (startPage > endPage) {
        throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentServices.lastSourcePageLessThanFirstSourcePage")); //$NON-NLS-1$
      }
      if (destPage>=startPage && destPage<=endPage) {
         throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentServices.destPageWithinSourcePages")); //$NON-NLS-1$
      }

      // The engine is given destPage+1, the position the first moved page should take, while
      // callers pass the page the range goes after. So destPage 0 becomes 1 and moves the range to
      // the front.
      _engine.movePages( getDocumentHandle(), startPage, endPage, getDocumentHandle(), destPage+1, true);
      // pages have been moved inside the engine object, we need to reafirm
      // that CMBPage objects in CMBDocument are kept in sync
      int nPagesMoved = endPage-startPage+1;
      // Cached CMBPage objects are renumbered only after the engine has moved the pages. Each
      // pageMoved call replaces whatever entry already sits under the new key, so the order of
      // these calls decides which page object ends up under each number.
      CMBPage[] movedPages = new CMBPage[nPagesMoved];
      for (int i = startPage; i<=endPage; i++) {
         movedPages[i-startPage] = (CMBPage)_pages.remove(i + "");
      }
      if (destPage<startPage) {
         int nPagesShifted = startPage-destPage-1;
         for (int i = startPage-1; i>destPage; i--) {
            pageMoved(i, i+nPagesMoved);
         }
         for (int i = startPage; i<=endPage; i++) {
            pageAdded(movedPages[i-startPage], i-nPagesShifted);
         }
      }
      else {
         int nPagesShifted = destPage-endPage;
         for (int i = endPage+1; i<=destPage; i++) {
            pageMoved(i, i-nPagesMoved);
         }
         for (int i = startPage; i<=endPage; i++) {
            pageAdded(movedPages[i-startPage], i + nPagesShifted);
         }
      }
      this.setModified(true);
    }

  // Prints every page at 1:1 through the given PrintJob
  public synchronized void print(PrintJob printJob, boolean withAnnotations)
                 throws CMBDocumentEngineException,
                        IOException
  {
     if(!getCanPrint()) {
         throw new RuntimeException(PViewerUtilities.getMessage("Document.cannotBePrinted"));
      }

       double oldPreferredScale    = getPreferredScale();
       int oldRotation             = getRotation();
       boolean oldShowAnnotations  = getShowAnnotations();
       boolean oldEnhance          = getEnhance();
       boolean oldInvert           = getInvert();

       // set up to print at 1:1
       setPreferredScale(1.0d);
       setRotation(ROTATE_0);
       setShowAnnotations(withAnnotations);
       setEnhance(false);
       setInvert(false);

       int pageCount = getPageCount();
       for(int i=0; i<pageCount; i++)
       {
         CMBPage page = getPages(i);
         Image pageImage = page.getImage();
         printJob.getPageResolution();
         // Each Graphics from PrintJob draws one new page; the page is sent to the printer when
         // the Graphics is disposed.
         Graphics g = printJob.getGraphics();
         g.drawImage( pageImage, 0, 0, null);
         g.dispose();
       }
       setPreferredScale(oldPreferredScale);
       setRotation(oldRotation);
       setShowAnnotations(oldShowAnnotations);
       setEnhance(oldEnhance);
       setInvert(oldInvert);
   }

   
   // For pagination
   private class PrintablePageableImpl implements Printable, Pageable {

    private int[]    _printablePages = null;

    private int      cachedPrintPageNumber = -1;
    private Image    cachedPrintPageImage = null;
    private PageFormat _pageFormat = null;

    public void setPrintablePages(int[] pages) {
      _printablePages = pages;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
     */
    public int print(Graphics g, PageFormat format, int pageIndex) {
      String methodName = "print";
      try {
        // pageIndex is zero based; when a page selection is set it indexes
        // the _printablePages array, which holds the real page numbers
        int pageNumber = pageIndex + 1;
        if (_printablePages!=null) {
          pageNumber = _printablePages[pageIndex];
        }

        if (pageNumber > CMBDocument.this.getPageCount()) {
          return Printable.NO_SUCH_PAGE;
        }

        JPanel jp = new JPanel();

        // The print system may call print more than once for the same page index, so the last
        // rendered page image is kept and reused rather than fetched again.
        if (cachedPrintPageNumber != pageNumber) {

          CMBPage page = null;

          page = CMBDocument.this.getPage(pageNumber);
          if ((page != null) && page.getCanGetImage()) {

            // The previous page image is flushed before the next one is fetched, so only one page
            // image is held at a time.
            if (cachedPrintPageImage != null) {
              cachedPrintPageImage.flush();
              cachedPrintPageImage = null;
            }
            cachedPrintPageImage = page.getImage(1.0);
            try {
              // The image may load asynchronously. Waiting here lets getWidth and getHeight return
              // real sizes instead of -1. If the wait is interrupted, printing continues with
              // whatever has loaded.
              MediaTracker tracker = new MediaTracker(jp);
              tracker.addImage(cachedPrintPageImage, 0);
              tracker.waitForID(0);
            }
            catch (InterruptedException e) {
              // IGNORE, we will do best effort
            }

          }
          else if (cachedPrintPageImage != null) {
            cachedPrintPageImage.flush();
            cachedPrintPageImage = null;
          }

          if (cachedPrintPageImage == null) {
            return Printable.NO_SUCH_PAGE;
          }

          cachedPrintPageNumber = pageNumber;
        }
        
        {
          double pageHeight = cachedPrintPageImage.getHeight(jp);
          double pageWidth = cachedPrintPageImage.getWidth(jp);

          double paperWidth = format.getImageableWidth();
          double paperHeight = format.getImageableHeight();

          double widthScale = paperWidth / pageWidth;
          double heightScale = paperHeight / pageHeight;

          // Using the smaller scale fits the whole page onto the imageable area and keeps its
          // aspect ratio. For example, a 1700x2200 image on a 468x648 area gives 0.275 and 0.295,
          // so 0.275 is used.
          double printScale = Math.min(widthScale, heightScale);

          Graphics2D g2d = (Graphics2D) g;
          // The imageable origin is applied before scaling, so the offset is in paper units and
          // the image is not scaled by it.
          g2d.translate(format.getImageableX(), format.getImageableY());
          g2d.scale(printScale, printScale);
          g2d.drawImage(cachedPrintPageImage, 0, 0, null);

        }
      }
      catch (Exception e) {
        ViewerLogger.logError(this, methodName, e);
        return Printable.NO_SUCH_PAGE;
      }

      return Printable.PAGE_EXISTS;

    }

    public void setPageFormat(PageFormat pageFormat) {
      this._pageFormat = pageFormat;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.print.Pageable#getNumberOfPages()
     */
    public int getNumberOfPages() {
      if (CMBDocument.this.getCanPaginate()) {
        try {
          // A null selection means every page is printed. The fallback of 1 is used when the
          // document cannot paginate or the count fails.
          if (_printablePages==null) return CMBDocument.this.getPageCount();
          return this._printablePages.length;
        }
        catch (IOException ioe) {
          return 1;
        }
      }
      return 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.print.Pageable#getPageFormat(int)
     */
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {

       // One PageFormat is shared by all pages. It is created lazily from the default printer job
       // only when none was supplied.
       if (_pageFormat==null) {

          // make a default page format
          PrinterJob printerjob = PrinterJob.getPrinterJob();
          _pageFormat = printerjob.defaultPage();
       }

       return _pageFormat;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.print.Pageable#getPrintable(int)
     */
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
      // One object serves as the Printable for every page index; print picks the page from
      // pageIndex.
      return this;
    }

    void dispose() {
      if (cachedPrintPageImage != null) {
        cachedPrintPageImage.flush();
        cachedPrintPageImage = null;
      }
      cachedPrintPageNumber = -1;
    }

  }

    /**
     * Print method using <code>java.awt.print.PrinterJob</code>.
     * 
     * @param job
     *            java.awt.print.PrinterJob that you created specifying the PrinterJob preferences such as job name, etc.
     * @param pageFormat
     *            java.awt.print.PageFormat format to print pages with.
     * @param withAnnotations
     *            Should annotations be applied to the printed version.
     * @param pages
     *            Array of page numbers to print, or null to print all pages.
     * 
     * @throws IOException
     * @throws CMBDocumentEngineException
     * @throws java.awt.print.PrinterException
     * @throws IllegalArgumentException
     *             when page numbers less than 1 or beyond the page count are passed.
     */
    public void print(PrinterJob job, PageFormat pageFormat, boolean withAnnotations, int[] pages) throws CMBDocumentEngineException, IOException,
              IllegalArgumentException, PrinterException
    {
       if (_services.traceEnabled())
         _services.trace("print: Entry");
       if (!getCanPrint() || !getCanPaginate())
       {
         if (_services.traceEnabled())
           _services.trace("print: throwing unprintable exception");
         throw new RuntimeException(PViewerUtilities.getMessage("Document.cannotBePrinted"));
       }
       double oldPreferredScale = getPreferredScale();
       int oldRotation = getRotation();
       boolean oldShowAnnotations = getShowAnnotations();
       boolean oldEnhance = getEnhance();
       boolean oldInvert = getInvert();

       // set up to print at 1:1
       setPreferredScale(1.0d);
       setRotation(ROTATE_0);
       setShowAnnotations(withAnnotations);
       setEnhance(false);
       setInvert(false);

       // verify and format the page range into an array to use
       // with fixed size pageable

       int[] _printablePages = null;

       if (pages != null)
       {
         if (_services.traceEnabled())
           _services.trace("print: set pages");
         // This sorts the caller's array in place. An empty array fails on pages[0] below with
         // ArrayIndexOutOfBoundsException before any IllegalArgumentException can be thrown.
         Arrays.sort(pages);

         int numPageNumbers = pages.length; // get the array after sorting, the number of pages to print.
         if ((pages[0] < 1) || (pages[numPageNumbers - 1] > this.getPageCount()))
           throw new IllegalArgumentException();

         // discard duplicate page numbers from the sorted array

         ArrayList pageNumbers = new ArrayList();

         // Only the last copy of each run of equal numbers is kept. For example, {3,1,3,2} sorts
         // to {1,2,3,3} and becomes {1,2,3}.
         for (int i = 0; i < (numPageNumbers - 1); i++)    // looking one ahead so stop loop one short.
         {
           if (pages[i] != pages[i + 1])
           {
             pageNumbers.add(new Integer(pages[i]));
           }
         }
         // The last element is never compared inside the loop, so it is always added here.
         pageNumbers.add(new Integer(pages[numPageNumbers - 1]));  // careful with zero based arrays!

         // point _printablePages at an array. size to match updated sparse array
         _printablePages = new int[pageNumbers.size()];

         for (int i = 0; i < pageNumbers.size(); i++)
         {
           _printablePages[i] = ((Integer) pageNumbers.get(i)).intValue();
         }
       }
       else
       {
         if (_services.traceEnabled())
           _services.trace("print: print all pages");
         _printablePages = null;
       }

       if (_services.traceEnabled())
         _services.trace("print: PrintablePageable");
       PrintablePageableImpl _printablePageable;
       _printablePageable = this.new PrintablePageableImpl();
       _printablePageable.setPageFormat(pageFormat);
       _printablePageable.setPrintablePages(_printablePages);
       job.setPageable(_printablePageable);
       try {
       if (_services.traceEnabled())
         _services.trace("print: printJob.print");
       job.print();
       } finally {
       if (_services.traceEnabled())
         _services.trace("print: dispose");
       // This releases the cached page image once the job has finished.
       _printablePageable.dispose();

       // Settings are restored through the same setters. Each setter returns early when the value
       // is unchanged, so a capability the document lacks is only checked if the old value
       // differs.
       setPreferredScale(oldPreferredScale);
       setRotation(oldRotation);
       setShowAnnotations(oldShowAnnotations);
       setEnhance(oldEnhance);
       setInvert(oldInvert);
       }
       if (_services.traceEnabled())
         _services.trace("print: exit");
    }

    /**
     * Determines if the document can be converted to some format that can be written out
     *
     * @return true if it can be written out; false if it cannot be.
     */

    public boolean getCanWrite(){
  		_validateDocument();
        if (getWriteMimeType() != null) {
        	return true;
        } else {
        	return false;
        }
    }

    public void write(OutputStream ostream) throws CMBDocumentEngineException,
                                                   IOException
    {
       _write(false, false, ostream, null, null, null);
    }

    public void write(OutputStream ostream, String resourcePrefix) throws CMBDocumentEngineException,
                                                   IOException
    {
       _write(false, false, ostream, null, null, resourcePrefix);
    }

    public void write(boolean withAnnotations, OutputStream ostream)
                 throws CMBDocumentEngineException,
                        IOException
    {
       _write(withAnnotations, false, ostream, null, null, null);
    }

    /**
     * Method will write the document information
     * as a specified format defined in writeMimeType 
     * or returned as the CMBDocument.getWriteMimeType() method.
     * 
     * @param withAnnotations
     * @param originalColorPalette
     * @param ostream
     * @param writeMimeType
     * @throws CMBDocumentEngineException
     * @throws IOException
     */
    public void write(boolean withAnnotations, boolean originalColorPalette, OutputStream ostream, String writeMimeType)
                 throws CMBDocumentEngineException,
                        IOException
    {   
    	_write(withAnnotations, originalColorPalette, ostream, null, writeMimeType, null);
    }

    public void write(OutputStream ostream_orig, OutputStream ostream_anno)
                 throws CMBDocumentEngineException,
                        IOException
    {
       _write(false, false, ostream_orig, ostream_anno, null, null);
    }

    private void _write(boolean withAnnotations, boolean originalColorPalette, OutputStream ostream_orig, OutputStream ostream_anno, String writeMimeType, String resourcePrefix)
                 throws CMBDocumentEngineException,
                        IOException
    {synchronized (documentDropping){
       _validateDocument();
       if(_engine==null) {
          if (_services.traceEnabled())
             _services.trace("Engine is null, writing out the first part document data... ");

          // The first write uses the part content given to the constructor;
          // later writes retrieve the part again from the service callbacks.
          if(_partStreamRead)
              _partContent = _services.getServiceCallbacks().getPart(this, 0, null);
          
          else
              _partStreamRead = true;
           
           if (_partContent == null)
           {
              if (_services.traceEnabled())
                 _services.trace("_partStream is null");
              throw new CMBDocumentEngineException(PViewerUtilities.getMessage("Document.nullPartStream"));
           }

           else
           {
               InputStream partStream = null;
               // URL content opens a fresh stream on every write. Other content is cast to
               // InputStream, so anything else fails with ClassCastException.
               if (_partContent instanceof URL) {
                  URL url = (URL) _partContent;
                  partStream = url.openStream();
               } else {
                  partStream = (InputStream)_partContent;
               }

               byte[] bytebuf = new byte[32767];

               int bytesRead = 0;
               // The copy loop ends when read returns -1 at end of stream. A read of 0 bytes
               // writes nothing and loops again.
               try {
               while (bytesRead >= 0)
               {
                   bytesRead = partStream.read(bytebuf);
                   if (bytesRead >= 0)
                   ostream_orig.write(bytebuf,0, bytesRead);
               }
               } finally {
                   if (_partContent instanceof URL)
                       partStream.close();
               }
           }
       } 
       else 
       {

          String mimeType = null;
          // An explicit writeMimeType overrides the format chosen by getWriteMimeType.
          if(writeMimeType != null)
              mimeType = writeMimeType;
          else
              mimeType = getWriteMimeType();
      
          if (_services.traceEnabled()) {
              _services.trace("Engine's writeDocument called for writing document in " + mimeType + " format.");
          }
          if(mimeType==null) {
              throw new RuntimeException(PViewerUtilities.getMessage("Document.cannotBeWritten"));
          }
          try 
          {
              _services.setLastDocument(this);
              // The options are tried in this order: annotations, then a separate annotation
              // stream, then a resource prefix. Only the first that applies is used, so the others
              // are ignored when annotations are requested.
              if (withAnnotations)
              {
                  _engine.writeDocument(getDocumentHandle(), true, originalColorPalette, mimeType, ostream_orig);
              }
              else if (ostream_anno != null) {
                  _engine.writeDocument(getDocumentHandle(), mimeType, ostream_orig, ostream_anno);
              }
              else if (resourcePrefix != null) {
                  _engine.writeDocument(getDocumentHandle(), mimeType, ostream_orig, resourcePrefix);
              }
              else {
                  _engine.writeDocument(getDocumentHandle(), mimeType, ostream_orig);
              }
          }
          catch (CMBMultiPageNotSupportedException e) 
          {
              // The exception is rethrown with a message that names the target format, and the
              // original is kept as its cause.
              throw new CMBMultiPageNotSupportedException(PViewerUtilities.getMessage("Document.cannotBeWrittenMultiPage", new String[]{mimeType}), e);
          }
      } // end else
    }}

    public String getResourceMimeType(String id)
    throws IOException
    {
       _validateDocument();
       _services.setLastDocument(this);
       return _engine.getDocumentResourceMimeType(getDocumentHandle(), id);
    }

    public void writeResource(OutputStream ostream, String id)
                 throws CMBDocumentEngineException,
                        IOException
    {
       _validateDocument();
       _services.setLastDocument(this);
       _engine.writeDocumentResource(getDocumentHandle(), id, ostream);
    }

    public boolean getCanFind()
    {
        return _engine.canFind(getDocumentHandle());
    }

    // Counts the matches of all pages whose last find used the same pattern and flags
    int getMatchCount(Pattern pattern)
    {
        int matchCount = 0;
        try {
            for (int i = 1; i <= getPageCount(); i++) {
                CMBPage page = getPage(i);
                // Pattern does not override equals, so patterns are compared by their source
                // string and flags.
                if (page.matchResults != null && page.matchResults.size() > 0 && page.findPattern != null
                    && page.findPattern.pattern().equals(pattern.pattern())
                    && page.findPattern.flags() == pattern.flags()) {
                    matchCount += getPage(i).matchResults.size();
                }
            }
        }
        catch (Exception e) {
            // Any failure during counting yields 0 rather than a partial count.
            matchCount = 0;
        }
        return matchCount;
    }

    void clearFind()
    {
        try {
            for (int i = 1; i <= getPageCount(); i++) {
                CMBPage page = getPage(i);
                page.clearFind();
            }
        }
        catch (Exception e) {
            // best effort, errors are ignored
        }
    }

    public boolean find(String text, int[] position, boolean matchCase, boolean reverse)
    {
        return _engine.find(getDocumentHandle(), text, position, matchCase, reverse);
    }

    boolean getCanProvideViewer()
    {
        return _engine.canProvideViewer(getMimeType());
    }

    PSingleDocViewer getViewerComponent(CMBGenericDocViewer parent, CMBAnnotationSet as)
    {
       // NOTE: THIS METHOD IS "PACKAGE" OR INTERNAL ACCESS ONLY

        return _engine.getViewerComponent(parent, getDocumentHandle(), this, as);
    }

    void pageMoved(int oldPageNumber,
                        int newPageNumber){

      CMBPage the_page = (CMBPage)_pages.get(oldPageNumber + "");

      if (the_page!=null) {
         // remove it from the map so we can re-add it with the correct key
         _pages.remove(oldPageNumber + "");

         the_page.setPageNumber(newPageNumber);
         _pages.put(newPageNumber + "",the_page);
      }
    }

    CMBPage pageToBeRemoved(int pageNumber) {

      CMBPage the_page = (CMBPage)_pages.get(pageNumber + "");

      if (the_page!=null) {
         _pages.remove(pageNumber + "");
         // The page is detached from this document and returned, so a caller can attach it
         // elsewhere through pageAdded.
         the_page.setDocument(null);
      }
      return the_page;
   }


   void pageAdded(CMBPage the_page, int newPageNumber) {
      if (the_page != null) {
         the_page.setPageNumber(newPageNumber);
         the_page.setDocument(this);
         _pages.put(newPageNumber + "",the_page);
      }
   }



    boolean isDisposed() {
    	boolean result = false;
    	synchronized (documentDropping) {
			result = _documentDisposed;
    	}
    	return result;
    }

    CMBDocumentEngine getEngine()
    {_validateDocument();
        return _engine;
    }
    Object getDocumentHandle()
    {_validateDocument();
        return _hDocument;
    }

    /**
     * Retrieves the best format for write page operations. For write operations
     * like drawing enhance images, this is the best format.
     * 
     * @return the first preferred page format the engine can write, or null
     */
    String getPageWriteMimeType() {
        _validateDocument();
        // Without an engine no page format can be written, so the page capability checks that
        // depend on it receive null.
        if (_engine == null)      // if there is no engine, we cannot write
        return null;

        String[] preferences = _services.getPreferredPageFormats();
        for (int i = 0; i < preferences.length; i++) {
            String preference = preferences[i];
            _services.setLastDocument(this);
            if (_engine.canWritePage(_mimeType, preference))
                return preference;
        }
        return null;
    }

    /**
     * Closes the part stream of the document if the part content is a stream.
     * 
     * @throws IOException
     */
    void dropStream() 
    throws IOException
    {
    	// Only InputStream content is closed; URL content holds no open stream here.
    	if (_partContent != null && _partContent instanceof InputStream)
    	    ((InputStream)_partContent).close();
    }
    
    void dispose() 
    {
    	synchronized (documentDropping) {
			if (_documentDisposed)
				return;
			// Only a document with an engine handle is marked disposed. A document built from part
			// content stays usable after dispose.
			if (_hDocument != null) {
				Enumeration e = _pages.keys();
				Object key = null;
				CMBPage p = null;
				while (e.hasMoreElements()) {
					key = e.nextElement();
					p = (CMBPage) _pages.get(key);
					_pages.remove(key);
					p.dispose();
				}

				// The flag is set before the engine drops the document, so _validateDocument
				// rejects later calls on this document.
				_documentDisposed = true;
				_services.setLastDocument(this);
				if (_engine != null)
					_engine.dropDocument(_hDocument);
				_hDocument = null;

			}
		}    	
    }

	 void _validateDocument() {
		 if (_documentDisposed) {
	         throw new RuntimeException(PViewerUtilities.getMessage("Document.usedAfterDropped"));
	      }
	 }
	 
     void _validatePageManipulation() {
         // This throws rather than returning false, so page operations fail before any bounds are
         // checked.
         if (! getCanManipulatePages())
            throw new UnsupportedOperationException(PViewerUtilities.getMessage("Document.pageManipulationNotSupported"));
        }
     
}
