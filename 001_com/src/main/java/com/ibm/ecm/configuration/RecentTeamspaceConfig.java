/*
 * Describes a recently opened teamspace by repository id, teamspace id, name and vsId, held only
 * in memory as string properties of object type "recentTeamspace". Load and save are empty, so
 * nothing survives beyond the object. The JSON form is a flat copy of the set properties. Two
 * instances are equal when their teamspace ids match or their non-empty vsIds match.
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
 * Cannot save or load recent teamspaces. Limited persistence of recent teamspaces.
 */
public class RecentTeamspaceConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 3449359082147895122L;
	private static final String REPOSITORY_ID = "repositoryId";
	private static final String TEAMSPACE_ID = "teamspaceId";
	/**
	 * getTeamspaceName and setTeamspaceName both use this literal, so toJSON puts the name under
	 * exactly this key.
	 */
	private static final String TEAMSPACE_NAME = "teampsaceName";
	private static final String VS_ID = "vsId";

	public RecentTeamspaceConfig(Configuration configuration, String idPrefix, String objectId) {
		// Replacing the properties after the base constructor makes every instance start empty,
		// and the no-op load keeps it that way until the setters run.
		super(configuration, idPrefix, objectId);
		// for recents we can't store to disk so we need to instantiate our
		// properties
		properties = new Properties();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getObjectType()
	 */
	@Override
	public String getObjectType() {
		return "recentTeamspace";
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

	public String getTeamspaceId() {
		return properties.getProperty(TEAMSPACE_ID);
	}

	public void setTeamspaceId(String teamspaceId) {
		properties.setProperty(TEAMSPACE_ID, teamspaceId);
	}

	public String getTeamspaceName() {
		return properties.getProperty(TEAMSPACE_NAME);
	}

	public void setTeamspaceName(String teamspaceName) {
		properties.setProperty(TEAMSPACE_NAME, teamspaceName);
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
	 * Recent teamspaces are not persisted, so nothing is saved.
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
		// Copies each property into the JSON under its own key, so only the fields that were set
		// appear.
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
        RecentTeamspaceConfig recentTeamspaceConfig = (RecentTeamspaceConfig) obj;

        // A matching teamspace id decides equality on its own; a null id here moves on to the vsId
        // check.
        if (getTeamspaceId() != null && getTeamspaceId().equals(recentTeamspaceConfig.getTeamspaceId())) {
            return true;
        }
        // The vsId is compared only when non-empty, so teamspaces with vsId "" and null teamspace
        // ids on both sides are not equal.
        if (getVsId() != null && getVsId().length() > 0 && getVsId().equals(recentTeamspaceConfig.getVsId())) {
            return true;
        }
        return false;
    }
}
