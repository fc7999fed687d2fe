// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKAdminDomainsMgmtICM {
	final dkDatastore datastore;

	DKAdminDomainsMgmtICM(dkDatastore datastore) { this.datastore = datastore; }

	public dkCollection listAdminDomains() throws DKException { return StandInServer.collect(StandInServer.of(datastore).server.adminDomains); }
	public DKAdminDomainDefICM retrieve(String name) throws DKException {
		for (DKAdminDomainDefICM d : StandInServer.of(datastore).server.adminDomains) if (d.name.equalsIgnoreCase(name)) return d;
		throw new DKNotExistException("no admin domain " + name);
	}
}
