// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** An item type, child component type or view definition. */
public interface dkEntityDef {
	String getName();
	String getDescription();
	dkDatastore getDatastore();
	boolean hasSubEntities();
	boolean isTextSearchable();
	String[] listAttrNames();
	dkCollection listAttrs();
	dkCollection listSubEntities() throws DKException, Exception;
	void del() throws DKException, Exception;
}
