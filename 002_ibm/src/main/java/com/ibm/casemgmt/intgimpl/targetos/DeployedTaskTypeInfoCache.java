/*
 * Keeps read-only DeployedTaskTypeInfo views in a static two-level map, keyed first by object
 * store id and then by task class id. getDeployedTaskTypeInfo is synchronized on the class. It
 * returns the cached view when the stored info id matches the requested one; otherwise it fetches
 * the object through DeployedTaskTypeInfo.fetchInstance and replaces the entry.
 */
package com.ibm.casemgmt.intgimpl.targetos;

import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;

import java.util.HashMap;
import java.util.Map;

public class DeployedTaskTypeInfoCache {

	// ObjectStore Id -> (TaskClassID -> CacheEntry)
	private static final Map<Id, Map<Id, TaskInfoCacheEntry>> cache = new HashMap<Id, Map<Id, TaskInfoCacheEntry>>();
	
	public static synchronized DeployedTaskTypeInfo.Unmodifiable getDeployedTaskTypeInfo(
			ObjectStoreReference targetOs, Id TaskClassId, Id deployedTaskTypeInfoId) {
		Id ObjectStoreId = null;
		try{
			// Works when the store identity is an id string. If it is not, the Id constructor
			// throws, and the catch block resolves the id through TargetObjectStoreCallCache.
			ObjectStoreId = new Id(targetOs.getObjectStoreIdentity());
		}
		catch(EngineRuntimeException e){
			// Identity is not an Id, resolve the object store Id through the call cache.
			TargetObjectStoreCallCache callCache = TargetObjectStoreCallCache.getInstance(targetOs);
			ObjectStoreId = callCache.getId();
		}		
		Map<Id, TaskInfoCacheEntry> objectStoreMap = cache.get(ObjectStoreId);
		
		if (objectStoreMap == null) {
			objectStoreMap = new HashMap<Id, TaskInfoCacheEntry>();
			cache.put(ObjectStoreId, objectStoreMap);
		}
		TaskInfoCacheEntry cacheEntry = objectStoreMap.get(TaskClassId);
		// A different info id for the same task class counts as a miss. For example, a cached
		// entry for id A and a request for id B fetches B and overwrites the entry.
		if (cacheEntry != null && cacheEntry.taskInfoInstanceId.equals(deployedTaskTypeInfoId)) {
			return cacheEntry.taskInfo;
		}
		// If the fetch throws, for example NOT_FOUND, no entry is stored, but the per-store map
		// created above remains.
		DeployedTaskTypeInfo fetchedDeployedTaskTypeInfo = DeployedTaskTypeInfo.fetchInstance(targetOs, deployedTaskTypeInfoId);
		cacheEntry = new TaskInfoCacheEntry();
		cacheEntry.taskInfo = fetchedDeployedTaskTypeInfo.getUnmodifiable();
		cacheEntry.taskInfoInstanceId = deployedTaskTypeInfoId;
		objectStoreMap.put(TaskClassId, cacheEntry);

		// Returns the same view object that was just cached, because getUnmodifiable always
		// returns the instance's single view.
		return fetchedDeployedTaskTypeInfo.getUnmodifiable();
	}

}
