/*
 * Describes a recently run search by template id, name, description, vsId and MIME type, kept only
 * in memory as string properties of object type "recentSearch". The empty load and save mean
 * nothing is read back or written out. toJSON mirrors the set properties one to one. Equality
 * rests on a matching template id or a matching non-empty vsId.
 */
package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Cannot save or load recent searches. Limited persistence of recent search.
 */
public class RecentSearchConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 2939338483452062737L;
	private static final String TEMPLATE_ID = "templateId";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String VS_ID = "vsId";
	private static final String MIME_TYPE = "mimeType";

	public RecentSearchConfig(Configuration configuration, String idPrefix, String objectId) {
		// Swapping in a new Properties after the base constructor gives every instance an empty
		// property set, which the no-op load never fills.
		super(configuration, idPrefix, objectId);
		// for recent searches we can't store to disk so we need to instantiate
		// our properties

		this.properties = new Properties();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getObjectType()
	 */
	@Override
	public String getObjectType() {
		return "recentSearch";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.configuration.ConfigurationObject#getDataType(java.lang.String)
	 */
	@Override
	protected Class getDataType(String key) {
		return String.class;
	}

	public String getTemplateId() {
		return properties.getProperty(TEMPLATE_ID);
	}

	public void setTemplateId(String templateId) {
		properties.setProperty(TEMPLATE_ID, templateId);
	}

	@Override
	public String getName() {
		return properties.getProperty(NAME);
	}

	public void setName(String name) {
		properties.setProperty(NAME, name);
	}

	public String getDescription() {
		return properties.getProperty(DESCRIPTION);
	}

	public void setDescription(String description) {
		properties.setProperty(DESCRIPTION, description);
	}

	public String getVsId() {
		return properties.getProperty(VS_ID);
	}

	public void setVsId(String vsId) {
		properties.setProperty(VS_ID, vsId);
	}
	
	public String getMimeType() {
		return properties.getProperty(MIME_TYPE);
	}

	public void setMimeType(String mimeType) {
		properties.setProperty(MIME_TYPE, mimeType);
	}

	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#load()
	 */
	@Override
	public void load() {

	}

	/**
	 * Recent searches are not persisted, so nothing is saved.
	 * 
	 * @throws ConfigurationException
	 */
	@Override
	public void save() throws ConfigurationException {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.configuration.ConfigurationObject#setValues(com.ibm.json.java
	 * .JSONObject, boolean, boolean)
	 */
	@Override
	public void setValues(JSONObject json, boolean forceUpdate, boolean isJSONModel) {
		// Forwards to the four-argument overload with true as its third argument; the other two
		// flags pass through unchanged.
		setValues(json, forceUpdate, true, isJSONModel);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.configuration.ConfigurationObject#toJSON()
	 */
	@Override
	public JSONObject toJSON() {
		// Copies each property entry into the JSON under its own key, so unset fields such as
		// description are absent rather than null.
		JSONObject json = new JSONObject();
		Set<Map.Entry<Object, Object>> keys = properties.entrySet();
		for (Map.Entry<Object, Object> entry : keys) {
			json.put(entry.getKey(), entry.getValue());
		}

		return json;
	}
	
	@Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        RecentSearchConfig recentSearchConfig = (RecentSearchConfig) obj;

        // A matching template id alone makes the two equal; a null template id here falls through
        // to the vsId test.
        if (getTemplateId() != null && getTemplateId().equals(recentSearchConfig.getTemplateId())) {
            return true;
        }
        // An empty vsId never counts as a match, so two searches with null template ids and vsId
        // "" on both sides are not equal.
        if (getVsId() != null && getVsId().length() > 0 && getVsId().equals(recentSearchConfig.getVsId())) {
            return true;
        }
        return false;
    }
}
