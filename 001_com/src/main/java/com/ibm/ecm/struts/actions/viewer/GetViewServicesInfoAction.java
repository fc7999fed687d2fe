/*
 * Returns, as JSON, the view services information a client needs to display a document.
 * executeBaseAction validates docUrl and serverType and checks the session's repository
 * connection. On an error-free request it asks the session-scoped DocServicesSessionBean for a
 * ViewServicesInfo and stores it in the mediator. Any Throwable from that step is mapped to one of
 * three error keys. The mediator's JSON is written whenever the code reaches the write, and a
 * try/finally stops the monitoring counter even if a step throws.
 */
package com.ibm.ecm.struts.actions.viewer;

import com.ibm.ecm.beans.viewer.DocServicesSessionBean;
import com.ibm.ecm.beans.viewer.ViewServicesInfo;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.viewer.ViewServicesInfoMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.ViewerUtil;

import java.io.OutputStream;
import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * Handles retrieving the view services information of a document
 * </p>
 * <p>
 * Will produce a JSON object containing the information needed to display the
 * content
 * </p>
 * 
 */
public class GetViewServicesInfoAction extends BaseAction {
	 private static final String COPYRIGHT =
	   "Licensed Materials - Property of IBM " +
	   "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
	   "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
	   "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
	   "(c) Copyright IBM Corp. 2004, 2006.  " +
	   "All Rights Reserved. " +
	   "US Government Users Restricted Rights " +
	   "Use, duplication or disclosure restricted by GSA " +
	   "ADP Schedule Contract with IBM Corporation";
	 
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http
	 * .HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// VALIDATION IS DONE IN executeBaseAction METHOD
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get session
		HttpSession session = request.getSession(false);

		// get resources
		getResources(request);
        	
		// get document url mediator
		ViewServicesInfoMediator viewServicesInfoMediator = (ViewServicesInfoMediator)getMediator(request);

		// Stays null unless the docUrl yields a non-empty repository id. The counter is started
		// before the try, so its finally block stops any counter that was started.
		MonitoringCounter counter = null;
		
		// get document url
		String docUrl = request.getParameter("docUrl");
        String serverName = ViewerUtil.getRepositoryIdFromDocUrl(docUrl);

