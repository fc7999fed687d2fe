package com.ibm.casemgmt.intgimpl.apibridge;

/**
 * Provides access to the class members. Will be associated with a data type class.
 * Internal use only.
 */
public interface ClassBridge {}
