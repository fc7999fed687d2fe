package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertyConverter;
import org.apache.commons.lang.StringUtils;

/**
 * base Class to hold on to properties definitions
 */
public abstract class ConfigurationObject implements Serializable {
	

	private static final long serialVersionUID = -448701703923870159L;
	protected static final char     ARRAY_DELIMITER = ',';
	protected static final char     KEY_DELIMITER   = '.';
	
	protected static final char		LIST_ESC_CHAR = '\\';
	protected static final String	LIST_ESCAPE = String.valueOf(LIST_ESC_CHAR);
    protected static final String   LIST_SEPARATOR = "\\u003B";  //Unicode value for ; so it is not read as a separator in the stored string
	/**
	 * Bit sum of private (2), static (8) and final (16) in java.lang.reflect.Modifier;
	 * getPropertyNames compares for equality, so a constant that is public, protected or has any
	 * extra modifier is not picked up.
	 */
	protected static final int      MODIFIER = 26; // private static final

	protected transient Configuration configuration;
	
	/**
	 * initialized from configuration
	 */
	protected Properties properties;
	
	/**
	 * when set, save does nothing
	 */
	protected boolean cloned = false;
	
	/**
	 * Says to return a copy to edit, but not update the cache.
	 */
	protected boolean returnCopyFromCache = false; 
	
	/**
	 * The tenant id of configuration invoking object.
	 */
	private String tenantId;
	
	/**
	 * Map of default property values to be set in Map
	 */
	protected Map<String, String> DEFAULT_PROPERTY_VALUE_MAP = new HashMap<String, String>();
	
	private String objectId;
	
	private String idPrefix;

	/**
	 * The configuration was loaded without any properties
	 */
	private boolean isNewConfiguration = false;

	public ConfigurationObject( Configuration configuration, String idPrefix, String objectId ) {
		this.configuration = configuration;
		this.objectId = objectId;
		this.idPrefix = idPrefix;
		
		// load runs before any subclass constructor body, so getObjectType, getTenantId and
		// DEFAULT_PROPERTY_VALUE_MAP see only the state that exists at that point. Load errors are
		// logged, not thrown, so construction always completes.
		load();
	}
	
	public Configuration getConfigurationObject() {
		return configuration;
	}
	
 	public abstract String getObjectType();

	public String getName() {
		return "";
	}
	
	/**
	 * 
	 * @return whether a copy should be returned to edit, without updating the cache.
	 */
	public boolean returnCopyFromCache() {
		return this.returnCopyFromCache;
	}
	
	
	public String getObjectId() {
		return objectId;
	}
	
	public String getIdPrefix() {
		return idPrefix;
	}

	public String getKey() {
		// Example: type "x", prefix "p", id "i" gives "x.p.i"; a null or empty prefix gives "x.i".
		String key = (null != idPrefix && idPrefix.length()!=0) ? 
				getObjectType() + KEY_DELIMITER + idPrefix + KEY_DELIMITER + objectId :
				getObjectType() + KEY_DELIMITER + objectId;
		return key;
	}
	
	public Collection getList(String type, String appName, HttpServletRequest request) {
		return null ;
	}

	protected void setProperties(Properties properties) {
		this.properties = properties;
	}
 
	public void performSyncedUpdate(SyncedUpdateHandlerInterface syncHandler) {
		try {
			// The database store does its own reload, update and save under the configuration
			// lock. Other stores reload, update and save here without a lock. Errors are only
			// logged.
			if (this.configuration instanceof DatabaseConfiguration) { 
				synchronized (configuration) {           
					((DatabaseConfiguration)configuration).performSyncedUpdate(this, syncHandler);
				}
			}
			else {
				this.load();
				syncHandler.update(this);
				this.save();
			}
		}
		catch(Exception e) {
			AdminLogger.logError(ConfigurationObject.class, "load", "Error in getting configuration, key is " + getKey(), e);
		}
	}
	
