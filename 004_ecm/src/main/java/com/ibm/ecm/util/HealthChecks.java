/*
 * Tracks an up or down health status for each configuration area and renders it as JSON. Callers
 * record state with setStatusUp or setStatusDown, and setStatusDown also stores a reason code.
 * getStatusData and toJSON look that code up in a fixed message table that is filled during class
 * initialisation. checkPluginStatus refreshes the plugin entry from PluginUtil. Status and code
 * live in two separate concurrent maps keyed by Config.
 */
package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HealthChecks {
	public enum Status {
		UP, DOWN
	};

	public enum Config {
		DATABASE, PLUGIN
	};

	public enum Code {
		CONFIG_DB_INIT_FAILED, CONFIG_DB_INIT_FAILED_WITH_SQL_ERROR,
		CONFIG_DB_GETPROPERTY_SQL_ERROR, PLUGIN_LOADING_FAILED

	};

	// a map for code -> error message
	private static Map<Code, String> messageCodeMap = new HashMap<Code, String>();

	static {
		initMessage();
	}

	/**
	 * Fills the map once, when the class is initialised.
	 */
	private static void initMessage() {
		messageCodeMap.put(Code.CONFIG_DB_INIT_FAILED, "Data source initialization failed.");
		messageCodeMap
				.put(Code.CONFIG_DB_INIT_FAILED_WITH_SQL_ERROR, "Data source initialization failed. A database exception has been returned.");
		messageCodeMap.put(Code.CONFIG_DB_GETPROPERTY_SQL_ERROR, "Data source processing failed. A database exception has been returned.");
		messageCodeMap.put(Code.PLUGIN_LOADING_FAILED, "There is some plugin loading failed.");
	}
	
	private static Map<Config, Status> statusMap = new ConcurrentHashMap<Config, Status>();

	/**
	 * Holds the last reason code for each config; setStatusUp leaves it in place, so readers
	 * consult it only while the status is DOWN.
	 */
	private static Map<Config, Code> statusDataMap = new ConcurrentHashMap<Config, Code>();
	
	/**
	 * Returns null for a config whose status has never been set.
	 */
	public static Status getStatus(Config config) {
		return statusMap.get(config);
	}

	public static void setStatusUp(Config config) {
		statusMap.put(config, Status.UP);
	}

	public static void setStatusDown(Config config, Code code) {
		statusMap.put(config, Status.DOWN);
		statusDataMap.put(config, code);
	}
	
	/**
	 * Returns the message for the stored code only when the config is DOWN; UP or never-set
	 * configs yield null.
	 */
	public static String getStatusData(Config config) {
		String result = null;
		Status status = statusMap.get(config);
		if (status == Status.DOWN) {
			result = messageCodeMap.get(statusDataMap.get(config));
		}
		return result;
	}
	
	public static void checkPluginStatus() {

		if (PluginUtil.hasFailedPlugins()) {
			setStatusDown(Config.PLUGIN, Code.PLUGIN_LOADING_FAILED);
		} else {
			setStatusUp(Config.PLUGIN);
		}
	}

	/**
	 * return a JSONObject contains all configuration status For example: {
	 * "status": [ { "config": "DATABASE", "status": "DOWN", "data": { "code": "CONFIG_DB_GETPROPERTY_SQL_ERROR", "message": "Data source processing failed. A database exception has been returned." } }, { "config": "PLUGIN", "status": "UP" } ] }
	 * @return the status of all configurations
	 */
	public static JSONObject toJSON(){
		
		JSONObject result = new JSONObject();
		JSONArray statusArray = new JSONArray();
		// Only configs that have been set appear in the output; with none set the result is
		// {"status": []}.
		for(Config config : statusMap.keySet()){
			JSONObject status = new JSONObject();
			status.put("config", config.toString());
			status.put("status", statusMap.get(config).toString());
			if(statusMap.get(config) == Status.DOWN){
				JSONObject data = new JSONObject();
				// A DOWN entry with no stored code still gets an empty "data" object.
				if(statusDataMap.get(config) != null){
					data.put("code", statusDataMap.get(config).toString());
					data.put("message", messageCodeMap.get(statusDataMap.get(config)).toString());
				}
				status.put("data", data);
			}
			statusArray.add(status);
		}
		result.put("status", statusArray);
		return result;
	}
}
