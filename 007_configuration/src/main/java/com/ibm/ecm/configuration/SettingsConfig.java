package com.ibm.ecm.configuration;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;

/**
 * Configuration object for the general settings.
 * 
 */
public class SettingsConfig extends ConfigurationObject {

	private static final String LOGGING_LEVEL			= "logging.level";
	private static final String LOGGING_CLASS_INCLUDES	= "logging.class.includes";
	private static final String LOGGING_CLASS_EXCLUDES	= "logging.class.excludes";
	private static final String LOGGING_DEBUG_USERS		= "logging.debug.users";
	private static final String LOGGING_DEBUG_HOSTS		= "logging.debug.hosts";
	
	private static final String DISABLE_AUTOCOMPLETE	= "disableAutocomplete";
	
	private static final String CULTURAL_COLLATION		= "culturalCollation";
	
	private static final String ADMIN_USERS				= "adminUsers";
	
	private static final String ICON_STATUS				= "iconStatus";
	
	private static final String OD_LANGUAGE 			= "odLanguage";
	private static final String OD_TEMPDIR 				= "odTempdir";
	private static final String OD_TRACEDIR 			= "odTracedir";
	private static final String OD_TRACELEVEL 			= "odTracelevel";
	private static final String OD_MAX_TRACE_FILESIZE 	= "odMaxTraceFilesize";
	private static final String OD_AFP2PDF_INSTALLDIR 	= "odAfp2pdfInstalldir";
	private static final String OD_CUSTOM_PROPS 	= "odCustomProperties";
	
	private static final String TASKMANGER_SERVICE_URL 	= "taskManagerServiceURL";
	
	private static final String FILE_TYPES				= "fileTypes";
	
	private static final String CMC_TTL					= "CMCTTL";

	private static final String USER_ACTION_MACROS		= "userActionMacros";
	
	/**
	 * The default file types
	 */
	public static final String MS_FILE_TYPES = "word,excel,powerpoint,outlook,pdf";
	

	
	/**
	 * Constructor
	 * @param configuration 
	 * @param idPrefix 
	 */
	public SettingsConfig(Configuration configuration,  String idPrefix, String id)
	{
		// upgrade() must run after the superclass constructor, because it depends on the state
		// that constructor sets up (isEmpty and setDefaultValue).
		super(configuration,idPrefix, id);
		upgrade();
	}
	
	@Override
	public String getObjectType()
	{
		return "settings";
	}
	
	@Override
	protected Class getDataType(String key)
	{
		// Keys not listed here are typed as String. A new boolean, integer or list key needs an
		// entry here as well as its accessors.
		if (key.equals(CULTURAL_COLLATION) || key.equals(DISABLE_AUTOCOMPLETE))
		{
			return Boolean.class;			
		}

		if (key.equals(LOGGING_LEVEL) || key.equals(OD_MAX_TRACE_FILESIZE) || key.equals(OD_TRACELEVEL))
		{
			return Integer.class;			
		}
		
		if (key.equals(ADMIN_USERS) || key.equals(FILE_TYPES) || key.equals(OD_CUSTOM_PROPS) 
				|| key.equals(ICON_STATUS) || key.equals(USER_ACTION_MACROS))
		{
			return String[].class;			
		}
		
		return String.class;
	}
	
	private void upgrade(){
		// Only a settings object that already holds values gets the CMCTTL default. A brand-new
		// empty object is left empty.
		if(!isEmpty()){
	    	// Check if the CMC_TTL is set, if not, add default value 36000
	    	setDefaultValue(CMC_TTL, "36000"); 
		}
	}
	
	
	/**
	 * Get the value for CMC Time To Live
	 * @return the CMC TTL value
	 */
	public int getCMCTTL()
	{
		// The fallback 36000 matches the default written by upgrade(). A stored value that is not
		// an integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(properties.getProperty(CMC_TTL, "36000"));
	}
	
	/**
	 * Set the value for CMC Time To Live
	 * @param ttl the CMC TTL value
	 */
	public void setCMCTTL(int ttl)
	{
		properties.setProperty(CMC_TTL, Integer.toString(ttl));
	}
	


	/**
	 * Get the value for class includes in the logging framework
	 * @return
	 */
	public String getLoggingClassIncludes()
	{
		return properties.getProperty(LOGGING_CLASS_INCLUDES, "");
	}

	/**
	 * Set the value for class includes in the logging framework
	 * @param loggingClassIncludes
	 */
	public void setLoggingClassIncludes(String loggingClassIncludes)
	{
		properties.setProperty(LOGGING_CLASS_INCLUDES, loggingClassIncludes);
	}
	

	/**
	 * Get the value for the task manager service URL
	 * @return
	 */
	public String getTaskManagerServiceURL()
	{
		return properties.getProperty(TASKMANGER_SERVICE_URL, "");
	}

