/*
 * Renders, measures, edits and exports paged documents for a host viewer by driving Snowbound
 * Snowbnd objects. A document handle is a SnowDocument whose SnowPart entries fetch their content
 * lazily through CMBDocumentEngineCallbacks; loadPage creates SnowPage handles, caches them by
 * page number and reads their size, resolution and depth on demand. drawPage reuses a static
 * decoded bitmap guarded by drawPageMutex, while getPageImage decodes afresh on each call; both
 * paint redactions and annotations on top. Page edits only renumber loadedPages entries, and
 * writeDocument replays that order page by page. initialize has to run first, since newSnowbnd
 * reads properties.
 */
package com.ibm.mm.viewer;

import Snow.IMG_RECT;
import Snow.SNBD_SEARCH_RESULT;
import Snow.Snowbnd;

import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationServicesCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 *  This class is a document engine that uses the Snowbound SDK to render pages of different mime types.
 */
final public class CMBSnowboundEngine extends CMBDocumentEngine {

    /**
     * Base resolution in dots per inch. Snowbnd objects start at it, text and PDF page sizes are
     * expressed at it, and the HTML and PNG resource output scales pages to it. Example: an 8.5
     * inch wide page becomes 816 pixels.
     */
    private static final int DEFAULT_DPI = 96;
    /**
     * Fallback page size in inches, used for plain text and when Snowbound reports a width or
     * height of 0. At DEFAULT_DPI these round to 816 by 1056 pixels.
     */
    private static final double DEFAULT_PAGE_WIDTH = 8.5;
    private static final double DEFAULT_PAGE_HEIGHT = 11.0;
    /**
     * Byte budget for one decoded bitmap, 1024 × 1024 × 16 = 16,777,216. drawPage and getPageImage
     * shrink the decode size to stay near it, and getPageImage picks an indexed image type when
     * four bytes per pixel would pass it.
     */
    private static final int MAX_IMAGE_BYTES = 1024 * 1024 * 16;
    /**
     * Resolution at which Snowbound rasterizes PDF input, set in newSnowbnd. drawPage, find and
     * writeDocument convert between it and DEFAULT_DPI, a ratio of 96 / 200 = 0.48.
     */
    private static int PDF_DPI = 200;
    /**
     * Bits per pixel requested for PDF rasterizing; retrievePageMetaData also reports it as the
     * depth of every PDF page.
     */
    private static int PDF_PIXEL_DEPTH = 24;
    private static final boolean USE_SNOWBOUND_FOR_PAGE_WRITE = false;
    private static final String OVERLAY_PATH_PROPERTY = "overlayPath"; //$NON-NLS-1$
    private static final String USE_MEMORY_PROPERTY = "useMemory"; //$NON-NLS-1$
    /**
     * Placeholder type given to documents from createDocument. copyPage and movePage replace it
     * with the source document's type on the first insert, and canPastePages lets such a document
     * take any number of pages.
     */
    private static final String MIMETYPE_UNDEFINED = "mimetype/undefined"; // for create new document
    /**
     * Static lock for the static drawPage cache below, shared by every engine instance. drawPage
     * takes it inside the document lock, and dropDocument takes it alone to clear the cache.
     */
    private static Object drawPageMutex = new Object();

    // callbacks methods to host
    private CMBDocumentEngineCallbacks callbacks;
    // properties to configure engine.  These are set from the control
    private Properties properties;
    // indicates if engine is initialized
    boolean initialized;
    // if true then part streams are kept in memory
    boolean useMemory;
    // annotation services for this engine
    CMBAnnotationServices annotationServices;
    
    // if true then use the new drawPage method
    boolean useDrawPage;
    // if true then the annotation position may be derived from a tag value in the TIFF image itself.
	boolean useMSTechAnnotationPosition;

    /**
     * Dpi (dots per inch, or resolution) for the text docuemnt when it is rendered to an image.
     */
    private int textDPI = 192;

    // the following static fields remain from the last drawPage.
    // Best thought of as a cache for the last drawPage

    static Snowbnd drawPageSnowbnd; // engine from last draw page
    /**
     * Mime type the cached Snowbnd was configured for; a part of another type, compared ignoring
     * case, makes drawPage build a new one.
     */
    static String drawPageMimetype;
    /**
     * Ratio from full page pixels to the pixels of the cached decoded bitmap, multiplied by 96 /
     * 200 for PDF or by 96 / textDPI for text. drawPage divides display coordinates by it to find
     * the crop rectangle.
     */
    static double drawPageAdjustFactor;
    static SnowPart lastDrawnPart; // part from last the last draw page
    static int lastDrawnPageNumber; // part from last the last draw page
    static boolean lastDrawnPageInverted; // indicates if last draw page was drawn inverted

    /**
     * Per-document state handed to the host as an opaque handle by loadDocument and
     * createDocument; every method taking hDocument or a page reaches it by casting. Its monitor
     * serializes loading, metadata reads, drawing and writing for the document.
     */
    private class SnowDocument {
        String mimeType; // document mimetype
        CMBAnnotationSet annotationSet; // annotation set passed in
        /**
         * Total pages across all parts, 0 until getNumberOfPages counts them. deletePages,
         * copyPage and movePage then adjust it directly without recounting.
         */
        int pageCount; // document page count
        Object pageCountLock = new Object(); // used to ensure page count is loaded by single thread
        /**
         * One entry per stored part, in part order; empty for a document from createDocument.
         */
        SnowPart[] parts;
        /**
         * Keys are 1-based Integer positions in the current page order, and values are SnowPage
         * objects. After edits a key no longer has to equal the page's originalPageNumber.
         */
        Hashtable loadedPages = new Hashtable(); // hash table of loaded pages
        boolean allPagesLoaded; // indicates that all pages have been loaded at least once.  Use for paging optimization
        int lastDrawnPage;
        Snowbnd lastDrawnPageSnowbnd;

        public String toString() {
            return super.toString() + " {" //$NON-NLS-1$
            + "mimeType: " + mimeType //$NON-NLS-1$
            + " annotationSet: " + annotationSet //$NON-NLS-1$
            + " pageCount: " + pageCount //$NON-NLS-1$
            + " parts: " + parts //$NON-NLS-1$
            + " allPagesLoaded: " + allPagesLoaded //$NON-NLS-1$
            + " lastDrawnPage: " + lastDrawnPage //$NON-NLS-1$
            + " lastDrawnPageSnowbnd: " + lastDrawnPageSnowbnd //$NON-NLS-1$
            + "}"; //$NON-NLS-1$
        }
    }

    /**
     * One stored part of a document. Only part 0 receives content from loadDocument; the others
     * start with null content and size -1, and getData pulls their content, size, mime type and
     * encoding from the callbacks on first use. Page numbers inside a part are 1-based.
     */
    private class SnowPart {
        SnowDocument document;// document this is part of
        int partNumber; // sequential part number
        private Object partContent; // part content converted to object
        private int partSize; // could be -1 for URL
        private String partMimeType;
        private String partEncoding; // null if not 'text/plain'
        /**
         * Random-access reader over the content, built once by getData and released by
         * dropDocument through dispose.
         */
        private PDataAccessInterface data; // to read the part content
        /**
         * Cached page count; 0 means not known yet, so getPageCount asks again.
         */
        private int pageCount; // page count for this part

        public SnowPart(SnowDocument document, int partNumber, Object partContent, int partStreamSize, String partMimeType, String partEncoding) {
            this.document = document;
            this.partNumber = partNumber;
            this.partContent = partContent;
            this.partSize = partStreamSize;
            this.partMimeType = partMimeType;
            this.partEncoding = partEncoding;
        }

        /**
         * get the number of pages in this part of a document
         */
        public int getPageCount() {
            // Asks the host callbacks first and falls back to counting pages with Snowbound only
            // when they also report 0; the result is cached in pageCount. A part whose count
            // really is 0 is therefore asked again on each call. Example: a callback answer of 12
            // is stored, and later calls return 12 without reading the content.
            if (pageCount == 0) {
                pageCount = callbacks.getPartPageCount(document, partNumber);
                if (pageCount == 0) {
                    DataInputStream dataStream = new DataInputStream(getData().getInputStream());
                    Snowbnd snowbnd = newSnowbnd(partMimeType);
                    // Snowbound returns the page count or a negative code on failure. -1 is mapped
                    // to OutOfMemoryError and every other negative code to
                    // CMBDocumentEngineException with a localized message.
                    int rc = snowbnd.IMGLOW_get_pages(dataStream);
                    if (rc < 0) {
                        if (isOutOfMemoryRC(rc)) {
                            throw new OutOfMemoryError(getMessageForSnowRC(rc));
                        } else {
                            throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                        }
                    } else {
                        pageCount = rc;
                    }
                    snowbnd.finalize();
                }
            }
            return pageCount;
        }

        /**
         * get the part.  This routine handles reading the part through the callbacks object that breaks dependency with
         * the host application
         */
        public synchronized PDataAccessInterface getData() {
            // Synchronized on the part so that concurrent callers build the data reader only once.
            // Text content is first rewritten as UTF-8 bytes, matching the UTF-8 mode newSnowbnd
            // turns on for text/plain, and partSize is updated to the new byte length. The reader
            // depends on the content: a URL gets PHttpContentAccess, a stream of unknown size gets
            // PSimpleStreamAccess, and a sized stream gets PFastStreamAccess.
            if (data == null) {
                try {
                    // Content is null only for parts after the first. The host supplies the
                    // content, size and encoding, and writes the part's mime type into the
                    // StringBuffer passed as an out-parameter.
                    if (partContent == null) {
                        StringBuffer partMimeTypeBuffer = new StringBuffer();
                        partContent = callbacks.getPart(document, partNumber, partMimeTypeBuffer);
                        partSize = callbacks.getPartSize(document, partNumber);
                        partMimeType = partMimeTypeBuffer.toString();
                        partEncoding = callbacks.getPartEncoding(document, partNumber);
                    }
                    // The mime type comparison is exact and case-sensitive, so other spellings of
                    // the text type skip the UTF-8 conversion.
                    if (partMimeType.equals("text/plain")) { //$NON-NLS-1$
                        if (partEncoding == null) {
                            // With no declared encoding, the bytes are decoded with the platform
                            // default charset and then re-encoded as UTF-8. Example: with a
                            // default of ISO-8859-1, byte 0xE9 becomes the two UTF-8 bytes C3 A9,
                            // and partSize grows by one.
                            String partText = new String(getContentBytes(partContent));
                            byte[] partTextBytes = partText.getBytes("UTF-8"); //$NON-NLS-1$
                            partContent = new ByteArrayInputStream(partTextBytes);
                            partSize = partTextBytes.length;

                        } else if (!partEncoding.equals("UTF-8")) { //$NON-NLS-1$
                            // With a declared encoding other than UTF-8, the content is read fully
                            // into memory, decoded with that charset and re-encoded as UTF-8.
                            // Content already declared as UTF-8 is used as is.
                            byte[] streamBytes = getContentBytes(partContent); // re-use partContent as InputStream
                            // content starting with the UTF-8 byte order mark (EF BB BF) is read as UTF-8
                            if (streamBytes.length > 3 && streamBytes[0] == (byte) 0xEF
                                    && streamBytes[1] == (byte) 0xBB && streamBytes[2] == (byte) 0xBF) {
                                // The test needs more than three bytes, so content that is nothing
                                // but the byte order mark keeps its declared encoding. When the
                                // encoding does switch, the mark itself stays in the decoded text.
                                partEncoding = "UTF-8"; //$NON-NLS-1$
                            }

                            String partText = new String(streamBytes, partEncoding);
                            byte[] partTextBytes = partText.getBytes("UTF-8"); //$NON-NLS-1$
                            partContent = new ByteArrayInputStream(partTextBytes);
                            partSize = partTextBytes.length;
                        }
                    }
                    // URL content is read through PHttpContentAccess; partSize may still be -1 at
                    // this point.
                    if (partContent instanceof URL) {
                        data = new PHttpContentAccess((URL) partContent, partSize);
                    } else {
                        InputStream partStream = (InputStream) partContent;
                        // A size of 0 or less means unknown. PSimpleStreamAccess works the size
                        // out, and the result is saved in partSize.
                        if (partSize <= 0) {
                            data = new PSimpleStreamAccess(partStream);
                            // Save size so that if we have to re-open it we don't have to recalculate the size
                            partSize = ((PSimpleStreamAccess) data).getSize();
                        } else {
                            // Reads the useMemory property into the engine-wide useMemory field as
                            // a side effect. writePage later reads that field to choose between
                            // saving in memory and saving through a temp file.
                            useMemory = Boolean.valueOf(properties.getProperty(USE_MEMORY_PROPERTY, "false")).booleanValue(); //$NON-NLS-1$
                            data = new PFastStreamAccess(partStream, partSize, useMemory);
                        }
                    }
                    // partContent is kept, since the original part content may be needed again
                } catch (IOException e) {
                    // The IOException is wrapped in CMBDocumentEngineException, which is
                    // unchecked, since getData declares no throws clause. data stays null, so the
                    // next call tries again.
                    throw new CMBDocumentEngineException(PViewerUtilities.getMessage("DocumentEngine.errorReadingPart"), e); //$NON-NLS-1$
                }
            }
            return data;
        }

        public String getMimeType() {
            return partMimeType;
        }

        public String toString() {
            return super.toString() + " {" //$NON-NLS-1$
            + "partNumber: " + partNumber //$NON-NLS-1$
            + " partContent: " + partContent //$NON-NLS-1$
            + " partStreamSize: " + partSize //$NON-NLS-1$
            + " partMimeType: " + partMimeType //$NON-NLS-1$
            + " partEncoding: " + partEncoding //$NON-NLS-1$
            + " data: " + data //$NON-NLS-1$
            + " pageCount: " + pageCount //$NON-NLS-1$
            + "}"; //$NON-NLS-1$
        }

        /**
         * Reads all remaining content into memory and closes the source; a URL is opened fresh.
         * The output buffer starts at the larger of available() and 1 MiB.
         */
        private byte[] getContentBytes(Object inputContent) throws IOException {
            InputStream inputStream;

            if (inputContent instanceof URL) {
                inputStream = ((URL) inputContent).openStream();
            } else {
                inputStream = (InputStream) inputContent;
            }
            BufferedInputStream instream = new BufferedInputStream(inputStream);
            ByteArrayOutputStream outstream = new ByteArrayOutputStream(Math.max(instream.available(), 1048576));

            int c = 0;
            // Each pass copies whatever available() reports, then blocks on a single read() to
            // learn whether more follows. That byte is kept, and -1 ends the loop. Example: a
            // 10-byte stream that reports 4 available copies 4 bytes, reads the 5th, and continues
            // until read() returns -1.
            while (c != -1) {
                int len = instream.available();
                byte[] bytes = new byte[len];
                instream.read(bytes);
                outstream.write(bytes);
                c = instream.read();
                if (c != -1)
                    outstream.write(c);
            }
            inputStream.close();
            return outstream.toByteArray();
        }

    }

    /**
     * Per-page handle returned by loadPage and cached in loadedPages. Size, resolution and depth
     * start at 0 and are filled in by retrievePageMetaData on first use. Rotation and redactions
     * are edits that drawing and writing apply. Cloneable lets copyPage duplicate the handle.
     */
    private class SnowPage implements Cloneable {
        SnowDocument document; // parent document

        // flag to guarantee that isPageValid
        // is not called more than once during
        // application run
        boolean validated;
        // this field is used to store the result
        // of isPageValid call.
        // true: isPageValid was called and the page was valid
        // false: isPageValid was called and the page was invalid
        // OR isPageValid was never called.
        boolean valid;

        /**
         * 1-based number of the page across all parts at load time. It is kept through page moves
         * and copies, and it selects both the part to decode and the annotations to draw.
         */
        int originalPageNumber; // original page number within full document page set.
        // with Snowbound, PDF page 1 and page 2 is requested via decompress with 0 and 1
        // The following initialize to 0 and the call to retrievePageMetaData will set the values.

        int widthPixels, heightPixels; // actual page width and height in pixels relative to the original document
        /**
         * Resolutions in dots per inch as read from the page. They are replaced by DEFAULT_DPI
         * when 1 or less, and forced to DEFAULT_DPI for PDF and text.
         */
        int xResolution, yResolution; // document resolution in x and y directions
        /**
         * Color depth. It is 0 until the metadata is read, and 24 when Snowbound reports 0.
         */
        int bitsPerPixel;
        /**
         * Value of the TIFF ResolutionUnit tag (1 none, 2 inch, 3 centimeter in the TIFF
         * standard), read only for image/tiff; 0 for other types.
         */
        int resolutionUnit;

        /**
         * Degrees set by rotatePage, kept at 0, 90, 180 or 270. At 90 or 270 the width, height and
         * resolution getters swap their axes, and drawing and writing add this value to the view
         * rotation.
         */
        int permanentRotation; // permanent page rotation
        /**
         * Rectangles added by redactPage, in page coordinates at scale 1. Each is filled black
         * over the page before annotations are drawn.
         */
        ArrayList redactions = new ArrayList(); // list of redactions

        /**
         * get the document part containing the page
         */
        public SnowPart getPart() {
            // Finds the part by a running total of page counts, which may count earlier parts
            // along the way. Example: with parts of 3 and 5 pages and page 5, the total after part
            // 0 is 3, which is too small; after part 1 it is 8, so part 1 is returned. A single
            // part is returned without counting.
            if (document.parts.length == 1) {
                return document.parts[0];
            }

            int pageCountSoFar = 0;
            for (int i = 0; i < document.parts.length; i++) {
                pageCountSoFar += document.parts[i].getPageCount();
                if (originalPageNumber <= pageCountSoFar) {
                    return document.parts[i];
                }
            }
            return null; // should never happen because page would come from a good part
        }

        /**
         * This routine extracts the page from the input stream and returns it as a byte array. The extracted page is
         * also saved to a temp file.
         */
        public byte[] getData() throws IOException {
            // Extracts the page bytes with Snowbound, using the 0-based index within the part.
            // Every call also writes the bytes to a new temp file.
            Snowbnd snowObject = newSnowbnd(document.mimeType);
            DataInputStream dataStream = new DataInputStream(getPart().getData().getInputStream());
            int[] error = new int[1];
            error[0] = 0;
            // Snowbound page indexes are 0-based, while part page numbers are 1-based; every
            // Snowbound call in this class subtracts one.
            int pageIndex = getPartPageNumber() - 1;
            byte[] extractedPage = snowObject.IMGLOW_extract_page(dataStream, pageIndex, error);

            // a little extra debugging code into a temp file just to see what we get
            File tempFile = File.createTempFile("cmbviewpage", ".pdf");//$NON-NLS-1$ //$NON-NLS-2$
            saveFileBytes(extractedPage, tempFile);
            tempFile.delete();

            return extractedPage;
        }

