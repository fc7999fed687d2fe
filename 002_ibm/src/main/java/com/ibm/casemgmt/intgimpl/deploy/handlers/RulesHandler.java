/*
 * Deploys the business rules of one case type. labelVersions first collects, from the source rules
 * folder, the released and non-empty version of each rule document into labeledRules, keyed by its
 * reference name. deploy then runs deployRules, which fills a CmAcmRuleDeploymentEvent with
 * solution, locale, property and directory details. Only when rules were collected is the event
 * raised on the case type folder, after which the case properties XSD is saved and each rule id is
 * written into the case configuration. labelVersions must therefore run before deploy, or no rules
 * are sent.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.StringList;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.CustomEvent;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;
import com.ibm.acm.rules.shared.SolutionDataProcessor;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.CaseTypeFolder;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;

/**
 * Main deployment handler for the processing necessary to deploy the "Rules" aspects of a deployed solution.
 *
 */
public final class RulesHandler extends SolutionDeploymentHandler {

    /**
     * Uses the same logger name as the base handler.
     */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    // -----------------------
    // Instance Attributes
    // -----------------------

    private final SolutionType solutionType;
    private final CaseTypeType caseType;

    /**
     * Maps reference name to the id of the released rule version; a later document with the same
     * reference name replaces an earlier one.
     */
    private Map<String, Id> labeledRules = new HashMap<String, Id>();

    public RulesHandler(final CaseDeploymentHandlerContext handlerCtx, final SolutionType solutionType, CaseTypeType caseType) {
        super(handlerCtx);
        this.solutionType = solutionType;
        this.caseType = caseType;
    }

	public void labelVersions() {
		Folder rulesFolder = getRulesFolder();
		// A missing rules folder leaves labeledRules empty, so deployRules raises nothing.
		if (rulesFolder != null) {
			// iterate through folder contents to get the released versions
	        DocumentSet docSet = rulesFolder.get_ContainedDocuments();
	        Iterator i = docSet.iterator();
	        while (i.hasNext()) {
	        	Document d = (Document)i.next();
	        	// Only the released version is labelled; documents with none are skipped.
	        	Document releasedVersion = (Document)d.get_ReleasedVersion();
	        	if (releasedVersion != null) {
		        	Double size = releasedVersion.get_ContentSize();
		        	// Released versions with no content size or a size of zero are skipped.
		        	if (size != null && size > 0) {
		        		labelRule(releasedVersion);
		        	}
	        	}
	        }
		}        
	}
	
