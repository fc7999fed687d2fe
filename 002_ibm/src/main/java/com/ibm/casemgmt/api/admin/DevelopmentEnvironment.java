/*
 * Starts and reports the re-initialization of a development environment's target object store,
 * keyed by a connection definition name within a design object store. reSet checks the P8 domain,
 * the design object store and the connection definition's reinit info folder, and whether a reinit
 * may start. When a target store is found, it also checks the caller's permissions and that no
 * solution deployment is active, then hands the work to a background worker and returns at once.
 * getResetStatus reads the status and message kept for the same connection definition, so callers
 * poll it after reSet.
 */
package com.ibm.casemgmt.api.admin;

import com.filenet.api.core.Domain;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.BackgroundWorkDispatcher;
import com.ibm.casemgmt.intgimpl.BackgroundWorker;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.reinitos.ObjectStoreReInit;
import com.ibm.casemgmt.intgimpl.reinitos.ObjectStoreReinitStatus;

import java.util.Locale;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DevelopmentEnvironment {
    
    private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Each failed check throws a CaseMgmtException before anything is dispatched. noTOS is
     * compared case-insensitively, so "TRUE" or "True" also allow a missing target store.
     */
    public static void reSet(String ceUri, ObjectStoreReference designObjectStore, String connectionDefinition, String noTOS )  {
        
        Domain p8Domain = CEObject.fetchP8Domain(ceUri);
        if (p8Domain == null) {
            CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0535E.REINIT_DOMAIN_FETCH_FAILED");
            CaseMgmtLogger.error(logger, e.getLocalizedMessage());
            throw e;
        }

        ObjectStore ados = designObjectStore.getFetchlessCEObject();
        if (ados == null) {
            CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0536E.REINIT_DOS_FETCH_FAILED");
            CaseMgmtLogger.error(logger, e.getLocalizedMessage());
            throw e;
        }        

        // fetch the reinit info folder of this connection definition from the design object store
        String connProfileFolder = "/IBM Case Manager/Datasets/DevEnvReinitInfo/" + connectionDefinition;  
        // The path is the fixed DevEnvReinitInfo base plus the connection definition name, so
        // "dev1" gives "/IBM Case Manager/Datasets/DevEnvReinitInfo/dev1". A null result is
        // reported as A0537E.
        Folder reinitFolder = (Folder)ados.fetchObject("Folder", connProfileFolder, null); 
        if (reinitFolder == null) {        
            CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0537E.REINIT_FOLDER_FETCH_FAILED");
            CaseMgmtLogger.error(logger, e.getLocalizedMessage());
            throw e;
        }

        // see if the re-initialization is already in progress
        if (!ObjectStoreReInit.canReinit(designObjectStore, reinitFolder, connectionDefinition)) {
            // A reinit that canReinit rejects stops here, before any target store lookup or
            // dispatch.
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0477I.REINIT_IN_PROGRESS");
        }
        
        // a missing target object store is tolerated only when noTOS is "true"
        ObjectStore atos = null; 
        // Any exception from the lookup is caught. When noTOS is not "true", it becomes the cause
        // of A0428E.
        try{
            atos  = ObjectStoreReInit.getDevEnvObjectStore(designObjectStore, connectionDefinition);
        } catch(Exception e) {
            if (!noTOS.equalsIgnoreCase("true")) {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0428E.REINIT_FAILED", e, new Object[0]);
            } else {
                atos = null;                    
            }
        }
 
        // With a null atos, the permission and active-deployment checks are skipped, and
        // ObjectStoreReInit is built with a null target store.
        if(atos != null) {
            // verify that the user is authorized to re-initialize target object store.
            CaseMgmtLogger.trace(logger, "Verifying permissions");
            if (!ObjectStoreReInit.verifyReinitPermissions(p8Domain, atos, reinitFolder)) {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0229E.REINIT_INSUFFICIENT_ACCESS");
            }

            // verify that the deployment is not active.
            CaseMgmtLogger.trace(logger, "Searching for active solution deployments");
            if (ObjectStoreReInit.isSolutionDeploymentActive(new ObjectStoreReference(atos))) {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0538E.REINIT_FAILED_DUE_TO_ACTIVE_DEPLOYMENT");
            }
        }

        // Start a background thread to reset target object store   
        Subject authSubj = BackgroundWorkDispatcher.determineAuthenticatedSubject();
        // The subject and locale are captured on the calling thread and handed to the worker
        // through its BackgroundWorker constructor.
        Locale userLocale = UserContext.get().getLocale();
        ObjectStoreReInit osri = new ObjectStoreReInit(p8Domain, ados, atos, reinitFolder);
        BackgroundReInitializer bkReInit = new BackgroundReInitializer(authSubj, userLocale, ceUri, designObjectStore, osri, connectionDefinition);
        // reSet does not wait for the worker, so progress must be read later through
        // getResetStatus.
        BackgroundWorkDispatcher.dispatchWork(bkReInit);
    
        CaseMgmtLogger.trace(logger, "reInitializeAtos: thread dispatched, returning");
    }
    
    /**
     * Carries the reinit inputs into the background run; execute passes the stored locale, CE URI,
     * design store reference and connection definition name to ObjectStoreReInit.execute.
     */
    private static class BackgroundReInitializer extends BackgroundWorker {
        private final String ceUri;
        private final ObjectStoreReference objStore;
        private final ObjectStoreReInit reInit;
        private final String connectionDefinition;
        private final Locale userLocale;
        
        BackgroundReInitializer(Subject authSubject, Locale userLocale, String ceUri, ObjectStoreReference objStore, ObjectStoreReInit reInit, String connectionDefinition) {

            super(authSubject, userLocale);
            // Rejects a null design store reference, a null ObjectStoreReInit or an empty
            // connection definition name with IllegalArgumentException before any field is set.
            if (objStore == null || reInit == null || connectionDefinition.length() == 0) {
                throw new IllegalArgumentException();
            }
            this.ceUri = ceUri;
            this.objStore = objStore;
            this.reInit = reInit;
            this.connectionDefinition = connectionDefinition;
            this.userLocale = userLocale;
        }
        
        @Override
        public void execute() {
            CaseMgmtLogger.trace(logger, "Background thread starting to re-initialize development environment [" + this.connectionDefinition + "].");
            this.reInit.execute(this.userLocale, this.ceUri, this.objStore, this.connectionDefinition);
        }
    }     
    
    /**
     * Pairs the reinit status with its message. The fields are package-private, so only code in
     * this package can change them after construction.
     */
    public static final class ResetStatus {
        
        String status = "";
        String message = "";
        
        public String getStatus() {
			return this.status;
		}

		public String getMessage() {
			return this.message;
		}

		public ResetStatus(String status, String message) {
            this.status = status;
            this.message = message;
        }
    }
   
    /**
     * Every Exception raised inside the try, including the A0536E thrown for a null design store,
     * is caught below and replaced by A0302E built with the store and connection definition name.
     */
    public static ResetStatus getResetStatus(ObjectStoreReference designObjectStore, String connectionDefinition)
    {
        ResetStatus s = null;
        try
        {
            if (designObjectStore == null) {
                CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0536E.REINIT_DOS_FETCH_FAILED");
                CaseMgmtLogger.throwing(logger, e.getLocalizedMessage(), e);
                throw e;
            }
        
            ObjectStoreReinitStatus osReInitStatus = new ObjectStoreReinitStatus(designObjectStore, connectionDefinition);
            String message = osReInitStatus.getReinitObjectStoreMessage();
            String status = osReInitStatus.getReinitObjectStoreStatusResponse();
            s = new ResetStatus(status, message);
            return s;
        
        }
        catch(Exception e)
        {
            String mssg = e.getLocalizedMessage();
            // The log text puts the localized message above toString() of the caught exception.
            // For example, message "x" from an IllegalStateException logs "x", a newline, then
            // "java.lang.IllegalStateException: x".
            String cause = mssg + "\n" + e.toString();
            CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0302E.REINIT_STATUS_ERROR", designObjectStore, connectionDefinition);
            CaseMgmtLogger.throwing(logger, cause, acme);
            throw acme;
        }
    }
}
