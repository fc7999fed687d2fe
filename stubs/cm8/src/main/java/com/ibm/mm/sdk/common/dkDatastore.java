// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A connection to a datastore. */
public interface dkDatastore {
	dkDatastoreDef datastoreDef() throws DKException, Exception;
	String userName();
	dkCollection listEntities() throws DKException, Exception;
	void updateObject(DKDDO ddo, int options) throws DKException, Exception;
	void disconnect() throws DKException, Exception;
	void destroy() throws DKException, Exception;
}
