package com.valrinex.faspex.client.sdklite.data;

/**
 * STREAM and REMOTE share the percentage-only progress display in Client.
 */
public enum TransferType {
    /**
     * Local file package
     */
    FILE,

    /**
     * Web input stream or local input stream
     */
    STREAM,

    /**
     * Package on a remote storage location
     */
    REMOTE
}
