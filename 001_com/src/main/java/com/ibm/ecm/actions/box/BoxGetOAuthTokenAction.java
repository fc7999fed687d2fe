/*
 * Returns a Box OAuth access token for a repository as JSON. It extends BaseAction directly and
 * overrides executeBaseAction. It gets the BoxConnection for the repositoryId parameter through
 * BoxUtil.getConnection, takes the access token from that connection's OAuthToken, and sets it on
 * a BoxOAuthTokenMediator that writes the response. validateRequest accepts every request and
 * logFDC logs nothing.
 */
package com.ibm.ecm.actions.box;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxOAuthTokenMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.OAuthToken;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to get an OAuth access token
 * 
 */
public class BoxGetOAuthTokenAction extends BaseAction {

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// The cast depends on createMediator below supplying a BoxOAuthTokenMediator.
		BoxOAuthTokenMediator mediator = (BoxOAuthTokenMediator) getMediator(request);
		
		String serverName = request.getParameter("repositoryId");
		
		Logger.logDebug(this, methodName, request, "repository: " + serverName);
		
		// This method has no try/catch, so any exception from the connection or token calls
		// propagates to the caller instead of becoming a mediator error.
		BoxConnection connection = BoxUtil.getConnection(request, serverName);
		
		OAuthToken oauthToken = connection.getOAuthToken();
				
		// When the connection has no OAuthToken, the response is written with no access token set.
		if(oauthToken != null) {
			String accessToken = oauthToken.getAccessToken(true);
			mediator.setAccessTokent(accessToken);
		}
		
		// write JSON response back to client
		mediator.writeJSONResponse(request, response);
		
		Logger.logExit(this, methodName, request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		BoxOAuthTokenMediator mediator = new BoxOAuthTokenMediator(request, getResources(request), request.getLocale());
		// The mediator is also stored as the "mediator" request attribute.
		request.setAttribute("mediator", mediator);
		return mediator;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// No parameter is checked, so a missing repositoryId reaches BoxUtil.getConnection as
		// null.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params,
			String methodName) {
		// left blank
	}

}
