/*
 * Builds one workflow collection for the solution, then validates it and transfers it through the
 * handler context's VWSession. beginDeployingWorkflows starts the collection from the global
 * process XPDL, or from an empty definition. It wraps the collection in a WorkflowCollectorImpl.
 * Handlers such as CaseTypeXPDLHandler then merge their workflows into it through
 * addCaseTypeWorkflowCollection. deployWorkflows must receive that same collector. It validates
 * first and transfers only if validation passes. Both server steps run in retry loops governed by
 * checkRetryDeployment, which either sleeps and lets the loop try again or throws a
 * ContinuableStepException.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.pe;

import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;

import filenet.vw.api.VWException;
import filenet.vw.api.VWServerException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;
import filenet.vw.api.VWTransferResult;
import filenet.vw.api.VWValidationError;
import filenet.vw.api.VWWorkflowCollectionDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Deployment handler for workflows defined in global XPDL.
 *
 */
public final class GlobalXPDLHandler extends XPDLHandler {

   	/*---------------------------------------------------------------------------------------------
	 *	Class Data
	 *--------------------------------------------------------------------------------------------*/

    /** Local logger. */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Key compared in addCaseTypeWorkflowCollection to pick out the one VWException that is logged
     * and skipped instead of failing the whole merge.
     */
    private final static String KEY_DUPLICATE_WORKFLOW =
            "vw.api.VWWorkflowCollectionDefinitionAddWorkflowAlreadyExists";

    /*---------------------------------------------------------------------------------------------
     *	Construction
     *--------------------------------------------------------------------------------------------*/

