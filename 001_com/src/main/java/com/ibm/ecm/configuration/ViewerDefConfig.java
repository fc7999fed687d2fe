package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * 
 * Configuration data for a viewer definition.
 * 
 */
public class ViewerDefConfig extends ConfigurationObject implements
		Serializable {
	private static final long serialVersionUID = 4928624198483253527L;

	private static final String LAUNCH_URL = "launchUrl"; //$NON-NLS-1$
	private static final String VIEWER_NAME = "viewerName"; //$NON-NLS-1$
	private static final String SERVER_TYPES = "serverTypes"; //$NON-NLS-1$
	private static final String LAUNCH_SEPARATE = "launchInSeparateWindow"; //$NON-NLS-1$
	private static final String INCLUDE_SECURITY_TOKEN = "includeSecurityToken"; //$NON-NLS-1$
	private static final String LABEL = "label"; //$NON-NLS-1$
	private static final String VIEWER_CLASS = "viewerClass"; //$NON-NLS-1$
	private static final String IS_PREVIEW_VIEWER = "isPreviewViewer"; //$NON-NLS-1$

	/**
	 * Fallback values handed to the base class through DEFAULT_PROPERTY_VALUE_MAP in load(). The
	 * map is unmodifiable because this one static instance is shared by every ViewerDefConfig.
	 * Flags are kept as "true" or "false" text.
	 */
	private static final Map<String, String> defaultsMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {

				// The anonymous HashMap subclass is itself Serializable, so it declares its own
				// serialVersionUID.
				private static final long serialVersionUID = 117386559834947034L;

				{
					put(IS_PREVIEW_VIEWER, "false"); //$NON-NLS-1$
					put(LAUNCH_SEPARATE, "false"); //$NON-NLS-1$
					// Of the three flags, only the security token defaults to on.
					put(INCLUDE_SECURITY_TOKEN, "true"); //$NON-NLS-1$
					put(VIEWER_CLASS, "ecm.widget.viewer.IframeDocViewer"); //$NON-NLS-1$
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
	public ViewerDefConfig(Configuration configuration, String prefix, String id) {
		super(configuration, prefix, id);
	}

	@Override
	public void load() {
		// The defaults are assigned before super.load() so that loading sees this class's map.
		// Setting it afterwards would leave the load using whatever map the field held before.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}

	/**
	 * Gets the object type.
	 * 
	 * @return the object type
	 */
	public String getObjectType() {
		return "viewerDef"; //$NON-NLS-1$
	}

	/**
	 * The three flag keys are typed Boolean, serverTypes is an array of strings, and everything
	 * else, launchUrl included, is a string. The getters below still return the stored text.
	 */
	protected Class getDataType(String key) {
		Class dataType = String.class;
		if (key.equals(SERVER_TYPES)) {
			dataType = String[].class;
		} else if (key.equals(LAUNCH_SEPARATE)) {
			dataType = Boolean.class;
		} else if (key.equals(INCLUDE_SECURITY_TOKEN)) {
			dataType = Boolean.class;
		} else if (key.equals(IS_PREVIEW_VIEWER)) {
			dataType = Boolean.class;
		}
		return dataType;
	}

	/**
	 * Get the launch URL.
	 * 
	 * @return The launch URL
	 */
	public String getLaunchUrl() {
		return this.properties.getProperty(LAUNCH_URL);
	}

	/**
	 * Set the launch URL.
	 * 
	 * @param launchUrl
	 *            The launch URL
	 */
	public void setLaunchUrl(String launchUrl) {
		this.properties.setProperty(LAUNCH_URL, launchUrl);
	}

	/**
	 * Get the associated server types.
	 * 
	 * @return The server types
	 */
	public String getServerTypes() {
		return this.properties.getProperty(SERVER_TYPES);
	}

	/**
	 * Set the associated server types.
	 * 
	 * @param serverTypes
	 *            The server types
	 */
	public void setServerTypes(String serverTypes) {
		this.properties.setProperty(SERVER_TYPES, serverTypes);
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
	 * Get the label.
	 * 
	 * @return The label
	 */
	public String getLabel() {
		return this.properties.getProperty(LABEL);
	}

	/**
	 * Set the label.
	 * 
	 * @param label
	 *            The label
	 */
	public void setLabel(String label) {
		this.properties.setProperty(LABEL, label);
	}

	/**
	 * Whether to launch in separate window.
	 * 
	 * @return "true" to launch in separate window
	 */
	public String getLaunchInSeparateWindow() {
		// Returned as stored text, not parsed. Callers compare it against "true" themselves.
		return this.properties.getProperty(LAUNCH_SEPARATE);
	}

	/**
	 * Set whether to launch in separate window.
	 * 
	 * @param launchSeparate
	 *            Whether to launch in separate window
	 */
	public void setLaunchInSeparateWindow(String launchSeparate) {
		this.properties.setProperty(LAUNCH_SEPARATE, launchSeparate);
	}

	/**
	 * Whether to include the security token.
	 * 
	 * @return "true" to include the security token
	 */
	public String getIncludeSecurityToken() {
		return this.properties.getProperty(INCLUDE_SECURITY_TOKEN);
	}

	/**
	 * Set whether to include the security token.
	 * 
	 * @param includeToken
	 *            Whether to include the security token
	 */
	public void setIncludeSecurityToken(String includeToken) {
		this.properties.setProperty(INCLUDE_SECURITY_TOKEN, includeToken);
	}

	/**
	 * Get the viewer class.
	 * 
	 * @return The viewer class
	 */
	public String getViewerClass() {
		return this.properties.getProperty(VIEWER_CLASS);
	}

	/**
	 * Set the viewer class.
	 * 
	 * @param viewerClass
	 *            The viewer class
	 */
	public void setViewerClass(String viewerClass) {
		this.properties.setProperty(VIEWER_CLASS, viewerClass);
	}

	/**
	 * Whether the viewer is a preview viewer.
	 * 
	 * @return True if the viewer is a preview viewer
	 */
	public boolean getIsPreviewViewer() {
		// Boolean.valueOf yields false for null and for any text other than "true", ignoring case.
		// A missing or malformed value therefore reads as not a preview viewer.
		return Boolean.valueOf(this.properties.getProperty(IS_PREVIEW_VIEWER));
	}

	/**
	 * Set whether the viewer is a preview viewer.
	 * 
	 * @param isPreviewViewer
	 *            Whether the viewer is a preview viewer
	 */
	public void setIsPreviewViewer(boolean isPreviewViewer) {
		// Stored as the text "true" or "false", matching the form of the default.
		this.properties.setProperty(IS_PREVIEW_VIEWER,
				Boolean.toString(isPreviewViewer));
	}
}
