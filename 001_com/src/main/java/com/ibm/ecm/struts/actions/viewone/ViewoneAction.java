/*
 * Sends viewer requests to a service chosen by the action request parameter, or to the platform
 * service when no registered service matches. A registry built once at class load holds the
 * services keyed by id. A set of op values marks requests that are exempt from the secure service
 * check. Before dispatch, each request parameter is logged.
 */
package com.ibm.ecm.struts.actions.viewone;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ViewoneServiceMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewoneAction extends BaseAction {
	/**
	 * Shared by all instances and keyed by each service's getId(). The shown code writes to it
	 * only in the static block.
	 */
	private static Map<String, BaseService> serviceMap = Collections
			.synchronizedMap(new HashMap<String, BaseService>());
	/**
	 * Entries are lowercase because the op parameter is lowercased before the lookup.
	 */
	private static Set<String> exceptionOp = Collections
			.synchronizedSet(new HashSet<String>());
	private static BaseService defaultService;
	static {
		BaseService service = new ViewoneVirtualService();
		serviceMap.put(service.getId(), service);
		// The platform service is registered like the others and is also kept as the fallback for
		// unknown or missing action ids.
		defaultService = new ViewonePlatformService();
		serviceMap.put(defaultService.getId(), defaultService);
		exceptionOp.add("streamer");
		exceptionOp.add("redact");
		exceptionOp.add("resource");
		exceptionOp.add("com.ibm.dv.client.viewer");
		exceptionOp.add( "clientlog" );
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		return new ViewoneServiceMediator(request, getResources(request),
				request.getLocale());

	}

	/*
	 * Override, to disable the validation logic in BaseAction.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	/*
	 * <P> Checks the op request parameter to see if the secure service should
	 * be disabled or enabled.</P>
	 * 
	 * @return true if the secure service is enabled
	 * 
	 * @param request The HttpServletRequest object
	 */
	public boolean isSecureServiceEnabled(HttpServletRequest request) {
		// Starts from the parent's decision: if the parent already disables the secure service,
		// the op checks are skipped and false is returned.
		boolean opIsException = !super.isSecureServiceEnabled(request);
		if (!opIsException) {
			String op = request.getParameter("op");
			if (op != null) {
				// The lookup ignores case, so op=Streamer lowercases to streamer and is exempt.
				if (exceptionOp.contains(op.toLowerCase()))
					opIsException = true;
				else if (op.equals("tile")) {
					String tileop = request.getParameter("tileop");
					opIsException = (tileop != null && tileop.equals("lic"));
					if (!opIsException) {
						String annot = request.getParameter("annot");
						String originalDocUrl = request
								.getParameter("originalDocURL");
						opIsException = (annot != null && originalDocUrl != null);
					}
				}
			}
		}
		return !opIsException;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// Logs every request parameter name with its first value; the params argument is not used.
		Enumeration<String> e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			String value = request.getParameter(name);
			Logger.logInfo(this, methodName, request, "Request Parameter: "
					+ name + " = " + value);
		}
	}

	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);
		Object params = null;
		logFDC(request, response, params, "executeBaseAction");

		String actionId = request.getParameter("action");
		// A missing action parameter passes null, which finds no service and falls to the default
		// branch.
		invokeService(actionId, request, response);

		Logger.logExit(this, methodName, request);
	}

	private void invokeService(String actionId, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		BaseService service = serviceMap.get(actionId);
		if (null != service)
			service.execute(request, response,
					(ViewoneServiceMediator) getMediator(request));
		else if ( actionId != null && actionId.equals( "mlrTest" )) {
			// mlrTest has no registered service and instead writes the mediator's JSON response
			// directly.
			getMediator(request).writeJSONResponse(request, response);
		} else {
			Logger.logDebug(this, "invokeService", request,
					"action returned null service.  Calling ViewonePlatformService.");

			defaultService.execute(request, response,
					(ViewoneServiceMediator) getMediator(request));
		}
	}

}
