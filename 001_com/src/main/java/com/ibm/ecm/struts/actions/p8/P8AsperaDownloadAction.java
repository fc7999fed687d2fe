/*
 * Serves a P8 document download by staging its content in a file under a configured folder and
 * answering with an Aspera transfer request as JSON instead of the document bytes. executeAction
 * reads the document ids, the element choice and a byte offset from the request, and checks for
 * mediator errors. It then opens a connection, fetches the document and sets Last-Modified; for a
 * GET it hands off to sendContentResponse. That method picks the content element, works out the
 * MIME type and file name, and calls createAsperaThread. createAsperaThread starts an AsperaThread
 * worker, waits for the staged file, and stores the relative path, folder id and transfer spec on
 * the AsperaDownloadMediator. The finally block of executeAction deletes the files listed in
 * tempFileToDelete and writes that mediator as the JSON answer.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.Document;
import com.ibm.ecm.aspera.AsperaThread;
import com.ibm.ecm.aspera.AsperaUtil;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.mediator.AsperaDownloadMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cache.ItemContentMetadataCache;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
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
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

public class P8AsperaDownloadAction extends P8BaseAction 
{

	/*
	 * Following is a list of options read from system properties
	 */
	
	static final boolean useLastDocument = Boolean.valueOf(System.getProperty(
			"com.ibm.ecm.struts.actions.p8.useLastDocument", "true"));
	/**
	 * Read once when the class loads. When true and a file path is given, writeContent copies
	 * through NIO channels into that file; otherwise it streams to the servlet response.
	 */
	static final boolean useNio = Boolean.valueOf(System.getProperty(
			"com.ibm.ecm.struts.actions.p8.useNio", "true")); //"true" will enable NIO for the file transfer
	/**
	 * Only affects the stream branch of writeContent, where it wraps the response output in a
	 * BufferedOutputStream.
	 */
	static final boolean useBufferedIo = Boolean.valueOf(System.getProperty(
			"com.ibm.ecm.struts.actions.p8.useBufferedIo", "false")); //"true" will enable Buffered I/O
	/**
	 * When true, executeAction records its start time and logs the elapsed milliseconds and the
	 * vsID at the end of a request that did not return early.
	 */
	static final boolean reportAccessTime = Boolean.valueOf(System.getProperty(
			"com.ibm.ecm.struts.actions.p8.reportAccessTime", "false")); //"true" will show access times in logs
	/**
	 * Files here are deleted and the list cleared in executeAction's finally block. A file that
	 * cannot be deleted but still exists is scheduled for deletion when the JVM exits.
	 */
	ArrayList<File> tempFileToDelete = new ArrayList<File>();

	/**
	 * Handles one request. An early return from inside the main try still runs its finally block,
	 * so temp files are removed and the mediator JSON is written on those paths too.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long startTime=0;
		if(reportAccessTime)
			startTime=System.currentTimeMillis();
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		String serverName = request.getParameter("repositoryId");
		// Started before any work. It is stopped on the HEAD shortcut and at the normal end of the
		// method.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName,PCHCounters.DOWNLOAD);
		counter.start();
		
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		boolean usePartFileName = repositoryConfig.isUsePartFileName();
		// The call does not create a session, and its result is not used.
		request.getSession(false);
		P8Connection connection = null;
		P8DocID p8DocID = null;
		String documentID = request.getParameter("docid");
		String vsID = request.getParameter("vsId");
		String version = request.getParameter("version");
		String altOutput = request.getParameter("alt_output");
		String altID = request.getParameter("templateid");
		String sElement = request.getParameter("element");
		String[] sElements = request.getParameterValues("elements");
		String contentNumber = request.getParameter("part_number");
		String rangeStr = request.getHeader("Range");
		Logger.logDebug(this, methodName, request, "Range from header: "+rangeStr);

		// Offset taken from a Range header, or a Range parameter if there is no header. For
		// "bytes=6-6000", splitting on "=" gives "6-6000" and splitting that on "-" gives "6", so
		// startByte is 6. "bytes=-500" yields an empty first part, the parse throws, and startByte
		// stays 0.
		long startByte = 0;
		//Range could be passed as request parameter
		if(rangeStr == null)
		{
			rangeStr = request.getParameter("Range");
			Logger.logDebug(this, methodName, request, "Range from request parameters: "+rangeStr);
		}

		//example for Range header: "Range: bytes=6-6000"
		if(rangeStr != null && rangeStr.indexOf("=")>-1 && rangeStr.indexOf("-")>-1)
		{
			try{
				startByte = Long.parseLong(rangeStr.split("=")[1].split("-")[0]);
				Logger.logDebug(this, methodName, request, "startByte: "+startByte);
			}catch(Exception e)
			{
				Logger.logDebug(this, methodName, request, "startByte transition error. ");
			}
		}  
		// "element" wins over "part_number". A non-numeric part_number is ignored and leaves 0,
		// while a non-numeric element throws NumberFormatException before any try block. A
		// part_number of "all" sets -1, meaning every element.
		int element = 0;
		ArrayList<Integer> elements = new ArrayList<Integer>();
		if (sElement != null)
			element = Integer.valueOf(sElement);
		else if (contentNumber != null)
		{
			try
			{
				element = Integer.valueOf(contentNumber);
			}
			catch (Exception e)
			{
			}
		}
		if (StringUtils.equals(contentNumber, "all"))
		{
			element = -1;
		}
		// Each "elements" value must be an integer, or the parse throws. A single value later
		// replaces element, and more than one value selects the zip path.
		if (sElements != null)
		{
			for (int i = 0; i < sElements.length; i++)
			{
				elements.add(Integer.valueOf(sElements[i]));
			}
		}
		
		logFDC(request, response, null, methodName);

		BaseMediator mediator = getMediator(request);
		// If the mediator already holds errors, only the error JSON is written, and no connection
		// is opened.
		if (mediator.getErrors().size() > 0)
		{
			mediator.writeJSONResponse(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}
		// The cast relies on createMediator producing an AsperaDownloadMediator.
		AsperaDownloadMediator documentMediator=(AsperaDownloadMediator)mediator;
	
		try {
			connection = this.getConnection(request);
		}catch(Exception e)
		{
			Logger.logError(this, methodName, request, e);
			documentMediator.addError("error.exception.general", e.getMessage());
			writeJSONMediator(request, response);
			return;
		}		

		// The catch separates client disconnects from real failures by the end of the exception
		// class name. This covers both the Tomcat and the WebSphere exception without importing
		// either class.
		try {
			
			// For HEAD, a cached last-modified time greater than 0 is sent as the only answer, and
			// the document is not fetched. Without a cached time, the document is still fetched to
			// set the header, but no content is sent.
			boolean headRequest = "HEAD".equals(request.getMethod());
			if (headRequest)
			{
				//Check if we can respond with the last-modified header for HEAD requests
				long lastModified = ItemContentMetadataCache.get(documentID).getLastModified();
				if (lastModified > 0)
				{
					Logger.logDebug(this, methodName, request, "respond with the last-modified header for HEAD requests");
					response.setDateHeader("Last-Modified", lastModified);
					counter.stop();
					return;
				}
			}

			Document document = null;
			
			if (documentID != null)
			{
				p8DocID = new P8DocID(documentID);
				// A template ID replaces the document ID, and vsID is cleared, so
				// P8Util.getDocument looks up the template by its ID alone.
				if (altID != null)
				{
					Logger.logDebug(this, methodName, request, MessageFormat.format("COLD Template ID specified: {0}", altID));
					p8DocID = new P8DocID(altID);
					documentID = null;
					vsID = null;
				}
			}
		
			if (document == null)
			{
				document = P8Util.getDocument(request, connection, p8DocID, vsID, version, documentMediator, null);
				
				Logger.logDebug(this, methodName, request, "Fetched document");
			}
			documentMediator.setHit(document);
			long lastModified = document.get_DateLastModified().getTime();
			response.setDateHeader("Last-Modified", lastModified);
			// The cache is keyed by the raw docid parameter, not the local documentID that a
			// template ID may have nulled. This keeps the key the same as the one the HEAD
			// shortcut reads.
			ItemContentMetadataCache.get(request.getParameter("docid")).setLastModified(lastModified);
			
			// Only a non-HEAD request stages content. Its outcome reaches the client through the
			// mediator JSON written in finally.
			if (!headRequest) //For regular GET
			{
				Logger.logDebug(this, methodName, request, "Send content: "+document.getObjectReference().getObjectIdentity());
				sendContentResponse(request, response, document, connection, serverName, vsID, version, element, elements, usePartFileName,startByte,documentMediator);
			}
		} catch (Exception e)
		{
			//Handle ClientAbortException (Tomcat) and ClosedConnectionException (WebSphere)
			if (e.getClass().getName().endsWith("ClosedConnectionException") || e.getClass().getName().endsWith("ClientAbortException"))
			{
				Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");
			}
			else
			{
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				// With alt_output JSON or ErrorsAsJSON, the error goes through the mediator, and
				// access denied gets its own message key. Any other request gets HTTP 500 with two
				// localized messages joined by a non-breaking space.
				if (altOutput != null && (altOutput.equals("JSON") 
									|| altOutput.equals("ErrorsAsJSON")))
				{
					if (e instanceof com.filenet.api.exception.EngineRuntimeException &&
							((com.filenet.api.exception.EngineRuntimeException)e).getExceptionCode() == com.filenet.api.exception.ExceptionCode.E_ACCESS_DENIED)
						documentMediator.addError("retrieveDocument.error.accessDenied");
					else
						documentMediator.addError("error.exception.general", e.getMessage());
					if (altOutput.equals("ErrorsAsJSON"))
						documentMediator.sendJsonErrorResponse(response);
					else
						documentMediator.sendErrorResponse(response);
				}
				else{
					String errorMessage = MessageUtil.getMessage(request,
					"viewingServices.httpErrorOnRetrieve")+ "\u00A0 " + MessageUtil.getMessage(request,
							"viewingServices.httpErrorOnRetrieve.explanation");
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);

				}
			}
		}finally
		{
			// Runs on every path through the try, including the HEAD return. The mediator JSON
			// written here carries the file path, folder id and transfer spec, or the errors.
			for(File tempFile:tempFileToDelete)
			{
				boolean ifDelete = tempFile.delete();
				if(ifDelete == false&&tempFile.exists() == true)
					tempFile.deleteOnExit();
			}
			tempFileToDelete.clear();
			writeJSONMediator(request, response);
		}

		Logger.logDebug(this, methodName, request, "" +
				"Optimizations: " +
				"useLastDocument="+useLastDocument+", " +
				"useNio="+useNio+", " +
				"useBufferedIo="+useBufferedIo);
		if(reportAccessTime)
		{
			long elapsed=System.currentTimeMillis()-startTime;
			Logger.logDebug(this, methodName, request, "P8RetrieveDocument request took "+elapsed+"ms. On: "+new Date());
			if(altOutput==null||altOutput.equals("ErrorsAsJSON"))
				Logger.logDebug(this, methodName, request, "Content retrieval request for vsID "+vsID);
			else
				if(altOutput.equals("Annotations"))
					Logger.logDebug(this, methodName, request, "Annotation retreival request for vsID "+vsID);
		}
		Logger.logExit(this, methodName, request);
		counter.stop();
	}

	/**
	 * Chooses one content element or the whole set, sets MIME type and file name, and starts
	 * staging. A document with no usable element instead gets a short text message.
	 */
	private void sendContentResponse(
			HttpServletRequest request,
			HttpServletResponse response,
			Document document,
			P8Connection connection,
			String repositoryId,
			String vsId,
			String version,
			int element,
			ArrayList<Integer> elements,
			boolean usePartFileName, 
			long startByte,
			AsperaDownloadMediator documentMediator)
	throws Exception {
		ContentElementList contentElementList = document.get_ContentElements();
		Logger.logDebug(this, "sendContentResponse", request, "Send content element "+element+" of "+(contentElementList == null ? "null" : contentElementList.size()));
		
		// Element -1 passes this test. A null list, or an index at or past the list size, goes to
		// the no-content branch.
		if (contentElementList != null && element < contentElementList.size())
		{
			int part = 0;
			if (elements != null && elements.size() == 1)
			{
				element = elements.get(0);
			}

			// For "all" (-1), part stays 0, so the first element supplies the type and file name
			// even when a zip is named.
			if (element >= 0)
				part = element;

			String fileName = null;
			String mimetype = null;

			PluginDocumentContent content = P8ContentUtil.retrieveRedactedContent(request, connection, repositoryId,
					vsId, version, document, part);
			if (!content.isViaUrl())
			{
				mimetype = content.getContentType();

				// Replaces a generic type with one derived from the file name. For "report.pdf"
				// the text from the first dot, ".pdf", is looked up; for "a.b.pdf" it would be
				// ".b.pdf". If the result is still generic, the document's own MIME type is used.
				if (mimetype.compareTo("application/octet-stream") == 0)
				{
					String filename = content.getFileName();
					String extension = null;

					if (filename.indexOf('.') >= 0)
					{
						extension = filename.substring(filename.indexOf('.'));
						mimetype = MimeTypeUtil.getMimeType(extension);
					}

					if (mimetype.compareTo("application/octet-stream") == 0)
					{
						mimetype = document.get_MimeType();
					}
				}
				
				response.setContentType(mimetype);
		
				// Chooses between naming the file after the content element's file name and naming
				// it after the document, each with an extension matched to the content type.
				if (usePartFileName)
				{
					fileName = Util.getValidFileNameWithExtension(content.getFileName(), content.getContentType(),
							document.get_Name());
				}
				else
				{
					fileName = Util.getValidFileNameWithContentTypeExtension(document.get_Name(), content
							.getContentType(), document.get_MimeType(), content.getFileName());
				}
			}

				
			// Evaluates as (element == -1 and more than one element) or more than one requested
			// element. In that case the single name is turned into a zip name: "report.pdf"
			// becomes "report.zip", and a name without a dot simply gets ".zip" added.
			if (element == -1 && contentElementList.size() > 1 || elements.size() > 1)
			{
				//Not supported
				if (content.isViaUrl())
				{
					throw new RuntimeException("Unexpected content element type found on document");
				}
			
				response.setContentType("application/octet-stream");
	
				int index = fileName.lastIndexOf('.');
				if (index > -1)
				{
					fileName = fileName.substring(0, index);
				}
				fileName += ".zip";
			
			
			// Passes null content, so createAsperaThread does not join the worker. The retrieved
			// content is closed right after the worker starts.
			createAsperaThread(request, response, connection, documentMediator, fileName, document, null, startByte);
			
			content.close();
			
			}
			else 
			{
				if (content.isViaUrl())
				{
					throw new RuntimeException("Unexpected content element type found on document");
				}else{
					
					try
					{
						// The answer is the JSON transfer request, so no Content-Length is set.
						// The size is used only for the sniffing check, and only when it is known.
						Long contentLength = content.getContentSize();
						// The answer is the JSON transfer request, not the content, so no content length
						// is set; sniffing is checked against the content's size when it is known.
						if (contentLength != null)
						{
							Logger.logDebug(this, "sendContentResponse", request, "Content length: "+contentLength);
							
							Util.checkDisableMimeTypeSniffing(request, response, mimetype, contentLength);
						}
						
						createAsperaThread(request, response, connection, documentMediator, fileName, document, content, startByte);
					}finally 
					{
						content.close();
					}
										
				}
			}

		}
		else
		{
			// With a transform parameter, nothing is written for a document without content.
			if (Util.getParamFromRequest(request, "transform") != null)
			{
				return;
			}
			
			String message = MessageUtil.getMessage(request.getLocale(), "retrieve.doc.no.content");
			// The length and the written bytes both come from getBytes() with the platform
			// charset, so they match. writeContent gets a null path, so it takes the stream
			// branch.
			response.setContentLength(message.getBytes().length);
			response.setContentType("text"); 
			response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, "temp.txt"));
			BufferedInputStream byteArrayContentStream = null;
			try
			{
				InputStream is = new ByteArrayInputStream(message.getBytes());
				byteArrayContentStream = new BufferedInputStream(is);
				writeContent(request, response, byteArrayContentStream, "text", 0, null);
			}
			finally
			{
				if (byteArrayContentStream != null)
				byteArrayContentStream.close();
			}
		}
	}
	
	/**
	 * Exceptions are logged and added to the mediator rather than thrown, so the caller goes on to
	 * close content and return normally.
	 */
	private void createAsperaThread(HttpServletRequest request, HttpServletResponse response, P8Connection connection, AsperaDownloadMediator documentMediator, String fileName, Document doc, PluginDocumentContent content, long startByte)
	{
		final String methodName = "createAsperaThread";
		try
		{
			
			
			// A fresh UUID gives each request its own staging folder, so identical file names from
			// different requests do not collide.
			String asperaFolderId = UUID.randomUUID().toString();
			// Absolute target, for example "/data/aspera/<uuid>/report.zip". asperaPath below is
			// the same path relative to the configured location, and that relative form goes to
			// the mediator and the transfer spec.
			StringBuilder filePath = getAsperaFilePath(request, asperaFolderId, fileName);
			
			StringBuilder asperaPath = new StringBuilder();

			asperaPath.append(asperaFolderId);
			asperaPath.append("/"); 
			asperaPath.append(fileName);

			documentMediator.setFilePath(asperaPath.toString());
			documentMediator.setAsperaFolderId(asperaFolderId);
			
			response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, fileName));

			AsperaThread asperaThread = new AsperaThread(request, response, connection, content, doc, startByte, filePath.toString(), asperaFolderId);
			Thread worker = new Thread(asperaThread);
			worker.setName("Aspera monitor");
			// The worker is joined only when a single content is passed. The caller closes that
			// content after this method returns, so the copy must finish first.
			worker.start();
			// The caller closes a single content once this returns, so its copy must be done first.
			if (content != null)
				worker.join();
			File file = new File(filePath.toString());
			
			// Wait up to about nine seconds for the worker to create the file
			int count =1;
			// Count starts at 1 and the loop stops at 10, giving at most nine one-second sleeps.
			// The method then continues whether or not the file exists.
			while(!file.exists() && count != 10)
			{
				java.lang.Thread.sleep(1000);
				count++;
				Logger.logDebug(this, "sendContentResponse", request, "count: "+count);
				
			}
				
			JSONObject transferSpecObj = new JSONObject();
			
			// Built from the relative path, so the transfer spec points inside the configured
			// Aspera location.
			transferSpecObj = AsperaUtil.GetAsparaTransferRequestForDwonload(request, asperaPath.toString());
			
			documentMediator.setTransferRequestJson(transferSpecObj);
			
		}catch(Exception e)
		{
			Logger.logError(this, methodName, request, e);
			documentMediator.addError("error.exception.general", e.getMessage());
		}
		
	}
	
	private StringBuilder getAsperaFilePath(HttpServletRequest request, String asperaFolderId, String fileName) throws ConfigurationException, MissingValueException
	{
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		ApplicationConfig applicationConfig = configInterface.getApplicationConfig(request);
		SettingsConfig settingsConfig = configInterface.getSettingsConfig(applicationConfig.getObjectId());
		String asperaLocation = settingsConfig.getAsperaFileLocation();
		
		StringBuilder filePath = new StringBuilder();
		filePath.append(asperaLocation);
		// Adds a separator only when the configured location lacks one, so "/data/aspera" and
		// "/data/aspera/" give the same path.
		if (!asperaLocation.endsWith("/"))
		{
			filePath.append("/");
		}
		filePath.append(asperaFolderId); 
		filePath.append("/");
		filePath.append(fileName);
		return filePath;
	}

	//Writes the content to the given file with NIO, otherwise streams it to the response
	void writeContent(HttpServletRequest request, HttpServletResponse response, InputStream contentStream, String mimetype, long startByte, String filePath)
	throws IOException
	{
		String methodName="writeContent";
		// 32 KB buffers are used in both branches, for skipping and for copying.
		int bufferSize = 32*1024;
		//Using NIO to optimize file transfer performance
		if(useNio && filePath != null)
		{
			OutputStream os = null;
			ReadableByteChannel in = null;
			WritableByteChannel out = null;
			try
			{
				
					File file = new File(filePath);
					File fileParent = file.getParentFile();
					// Creates the UUID folder the first time a file is written into it.
					if(!fileParent.exists())
						fileParent.mkdirs();
					os = new FileOutputStream(file);
				
				in = Channels.newChannel( contentStream);
				out = Channels.newChannel( os);
				
				ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
				ByteBuffer bufferTemp = buffer;

				//Discard bytes till the start of desired range
				if(startByte>0)
				{
					Logger.logDebug(this, methodName, request, "Range is bigger than 0, start read and dump data: "+startByte);

					// Skips bytes until startByte is reached, shrinking the buffer for the last
					// piece. For startByte 40000, one 32768-byte read leaves 7232, and the next
					// read uses a 7232-byte buffer.
					while(startByte>0)
					{
						if(startByte<bufferSize)
						  bufferTemp = ByteBuffer.allocateDirect((int)startByte);										
						in.read(bufferTemp);
						
						int readCount = bufferTemp.position();
						startByte = startByte-(long)readCount;
						bufferTemp.clear();
					}
				}
				//Actual output streaming
				while (in.read(buffer) != -1
					||buffer.position()>0
					) 
				{
					// The loop runs while input remains or bytes are still buffered. flip, write
					// and compact keep any part that a partial write left behind for the next
					// round.
					buffer.flip();
					out.write(buffer);
					buffer.compact();
				}
			}finally
			{
				// Channels are closed before the file stream they wrap.
				if (out != null)
					out.close();
				if (in != null)
					in.close();
				if (os != null)
					os.close();
			}
		}
		else{
			//Traditional Load & store method using byte buffers for optimized file transfers
			OutputStream writeOs=null;
			try
			{	
				// Closing writeOs in finally also closes the response output stream.
				OutputStream os = response.getOutputStream();
				
				if (useBufferedIo)
					writeOs = new BufferedOutputStream(os);
				else
					writeOs = os;

				//This IF will only work if Range parameter is provided with request
				if(startByte>0)
				{
					Logger.logDebug(this, methodName, request, "Range is bigger than 0, start read and dump data: "+startByte);
					byte[] bufferTemp = new byte[bufferSize];
					// Drops bytes up to startByte, with the last buffer cut to the remaining
					// count, as in the NIO branch.
					while(startByte>0)
					{
						int readCount = 0;
						if(startByte<bufferSize)
							bufferTemp = new byte[(int)startByte];
						
						readCount = contentStream.read(bufferTemp);
						startByte = startByte - (long)readCount;
					}
				}
				byte[] buffer = new byte[bufferSize];
				int length = 0;
				// Copies until read returns -1. Reads of zero bytes write nothing.
				do
				{
					length = contentStream.read(buffer);
					if (length > 0)
					{
						writeOs.write(buffer, 0, length);
					}
				} while (length >= 0);
				writeOs.flush();
			}
			finally
			{
				if (writeOs != null)
					writeOs.close();
			}
		}
	}

	
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
{
	final String methodName = "validateRequest"; 
	Logger.logEntry(this, methodName, request);
	// Creating the mediator here also stores it as the "mediator" request attribute.
	AsperaDownloadMediator documentMediator = (AsperaDownloadMediator) createMediator(request);
	
	String serverName = request.getParameter("repositoryId");
	Logger.logDebug(this, methodName, request, "Request Parameter: server = " + (serverName != null ? serverName : ""));
	// Only the first docid value is used.
	String docId = Util.getParamValuesFromRequest(request, "docid") == null ? null
			: Util.getParamValuesFromRequest(request, "docid")[0];
	Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + (docId != null ? docId : ""));
	String vsId = request.getParameter("vsId");
	Logger.logDebug(this, methodName, request, "Request Parameter: vsId = " + (vsId != null ? vsId : ""));
	
	// A missing or blank repositoryId marks the request as having errors.
	if (serverName == null || serverName.trim().isEmpty())
	{
		documentMediator.addError("error.parm.null", "repositoryId");
		setRequestHasErrors(request, true);
	}
	// At least one of docid and vsId must be non-blank; if both are missing, an error is added for
	// each.
	if ((docId == null || docId.trim().isEmpty()) && (vsId == null || vsId.trim().isEmpty()))
	{
		documentMediator.addError("error.parm.null", "docid");
		documentMediator.addError("error.parm.null", "vsId");
		setRequestHasErrors(request, true);
	}
	
	Logger.logExit(this, methodName, request);
	// Returns the negation of the request's error flag.
	return !getRequestHasErrors(request);

}


protected BaseMediator createMediator(HttpServletRequest request) {
	// Built with the request's resources and locale, so error keys added later are resolved in the
	// user's language.
	AsperaDownloadMediator documentMediator = new AsperaDownloadMediator(request, getResources(request), request.getLocale());
	request.setAttribute("mediator", documentMediator);
	return documentMediator;	
}
	
protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
    // Logs the repository, document id, transform and alt_output values at info level, and vsId,
    // version, templateid and element at debug level.
    String serverName = request.getParameter("repositoryId");     
    Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
   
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
