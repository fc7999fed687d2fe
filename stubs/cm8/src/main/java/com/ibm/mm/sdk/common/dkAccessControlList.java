// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public interface dkAccessControlList {
	String getName();
	void setName(String name);
	void setDescription(String description);
	void setACLType(short type);
	void addACLData(DKACLData data);
	void removeACLData(DKACLData data);
	dkCollection listACLData();
}
