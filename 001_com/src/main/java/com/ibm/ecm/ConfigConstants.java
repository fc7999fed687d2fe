/*
 * Holds configuration key names: dotted paths such as "desktop.services.cmservice" that group
 * entries under a common prefix, servlet-context attribute names, and bare library field names.
 * Unlike the other interfaces here, it extends nothing.
 */
package com.ibm.ecm;

/**
 * Configuration constants.
 */
public interface ConfigConstants {

	static final String USE_SESSIONS = "use.sessions";  //$NON-NLS-1$
	static final String DESKTOP_HELP_URL = "desktop.onlineHelp";  //$NON-NLS-1$
	static final String DESKTOP_CONFIG_NAME = "desktopName";  //$NON-NLS-1$
	static final String WORKSPACE_CONFIG_NAME = "workspaceName";  //$NON-NLS-1$
	static final String CONFIG_SERVLET_CONTEXT_APP = "wcappconfig"; //$NON-NLS-1$
	static final String CONFIG_SERVLET_CONTEXT_KEY = "wckeyconfig"; //$NON-NLS-1$
	static final String CONFIG_LOGGING_LEVEL = "logging.level"; //$NON-NLS-1$
	static final String CONFIG_LOGGING_DIR = "logging.loggingDir"; //$NON-NLS-1$
	static final String CONFIG_THEME_DIR= "desktop.theme"; //$NON-NLS-1$
	static final String CONFIG_SERVICE_URL= "[@serviceURL]"; //$NON-NLS-1$
	
	static final String CONFIG_SERVICES_CMSERVICE = "desktop.services.cmservice"; //$NON-NLS-1$
	static final String CONFIG_SERVICES_ODSERVICE = "desktop.services.odservice"; //$NON-NLS-1$
	static final String CONFIG_SERVICES_CESERVICE = "desktop.services.ceservice"; //$NON-NLS-1$
	static final String CONFIG_SERVICES_P8SERVICE = "desktop.services.p8service"; //$NON-NLS-1$
	static final String CONFIG_SERVICES_VIEWSERVICE = "desktop.services.viewerservice";  //$NON-NLS-1$
	
	// Library configuration constants
	static final String CONFIG_LIBRARY = "library"; //$NON-NLS-1$
	static final String CONFIG_LIBRARY_HOSTNAME = "hostName"; //$NON-NLS-1$
	static final String CONFIG_CE_CONNECTOR_NAME = "connectorName"; //$NON-NLS-1$
	static final String CONFIG_SERVER_PORT = "portNumber"; //$NON-NLS-1$
	static final String CONFIG_LIBRARY_DISPLAYNAME = "displayName"; //$NON-NLS-1$
	static final String CONFIG_LIBRARY_CONFIGINFO = "configInfo"; //$NON-NLS-1$

}
