package com.ibm.ecm.sync.service.api;

import com.ibm.ecm.sync.common.api.model.Repository;
import com.ibm.ecm.sync.service.api.SyncServiceState.RegisteredObject;
import com.ibm.ecm.sync.service.api.SyncServiceState.RepositoryRecord;
import com.ibm.ecm.sync.service.api.SyncServiceState.SyncItemRecord;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The repositories of the sync service: registering repositories, the objects whose changes
 * devices follow, the change lists, the URL repositories notify changes to and the code module
 * the service deploys to the repositories.
 * <p>
 * The headers are those of the web client's request; they identify the user to the sync service.
 */
public class RepositoryService {

	private final SyncServiceState state;

	RepositoryService(SyncServiceState state) {
		this.state = state;
	}

	/**
	 * Registers a repository; a repository with the same type and ids is registered once. Returns
	 * {"content": {"repository": {"id": ...}}}.
	 * 
	 * @param repository the repository
	 * @param deployCodeModule true to count the code module as deployed right away
	 * @param headers the request headers
	 */
	public JSONObject createNewRepository(Repository repository, boolean deployCodeModule, Map<String, String> headers) {
		synchronized (state) {
			String type = repository.getType() == null ? null : repository.getType().name();
			for (RepositoryRecord record : state.repositories.values()) {
				if (!record.markedForDeletion && equal(record.type, type) && equal(record.reposId1, repository.getReposId1())
						&& equal(record.reposId2, repository.getReposId2())) {
					record.connectionInfo = repository.getConnectionInfo();
					return SyncServiceState.response("repository", record.toJSON());
				}
			}
			RepositoryRecord record = new RepositoryRecord();
			record.id = state.newId();
			record.connectionInfo = repository.getConnectionInfo();
			record.reposId1 = repository.getReposId1();
			record.reposId2 = repository.getReposId2();
			record.type = type;
			record.codeModuleVersion = deployCodeModule ? SyncServiceState.CODE_MODULE_VERSION : 0;
			state.repositories.put(Long.valueOf(record.id), record);
			return SyncServiceState.response("repository", record.toJSON());
		}
	}

	/**
	 * Marks the repository for deletion; the database cleaner removes it.
	 */
	public JSONObject markForDeletion(long repositoryId, Map<String, String> headers) {
		synchronized (state) {
			RepositoryRecord record = repository(repositoryId);
			record.markedForDeletion = true;
			return SyncServiceState.response("repository", record.toJSON());
		}
	}

	/**
	 * Registers the object for change tracking by the device registration. Returns {"content":
	 * {"repositoryobject": {"subscriptionId", "lastUpdateId", "marker", "registrationIds"}}}.
	 */
	public JSONObject registerObject(long repositoryId, long registrationId, String objectId, boolean isFolder,
			Map<String, String> headers) {
		synchronized (state) {
			RepositoryRecord record = repository(repositoryId);
			RegisteredObject object = record.objects.get(objectId);
			if (object == null) {
				object = new RegisteredObject();
				object.objectId = objectId;
				object.subscriptionId = String.valueOf(state.newId());
				object.isFolder = isFolder;
				object.lastUpdateId = record.lastUpdatedId;
				record.objects.put(objectId, object);
			}
			Long registration = Long.valueOf(registrationId);
			if (!object.registrationIds.contains(registration))
				object.registrationIds.add(registration);
			return SyncServiceState.response("repositoryobject", object.toJSON());
		}
	}

	/**
	 * Ends the change tracking of the object for the device registration.
	 */
	public JSONObject unregisterObject(long repositoryId, long registrationId, String objectId, boolean isFolder,
			Map<String, String> headers) {
		synchronized (state) {
			RepositoryRecord record = repository(repositoryId);
			RegisteredObject object = record.objects.get(objectId);
			if (object == null)
				return SyncServiceState.result(false);
			object.registrationIds.remove(Long.valueOf(registrationId));
			if (object.registrationIds.isEmpty())
				record.objects.remove(objectId);
			return SyncServiceState.response("repositoryobject", object.toJSON());
		}
	}

