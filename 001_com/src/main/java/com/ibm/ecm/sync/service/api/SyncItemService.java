package com.ibm.ecm.sync.service.api;

import com.ibm.ecm.sync.common.api.model.SyncItem;
import com.ibm.ecm.sync.service.api.SyncServiceState.RegisteredObject;
import com.ibm.ecm.sync.service.api.SyncServiceState.RepositoryRecord;
import com.ibm.ecm.sync.service.api.SyncServiceState.SyncItemRecord;
import com.ibm.json.java.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The sync items of the sync service: items users keep in sync, the devices registered for them,
 * and the maintenance tasks (database cleaner, consistency checker) over them.
 * <p>
 * The headers are those of the web client's request; they identify the user to the sync service.
 */
public class SyncItemService {

	private final SyncServiceState state;

	SyncItemService(SyncServiceState state) {
		this.state = state;
	}

	/**
	 * Creates a sync item for the repository object of syncItem. Returns {"content": {"syncitem":
	 * {...}}} with the new item's id.
	 */
	public JSONObject createSyncItem(SyncItem syncItem, String desktopId, String repositoryId, String alias, String itemId,
			String type, String mimeType, Map<String, String> headers) {
		synchronized (state) {
			SyncItemRecord record = new SyncItemRecord();
			record.id = state.newId();
			record.name = syncItem.getName() != null ? syncItem.getName() : alias;
			record.objectId = syncItem.getObjectId();
			record.repositoryId = syncItem.getRepository() == null ? 0 : syncItem.getRepository().getId();
			record.desktopId = desktopId;
			record.icnRepositoryId = repositoryId;
			record.itemId = itemId;
			record.type = type;
			record.mimeType = mimeType;
			record.lastUpdateTS = System.currentTimeMillis();
			state.syncItems.put(Long.valueOf(record.id), record);
			return SyncServiceState.response("syncitem", record.toJSON());
		}
	}

	/**
	 * Marks the sync item deleted; the database cleaner removes it.
	 */
	public JSONObject deleteSyncItem(long syncId, String desktopId, String repositoryId, String name, String itemId, String type,
			String mimeType, Map<String, String> headers) {
		synchronized (state) {
			SyncItemRecord record = state.syncItems.get(Long.valueOf(syncId));
			if (record == null || record.deleted)
				return SyncServiceState.result(false);
			record.deleted = true;
			record.lastUpdateTS = System.currentTimeMillis();
			return SyncServiceState.response("syncitem", record.toJSON());
		}
	}

	/**
	 * Registers the device for the sync item; a device already registered keeps its registration.
	 * Returns the item with its devices ({"deviceId", "registrationId"}).
	 */
	public JSONObject registerSyncItemForDevice(long syncId, String deviceId, Map<String, String> headers) {
		synchronized (state) {
			SyncItemRecord record = liveItem(syncId);
			if (!record.devices.containsValue(deviceId)) {
				record.devices.put(Long.valueOf(state.newId()), deviceId);
				record.lastUpdateTS = System.currentTimeMillis();
			}
			return SyncServiceState.response("syncitem", record.toJSON());
		}
	}

	/**
	 * Ends a device registration of the sync item; the registration is removed by the database
	 * cleaner. Returns the item with its remaining devices.
	 */
	public JSONObject softDeleteRegistration(long syncId, long registrationId, Map<String, String> headers) {
		synchronized (state) {
			SyncItemRecord record = liveItem(syncId);
			Long key = Long.valueOf(registrationId);
			if (record.devices.get(key) != null) {
				record.devices.put(key, null);
				record.lastUpdateTS = System.currentTimeMillis();
			}
			return SyncServiceState.response("syncitem", record.toJSON());
		}
	}

