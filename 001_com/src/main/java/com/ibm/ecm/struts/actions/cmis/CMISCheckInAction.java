/*
 * Checks in a CMIS document's private working copy with the properties and uploaded content sent
 * by the client, then returns the new version as a one-item search result. executeAction relies on
 * the connection and cmisSession that CMISBaseAction.executeBaseAction stores before calling it.
 * It casts the mediator to CMISSearchResultsMediator, the type createMediator builds.
 * validateRequest flags a blank repositoryId or docid and an oversized upload. When the check-in
 * throws, logFDC writes the request parameters at info level.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.cmis.CMISCreateObject;
import com.ibm.ecm.util.cmis.CMISObjectUtils;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONArray;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.enums.Action;

public class CMISCheckInAction extends CMISBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor. All Rights Reserved.";
	protected static final int INTERNAL_BUFFER_SIZE = 4096;

	/**
	 * Finds the working copy to check in. That is the docid object itself if it is a working copy,
	 * otherwise the working copy of its series, otherwise the document itself when its allowable
	 * actions include check-in. If none is found it writes a "not checked out" error and returns
	 * early. Otherwise it checks in and reloads the new version as the only result. Any exception
	 * becomes a generic error.
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		
		// The counter is stopped on both the early "not checked out" return and the normal path.
		// Exceptions inside the try are caught, so they still reach the final stop.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.CHECKIN_DOCUMENT);
		counter.start();		
		
		getResources(request);
		CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator) getMediator(request);
		
		// Respond as HTML when a file is uploaded, otherwise as JSON
		searchResultsMediator.setResponseAsHtml(((FileUploadActionForm)getActionForm()).getUploadFile() != null);

		// Serializes actions that share this session object. It needs cmisSession to be non-null,
		// and the base action only sets it for paths other than logon, changePassword, logoff and
		// getProfile.
		synchronized (cmisSession)
		{
			String className = null;
			String securityPolicyId = null;

			try
			{

				// Loads date formats only when a repository configuration exists. A failure here
				// is handled by the catch below like any other check-in failure.
				getConfigInfo(request);

				className = request.getParameter("template_name"); //$NON-NLS-1$
				String objectId = request.getParameter("docid"); //$NON-NLS-1$

				String criterias = request.getParameter("criterias");
				
				
				Logger.logDebug(this, methodName, request,
						"Request Parameter: serverName = " //$NON-NLS-1$
								+ (serverName != null ? serverName : "")); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request,
						"Request Parameter: className = " //$NON-NLS-1$
								+ (className != null ? className : "")); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request,
						"Request Parameter: documentID = " //$NON-NLS-1$
								+ (objectId != null ? objectId : "")); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request,
						"Request Parameter: criterias = " //$NON-NLS-1$
								+ (criterias != null ? criterias : "")); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request,
						"Request Parameter: securityPolicy = " //$NON-NLS-1$
								+ (securityPolicyId != null ? securityPolicyId
										: "")); //$NON-NLS-1$

				// Save the server name
				searchResultsMediator.setServer(connection);
				searchResultsMediator.setServerName(serverName);

				// The type named by template_name is added to the mediator so the returned result
				// can be described with it.
				ObjectType typeDef = cmisSession.getTypeDefinition(className);
				Logger.logDebug(this, methodName, request, " typeDefinition = " + typeDef.getId()); //$NON-NLS-1$

				searchResultsMediator.addTypeDefinition(typeDef);

				Document doc = (Document) CMISObjectUtils.getNonCachedObject(cmisSession, objectId, true);
				
				
				Document pwcDoc = null;
				
				// If docid already names the working copy it is used directly. Otherwise the
				// working copy is looked up from the document.
				if (CMISObjectUtils.isPWC(doc))
				{
					pwcDoc = doc;
				}
				else
				{
					pwcDoc = CMISObjectUtils.getPwcNonCached(doc, cmisSession);
				}
				
				// Last fallback: a document that allows CAN_CHECK_IN is treated as its own working
				// copy.
				if (pwcDoc == null)
				{
					AllowableActions aa = doc.getAllowableActions();
					if (aa.getAllowableActions().contains(Action.CAN_CHECK_IN))
					{
						pwcDoc = doc;
					}
				}
				// The finally block still runs cleanupForm after this return. Because the method
				// exits here, the JSON is written only once.
				if (pwcDoc == null)
				{
					//we have a problem here, the doc is not checked out
					searchResultsMediator.addError(
							"checkin.error.notCheckedOut"); //$NON-NLS-1$
					
					writeJSONMediator(request, response);
					counter.stop();
					Logger.logExit(this, methodName, request);
					return;
				}
				
				// The criterias text must parse to a JSON array. A JSON object would make this
				// cast throw, which ends in the generic check-in error.
				JSONArray criteriasJsonArray = (JSONArray) JSONArray.parse(criterias);

				CMISUtil.printProperties("before checkin", pwcDoc); //$NON-NLS-1$

				// The default of false means a major version is created unless asMinorVersion is
				// sent as true.
				boolean asMinorVersion = getBooleanRequestParameter(request,
						"asMinorVersion", false); //$NON-NLS-1$

				// checkIn returns the id of the newly created version, not of the working copy.
				ObjectId objectIdOfCheckedInDoc = 
					CMISCreateObject.checkIn(request, getUtils(request), pwcDoc, cmisSession, criteriasJsonArray, getActionForm(), asMinorVersion);
				ArrayList<CmisObject> hits = new ArrayList<CmisObject>(1);
				
				// Reloading by the new id gives the properties the server assigned to the
				// checked-in version.
				Document newDoc = (Document) CMISObjectUtils.getNonCachedObject(cmisSession, objectIdOfCheckedInDoc, true);
				CMISUtil.printProperties("aftercheckin", newDoc); //$NON-NLS-1$
				hits.add(newDoc);
				searchResultsMediator.setSearchResults(hits);
			}
			catch (Exception e)
			{
				// if an exception occurred, add in FDC information
				logFDC(request, response, null, methodName);

				// log the error
				Logger.logError(this, methodName, request, e);

				// The generic message is added only when nothing more specific was recorded, so an
				// earlier detailed error is kept.
				if (searchResultsMediator.getErrors() == null ||
				    searchResultsMediator.getErrors().isEmpty()) {
					searchResultsMediator.addError("checkin.error.failed"); //$NON-NLS-1$
				}
			}
			finally
			{
				// Delete Temporary fileset
				cleanupForm(getActionForm());
			}
		}

		// write out the JSON search results
		writeJSONMediator(request, response);
		
		counter.stop();

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Validates the request
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(HttpServletRequest,
	 *      HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{
		// Whitespace-only values count as missing because they are trimmed before the length test.
		// The Struts MaxLengthExceeded attribute adds a size error. The result is true only when
		// the request error flag is unset.
		String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator) createMediator(
				request);

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: server = " + (serverName != null ? serverName : "")); //$NON-NLS-1$
		String pid = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: docid = " + (pid != null ? pid : "")); //$NON-NLS-1$

		if (serverName == null || serverName.trim().length() < 1)
		{
			searchResultsMediator.addError("error.parm.null",	"repositoryId"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}
		
		// The server name is set whether or not it was valid.
		searchResultsMediator.setServerName(serverName);
		
		if (pid == null || pid.trim().length() < 1)
		{
			searchResultsMediator.addError("error.parm.null", "docid"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		// Check if upload file exceeds maxFileSize
		Boolean maxFileSizeExceeded = (Boolean) request
				.getAttribute("org.apache.struts.upload.MaxLengthExceeded"); //$NON-NLS-1$
		if (maxFileSizeExceeded != null && maxFileSizeExceeded.booleanValue())
		{
			searchResultsMediator.addError("import.filesize.exceed.maxlength"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return !(getRequestHasErrors(request));
	}

	/**
	 * Supplies the mediator type that executeAction casts to. Returning another type would make
	 * that cast fail.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		CMISSearchResultsMediator baseMediator = new CMISSearchResultsMediator(
				request, getResources(request), request.getLocale());
		return baseMediator;
	}

	/**
	 * Logs the request parameters as first failure data capture.
	 * 
	 * @param request
	 * @param response
	 * @param param
	 * @param methodName
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName)
	{
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request,
				"Request Parameter: server = " + (serverName != null ? serverName : "")); //$NON-NLS-1$
		String pid = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request,
				"Request Parameter: docid = " + (pid != null ? pid : "")); //$NON-NLS-1$

		String itemTypeName = request.getParameter("template_name"); //$NON-NLS-1$
		Logger
				.logInfo(this, methodName, request,
						"Request Parameter: itemTypeName = " + (itemTypeName != null ? itemTypeName : "")); //$NON-NLS-1$

		String partMimeType = request.getParameter("mimetype"); //$NON-NLS-1$
		Logger
				.logInfo(this, methodName, request,
						"Request Parameter: partMimeType = " + (partMimeType != null ? partMimeType : "")); //$NON-NLS-1$

		String partLength = request.getParameter("parm_part_length"); //$NON-NLS-1$
		Logger
				.logInfo(this, methodName, request,
						"Request Parameter: partLength = " + (partLength != null ? partLength : "")); //$NON-NLS-1$

		String partFileName = request.getParameter("parm_part_filename"); //$NON-NLS-1$
		Logger
				.logInfo(this, methodName, request,
						"Request Parameter: partFileName = " + (partFileName != null ? partFileName : "")); //$NON-NLS-1$
	}
}
