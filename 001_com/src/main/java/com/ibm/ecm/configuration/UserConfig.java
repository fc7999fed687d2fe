/*
 * Holds one user's stored preferences in a property set and turns them into typed config objects.
 * Favorites and sync items are stored as lists of ids, which are resolved through the parent's
 * getMap into separate FavoriteConfig and SyncItemConfig objects. Recent searches, recent items,
 * recent teamspaces and OAuth tokens are stored inline as serialized JSON arrays, and each getter
 * parses them into fresh, detached config objects on every call. Each add or remove method reads
 * the current list, builds a new array and writes the whole of it back through setProperty. save
 * escapes backslashes in the JSON-valued properties before handing over to the parent's save.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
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
 * Manages the properties of user specific configuration.
 */
public class UserConfig extends ConfigurationObject implements Serializable
{
	private static final long serialVersionUID = 2402828816407323630L;

	/**
	 * Property keys under which each list is stored; the same strings serve as the type names that
	 * getList and removeValuesFromList accept.
	 */
	private static final String FAVORITES = "favorites"; //$NON-NLS-1$
	private static final String SYNC_ITEMS = "syncItems"; //$NON-NLS-1$
	private static final String RECENT_SEARCHES = "recentSearches"; //$NON-NLS-1$
	private static final String RECENT_ITEMS = "recentItems"; //$NON-NLS-1$
	private static final String RECENT_TEAMSPACES = "recentTeamspaces"; //$NON-NLS-1$
	private static final String OAUTH_TOKENS = "oauthTokens"; //$NON-NLS-1$
	
    /**
     * In this class FAVORITE_CAP and SYNC_ITEM_CAP are only reported by isFavorteMax and
     * isSyncItemMax, whereas the three recent caps are enforced inside the add methods, which drop
     * the oldest entries.
     */
    public static final int FAVORITE_CAP = 100;  // maximum number of favorites we're allowed to have
    public static final int SYNC_ITEM_CAP = 200;  // maximum number of sync items we're allowed to have
    public static final int RECENT_SEARCH_CAP = 10; // maximum number of recent searches we're allowed to have
    public static final int RECENT_TEAMSPACE_CAP = 10; // maximum number of recent teamspaces we're allowed to have
    public static final int RECENT_ITEM_CAP = 20; // maximum number of recent items we're allowed to have

    /**
     * @return the type of this configuration
     */
    public String getObjectType()
    {
    	return "user"; //$NON-NLS-1$
    }

    /**
     * Initialises this configuration object.
     * 
     * @param id
     *            the name of the configuration
     */
    public UserConfig(Configuration configuration, String idPrefix, String id)
    {
    	super(configuration, idPrefix, id);
    }

	/**
	 * Only the favorites and sync item keys hold id lists and are typed as string arrays; every
	 * other key, including the JSON-valued ones, is treated as a plain string.
	 */
	protected Class getDataType (String key)
	{
		Class type = String.class;
		if (key.equals (FAVORITES) || key.equals (SYNC_ITEMS))
		{
			type = String[].class;
		}
		return type;
	}

	/**
	 * Returns a collection object.
	 * 
	 * @param type (Favorites | RecentSearches | RecentItems | RecentTeamspaces)
	 * @param appName Application Name
	 * @param request HTTP Servlet Request
	 * @return a collection of type Map or Collection
	 */
    public Collection getList(String type, String appName, HttpServletRequest request) {
    	// Dispatches on the property key names; a null or unrecognised type falls through to the
    	// parent's getList. The recent getters may return null, which is passed back unchanged.
    	if (type != null) {
    		if (type.equals(FAVORITES)) {
    			return getFavoriteList();
    		} else if (type.equals(SYNC_ITEMS)) {
    			return getSyncItemList();
    		} else if (type.equals(RECENT_SEARCHES)) {
    			return getRecentSearchList();
    		} else if (type.equals(RECENT_ITEMS)) {
    			return getRecentItemList();
    		} else if (type.equals(RECENT_TEAMSPACES)) {
    			return getRecentTeamspaceList();
    		} else if (type.equals(OAUTH_TOKENS)) {
    			return getOAuthTokenList();
    		}
    	}
    	return super.getList(type, appName, request);
    }
    
    /**
     * Returns the values view of a freshly built HashMap, so it is never null and its order
     * follows hash iteration rather than the stored order.
     */
    public Collection<OAuthTokenConfig> getOAuthTokenList()
    {
    	return getOAuthTokenMap().values();
    }
    
