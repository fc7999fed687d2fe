// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum AutoClassify {
	DO_NOT_AUTO_CLASSIFY(0), AUTO_CLASSIFY(1);

	private final int value;

	AutoClassify(int value) { this.value = value; }

	public int getValue() { return value; }

	public static AutoClassify getInstanceFromInt(int value) {
		for (AutoClassify c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("AutoClassify " + value);
	}
}
