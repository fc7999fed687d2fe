package com.ibm.ecm.task;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Process-wide holder for settings taken from the application context. Each field stays null or
 * false until its setter runs, so a getter called earlier returns that default.
 */
public class ContextParams
{
	public static final String ORIG_DS                      = "jdbc/NexusDS";
	public static final String ORIG_SCHEMA                  = "Nexus";
	  
	/**
	 * Created eagerly when the class loads, so getShardInstance never returns null and every
	 * caller shares this one object.
	 */
	private static ContextParams instance = new ContextParams();
	private transient boolean contexStopping;
	private boolean isTaskManagerEnabled;

	private String databaseSchemaName;
	private String databaseJDBCJNDI;
	private String mailSessionJNDI;
	private String commonJTimerManagerJNDI;
	private String commonJWorkManagerJNDI;
	private boolean heartbeatMonitoring;
	private File logfileDirectory;
	private Level logLevel;
	private String taskManagerRESTBaseURL;
	private String adminUser;
	private String adminPassword;
	private String persistenceUnit;
	private String keyMaterialBasePath;
	private List<String> cryptoKeys;

	/**
	 * Kept as text: null means it was never set, and setIsEclipseLink only ever stores "true" or
	 * "false".
	 */
	private String isEclipseLink;
	
	//Collection of all configuration properties
	private Properties configProp;

	public static ContextParams getShardInstance()
	{
		return instance;
	}
	
	private ContextParams()
	{
	}
	/**
	 * @return the mailSessionJNDI
	 */
	public String getMailSessionJNDI() {
		return mailSessionJNDI;
	}
	/**
	 * @return the commonJWorkManagerJNDI
	 */
	public String getCommonJWorkManagerJNDI() {
		return commonJWorkManagerJNDI;
	}
	/**
	 * @return the commonJTimerManagerJNDI
	 */
	public String getCommonJTimerManagerJNDI() {
		return commonJTimerManagerJNDI;
	}
	/**
	 * @return the databaseJDBCJNDI
	 */
	public String getDatabaseJDBCJNDI() {
		return databaseJDBCJNDI;
	}
	/**
	 * @return the adminPassword
	 */
	public String getAdminPassword() {
		return adminPassword;
	}
	/**
	 * @return the adminUser
	 */
	public String getAdminUser() {
		return adminUser;
	}
	/**
	 * @return the databaseSchemaName
	 */
	public String getDatabaseSchemaName() {
		return databaseSchemaName;
	}
	/**
	 * @return the logfileDirectory
	 */
	public File getLogfileDirectory() {
		return logfileDirectory;
	}
	/**
	 * @return the logLevel
	 */
	public Level getLogLevel() {
		return logLevel;
	}
	/**
	 * @return the taskManagerRESTBaseURL
	 */
	public String getTaskManagerRESTBaseURL() {
		return taskManagerRESTBaseURL;
	}
	
    /**
     * @return the persistenceUnit
     */
    public String getPersistenceUnit() {
        return persistenceUnit;
    }
	/**
	 * @return the contextStopping
	 */
	public boolean isContexStopping() {
		return contexStopping;
	}
	/**
	 * @return the heartbeatMonitoring
	 */
	public boolean isHeartbeatMonitoring() {
		return heartbeatMonitoring;
	}
	/**
	 * @param adminPassword the adminPassword to set
	 */
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
	/**
	 * @param adminUser the adminUser to set
	 */
	public void setAdminUser(String adminUser) {
		this.adminUser = adminUser;
	}
	/**
	 * @param contextStopping the contextStopping to set
	 */
	public void setContexStopping(boolean contextStopping) {
		this.contexStopping = contextStopping;
	}
	/**
	 * @param databaseSchemaName the databaseSchemaName to set
	 */
	public void setDatabaseSchemaName(String databaseSchemaName) {
		this.databaseSchemaName = databaseSchemaName;
	}
	/**
	 * @param heartbeatMonitoring the heartbeatMonitoring to set
	 */
	public void setHeartbeatMonitoring(boolean heartbeatMonitoring) {
		this.heartbeatMonitoring = heartbeatMonitoring;
	}
	/**
	 * @param logfileDirectory the logfileDirectory to set
	 */
	public void setLogfileDirectory(File logfileDirectory) {
		this.logfileDirectory = logfileDirectory;
	}
	/**
	 * @param logLevel the logLevel to set
	 */
	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
	/**
	 * @param taskManagerRESTBaseURL the taskManagerRESTBaseURL to set
	 */
	public void setTaskManagerRESTBaseURL(String taskManagerRESTBaseURL) {
		this.taskManagerRESTBaseURL = taskManagerRESTBaseURL;
	}
	
