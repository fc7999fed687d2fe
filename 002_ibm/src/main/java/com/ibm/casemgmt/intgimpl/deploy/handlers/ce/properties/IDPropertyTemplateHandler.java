package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyId;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIdDefinitionType;

/**
 * Class <code>IDPropertyTemplateHandler</code> handles the 
 * deployment of a CMIS property of data type "id".
 * 
 *
 */
    final class IDPropertyTemplateHandler extends PropertyTemplateHandler
    {

    	/**
    	 * Logs under the shared com.ibm.casemgmt.api category rather than this class's name, so
    	 * its trace output is switched together with the rest of that category.
    	 */
    	private static final Log logger = LogFactory
			.getLog("com.ibm.casemgmt.api");

    
    /**
     * IDPropertyTemplateHandler constructor. 
     *
     * @param handlerCtx the base handler
     * @param cmisIdPdefType the CMIS representation of the property
     */
    IDPropertyTemplateHandler (DeploymentHandlerContext handlerCtx,
    		CmisPropertyIdDefinitionType cmisIdPdefType)
    {
        super(handlerCtx, cmisIdPdefType);
    }

    /**
	 * Visit the specific data and processing instructions for the CMIS property
	 */
    @Override
	protected void visitSpecificSDFPropertyDefinition ()
	{
   	
    	CmisPropertyIdDefinitionType cmisIdPdefType = (CmisPropertyIdDefinitionType) cmisPdefType;
    	 
    	CaseMgmtLogger.trace(logger,"ID type specifics:");
    	// This visit only traces the default values. Nothing is stored in fields, and
    	// hasDefaultValue reads the CMIS definition again.
    	CmisPropertyId idDefVal = cmisIdPdefType.getDefaultValue();
    	
    	if (idDefVal != null)
    	{
    		List<String> valsList = idDefVal.getValue();
    		CaseMgmtLogger.trace(logger,"[Default values (one for single cardinality)]");
    		// valsList is used without a null check, unlike in hasDefaultValue.
    		for(int i = 0; i< valsList.size(); i++)
    		{
    			String idVal = valsList.get(i);
    			CaseMgmtLogger.trace(logger,idVal);
    		}
    		CaseMgmtLogger.trace(logger,"[End default value or values]");
    	}
	}
    
    /**
     * Create the PropertyTemplate instance.
     */
    @Override
	protected void createPropertyTemplateInstance()
    {
        CaseMgmtLogger.trace(logger,"Creating new PropertyTemplateId instance");

        ObjectStore targetOS = handlerCtx.getTargetObjectStore().getFetchlessCEObject();

        // get the propertyId 
        String providedGUID = getPropertyId();
        // create a new property
        firstTimeDeploy = true;
        // A supplied property id becomes the new template's Id. With none given, the template is
        // created without an explicit Id.
        if (providedGUID != null)
            pt = Factory.PropertyTemplateId.createInstance(targetOS, new Id(providedGUID));
        else
            pt = Factory.PropertyTemplateId.createInstance(targetOS);    	
    	
    }

    /**
     * Sets FileNet P8 type specific properties.
     */
    @Override
	protected void setTemplateSpecificProps()
    {
    /* Do nothing for ID type*/
    }
    
    /**
     * Returns true if a default value is to be specified in the PropertyTemplate
     * @return true if a default value will be specified.
     */
    @Override
	public boolean hasDefaultValue()
    {
        CmisPropertyIdDefinitionType cmisIdPdefType = (CmisPropertyIdDefinitionType) cmisPdefType;
    	CmisPropertyId idDefVal = cmisIdPdefType.getDefaultValue();
    	if (idDefVal != null)
    	{
    		List<String> valsList = idDefVal.getValue();
    		// Unlike the decimal and integer handlers, cardinality is not checked, so a non-empty
    		// default counts for multi-valued properties too. setTemplateSpecificProps still sets
    		// no default on the template.
    		return ((valsList != null) && (valsList.size() > 0));
    	}
    	else
    		return false;
    }

}
