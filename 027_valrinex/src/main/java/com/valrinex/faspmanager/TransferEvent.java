package com.valrinex.faspmanager;

/**
 * Events reported to a {@link TransferListener}.
 */
public enum TransferEvent {
	CONNECTING("Connecting to the server"),
	SESSION_START("Session started"),
	FILE_START("File transfer started"),
	PROGRESS("Transfer in progress"),
	FILE_STOP("File transfer completed"),
	FILE_SKIP("File skipped"),
	FILE_ERROR("File transfer failed"),
	RATE_MODIFICATION("Transfer rate changed"),
	BANDWIDTH_MEASUREMENT("Bandwidth measured"),
	ARG_STOP("Source argument completed"),
	SESSION_STOP("Session completed"),
	SESSION_ERROR("Session failed");

	private final String description;

	private TransferEvent(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
