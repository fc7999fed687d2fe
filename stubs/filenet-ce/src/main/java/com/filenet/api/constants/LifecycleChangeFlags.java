// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum LifecycleChangeFlags {
	PROMOTE(0), DEMOTE(1), SET_EXCEPTION(2), CLEAR_EXCEPTION(3);

	private final int value;

	LifecycleChangeFlags(int value) { this.value = value; }

	public int getValue() { return value; }

	public static LifecycleChangeFlags getInstanceFromInt(int value) {
		for (LifecycleChangeFlags c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("LifecycleChangeFlags " + value);
	}
}
