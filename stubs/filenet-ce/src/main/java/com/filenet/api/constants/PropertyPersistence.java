// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum PropertyPersistence {
	OWN_COLUMN(0);

	private final int value;

	PropertyPersistence(int value) { this.value = value; }

	public int getValue() { return value; }

	public static PropertyPersistence getInstanceFromInt(int value) {
		for (PropertyPersistence c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("PropertyPersistence " + value);
	}
}
