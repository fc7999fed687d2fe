/*
 * Tracks one file-transfer session that is driven by an external ascp process and mirrors the
 * state and counters that process reports. start launches ascp asynchronously through Apache
 * Commons Exec, passing command-line parameters built from the order and credentials through
 * environment variables. Management messages come in through processMgmtMessage, which hands each
 * one to the FASP1 or FASP2 parser to update rates, byte totals and SessionState. Outgoing control
 * messages (cancel, stop, rate change, password reply) are written to the SocketChannel set by
 * setChannel, under a lock on that channel. waitUntilSessionStart blocks until a SESSION message
 * releases a one-shot latch, and subclasses supply listener management and event delivery.
 */
package com.valrinex.faspmanager;

import com.valrinex.faspmanager.util.ErrorStreamHandler;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.event.EventListenerList;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class representing a FASP transfer session
 */
abstract class Session {
	/**
	 * Slf4j Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Session.class);

	/**
	 * Stays -1 until a management message carries a service level.
	 */
	protected int bandwidthCapKbps;

	protected int bwmInfo;

	protected int bwmRateKbps;

	protected String cookie;

	protected Encryption encryption;

	protected int errCode;

	protected String errDescription;

	/**
	 * Captures the ascp process's standard and error output. It is created only when the process
	 * is launched, so it is null before start.
	 */
	private ErrorStreamHandler streamHandler;

	protected Version faspVersion;

	protected String host;

	/**
	 * A random UUID string, fixed for the session's lifetime. It is passed to ascp as the user
	 * string and prefixes most log lines.
	 */
	private String id;

	/**
	 * The unique id of the transfer running in this session
	 */
	private UUID xferId;

	/**
	 * The retry number counter is incremented for each retry on the same origin
	 * of this transfer running in this session
	 */
	private int xferRetry;

	/**
	 * The index of this process for parallel transfer
	 */
	private int processIndex;

	/**
	 * The total number of processes for parallel transfer (nbProcesses == 1 if
	 * not parallel)
	 */
	private int nbProcesses;

	/**
	 * Time of the last CANCEL sent, or -1 if none has been sent. processMgmtMessage re-sends the
	 * cancel when more than 3000 ms have passed since this time.
	 */
	private long lastCancelSentTimeMs;

	protected EventListenerList listenerList;

	protected String manifestFilePath;

	protected int minimumRateKbps;

	/**
	 * The transfer order data
	 */
	protected TransferOrder order;

	/**
	 * True only when the session was built without an order. In that case the FASP2 parser reads
	 * the remote flag and skips the xferId and xferRetry consistency checks.
	 */
	protected boolean otherInitiated;

	protected Policy policy;

	protected Priority priority;

	protected boolean remotelyInitiated;

	protected int rttMs;

	/**
	 * Management channel to ascp. It is also the lock object that keeps concurrent sends from
	 * interleaving.
	 */
	protected SocketChannel sc;

	protected String sessionId;

	protected Date startTime;

	protected SessionState state;

	/**
	 * Count of one, released by any SESSION message and never reset. Once released,
	 * waitUntilSessionStart returns at once.
	 */
	private CountDownLatch sessionStartLatch;

	protected int targetRateKbps;

	protected String token;

	protected long totalElapsedUsec;

	protected long totalLostBytes;

	/**
	 * FASP1 only: loss accumulated from files that ended in FILEERROR. The per-file figure of each
	 * later message is added to this base.
	 */
	protected long totalLostBytesTemp;

	/**
	 * Expressed in application level data = Total bytes BEFORE packet
	 * compression
	 */
	protected long totalTransferredBytes;

	/**
	 * FASP1 only: transferred bytes folded in from files that ended in FILEERROR.
	 */
	private long totalTransferredBytesTemp;

	protected long totalWrittenBytes;

	/**
	 * FASP1 only: written bytes folded in from files that ended in FILEERROR.
	 */
	private long totalWrittenBytesTemp;

	/**
	 * Stays -1 until a message reports a port.
	 */
	protected int udpPort;

	protected boolean upload;

	protected String user;

	/**
	 * Set after a DONE with the Linger operation has been sent by stopWhenIdle.
	 */
	protected boolean persistentSessionLocked;

	/**
	 * Total transfers attempted
	 */
	protected int transfersAttempted;

	/**
	 * Total transfers failed
	 */
	protected int transfersFailed;

	/**
	 * Total transfers successful
	 */
	protected int transfersPassed;

	/**
	 * Total transfers skipped
	 */
	protected int transfersSkipped;

	/**
	 * Number of paths scan attempted by the ascp
	 */
	protected int sourcePathsScanAttempted;

	/**
	 * Number of paths which failed to be scanned
	 */
	protected int sourcePathsScanFailed;

	/**
	 * Number of  unusual types of paths encountered during scan (links, pipes
	 * etc.)
	 */
	protected int sourcePathsScanIrregular;

	/**
	 * Number of  paths excluded, by request, from the scan
	 */
	protected int sourcePathsScanExcluded;

