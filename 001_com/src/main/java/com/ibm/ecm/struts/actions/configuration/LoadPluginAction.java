package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.PluginsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action loads a plugin from a file, or unloads a plugin when enable is false.
 */
public class LoadPluginAction extends AbstractAdminConfigurationAction implements Constants, ParamConstants {

	/**
	 * Execute the action
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		PluginsMediator pluginsMediator = (PluginsMediator) getMediator(request);
		String pluginFileName = request.getParameter("fileName");
		String pluginId = request.getParameter("plugin");
		String enablePlugin = request.getParameter("enable");

		// Check that the user is allowed to do this
		if (!checkCreateRight(request, pluginsMediator, "plugins")) {
			// Without create right on plugins, nothing is loaded or unloaded, and only the
			// mediator is written.
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}

		// The file name is logged before any loading. It may be null when only an unload is
		// requested.
		Logger.logInfo(this, methodName, request, "plugin filename = " + pluginFileName);
		
		try {
			// When "enable" is absent, the plugin is loaded. Boolean.parseBoolean is true only for
			// "true" in any case, so "yes" or "1" unloads.
			if (enablePlugin != null) {
				if (Boolean.parseBoolean(enablePlugin)) {
					enablePlugin(request, pluginsMediator, pluginFileName);
				} else {
					// The unload uses the "plugin" id parameter, not the file name.
					PluginUtil.unloadPlugin(request, pluginId);
				}
			} else {
				// This is the normal processing of a plug-in.
				enablePlugin(request, pluginsMediator, pluginFileName);
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			// A failure, including a failed unload, is reported as the message "plugin.load.error"
			// rather than as an error.
			pluginsMediator.addMessage("plugin.load.error");
		}
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	/**
	 * Load plug-in from file name sent by client.
	 * @param request Request object
	 * @param pluginsMediator Mediator
	 * @param pluginFileName File name of plug-in
	 * @throws Exception
	 */
	private void enablePlugin(HttpServletRequest request,
							  PluginsMediator pluginsMediator,
							  String pluginFileName) throws Exception {

		// Retrieve plugin object from plugin factory.
		Plugin plugin = PluginUtil.loadNewPlugin(request, pluginFileName);

		// Notify client of results.
		if (plugin == null) {
			// When no plugin is returned, the client gets the load error message, and the mediator
			// holds no plugin.
			pluginsMediator.addMessage("plugin.load.error");		
		} else {
			pluginsMediator.setPlugin(plugin);
		}
	}
	

	/**
	 * Create the mediator
	 * 
	 * @param request
	 * @return BaseMediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		PluginsMediator baseMediator = new PluginsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}

}