    /**
     * Parses the oauthTokens JSON array on each call and keys each token by its client id; when
     * two entries share a client id, the later one replaces the earlier. A parse failure is logged
     * and, like a missing property, leaves the map empty.
     */
    public Map<String, OAuthTokenConfig> getOAuthTokenMap()
    {
    	Collection<OAuthTokenConfig> oauthTokens = null;
    	String value = properties.getProperty(OAUTH_TOKENS);
    	// Always return a valid map, the token map may be empty
    	Map<String, OAuthTokenConfig> oauthTokenMap = new HashMap<String, OAuthTokenConfig>();
    	if (value != null)
    	{
        	JSONArray jsonArray = null;
        	try
        	{
        		jsonArray = (JSONArray)JSON.parse(value);
        	}
        	catch (Exception e)
        	{
        		Logger.logError(UserConfig.class, "getRecentSearchList", "Unable to parse recent searches", e); //$NON-NLS-1$ //$NON-NLS-2$
        	}
        	if (jsonArray != null)
        	{
	        	for (Iterator<JSONObject> i=jsonArray.iterator(); i.hasNext();)
	        	{
	            	// Each entry becomes a config with a null id that only holds the values copied
	            	// from its JSON object.
	            	OAuthTokenConfig oauthTokenConfig = new OAuthTokenConfig(getConfigurationObject(), getIdPrefix(), null);
	        		oauthTokenConfig.setValues(i.next());
	        		oauthTokenMap.put(oauthTokenConfig.getClientId(), oauthTokenConfig);
	        	}
        	}
    	}
    	return oauthTokenMap;
    }
    
    /**
     * Looks the client id up in a freshly parsed token map, so the result is null when no token is
     * stored for that id; entry and exit are logged.
     */
    public OAuthTokenConfig getOAuthTokenConfig(String clientId)
    {
    	final String methodName = "getOAuthTokenConfig"; //$NON-NLS-1$
    	AdminLogger.logEntry(this, methodName, clientId);
    	Map<String, OAuthTokenConfig> tokenMap = getOAuthTokenMap();
    	OAuthTokenConfig returnValue = tokenMap.get(clientId);
    	AdminLogger.logExit(this, methodName, returnValue != null ? returnValue.toString() : "null");
    	return returnValue;
    }
    
    /**
     * Adds or replaces a token: stored entries that OAuthTokenConfig.equals reports as equal to
     * the new one are dropped, and the new token is appended last.
     */
    public void putOAuthToken(String clientId, String refreshToken, String userDisplayName) throws IOException
    {
    	JSONArray jsonArray = new JSONArray();
    	Collection<OAuthTokenConfig> oauthTokens = getOAuthTokenList();
    	OAuthTokenConfig oauthTokenConfig = new OAuthTokenConfig(getConfigurationObject(), getIdPrefix(), null);
    	oauthTokenConfig.setClientId(clientId);
    	oauthTokenConfig.setRefreshToken(refreshToken);
    	// A null or empty display name leaves the field unset instead of storing an empty string.
    	if (userDisplayName != null && userDisplayName.length() > 0)
    	{
    		oauthTokenConfig.setUserDisplayName(userDisplayName);
    	}
    	
    	if (oauthTokens != null)
    	{
    		for (OAuthTokenConfig currOAuthTokenConfig : oauthTokens)
    		{
    			if(oauthTokenConfig.equals(currOAuthTokenConfig) == true)
    			{
    				continue;
    			}
    			else
    			{
    				jsonArray.add(currOAuthTokenConfig.toJSON());
    			}
    		}
    	}
    	
    	jsonArray.add(oauthTokenConfig.toJSON());
    	// The whole array is serialized and written as one property, replacing the previous value.
    	setProperty(OAUTH_TOKENS, jsonArray.serialize());
    }
    
