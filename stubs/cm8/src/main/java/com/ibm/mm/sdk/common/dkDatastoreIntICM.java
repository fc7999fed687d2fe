// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public interface dkDatastoreIntICM extends dkDatastore {
	DKDDO createDDO(String objectType, int semanticType) throws DKException, Exception;
	String languageCode();
	void retrieveObjects(dkCollection ddos, int options) throws DKException, Exception;
	void retrieveObjects(dkCollection ddos, DKNVPair[] options) throws DKException, Exception;
}
