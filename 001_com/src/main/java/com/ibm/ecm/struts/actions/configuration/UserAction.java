/*
 * Serves one user's configuration requests: reading, listing, adding, updating and deleting stored
 * configuration objects such as user lists, favorites, recent searches, recent items, recent
 * teamspaces and sync items. validateRequest checks the required parameters and that every id
 * touched belongs to the signed-in user, desktop and repositories, and returns false once any
 * check flags the request. executeBaseAction picks one private handler from the "action" and
 * "configuration" parameters. Each handler loads objects through the getConfiguration overloads,
 * applies JSON values, saves, evicts the cached copy and, when the update_list_* parameters are
 * given, edits the parent list object too. Results and messages go onto the ConfigurationMediator
 * built by createMediator, which is written out as JSON at the end of executeBaseAction.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RecentItemConfig;
import com.ibm.ecm.configuration.RecentSearchConfig;
import com.ibm.ecm.configuration.RecentTeamspaceConfig;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.MD5HashCalculator;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * User configuration action.
 * 
 */
public class UserAction extends AbstractConfigurationAction {

	/**
	 * Builds the mediator with this action's message resources and the request locale. The
	 * handlers cast getMediator's result to ConfigurationMediator, which is the type built here.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		String methodName = "createMediator";

		Logger.logEntry(this, methodName, request);

		ConfigurationMediator configurationMediator = new ConfigurationMediator(request, this
				.getResources(request), request.getLocale());
		// Stored under the "mediator" request attribute so that later code in the same request can
		// reach this instance.
		request.setAttribute("mediator", configurationMediator);

		Logger.logExit(this, methodName, request);

		return configurationMediator;
	}

	/**
	 * Dispatches on the "action" and "configuration" parameters, then always writes the mediator
	 * as JSON. Every action except get, list and deleteFavorites also requires the configuration
	 * name to be on that action's allowed list.
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String methodName = "executeBaseAction";
		request.setCharacterEncoding("UTF-8");

		// Set up monitoring counter.  Desktop name and user actions
		String desktopName = request.getParameter("desktop");
		// The counter name joins the desktop prefix and the raw "desktop" parameter. A missing
		// parameter is concatenated as the text "null". The counter is stopped in the finally
		// block at the end.
		MonitoringCounter counter = new PchUserMonitoringCounter(PCHCounters.DESKTOP_PREFIX + desktopName, PCHCounters.USER_ACTIONS);
		counter.start();

		// Timestamps are only enabled when a session exists and the server is not WebSphere.
		HttpSession session = request.getSession(false);
		AdminLogger.enableTimestamps = session != null ? ((session.getServletContext().getServerInfo().toUpperCase().indexOf("WEBSPHERE") == -1) ? true : false) : false;
		
		Logger.logEntry(this, methodName, request);

		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);

		String action = request.getParameter("action");
		String configName = request.getParameter("configuration");

		// Any exception a handler throws, including casts that fail on an unexpected configuration
		// type, is caught below and turned into an error on the mediator rather than escaping.
		try {
			// Only UserConfig, FavoriteConfig and the three recent-* configurations may be added.
			// SyncItemConfig appears only in the "update" list.
			if (action.equals("add") && (configName.equals("UserConfig") || configName.equals("FavoriteConfig") || configName.equals("RecentSearchConfig") ||configName.equals("RecentItemConfig") || configName.equals("RecentTeamspaceConfig"))) {
				addConfiguration(request, response);
			} else if (action.equals("addList") && (configName.equals("UserConfig") || configName.equals("RecentItemConfig") || configName.equals("RecentTeamspaceConfig"))) {
				addConfigurationList(request, response);
			} else if (action.equals("get")) {
				getConfiguration(request, response);
			} else if (action.equals("list")) {
				getConfigurationList(request, response);
			} else if (action.equals("update") && (configName.equals("UserConfig") || configName.equals("FavoriteConfig") || configName.equals("RecentSearchConfig") ||configName.equals("RecentItemConfig") || configName.equals("RecentTeamspaceConfig") || configName.equals("SyncItemConfig"))) {
				updateConfiguration(request, response);
			} else if (action.equals("updateList") && (configName.equals("UserConfig") || configName.equals("FavoriteConfig") || configName.equals("RecentSearchConfig") ||configName.equals("RecentItemConfig") || configName.equals("RecentTeamspaceConfig"))) {
				updateListConfiguration(request, response);
				// The updateList success message is added here rather than in the handler, so it
				// only appears when updateListConfiguration returns without throwing.
				configMediator.addMessage("changeconfiguration.successful");
			} else if (action.equals("delete") && (configName.equals("UserConfig") || configName.equals("FavoriteConfig") || configName.equals("RecentSearchConfig") ||configName.equals("RecentItemConfig") || configName.equals("RecentTeamspaceConfig"))) {
				deleteConfiguration(request, response);
			} else if (action.equals("deleteList") && (configName.equals("UserConfig") || configName.equals("FavoriteConfig") || configName.equals("RecentSearchConfig") ||configName.equals("RecentItemConfig") || configName.equals("RecentTeamspaceConfig"))) {
				// The message is added only when at least one id matched a stored object. A list
				// whose ids were all unknown, or was empty, returns 0 and produces no message.
				if (deleteConfigurationList(request, response) > 0) {
					configMediator.addMessage("deleteconfiguration.successful");
				}
			} else if (action.equals("deleteFavorites")) {
				if (deleteFavorites(request, response) > 0) {
					configMediator.addMessage("deleteconfiguration.successful");
				}
			} else {
				// An unknown action, or an action paired with a configuration name it does not
				// allow, is only logged. No error is set, so the JSON response goes out without
				// the error flag.
				Logger.logError(this, "executeBaseAction", request, "Invalid action type: " + action);
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			String operator = request.getParameter("operator");
			// A "get" with operator=unique throws from getConfiguration when the object already
			// exists, so that case is reported as an existing favorite rather than a generic
			// configuration error.
			if (operator != null && operator.equalsIgnoreCase("unique") && action.equals("get")) {
				configMediator.addError("error.exception.favoriteAlreadyExist");
			} else {
				configMediator.addError("desktop.configError");
			}
			setRequestHasErrors(request, true);
		}
		// Runs after both success and failure, so the mediator's errors or results always reach
		// the client. The finally block stops the counter even if writing fails.
		try {
			writeJSONMediator(request, response);

			Logger.logExit(this, methodName, request);
		} finally {
			counter.stop();
		}
	}
	
	/**
	 * Loads the object named by the request's "configuration" and "id" parameters.
	 */
	private ConfigurationObject getConfiguration(HttpServletRequest request) throws Exception {
		String methodName = "getConfiguration2";
		Logger.logEntry(this, methodName, request);

		String configName = request.getParameter("configuration");
		String id = request.getParameter("id");

		ConfigurationObject config = getConfiguration(request, configName, id);
		return config;
	}
	
