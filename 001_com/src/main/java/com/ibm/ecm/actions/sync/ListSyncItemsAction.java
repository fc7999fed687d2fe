package com.ibm.ecm.actions.sync;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ListSyncItemsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.configuration.UserAction;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * This class handles listing the sync items of a user.
 */
public class ListSyncItemsAction extends BaseAction {
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struct.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		final String methodName = "createMediator";
		Logger.logEntry(this, methodName, request);
		ListSyncItemsMediator syncItemMediator = new ListSyncItemsMediator(request, this.getResources(request), request.getLocale());	
		// Also exposes the mediator as the "mediator" request attribute.
		request.setAttribute("mediator", syncItemMediator);
		Logger.logExit(this, methodName, request);
		return syncItemMediator;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struct.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struct.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);
		ListSyncItemsMediator syncItemMediator;
		// When no application is given, stored sync items are not checked against the repository
		// configuration.
		String appName = request.getParameter("application");
				
		try {
			UserConfig userConfig = this.getConfiguration(request);
			// Stays empty unless the sync server is available and desktop sync is enabled, so the
			// mediator then receives an empty list.
			Collection<SyncItemConfig> syncItemList = new ArrayList<SyncItemConfig>();
			
			Logger.logDebug(this,methodName,request,"List sync items, the size is " + syncItemList.size());
			
			Collection<SyncItemConfig> emptySyncItemsList = new ArrayList<SyncItemConfig>();
			if(SyncServerUtil.isSyncServerAvailable() == true && SyncServerUtil.isDesktopSyncEnabled(request) == true)
			{
				// Null when there is no userid parameter or the lookup failed. In that case no
				// user items are loaded, and the migration loop below has nothing to process.
				if (userConfig != null)
				{
					syncItemList.addAll(userConfig.getSyncItemList());
					if(syncItemList.size() == 0)
					{	//init sync items from user's favorites
						Logger.logDebug(this, methodName, request, "Sync items size is 0, init from favorites.");
						// Replaces the list with items built from favorites; only happens when the
						// user has no stored sync items.
						syncItemList = userConfig.initSyncItemListFromFavorites();
					}
					
					ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
                    List<String> listToDelete = new ArrayList<String>();
                    
					for(SyncItemConfig syncItem : syncItemList)
					{
						Logger.logDebug(this, methodName, request, "Sync item: " + syncItem.toJSON());
						// Items with no data or no repository id are removed from the user's
						// config and from the returned list.
						if(syncItem.isEmpty() || syncItem.getRepositoryId().isEmpty())
						{	//Invalid sync item in UserConfig
							listToDelete.add(syncItem.getObjectId());
							emptySyncItemsList.add(syncItem);
						}
						else if(appName != null)
						{
							//make sure the sync repository id matches the one of the repository configuration
							try
							{
								RepositoryConfig reposConfig = configInterface.getRepositoryConfig(appName, syncItem.getRepositoryId());
                                // An id above 0 means one was recorded earlier. The item is
                                // dropped only when that recorded id differs from the repository's
                                // current id.
                                if(syncItem.getSyncRepositoryId() > 0
                                		&& reposConfig.getSyncRepositoryId() != syncItem.getSyncRepositoryId())
								{	//this case means the registered repository has changed since last sync, so we will delete the invalid sync item
									syncItem.delete();
									configInterface.removeConfigurationFromCache(syncItem);
									listToDelete.add(syncItem.getObjectId());
									emptySyncItemsList.add(syncItem);
								}
								else
								{						
									// Otherwise the current id is stamped on the item. The JSON is
									// captured before delete() so the values survive the delete
									// and are written back by save().
									syncItem.setSyncRepositoryId(reposConfig.getSyncRepositoryId());
									JSONObject syncItemData = syncItem.toJSON();
									syncItem.delete();
									syncItem.setValues(syncItemData, true);
									syncItem.save();
								}
							}
							catch(Exception e){
                                // A failure for one item is logged and the loop goes on; that item
                                // stays in the list unchanged.
                                Logger.logError( this, "update sync repository id failed.", request , e);
							}
						}
					}
					
					//now delete invalid sync items from user's desktop config
					userConfig.removeValuesFromList("syncItems", listToDelete);
					// Saves the user config so the removed ids are persisted, not just dropped
					// from memory.
					userConfig.save();
					syncItemList.removeAll(emptySyncItemsList);	
				}
				
				//old format sync item ids have no user id part, so generate new sync items with the user id to replace them
				emptySyncItemsList.clear();
				// Old-format ids have three dot-separated parts, e.g. "a.b.c". The replacement
				// inserts the user id as the second part: "a.u.b.c".
				Collection<SyncItemConfig> newSyncItemsList = new ArrayList<SyncItemConfig>();
				for (SyncItemConfig syncItem : syncItemList) {
					if (!syncItem.isEmpty()
							&& syncItem.getObjectId().split("\\.").length == 3) {
						Logger.logDebug(this, methodName, request,
								"Old format sync item: " + syncItem.toJSON());

						// look through all user configurations for the old format sync item
						AbstractConfiguration configuration = Config.getConfiguration();
						// Holds the shared configuration's monitor while its keys are iterated and
						// user configs are rewritten. Only code synchronizing on the same object
						// is held off.
						synchronized (configuration) {
							String key = "user.navigator";
							Iterator it = configuration.getKeys(key);
							while (it.hasNext()) {
								String userConfigId = (String) it.next();
								// Strips the prefix and its trailing dot, e.g.
								// "user.navigator.jdoe" gives "jdoe".
								userConfigId = userConfigId.substring(key
										.length() + 1);
								Logger.logDebug(this, methodName, request,
										"Check user id: " + userConfigId);
								UserConfig tempUserConfig = Config
										.getUserConfig("navigator", userConfigId);
								Collection<SyncItemConfig> tempSyncItemList = tempUserConfig
										.getSyncItemList();
								List<String> listToDelete = new ArrayList<String>();
								for (SyncItemConfig tempSyncItem : tempSyncItemList) {
									if (tempSyncItem.getObjectId().equals(syncItem.getObjectId())) {
										try {
											// find one
											Logger.logDebug(
													this,
													methodName,
													request,
													"Found old format sync item for user: "
															+ userConfigId
															+ "  sync item id:"
															+ tempSyncItem
																	.getObjectId());
											// generate the new temp sync item id, then
											// get the correct id using current user
											String desktopUserId = Util
													.getDesktopUserId(request)
													.toLowerCase();
											String tempUserId = desktopUserId;
											// If the config id contains the desktop user id
											// (ignoring case), the tail of the config id from that
											// point is used with its own casing. Otherwise the
											// config belongs to another user and is skipped.
											int index = userConfigId.toLowerCase().indexOf(desktopUserId);
											if(index >= 0){
												tempUserId = userConfigId.substring(index,userConfigId.length());
											} else {
												continue;
											}
											String[] tempSyncItemIdArray = tempSyncItem.getObjectId().split("\\.");
											// E.g. old id "a.b.c" with user "u" gives "a.u.b.c".
											String newSyncItemId = tempSyncItemIdArray[0] + "." + tempUserId + ".";
											newSyncItemId += tempSyncItemIdArray[1] + "." + tempSyncItemIdArray[2];

											SyncItemConfig newSyncItem = Config
													.getSyncItemConfig(
															"navigator",
															newSyncItemId,
															true);
											Logger.logDebug(
													this,
													methodName,
													request,
													"Generate new sync item id: "
															+ newSyncItemId);
											// add missing alias if it is null
											JSONObject syncItemData = syncItem
													.toJSON();
											syncItemData.put("alias",
													syncItem.getAlias());
											// Values come from the current user's item (syncItem),
											// not from the matched item of the other user config.
											newSyncItem.setValues(syncItemData,
													true);
											newSyncItem.save();
											listToDelete.add(syncItem
													.getObjectId());
											tempUserConfig.addValueToList(
													"syncItems",
													newSyncItemId);
											tempUserConfig.removeValuesFromList(
													"syncItems",
													listToDelete);
											tempUserConfig.save();
											// Evicts the cached user config so later reads see the
											// saved list.
											Config.removeConfigurationFromCache(tempUserConfig);
											newSyncItemsList.add(newSyncItem);
											Logger.logDebug(
													this,
													methodName,
													request,
													"New sync item created and the user info is update. New sync item:"
															+ newSyncItem
																	.toJSON());
											// Only the first matching item in each user config is
											// migrated.
											break;
										} catch (Exception e) {
											// On failure the scan goes on, but the old item is
											// still removed from the returned list below.
											Logger.logError(this,
													"executeBaseAction", request,
													e);
										}
									}

								}
							}
							//remove old sync item
							emptySyncItemsList.add(syncItem);
						}
					}
				}
				// Old-format items are swapped for their migrated copies.
				syncItemList.removeAll(emptySyncItemsList);
				//add new sync items
				syncItemList.addAll(newSyncItemsList);
				
				// Sorting is skipped for zero or one item.
				if (syncItemList != null && syncItemList.size() > 1)
				{
					syncItemList = this.sortSyncItems(syncItemList);
				}
			}
		
			// The list is set only when everything above succeeded. On an exception the mediator
			// carries an error and no list.
			syncItemMediator = (ListSyncItemsMediator)this.getMediator(request);				
			syncItemMediator.setConfigurationObject(syncItemList);	
			syncItemMediator.setDesktopConfig(GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request));
		}
		catch(Exception e){
			syncItemMediator = (ListSyncItemsMediator)this.getMediator(request);
			syncItemMediator.addError("desktop.configError");
			Logger.logError( this, "executeBaseAction", request , e);
		}
		writeJSONMediator( request,  response);	
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Sort the sync items list
	 * 
	 * @param syncItemList The sync items list that needs to be sorted
	 * 
	 * @return The sorted sync items list
	 */
	private Collection<SyncItemConfig> sortSyncItems(Collection<SyncItemConfig> syncItemList)
	{

		// Groups items in this fixed type order. Items whose type is null or not one of these five
		// are left out of the result.
		Collection<SyncItemConfig> resultList = new ArrayList<SyncItemConfig>();
		
		resultList.addAll(this.findSyncItemsByType(syncItemList, "teamspace"));
		resultList.addAll(this.findSyncItemsByType(syncItemList, "folder"));
		resultList.addAll(this.findSyncItemsByType(syncItemList, "search"));
		resultList.addAll(this.findSyncItemsByType(syncItemList, "document"));
		resultList.addAll(this.findSyncItemsByType(syncItemList, "systemItem"));		
			
		return resultList;		
	}
	
	/**
	 * Find the sync items of the given type and sort them
	 * 
	 * @param syncItemList The sync items list 
	 * @param type The sync item type we will search for
	 * 
	 * @return The sorted list with all sync items of the given type
	 */
	private Collection<SyncItemConfig> findSyncItemsByType(Collection<SyncItemConfig> syncItemList, String type)
	{
		Collection<SyncItemConfig> resultList = new ArrayList<SyncItemConfig>();
		for(SyncItemConfig syncItem : syncItemList)
		{
			if((syncItem.getType() != null) && (syncItem.getType().equals(type)))
			{
				resultList.add(syncItem);
			}
		}
		
		// The cast holds because resultList is always an ArrayList; items are ordered by
		// SyncItemConfig's natural ordering.
		Collections.sort((ArrayList<SyncItemConfig>)resultList);
		
		return resultList;
	}

	
	/**
	 * Get the UserConfig object with the application name and user id
	 * 
	 * @param request The HTTP request
	 * @return The user configuration
	 */
	private UserConfig getConfiguration(HttpServletRequest request) throws Exception {
		final String methodName = "getConfiguration";
		Logger.logEntry(this, methodName, request);
		
		String appName = request.getParameter("application");
		String userId = request.getParameter("userid");
		UserConfig userConfig = null;
		
		if(userId != null) {	
			// The id is lowercased before lookup; without a userid the method returns null.
			userId = userId.toLowerCase(Locale.ENGLISH);
			try
			{
				userConfig = GlobalConfigHelper.getConfigInterface(request).getUserConfig(appName, userId);
			}
			catch(Exception e){
				// A lookup failure records an error but still returns null, so execution continues
				// with no user items.
				ListSyncItemsMediator listSyncItemsMediator = (ListSyncItemsMediator) this.getMediator(request);
				listSyncItemsMediator.addError("desktop.configError");
				Logger.logError(this, "getConfiguration", request, e);
			}
		}
		
		Logger.logExit(this, methodName, request);
		
		return userConfig;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struct.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		getResources(request);
		
		BaseMediator baseMediator = getMediator(request);
		
        String appName = request.getParameter("application");
        String desktopName = request.getParameter("desktop");
        String userName = request.getParameter("userid");
        String action = request.getParameter("action");
        String id = request.getParameter("id");
        
        Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName);
        Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName);
        Logger.logDebug(this, methodName, request, "Request Parameter: user id = " + userName);
        Logger.logDebug(this, methodName, request, "Request Parameter: action = " + action);
        Logger.logDebug(this, methodName, request, "Request Parameter: id = " + id);
               
        // A non-empty userid must pass the repository list id check; otherwise the whole request
        // is rejected before execution.
        if (userName != null && !userName.isEmpty() && !UserAction.validateRepositoryListId(request, userName))
        {
            Logger.logError(this, methodName, request, "Action denied: cannot view another user's favorites");
            baseMediator.addError("error.parm.null", "userid");

			setRequestHasErrors(request, true);        	
        }

		Logger.logExit(this, methodName, request);
		
		return !getRequestHasErrors(request);
	}
	
	private static Collator getCollator( Locale locale)
	{
		Collator localCollator = null;
		if( locale == null)
			localCollator = Collator.getInstance();
		else
			localCollator = Collator.getInstance( locale);
		return localCollator;
	}

}
