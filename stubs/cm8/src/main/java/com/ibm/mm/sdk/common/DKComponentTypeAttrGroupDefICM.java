// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** An attribute group as used on one component type. */
public class DKComponentTypeAttrGroupDefICM extends DKAttrGroupDefICM {
	public DKComponentTypeAttrGroupDefICM(dkDatastore datastore) { super(datastore); }
}
