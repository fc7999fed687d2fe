package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Per-user configuration. Favorites and sync items are stored as id lists pointing at separate
 * configuration objects. Recent lists, OAuth tokens and simple search settings are stored inline
 * as JSON text in this object's properties.
 */
public class UserConfig extends ConfigurationObject implements Serializable, UserBasedConfig {
	
	private static final long serialVersionUID = 2402828816407323630L;
	private static final String FAVORITES = "favorites";
	private static final String SYNC_ITEMS = "syncItems";
	private static final String RECENT_SEARCHES = "recentSearches";
	private static final String RECENT_SIMPLE_SEARCHES = "recentSimpleSearches";
	private static final String RECENT_ITEMS = "recentItems";
	private static final String RECENT_TEAMSPACES = "recentTeamspaces";
	private static final String RECENT_CONTENTS = "recentContents";
	private static final String OAUTH_TOKENS = "oauthTokens";
	private static final String SIMPLE_SEARCH_SETTINGS = "simpleSearchSettings";
	static final String OBJECT_TYPE = "user";
	/**
	 * Caps for per-user lists. FAVORITE_CAP and SYNC_ITEM_CAP are consulted here only by
	 * isFavorteMax and isSyncItemMax. The recent-list caps trim those lists as entries are added.
	 */
	final public static int FAVORITE_CAP = 100;
	final public static int SYNC_ITEM_CAP = 200;	
	final public static int RECENT_SEARCH_CAP = 10;
	final public static int RECENT_SIMPLE_SEARCH_CAP = 5;
	final public static int RECENT_TEAMSPACE_CAP = 10;
	final public static int RECENT_ITEM_CAP = 20;	
	final public static int RECENT_VIEW_CAP = 20;
	private String currentUserId;
	
	/**
	 * Get the object type of the Configuration object
	 * @return the string type of object
	 */
	public String getObjectType() {
		return OBJECT_TYPE;
	}
	
	public UserConfig(Configuration config, String idPrefix, String id) {
		super(config, idPrefix, id);
	}
	
	public String getCurrentUserId() {
		return currentUserId;
	}
	
	public void setCurrentUserId(final String userId) {
		// Stored lower-cased; null is kept as null.
		currentUserId = userId == null ? userId : userId.toLowerCase();
	}
	
	/**
	 * Validate object id
	 */
	public void validateObjectId() {		
		try {
			String id = getObjectId();
			// The limit of 3 keeps any further dots inside the third part, so "a.b.c.d" splits
			// into "a", "b" and "c.d".
			String[] parts = id.split("\\.", 3);
			if (parts.length < 3) {
				throw new IllegalArgumentException("Unexpected parts in id: " + id);
			}
			// id has three dot-separated parts; validate the first two.
			validateObjectId(parts[0]);
			validateObjectId(parts[1]);
		} catch (IllegalArgumentException ex) {
			// A malformed id propagates to the caller. Any other failure, such as a null id, is
			// only logged as a warning.
			throw ex;
		} catch (Exception e) {
			AdminLogger.logWarning(this, "validateObjectId", "Failed to validate the object Id: " + e);
		}
	}
	
	protected Class getDataType(String key) {
		// These two keys hold id lists and are typed as string arrays. Every other property is a
		// single string.
		if (key.equals(FAVORITES) || key.equals(SYNC_ITEMS)) {
			return String[].class;
		}
		else {
			return String.class;
		}		
	}
	
	public Collection getList(String type, String appName, HttpServletRequest request) {
		if (type != null) {
			if (type.equals(FAVORITES)) {
				return getFavoriteList();
			}
			else if (type.equals(SYNC_ITEMS)) {
				return getSyncItemList();
			}
			else if (type.equals(RECENT_SEARCHES)) {
				return getRecentSearchList();
			}
			else if (type.equals(RECENT_SIMPLE_SEARCHES)) {
				return getRecentSimpleSearchList();
			} else if (type.equals(RECENT_ITEMS)) {
				return getRecentItemList();
			} else if (type.equals(RECENT_CONTENTS)) {
				return getRecentContentList();
			} else if (type.equals(RECENT_TEAMSPACES)) {
				return getRecentTeamspaceList();
			} else if (type.equals(OAUTH_TOKENS)) {
				return getOAuthTokenList();
			}
		}
		// Unknown or null types fall through to the superclass.
		return super.getList(type, appName, request);
	}
	
