package com.ibm.ecm.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * JSON objects for rows that are part of a results
 *
 */
public class JSONResultSetRow extends JSONObject{

	static final String ID = "id";
	static final String NAME = "name";
	static final String MIMETYPE = "mimetype";
	/**
	 * The key is written exactly as spelled here. Anything reading the row JSON must use the same
	 * spelling.
	 */
	static final String PRIVILEGES = "privilegs";
	static final String ATTRIBUTES = "attributes";
	static final String TEMPLATE = "template";
	
	/* Privileges */
	public static final long PRIV_EDITPROPERTIES = 1;
	/**
	 * Each privilege is a single bit, combined with bitwise OR. No constant uses bit 2048. From
	 * 8192 on, each flag doubles the previous one.
	 */
	public static final long PRIV_EDITDOC = 2;
	public static final long PRIV_VIEWNOTES = 4;
	public static final long PRIV_ADDDOC = 8;
	public static final long PRIV_ADDITEM = 16;
	public static final long PRIV_EMAILDOC = 32;
	public static final long PRIV_EXPORT = 64;
	public static final long PRIV_ADD_TO_FOLDER = 128;
	public static final long PRIV_REMOVE_FROM_FOLDER = 256;
	public static final long PRIV_ADD_LINK = 512;
	public static final long PRIV_REMOVE_LINK = 1024;
	public static final long PRIV_ADDNOTES = 4096;
	public static final long PRIV_PRINTNOTES = 8192;
	public static final long PRIV_PRINTDOC = 8192 * 2;
	public static final long PRIV_CHECKINOUTDOC = 8192 * 4;
	public static final long PRIV_CHECKINDOC = 8192 * 8;
	public static final long PRIV_CHECKOUTDOC = 8192 * 16;
	public static final long PRIV_CANCELCHECKOUTDOC = 8192 * 32;
	public static final long PRIV_VIEWANNOTATIONS = 8192 * 64;
	public static final long PRIV_EDITANNOTATIONS = 8192 * 128;
	public static final long PRIV_VIEWDOC = 8192 * 256;
	public static final long PRIV_DELETE = 8192 * 512;
	public static final long PRIV_STARTWORKFLOW = 8192 * 1024;
	public static final long PRIV_HOLD = 8192 * 2048;
	public static final long PRIV_MOVE_TO_FOLDER = 8192 * 4096;
	public static final long PRIV_CHANGE_CLASS = 8192 * 8192;
	public static final long PRIV_MAJOR_VERSION = 8192 * 16384;
	public static final long PRIV_MINOR_VERSION = 8192 * 32768;
	public static final long PRIV_DECLARE = 8192 * 65536;
	/**
	 * These products are int arithmetic. 8192*131072 = 2^30 still fits, but the next doubling
	 * would overflow int before widening to long.
	 */
	public static final long PRIV_MODIFYNOTES = 8192 * 131072;
	
	// Attribute data types
	public static final String TYPE_STRING = "xs:string";
	public static final String TYPE_BOOLEAN = "xs:boolean";
	public static final String TYPE_TIMESTAMP = "xs:timestamp";
	public static final String TYPE_DOUBLE = "xs:double";
	public static final String TYPE_INTEGER = "xs:integer";
	public static final String TYPE_OBJECT = "xs:object";
	public static final String TYPE_BINARY = "xs:binary";
	public static final String TYPE_GUID = "xs:guid";
	
	/**
	 * Get a JSONResultSetRow from a JSONObject without making a copy
	 * if the supplied JSONObject is already a JSONResultSetRow
	 * @param jsonObject
	 * @return JSONResultSetRow
	 */
	public static final JSONResultSetRow toJSONResultSetRow(JSONObject jsonObject) {
		// The same instance is returned when possible. Otherwise putAll makes a shallow copy,
		// whose attributes object is shared with the source.
		if (jsonObject instanceof JSONResultSetRow) {
			return (JSONResultSetRow) jsonObject;
		}
		JSONResultSetRow resultSetRow = new JSONResultSetRow();
		resultSetRow.putAll(jsonObject);
		return resultSetRow;
	}

	/**
	 * Create a JSON row object
	 */
	public JSONResultSetRow(){
	}

