package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Id Label Configuration
 */
public class IdLabelConfig extends ConfigurationObject implements Serializable
{

	private static final long serialVersionUID = 5723216347146571202L;
	private static final String LABEL = "label";

	/**
	 * idLabel
	 * @return idLabel
	 */
	@Override
	public String getObjectType()
	{
		return "idLabel";
	}

	
	/**
	 * Constructor
	 * 
	 * @param configuration
	 *            Apache Commons Configuration
	 * @param idPrefix
	 *            prefix string for all properties
	 * @param id
	 *            instance identifier
	 */
	public IdLabelConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix, id);
	}

	/**
	 * Get the data type for a given key
	 * 
	 * @param key
	 *            key
	 * 
	 * @return data type
	 */
	@Override
	protected Class getDataType(String key)
	{
		// Every key, known or not, is treated as a plain string.
		return String.class;
	}

	/**
	 * Set the label property
	 * 
	 * @param label
	 *            label
	 */
	public void setLabel(String label)
	{
		properties.setProperty(LABEL, label);
	}

	/**
	 * Get the label property
	 * 
	 * @return label
	 */
	public String getLabel()
	{
		return properties.getProperty(LABEL);
	}


	/**
	 * Creates a JSON object of the Id Label
	 * 
	 * @return JSONObject of the Id Label
	 */
	@Override
	public JSONObject toJSON(){
		// The JSON holds only the label and the object id; any other stored properties are left
		// out.
		JSONObject json = new JSONObject();
		json.put(LABEL, getLabel());
		// The id comes from getObjectId(), not from a stored property.
		json.put("id", getObjectId());
				
		return json;
	}

}
