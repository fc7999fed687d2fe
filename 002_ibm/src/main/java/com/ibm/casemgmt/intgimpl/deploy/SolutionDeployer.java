package com.ibm.casemgmt.intgimpl.deploy;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.TerminationCallback;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.ConnectionDefinitionCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.OneBPMContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.PagesHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.RootSolutionHandler;
import com.ibm.casemgmt.intgimpl.designos.ConnectionDefinitionDocument;
import com.ibm.casemgmt.intgimpl.jaxb.JAXBSingleton;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.SolutionDeploymentFolder;
import com.ibm.casemgmt.onebpm.OneBPMConnectionInfo;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;

import filenet.vw.api.VWSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deployer for a Solution.
 * 
 * <p>
 *   Errors raised during the deployment are logged to the deployment log and
 *   cause the solution deployment to be marked as failed.
 * </p>
 */
public final class SolutionDeployer
{
    /** Logger */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    
    // TODO: MAKE THIS CONFIGURABLE.
    private static final long SOLUTION_UPDATE_INTERVAL = 10000; // 10 seconds.
    
    private final ObjectStoreReference designOS; 
    private final String connectionDefName; 
    
    private final Id solutionDefinitionVSID;
    private final SolutionDeploymentFolder.ActivitiesManager solutionManager;
    private final ObjectStoreReference targetOS;
    private final TerminationCallback terminationCallback;
    
    private final String rulesPersistanceLocale;
    
    private SolutionType solutionType;
    private Id sdfDocumentId;
    private String solutionName;
    
    private OneBPMContext oneBPMContext; // non-null if one-bpm otherwise null.
    
    private DeploymentLogger deploymentLogger;
    private SolutionConfiguration solutionConfigurationScratchpad;
    /**
     * Milliseconds of the last pushed update. It stays 0 until the first one, so the first
     * interval check always updates.
     */
    private long lastSolutionUpdateTime;
    
    private RootSolutionHandler rootHandler;
    
    /*
     * SolutionConfiguration fields:
     * 
     * (*) solutionLocksId, solutionSaveSequenceNumber, solutionDeployedVersion:  
     *               are all fetched/set from within SolutionDeployer.
     */
    
