// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum TypeID {
	BINARY(1), BOOLEAN(2), DATE(3), DOUBLE(4), GUID(5), LONG(6), OBJECT(7), STRING(8);

	private final int value;

	TypeID(int value) { this.value = value; }

	public int getValue() { return value; }

	public static TypeID getInstanceFromInt(int value) {
		for (TypeID c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("TypeID " + value);
	}
}
