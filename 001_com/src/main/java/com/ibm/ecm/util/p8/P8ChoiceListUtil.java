package com.ibm.ecm.util.p8;

import com.filenet.api.admin.Choice;
import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.collection.ChoiceListSet;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.ChoiceType;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.EngineObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.CustomChoiceList;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** 
 * Handles choice lists. 
 */
public class P8ChoiceListUtil extends Util
{

	// cache of choice lists
	private static Map<String, ChoiceList> choiceListCache = new HashMap<String, ChoiceList>();
	
	// list of choice list handlers for FileNet properties with hardcoded choice lists
	private static Map<String, CustomChoiceList> customChoiceLists = new HashMap<String, CustomChoiceList>();
	/**
	 * Hardcoded choices for system properties, keyed by property symbolic name. They are used only
	 * when addChoiceList finds no engine ChoiceList for the property.
	 */
	static
	{
		customChoiceLists.put("ComponentRelationshipType", new P8CompoundDocumentUtil.ComponentRelationshipTypeChoices());
		customChoiceLists.put("ComponentCascadeDelete", new P8CompoundDocumentUtil.ComponentCascadeDeleteChoices());
		customChoiceLists.put("ComponentPreventDelete", new P8CompoundDocumentUtil.ComponentPreventDeleteChoices());
		customChoiceLists.put("VersionBindType", new P8CompoundDocumentUtil.VersionBindTypeChoices());
	}

	
	/**
	 * Loads the choice lists cache for the specified property descriptions, if
	 * necessary. If all the choice lists are already in the cache, nothing
	 * occurs.
	 * 
	 * @param request
	 *            The request.
	 * @param propertyDescriptions
	 *            The property descriptions for the choice lists to be cached.
	 * @param objectStore
	 *            The object store.
	 */
	public static void loadChoiceLists(HttpServletRequest request, List<PropertyDescription> propertyDescriptions, ObjectStore objectStore)
	{
		final String METHODNAME = "loadChoiceLists";
		
		Logger.logEntry(P8ChoiceListUtil.class, METHODNAME, request);

		// get a list of all choice list ids used by the property descriptions
		List<String> ids = getChoiceListIds(propertyDescriptions);
		// Ids already handled earlier in this request are dropped, and the rest are recorded. A
		// page that calls this several times therefore checks each id at most once per request.
		ids = removeLoadedChoiceListIds(request, ids);
		
		if (ids.size() < 1)
		{
			return;
		}
		
		// remove values that are already in the cache
		List<String> retrieveIds = getUpdatedChoiceListIds(request, ids, objectStore);
		
		if (retrieveIds.size() > 0)
		{
			// load any choice list ids that are not in the cache
			loadChoiceList(request, retrieveIds, objectStore);
		}
		
		Logger.logExit(P8ChoiceListUtil.class, METHODNAME, request);
	}
	
	
	/**
	 * Removes the requested choice list ids from the list if they have already been requested during this request.
	 * 
	 * @param request The request.
	 * @param choiceListIds
	 *             The ids of the choice lists to load.
	 * @return The choice list ids that have not been requested yet.
	 */
	private static List<String> removeLoadedChoiceListIds(HttpServletRequest request, List<String> choiceListIds)
	{
		// remove choice list ids that have already been requested
		List<String> requestedIds = (List<String>)request.getAttribute("requestedChoiceListIds");
		// The "requestedChoiceListIds" attribute lives only for the current request, so the
		// bookkeeping starts empty on each new request.
		if (requestedIds == null)
		{
			requestedIds = new ArrayList<String>();
		}
		// Modifies the caller's list in place; the returned list is that same object.
		choiceListIds.removeAll(requestedIds);
		
		// record that we are loading the choice list ids (so we don't re-request them)
		requestedIds.addAll(choiceListIds);
		request.setAttribute("requestedChoiceListIds", requestedIds);
		
		return choiceListIds;
	}
	
	
	/**
	 * Checks if the requested choice list ids has already been requested by the client or not.
	 * 
	 * @param request The request.
	 * @param choiceListId
	 *             The id of the choice lists to check.
	 * @return boolean
	 *             True, if choiceListId has been requested by client during this request.
	 *             False, otherwise.
	 */
	private static boolean isLoadedChoiceListId(HttpServletRequest request, String choiceListId)
	{
		// look up the choice list ids that have already been requested
		List<String> requestedIds = (List<String>)request.getAttribute("requestedChoiceListIds");
		// No attribute means nothing has been requested yet in this request.
		if (requestedIds == null)
		{
			return false;
		}
		
		return requestedIds.contains(choiceListId);
	}
	
	
	/**
	 * @return The chioce list ids for the specified property descriptions.
	 */
	private static List<String> getChoiceListIds(List<PropertyDescription> propertyDescriptions)
	{
		// get set of choice list ids
		List<String> ids = new ArrayList<String>();
		if (propertyDescriptions != null)
		{
			for (PropertyDescription pd : propertyDescriptions)
			{
				String id = getChoiceListId(pd.getProperties());
				// Null, empty and duplicate ids are skipped; ids keep the order in which they
				// first appear.
				if (id != null && !id.isEmpty() && !ids.contains(id))
				{
					ids.add(id);
				}
			}
		}
		return ids;
	}
	
	
	/**
	 * Examines the last modified date for each choice list and returns the ids
	 * for those that have been updated.
	 * 
	 * @param request The request.
	 * @param choiceListIds
	 *            The ids to be checked.
	 * @param objectStore
	 *            The object store's ChoiceLists are checked.
	 * 
	 * @return The updated choice list ids. Empty if none have been updated.
	 */
	private static List<String> getUpdatedChoiceListIds(HttpServletRequest request, List<String> choiceListIds, ObjectStore objectStore)
	{
		final String METHODNAME = "getChoiceListIdsWithUpdatedValues";

		// A null or empty list is returned as is.
		if (choiceListIds == null || choiceListIds.size() < 1)
		{
			return choiceListIds;
		}
		
		List<String> retrieveIds = new ArrayList<String>(choiceListIds.size());
		
		// get a list of choice lists with the date last modified
		ChoiceListSet cls = objectStore.get_ChoiceLists();
		// Walks every choice list in the object store. An id that the store does not contain is
		// never added to retrieveIds.
		Iterator itr = cls.iterator();
		while (itr.hasNext())
		{
			// get choice list
			ChoiceList cl = (ChoiceList) itr.next();
			String id = cl.getObjectReference().getObjectIdentity();

			// if not in our choice list ids list, skip it
			if (!choiceListIds.contains(id))
			{
				continue;
			}
			
			// check if value is cached already
			Date expiration = cl.get_DateLastModified();
			// Passes the server's DateLastModified, so a cached entry older than the server copy
			// counts as missing.
			ChoiceList cache = getCachedChoiceList(id, objectStore, expiration);
			if (cache == null)
			{
				retrieveIds.add(id);
			}
		}
		
		String log = "objectStoreId: " + objectStore.get_Id() + ", choiceListIds: " + choiceListIds + ", retrieveIds: " + retrieveIds;
		Logger.logDebug(P8ChoiceListUtil.class, METHODNAME, request, log);
		
		return retrieveIds;
	}	
	
	
	/**
	 * Gets a choice list from the cache if it is found.
	 * 
	 * @param choiceListId
	 *            The choice list id to get from the cache.
	 * @param objectStore
	 *            The object store.
	 * @param expiration
	 *            The minimum acceptable date the value was put in the cache.
	 * 
	 * @return ChoiceList A cached choice list or null if it was not found in
	 *         the cache or was not updated since expiration.
	 */
	private static synchronized ChoiceList getCachedChoiceList(String choiceListId, ObjectStore objectStore, Date expiration)
	{
		// Keys have the form "objectStoreId-choiceListId", so the same id in two object stores is
		// cached separately. The cache is static and shared by all requests and users, and it is
		// only touched inside synchronized methods.
		ChoiceList cl = choiceListCache.get(objectStore.get_Id().toString() + "-" + choiceListId); //$NON-NLS-1$				
		// A null expiration accepts any cached entry. An entry counts as stale only when the
		// server date is strictly later, so equal dates keep it.
		if (cl != null && expiration != null && expiration.after(cl.get_DateLastModified()))
		{
			cl = null;
		}
		return cl;
	}
	
	
	/**
	 * Checks if the user has access to a choice list
	 * 
	 * @param request The request.
	 * @param choiceListId
	 *            The id of the choice list.
	 * @param objectStore
	 *            The object store.
	 * 
	 * @return True if the user has access to the choice list, false otherwise.
	 */
	private static boolean isAccessibleChoiceList(HttpServletRequest request, String choiceListId, ObjectStore objectStore)
	{
		// create list of accessible choice lists (once)
		List<String> accessibleIds = (List<String>)request.getAttribute("accessibleChoiceListIds");
		// The set of readable ids is computed once per request and stored on the request. Later
		// calls in the same request reuse it.
		if (accessibleIds == null)
		{
			accessibleIds = new ArrayList<String>();
			ChoiceListSet cls = objectStore.get_ChoiceLists();
			Iterator itr = cls.iterator();
			while (itr.hasNext())
			{
				// check for READ access to choice list
				ChoiceList cl = (ChoiceList) itr.next();
				// Tests the READ bit of the caller's allowed-access mask on the choice list.
				if ((cl.getAccessAllowed().intValue() & AccessRight.READ.getValue()) != 0)
				{
					accessibleIds.add(cl.getObjectReference().getObjectIdentity());
				}
			}
			request.setAttribute("accessibleChoiceListIds", accessibleIds);
		}
		
		return accessibleIds.contains(choiceListId);
	}
	