	/**
	 *  configuration store into properties
	 */
	public void load()  {		
		String key = null;
		try {
			AbstractConfiguration defaultConfigInterface = GlobalConfigHelper.getConfigInterface(getTenantId()).getDefaultConfiguration();
			key = getKey();
			// The lookup order depends on the key prefix. "icon.navigator.default" keys read only
			// this object's configuration. The three status, filetype and interfaceText prefixes
			// try this configuration first, then the default one. Every other key prefers the
			// default configuration over this one.
			if (key.startsWith("icon.navigator.default")) {
				if (null != configuration && configuration.containsKey(key)) {
					synchronized (configuration) {
						properties = configuration.getProperties(key);
					}
				}
				else {
					properties = new Properties();
				}
			}
			else if (key.startsWith("iconStatus.navigator.") || key.startsWith("filetype.navigator") || key.startsWith("interfaceText.navigator")) {
				if (null != configuration && configuration.containsKey(key)) {
					synchronized(configuration) {
						properties = configuration.getProperties(key);
					}
				}
				else if (null != defaultConfigInterface && defaultConfigInterface.containsKey(key)) {
					properties = defaultConfigInterface.getProperties(key);
				}
				else {
					properties = new Properties();
				}
			}
			else {
				if (null != defaultConfigInterface && defaultConfigInterface.containsKey(key)) {
					properties = defaultConfigInterface.getProperties(key);
				}
				else if (null != configuration) {
					synchronized (configuration) {
						properties = configuration.getProperties(key);
					}
				}
				else{
					properties = new Properties();
				}
			}

            // Newness is decided before defaults are filled in below, so an object that has only
            // default values still counts as new.
            if (properties.isEmpty()) {
                this.isNewConfiguration  = true;
            }
            else {
                this.isNewConfiguration  = false;

                //values are saved with the escaped form of ;
                //replace it back with ;
                Enumeration e = properties.keys();
                String keyValue = null, value = null;
                while (e.hasMoreElements()) {
                    keyValue = (String)e.nextElement();
                    value = (String)properties.get(keyValue);
                    if (value.indexOf(LIST_SEPARATOR) != -1) {
                        // Only values of existing keys are replaced and no keys are added, so the
                        // enumeration stays valid.
                        properties.put(keyValue, StringUtils.replace(value, LIST_SEPARATOR, String.valueOf(';') ));
                    }
                }
            }
			
			//set default values for keys that don't exist yet
			for (Map.Entry<String, String> entry : DEFAULT_PROPERTY_VALUE_MAP.entrySet()) {
				setDefaultValue(entry.getKey(), entry.getValue());
			}
		}
		catch(Exception e) {
			AdminLogger.logError(ConfigurationObject.class, "load", "Error in getting configuration, key is " + key, e);
		}
	}

	/**
	 * properties may have changed save into configuration
	 */
	public void save() throws ConfigurationException {
		// isNewConfiguration is cleared only when a write succeeds. A failed write is tried once
		// more and then logged and reported to the caller.
		if(!this.cloned) { //if its cloned than save will do nothing
			String propertiesString = propertiesToString( properties );
			synchronized (configuration) {  //add multi threading support
				try {
					configuration.setProperty(getKey(), propertiesString);
					this.isNewConfiguration = false;
				}
				catch(Exception e) {
					AdminLogger.logError(ConfigurationObject.class, "save", "Error in saving configuration, propertiesString is " + propertiesString, e);
					try {
						//try again
						configuration.setProperty(getKey(), propertiesString);
						this.isNewConfiguration = false;
					}
					catch(Exception e2) {
						AdminLogger.logError(ConfigurationObject.class, "save retry", "Error in saving configuration, propertiesString is " + propertiesString, e2);
						throw new ConfigurationException(e2);
					}
				}	 
			}
		}
	}
	
	/**
	 * dump properties into OutputStreamWriter
	 */
	public void dump(OutputStreamWriter osw)
	 throws java.io.IOException {		
		// Writes one line per object, "key = k1=v1;k2=v2", with the string escaped using
		// LIST_ESC_CHAR.
		String configString =  propertiesToString( properties );		
		configString = PropertyConverter.escapeDelimiters(configString, LIST_ESC_CHAR);
		osw.write(getKey()+" = "+configString+"\n");
	}
	
	/**
	 * dump each configuration object that has properties into OutputStreamWriter
	 */
	public static <V extends ConfigurationObject> void writeConfigurationToFile(OutputStreamWriter osw, Collection<V> configList) throws IOException, FileNotFoundException {
		for (ConfigurationObject configObject : configList) {
			// Objects with no properties produce no line at all.
			if (configObject.hasProperties()) {
				configObject.dump(osw);
			}
		}
	}
	
