package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationServicesCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * {@code CMBLineDataEngine} is a document engine that displays
 * line data documents with forward carriage controls.
 */
public class CMBLineDataEngine extends CMBDocumentEngine {

    /**
     * At 72 pixels per inch, the 14 by 11 inch page is 1008 by 792 pixels.
     */
    private static final int X_RESOLUTION = 72; // pixels/inch
    private static final int Y_RESOLUTION = 72; // pixels/inch
    // 14"x11" page
    private static final double PAGE_WIDTH = 14.0;
    private static final double PAGE_HEIGHT = 11.0;
    // Monospaced character cell in pixels
    private static final int CHAR_HEIGHT = 10;
    private static final int CHAR_WIDTH = 8;  
    // Fixed margins
    private static final double TOP_MARGIN = 0.5;
    private static final double LEFT_MARGIN = 0.5;
    private static final double BOTTOM_MARGIN = 0.5;
    private static final double RIGHT_MARGIN = 0.5;
    private static final double MAX_SCALE = 10.0;
    private static final double MIN_SCALE = 0.1;
    private static final int LINES_PER_PAGE = 80;
    /**
     * One carriage control column plus 132 printable columns.
     */
    private static final int COLUMNS_PER_LINE = 133;
    
    private class LineDataDocument {
        LineDataPart[] parts; // The content of the document
        CMBAnnotationSet annotationSet; // The annotations on the document
    }

    private class LineDataPart {
        LineDataDocument document;
        String encoding;
        byte[] data;
        boolean transformed; // True if the part has been transformed
        boolean afplinedata; // True if the part's data begins with a null byte
        char[] transformedContent; // Unicode with forward carriage controls
        boolean paginated;
        Object paginateLock = new Object();
        int nPages; // Number of pages within this part
        int startingPageNumber; // First pagenumber within this part
        Hashtable pages = new Hashtable();
    }

    /**
     * beginOffset is the carriage control that opens the page. endOffset is inclusive and, except
     * on a part's last page, is the newline or wrap point that ends it.
     */
    private class LineDataPage {
        LineDataPart part;
        int pageNumber; // This page's page number within its part
        int beginOffset; // The character offset within the part
        int endOffset; // The offset of the last character on the page
    }
    
	/**
	 * Annotation parts are never stored or fetched: reads return null, writes are ignored, every
	 * privilege is granted and adds report 0.
	 */
	private class AnnotationServicesCallbacks extends CMBAnnotationServicesCallbacks {
        //
        // CMBAnnotationServicesCallbacks methods
        //
    
        public boolean traceEnabled() {
            return false;
        }
        public void trace(String msg) {
        }
        public InputStream getAnnotationPart(CMBAnnotationSet annotationSet, int objectNumber)
                throws CMBAnnotationEngineException {
            return null;
        }
        public boolean getPrivilege(CMBAnnotationSet annotationSet, int privilegeCode)
                throws CMBAnnotationEngineException {
            return true;
        }
        public void removeAnnotationPart(CMBAnnotationSet annotationSet, int position)
                throws CMBAnnotationEngineException {
        }
        public void updateAnnotationPart(CMBAnnotationSet annotationSet, byte[] partData, int position)
                throws CMBAnnotationEngineException {
        }
        public int addAnnotationPart(CMBAnnotationSet annotationSet, byte[] content)
                throws CMBAnnotationEngineException {
            return 0;
        }
	}

    boolean initialized; // True when initialized
    CMBDocumentEngineCallbacks callbacks;
    Properties properties; // Our properties
    CMBAnnotationServices annotationServices; // Annotation services
    private boolean useDrawPage; // Use drawPage APIs instead of getPageImage

    //
    // Implementation of CMBDocumentEngine class methods
    //
    
    public void initialize(
            CMBDocumentEngineCallbacks callbacks,
            Properties properties) {
        this.properties = properties;
        this.callbacks = callbacks;
        // Should we use drawPage APIs instead of getPageImage
        useDrawPage = Boolean.valueOf(properties.getProperty("useDrawPage", "true")).booleanValue();
        annotationServices = new CMBAnnotationServices(new AnnotationServicesCallbacks()); // Annotation services
        initialized = true;
    }