	protected String fileChecksumType;

	protected String serverNodeId;

	protected String serverClusterId;

	protected String clientNodeId;

	protected String clientClusterId;

	protected String retryTimeout;

	protected JsonObject tags;

	protected int pmtu;

    /**
     * Assigned when ascp is launched. ascpExited and startAscpTimeoutCleanup read it, so they need
     * start to have launched the process.
     */
    DefaultExecuteResultHandler resultHandler;

	/**
	 * Constructs a base session
     *
	 * @param order The TransferOrder describing the session to start
	 */
	public Session(TransferOrder order) {
        // Defaults describe a session with no order. Direction and protocol version are
        // overwritten below when an order is supplied.
        bandwidthCapKbps = -1;

        bwmInfo = 0;

        bwmRateKbps = 0;

        cookie = "";

        encryption = null;

        errCode = 0;

        errDescription = "";

        faspVersion = Version.FASP2;

        host = "";

        id = UUID.randomUUID().toString();

        processIndex = 1;

        nbProcesses = 1;

        lastCancelSentTimeMs = -1L;

        listenerList = new EventListenerList();

        manifestFilePath = "";

        minimumRateKbps = 0;

        this.order = null;

        otherInitiated = true;

        policy = null;

        priority = null;

        remotelyInitiated = false;

        rttMs = 0;

        sc = null;

        sessionId = "";

        state = SessionState.IDLE;

        sessionStartLatch = new CountDownLatch(1);

        targetRateKbps = 0;

        token = "";

        totalElapsedUsec = 0L;

        totalLostBytes = 0L;

        totalLostBytesTemp = 0L;

        totalTransferredBytes = 0L;

        totalTransferredBytesTemp = 0L;

        totalWrittenBytes = 0L;

        totalWrittenBytesTemp = 0L;

        udpPort = -1;

        upload = true;

        user = "";

        persistentSessionLocked = false;

        // With an order, direction and FASP version come from it and the session counts as locally
        // started. That enables the xferId and xferRetry checks in the FASP2 parser.
        if (order != null) {
			this.order = order;
			upload = order.isUpload();

            XferParams params = order.getXferParams();

            faspVersion = params.faspVersion;

            otherInitiated = false;
			remotelyInitiated = false;
		}
	}

	/**
	 * Get the auto-generated session id, also passed to ascp as the user string
     *
	 * @return The session id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get the unique id of the transfer running in this session.
     *
	 * @return Unique id of the transfer
	 */
	public UUID getXferId() {
		return xferId;
	}

	protected void setXferId(UUID xferId) {
		this.xferId = xferId;
	}

	/**
	 * Get the retry number counter is incremented for each retry on the same
	 * origin of this transfer running in this session
     *
	 * @return The retry number of this transfer
	 */
	public int getXferRetry() {
		return xferRetry;
	}

	protected void setXferRetry(int xferRetry) {
		this.xferRetry = xferRetry;
	}

	/**
	 * Get the index of this process for parallel transfer
     *
	 * @return The index of the process in the group of transfer
	 */
	public int getProcessIndex() {
		return processIndex;
	}

	protected void setProcessIndex(int processIndex) {
		this.processIndex = processIndex;
	}

	/**
	 * Returns the total number of processes for parallel transfer (nbProcesses
	 * == 1 if not parallel)
     *
	 * @return The total number of processes in the group of transfer
	 */
	public int getNbProcesses() {
		return nbProcesses;
	}

	protected void setNbProcesses(int nbProcesses) {
		this.nbProcesses = nbProcesses;
	}

	/**
	 * Add a listener to receive {@link TransferEvent} from this session
     *
	 * @param listener The listener to add
	 */
	public abstract void addListener(TransferListener listener);

	public boolean ascpExited() {
		return resultHandler.hasResult();
	}

	/**
	 * Starts from a copy of the current process environment and adds password, cookie, token and
	 * license only when they are non-empty. A null or empty value leaves any inherited variable of
	 * the same name as it was. ascp receives these values through the environment of the launched
	 * process.
	 */
	Map<String, String> buildEnv() throws IOException {
		Map<String, String> env = EnvironmentUtils.getProcEnvironment();
		if (order.getServer().getPassword() != null && order.getServer().getPassword().length() != 0) {
			env.put("ASPERA_SCP_PASS", order.getServer().getPassword());
		}

        if (order.getXferParams().cookie != null && order.getXferParams().cookie.length() != 0) {
            env.put("ASPERA_SCP_COOKIE", order.getXferParams().cookie);
        }

        if (order.getXferParams().token != null && order.getXferParams().token.length() != 0) {
            env.put("ASPERA_SCP_TOKEN", order.getXferParams().token);
        }

        if (order.getXferParams().license != null && order.getXferParams().license.length() != 0) {
            env.put("ASPERA_SCP_LICENSE", order.getXferParams().license);
        }

		return env;
	}

