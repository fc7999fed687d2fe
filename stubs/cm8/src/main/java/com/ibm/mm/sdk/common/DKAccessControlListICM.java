// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

/**
 * An access control list: entries giving users or groups a privilege set. The group name
 * ICMPUBLC stands for every user. ACL type 0 is a system ACL, 1 a user ACL.
 */
public class DKAccessControlListICM implements dkAccessControlList {
	dkDatastore datastore;
	String name;
	String description;
	short aclType;
	long id;
	final List<DKACLData> entries = new ArrayList<DKACLData>();

	public DKAccessControlListICM(dkDatastore datastore) { this.datastore = datastore; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String d) { description = d; }
	public short getACLType() { return aclType; }
	public void setACLType(short t) { aclType = t; }
	public long getID() { return id; }
	public void setAdminDomains(dkCollection domains) {}

	public void addACLData(DKACLData data) { if (!entries.contains(data)) entries.add(data); }
	public void removeACLData(DKACLData data) { entries.remove(data); }
	public Vector<DKACLData> getACLData() { return new Vector<DKACLData>(entries); }
	public dkCollection listACLData() { return StandInServer.collect(entries); }

	public String[] listUsers() { return names(false); }
	public String[] listGroups() { return names(true); }
	private String[] names(boolean groups) {
		LinkedHashSet<String> s = new LinkedHashSet<String>();
		for (DKACLData d : entries) if (d.isGroup() == groups) s.add(d.getUserGroupName());
		return s.toArray(new String[s.size()]);
	}

	/** The entries as a comparable set (to find an ACL with the same content). */
	java.util.Set<DKACLData> entrySet() { return new java.util.HashSet<DKACLData>(entries); }
	public String toString() { return "DKAccessControlListICM(" + name + ")"; }
}
