package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8DocumentMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Annotation;
import com.ibm.ecm.util.p8.P8AnnotationExporter;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.StringUtils;

public class P8RetrieveDocumentAction extends P8BaseAction {

	// indicates whether to use the LastDocument to avoid going to the FileNet
	// server every time a request to get a document comes in
	static final boolean useLastDocument = true;

	// indicates whether to use the NIO libraries to do the I/O processing
	static final boolean useNio = true;
	
	static final boolean useBufferedIo = false;
	
	static final boolean reportAccessTime = false;

	ArrayList<File> tempFileToDelete = new ArrayList<File>();
		
	/*(non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		String server = request.getParameter("repositoryId");
		MonitoringCounter counter = new PchUserMonitoringCounter (server,  PCHCounters.DOWNLOAD);
		
		// Determine if the part filename(true) or document name(false) is used
		RepositoryConfig reposConfig = GlobalConfigHelper
				.getConfigInterface(request)
				.getRepositoryConfig(request);
		boolean usePartFileName = reposConfig.isUsePartFileName();

		HttpSession session = request.getSession(false);
		P8Connection connection = null;
		String fileName = "";
		String documentIDs[] = request.getParameterValues("docid");
		String vsIDs[] = request.getParameterValues("vsId");
		String version = request.getParameter("version");
		String altOutput = request.getParameter("alt_output");
		String altID = request.getParameter("templateid");
		String sElement = request.getParameter("element");
		String contentNumber = request.getParameter("part_number");
		long startByte=0;
		
		// The 'range' (if any) determines how much content is written into the response.
		// The header is checked first, then the 'Range' request parameter; the code looks for
		// bytes=(startByte)-(optional end).
		String requestRangeHeader = request.getHeader("Range");
		Logger.logDebug(this, methodName, request,"Range from header: " + requestRangeHeader);
		// checking for Range whether from header or from request parameters
		if (requestRangeHeader == null) {
			requestRangeHeader = request.getParameter("Range");
			Logger.logDebug(this, methodName, request,"Range from request parameters: " + requestRangeHeader);
		}

		if (requestRangeHeader != null && requestRangeHeader.indexOf("=") > -1 && requestRangeHeader.indexOf("-") > -1) {
			try {
				// Only the start offset is used; the end after '-' is ignored. "bytes=100-199"
				// gives 100, while "bytes=-500" fails to parse and leaves startByte at 0, so the
				// whole content is sent.
				startByte = Long.parseLong(requestRangeHeader.split("=")[1].split("-")[0]);
				Logger.logDebug(this, methodName, request,"startByte: " + startByte);
			}
			catch (Exception e) {
				Logger.logDebug(this, methodName, request,"startByte transition error. ");
			}
		}
		
		int element = 0; // default is return element with number 0
		if (sElement != null)
		{
			// Unlike part_number, a non-numeric "element" is not caught here and propagates out of
			// executeAction before any response is written.
			element = Integer.valueOf(sElement);
		}
		else
			if (contentNumber != null)
			{
				try {
					element = Integer.valueOf(contentNumber);
				}
				catch (Exception e) {
					//ignore
				}
			}
		
		
		// "all" overrides any element value. -1 means every content element; several elements are
		// zipped, and a single one falls back to element 0.
		if(StringUtils.equals(contentNumber, "all")){
			element = -1;
		}
		
		boolean isViewerRequest = false;
		String clientCodebase=request.getHeader("X-Client-Codebase");
		// Viewer requests are recognised by this header and only change the format of error
		// responses.
		isViewerRequest = (clientCodebase!=null && clientCodebase.contains("FnJavaV1Files"));
		logFDC(request, response, null, methodName);
		
		// determine if there are filenet annotations to export
		P8AnnotationExporter.initialize(session.getServletContext());
		
		P8DocumentMediator mediator = (P8DocumentMediator) getMediator(request);
		counter.start();
	
		// get the connection
		try {
			connection = getConnection(request);
		}
		catch (Exception e) {
			// A connection failure is reported as a JSON error and nothing is streamed.
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
			writeJSONMediator(request, response);
			counter.stop();
			return;
		}
		try {
			int numDocIds = documentIDs == null ? 0 : documentIDs.length;
			int numVsIds = vsIDs == null ? 0 : vsIDs.length;
			// More than one docid or vsId produces one zip of all the documents; otherwise a
			// single document is streamed.
			if (numDocIds>1 || numVsIds>1){
				// handle multiple documents --- 
				File tempZipFileByte = FileUtil.createTempFile("ContentNavigator", ".zip");
				String tempZipFileName = tempZipFileByte.getPath();
				String responseFileName = tempZipFileName;
				// The temp file only reserves a unique path. It is removed here and recreated by
				// the FileOutputStream below.
				tempZipFileByte.delete();
				
				ZipArchiveOutputStream zos = null;
				WritableByteChannel out = null; 
				
				try {
					zos = new ZipArchiveOutputStream(new FileOutputStream(tempZipFileName));
					zos.setEncoding("utf-8"); // force UTF-8 entry names
					
					//	Track the zip file for cleanup
					tempZipFileByte = new File(tempZipFileName);
					// Every temp file goes in tempFileToDelete, which the outer finally empties
					// after the response is written.
					tempFileToDelete.add(tempZipFileByte);
					
					// add all the items to the file
					Logger.logDebug(this, methodName, request, "add documents to temp zip file: " + tempZipFileName);
					// The two arrays may differ in length. A missing position becomes null, so
					// each document is looked up by docid, vsId or both.
					int numToRetrieve = numDocIds>numVsIds ? numDocIds : numVsIds;
					Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
					for(int docCounter=0; docCounter < numToRetrieve; docCounter++){
						String documentID = documentIDs != null && docCounter < documentIDs.length ? documentIDs[docCounter] : null;
						String vsID = vsIDs != null && docCounter < vsIDs.length ? vsIDs[docCounter] : null;
						P8DocID p8DocID = null;
						if (documentID!=null && !documentID.isEmpty())
							p8DocID = new P8DocID(documentID);
												
						//	Get the item
						Document document = P8Util.getDocument(request, connection, p8DocID, vsID, version, mediator, null);
						mediator.setHit(document);

						ContentElementList contentElements = document.get_ContentElements();
						// A multi-part document requested with element < 0 becomes a nested zip
						// entry, named after its first part's file name plus ".zip".
						if (contentElements!=null && element<0 && contentElements.size() > 1){
							StringBuilder contentZipName = new StringBuilder();
							File tempZipFileName2 = createMultiContentZipFile(request, connection, server, vsID, version, document, contentElements, null, contentZipName);
							tempFileToDelete.add(tempZipFileName2);
							if(docCounter == 0)
							{
								responseFileName = contentZipName.toString();
							}
							
							String theFileName = contentZipName.toString() + ".zip";
							// The same entryNameMap is passed for every entry of this archive, so
							// each name is made distinct against those already added.
							theFileName = Util.getDistinguishedFileName(theFileName, entryNameMap);
							
							//	Open the zip file
							boolean noException = false;
							noException = addEntryToZipFile(zos, theFileName);

							if (noException){
								//	Open the file as a stream and read bytes to the zip stream
								InputStream inStream = new FileInputStream(tempZipFileName2);
								if (inStream!=null){
									try{
										byte[] buf = new byte[4096];
										int len = inStream.read(buf);
										while (len != -1){
											zos.write(buf, 0, len);
											len = inStream.read(buf);
										}
										zos.flush();
										zos.closeArchiveEntry();									
									}
									catch(IOException e){
										throw e;
									}
									finally {
										inStream.close(); 
									}
								}
							}
						}
						else if(contentElements!=null && element<contentElements.size())
						{	
							PluginDocumentContent documentContent = P8ContentUtil.retrieveRedactedContent(request, connection, server, vsID, version, document, Math.max(0, element));
							if(documentContent.isViaUrl()){
								documentContent.close();
								throw new RuntimeException("Unexpected content element type found on document");
							}
							// The part file name comes first with the document name as fallback,
							// or the reverse, depending on the repository setting.
							if (usePartFileName){
								fileName = Util.getValidFileNameWithExtension(documentContent.getFileName(), documentContent.getContentType(), document.get_Name());
							}else{
								fileName = Util.getValidFileNameWithExtension(document.get_Name(), documentContent.getContentType(), documentContent.getFileName());
							}
							
							// get the stream for the specified content
							boolean noException = false;
							String theFileName = fileName;
							theFileName = Util.getDistinguishedFileName(theFileName, entryNameMap);
							try {
								noException = addEntryToZipFile(zos, theFileName);
							} finally {
								if (!noException) documentContent.close();
							}
								
							if (noException){									
								InputStream inputStream = null;
								ReadableByteChannel in = null;
								try {
									// put the content into the zip entry
									inputStream = documentContent.getInputStream();							
									
										in = Channels.newChannel(inputStream);
										// One output channel over zos is created once and reused
										// for every entry. It is closed in the finally before zos.
										if(out == null)
										{
											out = Channels.newChannel(zos);
										}
										ByteBuffer buffer = ByteBuffer.allocateDirect(32 * 1024); // 32 KB
										while(in.read(buffer) != -1 || buffer.position() > 0){
											buffer.flip();
											out.write(buffer);
											buffer.compact();
										}
										zos.flush(); 	
										zos.closeArchiveEntry(); 
									
									// The download is named after the first document. Later
									// documents on this branch leave responseFileName unchanged.
									if(docCounter == 0)
									{
										// Filename of first item with .zip extension replacing original extension
										responseFileName = fileName;
									}
								}
								finally {
									if (in != null){
										in.close();
									}
									if (inputStream != null){
										inputStream.close(); 
									}
									documentContent.close();
								}
							}
						}
					}
				}
				finally {
					if(out!=null)
					{
						out.close();
					}
					if(zos!=null)
					{
						zos.close();
					}
				}

				// Strip the extension
				int index = responseFileName.lastIndexOf('.');
				if (index > -1){
					responseFileName = responseFileName.substring(0, index);
				}
				tempZipFileByte = new File(tempZipFileName);
				
				response.setHeader("Content-Type", "application/octet-stream"); // force a download of the zip file
				response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, responseFileName + ".zip"));
				// The length is taken from the finished zip on disk, which is why both streams are
				// closed before this point.
				Util.setResponseContentLength(response, tempZipFileByte.length());
								
				//	Create the output stream				
				ServletOutputStream outputStream = response.getOutputStream();
				
				// copy the stream content and close streams 
				Util.copyStream(new FileInputStream(tempZipFileByte), outputStream, true);
			}
			else
			{
				// The session keeps the last fetched document so repeated requests for it avoid
				// another server round trip.
				P8ContentUtil.LastDocument lastDocument = P8ContentUtil.getLastDocument(session);
				
				String documentID = documentIDs != null && documentIDs.length > 0 ? documentIDs[0] : null;
				String vsID = vsIDs != null && vsIDs.length > 0 ? vsIDs[0] : null;
				Document document = null;
				P8DocID p8DocID = null;
				if (documentID != null)
				{		
					p8DocID = new P8DocID(documentID);
					// if the template ID is specified, for change object type, we need to use this! -- Cold
					if(altID != null)
					{
						Logger.logDebug(this, methodName, request, MessageFormat.format("COLD Template ID specified: {0}", altID));
						p8DocID.setObjectID(altID);
						// With a template ID the object ID is replaced and the version series is
						// dropped, so only the template object is fetched.
						vsID = null; // set vs to null so it does not get used in getDocument()
					}
					
					// get the last document
					Logger.logDebug(this, methodName, request, MessageFormat.format("Last document is available: {0}",String.valueOf(lastDocument != null)));
					if(useLastDocument && lastDocument != null)
					{
						// get the document unique key
						String key = P8ContentUtil.getDocumentKey(p8DocID.toString(), vsID, version);
						Logger.logDebug(this, methodName, request, MessageFormat.format("Current document key is: {0}",key));
						Logger.logDebug(this, methodName, request, MessageFormat.format("Last document key is: {0}",lastDocument.key));
						
						// get the document if the ids match
						if(key.equals(lastDocument.key))
						{
							Logger.logDebug(this, methodName, request, "Using the cached LastDocument");
							document = lastDocument.getDocument();
						}
					}
				}
				
				// get the document
				if(document == null)
				{
					// no cached document exists, get it from the server
					document = P8Util.getDocument(request, connection, p8DocID, vsID, version, mediator, null);
					Logger.logDebug(this, methodName, request, "Fetched document");
				}
				else
					Logger.logDebug(this, methodName, request, "Using cached lastDocument.");

				// put the document in the mediator
				mediator.setHit(document);

				boolean success = false;
				
				// if the alt output specified, handle it and we are done 
				if(altOutput != null)
				{
					if(altOutput.equals("Annotations"))
					{
						// export annotations if present
						success = true;
						sendAnnotationResponse(request, connection, response, document);
					}
					else if(altOutput.equals("JSON"))
					{
						// no content requested
						success = true;
						sendJSONResponse(request, response, mediator, document);
					}
				}
				
				// default processing - send the document back
				if(!success)
				{
					sendContentResponse(request, response, document, connection, server, vsID, version, element, usePartFileName, startByte);
				}

				// save the document as the last document
				if(documentID != null)
					P8ContentUtil.saveAsLastDocument(session, document, p8DocID.toString(), vsID, version);
			}
		}
		catch (Exception e)
		{
			// ClosedConnectionException and ClientAbortException are caused by the client disconnecting the connection.
	        if(e.getClass().getName().endsWith("ClosedConnectionException") || e.getClass().getName().endsWith("ClientAbortException")) 
			{
				Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");				
			}
			else 
			{
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
                // viewer requests get a "NOT OK:" text response; alt_output of JSON or ErrorsAsJSON
                // gets a JSON error response; anything else gets an HTTP error.
				if (isViewerRequest) {
					response.getWriter().write("NOT OK: <dialog>" + e.getMessage());
				}
				else if (altOutput != null && (altOutput.equals("JSON") || altOutput.equals("ErrorsAsJSON"))) {
					if (e instanceof EngineRuntimeException && ((EngineRuntimeException) e).getExceptionCode() == ExceptionCode.E_ACCESS_DENIED) {
						mediator.addError("retrieveDocument.error.accessDenied", new Object[0]);
					} else {
						mediator.addError("error.exception.general", e.getMessage());
					}
					if (altOutput.equals("ErrorsAsJSON")) {
						mediator.sendJsonErrorResponse(response);
					}
					else {
						mediator.sendErrorResponse(response);
					}
				}
				else {
					String sError = MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve") + "  " + MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve.explanation");
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, sError);
				}
			}
		}
		finally {	
			// When a delete fails and the file still exists, it is scheduled for removal at JVM
			// exit. The list is then cleared.
			for (File tmpFile: tempFileToDelete) {
				boolean ifDelete = tmpFile.delete();
				if(!ifDelete) {
					if (tmpFile.exists()) {
						tmpFile.deleteOnExit();
					}
				}
			}
			tempFileToDelete.clear();
		}
		Logger.logExit(this, methodName, request);
		counter.stop();
	}

	/**
	 * Sends a response with the annotations for the document.
	 * @param request a reference to the request.
	 * @param connection the connection.
	 * @param response a reference to the response.
	 * @param document the document that contains the annotations.
	 * @throws IOException on exception.
	 */
	private void sendAnnotationResponse(HttpServletRequest request, P8Connection connection, HttpServletResponse response, Document document) throws IOException {
		// get the annotations
		List<P8Annotation> p8Annotations = P8Annotation.getDocumentAnnotations(request, connection, document);
		
		// create the exporter with the annotations
		P8AnnotationExporter annotationExporter = new P8AnnotationExporter(p8Annotations, Logger.getLoggingContext(request));

		// setup response and export the annotations
		response.setContentType("application/octet-stream");
		annotationExporter.export(response.getOutputStream());
	}

