package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationServicesCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Implementation of the CMBDocumentEngine framework that supports several MIME types using
 * the Outside In Viewer Technology.
 * 
 */
public final class CMBOutsideInViewerEngine extends CMBDocumentEngine {
    /**
     * When true, dropDocument deletes each part's temp file.
     */
    private static final boolean USE_TEMP_FILE = true;
    private String platform = null; // platform name, used to locate the native library
    private static final int DEFAULT_UNITS_PER_INCH = 1440; //Stellent default units are 1440/inch
    private static final double DEFAULT_PAGE_WIDTH =  8.5; //inches, letter size
    private static final double DEFAULT_PAGE_HEIGHT = 11; //inches, letter size

    // Value reported by useDrawPage(); also selects how getPageMaxScale computes its result.
    private boolean useDrawPage = false;
    private CMBDocumentEngineCallbacks callbacks;
    private Properties properties;
    private boolean initialized;
    private CMBAnnotationServices annotationServices;
    private POutsideInJNI outsideInJni;
    /**
     * Stays 0 until the first loadDocument loads the native library; 0 after that means native
     * initialization failed.
     */
    private long hModule;
   /**
    * Maps each native window handle to its part so the I/O, paint and scroll callbacks can find
    * it. Entries are added by the dispatch thread and removed in dropDocument, or in loadPart
    * when the viewer rejects the file.
    */
   private HashMap<Long, OutsideInPart> hwndToPartMap;

    /**
     * Static, so the single-Wordpro rule applies across all engine instances.
     */
    private static boolean wordproDocumentOpen;
    private static final boolean USE_FAST_STREAM = true;

    /**
     * Inner class to hold information about each document that is loaded. hDocument is an instance of this class.
     */
    private class OutsideInDocument {
        String mimeType;
        OutsideInPart[] parts;
        CMBAnnotationSet annotationSet;
        /**
         * 0 means not yet computed; getNumberOfPages fills it in.
         */
        int pageCount;
    }

    /**
     * Container class for each part defined to the engine.
     */
    class OutsideInPart {
		OutsideInDocument document;
        File tempFile;
		PDataAccessInterface data;
		/**
		 * Zero or less means unknown; ioSeek from the end then measures it.
		 */
		int contentLength;
		/**
		 * Read position used by the ioRead, ioSeek and ioTell callbacks.
		 */
		int offset;

		long hWnd;
		boolean drawPageInited;
		int lastTestedPage;
		/**
		 * One-based document page number of this part's first page.
		 */
		int firstPageNumber;
        private int pageCount;
        private boolean pageCountDetermined;    // True = we are done counting pages.
		private boolean pageCountingStarted;    // True = we have started counting pages (or have finished).
		private Thread determinePageCountThread;

		POutsideInFullSizeView view;
		boolean isDropped;

		/**
		 * Counts on the caller's thread; if a background count is running, this blocks on its lock
		 * until it completes.
		 */
		public int getPageCount() {
			if (pageCountDetermined) {
				return pageCount;
			}
			determinePageCount();
			return pageCount;
		}

		/**
		 * Starts counting on a daemon thread so an early page can be answered as soon as it is
		 * counted, without waiting for the whole part. pageIndex is zero-based within this part.
		 */
		public boolean containsPage(int pageIndex) {
			if (pageCountingStarted == false) {
				determinePageCountThread = new Thread() {
					public void run() {
						determinePageCount();
					}
				};
				determinePageCountThread.setName("CMBStellentViewerEngine.determinePageCountThread");
				try {
					determinePageCountThread.setDaemon(true);
				}
				catch (SecurityException e) {}					
				determinePageCountThread.start();
			}
			// Polls every 100 ms until the page is counted, counting ends, or the counting thread
			// is gone. Example: pageIndex 0 waits only until pageCount reaches 1.
			while (pageCountDetermined == false && pageCount <= pageIndex)  {
				if (determinePageCountThread == null || !determinePageCountThread.isAlive()){
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
				// After dropDocument the part reports no pages instead of waiting on a window that
				// no longer exists.
				if (isDropped) {
					return false;
				}
			}
			return pageIndex < pageCount;
		}

		private Object pageCountDetermineLock=new Object();         
		/**
		 * Holds pageCountDetermineLock for the whole count, so a second caller blocks until the
		 * first finishes and then returns at once.
		 */
		private void determinePageCount() {

			synchronized (pageCountDetermineLock) {

				if(pageCountDetermined==true){
					//already done
					return;
				}
				pageCountingStarted = true;
				long result = 0;
				
				// keep drawing pages until the native library reports an end or an error
				while(result == 0) {
					int[] bestFormat = new int[2];
					Thread.yield();
					// Here this is the OutsideInPart, so the lock is per part, not the engine.
					synchronized (this) {
						
						result = 22;
						result = outsideInJni.getDrawPageInfo(hWnd, pageCount, DEFAULT_UNITS_PER_INCH,
									0, 0, bestFormat);
						result = outsideInJni.drawPage(hWnd, pageCount, DEFAULT_UNITS_PER_INCH,
									bestFormat[0], bestFormat[1], 0, 0, 0, false, false, null);
					}
					// Leaves pageCountDetermined false, so a dropped part is never reported as
					// fully counted.
					if (isDropped) {
						return;
					}
					// Results 0 and 22 are both accepted; pageCount is incremented for either, so
					// the page that returned 22 is counted before the loop ends. Any other result
					// marks counting done with the pages found so far, then throws.
					if (result != 0 && result != 22) {
						pageCountDetermined = true;						
						throw new CMBDocumentEngineException(POutsideInJNI.getMessageForOutsideInRC(result));
					}				
					pageCount++;	
				}				
				pageCountDetermined = true;		
			}				
	     }
    }

	/**
	 * Inner class that handles each page that is loaded.  A hPage is an instance of this class.
	 */
	private class OutsideInPage {
		OutsideInPart part;
		int documentPageNumber; // page number of the entire document.
        int partPageNumber; // page number of this part
        int widthPixels; 
        int heightPixels; 
        int xResolution; 
        int yResolution;	
        int[] bestFormat;       
	}

    /**
     * Initializes the Outside In engine.
     */
	public void initialize(CMBDocumentEngineCallbacks callbacks, Properties properties) {
        this.callbacks = callbacks;
        this.properties = properties;

        this.hwndToPartMap = new HashMap<Long, OutsideInPart>() {
            public synchronized OutsideInPart get(Object key) { return super.get(key); }
            public synchronized OutsideInPart put(Long key, OutsideInPart value) { return super.put(key, value); }
            public synchronized OutsideInPart remove(Object key) { return super.remove(key); }
        };

        // A null platform passes the check in canLoadDocument and adds no prefix to the native
        // library names.
        platform = properties.getProperty("platform", null);
	    
        // Defaults to true when the property is absent.
        this.useDrawPage = Boolean.valueOf(properties.getProperty("useDrawPage", "true"));

	    annotationServices = new CMBAnnotationServices(new AnnotationServicesCallbacks(), properties);
        initialized = true;
        // hModule is still 0 here; the native library is loaded by the first loadDocument.
        trace(null, null, "Initialized.  Outside In HMODULE = " + this.hModule);
    }
	
