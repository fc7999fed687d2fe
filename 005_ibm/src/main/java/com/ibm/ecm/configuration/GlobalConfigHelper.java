package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class GlobalConfigHelper {

	private static TenantConfigHelper tenantConfigHelper = null;

	/**
	 * If a config service URL is configured, create a tenant config helper. Otherwise initialize the Config class
	 * variables.
	 * 
	 * @throws ServletException
	 *             if initializing the Config class fails
	 */
	public synchronized static void initialize(ServletContext context, ServletConfig config, HttpServletRequest req) throws ServletException {
		// An unset or empty service URL selects local mode, where Config itself is loaded. Any
		// other value selects tenant mode and skips Config.initialize entirely.
		String configServiceUrlEnvVar = ConfigSvcConfiguration.getServiceUrl();
		if (configServiceUrlEnvVar == null || configServiceUrlEnvVar.isEmpty()) {
			try {
				Config.initialize(config.getInitParameter("enablePropertiesConfig"), config.getInitParameter("propertiesFileName"),
						Config.getSchema(context), Config.getJndi(context), context.getInitParameter("ldap"));
			} catch (Exception e) {
				// Any failure is rethrown as ServletException, so the caller's init fails.
				throw new ServletException(e);
			}
		} else {
			// Only this branch assigns the helper, so a later call with no URL leaves an earlier
			// helper in place.
			tenantConfigHelper = new TenantConfigHelper();
		}
	}
	
	public static String getConfigServiceUrl() {
		if (tenantConfigHelper != null) {
			return tenantConfigHelper.getConfigServiceUrl();
		} else {
			// Local mode reports an empty string, not null.
			return "";
		}
	}

	/**
	 * Look up the tenantId for the request.
	 * 
	 * @param req
	 *            The HttpServletRequest
	 * @return the tenantId, or null when no config service is used
	 * @throws Exception
	 *             if the tenant lookup fails
	 */
	public static String getTenantId(HttpServletRequest req) throws Exception {
		if (tenantConfigHelper != null) {
			return tenantConfigHelper.lookupTenantId(req);
		} else {
			return null;
		}
	}

	public static ConfigInterface getConfigInterface(HttpServletRequest req) {
		ConfigInterface c = null;
		if (tenantConfigHelper != null) {
			try {
				c = tenantConfigHelper.getTenantConfig(tenantConfigHelper.lookupTenantId(req));
			} catch (Exception e) {
				AdminLogger.logError(GlobalConfigHelper.class, "getConfigInterface", "Exception: ", e);
				c = null;
			}
		} else {
			// Local mode hands out a fresh wrapper on each call.
			c = new ConfigWrapper();
		}
		return c;
	}

	public static ConfigInterface getConfigInterface(String tenantId) {
		ConfigInterface c = null;
		if (tenantConfigHelper != null) {
			try {
				c = tenantConfigHelper.getTenantConfig(tenantId);
			} catch (Exception e) {
				AdminLogger.logError(GlobalConfigHelper.class, "getConfigInterface", "Exception: ", e);
				c = null;
			}
		} else {
			c = new ConfigWrapper();
		}
		return c;
	}

}
