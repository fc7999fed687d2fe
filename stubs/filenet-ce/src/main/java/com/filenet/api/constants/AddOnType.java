// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum AddOnType {
	REQUIRED(0), OPTIONAL(1);

	private final int value;

	AddOnType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static AddOnType getInstanceFromInt(int value) {
		for (AddOnType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("AddOnType " + value);
	}
}
