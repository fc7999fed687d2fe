package com.ibm.ecm.struts.actions;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.LayoutConfigMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Read the Layout configuration
 */
public class ListLayoutConfigAction extends BaseAction {
	
	// Built-in layout, always listed ahead of the plugin layouts.
	private static Map<String, Object> defaultLayoutList = new LinkedHashMap<String, Object>();
	static {
	defaultLayoutList.put("ecm.widget.layout.NavigatorMainLayout", "default");
	}
	
	private static Map<String, Object> defaultCommonActionHandlerList = new LinkedHashMap<String, Object>();

	/**
	 * Creates and sets a mediator to be used
	 * 
	 * @param request
	 *            the HTTP request to get parameters from
	 * @return BaseMediator the mediator for this request
	 * */
	protected BaseMediator createMediator(HttpServletRequest request) {
		final String METHODNAME = "createMediator"; //$NON-NLS-1$
		Logger.logEntry(this, METHODNAME, request);
		LayoutConfigMediator mediator = new LayoutConfigMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator); //$NON-NLS-1$
		Logger.logExit(this, METHODNAME, request);
		return mediator;
	}

	/**
	 * Execute this base action
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String METHODNAME = "executeBaseAction"; //$NON-NLS-1$
		Logger.logEntry(this, METHODNAME, request);

		LayoutConfigMediator mediator = (LayoutConfigMediator) getMediator(request);
		String id = request.getParameter("id");
		// Access to the shared static map is serialized across requests while it is copied.
		synchronized (defaultLayoutList) {
		try {	
			// Built-in layouts come first. A plugin layout with the same key replaces the value
			// but keeps the built-in position, because LinkedHashMap keeps the original insertion
			// order.
			Map<String, Object> layoutList = new LinkedHashMap<String, Object>(defaultLayoutList);
			layoutList.putAll(PluginUtil.getPluginLayouts(request));
			mediator.setLayoutMap(layoutList);
			Map<String, Object> featureList = new LinkedHashMap<String, Object>();
			featureList.putAll(PluginUtil.getPluginFeatures(request));
			mediator.setFeatureMap(featureList);
			// The shared static map is passed as is, not copied.
			mediator.setCommonActionHandler(defaultCommonActionHandlerList);
			mediator.setDesktopId(id);
		} catch (Exception e) {
			mediator.addError("desktop.configError");
			Logger.logError(this, METHODNAME, request, e);
		} finally {
			// The response is written whether or not building the maps failed.
			this.writeJSONMediator(request, response);
		}
		}
		Logger.logExit(this, METHODNAME, request);
	}

	/**
	 * Validate the request
	 * 
	 * @param request
	 *            The Http request
	 * @param response
	 *            The Http response
	 * @return success of validating all request params
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String METHODNAME = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, METHODNAME, request);

		BaseMediator baseMediator = getMediator(request);
		String appName = request.getParameter("application");

        Logger.logDebug(this, METHODNAME, request, "Request Parameter: app name = " + appName); //$NON-NLS-1$
		// An application parameter that is null, empty or only whitespace is rejected.
		if (appName == null || appName.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "application");//$NON-NLS-1$ //$NON-NLS-2$
			this.setRequestHasErrors(request, true);
		}

		Logger.logExit(this, METHODNAME, request);
		return !this.getRequestHasErrors(request);
	}

	/**
	 * Does nothing for this action.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params,
			String methodName) {
	}
}
