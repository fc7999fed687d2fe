// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Persistent identifier of a stored object. Its string form is
 * "&lt;datastore type&gt; &lt;datastore name&gt; &lt;object type&gt; &lt;id count&gt; &lt;id&gt;..." with "-" for an empty field.
 */
public class DKPid {
	String datastoreType;
	String datastoreName;
	String objectType;
	final List<String> ids = new ArrayList<String>();

	public DKPid() {}

	public DKPid(String datastoreType, String datastoreName, String objectType, String id) {
		this.datastoreType = datastoreType;
		this.datastoreName = datastoreName;
		this.objectType = objectType;
		ids.add(id);
	}

	public String getDatastoreType() { return datastoreType; }
	public void setDatastoreType(String t) { datastoreType = t; }
	public String getDatastoreName() { return datastoreName; }
	public void setDatastoreName(String n) { datastoreName = n; }
	public String getObjectType() { return objectType; }
	public void setObjectType(String t) { objectType = t; }

	public String getPrimaryId() { return ids.isEmpty() ? null : ids.get(0); }
	public void setPrimaryId(String id) { setId(0, id); }

	public int getIdStringCount() { return ids.size(); }
	public String getIdString(int i) throws DKException {
		if (i < 0 || i >= ids.size()) throw new DKUsageError("no id string " + i + " in pid " + pidString());
		return ids.get(i);
	}
	/** All id strings, space separated. */
	public String getIdString() {
		StringBuilder sb = new StringBuilder();
		for (String s : ids) sb.append(sb.length() == 0 ? "" : " ").append(s == null ? "" : s);
		return sb.toString();
	}

	void setId(int i, String v) {
		while (ids.size() <= i) ids.add(null);
		ids.set(i, v);
	}

	/**
	 * This is the stub's own pid string format, with space-separated fields and "-" for empty
	 * ones. Real pid strings prefix each field with its length, so strings from one do not parse
	 * in the other.
	 */
	public String pidString() {
		StringBuilder sb = new StringBuilder();
		sb.append(dashIfEmpty(datastoreType)).append(' ').append(dashIfEmpty(datastoreName)).append(' ').append(dashIfEmpty(objectType)).append(' ').append(ids.size());
		for (String s : ids) sb.append(' ').append(dashIfEmpty(s));
		return sb.toString();
	}

	/** Reads the string form back; a single token is taken as the primary id alone. */
	void parse(String s) throws DKUsageError {
		ids.clear();
		if (s == null || s.trim().isEmpty()) throw new DKUsageError("empty pid string");
		String[] t = s.trim().split(" +");
		if (t.length == 1) { ids.add(t[0]); return; }
		try {
			int n = Integer.parseInt(t[3]);
			if (t.length != 4 + n) throw new NumberFormatException();
			datastoreType = nullIfDash(t[0]); datastoreName = nullIfDash(t[1]); objectType = nullIfDash(t[2]);
			ids.addAll(Arrays.asList(t).subList(4, 4 + n));
			for (int i = 0; i < n; i++) ids.set(i, nullIfDash(ids.get(i)));
		} catch (RuntimeException e) {
			throw new DKUsageError("not a pid string: " + s);
		}
	}

	private static String dashIfEmpty(String s) { return s == null || s.isEmpty() ? "-" : s; }
	private static String nullIfDash(String s) { return "-".equals(s) ? null : s; }

	public boolean equals(Object o) { return o instanceof DKPid && pidString().equals(((DKPid) o).pidString()); }
	public int hashCode() { return pidString().hashCode(); }
	public String toString() { return pidString(); }
}
