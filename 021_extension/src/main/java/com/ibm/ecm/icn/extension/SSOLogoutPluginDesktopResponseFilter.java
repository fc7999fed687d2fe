/*
 * Copies the saved plugin configuration into each getDesktop response, so the client can read the
 * logout URI when the desktop loads.
 */
package com.ibm.ecm.icn.extension;

import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

public class SSOLogoutPluginDesktopResponseFilter extends PluginResponseFilter {
	
	@Override
	public String[] getFilteredServices() {
		return new String[] { "/getDesktop" };
	}
	
	@Override
	public void filter(String serverType, PluginServiceCallbacks callbacks, HttpServletRequest request,
			JSONObject jsonResponse) throws Exception {
		// getting the configuration data
		String configDataString = callbacks.loadConfiguration();
		// Does nothing when no configuration is saved or there is no response to change.
		if (configDataString != null && configDataString.length() > 0 && jsonResponse != null) {
			JSONObject configDataObj = null;
			// A parse failure is logged and leaves configDataObj null, so the response goes out
			// unchanged instead of failing the getDesktop call.
			try {
				configDataObj = JSONObject.parse(configDataString);
			}
			catch (Exception ex) {
				callbacks.getLogger().logError(this, "filter", "Configuration data is invalid for the SSOLogoutPlugin!", ex);
			}
			if (configDataObj != null) {
				// store the returned configData into the desktop responses's pluginSettings
				JSONObject pluginSettings = (JSONObject)jsonResponse.get("pluginSettings");
				// Creates pluginSettings only when it is missing, so entries already added for
				// other plugins are kept.
				if (pluginSettings == null) {
					pluginSettings = new JSONObject();
					jsonResponse.put("pluginSettings", pluginSettings);
				}
				// Only ssoLogoutUri is copied into a new object, so other saved fields are not
				// sent to the client.
				JSONObject configData = new JSONObject();
				configData.put("ssoLogoutUri", configDataObj.get("ssoLogoutUri"));
				pluginSettings.put(SSOLogoutPlugin.ssoLogoutPluginId, configData);
			}
		}
		
	}

}
