/*
 * Turns a task's JSON task info into the settings a copy-to-folder or share job needs, and
 * resolves the source and destination repositories into connection details. The task constructor
 * reads the "specificTaskRequest" object and copies each key into a field. Some absent keys keep
 * the field's default, while others leave null. It then calls initRepositoryInfo with a request
 * that carries the application name. initRepositoryInfo initializes the configuration, looks up
 * each repository's config by id and, depending on its type, overwrites the URI, repository name,
 * type and credentials. Callers read the results through getters, and three of those split
 * semicolon-separated lists into arrays.
 */
package com.ibm.ecm.icntasks.copy;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.icntasks.util.TaskUtils;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.Task;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Package-private holder with two ways in: the no-argument constructor keeps every default, and
 * the Task constructor also runs the repository lookup. Setters change single values later without
 * repeating that lookup.
 */
class CopyToFolderParameters {

	// Task specific parameters
	private boolean usePropertiesConfig = false;
	/**
	 * Parsed from the "useSSO" string, so anything other than a case-insensitive "true" leaves it
	 * false.
	 */
	private boolean useSSO = false;
	/**
	 * Replaced by the config's server name only when the source repository has type p8; cm and box
	 * sources keep this value.
	 */
	private String sourceUri = "http://localhost:9081/wsi/FNCEWS40MTOM/";
	/**
	 * Taken from task info when present, but for any non-box source that is looked up, the
	 * config's task manager proxy user id replaces it.
	 */
	private String sourceUserId = "p8admin";
	/**
	 * Remains in use only when no source id is given or the source is box; otherwise the proxy
	 * password from the config replaces it.
	 */
	private String sourcePassword = "<PASSWORD>";
	/**
	 * Set to the object store for p8, and to the server name for cm and box.
	 */
	private String sourceRepositoryName = "Sandbox";
	/**
	 * Set to p8, cm or box from the config type; a config of any other type leaves this initial
	 * value in place.
	 */
	private String sourceRepositoryType = "p8";
	/**
	 * Read without a fallback, so a missing key gives null and initRepositoryInfo then skips the
	 * source lookup.
	 */
	private String sourceRepositoryId = null;
	/**
	 * Filled by initRepositoryInfo only when sourceRepositoryId is non-empty; otherwise it stays
	 * null.
	 */
	private RepositoryConfig sourceRepositoryConfig = null;

	/**
	 * Follows the same rule as sourceUri: it is overwritten with the server name only for a p8
	 * destination.
	 */
	private String destinationUri = "http://localhost:9081/wsi/FNCEWS40MTOM/";
	/**
	 * Replaced by the proxy user id for any looked-up destination that is not box.
	 */
	private String destinationUserId = "p8admin";
	private String destinationPassword = "<PASSWORD>";
	private String destinationRepositoryName = "Sandbox";
	private RepositoryConfig destinationRepositoryConfig = null;
	/**
	 * Starts empty, but the task constructor assigns it without a null check, so a task without
	 * "boxClientId" leaves null.
	 */
	private String boxClientId = "";
	private String destinationRepositoryType = "p8";
	private String destinationRepositoryId = null;

	private String redactionUrl = null;
	private String ltpaToken = null;
	private String accessToken = null;
	/**
	 * No task info key sets this value; only setDeveloperToken changes it.
	 */
	private String developerToken = null;
	private String refreshToken = null;
	private String criteria = null;
	private String childCompValues = null;
	/**
	 * The task constructor overwrites this value even when the key is missing, so the initial
	 * value holds only for the no-argument constructor.
	 */
	private String template_name = "Document";
	/**
	 * Semicolon-separated list that getItemIds splits on every call. The task constructor replaces
	 * it unconditionally.
	 */
	private String sourceItemIds = "{63FFFE5F-FA52-4B5D-A422-4CB14747E50A}";

