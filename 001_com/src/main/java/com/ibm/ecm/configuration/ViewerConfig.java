package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.json.java.JSONArray;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * 
 * Configuration data for a viewer.
 * 
 */
public class ViewerConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 8626261045890431504L;

	/** The name of the viewer. */
	private static final String NAME = "name";

	/** The description of the viewer. */
	private static final String DESCRIPTION = "description";

	/** The mappings of the viewer. */
	private static final String MAPPINGS = "mappings";

	/**
	 * Gets the object type.
	 * 
	 * @return the object type
	 */
	public String getObjectType() {
		return "viewer"; //$NON-NLS-1$
	}

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 *            the configuration object
	 * @param prefix
	 *            prefix for the id and uuid
	 * @param id
	 *            the id
	 */
	public ViewerConfig(Configuration configuration, String prefix, String id) {
		super(configuration, prefix, id);
	}

	/**
	 * The mappings key is the only one typed as an array of strings. Every other key, including
	 * unknown ones, is typed as a plain string.
	 */
	protected Class getDataType(String key) {
		if (key.equals(MAPPINGS)) {
			return String[].class;
		} else {
			return String.class;
		}
	}

	/**
	 * Only the mappings type yields a list. Any other type returns null, and appName and request
	 * are not used.
	 */
	public Collection getList(String type, String appName,
			HttpServletRequest request) {
		if (type.equals(MAPPINGS)) {
			return getViewerMappingList();
		}
		return null;
	}

	/**
	 * Set the name.
	 * 
	 * @param name
	 *            The name
	 */
	public void setName(String name) {
		this.properties.setProperty(NAME, name);
	}

	/**
	 * Get the name.
	 * 
	 * @return The name
	 */
	public String getName() {
		return this.properties.getProperty(NAME);
	}

	/**
	 * Set the description.
	 * 
	 * @param description
	 *            The description
	 */
	public void setDescription(String description) {
		this.properties.setProperty(DESCRIPTION, description);
	}

	/**
	 * Get the description.
	 * 
	 * @return The description
	 */
	public String getDescription() {
		return this.properties.getProperty(DESCRIPTION);
	}

	/**
	 * Returns the mapping IDs.
	 * 
	 * @return The mapping IDs
	 */
	public String[] getMappingsId() {
		// Mapping IDs are kept as one string property and converted to an array on each call.
		// setMappingsId stores them back the same way.
		String mappingsStr = properties.getProperty(MAPPINGS);
		return stringToArray(mappingsStr);
	}

	/**
	 * Sets the mappings IDs.
	 * 
	 * @param mappings
	 *            The list of mappings IDs
	 */
	public void setMappingsId(String[] mappings) {
		String mappingsStr = arrayToString(mappings);
		properties.setProperty(MAPPINGS, mappingsStr);
	}

	/**
	 * Gets the viewer mapping list.
	 * 
	 * @return the viewer mapping list
	 */
	public Collection<ViewerMappingConfig> getViewerMappingList() {
		return getViewerMappingsMap().values();
	}

	/**
	 * Gets the viewer mappings map.
	 * 
	 * @return the viewer mappings map
	 */
	public Map<String, ViewerMappingConfig> getViewerMappingsMap() {
		// Mappings are looked up under this viewer's own ID prefix, so they are expected to share
		// it.
		Map<String, ViewerMappingConfig> viewerMappingsMap = getMap(
				ViewerMappingConfig.class, getIdPrefix(), getMappingsId());
		return viewerMappingsMap;
	}

	/**
	 * Get JSON array of viewer mappings
	 * 
	 * @return {@link JSONArray} object
	 */
	public JSONArray getViewerMappingsJSON() {
		JSONArray jsonViewerMappings = new JSONArray();
		for (ViewerMappingConfig mappingConfig : getViewerMappingList()) {
			jsonViewerMappings.add(mappingConfig.toJSON());
		}
		return jsonViewerMappings;
	}

	/**
	 * deletes itself and all the mapping objects that are linked to this
	 * viewerconfig object
	 */
	@Override
	public void delete() {
		// Linked mappings are deleted before super.delete(), while this object's mapping IDs can
		// still be read. When there are no IDs, only the viewer itself is deleted.
		String methodName = "delete"; //$NON-NLS-1$
		String[] mappingIDs = getMappingsId();
		if (mappingIDs != null) {
			ConfigInterface configInterface = GlobalConfigHelper
					.getConfigInterface(getTenantId());
			for (int i = 0; i < mappingIDs.length; i++) {
				String id = mappingIDs[i];
				ViewerMappingConfig config;
				// A failure on one mapping is logged and the loop moves on. The remaining mappings
				// and the viewer itself are still deleted.
				try {
					config = configInterface.getConfiguration(
							ViewerMappingConfig.class, getIdPrefix(), id);
					config.delete();
					// Evicted only after its own delete succeeds, so a failed delete leaves the
					// cached entry in place.
					configInterface.removeConfigurationFromCache(config);
				} catch (ConfigurationException e) {
					AdminLogger.logError(ViewerConfig.class, methodName,
							"Exception: ", e); //$NON-NLS-1$
				} catch (MissingValueException e) {
					AdminLogger.logError(ViewerConfig.class, methodName,
							"Exception: ", e); //$NON-NLS-1$
				}
			}
		}
		super.delete();
	}

}
