/*
 * Reads audit settings from JVM system properties, selects the request action paths to audit,
 * decides per request whether a configuration-related action should be logged, and appends audit
 * messages to rotating files. initialize must run first: it sets enableAudit, resolves the log
 * folder and rotation limits, and fills allowAuditActions from the event and per-category lists.
 * shouldBeLog then filters three admin paths further using the securityTopic and configuration
 * request parameters and the same stored settings. debug writes one message per call through a
 * java.util.logging FileHandler that it opens and closes each time. All state is static and shared
 * by every caller.
 */
package com.ibm.ecm.serviceability;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;

/**
 * Audit logging of configuration, authentication and authorization actions.
 * 
 **/
public class AuditLogger {

    /**
     * Audit records go through this JDK logger. initialize turns off its parent handlers, and
     * debug attaches and removes its own file handler on each call.
     */
    public static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(AuditLogger.class.getName());
    
    /**
     * Names of the system properties read by initialize. They are read with System.getProperty, so
     * they come from JVM -D options or setProperty calls, not from environment variables.
     */
    private static final String ENV_AuditLogEnable = "audit.enabled";
    private static final String ENV_AuditLogFile = "audit.folderpath";
    private static final String ENV_AuditLogFileSize = "audit.fileSize";
    private static final String ENV_AuditLogFileCount = "audit.fileCount";
    private static final String ENV_AuditEvents = "audit.events";
    private static final String ENV_AuditConfig = "audit.configs";
    
    /**
     * Tokens recognized in audit.events, compared case-insensitively by initialize. "all" selects
     * all three event groups at once.
     */
    private static final String EVENT_CONFIGURATION = "configuration";
    private static final String EVENT_ALL = "all";
    private static final String EVENT_AUTHENTICATION = "authentication";
    private static final String EVENT_AUTHORIZATION = "authorization";
    
    /**
     * Tokens recognized in audit.configs, which narrow the configuration event group. Any other
     * token is ignored.
     */
    private static final String CONFIG_DESKTOP = "desktop";
    private static final String CONFIG_REPOSITORY = "repository";
    private static final String CONFIG_SETTINGS = "settings";
    private static final String CONFIG_SYNC = "sync";
    private static final String CONFIG_PLUGIN = "plugin";
    private static final String CONFIG_VIEWER = "viewer";
    private static final String CONFIG_MENUS = "menus";
    private static final String CONFIG_LABELS = "labels";
    private static final String CONFIG_THEMES = "themes";
    private static final String CONFIG_ICONS = "icons";
    private static final String CONFIG_SYSTEM = "system";
    
    /**
     * Rotation settings for the audit file handler: size limit per file in bytes (10 megabytes, as audit.fileSize "10") and number of files kept.
     */
    private static int limit = 10 * 1024 * 1024;
    private static int count = 5;
    /**
     * Stays empty until initialize resolves it. debug builds its file pattern from this value.
     */
    private static String auditLogDirectory = "";
    /**
     * Both default to "all", so when neither audit.events nor audit.configs is set, every listed
     * action is selected.
     */
    private static String eventsSetting = EVENT_ALL;
    private static String configSetting = EVENT_ALL;
    /**
     * Paths selected by initialize. This code only appends to the list and never clears it, so
     * each initialize call adds the selected paths again. A path can also appear twice:
     * "/admin/configuration" comes from both the configuration list and the authorization list.
     */
    public static List<String> allowAuditActions = new ArrayList<String>();
    
