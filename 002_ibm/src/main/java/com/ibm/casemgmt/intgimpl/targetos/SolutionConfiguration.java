package com.ibm.casemgmt.intgimpl.targetos;

import com.filenet.api.collection.StringList;
import com.filenet.api.core.Factory;
import com.filenet.api.property.Properties;
import com.filenet.api.util.Id;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/** Encapsulates a Solution's configuration parameters. A solution's
 *  configuration parameters are stored as a series of property-value
 *  pairs contained within a single engine property.
 */
public final class SolutionConfiguration
{
	// Property names within the configuration engine property.
	private static final String EMPTY_STRING= "";
	private static final String SOLUTION_DEFINITION_OBJECT_STORE_ID= "solutionDefinitionObjectStoreId";
	private static final String CONNECTION_PROFILE_VERSION_ID= "connectionProfileVersionID";
	private static final String SOLUTION_DEFINITION_VERSION_ID= "solutionDefinitionVersionID";
	private static final String PROCESS_CONFIG_VERSION_ID= "processConfigVersionID";
	private static final String GLOBAL_PROCESS_CONFIG_VERSION_ID= "globalProcessConfigVersionID";
	private static final String TEST_SOLUTION_URL= "testSolutionURL";
	private static final String WEB_APP_ID= "webAppId";
	private static final String DOCUMENT_TYPE_NAMES= "documentTypeNames";
	private static final String ITEM_TYPE_IDS= "itemTypeIds";
	/**
	 * The separator which is used between document type names as we stored in the configuration property.
	 */
	private static final String SEPARATOR_DOCUMENT_TYPE_NAMES = ";";
	/**
	 * The separator which is used between item type IDs as we stored in the configuration property.
	 */
	private static final String SEPARATOR_ITEM_TYPE_IDS = ";";

	// Constants for OneBPM app info
	private static final String ONEBPM_APP_NAME= "OneBPMAppName";
	private static final String ONEBPM_APP_ACRONYM= "OneBPMAppAcronym";
	private static final String ONEBPM_APP_DESCRIPTION= "OneBPMAppDescription";
	private static final String ONEBPM_SNAPSHOT_ID= "OneBPMSnapshotID";
	private static final String ONEBPM_SNAPSHOT_NAME= "OneBPMSnapshotName";
	private static final String ONEBPM_SNAPSHOT_ACRONYM= "OneBPMSnapshotAcronym";

	private static final String STATIC_PAGE="staticPage";
	private static final String DOT=".";

	/** The save sequence number of the solution. */
	private static final String SOLUTION_SAVE_SEQUENCE_NUMBER= "solutionSaveSequenceNumber";
	/** Prefix for the id of a page by it's reference name in the solution configuration. */
	private static final String PAGE= "page";
	/** This is the version of the solution that is currently deployed.*/
	private static final String SOLUTION_DEPLOYED_VERSION= "solutionDeployedVersion";
	/** This is the id of the solution lock object.*/
	private static final String SOLUTION_LOCKS_ID= "solutionLocksId";
	/** This is the name of the locale of the last deployed solution package.*/
	private static final String DEPLOYMENT_LOCALE= "deploymentLocale";

	/** This is the name of the roster associated with this solution.*/
	private static final String ROSTER_NAME= "rosterName";

	/** Allows the current solution configuration to be represented in an unmodifiable form. */
	private final UnmodifiableImpl unmodifiableImpl= new UnmodifiableImpl();

	/** Conveinence method for constructing an instance of Unmodifiable. */
	public static com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration.Unmodifiable getUnmodifiableInstance(Properties engObjProps)
	{
		// The instance is reachable only through the returned view, so the caller gets read-only
		// access.
		SolutionConfiguration solConfig= new SolutionConfiguration(engObjProps);
		return solConfig.getUnmodifiable();		
	}
	
	/** Configuration data that we store inside the configuration engine property.*/

	private String solutionDefinitionObjectStoreId= EMPTY_STRING;
	
	private String connectionProfileVersionID= EMPTY_STRING;
    
	private String solutionDefinitionVersionID= EMPTY_STRING;
    
	private String processConfigVersionID= EMPTY_STRING;

	private String globalProcessConfigVersionID= EMPTY_STRING;

	private String connectionPoint= EMPTY_STRING;

	private String mashupServerURI= EMPTY_STRING;

	private String testSolutionURL= EMPTY_STRING;

	private String solutionDescription= EMPTY_STRING;

	private String solutionPrefix= EMPTY_STRING;
	
	private String webAppId = EMPTY_STRING;
	
	private String cm8LibraryName=EMPTY_STRING;
	
