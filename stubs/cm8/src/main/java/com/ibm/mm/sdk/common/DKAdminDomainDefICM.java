// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** An administration domain. */
public class DKAdminDomainDefICM {
	final String name;
	DKAdminDomainDefICM(String name) { this.name = name; }
	public String getName() { return name; }
}
