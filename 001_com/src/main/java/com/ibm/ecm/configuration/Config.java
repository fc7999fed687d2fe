package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * This class is a front end class to the configuration objects.
 * All configuration objects should be accessed through this class.
 * Example:
 * 
 * RepositoryConfig repositoryConfig = Config.getRepositoryConfig(request);
 */
public class Config {

	/**
	 * Every configuration source here splits values on this character, so a ";" inside a stored
	 * value turns it into a list.
	 */
	public static final char LIST_DELIMITER = (char)59; // Semicolon

	public static final String ENCODING_UTF8 = "UTF-8";

	// Supported configuration type
	public enum CONFIGURATION_TYPE {
		PROPERTIES,
		DATABASE, 
		SERVICE};

	private static volatile DataSource dataSource;
	private static volatile AbstractConfiguration configuration = null;
	private static AbstractConfiguration defaultConfiguration = null;
	private static Cache cache;
	/**
	 * Overwritten by initialize and getDatabaseSchemaName, and then used by reconnectToDB.
	 */
	private static String schema = "CIWEB"; //to hold schema name, default is 'CIWEB'
	/**
	 * Replaced with the JNDI name that was last resolved.
	 */
	private static String jndiResource = "jdbc/CIWEBDS"; //to hold JNDI resource, default is 'jdbc/CIWEBDS'
	public static final String APPLICATION_NAME = "navigator";
	// Default config type is database
	private static CONFIGURATION_TYPE configurationType = CONFIGURATION_TYPE.DATABASE;
	// Default is to always skip user object caching
	private static boolean skipUserObjectCaching = true;

	//Connect to LDAP
	public static boolean connectToLDAP = false;

	private static byte[] sessionKey = null;

	/**
	 * Initialize configuration object.
	 * This method must be called at least once before any other methods. 
	 * 
	 * @param enablePropertiesConfig
	 * 		"true" to use a properties file configuration
	 * @param propertiesFileName
	 * 		the properties file name, default is "/Configuration.properties"
	 * @param userDefinedSchema
	 * 		The schema name for database table, default is "CIWEB"
	 * @param userDefinedJNDI
	 * 		The data source jndi for database table, default is "jdbc/CIWEBDS"
	 * @param ldapServer
	 * 		
	 */
	public static synchronized void initialize(String enablePropertiesConfig, String propertiesFileName, final String userDefinedSchema, final String userDefinedJNDI, final String ldapServer) throws Exception {
		// Runs under the class lock. When configuration is already set, a repeated call only logs,
		// and all parameters are then ignored. The environment variables below are still read on
		// every call.
		String methodName = "initialize";
		AdminLogger.logEntry(Config.class, methodName);

		// Configurable option to cache user object
		final String skipUserObjectCachingEnvVar = System.getenv("skipUserObjectCaching");
		// An unset or empty variable keeps the default of true. parseBoolean returns true only for
		// "true" in any case. For example "TRUE" gives true, while "1" or "yes" give false, which
		// turns user object caching on.
		if ( skipUserObjectCachingEnvVar != null && skipUserObjectCachingEnvVar.length() > 0 ) {
			try {
				skipUserObjectCaching = Boolean.parseBoolean(skipUserObjectCachingEnvVar);
			} catch (Exception ex) {
				skipUserObjectCaching = true;
			}
		}

		// Switch to properties configuration if requested by environment variable or parameter
		final String configTypeEnvVar = System.getenv("newConfig");
		// Either the newConfig environment variable or the parameter equal to "true", ignoring
		// case, selects properties mode. Nothing here switches back to DATABASE, and SERVICE is
		// never set in this method.
		if ((configTypeEnvVar != null && configTypeEnvVar.toLowerCase().equalsIgnoreCase("true"))
				|| (enablePropertiesConfig != null && enablePropertiesConfig.equalsIgnoreCase("true"))) {
			configurationType = CONFIGURATION_TYPE.PROPERTIES;
		}

		// The default properties are loaded at most once. A load failure is only logged, which
		// leaves an empty but non-null object that later calls will not reload.
		if (defaultConfiguration == null) {
			// Load default configuration
			URL url = Config.class.getResource("/com/ibm/ecm/configuration/DefaultConfiguration.properties");
			defaultConfiguration = new PropertiesConfiguration();
			defaultConfiguration.setListDelimiter(LIST_DELIMITER);
			((PropertiesConfiguration)defaultConfiguration).setURL(url);
			AdminLogger.logInfo(Config.class, methodName,"Loading default configuration from "+url.toString());
			try {
				((PropertiesConfiguration)defaultConfiguration).load();
			} catch (Exception e) {
				AdminLogger.logError(Config.class, methodName,"Exception: ", e);				
			}
			((PropertiesConfiguration)defaultConfiguration).setAutoSave(true);
			AdminLogger.logDebug(Config.class, methodName,"Default configuration loaded.");
		}

		if ( configuration == null) {
			// Load configuration
			if (configurationType == CONFIGURATION_TYPE.PROPERTIES) {
				// Load properties file
				if(propertiesFileName == null) {
					// A relative name is looked up from the classpath root first, because of the
					// leading slash. It falls back to a file path only when no resource is found.
					propertiesFileName = "/Configuration.properties";
				}
				configuration = new PropertiesConfiguration();
				((PropertiesConfiguration)configuration).setEncoding(ENCODING_UTF8);
				configuration.setListDelimiter(LIST_DELIMITER);

				// Try inside war file first
				URL url = Config.class.getResource(propertiesFileName);
				if ( url != null) {
					((PropertiesConfiguration)configuration).setURL(url);
					AdminLogger.logInfo(Config.class, methodName,"Loading configuration from "+url.toString());
					try {
						((PropertiesConfiguration)configuration).load();
					} catch (Exception e) {
						AdminLogger.logError(Config.class, methodName,"Exception: ", e);				
					}
				// Otherwise load it from file system
				} else {
					((PropertiesConfiguration)configuration).setFile(new File(propertiesFileName));
					try {
						((PropertiesConfiguration)configuration).load();
					} catch (Exception e) {
						if (new File(propertiesFileName).exists()) {
							configuration = null;
							throw e;
						}
						AdminLogger.logError(Config.class, methodName,"Exception: ", e);				
					}
				}
				((PropertiesConfiguration)configuration).setAutoSave(true);
				AdminLogger.logDebug(Config.class, methodName,"Create a Properties configuration object");

				// Create a Database configuration based
			} else if (configurationType == CONFIGURATION_TYPE.DATABASE) {
				// Create a database configuration using the jndi resource passed in
				InitialContext initialContext = null;

				// The data source is looked up in up to three steps: the user-defined name, then
				// the default name, then "java:comp/env/jdbc/CIWEBDS". Only NameNotFoundException
				// moves on to the next step. Other naming errors, and failure of the last lookup,
				// propagate out of initialize.
				try {
					AdminLogger.logInfo(Config.class, methodName, "User defined JNDI resource: " + userDefinedJNDI);

					initialContext = new InitialContext();

					// Use the JNDI resource passed in (if any) to look up
					if ((userDefinedJNDI != null) && (userDefinedJNDI.length() > 0)) {
						AdminLogger.logInfo(Config.class, methodName, "Loading configuration from database specified by user defined JNDI resource " + userDefinedJNDI);
						dataSource = (DataSource)initialContext.lookup(userDefinedJNDI);
						// jndiResource takes the user value only after that lookup succeeds. A
						// failed user name is therefore never stored, and the retry below uses the
						// previous default.
						jndiResource = userDefinedJNDI;
					} else {
						AdminLogger.logInfo(Config.class, methodName, "No user defined JNDI defined use default configuration from database " + jndiResource);

						// Use default jndi resource if none passed in
						initialContext = new InitialContext();
						dataSource = (DataSource)initialContext.lookup(jndiResource);
					} 
				} catch (NameNotFoundException ne) {
					// Before we fail, try the default jndi configuration
					try {
						AdminLogger.logInfo(Config.class, methodName, "Retry using default configuration from database specified by JNDI resource " + jndiResource);
						initialContext = new InitialContext();
						dataSource = (DataSource)initialContext.lookup(jndiResource);
					} catch (NameNotFoundException ne2) {
						// Last attempt using the java:comp/env based JNDI name
						jndiResource = "java:comp/env/jdbc/CIWEBDS";
						AdminLogger.logInfo(Config.class, methodName, "Final retry using default configuration from database specified by JNDI resource " + jndiResource);
						initialContext = new InitialContext();
						dataSource = (DataSource)initialContext.lookup(jndiResource);
					}
				}

				AdminLogger.logInfo(Config.class, methodName, "Configuration is loaded from database specified by JNDI resource " + jndiResource);

				// The schema name is joined into the table name, so whitespace is rejected. The
				// exception leaves configuration null, which lets a later initialize call try
				// again. An empty schema keeps the current value.
				if ( userDefinedSchema != null && userDefinedSchema.length() > 0) {
					// is any whitespace characters contained in userDefinedSchema
					if ( userDefinedSchema.matches(".*\\s.*")){
						AdminLogger.logError(Config.class, methodName, "User defined schema name cannot contain whitespace characters: " + userDefinedSchema);
						throw new IllegalArgumentException("User defined schema name cannot contain whitespace characters: " + userDefinedSchema);
					} else {						
						schema = userDefinedSchema;
					}
				}

				// With the default schema this gives "CIWEB.CONFIGURATION". Entries are keyed by
				// the ID column and stored in the ATTRIBUTES column.
				final String schemaPrefixPlusTableName = schema+"."+"CONFIGURATION";
				configuration = new DatabaseConfiguration(dataSource, schemaPrefixPlusTableName, "ID", "ATTRIBUTES");

				configuration.setListDelimiter(LIST_DELIMITER);
				AdminLogger.logDebug(Config.class, methodName, "Create a Database configuration object");
			}
			// This must come after configuration is assigned, because getApplicationConfig goes
			// through the normal lookup. That lookup also caches the navigator ApplicationConfig.
			// The expiration and sleep time therefore always come from the "navigator"
			// application, in both modes.
			cache = Cache.getInstance();
			ApplicationConfig appConfig = getApplicationConfig(APPLICATION_NAME);
			cache.setDefaultObjectExpirationPeriod(appConfig.getObjectExpiration());
			
			cache.setThreadSleepTime(appConfig.getThreadSleepTime());

		} else {
			AdminLogger.logDebug(Config.class, methodName, "Config.initialize method has been called more than once.");
		}

		AdminLogger.logExit(Config.class, methodName);
	}

