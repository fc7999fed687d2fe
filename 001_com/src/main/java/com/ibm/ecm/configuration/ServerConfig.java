/*
 * Describes a server by type, service URL, label key, config info, an annotation-class-security
 * flag and the ids of the repositories it serves, stored as properties of object type "server".
 * Before loading, it installs a defaults map that holds "false" for that flag. Repository ids are
 * turned into RepositoryConfig objects under the "navigator" prefix. This happens in bulk through
 * getMap, or one at a time through the tenant's global configuration interface.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * This class represents info for a Server.
 * 
 */
public class ServerConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = -2714249004305839262L;

    private static final String REPOSITORIES = "repositories";
    private static final String CONFIG_INFO = "configInfo";
	private static final String SERVICE_URL = "serviceURL";
	private static final String LABEL_KEY = "labelKey";
	private static final String USE_ANNOTATION_CLASS_SECURITY = "useAnnotationClassSecurity";

	private static final String TYPE = "type";

	/**
	 * Returns the type name of the object
	 */
	@Override
	public String getObjectType() {
		return "server";
	}
	
	/**
	 * Create a new server instance
	 * 
	 * @param configuration
	 *            the Apache Configuration containing the value
	 * @param idPrefix
	 *            the id prefix
	 * @param id
	 *            the id of the object
	 */
	public ServerConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}
	
	@Override
	public void load() {
		// Sets the inherited default map before the inherited load runs, so these defaults are in
		// place while loading.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
	    super.load();
	}
	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getDataType(java.lang.String)
	 */
	@Override
	protected Class getDataType(String key) {
		// The flag is typed Boolean and the repository list String[]; every other key, including
		// type and service URL, is a plain string.
		if (key.equals(USE_ANNOTATION_CLASS_SECURITY)) {
			return Boolean.class;
		} else if (key.equals(REPOSITORIES)) {
			return String[].class;
		} else {
			return String.class;
		}
	}
	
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

	public void setLabelKey(String labelKey) {
		properties.setProperty(LABEL_KEY, labelKey);
	}

	public boolean useAnnotationClassSecurity() {
		// Goes through the inherited boolean helper instead of the raw string, so the stored text
		// comes back as a boolean.
		return getBooleanPropertyValue(USE_ANNOTATION_CLASS_SECURITY);
	}
	
	public void setUseAnnotationClassSecurity(boolean useAnnotationClassSecurity) {
		// Stored as the text "true" or "false".
		properties.setProperty(USE_ANNOTATION_CLASS_SECURITY, Boolean.toString(useAnnotationClassSecurity));
	}

	public String getConfigInfo() {
	    return properties.getProperty(CONFIG_INFO);
	}

	public void setConfigInfo(String configInfo) {
	    properties.setProperty(CONFIG_INFO, configInfo);
	}
	
	public String[] getRepositoriesId() {
	    // The array is kept as one string property and converted both ways by the inherited
	    // stringToArray and arrayToString.
	    return stringToArray(properties.getProperty(REPOSITORIES));
	}

	public void setRepositoriesId(String[] servers) {
	    properties.setProperty(REPOSITORIES, arrayToString(servers));
	}
	

	public Collection<RepositoryConfig> getRepositoryList() {
	    // Looks up each listed id as a RepositoryConfig under the fixed "navigator" prefix, not
	    // this object's own prefix.
	    return getMap(RepositoryConfig.class, "navigator", getRepositoriesId()).values();
	}
	
	public Map<String, RepositoryConfig> getRepositoryMap() {
	    return getMap(RepositoryConfig.class, "navigator", getRepositoriesId());
	}
	
	public RepositoryConfig getRepository(String repositoryId) {
	    RepositoryConfig repositoryConfig = null;
	    try {
            // Resolves one repository through the configuration interface for this object's
            // tenant; the id does not have to be in this server's list.
            repositoryConfig = GlobalConfigHelper.getConfigInterface(getTenantId()).getRepositoryConfig("navigator", repositoryId);
        } catch (Exception e) {
            // Any failure is logged and null is returned instead of an exception.
            AdminLogger.logError(ServerConfig.class, "getRepository", "unexpected error", e);
        }
	    return repositoryConfig;
	}

	/**
	 * Unmodifiable, so the shared defaults cannot be changed through DEFAULT_PROPERTY_VALUE_MAP;
	 * the anonymous subclass fills it once when the class is initialized.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
        private static final long serialVersionUID = 6182502759737743258L;

        {
	        put(USE_ANNOTATION_CLASS_SECURITY, "false");
	    }
	});
}
