// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** One ACL entry: a user (patron type 0) or a group (patron type 1) and the privilege set it gets. */
public class DKACLData {
	final dkPrivilegeSet privilegeSet;
	final String userGroupName;
	final short patronType;

	public DKACLData(dkPrivilegeSet privilegeSet, String userGroupName, short patronType) {
		this.privilegeSet = privilegeSet;
		this.userGroupName = userGroupName;
		this.patronType = patronType;
	}

	public dkPrivilegeSet getPrivilegeSet() { return privilegeSet; }
	public String getUserGroupName() { return userGroupName; }
	public short getPatronType() { return patronType; }
	public boolean isUser() { return patronType == 0; }
	public boolean isGroup() { return patronType == 1; }

	String key() { return patronType + ":" + userGroupName.toUpperCase() + ":" + privilegeSet.getName(); }
	public boolean equals(Object o) { return o instanceof DKACLData && key().equals(((DKACLData) o).key()); }
	public int hashCode() { return key().hashCode(); }
}
