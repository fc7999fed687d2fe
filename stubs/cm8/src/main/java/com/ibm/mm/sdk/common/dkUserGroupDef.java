// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public interface dkUserGroupDef {
	String getName();
	void setName(String name);
	String getDescription();
	void setDescription(String description);
	void addUser(dkUserDef user);
	String[] listUserNames();
	dkCollection listUsers() throws DKException;
}