	public Collection<OAuthTokenConfig> getOAuthTokenList() {
		return getOAuthTokenMap().values();
	}
	
	/**
	 * Get the OAuth token configs stored for this user, keyed by client Id.
	 * @return map of client Id to OAuth token config
	 */
	public Map<String, OAuthTokenConfig> getOAuthTokenMap() {
		String value = (String)properties.getProperty(OAUTH_TOKENS);
		Map<String, OAuthTokenConfig> oauthTokenMap = new HashMap<String, OAuthTokenConfig>();
		if (value != null) {
			try {
				JSONArray jsonArray = (JSONArray)JSON.parse(value);
				if (jsonArray != null) {
					Iterator<JSONObject> i = jsonArray.iterator();
					while (i.hasNext()) {
						OAuthTokenConfig oauthTokenConfig = new OAuthTokenConfig(getConfigurationObject(), getIdPrefix(), null);
						oauthTokenConfig.fromRawJSON(i.next());
						// Entries are keyed by client id, so a later entry with the same client id
						// replaces an earlier one.
						oauthTokenMap.put(oauthTokenConfig.getClientId(), oauthTokenConfig);
					}
				}
			} catch (Exception e) {
				Logger.logError(UserConfig.class, "getOAuthTokenMap", "Unable to retrieve OAuth tokens", e);
			}
		}
		return oauthTokenMap;
	}
	
	/**
	 * Get a map of OAuth token config objects from the user config.  Return the OAuth token
	 * config object that is associated with the given client Id.
	 * 
	 * @param clientId The client Id for which the OAuth configuration should be looked up.
	 * @return The OAuth config for the given client Id.  Null will be returned if no
	 * entry exists for the given client Id.
	 * 
	 * @see {@link com.ibm.ecm.configuration.OAuthTokenConfig}
	 */
	public OAuthTokenConfig getOAuthTokenConfig(final String clientId) {
		final String methodName = "getOAuthTokenConfig";
		AdminLogger.logEntry(this, methodName, clientId);
		final Map<String, OAuthTokenConfig> tokenMap = getOAuthTokenMap();
		final OAuthTokenConfig returnValue = tokenMap.get(clientId);
		AdminLogger.logExit(this, methodName, returnValue != null ? returnValue.toString() : "null");
		return returnValue;
	}
	
	/**
	 * Store an OAuth token for the given client Id, replacing an equal existing entry.
	 * @param clientId
	 * @param refreshToken
	 * @param userDisplayName
	 * @throws IOException
	 */
	public void putOAuthToken(String clientId, String refreshToken, String userDisplayName) throws IOException {
		JSONArray jsonArray = new JSONArray();
		Collection<OAuthTokenConfig> oauthTokens = getOAuthTokenList();
		OAuthTokenConfig oauthTokenConfig = new OAuthTokenConfig(getConfigurationObject(), getIdPrefix(), null);
		oauthTokenConfig.setClientId(clientId);
		oauthTokenConfig.setRefreshToken(refreshToken);
		if (userDisplayName != null && userDisplayName.length() > 0) {
			oauthTokenConfig.setUserDisplayName(userDisplayName);
		}
		if (oauthTokens != null) {
			for (OAuthTokenConfig currOAuthTokenConfig : oauthTokens) {
				// Stored tokens equal to the new one by OAuthTokenConfig.equals are dropped, and
				// the new token is appended last. The property is updated but not saved here.
				if (!oauthTokenConfig.equals(currOAuthTokenConfig)) {
					jsonArray.add(currOAuthTokenConfig.toRawJSON());
				}
			}
		}
		jsonArray.add(oauthTokenConfig.toRawJSON());
		setProperty(OAUTH_TOKENS, jsonArray.serialize());
	}