    /**
     * Removes the OAuth token with the specified client ID
     * returns true if such a token exists and false otherwise.
     * 
     * @param clientId the client Id
     * @return whether token was removed
     */
    public boolean removeOAuthToken(String clientId) throws IOException
    {
    	JSONArray jsonArray = new JSONArray();
    	Collection<OAuthTokenConfig> oauthTokens = getOAuthTokenList();
    	boolean found = false;
    	if (oauthTokens != null)
    	{
    		for (OAuthTokenConfig oauthTokenConfig : oauthTokens)
    		{
    			String currentClientId = oauthTokenConfig.getClientId();
    			// Every entry whose client id matches is dropped, so duplicates go together; a
    			// null clientId matches nothing and the list is rewritten unchanged.
    			if (currentClientId != null && currentClientId.equals(clientId))
    			{
    				found = true;
    			}
    			else
    			{
    				jsonArray.add(oauthTokenConfig.toJSON());
    			}
    		}
    	}
    	// the property is written even if no token was removed
    	setProperty(OAUTH_TOKENS, jsonArray.serialize());
    	return found;
    }

	/**
	 * Returns the collection of sync items 
	 * @return
	 */
	public Collection<SyncItemConfig> getSyncItemList () {
		// Copies the map values into a new list, so callers can change the list without touching
		// the map.
		return new ArrayList<SyncItemConfig>(getSyncItemMap().values());
	}

	/**
	 * Returns a map of ID to sync item.
	 * 
	 * @return a map of sync item ID to config
	 */
	public Map<String, SyncItemConfig> getSyncItemIdMap() {
		// Indexes each non-empty sync item under both its trimmed item id and its trimmed version
		// series id, so one item can appear under two keys. Blank ids are skipped, a later item
		// overwrites an earlier one with the same key, and the result is null, not an empty map,
		// when there are no sync items.
		Collection<SyncItemConfig> syncItems = getSyncItemList();
		Map<String, SyncItemConfig> syncItemIdMap = null;
		
		if (syncItems != null && !syncItems.isEmpty()) {
			syncItemIdMap = new HashMap<String, SyncItemConfig>(syncItems.size());
			for (SyncItemConfig syncItem : syncItems) {
				if (!syncItem.isEmpty()) {
					String itemId = syncItem.getItemId();
					if (itemId != null) {
						itemId  = itemId.trim();
						if (!itemId.isEmpty()) {
							syncItemIdMap.put(itemId, syncItem);
						}
					}
					String vsId = syncItem.getVersionSerieId();
					if (vsId != null) {
						vsId  = vsId.trim();
						if (!vsId.isEmpty()) {
							syncItemIdMap.put(vsId, syncItem);
						}
					}
				}
			}
		}
		
		return syncItemIdMap;
	}

	/**
	 * Initializes the sync item list with the sync-enabled favorites.
	 * 
	 * @return the collection of favorites that had been sync-enabled
	 */
	public Collection<SyncItemConfig> initSyncItemListFromFavorites() throws ConfigurationException, MissingValueException {
		// Migrates each sync-enabled favorite into its own sync item: the sync item is filled and
		// saved, the favorite's sync fields are reset and saved, and the new id is appended to
		// this user's syncItems list and saved. Saving happens per favorite, so a failure midway
		// leaves the earlier favorites already migrated. The result is empty when no favorite is
		// sync-enabled.
		Collection<SyncItemConfig> syncItems = new Vector<SyncItemConfig>();

		Collection<FavoriteConfig> favoriteList = getFavoriteList();
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(getTenantId());

		for (FavoriteConfig favorite : favoriteList) {
			if (favorite.getSyncEnabled()) {
				String prefix = favorite.getIdPrefix();
				// The sync item id is derived from the favorite's object id and looked up under
				// the favorite's own id prefix.
				String id = SyncItemConfig.createSyncItemIdFromFavoriteId(favorite.getObjectId());

				SyncItemConfig syncItemConfig = configInterface.getSyncItemConfig(prefix, id);

				// Copy the favorite into a sync item, save it and remove the
				// sync item from the cache, so that changes are picked up the
				// next time it is accessed.

				syncItemConfig.copyFromFavorite(favorite);
				syncItemConfig.save();
				configInterface.removeConfigurationFromCache(syncItemConfig);

				// Update the favorite and remove it from the cache also
				favorite.setSyncEnabled(false);
				// Zero and an empty string clear the favorite's sync id, device list and
				// repository id along with the enabled flag.
				favorite.setSyncId(0L);
				favorite.setSyncDevices("");
				favorite.setSyncRepositoryId(0L);
				favorite.save();
				configInterface.removeConfigurationFromCache(favorite);

				// Update the user id
				addValueToList(SYNC_ITEMS, id);
				save();
				configInterface.removeConfigurationFromCache(this);
				
				syncItems.add(syncItemConfig);
			}
		}

		return syncItems;
	}

