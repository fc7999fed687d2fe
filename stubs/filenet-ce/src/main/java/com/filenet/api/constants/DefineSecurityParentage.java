// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum DefineSecurityParentage {
	DO_NOT_DEFINE_SECURITY_PARENTAGE(0), DEFINE_SECURITY_PARENTAGE(1);

	private final int value;

	DefineSecurityParentage(int value) { this.value = value; }

	public int getValue() { return value; }

	public static DefineSecurityParentage getInstanceFromInt(int value) {
		for (DefineSecurityParentage c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("DefineSecurityParentage " + value);
	}
}
