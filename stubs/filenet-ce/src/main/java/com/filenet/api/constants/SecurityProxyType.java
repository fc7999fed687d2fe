// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum SecurityProxyType {
	NONE(0), FULL(1);

	private final int value;

	SecurityProxyType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static SecurityProxyType getInstanceFromInt(int value) {
		for (SecurityProxyType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("SecurityProxyType " + value);
	}
}
