package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterGraphics;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.print.CancelablePrintJob;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.swing.JPanel;

/**
 * This class implements Java Printable and Pageable interface.
 * On printer it knows how to render a page image with or without
 * annotations over it.
 * <p>
 * The following code snippet shows how it is used:
 * <p>
 * <pre>
 * <code>
 * PrinterJob pj = PrinterJob.getPrinterJob();
 * PageFormat pf=pj.defaultPage();
 * PPagePrintable pp = new PPagePrintable(pageModel, pf, docViewer);
 * pj.setPrintable(pp, pf);
 * pj.printDialog();
 * pj.print();
 * </code>
 * </pre>
 */
class PPagePrintable implements Printable, Pageable {

	private PrintRequestAttributeSet aset = null;

    private CMBGenericDocViewer _viewer;
    // default to 72 dpi
    private static double PRINTER_GRAPHICS_RESOLUTION = 72;
    private CancelablePrintJob _cpj;
    
    private PageFormat _pageFormat;
    private PPageModel _pageModel;
    private boolean _printAnno;
    private String _printScaleString;
    private boolean _centerOnPage;
    
    private int cachePageNumber;
    private Image cacheDocImage;
    private BufferedImage cachePrintImage;

    int pageRangeCount = 0;
    ArrayList watermarkPrintables = new ArrayList();

    /**
     * Constructor.
     *
     * @param   pageModel            the page model used for rendering
     * @param   pageFormat           the page format used for rendering
     * @param   viewer               the viewer that fires events
     */
    public PPagePrintable( PPageModel pageModel, PageFormat pageFormat, CMBGenericDocViewer viewer ) {
        _pageModel = pageModel;
        _pageFormat = pageFormat;
        _viewer = viewer;
    }

    /**
     * Constructor to instantiate a pageable.
     *
     * @param   pageModel            the page model used for rendering
     * @param   configProps          Viewer configuration properties
     * @param   viewer               the viewer that fires events
     */
    public PPagePrintable( PPageModel pageModel, Properties configProps, CMBGenericDocViewer viewer ) {
        double topMargin    = 0;
        double leftMargin   = 0;
        double bottomMargin = 0;
        double rightMargin  = 0;

        _pageModel = pageModel;
        _viewer = viewer;

        // Get this document's mime type
        String docMimetype = _pageModel.getDocument().getMimeType();
        // Get default margins defined in the config
        String marginsProp = configProps.getProperty("printmargins."+docMimetype, "0,0,0,0");
        StringTokenizer stzMarginsProp = new StringTokenizer(marginsProp, ", ");


        // Get margins from the configuration (inches converted to points)
        try {
            leftMargin   = (new Double(stzMarginsProp.nextToken()).doubleValue())*72;
            topMargin    = (new Double(stzMarginsProp.nextToken()).doubleValue())*72;
            rightMargin  = (new Double(stzMarginsProp.nextToken()).doubleValue())*72;
            bottomMargin = (new Double(stzMarginsProp.nextToken()).doubleValue())*72;

            leftMargin   = (leftMargin   < 0) ? 0 : leftMargin;
            topMargin    = (topMargin    < 0) ? 0 : topMargin;
            rightMargin  = (rightMargin  < 0) ? 0 : rightMargin;
            bottomMargin = (bottomMargin < 0) ? 0 : bottomMargin;
        }
        catch (NumberFormatException nfe) {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.InvalidPropertyValue", new Object[] {"printmargins."+docMimetype}));
        }
        catch (NoSuchElementException e) {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.InvalidPropertyValue", new Object[] {"printmargins."+docMimetype}));
        }
        PrinterJob pj = PrinterJob.getPrinterJob();
        _pageFormat=pj.defaultPage();
        Paper paper = _pageFormat.getPaper();
        if (((paper.getWidth()-(leftMargin+rightMargin))<0) || ((paper.getHeight()-(topMargin+bottomMargin))<0)) {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.InvalidPropertyValue", new Object[] {"printmargins."+docMimetype}));
        }
        
        paper.setImageableArea(leftMargin
        , topMargin
        , paper.getWidth()-(leftMargin+rightMargin)
        , paper.getHeight()-(topMargin+bottomMargin));
        _pageFormat.setPaper(paper);
    }

