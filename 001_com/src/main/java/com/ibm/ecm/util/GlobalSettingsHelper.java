/*
 * Reads one boolean custom setting for the application that serves the current request.
 * getBooleanSettingValue gets the config interface, resolves the request's application config,
 * loads that application's settings config by its object id, and looks the setting id up in the
 * custom settings JSON. A missing key or any failure along that chain gives false.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

public class GlobalSettingsHelper {

	/**
	 * Keys looked up in the custom settings JSON by getBooleanSettingValue; callers pass one of
	 * these as customSettingId.
	 */
	public static String SETTING_INBASKET_USE_NAME_COLUMN_VALUE = "inbasketUseNameColumnValue";
  public static String SETTING_WORKLIST_DONT_USE_ITEMTYPE_SUBSET_VIEW = "worklistDontUseItemTypeSubsetView";
  public static String SETTING_WORKLIST_HIDE_DEFAULT_ACTIONS = "worklistHideDefaultActions";
  public static String SETTING_WORKLIST_INCLUDE_ALL_DEFAULT_ATTRIBUTES = "worklistIncludeAllDefaultAttributes";

  /**
   * Returns the global custom setting boolean value for the specified custom
   * setting ID.
   * Specified setting ID can be any of the following values:
   * 
   * - SETTING_INBASKET_USE_NAME_COLUMN_VALUE = "inbasketUseNameColumnValue";
   * - SETTING_WORKLIST_DONT_USE_ITEMTYPE_SUBSET_VIEW = "worklistDontUseItemTypeSubsetView";
   * - SETTING_WORKLIST_HIDE_DEFAULT_ACTIONS = "worklistHideDefaultActions";
   * - SETTING_WORKLIST_INCLUDE_ALL_DEFAULT_ATTRIBUTES = "worklistIncludeAllDefaultAttributes"; 
   * 
   * @param customSettingId
   * @param request
   * @return custom setting boolean value
   */
  public static boolean getBooleanSettingValue(String customSettingId, HttpServletRequest request) {

		String methodName = "getBooleanSettingValue";
		// Starts as false, so a setting that is absent from the custom settings JSON yields false
		// without any error.
		Boolean returnValue = Boolean.FALSE;
		Logger.logEntry(GlobalSettingsHelper.class, methodName, request, "Retrieving value for setting: " + customSettingId);
    try {
      ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();			
			ApplicationConfig applicationConfig = configInterface.getApplicationConfig(request);
			SettingsConfig settingsConfig = configInterface.getSettingsConfig(applicationConfig.getObjectId());

			JSONObject customSettingsJSON = settingsConfig.customSettingsJSON();
			
			if (customSettingsJSON.containsKey(customSettingId)) {
				// Only a value whose text is "true" in any letter case gives true: a stored
				// Boolean true or "TRUE" gives true, while "yes" or 1 gives false. A key mapped to
				// null makes toString throw, and the catch below turns that into false.
				returnValue = Boolean.parseBoolean(customSettingsJSON.get(customSettingId).toString());
			}
			
    } catch (Exception ex) {
      // Any exception, including a null result from one of the config lookups, is logged here and
      // the method returns false.
      Logger.logError(GlobalSettingsHelper.class, methodName, request, ex);
      returnValue = Boolean.FALSE;
    }
		Logger.logExit(GlobalSettingsHelper.class, methodName, request, "Returning value: " + returnValue);
    return returnValue;
  }
}
