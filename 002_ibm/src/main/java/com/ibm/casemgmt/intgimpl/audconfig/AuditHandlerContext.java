package com.ibm.casemgmt.intgimpl.audconfig;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;

import java.util.List;

/**
 * Interface describing the context of a Handler (both the top-level handler and all sub-handlers).  
 * It provides a common set of information for objects across the entire audit configuration.
 *
 */
public interface AuditHandlerContext {

	/**
	 * Retrieves the solution name
	 * @return returns the solution name
	 */
	public String getSolutionName();

	/**
	 * Retrieves the source object store
	 * @return returns the design object store
	 */
	public ObjectStoreReference getSourceObjectStore();

	/**
	 * Retrieves the target object store
	 * @return returns the target object store
	 */
	public ObjectStoreReference getTargetObjectStore();

	/**
	 * Method for getting access to the logger for the deployment
	 * 
	 * @return  the deployment logger for this deployment
	 */
	public DeploymentLogger getAuditConfigurationLogger();
	
	/**
	 * This method throws if configuration should terminate
	 */
	public void checkConfigurationShouldStop();
	
	/**
	 * Retrieves the system configuration for the Workplace Engine
	 * @return returns the system configuration for the Workplace Engine
	 */
	public VWSystemConfiguration getVWSystemConfiguration();
	
	/**
	 * Retrieves the VWSession for the Workplace Engine
	 * @return returns the VWSession for the Workplace Engine
	 */
	public VWSession getVWSession();
	
	/**
	 * Adds an object to an internal list of objects that need updating.
	 * @param cto The object to be added to the updating batch
	 */
	public void addToUpdatingBatch(
			IndependentlyPersistableObject cto);
	
	/**
	 * Retrieves the solution prefix
	 * @return returns the solution prefix
	 */
	public String getSolutionPrefix();

	/**
	 * Retrieves the deployed CaseType configuration object using the ID passed 
	 * @param caseTypeId a string variable used to identify the CaseType
	 * @return returns the deployed CaseType configuration object
	 */
	public CaseConfiguration.Unmodifiable getUnmodifiableCaseConfiguration(String caseTypeId);
	
	/**
	 * Retrieves the list of case types
	 * @return returns a list of case types
	 */
	public List<String> getCaseTypeList();

}
