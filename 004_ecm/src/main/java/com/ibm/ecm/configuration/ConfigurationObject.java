package com.ibm.ecm.configuration;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.configuration.crypto.CryptoHelper;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertyConverter;
import org.apache.commons.lang.StringUtils;

/**
 * Base for configuration objects. Each object is stored under getKey() as one string of
 * "name=value" pairs separated by ';', built by propertiesToString and read back by load.
 * Properties and ids are serialized; the Configuration link is transient.
 */
public abstract class ConfigurationObject implements Serializable {

	// version number to track changes
	private static final long serialVersionUID = -448701703923870159L;

	// common properties for each configuration object
	public static final String ERROR_MISSING_KEY = "missingKeyError";

	// delimiters for splitting strings.
	protected static final char ARRAY_DELIMITER = ',';
	/**
	 * Joins objectType, idPrefix and objectId in getKey.
	 */
	protected static final char KEY_DELIMITER = '.';
	protected static final char LIST_ESC_CHAR = '\\';

	// to replace list separator ';' with text to avoid exceptions
	protected static final String LIST_SEPARATOR = "\\u003B";

	// private static final modifiers, compared with field modifiers to find property name constants
	protected static final int MODIFIER = 26;

	// brackets - for tenantId key; also used in saving - allows only
	// alphabet, numbers, periods, commas, braces, dashes, underscores and dollar signs, slash and @
	private static final Pattern ALLOWED_OBJECT_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9.@,\\-_/{}$]*$");

	// place holder for secret
	public static final String PLACEHOLDER_SECRET = "**********";

	/**
	 * Transient, so it is not serialized; clone reattaches it.
	 */
	protected transient Configuration configuration; // stores config

	// holds properties whenever they are pulled, key and values.
	protected Properties properties;

	private String objectId; // used as part of key to differentiate this object
								// from other objects
	private String idPrefix;

	/**
	 * When true, save does nothing.
	 */
	protected boolean cloned = false;
	/**
	 * save clears this after writing and drops the object from the cache.
	 */
	protected boolean fromTenant = false; // master key, perform save operation at app scope only
	protected boolean returnCopyFromCache = false;

	private transient ConfigValueProcessor valueProcessor;

	/**
	 * Applied to missing keys at the end of load, and used as the fallback by the numeric and
	 * boolean getters.
	 */
	protected Map<String, String> DEFAULT_PROPERTY_VALUE_MAP = new HashMap<String, String>();

	// Return true only when loading because no saved settings exist. Will be
	// false for default config objects, so we can
	// continue to have static list of default config objects at app startup to
	// have caching support.
	private boolean isNewConfiguration = false;

	private final Map<String, String> secretKeyIds = new HashMap<>();

	/**
	 * The tenant id of configuration invoking object.
	 */
	private String tenantId;

	/**
	 * constructor for configuration object
	 * 
	 * @param configuration
	 *            the interface to the configuration, specific to the xml or
	 *            database (or other).
	 * @param idPrefix
	 *            optional prefix used as part of the key
	 * @param objectId
	 *            identifies this object among others of the same sub class.
	 */
	public ConfigurationObject(Configuration configuration, String idPrefix, String objectId) {
		this.configuration = configuration;
		this.objectId = objectId;
		this.idPrefix = idPrefix;
		//Note: the following method can only be called after objectId is set, because the key is constructed using objectId
		loadValueProcessor();
		// load also runs before subclass instance initializers, so entries a subclass constructor
		// puts into DEFAULT_PROPERTY_VALUE_MAP are not yet present during this first load.
		load();
		// This runs from the base constructor, before any subclass constructor body or instance
		// initializer. Only field values already set at that point, such as static constants, are
		// seen here.
		loadSecretKeyIds();
	}
	
	@SuppressSecurityTrace
	private void loadValueProcessor() {
		// Built per concrete class. The field is transient, so clone reuses this instance.
		this.valueProcessor = new ConfigValueProcessor(this.getClass());
	}
	/**
	 * method for allowing subclasses to validate objectIds during creation
	 * 
	 * also used to validate the objectId during saving
	 */
	public void validateObjectId() {
		validateObjectId(this.objectId);
	}
	
	@SuppressSecurityTrace
	void validateObjectId(String objectId) {
		try {
			// The pattern is anchored and uses *, so an empty id matches. A null id makes matcher
			// throw NullPointerException, which lands in the generic catch and is only logged, so
			// a null id passes.
			Matcher m = ALLOWED_OBJECT_ID_PATTERN.matcher(objectId);

			if ( !m.find() ) {
				throw new IllegalArgumentException("Invalid property key: " + objectId);
			}
		} catch ( IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			Logger.logWarning(this, "validateObjectId", "Failed to validate the object Id: {0}", e);
		}

	}

	@SuppressSecurityTrace
	void validateKey( String key ) {
		if ( key == null ) {
			return;
		}
       
        // Declared property-name constants are accepted as they are. Any other key must satisfy
        // the object id pattern, or IllegalArgumentException is thrown.
        if ( ! getPropertyNames().containsKey(key)) {
        	validateObjectId(key);
        }
	}

	@SuppressSecurityTrace
	private void loadSecretKeyIds() {
		// getDeclaredFields covers only the concrete class, so @Secret fields declared in a
		// superclass are not registered. The field's value is the property name, and it maps to
		// the annotation value that selects the cipher.
		for(Field f : this.getClass().getDeclaredFields() ) {
			if (   f.isAnnotationPresent(Secret.class) && f.getType() == String.class ) {
				try {
					f.setAccessible(true);
					secretKeyIds.put( (String) f.get(this) , f.getAnnotation(Secret.class).value() );
				} catch (IllegalAccessException e) {
					Logger.logWarning(this, "loadSecretKeyIds", "failed to load secret key Ids: {0}", e);
				}
			}
		}
	}

	/**
	 * return the actual interface to configuration so as to able to handle
	 * equality checks
	 * 
	 * @return the configuration object
	 */
	public Configuration getConfigurationObject() {
		return this.configuration;
	}

	/**
	 * get the objectType name
	 * 
	 * @return the objectType name
	 */
	public abstract String getObjectType();

    /**
     * Some objects have a name
     */
	public String getName() {
		return "";
	}

	public boolean returnCopyFromCache(){
		return returnCopyFromCache;
	}
	/**
	 * get the objectId name
	 * 
	 * @return the objectId name
	 */
	public String getObjectId() {
		return this.objectId;
	}

	/**
	 * allows sub classes to generate id aliases or multiple id aliases for the
	 * getPropertyValue method.
	 * 
	 * @return the objectId alias
	 */
	public String getObjectIdAlias() {
		return getObjectId();
	}

	/**
	 * allows sub classes to use prefix resource and icon ids.
	 * 
	 * @return the resource id prefix
	 */
	public String getIdPrefix() {
		return this.idPrefix;
	}

	/**
	 * a unique key given an objectType and objectId
	 * 
	 * @return the unique key
	 */
	public String getKey() {
		String key;
		// Empty and null prefixes are treated alike. Example: type "desktop" with id "admin" gives
		// "desktop.admin"; with prefix "p" it gives "desktop.p.admin".
		if ( idPrefix != null && idPrefix.length() != 0) {
				key = getObjectType() + KEY_DELIMITER + idPrefix + KEY_DELIMITER + this.objectId;
		} else {
				key = getObjectType() + KEY_DELIMITER + this.objectId;
		}
		return key;
	}

	/**
	 * may be over-ridden by sub classes to search configuration
	 * data for all objects of the same type as this object.
	 */
	public Collection getList(String type, String appName,
			HttpServletRequest request) {
		return null;
	}

	/**
	 * allows framework objects to directly insert properties into an existing
	 * configuration object if neeeded. Allows for subclasses to define and make
	 * protected to objects outside their class.
	 * 
	 * @param properties
	 *            to be assigned to this object.
	 */
	protected void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * common go-between function for reducing duplicate code in getting config
	 * data
	 */
	public void performSyncedUpdate(SyncedUpdateHandlerInterface handler) {
		try {
			// A DatabaseConfiguration runs the whole load, update and save itself under the
			// configuration lock. Other configurations run the three steps here without a lock.
			if ( this.configuration instanceof DatabaseConfiguration ) {
				synchronized ( this.configuration ){
					((DatabaseConfiguration)this.configuration).performSyncedUpdate(this, handler);
				}
			} else {
				load();
				handler.update(this);
				save();
			}
		} catch (Exception e) {
			Logger.logError(
				ConfigurationObject.class,
				"load",
				e,
				"Error in getting configuration, key is {0}",
				this.getKey()
			);
		}
	}

	/**
	 * common go-between function to reduce duplicate code for loading the
	 * object
	 */
	public void load() {

		String key = null;
		try {

			AbstractConfiguration defaultConfig = GlobalConfigHelper.getGlobalConfigInterface()
					.getDefaultConfiguration();
			key = getKey();
			// Default navigator icons come only from the stored configuration. The default
			// configuration is never consulted for these keys, so a key absent there loads as
			// empty.
			if ( key.startsWith( "icon.navigator.default" )) {
				// if new icons added to file-based configuration,
				// ignore those from DatabaseConfiguration and get latest from
				// file configuration
				if (this.configuration != null && this.configuration.containsKey(key)) {
					synchronized ( this.configuration ) {
						this.properties = this.configuration.getProperties(key);
					}
				} else {
					this.properties = new Properties();
				}

			} else if ( key.startsWith( "iconStatus.navigator." ) || key.startsWith( "filetype.navigator" ) || key.startsWith( "interfaceText.navigator" )) {
				// icons, filetypes and view properties are taken from the
				// configuration first and fall back to the default configuration
				if (this.configuration != null && this.configuration.containsKey(key)) {
					synchronized ( this.configuration ) {
						this.properties = this.configuration.getProperties(key);
					}
				} else if ( defaultConfig != null && defaultConfig.containsKey(key)) {
					this.properties = defaultConfig.getProperties(key);
				} else {
					this.properties = new Properties();
				}
			} else if (defaultConfig != null && defaultConfig.containsKey(key)) {
				this.properties = defaultConfig.getProperties(key);
			} else if (this.configuration != null) {
				synchronized ( this.configuration ){
					this.properties = this.configuration.getProperties(key);
				}
			} else {
				this.properties = new Properties();
			}
			
			// add properties for JVM parameter persistence
			InMemoryPropertiesConfiguration.getJVMPropertiesConfiguration().mergeProperties(this);

			// Newness is decided after the JVM merge but before defaults are applied, so default
			// values never make an object count as saved.
			if (this.properties.isEmpty()) {
				isNewConfiguration = true;
			} else {
				isNewConfiguration = false;
				replaceListSeparators(this.properties);
			}
			
			for ( Entry<String, String> entry : DEFAULT_PROPERTY_VALUE_MAP.entrySet() ) {
				setDefaultValue(entry.getKey(), entry.getValue());
			}

		} catch (Exception e) {
			Logger.logError(ConfigurationObject.class, "load", e,
					"Error in getting configuration, key is: {0}", key);
		}
	}

	// ones which contain the list separator put back semi colon as multi
	// values broken apart before being put in the list above
	// this handles validator patterns which include ; for example
	void replaceListSeparators(Properties props) {
		// This reverses propertiesToString: the LIST_SEPARATOR text becomes ';' again. Only values
		// of existing keys are replaced, so the key enumeration is not disturbed.
		Enumeration<?> e = props.keys();
		String keyValue = null;
		String value = null;
		while (e.hasMoreElements()) {
			keyValue = (String) e.nextElement();
			value = (String) props.get(keyValue);
			if (value.indexOf(LIST_SEPARATOR) != -1) {
				props.put(keyValue, StringUtils.replace(value, LIST_SEPARATOR,
						String.valueOf(';')));
			}
		}
	}

	/**
	 * validates the properties before saving them to configuration interface
	 * 
	 * @throws IllegalArgumentException
	 */
	public void validate() throws IllegalArgumentException {
		// to be overwritten in per config class validation implementation
	    valueProcessor.beforeSave( this.properties, objectId );
	}

	/**
	 * saves the configuration object to the configuration interface.
	 * 
	 * @throws ConfigurationException
	 */
	@SuppressSecurityTrace
	public void save() throws ConfigurationException {

		// A clone never writes back; save does nothing for it.
		if (!cloned) {

			// Validation runs first because the value processor may reject or rewrite properties
			// before they are serialized.
			validate();
			if ( fromTenant ) {
				resetNonTenantSettings();
			}
			
			// When this key holds "true", the flag is removed so it is never persisted, and the
			// save fails with ConfigurationException.
			String errorValue = this.properties.getProperty(ERROR_MISSING_KEY);
			if (errorValue != null && errorValue.equals("true")) {
				Logger.logInfo(ConfigurationObject.class, "save", "error value = {0}", errorValue);
				
				// not saving property - remove error message from properties
				this.properties.remove(ERROR_MISSING_KEY);
				throw new ConfigurationException("Missing property " + getKey());
			}

			// convert properties to string from properties.
			String propertiesString = propertiesToString(this.properties);

			// Objects sharing a Configuration lock on it so their reads and writes do not
			// interleave.
			synchronized ( this.configuration ){
				try {
					this.configuration.setProperty(getKey(), propertiesString);
					this.isNewConfiguration = false; // once saved as false because it exists in repository
					Logger.logDebug(this, "save", "saved configuration: {0}", getKey());
				}catch (Exception e) {
					Logger.logError(ConfigurationObject.class, "save", e,
							"Error in saving configuration");
					this.configuration.setProperty(getKey(),
							propertiesString);
					this.isNewConfiguration = false; // once saved as false because it exists in repository
				} finally {
		        	// This runs whether or not the write succeeded. The tenant override is dropped
		        	// from the cache and the flag is cleared, so the next save takes the usual
		        	// path.
		        	if ( fromTenant ) {
		        		//remove this tenant override from cache once values are saved in config / persist
		        		GlobalConfigHelper.getConfigInterface().removeConfigurationFromCache(this);
		        		this.fromTenant = false; //reverting back to false for the usual flow
		        	}
				}
			}
		}
	}

	@SuppressSecurityTrace
	public void dump(OutputStreamWriter osw) throws IOException {

		// convert properties to string from properties.
		String configString = propertiesToString(this.properties);
		configString = PropertyConverter.escapeDelimiters(configString,
				LIST_ESC_CHAR);
		// One "key = value" line is written per object.
		osw.write(getKey() + " = " + configString + "\n");  //$NON-NLS-1$

	}

	public static <V extends ConfigurationObject> void writeConfigurationToFile(
			OutputStreamWriter osw, Collection<V> configList)
			throws IOException, FileNotFoundException {

		for (Iterator<V> iter = configList.iterator(); iter.hasNext();) {
			ConfigurationObject configObject = (ConfigurationObject) iter
					.next();
			// Objects without properties are skipped, so nothing is written for them.
			if ( configObject.hasProperties() ) {
				configObject.dump(osw);
			}
		}
	}

	public void delete() {
		synchronized ( this.configuration ){
			this.configuration.clearProperty(getKey());
		}
	}

	/**
	 * 
	 * you can use isNew to determine whether
	 * config object exists in the repository
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		// This reports newness, not whether properties are present; hasProperties answers that.
		return isNew();
	}

	/**
	 * Return true only when loading because no saved settings exist. Will be
	 * false for default config objects, so we can continue to have static list
	 * of default config objects at app startup to have caching support.
	 * 
	 * @return true - if a new config , not saved in the Interface yet
	 */
	public boolean isNew() {
		return isNewConfiguration;
	}

	/**
	 * check whether this object holds any properties.
	 * 
	 * @return true when at least one property exists.
	 */
	public boolean hasProperties() {
		return this.properties != null && this.properties.entrySet() != null
				&& this.properties.entrySet().size() > 0;
	}

	/**
	 * return a list from a string of comma delimited character strings.
	 * 
	 * @param string
	 *            is a comma delimited with escaping list of character strings.
	 * @return the list of strings.
	 */
	public List stringToList(String string) {
		return PropertyConverter.split(string, ARRAY_DELIMITER);
	}

	/**
	 * return an array of strings from a comma delimited list of strings.
	 * 
	 * @param string
	 *            is a list of comma delimited strings.
	 * @return the array of strings.
	 */
	public String[] stringToArray(String string) {
		String[] array = null;
		// Null and "" both give an empty array, never null.
		if ( string == null || string.length() == 0 ) {
			// empty string and null equate to an empty array
			array = new String[0];
		} else {
			List list = PropertyConverter.split(string, ARRAY_DELIMITER);
			array = new String[list.size()];
			list.toArray(array);
		}
		return array;
	}

	/**
	 * perform the opposite of stringToArray
	 * 
	 * @param array
	 *            is an array of strings to be joined into a comma delimited
	 *            list.
	 * @return the joined string.
	 */
	public String arrayToString(String[] array) {
		// Null input gives null. Null elements are skipped and commas inside an element are
		// escaped, so {"a", null, "b,c"} gives "a,b\,c", which stringToArray splits back into two
		// values.
		if (array == null) {
			return null;
		}
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				if (stringBuffer.length() > 0) {
					stringBuffer.append(ARRAY_DELIMITER);
				}
				String escapedValue = PropertyConverter.escapeDelimiters(
						array[i], ARRAY_DELIMITER);
				stringBuffer.append(escapedValue);
			}
		}
		return stringBuffer.toString();
	}

	/**
	 * perform the opposite of stringToArray
	 * 
	 * @param list
	 *            is an array of strings to be joined into a comma delimited
	 *            list.
	 * @return the joined string.
	 */
	public String arrayToString(List<String> list) {
		// Same rules as the array form.
		if (list == null) {
			return null;
		}
		StringBuffer stringBuffer = new StringBuffer();
		for (String entry: list) {
			if (entry != null) {
				if (stringBuffer.length() > 0) {
					stringBuffer.append(ARRAY_DELIMITER);
				}
				String escapedValue = PropertyConverter.escapeDelimiters(
						entry, ARRAY_DELIMITER);
				stringBuffer.append(escapedValue);
			}
		}
		return stringBuffer.toString();
	}
	
	/**
	 * determines whether a key should not be saved back to the configuration
	 * repository.
	 * 
	 * @param key
	 * @return true when a key should not be saved.
	 */
	protected boolean skipThisPropertyWhenSaving(String key) {
		return false;
	}

	/**
	 * converts properties to a string for legacy reasons
	 * 
	 * @param properties
	 *            is a standard java properties object used in the original
	 *            properties file support.
	 * @return a string with delimitted entries, one for each property key.
	 */
	protected String propertiesToString(Properties properties) {
		// Builds "k1=v1;k2=v2". A ';' inside a value is written as the LIST_SEPARATOR text so the
		// stored string splits cleanly, and replaceListSeparators undoes this on load. Key order
		// follows the Properties hash order, and keys for which skipThisPropertyWhenSaving returns
		// true are left out.
		StringBuffer stringBuffer = new StringBuffer();

		for (Enumeration enumeration = properties.keys(); enumeration
				.hasMoreElements();) {
			String key = (String) enumeration.nextElement();

			if (!skipThisPropertyWhenSaving(key)) {
				if (stringBuffer.length() > 1) {
					stringBuffer.append(';');
				}
				String value = properties.getProperty(key);

				stringBuffer.append(key);
				stringBuffer.append("=");

				if ((value != null) && (value.indexOf(';') != -1)) {
					value = StringUtils.replace(value, String.valueOf(';'),
							LIST_SEPARATOR);
				}
				stringBuffer.append(value);
			}
		}

		return stringBuffer.toString();
	}

	public String covertEmptyStringtoNull(String value) {
		if (value != null && value.length() == 0) {
			value = null;
		}
		return value;
	}

	/**
	 * get a map of configuration given the configuration objectType and
	 * keyPrefix (optional)
	 * 
	 * @param configClass
	 *            is the class type of ConfigurationBean associated with
	 *            requested configuration objects
	 * @param idPrefix
	 *            is a key prefix used for identifying subsets of objectTypes.
	 * @param ids
	 *            is a list of ids identifying the desired configuration
	 * @param flags
	 *            first flag, when present, is whether to skip caching
	 * @return a map with key as objectId and value as configuration
	 */
	public <V extends ConfigurationObject> Map<String, V> getMap(Class<V> configClass,
			String idPrefix, String[] ids, boolean... flags) {
		// flags[0], when given, is passed on as skipCaching. Omitted flags mean cached lookups.
		boolean skipCaching = false;
		if (flags!=null && flags.length>0) {
			skipCaching = flags[0];
		}
		LinkedHashMap<String, V> map = getConfiguration(configClass,
				idPrefix, ids, skipCaching);
		return map;
	}

	/**
	 * get a configuration given the configuration objectType and keyPrefix
	 * (optional)
	 * 
	 * @param configClass
	 *            is the class type of ConfigurationBean associated with
	 *            requested configuration objects
	 * @param idPrefix
	 *            is a key prefix used for identifying subsets of objectTypes.
	 * @param ids
	 *            is list of object id strings
	 * @param flags
	 *            first flag, when present, is whether to skip caching
	 * @return a linked hash map with key as objectId and value as configuration
	 */

	private <V extends ConfigurationObject> LinkedHashMap<String, V> getConfiguration(
			Class<V> configClass, String idPrefix, String[] ids,
			boolean... flags) {

		LinkedHashMap<String, V> map = new LinkedHashMap<String, V>();
		boolean skipCaching = false;
		if (flags != null && flags.length > 0) {
			skipCaching = flags[0];
		}

		try {
			synchronized (map) {
				ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();
				// Null or empty ids are skipped. Entries keep the order of ids, and a repeated id
				// keeps its first position but holds the last lookup. A failure, including a null
				// ids array, is logged and the entries gathered so far are returned.
				for ( String id: ids ) {
					if ( id != null && id.length() > 0 ) {
						V config = configInterface.getConfiguration(configClass,
								idPrefix, id, skipCaching);
						map.put(id, config);
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(ConfigurationObject.class, "LinkedHasMap", e,
					"Error in getting configuration");
		}
		return map;
	}

	/**
	 * API to return the value according to the property type
	 * 
	 * @param field
	 *            is the property name, such as ApproveFileNameCheck
	 * @return the value of the property, such as true / false
	 */
	public Object getDataTypeValue(String field) {
		Class datatype = getDataType(field);
		String value = this.getPropertyValue(field);
		Object returnVal = null;

		try {
			// Without a declared type the value is guessed. "true" and "false" become Boolean. A
			// value containing a comma is split on every comma into a JSONArray, so "a,b" gives
			// ["a","b"]. Anything else stays a string.
			if (datatype == null) {
				if (value.equals("true")) {
					returnVal = true;
				} else if (value.equals("false")) {
					returnVal = false;
				} else if (value.indexOf(",") > -1) {
					String[] values = value.split(",");
					JSONArray jsonArray2 = new JSONArray();
					for (String element : values) {
						jsonArray2.add(element);
					}
					returnVal = jsonArray2;
				} else {
					returnVal = value;
				}

			} else if (datatype == String.class) {
				// A non-empty secret is never returned; the placeholder stands in for it.
				// setValues recognises the placeholder and leaves the stored secret unchanged.
				returnVal = (value != null && !value.isEmpty() && secretKeyIds.containsKey(field)) 
						? PLACEHOLDER_SECRET : value;

			} else if (datatype == Boolean.class) {
				returnVal = this.getBooleanPropertyValue(field);

			} else if (datatype == Integer.class) {
				// "NaN" is returned as the text itself, not parsed.
				if (value.equals("NaN")) { // filter out default value with NaN
					returnVal = value;
				} else {
					returnVal = this.getIntPropertyValue(field);
				}

			} else if (datatype == Long.class) {
				if (value.equals("NaN")) { // filter out default value with NaN
					returnVal = value;
				} else {
					returnVal = this.getLongPropertyValue(field);
				}

			} else if (datatype == Double.class) {
				if (value.equals("NaN")) { // filter out default value with NaN
					returnVal = value;
				} else {
					returnVal = this.getDoublePropertyValue(field);
				}

			} else if (datatype == String[].class) {
				returnVal = JSONUtils.toJSONArray(stringToArray(value));
			}

		} catch (Exception e) {
			Logger.logError(ConfigurationObject.class, "getDataTypeValue", e,
					"error converting property: {0}", field);

			// return the value as is for debugging purposes
			returnVal = value;
		}

		return returnVal;
	}

	/**
	 * get a JSONObject instance from this ConfigurationObject instance
	 * 
	 * @return a JSONObject representing content of this ConfigurationObject
	 *         instance
	 */
	public JSONObject toJSON() {
		return convertToJSON(false);
	}
	
	public JSONObject toJSON(boolean includeDependencies) {
		return convertToJSON(includeDependencies);
	}
	
	private JSONObject convertToJSON(boolean includeDependencies) {

		JSONObject json = new JSONObject();
		// populate the JSON object with key/value pairs from properties
		synchronized ( this.properties ){

			Set<Entry<Object, Object>> keys = this.properties.entrySet();
	
			for (Entry<Object, Object> entry : keys) {
				String key = entry.getKey().toString();
				// String values go through getDataTypeValue, so they are typed and secrets are
				// masked. Nested configuration objects are converted recursively.
				if ( entry.getValue() instanceof String ) {
					json.put(key, getDataTypeValue(key));
				} else if ( entry.getValue() instanceof ConfigurationObject ) {
					// Config Objects.
					ConfigurationObject configObj = (ConfigurationObject) entry.getValue();
					json.put(key, configObj.toJSON());
				} else {
					// hope that this is a primitive type or can be represented as a string
					json.put(key, entry.getValue());
				}
			}
		}

		// The id is the alias, which subclasses may change; globalId is always the full key.
		String id = getObjectIdAlias();
		if (id != null) {
			json.put("id", id);
		}
		json.put("globalId", getKey());

		return json;
	}

	/**
	 * create JSONObject that contains the database/persisted representation of
	 * this class. Used by import/export together with fromRawJSON
	 * to skip properties type lookups, for round trip export/import operation
	 * 
	 * @return
	 */
	JSONObject toRawJSON() {

		JSONObject json = new JSONObject();
		// populate the JSON object with key/value pairs from properties
		Set<Entry<Object, Object>> keys = this.properties.entrySet();

		// Values are copied as held in properties, with no type conversion and no masking, so
		// secrets stay in the encrypted form setProperty stored. fromRawJSON writes them back
		// unchanged.
		for (Entry<Object, Object> entry : keys) {
			String key = entry.getKey().toString();

			if ( entry.getValue() instanceof ConfigurationObject ) {
				ConfigurationObject configObj = (ConfigurationObject) entry
						.getValue();
				json.put(key, configObj.toRawJSON());
			} else {
				// hope that this is a primitive type or can be represented as a
				// string
				json.put(key, entry.getValue());
			}

		}

		if (getObjectId() != null) {
			json.put("id", getObjectId());
		}

		return json;
	}

	/**
	 * get a JSONObject instance to be used for the Settings page.
	 * 
	 * @return a JSONObject representing the model of property list for the
	 *         Settings page
	 */
	public JSONObject toJSONModel() {
		return new JSONObject();
	}

	protected JSONObject createJSONModelField(Object value, boolean readOnly,
			boolean disabled) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("value", value);
		jsonObject.put("readOnly", readOnly);
		jsonObject.put("disabled", disabled);
		return jsonObject;
	}

	protected JSONObject createJSONModelValidationField(Object value,
			boolean readOnly, boolean disabled, boolean required, String pattern) {
		JSONObject jsonObject = createJSONModelField(value, readOnly, disabled);
		jsonObject.put("required", required);
		jsonObject.put("pattern", pattern);
		return jsonObject;
	}

	protected JSONObject createJSONModelToggleField(Object value,
			boolean readOnly, boolean disabled, boolean checked) {
		JSONObject jsonObject = createJSONModelField(value, readOnly, disabled);
		jsonObject.put("checked", checked);
		return jsonObject;
	}

	protected void addIdNameToJSONModel(JSONObject model, boolean readOnly) {
		// id and name carry client-side validation patterns. Ids allow letters and digits only;
		// names exclude quotes, *, |, <, >, ?, : and slashes.
		model.put("type", getClass().getSimpleName());
		model.put("id", createJSONModelValidationField(getObjectId(), readOnly,
				false, true, "([a-zA-Z0-9])*"));
		model.put("name", createJSONModelValidationField(getName(), readOnly,
				false, true, "([^\"*|<>?:\\\\/])*"));
	}

	/**
	 * get the data type of the field or property of this configuration object
	 * 
	 * @param key
	 *            is the property name, such as ApprovedFileNameCheck
	 * @return the data type, such as Boolean, Integer, String, String[]
	 */
	protected Class getDataType(String key) {
		// Override this method to dynamically determine the data type for this
		// configuration.

		return null;
	}

	/**
	 * Set a property in this configuration
	 * 
	 * @param key
	 *            the property key
	 * @param value
	 *            the property value
	 */
	@SuppressSecurityTrace
	public void setProperty(String key, String value) {
		// The value processor runs before the null check, so it can turn a value into null and
		// make the call a no-op. A null key or value never removes a property.
		value = valueProcessor.beforeSetProperty(key, value);
		if ( key == null || value == null ) {
			Logger.logDebug(this, "setProperty", "key and/or value is null for key {0}", key);
		} else {
			validateKey( key );

			// Secret values are stored encrypted with the cipher chosen by the @Secret value. A
			// null encryption result is stored as "".
			if ( secretKeyIds.containsKey(key) ) {
				String encrypted = CryptoHelper.cipher( secretKeyIds.get(key) ).encrypt(value);
				properties.setProperty(key, encrypted == null ? "" : encrypted);
			} else {
				this.properties.setProperty(key, value);
			}
		}
	}

	/**
	 * Decrypt password, other implementation to process value before return
	 * 
	 * @param key
	 *            the property key
	 * @return String the property value
	 */
	public String getPropertyValue(String key) {
		return decryptSecretValue(key, this.properties.getProperty(key) );
	}

	private String decryptSecretValue(String key, String value) {
		// If decryption fails, the error is logged and the stored text is returned as it is.
		if ( secretKeyIds.containsKey(key) ) {
			try {
				return CryptoHelper.cipher( secretKeyIds.get(key) ).decrypt( value );
			} catch (Exception e) {
				Logger.logError(this, "decryptSecretValue", e, "failed to decrypt secret: {0}", key);
			}
		}
		return value;
	}

	/**
	 * Utility method to get a property value as a boolean.
	 * 
	 * @param key
	 *            is the property key used in the properties.
	 * @return whether the property for the key is true or false.
	 */
	public boolean getBooleanPropertyValue(String key) {

		boolean value;
		try {
			String stringValue = this.properties.getProperty(key);
			// A missing value falls back to DEFAULT_PROPERTY_VALUE_MAP. Any value other than
			// "true" yields false.
			if (stringValue == null) {
				stringValue = DEFAULT_PROPERTY_VALUE_MAP.get(key);
			}
			value = Boolean.parseBoolean(stringValue);
		} catch (Throwable e) {
			try {
				value = Boolean.parseBoolean(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			} catch (Throwable e2) {
				value = false;
			}
		}
		return value;
	}

	/**
	 * Utility method to get a property value as an integer.
	 * 
	 * @param key
	 *            is the property key used in the properties.
	 * @return the configured integer value for the key.
	 */
	public int getIntPropertyValue(String key) {

		int value;
		try {
			String stringValue = this.properties.getProperty(key);
			// A missing or unparseable value falls back to DEFAULT_PROPERTY_VALUE_MAP, then to 0.
			// Example: "abc" with default "5" gives 5; with no default it gives 0. The long and
			// double getters follow the same chain.
			value = Integer.parseInt(stringValue);
		} catch (Throwable e) {
			try {
				value = Integer.parseInt(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			} catch (Throwable e2) {
				value = 0;
			}
		}
		return value;
	}

	/**
	 * Utility method to get a property value as a long.
	 * 
	 * @param key
	 *            is the property key used in the properties.
	 * @return the configured long value for the key.
	 */
	public long getLongPropertyValue(String key) {

		long value;
		try {
			String stringValue = this.properties.getProperty(key);
			value = Long.parseLong(stringValue);
		} catch (Throwable e) {
			try {
				value = Long.parseLong(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			} catch (Throwable e2) {
				value = 0;
			}
		}
		return value;
	}

	/**
	 * Utility method to get a property value as a double.
	 * 
	 * @param key
	 *            is the property key used in the properties.
	 * @return the configured double value for the key.
	 */
	public double getDoublePropertyValue(String key) {

		double value;
		try {
			String stringValue = this.properties.getProperty(key);
			value = Double.parseDouble(stringValue);
		} catch (Throwable e) {
			try {
				value = Double.parseDouble(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			} catch (Throwable e2) {
				value = 0.0;
			}
		}
		return value;
	}

	/**
	 * Utility method to get a property value as a string with a default string
	 * value.
	 * 
	 * @param key
	 *            is the property key used in the properties.
	 * @return the configured String value or default value for the key.
	 */
	public String getPropertyValue(String key, String defaultValue) {

		String value = this.properties.getProperty(key);
		// An empty stored value counts as missing and yields the default. Only a present value is
		// decrypted.
		return ((value == null || value.isEmpty()) ? defaultValue : decryptSecretValue(key, value) );
	}

	/**
	 * Utility method to get a property value as an int with a default int value.
	 * 
	 * @param key
	 *            is the property key used in the properties.
	 * @return the configured int value or default value for the key.
	 */
	public int getPropertyValue(String key, int defaultValue) {

		int returnValue = defaultValue;
		String value = this.properties.getProperty(key);
		if (value == null || value.isEmpty()) {
			returnValue = defaultValue;
		} else {
			try {
				// An unparseable value yields the default.
				returnValue = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				// returnValue is defaultValue already
			}
		}
		return returnValue;
	}

	/**
	 * Utility method to get a property value as a long with a default long
	 * value.
	 * 
	 * @param key
	 *            is the property key used in the properties.
	 * @return the configured long value or default value for the key.
	 */
	public long getPropertyValue(String key, long defaultValue) {

		String value = this.properties.getProperty(key);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		// Unlike the int form, an unparseable value throws NumberFormatException.
		return Long.parseLong(value);
	}

	/**
	 * get the property names declared as constants by this class
	 * 
	 * @return a Map of property names, each name also used as the key
	 */
	protected Map<String, String> getPropertyNames() {
		
		// The names are cached per concrete class, so the reflection scan runs once per class
		// while the cache holds them. If the cache cannot be reached, the names are rebuilt on
		// each call.
		String key = this.getClass().getName() + ".getConstants.";
		CacheInterface myCache = null;
		Map<String, String> constants = null;
		
		try {
			myCache = GlobalConfigHelper.getConfigInterface().getCache();
			constants = (Map<String, String>) myCache.get(key);

		} catch (Exception ex) {
			Logger.logError(this, "getPropertyNames", ex, "Key is: {0}", key);
		}

		if (constants == null) {
			
			constants = new LinkedHashMap<String, String>();

			try {
				synchronized (constants) {
					Class<?> c = this.getClass();
					// With @ExtendedConfig, the direct superclass's constants are added first.
					// Only one level up is scanned.
					if (c.getDeclaredAnnotation(ExtendedConfig.class) != null
							&& c.getSuperclass() != this.getClass()) {
						// need to include constants up the hierarchy
						extractDeclaredPropertyNames(c.getSuperclass(), constants);
					}
					extractDeclaredPropertyNames(c, constants);
				}

			} catch (Exception e) {
				Logger.logError(ConfigurationObject.class, "getPropertyNames",
						e, "Key is: {0}", key);
			}

			if ( myCache != null ) {
				myCache.add(key, constants);
			}
		}
		return constants;
	}

	private void extractDeclaredPropertyNames(Class cls,
			Map<String, String> constants) throws IllegalAccessException {

		Field[] flds = cls.getDeclaredFields();

		// Only fields whose modifiers equal exactly 26, that is private (2) + static (8) + final
		// (16), count as property names. A public or protected constant, or one with any extra
		// modifier, is left out, and so are enum constants.
		for (Field f : flds) {
			/**
			 * extract all private static final String fields as property names
			 */
			if (!f.isEnumConstant() && (MODIFIER == f.getModifiers())
					&& f.getType() == String.class) {
				f.setAccessible(true);
				// For a static field the instance argument is ignored, so each constant's value
				// becomes both the key and the value of the map.
				constants.put((String) f.get(this), (String) f.get(this));
			}
		}
	}

	/**
	 * Set the values in the configuration object based on the values from the
	 * JSONObject
	 */
	public void setValues(JSONObject json) {
		setValues(json, false, false);
	}

	/**
	 * Set the values in the configuration object based on the values from the
	 * JSONObject
	 */
	public void setValues(JSONObject json, boolean forceUpdate) {
		setValues(json, forceUpdate, false);
	}

	/**
	 * Set the values in the configuration object based on the values from the
	 * JSONObject
	 */
	public void setValues(JSONObject json, boolean forceUpdate,
			boolean isJSONModel) {
		setValues(json, forceUpdate, false, isJSONModel);
	}

	/**
	 * Set the values in the configuration object based on the values from the
	 * JSONObject
	 */
	public void setValues(JSONObject json, boolean forceUpdate,
			boolean skipEncoding, boolean isJSONModel) {
		if (!isJSONModel) {
			Map<String, String> names = getPropertyNames();

			Set<Entry<Object, Object>> keys = json.entrySet();
			for (Entry<Object, Object> entry : keys) {
				String key = (String) entry.getKey();
				// Keys that are not declared property names are ignored unless forceUpdate is set.
				if (forceUpdate || names.containsKey(key)) { // make sure is a
																// supported
																// property
					String sValue = convertObjectValueToStringValue(
							entry.getValue(), skipEncoding);
					// The placeholder sent back for an unchanged secret is skipped, so the stored
					// secret is kept.
					if ( sValue.equals( PLACEHOLDER_SECRET ) && secretKeyIds.containsKey(key) ) {
						// admin modifies other values don't overwrite password value
					} else {
						setProperty(key, sValue);
					}
				}
			}
		} else {
			fromJSONModel(json, forceUpdate, skipEncoding);
		}
	}

	/**
	 * Array elements are joined with commas after any comma inside an element is escaped, so
	 * ["a","b,c"] gives "a,b\,c". Unless skipEncoding is set, backslashes are doubled first, so
	 * C:\x becomes C:\\x. A null scalar becomes "".
	 */
	private String convertObjectValueToStringValue(Object value,
			boolean skipEncoding) {
		String sValue = null;
		if (value instanceof JSONArray) {
			// handle the property as an array
			JSONArray jsonArray = (JSONArray) value;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < jsonArray.size(); i++) {
				if (i > 0) {
					buffer.append(ARRAY_DELIMITER);
				}
				Object obj = jsonArray.get(i);
				String sValue1 = null;
				if (obj instanceof String) {
					sValue1 = (String) obj;
				} else {
					sValue1 = obj.toString();
				}
				if (!skipEncoding) {
					// escape backslashes
					sValue1 = sValue1.replace("\\", "\\\\");
				}
				sValue1 = PropertyConverter.escapeListDelimiter(sValue1,
						ARRAY_DELIMITER);
				buffer.append(sValue1);
			}
			sValue = buffer.toString();
		} else {
			// handle the property as a string
			sValue = (value != null) ? value.toString() : ""; //$NON-NLS-1$
			if (!skipEncoding) {
				// escape backslashes
				sValue = sValue.replace("\\", "\\\\");
			}
		}
		return sValue;
	}

	/**
	 * Set the values in the configuration object based on the values from the
	 * JSONObject
	 */
	public void fromJSONModel(JSONObject jsonObj, boolean forceUpdate,
			boolean skipEncoding) {
		// Null or empty input is ignored. Unlike setValues, a JSONObject value or array element is
		// unwrapped to its "value" entry, the shape createJSONModelField produces.
		if (jsonObj != null && jsonObj.size() > 0) {
			Set<String> keys = jsonObj.keySet();
			Iterator<String> iter = keys.iterator();
			Map<String, String> names = getPropertyNames();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = jsonObj.get(key);
				String sValue = null;
				if (forceUpdate || names.containsKey(key)) {
					if (value instanceof JSONArray) {
						// handle the property as an array
						JSONArray jsonArray = (JSONArray) value;
						StringBuffer buffer = new StringBuffer();
						for (int i = 0; i < jsonArray.size(); i++) {
							if (i > 0)
								buffer.append(ARRAY_DELIMITER);
							Object obj = jsonArray.get(i);
							if (obj instanceof String) {
								sValue = (String) obj;
							} else if (obj instanceof JSONObject) {
								sValue = ((JSONObject) obj).get("value")
										.toString();
							} else
								sValue = obj.toString();
							if (!skipEncoding) {
								// escape backslashes
								sValue = sValue.replace("\\", "\\\\");
							}
							sValue = PropertyConverter.escapeListDelimiter(
									sValue, ARRAY_DELIMITER);
							buffer.append(sValue);
						}
						sValue = buffer.toString();
					} else if (value instanceof JSONObject) {
						// A field whose value is null or absent is stored as an empty string
						Object fieldValue = ((JSONObject) value).get("value");
						sValue = (fieldValue != null) ? fieldValue.toString() : ""; //$NON-NLS-1$
						if (!skipEncoding) {
							// escape backslashes
							sValue = sValue.replace("\\", "\\\\");
						}
					} else {
						// handle the property as a string
						sValue = (value != null) ? value.toString() : ""; //$NON-NLS-1$
						if (!skipEncoding) {
							// escape backslashes
							sValue = sValue.replace("\\", "\\\\");
						}
					}
					
					if (sValue.equals(PLACEHOLDER_SECRET)
							&& secretKeyIds.containsKey(key)) {
						// admin modifies other values don't overwrite password value
					} else {
						setProperty(key, sValue);
					}
				}
			}
		}
	}

	/**
	 * Set the values in the configuration object based on the values from the
	 * JSONObject
	 */
	void fromRawJSON(JSONObject json) {
		// not using common setValues,
		// we want to preserve JSON raw values as they are
		Map<String, String> names = getPropertyNames();

		Set<Entry<Object, Object>> keys = json.entrySet();
		for (Entry<Object, Object> entry : keys) {
			String key = (String) entry.getKey();
			if (names.containsKey(key)) { // make sure is a supported
											// property
				String sValue = convertObjectValueToStringValue(
						entry.getValue(), true);
				// This writes directly to properties and bypasses setProperty. There is no value
				// processor, key validation, encryption or backslash doubling, so exported values
				// come back unchanged.
				this.properties.setProperty(key, sValue);
			}
		}
	}

	/**
	 * Remove a list of objects value from a property that is a list of objects.
	 * 
	 * This is useful for removing repository, navigator views, or icons when a
	 * repository or app is removed.
	 * 
	 * @param key
	 *            - the property key
	 * @param deleteValues
	 *            - the list of values to remove form the list, if present.
	 * 
	 */
	public void removeValuesFromList(String key, List<String> deleteValues) {
		removeValuesFromList(key, deleteValues, this.properties);
	}

	/**
	 * Remove a list of objects value from a property that is a list of objects,
	 * from a supplied properties param.
	 * 
	 * This is useful in situations where there is a temporary set of properties
	 * where default configuration objects override what's in the tenant space.
	 * 
	 * This is useful for removing repository, navigator views, or icons when a
	 * repository or app is removed.
	 * 
	 * @param key
	 *            - the property key
	 * @param deleteValues
	 *            - the list of values to remove form the list, if present.
	 * @param props
	 *            - the properties from which the list should be modified.
	 */
	protected void removeValuesFromList(String key, List<String> deleteValues,
			Properties props) {

		// A missing property gives an empty array, so nothing changes. Matching is exact. Removing
		// every entry leaves the property set to "".
		String[] array = stringToArray(props.getProperty(key));
		boolean removed = false;
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			String val = array[i];
			if (!isInList(deleteValues, val)) {
				if (stringBuffer.length() > 0) {
					stringBuffer.append(ARRAY_DELIMITER);
				}
				String escapedValue = PropertyConverter.escapeDelimiters(
						val, ARRAY_DELIMITER);
				stringBuffer.append(escapedValue);
			} else {
				removed = true;
			}
		}
		// only reset if there was a change
		if (removed) {
			props.setProperty(key, stringBuffer.toString());
		}
	}

	boolean isInList(List<String> keys, String key) {
		for (int i = 0; i < keys.size(); i++) {
			String keyEntry = keys.get(i);
			if ( keyEntry.equals( key ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Convenience method to add an object value to a property that is a list of
	 * objects.
	 * 
	 * This is useful for adding repository, navigator views, or icons.
	 * 
	 * @param key
	 *            - the property key
	 * @param value
	 *            - the value / id of the object to add.
	 * 
	 */
	@SuppressSecurityTrace
	public void addValueToList(String key, String value) {
		value = valueProcessor.beforeSetProperty(key, value);
		if ( key == null || value == null ) {
			Logger.logDebug(this, "setProperty", "key and/or value is null for key {0}", key);
		} else {
			validateKey( key );

			String[] array = stringToArray(this.properties.getProperty(key));
			List<String> arrayOfKeys = Arrays.asList( array );
			// Values already present are not added again. Example: "a,b" plus "c" gives "a,b,c";
			// plus "b" leaves it unchanged. Unlike setProperty, the value is never encrypted.
			if ( !arrayOfKeys.contains(value) ) {
				String[] newArray = new String[array.length + 1];
				for (int i = 0; i < array.length; i++) {
					newArray[i] = array[i];
				}
				newArray[array.length] = value;
				this.properties.setProperty(key, arrayToString(newArray));
			}
		}
	}

	/**
	 * Convenience method to set a default property value if one does not exist.
	 * 
	 * @param propertyName
	 *            - the property name
	 * @param defaultValue
	 *            - the value to set when the property is missing.
	 * 
	 */
	protected void setDefaultValue(String propertyName, String defaultValue) {
		// An existing key keeps its value even when it is empty, and a null default is never
		// stored.
		if ( !properties.containsKey(propertyName) && defaultValue != null ) {
			properties.setProperty(propertyName, defaultValue);
		}
	}

	/**
	 * Here for logging purposes, understanding regular expression matching
	 * issues. Returns the object id.
	 * 
	 * @return objectId
	 */
	@Override
	public String toString() {
		return getObjectId();
	}

	/**
	 * @return the tenantId
	 */
	protected String getTenantId() {
		// Resolved once from the configuration type and then kept. If the type is neither kind,
		// the value stays null and is checked again on every call.
		if (tenantId==null && this.configuration!=null){
			if (this.configuration instanceof ConfigSvcConfiguration)
				tenantId = ((ConfigSvcConfiguration)configuration).getTenantId();
			if (this.configuration instanceof DefaultTenantConfigWrapper)
				tenantId = ((DefaultTenantConfigWrapper)configuration).getTenantId();
		}
		return tenantId;
	}

	@Override
	@SuppressSecurityTrace
	public Object clone() throws CloneNotSupportedException {
		try {
			// This makes a deep copy through serialization. configuration and valueProcessor are
			// transient, so they come back null and are reattached from this object; the copy
			// shares them rather than duplicating them. Any failure surfaces as
			// CloneNotSupportedException without the cause.
			ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(byteArrayOut);
			objectOut.writeObject(this);
			objectOut.close();
			byteArrayOut.close();
			
			ByteArrayInputStream byteArrayIn = new ByteArrayInputStream( byteArrayOut.toByteArray() );
			ObjectInputStream objectIn = new ObjectInputStream(byteArrayIn);
			ConfigurationObject config = (ConfigurationObject)objectIn.readObject();
			objectIn.close();
			byteArrayIn.close();
			
			config.configuration = configuration;
			config.valueProcessor =valueProcessor;
			
			return config;
		} catch (Exception e) {
			throw new CloneNotSupportedException();
		}
	}

	protected void resetNonTenantSettings() throws ConfigurationException { 
		//this method needs to be overridden by setting specific subclasses of configObject
	}
}
