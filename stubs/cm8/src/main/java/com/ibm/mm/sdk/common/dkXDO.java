// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A content-carrying data object. */
public interface dkXDO extends dkDataObjectBase {
	int getAffiliatedType();
	dkDatastore getDatastore();
	void setDatastore(dkDatastore ds);
	DKPid getPidObject();
	void setContent(byte[] content);
	void setMimeType(String mimeType);
	void setNull();
	boolean isNull();
}
