// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes a query should bring back per item type ("*" for all types). The stand-in brings
 * back all attributes of each result, which includes the projected ones.
 */
public class DKProjectionListICM {
	final Map<String, String[]> projections = new LinkedHashMap<String, String[]>();

	DKProjectionListICM() {}

	public static DKProjectionListICM createInstance(dkDatastore datastore) { return new DKProjectionListICM(); }

	public void addProjection(String itemType, String[] attrNames) { projections.put(itemType, attrNames.clone()); }
}
