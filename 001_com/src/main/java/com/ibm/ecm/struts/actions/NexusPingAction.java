package com.ibm.ecm.struts.actions;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.NexusPingMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Struts action servlet to get the navigator version
 */
public class NexusPingAction extends BaseAction {

	//
	// Constants
	//
	private static final String NAV_PING_PUBLIC = "navigatorPingPublic";

	//
	// Variables
	//
	private Boolean pingPublic = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		boolean isValid = false;
		try {

			// check for public or authorized user
			isValid = isPingPublic(request)
					|| Util.hasAdminUser(request, null, "admin",
							null);
			if (!isValid) {
				response.sendRedirect("../ping.jsp");
			}
		} catch (Exception e) {
			Logger.logDebug(this, methodName, request, e.getMessage());
		}
		Logger.logExit(this, methodName, request);
		return isValid;
	}

	/**
	 * Is the ping public?
	 * 
	 * @param request
	 *            the request
	 * @return true if the ping API call does not require admin permission
	 */
	private boolean isPingPublic(HttpServletRequest request) {

		if (pingPublic != null) {
			return pingPublic.booleanValue();
		}

		// try servlet param first
		String pingPublicValue = request.getSession().getServletContext()
				.getInitParameter(NAV_PING_PUBLIC);

		// then try Java environment system property
		if (pingPublicValue == null) {
			pingPublicValue = System.getProperty(NAV_PING_PUBLIC);
		}

		// then try environment variable
		if (pingPublicValue == null) {
			pingPublicValue = System.getenv(NAV_PING_PUBLIC);
		}

		// true or false - default is false
		pingPublic = Boolean.valueOf(pingPublicValue);

		return pingPublic.booleanValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateSecurityToken(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected boolean validateSecurityToken(HttpServletRequest request) {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		Integer logLevel = null;

		// set the log level
		String logLevelParam = request
				.getParameter("logLevel");
		if (logLevelParam != null && !logLevelParam.isEmpty()) {
			try {
				logLevel = Integer.parseInt(logLevelParam);
			} catch (Exception e) {
			}
		}
		if (logLevel == null) {
			// otherwise look for debug
			String debugParam = request.getParameter("debug");
			if (debugParam != null && !debugParam.equalsIgnoreCase("false")) {
				logLevel = Integer.valueOf(4);
			}
		}
		if (logLevel != null && Util.hasAdminUser(request, null, "admin", null)) {
			Logger.setLogLevel(logLevel.intValue());
		}

		NexusPingMediator pingMediator = new NexusPingMediator(request,
				getResources(request), request.getLocale());

		// set the application server
		pingMediator.setAppServer(J2EEServerUtil
				.getJ2EEAppServerType(getServletContext()));

		// set getting the product name only
		pingMediator.setGetProductNameOnly(getBooleanRequestParameter(request,
				"ProductNameOnly", false));

		// hide the logout link if the ping is public or the logOutLink
		// parameter is not true
		pingMediator.setLogOutLinkHidden(isPingPublic(request)
				|| !getBooleanRequestParameter(request,
						"logOutLink", false));

		// set body only
		pingMediator.setBodyOnly(getBooleanRequestParameter(request, "bodyOnly",
				false));
		
		request.setAttribute("mediator", pingMediator);

		return pingMediator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// log the user id, repository name and desktop information
		// if available

		String userid = request
				.getParameter("userid");
		Logger.logInfo(this, methodName, request, "userid = " + userid);

		String displayName = request
				.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "displayName = " + displayName);

		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);

		// mediate
		getMediator(request);

		// write a JSON response to the client
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}
}
