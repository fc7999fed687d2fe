package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Disables the synchronization of one or more items or favorites.
 * 
 * Accepts the following request parameters:
 * 
 * <ul>
 * <li>appName - the name of the application calling this API</li>
 * <li>desktop - the descriptive name of the desktop ([optional])</li>
 * <li>favorites - the list of favorite ids ([optional])</li>
 * <li>syncItems - the list of sync item ids ([optional])</li>
 * <li>userConfigId - the id of the user config owning the sync items ([optional])</li>
 * <li>vsIds - the list of vsIds corresponding to the syncItems ([optional])</li>
 * </ul>
 * 
 * Either favorites or syncItems must be provided. The updated configurations
 * are returned.
 */
public class DisableSyncAction extends BaseAction implements Constants,
		ParamConstants {

	/**
	 * Overrides executing base action
	 * 
	 * @param request
	 *            the request associated with this action.
	 * @param response
	 *            the response associated with this action.
	 * @throws Exception
	 *             if an error occurs in processing this action.
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);

		String appName = request.getParameter("appName");
		String userConfigId = request.getParameter("userConfigId");
		String syncItemsJson = request.getParameter("syncItems");

		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);
		String favoritesJson = request.getParameter("favorites");
		if (favoritesJson != null) {
			ArrayList<FavoriteConfig> list = new ArrayList<FavoriteConfig>();
			configMediator.setConfigurationList(list);
			try {
				if (SyncServerUtil.isSyncServerAvailable()
						&& SyncServerUtil.isDesktopSyncEnabled(request)) {
					// login to sync server
					ServiceManager serviceManager = SyncServerUtil
							.login(request);

					JSONArray favorites = JSONArray
							.parse(favoritesJson);
					for (int i = 0; i < favorites.size(); i++) {
						String favoriteId = (String) favorites.get(i);
						ConfigurationObject config = configInterface
								.getFavoriteConfig(appName, favoriteId);
						if ((config != null)
								&& (config instanceof FavoriteConfig)) {
							FavoriteConfig favoriteConfig = (FavoriteConfig) config;

							// Get favorite json from config object
							JSONObject favoriteData = favoriteConfig
									.toJSON();
							// Set syncEnabled field to false
							favoriteData.put("syncEnabled", false);

							// Get corresponding user config
							UserConfig userConfig = configInterface
									.getUserConfig(appName,
											favoriteConfig
													.getUserConfigIdFromObjectId());

							// deleting the syncItem and removing from user
							// config
							List<String> listToDelete = new ArrayList<String>();
							ConfigurationObject sConfig = configInterface
									.getSyncItemConfig(
											appName,
											SyncItemConfig
													.createSyncItemIdFromFavoriteId(favoriteId));
							if (sConfig != null
									&& sConfig instanceof SyncItemConfig) {
								SyncItemConfig syncItemConfig = (SyncItemConfig) sConfig;
								// get desktop
								String desktopId = request
										.getParameter("desktop");

								if (syncItemConfig.getRepositoryId() != null
										&& syncItemConfig.getName() != null
										&& syncItemConfig.getItemId() != null
										&& syncItemConfig.getType() != null
										&& syncItemConfig.getMimeType() != null) {
									// delete synchronized item on sync server
									serviceManager
											.getSyncItemService()
											.deleteSyncItem(
													syncItemConfig.getSyncId(),
													desktopId,
													syncItemConfig
															.getRepositoryId(),
													syncItemConfig.getName(),
													syncItemConfig.getItemId(),
													syncItemConfig.getType(),
													syncItemConfig
															.getMimeType(),
													SyncServerUtil
															.getRequestHeaders(request));
								}

								// delete sync item record
								syncItemConfig.delete();
								configInterface
										.removeConfigurationFromCache(syncItemConfig);

								listToDelete.add(syncItemConfig.getObjectId());
								userConfig.removeValuesFromList("syncItems",
										listToDelete);
								userConfig.save();
							}

							// update config
							favoriteConfig.delete();
							favoriteConfig.setValues(favoriteData, true);
							favoriteConfig.save();

							list.add(favoriteConfig);
						}
					}
				}
			} catch (Exception ex) {
				Logger.logError(DisableSyncAction.class, methodName, request,
						"Failed to disable sync for one or more favorites.", ex);
				configMediator.addError("error.exception.disableSyncFailed");
				setRequestHasErrors(request, true);
			}
		} else {
			ArrayList<SyncItemConfig> list = new ArrayList<SyncItemConfig>();
			configMediator.setConfigurationList(list);
			try {
				if (SyncServerUtil.isSyncServerAvailable()
						&& SyncServerUtil.isDesktopSyncEnabled(request)) {
					if (syncItemsJson != null) {
						JSONArray syncItems = JSONArray
								.parse(syncItemsJson);
						// get correct userConfig
						UserConfig userConfig = null;
						if (userConfigId != null) {
							userConfig = configInterface
									.getUserConfig(appName, userConfigId);
						}
						String vsIdsJson = request
								.getParameter("vsIds");
						JSONArray vsIds = null;
						if (vsIdsJson != null)
							vsIds = JSONArray.parse(vsIdsJson);

						Logger.logDebug(DisableSyncAction.class, methodName,
								request, "userConfigId:" + userConfigId);
						for (int i = 0; i < syncItems.size(); i++) {
							String syncItemId = (String) syncItems.get(i);
							String vsId = null;
							if (vsIds != null)
								vsId = (String) vsIds.get(i);
							SyncItemConfig syncItemConfig = disableSync(
									request, userConfig, syncItemId, vsId);
							if (syncItemConfig != null)
								list.add(syncItemConfig);
						}
					}

				}
			} catch (Exception ex) {
				Logger.logError(DisableSyncAction.class, methodName, request,
						"Failed to disable sync for one or more items.", ex);
				configMediator.addError("error.exception.disableSyncFailed");
				setRequestHasErrors(request, true);
			}
		}

		// write the response back to the client
		writeJSONMediator(request, response);

	}

	/**
	 * Overrides creating a mediator
	 * 
	 * @param request
	 *            the request associated with this action.
	 * @return the mediator corresponding to the action.
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new ConfigurationMediator(request, getResources(request),
				request.getLocale());
	}

	/**
	 * Overrides validating request parameters
	 * 
	 * @param request
	 *            the request associated with this action.
	 * @param response
	 *            the response associated with this action.
	 * @return true if request is valid.
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);

		String syncItems = request.getParameter("syncItems");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: syncItems = " + syncItems);
		String favoritesJson = request.getParameter("favorites");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: favorites = " + favoritesJson);
		String userConfigId = request.getParameter("userConfigId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: userConfigId = " + userConfigId);
		if ((syncItems == null || syncItems.trim().length() == 0)
				&& (favoritesJson == null || favoritesJson.trim().length() == 0)) {
			// issue validation error
			baseMediator.addError("error.parm.null", "syncItems", "favorites");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, methodName, request);

		return !getRequestHasErrors(request);
	}

	/**
	 * Overrides base action method which logs FDC events for the JSON action
	 * 
	 * @param request
	 *            the related request.
	 * @param response
	 *            the related response.
	 * @param params
	 *            the related parameters.
	 * @param methodName
	 *            the associated method name.
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}

	public static SyncItemConfig disableSync(HttpServletRequest request,
			UserConfig userConfig, String syncItemId, String vsId)
			throws Exception {
		SyncItemConfig result = null;
		final String methodName = "disableSync";
		String appName = request.getParameter("appName");
		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);

		if (userConfig == null) {
			String userConfigId = SyncItemConfig
					.createUserConfigIdFromSyncId(syncItemId);
			// Get correct user config
			userConfig = configInterface.getUserConfig(appName,
					userConfigId);
		}
		ConfigurationObject config = configInterface.getSyncItemConfig(appName,
				syncItemId);
		Logger.logDebug(DisableSyncAction.class, methodName, request,
				"syncItemId:" + syncItemId);
		if ((config != null) && (config instanceof SyncItemConfig)) {
			List<String> listToDelete = new ArrayList<String>();
			SyncItemConfig syncItemConfig = (SyncItemConfig) config;
			Logger.logDebug(DisableSyncAction.class, methodName, request,
					"syncItemConfig:" + syncItemConfig.toJSON());

			// get desktop
			String desktopId = request.getParameter("desktop");
			// if for some reason we are missing this info, pull the record from
			// the syncItems list
			if (syncItemConfig.isEmpty() && vsId != null) {
				// Retrieve syncItem record
				Collection<SyncItemConfig> syncItemRecords = userConfig
						.getSyncItemList();
				for (SyncItemConfig syncItemRecord : syncItemRecords) {
					if (syncItemRecord.getVersionSerieId() != null) {
						if (syncItemRecord.getVersionSerieId().equals(vsId)) {
							syncItemConfig = syncItemRecord;
							break;
						}
					}
				}
			}
			// login to sync server
			ServiceManager serviceManager = SyncServerUtil.login(request);

			if (syncItemConfig.getRepositoryId() != null
					&& syncItemConfig.getName() != null
					&& syncItemConfig.getItemId() != null
					&& syncItemConfig.getType() != null
					&& syncItemConfig.getMimeType() != null) {
				// delete synchronized item on sync server
				serviceManager.getSyncItemService().deleteSyncItem(
						syncItemConfig.getSyncId(), desktopId,
						syncItemConfig.getRepositoryId(),
						syncItemConfig.getName(), syncItemConfig.getItemId(),
						syncItemConfig.getType(), syncItemConfig.getMimeType(),
						SyncServerUtil.getRequestHeaders(request));
			}

			// delete sync item
			syncItemConfig.delete();
			configInterface.removeConfigurationFromCache(syncItemConfig);
			listToDelete.add(syncItemConfig.getObjectId());
			userConfig.removeValuesFromList("syncItems", listToDelete);
			userConfig.save();
			result = syncItemConfig;
		}
		return result;
	}
}