	/**
	 * Returns a map of the sync items.
	 * 
	 * @return a map ID to sync item
	 */
	public Map<String, SyncItemConfig> getSyncItemMap () {
		// Resolves the stored id list into SyncItemConfig objects through the parent's getMap,
		// using this user's id prefix.
		Map<String, SyncItemConfig> syncItemMap = getMap(SyncItemConfig.class, getIdPrefix(), getSyncItemId(), true);
		return syncItemMap;
	}
	
	/**
	 * Returns the sync item ID 
	 * @return
	 */
	public String[] getSyncItemId () 
	{
		// Splits the stored syncItems string into ids with the parent's stringToArray;
		// setSyncItemId writes the joined form straight into the properties.
		return stringToArray (properties.getProperty(SYNC_ITEMS));
	}

	public void setSyncItemId (String[] syncItems)
	{
		properties.setProperty(SYNC_ITEMS, arrayToString (syncItems));
	}

    /**
     * Check if SYNCITEM_CAP is exceeded
     */
    public boolean isSyncItemMax() {
        // Uses >=, so the check is already true at exactly 200 items, meaning there is no room for
        // another.
        if (getSyncItemList().size() >= SYNC_ITEM_CAP) {
            return true;
        }
        return false;

    }

	public String[] getFavoritesId() 
	{
		// Same storage scheme as the sync item ids, under the favorites key.
		return stringToArray (properties.getProperty(FAVORITES));
	}

	public void setFavoritesId (String[] favorites)
	{
		properties.setProperty(FAVORITES, arrayToString (favorites));
	}
	
    /**
     * Returns the collection of FavoriteConfig Objects 
     * @return
     */
    public Collection<FavoriteConfig> getFavoriteList () {
        return getFavoritesMap ().values ();
    }
    
    /**
     * Return a map of the Favorte Objects that's keyed by Item ID and
     * Version Series ID 
     */
    public Map<String, FavoriteConfig> getFavoritesIdMap () {
        // Same indexing as getSyncItemIdMap: each non-empty favorite under its trimmed item id and
        // its trimmed version series id, with null returned when there are no favorites.
        Collection<FavoriteConfig> favorites = getFavoriteList ();
        HashMap<String, FavoriteConfig> favoritesIdMap = null;
        
        if (favorites != null && !favorites.isEmpty()) {
            favoritesIdMap = new HashMap<String, FavoriteConfig> (favorites.size ());
            
            for (FavoriteConfig favorite : favorites) {
                if (!favorite.isEmpty ()) {
                    String itemId = favorite.getItemId ();
                    
                    if (itemId != null) {
                        itemId = itemId.trim ();
                        if (!itemId.isEmpty ()) {
                            favoritesIdMap.put (itemId, favorite);
                        }
                    }
                    
                    String vsId = favorite.getVersionSerieId ();
                    
                    if (vsId != null) {
                        vsId = vsId.trim ();
                        if (!vsId.isEmpty ()) {
                            favoritesIdMap.put (vsId, favorite);
                        }
                    }
                }
            }
        }
        return favoritesIdMap;
    }
    
    /**
     * Check if FAVORITE_CAP is exceeded
     */
    public boolean isFavorteMax () {
        // True at exactly 100 favorites, not only above that.
        if (getFavoriteList ().size () >= FAVORITE_CAP) {
            return true;
        }
        return false;
    }
	
    /**
     * Returns a map of favorites.
     * 
     * @return a map ID to favorite
     */
    public Map<String, FavoriteConfig> getFavoritesMap () {
        // Resolves the favorite id list into FavoriteConfig objects through the parent's getMap,
        // using this user's id prefix.
        return getMap (FavoriteConfig.class, getIdPrefix (), getFavoritesId (), true);
    }

    /**
     * Check if the RECENT_SEARCH_CAP is exceeded
     */
    public boolean isRecentSearchMax() {
        Collection<RecentSearchConfig> recentSearches = getRecentSearchList();
        // A null list, from a missing, legacy or unparseable property, counts as not full.
        if (recentSearches != null && recentSearches.size() >= RECENT_SEARCH_CAP) {
            return true;
        }
        return false;

    }

