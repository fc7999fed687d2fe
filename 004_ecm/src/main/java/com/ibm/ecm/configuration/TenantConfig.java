package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.jaxrs.NavigatorContext;
import com.ibm.ecm.jaxrs.SystemProperties;
import com.ibm.ecm.serviceability.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.MapConfiguration;

/**
 * This class contains the configuration values for a tenant in a multi-tenant
 * environment.
 * 
 */
public class TenantConfig extends GlobalConfig implements ConfigInterface
{
	/**
	 * A list of {@link ConfigurationObject} classes that can only be defined in 
	 * the global configuration store. These classes cannot have any multi-tenant 
	 * specific data. 
	 */	
	private static final Set<String> GLOBAL_CONFIG_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			AdminRoleConfig.class.getSimpleName(),
			DesktopAdminAccessConfig.class.getSimpleName(),
			FilenetConfig.class.getSimpleName(),
			IconConfig.class.getSimpleName(),
			IconStatusConfig.class.getSimpleName(),
			IdLabelConfig.class.getSimpleName(),
			InterfaceTextConfig.class.getSimpleName(),
			InterfaceTextLocaleConfig.class.getSimpleName(),
			LocaleConfig.class.getSimpleName(),
			MobileFeatureConfig.class.getSimpleName(),
			ODLoginConfig.class.getSimpleName(),
			PluginConfig.class.getSimpleName(),
			RedactionReasonConfig.class.getSimpleName(),
			ServerConfig.class.getSimpleName(),
			TenantRegistrationConfig.class.getSimpleName(),
			ViewOneConfig.class.getSimpleName())));

	/**
	 * The map of tenant configurations. Each {@link TenantConfig} object within
	 * the map represents a single tenant.
	 */	
	private static Hashtable<String, TenantConfig> tenantMap = new Hashtable<String, TenantConfig>();

	/**
	 * The default tenant configuration to use as the base. Any configuration 
	 * values that are missing from a specific tenant will use this value.
	 */
	private static AbstractConfiguration defaultTenantConfiguration = null;

	/**
	 * The Global Config object of the system associated with this TenantConfig instance.
	 */
	private GlobalConfig globalConfig;

	/**
	 * The constructor for the {@link TenantConfig} class.
	 * 
	 * @param globalConfig The Global Config object of the system associated with this TenantConfig instance.
	 * @param cache The cache that is associated with this TenantConfig
	 */
	TenantConfig(GlobalConfig globalConfig, CacheInterface cache)
	{
		super(cache);
		this.globalConfig = globalConfig;
	}

	/**
	 * the configuration service object
	 */
	private ConfigSvcConfiguration m_configuration = null;
	
	/**
	 * the default configuration object
	 */
	private DefaultTenantConfigWrapper m_defaultConfiguration = null;

	/**
	 * Create an instance of the TenantConfig.
	 * 
	 * @param configSvcConfig
	 *            The configuration service configuration
	 * @param defaultConfig
	 *            The default configuration
	 * @param skipUserObjectCaching
	 *            Skip caching user specific objects
	 */
	public TenantConfig(ConfigSvcConfiguration configSvcConfig,
			DefaultTenantConfigWrapper defaultConfig, boolean skipUserObjectCaching) {

		// The cache starts with its own settings. initialize must be called afterwards to apply
		// the application's expiration period and sleep time.
		this(Config.getGlobalConfig(), new TenantCache());
		m_configuration = configSvcConfig;
		m_defaultConfiguration = defaultConfig;
		this.skipUserObjectCaching = skipUserObjectCaching;
	}

	/**
	 * Initialize from the configuration service and the default configuration, then the cache
	 * settings from the default application configuration; fixed values are used when it cannot
	 * be read.
	 */
	public void initialize() {
		initialize(m_configuration, m_defaultConfiguration);
		TenantCache m_cache = (TenantCache) getCache();
		try {
			// This lookup goes through the cache, so the navigator application object is cached
			// before the expiration period below is set.
			ApplicationConfig appConfig = getApplicationConfig("navigator");
			m_cache.setDefaultObjectExpirationPeriod(appConfig.getObjectExpiration());
			m_cache.setThreadSleepTime(appConfig.getThreadSleepTime()); 
		} catch (Exception ex) {
			// Any failure, including a missing navigator application, falls back to 10 and 5.
			m_cache.setDefaultObjectExpirationPeriod(10);
			m_cache.setThreadSleepTime(5); 
		}
	}
	
	/**
	 * Gets the tenant's configuration settings. If the tenant's configuration 
	 * object already exists, it is returned. Otherwise, a new tenant configuration 
	 * object is created and returned.
	 * 
	 * @return The tenant configuration settings.
	 */
	static TenantConfig getTenantConfig(String tenantId)
	{
		// Null and empty ids are rejected here, before the class lock is taken, so the tenant map
		// never gets an empty key. Hashtable would also refuse a null key.
		if( tenantId == null || tenantId.isEmpty() )
			throw new IllegalArgumentException("The tenantId value is invalid: " + tenantId);
		
		return createTenantConfig(tenantId);
    }

	/**
	 * Creates the tenant configuration settings for the given tenantId.
	 * 
	 * <p>
	 * If an object already exists for this tenant, it is returned.
	 * </p>
	 * 
	 * @return The tenant configuration settings.
	 */
	private static synchronized TenantConfig createTenantConfig(String tenantId)
	{
		// The whole method holds the class lock, so callers that race on one tenantId all get the
		// same instance rather than each building its own.
		if (tenantMap.containsKey(tenantId))
		{
			return tenantMap.get(tenantId);
		}
		
		TenantConfig tenantConfig = new TenantConfig(Config.getGlobalConfig(), new ConfigCache());

		// The default properties load only once, on the first tenant, and that one object is the
		// shared fallback for every tenant.
		if( defaultTenantConfiguration == null )
			defaultTenantConfiguration = loadPropertiesConfiguration("/com/ibm/ecm/configuration/DefaultTenantConfiguration.properties"); 
		
		// The entry goes into the map before initialization. A nested call on the same thread for
		// this tenant re-enters the lock and gets this instance back instead of building a second
		// one.
		tenantMap.put(tenantId,  tenantConfig);
		
		try {
		if (Config.usingPropertiesFile())
		{
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("application.navigator", "threadSleepTime=5");
			properties.put("settings.navigator.default", "adminUsers=suser");
			MapConfiguration configMap = new MapConfiguration(properties);
			// With ';' as the list delimiter, a value such as "a;b" would read as two entries. The
			// fixed values above contain no ';', so each one stays a single value.
			configMap.setListDelimiter(';');
			tenantConfig.initialize(configMap, defaultTenantConfiguration);
		}
		else
		{
			// The tenant data store must exist before tenantDataStore(tenantId) is read on the
			// next line.
			initializeTenantDataStore(tenantId);
			tenantConfig.initialize(DataStore.tenantDataStore(tenantId), defaultTenantConfiguration);
		}
		} catch (RuntimeException e) {
			tenantMap.remove(tenantId);
			throw e;
		}
		
		return tenantConfig;
	}
	
	
	/**
	 * Verifies and initializes the tenant data store if it is not already initialized. 
	 * 
	 * @param tenantId The tenant whose data store is initialized.
	 * @throws RuntimeException The tenant is not registered or its data store could not be initialized.
	 */
	private static synchronized void initializeTenantDataStore(String tenantId)
    {
		// An existing store returns at once, so the registration lookup and store setup run only
		// the first time for each tenant.
		if (DataStore.tenantDataStore(tenantId) != null) return;
		
		try
    	{
    		TenantRegistrationConfig tenantRegConfig = Config.getGlobalConfig().getTenantRegistrationConfig(tenantId);
        	// A registration that is still new is treated as not found, and no data store is built
        	// for it.
        	if (tenantRegConfig.isNew())
        		throw new RuntimeException("tenant registration not found for: {0}" + tenantId);
        	
        	SystemProperties props = SystemProperties.singleton();

        	DataStore.initializeTenantDataStore(tenantRegConfig, 
        			props.tenantDBSchemaPrefix(), 
        			props.tenantDBJNDIPrefix());
    	}
    	catch (Exception e)
    	{
    		// Every failure, including the missing-registration case above, reaches the caller as
    		// one RuntimeException that keeps the original cause.
    		throw new RuntimeException("failed to initialize tenant data store for: {0}" + tenantId, e);
    	}
    }

	
	/**
	 * This method is used to remove a tenant config from the map of tenant configs. Only a DevOps user is allowed 
	 * to call this method. It disables the cache for the removed tenant config.
	 * 
	 * @param tenantId  -  The tenant to be removed.
	 */
	public static synchronized void removeTenantConfig(String tenantId) {
		
		// Only a devops user is allowed to remove a tenant config
		if (NavigatorContext.instance().tenantUserRole() != NavigatorContext.UserRole.DEVOPS)
			throw new IllegalStateException("Only a DevOps user can remove a tenant config");
		
		// Removing a tenant that is not in the map does nothing. The next getTenantConfig for a
		// removed tenant builds a fresh instance.
		if (tenantMap.containsKey(tenantId)) {
			Logger.logDebug(TenantConfig.class, "removeTenantConfig", "removing tenant config for tenant: {0}", tenantId);
			TenantConfig removedConfig = tenantMap.remove(tenantId);
			if (removedConfig != null ) {
				removedConfig.reinitialize();
				((ConfigCache)removedConfig.getCache()).setThreadSleepTime(0);  // Disable the cache for the tenant being removed.
			}
		}
	}
	
	/**
	 * Reinitialize the TenantConfig map.
	 */
	static void reinitializeMap()
	{
		// This swaps in an empty map without touching existing instances. Anyone still holding an
		// old TenantConfig keeps using it.
		tenantMap = new Hashtable<String, TenantConfig>();
	}

	/**
	 * Gets the configuration object for the given class, using the given identifier prefix 
	 * and identifier defined in the properties for the navigator. 
	 * 
	 * @param configClass The class of object to load the configuration for.
	 * @param idPrefix The identifier prefix of the {@link PropertyConfig} object.
	 * @param id The identifier of the {@link PropertyConfig} object.
	 * @param flags Optional flags for the _getConfiguration method.
	 * 
	 * @return The configuration object.
	 * 
	 * @throws ConfigurationException A property value could not be parsed.
	 * @throws MissingValueException A value is missing.
	 */
	@Override
	public <T extends ConfigurationObject> T getConfiguration(Class<T> configClass, String idPrefix, String id, boolean... flags)
			throws ConfigurationException, MissingValueException
	{
		final String methodName = "getConfiguration";
		
		// Global-only classes skip the tenant store and always come from the global configuration.
		if (GLOBAL_CONFIG_CLASSES.contains(configClass.getSimpleName()))
		{
			T config = globalConfig.getConfiguration(configClass, idPrefix, id);
			// Tenant callers get a clone marked as cloned, so the global object is not shared or
			// cloned again. If cloning fails, the uncloned global object is returned.
			if (!config.cloned)
			{
				try
				{
					config = (T) config.clone();
					config.cloned = true;
				}
				catch (Exception e)
				{
					if (Logger.isDebugLogged())
						Logger.logError(this, methodName, e, "Error cloning a {0} configuration object.", configClass.getName());
				}
			}

			return config;
		}
		
		T tenantConfig = _getConfiguration(this.getConfiguration(), configClass, idPrefix, id, flags);
		
		// Objects that did not come from the tenant store are completed by type. Application and
		// settings objects are merged with global values, desktops and repositories get tenant
		// setup, and any other type is returned as read.
		if (!tenantConfig.fromTenant)
		{
			if (tenantConfig instanceof ApplicationConfig)
			{
				// The global application lookup passes a null prefix, unlike the settings lookup
				// below, which passes the caller's prefix and flags.
				ApplicationConfig configFromGlobal = globalConfig.getConfiguration(ApplicationConfig.class, null, id);
				((ApplicationConfig) tenantConfig).mergeFromConfig(configFromGlobal);
			}
			else if (tenantConfig instanceof DesktopConfig)
			{
				((DesktopConfig) tenantConfig).initForTenant();
			}
			else if (tenantConfig instanceof RepositoryConfig)
			{
				((RepositoryConfig) tenantConfig).initForTenant();
			}
			else if (tenantConfig instanceof SettingsConfig)
			{
				SettingsConfig configFromGlobal = globalConfig.getConfiguration(SettingsConfig.class, idPrefix, id, flags);
				((SettingsConfig) tenantConfig).mergeFromConfig(configFromGlobal);
			}
			
		}
		
		return tenantConfig;
	}
	
	/**
	 * This turns off help for the tenant level config in multi-tenant case.
	 */
	@Override
	public void setDefaultHelpURL( SettingsConfig settingsConfig )
	{
	}
}
