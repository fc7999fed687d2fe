// Stand-in for the archive client API (in-memory): storage properties of a stored document.
package com.ibm.edms.od;

public class ODHitProperties {
	private final long agId;
	private final long length;
	private final String loadName;

	ODHitProperties(long agId, long length, String loadName) {
		this.agId = agId;
		this.length = length;
		this.loadName = loadName;
	}

	public long getAGId() { return agId; }

	public long getLength() { return length; }

	public int getPrimaryNodeId() { return 1; }

	public int getSecondaryNodeId() { return 0; }

	public String getLoadName() { return loadName; }
}
