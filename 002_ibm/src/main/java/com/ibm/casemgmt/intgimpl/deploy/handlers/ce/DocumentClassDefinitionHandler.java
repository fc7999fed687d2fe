/*
 * Deploys a CMIS document type from the solution definition as a document class definition, with
 * behaviour that branches on the target object store's integration type. preProcessSDFDocumentType
 * must run first: it records the effective symbolic name (the type's local name), validates the
 * CM8 item type and stores its id when integrating with CM8, and pre-checks the property
 * definitions. deployToObjectStore passes the effective name, id, display name, description and
 * parent id to the inherited deploy overload. getClassDefinition reuses an existing class with
 * that symbolic name, or creates a subclass of the CM8 proxy document class, of the named parent
 * class, or of the root Document class.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.constants.FilteredPropertyType;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.intgimpl.ExternalHostHelper;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDocumentDefinitionType;

/**
 * Handler for Document class definition.
 */
public final class DocumentClassDefinitionHandler extends CEClassDefinitionHandler{

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    
    private final CmisTypeDocumentDefinitionType cmisDocDefType;    
    /**
     * Set by getClassDefinition: the local name for CM8, an empty string otherwise. It is null
     * until then, which getExternalType rejects.
     */
    private String externalType;
    /**
     * Null until preProcessSDFDocumentType runs; getEffectiveSymbolicName throws while it is
     * unset.
     */
    private String effectiveSymbolicName;
    /**
     * Zero means the id is unset, or that CM8 reported the item type as invalid. It stays zero for
     * non-CM8 targets, where getEffectiveId always throws.
     */
    private int effectiveId = 0;

    public DocumentClassDefinitionHandler(CEClassDefinitionHandlerContext handlerCtx, CmisTypeDocumentDefinitionType cmisDocDefType){
        super(handlerCtx);
        this.cmisDocDefType = cmisDocDefType;
    }
    
    public void preProcessSDFDocumentType(){
        // Some Logging...
        DepLog.detail(logger, handlerCtx, "A0111I.DEPLOY_CHK_DOC_TYPE", cmisDocDefType.getLocalName(), cmisDocDefType.getDisplayName());
        
        TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(handlerCtx.getTargetObjectStore());
        IntegrationType integrationType = targetOSCache.getIntegrationType();

        // Both branches use the local name as the symbolic name; only CM8 also records an item
        // type id.
        if (integrationType == IntegrationType.CM8) {
        	effectiveId = validateCM8ItemType (cmisDocDefType);
        	effectiveSymbolicName = cmisDocDefType.getLocalName();
        } else {
        	effectiveSymbolicName = cmisDocDefType.getLocalName();
        }
                
        List<CmisPropertyDefinitionType> cmisPdefTypeList = cmisDocDefType.getPropertyDefinition();
        if (cmisPdefTypeList!=null){
            //These calls cause all prop name/type information to be checked pre-emptively.
            preProcessSDFPropertyDefinitions(cmisPdefTypeList);
        }
        
    }
    
    public String getEffectiveSymbolicName(){
        if (effectiveSymbolicName == null) 
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        return effectiveSymbolicName;
    }

    public String getEffectiveId(){
      if (effectiveId == 0) 
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
      // For example, an item type id of 42 is returned as "42".
      return Integer.toString(effectiveId);
    }

