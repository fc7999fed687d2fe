/*
 * Handles one case type's workflow XPDL during deployment, reading the XPDL named by the case
 * type's process definition and feeding it into a workflow collector. When there is content,
 * collectWorkflows loads the XPDL stream and parses it into a workflow collection. It then adds
 * that collection to the collector and records the document id on the case configuration. Without
 * content it does nothing.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.pe;

import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.CaseDeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;

import filenet.vw.api.VWWorkflowCollectionDefinition;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Per-case-type handler for workflows defined in XPDL.
 *
 */
public final class CaseTypeXPDLHandler extends XPDLHandler {

   	/*---------------------------------------------------------------------------------------------
	 *	Class Data
	 *--------------------------------------------------------------------------------------------*/

    /** Local logger. */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /*---------------------------------------------------------------------------------------------
     *	Construction
     *--------------------------------------------------------------------------------------------*/

    /**
     * Constructor.
     * @param inHandlerCtx
     * @param ctt
     */
    public CaseTypeXPDLHandler(CaseDeploymentHandlerContext inHandlerCtx, CaseTypeType ctt) {
        // The case type's process definition is what XPDLHandler later checks with hasContent and
        // loads with loadXPDLStream.
        super(inHandlerCtx, ctt.getProcessDefinition());
    }

    /*---------------------------------------------------------------------------------------------
     *	Methods: DeploymentHandler
     *--------------------------------------------------------------------------------------------*/

    /**
     * @param collector
     * @see com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandler#collectWorkflows(com.ibm.casemgmt.intgimpl.deploy.handlers.WorkflowCollector)
     */
    public void collectWorkflows(WorkflowCollector collector) {
        if(hasContent()) {
            DepLog.detail(logger, handlerCtx, "A0118I.DEPLOY_XPDL", getContentId());
            InputStream xpdlStream = loadXPDLStream();
            VWWorkflowCollectionDefinition wfCollDef = readWorkflowCollectionDefinition(xpdlStream);
            collector.addCaseTypeWorkflowCollection(wfCollDef);
            // The cast holds because the constructor only accepts a CaseDeploymentHandlerContext,
            // which is what handlerCtx is built from.
            CaseConfiguration caseConfig = ((CaseDeploymentHandlerContext)handlerCtx).getCaseConfiguration();
            caseConfig.setXpdlVersionID(this.getDocumentId());
        }
    }

    /*---------------------------------------------------------------------------------------------
     *	Methods: XPDLHandler
     *--------------------------------------------------------------------------------------------*/
    /**
     * @see com.ibm.casemgmt.intgimpl.deploy.handlers.pe.XPDLHandler#labelVersions()
     */
    public final void labelVersions() {
    	// Only getDocumentId is invoked here; its return value is not used.
    	getDocumentId();
    }
}
