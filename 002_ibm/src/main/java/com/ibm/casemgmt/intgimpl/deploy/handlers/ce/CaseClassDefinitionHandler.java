/*
 * Deploys a case type from the solution definition as a subclass of the CmAcmCaseFolder class
 * definition in the target object store. preProcessSDFCaseType logs the case type and pre-checks
 * its case property definitions. deployToObjectStore passes the type's id, name, display name and
 * description to the inherited deploy overload. getClassDefinition and preSaveProcessing are the
 * overrides that fetch or create the class and link its CmAcmCaseTypeFolder property through the
 * shared Context.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.admin.PropertyDefinitionString;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.FilteredPropertyType;
import com.filenet.api.core.Factory;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.PropertyDefinitionsType;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;

/**
 * Handler for Case Type definition.
 */
public final class CaseClassDefinitionHandler extends CEClassDefinitionHandler{
    
    /**
     * Case type element from the solution definition; the source of the name, id, display name,
     * description and case properties used by every method here.
     */
    private final CaseTypeType sdfCaseType;
    
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    
    public CaseClassDefinitionHandler(Context caseHandlerCtx, CaseTypeType ctt){
        super(caseHandlerCtx);
        sdfCaseType = ctt;
    }
    
    public void preProcessSDFCaseType(){

        // Some output to the log showing we looked at the document...
        DepLog.detail(logger, handlerCtx, "A0126I.DEPLOY_CHK_SDF", sdfCaseType.getName(), sdfCaseType.getDisplayName());

        // A case type without a case properties element skips the property pre-check entirely.
        PropertyDefinitionsType pdefsType = sdfCaseType.getCaseProperties();
        if (pdefsType != null){
            List<CmisPropertyDefinitionType> cmisPdefTypeList = pdefsType.getPropertyDefinition();
            preProcessSDFPropertyDefinitions(cmisPdefTypeList);
        }
    }
    
    /**
     * Reuses the class with this symbolic name or creates a new CmAcmCaseFolder subclass. A null
     * guid is rejected before any fetch. An existing class must carry the same id as the guid, and
     * a match marks the handler as redeploying. In both cases the class's external data URI
     * default is set before it is returned.
     */
    protected ClassDefinition getClassDefinition(String guid, String symName, String superClassSymName) {

        // Reuse of a case type without an id is not allowed
        if (guid == null)
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP, 
                    "A0137E.REUSE_CASETYPE_NOT_ALLOWED", symName);
        
        PropertyFilter pf = new PropertyFilter();
        // One filter covering properties of any type, used both for the lookup by symbolic name
        // and for fetching the CmAcmCaseFolder parent.
        pf.addIncludeType(0, null, Boolean.TRUE, FilteredPropertyType.ANY, null);
        
        // See if we have a CPE data structure for this "symbolic name"...
        ClassDefinition cd = fetchOptionalClassDefinition(symName, pf);
        
        Id sdfId = null;
        // An empty guid leaves sdfId null. A new subclass then gets null as its id, and an
        // existing class skips the id comparison.
        if (guid != null && guid.length() > 0) sdfId = new Id(guid);
        