	private String cm8SchemaName=EMPTY_STRING;
	
	private String cm8HostName=EMPTY_STRING;
	
	private String cm8PortNumber=EMPTY_STRING;

	private String documentTypeNames= EMPTY_STRING;
	
	private String itemTypeIds= EMPTY_STRING;
	
	/** OneBPM Application name, acronym, description for the app to associate with the configured solution */
	private String oneBPMAppName= EMPTY_STRING;
	private String oneBPMAppAcronym= EMPTY_STRING;
	private String oneBPMAppDescription= EMPTY_STRING;
	
	/** OneBPM active snapshot id, name, acronym, for the snapshot associated with the configured solution */
	private String oneBPMSnapshotID= EMPTY_STRING;
	private String oneBPMSnapshotName= EMPTY_STRING;
	private String oneBPMSnapshotAcronym= EMPTY_STRING;
	
	private List<String> caseTypeNameList= null;

	/**
	 * Mappings from role names to static pages that are associated with each role that we configure for the solution.
	 */
	private Map<String, String[]> roleStaticPages= new HashMap<String, String[]>();

	/**
	 * The save sequence number of the solution.
	 */
	private int solutionSaveSequenceNumber= -1;

	/** The version of the solution that was deployed.*/
	private String solutionDeployedVersion = EMPTY_STRING;

	/** The reference names of Page objects and the ids of the corresponding Page object instances that are part of this solution. */
	private Map<String, String> pageIds = new HashMap<String, String>();

	/** The id of the solution lock object. */
	private String solutionLocksId= null;

	/**The name of the locale that was used for the last deployment of the solution.*/
	private String deploymentLocale= null;

	/** This is the last date and time the solution was updated, taken from the DateLastModified property when loaded from the engine. Not serialized.*/
	private Date dateLastModified= null;

	/** This is the name of the roster associated with this solution.*/
	private String rosterName= EMPTY_STRING;

