// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum ReservationType {
	COLLABORATIVE(16), EXCLUSIVE(32), OBJECT_STORE_DEFAULT(48);

	private final int value;

	ReservationType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static ReservationType getInstanceFromInt(int value) {
		for (ReservationType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("ReservationType " + value);
	}
}