    private Integer saveSequenceNumber = null;
    /**
     * This stays null until a handler asks for the deployment sequence number.
     */
    private Integer deploySequenceNumber = null;
    private Id solutionLocksId = null;
    
    
    /**
     * Constructor.
     * 
     * @param designOS the ObjectStoreReference to the design object store where the
     *          CMDesignDocs folder (with the SDF Document et al.) is; it is assumed
     *          that the connection definition designated below is accessible.
     * @param connectionDef the name of the connection definition used to address the
     *          Content Platform Engine in the design object store
     * @param sdfDocumentId the Id of the SDF solution definition, this Id may not
     *      point to the latest version of the SDF
     * @param versionSeriesId The Id of the VersionSeries for the sdfDocumentId.
     * @param solutionType the SolutionType read from the solution document that sdfDocumentId 
     *      identifies - this may not have been freshly read for the purpose of this particular 
     *      solution deployment
     * @param targetOS an ObjectStoreReference, using the same connection definition as for the
     *   design object store, for the target object store
     * @param solutionManager the ActivitiesManager managing the solution (the SolutionConfiguration
     *   is accessed from this)
     * @param rulesPersistanceLocale For setting the Persistence Configuration entries in rules.
     * @param terminationCallback The TerminationCallback parameter. This parameter will be
     *      checked for an early termination request at regular points during the deployment.
     */
    public SolutionDeployer(
            ObjectStoreReference designOS, 
            String connectionDef, 
            Id sdfDocumentId, 
            Id versionSeriesId,
            SolutionType solutionType,
            ObjectStoreReference targetOS,  
            SolutionDeploymentFolder.ActivitiesManager solutionManager,
            String rulesPersistanceLocale,
            TerminationCallback terminationCallback)
    {
        this.designOS = designOS; 
        this.connectionDefName = connectionDef; 
        
        this.sdfDocumentId = sdfDocumentId;
        this.solutionDefinitionVSID = versionSeriesId;
        this.solutionType = solutionType;
        this.targetOS = targetOS; 
        this.solutionManager = solutionManager;
        this.rulesPersistanceLocale = rulesPersistanceLocale;
        this.terminationCallback = terminationCallback;

    } // constructor
    
    
    /**
     * Process a Publish task.
     */
    public void deploy() 
    {
    	TemporaryLogFilePairWriter tempLogFilePairWriter = null;
        try {
	        // The same scratchpad object is handed to the handlers, pushed at intervals by
	        // updateSolutionDeployment, and passed to complete or fail at the end.
	        solutionConfigurationScratchpad = solutionManager.getSolutionConfiguration();
	        solutionName = this.solutionType.getName();
	        CaseMgmtLogger.trace(logger, "Solution name: " + solutionName);
	        
	        // A BPM context is built only when the SDF carries BPM integration info. Otherwise
	        // oneBPMContext stays null, and handlers that require it get A0525E.
	        if (solutionType.getOneBPMIntegrationInfo() != null) {
	        	final String appAcronym = solutionType.getOneBPMIntegrationInfo().getProcessApplicationAcronym();
	        	final String appName = solutionType.getOneBPMIntegrationInfo().getProcessApplicationName();
	        	final String snapshotName = solutionType.getOneBPMIntegrationInfo().getSnapshotAcronym();
	        	final String snapshotId = solutionType.getOneBPMIntegrationInfo().getSnapshotId();
	        	
	        	OneBPMConnectionInfo connectionInfo = null;
	        	try {
	        		TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(targetOS);
	        		connectionInfo =  targetOSCache.getOneBPMConnectionInfo();
	        	} catch(CaseMgmtException cme) {
	        		// Any CaseMgmtException from the lookup is replaced by a precondition failure,
	        		// and the original exception is not carried along.
	        		throw ApiBridge.getCaseMgmtExceptionClassBridge()
	        			.createException(
	        				"A0496W.IBM_BPM_INTEGRATION_DATA_NOT_FOUND", 
	        				ErrorCategory.PRECONDITION_FAILED,
	        				new Object[0]);
	        	}
	        	
	        	this.oneBPMContext = new OneBPMContext(connectionInfo, appName, appAcronym, snapshotName, snapshotId);
	        }
	        
	        // Create a file writer to write the deployment log at the end.
			tempLogFilePairWriter = TemporaryLogFilePairWriter.initializeTemporaryFilesAndFetchInstance();
			// The deployment logger is created only after the BPM connection lookup. A failure
			// before this point reaches the catch block with no deployment logger, so it is
			// written only to the server log.
			deploymentLogger = new DeploymentLogger(tempLogFilePairWriter);
	        
	        // This context-object represents the calling environment of each
	        //   Handler within this deployer.
	        SubHandlerContextImpl subHandlerContext = new SubHandlerContextImpl();
            // rootHandler has to be assigned before any handler calls
            // lookupEffectiveDocumentTypeSymbolicName. Until then that lookup throws A0087E.
            rootHandler = new RootSolutionHandler(
                                        subHandlerContext,
                                        solutionType,
                                        this.rulesPersistanceLocale);
            
            PagesHandler pagesHandler = new PagesHandler(subHandlerContext);

            DepLog.detail(logger, subHandlerContext, "A0107I.DEPLOY_BEGIN", solutionName);
            
            
            ////////
            // Make this robust against changes to artifacts while labelling.
            ////////
            saveSequenceNumber = getSaveSequenceNumber();
            // Labelling repeats until one full pass of both handlers ends with the Solution Locks
            // save sequence number unchanged. Each pass re-reads that number, and a change reloads
            // the SDF before the next pass, so the number of passes has no fixed bound.
            do {
            	// In every pass, pages are labelled before the root solution.
            	pagesHandler.labelVersions();
            	rootHandler.labelVersions();
            	
            	// If someone updated artifact(s) while we were labeling them
            	// re-reload the solution and labels again.
            } while (checkIfSaveSequenceNumberHasChangedAndReloadSolutionIfNecessary());
            
            // Pre-processing and validation run once, only after the labelling loop has ended.
            rootHandler.preProcessSDFSolutionType();
            rootHandler.validate();
            
            // Deploy the pages
            pagesHandler.deploy();
            
            // Deployment order is pages, then the root solution, then the pages post-deploy step.
            // The resource check-in below comes after all three.
            rootHandler.deploy();

            pagesHandler.postDeploy();
            
            // After rules, can update page resources.
            checkInPagesAndViewResources();
            
            // -1 is stored when the Solution Locks object has no save sequence number, since
            // getSaveSequenceNumber maps an absent property to -1.
            solutionConfigurationScratchpad.setSolutionSaveSequenceNumber(
                    saveSequenceNumber != null ? saveSequenceNumber.intValue() : -1);
            // solutionLocksId was set by the last getSaveSequenceNumber call, so it names the
            // Solution Locks object of this solution.
            solutionConfigurationScratchpad.setSolutionLocksId(solutionLocksId.toString());
            solutionConfigurationScratchpad.setSolutionDeployedVersion(this.solutionType.getProductVersion());
            
            // deploySequenceNumber stays null unless a handler called getDeploymentSequenceNumber.
            // Only in that case is the incremented value recorded with the solution manager.
            if(deploySequenceNumber != null){
            	subHandlerContext.setDeploymentSequenceNumber(deploySequenceNumber.intValue());
            }

            DepLog.detail(logger, subHandlerContext, "A0108I.DEPLOY_END", solutionName);
            
            // An early termination requested during the last steps still fails the deployment.
            // This call throws into the catch block before any completion state is set.
            terminationCallback.checkEarlyTermination();
            
            // Close the deployment log
            tempLogFilePairWriter.close();
            
            // Set solution state
            if (!deploymentLogger.areAnyErrorsLogged() && !deploymentLogger.areAnyWarningsLogged())
            {
                solutionManager.complete(solutionConfigurationScratchpad, tempLogFilePairWriter);
            }
            else if (!deploymentLogger.areAnyErrorsLogged() && deploymentLogger.areAnyWarningsLogged())
            {
            	solutionManager.completeWithWarnings(solutionConfigurationScratchpad, tempLogFilePairWriter);
            }
            else
            {
            	solutionManager.fail(solutionConfigurationScratchpad, tempLogFilePairWriter);
            }

        } catch(Throwable t) {
            
            // A ContinuableStepException that reaches this point was not handled by any step. It
            // gets an extra warning naming its continuation level, then fails the deployment like
            // any other Throwable.
            if(t instanceof ContinuableStepException){
                ContinuableStepException cse = (ContinuableStepException)t;
                CaseMgmtException cme = ApiBridge.getCaseMgmtExceptionClassBridge()
                       .createException("A0284W.CONTINUABLE_DEPLOYMENT_ERROR_NOT_HANDLED", cse.getContinuationLevel());
                CaseMgmtLogger.warn(logger, cme.getLocalizedMessage(), cse);
            }
            
            // Write errors to the deployment log
            if (deploymentLogger != null)
            {
                // deploymentLogger is built from the writer, so the writer is non-null whenever
                // this branch runs.
                try 
                {
                    deploymentLogger.error(logger, t.getLocalizedMessage(), t);
                    tempLogFilePairWriter.close();
                }
                catch(Throwable t2)
                {
                    CaseMgmtLogger.warn(logger, t2.getLocalizedMessage(), t2);
                }
            }
            
            try 
            {
                // fail is attempted even when setup did not get far, so the scratchpad and the
                // writer may still be null here.
                solutionManager.fail(solutionConfigurationScratchpad, tempLogFilePairWriter);
            }
            catch(Throwable t2) 
            {
                CaseMgmtLogger.warn(logger, t2.getLocalizedMessage(), t2);
                
                try
                {
                    // Attempt to update failed status by refreshing actual value
                    solutionManager.refresh();
                    solutionManager.fail(solutionConfigurationScratchpad, tempLogFilePairWriter);
                }
                catch(Throwable t3)
                {
                    // Ignore
                    CaseMgmtLogger.warn(logger, t3.getLocalizedMessage(), t3);
                }
            }
        } finally {
        	// clear runs after complete or fail on every path. Those calls must therefore be
        	// finished with the writer's files before they return.
        	if(tempLogFilePairWriter != null){
        		try{
        			tempLogFilePairWriter.clear();
        		} catch(Throwable t){
                	CaseMgmtLogger.warn(logger, t.getLocalizedMessage(), t);
        		}
        	}
        }
    }

    
    /**
     * Check to see if this deployment should terminate early (not block, just check):
     *  if so the termination callback will throw an exception and we'll be stopped.
     * Otherwise:
     * see whether this thread must now update the solution (because of a 10 second interval)
     *  and, if so, do so.
     */
    private void checkDeploymentShouldStopAndUpdateAtInterval()
    {        
        terminationCallback.checkEarlyTermination();

        long curTime = System.currentTimeMillis();

        // Zero means no update has happened yet in this deployment. The interval test is strict:
        // after an update at 1000 ms, a call at 11000 ms does not update and a call at 11001 ms
        // does.
        if (lastSolutionUpdateTime == 0 || // first time, update regardless
            (curTime - lastSolutionUpdateTime) > SOLUTION_UPDATE_INTERVAL)
        {
            updateSolutionDeployment();
        }

    } // checkDeploymentShouldStopAndUpdateAtInterval
    
    
    /**
     * update the solution with the current deployment information. if there is
     * any error, throw an error to cause the solution to be set to failed and
     * abort this solution deployment.
     */
    private void updateSolutionDeployment() {
        long curTime = System.currentTimeMillis();
        
        // set this before calling the solution manager in case the call also 
        //   produces an exception, so we don't try again soon after running
        //   the inevitable clean-up logic (or spin infinitely) 
        lastSolutionUpdateTime = curTime;
        
        // Any exception from update goes straight to the caller and is not handled here.
        solutionManager.update(solutionConfigurationScratchpad);
    }
    
    
    /** @return saveSequenceNumber from the Solution Locks object */
    private int getSaveSequenceNumber()
    {
    	// The path depends on solutionName, so this must not run before deploy has set it. For a
    	// solution named Claims, the path is /IBM Case Manager/Solutions/Claims/Solution Locks in
    	// the design object store.
    	String solutionLocksPath = "/IBM Case Manager/Solutions/" + solutionName + "/" + "Solution Locks";
    	
    	CustomObject solutionLocks = Factory.CustomObject.fetchInstance( 
                designOS.getFetchlessCEObject(),
                solutionLocksPath,
                null);
    	
    	// Every call also records the locks object's Id, which is used for the final configuration
    	// update.
    	solutionLocksId = solutionLocks.get_Id();
    	
    	Integer number = solutionLocks.getProperties().getInteger32Value(
    	        "CmAcmSaveSequenceNumber");
    	
    	return number != null ? number : -1;
    }
    
    
    /** 
     *  - Fetch current saveSequenceNumber. 
     *  - If current SQN is different: 
     *     - Update the value we will check for. 
     *     - reload this class's "solutionType" to allow the deployment 
     *       to become robust against changes made during labelling.
     * 
     *  @return true if the SQN has changed (!)*/
    private boolean checkIfSaveSequenceNumberHasChangedAndReloadSolutionIfNecessary()
    {
    	// Fetch the current SQN from the Solution Locks object.
    	int currentSaveSequenceNumber = getSaveSequenceNumber();
    	// saveSequenceNumber is always set before this is called, by the read that comes before
    	// the labelling loop, so the unboxing never sees null. Any difference counts, including a
    	// lower number, and the new value becomes the one later passes compare against.
    	if (currentSaveSequenceNumber != saveSequenceNumber.intValue())
    	{
    		// Update what we're watching for
    	    saveSequenceNumber = currentSaveSequenceNumber;
    	  
	        Helper helper = new Helper(designOS, solutionDefinitionVSID);
	        this.solutionType = helper.getSolutionType();
	        // The SDF Id is replaced together with the SolutionType, so getSDFVersionId in the
	        // handler context names the document the reloaded SolutionType was parsed from.
	        this.sdfDocumentId = helper.getSDFDoc().get_Id();
	        
	        return true;
    	}
    	else
    	{
    	    return false;
    	}
    }
    

