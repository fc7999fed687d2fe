// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum SecurityPrincipalType {
	UNKNOWN(0), USER(2000), GROUP(2001);

	private final int value;

	SecurityPrincipalType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static SecurityPrincipalType getInstanceFromInt(int value) {
		for (SecurityPrincipalType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("SecurityPrincipalType " + value);
	}
}
