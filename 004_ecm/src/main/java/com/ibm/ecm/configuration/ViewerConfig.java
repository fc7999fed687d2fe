/*
 * Stores one viewer's settings (name, description and a list of mapping ids) in the inherited
 * properties, and resolves those ids into ViewerMappingConfig objects under the same id prefix.
 * The mapping ids are kept as one property, converted through arrayToString and stringToArray.
 * Every mapping lookup, the JSON output and delete start from getMappingsId. Deleting a viewer
 * removes its mappings first and then the viewer itself.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.annotations.IdentityPattern;
import com.ibm.ecm.configuration.annotations.Required;
import com.ibm.ecm.configuration.annotations.ValuePattern;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

@IdentityPattern
public class ViewerConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 8626261045890431504L;
	
	/**
	 * The pattern needs at least one character and rejects any of * \ / : ? " < > |, so "Main
	 * Viewer" passes and "a/b" does not.
	 */
	@Required
	@ValuePattern("^[^*\\\\/:?\"<>|]+$")
	private final static String NAME = "name";
	private final static String DESCRIPTION = "description";
	private final static String MAPPINGS = "mappings";
	
	@Override
	public String getObjectType() {
		return "viewer";
	}

	public ViewerConfig(Configuration configuration, String idPrefix, String id) {		
		super(configuration, idPrefix, id);
	}
	
	@Override
	protected Class getDataType(String key) {
		// Only the mappings key holds an array; every other key of this viewer is a plain string.
		if (key.equals(MAPPINGS)) {
			return String[].class;
		} else {
			return String.class;
		}																													
	}
		
	@SuppressWarnings("rawtypes")
	@Override
	public Collection getList(String type, String appName, HttpServletRequest request) {
		if (type.equals(MAPPINGS)) {
			return getViewerMappingList();
		}
		// Any type other than "mappings" yields null rather than an empty collection, so callers
		// must check for it.
		return null;
	}
	
	public void setName(String name) {properties.setProperty(NAME, name);}
	@Override
	public String getName() {return properties.getProperty(NAME);}
	public void setDescription(String name) {properties.setProperty(DESCRIPTION, name);}
	public String getDescription() {return properties.getProperty(DESCRIPTION);}
	public void setMappingsId(String[] mappings) {properties.setProperty(MAPPINGS, arrayToString(mappings) );}
	public String[] getMappingsId() {return stringToArray(properties.getProperty(MAPPINGS));}
	
	
	public Collection<ViewerMappingConfig> getViewerMappingList(){
		return getViewerMappingsMap().values();
	}

	/**
	 * Returns all mappings associated with this viewer.
	 */
	public Map<String, ViewerMappingConfig> getViewerMappingsMap() {
		// Mapping ids are looked up under this viewer's own id prefix, so the mappings share the
		// viewer's prefix space.
		return getMap(ViewerMappingConfig.class, getIdPrefix(), this.getMappingsId());
	}

	
	public JSONArray getViewerMappingsJSON() {
		JSONArray jsonViewerMappings = new JSONArray();

		for (ViewerMappingConfig mappingConfig : getViewerMappingList()) {
			jsonViewerMappings.add(mappingConfig.toJSON());
		}
		return jsonViewerMappings;
	}

	@Override
	public void delete(){
		String methodName = "delete";
		final String[] mappingIDs = getMappingsId();
			
		// A viewer with no stored mapping ids goes straight to deleting itself.
		if (mappingIDs != null) {	
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
			for (int i=0; i<mappingIDs.length; i++){
				final String id = mappingIDs[i];
				// A failure on one mapping is logged and the loop moves on to the next id, so one
				// broken mapping does not stop the rest or the viewer from being deleted.
				try{
					ViewerMappingConfig config = configInterface.getConfiguration(ViewerMappingConfig.class, getIdPrefix(), id);
					config.delete();
					configInterface.removeConfigurationFromCache(config);
				} catch (ConfigurationException e) {
					AdminLogger.logError(ViewerConfig.class, methodName, "Exception: ", e);
				}catch (MissingValueException e) {
					AdminLogger.logError(ViewerConfig.class, methodName, "Exception: ", e);
				}
				
			}	
		}
		
		// The viewer itself is deleted only after each of its mappings has been attempted.
		super.delete();
				
	}

	@Override
	public JSONObject toJSON(boolean includeDependencies) {
		JSONObject json = super.toJSON(includeDependencies);
		// Mapping details are embedded under "mappingsConfig" only when dependencies are
		// requested; otherwise the base JSON is returned unchanged.
		if (includeDependencies) {
			JSONArray jsonViewerMappings = new JSONArray();
			for (ViewerMappingConfig mappingConfig : getViewerMappingList()) {
				jsonViewerMappings.add(mappingConfig.toJSON());
			}
			json.put("mappingsConfig", jsonViewerMappings);
		}
		return json;
	}
	
}
