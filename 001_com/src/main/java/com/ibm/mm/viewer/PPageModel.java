/*
 * Keeps the page-level state of one viewed document: the current position, an optional sorted
 * subset of original page numbers that maps positions to pages, the scale and fit mode, rotation,
 * page selection, the last search hit, and per-action privileges. Rendered page images are cached
 * in pageImages under keys of the form page-scale, held by soft references. Background
 * render-ahead threads fill that cache, and a static imageMutex serialises the page rendering
 * calls made here. The page count is fetched by a daemon worker thread, which hands the result to
 * the Swing event thread through setPageCount, so the count reads -1 until then. Printing runs
 * through print, which the Printable returned by getPrintable points at, and it keeps its own
 * one-page image cache. Page edits such as delete, restore and insert clear the cache, recount the
 * pages, renumber the subset and fire a state-change event.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterGraphics;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Works on the document, annoSet and pageFormat of its parent model and reports every state change
 * through the parent's fireDocStateChangedEvent; getPrintable hands this object to the printer, so
 * print below is the page callback.
 */
class PPageModel extends PDocModel implements CMBViewerConstants {

    private final static String copyright        = "Licensed Materials - Property of Acme Vendor\n"
							 + "\ufffd Copyright Acme Vendor  1998, 2006.  All Rights Reserved.\n"
							 + "US Government Users Restricted Rights -\n"
							 + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
							 + "Contract with Acme Vendor\n";


    /**
     * When true, thumbnails and printed pages are rendered by the page engine at the wanted scale;
     * when false, a full page image is loaded and shrunk with Image.getScaledInstance.
     */
    private static boolean  _scaleWithEngine     = true;
    /**
     * Starting value of printScale; print applies it to the printer Graphics before drawing.
     */
    private static double   DEFAULT_SCALE        = 1.0;  // default scale when printing

    /**
     * One-based position within the viewable page sequence, not the original page number; 0 means
     * no current page, which is how a new document starts.
     */
    private int           currentPagePosition    = 1;
    /**
     * Cached page count; -1 means the worker thread has not reported yet, and several checks treat
     * -1 as "unknown, so do not bound by it".
     */
    private int             pageCount            = -1;
    private int             fit                  = FIT_NONE;
    private int             rotation             = 0;
    /**
     * Fraction added per zoom step: with 0.1, zoomIn multiplies the scale by 1.1 and zoomOut
     * divides it by 1.1, so one step in and one step out return to the start value before
     * clamping.
     */
    private double          zoomFactor           = 0.1;
    /**
     * Original page number whose images sit in cacheDocImage and cachePrintImage, so repeated
     * print calls for one page skip rendering it again.
     */
    private int             cachePageNumber      = -1;
    /**
     * Page image with annotations drawn on, used only when annotations are printed.
     */
    private BufferedImage   cachePrintImage      = null;
    /**
     * Page image at scale 1 that print draws, built by the engine or scaled down from the screen
     * image.
     */
    private Image           cacheDocImage        = null;
    /**
     * Maps "pageNumber-scale" to a SoftReference to the rendered Image, so the garbage collector
     * may drop images under memory pressure; each reader checks for a cleared reference and
     * renders again. Access to this table is guarded by synchronizing on the table itself.
     */
    private Hashtable       pageImages           = new Hashtable();
    /**
     * Ascending original page numbers that make up the visible subset, or null for all pages; the
     * Arrays.binarySearch calls across this class depend on the ascending order.
     */
    private int[]           viewablePageNumbers  = null;
    private Image           currentPageImage     = null;
    /**
     * Visible part of the page in display pixels; getCurrentViewRectangle hands out clones, so
     * changes go through setCurrentViewRectangle.
     */
    private Rectangle       currViewRectangle    = null;
    private boolean         bPrintAnno           = false;
    private double          printScale           = DEFAULT_SCALE;
    private GetPageCountWorkerThread threadGetCount = null;
    /**
     * Sorted copy of the explicitly selected original page numbers; null means only the current
     * page counts as selected.
     */
    private int[]           selectedPages        = null;
    /**
     * Delay value stored for other classes to read; this class only keeps it.
     */
    private long            pageRefreshDelay     = 0;
    /**
     * When set from the RenderAhead property, getPageImage also preloads the pages before and
     * after the requested one.
     */
    private boolean         renderAhead          = false;
    /**
     * Preload thread for the page last asked for, kept so a later request can interrupt it.
     */
    private RenderAheadThread lastRenderAheadThread = null;
    /**
     * Page the last preload was started for; asking for the same page again starts no new thread.
     */
    private int             lastRenderAheadPage  = 0;
    /**
     * When true, moving to another page also scrolls the view to the top-left corner.
     */
    private boolean         pageToTop            = false;
    private boolean         deletePagesPrivilege   = true;
    private boolean         addPagesPrivilege      = true;
    private boolean         movePagesPrivilege     = true;
    private boolean         rotatePagesPrivilege   = true;
    private boolean         printPrivilege         = true;
    private boolean         exportPrivilege        = true;
    /**
     * Result of document.getCanPrint, asked once on the first canPrint call and reused afterwards;
     * the flag on the next line records that it was asked.
     */
    private boolean         callbackPrintPrivilege;
    private boolean         callbackPrintPrivilegeDetermined;
    private boolean         redactPrivilege        = true;
    private boolean         modifyBookmarksPrivilege = true;

    /**
     * Static, so it is shared by every page model: each engine rendering call in this class runs
     * under it, and waitTillActiveDone enters it with an empty block just to wait for a render
     * that is in progress to end.
     */
    private static Object   imageMutex = new Object();
    /**
     * Limits the out-of-memory dialog to one showing until a thumbnail is produced again.
     */
    private boolean         outOfMemoryErrorShown = false;


    PFullSizeView activeFullSizeView;
    
    /**
     * Bookmarks set through setBookmarks; null is returned to callers as an empty array.
     */
    CMBBookmark[] bookmarks;

    /**
     * Static time stamp of the last render done for the active document; background loaders of
     * other documents wait until 250 ms have passed since it.
     */
    static long lastPageGeneratedTime;

    /**
     * Export types worked out on the first call to getExportableMimetypes and kept for the life of
     * this model.
     */
    private String[]        exportableMimetypes;

    /**
     * Last scale passed through privateSetScale after clamping; it starts at 0.0, so the first
     * real scale always takes effect and fires an event.
     */
    private double          oldScale;


    /**
     * Starts counting pages in the background only when the document paginates; otherwise
     * getPageCount answers 1 at once.
     */
    PPageModel(CMBDocument doc, CMBAnnotationSet annoSet) {
        super(doc, annoSet);
        // A new document has no page yet, so the position starts at 0 until setPageCount moves it
        // to 1.
        if (doc.isNew()) {
            currentPagePosition = 0;
        }

        if (doc.getCanPaginate()) {
            threadGetCount = new GetPageCountWorkerThread("getCountThread");
            try {
                // A daemon thread does not keep the JVM alive; if a security manager refuses the
                // change, the thread just runs as a normal thread.
                threadGetCount.setDaemon(true);
            }
            catch (SecurityException se) {
                // ignore, use default
            }
            threadGetCount.start();
        }
    }


    /**
     * With no pages, both zoom limits report true, which blocks zooming; otherwise the document's
     * preferred scale is compared with the current page's minimum scale.
     */
    boolean isMaxZoomedOut() {
        if (pageCount == 0) {
            return true;
        }
        double docScale = document.getPreferredScale();
        return (docScale <= getCurrMinScale());
    }


    boolean isMaxZoomedIn() {
        if (pageCount == 0) {
            return true;
        }
        double docScale = document.getPreferredScale();
        return (docScale >= getCurrMaxScale());
    }


    /**
     * Answers, in order: 0 without a document, 1 for a document that does not paginate, the subset
     * length when a subset is set, and otherwise the cached count. If the document now reports
     * fewer pages than the cached count, that smaller value is returned without updating the
     * cache; for example, cached 10 and document 8 returns 8. While the worker has not finished,
     * the result is -1.
     */
    int getPageCount() {
        String methodName = "getPageCount";
        if (document == null) {
            return 0;
        }
        if (!document.getCanPaginate()) {
            pageCount = 1;
            return pageCount;
        }
    
        if (viewablePageNumbers != null) {
            // return number of displayable pages
            pageCount = viewablePageNumbers.length;
            return pageCount;
        }
    
        try {
            // document.getPageCount() is evaluated only if pageCount > -1.
            if (pageCount > -1 && pageCount > document.getPageCount()) {
                return document.getPageCount();
            }
        }
        catch (IOException ioe) {
            // A failed recount is logged and the cached value is returned instead.
            ViewerLogger.logError(this, methodName, ioe);
        }
        return pageCount;
    }


    /**
     * Runs on the Swing event thread when the worker finishes, and directly after page edits. The
     * position is clamped into the new range before listeners are told: a count of 5 with position
     * 7 moves to 5, and a count of 3 with position 0 (a new document) moves to 1.
     */
    private void setPageCount(int count) {
        pageCount = count;
        // due to asynchronous behavior of counting pages, current position might
        // have become invalid
        if (pageCount >= 0 && currentPagePosition > pageCount) {
            setCurrentPagePosition(pageCount);
        }
        if (pageCount > 0 && currentPagePosition <= 0) {
            setCurrentPagePosition(1);
        }
    fireDocStateChangedEvent(CHANGETYPE_PAGECNT);
    }


    /**
     * Page count used for printing; for a paginating document it refreshes the cached count from
     * getPageCount.
     */
    public int getNumberOfPages() {
        if (document.getCanPaginate()) {
        pageCount = getPageCount();
        return pageCount;
        }
        return 1;
    }


    /**
     * Every page is printed with the same format, the one kept by the parent model.
     */
    public PageFormat getPageFormat(int index) {
    return pageFormat;
    }


    public Printable getPrintable(int index) {
    return this;
    }


        // this function will return the cached image of the pageNumber (it may load the image from
        // the document if required)
    Image getPageImage(int pageNumber) throws Exception {
        long t = System.currentTimeMillis();

        synchronized (pageImages) {
            String pageKey = "" + pageNumber + "-" + getScale(pageNumber);
            if (!pageImages.containsKey(pageKey)) {
                currentPageImage = loadPageImage(pageNumber);
            }
            else {
                SoftReference sr = (SoftReference) pageImages.get(pageKey);
                Object obj = sr.get();
    	        if (obj != null) {
                    currentPageImage = (Image) obj;
                }
                else {
                    currentPageImage = loadPageImage(pageNumber);
    	        }
            }

    	    // A null image is not cached, so the next request tries to render again.
    	    if (currentPageImage != null) {
                pageImages.put(pageKey, new SoftReference(currentPageImage));
    	    }
    	    // Preloading starts after the requested image is ready, so the caller's page is never
    	    // behind its neighbours.
    	    if (renderAhead) {
        		renderPageAhead( pageNumber );
    	    }

            t = System.currentTimeMillis();
    	    return currentPageImage;
        } 
    }


    /**
     * Returns false when the document does not paginate or has no such page, so callers fall back
     * to drawing a cached image.
     */
    public boolean useDrawPage(int pageNumber) throws IOException {
        CMBPage page = null;
        if (document.getCanPaginate()) {
            page = document.getPage(pageNumber);
        }
        if (page == null) {
            return false;
        }
        return page.getUseDraw();
    }


    // this drawPage function will scale the images to the scale requested. This is needed when dealing with
    // annotations and page scale
    public void drawPage(int pageNumber, double scale, Graphics2D graphics) throws IOException {
        CMBPage page = null;
        if (document.getCanPaginate()) {
            page = document.getPage(pageNumber);
        }
        if (page != null) {
            synchronized (imageMutex) {
                page.draw(scale, graphics);
            }
        }
    }


