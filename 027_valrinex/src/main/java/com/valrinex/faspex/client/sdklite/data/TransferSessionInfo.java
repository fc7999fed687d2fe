package com.valrinex.faspex.client.sdklite.data;

import java.util.Observable;

/**
 * Provides details about a transfer session
 */

public class TransferSessionInfo extends Observable {

    /**
     * Prevents construction without a transfer type.
     */
    private TransferSessionInfo() {}

    /** Title of the package being uploaded or downloaded */
    public String title;

    public String statusLink;
    public String sessionId;
    public String rate;
    public String uploadDate;
    public String errorDetails;

    /**
     * Formatted value for display
     */
    public String fileSize;

    public String fileName;

    /**
     * Bytes completed so far for the active transfer
     */
    public Long bytesWritten;
    /**
     * These Long counters stay null until set. Client shows file statistics only when bytesWritten
     * and bytesTotal are both non-null.
     */
    public Long bytesTotal;
    public Long bytesTransferred;

    public Long microsendsElapsed;

    /**
     * progress holds a whole percentage from 0 to 100 and is shown for stream and remote sessions.
     */
    public int progress;
    public int minTargetRate;
    public int targetRate;

    /** If the transfer has been paused */
    public boolean paused;

    /** If the transfer has been stopped */
    public boolean stopped;

    /** If the transfer is a download */
    public boolean download;

    public TransferType transferType;

    public TransferSessionInfo(TransferType _transferType, String _title) {
        this.transferType = _transferType;
        this.title = _title;
    }

    public TransferSessionInfo(TransferType _transferType) {
        this.transferType = _transferType;
    }
}
