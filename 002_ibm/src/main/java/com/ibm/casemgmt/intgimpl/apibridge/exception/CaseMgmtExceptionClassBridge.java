package com.ibm.casemgmt.intgimpl.apibridge.exception;

import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for class CaseMgmtExceptionImpl.
 */
public interface CaseMgmtExceptionClassBridge extends ClassBridge
{
    /**
     * Creates new instance.
     */
    CaseMgmtException createException(String message, Object... params);

    /**
     * Creates new instance.
     */
    CaseMgmtException createException(String message, ErrorCategory category, Object... params);

    /**
     * Creates new instance.
     */
    CaseMgmtException createException(String message, ErrorCategory[] categories, Object... params);

    /**
     * Creates new instance.
     */
    CaseMgmtException createException(String message, Throwable cause, Object... params);

    /**
     * Creates new instance.
     */
    CaseMgmtException createException(String message, Throwable cause, ErrorCategory category, Object... params);

    /**
     * Creates new instance.
     */
    CaseMgmtException createException(String message, Throwable cause, ErrorCategory[] categories, Object... params);
}
