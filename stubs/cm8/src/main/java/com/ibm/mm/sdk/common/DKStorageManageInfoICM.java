// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** Storage placement of a content object. */
public class DKStorageManageInfoICM {
	private final DKLobICM lob;

	DKStorageManageInfoICM(DKLobICM lob) { this.lob = lob; }

	/** Selects the storage collection by name; changeStorage() on the object then moves it. */
	public void setCollectionName(String name) throws DKException {
		DKSMSCollectionDefICM def = StandInServer.of(lob.getDatastore()).server.smsCollection(name);
		lob.rmCode = def.getRMCode();
		lob.collCode = def.getSMSCollectionCode();
		lob.changeSMSRequested = true;
	}
}
