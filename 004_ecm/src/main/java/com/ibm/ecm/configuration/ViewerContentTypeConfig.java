/*
 * Holds a content type and the viewers configured for it as two properties of a configuration
 * object.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

public class ViewerContentTypeConfig extends ConfigurationObject implements Serializable {
			
	private static final long serialVersionUID = -1268187745091211225L;
	
	private final static String CONTENT_TYPE = "contentType";
	private final static String VIEWERS = "viewers";
		
	public ViewerContentTypeConfig(Configuration configuration, String idPrefix, String id) {		
		super(configuration, idPrefix, id);		
	}
	
	/**
	 * Overridden with an empty body, so no id check from the base class runs and any id is
	 * accepted for this object type.
	 */
	@Override
	public void validateObjectId(){
		//No validation of the object id
	}

	@Override
	public String getObjectType() {
		return "viewerContentType";
	}
	
	@Override
	protected Class getDataType(final String key) {
		// Viewers is declared as a string array for the configuration layer, while getViewers and
		// setViewers pass the stored string through unchanged.
		if (key.equals(VIEWERS))
		{
			return String[].class;
		}
		else{
			return String.class;
		}
	}
	
	public String getContentType() {
		return properties.getProperty(CONTENT_TYPE);
	}
	
	public void setContentType(String contentType) {
		properties.setProperty(CONTENT_TYPE, contentType);
	}	
	
	public String getViewers() {
		return properties.getProperty(VIEWERS);
	}

	public void setViewers(String viewers) {
		properties.setProperty(VIEWERS, viewers);
	}

}
