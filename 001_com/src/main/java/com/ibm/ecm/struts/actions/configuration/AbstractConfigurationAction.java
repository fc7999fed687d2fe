package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.configuration.AccessRoleConfig;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A superclass of all configuration management actions.
 * 
 */
abstract class AbstractConfigurationAction extends BaseAction {

	/**
	 * The list of all configuration object types.
	 */
	private static Map<String, ConfigMethod> configMethodMap = new LinkedHashMap<String, ConfigMethod>();
	static { // initialize
		configMethodMap.put("ApplicationConfig", new ConfigMethod("ApplicationConfig"));
		configMethodMap.put("SettingsConfig", new ConfigMethod("SettingsConfig"));
		configMethodMap.put("SyncConfig", new ConfigMethod("SyncConfig"));
		configMethodMap.put("ViewOneConfig", new ConfigMethod("ViewOneConfig"));
		configMethodMap.put("FilenetConfig", new ConfigMethod("FilenetConfig"));
		configMethodMap.put("PluginConfig", new ConfigMethod("PluginConfig"));
		configMethodMap.put("ThemeConfig", new ConfigMethod("ThemeConfig"));
		configMethodMap.put("DesktopConfig", new ConfigMethod("DesktopConfig"));
		configMethodMap.put("DesktopAccessConfig", new ConfigMethod("DesktopAccessConfig"));
		configMethodMap.put("ServerConfig", new ConfigMethod("ServerConfig"));
		configMethodMap.put("RepositoryConfig", new ConfigMethod("RepositoryConfig"));
		configMethodMap.put("ViewerConfig", new ConfigMethod("ViewerConfig"));
		configMethodMap.put("ViewerDefConfig", new ConfigMethod("ViewerDefConfig"));
		configMethodMap.put("ViewerMappingConfig", new ConfigMethod("ViewerMappingConfig"));
		configMethodMap.put("IconConfig", new ConfigMethod("IconConfig"));
		configMethodMap.put("IconStatusConfig", new ConfigMethod("IconStatusConfig"));
		configMethodMap.put("MenuConfig", new ConfigMethod("MenuConfig"));
		configMethodMap.put("MenuTypeConfig", new ConfigMethod("MenuTypeConfig"));
		configMethodMap.put("AdminConfig", new ConfigMethod("AdminConfig"));
		configMethodMap.put("InterfaceTextConfig", new ConfigMethod("InterfaceTextConfig"));
		configMethodMap.put("InterfaceTextLocaleConfig", new ConfigMethod("InterfaceTextLocaleConfig"));
		configMethodMap.put("FileTypeConfig", new ConfigMethod("FileTypeConfig"));
		configMethodMap.put("PropertyMappingConfig", new ConfigMethod("PropertyMappingConfig"));
		configMethodMap.put("MobileFeatureConfig", new ConfigMethod("MobileFeatureConfig"));
		configMethodMap.put("DesktopFeatureConfig", new ConfigMethod("DesktopFeatureConfig"));
		configMethodMap.put("UserConfig", new ConfigMethod("UserConfig"));
		configMethodMap.put("FavoriteConfig", new ConfigMethod("FavoriteConfig"));
		configMethodMap.put("SyncItemConfig", new ConfigMethod("SyncItemConfig"));
		configMethodMap.put("RecentSearchConfig", new ConfigMethod("RecentSearchConfig"));
		configMethodMap.put("RecentItemConfig", new ConfigMethod("RecentItemConfig"));
		configMethodMap.put("RecentTeamspaceConfig", new ConfigMethod("RecentTeamspaceConfig"));
		configMethodMap.put("AccessRoleConfig", new ConfigMethod("AccessRoleConfig"));
		configMethodMap.put("RedactionReasonConfig", new ConfigMethod("RedactionReasonConfig"));
	}
	
	
	/**
	 * Entry point to AbstractConfigurationAction
	 */
	AbstractConfigurationAction() {
		super();
	}
	
	/**
	 * Get the configuration method instance based on the method name.
	 * 
	 * @param configName The method name
	 * 
	 * @return The configuration method instance
	 */
	synchronized ConfigMethod getConfigMethod(String configName) {
		return configMethodMap.get(configName);
	}
	
	/**
	 * Get a configuration object by calling the specific configuration method.
	 * 
	 * @param application The current application
	 * @param configName The name of the configuration method
	 * @param id The id of the configuration reference
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * 
	 * @return The configuration object
	 * @throws Exception
	 */
	ConfigurationObject getConfiguration(String application, String configName, String id,
			HttpServletRequest request, BaseMediator mediator) throws Exception {
        String methodName = "getConfiguration3";		
		Logger.logEntry(AbstractConfigurationAction.class, methodName, request);

		ConfigurationObject config = null;
		try {
			ConfigMethod configMethod = getConfigMethod(configName);
			if (configMethod != null) {
				config = configMethod.getConfig(request, application, id);
			}
			else {
				Logger.logError(AbstractConfigurationAction.class, methodName, request, "Invalid configuration type: "+configName);
			}
		}
		catch (Exception e) {
			final ConfigurationMediator configMediator = (ConfigurationMediator)mediator;
		    configMediator.addError("desktop.configError");
		    Logger.logError(AbstractConfigurationAction.class, methodName, request, e);
		}
		
		Logger.logExit(AbstractConfigurationAction.class, methodName, request);
		return config;
	}	
	
