package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.VideoUtil;
import com.ibm.ecm.util.cache.ItemContentMetadataCache;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class CMGetVideoAction extends CMBaseAction {


	private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor " +
	"Example Vendor DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
	"Example Vendor DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
	"Example Vendor DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "+
	"(c) Copyright Example Vendor 2004, 2006.  All Rights Reserved. " +
	"US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA " +
	"ADP Schedule Contract with Example Vendor";
	private String fileNameList[];
	
	
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Create a PchUserMonitoringCounter and start it; it is stopped when the
		// request has been handled.
		String repositoryId = request.getParameter("repositoryId");
		PchUserMonitoringCounter counter = null;
		if (repositoryId != null && repositoryId.length() > 0) {
			counter = new PchUserMonitoringCounter(repositoryId, PCHCounters.DOWNLOAD);
			counter.start();
		}

		//If this is not a range request, the contentRange start and end values are 
		//initialized to 0 (value does not matter). Otherwise, the start and end values
		//follow the range spec.
		VideoUtil.ContentRange contentRange = VideoUtil.getRequestContentRange(request);
		DKDatastoreICM dsICM = super.getDataStore(request);
        synchronized (dsICM) {
            try {
                CMConnection connection = super.getConnection(request);
                String pid = request.getParameter("docid");
                String requestedDocId = pid;

                // Handle a HEAD request. If the last modified date of the content
				// is already cached, only that date is returned.
				boolean headRequest = "HEAD".equals(request.getMethod());
				if (headRequest) {
					long lastModified = ItemContentMetadataCache.get (requestedDocId).getLastModified();
					if(lastModified > 0L){
						response.setDateHeader("Last-Modified", lastModified);
						
						// Stop monitoring counter if one was started
						if (counter != null) {
							counter.stop();
						}
						
						// Don't need to log FDC because there was no exception
						return;
					}
				}
                

				String version = request.getParameter("version");
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
				.createInstance(connection.getDatastore());
		        dkRetrieveOptions.baseAttributes(true);
		        dkRetrieveOptions.partsList(true);
		        dkRetrieveOptions.partsAttributes(true);
		        dkRetrieveOptions.resourceContent(true);
		        //If the current or released version is requested, retrieve the latest version.
		        if(version != null && (version.isEmpty() || version.equalsIgnoreCase("current") 
		        		|| version.equalsIgnoreCase("released") || version.equalsIgnoreCase("0")))
		        {
		        	dkRetrieveOptions.functionVersionLatest(true);
		        }
		        int commaIndex = pid.indexOf(",");
		        if (commaIndex > 0) {
		            pid = pid.substring(0, commaIndex);
		        }
		        CMItem item = connection.retrieveItem(pid, request, dkRetrieveOptions);
		        
				int partNum = 0;
				int partCount = item.getContentCount();
		        if (partCount > 1)
		        {
		        	partNum = VideoUtil.getStreamElement(request, partCount);
		        	Logger.logDebug(this, methodName, request, "dash found and element is " + partNum);
		        }
		        String[] docIDs = request.getParameterValues("docid");

                if (docIDs.length == 1) {
                	Logger.logDebug(this, methodName, request, "doc Id count: 1");

                    // Set the part count headers
                    response.setHeader("Part-Count", String.valueOf(item.getContentCount()));
                    response.setHeader("Annotation-Part-Count", String.valueOf(item.getAnnotationCount()));
                    response.setHeader("NoteLog-Part-Count", String.valueOf(item.getNoteLogCount()));
                    

                    /* It is possible to have a part number refer to a note log or annotation
                     * part but this action does not allow it. */
                    if (partNum >= partCount)
                    {
                        Logger.logDebug(this, methodName, request, "Requested content part does not exist");
                        throw new Exception("Requested content part does not exist");
                    }
                   
	                    // Make sure part number requested is a regular content part
	                    // of the item, and not a note log, annotation, or RM ITD
	                    if (partNum != -1 || partCount == 1)
	                    {
	                    // Use the draft content of the item when it is newer
	                    CMObject baseContent = item.getContent(partNum);
	                    if(item.isAttr("clbICMDraft")){
	                    	baseContent = getDraftContent(request, connection, item,
							baseContent, dkRetrieveOptions);
	                    }	                    
	                    Logger.logDebug(this, methodName, request, 
	                    		"partNum: " + partNum + 
	                    		", partCount: " + partCount);	                      
	                  
	                    

	                    String fileName = getFileName(request, item, baseContent,
								partCount, partNum, 0);
						Logger.logDebug(this, methodName, request, "fileName: "
								+ fileName);

	                    // Set the response content type
	                    response.setContentType(baseContent.getMimeType());

	                    Long contentSize = baseContent.getSize();
	                    Logger
	                    .logDebug(this, methodName, request, "content len: "
	                    		+ contentSize.intValue());

	                    // Set response header for last modified date
	                    
	                    Timestamp timestamp = baseContent.getLastChangedTimestamp();
	                    long lastModified = timestamp.getTime();

	                    response.setDateHeader("Last-Modified", lastModified);
						ItemContentMetadataCache.get (requestedDocId).setLastModified(lastModified);

	                    // Only add Etag header when the content length is greater than 0
	                    boolean sendContent = contentSize > 0;
	                    if (sendContent) {
	                    	sendContent = setETagAndCheckIfNoneMatch(request,
									response,
									item.getItemIdString(),
									partNum, fileName, timestamp);

							if (sendContent) {
								// If this is a HEAD request, then don't
								// send the content.
								sendContent = !headRequest;
							} else {
								// If the e-tag matches then stop now.
								response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
							}					
							
							// sendContent may have changed so check again
							if (sendContent) {
								InputStream inputStream = null;
								contentRange.setContentLength(contentSize.longValue());
								// Without a requested end, send at most about one million bytes
								if(contentRange.getEnd()==0){								
									long endValue = contentSize.longValue()-1;
									long calculatedEndValue = contentRange.getStart() +(1000* 1000);
									contentRange.setEnd(Math.min(endValue,calculatedEndValue));
								}
								inputStream = this.getInputStream(connection.getDatastore(), (DKLobICM) baseContent.getXDO(),contentRange);
								
								Logger.logDebug(this, methodName, request,
										"inputStream obtained");
								if (inputStream != null) {
									//To send partial end of the stream, set "Content-Range" rather than "Content-Length"
									VideoUtil.setStreamingVideoHeaders(request, response, contentRange, fileName);
									VideoUtil.writeStream(response, inputStream);
								}
							}
						}
	                    }
	                }
            }

            catch (Exception e) {
                // If the client closed the connection, we want to log a one liner
                // instead of the exception.
                if (e.getClass().getName().endsWith("ClosedConnectionException") || e.getClass().getName().endsWith("ClientAbortException")) {
                    Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");
                }
                else {
                    logFDC(request, response, null, methodName);
                    Logger.logError(this, methodName, request, e);
                    if (!response.isCommitted())
                    	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    if (e instanceof DKException) {
                        DKException dke = (DKException)e;
                        if (dke.getErrorId() == 7161)
                        {
                        	Logger.logDebug(this, methodName, request, "WARNING!!! The exception message may provide misleading reason: Password expired; actually, the real reason is");
                        	Logger.logDebug(this, methodName, request, "WARNING!!! the validation information stored on the library server and resource manager are not synchronized.");
                        	Logger.logDebug(this, methodName, request, "WARNING!!! The system administrator needs to resynchronize the encryption key to resolve the problem.");
                        }
                    }  
                }
            }
        } // end synchronized(dsICM)

		// Stop the counter if it was started
		if (counter != null) {
			counter.stop();
		}
		
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Set the e-Tag of an HTTP response if it appropriate to do so for optimal
	 * caching and check the request headers to see whether this file has been
	 * cached.
	 * 
	 * @param request
	 *            The HTTP request.
	 * @param response
	 *            The HTTP response.
	 * @param id
	 *            Item id for which the e-Tag needs to be set
	 * @param partNumber
	 *            The part number for which the e-Tag needs to be set
	 * @param fileName
	 *            Part file name
	 * @param lastModified
	 *            The date when this part has last been modified.
	 * @return <code>true</code> if the file request has NOT been cached and
	 *         <code>false</code> otherwise.
	 */
	private boolean setETagAndCheckIfNoneMatch(HttpServletRequest request, HttpServletResponse response, String id, int partNumber, String fileName,
			Timestamp lastModified) {
		boolean noneMatch = true;

		if (lastModified != null) {
			String lastModifiedString = DateUtil.getISODateString(
					lastModified, true);
			String hexDigest = Base64.encodeBase64String(DigestUtils.sha256(id + "." + partNumber + "." + fileName
					+ "." + lastModifiedString)).trim();
			response.setHeader("ETag", hexDigest);

			String ifNoneMatchHeaders = request.getHeader("If-None-Match");
			noneMatch = (ifNoneMatchHeaders == null || !ifNoneMatchHeaders.equals(hexDigest));
		}
		return noneMatch;
	}
	
	public static InputStream getInputStream(DKDatastoreICM ds, DKLobICM lob, VideoUtil.ContentRange contentRange) throws Exception
	{
		DKRetrieveOptionsICM dkRetrieveOptions = 
				DKRetrieveOptionsICM.createInstance(ds);
		dkRetrieveOptions.resourceContent(true);
    	dkRetrieveOptions.behaviorSkipResourceAttrRefresh(true);
    	dkRetrieveOptions.behaviorSkipExistenceCheck(true);
		return lob.getInputStream(
                dkRetrieveOptions.dkNVPair(), contentRange.getStart(),contentRange.getResponseLength());

	}


	public String getFileName(HttpServletRequest request, CMItem item, CMObject part, int partCount, int partNum, int docNum)
			throws Exception {
		final String methodName = "getFileName";
		Logger.logEntry(this, methodName, request);

		String fileName = part.getOriginalFileName();

		Logger.logDebug(this, methodName, request, "fileName parameter: "
				+ fileName);

		String contentType = part.getMimeType();

		Logger.logDebug(this, methodName, request,
				"Content Type of part: " + contentType);

		if (fileName == null || fileName.isEmpty() || !usePartFileName) {
			Logger
					.logDebug(
							this,
							methodName,
							request,
							"!(fileName != null && !fileName.isEmpty() && usePartFileName)");

		
			fileName = null;

			if (fileNameList == null) {
				Logger.logDebug(this, methodName, request,
						"fileNameList == null. Getting from request.");
				fileNameList = request.getParameterValues("parm_part_filename");
			}

			if (fileNameList == null) {
				Logger.logDebug(this, methodName, request,
						"fileNameList == null. Creating from docNum.");
				fileNameList = new String[docNum + 1];
			}

			String fileNameExt = "."
					+ MimeTypeUtil.getExtFromMimeType(contentType);

			Logger.logDebug(this, methodName, request,
					"Extension returned from MimeTypeUtil.getExtFromMimeType: "
							+ fileNameExt);

			if (fileNameList.length > docNum && fileNameList[docNum] != null
					&& !fileNameList[docNum].isEmpty()) {
				Logger.logDebug(this, methodName, request,
						"fileNameList requested for document.");

				fileNameList[docNum] = Util
						.getValidFileName(fileNameList[docNum]).trim();
				Logger.logDebug(this, methodName, request,
						"Valid file name is: " + fileNameList[docNum]);

				fileNameExt = checkFileExtensionWithFileName(
						fileNameList[docNum], contentType, fileNameExt);
				Logger.logDebug(this, methodName, request,
						"fileNameExt is: " + fileNameExt);

				fileNameList[docNum] = getFileNameWithNumber(
						fileNameList[docNum], docNum, fileNameExt);
				fileName = fileNameList[docNum];

				if (partCount > 1) {
					fileName = fileName + "-"
							+ getPartNumberForName(partNum);
				}

				Logger.logDebug(this, methodName, request,
						"fileName after modifications: " + fileName);
			}

			if (fileName == null || fileName.isEmpty()) {
				Logger.logDebug(this, methodName, request,
						"fileName not empty");

				String itemName = item.getName();
				fileName = (itemName == null || itemName.isEmpty()) ? "cmDocument"
						: Util.getValidFileName(itemName).trim();
				fileName = getFileNameWithNumber(fileName, docNum,
						fileNameExt);

				fileNameList[docNum] = fileName;

				if (partCount > 1) {
					fileName = fileName + "-"
							+ getPartNumberForName(partNum);
				}

				Logger.logDebug(this, methodName, request,
						"fileName not empty -- after modifications: "
								+ fileName);
			}
		} else {
			Logger.logDebug(this, methodName, request,
					"fileName != null && !fileName.isEmpty() && usePartFileName");

			// Strip any directory from the original file name.
			int lastDirChar = fileName.lastIndexOf('\\');
			if (lastDirChar != -1) {
				Logger.logDebug(this, methodName, request,
						"lastDirChar == '\\'");
				fileName = fileName.substring(lastDirChar + 1);
			}

			lastDirChar = fileName.lastIndexOf('/');
			if (lastDirChar != -1) {
				Logger.logDebug(this, methodName, request,
						"lastDirChar == ''");
				fileName = fileName.substring(lastDirChar + 1);
			}

			Logger.logDebug(this, methodName, request,
					"fileName after checking for directory: " + fileName);
		}

		Logger.logDebug(this, methodName, request,
				"fileName before checking to add extension: " + fileName);

		// Ensure the file name is valid with an extension.
		if (usePartFileName) {
			fileName = Util.getValidFileNameWithExtension(fileName,
					contentType, item.getName());
		} else {
			fileName = Util.getValidFileNameWithContentTypeExtension(fileName,
					contentType, item.getMimeType(), item.getName());
		}

		Logger.logDebug(this, methodName, request,
				"Returning filename: " + fileName);
		Logger.logExit(this, methodName, request);
		return fileName;
	}
			
	
	private String checkFileExtensionWithFileName(String fileName, String mimeType,
			String currentExternsion) {
		// Check to see if extension on filename is one that matches content type.
		String[] mimeTypes = MimeTypeUtil
				.getExtensionsFromMimeType(mimeType);

		if (mimeTypes != null) {
			// Look through possible extensions for content type, if one is found, compare to file name.
			for (int i = 0; i < mimeTypes.length; i++) {
				if (fileName.toLowerCase().endsWith(
						mimeTypes[i].toLowerCase())) {
					return "." + mimeTypes[i];
				}
			}
		}
		return currentExternsion;
	}
	
	private String getPartNumberForName(int num){
		String result = "";
		 //Add 1 because array starts with 0
		 int nameNum = num + 1;
		 if ( nameNum > 99 ){
			 result = "" +  nameNum;
		 }
		 else if (nameNum > 9 ){
			 result = "0" +  nameNum;
		 }
		 else if (nameNum > 0 ){
			 result =  "00" + nameNum;
		 }
		return result;
	}
	
	private CMObject getDraftContent(HttpServletRequest request, CMConnection connection, CMItem item, 
			CMObject baseContent, DKRetrieveOptionsICM dkRetrieveOptions) 
	throws Exception  {
		
		if(item.isAttr("clbICMDraft")){
		 	DKDDO ddo = item.getDDO();	
		 	short dataIndex = ddo.dataId("ATTR", "clbICMDraft");
		 	
		 	if(dataIndex != 0){
				DKDDO ddoRef = (DKDDO) ddo.getData(dataIndex);
	            if (ddoRef != null) {
	            	ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
	            	CMItem itemRef = new CMItem(request, connection, ddoRef, null);
	            	CMObject refContent = itemRef.getContent(0);
	            	long partSize = refContent.getSize();
	
	            	if(partSize != 0 && itemRef.getLastChangedTimestamp().getTime() > item.getLastChangedTimestamp().getTime()){
	            		baseContent = refContent;
	            	}
	            }
			}
		}
		return baseContent;
	}
	/**
	 * Ensure that for each file name in a list, each subsequent file with the same name has a appended integer
	 * to differentiate it from another file with the same name in the same folder.
	 * @param fileName file name:  is just file name with or without exttension.  No directories
	 * @param docNum index into array of files in list, 0 through (n-1) where there are n file names in the list
	 * @param fileNameExt  file extension to be appended to document name
	 * @return file name, numbered if needed
	 */
	String getFileNameWithNumber(String fileName, int docNum, String fileNameExt){
		String result = fileName;
		if(fileNameList != null){
			Set<String> fileNameSet = new HashSet<String>();
			// collect the names of the files before this one in fileNameList
			for(int i=0;i<docNum;i++){
				fileNameSet.add(fileNameList[i].toLowerCase()); //$JL-I18N$
			}
			for (int i=1;(i <= fileNameSet.size() && fileNameSet.contains(result.toLowerCase())); i++){ //$JL-I18N$
				if(fileNameExt != null && result.toLowerCase().endsWith(fileNameExt.toLowerCase())){ //$JL-I18N$
					result = result.substring(0,result.toLowerCase().indexOf(fileNameExt.toLowerCase())) //$JL-I18N$
					+ "-" + i + fileNameExt;
				} else {
					result = fileName + "-" + i;
				}
			}
		}
		return result;
	}
	
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		DocumentInfoMediator docInfoMediator = (DocumentInfoMediator)getMediator(request);
		    
	    String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
	    
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);
		
		String partNumber = request.getParameter("part_number");
		Logger.logDebug(this, methodName, request, "Request Parameter: part_number = " + partNumber);
		
		String transform = request.getParameter("transform");
		Logger.logDebug(this, methodName, request, "Request Parameter: transform = " + transform);		
		
		// make sure repository id exists
		if(repositoryId == null || repositoryId.trim().length() < 1){
			docInfoMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		// make sure pid exists
		if(pid == null || pid.trim().length() < 1){
			docInfoMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		
		int commaIndex = pid == null ? -1 : pid.indexOf(",");
		if (commaIndex > 0) {
		    partNumber = pid.substring(commaIndex+1);
			pid = pid.substring(0, commaIndex);				
		}

		docInfoMediator.setDocumentId(pid);
		
		if(partNumber != null && partNumber.trim().length() >= 1 && !partNumber.equals("all")) {
    		try{
                docInfoMediator.setPartNumber(Integer.parseInt(partNumber));
            }
    		catch(NumberFormatException ne){
    			docInfoMediator.addError("error.parm.null", "part_number");
    			setRequestHasErrors(request, true);
    		}
        } else {
            partNumber = "0";
        }
		
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	
	}	
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
        DocumentInfoMediator docInfoMediator = new DocumentInfoMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", docInfoMediator);
        return docInfoMediator;   
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);

		String partNumber = request.getParameter("part_number");
		Logger.logDebug(this, methodName, request, "Request Parameter: part_number = " + partNumber);

		String transform = request.getParameter("transform");
		Logger.logDebug(this, methodName, request, "Request Parameter: transform = " + transform);

	}

	@Override
	public boolean isSecureServiceEnabled(HttpServletRequest request) {
		boolean enabled = super.isSecureServiceEnabled(request);
		if (enabled) {
			String transform = request.getParameter("transform");
			if (transform != null && transform.equals("plugin")) {
				enabled = false;
			}
		}
		return enabled;
	}

		
}
