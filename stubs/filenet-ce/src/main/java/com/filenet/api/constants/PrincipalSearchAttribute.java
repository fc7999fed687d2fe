// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum PrincipalSearchAttribute {
	NONE(0), SHORT_NAME(1), DISPLAY_NAME(2);

	private final int value;

	PrincipalSearchAttribute(int value) { this.value = value; }

	public int getValue() { return value; }

	public static PrincipalSearchAttribute getInstanceFromInt(int value) {
		for (PrincipalSearchAttribute c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("PrincipalSearchAttribute " + value);
	}
}