    /**
     * Same as the scaled drawPage but lets the page use its own scale.
     */
    public void drawPage(int pageNumber, Graphics2D graphics)
        throws IOException
    {
        CMBPage page = null;
        if (document.getCanPaginate()) {
            page = document.getPage(pageNumber);
        }
        if (page != null) {
            synchronized (imageMutex) {
                page.draw(graphics);
            }
        }
    }


    // caches the pages before and after the current page in a background thread
    private void renderPageAhead( int pageNumber ) {
        if (lastRenderAheadPage != pageNumber) {
            lastRenderAheadPage = pageNumber;
            if (lastRenderAheadThread != null) {
                try {
                    lastRenderAheadThread.interrupt();
                }
                catch (SecurityException e) {
                    // ignore, use default
                }
            }
            lastRenderAheadThread = new RenderAheadThread(pageNumber);
        }
    }


        /**
         * Daemon thread at minimum priority that starts itself in its constructor. After a short
         * delay it loads the page before and the page after into pageImages, using the same
         * lookup, reload and store steps as getPageImage. Both keys are built with the scale of
         * the page the reader is on.
         */
        private class RenderAheadThread extends Thread {
            int pageNumber;
            RenderAheadThread(int pageNumber) {
                this.pageNumber = pageNumber;
                setPriority(Thread.MIN_PRIORITY);
                try {
                    setDaemon(true);
                }
                catch (SecurityException e) {
                    // ignore, use default
                }
                start();
            }
            public void run() {
                try {
                    // The delay lets quick page flipping interrupt this thread before any
                    // rendering starts.
                    Thread.currentThread().sleep( 250 );
                }
                catch (InterruptedException e) {
                    return;
                }

                // Page 1 has no previous page to preload.
                if ( pageNumber > 1 ) {
                    // Waits for rendering in progress, and for a document that is not active also
                    // waits until the active document has been quiet for 250 ms.
                    waitTillActiveDone();
                    try {
                        String pageKey = "" + (pageNumber-1) + "-" + getScale(pageNumber);
                        synchronized (pageImages) { 
                            Image pageImage;
                            if (!pageImages.containsKey(pageKey)) {
                                pageImage = loadPageImage((pageNumber-1));
                            }
                            else {
                                SoftReference sr = (SoftReference) pageImages.get(pageKey);
                                Object obj = sr.get();
                                if (obj != null) {
                                    pageImage = (Image) obj;
                                }
                                else {
                                    pageImage = loadPageImage((pageNumber-1));
                                }
                            }
                            // Only images that were actually produced are stored.
                            if (pageImage != null) {
                                pageImages.put(pageKey, new SoftReference(pageImage));
                            }
                        }
                    } 
                    catch (Exception e) {
                    }
                }


            // Nothing after the current page is preloaded while the count is still unknown (-1),
            // or on the last page.
            if (pageNumber < pageCount) {
                waitTillActiveDone();
                try {
                    String pageKey = "" + (pageNumber+1) + "-" + getScale(pageNumber);
                    synchronized (pageImages) { 
                        Image pageImage;
                        if (!pageImages.containsKey(pageKey)) {
                            pageImage = loadPageImage((pageNumber+1));
                        }
                        else {
                            SoftReference sr = (SoftReference) pageImages.get(pageKey);
                            Object obj = sr.get();
                            if (obj != null) {
                                pageImage = (Image) obj;
                            }
                            else {
                                pageImage = loadPageImage((pageNumber+1));
                            }
                        }
                        if (pageImage != null) {
                    pageImages.put(pageKey, new SoftReference(pageImage));
                        }
                    }
                } 
                catch (Exception e) {
                }
            }

            }
        }


    /**
     * Once the count is known, only the upper bound is checked here, so callers check for a
     * position of at least 1 themselves, as isPageValid does. While the count is unknown, the
     * engine is asked whether the page exists, and any failure, including an out-of-range subset
     * position, gives false.
     */
    boolean isValidPagePosition(int pagePosition) {
        if (pageCount >= 0) {
            if (pagePosition <= pageCount) {
                return true;
            }
            return false;
        }

        try {
            int pageNumber = getPageNumber(pagePosition);
            CMBPage page = document.getPage(pageNumber);
            return page.isValid();
        }
        catch (Exception ioe) {
            return false;
        }
    }


    /**
     * Computes the scale that makes the page fit the window. Rotation combines the page's own
     * quarter turns with the document's, so at 90 or 270 degrees width and height swap. Example
     * for FIT_WIDTH: window 800x600 and image 1000x1500 give 0.8; the scaled height of 1200
     * overflows 600, so a vertical scrollbar appears and with a 16-pixel bar the scale becomes
     * (800-16)/1000 = 0.784. In-window fitting takes the smaller ratio, here min(0.8, 0.4) = 0.4.
     * Returns 1.0 without a document or for an invalid page.
     */
    double getScaleToFit(int pageNumber, Dimension windowSize, int vScrollBarWidth,
               int hScrollBarHeight, int fitType) throws IOException {
        if (document == null) {
            return 1.0;
        }

        CMBPage page = document.getPage(pageNumber);
        if (!page.isValid()) {
            return 1.0;
        }
    
        double imageWidth, imageHeight;
        // Rotations are counted in quarter turns, so the sum is reduced modulo 4: a page turn of 3
        // plus a document turn of 2 gives 1, which is 90 degrees.
        int rotation = (page.getRotation() + getRotation()) % 4;
        if (rotation == ROTATE_0 || rotation == ROTATE_180) {
            // 0 and 180 degress of rotation
            imageWidth = page.getWidth() * document.getDisplayResolution();
            imageHeight = page.getHeight() * document.getDisplayResolution();
        }
        else {
            // 90 or 270 degrees
            imageWidth = page.getHeight() * document.getDisplayResolution();
            imageHeight = page.getWidth() * document.getDisplayResolution();
        }

        // A degenerate page or window gives 0.0, which every fit method treats as "leave the scale
        // alone".
        if (imageWidth <= 0 || imageHeight <= 0 || windowSize.width <= 0 || windowSize.height <= 0) {
            return 0.0;
        }
    
        double fitScale = 0.0;
    
        if(fitType == FIT_WIDTH) {
        fitScale = windowSize.width / imageWidth;
        // check if vertical scrollbar is visible
        if (imageHeight * fitScale > windowSize.height) {
            // has vertical scrollbar
            fitScale = (windowSize.width - vScrollBarWidth) / imageWidth;
        }
    }
    else if(fitType == FIT_HEIGHT) {
        fitScale = windowSize.height / imageHeight;
        // check if horizontal scrollbar is visible
        if (imageWidth * fitScale > windowSize.width) {
            // has horizontal scrollbar
            fitScale = (windowSize.height - hScrollBarHeight) / imageHeight;
        }
    }
    else {
        //Fit In Window scale ratio
        double widthScale = windowSize.width / imageWidth;
        double heightScale = windowSize.height / imageHeight;
        fitScale = (widthScale < heightScale) ? widthScale : heightScale;
    }
    
        return fitScale;
    }

    /**
     * Makes background work yield. It sleeps 100 ms, then enters imageMutex with an empty block,
     * which blocks until a render in progress ends. For a document that is not active it keeps
     * waiting while the active document rendered within the last 250 ms. An interrupt ends the
     * wait early without an error.
     */
    private void waitTillActiveDone() {
    try {
            Thread.currentThread().sleep( 100 );
            synchronized(imageMutex) {};
            while(!isActiveDocument() && System.currentTimeMillis() - lastPageGeneratedTime < 250 ) {
                Thread.currentThread().sleep( 100 );
                synchronized(imageMutex) {};
            };
    }
    catch ( InterruptedException ie ) {};
    }

    /**
     * Thumbnails for a document that is not active wait for the active one first; thumbnails of
     * the active document refresh the time stamp that makes other documents wait.
     */
    Image getThumbnailImage(int pagePosition, double scale) {
        if ( !isActiveDocument() ) { waitTillActiveDone(); }
        Image image = null;
        if (_scaleWithEngine) {
            image = getThumbnailImageFromEngine(pagePosition, scale);
        }
        else {
        image = getThumbnailImageFromJava(pagePosition, scale, Image.SCALE_SMOOTH);
        }
    if ( isActiveDocument() ) { lastPageGeneratedTime = System.currentTimeMillis(); };
        return image;
    }


    private Dimension getScaledRotatedPageSize(CMBPage page) { 
            //get dimensions  for graphics viewer
             double pageWidth = 0, pageHeight = 0;
             int scaledRotatedWidth = 0, scaledRotatedHeight = 0;
             pageWidth = page.getWidth() * page.getPageResolution();
             pageHeight = page.getHeight() * page.getPageResolution();
             int rotation = (page.getRotation() + getRotation()) % 4;
             //set scaled  width and height based on default scaling factor

             double scale = document.getPreferredScale();

             scaledRotatedWidth = (int)(pageWidth * scale);
             scaledRotatedHeight = (int)(pageHeight * scale);
             Dimension pageSize = new Dimension(scaledRotatedWidth,scaledRotatedHeight);
             //swap width and height for rotation 1 or 3
             if(rotation == ROTATE_90 || rotation == ROTATE_270)
             pageSize.setSize(new Dimension(scaledRotatedHeight,scaledRotatedWidth));
             return pageSize;
    }

    /**
     * Converts a polygon from page-resolution coordinates to display pixels at the current scale;
     * for example scale 1, display 96 dpi and page 300 dpi give a factor of 0.32. The result
     * always has nine points, and points past the input's count stay at the origin.
     */
    Polygon getScaledPolygon(Polygon selectedPolygon) {
    double scalex = 1.0;
    double scaley = 1.0;
            
    scalex = getScale() * getDisplayResolution() / getPageXResolution(getCurrentPageNumber());
    scaley = getScale() * getDisplayResolution() / getPageYResolution(getCurrentPageNumber());

    int x[] = new int[9];
    int y[] = new int[9];
        
    for ( int i = 0; i < selectedPolygon.npoints; i++ ) {
        x[i] = (int)(selectedPolygon.xpoints[i] * scalex);
        y[i] = (int)(selectedPolygon.ypoints[i] * scaley);
    }
        
    Polygon spoly = new Polygon( x, y, 9 );
    return spoly;
    }



