// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum DatabaseType {
	IN_MEMORY(0);

	private final int value;

	DatabaseType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static DatabaseType getInstanceFromInt(int value) {
		for (DatabaseType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("DatabaseType " + value);
	}
}
