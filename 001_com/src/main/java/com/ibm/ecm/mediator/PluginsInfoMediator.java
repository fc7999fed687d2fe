/*
 * Turns an array of loaded plugins into a "plugins" JSON array of short summaries, added to the
 * object the base mediator builds. A caller sets the array with setPlugins before calling
 * toJSONObject. If the array was never set, or was set to null, the output holds only the base
 * fields and has no "plugins" key.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Produces information on loaded plugins.
 *
 */
public class PluginsInfoMediator extends BaseMediator 
{
   static final long serialVersionUID = 1L;
	
	// member variables
	
	private Plugin[] plugins;
	
	public PluginsInfoMediator(HttpServletRequest request, MessageResources messages, Locale locale) {
		super(request, messages, locale);
	}

   /**
    * @param plugins the plugins to set
    */
   public void setPlugins(Plugin[] plugins)
   {
      this.plugins = plugins;
   }

   /**
    * Creates a JSON array from string array.
    * @param stringArray string array
    * @return JSON array containing strings from given string array.
    */
	private JSONArray toJSONArray(String[] stringArray) {
		JSONArray jsonArray = new JSONArray();
		
		if (stringArray != null) {
			for(int n=0; n<stringArray.length; n++){
				jsonArray.add(stringArray[n]);
			}
		}
		return jsonArray;
	}
	
	/**
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() 
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		JSONObject jsonObject = super.toJSONObject();
		if(plugins != null) {
			
			JSONArray jsonPluginArray = new JSONArray();
			// Entries map one to one: a null plugin still adds an empty object, so the array
			// length always equals plugins.length. For example, three plugins with the second null
			// give [{...}, {}, {...}].
			for(int i=0; i<plugins.length; i++) {
				Plugin plugin = plugins[i];
				JSONObject pluginInfo = new JSONObject();
			
				if(plugin != null) {
					pluginInfo.put("name", plugin.getName(request.getLocale()));
					pluginInfo.put("id", plugin.getId());
					pluginInfo.put("version", plugin.getVersion());
					if(plugin.getCopyright() != null) {
						pluginInfo.put("copyright", plugin.getCopyright());
					}
				}
				jsonPluginArray.add(pluginInfo);
			}
			jsonObject.put("plugins", jsonPluginArray);
		}
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
}
