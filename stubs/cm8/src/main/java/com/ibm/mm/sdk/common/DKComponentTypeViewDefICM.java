// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A view on a component type (a named subset of its attributes). */
public class DKComponentTypeViewDefICM extends DKComponentTypeDefICM {
	String componentTypeName;

	public DKComponentTypeViewDefICM(dkDatastore datastore) { super(datastore); }

	public boolean isView() { return true; }
	public String getComponentTypeName() { return componentTypeName; }
}