	/**
	 * Semicolon-separated list split by getDestinationFolderIds. It too is replaced
	 * unconditionally by the task constructor.
	 */
	private String destinationFolderIds = "{63FFFE5F-FA52-4B5D-A422-4CB14747E50A}";
	/**
	 * Added to the request as the "application" parameter before the repository lookups, and kept
	 * when task info lacks the key.
	 */
	private String applicationName = "navigator";
	/**
	 * Package-private and read straight from task info; null when the key is absent.
	 */
	String connectonErrorMsg;
	/**
	 * Parsed with Integer.valueOf from the "itemType" string; stays 0 when the key is absent.
	 */
	int itemType = 0;
	/**
	 * Filled from the "copyMode" key, not "mode"; stays 0 when that key is absent.
	 */
	int mode = 0;

	/**
	 * Read from the "boxUserId" key, with null when it is absent.
	 */
	private String boxCopyUserId = null;


	private String iDofItemVersionToUpdate = null;


	/**
	 * Kept when task info has no "sharerEmail" key.
	 */
	private String sharerEmail = "sharer@mail.example";
	private String desktopId = "default";
	private String sharePassword = "";
	/**
	 * Parsed like useSSO: only a case-insensitive "true" sets it.
	 */
	private boolean changedSharePassword = false;
	/**
	 * Read from the "expireDate" key as a raw string and never parsed here; empty when absent.
	 */
	private String expirationDate = "";
	private boolean allowDownload = false;
	private int shareMode = 0;
	private String priorVersionFileId = "";
	private String priorVersionDocId = "";
	private String sharingUserId = "";
	private String sharingUserDisplayName = "";
	/**
	 * Unlike the other share fields it has no initial value, so it stays null when absent;
	 * getShareRecipientEmails then returns an empty array.
	 */
	private String shareRecipientEmails;
	private String shareEmailComment = "";
	private String localeString = "";
	/**
	 * Parsed from the "shareAccessLevel" string; 0 when absent.
	 */
	private int shareAccessLevel = 0;  
	


	// defaults
	CopyToFolderParameters() {

	}

