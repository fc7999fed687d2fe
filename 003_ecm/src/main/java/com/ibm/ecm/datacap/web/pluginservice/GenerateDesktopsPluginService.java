/*
 * Sets up Datacap in the navigator application configuration in a fixed order. First it creates a
 * repository from the request's wTMUri and appName, then a user session context menu, then the
 * four desktops datacap, dcadmin, dcQuickLaunch and dcAll. Finally it drops the cached
 * getPluginRepositoryTypes entry. Apart from the context menu, a failing step throws an unchecked
 * exception; steps that already ran are not undone.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Cache;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapUtil;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;

public class GenerateDesktopsPluginService extends AbstractDatacapService {
	public String getId() {
		return "DatacapWebPluginService_generateDesktops";
	}
	
	/**
	 * Creates the Datacap repository, the user session context menu and the Datacap desktops.
	 */
	@Override
	public String onExecute(PluginServiceCallbacks callbacks, 
			HttpServletRequest request, HttpServletResponse response) 
					throws DatacapException {
		// Replaces the global Datacap logger for the whole plugin before anything else logs.
		PluginLogger logger1 = new PluginLogger("DatacapWebPlugin");
		DCLoggerManager.setGlobalLogger(logger1);
		final String methodName = "onExecute";
		logEntry(methodName);
			
		String wTMUri = request.getParameter("wTMUri");
		String appName = request.getParameter("appName");
		
		ApplicationConfig appConfig = null;
		try {
			// Configuration load errors are rethrown unchecked because onExecute only declares
			// DatacapException.
			appConfig = Config.getApplicationConfig("navigator");
		} catch (ConfigurationException e) {
			throw new IllegalStateException(e);
		} catch (MissingValueException e) {
			throw new IllegalStateException(e);
		}

		try {
			// appName is passed three times, together with the service URI.
			DatacapUtil.createDatacapRepository(appConfig, appName, appName, wTMUri, appName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		try {
			DatacapUtil.createDatacapUserSessionContextMenu(
					appConfig, 
					DCResources.getStringByKey(this.getClass().getSimpleName()+".user.session.context.menu.typeLabel", request.getLocale()), 
					DCResources.getStringByKey(this.getClass().getSimpleName()+".user.session.context.menu.desc", request.getLocale()));
		} catch (Exception e) {
			// Context menu failures are only printed, so desktop creation still goes ahead.
			e.printStackTrace();
		}

		try {
			DatacapUtil.createDatacapDesktop(
				appConfig, 
				"datacap", 
				"Datacap", 
				DCResources.getStringByKey(this.getClass().getSimpleName()+".desktop.default.desc", request.getLocale()), 
				new String[]{"datacap.DatacapMainFeature"}, 
				new String[]{"DatacapMainFeature"}, 
				"DatacapMainFeature", 
				appName);
			// Each main-feature desktop gets its own pair of feature flags: datacap gets false,
			// true; dcQuickLaunch gets true, false; dcAll gets true, true. dcadmin gets no call.
			DatacapUtil.createDefaultDesktopFeatureConfig("datacap", "false", "true");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			// The admin desktop has an empty description and only the admin feature.
			DatacapUtil.createDatacapDesktop(
					appConfig, 
					"dcadmin",
					"Datacap Admin Console", 
					"",
					new String[]{"dcadmin.DatacapWebAdminFeature"},
					new String[]{"DatacapWebAdminFeature"}, 
					"DatacapWebAdminFeature", 
					appName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			DatacapUtil.createDatacapDesktop(
					appConfig, 
					"dcQuickLaunch", 
					"Datacap QuickLaunch Desktop", 
					DCResources.getStringByKey(this.getClass().getSimpleName()+".desktop.dcquicklaunch.desc", request.getLocale()), 
					new String[]{"dcQuickLaunch.DatacapMainFeature"}, 
					new String[]{"DatacapMainFeature"}, 
					"DatacapMainFeature",
					appName);
			DatacapUtil.createDefaultDesktopFeatureConfig("dcQuickLaunch", "true", "false");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			DatacapUtil.createDatacapDesktop(
					appConfig, 
					"dcAll", 
					"Datacap Advance Desktop", 
					DCResources.getStringByKey(this.getClass().getSimpleName()+".desktop.advanced.desc", request.getLocale()), 
					new String[]{"dcAll.DatacapMainFeature","dcAll.DatacapWebAdminFeature"}, 
					new String[]{"DatacapMainFeature","DatacapWebAdminFeature"}, 
					"DatacapMainFeature",
					appName);
			DatacapUtil.createDefaultDesktopFeatureConfig("dcAll", "true", "true");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Clears the cached repository-type list so later reads rebuild it.
		Cache.getInstance().remove("getPluginRepositoryTypes");
		
		logExit(methodName);
		JSONObject result = new JSONObject();
		// The success text is localized using the request locale.
		result.put("msg", DCResources.getStringByKey(this.getClass().getSimpleName()+".message.success", request.getLocale()));
		logExit(methodName);
		return result.toString();
	}
}
