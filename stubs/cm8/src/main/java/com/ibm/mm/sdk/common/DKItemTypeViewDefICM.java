// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A view on an item type; it reads the item type it is based on. */
public class DKItemTypeViewDefICM extends DKComponentTypeViewDefICM {
	int componentViewId;
	DKItemTypeDefICM base;

	public DKItemTypeViewDefICM(dkDatastore datastore) { super(datastore); }

	public int getComponentViewId() { return componentViewId; }
	public String getItemTypeName() { return base.getName(); }
	public String getAclName() { return base.getItemTypeACLName(); }
	public short getClassification() { return base.getClassification(); }
	public short getVersionControl() { return base.getVersionControl(); }
}