        if (cd == null){
            // need to create a subclass of a CE obj:
            ClassDefinition folderCD = Factory.ClassDefinition.fetchInstance(
            		getCaseClassDefinitionHandlerContext().getTargetObjectStore().getFetchlessCEObject(), "CmAcmCaseFolder", pf);
            cd = folderCD.createSubclass(sdfId);
            cd.set_SymbolicName(symName);
        }else {
            // We have the object already; the id from the SDF must match it
            if (sdfId != null){
                Id cdId = cd.get_Id();
                if (!sdfId.equals(cdId))
                   throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP, 
                            "A0138E.REDEPLOY_CASETYPE_UNMATCH_IDS", symName);
            }
        	// Reached for an existing class whose id matched, or when no id was given.
        	setRedeploying(true);
        }
        
        // Runs for both new and existing classes, so a redeploy also picks up the current
        // connection's URI.
        this.setExternalDataURI(cd);        
        
        return cd;
    }
    
    public boolean caseClassDefinitionAlreadyExist() {
        PropertyFilter pf = new PropertyFilter();
        // Only the Id property is requested, because only whether the class exists matters here.
        pf.addIncludeProperty(0, null, Boolean.FALSE, "Id", null);
        
        return fetchOptionalClassDefinition(sdfCaseType.getName(), pf) != null;
    }
    
    public void deployToObjectStore(UpdatingBatch ub){

        //Performance Counting...
        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
        
        DepLog.detail(logger, handlerCtx, "A0114I.DEPLOY_CASE_TYPE",
        		sdfCaseType.getName(), sdfCaseType.getDisplayName());

        String ctSymbolicName = sdfCaseType.getName();
        String ctId = validateGUID(sdfCaseType.getId());
        String dispName = sdfCaseType.getDisplayName();
        String description = sdfCaseType.getDescription();
        
        try{
            // No superclass name is passed, since getClassDefinition always derives case types
            // from CmAcmCaseFolder.
            deployToObjectStore(ctId, ctSymbolicName, dispName, description, null, ub);
        }catch (EngineRuntimeException ceEx){
            // Engine errors are rewrapped as A0633E naming the case type; the performance logging
            // below is then skipped.
            throw ApiBridge.getCaseMgmtExceptionClassBridge()
            		.createException("A0633E.CASE_TYPE_DEPLOY_FAILED", ceEx, new Object[]{ctSymbolicName});
        }
        
        //Performance Counting...
        String usageType = "CaseClassDefinitionHandler.deployToObjectStore()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);

    }
    
    public void processBatchItem(){
        processBatchItem(sdfCaseType.getName());
    }

    private Context getCaseClassDefinitionHandlerContext() {
    	// The constructor only accepts a Context, so this cast holds.
    	return (Context)getCEClassDefinitionHandlerContext();
    }
    
    private void setCaseFolderProp(ClassDefinition ctCD){
        PropertyDefinitionList pdefList = ctCD.get_PropertyDefinitions();
        // The case class's CmAcmCaseTypeFolder property is object-valued; the context receives it
        // to associate with the case class.
        PropertyDefinitionObject caseTypePropDef = (PropertyDefinitionObject)findRequiredPropertyDefinition(pdefList, 
                "CmAcmCaseTypeFolder");
        getCaseClassDefinitionHandlerContext().associateWithCaseClass(caseTypePropDef);
    }
    
    /**
     * Continuable failures in this handler resume at NEXT_ANY_STEP, the same level used by the
     * exceptions thrown in getClassDefinition.
     */
    protected DeploymentContinuationLevel getDeploymentContinuationLevel(){
        return DeploymentContinuationLevel.NEXT_ANY_STEP;
    }
    
    public interface Context extends CEClassDefinitionHandler.CEClassDefinitionHandlerContext{
        
        public void associateWithCaseClass(PropertyDefinitionObject caseTypeFolderRefProp);
        
		public String getSolutionPrefix();

    }

    protected void preSaveProcessing(ClassDefinition cd){
        setCaseFolderProp(cd);
        
    }
    
    private void setExternalDataURI(ClassDefinition cd){    
        // The URI is looked up per solution prefix, so the handler context must also implement
        // Context.
        String externalDataURI = handlerCtx.getUnmodifiableConnectionDefinition().getExternalDataURI(
        		((Context)handlerCtx).getSolutionPrefix());
        
    	// An empty URI becomes null, so the property default is cleared rather than set to an
    	// empty string.
    	if (externalDataURI != null && externalDataURI.equalsIgnoreCase("")){
    		// the default external data provider
    		externalDataURI = null;
    	}
        
        PropertyDefinitionList pdefList = cd.get_PropertyDefinitions();
        PropertyDefinitionString externalDataPropDef = (PropertyDefinitionString) findRequiredPropertyDefinition(pdefList,
                "CmAcmExternalDataURI");
        // Stored as the default value of CmAcmExternalDataURI on the case class, not on any
        // existing instance.
        externalDataPropDef.set_PropertyDefaultString(externalDataURI);
    }

}