	/**
	 * Fetches and caches the specified choice lists.
	 * 
	 * @param request The request.
	 * @param choiceListIds
	 *            The choice list ids.
	 * @param objectStore
	 *            The object store.
	 */
	private static void loadChoiceList(HttpServletRequest request, List<String> choiceListIds, ObjectStore objectStore)
	{
		if (choiceListIds == null || choiceListIds.size() < 1)
		{
			return;
		}

		// create search condition for choice lists to be fetched
		SearchSQL search = new SearchSQL();
		search.setSelectList("DisplayName, DateLastModified, DataType, ChoiceValues"); //$NON-NLS-1$
		search.setFromClauseInitialValue("ChoiceList", null, true); //$NON-NLS-1$
		StringBuilder where = new StringBuilder();
		for (String id : choiceListIds)
		{
			// All ids go into one query joined with OR. For example, two ids give "Id = a OR Id =
			// b".
			if (where.length() > 0)
			{
				where.append(" OR "); //$NON-NLS-1$
			}

			where.append("Id").append(" = ").append(id); //$NON-NLS-1$ //$NON-NLS-2$
		}
		search.setWhereClause(where.toString());

		// fetch choice lists including their choice values
		SearchScope scope = new SearchScope(objectStore);
		PropertyFilter pf = new PropertyFilter();
		// Choice values, their types, values and display names are fetched up front so that
		// addChoiceValues and getLocalizedText can read the cached objects.
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, Boolean.TRUE, "ChoiceValues ChoiceType ChoiceIntegerValue ChoiceStringValue DisplayName DisplayNames", null)); //$NON-NLS-1$
		ChoiceListSet choiceLists = (ChoiceListSet) scope.fetchObjects(search, null, pf, Boolean.FALSE);
			
		// add choice lists to cache
		setCachedChoiceLists(request, choiceLists, objectStore);
	}
		
	
	/**
	 * Caches a set of choice lists.
	 * 
	 * @param request
	 *            The request.
	 * @param choiceLists
	 *            The set of choice lists.
	 * @param objectStore
	 *            The object store.
	 */
	private static synchronized void setCachedChoiceLists(HttpServletRequest request, ChoiceListSet choiceLists, ObjectStore objectStore)
	{
		final String METHODNAME = "setCachedChoiceLists";

		// add choice lists to cache
		Iterator itr = choiceLists.iterator();
		String osId = objectStore.get_Id().toString();
		List<String> retrievedIds = new ArrayList<String>();
		while (itr.hasNext())
		{				
			ChoiceList cl = (ChoiceList) itr.next();
			String id = cl.getObjectReference().getObjectIdentity();
			retrievedIds.add(id);
			choiceListCache.put(osId + "-" + id, cl); //$NON-NLS-1$
		}	
		
		Logger.logDebug(P8ChoiceListUtil.class, METHODNAME, request, "osId: " + osId + ", retrievedIds: " + retrievedIds);
	}
	

	/**
	 * @param request
	 *            The request.
	 * @param propertyDescription
	 *            The property description for a property that has a choice
	 *            list.
	 * @param objectStore
	 *            The object store. If null, the method returns null.
	 * 
	 * @return The choice list for the property description.
	 */
	public static ChoiceList getChoiceList(HttpServletRequest request, PropertyDescription propertyDescription, ObjectStore objectStore)
	{
		if (objectStore == null)
		{
			return null;
		}
		
		ChoiceList choiceList = null;
		if (propertyDescription != null)
		{
			String id = getChoiceListId(propertyDescription.getProperties());
			if (id != null && !id.isEmpty())
			{
				choiceList = getChoiceList(request, id, objectStore);
			}
		}
		return choiceList;
	}

	
    /**
     * @param propertyTemplate
     *            The property template for a property that has a choice list.
     * @param objectStore
     *            The object store. If null, the method returns null.
     * 
     * @return The choice list for the property template.
     */
    public static ChoiceList getChoiceList(HttpServletRequest request, PropertyTemplate propertyTemplate, ObjectStore objectStore)
    {
		if (objectStore == null)
		{
			return null;
		}
		
        ChoiceList choiceList = null;
        if (propertyTemplate != null)
        {
            String id = getChoiceListId(propertyTemplate.getProperties());
            if (id != null && !id.isEmpty())
            {
                choiceList = getChoiceList(request, id, objectStore);
            }
        }
        return choiceList;
    }
    

	/**
	 * @param request
	 *            The request. Used to determine if the cache is current.
	 * @param choiceListId
	 *            The choice list id.
	 * @param objectStore
	 *            The object store. The ChoiceLists are searched.
	 * 
	 * @return The choice list with the specified id.
	 */
	private static ChoiceList getChoiceList(HttpServletRequest request, String choiceListId, ObjectStore objectStore)
	{
		final String METHODNAME = "getChoiceList";
		Logger.logEntry(P8ChoiceListUtil.class, METHODNAME, request);

		// only return choice lists the user is allowed to READ
		if (!isAccessibleChoiceList(request, choiceListId, objectStore))
		{
			return null;
		}
		
		// only fetch content engine objects if necessary
		List<String> id = new ArrayList<String>(1);
		id.add(choiceListId);
		// A null expiration returns whatever is cached, with no date check.
		ChoiceList cl = getCachedChoiceList(choiceListId, objectStore, null);
		// If value is not in the cache, or it was not requested yet and has been updated, fetch it
		boolean fetchNeeded = cl == null || (!isLoadedChoiceListId(request, choiceListId) && getUpdatedChoiceListIds(request, id, objectStore).size() > 0); 
		if (fetchNeeded)
		{
			loadChoiceList(request, id, objectStore);
			// The cache is read again after loading. The result can still be null if the search
			// did not return this id.
			cl = getCachedChoiceList(choiceListId, objectStore, null);
		}
		
		Logger.logExit(P8ChoiceListUtil.class, METHODNAME, request);
		return cl;
	}
	
	
	/**
	 * @param properties
	 *            The properties for a property that has a choice list.
	 * 
	 * @return The choice list id for the property properties.
	 */
	private static String getChoiceListId(Properties properties)
	{
		if (properties == null)
		{
			return null;
		}
		
		Property prop = null;
		try
		{
			// A lookup of an absent property throws; that case is treated as "no choice list".
			prop = properties.get("ChoiceList");
		}
		catch (EngineRuntimeException rte)
		{
			// property is not present, ignore it
		}
		if (prop != null)
		{
			// Only the identity of the referenced choice list is read here; the list itself is
			// fetched later through the cache.
			ObjectReference objRef = ((PropertyEngineObject) prop).getObjectReference();
			return objRef != null ? objRef.getObjectIdentity() : null;
		}
		return null;
	}
	

	/**
	 * @param request
	 *            The request.
	 * @param propName
	 *            The name of the property.
	 * @param objectStore
	 *            The object store.
	 * @param cd
	 *            The class description for the property.
	 * 
	 * @return The choice list for the specified property name.
	 */
	public static ChoiceList getChoiceList(HttpServletRequest request, String propName, ObjectStore objectStore, ClassDescription cd)
	{
		// A property name not found in cd gives a null description, which leads to a null result.
		return getChoiceList(request, P8Util.getPropertyDescription(cd, propName), objectStore);
	}
	
	
	/**
	 * Looks up the display name in the choice list that corresponds to the specified value.
	 * 
	 * @param request The request.
	 * @param choiceList The choice list or a list of choices.
	 * @param value Returns the display name corresponding to the value specified.
	 * @return The display name corresponding to the value specified. Null if not found.
	 */
	public static String lookupDisplayNameInChoiceList(HttpServletRequest request, EngineObject choiceList, Object value)
	{
		// Also called recursively with a group Choice, whose ChoiceValues hold the sub-choices.
		if (choiceList == null) { return null; }
		
		String choiceDispName = null;
		Properties props = choiceList.getProperties();
		List<Choice> values = (List<Choice>)props.getDependentObjectListValue("ChoiceValues");
		for (Choice choice : values)
		{
			// check if the choice has sub choices (types 2 and 3)
			ChoiceType chtype = choice.get_ChoiceType();
			int type = chtype.getValue();
			// The search is depth-first and the first match wins. A value that is neither a String
			// nor an Integer matches only inside sub-choices, which in turn never match it.
			if (type == 2 || type == 3)
			{
				// search for the value in the sub choices
				String dispname = lookupDisplayNameInChoiceList(request, choice, value);
				if (dispname != null)
				{
					choiceDispName = dispname;
					break;
				}
			}
			else if (value instanceof String)
			{
				// check if the display value has been specified
				if (value.equals(choice.get_ChoiceStringValue()))
				{
					choiceDispName = getLocalizedText(choice, request.getLocale());
					break;
				}
			}
			else if (value instanceof Integer)
			{
				// check if the display value has been specified
				if (value.equals(choice.get_ChoiceIntegerValue()))
				{
					choiceDispName = getLocalizedText(choice, request.getLocale());
					break;
				}
			}
		}
		
		return choiceDispName;
	}
	
	
	/**
	 * Adds the choice list for the specified property template or property definition to the JSON object.
	 * Also adds the cardinality property to the JSON object.
	 * 
	 * @param request The request.
	 * @param propertyDescription The property description.
	 * @param objectStore The object store
	 * @param jsonObj The JSON object to which the cardinality and the choice list will be added.
	 */
	public static void addChoiceList(HttpServletRequest request, PropertyDescription propertyDescription, ObjectStore objectStore, JSONObject jsonObj)
	{
		// read the choice list
		ChoiceList choiceList = getChoiceList(request, propertyDescription, objectStore);

		// add the choice list to the JSON object
		addChoiceList(request, choiceList, propertyDescription, jsonObj);
	}
	
	
	/**
	 * Adds the choice list for the specified choice list id or property definition to the JSON object. 
	 * Also adds the cardinality property to the JSON object.
	 * 
	 * @param request The request.
	 * @param propertyDescription The property description.
	 * @param choiceListId The id of the choice list to add to the JSON object.
	 * @param objectStore The object store.
	 * @param jsonObj The JSON object to which the cardinality and the choice list is added.
	 */
	public static void addChoiceList(HttpServletRequest request, PropertyDescription propertyDescription, String choiceListId, ObjectStore objectStore, JSONObject jsonObj)
	{
		// read the referenced choice list
		ChoiceList choiceList = getChoiceList(request, choiceListId, objectStore);

		// add the choice list to the JSON object
		addChoiceList(request, choiceList, propertyDescription, jsonObj);
	}
	
	
	/**
	 * Adds the choice list for the specified property template or property definition to the JSON object. 
	 * Also adds the cardinality property to the JSON object
	 * 
	 * @param request The request.
	 * @param choiceList The choice list.
	 * @param propertyDescription The property description.
	 * @param jsonObj The JSON object to which the cardinality and the choice lists were added.
	 */
	public static void addChoiceList(HttpServletRequest request, ChoiceList choiceList, PropertyDescription propertyDescription, JSONObject jsonObj)
	{
		// An engine choice list takes precedence. The custom list is used only when there is no
		// engine list and a description is given; otherwise jsonObj is left unchanged.
		if (choiceList != null)
		{
			// add property description cardinality on the JSON object 
			if (propertyDescription != null)
			{
		    	// Cardinality is written only together with a choice list.
		    	jsonObj.put("cardinality", propertyDescription.get_Cardinality().toString());
		    }
		    
			// add choice list to the JSON object
			JSONObject jsonChoiceList = new JSONObject();
			jsonChoiceList.put("displayName", choiceList.get_DisplayName());
			jsonChoiceList.put("choices", addChoiceValues(request, choiceList.get_ChoiceValues(), choiceList.get_DataType()));
			jsonObj.put("choiceList", jsonChoiceList);
		}
		else if (propertyDescription != null)
		{
			String propertyName = propertyDescription.get_SymbolicName();
			CustomChoiceList customChoiceList = customChoiceLists.get(propertyName);
			if (customChoiceList != null)
			{
				String cardinality = propertyDescription.get_Cardinality().toString();
				customChoiceList.addChoiceList(request, propertyName, cardinality, jsonObj);
			}
		}
	}
	
	
	/**
	 * Adds the choice values for the specified choice list.
	 * 
	 * @param request The request.
	 * @param cl The choice list, containing one or more choice values.
	 * @param typeID The type (long, string or double) of the choice values.
	 * @return The JSON array of choices.
	 */
	private static JSONArray addChoiceValues(HttpServletRequest request, com.filenet.api.collection.ChoiceList cl, TypeID typeID)
	{
		JSONArray jsonChoices = new JSONArray();
		
		Iterator itr = cl.iterator();
		while (itr.hasNext())
		{
			// add choice to the JSON object
			Choice c = (Choice) itr.next();
			JSONObject jsonChoice = new JSONObject();
			String displayName = getLocalizedText(c, request.getLocale());
			jsonChoice.put("displayName", displayName);
			
			// check for sub choices
			com.filenet.api.collection.ChoiceList subList = null;
			// Group choices carry ChoiceValues and become a nested "choices" array; leaf choices
			// get a "value" instead.
			if (c.getProperties().isPropertyPresent("ChoiceValues"))
			{
				subList = c.get_ChoiceValues();
			}
			if (subList != null)
			{
				// add choice values to the JSON object
				jsonChoice.put("choices", addChoiceValues(request, subList, typeID));
			}
			else
			{
				String cValue = null;
				// Only LONG and STRING lists produce a value; other data types put a null "value".
				// An integer is written as its decimal string, so 5 becomes "5".
				if (typeID.equals(TypeID.LONG))
				{
					if (c.get_ChoiceIntegerValue() != null)
					{	
						cValue = c.get_ChoiceIntegerValue() + "";
					}
				}
				else if (typeID.equals(TypeID.STRING))
				{	
					cValue = c.get_ChoiceStringValue();
				}
				jsonChoice.put("value", cValue);
			}
			jsonChoices.add(jsonChoice);
		}
		
		return jsonChoices;
	}

	
	/**
	 * @param choice
	 *            The choice.
	 * 
	 * @return The locale-sensitive name of the choice.
	 */
	private static String getLocalizedText(Choice choice, Locale locale)
	{
		// The lookup order is the exact "language-country" name (for example "en-US",
		// case-insensitive), then the language alone ("en"), then the choice's DisplayName. A
		// locale with no country gives "en-", which falls through to the language pass.
		String displayName = choice.get_DisplayName();
		if (choice.getProperties().isPropertyPresent("DisplayNames"))
		{
			String language = locale.getLanguage();
			String localeName = locale.getLanguage() + "-" + locale.getCountry(); //$NON-NLS-1$
			LocalizedStringList names = choice.get_DisplayNames();
			Iterator i = names.iterator();
			boolean found = false;
			while (i.hasNext())
			{
				LocalizedString name = (LocalizedString) i.next();
				if (name.get_LocaleName().equalsIgnoreCase(localeName))
				{
					displayName = name.get_LocalizedText();
					found = true;
					break;
				}
			}
			if (!found)
			{
				i = names.iterator();
				while (i.hasNext())
				{
					LocalizedString name = (LocalizedString) i.next();
					if (name.get_LocaleName().equalsIgnoreCase(language))
					{
						displayName = name.get_LocalizedText();
						break;
					}
				}
			}
		}
		return displayName;
	}
	
	
   /**
	 * Clears the cache of choice lists.
	 */
	public static synchronized void clearCachedChoiceLists(HttpServletRequest request)
	{
		// Empties the cache for every object store and user, so the next lookups fetch from the
		// server again.
		choiceListCache.clear();
	}	
}
