package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.CaseTypeFolder;

/**
 * This interface is passed into the various Case Deployment Handlers performing the Solution 
 * deployment chunks. It provides access to the Case Type being deployed, and basic interaction
 * with the deployment transaction.
 */
public interface CaseDeploymentHandlerContext extends DeploymentHandlerContext {

	/**
	 * Returns the name of the Case Type the deployment operation is working on.
	 * @return the Case Type name
	 */
	String getCaseTypeName();
	
	/**
	 * Returns the Case Configuration data from the deployment.
	 * @return the Case Configuration
	 */
	CaseConfiguration getCaseConfiguration();
	
	/**
	 * Notifies the context that the Deployed Case Type object needs to be updated to the
	 * Repository, if it exists.
	 */
	void updateDeployedCaseTypePeriodicallyIfExists();
	
	/**
	 * Updates the Deployed Case Type object at the end of a Deployment operation. 
	 */
	void updateDeployedCaseType();
	
	/**
	 * Returns the FolderReference for the Case Type Folder in this Deployment, for 
	 * use by those Handlers that need to create sub-folders.
	 * @return the FolderReference
	 */
	FolderReference getCaseTypeFolderReference();
	
	/**
	 * Return the Locale in which the Rules are stored.
	 * @return 	a string like "en-us" indicating what locale this is
	 */
	String getRulesPersistanceLocale();	
	
	/**
	 * @return solution prefix that's used to prefix some Rules Object artifacts with
	 */
	String getSolutionPrefix();
	
	
	/**
	 * @return the Case Type Folder of this Deployment
	 */
	CaseTypeFolder getCaseTypeFolder();
}
