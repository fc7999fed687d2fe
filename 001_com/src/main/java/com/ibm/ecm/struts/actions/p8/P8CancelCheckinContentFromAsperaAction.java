/*
 * Cancels an Aspera check-in by finding the growing input stream that
 * P8CheckinContentFromAsperaAction stores in its shared static map under the request's
 * destinationRoot. It closes that stream and removes the map entry. A JSON mediator response is
 * written whatever the lookup finds.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.aspera.GrowingFileInputstream;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action that cancels an Aspera check-in by closing and discarding the growing input stream
 * registered for the given destination root.
 */
public class P8CancelCheckinContentFromAsperaAction extends P8BaseAction {
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new BaseMediator(request, getResources(request), request.getLocale());
	}

	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// get the mediator
		getMediator(request);
		
		final String methodName = "execute";
		Logger.logEntry(this, methodName, request);
		final JSONResponse jsonResponse = new JSONResponse();
		
		try {
			InputStream is = null;
			// The map is read directly, so a cancel only has an effect if the check-in action has
			// already registered a stream under the same root.
			Map<String,GrowingFileInputstream> growingFileInputstreamMap = P8CheckinContentFromAsperaAction.growingFileInputstreamMap;
			String destinationRoot = request.getParameter("destinationRoot");
			if (null != growingFileInputstreamMap && null!=destinationRoot){
				is = growingFileInputstreamMap.get(destinationRoot);
				if (null != is){
					Logger.logInfo(this, methodName, request, "Close the Aspera input stream due to the transfer task is cancelled");
					is.close();
				}
				// The entry is removed even when its value was null, so a repeated cancel for the
				// same root finds nothing and does nothing.
				growingFileInputstreamMap.remove(destinationRoot);
			}
		} catch (Exception ex) {
			Logger.logError(this, methodName, request, ex);
			return;
		} finally {
			// This runs even after the early return in the catch block, so the client gets a
			// response on failure too.
			writeJSONMediator( request, response );
		}
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object parameters, String methodName) {
		// do nothing
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}
}