    public Collection<RecentSearchConfig> getRecentSearchList() {
    	// older versions stored recent searches as array of ids
    	// if it looks like the recent searches are stored in JSON, then 
    	// parse it as such...
    	Collection<RecentSearchConfig> recentSearches = null;
    	String value = properties.getProperty(RECENT_SEARCHES);
    	if (value != null)
    	{
        	// A value that both starts with '[' and ends with ']' is parsed as JSON; anything else
        	// is taken as a legacy id list. A parse failure is logged and returns null.
        	if (value.charAt(0) == '[' && value.charAt(value.length()-1) == ']')
        	{
	        	JSONArray jsonArray;
	        	try
	        	{
	        		jsonArray = (JSONArray)JSON.parse(value);
	        	}
	        	catch (Exception e)
	        	{
	        		Logger.logError(UserConfig.class, "getRecentSearchList", "Unable to parse recent searches", e); //$NON-NLS-1$ //$NON-NLS-2$
	        		return null;
	        	}
	        	recentSearches = new LinkedList<RecentSearchConfig>();
	        	// Entries keep their stored order, oldest first, because the add methods append
	        	// the newest at the end.
	        	for (Iterator<JSONObject> i=jsonArray.iterator(); i.hasNext();)
	        	{
	            	RecentSearchConfig recentSearchConfig = new RecentSearchConfig(getConfigurationObject(), getIdPrefix(), null);
	        		recentSearchConfig.setValues(i.next());
	        		recentSearches.add(recentSearchConfig);
	        	}
        	}
        	else
        	{
        		// delete old recent searches...
        		try
        		{
                	// Legacy path: each listed RecentSearchConfig is deleted and evicted from the
                	// cache, then the property is removed and this config saved, so the next call
                	// finds no value. Any exception stops the cleanup without notice; in both
                	// cases this call returns null.
                	ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(getTenantId());
                	String[] idArray = stringToArray(value);
                	for (String id : idArray)
                	{
                		RecentSearchConfig config = configInterface.getConfiguration(RecentSearchConfig.class, getIdPrefix(), id);
                		config.delete();
                		configInterface.removeConfigurationFromCache(config);
                	}
                	properties.remove(RECENT_SEARCHES);
                	save();
        		}
        		catch (Exception e)
        		{
        			// ignore
        		}
        	}
    	}
    	// Null when the property is absent, was in the legacy form, or failed to parse; callers
    	// must check before iterating.
    	return recentSearches;
    }
    
    /**
     * Rebuilds the list with the new search moved to the end: an existing entry equal to it is
     * dropped, and whenever the kept entries reach RECENT_SEARCH_CAP the oldest is removed, so at
     * most 10 remain once the new search is appended.
     */
    public void addRecentSearch(RecentSearchConfig recentSearchConfig) throws IOException
    {
    	JSONArray jsonArray = new JSONArray();
    	RecentSearchConfig currRecentSearchConfig = null;
    	Collection<RecentSearchConfig> recentSearches = getRecentSearchList();
    	if (recentSearches != null)
    	{
    		for (Iterator<RecentSearchConfig> i=recentSearches.iterator(); i.hasNext();)
        	{
    			currRecentSearchConfig = i.next();
    			
    			if(recentSearchConfig.equals(currRecentSearchConfig) == true)
    			{
    				continue;
    			}
    			else
    			{
    				jsonArray.add(currRecentSearchConfig.toJSON());
    				if (jsonArray.size() == RECENT_SEARCH_CAP)
    				{
    					jsonArray.remove(0);
    				}
    			}
        	}
    	}
    	
    	jsonArray.add(recentSearchConfig.toJSON());
    	setProperty(RECENT_SEARCHES, jsonArray.serialize());
    }
    
    /**
     * Parses the JSON array into detached RecentItemConfig objects in stored order; returns null
     * when the property is absent, or logs and returns null when it cannot be parsed.
     */
    public Collection<RecentItemConfig> getRecentItemList() {
    	Collection<RecentItemConfig> recentItems = null;
    	String value = properties.getProperty(RECENT_ITEMS);
    	
    	if (value != null)
    	{
        	JSONArray jsonArray;
        	try
        	{
        		jsonArray = (JSONArray)JSON.parse(value);
        	}
        	catch (Exception e)
        	{
        		Logger.logError(UserConfig.class, "getRecentItemList", "Unable to parse recent items", e); //$NON-NLS-1$ //$NON-NLS-2$
        		return null;
        	}
        	recentItems = new LinkedList<RecentItemConfig>();
        	for (Iterator<JSONObject> i=jsonArray.iterator(); i.hasNext();)
        	{
            	RecentItemConfig recentItemConfig = new RecentItemConfig(getConfigurationObject(), getIdPrefix(), null);
        		recentItemConfig.setValues(i.next());
        		recentItems.add(recentItemConfig);
        	}
    	}
    	return recentItems;
    }
    
