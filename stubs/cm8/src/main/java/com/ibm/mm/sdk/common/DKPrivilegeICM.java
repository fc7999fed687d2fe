// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A named privilege with a numeric id. */
public class DKPrivilegeICM implements dkPrivilege {
	String name;
	String description;
	long id;

	DKPrivilegeICM() {}
	DKPrivilegeICM(String name, long id) { this.name = name; this.description = name; this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String d) { description = d; }
	public long getID() { return id; }
	public String toString() { return name; }
}
