/*
 * Applies configuration requests to a ViewOneConfig by building getter and setter names from the
 * request's property parameter and calling them through reflection. The update, delete and get
 * methods read request parameters, then change or read the config. They then pass a property/value
 * map to the ConfigurationMediator with the merge-only flag set. A lookup or call that fails
 * inside their try blocks puts the not-found message under "property" instead. Custom-setting
 * properties hold a JSON object as a string, which is parsed, edited and written back. The two
 * additional-settings methods edit the virtual custom settings JSON directly and set a different
 * mediator flag instead of a property map.
 */
package com.ibm.ecm.struts.actions.configuration.APIActionHandler;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.ViewOneConfig;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps no state; every method gets the config and mediator it works on, and callers must pass a
 * ViewOneConfig because each method casts to it.
 */
public class ViewOneConfigHandler
{
	/**
	 * Sets one property from the request's value and reads it back through the getter, so the
	 * reported value is what the config holds after the set. Listed custom settings merge a
	 * name/value pair into their JSON, and anything else goes to a String setter.
	 */
	public void updateViewOneSettings(HttpServletRequest request, ConfigurationObject config,
			ConfigurationMediator configMediator) throws Exception
	{

		String methodName = "updateViewOneSettings";
		Logger.logEntry(this, methodName, request);
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		ViewOneConfig viewOneConfig = (ViewOneConfig) config;
		String property = Util.getParamFromRequest(request, "property");
		String name = Util.getParamFromRequest(request, "name");
		String value = Util.getParamFromRequest(request, "value");
		// Only the first character is capitalized: property "foo" gives "setFoo" and "getFoo".
		// These lines run before the try, so a missing or empty property throws out of the method
		// instead of reporting not-found.
		String setter = "set" + property.substring(0, 1).toUpperCase() + property.substring(1);
		String getter = "get" + property.substring(0, 1).toUpperCase() + property.substring(1);
		Logger.logDebug(this, methodName, request, "setter name is :" + setter);
		try
		{
			// The getter is looked up first, so a property without a no-argument getter reaches
			// the catch before any setter runs.
			Method getViewOneValue = viewOneConfig.getClass().getMethod(getter, new Class<?>[] {});
			Class<?>[] paramType = null;
			// Scans by name only to learn the setter's parameter types; if no setter matches,
			// paramType stays null and the test below throws into the catch.
			Method[] methods = viewOneConfig.getClass().getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				if (setter.equals(methods[i].getName()))
				{
					paramType = methods[i].getParameterTypes();
					break;
				}
			}
			// Boolean.parseBoolean is used only for "true" or "false" in any letter case. A
			// boolean setter given other text, such as "yes", falls to the String lookups, which
			// succeed only if a String overload of that setter exists.
			if (paramType[0].getName().equals("boolean")
					&& (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")))
			{
				Method setViewOneValue = viewOneConfig.getClass().getMethod(setter, new Class[] { boolean.class });
				invokeMethod(setViewOneValue, viewOneConfig, Boolean.parseBoolean(value));
				propertyMap.put("property", property);
				// If the getter returns null, toString throws into the catch, so the map carries
				// the not-found message although the set has already run.
				propertyMap.put("value", invokeMethod(getViewOneValue, viewOneConfig).toString());
			}
			else
			{
				if (ParamConstants.CUSTOM_SETTING_LIST.contains(property))
				{
					Method setCustomSettings = viewOneConfig.getClass().getMethod(setter, new Class[] { String.class });
					// A null stored value starts from an empty object, and the getter is invoked
					// twice, once for the null test and once for parsing. Example: stored
					// {"a":"1"} with name b and value 2 becomes {"a":"1","b":"2"}; an existing key
					// is overwritten.
					JSONObject customSettings = JSONObject.parse(invokeMethod(getViewOneValue, viewOneConfig) == null ? "{}"
							: (String) invokeMethod(getViewOneValue, viewOneConfig));
					customSettings.put(name, value);
					invokeMethod(setCustomSettings, viewOneConfig, customSettings.toString());
					propertyMap.put("property", property);
					propertyMap.put("value", customSettings.toString());
				}
				else
				{
					Method setViewOneValue = viewOneConfig.getClass().getMethod(setter, new Class[] { String.class });
					invokeMethod(setViewOneValue, viewOneConfig, value);
					propertyMap.put("property", property);
					propertyMap.put("value", invokeMethod(getViewOneValue, viewOneConfig).toString());
				}
			}
		}
		catch (Exception e)
		{
			propertyMap.put("property", "Cannot find the property.");
		}

		// Runs after success and after a caught failure alike, so the mediator gets a map on
		// either path.
		configMediator.setMergeConfigOnly(true);
		configMediator.setPropertyMap(propertyMap);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Removes one key from a custom-setting JSON property. Properties outside CUSTOM_SETTING_LIST
	 * skip all work and hand the mediator an empty map. A null name leaves the stored JSON
	 * unchanged and reports a message instead.
	 */
	public void deleteViewOneSettings(HttpServletRequest request, ConfigurationObject config,
			ConfigurationMediator configMediator) throws Exception
	{
		String methodName = "deleteViewOneSettings";
		Logger.logEntry(this, methodName, request);
		ViewOneConfig viewOneConfig = (ViewOneConfig) config;

		HashMap<String, String> propertyMap = new HashMap<String, String>();
		String property = Util.getParamFromRequest(request, "property");
		String name = Util.getParamFromRequest(request, "name");

		if (ParamConstants.CUSTOM_SETTING_LIST.contains(property))
		{
			try
			{
				String setter = "set" + property.substring(0, 1).toUpperCase() + property.substring(1);
				String getter = "get" + property.substring(0, 1).toUpperCase() + property.substring(1);
				Method getCustomSettings = viewOneConfig.getClass().getMethod(getter, new Class<?>[] {});
				Method setCustomSettings = viewOneConfig.getClass().getMethod(setter, new Class<?>[] { String.class });

				JSONObject customSettings = JSONObject.parse(invokeMethod(getCustomSettings, viewOneConfig) == null ? "{}"
						: (String) invokeMethod(getCustomSettings, viewOneConfig));
				if (name != null)
				{
					// Removing a key that is absent still writes the same JSON back and reports
					// it.
					customSettings.remove(name);
					invokeMethod(setCustomSettings, viewOneConfig, (customSettings.toString()));
					propertyMap.put("property", property);
					propertyMap.put("value", customSettings.toString());
				}
				else
				{
					propertyMap.put("property", "need provide a name for custom setting ");
				}
			}
			catch (Exception e)
			{
				propertyMap.put("property", "Cannot find the property.");
			}

		}
		configMediator.setMergeConfigOnly(true);
		configMediator.setPropertyMap(propertyMap);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Reads one property through its getter and reports its string form. A null or empty property,
	 * an unknown getter or a null result all produce the not-found entry, because the name
	 * building sits inside the try here.
	 */
	public void getViewOneSettings(HttpServletRequest request, ConfigurationObject config,
			ConfigurationMediator configMediator) throws Exception
	{
		String methodName = "getViewOneSettings";
		Logger.logEntry(this, methodName, request);
		ViewOneConfig viewOneConfig = (ViewOneConfig) config;

		HashMap<String, String> propertyMap = new HashMap<String, String>();
		String property = Util.getParamFromRequest(request, "property");
		String value;
		try
		{
			String getter = "get" + property.substring(0, 1).toUpperCase() + property.substring(1);
			Method getViewOneValue = viewOneConfig.getClass().getMethod(getter, new Class<?>[] {});
			value = invokeMethod(getViewOneValue, viewOneConfig).toString();
			propertyMap.put("property", property);
			propertyMap.put("value", value);
		}
		catch (Exception e)
		{
			propertyMap.put("property", "Cannot find the property.");
		}

		configMediator.setMergeConfigOnly(true);
		configMediator.setPropertyMap(propertyMap);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Stores one name/value pair in the virtual custom settings JSON, starting from an empty
	 * object when none is stored; an existing name is overwritten. Unlike the property methods, it
	 * sets no property map.
	 */
	public void updateAdditionalSettings(HttpServletRequest request, ConfigurationObject config,
			ConfigurationMediator configMediator) throws Exception
	{
		String methodName = "updateAdditionalSettings";
		Logger.logEntry(this, methodName, request);

		String additionalSettingName = Util.getParamFromRequest(request, "additionalSettingName");
		String additionalSettingValue = Util.getParamFromRequest(request, "additionalSettingValue");
		Logger.logDebug(this, methodName, request, "additionalSettingValue: " + additionalSettingValue);
		ViewOneConfig viewOneConfig = (ViewOneConfig) config;

		JSONObject virtualAdditionalSettings = JSONObject.parse(viewOneConfig.getVirtualCustomSettings() == null ? "{}"
				: viewOneConfig.getVirtualCustomSettings());
		virtualAdditionalSettings.put(additionalSettingName, additionalSettingValue);
		viewOneConfig.setVirtualCustomSettings(virtualAdditionalSettings.toString());

		configMediator.setDaejaVirtualAdditionalSettingsOnly(true);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Removes one name from the virtual custom settings JSON and writes the result back, even when
	 * the name was absent.
	 */
	public void deleteAdditionalSettings(HttpServletRequest request, ConfigurationObject config,
			ConfigurationMediator configMediator) throws Exception
	{
		String methodName = "deleteAdditionalSettings";
		Logger.logEntry(this, methodName, request);

		String additionalSettingName = Util.getParamFromRequest(request, "additionalSettingName");
		Logger.logDebug(this, methodName, request, "delete additionalSettingName: " + additionalSettingName);
		ViewOneConfig viewOneConfig = (ViewOneConfig) config;

		JSONObject virtualAdditionalSettings = JSONObject.parse(viewOneConfig.getVirtualCustomSettings() == null ? "{}"
				: viewOneConfig.getVirtualCustomSettings());
		virtualAdditionalSettings.remove(additionalSettingName);
		viewOneConfig.setVirtualCustomSettings(virtualAdditionalSettings.toString());

		configMediator.setDaejaVirtualAdditionalSettingsOnly(true);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Reflection wrapper shared by every method. With no args the varargs array is empty, which
	 * matches the no-argument getters. Exceptions thrown by the target method arrive wrapped in
	 * InvocationTargetException.
	 */
	@SuppressSecurityTrace
	private Object invokeMethod(Method method, Object obj, Object... args) throws Exception
	{
		return method.invoke(obj, args);
	}
}
