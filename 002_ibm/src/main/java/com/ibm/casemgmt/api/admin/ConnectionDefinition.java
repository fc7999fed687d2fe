package com.ibm.casemgmt.api.admin;

import com.filenet.api.core.Document;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.constants.TargetEnvironmentType;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.DomainReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.designos.ConnectionDefinitionDocument;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.reinitos.ObjectStoreReinitStatus;

import filenet.vw.api.VWException;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWServerException;
import filenet.vw.api.VWSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a ConnectionDefinitionDocument and passes every property accessor, save and delete
 * straight to it. Instances are made only through the static factories, and each factory reads the
 * CE URI from the design object store's connection.
 */
public final class ConnectionDefinition {

    private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    
    private final String ceUri; // URI for the P8 CE connection for the Content Engine associated with this object
    private final ConnectionDefinitionDocument connectionDefinition; // Delegate class
    private ObjectStoreReference designOS = null;
    /**
     * Loaded lazily on first use and then kept for the life of this instance.
     */
    private VWSession vwSession = null;
    /**
     * Counts retries over the whole life of this instance and is never reset, so one instance gets
     * at most 5 retries in total across all calls.
     */
    private int numRetry = 0;

    /**
     * Fetch the ConnectionDefinition for the given (design environment) object store, and for the given name.
     * 
     * @param designOS - the design object store that may contain the connection definition object
     * @param connectionDefinitionName - the name of the connection that should be returned
     * @return The ConnectionDefintion returned for the given designOS and connectionDefinitionName
     */
    public static ConnectionDefinition fetchConnectionDefinition(ObjectStoreReference designOS, String connectionDefinitionName) {
        return ConnectionDefinition.fetchConnectionDefinition(designOS, connectionDefinitionName, false);
    }
    
 
    /**
     * Fetch the ConnectionDefinition for the given (design environment) object store, and for the given name.
     * 
     * @param designOS - the design object store that may contain the connection definition object
     * @param connectionDefinitionName - the name of the connection that should be returned
     * @param createIfNonExisting - true to create the connection definition if it does not already exist
     * @return The ConnectionDefintion returned for the given designOS and connectionDefinitionName
     */
    public static ConnectionDefinition fetchConnectionDefinition(ObjectStoreReference designOS, String connectionDefinitionName, boolean createIfNonExisting) {
    	
        // get the CE URI from the ObjectStore and use that to create the new ConnectionDefinition object
        String ceURI = designOS.getFetchlessCEObject().getConnection().getURI();
        ConnectionDefinitionDocument cpd = ConnectionDefinitionDocument.fetchDefinition(designOS, connectionDefinitionName, createIfNonExisting);
        ConnectionDefinition cd = new ConnectionDefinition(ceURI, cpd, designOS);
        return cd;
    }
    
    /** Fetch the ConnectionDefinition for the given solution and the given (design environment) object store.
     *   
     * @param designOS
     * @param solutionName
     * @return
     */
    public static ConnectionDefinition fetchDefinitionForSolution(ObjectStoreReference designOS, String solutionName) {
    	
        // get the CE URI from the ObjectStore and use that to create the new ConnectionDefinition object
        String ceURI = designOS.getFetchlessCEObject().getConnection().getURI();
        ConnectionDefinitionDocument cpd = ConnectionDefinitionDocument.fetchDefinitionForSolution(designOS, solutionName);
        ConnectionDefinition cd = new ConnectionDefinition(ceURI, cpd, designOS);
        return cd;
    }
    
    
    
