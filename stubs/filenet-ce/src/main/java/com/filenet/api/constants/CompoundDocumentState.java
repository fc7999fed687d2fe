// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum CompoundDocumentState {
	STANDARD_DOCUMENT(0), COMPOUND_DOCUMENT(1);

	private final int value;

	CompoundDocumentState(int value) { this.value = value; }

	public int getValue() { return value; }

	public static CompoundDocumentState getInstanceFromInt(int value) {
		for (CompoundDocumentState c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("CompoundDocumentState " + value);
	}
}