    /**
     * Paths for the configuration event when audit.configs is "all". Narrower audit.configs values
     * use the per-category lists below instead.
     */
    private static List<String> configAuditActions = Arrays.asList("/admin/configuration", "/admin/loadPlugin", "/admin/unloadPlugin", "/admin/rotateMasterKey", "/admin/rotateDataKey", 
    		"/admin/importExport", "/admin/uploadFile", "/admin/clearCache", "/admin/updateAdminDesktopData", "/admin/updateAdminSyncData",  
    		"/admin/updateAdminSettingsData", "/admin/p8/updateAdminRepositoryData", "/getActions", "/admin/getPluginDetails", "/admin/getAdminDesktopData", 
    		"/getTheme", "/admin/getAdminSyncData", "/admin/getAdminTreeData", "/admin/getAdminSettingsData",  
    		"/admin/getAdminMenuData", "/admin/cm/getAdminRepositoryData", "/admin/p8/getAdminRepositoryData", "/admin/cmis/getAdminRepositoryData", "/admin/tenantRegistration", 
    		"/admin/cm/addAddOn", "/admin/p8/addAddOn", "/admin/p8/domainAddon", "/getMenuTypes", "/getViewers",
    		"/getServers", "/getUILabels", "/getUIApplicationLabels", "/getIconMapping", "/pluginsInfo", 
    		"/plugin", "/pluginRepository", "/listLayoutConfig", "/Ping", "/user", 
    		"/oosverify", "/getCustomCertPwd", "/asperaVerify", "/sync/startSyncConsistencyChecker", "/sync/getSyncConsistencyCheckerProgress", 
    		"/sync/getSyncConfigurationParameters", "/sync/setSyncConfigurationParameters", "/cm/listServers", "/sync/startSyncDBCleaner", "/sync/getSyncDBCleanerProgress",
    		"/sync/getSyncServerNotifyURL", "/sync/updateSyncServerNotifyURL", "/sync/getSyncLogLevel", "/sync/updateSyncLogLevel");
    
    private static List<String> authenticationAuditActions = Arrays.asList("/logon", "/getDesktop", "/logoff", "/container/logon", "/container/logoff", 
    		"/od/logon", "/od/logoff", "/cm/logon", "/cm/logoff", "/p8/logon", "/p8/logoff", 
    		"/cmis/logon", "/cmis/logoff", "/box/logon", "/box/getOAuthToken", "/getRegionDesktop", 
    		"/oauth2", "/userConfirmation", "/getEditServiceToken");
    
    private static List<String> authorizationAuditActions = Arrays.asList("/admin/updateAdminAccessRolesData", "/admin/updateRedactionReasonData", 
    		"/getDesktopsAdminAccess", "/getDesktopAdminAccess", "/getDesktopAccess", 
    		"/admin/getAdminAccessRolesData", "/getRedactionReasons", "/p8/getRedactionPolicies", 
    		"/p8/getRoles", "/p8/addRedactionPolicy", "/p8/addRedactionRole", 
    		"/p8/updateRedactionRole", "/p8/updateRedactionPolicy", "/p8/deleteRedactionPolicy", 
    		"/admin/configuration");
    
    /**
     * Per-category lists merged by getConfigAuditActions. Each one includes
     * "/admin/configuration", so selecting any category adds that path, and shouldBeLog then
     * narrows it using request parameters.
     */
    private static List<String> desktopEventsActions = Arrays.asList("/admin/configuration", 
    		"/admin/importExport", "/admin/updateAdminDesktopData", "/admin/getAdminDesktopData");
    
    private static List<String> repositoryEventsActions = Arrays.asList("/admin/configuration", 
    		"/admin/p8/updateAdminRepositoryData", "/admin/cm/getAdminRepositoryData", "/admin/p8/getAdminRepositoryData", 
    		"/admin/cmis/getAdminRepositoryData", "/admin/cm/addAddOn", "/admin/p8/addAddOn", 
    		"/admin/p8/domainAddon", "/getServers", "/admin/getAdminSettingsData",
    		"/admin/updateAdminSettingsData");
    
    private static List<String> settingsEventsActions = Arrays.asList("/admin/configuration",
    		"/admin/updateAdminSettingsData", "/admin/getAdminSettingsData");
    
    private static List<String> syncEventsActions = Arrays.asList("/admin/configuration", 
    		"/admin/updateAdminSyncData", "/admin/getAdminSyncData",
    		"/sync/startSyncConsistencyChecker", "/sync/getSyncConsistencyCheckerProgress",
    		"/sync/getSyncConfigurationParameters", "/sync/setSyncConfigurationParameters",
    		"/sync/startSyncDBCleaner", "/sync/getSyncDBCleanerProgress",
    		"/sync/getSyncServerNotifyURL", "/sync/updateSyncServerNotifyURL",
    		"/sync/getSyncLogLevel", "/sync/updateSyncLogLevel");
    
