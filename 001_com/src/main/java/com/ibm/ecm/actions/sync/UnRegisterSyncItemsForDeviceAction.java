/*
 * Unregisters one device from sync items, named either directly in the syncItems parameter or
 * through favorite ids in the favorites parameter, using the sync server's soft-delete
 * registration call. validateRequest requires a device id plus one of the two lists.
 * executeBaseAction then logs in to the sync server and looks up the device's registration id in
 * each item's stored syncDevices JSON. It soft-deletes that registration and rewrites the stored
 * config with the device list the server returns. Processed configs are collected in a list set on
 * the ConfigurationMediator, which writeJSONMediator writes out, together with an error entry if
 * any step throws.
 */
package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to unregister some SyncItems for a device
 * 
 */
public class UnRegisterSyncItemsForDeviceAction extends BaseAction implements Constants, ParamConstants {

	@SuppressWarnings("unchecked")
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);

		String appName = request.getParameter("appName");
		String deviceId = request.getParameter("deviceId");
		String syncItemsJson= request.getParameter("syncItems");
		String syncIds= request.getParameter("syncIds");
		String registrationIds= request.getParameter("registrationIds");
		String favoritesJson = null;
		
		// The favorites path runs only when syncItems is absent, which matches validateRequest,
		// since that method reads favorites under the same condition.
		if (syncItemsJson == null) {
			favoritesJson = request.getParameter("favorites");
			ArrayList<FavoriteConfig> list = new ArrayList<FavoriteConfig>();
			// The list is set on the mediator before the loop and is filled in place, so configs
			// added before an exception stay in it.
			configMediator.setConfigurationList(list);
			try {
				// When the sync server is unavailable or desktop sync is off, nothing is
				// unregistered, no error is added and the list stays empty.
				if(SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
					if (favoritesJson != null) {
						ServiceManager serviceManager = SyncServerUtil.login(request);
						JSONArray favorites = JSONArray.parse(favoritesJson);
						for (int i = 0; i < favorites.size(); i++) {
							String favoriteId = (String) favorites.get(i);
							// Each favorite id maps to its sync item id through
							// createSyncItemIdFromFavoriteId. A favorite is handled only if both
							// configs exist and the sync item config is not empty.
							SyncItemConfig syncItemConfig = configInterface.getSyncItemConfig(appName, SyncItemConfig.createSyncItemIdFromFavoriteId(favoriteId), true);
							FavoriteConfig favoriteConfig = configInterface.getFavoriteConfig(appName, favoriteId, true);
							if(syncItemConfig != null && favoriteConfig != null) {
								if (!syncItemConfig.isEmpty()) {
									JSONObject syncItemData = syncItemConfig.toJSON();
									String strSyncDevices = syncItemConfig.getSyncDevices();
									// Backslashes are stripped and a bare object is wrapped, so a
									// stored {\"deviceId\":\"d1\",\"registrationId\":5} becomes
									// [{"deviceId":"d1","registrationId":5}] before parsing.
									strSyncDevices = strSyncDevices.replaceAll("\\\\", "");
									if(!strSyncDevices.startsWith("[") && !strSyncDevices.endsWith("]")) {
										strSyncDevices = '[' + strSyncDevices + ']';
									}
									
									if(strSyncDevices != null && !strSyncDevices.isEmpty()) { 
										JSONArray syncDevices = JSONArray.parse(strSyncDevices);
										long registrationId = 0;
										// Device ids match case-insensitively, and if several
										// entries match, the last one's registration id wins. A
										// result of 0 means this device has no registration on the
										// item.
										for(int j = 0; j < syncDevices.size(); ++j){
											JSONObject syncDevice = (JSONObject)syncDevices.get(j);
											if(((String)syncDevice.get("deviceId")).equalsIgnoreCase(deviceId)) {
												registrationId = (Long)syncDevice.get("registrationId");
											}
										}
										if(registrationId > 0) {
										// The server's reply is read as content.syncitem.devices.
										// That array, serialized to a string, replaces syncDevices
										// in the copied JSON, or an empty string is used when no
										// devices come back.
										JSONObject jsonSync = serviceManager.getSyncItemService().softDeleteRegistration(syncItemConfig.getSyncId(), registrationId, SyncServerUtil.getRequestHeaders(request));
										JSONObject jsonContent = (JSONObject)jsonSync.get("content");
										JSONObject jsonSyncItem = (JSONObject)jsonContent.get("syncitem");
										JSONArray jsonSyncDevices = (JSONArray)jsonSyncItem.get("devices");
										if(jsonSyncDevices != null) {
											syncItemData.put("syncDevices", jsonSyncDevices.toString());
										} else {
											syncItemData.put("syncDevices", "");
										}

										// The stored config is deleted and rebuilt from
										// syncItemData so the saved entry carries the new device
										// list, and the favorite then copies the updated sync
										// data.
										syncItemConfig.delete();
										syncItemConfig.setValues(syncItemData, true);
										syncItemConfig.save();
										favoriteConfig.copySyncDataFromSyncItemConfig(syncItemConfig);
										}
									}

									// The favorite is listed even when this device had no
									// registration on it.
									list.add(favoriteConfig);
								}
							}
						}
					}
				}

			} catch (Exception ex) {
				// Any exception ends the loop for the remaining ids, adds one generic error keyed
				// by the device id and flags the request.
				Logger.logError(UnRegisterSyncItemsForDeviceAction.class,
						methodName, request,
						"Failed to unregister favorites for device " + deviceId
								+ ".", ex);
				configMediator.addError("error.exception.unregisterSyncItemsForDeviceFailed", deviceId);
				setRequestHasErrors(request, true);
			}
		}
		else {
			ArrayList<SyncItemConfig> list = new ArrayList<SyncItemConfig>();
			configMediator.setConfigurationList(list);
			
			try {
				if(SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
					if (syncItemsJson != null) {
						ServiceManager serviceManager = SyncServerUtil.login(request);
						JSONArray syncItems = JSONArray.parse(syncItemsJson);
						JSONArray syncIdArray = null;
						JSONArray registrationIdArray = null;
						if (syncIds != null)
						{
							syncIdArray = JSONArray.parse(syncIds);
						}
						if (registrationIds != null)
						{
							registrationIdArray = JSONArray.parse(registrationIds);
						}
						
						for (int i = 0; i < syncItems.size(); i++) {
							String syncItemId = (String) syncItems.get(i);
							// On this path the ids are sync item ids used directly, and
							// getSyncItemConfig is called without the extra flag used on the
							// favorites path.
							ConfigurationObject config = (ConfigurationObject) configInterface.getSyncItemConfig(appName, syncItemId);
							if(config != null && config instanceof SyncItemConfig && !config.isEmpty()) {
								SyncItemConfig syncItemConfig = (SyncItemConfig)config;
								Logger.logDebug(this, "executeBaseAction", request, "SyncITemConfig is not empty:" + syncItemConfig.toJSON());

								JSONObject syncItemData = syncItemConfig.toJSON();
								String strSyncDevices = syncItemConfig.getSyncDevices();
								Logger.logDebug(this, "executeBaseAction", request, "Sync Devices string: " + strSyncDevices);
								strSyncDevices = strSyncDevices.replaceAll("\\\\", "");
								if(!strSyncDevices.startsWith("[") && !strSyncDevices.endsWith("]")) {
									strSyncDevices = '[' + strSyncDevices + ']';
								}
								Logger.logDebug(this, "executeBaseAction", request, "Sync Devices string to parse: " + strSyncDevices);

								if(strSyncDevices != null && !strSyncDevices.isEmpty()) { 
									JSONArray syncDevices = JSONArray.parse(strSyncDevices);
									long registrationId = 0;
									for(int j = 0; j < syncDevices.size(); ++j){
										JSONObject favDevice = (JSONObject)syncDevices.get(j);
										if(((String)favDevice.get("deviceId")).equalsIgnoreCase(deviceId)) {
											registrationId = (Long)favDevice.get("registrationId");
										}
									}
									if(registrationId > 0) {
									JSONObject jsonSync = serviceManager.getSyncItemService().softDeleteRegistration(syncItemConfig.getSyncId(), registrationId, SyncServerUtil.getRequestHeaders(request));
									JSONObject jsonContent = (JSONObject)jsonSync.get("content");
									JSONObject jsonSyncItem = (JSONObject)jsonContent.get("syncitem");
									JSONArray jsonSyncDevices = (JSONArray)jsonSyncItem.get("devices");
									
									if(jsonSyncDevices != null) {
										syncItemData.put("syncDevices", jsonSyncDevices.toString());
									} else {
										syncItemData.put("syncDevices", "");
									}

									syncItemConfig.delete();
									syncItemConfig.setValues(syncItemData, true);
									syncItemConfig.save();
									}
								}
								list.add(syncItemConfig);
							}							
							else if(config != null && config.isEmpty() && syncIdArray != null && registrationIdArray != null) {
								Logger.logDebug(this, "executeBaseAction", request, "SyncItemConfig is empty, using registration id and sync id. SyncItemConfig Id:" + syncItemId);
								long syncId = 0;
								long registrationId = 0;
								// cast to Long inside the try, so an invalid value leaves the ids at 0
								try
								{
									syncId = (Long)syncIdArray.get(i);
									registrationId = (Long)registrationIdArray.get(i);
								}
								catch (Exception exc) {}
								Logger.logDebug(this, "executeBaseAction", request, "registration id: " + registrationId);
								Logger.logDebug(this, "executeBaseAction", request, "sync id: " + syncId);
								// Any id left at 0 skips the server call, including when an array
								// is shorter than syncItems. The config is listed either way, and
								// the server reply is not read here.
								if(syncId > 0 && registrationId > 0) {
									serviceManager.getSyncItemService().softDeleteRegistration(syncId, registrationId, SyncServerUtil.getRequestHeaders(request));
								}
								list.add((SyncItemConfig)config);
							}
						}
					}
				}
			} catch (Exception ex) {
				Logger.logError(UnRegisterSyncItemsForDeviceAction.class,
						methodName, request,
						"Failed to unregister items for device " + deviceId
								+ ".", ex);
				configMediator.addError("error.exception.unregisterSyncItemsForDeviceFailed", deviceId);
				setRequestHasErrors(request, true);
			}
		}
		// The mediator is written whether or not an error was recorded.
		writeJSONMediator(request, response);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// executeBaseAction casts the mediator to ConfigurationMediator, so this type must be
		// created here.
		return new ConfigurationMediator(request, getResources(request),
				request.getLocale());
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}
	
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator baseMediator = getMediator(request);

		// check if the user selected some sync items or favorites to unregister
		String syncItems = request.getParameter("syncItems");
		Logger.logDebug(this, methodName, request, "Request Parameter: syncItems = " + syncItems);
		String favorites = null;
		if (syncItems == null) {
			favorites = request.getParameter("favorites");
			Logger.logDebug(this, methodName, request, "Request Parameter: favorites = " + favorites);
		}
		
		// check if the user selected a device to unregister the favorites
		String deviceId = request.getParameter("deviceId");
		Logger.logDebug(this, methodName, request, "Request Parameter: deviceId = " + deviceId);

		// check that at least one of the parameters are set
		if (syncItems == null || syncItems.trim().length() == 0) {
			if (favorites == null || favorites.trim().length() == 0) {
				baseMediator.addError("error.parm.null", "syncItems", "favorites");
				setRequestHasErrors(request, true);			
			}
		}
		
		// check that the deviceId is set
		if (deviceId == null || deviceId.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "deviceId");
			setRequestHasErrors(request, true);			
		}

		Logger.logExit(this, methodName, request);		
		// Returns false when this method or an earlier step flagged the request.
		return !getRequestHasErrors(request);
	}
}