    /**
     * Same move-to-end and trimming scheme as addRecentSearch with RECENT_ITEM_CAP of 20; an item
     * equal to a stored entry replaces it at the end, so opening it again makes it the newest.
     */
    public void addRecentItem(RecentItemConfig recentItemConfig) throws IOException
    {
    	JSONArray jsonArray = new JSONArray();
    	RecentItemConfig currRecentItemConfig = null;
    	Collection<RecentItemConfig> recentItems = getRecentItemList();
    	if (recentItems != null)
    	{
    		for (Iterator<RecentItemConfig> i=recentItems.iterator(); i.hasNext();)
        	{
    			currRecentItemConfig = i.next();
    			
    			if(recentItemConfig.equals(currRecentItemConfig) == true)
    			{
    				continue;
    			}
    			else
    			{
    				jsonArray.add(currRecentItemConfig.toJSON());
    				if (jsonArray.size() == RECENT_ITEM_CAP)
    				{
    					jsonArray.remove(0);
					}
    			}
        	}
    	}
    	
    	jsonArray.add(recentItemConfig.toJSON());
    	setProperty(RECENT_ITEMS, jsonArray.serialize());
    }
    
    /**
     * Parses the JSON array into detached RecentTeamspaceConfig objects in stored order; null when
     * the property is absent or cannot be parsed.
     */
    public Collection<RecentTeamspaceConfig> getRecentTeamspaceList() {
    	Collection<RecentTeamspaceConfig> recentTeamspace = null;
    	String value = properties.getProperty(RECENT_TEAMSPACES);

    	if (value != null)
    	{
        	JSONArray jsonArray;
        	try
        	{
        		jsonArray = (JSONArray)JSON.parse(value);
        	}
        	catch (Exception e)
        	{
        		Logger.logError(UserConfig.class, "getRecentTeamspaceList", "Unable to parse recent teamspaces", e); //$NON-NLS-1$ //$NON-NLS-2$
        		return null;
        	}
        	recentTeamspace = new LinkedList<RecentTeamspaceConfig>();
        	for (Iterator<JSONObject> i=jsonArray.iterator(); i.hasNext();)
        	{
            	RecentTeamspaceConfig recentTeamspaceConfig = new RecentTeamspaceConfig(getConfigurationObject(), getIdPrefix(), null);
        		recentTeamspaceConfig.setValues(i.next());
        		recentTeamspace.add(recentTeamspaceConfig);
        	}
    	}
    	return recentTeamspace;
    }
    
    /**
     * Same move-to-end and trimming scheme as addRecentSearch, limited to RECENT_TEAMSPACE_CAP of
     * 10 entries.
     */
    public void addRecentTeamspace(RecentTeamspaceConfig recentTeamspaceConfig) throws IOException
    {
    	JSONArray jsonArray = new JSONArray();
    	RecentTeamspaceConfig currRecentTeamspaceConfig = null;
    	Collection<RecentTeamspaceConfig> recentTeamspaces = getRecentTeamspaceList();
    	if (recentTeamspaces != null)
    	{
    		for (Iterator<RecentTeamspaceConfig> i=recentTeamspaces.iterator(); i.hasNext();)
        	{
    			currRecentTeamspaceConfig = i.next();
    			
    			if(recentTeamspaceConfig.equals(currRecentTeamspaceConfig) == true)
    			{
    				continue;
    			}
    			else
    			{
    				jsonArray.add(currRecentTeamspaceConfig.toJSON());
    				if (jsonArray.size() == RECENT_TEAMSPACE_CAP)
    				{
    					jsonArray.remove(0);
					}
    			}
        	}
    	}
    	
    	jsonArray.add(recentTeamspaceConfig.toJSON());
    	setProperty(RECENT_TEAMSPACES, jsonArray.serialize());
    }
    
