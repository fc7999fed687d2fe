package com.ibm.casemgmt.intgimpl.apibridge.properties;

import com.ibm.casemgmt.api.properties.ExternalDataModifications;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;

/**
 * INTERNAL CLASS ONLY.
 * 
 * Represents flags that the external data provider can set indicating certain modifications occured 
 * during processing of external data properties.
 */
public interface ExternalDataModificationsClassBridge extends ClassBridge 
{
    /**
     * Creates a new instance of the external data modifications object. This is called by the bridge
     * within the Content Engine. The class beans used by the VDP always calls a constructor to create 
     * object of this class. 
     * 
     * @param setChoiceListMap If true, the map of choicelist values has been modified.
     * @param setChoiceListKeys If true, one or more of the primary choice list keys have been modified. 
     * @param setChoiceListDisplay If true, the choice list display name has been modified.
     * @param setChoiceListIds True if updated choice value type IDs need to be changed to numeric.
     * @param setRequiredChanged If true, the required flag has been modified.
     * @param setReadonlyChanged If true, the readonly flag has been modified. 
     * @param setValueChanged If true, the value of the property has been modified. 
     * @param setDefaultChanged If true, the default value of the property has been modified.
     * @return New object. Callers should not cache or keep these objects long-term.
     */
    ExternalDataModifications createInstance(
            boolean setChoiceListMap,
            boolean setChoiceListKeys,
            boolean setChoiceListDisplay,
            boolean setChoiceListIds,
            boolean setRequiredChanged,
            boolean setReadonlyChanged,
            boolean setValueChanged,
            boolean setDefaultChanged);
}
