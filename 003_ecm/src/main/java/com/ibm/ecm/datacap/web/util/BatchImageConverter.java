/*
 * Renders one page of a document stream into an in-memory byte stream through shared streaming
 * document services. Each constructor calls init, which reads engine properties from a classpath
 * resource, creates the services, asks for JPEG and then PNG page output, and can switch off PDF
 * conversion. getImageContent describes the input in a DocInfo and asks getPageImage for page 1.
 * getPageImage loads the stream through DocumentLoader, turns the fit-to-width, fit-to-height or
 * fit-to-page codes into a real scale, writes the page and drops the document. All work on the
 * shared services object holds its lock, and any Throwable during conversion is logged and ends in
 * a null result.
 */
package com.ibm.ecm.datacap.web.util;

import com.ibm.ecm.beans.viewer.DroppableDocument;
import com.ibm.ecm.beans.viewer.StreamingDocServicesCallbacks;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBDocumentEngineException;
import com.ibm.mm.viewer.CMBPage;
import com.ibm.mm.viewer.CMBStreamingDocServices;
import com.ibm.mm.viewer.CMBStreamingDocServicesCallbacks;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.SocketException;
import java.util.Properties;

import javax.imageio.IIOException;

public class BatchImageConverter implements Serializable{
	
    private PluginLogger logger = DCLoggerManager.getLogger();
    private static final long serialVersionUID = 1L;
    /**
     * Pixels kept free for a scrollbar: when fitting one dimension makes the other overflow the
     * display area, the fitted dimension is shrunk by this amount.
     */
    private static final int SCROLLBAR_WIDTH = 18;
    
    /**
     * Transient, so a deserialized converter starts with null services; getPageImage checks for
     * null and calls init again.
     */
    private transient CMBStreamingDocServices streamingDocServices = null;
    private transient StreamingDocServicesCallbacks streamingDocServicesCallbacks = null;
    private boolean noPdf = false;
    
    
    public BatchImageConverter() {
    	init();
    }
    
    /**
     * allow to set whether to convert the file to pdf. If set true, will force OutsideIn to not generate PDF file.
     * @param noPdf
     */
    public BatchImageConverter(boolean noPdf) {
    	// Must be set before init runs, because init reads it only once, when it creates the
    	// services.
    	this.noPdf = noPdf;
    	init();
    }
    
    
    /**
     * Synchronized and guarded by the null check, so concurrent or repeated calls create the
     * services only once. If the properties resource is missing, getResourceAsStream returns null
     * and load throws; the exception is swallowed and the services get an empty Properties.
     */
    private synchronized void init() {
        String methodName = "init";

        if( streamingDocServices == null) {
            streamingDocServicesCallbacks = new StreamingDocServicesCallbacks(null);
            InputStream enginePropertiesStream = getClass().getResourceAsStream("DocServices.properties");
            
            Properties engineProperties = new Properties();
            try {
                engineProperties.load(enginePropertiesStream);
                enginePropertiesStream.close();
            }
            catch( Exception e) {
            // for now, ignore this. If there's a problem, we'll use defaults                   
            } finally {
                // Closes the stream when load failed before the close above; a null stream means
                // the resource was not found.
                if(enginePropertiesStream!=null){
                    try {
                    	enginePropertiesStream.close();
                    } catch (IOException e) {
                    	//ignore
                    }
                }
            }
                    
            // Request instance of imaging streaming doc services object
            streamingDocServices = new CMBStreamingDocServices( streamingDocServicesCallbacks, engineProperties);

            // Order states preference: JPEG first, PNG second.
            String[] preferredPageFormats = new String[] {"image/jpeg", "image/png"};
            streamingDocServices.setPreferredPageFormats(preferredPageFormats);
            
            // Applied only when noPdf was passed to the constructor, and only at the moment the
            // services are first created; the entry maps the PDF content type to "none" in the
            // services' conversion properties.
            if(noPdf){
            	Properties conversionProperties = streamingDocServices.getConversionProperties();
            	conversionProperties.setProperty("application/pdf", "none");
            }
        }
    }
    /**
     * Converts page 1 of the stream. scale is either a positive factor or one of the codes -1 (fit
     * width), -2 (fit height) or -3 (fit whole page) within displayableWidth by displayableHeight.
     * Returns null when conversion fails.
     */
    public ByteArrayOutputStream getImageContent(InputStream inputStream, String origContentType, int origContentLength, 
                    double scale, int displayableWidth, int displayableHeight) throws Exception{
        String contentType = null;
        // Fixed settings: first page, no rotation, no inversion, and brightness and contrast
        // factors of 1.0, which become 100 after scaling and clamping below.
        int pageNo = 1;
        int rotation = 0;
        boolean inverted = false;
        float brightness = 1.0f;
        float contrast = 1.0f;
        
        DocInfo docInfo = new DocInfo(contentType);
        
        // A zero or negative length leaves contentLength at its default of 0.
        if(origContentLength > 0){
            docInfo.contentLength = origContentLength;
        }
        
        docInfo.contentType = origContentType;
        // The stream is treated as a single-part document.
        docInfo.odPartCount = 1;
        docInfo.partCount = 1;
        
        ByteArrayOutputStream outputStream = this.getPageImage(inputStream, docInfo, contentType, pageNo, scale , rotation, inverted, brightness, contrast, displayableWidth, displayableHeight);
        return outputStream;
    }
    
