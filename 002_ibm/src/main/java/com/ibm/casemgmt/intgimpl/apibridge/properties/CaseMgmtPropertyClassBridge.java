package com.ibm.casemgmt.intgimpl.apibridge.properties;

import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for class CaseMgmtPropertyImpl.
 */
public interface CaseMgmtPropertyClassBridge extends ClassBridge
{
}
