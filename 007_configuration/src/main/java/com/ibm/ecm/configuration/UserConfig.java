/*
 * Stores a user's favorites and recent searches in this object's properties. Favorites are kept as
 * a list of ids and turned into FavoriteConfig objects through getMap. Recent searches are kept as
 * one JSON array string: getRecentSearchList parses it into detached RecentSearchConfig objects,
 * addRecentSearch rewrites it with duplicates dropped and a size cap applied, and
 * removeValuesFromList filters its entries by template or version series id. If the stored value
 * is not a bracketed array, it is read as a list of recent search ids, and those entries and the
 * property are deleted.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;

/**
 * Configuration object for the user information.
 * 
 */
public class UserConfig extends ConfigurationObject
{

	private static final String FAVORITES 		= "favorites";
	private static final String RECENT_SEARCHES = "recentSearches";
	
	/**
	 * Checked by isFavorteMax; nothing in this class blocks adding past it.
	 */
	public static final int FAVORITE_CAP = 100;
	/**
	 * Enforced by addRecentSearch, which keeps at most this many entries including the new one.
	 */
	public static final int RECENT_SEARCH_CAP = 10;
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getObjectType()
	 */
	@Override
	public String getObjectType()
	{
		return "user";
	}
	
	/**
	 * Constructor
	 * @param configuration
	 * @param idPrefix
	 */
	public UserConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix,id);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getDataType()
	 */
	@Override
	protected Class getDataType(String key)
	{
		// Recent searches stay String because they are stored as serialized JSON text, not as an
		// id list.
		if (key.equals(FAVORITES))
		{
			return String[].class;
		}
		
		return String.class;
	}
	
	@Override
	public Collection getList(String type, String appName, HttpServletRequest request)
	{
		// A null type skips both checks and goes to the superclass.
		if (type != null)
		{
			if     (type.equals(FAVORITES))       return getFavoriteList();
			else if(type.equals(RECENT_SEARCHES)) return getRecentSearchList();
		}
		
		return super.getList(type, appName, request);
	}	
	
	/**
	 * Get the favorites id array
	 * @return the favorites id array
	 */
	public String[] getFavoritesId() {
		return stringToArray(properties.getProperty(FAVORITES));
	}
	
	/**
	 * Set the favorites id array
	 * @param favorites the favorites id array
	 */
	public void setFavoritesId(String[] favorites) {
		properties.setProperty(FAVORITES, arrayToString(favorites));
	}
	
	/**
	 * Gets the favorites as a list.
	 * @return the favorite configs
	 */
	@SuppressWarnings("unchecked")
	public Collection<FavoriteConfig> getFavoriteList()
	{
		return getFavoritesMap().values();
	}
	
	public boolean isFavorteMax(){
		// Builds the whole favorites map on each call just to count it.
		return getFavoriteList().size() >= FAVORITE_CAP;
	}
	
	/**
	 * Gets the favorites as a map.
	 * @return the favorite configs
	 */
	public Map<String, FavoriteConfig> getFavoritesMap()
	{
		return getMap(FavoriteConfig.class, getIdPrefix(), getFavoritesId(), true);
	}
	
	public boolean isRecentSearchMax(){
		Collection<RecentSearchConfig> recentSearches = getRecentSearchList();
		// A null list, meaning no property or a parse failure, never counts as full.
		return recentSearches != null && recentSearches.size() >= RECENT_SEARCH_CAP;
	}
	
	@SuppressWarnings("unchecked")
	public Collection<RecentSearchConfig> getRecentSearchList()
	{
		Collection<RecentSearchConfig> recentSearches = null;
		
		String value = properties.getProperty(RECENT_SEARCHES);
		
		if(value != null)
		{
			// Only a value starting with '[' and ending with ']' is parsed as JSON.
			if (value.charAt(0) == '[' && value.charAt(value.length()-1) == ']')
			{
				JSONArray jsonArray;
				try 
				{
					jsonArray = (JSONArray)JSON.parse(value);
				}
				catch (Exception e)
				{
					Logger.logError(UserConfig.class, "getRecentSearchList", "Unable to parse recent searches", e);
					// Returning null here makes addRecentSearch start a fresh array, so unparsable
					// stored entries are dropped on the next add.
					return null;
				}
				
				Iterator<JSONObject> i = jsonArray.iterator();
				recentSearches = new LinkedList<RecentSearchConfig>();
				while(i.hasNext())
				{
					// Each entry gets a null id and lives only inside the JSON property, not as
					// its own stored config.
					RecentSearchConfig recentSearchConfig = new RecentSearchConfig(getConfigurationObject(), getIdPrefix(), null);
					recentSearchConfig.setValues(i.next());
					recentSearches.add(recentSearchConfig);
				}
			}
			else
			{
				// Value holds a list of recent search ids: delete those entries and the property
				try
				{
					String[] idArray = stringToArray(value);
					for (String id : idArray)
					{
						RecentSearchConfig config = Config.getConfiguration(RecentSearchConfig.class, getIdPrefix(), id);
						config.delete();
						Config.removeConfigurationFromCache(config);
					}
					// Once the property is removed and saved, later calls see null; this call also
					// returns null.
					properties.remove(RECENT_SEARCHES);
					save();
				}
				catch (Exception e) 
				{
					// failures during cleanup are ignored
				}
			}
		}
		return recentSearches;
	}
	
	public void addRecentSearch(RecentSearchConfig recentSearchConfig) throws IOException
	{
		JSONArray jsonArray = new JSONArray();
		
		Collection<RecentSearchConfig> recentSearches = getRecentSearchList();
		if(recentSearches != null)
		{
			Iterator<RecentSearchConfig> i = recentSearches.iterator();
			while(i.hasNext())
			{
				RecentSearchConfig currRecentSearchConfig = i.next();
				
				// Skipping an equal entry moves a repeated search to the end instead of storing it
				// twice.
				if(recentSearchConfig.equals(currRecentSearchConfig)) 
				{
					continue;
				}
				
				jsonArray.add(currRecentSearchConfig.toJSON());
				// Dropping the oldest entry on reaching the cap leaves at most 9 old entries after
				// the loop; with 12 stored, the last 9 remain and the new one makes 10, newest
				// last.
				if(jsonArray.size() == RECENT_SEARCH_CAP) jsonArray.remove(0);
			}
		}
		
		jsonArray.add(recentSearchConfig.toJSON());
		
		setProperty(RECENT_SEARCHES, jsonArray.serialize());
		
	}
	
	@Override
	public void removeValuesFromList(String key, List<String> deleteValues, Properties props)
	{
		if (key.equals(RECENT_SEARCHES)) 
		{
			JSONArray jsonArray;
			try 
			{
				jsonArray = (JSONArray)JSON.parse(props.getProperty(key));
			}
			catch (Exception e)
			{
				Logger.logError(UserConfig.class, "removeValuesFromList", "Unable to parse recent searches", e);
				return;
			}
			
			boolean removed = false;
			for(int i=0; i<jsonArray.size(); i++)
			{
				JSONObject search = (JSONObject)jsonArray.get(i);
				String templateId = (String)search.get("templateId");
				String vsId = (String)search.get("vsId");
				
				// The vsId is tested only when present; a templateId match alone is enough to
				// remove the entry.
				if(isInList(deleteValues, templateId) || (vsId != null && isInList(deleteValues, vsId)))
				{
					jsonArray.remove(i);
					// Stepping back keeps the element that shifted into index i from being
					// skipped.
					i--;
					removed = true;
				}
			}
			
			// The property is rewritten only when an entry was removed.
			if(removed)
			{
				try 
				{
					props.setProperty(key, jsonArray.serialize());
				}
				catch (Exception e)
				{
					Logger.logError(UserConfig.class, "removeValuesFromList", "Unable to serialize recent searches", e);
				}
			}
		} 
		else
		{
			super.removeValuesFromList(key, deleteValues, props);
		}
	}
	
}
