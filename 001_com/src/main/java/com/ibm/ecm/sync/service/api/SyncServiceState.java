package com.ibm.ecm.sync.service.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the sync service at one URL. All access is synchronized on the state.
 */
class SyncServiceState {

	private static final Map<String, SyncServiceState> STATES = new HashMap<String, SyncServiceState>();

	static synchronized SyncServiceState get(String url) {
		String key = url == null ? "" : url;
		SyncServiceState state = STATES.get(key);
		if (state == null) {
			state = new SyncServiceState(url);
			STATES.put(key, state);
		}
		return state;
	}

	/** The code module version the service deploys to the repositories it tracks. */
	static final int CODE_MODULE_VERSION = 1;

	long nextId = 1;
	String notifyUrl;
	final Map<String, String> configParams = new LinkedHashMap<String, String>();
	final Map<Long, RepositoryRecord> repositories = new LinkedHashMap<Long, RepositoryRecord>();
	final Map<Long, SyncItemRecord> syncItems = new LinkedHashMap<Long, SyncItemRecord>();
	final JSONObject dbCleanerStates = new JSONObject();
	final JSONObject consistencyCheckerStates = new JSONObject();

	private SyncServiceState(String url) {
		notifyUrl = url;
	}

	long newId() {
		return nextId++;
	}

	/**
	 * A repository the service tracks changes in.
	 */
	static class RepositoryRecord {
		long id;
		String connectionInfo;
		String reposId1;
		String reposId2;
		String type;
		boolean markedForDeletion;
		int codeModuleVersion;
		long lastUpdatedId;
		/** objectId -> registered object */
		final Map<String, RegisteredObject> objects = new LinkedHashMap<String, RegisteredObject>();

		JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put("id", Long.valueOf(id));
			json.put("connectionInfo", connectionInfo);
			json.put("reposId1", reposId1);
			json.put("reposId2", reposId2);
			json.put("type", type);
			json.put("markedForDeletion", Boolean.valueOf(markedForDeletion));
			json.put("lastUpdatedId", Long.valueOf(lastUpdatedId));
			return json;
		}
	}

	/**
	 * A repository object registered for change tracking by one or more device registrations.
	 */
	static class RegisteredObject {
		String objectId;
		String subscriptionId;
		boolean isFolder;
		long lastUpdateId;
		final List<Long> registrationIds = new ArrayList<Long>();

		JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put("objectId", objectId);
			json.put("subscriptionId", subscriptionId);
			json.put("isFolder", Boolean.valueOf(isFolder));
			json.put("lastUpdateId", Long.valueOf(lastUpdateId));
			json.put("marker", Long.valueOf(lastUpdateId));
			JSONArray ids = new JSONArray();
			ids.addAll(registrationIds);
			json.put("registrationIds", ids);
			return json;
		}
	}

	/**
	 * An item kept in sync, with the devices registered for it.
	 */
	static class SyncItemRecord {
		long id;
		String name;
		String objectId;
		long repositoryId;
		String desktopId;
		String icnRepositoryId;
		String itemId;
		String type;
		String mimeType;
		boolean deleted;
		long lastUpdateTS;
		/** registrationId -> deviceId; soft-deleted registrations are kept with a null device */
		final Map<Long, String> devices = new LinkedHashMap<Long, String>();

		JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put("id", Long.valueOf(id));
			json.put("name", name);
			json.put("objectId", objectId);
			json.put("repositoryId", Long.valueOf(repositoryId));
			json.put("desktopId", desktopId);
			json.put("icnRepositoryId", icnRepositoryId);
			json.put("itemId", itemId);
			json.put("type", type);
			json.put("mimeType", mimeType);
			json.put("deleted", Boolean.valueOf(deleted));
			json.put("lastUpdateTS", Long.valueOf(lastUpdateTS));
			JSONArray devicesJson = new JSONArray();
			for (Map.Entry<Long, String> device : devices.entrySet()) {
				if (device.getValue() != null) {
					JSONObject deviceJson = new JSONObject();
					deviceJson.put("deviceId", device.getValue());
					deviceJson.put("registrationId", device.getKey());
					devicesJson.add(deviceJson);
				}
			}
			json.put("devices", devicesJson);
			return json;
		}
	}

	/**
	 * The response of a service call: {"result": true, "content": {key: value}}.
	 */
	static JSONObject response(String key, Object value) {
		JSONObject content = new JSONObject();
		content.put(key, value);
		JSONObject json = new JSONObject();
		json.put("result", Boolean.TRUE);
		json.put("content", content);
		return json;
	}

	/**
	 * A response without content; result tells whether the call did what was asked.
	 */
	static JSONObject result(boolean result) {
		JSONObject json = new JSONObject();
		json.put("result", Boolean.valueOf(result));
		return json;
	}
}
