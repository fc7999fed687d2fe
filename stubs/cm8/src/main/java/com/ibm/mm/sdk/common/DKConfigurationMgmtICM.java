// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKConfigurationMgmtICM {
	final dkDatastore datastore;

	DKConfigurationMgmtICM(dkDatastore datastore) { this.datastore = datastore; }

	public DKLSConfigurationMgmtICM lsConfigurationMgmt() { return new DKLSConfigurationMgmtICM(); }
	public DKRMConfigurationMgmtICM rmConfigurationMgmt() { return new DKRMConfigurationMgmtICM(datastore); }
}