    // Returns the CM8 item type id for the document type, or 0 if it is not a valid item type.
    protected int validateCM8ItemType (CmisTypeDocumentDefinitionType docType)
    {
		int itemTypeId = 0;
	    try {
	    	CaseMgmtContextInstanceBridge ctxBridge = ApiBridge.getCaseMgmtContextInstanceBridge(CaseMgmtContext.get());
			// An LTPA token is forwarded only when an authentication context is specified;
			// otherwise the helper receives null.
			String ltpaToken = null;
			if (ctxBridge.isAuthenticationContextSpecified()) {
			  ltpaToken = ctxBridge.getAuthenticationContext().getAuthentication().getLtpaToken2();
			}
			ExternalHostHelper ex = ExternalHostHelper.createExternalHostHelper(handlerCtx.getTargetObjectStore(), 
				      IntegrationType.CM8,ltpaToken);
			// A zero result is not an error here. It is only logged as invalid and returned, so
			// later getEffectiveId calls throw.
			itemTypeId = ex.isValidCM8ItemType(docType.getLocalName());
			logger.info("validateCM8ItemType: " + ((itemTypeId != 0)? "valid" : "invalid"));
	    } catch (Exception e) {
	    	// Any exception from the context lookup or the CM8 check is rewrapped as A0312E naming
	    	// CM8 and the document type.
	    	throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0312E.EXTERNAL_TYPE_VALIDATION_ERROR",
				  e,
				  new Object[]{IntegrationType.CM8.stringValue(), cmisDocDefType.getLocalName()});
	    }
	    return itemTypeId;
    }

    
    
    /**
     * Returns the class to deploy. An existing class is checked against the guid, marked as
     * redeploying and returned unchanged. With no existing class, CM8 rejects a guid, and P8
     * rejects a missing guid. CM8 then subclasses the proxy document class under a freshly
     * generated id, while other targets subclass the parent named by superClassSymName using the
     * guid. Continuable failures resume at NEXT_DOC_TYPE.
     */
    protected ClassDefinition getClassDefinition(String guid, String symName, String superClassSymName) {

        logger.info("getClassDefinition superClassSymName:"+superClassSymName); 
          
    	ClassDefinition cd = null;
        // Reset on every call, so getExternalType returns an empty string unless the target is
        // CM8.
        externalType = "";
        
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeType(0, null, Boolean.TRUE, FilteredPropertyType.ANY, null);
        
		TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(handlerCtx.getTargetObjectStore());
        IntegrationType integrationType = targetOSCache.getIntegrationType();
		
        if (integrationType == IntegrationType.CM8)
        {
			externalType = cmisDocDefType.getLocalName();
        }

		// See if we have a CPE data structure for this "symbolic name"...
		cd = fetchOptionalClassDefinition(symName, pf);
		if (cd != null)
		{
		   // Fail if re-using a symbolic name with a different define guid
		   if ( guid!=null )
		   {
	          Id cdId = cd.get_Id();
	          // The existing class's id must equal the solution's guid; both ids appear in the
	          // A0580E message.
	          if ( !cdId.equals(new Id(guid)))
	          {
	        	 throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_DOC_TYPE, 
	                "A0580E.DOCTYPE_ID_MISMATCH",
	                symName,
	                cdId.toString(),
	                guid);
	          }
		   } 
		   setRedeploying(true);
		   DepLog.detail(logger, handlerCtx, "A0194I.REUSE_DOCCLASS", symName);
		   return cd;
		}
		// Reached only when no class exists, so a CM8 guid here would mean reusing a type that is
		// not present.
		if (integrationType == IntegrationType.CM8 && guid != null)
		{
			// Oops, you can't re-use document types in CM8
			throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_DOC_TYPE, 
	            "A0311E.INVALID_DOCUMENT_TYPE_FOR_REUSE",
	            integrationType, symName, guid);
		}
		// cd is always null at this point, because any existing class returned above.
		if (guid == null && cd == null && integrationType == IntegrationType.P8)
        {
        	throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_DOC_TYPE, 
                "A0139E.REUSE_DOCTYPE_NOT_FOUND", 
                 symName);
        }

        if (integrationType == IntegrationType.CM8)
        {
        	logger.info("getClassDefinition: retrieving CM8 proxy doc class");  
    		Id id;
        	ObjectStore objStore = handlerCtx.getTargetObjectStore().getFetchlessCEObject();
    		ClassDefinition cm8CD = (ClassDefinition)objStore.fetchObject("DocumentClassDefinition", "CmAcmCM8ProxyDocument", null);
    		// The CM8 proxy subclass gets a new random id, because on CM8 this path is reached
    		// only with a null guid.
    		id = Id.createId();
    		logger.info("getClassDefinition: creating CM8 proxy doc subclass " + symName + ", ID=" + id.toString() +
        		    ", DisplayName=" + cmisDocDefType.getDisplayName() + ", SDF original LocalName=" + cmisDocDefType.getLocalName());  
       		cd = cm8CD.createSubclass(id);
        }
        else if ( !superClassSymName.equalsIgnoreCase("_Document")) {
        	Id id;
        	ObjectStore objStore = handlerCtx.getTargetObjectStore().getFetchlessCEObject();
        	ClassDefinition docCD = Factory.ClassDefinition.fetchInstance(objStore, superClassSymName, null);
        	logger.info("fetched superClassSymName:"+docCD);
        	if(docCD != null){
          		id = new Id(guid);
          		cd = docCD.createSubclass(id);
            	logger.info("created subclass:"+cd);
        	}
    	} else {
        	// A parent of "_Document" maps to the root Document class.
        	ClassDefinition docCD = findManditoryRootClassDefinition("Document");
    		Id id;
            id = new Id(guid);
       		cd = docCD.createSubclass(id);      		
    	}
           
        // Only newly created classes get the symbolic name set here; reused classes returned
        // earlier unchanged.
        cd.set_SymbolicName(symName);        
        
        return cd;
    }
    
    public String getExternalType()
    {
       if (externalType == null) 
          throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
       return externalType;
    }
    
    protected DeploymentContinuationLevel getDeploymentContinuationLevel(){
        return DeploymentContinuationLevel.NEXT_DOC_TYPE;
    }
    
    protected void preSaveProcessing(ClassDefinition cd){
        // No additional processing for document classes.
    }
    
    public void deployToObjectStore(UpdatingBatch ub) {

        //Performance Counting...
        ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();

        // Throws if preProcessSDFDocumentType has not run, so no deployment starts without a
        // resolved name.
        String symName = getEffectiveSymbolicName();
        
        DepLog.detail(logger, handlerCtx, "A0112I.DEPLOY_DOC_TYPE",symName, cmisDocDefType.getDisplayName());

        String docTypeGUID = validateGUID(cmisDocDefType.getId());
        String dispName = cmisDocDefType.getDisplayName();
        String description =  cmisDocDefType.getDescription();
        // The CMIS parent id is used as the superclass symbolic name that getClassDefinition
        // compares with "_Document".
        String superClassSymName = cmisDocDefType.getParentId();

        try{
            deployToObjectStore(docTypeGUID, symName, dispName, description, superClassSymName, ub);
        }catch (EngineRuntimeException ceEx){
            // Engine errors are rewrapped as A0025E naming the document type; the performance
            // logging below is then skipped.
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0025E.DOCTYPE_DEPLOY_FAILED", ceEx, new Object[]{symName});
        }
        
        //Performance Counting...
        String usageType = "DocumentClassDefinitionHandler.deployToObjectStore()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);

    }

    public CmisTypeDocumentDefinitionType getCmisDocDefType() {
		return cmisDocDefType;
	}

	public void processBatchItem(){
        // The batch item is keyed by the effective symbolic name, so this also requires the
        // pre-processing step.
        processBatchItem(getEffectiveSymbolicName());
    }
    
}
