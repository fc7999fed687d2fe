package com.valrinex.faspmanager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class implementation for file transfer sessions.
 * 
 */
class FileTransferSession extends Session {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileTransferSession.class);
	private int completedFileCount = 0; // including skipped files
	private int skippedFileCount = 0;
	private FileInfo currentFileInfo = null; // helps detect the change in files
	private String destinationPath = null;
	private int errorFileCount = 0;
	private TransferEvent event;
	private final List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
	private String[] sourcePaths = null;
	private int sourceFileCount = 0;
	private long sourceSizeBytes = 0;
	private StreamWorker streamWorker = null;
	

	/**
	 * Default constructor : used to create a placeholder session
	 */
	protected FileTransferSession() {
		this(null);
	}
	
	/**
	 * Constructor for a new session given the transfer request
	 */
	protected FileTransferSession(TransferOrder request) {
		super(request);
	}
	
	/**
	 * Sets a listener to be called by managed session
	 * <br>
	 * @param listener
	 *            an object implementing #TransferListener interface
	 */
	@Override
	public void addListener(TransferListener listener) {
		synchronized (listenerList) {
			listenerList.add(TransferListener.class, listener);
		}
	}
	
	/**
	 * Adds a source file to a persistent transfer session, provided the session is already setup
	 * 
	 * @param source Path of the source file on the local system
	 * @param destination Path of the destination file on the remote system
	 * @throws InvalidOperationException if Session not persistent
	 * @throws StateException if the Session is already finished or not yet running
	 * @throws ControlException if there is error sending message to ascp
	 */
	public void addSource(String source, String destination, long startByte, long endByte) 
			throws ControlException, StateException, InvalidOperationException 
	{
		// Checked before the session state, so a non-persistent session always gets
		// InvalidOperationException, even when finished.
		if (!order.getXferParams().persist)
			throw new InvalidOperationException("Cannot add source to a non-persistent session");
		validateSessionOngoing();
        FaspMessage startMsg = new FaspMessage();
        startMsg.setType(FaspMessage.Type.START);
        startMsg.setSource(source);
        startMsg.setDestination(destination);
        // Both zero means the whole file; otherwise a "start:end" range is sent, e.g. 0 and 1023
        // give "0:1023".
        if (startByte != 0 || endByte != 0)
        	startMsg.setFileBytes(startByte + ":" + endByte);
        try {
			sendMgmtMessage(startMsg, faspVersion);
		} catch (IOException e) {
			throw new ControlException("Error adding source: " + source + " " 
					+ e.getLocalizedMessage(), e);
		}
        LOGGER.debug("{} - adding source:{} dest:{}", getId(), source, destination);
	}
	
	public void addSource(InputStream source, String destination)
			throws InvalidOperationException, StateException, ControlException {
		// The stream is read in 131072-byte (128*1024) blocks, independent of the session chunk
		// size; StreamWorker re-cuts them into chunkSize writes.
		addSource(new InputStreamReader(source, 128*1024), destination);
	}
	
	/**
	 * Streams the data of the given reader to a destination file of a streaming session.
	 * 
	 * @param source reader providing the data to send
	 * @param destination Path of the destination file on the remote system
	 * @throws InvalidOperationException if the session is not a streaming session
	 * @throws StateException if the session is finished, locked or already streaming
	 * @throws ControlException if the PUT message cannot be sent to ascp
	 */
	public void addSource(StreamReader source, String destination)
			throws InvalidOperationException, StateException, ControlException {
		if (!(order instanceof StreamOrder))
			throw new InvalidOperationException("Cannot add InputStream source to a non-streaming session");
		if (isFinished())
			throw new StateException("Session already ended");
		// Only one stream per session: streamWorker stays non-null from here until
		// processMgmtMessage sees FILE_STOP or FILE_ERROR for it.
		if (isStreamOngoing())
			throw new StateException("Cannot add a stream source while another is running");
		if (persistentSessionLocked)
			throw new StateException("Cannot add source to a locked session. Was lockPersistentSession called?");
		waitUntilSessionStart();
		StreamProtocol mgmtConn = new StreamConn(sc);
		LOGGER.debug("Sending 'PUT' message to ascp: destination={}", destination);
		try {
			// PUT must reach ascp before any WRITE for the same destination, so it is sent here,
			// before the worker thread exists.
			mgmtConn.sendPut(destination);
		} catch (IOException e) {
			throw new ControlException("Unable to start stream-to-file transfer. Error: ", e);
		}
		int chunkSize = order.getXferParams().chunkSize;
		// Runs on the worker thread. Listeners get FILE_ERROR even when the cancel itself fails.
		StreamWorker.ErrorCallback errorCallback = new StreamWorker.ErrorCallback() {
			@Override
			public void onError(Throwable error) {
				LOGGER.error("Stream-to-file transfer to destination file {} failed. Error:", destination, error);
				try {
					FileTransferSession.this.cancel();
				} catch (ControlException e) {
					LOGGER.error("Failed to cancel transfer after stream-to-file error. Exception:", e);
				}
				FileTransferSession.this.invokeListeners(TransferEvent.FILE_ERROR);
			}
		};
		// Assigned before the thread starts, so isStreamOngoing is already true when this method
		// returns.
		streamWorker = new StreamWorker(source, destination, mgmtConn, chunkSize, errorCallback);
		new Thread(streamWorker).start();
	}

	/**
	 * Tries to gracefully cancel the transfer request
	 * @throws ControlException if the cancellation fails
	 */
	@Override
	public void cancel() throws ControlException {
		// Stopping the worker only ends its read loop; it still writes any buffered tail and sends
		// CLOSE.
		super.cancel();
		StreamWorker worker = streamWorker;
		if (worker != null)
			worker.stopTransfer();
	}

	/**
	 * This method gets the binary environment variables for an ascp run.
	 */
	@Override
	Map<String,String> buildEnv() throws IOException {
		Map<String,String> env = super.buildEnv();
		XferParams xferParams = order.getXferParams();
		// The passphrase is passed only through the environment, and only when set.
		if (xferParams.contentProtectionPass != null)
			env.put("ASPERA_SCP_FILEPASS", xferParams.contentProtectionPass);
		return env;
	}

	
	/*****************************************************************************
	 * 
	 * Reverse/callback management of calculated transfer info for a session.
	 * 
	 ****************************************************************************/
	/**
	 * Returns the FileInfo relative to given local or remote file
	 * @param fileName of local or remote file
	 * @return associated FileInfo
	 */
	private FileInfo findFileInfo(String fileName) {
		// Linear scan by name; the first matching entry wins.
		synchronized (fileInfoList) {
			for (FileInfo f : fileInfoList)
				if (f.name.equals(fileName))
					return f;
		}
		return null;
	}
	
	/**
	 * Returns number of files completed.
	 * <br>
	 * @return an int representing completed file count
	 */
	public int getCompletedFileCount() {
		return this.completedFileCount;
	}

	/**
	 * Returns number of files skipped.
	 * <br>
	 * @return count of skipped files
	 */
	public long getSkippedFileCount() {
		return this.skippedFileCount;
	}

	/**
	 * Provides the currently processed file info
	 * <br>
	 * @return an instance of #FileInfo
	 */
	public FileInfo getCurrentFileInfo() {
		return currentFileInfo;
	}
	
	/**
	 * Returns target system root path.
	 *<br>
	 * @return server path of files being copied
	 */
	public String getDestination() {
		return this.destinationPath;
	}
	
	/**
	 * Returns number of files that were unable to be copied.
	 * <br>
	 * @return an int representing error file count
	 */
	public int getErrorFileCount() {
		return this.errorFileCount;
	}
	
	/**
	 * Returns paths of files originating the copy
	 *<br>
	 * @return an array of paths
	 */
	public String[] getSource() {
		return this.sourcePaths;
	}
	
	/**
	 * Returns the (preliminary) source file count for the session, as calculated
	 * initially before transfer started.
	 * <br>
	 * @return an int for total files
	 */
	public int getSourceFileCount() {
		return this.sourceFileCount;
	}

	/**
	 * Returns the (preliminary) source total bytes for the session, as calculated
	 * initially before transfer started.
	 * <br>
	 * @return a long for total bytes
	 */
	public long getSourceSizeBytes() {
		return this.sourceSizeBytes;
	}

	/**
	 * Returns most of statistical data known about the session
	 *<br>
	 * @return an instance of SessionStats
	 */
	protected SessionStats getStats() {
		SessionStats st = new SessionStats();
		st.bandwidthCapKbps = bandwidthCapKbps;
		st.cookie = cookie;
		st.delayMs = rttMs;
		st.destPath = destinationPath;
		st.direction = upload ? "Upload" :  "Download";
		st.elapsedUSec = totalElapsedUsec;
		st.encryption = encryption;
		st.errorCode = errCode;
		st.errorDescription = errDescription;
		st.filesComplete = completedFileCount;
		st.filesSkipped = skippedFileCount;
		st.filesFailed = errorFileCount;
		st.host = host;
		st.id = getId();
		st.manifestFilePath = manifestFilePath;
		st.measuredLinkRateKbps = bwmRateKbps;
		st.minRateKbps = minimumRateKbps;
		st.otherInitiated = otherInitiated;
		st.policy = policy;
		st.preCalcTotalBytes = sourceSizeBytes;
		st.preCalcTotalFiles = sourceFileCount;
		st.remote = remotelyInitiated;
		st.sourcePaths = sourcePaths;
		st.startTime = startTime;
		st.state = state;
		st.targetRateKbps = targetRateKbps;
		st.token = token;
		st.totalLostBytes = totalLostBytes;
		st.totalTransferredBytes = totalTransferredBytes;
		st.totalWrittenBytes = totalWrittenBytes;
		st.udpPort = udpPort;
		st.user = user;
		st.transfersAttempted = transfersAttempted;
		st.transfersFailed = transfersFailed;
		st.transfersPassed = transfersPassed;
		st.transfersSkipped = transfersSkipped;
		st.sourcePathsScanAttempted = sourcePathsScanAttempted;
		st.sourcePathsScanExcluded = sourcePathsScanExcluded;
		st.sourcePathsScanFailed = sourcePathsScanFailed;
		st.sourcePathsScanIrregular = sourcePathsScanIrregular;
		st.sessionId = sessionId;
		st.fileChecksumType = fileChecksumType;
		st.clientClusterId = clientClusterId;
		st.clientNodeId = clientNodeId;
		st.serverClusterId = serverClusterId;
		st.serverNodeId = serverNodeId;
		st.retryTimeout = retryTimeout;
		st.xferId = getXferId();
		st.xferRetry = getXferRetry();
		st.tags = tags;
		st.pmtu = pmtu;
		return st;
	}

	@Override
	protected void invokeListeners(Object event) {
		// Dispatch holds the listener lock, so addListener and removeListener block until every
		// listener has returned.
		synchronized (listenerList) {
			doInvokeListeners(event);
		}
	}

	private void doInvokeListeners(Object event) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// One stats snapshot and one current file are shared by all listeners of this event.
		SessionStats currentStats = getStats();
		FileInfo cFileInfo = getCurrentFileInfo();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TransferListener.class) {
				try {
					((TransferListener)listeners[i + 1]).fileSessionEvent((TransferEvent) event, currentStats, cFileInfo);
				} catch (Throwable t) {
					// A failing listener is logged and does not stop the remaining listeners.
					LOGGER.error("Listener [" + (TransferListener) listeners[i + 1] + "] throws exception when invoked", t);
				}
			}
		}
		// Now it's safe to remove completed files, their states were saved to currentStats 
		if (event == TransferEvent.FILE_STOP)
			fileInfoList.remove(cFileInfo);
	}
		
	@Override
	protected void processFasp1MgmtMessage(FaspMessage mgmtMsg) {
		super.processFasp1MgmtMessage(mgmtMsg);
		processFaspMgmtMessageHelper(mgmtMsg);
	}
	
	@Override
	protected void processFasp2MgmtMessage(FaspMessage mgmtMsg) {
		super.processFasp2MgmtMessage(mgmtMsg);
		processFaspMgmtMessageHelper(mgmtMsg);
		// Only FASP2 messages carry pre-transfer totals; an empty field keeps the previous value,
		// and a non-numeric one throws NumberFormatException.
		if (mgmtMsg.getPreXferSourceBytes().length() > 0)
			sourceSizeBytes = Long.parseLong(mgmtMsg.getPreXferSourceBytes());
		if (mgmtMsg.getPreXferSourceFileCount().length() > 0)
			sourceFileCount = Integer.parseInt(mgmtMsg.getPreXferSourceFileCount());
	}
	
	private void processFaspMgmtMessageHelper(FaspMessage mgmtMsg) {
		if (mgmtMsg.getDestination().length() > 0)
			destinationPath = mgmtMsg.getDestination();
		if (mgmtMsg.getSource().length() > 0)
			sourcePaths = mgmtMsg.getSource().split("\t");
		// Only per-file message types with a file name create or update a FileInfo.
		if (mgmtMsg.getFile().length() > 0 && 
				(mgmtMsg.getType() == FaspMessage.Type.FILEERROR
				|| mgmtMsg.getType() == FaspMessage.Type.STATS
				|| mgmtMsg.getType() == FaspMessage.Type.STOP
				|| mgmtMsg.getType() == FaspMessage.Type.SKIP)) {
			// Locate current FileInfo, create a new one if necessary
			FileInfo fileInfo = findFileInfo(mgmtMsg.getFile());
			if (fileInfo == null) {
				fileInfo = new FileInfo();
				synchronized (fileInfoList) {
					fileInfoList.add(fileInfo);
				}
				// A file first seen through STATS is reported as FILE_START instead of PROGRESS.
				if (mgmtMsg.getType() == FaspMessage.Type.STATS)
					event = TransferEvent.FILE_START;
			}
			// -- Update corresponding session's state
			if (mgmtMsg.getType() == FaspMessage.Type.STOP)
				completedFileCount++; // Completed, without error
			else if (mgmtMsg.getType() == FaspMessage.Type.FILEERROR)
				errorFileCount++;
			else if (mgmtMsg.getType() == FaspMessage.Type.SKIP) {
				// Skips count as completed too, so completedFileCount includes skippedFileCount.
				completedFileCount++;
				skippedFileCount++;
			}
			
			if (mgmtMsg.getVersion() == Version.FASP1)
				fileInfo.processFasp1MgmtMessage(mgmtMsg);
			else
				fileInfo.processFasp2MgmtMessage(mgmtMsg);
			if (mgmtMsg.getStartByte().length() > 0)
				fileInfo.startByte = Long.parseLong(mgmtMsg.getStartByte());
			// Listeners receive the file touched by the latest per-file message.
			currentFileInfo = fileInfo;
		}
	}
	
	@Override
	void processMgmtMessage(FaspMessage message) throws IOException {
		// Each message type maps to one listener event; unknown types are logged and dropped with
		// no listener call.
		switch (message.getType()) {
		case DONE:
			event = TransferEvent.SESSION_STOP;
			break;
		case ERROR:
			event = TransferEvent.SESSION_ERROR;
			break;
		case FILEERROR:
			event = TransferEvent.FILE_ERROR;
			break;
		case NOTIFICATION:
			event = TransferEvent.RATE_MODIFICATION;
			// A notification carrying a bandwidth measurement is reported as BANDWIDTH_MEASUREMENT
			// instead of RATE_MODIFICATION.
			if (message.getBwMeasurement().length() != 0)
			  event = TransferEvent.BANDWIDTH_MEASUREMENT;
			break;
		case INIT:
		case QUERY:
			event = TransferEvent.CONNECTING;
			break;
		case SESSION:
			event = TransferEvent.SESSION_START;
			break;
		case STATS:
			event = TransferEvent.PROGRESS;
			break;
		case STOP:
			event = TransferEvent.FILE_STOP;	
			break;
		case SKIP:
			event = TransferEvent.FILE_SKIP;
			break;
		case ARGSTOP:
			event = TransferEvent.ARG_STOP;
			break;
		default:
			LOGGER.warn("{} - unknown msg type : {}", getId(), message.getType());
			return;
		}
		
        // Answer AUTHORIZATION queries with a QUERYRSP
        if (message.getType().equals(FaspMessage.Type.QUERY) && message.getQuery().equals("AUTHORIZATION")) {
                FaspManager fm;
                try {
                        fm = FaspManager.getSingleton();
                } catch (InitializationException ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        throw new RuntimeException(ex);
                }
                // The query is answered only when authorization is enabled. With no authorizer the
                // answer is "Allowed", and the authorizer judges a fresh stats snapshot.
                if (fm != null && fm.isAuthorizationEnabled()) {
                        FaspMessage response = new FaspMessage();
                        response.setType(FaspMessage.Type.QUERYRSP);
                        response.setQuery("AUTHORIZATION");
                        response.setSessionId(sessionId);
                        String authResponse = "Allowed";
                        if (fm.getAuthorizer() != null && !fm.getAuthorizer().authorizationRequest(getStats())) {
                                authResponse = "Denied";
                                LOGGER.warn("{} - Fasp Manager authorizer denied the transfer", getId());
                        }
                        response.setQueryResponse(authResponse);
                        try {
                                sendMgmtMessage(response, message.getVersion());
                        } catch (IOException e) {
                                String errorMsg = "Failed to send QUERYRSP: "
                                                + e.getLocalizedMessage();
                                LOGGER.error(getId() + " - " + errorMsg, e);
                                // A failed reply ends the session as an internal error and is
                                // rethrown before any listener is called.
                                handleInternalError(errorMsg);
                                throw e;
                        }
                }
        }
        
		// Listeners still hear the event when the base class fails, and the exception is then
		// rethrown.
		try {
			super.processMgmtMessage(message);
		} catch (IOException e) {
			invokeListeners(event);
			throw e;
		}
		invokeListeners(event);
		
		// Release the stream worker once its file is done
		boolean fileComplete = event == TransferEvent.FILE_STOP || event == TransferEvent.FILE_ERROR;
		if (streamWorker != null && fileComplete) {
			if (event == TransferEvent.FILE_ERROR)
				streamWorker.stopTransfer();
			streamWorker = null;
		}
	}

	/**
	 * Removes a listener to current managed session
	 *<br>
	 * @param listener
	 *            an object implementing #TransferListener interface
	 */
	@Override
	public void removeListener(TransferListener listener) {
		synchronized (listenerList) {
			listenerList.remove(TransferListener.class, listener);
		}
	}

    /**
     * @param sourceFileCount setting source file count calculated for a session
     */
    protected void setSourceFileCount(int sourceFileCount) {
            this.sourceFileCount = sourceFileCount;
    }

    /**
     * @param sourceSizeBytes setting source total bytes calculated for a session
     */
    protected void setSourceSizeBytes(long sourceSizeBytes) {
            this.sourceSizeBytes = sourceSizeBytes;
    }

	/**
	 * Throws exception if session is finished, "too early" to add a source
	 * (e.g. ascp process has not been created yet) or if
	 * {@link Session#lockPersistentSession} has been called.
	 * 
	 * @throws StateException
	 */
	private void validateSessionOngoing() throws StateException {
		// Checked in this order: finished, not yet connected, then locked.
		if (isFinished()) {
			LOGGER.warn("{} - session already ended", getId());
			throw new StateException("Session already ended");
		}
		// No management channel exists until ascp has been started.
		if (sc == null) {
			LOGGER.warn("{} - session not setup yet. It is too early to add a source", getId());
			throw new StateException("Too early to add a source.");
		}
		if (persistentSessionLocked)
			throw new StateException("Persistent session locked - cannot add source path. Was lockPersistentSession called ?");
	}
	
	private boolean isStreamOngoing() {
		return streamWorker != null;
    }

}
