// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** Library server configuration parameters; no records manager is attached to the stand-in. */
public class DKLSCfgDefICM {
	DKLSCfgDefICM() {}
	public boolean isRecordsManagerEnabled() { return false; }
	public boolean isP8RecordsManagerEnabled() { return false; }
}
