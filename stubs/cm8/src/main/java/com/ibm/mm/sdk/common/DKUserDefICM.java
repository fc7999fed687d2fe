// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;

/** A user: name, description, maximum privilege set, default item ACL, admin domain. */
public class DKUserDefICM implements dkUserDef {
	dkDatastore datastore;
	String name;
	String description;
	String privSetName;
	String dflItemACLName;
	String domainName = "SuperDomain";

	DKUserDefICM(dkDatastore datastore, String name, String description, String privSetName, String dflItemACLName) {
		this.datastore = datastore;
		this.name = name;
		this.description = description;
		this.privSetName = privSetName;
		this.dflItemACLName = dflItemACLName;
	}

	public dkDatastore getDatastore() { return datastore; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getPrivSetName() { return privSetName; }
	public long getPrivSetCode() throws DKException { return StandInServer.of(datastore).server.privilegeSet(privSetName).getCode(); }
	public String getDflItemACLName() { return dflItemACLName; }
	public String getDomainName() { return domainName; }
	/** The groups the user belongs to. */
	public List<dkUserGroupDef> getGroups() throws DKException {
		List<dkUserGroupDef> r = new ArrayList<dkUserGroupDef>();
		for (DKUserGroupDefICM g : StandInServer.of(datastore).server.groups.values()) if (g.has(name)) r.add(g);
		return r;
	}
	public String toString() { return "DKUserDefICM(" + name + ")"; }
}