	/**
	 * Set the value for the task manager service URL
	 * @param url
	 */
	public void setTaskManagerServiceURL(String url)
	{
		properties.setProperty(TASKMANGER_SERVICE_URL, url);
	}
	
	
	/**
	 * Get the value for class excludes in the logging framework
	 * @return
	 */
	public String getLoggingClassExcludes()
	{
		return properties.getProperty(LOGGING_CLASS_EXCLUDES, "");
	}

	/**
	 * Set the value for class excludes in the logging framework
	 * @param loggingClassExcludes
	 */
	public void setLoggingClassExcludes(String loggingClassExcludes)
	{
		properties.setProperty(LOGGING_CLASS_EXCLUDES, loggingClassExcludes);
	}
	
	
	/**
	 * Get the value for debug users in the logging framework
	 * @return
	 */
	public String getLoggingDebugUsers()
	{
		return properties.getProperty(LOGGING_DEBUG_USERS, "");
	}

	/**
	 * Set the value for debug users in the logging framework
	 * @param loggingDebugUsers
	 */
	public void setLoggingDebugUsers(String loggingDebugUsers)
	{
		properties.setProperty(LOGGING_DEBUG_USERS, loggingDebugUsers);
	}
	
	
	/**
	 * Get the value for debug hosts in the logging framework
	 * @return
	 */
	public String getLoggingDebugHosts()
	{
		return properties.getProperty(LOGGING_DEBUG_HOSTS, "");
	}

	/**
	 * Set the value for debug hosts in the logging framework
	 * @param loggingDebugHosts
	 */
	public void setLoggingDebugHosts(String loggingDebugHosts)
	{
		properties.setProperty(LOGGING_DEBUG_HOSTS, loggingDebugHosts);
	}

	
	/**
	 * Get the server logging level.
	 * @return the log level
	 */
	public int getLoggingLevel()
	{
		// Level 2 is used when nothing is stored. Non-numeric text throws NumberFormatException.
		return Integer.parseInt(properties.getProperty(LOGGING_LEVEL, "2"));
	}
	
	/**
	 * Set the server logging level.
	 * @param loggingLevel the log level
	 */
	public void setLoggingLevel(int loggingLevel)
	{
		properties.setProperty(LOGGING_LEVEL, Integer.toString(loggingLevel));
	}

	/**
	 * Get the autocomplete disabled setting.
	 * @return the auto complete setting
	 */
	public boolean getDisableAutocomplete()
	{
		// parseBoolean yields true only for "true" in any letter case. Any other stored text reads
		// as false.
		return Boolean.parseBoolean(properties.getProperty(DISABLE_AUTOCOMPLETE, "false"));
	}
	
	/**
	 * Set the autocomplete disabled setting.
	 * @param disableAutocomplete the auto complete setting
	 */
	public void setDisableAutocomplete(boolean disableAutocomplete)
	{
		properties.setProperty(DISABLE_AUTOCOMPLETE, Boolean.toString(disableAutocomplete));
	}

	/**
	 * Get the cultural collation enabled setting
	 * @return the boolean value of culturalCollation
	 */
	public boolean getCulturalCollation()
	{
		return Boolean.parseBoolean(properties.getProperty(CULTURAL_COLLATION, "false"));
	}
	
	/**
	 * Set the cultural collation enabled setting
	 * @param culturalCollation the boolean value of culturalCollation
	 */
	public void setCulturalCollation(boolean culturalCollation)
	{
		properties.setProperty(CULTURAL_COLLATION, Boolean.toString(culturalCollation));
	}
	
	/**
	 * Get the iconStatus Array
	 * @return the iconStatus id array
	 */
	public String[] getIconStatusId() {
		// No default is passed here, so stringToArray receives null when iconStatus is unset.
		return stringToArray(properties.getProperty(ICON_STATUS));
	}
	
	
	public Collection<IconStatusConfig> getIconStatusList(){
		// Icon status objects are looked up under this object's own id prefix, using the ids
		// stored in iconStatus.
		return getMap(IconStatusConfig.class, getIdPrefix(), getIconStatusId(), true).values();
	}
	
	/**
	 * Get the OD Language
	 * @return
	 */
	public String getODLanguage()
	{
		return properties.getProperty(OD_LANGUAGE, "");
	}
	
	/**
	 * Set the OD Language
	 * @param language the language
	 */
	public void setODLanguage(String language)
	{
		properties.setProperty(OD_LANGUAGE, language);
	
	}
	
	/**
	 * Get the OD Temp Directory
	 * @return
	 */
	public String getODTempdir()
	{
		return properties.getProperty(OD_TEMPDIR, "");
	}
	
	/**
	 * Set the OD Temp Directory
	 * @param tempdir the temp directory
	 */
	public void setODTempdir(String tempdir)
	{
		properties.setProperty(OD_TEMPDIR, tempdir);
	}
	