    private static List<String> pluginEventsActions = Arrays.asList("/admin/configuration", "/admin/loadPlugin", 
    		"/admin/unloadPlugin", "/admin/getPluginDetails", "/pluginsInfo", 
    		"/plugin", "/pluginRepository"); 
    
    private static List<String> viewerEventsActions = Arrays.asList("/admin/configuration", "/getViewers");
    
    private static List<String> menusEventsActions = Arrays.asList("/admin/configuration", 
    		"/getActions", "/admin/getAdminMenuData", "/getMenuTypes");
    
    private static List<String> labelsEventsActions = Arrays.asList("/admin/configuration", 
    		"/getUILabels", "/getUIApplicationLabels");
    
    private static List<String> themesEventsActions = Arrays.asList("/admin/configuration", 
    		"/getTheme");
    
    private static List<String> iconsEventsActions = Arrays.asList("/admin/configuration", 
    		"/getIconMapping");
    
    private static List<String> systemEventsActions = Arrays.asList("/admin/configuration",
    		"/admin/rotateMasterKey", "/admin/rotateDataKey", "/getCustomCertPwd", 
    		"/admin/uploadFile", "/admin/clearCache", "/admin/getAdminTreeData", 
    		"/admin/tenantRegistration", "/Ping", "/oosverify", 
    		"/asperaVerify"
    		);
    /**
     * initialize
     * 
     */
    public static void initialize() {
        // Boolean.valueOf returns true only for "true" in any letter case and does not throw. Any
        // other value, such as "yes", sets auditing off, and without the property enableAudit
        // keeps its false default.
        String auditLogEnable = System.getProperty(ENV_AuditLogEnable);
        Logger.logDebug(AuditLogger.class, "initialize", ENV_AuditLogEnable + "=" + auditLogEnable);
    	if(auditLogEnable != null){
    		try {
    			enableAudit = Boolean.valueOf(auditLogEnable).booleanValue();
    		} catch (Exception e) {
    			Logger.logError(AuditLogger.class, "initialize", e.toString());
    		}
    	}
        
        // The fallback order is audit.folderpath, then java.io.tmpdir, then user.home, then
        // user.dir. An empty audit.folderpath is not null, so it skips the temp-directory step and
        // ends up at user.home.
        auditLogDirectory = System.getProperty(ENV_AuditLogFile);
        Logger.logDebug(AuditLogger.class, "initialize", ENV_AuditLogFile + "=" + auditLogDirectory);
    	
        if (auditLogDirectory == null) {
            auditLogDirectory = System.getProperty("java.io.tmpdir");
        }
        if (auditLogDirectory == null || auditLogDirectory.length() == 0) {
            auditLogDirectory = System.getProperty("user.home");
        }
        if (auditLogDirectory == null || auditLogDirectory.length() == 0) {
            auditLogDirectory = System.getProperty("user.dir");
        }
        //if audit log file directory does not exist, create one
        File logFolderPath = new File(auditLogDirectory);
        if(!logFolderPath.exists()) {
        	try {
        		// mkdirs also creates missing parent directories, and its false result is not
        		// checked. The canWrite test below disables auditing when the folder is still
        		// missing.
        		logFolderPath.mkdirs();
			} catch (Exception e) {
				Logger.logError(AuditLogger.class, "initialize", e.toString());
				enableAudit = false; 
			}
        }
        
        //if audit log file directory doesn't have write permission, disable log anyway.
        if(!logFolderPath.canWrite()){
        	Logger.logError(AuditLogger.class, "initialize", "Lack permission to access " + logFolderPath.getAbsolutePath());
        	enableAudit = false;
        }
        
        // Continue initialize when the audit log function is enable
        if(enableAudit){
        	// Get and set the audit log settings in the file rotation 
            String fileSize = System.getProperty(ENV_AuditLogFileSize);
            Logger.logDebug(AuditLogger.class, "initialize", ENV_AuditLogFileSize + "=" + fileSize);
            // A non-numeric value throws NumberFormatException, which is caught, and limit keeps
            // its previous value. For example, "4096" would give 4294967296 bytes, so it is capped
            // to 2147483647.
            if(fileSize != null) {
            	try {
            		// The property is read as megabytes, so "10" gives a limit of 10485760 bytes.
            		// The product is capped at the largest int value.
            		limit = (int) Math.min(Integer.valueOf(fileSize).longValue() * 1024 * 1024, Integer.MAX_VALUE);
                } catch (Exception e) {
        			Logger.logError(AuditLogger.class, "initialize", e.toString());
    			}
            }
        	
            String fileCount = System.getProperty(ENV_AuditLogFileCount);
            Logger.logDebug(AuditLogger.class, "initialize", ENV_AuditLogFileCount + "=" + fileCount);
            if(fileCount != null){
            	try {
            		// A non-numeric value is caught and logged, and count keeps 5.
            		count = Integer.valueOf(fileCount).intValue();
    			} catch (Exception e) {
        			Logger.logError(AuditLogger.class, "initialize", e.toString());
    			}
            }
        	// Intialize the configuration action
        	String eventsSettingCustom = System.getProperty(ENV_AuditEvents);
        	Logger.logDebug(AuditLogger.class, "initialize", ENV_AuditEvents + "=" + eventsSettingCustom);
            if(eventsSettingCustom != null) {
            	
           	    // Kept as given. Comparisons lowercase it, and split tokens are trimmed, so
           	    // "configuration, authentication" matches both events.
           	    eventsSetting = eventsSettingCustom;
            }
            
        	String configSettingCustom = System.getProperty(ENV_AuditConfig);
        	Logger.logDebug(AuditLogger.class, "initialize", ENV_AuditConfig + "=" + configSettingCustom);
            if(configSettingCustom != null){
            	configSetting = configSettingCustom;
            	
            }
        	// Get the audit action list by current setting 
            if (eventsSetting.toLowerCase().equals(EVENT_ALL)) {
            	if(configSetting.toLowerCase().equals(EVENT_ALL)){
                	allowAuditActions.addAll(configAuditActions);
            	}else{
            		allowAuditActions.addAll(getConfigAuditActions());
            	}
            	allowAuditActions.addAll(authenticationAuditActions);
            	allowAuditActions.addAll(authorizationAuditActions);
            }else{
            	String[] events = eventsSetting.split(",");
            	for(int i=0;i<events.length;i++){
            		events[i] = events[i].trim();
            		if(events[i].toLowerCase().equals(EVENT_CONFIGURATION)){
                    	if(configSetting.toLowerCase().equals(EVENT_ALL)){
                    		allowAuditActions.addAll(configAuditActions);
                    	}else{
                    		allowAuditActions.addAll(getConfigAuditActions());
                    	}
            		}else if(events[i].toLowerCase().equals(EVENT_AUTHENTICATION)){
            			allowAuditActions.addAll(authenticationAuditActions);
            		}else if(events[i].toLowerCase().equals(EVENT_AUTHORIZATION)){
            			allowAuditActions.addAll(authorizationAuditActions);
            		}
            	}
            }
        	// Stops records from also reaching the parent handlers, so audit text goes only to the
        	// file handler that debug attaches. This runs only when auditing is enabled.
        	logger.setUseParentHandlers(false);
        }
    }
    
