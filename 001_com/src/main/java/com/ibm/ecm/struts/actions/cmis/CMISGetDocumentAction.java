/*
 * Serves document content from a CMIS repository over HTTP. One docid streams that document with
 * its MIME type and a download file name. Several docid values are packed into a temporary zip,
 * which is copied to the response and then deleted. Single-document requests first check a
 * per-session entry holding the last served document for up to 15 seconds, and the entry is
 * renewed after each send. File names are adjusted so their extension matches the MIME type.
 * Failures are logged and, unless the client disconnected, answered with a plain-text line for
 * viewer clients or the mediator's error response.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISDocumentMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cmis.CMISUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class CMISGetDocumentAction extends CMISBaseAction {
    
    private final static String COPYRIGHT = "Licensed Materials - Property of Examplecorp Examplecorp DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Examplecorp DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Examplecorp DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Examplecorp Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplecorp Corporation";

 
    /**
     * When true, single-document requests look up the session's last-document entry before
     * fetching from the repository.
     */
    private static final boolean useLastDocument = true;
    /**
     * When true, content is copied into the zip through NIO channels and a direct buffer; the zip
     * copy loop runs only under this flag.
     */
    private static final boolean useNio = true;
    private static final boolean useBufferedIo = false;

    private static final boolean reportAccessTime = false;

    /** Streams the requested document, or a zip of all requested documents */
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        String serverName = request.getParameter("repositoryId");

        // Download counter for the named repository; it is started here and stopped just before
        // the exit log at the end of the method.
        MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.DOWNLOAD);
        counter.start();

        // Passing false returns the existing session without creating one; the last-document entry
        // lives in this session.
        HttpSession session = request.getSession(false);

        String folderName = request.getParameter("template_name");
        String documentID = request.getParameter("docid");
        final String clientCodebase = request.getHeader("X-Client-Codebase"); // Get HTTP Header
        // Requests whose X-Client-Codebase header contains FnJavaV1Files count as viewer requests,
        // which get a plain-text error body instead of the mediator's error response.
        final boolean isFilenetViewerRequest = clientCodebase != null && clientCodebase.contains("FnJavaV1Files");
        logFDC( request, response, null, methodName );
        
        String includeSegmentInfoString = request.getParameter("include_segment_info");
        Logger.logDebug(this, methodName, request, "Request Parameter: include_segment_info = " + includeSegmentInfoString);
        
        CMISDocumentMediator docMediator = (CMISDocumentMediator) getMediator(request);

        // Each blank parameter adds an error to the mediator, but processing continues; only a
        // null repositoryId skips the download below.
        if ((serverName == null) || (serverName.trim().length() < 1)) {
            docMediator.addError("error.parm.null", "repositoryId");
        }
        if ((folderName == null) || (folderName.trim().length() < 1)) {
            docMediator.addError("error.parm.null", "template_name");
        }
        if ((documentID == null) || (documentID.trim().length() < 1)) {
            docMediator.addError("error.parm.null", "docid");
        }
        
        try  {
            // Check for valid parameters
            if (serverName == null) {
                docMediator.addError("error.parm.null", "repositoryId");
            } else {
                // Check for valid document entry id
                String[] documentIDs = request.getParameterValues("docid");

                // Exactly one docid value streams that document directly, two or more build a zip,
                // and with no docid values nothing is written. documentID above is the first value
                // and serves as the cache key here.
                if (documentIDs != null && documentIDs.length == 1) {
                	
                    Logger.logDebug(this, methodName, request, "Entering code area...");

                    LastDocument lastDoc = null;

                    if (useLastDocument)
                    	lastDoc = getLastDocument(session);

                    Document doc = null; 
                    Logger.logDebug(this, methodName, request, MessageFormat.format("Last document is available: {0}", String.valueOf(lastDoc != null)));
                    if (lastDoc != null) {
                    	Logger.logDebug(this, methodName, request, MessageFormat.format("Current document key is: {0}", documentID));
                    	Logger.logDebug(this, methodName, request, MessageFormat.format("Last document key is: {0}", lastDoc.key));
                    	
                        // The saved document is used only when its key equals this docid; its soft
                        // reference can still return null if it was collected, which falls through
                        // to a fresh fetch below.
                        if (documentID.equals(lastDoc.key)) {
                        	Logger.logDebug(this, methodName, request, "Using the cached LastDocument");
                            doc = lastDoc.getDocument();
                        }
                    }

                    if (doc == null) {
	                    doc = CMISUtil.getDocument(request, connection, documentID, docMediator);
	                    
	                    Logger.logDebug(this, methodName, request, "Fetched document");
                    }
                    else{
                    	Logger.logDebug(this, methodName, request, "Using cached lastDocument.");
                    }
                    		
                    docMediator.setHit(doc);
                    
                    boolean success = false;
                    
                    if (!success) {
                    	sendContentResponse(request, response, doc);
                    }

                    //add doc to last document list
                    saveAsLastDocument(session, doc, documentID);

                } else if (documentIDs != null) {
                	
                    // more than one document: put documents in a zip stream

                	// create a temporary zip file
                    File temp = FileUtil.createTempFile("ContentNavigator", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
                    // The zip is written to this path; firstFileName starts as the path and is
                    // replaced by the first document's file name once that entry is written.
                    String tempName = temp.getPath();
                    String firstFileName = tempName;
                    
                    // need to delete the existing (empty) tmp file            
                    temp.delete();
                    
                    ZipArchiveOutputStream zos = null;
                    WritableByteChannel out = null;
                    
                    Logger.logDebug(this, methodName, request, "add documents to temp zip file: " + tempName);
                    
                    try {
                    try {
                        // open output stream of temp file and zip stream on top of it
                        zos = new ZipArchiveOutputStream(new FileOutputStream(tempName));
                        zos.setEncoding("utf-8"); //$NON-NLS-1$
                        
                        // One 64 KB direct buffer is reused for every entry; the copy loop stops
                        // only once it is empty, so no bytes carry over to the next entry.
                        ByteBuffer buffer = ByteBuffer.allocateDirect(65536);
                        
                        // Shared by all entries of this archive and passed with each new name to
                        // Util.getDistinguishedFileName, so that call sees the names chosen for
                        // earlier entries.
                        Map<String, Integer> entryMap = new HashMap<String, Integer>();
                                
                        for (int i = 0; i < documentIDs.length; i++) {  
                            Document doc = null; 
                            // Each document is fetched afresh; the zip path neither reads nor
                            // updates the session's last-document entry.
                            doc = CMISUtil.getDocument(request, connection, documentIDs[i], docMediator);

                            docMediator.setHit(doc);

                            ContentStream contentElement = doc
                                    .getContentStream();
                            
                            // A document without a content stream adds no entry to the zip.
                            if (contentElement != null) {
                                String fileName = Util.getValidFileName(contentElement.getFileName());
                                
                                // Same naming as the single-document path, so a content name
                                // without an extension gets one derived from its MIME type.
                                fileName = getFileNameWithExtensionBasedOnMimeType(fileName, contentElement.getMimeType());
                               
                                // add zip entry to output stream
                                int tryOut=0;
                                boolean success = false;
                                String fName = Util.getDistinguishedFileName(fileName, entryMap);
                                ZipArchiveEntry entry = new ZipArchiveEntry(fName);
                                // Every entry is compressed with DEFLATE.
                                entry.setMethod(ZipArchiveOutputStream.DEFLATED);
                                zos.putArchiveEntry(entry);
                                success = true;

                                Logger.logDebug(this, methodName, request, "add document to temp zip file: " + fName);
                                
                                if (success) {
	                                // add content to zip stream
                                    InputStream is = null; 
                                    ReadableByteChannel in = null;
	                                try {
	                                    is = contentElement.getStream();
	                                    
	                                    in = Channels.newChannel(is);
	                                    
	                                    if (useNio) {
	                                        // The channel over zos is created once and reused for
	                                        // every entry, since all entries are written through
	                                        // the same zip stream.
	                                        if (out == null)
	                                            out = Channels.newChannel(zos);
	                                    	// Continues after end of input while the buffer still
	                                    	// holds bytes, because write may take only part of
	                                    	// them; flip readies the buffer for writing and
	                                    	// compact moves any unwritten bytes to the front for
	                                    	// the next read.
	                                    	while (in.read(buffer)!=-1 || buffer.position()>0) {
	                                    		buffer.flip();
	                                            out.write(buffer);
	                                            buffer.compact();
	                                    	}
	                                    }
	                                    
	                                    // Flushing before closeArchiveEntry ensures the bytes
	                                    // written through the channel are in the entry before it
	                                    // is finished; the next putArchiveEntry needs the previous
	                                    // entry closed.
	                                    zos.flush();
	                                    zos.closeArchiveEntry();
	                                	
	                                    // Set only for the first requested document, and only when
	                                    // it has content, so the zip is named after it.
	                                    if (i==0)
	                                    	firstFileName = fileName;
	
	                                } finally {
	                                	// Both the channel and its stream are closed for every
	                                	// entry, even when the copy throws.
	                                	if (in != null) {	                                		
	                                       	in.close();
	                                	}
	                                	
	                                	if (is != null) {
	                                		is.close();
	                                	}
	                                }
                                }
                            }
                        }
                    } finally {
                        // The channel over zos is closed first, then zos itself, which finishes
                        // the archive; each is nulled once closed.
                        if (out != null) {
                            out.close();
                            out = null;
                        }

                        if (zos != null) {
                            zos.close();
                            zos = null;
                        }
                    }
                    
                    // Removes the extension for the download name, e.g. 'report.pdf' becomes
                    // 'report' and the header offers 'report.zip'; a name without a dot is used
                    // whole.
                    int index = firstFileName.lastIndexOf('.');
                    if( index > -1 ) {
					firstFileName = firstFileName.substring(0, index);
                    }
                    // A new File for the same path, so length() reports the size of the finished
                    // zip.
                    temp = new File(tempName);
                    
                    // write the entire zip to the servlet output stream
                    response.setHeader("Content-Type", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$
                    response.setHeader("Content-Disposition",
                        Util.getContentDispositionHeader(request, firstFileName + ".zip")); //$NON-NLS-1$
                    
                    // set the content size
                    Util.setResponseContentLength(response, temp.length());
    
                    // write to servlet output stream
                    ServletOutputStream os = response.getOutputStream();
                    
                    Util.copyStream(new FileInputStream(temp), os, true);
                    } finally {
                        // The temp zip is removed whether or not the copy succeeded; if deletion
                        // fails, it is scheduled for removal when the JVM exits.
                        if (!temp.delete()) {
                            temp.deleteOnExit();
                        }
                    }

                } // end multiple docs
            }
        } catch (Exception e) {
            // Check to see if we lost client connection
            if ((e.getClass().getName().endsWith("ClosedConnectionException")) //$NON-NLS-1$
                || (e.getClass().getName().endsWith("ClientAbortException"))) { //$NON-NLS-1$
            	// Exceptions whose class name ends with ClosedConnectionException or
            	// ClientAbortException mean the client went away; they are logged at info level
            	// and get no error response.
            	Logger
                        .logInfo(this, methodName, request,"Client closed connection before reading entire response"); //$NON-NLS-1$
            } else {
                logFDC( request, response, null, methodName );
                Logger.logError(this, methodName, request, e);
                // Viewer requests get a plain-text body of NOT OK followed by the exception
                // message, and nosniff keeps browsers from treating it as another content type.
                if ( isFilenetViewerRequest ) {
					response.setContentType("text/plain"); //$NON-NLS-1$
					response.setHeader("X-Content-Type-Options", "nosniff"); //$NON-NLS-1$ //$NON-NLS-2$
					response.getWriter().write("NOT OK: <dialog>"+e.getMessage()); //$NON-NLS-1$
				} else {
					// Generate error response stream            	
					docMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
					docMediator.sendErrorResponse(response);
				}
            }
        }
        counter.stop();
        Logger.logExit(this, methodName, request);
    }

    /**
     * Casts to int and logs a warning under the given description when the value does not fit;
     * e.g. 3,000,000,000 becomes -1,294,967,296, and that truncated value is still returned.
     */
    public int logLongToInt( long l, HttpServletRequest request, String Description ) {
    	int i = (int) l;
    
		if (i != l) {
			Logger
					.logWarning(this, Description, request,
							"Conversion of long to integer resulted in loss of data. "); 
		}
		return i;
    }
    
    
    /**
     * Makes the file name's extension agree with the MIME type. Parameters after ';' are dropped
     * first, so 'text/plain; charset=utf-8' is looked up as 'text/plain'. An existing extension is
     * kept only when it maps back to the same MIME type, compared ignoring case, and is replaced
     * otherwise. Expects a non-null mimetype.
     */
    public static String getFileNameWithExtensionBasedOnMimeType(String filename, String mimetype) {
        String resultFilename = filename;
        
        if (mimetype.indexOf(";") >= 0) {
        	mimetype = mimetype.substring(0, mimetype.indexOf(";"));
        }
        
        String extension = "";
        extension = MimeTypeUtil.getExtFromMimeType(mimetype);
        
        //Remove leading '.' from extension
        if (extension.startsWith(".") && extension.length() > 1) {
        	// E.g. '.pdf' becomes 'pdf'; a lone '.' is left as it is.
        	extension = extension.substring(1, extension.length());
        }
        
        // determine filename extension based on mime type
	    // strip and replace extension if it does not match mime type               
        int dotIndex = filename.lastIndexOf(".");
        // A name with no dot or ending in a dot takes the mapped extension: if the lookup gives
        // 'pdf', both 'report' and 'report.' become 'report.pdf', and if it gives an empty string,
        // 'report' becomes 'report.'.
        if (dotIndex < 0 || dotIndex == filename.length()-1) {
            if (dotIndex < 0)
            	resultFilename = resultFilename + ".";
            resultFilename = resultFilename + extension;
        } else {
	        String fileExtension = filename.substring(dotIndex+1, filename.length());
	    
	        //Check if filename has a correct extension when downloading a file
	       	String mimeTypeFromExtension = MimeTypeUtil.getMimeType(fileExtension);
	
	       	// If 'txt' maps to a MIME type other than the document's, 'report.txt' is cut back to
	       	// 'report.' and the mapped extension is appended.
	       	if (! mimetype.equalsIgnoreCase(mimeTypeFromExtension)) { 
	       		resultFilename = resultFilename.substring(0, dotIndex+1);
	            resultFilename = resultFilename + extension;
	       	}
        }
        return resultFilename;
    }

    /**
     * Sends one document's content. The MIME type, the length when positive, nosniff handling and
     * a Content-Disposition header with the adjusted file name are all set before any body bytes
     * are written. A document without a content stream gets an empty response with length 0.
     */
    private void sendContentResponse(HttpServletRequest request,
            HttpServletResponse response, Document doc) throws IOException {
        ContentStream contentElement = doc.getContentStream();
        
        if (contentElement != null) {
            // set content size
        	String mimetype = contentElement.getMimeType();
            response.setContentType(mimetype);
            
            long contentLength = contentElement.getLength();
            // The int form wraps for content of 2^31 bytes or more, as logLongToInt shows.
            int intContentLength = logLongToInt( contentLength, request, "ConvertContentStreamLength" );

            Util.checkDisableMimeTypeSniffing(request, response, mimetype, intContentLength);
        
            if (contentLength > 0) {
                Util.setResponseContentLength(response, (int)contentLength);
            }
            
            // strip any illegal characters from the file name
            String fileName = Util.getValidFileName(contentElement.getFileName());
            fileName = getFileNameWithExtensionBasedOnMimeType(fileName, contentElement.getMimeType());
            
            response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, fileName)); //$NON-NLS-1$

            ReadableByteChannel in = Channels.newChannel(contentElement
                    .getStream());
            try {
            WritableByteChannel out = Channels.newChannel(response
                    .getOutputStream());

            // A 32 KB direct buffer, drained by the same flip and compact loop as the zip path.
            ByteBuffer buffer = ByteBuffer.allocateDirect(32768);
            
            while (in.read(buffer)!=-1 || buffer.position()>0) {
            	buffer.flip();
                out.write(buffer);
                buffer.compact();
            }
            } finally {
                // Only the input channel is closed here; the channel over the response stream is
                // not.
                in.close();
            }
        } else {
            response.setContentLength(0); 
        }
    }

    /**
     * Always accepts; parameter checks happen in executeAction, which records any missing values
     * on the mediator.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        return true;
    }

    protected BaseMediator createMediator(HttpServletRequest request)
    {
        CMISDocumentMediator documentMediator = new CMISDocumentMediator( request, getResources(request), request.getLocale() );
        // The mediator is also stored on the request under the attribute name 'mediator'.
        request.setAttribute("mediator", documentMediator); //$NON-NLS-1$
        return documentMediator;
    }

    /**
     * Logs request parameters for diagnosis: repositoryId, template_name, docid, transform and
     * alt_output at info level, and vsId and templateid only at debug level. executeAction calls
     * it on entry and again after a failure that is not a client disconnect.
     */
    protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object subject, String methodName) {
    	 //Output the request parameters that are required for debugging problems
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);

        String folderName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName);

        String documentID = request.getParameter("docid");
        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + documentID);
        
        String vsID = request.getParameter("vsId");
        Logger.logDebug(this, methodName, request, "Request Parameter: vsID = " + vsID);
        
        String transform = request.getParameter("transform");
        Logger.logInfo(this, methodName, request, "Request Parameter: transform = " + transform);
        
        String altOutput = request.getParameter("alt_output");
        Logger.logInfo(this, methodName, request, "Request Parameter: altOutput = " + altOutput);  
        
        String altID = request.getParameter("templateid");
        Logger.logDebug(this, methodName, request, "Request Parameter: id = " + altID);        
	}

    /** Saves the last document entry */
    public static void saveAsLastDocument(HttpSession session, Document doc, String id) {
        // Locking on the session orders this with getLastDocument for the same session. Each save
        // creates a new entry stamped with the current time, so a document served repeatedly keeps
        // renewing its 15-second window.
        synchronized (session) {
            LastDocument lastDoc = new LastDocument(doc, id);
            session.setAttribute(LastDocument.LAST_DOCUMENT_KEY, lastDoc);
        }
    }

    /** Returns the last document entry saved by this user */
    private LastDocument getLastDocument(HttpSession session) {
        LastDocument lastDoc = null;
        synchronized (session) {
            lastDoc = (LastDocument) session.getAttribute(LastDocument.LAST_DOCUMENT_KEY);
            if (lastDoc != null) {
                long age = System.currentTimeMillis() - lastDoc.timestamp;
                // Entries older than 15 seconds are removed: one saved at t=0 ms is still returned
                // by a lookup at t=15,000 ms but removed by one at t=15,001 ms.
                if (age > 15 * 1000) {
                    session.removeAttribute(LastDocument.LAST_DOCUMENT_KEY);
                    lastDoc = null;
                }
            }
        }
        return lastDoc;
    }

    /**
     * Simple class to associate document entry with a time stamp.
     */
    private static class LastDocument implements Serializable
    {
        private static final long serialVersionUID = 2943270271213597421L;

        private static final String LAST_DOCUMENT_KEY = "CMISGetDocument.LastDocument"; //$NON-NLS-1$
        /**
         * Creation time in milliseconds, checked by getLastDocument against the 15-second limit.
         */
        long timestamp;
        /**
         * Transient and soft: the document is not serialized with the session and may be cleared
         * by the garbage collector, in which case getDocument returns null and the caller fetches
         * it again.
         */
        transient SoftReference<Document> docRef;
        /**
         * The docid the document was stored under, compared with the requested docid before the
         * cached document is reused.
         */
        String key;
        
        private LastDocument(Document document, String id) {
        	this.timestamp = System.currentTimeMillis();

            setDocument(document);
            this.key = id;
        }

        public void setDocument(Document document) {
            docRef = new SoftReference<Document>(document);
        }

        public Document getDocument() {
            return  (docRef != null) ? docRef.get() : null;
        }
    }
    
    /**
     * Can only narrow the superclass result: when the check is enabled and transform is exactly
     * 'plugin' it returns false; any other value, or an already disabled check, passes through
     * unchanged.
     */
    public boolean isSecureServiceEnabled(HttpServletRequest request)
    {
    	// turn off CSRF token check for getDocument calls from the plugin
    	boolean enabled = super.isSecureServiceEnabled(request);
        if (enabled)
        {
        	String transform = request.getParameter("transform");
        	if (transform!=null && transform.equals("plugin"))
        	{
                enabled=false;
        	}
        }        
    	
        return enabled;
        
    }    
}