	/**
	 * Get the OD Trace Directory
	 * @return
	 */
	public String getODTracedir()
	{
		return properties.getProperty(OD_TRACEDIR, "");
	}
	
	/**
	 * Set the OD Trace Directory
	 * @param tracedir the OD Trace Directory
	 */
	public void setODTracedir(String tracedir)
	{
		properties.setProperty(OD_TRACEDIR, tracedir);
		
	}
	
	/**
	 * Get the OD Trace level
	 * @return the OD trace level as a string
	 */
	public String getODTracelevelString()
	{
		// This reads the same key and default as getODTracelevel, so keep the two in step.
		return properties.getProperty(OD_TRACELEVEL, "1");
	}
	
	/**
	 * Get the OD Trace level
	 * @return the OD trace level
	 */
	public int getODTracelevel()
	{
		return Integer.parseInt(properties.getProperty(OD_TRACELEVEL, "1"));
	}
	
	/**
	 * Set the OD trace level
	 * @param tracelevel
	 */
	public void setODTracelevel(int tracelevel)
	{
		properties.setProperty(OD_TRACELEVEL, Integer.toString(tracelevel));
	}
	
	/**
	 * Get the OD Max Trace File Size
	 * @return the trace file size as a string
	 */
	public String getODMaxTraceFilesizeString()
	{
		// This reads the same key and default ("0") as getODMaxTraceFilesize, so keep the two in
		// step.
		return properties.getProperty(OD_MAX_TRACE_FILESIZE, "0");
	}
	
	/**
	 * Get the OD Max Trace File Size
	 * @return the trace file size
	 */
	public int getODMaxTraceFilesize()
	{
		return Integer.parseInt(properties.getProperty(OD_MAX_TRACE_FILESIZE, "0"));
	}
	
	/**
	 * Set the OD max trace file size
	 * @param maxTraceFilesize the value of max trace file size
	 */
	public void setODMaxTraceFilesize(int maxTraceFilesize)
	{
		properties.setProperty(OD_MAX_TRACE_FILESIZE, Integer.toString(maxTraceFilesize));
	}
	
	/**
	 * Get the OD AFP2PDF Install Directory
	 * @return the AFP2PDF Install Directory
	 */
	public String getODAfp2pdfInstalldir()
	{
		return properties.getProperty(OD_AFP2PDF_INSTALLDIR, "");
	}
	
	/**
	 * Set the OD AFP2PDF Install Directory
	 * @param afp2pdfInstalldir the AFP2PDF Install Directory
	 */
	public void setODAfp2pdfInstalldir(String afp2pdfInstalldir)
	{
		properties.setProperty(OD_AFP2PDF_INSTALLDIR, afp2pdfInstalldir);
	}
	
	/**
	 * Get the OD Custom Properties
	 * @return the OD Custom Properties
	 */
	public String getCustomProperties()
	{
		return properties.getProperty(OD_CUSTOM_PROPS, "");
	}
	
	/**
	 * Set the OD Custom Properties
	 * @param customProps the OD Custom Properties
	 */
	public void setCustomProperties(String customProps)
	{
		properties.setProperty(OD_CUSTOM_PROPS, customProps);
	}
	
	/**
	 * Get the admin users id array
	 * @return the admin users id array
	 */
	public String[] getAdminUsers() {
		return stringToArray(properties.getProperty(ADMIN_USERS));
	}
	
	/**
	 * Set the admin users id array
	 * @param adminUsers the admin users id array
	 */
	public void setAdminUsers(String[] adminUsers) {
		properties.setProperty(ADMIN_USERS, arrayToString(adminUsers));
	}
	
	/**
	 * Gets the admin users as a list.
	 * @return the admin users
	 */
	public List<String> getAdminUsersList()
	{
		return stringToList(properties.getProperty(ADMIN_USERS));
	}
	
	/**
	 * Get the type values for the file types, defaults include word, excel, powerpoint, outlook, and pdf
	 * @return the string array for file types
	 */
	public String[] getFileTypes(){
		return stringToArray(properties.getProperty(FILE_TYPES, MS_FILE_TYPES));
	}
	
	/**
	 * Get the type values for the file types, defaults include word, excel, powerpoint, outlook, and pdf, 
	 * ,filtering out the default value any custom value is added
	 * @return the string array for file types
	 */
	public String[] getFilterredFileType(){
		// There is no default here, unlike getFileTypes, so an unset key passes null to
		// stringToArray.
		String fileTypes = properties.getProperty(FILE_TYPES);
		// A stored value of four characters or fewer is returned untouched. For example, "pdf," is
		// not stripped.
		if(fileTypes != null && fileTypes.length() >4){
			// Only a default name followed by a comma is removed. For example, "word,excel,custom"
			// becomes "custom", but "custom,pdf" keeps "pdf" because it is last.
			fileTypes = fileTypes.replaceAll("word,", "").trim();
			fileTypes = fileTypes.replaceAll("excel,", "").trim();
			fileTypes = fileTypes.replaceAll("powerpoint,", "").trim();
			fileTypes = fileTypes.replaceAll("outlook,", "").trim();
			fileTypes = fileTypes.replaceAll("pdf,", "").trim();
		}
		return stringToArray(fileTypes);
	}
	
