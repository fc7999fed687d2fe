// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum PropertySettability {
	READ_WRITE(0), SETTABLE_ONLY_BEFORE_CHECKIN(1), SETTABLE_ONLY_ON_CREATE(2), READ_ONLY(3);

	private final int value;

	PropertySettability(int value) { this.value = value; }

	public int getValue() { return value; }

	public static PropertySettability getInstanceFromInt(int value) {
		for (PropertySettability c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("PropertySettability " + value);
	}
}
