package com.valrinex.faspmanager;

import java.util.EventListener;

/**
 * Receives the events of a transfer session.
 */
public interface TransferListener extends EventListener {
	/**
	 * @param event the event
	 * @param sessionStats a snapshot of the session when the event happened
	 * @param fileInfo the file touched by the latest per-file message, or null
	 */
	void fileSessionEvent(TransferEvent event, SessionStats sessionStats, FileInfo fileInfo);
}
