package com.valrinex.faspmanager;

/**
 * Handling of symbolic links; {@link #toString()} gives the ascp value.
 */
public enum SymLinkPolicy {
	FOLLOW("follow"),
	COPY("copy"),
	COPY_FORCE("copy+force"),
	SKIP("skip");

	private final String commandLineValue;

	private SymLinkPolicy(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	@Override
	public String toString() {
		return commandLineValue;
	}
}
