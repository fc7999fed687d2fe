/*
 * Exports a solution folder tree from an object store into a directory of flat files plus a JSON
 * manifest. exportSolutionFileSet records the root folder, refuses to continue if the solution has
 * locks, then has exportFolderContents walk subfolders depth-first and each folder's containees.
 * exportFolder, exportDocument, exportCustomObject and exportRCR each append one JSON entry to the
 * shared exportedObjectsJSON array. Each file written to the export directory is appended to the
 * shared exportedFileList, which also decides unique file names. The manifest, holding a salted
 * SHA-256 hash of the entries, is written last.
 */
package com.ibm.casemgmt.api.admin;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.DynamicReferentialContainmentRelationship;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.core.WorkflowDefinition;
import com.filenet.api.util.Id;
import com.ibm.acm.icmbuilder.api.locking.LockUnlockUtils;
import com.ibm.acm.icmbuilder.exception.AcmException;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * exportedObjectsJSON and exportedFileList are created only in the constructor and are only ever
 * appended to, so an instance holds the results of every export run on it.
 */
public class ExportSolutionFileSet {
	/**
	 * Keys of the manifest header and of the per-file entries; PROPERTIES is also the key under
	 * which each exported object keeps its property map.
	 */
	public static final String PROPERTIES = "Properties";
	public static final String SOLUTION_NAME = "SolutionName";
	public static final String SOLUTION_TYPE = "SolutionType";	
	public static final String SOLUTION_INTEGRATION_TYPE = "SolutionIntegrationType";
	public static final String SOLUTION_PREFIX = "SolutionPrefix";
	public static final String SOLUTION_DESC = "SolutionDescription";
	public static final String SOLUTION_VERSION = "SolutionVersion";
	public static final String MANIFEST_DATE_CREATED = "ManifestDateCreated";	
	public static final String ICM_VERSION = "ICMVersion";
	public static final String EXPORTED_OBJECTS = "ExportedObjects";
	public static final String CONTENT = "Content";
	public static final String HASH = "Hash";
	public static final String FILE_LIST = "FileList";
	public static final String FILE_NAME = "FileName";
	public static final String ZIP_PATH = "ZipPath";
	
	/**
	 * The 'Z' is a literal character, which matches the value only because exportSolutionFileSet
	 * sets the formatter's time zone to UTC.
	 */
	public static final String DATE_TIME_MASK = "yyyy-MM-dd'T'HH:mm:ss'Z'";	
	/**
	 * These names are appended to the solution prefix, so prefix "ABC" gives the manifest file
	 * "ABC_Manifest.json".
	 */
	public static final String MANIFEST_FILE_NAME = "_Manifest.json";
	public static final String SOLUTION_DEFINITION_FILE_NAME = "_Solution_definition_file.xml";
	public static final String PE_CONFIGURATION_FILE_NAME = "_PE_Configuration_file.xml";
	public static final String SOLUTION_WORKFLOW_COLLECTION_NAME = "_Solution_workflow_collection.xpdl";
	/**
	 * Extensions used when exportDocument builds file names; ZIP is the suffix extractZipFile
	 * strips to name the extraction directory.
	 */
	public static final String XPDL = ".xpdl";
	public static final String TXT = ".txt";
	public static final String JS = ".js";
	public static final String JSON = ".json";
	public static final String NLS = "_nls";
	public static final String HTML = ".html";
	public static final String ZIP = ".zip";
		
	/**
	 * 1048576 bytes (1024 * 1024); a fresh array of this size is allocated for each copy in
	 * dumpStreamToFile and for each zip entry in unzip.
	 */
	private static final int BUFFER = 1048576;
	/**
	 * Passed to MessageDigest.getInstance; every Java platform must provide SHA-256, so
	 * NoSuchAlgorithmException is not expected in practice.
	 */
	private static final String HASH_ENCODING = "SHA-256";
	/**
	 * Appended to the whitespace-stripped text before every hash in this class, so a reader can
	 * reproduce a hash only by appending the same string.
	 */
	private static final String SALT = "M4G1C#";
	
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	private static final String CLASS_NAME = ExportSolutionFileSet.class.getName();
	
	/**
	 * Destination of the manifest and of every content file; FileOutputStream does not create
	 * directories, so it must already exist.
	 */
	private String exportDirectoryPath;
	/**
	 * Page and view zip content is downloaded here and expanded into a subdirectory; the directory
	 * itself must already exist.
	 */
	private String tempDirectoryPath;
	/**
	 * One entry per exported folder, document, custom object and containment relationship, in the
	 * order they are visited.
	 */
	private JSONArray exportedObjectsJSON;
	/**
	 * Every file written to the export directory, in write order; isFileNameUnique scans it to
	 * keep generated names distinct.
	 */
	private List<File> exportedFileList;
	
	public ExportSolutionFileSet(String exportDirPath, String tempDirPath) {
	
		exportDirectoryPath = exportDirPath;
		tempDirectoryPath = tempDirPath;
		
		//initialize other fields
		exportedObjectsJSON = new JSONArray();
		exportedFileList = new ArrayList<File>();
	}
	
