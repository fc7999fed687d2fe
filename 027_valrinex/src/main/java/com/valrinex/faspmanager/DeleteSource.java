package com.valrinex.faspmanager;

/**
 * What is deleted at the source after a transfer.
 */
public enum DeleteSource {
	NONE,
	FILES,
	EMPTY_DIRECTORIES,
	FILES_AND_DIRECTORIES;

	/**
	 * No auto-deletion.
	 */
	public static final DeleteSource DEFAULT = NONE;
}
