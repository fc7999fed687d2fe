package com.ibm.ecm.struts.actions;

import com.ibm.ecm.beans.CachedResourceManagerSessionBean;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;

import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Returns prepared content.
 */
public class GetPreparedContentAction extends BaseAction {

	/**
	 * Initializes the mediator. Called from the base action.
	 * 
	 * @param request The request
	 * @return A new mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {

		// A plain BaseMediator, used here only to carry errors.
		return new BaseMediator(request, getResources(request), request.getLocale());
	}

	/**
	 * Validates the inputs, called from the base action.
	 * 
	 * @param request The HttpServletRequest object
	 * @param response The HtpServletResponse object
	 * @return True if valid
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		// Log entry
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		// Get the mediator
		BaseMediator baseMediator = getMediator(request);

		// Get parameters
		String cacheId = request.getParameter("packagedContentCacheId");
		Logger.logDebug(this, methodName, request, "Request Parameter: packagedContentCacheId = " + cacheId);

		// Check for required parameters
		if (cacheId == null || cacheId.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "packagedContentCacheId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/**
	 * Log method parameters
	 * 
	 * @param request The HttpServletRequest object
	 * @param response The HtpServletResponse object
	 * @param methodName The name of the method executing
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {

	}

	/**
	 * Executes the class. Called from the base action.
	 * 
	 * @param request The HttpServletRequest object
	 * @param response The HtpServletResponse object
	 */
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
		throws Exception {
		
		// Log entry
		String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);
		
		String desktopName = request.getParameter("desktop");
		// The counter name is built from the desktop parameter. When the parameter is missing,
		// string concatenation appends "null".
		MonitoringCounter counter = new PchUserMonitoringCounter(PCHCounters.DESKTOP_PREFIX + desktopName, PCHCounters.GETPREPARED_ACTIONS);
		counter.start();

		// Get parameters
		String cacheId = request.getParameter("packagedContentCacheId");

		// Get the mediator
		BaseMediator baseMediator = getMediator(request);

		try {
			// Get data from cache
			HttpSession session = request.getSession();
			CachedResourceManagerSessionBean cachedResourceManagerSessionBean = CachedResourceManagerSessionBean.getFromSession(session);
			// The null check guards the lookup when validation has not stopped a missing id.
			CachedResourceManagerSessionBean.CachedResourceItem cachedResourceItem = cacheId == null ? null : cachedResourceManagerSessionBean.getCachedResource(session,
					cacheId);

			if (cachedResourceItem != null) {
				boolean allowCompression =  allowCompression(request); 

				// Increase buffer size if compression will be enabled.
				if (allowCompression && !response.isCommitted()) {
					// The buffer size can only be changed before the response is committed;
					// otherwise the servlet API throws IllegalStateException. Here it is raised to
					// 64 KB (65536 bytes).
					response.setBufferSize(65536);
				}
				
				// Set the content headers
				response.setHeader("Content-Type", cachedResourceItem.getMimeType());
				response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, cachedResourceItem.getFileName()));
				
				OutputStream outputStream;
				if (allowCompression) {
					// Content-Encoding must be set before any compressed bytes are written, so the
					// client knows to decompress.
					response.setHeader("Content-Encoding", "gzip");
					outputStream = new GZIPOutputStream(response.getOutputStream());
				} else {
					outputStream = response.getOutputStream();
				}

				// Content is served only once. After the copy, the item is removed from the
				// session cache, so a repeat request with the same id gets the not-found error.
				Util.copyStream(cachedResourceItem.getInputStream(), outputStream, true);

				// Remove from the cache
				cachedResourceManagerSessionBean.removeResource(session, cacheId);
			}
			else {
				String errorMessage = MessageUtil.getMessage(request, "items.notfound") + "  " + MessageUtil.getMessage(request, "items.notfound.explanation");
				// A missing or already consumed cache item is reported as status 500 with a
				// localized message, not as 404.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
			}
		}
		catch(Exception e) {
			Logger.logError(this, methodName, request, e);
			// Exceptions reach the client through the mediator's error response rather than being
			// rethrown.
			baseMediator.addError("error.exception.general", e.getMessage());
			baseMediator.sendErrorResponse(response);
		}
		finally {
			// Log exit
			Logger.logExit(this, methodName, request);
		}
		counter.stop();
	}

}