    /**
	 * Go get the latest PageResources.zip and ViewResources.zip documents in the
	 * Solution Deployment folder of the target object store, and the nls/Resources.js in
	 * the Solution folder in the design object store then checkin the content.
	 * Exception handling, reporting and logging are left to the caller.
	 */
	private void checkInPagesAndViewResources()
	{
		String targetOsName = this.targetOS.fetchCEObject().get_SymbolicName();
		String tmpFolderPath = System.getProperty("java.io.tmpdir");

		// The prefix comes from the current solutionType, which may have been reloaded during
		// labelling.
		String prefix = this.solutionType.getPrefix();

		String solutionFolderPath = "/IBM Case Manager/Solution Deployments/" + solutionName;
		Folder solutionFolder = Factory.Folder.fetchInstance(this.targetOS.getFetchlessCEObject(), solutionFolderPath, null);
		
		// Phase 1 - Update PageResources.zip
		// Get the file
		String pagesDeploymentFolderPath = tmpFolderPath + File.separator + "pages" + File.separator + targetOsName + File.separator + prefix;
		// The zip is looked for under the temporary directory, the target object store name and
		// the solution prefix. With tmpdir /tmp, store TOS, prefix ABC and solution Claims, the
		// path is /tmp/pages/TOS/ABC/Claims.zip.
		String pageZipFilePath = pagesDeploymentFolderPath + File.separator + solutionName + ".zip";
		File pageZipFile = new File(pageZipFilePath);

		// Each phase is skipped entirely when its local file does not exist.
		if (pageZipFile.exists()) {			
			Document pageResource = null; // Get document, create if doesn't exist
			String zipPath = "/IBM Case Manager/Solution Deployments/" + solutionName + "/" + "PageResources.zip"; // Note: zip document
			try {
				pageResource = Factory.Document.fetchInstance(this.targetOS.getFetchlessCEObject(), zipPath, null);
			} catch (EngineRuntimeException ere) {
				// Only a not-found error leads to creating the document. Any other engine error
				// ends the check-in and reaches the caller.
				if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
					throw ere;
				}
			}

			if (pageResource == null) {
				// Create the document and the relation for the document in the Solution Deployment Folder
				pageResource = Factory.Document.createInstance(this.targetOS.getFetchlessCEObject(), "Document");
				pageResource.getProperties().putValue("DocumentTitle", "PageResources.zip");

				ReferentialContainmentRelationship rcr = solutionFolder.file(pageResource, AutoUniqueName.NOT_AUTO_UNIQUE, "PageResources.zip", DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);

				// The document is saved before its containment relationship, which refers to it.
				pageResource.save(RefreshMode.REFRESH); // They both must be saved
				rcr.save(RefreshMode.REFRESH);
			}
			// Now do the checkout and checkin and the save
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(pageZipFile);
			} catch (FileNotFoundException fnf) {
				// The File.exists() returned true, so do nothing, fis will be null
			}

