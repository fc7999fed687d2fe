package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.beans.CachedResourceManagerSessionBean;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.mediator.p8.P8DocumentMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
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
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Action class for downloading one or more documents.
 * (Multiple documents are packaged in a zip file.)
 * 
 * This action only works with P8.
 */
public class P8PackageForDownloadAction extends P8RetrieveDocumentAction{
	
	/**
	 * Main action execution method.
	 * 
	 * Throws exception if processing error occurs.
	 * 
	 * @param	request	The http request.
	 * @param	response	The http response.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		String serverName = request.getParameter("repositoryId");
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.DOWNLOAD);
		
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).
			getRepositoryConfig(request);
		boolean usePartFileName = repositoryConfig.isUsePartFileName();

		HttpSession session = request.getSession(false);
		P8Connection connection = null;
		String fileName = "";
		String []documentIDs  = request.getParameterValues("docid");
		String []vsIDs  = request.getParameterValues("vsId");
		String version = request.getParameter("version");
		String altOutput = request.getParameter("alt_output");
		String altID = request.getParameter("templateid"); 	// COLD template id
		String sElement = request.getParameter("element");   // This parameter is set when downloading a single content element
		String contentNumber = request.getParameter("part_number"); // Content part number
		// A value of 0 selects the first content element. "element" wins over "part_number". A
		// non-numeric "element" throws, while a non-numeric "part_number" is ignored and leaves 0.
		// A negative value asks for every content element of a document.
		int element = 0;
		if (sElement != null) {
			element = Integer.valueOf(sElement);
		} else if (contentNumber != null) {
			try {
				element = Integer.valueOf(contentNumber);
			} catch (Exception e) {} // Disregard this number format error
		}
		
		// Detect if the viewer is the requestor
		String clientCodebase = request.getHeader("X-Client-Codebase");
		// Viewer requests get a plain-text "NOT OK" error body instead of JSON or an HTTP error.
		boolean isViewerRequest = (clientCodebase != null && clientCodebase.contains("FnJavaV1Files"));
		logFDC(request, response, null, methodName);
		
		// Initialize the annotation exporter with the servlet context
		P8AnnotationExporter.initialize(session.getServletContext());
			
		P8DocumentMediator documentMediator = (P8DocumentMediator)getMediator(request);
		BaseCancelListener bcl = BaseCancelListener.get(request);
		counter.start();
		// A connection failure is reported through the mediator as JSON and ends the request here.
		try {  
			connection = getConnection(request);
		}
		catch (Exception e){
			Logger.logError(this, methodName, request, e);
			documentMediator.addError("error.exception.general", e.getMessage());
			writeJSONMediator(request, response);
			counter.stop();
			return;
		}
		
		try {
			int numDocIds = (documentIDs != null) ? documentIDs.length : 0;
			int numVsIds = (vsIDs != null) ?vsIDs.length : 0;
			// At most one docid and at most one vsId, including none of either, go down the
			// single-document path. With no docid, p8DocID stays null and the lookup goes by vsID.
			if(numDocIds <=1 && numVsIds <=1) {
				P8ContentUtil.LastDocument lastDocument = P8ContentUtil.getLastDocument(session);
				
				String documentID = ((documentIDs != null) && (documentIDs.length > 0)) ? documentIDs[0] : null;
				String vsID = ((vsIDs != null) && (vsIDs.length > 0)) ? vsIDs[0] : null;
				
				
				Document document = null;
				P8DocID p8DocID = null;
				if (documentID != null) {
					p8DocID = new P8DocID(documentID);
					// A COLD template id replaces the object id, and the version series is dropped
					// so the lookup targets the template object.
					if (altID != null) {
						Logger.logDebug(this, methodName, request, MessageFormat.format("COLD Template ID specified: {0}", altID));
						p8DocID.setObjectID(altID);
						vsID = null;
					}
					
					Logger.logDebug(this, methodName, request, MessageFormat.format("Last document is available: {0}", String.valueOf(lastDocument != null)));
					// See if the requested document is the same as the last document accessed
					if (lastDocument != null) {
						// Generate the key semantics for the document.
						String key = P8ContentUtil.getDocumentKey(p8DocID.toString(), vsID, version);
						Logger.logDebug(this, methodName, request, MessageFormat.format("Current document key is: {0}", key));
						Logger.logDebug(this, methodName, request, MessageFormat.format("Last document key is: {0}", lastDocument.key));
						if (key.equals(lastDocument.key)) {
							Logger.logDebug(this, methodName, request, "Using the cached LastDocument");
							document = lastDocument.getDocument();
						}
					}
				}
				
				if (document == null) {
					document = P8Util.getDocument(request, connection, p8DocID, vsID, version, documentMediator, null);
					Logger.logDebug(this, methodName, request, "Fetched document");

				} else {
					Logger.logDebug(this, methodName, request, "Using cached lastDocument.");
				}
				
				documentMediator.setHit(document);
				
				sendContentResponse(request, response, document, connection, serverName, vsID, version, documentMediator);
				
				// Only lookups that came with a docid are remembered as the last document.
				if (documentID != null) {
					P8ContentUtil.saveAsLastDocument(session, document, p8DocID.toString(), vsID, version);
				}
				
			}else {
				// Multiple documents or multiple vs ids => package the files in a zip file
				File tempFile = FileUtil.createTempFile("ContentNavigator", ".zip");
				
				// The temp file only reserves a unique path. It is deleted so the zip stream can
				// create it afresh at that path.
				String tempFileName = tempFile.getPath(); 
				// Base name for the packaged zip. It starts as the temp file path and is replaced
				// by the first document's file name when that document is added as a single entry.
				String responseFileName = tempFileName;
				tempFile.delete();
				
				ZipArchiveOutputStream zos = null;
				WritableByteChannel out = null;

				try {
					// create output stream for zip file, with file encoding to support non-English languages, particularly those with multibyte characters
					zos = new ZipArchiveOutputStream(new FileOutputStream(tempFileName));
					// UTF-8 entry names keep multibyte file names intact in the archive.
					zos.setEncoding("utf-8");
					tempFile = new File(tempFileName);
					// Registered here so the outer finally removes it on every outcome.
					tempFileToDelete.add(tempFile);
				
					Logger.logDebug(this, methodName, request, "add documents to temp zip file: " +tempFileName);
				
					// Packaging files using their object stores and object ids
					int numToRetrieve = (numDocIds > numVsIds) ? numDocIds : numVsIds;
					
					// Retain filenames that have been generated to avoid duplication
					Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
					
					// The code below is iterating over the selected documents and making sure that we pick the correct content element
					// if the user selected to see a particular content element, only that element is packaged for download
					// We have to calculate a new filename because the file could be an additional content element and the user is
					// downloading the file without selecting it so the entry name in the zip file has to be modified to reflect this.
					// 		e.g. a single document with file name 'content' and 3 additional elements with extensions 'a' +'b' + 'c'
					//		the correct content file name would be content.a + content.b + content.c and not 
					//		all content files one after the other with the name 'content'
					
					
					for(int i=0; i<numToRetrieve && !bcl.isCancelled(); i++) {
						String documentID = ((documentIDs != null) && (i < documentIDs.length)) ? documentIDs[i] : null;
						String vsID = ((vsIDs != null) && (i < vsIDs.length)) ? vsIDs[i] : null;
						// An empty docid counts as absent, so the document is looked up by vsID
						// alone.
						Document document = P8Util.getDocument(request, connection, ((documentID != null) && !documentID.isEmpty()) ? new P8DocID(documentID) : null, vsID, version, documentMediator, null);
						documentMediator.setHit(document);
						
						ContentElementList contentElementList = document.get_ContentElements();
						
						// Download all the files as a zip file
						if(contentElementList != null && element < 0 && contentElementList.size() > 1) {
							File tempZipFile = createMultiContentZipFile(request, connection, serverName, vsID, version, document, contentElementList);
							tempFileToDelete.add(tempZipFile);
							
							String zipEntryName = Util.getDistinguishedFileName(document.get_Name() + ".zip", entryNameMap);
							
							// Content is copied only when the entry was opened.
							boolean noException = addEntryToZipFile(zos, zipEntryName);
							
							if(noException) {
								InputStream inStream = new FileInputStream(tempZipFile);
								if(inStream != null) {
									
									try {
										byte[] buf = new byte [4096];
										int len = inStream.read(buf);
										while(len != -1) {
											zos.write(buf, 0, len);
											len = inStream.read(buf);
										}
										zos.flush();
									} catch(IOException e) {
										throw e;
									} finally {
										// The entry is closed even if copying fails, so the
										// archive can take the next entry.
										zos.closeArchiveEntry();
										inStream.close();
									}
								}
							}
							
						}
						// Download the one file (specified by element), 
						else if( contentElementList != null && element < contentElementList.size()) {
							PluginDocumentContent documentContent = P8ContentUtil.retrieveRedactedContent(request, connection, serverName, vsID, version, document, Math.max(0, element));
							// URL-based content has no stream to copy into the archive.
							if (documentContent.isViaUrl()) {
								documentContent.close();
								throw new RuntimeException("Unexpected content element type found on document "); //FIXME NLS	
							}
							
							// With usePartFileName the content part's file name comes first and
							// the document name is the alternative. Otherwise it is the other way
							// round.
							if (usePartFileName)
								fileName = Util.getValidFileNameWithExtension(documentContent.getFileName(), 
										documentContent.getContentType(), document.get_Name());
							else
								fileName = Util.getValidFileNameWithExtension(document.get_Name(), 
										documentContent.getContentType(), documentContent.getFileName());
							
							boolean noException = false;
							// entryNameMap makes repeated names distinct within the archive.
							String zipEntryName = Util.getDistinguishedFileName(fileName, entryNameMap);
							
							try {
								noException = addEntryToZipFile(zos, zipEntryName);
							} finally {
								if (!noException) documentContent.close();
							}
							
							if(noException) {
								InputStream inputStream = null;
								ReadableByteChannel in = null;
								try {
									inputStream = documentContent.getInputStream();
									in = Channels.newChannel(inputStream);
									
									// One channel over zos is created once and reused for every
									// entry.
									if(out == null)  out = Channels.newChannel(zos);
									
									ByteBuffer buffer = ByteBuffer.allocateDirect(0x8000);
									// After end of stream, looping continues until the buffer is
									// drained. compact keeps any bytes a partial write left
									// behind.
									while (in.read(buffer) != -1 || buffer.position() > 0) {
					                    buffer.flip();
					                    out.write(buffer);
					                    buffer.compact();
					              } 
									zos.flush();
									
									// Only the first document names the result. If pass 0 used the
									// nested-zip branch or added nothing, the temp path remains.
									if (i == 0) { // only put the first document to the filename to the response header
										responseFileName = fileName;
									}
								}
								finally{
									zos.closeArchiveEntry();
									
									if((in != null)) in.close();
									if((inputStream != null)) inputStream.close();
									documentContent.close();
									}
								
								
							}
						
						}
					}
				} finally {
					if(zos != null) zos.close();
					
					if(out != null) {
						out.close();
					}
					
				}
				
				// Calculate the file name for the multiple files being packaged.
				// We lose the actual file extension for the individual files.
				// 		e.g. hello.pdf + hello-2.doc would become hello + hello-2.zip hence we get the filename as 
				//	   hello-2
				int index = responseFileName.lastIndexOf('.');
				if(index > -1) {
					responseFileName = responseFileName.substring(0,index);
				}

				// zos is closed by now, so the file at this path is the complete archive.
				tempFile = new File(tempFileName);
				
				if(!bcl.isCancelled()){
					String cacheId = CachedResourceManagerSessionBean.addContentToCache(request, tempFile, 
							"application/zip", responseFileName + ".zip");
					documentMediator.setPackagedContentCacheId(cacheId);

					documentMediator.writeJSONResponse(request, response);
				}
			}
		} catch(Exception e) {
			// If the user navigates away from the browser the client will abort and may throw one of these exceptions inner IO package 
			if(e.getClass().getName().endsWith("ClosedConnectionException") || e.getClass().getName().endsWith("ClientAbortException")) {
				Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");
			} else {
				logFDC(request, response, null, methodName);
				
				Logger.logError(this, methodName, request, e);
				
				// The error format depends on the caller. The viewer gets plain text,
				// alt_output=JSON gets a mediator error, and access denied with no alt_output gets
				// JSON. Everything else gets HTTP 500.
				if(isViewerRequest){
					response.getWriter().write("NOT OK: <dialog>" + e.getMessage());
				} else if (altOutput!=null &&  altOutput.equals("JSON")) {
					documentMediator.addError("error.exception.general", e.getMessage());
					documentMediator.sendErrorResponse(response);
				} else {
					
					if (altOutput==null && e instanceof EngineRuntimeException && 
							((EngineRuntimeException)e).getExceptionCode()==ExceptionCode.E_ACCESS_DENIED){
						String errorMessage = MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve") + "  " + MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve.explanation"); 
						documentMediator.addError("error.exception.general", errorMessage);
						documentMediator.writeJSONResponse(request, response);		
					} else {
						String errorMessage = MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve") + "  " + MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve.explanation"); 
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
					}
				}
			}
		} finally {
			// If a delete fails while the file still exists, removal falls back to JVM exit.
			// Clearing the list keeps these files out of later requests.
			for (File tempFile : tempFileToDelete) {
				boolean ifDelete = tempFile.delete();
				if (!ifDelete && tempFile.exists()) {
					tempFile.deleteOnExit();
				}
			}
			tempFileToDelete.clear();
		}
		
		Logger.logExit(this, methodName, request);
		counter.stop();
	}
	
	/**
	 * With no content, a localized message is sent as "temp.txt". Otherwise every content element
	 * is zipped and cached, and the client receives the cache id as JSON.
	 */
	private void sendContentResponse(HttpServletRequest request, HttpServletResponse response, Document document, P8Connection connection, String repositoryId, String vsId, String version, P8DocumentMediator documentMediator) throws Exception {
		
			//Content elements can be null if there is no content. So if there is no content, make sure your handle it appropriately
		ContentElementList contentElementList = document.get_ContentElements();
		if (contentElementList == null || contentElementList.size() == 0) {
			// There is no content to view
			BufferedInputStream byteArrayContentStream = null;
			try {	
				String message = MessageUtil.getMessage(request.getLocale(), "retrieve.doc.no.content");
				byte[] messageBytes = message.getBytes("UTF-8");
				response.setContentLength(messageBytes.length);
				response.setContentType("text/plain; charset=UTF-8");
				response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request,"temp.txt"));
			//	write the message to the response
				InputStream is = new ByteArrayInputStream(messageBytes);
				byteArrayContentStream = new BufferedInputStream(is);
				writeContent(request, response, byteArrayContentStream, "text", 0);
			} finally {
				if(byteArrayContentStream != null) {
					byteArrayContentStream.close();
				}
			}

		}else{
			File tempZipFile = null;
			
			tempZipFile = createMultiContentZipFile(request, connection, repositoryId, vsId, version, document, contentElementList);
			tempFileToDelete.add(tempZipFile);
			
			
			String cacheId = CachedResourceManagerSessionBean.addContentToCache(request, tempZipFile, 
					"application/zip", document.get_Name()+".zip");
			documentMediator.setPackagedContentCacheId(cacheId);

			documentMediator.writeJSONResponse(request, response);
			
		}
	}
	
	
	
	
}