	/**
	 * Requires the task info to be JSON text with a "specificTaskRequest" object whose values,
	 * where cast, are JSON strings. A non-string value makes the String cast throw
	 * ClassCastException, a non-numeric number field throws NumberFormatException, and both escape
	 * like any exception from initRepositoryInfo.
	 */
	CopyToFolderParameters(Task task) throws Exception {

		// The text is parsed once, and only the nested "specificTaskRequest" object is used
		// afterwards.
		JSONObject taskInfo = JSONObject.parse(task.getTaskInfo()); // get
																						// input
																						// property

		taskInfo = (JSONObject) taskInfo.get("specificTaskRequest");
		TaskLogger.fine("Parameters","Parameters","TaskInfo keys =>" + taskInfo.keySet());
		// Populate object with task parameters
		MockHttpServletRequest request = new MockHttpServletRequest();

		// Boolean.valueOf returns true only for "true" in any letter case, so "TRUE" gives true
		// while "yes" or "1" gives false.
		String useSSOString = (String) taskInfo.get("useSSO");
		if (useSSOString == null)
			this.useSSO = Boolean.FALSE;
		else {
			try {
				this.useSSO = Boolean.valueOf(useSSOString).booleanValue();
			} catch (Exception e) {
				this.useSSO = false;
			}
		}

		// When the key is absent the user id keeps its default, while the repository id on the
		// next line becomes null. For a non-box repository that is looked up, initRepositoryInfo
		// overwrites the user id anyway.
		if (taskInfo.get("sourceUserId") != null)
			this.sourceUserId = (String) taskInfo.get("sourceUserId");
		this.sourceRepositoryId = (String) taskInfo.get("sourceRepositoryId");

		if (taskInfo.get("destinationUserId") != null)
			this.destinationUserId = (String) taskInfo.get("destinationUserId");
		this.destinationRepositoryId = (String) taskInfo.get("destinationRepositoryId");

		// The tokens are stored exactly as given, null when absent, and nothing in this class
		// inspects them.
		this.ltpaToken = (String) taskInfo.get("ltpaToken");


		this.accessToken = (String) taskInfo.get("accessToken");


		this.refreshToken = (String) taskInfo.get("refreshToken");


		this.criteria = (String) taskInfo.get("criteria");


		this.childCompValues = (String) taskInfo.get("childCompValues");

		this.template_name = (String) taskInfo.get("template_name");

		this.redactionUrl = (String) taskInfo.get("redactionUrl");
		this.boxClientId = (String) taskInfo.get("boxClientId");

		this.boxCopyUserId = (String) taskInfo.get("boxUserId");

		this.iDofItemVersionToUpdate = (String) taskInfo.get("iDofItemVersionToUpdate");

	
		this.connectonErrorMsg = (String) taskInfo.get("connectonErrorMsg");

		// Both id lists replace their defaults outright, so a task without them yields empty
		// arrays from the getters.
		this.destinationFolderIds = (String) taskInfo.get("destinationFolderIds");
		this.sourceItemIds = (String) taskInfo.get("sourceItemIds");
		
		TaskLogger.fine("Parameters","Parameters","sourceItemIds = " + this.sourceItemIds);
		
		// Integer.valueOf accepts an optional sign and decimal digits, so "3" gives 3, while "" or
		// "3.0" throws NumberFormatException out of the constructor.
		String itemTypeStr = (String) taskInfo.get("itemType");
		if (itemTypeStr != null)
			this.itemType = Integer.valueOf(itemTypeStr);

		String modeStr = (String) taskInfo.get("copyMode");
		if (modeStr != null)
			this.mode = Integer.valueOf(modeStr);

		// When the key is absent usePropertiesConfig stays false, and that is the flag later
		// passed to TaskUtils.initializeICNConfig.
		if (taskInfo.get("usePropertiesConfig") != null) {

			String usePropertiesConfigString = (String) taskInfo.get("usePropertiesConfig");
			if (usePropertiesConfigString == null)
				this.usePropertiesConfig = Boolean.FALSE;
			else {
				try {
					this.usePropertiesConfig = Boolean.valueOf(usePropertiesConfigString).booleanValue();
				} catch (Exception e) {
					this.usePropertiesConfig = false;
				}
			}
		}
		// applicationName and desktopId keep their defaults unless the task supplies them.
		if (taskInfo.get("applicationName") != null)
			this.applicationName = (String) taskInfo.get("applicationName");
		if (taskInfo.get("desktopId") != null)
			this.desktopId = (String) taskInfo.get("desktopId");

		if (taskInfo.get("sharerEmail") != null)
			this.sharerEmail = (String) taskInfo.get("sharerEmail");
		if (taskInfo.get("expireDate") != null)
			this.expirationDate = (String) taskInfo.get("expireDate");

		// Only a case-insensitive "true" enables downloads; a missing key leaves false.
		String allowDownloadString = (String) taskInfo.get("allowDownload");
		if (allowDownloadString == null)
			this.allowDownload = Boolean.FALSE;
		else {
			try {
				this.allowDownload = Boolean.valueOf(allowDownloadString).booleanValue();
			} catch (Exception e) {
				this.allowDownload = false;
			}
		}

		if (taskInfo.get("sharePassword") != null)
			this.sharePassword = (String) taskInfo.get("sharePassword");

		String changedSharePasswordString = (String) taskInfo.get("changedSharePassword");
		if (changedSharePasswordString == null)
			this.changedSharePassword = Boolean.FALSE;
		else {
			try {
				this.changedSharePassword = Boolean.valueOf(changedSharePasswordString).booleanValue();
			} catch (Exception e) {
				this.changedSharePassword = false;
			}
		}

		// Same rule as itemType: an absent key gives 0 and a non-numeric string throws.
		String shareModeStr = (String) taskInfo.get("shareMode");
		if (shareModeStr != null)
			this.shareMode = Integer.valueOf(shareModeStr);

		// Each of these share values is copied only when present, so absent keys keep the
		// empty-string defaults rather than null.
		if (taskInfo.get("priorVersionFileId") != null)
			this.priorVersionFileId = (String) taskInfo.get("priorVersionFileId");
		if (taskInfo.get("priorVersionDocId") != null)
			this.priorVersionDocId = (String) taskInfo.get("priorVersionDocId");
		if (taskInfo.get("sharingUserId") != null)
			this.sharingUserId = (String) taskInfo.get("sharingUserId");
		if (taskInfo.get("sharingUserDisplayName") != null)
			this.sharingUserDisplayName = (String) taskInfo.get("sharingUserDisplayName");
		if (taskInfo.get("shareRecipientEmails") != null)
			this.shareRecipientEmails = (String) taskInfo.get("shareRecipientEmails");
		if (taskInfo.get("shareEmailComment") != null)
			this.shareEmailComment = (String) taskInfo.get("shareEmailComment");
		if (taskInfo.get("localeString") != null)
			this.localeString = (String) taskInfo.get("localeString");		
				
		String shareAccessLevelStr = (String) taskInfo.get("shareAccessLevel");
		if (shareAccessLevelStr != null)
			this.shareAccessLevel = Integer.valueOf(shareAccessLevelStr);	

		// The application name goes onto the request before initRepositoryInfo adds the repository
		// id, so both values travel with each Config.getRepositoryConfig call.
		request.addParameter("application", applicationName);

		TaskLogger.fine("Parameters","Parameters","applicationName = " + applicationName);

		// Get Repository info details
		this.initRepositoryInfo(request);

	}

