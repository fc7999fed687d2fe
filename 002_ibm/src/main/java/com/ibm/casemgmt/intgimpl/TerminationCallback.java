package com.ibm.casemgmt.intgimpl;

/**
 * Passed to worker threads so they can poll for early termination.
 */
public interface TerminationCallback {

    /**
     * Can be called by a worker thread to check if the process is being terminated early.
     */
    void checkEarlyTermination();
}