	/**
	 * Sends a response with the data for the document, as JSON.
	 * @param request
	 * @param response
	 * @param mediator
	 * @param document
	 */
	private void sendJSONResponse(HttpServletRequest request, HttpServletResponse response, P8DocumentMediator mediator, Document document) {
		String methodName = "sendJSONResponse";
		
		// determine the mimetype and size
		String mimetype = document.get_MimeType();
		mediator.setMimeType(mimetype);
		Logger.logDebug(this, methodName, request, "mimetype = " + mimetype);
		Logger.logDebug(this, methodName, request, "document.get_ContentSize() = " + document.get_ContentSize());
		if(document.get_ContentSize() != null)
			mediator.setPartSize(document.get_ContentSize().longValue());

		// add the mediator data to the response
		writeJSONMediator(request, response);
	}
	
	/**
	 * Sends the specified content for the document into the response.
	 * @param request
	 * @param response
	 * @param document
	 * @param element
	 * @param usePartFileName
	 * @throws Exception
	 */
	private void sendContentResponse(HttpServletRequest request, HttpServletResponse response, Document document, P8Connection connection, String osName, String vsId, String versionStatus, int element, boolean usePartFileName, long startByte) throws Exception {
		// perform the content write operation
		ContentElementList contentElements = document.get_ContentElements();

		//	Do we have content?
		if (contentElements==null || element >= contentElements.size()){
			//	There is no content
			// if doing to transform there is no need to write a response, just return
			if (request.getParameter("transform") != null)
			{
				return;
			}
			
			// With no content, a placeholder message is sent as "temp.txt", and any range is
			// ignored.
			String s =  MessageUtil.getMessage(request.getLocale(), "retrieve.doc.no.content");
			byte[] sBytes = s.getBytes("UTF-8");
			response.setContentLength(sBytes.length);
			response.setContentType("text/plain; charset=UTF-8");
			response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, "temp.txt"));

