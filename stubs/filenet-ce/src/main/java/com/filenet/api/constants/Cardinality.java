// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum Cardinality {
	SINGLE(0), ENUM(1), LIST(2);

	private final int value;

	Cardinality(int value) { this.value = value; }

	public int getValue() { return value; }

	public static Cardinality getInstanceFromInt(int value) {
		for (Cardinality c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("Cardinality " + value);
	}
}