	/**
	 * Public and can run again with another request. It resolves the source first, then the
	 * destination, and writes the results into this object's fields, so sourceRepositoryId,
	 * destinationRepositoryId and usePropertiesConfig must already be set.
	 */
	public void initRepositoryInfo(MockHttpServletRequest request) throws Exception {

		// A failure to initialize the configuration is only logged, so the repository lookups
		// below still run.
		try {
			TaskUtils.initializeICNConfig(usePropertiesConfig);
		} catch (Exception e) {
			TaskLogger.severe("Parameters","Parameters","Failed to  initialize config ", e);
		}

		// The lookup runs only for a non-null, non-empty id; with null or "" the source fields
		// keep their values from the constructor or the defaults.
		if (this.sourceRepositoryId != null && this.sourceRepositoryId.length() > 0) {
			request.addParameter("repositoryId", sourceRepositoryId);

			RepositoryConfig repoConfig = null;
			// The result is used without a null check, so the getType calls below need a config to
			// be found for this id.
			repoConfig = Config.getRepositoryConfig(request);
			this.sourceRepositoryConfig = repoConfig;
			this.sourceRepositoryConfig.getServerName();

			TaskLogger.fine("Parameters","Parameters","sourceRepositoryConfig.getType() = " + this.sourceRepositoryConfig.getType());

			// For "p8" the URI comes from the server name and the repository name from the object
			// store. For "cm" and "box" the server name becomes the repository name and the URI
			// keeps its prior value.
			if (this.sourceRepositoryConfig.getType().equals("p8")) {

				this.sourceUri = this.sourceRepositoryConfig.getServerName();
				this.sourceRepositoryType = "p8";
				this.sourceRepositoryName = this.sourceRepositoryConfig.getObjectStore();

				this.sourceUserId = this.sourceRepositoryConfig.getTaskManagerProxyUserId();
				this.sourcePassword = this.sourceRepositoryConfig.getTaskManagerProxyPwd();

			} else if (this.sourceRepositoryConfig.getType().equals("cm")) {
				this.sourceRepositoryType = "cm";
				this.sourceRepositoryName = this.sourceRepositoryConfig.getServerName();

			} else if (this.sourceRepositoryConfig.getType().equals("box")) {
				this.sourceRepositoryType = "box";
				this.sourceRepositoryName = this.sourceRepositoryConfig.getServerName();

			}
		
			// Every source that is not box, including types not matched above, takes the proxy
			// credentials; a box source keeps the user id from task info.
			if(!this.sourceRepositoryConfig.getType().equals("box")){
				this.sourceUserId = this.sourceRepositoryConfig.getTaskManagerProxyUserId();
				this.sourcePassword = this.sourceRepositoryConfig.getTaskManagerProxyPwd();
			}

		}

		TaskLogger.fine("Parameters","Parameters","sourceUserId = " + this.sourceUserId);
		TaskLogger.fine("Parameters","Parameters","sourceUri = " + this.sourceUri);
		TaskLogger.fine("Parameters","Parameters","sourceRepositoryType = " + this.sourceRepositoryType);
		TaskLogger.fine("Parameters","Parameters","sourceRepositoryName = " + this.sourceRepositoryName);

		request.addParameter("repositoryId", destinationRepositoryId);
		
		
		
		// The destination lookup is guarded the same way, so a null or empty destination id leaves
		// every destination field as it was.
		if (this.destinationRepositoryId != null && this.destinationRepositoryId.length() > 0) {

			TaskLogger.fine("Parameters","Parameters","destinationRepositoryId = " + this.destinationRepositoryId);
			
			RepositoryConfig repoConfig = null;
			repoConfig = Config.getRepositoryConfig(request);

			this.destinationRepositoryConfig = repoConfig;
			
			TaskLogger.fine("Parameters","Parameters","destinationRepositoryConfig.getType() = " + this.destinationRepositoryConfig.getType());		
			
			
			// Applies the same type mapping as for the source, writing to the destination fields
			// instead.
			if (this.destinationRepositoryConfig.getType().equals("p8")) {
				this.destinationUri = this.destinationRepositoryConfig.getServerName();

				this.destinationRepositoryType = "p8";
				this.destinationRepositoryName = this.destinationRepositoryConfig.getObjectStore();

				

			} else if (this.destinationRepositoryConfig.getType().equals("cm")) {
				this.destinationRepositoryType = "cm";
				this.destinationRepositoryName = this.destinationRepositoryConfig.getServerName();

			} else if (this.destinationRepositoryConfig.getType().equals("box")) {
				this.destinationRepositoryType = "box";
				this.destinationRepositoryName = this.destinationRepositoryConfig.getServerName();

			}
			
			// As for the source, any destination that is not box uses the proxy user id and
			// password from its config.
			if(!this.destinationRepositoryConfig.getType().equals("box")){
				this.destinationUserId = this.destinationRepositoryConfig.getTaskManagerProxyUserId();
				this.destinationPassword = this.destinationRepositoryConfig.getTaskManagerProxyPwd();
			}
		}

		TaskLogger.fine("Parameters","Parameters","destinationUserId = " + this.destinationUserId);
		TaskLogger.fine("Parameters","Parameters","destinationUri = " + this.destinationUri);
		TaskLogger.fine("Parameters","Parameters","destinationRepositoryType = " + this.destinationRepositoryType);
		TaskLogger.fine("Parameters","Parameters","destinationRepositoryName = " + this.destinationRepositoryName);

	}

