// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.LinkedHashSet;
import java.util.Set;

/** A named set of privileges, granted through ACL entries or as a user's maximum privileges. */
public class DKPrivilegeSetICM implements dkPrivilegeSet {
	dkDatastore datastore;
	String name;
	String description;
	long code;
	final Set<String> privileges = new LinkedHashSet<String>();

	DKPrivilegeSetICM(dkDatastore datastore) { this.datastore = datastore; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String d) { description = d; }
	public long getCode() { return code; }
	/**
	 * The admin domains are ignored in this stub. The real class records them on the privilege
	 * set.
	 */
	public void setAdminDomains(dkCollection domains) {}
	public void addPrivilege(dkPrivilege p) throws DKException {
		if (!privileges.add(p.getName())) throw new DKAlreadyExistException("privilege " + p.getName() + " is already in privilege set " + name);
	}
	public String[] listPrivilegeNames() { return privileges.toArray(new String[privileges.size()]); }
	public dkCollection listPrivileges() {
		DKSequentialCollection c = new DKSequentialCollection();
		StandInServer s = StandInServer.serverOf(datastore);
		for (String p : privileges) { DKPrivilegeICM d = s == null ? null : s.privileges.get(p); c.addElement(d != null ? d : new DKPrivilegeICM(p, -1)); }
		return c;
	}
	boolean has(String privilege) { return privileges.contains(privilege); }
	public String toString() { return "DKPrivilegeSetICM(" + name + privileges + ")"; }
}