	/**
	 * Instantiate and setup a row with an id, name and a mime type
	 * 
	 * @param id - row id
	 * @param name - row name
	 * @param mimetype - row mime type
	 * @param privileges - short index privileges
	 */
	public JSONResultSetRow(String id, String name, String mimetype, long privileges){
		put(ID, id);
		put(NAME, name);
		put(MIMETYPE, mimetype);
		// The privileges are stored as a boxed Long. getPrivileges also accepts an Integer for
		// rows copied from other maps.
		put(PRIVILEGES, privileges);

		// Every attribute method expects this object. A row made with the no-arg constructor has
		// none until "attributes" is put, so those methods throw NullPointerException.
		JSONObject jsonAttributes = new JSONObject();
		put(ATTRIBUTES, jsonAttributes);
	}

	/**
	 * Instantiate and setup a row with an id, name and a mime type
	 * 
	 * @param template - row template id
	 * @param id - row id
	 * @param name - row name
	 * @param mimetype - row mime type
	 * @param privileges - short index privileges
	 */
	public JSONResultSetRow(String template, String id, String name, String mimetype, long privileges){
		put(ID, id);
		put(TEMPLATE, template);
		put(NAME, name);
		put(MIMETYPE, mimetype);
		put(PRIVILEGES, privileges);

		JSONObject jsonAttributes = new JSONObject();
		put(ATTRIBUTES, jsonAttributes);
	}
	
	/**
	 * Get the row id 
	 * @return row id
	 */
	public String getId(){
		return (String)get(ID);
	}
	
	/**
	 * Set the row id
	 * @param id - row id
	 */
	public void getId(String id){
		put(ID, id);
	}
	
	/**
	 * Get the row name
	 * @return row name
	 */
	public String getName(){
		return (String)get(NAME);
	}

	/**
	 * Set the row name
	 * @param name - row name
	 */
	public void setName(String name){
		put(NAME, name);
	}
	
	/**
	 * Get the row mimetype
	 * @return row mimetype
	 */
	public String getMimetype(){
		return (String)get(MIMETYPE);
	}
	
	/**
	 * Set the row mimetype
	 * @param mimetype - row mimetype
	 */
	public void setMimetype(String mimetype){
		put(MIMETYPE, mimetype);
	}
	
	/**
	 * Get the row privileges
	 * @return row privileges
	 */
	public long getPrivileges(){
		// A missing key, or a value of any other type, yields 0, meaning no privilege bits.
		long privileges = 0;
		Object privs = get(PRIVILEGES);
		if (privs instanceof Integer) {
			privileges = ((Integer) privs).longValue();
		} else if (privs instanceof Long) {
			privileges = ((Long) privs).longValue();
		}
		return privileges;
	}
	
	/**
	 * Set the row privileges
	 * @param privileges - short index privileges
	 */
	public void setPrivileges(long privileges){
		put(PRIVILEGES, privileges);
	}
	
	/**
	 * Add an attribute 
	 * @param id - attribute id
	 * @param value - attribute value
	 * @param type - data type of the value
	 * @param format - optional format
	 * @param displayValue - optional display value
	 */
	public void addAttribute(String id, Object value, String type, String format, String displayValue){
		// An attribute is a positional array [value, type, format, displayValue]. Trailing
		// optional slots are left out, so the array has 2 to 4 entries.
		JSONArray attributeInfo = new JSONArray();
		attributeInfo.add(value);
		attributeInfo.add(type);
		if (format != null) {
			attributeInfo.add(format);
			if (displayValue != null) {
				attributeInfo.add(displayValue);
			}
		} else if (displayValue != null) {
			// A null placeholder keeps displayValue at index 3. For example, a null format with
			// display "Yes" gives [value, type, null, "Yes"].
			attributeInfo.add(null);
			attributeInfo.add(displayValue);
		}
		
		JSONObject jsonAttributes = (JSONObject)get(ATTRIBUTES);
		// An existing attribute with the same id is replaced as a whole.
		jsonAttributes.put(id, attributeInfo);
	}
	
	/** Get the count of Attributes
	 * 
	 */
	public int getAttributeCount(){
		JSONObject jsonAttributes = (JSONObject)get(ATTRIBUTES);
		// This counts attribute ids, not the slots within each attribute.
		return jsonAttributes.size();
	}	
	
	/**
	 * Get the attribute
	 * @param id - attribute id
	 * @return attribute (array of [0] value, [1] type, [2] optional format, [3] optional display value)
	 */
	private JSONArray getAttribute(String id){
		JSONObject jsonAttributes = (JSONObject)get(ATTRIBUTES);
		return (JSONArray)jsonAttributes.get(id);
	}

