package com.ibm.casemgmt.intgimpl.apibridge.properties;

import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.property.Properties;
import com.ibm.casemgmt.api.properties.CaseMgmtProperties;
import com.ibm.casemgmt.intgimpl.IdentitiesResolver;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for class CaseMgmtProperties.
 */
public interface CaseMgmtPropertiesClassBridge extends ClassBridge
{
    /**
     * INTERNAL METHOD.
     * Creates a new CaseMgmtProperties instance (internal implementation).
     *
     * @param engineRuntimePropertyDescriptions A collection of property descriptions from the Content Engine,
     *        or null if there are none.
     * @param functionalModes Functional mode of connected server node.
     * @param identitiesResolver Utility object for resolving identitities.
     *
     * @return New instance, not null.
     */
    CaseMgmtProperties createCollectionWithDefaultValues(PropertyDescriptionList engineRuntimePropertyDescriptions, int functionalModes, IdentitiesResolver identitiesResolver);

    /**
     * INTERNAL METHOD.
     * Creates a new CaseMgmtProperties instance (internal implementation) using initial values fetched from the Content Engine.
     *
     * @param engineRuntimePropertyDescriptions A collection of property descriptions from the Content Engine,
     *        or null if there are none.
     * @param functionalModes Functional mode of connected server node.
     * @param engineProperties A collection of FileNet P8 (Content Engine) properties to use for loading the new object, or null .
     * @param identitiesResolver Utility object for resolving identitities.
     *
     * @return New instance, not null.
     */
    CaseMgmtProperties createCollectionWithExistingValues(PropertyDescriptionList engineRuntimePropertyDescriptions, int functionalModes, Properties engineProperties, IdentitiesResolver identitiesResolver);

    /**
     * INTERNAL METHOD.
     * Creates a new CaseMgmtProperties instance (internal implementation).
     *
     * @param engineRuntimePropertyDescriptions A collection of property descriptions from the Content Engine,
     *        or null if there are none.
     * @param functionalModes Functional mode of connected server node.
     * @param identitiesResolver Utility object for resolving identities.
     *
     * @return New instance, not null.
     */
    CaseMgmtProperties createCollection(PropertyDescriptionList engineRuntimePropertyDescriptions, int functionalModes, IdentitiesResolver identitiesResolver);  
}
