package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.viewone.DaejaConfigFileUtil;
import com.ibm.json.java.JSONArray;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.ArrayUtils;

/**
 * Settings configuration object of type "settings". Most values are held as strings in properties.
 * Int and boolean getters go through the base class helpers, and list values pass through
 * stringToArray and arrayToString. Redaction reasons are kept as a JSONArray object instead of
 * text.
 */
public class SettingsConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = -2151561769492908741L;
	
	private static final String LOGGING_LEVEL = "logging.level";
	private static final String LOGGING_CLASS_INCLUDES = "logging.class.includes";
	private static final String LOGGING_CLASS_EXCLUDES = "logging.class.excludes";
	private static final String LOGGING_DEBUG_USERS = "logging.debug.users";
	private static final String LOGGING_DEBUG_HOSTS = "logging.debug.hosts";
	private static final String OFFICE_LOGGING_LEVEL = "office.logging.level";
	private static final String OFFICE_LOGGING_CLASS_INCLUDES = "office.logging.class.includes";
	private static final String OFFICE_LOGGING_CLASS_EXCLUDES = "office.logging.class.excludes";
	private static final String OFFICE_LOGGING_DEBUG_USERS = "office.logging.debug.users";
	private static final String OFFICE_LOGGING_DEBUG_HOSTS = "office.logging.debug.hosts";
	private static final String OFFICE_LOGGING_FILE_SIZE = "office.logging.file.size";
	private static final String OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS = "office.logging.show.stacktrace.on.dialogs";
	private static final String DISABLE_AUTOCOMPLETE = "disableAutocomplete";
	private static final String CULTURAL_COLLATION = "culturalCollation";
	private static final String BASE_STYLE = "baseStyle";
	private static final String ADMIN_USERS = "adminUsers";
	private static final String REDACTION_REASONS = "redactionReasons";
	private static final String ICON_STATUS = "iconStatus";
	private static final String OD_LANGUAGE = "odLanguage";
	private static final String OD_TEMPDIR = "odTempdir";
	private static final String OD_TRACEDIR = "odTracedir";
	private static final String OD_TRACELEVEL = "odTracelevel";
	private static final String OD_MAX_TRACE_FILESIZE = "odMaxTraceFilesize";
	private static final String OD_AFP2PDF_INSTALLDIR = "odAfp2pdfInstalldir";
	private static final String OD_CUSTOM_PROPS = "odCustomProperties";
	private static final String DAEJA_VIRTUAL_TRACE = "daejaVirtualTrace";
	private static final String DAEJA_VIRTUAL_TRACE_NET = "daejaVirtualTraceNet";
	private static final String DAEJA_VIRTUAL_TRACE_ANNOTATIONS = "daejaVirtualTraceAnnotations";
	private static final String DAEJA_VIRTUAL_LOG_FILE = "daejaVirtualLogFile";
	private static final String TASKMANGER_SERVICE_URL = "taskManagerServiceURL";
	private static final String TASKMANGER_LOG_DIRECTORY = "taskManagerLogDirectory";
	private static final String TASKMANGER_SERVICE_ENABLED = "taskManagerServiceEnabled";
	private static final String TASKMANGER_HEART_BEAT_MONITOR = "taskManagerHeartBeatMonitor";
	private static final String OFFICE_ONLINE_ENABLED ="officeOnlineEnabled";
	private static final String OFFICE_ONLINE_SERVICE_URL = "officeOnlineServiceURL";
	//Defines the verification url of the Office Online service, if one is needed
	private static final String OFFICE_ONLINE_SERVICE_VERIFY = "officeOnlineServiceVerify";
	private static final String CMC_TTL = "CMCTTL";
	private static final String FILE_TYPES = "fileTypes";
	private static final String USER_ACTION_MACROS = "userActionMacros";	 
	private static final String HELP_URL = "helpUrl";
	private static final String MIMETYPEEXTENSIONFILE = "MimeTypeExtensionFile";	
	private static final String CUSTOM_SETTINGS = "customSettings";
	private static final String TEMPFILE_CLEANUP_INTERVAL = "tempfileCleanupInterval";
	private static final String TEMPFILE_EXPIRATION_INTERVAL = "tempfileExpirationInterval";
	public static final String MS_FILE_TYPES = "word,excel,powerpoint,outlook,pdf,boxnote";
	public static final String ENCRYPTION_KEY = "encryptionKey";
	
	/**
	 * Keys reported as Boolean by getDataType. This set is filled by the static block below, so a
	 * new boolean setting needs its key added there.
	 */
	private static Set<String> booleanSettings = new HashSet<String>();	

	private static final String EDIT_FILES_CLEANUP_INTERVAL = "editFilesCleanupInterval";
	//initialization of default values map
    private static final Map<String, String> defaultsMap;
    static {
        // Default map handed to the base class in load(). It is built once when the class loads
        // and is read-only afterwards. Several keys are put twice with the same value, so the
        // repeats change nothing.
        defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
			private static final long serialVersionUID = 224010218786562387L;

				{
		    put(CMC_TTL, "36000");		    
		    put(DAEJA_VIRTUAL_TRACE, "false");
		    put(DAEJA_VIRTUAL_TRACE_NET, "false");
		    put(DAEJA_VIRTUAL_TRACE_ANNOTATIONS, "false");	
		    put(TEMPFILE_CLEANUP_INTERVAL, "6");
		    put(TEMPFILE_EXPIRATION_INTERVAL, "24");
		    
		    put(LOGGING_CLASS_INCLUDES, "");
		    put(TASKMANGER_SERVICE_URL, "");
		    put(TASKMANGER_LOG_DIRECTORY, "");
		    put(TASKMANGER_SERVICE_ENABLED, "");
		    put(TASKMANGER_HEART_BEAT_MONITOR, "false");
		    put(OFFICE_ONLINE_ENABLED, "false");
		    put(OFFICE_ONLINE_SERVICE_URL,"");
		    put(HELP_URL,"");	
		    put(MIMETYPEEXTENSIONFILE,"");	
		    put(ENCRYPTION_KEY, "");
		    
		    put(LOGGING_CLASS_EXCLUDES, "");
		    put(LOGGING_DEBUG_USERS, "");
		    put(LOGGING_DEBUG_HOSTS, "");
		    
		    put(OFFICE_LOGGING_CLASS_INCLUDES, "");
		    put(OFFICE_LOGGING_CLASS_EXCLUDES, "");
		    put(OFFICE_LOGGING_DEBUG_USERS, "");
		    put(OFFICE_LOGGING_DEBUG_HOSTS, "");
		    put(OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS, "false");
		    		    		    
		    put(DISABLE_AUTOCOMPLETE, "false");
		    put(CULTURAL_COLLATION, "false");
		    
			put(OD_LANGUAGE, "");
			put(OD_TEMPDIR, "");
			put(OD_TRACEDIR, "");
			put(OD_AFP2PDF_INSTALLDIR, "");
			put(DAEJA_VIRTUAL_TRACE, "false");
			put(DAEJA_VIRTUAL_TRACE_NET, "false");
			put(DAEJA_VIRTUAL_TRACE_ANNOTATIONS, "false");
			put(DAEJA_VIRTUAL_LOG_FILE, "");
			put(OD_CUSTOM_PROPS, "");
			
			put(USER_ACTION_MACROS, "added.p8, modified.p8, checkedOut.p8, added.cm, modified.cm, checkedOut.cm");
		    put(CMC_TTL, "36000");
		    put(TEMPFILE_CLEANUP_INTERVAL, "6");
		    put(TEMPFILE_EXPIRATION_INTERVAL, "24");
		    put(LOGGING_LEVEL, "2");
		    put(OFFICE_LOGGING_LEVEL, "2");
		    put(OFFICE_LOGGING_FILE_SIZE, "2");
		    put(OD_TRACELEVEL, "1");
		    put(OD_MAX_TRACE_FILESIZE, "0");
		    put(FILE_TYPES, MS_FILE_TYPES);
		    put(EDIT_FILES_CLEANUP_INTERVAL, "20");
		    put(BASE_STYLE, "default");	
		   //TODO Need To initialize all the properties	
		    
		    String configFileValue = DaejaConfigFileUtil.getProperty("logFile");
		    // The Daeja log file default is read from DaejaConfigFileUtil once, at class load
		    // time. A null or empty value there keeps the empty default.
		    if (configFileValue != null && !configFileValue.isEmpty())
			    put(SettingsConfig.DAEJA_VIRTUAL_LOG_FILE, configFileValue);
			}
		});

    }
        
	static{
		//add settings boolean values to the list
		//helper method to check data types
		booleanSettings.add(CULTURAL_COLLATION);
		booleanSettings.add(DISABLE_AUTOCOMPLETE);
		booleanSettings.add(DAEJA_VIRTUAL_TRACE);
		booleanSettings.add(DAEJA_VIRTUAL_TRACE_NET);
		booleanSettings.add(DAEJA_VIRTUAL_TRACE_ANNOTATIONS);
		booleanSettings.add(TASKMANGER_HEART_BEAT_MONITOR);
		booleanSettings.add(OFFICE_ONLINE_ENABLED);
	}
	
	
	 public SettingsConfig(Configuration configuration, String idPrefix, String id) {
         super(configuration, idPrefix, id);
         
         if (AdminLogger.isDebugLogged()){
        	 //avoid calculating the string unless we are in debug, this code is heavy
	         AdminLogger.logDebug(SettingsConfig.class, "constructor", 
	        		 "Loaded settings: "+propertiesToString(properties));
	         
            // new Throwable() is never thrown; it only supplies the current call stack to record
            // who created this object. Carriage returns, newlines and tabs become spaces, so the
            // whole trace lands on one log line.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new Throwable().printStackTrace(pw);
            String trace= sw.toString().replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\t", " ");
            AdminLogger.logDebug(SettingsConfig.class, "constructor", 
   	        		 "Settings loaded by: "+trace);
         
         }
     }

	/**
	 * Loads the stored settings with defaultsMap as the default map, fills in the Daeja log file,
	 * then repairs the file type list or retries a missing default key. The default map field is
	 * assigned on every call, before super.load().
	 */
	@Override
    public void load() {
    	//set default map before loading
    	DEFAULT_PROPERTY_VALUE_MAP=defaultsMap;

        super.load();		
		
		final String methodName = "load";		

	        initializeDaejaLogProperties();
	        /*
	         * Check if the filetypes contain boxnote
			 */
			if (!isNew()) {
				//check boxnote filetype don't exist add it
				String[] fileTypes = getFileTypes();
				// Adds "boxnote" to stored file type lists that lack it. Only the in-memory list
				// changes; load() never saves, so the stored value keeps lacking it until save()
				// is called.
				if(!Arrays.asList(fileTypes).contains("boxnote")){
					fileTypes = (String[]) ArrayUtils.add(fileTypes, "boxnote");
					setFileTypes(fileTypes);}
			}	
			
			//** we suspect there is a race condition here
			//** we will try to re-load it here with a retry 
			//** this should be only for the settings navigator.default
			else if (isNew() && getKey()!=null && getKey().equals("settings.navigator.default")){
			    // Only the "settings.navigator.default" key gets retries. There are up to four
			    // more loads 250 ms apart, about one second in total, stopping at the first one
			    // that finds stored data.
			    AdminLogger.logWarning(this, methodName, "key missing.. key =  "+getKey());	
			    int retry=0;
			    // Any Throwable from the loop, including InterruptedException from the sleep, ends
			    // the retries silently, and in that case missingKeyError is not set.
			    try {
			    	for (retry=0;retry<4;retry++){
			    		AdminLogger.logWarning(this, methodName, "possible race condition .. will wait and retry = "+retry);	
			    		Thread.sleep(250);
			    		super.load();				
			    		if (!isNew()) break;
			    	}
			    	// If every retry still finds nothing, missingKeyError=true is set in memory
			    	// only, so callers can detect the missing key.
			    	if (isNew()) {
			    		AdminLogger.logError(this, methodName, "key missing... key =  "+getKey());	
			    		setProperty("missingKeyError", "true");
			    	}			    	
			    }
			    catch (Throwable t) {/*ignore any exception*/}
			}

	}
	
	public String getObjectType()
	{
		return "settings";
	}
		
	 /**
     * Initializes Daeja config values using the config file if not already set
     * Note: this will not save
     */
	public void initializeDaejaLogProperties(){
        // Checks the Daeja config file on every load when no log file is set. Unlike the defaults
        // map, an empty string from the file is still applied here, since only null is skipped.
        if (getDeajeVirtualLogFile() == null || getDeajeVirtualLogFile().isEmpty()){
                String logFile = DaejaConfigFileUtil.getProperty("logFile");
                if (logFile != null)
                        setDaejaVirtualLogFile(logFile);
        }
	}
			
	/**
	 * Declares the type of each key for the base class. Only the keys named here are Boolean,
	 * Integer or String[]. Every other key is reported as String, including ints read through
	 * getIntPropertyValue such as CMCTTL.
	 */
	@Override
	protected Class getDataType(String key){
		if ( booleanSettings.contains(key))
			return Boolean.class;
		else if (key.equals(LOGGING_LEVEL)
				|| key.equals(OD_MAX_TRACE_FILESIZE)
				|| key.equals(OD_TRACELEVEL)) {
			return Integer.class;
		}
		else if ( key.equals(REDACTION_REASONS)
				|| key.equals(ADMIN_USERS)
				|| key.equals(FILE_TYPES)
				|| key.equals(OD_CUSTOM_PROPS)
				|| key.equals(ICON_STATUS)
				|| key.equals(USER_ACTION_MACROS))
			return String[].class;
		else
			return String.class;		
	}	
	

	//------------------------Settings Methods-----------------------------------
	public int getCMCTTL() {
		return getIntPropertyValue(CMC_TTL);
	}

	/**
	 * Int settings are stored as their decimal text, for example 36000 as "36000", and read back
	 * through getIntPropertyValue.
	 */
	public void setCMCTTL(int ttl) {
		properties.setProperty(CMC_TTL, Integer.toString(ttl));

	}	
	
	/**
	 * List of Java class that should be included in logging
	 */
	public String getLoggingClassIncludes() {
		return properties.getProperty(LOGGING_CLASS_INCLUDES);
	}

	/**
	 * List of Java class that should be included in logging
	 */
	public void setLoggingClassIncludes(String loggingClassIncludes) {
		properties.setProperty(LOGGING_CLASS_INCLUDES, loggingClassIncludes);
	}	
	
	public String getTaskManagerServiceURL() {
		return properties.getProperty(TASKMANGER_SERVICE_URL );
	}

	public void setTaskManagerServiceURL(String url) {
		properties.setProperty(TASKMANGER_SERVICE_URL, url);
	}
	
	public String getTaskManagerLogDirectory() {
		return properties.getProperty(TASKMANGER_LOG_DIRECTORY);
	}

	public void setTaskManagerLogDirectory(String directory) {
		properties.setProperty(TASKMANGER_LOG_DIRECTORY, directory);
	}
    
	public String getTaskManagerServiceEnabled() {
		return properties.getProperty(TASKMANGER_SERVICE_ENABLED);
	}

	public void setTaskManagerServiceEnabled(String enabled) {
		properties.setProperty(TASKMANGER_SERVICE_ENABLED, enabled);
	}
	
	/**
	 * Boolean option that determines if the Document Processor heart beat monitor should be switched on or off
	 */
	public boolean getTaskManagerHeartBeatMonitor() {
		return getBooleanPropertyValue(TASKMANGER_HEART_BEAT_MONITOR);
	}

	public void setTaskManagerHeartBeatMonitor(boolean enabled) {
		properties.setProperty(TASKMANGER_HEART_BEAT_MONITOR, Boolean.toString(enabled));
	}
	
	/**
	 * How often expired file should be cleaned up
	 */
	public int getEditFilesCleanupInterval() {
		return getIntPropertyValue(EDIT_FILES_CLEANUP_INTERVAL);
	}

	/**
	 * How often expired file should be cleaned up
	 */
	public void setEditFilesCleanupInterval(int value) {
		properties.setProperty(EDIT_FILES_CLEANUP_INTERVAL, Integer.toString(value));
	}
	
	/**
	 * How often  the tempfiles should be cleaned up defined in hours
	 */
	public int getTempfileCleanupInterval() {
			return getIntPropertyValue(TEMPFILE_CLEANUP_INTERVAL);
	}
	
	public void setTempfileCleanupInterval(int value) {
		   properties.setProperty(TEMPFILE_CLEANUP_INTERVAL, Integer.toString(value));
	}
	/**
	 * Boolean option to enabled or disable Office Online integration 
	 */
	public boolean getOfficeOnlineEnabled() {
		return getBooleanPropertyValue(OFFICE_ONLINE_ENABLED);
	}
	public void setOfficeOnlineEnabled(boolean enabled) {
		properties.setProperty(OFFICE_ONLINE_ENABLED, Boolean.toString(enabled));
	}	
	
	/**
	 * Returns the Url of the Office Online service
	 */
	public String getOfficeOnlineServiceURL() {
		return properties.getProperty(OFFICE_ONLINE_SERVICE_URL);
	}
	
	/**
	 * Sets the URL of the Office Online service
	 */
	public void setOfficeOnlineServiceURL(String url) {
		properties.setProperty(OFFICE_ONLINE_SERVICE_URL, url);
	}
	
	/**
	 * Returns the verification Url of the Office Online service, if needed
	 */
	public String getOfficeOnlineServiceVerifyL() {
		return properties.getProperty(OFFICE_ONLINE_SERVICE_VERIFY);
	}
	
	/**
	 * Sets the verification Url of the Office Online service, if needed
	 */
	public void setOfficeOnlineServiceVerify(String verify) {
		properties.setProperty(OFFICE_ONLINE_SERVICE_VERIFY, verify);
	}
	/**
	 * Returns the HelpURL 
	 */
	public String getHelpURL() {
		return properties.getProperty(HELP_URL);
	}
	/**
	 * Sets  HelpURL 
	 */
	public void setHelpURL(String url) {
		properties.setProperty(HELP_URL, url);
	}
	/**
	 * Sets  MimeTypeExtension File Path
	 */
	public void setMimeTypeExtensionFile(String path)
	{
		properties.setProperty(MIMETYPEEXTENSIONFILE, path);
	}
	/**
	 * Returns MimeTypeExtension File Path
	 */
	
	public String getMimeTypeExtensionFile()
	{
		return properties.getProperty(MIMETYPEEXTENSIONFILE);
	}
	public int getTempfileExpirationInterval() {
		return getIntPropertyValue(TEMPFILE_EXPIRATION_INTERVAL);	
	}

	public void setTempfileExpirationInterval(int value) {
		   properties.setProperty(TEMPFILE_EXPIRATION_INTERVAL, Integer.toString(value));
	}

	/**
	 * Returns the stored value Base64-decoded as UTF-8, or null when nothing is stored. UTF-8 is
	 * always available in the JVM, so the catch is not reached in practice.
	 */
	public String getEncryptionKey() {
		String base64String = properties.getProperty(ENCRYPTION_KEY);
		String key = null;
		if(base64String != null){
			byte[] bytes = Base64.decodeBase64(base64String);
			try {
				key = new String(bytes,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				AdminLogger.logError(SettingsConfig.class, "getEncryptionKey", "Exception: ", e);
			}
		}
		return key;
	}

	/**
	 * Stores the key as Base64 of its UTF-8 bytes, which getEncryptionKey reverses. A null key
	 * leaves the stored value unchanged rather than clearing it.
	 */
	public void setEncryptionKey(String key) {
		if(key != null){
			byte[] bytes;
			try {
				bytes = key.getBytes("UTF-8");
				String encodedKey = Base64.encodeBase64String(bytes);
				properties.setProperty(ENCRYPTION_KEY, encodedKey);
			} catch (UnsupportedEncodingException e) {
				AdminLogger.logError(SettingsConfig.class, "setEncryptionKey", "Exception: ", e);
			}
		}
		
	}

	/**
	 * List of Java class that should be excluded in logging
	 */
	public String getLoggingClassExcludes() {
		return properties.getProperty(LOGGING_CLASS_EXCLUDES);
	}

	/**
	 * List of Java class that should be excluded in logging
	 */
	public void setLoggingClassExcludes(String loggingClassExcludes) {
		properties.setProperty(LOGGING_CLASS_EXCLUDES, loggingClassExcludes);
	}
	
	/**
	 * List of users for whom "debug" logging should be enabled
	 */
	public String getLoggingDebugUsers() {
		return properties.getProperty(LOGGING_DEBUG_USERS);
	}

	/**
	 * List of users for whom "debug" logging should be enabled
	 */
	public void setLoggingDebugUsers(String loggingDebugUsers) {
		properties.setProperty(LOGGING_DEBUG_USERS, loggingDebugUsers);
	}

	/**
	 * List of all hosts on which "debug" logging should be enabled.
	 */
	public String getLoggingDebugHosts() {
		return properties.getProperty(LOGGING_DEBUG_HOSTS);
	}

	/**
	 * List of all hosts on which "debug" logging should be enabled.
	 */ 
	public void setLoggingDebugHosts(String loggingDebugHosts) {
		properties.setProperty(LOGGING_DEBUG_HOSTS, loggingDebugHosts);
	}	

	/**
	 * Number is 1-4, where 1=error, 2=warning, 3=info, 4=debug 
	 */
	public int getLoggingLevel() {
		return getIntPropertyValue(LOGGING_LEVEL);
	}
	
	/**
	 * Number is 1-4, where 1=error, 2=warning, 3=info, 4=debug 
	 */
	public void setLoggingLevel(int loggingLevel) {
		properties.setProperty(LOGGING_LEVEL, Integer.toString(loggingLevel));
	}

	public String getOfficeLoggingClassIncludes() {
		return properties.getProperty(OFFICE_LOGGING_CLASS_INCLUDES);
	}

	public void setOfficeLoggingClassIncludes(String loggingClassIncludes) {
		properties.setProperty(OFFICE_LOGGING_CLASS_INCLUDES, loggingClassIncludes);
	}	
	
	public String getOfficeLoggingClassExcludes(){
		return properties.getProperty(OFFICE_LOGGING_CLASS_EXCLUDES);
	}
	
	public void setOfficeLoggingClassExcludes(String officeLoggingClassExcludes){
		properties.setProperty(OFFICE_LOGGING_CLASS_EXCLUDES, officeLoggingClassExcludes);
	}
	
	public String getOfficeLoggingDebugUsers(){
		return properties.getProperty(OFFICE_LOGGING_DEBUG_USERS);
	}
	
	public void setOfficeLoggingDebugUsers(String officeLoggingDebugUsers){
		properties.setProperty(OFFICE_LOGGING_DEBUG_USERS, officeLoggingDebugUsers);
	}
	
	public String getOfficeLoggingDebugHosts(){
		return properties.getProperty(OFFICE_LOGGING_DEBUG_HOSTS);
	}
	
	public void setOfficeLoggingDebugHosts(String officeLoggingDebugHosts){
		properties.setProperty(OFFICE_LOGGING_DEBUG_HOSTS, officeLoggingDebugHosts);
	}	

	public int getOfficeLoggingLevel() {
		return getIntPropertyValue(OFFICE_LOGGING_LEVEL);		
	}
	
	public void setOfficeLoggingLevel(int officeLoggingLevel) {
		properties.setProperty(OFFICE_LOGGING_LEVEL, Integer.toString(officeLoggingLevel));
	}
	
	public boolean getOfficeLoggingShowStacktraceOnDialogs() {
		return getBooleanPropertyValue(OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS);
	}
	
	public void setOficeLoggingShowStacktraceOnDialogs(boolean officeLoggingShowStacktraceOnDialogs) {
		properties.setProperty(OFFICE_LOGGING_SHOW_STRACKTRACE_ON_DIALOGS, Boolean.toString(officeLoggingShowStacktraceOnDialogs));
	}

	public int getOfficeLoggingFileSize() {
		return getIntPropertyValue(OFFICE_LOGGING_FILE_SIZE);		
	}

	public void setOfficeLoggingFileSize(int officeLoggingFileSize) {
		properties.setProperty(OFFICE_LOGGING_FILE_SIZE, Integer.toString(officeLoggingFileSize));		
	}
			
	/**
	 * Determines if the "autocomplete" feature should be disabled (true) or enabled (false). 
	 * With autocomplete enabled, searches on folder and values on a property sheet browser will
	 * suggest valid entries, potentially unintentionally exposing information to users who should not
	 * have access to that information. 
	 */
	public boolean getDisableAutocomplete() {
		return getBooleanPropertyValue(DISABLE_AUTOCOMPLETE);		
	}
	
	/**
	 * Determines if the "autocomplete" feature should be disabled (true) or enabled (false). 
	 * With autocomplete enabled, searches on folder and values on a property sheet browser will
	 * suggest valid entries, potentially unintentionally exposing information to users who should not
	 * have access to that information. 
	 */
	public void setDisableAutocomplete(boolean disableAutocomplete) {
		properties.setProperty(DISABLE_AUTOCOMPLETE, Boolean.toString(disableAutocomplete));		
	}

	/**
	 * Determines if String Collation (sort order) will be based on the current language and
	 * country or "Culturally" collated String Compare rules (true) or 
	 * just Unicode code point based collation (false).  
	 */
	public boolean getCulturalCollation() {
		return getBooleanPropertyValue(CULTURAL_COLLATION);		
	}
	
	/**
	 * Determines if String Collation (sort order) will be based on the current language and
	 * country or "Culturally" collated String Compare rules (true) or 
	 * just Unicode code point based collation (false).  
	 */
	public void setCulturalCollation(boolean culturalCollation) {
		properties.setProperty(CULTURAL_COLLATION, Boolean.toString(culturalCollation));		
	}

	/**
	 * Style for styleable resources
	 */
	public String getBaseStyle() {
		return properties.getProperty(BASE_STYLE);		
	}
	
	/**
	 * Style for styleable resources
	 */
	public void setBaseStyle(String baseStyle) {
		properties.setProperty(BASE_STYLE, baseStyle);		
	}
	
	/**
	 * Icon status IDs are kept as one stored string and split by stringToArray on each call.
	 */
	public String[] getIconStatusId() {
		return stringToArray(properties.getProperty(ICON_STATUS));		
	}
	
	//TODO Move this into Config
	public Collection<IconStatusConfig> getIconStatusList() {
		Collection<IconStatusConfig> configs = getMap(IconStatusConfig.class, 
				getIdPrefix(), getIconStatusId(), false).values();
		
		return configs;
	}
	
	/**
	 * Value of the odLanguage option for the od.ini file.
	 */
	public String getODLanguage() {
		return properties.getProperty(OD_LANGUAGE);		
	}
	/**
	 * Value of the odLanguage option for the od.ini file.
	 */
	public void setODLanguage(String language) {
		properties.setProperty(OD_LANGUAGE, language);		
	}
	
	/**
	 * Value of the odTempdir option for the od.ini file.
	 */
	public String getODTempdir() {
		return properties.getProperty(OD_TEMPDIR);		
	}
	/**
	 * Value of the odTempdir option for the od.ini file.
	 */
	public void setODTempdir(String tempdir) {
		properties.setProperty(OD_TEMPDIR, tempdir);		
	}
	/**
	 * Value of the odTracedir option for the od.ini file.
	 */
	public String getODTracedir() {
		return properties.getProperty(OD_TRACEDIR);		
	}
	/**
	 * Value of the odTracedir option for the od.ini file.
	 */
	public void setODTracedir(String tracedir) {
		properties.setProperty(OD_TRACEDIR, tracedir);		
	}
	/**
	 * Value of the odTracelevel option for the od.ini file.
	 */
	public String getODTracelevelString(){
		return getPropertyValue( OD_TRACELEVEL);
	}
	
	/**
	 * Value of the odTracelevel option for the od.ini file.
	 */
	public int getODTracelevel() {
		return getIntPropertyValue(OD_TRACELEVEL);		
	}
	
	/**
	 * Value of the odTracelevel option for the od.ini file.
	 */
	public void setODTracelevel(int tracelevel) {
		properties.setProperty(OD_TRACELEVEL, Integer.toString(tracelevel));		
	}

	/**
	 * Value of the odMaxTraceFilesize option for the od.ini file.
	 */
	public String getODMaxTraceFilesizeString(){
		return getPropertyValue(OD_MAX_TRACE_FILESIZE);
	}

	/**
	 * Value of the odMaxTraceFilesize option for the od.ini file.
	 */
	public int getODMaxTraceFilesize() {
		return getIntPropertyValue(OD_MAX_TRACE_FILESIZE);		
	}
	
	/**
	 * Value of the odMaxTraceFilesize option for the od.ini file.
	 */
	public void setODMaxTraceFilesize(int maxTraceFilesize) {
		properties.setProperty(OD_MAX_TRACE_FILESIZE, Integer.toString(maxTraceFilesize));		
	}
	
	/**
	 * Value of the odAfp2pdfInstalldir option for the od.ini file.
	 */
	public String getODAfp2pdfInstalldir() {
		return properties.getProperty(OD_AFP2PDF_INSTALLDIR);		
	}
	
	/**
	 * Value of the odAfp2pdfInstalldir option for the od.ini file.
	 */
	public void setODAfp2pdfInstalldir(String afp2pdfInstalldir) {
		properties.setProperty(OD_AFP2PDF_INSTALLDIR, afp2pdfInstalldir);		
	}
	
	/**
	 * Value of the daejaVirtualTrace option.
	 */
	public boolean getDaejaVirtualTrace() {
		return getBooleanPropertyValue(DAEJA_VIRTUAL_TRACE);		
	}
	
	/**
	 * Value of the daejaVirtualTrace option.
	 */
	public void setDaejaVirtualTrace(boolean daejaVirtualTrace) {
		properties.setProperty(DAEJA_VIRTUAL_TRACE, Boolean.toString(daejaVirtualTrace));		
	}
	
	/**
	 * Value of the daejaVirtualTraceNet option.
	 */
	public boolean getDaejaVirtualTraceNet() {
		return getBooleanPropertyValue(DAEJA_VIRTUAL_TRACE_NET);		
	}
	
	/**
	 * Value of the daejaVirtualTraceNet option.
	 */
	public void setDaejaVirtualTraceNet(boolean daejaVirtualTraceNet) {
		properties.setProperty(DAEJA_VIRTUAL_TRACE_NET, Boolean.toString(daejaVirtualTraceNet));		
	}
	
	/**
	 * Value of the daejaVirtualTraceAnnotations option.
	 */
	public boolean getDaejaVirtualTraceAnnotations() {
		return getBooleanPropertyValue(DAEJA_VIRTUAL_TRACE_ANNOTATIONS);		
	}
	
	/**
	 * Value of the daejaVirtualTraceAnnotations option.
	 */
	public void setDaejaVirtualTraceAnnotations(boolean daejaVirtualTraceAnnotations) {
		properties.setProperty(DAEJA_VIRTUAL_TRACE_ANNOTATIONS, Boolean.toString(daejaVirtualTraceAnnotations));		
	}
	
	/**
	 * Value of the daejaVirtualLogFile option.
	 */
	public String getDeajeVirtualLogFile() {
		return properties.getProperty(DAEJA_VIRTUAL_LOG_FILE);		
	}
	
	/**
	 * Value of the daejaVirtualLogFile option.
	 */
	public void setDaejaVirtualLogFile(String daejaVirtualLogFile) {
		properties.setProperty(DAEJA_VIRTUAL_LOG_FILE, daejaVirtualLogFile);		
	}
    
    public String getCustomProperties() {
        return properties.getProperty(OD_CUSTOM_PROPS);
    }

    public void setCustomProperties(String customProps) {
        properties.setProperty(OD_CUSTOM_PROPS,customProps);
    }
	
	public String[] getAdminUsers() {
		return stringToArray(properties.getProperty(ADMIN_USERS));
	}
	public void setAdminUsers(String[] adminUsers) {
		properties.setProperty(ADMIN_USERS, arrayToString(adminUsers));
	}
	public List<String> getAdminUsersList() {
		return stringToList(properties.getProperty(ADMIN_USERS));
	}

	/**
	 * The value is held as a JSONArray object, not text, so this cast throws ClassCastException if
	 * anything else was put under this key.
	 */
	public JSONArray getRedactionReasons() {
		return (JSONArray) properties.get(REDACTION_REASONS);
	}
	
	public void setRedactionReasons(JSONArray redactionReasons){
		properties.put(REDACTION_REASONS, redactionReasons);
	}
	
	/**
	 * String of key/value pairs so that custom developers can add 
	 * arbitrary configuration settings and have them available on 
	 * the client side via remote service call. Usually a standard
	 * "properties" file is the simplest format for the value of
	 * this config key, but it is up to the developer to parse it
	 * for themselves.
	 * @return String or null 
	 */
	public String getCustomSettings() {
		return properties.getProperty(CUSTOM_SETTINGS);		
	}
	
	/**
	 * String of key/value pairs so that custom developers can add 
	 * arbitrary configuration settings and have them available on 
	 * the client side via remote service call. Usually a standard
	 * "properties" file is the simplest format for the value of
	 * this config key, but it is up to the developer to parse it
	 * for themselves.
	 */
	public void setCustomSettings(String customSettings) {
		properties.setProperty(CUSTOM_SETTINGS, customSettings);		
	}

	public String[] getFileTypes() {
		return stringToArray(properties.getProperty(FILE_TYPES));
	}
	
	/**
	 * Drops the built-in types from the stored comma list by replacing whole names only. Each one is
	 * removed only when followed by a comma, so a built-in type placed last is kept: the default
	 * MS_FILE_TYPES list yields just "boxnote". Values of four characters or fewer skip the filter
	 * entirely.
	 */
	public String[] getFilterredFileType(){
		//filter the filetypes to include only custom filetypes
		String fileTypes = properties.getProperty(FILE_TYPES);
		if(fileTypes != null && fileTypes.length() > 4){
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])word,", "");
			fileTypes = fileTypes.trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])excel,", "");
			fileTypes = fileTypes.trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])powerpoint,", "");
			fileTypes = fileTypes.trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])outlook,", "");
			fileTypes = fileTypes.trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])pdf,", "");
			fileTypes = fileTypes.trim();
			fileTypes = fileTypes.replaceAll("(?<![^,\\s])boxnote,", "");
			fileTypes = fileTypes.trim();
		}
		return stringToArray(fileTypes);
	}
	
	public void setFileTypes(String[] fileTypes) {
		properties.setProperty(FILE_TYPES, arrayToString(fileTypes));
	}
	
	/**
	 * Returns the file type's localized label. It falls back to the type's name when the interface
	 * text cannot be loaded, is new, or has no entry for the locale. The full locale string is
	 * tried first, then its first two characters; for fr_CA that is "fr_CA", then "fr".
	 */
	public static String getLocalizedFileTypeLabel( FileTypeConfig fileTypeConfig, Locale locale )
	{
		String label = fileTypeConfig.getName();
		String id = fileTypeConfig.getObjectId();
		InterfaceTextConfig itConfig =null;
		try {
		   itConfig = Config.getInterfaceTextConfig("navigator", id);
		} catch (Exception e) { return label;}
		if (itConfig.isNew()) return label;
		
		if (itConfig.getLocaleData()!=null){
			InterfaceTextLocaleConfig itLocaleConfig = itConfig.getLocaleData();
			if (itLocaleConfig.properties.get(locale.toString()) != null) {
			    label = (String) itLocaleConfig.properties.get(locale.toString());			    
			} else if (itLocaleConfig.properties.get(locale.toString().substring(0, 2)) != null) {
			    label =(String) itLocaleConfig.properties.get(locale.toString().substring(0, 2));			    
			}
		}
		return label;
	}
	
	/**
	 * Same lookup as the overload above, but it reads the interface text of the given tenant.
	 */
	public static String  getLocalizedFileTypeLabel(String tenantId, FileTypeConfig fileTypeConfig, Locale locale ){
		String label = fileTypeConfig.getName();
		String id = fileTypeConfig.getObjectId();
		InterfaceTextConfig itConfig =null;
		try {
			itConfig = GlobalConfigHelper.getConfigInterface(tenantId).getInterfaceTextConfig("navigator", id);
		} catch (Exception e) { return label;}
		if (itConfig.isNew()) return label;
		
		if (itConfig.getLocaleData()!=null){
			InterfaceTextLocaleConfig itLocaleConfig = itConfig.getLocaleData();
			if (itLocaleConfig.properties.get(locale.toString()) != null) {
			    label = (String) itLocaleConfig.properties.get(locale.toString());			    
			} else if (itLocaleConfig.properties.get(locale.toString().substring(0, 2)) != null) {
			    label =(String) itLocaleConfig.properties.get(locale.toString().substring(0, 2));			    
			}
		}
		return label;
	}
	
	/**
	 * Only fileTypes and userActionMacros are served; any other type returns null. The request is
	 * not used.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Collection getList(String type, String appName, HttpServletRequest request){
		
		return type.equals(FILE_TYPES)? getFileTypesList(appName) :  
			(type.equals(USER_ACTION_MACROS) ? getUserActionMacrosList(appName) :  null);
		
		 
	}
	
	/**
	 * This will load the fileTypes and handle the defaults
	 * 
	 * @param appName
	 * @return
	 */
	public Collection<FileTypeConfig> getFileTypesList(String appName)
	{
		return getFileTypesMap(appName).values();
	}
	
	/**
	 * This will load the fileTypes and handle the defaults
	 * 
	 * @param appName
	 * @return
	 */
	public Map<String, FileTypeConfig> getFileTypesMap(String appName)
	{
		return getMacrosMap(appName, FileTypeConfig.class);
	}

	public String[] getUserActionMacros() {
		return stringToArray(properties.getProperty(USER_ACTION_MACROS));
	}
	/**
	 * @param userActionMacros the macros to set
	 */
	public void setUserActionMacros(String[] userActionMacros) {
		properties.setProperty(USER_ACTION_MACROS, arrayToString(userActionMacros));
	}
	
	/**
	 * This will load the macros and handle the defaults
	 * 
	 * @param appName
	 * @return
	 */
	public Collection<UserActionMacroConfig> getUserActionMacrosList(String appName)
	{
		return getUserActionMacrosMap(appName).values();
	}
	
	/**
	 * This will load the macros and handle the defaults
	 * 
	 * @param appName
	 * @return
	 */
	public Map<String, UserActionMacroConfig> getUserActionMacrosMap(String appName)
	{
		return getMacrosMap(appName, UserActionMacroConfig.class);
	}
	
	/**
	 * Get the macros list for the specified object
	 */
	public <T extends ConfigurationObject> String[] getMacros ( Class<T> configClass )
	{
		// Returns null for any class other than FileTypeConfig and UserActionMacroConfig.
		String[] macros = null;
		
		if (configClass == FileTypeConfig.class)
		{
			macros = getFileTypes();
		}
		else if (configClass == UserActionMacroConfig.class)
		{
			macros = getUserActionMacros();
		}
		
		return macros;
	}
	
	/**
	 * This will load the configuration map handling the default configurations
	 * 
	 * @param appName
	 * @return
	 */
	public <T extends ConfigurationObject> Map<String, T> getMacrosMap(String appName, Class<T> configClass)
	{
		// Builds the configs named by getMacros for the app, with "navigator" used when appName is
		// null or empty.
		if ((appName == null) || appName.isEmpty())
		{
			appName = "navigator";
		}
				
		// Load the given configuration
		Map<String, T> configMap =getMap(configClass, 
				appName, getMacros (configClass));
		
        Map<String, T> defaultConfigMap = null;
        // iterate over a copy since entries may be removed from the map
        for (T config : new ArrayList<T>(configMap.values()))
        {
			// An entry with no stored configuration for this app is replaced by the entry with the
			// same ID from "navigator.default". That map is loaded at most once, and only if such
			// an entry exists. An ID with no usable default is logged and dropped, so the result
			// can hold fewer entries than getMacros lists.
			if (config.isNew()) {
				// Load the default config for the app
				if (defaultConfigMap == null)
				{
					defaultConfigMap = getMap(configClass, "navigator.default", 
							getMacros (configClass));
				}
				
				// Find the configuration for this object ID
				@SuppressWarnings("unchecked")
				T defaultConf = (T) defaultConfigMap.get(config.getObjectId());
				
				// Make sure the default is not new
				if (defaultConf != null && !defaultConf.isNew())
				{
					configMap.put(defaultConf.getObjectId(), defaultConf);
				}
				else // config is missing a default definition
				{
			        AdminLogger.logError(SettingsConfig.class, "getMacrosMap", 
			        		"No defaults for " + config.getObjectType() + ": " + config.getObjectId());

					configMap.remove(config.getObjectId());
				}
			}
        }
        
		return configMap;
	}

	
	/**
	 * Save the Settings
	 */
	public void save() throws ConfigurationException {
		// The four path settings are adjusted before super.save(), so the stored values are the
		// doubled ones. Moving this below the save would persist the unadjusted paths. The setters
		// also change the in-memory values, so after save() the getters return the doubled form.
		try {
			String path = getTaskManagerLogDirectory();
			String uncPath = getAdjustedUncPath(path);
			if (uncPath != null) {
				setTaskManagerLogDirectory(uncPath);
			}
			path = getODTempdir();
			uncPath = getAdjustedUncPath(path);
			if (uncPath != null) {
				setODTempdir(uncPath);
			}
			path = getODTracedir();
			uncPath = getAdjustedUncPath(path);
			if (uncPath != null) {
				setODTracedir(uncPath);
			}
			path = getODAfp2pdfInstalldir();
			uncPath = getAdjustedUncPath(path);
			if (uncPath != null) {
				setODAfp2pdfInstalldir(uncPath);
			}
			super.save();
		} catch (ConfigurationException ce) {
			// A ConfigurationException is logged and rethrown to the caller, and the debug block
			// below is then skipped.
			AdminLogger.logError(SettingsConfig.class, "save", "Exception: ", ce);
			throw ce;
		} catch (Exception e) {
			// Any other exception is logged, together with a dump of all properties, and then
			// rethrown wrapped in a ConfigurationException, so the debug block below is skipped.
			AdminLogger.logError(SettingsConfig.class, "save", 
	        		 "Saved settings: "+propertiesToString(properties));
	        AdminLogger.logError(SettingsConfig.class, "save", "Exception: ", e);
	        throw new ConfigurationException(e);
		}

		if (AdminLogger.isDebugLogged()){
        	 //avoid calculating the string unless we are in debug, this code is heavy
	        AdminLogger.logDebug(SettingsConfig.class, "save", 
	        		 "Saved settings: "+propertiesToString(properties));

            // Same single-line stack capture as in the constructor, recording who saved the
            // settings.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            new Throwable().printStackTrace(pw);
            String trace= sw.toString().replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\t", " ");
            AdminLogger.logDebug(SettingsConfig.class, "save", 
   	        		 "Settings saved by: "+trace);
		}
	}
	
	// doubles the backslashes of a UNC path that is not yet escaped
	private static String getAdjustedUncPath(String path){
	  // Doubles every backslash of a path that starts with a pair of backslashes but not with
	  // four. For example \\srv\logs becomes \\\\srv\\logs. A path already starting with four
	  // backslashes, a path without a leading pair, and null all give null, which tells save() to
	  // leave that value as it is. The four-backslash check keeps a second save from doubling an
	  // already adjusted path again.
	  String uncPath = null;
	  if (path!=null && path.startsWith("\\\\") && !path.startsWith("\\\\\\\\")){
		  uncPath=path.replace("\\", "\\\\");
	  }
	  return uncPath;		  
	}
	
}
