package com.ibm.ecm.struts.actions;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.RecentSearchConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class handles requests that add, get, list, update and delete configuration objects.
 * 
 */
public class UserAction extends BaseAction
{

	private static Map<String, ConfigMethod> configMethodMap;

	static
	{
		configMethodMap = new LinkedHashMap<String, ConfigMethod>();
		configMethodMap.put("ApplicationConfig", new ConfigMethod("ApplicationConfig"));
		configMethodMap.put("DesktopConfig", new ConfigMethod("DesktopConfig"));
		configMethodMap.put("RepositoryConfig", new ConfigMethod("RepositoryConfig"));
		configMethodMap.put("UserConfig", new ConfigMethod("UserConfig"));
		configMethodMap.put("FavoriteConfig", new ConfigMethod("FavoriteConfig"));
		configMethodMap.put("RecentSearchConfig", new ConfigMethod("RecentSearchConfig"));
	}

	/**
	 * Create and initialize the mediator object. Save mediator to request parameter list.
	 * 
	 * @param request
	 *            Struts request object
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		String methodName = "createMediator"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		ConfigurationMediator configurationMediator = new ConfigurationMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", configurationMediator);
		Logger.logExit(this, methodName, request);
		return configurationMediator;
	}

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		executeBaseAction(null, null, request, response);
	}

	/**
	 * Runs the handler selected by the "action" parameter and writes the mediator as JSON, whether or not errors
	 * occurred.
	 * 
	 * @param mapping
	 *            Struts action mapping object specified within the Struts configuration file
	 * @param form
	 *            Struts form object specified within the Struts configuration file
	 * @param request
	 *            Struts request
	 * @param response
	 *            Struts response
	 * 
	 * @throws Exception
	 *             Provides errors captured by Struts
	 * @return ActionForward
	 *             Struts action forward object
	 */
	public ActionForward executeBaseAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeBaseAction"; //$NON-NLS-1$

	    // set the character encoding to UTF-8
	    request.setCharacterEncoding("UTF-8");
	    
		// enable admin log timestamps unless the server is running on WebSphere
	    HttpSession session = request.getSession(false);
	    if (session != null)
	    {
	    	AdminLogger.enableTimestamps = session.getServletContext().getServerInfo().toUpperCase().indexOf("WEBSPHERE") == -1;
	    }
	    
