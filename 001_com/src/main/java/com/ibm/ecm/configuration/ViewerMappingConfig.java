package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * 
 * Mapping configuration data for a viewer.
 * 
 */
public class ViewerMappingConfig extends ConfigurationObject implements
		Serializable {

	private static final long serialVersionUID = 6301609340567606899L;
	private static final String ITEM_TYPE = "itemType"; //$NON-NLS-1$
	private static final String VIEWER_NAME = "viewerName"; //$NON-NLS-1$
	private static final String SERVER_TYPE = "serverType"; //$NON-NLS-1$
	private static final String CONTENT_TYPES = "contentTypes"; //$NON-NLS-1$
	private static final String PREVIEW_ONLY = "previewOnly"; //$NON-NLS-1$

	/**
	 * Only previewOnly has a default, "false". The map is shared across all instances, so it is
	 * unmodifiable.
	 */
	private static final Map<String, String> defaultsMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {

				// Needed because the anonymous HashMap subclass is Serializable.
				private static final long serialVersionUID = 2679216217905737894L;

				{
					put(PREVIEW_ONLY, "false"); //$NON-NLS-1$
				}
			});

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
	public ViewerMappingConfig(Configuration configuration, String prefix,
			String id) {
		super(configuration, prefix, id);
	}

	@Override
	public void load() {
		// Must run before super.load() so that loading uses this class's defaults rather than
		// whatever map the field held before.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}

	/**
	 * Gets the object type.
	 * 
	 * @return the object type
	 */
	public String getObjectType() {
		return "viewerMapping"; //$NON-NLS-1$
	}

	/**
	 * The contentTypes key is an array of strings and previewOnly is a Boolean. Everything else is
	 * a string.
	 */
	protected Class getDataType(String key) {
		if (key.equals(CONTENT_TYPES)) {
			return String[].class;
		} else if (key.equals(PREVIEW_ONLY)) {
			return Boolean.class;
		} else {
			return String.class;
		}
	}

	/**
	 * Get the item type.
	 * 
	 * @return The item type
	 */
	public String getItemType() {
		return this.properties.getProperty(ITEM_TYPE);
	}

	/**
	 * Set the item type.
	 * 
	 * @param itemType
	 *            The item type
	 */
	public void setItemType(String itemType) {
		this.properties.setProperty(ITEM_TYPE, itemType);
	}

	/**
	 * Get the viewer name.
	 * 
	 * @return The viewer name
	 */
	public String getViewerName() {
		return this.properties.getProperty(VIEWER_NAME);
	}

	/**
	 * Set the viewer name.
	 * 
	 * @param viewerName
	 *            The viewer name
	 */
	public void setViewerName(String viewerName) {
		this.properties.setProperty(VIEWER_NAME, viewerName);
	}

	/**
	 * Get the server type.
	 * 
	 * @return The server type
	 */
	public String getServerType() {
		return this.properties.getProperty(SERVER_TYPE);
	}

	/**
	 * Set the server type.
	 * 
	 * @param serverType
	 *            The server type
	 */
	public void setServerType(String serverType) {
		this.properties.setProperty(SERVER_TYPE, serverType);
	}

	/**
	 * Get the content types associated with the item type.
	 * 
	 * @return The content types
	 */
	public String getContentTypes() {
		// Returned as the stored string even though the key is typed as an array of strings.
		return this.properties.getProperty(CONTENT_TYPES);
	}

	/**
	 * Set the content types associated with the item type.
	 * 
	 * @param contentTypes
	 *            The content types
	 */
	public void setContentTypes(String contentTypes) {
		this.properties.setProperty(CONTENT_TYPES, contentTypes);
	}

	/**
	 * Whether viewer type is for preview only.
	 * 
	 * @return True for preview only
	 */
	public boolean getPreviewOnly() {
		// Parsed by the base class helper, not by Boolean.valueOf as in ViewerDefConfig.
		return getBooleanPropertyValue(PREVIEW_ONLY);
	}

	/**
	 * Set whether viewer type is for preview only.
	 * 
	 * @param previewOnly
	 *            Whether viewer type is for preview only
	 */
	public void setPreviewOnly(boolean previewOnly) {
		// Stored as the text "true" or "false", the same form as the default.
		this.properties.setProperty(PREVIEW_ONLY,
				Boolean.valueOf(previewOnly).toString());
	}
}
