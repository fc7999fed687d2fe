// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** Pid of a library-server item: id strings are item id, component id and version number. */
public class DKPidICM extends DKPid {
	public DKPidICM() { datastoreType = "ICM"; setId(2, null); }

	public DKPidICM(String pidString) throws DKException {
		parse(pidString);
		if (datastoreType == null) datastoreType = "ICM";
		setId(2, getIdCount() > 2 ? ids.get(2) : null);
	}

	DKPidICM(String datastoreName, String objectType, String itemId, String componentId, int version) {
		set(datastoreName, objectType, itemId, componentId, version);
	}

	/** Points this pid at the item version (the server does so with the pid of an object it stores or reads). */
	DKPidICM set(String datastoreName, String objectType, String itemId, String componentId, int version) {
		datastoreType = "ICM";
		this.datastoreName = datastoreName;
		this.objectType = objectType;
		setId(0, itemId);
		setId(1, componentId);
		setId(2, String.valueOf(version));
		return this;
	}

	private int getIdCount() { return ids.size(); }

	public String getItemId() { return getPrimaryId(); }
	public void setItemId(String id) { setId(0, id); }
	public String getComponentId() { return ids.size() > 1 ? ids.get(1) : null; }
	/** "0" (or none) stands for the latest version. */
	public String getVersionNumber() { String v = ids.get(2); return v == null ? "0" : v; }
	public void setVersionNumber(String v) { setId(2, v); }
}
