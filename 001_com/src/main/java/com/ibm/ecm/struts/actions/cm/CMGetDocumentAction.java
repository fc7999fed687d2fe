package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBStreamingDocServices;
import com.ibm.mm.viewer.CMBStreamingDocServicesCallbacks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.struts.util.MessageResources;

/*
 * The CMGetDocumentAction action class retrieves the content of items from the repository.
 * The action has the following parameters:
 * <ul><li>docid: The document ID of the item to retrieve
 * <li>part_number: The part number to retrieve. A single integer or "all".
 * <li>alt_output: The alternate output. Either formOverlay to retrieve the form
 *     overlay associated with the item, or JSON to return document information.</ul>
 */
public class CMGetDocumentAction extends CMBaseAction {
    
    private static final String COPYRIGHT =
        "Licensed Materials - Property of IBM " +
        "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 " + 
        "(program number 5724-J33) " + 
        "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 " + 
        "(program number 5655-H39) " +
        "IBM DB2 Content Manager OnDemand for iSeries V5 " + 
        "(program number 5722-RD1) " +
        "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
	    "US Government Users Restricted Rights " +
	    "Use, duplication or disclosure restricted by GSA ADP " + 
	    "Schedule Contract with IBM Corporation";
    /**
     * Holds the per-document download names. getFileName fills it and getFileNameWithNumber reads
     * it for duplicate checks.
     */
    private String[] fileNameList;

	/**
	 * Create a mediator of the type used by the action.  
	 * The mediator is added to the request.
	 * 
	 * @param request the current request
	 * @return the mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		DocumentInfoMediator docInfoMediator = new DocumentInfoMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", docInfoMediator);
		return docInfoMediator;
	}
	
	/*
	 * Secure service is disabled when the plugin transform is requested.
	 * @see com.ibm.ecm.struts.actions.BaseAction#isSecureServiceEnabled(javax.servlet.http.HttpServletRequest)
	 */
	public boolean isSecureServiceEnabled(HttpServletRequest request) {
		// Default state:
		boolean enabled = super.isSecureServiceEnabled(request);
		// Secure service is turned off only when the inherited check enabled it and transform is
		// exactly "plugin".
		if (enabled) {
	        String transform = request.getParameter("transform");
	        if (transform != null && transform.equals("plugin")) {
	        	enabled = false;
	        }
		}
		
		return enabled;
	}

