/*
 * Creates, updates or reuses the Content Engine property template for one solution-file (CMIS)
 * property. deployToObjectStore looks up a template by symbolic name. It then either accepts a
 * type-compatible existing one untouched (no SDF id), has the subclass create one, or updates the
 * one whose id matches after a cardinality check. It then applies base and subclass settings and
 * queues the template on the caller's UpdatingBatch. processBatchItem is called after that batch
 * runs to turn a per-item failure into a continuable error. The firstTimeDeploy flag is later read
 * by PropertyDefinitionHandler.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertyPersistence;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.Properties;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.CEDeploymentHandler;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;

public abstract class PropertyTemplateHandler extends CEDeploymentHandler {

	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	protected final CmisPropertyDefinitionType cmisPdefType;
	/**
	 * Starts false. When true, setTemplateBaseProps also writes symbolic name, cardinality and
	 * persistence, and the definition handler skips searching the class for an existing
	 * definition.
	 */
	protected boolean firstTimeDeploy;
	/**
	 * Stays null when deploy returned early or threw, so processBatchItem then does nothing.
	 */
	private BatchItemHandle batchItemHandle;
	/**
	 * setTemplateBaseProps dereferences this, so createPropertyTemplateInstance must leave it
	 * non-null.
	 */
	protected PropertyTemplate pt;

	protected PropertyTemplateHandler(DeploymentHandlerContext handlerCtx, CmisPropertyDefinitionType cmisPdefType) {
		super(handlerCtx);
		
		this.cmisPdefType = cmisPdefType;
		this.firstTimeDeploy = false;
	}
	
	public final void preProcessSDFPropertyDefinition() {
		String id = cmisPdefType.getLocalName();
		String propDispName = cmisPdefType.getDisplayName();
		String propDesc = cmisPdefType.getDescription();
		EnumCardinality card = cmisPdefType.getCardinality();
		EnumPropertyType propType = cmisPdefType.getPropertyType();
		boolean required = cmisPdefType.isRequired();
		
		DepLog.detail(logger, handlerCtx, "A0109I.DEPLOY_CHK_PROP", 
						this.cmisPdefType.getLocalName(), 
						this.cmisPdefType.getDisplayName());
		
		CaseMgmtLogger.trace(logger, "[Property definition: id/sym-name=" + id + "]");
		CaseMgmtLogger.trace(logger, "Display name: " + propDispName);
		CaseMgmtLogger.trace(logger, "Description: " + propDesc);
		CaseMgmtLogger.trace(logger, "Cardinality: " + card);
		CaseMgmtLogger.trace(logger, "Property type: " + propType);
		CaseMgmtLogger.trace(logger, "Required: " + required);
		
		visitSpecificSDFPropertyDefinition();
		
		CaseMgmtLogger.trace(logger, "[End Property definition: id/sym-name=" + id + "]");
	}
	
	protected void visitSpecificSDFPropertyDefinition() {
		// No-op
	}
	
	public final void deployToObjectStore(UpdatingBatch ub) {
		
		ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

		DepLog.detail(logger, handlerCtx, "A0110I.DEPLOY_PROP",
				this.cmisPdefType.getLocalName(),
				this.cmisPdefType.getDisplayName());
		
		// Check first whether a property with the same name already exists.
		this.pt = findExistingPropertyTemplate();
		String sdfPropId = this.getPropertyId();
		// A null id means reuse only: the existing template must have a compatible data type and
		// is returned unchanged and unqueued. With no template, the property is skipped with
		// A0135E.
		if (sdfPropId == null) {
			if (this.pt != null) {
				this.validateExistingPropertyTemplateCompatible(this.pt);
				return;  // Reuse existing property template
	
			} else {
				// No property ID and no property of that name in the object store
				String sdfPropName = getPropertySymbolicName();
				throw ContinuableStepException.createContinuableStepException( 
					DeploymentContinuationLevel.NEXT_PROPERTY,
					"A0135E.REUSE_PROPERTY_NOT_FOUND", sdfPropName);
			}
		}
		
		if (pt == null) {
			createPropertyTemplateInstance();
		} else {
			// An id is given and a template exists: the ids must match, ignoring case; otherwise
			// A0136E skips this property.
			String existingPropId = this.pt.get_Id().toString();
			if (!sdfPropId.equalsIgnoreCase(existingPropId)) {
				// The property ID doesn't match the one of the existing template
				String sdfPropName = getPropertySymbolicName();
				throw ContinuableStepException.createContinuableStepException(
						DeploymentContinuationLevel.NEXT_PROPERTY,
						"A0136E.REDEPLOY_PROPERTY_UNMATCH_IDS", sdfPropName);
			} else {
				// Validate cardinality is compatible with the existing pt
				// 1. Single value property convert to list type
				// 2. List type property convert to single value property 
				EnumCardinality sdfCard = this.cmisPdefType.getCardinality();
				Cardinality ceCard = this.pt.get_Cardinality();
							
				if (sdfCard == EnumCardinality.MULTI &&
					ceCard != Cardinality.LIST && ceCard != Cardinality.ENUM) {
					
					throw ContinuableStepException.createContinuableStepException(
							DeploymentContinuationLevel.NEXT_PROPERTY,
							"A0222E.REDEPLOY_INCOMPATIBLE_CARDINALITY", 
							getPropertySymbolicName());
					
				} else if (sdfCard == EnumCardinality.SINGLE && ceCard != Cardinality.SINGLE) {
					throw ContinuableStepException.createContinuableStepException(
							DeploymentContinuationLevel.NEXT_PROPERTY,
							"A0222E.REDEPLOY_INCOMPATIBLE_CARDINALITY", 
							getPropertySymbolicName());		
				}
			}
		}

		setTemplateBaseProps();
		setTemplateSpecificProps();

		// Only queues the save; failures surface later through processBatchItem.
		batchItemHandle = ub.add(this.pt, null);
		
		PCH.increaseRPCMeterValue(TargetObjectStoreCallCache.getInstance(handlerCtx.getTargetObjectStore()).getSymbolicName(), "Deployment", handlerCtx.getSolutionName(), "Deployed Property Templates", 1L);
		
		String usageType = "PropertyTemplateHandler.deployToObjectStore()";
		perfLogger.log(50, usageType);  // Check point 50
		perfLogger.logCPU(usageType);
	}

	/**
	 * Converts a failed batch item into a NEXT_PROPERTY exception carrying the symbolic name and
	 * the engine's localized message.
	 */
	public void processBatchItem() {
		
		if (batchItemHandle != null && batchItemHandle.hasException() ) {
			EngineRuntimeException e = batchItemHandle.getException();
			throw ContinuableStepException.createContinuableStepException(
					DeploymentContinuationLevel.NEXT_PROPERTY,
					"A0242E.SAVE_PROPERTY_TEMPLATE_EXCEPTION", e, 
					new Object[]{getPropertySymbolicName(), e.getLocalizedMessage()});
		}
	}

	private String getPropertySymbolicName() {
		return this.cmisPdefType.getLocalName();
	}

	/**
	 * Returns null when validateGUID rejects the SDF id, which deployToObjectStore treats as no
	 * id.
	 */
	protected String getPropertyId() {
		String guid = validateGUID(this.cmisPdefType.getId());
		return guid;
	}

	/**
	 * Searches ChoiceList rows by exact DisplayName and fetches the full list by the first row's
	 * Id. It returns null when nothing matches; if several lists share the name, only one is used.
	 */
	protected final ChoiceList findChoiceList(String choiceListName, ObjectStore targetOS) {

		ChoiceList existedChoiceList = null;
		// Quotes in the name are doubled so they stay inside the string literal
		String escapedName = choiceListName == null ? null : choiceListName.replace("'", "''");
		String sQry = "SELECT [DisplayName], [Id] FROM [ChoiceList] Where [DisplayName] = '" + escapedName + "'";

		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setQueryString(sQry);

		SearchScope search = new SearchScope(targetOS);
		RepositoryRowSet set = search.fetchRows(sqlObject, null, null, false);

		Iterator resultIter = set.iterator();
		if (resultIter.hasNext())
		{
			RepositoryRow row = (RepositoryRow) resultIter.next();
			Properties subsProps = row.getProperties();
			Id clId = subsProps.getIdValue("Id");
			existedChoiceList = Factory.ChoiceList.fetchInstance(targetOS, clId, null);
		}

		return existedChoiceList;
	}

	/**
	 * Find an existing PT for the sdf property.
	 */
	protected final PropertyTemplate findExistingPropertyTemplate() {

		// Only names passing nameContainsSymbolicCharacters are fetched. Others log an error and
		// return null, which callers treat as not found.
		ObjectStore objStore = this.handlerCtx.getTargetObjectStore().getFetchlessCEObject();
		PropertyTemplate foundPt = null;
		String symName = this.getPropertySymbolicName();

		if (PropertyTemplateHandler.nameContainsSymbolicCharacters(symName)) {
			foundPt = CEObject.fetchPropertyTemplate(objStore, symName);

		} else {
			CaseMgmtLogger.error(logger, "Invalid symbolic name for property template: " + symName);
		}

		return foundPt;
	}

	/**
	 * Verify that the name string contains at least one alphabetic
	* character, digit or underscore character and no spaces.
	*/
	protected static boolean nameContainsSymbolicCharacters(String name) {
		// Needs just one matching character anywhere, plus no space. For example, "my-prop"
		// passes, "a b" fails because of the space, and "--" fails because it has no matching
		// character.
		Pattern alphaNumPattern = Pattern.compile ("[A-Za-z0-9_]");
		Matcher m = alphaNumPattern.matcher (name);
		boolean bvalue = m.find();
		bvalue = bvalue && (name.indexOf (" ") < 0);

		return bvalue;
	}

	/**
	 * Verify if found property template from database is compatible with solution file.
	 */
	private void validateExistingPropertyTemplateCompatible(PropertyTemplate pt) {
		// Only six CE data types are checked, each against one SDF type; any other template type
		// always passes. For example, a LONG template with an SDF DECIMAL type fails with A0047E,
		// reported under the display name.
		if (pt != null) {
			TypeID p8TypeId = pt.get_DataType();
			EnumPropertyType propType = this.cmisPdefType.getPropertyType();
			boolean bCompatible = true;
			
			// Detect incompatible datatypes
			if (p8TypeId == TypeID.BOOLEAN && propType != EnumPropertyType.BOOLEAN) {
				bCompatible = false;
			} else if (p8TypeId == TypeID.DATE && propType != EnumPropertyType.DATETIME) {
				bCompatible = false;
			} else if (p8TypeId == TypeID.GUID && propType != EnumPropertyType.ID) {
				bCompatible = false;
			} else if (p8TypeId == TypeID.LONG && propType != EnumPropertyType.INTEGER) {
				bCompatible = false;
			} else if (p8TypeId == TypeID.STRING && propType != EnumPropertyType.STRING) {
				bCompatible = false;
			} else if (p8TypeId == TypeID.DOUBLE && propType != EnumPropertyType.DECIMAL) {
				bCompatible = false;
			}
			if (!bCompatible) {
				String propName = this.cmisPdefType.getDisplayName();
				throw ContinuableStepException.createContinuableStepException(
						DeploymentContinuationLevel.NEXT_PROPERTY,
						"A0047E.INCOMPATIBLE_PROPERTY_TYPE", propName);
			}
			CaseMgmtLogger.trace(logger, "Found existing property template and it is compatible");
		}
	}

	/**
	 * Must assign pt before setTemplateBaseProps runs.
	 */
	protected abstract void createPropertyTemplateInstance();
	
	protected void setTemplateBaseProps() {
		// first time deploy, init some template properties
		if (this.firstTimeDeploy) {
			// Symbolic name, cardinality and persistence are written only on first deploy;
			// redeploys leave them as stored.
			String symName = getPropertySymbolicName();
			EnumCardinality card = this.cmisPdefType.getCardinality();
			
			if (PropertyTemplateHandler.nameContainsSymbolicCharacters (symName)) {
				pt.set_SymbolicName (symName);
			}
			
			// MULTI becomes a LIST that allows duplicate elements; any other SDF cardinality
			// becomes SINGLE.
			if (card == EnumCardinality.MULTI) {
				pt.set_Cardinality (Cardinality.LIST);
				pt.set_RequiresUniqueElements (false);
			} else {
				pt.set_Cardinality (Cardinality.SINGLE);
			}
			
			pt.set_PersistenceType(PropertyPersistence.OWN_COLUMN);
		}
		
		String propDispName = this.cmisPdefType.getDisplayName();
		LocalizedStringList lsl = null;
		// Any runtime exception from the getter is treated like a missing list, so a fresh list is
		// built below.
		try {
			lsl = pt.get_DisplayNames();
		} catch (RuntimeException e) {  // ignore and create a new LSL
		}
		
		if (lsl != null) { // If lsl exists, then deploys delta diff display name
			
			LocalizedString lsFromSolution = buildLocalizedStringEntry(propDispName);
			boolean foundExistingLocalizedString = false;
			
			Iterator<LocalizedString> it = lsl.iterator();
			while (it.hasNext()) {
	            LocalizedString ls = it.next();
				String ln = ls.get_LocaleName();
				String lnFromSolution = lsFromSolution.get_LocaleName();
				
				// Only the entry in the solution string's locale is touched. It is replaced when
				// its text differs case-sensitively, and other locales stay. The break stops
				// iteration right after the list is modified.
				if (lnFromSolution.equalsIgnoreCase (ln) ) { 
					foundExistingLocalizedString = true;
					
					String lt = ls.get_LocalizedText();
					String ltFromSolution = lsFromSolution.get_LocalizedText();
					
					if (!ltFromSolution.equals (lt) ) {
						lsl.remove (ls);
						lsl.add (buildLocalizedStringEntry(propDispName));
						pt.set_DisplayNames(lsl);
					}
					break;
				}
			}
			
			if (!foundExistingLocalizedString) {	
				lsl.add (buildLocalizedStringEntry(propDispName));
				pt.set_DisplayNames (lsl);
			}
		} else {	// no LSL, create a new LSL
			lsl = Factory.LocalizedString.createList();
			lsl.add (buildLocalizedStringEntry(propDispName));
			pt.set_DisplayNames (lsl);
		}
			
		// Check for null and empty
		String propDesc = this.cmisPdefType.getDescription();
		// A null or empty description leaves the template's descriptive texts as they are; the
		// merge below follows the display-name rules.
		if (propDesc != null && !propDesc.isEmpty()) {
			
				lsl = null;
				try {
					lsl = pt.get_DescriptiveTexts();
				}catch (RuntimeException e) {  // ignore and create a new LSL
				}
				
				if (lsl != null) {

					LocalizedString lsFromSolution = buildLocalizedStringEntry(propDesc);
					boolean foundExistingLocalizedString = false;
					
					Iterator<LocalizedString> it = lsl.iterator();
					while (it.hasNext()) {
						LocalizedString ls = it.next();
						String ln  = ls.get_LocaleName();
						String lnFromSolution = lsFromSolution.get_LocaleName();
						
						if (lnFromSolution.equalsIgnoreCase (ln)) {
							foundExistingLocalizedString = true;
							
							String lt = ls.get_LocalizedText();
							String ltFromSolution = lsFromSolution.get_LocalizedText();
							
							if (!ltFromSolution.equals (lt)) {
								lsl.remove (ls);
								lsl.add (buildLocalizedStringEntry(propDesc));
								pt.set_DescriptiveTexts (lsl);
							}
							break;
						}
					}
					
					if (!foundExistingLocalizedString) {
						lsl.add (buildLocalizedStringEntry(propDesc));
						pt.set_DescriptiveTexts (lsl);
					}
				} else {  // no LSL, create a new LSL
					lsl = Factory.LocalizedString.createList();
					lsl.add (buildLocalizedStringEntry(propDesc));
					pt.set_DescriptiveTexts (lsl);
				}
		}
		
		Boolean bVal = null;
		bVal = hiddenAttributeExists(this.cmisPdefType);

		// As for definitions, hidden is written only when the SDF carries the attribute.
		if(bVal != null) {
			pt.set_IsHidden(bVal);
		}
	}
	
	protected void setTemplateSpecificProps() {
		// No-op
	}
	
	public abstract boolean hasDefaultValue();
}
