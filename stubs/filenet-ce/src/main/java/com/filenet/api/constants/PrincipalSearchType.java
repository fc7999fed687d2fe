// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum PrincipalSearchType {
	NONE(0), CUSTOM(1), PREFIX_MATCH(2), SUFFIX_MATCH(3), CONTAINS(4), EXACT(5);

	private final int value;

	PrincipalSearchType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static PrincipalSearchType getInstanceFromInt(int value) {
		for (PrincipalSearchType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("PrincipalSearchType " + value);
	}
}