	/**
	 * Runs the database cleaner: removes deleted sync items, ended device registrations, the
	 * objects registered only by ended registrations and the repositories marked for deletion.
	 * Returns its states (status, start_time, stop_time and the counts removed).
	 */
	public JSONObject startSyncDBCleaner(Map<String, String> headers) {
		synchronized (state) {
			long start = System.currentTimeMillis();
			long items = 0, registrations = 0, objects = 0, repositories = 0;
			Set<Long> ended = new HashSet<Long>();
			for (Iterator<SyncItemRecord> i = state.syncItems.values().iterator(); i.hasNext();) {
				SyncItemRecord record = i.next();
				if (record.deleted) {
					i.remove();
					items++;
					continue;
				}
				for (Iterator<Map.Entry<Long, String>> d = record.devices.entrySet().iterator(); d.hasNext();) {
					Map.Entry<Long, String> device = d.next();
					if (device.getValue() == null) {
						ended.add(device.getKey());
						d.remove();
						registrations++;
					}
				}
			}
			for (Iterator<RepositoryRecord> r = state.repositories.values().iterator(); r.hasNext();) {
				RepositoryRecord repository = r.next();
				if (repository.markedForDeletion) {
					r.remove();
					repositories++;
					continue;
				}
				for (Iterator<RegisteredObject> o = repository.objects.values().iterator(); o.hasNext();) {
					RegisteredObject object = o.next();
					object.registrationIds.removeAll(ended);
					if (object.registrationIds.isEmpty()) {
						o.remove();
						objects++;
					}
				}
			}
			state.dbCleanerStates.clear();
			state.dbCleanerStates.put("status", "completed");
			state.dbCleanerStates.put("start_time", Long.valueOf(start));
			state.dbCleanerStates.put("stop_time", Long.valueOf(System.currentTimeMillis()));
			state.dbCleanerStates.put("syncItemsRemoved", Long.valueOf(items));
			state.dbCleanerStates.put("registrationsRemoved", Long.valueOf(registrations));
			state.dbCleanerStates.put("objectsRemoved", Long.valueOf(objects));
			state.dbCleanerStates.put("repositoriesRemoved", Long.valueOf(repositories));
			return SyncServiceState.response("states", status(state.dbCleanerStates));
		}
	}

	/**
	 * The states of the last database cleaner run ({"status": "notStarted"} before the first).
	 */
	public JSONObject getSyncDBCleanerStatus(Map<String, String> headers) {
		synchronized (state) {
			return SyncServiceState.response("states", status(state.dbCleanerStates));
		}
	}

	/**
	 * Runs the consistency checker: counts the sync items whose repository is not (or no longer)
	 * tracked by the service. Returns its states (status, start_time, stop_time, syncItemsChecked,
	 * inconsistentSyncItems).
	 */
	public JSONObject startSyncConsistentChecker(Map<String, String> headers) {
		synchronized (state) {
			long start = System.currentTimeMillis();
			long checked = 0, inconsistent = 0;
			for (SyncItemRecord record : state.syncItems.values()) {
				if (record.deleted)
					continue;
				checked++;
				RepositoryRecord repository = state.repositories.get(Long.valueOf(record.repositoryId));
				if (repository == null || repository.markedForDeletion)
					inconsistent++;
			}
			state.consistencyCheckerStates.clear();
			state.consistencyCheckerStates.put("status", "completed");
			state.consistencyCheckerStates.put("start_time", Long.valueOf(start));
			state.consistencyCheckerStates.put("stop_time", Long.valueOf(System.currentTimeMillis()));
			state.consistencyCheckerStates.put("syncItemsChecked", Long.valueOf(checked));
			state.consistencyCheckerStates.put("inconsistentSyncItems", Long.valueOf(inconsistent));
			return SyncServiceState.response("states", status(state.consistencyCheckerStates));
		}
	}

	/**
	 * The states of the last consistency checker run ({"status": "notStarted"} before the first).
	 */
	public JSONObject getSyncConsistentCheckerStatus(Map<String, String> headers) {
		synchronized (state) {
			return SyncServiceState.response("states", status(state.consistencyCheckerStates));
		}
	}

	private static JSONObject status(JSONObject states) {
		JSONObject copy = new JSONObject();
		copy.putAll(states);
		if (copy.isEmpty())
			copy.put("status", "notStarted");
		return copy;
	}

	private SyncItemRecord liveItem(long syncId) {
		SyncItemRecord record = state.syncItems.get(Long.valueOf(syncId));
		if (record == null || record.deleted)
			throw new IllegalArgumentException("Sync item " + syncId + " does not exist");
		return record;
	}
}