	/**
	 * delete properties from configuration
	 */
	public void delete() {	
		synchronized (configuration) {
			configuration.clearProperty(getKey());			
		}
	}

	/**
	 * Reports the state from load and save, not the current number of properties.
	 */
	public boolean isEmpty() {
		return isNew();
	}
	
	/**
	 * 
	 * @return true if the configuration was newly created
	 */
	public boolean isNew() {
		return isNewConfiguration;
	}
	
	/**
	 * Indicates if this object has properties
	 */
	public boolean hasProperties() {
		return (properties!=null && properties.entrySet()!=null && properties.entrySet().size()>0);
	}
	
	public List stringToList( String string ) {
		return PropertyConverter.split(string, ARRAY_DELIMITER);
	}
	
	public String[] stringToArray(String string) {
		String[] array = null;

		// A null or empty input gives a zero-length array, never null. An escaped comma stays
		// inside one element, so "a\,b,c" gives two elements.
		if( string == null || string.length() == 0 ) {
			array = new String[0];
		}
		else {
			List list = PropertyConverter.split(string, ARRAY_DELIMITER);
			array = new String[list.size()];
			list.toArray(array);
		} 
		return array;
	}
	
	public String arrayToString( String[] array ) {
		if (array==null) return null;
		
		StringBuffer stringBuffer = new StringBuffer();		 	
		for( int i=0;i<array.length;i++ ) {
			// Null elements are skipped without leaving an empty slot. A null array gives null and
			// an empty array gives "". Example: {"a,b", null, "c"} becomes "a\,b,c".
			if (array[i] != null) {
				if(stringBuffer.length() > 0) {
					stringBuffer.append( ARRAY_DELIMITER ); 
				}
				String escapedValue = PropertyConverter.escapeDelimiters(array[i], ARRAY_DELIMITER);
				stringBuffer.append(escapedValue);
			}
		}

		return stringBuffer.toString();
	}

	public String arrayToString(List<String> strings) {
		if (strings==null) return null;
		
		StringBuffer stringBuffer = new StringBuffer();		 	
		for (String entry: strings) {
			if (entry != null) {
				if(stringBuffer.length() > 0) {
					stringBuffer.append( ARRAY_DELIMITER ); 
				}
				String escapedValue = PropertyConverter.escapeDelimiters(entry, ARRAY_DELIMITER);
				stringBuffer.append(escapedValue);
			}
		}

		return stringBuffer.toString();
	}
	
	/** Override and return true to include a property in the configuration store, yet remove it from the properties 
	    collection when saving */
	protected boolean skipThisPropertyWhenSaving(String key) {
		return false;
	}

	/**
	 * utility method for converting properties into properties string
	 */
	protected String propertiesToString( Properties properties ) {
		StringBuffer stringBuffer = new StringBuffer();
		Enumeration enumeration = properties.keys();
		while(enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			if( skipThisPropertyWhenSaving( key ) ) {
				continue;
			}
			if(stringBuffer.length() > 1 ) {
				stringBuffer.append(';');
			}

			String value = properties.getProperty(key);
		
			// Pairs are written as "k1=v1;k2=v2". A ';' inside a value is replaced with the
			// LIST_SEPARATOR text so it cannot split a pair. A null value is written as the text
			// "null".
			stringBuffer.append( key );
			stringBuffer.append("=");
            //escape ; inside values so it isn't read as a separator
            if (value != null && value.indexOf(';') != -1) {
                value = StringUtils.replace(value, String.valueOf(';'), LIST_SEPARATOR);
            }

			stringBuffer.append(value);
		}
		return stringBuffer.toString();
	}
	
	public String covertEmptyStringtoNull(String currentstring){
		String newstring = currentstring;
		
		if (newstring != null && newstring.length() == 0)
		{
			newstring = null;
		}		
		return newstring;		
	}
	
	/**
	 *  returns a Map of objects based on an id
	 */
	public <V extends ConfigurationObject> Map<String, V> getMap(Class<V> classNameObj, String idPrefix, String[] idArray, boolean... skipCache) {
		
		LinkedHashMap<String, V> map = null;	
		// Only the first skipCache flag is used; passing none means the cache is used.
		boolean noCache = (skipCache !=null && skipCache.length > 0)?skipCache[0]: false;
		map = getConfiguration(classNameObj, idPrefix, idArray, noCache);
		
		return map;
	}

