// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** Entry to the administration interfaces of a datastore. */
public class DKDatastoreAdminICM implements dkDatastoreAdmin {
	final dkDatastore datastore;

	DKDatastoreAdminICM(dkDatastore datastore) { this.datastore = datastore; }

	public DKAuthorizationMgmtICM authorizationMgmt() { return new DKAuthorizationMgmtICM(datastore); }
	public DKUserMgmtICM userManagement() { return new DKUserMgmtICM(datastore); }
	public DKAdminDomainsMgmtICM adminDomainsMgmt() { return new DKAdminDomainsMgmtICM(datastore); }
	public DKConfigurationMgmtICM configurationManagement() { return new DKConfigurationMgmtICM(datastore); }
	public DKMimeTypeMgmtICM mimeTypeMgmt() { return new DKMimeTypeMgmtICM(datastore); }
	/** One String[] {language code, language name} per language. */
	public dkCollection listNLSLanguages() {
		DKSequentialCollection c = new DKSequentialCollection();
		c.addElement(new String[] { "ENU", "English" });
		return c;
	}
}
