// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum PermissionSource {
	SOURCE_DIRECT(0), SOURCE_DEFAULT(1), SOURCE_TEMPLATE(2), SOURCE_PARENT(3);

	private final int value;

	PermissionSource(int value) { this.value = value; }

	public int getValue() { return value; }

	public static PermissionSource getInstanceFromInt(int value) {
		for (PermissionSource c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("PermissionSource " + value);
	}
}
