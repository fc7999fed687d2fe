// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** What a retrieve or query brings back; dkNVPair() hands it to retrieve/evaluate calls. */
public class DKRetrieveOptionsICM {
	boolean baseAttributes = true;
	boolean basePropertyAclName;
	boolean checkedOutDetails;
	boolean ignoreNoneFound;
	boolean partsCoreOnly;
	boolean childAttributes;
	boolean childListOneLevel;
	boolean partsList;
	boolean partsAttributes;
	boolean resourceContent;
	boolean linksOutbound;
	boolean linksInbound;
	boolean linksInboundFolderSources;
	String linksTypeFilter;
	boolean versionLatest;
	DKProjectionListICM projection;

	public DKRetrieveOptionsICM() {}

	public static DKRetrieveOptionsICM createInstance(dkDatastore datastore) { return new DKRetrieveOptionsICM(); }

	public DKNVPair[] dkNVPair() { return new DKNVPair[] { new DKNVPair("RETRIEVE_OPTION", this), new DKNVPair("End", null) }; }

	public boolean baseAttributes() { return baseAttributes; }
	public void baseAttributes(boolean b) { baseAttributes = b; }
	public void basePropertyAclName(boolean b) { basePropertyAclName = b; }
	public void basePropertyCheckedOutDetails(boolean b) { checkedOutDetails = b; }
	public void behaviorIgnoreNoneFoundError(boolean b) { ignoreNoneFound = b; }
	public void behaviorPartsAttributesCoreOnly(boolean b) { partsCoreOnly = b; }
	/**
	 * This option and the next take their flag and ignore it in this stub. The real options object
	 * passes these flags on to the retrieve call.
	 */
	public void behaviorSkipExistenceCheck(boolean b) {}
	public void behaviorSkipResourceAttrRefresh(boolean b) {}
	public void childAttributes(boolean b) { childAttributes = b; }
	public void childListOneLevel(boolean b) { childListOneLevel = b; }
	public void partsList(boolean b) { partsList = b; }
	public boolean partsAttributes() { return partsAttributes; }
	public void partsAttributes(boolean b) { partsAttributes = b; }
	public void resourceContent(boolean b) { resourceContent = b; }
	public boolean linksOutbound() { return linksOutbound; }
	public void linksOutbound(boolean b) { linksOutbound = b; }
	public void linksInbound(boolean b) { linksInbound = b; }
	public void linksInboundFolderSources(boolean b) { linksInboundFolderSources = b; }
	public void linksTypeFilter(String t) { linksTypeFilter = t; }
	public boolean functionVersionLatest() { return versionLatest; }
	public void functionVersionLatest(boolean b) { versionLatest = b; }
	public void attributeFilters(DKProjectionListICM p) { projection = p; }
}
