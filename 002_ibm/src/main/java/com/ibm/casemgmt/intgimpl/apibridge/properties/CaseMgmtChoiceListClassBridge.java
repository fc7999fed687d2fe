package com.ibm.casemgmt.intgimpl.apibridge.properties;

import com.filenet.api.meta.PropertyDescription;
import com.ibm.casemgmt.api.properties.CaseMgmtChoiceList;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.externdata.ExternalChoiceList;

/**
 * INTERNAL CLASS ONLY. Bridge that builds CaseMgmtChoiceList instances from a Content Engine
 * choice list description or from an external data choice list. Only the Content Engine path can
 * return null.
 */
public interface CaseMgmtChoiceListClassBridge extends ClassBridge
{
    /**
     * Creates a new optional CaseMgmtChoiceList instance from a CE choice list.
     * 
     * @param ceChoiceListDescription The Content Engine choice list property description, not null.
     * @return The new CaseMgmtChoiceList instance. Value will be null if the "missing" option
     *         was specified on the underlying choice list. The remaining "missing" rules will be applied.
     */
    CaseMgmtChoiceList createOptionalChoiceListFromCE(PropertyDescription ceChoiceListDescription);
    
    /**
     * Creates a new CaseMgmtChoiceList instance from an external data choice list. 
     * 
     * @param extChoiceList The external data choice list, not null.
     * @return The new CaseMgmtChoiceList instance.
     */
    CaseMgmtChoiceList createChoiceListFromExtern(ExternalChoiceList extChoiceList);
}
