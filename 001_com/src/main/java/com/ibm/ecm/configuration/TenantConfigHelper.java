package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.websphere.security.auth.WSSubject;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Hands out one TenantConfig per tenant ID from a static map shared by every helper instance, so
 * each tenant's configuration is built once and then reused.
 */
class TenantConfigHelper {

	private static HashMap<String, TenantConfig> m_tenantMap = new HashMap<String, TenantConfig>();
	private static PropertiesConfiguration m_defaultConfiguration = null;
	private static boolean m_skipUserObjectCaching = true;

	/**
	 * Both static fields are written here, so each new helper re-reads the caching flag for tenant
	 * configs created after it.
	 */
	public TenantConfigHelper() {
		/*
		 * Check if the default value of "skipUserObjectCaching" has been overridden by
		 * the env variable "skipUserObjectCaching".
		 */
		String skipUserObjectCachingEnvVar = System.getenv("skipUserObjectCaching");
		if (skipUserObjectCachingEnvVar != null && skipUserObjectCachingEnvVar.length() > 0) {
			try {
				// parseBoolean accepts only "true", ignoring case; any other text, such as "yes"
				// or "1", sets the flag to false.
				m_skipUserObjectCaching = Boolean.parseBoolean(skipUserObjectCachingEnvVar);
			} catch (Exception e) {
				m_skipUserObjectCaching = true;
			}
		}

		// The default configuration provides fallback settings for each tenant
		m_defaultConfiguration = getDefaultConfiguration();	
	}

	public String getConfigServiceUrl() {
		return ConfigSvcConfiguration.getServiceUrl();
	}
	/**
	 * Gets the tenant configuration from the hashmap and returns it, if found. If the tenant config is
	 * not found in the hashmap, it is constructed from the config service configuration and the
	 * default configuration, stored and initialized.
	 */
	public TenantConfig getTenantConfig(String tenantId) throws Exception {

		if (tenantId == null || tenantId.isEmpty()) {
			throw new Exception("The tenant ID is null or empty.");
		}

		// Key is the tenant ID
		synchronized (m_tenantMap) {
			TenantConfig tenantConfig = m_tenantMap.get(tenantId);
			if (tenantConfig == null) {
				ConfigSvcConfiguration configSvcConfig = new ConfigSvcConfiguration(tenantId);
				DefaultTenantConfigWrapper defaultConfigWrapper = new DefaultTenantConfigWrapper(tenantId, m_defaultConfiguration);
				tenantConfig = new TenantConfig(configSvcConfig, defaultConfigWrapper, m_skipUserObjectCaching);
				// The entry is stored only after initialize() succeeds, so if initialization throws,
				// later calls for this tenant build and initialize a new object.
				tenantConfig.initialize();
				m_tenantMap.put(tenantId, tenantConfig);
			}

			return tenantConfig;
		}
	}

	/**
	 * Retrieves the tenant ID of the caller subject through the GAF helper.
	 */
	public String lookupTenantId(HttpServletRequest request) throws Exception {
		String tenantId = null;
		try {
			Subject currentSubject = WSSubject.getCallerSubject(); 
			if (currentSubject != null) {
				// The helper class is resolved by name at run time; if it cannot be loaded, the
				// catch below swallows the error and the empty-ID check throws.
				Class<?> gafHelperClass = Class.forName("com.ibm.ecm.box.auth.helper.GafHelper");
				Method getInstanceMethod = gafHelperClass.getDeclaredMethod("getInstance", Subject.class);
				getInstanceMethod.setAccessible(true);
				Object gafHelperInstance = getInstanceMethod.invoke(null, currentSubject);
				Method getTenantIdMethod = gafHelperClass.getMethod("getTenantId");
				if (getTenantIdMethod != null) {
					tenantId = (String) getTenantIdMethod.invoke(gafHelperInstance);
					if (tenantId != null) {
						// Strip surrounding braces
						if (tenantId.startsWith("{")) {
							tenantId = tenantId.substring(1);
						}
						int nIndex = tenantId.lastIndexOf("}");
						if (nIndex != -1) {
							tenantId = tenantId.substring(0, nIndex);
						}
						// Run it through the URLEncoder unless it is already encoded
						if (tenantId.indexOf("%") == -1) {
							tenantId = URLEncoder.encode(tenantId.trim(), "UTF-8");
						}
						else {
							tenantId = tenantId.trim();
						}
					}
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		if (tenantId == null || tenantId.isEmpty()) {
			throw new Exception("The tenant ID is null or empty.");
		}

		return tenantId;
	}

	/**
	 * Return default configuration properties used as a fallback
	 * for properties not present in the configuration service properties.
	 */
	private PropertiesConfiguration getDefaultConfiguration() {
		final String methodName = "getDefaultConfiguration";
		if (m_defaultConfiguration == null) {
			String configResourceName = "/com/ibm/ecm/configuration/DefaultConfiguration.properties";

			// Check to see if the default resource name has been overridden by an env variable.
			String defaultConfigResourceNameEnvVar = System.getenv("DefaultConfigResourceName");
			if (defaultConfigResourceNameEnvVar != null && !defaultConfigResourceNameEnvVar.trim().isEmpty()) {
				configResourceName = defaultConfigResourceNameEnvVar.trim();
			}

			// A name without a leading '/' is resolved relative to the package of Config.
			URL url = Config.class.getResource(configResourceName);
			m_defaultConfiguration = new PropertiesConfiguration();
			// Set before load() so values are split on ';' while parsing; commas inside values
			// stay intact.
			m_defaultConfiguration.setListDelimiter(';');
			if (url != null) {
				m_defaultConfiguration.setURL(url);
			}
			AdminLogger.logInfo(this, methodName, "Loading default configuration from " + url);
			try {
				m_defaultConfiguration.load();
			} catch (Exception e) {
				AdminLogger.logError(Config.class, methodName, "Exception: ", e);
			}
			// Enabled only after load() so reading the file causes no writes; later property
			// changes are saved back to the same URL.
			m_defaultConfiguration.setAutoSave(true);
			AdminLogger.logDebug(this, methodName, "Default configuration loaded.");
		}

		return m_defaultConfiguration;
	}
}
