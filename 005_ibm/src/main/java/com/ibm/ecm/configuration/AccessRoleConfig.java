package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * Holds the definition of an access role.
 *
 */
@SuppressWarnings("serial")
public class AccessRoleConfig extends ConfigurationObject implements
		Serializable {
	
	// app config categories
	public static final String CATEGORY_DESKTOPS = "desktop";
	public static final String CATEGORY_REPOSITORIES = "repos";
	public static final String CATEGORY_SYNC = "sync";
	public static final String CATEGORY_FILENET = "filenet";
	public static final String CATEGORY_ON_DEMAND = "ondemand";
	public static final String CATEGORY_VIEWONE = "viewone";
	public static final String CATEGORY_VIEWER = "viewer";
	public static final String CATEGORY_PLUGINS = "plugins";
	public static final String CATEGORY_MENUS = "menus";
	public static final String CATEGORY_LABELS = "interfaceText";
	public static final String CATEGORY_THEMES = "themes";
	public static final String CATEGORY_ICON_MAPPING = "iconMapping";
	public static final String CATEGORY_SETTINGS = "settings";
	public static final String CATEGORY_ROLES = "roles";
	
	/**
	 * Array order sets the merge order in add and the property order in getPropertyNames. A
	 * category missing here is neither merged nor exposed as a property.
	 */
	public final static String[] CATEGORIES = {CATEGORY_DESKTOPS, CATEGORY_REPOSITORIES, CATEGORY_SYNC, 
		CATEGORY_FILENET, CATEGORY_ON_DEMAND, CATEGORY_VIEWONE, CATEGORY_VIEWER, CATEGORY_PLUGINS,
		CATEGORY_MENUS, CATEGORY_LABELS, CATEGORY_THEMES, CATEGORY_ICON_MAPPING, CATEGORY_SETTINGS, CATEGORY_ROLES};
	
	/**
	 * Maps a configuration class's simple name to a dot-separated "category.key" path for getMask.
	 * Several classes share one path, and two classes with the same simple name would share one
	 * entry.
	 */
	private static Map<String, String> actionCategoriesMap = new LinkedHashMap<String, String>();
	static {
		actionCategoriesMap.put(SettingsConfig.class.getSimpleName(), CATEGORY_SETTINGS+".settings");
		actionCategoriesMap.put(ViewOneConfig.class.getSimpleName(), CATEGORY_VIEWONE+".viewone");
		actionCategoriesMap.put(FilenetConfig.class.getSimpleName(), CATEGORY_FILENET+".filenet");
		actionCategoriesMap.put(PluginConfig.class.getSimpleName(), CATEGORY_PLUGINS+".plugins");
		actionCategoriesMap.put(ThemeConfig.class.getSimpleName(), CATEGORY_THEMES+".themes");
		actionCategoriesMap.put(DesktopConfig.class.getSimpleName(), CATEGORY_DESKTOPS+".desktop");
		actionCategoriesMap.put(DesktopAccessConfig.class.getSimpleName(), CATEGORY_DESKTOPS+".desktop");
		actionCategoriesMap.put(ServerConfig.class.getSimpleName(), CATEGORY_DESKTOPS+".desktop");
		actionCategoriesMap.put(RepositoryConfig.class.getSimpleName(), CATEGORY_REPOSITORIES+".repos");
		actionCategoriesMap.put(ViewerConfig.class.getSimpleName(), CATEGORY_VIEWER+".viewer");
		actionCategoriesMap.put(ViewerDefConfig.class.getSimpleName(), CATEGORY_VIEWONE+".viewone");
		actionCategoriesMap.put(ViewerMappingConfig.class.getSimpleName(), CATEGORY_VIEWONE+".viewone");
		actionCategoriesMap.put(IconConfig.class.getSimpleName(), CATEGORY_ICON_MAPPING+".iconMapping");
		actionCategoriesMap.put(IconStatusConfig.class.getSimpleName(), CATEGORY_ICON_MAPPING+".iconMapping");
		actionCategoriesMap.put(MenuConfig.class.getSimpleName(), CATEGORY_MENUS+".menus");
		actionCategoriesMap.put(MenuTypeConfig.class.getSimpleName(), CATEGORY_MENUS+".menus");
		actionCategoriesMap.put(AdminConfig.class.getSimpleName(), CATEGORY_SETTINGS+".settings");
		actionCategoriesMap.put(InterfaceTextConfig.class.getSimpleName(), CATEGORY_LABELS+".interfaceText");
		actionCategoriesMap.put(InterfaceTextLocaleConfig.class.getSimpleName(), CATEGORY_LABELS+".interfaceText");
		actionCategoriesMap.put(FileTypeConfig.class.getSimpleName(), CATEGORY_SETTINGS+".settings");
		actionCategoriesMap.put(PropertyMappingConfig.class.getSimpleName(), CATEGORY_REPOSITORIES+".repos");
		
		//MOBILE
		actionCategoriesMap.put(MobileFeatureConfig.class.getSimpleName(), CATEGORY_DESKTOPS+".desktop");
		actionCategoriesMap.put(DesktopFeatureConfig.class.getSimpleName(), CATEGORY_DESKTOPS+".desktop");
		
		//Roles / Priviledges
		actionCategoriesMap.put(AccessRoleConfig.class.getSimpleName(), CATEGORY_ROLES+".roles");
	}
	
	/**
	 * Enum for access rights
	 */
	public static enum AccessRights {
		/** Access denied. */
		DENY {
			// Each right is its own bit (0, 1, 2, 4, 8), so rights combine by OR into one mask.
			// DENY sets no bit.
			@Override
			public int getValue() {
				return 0;
			}
		},
		/** View. */
		VIEW {
			@Override
			public int getValue() {
				return 1;
			}
		},
		/** Create. */
		CREATE {
			@Override
			public int getValue() {
				return 2;
			}
		},
		/** Modify. */
		MODIFY {
			@Override
			public int getValue() {
				return 4;
			}
		},
		/** Delete. */
		DELETE {
			@Override
			public int getValue() {
				return 8;
			}
		};
		
		/**
		 * Gets the enum value.
		 * 
		 * @return the enum
		 */
		public abstract int getValue();
		
		/**
		 * Get's the enum based on the value.
		 * 
		 * @param value
		 * @return
		 * @throws Exception
		 */
		public static AccessRights getEnum(int value) throws Exception {
			// Only single rights match here. A combined mask such as 5 (VIEW|MODIFY) has no
			// constant and reaches the exception.
			for (AccessRights isol : AccessRights.values()) {
				if (isol.getValue() == value) return isol;
			}
			throw new Exception("Unsupported access rights!");
		}
		
		/**
		 * Get's all available rights combined together.
		 * 
		 * @return
		 */
		public static int getAllRights() {
			// Summing distinct bits equals OR-ing them: 0+1+2+4+8 = 15.
			int allRights = 0;
			for (AccessRights right : AccessRights.values()) {
				allRights += right.getValue();
			}
			return allRights;
		}
	}
	
	private static final long serialVersionUID = 6563758005666002483L;
	
	public AccessRoleConfig(Configuration configuration, String idPrefix,
			String id) {
		super(configuration, idPrefix, id);
	}

	@Override
	public String getObjectType() {
		return "accessRole";
	}
	
	/**
	 * Retrieves the category string given the configuration object used to update the configuration
	 * 
	 * @param configName
	 * @return
	 */
	public static String getCategoryByConfigName(String configName){
		// Returns null for a name not in the map, and getMask treats a null topic as all rights.
		return actionCategoriesMap.get(configName);
	}
	
	/**
	 * Checks if the current access role has a VIEW right on the given category.
	 * 
	 * @param category
	 * @return can view
	 * @throws Exception
	 */
	public boolean hasViewRight(String category) throws Exception {
		return hasRight(AccessRights.VIEW, category);
	}
	
	/**
	 * Checks if the current access role has a CREATE right on the given category.
	 * 
	 * @param category
	 * @return can create
	 * @throws Exception
	 */
	public boolean hasCreateRight(String category) throws Exception {
		return hasRight(AccessRights.CREATE, category);
	}
	
	/**
	 * Checks if the current access role has a MODIFY right on the given category.
	 * 
	 * @param category
	 * @return can modify
	 * @throws Exception
	 */
	public boolean hasModifyRight(String category) throws Exception {
		return hasRight(AccessRights.MODIFY, category);
	}
	
	/**
	 * Checks if the current access role has a DELETE right on the given category.
	 * 
	 * @param category
	 * @return can delete
	 * @throws Exception
	 */
	public boolean hasDeleteRight(String category) throws Exception {
		return hasRight(AccessRights.DELETE, category);
	}
	
	/**
	 * Checks if the current access role has the given access right on the given
	 * category.
	 * 
	 * @param right
	 * @param category
	 * @return have rights
	 * @throws Exception
	 */
	public boolean hasRight(AccessRights right, String category) throws Exception {
		// Without LDAP every right is granted and no mask is read.
		if (Config.connectToLDAP) {
			int mask = this.getMask(category);
			// Every bit of the right must be set. With mask 5, VIEW (1) and MODIFY (4) pass and
			// CREATE (2) fails. DENY (0) always passes.
			return ((right.getValue() & mask) == right.getValue());
		}
		
		return true;
	}

	/**
	 * Checks if the current access role has all of the given access rights on the given
	 * category.
	 * 
	 * @param rights
	 * @param category
	 * @return have rights
	 * @throws Exception
	 */
	public boolean hasRights(AccessRights[] rights, String category) throws Exception {
		// Unlike hasRight, this reads the mask even without LDAP. A null or empty rights array
		// yields false.
		boolean result = false;

		if (rights !=null && rights.length > 0) {
			result = true;
			int mask = getMask(category);
			for (final AccessRights right : rights) {
				result &= ((right.getValue() & mask) == right.getValue());
			}
		}
		return result;
	}
	
	/**
	 * Get's the rights mask for the access role of the given dot separated category.
	 * 
	 * @param topic
	 * @return
	 * @throws Exception
	 */
	public int getMask(String topic) throws Exception {
		// A null topic grants every right (mask 15).
		if(topic != null) {
			String[] categories = topic.split("\\.");//split the category using period
			// The first segment selects the stored property and the rest walk its JSON, so at
			// least two segments are required, e.g. "desktop.desktop".
			if(categories.length <= 1){
				throw new Exception("Unsupported action category!, " + topic);
			}
			String stringPriviledge = (String)this.properties.getProperty(categories[0]);
			if(stringPriviledge != null){
				JSONObject jsonPriviledge = (JSONObject) JSON.parse(stringPriviledge);
				return getMask(categories, 1, jsonPriviledge);
			}
			// A category with no stored JSON has no rights.
			return 0;
		} else {
			return AccessRights.getAllRights();
		}
	}
	
	private int getMask(String[] categories, int index, JSONObject jsonPriviledge) throws Exception {
		String topic = categories[index];
		//assume single value, should cover cases like 'viewone' and 'viewer'
		Object something = jsonPriviledge.get(topic);
		// The last segment must hold a number, which the JSON parser yields as Long. A missing key
		// or any other type throws.
		if(index == categories.length-1){
			if (something instanceof Long) {
				return ((Long)something).intValue();
			} else {
				throw new Exception("Value is not a Long value key=" + StringUtils.join(categories, "."));
			}
		} else {
			// Every segment before the last must name a nested JSON object.
			return getMask(categories, index+1, (JSONObject) something);
		}
	}
	
	/**
	 * Sets the rights mask for the access role for the given category.
	 * 
	 * @param category
	 * @param rights
	 */
	private void setMask(String category, String rights) {
		// Stores the category's whole JSON document as a string, replacing any earlier one.
		this.properties.setProperty(category, rights);
	}
	
	/**
	 * Matches against CATEGORIES without regard to case. Null gives false.
	 */
	public boolean isCustomCategory(String category){
		for(String cat: CATEGORIES){
			if(cat.equalsIgnoreCase(category)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This is a special method to merge properties when there are existing properties 
	 * stored as JSON. We need to apply proper logic so we don't override the 
	 * whole group and lose previously set properties. The OR operator is used to 
	 * merge access rights together.
	 * 
	 * @param config
	 * @throws Exception 
	 */
	public AccessRoleConfig add(AccessRoleConfig config) throws Exception {
		//loop through all categories
		for(String cat: CATEGORIES){
			// Only categories in CATEGORIES are merged, so other properties of config are not
			// copied.
			String srcPriviledge = (String)this.properties.getProperty(cat);
			String tgtPriviledge = (String)config.properties.getProperty(cat);
			// A category present only here is kept. One present only in config is copied as is.
			if(srcPriviledge == null){
				if(tgtPriviledge != null){
					this.setMask(cat, tgtPriviledge);
				}
			} else {
				if(tgtPriviledge != null){
					// mergeJSON changes the parsed source in place and returns it, so the result
					// is written back as a string.
					JSONObject mergedResult = mergeJSON(((JSONObject)JSON.parse(srcPriviledge)), (JSONObject)JSON.parse(tgtPriviledge));
					if(mergedResult != null){
						this.setMask(cat, mergedResult.toString());
					}
				}
			}
		}
		// Mutates this and returns it for chaining.
		this.cloned = true;
		return this;
	}
	
	/**
	 * Merges the target json into the source json. Used to merge target JSON object 
	 * into source JSON object when there is a possibility that the source is already 
	 * set.
	 * 
	 * @param srcObject source JSON object
	 * @param tgtObject target JSON object
	 */
	private JSONObject mergeJSON(JSONObject srcObject, JSONObject tgtObject){
		// If both are null, this returns null, which add skips. Otherwise the source map is
		// changed in place, key by key from the target.
		JSONObject result = srcObject;
		
		if(srcObject == null && tgtObject != null){
			//if there is no source, target added with target values
			result = tgtObject;
		} else if(tgtObject != null ) {
			//loop through all target values
			Iterator it = tgtObject.keySet().iterator();
			while(it.hasNext()){
				String name = (String) it.next();
				Object tgtValue = tgtObject.get(name);
				Object srcValue = srcObject.get(name);
				
				// Keys found only in the source stay untouched.
				srcObject.put(name, mergeValueNode(srcValue, tgtValue, name));
			}
			result = srcObject;
		}
		return result;
	}
	
	/**
	 * Merges a set of nodes from one to the other given they have the same name
	 * 
	 * @param src: The existing value for the property
	 * @param tgt: The value to be merged into it
	 * @param name: The key literal for the property
	 * @return
	 */
	private Object mergeValueNode(Object src, Object tgt, String name) {
		// Numbers at the same key are OR-ed, e.g. 1 | 4 = 5. When one side is a number and the
		// other an object, the number is put inside a copy of the object under the same key name.
		// Two objects merge recursively.
		Object result = null;
		
		if(src == null){
			//when source does not already exist, simply update the value to target value
			result = tgt;
		} else if(tgt == null){
			//when the target does not exist, do nothing
			result = src;
		} else {
			//when there are existing values
			if(tgt instanceof Long){
				//base case, for tgt containing the access right number
				if(src instanceof Long){
					//src contains the existing access right, combine them all together with logical or operator
					result = ((Long) src) | ((Long)tgt);
				} else {
					//when the src is not yet a long
					result = mergeValueToJSON((JSONObject)src, (Long)tgt, name);
				}
			} else if(src instanceof Long){
				//when the src has existing access rights, tgt is not a long
				//so we need to merge the src access right into tgt
				if(tgt instanceof Long){
					//they are both longs
					return ((Long) src) | ((Long)tgt);
				} else {
					//mergeValueToJSON
					result = mergeValueToJSON((JSONObject)tgt, (Long)src, name);
				}
			} else {
				//when neither are long, loop through properties of source and target value nodes
				result = mergeJSON(((JSONObject)src), (JSONObject)tgt);
			}
		}
		
		return result;
	}
	
	/**
	 * Merges a simple value into a copy of a JSONObject
	 * 
	 * @param tgt
	 * @param value
	 * @return
	 */
	private JSONObject mergeValueToJSON(JSONObject tgt, Long value, String name) {
		//generate a new JSON Object clone
		JSONObject result = (JSONObject)tgt.clone();
		// Only the copy changes, and the object passed in stays as it was.
		Object valueObject = result.get(name);
		
		// A missing key takes the value, and an existing number is OR-ed with it, e.g. 2 | 4 = 6.
		// Any other existing value is kept.
		if(valueObject == null){
			//put the value in the destination json
			result.put(name, value);
		} else if(valueObject instanceof Number) {
			//we were expecting there to be another value/number in there
			Long newValue = ((Number) valueObject).longValue() | value;
			result.put(name, newValue);
		}
		
		return result;
	}
	
	/**
	 * Special implementation of property names to use a flattened set of values.
	 */
	@Override
	protected Map<String, String> getPropertyNames() {
		//see if cache exist
		//the constants allows us to iteration through each of the major repository node
		String key = getClass().getName() + ".getConstants.";
		// The cache key is per runtime class, and the cache itself is per tenant.
		CacheInterface myCache = null;
		Map<String, String> constants = null;
		
		//attempt to retrieve the cache, then try to get the cached constant
		try {
			// A failure to reach the cache is logged, and the map is then built without caching.
			myCache = GlobalConfigHelper.getConfigInterface(getTenantId()).getCache();
			constants = (Map<String, String>) myCache.get(key);
		} catch(Exception ex){
			AdminLogger.logError(this, "getPropertyNames", "Key is: " + key, ex);
		}
		
		if (constants == null) {
			//if no cached constant saved yet, then create the constants
			constants = new LinkedHashMap<String, String>();
			try {
				// add all categories into properties
				synchronized(constants)
				{
					// Each category maps to itself, so every top-level category is one flat
					// property holding a JSON string.
					for (String category : CATEGORIES) {
						constants.put(category, category);
					}
				}
				//cache the constants so we don't have to recompile each time
				if(myCache != null){
					// Stored only when the cache was reached.
					myCache.add(key, constants);
				}
			} catch (Exception e) {
				AdminLogger.logError(this, "getPropertyNames", "Key is: " + key, e);
			}
		}
		
		return constants;
	}

}
