/*
 * Static helpers for a Datacap plugin in the Navigator configuration. readSetting and savSetting
 * wrap the plugin configuration callbacks. buildFieldObject, getCharValue and getConfidence turn
 * DCO field elements into JSON, and setFNodes, setVNode and setCNode rebuild field elements from
 * that JSON. The create methods add a repository, desktop, desktop feature and banner menu, mostly
 * guarded by the isDesktopUnique, isRepositoryUnique and isMenuUnique checks. Release and build
 * numbers are read lazily from a classpath properties file, and getConnection looks up a
 * DatacapAppConnection in the HTTP session.
 */
package com.ibm.ecm.datacap.web.util;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.DesktopFeatureConfig;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.repositoryType.model.DatacapAppConnection;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatacapUtil {

	private final static PluginLogger logger = DCLoggerManager.getLogger();
	public static String MODIFIEDDATE = "ModifiedDate";
	/**
	 * Read a setting from the plugin configuration
	 * @param callbacks
	 * @param key
	 * @return the value for the setting 
	 * @throws Exception
	 */
	public static String readSetting(PluginServiceCallbacks callbacks, String key) throws Exception{
		String[] keys = { key };
		String[] value = callbacks.loadConfigurations(keys);
		// Asks for a single key; an empty result array gives an empty string.
		if (value.length > 0) {
			return value[0];
		} else {
			return "";
		}
	}
	
	/**
	 * Save a key and value into the plugin configuration
	 * @param callbacks
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public static void savSetting(PluginServiceCallbacks callbacks, String key, String value) throws Exception{
		// Hashtable throws NullPointerException on a null key or value, so neither may be null.
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put(key, value);
		callbacks.saveConfiguration(ht);
	}	

	/**
	 * Keeps the text of a C element up to its first comma, trims it, and turns that decimal code
	 * into one character, so "65,x" gives "A". Text that does not parse as an int gives an empty
	 * string; without a comma the text is parsed untrimmed.
	 */
	public static String getCharValue(Node cNode){
		String value = "";
		int iCharCode = 0;
		String charCode = cNode.getTextContent();
		
		if (charCode.indexOf(",") != -1){
			charCode = charCode.substring(0, charCode.indexOf(",")).trim();
		}
		try{
			iCharCode = Integer.parseInt(charCode);
			value += (char)iCharCode;	
		}catch(Exception e){
			value = "";
		}
		return value;		
	}
	
	/**
	 * Maps the number before the first comma of the cn attribute to one character: 0 or below
	 * gives "0", 10 or above gives "A", and 1 to 9 give that digit. For example "12,3" gives "A"
	 * and "-1" gives "0", while an unparseable value gives an empty string. One character per C
	 * node lets the confidence string line up with the field value by index.
	 */
	public static String getConfidence(Node cNode){
		String confidence = "";
		int iCharConfidence = 0;
		String charConfidence = ((Element)cNode).getAttribute("cn");
		if (charConfidence.indexOf(",") != -1){
			charConfidence = charConfidence.substring(0, charConfidence.indexOf(",")).trim();
		}
		
		try{
			iCharConfidence = Integer.parseInt(charConfidence);
			
			if (iCharConfidence <= 0){
				confidence += 0;			
			}else if (iCharConfidence >= 10){
				confidence += "A";
			}else{
				confidence += iCharConfidence;
			}
		}catch(Exception e){
			confidence = "";
		}		
		return confidence;
	}
	
	/**
	 * V children go to VNodes as n/value pairs. C children go to CNodes and also feed the
	 * concatenated value, the confidence string and charPosVarray, which holds their cr
	 * attributes. Nested F children are converted recursively into SubFields.
	 */
	public static JSONObject buildFieldObject(Node field) throws Exception{
		JSONObject jsonField = new JSONObject();
		String fieldID = ((Element)field).getAttribute("id");
		jsonField.put("id", fieldID);	
		
		//record Vnodes/Cnodes
		JSONArray vNodeArray = new JSONArray();
		JSONArray cNodeArray = new JSONArray();
		JSONArray subFieldArray = new JSONArray();
		JSONObject vNode = null;
		JSONObject cNode = null;	
		String value = "";
		String confLevel = "";
		JSONArray charPosAarray = new JSONArray(); 
		
		NodeList childNodesList = field.getChildNodes();
		for (int index = 0; index < childNodesList.getLength(); index++){
			Node node = childNodesList.item(index);
			if (node.getNodeName().equals("V")){
				vNode = new JSONObject();
				vNode.put("n", ((Element)node).getAttribute("n"));
				vNode.put("value", node.getTextContent());
				vNodeArray.add(vNode);
			}else if (node.getNodeName().equals("C")){
				cNode = new JSONObject();
				cNode.put("cn", ((Element)node).getAttribute("cn"));
				cNode.put("cr", ((Element)node).getAttribute("cr"));
				cNode.put("value", node.getTextContent());
				cNodeArray.add(cNode);	
				
				//add value/confidence property for field
				value += getCharValue(node);
				confLevel += getConfidence(node);
				// cr is added even when getCharValue or getConfidence returned an empty string, so
				// charPosVarray can be longer than value or confidence.
				charPosAarray.add(((Element)node).getAttribute("cr"));
				
			}else if (node.getNodeName().equals("F")){
				subFieldArray.add(buildFieldObject(node));
			}
		}
		
        //put in the Vnodes and Cnodes
		jsonField.put("VNodes", vNodeArray);
		jsonField.put("CNodes", cNodeArray);
		jsonField.put("value", value);
		jsonField.put("confidence", confLevel);
		jsonField.put("charPosVarray", charPosAarray);
		jsonField.put("SubFields", subFieldArray);
		jsonField = mapFieldsForEDS(jsonField);
		return jsonField;
	}
	
	/**
	 * Copies the field id into the symbolicName and name properties
	 * 
	 * @param jsonObj
	 * @return
	 * @throws Exception 
	 */
	public static JSONObject mapFieldsForEDS(JSONObject jsonObj) throws Exception{
		jsonObj.put("symbolicName", jsonObj.get("id"));
		jsonObj.put("name", jsonObj.get("id"));
		return jsonObj;
	}

	/**
	 * Appends one V element per JSON entry, taking n and the string form of value; a null array
	 * adds nothing. Returns true in every case.
	 */
	public static boolean setVNode(Document document, Node parent, JSONArray objArray){
		if (objArray == null){
			return true;
		}
		Element currentEle = null;
		JSONObject jsonObj = null;
		
		for (int i=0; i<objArray.size(); i++){
			jsonObj = (JSONObject)objArray.get(i);
			currentEle = document.createElement("V");
			currentEle.setAttribute("n", (String)jsonObj.get("n"));
			currentEle.setTextContent(jsonObj.get("value").toString());
			parent.appendChild(currentEle);
		}
		
		return true;
	}
	
	/**
	 * Reverses the C handling of buildFieldObject. Each character of value becomes a C element
	 * whose text is its decimal code. cn comes from the same index of confidence, with "A" mapped
	 * back to "10" and "0" past its end, and cr comes from charPosVarray or defaults to "0,0,0,0".
	 * Value "Hi", confidence "9A" and one position "1,2,3,4" give C cn=9 cr=1,2,3,4 with text 72,
	 * then C cn=10 cr=0,0,0,0 with text 105.
	 */
	public static boolean setCNode(Document document, Node parent, String value, String confidence, JSONArray charPosVarray){
		if (value == null){
			return true;
		}
		Element currentEle = null;
		int valLen = value.length();
		int confLen = confidence.length();
		int charPosLen = charPosVarray.size();
				
		for (int i=0;i<valLen; i++){
			currentEle = document.createElement("C");	
			currentEle.setTextContent(String.valueOf((int)value.charAt(i)));
			if (i<confLen){
				currentEle.setAttribute("cn", confidence.charAt(i)=='A'?"10":String.valueOf(confidence.charAt(i)));
			}else{
				currentEle.setAttribute("cn", "0");
			}
			if (i<charPosLen){
				currentEle.setAttribute("cr", String.valueOf((Object)charPosVarray.get(i)));
			}else{
				currentEle.setAttribute("cr", "0,0,0,0");
			}				
			parent.appendChild(currentEle);
		}
		return true;		
	}
	
	/**
	 * Builds one F element per JSON field: its id, then V children, then C children. The SubFields
	 * entry is not read here.
	 */
	public static boolean setFNodes(Document document, Node parent, JSONArray objArray){
		if (objArray == null){
			return true;
		}
		Element currentEle = null;
		JSONObject jsonObj = null;
		
		for (int i=0; i<objArray.size(); i++){
			jsonObj = (JSONObject)objArray.get(i);
			currentEle = document.createElement("F");
			currentEle.setAttribute("id", (String)jsonObj.get("id"));
			setVNode(document, currentEle, (JSONArray)jsonObj.get("VNodes"));
			setCNode(document, currentEle, (String)jsonObj.get("value"), (String)jsonObj.get("confidence"), (JSONArray)jsonObj.get("charPosVarray"));
			parent.appendChild(currentEle);
		}
		
		return true;
	}
	
	public static void createDatacapRepository(ApplicationConfig appConfig, String repoId, String repoName, String wTMUri, String applicationName) throws Exception{
    	// Nothing is created when repoId is already listed in the application configuration.
    	if (isRepositoryUnique(appConfig, repoId)){
			RepositoryConfig repositoryConfig = Config.getRepositoryConfig("navigator", repoId);
			repositoryConfig.setName(repoName);
			if(wTMUri != null){
				// Custom properties hold the wTM URI, application name, default station and the
				// column ids and widths shown for the repository; they are set only when wTMUri is
				// not null.
				repositoryConfig.setCustomProperties("{\"configuration\":[{\"name\":\"wTMURI\",\"value\":\"" + wTMUri +"\"},{\"name\":\"appName\",\"value\":\"" +applicationName+ "\"},{\"name\":\"defaultStation\",\"value\":\"1\"},{\"name\":\"selectedAttrIds\","
		    		+ "\"value\":[{\"id\":\"qs_qid\",\"width\":\"13ex\"}," 
					+"{\"id\":\"pb_batch\",\"width\":\"13ex\"}," 
					+"{\"id\":\"qu_job\",\"width\":\"13ex\"}," 
					+"{\"id\":\"qu_task\",\"width\":\"13ex\"}," 
					+"{\"id\":\"qu_status\",\"width\":\"13ex\"}," 
					+"{\"id\":\"qu_start\",\"width\":\"20ex\"}," 
					+"{\"id\":\"qs_elaps\",\"width\":\"13ex\"},"									
					+"{\"id\":\"qs_op\",\"width\":\"13ex\"}," 
					+"{\"id\":\"qs_station\",\"width\":\"13ex\"}," 
					+"{\"id\":\"pb_ndocs\",\"width\":\"18ex\"}," 
					+"{\"id\":\"pb_pages\",\"width\":\"13ex\"}]}]}");    						

			}
			// The repository is saved before its id is added to the repositories list and the
			// application configuration is saved.
			repositoryConfig.setType("datacapRepoType");
			repositoryConfig.save();
	    	appConfig.addValueToList("repositories", repoId);
	    	appConfig.save();    		
    	}    		
	}	
	
	public static void createDatacapDesktop(ApplicationConfig appConfig, String desktopId, String desktopName, String description, String[] featureIds, String[] features, String defaultFeatureId, String appName) throws Exception{
		if (isDesktopUnique(appConfig, desktopId)){
			DesktopConfig desktopConfig = Config.getDesktopConfig("navigator", desktopId);
			desktopConfig.setName(desktopName);
			if (description != null){
				desktopConfig.setDescription(description);
			}
			desktopConfig.setDesktopFeaturesIds(featureIds);
			desktopConfig.setFeatures(features);
			desktopConfig.setDefaultFeature(defaultFeatureId);
			desktopConfig.setDefault("No");
			desktopConfig.setViewer("default");
			desktopConfig.setShowSecurity(true);
			// appName serves as the id of the desktop's only repository and its default, so it has
			// to match a repository id such as one passed to createDatacapRepository.
			desktopConfig.setRepositoriesId(new String[]{appName});
			desktopConfig.setDefaultRepositoryId(appName);
			desktopConfig.setApplicationName("Datacap Navigator");
			// Refers to the menu id that createDatacapUserSessionContextMenu registers.
			desktopConfig.setProperty("BannerUserSessionContextMenu","DatacapUserSessionContextMenu");			
			desktopConfig.save();
			appConfig.addValueToList("desktops", desktopId);
			appConfig.save();	
		}   			
	}
	
	public static void createDefaultDesktopFeatureConfig(String desktopId, String enableQuickLaunchPane, String enableShortcutPane) throws Exception{
			// The feature id is desktopId followed by .DatacapMainFeature. The two pane flags go
			// into the JSON text unquoted, so they must be JSON literals such as true or false.
			// There is no uniqueness check, and each call saves this id.
			DesktopFeatureConfig featureConfig = Config.getDesktopFeatureConfig("navigator", desktopId + "." + "DatacapMainFeature");
			featureConfig.setFeatureConfiguration("{\"docInfo\":{\"Enabled\":true,\"Default\":\"1\"},\"enableQuickLaunchPane\":" + enableQuickLaunchPane+",\"enableShortcutPane\":" + enableShortcutPane+"}");
			featureConfig.setDocumentInfoPaneDefaultOpen(true);
			featureConfig.setDocumentInfoPaneOpenOnSelection(false);
			featureConfig.setShowMyCheckouts(true);
			featureConfig.setShowDocumentInfoPane(false);
			featureConfig.setDefaultRepository("");
			featureConfig.setShowTreeView(false);	
			featureConfig.save();
	}
		
	public static void createDatacapUserSessionContextMenu(ApplicationConfig appConfig, String menuTypeLabel, String menuDesc) throws Exception{
		// Creates the menu only when its fixed id is not yet listed. The id is added to the menus
		// list, but appConfig.save() is not called here.
		if (isMenuUnique(appConfig, "DatacapUserSessionContextMenu")){
			MenuConfig menuConfig = Config.getMenuConfig("navigator", "DatacapUserSessionContextMenu", new boolean[]{true});
			menuConfig.setId("DatacapUserSessionContextMenu");
			menuConfig.setTypeLabel(menuTypeLabel);
			menuConfig.setName("Datacap User Session Context Menu");
			menuConfig.setType("BannerUserSessionContextMenu");
			menuConfig.setDescription(menuDesc);
			menuConfig.setItems(new String[]{"Help", "ChangePassword", "ChangeLocale", "UserSettingsPluginAction", "LogOut"});
			menuConfig.save();
			appConfig.addValueToList("menus", "DatacapUserSessionContextMenu");
		}	
	}
	
	/**
	 * A case-sensitive linear scan that returns false on the first exact match and true when none
	 * match; isRepositoryUnique and isMenuUnique do the same on their own lists.
	 */
	public static boolean isDesktopUnique(ApplicationConfig appConfig, String desktopId){
		String[] desktopIds = appConfig.getDesktopsId();
		boolean isUnique = true;
		for (int i=0;i<desktopIds.length;i++){
			if (desktopId.equals(desktopIds[i])){
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}
	
	public static boolean isRepositoryUnique(ApplicationConfig appConfig, String repoId){
		String[] repoIds = appConfig.getRepositoriesId();
		boolean isUnique = true;
		for (int i=0;i<repoIds.length;i++){
			if (repoId.equals(repoIds[i])){
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}
	
	public static boolean isMenuUnique(ApplicationConfig appConfig, String menuId){
		String[] menuIds = appConfig.getMenusId();
		boolean isUnique = true;
		for (int i=0;i<menuIds.length;i++){
			if (menuId.equals(menuIds[i])){
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}	
	
	// release and build read from dcversion.properties
	static String release;
	/**
	 * Both stay null until getRelease or getBuild first calls readVersionProperties, which fills
	 * both at once.
	 */
	static String build;
	
	private static void readVersionProperties(){
		final String methodName = "readVersionProperties";
		// Both are reset to empty first. If the resource is missing or lacks a key, Properties.get
		// returns null, so that field ends up null again and the next getter call rereads the
		// file.
		release = ""; 
		build = "";
		try {
			Properties installProperties = new Properties();
			InputStream fileStream = null; 
			try{ 				
				fileStream = DatacapUtil.class.getResourceAsStream("/dcversion.properties"); 
				if (fileStream != null){
					installProperties.load(fileStream);
				}
			}catch(Exception e){ 
				logger.logError(DatacapUtil.class, methodName, e.getMessage());
			} 
			finally{
				if (null != fileStream){
					try{
						fileStream.close();
					} catch (IOException e) { // ignore
					}
				}
			}
			release = (String)installProperties.get("version"); 
			build = (String)installProperties.get("build.number");
					
		} catch (Exception e) {
			logger.logError(DatacapUtil.class, methodName, e.getMessage());
		}
	}
	
	/**
	 * Return the release version
	 * 
	 * @return 
	 * 		the version
	 */
	public final static String getRelease (){
		if (release == null)
			readVersionProperties();
			
		return release;
	}
	
	/**
	 * Return the build number
	 * 
	 * @return 
	 * 		the build
	 */
	public final static String getBuild (){
		if (build == null)
			readVersionProperties();
			
		return build;
	}

	/**
	 * Returns the Datacap connection stored in the session for the given server.
	 * @param request Used to get the session to search the attribute 
	 */
	public static DatacapAppConnection getConnection(
			HttpServletRequest request, String serverName) {
		final String methodName = "getConnection";
		logger.logEntry(DatacapUtil.class, methodName, request);
			
		// getSession(false) does not create a session, so a request without one gets a null
		// connection.
		HttpSession session = request.getSession(false);
		DatacapAppConnection connection = null; 
			
		if (session != null){
			Logger.logDebug( DatacapUtil.class,methodName, request, "HttpSession ID is: " + session.getId());
			Logger.logDebug( DatacapUtil.class,methodName, request, "serverName: " + serverName);
			// datacap_servers holds a Hashtable of connections keyed by server name. The
			// serverName null check matters because Hashtable.get(null) throws.
			Hashtable connectionList = (Hashtable) 
				session.getAttribute("datacap_servers");

			if (connectionList != null && serverName != null) {
				connection = (DatacapAppConnection)connectionList.get(serverName);
			} 	
		}
		// The user id is logged only for a found connection; the next line logs the connection
		// itself, which may be null.
		if ( null != connection ){
			logger.logDebug(DatacapUtil.class, methodName, request, "Returning connection: " + connection.getUserId() );
		}
		logger.logDebug(DatacapUtil.class, methodName, request, "Returning connection: " + connection);
		logger.logExit(DatacapUtil.class, methodName, request);
		return connection;
	}
	
	/**
	 * Returns the Datacap connection stored in the session for the request's repositoryId.
	 * @param request Used to get the session and repositoryId parameter to search the connection 
	 */
	public static DatacapAppConnection getConnection(
			HttpServletRequest request ) {
		// The request's repositoryId parameter is used as the server name, so connections are
		// looked up by repository id.
		return getConnection(request, request.getParameter("repositoryId" ));	
	}	
}
