package com.ibm.casemgmt.api;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.constants.SolutionDeploymentStatus;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.DeployedSolutionCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.SolutionDeploymentFolder;

import filenet.vw.api.VWSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A DeployedSolution represents a deployed solution in a target object store.
 * 
*/
public final class DeployedSolution
{
	// ref to the target object store
	private final ObjectStoreReference objStoreRef;
	
	private final String solutionName;
	// call cache for the solution corresponding to this wrapper object
	private DeployedSolutionCallCache solCallCache;
	
	// lists of 'children'
	private List<DocumentType> docTypes;
	private List<CaseType> caseTypes;	
	
	/**
	 * Gets DeployedSolution objects representing all deployed solutions found for the given CE URI and mashup server URI.
	 * 
	 * @param ceUri CE URI for a target object store.
	 * @param mashupSrvUri The mashup server URI.
	 * @return A list of DeployedSolution objects. 
	 */
	public static List<DeployedSolution> fetchSolutions(String ceUri, String mashupSrvUri)
	{
		List<SolutionDeploymentFolder.Reference> solRefs = SolutionDeploymentFolder.findDomainSolutions(ceUri, mashupSrvUri);
		List<DeployedSolution> solutions = new ArrayList<DeployedSolution>();
		Iterator<SolutionDeploymentFolder.Reference> solRefsIt = solRefs.iterator();
		while (solRefsIt.hasNext())
		{
			SolutionDeploymentFolder.Reference ref = solRefsIt.next();
			DeployedSolution sol = 
				DeployedSolution.getFetchlessInstance(ref.getObjectStoreReference(), ref.getSolutionName());
			solutions.add(sol);
		}
		
		return solutions;
	}

	/**
	 * Gets DeployedSolution objects representing all deployed solutions for the named target object stores.
	 * 
	 * @param ceUri CE URI for a target object store.
	 * @param objectStoreNameArray The names of the target object stores.
	 * @return A list of DeployedSolution objects. 
	 */
	public static List<DeployedSolution> fetchSolutions(String ceUri, String objectStoreNameArray[])
	{
		List<SolutionDeploymentFolder.Reference> solRefs =
				SolutionDeploymentFolder.findDomainSolutions(ceUri, objectStoreNameArray);
		List<DeployedSolution> solutions = new ArrayList<DeployedSolution>();
		Iterator<SolutionDeploymentFolder.Reference> solRefsIt = solRefs.iterator();
		while (solRefsIt.hasNext())
		{
			SolutionDeploymentFolder.Reference ref = solRefsIt.next();
			DeployedSolution sol = DeployedSolution.getFetchlessInstance(ref.getObjectStoreReference(), ref.getSolutionName());
			solutions.add(sol);
		}
		
		return solutions;
	}
	
	/**
	 * Creates a DeployedSolution object without fetching any data. 
	 */
	public static DeployedSolution getFetchlessInstance(ObjectStoreReference objStoreRef, String solutionName)
	{
		return new DeployedSolution(objStoreRef, solutionName);
	}
	
	/**
	 * Creates a DeployedSolution object and loads the solution data into its call cache.
	 */
	public static DeployedSolution fetchInstance(ObjectStoreReference objStoreRef, String solutionName)
	{
		DeployedSolution sol = new DeployedSolution(objStoreRef, solutionName);
		sol.loadSolutionCallCache();		
		return sol;
	}
	
	/**
	 * Private constructor, instances are fetched in factory methods.
	 */
	private DeployedSolution(ObjectStoreReference objStoreRef, String solutionName)
	{
		this.objStoreRef = objStoreRef;
		this.solutionName = solutionName;
	}
	
	/**
	 * Private method for pulling solution data into the call cache
	 */
	private void loadSolutionCallCache()
	{
		if (this.solCallCache == null)
			this.solCallCache = DeployedSolutionCallCache.getInstance(objStoreRef, solutionName); 
	}
	
	/**
	 * @return The reference to the target object store of the solution.
	 */
	public ObjectStoreReference getObjectStoreReference()
	{
		return this.objStoreRef;
	}
	
	/**
	 * @return The name of the solution.
	 */
	public String getSolutionName()
	{
		return this.solutionName;
	}
	
	/**
	 * @return The folder Id of the solution.
	 */
	public Id getFolderId()
	{
		loadSolutionCallCache();
		return this.solCallCache.getFolderId();
	}
	
	/**
     * Gets the deployment status of this solution.
     * 
     * @return The deployment status.
	 */
	public SolutionDeploymentStatus getDeploymentStatus()
	{
		loadSolutionCallCache();
		int intVal = this.solCallCache.getDeploymentState();
		return SolutionDeploymentStatus.fromIntValue(intVal);
	}
	
	/**
	 * @return The solution description string.
	 */
	public String getDescription()
	{
		loadSolutionCallCache();
		SolutionConfiguration.Unmodifiable unmodSolConfig = this.solCallCache.getUnmodifiableSolutionConfiguration();
		return unmodSolConfig.getSolutionDescription();
	}