	/**
	 * Terminates the Outside In engine.
	 */
	public void terminate() {
		// Only when a document was ever loaded, since that is where outsideInJni is created.
		if (outsideInJni != null) {
            outsideInJni.terminate(hModule);
        }
        initialized = false;
        trace(null, null, "Terminated.");
	}
	
	/**
	 * Determines if the engine has been initialized.
	 */
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Determines whether we can load the specified MIME type.
	 */
	public boolean canLoadDocument(String mimeType) {
		// This method can be called before the engine is initialized.
		String methodName = "canLoadDocument";
		ViewerLogger.logEntry(this, methodName);
        boolean canLoadDocument = true;
        // audio and video are not supported
        if (mimeType.startsWith("audio") || mimeType.startsWith("video")){
        	canLoadDocument = false;
        }
        // Before initialize, platform is null and the platform check is skipped.
        if (platform != null && !( platform.equals("Win32") || platform.equals("Win64"))){
			ViewerLogger.logDebug(this, methodName, "Unsupported platform: "+ platform);
        	canLoadDocument = false;
        }
        ViewerLogger.logExit(this, methodName);
    	return canLoadDocument;
	}
	
	/**
	 * Loads a document from the parts that are selected by the user
     * @param contentStream The document part stream
     * @param nParts The number of document parts
     * @param partMimeType The document part mimetype
     * @param docMimeType The document mimetype
     * @param annotationStream The annotation stream
     * @param resourceStream The resource stream
     * @return hDocument
	 */
	public Object loadDocument(InputStream contentStream, 
	                           int nParts, 
	                           String partMimeType, 
	                           String docMimeType,
	                           InputStream annotationStream, 
	                           InputStream resourceStream) 
	    throws IOException 
    {
		return loadDocument(contentStream, -1, nParts, partMimeType, docMimeType, annotationStream, resourceStream);
	}
	
	public Object loadDocument(InputStream contentStream, 
	                           int contentLength, 
	                           int nParts, 
	                           String partMimeType,
	                           String docMimeType, 
	                           InputStream annotationStream, 
	                           InputStream resourceStream) 
	    throws IOException 
    {
	    String methodName = "loadDocument";
        // The native library is loaded once, lazily, on the first document.
        if (outsideInJni == null) {
            try {
                this.outsideInJni = new POutsideInJNI(this);
                // Example: platform "Win64" gives "cmboutsideinWin64.jar".
                String jarName = "cmboutsidein" + (platform != null ? platform : "") + ".jar";
                String dllPath = callbacks.deployNativeLibrary(jarName);
                if (dllPath == null) {
    	        	String cmbOutsideInDLL = (platform!= null && platform.length()>0? platform+File.separator: "") + "cmboutsideinjni";
    				ViewerLogger.logDebug(this, methodName, "Calling System.loadLibrary with "+ cmbOutsideInDLL);            	
                    System.loadLibrary(cmbOutsideInDLL);
                }
                else {
    	        	// dllPath is concatenated directly, so it must end with a separator.
    	        	String cmbOutsideInDLL = dllPath + "cmboutsideinjni.dll";
    				ViewerLogger.logDebug(this, methodName, "Calling System.load with "+ cmbOutsideInDLL);            	
                    System.load(cmbOutsideInDLL);
                }
                this.hModule = this.outsideInJni.initialize(dllPath);
            }
            catch (Throwable t) {
                // Any Throwable, including a failed library load, is wrapped as an initialization
                // error.
                throw new CMBDocumentEngineException(PViewerUtilities.getMessage("StellentViewerEngine.initializationError"), t);
            }
            if (this.hModule == 0){
	                throw new CMBDocumentEngineException(PViewerUtilities.getMessage("StellentViewerEngine.initializationError"));
    	        }
        }

        // A second Wordpro load throws until dropDocument clears the flag.
        if (partMimeType.equals("application/vnd.lotus-wordpro")) {
            // Stellent cannot view multiple Wordpro files at the same time
            if (wordproDocumentOpen) {
                throw new CMBDocumentEngineException(PViewerUtilities.getMessage("StellentViewerEngine.multipleWordpro"));
            }
            wordproDocumentOpen = true;
        }

        OutsideInDocument document = new OutsideInDocument();
        document.parts = new OutsideInPart[nParts];
        document.mimeType = docMimeType;
        trace(document, null, "loadDocument invoked");
       	// Only part 0 is loaded here; the others are loaded on demand by getNumberOfPages and
       	// getPartForPage.
        boolean loaded = false;
        try {
       	loadPart(document, 0, contentStream, contentLength, partMimeType);

        if (annotationStream != null) {
	        try {
	            document.annotationSet = annotationServices.loadAnnotationSet(annotationStream, "application/vnd.ibm.modcap", getAnnotationPosition(document), 1, 1);
	        }
	        catch (Exception e) {
	            throw new CMBDocumentEngineException("A problem occured parsing the annotations", e);
	        }
	        trace(document, null, "loadDocument: annotations loaded");
        }
        loaded = true;
        }
        finally {
            if (!loaded && partMimeType.equals("application/vnd.lotus-wordpro")) {
                wordproDocumentOpen = false;
            }
        }

        trace(document, null, "loadDocument completed.");

        return document;
      }