    /**
     * Splits audit.configs on commas, trims each token and compares it case-insensitively. Lists
     * for several tokens are concatenated, so shared paths repeat. An empty setting splits to one
     * empty token and, like a setting of only unknown tokens, yields an empty list.
     */
    private static List<String> getConfigAuditActions(){
    	 List<String> newConfigArray = new ArrayList<String>();
    	 String[] configs = configSetting.split(",");
    	 for(int i=0;i<configs.length;i++){
    		 configs[i] = configs[i].trim();
    		 if(configs[i].toLowerCase().equals(CONFIG_DESKTOP)){
    			 newConfigArray.addAll(desktopEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_REPOSITORY)){
    			 newConfigArray.addAll(repositoryEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_SETTINGS)){
    			 newConfigArray.addAll(settingsEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_SYNC)){
    			 newConfigArray.addAll(syncEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_PLUGIN)){
    			 newConfigArray.addAll(pluginEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_VIEWER)){
    			 newConfigArray.addAll(viewerEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_MENUS)){
    			 newConfigArray.addAll(menusEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_LABELS)){
    			 newConfigArray.addAll(labelsEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_THEMES)){
    			 newConfigArray.addAll(themesEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_ICONS)){
    			 newConfigArray.addAll(iconsEventsActions);
    		 }else if(configs[i].toLowerCase().equals(CONFIG_SYSTEM)){
    			 newConfigArray.addAll(systemEventsActions);
    		 }
    	 }
    	 return newConfigArray;
    }
    /**
     * 
     * Determine if an event should be ignore according to the audit settings.
     * 
     * */
    public static boolean shouldBeLog(HttpServletRequest request, String fullActionName){
    	// Either parameter may be null. Every check below tests for null before calling equals.
    	String securityTopic = request.getParameter("securityTopic");
    	String configuration = request.getParameter("configuration");
    	// Only these three paths get further filtering; any other action returns true whatever the
    	// settings are.
    	if(!fullActionName.equals("/admin/configuration") && !fullActionName.equals("/admin/getAdminSettingsData") 
    			&& !fullActionName.equals("/admin/updateAdminSettingsData")){
    		return true;
    	}
    	if(eventsSetting.toLowerCase().equals(EVENT_ALL)){
    		return true;
    	}
    	// From here the tests use contains on the unmodified settings, so names must appear in
    	// lowercase and match as substrings, while "all" is still compared case-insensitively.
    	if(eventsSetting.contains(EVENT_CONFIGURATION) && configSetting.toLowerCase().equals(EVENT_ALL) && fullActionName.equals("/admin/configuration")){
    		return true;
    	}
    	// These three security topics count as authorization events for any of the three paths,
    	// even when the configuration event is not selected.
    	if( securityTopic!=null && (securityTopic.equals("redactionReasons.redactionReasons") || securityTopic.equals("roles.roles") || securityTopic.equals("rba.rba"))  && 
    			(eventsSetting.toLowerCase().equals(EVENT_ALL) || eventsSetting.contains(EVENT_AUTHORIZATION)) ){
    		return true;
    	}
    	if(eventsSetting.contains(EVENT_CONFIGURATION)){
    		// for an on-demand configuration event
    		if( (fullActionName.equals("/admin/getAdminSettingsData") || fullActionName.equals("/admin/updateAdminSettingsData")) && securityTopic!=null && securityTopic.equals("ondemand.ondemand") && 
    				(configSetting.contains(CONFIG_REPOSITORY) || configSetting.toLowerCase().equals(EVENT_ALL))){
    			return true;
    		}
    		// for an settings settings event
    		if( (fullActionName.equals("/admin/getAdminSettingsData") || fullActionName.equals("/admin/updateAdminSettingsData")) && 
    				(configSetting.contains(CONFIG_SETTINGS) || configSetting.toLowerCase().equals(EVENT_ALL)) ){
    			return true;
    		}else if(fullActionName.equals("/admin/configuration")){
        		//for the desktop configuration action
        		if(configSetting.contains(CONFIG_DESKTOP) && ((securityTopic!=null && securityTopic.equals("desktop.desktop")) || (configuration !=null && configuration.equals("DesktopConfig")))){
        			return true;
        		}
       			//for the repository type configuration action
            	if(configSetting.contains(CONFIG_REPOSITORY) && ((securityTopic!=null && (securityTopic.equals("repos.repos") || securityTopic.equals("filenet.filenet"))) || (configuration !=null && (configuration.equals("RepositoryConfig") || configuration.equals("FilenetConfig"))))){
                	return true;
                }
        		//for the settings type configuration action
            	if(configSetting.contains(CONFIG_SETTINGS) && configuration !=null && configuration.equals("ViewoneConfig")){
                	return true;
                }
            	//for the sync type configuration action
            	if(configSetting.contains(CONFIG_SYNC) && ((securityTopic!=null && securityTopic.equals("sync.sync")) || (configuration !=null && configuration.equals("SyncConfig")))){
                	return true;
                }
            	//for the plugin type configuration action
            	if(configSetting.contains(CONFIG_PLUGIN) && (securityTopic!=null && securityTopic.equals("plugins.plugins"))){
                	return true;
                }
            	//for the viewer type configuration action
            	if(configSetting.contains(CONFIG_VIEWER) && ((securityTopic!=null && (securityTopic.equals("viewone.viewone") || securityTopic.equals("viewers.viewers"))) || (configuration !=null && configuration.equals("ViewoneConfig")))){
                	return true;
                }
            	//for the menu type configuration action
            	if(configSetting.contains(CONFIG_MENUS) && (securityTopic!=null && securityTopic.equals("menus.menus"))){
                	return true;
                }
            	//for the UI labels type configuration action
            	if(configSetting.contains(CONFIG_LABELS) && (securityTopic!=null && securityTopic.equals("interfaceText.interfaceText"))){
                	return true;
                }
            	//for the themes type configuration action
            	if(configSetting.contains(CONFIG_THEMES) && (securityTopic!=null && securityTopic.equals("theme.theme"))){
                	return true;
                }
            	//for the icon mapping type configuration action
            	if(configSetting.contains(CONFIG_ICONS) && (securityTopic!=null && securityTopic.equals("iconMapping.iconMapping"))){
                	return true;
                }
            	//for the others
            	if(configSetting.contains(CONFIG_SYSTEM)){
                	return true;
                }
    		}
    	}
    	// Reached when events lacks configuration and no earlier test matched, or when no category
    	// test matched.
    	return false;
    }
    
