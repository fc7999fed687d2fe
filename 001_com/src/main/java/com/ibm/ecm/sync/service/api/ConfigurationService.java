package com.ibm.ecm.sync.service.api;

import com.ibm.ecm.sync.common.api.model.ConfigurationParam;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The configuration parameters of the sync service (for example log_level) and the end of a
 * user's sync session.
 * <p>
 * The headers are those of the web client's request; they identify the user to the sync service.
 */
public class ConfigurationService {

	private final SyncServiceState state;

	ConfigurationService(SyncServiceState state) {
		this.state = state;
	}

	/**
	 * Creates or replaces the parameters. Returns {"result": true, "content": {"configparams":
	 * {id: attributes, ...}}} with the parameters saved.
	 */
	public JSONObject createConfigurationParams(List<ConfigurationParam> params, Map<String, String> headers) {
		synchronized (state) {
			JSONObject saved = new JSONObject();
			for (ConfigurationParam param : params)
				if (param.getId() == null || param.getId().length() == 0)
					return SyncServiceState.result(false);
			for (ConfigurationParam param : params) {
				state.configParams.put(param.getId(), param.getAttributes());
				saved.put(param.getId(), param.getAttributes());
			}
			return SyncServiceState.response("configparams", saved);
		}
	}

	/**
	 * All parameters: {"result": true, "content": {"configparams": [{"id", "attributes"}, ...]}}.
	 */
	public JSONObject listConfigurationParams(Map<String, String> headers) {
		synchronized (state) {
			JSONArray params = new JSONArray();
			for (Map.Entry<String, String> entry : state.configParams.entrySet())
				params.add(toJSON(entry.getKey(), entry.getValue()));
			return SyncServiceState.response("configparams", params);
		}
	}

	/**
	 * One parameter, in the form of listConfigurationParams; the list is empty when the parameter
	 * is not set.
	 */
	public JSONObject getConfigurationParam(String id, Map<String, String> headers) {
		synchronized (state) {
			JSONArray params = new JSONArray();
			if (state.configParams.containsKey(id))
				params.add(toJSON(id, state.configParams.get(id)));
			return SyncServiceState.response("configparams", params);
		}
	}

	/**
	 * Ends the user's sync session.
	 */
	public JSONObject logOff(Map<String, String> headers) {
		return SyncServiceState.result(true);
	}

	private static JSONObject toJSON(String id, String attributes) {
		ConfigurationParam param = new ConfigurationParam();
		param.setId(id);
		param.setAttributes(attributes);
		return param.toJSON();
	}
}