    /**
     * Asks the engine to render directly at thumbnail size. The scale is divided by the larger
     * page resolution and multiplied by the display resolution: scale 0.2 on a 300 dpi page with a
     * 96 dpi display asks the engine for 0.064. Enhancement is forced on for the render and then
     * set back. Pages the engine cannot image fall back to Java scaling. Any failure returns null,
     * and out-of-memory failures show a single dialog until a later thumbnail succeeds.
     */
    private Image getThumbnailImageFromEngine(int pagePosition, double scale) {
        int pageNumber = getPageNumber(pagePosition);
        Image pageImage = null;
        CMBPage page = null;
        double pageWidth = 0;
        double pageHeight = 0;
        try {
            if (document.getCanPaginate()) {
                page = document.getPage(pageNumber);
            }
            if (page != null && page.getCanGetImage()) {
                synchronized (imageMutex) {
                if ( isActiveDocument() ) { lastPageGeneratedTime = System.currentTimeMillis(); };

                boolean oldEnhance = false;
                // Only documents that support enhancement have the setting saved and forced on, so
                // the restore further down touches the same documents.
                if (document.getCanEnhance()) {
                    oldEnhance = document.getEnhance();
                    document.setEnhance(true);
                }

                pageImage = page.getImage((scale / Math.max(page.getPageXResolution(), page.getPageYResolution()))
                                              * document.getDisplayResolution());

                if (document.getCanEnhance()) {
                    document.setEnhance(oldEnhance);
                }

                if ( isActiveDocument() ) { lastPageGeneratedTime = System.currentTimeMillis(); };
                }
            }
            else {
                pageImage = getThumbnailImageFromJava(pagePosition, scale, Image.SCALE_SMOOTH);
            }
            // A success re-arms the out-of-memory dialog for the next failure.
            outOfMemoryErrorShown = false;
            return pageImage;
        }
        catch (java.lang.OutOfMemoryError oom) {
                if (!outOfMemoryErrorShown) {
                    outOfMemoryErrorShown = true;
                    JOptionPane.showMessageDialog(null, 
                        PViewerUtilities.getMessage("DocumentViewer.outOfMemoryErrorMessage"), 
                        PViewerUtilities.getMessage("DocumentViewer.outOfMemoryErrorDialogTitle"), 
                        JOptionPane.ERROR_MESSAGE, null);
                }
        }        
        catch (CMBDocumentEngineException cdee) {
            // The engine can report running out of memory wrapped as error data, which gets the
            // same dialog as a direct OutOfMemoryError.
            if (cdee.getErrorData() instanceof OutOfMemoryError) {
                if (!outOfMemoryErrorShown) {
                    outOfMemoryErrorShown = true;
                    OutOfMemoryError oome =
                      (OutOfMemoryError)cdee.getErrorData();
                    JOptionPane.showMessageDialog(null, 
                        PViewerUtilities.getMessage("DocumentViewer.outOfMemoryErrorMessage"), 
                        PViewerUtilities.getMessage("DocumentViewer.outOfMemoryErrorDialogTitle"), 
                        JOptionPane.ERROR_MESSAGE, null);
                }
            }
        } 
        catch (Exception e) {
        }
        return null;
    }


    /**
     * Shrinks the full page image in Java. The image comes from the cache or is rendered, but is
     * not stored back, and the pageImages lock is not taken here. The image size is divided by the
     * preferred scale to get the size at scale 1 and then multiplied by the requested scale: 1200
     * pixels wide at preferred scale 1.5 is 800, so a 0.1 thumbnail is 80 pixels wide. Errors are
     * logged and give null.
     */
    private Image getThumbnailImageFromJava(int pagePosition, double scale, int scaleType) {
        String methodName = "getThumbnailImageFromJava";
        int pageNumber = getPageNumber(pagePosition);
        try {
    String pageKey = "" + pageNumber + "-" + getScale(pageNumber);
            Image pageImage = null;
            double pageWidth = 0, pageHeight = 0;
            int newWidth = 0, newHeight = 0;
            if (!pageImages.containsKey(pageKey)) {
                pageImage = loadPageImage(pageNumber);
            }
            else {
                SoftReference sr = (SoftReference) pageImages.get(pageKey);
                pageImage = (Image) sr.get();
                if (pageImage == null) {
                    pageImage = loadPageImage(pageNumber);
                }
            }

            try {
                // Toolkit images load asynchronously and report -1 for width and height until
                // loaded, so the MediaTracker wait must come before the sizes are read.
                MediaTracker tracker = new MediaTracker(new JPanel());
                tracker.addImage( pageImage, 0 );
                tracker.waitForID(0);
            }
            catch (InterruptedException e) {}

            if (pageImage == null) {
                return null;
            }

            pageWidth = (float)(pageImage.getWidth(null)) / document.getPreferredScale();
            pageHeight = (float)(pageImage.getHeight(null)) / document.getPreferredScale();
            pageImage = pageImage.getScaledInstance((int)(pageWidth*scale),
                            (int)(pageHeight*scale), scaleType);
            return pageImage;
        }
        catch (Exception e) {
            ViewerLogger.logError(this, methodName, e);
            return null;
        }
    }


    /**
     * Renders one page image. Pages the engine can image are rendered under imageMutex, with the
     * active-document time stamp refreshed before and after. Otherwise the page is written to
     * memory, or the whole document if it does not paginate, and only GIF or JPEG output is
     * decoded; other types give null. Toolkit decoding is asynchronous, so callers wait with a
     * MediaTracker before reading sizes. On failure any partial image is flushed and the exception
     * is passed to the caller.
     */
    private Image loadPageImage(int pageNumber) throws Exception {
    CMBPage page = null;
    Image image = null;

    try {
        if (document.getCanPaginate()) {
            page = document.getPage(pageNumber);
        }
        if (page != null && page.getCanGetImage()) {
            synchronized (imageMutex) {
            if ( isActiveDocument() ) { lastPageGeneratedTime = System.currentTimeMillis(); };
            image = page.getImage();
            if ( isActiveDocument() ) { lastPageGeneratedTime = System.currentTimeMillis(); };
            }
        }
        else {
            // 1000 is only the starting buffer size; ByteArrayOutputStream grows as the page is
            // written.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(1000);
            String mimeType;
            if (page == null) {
                mimeType = document.getWriteMimeType();
                document.write(stream);
            }
            else {
                mimeType = page.getWriteMimeType();
                page.write(stream);
            }
            if (mimeType.equals("image/gif") || mimeType.equals("image/jpeg")) {
                image = Toolkit.getDefaultToolkit().createImage(stream.toByteArray());
            }
        }
        return image;
        }
    catch (Exception e) {
        if (image != null) {
            image.flush();
        }
        throw e;
    }
    }


    double getPrintScale() {
        return printScale;
    }


    void setPrintScale(double printScale) {
        this.printScale = printScale;
    }


    boolean getPrintAnno() {
        return bPrintAnno;
    }


    void setPrintAnno(boolean bPrint) {
        this.bPrintAnno = bPrint;
    }


    /**
     * Checked in this order: the print privilege, a current page existing, then the document's own
     * print permission, which is asked only the first time and cached, so later changes to that
     * permission are not seen.
     */
    boolean canPrint() {
        if (!printPrivilege) {
            return false;
        }

        if (getCurrentPagePosition() <= 0) {
            return false;
        }
        if (!callbackPrintPrivilegeDetermined) {
            callbackPrintPrivilege = document.getCanPrint();
            callbackPrintPrivilegeDetermined = true;
        }
        return callbackPrintPrivilege;
    }


    /**
     * Print callback. The zero-based printer index becomes position index+1 and is mapped to the
     * original page number through the subset. A page image at scale 1 is rendered once per page
     * and reused while the printer asks for the same page again. The drawing is moved to the
     * printable area and scaled by printScale. With annotations on, the page and its annotations
     * are composed into an offscreen image that is cached the same way. Enhancement is forced on
     * for the job and set back before returning.
     */
    public int print(Graphics g, PageFormat format, int pageIndex) {
        String methodName = "print";
        int pageNumber = getPageNumber(pageIndex + 1);

        PrinterJob pj = ((PrinterGraphics)g).getPrinterJob();
        // A cancelled job returns NO_SUCH_PAGE, which tells the printing system there is nothing
        // more to print.
        if (pj.isCancelled()) {
            System.out.println("Print job has been cancelled");
            return NO_SUCH_PAGE;
        }

    Image unscaledImage = null;
    double currDocScale = document.getPreferredScale();
    boolean currEnhance = document.getEnhance();
    if (document.getCanEnhance()) {
        document.setEnhance(true);
    }
        
    // MediaTracker needs a component to be built, so a throwaway panel is used.
    JPanel jp = new JPanel();
        try {
            if (cachePageNumber != pageNumber) {
                cacheDocImage = null;

                if (_scaleWithEngine) {

                    CMBPage page = null;
                    if (document.getCanPaginate()) {
                        page = document.getPage(pageNumber);
                    }
                    if (page != null && page.getCanGetImage()) {
                        if (cacheDocImage != null) {
                            cacheDocImage.flush();
                            cacheDocImage = null;
                            System.gc();
                        }
                        synchronized (imageMutex) {
                        cacheDocImage = page.getImage(1.0);
                        }
                    }
                }

                // Fallback when the engine could not supply an image. An image at doc scale 1.5
                // and 1200 pixels wide is 800 at scale 1; the print scale is applied to the
                // graphics further down.
                if (cacheDocImage == null) {
                    // The cached screen image is used when the engine gave nothing, then shrunk by
                    // the preferred scale; for example 1200 pixels at preferred scale 1.5 becomes
                    // 800.
                    unscaledImage = getPageImage(pageNumber);

                    try {
                        MediaTracker tracker = new MediaTracker(jp);
                        tracker.addImage( unscaledImage, 0 );
                        tracker.waitForID(0);
                    }
                    catch (InterruptedException e) {}

                    int imageWidth = unscaledImage.getWidth(null);
                    int imageHeight = unscaledImage.getHeight(null);
                            
                    int printWidth  = (int)(imageWidth  / currDocScale);
                    int printHeight = (int)(imageHeight / currDocScale);

                    cacheDocImage = unscaledImage.getScaledInstance(printWidth, printHeight, Image.SCALE_SMOOTH);

                }

                try {
                    MediaTracker tracker = new MediaTracker(jp);
                    tracker.addImage( cacheDocImage, 0 );
                    tracker.waitForID(0);
                }
                catch (InterruptedException e) {}

                // Neither path produced an image, so the page is reported missing after
                // enhancement is set back.
                if (cacheDocImage == null) {
        	    if (document.getCanEnhance()) {
                    document.setEnhance(currEnhance);
        	    }
                    return NO_SUCH_PAGE;
                }

            }

        Graphics2D g2d = (Graphics2D)g;
        // Moves the origin to the top-left of the printable area; the scale that follows applies
        // printScale, so 0.5 prints the page at half size.
        g2d.translate(format.getImageableX(), format.getImageableY());
        g2d.scale(printScale, printScale);
    
            // The annotation path is taken only when printing annotations is switched on and this
            // page has at least one annotation.
            if (bPrintAnno && annoSet != null &&
            annoSet.getPageAnnotations(pageNumber).length > 0)
            {
            // The clip bounds are in the scaled coordinates, so the offscreen image matches the
            // part of the page that this call prints.
            Rectangle r = g2d.getClipBounds();
        
            // The composed image is rebuilt only for a new page; repeated calls for one page
            // redraw the cached one.
            if (cachePageNumber != pageNumber) {
                if (cachePrintImage != null) {
                        cachePrintImage.flush();
                        cachePrintImage = null;
                        System.gc();
                }
                    
                // ARGB keeps transparent annotation areas transparent over the page image.
                cachePrintImage = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
                cachePageNumber = pageNumber;
                Graphics2D offscreenGraphics = cachePrintImage.createGraphics();
                    
                offscreenGraphics.drawImage(cacheDocImage, 0, 0, null); 
                            
                Iterator i = annoSet.getIterator(pageNumber); 
                offscreenGraphics.getTransform();
                    
                while (i.hasNext()) {
                    CMBPageAnnotation a = (CMBPageAnnotation)i.next();
                    // Selection handles are hidden so they do not show on paper.
                    a.showHandles(false);
                    a.draw(offscreenGraphics); 
                }
                
                offscreenGraphics.dispose();
                offscreenGraphics = null;
                    
            }
        
            g2d.clip(r);
            g2d.drawImage(cachePrintImage, 0, 0, null);
            }
            else {
            g2d.drawImage(cacheDocImage, 0, 0, null);
                // The plain path also records the page, so the next call for the same page reuses
                // cacheDocImage without rendering again.
                cachePageNumber = pageNumber;
           }
           // Asks the JVM to reclaim large image memory after each printed page.
           System.gc();
           if (document.getCanEnhance()) {
            document.setEnhance(currEnhance);
           }
           return PAGE_EXISTS;
        }
    	catch (Exception ex) {
            ViewerLogger.logError(this, methodName, ex);
    	    return NO_SUCH_PAGE;
    	}
    }