    /**
     * Return all of the connection definitions for the given design environment object store.
     * 
     * @param designOS
     * @return
     */
    public static List<ConnectionDefinition> fetchConnectionDefinitions(ObjectStoreReference designOS) {
    	// A null MashupServer URI means definitions for every MashupServer are returned.
    	return fetchConnectionDefinitions(designOS, null);
    }

    
    /**
     * Return all of the connection definitions for the given design environment object store. Option to return only the ConnectionDefinition for the given 
     * MashupServer.
     * 
     * @param designOS
     * @param mashupServerUri - null to include ConnectionDefinitions for all MashupServers.  Otherwise, only return the connection definition associated with this MashupServer
     * @return 
     */
    public static List<ConnectionDefinition> fetchConnectionDefinitions(ObjectStoreReference designOS, String mashupServerUri) {
      
        // Every returned definition shares this one CE URI, taken from the design object store's
        // connection.
        String ceURI = designOS.getFetchlessCEObject().getConnection().getURI();
        
        List<ConnectionDefinitionDocument> cpdList =  ConnectionDefinitionDocument.fetchDefinitions(designOS.getFetchlessCEObject(), mashupServerUri);
        // Create an array of ConnectionDefinition objects from the connectionDefnitionDocument objects.
        ArrayList<ConnectionDefinition> cdList = new ArrayList<ConnectionDefinition>();
        for(int i=0; i<cpdList.size(); i++) {
        	ConnectionDefinition cd = new ConnectionDefinition(ceURI, cpdList.get(i), designOS);
        	cdList.add(cd);
        }
        return cdList;
    }

    
    public static ConnectionDefinition createConnectionDefinition(ObjectStoreReference designOS, String connectionDefinitionName) {

        String ceURI = designOS.getFetchlessCEObject().getConnection().getURI();
        ConnectionDefinitionDocument cpd = ConnectionDefinitionDocument.createDefinition(designOS, connectionDefinitionName);
        ConnectionDefinition cd = new ConnectionDefinition(ceURI, cpd, designOS);
        return cd;
    }

    
    private ConnectionDefinition(String ceURI, ConnectionDefinitionDocument connectionDefinition, ObjectStoreReference designOS) {
    	this.ceUri = ceURI;
    	this.connectionDefinition = connectionDefinition;
    	this.designOS = designOS;
    }
    
    /**
     * The session comes from the context's cache, keyed by the CE URI and the connection point.
     * Once loaded it is reused, so a later setConnectionPoint does not change the session this
     * instance already holds.
     */
    private VWSession loadIfNecessaryAndGetVWSession() {
        if (vwSession == null) {
            String cp = connectionDefinition.getConnectionPoint();
            vwSession = CaseMgmtContext.get()
                .getVWSessionCache()
                .getVWSession(ceUri, cp);
        }
        return vwSession;
    }
    
    /**
     * Retrieves the target object store for this data set
     * @return the target object store
     */
    public ObjectStoreReference getTargetObjectStoreReference() {

        // Checked on every call, including each retry, because retry re-enters this method.
        if (checkReinitInProgress(this.designOS)) {
        	throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0524E.OPERATION_CANNOT_BE_COMPLETED_REINIT_IN_PROGRESS");
        }

        ObjectStoreReference objStore = null;
        // The object store id is read from the Process Engine system configuration
        try {
            VWSession vws = this.loadIfNecessaryAndGetVWSession();
            // The system configuration is fetched first because the object store id is read from
            // it.
            vws.fetchSystemConfiguration();
            VWGuid regionObjStoreId = vws.getObjectStoreId();
            // When no id is configured, this method returns null. getTargetObjectStoreName turns
            // that into an empty name.
            if (regionObjStoreId != null) {
                objStore = new ObjectStoreReference(new DomainReference(ceUri), new Id(regionObjStoreId.toString()));
            }
     
        } catch (VWException e) {
            // Only the one server error recognised by retry is retried. Any other VWException, or
            // that error once the retry limit is reached, is wrapped as A0087E.UNEXPECTED_ERROR.
            try {
                objStore = retry(e);
            } catch(VWException vwe) {
                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", vwe, new Object[0]);
                CaseMgmtLogger.throwing(logger, "A0087E.UNEXPECTED_ERROR", acme);
                throw acme;
            }
        }
        
        return objStore;
    }
    
