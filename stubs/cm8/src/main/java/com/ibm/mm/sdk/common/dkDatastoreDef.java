// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public interface dkDatastoreDef {
	void clearCache();
	dkDatastoreAdmin datastoreAdmin() throws DKException, Exception;
	dkCollection listEntities() throws DKException, Exception;
	dkCollection listEntities(int options) throws DKException, Exception;
	dkEntityDef retrieveEntity(String name) throws DKException, Exception;
}
