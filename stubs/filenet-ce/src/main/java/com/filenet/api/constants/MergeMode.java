// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum MergeMode {
	INTERSECTION(0), UNION(1);

	private final int value;

	MergeMode(int value) { this.value = value; }

	public int getValue() { return value; }

	public static MergeMode getInstanceFromInt(int value) {
		for (MergeMode c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("MergeMode " + value);
	}
}
