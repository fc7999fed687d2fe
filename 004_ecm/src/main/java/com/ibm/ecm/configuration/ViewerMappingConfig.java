/*
 * Links a viewer name to an item type, a server type and a set of content types, with a
 * previewOnly flag, all held as inherited properties. Loading installs a default map in which
 * previewOnly is "false". getDataType marks contentTypes as an array and previewOnly as a boolean
 * for the configuration layer.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.annotations.IdentityPattern;
import com.ibm.ecm.configuration.annotations.ValuePattern;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

@IdentityPattern
public class ViewerMappingConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 6301609340567606899L;
	private final static String ITEM_TYPE = "itemType";
	/**
	 * Same pattern as the viewer name on ViewerConfig: at least one character and none of * \ / :
	 * ? " < > |. Unlike there, this key carries no Required annotation.
	 */
	@ValuePattern("^[^*\\\\/:?\"<>|]+$")
	private final static String VIEWER_NAME = "viewerName";
	private final static String SERVER_TYPE = "serverType";
	private final static String CONTENT_TYPES = "contentTypes";
	private final static String PREVIEW_ONLY = "previewOnly";
		
	private final static Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 2679216217905737894L;
		{
			put(PREVIEW_ONLY, "false");
		}} );
	
			
	public ViewerMappingConfig(Configuration configuration, String idPrefix, String id) {		
		super(configuration, idPrefix, id);		
	}
	
	@Override
	public void load() {
		// Set before super.load() so the inherited load sees the previewOnly default.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}
	
		
	@Override
	public String getObjectType() {
		return "viewerMapping";
	}
	
	@Override
	protected Class getDataType(String key) {
		// These literals must stay equal to CONTENT_TYPES and PREVIEW_ONLY, since the keys are
		// compared by text.
		if (key.equals("contentTypes"))
		{
			return String[].class;
		} else if(key.equals("previewOnly")){
			return Boolean.class;
		} else{
			return String.class; 
		}																											
	}

	
	public String getItemType() {
		return properties.getProperty(ITEM_TYPE);
	}

	public void setItemType(String itemType) {
		properties.setProperty(ITEM_TYPE, itemType);
	}
	
	public String getViewerName() {
		return properties.getProperty(VIEWER_NAME);
	}

	public void setViewerName(String viewerName) {
		properties.setProperty(VIEWER_NAME, viewerName);
	}
	
	public String getServerType() {
		return properties.getProperty(SERVER_TYPE);
	}

	public void setServerType(String serverType) {
		properties.setProperty(SERVER_TYPE, serverType);
	}
	
	public String getContentTypes() {
		return properties.getProperty(CONTENT_TYPES);
	}

	public void setContentTypes(String contentTypes) {
		properties.setProperty(CONTENT_TYPES, contentTypes);
	}	
	
	public boolean getPreviewOnly() {
		return getBooleanPropertyValue(PREVIEW_ONLY);
	}

	public void setPreviewOnly(boolean previewOnly) {
		// Stored as "true" or "false", the same text form as the default.
		properties.setProperty(PREVIEW_ONLY, Boolean.valueOf(previewOnly).toString());
	}
	

}
