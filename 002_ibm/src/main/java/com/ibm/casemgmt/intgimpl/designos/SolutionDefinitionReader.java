package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.jaxb.JAXBSingleton;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class analyzes the Solution Definition object, extracting the name, description
 * and prefix and makes these values available to the caller.
 *
 */
public final class SolutionDefinitionReader {
	private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	private ObjectStoreReference designObjectStore;
	private String solutionName;
	private InputStream currSolStream;
	private SolutionType currSolution;
	// True if the SDF is taken from the template
	private boolean sourceIsTemplate;
	
	private String sdfMimeType;
	private String sdfClassName;
	private String sdfTitle;
	private String currentSolutionName;
	private String currentSolutionDesc;
	private String currentPrefix;
	private Id sdfId;
	private Id sdfVsId;
	private Integer majorVersionNumber;
	private boolean bCheckOut;
	private List<String> solutionNames;

	public static SolutionDefinitionReader loadSolutionDefinitionFromSolution (ObjectStoreReference designOS, String solutionName) {
		// The last argument picks the Solutions folder (false) or the Solution Templates folder
		// (true).
		SolutionDefinitionReader reader = new SolutionDefinitionReader (designOS, solutionName, false);
		reader.loadSolutionDefinition();
		return reader;		
	}
	
	public static SolutionDefinitionReader loadSolutionDefinitionFromTemplate (ObjectStoreReference designOS, String solutionName) {
		SolutionDefinitionReader reader = new SolutionDefinitionReader (designOS, solutionName, true);
		reader.loadSolutionDefinition();
		return reader;		
	}

	private SolutionDefinitionReader(ObjectStoreReference designOS,
			String solutionName, boolean sourceIsTemplate) {
		this.designObjectStore = designOS;
		this.solutionName = solutionName;
		this.sourceIsTemplate = sourceIsTemplate;
		// Null means the solution names have not been loaded yet. getSolutionNames returns null
		// until solutionNameAlreadyExists has run.
		solutionNames = null;
	}
	
	/**
	 * @return the MIME type of the Solution Definition document.
	 */
	public String getSdfMimeType() {
		return sdfMimeType;
	}
	
	/**
	 * @return the name of the class that the Solution Definition is based on.
	 */
	public String getSdfClassName () {
		return sdfClassName;
	}
	
	/**
	 * @return the title of the SDF document.
	 */
	public String getSdfTitle() {
		// The title, name, description and prefix getters return "" instead of null, so callers
		// need no null check.
		return nullToEmptyString(sdfTitle);
	}
	
	/**
	 * @return true if the Solution Definition object is currently checked out.
	 */
	public boolean isCheckOut() {
		return bCheckOut;
	}
	
	/**
	 * @return the Content Engine Id of the Solution Definition document.
	 */
	public Id getSdfId () {
		return sdfId;
	}
	
	/**
	 * @return the Content Engine version series Id of the Solution Definition document.
	 */
	public Id getSdfVsId() {
		return sdfVsId;
	}
	
	/**
	 * @return the major version number of the Solution Definition document.
	 */
	public Integer getMajorVersionNumber() {
		return majorVersionNumber;
	}
	
	/**
	 * @return the name of the solution from the Solution Definition document.
	 */
	public String getCurrentSolutionName () {
		return nullToEmptyString(currentSolutionName);
	}
	
	/**
	 * @return the description of the solution from the Solution Definition document.
	 */
	public String getCurrentSolutionDescription() {
		return nullToEmptyString(currentSolutionDesc);
	}
	
	/**
	 * @return the prefix of the solution from the Solution Definition document.
	 */
	public String getCurrentPrefix() {
		return nullToEmptyString(currentPrefix);
	}
	
	/**
	 * @return the deserialized solution from the Solution Definition document.
	 */
	public SolutionType getSolution() {
		return currSolution;
	}
	
	/**
	 * @return the version of the solution from the Solution Definition document.
	 */
	public String getSolutionVersion() {
		// getSolution is non-null for any reader returned by the factories.
		return getSolution().getProductVersion(); 
	}
	
	/**
	 * This reads currSolStream, so it must run only after getSdfContent has opened the content
	 * stream. Any deserialized object that is not a SolutionType raises A0280E with the solution
	 * name and the actual class name.
	 */
	private SolutionType deserializeSolutionType() {
		JAXBSingleton js = JAXBSingleton.getSingleton();
		Object o = js.deserializeStream (currSolStream);
		if (o instanceof SolutionType) {
			SolutionType sol = (SolutionType) o;
			return sol;
		}
		else {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException (
				"A0280E.WRONG_TYPE_WHEN_DESERIALIZING",
				solutionName,
				o.getClass().getName());
		}
	}
	
	private String nullToEmptyString(String val) {
		String effectiveVal = val;
		if (effectiveVal == null) {
			effectiveVal = "";
		}
		return effectiveVal;
	}
	