	/**
	 * Remove any existing OAuth tokens for the given client Id.
	 * 
	 * @param clientId The client Id for which the OAuth configuration should be removed.
	 * @return True if any OAuth configuration information was removed.  False if nothing was removed.
	 * @throws IOException An error occurred updating the user config.
	 */
	public boolean removeOAuthToken(String clientId) throws IOException {
		JSONArray jsonArray = new JSONArray();
		Collection<OAuthTokenConfig> oauthTokens = getOAuthTokenList();
		boolean found = false;
		if (oauthTokens != null) {
			for (OAuthTokenConfig oauthTokenConfig : oauthTokens) {
				String currentClientId = oauthTokenConfig.getClientId();
				if (currentClientId != null && currentClientId.equals(clientId)) {
					found = true;
				} else {
					jsonArray.add(oauthTokenConfig.toRawJSON());
				}
			}
		}
		// The property is rewritten even when nothing matched. Tokens with a null client id are
		// always kept.
		setProperty(OAUTH_TOKENS, jsonArray.serialize());
		return found;
	}
	
	/**
	 * Get synchronization list. 
	 * 
	 * @return list of SyncItemConfig objects
	 */
	public Collection<SyncItemConfig> getSyncItemList() {
		// A new list is returned, so changing it does not alter the map it came from.
		return new ArrayList<SyncItemConfig>(getSyncItemMap().values());
	}
	
	/**
	 * Return a map of sync item configurations by item Id and version series Id.  This
	 * allows sync items to be found by either an item Id or version series Id value.
	 * 
	 * @return The sync item map where the key is either an item Id or version series Id
	 * for the associated sync item value.
	 */
	public Map<String, SyncItemConfig> getSyncItemIdMap()
	{
		Collection<SyncItemConfig> syncItems = getSyncItemList();
		// Stays null when there are no sync items, so callers must check for null.
		Map<String, SyncItemConfig> syncItemIdMap = null;
		if (syncItems != null && !syncItems.isEmpty())
		{
			syncItemIdMap = new HashMap<String, SyncItemConfig>(syncItems.size());
			for (SyncItemConfig syncItem : syncItems)
			{
				if (!syncItem.isEmpty())
				{
					String itemId = syncItem.getItemId();
					if (itemId != null)
					{
						itemId = itemId.trim();
						if (!itemId.isEmpty())
						{
							syncItemIdMap.put(itemId, syncItem);
						}
					}
					String vsId = syncItem.getVersionSerieId();
					if (vsId != null)
					{
						vsId = vsId.trim();
						if (!vsId.isEmpty())
						{
							// An item is reachable by both its item id and its version series id.
							// Keys are trimmed, and a later item with the same key replaces an
							// earlier one.
							syncItemIdMap.put(vsId, syncItem);
						}
					}
				}
			}
		}
		return syncItemIdMap;
	}
		
	public Collection<SyncItemConfig> initSyncItemListFromFavorites() throws ConfigurationException, MissingValueException {
		Collection<SyncItemConfig> syncItems = new Vector<SyncItemConfig>();
		Collection<FavoriteConfig> favoriteList = getFavoriteList();
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
		Iterator<FavoriteConfig> i = favoriteList.iterator();
		while (i.hasNext()) {
			FavoriteConfig favorite = i.next();
			if (favorite.getSyncEnabled()) {
				String prefix = favorite.getIdPrefix();
				String id = SyncItemConfig.createSyncItemIdFromFavoriteId(favorite.getObjectId());
				SyncItemConfig syncItemConfig = configInterface.getSyncItemConfig(prefix, id);
				// Each favorite is migrated and persisted on its own. The sync item is saved
				// before the favorite's sync fields are cleared, so a failure part way leaves
				// earlier favorites migrated and this one still marked for sync.
				syncItemConfig.copyFromFavorite(favorite);
				syncItemConfig.save();
				configInterface.removeConfigurationFromCache(syncItemConfig);
				
				favorite.setSyncEnabled(false);
				favorite.setSyncId(0l);
				favorite.setSyncDevices("");
				favorite.setSyncRepositoryId(0l);
				favorite.save();
				configInterface.removeConfigurationFromCache(favorite);
				
				addValueToList(SYNC_ITEMS, id);
				save();
				configInterface.removeConfigurationFromCache(this);
				
				syncItems.add(syncItemConfig);
			}
		}
		// Only favorites that were sync-enabled produce entries; the list is empty when none were.
		return syncItems;
	}
	
