package com.ibm.ecm.mediator;

import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.DesktopFeatureConfig;
import com.ibm.ecm.configuration.FileTypeConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.IconConfig;
import com.ibm.ecm.configuration.IconStatusConfig;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.configuration.InterfaceTextLocaleConfig;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.configuration.MobileFeatureConfig;
import com.ibm.ecm.configuration.OAuthTokenConfig;
import com.ibm.ecm.configuration.OfficeCustomCommandConfig;
import com.ibm.ecm.configuration.PluginConfig;
import com.ibm.ecm.configuration.PropertyMappingConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.configuration.UserActionMacroConfig;
import com.ibm.ecm.configuration.ViewerConfig;
import com.ibm.ecm.configuration.ViewerContentTypeConfig;
import com.ibm.ecm.configuration.ViewerDefConfig;
import com.ibm.ecm.configuration.ViewerMappingConfig;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAsyncTaskType;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginOpenAction;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.util.ActionUtil;
import com.ibm.ecm.util.ColorUtil;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.ContainerConnection;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.LabelUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.PluginRepositoryUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.ProductUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.SystemInfo;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.box.BoxMediatorUtil;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import org.apache.struts.util.MessageResources;

/**
 * <p>
 * This mediator will create a {@link JSONObject} with values from a desktop. The mediator may also
 * contain any servers that the desktop uses.
 * </p>
 * <p>
 * An application should extend this mediator for specific applications, such as for the index or
 * login pages.
 * </p>
 */
public class DesktopMediator extends LogonMediator {

	/** the UID */
	static final long serialVersionUID = 1L;
	
	private static final String DESKTOP_SESSION_CACHE_KEY = "ICN.desktopMediator.sessionCache"; //$NON-NLS-1$

	private static final String INIT_PARAM_ENABLE_DESKTOP_CACHING = "enableDesktopCaching"; //$NON-NLS-1$

	private static final String ADMIN_USER = "admin_user"; //$NON-NLS-1$
	
	/**
	 * check if desktop caching is enabled.
	 * The optional web.xml context-param "enableDesktopCaching" will enable or disable desktop caching.
	 * If desktop caching is not defined in web.xml, it defaults to enabled.
	 */
	private static boolean isDesktopCachingEnabled(HttpSession session) {

		// get the enableDesktopCaching context-param from the web.xml
		boolean enableDesktopCaching = true;
		String enableDesktopCachingSetting = session.getServletContext().getInitParameter(INIT_PARAM_ENABLE_DESKTOP_CACHING);
		if(enableDesktopCachingSetting!=null && !enableDesktopCachingSetting.isEmpty()){
			enableDesktopCaching = Boolean.valueOf(enableDesktopCachingSetting);
		}
		
		Logger.logDebug(DesktopMediator.class, "isDesktopCachingEnabled", session, //$NON-NLS-1$
				"Desktop caching is " + (enableDesktopCaching ? "enabled" : "disabled") + " in the web.xml context-param " + INIT_PARAM_ENABLE_DESKTOP_CACHING); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		return enableDesktopCaching;
	}

	/**
	 * @param session
	 * @param create whether to create the cache if it does not exist yet
	 * @return A synchronized Map to be used as the desktop session cache, or NULL if disabled
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,byte[]> getDesktopSessionCache(HttpSession session, boolean create) {
		
		if(!isDesktopCachingEnabled(session)){
			return null;
		}
		
		Map<String,byte[]> desktopSessionCache = null;
		Object cacheObject = session.getAttribute(DESKTOP_SESSION_CACHE_KEY);
		if(cacheObject!=null && cacheObject instanceof Map){
			desktopSessionCache = (Map<String,byte[]>) cacheObject;
		}else if(create){
			desktopSessionCache = Collections.synchronizedMap(new HashMap<String,byte[]>());
			session.setAttribute(DESKTOP_SESSION_CACHE_KEY, desktopSessionCache);
		}
		return desktopSessionCache;
	}
	
	/**
	 * Resets the desktop session cache to the value of the cache passed in
	 * @param session
	 * @param desktopSessionCache
	 */
	public static void setDesktopSessionCache(HttpSession session, Map<String,byte[]> desktopSessionCache){
		
		if(!isDesktopCachingEnabled(session)){
			return;
		}
		
        session.setAttribute(DESKTOP_SESSION_CACHE_KEY, desktopSessionCache);
	}
	
	private String desktopName = null;
	private DesktopConfig desktopConfig;
	private ApplicationConfig appConfig;
	private Plugin[] plugins; 
	private ViewerConfig viewerConfig;
	private ThemeConfig themeConfig = null;
	private List<ViewerDefConfig> definitions = null;
	private List<ViewerContentTypeConfig> contentTypes = null;
	private Collection<ViewerMappingConfig> defaultViewerMapping = null;
	protected JSONObject taskManagerRoles = null;
	private SettingsConfig settingsConfig;
	private Hashtable<String, List<MenuConfig>> menus;
	private List<IconConfig> iconConfigs = null;
	private List<IconStatusConfig> iconStatusConfigs = null;
	private List<InterfaceTextConfig> applicationLabels = null;
	
	// used for caching the json object across requests for the same desktop
	private JSONObject jsonObject = null;
	private String desktopCacheKey;
	// for mobile
	private boolean requestFromMobile = false;

