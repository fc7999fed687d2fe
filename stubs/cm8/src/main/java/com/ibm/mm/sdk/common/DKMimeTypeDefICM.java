// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A MIME type known to the datastore, with its file suffixes (space separated). */
public class DKMimeTypeDefICM {
	final short id;
	final String name;
	final String mimeType;
	final String displayName;
	final String suffixes;
	final int mimeTypeFlag;

	DKMimeTypeDefICM(short id, String mimeType, String displayName, String suffixes, int flag) {
		this.id = id;
		this.name = mimeType;
		this.mimeType = mimeType;
		this.displayName = displayName;
		this.suffixes = suffixes;
		this.mimeTypeFlag = flag;
	}

	public short getId() { return id; }
	public String getName() { return name; }
	public String getMimeType() { return mimeType; }
	public String getDisplayName() { return displayName; }
	public String getSuffixes() { return suffixes; }
	public int getMimeTypeFlag() { return mimeTypeFlag; }
}
