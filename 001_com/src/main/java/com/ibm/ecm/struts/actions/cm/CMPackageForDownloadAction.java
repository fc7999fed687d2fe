/*
 * Packages the content of one or more repository documents into a zip file on the server, adds
 * that file to the content cache through CachedResourceManagerSessionBean, and returns the cache
 * id as DocumentInfoMediator JSON. With several docid values each document becomes one entry of a
 * single zip: its lone content part as is, or a nested zip from createMultipartZipFile when it has
 * more parts. With one docid, createMultipartZipFile alone builds the zip. Temp files are
 * collected and deleted in a finally block, and a BaseCancelListener can stop the work before
 * caching.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.CachedResourceManagerSessionBean;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.Util;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.struts.util.MessageResources;

/**
 * CMPackageForDownloadAction packages the item in a zip file and stores it
 * on the server.
 */
public class CMPackageForDownloadAction extends CMGetDocumentAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Example DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corporation";
	
	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception 
	{
		String methodName = "executeAction"; //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);

		String repositoryId = request.getParameter("repositoryId");

		// start performance monitoring
		PchUserMonitoringCounter counter = null;
		// The counter is created only for a non-empty repositoryId and is stopped after the
		// synchronized block only if it exists.
		if (repositoryId != null && repositoryId.length() > 0) {
			counter = new PchUserMonitoringCounter(repositoryId, PCHCounters.DOWNLOAD);
			counter.start();
		}

		MessageResources resources = getResources(request);
		DocumentInfoMediator docInfoMediator = (DocumentInfoMediator) getMediator(request);

		BaseCancelListener bcl = BaseCancelListener.get(request);
		
		DKDatastoreICM dsICM;
		dsICM = getDataStore(request);
		// Retrieval and zipping run while holding the datastore object, so other requests
		// synchronizing on the same datastore wait.
		synchronized (dsICM) {
			// Every temp file created below is recorded here so the finally block can remove it
			// whatever the outcome.
			ArrayList<File> tempFileToDelete = new ArrayList<File>();
			try {
				CMConnection connection = getConnection(request);

				// Get the item information. Get all parts in case we have to package them
				String pid = request.getParameter("docid");
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.partsList(true);
				dkRetrieveOptions.partsAttributes(true);
				// getParameter returns the first docid, so this is the first document; the
				// multiple-document branch retrieves each item again.
				CMItem item = connection.retrieveItem(pid, request, dkRetrieveOptions);
				
				// partNum stays 0, so the bounds check in the single-document branch only asks
				// whether the item has any content part.
				int partNum = 0;

				String partFileName = null;

				String[] docIDs = request.getParameterValues("docid");
				// Any count other than one takes the zip-of-documents branch.
				if ( docIDs.length != 1 ) {
					// MULTIPLE
					Logger.logDebug(this, methodName, request, "docIds len: " + docIDs.length);
					
					String[] partFileNames = request.getParameterValues("parm_part_filename");

					File tempFile = FileUtil.createTempFile("ContentNavigator", ".zip");
					String tempFileName = tempFile.getPath();
					// make sure file does not exist, createTempFile creates the file, we do not want that
					String responseFileName = tempFileName;
					tempFile.delete();
					ZipArchiveOutputStream zos =
						new ZipArchiveOutputStream( new FileOutputStream(tempFileName));
					tempFileToDelete.add(tempFile);
					
					Logger.logDebug(this, methodName, request, "add documents to main temp zip file: " + tempFileName);
					
					// Shared across the loop and passed with each single-part entry name, so the
					// name chosen for an entry can take earlier entries into account.
					Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
					
					try {
					// Cancellation is checked before each document; stopping early still closes
					// the zip in the finally below, and the cache step is skipped.
					for (int i = 0; i < docIDs.length && !bcl.isCancelled(); i++) {
						
						// When parm_part_filename is absent or has fewer values than docid,
						// "cmDocument" is the base name given to getFileNameWithNumber along with
						// the document's index.
						partFileName = getFileNameWithNumber((partFileNames != null && i < partFileNames.length) ? partFileNames[i] : "cmDocument", i, null);
						item = connection.retrieveItem(docIDs[i], request, dkRetrieveOptions);
						int partCount = item.getContentCount();
						// empty zip file
						if ( partCount < 1 ) {
							// A document with no content part adds no entry to the zip.
							continue;
						} else if ( partCount == 1 ) {
							int baseContentPartNumber = item.getBaseContentPartNumber();
							CMObject part = item.getContent(baseContentPartNumber);
							String fileName = getFileName(request, item, part, partCount, baseContentPartNumber,i);
							String zipEntryName = Util.getDistinguishedFileName(fileName, entryNameMap);
							Util.addEntryToZipFile(zos, part.getDataStream(), zipEntryName);
							if ( i == 0 ) {
								responseFileName = fileName;
							}
							
						} else {
							// Items with more than one part become a nested zip named partFileName
							// plus .zip; that name is not passed through getDistinguishedFileName.
							File multipartZipFile = createMultipartZipFile(request, item, i);
							tempFileToDelete.add(multipartZipFile);
							String zipEntryName = partFileName + ".zip";
							Util.addEntryToZipFile(zos, new FileInputStream(multipartZipFile), zipEntryName);
							if ( i == 0 ) {
								responseFileName = partFileName;
							}
						}
						
					}

					// generate default file name
					int index = responseFileName.lastIndexOf('.');
					// Only the last extension is stripped, so report.final.pdf becomes
					// report.final and is cached as report.final.zip; a name without a dot is kept
					// whole.
					if ( index > -1 ) {
						responseFileName = responseFileName.substring(0,index);
					}
					
					} finally {
						// Closing here releases the output file before the temp files are deleted,
						// even when retrieval fails mid-loop.
						zos.close();
					}
					
					// When cancelled, nothing is cached and no JSON is written.
					if ( !bcl.isCancelled() ) {
						
						String cacheId =
							CachedResourceManagerSessionBean.addContentToCache(request, tempFile, "application/zip", responseFileName + ".zip");
						// add the cacheId info into mediator package and return JSON
						docInfoMediator.setPackagedContentCacheId(cacheId);
						docInfoMediator.writeJSONResponse(request, response);
	
					}

				} else {

					Logger.logDebug(this, methodName, request, "doc Id count: 1");
					// The count headers are set before the part check below, so they are set even
					// for an item that then fails it.
					response.setHeader("Part-Count", String.valueOf(item.getContentCount()));
					response.setHeader("Annotation-Part-Count", String.valueOf(item.getAnnotationCount()));
					response.setHeader("NoteLog-Part-Count", String.valueOf(item.getNoteLogCount()));
					
					int partCount =  item.getContentCount();
					
					// check if requested part is out of bounds
					if (partNum < partCount) {
						
						Logger.logDebug(this, methodName, request, "retrieve all parts");
						
						partFileName = request.getParameter("parm_part_filename");
						// The name falls back from parm_part_filename to the item name and is then
						// made valid and trimmed; only when both are null is it built by
						// getFileName from the base content part, and partCount is always positive
						// inside this branch.
						if ( partFileName == null ) {
							partFileName = item.getName();
						}
						if ( partFileName != null ) {
							partFileName = Util.getValidFileName(partFileName).trim();
						
						} else if ( partCount > 0 ) {
							// generate default file name
							// file name is based on first part
							int baseContentPartNumber = item.getBaseContentPartNumber();
							partFileName = getFileName(request, item, item.getContent(baseContentPartNumber), partCount, 
									baseContentPartNumber, 0);
						}
						
						File multipartZipFile = createMultipartZipFile(request, item, 0);
						tempFileToDelete.add(multipartZipFile);
						if ( !bcl.isCancelled() ) {
							String cacheId = CachedResourceManagerSessionBean.addContentToCache(request, multipartZipFile, "application/zip", partFileName + ".zip");
							Logger.logDebug(this,methodName, request, "cache Id: " + cacheId);
							docInfoMediator.setPackagedContentCacheId(cacheId);
							docInfoMediator.writeJSONResponse(request, response);

						}

						
					} else {
						// Part does not exist
						Logger.logDebug(this, methodName, request, "Requested content part does not exist");
						// Reached only for an item with no content part; the catch below turns it
						// into a 500 error response.
						throw new Exception("Requested content part does not exist");
					}
				}

			} catch (Exception e) {
				// Only log if the error is NOT caused by client abort
				if (e.getClass().getName().endsWith("ClosedConnectionException") || 
					e.getClass().getName().endsWith("ClientAbortException"))
				{
					// Client disconnects are matched by class-name suffix and only logged at info
					// level, with no error response sent.
					Logger.logInfo(this, methodName, request,
							"Client closed connection before reading entire response"); 
				} else {
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);
					if (e instanceof DKException && ((DKException) e).getErrorId() == 7161) {
						Logger.logDebug(this, methodName, request, "WARNING!!! The exception message may provide misleading reason: Password expired; actually, the real reason is");
						Logger.logDebug(this, methodName, request, "WARNING!!! the validation information stored on the library server and resource manager are not synchronized.");
						Logger.logDebug(this, methodName, request, "WARNING!!! The system administrator need to resynchronize the encryption key to resolve the problem.");
					}
					// The localized error.exception.general message, filled with the exception
					// message, is sent as HTTP 500; if sending fails, for example because the
					// response is already committed, that failure is only logged.
					try {
						String message = resources
							.getMessage(request.getLocale(),
								"error.exception.general", //$NON-NLS-1$
								new Object[] { e.getMessage() });
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
					}
					catch (Exception ex) {
						Logger.logError(this, methodName, request,
								"Secondary error sending error response. Error= " + ex); //$NON-NLS-1$
					}
				}
			} finally {
				for ( File tempFile : tempFileToDelete ) {
					boolean ifDelete = tempFile.delete();
					if ( !ifDelete && tempFile.exists() ) {
						// A file that cannot be deleted now but still exists is scheduled for
						// deletion when the JVM exits.
						tempFile.deleteOnExit();
					}
				}
			}
		}
		
		// stop performance monitoring
		if (counter != null) {
			// Exceptions inside the synchronized block are caught there, so the counter is stopped
			// after success and after handled failures alike.
			counter.stop();
		}

		Logger.logExit(this, methodName, request);
	}
	
}
