/*
 * Serves the get, update and delete operations for single settings properties. Each one reads its
 * parameters from the request and hands a result map to the mediator with merge-only output.
 * Update finds the setter named after the property by reflection, converts the text value to the
 * setter's parameter type, saves the settings and reads the value back through the getter for the
 * reply. Delete acts only on entries of the customSettings JSON property, while get reads any
 * property; both use ConfigHandlerUtils. Failures inside their try blocks are logged and turned
 * into a message under the property key instead of being thrown.
 */
package com.ibm.ecm.struts.actions.configuration.APIActionHandler;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.mediator.AdminSettingsDataMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/* 
 * Handles get, update and delete of settings configuration properties
 *
 */
public class SettingsConfigHandler {

	/**
	 * Updates a single setting. For customSettings the request needs
	 * property, name and value, such as
	 * -property=customSettings -name=osType.user -value=debug. For other
	 * settings only property and value are needed, such as: -property
	 * loggingEnable -value= true
	 * 
	 */

	@SuppressSecurityTrace
    public void updateSettingsConfig(HttpServletRequest request, SettingsConfig settingsConfig, ConfigurationMediator configMediator) throws Exception 
    {
	    final String methodName = "updateSettingsConfig";
        Logger.logEntry(this, methodName, request);
        
        HashMap<String, String> propertyMap = new HashMap<String, String>();

        String property = Util.getParamFromRequest(request, "property");
        String name = Util.getParamFromRequest(request, "name");
        String value = Util.getParamFromRequest(request, "value");

        String setterString = ConfigHandlerUtils.generateSetter(property);

        Logger.logDebug(this, methodName, request, "method name of specific config" + setterString);
        try {

        	Class[] paramType = null;
        	// The first public method with the setter's name decides the parameter type, and later
        	// overloads are not considered. When none matches, paramType stays null and the access
        	// below throws into the catch, which reports the failure message.
        	Method[] methods = settingsConfig.getClass().getMethods();
	            
	            for (int i = 0; i < methods.length; i++) 
	            {
	                if (setterString.equals(methods[i].getName()))
	                {
	                    paramType = methods[i].getParameterTypes();
	                    break;
	                }
	            }
	            Method updateSettingsMethod = null;
	            // The getter is resolved before any setter is called, so an unknown getter fails
	            // before anything is changed.
	            Method getSettingsMethod = settingsConfig.getClass().getMethod(
				ConfigHandlerUtils.generateGetter(property));
	            Logger.logDebug(this, methodName, request, "paramType[0]: "+paramType[0]);
	            // check type of update parameter
	            if (paramType[0].getName().equals("boolean")) 
	            {
	                updateSettingsMethod = settingsConfig.getClass().getMethod(ConfigHandlerUtils.generateSetter(property), boolean.class);
	                updateSettingsMethod.invoke(settingsConfig, Boolean.parseBoolean(value));
	            } else if (paramType[0].getName().equals("int")) 
	            {
	                updateSettingsMethod = settingsConfig.getClass().getMethod(ConfigHandlerUtils.generateSetter(property), int.class);
	                updateSettingsMethod.invoke(settingsConfig, Integer.parseInt(value));
	            } else if (paramType[0].getName().equals("java.lang.String") && property.equals("customSettings")) 
	            {
	                updateSettingsMethod = settingsConfig.getClass().getMethod(ConfigHandlerUtils.generateSetter(property), String.class);

	                // The current JSON text, or {} when unset, gets the name added or replaced:
	                // name osType.user with value debug turns an empty setting into
	                // {"osType.user":"debug"}.
	                JSONObject customSettings = JSONObject.parse(getSettingsMethod.invoke(settingsConfig) == null 
	                    ? "{}" : (String) getSettingsMethod.invoke(settingsConfig));

	                customSettings.put(name, value);

	                updateSettingsMethod.invoke(settingsConfig, customSettings.toString());

	                propertyMap.put("property", property);
	                propertyMap.put("value", customSettings.toString());
	            } else if (paramType[0].getName().equals("[Ljava.lang.String;")) 
	            {
	            	// A comma list such as a,b,c becomes three elements. The array is wrapped in
	            	// Object[] so that invoke passes it as one argument rather than spreading it.
	            	String [] strArrayValue = value.split(",");
	            	updateSettingsMethod = settingsConfig.getClass().getMethod(ConfigHandlerUtils.generateSetter(property), String[].class);
	            	updateSettingsMethod.invoke(settingsConfig, new Object[]{strArrayValue});
		            	
	            }
	            else 
	            {
	                updateSettingsMethod = settingsConfig.getClass().getMethod(ConfigHandlerUtils.generateSetter(property), String.class);
	                updateSettingsMethod.invoke(settingsConfig, value);
	            }

	            // Saving happens before the read-back, so the reply shows the value as the getter
	            // returns it after the update.
	            settingsConfig.save();

	            propertyMap.put("property", property);
				Object objValue = getSettingsMethod.invoke(settingsConfig);

				// Arrays are joined with commas for the reply; any other value goes through
				// toString, so a null getter result ends in the catch.
				if (objValue instanceof String[]) 
				{
					// get return type and handle param for array or string
					String[] strArrayValue = (String[]) objValue;
					String strValue = StringUtils.join(strArrayValue, ",");
					propertyMap.put("property", property);
					propertyMap.put("value", strValue);

				} else 
				{
					// property is string or boolean which will assume has only one parameter
					propertyMap.put("value", objValue.toString());
				}


        } catch (Exception e) {
	        Logger.logError(this, methodName, request, e);
            // Entries written before the failure may stay in the map; only the property key is
            // overwritten with the message.
            propertyMap.put("property", "operation failed. Make sure provide correct value and property name.");
        }

        // Both success and a caught failure reach this point, so the mediator receives either the
        // result or the message.
        configMediator.setMergeConfigOnly(true);
        configMediator.setPropertyMap(propertyMap);

        Logger.logExit(this, methodName, request);
    }

