package com.valrinex.faspmanager;

/**
 * Whether a manifest of transferred files is written; {@link #toString()} gives the ascp value.
 */
public enum Manifest {
	NONE("none"),
	TEXT("text");

	/**
	 * No manifest.
	 */
	public static final Manifest DEFAULT = NONE;

	private final String commandLineValue;

	private Manifest(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	@Override
	public String toString() {
		return commandLineValue;
	}
}
