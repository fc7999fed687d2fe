package com.ibm.casemgmt.intgimpl.apibridge.objectref;

import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;

/**
 * INTERNAL CLASS ONLY.
 *
 * Base bridge for domain-related reference classes.
 */
public interface DomainReferenceClassBridge extends ClassBridge
{
    /**
     * INTERNAL METHOD.
     * Sets the current domain reference context (used to convert domain references to P8 connections).
     * This method is called by the server when creating a server-side reference so that when passed
     * back from the server side it can be converted back to a P8 connection (without the caller
     * having to specifically back up the connection).
     *
     * @param ctx The domain reference context, not null.
     */
    void setDomainReferenceContext(DomainReferenceContext ctx);
}
