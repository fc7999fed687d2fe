/*
 * Parses the plugin's stored configuration string as JSON and returns its "qfURL" entry;
 * LoginService builds its login endpoint from this base.
 */
package com.ibm.ecm.extension.quickfile;

import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

public final class QuickFileUtils {

	public static String getQuickFileURL(PluginServiceCallbacks callbacks) throws Exception {

		String config = callbacks.loadConfiguration();
		JSONObject configObject = (JSONObject) JSON.parse(config);
		String qfUrl = (String) configObject.get("qfURL");
		return qfUrl;
	}
}