	/**
	 * Get a map of SyncItemConfig objects with the key being the synchronization
	 * item id as defined in SyncItemConfig.getObjectId()
	 * @return Map<String, SyncItemConfig>
	 */
	public Map<String, SyncItemConfig> getSyncItemMap() {
		Map<String, SyncItemConfig> syncItemMap = getMap(SyncItemConfig.class, getIdPrefix(), getSyncItemId(), true);
		return syncItemMap;
	}
	
	/**
	 * Get synchronization id list
	 * @return synchronization id array
	 */
	public String[] getSyncItemId() {
		return stringToArray(properties.getProperty(SYNC_ITEMS));
	}
	
	/**
	 * Set synchronization list. The value will be converted to a string.
	 * @param syncItems the array of synchronization item ids
	 */
	public void setSyncItemId(String[] syncItems) {
		properties.setProperty(SYNC_ITEMS, arrayToString(syncItems));
	}
	
	/**
	 * Check if the total number of synchronized files has exceeded 
	 * the number allowed (SYNC_ITEM_CAP)
	 * @return true if the maximum synchronized files reached, false otherwise
	 */
	public boolean isSyncItemMax() {
		// The limit counts as reached at exactly 200 items.
		return getSyncItemList().size() >= SYNC_ITEM_CAP;
	}
	
	public String[] getFavoritesId() {
		return stringToArray(properties.getProperty(FAVORITES));
	}
	
	public void setFavoritesId(String[] favorites) {
		properties.setProperty(FAVORITES, arrayToString(favorites));
	}
	
	public Collection<FavoriteConfig> getFavoriteList() {
		return (Collection<FavoriteConfig>)getFavoritesMap().values();
	}
	
	public Map<String, FavoriteConfig> getFavoritesIdMap() {
		Collection<FavoriteConfig> favorites = getFavoriteList();
		// Null, not an empty map, when there are no favorites.
		HashMap<String, FavoriteConfig> favoritesIdMap = null;
		if (favorites != null && !favorites.isEmpty()) {
			favoritesIdMap = new HashMap<String, FavoriteConfig>(favorites.size());
			for (FavoriteConfig favorite : favorites) {
				if (!favorite.isEmpty()) {
					String itemId = favorite.getItemId();
					if (itemId != null) {
						itemId = itemId.trim();
						if (!itemId.isEmpty()) {
							favoritesIdMap.put(itemId, favorite);
						}
					}
					String vsId = favorite.getVersionSerieId();
					if (vsId != null) {
						vsId = vsId.trim();
						if (!vsId.isEmpty()) {
							favoritesIdMap.put(vsId, favorite);
						}
					}
				}
			}
		}
		return favoritesIdMap;
	}
	
	/**
	 * Check if the total number of saved favorites has reached 
	 * the number allowed (FAVORITE_CAP)
	 * @return true if the maximum number of favorites is reached, false otherwise
	 */
	public boolean isFavorteMax() {
		return getFavoriteList().size() >= FAVORITE_CAP;
	}
	
	/**
	 * Get a map of FavoriteConfig objects with the key being the favorite id
	 * as defined in FavoriteConfig.getObjectId()
	 * @return Map<String, FavoriteConfig>
	 */
	public Map<String, FavoriteConfig> getFavoritesMap() {
		final Map<String, FavoriteConfig> configs = getMap(FavoriteConfig.class, getIdPrefix(), getFavoritesId(), true);
		// Each favorite gets the current user id only when one has been set.
		if (currentUserId != null && !currentUserId.isEmpty()) {
			configs.values().forEach(c -> c.setCurrentUserId(currentUserId));
		}
		return configs;
	}
	
	/**
	 * Check if the total number of saved searches has exceeded 
	 * the number allowed (RECENT_SEARCH_CAP)
	 * @return true if the total number of saved seaches has exceeded the cap, false otherwise 
	 */
	public boolean isRecentSearchMax() {
		boolean isOverSearchCap = false;
		Collection<RecentSearchConfig> recentSearches = getRecentSearchList();
		// A missing or unreadable list counts as below the cap.
		if(null != recentSearches) {
			isOverSearchCap = recentSearches.size() >= RECENT_SEARCH_CAP;
		}
		return isOverSearchCap;
	}
	