	/**
	 * Get an attribute value
	 * @param id - attribute id
	 * @return attribute value
	 */
	public Object getAttributeValue(String id){
		Object value = null;
		JSONArray jsonAttribute = getAttribute(id);
		// Missing attributes and arrays too short for the slot both give null. The other getters
		// use the same rule.
		if (jsonAttribute != null && jsonAttribute.size() >= 1) {
			value = jsonAttribute.get(0);
		}
		return value;
	}

	/**
	 * Set an attribute value
	 * @param id - attribute id
	 * @param value - attribute value
	 */
	public void setAttributeValue(String id, Object value){
		JSONArray jsonAttribute = getAttribute(id);
		if (jsonAttribute == null) {
			// A new attribute created here has a null type.
			addAttribute(id, value, null, null, null);
		} else if (jsonAttribute.size() == 0) {
			jsonAttribute.add(value);
		} else {
			jsonAttribute.set(0, value);
		}
	}
	
	/**
	 * Get an attribute type
	 * @param id - attribute id
	 * @return attribute type
	 */
	public String getAttributeType(String id) {
		String type = null;
		JSONArray jsonAttribute = getAttribute(id);
		if (jsonAttribute != null && jsonAttribute.size() >= 2) {
			// The cast throws if this slot holds a value other than a String.
			type = (String) jsonAttribute.get(1);
		}
		return type;
	}

	/**
	 * Set an attribute type
	 * @param id - attribute id
	 * @param type - attribute type
	 */
	public void setAttributeType(String id, String type) {
		JSONArray jsonAttribute = getAttribute(id);
		if (jsonAttribute == null) {
			// A new attribute gets a null value at index 0, ahead of the type.
			addAttribute(id, null, type, null, null);
		} else if (jsonAttribute.size() == 0) {
			jsonAttribute.add(null);
			jsonAttribute.add(type);
		} else if (jsonAttribute.size() == 1) {
			jsonAttribute.add(type);
		} else {
			jsonAttribute.set(1, type);
		}
	}
	
	/**
	 * Get an attribute format
	 * @param id - attribute id
	 * @return attribute format
	 */
	public String getAttributeFormat(String id) {
		String format = null;
		JSONArray jsonAttribute = getAttribute(id);
		if (jsonAttribute != null && jsonAttribute.size() >= 3) {
			format = (String) jsonAttribute.get(2);
		}
		return format;
	}
	
	/**
	 * Set an attribute format
	 * @param id - attribute id
	 * @param format - attribute format
	 */
	public void setAttributeFormat(String id, String format) {
		JSONArray jsonAttribute = getAttribute(id);
		if (jsonAttribute == null) {
			// addAttribute writes null for the value and type, then the format at index 2.
			addAttribute(id, null, null, format, null);
		} else if (jsonAttribute.size() == 0) {
			jsonAttribute.add(null);
			jsonAttribute.add(null);
			jsonAttribute.add(format);
		} else if (jsonAttribute.size() == 1) {
			jsonAttribute.add(null);
			jsonAttribute.add(format);
		} else if (jsonAttribute.size() == 2) {
			jsonAttribute.add(format);
		} else {
			jsonAttribute.set(2, format);
		}
	}
	
	/**
	 * Get an attribute displayValue
	 * @param id - attribute id
	 * @return attribute displayValue
	 */
	public String getAttributeDisplayValue(String id) {
		String displayValue = null;
		JSONArray jsonAttribute = getAttribute(id);
		if (jsonAttribute != null && jsonAttribute.size() >= 4) {
			displayValue = (String) jsonAttribute.get(3);
		}
		return displayValue;
	}
	
	/**
	 * Set an attribute displayValue
	 * @param id - attribute id
	 * @param displayValue - attribute displayValue
	 */
	public void setAttributeDisplayValue(String id, String displayValue) {
		JSONArray jsonAttribute = getAttribute(id);
		if (jsonAttribute == null) {
			// Because format is null, addAttribute inserts the placeholder, giving [null, null,
			// null, displayValue].
			addAttribute(id, null, null, null, displayValue);
		} else if (jsonAttribute.size() == 0) {
			jsonAttribute.add(null);
			jsonAttribute.add(null);
			jsonAttribute.add(null);
			jsonAttribute.add(displayValue);
		} else if (jsonAttribute.size() == 1) {
			jsonAttribute.add(null);
			jsonAttribute.add(null);
			jsonAttribute.add(displayValue);
		} else if (jsonAttribute.size() == 2) {
			jsonAttribute.add(null);
			jsonAttribute.add(displayValue);
		} else if (jsonAttribute.size() == 3) {
			jsonAttribute.add(displayValue);
		} else {
			jsonAttribute.set(3, displayValue);
		}
	}
}
