package com.ibm.ecm.extension;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Defines a new service for the IBM FileNet Content Navigator server. 
 */
public abstract class PluginService {

	/**
	 * Returns the unique identifier for this service. This should be a fully qualified JavaScript namespace.
	 * For example: <i>myPluginNS.myPluginId.myPluginService</i>.
	 * 
	 * @return The ID
	 */
	public abstract String getId();
	
	/**
	 * Returns the identifier of the existing service that this plug-in service will override, or <tt>null</tt> if the
	 * service does not override a pre-existing service. 
	 * @return The overridden service ID
	 */
	public String getOverriddenService() {
		// Null by default, so a service that does not override this adds a new ID rather than
		// replacing an existing service.
		return null;
	}

	/**
	 * This method is responsible for servicing all requests for this action.
	 * <p>
	 * The command is parsed from the request parameter "cmd":
	 * <pre>
	 * String cmd = request.getParameter("cmd");
	 * </pre>
	 * The command may be passed in the body of the request as a JSON object.
	 * In this case, a JSON object is parsed from the request input stream:
	 * <pre>
	 * JSONObject params = JSONObject.parse(request.getInputStream());
	 * String cmd = (String)params.get("cmd");
	 * </pre>
	 * 
	 * @param callbacks The plug-in service callbacks
	 * @param request The servlet request object
	 * @param response The servlet response object
	 * @throws Exception If an error occurs while processing the request
	 */
	public abstract void execute(PluginServiceCallbacks callbacks, HttpServletRequest request,
		HttpServletResponse response) throws Exception;

	/**
	 * Returns whether the service requires authentication.
	 * 
	 * @param request The servlet request object
	 * @return true if the service should be secured (validated)
	 */
	public boolean isSecureService(HttpServletRequest request) {
		// Defaults to requiring authentication for every request without looking at the request. A
		// service must override this to opt out.
		return true;
	}	
}
