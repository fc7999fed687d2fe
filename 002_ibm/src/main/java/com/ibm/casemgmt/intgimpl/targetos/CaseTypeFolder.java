package com.ibm.casemgmt.intgimpl.targetos;

import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.events.CustomEvent;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.CEPathHelper;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The folder of a deployed case type ("[solution folder]/Case Types/[case type]", class
 * CmAcmDeployedCaseType). It holds the case configuration and the case properties schema of the
 * case type; its "Cases" subfolder holds the case folders and its "CaseStructure" subfolder the
 * folder structure copied into each new case. The case class refers to it through the default
 * value of its CmAcmCaseTypeFolder property.
 */
public final class CaseTypeFolder
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	private static final String CASE_TYPE_FOLDER_CLASS = "CmAcmDeployedCaseType";
	private static final String CASE_TYPE_SUBFOLDER_CLASS = "CmAcmCaseTypeSubfolder";
	private static final String CASE_TYPES_FOLDER_NAME = "Case Types";

	private final ObjectStoreReference targetOS;
	private final String caseTypeName;
	private Folder folder;

	private CaseTypeFolder(ObjectStoreReference targetOS, String caseTypeName, Folder folder)
	{
		this.targetOS = targetOS;
		this.caseTypeName = caseTypeName;
		this.folder = folder;
	}

	public static boolean caseTypeFolderAlreadyExists(ObjectStoreReference targetOS, String solutionName, String caseTypeName)
	{
		return CEObject.findExistingFolder(targetOS, CEPathHelper.caseTypePathName(solutionName, caseTypeName)) != null;
	}

	/**
	 * Fetches the case type folder, creating it (and the "Case Types" folder of the solution) when
	 * it does not exist. The deployed solution folder must exist.
	 */
	public static CaseTypeFolder initializeNewOrFetchExisting(ObjectStoreReference targetOS, String solutionName, String caseTypeName)
	{
		Folder ctFolder = CEObject.findExistingFolder(targetOS, CEPathHelper.caseTypePathName(solutionName, caseTypeName));
		if (ctFolder == null)
		{
			String solutionPath = CEPathHelper.solutionPathName(solutionName);
			Folder solutionFolder = CEObject.findExistingFolder(targetOS, solutionPath);
			if (solutionFolder == null)
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0026E.DEPLOYED_SOLUTION_NOT_FOUND", solutionName);
			}
			Folder caseTypesFolder = CEObject.findExistingFolder(targetOS, solutionPath + "/" + CASE_TYPES_FOLDER_NAME);
			if (caseTypesFolder == null)
			{
				caseTypesFolder = createSubFolder(targetOS.getFetchlessCEObject(), solutionFolder, CASE_TYPES_FOLDER_NAME, "Folder");
			}
			CaseMgmtLogger.trace(logger, "Creating case type folder for " + caseTypeName);
			ctFolder = createSubFolder(targetOS.getFetchlessCEObject(), caseTypesFolder, caseTypeName, CASE_TYPE_FOLDER_CLASS);
		}
		return new CaseTypeFolder(targetOS, caseTypeName, ctFolder);
	}

	public FolderReference getFolderReference()
	{
		return new FolderReference(folder);
	}

	/**
	 * @return the case configuration stored in the folder; an empty one for a new folder
	 */
	public CaseConfiguration getCaseConfiguration()
	{
		String config = folder.getProperties().isPropertyPresent("CmAcmConfiguration")
				? folder.getProperties().getStringValue("CmAcmConfiguration") : null;
		return config == null ? new CaseConfiguration() : new CaseConfiguration(folder.getProperties());
	}

	/**
	 * Stores the case configuration in the folder.
	 */
	public void updateDeployment(CaseConfiguration caseConfig)
	{
		caseConfig.updateEngineObjectProperties(folder.getProperties());
		folder.save(RefreshMode.REFRESH);
	}

	/**
	 * Creates the "Cases" subfolder that will hold the case folders, unless it exists.
	 */
	public void deployCasesInstanceFolder()
	{
		fetchOrCreateSubFolder(CEPathHelper.casesPathName(folder.get_PathName()), "Cases");
	}

	/**
	 * @return the "CaseStructure" subfolder, created if necessary
	 */
	public Folder createIfNecessaryAndFetchCaseStructureSubFolder()
	{
		return fetchOrCreateSubFolder(CEPathHelper.caseStructurePathName(folder.get_PathName()), "CaseStructure");
	}

	/**
	 * Makes this folder the default value of the case class's case type folder property.
	 */
	public void associateWithCaseClass(PropertyDefinitionObject caseTypeFolderPropDef)
	{
		caseTypeFolderPropDef.set_PropertyDefaultObject(folder);
	}

	/**
	 * Raises a custom event on the case type folder.
	 */
	public void raiseEvent(CustomEvent event)
	{
		folder.raiseEvent(event);
		folder.save(RefreshMode.REFRESH);
	}

	/**
	 * Stores the case properties schema of the case type with its version and property names.
	 */
	public void updateXSD(String caseTypeXSD, int versionNumber, StringList propertyNames)
	{
		folder.getProperties().putValue("CmAcmCaseTypeXSD", caseTypeXSD);
		folder.getProperties().putValue("CmAcmCaseTypeXSDVersionNumber", Integer.valueOf(versionNumber));
		folder.getProperties().putValue("CmAcmPropertyNameList", propertyNames);
		folder.save(RefreshMode.REFRESH);
	}

	private Folder fetchOrCreateSubFolder(String path, String name)
	{
		Folder sub = CEObject.findExistingFolder(targetOS, path);
		if (sub == null)
		{
			CaseMgmtLogger.trace(logger, "Creating folder " + name + " of case type " + caseTypeName);
			sub = createSubFolder(targetOS.getFetchlessCEObject(), folder, name, CASE_TYPE_SUBFOLDER_CLASS);
		}
		return sub;
	}

	private static Folder createSubFolder(ObjectStore os, Folder parent, String name, String className)
	{
		Folder sub = Factory.Folder.createInstance(os, className);
		sub.set_Parent(parent);
		sub.set_FolderName(name);
		sub.save(RefreshMode.REFRESH);
		return sub;
	}
}
