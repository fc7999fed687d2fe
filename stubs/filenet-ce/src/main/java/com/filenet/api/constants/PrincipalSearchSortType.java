// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum PrincipalSearchSortType {
	NONE(0), ASCENDING(1), DESCENDING(2);

	private final int value;

	PrincipalSearchSortType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static PrincipalSearchSortType getInstanceFromInt(int value) {
		for (PrincipalSearchSortType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("PrincipalSearchSortType " + value);
	}
}
