package com.ibm.casemgmt.intgimpl.targetos;

import com.filenet.api.util.Id;

/**
 * DeployedTaskTypeInfo cache entry object
 *
 */
class TaskInfoCacheEntry {
	/**
	 * Id of the info object this entry was built from; the cache compares it with the requested id
	 * to decide on reuse.
	 */
	Id taskInfoInstanceId;
	// We keep Unmodifiable reference here for safety.
	DeployedTaskTypeInfo.Unmodifiable taskInfo;
}