	/**
	 * Determine if the current user has the right to view a configuration category.
	 * 
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * @param category The category of the configuration items to be viewed
	 * 
	 * @return True - the current user has the appropriate rights
	 */
	public boolean checkViewRight(HttpServletRequest request, BaseMediator mediator, String category) {
		// check for view rights
		if (category != null) {
			boolean rights = userHasViewRight(request, mediator, category);
			if (!rights) {
			    mediator.addError("error.accessrole.no.read.right");
				setRequestHasErrors(request, true);
				return false;
			}			
		}
		return true;
	}
	
	/**
	 * Determine if the current user has the right to create a configuration item in a category.
	 * 
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * @param category The category of the configuration items to be created
	 * 
	 * @return True - the current user has the appropriate rights
	 */
	public boolean checkCreateRight(HttpServletRequest request, BaseMediator mediator, String category) {
		// check for create rights
		if (category != null) {
			boolean rights = userHasCreateRight(request, mediator, category);
			if (!rights) {
			    mediator.addError("error.accessrole.no.create.right");
				setRequestHasErrors(request, true);
				return false;
			}						
		}
		return true;
	}
	
	/**
	 * Determine if the current user has the right to delete a configuration item in a category.
	 * 
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * @param category The category of the configuration items to be deleted
	 * 
	 * @return True - the current user has the appropriate rights
	 */
	public boolean checkDeleteRight(HttpServletRequest request, BaseMediator mediator, String category) {
		// check for delete rights
		if (category != null) {
			boolean rights = userHasDeleteRight(request, mediator, category);
			if (!rights) {
			    mediator.addError("error.accessrole.no.delete.right");
				setRequestHasErrors(request, true);
				return false;
			}						
		}
		return true;
	}
	
	/**
	 * Determine if the current user has the right to modify a configuration item in a category.
	 * 
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * @param category The category of the configuration items to be modified
	 * 
	 * @return True - the current user has the appropriate rights
	 */
	public boolean checkModifyRight(HttpServletRequest request, BaseMediator mediator, String category) {
		// check for modify rights
		if (category != null) {
			boolean rights = userHasModifyRight(request, mediator, category);
			if (!rights) {
			    mediator.addError("error.accessrole.no.modify.right");
				setRequestHasErrors(request, true);
				return false;
			}						
		}
		return true;
	}
	
	/**
	 * Test if the current user has VIEW rights.
	 * 
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * @param category The category of the configuration items to be viewed
	 * 
	 * @return True - the current user has the appropriate rights
	 */
	public static boolean userHasViewRight(HttpServletRequest request, BaseMediator mediator, String category) {
		try {
			return Util.checkUserRights(request, mediator, category, AccessRoleConfig.AccessRights.VIEW); 
		}
		catch (Exception e) {
		    Logger.logError(AbstractConfigurationAction.class, "userHasViewRight", request, e);
		}
		return false;
	}
	
	/**
	 * Test if the current user has MODIFY rights.
	 * 
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * @param category The category of the configuration items to be modified
	 * 
	 * @return True - the current user has the appropriate rights
	 */
	public static boolean userHasModifyRight(HttpServletRequest request, BaseMediator mediator, String category) {
		try {
			return Util.checkUserRights(request, mediator, category, AccessRoleConfig.AccessRights.MODIFY); 
		}
		catch (Exception e) {
		    Logger.logError(AbstractConfigurationAction.class, "userHasModifyRight", request, e);
		}
		return false;		
	}
	
	/**
	 * Test if the current user has DELETE rights.
	 * 
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * @param category The category of the configuration items to be deleted
	 * 
	 * @return True - the current user has the appropriate rights
	 */
	public static boolean userHasDeleteRight(HttpServletRequest request, BaseMediator mediator, String category) {
		try {
			return Util.checkUserRights(request, mediator, category, AccessRoleConfig.AccessRights.DELETE); 
		}
		catch (Exception e) {
		    Logger.logError(AbstractConfigurationAction.class, "userHasDeleteRight", request, e);
		}
		return false;		
	}
	
	/**
	 * Test if the current user has CREATE rights.
	 * 
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * @param category The category of the configuration items to be created
	 * 
	 * @return True - the current user has the appropriate rights
	 */
	public static boolean userHasCreateRight(HttpServletRequest request, BaseMediator mediator, String category) {
		try {
			return Util.checkUserRights(request, mediator, category, AccessRoleConfig.AccessRights.CREATE); 
		}
		catch (Exception e) {
		    Logger.logError(AbstractConfigurationAction.class, "userHasCreateRight", request, e);
		}
		return false;		
	}
	
	/**
	 * Test if the current user has no access rights.
	 * 
	 * @param request The HttpServletRequest
	 * @param mediator The mediator used to hold any error messages to be returned to the client
	 * @param category The category of the configuration items
	 * 
	 * @return True - the current user has the appropriate rights
	 */
	public static boolean userHasNoRights(HttpServletRequest request, BaseMediator mediator, String category) {
		try {
			return Util.checkUserRights(request, mediator, category, AccessRoleConfig.AccessRights.DENY);
		}
		catch (Exception e){
		    Logger.logError(AbstractConfigurationAction.class, "userHasNoRights", request, e);
		}
		return false;			
	}
	
	/**
	 * Validate the base request to make sure the parameters are valid.
	 * 
	 * @param request The HttpServletRequest
	 * @param response The HttpServletResponse
	 * 
	 * @return True -- the request is valid
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
        BaseMediator mediator = getMediator(request);
        
        String application = request.getParameter("application");
        
        if (application != null) {
        	if (!Util.charactersOnly (application, mediator)) {
        		setRequestHasErrors(request, true);
        	}        	
		}
        
        return !getRequestHasErrors(request);
	}
	
}