        /**
         * get the page number for this page within it's document part (as opposed to within all of the document parts)
         */
        public int getPartPageNumber() {
            // Subtracts the pages of all earlier parts from the document-wide number. Example:
            // with parts of 3 and 5 pages and page 5, 5 is not within 3, so the total moves to 3;
            // 5 is within 3 + 5, giving 5 - 3 = 2.
            if (document.parts.length == 1) {
                return originalPageNumber;
            }

            int pageCountSoFar = 0;
            for (int i = 0; i < document.parts.length; i++) {
                int partPageCount = document.parts[i].getPageCount();
                if (originalPageNumber <= (pageCountSoFar + partPageCount)) {
                    return originalPageNumber - pageCountSoFar;
                }
                pageCountSoFar += partPageCount;
            }
            return originalPageNumber - pageCountSoFar; // should never happen because page would come from a good part
        }

        /**
         * Shallow copy from Object.clone: the copy shares the document reference and the
         * redactions list with the original.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                // this should never happen
                // SnowPage implements Cloneable
                return null;
            }
        }

        public String toString() {
            return super.toString() + " {" //$NON-NLS-1$
            + "validated: " + validated //$NON-NLS-1$
            + " valid: " + valid //$NON-NLS-1$
            + " originalPageNumber: " + originalPageNumber //$NON-NLS-1$
            + "widthPixelse: " + widthPixels //$NON-NLS-1$
            + "heightPixels: " + heightPixels //$NON-NLS-1$
            + "xResolution: " + xResolution //$NON-NLS-1$
            + "yResolution: " + yResolution //$NON-NLS-1$
            + "bitsPerPixel: " + bitsPerPixel //$NON-NLS-1$
            + "permanentRotation: " + permanentRotation //$NON-NLS-1$
            + "redactions: " + redactions //$NON-NLS-1$
            + "}"; //$NON-NLS-1$
        }
    }

    /**
     * CMBLetter with a constructor that takes all box values at once. parseTextBlock builds one
     * for each character and for each inserted space.
     */
    public static class TagLetter extends CMBLetter {
        public TagLetter() {
            super();
        }

        public TagLetter(short left, short top, short width, short height, short baseline, short capHeight, char code) {
            super();
            super.setLeft(left);
            super.setTop(top);
            super.setWidth(width);
            super.setHeight(height);
            super.setBaseline(baseline);
            super.setCapheight(capHeight);
            super.setCode(code);
        }
    }