	/**
	 * The changes the device registrations have to apply: the registered objects changed after
	 * changesSince (up to changesUntil when given, at most pageSize of them after the marker) and
	 * the sync items of the desktop changed after lastUpdateTS. Returns {"content": {"changes":
	 * {"repository": {"lastUpdatedId", "eventId", "repositoryObjects"}, "changedSyncItems",
	 * "syncItemsLastUpdateTS"}}}.
	 * <p>
	 * Object changes reach the service through its notify URL from the repository's code module;
	 * with none received, the list of repository objects is empty.
	 */
	public JSONObject changesList(long repositoryId, Long[] registrationIds, long changesSince, long changesUntil, long marker,
			int pageSize, long lastUpdateTS, String desktopId, Map<String, String> headers) {
		synchronized (state) {
			RepositoryRecord record = repository(repositoryId);
			List<Long> registrations = Arrays.asList(registrationIds);

			JSONArray repositoryObjects = new JSONArray();
			for (RegisteredObject object : record.objects.values()) {
				if (repositoryObjects.size() >= pageSize)
					break;
				boolean followed = false;
				for (Long registration : object.registrationIds)
					followed |= registrations.contains(registration);
				if (followed && object.lastUpdateId > Math.max(changesSince, marker)
						&& (changesUntil <= 0 || object.lastUpdateId <= changesUntil))
					repositoryObjects.add(object.toJSON());
			}

			JSONArray changedSyncItems = new JSONArray();
			long syncItemsLastUpdateTS = lastUpdateTS;
			for (SyncItemRecord item : state.syncItems.values()) {
				if (item.repositoryId == repositoryId && item.lastUpdateTS > lastUpdateTS
						&& (desktopId == null || desktopId.equals(item.desktopId))) {
					JSONObject changed = new JSONObject();
					changed.put("id", Long.valueOf(item.id));
					changed.put("name", item.name);
					changed.put("objectId", item.objectId);
					changed.put("deleted", Boolean.valueOf(item.deleted));
					changedSyncItems.add(changed);
					syncItemsLastUpdateTS = Math.max(syncItemsLastUpdateTS, item.lastUpdateTS);
				}
			}

			JSONObject repositoryJson = new JSONObject();
			repositoryJson.put("lastUpdatedId", Long.valueOf(record.lastUpdatedId));
			repositoryJson.put("eventId", String.valueOf(record.lastUpdatedId));
			repositoryJson.put("repositoryObjects", repositoryObjects);

			JSONObject changes = new JSONObject();
			changes.put("repository", repositoryJson);
			changes.put("changedSyncItems", changedSyncItems);
			changes.put("syncItemsLastUpdateTS", Long.valueOf(syncItemsLastUpdateTS));
			return SyncServiceState.response("changes", changes);
		}
	}

	/**
	 * The URL the repositories notify their changes to. Returns {"result": true, "content": url}.
	 */
	public JSONObject getSyncServerURL(Map<String, String> headers) {
		synchronized (state) {
			JSONObject json = SyncServiceState.result(true);
			json.put("content", state.notifyUrl);
			return json;
		}
	}

	/**
	 * Sets the URL the repositories notify their changes to. Returns {"result": true, "content":
	 * url}.
	 */
	public JSONObject updateSyncServerURL(String url, Map<String, String> headers) {
		synchronized (state) {
			if (url == null || url.trim().length() == 0)
				return SyncServiceState.result(false);
			state.notifyUrl = url.trim();
			JSONObject json = SyncServiceState.result(true);
			json.put("content", state.notifyUrl);
			return json;
		}
	}

	/**
	 * Whether the code module deployed to the repository is older than the service's. Returns
	 * {"content": {"doCodeModuleUpdate": ...}}.
	 */
	public JSONObject codeModuleNeedsUpdate(long repositoryId, Map<String, String> headers) {
		synchronized (state) {
			RepositoryRecord record = repository(repositoryId);
			return SyncServiceState.response("doCodeModuleUpdate",
					Boolean.valueOf(record.codeModuleVersion < SyncServiceState.CODE_MODULE_VERSION));
		}
	}

	/**
	 * Deploys the service's code module to the repository.
	 */
	public JSONObject updateCodeModule(long repositoryId, Map<String, String> headers) {
		synchronized (state) {
			RepositoryRecord record = repository(repositoryId);
			record.codeModuleVersion = SyncServiceState.CODE_MODULE_VERSION;
			return SyncServiceState.response("repository", record.toJSON());
		}
	}

	private RepositoryRecord repository(long repositoryId) {
		RepositoryRecord record = state.repositories.get(Long.valueOf(repositoryId));
		if (record == null)
			throw new IllegalArgumentException("Repository " + repositoryId + " is not registered with the sync service");
		return record;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
