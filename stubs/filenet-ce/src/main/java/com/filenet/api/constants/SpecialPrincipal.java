// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum SpecialPrincipal {
	AUTHENTICATED_USERS("#AUTHENTICATED-USERS"), CREATOR_OWNER("#CREATOR-OWNER");

	private final String value;

	SpecialPrincipal(String value) { this.value = value; }

	public String getValue() { return value; }

	@Override
	public String toString() { return value; }
}