    public void addWatermarkPrintable( CMBCustomPageablePrintable watermarkPrintable ) {
        watermarkPrintables.add(watermarkPrintable);
    }
    
    /**
     * Server method required to implement Printable interface.
     * Scales the page image using the print scale, then offsets it
     * to the top-left of the printable rectangle (or centers it).
     * Throws PrinterAbortException only if the system runs out of memory.
     *
     * @param   g           Graphics instance 
     * @param   format      PageFormat instance that 
     *                      describes paper size and orientation
     * @param   pageIndex   Page number, zero based, that needs
     *                      to be printed
     *
     * @return  Returns PAGE_EXISTS if page number is valid.
     *          Otherwise, return NO_SUCH_PAGE.
     *
     * @exception PrinterException
     *                      Thrown as PrinterAbortException when
     *                      running out of memory
     */
    public int print(Graphics g, PageFormat format, int pageIndex)
                     throws PrinterException {
        final String methodName = "print";
        double printPageWidth, printPageHeight;
    
        PrinterJob pj = ((PrinterGraphics) g).getPrinterJob();
        // Check if user cancelled the print job
        if( pj.isCancelled() ) {
            return Printable.NO_SUCH_PAGE;
        }

        if(pageIndex >= _pageModel.getNumberOfPages())
            return Printable.NO_SUCH_PAGE;

        format = pj.validatePage(format); // validate PageFormat
        int pageNumber = _pageModel.getPageNumber(pageIndex + 1) ;
    
        CMBDocument document = _pageModel.getDocument();

        // Allocate (default value) but don't initialize (null) references.
        Image unscaledImage = null;
    
        // Declare other references for object reuse.
        Graphics2D g2d;
        AffineTransform a = new AffineTransform();

        // Declare and assign scalar ints with default values.
        double printScale = 1.0;
        double widthScale = 1.0;
        double heightScale = 1.0;
        double imagePageWidth = 0;
        double imagePageHeight = 0;
        double resolutionFactor = 1.0;
    
        boolean currEnhance;

        try {
            CMBPage currPage = document.getPage(pageNumber);
            imagePageWidth =  currPage.getWidth() * currPage.getPageResolution();
            imagePageHeight = currPage.getHeight() * currPage.getPageResolution();

            double pageResolution = Math.max((double) currPage.getPageXResolution(),
                                             (double) currPage.getPageYResolution());

            resolutionFactor = PRINTER_GRAPHICS_RESOLUTION / pageResolution;
        }
        catch ( Exception ioe ) {
            ViewerLogger.logError(this,methodName,ioe);
            return Printable.NO_SUCH_PAGE;
        }

        //  For print preview support we get the pageformat here.
        printPageWidth = format.getImageableWidth();
        printPageHeight= format.getImageableHeight();


        if (_printScaleString.compareToIgnoreCase(_viewer.getConfigPropertyOrMessage( "zoom.item.FitPage")) == 0) {
            if(imagePageWidth <= 0 || imagePageHeight <= 0 || printPageWidth <= 0 ||  printPageHeight <= 0) {
                return Printable.NO_SUCH_PAGE;
            }
            widthScale = printPageWidth/imagePageWidth;
            heightScale = printPageHeight/imagePageHeight;
            printScale = Math.min(widthScale, heightScale);
        }
        else if (_printScaleString.compareToIgnoreCase(_viewer.getConfigPropertyOrMessage( "zoom.item.ActualSize")) == 0) {
            printScale = 1.0 * resolutionFactor;
        }
        else if (_printScaleString.compareToIgnoreCase(_viewer.getConfigPropertyOrMessage( "zoom.item.FitHeight")) == 0) {
            printScale = printPageHeight / imagePageHeight;
        }
        else if (_printScaleString.compareToIgnoreCase(_viewer.getConfigPropertyOrMessage( "zoom.item.FitWidth")) == 0) {
            printScale = printPageWidth / imagePageWidth;
        }
        else if(_printScaleString.endsWith("%")) {
            // The scale string is a percentage, e.g. "150%".
            String zoomString = _printScaleString.substring(0, _printScaleString.length() - 1);
            printScale = ((new Double(zoomString.trim())).doubleValue()) / 100.0 * resolutionFactor;
        }
        else {
            // Scale has to be a number otherwise this will throw
            // number format exception.
            double intScale = Double.valueOf(_printScaleString).intValue();
            printScale = ( intScale)/ 100.0 * resolutionFactor;
        }
        // Turn on enhancement while printing if the document supports it
        currEnhance = document.getEnhance();
        if( document.getCanEnhance() ) {
            document.setEnhance(true);
        }

        JPanel jp = new JPanel();

        try {
            if( cachePageNumber != pageNumber ) {

                CMBPage page = null;
                
                //Get the generic page if we can.
                if( document.getCanPaginate() ) {
                    page = document.getPage(pageNumber);
                }
                
                // Release the previously cached image
                if( cacheDocImage != null ) {
                	cacheDocImage.flush();
                	cacheDocImage = null;
                    System.gc();
                }
                // Try and get the pre-split image
                if( (page != null) && page.getCanGetImage() ) {
                    cacheDocImage = page.getImage(1);
                }

                // If some reason we didn't get the image from getImage
                // Fall back to the old scaling mechanism
                if (cacheDocImage == null) {
                    unscaledImage = _pageModel.getPageImage(pageNumber);
                    try {
                        MediaTracker tracker = new MediaTracker(jp);
                        tracker.addImage( unscaledImage, 0 );
                        tracker.waitForID( 0 );
                    }
                    catch (InterruptedException e) {
                        // ignored
                    }
                    // Scale from the document's preferred scale to scale 1, as getImage(1) above;
                    // the print scale is applied when the image is drawn.
                    int imageWidth = unscaledImage.getWidth( null );
                    int imageHeight = unscaledImage.getHeight( null );
                    double currDocScale = document.getPreferredScale();
                    int printWidth = (int) (((double) imageWidth) / currDocScale );
                    int printHeight = (int) (((double) imageHeight) / currDocScale );
                    cacheDocImage = unscaledImage.getScaledInstance( printWidth, printHeight, Image.SCALE_SMOOTH );
                }

                try {
                    MediaTracker tracker = new MediaTracker(jp);
                    tracker.addImage( cacheDocImage, 0 );
                    tracker.waitForID( 0 );
                }
                catch (InterruptedException e) {
                    // ignored
                }
                if (cacheDocImage == null) {
                    // Restore the previous enhancement setting
                    if( document.getCanEnhance() ) {
                        document.setEnhance(currEnhance);
                    }
                    return Printable.NO_SUCH_PAGE;
                }
            }

            g2d = (Graphics2D)g;
            CMBAnnotationSet annoSet = _pageModel.getAnnotationSet();
            double cachePrintScale = 1.0;

            // Use the annotated image path.
            // Create a cached image of the correct size holding the page image
            // with its annotations drawn on it; it is reused while the same
            // page is printed again.
            if (_printAnno && (annoSet != null) && (annoSet.getPageAnnotations(pageNumber).length > 0) ) {
                if( cachePageNumber != pageNumber ) {
                    if( cachePrintImage != null ) {
                        cachePrintImage.flush();
                        cachePrintImage = null;
                        System.gc();
                    }
                    if (printScale > 1.0) {
                        if (widthScale != heightScale) {
                            cachePrintImage = new BufferedImage((int) (imagePageWidth*widthScale),
                                                           (int) (imagePageHeight*heightScale),
                                                           BufferedImage.TYPE_INT_ARGB);
                        }
                        else {
                            cachePrintImage = new BufferedImage((int) (imagePageWidth*printScale),
                                                           (int) (imagePageHeight*printScale),
                                                           BufferedImage.TYPE_INT_ARGB);
                        }
                        cachePrintScale = printScale;
                    }
                    else {
                        cachePrintImage = new BufferedImage((int) imagePageWidth,
                                                       (int) imagePageHeight,
                                                       BufferedImage.TYPE_INT_ARGB);
                    }
                    cachePageNumber = pageNumber;


                    Graphics2D offscreenGraphics = cachePrintImage.createGraphics();
                    // Scale to printer resolution for the image and draw it
                    a.setToIdentity();
                    a.scale(cachePrintScale, cachePrintScale);
                    offscreenGraphics.setTransform(a);
                    offscreenGraphics.drawImage(cacheDocImage,0,0,null);
                    // Draw the annotations on the image
                    Iterator i = annoSet.getIterator(pageNumber);
                    while( i.hasNext() ) {
                        CMBPageAnnotation a2 = (CMBPageAnnotation)i.next();
                        a2.showHandles(false);
                        a2.draw(offscreenGraphics);
                    }
                    offscreenGraphics.dispose();
                    offscreenGraphics = null;
                }
                // Finally draw the cached image.
                if (isCenterOnPage()) {
                    a.setToIdentity();
                    double pageCenterX = format.getImageableWidth() / 2;
                    double pageCenterY = format.getImageableHeight() / 2;
                    double imageCenterX = imagePageWidth / 2;
                    double imageCenterY = imagePageHeight / 2;

                    if (widthScale != heightScale) {
                        a.translate(pageCenterX - (imageCenterX*printScale) +
                                    format.getImageableX(),
                                    pageCenterY - (imageCenterY*printScale) +
                                    format.getImageableY());
                    }
                    else {
                        a.translate(pageCenterX - (imageCenterX*printScale) +
                                       format.getImageableX(),
                                    pageCenterY - (imageCenterY*printScale) +
                                       format.getImageableY());
                    }
                    if (printScale<1.0) a.scale(printScale, printScale);
                    g2d.drawImage(cachePrintImage, a, null);
                }
                else {
                    a.setToIdentity();
                    a.translate(format.getImageableX(), format.getImageableY());
                    if (printScale<1.0) a.scale(printScale, printScale);
                    g2d.drawImage(cachePrintImage, a, null);
                }
            }
            else {
                if (isCenterOnPage()) {
                    a.setToIdentity();
                    double pageCenterX = format.getImageableWidth() / 2;
                    double pageCenterY = format.getImageableHeight() / 2;
                    double imageCenterX = imagePageWidth / 2;
                    double imageCenterY = imagePageHeight / 2;

                    if (widthScale != heightScale) {
                        a.translate(pageCenterX - (imageCenterX*printScale) +
                                    format.getImageableX(),
                                    pageCenterY - (imageCenterY*printScale) +
                        format.getImageableY());
                    }
                    else {
                        a.translate(pageCenterX - (imageCenterX*printScale) +
                                    format.getImageableX(),
                                    pageCenterY - (imageCenterY*printScale) +
                        format.getImageableY());
                    }
                    a.scale(printScale, printScale);

                    g2d.drawImage(cacheDocImage, a, null);
                }
                else {
                    a.setToIdentity();
                    a.translate(format.getImageableX(), format.getImageableY());
                    a.scale(printScale, printScale);
                    g2d.drawImage(cacheDocImage, a, null);
                }
            }
    
            cachePageNumber = pageNumber;
            System.gc();
            if( document.getCanEnhance() ) {
                document.setEnhance(currEnhance);
            }
            for( int i = 0; i < watermarkPrintables.size(); i++ ) {
                CMBCustomPageablePrintable watermarkPrintable = 
                    (CMBCustomPageablePrintable)watermarkPrintables.get(i);
                watermarkPrintable.print( g, format, pageIndex );
            }
            if ( _cpj != null ){
                _viewer.fireCMBDocPrintStatusEvent( 4, 1, pageIndex+1,_cpj,document);
            }else if(aset!=null){
                PageRanges pageRanges = (PageRanges)aset.get(PageRanges.class);
                _viewer.fireCMBDocPrintStatusEvent( 4, 1, getPageNumberFromPageRange(pageRanges,_pageModel.getPagePosition(pageNumber) ),null,document);
            }else{
                _viewer.fireCMBDocPrintStatusEvent( 4, 1, pageNumber,null,document);
            }
            
            return Printable.PAGE_EXISTS;
        }
        catch( RuntimeException e ) {
            // If we get here and the doc is disposed then we should just exit the print job so
            // the user doesnt get errors popping up telling them something about this page.
            if (document.isDisposed()) {
                return Printable.NO_SUCH_PAGE;
            }
            if( document.getCanEnhance() ) {
                document.setEnhance(currEnhance);
            }
            ViewerLogger.logError(this,methodName,e);
            return Printable.NO_SUCH_PAGE;
        } 
        catch( Exception e ) {
            if( document.getCanEnhance() ) {
                document.setEnhance(currEnhance);
            }
            ViewerLogger.logError(this,methodName,e);
            return Printable.NO_SUCH_PAGE;
        }
        catch(OutOfMemoryError oom) {
            ViewerLogger.logError(this,methodName,oom);
            // Release the cached images and abort the print job
            if( cachePrintImage != null ) {
                cachePrintImage.flush();
                cachePrintImage = null;
            }
            if( cacheDocImage != null ) {
                cacheDocImage.flush();
                cacheDocImage = null;
            }
            PrinterAbortException e = new PrinterAbortException(
            	PViewerUtilities.getMessage( "DocumentViewer.outOfMemoryErrorMessage" ) );
            e.initCause(oom);
            throw e;
        }
    }