	/**
	 * Loads through the inherited five-argument getConfiguration. If no stored FavoriteConfig
	 * exists under the given id, it tries again with the id produced by hashFavoriteItemId, but
	 * only when that id differs. The result is whichever object the last lookup returned, so
	 * callers must still check isNew().
	 */
	private ConfigurationObject getConfiguration(HttpServletRequest request, String configName, String id) throws Exception {
		String appName = request.getParameter("application");
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		ConfigurationObject config = getConfiguration(appName, configName, id, request, mediator);
		if (config.isNew()) {
			if(configName.equals("FavoriteConfig")){
				String hash = hashFavoriteItemId(request, id);
				if(!hash.equals(id)){
					config = getConfiguration(appName, configName, hash, request, mediator);
				}
			}
		}
		return config;
	}
	
	/**
	 * Rewrites a favorite id of the form prefix.userId.repositoryId.itemId by replacing the item
	 * part with its MD5 hash. This happens only when the whole id is 256 characters or longer, or
	 * when the item part contains ';' or a backslash. Example: with user "jsmith",
	 * "d1.jsmith.repo1.a;b" becomes "d1.jsmith.repo1." plus the hash of "a;b". Shorter ids without
	 * those characters come back unchanged.
	 */
	String hashFavoriteItemId(HttpServletRequest request, String id) {
		String desktopUserId = Util.getDesktopUserId(request).toLowerCase();
		int index = id.toLowerCase().indexOf(desktopUserId);
		// Takes everything after the user id and the one character that follows it, for example
		// "repo1.a;b" from "d1.jsmith.repo1.a;b".
		String tempId = id.substring(index +desktopUserId.length() + 1, id.length());
		// The lookbehind only matches a dot preceded by non-dot characters back to the start of
		// the string. The split therefore happens at the first dot only: "repo1.x.y" gives
		// ["repo1", "x.y"].
		String[] ids = tempId.split("(?<=^[^\\.]+)\\.");
		if (ids.length < 2) {
			return id;
		}
		String itemId = ids[1];
		// Keeps everything before the item part, trailing dot included, so the hash can be
		// appended directly.
		tempId = id.substring(0, id.length() - itemId.length());
		if(id.length() < 256 && !itemId.contains(";") && !itemId.contains("\\")) {
			return id;
		}
		try {
			// The item text is hashed from its bytes in the platform default charset. If hashing
			// throws, itemId keeps its original text and the method returns the id unchanged.
			itemId = MD5HashCalculator.calculateHash(new ByteArrayInputStream(itemId.getBytes()));
		} catch (Exception e) {
			Logger.logError(this, "hashFavoriteItemId", request, "failed to hash favorite item id: " + itemId, e);
		}
		String fav = tempId + itemId;
		return fav;
	}

