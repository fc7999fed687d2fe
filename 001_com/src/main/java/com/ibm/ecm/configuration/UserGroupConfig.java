/*
 * Holds a display name and a short name for one user or group under the object type "idLabel" and
 * renders them, together with the object id, as a JSON object.
 */
package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

public class UserGroupConfig extends ConfigurationObject implements Serializable
{
	private static final long serialVersionUID = 8445424797066796842L;

	private static final String SHORT_NAME = "shortName";
	private static final String DISPLAY_NAME = "displayName"; //$NON-NLS-1$

    /**
     * @return the type of this configuration
     */
    public String getObjectType()
    {
    	return "idLabel"; //$NON-NLS-1$
    }

    /**
     * Initialises this configuration object.
     * 
     * @param id
     *            the name of the configuration
     */
    public UserGroupConfig(Configuration configuration, String idPrefix, String id)
    {
    	// The configuration argument is not passed on; the parent always receives null.
    	super(null, idPrefix, id);
    }

	protected Class getDataType (String key)
	{
		return String.class;
	}

	public void setDisplayName (String label)
	{
		properties.setProperty (DISPLAY_NAME, label);
	}
	public String getDisplayName ()
	{
		return properties.getProperty (DISPLAY_NAME);
	}

	public void setShortName (String label)
	{
		properties.setProperty (SHORT_NAME, label);
	}
	public String getShortName ()
	{
		return properties.getProperty (SHORT_NAME);
	}
    
    /**
     * Each field is read through its getter, so an unset name is put as null under the same key
     * name used for storage.
     */
    public JSONObject toJSON()
    {
    	JSONObject json = new JSONObject();
    	
    	json.put("displayName", getDisplayName()); //$NON-NLS-1$
    	json.put("shortName", getShortName());
    	json.put("id", getObjectId()); //$NON-NLS-1$
    	
    	return json;    		
    }
}
