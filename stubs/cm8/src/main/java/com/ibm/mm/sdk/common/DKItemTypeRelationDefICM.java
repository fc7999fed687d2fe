// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** The part types a document item type may hold, with their storage defaults. */
public class DKItemTypeRelationDefICM {
	final DKItemTypeDefICM target;
	short versionControl;

	DKItemTypeRelationDefICM(DKItemTypeDefICM target, short versionControl) { this.target = target; this.versionControl = versionControl; }

	public String getTargetItemTypeName() { return target.getName(); }
	public int getTargetItemTypeID() { return target.getId(); }
	public int getDefaultRMCode() { return target.getDefaultRMCode(); }
	public int getDefaultCollCode() { return target.getDefaultCollCode(); }
	public short getVersionControl() { return versionControl; }
}
