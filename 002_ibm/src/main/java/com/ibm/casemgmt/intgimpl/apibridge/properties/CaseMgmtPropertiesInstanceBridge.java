package com.ibm.casemgmt.intgimpl.apibridge.properties;

import com.filenet.api.property.Properties;
import com.ibm.casemgmt.api.properties.UnmodifiableProperties;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.externdata.ExternalProperty;
import com.ibm.casemgmt.intgimpl.externdata.InputProperty;

import java.util.List;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for class CaseMgmtPropertiesImpl.
 */
public interface CaseMgmtPropertiesInstanceBridge extends InstanceBridge
{
    /**
     * Returns a list of the external data property values that have been set from post-processing
     * of new engine properties from a property descriptions that has been previously set.
     * The caller is responsible for initiating post-processing for external data properties.
     *
     * @return List of properties, not null. List may be empty.
     */
    List<InputProperty> getExternalDataInputPropertiesNewInstance();
    
    /**
     * Returns a list of the "normal" external data property values that have been set.
     * @param engineProps Deferred retrieval of engine properties or null if none.
     * @return List of properties, not null. List may be empty.
     */
    List<InputProperty> getExternalDataInputPropertiesExistingInstance(DeferredEnginePropertiesRetrieval engineProps);

    /**
     * Returns the set of external data property values as an unmodifiable properties view.
     * This method is intended to be used for filtering property access. For modifying property
     * values, the CaseMgmtProperties interface should be used.
     *
     * @return Unmodifiable properties, not null.
     */
    UnmodifiableProperties getUnmodifiableProperties();

    /**
     * Merges previosuly loaded engineProperties with a new instance and list of external data properties.
     * A property description list must have previously been specified for this object.
     *
     * @param extProps List of external data properties, or null if none.
     */
    void mergeExternalPropertiesNewInstance(List<ExternalProperty> extProps);
    
    /**
     * Merges previosuly loaded engineProperties with existing instance and list of external data properties.
     *
     * @param extProps List of external data properties, or null if none.
     * @param engineProps Deferred retrieval of engine properties or null if none.
     */
    void mergeExternalPropertiesExistingInstance(List<ExternalProperty> extProps, DeferredEnginePropertiesRetrieval engineProps);
    
    /**
     * Performs final validation and merges external data properties with a new instance.
     * A property description list or engine properties must have previously been specified for this object.
     *
     * @param extProps List of external data properties, or null if none.
     */
    void finalValidateAndMergeExternalPropertiesNewInstance(List<ExternalProperty> extProps);

    /**
     * Performs final validation and merges external data properties with an existing instance.
     *
     * @param extProps List of external data properties, or null if none.
     * @param engineProps Deferred retrieval of engine properties or null if none.
     */
    void finalValidateAndMergeExternalPropertiesExistingInstance(List<ExternalProperty> extProps, DeferredEnginePropertiesRetrieval engineProps);

    /**
     * Sets engine properties for this object. The object must be in unloaded state (no engine properties loaded yet).
     * The engine properties become referenced by this object.
     */
    void setEngineProperties(Properties engineProperties);
}
