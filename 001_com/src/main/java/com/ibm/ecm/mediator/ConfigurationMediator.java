/*
 * Builds the JSON reply for configuration requests from whatever the caller has set: one
 * configuration object, a collection or a list of them, a property map, and two mode flags.
 * toJSONObject first checks the flags. If either is on, it writes only the property map entries
 * and/or the viewer's virtual custom settings on top of the base JSON. Otherwise it writes the
 * single object under "configuration", and the collection, or failing that the list, under "list".
 * When the request carries a statefulModel parameter, every object is written through toJSONModel
 * instead of toJSON.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.ViewOneConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator used by the Configuration service servlet.
 *
 */
public class ConfigurationMediator extends BaseMediator {

	static final long serialVersionUID = 1L;
	
	/**
	 * In the viewer-settings mode this object is used only when it is a ViewOneConfig; any other
	 * type adds nothing.
	 */
	private ConfigurationObject config;
	/**
	 * Takes precedence over configList: when both are set, only the collection is written.
	 */
	private Collection configCollection;
	private List configList;
	private boolean mergeConfigOnly = false;
	private HashMap<String, String> propertyMap;
	private boolean daejaVirtualAdditionalSettingsOnly = false;
	
	/**
	 * Keyed by the simple class name. Entries of a listed class are written, outside model mode,
	 * as "id" plus these fields in this order, instead of their full toJSON form. The nested
	 * anonymous subclasses come from double-brace initialisation, which is why each carries its
	 * own serialVersionUID.
	 */
	private Hashtable<String, List<String>> fieldLists = new Hashtable<String, List<String>>() {
		private static final long serialVersionUID = 6376164549953618362L;
		{
			put("RepositoryConfig", new ArrayList<String>() {
				private static final long serialVersionUID = -5112215303042460648L;
				{
					add("name");
					add("type");
					add("portNumber");
					add("serverName");
					add("objectStore");
					add("objectStoreName");
					add("protocol");
					add("domainId");
					add("cmisRepositoryID");
					add("pluginConfiguration");
					add("odSSL");
					add("odKeyringDBFile");
					add("odKeyringStashFile");
					add("isWarn");
					add("conCommunityLib");
					add("redactionEnabled");
				}
			});
			put("PluginConfig", new ArrayList<String>() {
				private static final long serialVersionUID = -5666534101595669188L;
				{
					add("name");
					add("version");
					add("enabled");
					add("ordering");
					add("filename");
					add("classname");
					add("configuration");
					add("dependencies");
				}
			});
		}
	};


	/**
	 * Constructor
	 * 
	 * @param request		The servlet request
	 * @param resources		The message resources
	 * @param locale		The locale
	 */
	public ConfigurationMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Constructor (Protected)
	 * 
	 * @param request		The servlet request
	 * @param baseMediator	The base mediator
	 */
	protected ConfigurationMediator(HttpServletRequest request,
			BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	/**
	 * Sets the configuration object
	 * 
	 * @param configuration		The ConfigurationObject
	 */
	public void setConfigurationObject(ConfigurationObject configuration)
	{
		config = configuration;
	}

	/**
	 * Sets the configuration collection
	 * 
	 * @param collection		The collection
	 */
	public void setConfigurationCollection(Collection collection)
	{
		configCollection = collection;
	}

	/**
	 * Sets the configuration list
	 * 
	 * @param list		The list
	 */
	public void setConfigurationList(List list)
	{
		configList = list;
	}

	/**
	 * With true only the entries of the property map are written, not the configuration.
	 */
	public void setMergeConfigOnly(boolean mergeConfigOnly)
	{
		this.mergeConfigOnly = mergeConfigOnly;
	}

	/**
	 * Sets the entries (such as property and value) written when merging the configuration only.
	 */
	public void setPropertyMap(HashMap<String, String> propertyMap)
	{
		this.propertyMap = propertyMap;
	}

	/**
	 * With true only the virtual additional settings of the viewer configuration are written.
	 */
	public void setDaejaVirtualAdditionalSettingsOnly(boolean daejaVirtualAdditionalSettingsOnly)
	{
		this.daejaVirtualAdditionalSettingsOnly = daejaVirtualAdditionalSettingsOnly;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() 
	{
		final String methodName = "toJSONObject";
		// Either flag returns early, so config, configCollection and configList are never written
		// in these modes.
		if (mergeConfigOnly || daejaVirtualAdditionalSettingsOnly) {
			JSONObject jsonObject = super.toJSONObject();
			if (mergeConfigOnly && propertyMap != null)
				jsonObject.putAll(propertyMap);
			if (daejaVirtualAdditionalSettingsOnly && config instanceof ViewOneConfig)
				jsonObject.put("virtualCustomSettings", ((ViewOneConfig) config).getVirtualCustomSettings());
			Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());
			return jsonObject;
		}
	
		boolean isJSONModel = false;
		// Only the parameter's presence counts; any value, even an empty one, selects model mode.
		if (request.getParameter("statefulModel") != null) {
			isJSONModel = true;
		}
		
		JSONObject jsonObject = super.toJSONObject();
		if (config != null)
		{
			if (isJSONModel) {
				// Replaces the base object rather than adding to it, so keys set by
				// super.toJSONObject() are lost in model mode, and "list" is then added to the
				// model object.
				jsonObject = config.toJSONModel();
			} else {
				jsonObject.put("configuration", config.toJSON());
			}
		}
		if (configCollection != null)
		{
			JSONArray jsonArray = new JSONArray();
			jsonObject.put("list", jsonArray);
			Iterator it = configCollection.iterator();
			while (it.hasNext())
			{
				// Shadows the config field inside this loop.
				ConfigurationObject config = (ConfigurationObject)it.next();
				
				// getSimpleName drops the package, so a subclass with another name falls through
				// to the full toJSON/toJSONModel branch.
				String className = config.getClass().getSimpleName();
				if (fieldLists.containsKey(className)) {
					List<String> fields = fieldLists.get(className);
					if (!isJSONModel) {
						JSONObject listJSONObj = new JSONObject();
						listJSONObj.put("id", config.getObjectId());
						for (String field : fields) {
							// For a RepositoryConfig this gives one object with "id" and the 16
							// listed fields, each read through getDataTypeValue.
							listJSONObj.put(field, config.getDataTypeValue(field));
						}
						jsonArray.add(listJSONObj);
					} else {
						jsonArray.add(config.toJSONModel());
					}
				} else {
					if (isJSONModel) {
						jsonArray.add(config.toJSONModel());
					} else {
						jsonArray.add(config.toJSON());
					}
				}
			}
		}
		else if(configList != null)
		{
			// Reached only when configCollection is null; the entries get the same per-class
			// handling as the collection above.
			JSONArray jsonArray = new JSONArray();
			jsonObject.put("list", jsonArray);
			Iterator it = configList.iterator();
			while (it.hasNext())
			{
				ConfigurationObject config = (ConfigurationObject)it.next();
				String className = config.getClass().getSimpleName();
				if (fieldLists.containsKey(className)) {
					if (!isJSONModel) {
						List<String> fields = fieldLists.get(className);
						JSONObject listJSONObj = new JSONObject();
						listJSONObj.put("id", config.getObjectId());
						for (String field : fields) {
							listJSONObj.put(field, config.getDataTypeValue(field));
						}
						jsonArray.add(listJSONObj);
					} else {
						jsonArray.add(config.toJSONModel());
					}
				} else {
					if (isJSONModel) {
						jsonArray.add(config.toJSONModel());
					} else {
						jsonArray.add(config.toJSON());
					}
				}
			}
		}
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());
		return jsonObject;
	}
}
