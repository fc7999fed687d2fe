package com.ibm.casemgmt.intgimpl.deploy.handlers;

/**
 * Levels that can be used during continuation on deployment error.
 */
public enum DeploymentContinuationLevel
{
    /** next step in deployment */
    NEXT_ANY_STEP,
    /** next choice list */
    NEXT_CHOICELIST,
    /** next property */
    NEXT_PROPERTY,
    /** next case type */
    NEXT_CASE_TYPE,
    /** next document type */
    NEXT_DOC_TYPE,
    /** next task */
    NEXT_TASK;
}
