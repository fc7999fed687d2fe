package com.ibm.ecm.struts.actions.admin;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.PluginsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.container.ContainerLogonAction;
import com.ibm.ecm.util.PluginUtil;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Unload a plugin 
 */
public class UnloadPluginAction extends BaseAction implements Constants, ParamConstants {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Unload a plugin 
	 * 
	 * @param mapping Action mapping
	 * @param form Action form
	 * @param request Servlet request
	 * @param response Servlet response
	 * 
	 * @return ActionForward
	 * @throws Exception 
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		executeBaseAction(null, null, request, response);
	}

	public ActionForward executeBaseAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		final String methodName = "executeAction";  //$NON-NLS-1$
		ActionForward actionForward = null;
		
		Logger.logEntry(this, methodName, request);
		
		BaseMediator unloadPluginMediator = getMediator(request);
		
		String pluginId = request.getParameter("plugin"); //$NON-NLS-1$
		
		Logger.logInfo(this, methodName, request, "plugin id = " + pluginId); //$NON-NLS-1$
		
		try {
			PluginUtil.unloadPlugin(request, pluginId);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			unloadPluginMediator.addError("plugin.load.error"); //$NON-NLS-1$
		}
		
		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);
		
		return actionForward;
	}


	/**
	 * Create a mediator to delegate the work to
	 * 
	 * @param request The request used to access the session attributes
	 * 
	 * @return The mediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		PluginsMediator baseMediator = new PluginsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
		
	}

	/**
	 * Validate the request
	 * 
	 * @param request Servlet request
	 * @param response Servlet response
	 * 
	 * @return boolean true if the request is valid
	 * 
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		boolean valid = false;
		// use a mediator as a holder of errors
		BaseMediator baseMediator = getMediator(request);

		// parameters to identity this instance of the desktop
		String appName = request.getParameter("application"); //$NON-NLS-1$
		String desktopName = request.getParameter("desktop"); //$NON-NLS-1$

		Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName);	 //$NON-NLS-1$
		// Check to see if the session is valid with this app and desktop
		HttpSession session = request != null ? request.getSession() : null;

		if (session != null) {
			try {
				// Get application config
				ApplicationConfig appCfg = Config.getApplicationConfig(appName);
				// get hashtable with all current connections by user
				Hashtable connectionList = (Hashtable) session.getAttribute(ContainerLogonAction.CONTAINERS);
				if (connectionList != null && desktopName!=null) {				
					Hashtable connections = (Hashtable) connectionList.get(desktopName);
					if (connections != null) {		
						Enumeration userIds = connections.keys();
						while (userIds.hasMoreElements()) {
							String userId = (String) userIds.nextElement();
							if (appCfg.checkAdminAccessForUser(userId)) {
								valid = true;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				baseMediator.addError("desktop.configError", e); //$NON-NLS-1$
				setRequestHasErrors(request, true);	
			}
		}

		if (!valid && !getRequestHasErrors(request)) {
			baseMediator.addError("error.bad.userid.password"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		return !getRequestHasErrors(request);
	}

	/**
	 * Log the error.
	 * 
	 * @param request
	 * @param response
	 * @param params
	 * @param methodName
	 * 
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		
		// FDC logging is skipped
		
	}

}
