/*
 * Times each HTTP request and, depending on debug logging and the system monitor flag, logs a
 * summary line and records per-request statistics with the PCH listener. Before the chain runs, it
 * stores a new, started MessageTrace for the thread, with the request URL as target and the
 * principal's name as user. Code further down can then change the target, operation, repository
 * and error state through MessageTraceHandlerFactory. In a finally block, which runs even when the
 * chain throws, it stops the trace, clears the thread's slot and reports. init must run first,
 * because it sets the static header-tracing flags and the listener that doFilter uses.
 */
package com.ibm.ecm.integration.common.messageTrace.servlet;

import com.filenet.pch.Accumulator;
import com.filenet.pch.Container;
import com.filenet.pch.Event;
import com.filenet.pch.Listener;
import com.filenet.pch.PCHeventClass;
import com.ibm.ecm.integration.common.messageTrace.MessageTrace;
import com.ibm.ecm.integration.common.messageTrace.MessageTraceHandler;
import com.ibm.ecm.integration.common.messageTrace.MessageTraceHandlerFactory;
import com.ibm.ecm.integration.common.monitoring.SystemMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageTraceFilter implements Filter {

	private static Log logger = LogFactory.getLog(MessageTraceFilter.class);
	public final static String INITPARM_TRACE_HTTP_URL_HEADERS = "traceHTTPURLHeaders";
	public final static String INITPARM_TRACE_HTTP_BODY = "traceHTTPURLBody";
	public final static String INITPARM_CONFIG_FILE = "configFile";
	/**
	 * Static, so the value set by init holds for all instances; it stays false unless the init
	 * parameter is "true" in any case.
	 */
	private static boolean traceHTTPURLHeaders = false;
	private static boolean traceHTTPBody = false;
	/**
	 * Obtained from SystemMonitor in init, and used without a null check in the monitoring branch
	 * of doFilter.
	 */
	private static Listener pchListener = null;
	
	public void destroy() {
		// Shuts down the system monitor when the container takes the filter out of service.
		SystemMonitor.shutdown();
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		// The cast is unchecked, so the filter assumes every request is an HTTP request.
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// A trace is created only when its data will be used, either by the debug summary or by
		// monitoring.
		if (logger.isDebugEnabled() || SystemMonitor.monitoring) {			
			MessageTrace msgTrace = new MessageTrace();
			msgTrace.start();
			MessageTraceHandler msgTraceHandler = MessageTraceHandlerFactory
					.getHandler();
			msgTraceHandler.setMessageTrace(msgTrace);
			msgTrace.setTarget(httpRequest.getRequestURL().toString());
			msgTrace.setUserName(getAuthenticatedUser(httpRequest));
		}

		// Trace HTTP URL headers request
		if (logger.isDebugEnabled() && isTraceHTTPURLHeaders())
			traceHTTPRequest(httpRequest);

		try {
			filterChain.doFilter(request, response);
		} finally {

		// These defaults apply when no trace is found: an elapsed time of 0 and null names.
		String target = null;
		String operation = null;
		long elapsedTime = 0;
		String user = null;
		String repositoryName = null;
		boolean errorResponse = false;
		MessageTrace msgTrace2 = null;

		if (logger.isDebugEnabled() || SystemMonitor.monitoring) {
			MessageTraceHandler msgTraceHandler2 = MessageTraceHandlerFactory
					.getHandler();
			msgTrace2 = msgTraceHandler2.getMessageTrace();
			if (msgTrace2 != null) {
			user = msgTrace2.getUserName();
			target = msgTrace2.getTarget();
			operation = msgTrace2.getOperation();
			repositoryName = msgTrace2.getRepositoryName();
			errorResponse = msgTrace2.isErrorResponse();
			msgTrace2.stop();
			elapsedTime = msgTrace2.getResponseTime();
			// Clears the thread's slot so that a pooled thread does not carry this trace into its
			// next request.
			msgTraceHandler2.resetAllMessageTraces();
			}
		}

		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();

			if (user != null)
				sb.append("User [").append(user).append("]'s request for ");
			else
				sb.append("Request for ");

			sb.append(target);
			if (operation != null)
				sb.append(" operation[").append(operation).append("]");
			sb.append(" has been processed in ");
			sb.append(elapsedTime).append("ms");
			logger.debug(sb.toString());

			// Trace HTTP URL headers and body response
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			if (isTraceHTTPURLHeaders())
				traceHTTPResponse(httpResponse);
		}

		if (SystemMonitor.monitoring) {
			Event requestEvent = null;
			Event allRequestsForThisRepo = null;
			// Built by string concatenation, so a target T with no operation set gives the name
			// "T::null".
			String eventName = target + "::" + operation;
			// When there is a repository name, such as "OS1", the per-operation event lives in the
			// "Repository::OS1" container, and that container's "AllRequests" event also counts
			// and times the request. Without a repository name, the event is looked up on the
			// listener directly.
			if (repositoryName != null) {
				// set request performance event for "repository name" instance
				Container container = pchListener
						.lookupContainer("Repository::" + repositoryName);
				requestEvent = container.lookupEvent(PCHeventClass.RPC,
						eventName);

				allRequestsForThisRepo = container.lookupEvent(
						PCHeventClass.RPC, "AllRequests");
				allRequestsForThisRepo.recordEvent();

				Accumulator accumElaspedTime = allRequestsForThisRepo
						.lookupAccumulator("ElapsedTime");
				accumElaspedTime.recordValue(elapsedTime);
			} else
				requestEvent = pchListener.lookupEvent(PCHeventClass.RPC,
						eventName);

			//  Record stats for target::operation
			requestEvent.recordEvent();
			Accumulator accumElaspedTime = requestEvent
					.lookupAccumulator("ElapsedTime");
			accumElaspedTime.recordValue(elapsedTime);

			// record stats for all requests, for all repositories
			Event rootAllRequestsEvent = pchListener.lookupEvent(
					PCHeventClass.RPC, "AllRequests");
			// Every request counts toward the root "AllRequests" event, whatever its repository.
			rootAllRequestsEvent.recordEvent();

			Accumulator rootAllRequestAccumulator = rootAllRequestsEvent
					.lookupAccumulator("ElapsedTime");
			rootAllRequestAccumulator.recordValue(elapsedTime);
			
			//record number of errors
			if (errorResponse) {
				// Each failed request adds 1 to the "ErrorResponse" accumulator of each event it
				// was counted under: the operation event, the repository total when present, and
				// the root total.
				Accumulator accumError = null;
				//record number of errors for this target::operation
				if (requestEvent != null) {
					accumError = requestEvent.lookupAccumulator("ErrorResponse");
					accumError.recordValue(1L);
				}
				// record number of errors for this repository
				if(allRequestsForThisRepo != null){
					accumError = allRequestsForThisRepo.lookupAccumulator("ErrorResponse");
					accumError.recordValue(1L);
					}
				//record number of errors for all repositories
				if(rootAllRequestsEvent != null){
					accumError = rootAllRequestsEvent.lookupAccumulator("ErrorResponse");
					accumError.recordValue(1L);
					}
			}

		}

		}
	}

	/**
	 * Returns the principal's name, or null for a request with no principal.
	 */
	private String getAuthenticatedUser(HttpServletRequest request){

		Principal principal = request.getUserPrincipal();
		String userId = null;

		if (logger.isDebugEnabled()){
			logger.debug("User principal from request : " + principal) ;
		}

		if (principal != null) {
			userId = principal.getName();

			if (logger.isDebugEnabled()){
				logger.debug("UserId from request principal : " + userId) ;
			}
		}
		
		return userId;
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		String parm = filterConfig.getInitParameter(INITPARM_TRACE_HTTP_URL_HEADERS);
		if ("true".equalsIgnoreCase(parm))
			traceHTTPURLHeaders = true;

		parm = filterConfig.getInitParameter(INITPARM_TRACE_HTTP_BODY);
		if ("true".equalsIgnoreCase(parm))
			traceHTTPBody = true;
		
		parm = filterConfig.getInitParameter(INITPARM_CONFIG_FILE);
		// Without a configFile parameter, monitoring is off; with one, the file decides. The
		// monitor is then created with that flag, and its listener is kept in the static field.
		boolean monitoringEnabled = false;
		if (parm != null)
			monitoringEnabled = checkIfMonitoringEnabled(parm);
		else monitoringEnabled = false;
		
		// get PCH listener instance of system Monitor
		pchListener = SystemMonitor.instance(monitoringEnabled).getPCHListener();
	}

	/**
	 * Reads the "enableMonitoring" property from the given classpath resource.
	 * Monitoring is enabled when the property is missing or the resource
	 * cannot be read.
	 */
	private boolean checkIfMonitoringEnabled(String configFile) {
			// Starts as true, so monitoring stays on when the resource is missing or unreadable.
			boolean monitoring = true;
					
			Properties props;
			InputStream in = null;
			try {
				in = this.getClass().getClassLoader().getResourceAsStream(configFile);
				String msg = "Resource " + configFile + " was not found in classpath";
				if (in == null) {
					if (logger.isErrorEnabled())
						logger.error(msg);
					// Thrown so that the catch below runs, which logs the problem again and keeps
					// monitoring on.
					throw new IOException(msg);
				}
				props = new Properties();
				props.load(in);
				String strMonitoringEnabled = props
						.getProperty("enableMonitoring");
				// A missing key keeps monitoring on; otherwise Boolean.valueOf is true only for
				// "true" in any case, and any other value turns monitoring off.
				if (strMonitoringEnabled==null)
					monitoring = true;
				else 
					monitoring = Boolean.valueOf(strMonitoringEnabled);
			} catch (IOException e) {
				if (logger.isErrorEnabled())
					logger.error("Error in reading configuration file "+configFile, e);
				monitoring = true;
			} finally{
				// Closes the stream on every path; a failure to close is only logged.
				if (in!=null) try {
					
					in.close();
				} catch (IOException e) {
					if (logger.isErrorEnabled())
						logger.error("Error in closing configuration file "+configFile, e);
				}
			}

			return monitoring;
		
	}

	/**
	 * Logs the request line, then each header at trace level, one line per header name with its
	 * values joined by "; ".
	 */
	private void traceHTTPRequest(HttpServletRequest httpRequest) {
		logger.trace(httpRequest.getMethod() + " "
				+ httpRequest.getRequestURL().toString());

		Enumeration<String> headerNames = httpRequest.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			Enumeration<String> headerValues = httpRequest
					.getHeaders(headerName);
			// For the values "a" and "b", the text becomes "a; b; " and the stripped result "a;
			// b". A header with no values leaves "", and Math.max keeps the end index at 0.
			String valueStr2 = "";
			while (headerValues.hasMoreElements())
				valueStr2 += headerValues.nextElement() + "; ";
			// strip the trailing "; " separator
			String valueStr = valueStr2.substring(0, Math.max(0, valueStr2.length() - 2));
			logger.trace(headerName + ": " + valueStr);
		}

		if (isTraceHTTPBody()){
		}

	}

	private void traceHTTPResponse(HttpServletResponse httpResponse) {
	}

	public static boolean isTraceHTTPURLHeaders() {
		return traceHTTPURLHeaders;
	}

	public static boolean isTraceHTTPBody() {
		return traceHTTPBody;
	}

}