    public int getNumberOfPages(){
        return _pageModel.getNumberOfPages();
    }

    int getNumberOfPagesToPrint(){
        if (pageRangeCount>0) return pageRangeCount;
        pageRangeCount=_pageModel.getNumberOfPages();
        return pageRangeCount;
    }

    /** get the printing page number which will be displayed to the user
     * @param pageRanges the page ranges being printed
     * @param pageNumber the page position in the document
     * @return the one based position of the page within the printed ranges
     */
    static int getPageNumberFromPageRange(PageRanges pageRanges,int pageNumber){
        int[][] myMembers=pageRanges.getMembers();
        int n=myMembers.length;
        int returnValue=0;
        for(int i=0;i<n;i++){
            if((pageNumber>=myMembers[i][0])&&(pageNumber<=myMembers[i][1])){
                returnValue+=pageNumber-myMembers[i][0]+1;
                break;
            }else
                returnValue+=myMembers[i][1]-myMembers[i][0]+1;
        }
        return returnValue;
    }

    /**
     * Returns true if the page associated with this printable contains any
     * annotations.
     *
     * @return  Returns true if the page associated with this printable contains any
     * annotations. False otherwise.
     */
    public boolean hasAnnotations() {
        if( _pageModel.getAnnotationSet() != null
         && _pageModel.getAnnotationSet().getAnnotationCount()>0 ) {
            return true;
        }
        else {
            return false;
        }
    }