    /**
     * Retries only when the server error tuple equals the value checked and fewer than 5 retries
     * have been used. It sleeps 10 seconds and then reruns the whole lookup, so the worst case is
     * 5 × 10 = 50 seconds of sleeping before the exception escapes. Any other error rethrows the
     * exception it was given.
     */
    private ObjectStoreReference retry(VWException vwe) throws VWException {
        long errorTuple = getErrorTuple(vwe);
        if (errorTuple != -1 &&
                errorTuple == 0xd56d0012 &&
                numRetry < 5) {  
            try {                                                                                 
                // An interrupt during the wait is logged and ends the retries.
                Thread.sleep(10000); // wait for 10 seconds
            } catch (InterruptedException e) {
                CaseMgmtLogger.warn(logger, CaseMgmtException.getEffectiveExceptionMessage(e), e);  
                Thread.currentThread().interrupt();
                throw vwe;
            }
            numRetry++;
            return this.getTargetObjectStoreReference();
            
        } else {
            throw vwe;
        }
    }
    
    /**
     * Looks only at the cause chain, not at vwe itself. The first VWServerException cause supplies
     * the tuple, and a VWException cause is followed recursively. A missing cause or any other
     * cause type gives -1.
     */
    private long getErrorTuple(VWException vwe) {
        long errorTuple = -1; // default to 'not found'
        Throwable cause = vwe.getCause();
        if (cause != null) {
            if (cause instanceof VWServerException) {
                errorTuple = ((VWServerException)cause).getTuple();
            } else if (cause instanceof VWException) {
                errorTuple = getErrorTuple((VWException)cause);
            }
        }
        return errorTuple;
    }
    
    /**
     * Returns "" when no target object store is configured. Otherwise it fetches the store to read
     * its symbolic name, which costs an extra round trip. Exceptions from the lookup propagate
     * unchanged.
     */
    public String getTargetObjectStoreName() {
        String name = "";
        ObjectStoreReference objStore = this.getTargetObjectStoreReference();
        if (objStore != null) {
            name = objStore.fetchCEObject().get_SymbolicName();
        }
        return name;
    }

    public String getConnectionPoint() {
    	return connectionDefinition.getConnectionPoint();
    }
    
    public void setConnectionPoint(String connectionPoint) {
    	connectionDefinition.setConnectionPoint(connectionPoint);
    }

    public String getMashupServerUri() {
		return connectionDefinition.getMashupServerURI();
	}
    
    public void setMashupServerUri(String mashupServerURI) {
		connectionDefinition.setMashupServerURI(mashupServerURI);
	}

    public String getWebAppId() {
    	return this.connectionDefinition.getWebAppId();
    }
    
    public void setWebAppId(String webAppId) {
    	connectionDefinition.setWebAppId(webAppId);
    }

    public String getHomeSpaceTemplateId() {
    	return connectionDefinition.getHomeSpaceTempateId();
    }
    public void setHomeSpaceTemplateId(String id) {
    	connectionDefinition.setHomeSpaceTempateId(id);
    }
    

    public String getCaseSpaceTemplateId() {
    	return connectionDefinition.getCaseSpaceTempateId();
    }
    public void setCaseSpaceTemplateId(String id) {
    	connectionDefinition.setCaseSpaceTempateId(id);
    }

    public String getStepSpaceTemplateId() {
    	return connectionDefinition.getStepSpaceTempateId();
    }
    public void setStepSpaceTemplateId(String id) {
    	connectionDefinition.setStepSpaceTempateId(id);
    }

    public IntegrationType getIntegrationType() {
    	return connectionDefinition.getIntegrationType();
    }
    public void setIntegrationType(IntegrationType integrationType) {
    	connectionDefinition.setIntegrationType(integrationType);
    }

    public TargetEnvironmentType getTargetEnvironmentType() {
    	return connectionDefinition.getTargetEnvironmentType();
    }
    public void setTargetEnvironmentType(TargetEnvironmentType targetEnvironmentType) {
    	connectionDefinition.setTargetEnvironmentType(targetEnvironmentType);
    }
    
