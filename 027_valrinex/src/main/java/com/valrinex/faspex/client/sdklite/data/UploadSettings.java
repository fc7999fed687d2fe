package com.valrinex.faspex.client.sdklite.data;

import com.valrinex.faspmanager.XferParams;

/**
 * This type contains the upload options that are used to initiate a transfer.
 */
public class UploadSettings {
    /**
     * The path to the private key file that is used for the transfer.
     */
    private String privateKeyPath;
    /**
     * The path to the old-style ascp binary that is used to initiate the upload.
     */
    private String ascpPath;
    /**
     * The path to the new style ascp4 binary that is used to initiate the upload.
     */
    private String ascp4Path;
    /**
     * The password to use for ascp4 SSH transfer user login.
     */
    private String ascp4TransferUserPassword;
    /**
     * The system configured transfer options.
     */
    private XferParams xferParams;
    /**
     * Indicates if transfers are to be initiated using the ascp binary.
     */
    public boolean supportsFiles = false;
    /**
     * Indicates if transfers are to be initiated using the ascp4 binary.
     */
    public boolean supportsStreams = false;
    /**
     * Indicates if the transfer manager is stopped automatically once it is inactive.
     */
    private boolean autoShutdown = true;

    /**
     * The constructor is private so instances come only from the factories below, each of which
     * sets which binaries the settings support.
     */
    private UploadSettings() {
    }

    /**
     * Creates an <code>UploadSettings</code> for transfers using ascp.
     *
     * @param privateKeyPath the path to the private key file that is used for the transfer.
     * @param ascpPath       the path to the old-style ascp binary that is used to initiate the upload.
     * @param xferParams     the system configured transfer options
     */
    public static UploadSettings forFiles(String privateKeyPath, String ascpPath, XferParams xferParams) {
        UploadSettings settings = new UploadSettings();
        // Only supportsFiles is set, so the ascp4 path and password stay null for these settings.
        settings.supportsFiles = true;
        settings.privateKeyPath = privateKeyPath;
        settings.ascpPath = ascpPath;
        settings.xferParams = xferParams;
        return settings;
    }

    /**
     * Creates an <code>UploadSettings</code> for transfers using ascp4.
     *
     * @param privateKeyPath            the path to the private key file that is used for the transfer.
     * @param ascp4Path                 The path to the new style ascp4 binary that is used to initiate the upload.
     * @param ascp4TransferUserPassword The password to use for ascp4 SSH transfer user login.
     * @param xferParams                the system configured transfer options
     */
    public static UploadSettings forStreams(String privateKeyPath, String ascp4Path, String ascp4TransferUserPassword, XferParams xferParams) {
        UploadSettings settings = new UploadSettings();
        // Only supportsStreams is set, so ascpPath stays null for these settings.
        settings.supportsStreams = true;
        settings.privateKeyPath = privateKeyPath;
        settings.ascp4Path = ascp4Path;
        settings.ascp4TransferUserPassword = ascp4TransferUserPassword;
        settings.xferParams = xferParams;
        return settings;
    }

    /**
     * Creates an <code>UploadSettings</code> for transfers using ascp4 and ascp.
     *
     * @param privateKeyPath            the path to the private key file that is used for the transfer.
     * @param ascpPath                  the path to the old-style ascp binary that is used to initiate the upload.
     * @param ascp4Path                 The path to the new style ascp4 binary that is used to initiate the upload.
     * @param ascp4TransferUserPassword The password to use for ascp4 SSH transfer user login.
     * @param xferParams                the system configured transfer options
     */
    public static UploadSettings forMixed(String privateKeyPath, String ascpPath, String ascp4Path, String ascp4TransferUserPassword, XferParams xferParams) {
        UploadSettings settings = new UploadSettings();
        // Both flags are set and every path is stored, so either binary may be chosen for a
        // transfer.
        settings.supportsFiles = true;
        settings.supportsStreams = true;
        settings.privateKeyPath = privateKeyPath;
        settings.ascpPath = ascpPath;
        settings.ascp4Path = ascp4Path;
        settings.ascp4TransferUserPassword = ascp4TransferUserPassword;
        settings.xferParams = xferParams;
        return settings;
    }

    /**
     * Gets the path to the private key file that is used for the transfer.
     */
    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    /**
     * Gets the path to the old-style ascp binary that is used to initiate the upload.
     */
    public String getAscpPath() {
        return ascpPath;
    }

    /**
     * Gets the path to the new style ascp4 binary that is used to initiate the upload.
     */
    public String getAscp4Path() {
        return ascp4Path;
    }

    /**
     * Gets the password to use for ascp4 SSH transfer user login.
     */
    public String getAscp4TransferUserPassword() {
        return ascp4TransferUserPassword;
    }

    /**
     * Gets if the transfer manager will automatically stop once it is inactive.
     */
    public boolean isAutoShutdown() {
        return autoShutdown;
    }

    /**
     * Sets if the transfer manager will automatically stop once it is inactive.
     */
    public void setAutoShutdown(boolean autoShutdown) {
        // autoShutdown starts as true. Clear it to keep the transfer manager running after it goes
        // idle.
        this.autoShutdown = autoShutdown;
    }

    /**
     * Gets the system configured transfer options.
     */
    public XferParams getXferParams() {
        return xferParams;
    }

    /**
     * Sets the system configured transfer options.
     */
    public void setXferParams(XferParams xferParams) {
        // This replaces the options chosen by the factory. Passing null leaves the settings
        // without transfer options.
        this.xferParams = xferParams;
    }

    @Override
    public String toString() {
        return "UploadSettings{" +
                "privateKeyPath='" + privateKeyPath + '\'' +
                ", ascpPath='" + ascpPath + '\'' +
                ", ascp4Path='" + ascp4Path + '\'' +
                ", ascp4TransferUserPassword='" + ascp4TransferUserPassword + '\'' +
                ", xferParams=" + xferParams +
                ", supportsFiles=" + supportsFiles +
                ", supportsStreams=" + supportsStreams +
                ", autoShutdown=" + autoShutdown +
                '}';
    }
}