	private <V extends ConfigurationObject> LinkedHashMap<String, V> getConfiguration(Class<V> classNameObj, String idPrefix, String[] idArray, boolean... skipCache) {   
		LinkedHashMap<String, V> map = new LinkedHashMap<String, V>();
		boolean noCache = (skipCache !=null && skipCache.length > 0)?skipCache[0]: false;
		try {
			synchronized (map) {
				//load configuration objects for map
				ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(getTenantId());
				// The map follows idArray order. Null and empty ids are skipped, and a repeated id
				// keeps its first position with the last loaded object. An exception stops the
				// loop, and the entries loaded so far are returned.
				for (String id : idArray) {
					if ( (id != null) && id.length()>0 ) {
						V obj = configInterface.getConfiguration(classNameObj, idPrefix, id, noCache);
						map.put(id, obj);
					}
				}//for (...);
			}//synchronized( map );
		}//try
		catch(Exception e) {
			AdminLogger.logError(ConfigurationObject.class, "LinkedHasMap", "Error in getting configuration", e);
		}
		return map;
	}
		
	public Object getDataTypeValue(String key) {
		Class datatype = getDataType(key);
		String value = getPropertyValue(key);
		Object returnVal = null;
		try {
			// With no declared type, the value is guessed: exactly "true" or "false" becomes a
			// Boolean, and any comma makes a JSONArray split on raw commas, so "a,b" becomes
			// ["a","b"]. A missing key leaves value null, and the resulting exception is logged
			// and null is returned.
			if(datatype == null) {
				// guess data type
				if (value.equals("true")) {
					returnVal = true;
				} else if (value.equals("false")) {
					returnVal = false;
				} else if (value.indexOf(",") > -1) {
					// is String array
					String[] values = value.split(",");
					JSONArray jsonArray2 = new JSONArray();
					for (String element : values) {
						jsonArray2.add(element);
					}
					returnVal = jsonArray2;				
				} else{
					// assume is a string
					returnVal = value;
				}
			}
			else{
				if (datatype == String.class) {
					returnVal = value;
				} else if (datatype == Boolean.class) {
					returnVal = getBooleanPropertyValue(key);
				} else if (datatype == Integer.class) {
					// its possible that the value is actually NaN
					if (value.equals("NaN")) {
						returnVal = value;
					} else
						returnVal = getIntPropertyValue(key);
				} else if (datatype == Long.class) {
					
					// its possible that the value is actually NaN
					if (value.equals("NaN")) {
						returnVal = value;
					} else
						returnVal = getLongPropertyValue(key);
				} else if (datatype == Double.class) {
					// its possible that the value is actually NaN
					if (value.equals("NaN")) {
						returnVal = value;
					} else
						returnVal = getDoublePropertyValue(key);
				} else if (datatype == String[].class) {
					returnVal =  JSONUtils.toJSONArray(stringToArray(value));
				}
			}
		}catch(Exception e){
			AdminLogger.logError(ConfigurationObject.class, "getDataTypeValue", "error converting property " + key + " value " + value + ": " + e.getMessage());
			returnVal = value;
		}
		return returnVal;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		Set<Map.Entry<Object, Object>> keys = properties.entrySet();
		for (Map.Entry<Object, Object >entry : keys) {
			String key = entry.getKey().toString();
			
			if (entry.getValue() instanceof String) {
				json.put(key, getDataTypeValue(key));
			} else if (entry.getValue() instanceof ConfigurationObject) {
				ConfigurationObject configObj = ((ConfigurationObject)entry.getValue());
				json.put(key, configObj.toJSON());
			}else{
				json.put(key, entry.getValue());
			}
		}
		
		// put id in after populating the internal properties so it overrides any id property
		if (getObjectId() != null) {
			json.put("id", getObjectId());
		}
		
		return json;
	}
	
	public JSONObject toJSONModel() {
		return new JSONObject();
	}
	