	private static void CacheMeIfYouCan(){
		// Pre-populate the cache for the main configuration types
		new DBCacher<DesktopConfig>("desktop.navigator",configuration,DesktopConfig.class).run();
		new DBCacher<RepositoryConfig>("repository.navigator",configuration,RepositoryConfig.class).run();
		new DBCacher<ThemeConfig>("theme.navigator",configuration,ThemeConfig.class).run();
		new DBCacher<PluginConfig>("plugin.navigator",configuration,PluginConfig.class).run();
		new DBCacher<DesktopAccessConfig>("desktopAccess.navigator",configuration,DesktopAccessConfig.class).run();
		new DBCacher<InterfaceTextConfig>("interfaceText.navigator",configuration,InterfaceTextConfig.class).run();
		new DBCacher<InterfaceTextLocaleConfig>("interfaceTextLocale.navigator",configuration,InterfaceTextLocaleConfig.class).run();
		new DBCacher<FileTypeConfig>("filetype.navigator",configuration,FileTypeConfig.class).run();
		new DBCacher<MobileFeatureConfig>("mobilefeature.navigator",configuration,MobileFeatureConfig.class).run();
		new DBCacher<DesktopFeatureConfig>("desktopfeature.navigator",configuration,DesktopFeatureConfig.class).run();
	}

	public static CONFIGURATION_TYPE getConfigurationType() {
		return configurationType;
	}

	/**
	 * Method to set the database reconnect configuration after a restart of the database
	 * @throws Exception
	 */
	public static synchronized void reconnectToDB() throws Exception {
		// Looks up the data source again using the current jndiResource and schema. Objects
		// already in the cache were built from the previous configuration object and are not
		// removed here. This method takes the same class lock that initialize holds.
		try {
			final InitialContext initialContext = new InitialContext();
			dataSource = (DataSource)initialContext.lookup(jndiResource);
		} catch (NameNotFoundException nme) {
			// Fall back to the java:comp/env based JNDI name
			jndiResource = "java:comp/env/jdbc/CIWEBDS";
			final InitialContext initialContext = new InitialContext();
			dataSource = (DataSource) initialContext.lookup(jndiResource);
		}

		final String schemaPrefixPlusTableName = schema+"."+"CONFIGURATION";
		final AbstractConfiguration newConfiguration = new DatabaseConfiguration(dataSource, schemaPrefixPlusTableName, "ID", "ATTRIBUTES");

		newConfiguration.setListDelimiter(LIST_DELIMITER);
		configuration = newConfiguration;
	}