    public PageFormat getPageFormat(int pageIndex)
                                throws IndexOutOfBoundsException {
        return _pageFormat;
    }
    public Printable getPrintable(int pageIndex)
                          throws IndexOutOfBoundsException {
        return this;                      
    }
    
    void setPageFormat( PageFormat pageFormat ) {
        _pageFormat = pageFormat;
    }
    PPageModel getPageModel() {
        return _pageModel;
    }
    void setPageModel( PPageModel pageModel ) {
        _pageModel = pageModel;
    }
 
    boolean isPrintAnno() {
        return _printAnno;
    }
    String getPrintScaleString() {
        return _printScaleString;
    }
    void setPrintAnno(boolean printAnno) {
        _printAnno = printAnno;
    }
    void setPrintScaleString(String printScaleString) {
        _printScaleString = printScaleString;
    }

    /**
     * @return the print request attribute set
     */
    public PrintRequestAttributeSet getAset() {
        return aset;
    }

    /**
     * @param set the print request attribute set
     */
    public void setAset(PrintRequestAttributeSet set) {
        aset = set;
    }

    /**
     * @return true to center the image on the page.  Defaults to false.
     */
    public boolean isCenterOnPage() {
        return _centerOnPage;
    }

    /**
     * @param b The centerOnPage to set.
     */
    public void setCenterOnPage(boolean b) {
        _centerOnPage = b;
    }
    /**
     * @return the cancelable print job
     */
    public CancelablePrintJob getCpj() {
        return _cpj;
    }

    /**
     * @param bs The _cpj to set.
     */
    public void setCpj(CancelablePrintJob bs) {
        _cpj = bs;
    }

    /**
     * Dispose this printable.
     */
    public void dispose() {
        if( cacheDocImage != null ) {
            cacheDocImage.flush();
            cacheDocImage = null;
        }
        if( cachePrintImage != null ) {
            cachePrintImage.flush();
            cachePrintImage = null;
        }
        if (aset!=null) {
            aset.clear();
            aset=null;
        }
    }

}