	private void loadPart(OutsideInDocument document, int partNumber, InputStream contentStream, int contentLength,
	                      String partMimetype) {
	    String methodName = "loadPart";   
        synchronized (this) {
              // Runs under the engine lock, so a part requested by two callers is loaded only
              // once.
              if (document.parts[partNumber] != null) {
                    return;
                }
                
                OutsideInPart part = new OutsideInPart();
                part.document = document;
                part.contentLength = contentLength;
    
                // The window is created and its messages dispatched on this one thread, since
                // Win32 delivers a window's messages to the thread that created it.
                Thread thread = new OutsideInDispatchThread(part); 
                try {
                    thread.setDaemon(true);
                }
                catch (SecurityException e) {}
                
                thread.start();
                
                // wait until part.hWnd is not null
                try 
                {
                    // Both sides synchronize on the thread object, so the hWnd check and the wait
                    // cannot miss the notifyAll; a window created before this point is seen
                    // without waiting. On interrupt the code continues with whatever hWnd holds.
                    synchronized (thread)
                    {
                        if (part.hWnd == 0)
                            thread.wait();
                    }
                }
                catch (InterruptedException ie)
                {
                    // well, just continue..
                }
                trace(document, null, "loadDocument: created stellent window");
                // set some parameters for the stellent viewer
                outsideInJni.setDWordOption(part.hWnd, 337785, 1170);
                outsideInJni.setDWordOption(part.hWnd, 337881, 3);
                outsideInJni.setDWordOption(part.hWnd, 338482, 28);
    
                // if the file is a .txt file, then use additional parameters
                if (partMimetype.equals("text/plain")) 
                {
                    float leftMarginInches = Float.parseFloat(properties.getProperty("leftMargin", "0.5"));
                    float rightMarginInches = Float.parseFloat(properties.getProperty("rightMargin", "0.5"));
                    //Default 12 pt line spacing
                    float topMarginInches = Float.parseFloat(properties.getProperty("topMargin", "0.167"));
                    float bottomMarginInches = Float.parseFloat(properties.getProperty("bottomMargin", "0.167"));
                    String fontName = properties.getProperty("fontName", "Courier New");
                    int fontSizePoints = Integer.parseInt(properties.getProperty("fontSize", "23"));
                    boolean fontBold = Boolean.valueOf(properties.getProperty("fontBold", "true")).booleanValue();
                    boolean fontItalic = Boolean.valueOf(properties.getProperty("fontItalic", "false")).booleanValue();
                    
    
                    // Example: 0.5 inch gives 720 units, 0.167 inch gives 240 (truncated from
                    // 240.48).
                    int leftMarginTwips = (int)(leftMarginInches * (float)DEFAULT_UNITS_PER_INCH);
                    int rightMarginTwips = (int)(rightMarginInches * (float)DEFAULT_UNITS_PER_INCH);
                    int topMarginTwips = (int)(topMarginInches * (float)DEFAULT_UNITS_PER_INCH);
                    int bottomMarginTwips = (int)(bottomMarginInches * (float)DEFAULT_UNITS_PER_INCH);
    
                    // Map Java "logical fonts" to concrete font names.
                    if (fontName.equalsIgnoreCase("Monospaced")) {
                    	fontName = "Courier New";
                    } else if (fontName.equalsIgnoreCase("Serif")) {
                    	fontName = "Times New Roman";
                    } else if (fontName.equalsIgnoreCase("SansSerif")) {
                    	fontName = "Arial";
                    } 	
                    
                    outsideInJni.setMarginsOption(
                        part.hWnd,
                        337782,
                        topMarginTwips,
                        bottomMarginTwips,
                        leftMarginTwips,
                        rightMarginTwips);
    
                    // Italic adds 2 and bold adds 4, so bold italic gives 6.
                    int attr = 0;
                    if (fontItalic) {
                        attr += 2;
                    }
                    if (fontBold) {
                        attr += 4; 
                    }
                    // The same font and attributes are applied to both options.
                    outsideInJni.setFontOption(part.hWnd, 337780, fontName, (short)fontSizePoints, (short)attr);
                    outsideInJni.setFontOption(part.hWnd, 337783, fontName, (short)fontSizePoints, (short)attr);
                }
    
                    // The whole stream is copied to a temp file and the viewer reads it by path; a
                    // length mismatch is only logged.
                    try {
                        String tempfileprefix = Long.toString(System.currentTimeMillis());
                        part.tempFile = File.createTempFile(tempfileprefix, null);
                        BufferedInputStream instream =
                            new BufferedInputStream(contentStream);
                        try {
                        BufferedOutputStream outstream =
                            new BufferedOutputStream(new FileOutputStream(part.tempFile));
                        try {
                        int bytesWritten = 0;
                        int numBytes = 4096;
                        byte[] buffer = new byte[numBytes];
                        // Stops only when read returns -1; a read of 0 bytes keeps looping.
                        while (numBytes != -1) {
                            numBytes = instream.read(buffer);
                            if (numBytes > 0) {
                                outstream.write(buffer, 0, numBytes);
                                bytesWritten += numBytes;
                            }
                        }
        				ViewerLogger.logDebug(this, methodName, "Temp file created for part content: "+part.tempFile.getCanonicalPath());
        				ViewerLogger.logDebug(this, methodName, "Expected Content length: "+contentLength);
        				ViewerLogger.logDebug(this, methodName, "Total bytes written to temp file: "+bytesWritten);
                        }
                        finally {
                            outstream.close();
                        }
                        }
                        finally {
                            instream.close();
                        }
                        trace(document, null, "loadDocument: part copied to temp file");
                    }
                    catch (IOException e) {
                        throw new CMBDocumentEngineException(PViewerUtilities.getMessage("StellentViewerEngine.ioException"), e);
                    }
                    try {
        				ViewerLogger.logInfo(this, methodName, "Calling JNI viewFile with hWnd: "+part.hWnd+", and path: "+ part.tempFile.getCanonicalPath());
                        long rc = outsideInJni.viewFile(
                            part.hWnd,
                            part.tempFile.getCanonicalPath());
                        if (rc != 0) {
                            outsideInJni.destroyViewerWindow(part.hWnd);
                            hwndToPartMap.remove(Long.valueOf(part.hWnd));
                            part.tempFile.delete();
                            throw new CMBDocumentEngineException(POutsideInJNI.getMessageForOutsideInRC(rc));
                        }
                        trace(document, null, "loadDocument: viewing file in stellent window");
                    }
                    catch (IOException e) {
                        throw new CMBDocumentEngineException(PViewerUtilities.getMessage("StellentViewerEngine.ioException"), e);
                    }
    
    
                // Initialize the internal Stellent image
                // buffer. This is necessary even if results are not 
                // displayed the first time.
                if (!part.drawPageInited) 
                {
                    outsideInJni.initDrawPage(part.hWnd);
                    
                    part.drawPageInited = true;
                }
                trace(document, null, "loadDocument: initDrawPage completed");
        
                // Example: part 0 has 5 pages, so part 1 starts at 6. Getting the previous part's
                // count forces it to be counted fully, so parts must be loaded in ascending order,
                // as the shown callers do.
                if (partNumber == 0) {
                    part.firstPageNumber = 1;
                }
                else {
                    part.firstPageNumber = document.parts[partNumber - 1].firstPageNumber + document.parts[partNumber - 1].getPageCount();
                }
                // Stored last, so a part appears in the array only once fully set up.
                document.parts[partNumber] = part;
        }
	}
		
	private class OutsideInDispatchThread extends Thread {
        OutsideInPart part;

        public OutsideInDispatchThread(OutsideInPart part) {
            setName("CMBOutsideInViewerEngine.OutsideInDispatchThread");
            this.part = part;
            // Runs at maximum priority until the window exists, then drops to minimum for the
            // message loop.
            setPriority(MAX_PRIORITY);
            try {
                setDaemon(true);
            }
            catch (SecurityException e) {}
        }