	public SolutionConfiguration(Properties engObjProps)
	{
		this();
        try
		{
			// The value is in java.util.Properties text format. When it is null, every field kept
			// inside it stays at its default: empty strings, -1 and null.
			String config = engObjProps.getStringValue("CmAcmConfiguration");
			if (config != null)
			{
				StringReader r = new StringReader(config);
				java.util.Properties props = new java.util.Properties();
				props.load(r);
		
				// A key missing from the stored text makes getProperty return null, so these
				// fields can hold null after loading even though they start as EMPTY_STRING.
				// generateConfigurationString turns such nulls back into empty strings when
				// saving.
				this.solutionDefinitionObjectStoreId = props.getProperty(SOLUTION_DEFINITION_OBJECT_STORE_ID);
				this.connectionProfileVersionID = props.getProperty(CONNECTION_PROFILE_VERSION_ID);
				this.solutionDefinitionVersionID = props.getProperty(SOLUTION_DEFINITION_VERSION_ID);
				this.processConfigVersionID = props.getProperty(PROCESS_CONFIG_VERSION_ID);
				this.testSolutionURL = props.getProperty(TEST_SOLUTION_URL);
				this.webAppId = props.getProperty(WEB_APP_ID);
				this.globalProcessConfigVersionID = props.getProperty(GLOBAL_PROCESS_CONFIG_VERSION_ID);

				// These keys are literal strings, and the port number is read from "CM8HostPort".
				this.cm8LibraryName = props.getProperty("CM8LibraryName");
				this.cm8SchemaName = props.getProperty("CM8SchemaName");
				this.cm8HostName = props.getProperty("CM8HostName");
				this.cm8PortNumber = props.getProperty("CM8HostPort");

				this.documentTypeNames = props.getProperty(DOCUMENT_TYPE_NAMES);
				this.itemTypeIds = props.getProperty(ITEM_TYPE_IDS);

				// Read OneBPM app info.
				this.oneBPMAppName = props.getProperty(ONEBPM_APP_NAME);
				this.oneBPMAppAcronym = props.getProperty(ONEBPM_APP_ACRONYM);
				this.oneBPMAppDescription = props.getProperty(ONEBPM_APP_DESCRIPTION);

				this.oneBPMSnapshotID = props.getProperty(ONEBPM_SNAPSHOT_ID);
				this.oneBPMSnapshotName = props.getProperty(ONEBPM_SNAPSHOT_NAME);
				this.oneBPMSnapshotAcronym = props.getProperty(ONEBPM_SNAPSHOT_ACRONYM);

				loadRoleStaticPages(props);
				// An absent key leaves the number at -1, the same value a new configuration starts
				// with. A present key must parse as an int, so "12" gives 12, while a blank or
				// non-numeric value throws NumberFormatException out of the constructor.
				this.solutionSaveSequenceNumber = props.getProperty(SOLUTION_SAVE_SEQUENCE_NUMBER) != null ? Integer.valueOf(props.getProperty(SOLUTION_SAVE_SEQUENCE_NUMBER)).intValue() : -1;
				
				loadPageIds(props);

				this.solutionDeployedVersion = props.getProperty(SOLUTION_DEPLOYED_VERSION);
				this.solutionLocksId = props.getProperty(SOLUTION_LOCKS_ID);
				this.deploymentLocale = props.getProperty(DEPLOYMENT_LOCALE);
				this.rosterName = props.getProperty(ROSTER_NAME);
			}
		
			// These values are read whether or not the configuration text exists.
			this.mashupServerURI = engObjProps.getStringValue("CmAcmMashupServerURI");
			this.solutionDescription = engObjProps.getStringValue("Description");
			this.solutionPrefix = engObjProps.getStringValue("CmAcmSolutionPrefix");
			// The iterator is taken before caseTypeNameList is created, so the list is filled with
			// the deployed identifiers in engine order.
			StringList sl = engObjProps.getStringListValue("CmAcmDeployedCaseTypeIdentifiers");
			Iterator it = sl.iterator();

			this.caseTypeNameList= new ArrayList<String>();

			// Update the timestamp if we retrieved one from the engine object.
			if (engObjProps.isPropertyPresent("DateLastModified"))
				this.dateLastModified= engObjProps.getDateTimeValue("DateLastModified");

			while(it.hasNext()){
				String caseTypeName = (String) it.next();
				this.caseTypeNameList.add(caseTypeName);
			}
		
			this.connectionPoint = engObjProps.getStringValue("CmAcmPEConnectionPoint");

		}
		catch (IOException e) 
		{
			// Reading from a StringReader over an in-memory string is not expected to fail, so any
			// IOException is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	public SolutionConfiguration()
	{
		super();
	}

	/**
	 * Access the solution configuration using an unmodifiable interface, ensuring that the
	 * configuration data cannot inadvertantly be updated by a calling method.
	 */
	public com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration.Unmodifiable getUnmodifiable()
	{
		// The same view object is returned on every call. It reads the live fields, so later
		// changes made through this configuration show through it.
		return unmodifiableImpl;
	}

	/**
	 * Write this configuration into the given engine object properties.
	 */
	public void updateEngineObjectProperties(Properties engObjProps)
	{
		// These values are kept as separate engine properties, not inside the CmAcmConfiguration
		// text.
		engObjProps.putValue("CmAcmMashupServerURI", this.mashupServerURI);
		engObjProps.putValue("Description", this.solutionDescription);
		engObjProps.putValue("CmAcmSolutionPrefix", this.solutionPrefix);
		engObjProps.putValue("CmAcmPEConnectionPoint", this.connectionPoint);
		// Everything stored only in the configuration text goes through
		// generateConfigurationString into this one engine property.
		engObjProps.putValue("CmAcmConfiguration", generateConfigurationString());
		
		StringList sl = Factory.StringList.createList();
		// A null case type list is written as an empty engine list.
		if (this.caseTypeNameList != null) {
			for (int i=0; i < this.caseTypeNameList.size(); i++) {
				sl.add(this.caseTypeNameList.get(i));
			}
		}
		engObjProps.putValue("CmAcmDeployedCaseTypeIdentifiers", sl);			

	}

	/**
	 * Generate an output string containing a list of configuration parameters
	 * in property-value format.
	 */
	private String generateConfigurationString()
	{
		java.util.Properties props = new java.util.Properties();
		
		props.setProperty(SOLUTION_DEFINITION_OBJECT_STORE_ID, this.solutionDefinitionObjectStoreId != null ? this.solutionDefinitionObjectStoreId : EMPTY_STRING);
		props.setProperty(CONNECTION_PROFILE_VERSION_ID, this.connectionProfileVersionID != null ? this.connectionProfileVersionID : EMPTY_STRING);
		props.setProperty(SOLUTION_DEFINITION_VERSION_ID, this.solutionDefinitionVersionID != null ? this.solutionDefinitionVersionID : EMPTY_STRING);
		props.setProperty(PROCESS_CONFIG_VERSION_ID, this.processConfigVersionID != null ? this.processConfigVersionID : EMPTY_STRING);
		props.setProperty(TEST_SOLUTION_URL, this.testSolutionURL != null ? this.testSolutionURL : EMPTY_STRING);
		props.setProperty(WEB_APP_ID, this.webAppId != null ? this.webAppId : EMPTY_STRING);
		props.setProperty(GLOBAL_PROCESS_CONFIG_VERSION_ID, this.globalProcessConfigVersionID != null ? this.globalProcessConfigVersionID : EMPTY_STRING);

		// CM8 settings are stored only when set, so configurations without them stay as they were.
		if (this.cm8LibraryName != null && false == this.cm8LibraryName.equals(EMPTY_STRING))
			props.setProperty("CM8LibraryName", this.cm8LibraryName);
		if (this.cm8SchemaName != null && false == this.cm8SchemaName.equals(EMPTY_STRING))
			props.setProperty("CM8SchemaName", this.cm8SchemaName);
		if (this.cm8HostName != null && false == this.cm8HostName.equals(EMPTY_STRING))
			props.setProperty("CM8HostName", this.cm8HostName);
		if (this.cm8PortNumber != null && false == this.cm8PortNumber.equals(EMPTY_STRING))
			props.setProperty("CM8HostPort", this.cm8PortNumber);

		props.setProperty(DOCUMENT_TYPE_NAMES, this.documentTypeNames != null ? this.documentTypeNames : EMPTY_STRING);
		props.setProperty(ITEM_TYPE_IDS, this.itemTypeIds != null ? this.itemTypeIds : EMPTY_STRING);

		// Store OneBPM app info if defined
		if (this.oneBPMAppName != null && false == this.oneBPMAppName.equals(EMPTY_STRING))
		{
			props.setProperty(ONEBPM_APP_NAME, this.oneBPMAppName);
			props.setProperty(ONEBPM_APP_ACRONYM, this.oneBPMAppAcronym != null ? this.oneBPMAppAcronym : EMPTY_STRING);
			props.setProperty(ONEBPM_APP_DESCRIPTION, this.oneBPMAppDescription != null ? this.oneBPMAppDescription : EMPTY_STRING);
			props.setProperty(ONEBPM_SNAPSHOT_ID, this.oneBPMSnapshotID != null ? this.oneBPMSnapshotID : EMPTY_STRING);
			props.setProperty(ONEBPM_SNAPSHOT_NAME, this.oneBPMSnapshotName != null ? this.oneBPMSnapshotName : EMPTY_STRING);
			props.setProperty(ONEBPM_SNAPSHOT_ACRONYM, this.oneBPMSnapshotAcronym != null ? this.oneBPMSnapshotAcronym : EMPTY_STRING);		
		}
		
		saveRoleStaticPages(props);
		// Always written, so an unset number is stored as "-1" and reads back as -1.
		props.setProperty(SOLUTION_SAVE_SEQUENCE_NUMBER, String.valueOf(this.solutionSaveSequenceNumber));

		savePageIds(props);
		
		props.setProperty(SOLUTION_DEPLOYED_VERSION, this.solutionDeployedVersion != null ? this.solutionDeployedVersion : EMPTY_STRING);
		props.setProperty(SOLUTION_LOCKS_ID, this.solutionLocksId != null ? this.solutionLocksId : EMPTY_STRING);
		props.setProperty(DEPLOYMENT_LOCALE, this.deploymentLocale != null ? this.deploymentLocale : EMPTY_STRING);
		props.setProperty(ROSTER_NAME, this.rosterName != null ? this.rosterName : EMPTY_STRING);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Properties.store writes the entries in hash order, not the order they were set, and
			// adds a timestamp comment line. The text is read back with Properties.load, so
			// neither affects loading.
			props.store(out, null);
		}
		catch (IOException e) {
			// Writing to a ByteArrayOutputStream is not expected to fail, so any IOException is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
		return out.toString();
	}

private void loadRoleStaticPages(java.util.Properties props)
{
	Iterator i=props.keySet().iterator();
	while(i.hasNext()){
		String key=(String)i.next();
		if(key.startsWith(STATIC_PAGE + DOT)){
			// Only the second dot-separated segment is taken as the role. "staticPage.Manager"
			// gives "Manager", and "staticPage.A.B" also gives just "A", so role names containing
			// a dot do not survive a save and reload.
			String role= key.split("\\.")[1];
			String value=props.getProperty(key);
			// A value of "p1,p2" gives {"p1","p2"}. An empty value gives a one-element array
			// holding "", not an empty array.
			String[] staticPages=value.split(",");
			this.roleStaticPages.put(role, staticPages);
		}
	}
}

private void saveRoleStaticPages(java.util.Properties props)
{
	Iterator i=this.roleStaticPages.keySet().iterator();
	while(i.hasNext()){
		String role=(String)i.next();
		String[] staticPages=this.roleStaticPages.get(role);
		// A role mapped to null is not written, so it is absent after the next reload.
		if(staticPages!=null){
			// Pages are joined with commas, the reverse of loadRoleStaticPages: {"p1","p2"} is
			// written as "p1,p2". A page name containing a comma would split into two on reload,
			// and an empty array is written as "" and reloads as {""}.
			String value="";
			for(int j=0; j<staticPages.length; j++){
				if(j==0)
					value= staticPages[j];
				else
					value+= ","+staticPages[j];
			}
			props.setProperty(STATIC_PAGE + DOT + role, value);
		}
	}
}

/**
 * Load the page ids in the configuration property.
 * @param props
 */
private void loadPageIds(java.util.Properties props)
{
	Iterator i=props.keySet().iterator();
	while(i.hasNext()){
		String key=(String)i.next();
		if(key.startsWith(PAGE + DOT)){
			// "page.Home" gives the reference name "Home". As with static pages, anything after a
			// second dot is dropped.
			String referenceName= key.split("\\.")[1];
			String value=props.getProperty(key);
			this.pageIds.put(referenceName, value);
		}
	}
}

/**
 * Save the page ids in the configuration property.
 * @param props
 */
private void savePageIds(java.util.Properties props)
{
	Iterator i=this.pageIds.keySet().iterator();
	while(i.hasNext()){
		String referenceName=(String)i.next();
		String pageId=this.pageIds.get(referenceName);
		if(pageId!=null){
			props.setProperty(PAGE + DOT + referenceName, pageId);
			
		}
	}
}

	/**
	 * Get the solutionDefinitionObjectStoreId configuration parameter. 
	 */
	public String getSolutionDefinitionObjectStoreId() { return this.solutionDefinitionObjectStoreId; }
	/**
	 * Set the solutionDefinitionObjectStoreId configuration parameter.
	 */
	public void setSolutionDefinitionObjectStoreId(String val) { this.solutionDefinitionObjectStoreId= emptyIfNull(val); }

	/**
	 * Get the connectionProfileVersionID configuration parameter. 
	 */
	public String getConnectionProfileVersionID() { return this.connectionProfileVersionID; }
	/**
	 * Set the connectionProfileVersionID configuration parameter.
	 */
	public void setConnectionProfileVersionID(String val) { this.connectionProfileVersionID= emptyIfNull(val); }

	/**
	 * Get the solutionDefinitionVersionID configuration parameter. 
	 */
	public String getSolutionDefinitionVersionID() { return this.solutionDefinitionVersionID; }
	/**
	 * Set the solutionDefinitionVersionID configuration parameter.
	 */
	public void setSolutionDefinitionVersionID(String val) { this.solutionDefinitionVersionID= emptyIfNull(val); }

	/**
	 * Get the processConfigVersionID configuration parameter. 
	 */
	public String getProcessConfigVersionID() { return this.processConfigVersionID; }
	/**
	 * Set the processConfigVersionID configuration parameter.
	 */
	public void setProcessConfigVersionID(String val) { this.processConfigVersionID= emptyIfNull(val); }

	public void setSolutionDescription(String val) {	this.solutionDescription= emptyIfNull(val); }
	public void setSolutionPrefix(String val) { this.solutionPrefix= emptyIfNull(val); }

	public String getConnectionPoint() { return this.connectionPoint; }
	public void setConnectionPoint(String val) { this.connectionPoint= emptyIfNull(val); }

	public String getMashupServerURI() { return this.mashupServerURI; }
	public void setMashupServerURI(String val) { this.mashupServerURI= emptyIfNull(val); }

	public String getTestSolutionURL() { return this.testSolutionURL; }
	public String getSolutionDescription() { return this.solutionDescription; }
	public String getSolutionPrefix() { return this.solutionPrefix; }
	public void setTestSolutionURL(String testSolutionURL) { this.testSolutionURL = emptyIfNull(testSolutionURL); }
	
	public String getWebAppId() { return this.webAppId; }

	public void setWebAppId(String webAppId) { this.webAppId = emptyIfNull(webAppId); }
	
	/**
	 * Get the globalProcessConfigVersionID configuration parameter. 
	 */
	public String getGlobalProcessConfigVersionID() { return this.globalProcessConfigVersionID; }
	/**
	 * Set the globalProcessConfigVersionID configuration parameter.
	 */
	public void setGlobalProcessConfigVersionID(String val) { this.globalProcessConfigVersionID= emptyIfNull(val); }
	
	/**
	 * Get a list of the names of the document types that are defined for this application.
	 * @return If none are yet defined then an empty list is returned.
	 */
	public List<String> getDocumentTypeList()
	{
		ArrayList<String> result=new ArrayList<String>();
		
		if(this.documentTypeNames!=null && this.documentTypeNames.length()>0){
			// StringTokenizer skips empty tokens, so "A;;B" and ";A;B;" both yield [A, B]. A name
			// containing ";" comes back as two names.
			StringTokenizer st= new StringTokenizer(this.documentTypeNames, SEPARATOR_DOCUMENT_TYPE_NAMES);
			while (st.hasMoreTokens()) {
				result.add(st.nextToken());
			}
		}
		
		return result;
	}

	public void setDocumentTypeList(List<String> documentTypeNameList)
	{
		// A null or empty list leaves the previous value untouched, so this method cannot clear
		// the stored names. ["A","B"] is stored as "A;B".
		if(documentTypeNameList!=null && documentTypeNameList.size()>0){
			this.documentTypeNames= EMPTY_STRING;
			for(int i=0; i<documentTypeNameList.size(); i++){
				this.documentTypeNames+=documentTypeNameList.get(i);
				if(i<documentTypeNameList.size()-1)
					this.documentTypeNames+=SEPARATOR_DOCUMENT_TYPE_NAMES;
			}
		}
	}
	
	/** 
	 * Return the list of the case type names that are defined for this solution.
	 */
	public List<String> getCaseTypeList() 
	{
		// Returns null on an instance built with the no-arg constructor until setCaseTypeList is
		// called. After loading from the engine it holds the deployed case type identifiers.
		return this.caseTypeNameList;
	}
	/**
	 * nameList must not be null. It is copied, so later changes to the caller's list are not seen,
	 * and the stored list is unmodifiable.
	 */
	public void setCaseTypeList(List<String> nameList)
	{
		// Do not allow an empty list; a placeholder entry is added instead.
		List<String> tempCaseTypeNames= new ArrayList<String>();
		for(int i= 0; i < nameList.size(); i++) {
			tempCaseTypeNames.add(nameList.get(i));
		}
		// An empty list is stored as the single entry "*** EMPTY ***", so getCaseTypeList never
		// returns an empty list after this setter.
		if (tempCaseTypeNames.isEmpty())
			tempCaseTypeNames.add("*** EMPTY ***");

		this.caseTypeNameList= Collections.unmodifiableList(tempCaseTypeNames);
	}

	/**
	 * Get a list of the item type IDs that are defined for this application.
	 * @return If none are yet defined then an empty list is returned.
	 */
	public List<String> getItemTypeIdList()
	{
		ArrayList<String> result=new ArrayList<String>();
		
		if(this.itemTypeIds!=null && this.itemTypeIds.length()>0){
			StringTokenizer st= new StringTokenizer(this.itemTypeIds, SEPARATOR_ITEM_TYPE_IDS);
			while (st.hasMoreTokens()) {
				result.add(st.nextToken());
			}
		}
		
		return result;
	}
	
	public void setItemTypeIdList(List<String> itemTypeIdList)
	{
		// A null or empty list leaves the previous value untouched. ["x","y"] is stored as "x;y",
		// and an ID containing ";" splits on reload.
		if(itemTypeIdList!=null && itemTypeIdList.size()>0){
			this.itemTypeIds= EMPTY_STRING;
			for(int i=0; i<itemTypeIdList.size(); i++){
				this.itemTypeIds+=itemTypeIdList.get(i);
				if(i<itemTypeIdList.size()-1)
					this.itemTypeIds+=SEPARATOR_ITEM_TYPE_IDS;
			}
		}
	}

	/**
	 * Used by most setters so that their fields stay non-null once they have been set.
	 */
	private String emptyIfNull(String val)
	{
		if (val == null) {
			return EMPTY_STRING;
		}
		return val;
	}


	public String getCM8LibraryName() {
		return cm8LibraryName;
	}

	public void setCM8LibraryName(String val) {
		this.cm8LibraryName = emptyIfNull(val);
	}
	
	public String getCM8SchemaName() {
		return cm8SchemaName;
	}

	public void setCM8SchemaName(String val) {
		this.cm8SchemaName = emptyIfNull(val);
	}
	
	public String getCM8HostName() {
		return cm8HostName;
	}

	public void setCM8HostName(String val) {
		this.cm8HostName =  emptyIfNull(val);
	}
	
	public String getCM8PortNumber() {
		return cm8PortNumber;
	}

	public void setCM8PortNumber(String val) {
		this.cm8PortNumber = emptyIfNull(val);
	}


	public String getOneBPMAppName() {
		return oneBPMAppName;
	}

	public void setOneBPMAppName(String val) {
		// Unlike most setters, this keeps null as given. generateConfigurationString treats a null
		// or empty app name as "no OneBPM app".
		this.oneBPMAppName = val;
	}


	public String getOneBPMAppAcronym() {
		return oneBPMAppAcronym;
	}

	public void setOneBPMAppAcronym(String val) {
		this.oneBPMAppAcronym = val;
	}
	
	public String getOneBPMAppDescription() {
		return oneBPMAppDescription;
	}

	public void setOneBPMAppDescription(String val) {
		this.oneBPMAppDescription = val;
	}
	
	public String getOneBPMSnapshotId() {
		return oneBPMSnapshotID;
	}

	public void setOneBPMSnapshotId(String val) {
		this.oneBPMSnapshotID = val;
	}	

	public String getOneBPMSnapshotName() {
		return oneBPMSnapshotName;
	}

	public void setOneBPMSnapshotName(String val) {
		this.oneBPMSnapshotName = val;
	}
	
	public String getOneBPMSnapshotAcronym() {
		return oneBPMSnapshotAcronym;
	}

	public void setOneBPMSnapshotAcronym(String val) {
		this.oneBPMSnapshotAcronym = val;
	}


	/**
	 * Get the static pages for a given role.
	 */
	public String[] getStaticPages(String roleName)
	{
		// Returns null for a role with no static pages.
		return this.roleStaticPages.get(roleName);
	}

	/**
	 * Set the static pages for a given role.
	 */
	public void setStaticPages(String roleName, String[] staticPages)
	{
		this.roleStaticPages.put(roleName, staticPages);
	}
	
	/** Get the save sequence number of the solution. */
	public int getSolutionSaveSequenceNumber() {return this.solutionSaveSequenceNumber;}
	/** Set the save sequence number of the solution. */
	public void setSolutionSaveSequenceNumber(int saveSequenceNumber) {this.solutionSaveSequenceNumber= saveSequenceNumber;}

	/** Get the page id, given its reference name. */
	public Id getPageId(String referenceName)
	{
		// Page IDs are kept as strings and turned into a new Id on every call.
		String pageId = this.pageIds.get(referenceName);
		return new Id(pageId);
	}
	
	/** Set the id of the page represented by the corresponding reference name. */
	public void setPageId(String referenceName, Id pageId)
	{
		// Stored in string form so that savePageIds can write it directly into the configuration
		// text.
		this.pageIds.put(referenceName, pageId.toString());
	}

	/** This is the version of the solution that is currently deployed.*/
	public String getSolutionDeployedVersion() {return solutionDeployedVersion;}
	
	/** This is the version of the solution that is currently deployed.*/
	public void setSolutionDeployedVersion(String solutionDeployedVersion){this.solutionDeployedVersion = solutionDeployedVersion;}

	/** The getter method of the id of the solution lock object.*/
	public String getSolutionLocksId(){return solutionLocksId;}

	/** The setter method of the id of the solution lock object.*/
	public void setSolutionLocksId(String solutionLocksId){this.solutionLocksId = solutionLocksId;}
	
	/**The getter method of the name of the locale that was used for the last deployment of the solution.*/
	public String getDeploymentLocale() {return this.deploymentLocale;}
	
	/**The setter method of the name of the locale that was used for the last deployment of the solution.*/
	public void setDeploymentLocale(String deploymentLocale){this.deploymentLocale = deploymentLocale;}

	/**The getter method of the time and date this solution was last modified.*/
	public Date getDateLastModified() {return this.dateLastModified != null ? new Date(this.dateLastModified.getTime()) : null;}
	
	/**The setter method of the time and date this solution was last modified.*/
	public void setDateLastModified(Date dateLastModified){this.dateLastModified = new Date(dateLastModified.getTime());}

	/**The getter method of the name of the roster associated with this solution.*/
	public String getRosterName() {return this.rosterName;}
	
	/**The setter method of the name of the roster associated with this solution.*/
	public void setRosterName(String val) { this.rosterName = emptyIfNull(val); }

	/**
	 * Read-only access to the solution configuration members.
	 */
	public interface Unmodifiable
	{
		public String getSolutionDefinitionObjectStoreId();
		public String getConnectionProfileVersionID();
		public String getSolutionDefinitionVersionID();
		public String getProcessConfigVersionID();
		public String getConnectionPoint();
		public String getMashupServerURI();
		public String getTestSolutionURL();
		public String getSolutionDescription();
		public String getSolutionPrefix();
		public String getWebAppId();
		public String getGlobalProcessConfigVersionID();
		public List<String> getDocumentTypeList();
		public List<String> getCaseTypeList();
		public List<String> getItemTypeIdList();
		public String getCM8LibraryName();
		public String getCM8SchemaName();
		public String getCM8HostName();
		public String getCM8PortNumber();
		
		public String getOneBPMAppName();
		public String getOneBPMAppAcronym();
		public String getOneBPMAppDescription();
		public String getOneBPMSnapshotId();		
		public String getOneBPMSnapshotName();
		public String getOneBPMSnapshotAcronym();

		public String[] getStaticPages(String roleName);
		
		public int getSolutionSaveSequenceNumber();
		
		public Id getPageId(String referenceName);
		
		public String getSolutionDeployedVersion();
		
		public String getDeploymentLocale();
		
		public Date getDateLastModified();

		public String getRosterName();
	}

	/**
	 * Read-only access for the SolutionConfiguration members.
	 */
	private class UnmodifiableImpl implements Unmodifiable
	{
		/**
		 * Each method delegates to the enclosing instance at call time, so values are never
		 * cached.
		 */
		public String getSolutionDefinitionObjectStoreId()	{ return SolutionConfiguration.this.getSolutionDefinitionObjectStoreId(); }
		public String getConnectionProfileVersionID()	{ return SolutionConfiguration.this.getConnectionProfileVersionID(); }
		public String getSolutionDefinitionVersionID()	{ return SolutionConfiguration.this.getSolutionDefinitionVersionID(); }
		public String getProcessConfigVersionID()	{ return SolutionConfiguration.this.getProcessConfigVersionID(); }
		public String getConnectionPoint() { return SolutionConfiguration.this.getConnectionPoint(); }
		public String getMashupServerURI() { return SolutionConfiguration.this.getMashupServerURI(); }
		public String getTestSolutionURL() { return SolutionConfiguration.this.getTestSolutionURL(); }
		public String getSolutionDescription() { return SolutionConfiguration.this.getSolutionDescription(); }
		public String getSolutionPrefix() { return SolutionConfiguration.this.getSolutionPrefix(); }
		public String getWebAppId() { return SolutionConfiguration.this.getWebAppId(); }

		public String getGlobalProcessConfigVersionID() { return SolutionConfiguration.this.getGlobalProcessConfigVersionID(); }
		public List<String> getDocumentTypeList() {return SolutionConfiguration.this.getDocumentTypeList();}
		public List<String> getCaseTypeList() { return SolutionConfiguration.this.getCaseTypeList(); }
		public List<String> getItemTypeIdList() { return SolutionConfiguration.this.getItemTypeIdList(); }
		
		
		public String getCM8LibraryName() {
			return SolutionConfiguration.this.getCM8LibraryName();
		}
		
		public String getCM8SchemaName() {
			return SolutionConfiguration.this.getCM8SchemaName();
		}
		

		public String getCM8HostName() {
			return SolutionConfiguration.this.getCM8HostName();
		}
		
		
		public String getCM8PortNumber() {
			return SolutionConfiguration.this.getCM8PortNumber();
		}
		
		public String getOneBPMAppName() { return SolutionConfiguration.this.getOneBPMAppName(); }
		public String getOneBPMAppAcronym() { return SolutionConfiguration.this.getOneBPMAppAcronym(); }
		public String getOneBPMAppDescription() { return SolutionConfiguration.this.getOneBPMAppDescription(); }
		public String getOneBPMSnapshotId() { return SolutionConfiguration.this.getOneBPMSnapshotId(); }
		public String getOneBPMSnapshotName() { return SolutionConfiguration.this.getOneBPMSnapshotName(); }
		public String getOneBPMSnapshotAcronym() { return SolutionConfiguration.this.getOneBPMSnapshotAcronym(); }

		public String[] getStaticPages(String roleName){
			return SolutionConfiguration.this.getStaticPages(roleName);
		}
		
		public int getSolutionSaveSequenceNumber()	{ return SolutionConfiguration.this.getSolutionSaveSequenceNumber(); }
		
		public Id getPageId(String referenceName) { return SolutionConfiguration.this.getPageId(referenceName); }
		
		public String getSolutionDeployedVersion()	{ return SolutionConfiguration.this.getSolutionDeployedVersion(); }
		
		public String getDeploymentLocale() { return SolutionConfiguration.this.getDeploymentLocale(); }

		public Date getDateLastModified() { return SolutionConfiguration.this.getDateLastModified(); }

		public String getRosterName() { return SolutionConfiguration.this.getRosterName(); }
	}

}
