// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A text content object; the CCSID names the character set of its bytes. */
public class DKTextICM extends DKLobICM {
	int ccsid = 1208;

	public DKTextICM() {}

	public int getCCSID() { return ccsid; }
	public void setCCSID(int ccsid) { this.ccsid = ccsid; }
}
