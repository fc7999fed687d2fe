// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum AutoUniqueName {
	AUTO_UNIQUE(1), NOT_AUTO_UNIQUE(2);

	private final int value;

	AutoUniqueName(int value) { this.value = value; }

	public int getValue() { return value; }

	public static AutoUniqueName getInstanceFromInt(int value) {
		for (AutoUniqueName c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("AutoUniqueName " + value);
	}
}