	/**
	 * Constructor
	 * 
	 * @param request
	 *            the HttpServletRequest object.
	 * @param messageResources
	 *            the message resources.
	 * @param locale
	 *            the locale.
	 * @param useLastCache
	 *            whether to use the last cache for the request.
	 * @param desktopCacheKey
	 *            the cache key to use, can be null if useLastCache is false
	 */
	public DesktopMediator(HttpServletRequest request, MessageResources messageResources, Locale locale, boolean useLastCache, String desktopCacheKey) {
		super(request, messageResources, locale);
		this.desktopCacheKey = desktopCacheKey;
		if (useLastCache) {
			jsonObject = getCachedDesktop();
			if(jsonObject != null && jsonObject.containsKey("warnings")) { //$NON-NLS-1$
				jsonObject.remove("warnings"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @see LogonMediator#LogonMediator(HttpServletRequest, BaseMediator)
	 */
	protected DesktopMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	/**
	 * Returns the cached desktop.
	 * @return the desktop JSON object or null if the desktop is not found. 
	 */
	private JSONObject getCachedDesktop(){
		
		final String methodName = "getCachedDesktop"; //$NON-NLS-1$
		
		JSONObject cachedDesktop = null;
		try{
		
			Map<String,byte[]> desktopSessionCache = getDesktopSessionCache(request.getSession(), true); 
			if(desktopSessionCache!=null && desktopCacheKey!=null){
				StringBuffer unzipped = null;
	
				BufferedReader reader =  null;
	
				try {
					byte[] zipped = desktopSessionCache.get(desktopCacheKey);
					if(zipped!=null){
						unzipped = new StringBuffer();
	
						ByteArrayInputStream inputStream = new ByteArrayInputStream(zipped);
						GZIPInputStream ungzip = new GZIPInputStream(inputStream);
						InputStreamReader ungzipStream = new InputStreamReader(ungzip, "UTF-8"); //$NON-NLS-1$
						reader = new BufferedReader(ungzipStream);
						String line;
						while ((line = reader.readLine()) != null){
							unzipped.append(line);
						}
					}
	
				} finally {
					if(reader!=null) reader.close();
				}
	
				if(unzipped!=null){
					
					String desktopJson = unzipped.toString();
					
					if(desktopJson!=null && !desktopJson.isEmpty()){
						
						try{
							cachedDesktop = (JSONObject) JSONObject.parse(desktopJson);
						}catch(Exception e){}
					}
				}
			}
		}catch(Throwable e){
			Logger.logDebug(this, methodName, request, "Unexpected exception retrieving the cached desktop from the session: " + Logger.getStackTraceAsString(e)); //$NON-NLS-1$
		}
		return cachedDesktop;
	}
	
	private void saveCachedDesktop(){
		
		final String methodName = "saveCachedDesktop"; //$NON-NLS-1$
		
		if(desktopCacheKey!=null && jsonObject != null){
			try{
				
				Map<String,byte[]> desktopSessionCache = getDesktopSessionCache(request.getSession(), true); 
				if(desktopSessionCache!=null){
					
					String desktopJson = jsonObject.toString();
					
					GZIPOutputStream gzip = null;
					ByteArrayOutputStream zipped = null;
					try {
						zipped = new ByteArrayOutputStream();
						gzip = new GZIPOutputStream(zipped);
						gzip.write(desktopJson.getBytes("UTF-8")); //$NON-NLS-1$
						gzip.flush();
						
					} finally {
						if(gzip!=null) gzip.close();
					}
					
					if(zipped!=null && zipped.size()>0){
						desktopSessionCache.put(desktopCacheKey, zipped.toByteArray());
					}
				}
				
			}catch(Throwable e){
				Logger.logDebug(this, methodName, request, "Unexpected exception saving the cached desktop in the session: " + Logger.getStackTraceAsString(e)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * sets the roles for the current user for task security
	 * 
	 * @param taskManagerRoles
	 *            the roles
	 */
	@Override
	public void setTaskManagerRoles(JSONObject taskManagerRoles) {
		this.taskManagerRoles = taskManagerRoles;
	}

	/**
	 * Set the desktop configuration to be used by this mediator.
	 * 
	 * @param desktopConfig
	 *            the desktop configuration.
	 */
	public void setDesktop(DesktopConfig desktopConfig) {
		this.desktopConfig = desktopConfig;

	}

	/**
	 * Set the application configuration to be used by this mediator.
	 * 
	 * @param appConfig
	 *            the application configuration.
	 */
	public void setApplicationConfig(ApplicationConfig appConfig) {
		this.appConfig = appConfig;

	}

	/**
	 * Set the {@link Plugin} objects to be used by the desktop.
	 * 
	 * @param plugins
	 *            the plugins
	 */
	public void setPlugins(Plugin[] plugins) {
		this.plugins = plugins;
	}

	/**
	 * Sets the name of the desktop being processed.
	 * 
	 * @param desktopName
	 *            the name of the desktop.
	 */
	public void setDesktopName(String desktopName) {
		this.desktopName = desktopName;
	}

	/**
	 * Returns the name of the desktop being processed.
	 * 
	 * @return the name of the desktop.
	 */
	public String getDesktopName() {
		return desktopName;
	}

	/**
	 * Set the viewer config to be use by the desktop.
	 * 
	 * @param viewerConfig
	 *            the viewer configuration object.
	 */
	public void setViewerConfig(ViewerConfig viewerConfig) {
		this.viewerConfig = viewerConfig;
	}

	/**
	 * Set the theme configuration to be used by the desktop.
	 * 
	 * @param themeConfig
	 *            the theme configuration object.
	 */
	public void setThemeConfig(ThemeConfig themeConfig) {
		this.themeConfig = themeConfig;
	}
	
	/**
	 * Set the settings configuration to be used by the desktop.
	 * @param settingsConfig
	 */
	public void setSettingsConfig(SettingsConfig settingsConfig){
		this.settingsConfig = settingsConfig;
	}

	/**
	 * setter for setting the list of {@link ViewerDefConfig} objects.
	 * 
	 * @param definitions
	 *            the list.
	 */
	public void setViewerDefConfigs(List<ViewerDefConfig> definitions) {
		this.definitions = definitions;
	}

	/**
	 * setter for setting the list of {@link ViewerContentTypeConfig} objects.
	 * 
	 * @param contentTypes
	 *            the list.
	 */
	public void setViewerContentTypeConfigs(List<ViewerContentTypeConfig> contentTypes) {
		this.contentTypes = contentTypes;
	}

	/**
	 * setter for setting the list of {@link ViewerMappingConfig} objects.
	 * 
	 * @param defaultViewerMapping
	 *            the list.
	 */
	public void setDefaultViewerMappingConfigs(List<ViewerMappingConfig> defaultViewerMapping) {
		this.defaultViewerMapping = defaultViewerMapping;
	}
	
	public void requestFromMobile(boolean value) {
		this.requestFromMobile = value;
	}

	/**
	 * Converts a String [] to a {@link JSONArray} object.
	 * 
	 * @param stringArray
	 *            the String [] array.
	 * @return the {@link JSONArray} object.
	 */
	private JSONArray toJSONArray(String [] stringArray) {
		JSONArray jsonArray = new JSONArray();

		if (stringArray != null) {
			for (int n=0; n<stringArray.length; n++) {
				jsonArray.add(stringArray[n]);
			}
		}

		return jsonArray;
	}

	/**
	 * Creates a {@link JSONArray} of {@link JSONObject} objects for interfacing with JavaScript
	 * objects. All {@link ViewerDefConfig} objects will be added to the returned array.
	 * 
	 * @return the {@link JSONArray} object.
	 */
	public JSONArray getViewerDefsJSON() {
		JSONArray jsonViewerDefs = new JSONArray();

		if (definitions != null) {
			for (ViewerDefConfig defConfig : definitions) {
				jsonViewerDefs.add(defConfig.toJSON());
			}
		}
		return jsonViewerDefs;
	}

	/**
	 * Creates a {@link JSONArray} of {@link JSONObject} objects for interfacing with JavaScript
	 * objects. All {@link ViewerContentTypeConfig} objects will be added to the returned array.
	 * 
	 * @return the {@link JSONArray} object.
	 */
	public JSONArray getViewerContentTypesJSON() {
		JSONArray jsonViewerContentTypes = new JSONArray();

		if (contentTypes != null) {
			for (ViewerContentTypeConfig contentTypeConfig : contentTypes) {
				jsonViewerContentTypes.add(contentTypeConfig.toJSON());
			}
		}
		return jsonViewerContentTypes;
	}

	/**
	 * Creates a {@link JSONArray} of {@link JSONObject} objects for interfacing with JavaScript
	 * objects. All {@link ViewerMappingConfig} objects will be added to the returned array.
	 * 
	 * @return the {@link JSONArray} object.
	 */
	public JSONArray getDefaultViewerMappingsJSON() {
		JSONArray jsonViewerMappings = new JSONArray();

		if (defaultViewerMapping != null) {
			for (ViewerMappingConfig mappingConfig : defaultViewerMapping) {
				jsonViewerMappings.add(mappingConfig.toJSON());
			}
		}
		return jsonViewerMappings;
	}

	/**
	 * Adds a menu to the desktop configuration from a service response.
	 * 
	 * @param menuId
	 *            the id of the menu.
	 * @param menu
	 *            the list of MenuConfig objects.
	 */
	public void addMenu(String menuId, List<MenuConfig> menu) {
		if (menus == null) {
			menus = new Hashtable<String, List<MenuConfig>>();
		}
		menus.put(menuId, menu);
	}
	
	/**
	 * Adds a set of menus
	 * 
	 * @param menuConfigs
	 *            a map of menu configs keyed on menu type
	 */
	public void addMenus(Hashtable<String, List<MenuConfig>> menuConfigs) {
		if (menus == null) {
			menus = new Hashtable<String, List<MenuConfig>>();
		}

		if (menuConfigs != null) {
			menus.putAll(menuConfigs);
		}
	}
	
	/**
	 * Sets the list of icon configuration elements for the user interface.
	 * @param iconConfigs the list of configuration elements.
	 */
	public void setIconConfigs(List<IconConfig> iconConfigs) {
		this.iconConfigs = iconConfigs;
	}

	/**
	 * Sets the list of UI icon status configuration elements for the user interface.
	 * @param iconStatusConfigs the list of UI configuration elements.
	 */
	public void setIconStatusConfigs(List<IconStatusConfig> iconStatusConfigs) {
		this.iconStatusConfigs = iconStatusConfigs;
	}

	/**
	 * Sets the list of application interface text configuration elements for the user interface.
	 * @param applicationLabels the list of configuration elements.
	 */
	public void setApplicationUILabels(List<InterfaceTextConfig> applicationLabels) {
		this.applicationLabels = applicationLabels;
	}

	/**
	 * Computes the authenticating repository.
	 * @param desktopConfig the desktop configuration containing the default repository id.
	 * @return the authenticating repository id.
	 */
	public static String computeAuthenticateRepository(
			DesktopConfig desktopConfig) {
		String authenticatingRepo = "CONTAINER"; //$NON-NLS-1$
		
		String defaultRepository = desktopConfig.getDefaultRepositoryId();
		if (defaultRepository == null) {
			return authenticatingRepo;
		}
		
		if (defaultRepository.equalsIgnoreCase("CONTAINER")) { //$NON-NLS-1$
			return authenticatingRepo;
		}
	
		RepositoryConfig defaultRepoConfig = desktopConfig.getRepository(defaultRepository);
		
		if (defaultRepoConfig == null || 
			   ((defaultRepoConfig.getType().equalsIgnoreCase("p8") && defaultRepoConfig.getProtocol().equals("FileNetP8")) || //$NON-NLS-1$ //$NON-NLS-2$
			     (defaultRepoConfig.getType().equalsIgnoreCase("cm") && defaultRepoConfig.getUseSSO()))) { //$NON-NLS-1$
			authenticatingRepo = "CONTAINER"; //$NON-NLS-1$
		} else {
			authenticatingRepo = defaultRepository;
		}
		
		return authenticatingRepo;
	}
	
	/**
	 * Returns true if the cache was used when creating the JSON object, false otherwise
	 * @return the use last cache flag
	 */
	public boolean hasLastCache() {
		return jsonObject != null;
	}

	/*
	 * Overrides the superclass to add the desktop settings, the repositories and the
	 * connection state of the current user.
	 */
	@Override
	public JSONObject toJSONObject() {

		final String methodName = "toJSONObject"; //$NON-NLS-1$ 

		Logger.logEntry(this, methodName, request);

		// check for the application parameter
		String appName = request.getParameter("application"); //$NON-NLS-1$
		appName = (appName == null || appName.isEmpty()) ? "navigator" : appName; //$NON-NLS-1$

		boolean connected = false;

		HttpSession session = request.getSession(false);

		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		
		Map<String, OAuthTokenConfig> oauthTokenMap = 
	    		configInterface.getOAuthTokenMap(request);
	    
		boolean isAdminUser = false;
		
		if (jsonObject == null) {
			
			List<PluginFeature> pluginFeaturesAdded = new ArrayList<PluginFeature>();

			// get superclass's JSON
			JSONObject jsonObject = super.toJSONObject();

			// get the app config
			try{
				if (appConfig == null) {
					appConfig = configInterface.getApplicationConfig(appName);
				}
			}catch(Exception e){
				// invalid desktop
				Logger.logError(this, methodName, request, e);
				desktopConfig = null;
			}
			if (desktopConfig != null) {
				
				isAdminUser = Util.hasAdminUser(request, desktopConfig.getApplicationName(), desktopConfig.getObjectId(), null);
				
				jsonObject.put("id", desktopConfig.getObjectId()); //$NON-NLS-1$
				jsonObject.put("name", desktopConfig.getName()); //$NON-NLS-1$
				jsonObject.put("role", desktopConfig.getMenuPrefix()); //$NON-NLS-1$
				jsonObject.put("helpURL", desktopConfig.getHelpUrl()); //$NON-NLS-1$
				
				if(settingsConfig.getHelpURL() == null || settingsConfig.getHelpURL().equals("")){
					settingsConfig.setHelpURL(request.getScheme() + "://" + request.getLocalName() + ":9090/kc");
					try{
						settingsConfig.save();
					}catch(Exception e){}
				}
				
				jsonObject.put("helpSettingsURL", settingsConfig.getHelpURL()); // Default in the form of scheme://server:9090/kc
				
				if(desktopConfig.getKCHelpTaxonomy() != null && !desktopConfig.getKCHelpTaxonomy().equals("")){
					jsonObject.put("helpTaxonomy", desktopConfig.getKCHelpTaxonomy());
					jsonObject.put("helpContext", desktopConfig.getKCHelpContext());
					jsonObject.put("helpWelcomeFile", desktopConfig.getKCHelpWelcomeFile());
				}else{
					jsonObject.put("helpTaxonomy", "/SSEUEX_2.0.3");
					jsonObject.put("helpWelcomeFile", "Content_Navigator_2.0.3_welcome.htm");
				}
				
				jsonObject.put("messageSearchURL", desktopConfig.getMessageSearchUrl()); //$NON-NLS-1$				
				
				String appNameLabelText = null;
				
				if (desktopConfig.getApplicationNameLabels() != null && desktopConfig.getApplicationNameLabels().length != 0){ 
					// Check for label
					List<InterfaceTextConfig> labels = null;
					try {
						labels = LabelUtil.getDesktopUILabels(request, appConfig, desktopConfig);
						for (InterfaceTextConfig ifConfig : labels) {

							if (ifConfig.getObjectId().endsWith(".applicationName") ) { //$NON-NLS-1$
								
								InterfaceTextLocaleConfig localeConfig = ifConfig.getLocaleData();

								appNameLabelText  = localeConfig.getLabel(request.getLocale());
								if (appNameLabelText == null || appNameLabelText.equals("")) {
									appNameLabelText = localeConfig.getLabel(Locale.ENGLISH);
								}
							}
						}
					} catch (Exception e) {
						Logger.logError(this, "toJSONObject", request, e); //$NON-NLS-1$
						labels = null;
					}
				}
				
				if (appNameLabelText == null || appNameLabelText.equals("")) {
					jsonObject.put("applicationName", desktopConfig.getApplicationName()); //$NON-NLS-1$
				}
				else {
					jsonObject.put("applicationName",appNameLabelText); //$NON-NLS-1$
				}

				jsonObject.put("loginLogoURL", desktopConfig.getLoginLogoUrl()); //$NON-NLS-1$
				jsonObject.put("bannerLogoURL", desktopConfig.getBannerLogoUrl()); //$NON-NLS-1$
				jsonObject.put("loginInformationURL", desktopConfig.getLoginInformationUrl()); //$NON-NLS-1$
				jsonObject.put("passwordRulesURL", desktopConfig.getPasswordRulesUrl()); //$NON-NLS-1$
				jsonObject.put("bannerBackgroundColor", desktopConfig.getBannerBackgroundColor()); //$NON-NLS-1$
				jsonObject.put("bannerApplicationNameColor", desktopConfig.getBannerApplicationNameColor()); //$NON-NLS-1$
				jsonObject.put("bannerMenuColor", desktopConfig.getBannerMenuColor()); //$NON-NLS-1$
				jsonObject.put("authenticatingRepositoryId", computeAuthenticateRepository(desktopConfig)); //$NON-NLS-1$
				jsonObject.put("defaultRepositoryId", desktopConfig.getDefaultRepositoryId()); //$NON-NLS-1$
				jsonObject.put("additionalScript", desktopConfig.getAdditionalScript()); //$NON-NLS-1$
				jsonObject.put("additionalCss", desktopConfig.getAdditionalCss()); //$NON-NLS-1$
				jsonObject.put("layout", desktopConfig.getLayout()); //$NON-NLS-1$
				jsonObject.put("maxNumberDocToAdd", desktopConfig.getMaxNumberDocToAdd()); //$NON-NLS-1$
				jsonObject.put("maxNumberDocToModify", desktopConfig.getMaxNumberDocToModify()); //$NON-NLS-1$
				jsonObject.put("maxConversionSize", desktopConfig.getMaxConversionSize()); //$NON-NLS-1$
				jsonObject.put("authenticationType", desktopConfig.getAuthenticationType().getValue()); //$NON-NLS-1$
				
				jsonObject.put("taskManagerServiceURL", settingsConfig.getTaskManagerServiceURL());
				String taskManagerEnabled = settingsConfig.getTaskManagerServiceEnabled();
				jsonObject.put("taskManagerIsEnabled", 
						taskManagerEnabled != null && !taskManagerEnabled.isEmpty() ? Boolean.parseBoolean(taskManagerEnabled) : false);
				// the desktop is served before logon too, so only its administrators get the key
				if (isAdminUser) {
					jsonObject.put("encryptionKey", settingsConfig.getEncryptionKey());
				}

				jsonObject.put("shareEnabled", desktopConfig.getShareEnabled()); //$NON-NLS-1$
				jsonObject.put("shareRepositoryId", desktopConfig.getShareRepositoryId()); //$NON-NLS-1$
				jsonObject.put("shareMyEmailModifiable", desktopConfig.getShareMyEmailModifiable()); //$NON-NLS-1$

				jsonObject.put("emailServiceEnabled", desktopConfig.getEmailServiceEnabled()); //$NON-NLS-1$
				jsonObject.put("fromEmailModifiable", desktopConfig.getFromEmailModifiable()); //$NON-NLS-1$
				jsonObject.put("useFromEmailAsSender", desktopConfig.getUseFromEmailAsSender()); //$NON-NLS-1$

				jsonObject.put("syncServerEnabled", desktopConfig.getSyncEnabled()); //$NON-NLS-1$
				jsonObject.put("streamlineEnabled", desktopConfig.getStreamlineEnabled()); //$NON-NLS-1$
				if(desktopConfig.getSyncEnabled() && appConfig.getSyncConfig() != null){
					jsonObject.put("syncConfig", appConfig.getSyncConfig().toJSON());	//$NON-NLS-1$
				}										

				// create a JSON object for each repository
				Collection<DesktopFeatureConfig> featureConfigs = getFeatureConfigurations(appName);
				boolean onlyOneOD = false;
				
				// created variable for box repo check
				boolean hasBox = false;
				boolean supportsAddDocument = false;
				
				Collection<RepositoryConfig> repositoryConfigs = null;
				if (desktopConfig != null && (repositoryConfigs = desktopConfig.getRepositoryList()) != null) {
					// Find default repositoryId
					String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
					JSONArray jsonServers = new JSONArray();
					Iterator<RepositoryConfig> iterator = null;
					RepositoryConfig server = null;
					if (repositoryConfigs.size() == 1) {
						server = repositoryConfigs.iterator().next();
						if (server.getType().equals("od")) { //$NON-NLS-1$
							onlyOneOD = true;
						}
					}
					iterator = repositoryConfigs.iterator();
					while (iterator.hasNext()) {
						JSONObject jsonServer = new JSONObject();
						server = iterator.next();
						String serverType = server.getType();
						jsonServer.put("type", serverType); //$NON-NLS-1$
						jsonServer.put("hostName", server.getServerName()); //$NON-NLS-1$
						jsonServer.put("displayName", server.getName()); //$NON-NLS-1$
						jsonServer.put("repositoryId", server.getObjectId()); //$NON-NLS-1$
						jsonServer.put("pageSize", 200); //$NON-NLS-1$
						jsonServer.put("useSSO", server.getUseSSO()); //$NON-NLS-1$
						jsonServer.put("teamspacesEnabled", server.isTeamspacesEnabled()); //$NON-NLS-1$
						jsonServer.put("teamspaceTaskEnabled", server.isTeamspaceTaskEnabledEnabled()); //$NON-NLS-1$
						jsonServer.put("entryTemplatesEnabled", server.isEntryTemplatesEnabled()); //$NON-NLS-1$
						jsonServer.put("compoundDocumentsEnabled", server.isCompoundDocumentsEnabled()); //$NON-NLS-1$
						jsonServer.put("addAsMajorVersion", server.getAddAsMajorVersion()); //$NON-NLS-1$
						jsonServer.put("checkinAsMajorVersion", server.getCheckinAsMajorVersion()); //$NON-NLS-1$
						jsonServer.put("includeWorkflowDefinition", server.getIncludeWorkflowDefinition()); //$NON-NLS-1$

						jsonServer.put("includeFormTemplate", server.getIncludeFormTemplate()); //$NON-NLS-1$
						jsonServer.put("connectionPoint", server.getConnectionPoint()); //$NON-NLS-1$
						jsonServer.put("showInBrowseView", getRepositoryShowInSetting(server.getObjectId(), featureConfigs, "browsePane")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonServer.put("showInSearchView", getRepositoryShowInSetting(server.getObjectId(), featureConfigs, "searchPane")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonServer.put("showInWorkView", getRepositoryShowInSetting(server.getObjectId(), featureConfigs, "workPane")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonServer.put("showInTeamspaceView", getRepositoryShowInSetting(server.getObjectId(), featureConfigs, "manageTeamspaces")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonServer.put("showInEntryTemplateView", getRepositoryShowInSetting(server.getObjectId(), featureConfigs, "manageEntryTemplates")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonServer.put("rootFolderId", server.getRootFolderId()); //$NON-NLS-1$
						jsonServer.put("documentNameProperty", server.getDocNameProperty()); //$NON-NLS-1$
						jsonServer.put("folderNameProperty", server.getFolderNameProperty()); //$NON-NLS-1$
						jsonServer.put("docNamePropSetWithFileName", server.isDocNamePropSetWithFileName()); //$NON-NLS-1$
						jsonServer.put("approvalWorkflowEnabled", server.isApprovalWorkflowEnabled()); //$NON-NLS-1$
						jsonServer.put("redactionEnabled", server.isRedactionEnabled()); //$NON-NLS-1$
						jsonServer.put("boxCopyEnabled", server.isBoxCopyEnabled()); //$NON-NLS-1$
						jsonServer.put("boxShareEnabled", server.isBoxShareEnabled()); //$NON-NLS-1$
						if ( server.getType().equals("cm") ) { //$NON-NLS-1$
							jsonServer.put("supportsBoxShare", server.isBoxShareEnabled()); //$NON-NLS-1$
						}
						jsonServer.put("taskManagerProxyUserId", server.getTaskManagerProxyUserId()); //$NON-NLS-1$
						if (isAdminUser) {
							jsonServer.put("taskManagerProxyPwd", server.getTaskManagerProxyPwdEncrypted()); //$NON-NLS-1$
						}
						jsonServer.put("shareAdminUserId", server.getShareAdminUserId()); //$NON-NLS-1$

						jsonServer.put("unifiedSearchesEnabled", server.isUnifiedSearchesEnabled()); //$NON-NLS-1$
						jsonServer.put("defaultSearchType", server.getDefaultSearchType()); //$NON-NLS-1$
						jsonServer.put("restrictedSearchDocumentsType", server.getRestrictedSearchDocumentsType()); //$NON-NLS-1$
						jsonServer.put("restrictedSearchFoldersType", server.getRestrictedSearchFoldersType()); //$NON-NLS-1$
						jsonServer.put("defaultSearchVersion", server.getDefaultSearchVersion()); //$NON-NLS-1$
						jsonServer.put("searchMatchAll", server.isMatchAll()); //$NON-NLS-1$
						jsonServer.put("searchFilteredDocumentProperties", JSONUtils.toJSONArray(server.getSearchFilteredDocumentProperties())); //$NON-NLS-1$
						jsonServer.put("searchFilteredFolderProperties", JSONUtils.toJSONArray(server.getSearchFilteredFolderProperties())); //$NON-NLS-1$
						JSONObject searchFilteredOperators = new JSONObject();
						for(String type : RepositoryConfig.SEARCH_FILTERED_OPERATORS_TYPES){
							searchFilteredOperators.put(type, JSONUtils.toJSONArray(server.getSearchFilteredOperators(type)));
						}
						jsonServer.put("searchFilteredOperators", searchFilteredOperators); //$NON-NLS-1$
						JSONArray searchFilteredSearchTypes = new JSONArray();
						if (!server.getRestrictedSearchDocumentsType()) {
							searchFilteredSearchTypes.add("document"); //$NON-NLS-1$
						} else if (!server.getRestrictedSearchFoldersType()) {
							searchFilteredSearchTypes.add("folder"); //$NON-NLS-1$
						}
						jsonServer.put("searchFilteredSearchTypes", searchFilteredSearchTypes); //$NON-NLS-1$
						jsonServer.put("searchDefaultColumns", JSONUtils.toJSONArray(server.getSearchDefaultColumns())); //$NON-NLS-1$
						jsonServer.put("searchMagazineDefaultColumns", JSONUtils.toJSONArray(server.getSearchMagazineDefaultColumns())); //$NON-NLS-1$

						if (!serverType.equals("od")) { //$NON-NLS-1$
							jsonServer.put("documentSystemProperties", JSONUtils.toJSONArray(server.getDocumentSystemProperties())); //$NON-NLS-1$
							jsonServer.put("folderSystemProperties", JSONUtils.toJSONArray(server.getFolderSystemProperties())); //$NON-NLS-1$
						}

						if (serverType.equals("p8")) { //$NON-NLS-1$
							jsonServer.put("domainId", server.getDomainId()); //$NON-NLS-1$
							jsonServer.put("objectStore", server.getObjectStore()); //$NON-NLS-1$
							jsonServer.put("objectStoreDisplayName", server.getObjectStoreDisplayName()); //$NON-NLS-1$
							jsonServer.put("syncEnabled", server.getSyncEnabled()); //$NON-NLS-1$
						}
						if (serverType.equals("cm")) { //$NON-NLS-1$
							jsonServer.put("folderingEnabled", (server.getFolderingEnabled()==null)?false:(server.getFolderingEnabled().equalsIgnoreCase("true")) ); //$NON-NLS-1$ //$NON-NLS-2$
							jsonServer.put("databaseEncodingUTF8", server.isDatabaseEncodingUTF8()); //$NON-NLS-1$
							// allPseudoClassSupported will indicate that ICN supports the exposed navigatorAllClasses pseudo class
							// if the navigatorAllClasses pseudo class is not supported by ICN then set allPseudoClassSupported to false
                                                        jsonServer.put("allPseudoClassSupported", true); //$NON-NLS-1$
                                                        String allPseudoClassHiddenParam =
                                                            request.getSession().getServletContext().
                                                            getInitParameter("allPseudoClassHidden");
                                                        Logger.logDebug(this, methodName, request, "allPseudoClassHidden = " + allPseudoClassHiddenParam); //$NON-NLS-1$
											                                  boolean allPseudoClassHidden = ( allPseudoClassHiddenParam != null && allPseudoClassHiddenParam.equalsIgnoreCase("true") ); //$NON-NLS-1$
                                                        jsonServer.put("allPseudoClassHidden", allPseudoClassHidden); //$NON-NLS-1$
                                                        jsonServer.put("allClassesSearch", (allPseudoClassHidden) ? "hidden" : server.getAllClassesSearch()); //$NON-NLS-1$ //$NON-NLS-2$
						} else if (!serverType.equals("od") && !serverType.equals("ci")) { //$NON-NLS-1$ //$NON-NLS-2$
							jsonServer.put("folderingEnabled", true); //$NON-NLS-1$
						}

						if (serverType.equals("cm") || serverType.equals("p8")) { //$NON-NLS-1$ //$NON-NLS-2$
							Collection<PropertyMappingConfig> propertiesMappingList = server.getPropertiesMappingList(appName);
							if (propertiesMappingList != null && propertiesMappingList.size() > 0) {
								JSONArray jsonMappingsArray = new JSONArray();
								for(PropertyMappingConfig mapping : propertiesMappingList) {
									JSONObject property = new JSONObject();
									property.put("symbolicName", mapping.getRepositoryProperty()); //$NON-NLS-1$
									property.put("propertyType", mapping.getDataType()); //$NON-NLS-1$
									property.put("officeProperties", toJSONArray(mapping.getOfficeProperties())); //$NON-NLS-1$
									jsonMappingsArray.add(property);
								}
								jsonServer.put("propertiesMapping", jsonMappingsArray); //$NON-NLS-1$
							}
							jsonServer.put("defaultEmailClassForAdd", server.getDefaultEmailClassForAdd()); //$NON-NLS-1$
							jsonServer.put("defaultFolderClassForAdd", server.getDefaultFolderClassForAdd()); //$NON-NLS-1$
							jsonServer.put("delimiterForOfficeProperty", server.getDelimiterForOfficeProperty()); //$NON-NLS-1$
						}
						
						if(serverType.equals("box")) { //$NON-NLS-1$
							// check to see if there are Box repositories
							hasBox = true;
							
							// check if there is an OAuth2 entry
							boolean oAuthEnabled = server.isOAuthEnabled();
							boolean serverTokenEnabled = server.isBoxServerTokenEnabled();
	
							jsonServer.put("oAuthEnabled", oAuthEnabled); //$NON-NLS-1$
							
							if (oAuthEnabled || serverTokenEnabled) {
								// add the client id if enabled
								String clientId = server.getOAuthClientId();
								jsonServer.put("oAuthClientId", clientId != null ? clientId : ""); //$NON-NLS-1$ //$NON-NLS-2$
							}
							
							// add the server token enabled flag
							jsonServer.put("serverTokenEnabled", serverTokenEnabled); //$NON-NLS-1$
						}

						PluginRepositoryType pluginRepositoryType = PluginUtil.getPluginRepositoryType(request, serverType);
						if (pluginRepositoryType != null) {
							jsonServer.put("repositoryModelClass", pluginRepositoryType.getRepositoryModelClass()); //$NON-NLS-1$
							jsonServer.put("iconClass", pluginRepositoryType.getIconClass()); //$NON-NLS-1$
							jsonServer.put("type", pluginRepositoryType.getId()); //$NON-NLS-1$
						}

						Map connectionList = null;
						if (session != null) {
							if (serverType.equals("cm")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("cm_servers"); //$NON-NLS-1$
							} else if (serverType.equals("od")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("od_servers"); //$NON-NLS-1$
							} else if (serverType.equals("p8")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("p8_servers"); //$NON-NLS-1$
							} else if (serverType.equals("cmis")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("CMIS_servers"); //$NON-NLS-1$
							}  else if (serverType.equals("box")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("box_servers"); //$NON-NLS-1$
							} else {
								connectionList = (Map) session.getAttribute("plugin_repositories"); //$NON-NLS-1$
							}

							// connectionList is a map of connections
							// keyed on the repository id
							if (connectionList != null) {
								Object connection = connectionList.get(server.getObjectId());

								// connection might be null if the user has not
								// yet logged on
								if (connection != null) {
									if (connection instanceof ODConnection) {										
										ODConnection odConnection = (ODConnection) connection;
										ODServer odServer = odConnection.getODServer();
										String odServerVersion = null;
										String odWekVersion = null;
										try {
											odWekVersion = odServer.getVersion();
											if (Util.isVersionOrLater(odWekVersion, "9.5.0.4", ".")) { //$NON-NLS-1$ //$NON-NLS-2$			
												odServerVersion = odServer.getServerVersion();
											} else {
												odServerVersion = null;
											}				
										} catch (Throwable t) {
											// nothing				
										}

										if (odServerVersion == null) {
											supportsAddDocument = false;
										} else {
											supportsAddDocument = Util.isVersionOrLater(odServerVersion, "9.5.0.0", ".") && Util.isVersionOrLater(odWekVersion, "9.5.0.4", "."); //$NON-NLS-1$ //$NON-NLS-2$
										}
										jsonServer.put("supportsAddDocument", supportsAddDocument); //$NON-NLS-1$
									}

									String userID, userDisplayName, userLoginName;
									boolean isConnected;

									if( connection instanceof PluginRepositoryConnection ) {
										// get the userId and displayName
										userID = ((PluginRepositoryConnection) connection).getUserId();
										userDisplayName = ((PluginRepositoryConnection) connection).getUserDisplayName();
										userLoginName = ((PluginRepositoryConnection) connection).getUserId();
										isConnected = true;
									} else {
										// get the userId and displayName
										userID = ((Connection) connection).getUserId();
										userDisplayName = ((Connection) connection).getUserDisplayName();
										userLoginName = ((Connection) connection).getUserLoginName();
										isConnected = ((Connection) connection).isConnected();
									}

									jsonServer.put("connected", isConnected); //$NON-NLS-1$
									jsonServer.put("userID", userID); //$NON-NLS-1$
									if (userDisplayName != null) {
										jsonServer.put("user_displayname", userDisplayName); //$NON-NLS-1$
									}
									if (userLoginName != null) {
										jsonServer.put("userLoginName", userLoginName); //$NON-NLS-1$
									}

									if( connection instanceof P8Connection ) {
										Domain domain = ((P8Connection) connection).getDomain();
										if (domain != null) {
											jsonServer.put("domainId", domain.get_Id().toString()); //$NON-NLS-1$
										}

										ObjectStore objectStore = ((P8Connection) connection).getObjectStore();
										if (objectStore != null) {
											jsonServer.put("objectStoreId", objectStore.get_Id().toString()); //$NON-NLS-1$
										}
										
										jsonServer.put("externalUser", P8SocialCollaborationProxy.isExternalUser((P8Connection) connection, request)); //$NON-NLS-1$
									}

									if (connection instanceof Connection) {
										((Connection) connection).addPermissionsToJSON(jsonServer, request, server.getObjectId());
									} else if( connection instanceof PluginRepositoryConnection ) {
										try {
											jsonServer.putAll(PluginRepositoryUtil.getPrivileges(request, (PluginRepositoryConnection)connection));
											jsonServer.putAll(((PluginRepositoryConnection)connection).getOnConnectedJSON());
										} catch( Exception e ) {
											AdminLogger.logError(LogonMediator.class, "toJSONObject", "Exception: ", e); //$NON-NLS-1$ //$NON-NLS-2$
										}
									}
									
									// add the admin role to server json
									jsonServer.put(ADMIN_USER, isAdminUser);
									
									// add the admin layout for default repository of admin desktop
									if(defaultRepositoryId != null && defaultRepositoryId.equals(server.getObjectId()) && isAdminUser) {
										jsonServer.put("adminLayout", getAdminLayoutJSONObject());
									}

									// only add the top level connection entry
									// if the authentication type is REPOSITORY,
									// the default repository id is the same id,
									// and connected.
									if (desktopConfig.getAuthenticationType() == Constants.AuthenticationType.REPOSITORY && desktopConfig.getDefaultRepositoryId().equals(server.getObjectId()) && isConnected) {
										connected = true;
										jsonObject.put("userid", userID); //$NON-NLS-1$
										jsonObject.put("user_displayname", userDisplayName); //$NON-NLS-1$
										jsonObject.put("userLoginName", userLoginName); //$NON-NLS-1$

										if (taskManagerRoles != null) {

											jsonObject.put("taskSecurityRoles", taskManagerRoles); //$NON-NLS-1$
										}
									}
								}
							}
						}
						jsonServers.add(jsonServer);
					}
					jsonObject.put("servers", jsonServers); //$NON-NLS-1$
				}
				
				// flag whether any Box repositories are configured
				jsonObject.put("hasBoxRepositories", hasBox);
				
				String[] features = desktopConfig.getFeatures();
				if (features != null) {
					Map<String, PluginFeature> pluginFeatures = PluginUtil.getPluginFeatures(request);

					JSONArray jsonArray = new JSONArray();
					JSONObject json = null;
					for (String feature : features) {
						json = new JSONObject();
						PluginFeature pluginFeature = pluginFeatures.get(feature);
						if (pluginFeature != null) {

							pluginFeaturesAdded.add(pluginFeature);
							
							json.put("id", pluginFeature.getId()); //$NON-NLS-1$
							json.put("name", pluginFeature.getName(request.getLocale())); //$NON-NLS-1$
							json.put("iconUrl", pluginFeature.getIconUrl()); //$NON-NLS-1$
							json.put("helpTaxonomy", pluginFeature.getHelpTaxonomy()); //$NON-NLS-1$
							json.put("helpContext", pluginFeature.getHelpContext()); //$NON-NLS-1$
							json.put("helpWelcomePage", pluginFeature.getHelpWelcomePage()); //$NON-NLS-1$
							json.put("featureTooltip", pluginFeature.getFeatureIconTooltipText(request.getLocale())); //$NON-NLS-1$
							json.put("popupWindowTooltip", pluginFeature.getPopupWindowTooltipText(request.getLocale())); //$NON-NLS-1$
							json.put("separator", pluginFeature.isSeparator()); //$NON-NLS-1$
							json.put("popupWindowClass", pluginFeature.getPopupWindowClass()); //$NON-NLS-1$
							json.put("featureClass", pluginFeature.getContentClass()); //$NON-NLS-1$
							json.put("pluginId", pluginFeature.getId()); //$NON-NLS-1$
							json.put("preLoad", pluginFeature.isPreLoad()); //$NON-NLS-1$
							json.put("configurationDijitClass", pluginFeature.getConfigurationDijitClass()); //$NON-NLS-1$
						} else {
							if ((!onlyOneOD) || (!feature.equalsIgnoreCase("browsePane"))) { //$NON-NLS-1$
								// a built-in feature
								json.put("id", feature); //$NON-NLS-1$
								json.put("name", feature); //$NON-NLS-1$
							}
						}
						jsonArray.add(json);
					}
					jsonObject.put("features", jsonArray); //$NON-NLS-1$
				}
				if ((onlyOneOD) && (desktopConfig.getDefaultFeature().equalsIgnoreCase("browsePane"))) { //$NON-NLS-1$
					jsonObject.put("defaultFeature", "searchPane"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					jsonObject.put("defaultFeature", desktopConfig.getDefaultFeature()); //$NON-NLS-1$
				}
				jsonObject.put("actionHandler", desktopConfig.getActionHandler()); //$NON-NLS-1$
				jsonObject.put("disableAutocomplete", desktopConfig.getDisableAutocomplete()); //$NON-NLS-1$
				jsonObject.put("culturalCollation", desktopConfig.getCulturalCollation()); //$NON-NLS-1$
				jsonObject.put("enableThumbnails", desktopConfig.getShowThumbnails()); //$NON-NLS-1$
				jsonObject.put("showViewFilmstrip", desktopConfig.getShowViewFilmstrip()); //$NON-NLS-1$
				jsonObject.put("showGlobalToolbar", desktopConfig.getShowGlobalToolbar()); //$NON-NLS-1$
				jsonObject.put("showStatusbar", desktopConfig.getShowStatusbar()); //$NON-NLS-1$
				jsonObject.put("showSecurity", desktopConfig.getShowSecurity()); //$NON-NLS-1$
				jsonObject.put("showSecurityInheritanceUI", desktopConfig.getShowSecurityInheritanceUI()); //$NON-NLS-1$
				jsonObject.put("preventCreateNewSearch", desktopConfig.getPreventCreateNewSearch()); //$NON-NLS-1$
				jsonObject.put("preventCreateNewUnifiedSearch", desktopConfig.getPreventCreateNewUnifiedSearch()); //$NON-NLS-1$
				jsonObject.put("hideEntryTemplateNotFoundWarning", desktopConfig.getHideEntryTemplateNotFoundWarning()); //$NON-NLS-1$
				jsonObject.put("fileIntoFolder", desktopConfig.getFileIntoFolder()); //$NON-NLS-1$
				
				String browseRep = null;
				String searchRep = null;
				if(featureConfigs != null && !featureConfigs.isEmpty()){
					String featureId;
					for (DesktopFeatureConfig desktopFeature : featureConfigs) {
						String defRep = desktopFeature.getDefaultRepository();
						if(defRep!=null && defRep.length()>0){
							// get the feature suffix
							featureId = desktopFeature.getObjectId();
							int dot = featureId.indexOf("."); //$NON-NLS-1$
							if(dot>=0){
								featureId = featureId.substring(dot+1); 
							}
							if(featureId.equalsIgnoreCase("browsePane")){ //$NON-NLS-1$
								browseRep = defRep;
							}else if(featureId.equalsIgnoreCase("searchPane")){ //$NON-NLS-1$
								searchRep = defRep;
							}
						}
					}
				}
				JSONObject defaultLayoutRepositories = new JSONObject();
				defaultLayoutRepositories.put("work", nullIfEmpty(desktopConfig.getWorkDefaultRepository())); //$NON-NLS-1$
				defaultLayoutRepositories.put("teamspaces", nullIfEmpty(desktopConfig.getTeamspacesDefaultRepository())); //$NON-NLS-1$
				defaultLayoutRepositories.put("others", nullIfEmpty(desktopConfig.getOtherFeaturesDefaultRepository())); //$NON-NLS-1$
				defaultLayoutRepositories.put("entryTemplates", nullIfEmpty(desktopConfig.getEntryTemplatesDefaultRepository())); //$NON-NLS-1$
				defaultLayoutRepositories.put("browse", nullIfEmpty(browseRep)); //$NON-NLS-1$
				defaultLayoutRepositories.put("search", nullIfEmpty(searchRep)); //$NON-NLS-1$
				jsonObject.put("defaultLayoutRepositories", defaultLayoutRepositories); //$NON-NLS-1$

				JSONObject officePrefs = new JSONObject();
				officePrefs.put("addWithEntryTemplateOnly", desktopConfig.getAddWithEntryTemplateOnly()); //$NON-NLS-1$
				officePrefs.put("checkoutOnOpenDoc", desktopConfig.getCheckoutOnOpenDoc()); //$NON-NLS-1$
				officePrefs.put("promptCloseAppOnCheckout", desktopConfig.getPromptCloseOfficeIfDocCheckout()); //$NON-NLS-1$
				officePrefs.put("deleteFileOnAdd", desktopConfig.getDeleteLocalOnAdd()); //$NON-NLS-1$
				officePrefs.put("deleteFileOnCheckin", desktopConfig.getDeleteLocalOnCheckin()); //$NON-NLS-1$
				officePrefs.put("deleteFileOnSave", desktopConfig.getDeleteLocalOnSave()); //$NON-NLS-1$
				officePrefs.put("outlookPromptForProperties", desktopConfig.getPromptForPropsOnAdd()); //$NON-NLS-1$
				officePrefs.put("outlookDeleteEmailOnAdd", desktopConfig.getDeleteEmailOnAdd()); //$NON-NLS-1$
				officePrefs.put("indicateManagedEmailOnAdd", desktopConfig.getIndicateManagedEmailOnAdd()); //$NON-NLS-1$
				officePrefs.put("outlookSendEmailAsLinkOnly", desktopConfig.getSendEmailAsLinkOnly()); //$NON-NLS-1$
				officePrefs.put("enablePropMappingForAdd", desktopConfig.getEnablePropMappingForAdd()); //$NON-NLS-1$
				officePrefs.put("disableDocumentTypeFiltering", desktopConfig.getDisableDocumentTypeFiltering()); //$NON-NLS-1$
				officePrefs.put("showDetailsRecentlyUsed", desktopConfig.getShowDetailsRecentlyUsed()); //$NON-NLS-1$
				officePrefs.put("hideSearchActions", desktopConfig.getHideSearchActions()); //$NON-NLS-1$
				officePrefs.put("hideSaveDocument", desktopConfig.getHideSaveDocument()); //$NON-NLS-1$
				officePrefs.put("editGroupAddButtonSetting", desktopConfig.getEditGroupAddButtonSetting()); //$NON-NLS-1$
				officePrefs.put("deleteOpenDocsAfterClose", desktopConfig.getDeleteOpenDocsAfterClose()); //$NON-NLS-1$
				officePrefs.put("checkoutDocumentAfterAdd", desktopConfig.getCheckoutDocumentAfterAdd()); //$NON-NLS-1$
				officePrefs.put("officeBidiSupportFlag", desktopConfig.getOfficeBidiSupportFlag()); //$NON-NLS-1$
				officePrefs.put("officeTextDirection", desktopConfig.getOfficeTextDirection()); //$NON-NLS-1$

				officePrefs.put("AutoCompleteChoiceListThreshold", desktopConfig.getControlThreshold()); //$NON-NLS-1$
				
				officePrefs.put("outlookPropertyRemembrance", desktopConfig.getOutlookPropertyRemembrance()); //$NON-NLS-1$ 

				officePrefs.put("office.logging.level", settingsConfig.getOfficeLoggingLevel()); //$NON-NLS-1$ 
				officePrefs.put("office.logging.file.size", settingsConfig.getOfficeLoggingFileSize()); //$NON-NLS-1$ 
				officePrefs.put("office.logging.show.stacktrace.on.dialogs", settingsConfig.getOfficeLoggingShowStacktraceOnDialogs()); //$NON-NLS-1$ 
				officePrefs.put("office.logging.debug.hosts", settingsConfig.getOfficeLoggingDebugHosts()); //$NON-NLS-1$ 
				officePrefs.put("office.logging.class.includes", settingsConfig.getOfficeLoggingClassIncludes()); //$NON-NLS-1$ 
				officePrefs.put("office.logging.class.excludes", settingsConfig.getOfficeLoggingClassExcludes()); //$NON-NLS-1$ 
				
				officePrefs.put("ribbonBarLabel", desktopConfig.getRibbonTabLabel()); //$NON-NLS-1$ 
				officePrefs.put("officeCustomCommandGroupName", desktopConfig.getOfficeCustomCommandGroupName()); //$NON-NLS-1$
				
				Collection<OfficeCustomCommandConfig> officeCustomCommandConfigList = desktopConfig.getOfficeCustomCommandList(appName);
				if(officeCustomCommandConfigList != null && !officeCustomCommandConfigList.isEmpty()){
					JSONArray jsonArray = new JSONArray();
					for(OfficeCustomCommandConfig officeCommandConfig : officeCustomCommandConfigList) {
						jsonArray.add(officeCommandConfig.toJSON());
					}
					officePrefs.put("officeCustomCommands", jsonArray); //$NON-NLS-1$
				}
				officePrefs.put("closeTaskPaneOnOpen", desktopConfig.getCloseTaskPaneOnOpen());	//$NON-NLS-1$
				
				jsonObject.put("generalOfficePreferences", officePrefs); //$NON-NLS-1$
				
				// additional fields for mobile
				jsonObject.put("mobileAppAccess", desktopConfig.getMobileAppAccess()); //$NON-NLS-1$
				jsonObject.put("addPhotoFromMobile", desktopConfig.getAddPhotoFromMobile()); //$NON-NLS-1$
				jsonObject.put("addDocFoldersToRepo", desktopConfig.getAddDocFoldersToRepo()); //$NON-NLS-1$
				jsonObject.put("openDocFromOtherApp", desktopConfig.getOpenDocFromOtherApp()); //$NON-NLS-1$
				jsonObject.put("mobileEmail", desktopConfig.getMobileEmailAddress()); //$NON-NLS-1$
				if (requestFromMobile && desktopConfig.getMobileAppAccess()) {
					if (desktopConfig.getMobileBrandingCSS() != null && !desktopConfig.getMobileBrandingCSS().isEmpty()) {
						try {
							JSONArray jsonArray = new JSONArray();
							JSONObject jsonMobileTheme = (JSONObject) JSONObject.parse(desktopConfig.getMobileBrandingCSS());	
							jsonArray.add(jsonMobileTheme);
							jsonObject.put("mobileTheme", jsonArray); //$NON-NLS-1$
						} catch (Exception e) {
							Logger.logError(this, "Failed to parse this CSS", request, desktopConfig.getMobileBrandingMainColor()); //$NON-NLS-1$
							Logger.logError(this, "Parse mobil e CSS failed.", request, e); //$NON-NLS-1$
							try{
								desktopConfig.setMobileBrandingCSS(""); //$NON-NLS-1$
								desktopConfig.save();
							} catch (Exception ex) {
								Logger.logError(this, "Saving mobile CSS failed.", request, ex); //$NON-NLS-1$
							}
						}
					}

					if (desktopConfig.getHelpUrl() != null && !desktopConfig.getHelpUrl().isEmpty()) {
						jsonObject.put("mobileHelpUrl", desktopConfig.getHelpUrl()); //$NON-NLS-1$
					}else if(desktopConfig.getKCHelpTaxonomy() != null && !desktopConfig.getKCHelpTaxonomy().equals("")){
						jsonObject.put("mobileHelpUrl", settingsConfig.getHelpURL() + desktopConfig.getKCHelpTaxonomy() + desktopConfig.getKCHelpContext() + desktopConfig.getKCHelpWelcomeFile()); //$NON-NLS-1$
					}else{
						jsonObject.put("mobileHelpUrl", settingsConfig.getHelpURL() + "/SSEUEX_2.0.3" + "/com.ibm.usingeuc.doc/" + "Content_Navigator_2.0.3_welcome.htm"); //$NON-NLS-1$
					}
				}

				JSONObject timeZonePrefs = new JSONObject();
				timeZonePrefs.put("enableTimeZone", desktopConfig.getTimeZoneEnabled()); //$NON-NLS-1$
				timeZonePrefs.put("timeZoneUTCOffset", desktopConfig.getTimeZoneUTCOffset()); //$NON-NLS-1$
				jsonObject.put("timeZonePrefs", timeZonePrefs); //$NON-NLS-1$
				
				jsonObject.put("enableHideTimePortion", desktopConfig.getEnableHideTimePortion()); //$NON-NLS-1$

				JSONObject fileTrackingPrefs = new JSONObject();
				fileTrackingPrefs.put("enableFileTracking", desktopConfig.getEnableFileTracking()); //$NON-NLS-1$
				fileTrackingPrefs.put("fileTrackingLocation", desktopConfig.getFileTrackingLocation().getValue()); //$NON-NLS-1$
				fileTrackingPrefs.put("qualifiedPath", desktopConfig.getQualifiedPath()); //$NON-NLS-1$
				fileTrackingPrefs.put("envVariable", desktopConfig.getEnvironmentVariable()); //$NON-NLS-1$
				fileTrackingPrefs.put("deleteLocalCopy", desktopConfig.getDeleteLocalCopy()); //$NON-NLS-1$
				fileTrackingPrefs.put("deleteLocalCopyRuntimeState", desktopConfig.getDeleteLocalCopyRuntimeState()); //$NON-NLS-1$
				fileTrackingPrefs.put("openFile", desktopConfig.getOpenFile()); //$NON-NLS-1$
				fileTrackingPrefs.put("overWriteFile", desktopConfig.getOverWriteFile()); //$NON-NLS-1$
				fileTrackingPrefs.put("overWriteFileRuntimeState", desktopConfig.getOverWriteFileRuntimeState()); //$NON-NLS-1$
				fileTrackingPrefs.put("appendPathComponent", desktopConfig.getAppendPathComponent()); //$NON-NLS-1$
				jsonObject.put("fileTrackingPrefs", fileTrackingPrefs); //$NON-NLS-1$
				
				Collection<MobileFeatureConfig> mobileFeatures = desktopConfig.getMobileFeatureList(appName);
				if(mobileFeatures != null && !mobileFeatures.isEmpty()){
					
					JSONArray jsonArray = new JSONArray();

					// Check all labels
					List<InterfaceTextConfig> labels = null;
					try {
						labels = LabelUtil.getDesktopUILabels(request, appConfig, desktopConfig);
					} catch (Exception e) {
						Logger.logError(this, "toJSONObject", request, e); //$NON-NLS-1$
						labels = Collections.emptyList();
					}
					for (MobileFeatureConfig mobileFeature : mobileFeatures) {
						if (!mobileFeature.getObjectId().endsWith(".casesearch") && //$NON-NLS-1$
								   !mobileFeature.getObjectId().endsWith(".datacap") && //$NON-NLS-1$
								   !(onlyOneOD && mobileFeature.getObjectId().endsWith(".browse"))) { //$NON-NLS-1$
							JSONObject json = new JSONObject();
							json.put("id", mobileFeature.getObjectId()); //$NON-NLS-1$
							json.put("display",(mobileFeature.getDisplay()==null)?false:(mobileFeature.getDisplay().equalsIgnoreCase("true")) ); //$NON-NLS-1$ //$NON-NLS-2$
							json.put("name", mobileFeature.getName()); //$NON-NLS-1$
							json.put("url", mobileFeature.getUrl()); //$NON-NLS-1$
							json.put("iconFile", mobileFeature.getIconFile()); //$NON-NLS-1$
							for (InterfaceTextConfig ifConfig : labels) {
								if (ifConfig.getObjectId().equals(mobileFeature.getObjectId())) {
									InterfaceTextLocaleConfig localeConfig = ifConfig.getLocaleData();
									String labelText  = localeConfig.getLabel(request.getLocale());
									json.put("labelKey", ifConfig.getLabelKey()); //$NON-NLS-1$
									json.put("label", labelText); //$NON-NLS-1$
								}
							}
							jsonArray.add(json);
						}
					}
					jsonObject.put("mobileFeatures", jsonArray); //$NON-NLS-1$
				}

				if(featureConfigs != null && !featureConfigs.isEmpty()){
					
					JSONArray jsonArray = new JSONArray();
					JSONObject desktopFeatureJSON;
					for (DesktopFeatureConfig desktopFeature : featureConfigs) {
						desktopFeatureJSON = desktopFeature.toJSON();
						if ((!onlyOneOD) || (!((String) desktopFeatureJSON.get("id")).equalsIgnoreCase("browsePane"))) { //$NON-NLS-1$ //$NON-NLS-2$
							jsonArray.add(desktopFeatureJSON);
						}
					}
					jsonObject.put("desktopFeatures", jsonArray); //$NON-NLS-1$
				}
			}
			if(settingsConfig != null){
				String idPrefix = settingsConfig.getIdPrefix(); 
				Collection<FileTypeConfig> fileTypes = settingsConfig.getFileTypesList(idPrefix);
				if(fileTypes != null){
					JSONArray jsonFileTypesArray = new JSONArray();
					for (FileTypeConfig ftConf : fileTypes) {
						jsonFileTypesArray.add(ftConf.toJSON());
					}
					jsonObject.put("fileTypes", jsonFileTypesArray); //$NON-NLS-1$
				}
				
				Collection<UserActionMacroConfig> userActionMacros = settingsConfig.getUserActionMacrosList(idPrefix);
				if (userActionMacros != null) {
					JSONArray jsonUserActionMacrosArray = new JSONArray();
					for (UserActionMacroConfig uaConf : userActionMacros) {
						jsonUserActionMacrosArray.add(uaConf.toJSON());
					}
					jsonObject.put("userActionMacros", jsonUserActionMacrosArray); //$NON-NLS-1$
				}
			}

			if (themeConfig != null) {
				JSONObject themeJson = themeConfig.toJSON();
				jsonObject.put("theme", themeJson); //$NON-NLS-1$
				String featureCss = getPluginFeatureSvgCss(pluginFeaturesAdded, themeConfig, Logger.getLoggingContext(request));
				if (!featureCss.isEmpty()) {
					String themeCssStr = (String) themeJson.get("cssString"); //$NON-NLS-1$
					themeCssStr += featureCss;
					themeJson.put("cssString", themeCssStr); //$NON-NLS-1$
				}
			}

			if (plugins != null) {
				JSONArray jsonPluginArray = new JSONArray();
				JSONArray jsonOpenActionArray = new JSONArray();
				JSONArray jsonAsyncTaskTypesArray = new JSONArray();

				// Add any plugins from the configuration that are enabled
				if(desktopConfig.getEnableAllPlugins()){
					for (int i=0; i<plugins.length; i++) {
						addPluginToJSONArray(plugins[i],jsonPluginArray,jsonOpenActionArray,jsonAsyncTaskTypesArray);
					}
				}else{
					List<String> desktopPluginIds = Arrays.asList(desktopConfig.getPluginIds());
					if(desktopPluginIds != null && desktopPluginIds.size() > 0){
						for (int i=0; i<plugins.length; i++) {
							Plugin plugin = plugins[i];
							if (desktopPluginIds.contains(plugin.getId())) {
								addPluginToJSONArray(plugin,jsonPluginArray,jsonOpenActionArray,jsonAsyncTaskTypesArray);
							}
						}
					}
				}

				// Add the built-in asynchronous task types
				JSONObject p8teamspaceTaskType = new JSONObject();
				p8teamspaceTaskType.put("id", "com.ibm.ecm.icntasks.p8.P8CleanupTeamSpaceTask"); //$NON-NLS-1$ //$NON-NLS-2$
				p8teamspaceTaskType.put("name", messageResources.getMessage(request.getLocale(), "teamspace.cleanup")); //$NON-NLS-1$ //$NON-NLS-2$
				p8teamspaceTaskType.put("iconClass", "ecmTeamspaceIcon"); //$NON-NLS-1$ //$NON-NLS-2$ 
				p8teamspaceTaskType.put("categorization", "Navigator");			//$NON-NLS-1$ //$NON-NLS-2$ 
				p8teamspaceTaskType.put("canCreate", false); //$NON-NLS-1$
				p8teamspaceTaskType.put("classHandlerName", "com.ibm.ecm.icntasks.p8.P8CleanupTeamSpaceTask");				 //$NON-NLS-1$ //$NON-NLS-2$ 

				jsonAsyncTaskTypesArray.add(p8teamspaceTaskType);
				
				JSONObject cmTeamspaceTaskType = new JSONObject();
				cmTeamspaceTaskType.put("id", "com.ibm.ecm.icntasks.cm.CMCleanupTeamSpaceTask"); //$NON-NLS-1$ //$NON-NLS-2$
				cmTeamspaceTaskType.put("name", messageResources.getMessage(request.getLocale(), "teamspace.cleanup")); //$NON-NLS-1$ //$NON-NLS-2$
				cmTeamspaceTaskType.put("iconClass", "ecmTeamspaceIcon"); //$NON-NLS-1$ //$NON-NLS-2$ 
				cmTeamspaceTaskType.put("categorization", "Navigator");			//$NON-NLS-1$ //$NON-NLS-2$ 
				cmTeamspaceTaskType.put("canCreate", false); //$NON-NLS-1$
				cmTeamspaceTaskType.put("classHandlerName", "com.ibm.ecm.icntasks.cm.CMCleanupTeamSpaceTask");				 //$NON-NLS-1$ //$NON-NLS-2$ 

				jsonAsyncTaskTypesArray.add(cmTeamspaceTaskType);
			             
				JSONObject documentCopyTaskType = new JSONObject();
				documentCopyTaskType.put("id", "com.ibm.ecm.icntasks.copy.CopyToFolderTask"); //$NON-NLS-1$ //$NON-NLS-2$
				documentCopyTaskType.put("name", messageResources.getMessage(request.getLocale(), "document.copy")); //$NON-NLS-1$ //$NON-NLS-2$
				documentCopyTaskType.put("iconClass", "ecmTeamspaceIcon"); //$NON-NLS-1$ //$NON-NLS-2$ 
				documentCopyTaskType.put("categorization", "Navigator");			//$NON-NLS-1$ //$NON-NLS-2$ 
				documentCopyTaskType.put("canCreate", false); //$NON-NLS-1$
				documentCopyTaskType.put("classHandlerName", "com.ibm.ecm.icntasks.copy.CopyToFolderTask");				 //$NON-NLS-1$ //$NON-NLS-2$ 

				jsonAsyncTaskTypesArray.add(documentCopyTaskType); 			
				
				jsonObject.put("plugins", jsonPluginArray); //$NON-NLS-1$
				jsonObject.put("openActions", jsonOpenActionArray); //$NON-NLS-1$
				jsonObject.put("asyncTaskTypes", jsonAsyncTaskTypesArray); //$NON-NLS-1$
			}

			// create a security token and add it to JSON object
			if (isSecureServiceEnabled(request)) {
				SecurityTokenManager sm = new SecurityTokenManager();
				String token = sm.generateToken(request, false);
				if (token != null) {
					jsonObject.put("security_token", token); //$NON-NLS-1$
				}
			}

			// Add a field for SSO token use
			if(isSsoTokenPresent()){				
				jsonObject.put("tam_token", isSsoTokenPresent()); //$NON-NLS-1$
			}
			
			jsonObject.put("useSiteLoginPage", ContainerLogonAction.isAppServerAuthentication(request)); //$NON-NLS-1$
			
			try {
				ViewerConfig viewerConfig = this.viewerConfig;
				if (viewerConfig != null) {
					// add the JSON objects for the viewer definitions,
					// viewer mappings, and the content types
					JSONArray viewerDefsJSON = getViewerDefsJSON();

					jsonObject.put("viewerDefs", viewerDefsJSON); //$NON-NLS-1$
					jsonObject.put("viewerMappings", viewerConfig.getViewerMappingsJSON()); //$NON-NLS-1$
					jsonObject.put("viewerContentTypes", getViewerContentTypesJSON()); //$NON-NLS-1$
					jsonObject.put("defaultViewerMappings", getDefaultViewerMappingsJSON()); //$NON-NLS-1$
				}
			} catch (Exception e) {
				Logger.logError(this, "toJSONObject", request, e); //$NON-NLS-1$
			}

			if (menus != null) {		
				JSONObject menusJSON = new JSONObject();
				
				for (String menuType : menus.keySet()) {
					List<MenuConfig> menu = menus.get(menuType);
					String menuId = ActionUtil.getDesktopMenuId(request, desktopConfig, menuType);

					JSONArray menuJSON = new JSONArray();
					for (MenuConfig menuItem : menu) {
						menuItem.setMenuType(menuType);
						menuItem.setMenuId(menuId);
						menuJSON.add(menuItem.getJson());
					}
					menusJSON.put(menuType, menuJSON);
				}
				
				jsonObject.put("menus", menusJSON); //$NON-NLS-1$
			}

			// add the icon configurations for the user interface
			if (iconConfigs != null) {
				JSONArray jsonArray = new JSONArray();
				for (IconConfig iconConfig : iconConfigs) {
					jsonArray.add(iconConfig.toJSON());
				}
				jsonObject.put("iconMappings", jsonArray); //$NON-NLS-1$
			}

			// add the ui status icon configurations for the user interface
			if (iconStatusConfigs != null) {
				JSONArray jsonArray = new JSONArray();
				for (IconStatusConfig iconStatusConfig : iconStatusConfigs) {
					jsonArray.add(iconStatusConfig.toJSON());
				}
				jsonObject.put("iconStatus", jsonArray); //$NON-NLS-1$
			}

			
			// add the user interface text for the user interface
			JSONArray jsonArray = new JSONArray();
			if (applicationLabels != null) {
				for (InterfaceTextConfig uiLabelConfig : applicationLabels) {
					jsonArray.add(uiLabelConfig.toJSON());
				}				
			}
			jsonObject.put("uiLabels", jsonArray); //$NON-NLS-1$
				
			// add system information
			SystemInfo si = SystemInfo.getSystemInfo();
			jsonObject.put("appServerOSName", si.getOsName()); //$NON-NLS-1$
			jsonObject.put("appServerOSArch", si.getOsArch()); //$NON-NLS-1$
			jsonObject.put("appServerOSVersion", si.getOsVersion()); //$NON-NLS-1$
			jsonObject.put("navigatorRelease", ProductUtil.getRelease()); //$NON-NLS-1$
			jsonObject.put("navigatorBuild", ProductUtil.getBuild()); //$NON-NLS-1$
			String distroName = si.getDistroName();
			if (distroName != null) {
				jsonObject.put("appServerOSDistroName", distroName);
				jsonObject.put("appServerOSDistroRelease", si.getDistroRelease());	
			}

			// cache the json object
			this.jsonObject = jsonObject;
			jsonObject.put("mimeTypeDefs", MimeTypeUtil.toJSONArray()); //$NON-NLS-1$

		} else {
			// get the previous result that was cached
			JSONObject refreshObject = super.toJSONObject();
			Object securityToken = refreshObject.get("security_token"); //$NON-NLS-1$
			if (securityToken != null) {
				jsonObject.put("security_token", securityToken); //$NON-NLS-1$
			}

			// a cached json object
			isAdminUser = Util.hasAdminUser(request, appName, (String)jsonObject.get("id"), null); //$NON-NLS-1$
			
			if (desktopConfig != null) {
				String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
				JSONArray jsonServers = (JSONArray) jsonObject.get("servers"); //$NON-NLS-1$
				JSONObject jsonServer = null;
				String repositoryId, type;
				Iterator<JSONObject> i;
				Map connectionList;
				if (jsonServers != null) {
					i = jsonServers.iterator();
					while (i.hasNext()) {
						connectionList = null;
						jsonServer = i.next();
						repositoryId = (String) jsonServer.get("repositoryId"); //$NON-NLS-1$
						type = (String) jsonServer.get("type"); //$NON-NLS-1$
						if ((repositoryId != null) && (type != null) && (session != null)) {
							if (type.equals("cm")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("cm_servers"); //$NON-NLS-1$
							} else if (type.equals("od")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("od_servers"); //$NON-NLS-1$
							} else if (type.equals("p8")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("p8_servers"); //$NON-NLS-1$
							} else if (type.equals("cmis")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("CMIS_servers"); //$NON-NLS-1$
							} else if (type.equals("box")) { //$NON-NLS-1$
								connectionList = (Map)session.getAttribute("box_servers"); //$NON-NLS-1$
								Boolean oAuthEnabled = (Boolean)jsonServer.get("oAuthEnabled");
								if(oAuthEnabled != null && oAuthEnabled) {
									String clientId = (String) jsonServer.get("oAuthClientId");
								}
							} else {
								connectionList = (Map) session.getAttribute("plugin_repositories"); //$NON-NLS-1$
							}
							if (connectionList != null) {
								Object connection = connectionList.get(repositoryId);
								if (connection != null) {
									String userID, userDisplayName, userLoginName;
									boolean isConnected;
									if( connection instanceof PluginRepositoryConnection ) {
										// get the userId and displayName
										userID = ((PluginRepositoryConnection) connection).getUserId();
										userDisplayName = ((PluginRepositoryConnection) connection).getUserDisplayName();
										userLoginName = ((PluginRepositoryConnection) connection).getUserId();
										isConnected = true;
									} else {
										// get the userId and displayName
										userID = ((Connection) connection).getUserId();
										userDisplayName = ((Connection) connection).getUserDisplayName();
										userLoginName = ((Connection) connection).getUserLoginName();
										isConnected = ((Connection) connection).isConnected();
									}
									// get the connected state so we can see if
									// the connection state changed
									jsonServer.put("connected", isConnected); //$NON-NLS-1$
									String previousUserID = (String) jsonServer.get("userID"); //$NON-NLS-1$

									// only update the entry when the user has changed
									if( previousUserID == null || ( userID != null && !previousUserID.equals(userID) ) ) {
										jsonServer.put("userID", userID); //$NON-NLS-1$
										if (userDisplayName != null) {
											jsonServer.put("user_displayname", userDisplayName); //$NON-NLS-1$
										}
										if (userLoginName != null) {
											jsonServer.put("userLoginName", userLoginName); //$NON-NLS-1$
										}

										if (connection instanceof Connection) {
											((Connection) connection).addPermissionsToJSON(jsonServer, request, repositoryId);
										}
										
										// add the admin role to server json
										jsonServer.put(ADMIN_USER, isAdminUser);
										
										// add the admin layout for default repository of admin desktop
										if(defaultRepositoryId != null && defaultRepositoryId.equals(repositoryId) && isAdminUser) {
											jsonServer.put("adminLayout", getAdminLayoutJSONObject());
										}						

										if (desktopConfig.getAuthenticationType() == Constants.AuthenticationType.REPOSITORY
												&& desktopConfig.getDefaultRepositoryId().equals(repositoryId) && isConnected) {
											connected = true;
											jsonObject.put("userid", userID); //$NON-NLS-1$
											jsonObject.put("user_displayname", userDisplayName); //$NON-NLS-1$
											jsonObject.put("userLoginName", userLoginName); //$NON-NLS-1$

											if (taskManagerRoles != null) {
												jsonObject.put("taskSecurityRoles", taskManagerRoles); //$NON-NLS-1$
											}
										}
									}
								} else {
									if (jsonServer.get("connected") != null) {
										jsonServer.put("connected", false);
									}
								}
							}
						}
					}
				}
			}
		}

		// get the user from the container
		if (session != null) {
			
			Hashtable connectionList = (Hashtable)session.getAttribute(ContainerLogonAction.CONTAINERS);
			if (connectionList != null) {
				Hashtable connections  = (Hashtable)connectionList.get(desktopName);
				if (connections != null) {
					Enumeration userIds = connections.keys();
					while (userIds.hasMoreElements()) {
						String userId = (String)userIds.nextElement();
						ContainerConnection connection = (ContainerConnection)connections.get(userId);
						if (connection != null) {
							JSONObject jsonContainer = new JSONObject();
							String userDisplayName = super.getUserDisplayName();
							Logger.logDebug(this, methodName, request, "userDisplayName: " + userDisplayName); //$NON-NLS-1$
							if (userDisplayName != null) {
								jsonContainer.put("user_displayname", userDisplayName); //$NON-NLS-1$
							}
							String fullUserId = connection.getFullUserId();
							Logger.logDebug(this, methodName, request, "fullUserId: " + fullUserId); //$NON-NLS-1$
							if (fullUserId != null) {
								jsonContainer.put("fullUserId", fullUserId); //$NON-NLS-1$
							}
							
							jsonContainer.put("connected", true); //$NON-NLS-1$ 
							jsonContainer.put("userid", connection.getUserId()); //$NON-NLS-1$ 
							jsonContainer.put("userLoginName", connection.getUserLoginName()); //$NON-NLS-1$	
							jsonContainer.put("desktop", desktopName); //$NON-NLS-1$	
							
							if (desktopName.equals("admin") && isAdminUser) {
								jsonContainer.put("adminLayout", getAdminLayoutJSONObject());
							}
							
							// container
							jsonObject.put("containers", jsonContainer); //$NON-NLS-1$
							
							
							if (desktopConfig != null && (desktopConfig.getAuthenticationType() == Constants.AuthenticationType.CONTAINER)) {
								connected = true;
								
								jsonObject.put("userid", connection.getUserId()); //$NON-NLS-1$ 
								// For containers, the display name is the user id
								jsonObject.put("user_displayname", connection.getUserId()); //$NON-NLS-1$
								jsonObject.put("userLoginName", connection.getUserLoginName()); //$NON-NLS-1$
							}
						}
					}
				}
			}
		}
		
        // add the linked Box repositories
        JSONArray linkedBoxRepositories = BoxMediatorUtil.getLinkedBoxRepositories(desktopConfig, oauthTokenMap);
        jsonObject.put("linkedBoxRepositories", linkedBoxRepositories); //$NON-NLS-1$

		// add the connected entry based upon the previous conditions.
		jsonObject.put("connected", connected); //$NON-NLS-1$

		if (getErrors().isEmpty()) {
			if(desktopCacheKey!=null){
				saveCachedDesktop();
			}
		}

		Logger.logDebug(this, methodName, request, "Returning JSON for desktop: " + desktopName); //$NON-NLS-1$

		Logger.logExit(this, methodName, request);

		return jsonObject;
	}

	/**
	 * Method to return the showInBrowse, showInSearch, showInWork, showInTeamspaces, or showInEntryTemplates setting.
	 * @param repositoryId the repository id
	 * @param featureConfigs the feature configs object
	 * @param featureId the feature id
	 * @return true, if the value is not set or if the repo id is in the array for this config.
	 */
	boolean getRepositoryShowInSetting(String repositoryId, Collection <DesktopFeatureConfig> featureConfigs, String featureId) {
		if (featureConfigs != null && !featureConfigs.isEmpty()) {
			for (DesktopFeatureConfig desktopFeature : featureConfigs) {
				String objId = desktopFeature.getObjectId();
				int dot = objId.indexOf("."); //$NON-NLS-1$
				if(dot>=0){
					objId = objId.substring(dot+1); 
				}
				if (objId.equals(featureId)) {
					String[] showRepositories = desktopFeature.getShowRepositories();
					if (showRepositories != null && showRepositories.length > 0) {
						for (int i=0;i<showRepositories.length; i++) {
							if (showRepositories[i].equals(repositoryId)) {
								return true;
							}
						}
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Tests if null or empty, if so returns null.
	 * @param stringVal the string
	 * @return a null value if the string is empty, or the string.
	 */
	private String nullIfEmpty(String stringVal) {
		if (stringVal != null) {
			if (stringVal.isEmpty()) {
				return null;
			} else {
				return stringVal;
			}
		} else {
			return stringVal;
		}
	}
	
	/**
	 * Gets the list of DesktopFeatureConfig instances and if null or empty
	 * create from the listed features.
	 * 
	 * @param appName the id of the application which defaults to 'navigator'
	 * @return the list of DesktopFeatureConfig objects
	 */
	private Collection<DesktopFeatureConfig> getFeatureConfigurations(String appName) {
		
		final String methodName = "getFeatureConfigurations"; //$NON-NLS-1$
		
		Collection <DesktopFeatureConfig> featureConfigs = desktopConfig.getDesktopFeatureList(appName);
		
		if (featureConfigs == null || featureConfigs.isEmpty()) {
			String[] features = desktopConfig.getFeatures();
			if (features != null && features.length > 0) {
				
				LinkedHashMap<String, DesktopFeatureConfig> newMap = new LinkedHashMap<String, DesktopFeatureConfig>();
				
				DesktopFeatureConfig config;
				
				for (String feature : features) {
					
					Logger.logDebug(this, methodName, request, "Creating default feature configurations for feature: " + feature); //$NON-NLS-1$
					
					// build a default feature configuration
					config = new DesktopFeatureConfig(desktopConfig.getConfigurationObject(), appName, desktopConfig.getObjectId() + "." + feature); //$NON-NLS-1$
					newMap.put(feature, config);
				}
				
				featureConfigs = newMap.values();
				
			}
		}
		return featureConfigs;
	}
	
	/**
	 * Update the fill color for all the svg icons for a theme
	 * 
	 * @param features List of plugin features
	 * @param themeConfig Theme config
	 * @param loggingContext Logging context
	 * @return CSS string that inserts the custom svg icons as background into the necessary areas
	 */
	private String getPluginFeatureSvgCss(List<PluginFeature> features, ThemeConfig themeConfig, Logger.LoggingContext loggingContext) {
		
		final String methodName = "getPluginFeatureSvgCss"; //$NON-NLS-1$
		
		Logger.logEntry(this, methodName, loggingContext);
		
		StringBuffer styles = new StringBuffer();
		
		if (themeConfig != null && features != null && features.size() > 0) {
			
			final String iconBaseColor = ".iconBaseColor{fill:#878a8c;}"; //$NON-NLS-1$
			
			// get the colors
			String navIconColor = themeConfig.getNavigationIconColor();
			String navIconSelectedColor = themeConfig.getNavigationSelectedIconColor();
			String navBackgroundColor = themeConfig.getNavigationBackgroundColor();
			
			// call a private utility for updating and inserting the custom svgs
			
			if (!navIconColor.equals("auto")) { //$NON-NLS-1$
				
				// non auto colors are always inserted regardless of what navigatorSelectedIconColor is 
				
				navIconColor = ".iconBaseColor{fill:" + navIconColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$ 
				
				if (navIconSelectedColor.equals("default")) { //$NON-NLS-1$
					navIconSelectedColor = "#008abf"; //$NON-NLS-1$
				}
				
				navIconSelectedColor = ".iconSelectedColor{fill:" + navIconSelectedColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$ 
				
				updateSVGFile(features, navIconColor, navIconSelectedColor, loggingContext, styles);
				
			} else if (navIconColor.equals("auto")  && !navIconSelectedColor.equals("default")) { //$NON-NLS-1$ //$NON-NLS-2$
				
				// Use the specified selected color, but generate for base 
				
				navIconSelectedColor = ".iconSelectedColor{fill:" + navIconSelectedColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$ 
				
				if (!navBackgroundColor.equals("default")) { //$NON-NLS-1$
					Color navBackgroundColorObj = Color.decode(navBackgroundColor.replace("#", "0x")); //$NON-NLS-1$ //$NON-NLS-2$
					navIconColor = ".iconBaseColor{fill:#" + ColorUtil.generateAutoHexColor(navBackgroundColorObj, 0.15) + ";}"; //$NON-NLS-1$ //$NON-NLS-2$ 
				} else {
					// use the default color
					navIconColor = iconBaseColor; 
				}
				
				updateSVGFile(features, navIconColor, navIconSelectedColor, loggingContext, styles);
				
			} else if (!navBackgroundColor.equals("default")) { //$NON-NLS-1$
				
				// only here if navigatorBackgroundColor is defined ... it implies that all that icon colors are set to auto
				
				Color navBackgroundColorObj = Color.decode(navBackgroundColor.replace("#", "0x")); //$NON-NLS-1$ //$NON-NLS-2$
				
				navIconColor = ".iconBaseColor{fill:#" + ColorUtil.generateAutoHexColor(navBackgroundColorObj, 0.15) + ";}"; //$NON-NLS-1$ //$NON-NLS-2$ 
			
				if (navIconSelectedColor.equals("default")) { //$NON-NLS-1$
					navIconSelectedColor = ".iconSelectedColor{fill:#" + ColorUtil.generateAutoHexColor(navBackgroundColorObj, 0.30) + ";}"; //$NON-NLS-1$ //$NON-NLS-2$ 
				} else {
					navIconSelectedColor = ".iconSelectedColor{fill:" + navIconSelectedColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$ 
				}
				
				updateSVGFile(features, navIconColor, navIconSelectedColor, loggingContext, styles);
				
			} 
			
			// else all values are default ... no action is needed
			
		}
		
		Logger.logExit(this, methodName, loggingContext);
		return styles.toString();
	}

	/**
	 * Update the fill color for all the svg icons
	 * 
	 * @param features List of plugin features
	 * @param navIconColor CSS rule for the base icon color
	 * @param navIconSelectedColor CSS rule for the selected icon color
	 * @param loggingContext Logging context
	 * @param styles buffer receiving the CSS that inserts the custom svg icons as background into the necessary areas
	 */
	private void updateSVGFile(List<PluginFeature> features, String navIconColor, String navIconSelectedColor, Logger.LoggingContext loggingContext,
							   StringBuffer styles) {
		
		final String methodName = "getPluginFeatureSvgCss"; //$NON-NLS-1$
		
		Logger.logEntry(this, methodName, loggingContext);
		
		if (features != null) {
			
			for (PluginFeature feature : features) {
				
				if (feature != null && feature.getSvgFilePath() != null) {
									
	    			try { 
	    				InputStream is = feature.getClass().getResourceAsStream(feature.getSvgFilePath());
	    				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    				
	    				if (is != null) {
	        		        byte[] bytes = new byte[1024];
	        		        int length = 0;
	        		        while (length != -1) {
	        		        	length = is.read(bytes);
	        		            if (length > 0) {
	        		            	baos.write(bytes, 0, length);
	        		            }
	        		        }
	        		        is.close();
	    				}
	    				
	    				String svgContent = new String(baos.toString("UTF-8")); //$NON-NLS-1$
	    				
	    				// update colors for the svg file
	    				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", navIconColor); //$NON-NLS-1$
	    				svgContent = svgContent.replaceAll(".iconSelectedColor\\{fill:.*;\\}", navIconSelectedColor); //$NON-NLS-1$
	    				
	    				styles.append("\n.") //$NON-NLS-1$
	    					  .append(themeConfig.getObjectId())
	    					  .append(" .") //$NON-NLS-1$
	    					  .append(feature.getIconUrl())
	    					  .append(" {\n\tbackground-image: url('data:image/svg+xml;base64,") //$NON-NLS-1$
	    					  .append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))) //$NON-NLS-1$
	    					  .append("');\n}");	//$NON-NLS-1$
	    				
	    			} catch (Exception e) {
	    				Logger.logError(this, methodName, loggingContext, "Failed to generate custom SVG for feature " + feature.getId(), e); //$NON-NLS-1$
	    			}
				}
				
			}
		}
		
	}

	/**
	 * Utility to add the plugin to the JSONArray
	 * 
	 * @param plugin Plugin to add
	 * @param jsonPluginArray JSONArray of plugins
	 * @param jsonOpenActionArray JSONArray of open actions
	 * @param jsonAsyncTaskTypesArray JSONArray of asynchronous task types
	 */
	private void addPluginToJSONArray(
			Plugin plugin,
			JSONArray jsonPluginArray, 
			JSONArray jsonOpenActionArray, 
			JSONArray jsonAsyncTaskTypesArray) {
		
		PluginConfig pluginConfig = null;
		try {
			pluginConfig = Config.getPluginConfig(appConfig.getObjectId(), plugin.getId());
		} catch (Exception e) {
			// plugin config not found
		}
		if (pluginConfig != null) {
			if (pluginConfig.getEnabled()) {
				JSONObject jsonPlugin = new JSONObject();
				
				jsonPlugin.put("id", plugin.getId()); //$NON-NLS-1$
				if (plugin.getScript() != null) {
					jsonPlugin.put("script", plugin.getScript()); //$NON-NLS-1$
					jsonPlugin.put("debugScript", plugin.getDebugScript()); //$NON-NLS-1$
				}
				if (plugin.getDojoModule() != null) {
					jsonPlugin.put("dojoModule", plugin.getDojoModule()); //$NON-NLS-1$
				}
				if (plugin.getCSSFileName() != null) {
					jsonPlugin.put("cssFileName", plugin.getCSSFileName()); //$NON-NLS-1$
					jsonPlugin.put("debugCssFileName", plugin.getDebugCSSFileName()); //$NON-NLS-1$ 
				}
				jsonPluginArray.add(jsonPlugin);
				
				PluginOpenAction[] pluginOpenActions = plugin.getOpenActions(); 
				if (pluginOpenActions != null) {
					for (int n=0; n<pluginOpenActions.length; n++) {			
						PluginOpenAction pluginOpenAction = pluginOpenActions[n];
						
						JSONObject jsonOpenAction = new JSONObject();
						
						jsonOpenAction.put("id", pluginOpenAction.getId()); //$NON-NLS-1$
						jsonOpenAction.put("action", pluginOpenAction.getOpenActionFunction()); //$NON-NLS-1$
						jsonOpenAction.put("contentTypes", toJSONArray(pluginOpenAction.getContentTypes())); //$NON-NLS-1$
						jsonOpenAction.put("serverTypes", toJSONArray(pluginOpenAction.getServerTypes())); //$NON-NLS-1$
						
						jsonOpenActionArray.add(jsonOpenAction);
					}
				}
				
				PluginAsyncTaskType [] pluginAsyncTaskTypes = plugin.getAsyncTaskTypes();
				if (pluginAsyncTaskTypes != null) {
					for (PluginAsyncTaskType pluginAsyncTaskType : pluginAsyncTaskTypes) {
						JSONObject jsonPluginAsyncTaskType = new JSONObject();
						// the id is the class handler name
						jsonPluginAsyncTaskType.put("id", pluginAsyncTaskType.getClassHandlerName()); //$NON-NLS-1$ 
						jsonPluginAsyncTaskType.put("name", pluginAsyncTaskType.getName(locale)); //$NON-NLS-1$ 
						
						JSONObject menuDefinitionsObject = new JSONObject();
						menuDefinitionsObject.putAll(pluginAsyncTaskType.getAsyncTaskContextMenuDefinitions());
						jsonPluginAsyncTaskType.put("asyncTaskContextMenuDefinitions", menuDefinitionsObject); //$NON-NLS-1$ 
						
						menuDefinitionsObject = new JSONObject(); 
						menuDefinitionsObject.putAll(pluginAsyncTaskType.getAsyncTaskInstanceContextMenuDefinitions());
						jsonPluginAsyncTaskType.put("asyncTaskInstanceContextMenuDefinitions", menuDefinitionsObject); //$NON-NLS-1$
						
						jsonPluginAsyncTaskType.put("taskCreationDialogDijitClass", pluginAsyncTaskType.getTaskCreationDialogDijitClass()); //$NON-NLS-1$
						jsonPluginAsyncTaskType.put("taskInformationDijitClass", pluginAsyncTaskType.getTaskInformationDijitClass()); //$NON-NLS-1$
						jsonPluginAsyncTaskType.put("iconClass", pluginAsyncTaskType.getIconClass()); //$NON-NLS-1$ 
						jsonPluginAsyncTaskType.put("categorization", pluginAsyncTaskType.getCategorization());			 //$NON-NLS-1$ 
						jsonPluginAsyncTaskType.put("canCreate", pluginAsyncTaskType.canCreate());			 //$NON-NLS-1$ 
						jsonPluginAsyncTaskType.put("classHandlerName", pluginAsyncTaskType.getClassHandlerName());				//$NON-NLS-1$ 
						
						jsonAsyncTaskTypesArray.add(jsonPluginAsyncTaskType);
					}
				}			
			}			
		}
	}	
	
}
