// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A date attribute value. */
public class DKDate extends java.sql.Date {
	public DKDate(long millis) { super(millis); }

	/** Parses yyyy-mm-dd. */
	public static DKDate valueOf(String s) { return new DKDate(java.sql.Date.valueOf(s.trim()).getTime()); }
}
