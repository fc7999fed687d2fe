package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * Stores the server configuration data in the properties map for later access. 
 */
public class ServerConfig extends ConfigurationObject implements Serializable
{

	/**
	 * automatically generated
	 */
	private static final long serialVersionUID = -2714249004305839262L;
	
	private static final String REPOSITORIES = "repositories"; //$NON-NLS-1$
    private static final String CONFIG_INFO = "configInfo"; //$NON-NLS-1$
    private static final String SERVICE_URL = "serviceURL"; //$NON-NLS-1$
	private static final String LABEL_KEY = "labelKey"; //$NON-NLS-1$
    private static final String USE_ANNOTATION_CLASS_SECURITY = "useAnnotationClassSecurity"; //$NON-NLS-1$

    private static final String TYPE = "type"; //$NON-NLS-1$
	
	/**
	 * Defaults shared by every instance; only the annotation class security flag has one, "false".
	 * The map is unmodifiable, so no instance can change it.
	 */
	private static final Map<String, String> defaultsMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {

				private static final long serialVersionUID = 6182502759737743258L;

				{
				    put(USE_ANNOTATION_CLASS_SECURITY, "false"); //$NON-NLS-1$
				}
			});
	
	
	@Override
	public String getObjectType()
	{
		return "server"; //$NON-NLS-1$
	}
	public ServerConfig( Configuration configuration, String configPrefix, String objectId ) {
	       super( configuration, configPrefix, objectId );
	}	
	@Override
	public void load() {
		// Assigned before super.load() so that the load works with this class's defaults.
		this.DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}

	@SuppressWarnings("rawtypes")
	@Override
    protected Class getDataType( String key ) {
        if ( key.equals( USE_ANNOTATION_CLASS_SECURITY ) )
            return Boolean.class;
        if ( key.equals( REPOSITORIES ) )
            return String[].class;
        return String.class;
    }
	
    /*
	 * Getters and Setters
	 */
    
    public String getType() {
		return properties.getProperty(TYPE);
	}
	
	public void setType(String type) {
		properties.setProperty(TYPE, type);
	}
	
	public String getServiceURL() {
		return properties.getProperty(SERVICE_URL);
	}

	public void setServiceURL(String serviceURL) {
		properties.setProperty(SERVICE_URL, serviceURL);
	}
	
	public String getLabelKey() {
		return properties.getProperty(LABEL_KEY);
	}

	public void setLabelKey(String defaultlabelKey) {
		properties.setProperty(LABEL_KEY, defaultlabelKey);
	}
	
    /**
     * @return the flag indicating whether or not annotation-based class security is used
     */
    public boolean useAnnotationClassSecurity() {
        return getBooleanPropertyValue( USE_ANNOTATION_CLASS_SECURITY );
    }

    /**
     * @param used - use annotation based class security
     */
    public void setUseAnnotationClassSecurity(boolean used) {
        properties.setProperty(USE_ANNOTATION_CLASS_SECURITY, Boolean.toString(used));
    }

	public String getConfigInfo() {
		return properties.getProperty(CONFIG_INFO);
	}

	public void setConfigInfo(String configPath) {
		properties.setProperty(CONFIG_INFO, configPath);
	}

	/**
	 * @return array of repository ids.
	 */
	public String[] getRepositoriesId() {
		// The ids are kept as one string; setRepositoriesId writes it with arrayToString and this
		// reads it back with stringToArray.
		return stringToArray(properties.getProperty(REPOSITORIES));
	}
	
	/**
	 * @param identifiers   List of repository identifiers.
	 */
	public void setRepositoriesId(String[] identifiers) {
		properties.setProperty(REPOSITORIES, arrayToString(identifiers));
	}
	
	/**
	 * @return collection of repositories.
	 */
	public Collection<RepositoryConfig> getRepositoryList() {
		// Same lookup as getRepositoryMap, under the "navigator" prefix with the stored ids,
		// returning only the values.
		return getMap(RepositoryConfig.class,"navigator",getRepositoriesId()).values(); //$NON-NLS-1$
	}
	
	/**
	 * @return map of repositories.
	 */
	public Map<String, RepositoryConfig> getRepositoryMap() {
		return getMap(RepositoryConfig.class,"navigator",getRepositoriesId()); //$NON-NLS-1$
	}
	
	/**
	 * @param identifier repository identifier
	 * @return repository object, or null if it could not be retrieved
	 */
	public RepositoryConfig getRepository(String identifier) {
		RepositoryConfig rc = null;
		// Any exception is logged and swallowed, so callers get null instead of an exception and
		// must check for it.
		try
		{
			rc = GlobalConfigHelper.getConfigInterface().getRepositoryConfig("navigator", identifier); //$NON-NLS-1$
		}
		catch(Exception e)
		{
			AdminLogger.logError(ServerConfig.class, "getRepository", "unexpected error", e);
		}
		return rc;
	}
}
