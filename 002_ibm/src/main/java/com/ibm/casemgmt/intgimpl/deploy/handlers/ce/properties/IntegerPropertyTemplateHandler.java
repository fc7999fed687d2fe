package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.Choice;
import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.PropertyTemplateInteger32;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.ChoiceType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceInteger;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyInteger;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIntegerDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;

/**
 * Class <code>IntegerPropertyTemplateHandler</code> handles the 
 * deployment of a CMIS property of data type "integer".
 * 
 *
 */
final class IntegerPropertyTemplateHandler extends PropertyTemplateHandler
{

	private static final Log logger = LogFactory
			.getLog("com.ibm.casemgmt.api");
	
    // Data members
    private List<CmisChoiceInteger> choiceList = null;
    /**
     * Display name of the first CMIS choice, used as the choice list name. Null means the property
     * has no choice list.
     */
    private String choiceListName = null;
    private CmisPropertyInteger intDefVal;
    private BigInteger minValue;
    private BigInteger maxValue;
    
    /**
     * IntegerPropertyTemplateHandler constructor. 
     *
     * @param handlerCtx the base handler
     * @param cmisIntPdefType the CMIS representation of the property
     */
    IntegerPropertyTemplateHandler(
    		DeploymentHandlerContext handlerCtx,
    		CmisPropertyIntegerDefinitionType cmisIntPdefType)
    {
        super(handlerCtx, cmisIntPdefType);
    }

    /**
	 * Visit the specific data and processing instructions for the CMIS property
	 */
    @Override
	protected void visitSpecificSDFPropertyDefinition ()
	{
    	CmisPropertyIntegerDefinitionType cmisIntPdefType = (CmisPropertyIntegerDefinitionType) cmisPdefType;
    	
    	CaseMgmtLogger.trace(logger,"Integer type specifics:");
    	
    	
    	intDefVal = cmisIntPdefType.getDefaultValue();
        minValue = cmisIntPdefType.getMinValue();
    	maxValue = cmisIntPdefType.getMaxValue();
    	
    	// Only the first top-level choice is read and any further ones are ignored. Its display
    	// name names the list and its nested choices are the items.
    	List<CmisChoiceInteger> choiceListWrapper = cmisIntPdefType.getChoice();
    	// Get each choice list item
    	Iterator<CmisChoiceInteger> iter = choiceListWrapper.iterator();
    	// Works only with first choice list
    	if (iter.hasNext())
    	{
    		CmisChoiceInteger achoiceItem = iter.next();
    		// get the display name which will be the choice list name.
        	choiceListName = achoiceItem.getDisplayName();
        	if (choiceListName == null)
        	{
        		// A null name abandons this property at the NEXT_PROPERTY level.
        		throw ContinuableStepException.createContinuableStepException(
						DeploymentContinuationLevel.NEXT_PROPERTY,
    					"A0130E.NULL_CHOICELIST_NAME","Integer");
        						
       		}
        	// Get the wrapped choice list items
        	choiceList = achoiceItem.getChoice();   		
    	}
    	
    	
    }
    
    /**
     * Create the PropertyTemplate instance.
     */
    @Override
	protected void createPropertyTemplateInstance()
    {
    	
        CaseMgmtLogger.trace(logger,"Creating new PropertyTemplateInteger32 instance");
        ObjectStore targetOS = handlerCtx.getTargetObjectStore().getFetchlessCEObject();

        // get the propertyId 
        String providedGUID = getPropertyId();
        // create a new property
        firstTimeDeploy = true;
        // An empty property id is treated like a missing one here, while the decimal and ID
        // handlers only test for null.
        if ((providedGUID != null) && (providedGUID.length() >0))
            pt = Factory.PropertyTemplateInteger32.createInstance(targetOS, new Id(providedGUID));
        else
            pt = Factory.PropertyTemplateInteger32.createInstance(targetOS);    	
    	
    }

