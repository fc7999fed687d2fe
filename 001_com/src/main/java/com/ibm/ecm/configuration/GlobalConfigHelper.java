package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class GlobalConfigHelper {

	/**
	 * Null means local (non-tenant) mode. Only initialize() sets it, under the class lock, and
	 * once set it is never cleared here.
	 */
	private static TenantConfigHelper tenantConfigHelper = null;

	/**
	 * Initialize the global config helper. When a config service URL is
	 * available a tenant config helper is created, otherwise the local
	 * configuration is initialized from the servlet parameters.
	 * 
	 * @param servletContext
	 * @throws ServletException
	 */
	public static synchronized void initialize(ServletContext servletContext,
			ServletConfig servletConfig, HttpServletRequest request)
			throws ServletException {
		String configServiceUrlEnvVar = ConfigSvcConfiguration.getServiceUrl();
		// A null or empty service URL both select local configuration from the servlet and context
		// init parameters.
		if (configServiceUrlEnvVar != null && !configServiceUrlEnvVar.isEmpty()) {
			// Config Service URL. We are ready.
			tenantConfigHelper = new TenantConfigHelper();
		} else {
			// no config service URL, the variables are the property file
			// and database settings.
			try {
				Config.initialize(
						servletConfig.getInitParameter("enablePropertiesConfig"),
						servletConfig.getInitParameter("propertiesFileName"),
						servletContext.getInitParameter("schema"),
						servletContext.getInitParameter("jndi"), servletContext.getInitParameter("ldap"));
			} catch (Exception e) {
				// Any failure is wrapped so that servlet initialization fails instead of running
				// without configuration.
				throw new ServletException(e);
			}
			
			
		}
	}
	
	/***
	 * Return the Config Service URL
	 * 
	 * @return the config service URL of the tenant config helper, or an empty
	 * String if there is no tenant config helper.
	 */
	public static String getConfigServiceUrl() {
		if (tenantConfigHelper != null){
			return tenantConfigHelper.getConfigServiceUrl();
		}else{
			// Local mode returns an empty string, never null, so callers can test with isEmpty().
			return "";
		}
	}

	/**
	 * Returns null in local mode; lookup exceptions from the tenant helper propagate to the
	 * caller.
	 */
	public static String getTenantId(HttpServletRequest request)
			throws Exception {
		if (tenantConfigHelper != null) {
			return tenantConfigHelper.lookupTenantId(request);
		}

		return null;
	}

	/**
	 * Get the appropriate configuration interface based on the HTTP request
	 * that is being processed. This call will ensure that either the
	 * TenantConfig or Config class is returned as a ConfigInterface class
	 * depending on whether we are running in secure tenant mode.
	 * 
	 * @param request
	 * @return the specific interface
	 */
	public static ConfigInterface getConfigInterface(HttpServletRequest request) {
		if (tenantConfigHelper != null) {
			try {
				return tenantConfigHelper.getTenantConfig(tenantConfigHelper
						.lookupTenantId(request));
			} catch (Exception e) {
				AdminLogger.logError(GlobalConfigHelper.class,
						"getConfigInterface", "Exception: ", e);
				// Tenant lookup failures are logged and turned into null, so callers in tenant
				// mode must handle a null result.
				return null;
			}
		}

		// Local mode never returns null, and each call gets a new wrapper instance.
		return new ConfigWrapper();
	}

	/**
	 * Get the appropriate configuration interface based on the given tenant
	 * id. This call will ensure that either the TenantConfig or Config class is
	 * returned as a ConfigInterface class depending on whether we are running
	 * in secure tenant mode.
	 * 
	 * @param tenantId
	 * @return the specific interface
	 */
	public static ConfigInterface getConfigInterface(String tenantId) {
		if (tenantConfigHelper != null) {
			try {
				return tenantConfigHelper.getTenantConfig(tenantId);
			} catch (Exception e) {
				AdminLogger.logError(GlobalConfigHelper.class,
						"getConfigInterface", "Exception: ", e);
				// Same contract as the request-based variant: log, then return null on any tenant
				// failure.
				return null;
			}
		}

		return new ConfigWrapper();
	}

	/**
	 * Get the configuration interface when no request or tenant id is at hand.
	 * 
	 * @return the specific interface
	 */
	public static ConfigInterface getConfigInterface() {
		return getConfigInterface((String) null);
	}

	/**
	 * @return the global (not tenant specific) configuration interface
	 */
	public static ConfigInterface getGlobalConfigInterface() {
		return Config.getGlobalConfig();
	}
}
