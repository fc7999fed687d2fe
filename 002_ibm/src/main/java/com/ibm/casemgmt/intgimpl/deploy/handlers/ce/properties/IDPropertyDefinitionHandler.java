package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionId;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;

import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyId;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIdDefinitionType;

/**
 * Class <code>IDPropertyDefinitionHandler</code> handles the 
 * deployment of a CMIS property of data type "id".
 * 
 *
 */
public final class IDPropertyDefinitionHandler extends PropertyDefinitionHandler
{

    // Data members
    private CmisPropertyId defValue;
    
    /**
     * IDPropertyDefinitionHandler constructor. 
     *
     * @param handlerCtx the base handler
     * @param propTemplHandler the property template to reference for the 
     *        base values
     * @param cmisIdPdefType the CMIS representation of the property
     */
    public IDPropertyDefinitionHandler(DeploymentHandlerContext handlerCtx,
            PropertyTemplateHandler propTemplHandler,
            CmisPropertyIdDefinitionType cmisIdPdefType)
    {
        super(handlerCtx, propTemplHandler, cmisIdPdefType);
     }

    
    /**
	 * Preprocess the specific data and processing instructions for the CMIS property
	 */
    @Override
	protected void preProcessSpecificSDFPropertyDefinition ()
	{
    	CmisPropertyIdDefinitionType cmisIdPropDef = (CmisPropertyIdDefinitionType) cmisPdefType;
    	// preprocess default value
    	defValue = cmisIdPropDef.getDefaultValue();
    }
    

    /**
     * Sets FileNet P8 type specific properties.
     */
    @Override
	protected void setSpecificPropertyDefinitionProps(	PropertyDefinition propDef,
            PropertyTemplate pt, boolean bRedeploying)
    {

        PropertyDefinitionId ceIdPropDef = (PropertyDefinitionId) propDef;
        
        // Nothing is set or cleared when the SDF has no default, so a redeploy keeps whatever
        // default the definition already holds.
        if (defValue != null)
        {
           Id objId;
           	
           List<String> idVals = defValue.getValue();
           // get cardinality from the property definition
           Cardinality card = getCardinality(propDef);
           if ((card == Cardinality.SINGLE) && (idVals != null) && (idVals.size() > 0))
           {
           		// Only the first value is used, and the string must be in a form that Id accepts.
           		objId = new Id(idVals.get(0));
           		ceIdPropDef.set_PropertyDefaultId(objId);
           }
        }
    }


}