	/**
	 * Cancel this session. If this session is not started or already finished,
	 * this command will be ignored
	 * @throws ControlException error
	 */
	public void cancel() throws ControlException {
        // For a persistent order, doTerminateSession sends DONE instead of CANCEL. In that case
        // cancel behaves like stop and does not enter CANCELING.
        doTerminateSession("Error canceling session | id=" + id + " | cookie=" + cookie);
		LOGGER.info(id + " - cancel sent");
	}

    /**
     * Terminate this session. If this session is not started or already finished,
     * this command will be ignored
     *
     * @throws ControlException
     */
    public void terminate() throws ControlException {
		String errorMessage = null;

        // A session without an order sends nothing.
        if (order == null) {
			return;
		}

        // The choice only changes the error text. doTerminateSession makes the same
        // persistent-versus-cancel decision on its own.
        if (order.getXferParams().persist) {
            errorMessage = "Error stopping session | id=" + id + " | cookie=" + cookie;
		} else {
            errorMessage = "Error canceling session | id=" + id + " | cookie=" + cookie;
		}

        doTerminateSession(errorMessage);
		LOGGER.info(id + " - termination msg sent");
	}

    /**
     * Does nothing when the session has ended or has no channel yet. A persistent order gets DONE
     * with no state change. Otherwise it sends CANCEL, enters CANCELING and records the time,
     * which lets processMgmtMessage re-send the cancel and treat a later ERROR as CANCELLED.
     */
    private void doTerminateSession(String errorMessage) throws ControlException {
		if (isFinished()) {
			LOGGER.debug(id + " - session already ended");
			return;
		}
		if (sc == null) {
			LOGGER.debug(id + " - There is no channel for session termination");
			return;
		}
		FaspMessage message = new FaspMessage();
        if (order != null && order.getXferParams().persist) {
            message.setType(FaspMessage.Type.DONE);
		} else {
			message.setType(FaspMessage.Type.CANCEL);
			// State changes before the send, so it stays CANCELING even if the write throws.
			state = SessionState.CANCELING;
			lastCancelSentTimeMs = System.currentTimeMillis();
		}
		try {
			sendMgmtMessage(message, faspVersion);
		} catch (IOException e) {
			throw new ControlException(errorMessage + " | exception=" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Closes the management channel and only logs a failure. The field keeps its value, so a later
	 * write on it fails with an IOException instead of a null error.
	 */
	void cleanUp() {
		try {
			if (sc != null) {
				sc.close();
			}
		} catch (IOException e) {
			LOGGER.warn(id + " - error closing channel: " + sc, e);
		}
	}

    /**
     * An empty array when there is no order.
     */
    Path[] getCleanablePaths() {
		if (order != null) {
			return order.getSource().getCleanablePaths();
		}
		return new Path[0];
	}

	/**
	 * Get peer bandwidth capacity info
     *
	 * @return The bandwidth info reported by the peer
	 */
	public int getBwmInfo() {
		return bwmInfo;
	}

	/**
	 * Get peer bandwidth capacity measurement
     *
	 * @return Measured bandwidth in Kbps
	 */
	public int getBwmRateKbps() {
		return bwmRateKbps;
	}

    SocketChannel getChannel() {
        return sc;
    }

    /**
     * Marks the session FAILED with the given text and closes the channel. No listener is notified
     * here.
     */
    protected void handleInternalError(String error) {
		state = SessionState.FAILED;
		errDescription = error;
		cleanUp();
	}

	protected abstract void invokeListeners(Object event);

	/**
	 * Return true if the session is in a ended state
     *
	 * @return true if the session is already ended
	 */
	public boolean isFinished() {
		// Both CANCELED and CANCELLED spellings count as ended, as do FAILED and FINISHED.
		return state == SessionState.FAILED || state == SessionState.FINISHED || state == SessionState.CANCELED
				|| state == SessionState.CANCELLED;
	}

	/**
	 * Each non-empty message field overwrites the matching session value, and empty fields keep
	 * the previous value. Byte totals are rebuilt on every message as the FILEERROR base plus the
	 * current file's figures.
	 */
	protected void processFasp1MgmtMessage(FaspMessage message) {
		if (isFinished()) {
			return;
		}

		faspVersion = Version.FASP1;

		if (message.getServiceLevel().length() > 0) {
			bandwidthCapKbps = NumberUtils.getInt(message.getServiceLevel());
		}

		if (message.getCookie().length() > 0) {
			cookie = message.getCookie();
		}

		if (message.getEncryption().length() > 0) {
			encryption = Encryption.fromMgmtValue(message.getEncryption());
		}

		if (message.getHost().length() > 0) {
			host = message.getHost();
		}

		if (message.getDirection().length() > 0) {
			if (message.getDirection().equals("Receive")) {
				upload = false;
			} else {
				upload = true;
			}
		}

		if (message.getMinRate().length() > 0) {
			minimumRateKbps = NumberUtils.getInt(message.getMinRate());
		}

		if (message.getAdaptive().length() > 0) {
			policy = Policy.fromMgmtValue(message.getAdaptive());
		}

		// FASP1 messages carry no priority, so it is always reset to DEFAULT.
		priority = Priority.DEFAULT;

		if (message.getRexInfo().length() > 0) {
			// Only the text before the first '/' is used. A value of "45/..." gives an rttMs of
			// 45.
			rttMs = NumberUtils.getInt(new StringTokenizer(message.getRexInfo(), "/").nextToken());
		}

		if (message.getRate().length() > 0) {
			targetRateKbps = NumberUtils.getInt(message.getRate());
		}

		if (message.getToken().length() > 0) {
			token = message.getToken();
		}

		if (message.getElapsedUsec().length() > 0) {
			totalElapsedUsec = NumberUtils.getLong(message.getElapsedUsec());
		}

		if (message.getPort().length() > 0) {
			udpPort = NumberUtils.getInt(message.getPort());
		}

		if (message.getUser().length() > 0) {
			user = message.getUser();
		}

		// total bytes lost
		long fileLostBytes = 0;
		if (message.getBlockInfo().length() > 0) {
			// The third '/'-separated field is multiplied by 1428 when encryption is NONE and by
			// 1460 otherwise. A third field of 10 with NONE gives 14280 bytes lost.
			fileLostBytes = NumberUtils.getLong(message.getBlockInfo().split("/")[2])
					* (encryption == Encryption.NONE ? 1428 : 1460);
		}
		totalLostBytes = totalLostBytesTemp + fileLostBytes;

		// total bytes transferred, before packet compression
		long fileTransferredBytes = 0;
		// Needs both values. With written at 5000 and start byte at 1000, this file counts 4000
		// transferred bytes.
		if (message.getStartByte().length() > 0 && message.getWritten().length() > 0) {
			fileTransferredBytes = NumberUtils.getLong(message.getWritten())
					- NumberUtils.getLong(message.getStartByte());
		}
		totalTransferredBytes = totalTransferredBytesTemp + fileTransferredBytes;

		// total bytes written (post decompression)
		long fileWrittenBtyes = 0;
		if (message.getWritten().length() > 0) {
			fileWrittenBtyes = NumberUtils.getLong(message.getWritten());
		}
		totalWrittenBytes = totalWrittenBytesTemp + fileWrittenBtyes;

		// In FASP1 a SESSION message moves straight to TRANSFERRING. Types not listed leave the
		// state unchanged.
		switch (message.getType()) {
		case DONE:
			state = SessionState.FINISHED;
			break;
		case ERROR:
			errCode = NumberUtils.getInt(message.getCode());
			errDescription = message.getDescription();
			// An ERROR that answers a pending cancel counts as a cancellation, not a failure.
			if (state == SessionState.CANCELING) {
				state = SessionState.CANCELLED;
			} else {
				state = SessionState.FAILED;
			}
			break;
		case INIT:
			state = SessionState.CONNECTING;
			break;
		case QUERY:
			state = SessionState.AUTHENTICATING;
			break;
		case SESSION:
			state = SessionState.TRANSFERRING;
			break;
		// Folds this file's figures into the base so the next file's messages add to them. After a
		// FILEERROR with 3000 bytes written, a next file at 2000 bytes gives a total of 5000.
		case FILEERROR:
			totalLostBytesTemp += fileLostBytes;
			totalTransferredBytesTemp += fileTransferredBytes;
			totalWrittenBytesTemp += fileWrittenBtyes;
			break;
		}
	}

	/**
	 * Same overwrite-if-present rule as FASP1, but byte totals come directly from session-wide
	 * fields. Unlike FASP1 there is no ended-state guard here; processMgmtMessage provides it.
	 */
	protected void processFasp2MgmtMessage(FaspMessage message) {
		faspVersion = Version.FASP2;

		// Bytes written so far act as a floor for the transferred and file totals below.
		long written = message.getWritten().length() > 0 ? NumberUtils.getLong(message.getWritten()) : 0;

		if (message.getSessionId().length() > 0) {
			sessionId = message.getSessionId();
		}

		if (message.getBwInfo().length() > 0) {
			bwmInfo = NumberUtils.getInt(message.getBwInfo());
		}

		if (message.getBwMeasurement().length() > 0) {
			bwmRateKbps = NumberUtils.getInt(message.getBwMeasurement());
		}

		if (message.getServiceLevel().length() > 0) {
			bandwidthCapKbps = NumberUtils.getInt(message.getServiceLevel());
		}

		if (message.getCookie().length() > 0) {
			cookie = message.getCookie();
		}

		if (message.getEncryption().length() > 0) {
			encryption = Encryption.fromMgmtValue(message.getEncryption());
		}

		if (message.getHost().length() > 0) {
			host = message.getHost();
		}

		if (message.getDirection().length() > 0) {
			if (message.getDirection().equals("Receive")) {
				upload = false;
			} else {
				upload = true;
			}
		}

		// Values containing '%' are ignored, so only absolute rates reach the Kbps fields. The
		// same applies to the target rate below.
		if (message.getMinRate().length() > 0 && !message.getMinRate().contains("%")) {
			minimumRateKbps = NumberUtils.getInt(message.getMinRate());
		}

		if (message.getAdaptive().length() > 0) {
			policy = Policy.fromMgmtValue(message.getAdaptive());
		}

		if (message.getPriority().length() > 0) {
			priority = Priority.fromMgmtValue(message.getPriority());
			// Priority is read after adaptive, so HIGH priority overrides a policy parsed from the
			// same message.
			if (priority == Priority.HIGH) {
				policy = Policy.HIGH;
			}
		}

		// The remote flag is only considered for sessions that were not started from an order.
		if (otherInitiated) {
			if (message.getRemote().length() > 0) {
				remotelyInitiated = message.getRemote().equalsIgnoreCase("yes");
			}
		}

		if (message.getDelay().length() > 0) {
			rttMs = NumberUtils.getInt(message.getDelay());
		}

		if (message.getRate().length() > 0 && !message.getRate().contains("%")) {
			targetRateKbps = NumberUtils.getInt(message.getRate());
		}

		if (message.getToken().length() > 0) {
			token = message.getToken();
		}

		if (message.getElapsedUsec().length() > 0) {
			totalElapsedUsec = NumberUtils.getLong(message.getElapsedUsec());
		}

		if (message.getLoss().length() > 0) {
			totalLostBytes = NumberUtils.getLong(message.getLoss());
		}

		if (message.getTransferBytes().length() > 0) {
			totalTransferredBytes = NumberUtils.getLong(message.getTransferBytes());
			// A transfer-bytes value of 800 with 1000 written gives a total of 1000.
			if (totalTransferredBytes < written) {
				totalTransferredBytes = written;
			}
		}

		if (message.getFileBytes().length() > 0) {
			totalWrittenBytes = NumberUtils.getLong(message.getFileBytes());
			if (totalWrittenBytes < written) {
				totalWrittenBytes = written;
			}
		}

		if (message.getPort().length() > 0) {
			udpPort = NumberUtils.getInt(message.getPort());
		}

		if (message.getUser().length() > 0) {
			user = message.getUser();
		}

		if (message.getManifestFile().length() > 0) {
			manifestFilePath = message.getManifestFile();
		}

		if (StringUtils.isNotBlank(message.getFileChecksumType())) {
			fileChecksumType = message.getFileChecksumType();
		}

		if (StringUtils.isNotBlank(message.getServerNodeId())) {
			serverNodeId = message.getServerNodeId();
		}

		if (StringUtils.isNotBlank(message.getServerClusterId())) {
			serverClusterId = message.getServerClusterId();
		}

		if (StringUtils.isNotBlank(message.getClientNodeId())) {
			clientNodeId = message.getClientNodeId();
		}

		if (StringUtils.isNotBlank(message.getClientClusterId())) {
			clientClusterId = message.getClientClusterId();
		}

		if (StringUtils.isNotBlank(message.getServerNodeId())) {
			serverNodeId = message.getServerNodeId();
		}

		if (StringUtils.isNotBlank(message.getRetryTimeout())) {
			retryTimeout = message.getRetryTimeout();
		}

		if (message.getPmtu().length() > 0) {
			pmtu = NumberUtils.getInt(message.getPmtu());
		}

		UUID xferId = message.getXferId();
		// For sessions started from an order, a message about another transfer or retry throws
		// IllegalStateException out of processMgmtMessage. A message without an xferId passes this
		// check, but the retry number is always compared.
		if (!otherInitiated && xferId != null) {
			if (!xferId.equals(this.xferId)) {
				throw new IllegalStateException("Something is wrong: XferId received: " + xferId
						+ " is different from transferId of this session: " + this.xferId);
			}
		}

		int xferRetry = message.getXferRetry();
		if (!otherInitiated && xferRetry != this.xferRetry) {
			throw new IllegalStateException("Something is wrong: XferRetry received: " + xferRetry
					+ " is different from xferRetry of this session: " + this.xferRetry);
		}

		JsonObject tags = message.getTags();
		// Tags are replaced only when the message carries them, so earlier tags survive messages
		// without tags.
		if (tags != null) {
			this.tags = tags;
		}

		// DONE and ERROR also record the final attempt and scan counters, which is done only in
		// the FASP2 path.
		if (message.getType() == FaspMessage.Type.DONE) {
			state = SessionState.FINISHED;
			processEndOfTransferMessage(message);
		} else if (message.getType() == FaspMessage.Type.ERROR) {
			errCode = NumberUtils.getInt(message.getCode());
			errDescription = message.getDescription();
			if (state == SessionState.CANCELING) {
				state = SessionState.CANCELLED;
			} else {
				state = SessionState.FAILED;
			}
			processEndOfTransferMessage(message);
		} else if (state != SessionState.CANCELING) {
			if (message.getType() == FaspMessage.Type.INIT) {
				state = SessionState.CONNECTING;
			} else if (message.getType() == FaspMessage.Type.SESSION) {
				state = SessionState.STARTING;
			} else if (message.getType() == FaspMessage.Type.STATS) {
				state = SessionState.TRANSFERRING;
			} else if (message.getType() == FaspMessage.Type.SKIP) {
				state = SessionState.TRANSFERRING;
			}
		}
	}

	/**
	 * Entry point for every incoming management message. It may re-send a pending cancel, updates
	 * the session unless it has ended, then reacts to the message type.
	 */
	void processMgmtMessage(FaspMessage message) throws IOException {
		// A cancel at t=0 followed by a message at t=3500 re-sends the cancel and moves the
		// timestamp to 3500. The next re-send cannot happen before 6500.
		if (state == SessionState.CANCELING && System.currentTimeMillis() - lastCancelSentTimeMs > 3000) {
			try {
				cancel();
			} catch (ControlException e) {
				LOGGER.error(id + " - error canceling: " + e.getLocalizedMessage());
			}
		}
		if (!isFinished()) {
			if (message.getVersion() == Version.FASP1) {
				processFasp1MgmtMessage(message);
			} else if (message.getVersion() == Version.FASP2) {
				processFasp2MgmtMessage(message);
			}
		}

		// These type reactions run even for an ended session. A SESSION message always releases
		// the latch, and ERROR or DONE always closes the channel.
		if (message.getType() == FaspMessage.Type.SESSION) {
			sessionStartLatch.countDown();
		} else if (message.getType() == FaspMessage.Type.ERROR || message.getType() == FaspMessage.Type.DONE) {
			cleanUp();
		} else if (message.getType() == FaspMessage.Type.QUERY) {
			// Only password queries are answered, and the reply uses the version of the incoming
			// message. Without an order the reply carries no password or token.
			if (message.getQuery().equals("PASSWORD")) {
				FaspMessage response = new FaspMessage();
				response.setType(FaspMessage.Type.QUERYRSP);
				if (order != null) {
					response.setPassword(order.getServer().getPassword());
					response.setToken(order.getXferParams().token);
				}
				try {
					sendMgmtMessage(response, message.getVersion());
				} catch (IOException e) {
					String error = "Failed to send QUERYRSP: " + e.getLocalizedMessage();
					LOGGER.error(id + " - " + error, e);
					// The session is marked FAILED and the channel closed before the IOException
					// reaches the caller.
					handleInternalError(error);
					throw e;
				}
			}
		}
	}

	/**
	 * Returns at once if a SESSION message has already been seen. An interruption produces the
	 * same timeout error as running out of time.
	 */
	protected void waitUntilSessionStart() throws ControlException {
		try {
			// Waits at most 5 seconds for the SESSION message. A timeout or an interruption is
			// turned into a ControlException.
			if (!sessionStartLatch.await(5, TimeUnit.SECONDS)) {
				throw new ControlException("Timeout: Session start message never received from ascp.");
			}
		} catch (InterruptedException e) {
			throw new ControlException("Timeout: Session start message never received from ascp.");
		}
	}

	/**
	 * Encodes the message as UTF-8 and loops until every byte has been written, because a channel
	 * write may accept only part of the buffer. For 120 bytes, a first write of 80 is followed by
	 * a write of 40. The method has no lock of its own, so callers go through sendMgmtMessage.
	 */
	void writeManagementMessage(FaspMessage message, Version version) throws IOException {
		String messageStr = message.generateManagementMessage(version);
		ByteBuffer buf = ByteBuffer.wrap(messageStr.getBytes("UTF-8"));
		int nbytes = 0;
		int toWrite = buf.remaining();
		while (nbytes != toWrite) {
			try {
				nbytes += sc.write(buf);
			} catch (IOException e) {
				LOGGER.error("Error sending message to channel " + sc);
				throw e;
			}
		}
	}

	/**
	 * Remove a listener listening on {@link TransferEvent} from this session
     *
	 * @param listener The listener to remove
	 */
	public abstract void removeListener(TransferListener listener);

	/**
	 * Locking on the channel keeps concurrent senders (rate change, cancel, password reply) from
	 * interleaving bytes. Synchronizing on a null channel throws NullPointerException, which is
	 * why setRate, doTerminateSession and stopWhenIdle check sc first.
	 */
	protected void sendMgmtMessage(FaspMessage command, Version version) throws IOException {
		synchronized (sc) {
			writeManagementMessage(command, version);
		}
	}

	/**
	 * Set the channel used by this session
     *
	 * @param sc The channel used by this session
	 */
	void setChannel(SocketChannel sc) {
		this.sc = sc;
	}

    /**
     * Set this transfer bandwidth
     *
     * @param targetRateKbps  Receive/Transmit target rate in Kb/s
     * @param minimumRateKbps Receive/Transmit min rate in Kb/s
     * @param policy          Congestion avoidance policy
     * @return true if the rates were changed, false if the session has ended or its channel is not connected
     * @throws ControlException
     */
    public boolean setRate(int targetRateKbps, int minimumRateKbps, Policy policy) throws ControlException {
		// Returns false without sending when the session has ended or has no channel. An
		// IOException during the send becomes a ControlException.
		if (isFinished()) {
			LOGGER.debug(id + " - session already ended: id=" + id + " cookie=" + cookie);
			return false;
		} else if (sc == null) {
			LOGGER.info(id + " - channel is not connected - too early to set the session rate");
			return false;
		}

		FaspMessage message = new FaspMessage();
		// The RATE message is encoded for the protocol version last seen from the peer.
		message.setType(FaspMessage.Type.RATE);
		message.setRate(targetRateKbps);
		message.setMinRate(minimumRateKbps);
		message.setAdaptive(policy);

		try {
			sendMgmtMessage(message, faspVersion);
		} catch (IOException e) {
			throw new ControlException("Error modifying session rate: " + e.getLocalizedMessage(), e);
		}
		LOGGER.info(
				"Setting rate parameters: target=" + targetRateKbps + " minimum=" + minimumRateKbps + " policy=" + policy + " id=" + id + " cookie=" + cookie);
		return true;
	}

	/**
	 * State and start time are set even without an order. Such a session launches no process and
	 * is updated only by incoming messages.
	 */
	protected void start(int mgmtPort, boolean faspDebugEnabled) throws LaunchException {
		state = SessionState.CONNECTING;
		startTime = Calendar.getInstance().getTime();

		if (order != null) {
			startWithApacheCommonsExec(mgmtPort, faspDebugEnabled);
		}
	}

    /**
     * Builds ascp arguments and starts the process asynchronously, then waits one second to catch
     * an immediate exit. Any exception from building the environment, launching or the wait is
     * wrapped in a LaunchException.
     */
    private void startWithApacheCommonsExec(int mgmtPort, boolean faspDebugEnabled) throws LaunchException {
		List<AscpParameter> params = new ArrayList<>();
		if (nbProcesses > 1) {
			// Process 2 of 4 gets the value "2:4".
			params.add(new AscpParameter(AscpOption.ParallelTransfer, processIndex + ":" + nbProcesses));
		}
		if (faspDebugEnabled) {
			params.add(new AscpParameter(AscpOption.Debug2));
		}

		// The system property replaces the given port. An unparsable value is logged, and the port
		// passed in is kept.
		String mgmtPortStr = System.getProperty("aspera.altManagementPort");
		if (StringUtils.isNotBlank(mgmtPortStr)) {
			try {
				mgmtPort = Integer.parseInt(mgmtPortStr);
			} catch (NumberFormatException ex) {
				LOGGER.warn("Invalid: not setting the alternative management port: {}", mgmtPortStr);
			}
		}

		// Port 55001 becomes "s55001" when skipped files are to be reported, otherwise "55001".
		String mgmtportToUse = order.getXferParams().reportSkippedFiles ? "s" + mgmtPort : "" + mgmtPort;

        params.add(new AscpParameter(AscpOption.ManagementPort, mgmtportToUse));

		if (StringUtils.isNotBlank(id)) {
			params.add(new AscpParameter(AscpOption.UserString, id));
		}
		params.addAll(order.buildCommandLineParams(xferId, xferRetry));

		DefaultExecutor executor = new DefaultExecutor();
		streamHandler = new ErrorStreamHandler();
		executor.setStreamHandler(streamHandler);
		resultHandler = new DefaultExecuteResultHandler();
		CommandLine cmdLine = new CommandLine(Environment.getFasp2AscpPath());

		for (AscpParameter param : params) {
			if (param.getOption().hasOpt()) {
				cmdLine.addArgument(param.getOption().getOpt());
			}
			if (param.hasValue()) {
				// Quoting is turned off, so each value reaches ascp exactly as built.
				cmdLine.addArgument(param.getValue().toString(), false);
			}
		}

		LOGGER.debug("ascp command line: {}", cmdLine);
		// The second debug line joins the executable and raw arguments with spaces.
		if (LOGGER.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append(cmdLine.getExecutable());
			builder.append(" ");
			for (String arg : cmdLine.getArguments()) {
				builder.append(arg);
				builder.append(" ");
			}
			LOGGER.debug("ascp command line STR: {}", builder.toString());
		}

		try {
			executor.execute(cmdLine, buildEnv(), resultHandler);

			// The process runs in the background. After one second, hasResult shows whether it has
			// already exited.
			Thread.sleep(1000);
			if (resultHandler.hasResult()) {
				if (!streamHandler.getStandardOutput().isEmpty()) {
					LOGGER.warn(streamHandler.getStandardOutput());
				}

				if (!streamHandler.getErrorOutput().isEmpty()) {
					LOGGER.error("Error from stderr: " + streamHandler.getErrorOutput());
				}

				if (resultHandler.getException() != null) {
					LOGGER.error(resultHandler.getException().getMessage());
				}

				// An early exit with an exception marks the session FAILED with code 11 and
				// notifies listeners instead of throwing. The state check prevents duplicate
				// notification if a message already marked it FAILED.
				if (resultHandler.getException() != null && state != SessionState.FAILED) {
					state = SessionState.FAILED;
					errDescription = resultHandler.getException().getMessage();
					errCode = 11;
					// Do not throw exception - handle status in TransferListener
					invokeListeners(TransferEvent.SESSION_ERROR);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.toString());
            throw new LaunchException(e);
        }
	}

    /**
     * Forces FAILED with code 11 and notifies listeners. The description joins a fixed prefix, any
     * captured stdout and stderr, and the process exception with no separators. It needs start to
     * have run and the process to have ended with an exception.
     */
    public void startAscpTimeoutCleanup() {
        state = SessionState.FAILED;
        StringBuilder sb = new StringBuilder();
        sb.append("ascp process prematurely terminated");
        if (!streamHandler.getStandardOutput().isEmpty()) {
            sb.append(streamHandler.getStandardOutput());
        }
        if (!streamHandler.getErrorOutput().isEmpty()) {
            sb.append(streamHandler.getErrorOutput());
        }
        sb.append(resultHandler.getException().toString());
        errDescription = sb.toString();
        errCode = 11;
        invokeListeners(TransferEvent.SESSION_ERROR);
    }

	/**
	 * Stop a persistent session. If this session is not started or already
	 * finished, this command will be ignored
     *
	 * @throws ControlException error sending the stop message
	 * @throws InvalidOperationException invalid operation
	 */
    public void stop() throws ControlException, InvalidOperationException {
        // Only persistent orders are allowed. For them doTerminateSession sends DONE and leaves
        // the state unchanged until the peer answers.
        if (order != null && order.getXferParams().persist) {
            doTerminateSession("Error stopping session | id=" + id + " | cookie=" + cookie);
            LOGGER.info(id + " - done msg sent");
		} else {
			throw new InvalidOperationException("Not a persistent session. Use cancelTransfer");
		}
	}

	/**
	 * Stop a persistent session at the moment when it becomes idle. If this
	 * session is not started or already finished, this command will be ignored
     *
	 * @throws ControlException error sending the stop message
	 * @throws InvalidOperationException invalid operation
	 */
	public void stopWhenIdle() throws ControlException, InvalidOperationException {
		// An ended session is ignored before the order type is checked, so no
		// InvalidOperationException is thrown for it.
		if (isFinished()) {
			LOGGER.debug(id + " - session already ended");
			return;
		}

        // Stream orders qualify even when not marked persistent. Without a channel the call
        // returns silently and the locked flag stays false.
        if (order != null && (order.getXferParams().persist || order instanceof StreamOrder)) {
			if (sc == null) {
				return;
			}
			FaspMessage message = new FaspMessage();
			message.setType(FaspMessage.Type.DONE);

			// The Linger operation turns the DONE into a stop that waits for the session to become
			// idle.
			message.setOperation("Linger");
			try {
				sendMgmtMessage(message, faspVersion);
			} catch (IOException e) {
				throw new ControlException(
						"Error stopping session | id=" + id + " | cookie=" + cookie + " | exception=" + e.getLocalizedMessage(), e);
			}
			LOGGER.info(id + " - done msg sent with 'linger' option");
			persistentSessionLocked = true;
		} else {
			throw new InvalidOperationException("Not a persistent session.");
		}
	}

	@Override
	public String toString() {
		return id + " - " + state;
	}

	/**
	 * Copies only the non-empty end-of-transfer counters, keeping earlier values for missing
	 * fields. It is called for FASP2 DONE and ERROR messages.
	 */
	private void processEndOfTransferMessage(FaspMessage message) {
		if (message.getTransfersAttempted().length() > 0) {
			transfersAttempted = NumberUtils.getInt(message.getTransfersAttempted());
		}
		if (message.getTransfersFailed().length() > 0) {
			transfersFailed = NumberUtils.getInt(message.getTransfersFailed());
		}
		if (message.getTransfersPassed().length() > 0) {
			transfersPassed = NumberUtils.getInt(message.getTransfersPassed());
		}
		if (message.getTransfersSkipped().length() > 0) {
			transfersSkipped = NumberUtils.getInt(message.getTransfersSkipped());
		}
		if (message.getPathScansAttempted().length() > 0) {
			sourcePathsScanAttempted = NumberUtils.getInt(message.getPathScansAttempted());
		}
		if (message.getPathScansFailed().length() > 0) {
			sourcePathsScanFailed = NumberUtils.getInt(message.getPathScansFailed());
		}
		if (message.getPathScansIrregular().length() > 0) {
			sourcePathsScanIrregular = NumberUtils.getInt(message.getPathScansIrregular());
		}
		if (message.getPathScansExcluded().length() > 0) {
			sourcePathsScanExcluded = NumberUtils.getInt(message.getPathScansExcluded());
		}
	}
}
