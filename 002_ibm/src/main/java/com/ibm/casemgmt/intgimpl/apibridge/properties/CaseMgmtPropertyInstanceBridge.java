package com.ibm.casemgmt.intgimpl.apibridge.properties;

import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for instances of CaseMgmtPropertyImpl.
 */
public interface CaseMgmtPropertyInstanceBridge extends InstanceBridge
{
}