	/**
	 * Get recent search list.
	 * 
	 * @return recent searches
	 */
	public Collection<RecentSearchConfig> getRecentSearchList() {
		Collection<RecentSearchConfig> recentSearches = null;
		String value = (String)properties.getProperty(RECENT_SEARCHES);
		if (value != null && !value.isEmpty()) {
			// A value wrapped in square brackets is read as the JSON array format; anything else
			// is treated as the older id-list format.
			if (value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {
				JSONArray jsonArray = null;
				try {
					jsonArray = (JSONArray)JSON.parse(value);
				}
				catch (Exception e) {
					Logger.logError(UserConfig.class, "getRecentSearchList", "Unable to parse recent searches", e);
					// Returns null when the stored JSON cannot be parsed.
					return recentSearches;
				}
				Iterator<JSONObject> i = jsonArray.iterator();
				recentSearches = new LinkedList<RecentSearchConfig>();
				while (i.hasNext()) {
					RecentSearchConfig recentSearchConfig = new RecentSearchConfig(getConfigurationObject(), getIdPrefix(), null);
					recentSearchConfig.fromRawJSON(i.next());
					recentSearches.add(recentSearchConfig);
				}
			}
			else {
				// old id-list format: delete the referenced configurations and drop the property
				try {
					ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
					String[] idArray = stringToArray(value);
					for (String id : idArray) {
						RecentSearchConfig config = configInterface.getConfiguration(RecentSearchConfig.class, getIdPrefix(), id);					
						config.delete();
						configInterface.removeConfigurationFromCache(config);
					}
					properties.remove(RECENT_SEARCHES);
					// Reading the old format has a side effect: this getter deletes the referenced
					// configs and saves. It then returns null, and any failure during the clean-up
					// is ignored.
					save();
				}
				catch (Exception e) {
					// that is fine
				}
			}
		}
		return recentSearches;
	}
	
	/**
	 * Add a recent search.
	 * @param recentSearchConfig The recent search config object.
	 * @throws IOException 
	 */
	public void addRecentSearch(RecentSearchConfig recentSearchConfig) throws IOException {
		JSONArray jsonArray = new JSONArray();
		Collection<RecentSearchConfig> recentSearches = getRecentSearchList();
		if (recentSearches != null) {
			Iterator<RecentSearchConfig> i = recentSearches.iterator();
			while (i.hasNext()) {
				RecentSearchConfig currRecentSearchConfig = i.next();
				// An entry equal to the new search is skipped and re-added at the end, so
				// repeating a search moves it to the newest position instead of storing it twice.
				if (!recentSearchConfig.equals(currRecentSearchConfig)) {
					jsonArray.add(currRecentSearchConfig.toRawJSON());
					// Dropping the oldest entry whenever the copy reaches the cap leaves at most
					// cap - 1 older searches, so the one appended below keeps the total at
					// RECENT_SEARCH_CAP or fewer. With 10 stored and a new distinct search, the 9
					// newest are kept and the new one goes last.
					if (jsonArray.size() == RECENT_SEARCH_CAP) {
						jsonArray.remove(0);
					}
				}
			}
		}
		jsonArray.add(recentSearchConfig.toRawJSON());
		setProperty(RECENT_SEARCHES, jsonArray.serialize());
	}
	
	/**
	 * Get recent simple search list.
	 * 
	 * @return recent searches
	 */
	public Collection<RecentSimpleSearchConfig> getRecentSimpleSearchList() {
		return getRecentItemList(RECENT_SIMPLE_SEARCHES,  RecentSimpleSearchConfig.class);
	}
	
	/**
	 * Get recent item list.
	 * 
	 * @return recent items
	 */
	public Collection<RecentItemConfig> getRecentItemList() {
		return getRecentItemList(RECENT_ITEMS,  RecentItemConfig.class);
	}
	
	/**
	 * Get recent content list.
	 * 
	 * @return recent contents
	 */
	public Collection<RecentContentConfig> getRecentContentList() {
		return getRecentItemList(RECENT_CONTENTS,  RecentContentConfig.class);
	}

	/*
	 * Get recent items in the format specified
	 */
	private <T extends ConfigurationObject> Collection<T> getRecentItemList(String key, Class<T> configClass) {
		Collection<T> recentItems = null;
		String value = (String)properties.getProperty(key);
		if (value != null) {
			JSONArray jsonArray = null;
			try {
				jsonArray = (JSONArray)JSON.parse(value);
			}
			catch (Exception e) {
				Logger.logError(UserConfig.class, "getRecentItemList", "Unable to parse recent items", e);
				// Null is returned when the property is absent or cannot be parsed.
				return recentItems;
			}
			Iterator<JSONObject> i = jsonArray.iterator();
			recentItems = new LinkedList<T>();
			while (i.hasNext()) {
				T recentItemConfig = newRecentItem(configClass);
				if (recentItemConfig != null) {
					recentItemConfig.fromRawJSON(i.next());
					recentItems.add(recentItemConfig);
				}
			}
		}
		return recentItems;
	}
	
	private <T extends ConfigurationObject> T newRecentItem(Class<T> configClass) {
		try {
			// Each config class passed in must have a public constructor taking (Configuration,
			// String, String). Otherwise a warning is logged and null is returned.
			Constructor<T> constructor = configClass.getConstructor(Configuration.class, String.class, String.class);
			return constructor.newInstance(getConfigurationObject(), getIdPrefix(), null);
		}
		catch (Exception e) {
			AdminLogger.logWarning(UserConfig.class, "newRecentItem", e.toString());
			return null;
		}
	}
	
	/**
	 * Add a recent simple search.
	 * @param recentSimpleSearchConfig The recent simple search config object.
	 * @throws IOException 
	 */
	public void addRecentSimpleSearch(RecentSimpleSearchConfig recentSimpleSearchConfig) throws IOException {
		addRecentItem(recentSimpleSearchConfig, RECENT_SIMPLE_SEARCHES,  RecentSimpleSearchConfig.class);
	}
	
	/**
	 * Add a recent item.
	 * @param recentItemConfig The recent item config object.
	 * @throws IOException 
	 */
	public void addRecentItem(RecentItemConfig recentItemConfig) throws IOException {
		addRecentItem(recentItemConfig, RECENT_ITEMS,  RecentItemConfig.class);
	}
	
	/**
	 * Add a recent content.
	 * @param recentContentConfig The recent content config object.
	 * @throws IOException 
	 */
	public void addRecentContent(RecentContentConfig recentContentConfig) throws IOException {
		addRecentItem(recentContentConfig, RECENT_CONTENTS,  RecentContentConfig.class);
	}
	
	/*
	 * Add a recent item
	 */
	public <T extends ConfigurationObject> void addRecentItem(T recentItemConfig, String key, Class<T> configClass) throws IOException {
		// A null or empty key stores into recentItems.
		String type = (key == null || key.isEmpty()) ? RECENT_ITEMS : key;
		JSONArray jsonArray = new JSONArray();
		Collection<T> recentItems = getRecentItemList(type, configClass);
		int cap = recentItemCap(type);
		if (recentItems != null) {
			Iterator<T> i = recentItems.iterator();
			while (i.hasNext()) {
				T currRecentItemConfig = i.next();
				if (!recentItemConfig.equals(currRecentItemConfig)) {
					jsonArray.add(currRecentItemConfig.toRawJSON());
					// Same trimming as addRecentSearch, using the cap for this key. For
					// recentContents (cap 20) at most 19 older entries survive before the new one
					// is appended.
					if (jsonArray.size() == cap) {
						jsonArray.remove(0);
					}
				}
			}
		}
		jsonArray.add(recentItemConfig.toRawJSON());
		setProperty(type, jsonArray.serialize());
	}

	private <T extends ConfigurationObject> int recentItemCap(String key) {
		switch (key) {
			case RECENT_ITEMS:
				return RECENT_ITEM_CAP;
			case RECENT_CONTENTS:
				return RECENT_VIEW_CAP;
			case RECENT_SEARCHES:
				return RECENT_SEARCH_CAP;
			case RECENT_SIMPLE_SEARCHES:
				return RECENT_SIMPLE_SEARCH_CAP;
			case RECENT_TEAMSPACES:
				return RECENT_TEAMSPACE_CAP;
			// Keys without their own cap use RECENT_ITEM_CAP.
			default:
				return RECENT_ITEM_CAP;
		}
	}
	
	/**
	 * Get recent teamspace list.
	 * 
	 * @return recent teamspaces
	 */
	public Collection<RecentTeamspaceConfig> getRecentTeamspaceList() {
		Collection<RecentTeamspaceConfig> recentTeamspace = null;
		String value = (String)properties.getProperty(RECENT_TEAMSPACES);
		if (value != null) {
			JSONArray jsonArray = null;
			try {
				jsonArray = (JSONArray)JSON.parse(value);
			}
			catch (Exception e) {
				Logger.logError(UserConfig.class, "getRecentTeamspaceList", "Unable to parse recent teamspaces", e);
				return recentTeamspace;
			}
			Iterator<JSONObject> i = jsonArray.iterator();
			recentTeamspace = new LinkedList<RecentTeamspaceConfig>();
			while (i.hasNext()) {
				RecentTeamspaceConfig recentTeamspaceConfig = new RecentTeamspaceConfig(getConfigurationObject(), getIdPrefix(), null);
				recentTeamspaceConfig.fromRawJSON(i.next());
				recentTeamspace.add(recentTeamspaceConfig);
			}
		}
		return recentTeamspace;
	}
	
	/**
	 * Add a recent teamspace.
	 * @param recentTeamspaceConfig The recent teamspace config object.
	 * @throws IOException 
	 */
	public void addRecentTeamspace(RecentTeamspaceConfig recentTeamspaceConfig) throws IOException {
		JSONArray jsonArray = new JSONArray();
		Collection<RecentTeamspaceConfig> recentTeamspaces = getRecentTeamspaceList();
		if (recentTeamspaces != null) {
			Iterator<RecentTeamspaceConfig> i = recentTeamspaces.iterator();
			while (i.hasNext()) {
				RecentTeamspaceConfig currRecentTeamspaceConfig = i.next();
				// Equal teamspaces are dropped and the new one is appended last; trimming at
				// RECENT_TEAMSPACE_CAP keeps the total at 10 or fewer.
				if (!recentTeamspaceConfig.equals(currRecentTeamspaceConfig)) {
					jsonArray.add(currRecentTeamspaceConfig.toRawJSON());
					if (jsonArray.size() == RECENT_TEAMSPACE_CAP) {
						jsonArray.remove(0);
					}
				}
			}
		}
		jsonArray.add(recentTeamspaceConfig.toRawJSON());
		setProperty(RECENT_TEAMSPACES, jsonArray.serialize());
	}
	
	/**
	 * Delete the values from the specified list.
	 * 
	 * @param key the key of the list
	 * @param deleteValues the items to be deleted from the list
	 * @param props the properties to store the result
	 */
	public void removeValuesFromList(String key, List<String> deleteValues, Properties props) {
		// Only these four keys are handled as inline JSON arrays here; every other key, including
		// recentSimpleSearches, goes to the superclass handling.
		if (key.equals(RECENT_SEARCHES) || key.equals(RECENT_ITEMS) || key.equals(RECENT_CONTENTS) || key.equals(RECENT_TEAMSPACES)) {
			JSONArray jsonArray = null;
			boolean removed = false;
			try {
				jsonArray = (JSONArray)JSON.parse(props.getProperty(key));
			}
			catch (Exception e) {
				Logger.logError(UserConfig.class, "removeValuesFromList", "Unable to parse recent objects.", e);
				return;
			}
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObj = (JSONObject)jsonArray.get(i);
				String id = recentItemId(key, jsonObj);
				String vsId = (String)jsonObj.get("vsId");
				// An entry is removed when either its computed id or its vsId is among the values
				// to delete.
				if(isInList(deleteValues, id) || (vsId != null && isInList(deleteValues, vsId))) {
					jsonArray.remove(i);
					// Step back so the element shifted into slot i by the removal is checked too.
					i--;
					removed = true;
				}
			}
			// props is rewritten only when an entry matched, so a delete that matches nothing
			// leaves the stored text untouched.
			if (removed) {
				try {
					props.setProperty(key, jsonArray.serialize());
				}
				catch (Exception e) {
					Logger.logError(UserConfig.class, "removeValuesFromList", "Unable to serialize recent objects.", e);
				}
			}
		}
		else {
			super.removeValuesFromList(key, deleteValues, props);
		}
	}
	
