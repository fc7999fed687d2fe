/*
 * Packages one or more OnDemand documents into a single zip file, places it in the session content
 * cache and answers with JSON carrying the cache id. executeAction reads and checks the request
 * parameters and opens a server connection. Then, while holding the server's lock, it builds a
 * virtual folder or opens a named one, recreates each hit and streams its segments and resources
 * into its own zip entry. Temporary segment files and the zip are deleted on every path, and the
 * monitoring counter is stopped on the early returns and at the end. logFDC records the request
 * parameters whenever an error response is produced.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.beans.CachedResourceManagerSessionBean;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODDocumentMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.BaseException;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODConstant;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.struts.util.MessageResources;

public class ODPackageForDownloadAction extends ODBaseAction
{	
	/**
	 * Packages the requested documents into a zip file and caches it for download
	 */
	public void executeAction(HttpServletRequest request,
							  HttpServletResponse response)
		throws Exception	
	{		
		// Passed to every Logger call so entries, exits and errors from this method can be matched
		// in the log.
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

        String repositoryId = request.getParameter("repositoryId");

        // Only created when a repositoryId is present; each early return below must stop it if it
        // is non-null.
        PchUserMonitoringCounter counter = null;
        if (repositoryId != null && repositoryId.length() > 0)
        {
        	// create counter to monitor download
			counter = new PchUserMonitoringCounter(repositoryId, PCHCounters.DOWNLOAD);
			counter.start();
        }
		ODServer server = null;
		ODFolder folder = null;
		Object synchObject = new Object();
		String mimetype = null;
		String fileExtension = "";
		String fileName = "";
		MessageResources resources = getResources(request);
        // Localized text used as the base file name for any document that has no name of its own.
        String unknownFileName = resources.getMessage(request.getLocale(), "document.location.unknown");

		//
		// Get the documents to return
		//
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);				
		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: folderName = " + folderName);		
		String documentID = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + documentID);								
		String transform = request.getParameter("transform");		
		Logger.logDebug(this, methodName, request, "Request Parameter: transform = " + transform);				
		String virtualFolder = request.getParameter("virtualFolder");
		Logger.logDebug(this, methodName, request, "Request Parameter: virtualFolder = " + virtualFolder);		
		// Only the exact lowercase "true" selects a virtual folder, whereas include_segment_info
		// goes through Boolean.valueOf, which ignores case, so "TRUE" enables it.
		boolean isVirtualFolder = virtualFolder != null && virtualFolder.equals("true");	
		String appGroupId = request.getParameter("appGroupId");
		Logger.logDebug(this, methodName, request, "Request Parameter: appGroupId = " + appGroupId);												
		String includeSegmentInfoString = request.getParameter("include_segment_info");
		boolean includeSegmentInfo = false;
		if (includeSegmentInfoString != null)
			includeSegmentInfo = Boolean.valueOf(includeSegmentInfoString).booleanValue();
		Logger.logDebug(this, methodName, request, "Request Parameter: include_segment_info = " + includeSegmentInfoString);					
		String segmentNumString = request.getParameter("segment_num");			
		int segmentNum = -1;
		if (segmentNumString != null)
		{
			try
			{
				// A non-numeric value such as "abc" throws; the counter is stopped before
				// rethrowing so the monitoring interval is closed.
				segmentNum = Integer.valueOf(segmentNumString).intValue();
			}
			catch (NumberFormatException nfe)
			{
				if (counter != null)
					counter.stop();
				throw nfe;
			}
		}
		Logger.logDebug(this, methodName, request, "Request Parameter: segment_num = " + segmentNumString);									
		//
		// Get the mediator
		//
		ODDocumentMediator documentMediator = (ODDocumentMediator) getMediator(request);
		BaseCancelListener bcl = BaseCancelListener.get(request);
		// These checks only record errors on the mediator; they do not stop the method, which goes
		// on to the connection step.
		if (repositoryId == null || repositoryId.trim().length() < 1)
			documentMediator.addError("error.parm.null", "repositoryId");
		if (folderName == null || folderName.trim().length() < 1)
			documentMediator.addError("error.parm.null", "template_name");
		if (documentID == null || documentID.trim().length() < 1)
			documentMediator.addError("error.parm.null", "docid");
		//
		// Check for valid connection
		//
		try
		{
			// On failure the mediator errors are written as JSON and the method returns without
			// touching the zip logic.
			server = getConnection(request);
		}
		catch (Exception e)
		{
			Logger.logError(this, methodName, request, e);
			documentMediator.addError("error.exception.general", e.getMessage());
			// Write the response
			writeJSONMediator(request, response);
			if (counter != null)
				counter.stop();
			return;		
		}
		//
		// Synchronize on server object if it is available
		// otherwise use an unused object
		//
		synchObject = (server == null) ? new Object() : server;
		// Holding the server as the lock keeps concurrent requests that share this ODServer from
		// using it at the same time; a fresh Object gives no exclusion.
		synchronized (synchObject)
		{
			File tmpFile = null;
			File tempZipFile = null;
			// With no repositoryId nothing is packaged; only an error is recorded on the mediator.
			if (repositoryId == null)
				documentMediator.addError("error.parm.null", "repositoryId");
			else
			{
				Logger.logDebug(this, methodName, request, "Entering code area...");
				try
				{
					//
					// Get the hits 
					//
		    		String[] documentIDs = request.getParameterValues("docid");
		    		
					// Reserve a temp file name for the zip file; the file itself is recreated by the zip stream
					tempZipFile = FileUtil.createTempFile("ContentNavigator", ".zip");

					String tempZipFileName = tempZipFile.getPath();
					
					// get original file name
					String responseFileName = tempZipFileName;
					tempZipFile.delete();
					
					ZipArchiveOutputStream zos = null;
					
					try
					{
						zos = new ZipArchiveOutputStream(new FileOutputStream(tempZipFileName));

						// Entry names are written in UTF-8 so document names with non-ASCII
						// characters keep their form inside the zip.
						zos.setEncoding("utf-8");
						
						// process documents one at a time
						// if virtual folder, build it ouselves, else open the folder
						if (isVirtualFolder && appGroupId != null)
						{
							// appGroupId must parse as a long; a bad value throws
							// NumberFormatException, which the general catch turns into an error
							// response.
							folder = server.buildFolder(Long.parseLong(appGroupId));
							Logger.logDebug(this, methodName, request, "Created virtual folder from Application Group ID: " + appGroupId);	
							Logger.logDebug(this, methodName, request, "Folder name: " + folder.getName());													    					
						}
						else
						{
							folder = this.openFolder(request, server, folderName);
							Logger.logDebug(this, methodName, request, "Opened folder: " + folderName);										
						}
						// Shared by every loop iteration, so each new entry name is made distinct
						// from all names already added to this zip.
						Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
						
						Logger.logDebug(this, methodName, request, "add documents to temp zip file: " + tempZipFileName);
						
						// The cancel listener is checked before each document, so a cancelled
						// request stops adding entries but still closes and deletes the zip.
						for (int docCount = 0; docCount < documentIDs.length && !bcl.isCancelled(); docCount++)
						{
							ODHit hit = folder.recreateHit(documentIDs[docCount]);
							// The viewer extension is preferred; only when it is null or empty is
							// an extension derived from the hit's MIME type.
							fileExtension = hit.getViewExt();
							if (fileExtension == null || fileExtension.equals(""))
							{
								fileExtension = MimeTypeUtil.getExtFromMimeType(ODUtil.getMimeType(hit));
							}
	
							fileName = hit.getDocumentName();

							Logger.logDebug(this, methodName, request, "doc number " + docCount + " hit fileName: " + fileName);
				
							if (fileName == null || fileName.length() == 0) {
								fileName = unknownFileName;
							}
                            // For example a document named "Invoice" with extension "pdf" becomes
                            // "Invoice.pdf" before it is passed to Util.getValidFileName.
                            fileName = Util.getValidFileName(fileName  + "." + fileExtension);
	
							// 
							// Several documents may share the same file name. The zip entry
							// names are made distinct so that they do not clash, while the
							// original file name is kept for the response.
							//
							boolean noException = false;
							
							String zipEntryName = Util.getDistinguishedFileName(fileName, entryNameMap);
							
							ZipArchiveEntry entry = new ZipArchiveEntry(zipEntryName);
							// Each entry is compressed rather than stored.
							entry.setMethod(ZipOutputStream.DEFLATED);
							zos.putArchiveEntry(entry);
							
							noException = true;
							
							Logger.logDebug(this, methodName, request, "add document to temp zip file: " + zipEntryName);
							
							if (noException)
							{
								// store original file name
								if (docCount == 0)
								{
									// Only the first document's name is kept, so a download of
									// "report.pdf" plus others is offered as "report.zip".
									responseFileName = fileName;
								}
								
								//
								// Stream the documents
								//
								
								//
								// Copy page 1
								//
								tmpFile = FileUtil.createTempFile("ContentNavigator", ".dat");
								// retrieve writes the first segment, with the requested transform,
								// into tmpFile; later segments are fetched separately.
								hit.retrieve(transform, tmpFile.getCanonicalPath());						
								// A hit reporting 0 segments is treated as one, so only the file
								// from retrieve is copied; with 3 segments, segment 0 comes from
								// retrieve and 1 and 2 from retrieveSegment.
								int endSegment = (hit.getNumSegments() == 0) ? 1 : hit.getNumSegments();
								// Copy pages
								InputStream tmpFileInputStream = null;
								for (int i = 0; i < endSegment && !bcl.isCancelled(); ++ i)
								{
									try
									{	
				    					//
				    					// Copy the result file for this page
				    					//
										if (i == 0)
											tmpFileInputStream = new BufferedInputStream(new FileInputStream(tmpFile));
										else
										{
											tmpFile = FileUtil.createTempFile("ContentNavigator", ".dat");
											hit.retrieveSegment(i, tmpFile.getCanonicalPath());
											tmpFileInputStream = new BufferedInputStream(new FileInputStream(tmpFile));						
										}
										// All segments of one document are appended to the same
										// open zip entry, in segment order.
										Util.copyStream(tmpFileInputStream, zos, false);
									}
									finally
									{
										// Closing and deleting here means each segment's temp file
										// is removed before the next one is fetched.
										if ( null != tmpFileInputStream )
											tmpFileInputStream.close();
										if (tmpFile != null)
											tmpFile.delete();
									}
								}
								//
								// Append resources if any
								//
								try
								{
									// Resource data, when present, is appended to the end of the
									// same entry after the segments.
									if (hit.getResourceID() != null)
									{
										byte[] documentResources = hit.getResources();
										if (documentResources != null)
										{
											zos.write(documentResources);
										}
									}
								}
								catch (ODException e)
								{
									// resources are optional; ignore failures to retrieve them
								}
								
								// Closing the entry after the resources is required before the
								// next putArchiveEntry or before the stream is closed.
								zos.closeArchiveEntry();
							}
						}
					}
					finally
					{
						if (zos != null)
						{
							// Closing writes the zip central directory; the file cannot be handed
							// to the cache until this is done.
							zos.close();
						}
					}						
					// remove extension from original file name
					int index = responseFileName.lastIndexOf('.');
					if (index > -1)
					{
						responseFileName = responseFileName.substring(0, index);
					}
					tempZipFile = new File(tempZipFileName); 
					try{
						// A cancelled request gets no cache entry and no response body, though the
						// zip is still deleted in the finally block.
						if (!bcl.isCancelled())
						{
							
							// The returned id is placed on the mediator so the JSON response tells
							// the client which cached content to fetch.
							String cacheId = CachedResourceManagerSessionBean.addContentToCache(request, tempZipFile, "application/zip", responseFileName + ".zip");
							documentMediator.setPackagedContentCacheId(cacheId);
							// Write the response
							documentMediator.writeJSONResponse(request, response);
						}
					}
					finally
					{
						if (tempZipFile != null)
						{
							// The temp zip is deleted after it is passed to the cache, whether or
							// not caching succeeded.
							tempZipFile.delete();
						}
					}										
					
				}
				catch (ODException ode)
				{
					// Write the FDC
					this.logFDC(request, response, null, methodName);
					// The error id is masked to its low 16 bits, e.g. 0x0001002A is reported as
					// 42; a non-native transform selects the transform-specific message key.
					Logger.logError(this, methodName, request, ode);
					// Send the exception info back in the mediator 
					if (transform != null && !transform.equals(ODConstant.NATIVE))
						documentMediator.addError("error.exception.odtransform", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0xffff));
					else
						documentMediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0xffff));
					// Send error response
					documentMediator.sendErrorResponse(response);	
				}
				catch (BaseException be)
				{
					// Write the FDC
					this.logFDC(request, response, null, methodName);
					// Send the exception info back in the mediator 
					Object[] messageParameters = be.getMessageParameters();
					// Message parameters are passed only when the exception carries them, so the
					// message key is used without arguments otherwise.
					if (messageParameters != null)
						documentMediator.addError(be.getMessageKey(), messageParameters);
					else
						documentMediator.addError(be.getMessageKey());
					// Send error response
					documentMediator.sendErrorResponse(response);	
				}
				catch (Exception e)
				{
					// A client that disconnected is matched by exception class name suffix and
					// only logged at info level, since no response can reach it.
					if (e.getClass().getName().endsWith("ClosedConnectionException") || e.getClass().getName().endsWith("ClientAbortException"))
					{
						Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");
					}
					else
					{
						// Write the FDC
						this.logFDC(request, response, null, methodName);						
						Logger.logError(this, methodName, request, e);
						// Send the exception info back in the mediator
						documentMediator.addError("error.exception.general", e.getLocalizedMessage());														
		        		// Send error response
		        		documentMediator.sendErrorResponse(response);	
					}
				}
				finally
				{
					// Removes the last segment file and the zip if an exception skipped the inner
					// cleanup.
					if (tmpFile != null)
						 tmpFile.delete();
					if (tempZipFile != null)
						tempZipFile.delete();
				}
			}
		}
		
		if (counter != null)
			counter.stop();
		Logger.logExit(this, methodName, request);
	}

	
	/**
	 * Reads the repository's maximum download size from the "navigator" configuration; returns 0
	 * when no configuration is found or the lookup throws.
	 */
	private long getMaxDownloadSizeProperty(HttpServletRequest request, String repositoryId)
	{
		final String methodName = "getMaxDownloadSizeProperty";
		Logger.logEntry(this, methodName, request);
		
		long maxDownloadSize = 0;
			
		try
		{
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig("navigator", repositoryId);
			if (repositoryConfig != null)
			{
				maxDownloadSize = repositoryConfig.getMaxDownloadSize();	
				Logger.logDebug(this, methodName, request, String.valueOf(maxDownloadSize));
				Logger.logExit(this, methodName, request);
				return(maxDownloadSize);	
			}										
        }
		catch (Exception e)
		{
			Logger.logError(this, methodName, request, e);
		}			
		Logger.logExit(this, methodName, request);		
		return(maxDownloadSize);
	}
	
	/**
	 * Accepts every request; the parameter checks are done inside executeAction as mediator
	 * errors.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is also stored under the request attribute "mediator" alongside being
		// returned.
		ODDocumentMediator documentMediator = new ODDocumentMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", documentMediator);
        return documentMediator;
	}

	/**
	 * Logs the request parameters at info level for diagnosis; for docid only the first value is
	 * logged, and alt_output is read only here.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		//
		// Log the request parameters
		//
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);						
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName);		
		String documentID = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + documentID);								
		String transform = request.getParameter("transform");		
		Logger.logInfo(this, methodName, request, "Request Parameter: transform = " + transform);				
		String altOutput = request.getParameter("alt_output");		
		Logger.logInfo(this, methodName, request, "Request Parameter: altOutput = " + altOutput);	
	}

}