	public void deleteSettingsConfig(HttpServletRequest request, SettingsConfig settingsConfig, ConfigurationMediator configMediator) throws Exception 
	{
	    final String methodName = "deleteSettingsConfig";
	    Logger.logEntry(this, methodName, request);

	    HashMap<String, String> propertyMap = new HashMap<String, String>();
	    String property = Util.getParamFromRequest(request, "property");
	    String name = Util.getParamFromRequest(request, "name");
	    // only customSettings entries can be deleted. if failed
	    // put failed message and log the exception
	    if (property.equals("customSettings"))
	    {
		    // Only customSettings reaches this call; for any other property the map stays empty
		    // and is still set on the mediator.
		    try {
			    propertyMap = ConfigHandlerUtils.deleteCustomSettings(property, name, settingsConfig);
			} 
		    catch (Exception e) 
		    {
			    Logger.logError(this, methodName, request, e);
			    propertyMap.put("property", "Operation failed. Make sure provide correct value and "
					+ "property name.");
			}
	    }

	    configMediator.setMergeConfigOnly(true);
	    configMediator.setPropertyMap(propertyMap);
	
	    Logger.logExit(this, methodName, request);
	}

	public void getSettingsConfig(HttpServletRequest request, SettingsConfig settingsConfig, 
	    AdminSettingsDataMediator configMediator) throws Exception 
	{		
	    final String methodName = "getSettingsConfig";
	    Logger.logEntry(this, methodName, request);
		HashMap<String, String> propertyMap = new HashMap<String, String>();
				
		String property = Util.getParamFromRequest(request, "property");

		try {
			// The helper's map replaces the empty one; on failure the empty map gets the message
			// instead.
			propertyMap = ConfigHandlerUtils.getConfig(property, settingsConfig);
		}catch (Exception e) 
		{
			Logger.logError(this, methodName, request, e);
			propertyMap.put("property", "Operation failed. Make sure provide correct value and property name.");
		}
		
	    configMediator.setMergeConfigOnly(true);

		configMediator.setPropertyMap(propertyMap);
		Logger.logExit(this, methodName, request);

	}
}