    /**
     * Any failure in deployRules, checked or not, is rethrown as a continuable step exception that
     * lets deployment go on with the next step.
     */
    public void deploy() {
		try {
			deployRules();
		}
		catch (Exception e) {
			throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP, "A0624E.RULES_DEPLOYMENT_EXCEPTION",
			                                                              e,
			                                                              e.getLocalizedMessage()
			        );
		}
    }
    
    public void deployRules() throws Exception{
        DepLog.detail(logger, handlerCtx, "A0625I.DEPLOY_RULES", handlerCtx.getSolutionName());
		// The constructor accepts only a CaseDeploymentHandlerContext, so these casts of
		// handlerCtx always succeed.
		String locale = ((CaseDeploymentHandlerContext)handlerCtx).getRulesPersistanceLocale();
        String solutionPrefix = ((CaseDeploymentHandlerContext)handlerCtx).getSolutionPrefix();
        // The event names the source object store, while it is created in the target object store.
        String dosId = handlerCtx.getSourceObjectStore().getObjectStoreIdentity();
        ObjectStore os = handlerCtx.getTargetObjectStore().getFetchlessCEObject();
        String casetypeName = ((CaseDeploymentHandlerContext)handlerCtx).getCaseTypeName();
        CustomEvent deployRuleEvent = Factory.CustomEvent.createInstance(os, "CmAcmRuleDeploymentEvent");
        StringList caseTypePropertyList = getCaseTypePropertyList();

        deployRuleEvent.getProperties().putValue("CmAcmObjectStoreName", dosId);
        deployRuleEvent.getProperties().putValue("CmAcmSolutionPrefix", solutionPrefix);
        deployRuleEvent.getProperties().putValue("CmAcmLocale", locale);
        deployRuleEvent.getProperties().putValue("CmAcmPropertyNameList", caseTypePropertyList);
        deployRuleEvent.getProperties().putValue("CmAcmCaseTypeName", casetypeName);
        // May be null when the deployed solution folder lacks the shared directory property.
        deployRuleEvent.getProperties().putValue("CmAcmSharedDirectory", getRuleREDirectory());
        
        if (!labeledRules.isEmpty()) {
	        IdList rulesIdList = Factory.IdList.createList();
	        Iterator<String> i = labeledRules.keySet().iterator();
	        while (i.hasNext()) {
	        	String referenceName = i.next();
	        	Id ruleId = labeledRules.get(referenceName);
	        	rulesIdList.add(ruleId);
	        }
	        deployRuleEvent.getProperties().putValue("CmAcmRuleIdList", rulesIdList);
	        
	        int deploymentSequenceNumber = handlerCtx.getDeploymentSequenceNumber();
	        CaseTypeFolder caseTypeFolder = ((CaseDeploymentHandlerContext)handlerCtx).getCaseTypeFolder();
	        String caseTypeXSD =getCaseTypeXSD(locale, casetypeName);
	        // The sequence number read from the context serves as the XSD version, both in the
	        // event and in updateXSD.
	        deployRuleEvent.getProperties().putValue("CmAcmCaseTypeXSDVersionNumber", deploymentSequenceNumber);
	        deployRuleEvent.getProperties().putValue("CmAcmCaseTypeXSD", caseTypeXSD);
	        
	        // The finally block saves the XSD and rule ids even if raising the event fails; the
	        // failure still propagates to deploy.
	        try {
	        	caseTypeFolder.raiseEvent(deployRuleEvent);
	        }
	        finally {
	        	// save the case properties schema
	        	caseTypeFolder.updateXSD(caseTypeXSD, deploymentSequenceNumber, caseTypePropertyList);

				// update case configuration with the rule ids
		        CaseConfiguration caseConfig = ((CaseDeploymentHandlerContext)handlerCtx).getCaseConfiguration();
		        // Reuses the iterator variable for a second pass over the same keys.
		        i = labeledRules.keySet().iterator();
		        while (i.hasNext()) {
		        	String referenceName = i.next();
		        	Id ruleId = labeledRules.get(referenceName);
		        	caseConfig.setRuleId(referenceName, ruleId);
		        }
			}
        }
        
    } 

    /**
     * Small helper to get a reference to the <em>/IBM Case Manager/Solutions/&lt;SolutionName&gt;/Rules/&lt;caseTypeName&gt;</em> folder if it exists in the source object store
     * @return folder reference, or null if it does not exist.
     */
    private Folder getRulesFolder() {
        // Rules are read from the source object store, not the target.
        ObjectStore os = handlerCtx.getSourceObjectStore().getFetchlessCEObject();
        String rulesFolderPath = new StringBuilder().append("/IBM Case Manager/Solutions/")
                .append(handlerCtx.getSolutionName()).append("/")
                .append("Rules").append("/")
				.append(((CaseDeploymentHandlerContext)handlerCtx).getCaseTypeName()).toString();

		// Example: solution "S" and case type "T" give the path /IBM Case
		// Manager/Solutions/S/Rules/T. Only an object-not-found error maps to null; any other
		// engine error is rethrown.
		try {
			Folder rulesFolder = Factory.Folder.fetchInstance(os, rulesFolderPath, null);
			return rulesFolder;
		}
		catch(EngineRuntimeException e) {
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				return null;
			}
			else {
				throw e;
			}
		}
	}

	private void labelRule(Document doc) {
		Id ruleId = doc.get_Id();
        // The CmAcmReferenceName property is the map key, and it is also the key later passed to
        // CaseConfiguration.setRuleId.
        String referenceName = doc.getProperties().getStringValue("CmAcmReferenceName");
        labeledRules.put(referenceName, ruleId);		
	}

	/**
	 * Names are added in the order of the case type's property definitions.
	 */
	private StringList getCaseTypePropertyList() {
        StringList result = Factory.StringList.createList();
		List<CmisPropertyDefinitionType> propDefinitionList = caseType.getCaseProperties().getPropertyDefinition();
		for (int i=0; i<propDefinitionList.size(); i++) {
			CmisPropertyDefinitionType propDef = propDefinitionList.get(i);
			result.add(propDef.getLocalName());
		}
		return result;
	}
	
    private String getCaseTypeXSD(String locale, String casetypeName) throws Exception {
    	Locale localeObj = null;
    	// A locale string such as "fr" becomes new Locale("fr"); null falls back to the JVM
    	// default locale.
    	if (locale != null)
    		localeObj = new Locale(locale);
    	else
    		localeObj = Locale.getDefault();
    	return new SolutionDataProcessor(solutionType, localeObj).getCasePropertiesSchema(casetypeName);
    }
    
    private String getRuleREDirectory() {
        // Fetches the deployed solution folder on each call and returns null when the property is
        // absent.
        Folder deployedSolutionFolder = handlerCtx.getSolutionFolderReference().fetchCEObject();
        if (deployedSolutionFolder.getProperties().isPropertyPresent("CmAcmSharedDirectory")) {
            return deployedSolutionFolder.getProperties().getStringValue("CmAcmSharedDirectory");
        }
        return null;
    }
    
}