    public void terminate() {
        initialized = false;
        // Assumes initialize ran, since annotationServices is used without a null check.
        annotationServices.terminate();
        properties = null;
        callbacks = null;
        annotationServices = null;
    }
    
    public boolean isInitialized() {
        return initialized;
    }

    public boolean canLoadDocument(String docMimeType) {
        if (docMimeType.equals("application/line")) {
            return true;
        }
        else {
            return false;
        }
    }

    public Object loadDocument(
            InputStream inputStream,
            int inputSize,
            int numPartsValue,
            String inputMimeType,
            String requestedMimeType,
            InputStream annotationInputStream,
            InputStream resourceStream,
            String partEncoding) throws IOException {
        return loadDocument(
            inputStream,
            numPartsValue,
            inputMimeType,
            requestedMimeType,
            annotationInputStream,
            resourceStream,
            partEncoding);
    }
    
    /*
     * Create the document and load its first part from the inputStream
     * parameter. The remaining parts are loaded through the callbacks
     * when they are first needed.
     */
    public Object loadDocument(
            InputStream inputStream,
            int numPartsValue,
            String inputMimeType,
            String requestedMimeType,
            InputStream annotationInputStream,
            InputStream resourceStream,
            String partEncoding) throws IOException {
        LineDataDocument doc;

        // Create a Document instance
        doc = new LineDataDocument();
        // numPartsValue must be at least 1, since part 0 is stored right away; other slots stay
        // null until a page count, page or write needs them.
        doc.parts = new LineDataPart[numPartsValue];
        // Load the part using the inputStream provided
        loadPart(doc, 0, inputStream, inputMimeType, partEncoding);
        // Load the annotations if a stream was provided
        if (annotationInputStream != null) {
            try {
                doc.annotationSet = annotationServices.loadAnnotationSet(
                        annotationInputStream,
                        "application/vnd.ibm.modcap",
                        getAnnotationPosition(doc),
                        1,
                        1);
            } catch (Exception e) {
                throw new CMBDocumentEngineException("A problem occured parsing the annotations", e);
            }
        }
        return doc;
    }
    
    private void loadPart(LineDataDocument doc, int partNum, InputStream inputStream, String inputMimeType, String partEncoding) throws IOException {
        InputStream part = null;
        LineDataPart linePart = null;
        
        linePart = new LineDataPart();
        // Get the part, if necessary
        part = inputStream;
        // Without a stream the part comes from the callbacks, and the MIME type they report
        // replaces inputMimeType.
        if (part == null) {
            StringBuffer type = new StringBuffer();
            part = callbacks.getPart(doc, partNum, type);
            inputMimeType = type.toString();
        }
        // Remember the encoding for the part
        if (partNum > 0 && partEncoding == null)
            partEncoding = callbacks.getPartEncoding(doc, partNum);
        linePart.document = doc;
        linePart.encoding = partEncoding;
        // Read the part from the stream into raw data
        byte[] buffer = new byte[10000];
        ByteArrayOutputStream os = new ByteArrayOutputStream(10000);
        // Reads until end of stream; the whole part is held in memory.
        for (int n = part.read(buffer); n > 0; n = part.read(buffer)) {
            os.write(buffer, 0, n);
        }
        if (inputStream == null) {
            part.close();
        }
        linePart.data = os.toByteArray();
        // Count the number of pages in all the parts before this one.
        int nPages=0;
        for (int i=0; i < partNum; ++i) {
            nPages+=getPartPageCount(doc,i);
        }
        linePart.startingPageNumber=nPages+1;
        // Save the part in our document
        doc.parts[partNum] = linePart;
    }

    public void dropDocument(
            Object docHandle) {
        LineDataDocument doc;
        doc = (LineDataDocument)docHandle;
        // Only the annotation set is released; the parts stay reachable through the handle.
        if (doc.annotationSet != null) {
            annotationServices.dropAnnotationSet(doc.annotationSet);
            doc.annotationSet = null;
        }
    }