	/*
	 * Export the solution file sets by creating all files within an export
	 * directory specified in the constructor and return the list of exported
	 * files, including the manifest file. If any errors occur then throw an exception.
	 */
	public List<File> exportSolutionFileSet(Folder solutionFolder) throws IOException, NoSuchAlgorithmException, JSONException, AcmException {
		// The root folder must be exported before anything else, because the following steps read
		// its entry back out of exportedObjectsJSON.
		final String methodName = "exportSolutionFileSet";
		CaseMgmtLogger.entering(logger, CLASS_NAME, methodName); 

		// Create the solution JSON
		JSONObject solutionJSON = new OrderedJSONObject();
		
		// First export the solution folder
		exportFolder(solutionFolder);
		
		// Get solution folder name
		JSONObject solutionFolderJSON = exportedObjectsJSON.getJSONObject(exportedObjectsJSON.size()-1);
		// exportFolder has just appended the root folder's entry, so the last element of the array
		// is that entry.
		String solutionName = solutionFolderJSON.getString("Name");
		
		// Check that solution is not locked
		
		LockUnlockUtils lul = new LockUnlockUtils("", solutionFolder.getObjectStore(), solutionName, null);			
		
		// Checked after the root entry is recorded but before any file is written, so a locked
		// solution ends the export with an exception and no files in the export directory.
		if(lul.hasAnyLocks()) {			
			// exception - Cannot export a solution that has items locked.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0664E.SOLUTION_LOCKED_EXPORT", solutionName);
		}
		
		// solutionJSON is an OrderedJSONObject, so the manifest keeps insertion order: name,
		// optional description and version, prefix, integration type, date, version info, hash and
		// then the exported objects.
		solutionJSON.put(SOLUTION_NAME, solutionName);
		
		// Get solution folder properties and write out to solution JSON object
		JSONObject propertiesJSON = solutionFolderJSON.getJSONObject(PROPERTIES);
		
		// exportFolder stores Description only when it is non-null and CmAcmVersionNumber only
		// when present, so both are optional here.
		boolean hasDescription = propertiesJSON.has("Description");
		if (hasDescription) {
			Object description = propertiesJSON.get("Description");
			solutionJSON.put(SOLUTION_DESC, description);			
		}
		
		boolean hasVersionNumber = propertiesJSON.has("CmAcmVersionNumber");
		if (hasVersionNumber) {
			Object versionNumber = propertiesJSON.get("CmAcmVersionNumber");
			solutionJSON.put(SOLUTION_VERSION, versionNumber);			
		}
		
		// exportFolder adds the prefix and integration type only when the folder class is
		// CmAcmSolutionFolder, so the root folder is expected to be of that class; both are copied
		// as the strings exportFolder stored.
		Object prefix = propertiesJSON.get("CmAcmSolutionPrefix");
		solutionJSON.put(SOLUTION_PREFIX, prefix);

		Object solutionIntegrationType = propertiesJSON.get("CmAcmIntegrationType");
		solutionJSON.put(SOLUTION_INTEGRATION_TYPE, solutionIntegrationType);
		
		// With export path "/out" and prefix "ABC" this is "/out/ABC_Manifest.json"; adding it to
		// the list before any content is written makes that name count as taken in
		// isFileNameUnique.
		String manifestFilepath = exportDirectoryPath + File.separator + prefix.toString() + MANIFEST_FILE_NAME;
		File manifestFile = new File(manifestFilepath);		
		exportedFileList.add(manifestFile);

		CaseMgmtLogger.trace(logger, "Exporting solution: " + solutionName);

		// The creation time is stamped in UTC to agree with the literal 'Z' in DATE_TIME_MASK.
		Date currentDateTime = new Date();
		DateFormat dateFormat = new SimpleDateFormat(DATE_TIME_MASK);
		dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));		
		String dateCreated =  dateFormat.format(currentDateTime);
		solutionJSON.put(MANIFEST_DATE_CREATED, dateCreated);

		// getICMVersionInfo swallows its errors, so this is "" or null when no version can be
		// read.
		String icmVersion = getICMVersionInfo();
		solutionJSON.put(ICM_VERSION, icmVersion);
		 	
		// Iterate through the folder and export subfolders and then documents
		exportFolderContents(solutionFolder, prefix.toString());
	
		MessageDigest md = MessageDigest.getInstance(HASH_ENCODING);
			
		// Create the hash of the exported objects	
		String encryptStr = exportedObjectsJSON.toString().replaceAll("\\s","") + SALT;
		byte[] digest = md.digest(encryptStr.getBytes("UTF-8"));
		String hash = DatatypeConverter.printHexBinary(digest);
		
		solutionJSON.put(HASH, hash);
		solutionJSON.put(EXPORTED_OBJECTS, exportedObjectsJSON);
	
		// Write out the manifest file	
		FileOutputStream fos = new FileOutputStream(manifestFile);
		// The manifest is pretty-printed with an indent of 4, so checking the hash needs the
		// whitespace stripped again from the array's text.
		fos.write(solutionJSON.toString(4).getBytes("UTF-8"));
		fos.close();
		
		CaseMgmtLogger.exiting(logger, CLASS_NAME, methodName);
		
		return exportedFileList;
	}

	/*
	 * Recurse into any subfolders and then export all the objects
	 * contained in the folder.
	 */
	private void exportFolderContents(Folder folder, String prefix) throws IOException, JSONException, NoSuchAlgorithmException {
		// Depth-first walk: each subfolder's entry is added and its whole subtree exported before
		// the current folder's own containees are handled, so a folder's documents follow the
		// entries of all its descendants.
		final String methodName = "exportFolderContents";
		CaseMgmtLogger.entering(logger, CLASS_NAME, methodName); 

		// Reloads the folder so the subfolder and containee collections are read from the server.
		folder.refresh();
		
		FolderSet subfolders = folder.get_SubFolders();
		
		Iterator subfoldersIt = subfolders.iterator();
		
		while (subfoldersIt.hasNext()) {
			Folder sf = (Folder) subfoldersIt.next();
			exportFolder(sf);
			exportFolderContents(sf, prefix);
		}

		ReferentialContainmentRelationshipSet containees = folder.get_Containees();
		
		Iterator containeesIt = containees.iterator();
		while(containeesIt.hasNext()) {
			ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) containeesIt.next();
			// Loads the Head property so that get_Head returns the contained object and its type
			// can be tested.
			rcr.fetchProperty("Head", null);
			IndependentObject obj = rcr.get_Head();
			
			// WorkflowDefinition objects also take this branch, since exportDocument receives them
			// as Documents and tells them apart itself.
			if (obj instanceof Document) {
				Document doc = (Document) obj;
				// The parent folder name feeds file naming for rules, views and Resources.js files
				// in exportDocument.
				String parentFolderName = folder.get_Name();
				String containmentName = rcr.get_ContainmentName();
				exportDocument(doc, containmentName, prefix, parentFolderName);
			}
			else if (obj instanceof CustomObject) {
				CustomObject co = (CustomObject) obj;
				exportCustomObject(co);
			}
			
			// Every containee gets a relationship entry, even a head that is neither a Document
			// nor a CustomObject and so gets no entry of its own; the head's entry, when there is
			// one, comes first.
			exportRCR(rcr);
		}
		
		CaseMgmtLogger.exiting(logger, CLASS_NAME, methodName);
	}

	/*
	 * Export a folder object
	 */
	private void exportFolder(Folder folder) throws JSONException {
		// Every folder entry has Name, ClassIdentity, a fixed SuperclassIdentity of "Folder", Id
		// and a Properties map holding at least FolderName, Parent and PathName.
		final String methodName = "exportFolder";
		CaseMgmtLogger.entering(logger, CLASS_NAME, methodName); 
		
		
		JSONObject folderJSON = new OrderedJSONObject();
		JSONObject folderProperties = new OrderedJSONObject();
		
		// Refreshes so the name, paths and properties read below come from the server.
		folder.refresh();
		
		String folderName = folder.get_Name();
		
		CaseMgmtLogger.trace(logger, "Exporting folder: " + folderName);

		folderJSON.put("Name", folderName);
		
		String className = folder.getClassName();
		
		folderJSON.put("ClassIdentity", className);
		folderJSON.put("SuperclassIdentity", "Folder");
		folderJSON.put("Id", folder.get_Id().toString());
		
		folderProperties.put("FolderName", folder.get_FolderName());
		String parent = folder.get_Parent().get_PathName();
		folderProperties.put("Parent", parent);
		folderProperties.put("PathName", folder.get_PathName());
		
		// Add properties for the master solution folder
		if (className.equals("CmAcmSolutionFolder")) {
			String solDesc = folder.getProperties().getStringValue("Description");
			if (solDesc != null) folderProperties.put("Description", solDesc);
			
			String iconUri = folder.getProperties().getStringValue("CmAcmIconURI");
			if (iconUri != null) folderProperties.put("CmAcmIconURI", iconUri);
			
			Boolean preserveIdentifier = folder.getProperties().getBooleanValue("CmAcmPreserveIdentifier");			
			// Boolean and integer values are stored as strings, so true becomes "true" and an
			// integration type of 3 becomes "3".
			if (preserveIdentifier != null) folderProperties.put("CmAcmPreserveIdentifier", preserveIdentifier.toString());
			
			Integer integrationType = folder.getProperties().getInteger32Value("CmAcmIntegrationType");
			folderProperties.put("CmAcmIntegrationType", integrationType.toString());
			
			String solPrefix = folder.getProperties().getStringValue("CmAcmSolutionPrefix");
			folderProperties.put("CmAcmSolutionPrefix", solPrefix);

			//check whether Rule Persistence Locale and Version Number are present
			folder.refresh(new String[] { "CmAcmRulePersistenceLocale", "CmAcmVersionNumber"} );
			if (folder.getProperties().isPropertyPresent("CmAcmRulePersistenceLocale")) {
				String rulePersistenceLocale = folder.getProperties().getStringValue("CmAcmRulePersistenceLocale");
				folderProperties.put("CmAcmRulePersistenceLocale", rulePersistenceLocale);
			}
			if (folder.getProperties().isPropertyPresent("CmAcmVersionNumber")) {
				String versionNumber = folder.getProperties().getStringValue("CmAcmVersionNumber");
				folderProperties.put("CmAcmVersionNumber", versionNumber);
			}
		}
		
		folderJSON.put(PROPERTIES, folderProperties);
		
		// Save export details
		exportedObjectsJSON.add(folderJSON);

		CaseMgmtLogger.exiting(logger, CLASS_NAME, methodName);		
	}

	/*
	 * Export a document object, which includes extracting all
	 * the content elements of a document and saving them as
	 * individual files in the export directory path
	 */
	private void exportDocument(Document doc, 
			String containmentName, String prefix, String parentFolderName) 
			throws IOException, JSONException, NoSuchAlgorithmException {
		// Builds one document entry and writes each content element to one or more files; each
		// element records its files in a FileList array, one entry for plain content or one per
		// extracted file for page and view zips.
		final String methodName = "exportDocument";
		CaseMgmtLogger.entering(logger, CLASS_NAME, methodName); 
		
		JSONObject docJSON = new OrderedJSONObject();
		JSONObject docProperties = new OrderedJSONObject();
		
		String docName = doc.get_Name();

		CaseMgmtLogger.trace(logger, "Exporting document: " + docName);

		docJSON.put("Name", docName);
		
		String className = doc.getClassName();
		
		docJSON.put("ClassIdentity", className);
		
		// Workflow definitions are told apart by instanceof; the file naming below tests the exact
		// class name instead.
		if (doc instanceof WorkflowDefinition) {
			docJSON.put("SuperclassIdentity", "WorkflowDefinition");
		}
		else {
			docJSON.put("SuperclassIdentity", "Document");			
		}
		docJSON.put("Id", doc.get_Id().toString());
		
		String docTitle = doc.getProperties().getStringValue("DocumentTitle");
		docProperties.put("DocumentTitle", docTitle);
		
		docProperties.put("MimeType", doc.get_MimeType());
		
		// The version series id is recorded alongside the document's own Id.
		VersionSeries docVS = doc.get_VersionSeries();
		String docVSID = docVS.get_Id().toString();
		docProperties.put("VersionSeriesId", docVSID);
		
		// Save content elements into individual files
		JSONArray contentElements = new JSONArray();
		ContentElementList docContentList = doc.get_ContentElements();
		// A null or empty content list leaves ContentElements as an empty array.
		if (docContentList != null && docContentList.size() > 0) {
			Iterator iter = docContentList.iterator();
			// Zero-based position of the element; every special name below applies only to the
			// first element, and later elements fall through to the generic prefixed name.
			int elementCount = 0;
			while(iter.hasNext()) {
				Object contentObj = iter.next();
				JSONObject contentElementJSON = new OrderedJSONObject();				
				
				// Content elements that are not ContentTransfer add an empty JSON object to the
				// array and no file.
				if (contentObj instanceof ContentTransfer) {
					
					ContentTransfer ct = (ContentTransfer) contentObj;					
					String retrievalName = ct.get_RetrievalName();						
					JSONArray fileListArray = new JSONArray();
					
					// The first element of a page or view is handled as a zip: it is saved in the
					// temp directory, expanded, and its files are flattened into the export
					// directory, page files named with the solution prefix and view files with the
					// parent folder name.
					if ((className.equals("CmAcmPage") || className.equals("CmAcmView")) &&
						elementCount == 0) {
						
						// Export the files contained in the zip container
						InputStream stream = ct.accessContentStream();
						// The retrieval name is joined onto the temp path, so checkInDirectory
						// throws an IOException when the result resolves outside the temp
						// directory.
						String zipFilePath = tempDirectoryPath + File.separator + retrievalName;
						File destinationFile = checkInDirectory(new File(zipFilePath), tempDirectoryPath);
						dumpStreamToFile(stream, destinationFile);
						
						String expandedZipPath = extractZipFile(zipFilePath, tempDirectoryPath);
						
						if (className.equals("CmAcmPage")) {
							processZipDirectory(expandedZipPath, "", exportDirectoryPath, prefix, fileListArray, exportedFileList);
						} 
						
						if (className.equals("CmAcmView")) {
							processZipDirectory(expandedZipPath, "", exportDirectoryPath, parentFolderName, fileListArray, exportedFileList);
						}
					}
					else {
													
						// Dump the content to the export directory
						MessageDigest md = MessageDigest.getInstance(HASH_ENCODING);
						InputStream stream = ct.accessContentStream();
						
						String contentFileName;
						String fullContentFilePath;
						
						// The first matching case names the file. With prefix "ABC":
						// "ABC_Solution_definition_file.xml"; a rule in folder "Rules" with
						// reference name "R1" gives "Rules_R1.txt"; Resources.js gives
						// "ABC_Resources.js" in folder "nls" and "ABC_Resources_fr.js" in folder
						// "fr".
						if (docName.equals("Solution Definition") && elementCount == 0) {
							contentFileName = prefix + SOLUTION_DEFINITION_FILE_NAME;
							fullContentFilePath = exportDirectoryPath + File.separator + contentFileName;
						}
						else if (docName.equals("PE Configuration") && elementCount == 0) {
							contentFileName = prefix + PE_CONFIGURATION_FILE_NAME;						
							fullContentFilePath = exportDirectoryPath + File.separator + contentFileName;
						}
						else if (docName.equals("Solution Workflow Collection") && elementCount == 0) {
							contentFileName = prefix + SOLUTION_WORKFLOW_COLLECTION_NAME;
							fullContentFilePath = exportDirectoryPath + File.separator + contentFileName;
						}
						else if (className.equals("WorkflowDefinition") && elementCount == 0) {
							// Uses the containment name from the relationship, so containment
							// "MyFlow" gives "MyFlow.xpdl".
							contentFileName = containmentName + XPDL;
							fullContentFilePath = exportDirectoryPath + File.separator + contentFileName;
						}
						else if (className.equals("CmAcmRule") && elementCount == 0) {
							String ruleName = doc.getProperties().getStringValue("CmAcmReferenceName");
							if (ruleName == null) {
								ruleName = docName;
							}							
							contentFileName = parentFolderName + "_" + ruleName + TXT;
							fullContentFilePath = exportDirectoryPath + File.separator + contentFileName;
						}
						else if (docName.equals("Resources.js") && elementCount == 0 ) {						
							// Use folder name to determine the locale
							String locale = "";
							if (!parentFolderName.equals("nls")) {
								locale = "_" + parentFolderName;
							}
							contentFileName = prefix + "_Resources" + locale + JS;
							fullContentFilePath = exportDirectoryPath + File.separator + contentFileName;
						}
						else {
							// Append the prefix to the filename
							contentFileName = prefix + "_" + retrievalName;
							// Only this generic branch goes through createUniqueFileName; with
							// "ABC_logo.png" already written this yields "ABC_logo_1.png". The
							// fixed names above are used as built.
							String uniqueFileName = createUniqueFileName(contentFileName);
							contentFileName = uniqueFileName;
							fullContentFilePath = exportDirectoryPath + File.separator + uniqueFileName;						
						}
						
						// Throws an IOException before anything is written if the built name
						// resolves outside the export directory.
						File destinationFile = checkInDirectory(new File(fullContentFilePath), exportDirectoryPath);
						dumpStreamToFile(stream, destinationFile);
						
						// Generate hash of the exported file
						Scanner sc = new Scanner(destinationFile, "UTF-8");
						// The "\\A" delimiter makes next() return the whole file as one token. An
						// empty file has no token and is hashed as an empty string.
						String text = (sc.useDelimiter("\\A").hasNext() ? sc.next() : "").replaceAll("\\s","") + SALT;
						// The file text, read as UTF-8 with all whitespace removed, is followed by
						// SALT and hashed, the same scheme used for the manifest hash.
						sc.close();
						md.update(text.getBytes("UTF-8"));
						byte[] digest = md.digest();
						String hash = DatatypeConverter.printHexBinary(digest);
						
						JSONObject fileJSON = new OrderedJSONObject();
						fileJSON.put(FILE_NAME, contentFileName);
						fileJSON.put(HASH, hash);
						fileListArray.add(fileJSON);
						
						// Save exported content file for export zip process
						exportedFileList.add(destinationFile);						
					}
					
					// ContentType and the optional RetrievalName are recorded for both zip and
					// plain content.
					contentElementJSON.put("ClassIdentity", "ContentTransfer");
					contentElementJSON.put("ContentType", ct.get_ContentType());
					
					// Add the retrieval name to the content element JSON if available
					if (ct.get_RetrievalName() != null) {
						contentElementJSON.put("RetrievalName", retrievalName);
					}
					
					contentElementJSON.put(FILE_LIST, fileListArray);
				}
				
				contentElements.add(contentElementJSON);
				elementCount++;
			}
		}
		
		docProperties.put("ContentElements", contentElements);
		
		// Class-specific properties: integers are stored as strings, null strings become "" for
		// rules and views, and a page's Description is omitted when null.
		if (className.equals("CmAcmPage")) {
			String description = doc.getProperties().getStringValue("Description");
			if (description != null) docProperties.put("Description", description);
			
			Integer pageType = doc.getProperties().getInteger32Value("CmAcmType");
			docProperties.put("CmAcmType", pageType.toString());
			
			String referenceName = doc.getProperties().getStringValue("CmAcmReferenceName");
			if (referenceName == null) referenceName = "";
			docProperties.put("CmAcmReferenceName", referenceName);			
		}
		else if (className.equals("CmAcmRule")) {
			
			String description = doc.getProperties().getStringValue("Description");
			if (description == null) description = "";
			docProperties.put("Description", description);
						
			// CmAcmRuleType property may not be present
			if (doc.getProperties().isPropertyPresent("CmAcmRuleType")) {
				Integer ruleType = doc.getProperties().getInteger32Value("CmAcmRuleType");
				docProperties.put("CmAcmRuleType", ruleType.toString());
			}
			
			String parametersDefinition = doc.getProperties().getStringValue("CmAcmParametersDefinition");
			if (parametersDefinition == null) parametersDefinition = "";
			docProperties.put("CmAcmParametersDefinition", parametersDefinition);
			
			String referenceName = doc.getProperties().getStringValue("CmAcmReferenceName");
			if (referenceName == null) referenceName = "";
			docProperties.put("CmAcmReferenceName", referenceName);
		}
		else if (className.equals("CmAcmView")) {
			
			String description = doc.getProperties().getStringValue("Description");
			if (description == null) description = "";
			docProperties.put("Description", description);
			
			String referenceName = doc.getProperties().getStringValue("CmAcmReferenceName");
			if (referenceName == null) referenceName = "";
			docProperties.put("CmAcmReferenceName", referenceName);
		}
		
		docJSON.put(PROPERTIES, docProperties);

		// Save export details
		exportedObjectsJSON.add(docJSON);

		CaseMgmtLogger.exiting(logger, CLASS_NAME, methodName);		
	}

	/*
	 * Export a custom object
	 */
	private void exportCustomObject(CustomObject co) throws JSONException {
		// Every custom object entry has a Properties map; it stays empty unless the class is a
		// lock control or a draft area.
		final String methodName = "exportCustomObject";
		CaseMgmtLogger.entering(logger, CLASS_NAME, methodName); 
		
		JSONObject cObjJSON = new OrderedJSONObject();
		JSONObject cObjProperties = new OrderedJSONObject();
	
		String coName = co.get_Name();

		CaseMgmtLogger.trace(logger, "Exporting custom object: " + coName);

		cObjJSON.put("Name", coName);
		
		String className = co.getClassName();
		
		cObjJSON.put("ClassIdentity", className);		
		cObjJSON.put("SuperclassIdentity", "CustomObject");
		cObjJSON.put("Id", co.get_Id().toString());
	
		if (className.equals("CmAcmSolutionLockControl")) {
			
			String lockDefintion = co.getProperties().getStringValue("CmAcmLockDefinition");
			if (lockDefintion != null) cObjProperties.put("CmAcmLockDefinition", lockDefintion);
			
			Integer ssn = co.getProperties().getInteger32Value("CmAcmSaveSequenceNumber");
			// The save sequence number is stored as a string, so 12 becomes "12".
			cObjProperties.put("CmAcmSaveSequenceNumber", ssn.toString());
		}
		else if (className.equals("CmAcmDraftArea")) {
			
			String savedDefinitions = co.getProperties().getStringValue("CmAcmSavedDefinitions");
			if (savedDefinitions != null) cObjProperties.put("CmAcmSavedDefinitions", savedDefinitions);
		}
		
		cObjJSON.put(PROPERTIES, cObjProperties);

		// Save export details
		exportedObjectsJSON.add(cObjJSON);
		
		CaseMgmtLogger.exiting(logger, CLASS_NAME, methodName);		
	}

	/*
	 * Export the RCR object
	 */
	private void exportRCR(ReferentialContainmentRelationship rcr) throws JSONException {
		// Each relationship entry records its containment name, a reference to its head and the
		// path of its tail folder.
		final String methodName = "exportRCR";
		CaseMgmtLogger.entering(logger, CLASS_NAME, methodName); 
		
		JSONObject rcrJSON = new OrderedJSONObject();
		JSONObject rcrProperties = new OrderedJSONObject();

		// Reloads the relationship so its name, class, head and tail are read from the server.
		rcr.refresh();
		
		String rcrName = rcr.get_Name();

		CaseMgmtLogger.trace(logger, "Exporting RCR: " + rcrName);

		rcrJSON.put("Name", rcrName);
		
		String className = rcr.getClassName();
		
		rcrJSON.put("ClassIdentity", className);
		rcrJSON.put("SuperclassIdentity", "ReferentialContainmentRelationship");
		rcrJSON.put("Id", rcr.get_Id().toString());
		
		rcrProperties.put("ContainmentName", rcr.get_ContainmentName());
		
		IndependentObject head = rcr.get_Head();
		String headId = head.getObjectReference().getObjectIdentity();
		String headSuperClassName;
		
		// WorkflowDefinition is tested before Document because a workflow definition is also a
		// Document; in the other order it would be labelled "Document".
		if (head instanceof WorkflowDefinition) {
			headSuperClassName = "WorkflowDefinition";
		}
		else if (head instanceof Document) {
			headSuperClassName = "Document";			
		}
		else if (head instanceof CustomObject) {
			headSuperClassName = "CustomObject";			
		}
		else if (head instanceof Folder) {
			headSuperClassName = "Folder";
		}
		else {
			// Any other head type falls back to the class identity of its object reference.
			headSuperClassName = head.getObjectReference().getClassIdentity();
		}
		
		// The head reference is a plain JSONObject, unlike the ordered objects used for the
		// entries themselves.
		JSONObject headObjectReferenceJSON = new JSONObject();
		headObjectReferenceJSON.put("SuperclassIdentity", headSuperClassName);
		headObjectReferenceJSON.put("Id", headId);		
		rcrProperties.put("Head", headObjectReferenceJSON);
		
		// The relationships passed in come from folder.get_Containees, so their tail is a folder
		// and the cast holds for them.
		Folder tailFolder = (Folder) rcr.get_Tail();
		rcrProperties.put("Tail", tailFolder.get_PathName());

		// Dynamic relationships follow a version series, and its id is recorded in addition to the
		// head reference.
		if (className.equals("DynamicReferentialContainmentRelationship")) {
			DynamicReferentialContainmentRelationship drcr = (DynamicReferentialContainmentRelationship) rcr;
			VersionSeries vs = drcr.get_VersionSeries();
			Id vsId = vs.get_Id();
			rcrProperties.put("VersionSeriesId", vsId.toString());
		}
		
		rcrJSON.put(PROPERTIES, rcrProperties);

		// Save export details
		exportedObjectsJSON.add(rcrJSON);
		
		CaseMgmtLogger.exiting(logger, CLASS_NAME, methodName);		
	}

	/*
	 * Process contents of zip directory recursively and dump each file
	 * as an individual file in the destination directory. The generated
	 * file entries are added to the given JSON array and file list.
	 */
	private void processZipDirectory(String expandedZipPath, String relativeZipPath,
			String exportDirectoryPath, String filePrefix, JSONArray fileListJSONArray, List<File> fileList) 
			throws IOException, NoSuchAlgorithmException, JSONException { 
		// Recurses with the extraction root fixed and relativeZipPath growing from "" at the top.
		// Under root "/tmp/page123", entry "a.png" in subdirectory "img" gets relative path
		// "img/a.png" and full path "/tmp/page123/img/a.png".
		final String methodName = "processZipDirectory";
		CaseMgmtLogger.entering(logger, CLASS_NAME, methodName); 

		//Create a File object representing the directory
		String fullZipFilePath = expandedZipPath;
		if (!relativeZipPath.equals("")) {
			fullZipFilePath += File.separator + relativeZipPath;
		}
		
		// File.list gives no guaranteed order, so which of two equal bare names gets the numeric
		// suffix depends on listing order.
		File expandedZipFolder = new File(fullZipFilePath);
		
		// Get a listing of the directory content
		for (String fileName : expandedZipFolder.list()) {
			
			String newExpandedZipPath;
			
			if (relativeZipPath.equals("")) {
				newExpandedZipPath = fileName;
			}
			else {
				newExpandedZipPath = relativeZipPath + File.separator + fileName;
			}
			
			String newFullFilePath = expandedZipPath + File.separator + newExpandedZipPath;
			
			//Create a File object for the output file
			File file = new File(newFullFilePath);

			if (file.isDirectory()) {
				processZipDirectory(expandedZipPath, newExpandedZipPath, exportDirectoryPath, filePrefix, fileListJSONArray, fileList);
			}
			else {		
				// A new digest per file keeps each hash independent.
				MessageDigest md = MessageDigest.getInstance(HASH_ENCODING);
				
				FileInputStream stream =  new FileInputStream(file);
				// Output names are flattened to the bare file name with the prefix added, and a
				// numeric suffix when that name is already taken. The path
				// inside the zip is kept only in ZIP_PATH, with "/" separators; for example
				// "img\a.png" on Windows is recorded as "img/a.png".
				String destFileName = createUniqueFileName(filePrefix + "_" + fileName);
				String updatedZipPath = newExpandedZipPath.replace(File.separator, "/");
				String destFilePath = exportDirectoryPath + File.separator + destFileName;
				File destinationFile = new File(destFilePath);			
				dumpStreamToFile(stream, destinationFile);
				
				// Generate hash of the exported file
				Scanner sc = new Scanner(destinationFile, "UTF-8");
				// Hashed with the same whitespace-stripped, salted scheme as other content files.
				String text = (sc.useDelimiter("\\A").hasNext() ? sc.next() : "").replaceAll("\\s","") + SALT;
				sc.close();
				md.update(text.getBytes("UTF-8"));
				byte[] digest = md.digest();
				String hash = DatatypeConverter.printHexBinary(digest);
				
				JSONObject fileJSON = new OrderedJSONObject();
				fileJSON.put(FILE_NAME, destFileName);
				fileJSON.put(ZIP_PATH, updatedZipPath);
				fileJSON.put(HASH, hash);
				fileListJSONArray.add(fileJSON);
				
				// Save exported file for export zip processing
				fileList.add(destinationFile);
			}
		}
		
		CaseMgmtLogger.exiting(logger, CLASS_NAME, methodName); 
	}

	/*
	 * Make sure that a file built from a directory path and a name
	 * resolves to a location inside that directory.
	 */
	private static File checkInDirectory(File file, String dirPath) throws IOException {
		// Canonical paths drop a trailing separator, so it is added back; this way "/out" does not
		// match a file under "/output", while "/out/a.txt" passes and the file is returned
		// unchanged.
		String dirCanonicalPath = new File(dirPath + File.separator).getCanonicalPath();
		if (!dirCanonicalPath.endsWith(File.separator)) {
			dirCanonicalPath += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(dirCanonicalPath)) {
			throw new IOException("File name resolves outside its directory: " + file.getPath());
		}
		return file;
	}

	/*
	 * Dump a stream to a named file. If the file does not exist, create it.
	 * If it already exists overwrite it.
	 */
	private static void dumpStreamToFile(InputStream sourceStream,
			File destinationFile) throws IOException {
		
		// Creates or truncates the file. The loop stops when read returns -1 at end of stream. The
		// source stream is closed here, so callers must not reuse it.
		OutputStream out = new FileOutputStream(destinationFile);
		byte buf[] = new byte[BUFFER];
		int len;
		while((len=sourceStream.read(buf))>0)
		out.write(buf,0,len);

		//Close the input and output streams
		sourceStream.close();
		out.close();
	}
	
	private static String extractZipFile(String zipFilePath, String tempDirPath) throws IOException {
		
		// Builds a new extraction directory from the zip's name and the current time, unzips into
		// it and returns its path for processZipDirectory.
		final String methodName = "extractZipFile";
		CaseMgmtLogger.entering(logger, CLASS_NAME, methodName); 

		//Create a File object representing the zip file
		File solutionPackageFile = new File(zipFilePath);

		//Strip the zip suffix from the file name
		String solutionPackageName = solutionPackageFile.getName();

		// Cuts at the first ".zip" found, so "page.zip" becomes "page"; a name starting with
		// ".zip" (position 0) is kept whole.
		int suffixPos = solutionPackageName.indexOf(ZIP);
		if (suffixPos > 0) {
			solutionPackageName = solutionPackageName.substring(0, suffixPos);
		}
				
		Date date = new Date();
		
		String extractedPath = tempDirPath;
		if (!tempDirPath.endsWith(File.separator)) {
			extractedPath += File.separator;
		}
		
		// Appending epoch milliseconds gives a fresh name per call, e.g. "/tmp/" + "page" + the
		// millisecond count.
		extractedPath += solutionPackageName + date.getTime();
		
		//Unzip the zip file
		unzip(zipFilePath, extractedPath);
		
		CaseMgmtLogger.exiting(logger, CLASS_NAME, methodName); 

		return extractedPath;
	}

	private static void unzip(String zipFilePath, String destPath) throws IOException {
		
		// Extracts every entry whose canonical path lies under destPath; other entries are skipped
		// without error.
		BufferedOutputStream dest = null;
		BufferedInputStream is = null;
		File f = null;
		
		ZipFile zipfile = new ZipFile(zipFilePath);
		// A trailing separator makes the prefix test match only on a directory boundary, so a
		// sibling such as "dest2" does not count as inside "dest".
		String destCanonicalPath = new File(destPath).getCanonicalPath() + File.separator;

		for (Enumeration<? extends  ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {

			ZipEntry entry = (ZipEntry) e.nextElement();

			is = new BufferedInputStream(zipfile.getInputStream(entry));

			byte[] data = new byte[BUFFER];

			f = new File(destPath+File.separator+entry.getName());

			// Skip entries that would be written outside the destination directory
			if (!f.getCanonicalPath().startsWith(destCanonicalPath)) {
				is.close();
				continue;
			}

			// Directory entries only create directories; for files, parent directories are made
			// first because a zip may list files without entries for their directories.
			if(entry.isDirectory()){
				f.mkdirs();
				continue;
			} else {
				(f.getParentFile()).mkdirs();
				f.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(f);
			dest = new BufferedOutputStream(fos, BUFFER);

			int count;

			while ((count = is.read(data, 0, BUFFER)) != -1) {
				dest.write(data, 0, count);
			}

			dest.flush();
			dest.close();
			fos.close();
			is.close();
		}

		zipfile.close();
	}

	private String createUniqueFileName(String name) {
		// Add a suffix to the file name if it is not unique
		
		int i = 1;
		String testName = name;
		
		String baseFileName = name;
		String extension = "";
		int extensionIndex = name.lastIndexOf('.');
		
		// An index above 0 keeps names such as ".project", whose only dot is first, whole as the
		// base so the suffix goes at the end.
		if (extensionIndex > 0) {
			baseFileName = name.substring(0, extensionIndex);
			extension = name.substring(extensionIndex);
		}
		
		while (!isFileNameUnique(testName)) {
			testName = baseFileName + "_" + Integer.toString(i++) + extension;
		}
		
		return testName;
	}

	private boolean isFileNameUnique(String name) {

		// Compares the bare, case-sensitive name against every file recorded so far, not against
		// files on disk, and scans the whole list on each call.
		boolean foundFileName = false;
		
		for (File f : exportedFileList) {
			foundFileName = foundFileName || f.getName().equals(name);
		}
		
		return !foundFileName;
	}
	
	private String getICMVersionInfo() {
		 // Reads Specification-Version from the manifest of the jar holding this class; "%20" is
		 // turned back into spaces so the URL path can open as a file. Any failure is logged and
		 // "" returned; a manifest without the attribute gives null.
		 String buildInfo = "";
		 try {
			 String fpath = this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile();
			 fpath = fpath.replaceAll("%20", " ");
			 JarFile jf = new JarFile(fpath);
			 try {
			 Manifest mf = jf.getManifest();
			 if (mf != null) {
				 Attributes attr = mf.getMainAttributes();
				 buildInfo = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
			 }
			 } finally {
				 jf.close();
			 }
		 }

		 catch (Exception ex) {
		   
		   CaseMgmtException err = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0278E.ERROR_RETRIEVING_VERSION_INFO", ex , new Object[] { ex.getLocalizedMessage() });
		   CaseMgmtLogger.error(logger, err.getLocalizedMessage(), ex);
		 }
		 
		 return buildInfo;
	}
}