		Logger.logEntry(this, methodName, request);

		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);

		String action = request.getParameter("action");

		try
		{
			if (action.equals("add"))
			{
				addConfiguration(request, response);
			}
			else if (action.equals("get"))
			{
				getConfiguration(request, response);
			}
			else if (action.equals("list"))
			{
				getConfigurationList(request, response);
			}
			else if (action.equals("update"))
			{
				updateConfiguration(request, response);
			}
			else if (action.equals("updateList"))
			{
				updateListConfiguration(request, response);
                configMediator.addMessage("changeconfiguration.successful");
			}
			else if (action.equals("delete"))
			{
				deleteConfiguration(request, response);
			}
			else if (action.equals("deleteList"))
			{
				deleteConfigurationList(request, response);
                configMediator.addMessage("deleteconfiguration.successful");
			}
			else
			{
				Logger.logError(this, "executeBaseAction", request, "Invalid action type: " + action); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch (Exception e)
		{
			Logger.logError(this, methodName, request, e);

			String operator = request.getParameter("operator");
			if (operator != null && operator.equalsIgnoreCase("unique")
					&& action.equals("get"))
			{
				configMediator.addError("error.exception.favoriteAlreadyExist");
			}
			else
			{
				configMediator.addError("desktop.configError");
			}
			setRequestHasErrors(request, true);

		}

		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);

		return null;
	}

	/**
	 * This method gets the configuration object with request parameter appName, configuration, and id.
	 */
	private ConfigurationObject getConfiguration(HttpServletRequest request) throws Exception
	{

		String methodName = "getConfiguration2";
		Logger.logEntry(this, methodName, request);

		String appName = request.getParameter("application");
		String configName = request.getParameter("configuration");
		String id = request.getParameter("id");
		// get mediator, in case to invoke the method in this class, which itself is not a static method
		ConfigurationMediator mediator = (ConfigurationMediator) getMediator(request);
		return getConfiguration(appName, configName, id, request, mediator);
	}

	/**
	 * This method gets the configuration object with request parameter appName, configuration, and id.
	 */
	private static ConfigurationObject getConfiguration(String appName, String configName,
			String id, HttpServletRequest request, BaseMediator mediator) throws Exception
	{
		String methodName = "getConfiguration3";
		Logger.logEntry(ConfigurationObject.class, methodName, request);

		ConfigurationObject config = null;
		try
		{
			ConfigMethod configMethod = configMethodMap.get(configName);
			if (configMethod != null)
			{
				config = configMethod.getConfig(request, appName, id);
			}
			else
			{
				Logger.logError(ConfigurationObject.class, methodName, request,
						"Invalid configuration type: " + configName);
				throw new Exception("Invalid configuration type: " + configName);
			}
		}
		catch (Exception e)
		{
			Logger.logError(ConfigurationObject.class, methodName, request, e);
			throw e;
		}
		Logger.logExit(ConfigurationObject.class, methodName, request);
		return config;

	}

	/**
	 * This method gets the parent configuration object with request parameter appName, configName, and id.
	 */
	private ConfigurationObject getParentConfiguration(String appName, String configName, String id,
			HttpServletRequest request) throws Exception
	{
		String methodName = "getParentConfiguration"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		ConfigurationObject config = null;
		try
		{
			if (configName.equals("InterfaceTextLocaleConfig"))
			{
				config = Config.getInterfaceTextConfig(appName, id);
			}
		}
		catch (Exception e)
		{
			ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
			configMediator.addError("desktop.configError");
			Logger.logError(this, "getConfiguration", request, e);
		}

		Logger.logExit(this, methodName, request);

		return config;
	}

	/**
	 * This method gets the configuration object
	 */
	private void getConfiguration(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String methodName = "getConfiguration";
		Logger.logEntry(this, methodName, request);

		ConfigurationObject config = this.getConfiguration(request);

		String operator = request.getParameter("operator");
		if (operator != null && operator.equalsIgnoreCase("unique"))
		{
			if (!config.isEmpty())
			{
				// Throw exception for FavoriteAlreadyExist error.
				throw new Exception(getResources(request).getMessage(request.getLocale(),
						"error.exception.favoriteAlreadyExist"));
			}
		}
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		configMediator.setConfigurationObject(config);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * This method gets the list of objects in the configuration
	 */
	private void getConfigurationList(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String methodName = "getConfigurationList";
		Logger.logEntry(this, methodName, request);

		ConfigurationObject config = this.getConfiguration(request);
		final String listType = request.getParameter("type");
		final String sorted = request.getParameter("sorted");
		String appName = request.getParameter("application");
		// get collection of objects from the configuration object as a list
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		Collection configCollection = config.getList(listType, appName, request);
		// sort the list by name if requested
		if (sorted != null && sorted.equalsIgnoreCase("true") && configCollection != null)
		{
			ArrayList<ConfigurationObject> list = new ArrayList<ConfigurationObject>();
			list.addAll(configCollection);
			Collections.sort(list, new Comparator<ConfigurationObject>()
			{
				public int compare(ConfigurationObject item1, ConfigurationObject item2)
				{
					if (item1 == null || item2 == null || item1.getName() == null
							|| item2.getName() == null)
					{
						return ((item1 == null || item1.getName() == null) ? 0 : 1)
								- ((item2 == null || item2.getName() == null) ? 0 : 1);
					}
					else
					{
						return item1.getName().compareTo(item2.getName());
					}
				}
			});
			configMediator.setConfigurationList(list);
		}
		else
		{
			configMediator.setConfigurationCollection(configCollection);
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * This method add a new configuration object to the persistent store. If specified, the new item will also be added
	 * to a list in the parent configuration object
	 */
	private void addConfiguration(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{

		String methodName = "addConfiguration";
		Logger.logEntry(this, methodName, request);

		String appName = request.getParameter("application");
		String id = request.getParameter("id");
		String updateListId = request.getParameter("update_list_id");
		String updateListConfigName = request.getParameter("update_list_configuration");
		String updateListType = request.getParameter("update_list_type");
		
		final ConfigurationObject config = getConfiguration(request);

		// Max number of favorites check
		if (config.getObjectType().equalsIgnoreCase("favorite"))
		{
			// get the user configuration object
			ConfigurationObject tempConfig = getConfiguration(appName, updateListConfigName,
					updateListId, request, getMediator(request));
			UserConfig userConfig = (UserConfig) tempConfig;
			if (userConfig.isFavorteMax())
			{
				BaseMediator baseMediator = getMediator(request);
				baseMediator.addError("error.exception.exceedMaxFavoritesAllowed",
						Integer.valueOf(100));
				setRequestHasErrors(request, true);
				return;
			}
		}

		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		// read in the parameters
		String jsonData = readJSON(request);
		if (jsonData == null)
		{
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		
		// set the config values and save config
		JSONObject jsonObject = JSONObject.parse(jsonData);
		config.setValues(jsonObject);
		configMediator.setConfigurationObject(config);
		config.save();

		// remove the configuration from the cache
		Config.removeConfigurationFromCache(config);

		// if additional information the configuration object was requested to be added to a list, retrieve the parent and
		// save it
		if (updateListId != null && updateListConfigName != null && updateListType != null)
		{
			Logger.logDebug(this, methodName, request, "add - updateId=" + updateListId
					+ " updateConfigName=" + updateListConfigName + " updateType="
					+ updateListType);
			UserConfig updateConfig = (UserConfig) getConfiguration(appName,
					updateListConfigName, updateListId, request, getMediator(request));
			if (config.getObjectType().equalsIgnoreCase("recentSearch"))
			{
				updateConfig.addRecentSearch((RecentSearchConfig) config);
				configMediator.setConfigurationCollection(updateConfig.getList(
						updateListType, appName, request));
			}
			else
			{
				updateConfig.addValueToList(updateListType, id);
			}

			updateConfig.save();

			// remove the configuration from the cache
			Config.removeConfigurationFromCache(updateConfig);
		}

		/*
		 * Set repository label if the config is instance of FavoriteConfig.
		 */
		if (config.getObjectType().equals("favorite"))
		{
			String repositoryLabel = BaseUtil.getCustomLabelValue(request,
					"app_repository");
			if (repositoryLabel == null || repositoryLabel.length() == 0)
			{
				repositoryLabel = getResources().getMessage(request.getLocale(), "repository");
			}
			((FavoriteConfig) config).setRepositoryLabel(repositoryLabel);
		}
		String oType = config.getObjectType();
		if ("favorite".equals(oType))
		{
			configMediator.addMessage("addToFavorites.success",
					((FavoriteConfig) config).getAlias());
		}
		else
		{
			configMediator.addMessage("addconfiguration.successful");
		}
		Logger.logExit(this, methodName, request);
	}

	/**
	 * This method updates a configuration object
	 * 
	 */
	private void updateConfiguration(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		final String methodName = "updateConfiguration";
		Logger.logEntry(this, methodName, request);

		final ConfigurationObject config = this.getConfiguration(request);

		String oType = config.getObjectType();
		final String oldName;
		if ("favorite".equals(oType))
		{
			oldName = ((FavoriteConfig) config).getAlias();
		}
		else
		{
			oldName = "";
		}

		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		// read in the parameters

		String jsonData = readJSON(request);
		if (jsonData == null)
		{
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}

		// set the config values and save config
		JSONObject jsonObject = JSONObject.parse(jsonData);
		config.setValues(jsonObject);
		configMediator.setConfigurationObject(config);
		config.save();

		// remove the configuration from the cache
		Config.removeConfigurationFromCache(config);

		boolean isFavoriteUpdate = (config instanceof UserConfig) && jsonObject.containsKey("favorites");
		
		if ("favorite".equals(oType))
		{
			configMediator.addMessage("renameFavorite.success", oldName, ((FavoriteConfig) config).getAlias());
		}
		else if (!isFavoriteUpdate)
		{
			configMediator.addMessage("changeconfiguration.successful");
		}
	
		Logger.logExit(this, methodName, request);
	}

	/**
	 * This method updates a list of configuration objects as specified by the "data" parameter. This works similar to
	 * updateConfiguration() except that it works against multiple objects.
	 */
	private void updateListConfiguration(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String methodName = "updateListConfiguration";
		Logger.logEntry(this, methodName, request);

		// get parms
		String appName = request.getParameter("application"); //$NON-NLS-1$
		String configName = request.getParameter("configuration"); //$NON-NLS-1$
		request.getParameter("operator");
		// get list of configurations from the "data" request parameter and iterate through each configuration object
		JSONArray jsonArray = JSONArray.parse(request.getParameter("data"));
		for (int i = 0; i < jsonArray.size(); i++)
		{
			// get the properties for the current element in the list
			JSONObject configData = (JSONObject) jsonArray.get(i);
			String id = (String) configData.get("id");
			// get the configuration object for the current element in the list
			ConfigurationObject config = this.getConfiguration(appName, configName, id,
					request, getMediator(request));
			ConfigurationObject parentConfig = getParentConfiguration(appName, configName, id,
					request);
			// rebuild it by clearing it's current properties, set the new values and save
			config.delete();
			config.setValues(configData, true);
			config.save();
			// remove the configuration from the cache
			Config.removeConfigurationFromCache(config);
			if (parentConfig != null)
			{
				Config.removeConfigurationFromCache(parentConfig);
			}
		}
		// get the configuration list after the items were updated to return to the user
		String listConfigName = request.getParameter("list_configuration"); //$NON-NLS-1$
		String listId = request.getParameter("listId");
		ConfigurationObject config = this.getConfiguration(appName, listConfigName, listId,
				request, getMediator(request));
		String listType = request.getParameter("listType");
		Collection configCollection = config.getList(listType, appName, request);
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		configMediator.setConfigurationCollection(configCollection);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * This method deletes a configuration object from the cache and persistent store.
	 */
	private void deleteConfiguration(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String methodName = "deleteConfiguration";
		Logger.logEntry(this, methodName, request);

		final ConfigurationObject config = this.getConfiguration(request);

		String oType = config.getObjectType();
		final String name;
		if ("favorite".equals(oType))
		{
			name = ((FavoriteConfig) config).getAlias();
		}
		else
		{
			name = "";
		}

		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		configMediator.setConfigurationObject(config);

		config.delete();

		// remove the configuration from the cache
		Config.removeConfigurationFromCache(config);

		if ("favorite".equals(oType))
		{
			configMediator.addMessage("deleteFavorite.success", name);
		}
		else
		{
			configMediator.addMessage("deleteconfiguration.successful");
		}
		Logger.logExit(this, methodName, request);
	}

	/**
	 * This method deletes a list of configuration objects from the cache and persistent store. The objects are specified
	 * by a list of IDs. This works similar to deleteConfiguration() except that it works against multiple objects.
	 */
	private void deleteConfigurationList(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String methodName = "deleteConfigurationList";
		Logger.logEntry(this, methodName, request);

		String appName = request.getParameter("application"); //$NON-NLS-1$
		String configName = request.getParameter("configuration"); //$NON-NLS-1$
		// get list of configuration IDs specified for delete
		JSONArray ids = JSONArray.parse(request.getParameter("ids"));
		// iterate through each ID, get the object and delete it
		List<String> listToDelete = new ArrayList<String>();
		ConfigurationObject aconfig = null;
		for (int i = 0; i < ids.size(); i++)
		{
			String id = (String) ids.get(i);
			ConfigurationObject config = this.getConfiguration(appName, configName, id,
					request, getMediator(request));
			aconfig = config;
			listToDelete.add(id);
			config.delete();
			// remove the configuration from the cache
			Config.removeConfigurationFromCache(config);
		}
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		configMediator.setConfigurationObject(aconfig);
		// if additional information was passed to maintain a list, retrieve the parent configuration and save it back
		String updateListId = request.getParameter("update_list_id");
		String updateListConfigName = request.getParameter("update_list_configuration");
		String updateListType = request.getParameter("update_list_type");
		String type = request.getParameter("update_app_configuration_type");
		if (type != null)
		{
			ApplicationConfig appConfig = Config.getApplicationConfig(appName);
			appConfig.removeValuesFromList(type, listToDelete);
			appConfig.save();
			// remove the application configuration from the cache
			Config.removeConfigurationFromCache(appConfig);
		}
		else if (updateListId != null && updateListConfigName != null && updateListType != null)
		{
			Logger.logDebug(this, methodName, request, "add - updateId=" + updateListId
					+ " updateConfigName=" + updateListConfigName + " updateType="
					+ updateListType);
			ConfigurationObject updateConfig = this.getConfiguration(appName,
					updateListConfigName, updateListId, request, getMediator(request));
			updateConfig.removeValuesFromList(updateListType, listToDelete);
			updateConfig.save();

			// remove the configuration from the cache
			Config.removeConfigurationFromCache(updateConfig);

			configMediator.setConfigurationCollection(updateConfig.getList(updateListType,
					appName, request));
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Validates that the action, configuration and id request parameters are present. Errors are set in the mediator.
	 * 
	 * @param request
	 *            Struts request object
	 * @param response
	 *            Struts response object
	 * @return true if no errors were found for the request.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);

		String appName = request.getParameter("application"); //$NON-NLS-1$
		String repositoryName = request.getParameter("repositoryId"); //$NON-NLS-1$
		String action = request.getParameter("action"); //$NON-NLS-1$
		String configName = request.getParameter("configuration"); //$NON-NLS-1$
		String id = request.getParameter("id"); //$NON-NLS-1$

		// check for valid parameters
		Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: repository name = " + repositoryName); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: action = " + action); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: configuration name = " + configName); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: id = " + id); //$NON-NLS-1$
		if (action == null || action.trim().length() == 0)
		{
			// 'action' parameter is null, which is required
			baseMediator.addError("error.parm.null", "action"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}
		else
		{
			if (configName == null || configName.trim().length() == 0)
			{
				// 'configuration' parameter is null, which is required
				baseMediator.addError("error.parm.null", "configuration"); //$NON-NLS-1$
				setRequestHasErrors(request, true);
			}
			else
			{
				if (id == null || id.trim().length() == 0)
				{
					// 'id' parameter is null, which is required
					baseMediator.addError("error.parm.null", "id"); //$NON-NLS-1$
					setRequestHasErrors(request, true);
				}
			}
		}

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);

	}

	/**
	 * This method is a do nothing method.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params,
			String methodName)
	{

	}

	static class ConfigMethod
	{

		String className;
		Class configClass;
		Method method;

		public ConfigMethod(String className)
		{
			this.className = className;
		}

		public synchronized ConfigurationObject getConfig(HttpServletRequest request,
				String idPrefix, String id) throws Exception
		{
			try
			{
				// look up the Config getter for this configuration type once and reuse it
				if (method == null)
				{
					configClass = Class.forName("com.ibm.ecm.configuration.Config");
					if (className.equals("ApplicationConfig"))
					{
						method = configClass.getMethod("get" + className, new Class[] { String.class });
					}
					else
					{
						method = configClass.getMethod("get" + className, new Class[] { String.class,
								String.class });
					}
				}
				if (className.equals("ApplicationConfig"))
				{
					return (ConfigurationObject) method.invoke(null, new Object[] { id });
				}
				else if (className.equals("UserConfig"))
				{
					return (ConfigurationObject) method.invoke(null, new Object[] { idPrefix,
							id.toLowerCase(Locale.ENGLISH) });
				}
				else
				{
					return (ConfigurationObject) method
							.invoke(null, new Object[] { idPrefix, id });
				}
			}
			catch (Exception e)
			{
				method = null;
				Logger.logError(Config.class, "getConfig method failed", request, e);
				ConfigurationException ce = new ConfigurationException(e);
				throw ce;
			}
		}

	}

}
