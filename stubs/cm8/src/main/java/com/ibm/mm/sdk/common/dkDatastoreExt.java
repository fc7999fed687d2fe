// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** Extended item operations of a datastore: check-out/check-in, privileges, moves. */
public interface dkDatastoreExt {
	dkDatastore getDatastore();
	void checkOut(DKDDO ddo) throws DKException, Exception;
	void checkIn(DKDDO ddo) throws DKException, Exception;
	boolean isCheckedOut(DKDDO ddo) throws DKException, Exception;
	String checkedOutUserid(DKDDO ddo) throws DKException, Exception;
	DKCommonPrivilege getCommonPrivilege() throws DKException, Exception;
	DKCommonPrivilege getCommonItemPrivilege(DKDDO ddo) throws DKException, Exception;
	void moveObject(DKDDO from, DKDDO to, int options) throws DKException, Exception;
	dkXDO retrieveFormOverlay(String pidString) throws DKException, Exception;
}
