// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum CheckinType {
	MAJOR_VERSION(0), MINOR_VERSION(1);

	private final int value;

	CheckinType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static CheckinType getInstanceFromInt(int value) {
		for (CheckinType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("CheckinType " + value);
	}
}