			//	Create an InputStream from the ByteArray
			BufferedInputStream byteArrayContentStream = null;
			try{
				InputStream is = new ByteArrayInputStream(sBytes);
				byteArrayContentStream = new BufferedInputStream(is);
				writeContent(request, response, byteArrayContentStream,"text",0);
			}
			finally{
				if (byteArrayContentStream != null){
					byteArrayContentStream.close();
				}
			}	
		}
		else
		{
			//	Get the content 
			if (element<0 && contentElements.size() > 1){
				File tempFile = null;
				StringBuilder zipName = new StringBuilder();
				tempFile = createMultiContentZipFile(request, connection, osName, vsId, versionStatus, document, contentElements, null, zipName);
				tempFileToDelete.add(tempFile);
				
				response.setHeader("Content-Type", "application/octet-stream");

				//	Filename with .zip extension replacing original extension
				response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, zipName + ".zip"));
				Util.setResponseContentLength(response, tempFile.length());
				
				FileInputStream fileInputStream = null;
				ServletOutputStream outputStream = null;
				try {
					fileInputStream = new FileInputStream(tempFile);
					outputStream = response.getOutputStream();
					Util.copyStream(fileInputStream, outputStream, true);
					outputStream.flush();
				}
				finally {
					if(outputStream!=null)
					{
						outputStream.close();
					}
					if(fileInputStream!=null)
					{
						fileInputStream.close();
					}
				}	
			}
			else{
				// if element is negative, use element 0
				if(element < 0)
				{
					element = 0;
				}
				PluginDocumentContent content = P8ContentUtil.retrieveRedactedContent(request, connection, osName, vsId, versionStatus, document, element);
				if(content.isViaUrl()){
					content.close();
					throw new RuntimeException("Unexpected content element type found on document");
				}
				// get the mimetype from the content
				String mimetype = content.getContentType();
				// set the requested content type first
				response.setContentType(mimetype);
	
				// get the size
				Long contentLength = content.getContentSize();
				// call it fileName
				String fileName = null;
				if (usePartFileName){
					fileName = Util.getValidFileNameWithExtension(content.getFileName(),content.getContentType(), document.get_Name());
				}else{
					fileName = Util.getValidFileNameWithExtension(document.get_Name(), content.getContentType(), content.getFileName());
				}			
				// get the content and send it back
				InputStream contentStream = null;
				try
				{		
					contentStream = content.getInputStream();
					// Length and MIME-sniffing headers are set only when the content size is
					// known.
					if( contentLength != null) 
					{
						// include the length
						if (startByte > 0 && startByte < contentLength.longValue())
						{
							response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
							response.setHeader("Content-Range", "bytes " + startByte + "-" + (contentLength.longValue() - 1) + "/" + contentLength.longValue());
						}
						Util.setResponseContentLength(response, Math.max(0L, contentLength.longValue() - startByte));
						// Check whether disable MIME type sniffing is applicable
						Util.checkDisableMimeTypeSniffing(request, response, mimetype, contentLength.intValue());
					}
					// null stream returned
					if(contentStream == null)
					{
						throw new Exception("Null InputStream returned during content retrieval.");
					}
					// write the stream out
					response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, fileName));
					writeContent(request, response, contentStream, mimetype, startByte);
				}
				finally
				{
					if(contentStream!=null)
					{
						contentStream.close();
					}					
					content.close();
				}
			}
		}
	}
	
	
	/**
	 * This forces UTF-8 names and DEFLATED storage, and returns true or throws. The caller must
	 * write the data and call closeArchiveEntry before adding the next entry.
	 */
	boolean addEntryToZipFile(ZipArchiveOutputStream zos, String fileName) throws IOException{
		boolean noException = false;
		String zipEntryName = fileName;
		
		String encoding = zos.getEncoding();
		if (!encoding.equalsIgnoreCase("utf-8")){
			zos.setEncoding("utf-8");
		}
		
		ZipArchiveEntry entry = new ZipArchiveEntry(zipEntryName);
		entry.setMethod(ZipArchiveEntry.DEFLATED);
		zos.putArchiveEntry(entry);
		noException = true;
		return noException;
	}
	
	/**
	 * Creates a temporary zip file with all contents of the specified document.
	 * @param request a reference to the request.
	 * @param connection a reference to the P8 connection.
	 * @param repositoryId the repository of the document.
	 * @param vsId the version series id.
	 * @param version The version status.
	 * @param document The document.
	 * @param contentElementList The ContentElementList of the document.
	 * @return the temporary zip file.
	 * @throws Exception on exception.
	 */
	public File createMultiContentZipFile(HttpServletRequest request, P8Connection connection, String repositoryId, String vsId, String version, Document document, ContentElementList contentElementList) throws Exception {
		// The derived zip base name is discarded by this overload and the next.
		return createMultiContentZipFile(request, connection, repositoryId, vsId, version, document, contentElementList, null); 
	}
	
	public File createMultiContentZipFile(HttpServletRequest request, P8Connection connection, String repositoryId, String vsId, String version, Document document, ContentElementList contentElementList, BaseCancelListener bcl) throws Exception {
		return createMultiContentZipFile(request, connection, repositoryId, vsId, version, document, contentElementList, bcl, new StringBuilder());
	}

	private File createMultiContentZipFile(HttpServletRequest request, P8Connection connection, String repositoryId, String vsId, String version, Document document, ContentElementList contentElementList, BaseCancelListener bcl, StringBuilder zipBaseName) throws Exception {
		// create a temporary zip file stream
		File tempZipFileByte = FileUtil.createTempFile("ContentNavigator",".zip");
		String tempZipFileName = tempZipFileByte.getPath();
		String responseFileName = tempZipFileName;
		tempZipFileByte.delete();
		
		FileOutputStream fileOutputStream = null;
		boolean failed = false;
		ZipArchiveOutputStream zos = null;
		WritableByteChannel out = null; 
		
		try {
			fileOutputStream = new FileOutputStream(tempZipFileName);
			zos = new ZipArchiveOutputStream(fileOutputStream);
			zos.setEncoding("utf-8"); // force UTF-8 entry names

			//	Add all the contents to the zip file
			int contentSize = contentElementList.size();
			Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
			// The cancel listener is checked before each element. After a cancel, the zip holds
			// only the elements already written.
			for(int counter=0; counter<contentSize && (bcl == null || !bcl.isCancelled()); counter++){
				PluginDocumentContent content = P8ContentUtil.retrieveRedactedContent(request, connection, repositoryId, vsId, version, document, counter);
				if(content.isViaUrl()){
					content.close();
					throw new RuntimeException("Unexpected content element type found on document");
				}
				// get the document filename using the mimetype and put the filename as an entry into the zip file
				String fileName = Util.getValidFileNameWithExtension(content.getFileName(), content.getContentType(), document.get_Name());
				String zipEntryName = Util.getDistinguishedFileName(fileName, entryNameMap);
				boolean noException = false;
				try {
					noException = addEntryToZipFile(zos, zipEntryName);
				} finally {
					if (!noException) content.close();
				}

				if (noException){
					InputStream inputStream = null;
					ReadableByteChannel in = null;
					try {
							// get the stream for the specified content								
							inputStream = content.getInputStream();
							
							in = Channels.newChannel(inputStream);
							if(out == null)
							{
								out = Channels.newChannel(zos);
							}
							ByteBuffer buffer = ByteBuffer.allocateDirect(32 * 1024); // 32 KB
							while(in.read(buffer) != -1 || buffer.position() > 0){
								buffer.flip();
								out.write(buffer);
								buffer.compact();
							}
							zos.flush(); 
							zos.closeArchiveEntry(); 
					}
					finally {					
						if (in != null){
							in.close();
						}
						if (inputStream != null){
							inputStream.close(); 
						}
						content.close();
					}
				}							
				
				// The zip's base name comes from the first element; its extension is stripped
				// below.
				if(counter == 0)
				{
					// Filename of first item with .zip extension replacing original extension
					responseFileName = fileName;
				}
			}				
		}
		catch (Exception e) {
			failed = true;
			throw e;
		}
		finally {
			if(out!=null)
			{
				out.close();
			}
			if(zos!=null)
			{
				zos.close();
			}
			if (failed) {
				new File(tempZipFileName).delete();
			}
		}
		
		int index = responseFileName.lastIndexOf('.');
		if (index > -1){
			responseFileName = responseFileName.substring(0, index);
		}
		tempZipFileByte = new File(tempZipFileName);
		// The base name is appended, so the caller must pass an empty builder to get only this
		// name.
		zipBaseName.append(responseFileName);
		
		return tempZipFileByte;
	}
	
	
	/**
	 * Reads the content stream and writes it to the response, skipping the first startByte bytes.
	 * 
	 * @param request a reference to the request.
	 * @param response a reference to the response.
	 * @param contentStream the stream to write to the response.
	 * @param mimetype the mime type for the stream.
	 * @param startByte the number of bytes to skip.
	 * @throws IOException
	 */
	void writeContent(HttpServletRequest request, HttpServletResponse response, InputStream contentStream, String mimetype, long startByte) throws IOException {
		final String methodName = "writeContent";
		
		int bufferSize = 32 * 1024;  // 32 KB

		//	Create the output stream
		OutputStream os = null;
		ReadableByteChannel in = null;
		WritableByteChannel out = null; 	
		try {
			os = response.getOutputStream();
			in = Channels.newChannel(contentStream);
			out = Channels.newChannel(os);

			ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize); // 32 KB
			ByteBuffer bufferTemp = buffer;
			if(startByte>0)
			{
				Logger.logDebug(this, methodName, request,"Range is bigger than 0, start read and dump data: " + startByte);
				// skip by reading and discarding data
				long size = startByte;
				// The offset is skipped by reading and discarding bytes. Once fewer than 32 KB
				// remain, a buffer of exactly that size is used so no byte past the offset is
				// consumed. For startByte 40000, a full 32768-byte read is followed by a 7232-byte
				// buffer, unless short reads need more passes.
				while(size > 0) {
					if(size < bufferSize) {
						bufferTemp = ByteBuffer.allocateDirect((int)size);
					}
					int l = in.read(bufferTemp);
					// The stream ended before the offset, so the copy loop below writes nothing.
					if ((l == -1) && (bufferTemp.position() <= 0))
					{
						// end of stream reached before the requested offset
						break;
					}
					int iSkip = bufferTemp.position();
					size -= iSkip;
					// When startByte is under 32 KB on the first pass, bufferTemp still aliases
					// buffer, so this clear also leaves the main buffer empty before the copy.
					bufferTemp.clear();
				}
			}
			
			// The loop runs while data arrives or bytes remain unwritten. compact() keeps whatever
			// a partial write left, so the tail is still flushed after end of stream.
			while(in.read(buffer) != -1 || (buffer.position() > 0)){
				buffer.flip();
				out.write(buffer);
				buffer.compact();
			}
		} 
		finally {
			// Closing each channel also closes the stream it wraps, so contentStream and the
			// response stream are both closed here.
			if (out != null){
				out.close();
			}
			if (in != null){
				in.close();
			}
			if (os != null){
				os.close();
			}
		}
	}

	/*(non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		P8DocumentMediator mediator = (P8DocumentMediator) createMediator(request);
		
		String server = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + (server!=null ? server : ""));
		
		String docId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + (docId!=null ? docId : ""));
		
		String vsId = request.getParameter("vsId");
		Logger.logDebug(this, methodName, request, "Request Parameter: vsId = " + (vsId!=null ? vsId : ""));
		

		// Only the first docid and vsId values are checked. Either one is enough, but a blank
		// repositoryId is always an error.
		if(server == null || server.trim().length()==0 ) {
			mediator.addError("error.parm.null", "repositoryId");		    
			setRequestHasErrors(request, true);
		}
		if( (docId == null || docId.trim().length()==0) && (vsId == null || vsId.trim().length()==0)) {
			mediator.addError("error.parm.null", "docid");		    
			mediator.addError("error.parm.null", "vsId");		    
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/*(non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8DocumentMediator mediator = new P8DocumentMediator(request, getResources(request), request.getLocale());
		// The mediator is also stored as the "mediator" request attribute.
		request.setAttribute("mediator",mediator);
		
		return mediator;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		// Logs the request parameters for diagnostics. vsId, version, templateid and element are
		// logged only at debug level.
		String server = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + server);
		
		String documentID = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + documentID);
		
		String vsID = request.getParameter("vsId");
		Logger.logDebug(this, methodName, request, "Request Parameter: vsID = " + vsID);

		String version = request.getParameter("version");
		Logger.logDebug(this, methodName, request, "Request Parameter: version = " + version);
		
		String transform = request.getParameter("transform");
		Logger.logInfo(this, methodName, request, "Request Parameter: transform = " + transform);
		
		String altOutput = request.getParameter("alt_output");
		Logger.logInfo(this, methodName, request, "Request Parameter: altOutput = " + altOutput);
		
		String templateId = request.getParameter("templateid");
		Logger.logDebug(this, methodName, request, "Request Parameter: templateId = " + templateId);
		
		String element = request.getParameter("element");
		Logger.logDebug(this, methodName, request, "Request Parameter: element = " + element);
	}
}