    /**
     * Writes only the formatted message text followed by the platform line separator. No
     * timestamp, level or logger name is added to the record.
     */
    private static class JsonFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			StringBuilder jsonBuilder = new StringBuilder();
			jsonBuilder.append(formatMessage(record));
			jsonBuilder.append(System.lineSeparator());
			return jsonBuilder.toString();
		}
	}

    /**
     * Appends one message at FINE level to the current audit file. It does not consult enableAudit
     * or allowAuditActions, so it writes whatever it is given. Being synchronized, concurrent
     * callers take turns opening, writing and closing the handler.
     */
    public synchronized static void debug(String message) {

    	FileHandler fileHandler = null;
    	try {
    		// A handler is created only when none is attached. Every handler is removed before
    		// returning, so in practice this runs on every call.
    		if(logger.getHandlers() == null || logger.getHandlers().length==0){	
    			try {
    				// In the pattern, %g is the rotation generation and %u is a unique number used
    				// when the file is locked. With append set to true, earlier content is kept
    				// across the reopen on each call. limit and count come from initialize.
    				fileHandler = new java.util.logging.FileHandler(
						auditLogDirectory + "/" + "ICNAudit-" +AuditLoggerUtil.getServerHost() + ".%g.%u.log", limit, count, true);
    			} catch (Exception e) {
    				Logger.logError(AuditLogger.class, "debug", e.toString());
    				// Retries the same constructor once. A second failure propagates to the outer
    				// catch, and the message is not written.
    				fileHandler = new java.util.logging.FileHandler(
    						auditLogDirectory + "/" + "ICNAudit-" +AuditLoggerUtil.getServerHost() + ".%g.%u.log", limit, count, true);
    			}
    			fileHandler.setFormatter(new JsonFormatter());
    			fileHandler.setLevel(Level.ALL);
    			// Both levels are set to ALL because fine() logs at FINE, which is below the
    			// default INFO level and would otherwise be discarded.
    			logger.setLevel(Level.ALL);
    			logger.addHandler(fileHandler);		
    		}
    		Logger.logDebug(AuditLogger.class, "debug","message=" + message);
    		logger.fine(message);
    		// Closing flushes and releases the file after each message, so no file stays open
    		// between calls.
    		for(Handler handler:logger.getHandlers()){
    			handler.close();
    			logger.removeHandler(handler);
    		}
    	} catch (Exception ex) {
    		Logger.logError(AuditLogger.class, "debug","Closing fileHandler Exception"+ex.toString());
    	} finally {
			// Leaves the logger with no handlers even after a failure, so the next call starts by
			// creating a fresh handler.
			for(Handler handler:logger.getHandlers()){
				logger.removeHandler(handler);
			}
		}
    }
    
    /**
     * Off by default. Only initialize sets it here, and because it is public other code can change
     * it. debug does not read it.
     */
    public static boolean enableAudit = false;

}