	/**
	 * Translate ID format to GUID format. 
	 * ID format: 32 digit without separator
	 * GUID format: 32 digit with separator in form of 8-4-4-4-12
	 * @param id
	 * 		ID format, 32 digit without separator
	 * @return
	 * 		GUID format, 32 digit with separator in form of 8-4-4-4-12
	 * @throws Exception
	 */
	public static String idToGuid(String id) throws Exception {
		// Only the length is checked; the characters themselves are not. A null id throws
		// NullPointerException. For example, "0123456789ABCDEF0123456789ABCDEF" becomes
		// "{01234567-89ab-cdef-0123-456789abcdef}", which is 38 characters.
		StringBuilder guid = new StringBuilder();
		if (id.length() == 32) {
			guid.append("{").append(id.substring(0,8)).append("-").append(id.substring(8,12));
			guid.append("-").append(id.substring(12,16)).append("-").append(id.substring(16,20));
			guid.append("-").append(id.substring(20,32)).append("}");
			return guid.toString().toLowerCase();
		} else {
			throw new Exception("Compressed GUID format is invalid: "+id);
		}

	}


	/**
	 * Translate GUID format to ID format.
	 * ID format: 32 digit without separator
	 * GUID format: 32 digit with separator in form of 8-4-4-4-12
	 * @param guid
	 * 		GUID format, 32 digit with separator in form of 8-4-4-4-12, enclosed in {}
	 * @return
	 * 		ID format, 32 digit without separator
	 * @throws Exception
	 */
	public static String guidToId(String guid) throws Exception {
		// Takes the characters between the fixed positions 0, 9, 14, 19, 24 and 37. The characters
		// at those positions are dropped without being checked as braces or dashes. For example,
		// "{01234567-89AB-CDEF-0123-456789ABCDEF}" becomes "0123456789abcdef0123456789abcdef".
		StringBuilder id = new StringBuilder();
		if (guid.length() == 38) {
			id.append(guid.substring(1,9)).append(guid.substring(10,14)).append(guid.substring(15,19));
			id.append(guid.substring(20,24)).append(guid.substring(25,37));
			return id.toString().toLowerCase();
		} else {
			throw new Exception("GUID format is invalid: "+guid);
		}
	}