	private String recentItemId (String key, JSONObject jsonObj) {
		switch (key) {
			case RECENT_SEARCHES:
				return (String)jsonObj.get("templateId");
			case RECENT_ITEMS:
				return (String)jsonObj.get("itemId");
			case RECENT_CONTENTS: {
				String version = (String)jsonObj.get("version");
				String itemId = (String)jsonObj.get("itemId");
				String vsId = (String)jsonObj.get("vsId");
				String contentElement = (String)jsonObj.get("contentElement");
				// Content entries are identified by item id when a specific version or a content
				// element is recorded, or when no version series id exists; otherwise by vsId.
				// Version and content element are then appended. So vsId "V1" with version
				// "released" gives "V1released", and itemId "I1" with version "specific" and
				// element "0" gives "I1specific0".
				String id = (version != null && version.equals("specific")) || (contentElement != null && !contentElement.isEmpty()) || 
						vsId == null || vsId.isEmpty() ? itemId : vsId;
				return id + ((version == null) ? "" : version) + ((contentElement == null) ? "" : contentElement);
			}
			case RECENT_TEAMSPACES:
				return (String)jsonObj.get("teamspaceId");
			default:
				return (String)jsonObj.get("itemId");			
		}
	}
	
	/**
	 * Get simple search settings.
	 * 
	 * @return simple search settings
	 */
	public SimpleSearchSettingsConfig getSimpleSearchSettings() {
		SimpleSearchSettingsConfig config = new SimpleSearchSettingsConfig(getConfigurationObject(), getIdPrefix(), null);
		String json = (String)properties.getProperty(SIMPLE_SEARCH_SETTINGS);
		if (json != null) {
			try {
				// On a parse failure the defaults are kept; the method never returns null.
				config.fromRawJSON((JSONObject)JSON.parse(json));
			} catch (Exception e) {
				Logger.logError(UserConfig.class, "getSimpleSearchSettings", "Unable to parse JSON", e);
			}
		}
		return config;
	}
	
