/*
 * Links one solution-file (CMIS) property to a Content Engine class definition, through a property
 * template that its PropertyTemplateHandler must already find in the target object store.
 * deployToObjectStore first decides whether the property may be deployed at all. It then either
 * reuses a definition already on the class or creates one from the template. Next it applies
 * common settings, then subclass-specific settings, and checks cardinality. Only a newly created
 * definition is added to the class's list. The handler reads the template handler's
 * firstTimeDeploy flag to decide whether to search the class first.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.core.Factory;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.CEDeploymentHandler;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;
import org.oasis_open.docs.ns.cmis.core._200908.EnumUpdatability;

public abstract class PropertyDefinitionHandler extends CEDeploymentHandler {

	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	protected static final String READ_ONLY = "readonly";
	protected static final String ON_CREATE = "oncreate";

	private final PropertyTemplateHandler propTemplHandler;
	/**
	 * Solution-file definition: its id decides whether the base-class check is skipped, and its
	 * hidden, required, updatability and cardinality values drive the definition's settings.
	 */
	protected final CmisPropertyDefinitionType cmisPdefType;
	
	PropertyDefinitionHandler(DeploymentHandlerContext handlerCtx, PropertyTemplateHandler propTemplHandler, 
											CmisPropertyDefinitionType cmisPdefType) {
		super(handlerCtx);
		
		this.propTemplHandler = propTemplHandler;
		this.cmisPdefType = cmisPdefType;
	}
	
	public final void preProcessSDFPropertyDefinition() {
		
		preProcessSpecificSDFPropertyDefinition();
	}
	
	protected void preProcessSpecificSDFPropertyDefinition() {
		// No-op
	}
	
	public final void deployToObjectStore(ClassDefinition cd) {
		
		boolean alreadyExists = false;
		PropertyDefinition propDef = null;
		// A null template stops the step with a plain, non-continuable exception instead of
		// skipping to the next property.
		PropertyTemplate pt = propTemplHandler.findExistingPropertyTemplate();
		String symName;
		if(null == pt) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0046E.NULL_PROPERTY_TEMPLATE");
		}

		// Before pt existing check, verifies if re-use property is not for base class. If validation
		// fails, the deploy of this property will be excluded
		String pDefId = this.cmisPdefType.getId();
		// A non-empty SDF id bypasses the base-class check. Without one, the property is deployed
		// only if the superclass does not already expose that name. When both tests fail, nothing
		// is added and the meter is not increased.
		if((pDefId != null && pDefId.isEmpty() == false) || validateReUseProperty(cd, pt.get_SymbolicName())) {
			// Existing definitions are searched only when firstTimeDeploy is false; on a
			// first-time deploy a new definition is always created.
			if(!propTemplHandler.firstTimeDeploy) {
				PropertyDefinitionList list = cd.get_PropertyDefinitions();
				Iterator<PropertyDefinition> it = list.iterator();
				while(it.hasNext()) {
					PropertyDefinition pd = it.next();
					// Matches on the linked template's symbolic name, falling back to the
					// definition's own name, ignoring case, so "Amount" matches "amount".
					PropertyTemplate propTemp = (PropertyTemplate)pd.getProperties().getObjectValue("PropertyTemplate");
					if(propTemp!=null) {
						symName = propTemp.get_SymbolicName();
					} else {
						symName = pd.get_SymbolicName();
					}
	
					if (symName.equalsIgnoreCase(pt.get_SymbolicName())) {
						alreadyExists = true;
						propDef = pd;
						break;
					}
				}
			}

			if (!alreadyExists) {
				propDef = pt.createClassProperty();
			}
	
			// Settings are written before the cardinality check. On a mismatch, a reused
			// definition has therefore already been changed in memory, while a new one is never
			// added to the class.
			setBasePropertyDefinitionProps(propDef, pt, alreadyExists);
			setSpecificPropertyDefinitionProps(propDef, pt, alreadyExists);
			validateCardinality(pt);
	
			if (!alreadyExists) {
				cd.get_PropertyDefinitions().add(propDef);
			}
	
			PCH.increaseRPCMeterValue(TargetObjectStoreCallCache.getInstance(handlerCtx.getTargetObjectStore()).getSymbolicName(), "Deployment", handlerCtx.getSolutionName(), "Deployed Property Definitions", 1L);
		}
	}

	/**
	 * Provides a get method for retrieving the cardinality
	 * value of a property definition.
	 * 
	 * @param pdef the property definition for which to retrieve
	 *             the cardinality.
	 * @return the cardinality as a {@link Cardinality}
	 */
	protected final Cardinality getCardinality(PropertyDefinition pdef) {
		return pdef.get_PropertyTemplate().get_Cardinality();
	}
	
	/**
	 * Uses the same rule as the template handler's redeploy check: SDF MULTI needs a LIST or ENUM
	 * template, and SDF SINGLE needs SINGLE. For example, MULTI against a SINGLE template throws
	 * with NEXT_PROPERTY. Both values are logged at warn level on every call.
	 */
	private void validateCardinality(PropertyTemplate pt) {
		Cardinality ptCard = pt.get_Cardinality();
		EnumCardinality sdfCard = this.cmisPdefType.getCardinality();
		Integer card = ptCard.getValue();
		
		CaseMgmtLogger.warn(logger, "pt cardinality: " + card.toString());
		CaseMgmtLogger.warn(logger, "cmisPdefType cardinality: " + sdfCard.value());

		if (sdfCard == EnumCardinality.MULTI &&
			ptCard != Cardinality.LIST && ptCard != Cardinality.ENUM) {

			throw ContinuableStepException.createContinuableStepException(
					DeploymentContinuationLevel.NEXT_PROPERTY,
					"A0222E.REDEPLOY_INCOMPATIBLE_CARDINALITY", pt.get_SymbolicName());

		} else if (sdfCard == EnumCardinality.SINGLE && ptCard != Cardinality.SINGLE) {
			throw ContinuableStepException.createContinuableStepException(
					DeploymentContinuationLevel.NEXT_PROPERTY,
					"A0222E.REDEPLOY_INCOMPATIBLE_CARDINALITY", pt.get_SymbolicName());
		}
	}

	/**
	 * Fetches the superclass's ClassDescription from the target store and compares each property
	 * description's symbolic name to the new name, case-sensitively. A match logs A0230I and
	 * returns false; no match returns true.
	 */
	private boolean validateReUseProperty(ClassDefinition cd, String newPropSName) {
		// Get ClassDescription for superclassDefinition and property descriptions 
		// to compare to see if newly added property exists in base class	
		ClassDefinition parentCD = cd.get_SuperclassDefinition();
		String parentSymName = parentCD.get_SymbolicName();
		ClassDescription clsDesc = Factory.ClassDescription.fetchInstance(this.handlerCtx.getTargetObjectStore().getFetchlessCEObject(), parentSymName, null);
		PropertyDescriptionList pdList = clsDesc.get_PropertyDescriptions();
		Iterator<PropertyDescription> pdIter = pdList.iterator();
		while(pdIter.hasNext()) {
			// Compare symbolic name of each property description with newly added property name.
			// If matched issue warning and return false.
			PropertyDescription pDesc = pdIter.next();	
			String sname = pDesc.get_SymbolicName();
			if(newPropSName.equals(sname)) {
				DepLog.detail(logger, handlerCtx, "A0230I.WARN_REUSE_PROP_FROM_BASE_CLS", sname);
				return false;
			}
		}	
		return true;
	}
	
	/**
	 * Hidden is written only when the SDF carries that attribute, and required is always written.
	 * Settability and the template link are set only on new definitions. "readonly" maps to
	 * READ_ONLY, "oncreate" to SETTABLE_ONLY_ON_CREATE, and any other value keeps the default.
	 */
	private void setBasePropertyDefinitionProps(PropertyDefinition pd, PropertyTemplate pt, boolean bRedeploying) {
		Boolean bVal = hiddenAttributeExists(this.cmisPdefType);
		if (bVal != null) {
			pd.set_IsHidden(bVal);
		}
		
		pd.set_IsValueRequired(this.cmisPdefType.isRequired());
		if (!bRedeploying) {
			EnumUpdatability updateState = this.cmisPdefType.getUpdatability();
			if(updateState != null) {
				if(updateState.value().equalsIgnoreCase(READ_ONLY)) {
					pd.set_Settability(PropertySettability.READ_ONLY);
				} else if (updateState.value().equalsIgnoreCase(ON_CREATE)) {
					pd.set_Settability(PropertySettability.SETTABLE_ONLY_ON_CREATE);
				}
			}
			pd.getProperties().putObjectValue("PropertyTemplate", pt);
		}
	}

	protected void setSpecificPropertyDefinitionProps(PropertyDefinition propDef, PropertyTemplate pt,
			boolean bRedeploying) {
		// No-op
	}

	protected PropertyTemplateHandler getPropertyTemplateHandler() {
		return this.propTemplHandler;
	}
}
