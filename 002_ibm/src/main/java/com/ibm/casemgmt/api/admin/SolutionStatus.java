package com.ibm.casemgmt.api.admin;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.SolutionDeploymentStatus;
import com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.SolutionDeploymentFolder;

import java.util.Date;

/**
 * Represents Solution Status information from the Solution DeploymentFolder.
 *
 */
public final class SolutionStatus {

    /**
     * Source of the deployment, security and audit states, the name, the id and the modification
     * date.
     */
    private SolutionDeploymentFolder.Status solutionFolderStatus;
    /**
     * Taken once in the constructor; the remaining getters all read from this object.
     */
    private SolutionConfiguration solConfig;

    /**
     * Constructor.
     *
     * @param solutionFolderStatus
     *            the status of the SolutionDeploymentFolder.
     */
    SolutionStatus(SolutionDeploymentFolder.Status solutionFolderStatus) {
        // The constructor is package-private, so instances come only from this package. A null
        // status throws NullPointerException on the next line.
        this.solutionFolderStatus = solutionFolderStatus;
        this.solConfig = solutionFolderStatus.getSolutionConfiguration();
    }

    /**
     * @return the status of the Solution.
     */
    public SolutionDeploymentStatus getStatus() {
        // The raw stored state is mapped to the public enum on every call rather than cached.
        SolutionDeploymentStatus status = SolutionDeploymentStatus.fromIntValue(this.solutionFolderStatus.getDeploymentState());
        return status;
    }

    /**
     * @return the security configuration status of the Solution.
     */
    public SecurityConfigurationStatus getSecurityConfigurationStatus() {
        // A number that SecurityConfigurationStatus does not know comes back as UNKNOWN instead of
        // failing.
        SecurityConfigurationStatus status = SecurityConfigurationStatus.fromIntValue(this.solutionFolderStatus.getSecurityConfigurationState());
        return status;
    }

    /**
     * @return the audit configuration status of the Solution.
     */
    public AuditConfigurationStatus getAuditConfigurationStatus() {
        AuditConfigurationStatus status = AuditConfigurationStatus.fromIntValue(this.solutionFolderStatus.getAuditConfigurationState());
        return status;
    }

    /**
     * @return the connection profile version ID of the associated connection profile.
     */
    public String getConnnectionProfileID() {
        return this.solConfig.getConnectionProfileVersionID();
    }

    /**
     * @return the version ID of the associated process configuration.
     */
    public String getPEConfigID() {
        return this.solConfig.getProcessConfigVersionID();
    }

    /**
     * @return the version ID of the associate solution design.
     */
    public String getSDFID() {
        return this.solConfig.getSolutionDefinitionVersionID();
    }

    /**
     * @return the name of the Solution.
     */
    public String getName() {
        return this.solutionFolderStatus.getName();
    }

    /**
     * @return the ID of the Solution Deployment Folder.
     */
    public Id getId() {
        return this.solutionFolderStatus.getId();
    }

    /**
     * @return the URL of the Test Solution.
     */
    public String getTestSolutionURL() {
        return this.solConfig.getTestSolutionURL();
    }

    /**
     * @return the connection point.
     */
    public String getPEConnectionPt() {
        return this.solConfig.getConnectionPoint();
    }

    /**
     * @return the description for the Solution.
     */
    public String getSolutionDescription() {
        return this.solConfig.getSolutionDescription();
    }

    /**
     * @return the ID of the deployed web application.
     */
    public String getWebAppId() {
        return solConfig.getWebAppId();
    }

    /**
     * @return the Mashup server URI.
     */
    public String getMashupServerUri() {
        return solConfig.getMashupServerURI();
    }

    /**
     * @return the date last modified.
     */
    public Date getDateLastModified() {
        // Comes from the deployment folder status, not from the solution configuration.
        return this.solutionFolderStatus.getDateLastModified();
    }

    /**
     * @return the global process configuration version ID.
     */
    public String getGlobalProcessConfigID() {
        return this.solConfig.getGlobalProcessConfigVersionID();
    }

    /**
     * @return the save sequence number of the solution definition.
     */
    public int getSolutionSaveSequenceNumber() {
        return this.solConfig.getSolutionSaveSequenceNumber();
    }

    /**
     * @return the deployed version of the Solution.
     */
    public String getSolutionDeployedVersion() {
        return this.solConfig.getSolutionDeployedVersion();
    }

    /**
     * @return the solution locks ID.
     */
    public String getSolutionLocksId() {
        return this.solConfig.getSolutionLocksId();
    }

    /**
     * @return the Object Store ID of the solution design.
     */
    public String getSolutionDefinitionObjectStoreId() {
        return this.solConfig.getSolutionDefinitionObjectStoreId();
    }
}
