// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A time attribute value. */
public class DKTime extends java.sql.Time {
	public DKTime(long millis) { super(millis); }

	/** Parses hh:mm:ss or hh.mm.ss. */
	public static DKTime valueOf(String s) { return new DKTime(java.sql.Time.valueOf(s.trim().replace('.', ':')).getTime()); }
}
