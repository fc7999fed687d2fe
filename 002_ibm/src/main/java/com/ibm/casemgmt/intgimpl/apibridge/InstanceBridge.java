package com.ibm.casemgmt.intgimpl.apibridge;

/**
 * Provides access to the instance members. Will be associated with a data instance.
 * Internal use only.
 */
public interface InstanceBridge {}
