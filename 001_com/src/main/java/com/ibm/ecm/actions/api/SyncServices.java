/*
 * Prepares requests for reading and setting a notification URL, both under the "sync.sync"
 * security topic. Each method checks its required parameters (userid and desktop, plus url for the
 * setter) and returns at the first failure, after storing a localized BaseMediator error under
 * "mediator". Once that check passes, it fills in defaults for application and login_desktop. The
 * setter then also validates the url.
 */
package com.ibm.ecm.actions.api;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class SyncServices {
	
	/**
	 * Set up call parameters for getNotifyUrl
	 * @param request
	 */
	@SuppressSecurityTrace
	public static void getNotifyUrlPrepare(HttpServletRequest request) throws IOException {
		String methodName = "setNotifyUrlPrepare";
		Logger.logEntry(Repository.class, methodName, request);

		// Only the getter sets an action attribute; setNotifyUrlPrepare sets none.
		request.setAttribute("action", "get");
		request.setAttribute("securityTopic", "sync.sync");
		
		// check the parameters needed for invoking getNotifyUrl call
		String[] requiredParameters = { "userid", "desktop" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Repository.class, methodName, request);
			return;
		}
		
		// add application with default value
		if (request.getParameter("application") == null) {
			request.setAttribute("application", "navigator");
		}
		
		// add login_desktop with default value
		if (request.getParameter("login_desktop") == null) {
			request.setAttribute("login_desktop", request.getParameter("desktop"));
		}			
		
		Logger.logExit(Repository.class, methodName, request);
	}
	
	/**
	 * Set up call parameters for setNotifyUrl
	 * @param request
	 */
	@SuppressSecurityTrace
	public static void setNotifyUrlPrepare(HttpServletRequest request) throws IOException {
		String methodName = "setNotifyUrlPrepare";
		Logger.logEntry(Repository.class, methodName, request);

		request.setAttribute("securityTopic", "sync.sync");
		
		// check the parameters needed for invoking setNotifyUrl call
		String[] requiredParameters = { "userid", "desktop", "url" };
		String nullParameterName = Util.checkRequiredParameters(request, requiredParameters);
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Repository.class, methodName, request);
			return;
		}
		
		// add application with default value
		if (request.getParameter("application") == null) {
			request.setAttribute("application", "navigator");
		}
		
		// add login_desktop with default value
		if (request.getParameter("login_desktop") == null) {
			request.setAttribute("login_desktop", request.getParameter("desktop"));
		}		
				
		// validate the url
		String url = Util.getParamFromRequest(request, "url");
		if (!Util.checkUrl(url)){
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.id.parameter.paraminvalid", url);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Desktop.class, methodName, request);
			return;
		}
		
		Logger.logExit(Repository.class, methodName, request);
	}
}