	/**
	 * Set the type values for the file types, defaults include word, excel, powerpoint, outlook, and pdf
	 * @param fileTypes the value for file types
	 */
	public void setFileTypes(String[] fileTypes){
		properties.setProperty(FILE_TYPES, arrayToString(fileTypes));
	}
	
	/**
	 * The fallback is the file type's own name. An exact locale key such as "fr_CA" wins over its
	 * first two characters, "fr".
	 */
	public static String getLocalizedFileTypeLabel(FileTypeConfig fileTypeConfig, Locale locale) {
		String label = fileTypeConfig.getName();
		String id = fileTypeConfig.getObjectId();
		
		InterfaceTextConfig config = null;
		try {
			config = Config.getInterfaceTextConfig("navigator", id);
		} catch (Exception e) {
			// Any failure while loading the interface text falls back to the unlocalized name.
			return label;
		}
		if(!config.isEmpty() && config.getLocaleData()!=null){
			InterfaceTextLocaleConfig localeConfig = config.getLocaleData();
			if(localeConfig.properties.get(locale.toString())!=null){
				label = (String) localeConfig.properties.get(locale.toString());
			}else{
				if(localeConfig.properties.get(locale.toString().substring(0, 2))!=null){
					label = (String) localeConfig.properties.get(locale.toString().substring(0, 2));
				}
			}
		}
		return label;
	}

	@Override
	public Collection getList(String type, String appName, HttpServletRequest request) {
		// Types other than fileTypes and userActionMacros yield null.
		return type.equals(FILE_TYPES) ? getFileTypesList(appName) 
				: type.equals(USER_ACTION_MACROS) ? getUserActionMacrosList(appName)	: null;
	}
	
	public Collection<FileTypeConfig> getFileTypesList(String appName) {
		return getFileTypesMap(appName).values();
	}
	
	public Map<String, FileTypeConfig> getFileTypesMap(String appName) {
		return getMacrosMap(appName, FileTypeConfig.class);
	}

	/**
	 * Get the value for user action macros
	 * @return
	 */
	public String[] getUserActionMacros() {
		// The default entries are separated by a comma and a space, unlike MS_FILE_TYPES.
		return stringToArray(properties.getProperty(USER_ACTION_MACROS, "added.p8, modified.p8, checkedOut.p8, added.cm, modified.cm, checkedOut.cm"));
	}
	
	/**
	 * Set the value for user action macros
	 * @param userActionMacros
	 */
	public void setUserActionMacros(String[] userActionMacros) {
		properties.setProperty(USER_ACTION_MACROS, arrayToString(userActionMacros));
	}
	
	/**
	 * Retrieves a list of user action macros
	 */
	public Collection<UserActionMacroConfig> getUserActionMacrosList(String appName) {
		return getUserActionMacrosMap(appName).values();
	}
	
	/**
	 * Retrieves a map of user action macros
	 */
	public Map<String, UserActionMacroConfig> getUserActionMacrosMap(String appName) {
		return getMacrosMap(appName, UserActionMacroConfig.class);
	}
	
	/**
	 * Get macros by configuration class
	 * @param configClass
	 * @return
	 */
	public <T extends ConfigurationObject> String[] getMacros(Class<T> configClass) {
		// Any class other than FileTypeConfig or UserActionMacroConfig yields null.
		String[] macros = null;
		
		if (configClass == FileTypeConfig.class) {
			macros = getFileTypes();
		} else if (configClass == UserActionMacroConfig.class) {
			macros = getUserActionMacros();
		}
		return macros;
	}
	
	/**
	 * Retrieves a macro map for the given configuration class
	 * @param appName
	 * @param configClass
	 * @return
	 */
	public <T extends ConfigurationObject> Map<String, T> getMacrosMap(String appName, Class<T> configClass) {
		
		// A null or empty application name is treated as "navigator".
		if (appName == null || appName.isEmpty()) {
			appName = "navigator";
		}
		
		Map<String, T> configMap = getMap(configClass, appName, getMacros(configClass), true);
		// If even one entry is empty, the whole map is replaced by the "navigator.default" map.
		// Entries are never merged one by one.
		for (T config : configMap.values()) {
			if (config.isEmpty()) {
				configMap = getMap(configClass, "navigator.default", getMacros(configClass), true);
				break;
			}
		}
		
		return configMap;
	}
	
}