    /**
     * Sets FileNet P8 type specific properties.
     */
    @Override
	protected void setTemplateSpecificProps()
    {
        PropertyTemplateInteger32 propTemplateInt = (PropertyTemplateInteger32) pt;

        List<BigInteger> intVals = null;
         
        if (intDefVal != null)
        	intVals = intDefVal.getValue();
         
        Cardinality card = propTemplateInt.get_Cardinality();
        // On redeploy an absent default, minimum or maximum is cleared explicitly so old values do
        // not survive. On a first deployment they are left unset.
        if ((intVals != null) && (intVals.size() > 0) &&
        		(card == Cardinality.SINGLE))
        {
        	BigInteger bigInt = intVals.get(0);
        	// Only the first value is used, and intValue keeps the low 32 bits, so 2^32 + 5
        	// becomes 5.
        	propTemplateInt.set_PropertyDefaultInteger32(bigInt.intValue());
        }
        else if (!firstTimeDeploy)
        	propTemplateInt.set_PropertyDefaultInteger32(null);
        
        if (minValue != null)
        	propTemplateInt.set_PropertyMinimumInteger32(minValue.intValue());
        else if (!firstTimeDeploy)
        	propTemplateInt.set_PropertyMinimumInteger32(null);

        if (maxValue != null)
        	propTemplateInt.set_PropertyMaximumInteger32(maxValue.intValue());
        else if (!firstTimeDeploy)
        	propTemplateInt.set_PropertyMaximumInteger32(null);

        if (choiceListName != null)
        {
 
        	// check if there is a choice list corresponding to the choiceListName
        	ObjectStore targetOS = handlerCtx.getTargetObjectStore().getFetchlessCEObject();
        	// Looked up by display name, so two lists with the same name cannot be told apart
        	// here.
        	ChoiceList ceChoiceList = findChoiceList(choiceListName, targetOS);
        	
        	// Nested items mean the list is defined by this SDF. A named choice with no items
        	// means an existing list is reused by name.
        	if ((choiceList!=null) && !choiceList.isEmpty())
        	{
        		// Deployment: error if ChoiceList exists
        		if ((firstTimeDeploy) && (ceChoiceList != null))
        		{
            		// On a first deployment an existing list with the same name is a conflict
            		// rather than being reused or overwritten.
            		throw ContinuableStepException.createContinuableStepException(
    						DeploymentContinuationLevel.NEXT_PROPERTY,
        					"A0143E.CHOICELIST_DEPLOY_CONFLICT",choiceListName);
        			
        		}
        		// Re-deployment, want to reuse the Choice List but remove all current choicevalues
        		// and re-populate the choicevalue list item with the new list given in SDF
        		else if (!firstTimeDeploy && (ceChoiceList != null))
        		{
        			// On redeploy the existing list keeps its identity but is emptied, so items
        			// dropped from the SDF disappear.
        			DepLog.detail(logger,handlerCtx,"A0197I.REDEPLOY_CHOICELIST",choiceListName);
        			
        			com.filenet.api.collection.ChoiceList choices = 
        				ceChoiceList.get_ChoiceValues();
        			// clean the current values and save
        			choices.clear();  			
           			// The emptied list is saved first, so the old values are removed in the store.
           			// Pending actions are then cleared and a fresh empty collection is set, so the
           			// items added below start from nothing.
           			ceChoiceList.save(RefreshMode.REFRESH);
           			ceChoiceList.clearPendingActions();
           			ceChoiceList.set_ChoiceValues(Factory.Choice.createList());
        		}

        		// create the Choice List instance
        		if (ceChoiceList == null)
        		{
        			// This is also reached on redeploy when no list with this name exists yet.
        			DepLog.detail(logger,handlerCtx,"A0196I.DEPLOY_CHOICELIST",choiceListName);
        			
        			ceChoiceList = Factory.ChoiceList.createInstance(targetOS);
        			ceChoiceList.set_DisplayName(choiceListName);
        			// LONG matches the integer choices added below.
        			ceChoiceList.set_DataType(TypeID.LONG);
        			// create an empty list of choice values
        			ceChoiceList.set_ChoiceValues(Factory.Choice.createList());
        		}  		
        		Choice objChoiceInt;        		
        		// construct the list of integer choices
        		Iterator<CmisChoiceInteger> iter = choiceList.iterator();
             	while (iter.hasNext())
             	{
            		// the value (as a list of integer for integer type) is hidden inside the CmisChoice 
             		// wrapper object. Retrieve this wrapper value.
             		CmisChoiceInteger achoiceItem = iter.next();
             		List<BigInteger> intchoiceVals = achoiceItem.getValue();
             		String choiceName = null;
             		choiceName = achoiceItem.getDisplayName();
                	// An item without a name is logged and skipped, and the remaining items are
                	// still added.
                	if (choiceName == null)
                	{
                		CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
            					"A0131E.NULL_CHOICEITEM_NAME","Integer");
                		handlerCtx.getDeploymentLogger().error(logger, 
                		acme.getLocalizedMessage(), acme);
                		continue;
               		}
   
                	// Only the first value of each item is used. A missing or null value is logged
                	// and the item skipped.
                	if ((intchoiceVals != null) && !intchoiceVals.isEmpty() && (intchoiceVals.get(0) != null))
                	{
                		objChoiceInt = Factory.Choice.createInstance();
                		
                		objChoiceInt.set_ChoiceType(ChoiceType.INTEGER);
                		objChoiceInt.set_DisplayName(choiceName);
                		objChoiceInt.set_ChoiceIntegerValue(
                			intchoiceVals.get(0).intValue());
                		// add the new choice item to the list
                		ceChoiceList.get_ChoiceValues().add(objChoiceInt);
                	}
                	else
                	{
                		CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
    					"A0132E.NULL_CHOICEITEM_VALUE", choiceName);
                		handlerCtx.getDeploymentLogger().error(logger, 
                			acme.getLocalizedMessage(), acme);
                	}
             	}
             	// A failed save turns into a continuable step that moves on to the next property.
             	// Its message holds the list name and the engine's text.
             	try
             	{
             		ceChoiceList.save(RefreshMode.REFRESH);
             	}
             	catch (EngineRuntimeException ere)
             	{
                    throw ContinuableStepException.createContinuableStepException(
                    		DeploymentContinuationLevel.NEXT_PROPERTY, 
                    		"A0243E.SAVE_CHOICELIST_EXCEPTION",
                    		ere, 
                    		new Object[]{choiceListName, 
                    		ere.getLocalizedMessage()});
             	} 
        	}
        	else // reusing a Choice List
        	{
        		// The reused Choice List must already exist in the object store
        		if (ceChoiceList == null)
    				throw ContinuableStepException.createContinuableStepException(
    						DeploymentContinuationLevel.NEXT_CHOICELIST,
    						"A0293E.REUSE_CHOICE_LIST_NOT_FOUND", choiceListName);
        		
        	}
        	// The template points at the new, refreshed or reused list. The template itself is not
        	// saved here.
        	propTemplateInt.set_ChoiceList(ceChoiceList);
        }
        else
        {
        	// With no choice list named in the SDF, any list linked by an earlier deployment is
        	// detached.
        	propTemplateInt.set_ChoiceList(null);
        }
    }
    
    /**
     * Returns true if a default value is to be specified in the PropertyTemplate
     * @return true if a default value will be specified.
     */
    @Override
	public boolean hasDefaultValue()
    {
        EnumCardinality card = cmisPdefType.getCardinality();
        List<BigInteger> intVals = null;
        if (intDefVal != null)
        {
        	intVals = intDefVal.getValue();
	        // Cardinality comes from the CMIS definition, while setTemplateSpecificProps checks
	        // the template's own cardinality.
	        return ((intVals != null) && (intVals.size() > 0) && (card == EnumCardinality.SINGLE));
        }
        else
        	return false;
    }

}
