package com.ibm.ecm.cmis.util;

import com.ibm.ecm.integration.common.authentication.AuthenticationConfig;
import com.ibm.ecm.integration.common.util.ConfigObject;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The settings of the CMIS server. They are read once: the classpath resource cmis.properties
 * (when there is one), replaced by the file named by the system property p8cmis.configFile (when it
 * is set); a setting missing from both has the default below. Keys:
 * <pre>
 *   cmis.url                             base URL of the server (scheme://host:port); default: taken from each request
 *   ce.url                               URL of the content engine; default http://localhost:9080/ce/
 *   ce.domain                            name of the content engine domain; default: the local domain
 *   ce.stanza                            JAAS stanza for signing in; default none
 *   cmis.defaultMaxItems                 page size when a request gives no maxItems; default 50
 *   cmis.maxDepth                        largest depth of a tree request; default 10
 *   cmis.defaultPropertyFilter           property filter when a request gives none; default *
 *   cmis.escapeUnsafeStringCharacters    escape characters that XML 1.0 cannot carry; default false
 *   cmis.monitoring                      collect message traces and monitoring data; default false
 *   cmis.proxyLogin                      sign every request in as the proxy user; default false
 *   cmis.proxyUser, cmis.proxyPassword   the proxy user
 *   cmis.exceptionHandler                class of the exception handler; default CMISBootstrap.P8ExceptionHandler
 * </pre>
 */
public class CMISConfig extends ConfigObject implements AuthenticationConfig
{
	private static Log logger = LogFactory.getLog(CMISConfig.class);

	/** Classpath resource with the settings. */
	public static final String CONFIG_RESOURCE = "cmis.properties";

	private String cmisURL;
	private String contentEngineURL;
	private String domainName;
	private String jaasStanza;
	private int defaultMaxItems;
	private int maxDepth;
	private String defaultPropertyFilter;
	private boolean escapeUnsafeStringCharacters;
	private boolean monitoringEnabled;
	private boolean proxyLogin;
	private String proxyUsername;
	private String proxyPassword;
	private String exceptionHandlerClass;

	public CMISConfig()
	{
		try
		{
			setConfigFile(CONFIG_RESOURCE);
		}
		catch (IOException e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("No " + CONFIG_RESOURCE + " on the classpath, using the defaults.");
			}
			setProperties(new Properties());
			loadConfig();
		}
		try
		{
			setConfigFromFileSpecifiedByJvmSystemProperty();
		}
		catch (IOException e)
		{
			logger.error("Cannot read the file named by " + JVM_PROP_CMIS_CONFIG_FILE, e);
		}
	}

	/** Copies the settings out of the properties, with the defaults for missing ones. */
	@Override
	public void loadConfig()
	{
		cmisURL = getSetting("cmis.url", null);
		if (cmisURL != null && cmisURL.endsWith("/"))
		{
			cmisURL = cmisURL.substring(0, cmisURL.length() - 1);
		}
		contentEngineURL = getSetting("ce.url", "http://localhost:9080/ce/");
		domainName = getSetting("ce.domain", null);
		jaasStanza = getSetting("ce.stanza", null);
		defaultMaxItems = getPropertyAsInteger("cmis.defaultMaxItems", 50).intValue();
		maxDepth = getPropertyAsInteger("cmis.maxDepth", 10).intValue();
		defaultPropertyFilter = getSetting("cmis.defaultPropertyFilter", "*");
		escapeUnsafeStringCharacters = getPropertyAsBoolean("cmis.escapeUnsafeStringCharacters", false);
		monitoringEnabled = getPropertyAsBoolean("cmis.monitoring", false);
		proxyLogin = getPropertyAsBoolean("cmis.proxyLogin", false);
		proxyUsername = getSetting("cmis.proxyUser", null);
		proxyPassword = getSetting("cmis.proxyPassword", null);
		exceptionHandlerClass = getSetting("cmis.exceptionHandler", null);
	}

	/** A setting, or the default when it is not set or empty. */
	private String getSetting(String key, String defaultValue)
	{
		String v = getProperty(key);
		return (v == null || v.length() == 0) ? defaultValue : v;
	}

	/** The configured base URL of the server, or null to take it from each request. */
	public String getCmisURL()
	{
		return cmisURL;
	}

	public String getContentEngineURL()
	{
		return contentEngineURL;
	}

	/** The domain name, or null for the local domain. */
	public String getDomainName()
	{
		return domainName;
	}

	public String getJaasStanza()
	{
		return jaasStanza;
	}

	public int getDefaultMaxItems()
	{
		return defaultMaxItems;
	}

	public int getMaxDepth()
	{
		return maxDepth;
	}

	public String getDefaultPropertyFilter()
	{
		return defaultPropertyFilter;
	}

	public boolean isEscapeUnsafeStringCharacters()
	{
		return escapeUnsafeStringCharacters;
	}

	public boolean isMonitoringEnabled()
	{
		return monitoringEnabled;
	}

	public String getExceptionHandlerClass()
	{
		return exceptionHandlerClass;
	}

	public boolean allowProxyLogin()
	{
		return proxyLogin;
	}

	public String getProxyUsername()
	{
		return proxyUsername;
	}

	public String getProxyPassword()
	{
		return proxyPassword;
	}
}