	/**
	 * @return The solution prefix.
	 */
	public String getPrefix()
	{
		loadSolutionCallCache();
		SolutionConfiguration.Unmodifiable unmodSolConfig = this.solCallCache.getUnmodifiableSolutionConfiguration();
		return unmodSolConfig.getSolutionPrefix();
	}

	/**
	 * @return The connection point name for the Process Engine associated with the target object store.
	 */
	public String getPEConnectionPoint()
	{
		loadSolutionCallCache();
		SolutionConfiguration.Unmodifiable unmodSolConfig = this.solCallCache.getUnmodifiableSolutionConfiguration();
		return unmodSolConfig.getConnectionPoint();

	}

	/**
	 * @return The id of the web application for this solution.
	 */
	public String getWebAppId()
	{
		loadSolutionCallCache();
		SolutionConfiguration.Unmodifiable unmodSolConfig = this.solCallCache.getUnmodifiableSolutionConfiguration();
		return unmodSolConfig.getWebAppId();
	}
	
	/**
	 * @return The mashup server url for this solution
	 */
	public String getMashupServerURI()
	{
		loadSolutionCallCache();
		SolutionConfiguration.Unmodifiable unmodSolConfig = this.solCallCache.getUnmodifiableSolutionConfiguration();
		return unmodSolConfig.getMashupServerURI();
	}
	
	/** 
	 * Returns a list of case types for this solution.
	 * 
	 * @return list of case types.
	 */
	public List<CaseType> getCaseTypes()
	{
		if (this.caseTypes == null)
		{
			List<CaseType> ctList = new ArrayList<CaseType>();
			loadSolutionCallCache();
			Iterator<String> namesIt = this.solCallCache.getCaseTypeNames().iterator();
			while (namesIt.hasNext())
			{
				String ctName = namesIt.next();
				ctList.add(CaseType.getFetchlessInstance(this.objStoreRef, ctName));
			}
			
			this.caseTypes = Collections.unmodifiableList(ctList);
		}
		
		return this.caseTypes;
	}
	
	/**
	 * Gets a list of document types referenced by this solution's configuration.
	 *
	 * @return A document types list
	 */
	public List<DocumentType> getDocumentTypes()
	{
		if (this.docTypes == null)
		{
			ArrayList<DocumentType> dtList = new ArrayList<DocumentType>();
			loadSolutionCallCache();
			SolutionConfiguration.Unmodifiable unmodSolConfig = this.solCallCache.getUnmodifiableSolutionConfiguration();
			List<String> documentTypeList = unmodSolConfig.getDocumentTypeList();
			TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(this.objStoreRef);
			IntegrationType integrationType = targetOSCache.getIntegrationType();
			for (int i = 0; i < documentTypeList.size(); i++)
			{
				if (integrationType == IntegrationType.P8)
				{
					dtList.add(new DocumentType(documentTypeList.get(i), this.objStoreRef));
				}
				else
				{
					List<String> itemTypeIds = unmodSolConfig.getItemTypeIdList();
					dtList.add(new DocumentType(documentTypeList.get(i), itemTypeIds.get(i), this.objStoreRef));
				}
			}
			
			this.docTypes = Collections.unmodifiableList(dtList);
		}
		
		return this.docTypes;
	}
	
	/**
	 * Obtains a VWSession object associated with a Process Engine.
	 *
	 * @return The corresponding VWSession.
	 */
	public VWSession getVWSession() 
	{
		DeployedSolutionCallCache solCache = DeployedSolutionCallCache.getInstance(this.objStoreRef, this.solutionName);
		SolutionConfiguration.Unmodifiable solConfig = solCache.getUnmodifiableSolutionConfiguration();
		VWSession session = CaseMgmtContext.get().getVWSessionCache().
				getVWSession(this.objStoreRef.getFetchlessCEObject().getConnection().getURI(), solConfig.getConnectionPoint());
		
		if (session == null)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0103E.MISSING_PROCESS_ENGINE_SESSION");
		}

		return session;
	}
	
	/**
	 * Returns the static pages for a specified role.
	 * 
	 * @param roleName The name of the role.
	 * @return array of static pages.
	 */
	public String[] getStaticPages (String roleName)
	{
		loadSolutionCallCache();
		SolutionConfiguration.Unmodifiable unmodSolConfig = this.solCallCache.getUnmodifiableSolutionConfiguration();
		return unmodSolConfig.getStaticPages(roleName);
	}

	
	/**
	 * 
	 * @return date last modified
	 */
	public Date getDateLastModified() {
		
		loadSolutionCallCache();
		SolutionConfiguration.Unmodifiable unmodSolConfig = this.solCallCache.getUnmodifiableSolutionConfiguration();
		return unmodSolConfig.getDateLastModified();
	}

}
