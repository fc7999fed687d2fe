package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.PluginsInfoMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.PluginUtil;

import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns information about the plugins.
 */
public class GetPluginsInfoAction extends BaseAction implements Constants, ParamConstants
{	
	/**
	 * Executes the class. Called from the base action.
	 * 
	 * @param request The HttpServletRequest object
	 * @param response The HtpServletResponse object
	 */
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
		throws Exception {

		// Log entry
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Get the mediator
		PluginsInfoMediator pluginsMediator = (PluginsInfoMediator) getMediator(request);
		
		// Any failure while fetching or sorting plugins is only logged. The mediator is still
		// written, with no plugins set.
		try {
			Plugin[] plugins = PluginUtil.getPlugins(request);
			// Sorting is skipped when there are zero or one plugins.
			if (plugins != null && plugins.length > 1) {
				Arrays.sort(plugins, new Comparator<Plugin>() {
				
					public int compare(Plugin plugin1, Plugin plugin2) {
						// A null plugin or a null name compares as equal to everything instead of
						// throwing.
						if (plugin1 == null || plugin2 == null) {
							return 0;
						}
						// Names are read in the request locale, so the order can differ between
						// locales.
						String n1 = plugin1.getName(request.getLocale());
						String n2 = plugin2.getName(request.getLocale());
						if (n1 == null || n2 == null) {
							return 0;
						}
						return n1.compareToIgnoreCase(n2);
					}
				
				});
			}		
			Logger.logDebug(this, methodName, request, "plugins count: " + (plugins == null ? 0 : plugins.length));
			// The array returned by getPlugins has been sorted in place.
			pluginsMediator.setPlugins(plugins);
		}
		catch(Exception e) {
			Logger.logError(this, methodName, request, e);
		}
		
		// Write the mediator
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Initializes the mediator. Called from the base action
	 * 
	 * @param request The request
	 * @return A new mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {

		// Create object
		PluginsInfoMediator baseMediator = new PluginsInfoMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);

		return baseMediator;
	}

	/**
	 * Validates the inputs, called from the base action
	 * 
	 * @param request The HttpServletRequest object
	 * @param response The HtpServletResponse object
	 * @return True if valid
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		
	    return true;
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


}