	protected JSONObject createJSONModelField(Object value, boolean readOnly, boolean disabled) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("value", value);
		jsonObject.put("readOnly", readOnly);
		jsonObject.put("disabled", disabled);
		return jsonObject;
	}
	
	protected JSONObject createJSONModelValidationField(Object value, boolean readOnly, boolean disabled, boolean required, String pattern) {
		JSONObject jsonObject = createJSONModelField(value, readOnly, disabled);
		jsonObject.put("required", required);
		jsonObject.put("pattern", pattern);
		return jsonObject;
	}
	
	protected JSONObject createJSONModelToggleField(Object value, boolean readOnly, boolean disabled, boolean checked) {
		JSONObject jsonObject = createJSONModelField(value, readOnly, disabled);
		jsonObject.put("checked", checked);
		return jsonObject;
	}
		
	protected void addIdNameToJSONModel(JSONObject model, boolean readOnly) {
		model.put("type", getClass().getSimpleName());
		// 0-9a-zA-Z
		model.put("id", createJSONModelValidationField(getObjectId(), readOnly, false, true, "([a-zA-Z0-9])*"));
		// ^[^"*|<>?:\\\/]*$
		model.put("name", createJSONModelValidationField(getName(), readOnly, false, true, "([^\"*|<>?:\\\\/])*"));
	}
		
	protected Class getDataType(String key) {
		return null;
	}
	
	public void setProperty( String key, String value ) {
		properties.setProperty(key, value);
	}
	
	
	public String getPropertyValue(String key) {
		return (String)properties.getProperty(key);
	}
	
	public boolean getBooleanPropertyValue(String key) {
		boolean value = false;
		
		try {
			String stringValue = (String)properties.getProperty(key);
			// parseBoolean ignores case, and anything other than "true", including a missing key,
			// gives false.
			value = Boolean.parseBoolean(stringValue);
							
		}
		catch(Throwable e) {
			// pass back default value for this config setting if we can
			try {
				value = Boolean.parseBoolean(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			}
			catch(Throwable ex){
			}
		}
		
		return value;	
	}
	
	public int getIntPropertyValue(String key) {
		int value = 0;
		try {
			String stringValue = (String)properties.getProperty(key);
			// A missing or unparsable value falls back to DEFAULT_PROPERTY_VALUE_MAP, then to 0.
			// Example: "abc" with default "5" gives 5.
			value = Integer.parseInt(stringValue);
		}
		catch(Throwable e) {
			try {
				value = Integer.parseInt(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			}
			catch(Throwable ex) {
			}
		}
		return value;	
	}
	
	public long getLongPropertyValue(String key) {
		long value = 0;
		try {
			String stringValue = (String)properties.getProperty(key);
			value = Long.parseLong(stringValue);
		}
		catch(Throwable e) {
			try {
				value = Long.parseLong(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			}
			catch(Throwable ex) {
			}
		}
		
		return value;	
	}
	
	public double getDoublePropertyValue(String key) {
		double value = 0;
		try {
			String stringValue = (String)properties.getProperty(key);
			value = Double.parseDouble(stringValue);
		}
		catch(Throwable e) {
			try {
				value = Double.parseDouble(DEFAULT_PROPERTY_VALUE_MAP.get(key));
			}
			catch(Throwable ex) {
			}
		}
		return value;	
	}
	
	public String getPropertyValue(String key, String defaultValue) {
		String value = properties.getProperty(key, defaultValue);
		// A stored empty string is treated like a missing key.
		if(value == null || value.isEmpty()) {
			value = defaultValue;	
		}
		return value;
	}

	public int getPropertyValue(String key, int defaultValue ){
		int returnValue = defaultValue;
		String value = properties.getProperty(key);
		if(value == null || value.isEmpty()) {
			returnValue = defaultValue;	
		}
		else {
			try {
				returnValue = Integer.parseInt(value);
			}
			catch(NumberFormatException nfe) {
				//pass back the default value for this
			}
		}
		return returnValue;
	}

	public long getPropertyValue(String key, long defaultValue) {
		long value = 0;
		String valueStr = (String)properties.getProperty(key);
		// Unlike the int overload, a non-numeric value throws NumberFormatException instead of
		// returning the default.
		if(valueStr != null && !valueStr.isEmpty()) {
			value = Long.parseLong(valueStr);
		} else {
			value = defaultValue;
		}
		return value;
	}
	
	/** Get the values of the private static final String fields of this class, cached per class
	 * 
	 * @return map of property names
	 */
	protected Map<String, String> getPropertyNames() {
		// The cache key is per runtime class, so every instance of one subclass shares the same
		// name map.
		String key = this.getClass().getName()+".getConstants.";
		CacheInterface myCache = null;
		Map<String, String> constants = null;
		
		try {
			myCache = GlobalConfigHelper.getConfigInterface(getTenantId()).getCache();
			constants = (Map<String, String>) myCache.get(key);
		}
		catch(Exception ex) {
			AdminLogger.logError(this, "getPropertyNames", "Key is: " + key, ex);
		}
			
		if (constants == null) {
			constants = new LinkedHashMap<String, String>();
			
			// get property names
			try {
			 	synchronized(constants) {	//add multi threading support			 		
			 		Class<?> c = getClass();//use the runtime class, not ConfigurationObject.class
					Field[] flds = c.getDeclaredFields();
			 		for (Field f : flds) {
			 			// Only String constants declared on the runtime class itself are
			 			// collected; constants inherited from a superclass are not, because
			 			// getDeclaredFields is not inherited.
			 			if (!f.isEnumConstant() && MODIFIER == f.getModifiers() && f.getType() == String.class) {
			 				f.setAccessible(true);
			 				// The fields are static, so the instance passed to get is ignored; the
			 				// constant's value is both key and value, and setValues matches
			 				// incoming JSON keys against it.
			 				constants.put((String)f.get(this), (String)f.get(this));
			 			}
			 		}
			 	}
			}
			catch(Exception e) {
				AdminLogger.logError(ConfigurationObject.class, "getPropertyNames", "Key is: " + key, e);
			}

			if (myCache != null)
				myCache.add(key, constants);
		}

	return constants;
	}
	
	public void setValues(JSONObject json) {
		setValues(json, false, false);
	}
	
	public void setValues(JSONObject json, boolean forceUpdate) {
		setValues(json, forceUpdate, false);
	}
	
	public void setValues(JSONObject json, boolean forceUpdate, boolean isJSONModel) {
		setValues(json, forceUpdate, false, isJSONModel);
	}
	/**
	 * 
	 * @param json
	 * @param forceUpdate update records even if the property doesn't currently exist
	 */
	public void setValues(JSONObject json, boolean forceUpdate, boolean skipEncoding, boolean isJSONModel) {
		if (!isJSONModel){
			Map<String, String> names = getPropertyNames();
		
			Set<Map.Entry<Object, Object>> keys = json.entrySet();
			for (Map.Entry<Object, Object >entry : keys) {
			
				String key = (String)entry.getKey();
				// Without forceUpdate, only keys that match one of the class's constant values are
				// copied; all others are ignored.
				if (forceUpdate || names.containsKey(key)) {
					Object value = entry.getValue();
					String sValue;
					// handle null values and arrays
					if (value instanceof  JSONArray) {
						// store values as arrays if value is a JSONArray
						JSONArray jsonArray = (JSONArray)value;
						StringBuffer buffer = new StringBuffer();
	
						for (int i = 0; i < jsonArray.size(); i++) {
							if (i> 0) buffer.append(ARRAY_DELIMITER);
							Object obj = jsonArray.get(i);
							
							String sValue1 = null;
							if(obj instanceof String){
								sValue1 =  (String) obj;
							}
							else{
							sValue1 =  obj.toString();
							}

						
						// Backslashes are doubled before the delimiter is escaped, so the
						// backslash added in front of a ',' is not doubled again. Example: ["x\y",
						// "a,b"] becomes "x\\y,a\,b".
						if (!skipEncoding)
							sValue1 = sValue1.replace("\\", "\\\\");
						// escape delimiters in case the value contains the separator
						sValue1 = PropertyConverter.escapeListDelimiter(sValue1, ARRAY_DELIMITER);
						
						buffer.append(sValue1);
						}
						sValue =  buffer.toString();
					} 
					else {
						// A null JSON value is stored as an empty string, not removed.
						sValue = (value==null)?"":value.toString();
					
						if (!skipEncoding)
							sValue = sValue.replace("\\", "\\\\");
					}
				
					properties.setProperty(key,sValue);
				}
		
			}
		}
		else{
			fromJSONModel(json, forceUpdate, skipEncoding);
		}
	}

	public void fromJSONModel(JSONObject jsonObj, boolean forceUpdate,
			boolean skipEncoding) {

		if (jsonObj != null && jsonObj.size() > 0) {
			Set<String> keys = jsonObj.keySet();
			Map<String, String> names = getPropertyNames();
			Object value;
			String key, sValue = null;

			Iterator<String> it = keys.iterator();

			while (it.hasNext()) {
				key = it.next();
				value = jsonObj.get(key);

				if (forceUpdate || names.containsKey(key)) {

					if (value instanceof JSONArray) {
						// store values as arrays if value is a JSONArray
						JSONArray jsonArray = (JSONArray) value;
						StringBuffer buffer = new StringBuffer();

						for (int i = 0; i < jsonArray.size(); i++) {
							if (i > 0)
								buffer.append(ARRAY_DELIMITER);
							Object obj = jsonArray.get(i);
							if (obj instanceof String) {
								sValue = (String) obj;
							} else if (obj instanceof JSONObject) {
								// Model fields wrap their data as {"value": ...}, as built by
								// createJSONModelField; only "value" is stored.
								sValue = ((JSONObject) obj).get("value")
										.toString();
							} else {
								sValue = obj.toString();
							}

							if (!skipEncoding) {
								sValue = sValue.replace("\\", "\\\\");
							}

							// escape delimiters in case the value contains
							// the separator
							sValue = PropertyConverter.escapeListDelimiter(
									sValue, ARRAY_DELIMITER);
							buffer.append(sValue);
						}
						sValue = buffer.toString();
					} else if (value instanceof JSONObject) {
						Object fieldValue = ((JSONObject) value).get("value");
						sValue = (fieldValue == null) ? "" : fieldValue.toString();

						if (!skipEncoding) {
							sValue = sValue.replace("\\", "\\\\");
						}

					} else {
						sValue = (value == null) ? "" : value.toString();

						if (!skipEncoding) {
							sValue = sValue.replace("\\", "\\\\");
						}
					}

					properties.put(key, sValue);
				}

			}
		}
	}
	
	public void removeValuesFromList(String key, List<String> array) {
		removeValuesFromList(key, array, this.properties);
	}
	
	/**
	 * 
	 * @param key
	 * @param deleteValues (list of entries to remove)
	 * @param props (properties to remove them from)
	 */
	protected void removeValuesFromList( String key, List<String> deleteValues, Properties props ) {
		String[] array = stringToArray( props.getProperty(key) );
		String val;
		StringBuffer stringBuffer = new StringBuffer();
		boolean removed = false;
		for( int i=0;i<array.length;i++ ) {
			val = (String)array[i];
			// Matching is exact, including case. The property is rewritten only if at least one
			// value was removed, and the kept values are escaped again.
			if(!isInList( deleteValues, val )) {
				if(stringBuffer.length() > 0) {
					stringBuffer.append( ARRAY_DELIMITER );
				}
				String escapedValue = PropertyConverter.escapeDelimiters(val, ARRAY_DELIMITER);
                stringBuffer.append(escapedValue);
			}
			else {
				removed = true;
			}
		}
		if(removed)
			props.setProperty(key, stringBuffer.toString());
	}
	
	boolean isInList(List<String> keys, String key) {
		for (int i = 0; i < keys.size(); i++) {
			if (((String)keys.get(i)).equals(key)) return true;
		}
		return false;
	}
	
	public void addValueToList(String key, String value) {
		String[] array = stringToArray(properties.getProperty(key));
		List<String> arrayOfKeys = Arrays.asList(array);
		// A value already in the list is not added a second time.
		if (!arrayOfKeys.contains(value)) {
			// add value to array;
			String[] newArray = new String[array.length + 1];
			for (int i = 0; i < array.length; i++) {
				newArray[i] = array[i];
			}
			newArray[array.length] = value;
			properties.setProperty(key, arrayToString(newArray));
		}
	}
	
	/**
	 * 
	 * @param propertyName
	 * @param defaultValue
	 */
	protected void setDefaultValue(String propertyName, String defaultValue) {
		// Only missing keys are filled in, and a null default is never stored.
		if(!properties.containsKey(propertyName) && defaultValue != null) {
			properties.setProperty(propertyName, defaultValue);
		}
	}

	/**
	 * @see java.lang.Object#toString()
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
	
	
	 /*
     * clone classes using serialization in order to avoid iterating through properties
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ConfigurationObject config = null;
        // write the object to a stream
        try {
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(byteArrayOut);
            // Every non-transient field must be serializable, otherwise a
            // CloneNotSupportedException is thrown. The flag cloned keeps the source's value.
            objectOut.writeObject(this);
            objectOut.close();
            byteArrayOut.close();

            // read it back from the same stream
            ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(byteArrayOut.toByteArray());
            ObjectInputStream objectIn = new ObjectInputStream(byteArrayIn);
            config = (ConfigurationObject)objectIn.readObject();
            objectIn.close();
            byteArrayIn.close();

            // configuration is transient, so copy the object-specific config interface
            config.configuration = this.configuration;
            config.tenantId = this.tenantId;
        }
        catch (Exception e) {
            throw new CloneNotSupportedException();
        }
        return config;
    }


	/**
	 * Helper class for debugging.  Traces changes to the given property keys, logging each change and
	 * printing a stack trace whenever a traced key becomes blank, so you can see where the key/value
	 * is becoming empty in the member Properties.
	 * 
	 * Note that only the overridden methods will notice changes to the properties.
	 */
	protected static class PropertiesTrace extends Properties {
		private static final long serialVersionUID = 1L;
		private String[] traceKeys;
		private Map<String, String> traceMap = (Map<String,String>) Collections.synchronizedMap(new HashMap<String, String>());
		
		/**
		 * Instantiate passing in the keys you want to trace to see the lifecycle of the key.
		 * 
		 * @param properties
		 * @param keysToTrace
		 */
		public PropertiesTrace(Properties properties, String[] keysToTrace) {
			traceKeys = keysToTrace!=null?keysToTrace:new String[0];
			this.putAll(properties);
		}
		
		@Override
		public synchronized Object setProperty(String key, String value) {
			Object pValue = super.setProperty(key, value);
			logKeys();
			return pValue;
		}
		
		@Override
		public synchronized void load(Reader reader) throws IOException {
			super.load(reader);
			logKeys();
		}
		
		@Override
		public synchronized void load(InputStream inStream) throws IOException {
			super.load(inStream);
			logKeys();
		}
		
		@Override
		public synchronized void loadFromXML(InputStream in) throws IOException, InvalidPropertiesFormatException {
			super.loadFromXML(in);
			logKeys();
		}
		
		@Override
		public synchronized Object put(Object key, Object value) {
			Object pValue = super.put(key, value);
			logKeys();
			return pValue;
		}
		
		@Override
		public synchronized Object remove(Object key) {
			Object value = super.remove(key);
			logKeys();
			return value;
		}
		
		@Override
		public synchronized void putAll(Map<? extends Object, ? extends Object> t) {
			super.putAll(t);	
			logKeys();
		}
		
		@Override
		public synchronized void clear() {
			// clear does not call logKeys, so emptying the map is not traced.
			super.clear();			
		}
		
		/** Whenever a significant method is invoked on the Properties map, take note of any traced property keys changing so 
		 *  we can identify which method call in the stack impacted them
		 */
		private void logKeys() {
			String value = null;
			String lastValue = null;
			boolean wentBlank = false;
			
			for(int n=0; n<traceKeys.length; n++) {
				value = this.getProperty(traceKeys[n]);
				lastValue = (String) traceMap.get(traceKeys[n]);

				// Logs when a traced value changes, appears or disappears; when both are null
				// nothing is logged.
				if (((value!=null && lastValue!=null && !value.equals(lastValue)) || (value==null || lastValue==null) && value != lastValue)) {
					AdminLogger.logInfo(this, "logKeys", "Trace: " + traceKeys[n] + " = " + value);
					if (value!=null) traceMap.put(traceKeys[n], value); else   // cache last value so we don't dup the same thing over and over
						if (traceMap.containsKey(traceKeys[n])) traceMap.remove(traceKeys[n]);
					if (value==null || value.trim().length()==0) wentBlank = true;   // if any get blanked, print stacktrace
				}
			}
			if (wentBlank) {
				Throwable t = new Throwable();
				StringWriter sw = new StringWriter();
				t.printStackTrace(new PrintWriter(sw));
				AdminLogger.logInfo(this, "logKeys", sw.toString());
			}
		}
	}
}
