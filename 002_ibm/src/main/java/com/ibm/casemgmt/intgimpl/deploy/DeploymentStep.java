/*
 * Gives each deployment step a common run wrapper: subclasses put their work in doStepWork, and
 * callers run it through carryOutStep. The continuation levels given at construction decide
 * whether a ContinuableStepException is logged as an error and passed over or handed up to the
 * caller. Afterwards the handler context refreshes its progress and checks whether deployment
 * should stop.
 */
package com.ibm.casemgmt.intgimpl.deploy;

import com.ibm.casemgmt.intgimpl.deploy.handlers.CaseDeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DeploymentStep {
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    /**
     * Always holds NEXT_ANY_STEP plus any levels passed to the constructor; duplicate levels
     * collapse in the set.
     */
    private final Set<DeploymentContinuationLevel> levelsSet = new HashSet<DeploymentContinuationLevel>();

    private final DeploymentHandlerContext handlerCtx;

    protected DeploymentStep(DeploymentHandlerContext handlerCtx) {
        // The cast selects the varargs constructor with a null array, which the null check there
        // treats as no extra levels.
        this(handlerCtx, (DeploymentContinuationLevel[])null);
    }

    protected DeploymentStep(DeploymentHandlerContext handlerCtx, DeploymentContinuationLevel... levels) {
        this.handlerCtx = handlerCtx;
        levelsSet.add(DeploymentContinuationLevel.NEXT_ANY_STEP);
        if (levels != null) {
            for (int i = 0; i < levels.length; i++) {
                levelsSet.add(levels[i]);
            }
        }
    }

	/**
     * Carries out the step. A ContinuableStepException whose level this step
     * accepts is logged as an error and deployment continues; otherwise it is rethrown.
     *
     */
    public final void carryOutStep() throws ContinuableStepException {
        try{
            doStepWork();
        }
        catch (ContinuableStepException e){
            DeploymentContinuationLevel level = e.getContinuationLevel();
            // A step built with no extra levels accepts only NEXT_ANY_STEP; an exception at any
            // other level is rethrown and skips the progress update below.
            if (levelsSet.contains(level)) {
            	CaseMgmtLogger.trace(logger, "DeploymentStep logging error and continuing with level: "
                        + level.toString());
                handlerCtx.getDeploymentLogger().error(logger, e.getLocalizedMessage(), e);
            } else {
            	CaseMgmtLogger.trace(logger, "DeploymentStep not able to continue at level ["
            			+ level.toString() + "], throwing to possible next level.");
                throw e;
            }
        }
        // Reached after normal completion or after a logged exception; case contexts also refresh
        // the deployed case type before the general stop check.
        if (this.handlerCtx instanceof CaseDeploymentHandlerContext)
        {
           CaseDeploymentHandlerContext caseContext = (CaseDeploymentHandlerContext)this.handlerCtx;
           caseContext.updateDeployedCaseTypePeriodicallyIfExists();
        }
        this.handlerCtx.checkDeploymentShouldStopAndUpdatePeriodically();
    }

    /**
     * Implement the actual work in the step. May throw ContinuableStepException
     * in order for the step to allow future steps to perform their work.
     *
     */
    protected abstract void doStepWork();


}
