package com.ibm.casemgmt.intgimpl.apibridge.properties;

import com.filenet.api.property.Properties;

/**
 * INTERNAL CLASS ONLY.
 *
 * Allows engine properties to be retrieved from a different source.
 * Refers to the engine properties used when initializing a CaseMgmtProperties instance.
 *
 */
public interface DeferredEnginePropertiesRetrieval
{
    /**
     * Returns the engine properties.
     */
    Properties retrieveEngineProperties();
}