	/**
	 * The order matters: getSdfContent sets currSolution, which findNameDescPrefix reads. A
	 * missing document or content element throws, so a reader returned by the factories always has
	 * its solution loaded.
	 */
	private void loadSolutionDefinition () {
		Document sdfDoc = getSDF();
		if (sdfDoc != null) {
			bCheckOut = sdfDoc.get_IsReserved();
			sdfMimeType = sdfDoc.get_MimeType();
			sdfClassName = sdfDoc.getClassName();
			sdfTitle = sdfDoc.getProperties().getStringValue("DocumentTitle");
			sdfId = sdfDoc.get_Id();
			sdfVsId = sdfDoc.get_VersionSeries().get_Id();
			majorVersionNumber = sdfDoc.get_MajorVersionNumber();
			getSdfContent(sdfDoc);
			findNameDescPrefix();
		}
		else {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0583E.SOLUTION_DEFINITION_FILE_NOT_FOUND",
					solutionName
					);
		}
	}
	
	private Document getSDF() {
		CaseMgmtLogger.info(logger, "getSDF");
		String initialPath;
		if (sourceIsTemplate) {
			initialPath = "/IBM Case Manager/Solution Templates";
		}
		else {
			initialPath = "/IBM Case Manager/Solutions";
		}
		// With solutionName "Claims" this gives "/IBM Case Manager/Solutions/Claims", or "/IBM
		// Case Manager/Solution Templates/Claims" for a template.
		String folderPath = initialPath + "/" + solutionName;
		FolderReference solutionFolderRef =
				new FolderReference(designObjectStore, folderPath);
		// A missing folder raises A0282E with the full path before fetchCEObject is tried.
		if (solutionFolderRef.fetchOptionalCEObject() == null) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0282E.SOLUTION_FOLDER_NOT_FOUND",
					ErrorCategory.SOLUTION_FOLDER_NOT_FOUND,
					new Object[] { folderPath });
		}
		Document SDF = CEObject.getDocument (designObjectStore,
				solutionFolderRef.fetchCEObject(),
				"Solution Definition" );
		CaseMgmtLogger.info(logger, "found document");
		return SDF;
	}
	
	private void getSdfContent (Document sdf) {
		CaseMgmtLogger.info(logger, "getSdfContent");
		ContentElementList elements = sdf.get_ContentElements();
		// A null or empty content list raises A0281E rather than leaving currSolution unset.
		if (elements != null && elements.size() > 0) {
			// Only the first content element is read.
			ContentTransfer element = (ContentTransfer) elements.get(0);
			currSolStream = element.accessContentStream();
			try {
				currSolution = deserializeSolutionType();
			} finally {
				try {
					currSolStream.close();
				} catch (IOException e) {
					CaseMgmtLogger.info(logger, "could not close content stream: " + e.getMessage());
				}
			}
		} else {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0281E.MISSING_CONTENT_ELEMENT_ERROR",solutionName) ;
		}
	}
	
	private void findNameDescPrefix() {
		CaseMgmtLogger.info(logger, "findNameDescPrefix");
		currentSolutionName = currSolution.getName();
		currentSolutionDesc = currSolution.getDescription();
		currentPrefix = currSolution.getPrefix();
	}

	private void loadSolutionsInfo() {
		CaseMgmtLogger.info(logger, "in loadSolutionsInfo");
		solutionNames = new ArrayList<String>();
		// This always lists the Solutions folder, even when the reader was built from a template.
		Folder solutionsFolder = CEObject.findExistingFolder(designObjectStore, "/IBM Case Manager/Solutions");
		FolderSet subFolders = solutionsFolder.get_SubFolders();
		Iterator it = subFolders.iterator();
		while (it.hasNext()) {
			Folder subFolder = (Folder) it.next();
			String name = subFolder.get_Name();
			CaseMgmtLogger.info(logger, "adding " + name + " to solution list");
			this.solutionNames.add(name);
		}
	}
	
	/**
	 * @return the names of the solutions in the design object store, or null if they
	 * have not been loaded yet.
	 */
	public List<String> getSolutionNames () {
		return this.solutionNames;
	}
	
	/**
	 * 
	 * @param solutionName the solution name to look for, compared ignoring case
	 * @return true if a solution with the given name exists already
	 */
	public boolean solutionNameAlreadyExists (String solutionName) {
		boolean exists = false;
		// The name list is loaded on the first call and then reused. Folders added under Solutions
		// after that are not seen by this reader.
		if (this.solutionNames == null) {
			loadSolutionsInfo();
		}
        for (int i = 0; i < solutionNames.size(); i++) {
       		String name = solutionNames.get(i);
       		// The match ignores case, so "claims" matches an existing "Claims".
       		if (name.equalsIgnoreCase(solutionName)) {
       			exists = true;
       			break;
       		}
        }
		return exists;
	}
}