    /**
     * Export needs the privilege, a current page, write access to the user's home directory and to
     * everything below it when a security manager is installed (the "-" suffix means all files and
     * subdirectories, recursively), and at least one type the engine can write.
     */
    public boolean canExport() {
        if (!exportPrivilege) {
            return false;
        }
        if (getCurrentPageNumber() <= 0) {
            return false;
        }
        // if the user does not have the permissions to save files, enable/disable related menu items
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            try {
                security.checkPermission(new FilePermission(System.getProperty("user.home"), "write"));
                security.checkPermission(new FilePermission(System.getProperty("user.home") + File.separator + "-", "write"));
            }
            catch (SecurityException se) {
                return false;
            }
        }
        return getExportableMimetypes().length > 0;
    }


    /**
     * Reads a comma-separated list of type names from the viewer messages, looks up each name's
     * MIME type under the key exportDialog.SaveAsType.validTypes.<name>.mimetype, and keeps those
     * the document engine can convert the current document to. An empty result disables export in
     * canExport.
     */
    private String[] getExportableMimetypes() {
        if (exportableMimetypes == null) {
            // figure out export types based on document engine support and Viewer resource file content
            String validTypesString = PViewerUtilities.getMessage(
                "exportDialog.SaveAsType.validTypes");
            StringTokenizer tok = new StringTokenizer(validTypesString, ",");
            int count = tok.countTokens();
            java.util.ArrayList exportableMimetypesList = new java.util.ArrayList();
            for (int i = 0; i < count; i++) {
                String validType = tok.nextToken();
                String exportMimeType = PViewerUtilities.getMessage(
            "exportDialog.SaveAsType.validTypes." + validType + ".mimetype");
                if (document.getEngine().canWriteDocument(document.getMimeType(), exportMimeType)) {
                    exportableMimetypesList.add(exportMimeType);
                }
            }
            exportableMimetypes = new String[exportableMimetypesList.size()];
            exportableMimetypesList.toArray(exportableMimetypes);
        }
        return exportableMimetypes;
    }

    // these methods control positioning the page
    /**
     * Returns the original page number (as found in original
     * document) for the current page.
     */
    int getCurrentPageNumber() {
            if (viewablePageNumbers == null) {
            if (getPageCount() > -1 & currentPagePosition > getPageCount()) {
                return getPageCount();
            }
                return currentPagePosition;
            }

        if (viewablePageNumbers.length == 0) {
                return 0;
            }
            if (currentPagePosition < 1) {
                return viewablePageNumbers[0];
            }
            if (currentPagePosition > viewablePageNumbers.length) {
                return viewablePageNumbers[viewablePageNumbers.length - 1]; 
            }
            return viewablePageNumbers[currentPagePosition - 1];
    }


    /**
     * Returns the position of the current page relative to page sequence.
     * If no subsets of the pages have been defined, this number corresponds
     * to the original page number of the current page.
     * If subsets of the pages have been defined, this number is the page
     * number for the selected subset of pages.
     */
    int getCurrentPagePosition() {
        return currentPagePosition;
    }


    /**
     * Fires a page event only when the position actually changes. The view rectangle is then set
     * again: it either keeps its offset, or with pageToTop it moves to the top-left corner and a
     * scale event fires if that changed it. The selection is cleared on every call, even when the
     * position did not change.
     */
    void setCurrentPagePosition(int position) {
    if (position != getCurrentPagePosition()) {
            currentPagePosition = position;
            fireDocStateChangedEvent(CHANGETYPE_PAGE);
            // refresh view
            Rectangle rect = getCurrentViewRectangle();
            if (rect != null && !pageToTop) {
                setCurrentViewRectangle(new Rectangle(rect.x, rect.y, rect.width, rect.height), false);
            }
            else if (rect != null && pageToTop) {
                rect.x = 0;
                rect.y = 0;
                setCurrentViewRectangle(new Rectangle(rect.x, rect.y, rect.width, rect.height), true);
            }
    }

    setSelectedPages(null);
    }


    /**
     * Sets the current page based on the original page number as found
     * in the original document.
     * Page numbers which do not exist in the original document
     * but exist in subsets of the document created by viewer
     * cannot be referenced.
     * @throws ArrayIndexOutOfBoundsException if original document page
     *  number does not exist in selected document.
     */
    void setCurrentPageNumber(int pageNumber) {
       int position = pageNumber;

    // make sure that the page number is in range
   int[] viewablePages = getViewablePageNumbers();
   if (viewablePages != null) {
       position = Arrays.binarySearch(viewablePages, pageNumber) + 1;
       if (position < 1) {
           throw new ArrayIndexOutOfBoundsException();
       }
   }
   else {
       if (position < 1 || getPageCount() >= 0 && position > getPageCount()) {
           throw new ArrayIndexOutOfBoundsException();
       }
   }

    setCurrentPagePosition(position);
    }


    /**
     * Public form that always notifies listeners when the rectangle changes.
     */
    void setCurrentViewRectangle(Rectangle viewRect) {
    setCurrentViewRectangle(viewRect, true);
    }


    /**
     * Replaces the rectangle and fires a scale event when it differs in position or size. Any
     * change that involves null is treated as a change, even null to null. The caller's object is
     * stored as given.
     */
    private void setCurrentViewRectangle(Rectangle viewRect, boolean fireEvent) {
    if ((currViewRectangle == null) || (viewRect == null)) {
        currViewRectangle = viewRect;
            if (fireEvent) {
                fireDocStateChangedEvent(CHANGETYPE_SCALE);
            }
    return;
    }

    if ((currViewRectangle.x != viewRect.x) ||
        (currViewRectangle.y != viewRect.y) ||
        (currViewRectangle.width != viewRect.width) ||
        (currViewRectangle.height != viewRect.height))
        {
    currViewRectangle = viewRect;
                if (fireEvent) {
                    fireDocStateChangedEvent(CHANGETYPE_SCALE);
                }
        }
    }


    Rectangle getCurrentViewRectangle() {    
    if (currViewRectangle == null) {
            return null;
        }
    return (Rectangle)currViewRectangle.clone();
    }


    void firstPage() {
    setCurrentPagePosition(1);
    }


    /**
     * Moves to pageCount as it stands, which is still -1 until the worker has reported.
     */
    void lastPage() {
    setCurrentPagePosition(pageCount);    
    }

    /**
     * While the count is unknown (-1), moving forward is allowed with no upper bound.
     */
    void nextPage() {
    if (pageCount==-1 || pageCount > currentPagePosition) {
        setCurrentPagePosition(currentPagePosition + 1);
    }
    }


    void prevPage() {
    if (currentPagePosition > 1) {
        setCurrentPagePosition(currentPagePosition - 1);
    }
    }


    /**
     * Offers the original page number of every position as a choice, preselects the current one,
     * and maps the choice back to a position through the subset. Cancelling returns null and
     * leaves the page unchanged, but focus goes back to the selected view in both cases.
     */
    void gotoPage(CMBGenericDocViewer viewer) {

    if (pageCount == 0) {
        pageCount = getPageCount();
    }
    Object[] optionsList = new Object[pageCount];
    for (int i = 0;i < pageCount; i++) {
        optionsList[i] = new Integer(getPageNumber(i + 1)).toString();
    }
    Object choice = POptionPane.showInputDialog(viewer,
                                             PViewerUtilities.getMessage("DocumentViewer.GoToPageMessage"),
                                             PViewerUtilities.getMessage("DocumentViewer.GoToPageTitle"),
                                             optionsList,
                                             new Integer(getCurrentPageNumber()).toString());
    viewer.getSelectedView().requestFocus();
    if (choice == null) {
        return;
    }
    String option = (String)choice;
    int pageNumber = Integer.parseInt(option);
    int pagePosition = pageNumber;
    if (viewablePageNumbers != null) {
        // convert page number to page position
        pagePosition = Arrays.binarySearch(viewablePageNumbers, pageNumber) + 1;
    }
    setCurrentPagePosition(pagePosition);
    }
    // end of page movement methods


    boolean isPageRangeValid(int startPage, int endPage) {
    boolean value = false;

    if (viewablePageNumbers == null) {
        if (pageCount <= 0) {
        pageCount = getPageCount();
        }
        if (startPage <= endPage) {
        if (pageCount > -1) {
            if (startPage >= 0 && endPage <= pageCount) {
                value = true;
            }
        }
        else {
            value = true;
            for (int i = startPage; i <= endPage; i++) {
            if (!isPageValid(i)) {
                value = false;
            }
            }
        }
        }
    }
    else {
        if (startPage == 0 && endPage == 0) {
        value = true;
        }

        int startPosition = getPagePosition(startPage);
        int endPosition = getPagePosition(endPage);
        if (startPosition <= endPosition && startPosition >= 1 && endPosition <= pageCount) {
        value = true;
        }
    }
    return value;
    }


    /**
     * A page missing from the subset maps to a position of 0 or below, which fails the first
     * check.
     */
    boolean isPageValid(int pageNumber) {
    boolean value = false;

    // get the page position
    int pagePosition = getPagePosition(pageNumber);

    if (pagePosition >= 1 && isValidPagePosition(pagePosition)) {
        value = true;
    }
    return value;
    }


    /**
     * Adds quarter turns to each page's own rotation modulo 4 (a page at 3 turned by 2 ends at 1)
     * and mirrors the result in the annotations. The page's cached images are dropped so they are
     * rendered again rotated. One event lists all the pages. An exception is logged and stops the
     * loop, so earlier pages stay rotated and no event fires.
     */
    void rotatePages(int pageRotation, int[] pages) {
        String methodName = "rotatePages";
        int newPageRotation = 0;
        CMBPage currPage = null;
        try {
            for (int i=0;i<pages.length;i++) {
                int pageNumber = pages[i];
                currPage = document.getPage(pageNumber);
                //calculate and set newPageRotation to annoSet and currentPage
                newPageRotation = ((currPage.getRotation() + pageRotation) % 4);
                currPage.setRotation(newPageRotation);
                if (annoSet != null) {
                    annoSet.setRotation(newPageRotation, pageNumber);
                }
                removeCachedPageImage(pageNumber);
            }
            CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this,
                                   document, pages, CHANGETYPE_ROTATE);
            fireDocStateChangedEvent(event);
        }
        catch (Exception e) {
            ViewerLogger.logError(this, methodName, e);
        }
    }


    /**
     * Rotates the page data itself through the engine. Before that, each annotation receives the
     * page's unrotated pixel size (width and height times page resolution) so the annotation set
     * can rotate against the right frame. Annotation positions are then reloaded from the
     * document, and the page's cached images are dropped.
     */
    void rotatePagesPermanently(int pageRotation, int[] pages) {
        String methodName = "rotatePagesPermanently";
        CMBPage currPage = null;
        try {

            for (int i=0;i<pages.length;i++) {
                int pageNumber = pages[i];
                currPage = document.getPage(pageNumber);

                // update the annotation image size, since the page will be rotated now.
                if (annoSet != null) {
                    double pageResolution = getPage(pageNumber).getPageResolution();
                    int wd = (int)(getPage(pageNumber).getWidth() * pageResolution);
                    int ht = (int)(getPage(pageNumber).getHeight() * pageResolution);

                    CMBPageAnnotation [] annotations = annoSet.getPageAnnotations(pageNumber);
 
                    for ( int j = 0; j < annotations.length; j++ ) {
                        CMBPageAnnotation  annotation =  annotations[j];
                        annotation.setImageHeight(ht);
                        annotation.setImageWidth(wd);
                    }
                }

                currPage.rotate(pageRotation);
                if (annoSet != null) {
                    annoSet.rotate(pageRotation, pageNumber);

                    // and reset the annotation position, so that its loaded again when the page is rotated
                    annoSet.setAnnotationPosition(document.getAnnotationPosition());
                }

                //need to call removeCachedPageImage, since now the annotation position is reset
                removeCachedPageImage(pageNumber);
            }
            CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this,
                                    document, pages, CHANGETYPE_ROTATE);
            fireDocStateChangedEvent(event);
        }
        catch (Exception e) {
            ViewerLogger.logError(this, methodName, e);
        }
    }


    /**
     * Document-wide rotation in quarter turns, applied on top of each page's own rotation.
     */
    int getRotation() {
        return rotation;
    }


    /**
     * Rotation of the page combined with the document's, or 0 when the page cannot be read.
     */
    int getPageRotation(int pageNumber) {
        try {
            CMBPage currPage = document.getPage(pageNumber);
            return currPage.combinedRotation();
        }
        catch (Exception e) {
            return 0;
        }
    }


    /**
     * Sets an absolute rotation for one page, unlike rotatePages which adds to the current one.
     */
    void setPageRotation(int newRotation, int pageNumber) {
        String methodName = "setPageRotation";
        try {
            CMBPage currPage = document.getPage(pageNumber);
   
            //set newRotation to annoSet and currentPage
            currPage.setRotation(newRotation);
            if (annoSet != null) {
                annoSet.setRotation(newRotation, pageNumber);
            }
            removeCachedPageImage(pageNumber);
            fireDocStateChangedEvent(CHANGETYPE_ROTATE);
        }
        catch (IOException e) {
            ViewerLogger.logError(this, methodName, e);
        }
    }


    // calculate the width and height of the screen and update the annotations based on the rotation
    void updateAnnoForRotation(int pageNumber) {
    String methodName = "updateAnnoForRotation";
    try {
            CMBPage currPage = getPage(pageNumber);
            if (annoSet != null && currPage != null) {
                double pageResolution = currPage.getPageResolution();
                int wd = (int)(currPage.getWidth() * pageResolution);
                int ht = (int)(currPage.getHeight() * pageResolution);
                Iterator i = annoSet.getIterator(pageNumber);
                while (i.hasNext()) {
                    CMBPageAnnotation a = (CMBPageAnnotation)i.next();
                    if (a.getRotation() == ROTATE_0 || a.getRotation() == ROTATE_180) {
                        a.setImageHeight(ht);
                        a.setImageWidth(wd);
                    }
                    else {          // rotation 90 or 270
                        a.setImageHeight(wd);
                        a.setImageWidth(ht);
                    }
                }
            }
        }
        catch (Exception e) {
        ViewerLogger.logError(this, methodName, e);
    }
    }


    /**
     * A document-wide turn changes every page, so the whole image cache is cleared rather than
     * single pages.
     */
    void setRotation(int rot) {
    if (rot != rotation) {
            rotation = rot;
            document.setRotation(rot);
        if (annoSet != null) {
            annoSet.setRotation(rot);
        }
            pageImages.clear();
            fireDocStateChangedEvent(CHANGETYPE_ROTATE);
    }
    }


    /**
     * Scale of the current page, or the document's preferred scale when there is no valid current
     * page.
     */
    double getScale() {
        if (getCurrentPage() != null) {
            return getCurrentPage().getScale();
        }
        else {
            return document.getPreferredScale();
        }
    }


    /**
     * Falls back to the current page's scale when the page is missing or invalid.
     */
    double getScale( int pageNumber) {
     if ( getPage(pageNumber) != null ) {
         return getPage(pageNumber).getScale();
     }
     return getScale();
    }

    /**
     * Missing pages report width 0 here and height 0 below, and the resolution getters fall back
     * to 72.
     */
    double getPageWidth( int pageNumber ) {
     if ( getPage(pageNumber) != null ) {
         return getPage(pageNumber).getWidth();
     }
         return 0;
    }

    double getPageXResolution( int pageNumber ) {
     if ( getPage(pageNumber) != null ) {
         return getPage(pageNumber).getPageXResolution();
     }
         return 72;
    }

    double getPageHeight( int pageNumber ) {
     if ( getPage(pageNumber) != null ) {
         return getPage(pageNumber).getHeight();
     }
         return 0;
    }

    double getPageYResolution( int pageNumber ) {
     if ( getPage(pageNumber) != null ) {
         return getPage(pageNumber).getPageYResolution();
     }
         return 72;
    }


    double getDisplayResolution() {
     if ( getDocument() != null ) {
         return getDocument().getDisplayResolution();
     }
         return 72;
    }

    /**
     * Returns 1.0 when there is no valid current page or reading it fails. getCurrMinScale does
     * the same, so min equals max and canScale reports false.
     */
    double getCurrMaxScale() {
    String methodName = "getCurrMaxScale";
    try {
            if (getCurrentPageNumber() <= 0) {
                return 1.0;
            }
            CMBPage currPage = document.getPage(getCurrentPageNumber());
            if (!currPage.isValid()) {
                return 1.0;
            }
        return currPage.getMaxScale();
        }
        catch (IOException e) {
        ViewerLogger.logError(this, methodName, e);
        return 1.0;
    }  
    }

    // exists in PDocModel already
    int getFit() {
    return fit;
    }

    double getCurrMinScale() {
    String methodName = "getCurrMinScale";
    try {
            if (getCurrentPageNumber() <= 0) {
                return 1.0;
            }
            CMBPage currPage = document.getPage(getCurrentPageNumber());
            if (!currPage.isValid()) {
                return 1.0;
            }
        return currPage.getMinScale();
        }
        catch (IOException e) {
        ViewerLogger.logError(this, methodName, e);
        return 1.0;
    }    
    }


    /**
     * Any explicit scale cancels fit mode. A scale of 0 or one equal to the current scale is
     * ignored.
     */
    void setScale(double newscale) {
    fit = FIT_NONE;
    
    if ((newscale != getScale()) && (newscale != 0.0) ) {
            privateSetScale(newscale);
        }
    }

    // Like setScale but keeps the current "fit" value unless the scale becomes 1.0.
    private void privateSetScale(double newscale) {
        double limitScale = newscale;
        if (limitScale < getCurrMinScale()) {
            limitScale = getCurrMinScale();
        }
        if (limitScale > getCurrMaxScale()) {
            limitScale = getCurrMaxScale();
        }

    if(limitScale != oldScale) {
        oldScale = limitScale;
        if(annoSet != null)
            annoSet.setScale((int) (limitScale *1000));
            
        document.setPreferredScale(limitScale);
            if (getScale() == 1.0) {
                fit = FIT_ACTUAL_SIZE;
            }
            fireDocStateChangedEvent(CHANGETYPE_SCALE);
        }
    }


    void setZoomFactor(double factor) {
        zoomFactor = factor;
    }


    double getZoomFactor() {
        return zoomFactor;
    }


    boolean canScale() {
    if (getCurrentPagePosition() <= 0) {
            return false;
        }
    boolean value = false;
        if ((getCurrMinScale() < getCurrMaxScale())) {
            value = true;
        }
    return value;
    }


    /**
     * Scales so the selected rectangle fills the view, taking the smaller ratio so the whole
     * selection stays visible. For example, scale 1, view 800x600 and selection 200x300 give
     * min(4.0, 2.0) = 2.0. A zero-sized selection makes that axis infinite, so the other axis
     * decides or the maximum scale clamps it.
     */
    void zoom(Rectangle selectedRectangle, Rectangle viewRectangle) {
    fit = FIT_NONE;
    double currentScale = getScale();
        double newScale = Math.min(
        (currentScale * viewRectangle.width / selectedRectangle.width),
        (currentScale * viewRectangle.height / selectedRectangle.height));
    privateSetScale(newScale);
    }


    /**
     * Grows the preferred scale by zoomFactor, for example 1.0 becomes 1.1 with a factor of 0.1,
     * then clamps it to the page's limits.
     */
    void zoomIn() {
    fit = FIT_NONE;
        double s = document.getPreferredScale();
    double newscale = s + s * zoomFactor;
    if (newscale <= 0.0) {
            return;
        }
    privateSetScale(newscale);
    }


    /**
     * Dividing by (1 + factor) undoes one zoomIn step exactly: 1.1 / 1.1 = 1.0.
     */
    void zoomOut() {
    fit = FIT_NONE;
        document.getPreferredScale();
    double newscale = document.getPreferredScale() / (1 + zoomFactor);
    if (newscale <= 0.0) {
            return;
        }
    privateSetScale(newscale);
    }


    /**
     * The fit mode is recorded before the page checks, so refit applies it once a page exists. A
     * zero result from getScaleToFit leaves the scale unchanged, and an I/O error is logged.
     */
    void fitWidth(
    Dimension    windowSize, 
    int          vScrollBarWidth,
    int          hScrollBarHeight) {
        
        String methodName = "fitWidth";
    fit = FIT_WIDTH;
        if (currentPagePosition <= 0) {
            return;
        }
    try {
            if (getCurrentPagePosition() <= 0) {
                return;
            }
            
        double newScale = getScaleToFit(getCurrentPageNumber(), windowSize, vScrollBarWidth,hScrollBarHeight, FIT_WIDTH);
        if (newScale != 0.0) {
                privateSetScale(newScale);
            }
        }
        catch (IOException e) {
        ViewerLogger.logError(this, methodName, e);
    }
    }

    
    /**
     * Same flow as fitWidth, but with FIT_HEIGHT, where the horizontal scrollbar height is
     * subtracted when the page is too wide.
     */
    void fitHeight(
    Dimension    windowSize,
    int          vScrollBarWidth,
    int          hScrollBarHeight) {
    
    String methodName = "fitHeight";
    fit = FIT_HEIGHT;

        if (currentPagePosition <= 0) {
            return;
        }

    try {
            if (getCurrentPagePosition() <= 0) {
                return;
            }
     
    double newScale = getScaleToFit(getCurrentPageNumber(),windowSize, vScrollBarWidth, hScrollBarHeight, FIT_HEIGHT);
        if (newScale != 0.0) {
                privateSetScale(newScale);
            }
        }
        catch (IOException e) {
        ViewerLogger.logError(this, methodName, e);
    }
    }
    
    
    /**
     * Same flow as fitWidth using the smaller of the width and height ratios, so no scrollbar
     * allowance applies.
     */
    void fitInWindow(
    Dimension    windowSize,
    int          vScrollBarWidth,
    int          hScrollBarHeight) {
    
    String methodName = "fitInWindow";
    fit = FIT_IN_WINDOW;

        if (currentPagePosition <= 0) {
            return;
        }

    try {
            if (getCurrentPagePosition() <= 0) {
                return;
            }
     
    double newScale = getScaleToFit(getCurrentPageNumber(), windowSize, vScrollBarWidth, hScrollBarHeight, FIT_IN_WINDOW);
        if (newScale != 0.0) {
                privateSetScale(newScale);
            }
        }
        catch (IOException e) {
        ViewerLogger.logError(this, methodName, e);
        }
    }


    /**
     * Returns null for a page the engine marks invalid or one that cannot be read (the I/O error
     * is logged), so callers check for null instead of catching.
     */
    CMBPage getPage(int pageNumber) {
        String methodName = "getPage";
        try {
            CMBPage page = document.getPage(pageNumber);
            if (!page.isValid()) {
                return null;
            }
            return page;
        }
        catch (IOException e) {
            ViewerLogger.logError(this, methodName, e);
            return null;
        }
    }


    private CMBPage getCurrentPage() {
        if (getCurrentPageNumber() <= 0) {
            return null;
        }
        return getPage(getCurrentPageNumber());
    }


    /**
     * Actual size is scale 1.0, which privateSetScale still clamps to the page's limits.
     */
    void fitActualSize() {
    fit = FIT_ACTUAL_SIZE;
        if (currentPagePosition <= 0) {
            return;
        }
    privateSetScale(1.0); 
    }


    /**
     * Called after the view changes size to apply the stored fit mode again; FIT_NONE and
     * FIT_ACTUAL_SIZE keep their scale.
     */
    void refit(
    Dimension      viewDim,
    int            vScrollBarWidth,
    int            hScrollBarHeight) {
    if (fit == FIT_HEIGHT) {
        fitHeight(viewDim, vScrollBarWidth, hScrollBarHeight);
    }
    else if (fit == FIT_WIDTH) {
        fitWidth(viewDim, vScrollBarWidth, hScrollBarHeight);
    }
    else if (fit == FIT_IN_WINDOW) {
        fitInWindow(viewDim, vScrollBarWidth, hScrollBarHeight);
    }
    }


    boolean canEnhance() {
        String methodName = "canEnhance";
        try {
            CMBPage page = getCurrentPage();
            if (page == null) {
                return false;
            }
            return page.getCanEnhance();
        }
        catch (IOException e) {
            ViewerLogger.logError(this, methodName, e);
            return false;
        }
    }


    /**
     * Flips the document-wide enhancement setting. Every cached image was rendered with the old
     * setting, so the whole cache is cleared. Documents that cannot enhance are left alone with no
     * event.
     */
    private void enhance() {
    if (document.getCanEnhance()) {
        boolean enhance = document.getEnhance();
        enhance = !enhance;
        document.setEnhance(enhance);
        pageImages.clear();
        fireDocStateChangedEvent(CHANGETYPE_ENHANCE);
    }
    }


    /**
     * Toggles only when the wanted value differs, so the call is idempotent.
     */
    private void enhance(boolean enhance) {
    boolean currVal = document.getEnhance();
    if (currVal != enhance) {
        enhance();
    }
    }


    boolean canRotate() {
        if (getCurrentPagePosition() <= 0) {
            return false;
        }
        return document.getCanRotate();
    }


    boolean canPaginate() {
        return document.getCanPaginate();
    }


    boolean canDeletePages(int cnt) {
        return document.getCanDeletePages(cnt);
    }


    boolean canPastePages(int cnt) {
        return document.getCanPastePages(cnt);
    }

    
    boolean canInvert() {
        if (getCurrentPagePosition() <= 0) {
            return false;
        }
        return document.getCanInvert();
    }


    /**
     * Same pattern as enhance: the inversion flag is flipped, the whole cache is cleared and an
     * event fires, but only for documents that support inverting.
     */
    private void invert() {
    if (document.getCanInvert()) {
        boolean invert = document.getInvert();
        invert = !invert;
        document.setInvert(invert);
        pageImages.clear();
        fireDocStateChangedEvent(CHANGETYPE_INVERT);
    }
    }


    void invert(boolean invert) {
    boolean currVal = document.getInvert();
    if (currVal != invert) {
        invert();
    }
    }


    boolean isEnhance() {
        return document.getEnhance();
    }


    boolean isInvert() {
    return document.getInvert();
    }


    void setEnhance(boolean enhance) {
    enhance(enhance);
    }


    void setInvert(boolean invert) {
    invert(invert);
    }


    int[] getViewablePageNumbers() {
        return viewablePageNumbers;
    }


    /**
     * The new array must be sorted ascending. The current page number is looked up in it before
     * the field is replaced, because getCurrentPageNumber still reads the old subset. For example,
     * current page 5 and new subset {2,5,9} keep position 2. If the page is not in the new subset,
     * a page event asks for a scroll to the top and the position becomes 1. Event code 17 then
     * carries the new subset.
     */
    void setViewablePageNumbers(int[] _viewablePageNumbers) {
        // find out which page is at the current position in order to remain at that position
        // if the selected pages already exist in the new subset
        int position = Arrays.binarySearch(_viewablePageNumbers, getCurrentPageNumber()) + 1;
        viewablePageNumbers = _viewablePageNumbers;
        // if the selected pages do not exist in the new subset
        if (position <= 0) {
            // schedule a scroll to the top of the page
            fireDocStateChangedEvent(CHANGETYPE_PAGE);
        }
        // set the current page
        setCurrentPagePosition(position < 1 ? 1 : position);

        CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this,
                                    document, _viewablePageNumbers, 17);
        fireDocStateChangedEvent(event);
    }


    /**
     * Without a subset, position and page number are the same, so the current page number becomes
     * the position directly. The count is then reloaded from the document, and event 17 lists all
     * pages 1..count.
     */
    void unsetViewablePageNumbers() throws IOException {
        // find out which page is at the current position 
        // in order to remain at that position if document is partitioned
        int position = getCurrentPageNumber();
        viewablePageNumbers = null;
        // resize page count
        setPageCount(document.getPageCount());
        // set the current page
        setCurrentPagePosition(position < 1 ? 1 : position);        
        int allpages[] = new int[getPageCount()];
        for (int i=0;i < getPageCount(); i++) {
            allpages[i] = i + 1;
        }
        CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this, 
                                    document, allpages, 17);
        fireDocStateChangedEvent(event);
    }


    /**
     * Returns the original page number as found in the original
     * document.
     */
    int getPageNumber(int pagePosition) throws ArrayIndexOutOfBoundsException {
        if (viewablePageNumbers == null) {
            return pagePosition;
        }
        if (viewablePageNumbers.length == 0) {
            return 0;
        }
        if (pagePosition == 0) {
            return 0;
        }
        if (viewablePageNumbers != null) {
            return viewablePageNumbers[pagePosition - 1];
        }
    return pagePosition;
    }


    /**
     * Returns the position of the page relative to
     * the document's page sequence.
     * If one or more page subsets have been defined,
     * this position differs from the page number
     * found in the original document.
     */
    int getPagePosition(int pageNumber) {
        if (viewablePageNumbers != null) {
            return Arrays.binarySearch(viewablePageNumbers, pageNumber) + 1;
        }
    return pageNumber;
    }


    void dispose() {
    super.dispose();
    }


    /**
     * Applies viewer properties in this order: invert, enhance, zoom step, document rotation,
     * initial zoom or fit, render-ahead, page-to-top, refresh delay and history length. Each value
     * is used only when the matching capability allows it. Numeric values go through Double and
     * Integer parsing, so a non-numeric value throws NumberFormatException out of this method.
     */
    public void initUsingProperties(Properties properties)
    {
    if (properties != null) {
        String val = properties.getProperty("Document.invert");
        if (val != null && canInvert()) {
            if (val.equalsIgnoreCase("true")) {
                invert(true);
            }
            else if (val.equalsIgnoreCase("false")) {
                invert(false);
            }
        }
        val = properties.getProperty("Document.enhance");
        if (val != null && canEnhance()) {
            if (val.equalsIgnoreCase("true")) {
                enhance(true);
            }
            else if (val.equalsIgnoreCase("false")) {
                enhance(false);
            }
        }
        val = properties.getProperty("Zoom.factor");
        if (val != null) {
            double dVal = (new Double(val)).doubleValue();
            // The zoom step is given as a percentage from just above 0 up to 100: "25" becomes
            // 0.25. Values outside that range are ignored.
            if (dVal > 0.0 && dVal <= 100.0) {
                dVal = dVal / 100.0;
                setZoomFactor(dVal);
            }
        }
        boolean pageManipEnabled = PViewerUtilities.getBooleanProperty(
               "PageManipulation", properties, false);
        // Document-wide rotation is left to per-page handling when page manipulation is on.
        if (!pageManipEnabled) {
            // document-wide rotation is applied only if page manipulation is disabled
            val = properties.getProperty("Document.rotate");
            if (val != null && canRotate()) {
                if (val.equalsIgnoreCase("rotate_0")) {
                    setRotation(ROTATE_0);
                }
                else if (val.equalsIgnoreCase("rotate_90")) {
                    setRotation(ROTATE_90);
                }
                else if (val.equalsIgnoreCase("rotate_180")) {
                    setRotation(ROTATE_180);
                }
                else if (val.equalsIgnoreCase("rotate_270")) {
                    setRotation(ROTATE_270);
                }
            }
        }

        //if its a new document always initialize using Zoom.default property
  
        val = properties.getProperty("Zoom.default");
        // The fit names only record a mode, which refit or a fit call applies later. Any other
        // value is read as a percentage whose last character is dropped: "150%" becomes 150 and
        // then scale 1.5.
        if (val != null && (getDocument().isNew() || canScale())) {
            if (val.equalsIgnoreCase("fit_height")) {
                fit = FIT_HEIGHT;
            }
            else if (val.equalsIgnoreCase("fit_width")) {
                fit = FIT_WIDTH;
            }
            else if (val.equalsIgnoreCase("fit_in_window")) {
                fit = FIT_IN_WINDOW;
            }
            else if (val.equalsIgnoreCase("fit_actual")) {
                fit = FIT_ACTUAL_SIZE;
            }
            else { // just set zoom percentage
                String numberString = val.substring(0, val.length() - 1);
                int newscalePercent = (new Integer(numberString.trim())).intValue();
                setScale(newscalePercent/100.0);
            }
        }
    else { // otherwise use the Page.fit property
        // Page.fit is read when Zoom.default is missing, or when the document is not new and
        // cannot scale, in which case canScale fails here too and nothing changes.
        val = properties.getProperty("Page.fit");
        if (val != null && canScale()) {
            if (val.equalsIgnoreCase("fit_width")) {
                fit = FIT_WIDTH;
            }
            else if (val.equalsIgnoreCase("fit_height")) {
                fit = FIT_HEIGHT;
            }
            else if (val.equalsIgnoreCase("fit_in_window")) {
                fit = FIT_IN_WINDOW;
    }
            else if (val.equalsIgnoreCase("fit_none")) {
                fit = FIT_NONE;
            }
        }
    }
        val = properties.getProperty("RenderAhead");
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                renderAhead = true;
            }
            else if (val.equalsIgnoreCase("false")) {
                renderAhead = false;
            }
        }

        val = properties.getProperty("PageToTop");
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                pageToTop = true;
            }
            else if (val.equalsIgnoreCase("false")) {
                pageToTop = false;
            }
        }

        val = properties.getProperty("PageRefreshDelay");
        if (val != null) {
            // Only positive delays are applied; zero or negative values keep the current one.
            int iVal = (new Integer(val)).intValue();
            if (iVal > 0) {
                setPageRefreshDelay(iVal);
            }
        }

        val = properties.getProperty("History.queue");
        if (val != null) {
            int iVal = (new Integer(val)).intValue();
            if (iVal > 0) {
                getTaskManager().setMaxHistoryLength(iVal);
            }
        }
    }
    }


    /**
     * Sets the selection of original page numbers. Null or empty clears it. Otherwise every page
     * must be valid in the current view and appear only once: {4,2,4} sorts to {2,4,4} and throws
     * for 4. If the current page is outside the selection, the view moves to the first page as
     * given. Because moving clears the selection, that move has to happen before the new selection
     * is stored. Event code 12 reports the selection and the current page.
     */
    void setSelectedPages(int[] pages) {
        if (selectedPages == pages || (pages != null && selectedPages != null && selectedPages.equals(pages))) {
            return;
        }

        if (pages == null || pages.length == 0) {
            selectedPages = null;
        }
        else {
            for (int i=0;i<pages.length;i++) {
                if (!isPageValid(pages[i])) {
                    // invalid page number spectified
                    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.invalidPageNumber", 
                        new Object[] { new Integer(pages[i]) }));
                }
            }
            // sort the array and test for duplicates
            int newSelection[] = (int[])pages.clone();
            // Sorting a clone lets duplicates be found by comparing neighbours, and keeps the
            // caller's array unchanged.
            Arrays.sort(newSelection);
            for (int i=0;i<newSelection.length - 1;i++) {
                if (newSelection[i] == newSelection[i+1]) {
                    throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.duplicatePageNumber", 
                        new Object[] { new Integer(newSelection[i]) }));
                }
            }

            // make sure that current page is part of selection; otherwise
            // make first selected page current page
            boolean inSelectedPages = false;
            for (int i=0;i<pages.length;i++) {
                if (getCurrentPageNumber() == pages[i]) {
                    inSelectedPages = true;
                }
            }
            if (!inSelectedPages) {
                setCurrentPagePosition(getPagePosition(pages[0]));
            }

            selectedPages = newSelection;
        }
        CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this, document,
           getSelectedPages(), getCurrentPageNumber(), 12);
        fireDocStateChangedEvent(event);
    }


    /**
     * Gets the selected pages in sorted order.
     */
    int[] getSelectedPages() {
        // Never empty: with no explicit selection, the current page alone counts as selected. A
        // clone is returned so callers cannot change the stored selection.
        if (selectedPages == null) {
            return new int[] { getCurrentPageNumber() };
        }
        return (int[])selectedPages.clone();
    }


    boolean isPageSelected(int pageNumber) {
        int[] selection = getSelectedPages();
        for (int i=0;i<selection.length;i++) {
            if (selection[i] == pageNumber) {
                return true;
            }
        }
        return false;
    }


    /**
     * Appends the pages to the current selection. A page that is already selected becomes a
     * duplicate, so setSelectedPages throws; adding {3} to a selection of {3} fails.
     */
    void addToSelectedPages(int[] pages) {
        int selection[] = getSelectedPages();

        // insert new pages into array
        int newSelection[] = new int[selection.length + pages.length];
        int k = 0;
        for (int i=0;i<selection.length;i++) {
            newSelection[k] = selection[i];
            k++;
        }
        for (int i=0;i<pages.length;i++) {
            newSelection[k] = pages[i];
            k++;
        }

        // update selected pages
        setSelectedPages(newSelection);
    }


    /**
     * The result array is sized as selection minus removals, so every page passed in must be
     * selected, and only once. Removing all pages leaves an empty array, which clears the
     * selection back to the current page.
     */
    void removeFromSelectedPages(int[] pages) {
        int selection[] = getSelectedPages();
    
        // copy non-removed pages into a new array 
        int newSelection[] = new int[selection.length - pages.length];
        int k = 0;
        for (int i=0;i<selection.length;i++) {
            boolean removePage = false;
            for (int j=0;j<pages.length;j++) {
                if (selection[i] == pages[j]) {
                    removePage = true;
                }
            }
            // if removePage is true we don't copy the page 
            if (!removePage) {
                newSelection[k] = selection[i];
                k++;
            }
        }
        
        // update selected pages
        setSelectedPages(newSelection);
    }


    /**
     * Copies the pages into the clip buffer and fires event 18. Listeners may attach related info
     * and thumbnails to that event, and these are stored with the clip for a later paste or
     * restore.
     */
    void copyPages(int pages[], PClippedPages clippedPages) throws IOException, CMBAnnotationEngineException,
        InstantiationException, IllegalAccessException, ClassNotFoundException {
    clippedPages.copyToClippedPages(document, annoSet, pages);
    CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this, document,
                                                pages, getCurrentPageNumber(), 18);
    fireDocStateChangedEvent(event);
    if (event.getRelatedInfo() != null) {
    clippedPages.setRelatedInfo(event.getRelatedInfo());
    }
    clippedPages.setThumbnailPageImages(event.getPageThumbnails());
    }


    /**
     * Moves the pages into the clip buffer, reloads annotation positions, clears the image cache
     * and recounts before event 14 fires, so listeners see the new count. Listeners' related info
     * and thumbnails are then kept in the clip, and the selection is cleared.
     */
    void deletePages(int pages[], PClippedPages clippedPages) throws IOException, CMBAnnotationEngineException,
        InstantiationException, IllegalAccessException, ClassNotFoundException {
    clippedPages.moveToClippedPages(document, annoSet, pages);

    if (annoSet != null) {
        annoSet.setAnnotationPosition(document.getAnnotationPosition());
    }

    pageImages.clear();

    // due to delete pages page count is changed, so reset it
    setPageCount(document.getPageCount());

    CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this, 
                                             document, pages, getCurrentPageNumber(),
                                             14);
    fireDocStateChangedEvent(event);
    if (event.getRelatedInfo() != null) {
    clippedPages.setRelatedInfo(event.getRelatedInfo());
    }
    clippedPages.setThumbnailPageImages(event.getPageThumbnails());

        // reset selection
        setSelectedPages(null);

        // if view is subset of the original the ordinal page numbers of the view and the document engine are different
        if (viewablePageNumbers != null) {
            // Renumbers the subset the way the engine renumbers pages after a delete. Pages are
            // taken in ascending order, and each is shifted down by the number of subset pages
            // already removed. For example, {2,5,9} with {5,9} deleted: 5 is removed and 9 becomes
            // 8, giving {2,8}; then 9-1 = 8 is found and removed, leaving {2}.
            int[] newViewablePageNumbers = (int[])viewablePageNumbers.clone();
            int viewablePagesDeleted = 0;
            for (int i=0;i<pages.length;i++) {
                int pos = Arrays.binarySearch(newViewablePageNumbers, pages[i] - viewablePagesDeleted);
                if (pos >= 0) {
                    // remove the deleted page and renumber the following pages, since the
                    // document engine renumbers its pages after a delete
                    int[] viewablePageNumbers = new int[newViewablePageNumbers.length - 1];
                    for (int j=0;j<pos;j++) {
                        viewablePageNumbers[j] = newViewablePageNumbers[j];
                    }
                    for (int j=pos;j<viewablePageNumbers.length;j++) {
                        viewablePageNumbers[j] = newViewablePageNumbers[j+1] - 1;
                    }
                    // assign new array
                    newViewablePageNumbers = viewablePageNumbers;
                    viewablePagesDeleted++;
                }
            }
            setViewablePageNumbers(newViewablePageNumbers);
        }

    }


    /**
     * Puts clipped pages back, reloads annotation positions, clears the cache and recounts. Event
     * 15 carries the clip's related info and thumbnails so listeners can rebuild their views.
     */
    void restorePages(PClippedPages clippedPages, int pages[]) throws IOException, CMBAnnotationEngineException {
    clippedPages.restoreFromClippedPages(document, annoSet, pages);
    if (annoSet != null) {
        annoSet.setAnnotationPosition(document.getAnnotationPosition());
    }

    pageImages.clear();

    // due to undo of delete pages page count is changed, so reset it
    setPageCount(document.getPageCount());

    CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this, 
                                            document, pages, getCurrentPageNumber(),
                                            15);
        if (clippedPages.getRelatedInfo() != null) {
            event.setRelatedInfo(clippedPages.getRelatedInfo());
        }
        event.setThumbnailsInfo(clippedPages.getThumbnailPageImages(),
                                clippedPages.getThumbnailSize(),
                                clippedPages.getClipDocument());
    fireDocStateChangedEvent(event);

        // if view is subset of the original the ordinal page numbers of the view and the document engine are different
        if (viewablePageNumbers != null) {
            // Subset entries at or above each restored page move up one, the restored pages are
            // appended, and the array is sorted. For example, {2,8} with page 5 restored becomes
            // {2,9} plus 5, giving {2,5,9}. The new array's size is taken from the clip's page
            // count, which has to match the number of restored pages.
            int[] newViewablePageNumbers = new int[viewablePageNumbers.length + clippedPages.getPageCount()];
            // first copy all viewable pages
            for (int i=0;i<viewablePageNumbers.length;i++) {
                newViewablePageNumbers[i] = viewablePageNumbers[i];
            }
            // next adjust all pages that were higher than the pages restored
            for (int j=0;j<pages.length;j++) {
                // move all pages in viewablePageNumbers that are equal to or
                // higher than pages[j] up one page
                for (int i=0;i<viewablePageNumbers.length;i++) {
                    if (viewablePageNumbers[i] >= pages[j]) {
                        newViewablePageNumbers[i]++;
                    }
                }
            }
            // append restored pages
            for (int i=0;i<pages.length;i++) {
                newViewablePageNumbers[viewablePageNumbers.length + i] = pages[i];
            }
            // sort the resulting array
            Arrays.sort(newViewablePageNumbers);
            setViewablePageNumbers(newViewablePageNumbers);
        }
    }


    /**
     * Pastes the clipped pages after the given page, so they get the numbers page+1 onward:
     * pasting 2 pages after page 4 adds 5 and 6. The cache is cleared, the pages are recounted and
     * event 15 fires with the clip's info. The new pages become the selection at the end, which
     * needs them to be valid in the current view.
     */
    void insertPages(PClippedPages clippedPages, int page) throws IOException, CMBAnnotationEngineException {
    clippedPages.copyFromClippedPages(document, annoSet, page);
    if (annoSet != null) {
        annoSet.setAnnotationPosition(document.getAnnotationPosition());
    }

    pageImages.clear();

    // due to inserting pages page count is changed, so reset it
    setPageCount(document.getPageCount());

    int addedPages[] = new int[clippedPages.getPageCount()];
    for (int i=0;i<addedPages.length;i++) {
                // page plus one because we add the pages after the active page
        addedPages[i] = page+1+i;
    }
    CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this, 
                                            document, addedPages, getCurrentPageNumber(),
                                            15);
        if (clippedPages.getRelatedInfo() != null) {
            event.setRelatedInfo(clippedPages.getRelatedInfo());
        }
        event.setThumbnailsInfo(clippedPages.getThumbnailPageImages(),
                                clippedPages.getThumbnailSize(),
                                clippedPages.getClipDocument());
    fireDocStateChangedEvent(event);

        // if view is subset of the original the ordinal page numbers of the view and the document engine are different
        if (viewablePageNumbers != null) {
            // Subset entries at or above the insertion page are shifted by the number of pasted
            // pages, the entries page, page+1 and so on are appended, and the array is sorted to
            // keep binary searches working.
            int[] newViewablePageNumbers = new int[viewablePageNumbers.length + clippedPages.getPageCount()];
            // first copy all viewable pages
            for (int i=0;i<viewablePageNumbers.length;i++) {
                 if (viewablePageNumbers[i] >= page) {
                    newViewablePageNumbers[i] = viewablePageNumbers[i] +  clippedPages.getPageCount();
                }
                else {
                    newViewablePageNumbers[i] = viewablePageNumbers[i];
                }
            }
            // append inserted pages
            for (int i=0;i<clippedPages.getPageCount();i++) {
                newViewablePageNumbers[viewablePageNumbers.length + i] = page + i;
            }
            // sort the resulting array
            Arrays.sort(newViewablePageNumbers);
            setViewablePageNumbers(newViewablePageNumbers);
        }

    setSelectedPages(addedPages);
    }


    long getPageRefreshDelay() {
        return pageRefreshDelay;
    }


    void setPageRefreshDelay( long delay ) {
        pageRefreshDelay = delay;
    }


    /**
     * getPage returns null for an invalid page, so the page must exist. After redacting, the
     * page's cached images are dropped and event 13 names the page.
     */
    public void redact(int pageNumber, Rectangle area)
        throws IOException
    {
        CMBPage page = getPage(pageNumber);
        page.redact(area);
        removeCachedPageImage(pageNumber);
        CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this, 
                                               document, new int[] { pageNumber }, 13);
        fireDocStateChangedEvent(event);
    }

    
    /**
     * Print and export are checked separately from the chain that follows, so each id sets only
     * its own flag; unknown ids change nothing.
     */
    public void setPrivilege(int privilege, boolean enable) {
        if (privilege == PRIVILEGE_PRINT) {
            printPrivilege = enable;
        }
        if (privilege == PRIVILEGE_EXPORT) {
            exportPrivilege = enable;
        }
        if (privilege == PRIVILEGE_ADD_PAGES) {
            addPagesPrivilege = enable;
        }
        else if (privilege == PRIVILEGE_DELETE_PAGES) {
            deletePagesPrivilege = enable;
        }
        else if (privilege == PRIVILEGE_MOVE_PAGES) {
            movePagesPrivilege = enable;
        }
        else if (privilege == PRIVILEGE_ROTATE_PAGE) {
            rotatePagesPrivilege = enable;
        }
        else if (privilege == PRIVILEGE_REDACT_PAGE) {
            redactPrivilege = enable;
        }
        else if (privilege == PRIVILEGE_MODIFY_BOOKMARKS) {
            modifyBookmarksPrivilege = enable;
        }        
    }


    /**
     * Unknown privilege ids answer false.
     */
    public boolean getPrivilege(int privilege) {
        if (privilege == PRIVILEGE_PRINT) {
            return printPrivilege;
        }
        if (privilege == PRIVILEGE_EXPORT) {
            return exportPrivilege;
        }
        if (privilege == PRIVILEGE_ADD_PAGES) {
            return addPagesPrivilege;
        }
        if (privilege == PRIVILEGE_DELETE_PAGES) {
            return deletePagesPrivilege;
        }
        if (privilege == PRIVILEGE_MOVE_PAGES) {
            return movePagesPrivilege;
        }
        if (privilege == PRIVILEGE_ROTATE_PAGE) {
            return rotatePagesPrivilege;
        }
        if (privilege == PRIVILEGE_REDACT_PAGE) {
            return redactPrivilege;
        }
        if (privilege == PRIVILEGE_MODIFY_BOOKMARKS) {
            return modifyBookmarksPrivilege;
        }
        return false;
    }

    
    /**
     * Drops every cached scale of one page. The trailing dash in the prefix keeps page 1 from
     * matching keys of page 12 such as "12-1.0".
     */
    void removeCachedPageImage(int pageNumber) {
        Enumeration en = pageImages.keys();
        while (en.hasMoreElements()) {
            String pageKey = (String)en.nextElement();
            if (pageKey.startsWith("" + pageNumber + "-")) {
                pageImages.remove(pageKey);
            }
        }
    }


    /**
     * 100 is returned when the page cannot be read; getContrast below does the same.
     */
    int getBrightness( int pageNumber ) {
        try {
            CMBPage currPage = document.getPage(pageNumber);
            return currPage.getBrightness();
        }
        catch (Exception e) {
            return 100;
        }
    }


    /**
     * The page's cached images are dropped so the new brightness shows on the next render.
     */
    void setBrightness(int brightnessFactor, int pageNumber) {
        String methodName = "setBrightness";
        try {
            CMBPage currPage = document.getPage(pageNumber);
            currPage.setBrightness(brightnessFactor);
            removeCachedPageImage(pageNumber);
            fireDocStateChangedEvent(CHANGETYPE_BALANCE);
        }
        catch (IOException e) {
            ViewerLogger.logError(this, methodName, e);
        }
    }


    int getContrast( int pageNumber ) {
        try {
            CMBPage currPage = document.getPage(pageNumber);
            return currPage.getContrast();
        }
        catch (Exception e) {
            return 100;
        }
    }


    void setContrast(int contrastFactor, int pageNumber) {
        String methodName = "setContrast";
        try {
            CMBPage currPage = document.getPage(pageNumber);
            currPage.setContrast(contrastFactor);
            removeCachedPageImage(pageNumber);
            fireDocStateChangedEvent(CHANGETYPE_BALANCE);
        }
        catch (IOException e) {
            ViewerLogger.logError(this, methodName, e);
        }
    }


    /**
     * Only pages drawn straight through the engine ask it about balance support; image-based pages
     * always report true.
     */
    boolean canBalance() {
        String methodName = "canBalance";
        try {
            CMBPage currPage = document.getPage(getCurrentPageNumber());
            if(currPage.getUseDraw() == true)
                return currPage.getCanBalance(); 
            else return true;
        }
        catch (IOException e) {
            ViewerLogger.logError(this, methodName, e);
            return false;
        }
    }


    boolean canRedact() {
        String methodName = "canRedact";
        try {
            CMBPage currPage = document.getPage(getCurrentPageNumber());
            return currPage.getCanRedact();
        }
        catch (IOException e) {
            ViewerLogger.logError(this, methodName, e);
            return false;
        }
    }


    void setBalance(int brightnessFactor, int contrastFactor, int pageNumber) {
        String methodName = "setBalance";
        try {
            CMBPage currPage = document.getPage(pageNumber);
            currPage.setBrightness(brightnessFactor);
            currPage.setContrast(contrastFactor);
            removeCachedPageImage(pageNumber);
            fireDocStateChangedEvent(CHANGETYPE_BALANCE);
        }
        catch (IOException e) {
            ViewerLogger.logError(this, methodName, e);
        }
    }


    /**
     * Text of the last successful search; a new text restarts the search from the current page.
     */
    String lastSearchText;


    /**
     * Six-element hit record filled in by the document's find: element 0 is the page number and
     * elements 2 to 5 are the hit rectangle's x, y, width and height in page pixels; element 1 is
     * not read here.
     */
    int[] lastHitPosition;


    boolean canFind() {
        return getDocument().getCanFind();
    }


    /**
     * Repeating the last text continues from the last hit; new text starts on the current page.
     * Hits on pages outside the subset are skipped by searching again. A miss resets the state, so
     * the next search starts over. On a hit the view moves to that page, and the hit rectangle is
     * scaled to display pixels by scale times display resolution over page resolution. The view
     * scrolls only when the hit is not fully visible: forward searches put the hit's top at the
     * view's top, reverse searches put its bottom at the view's bottom. Both are then clamped
     * inside the page.
     */
    boolean find(String text, boolean matchCase, boolean reverse) {
        int[] position;
        if ( text.equals( lastSearchText ) ) {
            position = lastHitPosition;
        }
        else {
            position = new int[6];
            position[0] = getCurrentPageNumber();
        }
        boolean found=false;

        do {
            found = getDocument().find(text, position, matchCase, reverse);
        } while (found && !isPageValid( position[0]));

        if (!found) {
            // reset so the next search starts from the current page
            lastSearchText=null;
            lastHitPosition=null;
            fireDocStateChangedEvent(CHANGETYPE_HIT_HIGHLIGHT);
        }
        else {
            lastSearchText = text;
            lastHitPosition = position;
            
            int pageNo = position[0];
            if(pageNo != getCurrentPageNumber()) {
                setCurrentPageNumber(pageNo);
            }

            Rectangle viewRect = getCurrentViewRectangle();
            Rectangle hitRect = getHitHighlight(getCurrentPageNumber());
        
            // For example, scale 1, display 96 dpi and page 300 dpi give a factor of 0.32, so a
            // hit at y 3000 page pixels lands at y 960 on screen.
            double scalex = getScale() * getDisplayResolution() / getPageXResolution(getCurrentPageNumber());
            double scaley = getScale() * getDisplayResolution() / getPageYResolution(getCurrentPageNumber());

            hitRect.x = (int)(hitRect.x * scalex);
            hitRect.y = (int)(hitRect.y * scaley);
            hitRect.width = (int)(hitRect.width * scalex);
            hitRect.height = (int)(hitRect.height * scaley);

            Rectangle intersectRect = viewRect.intersection(hitRect);
        
            if(intersectRect.width < hitRect.width || intersectRect.height < hitRect.height) {
                int pageWidthPixels = (int)(getPageWidth(getCurrentPageNumber()) * getScale() * getDisplayResolution());
                int pageHeightPixels = (int)(getPageHeight(getCurrentPageNumber()) * getScale() * getDisplayResolution());
            viewRect.x = hitRect.x;
            if(reverse == false) {
                viewRect.y = hitRect.y;
            }
            else {
                // A reverse search aligns the hit's bottom with the view's bottom: a hit at y 900
                // and 20 high in a 600-high view scrolls to 900-600+20 = 320. The result is never
                // above 0.
                viewRect.y = Math.max(hitRect.y - viewRect.height + hitRect.height,0);
            }

                // Keeps the view inside the page; for example, page width 1000 and view width 400
                // give an x of at most 599.
                if (viewRect.x + viewRect.width > pageWidthPixels) {
                    viewRect.x = pageWidthPixels - viewRect.width - 1;
                }

                if (viewRect.y + viewRect.height > pageHeightPixels) {
                    viewRect.y = pageHeightPixels - viewRect.height - 1;
            }

            setCurrentViewRectangle(viewRect);
            }
            fireDocStateChangedEvent(CHANGETYPE_HIT_HIGHLIGHT);
        }
        return found;
    }


    /**
     * Only the page of the last hit gets a rectangle. A new object is built on each call, so
     * callers such as find can scale it in place.
     */
    public Rectangle getHitHighlight(int pageNumber) {
        if (lastHitPosition == null) {
            return null;
        }
        if (pageNumber != lastHitPosition[0]) {
            return null;
        }
        return new Rectangle(lastHitPosition[2],lastHitPosition[3],
                             lastHitPosition[4],lastHitPosition[5]);
    }
    

    /**
     * An empty array stands in for null so callers can loop without a null check.
     */
    public CMBBookmark[] getBookmarks() {
        if (bookmarks == null) {
            return new CMBBookmark[0];
        }
        return bookmarks;        
    }
    
    
    public void setBookmarks(CMBBookmark[] bookmarks) {
        this.bookmarks = bookmarks;
        fireDocStateChangedEvent(CHANGETYPE_BOOKMARKS);
    }
    
    
    /**
     * Fetches the page count off the event thread. An out-of-memory error is logged and retried
     * after a second, with no limit on retries. Any other failure counts the document as one page,
     * and is logged only while the document is not disposed. The result is handed to setPageCount
     * through SwingUtilities.invokeLater, so the position clamping and the page-count event run on
     * the Swing event thread.
     */
    private class GetPageCountWorkerThread extends Thread {

        /**
         * Written by this thread and read by the Runnable posted to the event thread once counting
         * ends.
         */
        int count;

        public GetPageCountWorkerThread(String name) {
            super(name);
        }

        public void run() {
            String methodName = "GetPageCountWorkerThread:run";
            boolean retry = false; 
            do {
            try {
                retry = false;
                count = document.getPageCount();            
            }

            catch (java.lang.OutOfMemoryError e) {
                ViewerLogger.logError(this, methodName, e);
                retry = true;
                try {
                    Thread.currentThread().sleep(1000);
                }
                catch ( InterruptedException ie ) {
                } 
            }
            catch (Exception e) {
                if (document != null) {
                    if (!document.isDisposed()) {
                        ViewerLogger.logError(this, methodName, e);
                    } 
                }
                count = 1;
            }
            } while ( retry );            
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setPageCount( count );
                }
            });
        }
    
    
    }


}
