package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * 
 * Configuration data for a content type for a viewer.
 * 
 */
public class ViewerContentTypeConfig extends ConfigurationObject implements
		Serializable {

	private static final long serialVersionUID = -1268187745091211225L;
	private static final String CONTENT_TYPE = "contentType"; //$NON-NLS-1$
	private static final String VIEWERS = "viewers"; //$NON-NLS-1$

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
	public ViewerContentTypeConfig(Configuration configuration, String prefix,
			String id) {
		super(configuration, prefix, id);
	}

	/**
	 * Gets the object type.
	 * 
	 * @return the object type
	 */
	public String getObjectType() {
		return "viewerContentType"; //$NON-NLS-1$
	}

	protected Class getDataType(String key) {
		// Only the viewers key is typed as an array of strings. All other keys are plain strings.
		if (key.equals(VIEWERS)) {
			return String[].class;
		} else {
			return String.class;
		}
	}

	/**
	 * Get the content type.
	 * 
	 * @return The content type
	 */
	public String getContentType() {
		return this.properties.getProperty(CONTENT_TYPE);
	}

	/**
	 * Set the content type.
	 * 
	 * @param contentType
	 *            The content type
	 */
	public void setContentType(String contentType) {
		this.properties.setProperty(CONTENT_TYPE, contentType);
	}

	/**
	 * Get the viewers associated with the content type.
	 * 
	 * @return The viewers
	 */
	public String getViewers() {
		// The stored value is returned as is, without being split into separate viewers.
		// setViewers likewise stores the string unchanged.
		return this.properties.getProperty(VIEWERS);
	}

	/**
	 * Set the viewers associated with the content type.
	 * 
	 * @param viewers
	 *            The viewers
	 */
	public void setViewers(String viewers) {
		this.properties.setProperty(VIEWERS, viewers);
	}

}
