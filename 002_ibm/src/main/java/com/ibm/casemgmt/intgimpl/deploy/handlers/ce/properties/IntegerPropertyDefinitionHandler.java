package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionInteger32;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateInteger32;
import com.filenet.api.constants.Cardinality;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;

import java.math.BigInteger;
import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyInteger;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIntegerDefinitionType;

/**
 * Class <code>IntegerPropertyDefinitionHandler</code> handles the 
 * deployment of a CMIS property of data type "integer".
 * 
 *
 */
public final class IntegerPropertyDefinitionHandler extends PropertyDefinitionHandler
{

    // Data members
    private CmisPropertyInteger defValue;
    private BigInteger minValue;
    private BigInteger 	maxValue;
    
    /**
     * IntegerPropertyDefinitionHandler constructor. 
     *
     * @param handlerCtx the base handler
     * @param propTemplHandler the property template to reference for the 
     *        base values
     * @param cmisIntPdefType the CMIS representation of the property
     */
    public IntegerPropertyDefinitionHandler(DeploymentHandlerContext handlerCtx,
            PropertyTemplateHandler propTemplHandler,
            CmisPropertyIntegerDefinitionType cmisIntPdefType)
    {
        super(handlerCtx, propTemplHandler, cmisIntPdefType);
     }

    
    /**
	 * Preprocess the specific data and processing instructions for the CMIS property
	 */
    @Override
	protected void preProcessSpecificSDFPropertyDefinition ()
	{
    	CmisPropertyIntegerDefinitionType cmisIntPropDef = (CmisPropertyIntegerDefinitionType) cmisPdefType;
    	// preprocess default & min & max  values
    	defValue = cmisIntPropDef.getDefaultValue();
    	// Null bounds leave the definition's bounds unchanged on a first deployment. On redeploy
    	// they are copied from the template instead.
    	minValue = cmisIntPropDef.getMinValue();
    	maxValue = cmisIntPropDef.getMaxValue();
    }
    

    /**
     * Sets FileNet P8 type specific properties.
     */
    @Override
	protected void setSpecificPropertyDefinitionProps(	PropertyDefinition propDef,
            PropertyTemplate pt, boolean bRedeploying)
    {

        PropertyDefinitionInteger32 ceIntPropDef = (PropertyDefinitionInteger32) propDef;
        PropertyTemplateInteger32 propTemplateInt = (PropertyTemplateInteger32) pt;
         
         List<BigInteger> intVals = null;
         if (defValue != null)
        	 intVals = defValue.getValue(); 
         
         // get cardinality from the property definition
         Cardinality card = getCardinality(propDef);
         // For single cardinality the definition always gets a default. With no SDF value, the
         // template's default is copied, which may itself be null.
         if (card == Cardinality.SINGLE)
         {
         	 if ((intVals != null) && (intVals.size() > 0))
         	 {
         		BigInteger bigInt = intVals.get(0);
         		// BigInteger.intValue keeps only the low 32 bits, so 4294967301 (2^32 + 5) becomes
         		// 5.
         		ceIntPropDef.set_PropertyDefaultInteger32(bigInt.intValue());
         	 }
         	 else // Copy the value from the property template
         		ceIntPropDef.set_PropertyDefaultInteger32(propTemplateInt.get_PropertyDefaultInteger32());
         }                                        
 
        if (minValue != null)
        	ceIntPropDef.set_PropertyMinimumInteger32(minValue.intValue());
        else if (bRedeploying)
        	ceIntPropDef.set_PropertyMinimumInteger32(propTemplateInt.get_PropertyMinimumInteger32());

        if (maxValue != null)
        	ceIntPropDef.set_PropertyMaximumInteger32(maxValue.intValue());
        else if (bRedeploying)
        	ceIntPropDef.set_PropertyMaximumInteger32(propTemplateInt.get_PropertyMaximumInteger32());

        // On redeploy the definition's choice list is reset to the template's list. This list is
        // null when the template handler cleared it because the SDF names no list.
        if (bRedeploying)
        {
          com.filenet.api.admin.ChoiceList property_choiceList	= propTemplateInt.get_ChoiceList();
	        ceIntPropDef.set_ChoiceList(property_choiceList);
        }

     }

}
