// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum VersionStatus {
	RELEASED(1), IN_PROCESS(2), RESERVATION(3), SUPERSEDED(4);

	private final int value;

	VersionStatus(int value) { this.value = value; }

	public int getValue() { return value; }

	public static VersionStatus getInstanceFromInt(int value) {
		for (VersionStatus c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("VersionStatus " + value);
	}
}
