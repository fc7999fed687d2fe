// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** Resource manager configuration: its storage collections. */
public class DKRMConfigurationMgmtICM {
	final dkDatastore datastore;

	DKRMConfigurationMgmtICM(dkDatastore datastore) { this.datastore = datastore; }

	public dkCollection listSMSCollections() throws DKException { return StandInServer.collect(StandInServer.of(datastore).server.smsCollections); }
	public dkCollection listSMSCollections(short rmCode) throws DKException {
		DKSequentialCollection c = new DKSequentialCollection();
		for (DKSMSCollectionDefICM d : StandInServer.of(datastore).server.smsCollections) if (d.rmCode == rmCode) c.addElement(d);
		return c;
	}
}