        public void run() {
            trace(part.document, null, "dispatchThread started");
            
            synchronized (this)
            {
                part.hWnd = outsideInJni.createViewerWindow();
                // retry once if the window could not be created
                if (part.hWnd == 0)
                    try
                    {
                        Thread.sleep(1000);
                        part.hWnd = outsideInJni.createViewerWindow();
                    }
                    catch (Exception e)
                    {
                    }
    
                // Registered before notifyAll, so native I/O and paint callbacks made during
                // viewFile can find the part by its handle.
                hwndToPartMap.put(Long.valueOf(part.hWnd), part);
                // lower the priority once the window exists
                setPriority(MIN_PRIORITY);
                
                // notify possible waiting thread that a non null H Window exists
                notifyAll();
            }
            // Blocks for as long as the window's message loop runs; the thread ends only after
            // that.
            outsideInJni.dispatchMessages(part.hWnd);
    
            trace(part.document, null, "dispatchThread completed");
	    }
	}
	
	/**
	 * Callback method to close an I/O channel
     * @param hwnd The data handle
     * @return usually 0
	 */
	public int ioClose(long hwnd) {
        OutsideInPart part = (OutsideInPart)hwndToPartMap.get(Long.valueOf(hwnd));
        trace(part.document, null, "ioClose");
        return 0;
	}

    /**
     * Callback method to read from an I/O channel
     * @param hwnd The data handle
     * @param data The buffer holding the data that has been read
     * @param size The number of bytes to be read
     * @param count The actual number of bytes read
     * @return -9 if no more bytes are available
     */
    public int ioRead(long hwnd, byte[] data, int size, int[] count) {
        OutsideInPart part = (OutsideInPart)hwndToPartMap.get(Long.valueOf(hwnd));

        trace(part.document, null, "ioRead, size=" + size);

        // Reads up to size bytes at the current offset and advances it; -9 signals end of data,
        // -10 a read failure.
        if (part.data.isValidOffset(part.offset)) {
            try {
                int actualSize = part.data.getByteArray(part.offset, size, data, 0);
                count[0] = actualSize;
                part.offset += actualSize;
                trace(part.document, null, "ioRead, actual size=" + actualSize);
            }
            catch (IOException e) {
                return -10;
            }
        }
        else {
            trace(part.document, null, "ioRead, end of file");
            return -9;
        }

        return 0;
    }

    /**
     * Callback method to seek to a section in an I/O channel
     * @param hwnd The data handle
     * @param from An integer indicating where the specified offset should be used in the seek.  Valid integer values:
     * 	SEEK_START		0 The offset is specified from the start of the channel
     * 	SEEK_CURRENT 	1 The offset is specified from the current position in the channel
     * 	SEEK_END 		2 The offset is specified from the end of the channel
     * @param offset The location within the channel where the seek happens
     * @return 0 on a successful seek
     */
	public int ioSeek(long hwnd, int from, int offset) {
	    OutsideInPart part = (OutsideInPart)hwndToPartMap.get(Long.valueOf(hwnd));
        trace(part.document, null, "ioSeek, from=" + from + " offset=" + offset);
    
        if (from == 0) {
            part.offset = offset;
        }
        else if (from == 1) {
            part.offset += offset;
        }
        else if (from == 2) {
            // A content length of zero or less (the 6-argument loadDocument passes -1) is found by
            // stepping the offset one byte at a time until it is no longer valid, then cached.
            if (part.contentLength <= 0) {
              while (part.data.isValidOffset(part.offset)) {
                  part.offset++;
              }
              part.contentLength = part.offset;
            }
            // Example: 100 bytes of content, offset -10 from the end gives 90.
            part.offset = part.contentLength + offset;
        }

        // A seek before the start clamps to 0 and reports -1.
        if (part.offset < 0) {
            part.offset = 0;
            return -1;
        }

        return 0;
	}

    /**
     * Callback method to get the current position for an I/O channel
     * @param hwnd The data handle
     * @param offset The position for the I/O channel
     * @return 0 on a successful tell
     */
	public int ioTell(long hwnd, int[] offset) {
	    OutsideInPart part = (OutsideInPart)hwndToPartMap.get(Long.valueOf(hwnd));
        trace(part.document, null, "ioTell");
        offset[0] = part.offset;
	    return 0;
	}
	
	/**
	 * Closes a document and releases resources.
	 */
	public void dropDocument(Object hDocument) {
	    OutsideInDocument document = (OutsideInDocument)hDocument;
        
        trace(document, null, "dropDocument called");
        
        // Each file is closed before its window is destroyed, and isDropped is set so page
        // counting and containsPage stop.
        for (int i = 0; i < document.parts.length; i++) {
            OutsideInPart part = document.parts[i];
            if (part != null) {
                outsideInJni.closeFile(part.hWnd);
                outsideInJni.destroyViewerWindow(part.hWnd);
        		hwndToPartMap.remove(Long.valueOf(part.hWnd));

        		
                if (USE_TEMP_FILE) {
                    if  (part.tempFile != null) {
                        part.tempFile.delete();
                    }
                }
                part.isDropped = true;
            }
        }
        if (document.mimeType.equals("application/vnd.lotus-wordpro")) {
            wordproDocumentOpen = false;
        }
        trace(document, null, "dropDocument completed");
	}

    private Object numberOfPagesLock = new Object();
	/**
	 * Gets the number of document pages that can be displayed.
	 */
	public int getNumberOfPages(Object hDocument) 
	throws IOException 
	{
	    OutsideInDocument document = (OutsideInDocument)hDocument;        
        // A cached count of 0 is treated as not computed, so an empty document is recounted on
        // every call.
        if (document.pageCount != 0) {
            return document.pageCount;
        }

        synchronized (numberOfPagesLock) {
	        int totalPages = 0;
	        for (int i = 0; i < document.parts.length; i++) {
	            OutsideInPart part;
	            // Locks the parts array, shared with getPartForPage, so a part is loaded by only
	            // one of them.
	            synchronized (document.parts) {
	                part = document.parts[i];
	                if (part == null) {
	                    StringBuffer partMimetypeBuf = new StringBuffer();
	                    InputStream partStream = callbacks.getPart(document, i, partMimetypeBuf);
	                    int partSize = callbacks.getPartSize(document, i);
	                    loadPart(document, i, partStream, partSize, partMimetypeBuf.toString());
	                    part = document.parts[i];
	                }
	                totalPages += part.getPageCount();
	            }
	        }
	        document.pageCount = totalPages;
	    }
	    return document.pageCount;
	}

	/**
	 * Determines if we can paginate the specified MIME type.
	 */
    public boolean canPaginate(String mimeType) {
        return true;
	}
    
    /**
     * Retrieve the OutsideInPart that corresponds to the page number.
     */
    private OutsideInPart getPartForPage(OutsideInDocument document, int pageNumber) {
        // With one part, any page number maps to part 0.
        if (document.parts.length == 1) {
            return document.parts[0];
        }

        int totalPages = 0;

        for (int i = 0; i < document.parts.length; i++) 
        {
            OutsideInPart part;
            synchronized (document.parts) {
                part = document.parts[i];
                if (part == null) {
                    StringBuffer partMimetypeBuf = new StringBuffer();
                    InputStream partStream = callbacks.getPart(document, i, partMimetypeBuf);
                    int partSize = callbacks.getPartSize(document, i);
                    loadPart(document, i, partStream, partSize, partMimetypeBuf.toString());
                    part = document.parts[i];
                }
                // Converts the document page to a zero-based index within this part. Example:
                // parts of 3 and 4 pages, page 5: part 0 is asked for index 4 (no), then part 1
                // for 5 - 3 - 1 = 1 (yes).
                if (part.containsPage(pageNumber - totalPages - 1)) {
                    return part;
                }
                totalPages += part.getPageCount();
            }
        }

        // Page lies beyond every part; loadPage turns this into an invalid-page error.
        return null;
    }