	/**
	 * @return the usePropertiesConfig
	 */
	public boolean isUsePropertiesConfig() {
		return usePropertiesConfig;
	}

	/**
	 * @param usePropertiesConfig
	 *            the usePropertiesConfig to set
	 */
	public void setUsePropertiesConfig(boolean usePropertiesConfig) {
		// Affects only later calls to initRepositoryInfo, where it is passed to
		// TaskUtils.initializeICNConfig.
		this.usePropertiesConfig = usePropertiesConfig;
	}

	/**
	 * @return the ltpaToken
	 */
	public String getLtpaToken() {
		return ltpaToken;
	}

	/**
	 * @param ltpaToken
	 *            the ltpaToken to set
	 */
	public void setLtpaToken(String ltpaToken) {
		this.ltpaToken = ltpaToken;
	}

	/**
	 * @return the useSSO
	 */
	public boolean isSSO() {
		return useSSO;
	}

	/**
	 * @param useSSO
	 *            the useSSO to set
	 */
	public void setUseSSO(boolean useSSO) {
		this.useSSO = useSSO;
	}

	/**
	 * @return the sourceUri
	 */
	public String getSourceUri() {
		return sourceUri;
	}

	/**
	 * @param sourceUri
	 *            the sourceUri to set
	 */
	public void setSourceUri(String sourceUri) {
		this.sourceUri = sourceUri;
	}

	/**
	 * @return the sourceUserId
	 */
	public String getSourceUserId() {
		// After initRepositoryInfo, a looked-up non-box source returns the proxy user id here, not
		// the one supplied in task info.
		return sourceUserId;
	}

	/**
	 * @param sourceUserId
	 *            the sourceUserId to set
	 */
	public void setSourceUserId(String sourceUserId) {
		this.sourceUserId = sourceUserId;
	}

