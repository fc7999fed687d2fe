package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DesktopAccessConfig;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.configuration.less.CompileMobileLessCSS;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action updates one desktop configuration.
 * 
 */
public class UpdateAdminDesktopDataAction extends AbstractAdminConfigurationAction implements
		Constants, ParamConstants {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  "
			+ "All Rights Reserved. "
			+ "US Government Users Restricted Rights "
			+ "Use, duplication or disclosure restricted by "
			+ "GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Implementation of base action execute method.
	 * 
	 */
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The logged name differs from this method's name; log entries for this action appear
		// under it.
		final String methodName = "executeAction"; //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);

		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		// get the request parameters
		String appName = request.getParameter("application"); //$NON-NLS-1$
		String desktopId = request.getParameter("desktopId"); //$NON-NLS-1$
		String action = request.getParameter("action"); //$NON-NLS-1$

		Logger.logInfo(this, methodName, request, "desktopId = " + desktopId);
		boolean isJSONModel = false;
		try {
			// Boolean.parseBoolean yields true only for "true" in any letter case; an absent
			// parameter gives false.
			isJSONModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception ex) {
			// ignore
		}

		// check if user has modify rights
		if (!checkModifyRight(request, configMediator, "desktop")) {
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}

		try {
			// get the data
			String jsonData = request.getParameter("json_post"); //$NON-NLS-1$
			if (jsonData == null) {
				// fall back to reading the request body
				jsonData = readJSON(request);
			}
			if (jsonData == null) {
				configMediator.addError("error.parm.null", "json_post"); //$NON-NLS-1$ //$NON-NLS-2$
				setRequestHasErrors(request, true);
			} else {
				// The payload must be a JSON object. Anything else fails the cast and is reported
				// through the general error handler below.
				JSONObject jsonObject = (JSONObject) JSONObject.parse(jsonData);
				ApplicationConfig appConfig = configInterface.getApplicationConfig(appName);

				DesktopConfig desktopConfig = configInterface.getDesktopConfig(appName, desktopId);

				desktopConfig.setPluginValues(request, (JSONObject) jsonObject
						.get("desktopConfig")); //$NON-NLS-1$
				desktopConfig
						.setValues((JSONObject) jsonObject.get("desktopConfig"), false, isJSONModel); //$NON-NLS-1$
				// The desktop is saved before its id is added to the application list. If this
				// save throws, the list is left unchanged.
				desktopConfig.save();
				// update the application Configuration in case of a new desktop
				if (action.equals("add")) { //$NON-NLS-1$
					// Only an add appends the id. An edit keeps the existing list entry. The
					// application entry is evicted so the next lookup loads the saved list.
					appConfig.addValueToList("desktops", desktopConfig.getObjectId()); //$NON-NLS-1$
					appConfig.save();
					configInterface.removeConfigurationFromCache(appConfig);
				}
				// if this desktop is set to default, we need to reset other desktop configuration
				if (desktopConfig.getDefault().toLowerCase().equals("yes")) { //$NON-NLS-1$
					Collection<DesktopConfig> desktops = appConfig.getDesktopList(request);

					for (Iterator<DesktopConfig> it = desktops.iterator(); it.hasNext();) {
						DesktopConfig config = it.next();
						// Should only the changed desktop be marked as default??
						if (!config.getObjectId().equals(desktopId)
								&& config.getDefault().toLowerCase().equals("yes")) { //$NON-NLS-1$
							config.setDefault("No"); //$NON-NLS-1$
							config.save();
						}
						// Every desktop in the list is evicted from the cache, whether or not it
						// was changed.
						configInterface.removeConfigurationFromCache(config);
					}
				}

				// update desktop access configuration if present
				if (jsonObject.containsKey("desktopAccessConfig")) {
					DesktopAccessConfig desktopAccessConfig = configInterface
							.getDesktopAccessConfig(appName, desktopId);
					desktopAccessConfig.setValues(
							(JSONObject) jsonObject.get("desktopAccessConfig"), false, isJSONModel); //$NON-NLS-1$
					desktopAccessConfig.save();
					configInterface.removeConfigurationFromCache(desktopAccessConfig);
				}

				// first store the labels configured for the application spaces
				// and application names
				// from here we get the new ids to be stored with the desktop
				// later on we delete the
				// labels that were removed

				// first store the labels configured for the application spaces
				if (jsonObject.containsKey("applicationSpacesLabelValues")) { //$NON-NLS-1$
					JSONArray jsonArray = (JSONArray) jsonObject
							.get("applicationSpacesLabelValues"); //$NON-NLS-1$
					InterfaceTextConfig config = null;
					String ids[] = new String[jsonArray.size()];
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject itData = (JSONObject) jsonArray.get(i);
						String id = (String) itData.get("id"); //$NON-NLS-1$
						ids[i] = id;
						JSONObject value = (JSONObject) itData.get("_attributes"); //$NON-NLS-1$
						config = configInterface.getInterfaceTextConfig(appName, id);
						String oldDesktopIds = null;
						// On add, an existing label may already belong to other desktops. Its
						// desktop ids are read before setValues overwrites them.
						if (action.equals("add") && !config.isEmpty()) { //$NON-NLS-1$
							oldDesktopIds = config.getDesktopId();
						}

						config.setValues(value, false, isJSONModel);

						if (action.equals("add") && oldDesktopIds != null //$NON-NLS-1$
								&& oldDesktopIds.length() > 0) {
							// Example: a stored value of "d1" plus the new desktop "d2" is saved
							// as "d1,d2".
							config.setDesktopId(oldDesktopIds + "," + config.getDesktopId()); //$NON-NLS-1$
						}

						config.save();
						configInterface.removeConfigurationFromCache(config);
					}

					// The old label ids are read before they are replaced, so the ones left out of
					// the new list can be deleted. Deletion is skipped on add.
					String oldIds[] = desktopConfig.getApplicationSpaceLabels();
					desktopConfig.setApplicationSpaceLabels(ids);
					desktopConfig.save();
					// delete any unselected labels
					if (!action.equals("add")) //$NON-NLS-1$
						deleteUnselectedObjects(request, appName, "InterfaceTextConfig", oldIds, //$NON-NLS-1$
								ids, getMediator(request));
				}

				// now store the labels configured for the application names
				if (action.equals("add") && jsonObject.containsKey("applicationNameLabelValues")) { //$NON-NLS-1$ //$NON-NLS-2$
					JSONArray jsonArray = (JSONArray) jsonObject.get("applicationNameLabelValues"); //$NON-NLS-1$
					InterfaceTextConfig config = null;
					String ids[] = new String[jsonArray.size()];
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject itData = (JSONObject) jsonArray.get(i);
						String id = (String) itData.get("id"); //$NON-NLS-1$
						ids[i] = id;

						JSONObject value = (JSONObject) itData.get("_attributes"); //$NON-NLS-1$
						config = configInterface.getInterfaceTextConfig(appName, id);
						config.setValues(value, false, isJSONModel);
						config.save();
						configInterface.removeConfigurationFromCache(config);
						desktopConfig.setApplicationNameLabels(ids);
						desktopConfig.save();
					}
				}

				// The desktop keeps the ids in the order they arrive in the array. Deselected
				// feature objects are deleted only on edit.
				if (jsonObject.containsKey("desktopFeaturesData")) { //$NON-NLS-1$	
					JSONArray featuresArray = (JSONArray) jsonObject.get("desktopFeaturesData"); //$NON-NLS-1$	
					String ids[] = new String[featuresArray.size()];
					ConfigurationObject config = null;
					for (int i = 0; i < featuresArray.size(); i++) {
						JSONObject jsonFeatureData = (JSONObject) featuresArray.get(i);
						String id = (String) jsonFeatureData.get("id"); //$NON-NLS-1$

						config = configInterface.getDesktopFeatureConfig(appName, id);
						// store the name in a list for the desktop configuration
						ids[i] = id;

						config.setValues((JSONObject) jsonFeatureData.get("_attributes"), false, //$NON-NLS-1$
								isJSONModel);
						config.save();
						configInterface.removeConfigurationFromCache(config);
					}
					String oldIds[] = desktopConfig.getDesktopFeaturesIds();
					desktopConfig.setDesktopFeaturesIds(ids);
					desktopConfig.save();
					if (!action.equals("add")) //$NON-NLS-1$
						deleteUnselectedObjects(request, appName, "DesktopFeatureConfig", oldIds, //$NON-NLS-1$
								ids, getMediator(request));
				}

				// When mobileFeaturesData is present, mobileFeaturesInterfaceTextData must be
				// present too. Otherwise the size call below throws and the request ends in the
				// general error.
				if (jsonObject.containsKey("mobileFeaturesData")) { //$NON-NLS-1$
					JSONArray featuresArray = (JSONArray) jsonObject.get("mobileFeaturesData"); //$NON-NLS-1$
					JSONArray interfaceTextsArray = (JSONArray) jsonObject
							.get("mobileFeaturesInterfaceTextData"); //$NON-NLS-1$
					String ids[] = new String[featuresArray.size()];
					ConfigurationObject config = null;
					for (int i = 0; i < featuresArray.size(); i++) {
						JSONObject jsonFeatureData = (JSONObject) featuresArray.get(i);
						String id = (String) jsonFeatureData.get("id"); //$NON-NLS-1$

						config = configInterface.getMobileFeatureConfig(appName, id);
						// store the name in a list for the desktop configuration
						ids[i] = id;

						config.setValues((JSONObject) jsonFeatureData.get("_attributes"), false, //$NON-NLS-1$
								isJSONModel);
						config.save();
						configInterface.removeConfigurationFromCache(config);
					}
					String oldIds[] = desktopConfig.getMobileFeaturesId();
					// This id list is saved together with the desktop at the end of this block.
					desktopConfig.setMobileFeaturesId(ids);

					if (!action.equals("add")) //$NON-NLS-1$
						deleteUnselectedObjects(request, appName, "MobileFeatureConfig", oldIds, //$NON-NLS-1$
								ids, getMediator(request));

					// store the new interface text data
					config = null;
					ids = new String[interfaceTextsArray.size()];
					for (int i = 0; i < interfaceTextsArray.size(); i++) {
						JSONObject itData = (JSONObject) interfaceTextsArray.get(i);
						String id = (String) itData.get("id"); //$NON-NLS-1$
						ids[i] = id;

						JSONObject value = (JSONObject) itData.get("_attributes"); //$NON-NLS-1$
						config = configInterface.getInterfaceTextConfig(appName, id);
						config.setValues(value, false, isJSONModel);
						config.save();
						configInterface.removeConfigurationFromCache(config);
					}
					if (!action.equals("add")) //$NON-NLS-1$
						deleteUnselectedObjects(request, appName, "InterfaceTextConfig", oldIds, //$NON-NLS-1$
								ids, getMediator(request));

					// the new interface text ids are not stored with the desktop
					desktopConfig.save();
				}

				// store the Office custom command configuration information
				if (jsonObject.containsKey("officeCustomCommandsData")) { //$NON-NLS-1$
					JSONArray commandArray = (JSONArray) jsonObject.get("officeCustomCommandsData"); //$NON-NLS-1$
					String ids[] = new String[commandArray.size()];
					ConfigurationObject config = null;
					for (int i = 0; i < commandArray.size(); i++) {
						JSONObject jsonCustomCommandData = (JSONObject) commandArray.get(i);
						String id = (String) jsonCustomCommandData.get("id"); //$NON-NLS-1$

						config = configInterface.getOfficeCustomCommandConfig(appName, id);
						// store the name in a list for the desktop configuration
						ids[i] = id;

						JSONObject jsonValues = (JSONObject) jsonCustomCommandData
								.get("_attributes"); //$NON-NLS-1$
						config.setValues(jsonValues, false, isJSONModel);
						config.save();
						configInterface.removeConfigurationFromCache(config);
					}
					// Only the desktop's command id list is replaced. Command objects no longer
					// listed are not deleted here.
					desktopConfig.setOfficeCustomCommandsId(ids);
					desktopConfig.save();

				}

				// CSS is compiled only when mobile access is on and either branding colour differs
				// from its default, compared ignoring case. Example: main "#4178be" with secondary
				// null clears the CSS.
				if (desktopConfig.getMobileAppAccess()
						&& ((desktopConfig.getMobileBrandingMainColor() != null && !desktopConfig
								.getMobileBrandingMainColor().equalsIgnoreCase("#4178BE")) || (desktopConfig //$NON-NLS-1$
								.getMobileBrandingSecondaryColor() != null && !desktopConfig
								.getMobileBrandingSecondaryColor().equalsIgnoreCase("#F0F0F0")))) { //$NON-NLS-1$
					try {
						Logger.LoggingContext loggingContext = Logger.getLoggingContext(request);
						CompileMobileLessCSS lessCss = new CompileMobileLessCSS();
						desktopConfig.setMobileBrandingCSS(lessCss.compileJSON(desktopConfig,
								loggingContext));
						desktopConfig.save();
					} catch (Exception e) {
						Logger.logError(this, methodName, request, e.getMessage(), e);
						configMediator.addError("admin.exception.themegenerationfailed"); //$NON-NLS-1$
					}
				} else {
					desktopConfig.setMobileBrandingCSS(""); //$NON-NLS-1$
					desktopConfig.save();
				}

				// remove the desktop configuration from the cache
				configInterface.removeConfigurationFromCache(desktopConfig);

				if (action.equals("add")) { //$NON-NLS-1$
					configMediator.addMessage("addconfiguration.successful"); //$NON-NLS-1$
				} else {
					configMediator.addMessage("changeconfiguration.successful"); //$NON-NLS-1$
				}
			}
		} catch (Exception e) {
			// Objects saved before a failure stay saved. The error is reported in the same
			// mediator response.
			Logger.logError(this, methodName, request, e);
			configMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
		}

		// return the JSON mediator
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);

	}

	/**
	 * Compare two lists and delete any configuration object which is not in the new list.
	 * 
	 * @param request
	 *            the HTTP request
	 * @param appName
	 *            the application name
	 * @param configName
	 *            the configuration name
	 * @param oldIds
	 *            list of old ids
	 * @param newIds
	 *            list of new ids
	 * @param mediator
	 *            the mediator reference
	 * @throws Exception
	 */
	private void deleteUnselectedObjects(HttpServletRequest request, String appName,
			String configName, String oldIds[], String newIds[], BaseMediator mediator)
			throws Exception {
		// Null or empty oldIds does nothing. newIds must be non-null with no null entries, because
		// each new id is the receiver of equals.
		if (oldIds != null && oldIds.length > 0) {
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			for (String oldId : oldIds) {
				boolean found = false;
				for (String id : newIds) {
					if (id.equals(oldId)) {
						found = true;
						break;
					}
				}
				if (!found) {
					try {
						ConfigurationObject config = null;
						// Any name other than the two checked here is treated as a mobile feature
						// config.
						if (configName.equals("InterfaceTextConfig")) //$NON-NLS-1$
							config = configInterface.getInterfaceTextConfig(appName, oldId);
						else if (configName.equals("DesktopFeatureConfig")) //$NON-NLS-1$
							config = configInterface.getDesktopFeatureConfig(appName, oldId);
						else
							config = configInterface.getMobileFeatureConfig(appName, oldId);

						config.delete();
						configInterface.removeConfigurationFromCache(config);
					} catch (MissingValueException mve) {
						Logger.logError(this, "Configuration object not found", request, mve); //$NON-NLS-1$
					} catch (Exception e) {
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Implementation of base action method to create mediator
	 * 
	 * @param request
	 *            the current HTTP request
	 * @return ConfigurationMediator the instance
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		ConfigurationMediator baseMediator = new ConfigurationMediator(request,
				getResources(request), request.getLocale());
		// save the mediator in the request
		request.setAttribute("mediator", baseMediator); //$NON-NLS-1$
		return baseMediator;
	}

	/**
	 * No FDC logging required.
	 * 
	 * @param request
	 *            the current HTTP request
	 * @param response
	 *            the current HTTP response
	 * @param params
	 *            the parameters
	 * @param methodName
	 *            the name of the current method
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params,
			String methodName) {

	}
}