	/*
	 * Validate the required parameters.
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest)
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		DocumentInfoMediator docInfoMediator = (DocumentInfoMediator)getMediator(request);
		
        String repositoryId = request.getParameter("repositoryId");
  		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
        String pid = request.getParameter("docid");
  		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);	
		String partNumber = request.getParameter("part_number");
  		Logger.logDebug(this, methodName, request, "Request Parameter: part_number = " + partNumber);
  		String transform = request.getParameter("transform");
  		Logger.logDebug(this, methodName, request, "Request Parameter: transform = " + transform);
		String altOutput = request.getParameter("alt_output");
  		Logger.logDebug(this, methodName, request, "Request Parameter: altOutput = " + altOutput);
  		
		// validate the parameters
		if ((repositoryId==null) || (repositoryId.trim().length()<1)) {
			docInfoMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}
		
		// validate the parameters
		if ((pid==null) || (pid.trim().length()<1)) {
            docInfoMediator.addError("error.parm.null", "docid"); //$NON-NLS-1$ //$NON-NLS-2$
            setRequestHasErrors(request, true);
        }
        // The document id is stored even when it fails validation.
        docInfoMediator.setDocumentId(pid);
		
		// Part number is optional.
		if ((partNumber==null) || (partNumber.trim().length()<1) || (partNumber.equals("all"))) { //$NON-NLS-1$
			// if no part number supplied, default to part 0
			partNumber = "0"; //$NON-NLS-1$
		}
		else {
			try {
		        docInfoMediator.setPartNumber( Integer.parseInt(partNumber));
			}
			catch(NumberFormatException ne) {
				docInfoMediator.addError("error.parm.null", "part_number"); //$NON-NLS-1$
				setRequestHasErrors(request, true);
			}
		}
		
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/**
	 * Execute the action
	 * @param request the current request
	 * @param response the current response
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		final String methodName = "executeAction";
		Logger.logEntry(this,methodName,request);
        String repositoryId = request.getParameter("repositoryId");
        
        PchUserMonitoringCounter counter = null;
        // Track user monitoring counters.
        if ((repositoryId!=null) && (repositoryId.length()>0)) {
            counter = new PchUserMonitoringCounter(repositoryId, PCHCounters.DOWNLOAD);
            counter.start();
        }
       
        int actualPartNum = 0;
		MessageResources resources = getResources(request);
		DocumentInfoMediator docInfoMediator = (DocumentInfoMediator)getMediator(request);
		CMItem item = null;
		InputStream partStream = null;
		// check the alternate format
		String altOutput = request.getParameter("alt_output");
		// Only one thread at a time works with the datastore.
		DKDatastoreICM dsICM = getDataStore(request);
		// All retrieval and streaming below holds the lock on the shared datastore, so a slow
		// client download blocks other requests on the same datastore until the copy finishes.
		synchronized (dsICM) {
			// We will add all files that needs to be deleted to this list
			ArrayList<File> tempFileToDelete = new ArrayList<File>();
			try {
				
				CMConnection connection = getConnection(request); 
				
		        String pid = request.getParameter("docid");	
		        // For a form, just return the overlay and not the base.
		        if ( (altOutput != null) && (altOutput.equals("formOverlay"))) { //$NON-NLS-1$
		            // retrieve the form overlay
		        	if(pid.startsWith("/")) {
		        		// Overlay lookup uses the id without a leading slash.
		        		pid = pid.substring(1);
		        	}
		            CMObject overlay = connection.retrieveFormOverlay(pid);
		            if(overlay != null) {
		            	// construct a content type
		        		String mimeType = overlay.getMimeType();
				        response.setContentType(mimeType);
				            				            
				        long length = overlay.getSize();
				        Logger.logDebug(this, methodName, request, "overlay content len: " + (int)length);		
				        Util.setResponseContentLength(response, length);
						Util.checkDisableMimeTypeSniffing(request, response, mimeType, (int)length);

						partStream = overlay.getDataStream();
						Logger.logDebug(this, methodName, request, "overlay inputStream obtained");				
				        
				        // A zero-size overlay sends only the headers.
				        if (length > 0) {
				        	ServletOutputStream outputStream = response.getOutputStream();			            
						    Logger.logDebug(this, methodName, request, "copy overlay to outputStream");			            
				        	Util.copyStream(partStream, outputStream, true);
						    Logger.logDebug(this, methodName, request, "copy streams completed");
				        }
				     	              
		            }
		            else {
		            	// send an error if no overlay returned
		            	String message = resources.getMessage(request.getLocale(), "items.notfound"); //$NON-NLS-1$
		            	response.sendError(HttpServletResponse.SC_NOT_FOUND, message);
		            }
		        }
		        else {
		        	// Create retrieve options to limit what is retrieved
		        	DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		        	dkRetrieveOptions.baseAttributes(true);
		    
		        	dkRetrieveOptions.partsList(true);
		        	dkRetrieveOptions.partsAttributes(true);
		        	
					// otherwise take the default output and get the item from the server
		            item = connection.retrieveItem(pid, request, dkRetrieveOptions);
					int partNum = 0; 
					int partCount = item.getContentCount();
					
					// if there is only one part, the part selection below is skipped.
					if (partCount > 1) {
				        
						// if there is more than one part, check for retrieving
						// all parts or the base-content.  Seed the part-number
						// parameter with 'element' if passed (this parm is used by PDF Web Viewer)
						String sElement = request.getParameter("element"); //$NON-NLS-1$
						String paramVal = request.getParameter("part_number");  //$NON-NLS-1$
						if (sElement != null && paramVal == null)
							paramVal = sElement;
						if (paramVal != null) {
							if (paramVal.equals("all")) //$NON-NLS-1$
								partNum = -1; // retrieve all parts
							else {
								try {
									partNum = Integer.parseInt(paramVal);
								}
								catch(NumberFormatException ne) { }
							}
							// "all" gives partNum -1, but content lookups need a real index, so it
							// maps to part 0. An unparsable value leaves partNum at 0.
							actualPartNum = Math.max(0, partNum);
						}
						else {
							// ignore_base forces the first part instead of the base content
							String ignoreBase = request.getParameter("ignore_base"); 
				          
							// Without ignore_base=true the base content part is served. With it,
							// actualPartNum stays 0, which is the first part.
							if ( (ignoreBase == null) ||  (!( Boolean.valueOf(ignoreBase)).booleanValue()) ){
							
								// Retrieve the base content part number
								actualPartNum = item.getBaseContentPartNumber();
							}
						}
					}
					// For a single-part item the selection above is skipped, so this is always
					// part 0.
					CMObject content = item.getContent(actualPartNum);		 
					if ((altOutput!= null) && (altOutput.equals("JSON"))) { //$NON-NLS-1$
						Logger.logDebug(this, methodName, request, "output as: JSON");
						String mimeType = item.getMimeType();
						Logger.logDebug(this, methodName, request, "Request attribute part mimetype =" + mimeType);
						docInfoMediator.setMimeType(mimeType);
						
						Logger.logDebug(this, methodName, request, "Request attribute part count =" + partCount);
						docInfoMediator.setPartCount(partCount);
						
						// JSON output always names the item as document 0 and part 0.
						String fileName = getFileName(
								request, item, content, partCount, 0, 0);
						Logger.logDebug(this, methodName, request, "Request attribute part file name =" + fileName);
						docInfoMediator.setStoredFileName(fileName);
						
						long partSize = content.getSize();
						Logger.logDebug(this, methodName, request, "Request attribute part Size =" + partSize);
						docInfoMediator.setPartSize(partSize);
						
						int annopartCount = item.getAnnotationCount();
						Logger.logDebug(this, methodName, request, "Request attribute anno part count =" + annopartCount);
						docInfoMediator.setAnnotationPartCount(annopartCount);
				        
						int notelogCount = item.getNoteLogCount();
						Logger.logDebug(this, methodName, request, "Request attribute notelog count =" + notelogCount);
						docInfoMediator.setNotelogCount(notelogCount);

				        // Support PDF conversion 
			        	// check for document services mime types
						if (CMBaseUtil.apiVersionAtOrNewer(getDataStore(request),8,4,2,0) && 
								(mimeType.equals("image/tiff")  || //$NON-NLS-1$
										mimeType.equals("image/tif")    || //$NON-NLS-1$
										mimeType.equals("image/gif")    || //$NON-NLS-1$
										mimeType.equals("image/jpg")    || //$NON-NLS-1$
										mimeType.equals("image/jpeg")   || //$NON-NLS-1$
										mimeType.equals("image/jfif")   || //$NON-NLS-1$
										mimeType.equals("image/bmp")    || //$NON-NLS-1$
										mimeType.equals("image/cals")   || //$NON-NLS-1$
										mimeType.equals("image/x-cals") || //$NON-NLS-1$
										mimeType.equals("image/png")    || //$NON-NLS-1$
										mimeType.equals("application/vnd.ibm.modcap") || //$NON-NLS-1$
										mimeType.equals("application/afp")  ||  //$NON-NLS-1$
										mimeType.equals("application/line")  || //$NON-NLS-1$
										mimeType.equals("text/plain")   || //$NON-NLS-1$
										mimeType.equals("image/pcx")    || //$NON-NLS-1$
										mimeType.equals("image/x-pcx")  || //$NON-NLS-1$
										mimeType.equals("image/dcx")    || //$NON-NLS-1$
										mimeType.equals("image/x-dcx")  || //$NON-NLS-1$
										mimeType.equals("application/dicom") ) ) {                 //$NON-NLS-1$
							docInfoMediator.setPDFConvertable(true);
		        		}
						
						this.writeJSONMediator(request, response);	
					}						
					else
					{
						Logger.logDebug(this, methodName, request, "output as: !JSON");
						String transform = request.getParameter("transform");
					    String[] docIDs = request.getParameterValues("docid");
					    
					    if (docIDs.length != 1) {
					    	Logger.logDebug(this, methodName, request, "docIds len: " + docIDs.length);
							  
						    // Get a parameter which contains the file names for all parts
						    String[] partFileNames = request.getParameterValues("parm_part_filename");
						    
						    File tempFile = FileUtil.createTempFile("ContentNavigator", ".zip");
						    String tempFileName = tempFile.getPath();
						    String responseFileName = tempFileName;
						    // Only the unique path is kept. The zip stream recreates the file at
						    // that path.
						    tempFile.delete();						 
						    ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(tempFileName));
						    tempFileToDelete.add(tempFile);
						    Logger.logDebug(this, methodName, request, "add documents to main temp zip file: " + tempFileName);					    
						    
						    Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
						
						    if ("all".equals(request.getParameter("part_number"))) { //$NON-NLS-1$
						    	partNum = -1;
						    }
						    try {
					        for (int i = 0; i < docIDs.length; i++) {
					        	// The i-th parm_part_filename value belongs to the i-th docid.
					        	String partFileName = getFileNameWithNumber((partFileNames != null && i < partFileNames.length) ? partFileNames[i] : "cmDocument", i, null);
							    item = connection.retrieveItem(docIDs[i], request, dkRetrieveOptions);
								partCount = item.getContentCount();

								if (partCount < 1)
									continue;
								
								// Unless "all" was requested, only part 0 of each document goes
								// into the combined zip. With "all", each multipart document
								// becomes a nested zip entry. partNum comes from the request
								// parameters and applies to every document.
								if (partCount == 1 || (partNum >= 0 && partCount >= 1)) {							    
									content = item.getContent(0);							
									
									String fileName = getFileName(
											request, item, content, partCount, partNum, i);							
			
					        		// entryNameMap spans the whole loop, so each entry name is
					        		// checked against the names already used in this zip.
					        		String entryName = Util.getDistinguishedFileName(fileName, entryNameMap);
									Util.addEntryToZipFile(zos, content.getDataStream(), entryName);
			        			        	
								    // The first document's name becomes the download name. For a
								    // multipart first document, the requested name is used
								    // instead.
								    if (i == 0) {
								    	// first responseFileName may be the name of the file for single file case
								       responseFileName = fileName;
 
								    }
								} else {
									// two or more parts
									// create a temporary zip file
									File multipartZipFile = createMultipartZipFile(request, item, i);
									tempFileToDelete.add(multipartZipFile);
							
									String entryName = Util.getDistinguishedFileName(partFileName + ".zip", entryNameMap);
									Util.addEntryToZipFile(zos, new FileInputStream(multipartZipFile), entryName);
									
									if (i == 0) {
										// first responseFileName is the name of the zip file for multipart case
										responseFileName = partFileName;
									}
								}
									
							}
							
						    } catch (Exception ex) {
						    	try { zos.close(); } catch (Exception closeEx) { }
						    	throw ex;
						    }
						    // Strip the extension
							int index = responseFileName.lastIndexOf('.');	
							if (index > -1) {
								responseFileName = responseFileName.substring(0, index);
							}
							
							// Must close before tempFile.length() is read so that the zip is
							// complete and the Content-Length matches the bytes sent.
							zos.close();
					        
				        	// Do not set the content type as a common browser userAgent (include Firefox) cannot tell
				        	// the difference between a zip file and a jar file.
					        // This causes Firefox to hand jar files to firefox jar plugin, which causes an error
					        response.setHeader("Content-Type", "application/octet-stream");
							response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, responseFileName + ".zip"));
					        				        
					        // the length is set to the whole zip stream length
						    Util.setResponseContentLength(response, tempFile.length());
					        
					        ServletOutputStream outputStream = response.getOutputStream();
							Util.copyStream(new FileInputStream(tempFile), outputStream, true);
					    	
				        }
					    else {					
							Logger.logDebug(this, methodName, request, "doc Id count: 1");		
							// Support PDF conversion 
							if (transform != null && transform.equals("PDF")) {//$NON-NLS-1$
								Logger.logDebug(this, methodName, request, "transform: PDF");
								
								// initialize the document services for the selected type
								CMBStreamingDocServices docServices =
									new CMBStreamingDocServices(
											new StreamingDocServicesCallbacks(request, item),
											null );
	
								CMBDocument document = null;
								InputStream	contentStream = null;
								try {
								docServices.setPreferredFormats(new String[] {"application/pdf"});
								URL contentUrl = content.getContentURL();
								contentStream = contentUrl.openStream();
								// Parts are numbered from 0, so the count needed to reach the
								// selected part is actualPartNum+1. For example, part 2 needs 3
								// parts.
								int transferCount = partCount;
								if (actualPartNum >= 0)
									transferCount = actualPartNum+1;
								Logger.logDebug(this, methodName, request, "load document from: " + contentUrl);
								document = docServices.loadDocument(contentStream,(int)content.getSize(), transferCount, content.getMimeType(), content.getMimeType(), null, null);
								
								String fileName = getFileName(request, item, content, item.getContentCount(), actualPartNum, 0);									
								
		        				//We need to return the correct extension
		            			if( fileName.lastIndexOf('.') > -1){   
		            				fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		            				fileName = fileName+".pdf";               
		            			}
								response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, fileName));
							     
								response.setContentType(document.getWriteMimeType());
	
								ServletOutputStream outputStream = response.getOutputStream();
	
								// write the document to the output stream
								document.write(outputStream);
								
								// close the OutputStream.
								outputStream.close();
								
								} finally {
								// The document is dropped, and then the services terminated, once
								// the PDF has been written and the stream closed, or on failure.
								if (document != null)
									docServices.dropDocument(document);
								docServices.terminate();
								if (contentStream != null)
									contentStream.close();
								}
								
								Logger.logDebug(this, methodName, request, "document services terminated for type: " + content.getMimeType());			
								
							}
							else {
								Logger.logDebug(this, methodName, request, "transform: !PDF");
								
								// headers with the counts of content, annotation and note log parts of the item
								response.setHeader("Part-Count", String.valueOf(item.getContentCount()));						
								response.setHeader("Annotation-Part-Count", String.valueOf(item.getAnnotationCount()));
								response.setHeader("NoteLog-Part-Count", String.valueOf(item.getNoteLogCount()));

								// Parts are 0-based, so with partCount 3 only parts 0 to 2 are
								// valid. A larger value becomes an exception, which is reported
								// through the catch block below.
								if (actualPartNum >= partCount) {
									Logger.logDebug(this, methodName, request,"Requested content part does not exist");
									throw new Exception("Requested content part does not exist");
								}
								
								// With "all", a multipart item is zipped. A single-part item with
								// "all" falls through to plain streaming of part 0.
								if (partNum == -1 && partCount != 1) {
									
									Logger.logDebug(this, methodName, request, "retrieve all parts");
									// retrieve all parts
							        /*
							         * we just zip up all the parts and return
							         */
									String partFileName = request.getParameter("parm_part_filename");
									// The download name comes from parm_part_filename, then the
									// item name, then the computed part file name.
									if (partFileName == null) {
										partFileName = item.getName();
									}
									if (partFileName != null) {
										partFileName = Util.getValidFileName(partFileName).trim();									
									}  else  if (partCount > 0) {
											partFileName = getFileName(request, item, content, partCount, actualPartNum, 0);					
									}
									
