/*
 * Holds the private key path and the ascp path given to the constructor, plus an auto-shutdown
 * flag that starts as true. Only the key path and the flag have setters, so the ascp path stays as
 * it was constructed.
 */
package com.valrinex.faspex.client.sdklite.data;

/**
 * General settings needed by the FaspManager to perform downloads
 */
public class DownloadSettings {

    // Required:
    private String privateKeyPath;
    private String ascpPath;

    private boolean autoShutdown = true;

    public DownloadSettings(String keyPath, String ascpPath) {
        this.privateKeyPath = keyPath;
        this.ascpPath = ascpPath;
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    public String getAscpPath() {
        return ascpPath;
    }

    public boolean isAutoShutdown() {
        return autoShutdown;
    }

    public void setAutoShutdown(boolean autoShutdown) {
        this.autoShutdown = autoShutdown;
    }

}
