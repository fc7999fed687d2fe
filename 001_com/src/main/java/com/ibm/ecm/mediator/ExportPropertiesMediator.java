/*
 * Turns a map of property keys to display names into a "properties" array of {value, displayName}
 * objects. The array is sorted by display name with a collator, and ties are broken by key. When
 * no map is set, the array is empty.
 */
package com.ibm.ecm.mediator;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.Collator;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator for the set export properties service
 *
 */
public class ExportPropertiesMediator extends BaseMediator {

	/**
	 * Collator.getInstance() uses the JVM default locale, not the locale passed to the
	 * constructor.
	 */
	private static final Collator COLLATOR = Collator.getInstance();
	private Map<String,String> properties;

	/**
	 * Constructor
	 * 
	 * @param request		The servlet request
	 * @param resources		The message resources
	 * @param locale		The locale
	 */
	public ExportPropertiesMediator(HttpServletRequest request,
			MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}

	/**
	 * Sets the properties
	 * 
	 * @param properties		The properties
	 */
	public void setProperties(Map<String,String> properties)
	{
		this.properties = properties;
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObj = super.toJSONObject();
		JSONArray jsonProperties = new JSONArray();
		if (properties != null)
		{
			// The comparator looks up display names in the same map that is copied in next. Keys
			// are therefore ordered by their values, which only works because every key being
			// sorted is in that map.
			Map<String,String> sortedProperties = new TreeMap<String,String>(new PropertyComparator(properties));
			sortedProperties.putAll(properties);
			Iterator<Map.Entry<String,String>> iter = sortedProperties.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String,String> entry = iter.next();
				// Each entry starts from the base JSON, so it carries whatever base keys
				// super.toJSONObject() adds.
				JSONObject prop = super.toJSONObject();
				prop.put("value", entry.getKey());
				prop.put("displayName", entry.getValue());
				jsonProperties.add(prop);
			}
		}
		// Put even when properties is null, so clients always receive the key.
		jsonObj.put("properties", jsonProperties);
		return jsonObj;
	}
	
	public class PropertyComparator implements Comparator<String>
	{
		private Map<String,String> properties;
		
		public PropertyComparator(Map<String,String> properties) {
			this.properties = properties;
		}
		
		public int compare(String s, String t) {
			int result = COLLATOR.compare(properties.get(s), properties.get(t));
			// The key tie-break matters because TreeMap treats a result of 0 as a duplicate key.
			// Given {"b":"Name","a":"Name"}, both entries survive in the order a, b, where without
			// it one would be dropped.
			return result != 0 ? result : s.compareTo(t);
		}
	}
}
