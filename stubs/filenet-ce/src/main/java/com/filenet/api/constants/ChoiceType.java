// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum ChoiceType {
	INTEGER(0), STRING(1), MIDNODE_INTEGER(2), MIDNODE_STRING(3);

	private final int value;

	ChoiceType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static ChoiceType getInstanceFromInt(int value) {
		for (ChoiceType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("ChoiceType " + value);
	}
}