									File multipartZipFile = createMultipartZipFile(request, item, 0);
									tempFileToDelete.add(multipartZipFile);										
									
									// Do not set the content type as a common browser user agent (include Firefox) cannot tell
							        // the difference between a zip file and a jar file.
							        // This causes firefox to hand jar files to firefox jar plugin, which causes an error
							        response.setHeader("Content-Type", "application/octet-stream");
									response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, partFileName + ".zip"));
							        				        
							        // the length is set to the whole zip stream length		
								    Util.setResponseContentLength(response, multipartZipFile.length());
								    FileInputStream is = new FileInputStream(multipartZipFile);
						            ServletOutputStream outputStream = response.getOutputStream();
						            Util.copyStream(is, outputStream, true);
					
								}
								else {								
									
									Logger.logDebug(this, methodName, request, "partNum: " + actualPartNum + ", partCount: " + partCount);		
									String mimeType = content.getMimeType();
									
									Logger.logDebug(this, methodName, request, "directRetrieve: " + this.isDirectRetrieveEnabled());		
									// With direct retrieve, only the content URL is returned in a
									// header and no body is written. text/plain is always streamed
									// so that its character encoding can be set.
									if (this.isDirectRetrieveEnabled() && request.getHeader("supports-direct-retrieve") != null && !mimeType.equals("text/plain")) {
										Logger.logDebug(this, methodName, request, "direct-retrieve-url supported");
										response.setHeader("direct-retrieve-url", content.getContentURL().toString());
									}
									else {
										response.setContentType(mimeType);
							        
										String fileName = getFileName(
												request, item, content, partCount, actualPartNum, 0);	
										response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, fileName));
							        
										long length = content.getSize();
										Logger.logDebug(this, methodName, request, "content len: " + (int)length);		
										Util.setResponseContentLength(response, length);
										// Size and length are passed as int here, so values above
										// Integer.MAX_VALUE wrap.
										Util.checkDisableMimeTypeSniffing(request, response, mimeType, (int)length);
										
										partStream = content.getDataStream();
										Logger.logDebug(this, methodName, request, "inputStream obtained");				
							        
										if (mimeType.equals("text/plain")) {
									        String encoding = content.getEncoding();

											// A stored encoding sets the response charset. Only
											// when none is stored and transform=native is the
											// stream buffered.
											if ( encoding != null) {
												response.setCharacterEncoding(encoding);
												Logger.logInfo(this,methodName,request,"Character Encoding = " + encoding);
											}
											else if (transform!=null && transform.equals("native")) {
												// Buffer the stream for transform=native
												if (!(partStream instanceof BufferedInputStream)) {
													partStream = new BufferedInputStream(partStream);
												}
											}
										}
							        
										// A zero-length part sends headers only, with no body.
										if (length > 0) {
											ServletOutputStream outputStream = response.getOutputStream();			            
											Logger.logDebug(this, methodName, request, "copy partStream to outputStream");			            
											Util.copyStream(partStream, outputStream, true);
										    Logger.logDebug(this, methodName, request, "copy streams completed");
							        	}
									}
								}
							}						
						}
					}
				}
			} catch (Exception e) {
				// Client disconnects are matched by class-name suffix, so container-specific
				// exception classes need no import. They are logged at info level only, with no
				// error response.
				if (e.getClass().getName().endsWith("ClosedConnectionException") || e.getClass().getName().endsWith("ClientAbortException")) {
					Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");
				}
				else {
					this.logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);
		
					// check if the exception is CM Password expired
					if (e instanceof DKException && ((DKException)e).getErrorId()==7161) {
				        Logger.logDebug(this, methodName, request, "WARNING!!! The exception message may provide misleading reason: Password expired; actually, the real reason is");
				        Logger.logDebug(this, methodName, request, "WARNING!!! the validation information stored on the library server and resource manager are not synchronized.");
				        Logger.logDebug(this, methodName, request, "WARNING!!! The system administrator need to resynchronize the encryption key to resolve the problem.");
		            }
		
					// For JSON output, the error is recorded on the mediator instead of being sent
					// as an HTTP error.
					if ((altOutput != null) && (altOutput.equals("JSON"))) { //$NON-NLS-1$
						docInfoMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
					}
							
					else { 
						// return exception
						try {
							String message = resources.getMessage(request.getLocale(), "error.exception.general", new Object[]{e.getMessage()});
							response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
						}
						catch(Exception ex) {
							Logger.logError(this, methodName, request,"Secondary error sending error response. Error= " + ex );
						}
					}
				}
			} 
			finally {
				// Runs on success and failure alike. A temp zip that cannot be deleted now, for
				// example while a stream still has it open, is scheduled for deletion at JVM exit.
				for (File tempFile : tempFileToDelete) {
					boolean ifDelete = tempFile.delete();
					if (ifDelete == false) {
						if (tempFile.exists()) {
							tempFile.deleteOnExit();
						}
					}
				}
			}
		}// end synchronization

		// The counter is stopped only after the lock is released and temp files are cleaned up.
		if (counter!=null) {
		    counter.stop();
		}
		
        Logger.logExit(this,methodName,request);
	}
	
	public File createMultipartZipFile(HttpServletRequest request, CMItem item, int docNum) throws Exception{
		return createMultipartZipFile(request, item, docNum, null);
	}
	/**
	 * Zip up a multipart document into one zip file
	 * @param request
	 * @param item
	 * @return
	 * @throws Exception
	 */
	public File createMultipartZipFile(HttpServletRequest request, CMItem item, int docNum, BaseCancelListener bcl) throws Exception{
		final String methodName = "createMultipartZipFile";
		Logger.logEntry(this,methodName,request);
		
		File tempZipFile = null;
		tempZipFile = FileUtil.createTempFile("ContentNavigator", ".zip");
	    String tempZipFileName = tempZipFile.getPath();
	    tempZipFile.delete();	 
	    Logger.logDebug(this, methodName, request, "create temp zip file: " + tempZipFileName);					    
	    ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(tempZipFileName));
	    
	    int partCount = item.getContentCount();

	    Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
	
	    // The cancel listener is checked before each part. Cancelling still closes and returns the
	    // zip with the parts added so far.
	    for (int i = 0; i < partCount && (bcl == null || !bcl.isCancelled()); i++) { 
	    	CMObject part = item.getContent(i);
						 
	    	String fileName = getFileName(
					request, item, part, partCount, i, docNum);
	
	    	String entryName = Util.getDistinguishedFileName(fileName, entryNameMap);
			
			// Add entry to generated zip file			
			Logger.logDebug(this, methodName, request, "adding to temp zip file: " + fileName);					    
			Util.addEntryToZipFile(zos, part.getDataStream(), entryName);

		}
		
		zos.close();
	    
	    tempZipFile = new File(tempZipFileName);
		 Logger.logExit(this,methodName,request);
		return tempZipFile;
	}
	
	/**
	 * Method will obtain a file name for a CMObject.  Typically the
	 * getOriginalFileName will be used.  However, in the case the file name is not supplied in the object model,
	 * the file names passed in the request or the item name are used.
	 * 
	 * @param request The servlet request
	 * @param item the item
	 * @param part the specified part
	 * @param partCount the number of parts
	 * @param partNum The current part number
	 * @param docNum The document number
	 * @return the file name of the part
	 * @throws Exception throws exception if exception encountered
	 */
	public String getFileName(HttpServletRequest request, CMItem item, CMObject part, int partCount, int partNum, int docNum) throws Exception {
		String fileName = null;		
		// GET Original File name
		fileName= part.getOriginalFileName();
	
		// The default extension comes from the part's MIME type. It may be replaced when the
		// requested name already ends in another extension mapped to the same type.
		String fileNameExt = "." + MimeTypeUtil.getExtFromMimeType(part.getMimeType());
		
		// The original file name is only used if usePartFileName is on.
		if ((fileName == null || fileName.isEmpty()) || usePartFileName == false) {
			fileName = null;
			// Get the file names from the request parameters.
			
			if( this.fileNameList == null){
				this.fileNameList = request.getParameterValues("parm_part_filename");
						
				// put the filename on now, and track all of them.
				if( this.fileNameList == null){
					 this.fileNameList = new String[docNum+1];
				}
			}
			if (this.fileNameList.length <= docNum) {
				this.fileNameList = Arrays.copyOf(this.fileNameList, docNum + 1);
			}
			
			if ( this.fileNameList != null){
				// An entry is used only if it exists for this docNum and is non-empty. It is
				// rewritten in place as cleaned and de-duplicated, so later documents compare
				// against the final names.
				if (this.fileNameList[docNum] != null && this.fileNameList[docNum] != null && !this.fileNameList[docNum].isEmpty()) {
					// scan for invalid characters
					this.fileNameList[docNum] = Util.getValidFileName(this.fileNameList[docNum]).trim(); 			
					// Search for file name extension
					fileNameExt = checkFileExtensionWithFileName(this.fileNameList[docNum], part.getMimeType(), fileNameExt);
					// Search for the duplicate document name
					this.fileNameList[docNum] = getFileNameWithNumber(this.fileNameList[docNum], docNum, fileNameExt);
					// If there are more than one document and there is more than one part 
					// in a document, then return the unique filename with the portion number
					fileName = this.fileNameList[docNum];
					// Multipart documents get a part suffix, for example "name-002" for part 1.
					if (partCount > 1) {
						fileName = fileName + "-" + this.getPartNumberForName(partNum);
					}	
				}
			}
			
			if ( fileName == null || fileName.isEmpty()) {
				// if there is no file name, use the document name.
				String itemName = item.getName();
				if (itemName != null && !itemName.isEmpty()){
					// scan for invalid characters
					itemName = Util.getValidFileName(itemName).trim(); 
					fileName = itemName;
				}
				else {
					fileName = "cmDocument";
				}
				// Search for the duplicate document name
				this.fileNameList[docNum] = getFileNameWithNumber(fileName, docNum, fileNameExt);
				// If there are more than one document and there is more than one part 
				// in a document, then return the unique filename with the portion number
				fileName = this.fileNameList[docNum];
				if (partCount > 1) {
					fileName = fileName + "-" + this.getPartNumberForName(partNum);
				}
			}
		}
		else {
			// strip any directory path from the original file name
			int lastDirChar = fileName.lastIndexOf('\\');
			if (lastDirChar != -1) {
				fileName = fileName.substring(lastDirChar + 1);
			}
			lastDirChar = fileName.lastIndexOf('/');
			if (lastDirChar != -1) {
				fileName = fileName.substring(lastDirChar + 1);
			}
		}
		// Appends the extension unless already present: "a" with ".pdf" becomes "a.pdf", and
		// "a.pdf" stays the same.
		if (!fileName.endsWith(fileNameExt)) {
			fileName += fileNameExt;
		}
		return fileName;
	}
	
	/**
	 * Method will search the file name and file extension to figure if the mime type corresponds.
	 * The mime type is not a one to one mapping.
	 * 
	 * @param fileName The name of the file
	 * @param mimeType The stored mimeType
	 * @param currentExternsion the extension to return if none matches
	 * @return the updated extension
	 */
	private String checkFileExtensionWithFileName(String fileName, String mimeType, String currentExternsion) {
		// One MIME type can map to several extensions. The first one that the name ends with,
		// ignoring case, is returned in its listed spelling, for example ".jpeg" for "photo.JPEG".
		String[] mimeTypes = MimeTypeUtil.getExtensionsFromMimeType(mimeType);
		if (mimeTypes != null) {
			for (int i = 0; i < mimeTypes.length; i++) {
				if (fileName.toLowerCase().endsWith(mimeTypes[i].toLowerCase())) {
					return "." + mimeTypes[i];
				}
			}
		}
		return currentExternsion;
	}

	/**
	 * Method will get part number for use in a file name.  The first part gets no number,
	 * later parts are padded to three digits.
	 * 
	 * @param num the part number
	 * @return the part number in String format
	 */
	private String getPartNumberForName(int num) {
		
		// The number shown is one more than the index. Index 0 gives "001", 1 gives "002", 9 gives
		// "010", and 99 gives "100".
		String result = "";
		int nameNum = num + 1;
		
		if (nameNum > 99)
		{
			result = "" + nameNum;
		}
		else if (nameNum > 9)
		{
			result = "0" + nameNum;
		}
		else if (nameNum > 0)
		{
			result = "00" + nameNum;
		}

		return result;
	}

	/**
	 * Method will append a number at the end of the file name if one exists.
	 * 
	 * @param fileName The name of the file
	 * @param docNum the document number
	 * @param fileNameExt the file extension
	 * @return return the new file name
	 */
	String getFileNameWithNumber(String fileName, int docNum, String fileNameExt) {
		
		// Checks the name against the names already stored for earlier documents (indexes 0 to
		// docNum-1), ignoring case, and tries suffixes -1, -2, and so on. With n distinct earlier
		// names, the original plus n suffixes give n+1 candidates, so one of them must be free and
		// n tries are enough. For example, if earlier names are {"a.pdf"} and this one is "a.pdf"
		// with ".pdf", the result is "a-1.pdf". Earlier entries that are missing or null are skipped.
		String result = fileName;

		if (this.fileNameList != null) {			
			// We will put the file names of the previous documents to a HashSet to check for duplicates
			Set<String> fileNameSet = new HashSet<String>();
			//We do not check the current one.
			for (int i = 0; i < docNum && i < this.fileNameList.length; i++) {
				if (this.fileNameList[i] != null)
					fileNameSet.add(this.fileNameList[i].toLowerCase());
			}
			for (int i = 1; i <= fileNameSet.size(); i++) {
				if (fileNameSet.contains(result.toLowerCase())) {
					if(fileNameExt != null && result.toLowerCase().endsWith(fileNameExt.toLowerCase())){
						result = result.substring(0,result.toLowerCase().indexOf(fileNameExt.toLowerCase())) +  "-" + i + fileNameExt;
					} else {
						// Without a matching extension the suffix goes on the unchanged input
						// name, so each try replaces the previous one instead of stacking: "a-1",
						// then "a-2".
						result  = fileName + "-" + i;						
					}
				} else {
					break;
				}
			}
		}
		return result;
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName){
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
        String pid = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);	
		String partNumber = request.getParameter("part_number");
        Logger.logDebug(this, methodName, request, "Request Parameter: part_number = " + partNumber);
  		String transform = request.getParameter("transform");
  		Logger.logDebug(this, methodName, request, "Request Parameter: transform = " + transform);
		String altOutput = request.getParameter("alt_output");
  		Logger.logDebug(this, methodName, request, "Request Parameter: altOutput = " + altOutput);
	}

	private class StreamingDocServicesCallbacks extends CMBStreamingDocServicesCallbacks {
		
		HttpServletRequest request;
		
		CMItem item;
		
		public StreamingDocServicesCallbacks(HttpServletRequest request, CMItem item) {
			super();
			this.request = request;
			this.item = item;
		}

		/**
		 * Returns null if the part cannot be opened, after logging the error. The part's MIME type
		 * is appended to outMimeType for the caller.
		 */
		public InputStream getPart(CMBDocument document, int partNumber, StringBuffer outMimeType){
			
			final String methodName = "getPart";
			try {		
			
				CMObject content =  item.getContent(partNumber);
				URL contentUrl = content.getContentURL();	
				InputStream	contentStream = contentUrl.openStream();
				outMimeType.append(content.getMimeType());
				Logger.logDebug(this, methodName, request, "load document from: " + contentUrl);
				return contentStream;
			} catch (Exception e) {
				Logger.logError(this,methodName,request,e);
				return null;
			}		
		}

	    public boolean traceEnabled() {
	    	return Logger.isDebugLogged();
	    }

	    public void trace(String message){
			 Logger.logDebug(this,"trace",request,message);
	    }			
	}
	
}
