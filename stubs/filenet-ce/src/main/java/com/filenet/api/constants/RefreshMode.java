// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum RefreshMode {
	NO_REFRESH(0), REFRESH(1);

	private final int value;

	RefreshMode(int value) { this.value = value; }

	public int getValue() { return value; }

	public static RefreshMode getInstanceFromInt(int value) {
		for (RefreshMode c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("RefreshMode " + value);
	}
}
