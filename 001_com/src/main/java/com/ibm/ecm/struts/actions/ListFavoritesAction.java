/*
 * Serves a request to list a user's favorites as JSON. validateRequest rejects a userid that
 * UserAction.validateRepositoryListId does not accept, and createMediator stores a
 * ListFavoritesMediator on the request. executeBaseAction loads the user config and, when the sync
 * server and desktop sync are both on, matches each favorite to a sync item: it copies sync data,
 * drops empty favorites, deletes stale sync items and clears sync fields on unmatched favorites,
 * then saves once. It then groups the favorites by type, hands them to the mediator and writes the
 * response, all inside a per-desktop monitoring counter.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SyncItemConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ListFavoritesMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.configuration.UserAction;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.json.java.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Read the Favorites configuration, i.e. List Favorites
 */
public class ListFavoritesAction extends BaseAction {

	/**
	 * Creates and sets a mediator to be used
	 * 
	 * @param request
	 *            the HTTP request to get parameters from
	 * @return BaseMediator the mediator for this request
	 * */
	protected BaseMediator createMediator(HttpServletRequest request) {
		final String METHODNAME = "createMediator"; //$NON-NLS-1$
		Logger.logEntry(this, METHODNAME, request);
		ListFavoritesMediator mediator = new ListFavoritesMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator); //$NON-NLS-1$
		Logger.logExit(this, METHODNAME, request);
		return mediator;
	}

	/**
	 * Execute this base action
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String METHODNAME = "executeBaseAction"; //$NON-NLS-1$
		Logger.logEntry(this, METHODNAME, request);

		// The counter name is the prefix plus the raw desktop parameter, so a missing parameter
		// yields the prefix followed by "null".
		String desktopName = request.getParameter("desktop");
		MonitoringCounter counter = new PchUserMonitoringCounter(
				PCHCounters.DESKTOP_PREFIX + desktopName, PCHCounters.LISTFAVORITE_ACTIONS);
		counter.start();

		String appName = request.getParameter("application");

		try {
			// Null comes back when no userid was sent or the lookup failed; favoriteList then
			// stays null and the mediator receives null.
			UserConfig userConfig = getConfiguration(request);
			Collection<FavoriteConfig> favoriteList = null;

			if (userConfig != null) {
				favoriteList = userConfig.getFavoriteList();
				if (SyncServerUtil.isSyncServerAvailable()
						&& SyncServerUtil.isDesktopSyncEnabled(request)) {
					Logger.logDebug(
							this,
							METHODNAME,
							request,
							"Sync is enabled for desktop, appending sync information..."); //$NON-NLS-1$

					// Empty favorites are collected here and removed from the in-memory list only
					// after the loop, not during the for-each over that same list.
					Collection<FavoriteConfig> emptyFavoriteList = new ArrayList();
					Collection<SyncItemConfig> syncItems = userConfig
							.getSyncItemList();
					// With no sync items stored yet, they are built from the favorites, so a first
					// sync can still match every favorite.
					if (syncItems.size() == 0) {
						Logger.logDebug(
								this,
								METHODNAME,
								request,
								"There is no syncItems, try to generate it from favorites for the first time."); //$NON-NLS-1$
						syncItems = userConfig
								.initSyncItemListFromFavorites();
					}
					List<String> syncListToDelete = new ArrayList<String>();
					List<String> favListToDelete = new ArrayList<String>();
					ConfigInterface configInterface = GlobalConfigHelper
							.getConfigInterface(request);
					for (FavoriteConfig favorite : favoriteList) {
						Logger.logDebug(this, METHODNAME, request,
								"Favorite: " + favorite.toJSON());
						// An empty favorite is queued for removal from the stored "favorites" list
						// and skips sync matching entirely.
						if (favorite.isEmpty()) {
							Logger.logDebug(
									this,
									METHODNAME,
									request,
									"Find empty favorite, need to be removed. id="
											+ favorite.getObjectId()); //$NON-NLS-1$
							favListToDelete.add(favorite.getObjectId());
							emptyFavoriteList.add(favorite);
							continue;
						}

						boolean find = false;
						Logger.logDebug(this, METHODNAME, request,
								"There are " + syncItems.size() + " sync items."); //$NON-NLS-1$
						for (SyncItemConfig syncItem : syncItems) {
							String syncItemId = syncItem.getItemId();
							// A sync item matches on either key: a non-empty item with a non-null
							// item id equal to the favorite's, or version series ids that are both
							// non-null, non-blank after trim on the sync side, and equal. Example:
							// item ids "A" and "B" with both series ids "VS1" still match.
							if ((syncItem.isEmpty() || syncItemId == null || !syncItemId
									.equals(favorite.getItemId()))
									&& (syncItem.getVersionSerieId() == null
											|| favorite.getVersionSerieId() == null
											|| syncItem.getVersionSerieId()
													.trim().length() <= 0 || !syncItem
											.getVersionSerieId()
											.equals(favorite
													.getVersionSerieId()))) {
								continue;
							}

							find = true;

							Logger.logDebug(
									this,
									METHODNAME,
									request,
									"Find sync item, copy sync information to favorite. Sync item id: "
											+ syncItem.getObjectId());
							// Data is copied before the repository check, so a sync item deleted
							// below has already filled the favorite; find=false then makes the
							// block at 174 clear those fields again.
							favorite.copySyncDataFromSyncItemConfig(syncItem);
							try {
								// A null repository id throws here; the catch logs it and find
								// stays true, so the copied sync data is kept.
								if (!syncItem.getRepositoryId().isEmpty()) {
									RepositoryConfig reposConfig = configInterface
											.getRepositoryConfig(appName,
													syncItem.getRepositoryId());
									// A sync repository id that is set but differs from the
									// repository config's marks the item stale. Example: item 3,
									// config 5 deletes it from the store and cache, queues its id
									// and unmatches the favorite. Item 0 with config 5 takes the
									// else branch and adopts 5.
									if (syncItem.getSyncRepositoryId() > 0
											&& reposConfig
													.getSyncRepositoryId() != syncItem
													.getSyncRepositoryId()) {
										syncItem.delete();
										configInterface
												.removeConfigurationFromCache(syncItem);
										syncListToDelete.add(syncItem
												.getObjectId());
										find = false;
									} else {
										syncItem.setSyncRepositoryId(reposConfig
												.getSyncRepositoryId());
										// The item's values are captured as JSON before delete,
										// then restored and saved, so the stored item is rewritten
										// with the new sync repository id.
										JSONObject syncItemData = syncItem
												.toJSON();
										syncItem.delete();
										syncItem.setValues(syncItemData, true);
										syncItem.save();
									}
								}
							} catch (Exception e) {
								Logger.logError(this,
										"update repository id in list favofites",
										request, e); //$NON-NLS-1$
							}
							// Only the first matching sync item is applied to each favorite.
							break;
						}
						// Unmatched favorites lose all sync settings, so none keeps sync data
						// whose item no longer exists.
						if (!find) {
							favorite.setSyncEnabled(false);
							favorite.setSyncDevices("");
							favorite.setSyncId(0);
							favorite.setSyncRepositoryId(0);
						}
					}
					// Both removal lists are applied by object id and persisted in a single save
					// after the loop.
					userConfig.removeValuesFromList("syncItems", syncListToDelete);
					userConfig.removeValuesFromList("favorites", favListToDelete);
					userConfig.save();

					// Empty favorites were removed from the stored config above; this also drops
					// them from the list returned in the response.
					favoriteList.removeAll(emptyFavoriteList);
				}
			}

			// Null, empty and single-item lists are passed on unchanged.
			if (favoriteList != null && favoriteList.size() > 1) {
				favoriteList = sortFavorites(favoriteList);
			}

			ListFavoritesMediator mediator = (ListFavoritesMediator) getMediator(request);
			mediator.setConfigurationObject(favoriteList);
			mediator.setDesktopConfig(GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request));
		} catch (Exception e) {
			// Any failure, including in sync handling, becomes a "desktop.configError" message;
			// the response is still written below.
			ListFavoritesMediator mediator = (ListFavoritesMediator) getMediator(request);
			mediator.addError("desktop.configError");
			Logger.logError(this, METHODNAME, request, e);
		}
		this.writeJSONMediator(request, response);

		Logger.logExit(this, METHODNAME, request);
		counter.stop();
	}

	/**
	 * Sort Favorites
	 * 
	 * @param favoriteList
	 * @return resultList
	 */
	private Collection<FavoriteConfig> sortFavorites(
			Collection<FavoriteConfig> favoriteList) {
		// Groups come in a fixed order: teamspace, folder, search, document, systemItem. A
		// favorite with any other or a null type is dropped. Example: types [document, other,
		// folder] give [folder, document].
		Collection<FavoriteConfig> resultList = new ArrayList();
		resultList.addAll(findFavoritesByType(favoriteList,
				"teamspace"));
		resultList.addAll(findFavoritesByType(favoriteList,
				"folder"));
		resultList.addAll(findFavoritesByType(favoriteList,
				"search"));
		resultList.addAll(findFavoritesByType(favoriteList,
				"document"));
		resultList.addAll(findFavoritesByType(favoriteList,
				"systemItem"));

		return resultList;
	}

	private Collection<FavoriteConfig> findFavoritesByType(
			Collection<FavoriteConfig> favoriteList, String type) {
		Collection<FavoriteConfig> resultList = new ArrayList();
		for (FavoriteConfig favorite : favoriteList) {
			if (favorite.getType() != null && favorite.getType().equals(type)) {
				resultList.add(favorite);
			}
		}
		// Within one type, order follows FavoriteConfig's natural ordering through the raw-typed
		// sort.
		Collections.sort((ArrayList) resultList);
		return resultList;
	}

	/**
	 * Gets the user configuration named by the request
	 * 
	 * @param request
	 *            the HTTP request to get parameters from
	 * @return the UserConfig object, or null if none was loaded
	 * @throws Exception
	 */
	private UserConfig getConfiguration(HttpServletRequest request)
			throws Exception {
		final String METHODNAME = "getConfiguration"; //$NON-NLS-1$
		Logger.logEntry(this, METHODNAME, request);

		String appName = request.getParameter("application");
		String userId = request.getParameter("userid");
		UserConfig userConfig = null;

		// Without a userid no lookup happens and no error is added; null is returned.
		if (userId != null) {
			// Lowercasing makes "JSmith" and "jsmith" look up the same user config.
			userId = userId.toLowerCase(Locale.ENGLISH);
			try {
				// A failed lookup is reported on the mediator and logged instead of thrown, and
				// null is returned.
				userConfig = GlobalConfigHelper.getConfigInterface(request).getUserConfig(appName, userId);
			} catch (Exception e) {
				ListFavoritesMediator mediator = (ListFavoritesMediator) getMediator(request);
				mediator.addError("desktop.configError");
				Logger.logError(this, METHODNAME, request, e);
			}
		}

		Logger.logExit(this, METHODNAME, request);
		return userConfig;
	}

	/**
	 * Validate the request
	 * 
	 * @param request
	 *            The Http request
	 * @param response
	 *            The Http response
	 * @return success of validating all request params
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String METHODNAME = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, METHODNAME, request);

		getResources(request);
		BaseMediator baseMediator = getMediator(request);
		String appName = request.getParameter("application");
		String desktopName = request
				.getParameter("desktop");
		String userName = request
				.getParameter("userid");
		String action = request.getParameter("action");
		String id = request.getParameter("id");

		Logger.logDebug(this, METHODNAME, request, "Request Parameter: app name = " + appName); //$NON-NLS-1$
		Logger.logDebug(this, METHODNAME, request, "Request Parameter: desktop name = " + desktopName); //$NON-NLS-1$
		Logger.logDebug(this, METHODNAME, request, "Request Parameter: user id = " + userName); //$NON-NLS-1$
		Logger.logDebug(this, METHODNAME, request, "Request Parameter: action = " + action); //$NON-NLS-1$
		Logger.logDebug(this, METHODNAME, request, "Request Parameter: id = " + id); //$NON-NLS-1$
        // check for non-matching userid to detect if user is allowed to view favorites for this user
		if (userName != null && !userName.isEmpty()) {
			if(!UserAction.validateRepositoryListId(request, userName)) {
				Logger.logError(this, METHODNAME, request,
				"Action denied: cannot view another user's favorites"); //$NON-NLS-1$

				// A denied userid is reported under the "error.parm.null" key with "userid" as its
				// argument.
				baseMediator.addError("error.parm.null",
					"userid");
				this.setRequestHasErrors(request, true);
			}
		}

		Logger.logExit(this, METHODNAME, request);
		// The result reflects every error flagged on this request, not only those set here.
		return !this.getRequestHasErrors(request);
	}

	/**
	 * Does nothing for this action.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params,
			String methodName) {
	}

    private static Collator getCollator(Locale locale) {
    	Collator localCollator = null;
    	// A null locale falls back to the JVM default locale's collator.
    	if (locale == null) {
    		localCollator = Collator.getInstance();
    	} else {
    		localCollator = Collator.getInstance(locale);
    	}
    	return localCollator;
    }
}
