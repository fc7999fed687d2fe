// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.sql.Timestamp;

/** A timestamp attribute value. */
public class DKTimestamp extends Timestamp {
	public DKTimestamp(long millis) { super(millis); }
	public DKTimestamp(Timestamp ts) { super(ts.getTime()); setNanos(ts.getNanos()); }

	/** Parses yyyy-mm-dd hh:mm:ss[.f] and the form yyyy-mm-dd-hh.mm.ss[.f]. */
	public static DKTimestamp valueOf(String s) {
		s = s.trim();
		if (s.length() > 10 && s.charAt(10) == '-') {
			String t = s.substring(11);
			int dot = t.indexOf('.', 6);
			String hms = dot < 0 ? t : t.substring(0, dot);
			s = s.substring(0, 10) + " " + hms.replace('.', ':') + (dot < 0 ? "" : t.substring(dot));
		}
		return new DKTimestamp(Timestamp.valueOf(s));
	}
}
