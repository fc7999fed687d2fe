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
 * <p>Stores access roles information for the configuration properties file.<P>
 * Access role security is define as mask bits. A role setting is either DENY or "bit mask" of a set of access permissions:1=view|2=create|4=modify|8=delete
 * category={
 * "desktop": {"desktop":15},
 * "repos": {"repos":15},
 * "sync": {"sync":15},
 * "filenet": {"filenet":15},
 * "ondemand": {"ondemand":15},
 * "viewone": {"viewone":15, "toimages":15, "todocument":15},
 * "viewer": {"viewer":15},
 * "plugins": {"plugins":15, "plugin1":15, "plugin1":15},
 * "menus": {"menus":15, "menu1":15, "menu2":15},
 * "themes": {"themes":15,"theme1":15,"theme2":15},
 * "interfaceText": {"interfaceText":15,"files":15,"plugins":15},
 * "iconMapping": {"iconMapping":15},
 * "settings": {"settings":15,"fileTypes":15,"slideshow":15},
 * "roles":{"roles":15}
 * }
 */
public class AccessRoleConfig extends ConfigurationObject implements
		Serializable {
	private static final long serialVersionUID = 6563758005666002483L;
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
	 * This order decides how add walks the categories and how getPropertyNames lists them.
	 */
	public static final String[] CATEGORIES = {CATEGORY_DESKTOPS, CATEGORY_REPOSITORIES, CATEGORY_SYNC, CATEGORY_FILENET, CATEGORY_ON_DEMAND, CATEGORY_VIEWONE, CATEGORY_VIEWER, CATEGORY_PLUGINS, CATEGORY_MENUS, CATEGORY_LABELS, CATEGORY_THEMES, CATEGORY_ICON_MAPPING, CATEGORY_SETTINGS, CATEGORY_ROLES};
	
	/**
	 * Maps a configuration type name to the category path that getMask accepts. It is declared
	 * above the static block because static initializers run in textual order.
	 */
	private static Map<String, String> actionCategoriesMap = new LinkedHashMap<String, String>();
	
	/**
	 * Access rights definition
	 *
	 */
	public static enum AccessRights {
		DENY {public int getValue(){return 0;}},
		VIEW {public int getValue(){return 1;}},
		CREATE {public int getValue(){return 2;}},
		MODIFY {public int getValue(){return 4;}},
		DELETE {public int getValue(){return 8;}};
		public abstract int getValue();
		
		/**
		 * Only a single right matches; a combined mask such as 3 (view plus create) throws.
		 */
		public static AccessRights getEnum(int value) throws Exception {
			for(AccessRights right : AccessRights.values()) {
				if( right.getValue() == value ){
					return right;
				}
			}
			throw new Exception("Unsupported access rights!");
		}
		
		/**
		 * The values are distinct bits, so their sum equals their union: 15.
		 */
		public static int getAllRights(){
			int allRights = 0;
			for(AccessRights right : AccessRights.values()) {
				allRights += right.getValue();
			}
			return allRights;
		}
	}

	public AccessRoleConfig(final Configuration configuration,
			final String idPrefix, final String id) {
		super(configuration, idPrefix, id);
	}

	public String getObjectType() {
		return "accessRole";
	}

	static {
		actionCategoriesMap.put("SettingsConfig", CATEGORY_SETTINGS+".settings");
		actionCategoriesMap.put("ViewOneConfig", "viewone"+".viewone");
		actionCategoriesMap.put("FilenetConfig", CATEGORY_FILENET+".filenet");
		actionCategoriesMap.put("PluginConfig", CATEGORY_PLUGINS+".plugins");
		actionCategoriesMap.put("ThemeConfig", CATEGORY_THEMES+".themes");
		actionCategoriesMap.put("DesktopConfig", CATEGORY_DESKTOPS+".desktop");
		actionCategoriesMap.put("DesktopAccessConfig", CATEGORY_DESKTOPS+".desktop");
		actionCategoriesMap.put("ServerConfig", CATEGORY_DESKTOPS+".desktop");
		actionCategoriesMap.put("RepositoryConfig", CATEGORY_REPOSITORIES+".repos");
		actionCategoriesMap.put("ViewerConfig", CATEGORY_VIEWER+".viewer");
		actionCategoriesMap.put("ViewerDefConfig", CATEGORY_VIEWONE+".viewone");
		actionCategoriesMap.put("ViewerMappingConfig", CATEGORY_VIEWONE+".viewone");
		actionCategoriesMap.put("IconConfig", CATEGORY_ICON_MAPPING+".iconMapping");
		actionCategoriesMap.put("IconStatusConfig", CATEGORY_ICON_MAPPING+".iconMapping");
		actionCategoriesMap.put("MenuConfig", CATEGORY_MENUS+".menus");
		actionCategoriesMap.put("MenuTypeConfig", CATEGORY_MENUS+".menus");
		actionCategoriesMap.put("AdminConfig", CATEGORY_SETTINGS+".settings");
		actionCategoriesMap.put("InterfaceTextConfig", CATEGORY_LABELS+"."+CATEGORY_LABELS);
		actionCategoriesMap.put("InterfaceTextLocaleConfig", CATEGORY_LABELS+"."+CATEGORY_LABELS);
		actionCategoriesMap.put("FileTypeConfig", CATEGORY_SETTINGS+".settings");
		actionCategoriesMap.put("PropertyMappingConfig", CATEGORY_REPOSITORIES+".repos");
		actionCategoriesMap.put("MobileFeatureConfig", CATEGORY_DESKTOPS+".desktop");
		actionCategoriesMap.put("DesktopFeatureConfig", CATEGORY_DESKTOPS+".desktop");
		actionCategoriesMap.put("AccessRoleConfig", CATEGORY_ROLES+"."+CATEGORY_ROLES);
	}
	
	/**
	 * Returns null for a name the static block does not register.
	 */
	public static String getCategoryByConfigName(String configName) {
		return actionCategoriesMap.get(configName);
	}

	/**
	 * Has viewing rights for access categories topic.
	 * 
	 * @param accessTopic The name of the access topic.
	 * @return true, if it has viewing rights; otherwise, return false.
	 * @throws Exception if the access topic is not supported.
	 */
	public boolean hasViewRight(final String accessTopic) throws Exception {
		return hasRight(AccessRights.VIEW, accessTopic);
	}
	
	/**
	 * Has create rights for access categories topic.
	 * 
	 * @param accessTopic The name of the access topic.
	 * @return true, if it has create rights; otherwise, return false.
	 * @throws Exception if the access topic is not supported.
	 */
	public boolean hasCreateRight(final String accessTopic) throws Exception {
		return hasRight(AccessRights.CREATE, accessTopic);
	}

	/**
	 * Has modifying rights for access categories topic.
	 * 
	 * @param accessTopic The name of the access topic.
	 * @return true, if it has modifying rights; otherwise, return false.
	 * @throws Exception if the access topic is not supported.
	 */
	public boolean hasModifyRight(final String accessTopic) throws Exception {
		return hasRight(AccessRights.MODIFY, accessTopic);
	}

	/**
	 * Has deleteing rights for access categories topic.
	 * 
	 * @param accessTopic The name of the access topic.
	 * @return true, if it has delete rights; otherwise, return false.
	 * @throws Exception if the access topic is not supported.
	 */
	public boolean hasDeleteRight(final String accessTopic) throws Exception {
		return hasRight(AccessRights.DELETE, accessTopic);
	}

	/**
	 * Checks if an access rights is defined for topic.
	 * 
	 * @param right		The access right.
	 * @param topic		The access topic or category.
	 * @return true,	if the access has the right.
	 * @throws Exception
	 */
	public boolean hasRight(AccessRights right, String topic) throws Exception {
		// Masks are read only when Config.connectToLDAP is set; otherwise every right is granted
		// and the topic is never parsed, so a malformed topic throws nothing here.
		boolean result = true;
		//check if it is LDAP version
		if (Config.connectToLDAP) {
			final int mask = getMask(topic);
			// A right holds only if all its bits are in the mask. For a mask of 5 (view and
			// modify), CREATE gives 5 & 2 = 0, so false; DENY, being 0, always passes.
			result = (right.getValue() & mask) == right.getValue();			
		}
		return result;
	}

	/**
	 * Checks if an access roles is defined for topic.
	 * 
	 * @param rights 	The access roles.
	 * @param topic 	The access topic or categories.
	 * @return true,	if the access has the rights.
	 * @throws Exception
	 */
	public boolean hasRights(AccessRights[] rights, String topic) throws Exception {
		// A null or empty array yields false, and unlike hasRight the mask is read whatever
		// Config.connectToLDAP holds.
		boolean result = false;
		if( rights != null && rights.length > 0 ){
			result = true;
			final int mask = getMask(topic);
			for(AccessRights right : rights) {
				result &= (right.getValue() & mask) == right.getValue();
			}
		}
		return result;
	}
	
	/**
	 * Get the access mask for a topic.
	 * 
	 * @param topic The name of access topic
	 * @return	The access mask value.
	 * @throws Exception
	 */
	public int getMask(String topic) throws Exception {
		if( topic == null ){
			// No topic means every right: 0 + 1 + 2 + 4 + 8 = 15.
			return AccessRights.getAllRights();
		}
		else {
			// The first segment names the stored property and the rest is a key path inside its
			// JSON, so viewone.toimages reads key toimages of property viewone. A topic with no
			// dot throws.
			String[] categories = topic.split("\\.");
			if (categories.length <= 1) {
				throw new Exception("Unsupported action category!, " + topic);
			}
			String stringPriviledge = (String) properties.getProperty(categories[0]);
			// A category with no stored property yields 0, which denies every right.
			if( stringPriviledge != null ){
				JSONObject jsonPriviledge = (JSONObject)JSON.parse(stringPriviledge);
				return getMask(categories, 1, jsonPriviledge);
			}
		}
		return 0;
	}
	
	private int getMask(String[] categories, int index, JSONObject jsonPriviledge) throws Exception{
		String topic = categories[index];
		Object something = jsonPriviledge.get(topic);
		// The last path segment must hold a number, which the JSON parser gives as Long; anything
		// else, including a missing key, throws. Earlier segments must hold nested objects.
		if( index == categories.length-1 ){
			if( something instanceof Long ){
				return ((Long)something).intValue();
			}
			throw new Exception( "Value is not a Long value key=" + StringUtils.join( categories, "." ) );
		}
		return getMask(categories, index+1, (JSONObject)something);
	}
	
	/**
	 * Sets the mask for access topic
	 * 
	 * @param category The access topic or "access" category.
	 * @param rights The access mask value.
	 */
	private void setMask(String category, String rights) {
		properties.setProperty(category, rights);
	}
	
	/**
	 * Get a value whether the category belongs to the custom categories
	 * 
	 * @param category
	 * @return true, if the category belongs to the custom category.
	 */
	public boolean isCustomCategory(String category){
		// Case-insensitive match against CATEGORIES; null gives false.
		boolean result = false;
		for(String cat : CATEGORIES){
			if( cat.equalsIgnoreCase(category) ){
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Merges another role into this one category by category. A category present only in config is
	 * copied, one present only here is kept, and one present in both has its rights united.
	 * Returns this, changed in place.
	 */
	public AccessRoleConfig add(AccessRoleConfig config) throws Exception {
		for(String cat : CATEGORIES){
			String srcPriviledge = (String) properties.getProperty(cat);
			String tgtPriviledge = (String) config.properties.getProperty(cat);
			if( srcPriviledge == null ){
				if( tgtPriviledge != null ){
					setMask(cat, tgtPriviledge);
				}
			}
			else {
				if( tgtPriviledge == null ){
					continue;
				}
				else {
					JSONObject mergedResult = mergeJSON((JSONObject)JSON.parse(srcPriviledge), (JSONObject)JSON.parse(tgtPriviledge));
					if( mergedResult != null ){
						setMask(cat, mergedResult.toString());
					}
				}
			}
		}
		cloned = true;
		return this;
	}
	
	/**
	 * Every key of tgtObject is merged into srcObject, which is modified in place and returned; a
	 * null tgtObject leaves srcObject as it was.
	 */
	private JSONObject mergeJSON(JSONObject srcObject, JSONObject tgtObject){
		JSONObject result = srcObject;
		if( srcObject == null && tgtObject != null ){
			result = tgtObject;
		}
		else {
			if( tgtObject != null ){
				Iterator it = tgtObject.keySet().iterator();
				while(it.hasNext()){
					String name = (String)it.next();
					Object tgtValue = tgtObject.get(name);
					Object srcValue = srcObject.get(name);
					srcObject.put(name, mergeValueNode(srcValue, tgtValue, name));
				}
				result = srcObject;
			}
		}
		return result;
	}
	
	/**
	 * Two numbers are combined with bitwise OR, so rights are only ever added: 5 | 10 = 15. A
	 * number facing an object is folded into that object under the same key, and two objects merge
	 * recursively.
	 */
	private Object mergeValueNode(Object src, Object tgt, String name){
		Object result = null;
		if( src == null ){
			result = tgt;
		}
		else if( tgt == null ){
			result = src;
		}
		else {
			if( tgt instanceof Long ){
				if( src instanceof Long ){
					result = (Long)src | (Long)tgt;
				}
				else {
					result = mergeValueToJSON((JSONObject)src, (Long)tgt, name);
				}
			}
			else {
				if( src instanceof Long ){
					if( tgt instanceof Long ){
						return (Long)src | (Long)tgt;
					}
					else {
						result = mergeValueToJSON((JSONObject)tgt, (Long)src, name);
					}
				}
				else {
					result = mergeJSON((JSONObject)src, (JSONObject)tgt);
				}
			}
		}
		return result;
	}
	
	private JSONObject mergeValueToJSON(JSONObject tgt, Long value, String name) {
		// Works on a copy of tgt; a missing key receives value unchanged.
		JSONObject result = (JSONObject)tgt.clone();
		Object valueObject = result.get(name);
		if( valueObject == null ){
			result.put(name, value);
			return result;
		}
		if( valueObject instanceof Long ){
			result.put(name, (Long)valueObject | value);
		}
		return result;
	}

	@Override
	protected Map<String, String> getPropertyNames() {	
		// The property list is the same for every instance, so it is built once and shared through
		// the tenant cache under this class-based key.
		String key = this.getClass().getName() + ".getConstants.";
		CacheInterface myCache = null;
		Map<String, String> constants = null;		    
		try {
			myCache = GlobalConfigHelper.getConfigInterface(getTenantId()).getCache();
			constants = (Map<String, String>) myCache.get(key);
		} catch (Exception ex) {
			AdminLogger.logError(this, "getPropertyNames", "Key is: " + key, ex);
		}
		// When no cache could be obtained or it holds nothing under the key, the list is rebuilt;
		// it is stored only if a cache was obtained.
		if (constants == null) {			
			constants = new LinkedHashMap<String, String>();
			try {
				synchronized (constants)
				{
					for (String category : CATEGORIES) {
						constants.put(category, category);		
					}									
				}
			} catch (Exception e) {
				AdminLogger.logError(this, "getPropertyNames", "Key is: " + key, e);
			}
			if (myCache != null) myCache.add(key, constants);
		}
		return constants;
	}
}