	/**
	 * @return the sourcePassword
	 */
	public String getSourcePassword() {
		return sourcePassword;
	}

	/**
	 * @param sourcePassword
	 *            the sourcePassword to set
	 */
	public void setSourcePassword(String sourcePassword) {
		this.sourcePassword = sourcePassword;
	}

	/**
	 * @return the sourceRepositoryName
	 */
	public String getSourceRepositoryName() {
		return sourceRepositoryName;
	}

	/**
	 * @param sourceRepositoryName
	 *            the sourceRepositoryName to set
	 */
	public void setSourceRepositoryName(String sourceRepositoryName) {
		this.sourceRepositoryName = sourceRepositoryName;
	}

	/**
	 * @return the sourceRepositoryType
	 */
	public String getSourceRepositoryType() {
		return sourceRepositoryType;
	}

	/**
	 * @param sourceRepositoryType
	 *            the sourceRepositoryType to set
	 */
	public void setSourceRepositoryType(String sourceRepositoryType) {
		this.sourceRepositoryType = sourceRepositoryType;
	}

	/**
	 * @return the accessToken
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * @param accessToken
	 *            the accessToken to set
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * @return the refreshToken
	 */
	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * @param refreshToken
	 *            the refreshToken to set
	 */
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	/**
	 * @return the destinationUri
	 */
	public String getDestinationUri() {
		return destinationUri;
	}

	/**
	 * @param destinationUri
	 *            the destinationUri to set
	 */
	public void setDestinationUri(String destinationUri) {
		this.destinationUri = destinationUri;
	}

	/**
	 * @return the destinationUserId
	 */
	public String getDestinationUserId() {
		return destinationUserId;
	}

	/**
	 * @param destinationUserId
	 *            the destinationUserId to set
	 */
	public void setDestinationUserId(String destinationUserId) {
		this.destinationUserId = destinationUserId;
	}

	/**
	 * @return the destinationPassword
	 */
	public String getDestinationPassword() {
		return destinationPassword;
	}

	/**
	 * @param destinationPassword
	 *            the destinationPassword to set
	 */
	public void setDestinationPassword(String destinationPassword) {
		this.destinationPassword = destinationPassword;
	}

	/**
	 * @return the destinationRepositoryName
	 */
	public String getDestinationRepositoryName() {
		return destinationRepositoryName;
	}

	/**
	 * @param destinationRepositoryName
	 *            the destinationRepositoryName to set
	 */
	public void setDestinationRepositoryName(String destinationRepositoryName) {
		this.destinationRepositoryName = destinationRepositoryName;
	}

	/**
	 * @return the destinationRepositoryType
	 */
	public String getDestinationRepositoryType() {
		return destinationRepositoryType;
	}

	/**
	 * @param destinationRepositoryType
	 *            the destinationRepositoryType to set
	 */
	public void setDestinationRepositoryType(String destinationRepositoryType) {
		this.destinationRepositoryType = destinationRepositoryType;
	}

	/**
	 * @return the criteria
	 */
	public String getCriteria() {
		return criteria;
	}

	/**
	 * @param criteria
	 *            the criteria to set
	 */
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	/**
	 * @return the sourceRepositoryId
	 */
	public String getSourceRepositoryId() {
		return sourceRepositoryId;
	}

	/**
	 * @param sourceRepositoryId
	 *            the sourceRepositoryId to set
	 */
	public void setSourceRepositoryId(String sourceRepositoryId) {
		// Takes effect only when initRepositoryInfo next runs; the derived source fields are not
		// refreshed here.
		this.sourceRepositoryId = sourceRepositoryId;
	}

	/**
	 * @return the destinationRepositoryId
	 */
	public String getDestinationRepositoryId() {
		return destinationRepositoryId;
	}

