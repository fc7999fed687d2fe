/*
 * Returns an embed link for a Box item as JSON. executeAction stores the link from
 * BoxUtil.getGetEmbedLink in the instance field embedLink. The anonymous mediator from
 * createMediator reads that field only when it is serialized, so the field must be set before
 * writeJSONMediator runs. On failure the field stays empty and nothing is added to the mediator,
 * so the client receives an empty link.
 */
package com.ibm.ecm.actions.box;

import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to get an embed link
 * 
 */
public class BoxGetEmbedLinkAction extends BoxBaseAction {
	/**
	 * Written by executeAction and read by the mediator's toJSONObject; it lives on the action
	 * instance, not on the request.
	 */
	private String embedLink;
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// get repository ID request parameter
		String repoId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repoId: " + repoId);
		
		// get document item ID request parameter
		String itemId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "itemId = " + itemId);
		
		// Reset first so that a failed fetch serializes "" rather than a link left over from an
		// earlier call on this instance.
		embedLink = "";
		
		try {
			
			BoxConnection connection = getConnection(request);
			
			// Unlike in the collaborators action, the id conversion here sits inside the try, so a
			// failure in it is handled by the catch below.
			itemId = BoxUtil.getObjectIdentity(itemId);
			
			embedLink = BoxUtil.getGetEmbedLink(connection.getConnection(), itemId);
			
		} catch (Exception e) {
			// Unless the connection was lost, the failure is only logged. No error reaches the
			// mediator, so the response looks like a success with an empty embedLink.
			if(!BoxUtil.isConnectionLost(e, getMediator(request)))
				Logger.logError(this, methodName, "failed to get an embed link", e);
		}
		
		// write JSON response back to client
		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		
		BaseMediator baseMediator = getMediator(request);
		
		String repoId = request.getParameter("repositoryId");
		// A missing parameter adds its own error; both parameters are checked before the request's
		// error flag decides the result.
		if(!validateParam(repoId)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		String itemId = request.getParameter("docid");
		if(!validateParam(itemId)) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		
		return !getRequestHasErrors(request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		BaseMediator itemMediator = new BaseMediator(request, getResources(request), request.getLocale())
		{
			@Override
			public void toJSONObject(JSONResponse jsonObject) {
				
				super.toJSONObject(jsonObject);
				
				// Adds the link to the base JSON under the key "embedLink", using the field's
				// value at serialization time.
				jsonObject.put("embedLink", embedLink);
			}
		};
		
		// The mediator is also stored as the "mediator" request attribute, besides being returned.
		request.setAttribute("mediator", itemMediator);
		
		return itemMediator;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
		
		String docid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "docid = " + docid);
	}
}
