/*
 * Sends every GET and POST through one handler. The handler looks up the plugin registered under a
 * fixed id and passes the whole request and response to that plugin's "OfficeOnlineCommands"
 * service, which writes the reply. Each call is wrapped in begin and end debug lines that carry a
 * global request number.
 */
package com.ibm.ecm.servlets;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.jaxrs.GlobalConfiguration;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OfficeOnlineServlet extends HttpServlet {

	private static String OFFICE_ONLINE_PLUGIN_ID = "officeOnlinePlugin";
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	private void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "process";			
		// Starts at zero so the finally block can still log an end line if getting the next
		// request number throws.
		long reqNo = 0;			
		try {
			reqNo = GlobalConfiguration.getInstance().getNextRequestNumber();				
			Logger.logDebug(this, methodName, request, "-------- BEGIN REQUEST " + reqNo + " ---------");
			Logger.logEntry(this, methodName, request);			
			
			Plugin officeOnlinePlugin = PluginUtil.getPlugin(request, OFFICE_ONLINE_PLUGIN_ID); 
			// When the plugin is not registered, only an error is logged and nothing is written to
			// the response here.
			if (officeOnlinePlugin == null) {
				Logger.logError(this, methodName, request, "Office Online Plugin not found");
					
			} else {
				String serviceId = "OfficeOnlineCommands";
				PluginUtil.invokeService(officeOnlinePlugin, serviceId, request, response);
			}


		} finally {
			Logger.logExit(this, methodName, request);
			Logger.logDebug(this, methodName, request, "-------- END REQUEST " + reqNo + " ---------");
		}
	}
}
