// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum AccessType {
	ALLOW(1), DENY(2);

	private final int value;

	AccessType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static AccessType getInstanceFromInt(int value) {
		for (AccessType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("AccessType " + value);
	}
}
