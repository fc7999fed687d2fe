/*
 * Gives read-only access to one fixed set of values for the administration launch entry: id, icon
 * class, label message key, empty tooltip, no separator, no popup window class and content pane
 * class, each paired with a key name in the static strings.
 */
package com.ibm.ecm.configuration;

public class AdminLayoutConfig {

	/**
	 * These key names are not final, so any code can reassign them.
	 */
	public static String NAME = "id";
	public static String ICON_CLASS = "iconUrl";
	public static String LABEL = "name";
	public static String TOOL_TIP_TEXT = "featureTooltip";
	public static String IS_SEPARATOR = "separator";
	public static String POPUP_WINDOW_CLASS = "popupWindowClass";
	public static String CONTENT_CLASS = "featureClass";
	
	private String name = "ecmClientAdmin";
	private String iconClass = "adminLaunchIcon";
	private String label = "ecm.messages.administration";
	private String tooltipText = "";
	private boolean separator = false;
	private String popupWindowClass = null;
	private String contentClass = "ecm.widget.layout.AdminPane";
	
	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static AdminLayoutConfig adminLayoutConfig = new AdminLayoutConfig();
	
	private AdminLayoutConfig() {
		
	}
	
	public static AdminLayoutConfig getAdminLayoutConfig(){
		return adminLayoutConfig;
	}

	public String getName() {
		return name;
	}

	public String getIconClass() {
		return iconClass;
	}

	public String getLabel() {
		return label;
	}

	public String getTooltipText() {
		return tooltipText;
	}

	public boolean isSeparator() {
		return separator;
	}

	public String getPopupWindowClass() {
		// Returns null rather than an empty string.
		return popupWindowClass;
	}

	public String getContentClass() {
		return contentClass;
	}

	
	
}