    public void removeValuesFromList (String key, List<String> deleteValues, Properties props) 
    {
    	// For the three recent keys, edits the JSON array held in props rather than this object's
    	// own properties; every other key is handled by the parent. An entry is removed when its
    	// id field or its vsId is in deleteValues.
    	if (key.equals(RECENT_SEARCHES) || key.equals(RECENT_ITEMS) || key.equals(RECENT_TEAMSPACES))
    	{
        	JSONArray jsonArray;
        	boolean removed = false;
        	try
        	{
        		jsonArray = (JSONArray)JSON.parse(props.getProperty(key));
        	}
        	catch (Exception e)
        	{
        		// A parse failure returns with props untouched.
        		if	(key.equals(RECENT_TEAMSPACES))
        			Logger.logError(UserConfig.class, "removeValuesFromList", "Unable to parse recent objects.", e); //$NON-NLS-1$ //$NON-NLS-2$
        		return;
        	}
        	for (int i=0; i<jsonArray.size(); i++) {
        		JSONObject jsonObj = (JSONObject)jsonArray.get(i);
        		String id = null;
        		// The id field depends on the list: templateId for searches, teamspaceId for
        		// teamspaces and itemId for recent items.
        		if (key.equals(RECENT_SEARCHES)) {
        			id = (String)jsonObj.get("templateId");
        		} else if (key.equals(RECENT_TEAMSPACES)) {
        			id = (String)jsonObj.get("teamspaceId");
                } else
        			id = (String)jsonObj.get("itemId");
        		String vsId = (String)jsonObj.get("vsId");
        		if (isInList (deleteValues, id) || (vsId != null && isInList (deleteValues, vsId)))  {
        			jsonArray.remove(i);
        			// Stepping i back re-checks the index that now holds the next entry; without
        			// it, the second of two adjacent matches would be skipped.
        			i--;
        			removed = true;
        		}
        	}
        	// props is rewritten only when at least one entry was removed.
        	if (removed) {
            	try
            	{
            		props.setProperty(key, jsonArray.serialize());
            	}
            	catch (Exception e)
            	{
            		Logger.logError(UserConfig.class, "removeValuesFromList", "Unable to serialize recent objects.", e); //$NON-NLS-1$ //$NON-NLS-2$
            	}
            }
    	} else
    		super.removeValuesFromList(key, deleteValues, props);
    }
    
    /**
     * Save the configuration file.
     */
    public void save() throws ConfigurationException
    {
    	// Avoid attempting to save empty files with only the default generated timestamp entry
    	if (!cloned) {
    		// JSONArrays use '\' character to escape other characters and needs to be escaped prior to persisting it to the config file.
    		if (properties.size() > 1)
    		{
	    		// Each JSON-valued property is escaped in place, so after save the in-memory
	    		// values also hold the escaped form.
	    		encodeJSONProperty(RECENT_SEARCHES);
	    		encodeJSONProperty(RECENT_ITEMS);
	    		encodeJSONProperty(RECENT_TEAMSPACES);
	    		encodeJSONProperty(OAUTH_TOKENS);
    		}
    		super.save();
    	}
    }

    /**
     * Doubles each backslash in every string value of every object in the array, for example a
     * value a\b becomes a\\b, then stores the serialized array back in the properties. Values that
     * are not strings are left alone, a missing or empty property is skipped, and a parse failure
     * is logged and leaves the property unchanged.
     */
    private void encodeJSONProperty(String propertyName)
    {
    	String json = (String)properties.get(propertyName);
   		if (json != null && !json.isEmpty())
   		{
   			try
   			{
   				JSONArray jsonArray = (JSONArray)JSON.parse(json);
   				for (Iterator<JSONObject> i=jsonArray.iterator(); i.hasNext();)
   				{
   					JSONObject jsonObj = i.next();
   					for (Iterator it = jsonObj.keySet().iterator(); it.hasNext();)
   					{
   						Object key = it.next();
   						Object value = jsonObj.get(key);
   						if (value != null && (value instanceof String))
   						{
   							jsonObj.put(key, ((String)value).replace("\\", "\\\\"));
   						}
   					}
   				}
   				properties.put(propertyName, jsonArray.serialize());
   			}
   			catch (Exception e)
   			{
   				Logger.logError(UserConfig.class, "encodeJSONProperty", "Unable to encode " + propertyName, e); //$NON-NLS-1$ //$NON-NLS-2$
   			}
   		}
    }

}
