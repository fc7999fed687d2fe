package com.valrinex.faspmanager;

/**
 * When a transferred file replaces an existing one. {@link #toString()} gives the ascp value.
 */
public enum Overwrite {
	NEVER("never"),
	ALWAYS("always"),
	DIFFERENT("diff"),
	OLDER("older"),
	DIFFERENT_AND_OLDER("diff+older");

	/**
	 * The rule ascp applies when none is chosen.
	 */
	public static final Overwrite DEFAULT = DIFFERENT;

	private final String commandLineValue;

	private Overwrite(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	@Override
	public String toString() {
		return commandLineValue;
	}
}
