package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.PropertyTemplateFloat64;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;

import java.math.BigDecimal;
import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDecimal;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDecimalDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;

/**
 * Class <code>DecimalPropertyTemplateHandler</code> handles the 
 * deployment of a CMIS property of data type "decimal".
 * 
 *
 */
public final class DecimalPropertyTemplateHandler extends PropertyTemplateHandler
{

    // Data members
    private CmisPropertyDecimal defValue;
    /**
     * Filled by visitSpecificSDFPropertyDefinition. Null means the SDF gives no bound, and on
     * redeploy that clears any bound saved earlier.
     */
    private BigDecimal minValue;
    private BigDecimal 	maxValue;
    
    /**
     * DecimalPropertyTemplateHandler constructor. 
     *
     * @param handlerCtx the base handler
     * @param cmisDecPdefType the CMIS representation of the property
     */
    DecimalPropertyTemplateHandler (DeploymentHandlerContext handlerCtx,
    		CmisPropertyDecimalDefinitionType cmisDecPdefType)
    {
        super(handlerCtx, cmisDecPdefType);
    }

    /**
	 * Visit the specific data and processing instructions for the CMIS property
	 */
    @Override
	protected void visitSpecificSDFPropertyDefinition ()
	{
         CmisPropertyDecimalDefinitionType decPDefType = (CmisPropertyDecimalDefinitionType) cmisPdefType;
         defValue = decPDefType.getDefaultValue();
         maxValue = decPDefType.getMaxValue();
         minValue = decPDefType.getMinValue();
	}


    /**
     * Create the PropertyTemplate instance.
     */
    @Override
	protected void createPropertyTemplateInstance()
    {
        ObjectStore targetOS = handlerCtx.getTargetObjectStore().getFetchlessCEObject();

        // get the propertyId 
        String providedGUID = getPropertyId();
        // create a new property
        firstTimeDeploy = true;
        // A supplied property id becomes the new template's Id. With none given, the template is
        // created without an explicit Id.
        if (providedGUID != null)
            pt = Factory.PropertyTemplateFloat64.createInstance(targetOS, new Id(providedGUID));
        else
            pt = Factory.PropertyTemplateFloat64.createInstance(targetOS);

    }

    /**
     * Sets FileNet P8 type specific properties.
     */
    @Override
	protected void setTemplateSpecificProps()
    {
        PropertyTemplateFloat64 ceFloatPropTemplate = (PropertyTemplateFloat64) pt;

        // Cardinality is read from the template itself, so it must already be set before this
        // method runs. A multi-valued template never gets a default.
        Cardinality card = ceFloatPropTemplate.get_Cardinality();

        List<BigDecimal> decVals = null;
         
        if (defValue != null)
        	decVals = defValue.getValue();
        // On redeploy, a missing or empty default is cleared explicitly so the old one does not
        // survive. On a first deployment it is simply left unset.
        if ((decVals != null) && (decVals.size() > 0) &&
        		(card == Cardinality.SINGLE))
        {
        	// Only the first value is used. BigDecimal.doubleValue rounds to the nearest double,
        	// so 1.23456789012345678 is stored as 1.2345678901234568.
        	double dVal = (decVals.get(0)).doubleValue();
        	ceFloatPropTemplate.set_PropertyDefaultFloat64(dVal);
        }
        else if (!firstTimeDeploy)
        	ceFloatPropTemplate.set_PropertyDefaultFloat64(null);
        
        // The bounds follow the same rule: set when given, cleared on redeploy, untouched on a
        // first deployment.
        if (minValue != null)
        	ceFloatPropTemplate.set_PropertyMinimumFloat64((minValue.doubleValue()));
        else if (!firstTimeDeploy)
        	ceFloatPropTemplate.set_PropertyMinimumFloat64(null);
        if (maxValue != null)
        	ceFloatPropTemplate.set_PropertyMaximumFloat64(maxValue.doubleValue());
        else if (!firstTimeDeploy)
        	ceFloatPropTemplate.set_PropertyMaximumFloat64(null);

    }

    /**
     * Returns true if a default value is to be specified in the PropertyTemplate
     * @return true if a default value will be specified.
     */
    @Override
	public boolean hasDefaultValue()
    {
        EnumCardinality card = cmisPdefType.getCardinality();
        List<BigDecimal> decVals = null;
         
        if (defValue != null)
        {
        	decVals = defValue.getValue();
        	// Cardinality here comes from the CMIS definition, while setTemplateSpecificProps
        	// reads it from the template.
        	return ((decVals != null) && (decVals.size() > 0) && (card == EnumCardinality.SINGLE));
        }
        else
        	return false;
    	
    }

}
