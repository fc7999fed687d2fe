/*
 * Describes a viewer definition as strings in the inherited properties: launch URL, viewer name
 * and label, server types, client viewer class, and several yes/no flags. Loading installs this
 * class's default map first, so unset flags and the viewer class fall back to fixed values.
 * getDataType tells the configuration layer which keys are arrays, booleans or strings. The
 * getters mostly return the raw stored text.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

public class ViewerDefConfig extends ConfigurationObject implements Serializable {
			
	private static final long serialVersionUID = 4928624198483253527L;
	
	private final static String LAUNCH_URL = "launchUrl";
	private final static String VIEWER_NAME = "viewerName";
	private final static String SERVER_TYPES = "serverTypes";
	private final static String LAUNCH_SEPARATE = "launchInSeparateWindow";
	private final static String INCLUDE_SECURITY_TOKEN = "includeSecurityToken";
	private final static String LABEL = "label";
	private final static String VIEWER_CLASS = "viewerClass";
	private final static String IS_PREVIEW_VIEWER = "isPreviewViewer";
	private final static String IS_MERGE_SPLIT_VIEWER = "isMergeSplitViewer";
	/**
	 * Wrapped as unmodifiable so the shared defaults cannot be changed through
	 * DEFAULT_PROPERTY_VALUE_MAP. The anonymous HashMap subclass fills it in an instance
	 * initializer, which is why it carries its own serialVersionUID.
	 */
	private final static Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 117386559834947034L;
		{
			put(IS_PREVIEW_VIEWER, "false");
			put(IS_MERGE_SPLIT_VIEWER, "false");
			put(LAUNCH_SEPARATE, "false");
			put(INCLUDE_SECURITY_TOKEN, "true"); //default the parameter to "include the token"
			put(VIEWER_CLASS, "ecm.widget.viewer.IframeDocViewer"); //default to iFrame viewer if none is specified
		}} );
		
	public ViewerDefConfig(Configuration configuration, String idPrefix, String id) {		
		super(configuration, idPrefix, id);		
	}
	
	@Override
	public void load(){
		// The defaults are assigned before super.load() runs, so the inherited load works with
		// this class's map rather than whatever the field held before.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}

	@Override
	public String getObjectType() {
		return "viewerDef";
	}
	
	@Override
	protected Class getDataType(String key) {
		// Starts as String and is switched only for serverTypes, which is an array, and for the
		// four flag keys, which are booleans.
		Class dataType = String.class;
		if (key.equals(SERVER_TYPES))
		{
			dataType = String[].class;
		}
		else if (key.equals(LAUNCH_SEPARATE) || key.equals(INCLUDE_SECURITY_TOKEN)
				||key.equals(IS_PREVIEW_VIEWER) ||key.equals(IS_MERGE_SPLIT_VIEWER)){
			 dataType = java.lang.Boolean.class;
		}
		return dataType;
	}
	
	public String getLaunchUrl() {
		return properties.getProperty(LAUNCH_URL);
	}

	public void setLaunchUrl(String launchUrl) {
		properties.setProperty(LAUNCH_URL, launchUrl);
	}
	
	public String getServerTypes() {
		return properties.getProperty(SERVER_TYPES);
	}

	public void setServerTypes(String serverTypes) {
		properties.setProperty(SERVER_TYPES, serverTypes);
	}
	
	public String getViewerName() {
		return properties.getProperty(VIEWER_NAME);
	}

	public void setViewerName(String viewerName) {
		properties.setProperty(VIEWER_NAME, viewerName);
	}
	
	public String getLabel() {
		return properties.getProperty(LABEL);
	}

	public void setLabel(String label) {
		properties.setProperty(LABEL, label);
	}
	
	/**
	 * Returns the stored text as is, unlike the preview and merge-split getters, which convert to
	 * boolean.
	 */
	public String getLaunchInSeparateWindow() {
		return properties.getProperty(LAUNCH_SEPARATE);
	}

	public void setLaunchInSeparateWindow(String launchSeparate) {
		properties.setProperty(LAUNCH_SEPARATE, launchSeparate);
	}
	
	public String getIncludeSecurityToken() {
		return properties.getProperty(INCLUDE_SECURITY_TOKEN);
	}

	public void setIncludeSecurityToken(String includeToken) {
		properties.setProperty(INCLUDE_SECURITY_TOKEN, includeToken);
	}
	
	public String getViewerClass() {
		return properties.getProperty(VIEWER_CLASS);
	}

	public void setViewerClass(String viewerClass) {
		properties.setProperty(VIEWER_CLASS, viewerClass);
	}
	
	public boolean getIsPreviewViewer() {
		// Boolean.valueOf gives true only for "true" in any letter case, so "TRUE" reads as true
		// while null, "yes" or "1" read as false.
		return Boolean.valueOf(properties.getProperty(IS_PREVIEW_VIEWER));
	}
	
	public void setIsPreviewViewer(boolean isPreviewViewer) {
		// Stores the flag as the text "true" or "false", matching the form of the defaults.
		properties.setProperty(IS_PREVIEW_VIEWER, Boolean.toString(isPreviewViewer));
	}
	public boolean getIsMergeSplitViewer() {
		return Boolean.valueOf(properties.getProperty(IS_MERGE_SPLIT_VIEWER));
	}
	
	public void setIsMergeSplitViewer(boolean isMergeSplitViewerViewer) {
		properties.setProperty(IS_MERGE_SPLIT_VIEWER, Boolean.toString(isMergeSplitViewerViewer));
	}
	
}
