// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A storage collection of a resource manager. */
public class DKSMSCollectionDefICM {
	final String name;
	final short rmCode;
	final short collectionCode;

	DKSMSCollectionDefICM(String name, short rmCode, short collectionCode) { this.name = name; this.rmCode = rmCode; this.collectionCode = collectionCode; }

	public String getName() { return name; }
	public short getRMCode() { return rmCode; }
	public short getSMSCollectionCode() { return collectionCode; }
}
