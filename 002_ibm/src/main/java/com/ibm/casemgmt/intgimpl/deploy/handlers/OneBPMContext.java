/*
 * Holds, unchanged after construction, the connection info plus the application name, acronym,
 * snapshot name and snapshot id used for a OneBPM deployment;
 * DeploymentHandlerContext.getRequiredOneBPMContext hands it out.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.ibm.casemgmt.onebpm.OneBPMConnectionInfo;

public final class OneBPMContext {

    private final OneBPMConnectionInfo connectionInfo;
    private final String appName;
    private final String appAcronym;
    private final String snapshotName;
    private final String snapshotId;

    public OneBPMContext(final OneBPMConnectionInfo connectionInfo, final String appName, final String appAcronym, final String snapshotName, final String snapshotId) {
        // Every argument is required: a null connection info, or any of the four strings null or
        // of length zero, such as an empty snapshotId, fails with an IllegalArgumentException
        // carrying no message.
        if (connectionInfo == null || appName == null || appName.length() == 0 || appAcronym == null || appAcronym.length() == 0
                || snapshotName == null || snapshotName.length() == 0 || snapshotId == null || snapshotId.length() == 0) {
            throw new IllegalArgumentException();
        }
        this.connectionInfo = connectionInfo;
        this.appName = appName;
        this.appAcronym = appAcronym;
        this.snapshotName = snapshotName;
        this.snapshotId = snapshotId;
    }

    public OneBPMConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public String getApplicationName() {
        return appName;
    }

    public String getApplicationAcronym() {
        return appAcronym;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public String getSnapshotId() {
        return snapshotId;
    }
}
