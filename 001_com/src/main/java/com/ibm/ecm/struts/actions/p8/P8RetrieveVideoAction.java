/*
 * Streams one content element of a single P8 document to the client as video, honouring HTTP range
 * requests. executeAction gets the connection and reuses the session's last document when its key,
 * built from the document id, version series and version, matches. Otherwise it fetches the
 * document with P8Util. sendContentResponse then seeks to the range start and writes the requested
 * length through VideoUtil. A fetched document is saved back as the session's last document.
 * Errors are reported as viewer text, JSON or HTTP 500, depending on a request header and
 * alt_output, while a client disconnect is only logged.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.ExtendedInputStream;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8DocumentMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.VideoUtil;
import com.ibm.ecm.util.p8.P8AnnotationExporter;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class P8RetrieveVideoAction extends P8BaseAction {
	
	/**
	 * When true, executeAction tries the session's cached last document before fetching from the
	 * repository.
	 */
	static final boolean useLastDocument = true;
	
	static final boolean useNio = true;
	static final boolean useBufferedIo = true;
	static final boolean reportAccessTime = false;
	
	/**
	 * Files collected here are deleted, and the list cleared, at the end of every executeAction
	 * call; as an instance field, the list belongs to this action object rather than to one
	 * request.
	 */
	ArrayList<File> tempFileToDelete = new ArrayList<File>();
	
	@Override
	public void executeAction(
			HttpServletRequest request, 
			HttpServletResponse response)
		throws Exception 
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// monitor the download
		String serverName = request.getParameter("repositoryId");
		// The counter is stopped at the end of executeAction, after the error handling and
		// temp-file cleanup.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.DOWNLOAD);
		counter.start();

		HttpSession session = request.getSession(false);
		P8Connection connection = null;
		
		// extract parameters
		String[] documentIDs = request.getParameterValues("docid");
		String[] vsIDs = request.getParameterValues("vsId");
		String version = request.getParameter("version");
		String altOutput = request.getParameter("alt_output");
		String altID = request.getParameter("templateid");	// for COLD content

		// support for range request
		VideoUtil.ContentRange cr = VideoUtil.getRequestContentRange(request);
		
		// determine if this is the viewer making this request
		String clientCodebase = request.getHeader("X-Client-Codebase");
		// Requests whose X-Client-Codebase header contains FnJavaV1Files are treated as viewer
		// requests and get plain "NOT OK" text on failure instead of JSON or an HTTP error.
		boolean isViewerRequest = (clientCodebase != null && clientCodebase.contains("FnJavaV1Files"));

		// write log entry with parameters
		logFDC(request, response, null, methodName);

		// initialize the annotation exporter
		P8AnnotationExporter.initialize(session.getServletContext());
		
		// set up mediator
		P8DocumentMediator mediator = (P8DocumentMediator)getMediator(request);
		
		// set up error handler in case request fails
		try {
			
			// get the connection
			connection = getConnection(request);
			 	
		} catch (Exception e) {
			// Without a connection nothing can be streamed, so the error is written as JSON and
			// the method returns before the streaming block.
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage()); 
			writeJSONMediator(request, response);
			return;
		}
		
		try {
			// multiple documents are not streamed
			int docCount = documentIDs != null ? documentIDs.length : 0; 
			int vsCount = vsIDs != null ? vsIDs.length : 0; 
		    // Only a request with at most one docid and at most one vsId is handled; for example,
		    // two docid values give docCount 2, the block is skipped and no content is written.
		    if (docCount <= 1 && vsCount <= 1) {
	
			    // the document may already be cached from a previous request
			    P8ContentUtil.LastDocument lastDocument = P8ContentUtil.getLastDocument(session);
		
			    // extract document id, and version series id
			  	String documentID = (documentIDs != null && documentIDs.length > 0) ? documentIDs[0] : null;
			  	String vsID = (vsIDs != null && vsIDs.length > 0) ? vsIDs[0] : null;
			  	
			    Document document = null;
			    P8DocID p8DocID = null;
			    if (documentID != null) {
				  	// handle COLD content template id
				  	p8DocID = new P8DocID(documentID);
				  	// A COLD template id replaces the object id and clears vsID, so both the cache
				  	// key and the fetch use the template object alone.
				  	if (altID != null) {
				  		Logger.logDebug(this, methodName, request, "COLD Template ID specified: {0}", altID);
				  		p8DocID.setObjectID(altID);
				  		vsID = null;
				  	}
			
				  	// figure out whether this was the last document
				  	if (useLastDocument) {
					    Logger.logDebug(this, methodName, request, "Last document is available: {0}", String.valueOf(lastDocument!=null));
					    if (lastDocument != null) {
						  	// This key must be built from the same values passed to
						  	// saveAsLastDocument below, or cached documents never match.
						  	String key = P8ContentUtil.getDocumentKey(p8DocID.toString(), vsID, version);
						  	Logger.logDebug(this, methodName, request, "Current document key is: {0}", key);
						  	Logger.logDebug(this, methodName, request, "Last document key is: {0}", lastDocument.key);
						  	if (key.equals(lastDocument.key)) {
						      	// matching key, reuse the cached document
						      	Logger.logDebug(this, methodName, request, "Using the cached LastDocument");
						      	document = lastDocument.getDocument();
						  	} 
						}
				  	} 
			    }
			    
			    // The document is still null when only vsId was given (p8DocID stays null) or the
			    // cache key did not match.
			    if (document == null) {
			        long sTime = System.currentTimeMillis();
			        
				    document = P8Util.getDocument (
				      	request, connection, p8DocID, vsID, version, mediator, null);		    	
				    long estimatedTime = System.currentTimeMillis() - sTime;
				    Logger.logDebug(this, methodName, request, "Getting document took " + estimatedTime + "ms.");
			    } else {
			      	Logger.logDebug(this, methodName, request, "Using cached lastDocument.");
			    }
			    
			    boolean handled = false;
			    
		    	// save the document in the mediator
		    	mediator.setHit(document);
				
				// stream the content
				if (!handled) 
				{
					long sTime = System.currentTimeMillis();
			    	sendContentResponse (request, response, document, connection, serverName, vsID, version, cr);
					long estimatedTime = System.currentTimeMillis() - sTime;
					Logger.logDebug(this, methodName, request, "Sending video took " + estimatedTime + "ms.");
				}
				
				// Caching needs p8DocID, which exists only when a docid was given, so requests by
				// vsId alone are never cached.
				if (documentID != null) {
					// cache the document as the last document
					P8ContentUtil.saveAsLastDocument(session, document, p8DocID.toString(), vsID, version);
				}
		    }
			
		} catch (Exception e) {
			// Disconnects are recognised by the exception's class name suffix; they are logged at
			// info level and no error response is attempted, since the client is gone.
			if (e.getClass().getName().endsWith("ClosedConnectionException") || e.getClass().getName().endsWith("ClientAbortException")) {
				// the client closed the connection before the video was downloaded
				Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");
			} else {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				
				if (isViewerRequest) {
					response.getWriter().write("NOT OK: <dialog>" + e.getMessage());
				} else {
					// With alt_output JSON or ErrorsAsJSON the error goes through the mediator;
					// ErrorsAsJSON uses sendJsonErrorResponse and JSON uses sendErrorResponse. Any
					// other value gets an HTTP 500 with a localized message.
					if (altOutput != null && (altOutput.equals("JSON") || altOutput.equals("ErrorsAsJSON"))) {
						
						// add all error exceptions to the error bean
						if (e instanceof EngineRuntimeException && ((EngineRuntimeException)e).getExceptionCode() == ExceptionCode.E_ACCESS_DENIED) {
							mediator.addError("retrieveDocument.error.accessDenied"); 
						} else {
							mediator.addError("error.exception.general", e.getMessage()); 
						}
						
						if (altOutput.equals("ErrorsAsJSON")) {
							mediator.sendJsonErrorResponse(response);
						} else {
							mediator.sendErrorResponse(response);
						}
					} else {
						String errorMessage = MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve")  
								+ "  " + MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve.explanation");
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
					}
				}
			}
		} finally {
			// If delete fails and the file still exists, deleteOnExit defers its removal until the
			// JVM exits.
			for (File tempFile: this.tempFileToDelete){
				boolean ifDelete = tempFile.delete();
				if(!ifDelete && tempFile.exists()){
					tempFile.deleteOnExit();
				};
			}
			
			// Clearing the list means a later call does not try to delete the same files again.
			tempFileToDelete.clear();;
		}
		Logger.logExit(this, methodName, request);
		
    	counter.stop();
	}
	
	// streams the requested content element, honouring the requested range
	private void sendContentResponse(HttpServletRequest request, HttpServletResponse response, 
			Document document, P8Connection connection, String repositoryId, String vsId, String version, VideoUtil.ContentRange range) 
		throws Exception 
	{
		String methodName = "sendContentResponse";
		Logger.logEntry(this, methodName, request);
		
		// The content element list supplies both the element count used to validate the request
		// and the ContentTransfer that gives the name and size.
		ContentElementList contentElementList = (ContentElementList)document.get_ContentElements();

	    if (contentElementList == null) {
	      throw new RuntimeException("Unexpected content element request");
	    }
	    
	    // get the content element to return
	    int element = VideoUtil.getStreamElement(request, contentElementList.size());
	    
	    // A negative element is accepted only when the document has at most one element and then
	    // becomes 0. For example, size 1 and -1 gives 0; size 3 and -1 throws; size 2 and element
	    // 2 throws.
	    if (element >= contentElementList.size() || (element < 0 && contentElementList.size() > 1)) {
	      throw new RuntimeException("Unexpected content element request");
	    }   
	    if (element < 0) {
	      element = 0;
	    }
	    
		// the stream for reading content and writing to client
	    ExtendedInputStream contentStream = null;
	    
		try {
			// The stream is cast to ExtendedInputStream so that position can seek to the range
			// start without reading the skipped bytes.
			contentStream = (ExtendedInputStream) document.accessContentStream(element);
			if (contentStream == null) {
				throw new Exception("Null InputStream returned during content retrieval.");
			}
			
			// get the filename from the content transfer object
			ContentElementList list = document.get_ContentElements();
			ContentTransfer ct = (ContentTransfer) list.get(element);
		    
			// get the appropriate MIME type
			String mimetype = document.get_MimeType();
			// The MIME type comes from the document rather than from the chosen content element.
			response.setContentType(mimetype);
			
			String fileName = ct.get_RetrievalName();		
			long contentLength = ct.get_ContentSize().longValue();
			
			// The range needs the content length first; an end of 0 means no end was requested, so
			// for a 1000-byte element with start 0 and end 0 the end becomes 1000.
			range.setContentLength(contentLength);			
			
			if (range.getEnd() == 0){
				range.setEnd(contentLength);
			}
			
			VideoUtil.setStreamingVideoHeaders(request, response, range, fileName);
			
			// seek to the requested start offset
			if (range.getStart() > 0) {
				// Seeking is skipped for a start of 0 because the stream already begins there.
				contentStream.position(range.getStart());
			}
			
			VideoUtil.writeStream(contentStream, response.getOutputStream(), range.getResponseLength(), this, request);
		} finally {
			// Closing in finally releases the repository stream even when writing to the client
			// fails part-way.
			if (contentStream != null) contentStream.close();
		}
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		P8DocumentMediator mediator = new P8DocumentMediator(request, getResources(request), request.getLocale());
		return mediator;
	}

	@Override
	protected boolean validateRequest (HttpServletRequest request, HttpServletResponse response) {
	
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
	
		// Errors found here are added to a mediator created by this call; the request itself is
		// marked as failed with setRequestHasErrors.
		P8DocumentMediator mediator = (P8DocumentMediator)createMediator(request);

		// extract parameters
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: server = " + (serverName != null ? serverName : ""));
		String docId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: docid = " + (docId != null ? docId : ""));
		String vsId = request.getParameter("vsId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: vsId = " + (vsId != null ? vsId : ""));
		
		// A blank or whitespace-only repositoryId is rejected just like a missing one.
		if (serverName == null || serverName.trim().isEmpty()) {
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		// The request needs at least one non-blank docid or vsId; when both are missing, an error
		// is added for each.
		if (((docId == null || docId.trim().isEmpty())  && (vsId == null || vsId.trim().isEmpty()))) {
			// at least one of docid or vsId is required
			mediator.addError("error.parm.null", "docid");
			mediator.addError("error.parm.null", "vsId");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
	
		return (getRequestHasErrors(request) == false);
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		// Writes the request parameters to the log; server, document id, transform and alt_output
		// are logged at info level, the rest at debug. executeAction calls it once per request and
		// again on a non-disconnect error.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: serverName = " + serverName);
		String documentID = request.getParameter("docid");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: documentID = " + documentID);
		String vsID = request.getParameter("vsId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: vsID = " + vsID);		
		String version = request.getParameter("version");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: version = " + version);
		String transform = request.getParameter("transform");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: transform = " + transform);
		String altOutput = request.getParameter("alt_output");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: altOutput = " + altOutput);
		String templateId = request.getParameter("templateid");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: templateId = " + templateId);
		String element = request.getParameter("element");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: element = " + element);
	}
}