    /**
     * initialize engine
     */
    public void initialize(CMBDocumentEngineCallbacks callbacks, Properties properties) {
        // Stores the host callbacks and properties that every later call relies on, reads the
        // drawing options, and creates the annotation services with callbacks that store nothing.
        this.callbacks = callbacks;
        this.properties = properties;
        // useDrawPage defaults to true, so hosts use drawPage unless the property says otherwise.
        // useMSTechAnnotationPosition defaults to false; when on, it adds TIFF flag bits in
        // getAnnotationPosition.
        this.useDrawPage = Boolean.valueOf(properties.getProperty("useDrawPage", "true")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$; defaults to true
        this.useMSTechAnnotationPosition = Boolean.valueOf(properties.getProperty("useMSTechAnnotationPosition", "false")).booleanValue();
        annotationServices = new CMBAnnotationServices(new AnnotationServicesCallbacks(), properties);
        initialized = true;
        trace(null, "Initialized."); //$NON-NLS-1$
    }

    /**
     * terminate engine
     */
    public void terminate() {
        // Stops the annotation services and marks the engine uninitialized; loaded documents are
        // not dropped here.
        this.annotationServices.terminate();
        initialized = false;
        trace(null, "Terminated."); //$NON-NLS-1$
    }

    /**
     * indicates if engine initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * indicates if a document of the given mime type can be loaded
     */
    public boolean canLoadDocument(String mimeType) {
        // Matches the mime type exactly and case-sensitively against a fixed list. Any other
        // string, including other casings, gives false, and a null type throws
        // NullPointerException from equals.
        if (mimeType.equals("image/tiff")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/tif")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/gif")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/jpg")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/jpeg")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/jfif")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/bmp")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/cals")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/x-cals")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/png")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("application/vnd.ibm.modcap")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("application/pdf")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("application/afp")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("application/line")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("text/plain")) //$NON-NLS-1$
            return true;
        if (mimeType.equals("image/pcx") || mimeType.equals("image/x-pcx")) //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        if (mimeType.equals("image/dcx") || mimeType.equals("image/x-dcx")) //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        if (mimeType.equals("application/dicom")) //$NON-NLS-1$
            return true;
        return false;
    }

    /**
     * load document
     */
    public Object loadDocument(InputStream partStream, int numberOfParts, String partMimeType, String docMimeType, InputStream annotationStream,
            InputStream resourceStream) throws IOException {
        // Size -1 marks the stream size as unknown, so SnowPart.getData measures it with
        // PSimpleStreamAccess. Every loadDocument overload ends in _loadDocument.
        return _loadDocument(partStream, -1, numberOfParts, partMimeType, docMimeType, annotationStream, resourceStream, null);
    }

    /**
     * load document using specified encoding for 'text/plain'
     */
    public Object loadDocument(InputStream partStream, int numberOfParts, String partMimeType, String docMimeType, InputStream annotationStream,
            InputStream resourceStream, String firstPartEncoding) throws IOException {
        return _loadDocument(partStream, -1, numberOfParts, partMimeType, docMimeType, annotationStream, resourceStream, firstPartEncoding);
    }

    /**
     * load document with known input stream size
     */
    public Object loadDocument(InputStream partStream, int partStreamSize, int numberOfParts, String partMimeType, String docMimeType,
            InputStream annotationStream, InputStream resourceStream) throws IOException {
        // The given size lets getData use PFastStreamAccess; a size of 0 or less is still treated
        // as unknown.
        return _loadDocument(partStream, partStreamSize, numberOfParts, partMimeType, docMimeType, annotationStream, resourceStream, null);
    }

    /**
     * load document with known input stream size an specified encoding for 'text/plain'
     */
    public Object loadDocument(InputStream partStream, int partStreamSize, int numberOfParts, String partMimeType, String docMimeType,
            InputStream annotationStream, InputStream resourceStream, String firstPartEncoding) throws IOException {
        return _loadDocument(partStream, partStreamSize, numberOfParts, partMimeType, docMimeType, annotationStream, resourceStream, firstPartEncoding);
    }

    /**
     * load document from a URL
     */
    public Object loadDocument(URL partURL, int partSize, int numberOfParts, String partMimeType, String docMimeType, InputStream annotationStream,
            InputStream resourceStream, String partEncoding) throws IOException {
        // The URL is opened lazily: through PHttpContentAccess for page access, or through
        // URL.openStream when text has to be re-encoded.
        return _loadDocument(partURL, partSize, numberOfParts, partMimeType, docMimeType, annotationStream, resourceStream, partEncoding);
    }

    /**
     * load document from generic document part content
     */
    private Object _loadDocument(Object partContent, int partStreamSize, int numberOfParts, String partMimeType, String docMimeType,
            InputStream annotationStream, InputStream resourceStream, String firstPartEncoding) throws IOException {
        // Builds the handle without reading any content. Parts, page count and page metadata are
        // all resolved later on demand; only annotations are parsed here.
        SnowDocument document = new SnowDocument();

        trace(document, "loadDocument invoked"); //$NON-NLS-1$
        // all mimetypes are standard
        document.mimeType = docMimeType;

        // initialize document
        document.parts = new SnowPart[numberOfParts];

        // initialize the parts
        for (int i = 0; i < document.parts.length; i++) {
            // Part 0 takes the caller's content. The other parts get null content and size -1, so
            // getData fetches them from the callbacks.
            if (i == 0) {
                document.parts[i] = new SnowPart(document, i, partContent, partStreamSize, partMimeType, firstPartEncoding);
            } else {
                document.parts[i] = new SnowPart(document, i, null, -1, null, null);
            }
        }

        // load annotations
        if (annotationStream != null) {
            try {
                // The annotation stream is always parsed with the fixed mime type string given
                // here, whatever the document type. getAnnotationPosition is evaluated first as an
                // argument; for types other than PDF it loads and validates page 1, which reads
                // part 0 before loadDocument returns. annotationSet is still null at that moment.
                document.annotationSet = annotationServices.loadAnnotationSet(annotationStream, "application/vnd.ibm.modcap", getAnnotationPosition(document), 1, 1); //$NON-NLS-1$
            } catch (Exception e) {
                // Any failure while parsing, checked or unchecked, becomes a
                // CMBDocumentEngineException.
                throw new CMBDocumentEngineException(PViewerUtilities.getMessage("SnowboundEngine.problemParsingAnnotations"), e); //$NON-NLS-1$
            }
        }

        trace(document, "loadDocument completed."); //$NON-NLS-1$

        return document;
    }

    /**
     * This routine creates a new snowbnd object and sets essential parameters.
     * 
     * @param mimeType The Mimetype of the document being used.
     * 
     * @return The newly created SnowBnd object.
     */
    private Snowbnd newSnowbnd(String mimeType) {
        // Each call returns a new Snowbnd that the caller owns and releases with finalize. Both
        // resolutions start at DEFAULT_DPI, PDF and PCL input are rasterized at fixed settings,
        // and an overlay path is passed on when that property is set. This method reads
        // properties, so initialize must have run.
        Snowbnd snowbnd = new Snowbnd();

        snowbnd.setXdpi(DEFAULT_DPI);
        snowbnd.setYdpi(DEFAULT_DPI);

        // Plain text is rendered with UTF-8 input and a layout taken from properties; inch values
        // are sent to Snowbound in thousandths. Example: pageWidth 8.5 becomes 8500. This branch
        // also stores textDPI in the engine field, which drawPage later uses to scale text
        // bitmaps.
        if (mimeType != null && mimeType.equals("text/plain")) { //$NON-NLS-1$
            snowbnd.IMGLOW_set_UTF_8(1);

            textDPI = Integer.parseInt(properties.getProperty("textDPI", "192")); //default is 192 //$NON-NLS-1$ //$NON-NLS-2$
            int pageWidth = (int) (Float.parseFloat(properties.getProperty("pageWidth", "8.5")) * 1000); //default is 8.5 //$NON-NLS-1$ //$NON-NLS-2$
            int pageHeight = (int) (Float.parseFloat(properties.getProperty("pageHeight", "11.")) * 1000); //default is 11 //$NON-NLS-1$ //$NON-NLS-2$
            int leftMargin = (int) (Float.parseFloat(properties.getProperty("leftMargin", ".5")) * 1000); //default is 500 //$NON-NLS-1$ //$NON-NLS-2$
            int rightMargin = (int) (Float.parseFloat(properties.getProperty("rightMargin", ".490")) * 1000); //default is 490 //$NON-NLS-1$ //$NON-NLS-2$
            int topMargin = (int) (Float.parseFloat(properties.getProperty("topMargin", ".167")) * 1000); //default is 167 //$NON-NLS-1$ //$NON-NLS-2$
            int bottomMargin = (int) (Float.parseFloat(properties.getProperty("bottomMargin", ".167")) * 1000); //default is 167 //$NON-NLS-1$ //$NON-NLS-2$

            String fontName = properties.getProperty("fontName", "Monospaced"); //$NON-NLS-1$ //$NON-NLS-2$

            int fontHeight = Integer.parseInt(properties.getProperty("fontHeight", "30")); //$NON-NLS-1$ //$NON-NLS-2$
            boolean bold = Boolean.valueOf(properties.getProperty("fontBold", "true")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$
            boolean italic = Boolean.valueOf(properties.getProperty("fontItalic", "false")).booleanValue(); //$NON-NLS-1$ //$NON-NLS-2$

            // Spacing values are given at 96 dpi and scaled to textDPI. Example: lineSpacing 10.0
            // at a textDPI of 192 gives 10 / 96 × 192 = 20, and a characterSpacing of 0 stays 0.
            int lineSpacing = (int) (Float.parseFloat(properties.getProperty("lineSpacing", "10.0")) / 96.0 * textDPI); //$NON-NLS-1$ //$NON-NLS-2$

            double characterSpacing = (Float.parseFloat(properties.getProperty("characterSpacing", "0")) / 96.0) * textDPI; //$NON-NLS-1$ //$NON-NLS-2$

            int charactersPerLine = Integer.parseInt(properties.getProperty("charactersPerLine", "80")); //default is 80 //$NON-NLS-1$ //$NON-NLS-2$
            int linesPerPage = Integer.parseInt(properties.getProperty("linesPerPage", "59")); //default is 59 //$NON-NLS-1$ //$NON-NLS-2$

            int spacesForTab = Integer.parseInt(properties.getProperty("spacesForTab", "8")); //default is 8 //$NON-NLS-1$ //$NON-NLS-2$
            snowbnd.IMGLOW_set_ascii_attributes(textDPI, textDPI, leftMargin, rightMargin, topMargin, bottomMargin, spacesForTab, pageWidth, pageHeight,
                    fontHeight, charactersPerLine, linesPerPage, bold, italic, fontName, lineSpacing, characterSpacing);
        } else {
            snowbnd.IMGLOW_set_UTF_8(0);
        }

        // PDF input is rasterized at PDF_DPI with PDF_PIXEL_DEPTH bits, and PCL input at 200 dpi
        // and 24 bits. getPageImage lowers the PDF resolution on its own Snowbnd when it decodes
        // at a reduced size.
        snowbnd.IMGLOW_set_pdf_input(PDF_DPI, PDF_PIXEL_DEPTH);
        snowbnd.IMGLOW_set_pcl_input(200, 24);

        // The overlay path is passed only when the property exists; otherwise none is set.
        if (properties.getProperty(OVERLAY_PATH_PROPERTY) != null) {
            snowbnd.IMGLOW_set_overlay_path(properties.getProperty(OVERLAY_PATH_PROPERTY));
        }
        snowbnd.PrintStack = false;
        return snowbnd;
    }

    /*
     * Scans the first IFD of a TIFF image for an XRes Resolution Tag and, if found, returns its value.
     */
    private int getXResFieldValue(Object hDocument, boolean isBigEndian) throws IOException {

        // Reads the XResolution value straight from the first image file directory of part 0, in
        // the given byte order, and returns numerator / denominator truncated. The result is 0
        // when the denominator is 0 and -1 when the tag is absent. The shared reader's byte order
        // is switched for the scan and restored before returning. Example: a RATIONAL of 300/1
        // gives 300, and 145/2 gives 72.
        SnowDocument document = (SnowDocument) hDocument;
        boolean saveOrder = document.parts[0].getData().getBigEndian();
        document.parts[0].getData().setBigEndian(isBigEndian);

        // Bytes 4 to 7 of a TIFF header hold the offset of the first directory, which starts with
        // a 2-byte entry count. Each 12-byte entry holds a tag, a type, a count, and a value or
        // value offset at byte 8 of the entry.
        int offset = document.parts[0].getData().getInt(4); // offset of IFD0
        int count = document.parts[0].getData().getShort(offset); // number of entries in IFD0
        offset += 2;

        int xres = -1;
        int fieldTag;
        int fieldType;
        int fieldValOffset;

        for (int i = 0; i < count; i++) {
            fieldTag = document.parts[0].getData().getShort(offset);
            fieldType = document.parts[0].getData().getShort(offset + 2);
            fieldValOffset = document.parts[0].getData().getInt(offset + 8);

            // Tag 282 is XResolution, and type 5 is RATIONAL: two 4-byte integers at the value
            // offset. An XResolution entry of any other type leaves xres at -1.
            if ((fieldTag == 282) && (fieldType == 5)) { // XRes tag and value type is TIFF_RATIONAL
                int num = document.parts[0].getData().getInt(fieldValOffset);
                int den = document.parts[0].getData().getInt(fieldValOffset + 4);
                xres = (den != 0) ? num / den : 0;
            }

            offset += 12;
        }

        document.parts[0].getData().setBigEndian(saveOrder);
        return xres;
    }

    /**
     * Reads one RATIONAL at offset and reports whether numerator / denominator truncates to 0; a
     * zero denominator also counts as 0. Example: 1/3 gives 0, so the result is true, while 300/1
     * gives false. The reader's byte order is set for the read and restored afterwards.
     */
    private boolean isVCResZero(Object hDocument, int offset) throws IOException {

        SnowDocument document = (SnowDocument) hDocument;
        boolean saveOrder = document.parts[0].getData().getBigEndian();
        document.parts[0].getData().setBigEndian(false);

        int vcNum = document.parts[0].getData().getInt(offset);
        int vcDen = document.parts[0].getData().getInt(offset + 4);
        int vcRes = (vcDen != 0) ? vcNum / vcDen : 0;

        document.parts[0].getData().setBigEndian(saveOrder);

        if (vcRes == 0) {
            return true;
        }
        return false;

    }

    /**
     * Scans the first directory in big-endian order. Returns true when an XResolution or
     * YResolution RATIONAL evaluates to 0, or when there is no XResolution entry at all.
     * getAnnotationPosition calls it only for files whose first byte is not 'I'.
     */
    private boolean isVCResZero(Object hDocument) throws IOException {

        SnowDocument document = (SnowDocument) hDocument;
        boolean saveOrder = document.parts[0].getData().getBigEndian();
        document.parts[0].getData().setBigEndian(true);

        boolean vcResZero = false;
        int offset = document.parts[0].getData().getInt(4); // offset of IFD0
        int count = document.parts[0].getData().getShort(offset); // number of entries in IFD0
        offset += 2;

        int fieldTag;
        int fieldType;
        int fieldValOffset;
        boolean vcres;
        boolean xrestagFound = false;

        for (int i = 0; i < count; i++) {
            fieldTag = document.parts[0].getData().getShort(offset);
            fieldType = document.parts[0].getData().getShort(offset + 2);
            fieldValOffset = document.parts[0].getData().getInt(offset + 8);

            if (fieldTag == 282) {
                xrestagFound = true;
                if (fieldType == 5) { // XRes tag and value type is TIFF_RATIONAL
                    vcres = isVCResZero(hDocument, fieldValOffset);
                    if (vcres) {
                        vcResZero = true;
                    }
                }
            } else if (fieldTag == 283) { // YRes tag
                if (fieldType == 5) { // value type is TIFF_RATIONAL
                    vcres = isVCResZero(hDocument, fieldValOffset);
                    if (vcres) {
                        vcResZero = true;
                    }
                }
            }

            offset += 12;
        }

        document.parts[0].getData().setBigEndian(saveOrder);

        if (!xrestagFound) {
            vcResZero = true;
        }
        return vcResZero;
    }

    /**
     * We will plaace annotation at the right hand side of the page.
     */
    public int getAnnotationPosition(Object hDocument) {
        // Computes the annotation position passed to loadAnnotationSet from the document type and
        // the x resolution of page 1. PDF gets a fixed value. The fallback is 1400 when page 1
        // cannot be loaded, is invalid, or an IOException occurs while reading TIFF tags. Most
        // types use 7 × x resolution, so a 200 dpi BMP gives 1400; the afp and modcap types use
        // 6.93 × resolution, so 240 dpi gives 1663.
        SnowDocument document = (SnowDocument) hDocument;
        if (document.mimeType.equals("application/pdf")) { //$NON-NLS-1$
            return 1390;
        }

        try {
            // loadPage caches page 1 in loadedPages as a side effect, and getPageXResolution then
            // reads its metadata.
            SnowPage page = (SnowPage) loadPage(hDocument, 1);
            if (page == null || !isPageValid(page)) {
                return 1400;
            }
            int xresolution = getPageXResolution(page);

            String mimeType = document.mimeType;
            if (mimeType.equals("image/gif")) //$NON-NLS-1$
                return 685;
            else if (mimeType.equals("image/jpeg") || mimeType.equals("image/jpg")) //$NON-NLS-1$ //$NON-NLS-2$
                return 7 * xresolution;
            else if (mimeType.equals("image/tiff") || mimeType.equals("image/tif")) { //$NON-NLS-1$ //$NON-NLS-2$
                // With this option on, flag bits 24 to 27 are added to 7 × resolution. They stay
                // clear of that product while the resolution is at most 2,396,745, since 7 ×
                // 2,396,745 = 16,777,215 is below 0x01000000.
                if (this.useMSTechAnnotationPosition) {
                    // the position may carry flags derived from the TIFF resolution tags
                    int TIFF_POS_SAFETAGS = 0x08000000;
                    int TIFF_POS_INCHES = 0x10000000;
                    int TIFF_POS_SUPRESSTAGS = 0x04000000;
                    int TIFF_POS_INCHESOFFSET = 0x02000000;
                    int TIFF_POS_CMTOFFSET = 0x01000000;

                    int mask = 0;
                    int resUnit = getResolutionUnit(page);
                    // getByteOrder gives 2 for any first byte other than 'I', 1 for 'I', and 0
                    // when the read fails; only 2 takes the big-endian path.
                    int byteOrder = getByteOrder(hDocument);

                    if (byteOrder == 2) { // Motorola
                        // With unit 2 (inch), Snowbound's resolution is kept. With any other unit
                        // the resolution is re-read from the raw tag, which yields -1 when the tag
                        // is absent.
                        if (resUnit == 2) {
                        } // ignore other resolution code
                        else {
                            xresolution = getXResFieldValue(hDocument, byteOrder == 2);
                        }

                        // check for zero resolution values
                        boolean vcResZero = isVCResZero(hDocument);

                        // Unit 1 (no unit) sets the suppress flag when a resolution is zero or
                        // XResolution is missing, and the offset flag otherwise. Other units set
                        // the inches-offset flag only for zero or missing resolutions.
                        if (resUnit == 1) {
                            if (vcResZero) {
                                mask |= TIFF_POS_SUPRESSTAGS;
                            } else {
                                mask |= TIFF_POS_CMTOFFSET;
                            }
                        } else {
                            if (vcResZero || xresolution < 0) {
                                mask |= TIFF_POS_INCHESOFFSET; // Xres fields not found or it's too small
                            }
                        }
                    } else {
                        // Little-endian files always re-read the raw XResolution tag, and set only
                        // the offset flag, for unit 1.
                        xresolution = getXResFieldValue(hDocument, byteOrder == 2);
                        if (resUnit == 1) {
                            mask |= TIFF_POS_CMTOFFSET;
                        }
                    }

                    // Unit 3 (centimeter) adds the safe-tags flag. Otherwise a resolution of
                    // exactly 0 adds the inches flag and falls back to DEFAULT_DPI. Example: a
                    // little-endian TIFF with unit 2 and XResolution 300/1 returns 2100; a
                    // big-endian one with unit 1 and 200/1 returns 1400 + 0x01000000 = 16,778,616.
                    if (resUnit == 3) {
                        mask |= TIFF_POS_SAFETAGS;
                    } else if (xresolution == 0) {
                        mask |= TIFF_POS_INCHES;
                        xresolution = DEFAULT_DPI;
                    }

                    // A tag that is still missing (-1) counts as 0, which leaves only the flag
                    // bits.
                    if (xresolution < 0) {
                        xresolution = 0;
                    }

                    return 7 * xresolution + mask;
                } else {
                    return 7 * xresolution;
                }
            } else if (mimeType.equals("image/bmp")) { //$NON-NLS-1$
                return 7 * xresolution;
            } else if (mimeType.equals("application/afp") || mimeType.equals("application/vnd.ibm.modcap")) { //$NON-NLS-1$ //$NON-NLS-2$
                return (int) (6.93 * xresolution);
            } else if (mimeType.equals("application/pdf")) { //$NON-NLS-1$
                return 1390;
            } else
                return 7 * xresolution;
        } catch (IOException e) {
            // An IOException from the raw tag reads falls back to the same value used for a page
            // that cannot be loaded.
            return 1400;
        }
    }

    /*
     * notify document it will be dropped
     */
    public void dropDocument(Object hDocument) {
        // Releases each part's data reader and the annotation set. The static draw cache is
        // cleared whether or not it holds this document's part, so the next drawPage for any
        // document decodes again.
        SnowDocument document = (SnowDocument) hDocument;
        trace(document, "dropDocument called"); //$NON-NLS-1$

        // clean up the streams
        for (int i = 0; i < document.parts.length; i++) {
            if (document.parts[i] != null && document.parts[i].data != null)
                document.parts[i].data.dispose();
        }

        // release any annotations
        if (document.annotationSet != null)
            annotationServices.dropAnnotationSet(document.annotationSet);

        // reset the drawn cache
        synchronized (drawPageMutex) {
            drawPageSnowbnd = null;
            drawPageMimetype = null;
            lastDrawnPart = null;
            lastDrawnPageNumber = -1;
        }

        trace(document, "dropDocument completed"); //$NON-NLS-1$
    }

    /**
     * get page count
     */
    public int getNumberOfPages(Object hDocument) throws IOException {
        // Counts pages on demand. The unsynchronized check lets later callers skip the lock, and
        // the second check under pageCountLock stops two threads from both summing the parts. A
        // total of 0 is not cached and is counted again next time.
        SnowDocument document = (SnowDocument) hDocument;

        // the following solution allows load page count on demand on a multi-threaded system
        // it does not single out one thread to handle it and does not block other calls to getNumberofPages
        if (document.pageCount == 0) {
            synchronized (document.pageCountLock) {
                if (document.pageCount == 0) {
                    int pageCount = 0;
                    for (int i = 0; i < document.parts.length; i++) {
                        pageCount += document.parts[i].getPageCount();
                    }
                    document.pageCount = pageCount;
                }
            }
        }
        return document.pageCount;
    }

    /**
     * indicates if this MP engine can deal with multipart
     */
    public boolean canPaginate(String mimeType) {
        // Answers true for every mime type; pagination is done per page through loadPage.
        return true;
    }

    /**
     * load page object
     */
    public Object loadPage(Object hDocument, int pageNumber) throws IOException {
        // Returns the cached handle for a page number, or creates and validates a new one under
        // the document lock. Invalid pages, and pages of a document with no parts, return null and
        // are not cached, so they are checked again on the next call. After page edits the number
        // is a position in the current order.
        SnowDocument document = (SnowDocument) hDocument;
        trace(document, "loadPage started, page " + pageNumber); //$NON-NLS-1$

        Integer key = new Integer(pageNumber);
        SnowPage page;
        synchronized (document) {
            if (document.loadedPages.containsKey(key)) {
                page = (SnowPage) document.loadedPages.get(key);
            } else {
                if (document.parts.length == 0) {
                    return null;
                }
                page = new SnowPage();
                page.document = document;
                page.originalPageNumber = pageNumber;
                if (!isPageValid(page)) {
                    return null;
                }
                document.loadedPages.put(key, page);
            }
        }

        trace(document, "loadPage completed"); //$NON-NLS-1$
        return page;
    }

    /*
     * notify page will be dropped
     */
    public void dropPage(Object hPage) {
    }

    /**
     * canInvert indicates if a page can be inverted
     */
    public boolean canInvert(Object hPage, String mimeType) {
        // Inversion is always offered. drawPage toggles it on the cached bitmap, and getPageImage
        // applies it to a fresh one.
        return true;
    }

    /**
     * canEnhance indicates if a page can be enhanced
     */
    public boolean canEnhance(Object hPage, String mimeType) {
        // Enhancement is always offered; it sets the Snowbnd alias field to 4 when on and to 0
        // when off.
        return true;
    }

    /**
     * canProvidePageImage indicates if page can provide a rendered image
     */
    public boolean canProvidePageImage(String mimeType) {
        return true;
    }

    /**
     * canRotate indicates if page can be rotated
     */
    public boolean canRotate(Object hPage, String mimeType) {
        // Rotation is always offered. View rotation is applied at draw time, and permanent
        // rotation is set through rotatePage.
        return true;
    }

    /**
     * canBalancePage indicates if page can be balanced
     */
    public boolean canBalancePage(Object hPage) {
        return true;
    }

    /**
     * getWidth
     */
    public double getPageWidth(Object hPage) {
        // Returns the width in inches as pixels over resolution, reading the metadata first while
        // the width is still 0. At 90 or 270 degrees of permanent rotation the height is used, and
        // getPageXResolution then returns the y resolution, so the pair stays consistent. Example:
        // 2550 × 3300 pixels at 300 dpi gives 8.5, or 11.0 once rotated by 90.
        SnowPage page = (SnowPage) hPage;
        if (page.widthPixels == 0) {
            retrievePageMetaData(page);
        }
        if (page.permanentRotation == 90 || page.permanentRotation == 270)
            return ((double) page.heightPixels) / getPageXResolution(hPage);
        else
            return ((double) page.widthPixels) / getPageXResolution(hPage);

    }

    /**
     * Checks once whether the page exists in its part and caches the answer in valid and
     * validated. When the part's page count is already known, the part page number is compared
     * with it. Otherwise the page is decoded at 16 × 16 pixels, which is cheaper than a full
     * decode, and a return code of 0 means valid. Out-of-memory codes throw; any other error code
     * marks the page invalid.
     */
    public boolean isPageValid(Object hPage) {
        SnowPage page = (SnowPage) hPage;
        SnowPart part = page.getPart();
        // retrieve page meta data just once
        if (page.validated == false) {
            if (page.document.parts.length == 0) {
                page.valid = false;
                page.validated = true;
                return false;
            }

            // Reads the pageCount field rather than calling getPageCount, so an uncounted part is
            // not counted here.
            if (part.pageCount > 0) {
                page.valid = (part.getPageCount() >= page.getPartPageNumber());
            } else {
                Snowbnd snowbnd = newSnowbnd(part.getMimeType());
                DataInputStream dataStream = new DataInputStream(part.getData().getInputStream());
                // Use size 16 to avoid extra delays during
                // page validity check
                snowbnd.IMGLOW_set_decompsize(16, 16);
                int rc = snowbnd.IMG_decompress_bitmap(dataStream, page.getPartPageNumber() - 1);

                snowbnd.finalize();

                // throw OutOfMemoryError if rc indicates out of memory
                if (isOutOfMemoryRC(rc)) {
                    throw new OutOfMemoryError(getMessageForSnowRC(rc));
                }

                page.valid = (rc == 0);
            }
            page.validated = true;
        }
        return page.valid;
    }

    /**
     * getHeight
     */
    public double getPageHeight(Object hPage) {
        // Mirror of getPageWidth for the vertical axis: height pixels over y resolution, swapped
        // at 90 and 270 degrees. Example: 2550 × 3300 at 300 dpi gives 11.0, or 8.5 once rotated
        // by 90.
        SnowPage page = (SnowPage) hPage;
        if (page.heightPixels == 0) {
            retrievePageMetaData(page);
        }
        if (page.permanentRotation == 90 || page.permanentRotation == 270)
            return ((double) page.widthPixels) / getPageYResolution(hPage);
        else
            return ((double) page.heightPixels) / getPageYResolution(hPage);
    }

    /**
     * getXResolution
     */
    public int getPageXResolution(Object hPage) {
        // A zero x resolution marks unread metadata. retrievePageMetaData never leaves it at 0 on
        // success, because values of 1 or less become DEFAULT_DPI.
        SnowPage page = (SnowPage) hPage;
        if (page.xResolution == 0) {
            retrievePageMetaData(page);
        }
        if (page.permanentRotation == 90 || page.permanentRotation == 270)
            return page.yResolution;
        else
            return page.xResolution;
    }

    /**
     * getYResolution
     */
    public int getPageYResolution(Object hPage) {
        // Returns the x resolution at 90 and 270 degrees of permanent rotation. Example: a 300 ×
        // 200 dpi page reports 300 here once rotated.
        SnowPage page = (SnowPage) hPage;
        if (page.yResolution == 0) {
            retrievePageMetaData(page);
        }
        if (page.permanentRotation == 90 || page.permanentRotation == 270)
            return page.xResolution;
        else
            return page.yResolution;
    }

    /**
     * get the bits per pixel
     */
    private int getBitsPerPixel(Object hPage) {
        SnowPage page = (SnowPage) hPage;
        if (page.bitsPerPixel == 0) {
            retrievePageMetaData(page);
        }
        return page.bitsPerPixel;
    }

    /**
     * get the resolution unit
     */
    private int getResolutionUnit(Object hPage) {
        // Uses bitsPerPixel, not resolutionUnit, as the marker for unread metadata, because
        // resolutionUnit stays 0 for pages other than image/tiff even after reading.
        SnowPage page = (SnowPage) hPage;
        if (page.bitsPerPixel == 0) {
            retrievePageMetaData(page);
        }
        return page.resolutionUnit;
    }

    /**
     * get the byte order
     */
    private int getByteOrder(Object hDocument) {
        //    byte=01001001 test byte, get the byte order via the value of lower memory starting address
        //    ASCII= "I" = Intel format

        int byteOrder = 0;
        try {
            SnowDocument document = (SnowDocument) hDocument;
            // A TIFF file starts with 'II' for little-endian or 'MM' for big-endian, but only the
            // first byte is checked here. Any byte other than 'I', including those of non-TIFF
            // content, counts as big-endian. An IOException leaves 0.
            int firstByte = document.parts[0].getData().getByte(0);
            if (firstByte == (int) 'I')
                byteOrder = 1; // Intel
            else
                byteOrder = 2; // Motorola
        } catch (IOException e) {
        }
        return byteOrder;
    }

    /**
     * get the larger of the x and y resolutions
     */
    private int getMaxResolution(SnowPage page) {
        // drawPage and getPageImage size images at this single value on both axes. Example: 300 ×
        // 200 dpi gives 300.
        return Math.max(getPageXResolution(page), getPageYResolution(page));
    }

    /**
     * read the page size, resolution and color depth
     */
    private void retrievePageMetaData(SnowPage page) {

        // Fills in the size, resolution and depth of a page under the document lock. Text pages
        // get fixed values without decoding: 816 × 1056 pixels at 96 dpi and 1 bit. Other pages
        // ask Snowbound for file information, replace missing values with defaults, and convert
        // PDF sizes to DEFAULT_DPI. A negative code from the file information call throws, with -1
        // as OutOfMemoryError; a negative value from a getter throws CMBDocumentEngineException.
        SnowDocument document = page.document;
        synchronized (document) {
            // The test uses the document's mime type, not the part's.
            if (document.mimeType.equals("text/plain")) { //$NON-NLS-1$
                page.xResolution = DEFAULT_DPI;
                page.yResolution = DEFAULT_DPI;

                page.widthPixels = (int) Math.round(DEFAULT_PAGE_WIDTH * DEFAULT_DPI);
                page.heightPixels = (int) Math.round(DEFAULT_PAGE_HEIGHT * DEFAULT_DPI);
                page.bitsPerPixel = 1;
                return;
            }

            SnowPart part = page.getPart();
            Snowbnd snowbnd = newSnowbnd(part.getMimeType());
            DataInputStream dataStream = new DataInputStream(page.getPart().getData().getInputStream());
            // The file information call loads the page header into this Snowbnd, and the getters
            // below read from it.
            int rc = snowbnd.IMGLOW_get_fileinfo(dataStream, page.getPartPageNumber() - 1);
            if (rc < 0) {
                if (isOutOfMemoryRC(rc)) {
                    throw new OutOfMemoryError(getMessageForSnowRC(rc));
                } else {
                    throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                }
            }

            rc = snowbnd.getXdpi();
            if (rc < 0)
                throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
            else
                page.xResolution = rc;
            // Resolutions of 0 or 1 are treated as missing and replaced by DEFAULT_DPI.
            if (page.xResolution <= 1)
                page.xResolution = DEFAULT_DPI;

            rc = snowbnd.getWidth();
            if (rc < 0)
                throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
            else
                page.widthPixels = rc;
            if (page.widthPixels == 0)
                page.widthPixels = (int) Math.round(DEFAULT_PAGE_WIDTH * DEFAULT_DPI);
            // Scale result for PDF to the default resolution
            if (document.mimeType.equals("application/pdf")) { //$NON-NLS-1$
                // Snowbound reports PDF sizes at its rasterizing resolution. Scaling by 96 / xdpi
                // gives pixels at DEFAULT_DPI, truncated by the compound assignment. Example: 1700
                // pixels at 200 dpi becomes 816, which reads as 8.5 inches once the resolution is
                // forced to 96.
                page.widthPixels *= (DEFAULT_DPI / (double) page.xResolution);
            }

            rc = snowbnd.getYdpi();
            if (rc < 0)
                throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
            else
                page.yResolution = rc;
            if (page.yResolution <= 1)
                page.yResolution = DEFAULT_DPI;

            rc = snowbnd.getHeight();
            if (rc < 0)
                throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
            else
                page.heightPixels = rc;
            if (page.heightPixels == 0)
                page.heightPixels = (int) Math.round(DEFAULT_PAGE_HEIGHT * DEFAULT_DPI);
            // Scale result for PDF to the default resolution
            if (document.mimeType.equals("application/pdf")) { //$NON-NLS-1$
                // Same conversion as the width: 2200 pixels at 200 dpi becomes 1056.
                page.heightPixels *= (DEFAULT_DPI / (double) page.yResolution);
            }

            rc = snowbnd.getBitsPerPixel();
            if (rc < 0)
                throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
            else
                page.bitsPerPixel = rc;
            // A depth of 0 is treated as 24 bits.
            if (page.bitsPerPixel == 0)
                page.bitsPerPixel = 24;

            // Only the exact type image/tiff reads the resolution unit tag; image/tif leaves
            // resolutionUnit at 0. value[0] starts at 0, so a call that leaves it untouched also
            // gives 0.
            if (document.mimeType.equals("image/tiff")) {//$NON-NLS-1$
                int[] value = new int[1];
                snowbnd.IMGLOW_get_tiff_tag(296 /* Resolution Unit */, 0, value, dataStream, null, page.getPartPageNumber() - 1);
                page.resolutionUnit = value[0];
            }

            snowbnd.finalize();
            // PDF pages take 96 dpi and PDF_PIXEL_DEPTH only after their sizes were scaled with
            // the reported resolution, so widthPixels / xResolution gives the page size in inches.
            if (document.mimeType.equals("application/pdf")) { //$NON-NLS-1$
                page.xResolution = DEFAULT_DPI;
                page.yResolution = DEFAULT_DPI;
                page.bitsPerPixel = PDF_PIXEL_DEPTH;
            }
        }
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#drawPage(java.lang.Object, int, double, boolean, boolean, boolean, int, int, java.awt.Graphics2D)
     */
    public void drawPage(Object hPage, int rotation, double scale, boolean enhance, boolean invert, boolean withAnnotations, int contrast, int brightness, Graphics2D graphics) {
        // Paints the page into the caller's graphics, limited to its clip, and keeps the decoded
        // bitmap in the static cache so that repeated paints of the same page only crop and
        // display. Locks are taken document first, then drawPageMutex; new code that takes both
        // has to keep that order to avoid deadlock. The graphics must have a clip, because
        // getClipBounds returns null without one. The caller's transform is restored before
        // returning.
        SnowPage page = (SnowPage) hPage;
        SnowDocument document = page.document;

        synchronized (document) {

            // Size and resolution are read first so that the page metadata used below for the
            // bitmap budget is loaded. Image size is inches × larger resolution × scale. Example:
            // 8.5 × 11 inches at 300 dpi and scale 0.5 gives 1275 × 1650, swapped to 1650 × 1275
            // for a view rotation of 90 or 270.
            double pageWidth = getPageWidth(page);
            double pageHeight = getPageHeight(page);
            int resolution = getMaxResolution(page);

            int imageWidth = (int) ((resolution * pageWidth) * scale);
            int imageHeight = (int) ((resolution * pageHeight) * scale);
            int imageNonrotatedWidth = imageWidth;
            int imageNonrotatedHeight = imageHeight;

            if (rotation == ROTATE_90 || rotation == ROTATE_270) {
                // rotated 90 or 270 degrees: swap width and height
                int t = imageWidth;
                imageWidth = imageHeight;
                imageHeight = t;
            }

            // Total rotation is permanent plus view rotation, reduced to the range 0 to 359.
            // Example: 270 + 180 = 450 becomes 90.
            int totalRotation = page.permanentRotation; // rotation necessary to display page
            if (rotation == ROTATE_0)
                totalRotation += 0;
            else if (rotation == ROTATE_90)
                totalRotation += 90;
            else if (rotation == ROTATE_180)
                totalRotation += 180;
            else if (rotation == ROTATE_270)
                totalRotation += 270;
            totalRotation %= 360;

            SnowPart part = page.getPart();
            synchronized (drawPageMutex) {

                // Reuses the cached Snowbnd while the part mime types match, ignoring case.
                if (drawPageSnowbnd == null || ((drawPageMimetype != null) && (drawPageMimetype.equalsIgnoreCase(part.getMimeType()) == false))) {
                    drawPageSnowbnd = newSnowbnd(part.getMimeType());
                    drawPageMimetype = part.getMimeType();
                }

                int partPageNumber = page.getPartPageNumber();
                // Decodes only when a different part object or part page number is requested.
                // Repeated paints of one page, for scrolling or zooming, go straight to cropping.
                if (part != lastDrawnPart || (partPageNumber != lastDrawnPageNumber)) {
                    DataInputStream dataStream = new DataInputStream(part.getData().getInputStream());

                    // Shrinks the decode when the raw bitmap would pass MAX_IMAGE_BYTES, and never
                    // enlarges it. Example: 5100 × 6600 pixels at 24 bits is 100,980,000 bytes, a
                    // factor of about 6.02, so the page decodes at 847 × 1096. The depth is
                    // divided by 8 in integer arithmetic, so pages under 8 bits always get a
                    // factor of 1.
                    drawPageAdjustFactor = Math.max((((page.widthPixels * page.heightPixels * (page.bitsPerPixel / 8)) / ((double) MAX_IMAGE_BYTES))), 1);
                    if (drawPageAdjustFactor != 1d) {

                        drawPageSnowbnd.IMGLOW_set_decompsize((int) (page.widthPixels / drawPageAdjustFactor), (int) (page.heightPixels / drawPageAdjustFactor));
                    }

                    int rc = drawPageSnowbnd.IMG_decompress_bitmap(dataStream, partPageNumber - 1);

                    // On failure the page is marked invalid, the requested area is filled with the
                    // current color, and the cache keys are left unchanged, so the next call
                    // decodes again.
                    if (rc != 0) {
                        page.valid = false;
                        page.validated = true;
                        graphics.fillRect(0, 0, imageWidth, imageHeight);

                        // throw OutOfMemoryError if rc indicates out of memory
                        if (isOutOfMemoryRC(rc)) {
                            throw new OutOfMemoryError(getMessageForSnowRC(rc));
                        } else {
                            throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                        }
                    }
                    // The cache keys are set only after a successful decode.
                    lastDrawnPart = part;
                    lastDrawnPageNumber = partPageNumber;
                    lastDrawnPageInverted = false; // always loads non-inverted
                    page.valid = true;
                    page.validated = true;
                    // Snowbound decodes PDF at PDF_DPI and text at textDPI, while page sizes are
                    // at DEFAULT_DPI, so the factor also carries that ratio. Example: an unreduced
                    // PDF page gets 1 × 96 / 200 = 0.48, and text at 192 dpi gets 0.5.
                    if (part.getMimeType().equals("application/pdf")) { //$NON-NLS-1$
                        drawPageAdjustFactor *= DEFAULT_DPI / (double) PDF_DPI;
                    } else if (part.getMimeType().equals("text/plain")) { //$NON-NLS-1$
                        drawPageAdjustFactor *= DEFAULT_DPI / (double) textDPI;
                    }
                    drawPageSnowbnd.IMG_promote_24();
                }

                // set up the parameters for drawing the page
                if (enhance)
                    drawPageSnowbnd.alias = 4;
                else
                    drawPageSnowbnd.alias = 0;
                // The cached bitmap is inverted in place, so it is toggled only when the requested
                // state differs from lastDrawnPageInverted. Example: two inverted paints in a row
                // invert once, and a later normal paint inverts it back.
                if (invert && (lastDrawnPageInverted == false)) {
                    drawPageSnowbnd.IMG_invert_bitmap(); // we are not already inverted
                    lastDrawnPageInverted = true;
                } else if ((invert == false) && (lastDrawnPageInverted == true)) {
                    drawPageSnowbnd.IMG_invert_bitmap(); // we are already inverted, but we no longer want to
                    lastDrawnPageInverted = false;
                }

                // Percent values, with 100 as neutral, map to Snowbound's scale as (value - 100) ×
                // 255 / 200 in integer arithmetic. Example: 100 gives 0, 300 gives 255, and 0
                // gives -127.
                drawPageSnowbnd.IMGLOW_set_contrast(((contrast - 100) * 255) / 200);
                drawPageSnowbnd.IMGLOW_set_brightness(((brightness - 100) * 255) / 200);
                drawPageSnowbnd.display_angle(totalRotation % 360);

                // draw the page, limited to the clip area inside the image
                Rectangle clipRect = graphics.getClipBounds();
                // The clip is cut back to the image size so that the crop stays within the image.
                // Nothing is drawn when no area remains.
                if ((clipRect.x + clipRect.width) > imageWidth) {
                    clipRect.width = imageWidth - clipRect.x;
                }
                if ((clipRect.y + clipRect.height) > imageHeight) {
                    clipRect.height = imageHeight - clipRect.y;
                }
                if (clipRect.isEmpty()) {
                    return;
                }
                // The y crop values are multiplied by y resolution / x resolution. Example: 200 ×
                // 100 dpi gives 0.5, which halves the y offsets and heights.
                double resolutionRatio = (double) page.yResolution / (double) page.xResolution;
                int x;
                int y;
                int w;
                int h;
                // Maps the clip from displayed, rotated coordinates back to the unrotated image
                // that the crop refers to. Example at 180 degrees with a 1000 × 1400 image: the
                // clip (100, 200, 300, 400) becomes x = 1000 - 300 - 100 = 600 and y = 1400 - 400
                // - 200 = 800.
                if (totalRotation == 0) {
                    // rotation zero
                    x = clipRect.x;
                    y = clipRect.y;
                    w = clipRect.width;
                    h = clipRect.height;
                } else if (totalRotation == 90) {
                    x = clipRect.y;
                    y = imageWidth - clipRect.width - clipRect.x;
                    w = clipRect.height;
                    h = clipRect.width;
                } else if (totalRotation == 180) {
                    x = imageWidth - clipRect.width - clipRect.x;
                    y = imageHeight - clipRect.height - clipRect.y;
                    w = clipRect.width;
                    h = clipRect.height;
                } else { // if (totalRotation == 270) {
                    x = imageHeight - clipRect.height - clipRect.y;
                    y = clipRect.x;
                    w = clipRect.height;
                    h = clipRect.width;
                }
                // Converts display pixels to bitmap pixels by dividing by the scale and then by
                // the adjust factor. Example: scale 0.5 with factor 1 gives 2, so clip x 100 crops
                // from bitmap x 200. A PDF page at scale 1 with factor 0.48 gives about 2.08.
                double factor = (1 / scale) / drawPageAdjustFactor;
                // crop the decompressed bitmap to the clip area in bitmap coordinates
                drawPageSnowbnd.IMG_set_croprect((int) (x * factor), (int) (y * factor * resolutionRatio), (int) (w * factor), (int) (h * factor * resolutionRatio));
                // Snowbound draws the cropped bitmap into the clip rectangle, applying the display
                // angle and the alias, contrast and brightness set above.
                drawPageSnowbnd.IMG_display_bitmap(graphics, clipRect.x, clipRect.y, clipRect.width, clipRect.height);

                // draw annotations directly onto graphics device if applicable
                // like in com.ibm.mm.viewer
                AffineTransform transform = graphics.getTransform();
                if (totalRotation == 90) {
                    graphics.translate(imageNonrotatedWidth / 2, imageNonrotatedHeight / 2);
                    graphics.rotate(Math.PI / 2.);
                    graphics.translate(-imageNonrotatedHeight / 2, -imageNonrotatedWidth / 2);
                    graphics.translate(0, -imageNonrotatedHeight + imageNonrotatedWidth);
                } else if (totalRotation == 180) {
                    graphics.rotate(Math.PI, imageNonrotatedWidth / 2, imageNonrotatedHeight / 2);
                } else if (totalRotation == 270) {
                    graphics.translate(imageNonrotatedWidth / 2, imageNonrotatedHeight / 2);
                    graphics.rotate(3. * Math.PI / 2.);
                    graphics.translate(-imageNonrotatedHeight / 2, -imageNonrotatedWidth / 2);
                    graphics.translate(imageNonrotatedHeight - imageNonrotatedWidth, 0);
                }

                // Scaling last lets redactions and annotations use page coordinates at scale 1.
                // Redactions go down before annotations, so annotations can lie on top of them.
                graphics.scale(scale, scale);

                // draw redactions
                for (int i = 0; i < page.redactions.size(); i++) {
                    Rectangle redactionRect = (Rectangle) page.redactions.get(i);
                    graphics.setColor(Color.black);
                    graphics.fillRect(redactionRect.x, redactionRect.y, redactionRect.width, redactionRect.height);
                }

                if (page.document.annotationSet != null) {
                    // Annotations are drawn from last to first, so the entry at index 0 ends up on
                    // top.
                    CMBPageAnnotation[] annotations = page.document.annotationSet.getPageAnnotations(page.originalPageNumber);
                    for (int i = annotations.length - 1; i >= 0; i--) {
                        annotations[i].draw(graphics);
                    }
                }

                graphics.setTransform(transform);

            }
        }
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#useDrawPage(java.lang.Object, int, double, boolean, boolean, boolean, int, int)
     */
    public boolean useDrawPage(Object hPage, int rotation, double scale, boolean enhance, boolean invert, boolean withAnnotations, int contrast, int brightness) {
        // The answer depends only on the page's document type and the useDrawPage setting; the
        // drawing parameters do not affect it.
        return isUseDrawPage(hPage);
    }

    /**
     * tells if the useDrawPage method should be used to draw a page. (Only when this method returns true, then the drawPage method will be called)
     * 
     * @param hPage - the page to be drawn
     * 
     * @return true, if the drawPage method should be used to draw the page
     */
    boolean isUseDrawPage(Object hPage) {
        SnowPage page = (SnowPage) hPage;
        SnowDocument document = page.document;
        if (document.mimeType.equals("application/dicom")) //$NON-NLS-1$
            return false; // DICOM pages are always drawn through getPageImage
        return useDrawPage;
    }

    /*
     * getPageImage
     */
    public Image getPageImage(Object hPage, int rotation, double scale, boolean enhance, boolean invert, boolean withAnnotations, int contrast, int brightness) {
        // Decodes the page with a new Snowbnd on each call and returns a new BufferedImage owned
        // by the caller, with redactions and, when requested, annotations painted on. The document
        // lock is held throughout. A page already known to be invalid returns null without
        // decoding; a decode or display failure throws.
        SnowPage page = (SnowPage) hPage;
        SnowDocument document = page.document;

        synchronized (document) {

            if (page.validated) {
                if (page.valid == false) { // not initializing snowbnd for the case page known to be invalid
                    return null;
                }
            }

            SnowPart part = page.getPart();
            Snowbnd snowbnd = newSnowbnd(part.getMimeType());
            int partPageNumber = page.getPartPageNumber();

            // adjust the scale based on page size and graphics size
            // try to keep the requested image under MAX_IMAGE_BYTES bytes of memory
            double adjustFactor = scale;
            int neededBytes = (int) ((page.widthPixels * page.heightPixels * (page.bitsPerPixel / 8)) * adjustFactor * adjustFactor);
            if (neededBytes > MAX_IMAGE_BYTES) {
                // if it's going to try to exceed MAX_IMAGE_BYTES, scale it back accordingly
                adjustFactor *= MAX_IMAGE_BYTES / (double) (neededBytes);
            }

            // never adjust the scale so that it is > 1
            adjustFactor = Math.min(Math.max(adjustFactor, 0.125d), 1d);

            // never adjust 'application/dicom' mime types
            if (part.getMimeType().equals("application/dicom")) //$NON-NLS-1$
                adjustFactor = 1d;

            // don't adjust 4 bits per pixel pages
            if (page.bitsPerPixel == 4)
                adjustFactor = 1d;

            // The reduced size is applied only below 1. PDF also gets a lower rasterizing
            // resolution, for example 200 × 0.665 = 132 dpi.
            if (adjustFactor < 1d) {
                if (part.getMimeType().equals("application/pdf")) { //$NON-NLS-1$
                    snowbnd.IMGLOW_set_pdf_input((int) (PDF_DPI * adjustFactor), PDF_PIXEL_DEPTH);
                }
                snowbnd.IMGLOW_set_decompsize((int) (page.widthPixels * adjustFactor), (int) (page.heightPixels * adjustFactor));
            }

            DataInputStream dataStream = new DataInputStream(part.getData().getInputStream());

            int rc = snowbnd.IMG_decompress_bitmap(dataStream, partPageNumber - 1);

            if (rc != 0) {
                // throw OutOfMemoryError if rc indicates out of memory
                if (isOutOfMemoryRC(rc)) {
                    throw new OutOfMemoryError(getMessageForSnowRC(rc));
                } else {
                    throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                }
            }

            int resolution = getMaxResolution(page);
            double pageWidth = getPageWidth(page);
            double pageHeight = getPageHeight(page);

            // The output is sized from the page, not from the reduced decode, so
            // IMG_display_bitmap is asked to fill the full image even after a reduced decode. Both
            // sides are at least 1 pixel.
            int imageWidth = Math.max((int) (resolution * pageWidth * scale), 1);
            int imageHeight = Math.max((int) (resolution * pageHeight * scale), 1);

            int imageNonrotatedWidth, imageNonrotatedHeight;
            imageNonrotatedWidth = imageWidth;
            imageNonrotatedHeight = imageHeight;
            if (rotation == ROTATE_90 || rotation == ROTATE_270) {
                // rotated 90 or 270 degrees: swap width and height
                int t = imageWidth;
                imageWidth = imageHeight;
                imageHeight = t;
            }

            BufferedImage image;
            // 1-bit pages without annotations use 8-bit gray. Other pages use indexed color once
            // four bytes per pixel would pass MAX_IMAGE_BYTES, that is, above 4,194,304 pixels,
            // and 3-byte BGR otherwise. Example: 2000 × 2500 = 5,000,000 pixels gets indexed
            // color.
            if (page.bitsPerPixel == 1 && !withAnnotations) {
                image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_GRAY);
            } else {
                if (imageWidth * imageHeight * 4 > MAX_IMAGE_BYTES)
                    image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_INDEXED);
                else
                    image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
            }

            Graphics2D graphics = (Graphics2D) image.getGraphics();

            // Permanent plus view rotation, as in drawPage. Example: a permanent 90 with a view of
            // 90 gives 180.
            int totalRotation = page.permanentRotation; // rotation necessary to display page
            if (rotation == ROTATE_0)
                totalRotation += 0;
            else if (rotation == ROTATE_90)
                totalRotation += 90;
            else if (rotation == ROTATE_180)
                totalRotation += 180;
            else if (rotation == ROTATE_270)
                totalRotation += 270;

            snowbnd.display_angle(totalRotation % 360);

            // A freshly decoded bitmap is not inverted, so inversion applies unconditionally here,
            // unlike the toggle in drawPage.
            if (invert)
                snowbnd.IMG_invert_bitmap();

            if (enhance)
                snowbnd.alias = 4;
            else
                snowbnd.alias = 0;

            // Contrast and brightness are sent only when they differ from neutral; the mapping
            // matches drawPage.
            if (contrast != 100) {
                snowbnd.IMGLOW_set_contrast(((contrast - 100) * 255) / 200);
            }

            if (brightness != 100) {
                snowbnd.IMGLOW_set_brightness(((brightness - 100) * 255) / 200);
            }

            rc = snowbnd.IMG_display_bitmap(graphics, 0, 0, image.getWidth(), image.getHeight());

            if (rc != 0) {
                // throw OutOfMemoryError if rc indicates out of memory
                if (isOutOfMemoryRC(rc)) {
                    throw new OutOfMemoryError(getMessageForSnowRC(rc));
                } else {
                    throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                }
            }

            // draw annotations directly onto graphics device
            // like in com.ibm.mm.viewer
            snowbnd.finalize();

            // Same transform as drawPage, so redactions and annotations use unrotated page
            // coordinates at scale 1. The graphics is disposed afterwards, so the transform is not
            // restored.
            if (totalRotation == 90) {
                graphics.translate(imageNonrotatedWidth / 2, imageNonrotatedHeight / 2);
                graphics.rotate(Math.PI / 2.);
                graphics.translate(-imageNonrotatedHeight / 2, -imageNonrotatedWidth / 2);
                graphics.translate(0, -imageNonrotatedHeight + imageNonrotatedWidth);
            } else if (totalRotation == 180) {
                graphics.rotate(Math.PI, imageNonrotatedWidth / 2, imageNonrotatedHeight / 2);
            } else if (totalRotation == 270) {
                graphics.translate(imageNonrotatedWidth / 2, imageNonrotatedHeight / 2);
                graphics.rotate(3. * Math.PI / 2.);
                graphics.translate(-imageNonrotatedHeight / 2, -imageNonrotatedWidth / 2);
                graphics.translate(imageNonrotatedHeight - imageNonrotatedWidth, 0);
            }
            graphics.scale(scale, scale);

            // draw redactions
            for (int i = 0; i < page.redactions.size(); i++) {
                Rectangle redactionRect = (Rectangle) page.redactions.get(i);
                graphics.setColor(Color.black);
                graphics.fillRect(redactionRect.x, redactionRect.y, redactionRect.width, redactionRect.height);
            }

            // Annotations need both an annotation set and withAnnotations, while the redactions
            // above are always painted.
            if ((page.document.annotationSet != null) && withAnnotations) {
                CMBPageAnnotation[] annotations = page.document.annotationSet.getPageAnnotations(page.originalPageNumber);
                for (int i = annotations.length - 1; i >= 0; i--) {
                    annotations[i].draw(graphics);
                }
            }

            graphics.dispose();
            return image;
        }
    }

    /*
     * @see CMBDocumentEngine#getPageMaxScale(java.lang.Object, java.lang.String)
     */
    public double getPageMaxScale(Object hPage, String destMimetype) {
        // When drawPage is in use, zoom is capped at 10 × DEFAULT_DPI over the larger resolution:
        // 960 / 300 = 3.2 for a 300 dpi page. Otherwise the cap is log2 of 64 MiB over four bytes
        // per pixel at actual size, never below 1, and the division is done in integers before the
        // logarithm. Example: 500 × 500 pixels needs 1,000,000 bytes; 67,108,864 / 1,000,000 = 67,
        // and log2 of 67 ≈ 6.07.
        if (isUseDrawPage(hPage)) {
            int pageResolution = Math.max(getPageXResolution(hPage), getPageYResolution(hPage));
            return (DEFAULT_DPI * 10) / (double) pageResolution;
        }
        SnowPage page = (SnowPage) hPage;
        int imageWidth = (int) (getPageXResolution(page) * getPageWidth(page));
        int imageHeight = (int) (getPageYResolution(page) * getPageHeight(page));
        int memoryForActualSize = Math.max(imageWidth * imageHeight * 4, 1024);
        double maxScale = Math.log(67108864 / memoryForActualSize) / Math.log(2);
        return Math.max(maxScale, 1);
    }

    public double getPageMinScale(Object hPage, String destMimetype) {
        return 0.01;
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#canManipulatePages(java.lang.Object)
     */
    public boolean canManipulatePages(Object hDocument) {
        return true;
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#canDeletePages(java.lang.Object, int)
     */
    public boolean canDeletePages(Object hDocument, int cnt) {
        // Reads the stored pageCount, so a document not yet counted (0) refuses every delete. At
        // least one page must remain. Example: 5 pages allow deleting up to 4.
        SnowDocument document = (SnowDocument) hDocument;
        if ((document.pageCount - cnt) < 1)
            return false; // must have at least one page
        return true;
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#canPastePages(java.lang.Object, int)
     */
    public boolean canPastePages(Object hDocument, int cnt) {
        // Single-image types refuse a paste once the result would exceed one page; a document of
        // the undefined type accepts any count. Example: an empty GIF document may take 1 page (0
        // + 1 = 1) but not 2.
        SnowDocument document = (SnowDocument) hDocument;
        String mimeType = document.mimeType;

        // allow paste for pageCount < 1 (create new file = empty file)
        if ((document.pageCount + cnt) > 1
                && (mimeType.equals("image/gif") || mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/pcx") || mimeType.equals("image/bmp")))
            return false; // can't paste into these single page formats

        return true;
    }

    /**
     * Empty document with no parts and a page count of 0. allPagesLoaded is set so that
     * loadAllPages never tries to load from parts; pages arrive through copyPages or movePages.
     */
    public Object createDocument() {
        SnowDocument document = new SnowDocument();
        document.allPagesLoaded = true;

        // initialize the part
        document.parts = new SnowPart[0];
        document.pageCount = 0;
        document.mimeType = MIMETYPE_UNDEFINED;

        return document;
    }

    /**
     * append page to output file
     */
    private void appendPage(Snowbnd snowObject, String filename, byte[] pageData) {
        // Appends PDF page bytes to the file through Snowbound. 59 is also the value
        // getAppropriateImageType returns for PDF. The return code goes only to the trace.
        trace(null, "appendPage to file: " + filename + " count of page data: " + pageData.length); //$NON-NLS-1$ //$NON-NLS-2$
        // first param: filename to append to
        // second param: data of the page to copy to the end of file
        // third paramater: appendCode
        int rc = snowObject.IMGLOW_append_page(filename, pageData, 59);

        trace(null, "appendPage: rc " + rc); //$NON-NLS-1$
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#deletePages(java.lang.Object, int, int)
     */
    public void deletePages(Object hDocument, int firstPage, int lastPage) {
        // Removes pages firstPage to lastPage, 1-based and inclusive, and renumbers the rest
        // downward. All pages are loaded first so that every position has an entry to shift.
        // Ascending order is needed because each target key is below its source and already
        // vacated. Example: with 10 pages, deleting 3 to 4 removes keys 3 and 4, moves 5 to 10 to
        // positions 3 to 8, and sets pageCount to 8.
        SnowDocument document = (SnowDocument) hDocument;
        loadAllPages(document);

        for (int i = firstPage; i <= document.pageCount; i++) {
            Integer key = new Integer(i);
            if (i <= lastPage) {
                document.loadedPages.remove(key);
            } else {
                // move pages up to fill the gap from the deleting page(s)
                SnowPage page = (SnowPage) document.loadedPages.remove(key);
                document.loadedPages.put(new Integer(i - (lastPage - firstPage + 1)), page);
            }
        }

        document.pageCount -= (lastPage - firstPage + 1);
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#copyPages(java.lang.Object, int, int,java.lang.Object, int, boolean)
     */
    public void copyPages(Object sourceHDocument, int firstSourcePage, int lastSourcePage, Object destHDocument, int destPage, boolean withAnnotations) {
        // Inserts clones of source pages firstSourcePage to lastSourcePage, in order, at destPage,
        // destPage + 1 and so on. Example: copying pages 2 to 4 to position 5 places them at 5, 6
        // and 7. Both documents are fully loaded first so that every position exists.
        SnowDocument sourceDocument = (SnowDocument) sourceHDocument;
        SnowDocument destDocument = (SnowDocument) destHDocument;
        loadAllPages(sourceDocument);
        loadAllPages(destDocument);

        for (int i = firstSourcePage; i <= lastSourcePage; i++) {
            copyPage(sourceDocument, i, destDocument, destPage + i - firstSourcePage);
        }
    }

    /**
     * copy page from source document to destDocument
     */
    private void copyPage(SnowDocument sourceDocument, int sourcePage, SnowDocument destDocument, int destPage) {
        // A document of the undefined type adopts the source's type. The clone keeps its document
        // reference, so its pixels still come from the source document's parts and its annotations
        // from the source's annotation set.
        if (destDocument.mimeType.equalsIgnoreCase(MIMETYPE_UNDEFINED)) {
            destDocument.mimeType = sourceDocument.mimeType;
        }
        SnowPage originalPage = (SnowPage) sourceDocument.loadedPages.get(new Integer(sourcePage));
        SnowPage copiedPage = (SnowPage) originalPage.clone();

        // shift the following pages, starting with the last
        for (int i = destDocument.pageCount; i >= destPage; i--) {
            SnowPage page = (SnowPage) destDocument.loadedPages.remove(new Integer(i));
            destDocument.loadedPages.put(new Integer(i + 1), page);
        }

        // Example: with 3 pages and destPage 2, page 3 moves to 4 and page 2 moves to 3 before the
        // copy is put at 2. destPage must be between 1 and pageCount + 1.
        destDocument.loadedPages.put(new Integer(destPage), copiedPage);
        destDocument.pageCount++;
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#movePages(java.lang.Object, int, int, java.lang.Object, int, boolean)
     */
    public void movePages(Object sourceHDocument, int firstSourcePage, int lastSourcePage, Object destHDocument, int destPage, boolean withAnnotations) {
        // Moves pages one at a time with movePage, choosing each source position from how earlier
        // moves renumbered the pages. Across documents, the next source page always slides into
        // firstSourcePage. Within one document, example: moving pages 3 to 4 of five to position 1
        // gives the order 3, 4, 1, 2, 5. With destPage after the range, each page is taken from
        // firstSourcePage and put at destPage - 1; moving 1 to 2 to position 4 gives 3, 1, 2, 4,
        // 5.
        SnowDocument sourceDocument = (SnowDocument) sourceHDocument;
        SnowDocument destDocument = (SnowDocument) destHDocument;
        loadAllPages(sourceDocument);
        loadAllPages(destDocument);

        for (int i = firstSourcePage; i <= lastSourcePage; i++) {
            // Within one document the pages before destPage move up as each source page leaves.
            if (sourceDocument != destDocument) {
                movePage(sourceDocument, firstSourcePage, destDocument, destPage + i - firstSourcePage);
            } else if (destPage <= firstSourcePage) {
                movePage(sourceDocument, i, destDocument, destPage + i - firstSourcePage);
            } else {
                movePage(sourceDocument, firstSourcePage, destDocument, destPage - 1);
            }
        }
    }

    /*
     * move page from source document to destDocument
     */
    public void movePage(SnowDocument sourceDocument, int sourcePage, SnowDocument destDocument, int destPage) {
        // Removes the page, closes the gap in the source, opens a gap in the destination and
        // inserts the page there. Source and destination may be the same document; pageCount drops
        // before the insert, so the shift uses the shortened count. Example: moving page 1 of 5 to
        // position 3 shifts pages 2 to 5 down to 1 to 4, then shifts 4 and 3 up to 5 and 4, and
        // puts the page at 3.
        if (destDocument.mimeType.equalsIgnoreCase(MIMETYPE_UNDEFINED)) {
            destDocument.mimeType = sourceDocument.mimeType;
        }

        SnowPage movedPage = (SnowPage) sourceDocument.loadedPages.remove(new Integer(sourcePage));
        for (int i = sourcePage + 1; i <= sourceDocument.pageCount; i++) {
            SnowPage page = (SnowPage) sourceDocument.loadedPages.remove(new Integer(i));
            sourceDocument.loadedPages.put(new Integer(i - 1), page);
        }
        sourceDocument.pageCount--;

        for (int i = destDocument.pageCount; i >= destPage; i--) {
            SnowPage page = (SnowPage) destDocument.loadedPages.remove(new Integer(i));
            destDocument.loadedPages.put(new Integer(i + 1), page);
        }

        destDocument.loadedPages.put(new Integer(destPage), movedPage);
        destDocument.pageCount++;
    }

    /**
     * load all pages
     */
    private void loadAllPages(SnowDocument document) {
        // if all pages not loaded, load them.
        if (document.allPagesLoaded == false) {

            // Counts the pages if needed and loads each position from 1 to pageCount through
            // loadPage, which returns cached handles where they exist. The flag set afterwards is
            // never cleared in this class, so later calls skip loading, and edits rely on
            // loadedPages alone. An IOException is wrapped as CMBDocumentEngineException.
            try {
                if (document.parts.length > 0 && document.pageCount == 0) {
                    getNumberOfPages(document);
                }

                for (int i = 0; i < document.pageCount; i++) {
                    Integer key = new Integer(document.pageCount);
                    if (!document.loadedPages.contains(key)) {
                        loadPage(document, i + 1);
                    }
                }
            } catch (IOException e) {
                throw new CMBDocumentEngineException(e.getMessage(), e);
            }
            document.allPagesLoaded = true;
        }
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#rotatePage(java.lang.Object, int)
     */
    public void rotatePage(Object hPage, int rotation) {
        // Adds the requested quarter turns to the permanent rotation and keeps it below 360;
        // ROTATE_0 and unknown values change nothing. Example: 270 plus ROTATE_180 gives 450,
        // which is stored as 90.
        SnowPage page = (SnowPage) hPage;
        if (rotation == ROTATE_90)
            page.permanentRotation += 90;
        else if (rotation == ROTATE_180)
            page.permanentRotation += 180;
        else if (rotation == ROTATE_270)
            page.permanentRotation += 270;
        page.permanentRotation %= 360;
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#canWriteDocument(java.lang.String, java.lang.String)
     */
    public boolean canWriteDocument(String sourceMimeType, String destMimeType) {
        // Exact, case-sensitive match of the destination type. text/plain is offered only from
        // text/plain sources, and the modcap type and unlisted types are refused. The
        // writeDocument methods do not consult this check.
        if (destMimeType.equals("image/tiff")) //$NON-NLS-1$
            return true;
        if (destMimeType.equals("image/tif")) //$NON-NLS-1$
            return true;
        if (destMimeType.equals("image/jpeg")) //$NON-NLS-1$
            return true;
        if (destMimeType.equals("image/jpg")) //$NON-NLS-1$
            return true;
        if (destMimeType.equals("image/gif")) //$NON-NLS-1$
            return true;
        if (destMimeType.equals("image/bmp")) //$NON-NLS-1$
            return true;
        if (destMimeType.equals("image/png")) //$NON-NLS-1$
            return true;
        if (destMimeType.equals("application/vnd.ibm.modcap")) //$NON-NLS-1$
            return false;
        if (destMimeType.equals("application/pdf")) //$NON-NLS-1$
            return true;
        if (destMimeType.equals("text/plain")) //$NON-NLS-1$
            return sourceMimeType.equals("text/plain"); //$NON-NLS-1$
        if (destMimeType.equals("image/pcx")) //$NON-NLS-1$
            return true;
        if (destMimeType.equals("text/html")) //$NON-NLS-1$
            return true;
        return false;
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#writeDocument(java.lang.Object, java.lang.String, java.io.OutputStream)
     */
    public void writeDocument(Object hDocument, String destMimeType, OutputStream output) throws IOException {
        // Writes without annotations and without keeping the original colors.
        writeDocument(hDocument, false, false, destMimeType, output);
    }

    public void writeDocument(Object hDocument, String destMimetype, OutputStream docStream, OutputStream annotationStream) throws IOException {
        writeDocument(hDocument, destMimetype, docStream);
    }

    /**
     * Re-renders one permanently rotated page as a single-page PDF and returns its bytes. The page
     * is decoded, given a PDF page size in points of pixels × 72 / 96, rotated, saved to a temp
     * file and read back. Example: 816 × 1056 pixels becomes 612 × 792 points. Decode and save
     * failures throw, and an IOException is wrapped as CMBDocumentEngineException.
     */
    private byte[] getRotatedPage(SnowDocument document, SnowPage page, SnowPart part) {

        Snowbnd snowbnd = newSnowbnd(part.getMimeType());
        DataInputStream dataStream = new DataInputStream(part.getData().getInputStream());
        int rc = snowbnd.IMG_decompress_bitmap(dataStream, page.getPartPageNumber() - 1);

        if (rc != 0) {
            page.valid = false;
            page.validated = true;

            // throw OutOfMemoryError if rc indicates out of memory
            if (isOutOfMemoryRC(rc)) {
                throw new OutOfMemoryError(getMessageForSnowRC(rc));
            } else {
                throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
            }
        }

        page.valid = true;
        page.validated = true;

        if (page.widthPixels == 0) {
            retrievePageMetaData(page);
        }
        snowbnd.IMGLOW_set_pdf_output(page.widthPixels * 72 / DEFAULT_DPI, page.heightPixels * 72 / DEFAULT_DPI);

        if (page.permanentRotation != 0) {
            // The angle is passed as 100 times the degrees, so 90 is sent as 9000.
            snowbnd.IMG_rotate_bitmap(100 * page.permanentRotation);
        }

        byte[] docbytes = null;

        // The page goes through a temp file and is read back. An IOException here is passed on
        // as a CMBDocumentEngineException.
        try {

            File tempFileRotatedPage = File.createTempFile("cmbrotatedpage" + page.getPartPageNumber(), ".pdf"); //$NON-NLS-1$ //$NON-NLS-2$
            rc = snowbnd.IMG_save_bitmap(tempFileRotatedPage.getAbsolutePath(), getAppropriateImageType("application/pdf", snowbnd)); //$NON-NLS-1$
            docbytes = readFileBytes(tempFileRotatedPage);
            trace(document, "created temp file of rotated page at: " + tempFileRotatedPage.getAbsolutePath() + " byte count: " + docbytes.length); //$NON-NLS-1$ //$NON-NLS-2$
            tempFileRotatedPage.delete();

        } catch (IOException e) {
            snowbnd.finalize();
            throw new CMBDocumentEngineException(e.getMessage(), e);
        }

        snowbnd.finalize();
        // The save return code is checked only after the temp file has been read and deleted.
        if (rc < 0) {
            // throw OutOfMemoryError if rc indicates out of memory
            if (isOutOfMemoryRC(rc)) {
                throw new OutOfMemoryError(getMessageForSnowRC(rc));
            } else {
                throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
            }
        }

        return docbytes;
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#writeDocument(java.lang.Object, boolean, boolean, java.lang.String, java.io.OutputStream)
     */
    public void writeDocument(Object hDocument, boolean withAnnotations, boolean originalColor, String destMimeType, OutputStream output) throws IOException {

        // Writes the whole document in its current page order in one of three ways. Plain text is
        // copied back in its original encoding; PDF to PDF joins each page's PDF bytes; any other
        // pairing decodes each page and saves it with Snowbound. Multi-page documents are refused
        // for single-image destination types before anything is written.
        SnowDocument document = (SnowDocument) hDocument;

        trace(document, "writeDocument called"); //$NON-NLS-1$

        if (getNumberOfPages(document) > 1) {
            if (destMimeType.equals("image/gif") //$NON-NLS-1$
                    || destMimeType.equals("image/jpeg") //$NON-NLS-1$
                    || destMimeType.equals("image/png") //$NON-NLS-1$
                    || destMimeType.equals("image/pcx") //$NON-NLS-1$
                    || destMimeType.equals("image/bmp")) { //$NON-NLS-1$
                throw new CMBDocumentEngineException(PViewerUtilities.getMessage("SnowboundEngine.multipageToImageWrite", new String[] { destMimeType })); //$NON-NLS-1$
            }
        }

        // The lock is held for the whole write, so page edits and drawing of this document wait;
        // loadAllPages ensures that every position has a page.
        synchronized (document) {
            loadAllPages(document);
            // do trivial copy if no transformation required
            if (destMimeType.equals("text/plain") //$NON-NLS-1$
                    && document.mimeType.equals("text/plain") //$NON-NLS-1$
                    && document.parts.length == 1
                    && !withAnnotations) {
                //TO DO support multiparts containing plain text
                byte[] utf8Bytes = document.parts[0].getData().getByteArray(0, document.parts[0].partSize);

                // getData stored the text as UTF-8, so it is converted back to the part's
                // encoding, or to the platform default when none was given. Example: a part loaded
                // as ISO-8859-1 is written as ISO-8859-1 again.
                String contentString = new String(utf8Bytes, "UTF-8"); //$NON-NLS-1$
                byte[] originalEncodingBytes;
                if (document.parts[0].partEncoding == null) {
                    originalEncodingBytes = contentString.getBytes();
                } else {
                    originalEncodingBytes = contentString.getBytes(document.parts[0].partEncoding);
                }
                output.write(originalEncodingBytes);
            }else
            if (destMimeType.equals(document.mimeType) && destMimeType.equals("application/pdf") && //$NON-NLS-1$
                    (!withAnnotations || (document.annotationSet == null) || (document.annotationSet.getAnnotationCount() <= 0))) {

                // PDF to PDF path, used when annotations are not requested or there are none. Each
                // page's own PDF bytes are extracted, and rotated pages are re-rendered by
                // getRotatedPage. The first page starts a new temp file, and the remaining pages
                // are appended to it.
                File tempFileAllPages = File.createTempFile("cmbview", ".pdf"); //$NON-NLS-1$ //$NON-NLS-2$
                if (document.parts.length > 0 && document.parts[0].partSize > 0) {
                    OutputStream os = new FileOutputStream(tempFileAllPages);
                    byte[] docBytes = document.parts[0].getData().getByteArray(0, document.parts[0].partSize);
                    trace(document, "created temp file of original document at: " + tempFileAllPages.getAbsolutePath() + " byte count: " + docBytes.length); //$NON-NLS-1$ //$NON-NLS-2$
                    os.write(docBytes);
                    os.close();
                } else {
                    trace(document, "this document is from create new document with no parts"); //$NON-NLS-1$
                }

                File tempNewFile = File.createTempFile("cmbcreated", ".pdf"); //$NON-NLS-1$ //$NON-NLS-2$
                trace(document, "created temp file of new document at: " + tempNewFile.getAbsolutePath()); //$NON-NLS-1$

                // Walks positions 1 to pageCount, so deletions, moves and copies show in the
                // output. The Snowbnd made for each page serves only appendPage.
                for (int i = 1; i <= document.pageCount; i++) {
                    Integer key = new Integer(i);
                    SnowPage page = (SnowPage) document.loadedPages.get(key);
                    SnowPart part = page.getPart();
                    Snowbnd snowbnd = newSnowbnd(part.getMimeType());
                    int originalpagenumber = page.originalPageNumber;
                    byte[] extractedPage = page.getData();

                    if (page.permanentRotation != 0) {
                        trace(document, "get bytes of permanent rotated page: " + page.permanentRotation); //$NON-NLS-1$
                        extractedPage = getRotatedPage(document, page, part);
                    }

                    if (extractedPage != null && extractedPage.length > 0) {
                        trace(document, "extracted page: " + originalpagenumber + " bytes: " + extractedPage.length); //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        trace(document, "extracted page is null or has no content"); //$NON-NLS-1$
                    }

                    if (i == 1) {
                        // save the extractedPage in a tmp file
                        saveFileBytes(extractedPage, tempNewFile);
                    } else {
                        appendPage(snowbnd, tempNewFile.getAbsolutePath(), extractedPage);
                    }

                }

                // readFileBytes returns null on any failure, which is reported as an IOException
                // naming the temp file.
                byte[] docbytes = readFileBytes(tempNewFile);
                tempFileAllPages.delete();
                tempNewFile.delete();
                if (docbytes == null) {
                    throw new IOException(tempNewFile.getAbsolutePath());
                }
                output.write(docbytes);
            } else {
                // General path: each page is decoded with a new Snowbnd, redrawn with redactions
                // and annotations when it has any, and saved to the same temp file path, which is
                // then copied to output.
                File tempFile = File.createTempFile("cmbview", "tmp"); //$NON-NLS-1$//$NON-NLS-2$
                BufferedInputStream tempInputStream = null;
                try {
                    for (int i = 1; i <= document.pageCount; i++) {
                        Integer key = new Integer(i);
                        SnowPage page = (SnowPage) document.loadedPages.get(key);
                        SnowPart part = page.getPart();
                        Snowbnd snowbnd = newSnowbnd(part.getMimeType());
                        DataInputStream dataStream = new DataInputStream(part.getData().getInputStream());
                        // For PDF sources the redrawn image is made at PDF_DPI, that is, 200 / 96
                        // ≈ 2.083 times the DEFAULT_DPI size.
                        double adjustFactor = 1d;
                        // set adjust factor only for PDF
                        if (part.getMimeType().equals("application/pdf")) { //$NON-NLS-1$
                            adjustFactor = PDF_DPI / (double) DEFAULT_DPI;
                        }

                        int rc = snowbnd.IMG_decompress_bitmap(dataStream, page.getPartPageNumber() - 1);

                        if (rc != 0) {
                            page.valid = false;
                            page.validated = true;

                            // throw OutOfMemoryError if rc indicates out of memory
                            if (isOutOfMemoryRC(rc)) {
                                throw new OutOfMemoryError(getMessageForSnowRC(rc));
                            } else {
                                throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                            }
                        }

                        page.valid = true;
                        page.validated = true;

                        // The PDF output page size in points is pixels × 72 / resolution. Example:
                        // 2550 × 3300 at 300 dpi gives 612 × 792.
                        if (destMimeType.equals("application/pdf")) { //$NON-NLS-1$
                            if (page.widthPixels == 0) {
                                retrievePageMetaData(page);
                            }
                            snowbnd.IMGLOW_set_pdf_output(page.widthPixels * 72 / page.xResolution, page.heightPixels * 72 / page.yResolution);

                        }

                        // Pages with annotations to draw, or with any redaction, are rendered into
                        // a BufferedImage and loaded back into Snowbound, so the marks become part
                        // of the saved pixels.
                        if ((withAnnotations && (page.document.annotationSet != null) && (page.document.annotationSet.getPageAnnotations(page.originalPageNumber).length > 0))
                                || (page.redactions.size() > 0)) {
                            // draw annotations and redactions onto
                            // an image and write that image

                            double scale = 1d * adjustFactor;
                            // Fixed neutral settings: no view rotation, no enhancement or
                            // inversion, and contrast and brightness at 100.
                            int rotation = 0;
                            boolean enhance = false;
                            int contrast = 100;
                            int brightness = 100;
                            boolean invert = false;
                            // Example: a PDF page of 8.5 × 11 inches at 96 dpi and scale 2.083
                            // gives about 1700 × 2200 pixels.
                            int imageWidth = (int) ((getPageXResolution(page) * getPageWidth(page)) * scale);
                            int imageHeight = (int) ((getPageYResolution(page) * getPageHeight(page)) * scale);

                            if (rotation == ROTATE_90 || rotation == ROTATE_270) {
                                // rotated 90 or 270 degrees: swap width and height
                                int t = imageWidth;
                                imageWidth = imageHeight;
                                imageHeight = t;
                            }

                            BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
                            Graphics2D graphics = (Graphics2D) image.getGraphics();

                            int totalRotation = page.permanentRotation; // rotation necessary to display page

                            if (rotation == ROTATE_0)
                                totalRotation += 0;
                            else if (rotation == ROTATE_90)
                                totalRotation += 90;
                            else if (rotation == ROTATE_180)
                                totalRotation += 180;
                            else if (rotation == ROTATE_270)
                                totalRotation += 270;

                            snowbnd.display_angle(totalRotation % 360);

                            if (invert)
                                snowbnd.IMG_invert_bitmap();

                            if (enhance)
                                snowbnd.alias = 4;
                            else
                                snowbnd.alias = 0;

                            if (contrast != 100) {
                                snowbnd.IMGLOW_set_contrast(((contrast - 100) * 255) / 200);
                            }

                            if (brightness != 100) {
                                snowbnd.IMGLOW_set_brightness(((brightness - 100) * 255) / 200);
                            }

                            rc = snowbnd.IMG_display_bitmap(graphics, 0, 0, image.getWidth(), image.getHeight());
                            snowbnd.finalize();

                            if (rc != 0) {
                                // throw OutOfMemoryError if rc indicates out of memory
                                if (isOutOfMemoryRC(rc)) {
                                    throw new OutOfMemoryError(getMessageForSnowRC(rc));
                                } else {
                                    throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                                }
                            }

                            // draw annotations directly on graphics surface
                            if (totalRotation == 90) {
                                // Same rotation transform as getPageImage, here with the image
                                // size itself, since there is no view rotation to swap it.
                                graphics.translate(imageWidth / 2, imageHeight / 2);
                                graphics.rotate(Math.PI / 2.);
                                graphics.translate(-imageHeight / 2, -imageWidth / 2);
                                graphics.translate(0, -imageHeight + imageWidth);
                            } else if (totalRotation == 180) {
                                graphics.rotate(Math.PI, imageWidth / 2, imageHeight / 2);
                            } else if (totalRotation == 270) {
                                graphics.translate(imageWidth / 2, imageHeight / 2);
                                graphics.rotate(3. * Math.PI / 2);
                                graphics.translate(-imageHeight / 2, -imageWidth / 2);
                                graphics.translate(imageHeight - imageWidth, 0);
                            }

                            graphics.scale(scale, scale);

                            // draw redactions
                            for (int j = 0; j < page.redactions.size(); j++) {
                                Rectangle redactionRect = (Rectangle) page.redactions.get(j);
                                graphics.setColor(Color.black);
                                graphics.fillRect(redactionRect.x, redactionRect.y, redactionRect.width, redactionRect.height);
                            }

                            if (page.document.annotationSet != null) {
                                CMBPageAnnotation[] annotations = page.document.annotationSet.getPageAnnotations(page.originalPageNumber);
                                for (int j = annotations.length - 1; j >= 0; j--) {
                                    annotations[j].draw(graphics);
                                }
                            }

                            // After drawing, the image goes to a new Snowbnd made for a generic
                            // image type, so no text layout applies; the first Snowbnd was already
                            // finalized after display.
                            graphics.dispose();

                            // create new snowbound for image
                            snowbnd = newSnowbnd("image"); //$NON-NLS-1$

                            // With originalColor, 1-bit pages are dithered to black and white and
                            // loaded at 1 bit, pages below 24 bits are refused, and deeper pages
                            // load at 24 bits. Without it, every image loads at 24 bits.
                            if (originalColor) {
                                if (page.bitsPerPixel == 1) {
                                    ditherToBinary(image);
                                    rc = snowbnd.IMG_decompress_bitmap(image, 1);
                                } else if (page.bitsPerPixel < 24) {
                                    throw new CMBDocumentEngineException(PViewerUtilities.getMessage("SnowboundEngine.cannotWriteWithOriginalColors")); //$NON-NLS-1$
                                } else {
                                    rc = snowbnd.IMG_decompress_bitmap(image, 24);
                                }
                            } else {
                                rc = snowbnd.IMG_decompress_bitmap(image, 24);
                            }

                            if (rc != 0) {
                                // throw OutOfMemoryError if rc indicates out of memory
                                if (isOutOfMemoryRC(rc)) {
                                    throw new OutOfMemoryError(getMessageForSnowRC(rc));
                                } else {
                                    throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                                }
                            }
                            image.flush();
                            // The resolution is scaled by the same factor as the image, so the
                            // saved page keeps its physical size. Example: a PDF page at 96 dpi
                            // rendered at 2.083 is saved at 200 dpi.
                            snowbnd.setXdpi((int) (page.xResolution * adjustFactor));
                            snowbnd.setYdpi((int) (page.yResolution * adjustFactor));
                        } else if (page.permanentRotation != 0) {
                            // Pages saved without redrawing only need their permanent rotation,
                            // again passed as 100 × degrees. Redrawn pages already carry the
                            // rotation in the image.
                            snowbnd.IMG_rotate_bitmap(100 * page.permanentRotation);
                        }

                        // The save format follows the destination type; unsupported types throw
                        // from getAppropriateImageType.
                        rc = snowbnd.IMG_save_bitmap(tempFile.getAbsolutePath(), getAppropriateImageType(destMimeType, snowbnd));
                        snowbnd.finalize();

                        if (rc < 0) {
                            // throw OutOfMemoryError if rc indicates out of memory
                            if (isOutOfMemoryRC(rc)) {
                                throw new OutOfMemoryError(getMessageForSnowRC(rc));
                            } else {
                                throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                            }
                        }
                    }
                    // After all pages are saved, the temp file is copied to output in 1024-byte
                    // chunks.
                    tempInputStream = new BufferedInputStream(new FileInputStream(tempFile.getAbsolutePath()));

                    byte[] buf = new byte[1024];

                    int len = tempInputStream.read(buf);
                    while (len != -1) {
                        output.write(buf, 0, len);
                        len = tempInputStream.read(buf);
                    }
                } finally {
                    // The temp file is deleted even after a failure. A failed delete throws an
                    // IOException, which replaces any exception already leaving the try block.
                    if (tempInputStream != null) {
                        tempInputStream.close();
                    }
                    // attempt to delete the temp file
                    if (tempFile.exists() && !tempFile.delete()) {
                        throw new IOException(PViewerUtilities.getMessage("DocumentEngine.tempFileDeleteFailed", new String[] { tempFile.getAbsolutePath() })); //$NON-NLS-1$
                    }
                }
            }
        }
        trace(document, "writeDocument completed"); //$NON-NLS-1$
    }

    /**
     * Reads a whole file into an array sized by the file's length; any exception gives null.
     */
    static byte[] readFileBytes(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];

            fis.read(data);
            fis.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the data to the file and does nothing for null; errors are printed, not thrown.
     */
    static void saveFileBytes(byte[] data, File file) {
        if (data == null)
            return;

        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps a destination mime type to a Snowbound save format number. For TIFF the number depends
     * on the depth of the bitmap currently in snowbnd, so the bitmap has to be decoded first: 1
     * bit takes the Group 4 code and other depths the packbits code. Unlisted types throw
     * CMBDocumentEngineException.
     */
    private int getAppropriateImageType(String mimeType, Snowbnd snowbnd) {
        if (mimeType.equals("image/gif")) { //$NON-NLS-1$
            return 4;
        } else if (mimeType.equals("image/jpeg") || mimeType.equals("image/jpg")) //$NON-NLS-1$ //$NON-NLS-2$
            return 13;
        else if (mimeType.equals("image/tiff") || mimeType.equals("image/tif")) { //$NON-NLS-1$ //$NON-NLS-2$
            // Find out what type of TIFF it should be
            int bitsPerPixel = snowbnd.getBitsPerPixel();
            if (bitsPerPixel == 1)
                return 10; // G4 - Group 4
            if (bitsPerPixel == 4 || bitsPerPixel == 8)
                return 9; // PACKBITS - RLE Compression
            return 9;
        } else if (mimeType.equals("application/pdf")) //$NON-NLS-1$
            return 59;
        else if (mimeType.equals("image/pcx")) //$NON-NLS-1$
            return 2;
        else if (mimeType.equals("image/dcx")) //$NON-NLS-1$
            return 11;
        else if (mimeType.equals("image/bmp")) //$NON-NLS-1$
            return 1;
        else if (mimeType.equals("text/plain")) //$NON-NLS-1$
            return 38;
        else if (mimeType.equals("image/png")) //$NON-NLS-1$
            return 43;
        else if (mimeType.equals("application/afp")) //$NON-NLS-1$
            return 74;
        else if (mimeType.equals("application/vnd.ibm.modcap")) //$NON-NLS-1$
            return 74;
        else
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("DocumentEngine.mimeTypeCannotBeWritten")); //$NON-NLS-1$
    }

    /**
     * given a Snowbound return code, determine whether the return code indicates that an out of memory occurred.
     * 
     * @return boolean indicating whether an out of memory occurred.
     */
    private boolean isOutOfMemoryRC(int rc) {
        // If snow code expands, the new value of the Out of Memory RC must be placed here
        if (rc == -1) {
            // Only -1 counts as out of memory; getMessageForSnowRC maps the same code to the
            // out-of-memory message.
            return true;
        }
        return false;
    }

    /**
     * return an error message reflecting the error in a snowbound return code.
     */
    private String getMessageForSnowRC(int rc) {

        // Maps Snowbound codes -1 to -38 to localized messages. Any other value, including
        // positive ones, yields the unexpected-code message with the number filled in. -15 and -17
        // share one message.
        if (rc == -1) {
            return PViewerUtilities.getMessage("SnowboundEngine.outOfMemory"); //$NON-NLS-1$
        }
        if (rc == -2) {
            return PViewerUtilities.getMessage("SnowboundEngine.openCallFailed"); //$NON-NLS-1$
        }
        if (rc == -3) {
            return PViewerUtilities.getMessage("SnowboundEngine.badFormat"); //$NON-NLS-1$
        }
        if (rc == -4) {
            return PViewerUtilities.getMessage("SnowboundEngine.invalidString"); //$NON-NLS-1$
        }
        if (rc == -5) {
            return PViewerUtilities.getMessage("SnowboundEngine.internalProblem"); //$NON-NLS-1$
        }
        if (rc == -6) {
            return PViewerUtilities.getMessage("SnowboundEngine.cantCreateFile"); //$NON-NLS-1$
        }
        if (rc == -7) {
            return PViewerUtilities.getMessage("SnowboundEngine.unrecognizedDoc"); //$NON-NLS-1$
        }
        if (rc == -8) {
            return PViewerUtilities.getMessage("SnowboundEngine.noBitmapInfo"); //$NON-NLS-1$
        }
        if (rc == -9) {
            return PViewerUtilities.getMessage("SnowboundEngine.errorWritingDisk"); //$NON-NLS-1$
        }
        if (rc == -10) {
            return PViewerUtilities.getMessage("SnowboundEngine.displayOutOfRange"); //$NON-NLS-1$
        }
        if (rc == -11) {
            return PViewerUtilities.getMessage("SnowboundEngine.pageDoesNotExist"); //$NON-NLS-1$
        }
        if (rc == -12) {
            return PViewerUtilities.getMessage("SnowboundEngine.fileTruncated"); //$NON-NLS-1$
        }
        if (rc == -13) {
            return PViewerUtilities.getMessage("SnowboundEngine.badImageHandle"); //$NON-NLS-1$
        }
        if (rc == -14) {
            return PViewerUtilities.getMessage("SnowboundEngine.noImageDataOnClipboard"); //$NON-NLS-1$
        }
        if (rc == -15) {
            return PViewerUtilities.getMessage("SnowboundEngine.twainDriverNotFound"); //$NON-NLS-1$
        }
        if (rc == -16) {
            return PViewerUtilities.getMessage("SnowboundEngine.badScannerDriver"); //$NON-NLS-1$
        }
        if (rc == -17) {
            return PViewerUtilities.getMessage("SnowboundEngine.twainDriverNotFound"); //$NON-NLS-1$
        }
        if (rc == -18) {
            return PViewerUtilities.getMessage("SnowboundEngine.userCancel"); //$NON-NLS-1$
        }
        if (rc == -19) {
            return PViewerUtilities.getMessage("SnowboundEngine.evaluationCopyExpired"); //$NON-NLS-1$
        }
        if (rc == -20) {
            return PViewerUtilities.getMessage("SnowboundEngine.noDesignMode"); //$NON-NLS-1$
        }
        if (rc == -21) {
            return PViewerUtilities.getMessage("SnowboundEngine.saveNotBPP"); //$NON-NLS-1$
        }
        if (rc == -22) {
            return PViewerUtilities.getMessage("SnowboundEngine.notSupportedPalettized"); //$NON-NLS-1$
        }
        if (rc == -23) {
            return PViewerUtilities.getMessage("SnowboundEngine.noLZWorGIF"); //$NON-NLS-1$
        }
        if (rc == -24) {
            return PViewerUtilities.getMessage("SnowboundEngine.dllNotLoaded"); //$NON-NLS-1$
        }
        if (rc == -25) {
            return PViewerUtilities.getMessage("SnowboundEngine.onTheFlyNotSupported"); //$NON-NLS-1$
        }
        if (rc == -26) {
            return PViewerUtilities.getMessage("SnowboundEngine.noTransparency"); //$NON-NLS-1$
        }
        if (rc == -27) {
            return PViewerUtilities.getMessage("SnowboundEngine.compressionNotSupported"); //$NON-NLS-1$
        }
        if (rc == -28) {
            return PViewerUtilities.getMessage("SnowboundEngine.scanningCompleted"); //$NON-NLS-1$
        }
        if (rc == -29) {
            return PViewerUtilities.getMessage("SnowboundEngine.noPagesReady"); //$NON-NLS-1$
        }
        if (rc == -30) {
            return PViewerUtilities.getMessage("SnowboundEngine.noDelayInAnimatedGIF"); //$NON-NLS-1$
        }
        if (rc == -31) {
            return PViewerUtilities.getMessage("SnowboundEngine.tiffTagNoFound"); //$NON-NLS-1$
        }
        if (rc == -32) {
            return PViewerUtilities.getMessage("SnowboundEngine.tiledTIFFNotValid"); //$NON-NLS-1$
        }
        if (rc == -33) {
            return PViewerUtilities.getMessage("SnowboundEngine.functionNotSupported"); //$NON-NLS-1$
        }
        if (rc == -34) {
            return PViewerUtilities.getMessage("SnowboundEngine.autofeedFailed"); //$NON-NLS-1$
        }
        if (rc == -35) {
            return PViewerUtilities.getMessage("SnowboundEngine.fastTransferNotSupported"); //$NON-NLS-1$
        }
        if (rc == -36) {
            return PViewerUtilities.getMessage("SnowboundEngine.noPDFSupport"); //$NON-NLS-1$
        }
        if (rc == -37) {
            return PViewerUtilities.getMessage("SnowboundEngine.noABICSupport"); //$NON-NLS-1$
        }
        if (rc == -38) {
            return PViewerUtilities.getMessage("SnowboundEngine.exception"); //$NON-NLS-1$
        }
        return PViewerUtilities.getMessage("SnowboundEngine.unexpected", new Object[] { new Integer(rc) }); //$NON-NLS-1$

    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#canWritePage(java.lang.Object, java.lang.String)
     */
    public boolean canWritePage(Object hPage, String destMimeType) {
        // Only image/png is offered, by exact match.
        if (destMimeType.equals("image/png")) //$NON-NLS-1$
            return true;
        return false;
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#writePage(java.lang.Object, int, double, boolean, boolean, boolean, java.io.OutputStream, java.lang.String)
     */
    public void writePage(Object hPage, int rotation, double scale, boolean enhance, boolean invert, boolean withAnnotations, OutputStream output, String destMimeType)
            throws IOException, CMBDocumentEngineException {
        // Uses a neutral contrast and brightness of 100.
        writePage(hPage, rotation, scale, enhance, invert, withAnnotations, 100, 100, output, destMimeType);
    }

    /*
     * @see com.ibm.mm.viewer.CMBDocumentEngine#writePage(java.lang.Object, int, double, boolean, boolean, boolean, int, int, java.io.OutputStream,
     * java.lang.String)
     */
    public void writePage(Object hPage, int rotation, double scale, boolean enhance, boolean invert, boolean withAnnotations, int contrast, int brightness, OutputStream output, String destMimeType)
            throws IOException, CMBDocumentEngineException {
        // Renders the page through getPageImage, which takes the document lock, and then encodes
        // the image. TIFF documents go through Snowbound in the destination format, either in
        // memory or through a temp file depending on useMemory; other documents go through
        // ImageIO.
        SnowPage page = (SnowPage) hPage;
        SnowDocument document = page.document;
        trace(document, "writePage:hPage:" + hPage + ":pageNumber:" + page.getPartPageNumber() + ":enter"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        BufferedImage pageImage = (BufferedImage) getPageImage(hPage, rotation, scale, enhance, invert, withAnnotations, contrast, brightness);

        // TIFF documents are written through Snowbound
        if (document.mimeType.equalsIgnoreCase("image/tiff")) { //$NON-NLS-1$

            Snowbnd snowbnd = newSnowbnd("image"); //$NON-NLS-1$

            // The rendered image is loaded into Snowbound as 24-bit, whatever the page's depth.
            int rc = snowbnd.IMG_decompress_bitmap(pageImage, 24);
            if (rc < 0) {
                snowbnd.finalize();
                if (isOutOfMemoryRC(rc)) {
                    throw new OutOfMemoryError(getMessageForSnowRC(rc));
                } else {
                    throw new CMBDocumentEngineException(getMessageForSnowRC(rc));
                }
            }

            if (destMimeType.equals("image/gif")) { //$NON-NLS-1$
                // convert to gray before writing GIF
                snowbnd.IMG_color_gray();
            }

            int templen;
            // useMemory holds whatever the last SnowPart.getData with a known size stored; it
            // starts as false.
            if (useMemory) {
                // A negative length means the save failed, possibly for lack of room, so a retry
                // uses a 10,000,000-byte buffer before giving up. This path closes output after
                // writing, while the temp-file path leaves it open.
                int bufLen = 1000000;
                byte[] temp = new byte[bufLen];
                templen = snowbnd.IMG_save_bitmap(temp, getAppropriateImageType(destMimeType, snowbnd));

                if (templen < 0) {
                    bufLen = 10000000;
                    temp = new byte[bufLen];
                    templen = snowbnd.IMG_save_bitmap(temp, getAppropriateImageType(destMimeType, snowbnd));
                }

                snowbnd.finalize();
                if (templen < 0) {
                    throw new CMBDocumentEngineException(getMessageForSnowRC(templen));
                }
                output.write(temp, 0, templen);
                output.close();
            } else {
                File tempFile = File.createTempFile("pageImage", "gif"); //$NON-NLS-1$ //$NON-NLS-2$

                InputStream tempInputStream = null;
                try {
                    templen = snowbnd.IMG_save_bitmap(tempFile.getAbsolutePath(), getAppropriateImageType(destMimeType, snowbnd));
                    snowbnd.finalize();

                    if (templen < 0) {
                        // throw OutOfMemoryError if rc indicates out of memory
                        if (isOutOfMemoryRC(templen)) {
                            throw new OutOfMemoryError(getMessageForSnowRC(templen));
                        } else {
                            throw new CMBDocumentEngineException(getMessageForSnowRC(templen));
                        }
                    }

                    tempInputStream = new BufferedInputStream(new FileInputStream(tempFile));
                    byte[] buff = new byte[1024];
                    int len = 0;
                    do {
                        len = tempInputStream.read(buff);
                        if (len > 0) {
                            output.write(buff, 0, len);
                        }
                    } while (len > 0);
                } finally {

                    if (tempInputStream != null)
                        tempInputStream.close();

                    // attempt to delete the temp file
                    if (tempFile.exists() && !tempFile.delete()) {
                        throw new IOException(PViewerUtilities.getMessage("DocumentEngine.tempFileDeleteFailed", new String[] { tempFile.getAbsolutePath() })); //$NON-NLS-1$
                    }
                }
            }
        }
        // other documents are written as PNG through ImageIO
        else {
            // Takes the first PNG writer that ImageIO offers, writes the image through an image
            // output stream over output, and closes that stream.
            Iterator writers = javax.imageio.ImageIO.getImageWritersByFormatName("png"); //$NON-NLS-1$
            ImageWriter writer = (ImageWriter) writers.next();
            ImageOutputStream ios = ImageIO.createImageOutputStream(output);
            writer.setOutput(ios);
            writer.write(pageImage);
            writer.dispose();
            ios.close();
        }

        trace(document, "writePage:hPage:" + hPage + ":pageNumber:" + page.getPartPageNumber() + ":exit"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    
    }

    /**
     * trace message
     */
    private void trace(SnowDocument document, String message) {
        // instance trace call
        if ((callbacks != null) && callbacks.traceEnabled()) {
            // Traces only when callbacks exist and tracing is on. The document's hash code ties
            // each message to one document.
            String qualifiedMessage = "CMBSnowboundEngine:" + message; //$NON-NLS-1$ 
            if (document != null) {
                qualifiedMessage += ":Document:" + document.hashCode(); //$NON-NLS-1$
            }
            callbacks.trace(qualifiedMessage);
        }

    }
    
    /**
     *  This class provides callback methods to the annotation services.
     */
    private class AnnotationServicesCallbacks extends CMBAnnotationServicesCallbacks {

        /**
         * Add an annotation part. Nothing is stored; always returns 0.
         */
        public int addAnnotationPart(CMBAnnotationSet annSet, byte[] annotationData) throws CMBAnnotationEngineException {
            return 0;
        }

        /**
         * Get the annotation part. No parts are available; always returns null.
         */
        public InputStream getAnnotationPart(CMBAnnotationSet annSet, int annotationNumber) throws CMBAnnotationEngineException {
            return null;
        }

        /**
         * remove an annotation part. Does nothing.
         */
        public void removeAnnotationPart(CMBAnnotationSet annSet, int annotationNumber) throws CMBAnnotationEngineException {
        }

        /**
         * All operations on annotations are allowed.
         */
        public boolean getPrivilege(CMBAnnotationSet annSet, int privilegeID) throws CMBAnnotationEngineException {
            return true;
        }

        /**
         * overwrite an annotation part. Does nothing.
         */
        public void updateAnnotationPart(CMBAnnotationSet annSet, byte[] annotationData, int annotationNumber) throws CMBAnnotationEngineException {
        }

        /**
         * Annotation service tracing is discarded, and traceEnabled reports it as off.
         */
        public void trace(String message) {
        }

        public boolean traceEnabled() {
            return false;
        }
    }

    /**
     * Every resource is reported as PNG, matching what writeDocumentResource writes.
     */
    public String getDocumentResourceMimeType(Object document, String resourceId) throws IOException {
        return "image/png"; //$NON-NLS-1$
    }

    public void writeDocument(Object hDocument, String destMimeType, OutputStream output, String urlPrefix) throws IOException {
        // For text/html, writes a page with one image tag per page, whose id holds the resource
        // URL; the embedded script copies id into src when an image scrolls into view, so pages
        // render only when seen. Other types go to the plain writeDocument.
        if (destMimeType.equals("text/html")) { //$NON-NLS-1$
            SnowDocument document = (SnowDocument) hDocument;

            synchronized (document) {
                loadAllPages(document);
                PrintStream printstream = new PrintStream(output);

                printstream.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"); //$NON-NLS-1$
                printstream.println("<html>"); //$NON-NLS-1$
                printstream.println("<head>"); //$NON-NLS-1$
                printstream.println("<style type=\"text/css\">"); //$NON-NLS-1$
                printstream.println("\t@media print {"); //$NON-NLS-1$
                printstream.println("\t\t.printOnly {"); //$NON-NLS-1$
                printstream.println("\t\t\tdisplay: inline;"); //$NON-NLS-1$
                printstream.println("\t\t}"); //$NON-NLS-1$
                printstream.println("\t\t.screenOnly {"); //$NON-NLS-1$
                printstream.println("\t\t\tdisplay: none;"); //$NON-NLS-1$
                printstream.println("\t\t}"); //$NON-NLS-1$
                printstream.println("\t\tbody {"); //$NON-NLS-1$
                printstream.println("\t\t\tbackground-color: white;"); //$NON-NLS-1$
                printstream.println("\t\t}"); //$NON-NLS-1$
                printstream.println("\t}"); //$NON-NLS-1$
                printstream.println("\t@media screen {"); //$NON-NLS-1$
                printstream.println("\t\t.printOnly {"); //$NON-NLS-1$
                printstream.println("\t\t\tdisplay: none;"); //$NON-NLS-1$
                printstream.println("\t\t}"); //$NON-NLS-1$
                printstream.println("\t\t.screenOnly {"); //$NON-NLS-1$
                printstream.println("\t\t\tdisplay: inline;"); //$NON-NLS-1$
                printstream.println("\t\t}"); //$NON-NLS-1$
                printstream.println("\t\timg {"); //$NON-NLS-1$
                printstream.println("\t\t\tmargin: 4px;"); //$NON-NLS-1$
                printstream.println("\t\t\tborder: 1px solid #000000;"); //$NON-NLS-1$
                printstream.println("\t\t}"); //$NON-NLS-1$
                printstream.println("\t}"); //$NON-NLS-1$
                // Use the pageBreak class to indicate this is the start of a new page
                printstream.println("   br.pageBreak {"); //$NON-NLS-1$
                printstream.println("\t\tpage-break-before: always;"); //$NON-NLS-1$
                printstream.println("\t}"); //$NON-NLS-1$
                printstream.println("</style>"); //$NON-NLS-1$

                printstream.println("<script type=\"text/javascript\">"); //$NON-NLS-1$
                printstream.println("// This javascript dynamically copies the id property of page images to src property"); //$NON-NLS-1$
                printstream.println("// when the page is first shown.  This avoids unneeded page rendering on the server"); //$NON-NLS-1$
                printstream.println("// in document preview situations"); //$NON-NLS-1$
                printstream.println(""); //$NON-NLS-1$
                printstream.println("window.onload = showPages;"); //$NON-NLS-1$
                printstream.println("window.onscroll = showPages;"); //$NON-NLS-1$
                printstream.println("window.onresize = showPages;"); //$NON-NLS-1$
                printstream.println(""); //$NON-NLS-1$
                printstream.println("function showPages() {"); //$NON-NLS-1$
                printstream.println("\tvar images = document.body.getElementsByTagName(\"img\");");  //$NON-NLS-1$
                printstream.println("\tfor (var i = 0; i < images.length; i++) {"); //$NON-NLS-1$
                printstream.println("\t\tvar image = images[i];"); //$NON-NLS-1$
                printstream.println("\t\tif (image.src == \"\" && isShowing(image)) {"); //$NON-NLS-1$
                printstream.println("\t\t\timage.src = image.id;"); //$NON-NLS-1$
                printstream.println("\t\t}"); //$NON-NLS-1$
                printstream.println("\t}"); //$NON-NLS-1$
                printstream.println("}"); //$NON-NLS-1$
                printstream.println(""); //$NON-NLS-1$
                printstream.println("function isShowing(domObject) {"); //$NON-NLS-1$
                printstream.println("\tif (domObject.offsetTop + domObject.offsetHeight >= document.body.scrollTop) {"); //$NON-NLS-1$
                printstream.println("\t\tif (domObject.offsetTop <= document.body.scrollTop + document.body.clientHeight) {"); //$NON-NLS-1$
                printstream.println("\t\t\treturn true;"); //$NON-NLS-1$
                printstream.println("\t\t}"); //$NON-NLS-1$
                printstream.println("\t}"); //$NON-NLS-1$
                printstream.println("\treturn false;"); //$NON-NLS-1$
                printstream.println("}"); //$NON-NLS-1$
                printstream.println(""); //$NON-NLS-1$
                printstream.println("</script>"); //$NON-NLS-1$
                printstream.println("</head>"); //$NON-NLS-1$
                printstream.println("<body>"); //$NON-NLS-1$

                // Each image is sized at DEFAULT_DPI, so 8.5 × 11 inches gives 816 × 1056. Its id
                // is urlPrefix + page + number + .png; with the prefix p/, page 3 becomes
                // p/page3.png. A break element separates pages but does not follow the last one.
                for (int i = 1; i <= document.pageCount; i++) {
                    Object hPage = loadPage(hDocument, i);

                    int width = (int) (getPageWidth(hPage) * DEFAULT_DPI);
                    int height = (int) (getPageHeight(hPage) * DEFAULT_DPI);

                    dropPage(hPage);
                    printstream.println("<img id=\"" + urlPrefix + "page" + i + ".png\" width=" + width + " height=" + height + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    
                    if (i < document.pageCount) {
                        // Use pageBreak class to indicate this is the start of a new page
                        printstream.println("<br class=\"pageBreak\">"); //$NON-NLS-1$
                    }
                }

                printstream.println("</body>"); //$NON-NLS-1$
                printstream.println("</html>"); //$NON-NLS-1$
            }
        } else {
            writeDocument(hDocument, destMimeType, output);
        }
    }

    public void writeDocumentResource(Object hDocument, String resourceId, OutputStream output) throws IOException {
        // Expects ids of the form page<N>.<ext>, where N is a current position. Example:
        // page12.png gives page 12. Ids shorter than four characters throw
        // StringIndexOutOfBoundsException.
        if (!resourceId.substring(0, 4).equals("page")) { //$NON-NLS-1$
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("SnowboundEngine.invalidResourceID", new String[] { resourceId })); //$NON-NLS-1$
        }
        String pageId = resourceId.substring(4, resourceId.indexOf(".")); //$NON-NLS-1$
        int pageNumber = Integer.parseInt(pageId);

        Object hPage = loadPage(hDocument, pageNumber);
        // Writes the page as PNG scaled to DEFAULT_DPI, with enhancement on and no annotations.
        // Example: a 300 dpi page uses scale 96 / 300 = 0.32.
        writePage(hPage, 0, DEFAULT_DPI / (double) getPageXResolution(hPage), true, false, false, 100, 100, output, "image/png"); //$NON-NLS-1$
    }

    /**
     * tell client if page can be redacted (all pages are redact by overlay).
     */
    public boolean canRedactPage(Object page) {
        return true;
    }

    public void redactPage(Object hPage, Rectangle redactRect) throws IllegalArgumentException {
        SnowPage page = (SnowPage) hPage;
        // The rectangle is stored as given, in page coordinates at scale 1, and painted black by
        // drawPage, getPageImage and writeDocument; nothing in this class removes it.
        page.redactions.add(redactRect);
    }

    public boolean canFind(Object hDocument) {
        // Search is enabled by the enableFind property, default true, and even then only for afp
        // and PDF documents.
        boolean enableFind = Boolean.valueOf(properties.getProperty("enableFind", "true")).booleanValue();
        if (enableFind) {
            SnowDocument document = (SnowDocument) hDocument;
            if (document.mimeType.equals("application/afp")) //$NON-NLS-1$
                return true;
            else if (document.mimeType.equals("application/pdf")) //$NON-NLS-1$
                return true;
        }
        return false;
    }

    /**
     * Extracts positioned text for a page with Snowbound and turns it into letters. It reads part
     * 0's data field directly, so getData must already have run on part 0, and it uses
     * originalPageNumber as the page index in part 0. An extraction error prints its message and
     * returns null.
     */
    public CMBLetters extractText(Object hPage) {

        SnowPage page = (SnowPage) hPage;
        SnowDocument document = page.document;

        int pageNo = page.originalPageNumber;
        CMBLetters o = null;

        Snowbnd snowbnd = newSnowbnd(document.mimeType);
        DataInputStream dataStream = new DataInputStream(document.parts[0].data.getInputStream());
        int[] buflenArray = new int[1];
        int[] rcArray = new int[1];

        byte[] buf = snowbnd.IMGLOW_extract_text(dataStream, buflenArray, rcArray, pageNo - 1);
        if (rcArray[0] != 0) {
            System.err.println(getMessageForSnowRC(rcArray[0]));
            return null;
        }

        try {
            // An encoding failure while parsing is printed and leaves the result null.
            ArrayList<CMBLetter> letters = parseTextBlock(snowbnd, buf, rcArray);
            o = new CMBLetters(letters.toArray(new CMBLetter[letters.size()]));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        snowbnd.finalize();

        return o;
    }

    /**
     * Parses Snowbound's text output line by line. Records such as /Xpos, /Ypos, /Xsize and /Ysize
     * set the current word box, /PageWidth sets the scale, and each %%SOT line is followed by a
     * line holding one word. Every letter of a word gets the whole word box, and spaces are
     * inserted between words.
     */
    private ArrayList<CMBLetter> parseTextBlock(Snowbnd snowbnd, byte[] extractedText, int[] rcArray) throws UnsupportedEncodingException {
        int wordCount = 0;

        String tok;

        ArrayList<CMBLetter> list = new ArrayList<CMBLetter>();

        short left = 0, bottom = 0, width = 0, height = 0, pageWidth = 0, pageHeight = 0;
        TagLetter prevLetter = null;
        String s = new String(extractedText);
        StringTokenizer st = new StringTokenizer(s, "\n", false); //$NON-NLS-1$

        while (st.hasMoreTokens()) {
            tok = st.nextToken();
            if (tok.startsWith("/Xpos")) //$NON-NLS-1$
            {
                // /Xpos and /Ypos skip six characters, the key plus one separator. The other keys
                // skip only the key itself and rely on Float ignoring leading white space.
                String xpos = tok.substring(6, tok.length());
                left = new Float(xpos).shortValue();
            }
            if (tok.startsWith("/Ypos")) //$NON-NLS-1$
            {
                String ypos = tok.substring(6, tok.length());
                bottom = new Float(ypos).shortValue();

            }
            if (tok.startsWith("/Xsize")) //$NON-NLS-1$
            {
                String xsize = tok.substring("/Xsize".length(), tok.length()); //$NON-NLS-1$
                width = new Float(xsize).shortValue();

            }
            if (tok.startsWith("/Ysize")) //$NON-NLS-1$
            {
                String ysize = tok.substring("/Ysize".length(), tok.length()); //$NON-NLS-1$
                height = new Float(ysize).shortValue();

            }
            if (tok.startsWith("/PageWidth")) //$NON-NLS-1$
            {
                String sPage = tok.substring("/PageWidth".length(), tok.length()); //$NON-NLS-1$
                pageWidth = new Float(sPage).shortValue();

            }
            if (tok.startsWith("/PageHeight")) //$NON-NLS-1$
            {
                String sPage = tok.substring("/PageHeight".length(), tok.length()); //$NON-NLS-1$
                pageHeight = new Float(sPage).shortValue();

            }
            if (tok.startsWith("/Xdpi")) //$NON-NLS-1$
            {
                String sPage = tok.substring("/Xdpi".length(), tok.length()); //$NON-NLS-1$
                float xdpi = new Float(sPage).shortValue();
            }

            // Coordinates are scaled so that the page width maps to 816. Example: /PageWidth 612
            // gives 1.333, so /Xpos 72 becomes 96. /PageWidth has to appear before the first
            // %%SOT, since a width of 0 makes the factor infinite.
            double adjustdpi = 816.0d / pageWidth;

            if (tok.startsWith("%%SOT")) //$NON-NLS-1$
            {
                // assumption: a %%SOT covers a complete word (possibly preceded by
                // white space)
                String word = st.nextToken();

                // world coordinates -> resized page coordinates
                int l = (int) (left * adjustdpi);
                int b = (int) (bottom * adjustdpi);
                int w = (int) (width * adjustdpi);
                int h = (int) (height * adjustdpi);
                left = (short) l;
                bottom = (short) b;
                width = (short) w;
                height = (short) h;
                // Top is the baseline minus the height, with y growing downward.
                short top = (short) (bottom - height);

                // insert blanks at the beginning of each line
                if (prevLetter != null) {
                    // A word on the same baseline as the previous letter continues the line, and
                    // the gap is filled with one space from just after the previous letter to this
                    // word. Example: a previous left of 100 and width of 40, with this left at
                    // 160, give a space at 141 that is 19 wide. No space is added when the words
                    // touch or overlap.
                    if (bottom == prevLetter.getBaseline()) {
                        // insert some blanks for word distance
                        // left is some real value.
                        short newLeft = (short) (prevLetter.getLeft() + prevLetter.getWidth() + 1);
                        short newWidth = (short) (left - newLeft);
                        if (newWidth > 0) {
                            TagLetter tl = new TagLetter(newLeft, top, newWidth, height, bottom, height, ' ');
                            list.add(tl);
                        }
                    } else {
                        // line break
                        // left has some unknown initial value. We use
                        // the end of the last word
                        short newLeft = (short) (prevLetter.getLeft() + prevLetter.getWidth() + 1);
                        // At a line break, a 1-wide space is placed after the previous word, on
                        // the previous line's baseline and top.
                        short newWidth = 1;
                        TagLetter tl = new TagLetter(newLeft, prevLetter.getTop(), newWidth, height, prevLetter.getBaseline(), height, ' ');
                        list.add(tl);
                    }

                }

                // Add the letters of the word
                // assumption: the coordinates refer to the
                // entire word, not to an individual letter.
                for (int i = 0; i < word.length(); i++) {
                    // All letters of a word share its box, and prevLetter ends as the word's last
                    // letter for the next spacing test.
                    TagLetter tl = new TagLetter(left, top, width, height, bottom, height, word.charAt(i));
                    list.add(tl);
                    // remember the last letter for word
                    // distances
                    prevLetter = tl;

                }
                wordCount++;
            }
        }

        return list;
    }

    /**
     * Searches page by page from the position in position[] and writes the next hit back into it.
     * position[0] is the 1-based page, with 0 meaning start from the first page (or the last, in
     * reverse); position[1] is the 1-based hit on that page; position[2] to position[5] are the
     * left, top, width and height of the hit's first rectangle. Text comes from part 0's data
     * field, and pages run to the stored pageCount.
     */
    public boolean find(Object hDocument, String text, int[] position, boolean matchCase, boolean reverse) {

        SnowDocument document = (SnowDocument) hDocument;
        int pageNo = position[0];
        int hitNo = position[1];

        if (reverse == false) {
            if (pageNo == 0) {
                pageNo = 1;
                hitNo = 0;
            }

            // Forward: hitNo is the previous hit's 1-based number, which as a 0-based index
            // selects the next hit. Example: position 2,1 tries the second hit on page 2, and
            // otherwise moves on to page 3 starting from its first hit.
            for (; pageNo <= document.pageCount; pageNo++) {
                Snowbnd snowbnd = newSnowbnd(document.mimeType);
                DataInputStream dataStream = new DataInputStream(document.parts[0].data.getInputStream());
                int[] buflenArray = new int[1];
                int[] rcArray = new int[1];

                byte[] buf = snowbnd.IMGLOW_extract_text(dataStream, buflenArray, rcArray, pageNo - 1);
                if (rcArray[0] != 0) {
                    System.err.println(getMessageForSnowRC(rcArray[0]));
                    return false;
                }

                SNBD_SEARCH_RESULT[] result = snowbnd.IMGLOW_search_text(buf, text, (matchCase) ? 1 : 0, rcArray);
                snowbnd.finalize();

                if (result != null && result.length > hitNo) {
                    position[0] = pageNo;
                    position[1] = hitNo + 1;
                    IMG_RECT[] rect = result[hitNo].rc;
                    position[2] = rect[0].left;
                    position[3] = rect[0].top;
                    position[4] = rect[0].right - position[2];
                    position[5] = rect[0].bottom - position[3];

                    // for pdf, scale the coordinates from the pdf dpi to the default dpi
                    if (document.mimeType.equals("application/pdf")) { //$NON-NLS-1$
                        // PDF text is located at PDF_DPI, so scaling by 96 / 200 gives
                        // DEFAULT_DPI; for example, x 200 becomes 96.
                        double adjustdpi = DEFAULT_DPI / (double) PDF_DPI;
                        position[2] = (int) (position[2] * adjustdpi);
                        position[3] = (int) (position[3] * adjustdpi);
                        position[4] = (int) (position[4] * adjustdpi);
                        position[5] = (int) (position[5] * adjustdpi);
                    }

                    return true;
                }

                hitNo = 0;
            }

        } else { // reverse==true

            // Reverse: a hit number of 1 means the first hit on this page was the last one found,
            // so the search moves to the previous page and takes its last hit; a higher number
            // steps back one hit on the same page. Example: 3,2 gives hit 1 on page 3, and then
            // 3,1 gives the last hit on page 2.
            if (pageNo == 0) {
                pageNo = document.pageCount;
                hitNo = 0;
            } else if (hitNo == 1) {
                pageNo--;
            }
            boolean hitFound = false;
            for (; pageNo > 0; pageNo--) {
                Snowbnd snowbnd = newSnowbnd(document.mimeType);
                DataInputStream dataStream = new DataInputStream(document.parts[0].data.getInputStream());
                int[] buflenArray = new int[1];
                int[] rcArray = new int[1];

                byte[] buf = snowbnd.IMGLOW_extract_text(dataStream, buflenArray, rcArray, pageNo - 1);
                if (rcArray[0] != 0) {
                    System.err.println(getMessageForSnowRC(rcArray[0]));
                    return false;
                }

                SNBD_SEARCH_RESULT[] result = snowbnd.IMGLOW_search_text(buf, text, (matchCase) ? 1 : 0, rcArray);
                snowbnd.finalize();

                if (result != null && (hitNo > 1 || result.length > 0)) {
                    position[0] = pageNo;
                    if (hitNo <= 1) {
                        hitNo = result.length;
                    } else {
                        hitNo--;
                    }
                    position[1] = hitNo;
                    IMG_RECT[] rect = result[hitNo - 1].rc;
                    position[2] = rect[0].left;
                    position[3] = rect[0].top;
                    position[4] = rect[0].right - position[2];
                    position[5] = rect[0].bottom - position[3];

                    // for pdf, scale the coordinates from the pdf dpi to the default dpi
                    if (document.mimeType.equals("application/pdf")) { //$NON-NLS-1$
                        double adjustdpi = DEFAULT_DPI / (double) PDF_DPI;
                        position[2] = (int) (position[2] * adjustdpi);
                        position[3] = (int) (position[3] * adjustdpi);
                        position[4] = (int) (position[4] * adjustdpi);
                        position[5] = (int) (position[5] * adjustdpi);
                    }

                    return true;
                }

                // Pages after the first one tried start from their last hit.
                hitNo = 0;
            }

        }
        return false;
    }

    /**
     * to string
     */
    public String toString() {
        return super.toString() + " {" //$NON-NLS-1$
        + "properties: " + properties //$NON-NLS-1$
        + " initialized: " + initialized //$NON-NLS-1$
        + " useMemory: " + useMemory //$NON-NLS-1$
        + " annotationServices: " + annotationServices //$NON-NLS-1$
        // static values
        + " drawPageSnowbnd: " + drawPageSnowbnd //$NON-NLS-1$
        + " drawPageAdjustFactor: " + drawPageAdjustFactor //$NON-NLS-1$
        + " lastDrawnPart: " + lastDrawnPart //$NON-NLS-1$
        + " lastDrawnPageNumber: " + lastDrawnPageNumber //$NON-NLS-1$
        + " lastDrawnPageInverted: " + lastDrawnPageInverted //$NON-NLS-1$
        + " userDrawPage: " + useDrawPage //$NON-NLS-1$
        + "}"; //$NON-NLS-1$
    }

    /**
     * Converts the image in place to black and white by ordered dithering with the 4 × 4
     * ditherWeight table, one row at a time. Gray is the plain average of red, green and blue, and
     * a pixel turns white when its table entry is below the gray value. Example: gray 100 at x 0,
     * y 0 meets 16 and turns white, while at x 1, y 0 it meets 208 and turns black.
     */
    private void ditherToBinary(BufferedImage image) {

        int width = image.getWidth();
        int height = image.getHeight();

        int rgb1, gray;
        int[] rgbArray = new int[width];

        for (int y = 0; y < height; y++) {

            image.getRGB(0, y, width, 1, rgbArray, 0, width);
            for (int x = 0; x < width; x++) {

                rgb1 = rgbArray[x];
                gray = ((((rgb1 & 0x00FF0000) >> 16) + ((rgb1 & 0x0000FF00) >> 8) + (rgb1 & 0x000000FF)) / 3);
                int dither = (ditherWeight[x % 4][y % 4] < gray) ? 255 : 0;
                rgb1 = (dither << 16) | (dither << 8) | dither;
                rgbArray[x] = rgb1;
            }

            image.setRGB(0, y, width, 1, rgbArray, 0, width);
        }
    }

    /* sets up dithering rule table, used by ditherToBinary */
    private static int ditherWeight[][] = { { 16, 144, 48, 176 }, { 208, 80, 240, 112 }, { 64, 192, 32, 160 }, { 248, 128, 224, 96 } };

    /**
     * Annotations can be shown for any document and destination type.
     */
    public boolean canShowAnnotations(Object document, String destMimeType)
    {
       return true;
    }
}
