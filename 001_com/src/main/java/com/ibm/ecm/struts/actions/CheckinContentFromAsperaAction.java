/*
 * Checks in new content for a checked-out FileNet document while that content is still arriving on
 * disk through an Aspera transfer. The request gives the file path relative to the configured
 * Aspera location, the final file size, a destination root and a cookie whose docNameAssociations
 * map file names to document IDs. The document's reservation gets one content element read from a
 * GrowingFileInputstream. During the check-in that stream sits in the shared static map under the
 * destination root, so the cancel action can close it. The finally block closes the stream and
 * removes the entry. A class-wide timer, started by the first request, runs the Aspera stream
 * cleanup on a fixed period.
 */
package com.ibm.ecm.struts.actions;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.aspera.AsperaUtil;
import com.ibm.ecm.aspera.GrowingFileInputstream;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

/**
 * Action class to check in content from Aspera transfer.
 */
public class CheckinContentFromAsperaAction extends P8BaseAction
{
	/**
	 * A map to store the aspera transfer GrowingFileInputstream by destination root as the key.
	 */
	public static Map<String, GrowingFileInputstream> growingFileInputstreamMap = Collections.synchronizedMap(new HashMap<String, GrowingFileInputstream>());
	
	/**
	 * Shared by all instances and created lazily under the class lock.
	 */
	private static Timer timer;
	private static TimerTask tt;
	/**
	 * 6 * 60 minutes times 60 * 1000 ms gives 21,600,000 ms between cleanup runs.
	 */
	public static final int CHECKING_PERIOD = (6 * 60) * (60 * 1000); // 6 hours
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator()
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return new BaseMediator(request, getResources(request), request.getLocale());
	}

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		BaseMediator mediator = getMediator(request);
		final String methodName = "execute";
		Logger.logEntry(this, methodName, request);
		
		new JSONResponse();
		String destinationRoot = null;
		GrowingFileInputstream inputStream = null;
		
		//Timer to check the Aspera temp files
		synchronized (CheckinContentFromAsperaAction.class)
		{
		// The class lock makes sure concurrent first requests schedule only one timer, which first
		// runs after 1 second and then every CHECKING_PERIOD.
		if (timer == null || tt == null)
		{
			timer = new Timer();
			tt = new TimerTask() {
				@Override
				public void run() {
					AsperaUtil.cleanupAsperaInputStreams();
				}
			};
			timer.schedule(tt, 1000, CHECKING_PERIOD);
		}
		}

		try
		{
			P8Connection connection = getConnection(request);
			AutoClassify autoClassify = getBooleanRequestParameter(request, "autoClassify", false) ?
			        AutoClassify.AUTO_CLASSIFY : AutoClassify.DO_NOT_AUTO_CLASSIFY;
			CheckinType checkinType = getBooleanRequestParameter(request, "asMinorVersion", false) ?
			        CheckinType.MINOR_VERSION : CheckinType.MAJOR_VERSION;

			String path = request.getParameter("asperaPath");
			// A missing or non-numeric fileSize throws here and ends in the generic check-in
			// error.
			long fileSize = Long.parseLong(request.getParameter("fileSize"));
			//Key of the transfer in the input stream map
			destinationRoot = request.getParameter("destinationRoot");
			
			String cookieStr = request.getParameter("cookie");
			//Remove the escaping of the quotes before parsing the cookie
			cookieStr = cookieStr.replace("\\\"", "\"");
			JSONObject cookie = JSONObject.parse(cookieStr);
			JSONObject docNameAssociations = (JSONObject)cookie.get("docNameAssociations");
			//Get the user P8 subject object
			Subject userSub = connection.getSubject();
			//Push the user subject with the thread, next time if we need to access
			//P8 object, it will use the cached P8 subject
			UserContext.get().pushSubject(userSub);

			// Takes the last path segment, so "dir/report.pdf" gives "report.pdf". This is the
			// same key GetAsperaTransferRequest put into docNameAssociations.
			String fileName = FilenameUtils.getName(path);
			String docId = (String)docNameAssociations.get(fileName);
			Document doc = P8Util.getDocument(request, connection, docId);
			//Check in the reservation of the checked out document
			Document checkedOutDoc = (Document) doc.get_Reservation();
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			ApplicationConfig applicationConfig = configInterface.getApplicationConfig(request);
			SettingsConfig settingsConfig = configInterface.getSettingsConfig(applicationConfig.getObjectId());
			String asperaLocation = settingsConfig.getAsperaFileLocation();
			
			StringBuilder filePath = new StringBuilder();
			filePath.append(asperaLocation);
			// Keeps exactly one slash between the location and the relative path. baseFolder is
			// captured before the path is appended.
			if (!asperaLocation.endsWith("/"))
				filePath.append("/");
			String baseFolder = filePath.toString();
			filePath.append(path);
			
			try
			{
				// Paths that resolve outside the Aspera folder after canonicalization, such as
				// ones containing "..", are reported as file not found.
				if (!isWithinFolder(baseFolder, filePath.toString()))
				{
					throw new FileNotFoundException(path);
				}
				inputStream = new GrowingFileInputstream(filePath.toString(), fileSize);
			}
			catch (FileNotFoundException e)
			{
				// Adding this error makes the outer catch return before it adds the generic
				// check-in error.
				mediator.addError("aspera.error.fileNotFound.failed");
				throw e;
			}
			finally
			{
				//We save the input stream passed to FileNet to close it later when cancelling the task
				if (destinationRoot != null && inputStream != null)	
				{
					growingFileInputstreamMap.put(destinationRoot, inputStream);
				}
			}
			
			ContentTransfer ct = Factory.ContentTransfer.createInstance();
			ct.setCaptureSource(inputStream);
			ct.set_RetrievalName(fileName);
			
			//Determine mime type based on the file extension
			String mimeType = null;
			int index = fileName.lastIndexOf(".");
			
			// For "report.pdf" the index is 6 and the extension is "pdf". Without a dot, no
			// content type is set.
			if( index!=-1 ) // The file has a file extension
			{
				String fileExtension = fileName.substring(index + 1, fileName.length());
				mimeType = MimeTypeUtil.getMimeTypeNoDefault(fileExtension);
			}
			else
				mimeType = null;
			if (mimeType != null)
				ct.set_ContentType(mimeType);
			
			ContentElementList cel = Factory.ContentElement.createList();
			cel.add(ct);
			
			// Replaces the reservation's content with the single transfer element. It is then
			// checked in and saved without a refresh.
			checkedOutDoc.set_ContentElements(cel);
			checkedOutDoc.checkin(autoClassify, checkinType);
			checkedOutDoc.save(RefreshMode.NO_REFRESH);			
		}
		catch (Exception e)
		{
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			// Keeps a more specific error already on the mediator instead of overwriting it with
			// the generic one.
			if (mediator.getErrors() != null && !mediator.getErrors().isEmpty())
				return;
			
			mediator.addError("checkin.error.failed");
		}
		finally
		{
			// Runs on success, failure or cancellation. If the cancel action already removed the
			// entry, the remove below does nothing.
			if (inputStream != null)
			{
				inputStream.close();
			}			
			if (destinationRoot != null)
			{	
				growingFileInputstreamMap.remove(destinationRoot);
			}			
			if (getActionForm() != null)
			{
				cleanupForm(getActionForm());
			}
			writeJSONMediator(request, response);
		}
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
	}

	/**
	 * Canonical files resolve ".." and symbolic links. Path.startsWith compares whole name
	 * elements, so "/data/asperaX" does not count as inside "/data/aspera".
	 */
	private static boolean isWithinFolder(String folder, String filePath) throws IOException
	{
		File base = new File(folder).getCanonicalFile();
		File target = new File(filePath).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}
}