		if(serverName != null && serverName.length() > 0){
			counter = new PchUserMonitoringCounter(serverName, PCHCounters.THUMBNAIL);
			counter.start();
		}
		// Everything after the counter start sits inside this try. Its finally stops the counter
		// even when validation, the bean call or the response write throws.
		try {
		
		// get mime type
		String contentType = request.getParameter("contentType");

		// get server type
		String serverType = request.getParameter("serverType"); //$NON-NLS-1$

        Logger.logInfo(this, methodName, request, "Request Parameters: docUrl = " + docUrl + " contentType = " + contentType + " serverType = " + serverType);
		
		// validate document url
		if (docUrl == null || docUrl.trim().length() < 1) {

			viewServicesInfoMediator.addError("error.parm.null", "docUrl");
		}

		// validate server type
		if (serverType != null) {
			serverType = serverType.trim();
			// A null serverType skips both checks. After trimming, the empty string and "ci" are
			// accepted without a connection check, and any other unlisted value records an error.
			if (!serverType.equals("")
					&& !serverType.equals("ci")
					&& !serverType.equals("od")
					&& !serverType.equals("cm")
					&& !serverType.equals("p8")
					&& !serverType.equals("cmis")
					&& !serverType.equals("box"))
				viewServicesInfoMediator.addError("error.parm.null",
						"serverType");
			
            if (serverType.equals("od") || serverType.equals("cm")
                    || serverType.equals("p8") || serverType.equals("cmis") || serverType.equals("box"))
            {

            	// A null connection, or a Connection whose isConnected() is false, is reported as
            	// expired. A non-null object of another type is accepted.
            	Object connection = Util.getConnection(session, serverType, serverName);
                if (connection == null || (connection instanceof Connection && !((Connection)connection).isConnected()))
                {
                    Logger.logDebug(this, methodName, request, "The session does not have a valid connection to the server " + serverName);
                    viewServicesInfoMediator.addError("error.repository.connection.expired");
                }
            }
		}

		// if no errors, get view services info
		if (viewServicesInfoMediator.getErrors().isEmpty()) {
			// Only reached when no validation or connection error was recorded.
			try {
				// Get an synchronized instance of the document services session
				// bean
				DocServicesSessionBean docServicesSessionBean;
				// The bean is looked up and lazily created under the session's monitor. Concurrent
				// requests locking the same session object therefore reuse one stored bean.
				synchronized (request.getSession()) {
					docServicesSessionBean = (DocServicesSessionBean) request
							.getSession().getAttribute(
									"docServicesSessionBean");
					if (docServicesSessionBean == null) {
						docServicesSessionBean = new DocServicesSessionBean(
								request.getSession());
						request.getSession().setAttribute(
								"docServicesSessionBean", docServicesSessionBean);
					}
				}
				
				// Get the docservices cookies if there are any
				Cookie[] cookies = request.getCookies();
				// Flattened as name=value pairs, each followed by a comma: cookies A=1 and B=2
				// give "A=1,B=2,". The string is empty with no cookies.
				StringBuffer cookieProperty = new StringBuffer();
				if (cookies != null) {
					for (int j = 0; j < cookies.length; j++) {
						cookieProperty.append(cookies[j].getName());
						cookieProperty.append("=");
						cookieProperty.append(cookies[j].getValue());
						cookieProperty.append(",");
					}
				}

				// The bean receives this action's request URL parsed as a URL, the raw parameters,
				// and the request and response. It returns the info object that the mediator holds
				// for the JSON output.
				ViewServicesInfo viewServicesInfo = docServicesSessionBean.getViewServicesInfo(
														cookieProperty.toString(),
														new URL(request.getRequestURL().toString()), 
														docUrl,
														contentType,
														serverType,
														request,
														response);
				viewServicesInfoMediator.setViewServicesInfo(viewServicesInfo);

			} catch (Throwable e) {
				// Throwable is caught rather than Exception, so an OutOfMemoryError during
				// retrieval also becomes an error entry. The error key depends on the type: out of
				// memory, an HTTP failure, or else a generic retrieval error that carries no
				// exception detail.
				logFDC(request, response, null,
						methodName);
				Logger.logError(this, methodName, request, e);
				if (e instanceof OutOfMemoryError) 
					viewServicesInfoMediator.addError("viewingServices.writePageOutOfMemory");
				else if (e instanceof DocServicesSessionBean.HttpException){
					// An HttpException is reported with two arguments, its status code as text and
					// its message. A 404 with message "Not Found" gives the arguments "404" and
					// "Not Found".
					DocServicesSessionBean.HttpException httpException = (DocServicesSessionBean.HttpException)e;
					viewServicesInfoMediator.addError("viewingServices.httpErrorOnRetrieve", new String[] { Integer.toString(httpException.getStatusCode()), httpException.getMessage() });
				} else 
					viewServicesInfoMediator.addError("viewingServices.retrieveDocError");
			}
		}

		// write out response
		response.setContentType("text/json");
		// The body is the mediator's JSON in UTF-8, holding either the info or the collected
		// errors.
		OutputStream os = response.getOutputStream();
		os.write(viewServicesInfoMediator.toJSONString().getBytes("UTF8"));
		os.close();
		
		} finally {
		// Runs on every exit from the try, including exceptions, so a started counter is always
		// stopped.
		if(counter != null){    		
			counter.stop();
		}
		}

		Logger.logExit(this, methodName, request);
	}
	
    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // executeBaseAction casts getMediator's result to ViewServicesInfoMediator, the type built
        // here from the request, its message resources and its locale.
        return new ViewServicesInfoMediator(request, getResources(request), request.getLocale());
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        // Re-reads the raw request parameters rather than the trimmed serverType, and logs them at
        // info level after a retrieval failure.
        String docUrl = request.getParameter("docUrl");
        String contentType = request.getParameter("contentType");
        String serverType = request.getParameter("serverType"); //$NON-NLS-1$
        Logger.logInfo(this, methodName, request, "Request Parameters: docUrl = " + docUrl + " contentType = " + contentType + " serverType = " + serverType);
    }

}
