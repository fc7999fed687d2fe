package com.valrinex.faspmanager;

/**
 * State of one file of a transfer session.
 */
public enum FileState {
	TRANSFERRING,
	FINISHED,
	SKIPPED,
	FAILED
}