	/**
	 * Loads the specified page of the document for programmatic use.
	 */
	public Object loadPage(Object hDocument, int pageNumber) throws IOException { 
	    OutsideInDocument document = (OutsideInDocument)hDocument;

        trace(document, null, "loadPage started, page " + pageNumber);
        OutsideInPart part = getPartForPage(document, pageNumber);
        if (part == null) {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewerEngine.invalidPageNumber", new Object[]{Integer.toString(pageNumber)}));
        }
        
        OutsideInPage page = new OutsideInPage();
        page.part = part;
        page.documentPageNumber = pageNumber;
        // One-based page within the part. Example: page 5 in a part whose firstPageNumber is 4
        // gives 2.
        page.partPageNumber = (pageNumber - part.firstPageNumber + 1);

        trace(document, page, "loadPage completed");

        return page;
	}
	
	/**
	 * Closes a page and releases resources.
	 */
	public void dropPage(Object hPage) {
	}


    /**
     * Determines whether colors can be inverted for the specified document and destination MIME type.
     */
    public boolean canInvert(Object hDocument, String destMimeType) {
        OutsideInDocument document = (OutsideInDocument)hDocument;

        // MIME types shown by the native viewer component cannot be inverted or rotated here.
        if (viewingNatively(document)) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Determines if images can be enhanced for the specified document and destination MIME type.
     */
    public boolean canEnhance(Object hDocument, String destMimeType) {
        OutsideInDocument document = (OutsideInDocument)hDocument;

        if (document.mimeType.equals("image/tiff")
                || document.mimeType.equals("image/tif")
                || document.mimeType.equals("image/gif") 
                || document.mimeType.equals("image/jpeg") 
                || document.mimeType.equals("image/pcx") 
                || document.mimeType.equals("image/dcx") ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Determines if the specified source MIME type is convertible to the specified destination MIME type.
     */
	public boolean canProvidePageImage(String mimeType) {
		return true;
	}

    /**
     * Determines whether the rotation parameter can be used for the specified document and destination MIME type.
     */
	public boolean canRotate(Object hDocument, String destMimetype) {
        OutsideInDocument document = (OutsideInDocument)hDocument;

        if (viewingNatively(document)) {
            return false;
        }
        else {
            return true;
        }
	}

    public double getPageWidth(Object hPage) {
        OutsideInPage page = (OutsideInPage)hPage;
        // get page dimensions, default is 8.5 x 11 inches letter size
        if(page.widthPixels == 0 ) {
            retrievePageMetaData(page);
        }
        // Pixels divided by dots per inch, so the result is in inches.
        return(double)page.widthPixels/getPageXResolution(hPage);
    }

    public  double getPageHeight(Object hPage) {
        OutsideInPage page = (OutsideInPage)hPage;
        if(page.heightPixels == 0) {
            retrievePageMetaData(page);
        }
        return (double)page.heightPixels/getPageYResolution(hPage);
    }

    public int  getPageXResolution(Object hPage) {
        OutsideInPage page = (OutsideInPage)hPage;
        if(page.xResolution == 0 )
        {
            retrievePageMetaData(page);
        }
        return page.xResolution;
    }

    public  int getPageYResolution(Object hPage) {
        OutsideInPage page = (OutsideInPage)hPage;
        if(page.yResolution == 0) {
            retrievePageMetaData(page);
        }
        return page.xResolution;
    }

    private int getMaxResolution(OutsideInPage page)
    {
	return Math.max(getPageXResolution(page), getPageYResolution(page)) ;
    }
	
    /**
     * Page size comes from the native library in 1440-per-inch units at a fixed 96 dpi. Example:
     * 12240 units wide gives 12240 * 96 / 1440 = 816 pixels; a size of 0 or less falls back to
     * letter, 816 x 1056.
     */
    private void retrievePageMetaData(OutsideInPage page) {
        OutsideInPart part = page.part;
        synchronized (this) 
        {
            int[] bestFormat  = new int[2];

            outsideInJni.getDrawPageInfo(
                    part.hWnd, 
                    page.partPageNumber - 1, // Java pages are 1 based.  Stellent's API is zero based. 
                    DEFAULT_UNITS_PER_INCH, 
                    0, 
                    0, 
                    bestFormat);
            
            page.xResolution = 96;
            page.widthPixels = (bestFormat[0] * page.xResolution) / DEFAULT_UNITS_PER_INCH;
            if (page.widthPixels <= 0) {
                page.widthPixels = (int)(DEFAULT_PAGE_WIDTH * page.xResolution) ;
            }
            
            page.yResolution = 96;
            page.heightPixels = (bestFormat[1] * page.yResolution) / DEFAULT_UNITS_PER_INCH;
            if (page.heightPixels <= 0) {
                page.heightPixels = (int)(DEFAULT_PAGE_HEIGHT * page.yResolution);
            }
        }
    }

    private class GetPageImageRunnable implements Runnable {
        public Object hPage;
        public int rotation;
        public double scale;
        public boolean enhance;
        public boolean invert;
        public boolean withAnnotations;
        
        public Image image;
        public Throwable throwable;
        
        public void run() {
            try {
                image = getPageImage(hPage, rotation, scale, enhance, invert, withAnnotations);
            }
            catch (Throwable t) {
                throwable = t;
            }
        }
    }

	/** 
     * Gets the image from the specified page.
	 */	
	public Image getPageImage(
        Object hPage, 
        int rotation, 
        double scale, 
        boolean enhance, 
        boolean invert, 
        boolean withAnnotations,
        int contrast, 
        int brightness)
    { 
        OutsideInPage page = (OutsideInPage)hPage;
        OutsideInPart part = page.part;
        BufferedImage image;
        
        synchronized (this) {
            trace(part.document, page, "getPageImage started");
            
            // Example: 96 dpi, 8.5 inch width, scale 1.5 gives 1224 pixels.
            int imageWidth = (int)((float)getPageXResolution(page) * getPageWidth(page) * scale);
            int imageHeight = (int)((float)getPageYResolution(page) * getPageHeight(page) * scale);

    		// adjust the image width or height when rotating by 90 or 270 degrees            
            int rotatedWidth = imageWidth;
            int rotatedHeight = imageHeight;	
    		if (rotation == ROTATE_90 || rotation == ROTATE_270) {
    			rotatedWidth = imageHeight;
    			rotatedHeight = imageWidth;
    		}
    
    		// create the Java image to hold the result
            image = new BufferedImage(rotatedWidth, rotatedHeight, BufferedImage.TYPE_INT_RGB);
            WritableRaster raster = image.getRaster();
            DataBufferInt dataBuffer = (DataBufferInt)raster.getDataBuffer();
            int[] imageData = dataBuffer.getData();
            // Enhancement is turned off at scale 2 and above.
            if (scale >= 2) {
                enhance = false;
            }
    
            trace(part.document, page, "getPageImage, buffer created");
            
            // now use Stellent to fill in the data
            if(page.bestFormat == null) 
            {
                page.bestFormat = new int[2];
                long rc = outsideInJni.getDrawPageInfo(
                        part.hWnd, 
                        page.partPageNumber - 1, // Java pages are 1 based.  Stellent's API is zero based. 
                        DEFAULT_UNITS_PER_INCH, 
                        0, 
                        0, 
                        page.bestFormat);
    
                if (rc != 0 && rc != 22) {
                    throw new CMBViewerException(POutsideInJNI.getMessageForOutsideInRC(rc));
                }            
            }     

            // The native draw gets the unrotated size; the buffer has the rotated size.
            long rc = outsideInJni.drawPage(
                part.hWnd, 
                page.partPageNumber - 1, 
                DEFAULT_UNITS_PER_INCH, 
                page.bestFormat[0], 
                page.bestFormat[1], 
                imageWidth, 
                imageHeight, 
                rotation, 
                enhance, 
                invert, 
                imageData);
            	
    		if (rc != 0 && rc != 22) {
    			throw new CMBViewerException(POutsideInJNI.getMessageForOutsideInRC(rc));
    		}
            
            trace(part.document, page, "getPageImage, drawPage completed");
    
            // 100 for both contrast and brightness means unchanged, and the pixel pass is skipped.
            if(contrast != 100 || brightness != 100) {
                balanceImageData(imageData, contrast, brightness);
            }
                
            if(page.part.document.annotationSet != null && withAnnotations) {
                Graphics2D graphics = (Graphics2D)image.getGraphics();
                
                // adjust the annotation anchor points when rotating by 90, 180, or 270 degrees
              if (rotation == ROTATE_90) {
          		// A page point (x, y) lands at (H - y, x), with W and H the unrotated imageWidth
          		// and imageHeight; the page's top-left corner goes to the top-right (H, 0) of the
          		// rotated image.
          		graphics.translate(imageWidth / 2, imageHeight / 2);
      			graphics.rotate(Math.PI / 2);
      			graphics.translate(-imageHeight / 2, -imageWidth / 2);
      			graphics.translate(0, -imageHeight + imageWidth);
              } else if (rotation == ROTATE_180) {
                // A point (x, y) lands at (W - x, H - y).
                graphics.rotate(Math.PI, imageWidth / 2, imageHeight / 2);
              }
              else if (rotation == ROTATE_270) {
        		// A point (x, y) lands at (y, W - x); the page's top-left corner goes to the
        		// bottom-left (0, W).
        		graphics.translate(imageWidth / 2, imageHeight / 2);
      			graphics.rotate(Math.PI / 2 + Math.PI);
      			graphics.translate(-imageHeight / 2, -imageWidth / 2);
      			graphics.translate(imageHeight - imageWidth, 0);
              }
          	
          		// Scale is applied after rotation, so annotations draw in page coordinates at
          		// scale 1.
          		graphics.scale(scale, scale);
    
                CMBPageAnnotation[] annotations = page.part.document.annotationSet.getPageAnnotations(page.documentPageNumber);
    
                for (int i = 0; i < annotations.length; i++) {
                    annotations[i].draw(graphics);
                }
                graphics.dispose();
            }
    
            trace(part.document, page, "getPageImage completed");
        }

        return image;
    }
    
    private void balanceImageData(
                          int[] imageData,
                          int contrast,
                          int brightness) 
    {
        float contrastRatio = (float)contrast / 100.0f;
        float brightnessRatio = (float)((double)brightness / 100.0);
        
        for (int i = 0; i < imageData.length; i++) {
            int pixel = imageData[i];
            int r = (pixel & 0x00FF0000) >> 16;
            int g = (pixel & 0x0000FF00) >> 8;
            int b = (pixel & 0x000000FF);
            
            // apply the contrast
            if (contrastRatio != 1) {
                // Contrast stretches around 127 and clamps to 0..255. Example: ratio 1.5, value
                // 200 gives 73 * 1.5 = 109, plus 127 = 236.
                r = ((int)(((float)r - 127.0) * contrastRatio)) + 127;
                if (r > 0x000000FF) r = 0x000000FF;
                if (r < 0) r = 0;
    
                g = ((int)(((float)g - 127.0) * contrastRatio)) + 127;
                if (g > 0x000000FF) g = 0x000000FF;
                if (g < 0) g = 0;
    
                b = ((int)(((float)b - 127.0) * contrastRatio)) + 127;
                if (b > 0x000000FF) b = 0x000000FF;
                if (b < 0) b = 0;
            }        
            
            // apply the brightness
            float[] hsb = Color.RGBtoHSB(
                r, 
                g, 
                b,
                null);
            // Brightness scales HSB brightness and caps it at 1; 50 halves it.
            hsb[2] = hsb[2] * brightnessRatio;
            if (hsb[2] > 1) hsb[2] = 1;

            int newPixel = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
    
            imageData[i] = newPixel;                  
        }
    }    

    /**
     * Gets the maximum scale factor that can be applied for the specified page and destination MIME type.
     */
    public double getPageMaxScale(Object hPage, String destMimetype) {
        if (useDrawPage) {
            // stellent draws at 960 max resolution
            int pageResolution = Math.max(getPageXResolution(hPage), getPageYResolution(hPage));
            // At 96 dpi this is 960 / 96 = 10.
            return 960.0 / pageResolution;
        }
        
        OutsideInPage page = (OutsideInPage)hPage;
		int imageWidth = (int)((float)getPageXResolution(page) * getPageWidth(page));
		int imageHeight = (int)((float)getPageYResolution(page) * getPageHeight(page));

		// memory used by the image buffer at the current scale
		int memoryForActualSize = imageWidth * imageHeight * 4;
		
		// based on a 32 MB memory budget
		double maxScale = Math.log(33554432/memoryForActualSize) / Math.log(2);    
		
		return Math.max(maxScale, 1.0);
    }

    /**
     * Gets the minimum scale factor that can be applied for the specified page and destination MIME type. The 
     * return value will typically be no greater than one.
     */
    public double getPageMinScale(Object hPage, String destMimeType) {
        return .01;
    }
    
    /**
     * Checks whether the engine is capable of saving a document of the specified format.
     */
    public boolean canWriteDocument(String sourceMimeType, String destMimeType) {
        return sourceMimeType.equals(destMimeType);
    }

    /**
     * Determines whether the engine can save the specified page to the specified MIME type
     */
    public boolean canWritePage(Object hPage, String destMimeType) {
        if (destMimeType.equals("image/png")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Saves the specified document page, with a supported conversion if requested.
     */
    public void writePage(
        Object hPage, 
        int rotation, 
        double scale, 
        boolean enhance, 
        boolean invert, 
        boolean withAnnotations, 
        OutputStream output,
        String destMimeType) 
    throws IOException, CMBDocumentEngineException {
        // Always writes PNG using the first ImageIO writer; canWritePage accepts only image/png.
        BufferedImage pageImage = (BufferedImage)getPageImage(hPage, rotation, scale, enhance, invert, withAnnotations);
        Iterator writers = ImageIO.getImageWritersByFormatName("png");
        ImageWriter writer = (ImageWriter) writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(output);
        try {
            writer.setOutput(ios);
            writer.write(pageImage); 
        }
        finally {
            ios.close();
            writer.dispose();
        }
    }
    
    /**
     * Determines whether the engine can provide its own native viewer component for the given MIME type
     * @param mimeType The mime type
     * @return true if this engine can provide a native viewer component
     */
    boolean canProvideViewer(String mimeType) {
        if (mimeType.equals("text/plain")) {    
            return true;
        }
        else if (mimeType.equals("text/html")) { 
            return true;
        }
        else if (mimeType.equals("text/richtext") 
                    || mimeType.equals("text/rtf")
                    || mimeType.equals("application/rtf")) 
        {
            return true; 
        }
        else if (mimeType.equals("application/msword")) {
            return true;
        }
        else if (mimeType.equals("application/vnd.lotus-wordpro")) {
            return true;
        }
        else if (mimeType.equals("application/wordperfect5.1")) {
            return true;
        }
        else if (mimeType.equals("text/xml")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Gets a document viewer component that provides subclass-specific document viewing capabilities (search, zooming, page navigation, etc.)
     * @param hDocument An hDocument.
     * @return A document viewer component or null if the engine cannot provide its native viewer.
     */
    PSingleDocViewer getViewerComponent(
        CMBGenericDocViewer gdv, 
        Object hDocument, 
        CMBDocument cmbDocument, 
        CMBAnnotationSet annotationSet)
    {
        OutsideInDocument document = (OutsideInDocument)hDocument;
        String docName = "";
        
        // Only part 0 is shown in the native viewer, and only its part gets a view.
        POutsideInDocViewer viewer = new POutsideInDocViewer(gdv, cmbDocument, annotationSet, docName, outsideInJni, document.parts[0].hWnd);
        
        document.parts[0].view = (POutsideInFullSizeView) viewer.createFullSizeView();

        return viewer;
    }    

    /**
     * Determines if a document can be viewed through our own native viewer component
     * @param document The document
     * @return true if the document can be viewed through our own native viewer component
     */
    private boolean viewingNatively(OutsideInDocument document) {
        return canProvideViewer(document.mimeType);
    }
    

    void onPaint(long hWnd, Rectangle r) {
        // Events from windows without a view (other parts, or before the viewer exists) are
        // ignored.
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        // ignore events that do not have a view to pass them to
        if (part == null || part.view == null) {
            return;
        }
        part.view.onPaint(r); 
    }
    
    void onVScrollPageSizeChanged(long hWnd, int pageSize) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onVScrollPageSizeChanged(pageSize); 
    }

    void onVScrollPositionChanged(long hWnd, int position) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onVScrollPositionChanged(position); 
    }

    void onVScrollRangeChanged(long hWnd, int minPosition, int maxPosition) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onVScrollRangeChanged(minPosition, maxPosition); 
    }

    void onVScrollMinChanged(long hWnd, int minPosition) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onVScrollMinChanged(minPosition); 
    }

    
    void onVScrollMaxChanged(long hWnd, int maxPosition) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onVScrollMaxChanged(maxPosition); 
    }

    void onVScrollStateChanged(long hWnd, boolean enabled) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onVScrollStateChanged(enabled); 
    }

    void onHScrollPageSizeChanged(long hWnd, int pageSize) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onHScrollPageSizeChanged(pageSize); 
    }