			// A reservation left by an earlier run is reused rather than checking out again. A
			// fresh checkout has to be saved before get_Reservation returns the new reservation.
			try {
				Document reservation = (Document) pageResource.get_Reservation();
				if (reservation == null) {
					pageResource.checkout(ReservationType.COLLABORATIVE, null, pageResource.getClassName(), pageResource.getProperties());
					pageResource.save(RefreshMode.REFRESH);
					reservation = (Document) pageResource.get_Reservation();
				}
				ContentTransfer ctObject = Factory.ContentTransfer.createInstance();
				ContentElementList contentList = reservation.get_ContentElements();
				ctObject.set_RetrievalName("PageResources.zip");
				ctObject.setCaptureSource(fis);
				ctObject.set_ContentType("application/x-zip-compressed");
				contentList.add(ctObject);
				// Every deployment that finds the zip checks in a new major version.
				reservation.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
				reservation.save(RefreshMode.REFRESH);
			} finally {
				closeQuietly(fis);
			}
		}

		// Phase 2 - Update ViewResources.zip
		// Get the file
		String viewsDeploymentFolderPath = tmpFolderPath + File.separator + "views" + File.separator + targetOsName + File.separator + prefix;
		String viewZipFilePath = viewsDeploymentFolderPath + File.separator + solutionName + ".zip";
		File viewZipFile = new File(viewZipFilePath);

		if (viewZipFile.exists()) {	
			Document viewResource = null; // Get document, create if doesn't exist
			String zipPath = "/IBM Case Manager/Solution Deployments/" + solutionName + "/" + "ViewResources.zip"; // Note: zip document

			try {
				viewResource = Factory.Document.fetchInstance(this.targetOS.getFetchlessCEObject(), zipPath, null);
			} catch (EngineRuntimeException ere) {
				if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
					throw ere;
				}
			}

			if (viewResource == null) {
				// Create the document and the relation for the document in the Solution Deployment Folder
				viewResource = Factory.Document.createInstance(this.targetOS.getFetchlessCEObject(), "Document");
				viewResource.getProperties().putValue("DocumentTitle", "ViewResources.zip");

				ReferentialContainmentRelationship rcr = solutionFolder.file(viewResource, AutoUniqueName.NOT_AUTO_UNIQUE, "ViewResources.zip", DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);

				viewResource.save(RefreshMode.REFRESH); // They both must be saved
				rcr.save(RefreshMode.REFRESH);
			}
			// Now do the checkout and checkin and the save
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(viewZipFile);
			} catch (FileNotFoundException fnf) {
				// The File.exists() returned true, so do nothing, fis will be null
			}

			try {
				Document reservation = (Document) viewResource.get_Reservation();
				if (reservation == null) {
					viewResource.checkout(ReservationType.COLLABORATIVE, null, viewResource.getClassName(), viewResource.getProperties());
					viewResource.save(RefreshMode.REFRESH);
					reservation = (Document) viewResource.get_Reservation();
				}
				ContentTransfer ctObject = Factory.ContentTransfer.createInstance();
				ContentElementList contentList = reservation.get_ContentElements();
				ctObject.set_RetrievalName("ViewResources.zip");
				ctObject.setCaptureSource(fis);
				ctObject.set_ContentType("application/x-zip-compressed");
				contentList.add(ctObject);
				reservation.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
				reservation.save(RefreshMode.REFRESH);
			} finally {
				closeQuietly(fis);
			}
		}

		// Phase 3 - update the Resources.js in the Solution nls folder
		// Get the file
		String dosNlsResourceFilePath = pagesDeploymentFolderPath + File.separator + "tmp" + File.separator + "Resources.js";
		File dosNlsResourceFile = new File(dosNlsResourceFilePath);

		if (dosNlsResourceFile.exists()) {			
			// Upstream routines may have created either, neither, or both objects (i.e. Folder and/or Document).
			// If the Folder is missing, create the document too.
	        Folder nlsFolder = null;
	        // Unlike the zips, this document lives in the design object store, under the
	        // solution's nls folder.
	        String nlsFolderPath = "/IBM Case Manager/Solutions/" + solutionName + "/" + "nls";
	        try {
	            nlsFolder = Factory.Folder.fetchInstance(designOS.getFetchlessCEObject(), nlsFolderPath, null);
	        } catch (EngineRuntimeException ere) {
	            if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
	                throw ere;
	            }
	        }
	        
	        if (null == nlsFolder) {
	        	String solutionPath = "/IBM Case Manager/Solutions/" + solutionName;
	        	Folder solutionFolderInDos = null;
	        	try {
	        		solutionFolderInDos = Factory.Folder.fetchInstance(designOS.getFetchlessCEObject(), solutionPath, null);
	        	} catch (EngineRuntimeException ere) {
	                if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
	                    throw ere;
	                }
	            }
	        	
	        	// The nls folder is created only when the solution folder itself exists in the
	        	// design object store.
	        	if (null != solutionFolderInDos) {
	        		nlsFolder = solutionFolderInDos.createSubFolder("nls");
	        		nlsFolder.save(RefreshMode.REFRESH);
	        	}
	        }
	        
	        // Get the document, create if doesn't exist
	        Document nlsResource = null;
	        String nlsResourcePath = nlsFolderPath + "/" + "Resources.js";
	        try {
	        	nlsResource = Factory.Document.fetchInstance(designOS.getFetchlessCEObject(), nlsResourcePath, null);
	        } catch (EngineRuntimeException ere) {
	            if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
	                throw ere;
	            }
	        }
	        
	        if (nlsResource == null) { 
	            // Create the document and the relation for the document in the Solution /nls folder
	            nlsResource = Factory.Document.createInstance(
	            		this.designOS.getFetchlessCEObject(), "Document");
	            nlsResource.getProperties().putValue("DocumentTitle", "Resources.js");
	            
	            ReferentialContainmentRelationship rcr = 
	            	nlsFolder.file(
	            			    nlsResource, 
	            			    AutoUniqueName.NOT_AUTO_UNIQUE,
	            			    "Resources.js",
	            			    DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);
	            
	            nlsResource.save(RefreshMode.REFRESH); // They both must be saved
	            rcr.save(RefreshMode.REFRESH);
	        }
	        
	        // Now do the checkout and checkin and the save
	        FileInputStream fis = null;
	        try {
	        	fis = new FileInputStream(dosNlsResourceFile);
	        } catch (FileNotFoundException fnf) {
	        	// The File.exists() returned true, so do nothing, fis will be null
	        }

			try {
				Document reservation = (Document) nlsResource.get_Reservation();
				if (reservation == null) {
					nlsResource.checkout(ReservationType.COLLABORATIVE, null, nlsResource.getClassName(), nlsResource.getProperties());
					nlsResource.save(RefreshMode.REFRESH);
					reservation = (Document) nlsResource.get_Reservation();
				}
				ContentTransfer ctObject = Factory.ContentTransfer.createInstance();
				ContentElementList contentList = reservation.get_ContentElements();
				ctObject.set_RetrievalName("Resources.js");
				ctObject.setCaptureSource(fis);
				ctObject.set_ContentType("application/javascript");
				contentList.add(ctObject);
				reservation.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
				reservation.save(RefreshMode.REFRESH);
			} finally {
				closeQuietly(fis);
			}
		}

		// Phase 4 - Cleanup
		// Now delete the recursively all the folders and files, including pages folder
		File pageDeploymentFolder = new File (pagesDeploymentFolderPath);
		// Cleanup runs only when all the phases above succeeded. An exception leaves the temporary
		// folders on disk.
		if (pageDeploymentFolder.exists()) {
			this.deleteFolder(pageDeploymentFolder);
		}
		// Now delete the recursively all the folders and files, including views folder
		File viewsDeploymentFolder = new File (viewsDeploymentFolderPath);
		if (viewsDeploymentFolder.exists()) {
			this.deleteFolder(viewsDeploymentFolder);
		}
	}
	
	// Close a stream if it was opened, logging any failure to close it.
	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				CaseMgmtLogger.warn(logger, e.getLocalizedMessage(), e);
			}
		}
	}

	// Recursively delete a folder and all its containees (including sub-folders).
	private void deleteFolder(File folder) {
		// Children are deleted first because File.delete does not remove a non-empty directory.
		// The results of delete are not checked.
		File[] containees = folder.listFiles();
		if (containees.length != 0) {
			for (File f : containees) {
				if (f.isDirectory())
					this.deleteFolder(f);
					else f.delete();
			}			
		}
		folder.delete();
	}
    
    /**
     * Implements the RootSolutionHandler.Context and PagesHandler.Context interfaces.
     * <p>This class provides the environment in which the RootSolutionHandler and
     *    PagesHandler instances operate.</p>
     */
    private class SubHandlerContextImpl 
            implements RootSolutionHandler.Context,
                    PagesHandler.Context {
        
        /**{@inheritDoc}*/
        public Id getSDFVersionId() {
            // This returns the current field, which changes if the SDF was reloaded during
            // labelling.
            return sdfDocumentId;
        };


        /**{@inheritDoc}*/
        public ObjectStoreReference getSourceObjectStore() {
            return designOS;
        }


        /**{@inheritDoc}*/
        public ConnectionDefinitionDocument.Unmodifiable getUnmodifiableConnectionDefinition() {
            ConnectionDefinitionCallCache cdCacheCall = 
                    ConnectionDefinitionCallCache.getInstance(designOS, connectionDefName);
            return cdCacheCall.getUnmodifiableConnectionDefinition();
        }


        /**{@inheritDoc}*/
        public ConnectionDefinitionDocument getConnectionDefinitionDocumentForWriting() {
            ConnectionDefinitionCallCache cdCacheCall = 
                    ConnectionDefinitionCallCache.getInstance(designOS, connectionDefName);
            return cdCacheCall.getConnectionDefinitionDocument();
        }


        public void refreshConnectionDefinition() {
            CaseMgmtLogger.trace(logger, "Refreshing connection definition used for solution deployment.");
            ConnectionDefinitionCallCache cdCacheCall = 
                    ConnectionDefinitionCallCache.getInstance(designOS, connectionDefName);
            cdCacheCall.reset();
        }


        /**{@inheritDoc}*/
        public String getSolutionName() {
            return solutionName;
        }
        
        
        /**{@inheritDoc}*/
        public boolean hasOneBPMContext() {
        	return oneBPMContext != null;
        }

        
        /**{@inheritDoc}*/
        public OneBPMContext getRequiredOneBPMContext() {
        	if (oneBPMContext == null) {
        		throw ApiBridge.getCaseMgmtExceptionClassBridge()
    				.createException("A0525E.SOLUTION_MISSING_PROCESS_INFORMATION");
        	}
        	
        	return oneBPMContext;
        }
        

        /**{@inheritDoc}*/
        public SolutionConfiguration getSolutionConfiguration() {
            return solutionConfigurationScratchpad;
        }
        
        
        /**{@inheritDoc}*/
        public DeploymentLogger getDeploymentLogger() {
            return deploymentLogger;
        }
        
        
        /**{@inheritDoc}*/
        public ObjectStoreReference getTargetObjectStore() {
            return targetOS;
        }
        
        
        /**{@inheritDoc}*/
        public VWSession getVWSession(){
            // The session comes from the shared cache, keyed by the target object store's
            // connection URI and the connection point of the connection definition.
            return CaseMgmtContext.get().getVWSessionCache().getVWSession(
                    getTargetObjectStore().getFetchlessCEObject().getConnection().getURI(), 
                    getUnmodifiableConnectionDefinition().getConnectionPoint());
        };
        
        
        /**{@inheritDoc}*/
        public void checkDeploymentShouldStopAndUpdatePeriodically() {
            checkDeploymentShouldStopAndUpdateAtInterval();
        }
        
        
        /**{@inheritDoc}*/
        public void updateDeployedSolution() {
            updateSolutionDeployment();
        }

        
        /**{@inheritDoc}*/
        public String getSolutionPrefix() {
            return solutionType.getPrefix();
        }
        
        
        /**{@inheritDoc}*/
        public FolderReference getSolutionFolderReference() {
            return solutionManager.getDeploymentFolderReference();
        }


        /**{@inheritDoc}*/
        public String lookupEffectiveDocumentTypeSymbolicName(String sdfSymName) {
            // This guards calls made before the RootSolutionHandler constructor has returned, such
            // as calls from within that constructor.
            if(rootHandler == null){
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
            }
            return rootHandler.lookupEffectiveDocumentTypeSymbolicName(sdfSymName);
        }


        /**{@inheritDoc}*/
        public void setDeploymentSequenceNumber(int deploymentSequenceNumber) {
            solutionManager.setDeploymentSequenceNumber(deploymentSequenceNumber);
        }
        
        /**{@inheritDoc}*/
        public int getDeploymentSequenceNumber() {
        	if(deploySequenceNumber == null){
        		// Computed once per deployment as the stored number plus one, then cached, so
        		// every handler that asks sees the same value. For a stored 4, every call returns
        		// 5.
        		deploySequenceNumber = solutionManager.getDeploymentSequenceNumber() + 1;
        	}
            return deploySequenceNumber.intValue();
        }

    } // SubHandlerContextImpl
    
    
    /**
     * Parse the SDF into objects
     */
    public static class Helper
    {
        private ObjectStoreReference sourceOS;
        private Id solutionDefinitionVSID;
        private Document sdfDoc = null;
        private SolutionType st = null;
        
    	/**
    	 * All fetching and parsing happens in the constructor. A Helper that was constructed
    	 * therefore always holds both the SDF document and its parsed SolutionType, and any
    	 * failure is thrown from the constructor.
    	 */
    	public Helper(ObjectStoreReference sourceOS, Id solutionDefinitionVSID)
    	{
            this.sourceOS = sourceOS;
            this.solutionDefinitionVSID = solutionDefinitionVSID;
            
            init();
    	}
    	
    	private void init()
    	{
    	    try 
            {
                sdfDoc = CEObject.fetchVSDocument(sourceOS, solutionDefinitionVSID);
            }
            catch(Exception e) 
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                   .createException("A0064E.FETCH_SDF_DOC_FAILED", e, new Object[]{solutionDefinitionVSID});
            }
            
            // Get the input stream for the SDF document for parsing
            InputStream sdfStream = null;
            ContentElementList docContentList = sdfDoc.get_ContentElements();
            Iterator iter = docContentList.iterator();
            // Only the first content element is parsed. A document with no content elements fails
            // as an empty SDF.
            if (iter.hasNext())
            {
                // We only care about the first ContentTransfer present in the object
                Object obj = iter.next();
                if (!(obj instanceof ContentTransfer))
                {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                        "A0063E.INVALID_CONTENT_ELEMENT", 
                        solutionDefinitionVSID, sourceOS.getObjectStoreIdentity());
                }
                
                ContentTransfer ct = (ContentTransfer)obj;
                sdfStream = ct.accessContentStream();
            }
            
            if (sdfStream == null)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0038E.EMPTY_SDF_DOCUMENT", solutionDefinitionVSID, sourceOS.getObjectStoreIdentity());
            }
            
            // Attempt to convert the SDF to object model
            JAXBSingleton js = JAXBSingleton.getSingleton();
            try
            {
                Object o = js.deserializeStream(sdfStream);
                if (!(o instanceof SolutionType))
                {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge()
                        .createException("A0039E.INVALID_SDF_DOCUMENT", solutionDefinitionVSID, sourceOS.getObjectStoreIdentity());
                    
                }
                
                st = (SolutionType)o;
            }
            catch (CaseMgmtException acme)
            {
                // This is rethrown as is, so the invalid-SDF error raised above is not wrapped a
                // second time.
                throw acme;
            }
            catch (Exception ex)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge()
                    .createException("A0039E.INVALID_SDF_DOCUMENT", ex, 
                            new Object[]{solutionDefinitionVSID, sourceOS.getObjectStoreIdentity()});
            }
    	}
    	
    	public Document getSDFDoc()
    	{
    		return sdfDoc;
    	}
    	
    	public SolutionType getSolutionType()
    	{
    		return st;
    	}
    }

} // SolutionDeployer
