package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISItemMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISObjectUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * Returns item data for a particular document.
 * 
 */
public class CMISOpenItemAction extends CMISBaseAction {
		
	private static final String COPYRIGHT =
		"Licensed Materials - Property of Example Vendor " //$NON-NLS-1$
			+ "Example Content Suite (program number 0000-000) " //$NON-NLS-1$
			+ "(c) Copyright Example Vendor.  All Rights Reserved."; //$NON-NLS-1$

	/**
	 * Main processing method that is called from the super class.
	 * 
	 * @param request The request object.
	 * @param response The response object.
	 * 
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// The lock is the connection, so requests sharing one connection run one at a time. With
		// no connection, a fresh object gives no mutual exclusion.
		Object synchObject = new Object();
		String mimetype = null;
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: serverName = " + serverName); //$NON-NLS-1$
		String typeDefId = request.getParameter("template_name"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: template_name = " + typeDefId); //$NON-NLS-1$
		String cmisObjectId = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: documentID = " + cmisObjectId); //$NON-NLS-1$
		String transform = request.getParameter("transform"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: transform = " + transform); //$NON-NLS-1$
		String altOutput = request.getParameter("alt_output"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: altOutput = " + altOutput); //$NON-NLS-1$
		String includeSegmentInfoString = request.getParameter("include_segment_info"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: include_segment_info = " + includeSegmentInfoString); //$NON-NLS-1$
		String segmentNumString = request.getParameter("segment_num"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request,
				"Request Parameter: segment_num = " + segmentNumString); //$NON-NLS-1$
		
		CMISItemMediator itemMediator = (CMISItemMediator) getMediator(request);
		
		// set the repository config into the mediator
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		itemMediator.setRepositoryConfig(repositoryConfig);

		// check the required parameters
		if(serverName == null || serverName.trim().length() < 1){
			// These checks only record errors; they do not stop the lookup below.
			itemMediator.addError("error.parm.null", "repositoryId");
		}
		if(typeDefId == null || typeDefId.trim().length() < 1){
			itemMediator.addError("error.parm.null", "template_name");						
		}
		if(cmisObjectId == null || cmisObjectId.trim().length() < 1){
			itemMediator.addError("error.parm.null", "docid");						
		}

		synchObject = (connection == null ? new Object() : connection);
		synchronized (synchObject) {
			try {
				// Only a null repositoryId skips the fetch. A blank value, or a missing
				// template_name or docid, still reaches it.
				if (serverName == null) {
					itemMediator.addError("error.parm.null",
							"repositoryId"); //$NON-NLS-1$
				} else {
					Logger.logDebug(this, methodName, request,
							"Entering code area..."); //$NON-NLS-1$
					CmisObject item = CMISObjectUtils.getNonCachedObject(cmisSession, cmisObjectId,true);
					itemMediator.setHit(item);
					Logger.logDebug(this, methodName, request, "Fetched document"); //$NON-NLS-1$
					Logger.logDebug(this, methodName, request, "mimetype = " + mimetype); //$NON-NLS-1$
					// The response is written while the lock is held.
					writeJSONMediator(request, response);
				}
			} catch (Exception e) {
				// don't log an error if it is simply a closed connection on the client end
				if (e.getClass().getName().endsWith("ClosedConnectionException") ||
					e.getClass().getName().endsWith("ClientAbortException")) {
					Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");
				} else {
					logFDC(request, response, null, methodName);
		            Logger.logError(this, methodName, request, e);
		            itemMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
					// Any other failure is logged with the request parameters and returned as a
					// JSON error.
					writeJSONMediator(request, response);
				}
			}
		}
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Checks the validity of the request.
	 * 
	 * @param request The request object.
	 * @param response The response object.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Always true; required-parameter checks are done in executeAction and reported through
		// the mediator.
		return true;
	}

	/**
	 * Creates the mediator object that is needed for processing the data.
	 * 
	 * @param request an HttpServletRequest object.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMISItemMediator itemMediator = new CMISItemMediator(request, getResources(request), request.getLocale());
		// The mediator is also exposed as the "mediator" request attribute.
		request.setAttribute("mediator", itemMediator);
		return itemMediator;
	}

	/**
	 * When an error is returned, this method writes the information to the
	 * error log.
	 * 
	 * @param request The request object.
	 * @param response The response object.
	 * @param o
	 * @param methodName The method name in which the error occurred.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object o, String methodName) {
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName); //$NON-NLS-1$
		String folderName = request.getParameter("template_name"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName); //$NON-NLS-1$
		String documentID = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + documentID); //$NON-NLS-1$
		String transform = request.getParameter("transform"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: transform = " + transform); //$NON-NLS-1$
		String altOutput = request.getParameter("alt_output"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: altOutput = " + altOutput); //$NON-NLS-1$
	}
}
