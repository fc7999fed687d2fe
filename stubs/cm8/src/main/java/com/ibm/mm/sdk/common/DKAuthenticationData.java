// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A credential (token) for a logon without password. */
public class DKAuthenticationData {
	String credential;

	public DKAuthenticationData() {}

	public void setCredential(String credential) { this.credential = credential; }
	public String getCredential() { return credential; }
}
