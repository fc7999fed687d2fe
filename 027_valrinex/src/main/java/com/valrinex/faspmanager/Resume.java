package com.valrinex.faspmanager;

/**
 * Resume check level; {@link #toString()} gives the ascp value.
 */
public enum Resume {
	OFF("0"),
	FILE_ATTRIBUTES("1"),
	SPARSE_CHECKSUM("2"),
	FULL_CHECKSUM("3");

	private final String commandLineValue;

	private Resume(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	@Override
	public String toString() {
		return commandLineValue;
	}
}
