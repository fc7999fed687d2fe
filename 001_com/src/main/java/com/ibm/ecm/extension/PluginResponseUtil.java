package com.ibm.ecm.extension;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.serviceability.Logger;

/**
 * Helpers for plug-in services that answer with JSON.
 */
public class PluginResponseUtil {

	private PluginResponseUtil() {
	}

	/**
	 * Writes the JSON response of a plug-in service the way the web application writes its own
	 * (response filters, secure prefix, compression), through the service's callbacks.
	 * 
	 * @param serviceId
	 *            the id of the service, for the log
	 */
	public static void writeJSONResponse(HttpServletRequest request, HttpServletResponse response, JSONResponse jsonResponse, PluginServiceCallbacks callbacks, String serviceId) throws Exception {
		Logger.logDebug(PluginResponseUtil.class, "writeJSONResponse", request, "Writing the response of plug-in service " + serviceId); //$NON-NLS-1$ //$NON-NLS-2$
		callbacks.writeJSONResponse(jsonResponse, response);
	}
}
