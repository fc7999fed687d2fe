package com.valrinex.faspmanager;

import java.util.Date;
import java.util.UUID;

import com.google.gson.JsonObject;

/**
 * A snapshot of a transfer session, handed to listeners with each event.
 */
public class SessionStats {
	int bandwidthCapKbps;
	String cookie;
	int delayMs;
	String destPath;
	String direction;
	long elapsedUSec;
	Encryption encryption;
	int errorCode;
	String errorDescription;
	int filesComplete;
	int filesSkipped;
	int filesFailed;
	String host;
	String id;
	String manifestFilePath;
	int measuredLinkRateKbps;
	int minRateKbps;
	boolean otherInitiated;
	Policy policy;
	long preCalcTotalBytes;
	int preCalcTotalFiles;
	boolean remote;
	String[] sourcePaths;
	Date startTime;
	SessionState state;
	int targetRateKbps;
	String token;
	long totalLostBytes;
	long totalTransferredBytes;
	long totalWrittenBytes;
	int udpPort;
	String user;
	int transfersAttempted;
	int transfersFailed;
	int transfersPassed;
	int transfersSkipped;
	int sourcePathsScanAttempted;
	int sourcePathsScanExcluded;
	int sourcePathsScanFailed;
	int sourcePathsScanIrregular;
	String sessionId;
	String fileChecksumType;
	String clientClusterId;
	String clientNodeId;
	String serverClusterId;
	String serverNodeId;
	String retryTimeout;
	UUID xferId;
	int xferRetry;
	JsonObject tags;
	int pmtu;

	SessionStats() {
	}

	/**
	 * @return the id of the session, as returned by FaspManager.startTransfer
	 */
	public String getId() {
		return id;
	}

	public SessionState getState() {
		return state;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	/**
	 * @return the total bytes of the source, as counted before the transfer started
	 */
	public long getPreCalcTotalBytes() {
		return preCalcTotalBytes;
	}

	public long getTotalTransferredBytes() {
		return totalTransferredBytes;
	}

	public long getTotalWrittenBytes() {
		return totalWrittenBytes;
	}

	public int getTargetRateKbps() {
		return targetRateKbps;
	}

	public int getMinRateKbps() {
		return minRateKbps;
	}

	public long getElapsedUSec() {
		return elapsedUSec;
	}
}