	/**
	 * @param applicationId
	 * 		Application ID. If Application ID is not provided "navigator" will be used.
	 * @return
	 * 		an ApplicationConfig object
	 */
	public static ApplicationConfig getApplicationConfig(String applicationId) throws ConfigurationException, MissingValueException {
		// A null or empty id falls back to "navigator". All the app-scoped getters below depend on
		// this.
		applicationId = (applicationId == null || applicationId.length() == 0) ? APPLICATION_NAME : applicationId;
		return getConfiguration(ApplicationConfig.class, null, applicationId);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param desktopId
	 * 		Desktop ID. If desktopId is not provided then default desktop will be used.
	 * @return
	 * 		a DesktopConfig object
	 */
	public static DesktopConfig getDesktopConfig(final String applicationId, String desktopId) throws ConfigurationException, MissingValueException {
		// The settings are fetched first. This uses the one-argument overload, which drops an
		// empty settings object from the cache.
		final SettingsConfig settingsConfig = getSettingsConfig(applicationId);

		desktopId = (desktopId != null) ? desktopId : null;
		// A missing desktop id is resolved with a null request. The default desktop is therefore
		// always taken from the "navigator" application, whatever applicationId is.
		desktopId = (desktopId != null && desktopId.length() != 0) ? desktopId : getDefaultDesktopName(null);
		final DesktopConfig desktopConfig = getConfiguration(DesktopConfig.class, applicationId, desktopId);

		// Determines if the user id field in the password challenge response dialog should have autocomplete disabled
		if (desktopConfig != null && ! desktopConfig.isEmpty()) {
			desktopConfig.setDisableAutocomplete(settingsConfig.getDisableAutocomplete());
			// cultural collation is taken from the settings config
			desktopConfig.setCulturalCollation(settingsConfig.getCulturalCollation());
		}
		return desktopConfig;
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @return
	 * 		a ViewOneConfig object
	 */
	public static ViewOneConfig getViewOneConfig(final String applicationId) throws ConfigurationException, MissingValueException {
		return getViewOneConfig(applicationId, "default");
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		ViewOne ID.
	 * @return
	 * 		a ViewOneConfig object
	 */
	public static ViewOneConfig getViewOneConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		return getConfiguration(ViewOneConfig.class, applicationId, id);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @return
	 * 		a FilenetConfig object
	 */
	public static FilenetConfig getFilenetConfig(final String applicationId) throws ConfigurationException, MissingValueException {
		return getFilenetConfig(applicationId,"default");
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		Filenet ID.
	 * @return
	 * 		a FilenetConfig object
	 */
	public static FilenetConfig getFilenetConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		return getConfiguration(FilenetConfig.class, applicationId, id);
	}

	/**
	 * @param applicationId
	 * 		Application ID. If Application ID is not provided "navigator" will be used.
	 * @param id
	 * 		Access ID.
	 * @return
	 * 		a DesktopAccessConfig object
	 */
	public static DesktopAccessConfig getDesktopAccessConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// Most getters use the application's object id as the prefix, so their keys are scoped to
		// that application. The ViewOne, Filenet, Sync, Settings and two-argument Desktop getters
		// pass applicationId as it is, without defaulting it.
		return getConfiguration(DesktopAccessConfig.class,appConfig.getObjectId(),id);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @return
	 * 		a SyncConfig object
	 */
	public static SyncConfig getSyncConfig(final String applicationId) throws ConfigurationException, MissingValueException {
		return getConfiguration(SyncConfig.class, applicationId, "default");
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param ignoreCache
	 * 		optional. A boolean to indicate whether ignore cache. Default is false
	 * @return
	 * 		a SettingsConfig object
	 */
	public static SettingsConfig getSettingsConfig(final String applicationId, final boolean... ignoreCache) throws ConfigurationException, MissingValueException {
		return getSettingsConfig(applicationId, "default", ignoreCache);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		Setting ID.
	 * @param ignoreCache
	 * 		optional. A boolean to indicate whether ignore cache. Default is false
	 * @return
	 * 		a SettingsConfig object
	 */
	public static SettingsConfig getSettingsConfig(final String applicationId, final String id, final boolean... ignoreCache) throws ConfigurationException, MissingValueException {
		return getConfiguration(SettingsConfig.class, applicationId, id, ignoreCache);
	}
	
	
	/**
     * @param applicationId
     *             Application ID.
     * @return
     *             a SettingsConfig object, removed from the cache if empty
     */
    public static SettingsConfig getSettingsConfig(final String applicationId) throws ConfigurationException, MissingValueException {
        // This call resolves to the non-varargs (String, String) overload below, not to the
        // varargs one.
        final SettingsConfig settingsConfig = getSettingsConfig(applicationId, "default");
        // An empty settings object is removed from the cache, so the next call reads the store
        // again.
        if ( settingsConfig.isEmpty() ) {
            removeConfigurationFromCache(settingsConfig);
        }
        return settingsConfig;
    }

    /**
     * @param applicationId
     *             Application ID.
     * @param id
     *             the settings object ID
     * @return
     *             a SettingsConfig object
     */
    public static SettingsConfig getSettingsConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
        return getConfiguration(SettingsConfig.class, applicationId, id );
    }
    

	/**
	 * @param applicationId
	 * 		Application ID. If Application ID is not provided "navigator" will be used.
	 * @param interfaceTextId
	 * 		InterfaceText ID.
	 * @return
	 * 		a InterfaceTextConfig object
	 */
	public static InterfaceTextConfig getInterfaceTextConfig(final String applicationId, final String interfaceTextId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(InterfaceTextConfig.class, appConfig.getObjectId(), interfaceTextId);
	}

	/**
	 * @param applicationId
	 * 		Application ID. If Application ID is not provided "navigator" will be used.
	 * @param interfaceTextId
	 * 		InterfaceText ID.
	 * @return
	 * 		a InterfaceTextLocaleConfig object
	 */
	public static InterfaceTextLocaleConfig getInterfaceTextLocaleConfig(final String applicationId, final String interfaceTextId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(InterfaceTextLocaleConfig.class, appConfig.getObjectId(), interfaceTextId);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param viewerId
	 * 		viewer ID. If viewerId is not provided "default" will be used.
	 * @return
	 * 		a ViewerConfig object
	 */
	public static ViewerConfig getViewerConfig(final String applicationId, String viewerId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		viewerId = (viewerId != null && viewerId.length() != 0) ? viewerId : "default";
		return getConfiguration(ViewerConfig.class, appConfig.getObjectId(), viewerId);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param viewerDefId
	 * 		viewerDef ID.
	 * @return
	 * 		a ViewerDefConfig object
	 */
	public static ViewerDefConfig getViewerDefConfig(final String applicationId, final String viewerDefId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(ViewerDefConfig.class, appConfig.getObjectId(), viewerDefId);
	}
	
	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param viewerMappingId
	 * 		viewerMapping ID.
	 * @return
	 * 		a ViewerMappingConfig object
	 */
	public static ViewerMappingConfig getViewerMappingConfig(final String applicationId, final String viewerMappingId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(ViewerMappingConfig.class, appConfig.getObjectId(), viewerMappingId);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		locale ID.
	 * @return
	 * 		a LocaleConfig object
	 */
	public static LocaleConfig getLocaleConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(LocaleConfig.class, appConfig.getObjectId(), id );
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		idLabel ID.
	 * @return
	 * 		an IdLabelConfig object
	 */
	public static IdLabelConfig getIdLabelConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(IdLabelConfig.class, appConfig.getObjectId(), id );
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		userGroup ID.
	 * @return
	 * 		a UserGroupConfig object
	 */
	public static UserGroupConfig getUserGroupConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(UserGroupConfig.class, appConfig.getObjectId(), id );
	}

	/**
	 * @param iconId
	 * 		iconId ID. If iconId is not provided "default" will be used.
	 * @return
	 * 		a default IconConfig object of "navigator" application.
	 */
	public static IconConfig getDefaultIconConfig(String iconId) throws ConfigurationException, MissingValueException {
		iconId = (iconId != null && iconId.length() != 0) ? iconId : "default";
		return getDefaultConfiguration(IconConfig.class, APPLICATION_NAME, iconId);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param iconId
	 * 		iconId ID. If iconId is not provided "default" will be used.
	 * @return
	 * 		a IconConfig object
	 */
	public static IconConfig getIconConfig(final String applicationId, String iconId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		iconId = (iconId != null && iconId.length() != 0) ? iconId : "default";
		return getConfiguration(IconConfig.class, appConfig.getObjectId(), iconId );
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param fileType
	 * 		FileType ID.
	 * @return
	 * 		a FileTypeConfig object
	 */
	public static FileTypeConfig getFileTypeConfig(final String applicationId, final String fileType) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(FileTypeConfig.class, appConfig.getObjectId(), fileType );
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		PropertyMapping objectId
	 * @return
	 * 		a PropertyMappingConfig object
	 */
	public static PropertyMappingConfig getPropertyMappingConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(PropertyMappingConfig.class, appConfig.getObjectId(), id);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		objectId
	 * @return
	 * 		a mobileFeatureConfig object
	 */
	public static MobileFeatureConfig getMobileFeatureConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(MobileFeatureConfig.class, appConfig.getObjectId(), id);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		objectId
	 * @return
	 * 		a DesktopFeatureConfig object
	 */
	public static DesktopFeatureConfig getDesktopFeatureConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(DesktopFeatureConfig.class, appConfig.getObjectId(), id);
	}

	/**
	 * Get officeCustomCommand configuration.
	 *
	 * @param applicationId
	 *            the application ID.
	 * @param id
	 *            the officeCustomCommand ID.
	 * @return an OfficeCustomCommandConfig object.
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 */
	public static OfficeCustomCommandConfig getOfficeCustomCommandConfig(
			final String applicationId, final String id)
			throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(OfficeCustomCommandConfig.class,
				appConfig.getObjectId(), id);
	}

	/**
	 * Get userActionMacro configuration.
	 *
	 * @param applicationId
	 *            the application ID.
	 * @param userAction
	 *            the userActionMacro ID.
	 * @return an UserActionMacroConfig object.
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 */
	public static UserActionMacroConfig getUserActionMacroConfig(
			final String applicationId, final String userAction)
			throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(UserActionMacroConfig.class,
				appConfig.getObjectId(), userAction);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param iconId
	 * 		iconId ID. If iconId is not provided "default" will be used.
	 * @return
	 * 		a IconStatus object
	 */
	public static IconStatusConfig getIconStatusConfig(final String applicationId, String iconId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		iconId = (iconId != null && iconId.length() != 0) ? iconId : "default";
		return getConfiguration(IconStatusConfig.class, appConfig.getObjectId(), iconId);
	}
	
	/** 
	 * @param applicationId application ID
	 * @param repositoryId repository ID
	 * @return repository config
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 */
	public static RepositoryConfig getRepositoryConfig(final String applicationId, String repositoryId) throws ConfigurationException, MissingValueException {
		// Every occurrence of "_CIWEBADMIN" is removed. For example, "repo1_CIWEBADMIN" becomes
		// "repo1".
		if(repositoryId !=null && repositoryId.contains("_CIWEBADMIN")) {//Clean repository prefix from admin mode
			repositoryId=repositoryId.replace("_CIWEBADMIN", "");
		}
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repositoryId);
	}

	/**
	 * @param applicationId application ID
	 * @param serverId server ID
	 * @return
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 */
	public static ServerConfig getServerConfig(final String applicationId, final String serverId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(ServerConfig.class, appConfig.getObjectId(), serverId);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param menuId
	 * 		objectId
	 * @return
	 * 		a MenuConfig object
	 */
	public static MenuConfig getMenuConfig(final String applicationId, final String menuId, final boolean... ignoreCache) throws ConfigurationException, MissingValueException {
		boolean doIgnoreCache = false;
		if (null != ignoreCache && ignoreCache.length > 0) {
			doIgnoreCache = ignoreCache[0];
		}
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(MenuConfig.class, appConfig.getObjectId(), menuId, doIgnoreCache);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param menuTypeId
	 * 		objectId
	 * @return
	 * 		a MenuTypeConfig object
	 */
	public static MenuTypeConfig getMenuTypeConfig(final String applicationId, final String menuTypeId, final boolean... ignoreCache) throws ConfigurationException, MissingValueException {
		boolean doIgnoreCache = false;
		if (null != ignoreCache && ignoreCache.length > 0) {
			doIgnoreCache = ignoreCache[0];
		}
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(MenuTypeConfig.class, appConfig.getObjectId(), menuTypeId, doIgnoreCache);
	}


	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param pluginId
	 * 		objectId
	 * @return
	 * 		a PluginConfig object
	 */
	public static PluginConfig getPluginConfig(final String applicationId, final String pluginId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(PluginConfig.class, appConfig.getObjectId(), pluginId);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param themeId
	 * 		objectId
	 * @return
	 * 		a ThemeConfig object
	 */
	public static ThemeConfig getThemeConfig(final String applicationId, final String themeId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(ThemeConfig.class, appConfig.getObjectId(), themeId);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param redactionReasonId
	 * 		RedactionReason ID.
	 * @return
	 * 		a RedactionReasonConfig object
	 */
	public static RedactionReasonConfig getRedactionReasonConfig(final String applicationId, final String redactionReasonId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(RedactionReasonConfig.class, appConfig.getObjectId(), redactionReasonId );
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param redactionReasonId
	 * 		RedactionReason ID.
	 * @param dcAppName
	 * 		the dcApp name
	 * @return
	 * 		a RedactionReasonUsageConfig object
	 */
	public static RedactionReasonUsageConfig getRedactionReasonUsageConfig(final String applicationId, final String redactionReasonId, final String dcAppName) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(RedactionReasonUsageConfig.class, appConfig.getObjectId(), RedactionReasonUsageConfig.createObjectId(redactionReasonId, dcAppName));
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		The id of the favorite in objectId format.
	 * @return
	 * 		a FavoriteConfig object
	 */
	public static FavoriteConfig getFavoriteConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// skipUserObjectCaching is passed as ignoreCache. With its default of true, these
		// user-owned objects are always built fresh and never cached. The same applies to sync
		// items, users and recent entries.
		return getConfiguration(FavoriteConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		The id of the favorite in objectId format.
	 * @param ignoreCache
	 * 		Ignore the cache.
	 * @return
	 * 		a FavoriteConfig object
	 */
	public static FavoriteConfig getFavoriteConfig(final String applicationId, final String id, final boolean ignoreCache) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(FavoriteConfig.class, appConfig.getObjectId(), id, ignoreCache);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		The id of the sync item in objectId format.
	 * @return
	 * 		a SyncItemConfig object
	 */
	public static SyncItemConfig getSyncItemConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(SyncItemConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		The id of the sync item in objectId format.
	 * @param ignoreCache
	 * 		Ignore the cache.
	 * @return
	 * 		a SyncItemConfig object
	 */
	public static SyncItemConfig getSyncItemConfig(final String applicationId, final String id, final boolean ignoreCache) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(SyncItemConfig.class, appConfig.getObjectId(), id, ignoreCache);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param userId
	 * 		The userid used by Navigator, usually some kind of short name.
	 * @return
	 * 		a UserConfig object
	 */
	public static UserConfig getUserConfig(final String applicationId, final String userId) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// The userid is kept in lower case, so the key is always built from the lower case form
		return getConfiguration(UserConfig.class, appConfig.getObjectId(), userId.toLowerCase(), skipUserObjectCaching);
	}

	/**
     * @param request
     *       current http request
     * @return
     *       UserConfig object of the current desktop user, or null
     */
    public static UserConfig getUserConfig(final HttpServletRequest request) {
        UserConfig userConfig = null;
        final String sessionUserid = Util.getDesktopUserId(request);
        if ( sessionUserid != null && sessionUserid.length() > 0 ) {
            // If the application is not found this returns null. The NullPointerException that
            // follows is caught below, and the method then returns null.
            final ApplicationConfig appConfig = getApplicationConfig(request, APPLICATION_NAME);
			try {
				userConfig = getConfiguration(UserConfig.class, appConfig.getObjectId(), sessionUserid.toLowerCase(), skipUserObjectCaching);
			} catch (Exception exc) {
				// Lookup failures are logged only when debug logging is on. In every case the
				// result is null.
				if ( Logger.isDebugLogged() ) {
					// No user config for given user id, return null.
					Logger.logError(Config.class, "getUserConfig", request,
							exc);
				}
			}
        }
        return userConfig;
    }
    
    /**
     * Get the oauth token map of the current user.
     * @param request
     * @return Map<String, OAuthTokenConfig> the token map, or null if there is no user config
     */
    public static Map<String, OAuthTokenConfig> getOAuthTokenMap(final HttpServletRequest request){
	final UserConfig userConfig = getUserConfig(request);
	return userConfig != null ? userConfig.getOAuthTokenMap() : null;
    }

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param userId
	 * 		User ID.
	 * @param pluginId
	 * 		Plugin ID.
	 * @param key
	 * 		Key. If the plugin does not use keys, pass in an empty string.
	 * @return
	 * 		a PluginUserConfig object
	 */
	public static PluginUserConfig getPluginUserConfig(final String applicationId, final String userId, final String pluginId, final String key) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// Example: user "User1", plugin "MyPlugin" and key "" give the id "user1.MyPlugin.". An
		// empty key keeps the trailing dot.
		return getConfiguration(PluginUserConfig.class, appConfig.getObjectId(), userId.toLowerCase() + "." + pluginId + "." + key );
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param repositoryId
	 * 		Repository ID.
	 * @return
	 * 		a ODLogin object
	 */
	public static ODLoginConfig getODLoginConfig(final String applicationId,
			final String repositoryId) throws ConfigurationException,
			MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// This is built directly each time, so it never goes through the cache and is never
		// cloned.
		return new ODLoginConfig(Config.getConfiguration(),
				appConfig.getObjectId(), repositoryId);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		RecentSearch ID.
	 * @return
	 * 		a RecentSearchConfig object
	 */
	public static RecentSearchConfig getRecentSearchConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(RecentSearchConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		RecentItem ID.
	 * @return
	 * 		a RecentItemConfig object
	 */
	public static RecentItemConfig getRecentItemConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(RecentItemConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param id
	 * 		RecentTeamspace ID.
	 * @return
	 * 		a RecentTeamspaceConfig object
	 */
	public static RecentTeamspaceConfig getRecentTeamspaceConfig(final String applicationId, final String id) throws ConfigurationException, MissingValueException {
		final ApplicationConfig appConfig = getApplicationConfig(applicationId);
		return getConfiguration(RecentTeamspaceConfig.class, appConfig.getObjectId(), id, skipUserObjectCaching);
	}

	/**
	 * @param applicationId
	 * 		Application ID.
	 * @param roleId
	 * 		Role ID.
	 * @return
	 * 		a AccessRoleConfig object
	 */
	public static AccessRoleConfig getAccessRoleConfig(String applicationId, String roleId) throws ConfigurationException, MissingValueException {
		ApplicationConfig appConfig = getApplicationConfig(applicationId);
		// Role ids are lowercased, so lookups do not depend on case. A null roleId throws
		// NullPointerException.
		return getConfiguration(AccessRoleConfig.class, appConfig.getObjectId(), roleId.toLowerCase());
	}

	/**
	 * @param request
	 * 		An HttpServletRequest object from the current operation. Uses the "application" parameter.
	 * @return
	 * 		an ApplicationConfig object. If not found then return null with an error message logged. 
	 */
	public static ApplicationConfig getApplicationConfig(HttpServletRequest request) {
		return getApplicationConfig(request, null);
	}

	/**
	 * Call this getApplicationConfig method to provide a default application name value if no application name parameter exists in the request
	 * 
	 * @param request
	 * 		An HttpServletRequest object from the current operation. Uses the "application" parameter.
	 * @param defaultAppName
	 * (NULLABLE)
	 * 		(null accepted) Uses this if no application name exists in the request.
	 * @return
	 * 		an ApplicationConfig object. If not found then return null with an error message logged. 
	 */
	public static ApplicationConfig getApplicationConfig(HttpServletRequest request, String defaultAppName) {
		// A missing parameter with no default passes null on, and getApplicationConfig(String)
		// then falls back to "navigator" anyway.
		String appName = request.getParameter("application");
		if ((appName == null || appName.length() == 0) && defaultAppName != null) {
			appName = defaultAppName;
		}

		ApplicationConfig appConfig = null;
		try {
			appConfig = getApplicationConfig(appName);
		} catch (Throwable configExc) {
			AdminLogger.logError(Config.class, "getApplicationConfig", "Application not found, Name = " + appName, configExc);
		}
		return appConfig;
	}

	/**
	 * @param request
	 * 		An HttpServletRequest object from the current operation. Uses the "application" and "desktop" parameters.
	 * @return
	 * 		a DesktopConfig object. If not found then return null with an error message logged. 
	 */
	public static DesktopConfig getDesktopConfig(HttpServletRequest request) {
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		DesktopConfig desktopConfig = null;
		try {
			// Only a missing parameter is replaced here. An empty one is passed on and resolved to
			// the default in getDesktopConfig.
			desktopName = (desktopName != null) ? desktopName : getDefaultDesktopName(request);
			ApplicationConfig appConfig = getApplicationConfig(appName);
			desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);
		} catch (Throwable configExc) {
			AdminLogger.logError(Config.class, "getDesktopConfig", "desktop not found, desktopName = " + desktopName, configExc);
		}
		return desktopConfig;
	}

	/**
	 * @param request
	 * 		An HttpServletRequest object from the current operation. Uses the "application" and "repositoryId" parameters.
	 * @return
	 * 		a RepositoryConfig object. If not found then return null with an error message logged. 
	 */
	public static RepositoryConfig getRepositoryConfig(HttpServletRequest request) {
		String appName = request.getParameter("application");
		// A request attribute takes precedence over the request parameter of the same name.
		String repositoryId = (String)request.getAttribute("repositoryId");
		if (repositoryId == null) {
			repositoryId = request.getParameter("repositoryId");
		}
		if(repositoryId !=null && repositoryId.contains("_CIWEBADMIN")) {//Clean repository prefix from admin mode
			repositoryId=repositoryId.replace("_CIWEBADMIN", "");
		}
		RepositoryConfig repository = null;
		try {
			ApplicationConfig appConfig = getApplicationConfig(appName);
			repository = getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repositoryId);
		} catch (Throwable configExc) {
			AdminLogger.logError(Config.class, "getRepository", "repository not found, repository = " + repositoryId, configExc);
		}
		return repository;
	}

	/**
	 * @param request
	 * 		An HttpServletRequest object from the current operation. Uses the "application", "desktop" and "repositoryId"/"server" parameters.
	 * @param repositoryId
	 * 		The repository ID. If null, the "repositoryId" request parameter is used.
	 * @return
	 * 		a RepositoryConfig object. If not found then return null with an error message logged. 
	 */
	public static RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId) {
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		if (repositoryId == null) {
			repositoryId = request.getParameter("repositoryId");
		}
		if(repositoryId !=null && repositoryId.contains("_CIWEBADMIN")) {//Clean repository prefix from admin mode
			repositoryId=repositoryId.replace("_CIWEBADMIN", "");
		}
		final String serverName = request.getParameter("server");
		RepositoryConfig repositoryConfig = null;
		try {
			ApplicationConfig appConfig = getApplicationConfig(appName);
			DesktopConfig desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);
			if (repositoryId != null && repositoryId.length() > 0) {
				repositoryConfig = getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repositoryId);
			}
			
			// When the id gives no configuration, the desktop's repositories are matched against
			// the server parameter, by server name or by display name. The match is then fetched
			// again by its object id so that it goes through the cache.
			if (repositoryConfig == null && serverName != null && serverName.length() > 0) {
				for (RepositoryConfig repository : desktopConfig.getRepositoryList()) {
					if (repository.getServerName().equals(serverName) || repository.getName().equals(serverName)) {
						// could be either server name or display name, in either case we need to get the config again
						repositoryConfig = getConfiguration(RepositoryConfig.class, appConfig.getObjectId(), repository.getObjectId());break;
					}
				}
			}
		} catch (Throwable configExc) {
			AdminLogger.logError(Config.class, "getRepository", "repository not found, repository = " + repositoryId, configExc);
		}
		return repositoryConfig;
	}
	
	/**
	 * Unlike the getter above, the id is used as it is, with any "_CIWEBADMIN" text kept. Any
	 * failure gives false.
	 */
	public static boolean hasRepositoryConfigUsingIdOrServerName(HttpServletRequest request, String repositoryId) {
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		if (repositoryId == null) {
			repositoryId = request.getParameter("repositoryId");
		}
		try {
			ApplicationConfig appConfig = getApplicationConfig(appName);
			DesktopConfig desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);
			return desktopConfig.hasRepository(repositoryId);
		} catch (Throwable configExc) {
			return false;
		}
	}
	
	/**
	 * @param request
	 * 		An HttpServletRequest object from the current operation. Uses the "application", "desktop" and "repositoryId"/"server" parameters.
	 * @return
	 * 		a RepositoryConfig object. If not found then return null with an error message logged. 
	 */
	public static RepositoryConfig getRepositoryConfigUsingIdOrServerName(HttpServletRequest request) {
		return getRepositoryConfigUsingIdOrServerName(request, null);
	}

	/**
	 * @param request
	 * 		An HttpServletRequest object from the current operation. Uses the "application", "desktop" and "repositoryId" parameters.
	 * @return
	 * 		a ServerConfig object. If not found then return null with an error message logged. 
	 */
	public static ServerConfig getServerConfig(HttpServletRequest request) {
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		String repositoryId = request.getParameter("repositoryId");
		RepositoryConfig repository = null;
		try {
			ApplicationConfig appConfig = getApplicationConfig(appName);
			DesktopConfig desktopConfig = getDesktopConfig(appConfig.getObjectId(), desktopName);
			repository = desktopConfig.getRepository(repositoryId);
			// The server is chosen by the repository's type. Returns null if the repository or
			// desktop is not found.
			return desktopConfig.getServer(repository.getType());
		} catch (Throwable configExc) {
			AdminLogger.logError(Config.class, "getServerConfig", "server not found, type = " + repositoryId, configExc);
		}
		return null;
	}


	/**
	 * Any lookup before initialize has set configuration fails here.
	 */
	static boolean checkConfiguration() throws ConfigurationException {
		if (configuration == null) {
			ConfigurationException e = new ConfigurationException("Configuration object missing. Call Config's initialize method first before other method");
			throw e;
		}
		return true;
	}

	/**
	 * Null and empty values are both treated as missing.
	 */
	static boolean checkValue(String value, String message) throws MissingValueException {
		if (value == null || value.length() == 0) {
			MissingValueException e = new MissingValueException(message);
			throw e;
		}
		return true;
	}

	/**
	 * Removes a given configuration object from the cache. Needs to be called when the cached object
	 * is being updated to avoid using of the outdated one.
	 * 
	 * @param config
	 * 			the configuration object to remove
	 * @return
	 * 			true if object was found in the cache and successfully removed. false otherwise.
	 */
	public static synchronized boolean removeConfigurationFromCache(ConfigurationObject config) {
		// The key is rebuilt from the object's own source, class, prefix and id. It matches only
		// if the object was fetched with those same values. Objects fetched with ignoreCache were
		// never added, so this returns false for them.
		final String key = getObjectKey((AbstractConfiguration)config.getConfigurationObject(), config.getClass(), config.getIdPrefix(), config.getObjectId());
		return Cache.getInstance().remove(key);
	}

	/**
	 * Order matters here. First the configuration must be initialized and the id must be
	 * non-empty. Then the cache is read unless ignored. On a miss the object is built and cached,
	 * but only when the cache is in use. Cached results may then be cloned.
	 */
	private static <T extends ConfigurationObject> T _getConfiguration(AbstractConfiguration configSrc, Class<T> ConfigClass, String idPrefix, String id, boolean... ignoreCache) throws ConfigurationException, MissingValueException {
		// This tests the main configuration even when configSrc is the default source. Default
		// lookups therefore also need initialize to have set the main configuration.
		Config.checkConfiguration();
		// A null or empty id fails with MissingValueException before the cache or the source is
		// touched.
		Config.checkValue(id, "Id can not be null or empty string");

		boolean doIgnoreCache = false;
		// Only the first flag of the varargs is read. No flag, or a null array, means the cache is
		// used.
		if (null != ignoreCache && ignoreCache.length > 0) {
			doIgnoreCache = ignoreCache[0];
		}

		final String key = getObjectKey(configSrc, ConfigClass, idPrefix, id);

		T config = null;
		if (!doIgnoreCache) {
			// If ignoreCache flag is false, then get object from cache. 
			// Otherwise, always create a new object
			config = (T)Cache.getInstance().get(key);
		} 
		// Two threads that miss at the same time can both build an object and both add it. Nothing
		// here serializes the lookup and the add.
		if ( config == null ) {
			try {
				// Every class fetched through this path needs a public constructor taking
				// (Configuration, String, String). getConstructor finds only public ones, so a
				// missing one surfaces as a ConfigurationException.
				Constructor<T> constructor = ConfigClass.getConstructor( Configuration.class, String.class, String.class);
				// The lock covers only the construction call, not the cache read or add around it.
				synchronized (constructor) {
					config = constructor.newInstance(configSrc, idPrefix, id);
				}
			} catch (Exception e) {
				// Any reflection failure is wrapped in a ConfigurationException and logged, and
				// this includes an exception thrown by the constructor itself. Such an exception
				// arrives wrapped in an InvocationTargetException.
				ConfigurationException ce = new ConfigurationException(e);
				AdminLogger.logError(Config.class, "getConfiguration", (HttpSession)null, e.getMessage());
				throw ce;
			}
			// With ignoreCache the new object is never stored, so a later cached lookup still
			// returns any older entry.
			if (!doIgnoreCache) {
				Cache.getInstance().add(key, config);
			}
		}

		// A clone is made only for objects that come through the cache path and ask for copies.
		// With ignoreCache, the freshly built object is returned as it is.
		if (!doIgnoreCache && config != null && config.returnCopyFromCache()) {
			try {
				// clone the object before return
				config = (T)config.clone();
			} catch (Exception e) {
			}
		}
		return config;
	}

	/**
	 * Builds the cache key from the source, the class name, the optional prefix and the id. For
	 * example, IconConfig read from the default source with prefix "navigator" and id "default"
	 * gives "default.com.ibm.ecm.configuration.IconConfig.navigator.default". ApplicationConfig
	 * with a null prefix and id "navigator" gives
	 * "com.ibm.ecm.configuration.ApplicationConfig.navigator". Lookups, adds and removals must all
	 * build keys the same way, or entries are missed.
	 */
	protected static <T extends ConfigurationObject> String getObjectKey(AbstractConfiguration configSrc, Class<T> ConfigClass, String idPrefix, String id) {
		// differentiate between default and requested configs
		final String key = (configSrc != null && configSrc == defaultConfiguration ? "default." : "") + 
				ConfigClass.getName() + "." + ( (idPrefix != null && idPrefix.length() != 0) ? (idPrefix + ".") : "" ) + id;
		return key;
	}

	public static <T extends ConfigurationObject> T getDefaultConfiguration(Class<T> ConfigClass, String idPrefix, String id, boolean... ignoreCache) throws ConfigurationException, MissingValueException {
		return _getConfiguration(defaultConfiguration, ConfigClass, idPrefix, id, ignoreCache);
	}

	/**
	 * This and getDefaultConfiguration cache under separate keys, so the same class and id can be
	 * held once for each source.
	 */
	public static <T extends ConfigurationObject> T getConfiguration(Class<T> ConfigClass, String idPrefix, String id, boolean... ignoreCache) throws ConfigurationException, MissingValueException {
		return _getConfiguration(configuration, ConfigClass, idPrefix, id, ignoreCache);
	}

	/**
	 * Returns null until initialize has created the configuration.
	 */
	public static final AbstractConfiguration getConfiguration() {
		return configuration;		
	}

	public static final AbstractConfiguration getDefaultConfiguration() {
		return defaultConfiguration;		
	}

	//see if we can get the JDBC version
	public static String getJDBCVersion() {
		// Returns an empty string when there is no data source, as in properties mode, or when the
		// metadata query fails.
		String jdbcDriverInfo = "";
		if (dataSource != null) {
			try (Connection conn = dataSource.getConnection()) {
				if (conn != null) {
					DatabaseMetaData dmd = conn.getMetaData();
					if (dmd != null) {
						jdbcDriverInfo = dmd.getDriverName() + " " + dmd.getDriverVersion();
					}
				}
			} catch (SQLException e) {
				AdminLogger.logError(Config.class,"getJDBCVersion", (HttpSession)null, e.getMessage());
			}
		}
		return jdbcDriverInfo;
	}

	public static String getDatabseName() {
		String dataBaseName = "";
		if (dataSource != null) {
			try (Connection conn = dataSource.getConnection()) {
				if (conn != null) {
					DatabaseMetaData dmd = conn.getMetaData();
					if (dmd != null) {
						// Uses the first schema row, or the first catalog row if getSchemas
						// returns null. That row need not be the schema used by the CONFIGURATION
						// table.
						ResultSet rs = dmd.getSchemas();
						if (rs == null) {
							rs = dmd.getCatalogs();
						}
						if (rs != null) {
							try {
								if (rs.next()) {
									dataBaseName = rs.getString(1);
								}
							} finally {
								rs.close();
							}
						}
					}
				}
			} catch (SQLException e) {
				AdminLogger.logError(Config.class,"getDatabaseName", (HttpSession)null, e.getMessage());
			}
		}
		return dataBaseName;
	}

	/**
	 * This sets the static schema as a side effect, which affects a later reconnectToDB. An empty
	 * or missing init parameter keeps the current value.
	 */
	public static String getDatabaseSchemaName(ServletContext servletContext) {
		String userDefinedSchema = servletContext.getInitParameter("schema");
		if (userDefinedSchema != null && userDefinedSchema.length() >0) {
			schema = userDefinedSchema;
		}
		return schema;
	}

	/**
	 * @param request
	 * (NULLABLE)
	 * 		Nullable. if this request object is null then we get the default...
	 * 
	 * A convenience for JSPs and Servlet Filters to get the default desktop name (not necessarily admin).
	 * @return
	 * 		the desktop name
	 */
	public static String getDefaultDesktopName(HttpServletRequest request) throws ConfigurationException, MissingValueException {
		String methodName = "getDefaultDesktopName";
		String appName = null;
		String desktopName = null;
		if(request != null ) {
			appName = request.getParameter("application");
			desktopName = request.getParameter("desktop");
		}
		appName = (appName != null && appName.length() != 0) ? appName : APPLICATION_NAME; 
		ApplicationConfig appConfig = Config.getApplicationConfig(appName);

		if(request!=null) {
			Logger.logDebug(Config.class,methodName, request, "DesktopName in Request: " +desktopName);
		}
		// The first desktop whose default flag is exactly "Yes", case-sensitive, wins. If none is
		// marked, "admin" is returned.
		if(desktopName == null || desktopName.length() == 0 ) {
			// No desktop name in the request, look for the desktop marked as default
			Collection<DesktopConfig> desktopConfigs = appConfig.getDesktopList();
			for (DesktopConfig desktopConfig : desktopConfigs) {
				if(desktopConfig.getDefault().equals("Yes")) {
					desktopName = desktopConfig.getObjectId();break;
				}
			}
			if(request!=null) {
				Logger.logDebug(Config.class,methodName, request, "Default DesktopName from configuration: " +desktopName);
			}
			if(desktopName == null || desktopName.length() == 0 ) {
				//If no desktopName can be found at this point we will try to return admin 
				if(request!=null) {
					Logger.logDebug(Config.class,methodName, request, "No Default DesktopName found: " + desktopName + " So setting it to admin");
				}
				desktopName = "admin";
			}
		}
		if(request!=null) {
			Logger.logDebug(Config.class,methodName, request, "Default DesktopName returning: " +desktopName);
		}
		return desktopName;
	}

	/**
	 * The array is returned and stored by reference, so changes made by a caller are seen by all
	 * later callers.
	 */
	public static byte[] getSessionKey() {
		return sessionKey;
	}

	public static void setSessionKey(byte[] theSessionKey) {
		Config.sessionKey = theSessionKey;
	}
}