	/**
	 * Set simple search settings.
	 * @param simpleSearchSettings a simpleSearchSettings config
	 * @throws IOException 
	 */
	public void setSimpleSearchSettings(SimpleSearchSettingsConfig simpleSearchSettings) throws IOException {
		// Written to the in-memory properties only; save persists it.
		properties.setProperty(SIMPLE_SEARCH_SETTINGS, simpleSearchSettings.toRawJSON().serialize());
	}

	public void save() throws ConfigurationException {
		// Cloned instances are never persisted.
		if (!cloned) {
			// Encoding runs only when more than one property is held.
			Map<Object, Object> originals = new HashMap<Object, Object>();
			if(properties.size() > 1) {
				// Backslashes in string values of these five JSON list properties are doubled just
				// before the superclass writes them. The in-memory values are restored afterwards.
				for (String jsonKey : new String[] { RECENT_SEARCHES, RECENT_ITEMS, RECENT_CONTENTS, RECENT_TEAMSPACES, OAUTH_TOKENS }) {
					Object original = properties.get(jsonKey);
					if (original != null) {
						originals.put(jsonKey, original);
					}
					encodeJSONProperty(jsonKey);
				}
			}
			try {
				super.save();
			}
			finally {
				for (Map.Entry<Object, Object> entry : originals.entrySet()) {
					properties.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}
	
	private void encodeJSONProperty(String propertyName) {
		String json = (String)properties.get(propertyName);
		if (json != null && !json.isEmpty()) {
			try {
				JSONArray jsonArray = (JSONArray)JSON.parse(json);
				Iterator<JSONObject> i = jsonArray.iterator();
				while (i.hasNext()) {
					JSONObject jsonObj = i.next();
					for (Object key : jsonObj.keySet()) { 
						Object value = jsonObj.get(key);
						if (value != null && value instanceof String) {
							// A put on a key already present replaces its value without adding a
							// key, so the keySet iteration is not disturbed. For example, a\b
							// becomes a\\b.
							jsonObj.put(key, ((String)value).replace("\\", "\\\\")); 
						}
					}
				}	
				// The encoded text replaces the property in memory for the superclass save; save
				// restores the original value afterwards.
				properties.put(propertyName, jsonArray.serialize());
			}
			catch (Exception e) {
				// On failure the property is left as it was and the save still proceeds.
				Logger.logError(UserConfig.class, "encodeJSONProperty", "Unable to encode " + propertyName, e);
			}
		}
	}
}