	/**
	 * @param destinationRepositoryId
	 *            the destinationRepositoryId to set
	 */
	public void setDestinationRepositoryId(String destinationRepositoryId) {
		// Like setSourceRepositoryId, it changes nothing derived until initRepositoryInfo runs
		// again.
		this.destinationRepositoryId = destinationRepositoryId;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * @param applicationName
	 *            the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * @return the itemType
	 */
	public int getItemType() {
		return itemType;
	}

	/**
	 * @param itemType
	 *            the itemType to set
	 */
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	/**
	 * @return the itemIds
	 */
	public String[] getItemIds() { // parse source objects
		// Splits sourceItemIds on ';' with StringTokenizer, which drops empty tokens and does not
		// trim, so "a;;b;" gives ["a","b"] and "a; b" gives ["a"," b"]. A null value gives an
		// empty array, and every call builds a fresh array.
		ArrayList ItemIdsList = new ArrayList();

		if (this.sourceItemIds != null) {
			StringTokenizer st = new StringTokenizer(this.sourceItemIds, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();

				ItemIdsList.add(token);
			}
		}

		// Passing a zero-length String array makes toArray return a String[] sized to the list.
		String[] stockArr = (String[]) ItemIdsList.toArray(new String[0]);

		return stockArr;

	}

	/**
	 * @param itemIds
	 *            the itemIds to set
	 */
	public void setItemIds(String itemIds) {
		// Stores the raw list; the splitting happens each time getItemIds is called.
		this.sourceItemIds = itemIds;
	}

	/**
	 * @return the destinationFolderIds
	 */
	public String[] getDestinationFolderIds() {

		// Uses the same splitting as getItemIds, applied to destinationFolderIds, so null or ";;"
		// gives an empty array.
		ArrayList ItemIdsList = new ArrayList();

		if (this.destinationFolderIds != null) {
			StringTokenizer st = new StringTokenizer(this.destinationFolderIds, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				ItemIdsList.add(token);
			}
		}

		String[] stockArr = (String[]) ItemIdsList.toArray(new String[0]);

		return stockArr;
	}

	/**
	 * @param destinationFolderIds
	 *            the destinationFolderIds to set
	 */
	public void setDestinationFolderIds(String destinationFolderIds) {
		this.destinationFolderIds = destinationFolderIds;
	}

	/**
	 * @return the developerToken
	 */
	public String getDeveloperToken() {
		return developerToken;
	}

	/**
	 * @param developerToken
	 *            the developerToken to set
	 */
	public void setDeveloperToken(String developerToken) {
		this.developerToken = developerToken;
	}

	/**
	 * @return the sourceRepositoryConfig
	 */
	public RepositoryConfig getSourceRepositoryConfig() {
		return sourceRepositoryConfig;
	}

	/**
	 * @param sourceRepositoryConfig
	 *            the sourceRepositoryConfig to set
	 */
	public void setSourceRepositoryConfig(RepositoryConfig sourceRepositoryConfig) {
		// Replacing the config does not update the URI, name, type or credentials derived from it;
		// only initRepositoryInfo derives those.
		this.sourceRepositoryConfig = sourceRepositoryConfig;
	}

	/**
	 * @return the destinationRepositoryConfig
	 */
	public RepositoryConfig getDestinationRepositoryConfig() {
		return destinationRepositoryConfig;
	}

	/**
	 * @param destinationRepositoryConfig
	 *            the destinationRepositoryConfig to set
	 */
	public void setDestinationRepositoryConfig(RepositoryConfig destinationRepositoryConfig) {
		// As with the source config, the derived destination fields stay unchanged.
		this.destinationRepositoryConfig = destinationRepositoryConfig;
	}

	/**
	 * @return the template_name
	 */
	public String getTemplate_name() {
		return template_name;
	}

	/**
	 * @param template_name
	 *            the template_name to set
	 */
	public void setTemplate_name(String template_name) {
		this.template_name = template_name;
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		// Returns the value read from the "copyMode" key, or 0 when that key was absent.
		return mode;
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @return the childCompValues
	 */
	public String getChildCompValues() {
		return childCompValues;
	}

	/**
	 * @param childCompValues
	 *            the childCompValues to set
	 */
	public void setChildCompValues(String childCompValues) {
		this.childCompValues = childCompValues;
	}
	

	public void setSharerEmail(String sharerEmail) {
		this.sharerEmail = sharerEmail;
	}

	public String getSharerEmail() {
		return this.sharerEmail;
	}

	/**
	 * @return the desktopId
	 */
	public String getDesktopId() {
		return desktopId;
	}

	/**
	 * @param desktopId
	 *            the desktopId to set
	 */
	public void setDesktopId(String desktopId) {
		this.desktopId = desktopId;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getExpirationDate() {
		return this.expirationDate;
	}

	public void setAllowDownload(boolean allowDownload) {
		this.allowDownload = allowDownload;
	}

	public boolean getAllowDownload() {
		return this.allowDownload;
	}

	public void setSharePassword(String sharePassword) {
		this.sharePassword = sharePassword;
	}

	public String getSharePassword() {
		return this.sharePassword;
	}

	public void setChangedSharePassword(boolean changedSharePassword) {
		this.changedSharePassword = changedSharePassword;
	}

	public boolean getChangedSharePassword() {
		return this.changedSharePassword;
	}

	public void setShareMode(int shareMode) {
		this.shareMode = shareMode;
	}

	public int getShareMode() {
		return this.shareMode;
	}

	public String getBoxCopyUserId() {
		return this.boxCopyUserId;
	}

	public void setBoxCopyUserId(String boxCopyUserId) {
		this.boxCopyUserId = boxCopyUserId;

	}

	public String getPriorVersionFileId() {
		return this.priorVersionFileId;
	}

	public void setPriorVersionFileId(String priorVersionFileId) {
		this.priorVersionFileId = priorVersionFileId;

	}
	public String getPriorVersionDocId() {
		return this.priorVersionDocId;
	}
	
	public void setSharingUserId(String sharingUserId) {
		this.sharingUserId = sharingUserId;

	}
	
	public String getSharingUserId() {
		return this.sharingUserId ;
	}
	
	public void setSharingUserDisplayName(String sharingUserDisplayName) {
		this.sharingUserDisplayName = sharingUserDisplayName;

	}
	
	public String getSharingUserDisplayName() {
		return this.sharingUserDisplayName;
	}

	public void setPriorVersionDocId(String priorVersionDocId) {
		this.priorVersionDocId = priorVersionDocId;

	}
	public String[] getShareRecipientEmails() {

		// Splits the recipient list on ';' the same way, so "a@x;b@x" gives two entries and a null
		// list gives none.
		ArrayList ItemIdsList = new ArrayList();

		if (this.shareRecipientEmails != null) {
			StringTokenizer st = new StringTokenizer(this.shareRecipientEmails, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				ItemIdsList.add(token);
			}
		}

		String[] stockArr = (String[]) ItemIdsList.toArray(new String[0]);

		return stockArr;
	}
	
	/**
	 * Expects a semicolon-separated string, which getShareRecipientEmails splits on each call.
	 */
	public void setShareRecipientEmails(String shareRecipientEmails) {
		this.shareRecipientEmails = shareRecipientEmails;
	}
	
	
	public String getShareEmailComment() {
		return this.shareEmailComment;
	}
	
	public void setShareEmailComment(String shareEmailComment) {
		this.shareEmailComment = shareEmailComment;
	}
	
	public String getLocaleString() {
		return this.localeString;
	}
	
	public void setLocaleString(String localeString) {
		this.localeString = localeString;
	}
	
	
	
	public String getiDofItemVersionToUpdate() {
		return iDofItemVersionToUpdate;
	}

	public void setiDofItemVersionToUpdate(String iDofItemVersionToUpdate) {
		this.iDofItemVersionToUpdate = iDofItemVersionToUpdate;
	}

	
	public void setShareAccessLevel(int shareAccessLevel) {
		this.shareAccessLevel = shareAccessLevel;
	}

	public int getShareAccessLevel() {
		return this.shareAccessLevel;
	}
	
	public String getRedactionUrl() {
		return redactionUrl;
	}

	public void setRedactionUrl(String redactionUrl) {
		this.redactionUrl = redactionUrl;
	}
	
	public String getBoxClientId() {
		return boxClientId;
	}

	public void setBoxClientId(String boxClientId) {
		this.boxClientId = boxClientId;

	}
	
	
	
	

}
