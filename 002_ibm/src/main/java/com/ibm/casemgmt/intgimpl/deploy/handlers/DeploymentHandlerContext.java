/*
 * Declares what solution deployment steps read from and write to during a deployment: a process
 * session, the source and target object stores, the connection definition, solution configuration,
 * logging, the solution folder and a shared deployment sequence number. SolutionDeploymentHandler
 * keeps one as handlerCtx, and its SubHandlerContextImpl forwards each call here.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentLogger;
import com.ibm.casemgmt.intgimpl.designos.ConnectionDefinitionDocument;
import com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration;

import filenet.vw.api.VWSession;

/**
 * Data structure holding information needed by solution deployment steps.
 */
public interface DeploymentHandlerContext {

    VWSession getVWSession();

    String getSolutionName();

    boolean hasOneBPMContext();

    OneBPMContext getRequiredOneBPMContext();

    ObjectStoreReference getSourceObjectStore();

    ObjectStoreReference getTargetObjectStore();

    ConnectionDefinitionDocument.Unmodifiable getUnmodifiableConnectionDefinition();

    ConnectionDefinitionDocument getConnectionDefinitionDocumentForWriting();

    void refreshConnectionDefinition();

    SolutionConfiguration getSolutionConfiguration();

    DeploymentLogger getDeploymentLogger();

    /**
     * Called after every sleep slice of at most 500 ms in
     * sleepWhileCheckingShouldStopAndUpdatingPeriodically.
     */
    void checkDeploymentShouldStopAndUpdatePeriodically();

    /**
     * Get a reference to the top-level deployed solution folder.
     * @return folder reference
     */
    FolderReference getSolutionFolderReference();

    String lookupEffectiveDocumentTypeSymbolicName(String sdfSymName);

    void updateDeployedSolution();

    /**
     * RulesHandler sends this number as the case type XSD version and stores the XSD under it.
     */
    int getDeploymentSequenceNumber();

    void setDeploymentSequenceNumber(int deploySequenceNumber);

}