    void onHScrollPositionChanged(long hWnd, int position) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onHScrollPositionChanged(position); 
    }

    void onHScrollRangeChanged(long hWnd, int minPosition, int maxPosition) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onHScrollRangeChanged(minPosition, maxPosition); 
    }

    void onHScrollStateChanged(long hWnd, boolean enabled) {
        OutsideInPart part = hwndToPartMap.get(Long.valueOf(hWnd));
        if (part == null || part.view == null) {
            return;
        }
        part.view.onHScrollStateChanged(enabled); 
    }

    /**
     * Documents are identified in trace output by hash code.
     */
    private void trace(OutsideInDocument document, OutsideInPage page, String message) {
        if (callbacks.traceEnabled()) {
            String qualifiedMessage = "CMBOutsideInViewerEngine: " + message;
            if (document != null) {
                qualifiedMessage += " Document: " + document.hashCode();
            }
            if (page != null) {
                qualifiedMessage += " Page: " + page.documentPageNumber;
            }
            callbacks.trace(qualifiedMessage);
        }
    }

    
	/**
	 * Callbacks do nothing: annotations are not stored through this engine, and every privilege is
	 * granted.
	 */
	private class AnnotationServicesCallbacks extends CMBAnnotationServicesCallbacks {
		public int addAnnotationPart(CMBAnnotationSet annotationSet, byte[] annotationData)
				throws CMBAnnotationEngineException {
			return 0;
		}

		public InputStream getAnnotationPart(CMBAnnotationSet annotationSet, int annotationNumber)
				throws CMBAnnotationEngineException {
			return null;
		}

		public boolean getPrivilege(CMBAnnotationSet annotationSet, int privilegeID)
				throws CMBAnnotationEngineException {
			return true;
		}

		public void removeAnnotationPart(CMBAnnotationSet annotationSet, int annotationNumber)
				throws CMBAnnotationEngineException {
		}

		public void trace(String message) {
		}

		public boolean traceEnabled() {
			return false;
		}

		public void updateAnnotationPart(CMBAnnotationSet annotationSet, byte[] annotationData,
				int annotationNumber) throws CMBAnnotationEngineException {
		}
	}

    /**
     * Save a document, with a supported conversion if requested.
     */
    public void writeDocument(
            Object hDocument,
            boolean withAnnotations,
            boolean originalColor,
            String destMimeType,
            OutputStream output) 
        throws IOException 
     {
        if (withAnnotations) {
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("StellentViewerEngine.writeWithAnnotations"));
        }

        OutsideInDocument document = (OutsideInDocument)hDocument;
        
        // Only single-part documents can be written; part 0's temp file holds the content.
        if (document.parts.length > 1) {
            throw new CMBDocumentEngineException(PViewerUtilities.getMessage("StellentViewerEngine.multipartWrite"));
        }
        
        // Copies the bytes as received; destMimeType is not used here, and canWriteDocument allows
        // only equal types.
        PViewerUtilities.writeFileToStream(document.parts[0].tempFile, output);
    }

    /**
     * Saves a document, with a supported conversion if requested.
     * @param hDocument The object reference for the document which is to be converted.
     * @param destMimeType The MIME type for conversion or null if no conversion.
     * @param output The stream that will be written to.
     */
    public void writeDocument(Object hDocument, String destMimeType, OutputStream output) throws IOException {
        writeDocument(hDocument, false, false, destMimeType, output);
    } 
    
    public boolean useDrawPage(
	    Object hPage, 
	    int rotation, 
	    double scale, 
	    boolean enhance, 
	    boolean invert, 
	    boolean withAnnotations, 
	    int contrast, 
	    int brightness) {
	    
	    // Returns the configured flag whatever the arguments.
	    return this.useDrawPage ;
	}
    
    /**
     * Draws the page into the supplied graphics context.
     * @param hPage A page reference, created with loadPage.
     * @param graphics The graphics context.
     */
    public void drawPage(
        Object hPage, 
        int rotation, 
        double scale, 
        boolean enhance, 
        boolean invert, 
        boolean withAnnotations, 
        int contrast, 
        int brightness, 
        Graphics2D graphics) 
	{ 
        OutsideInPage page = (OutsideInPage)hPage;
        OutsideInPart part = page.part;
        synchronized (this) {
            trace(part.document, page, "drawPage started");
            int imageWidth = (int)((float)getPageXResolution(page) * getPageWidth(page) * scale);
			int imageHeight = (int)((float)getPageYResolution(page) * getPageHeight(page) * scale);

			// adjust the image width or height when rotating by 90 or 270 degrees            
            int rotatedWidth = imageWidth;
            int rotatedHeight = imageHeight;	
    		if (rotation == ROTATE_90 || rotation == ROTATE_270) {
    			rotatedWidth = imageHeight;
    			rotatedHeight = imageWidth;
    		}
    
    		// Adjust the clip based on the size of the rotated image
            Rectangle clip = graphics.getClipBounds();
            if (clip.width + clip.x > rotatedWidth) {
				clip.width = rotatedWidth - clip.x;
        	}
        	
        	if (clip.height + clip.y > rotatedHeight) {
				clip. height = rotatedHeight - clip.y;
            }
    		if (clip.width <= 0 || clip.height <= 0) {
    			// Out of the clip, nothing to draw
    			return;
    		}
            
    		// create the Java image to hold the result
            BufferedImage image = new BufferedImage(clip.width, clip.height, BufferedImage.TYPE_INT_RGB);
            WritableRaster raster = image.getRaster();
            DataBufferInt dataBuffer = (DataBufferInt)raster.getDataBuffer();
            int[] imageData = dataBuffer.getData();
            if (scale >= 2) {
                enhance = false;
            }
    
            trace(part.document, page, "drawPage buffer created");
            
            // now use Stellent to fill in the data
            if(page.bestFormat == null) 
            {
                page.bestFormat = new int[2];
                long rc = outsideInJni.getDrawPageInfo(
                        part.hWnd, 
                        page.partPageNumber - 1, // Java pages are 1 based.  Stellent's API is zero based. 
                        DEFAULT_UNITS_PER_INCH, 
                        0, 
                        0, 
                        page.bestFormat);
    
                if (rc != 0 && rc != 22) {
                    throw new CMBViewerException(POutsideInJNI.getMessageForOutsideInRC(rc));
                }            
            }     

            // Draws the full page size but fills only the clip rectangle into the buffer.
            long rc = outsideInJni.drawPartialPage(
                part.hWnd, 
                page.partPageNumber - 1, 
                DEFAULT_UNITS_PER_INCH, 
                page.bestFormat[0], 
                page.bestFormat[1], 
                imageWidth, 
                imageHeight, 
                rotation, 
                enhance, 
                invert, 
                clip.x, 
                clip.y, 
                clip.width,
                clip.height,
                imageData);

    		if (rc != 0 && rc != 22) {
    			throw new CMBViewerException(POutsideInJNI.getMessageForOutsideInRC(rc));
    		}
            
            trace(part.document, page, "drawPage stellent drawPartialPage completed");
    
            if(contrast != 100 || brightness != 100) {
                balanceImageData(imageData, contrast, brightness);
            }
    
            if(page.part.document.annotationSet != null && withAnnotations) {
               Graphics2D imageGraphics = (Graphics2D)image.getGraphics();
               imageGraphics.translate(-clip.x, -clip.y);
    
               // adjust the annotation anchor points when rotating by 90, 180, or 270 degrees
               if (rotation == ROTATE_90) {
           		// Same rotation mapping as in getPageImage.
           		imageGraphics.translate(imageWidth / 2, imageHeight / 2);
       			imageGraphics.rotate(Math.PI / 2);
       			imageGraphics.translate(-imageHeight / 2, -imageWidth / 2);
       			imageGraphics.translate(0, -imageHeight + imageWidth);
               } else if (rotation == ROTATE_180) {
                imageGraphics.rotate(Math.PI, imageWidth / 2, imageHeight / 2);
               }
               else if (rotation == ROTATE_270) {
        		imageGraphics.translate(imageWidth / 2, imageHeight / 2);
      			imageGraphics.rotate(Math.PI / 2 + Math.PI);
      			imageGraphics.translate(-imageHeight / 2, -imageWidth / 2);
      			imageGraphics.translate(imageHeight - imageWidth, 0);
               }
    	    	imageGraphics.scale(scale, scale);
    
                CMBPageAnnotation[] annotations = page.part.document.annotationSet.getPageAnnotations(page.documentPageNumber);
    
                for (int i = 0; i < annotations.length; i++) {
                    annotations[i].draw(imageGraphics);
                }
                imageGraphics.dispose();
            }
    
            // The clip-sized image is placed back at the clip origin.
            graphics.drawImage(image, clip.x, clip.y, null);
    
            trace(part.document, page, "drawPage completed");
        }
    
    }

    /**
     * Determines whether the specified document and page can have the pageBalance parameter applied to them.
     * true, if a pageBalance parameter can be applied to a document page, otherwise, false. 
     */
    public boolean canBalancePage(Object hPage) {
        return true;
    }

    /**
     * Determines if the engine can find text for a particular document.
     * @param hDocument The document reference.
     * @return true if it can find text, otherwise, false.
     */
    public boolean canFind(Object hDocument) {
        OutsideInDocument document = (OutsideInDocument)hDocument;
        if (document.mimeType.equals("application/msword")||
        		document.mimeType.equals("application/vnd.lotus-wordpro")||
        		document.mimeType.equals("text/rtf")||
        		document.mimeType.equals("text/richtext")||
        		document.mimeType.equals("application/rtf")||
        		document.mimeType.equals("text/html")
        ) {
            return true;
        }
        else {
            return false;
        }                
    }
}
