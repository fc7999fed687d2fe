package com.valrinex.faspmanager;

/**
 * State of a transfer session. CANCELED and CANCELLED both mark a canceled session.
 */
public enum SessionState {
	IDLE,
	CONNECTING,
	AUTHENTICATING,
	STARTING,
	TRANSFERRING,
	CANCELING,
	CANCELED,
	CANCELLED,
	FINISHED,
	FAILED
}