	/**
	 * @param mailSessionJNDI the mailSessionJNDI to set
	 */
	public void setMailSessionJNDI(String mailSessionJNDI) {
		this.mailSessionJNDI = mailSessionJNDI;
	}
	/**
	 * @param workManagerJNDI the commonJWorkManagerJNDI to set
	 */
	public void setCommonJWorkManagerJNDI(String workManagerJNDI) {
		this.commonJWorkManagerJNDI = workManagerJNDI;
	}
	/**
	 * @param timerManagerJNDI the commonJTimerManagerJNDI to set
	 */
	public void setCommonJTimerManagerJNDI(String timerManagerJNDI) {
		this.commonJTimerManagerJNDI = timerManagerJNDI;
	}
	/**
	 * @param databaseJNDI the databaseJDBCJNDI to set
	 */
	public void setDatabaseJDBCJNDI(String databaseJNDI) {
		this.databaseJDBCJNDI = databaseJNDI;
	}
    /**
     * @param persistenceUnit the persistenceUnit to set
     */
    public void setPersistenceUnit(String persistenceUnit) {
        this.persistenceUnit = persistenceUnit;
    }

	/**
	 * @return if server is EclipseLink
	 */
	public String getIsEclipseLink() {
		// Returns null until setIsEclipseLink has been called.
		return isEclipseLink;
	}

	/**
	 * @return if server is EclipseLink
	 */
	public boolean isEclipseLink() {
		// A value that was never set reads as false.
		if(this.isEclipseLink != null){
			return Boolean.parseBoolean(this.isEclipseLink);
		}
		
		return false;
	}
	
	/**
	 * @param isEclipseLink True if server is EclipseLink false otherwise
	 */
	public void setIsEclipseLink(boolean isEclipseLink) {
		this.isEclipseLink = String.valueOf(isEclipseLink);
	}	
	
	/**
	 * @return true if the task manager is enabled
	 */
	public boolean isTaskManagerEnabled() {
		return isTaskManagerEnabled;
	}

	/**
	 * @param isEnabled True if the task manager is enabled false otherwise
	 */
	public void setIsTaskManagerEnabled(boolean isEnabled) {
		isTaskManagerEnabled = isEnabled;
	}
	
	/**
	 * @return the folder of the key material (the master key file) that the Task Manager's
	 *         secrets are protected with
	 */
	public String getKeyMaterialBasePath() {
		return keyMaterialBasePath;
	}
	/**
	 * @param keyMaterialBasePath the keyMaterialBasePath to set
	 */
	public void setKeyMaterialBasePath(String keyMaterialBasePath) {
		this.keyMaterialBasePath = keyMaterialBasePath;
	}

	/**
	 * @return the values of the Task Manager's data key (newest first), for decrypting the
	 *         secrets of its tasks
	 */
	public List<String> getCryptoKeys() {
		return cryptoKeys;
	}
	/**
	 * @param cryptoKeys the cryptoKeys to set
	 */
	public void setCryptoKeys(List<String> cryptoKeys) {
		this.cryptoKeys = cryptoKeys;
	}

	/**
	 * Set the collection of all configuration properties
	 * @param props
	 */
	public void setProperties (java.util.Properties props)
	{
		// Keeps the given object itself, not a copy, so later changes to it show through
		// getProperties.
		this.configProp = props;
	}
	
	/**
	 * Get the collection of all configuration properties
	 * @return props
	 */
	public java.util.Properties getProperties () {
		return this.configProp;
	}

}
