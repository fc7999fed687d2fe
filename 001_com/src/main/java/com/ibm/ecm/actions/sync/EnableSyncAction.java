package com.ibm.ecm.actions.sync;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.configuration.UserAction;
import com.ibm.ecm.sync.common.api.model.Repository;
import com.ibm.ecm.sync.common.api.model.SyncItem;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action that enables a list of sync items for synchronization.
 * 
 */
public class EnableSyncAction extends BaseAction implements Constants,
		ParamConstants {

	@SuppressWarnings("unchecked")
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// get parameters from request
		String desktopId = request.getParameter("desktop");
		String appName = request.getParameter("application");
		String userConfigId = request.getParameter("userConfigId");
		
		// get the configuration interface
		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);

		// get favorites
		String favoritesJson = request.getParameter("favorites");
		if(favoritesJson !=null && userConfigId == null) { // we only want to handle favorite case
			ArrayList<FavoriteConfig> list = new ArrayList<FavoriteConfig>();
			ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
			configMediator.setConfigurationList(list);

			try {
				if (SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
					if(favoritesJson != null) {
						SyncServerUtil.login(request);

						// get the list of items into a JSONArray
						JSONArray favorites = JSONArray.parse(favoritesJson);

						for (int i=0; i<favorites.size(); i++) {
							String favoriteId = (String)favorites.get(i);
							
							ConfigurationObject config = configInterface.getFavoriteConfig(appName, favoriteId);
							
							if(config!=null && config instanceof FavoriteConfig && !((FavoriteConfig)config).getSyncEnabled()) {
								FavoriteConfig favoriteConfig = (FavoriteConfig)config;	
								favoriteConfig.toJSON();
								if (!UserAction.validateRepositoryListId(request, favoriteConfig.getUserConfigIdFromObjectId())) {
									Logger.logError(this, methodName, request,
										"Action denied: cannot enable sync for another user's favorites"); //$NON-NLS-1$
									configMediator.addError("error.parm.null", "userid");
									setRequestHasErrors(request, true);
									break;
								}
								UserConfig userConfig = configInterface.getUserConfig(appName,  favoriteConfig.getUserConfigIdFromObjectId());
								//if user has exceeded limit, don't add any sync items 
								if (userConfig.isSyncItemMax()) {
									BaseMediator baseMediator = getMediator(request);
									baseMediator.addError(
											"error.exception.exceedMaxSyncItemsAllowed",
											Integer.valueOf(200));
									setRequestHasErrors(request, true);
									return;
								}
								
								String objectID = SyncServerUtil.getObjectIdFromICNId(favoriteConfig.getItemId(), request);
								// objectID might exist in syncitem table if someone already sycned
		                        // this file iteself. It will find out if item object id is match with
		                        // the object id of sync items listed in the Enable Sync List.
		                        // If it is matched, this favorite is existing in the enable sync list. 
								boolean existing = false;
								if (objectID != null) {
									existing = ifSyncItemExisting(userConfig, objectID);
									if (existing) {
										Logger.logDebug(this, "ifSyncItemExisting", request,
												"find existing syncItem record id="+objectID);
									}

									if (!existing) {
										SyncItemConfig syncItemConfig = SyncItemConfig.createFromFavorite(configInterface, favoriteConfig, appName);
										registerItemForSync(desktopId, configInterface.getRepositoryConfig(appName, syncItemConfig.getRepositoryId()), syncItemConfig, request);
		
										// set the favorite config sync data
										favoriteConfig.copySyncDataFromSyncItemConfig(syncItemConfig);
		
										// save the sync item to the database AFTER the registerItemForSync call
										syncItemConfig.save();

										// save the user config
										userConfig.addValueToList("syncItems", syncItemConfig.getObjectId()); //$NON-NLS-1$
										userConfig.save();
		
										// remove the user config id from cache so the sync item list can be re-initialized
										configInterface.removeConfigurationFromCache(userConfig);

									}
								}
								else {
									// no ICN file, clear drsId , used for check duplicated record
									favoriteConfig.setSyncId(0L);
									favoriteConfig.setSyncEnabled(false);
								}
								// We should delete the favorite for this case because enable sync and favorite are mutual exclusive
								favoriteConfig.delete();

								// set the sync enabled to false before saving
		                        // because we don't really want to write the sync data to the database
		                        boolean saveStatus = favoriteConfig.getSyncEnabled();
		                        favoriteConfig.setSyncEnabled(false);

		                        favoriteConfig.save();
								// remove the favorite from the cache so the favorite list can be re-initialized
								configInterface.removeConfigurationFromCache(favoriteConfig);

								// put the saveStatus back to the object because we don't know if the sync item
		                        // was saved successfully
								favoriteConfig.setSyncEnabled(saveStatus);
								list.add(favoriteConfig);
							}
						}
					}	
				}
			} 
			catch (Exception e) {
				Logger.logError(EnableSyncAction.class, methodName, request,
						"Failed to enable sync for one or more favorites.", e); //$NON-NLS-1$

				// save the error to the mediator
				configMediator
						.addError("error.exception.enableSyncFailed"); //$NON-NLS-1$
				setRequestHasErrors(request, true);

			}
		}
		else {
		
		Logger.logDebug(this, methodName, request,
				"to enable sync: desktop="+desktopId+"  appName="+appName+"  userConfigId="+userConfigId); //$NON-NLS-1$

		// get mediator
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);

		// save the sync item to the mediator because we need to return
		// the
		// sync item in the response
		ArrayList<SyncItemConfig> list = new ArrayList<SyncItemConfig>();
		configMediator.setConfigurationList(list);

		try {
			// get the user config object id to remove the sync item list from the cache after the sync
			// item add
			
			UserConfig userConfig = configInterface.getUserConfig(appName, userConfigId);
			if (userConfig.isSyncItemMax()) {
				BaseMediator baseMediator = getMediator(request);
				baseMediator.addError(
						"error.exception.exceedMaxSyncItemsAllowed",
						Integer.valueOf(200));
				setRequestHasErrors(request, true);
				return;
			}

			String jsonData = request
					.getParameter("syncItems");  
			if (jsonData == null) {
				BaseMediator baseMediator = getMediator(request);
				baseMediator.addError("error.parm.null", "json_post");
				setRequestHasErrors(request, true);
				return;
			}
			
			// get the list of items into a JSONArray
			JSONArray jsonArray = JSONArray.parse(jsonData);
			for (int i = 0; i < jsonArray.size(); i++) {

				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				
				// get the id
				String id = (String) jsonObject.get("id"); //$NON-NLS-1$
				
				Logger.logDebug(this, methodName, request,
						"to enable sync item: jsonData="+jsonObject); //$NON-NLS-1$

				// update the sync item
				String objectId = id;
				SyncItemConfig config = configInterface.getSyncItemConfig(appName, objectId);
				
				boolean existing = false;
				existing = ifSyncItemExisting(userConfig, objectId);
                if(existing) {
                    Logger.logDebug(this, "ifSyncItemExisting", request,
                            "find existing syncItem record id="+objectId);
                }
				
				if(!existing) {
				
					if (((String) jsonObject.get("alias")).equals("")) {
						jsonObject.put("alias", "noTitle");//workaround for empty value
					}
	
					config.setValues(jsonObject);
					registerItemForSync(desktopId, configInterface.getRepositoryConfig(appName, config.getRepositoryId()), config, request);
	
					// save the sync item to the database AFTER the
					// registerItemForSync call
					config.save();
	
					// remove the sync item from the cache so the sync item list
					// can be re-initialized
					configInterface.removeConfigurationFromCache(config);
	
					// save the user config
					userConfig.addValueToList("syncItems", objectId); //$NON-NLS-1$
					userConfig.save();
	
					// remove the user config id from cache so the sync item list
					// can be re-initialized
					configInterface.removeConfigurationFromCache(userConfig);
				}
				

                String repositoryLabel = BaseUtil.getCustomLabelValue(request, "app_repository");
                if ((repositoryLabel == null) || (repositoryLabel.length() == 0)) {
                    repositoryLabel = getResources().getMessage(request.getLocale(), "repository"); 
                }
                config.setRepositoryLabel(repositoryLabel);

				// save the sync item to the mediator because we need to return
				// the sync item in the response
				list.add(config);

				configMediator.addMessage("addToSyncItems.success",
						config.getAlias());
				
				Logger.logDebug(this, methodName, request,
						"Enable sync item successfully."); //$NON-NLS-1$
			}

		} catch (Exception e) {
			Logger.logError(EnableSyncAction.class, methodName, request,
					"Failed to enable sync for one or more items.", e); //$NON-NLS-1$

			// save the error to the mediator
			configMediator.addError("error.exception.enableSyncFailed"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}
		}
		// turn the mediator into JSON and return it
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}
	
    private boolean ifSyncItemExisting(UserConfig userConfig, String objectId) {
        boolean existing = false;
        Collection<SyncItemConfig> syncItems = userConfig
                .getSyncItemList();
        if (syncItems != null) {
            Iterator<SyncItemConfig> iter = syncItems.iterator();
            while (iter.hasNext()) {
                SyncItemConfig config = iter.next();
                if (config.getObjectId().equals(objectId)) {
                    existing = true;
                    break;
                }
            }
        }
        return existing;
    }

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new ConfigurationMediator(request, getResources(request),
				request.getLocale());
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

		final String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// get the mediator
		BaseMediator baseMediator = getMediator(request);

		// check that the required parameters exist
		String syncItems = request.getParameter("syncItems");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: syncItems = " + syncItems);
		String favoritesJson = request.getParameter("favorites");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: favorites = " + favoritesJson);
		String userConfigId = request.getParameter("userConfigId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: userConfigId = " + userConfigId);

		if((syncItems == null || syncItems.trim().length() == 0 ) 
				&& (favoritesJson == null || favoritesJson.trim().length() == 0) ) { // one of them is required
			baseMediator.addError("error.parm.null", "syncItems", "favorites" ); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}
		else if (userConfigId != null && !userConfigId.isEmpty() && !UserAction.validateRepositoryListId(request,userConfigId)) {
			Logger.logError(this, methodName, request, 
				"Action denied: cannot view another user's syned items"); //$NON-NLS-1$
			baseMediator.addError("error.parm.null",
				"userid");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
	}
	
	/**
	 * Registers an item for sync within sync system
	 * @param desktopId	ID of the desktop submitting the item for sync
	 * @param repositoryConfig	Repository configuration object
	 * @param syncItemConfig	Item configuration object
	 */
	private void registerItemForSync(String desktopId, RepositoryConfig repositoryConfig, SyncItemConfig syncItemConfig, HttpServletRequest request) {
		final String methodName = "registerItemForSync";
		Logger.logEntry(this, "registerItemForSync", request);
		try {
			if (SyncServerUtil.isSyncServerAvailable() && SyncServerUtil.isDesktopSyncEnabled(request)) {
				// only run if the repository and sync item configuration have sync enabled and exist
				if (repositoryConfig != null && 
						repositoryConfig.getSyncEnabled() &&
						syncItemConfig != null) {
					
					ServiceManager serviceManager = SyncServerUtil.login(request);
					Repository repository = new Repository();
					repository.setId(repositoryConfig.getSyncRepositoryId());
					
					SyncItem syncItem = new SyncItem();
					
					syncItem.setName(syncItemConfig.getAlias());
					if(syncItemConfig.getVersionSerieId()!=null && !syncItemConfig.getVersionSerieId().isEmpty()){
						syncItem.setObjectId(SyncServerUtil.removeBracketsFromId(syncItemConfig.getVersionSerieId()));
					}
					else {
                        syncItem.setObjectId(SyncServerUtil.removeBracketsFromId(SyncServerUtil.getObjectIdFromICNId(syncItemConfig.getItemId(), request)));
                    }
					syncItem.setRepository(repository);
					
					Logger.logDebug(this, "registerItemForSync", request, 
									"Input validation:: sync item id="+repository.getId()+", sync item="+syncItem.toString());
					
					Logger.logDebug(this, "registerItemForSync", request, 
							"Input validation:: syncItemConfig.getRepositoryId()="+syncItemConfig.getRepositoryId()
							+", syncItemConfig.getName()="+syncItemConfig.getName()
							+", syncItemConfig.getItemId()="+syncItemConfig.getItemId()
							+", syncItemConfig.getType()="+syncItemConfig.getType()
							+", syncItemConfig.getMimeType()"+syncItemConfig.getMimeType());
					
					JSONObject jsonSync = serviceManager.getSyncItemService().createSyncItem(syncItem, desktopId, 
							syncItemConfig.getRepositoryId(), 
							syncItemConfig.getAlias(), 
							syncItemConfig.getItemId(), 
							syncItemConfig.getType(), 
							syncItemConfig.getMimeType(), 
							SyncServerUtil.getRequestHeaders(request));
					
					JSONObject jsonContent = (JSONObject)jsonSync.get("content");
					JSONObject jsonSyncItem =  (JSONObject)jsonContent.get("syncitem");
					
					syncItemConfig.setSyncId((Long)jsonSyncItem.get("id"));
				}
				
			}
		} finally {
			Logger.logExit(this, "registerItemForSync", request);
		}
	}
}