    /**
     * Constructor.
     * @param inHandlerCtx The deployment handler context.
     * @param solutionType The solution.
     */
    public GlobalXPDLHandler(DeploymentHandlerContext inHandlerCtx, SolutionType solutionType) {
        // The solution's global process collection is the content that hasContent, loadXPDLStream
        // and getDocumentId work on.
        super(inHandlerCtx, solutionType.getGlobalProcessCollection());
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

    /*---------------------------------------------------------------------------------------------
     *	Methods: GlobalXPDLHandler
     *--------------------------------------------------------------------------------------------*/

    /**
     * @see com.ibm.casemgmt.intgimpl.deploy.handlers.pe.XPDLHandler#beginDeployingWorkflows()
     */
    public WorkflowCollector beginDeployingWorkflows() {
        InputStream xpdlStream = null;
        VWWorkflowCollectionDefinition wfCollDef = null;
        // With global content, the parsed collection becomes the base that case type workflows are
        // added to. Its document id is recorded as the solution's global process config version.
        if(hasContent()) {
            DepLog.detail(logger, handlerCtx, "A0118I.DEPLOY_XPDL", getContentId());
            xpdlStream = loadXPDLStream();
            wfCollDef = readWorkflowCollectionDefinition(xpdlStream);
            handlerCtx.getSolutionConfiguration().setGlobalProcessConfigVersionID(getDocumentId());
        }
        else {
            // Without global content, an empty collection still gives case type handlers a target
            // to add their workflows to.
            wfCollDef = new VWWorkflowCollectionDefinition();
        }
        // The collector keeps its collection in a field, and deployWorkflows reads that field
        // directly.
        return new WorkflowCollectorImpl(wfCollDef);
    }

    /**
     * @see com.ibm.casemgmt.intgimpl.deploy.handlers.pe.XPDLHandler#deployWorkflows(com.ibm.casemgmt.intgimpl.deploy.handlers.WorkflowCollector)
     */
    public void deployWorkflows(WorkflowCollector collector) {
        // Only a collector created by beginDeployingWorkflows carries the collection to deploy, so
        // any other implementation ends in an A0087E error.
        if(!(collector instanceof WorkflowCollectorImpl)) throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        WorkflowCollectorImpl collectorImpl = (WorkflowCollectorImpl)collector;
        VWWorkflowCollectionDefinition wfCollDef = collectorImpl.wfCollDef;
        try {
            VWWorkflowDefinition[] workflowDefinitions = wfCollDef.getWorkflows();
            // A null or empty workflow list means no validation or transfer call reaches the
            // server.
            if(workflowDefinitions != null && workflowDefinitions.length > 0) {
                // Validation throws on blocking errors, so transfer never runs for a collection
                // with level 1 errors.
                validateWorkflowCollection(wfCollDef, workflowDefinitions);
                transferWorkflowCollection(wfCollDef, workflowDefinitions);
            }
        }
        catch (VWException vwe) {
            // Wraps a VWException raised outside the retry loops, such as from getWorkflows, at
            // the same continuation level as the retry failures.
            throw ContinuableStepException.createContinuableStepException(
                    DeploymentContinuationLevel.NEXT_ANY_STEP,
                    "A0036E.XPDL_DEPLOYMENT_ERROR",
                    vwe,
                    new Object[] { vwe.getLocalizedMessage() });
        }
    }

    /**
     * @param wfCollDef
     * @param workflowDefinitions
     */
    private void validateWorkflowCollection(VWWorkflowCollectionDefinition wfCollDef,
            VWWorkflowDefinition[] workflowDefinitions) {
        VWSession session = handlerCtx.getVWSession();
        boolean validationCompleted = false;
        // Counts failed attempts; checkRetryValidation uses it to decide between sleeping and
        // giving up.
        int numRetry = 0;
        do {
            try {
                    // The system configuration is fetched again on every attempt, so a retry
                    // validates against current server state.
                    VWSystemConfiguration sysConfig = session.fetchSystemConfiguration();
                    HashMap validation = wfCollDef.validate(session, sysConfig, null);
                    boolean validated = true;

                    if(validation != null && validation.size() > 0) {
                        // The ~CollectionKey entry is dropped before the scan, so it adds neither
                        // errors nor warnings.
                        if(validation.containsKey("~CollectionKey")) {
                            validation.remove("~CollectionKey");
                        }
                        String vError = "";
                        // Each blocking error is put on its own line in the message, using the
                        // platform line separator.
                        String eol = getPlatformEOL();
                        Iterator it = validation.entrySet().iterator();
                        while(it.hasNext()) {
                            Map.Entry entry = (Map.Entry)it.next();
                            VWValidationError[] validationError = (VWValidationError[])entry.getValue();
                            if (validationError != null && validationError.length > 0) {
                                for (int l = 0; l < validationError.length; l++) {
                                    // Only level 1 entries block deployment. For example, one
                                    // level 1 entry plus three others gives one line in vError and
                                    // three warnings in the deployment log.
                                    if (validationError[l].getLevel() == 1) {
                                        validated = false;
                                        vError = vError + eol
                                                + entry.getKey() + ":"
                                                + validationError[l].getName() + ":"
                                                + validationError[l].getMessage();
                                    }
                                    else {
                                        // Entries of any other level go to the deployment logger
                                        // as warnings and do not stop validation.
                                        handlerCtx.getDeploymentLogger().warn(logger, entry.getKey() + ":"
                                                + validationError[l].getName() + ":"
                                                + validationError[l].getMessage());
                                    }
                                }
                            }
                        }
                        // All entries are scanned before this check, so the exception message
                        // lists every blocking error at once.
                        if (validated == false) {
                            CaseMgmtLogger.trace(logger, "Error while validating workflows: " + vError);
                            throw ContinuableStepException.createContinuableStepException(
                                    DeploymentContinuationLevel.NEXT_ANY_STEP,
                                    "A0034E.XPDL_VALIDATION_ERROR",
                                    vError);
                        }
                    }
                    // Reached when the result is null, empty, or holds only warnings. This is the
                    // only way the loop ends without an exception.
                    validationCompleted = true;

            }
            catch (VWException vwe) {
                // Check whether retry should be done
                checkRetryValidation(vwe, numRetry);
            }
            // Counts only failed attempts, because a success exits the loop at the check below.
            numRetry++;
        } while ( ! validationCompleted);
    }

    private void transferWorkflowCollection(VWWorkflowCollectionDefinition wfCollDef,
            VWWorkflowDefinition[] workflowDefinitions) {
        VWSession session = handlerCtx.getVWSession();
        boolean transferCompleted = false;
        int numRetry = 0;
        do {
            try {
                // A VWException from this call enters the retry policy, while errors listed in the
                // result fail at once without retry.
                VWTransferResult result = session.transferWFCollection(wfCollDef, null, true, true);
                // The result's errors are joined with spaces, so two errors become one message.
                if(result.getErrors() != null && result.getErrors().length > 0) {
                    StringBuffer error = new StringBuffer();
                    for(int j=0; j < result.getErrors().length; j++) {
                        error.append(result.getErrors()[j] + " ");
                    }
                    CaseMgmtLogger.trace(logger, "Error while transferring workflows :" + error.toString());
                    throw ContinuableStepException.createContinuableStepException(
                            DeploymentContinuationLevel.NEXT_ANY_STEP,
                            "A0035E.XPDL_WFL_TRANSFER_ERROR",
                            error.toString());
                }
                else if(logger.isTraceEnabled()) {
                    // Each workflow is logged with the same version, the single version reported
                    // by the transfer result.
                    for(int i=0; i<workflowDefinitions.length; i++) {
                        CaseMgmtLogger.trace(logger, "Workflow transferred, name/version: " + workflowDefinitions[i].getName() + "/" + result.getVersion());
                    }
                }
                // Set only when the result lists no errors, because an error list throws before
                // this point.
                transferCompleted = true;
            }
            catch (VWException vwe) {
                // Check whether retry should be done
                checkRetryDeployment(vwe, numRetry);
            }
            // Increments only after a failed attempt that checkRetryDeployment chose to retry.
            numRetry++;
        } while ( ! transferCompleted);
    }

    /**
     * An os.name containing "Win", such as "Windows Server", gives "\r\n"; any other value, such
     * as "Linux", gives "\n".
     */
    private String getPlatformEOL () {
        String osName = System.getProperty("os.name");
        if (osName.indexOf("Win") >= 0)  {
            return "\r\n";
        }
        return "\n";
    }

    /**
     * @param vwe The exception.
     * @param numRetry Current number of retries.
     */
    private void checkRetryValidation(VWException vwe, int numRetry) {
        // Validation uses exactly the same retry rules as transfer.
        checkRetryDeployment(vwe, numRetry);
    }

    /**
     * @param vwe The exception.
     * @param numRetry Current number of retries.
     */
    private void checkRetryDeployment(VWException vwe, int numRetry) {
        // A tuple of -1 means no VWServerException was found in the cause chain.
        long errorTuple = getErrorTuple(vwe);
        // For these error tuples or a matching nested message, retry up to 5 times every 10 seconds
        if ((errorTuple != -1)
            && ((errorTuple == -714276772
               || errorTuple == - 714276860
               || errorTuple == - 714276846)
               || checkException(vwe) == true)) {

            // Failures counted 0 to 4 each sleep 10 seconds, and the failure counted 5 throws.
            // That gives at most six attempts, about 50 seconds of waiting.
            if (numRetry < 5) {
                sleepWhileCheckingShouldStopAndUpdatingPeriodically(10 * 1000);
            }
            else {
                throw ContinuableStepException.createContinuableStepException(
                        DeploymentContinuationLevel.NEXT_ANY_STEP,
                        "A0036E.XPDL_DEPLOYMENT_ERROR",
                        vwe,
                        new Object[] { vwe.getLocalizedMessage() });
            }
        }
        // For message FNRPE2130670002E, retry up to 2 times every 2 minutes
        else if((vwe.getMessage() != null) && (vwe.getMessage().indexOf("FNRPE2130670002E") >= 0)) {
            // Failures counted 0 and 1 each sleep two minutes, and the failure counted 2 throws.
            // That gives at most three attempts.
            if (numRetry < 2) {
                sleepWhileCheckingShouldStopAndUpdatingPeriodically(120 * 1000);
            }
            else {
                throw ContinuableStepException.createContinuableStepException(
                        DeploymentContinuationLevel.NEXT_ANY_STEP,
                        "A0036E.XPDL_DEPLOYMENT_ERROR",
                        vwe,
                        new Object[] { vwe.getLocalizedMessage() });
            }
        }
        else {
            // Any other VWException fails at once, without a retry.
            throw ContinuableStepException.createContinuableStepException(
                    DeploymentContinuationLevel.NEXT_ANY_STEP,
                    "A0036E.XPDL_DEPLOYMENT_ERROR",
                    vwe,
                    new Object[] { vwe.getLocalizedMessage() });
        }
    }

    /**
     * @param vwe The exception.
     * @return -1 if no identifier found.
     */
    private long getErrorTuple(VWException vwe) {
        long errorTuple = -1;
        Throwable cause = vwe.getCause();
        if(cause != null) {
            // VWServerException is checked first. It is itself a VWException, so the order takes
            // its tuple directly instead of recursing into its cause.
            if(cause instanceof VWServerException) {
                VWServerException innerException = (VWServerException) cause;
                errorTuple = innerException.getTuple();

            }
            else if(cause instanceof VWException) {
                // Plain VWException wrappers are unwrapped recursively until a VWServerException
                // or the end of the cause chain is reached.
                VWException ex = (VWException) cause;
                errorTuple = getErrorTuple(ex);
            }
        }
        return errorTuple;
    }

    /**
     * @param vwe The exception.
     * @return True if the VWServerException has a dependent Java exception whose message contains a particular Tuple
     */
    private boolean checkException(VWException vwe) {
        boolean foundMatchingException = false;
        final String expectedMsg = "FNRPE2131090018E"; // The message for the identifier

        Throwable cause = vwe.getCause();
        if(cause != null) {
            // A VWServerException cause is searched through its own cause, not through its own
            // message.
            if(cause instanceof VWServerException) {
                VWException ex = (VWException) cause;
                foundMatchingException = checkException(ex);
            }
            else if (cause instanceof Exception) {
                // Any other Exception cause is matched on its message; a null message never
                // matches.
                String message = cause.getMessage();
                if ((message != null) && (message.indexOf(expectedMsg) >= 0)) {
                    foundMatchingException = true;
                }
            }
        }
        return foundMatchingException;
    }

    /*---------------------------------------------------------------------------------------------
     *	Inner Classes
     *--------------------------------------------------------------------------------------------*/

    /**
     * Workflow collector.
     */
    private class WorkflowCollectorImpl implements WorkflowCollector {

        /*---------------------------------------------------------------------------------------------
         * Construction
         *-------------------------------------------------------------------------------------------*/

        /**
         * Constructor.
         * @param wfCollDef
         */
        private WorkflowCollectorImpl(VWWorkflowCollectionDefinition wfCollDef) {
            // The collection is shared: case type additions and the later deployment both work on
            // this same object.
            this.wfCollDef = wfCollDef;
        }

        /*---------------------------------------------------------------------------------------------
         * Methods: WorkflowCollector
         *-------------------------------------------------------------------------------------------*/

        /**
         * @param caseTypeWFColl
         * @see com.ibm.casemgmt.intgimpl.deploy.handlers.pe.WorkflowCollector#addCaseTypeWorkflowCollection(filenet.vw.api.VWWorkflowCollectionDefinition)
         */
        public void addCaseTypeWorkflowCollection(VWWorkflowCollectionDefinition caseTypeWFColl) {
            try {
                // A case type collection whose workflow list is null adds nothing.
                VWWorkflowDefinition[] caseWfls = caseTypeWFColl.getWorkflows();
                if (caseWfls != null) {
                    for (int i = 0; i < caseWfls.length; i++) {
                        try {
                            // Workflows are added one at a time, so a failure partway through
                            // leaves the earlier ones already in the collection.
                            wfCollDef.addWorkflow(caseWfls[i]);
                        }
                        catch (VWException e) {
                            // Any VWException other than the duplicate key is rethrown to the
                            // outer catch and aborts the rest of this case type's workflows.
                            if (!KEY_DUPLICATE_WORKFLOW.equals(e.getKey())){
                                throw e;
                            }
                            else {
                                // A duplicate is reported as an A0006E error in the deployment
                                // log, then skipped so the next workflow is still added.
                                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e, new Object[] { e.getLocalizedMessage() });
                                handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage(), e);
                            }
                        }
                    }
                }
            }
            catch (VWException vwe) {
                // Errors from getWorkflows or a rethrown non-duplicate add failure become a
                // continuable step exception.
                throw ContinuableStepException.createContinuableStepException(
                        DeploymentContinuationLevel.NEXT_ANY_STEP,
                        "A0036E.XPDL_DEPLOYMENT_ERROR",
                        vwe,
                        new Object[] {vwe.getLocalizedMessage()});
            }
        }

        /**
         * Assigned once by the constructor and read by deployWorkflows through the collector
         * instance.
         */
        private final VWWorkflowCollectionDefinition wfCollDef;
    }
}
