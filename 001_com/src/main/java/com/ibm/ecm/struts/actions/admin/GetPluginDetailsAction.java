/*
 * Looks up a plugin named by the "plugin" request parameter and returns it as JSON. createMediator
 * builds a PluginsMediator and stores it in the "mediator" request attribute. executeBaseAction
 * fetches it through getMediator, sets the plugin on it or adds a load-error message, then writes
 * the mediator out. Every request passes validation.
 */
package com.ibm.ecm.struts.actions.admin;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.PluginsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.PluginUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point to get the details for a plugin from the global configuration.
 */
public class GetPluginDetailsAction extends BaseAction implements Constants, ParamConstants
{
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

        PluginsMediator pluginsMediator = (PluginsMediator) getMediator(request);

		// May be null when the parameter is absent; the value is logged and passed to
		// PluginUtil.getPlugin as is.
		String pluginId = request.getParameter("plugin");

		Logger.logInfo(this, methodName, request, "plugin id = " + pluginId);

		try
		{
			Plugin plugin = PluginUtil.getPlugin(request, pluginId);

			// A null result and a thrown exception both end in the same plugin.load.error message,
			// but only the exception is logged as an error.
			if (plugin == null)
			{
		        pluginsMediator.addMessage("plugin.load.error");
			}
			else
			{
		        pluginsMediator.setPlugin(plugin);
			}
		}
		catch (Exception e)
		{
			Logger.logError(this, methodName, request, e);
	        pluginsMediator.addMessage("plugin.load.error");
		}

		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		PluginsMediator baseMediator = new PluginsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);

		return baseMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// Do nothing
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}
}
