/*
 * Produces a PDF case package from a JSON description of its sections. createJsonForCasePackage
 * turns caller flags into that JSON: a review package section, optional property, document and
 * relationship sections, and case information last. createPackage then resolves the
 * CASEINFORMATION, REVIEWPACKAGE and DOCUMENTS sections against the object store, converts the
 * JSON to XML, and passes it with an XSL stylesheet to CasePDFGenerator. Instances keep state
 * between calls: documentIdsAlreadyAdded, the two zip id lists, the inputMap flags and packageName
 * build up and are not reset by this class, so reusing an instance carries them into the next
 * package.
 */
package com.ibm.casemgmt.api.casepackage;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.CaseRelationship;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.properties.CaseMgmtChoice;
import com.ibm.casemgmt.api.properties.CaseMgmtChoiceList;
import com.ibm.casemgmt.api.properties.CaseMgmtProperties;
import com.ibm.casemgmt.api.properties.CaseMgmtProperty;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.json.utils.XML;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CasePackageUtil {
	
	
	private enum specialChar {
        LESSTHAN, GREATERTHAN,APOS,AMP, QUOTE
    }
	
	/**
	 * String form of the Id of every document that addDocumentToJSONArray has written so far, used
	 * to skip repeats. createPackage hands this same set to CaseInfoPackage. Within a folder tree,
	 * a document filed in two folders is therefore listed once, under whichever folder is reached
	 * first.
	 */
	private HashSet<String> documentIdsAlreadyAdded = new HashSet<String>();      
	/**
	 * Keys of the package JSON that createJsonForCasePackage writes and createPackage reads. The
	 * XML given to the stylesheet is built from this JSON, so renaming a key changes what the
	 * stylesheet receives.
	 */
	public static final String JSON_KEY_CASEPACKAGE_DETAILS       = "casePackageDetails";
	public static final String JSON_KEY_SECTIONS                  = "sections";
	public static final String JSON_KEY_GLOBALSETTINGS            = "globalSettings";
	public static final String JSON_KEY_SECTION_NAME              = "sectionName";
	public static final String JSON_KEY_SECTION_TITLE             = "sectionTitle";
	public static final String JSON_KEY_SECTION_DESCRIPTION       = "SectionDescription";
	/**
	 * Section names that createPackage matches against sectionName. The match ignores case, so
	 * "documents" selects the DOCUMENTS branch as well.
	 */
	public static final String CASEPROPERTIES_SECTION_NAME        = "CASEPROPERTIES";
	public static final String SYSTEMPROPERTIES_SECTION_NAME      = "SYSTEMPROPERTIES";
	public static final String CASEINFORMATION_SECTION_NAME       = "CASEINFORMATION";
	public static final String REVIEWPACKAGE_SECTION_NAME         = "REVIEWPACKAGE";
	public static final String DOCUMENTS_SECTION_NAME             = "DOCUMENTS";
	public static final String RELATEDCASES_SECTION_NAME          = "RELATEDCASES";
	public static final String JSON_KEY_SECTION_ADDITIONAL_INFORMATION = "SectionAdditionalInformation";
	public static final String JSON_KEY_ENABLE_ALL_COMMENTS       = "enableAllComments";
	public static final String JSON_KEY_ENABLE_CASE_COMMENTS      = "enableCaseComments";
	public static final String JSON_KEY_ENABLE_TASK_COMMENTS      = "enableTaskComments";
	public static final String JSON_KEY_ENABLE_WORKITEM_COMMENTS  = "enableWorkitemComments";
	public static final String JSON_KEY_ENABLE_DOC_COMMENTS       = "enableDocComments";
	public static final String JSON_KEY_ENABLE_CASE_EVENTS        = "enableCaseEvents";
	public static final String JSON_KEY_ENABLE_CASE_HISTORY       = "enableCaseHistory";
	public static final String JSON_KEY_IGNORE_NONEXISTENT_CASESTORE_ERRORS       = "ignoreNonExistentCaseStoreRelatedErrors";
	public static final String JSON_KEY_CREATOR                   = "creator";
	public static final String JSON_KEY_SUBJECT                   = "subject";
	public static final String JSON_KEY_KEYWORDS                  = "keywords";
	public static final String JSON_KEY_TITLE                     = "Title";
	public static final String JSON_KEY_NAME                      = "name";
	public static final String JSON_KEY_PACKAGE_DESCRIPTION       = "packageDescription";
	public static final String JSON_KEY_EXPORTALLDOCS             = "exportAllDocuments";
	public static final String JSON_KEY_SECTIONELEMENTS            = "sectionElements";
	public static final String JSON_KEY_SUBSECTIONS            = "subsections";
	/**
	 * Depth passed to every FilterElement in pf, so properties that hold objects (SubFolders,
	 * ContainedDocuments, Containers) are fetched along with the object that owns them.
	 */
	public static final Integer maxRecursion                      = 50;
	/**
	 * Flag keys kept in inputMap. In createJsonForCasePackage, a caller property whose key matches
	 * one of these exactly and whose value is "true" or "false" overrides the default.
	 */
	public static final String INCLUDE_CASE_PROPERTIES_IN_CASEPACKAGE           = "includeAllCaseProperties";
	public static final String INCLUDE_SYSTEM_PROPERTIES_IN_CASEPACKAGE           = "includeAllSystemProperties";	
	public static final String INCLUDE_ALL_DOCUMENTS_IN_CASEPACKAGE             = "includeAllCaseDocuments";
	public static final String INCLUDE_ALL_CASERELATIONSHIPS_IN_CASEPACKAGE     = "includeAllCaseRelationships";
	public static final String INCLUDE_HISTORY_IN_CASEPACKAGE                   = "includeCaseHistory";
	public static final String INCLUDE_EVENTS_IN_CASEPACKAGE                    = "includeCaseEvents";
	
	/**
	 * The four per-kind comment flags are forced to true whenever this one is true after the
	 * caller properties have been applied.
	 */
	public static final String INCLUDE_ALL_COMMENTS_IN_CASEPACKAGE             = "includeAllComments";
	public static final String INCLUDE_CASE_COMMENTS_IN_CASEPACKAGE             = "includeCaseComments";
	public static final String INCLUDE_DOC_COMMENTS_IN_CASEPACKAGE              = "includeDocumentComments";
	public static final String INCLUDE_TASK_COMMENTS_IN_CASEPACKAGE             = "includeTaskComments";
	public static final String INCLUDE_WORKITEM_COMMENTS_IN_CASEPACKAGE         = "includeWorkItemComments";
	

	/**
	 * Shared by all instances and filled once by the static block. Every fetchInstance call in
	 * createPackage uses it, so fetched folders and documents arrive with the properties the add*
	 * methods and getDocumentContainmentName read.
	 */
	public static PropertyFilter pf = new PropertyFilter();
	/**
	 * When true, the font mappings, userConfig.xml and the XSL are read from the icm.shared.folder
	 * system property plus AddOns/casePackage. When false, the fonts and the XSL come from
	 * classpath resources and no user config path is passed to the PDF generator.
	 */
	private boolean loadDependeciesFromSharedFolder = true;
	
	private  String casePackageFolder = null;
	/**
	 * Boolean flags that decide which sections createJsonForCasePackage emits. The constructor
	 * seeds every key that method reads, so its (Boolean) casts never unbox a missing value.
	 * Values persist across calls on the same instance.
	 */
	private HashMap<String, Object> inputMap = new HashMap<String, Object>();
	/**
	 * Section list being built by createJsonForCasePackage. It is replaced at the start of each
	 * call, and getPropsJson appends to it, so getPropsJson must run after that reset.
	 */
	JSONArray casePackageSectionsArray = new JSONArray();
	/**
	 * Locale used only by addDocumentToJSONArray when formatTimeStamp is true. setLocale changes
	 * it; the locale argument of createPackage does not.
	 */
	private String localeString = "en_US";
	
	/**
	 * Set by createPackage from the name in the REVIEWPACKAGE section's additional information. It
	 * stays empty until such a section has been processed.
	 */
	private String packageName = "";
	
	public String getPackageName(){
		return packageName;
	}
	
	
	/**
	 * Ids of documents picked one by one in a DOCUMENTS section, cut to the part from the last
	 * '{'. Entries are appended and never removed, and duplicates are kept.
	 */
	private List<String> docIdsForAddingToZip = new ArrayList<String>();
	
	/**
	 * Returns the field itself, so changes the caller makes show up here too.
	 */
	public List<String> getDocIdsForAddingToZip(){
		return docIdsForAddingToZip;
	}
	
	public List<String> getFolderIdsForAddingToZip() {
		return folderIdsForAddingToZip;
	}


	/**
	 * Receives the case id when a DOCUMENTS section exports everything, otherwise the id of each
	 * selected subfolder.
	 */
	List<String> folderIdsForAddingToZip = new ArrayList<String>();
	
	private static final Log LOGGER = LogFactory.getLog("com.ibm.casemgmt.api");
	
	/**
	 * The listed properties are the ones this class reads from fetched objects. The add* methods
	 * read Name, Creator, dates, versions, MimeType and the content element properties. Folder
	 * traversal reads SubFolders, ContainedDocuments, FolderName and PathName. createPackage reads
	 * FoldersFiledIn. getDocumentContainmentName reads Containers, ContainmentName and Tail.
	 */
	static
	{
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Id", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Name", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContainedDocuments", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContentElementCount", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContentElementsPresent", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContentElements", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ClassDefinition", null));		
		
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Creator", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "LastModifier", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "DateCreated", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "DateLastModified", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "MajorVersionNumber", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "MinorVersionNumber", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "MimeType", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "FoldersFiledIn", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "FolderName", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "PathName", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "SubFolders", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Containers", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "ContainmentName", null));
		
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Tail", null));
		pf.addIncludeProperty(new FilterElement(maxRecursion, null, null, "Head", null));
		
	}
	
	
	/**
	 * Seeding every flag with false lets a caller supply only the flags it wants turned on.
	 */
	public CasePackageUtil(boolean loadDependeciesFromSharedFolder)
	{
		this.loadDependeciesFromSharedFolder = loadDependeciesFromSharedFolder;
		//Set the visibility of sections to false by default
		inputMap.put(CasePackageUtil.INCLUDE_CASE_PROPERTIES_IN_CASEPACKAGE, false);
		inputMap.put(CasePackageUtil.INCLUDE_SYSTEM_PROPERTIES_IN_CASEPACKAGE, false);
		inputMap.put(CasePackageUtil.INCLUDE_ALL_DOCUMENTS_IN_CASEPACKAGE, false);
		inputMap.put(CasePackageUtil.INCLUDE_ALL_CASERELATIONSHIPS_IN_CASEPACKAGE, false);
		
		inputMap.put(CasePackageUtil.INCLUDE_HISTORY_IN_CASEPACKAGE, false);
		inputMap.put(CasePackageUtil.INCLUDE_EVENTS_IN_CASEPACKAGE, false);
		
		inputMap.put(CasePackageUtil.INCLUDE_ALL_COMMENTS_IN_CASEPACKAGE, false);
		inputMap.put(CasePackageUtil.INCLUDE_CASE_COMMENTS_IN_CASEPACKAGE, false);
		inputMap.put(CasePackageUtil.INCLUDE_DOC_COMMENTS_IN_CASEPACKAGE, false);
		inputMap.put(CasePackageUtil.INCLUDE_TASK_COMMENTS_IN_CASEPACKAGE, false);
		inputMap.put(CasePackageUtil.INCLUDE_WORKITEM_COMMENTS_IN_CASEPACKAGE, false);
		inputMap.put(CasePackageUtil.JSON_KEY_IGNORE_NONEXISTENT_CASESTORE_ERRORS, false);
		
	}
	
	public void setLocale(String localeString) {
		this.localeString = localeString;
	}
	
	/**
	 * Writes the message and the epoch milliseconds to standard output. No separator is added
	 * between the message and "at :".
	 */
	public static void addPerfLogEntry(String message)
	{
		System.out.println("################" + message + "at :" + new Date().getTime());
	}
	
	/**
	 * Serializes the JSON to bytes in the platform default charset, lets XML.toXml convert the
	 * stream, and then undoes the double escaping of entities.
	 */
	public static String generateXMLFromJson (JSONObject jsObj) throws FileNotFoundException, IOException{
		String xml = null;
		InputStream is = new ByteArrayInputStream(jsObj.toString().getBytes());

		xml = XML.toXml(is);
		xml = handleSpecialCharsinXML(xml);
		
		return xml;
		
	}
	
	  /**
	   * XML.toXml escapes every ampersand, so text that already carried an entity comes out
	   * escaped twice. Each pass here undoes one level for one entity. For example, getPropsJson
	   * stores a quote in a string value as &quot;, toXml turns it into &amp;quot;, and the QUOTE
	   * pass restores &quot;.
	   */
	  private static String handleSpecialCharsinXML(String xml) {

			// The passes run in enum declaration order, with AMP after LESSTHAN, GREATERTHAN and
			// APOS. So "&amp;amp;lt;" becomes "&amp;lt;" and is not unescaped a second time in the
			// same call. Reordering the enum changes the output.
			for (specialChar s : specialChar.values()) {

				switch (s) {
				case LESSTHAN:
					// replaceAll takes a regular expression, but these patterns hold no
					// metacharacters, so each one matches its text literally.
					xml = xml.replaceAll("&amp;lt;","&lt;");
					break;
				case GREATERTHAN:
					xml = xml.replaceAll("&amp;gt;","&gt;");
					break;
				case APOS:
					xml = xml.replaceAll("&amp;apos;","&apos;");
					break;
				case AMP:
					xml = xml.replaceAll("&amp;amp;","&amp;");
					break;
				case QUOTE:
					xml = xml.replaceAll("&amp;quot;","&quot;");
					break;
				}
			}
			return xml;
		}
		
	
	/**
	 * Flattens a folder tree depth first into one array: every subfolder is handled recursively
	 * before this folder's own documents. Starting with a null path, a case folder holding
	 * "Evidence", which holds "Photos", gives paths "Evidence" and then "Evidence/Photos".
	 * Documents directly in the top folder get no parentFolderPath. Documents of class
	 * IcnExternalDocument are left out.
	 */
	public void addFolderContentToJSONArray(String parentFolderPath, Folder folder, JSONArray sectionArray) throws IOException {
		String parentFolderName=folder.get_Name();
		FolderSet subFldrSet = folder.get_SubFolders();
		
		Iterator subFolderIterator          = subFldrSet.iterator();

		
		while (subFolderIterator.hasNext()) {
			Folder subFolder = (Folder)subFolderIterator.next();
			String folderName = subFolder.get_FolderName();
			parentFolderName=subFolder.get_Name();
			String newParentFolderPath = null;
			if(parentFolderPath != null)
				newParentFolderPath = parentFolderPath + "/" + folderName;
			else
				newParentFolderPath = folderName;
			
			addFolderContentToJSONArray(newParentFolderPath, subFolder, sectionArray);
		}
		// Documents are matched against this folder's own name when their containment name is
		// looked up.
		parentFolderName=folder.get_Name();
		DocumentSet docSet = folder.get_ContainedDocuments();
		Iterator itr = docSet.iterator();
		while(itr.hasNext()){
			Document doc = (Document) itr.next();
			if (!doc.getClassName().equalsIgnoreCase("IcnExternalDocument"))
				addDocumentToJSONArray(parentFolderPath, parentFolderName, doc, sectionArray, true);
		}
	}
	
	/**
	 * Writes one JSON entry per document that has content. A document with no content elements
	 * adds nothing and is not recorded in documentIdsAlreadyAdded, so a later call for it is
	 * checked again.
	 */
	public void addDocumentToJSONArray(String parentFolderPath, String parentFolder, Document doc, JSONArray sectionArray, boolean formatTimeStamp) throws IOException {
		
		if (doc.get_ContentElementsPresent() != null && doc.get_ContentElements().size() > 0) {
			// The containment name is looked up, and the object started, before the duplicate
			// check. For a repeated Id that work is simply discarded by the return below.
			String containmentName = getDocumentContainmentName(doc, parentFolder);

			JSONObject docObject = new JSONObject();
			if(parentFolderPath != null)
				docObject.put( "parentFolderPath", parentFolderPath );
			Properties props = doc.getProperties();
			String docId = doc.get_Id().toString();
			if (documentIdsAlreadyAdded.contains(docId))
				return;
			else
				documentIdsAlreadyAdded.add(docId);
			docObject.put("Name", props.get("Name").getStringValue());
			docObject.put("ContainmentName", containmentName);
			docObject.put("Creator", props.get("Creator").getStringValue());
			docObject.put("LastModifier", props.get("LastModifier").getStringValue());
			// True gives the getLocaleDate form (pattern chosen by localeString, plus a GMT
			// offset). False gives a fixed MM/dd/yyyy, hh:mm a pattern in the JVM default locale
			// and time zone, with no offset.
			if (formatTimeStamp){
				Date dt_created = ((Date)props.get("DateCreated").getDateTimeValue());
				Date dt_modified = ((Date)props.get("DateLastModified").getDateTimeValue());
				
				docObject.put("DateCreated", getLocaleDate(dt_created, localeString));
				docObject.put("DateLastModified", getLocaleDate(dt_modified, localeString));
			} else {
				DateFormat UTCFormat = new SimpleDateFormat("MM/dd/yyyy, hh:mm a");
				docObject.put("DateCreated", UTCFormat.format(props.get("DateCreated").getDateTimeValue()));
				docObject.put("DateLastModified", UTCFormat.format(props.get("DateLastModified").getDateTimeValue()));
			}
			docObject.put("Id", props.get("Id").getIdValue().toString());
			docObject.put("MajorVersionNumber", props.get("MajorVersionNumber").getInteger32Value());
			docObject.put("MinorVersionNumber", props.get("MinorVersionNumber").getInteger32Value());
			docObject.put("mimetype", props.get("MimeType").getStringValue());
			// The "template" value marks this entry as a document. createPackage tests the same
			// key against "CmAcmCaseSubfolder" to tell folders apart.
			docObject.put("template", "Document");
			sectionArray.add(docObject);
		}
	}
	
	/**
	 * Builds a nested tree instead of a flat list. Each folder becomes an object whose "children"
	 * hold its subfolders first (recursively), then its documents. Subfolders of class
	 * CmAcmCaseBoxCollaborationFolder are skipped along with everything below them, and documents
	 * get the unformatted date style.
	 */
	public void addFolderContentToDocListJSONArray(String parentFolderPath, Folder folder, JSONArray sectionArray) throws IOException {
		FolderSet subFldrSet = folder.get_SubFolders();
		
		Iterator subFolderIterator          = subFldrSet.iterator();
		
		JSONObject folderObject = new JSONObject();
		Properties props = folder.getProperties();
		folderObject.put("Id", props.get("Id").getIdValue().toString());
		folderObject.put("Name", props.get("Name").getStringValue());
		folderObject.put("Creator", props.get("Creator").getStringValue());
		folderObject.put("LastModifier", props.get("LastModifier").getStringValue());
		
		// A SimpleDateFormat with no zone set formats in the JVM default time zone.
		DateFormat UTCFormat = new SimpleDateFormat("MM/dd/yyyy, hh:mm a");
		folderObject.put("DateLastModified", UTCFormat.format(props.get("DateLastModified").getDateTimeValue()));
		folderObject.put("template", "CmAcmCaseSubfolder");
		folderObject.put("mimetype", "folder");
		JSONArray childrenArray = new JSONArray();
		while (subFolderIterator.hasNext()) {
			Folder subFolder = (Folder)subFolderIterator.next();
			if (!subFolder.getClassName().equalsIgnoreCase("CmAcmCaseBoxCollaborationFolder")) {
				String folderName = subFolder.get_FolderName();
				String newParentFolderPath = null;
				if(parentFolderPath != null)
					newParentFolderPath = parentFolderPath + "/" + folderName;
				else
					newParentFolderPath = folderName;
				
				addFolderContentToDocListJSONArray(newParentFolderPath, subFolder, childrenArray);
			}
		}
		DocumentSet docSet = folder.get_ContainedDocuments();
		String parentFolderName=folder.get_Name();
		Iterator itr = docSet.iterator();
		while(itr.hasNext()){
			Document doc = (Document) itr.next();
			if (!doc.getClassName().equalsIgnoreCase("IcnExternalDocument"))
				addDocumentToJSONArray(parentFolderPath, parentFolderName, doc, childrenArray, false);
		}
		
		// The folder object is added to the caller's array only after its whole subtree is filled
		// in, so parents follow the order of the recursion.
		folderObject.put("children", childrenArray);
		sectionArray.add(folderObject);
	}
	
	/**
	 * Returns the containment name of the first containment relationship whose tail folder has the
	 * given name. If none matches, the name from the last relationship visited is returned, and
	 * with no relationships the document's own Name. Matching compares folder names only, so any
	 * container folder with the same name counts as a match.
	 */
	private String getDocumentContainmentName(Document doc, String currentFolderName){
		ReferentialContainmentRelationshipSet rcrs = doc.get_Containers();
		String name = doc.get_Name();
		Iterator iter = rcrs.iterator();
		while(iter.hasNext())
        {
             ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) iter.next();
             name = rcr.get_ContainmentName();
             // The tail of each relationship is cast to Folder, so every container reached here
             // must be a folder.
             String folderName = ((Folder) rcr.get_Tail()).get_Name();
             if (folderName.equals(currentFolderName)) {
            	 break;
             }
             
         }
		return name;
	}
	

	/**
	 * inputObject must hold casePackageDetails with a sections array and a globalSettings object,
	 * and the JSON is changed in place before it becomes XML. The CASEINFORMATION and DOCUMENTS
	 * sections are filled from the object store, and the REVIEWPACKAGE settings are merged into
	 * globalSettings. The result is the byte array returned by CasePDFGenerator.generatePDF.
	 */
	public byte[] createPackage(ObjectStore objStore, Case caseInstance, String caseId, String locale, JSONObject inputObject, String caseFolderPath) throws Exception{
		JSONObject casePackageDetailsObj  = (JSONObject) inputObject.get(JSON_KEY_CASEPACKAGE_DETAILS);
		JSONArray sectionsArray       = (JSONArray) casePackageDetailsObj.get(JSON_KEY_SECTIONS);
		boolean enableCaseComments      		= false;
		boolean enableTaskComments      		= false;
		boolean enableWorkitemComments  		= false;
		boolean enableDocComments       		= false;
		boolean enableCaseEvents        		= false;
		boolean enableCaseHistory       		= false;
		boolean ignoreNonExistentCaseStoreRelatedErrors = false;
	    String xslFilePath = null;
	    String userConfigPath = null;
	    String fontMappingsFilePath = null;
	    
		String sharedFolder    = System.getProperty("icm.shared.folder");
		// The shared folder is required only when dependencies are loaded from it; in classpath
		// mode a missing property is tolerated.
		if (sharedFolder == null && loadDependeciesFromSharedFolder) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0593E.MISSING_JVM_SYSTEM_PROPERTY_EXCEPTION", "icm.shared.folder");
		}
		 casePackageFolder= sharedFolder + File.separator + "AddOns" + File.separator + "casePackage";	
		 InputStream fontMappingsStream = null;
		 if(loadDependeciesFromSharedFolder) {
			    userConfigPath = casePackageFolder + File.separator + "userConfig.xml";
				fontMappingsFilePath = casePackageFolder + File.separator + "casepackage_font.properties";
			 	fontMappingsStream = new FileInputStream(fontMappingsFilePath);
		 }	else {
				 fontMappingsStream = getClass().getResourceAsStream("/casepackage_font.properties");
				 LOGGER.debug("createPackage: loading font properties from jar file");
			 }
	
	    java.util.Properties props = new java.util.Properties();
	    props.load(fontMappingsStream);

	    // The locale string is used exactly as given, as the key into the font properties. A
	    // locale with no entry falls back to "Times".
	    String fontMappingforLocale = (String) props.get(locale);
	    LOGGER.debug("createPackage: fontMappingforLocale: "+ fontMappingforLocale);
	    if (fontMappingforLocale == null)
	    	fontMappingforLocale = "Times";
	    fontMappingsStream.close();
	    
		JSONObject globalSettingsObject = (JSONObject) casePackageDetailsObj.get(JSON_KEY_GLOBALSETTINGS);
		// The locale and the font written here replace what globalSettings held, including the
		// "Arial" font that createJsonForCasePackage sets.
		globalSettingsObject.put("locale", locale);
		globalSettingsObject.put("font", fontMappingforLocale);
		// Get all the enable* properties and accordingly create the required param to create the report.
		int sectionsArraySize = sectionsArray.size();
		JSONObject caseInformationObject=null;
		JSONObject reviewPackageObject=null;
		JSONArray newSectionsArray = new JSONArray();
		// The size is read before the loop, and new case-information subsections wait in
		// newSectionsArray. Sections with other names, such as properties or related cases, pass
		// through unchanged.
		for (int i = 0; i < sectionsArraySize; i++){
			JSONObject section = (JSONObject) sectionsArray.get(i);
			String sectionName = (String) section.get(JSON_KEY_SECTION_NAME);
			if (sectionName.equalsIgnoreCase(CasePackageUtil.CASEINFORMATION_SECTION_NAME)){
				caseInformationObject = section;
				JSONObject additionalInformationObject = (JSONObject) caseInformationObject.get(JSON_KEY_SECTION_ADDITIONAL_INFORMATION);
				// These six values are unboxed directly, so each key must be present as a Boolean.
				// Only the ignore-errors flag is optional and defaults to false.
				enableCaseComments      		= (Boolean) additionalInformationObject.get(JSON_KEY_ENABLE_CASE_COMMENTS);
				enableTaskComments      		= (Boolean) additionalInformationObject.get(JSON_KEY_ENABLE_TASK_COMMENTS);
				enableWorkitemComments  		= (Boolean) additionalInformationObject.get(JSON_KEY_ENABLE_WORKITEM_COMMENTS);
				enableDocComments       		= (Boolean) additionalInformationObject.get(JSON_KEY_ENABLE_DOC_COMMENTS);
				enableCaseEvents        		= (Boolean) additionalInformationObject.get(JSON_KEY_ENABLE_CASE_EVENTS);
				enableCaseHistory       		= (Boolean) additionalInformationObject.get(JSON_KEY_ENABLE_CASE_HISTORY);
				if (additionalInformationObject.get(JSON_KEY_IGNORE_NONEXISTENT_CASESTORE_ERRORS) != null) {
					ignoreNonExistentCaseStoreRelatedErrors = (Boolean) additionalInformationObject.get(JSON_KEY_IGNORE_NONEXISTENT_CASESTORE_ERRORS);
				}		
				CaseInfoPackage caseInfo = new CaseInfoPackage(objStore, caseId, new Locale(locale), null, documentIdsAlreadyAdded);
				JSONArray caseInfoSubSections = caseInfo.getCaseInfoSubSections(new ObjectStoreReference(objStore), caseInstance, enableCaseComments, enableTaskComments, enableWorkitemComments, enableDocComments, enableCaseHistory, enableCaseEvents, ignoreNonExistentCaseStoreRelatedErrors);
				// Subsections from CaseInfoPackage are appended after the loop. They end up after
				// every original section, and the CASEINFORMATION section itself stays where it
				// was.
				newSectionsArray.addAll(caseInfoSubSections);
				
			}else if (sectionName.equalsIgnoreCase(CasePackageUtil.REVIEWPACKAGE_SECTION_NAME)){
				reviewPackageObject=section;
				JSONObject additionalInformationObject = (JSONObject) reviewPackageObject.get(JSON_KEY_SECTION_ADDITIONAL_INFORMATION);
				// This name becomes packageName, and may be null if the key is absent.
				packageName = (String) additionalInformationObject.get(JSON_KEY_NAME);
				JSONObject enhancedGlobalSettingsObject = new JSONObject();
				// Merging global settings first and the review information second means review
				// keys overwrite global ones with the same name. The merged object, which already
				// holds the locale and font, replaces globalSettings in the package details.
				enhancedGlobalSettingsObject.putAll(globalSettingsObject);
				enhancedGlobalSettingsObject.putAll(additionalInformationObject);
				casePackageDetailsObj.put(JSON_KEY_GLOBALSETTINGS, enhancedGlobalSettingsObject);
			} else if (sectionName.equalsIgnoreCase(CasePackageUtil.DOCUMENTS_SECTION_NAME)){
				JSONArray docSectionElementsArray = (JSONArray) section.get(JSON_KEY_SECTIONELEMENTS);
				int docSectionsElementsArraySize = docSectionElementsArray.size();
				JSONArray newDocElementsArray = new JSONArray();
				
				JSONObject additionalInfo = (JSONObject) section.get(JSON_KEY_SECTION_ADDITIONAL_INFORMATION);
				boolean exportAllDocs=false;
				if (additionalInfo != null) {
					// If additional information is present, exportAllDocuments must be present
					// too, because it is unboxed directly.
					exportAllDocs = (Boolean) additionalInfo.get(JSON_KEY_EXPORTALLDOCS);
				}
				if (exportAllDocs){ //if exportAll, create JSON of all documents.
					folderIdsForAddingToZip.add(caseId);
					// Export-all walks the whole case folder, fetched by caseId, and starts with a
					// null path, so documents at the case root get no parentFolderPath.
					Folder folder = Factory.Folder.fetchInstance(objStore, caseId, pf);
					addFolderContentToJSONArray(null, folder, newDocElementsArray);
				} else {
					for (int j=0;j< docSectionsElementsArraySize ; j++){
						JSONObject documentOrFolderObject = (JSONObject) docSectionElementsArray.get(j);						
						String templateName = (String) documentOrFolderObject.get("template");
						boolean isExternalDocument = false;
						if (templateName.equalsIgnoreCase("CmAcmCaseSubfolder")){
							String fullIdString = (String) documentOrFolderObject.get("id");
							// Ids are cut at the last '{'. For example, "Folder,OS,{ABC}" gives
							// "{ABC}". An id without '{' gives lastIndexOf -1 and substring
							// throws.
							String folderId = fullIdString.substring(fullIdString.lastIndexOf("{"));
							folderIdsForAddingToZip.add(folderId);
							Folder folder = Factory.Folder.fetchInstance(objStore, folderId, pf);
							String folderPath = folder.get_PathName();
							// Drops the case folder path and the slash after it. With
							// caseFolderPath "/Cases/C1", the path "/Cases/C1/Evidence" becomes
							// "Evidence". The folder's path must be longer than caseFolderPath.
							String relativeFolderPath = folderPath.substring(caseFolderPath.length()+1);
							addFolderContentToJSONArray(relativeFolderPath, folder, newDocElementsArray);

						} else if (isExternalDocument){
							String fullIdString = (String) documentOrFolderObject.get("id");
						} else {
							String fullIdStringOfDoc = (String) documentOrFolderObject.get("id");
							String docId = fullIdStringOfDoc.substring(fullIdStringOfDoc.lastIndexOf("{"));
							docIdsForAddingToZip.add(docId);
							
							Document doc1 = Factory.Document.fetchInstance(objStore, new Id(docId), pf);
							FolderSet folderset = doc1.get_FoldersFiledIn();
							
							Iterator parentFolderIterator = folderset.iterator();
							String parentFolderPath = null;
							String parentFolderName=null;
							
							// Among the folders the document is filed in, the last one visited
							// whose path contains caseFolderPath and is longer sets the path.
							// parentFolderName, however, is the name of the last folder visited,
							// whichever it is. A document filed only in "/Cases/C1" itself keeps a
							// null path.
							while (parentFolderIterator.hasNext()) {
								Folder subFolder = (Folder)parentFolderIterator.next();
								parentFolderName=subFolder.get_Name();
								String folderPath = subFolder.get_PathName();
								if (folderPath.contains(caseFolderPath) && folderPath.length()>caseFolderPath.length())
									parentFolderPath = folderPath.substring(caseFolderPath.length()+1);
							}
							
							addDocumentToJSONArray(parentFolderPath, parentFolderName, doc1, newDocElementsArray, true);
						}
					}
				}
				section.remove(docSectionElementsArray);
				// put replaces whatever the section held under "sectionElements", so the
				// selections are swapped for the resolved document entries.
				section.put("sectionElements", newDocElementsArray);
			}
		}
		
		// Appending only now keeps the loop above from seeing the added sections.
		sectionsArray.addAll(newSectionsArray);
		LOGGER.debug("createPackage: CasePackage Util jsObj:"+  inputObject);
		// The XML reflects all the in-place changes made above.
		String xmlString = generateXMLFromJson (inputObject);

		addPerfLogEntry("XML generation is completed in casepackage generation for :" + caseId);
		CasePDFGenerator app = new CasePDFGenerator();
		app.setLoadFromSharedFolder(loadDependeciesFromSharedFolder);
		//generate pdf
		BufferedReader  br = null;
		xslFilePath = casePackageFolder + File.separator + "casepackage.xsl";
		if(loadDependeciesFromSharedFolder) {
			// FileReader decodes the file with the platform default charset, while the classpath
			// copy below is read as UTF-8.
			br = new BufferedReader( new FileReader(xslFilePath));
		} 
		else {
			LOGGER.debug("createPackage: loading XSL file from jar file");
			 br = new BufferedReader( new InputStreamReader( getClass().getResourceAsStream("/casepackage.xsl"), "UTF-8" ));	
		}
		
		
		
			StringBuilder xslContentString = new StringBuilder();

		    String line = null;
			while((line=br.readLine())!=null)
	        {
			    // readLine drops line endings, so each line gets "\n" back and the stylesheet text
			    // keeps its line structure.
			    xslContentString.append(line).append("\n");
	        }
			br.close();
			
		    // userConfigPath is null in classpath mode.
		    byte[] pdfContent = app.generatePDF(xmlString, xslContentString.toString(), userConfigPath);
		    return pdfContent;
	}
	
	
	
	
	// Method to create the JSON from Input Map.
	public JSONObject createJsonForCasePackage (String caseId, String caseName, ObjectStoreReference targetOsRef, Case cs, String locale, HashMap<String, String> props){
		// Metadata fields default to empty strings so the review section always carries all four
		// keys.
		String creator = "";
		String title = "";
		String keywords = "";
		String subject = "";
		
		// With a null map every flag is turned on, which asks for a full package. With a map, only
		// the keys it supplies change the existing flags.
		if (props != null) {
			for(String key: props.keySet()){
				String val = props.get(key);

				// Metadata keys match without regard to case, and "author" counts as creator. Any
				// other key whose value is "true" or "false" (any case) is stored as a Boolean
				// under the key exactly as given, so flag keys must match the constants' case.
				// Other values are ignored.
				if(key.equalsIgnoreCase(JSON_KEY_CREATOR) || key.equalsIgnoreCase("author"))
					creator = val;
				else if(key.equalsIgnoreCase(JSON_KEY_TITLE))
					title = val;
				else if(key.equalsIgnoreCase(JSON_KEY_KEYWORDS))
					keywords = val;
				else if(key.equalsIgnoreCase(JSON_KEY_SUBJECT))
					subject = val;
				else if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))
					inputMap.put(key,Boolean.parseBoolean(val.toLowerCase()));
			}
			// Checked after the loop, so the order of the caller's keys does not matter. A false
			// here leaves the individual comment flags as they were.
			if ((Boolean)inputMap.get(INCLUDE_ALL_COMMENTS_IN_CASEPACKAGE)) {
				inputMap.put(INCLUDE_CASE_COMMENTS_IN_CASEPACKAGE, true);
				inputMap.put(INCLUDE_DOC_COMMENTS_IN_CASEPACKAGE, true);
				inputMap.put(INCLUDE_WORKITEM_COMMENTS_IN_CASEPACKAGE, true);
				inputMap.put(INCLUDE_TASK_COMMENTS_IN_CASEPACKAGE, true);
			}
								
		} else {
			inputMap.put(INCLUDE_CASE_PROPERTIES_IN_CASEPACKAGE, true);
			inputMap.put(INCLUDE_SYSTEM_PROPERTIES_IN_CASEPACKAGE, true);
			inputMap.put(INCLUDE_ALL_DOCUMENTS_IN_CASEPACKAGE, true);
			inputMap.put(INCLUDE_ALL_CASERELATIONSHIPS_IN_CASEPACKAGE, true);
			inputMap.put(INCLUDE_HISTORY_IN_CASEPACKAGE, true);
			inputMap.put(INCLUDE_EVENTS_IN_CASEPACKAGE, true);
			
			inputMap.put(INCLUDE_ALL_COMMENTS_IN_CASEPACKAGE, true);
			inputMap.put(INCLUDE_CASE_COMMENTS_IN_CASEPACKAGE, true);
			inputMap.put(INCLUDE_DOC_COMMENTS_IN_CASEPACKAGE, true);
			inputMap.put(INCLUDE_TASK_COMMENTS_IN_CASEPACKAGE, true);
			inputMap.put(INCLUDE_WORKITEM_COMMENTS_IN_CASEPACKAGE, true);
			inputMap.put(CasePackageUtil.JSON_KEY_IGNORE_NONEXISTENT_CASESTORE_ERRORS, true);
			
		}

		
		JSONObject casePackageDetails=new JSONObject();
			
			// The font set here is replaced in createPackage with the one from the locale font
			// mapping.
			JSONObject globalSettings=new JSONObject();
    		globalSettings.put("font", "Arial");
    		globalSettings.put("fontSize", "12");
    		
    	// A fresh list per call. Sections end up in this order: review package, system properties,
    	// case properties, documents, related cases, case information.
    	casePackageSectionsArray = new JSONArray();
		
    	JSONObject reviewSection=new JSONObject();
		JSONObject caseInfoSection=new JSONObject();
		
		reviewSection.put(JSON_KEY_SECTION_NAME, "REVIEWPACKAGE");
		reviewSection.put(JSON_KEY_SECTION_TITLE, "Review Package");
		reviewSection.put(JSON_KEY_SECTION_DESCRIPTION, "Review Package Description");
		
		caseInfoSection.put(JSON_KEY_SECTION_NAME, "CASEINFORMATION");
		caseInfoSection.put(JSON_KEY_SECTION_TITLE, "Additional Information");
		caseInfoSection.put(JSON_KEY_SECTION_DESCRIPTION, "Case Information Description");
		
		JSONObject caseInfoSubSection = new JSONObject();
		// These keys are the ones createPackage unboxes from CASEINFORMATION, so this output
		// satisfies its presence rules. enableAllComments is written as well but not read there.
		caseInfoSubSection.put(CasePackageUtil.JSON_KEY_ENABLE_CASE_EVENTS, inputMap.get(CasePackageUtil.INCLUDE_EVENTS_IN_CASEPACKAGE));
		caseInfoSubSection.put(CasePackageUtil.JSON_KEY_ENABLE_CASE_HISTORY, inputMap.get(CasePackageUtil.INCLUDE_HISTORY_IN_CASEPACKAGE));
		caseInfoSubSection.put(CasePackageUtil.JSON_KEY_ENABLE_ALL_COMMENTS, inputMap.get(CasePackageUtil.INCLUDE_ALL_COMMENTS_IN_CASEPACKAGE));
		caseInfoSubSection.put(CasePackageUtil.JSON_KEY_ENABLE_CASE_COMMENTS,inputMap.get(CasePackageUtil.INCLUDE_CASE_COMMENTS_IN_CASEPACKAGE));
		caseInfoSubSection.put(CasePackageUtil.JSON_KEY_ENABLE_DOC_COMMENTS, inputMap.get(CasePackageUtil.INCLUDE_DOC_COMMENTS_IN_CASEPACKAGE));
		caseInfoSubSection.put(CasePackageUtil.JSON_KEY_ENABLE_TASK_COMMENTS, inputMap.get(CasePackageUtil.INCLUDE_TASK_COMMENTS_IN_CASEPACKAGE));
		caseInfoSubSection.put(CasePackageUtil.JSON_KEY_ENABLE_WORKITEM_COMMENTS, inputMap.get(CasePackageUtil.INCLUDE_WORKITEM_COMMENTS_IN_CASEPACKAGE));
		caseInfoSubSection.put(CasePackageUtil.JSON_KEY_IGNORE_NONEXISTENT_CASESTORE_ERRORS, inputMap.get(CasePackageUtil.JSON_KEY_IGNORE_NONEXISTENT_CASESTORE_ERRORS));
		
		caseInfoSection.put(CasePackageUtil.JSON_KEY_SECTION_ADDITIONAL_INFORMATION, caseInfoSubSection);
		
		JSONObject reviewSubSection = new JSONObject();
		// createPackage takes this name as packageName and merges these five keys into
		// globalSettings.
		reviewSubSection.put(CasePackageUtil.JSON_KEY_NAME, caseName);
		reviewSubSection.put(CasePackageUtil.JSON_KEY_TITLE, title);
		reviewSubSection.put(CasePackageUtil.JSON_KEY_CREATOR, creator);
		reviewSubSection.put(CasePackageUtil.JSON_KEY_SUBJECT, subject);
		reviewSubSection.put(CasePackageUtil.JSON_KEY_KEYWORDS,keywords);
		
		reviewSection.put(CasePackageUtil.JSON_KEY_SECTION_ADDITIONAL_INFORMATION, reviewSubSection);
		
		casePackageSectionsArray.add(reviewSection);
		
		// getPropsJson adds the system section before the case section, and only the ones whose
		// flag is on.
		boolean includeCaseProps = ((Boolean)inputMap.get(CasePackageUtil.INCLUDE_CASE_PROPERTIES_IN_CASEPACKAGE));
		boolean includeSystemProps = (Boolean)inputMap.get(CasePackageUtil.INCLUDE_SYSTEM_PROPERTIES_IN_CASEPACKAGE);
		if(includeCaseProps ||includeSystemProps) {
		
			this.getPropsJson(cs, caseId, targetOsRef, locale, includeSystemProps,
					includeCaseProps);
		}
		
		if ((Boolean)inputMap.get(CasePackageUtil.INCLUDE_ALL_DOCUMENTS_IN_CASEPACKAGE)){
			JSONObject docsSection=new JSONObject();
			docsSection.put(CasePackageUtil.JSON_KEY_SECTION_NAME, CasePackageUtil.DOCUMENTS_SECTION_NAME);
			docsSection.put(CasePackageUtil.JSON_KEY_SECTION_TITLE, "Documents");
			docsSection.put(CasePackageUtil.JSON_KEY_SECTION_DESCRIPTION, "Document details");
			
			JSONObject docsAdditionalSection = new JSONObject();
			// Setting exportAllDocuments to true, with empty sectionElements, makes createPackage
			// take its export-all branch and fill the list from the whole case folder.
			docsAdditionalSection.put(CasePackageUtil.JSON_KEY_EXPORTALLDOCS, true);
			
			docsSection.put(CasePackageUtil.JSON_KEY_SECTION_ADDITIONAL_INFORMATION, docsAdditionalSection);
			JSONArray sectionElements = new JSONArray();
			JSONArray subsections = new JSONArray();
			
			docsSection.put("sectionElements", sectionElements);
			docsSection.put("subsections", subsections);

			casePackageSectionsArray.add(docsSection);
			LOGGER.debug("createJsonForCasePackage: Adding docsSection : "+ docsSection);
		}					
		
		
		// Each related case is read through the Case API here, when the JSON is built, not later
		// in createPackage.
		if ((Boolean)inputMap.get(CasePackageUtil.INCLUDE_ALL_CASERELATIONSHIPS_IN_CASEPACKAGE)){
			JSONObject relatedSection=new JSONObject();
			relatedSection = this.getRelatedCasesJson( cs, caseId, targetOsRef, locale );
			casePackageSectionsArray.add(relatedSection);
			LOGGER.debug("createJsonForCasePackage: Adding relatedSection : "+ relatedSection);
		}
		// Case information is added last, so the subsections createPackage generates for it follow
		// every other section.
		casePackageSectionsArray.add(caseInfoSection);
		
		casePackageDetails.put("globalSettings", globalSettings);
		casePackageDetails.put("sections", casePackageSectionsArray);
		
		JSONObject resultObject = new JSONObject();
		resultObject.put(CasePackageUtil.JSON_KEY_CASEPACKAGE_DETAILS, casePackageDetails);
		
		return resultObject;
	}
	
	/**
	 * Lists each relationship returned by fetchRelatedCases(null, null), describing the
	 * relationship's head case: title, type name, creator, relationship type, and creation date
	 * formatted with the given locale.
	 */
	private JSONObject getRelatedCasesJson(Case caseInstance, String caseId, ObjectStoreReference targetOsRef, String locale){
		JSONObject result=new JSONObject();
		result.put(CasePackageUtil.JSON_KEY_SECTION_NAME, CasePackageUtil.RELATEDCASES_SECTION_NAME);
		result.put(CasePackageUtil.JSON_KEY_SECTION_TITLE, "Case Relationships");
		result.put(CasePackageUtil.JSON_KEY_SECTION_DESCRIPTION, "Description for this section");

		
		

		JSONArray sectionElms = new JSONArray();

		List<CaseRelationship> relatedCases = caseInstance.fetchRelatedCases(null, null);
		Iterator<CaseRelationship> it = relatedCases.iterator();
		while (it.hasNext()){
			CaseRelationship relatedCase = it.next();
			Case relCase =  relatedCase.getHeadCase();
			String  caseName = relCase.getCaseTitle();
			String  caseType = relCase.getCaseType().getName();
			
			Date dt = relCase.getDateCreated();
			String caseDate = getLocaleDate(dt, locale);
			
			String caseCreator = relCase.getCreator();
			String type = relatedCase.getRelationshipType().stringValue();
			
			JSONObject relatedJSON=new JSONObject();
			relatedJSON.put("caseName",caseName);
			relatedJSON.put("caseType",caseType);
			relatedJSON.put("caseDate",caseDate);
			relatedJSON.put("caseCreator",caseCreator);
			relatedJSON.put("caseRelationship",type);
			
			sectionElms.add(relatedJSON);	
		}
		
		result.put(JSON_KEY_SECTIONELEMENTS, sectionElms);
		
		return result;
	}
	
	//this method creates the property section of the TOC - system and case properties section
	private void getPropsJson(Case cs, String caseId, ObjectStoreReference targetOsRef, String locale,
			boolean includeSystemProps, boolean includeCaseProps) {
		
		// Both property sections are built together, but each is added to casePackageSectionsArray
		// only if its own flag is on.
		if (!includeSystemProps && !includeCaseProps) {
			//none of the property sections apply so return right away
			return;
		}
		
		JSONObject systemPropsJson = new JSONObject();
		systemPropsJson.put(CasePackageUtil.JSON_KEY_SECTION_NAME, CasePackageUtil.SYSTEMPROPERTIES_SECTION_NAME);
		systemPropsJson.put(CasePackageUtil.JSON_KEY_SECTION_TITLE, "System Properties");
		systemPropsJson.put(CasePackageUtil.JSON_KEY_SECTION_DESCRIPTION, "Description for this section");
		

		JSONObject casePropsJson = new JSONObject();
		casePropsJson.put(CasePackageUtil.JSON_KEY_SECTION_NAME, CasePackageUtil.CASEPROPERTIES_SECTION_NAME);
		casePropsJson.put(CasePackageUtil.JSON_KEY_SECTION_TITLE, "Case Properties");
		casePropsJson.put(CasePackageUtil.JSON_KEY_SECTION_DESCRIPTION, "Description for this section");
		
		

		
		JSONArray sysSectionElements = new JSONArray();
		JSONArray caseSectionElements = new JSONArray();
		
		//The following property list is a system determined list of properties that should not appear in the table of contents
		List<String> filterProps = new ArrayList<String>(Arrays.asList("ClassDescription", "ReplicationGroup", "Id", "Name", "LockToken", "LockTimeout", "LockOwner", "SecurityPolicy", "Parent", "FolderName", "PathName", "InheritParentPermissions", "IndexationId", "CmIndexingFailureCode", "CmRetentionDate", "CmIsMarkedForDeletion", "IsHiddenContainer", "ContainerType", "CmAcmInitiatingDocument", "CmAcmCaseTypeFolder", "CmAcmParentSolution", "CmAcmExternalDataURI", "CmAcmDocumentFilingInstruction", "This", "CmAcmBoxCollaborationCreated"));

					

		// Each property ends in one of three outcomes: it is skipped, it becomes one entry in the
		// system section (if system owned), or one entry in the case section. System entries use
		// the symbolic name for both name fields, and other entries use the display name for both.
		CaseMgmtProperties properties = cs.getProperties();
		List<CaseMgmtProperty> lst = properties.asList();
		Iterator<CaseMgmtProperty> it = lst.iterator();

		while (it.hasNext()){
			CaseMgmtProperty prop = it.next();

			String displayName = prop.getDisplayName();

			String name = prop.getDisplayName();
			Cardinality cardinality = prop.getCardinality();
			boolean isSystem = prop.isSystemOwned();
			boolean toBeHidden = prop.isHidden();
			String symbName = prop.getSymbolicName();
			TypeID dataType = prop.getPropertyType();
			
			
			
			CaseMgmtChoiceList choiceList = prop.getChoiceList();
			
			// A property is left out if it is hidden, if its symbolic name is in filterProps, or
			// if it has no value.
			if (toBeHidden || filterProps.contains(symbName)) {
				//do not add any property that is hidden by mark or is described as a System property in the filter list
			} else if (prop.getValue() == null) {
				//do not add a property where there is not value - the property will not have a value and no entry will appear in the property section
				
			} else {
				
				// With a choice list, the entry shows choice display names instead of raw values.
				// LONG properties are compared as Integer choices, and every other type as String
				// choices.
				if (choiceList != null) { 					
					List<CaseMgmtChoice> choices = choiceList.getChoices();
					Iterator<CaseMgmtChoice> chIter = choices.iterator();
					 

					String jsonChoices = "";
		
					if (dataType == TypeID.LONG) {
					
						
						// Only the first choice whose value matches is shown. If none matches, the
						// property gets no entry.
						if (cardinality == Cardinality.SINGLE) {       					
        					int val = (Integer)prop.getValue();
        					
        					while (chIter.hasNext()){   
        						CaseMgmtChoice choice = chIter.next();
        						
        						if (val == ((Integer)(choice.getIntegerChoice())).intValue()){
        							if (isSystem){
        								sysSectionElements.add(createAndAddJson(symbName, symbName, choice.getDisplayName()));
        							} else {
        								caseSectionElements.add(createAndAddJson(name,displayName, choice.getDisplayName()));
        							}
        							break;
        						}
        					}
        				} else {
        					// Matches are collected in choice-list order, not value order, and a
        					// value repeated in the list repeats its name. Values [2, 1] with
        					// choices 1 = "Low" and 2 = "High" give "[Low, High]".
        					List<Integer> val = (List<Integer>)prop.getValue();
        					
        					while (chIter.hasNext()) {
        						CaseMgmtChoice choice = chIter.next();
        						int ch = ((Integer)(choice.getIntegerChoice())).intValue();
        					
        						for(int i = 0; i < val.size(); i++) {
        							if (val.get(i).intValue() == ch) {
        								jsonChoices =  jsonChoices + choice.getDisplayName() + ", ";
        							}
        						}
        						
        					}
        					
        					if (!jsonChoices.equals("")) {
        						// Dropping the last two characters removes the trailing ", "
        						// before the list is bracketed. If nothing matched, no entry is
        						// made.
        						jsonChoices = "[" + jsonChoices.substring(0, jsonChoices.length()-2) + "]";
        						
        						if (isSystem){
        							sysSectionElements.add(createAndAddJson(symbName, symbName, jsonChoices));
        						} else {
        							caseSectionElements.add(createAndAddJson(name,displayName,jsonChoices));
        						}
        					}
        				}
 
						
					} else {
						
	        			if (cardinality == Cardinality.SINGLE) { 
	        				// The value is cast to String, so non-LONG choice lists are assumed to
	        				// hold string choices.
	        				String val = (String)prop.getValue();	
	        				
	        				while (chIter.hasNext()) {
	        					CaseMgmtChoice choice = chIter.next();
	        					String ch = choice.getStringChoice();
	        					if (val.equals(ch)) {

	        						if (isSystem){
	        							sysSectionElements.add(createAndAddJson(symbName, symbName, choice.getDisplayName()));
	        						} else {
	        							caseSectionElements.add(createAndAddJson(name,displayName,choice.getDisplayName()));
	        						}
	        						break;
	        					}
	        				}
						} else {
	        				List<String> val = (List<String>)prop.getValue();
	        				
		        			while (chIter.hasNext()) {
		        				CaseMgmtChoice choice = chIter.next();
		        				
		        				for(int i = 0; i < val.size(); i++) {
		        					if (val.get(i) != null && val.get(i).equals(choice.getStringChoice())) {
		        						// Unlike the integer case, string choice names are wrapped
		        						// in double quotes, giving for example ["Open", "Closed"]
		        						// with quotes inside the brackets. Null list items are
		        						// skipped.
		        						jsonChoices =  jsonChoices +  "\"" + choice.getDisplayName() + "\", ";
		        					}
		        				}
		        				
		        			}
		        			
		        			if (!jsonChoices.equals("")) {
		        				jsonChoices = "[" + jsonChoices.substring(0, jsonChoices.length()-2) + "]";
		        				
		        				if (isSystem){
		        					sysSectionElements.add(createAndAddJson(symbName, symbName, jsonChoices));
		        				} else {
		        					caseSectionElements.add(createAndAddJson(name,displayName,jsonChoices));
		        				}
		        			}
						} 
					}  // end if long     						
					
				} else if (cardinality == Cardinality.SINGLE) {  //end choiceList != null
							
					// Without a choice list, single values are formatted by type. Dates go through
					// getLocaleDate, and numbers use the locale's NumberFormat, so 12345.5 with
					// locale "de" gives "12.345,5" and with "en" gives "12,345.5".
					if (dataType == TypeID.DATE) {
						Date value = (Date)prop.getValue();
						String newDate = getLocaleDate(value, locale);

						if (isSystem){
							sysSectionElements.add(createAndAddJson(symbName, symbName, newDate));
						} else {
							caseSectionElements.add(createAndAddJson(name,displayName, newDate));
						}	
					} else if (dataType == TypeID.LONG || dataType == TypeID.DOUBLE) {
						Locale loc = new Locale(locale);
	        			NumberFormat numberFormat = NumberFormat.getInstance(loc);	
	        			String value= numberFormat.format(prop.getValue());
	        			if (isSystem){
	        				sysSectionElements.add(createAndAddJson(symbName, symbName, value));        					
	        			} else {
	        				caseSectionElements.add(createAndAddJson(name,displayName, value));        					
	        			}	
					} else if (dataType == TypeID.STRING) {
						String value = (String)prop.getValue();
						
						// Double quotes become &quot;, which comes through XML conversion intact
						// thanks to handleSpecialCharsinXML.
						value = value.replaceAll("\"", "&quot;");
						
						if (isSystem){
							sysSectionElements.add(createAndAddJson(symbName, symbName, value));
						} else {
							caseSectionElements.add(createAndAddJson(name, displayName, value));
						}	
					} else {
						//this may be an Object ID
						String value = ((prop.getValue()).toString());  
						if (isSystem){
							sysSectionElements.add(createAndAddJson(symbName, symbName, value));
						} else {
							caseSectionElements.add(createAndAddJson(name,displayName, value));
						}						
					} 

				} else if (cardinality == Cardinality.LIST){	//end data type single		
					// Multi-valued properties are written as one bracketed string. An empty list
					// gives no entry, and list types other than STRING, DATE, LONG, DOUBLE and
					// BOOLEAN are not shown.
					if (dataType == TypeID.STRING) {	

						String str = "";
						List<String> value = (List<String>)prop.getValue();
						
						if (value.size() > 0) {

							for(int i = 0; i < value.size(); i++) { 
								String multival = value.get(i);
								// Each item's quotes are turned into &quot; before the item is
								// wrapped in literal quotes, so ["a\"b"] becomes ["a&quot;b"].
								multival = multival.replaceAll("\"", "&quot;");

								str = str + "\"" + multival + "\", ";
							}
							
							str = "[" + str.substring(0, str.length()-2) + "]";
							
							if (isSystem){
								sysSectionElements.add(createAndAddJson(symbName, symbName, str));
							} else {
								caseSectionElements.add(createAndAddJson(name,displayName,str));
							}	
						}
						
					} else if (dataType == TypeID.DATE) {
						
						String dateOffset = "";
						List<Date> value = (List<Date>)prop.getValue();
						
						if (value.size() > 0) {

							for(int i = 0; i < value.size(); i++) {
								Date multival = value.get(i);
								
								String newDate = getLocaleDate(multival, locale);
								
								// getLocaleDate returns the literal "" for a null date. String
								// literals are interned, so this identity test matches it, and a
								// null date shows as a blank between commas.
								if(newDate == "") {
									newDate = " ";
								}
								dateOffset = dateOffset +  newDate + ", ";
							}
							
							dateOffset = "[" + dateOffset.substring(0, dateOffset.length()-2) + "]";
							
							if (isSystem){
								sysSectionElements.add(createAndAddJson(symbName, symbName, dateOffset));
							} else {
								caseSectionElements.add(createAndAddJson(name,displayName,dateOffset));
							}	
						}
					
					} else if (dataType == TypeID.LONG) {
						
						String str = "";
						List<Integer> value = (List<Integer>)prop.getValue();
						
						if (value.size() > 0) {
							for(int i = 0; i < value.size(); i++) {
								// A new NumberFormat is built for each item, using the same locale
								// rule as single numeric values.
								Locale loc = new Locale(locale);
			        			NumberFormat numberFormat = NumberFormat.getInstance(loc);	
			        			String multival = numberFormat.format(value.get(i));
								str = str + multival + ", ";
							}
							
							str = "[" + str.substring(0, str.length()-2) + "]";
							
							if (isSystem){
								sysSectionElements.add(createAndAddJson(symbName, symbName, str));
							} else {
								caseSectionElements.add(createAndAddJson(name,displayName,str));
							}	
						}
					} else if (dataType == TypeID.DOUBLE) {
						String str = "";
						List<Double> value = (List<Double>)prop.getValue();
						
						if (value.size() > 0) {
							for(int i = 0; i < value.size(); i++) {
								Locale loc = new Locale(locale);
			        			NumberFormat numberFormat = NumberFormat.getInstance(loc);	
			        			String multival = numberFormat.format(value.get(i));
								str = str + multival + ", ";
							}
							
							str = "[" + str.substring(0, str.length()-2) + "]";
							
							if (isSystem){
								sysSectionElements.add(createAndAddJson(symbName, symbName, str));
							} else {
								caseSectionElements.add(createAndAddJson(name,displayName,str));
							}	
						}
					} else if (dataType == TypeID.BOOLEAN) {
						// Items are written as "true" or "false". A null item would fail when it
						// is unboxed by booleanValue.
						String str = "";
						List<Boolean> value = (List<Boolean>)prop.getValue();

						if (value.size() > 0) {
							for(int i = 0; i < value.size(); i++) {
								boolean multival = value.get(i).booleanValue();
								str = str + multival + ", ";
							}
							
							str = "[" + str.substring(0, str.length()-2) + "]";
							
							if (isSystem){
								sysSectionElements.add(createAndAddJson(symbName, symbName, str));
							} else {
								caseSectionElements.add(createAndAddJson(name,displayName,str));
							}	
						}
					}
				
				}  // end if Cardinality List				
			}

		}

		systemPropsJson.put(JSON_KEY_SECTIONELEMENTS, sysSectionElements);
		casePropsJson.put(JSON_KEY_SECTIONELEMENTS, caseSectionElements);
		//include properties only if the options selected in toc pane
		if(includeSystemProps) {
			// The case section is appended after the system section, so system properties come
			// first in the package.
			casePackageSectionsArray.add(systemPropsJson);
			LOGGER.debug("Adding system properties section : "+ systemPropsJson);
			
		}
		if(includeCaseProps) {
			casePackageSectionsArray.add(casePropsJson);
			LOGGER.debug("Adding case properties section : "+ casePropsJson);
		}
		
	}
		
	/**
	 * Only builds the entry object; the caller decides which section array receives it.
	 */
	private JSONObject createAndAddJson(String name, String displayName, String value) {
		JSONObject propJSON=new JSONObject();
		propJSON.put("propName",name);
		propJSON.put("propDisplayName", displayName);
		propJSON.put("propValue", value);
		
		return propJSON;		
	}
	
	/**
	 * Returns "" for a null date. A null or empty locale falls back to "en_US". The locale string
	 * picks the pattern by exact, case-insensitive match, so "fr_FR" gets the default pattern
	 * while "fr" gets the 24-hour day-first one. The time and the offset both come from the JVM
	 * default time zone.
	 */
	private String getLocaleDate(Date date, String localeStr) {
		
		if(date == null) {
			return "";
		}
		
		if (localeStr == null || localeStr.equals(""))
			localeStr = "en_US";
		
		SimpleDateFormat formatter = new SimpleDateFormat ("M/d/yyyy, h:mm a", new Locale(localeStr));
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		TimeZone timeZone = cal.getTimeZone();
		int offsetInMillis = timeZone.getOffset(cal.getTimeInMillis());
		// The offset is taken at the date's own instant, so daylight saving is included. For
		// +19800000 ms: 19800000/3600000 = 5 hours, and (19800000/60000) % 60 = 330 % 60 = 30
		// minutes, giving "+05:30". For -12600000 ms, the parts are -3 and -30, abs gives "03:30",
		// and the sign test adds "-".
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		String gmt = " (GMT " + offset + ")";
		
		if (localeStr.equalsIgnoreCase("ar")) {
			formatter = new SimpleDateFormat ("d/M/yyyy, h:mm a", new Locale(localeStr));
		} else if (localeStr.equalsIgnoreCase("ja") || localeStr.equalsIgnoreCase("zh-tw") || localeStr.equalsIgnoreCase("zh-cn") || localeStr.equalsIgnoreCase("zh")) {
			// In these locales the year comes first, and the am/pm marker comes before the hour.
			formatter = new SimpleDateFormat ("yyyy/MM/dd, a h:mm", new Locale(localeStr));
		} else if (localeStr.equalsIgnoreCase("fr") || localeStr.equalsIgnoreCase("hr") || localeStr.equalsIgnoreCase("hu") || localeStr.equalsIgnoreCase("pl")|| localeStr.equalsIgnoreCase("pt")|| localeStr.equalsIgnoreCase("pt-br")|| localeStr.equalsIgnoreCase("ro") ) {
			formatter = new SimpleDateFormat ("dd/MM/yyyy, H:mm", new Locale(localeStr));
		}
		String newDate = formatter.format(date) + gmt; 
		return  newDate;
	}

	/**
	 * Only builds an instance in classpath mode and discards it, which runs the static filter
	 * setup and the constructor's flag seeding.
	 */
	public static void main(String argv[]) {
		new CasePackageUtil(false);
        }

}