    public boolean canWriteDocument(
            String sourceMimeType,
            String destMimeType) {
        if ((!destMimeType.equals("text/plain")) && (!destMimeType.equals("text/html"))) {
            return false;
        }
        else {
            return true;
        }
    }

    public void writeDocument(
            Object hDocument,
            String destMimeType,
            OutputStream outputStream) throws IOException {
        if ((!destMimeType.equals("text/plain")) && (!destMimeType.equals("text/html"))) {
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("LineDataEngine.unsupportedDestinationType", new String[] { destMimeType }));
        }
        LineDataDocument doc;
        LineDataPart part;
        
        doc = (LineDataDocument)hDocument;
        for (int nPart=0; nPart < doc.parts.length; ++nPart) {
            if (doc.parts[nPart] == null) {
                loadPart(doc,nPart,null,null,null);
            }
            part = doc.parts[nPart];
            if (part.transformed==false) {
                transformPart(part);
            }
            if (destMimeType.equals("text/html")) {
                // Each part gets its own html, body and pre wrapper, encoded with the platform
                // default charset.
                outputStream.write("<html>\n<head></head>\n<body>\n<pre>".getBytes());
            }
            int nColumnInLine = 0;
            // Carriage control characters are written as ordinary text. A newline resets the
            // column count, and a line reaching 133 characters gets a newline inserted.
            for (int nColumn = 0; nColumn < part.transformedContent.length; ++nColumn) {
                char ch = part.transformedContent[nColumn];
                // Escape markup characters so the content stays text in HTML
                if (destMimeType.equals("text/html") && ch == '<') {
                    outputStream.write("&lt;".getBytes());
                }
                else if (destMimeType.equals("text/html") && ch == '&') {
                    outputStream.write("&amp;".getBytes());
                }
                else {
                    // Encoded with the platform default charset, as the markup above.
                    outputStream.write(String.valueOf(ch).getBytes());
                }
                ++nColumnInLine;
                if (part.transformedContent[nColumn]=='\n') {
                    nColumnInLine=0;
                }
                if (nColumnInLine >= COLUMNS_PER_LINE) {
                    outputStream.write('\n');
                    nColumnInLine=0;
                }
            }
            if (destMimeType.equals("text/html")) {
                outputStream.write("</pre>\n</body>\n</html>".getBytes());
            }
        }
    }

    /*
     * CMBLineDataEngine can paginate.
     */
    public boolean canPaginate(String sourceMimeType) {
        return true;
    }

    public boolean canProvidePageImage(String requestedDocMimeType) {
        return true;
    }

    public boolean canRotate(
            Object hDocument,
            String destMimeType) {
        return true;
    }

    public boolean canEnhance(
            Object hDocument,
            String destMimeType) {
        return false;
    }

    public boolean canShowAnnotations(
            Object hDocument,
            String destMimeType) {
        return true;
    }

    public int getNumberOfPages(
            Object hDocument) throws IOException {
        LineDataDocument doc;
        int nPages;
        
        doc = (LineDataDocument)hDocument;
        nPages = 0;
        for (int nPart=0; nPart < doc.parts.length; ++nPart) {
            nPages += getPartPageCount(doc, nPart);
        }
        return nPages;
    }

    private int getPartPageCount(
            LineDataDocument doc,
            int partNumber) throws IOException {
        // A positive count from the callbacks is used as is and the part is not loaded; otherwise
        // the part is loaded and paginated to count its pages.
        int nPages = callbacks.getPartPageCount(doc, partNumber);
        if (nPages <= 0) {
            if (doc.parts[partNumber] == null) {
                loadPart(doc, partNumber, null, null, null);
            }
            if (doc.parts[partNumber].paginated == false) {
                paginatePart(doc.parts[partNumber]);
            }
            nPages = doc.parts[partNumber].nPages;
        }
        return nPages;
    }
    
    public Object loadPage(
            Object hDocument,
            int pageNum) throws IOException {
        LineDataDocument doc;
        LineDataPart part;
        LineDataPage page;

        doc = (LineDataDocument)hDocument;
        part = getPartForPage(doc, pageNum);
        if (part.paginated==false) {
            paginatePart(part);
        }
        // Part-relative key: in a part whose startingPageNumber is 81, document page 83 is key 3.
        // A page past the part's count gives null.
        page = (LineDataPage)part.pages.get(new Integer(pageNum-part.startingPageNumber+1));
        return page;
    }

    // Find the part that contains a particular page number.
    private LineDataPart getPartForPage(
            LineDataDocument doc,
            int pageNum) throws IOException {
        int nPages = 0;
        for (int nPart=0; nPart < doc.parts.length; ++nPart) {
            nPages+=getPartPageCount(doc, nPart);
            // Page numbers are 1-based. Returns the first part whose running total reaches
            // pageNum, loading it if needed, or null when pageNum is past the last page.
            if (nPages >= pageNum) {
                if (doc.parts[nPart] == null) {
                    loadPart(doc, nPart, null, null, null);
                }
                return doc.parts[nPart];
            }
        }
        return null;
    }
    
    public void dropPage(Object hPage) {
    }
    
    public boolean canWritePage(
            Object hPage,
            String destMimeType) {
        if (destMimeType.equals("image/png")) {
            return true;
        }
        else {
            return false;
        }
    }

    public double getPageWidth(Object hPage) {
        return PAGE_WIDTH;
    }

    public double getPageHeight(Object hPage) {
        return PAGE_HEIGHT;
    }

    public int getPageXResolution(Object hPage) {
        return X_RESOLUTION;
    }

    public int getPageYResolution(Object hPage) {
        return Y_RESOLUTION;
    }

    public double getPageMaxScale(
            Object hPage,
            String destMimeType) {
        if (useDrawPage) {
            int max = Math.max(getPageXResolution(hPage), getPageYResolution(hPage));
            // With 72 for both resolutions this is 960 / 72, about 13.33.
            return (960.0/(double)max);
        }
        else {
            // Find a maximum zoom level based on a 64Mb frame size limit.
            int width = (int)(getPageXResolution(hPage) * getPageWidth(hPage));
            int height = (int)(getPageYResolution(hPage) * getPageHeight(hPage));
            int frameBufferSize = width*height*4;
            // 1008 by 792 pixels at 4 bytes is 3,193,344 bytes. 67108864 / 3193344 is 21 in
            // integer division, and log2(21) is about 4.39, so that is the maximum scale, never
            // below 1.0.
            double power = Math.log(67108864/frameBufferSize)/Math.log(2.0d);
            return Math.max(power, 1.0);
        }
    }

    public double getPageMinScale(
            Object hPage,
            String destMimeType) {
        return MIN_SCALE;
    }
    
    public Image getPageImage(Object hPage, int degreeRotation, double scaleFactor, boolean enhance, boolean useIR, boolean showAnnotations) {
        LineDataPage page;
        page = (LineDataPage)hPage;
        if (page.part.paginated==false) {
            paginatePart(page.part);
        }
        
        // Create an image with a size to accomdate
        // portrait or landscape orientation, depending on
        // the specified degree of rotation.
        int paperWidth = (14*X_RESOLUTION);
        int paperHeight = (11*Y_RESOLUTION);
        int leftMargin = (int)(X_RESOLUTION*LEFT_MARGIN);
        int topMargin = (int)(Y_RESOLUTION*TOP_MARGIN);

        BufferedImage bufferedImage;
        // Rotations 1 and 3 (90 and 270 degrees) swap width and height; at scale 0.5, rotation 1
        // gives a 396 by 504 image.
        if (degreeRotation == ROTATE_90 || degreeRotation == ROTATE_270) {
            bufferedImage = new BufferedImage((int)(paperHeight * scaleFactor),
                    (int)(paperWidth * scaleFactor),
                    BufferedImage.TYPE_BYTE_GRAY);
        }
        else {
            bufferedImage = new BufferedImage((int)(paperWidth * scaleFactor),
                    (int)(paperHeight * scaleFactor),
                    BufferedImage.TYPE_BYTE_GRAY);
        }
        Graphics2D g2d = (Graphics2D)bufferedImage.getGraphics();
        // The two 100 values fill the contrast and brightness parameters, which drawPage does not
        // read.
        drawPage(hPage, degreeRotation, scaleFactor, enhance, useIR, showAnnotations, 100, 100, g2d);
        g2d.dispose();
        return bufferedImage;
    }

    public void writePage(Object hPage, int degreeRotation, double scaleFactor, boolean enhance, boolean useIR, boolean showAnnotations, OutputStream os, String destMimeType) throws IOException, CMBDocumentEngineException {
        LineDataPage page = (LineDataPage)hPage;
        BufferedImage image = (BufferedImage)getPageImage(hPage, degreeRotation, scaleFactor, enhance, useIR, showAnnotations);
        Iterator i = ImageIO.getImageWritersByFormatName("png");
        // Takes the first PNG writer ImageIO offers. destMimeType is not consulted, and the
        // caller's stream stays open.
        ImageWriter w = (ImageWriter)i.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(os);
        w.setOutput(ios);
        w.write(image);
        w.dispose();
        ios.close();
    }

    /*
     * Transform the raw document data to Unicode.
     * - If the encoding was specified by the caller, then we just use it.
     * - If no encoding was specified and the first byte is null, the part
     *   is marked as AFP line data and decoded as EBCDIC.
     * - If the first byte is an EBCDIC carriage control, the part is
     *   decoded as EBCDIC. Otherwise we assume it's UTF8 (which is
     *   compatible with ASCII).
     */
    private void transformPart(LineDataPart part) {
        String charEncoding;
        
        charEncoding = part.encoding;
        try {
            // An encoding supplied by the caller always wins over the guess from the first byte.
            if (charEncoding != null && charEncoding.length()>0) {
                part.transformedContent = new String(part.data, charEncoding).toCharArray();
            }
            else {
                // An empty part gives -1 here, falls through to UTF8 and yields empty content.
                int i = part.data.length > 0 ? part.data[0]&0xFF : -1;
                // A leading null byte sets afplinedata, and the part is decoded as Cp500.
                if (i == 0) {
                    part.afplinedata = true;
                    charEncoding = "Cp500";
                }
                else {
                    // EBCDIC '+', ' ', '0', '-' and '1'
                    if (i != 0
                        && i != 78
                        && i != 64
                        && i != 240
                        && i != 96
                        && i != 241) {
                        // Probably not EBCDIC... assume UTF8.
                        charEncoding = "UTF8";
                    }
                    else {
                        // Assume this is EBCDIC (EBCDIC=>Unicode)
                        charEncoding = "Cp500";
                    }
                }
                part.transformedContent = new String(part.data, charEncoding).toCharArray();
            }
        } catch (UnsupportedEncodingException e) {
            // An encoding name the JVM does not support is reported with that name in the message.
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("LineDataEngine.unsupportedEncoding", new String[] { charEncoding }), e);
        }
        part.transformed = true;
    }

    /*
     * Paginate a part.
     * Any line that has a carriage control of '1' starts a new
     * page, as does running past LINES_PER_PAGE lines.  Lines that
     * reach COLUMNS_PER_LINE columns are wrapped.
     */
    private void paginatePart(LineDataPart part) {
        synchronized (part.paginateLock) {
            if (part.paginated) {
                return; // Someone beat us to it.
            }
            if (part.transformed==false) {
                transformPart(part);
            }
            part.nPages = 1;
            LineDataPage page = new LineDataPage();
            page.part = part;
            page.pageNumber = part.nPages;
            page.beginOffset = 0;
            int pageLine = 1;
            part.pages.put(new Integer(part.nPages), page);
            int thisLineColumn = 0;
            // The loop stops one short of the end because each line break reads the character
            // after it as the next line's carriage control, so the last character can never start
            // a line.
            for (int i=0; i < part.transformedContent.length - 1; ++i) {
                ++thisLineColumn;
                // The count includes the carriage control, so a line with no newline breaks after
                // its control plus 132 characters, and the character that follows is read as the
                // next carriage control.
                if (part.transformedContent[i] == '\n' || thisLineColumn >= COLUMNS_PER_LINE) {
                    char carriageControl = part.transformedContent[i+1];
                    if (carriageControl == '+') {
                        // This is an overstrike... no line change
                    }
                    else if (carriageControl == ' ') {
                        ++pageLine;
                    }
                    else if (carriageControl == '0') {
                        pageLine+=2;
                    }
                    else if (carriageControl == '-') {
                        pageLine+=3;
                    }
                    else if (carriageControl == '1') {
                        pageLine=1;
                    }
                    else {
                        ++pageLine;
                    }
                    // A page ends at the newline or wrap point, and the next page begins at the
                    // carriage control after it. A '1' always starts a new page; otherwise a page
                    // holds 80 single-spaced lines, with '0' and '-' counting as 2 and 3.
                    if (pageLine > LINES_PER_PAGE || carriageControl == '1') {
                        pageLine=1;
                        page.endOffset=i;
                        ++part.nPages;
                        page = new LineDataPage();
                        page.part = part;
                        page.pageNumber=part.nPages;
                        page.beginOffset = i+1;
                        part.pages.put(new Integer(part.nPages), page);
                    }
                    thisLineColumn = 0;
                }
            }
            page.endOffset = part.transformedContent.length-1;
            // Set only after every page is in the table, so a part seen as paginated has a
            // complete page table; the check at the top of the lock makes a second caller return
            // without redoing the work.
            part.paginated = true;
        }
    }

    public boolean useDrawPage(Object hPage, int degreeRotation, double scaleFactor, boolean enhance, boolean useIR, boolean showAnnotations, int contrast, int brightness) {
        return useDrawPage;
    }

    /*
     * Render a CMBLineDataEngine page.
     * Each line starts with a carriage control that decides how far
     * to advance.  An overstrike line ('+') is drawn on top of the
     * previous line; characters that repeat the previous line's
     * character in the same column are drawn bold.
     */
    public void drawPage(Object hPage, int degreeRotation, double scaleFactor, boolean enhance, boolean useIR, boolean showAnnotations, int contrast, int brightness, Graphics2D g2d) {
        LineDataPage page;
        page = (LineDataPage)hPage;
        if (page.part.paginated==false) {
            paginatePart(page.part);
        }
        
        int lineHeight = CHAR_HEIGHT;
        int paperWidth = (14*X_RESOLUTION);
        int paperHeight = (11*Y_RESOLUTION);
        int leftMargin = (int)(X_RESOLUTION*LEFT_MARGIN);
        int topMargin = (int)(Y_RESOLUTION*TOP_MARGIN);

        // Save the initial transform
        AffineTransform saveXform = g2d.getTransform();
        // apply the scale factor
        g2d.scale(scaleFactor, scaleFactor);
        // apply the rotation
        if (degreeRotation == ROTATE_90) {
            // 90 degrees
            g2d.translate(paperWidth / 2, paperHeight / 2);
            g2d.rotate(Math.PI/2);
            g2d.translate(-paperHeight / 2, -paperWidth / 2);
            // shift the rotated page back into the visible area
            g2d.translate(0, -paperHeight + paperWidth);
        }
        else if (degreeRotation == ROTATE_180) {
            // 180 degrees
            g2d.translate(paperWidth / 2, paperHeight / 2);
            g2d.rotate(Math.PI);
            g2d.translate(-paperWidth / 2, -paperHeight / 2);
        }
        else if (degreeRotation == ROTATE_270) {
            // 270 degrees
            g2d.translate(paperWidth / 2, paperHeight / 2);
            g2d.rotate(Math.PI*1.5);
            g2d.translate(-paperHeight / 2, -paperWidth / 2);
            // shift the rotated page back into the visible area
            g2d.translate(paperHeight - paperWidth, 0);
        }

        // Paint a 14x11 white page
        g2d.setColor(Color.white);
        // Painted before the margin translation so the whole sheet, margins included, is white.
        g2d.fillRect(0, 0, paperWidth, paperHeight);

        // Translate the page graphics by the margin.
        g2d.translate(leftMargin, topMargin);
        g2d.setColor(Color.black);
        Font font = new Font("Monospaced", Font.PLAIN, 12);
        Font bold = new Font("Monospaced", Font.BOLD, 12);
        g2d.setFont(font);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int pageLine = 0;
        int pageColumn = 0;
        int thisLineColumn = 0;
        char[] lastLine = new char[COLUMNS_PER_LINE+1];
        char[] thisLine = new char[COLUMNS_PER_LINE+1];
        boolean overstrike=false;
        // Starts one past beginOffset to skip the page's own leading carriage control, so the
        // first line is drawn at row 0 whatever that control says.
        for (int i=page.beginOffset+1; i <= page.endOffset; ++i) {
            char ch = page.part.transformedContent[i];
            ++thisLineColumn;
            // Mirrors paginatePart: printable columns run 1 to 132, and the character at column
            // 133 is taken as the carriage control of a wrapped line rather than drawn.
            if (ch != '\n' && thisLineColumn < COLUMNS_PER_LINE) {
                // Bold only when the overstruck character equals the one in the same column of the
                // line just finished.
                if (overstrike && ch==lastLine[thisLineColumn]) {
                    g2d.setFont(bold);
                }
                else {
                    g2d.setFont(font);
                }
                g2d.drawChars(page.part.transformedContent, i, 1, pageColumn, pageLine);
                pageColumn+=CHAR_WIDTH;
            }
            else {
                lastLine = thisLine;
                thisLine = new char[COLUMNS_PER_LINE+1];
                pageColumn = 0;
                if (ch=='\n') {
                    // Skipping the newline here, plus the loop increment, lands on the first
                    // character after the carriage control.
                    ++i; // Move to the carriage control that follows.
                }
                // A newline can be the page's last character, so the carriage control after it
                // belongs to the next page.
                if (i <= page.endOffset) {
                    char carriageControl = page.part.transformedContent[i];
                    if (carriageControl == ' ') {
                        // pageLine is the text baseline in pixels, 10 per line; '0' and '-' leave
                        // one and two blank lines.
                        pageLine+=lineHeight;
                        overstrike=false;
                    }
                    else if (carriageControl == '0') {
                        pageLine+=2*lineHeight;
                        overstrike=false;
                    }
                    else if (carriageControl == '-') {
                        pageLine+=3*lineHeight;
                        overstrike=false;
                    }
                    else if (carriageControl == '1') {
                        // No advance
                        overstrike=false;
                    }
                    else if (carriageControl == '+') {
                        // pageLine is left unchanged so this line is drawn over the previous one.
                        overstrike=true;
                    }
                    else {
                        // Unrecognized carriage control... advance one row anyway.
                        pageLine+=lineHeight;
                        overstrike=false;
                    }
                }
                thisLineColumn = 0;
            }
            // Records each character by column so an overstrike line can compare against it; index
            // 0 holds the character that ended the previous line.
            thisLine[thisLineColumn]=ch;
        }
        
        if (page.part.document.annotationSet != null) {
            // Translate the graphics back to the top-left corner of the image
            g2d.translate(-leftMargin, -topMargin);
            g2d.setClip(0, 0, paperWidth, paperHeight);
    
            // Ask the annotation services to draw each annotation
            // for the specified page in the document.
            CMBPageAnnotation[] pageAnnots = page.part.document.annotationSet.getPageAnnotations(page.part.startingPageNumber + page.pageNumber - 1);
            for (int i = 0; i < pageAnnots.length; ++i) {
                pageAnnots[i].draw(g2d);
            }
        }
        // Restore the original transform
        g2d.setTransform(saveXform);
    }
}
