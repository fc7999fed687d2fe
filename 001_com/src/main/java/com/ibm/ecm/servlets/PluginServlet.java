/*
 * Serves static files packaged in plugins. GET, POST and HEAD all reach process, which reads the
 * plugin, action and resource ids from the path or from query parameters and acts only when the
 * action is "getResource". It then asks PluginUtil for the resource's date and answers 404 when
 * that date is zero. Otherwise it sets Last-Modified and a content type chosen by file extension.
 * HEAD stops after the headers, while GET and POST either answer 304 or copy the resource bytes
 * from PluginUtil into the response.
 */
package com.ibm.ecm.servlets;

import com.ibm.ecm.jaxrs.GlobalConfiguration;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.PluginUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.ecm.jaxrs.util.MessageResources;

public class PluginServlet extends HttpServlet {

	/**
	 * Reassigned from the request at the start of every process call.
	 */
	protected MessageResources resources;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp, true);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp, true);
	}

	public void process(HttpServletRequest request, HttpServletResponse response, boolean withContent) throws ServletException, IOException {
		resources = MessageResources.getGlobalMessageResources(request);
		String methodName = "process";			
		long reqNo = 0;
		String pluginId;
		String actionId;
		String resourceId;
		try {
			reqNo = GlobalConfiguration.getInstance().getNextRequestNumber();				
			Logger.logDebug(this, methodName, request, "-------- BEGIN REQUEST " + reqNo + " ---------");
			Logger.logEntry(this, methodName, request);			
			
			String extra = request.getPathInfo();
			if (extra != null) {
				// The path form is /plugin/action/resource. For "/p1/getResource/images/a.png" the
				// split gives "", "p1", "getResource", "images", "a.png", so the empty first
				// element is skipped and the later parts are rejoined into "images/a.png". At
				// least three segments are needed or the index lookups throw.
				String[] parms = extra.split("/");
				pluginId = parms[1];
				actionId = parms[2];
				resourceId = parms[3];
				for ( int i=4; i<parms.length; i++ )
					resourceId = resourceId + "/" + parms[i];
			} else {
				pluginId = request.getParameter("plugin");
				actionId = request.getParameter("action");
				resourceId = request.getParameter("resource");
			}
			
			Logger.logDebug(this, methodName, request, "Plugin: " + pluginId + ", action: " + actionId + ", resource: " + resourceId );
			
			// Any other action falls through and the response gets no body and no explicit status.
			if (actionId.equals("getResource")) {
				long lastModifiedDate = com.ibm.ecm.util.PluginUtil.getPluginResourceDate(request);
				
				if (lastModifiedDate == 0) {
					Logger.logDebug(this, methodName, request, "Missing resource" + resourceId + ".  This might be a logic error in the plugin.");	
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					response.setDateHeader("Last-Modified", lastModifiedDate);
					
					// Matched without a leading dot, so any name ending in html, such as
					// page.xhtml, is sent as text/html.
					if (resourceId.toLowerCase().endsWith("html")) {
						response.setContentType("text/html");
					} else if (resourceId.toLowerCase().endsWith(".xml")) {
						response.setContentType("text/xml");					
					} else if (resourceId.toLowerCase().endsWith(".css")) {
						response.setContentType("text/css");					
					} else if (resourceId.toLowerCase().endsWith(".js")) {
						response.setContentType("text/javascript");					
					} else if (resourceId.toLowerCase().endsWith(".json")) {
						response.setContentType("text/json");					
					} else if (resourceId.toLowerCase().endsWith(".gif")) {
						response.setContentType("image/gif");					
					} else if (resourceId.toLowerCase().endsWith(".jpg") || resourceId.toLowerCase().endsWith(".jpeg") ) {
						response.setContentType("image/jpeg");					
					}  else if (resourceId.toLowerCase().endsWith(".png")) {
						response.setContentType("image/png");			
					} else if (resourceId.toLowerCase().endsWith(".svg")) {				
						response.setContentType("image/svg+xml");					
					} else if (resourceId.toLowerCase().endsWith(".zip")) {
						response.setContentType("application/zip");					
					} else {						
						//Look up the mime type of any other plugin resource by its file extension
						int beginIndex = resourceId.lastIndexOf(".");
						// Requires a dot after the first character, so a name with no dot (index
						// -1) or with only a leading dot gets no content type. For "doc.pdf" the
						// extension passed on is ".pdf".
						if(beginIndex > 0){
							String extension = resourceId.substring(beginIndex);
							if(extension != null && extension.length() > 0){
								String contentType = com.ibm.ecm.util.MimeTypeUtil.getMimeType(extension);
								if(contentType != null && contentType.length() > 0){
									response.setContentType(contentType);
								}
							}
						}		
					}
					
					// False only for HEAD, which gets the status and headers without a body.
					if (withContent) {					
						//Calculate the dates
						long modifiedSinceDate = request.getDateHeader("If-Modified-Since");
						
						//If the Modified Since dates are the same, set the return status to Not Modified						
						if ( lastModifiedDate == modifiedSinceDate) { 
							// getDateHeader gives -1 when the header is absent. Only an exact
							// match with the plugin date counts, so any other client date resends
							// the resource.
							response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						} else { 
							//The Modified Since dates are not the same or the header is not available; resend the resource
							InputStream resourceStream = PluginUtil.getResourceFromPlugin(request); 
							try {		
								OutputStream responseStream = response.getOutputStream();
								byte buf[] = new byte[4096];
								// Copies in 4 KB chunks until read returns 0 or -1; the response
								// stream is not closed here.
								for (int len = resourceStream.read(buf); len > 0; len = resourceStream.read(buf)) {
									responseStream.write(buf, 0, len);
								}
							} finally {
								resourceStream.close();
							}
						}
					}
				}
			} 

		} finally {
			Logger.logExit(this, methodName, request);
			Logger.logDebug(this, methodName, request, "-------- END REQUEST " + reqNo + " ---------");
		}
	}

	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp, false);
	}

}
