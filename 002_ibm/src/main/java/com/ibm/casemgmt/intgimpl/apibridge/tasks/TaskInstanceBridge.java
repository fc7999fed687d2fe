package com.ibm.casemgmt.intgimpl.apibridge.tasks;

import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;

import filenet.pe.ce.casehandlers.StepElementDataEx;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for instances of TaskImpl.
 *
 */
public interface TaskInstanceBridge extends InstanceBridge
{
    /**
     * Returns the step element data to be passed to Case.LaunchStep().
     *
     * @throws CaseMgmtException
     */
    StepElementDataEx getStepElementDataExFromLaunchStep();

    /**
     * Prepares a LaunchStep operation.
     *
     * @throws CaseMgmtException
     */
    void prepareLaunchFromStepElementDataEx(StepElementDataEx stepElementDataEx);
}
