// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum AuditLevel {
	NONE(0), ENABLED(1);

	private final int value;

	AuditLevel(int value) { this.value = value; }

	public int getValue() { return value; }

	public static AuditLevel getInstanceFromInt(int value) {
		for (AuditLevel c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("AuditLevel " + value);
	}
}
