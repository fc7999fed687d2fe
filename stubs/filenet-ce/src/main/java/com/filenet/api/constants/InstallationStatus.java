// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum InstallationStatus {
	UNINSTALLED(0), INSTALLED(1);

	private final int value;

	InstallationStatus(int value) { this.value = value; }

	public int getValue() { return value; }

	public static InstallationStatus getInstanceFromInt(int value) {
		for (InstallationStatus c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("InstallationStatus " + value);
	}
}
