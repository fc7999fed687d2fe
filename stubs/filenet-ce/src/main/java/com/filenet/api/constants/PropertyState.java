// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum PropertyState {
	VALUE(0), REFERENCE(1), NO_VALUE(2);

	private final int value;

	PropertyState(int value) { this.value = value; }

	public int getValue() { return value; }

	public static PropertyState getInstanceFromInt(int value) {
		for (PropertyState c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("PropertyState " + value);
	}
}
