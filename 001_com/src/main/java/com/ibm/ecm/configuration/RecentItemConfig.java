/*
 * Describes one recently used item by repository id, item id, name, MIME type and vsId, held only
 * in memory as string properties of object type "recentItem". Loading and saving do nothing, so
 * the values last only as long as the object. JSON output is a flat copy of whatever properties
 * are set. Two instances count as equal when their item ids match or their non-empty vsIds match.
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
 * Cannot save or load recent items. Limited persistence of recent items.
 */
public class RecentItemConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 5188650518488777349L;
	private static final String REPOSITORY_ID = "repositoryId";
	private static final String ITEM_ID = "itemId";
	private static final String ITEM_NAME = "itemName";
	private static final String MIME_TYPE = "mimeType";
	private static final String VS_ID = "vsId";

	public RecentItemConfig(Configuration configuration, String idPrefix, String objectId) {
		// The properties are replaced right after the base constructor runs, so each instance
		// starts empty whatever the base set up, and the empty load never fills them.
		super(configuration, idPrefix, objectId);
		// for recents we can't store to disk so we need to instantiate our properties
		properties = new Properties();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getObjectType()
	 */
	@Override
	public String getObjectType() {
		return "recentItem";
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

	public String getRepositoryId() {
		return properties.getProperty(REPOSITORY_ID);
	}

	public void setRepositoryId(String repositoryId) {
		properties.setProperty(REPOSITORY_ID, repositoryId);
	}

	public String getItemId() {
		return properties.getProperty(ITEM_ID);
	}

	public void setItemId(String itemId) {
		properties.setProperty(ITEM_ID, itemId);
	}

	public String getItemName() {
		return properties.getProperty(ITEM_NAME);
	}

	public void setItemName(String itemName) {
		properties.setProperty(ITEM_NAME, itemName);
	}
	
	public String getMimeType() {
		return properties.getProperty(MIME_TYPE);
	}

	public void setMimeType(String mimeType) {
		properties.setProperty(MIME_TYPE, mimeType);
	}
	
	public String getVsId() {
		return properties.getProperty(VS_ID);
	}
	
	public void setVsId(String vsId) {
		properties.setProperty(VS_ID, vsId);
	}

	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#load()
	 */
	@Override
	public void load() {

	}

	/**
	 * Recent items are not persisted, so nothing is saved.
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
		// Builds the JSON straight from the property entries, so only keys that were set appear,
		// under their property names such as "itemId" and "vsId".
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
        RecentItemConfig recentItemConfig = (RecentItemConfig) obj;

        // A match on item id alone is enough, whatever the vsIds hold; a null item id on this side
        // moves on to the vsId test.
        if (getItemId() != null && getItemId().equals(recentItemConfig.getItemId())) {
            return true;
        }
        // vsId counts only when non-empty, so two objects with null item ids and vsId "" on both
        // sides are not equal.
        if (getVsId() != null && getVsId().length() > 0 && getVsId().equals(recentItemConfig.getVsId())) {
            return true;
        }
        return false;
    }
}