    public String getCM8LibraryName() {
    	return connectionDefinition.getCM8LibraryName();
    }
    public void setCM8LibraryName(String name) {
    	connectionDefinition.setCM8LibraryName(name);
    }
    
    public String getCM8HostName() {
    	return connectionDefinition.getCM8HostName();
    }
    public void setCM8HostName(String name) {
    	connectionDefinition.setCM8HostName(name);
    }

    public String getCM8PortNumber() {
    	return connectionDefinition.getCM8PortNumber();
    }
    public void setCM8PortNumber(String portNumber) {
    	connectionDefinition.setCM8PortNumber(portNumber);
    }

    public String getCM8SchemaName() {
    	return connectionDefinition.getCM8SchemaName();
    }
    public void setCM8SchemaName(String name) {
    	connectionDefinition.setCM8SchemaName(name);
    }
    
    /**
     * Returns the external data uri for the given solution.
     * @param solutionPrefix
     */
    public String getExternalDataURI(String solutionPrefix) { 
        return connectionDefinition.getExternalDataURI(solutionPrefix);
    }
    /**
     * Saves the external data uri for the given solution.
     * @param solutionPrefix
     * @param uri
     */
    public void setExternalDataURI(String solutionPrefix, String uri) {
        connectionDefinition.setExternalDataURI(solutionPrefix, uri);
    }

    /**
     * Returns the space deployment date for the given solution.
     * @param solutionPrefix
     */
    public Date getSpaceDeploymentDate(String solutionPrefix) {
        return connectionDefinition.getSpaceDeploymentDate(solutionPrefix);
    }
    /**
     * Stored per solution, keyed by solutionPrefix, like the external data URI.
     */
    public void setSpaceDeploymentDate(String solutionPrefix, Date deploymentDate) {
        connectionDefinition.setSpaceDeploymentDate(solutionPrefix, deploymentDate);
    }

    public void removeSolutionReferences(String solutionPrefix) {
        connectionDefinition.removeSolutionReferences(solutionPrefix);
    }



    public void save() {
    	connectionDefinition.save();
    }
    
    public void saveProperties() {
    	connectionDefinition.saveProperties();
    }
    
    public void delete() {
    	connectionDefinition.delete();
    }
    
    /**
     * A missing status object (REINIT_STATUS_NOT_FOUND) means no reinit has been recorded, so it
     * counts as not in progress. Any other CaseMgmtException propagates to the caller.
     */
    private boolean checkReinitInProgress(ObjectStoreReference designOS) {
        CaseMgmtLogger.trace(logger, "Prior to retrieving target object store from connection definition, checking in progress reinit status for connection definition: " + this.connectionDefinition.getName());
        boolean inProgress = false;
        try {
            ObjectStoreReinitStatus reinitStatus = new ObjectStoreReinitStatus(designOS, this.connectionDefinition.getName());
            // This status string is used only for the trace below. The decision comes from
            // isReinitInProgress.
            String status = reinitStatus.getReinitObjectStoreStatus(false);
            CaseMgmtLogger.trace(logger, "Reinit status: " + status);
            inProgress = reinitStatus.isReinitInProgress();
        } catch (CaseMgmtException acme) {
            if (acme.hasCategory(ErrorCategory.REINIT_STATUS_NOT_FOUND)) {
                CaseMgmtLogger.trace(logger, "Missing status object, reinit not in progress");
            } else { // other exception should be thrown
                throw acme;  // throw the CaseMgmtException
            }
        }
        return inProgress;
    }

	public Id getVersionSeriesId() {
		return this.connectionDefinition.getVersionSeriesId();
	}
	
	public boolean isCurrentUserAccessGranted(int accessToCompare) {
		return this.connectionDefinition.isCurrentUserAccessGranted(accessToCompare);
	}
    
	public String getName() {
		return this.connectionDefinition.getName();
	}

	public String getDescription() {
		return this.connectionDefinition.getDescription();
	}
	
	public void setDescription(String description) {
		this.connectionDefinition.setDescription(description);
	}
	
	public Document getDocument() {
		return this.connectionDefinition.getDocument();
	}

}