    /**
     * rotation counts quarter turns, and brightness and contrast are factors where 1.0 becomes
     * 100. Returns the rendered page bytes, or null if anything is thrown.
     */
    public ByteArrayOutputStream getPageImage(InputStream inputstream, DocInfo docInfo, String contentType, int pageNo, double scale, int rotation, boolean inverted, float brightness, float contrast, int displayableWidth, int displayableHeight) {
        String methodName = "getPageImage";
        
        // Rebuilds the services after deserialization, when the transient field is null.
        if( streamingDocServices == null) {
                init();
        }
        
        try {
            
            // Brings any value into 0..3: -1 gives ((-1 % 4) + 4) % 4 = 3, and 5 gives ((5 % 4) +
            // 4) % 4 = 1.
            if(rotation < 0 || rotation > 3){
                rotation = ((rotation % 4) + 4) % 4;
            }
            
            ByteArrayOutputStream baos;
            
            CMBDocument cmbDocument = null;
            
            // Cannot have multiple simultaneous calls to these streaming doc services
            synchronized( streamingDocServices) {  
                // The lock covers loading, rendering and dropping, and the finally block drops the
                // document even when getPage or write throws. A null cmbDocument means loading
                // failed and there is nothing to drop.
                try {
                // Load the document in the engine
                cmbDocument = loadDocument(inputstream, docInfo, contentType);
                // Get the specified page
                CMBPage cmbPage = cmbDocument.getPage(pageNo);

                // Set scale of the page: -1 fits width, -2 fits height, -3 fits the whole page
                if (scale == -1.0) {
                    // Fit width. With a quarter or three-quarter turn the page's height lies
                    // across the screen, so height and width swap roles. The double cast keeps the
                    // division from truncating to an integer.
                    if (rotation == 1 || rotation == 3) {
                        scale = (double)displayableWidth / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                        int newheight = (int) (scale * cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                        if (newheight > displayableHeight)
                            scale = (double)(displayableWidth - SCROLLBAR_WIDTH) / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    }
                    else {
                        // Example: displayableWidth 800, page width 8.5 and resolution 96 give
                        // 816, so scale is 800 / 816 ≈ 0.98. If the page height is 11, the
                        // rendered height is about 1035. That is more than a displayableHeight of
                        // 600, so scale becomes (800 - 18) / 816 ≈ 0.958 to leave room for a
                        // vertical scrollbar.
                        scale = (double)displayableWidth / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                        int newheight = (int) (scale * cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                        if (newheight > displayableHeight)
                            scale = (double)(displayableWidth - SCROLLBAR_WIDTH) / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    }
                } else if (scale == -2.0) {
                    // Fit height mirrors fit width. When the resulting width overflows,
                    // displayableHeight is reduced by the scrollbar width instead.
                    if (rotation == 1 || rotation == 3) {
                        scale = (double)displayableHeight / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                        int newwidth = (int) (scale * cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                        if (newwidth > displayableWidth)
                            scale = (double)(displayableHeight - SCROLLBAR_WIDTH) / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    }
                    else {
                        scale = (double)displayableHeight / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                        int newwidth = (int) (scale * cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                        if (newwidth > displayableWidth)
                            scale = (double)(displayableHeight - SCROLLBAR_WIDTH) / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    }
                } else if (scale == -3.0) {
                    // Fit page takes the smaller of the two axis scales so that both dimensions
                    // fit, with no scrollbar allowance. For example, wscale 0.9 and hscale 0.7
                    // give 0.7.
                    double wscale, hscale;
                    if (rotation == 1 || rotation == 3) {
                        wscale = (double)displayableWidth / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                        hscale = (double)displayableHeight / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    }
                    else {
                        wscale = (double)displayableWidth / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                        hscale = (double)displayableHeight / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    }
                    if (wscale < hscale)
                        scale = wscale;
                    else
                        scale = hscale;
                }

                // Enhancement is turned on only for documents that report they support it.
                if (cmbDocument.getCanEnhance()) {
                        cmbDocument.setEnhance(true);
                }

                // If scale is not 100% set preferred scale, otherwise use the page's own resolution
                if (scale == 1.0) {
                    // Only an exact 1.0 takes this branch, which renders at the page's own
                    // horizontal resolution instead of setting a preferred scale. A computed fit
                    // scale reaches it only if the arithmetic lands exactly on 1.0.
                    cmbDocument.setDisplayResolution(cmbPage.getPageXResolution());
                }
                else {
                        cmbDocument.setPreferredScale(scale);
                }
                // Set the rotation on the doc and also invert it if necessary
                cmbDocument.setRotation(rotation);
                // Rotation and inversion apply to the whole document; brightness and contrast
                // below apply to this page.
                cmbDocument.setInvert( inverted);

                // The factor is multiplied by 100, truncated and clamped to 0..200: 1.0 gives 100,
                // 2.5 gives 250 and then 200, and -0.3 gives -30 and then 0.
                cmbPage.setBrightness( Math.max( 0, Math.min( (int)(brightness * 100), 200)));
                cmbPage.setContrast( Math.max( 0, Math.min( (int)(contrast * 100), 200)));
                
                // Closing the buffered stream flushes its buffer into baos; returning before that
                // close could leave the last bytes in the buffer.
                baos = new ByteArrayOutputStream();
                BufferedOutputStream bfi = new BufferedOutputStream(baos);
                cmbPage.write(bfi);
                bfi.close();
                } finally {
                    // The document is dropped while the lock is still held, so no other call can
                    // touch the services in between.
                    if (cmbDocument != null) {
                        streamingDocServices.dropDocument(cmbDocument);
                    }
                }
            }// synchronized block
            
            // Reached only when rendering succeeded; the finally block has already dropped the
            // document.
            return baos;
            
        } catch( java.lang.Throwable e) {  
        	// Catching Throwable also takes in Errors such as OutOfMemoryError, which the last
        	// branch handles.
        	logger.logError("convert tif error" , "", e);
        	// A SocketException counts when it is the throwable itself, its cause or its cause's
        	// cause; deeper nesting falls through to the later checks.
        	if(e instanceof SocketException || 
        			(e.getCause() != null && e.getCause() instanceof SocketException) ||
        			(e.getCause() != null && e.getCause().getCause() != null 
        				&& e.getCause().getCause() instanceof SocketException) ){
        			return null;
        	}
	        else if(e instanceof IIOException){
	                // Image read or write failures give null with no further handling.
	                return null;
	        } 
	        else if(e instanceof CMBDocumentEngineException){
	        	// An engine exception whose error data is exactly the string
	        	// "CMBOutsideInExportEngine" means the format is unsupported, and it gives null.
	        	CMBDocumentEngineException cmb = (CMBDocumentEngineException)e;
	            Object o = cmb.getErrorData();
	            if( o instanceof String && ((String)o).equals("CMBOutsideInExportEngine") ) {
	                // OutsideIn returns this error if the format is unsupported, ignore.
	                if(Logger.isDebugLogged()){
	                }
	                return null;
	            }
	        }
	        
	            try {
	                // Any throwable left after these checks, other than OutOfMemoryError, skips
	                // this block and reaches the final return null.
	                if ( e instanceof java.lang.OutOfMemoryError) {
	                
	                    String errorMessage = "OutOfMemoryError";
	                    // A separate services instance with no-op callbacks, so this path needs
	                    // neither the shared instance nor its lock.
	                    CMBStreamingDocServices cmbStreamingDocServices = new CMBStreamingDocServices(new DummyStreamingDocServicesCallbacks(), null);
	                    InputStream instream = new ByteArrayInputStream(errorMessage.getBytes("UTF-8"));
	                    // The message bytes are loaded as a one-part plain-text document, with
	                    // plain text as both the requested and the original type.
	                    CMBDocument cmbDocument = cmbStreamingDocServices.loadDocument(instream /*CMBDocumentInputStream*/, 1 /* int */, "text/plain" /* RequestedMimeType */, "text/plain" /* OriginalMimeType */, null /* CMBStreamingDocServicesCallbacks */, null /* CancelObject */);
	                    cmbDocument.setEnhance(true);
	                    cmbDocument.setPreferredScale(1.0);
	                    CMBPage cmbPage = cmbDocument.getPage(1);
	
	                    cmbPage.getWriteMimeType();
	
	                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	                    
	                    cmbPage.write(outStream);
	                    outStream.close();
	                    
	                    cmbStreamingDocServices.dropDocument(cmbDocument);
	        
	        
                }
            } catch(Throwable ee) {
            }
        }
        // Every caught failure ends here or in an earlier return null, so callers must handle
        // null.
        return null;
    }
    
    /*
     * Creates a DocumentLoader() once for each point in the code where the CMB document is constructed.
     * Allows support DBCS characters.
     */
    private CMBDocument loadDocument(InputStream instream, DocInfo docInfo, String contentType) throws Exception {
        // Builds a new DocumentLoader per call. The nested synchronized block does not deadlock
        // when getPageImage already holds the same lock, because Java monitors are reentrant.
        String methodName = "loadDocument";

        CMBDocument cmbDocument = null;
        
        DroppableDocument droppableDocument =null;
        
        synchronized( streamingDocServices) {
            
            DocumentLoader docLoader = new DocumentLoader( instream, docInfo);    
            cmbDocument = docLoader.loadDocument( streamingDocServices);   
        }
        
        return cmbDocument;
    }
    
    /**
     * Mutable description of the input stream. DocumentLoader reads contentLength, contentType,
     * contentEncoding and partCount from it.
     */
    static public class DocInfo { 
        public int contentLength;
        public String contentType;
        public String contentEncoding;
        public int partCount;
        public int odPartCount;
        public int odPartPageCount;
        public int odPartLastPageCount;
        
        public DocInfo() {
            //empty constructor
        }
        
        /**
         * contentType may be null here; getImageContent sets the real type afterwards.
         */
        public DocInfo(String contentType) {
            this.contentType = contentType;
        }
    }
    
    
    /*
     *  A class container to load CMB documents from a stream
     *  
     *   - 1) handles any neccessary supported encoding.
     */
    private static class DocumentLoader {
        
        InputStream instream;
        DocInfo docInfo;
        
        /**
         * Starts as a copy of docInfo.partCount and can be lowered to 1 below without changing the
         * DocInfo.
         */
        int partCount;
        int partPageCount;
        int lastPartPageCount;
        
        public DocumentLoader(InputStream instream, DocInfo docInfo) {
            
            this.instream = instream;
            this.docInfo = docInfo;
        }
        
        /*
         * Do the loading of the CMB Document using the specified StreamingDocServices
         * instance. Supports multi-part docs and various encoding for non-EN_US language support
         */
        public CMBDocument loadDocument( CMBStreamingDocServices streamingDocServices) throws Exception  {
            // Reads length, type, encoding and part count from the DocInfo and passes them, with
            // the stream, to the services' loadDocument.
            String methodName = "loadDocument";
                    
            CMBDocument cmbDocument = null;

            int contentLength = docInfo.contentLength;
            String contentType = docInfo.contentType;
            String contentEncoding = docInfo.contentEncoding;
            partCount = docInfo.partCount;
            
            String paramVal = null;
            int partNum = -1;  // The desired part number or -1 for all parts.
            if (paramVal != null) {
                if (paramVal.equals("all")) partNum = -1;
                else {
                    try {
                        partNum = Integer.parseInt(paramVal);
                    }
                    catch (NumberFormatException e) {}
                }
            }
            if (partNum == 0 && partCount > 1) partCount = 1;
                            
            partPageCount = 0; // The total number of pages in this part.
            lastPartPageCount = 0; // The last page number of this part.
                        
            // With no encoding given, an OutputStreamWriter built without a charset reports the
            // JVM's default charset by its historical name, such as "UTF8" or "Cp1252", and that
            // name is passed to the engine.
            if( contentEncoding == null) {
                contentEncoding = new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
            }
    
            // Create a doc object from the doc stream
            cmbDocument = streamingDocServices.loadDocument(instream /*CMBDocumentInputStream*/, contentLength /* int */, partCount, contentType /* RequestedMimeType */, contentType /* OriginalMimeType */, null /* CMBStreamingDocServicesCallbacks */, null /* CancelObject */, contentEncoding); 
            
            // The content type from DocInfo is passed as both the requested and the original type.
            return cmbDocument;
        }
    }
    
    /**
     * Callbacks that supply nothing and trace nothing; the only shown use is the separate services
     * instance created for the out-of-memory case.
     */
    private class DummyStreamingDocServicesCallbacks extends CMBStreamingDocServicesCallbacks
    {
      public InputStream getAnnotation( CMBDocument document,
                                        int annotNum )
      {
          return null;
      }
      public InputStream getForm( CMBDocument document,
                                  String formName )
      {
          return null;
      }

      public InputStream getPart( CMBDocument document,
                                  int partNum,
                                  StringBuffer inOutReqMimeType )
      {
          return null;
      }

      public InputStream getResources(CMBDocument document)
      {
          return null;
      }

      public void trace(String route)
      {
      }

      public boolean traceEnabled()
      {
          return false;
      }
    }
}
