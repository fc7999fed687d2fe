package com.ibm.ecm.actions.box;

import com.box.sdk.BoxFile;
import com.ibm.ecm.beans.CachedResourceManagerSessionBean;
import com.ibm.ecm.mediators.box.BoxItemMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Handles package for download requests for the box connector. Adds content streams for the specified documents to a zip file.
 */
public class BoxPackageForDownloadAction extends BoxGetDocumentAction
{

	/**
	 * {@inheritDoc}
	 * <ul>
	 * <li>Adds the content of each requested document to a temporary zip file.
	 * <li>Puts the zip file into the content cache and returns the cache id
	 * as JSON.
	 * <li>On errors, writes a viewer error text or a JSON error response
	 * depending on the client.
	 * </ul>
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{
		final String methodName = "executeAction"; 
		Logger.logEntry(this, methodName, request);
	
		BaseCancelListener bcl = BaseCancelListener.get(request);
	
		String clientCodebase = request.getHeader("X-Client-Codebase");
		// Viewer clients are recognized by this header value; on failure they get a plain text
		// error instead of a JSON response.
		boolean isViewerRequest = (clientCodebase!=null) && clientCodebase.contains("FnJavaV1Files");

		String altOutput = request.getParameter("alt_output");

		BoxItemMediator mediator = (BoxItemMediator)getMediator(request);
	
		Logger.LoggingContext loggingContext = Logger.getLoggingContext(request);

		MonitoringCounter counter = null;
		File tempFile = null;
		ZipArchiveOutputStream zos = null;
		boolean zosClosed = false;

		try
		{
			String serverName = request.getParameter("repositoryId");
			Logger.logDebug(this, methodName, request, "repositoryId = " + serverName);

			// get the document ids
			String[] docIds = request.getParameterValues("docid");
			Logger.logDebug(this, "validateRequest", request, "Request Parameter: docids = " + ((docIds!=null) ? Arrays.toString(docIds) : ""));

			counter = new PchUserMonitoringCounter(serverName, PCHCounters.DOWNLOAD);
			counter.start();

			// create a zip output stream
			tempFile = FileUtil.createTempFile("ContentNavigator", ".zip");
			String tempFileName = tempFile.getPath();
			// Only the generated path is kept. The output stream recreates the file at that path,
			// and the finally block deletes that same path.
			tempFile.delete();
			zos = new ZipArchiveOutputStream(new FileOutputStream(tempFileName));
			zos.setEncoding("utf-8");

			// fetch each of the requested documents and add content to zip file
			int numDocIds = (docIds!=null) ? docIds.length : 0;
			// A single document keeps its own name as the entry name. With zero docid values the
			// loop below runs no times and an empty zip is produced.
			if(numDocIds == 1)
			{
				String docId = docIds[0];
				docId = BoxUtil.getObjectIdentity( docId );
				BoxFile file = BoxContentUtil.retrieveDocument(request, serverName, docId, false);
				BoxFile.Info info = file.getInfo(BoxPropertyConstants.BOX_FILE_INFO_PROPERTIES);
				String fileName = info.getName();
				addEntryToZipFile(request, zos, file, fileName);
			}
			else
			{
				// The map is shared across the loop so that each entry name is chosen against the
				// names already used in this zip.
				Map<String,Integer> entryNameMap = new HashMap<String,Integer>();

				for(int i=0; i < numDocIds; i++)
				{
					// fetch content
					BoxFile file = fetchDocument(request, serverName, docIds[i], zos);
					BoxFile.Info info = file.getInfo(BoxPropertyConstants.BOX_FILE_INFO_PROPERTIES);
					String fileName = info.getName();

					// zip content with zip entry name
					String zipEntryName = Util.getDistinguishedFileName(fileName, entryNameMap);
					addEntryToZipFile(request, zos, file, zipEntryName); 
				}
			}				            

			// close zip file so it can be added to the cache
			zos.close();
			// This flag stops the finally block from closing the stream a second time.
			zosClosed = true;

			// if request wasn't canceled, send response
			if(!bcl.isCancelled())
			{
				// add zip file to the file cache
				// for subsequent download activity
				String cacheId = CachedResourceManagerSessionBean.addContentToCache(request, 
						new File(tempFileName), 
						"application/zip", 
						"download.zip");
				mediator.setPackagedContentCacheId(cacheId);

				mediator.writeJSONResponse(request, response);
				return;
			}
		}
		catch(Exception e)
		{
			Logger.logError(this, methodName, loggingContext, e);

			// Viewer errors are sent as text with a "NOT OK: <dialog>" prefix and skip the JSON
			// error path.
			if(isViewerRequest)
			{
				response.getWriter().write("NOT OK: <dialog>" + e.getMessage());
				return;
			}

			// If alt_output is missing or has any other value, no error body is written.
			if(altOutput!=null && (altOutput.equals("JSON") || altOutput.equals("ErrorsAsJSON")))
			{
				// When the connection is lost, the general error is not added, but the JSON error
				// response is still sent.
				if(!BoxUtil.isConnectionLost(e,mediator))
				{
					mediator.addError("error.exception.general", e.getMessage());
				}
				mediator.sendJsonErrorResponse(response);
			}
		}
		finally
		{
			try
			{
				// These steps run on every path, including the early returns, so the counter is
				// always stopped once it has been created.
				if(counter != null)
				{
					counter.stop();	
				}
				if(zos != null && !zosClosed)
				{
					zos.close();
				}
				if(tempFile != null)
				{
					tempFile.delete();
				}
			}
			catch(Exception e)
			{
				Logger.logError(this, methodName, request, e);
			}
			Logger.logExit(this, methodName, request);
		}
	}

	/**
	 * Turns the docid into its object identity and retrieves the file. The output stream is passed
	 * in but not written to here.
	 */
	protected BoxFile fetchDocument(HttpServletRequest request, String serverName, String docId, OutputStream outputStream) throws Exception 
	{
		docId = BoxUtil.getObjectIdentity( docId );
		return BoxContentUtil.retrieveDocument(request, serverName, docId, false);
	}

	/**
	 * Writes one deflated entry and downloads the file content straight into the zip stream. Each
	 * entry must be closed before the next one is put.
	 */
	protected void addEntryToZipFile(HttpServletRequest request, ZipArchiveOutputStream zos, BoxFile file, String zipEntryName) throws Exception
	{
		ZipArchiveEntry entry = new ZipArchiveEntry(zipEntryName);
		entry.setMethod(ZipArchiveEntry.DEFLATED);
		zos.putArchiveEntry(entry);
		file.download(zos);
		zos.flush();
		zos.closeArchiveEntry();
	}

}
