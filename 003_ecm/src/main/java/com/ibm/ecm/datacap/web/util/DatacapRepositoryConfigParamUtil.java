package com.ibm.ecm.datacap.web.util;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Reads the connection parameters of a Datacap repository. They are kept in the custom properties
 * of the repository configuration as {"configuration":[{"name":...,"value":...},...]}.
 */
public class DatacapRepositoryConfigParamUtil {

	private DatacapRepositoryConfigParamUtil() {
	}

	/**
	 * Returns the value of the named parameter: a String, or a JSONArray for list parameters such
	 * as selectedAttrIds. Returns null when the parameter is not configured.
	 */
	public static Object getParameterValueByName(RepositoryConfig repositoryConfig, String name) throws Exception {
		String customProperties = repositoryConfig.getCustomProperties();
		if (customProperties == null || customProperties.trim().length() == 0) {
			return null;
		}
		JSONObject properties = JSONObject.parse(customProperties);
		JSONArray configuration = (JSONArray) properties.get("configuration");
		if (configuration == null) {
			return null;
		}
		for (Object entry : configuration) {
			JSONObject parameter = (JSONObject) entry;
			if (name.equals(parameter.get("name"))) {
				return parameter.get("value");
			}
		}
		return null;
	}
}