	/**
	 * Returns a related parent object only for InterfaceTextLocaleConfig, which is the
	 * application's interface text config for that id. For any other name it returns null. A
	 * lookup failure is logged, added to the mediator as desktop.configError and also yields null,
	 * so the caller carries on.
	 */
	private ConfigurationObject getParentConfiguration(String appName, String configName, String id, HttpServletRequest request) throws Exception {
		String methodName = "getParentConfiguration";
		Logger.logEntry(this, methodName, request);

		ConfigurationObject config = null;
		try {
			if (configName.equals("InterfaceTextLocaleConfig")) {
				config = GlobalConfigHelper.getConfigInterface(request).getInterfaceTextConfig(appName, id);
			}
		} catch (Exception e) {
			ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);
			configMediator.addError("desktop.configError");
			Logger.logError(this, "getConfiguration", request, e);
		}
		Logger.logExit(this, methodName, request);
		return config;
	}

	/**
	 * Puts the requested object on the mediator. With operator=unique an existing object is an
	 * error: the exception thrown here is turned into error.exception.favoriteAlreadyExist by
	 * executeBaseAction.
	 */
	private void getConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "getConfiguration";
		Logger.logEntry(this, methodName, request);

		ConfigurationObject config = getConfiguration(request);
		String operator = request.getParameter("operator");
		if (operator != null && operator.equalsIgnoreCase("unique") && !config.isNew()) {
			throw new Exception(getResources(request).getMessage(request.getLocale(), "error.exception.favoriteAlreadyExist"));
		}

		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);
		configMediator.setConfigurationObject(config);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Asks the object named by "configuration" and "id" for its list of the given "type" and
	 * returns that list. With sorted=true the list is copied and sorted by name before it is
	 * returned.
	 */
	private void getConfigurationList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "getConfigurationList";
		Logger.logEntry(this, methodName, request);

		ConfigurationObject config = getConfiguration(request);
		String listType = request.getParameter("type");
		String sorted = request.getParameter("sorted");
		String appName = request.getParameter("application");

		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);
		Collection configCollection = config.getList(listType, appName, request);
		
		if (sorted != null && sorted.equalsIgnoreCase("true") && configCollection != null) {
			ArrayList<ConfigurationObject> list = new ArrayList<ConfigurationObject>();
			list.addAll(configCollection);
			Collections.sort(list, new Comparator<ConfigurationObject>() {
				// A null item or a null name compares equal to everything, so such entries are not
				// moved relative to their neighbours by that comparison.
				public int compare(ConfigurationObject item1, ConfigurationObject item2) {
					if (item1 != null && item2 != null && item1.getName() != null && item2.getName() != null) {
						return item1.getName().compareTo(item2.getName());
					}
					return 0;
				}
			});
			configMediator.setConfigurationList(list);
		} else {
			// An unsorted result is passed as the original collection, which may be null.
			configMediator.setConfigurationCollection(configCollection);
		}

		Logger.logExit(this, methodName, request);
	}


	/**
	 * Applies the posted JSON body to the object named by "configuration" and "id", saves it and
	 * evicts it from the cache. When all three update_list_* parameters are present, it also links
	 * the object into that parent UserConfig list.
	 */
	private void addConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "addConfiguration";
		Logger.logEntry(this, methodName, request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		String appName = request.getParameter("application");
		String updateListId = request.getParameter("update_list_id");
		String updateListConfigName = request.getParameter("update_list_configuration");
		String updateListType = request.getParameter("update_list_type");

		ConfigurationObject config = getConfiguration(request);
		
		// Before a favorite is added, the parent list named by the update_list_* parameters is
		// cast to UserConfig and checked against its favorites limit. A parent of any other type
		// throws ClassCastException, which executeBaseAction reports as desktop.configError.
		if (config.getObjectType().equalsIgnoreCase("favorite")) {
			ConfigurationObject tempConfig = getConfiguration(appName, updateListConfigName, updateListId, request, getMediator(request));
			UserConfig userConfig = (UserConfig)tempConfig;
			if (userConfig.isFavorteMax()) {
				BaseMediator baseMediator = getMediator(request);
				// The value 100 is passed as an argument of the error message. The limit itself is
				// decided inside isFavorteMax.
				baseMediator.addError("error.exception.exceedMaxFavoritesAllowed", 100);
				setRequestHasErrors(request, true);
				return;
			}
		}

		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);

		// The body is read before any change is made, so a missing body leaves the object and the
		// parent list untouched.
		String jsonData = readJSON(request);
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		JSONObject jsonObject = (JSONObject)JSONObject.parse(jsonData);
		config.setValues(jsonObject);

		configMediator.setConfigurationObject(config);
		if(config instanceof FavoriteConfig) {
			FavoriteConfig favoriteConfig = (FavoriteConfig) config;
			boolean syncEnabled = favoriteConfig.getSyncEnabled();
			// save() runs while the favorite's sync-enabled flag is false. The earlier value is
			// then put back on the same object, which the mediator already references for the
			// response.
			favoriteConfig.setSyncEnabled(false);
			config.save();
			favoriteConfig.setSyncEnabled(syncEnabled);
		}else
			config.save();
		configInterface.removeConfigurationFromCache(config);

		// The parent list is edited only when all three parameters are present. Recent searches,
		// items and teamspaces go through their dedicated add methods, and the refreshed list is
		// returned. Any other type just has its object id appended to the named list.
		if (updateListId != null && updateListConfigName != null && updateListType != null) {
			Logger.logDebug(this, methodName, request, "add - updateId=" + updateListId + " updateConfigName=" + updateListConfigName + " updateType=" + updateListType);
			UserConfig updateConfig = (UserConfig)getConfiguration(appName, updateListConfigName, updateListId, request, getMediator(request));

			if (config.getObjectType().equalsIgnoreCase("recentSearch")) {
				updateConfig.addRecentSearch((RecentSearchConfig)config);
				configMediator.setConfigurationCollection(updateConfig.getList(updateListType, appName, request));
			}
			else if (config.getObjectType().equalsIgnoreCase("recentItem")) {
				updateConfig.addRecentItem((RecentItemConfig)config);
				configMediator.setConfigurationCollection(updateConfig.getList(updateListType, appName, request));
			}
			else if (config.getObjectType().equalsIgnoreCase("recentTeamspace")) {
				updateConfig.addRecentTeamspace((RecentTeamspaceConfig)config);
				configMediator.setConfigurationCollection(updateConfig.getList(updateListType, appName, request));
			}
			else {
				updateConfig.addValueToList(updateListType, config.getObjectId());
			}
			// The parent is saved and evicted after the child, so a failure here leaves the child
			// saved but not linked.
			updateConfig.save();
			configInterface.removeConfigurationFromCache(updateConfig);
		}
		
		// The repository label is set after save(), so this call does not store it. It only
		// appears in the response object. The custom "app_repository" label wins, and an empty or
		// missing label falls back to the localized "repository" text.
		if (config.getObjectType().equals("favorite")) {
			String repositoryLabel = BaseUtil.getCustomLabelValue(request, "app_repository");
			if (repositoryLabel == null || repositoryLabel.length() == 0) {
				repositoryLabel = getResources().getMessage(request.getLocale(), "repository");
			}
			((FavoriteConfig)config).setRepositoryLabel(repositoryLabel);
		}
				
		String oType = config.getObjectType();
		
		// Favorites get a message naming their alias. Every other type gets the generic success
		// message.
		if ("favorite".equals(oType)) {
			configMediator.addMessage("addToFavorites.success", ((FavoriteConfig) config).getAlias());
		} else {
			configMediator.addMessage("addconfiguration.successful");			
		}	
		
		

		Logger.logExit(this, methodName, request);
	}


	/**
	 * Reads a JSON array from the "data" parameter rather than the request body. Each element is
	 * applied to the one object loaded from "id" and saved in turn, so later elements overwrite
	 * fields set by earlier ones. A malformed or non-array value throws out to executeBaseAction.
	 */
	private void addConfigurationList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "addConfigurationList";
		Logger.logEntry(this, methodName, request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		String appName = request.getParameter("application");
		String updateListId = request.getParameter("update_list_id");
		String updateListConfigName = request.getParameter("update_list_configuration");
		String updateListType = request.getParameter("update_list_type");

		ConfigurationObject config = getConfiguration(request);

		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);

		String jsonData = request.getParameter("data");
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		JSONArray jsonArray = (JSONArray)JSONArray.parse(jsonData);

		for (int i=0; i<jsonArray.size(); i++) {
			JSONObject jsonObject = (JSONObject)jsonArray.get(i);
			config.setValues(jsonObject);

			configMediator.setConfigurationObject(config);
			config.save();
			configInterface.removeConfigurationFromCache(config);

			// The parent is reloaded for every element. Only recentItem and recentTeamspace
			// objects are added to it. For other types the parent is saved and evicted without
			// changes.
			if (updateListId != null && updateListConfigName != null && updateListType != null) {
				Logger.logDebug(this, methodName, request, "add - updateId=" + updateListId + " updateConfigName=" + updateListConfigName + " updateType=" + updateListType);
				UserConfig updateConfig = (UserConfig)getConfiguration(appName, updateListConfigName, updateListId, request, getMediator(request));
	            if (config.getObjectType().equalsIgnoreCase("recentItem")) {
	                updateConfig.addRecentItem((RecentItemConfig)config);
	                configMediator.setConfigurationCollection(updateConfig.getList(updateListType, appName, request));
	            }
	            else if (config.getObjectType().equalsIgnoreCase("recentTeamspace")) {
	                updateConfig.addRecentTeamspace((RecentTeamspaceConfig)config);
	                configMediator.setConfigurationCollection(updateConfig.getList(updateListType, appName, request));
	            }
				updateConfig.save();
				configInterface.removeConfigurationFromCache(updateConfig);
			}
		}

		configMediator.addMessage("addconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Applies the posted JSON to the object named by "configuration" and "id", then saves and
	 * evicts it. The alias of a favorite or sync item is captured before setValues so the rename
	 * message can show both the old and the new name.
	 */
	private void updateConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "updateConfiguration";

		Logger.logEntry(this, methodName, request);
		
		ConfigurationObject config = getConfiguration(request);
		String oType = config.getObjectType();
		String oldName = "";
		if ("favorite".equals(oType)) {
			oldName = ((FavoriteConfig) config).getAlias();
		}
		if ("syncItem".equals(oType)) {
			oldName = ((SyncItemConfig) config).getAlias();
		}

		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);

		String jsonData = readJSON(request);
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		
		JSONObject jsonObject = (JSONObject)JSONObject.parse(jsonData);
		config.setValues(jsonObject);
		
		boolean isSyncItemUpdate = "syncItem".equals(oType);

		configMediator.setConfigurationObject(config);
		config.save();
		GlobalConfigHelper.getConfigInterface(request).removeConfigurationFromCache(config);
		
		// A UserConfig update that carries a "favorites" key gets no message at all. The same is
		// true of a sync item that matched neither rename branch.
		boolean isFavoriteUpdate = config instanceof UserConfig && jsonObject.containsKey("favorites");
		
		if ("favorite".equals(oType)) {
			configMediator.addMessage("renameFavorite.success", oldName, ((FavoriteConfig) config).getAlias());
		} else if ("syncItem".equals(oType)) {
			configMediator.addMessage("renameSyncItem.success", oldName, ((SyncItemConfig) config).getAlias());
		} else if (!isFavoriteUpdate && !isSyncItemUpdate) {
			configMediator.addMessage("changeconfiguration.successful");
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * For each element of the "data" array, loads the object by the element's "id", deletes it,
	 * applies the element's values, saves it and evicts it, along with any parent from
	 * getParentConfiguration. It then reloads the list owner named by "list_configuration" and
	 * "listId" and returns its "listType" list.
	 */
	private void updateListConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "updateListConfiguration";
		Logger.logEntry(this, methodName, request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		String appName = request.getParameter("application");
		String configName = request.getParameter("configuration");

		JSONArray jsonArray = (JSONArray) JSONArray.parse(request.getParameter("data"));
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject configData = (JSONObject)jsonArray.get(i);
			String id = (String)configData.get("id");
			ConfigurationObject config = getConfiguration(appName, configName, id, request, getMediator(request)); 
			// The parent is looked up before the delete, and it is only evicted from the cache,
			// never saved.
			ConfigurationObject parentConfig = getParentConfiguration(appName, configName, id, request);
			// The stored entry is deleted first and the object is then saved again with this
			// element's values.
			config.delete();
			config.setValues(configData, true);
			config.save();
			configInterface.removeConfigurationFromCache(config);
			if (parentConfig != null) {
				configInterface.removeConfigurationFromCache(parentConfig);
			}
		}		
		
		String listConfigName = request.getParameter("list_configuration");
		String listId = request.getParameter("listId");
		ConfigurationObject config = getConfiguration(appName, listConfigName, listId, request, getMediator(request)); 
		String listType = request.getParameter("listType");
		Collection configCollection = config.getList(listType, appName, request);
		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);
		configMediator.setConfigurationCollection(configCollection);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Deletes the object named by "configuration" and "id" and evicts it. The mediator receives
	 * the object before deletion, so the response still describes it, and a favorite's alias is
	 * read beforehand for the message.
	 */
	private void deleteConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "deleteConfiguration";
		Logger.logEntry(this, methodName, request);
		
		ConfigurationObject config = getConfiguration(request);
		String oType = config.getObjectType();
		String name = "";
		if ("favorite".equals(oType)) {
			name = ((FavoriteConfig) config).getAlias();
		}

		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);
		configMediator.setConfigurationObject(config);
		config.delete();
		GlobalConfigHelper.getConfigInterface(request).removeConfigurationFromCache(config);

		if ("favorite".equals(oType)) {
			configMediator.addMessage("deleteFavorite.success", name);
		} else {
			configMediator.addMessage("deleteconfiguration.successful");			
		}		
		
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Deletes every id in the "ids" array and then removes those ids from one list. The count
	 * covers only ids that matched stored objects. Example: ids ["a","b","c"] where only a and c
	 * exist returns 2, yet all three are removed from the list. An empty array returns 0 and
	 * leaves a null object on the mediator.
	 */
	private int deleteConfigurationList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "deleteConfigurationList";
		Logger.logEntry(this, methodName, request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		String appName = request.getParameter("application");
		String configName = request.getParameter("configuration");

		JSONArray ids = (JSONArray)JSONArray.parse(request.getParameter("ids"));
		List<String> listToDelete = new ArrayList<String>();
		ConfigurationObject aconfig = null;
		int count = 0;
		for (int i = 0; i < ids.size(); i++) {
			String id = (String)ids.get(i);
			ConfigurationObject config = getConfiguration(appName, configName, id, request, getMediator(request));
			if (!config.isNew()) {
				count++;
			}
			// The mediator ends up holding the last object processed, whether or not it was ever
			// stored.
			aconfig = config;
			listToDelete.add(id);
			config.delete();
			configInterface.removeConfigurationFromCache(config);
		}

		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);
		configMediator.setConfigurationObject(aconfig);

		String updateListId = request.getParameter("update_list_id");
		String updateListConfigName = request.getParameter("update_list_configuration");
		String updateListType = request.getParameter("update_list_type");
		String type = request.getParameter("update_app_configuration_type");
		// An application-level list named by update_app_configuration_type takes priority over the
		// update_list_* parent. validateRequest demands an admin user whenever that parameter is
		// sent with deleteList.
		if (type != null) {
			ApplicationConfig appConfig = configInterface.getApplicationConfig(appName);
			appConfig.removeValuesFromList(type, listToDelete);
			appConfig.save();
			configInterface.removeConfigurationFromCache(appConfig);
		} else if (updateListId != null && updateListConfigName != null && updateListType != null) {
			Logger.logDebug(this, methodName, request, "add - updateId=" + updateListId + " updateConfigName=" + updateListConfigName + " updateType=" + updateListType);
			ConfigurationObject updateConfig = getConfiguration(appName, updateListConfigName, updateListId, request, getMediator(request));
			updateConfig.removeValuesFromList(updateListType, listToDelete);
			updateConfig.save();
			configInterface.removeConfigurationFromCache(updateConfig);
			// Only the user-list branch returns a refreshed list. The application branch leaves
			// the mediator without a collection.
			configMediator.setConfigurationCollection(updateConfig.getList(updateListType, appName, request));			
		}

		Logger.logExit(this, methodName, request);
		return count;
	}


	/**
	 * Deletes favorites given by "ids", with a parallel "vsIds" array as fallback, and removes
	 * each deleted favorite from the "favorites" list of the UserConfig named by update_list_id.
	 * Example: ids ["f1","f2"] and vsIds ["","vs9"]. If f1 exists it is deleted. If f2 does not
	 * exist, the first favorite whose version series id is "vs9" is deleted instead, giving a
	 * count of 2.
	 */
	private int deleteFavorites(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "deleteFavorites";
		Logger.logEntry(this, methodName, request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		String appName = request.getParameter("application");
		JSONArray ids = (JSONArray) JSONArray.parse(request.getParameter("ids"));
		JSONArray vsIds = (JSONArray) JSONArray.parse(request.getParameter("vsIds"));
		String updateListId = request.getParameter("update_list_id");
		UserConfig userFavoritesListConfig = (UserConfig)getConfiguration(appName, "UserConfig", updateListId, request, getMediator(request));
		ConfigurationObject aconfig = null;
		int count = 0;
		
		for (int i = 0; i < ids.size(); i++) {
			String id = (String)ids.get(i);
			// Goes through the three-argument lookup, so an id may match a stored favorite by its
			// hashed form.
			ConfigurationObject config = getConfiguration(request, "FavoriteConfig", id);
			if (!config.isNew()) {
				count++;
				aconfig = config;
				
				List<String> listToDelete = new ArrayList<String>();
				// The list entry is the object's own id, which can differ from the requested id
				// when the hashed form matched.
				listToDelete.add(config.getObjectId());
				config.delete();
				configInterface.removeConfigurationFromCache(config);
		
				userFavoritesListConfig.removeValuesFromList("favorites", listToDelete);
				// The parent list is saved after each deletion but evicted from the cache only
				// once, after the loop.
				userFavoritesListConfig.save();
			} else {
				// vsIds is read at the same index as ids, so it needs an entry for every id that
				// is not found. An empty or null entry skips the fallback.
				String vsId = (String)vsIds.get(i);
				if (vsId != null && !vsId.equals("")) {
					Collection<FavoriteConfig> favList = userFavoritesListConfig.getFavoriteList();
					if (favList != null) {
						for(FavoriteConfig fav:favList){
							if (fav.getVersionSerieId() != null && fav.getVersionSerieId().equals(vsId)) {
								count++;
								List<String> listToDelete = new ArrayList<String>();
								listToDelete.add(fav.getObjectId());
								fav.delete();
								configInterface.removeConfigurationFromCache(fav);
		
								userFavoritesListConfig.removeValuesFromList("favorites", listToDelete);
								userFavoritesListConfig.save();
								// Only the first favorite with a matching version series id is
								// removed for each missing id.
								break;
							}
						}
					}
				}
			}	
		}
		configInterface.removeConfigurationFromCache(userFavoritesListConfig);
		
		ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);
		// Only favorites found by id set this object. Fallback deletions leave it null or at an
		// earlier match.
		configMediator.setConfigurationObject(aconfig);

		Logger.logExit(this, methodName, request);
		return count;
	}

	/**
	 * Rejects the request, by returning false and flagging it, when action, configuration or id is
	 * blank, or when an ownership check on the ids fails. Only the first missing parameter is
	 * reported. The ownership checks run only after all three are present.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);
		String appName = request.getParameter("application");
		String repositoryName = request.getParameter("repositoryId");
		String action = request.getParameter("action");
		String configName = request.getParameter("configuration");
		String id = request.getParameter("id");

		Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName);
		Logger.logDebug(this, methodName, request, "Request Parameter: repository name = " + repositoryName);
		Logger.logDebug(this, methodName, request, "Request Parameter: action = " + action);
		Logger.logDebug(this, methodName, request, "Request Parameter: configuration name = " + configName);
		Logger.logDebug(this, methodName, request, "Request Parameter: id = " + id);

		if (action == null || action.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "action");
			setRequestHasErrors(request, true);
		} else if (configName == null || configName.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "configuration");
			setRequestHasErrors(request, true);
		} else if (id == null || id.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "id");
			setRequestHasErrors(request, true);
		} else if (action.equals("deleteList") && request.getParameter("update_app_configuration_type") != null && !Util.hasAdminUser(request, appName, request.getParameter("desktop"), baseMediator)) {
			Logger.logError(this, methodName, request, "Action denied: cannot change the application configuration");
			setRequestHasErrors(request, true);
		} else {
			// For favorites, an update checks the favorite id itself. Every other action needs an
			// update_list_id that belongs to the user, and then each entry of "ids" if that
			// parameter is given, or else the single id.
			if (configName.equals("FavoriteConfig") || action.equals("deleteFavorites")) {	
				if (action.equals("update")) {
					if (!validateFavoriteId(request, id)) {
						Logger.logError(this, methodName, request, "Action denied: cannot update another user's favorites");
						baseMediator.addError("error.parm.null", "id");
						setRequestHasErrors(request, true);
					}					
				} else {
					String updateListId = request.getParameter("update_list_id");
					Logger.logDebug(this, methodName, request, "Request Parameter: update_list_id = " + updateListId);
					if (updateListId == null || updateListId.trim().isEmpty()) {
						baseMediator.addError("error.parm.null", "update_list_id");
						setRequestHasErrors(request, true);							
					} else {
						String ids = request.getParameter("ids");					
	
						if (!validateRepositoryListId(request, updateListId)) {
							Logger.logError(this, methodName, request, "Action denied: cannot add/remove another user's favorites");
							baseMediator.addError("error.parm.null", "update_list_id");
							setRequestHasErrors(request, true);							
						} else if (ids != null) {
							
							try {
								JSONArray jsonIds = (JSONArray) JSONArray.parse(request.getParameter("ids"));
								// Checking stops at the first id that fails, so only one error is
								// added however many ids are foreign.
								for (Object anId: jsonIds){
									if (!validateFavoriteId(request, anId.toString())) {
										Logger.logError(this, methodName, request, "Action denied: cannot remove another user's favorites");
										baseMediator.addError("error.parm.null", "id");
										setRequestHasErrors(request, true);
										break;										
									} 
								}
							} catch (IOException e) {
								Logger.logError(this, methodName, request, e);
								baseMediator.addError("error.parm.null", "ids");
								setRequestHasErrors(request, true);
							}
						} else {
							if (!validateFavoriteId(request, id)) {
								Logger.logError(this, methodName, request, "Action denied: cannot add to another user's favorites");
								baseMediator.addError("error.parm.null", "id");
								setRequestHasErrors(request, true);								
							}
						}						
					}
				}				
			} else if (configName.equals("UserConfig")) {
				// A list request must name a type. Only the three recent-* types also require the
				// id to be the user's own list id.
				if (action.equals("list")) {
					String type = request.getParameter("type");
					Logger.logDebug(this, methodName, request, "Request Parameter: type = " + type);
					if (type == null || type.trim().isEmpty()) {
						baseMediator.addError("error.parm.null", "type");
						setRequestHasErrors(request, true);							
					} else if (type.equals("recentSearches") || type.equals("recentItems") || type.equals("recentTeamspaces")){
						if (!validateRepositoryListId(request, id)) {
							Logger.logError(this, methodName, request, "Action denied: cannot view another user's recent searches");
							baseMediator.addError("error.parm.null", "id");
							setRequestHasErrors(request, true);							
						}						
					}
				} else if ((action.equals("add") || action.equals("addList") || action.equals("update") || action.equals("delete")) && !validateRepositoryListId(request, id)
						|| action.equals("deleteList") && !validateConfigurationIds(request, configName, request.getParameter("ids"))) {
					Logger.logError(this, methodName, request, "Action denied: cannot change another user's configuration");
					baseMediator.addError("error.parm.null", "id");
					setRequestHasErrors(request, true);
				}
			} else if (configName.equals("RecentSearchConfig") || configName.equals("RecentItemConfig") || configName.equals("RecentTeamspaceConfig")){
				String updateListId = request.getParameter("update_list_id");
				Logger.logDebug(this, methodName, request, "Request Parameter: update_list_id = " + updateListId);
				if (updateListId == null || updateListId.trim().isEmpty()) {
					baseMediator.addError("error.parm.null", "update_list_id");
					setRequestHasErrors(request, true);							
				} else if (!validateRepositoryListId(request, updateListId)) {
					Logger.logError(this, methodName, request, "Action denied: cannot add/remove another user's recent searches");
					baseMediator.addError("error.parm.null", "update_list_id");
					setRequestHasErrors(request, true);							
				}
			}
			// Runs for every configuration name. Each entry in "data" must carry an id owned by
			// the user. A missing "data" parameter passes this check.
			if (action.equals("updateList") && !validateConfigurationIds(request, configName, request.getParameter("data"))) {
				Logger.logError(this, methodName, request, "Action denied: cannot update another user's configurations");
				baseMediator.addError("error.parm.null", "data");
				setRequestHasErrors(request, true);
			}
		}

		Logger.logExit(this, methodName, request);
		// Reflects every flag set on this request, including any set before this method ran.
		return !getRequestHasErrors(request);
	}

	/*
	 * No FDC logging for this action.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params,
			String methodName) {
	}

	/**
	 * Accepts ids of the form desktopId.userId.repositoryId.itemId. The desktop id must match the
	 * current desktop's object id and the user id must match the desktop user, both
	 * case-insensitively. The repository part must be non-empty and configured on that desktop.
	 * Example: "d1.JSmith.repo1.doc" passes for desktop d1, user jsmith and repo1, while
	 * "d1.jsmithx.repo1.doc" fails because the character after the user id is not a dot.
	 */
	static boolean validateFavoriteId(HttpServletRequest request, String favoriteId) {		
		String methodName = "validateFavoriteId";
		
		int index = favoriteId.indexOf('.');
		// A dot as the last character, or no dot at all, is rejected because nothing would follow
		// the desktop id.
		if(index >= 0 && index + 1 < favoriteId.length()){
			// desktopId.fullFavoriteId
			String desktopId = favoriteId.substring(0, index);
			Logger.logDebug(UserAction.class, methodName, request, "desktopId: " + desktopId);
			DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
			if (desktopConfig != null && desktopId.equalsIgnoreCase(desktopConfig.getObjectId())){
				String desktopUserId = Util.getDesktopUserId(request);
				// desktopUserId.fullFavoriteId
				favoriteId = favoriteId.substring(index + 1);
				// Besides the prefix match, the character right after the user id must be a dot
				// with at least one character after it. This stops "jsmithx" from passing as
				// "jsmith".
				if(desktopUserId != null && favoriteId.toLowerCase().startsWith(desktopUserId.toLowerCase()) && desktopUserId.length() + 1 < favoriteId.length() 
						&& favoriteId.charAt(desktopUserId.length()) == '.') {
					// userId.repositoryId.fullItemId
					int start = desktopUserId.length() + 1, end = favoriteId.indexOf('.', start);
					// test repositoryId and make sure it's not empty here
					if(end > start) {
						String repositoryId = favoriteId.substring(start, end);
						Logger.logDebug(UserAction.class, methodName, request, "repositoryId: " + repositoryId);
						if(desktopConfig.hasRepository(repositoryId)){
							return true;
						}
					}
				}	
			}
		}
		return false;
	}
	
	/*
	 * Whether each id of the JSON list (of ids, or of configurations with an id) belongs to the user:
	 * prefix.repositoryId.userId for UserConfig, desktopId.userId.repositoryId.itemId for the others.
	 */
	static boolean validateConfigurationIds(HttpServletRequest request, String configName, String jsonIds) {
		// No list to check counts as valid. An empty array also passes, because the loop never
		// runs.
		if (jsonIds == null) return true;
		try {
			for (Object entry : JSONArray.parse(jsonIds)) {
				// Entries may be plain ids or objects carrying an "id" field. Any id that is not a
				// string fails the whole list.
				Object anId = entry instanceof JSONObject ? ((JSONObject) entry).get("id") : entry;
				if (!(anId instanceof String) || !(configName.equals("UserConfig") ? validateRepositoryListId(request, (String) anId) : validateFavoriteId(request, (String) anId))) return false;
			}
		} catch (IOException e) {
			// Text that cannot be parsed as JSON makes the list invalid.
			Logger.logError(UserAction.class, "validateConfigurationIds", request, e);
			return false;
		}
		return true;
	}
	
	/**
	 * Accepts list ids of the form prefix.repositoryId.userId, where the user id, after an
	 * optional teamspace prefix is removed, equals the user id of a connection to that repository
	 * held in the session. Example: with teamspaceId "ts1", the id "p.repo1.ts1-jsmith" is checked
	 * as user "jsmith" on repo1.
	 */
	public static boolean validateRepositoryListId( HttpServletRequest request, String listId){
		String methodName = "validateRepositoryListId";

		// id should be prefix.repositoryId.userId
		String[] parts = listId.split("\\.", 3);
		// The limit of 3 keeps any further dots inside the user id: "p.repo1.j.smith" gives the
		// user "j.smith".
		if (parts.length != 3) return false;
		String repositoryId = parts[1];
		Logger.logDebug(UserAction.class, methodName, request, "repositoryId: " + repositoryId);
		String userId = parts[2];
		Logger.logDebug(UserAction.class, methodName, request, "userId: " + userId);

		if (repositoryId.isEmpty() || userId.isEmpty()) return false;

		// Shared teamspace check. Teamspace shares repository userId so the user id will be teamspaceId-teamspaceUserId
		String teamspaceId = request.getParameter("teamspaceId");
		Logger.logDebug(UserAction.class, methodName, request, "teamspaceId: " + teamspaceId);
		// The teamspace prefix is stripped only when it is followed by '-'. A user id that is
		// nothing but that prefix is rejected.
		if (teamspaceId != null && !teamspaceId.isEmpty() && userId.toLowerCase().startsWith(teamspaceId.toLowerCase() + "-")) {
			// Remove the teamspaceId to get just the teamspaceUserId
			userId = userId.substring(teamspaceId.length() + 1);
			if (userId.isEmpty()) return false;
		}

		// Check if the user id matches any of the repositories connections
		List<Object> connections = Util.findConnections(request.getSession(), repositoryId);
		for (Object connection : connections) {
			String connectionUserId = null;
			// Only Connection and PluginRepositoryConnection objects give a user id. Other objects
			// are logged and leave connectionUserId null, which never matches.
			if(connection instanceof Connection)
				connectionUserId = ((Connection)connection).getUserId();
			else
				if(connection instanceof PluginRepositoryConnection)
					connectionUserId = ((PluginRepositoryConnection)connection).getUserId();
				else
					Logger.logDebug(UserAction.class, methodName, request, "Unsupported connection object: " +
							((connection!=null)?connection.getClass().getName():connection));
			// The first connection whose user id matches, ignoring case, accepts the id. If none
			// matches, including when there are no connections, the method returns false.
			if (userId.equalsIgnoreCase(connectionUserId)) return true;
		}

		return false;
	}

}
