/*
 * Deploys one case type from the solution definition by creating one sub-handler per concern and
 * running each phase of each sub-handler as a DeploymentStep, all sharing a single inner context.
 * The public phases depend on each other in order: labelVersions creates the XPDL, views, rules
 * and task-type handlers; preProcessSDFCaseType creates the rest and reuses those; prePEDeploy
 * initializes the case type folder and configuration; collectWorkflows and postPEDeploy follow.
 * Sub-handlers write into caseConfigurationScratchpad through the context. Each phase after
 * prePEDeploy's initialization then persists that scratchpad to caseTypeFolder: a normal write on
 * success, or a best-effort write that swallows errors on failure.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentStep;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.CaseClassDefinitionHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.CaseStructureHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.DynamicTaskHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.InitiatingDocTypeHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.TaskTypesHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.PropertyTemplateHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.pe.CaseTypeXPDLHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.pe.WorkflowCollector;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.CaseTypeFolder;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumHashTimePattern;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TasksType;

import filenet.vw.api.VWSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;

public final class CaseTypeHandler extends SolutionDeploymentHandler
{
    
    /**
     * The log category is the API package name, not this class, so these messages are grouped with
     * the rest of that category.
     */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    
    /**
     * Separator between the case type name and the number placeholder in the case identifier
     * format.
     */
    private static final String DASH = "-";
    
    // time interval between CaseType Update function calls during deployment
    private static final long CASE_UPDATE_INTERVAL = 1000 * 10;
    
    /**
     * Solution-definition case type being deployed; this handler reads it directly and passes it
     * to most sub-handlers.
     */
    private final CaseTypeType sdfCaseType;
    
    /**
     * One context shared by every sub-handler and step; as an inner class it reads this handler's
     * fields directly, so the scratchpad and folder become visible to sub-handlers as soon as
     * initialization assigns them.
     */
    private final CaseSubHandlerContextImpl caseSubHandlerContext = new CaseSubHandlerContextImpl();
    /**
     * Null until initializeCaseTypeDeployment builds it, so sub-handlers that read the
     * configuration through the context see null before prePEDeploy.
     */
    private CaseConfiguration caseConfigurationScratchpad;
    
    /**
     * Created in preProcessSDFCaseType; initializeCaseTypeDeployment later asks it whether the
     * case class already exists.
     */
    private CaseClassDefinitionHandler caseClassDefHdlr;
    
    private ViewTypeHandler viewTypeHandler;
    private CaseTypeXPDLHandler xpdlHandler;
    /**
     * Null until initializeCaseTypeDeployment succeeds; it also marks whether initialization ran
     * and whether a deployment update may be written.
     */
    private CaseTypeFolder caseTypeFolder;
    private InitiatingDocTypeHandler initDocTypeHandler;
    private CaseStructureHandler caseStructureHandler;
    private TaskTypesHandler taskTypesHandler;
    private CasePagesHandler casePageHandler;
    /**
     * Time of the last write, in milliseconds since the epoch; 0 means none yet, which lets the
     * throttled update write at once.
     */
    private long lastCaseUpdateTime;
    private DynamicTaskHandler dynamicTaskHandler;
    private CaseViewsHandler caseViewsHandler;
    private RulesHandler rulesHandler;
    
    
        /**
     * constructor
     * @param handlerCtx
     * @param ctt
     */
    public CaseTypeHandler(final Context handlerCtx, final CaseTypeType ctt)
    {
    	// The parameter is typed Context, which is what lets getCaseTypeContext cast handlerCtx
    	// back without a check.
    	super(handlerCtx);
        this.sdfCaseType = ctt;
        
    }

    /**
     * The cast succeeds because the constructor accepts only a Context.
     */
    private Context getCaseTypeContext() {
        return (Context)this.handlerCtx;
    }
    

    /**
     * Pre-deployment step that labels the versions of the workflows in the XPDL, the case views,
     * the rules and the task types of this case type.
     */
    public void labelVersions() {
        
        // The handlers created in this method are reused by later phases, so it must run first:
        // xpdlHandler is used again by preProcessSDFCaseType and collectWorkflows.
        this.xpdlHandler = new CaseTypeXPDLHandler(this.caseSubHandlerContext, this.sdfCaseType);
        DeploymentStep step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
                xpdlHandler.labelVersions();
            }
        };
        step.carryOutStep();
        
        this.caseViewsHandler = new CaseViewsHandler(this.caseSubHandlerContext, this.sdfCaseType);
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
                caseViewsHandler.labelVersions();
            }
        };
        step.carryOutStep();
        
        // The rules handler also needs the solution type from the outer context; it is used again
        // in postPEDeploy.
        this.rulesHandler = new RulesHandler(this.caseSubHandlerContext, getCaseTypeContext().getSolutionType(), this.sdfCaseType);
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
                rulesHandler.labelVersions();
            }
        };
        step.carryOutStep();
        

        // The task types handler is built only from the tasks section of the case type. It is
        // reused for pre-processing, both PE phases and batch processing.
        TasksType actsType = this.sdfCaseType.getTasks();
        this.taskTypesHandler = new TaskTypesHandler(this.caseSubHandlerContext, actsType);
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
                taskTypesHandler.labelVersions();
            }
        };
        step.carryOutStep();
    }
    
    
    //**************************************************************************************************************
    //
    // Pre-Deployment of the Configuration Data part (Responsibility of CaseTypeHandler)
    //
    //**************************************************************************************************************
    
    public void preProcessSDFCaseType() {

        // The name is read once for the trace; the detail log below reads it again.
        String ctName = this.sdfCaseType .getName();
        CaseMgmtLogger.trace(logger,"Case Type name: "+ctName);
        
        DepLog.detail(logger, this.handlerCtx, "A0113I.DEPLOY_CHK_CASE_TYPE", this.sdfCaseType.getName());
        
        // Created before the other handlers; its deployToObjectStore and processBatchItem calls
        // come later.
        this.caseClassDefHdlr = new CaseClassDefinitionHandler(this.caseSubHandlerContext, this.sdfCaseType);
        DeploymentStep step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
                caseClassDefHdlr.preProcessSDFCaseType();
            }
        };
        step.carryOutStep();

        // Relies on xpdlHandler having been created by labelVersions; without that call this step
        // would dereference null.
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
                xpdlHandler.preProcessSDF();
            }
        };
        step.carryOutStep();

        this.viewTypeHandler = new ViewTypeHandler(this.caseSubHandlerContext, this.sdfCaseType);
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
                viewTypeHandler.preProcessSDFCaseType();
            }
        };
        step.carryOutStep();

        this.initDocTypeHandler = new InitiatingDocTypeHandler(this.caseSubHandlerContext, this.sdfCaseType);
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
            	initDocTypeHandler.preProcessSDFCaseType();
            }
        };
        step.carryOutStep();

        this.caseStructureHandler = new CaseStructureHandler(this.caseSubHandlerContext, this.sdfCaseType);
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
            	caseStructureHandler.preProcessSDFCaseType();
            }
        };
        step.carryOutStep();

        
        // Reuses the task types handler created in labelVersions.
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
            	taskTypesHandler.preProcessSDF();
            }
        };
        step.carryOutStep();

        
        this.casePageHandler = new CasePagesHandler(this.caseSubHandlerContext, this.sdfCaseType);
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
            	casePageHandler.preProcessSDFCaseType();
            }
        };
        step.carryOutStep();
        
        
        // Kept in a field for the prePEDeploy step and processBatchItemPrePEDeploy.
        this.dynamicTaskHandler = new DynamicTaskHandler(this.caseSubHandlerContext, this.sdfCaseType);
        
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
            	dynamicTaskHandler.preProcessSDF();
            }
        };
        step.carryOutStep();
        
        // Reads the default data view name into the views handler; it is written to the
        // configuration later, when the views are deployed in prePEDeploy.
        step = new DeploymentStep(this.caseSubHandlerContext) {
            protected void doStepWork() {
            	caseViewsHandler.preProcessSDF();
            }
        };
        step.carryOutStep();

        
    }

    //**************************************************************************************************************
    //
    // Pre-Process-Engine-Deployment
    //
    //**************************************************************************************************************
    
        /**
     * Pre-deployment before the Process-engine part of the deployment.
     * 
     * @param ub
     */
        public void prePEDeploy(UpdatingBatch ub)
        {        
        	ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
        	DepLog.detail(logger, this.handlerCtx, "A0114I.DEPLOY_CASE_TYPE", this.sdfCaseType.getName());
            
            // Runs before the try, so a failure here skips the finally update; on success the
            // scratchpad and folder exist before any step writes the configuration or fetches the
            // case structure folder.
            this.initializeCaseTypeDeployment();
            
            // Separates the success path, where an update error propagates, from the failure path,
            // where the finally block makes a best-effort update that cannot replace the original
            // exception.
            boolean completed = false;
            
            try
            {            
                
                // Case Property Template Deployed Here 
                DeploymentStep step = new DeploymentStep(this.caseSubHandlerContext) {
                    protected void doStepWork() {
                        caseClassDefHdlr.deployToObjectStore(ub);
                    }
                };
                step.carryOutStep();
            
                step = new DeploymentStep(this.caseSubHandlerContext) {
                    protected void doStepWork() {
                        initDocTypeHandler.deployToObjectStore(ub);
                    }
                };
                step.carryOutStep();
            
        
                step = new DeploymentStep(this.caseSubHandlerContext) {
                    protected void doStepWork() {
                        caseStructureHandler.deployToObjectStore();
                    } 
                };
                step.carryOutStep();
        
               // The view and page handlers write into the scratchpad only; the changes reach the
               // folder when updateCaseTypeDeployment runs below.
               step = new DeploymentStep(this.caseSubHandlerContext) {
                    protected void doStepWork() {                    
                    	viewTypeHandler.saveToCaseConfiguration();
                    }
                };
                step.carryOutStep();
       
                step = new DeploymentStep(this.caseSubHandlerContext) {
                    protected void doStepWork() {                    
                         casePageHandler.saveToCaseConfiguration();
                    }
                };
                step.carryOutStep();
       
                
             
                step = new DeploymentStep(this.caseSubHandlerContext) {
                    protected void doStepWork() {      
                   	taskTypesHandler.prePEDeploy(ub);
                    }
                };
                step.carryOutStep();
        
                step = new DeploymentStep(this.caseSubHandlerContext) {
                    protected void doStepWork() {                    
                    	dynamicTaskHandler.prePEDeploy(ub);
                    }
                };
                step.carryOutStep();
 
                
                step = new DeploymentStep(this.caseSubHandlerContext) {
                    protected void doStepWork() {                    
                    	caseViewsHandler.deploy();
                    }
                };
                step.carryOutStep();
                		
                // Runs after all steps; a missing title property template throws a continuable
                // exception at NEXT_CASE_TYPE, and the finally block still saves what was
                // deployed.
                this.validateCaseTitleProperty();
               
                // If this write throws, completed stays false, so the finally block tries once
                // more through the safe update before the exception propagates.
                this.updateCaseTypeDeployment();
                completed = true;
            }
            finally
            {
                // Attempt to update the case type deployment on error, ignore any 
                //exceptions that may occur. Note: complete success is handled above
                //and an exception from updateCaseTypeDeployment will be propagated
                //back to the caller.
                if(!completed)
                    this.safeUpdateCaseTypeDeployment();
            }
         
            // Placed after the finally block, so performance is logged only when the method
            // returns normally.
            final String usageType = "CaseTypeHandler.prePEDeploy()";
    		perfLogger.log(50, usageType);
            perfLogger.logCPU(usageType);
       
        }


    //**************************************************************************************************************
    //
    // The workflow collector is populated by the Workflow Processing and then 
    // used by other Handlers during the subsequent PE-Deployment phase of deployment 
    // as well as in the PostPEDeploy stage of deployment
    //
    //**************************************************************************************************************

    public void collectWorkflows(WorkflowCollector collector) {
         boolean completed = false;
         try {
        	 // The collector is captured by the anonymous step.
        	 final WorkflowCollector collectorParam = collector;
            DeploymentStep step = new DeploymentStep(this.caseSubHandlerContext) {
                protected void doStepWork() {                    
                	xpdlHandler.collectWorkflows(collectorParam);
                }
            };
            step.carryOutStep();
            // Persists whatever the XPDL handler recorded in the scratchpad while collecting
            // workflows; it throws if prePEDeploy has not initialized the folder.
            this.updateCaseTypeDeployment();
            completed = true;
        }
        finally {
            if (!completed) { 
                this.safeUpdateCaseTypeDeployment();
            }
        }
    }
    
    

    //**************************************************************************************************************
    //
    // PostPEDeploy Stage in deployment after the workflow phase.
    //
    //**************************************************************************************************************

  
    
    /**
     * Post-deployment after the Process-engine part of the deployment.
     * 
     * @param ub
     */
    
    public void postPEDeploy(UpdatingBatch ub) {
    	
    	ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
        boolean completed = false;                
        try {
            // The batch is captured by the anonymous step.
            final UpdatingBatch ubParam = ub;
        
            DeploymentStep step = new DeploymentStep(this.caseSubHandlerContext) {
       
                protected void doStepWork() {           
                     // Task types are post-processed before the rules are deployed.
                     taskTypesHandler.postPEDeploy(ubParam);
                }
            };
            step.carryOutStep();
           
            
            step = new DeploymentStep(this.caseSubHandlerContext) {
                protected void doStepWork() {                    
                	rulesHandler.deploy();
                }
            };
            step.carryOutStep();
          
            // Same success and failure split as prePEDeploy: an error here propagates, and the
            // finally block retries once with errors swallowed.
            this.updateCaseTypeDeployment();
            completed = true;
       
        } finally {            
            if (!completed) { 
                this.safeUpdateCaseTypeDeployment();
            }
             // Inside the finally block, so unlike prePEDeploy this phase logs performance on
             // failure too.
             final String usageType = "CaseTypeHandler.postPEDeploy()";
             perfLogger.log(50, usageType);
             perfLogger.logCPU(usageType);
        }
        
     }
    
    //**************************************************************************************************************
    //
    // Internal Methods for Case Processing
    //
    //**************************************************************************************************************

    
	/**
	 * This method carries out the following tasks: 
	 * - Initialize a new CaseConfiguration object. 
	 * - Create or retrieve the CaseTypeRootFolder, if it doesn't exist already. 
	 * - Create a new CaseConfiguration and inherit the redeployment state from the current 
	 * CaseConfiguration into the new one. 
	 * - Inherit the default Instance Folder structure (hash-time-pattern). 
	 * - Initialize the following attributes: 
	 *   ICMNameFormat # {number}, 
	 *   ICMIdentifierFormat # {casetypename}-{number}, 
	 *   ICMCaseTitlePropertyName # Name of the Title Property,  
	 *   ICMAllowExternalDocumentTypes # 'false' when undefined in the case type.
	 * - Deploy the container folder for the case instances
     */
    private void initializeCaseTypeDeployment() {
    	
    	ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
    	
        // Only the first call does the work; later calls keep the existing folder and scratchpad
        // and only log performance.
        if (this.caseTypeFolder == null) {

            final String caseTypeName = this.sdfCaseType.getName();
                    
            // A missing case type folder together with an existing case class definition is a
            // conflict, so the case type is skipped at NEXT_CASE_TYPE. When the folder exists,
            // this is a redeployment and the check is skipped.
            if (CaseTypeFolder.caseTypeFolderAlreadyExists(this.handlerCtx.getTargetObjectStore(), 
                    									   this.handlerCtx.getSolutionName(), 
                                                           caseTypeName)==false) {
            
                // Dereferences caseClassDefHdlr, so preProcessSDFCaseType must have run before
                // prePEDeploy.
                if (this.caseClassDefHdlr.caseClassDefinitionAlreadyExist()) {
                    throw ContinuableStepException.createContinuableStepException(
                        						DeploymentContinuationLevel.NEXT_CASE_TYPE,
                        						"A0144E.CASE_TYPE_ALREADY_EXISTS", caseTypeName);
                }
            }
            
            CaseTypeFolder ctFolder = CaseTypeFolder.initializeNewOrFetchExisting(
                						this.handlerCtx.getTargetObjectStore(), 
                						this.handlerCtx.getSolutionName(), 
                                        caseTypeName);
            
            // The new configuration starts empty except for the redeployment state copied from the
            // stored one; every other attribute is set from the definition below.
            CaseConfiguration currentCaseConfig = ctFolder.getCaseConfiguration();
            CaseConfiguration caseConfig = new CaseConfiguration();
            caseConfig.carryForwardRedeploymentState(currentCaseConfig);
            
            // This is taking the default value of the Instance structure from EnumHashTimePattern
            EnumHashTimePattern htp = this.sdfCaseType.getHashTimePattern();
            
            // 1 = YYYY_MM, 2 = YYYY_MM_DD, 3 = YYYY_MM_DD_HH
            int instanceStruct = 3;
            
            if (htp != null) {
                if (EnumHashTimePattern.YYYY_MM == htp){
                    instanceStruct = 1;
                }
                else if (EnumHashTimePattern.YYYY_MM_DD == htp) {
                    instanceStruct = 2;                    
                }
                else if (EnumHashTimePattern.YYYY_MM_DD_HH == htp) {
                    instanceStruct = 3;                    
                }
                else {
                	// Any other enum value stops the deployment with a non-continuable exception.
                	throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                			"A0053E.INVALID_HASHTIME_PATTERN", htp.toString());
                }
            }
            
            caseConfig.setInstanceFolderStructure(instanceStruct);
            
          
       

            
            // Case names are just the generated number.
            caseConfig.setNameFormat(	"{number}" );
            
           
            
            // For example, case type Claim gives the identifier format "Claim-{number}".
            String caseTypeNumber = new StringBuilder(caseTypeName)
            										.append(DASH)
            										.append("{number}")
            										.toString();
            
            caseConfig.setIdentifierFormat(caseTypeNumber);

            // May be null when the definition names no title property; validateCaseTitleProperty
            // then skips its check.
            caseConfig.setCaseTitlePropertyName(this.sdfCaseType.getCaseTitle());
            
            // A null flag means the definition omits it, and external documents default to false.
            boolean allowExDocs = 
                (( this.sdfCaseType.isAllowExternalDocuments()!=null) ? this.sdfCaseType.isAllowExternalDocuments().booleanValue() : false );

            caseConfig.setExternalDocumentsSupport(allowExDocs);

            // Box collaboration likewise defaults to false when unset.
            boolean allowBoxCollaboration = ( (this.sdfCaseType.isAllowBoxCollaboration()!=null) ? this.sdfCaseType.isAllowBoxCollaboration().booleanValue() : false );
            caseConfig.setBoxCollaborationSupport(allowBoxCollaboration);
            
            // Unlike the other flags, copying the external document title defaults to true when
            // unset.
            boolean copyExternalDocTitle = 
                (( this.sdfCaseType.isCopyExternalDocumentTitle()!=null) ? this.sdfCaseType.isCopyExternalDocumentTitle().booleanValue() : true );
            
            caseConfig.setCopyExternalDocumentTitle(copyExternalDocTitle);
            
            // Deploy the container folder in which case instance folders will be created
            ctFolder.deployCasesInstanceFolder();
            
            // Assigned only after every step above succeeds, so an exception leaves caseTypeFolder
            // null and the next call repeats the whole initialization.
            this.caseConfigurationScratchpad = caseConfig;
            this.caseTypeFolder = ctFolder;
        }
    	final String usageType = "CaseTypeHandler.initializeCaseTypeDeployment()";
        perfLogger.log(50, usageType);
        perfLogger.logCPU(usageType);
    }

    
    /**
     * Validate that property template identified by this case type's case title property
     * exists.
     */
    private void validateCaseTitleProperty()
    {
        String caseTitlePropertyName = this.sdfCaseType.getCaseTitle();
        if(caseTitlePropertyName != null) 
        {
            // The fetchless object store is only handed to fetchPropertyTemplate, which returns
            // null when no template has that name.
            ObjectStore objStore = this.handlerCtx.getTargetObjectStore().getFetchlessCEObject();
            PropertyTemplate pt = CEObject.fetchPropertyTemplate(objStore, caseTitlePropertyName);
            if(pt == null) 
            {
                throw ContinuableStepException.createContinuableStepException(
                    DeploymentContinuationLevel.NEXT_CASE_TYPE,
                    "A0486E.CASE_TITLE_PROPERTY_TEMPLATE_NOT_FOUND", caseTitlePropertyName, this.sdfCaseType.getName());
            }
        }
    }
    
    
    /**
     * Similar to updateCaseTypeDeployment but throttles the time at which updates occur. This
     * method is used by CaseSubHandlerContextImpl.updateDeployedCaseTypePeriodicallyIfExists.
     */
    private void updateCaseTypeDeploymentAtUpdateIntervalIfExists()
    {
        // Before initialization there is no folder, and this is a no-op rather than the exception
        // that updateCaseTypeDeployment would throw.
        if(this.caseTypeFolder != null)
        {
            long curTime = System.currentTimeMillis();
            // For example, with the last write at 1000 ms and now at 11001 ms the gap is 10001 >
            // 10000, so it writes; a gap of exactly 10000 does not.
            if(this.lastCaseUpdateTime == 0 || ((curTime - this.lastCaseUpdateTime) > CASE_UPDATE_INTERVAL))
                this.updateCaseTypeDeployment();
        }
    }
    
    
    /**
     * Update the CaseTypeFolder with non-persistent deployment information being cached by the
     * handlers and represented in caseConfigurationScratchpad. This allows the handlers to be implemented as separate
     * objects while maintaining a single point for syncronizing access to the case deployment information. 
     */
    private void updateCaseTypeDeployment()
    {
        // An update before initializeCaseTypeDeployment has run fails here; the safe variant turns
        // this into a warning.
        if(this.caseTypeFolder == null)
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0054E.INVALID_NULL_CASETYPE_FOLDER");
        
        long curTime = System.currentTimeMillis();
        // The timestamp is set before the write, so a failed write still restarts the throttle
        // interval.
        this.lastCaseUpdateTime = curTime;

        // Writes the scratchpad, the only place where the handlers' configuration changes reach
        // the stored case type.
        this.caseTypeFolder.updateDeployment(this.caseConfigurationScratchpad);
    }
    
    
    /**
     * "Safely" update the case type deployment i.e. log, but do not propagate any error
     * messages (such as those due to connection loss) encountered while doing this.
     */
    private void safeUpdateCaseTypeDeployment()
    {
        try
        {
            this.updateCaseTypeDeployment();
        }
        catch(Throwable t)
        {
            // Catches Throwable, including Errors, and logs it as a warning so that it never
            // propagates.
            CaseMgmtLogger.warn(logger, t.getLocalizedMessage(), t);
        }
    }
    
    
    //**************************************************************************************************************
    //
    // Methods for Batch Processing
    //
    //**************************************************************************************************************

    
    /**
     * Carry out tasks to complete processing of the batch items submitted before the PE deployment.
     */
    public void processBatchItemPrePEDeploy()
    {
         // Uses handlers created in labelVersions and preProcessSDFCaseType without null checks,
         // so those phases must have run first.
         this.caseClassDefHdlr.processBatchItem();
         this.taskTypesHandler.processBatchItemPrePEDeploy();
         this.dynamicTaskHandler.processBatchItemPrePEDeploy();

    }
    
    public void processBatchItemPostPEDeploy()
    {
        // Only the task types handler has batch work after the PE deployment.
        this.taskTypesHandler.processBatchItemPostPEDeploy();
    	
    }
    
    //**************************************************************************************************************
    //
    // The concrete implementation of the CaseDeploymentHandlerContext interface
    //
    //**************************************************************************************************************

    private class CaseSubHandlerContextImpl extends SubHandlerContextImpl implements CaseDeploymentHandlerContext, 
            													CaseStructureHandler.Context,
            													CaseClassDefinitionHandler.Context {
        
        private  CaseSubHandlerContextImpl()  {
        	super();
        	
        }
        
        ////// Additional Methods Specific to the Case Context Sub Handlers
        
        @Override
        public PropertyTemplateHandler findPropertyTemplateHandler(CmisPropertyDefinitionType cmisPropDefType) {
            
            // Like most context methods, this one delegates to the outer handler's context.
            return getCaseTypeContext().findPropertyTemplateHandler(cmisPropDefType);
        }

        
        /**
         * Returns VWSession
         */
        @Override
        public VWSession getVWSession()
        {
            return getCaseTypeContext().getVWSession();
        }

        
        /**
         * Returns the target object store reference.
         */
        @Override
        public ObjectStoreReference getTargetObjectStore()
        {
            return getCaseTypeContext().getTargetObjectStore();
        }

        /**
         * Returns the target case type name
         */
        @Override
        public String getCaseTypeName()
        {
            // Taken from the definition, so it is available before any folder exists.
            return sdfCaseType.getName();
        }

        @Override
        public CaseConfiguration getCaseConfiguration()
        {
            // Returns null until initializeCaseTypeDeployment has run.
            return caseConfigurationScratchpad;
        }

        
        /**
         * Update the deployed case type periodically (i.e if the caseTypeFolder exists)
         */
        @Override
        public void updateDeployedCaseTypePeriodicallyIfExists()
        {
            // Sub-handlers call this during long work; it writes at most once per update interval
            // and does nothing before initialization.
            updateCaseTypeDeploymentAtUpdateIntervalIfExists();
        }


        /**
         * Update the deployed case type irrespective of the last update time
         */
        @Override
        public void updateDeployedCaseType()
        {
            // Unlike the periodic variant, this throws if the case type folder has not been
            // initialized.
            updateCaseTypeDeployment();
        }


      
        
        /**
         * Creates the case structure sub folder of the case type folder if necessary and returns it.
         */
        @Override
        public Folder createIfNecessaryAndFetchCaseStructureSubFolder()  {
                        
            // Depends on caseTypeFolder, which prePEDeploy initializes before the case structure
            // step runs.
            return caseTypeFolder.createIfNecessaryAndFetchCaseStructureSubFolder();
            
        }
        
       
        @Override
        public void associateWithCaseClass(PropertyDefinitionObject caseTypeFolderPropDef) {
            // Also requires the initialized case type folder.
            CaseTypeHandler.this.caseTypeFolder.associateWithCaseClass(caseTypeFolderPropDef);
        }
        
      
       
        @Override
        public String getSolutionPrefix() {
            return getCaseTypeContext().getSolutionPrefix();
        }
          
        
        @Override
        public String  getRulesPersistanceLocale() {
        	return getCaseTypeContext().getRulesPersistanceLocale();
        }
        
        
        @Override
        public FolderReference getCaseTypeFolderReference() {
        	// Dereferences the folder, so it needs initialization to have run, as
        	// getCaseTypeFolder below does not.
        	return CaseTypeHandler.this.caseTypeFolder.getFolderReference();
        }
        
        @Override
        public CaseTypeFolder getCaseTypeFolder() {
        	// Unlike the reference getter above, this returns null instead of failing before
        	// initialization.
        	return caseTypeFolder;
        }
        
       
    }
    
    
    //**************************************************************************************************************
    //
    // Additional Methods for the Context Interface
    //
    //**************************************************************************************************************

    
    public interface Context extends DeploymentHandlerContext 
    {
        /**
         * Find the appropriate property template handler for a single-valued or multi-valued
         * CMIS property definition <code>cmisPropDefType</code>.
         * @param cmisPropDefType the CMIS property definition type
         * @return the appropriate property template handler
         */
        PropertyTemplateHandler findPropertyTemplateHandler(CmisPropertyDefinitionType cmisPropDefType);
        
        /**
         * Exposed to sub-handlers through the inner context.
         */
        String getSolutionPrefix();
        
        String  getRulesPersistanceLocale();
                
        /**
         * Passed to the rules handler in labelVersions.
         */
        SolutionType getSolutionType();
    }




   
}
