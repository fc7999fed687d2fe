package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.FileTypeConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action updates the global settings configuration.
 * 
 */
public class UpdateAdminSettingsDataAction extends AbstractAdminConfigurationAction implements
		Constants, ParamConstants {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " //$NON-NLS-1$
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " //$NON-NLS-1$
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " //$NON-NLS-1$
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " //$NON-NLS-1$
			+ "(c) Copyright IBM Corp. 2004, 2006.  " //$NON-NLS-1$
			+ "All Rights Reserved. " //$NON-NLS-1$
			+ "US Government Users Restricted Rights " //$NON-NLS-1$
			+ "Use, duplication or disclosure restricted by " //$NON-NLS-1$
			+ "GSA ADP Schedule Contract with IBM Corporation"; //$NON-NLS-1$

	/**
	 * Daeja log path keywords that are accepted without file validation
	 */
	private static final String[] DAEJA_LOG_PATH_KEYWORD_LIST = {"<stdout>" }; //$NON-NLS-1$

	/**
	 * Keywords are stored lower-cased. validateLogFile looks the path up as given, so only an
	 * exact lower-case keyword skips the file checks.
	 */
	private static Set<String> daejaLogPathKeywordeMap = new HashSet<String>();

	// initialize daeja log path keyword map
	static {
		for (String key : DAEJA_LOG_PATH_KEYWORD_LIST) {
			daejaLogPathKeywordeMap.add(key.toLowerCase());
		}
	}

	/**
	 * Implementation of base action execute method.
	 * 
	 */
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		// get the application name
		String appName = request.getParameter("application"); //$NON-NLS-1$
		boolean isJSONModel = false;
		try {
			isJSONModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception ex) {
			// ignore
		}

		// check if user has modify rights
		if (!checkModifyRight(request, configMediator, "settings")) {
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}
		try {
			// get the data
			String jsonData = request.getParameter("json_post"); //$NON-NLS-1$
			if (jsonData == null) {
				// fall back to reading the request body
				jsonData = request.getReader().readLine();
			}
			if (jsonData == null) {
				configMediator.addError("error.parm.null", "json_post"); //$NON-NLS-1$ //$NON-NLS-2$
				setRequestHasErrors(request, true);
			} else {
				JSONObject jsonObject = (JSONObject) JSONObject.parse(jsonData);

				ApplicationConfig appConfig = configInterface.getApplicationConfig(appName);
				
				// validate log file
				validateDaejaLogPathParams((JSONObject) jsonObject.get("settingsConfig"), configMediator);
							
				if(configMediator.getErrors().size()==0){

				SettingsConfig settingsConfig = configInterface.getSettingsConfig(appName);
				settingsConfig.setValues((JSONObject) jsonObject.get("settingsConfig"), false, //$NON-NLS-1$
						isJSONModel);
				JSONObject settingConfigObject = (JSONObject) jsonObject
						.get("settingsConfig"); //$NON-NLS-1$
				// The encryption key is read from the same settingsConfig object and applied
				// separately after setValues.
				String encryptionKey = (String) settingConfigObject.get("encryptionKey"); //$NON-NLS-1$
				settingsConfig.setEncryptionKey(encryptionKey);
				settingsConfig.save();

				// store the file type mapping configuration information
				JSONArray fileTypesMappingDataArray = (JSONArray) jsonObject
						.get("fileTypesMappingData"); //$NON-NLS-1$
				if (fileTypesMappingDataArray != null) {
					String ids[] = new String[fileTypesMappingDataArray.size()];
					String typesMS[] = FileTypeConfig.getMSFileTypes();
					for (int i = 0; i < fileTypesMappingDataArray.size(); i++) {
						JSONObject jsonMappingData = (JSONObject) fileTypesMappingDataArray.get(i);
						String id = (String) jsonMappingData.get("id"); //$NON-NLS-1$

						ConfigurationObject config = configInterface
								.getFileTypeConfig(appName, id);

						// store the id in a list for settings configuration
						ids[i] = id;

						config.setValues(((JSONObject) jsonMappingData.get("_attributes")), //$NON-NLS-1$
								false, isJSONModel);

						config.save();
						configInterface.removeConfigurationFromCache(config);

						// custom labels only allowed for non MS types
						if (!Arrays.asList(typesMS).contains(id)) {
							config = configInterface.getInterfaceTextConfig(appName, id);
							config.setValues(
									(JSONObject) jsonMappingData.get("_attributes"), false, isJSONModel); //$NON-NLS-1$
							config.save();
							configInterface.removeConfigurationFromCache(config);
						}
					}
					// Old file type ids are read before being replaced. A deselected type loses
					// both its FileTypeConfig and the InterfaceTextConfig with the same id.
					String oldIds[] = settingsConfig.getFileTypes();
					settingsConfig.setFileTypes(ids);
					settingsConfig.save();
					configInterface.removeConfigurationFromCache(settingsConfig);
					deleteUnselectedObjects(request, appName, "FileTypeConfig", oldIds, ids, getMediator(request)); //$NON-NLS-1$
					deleteUnselectedObjects(request, appName, "InterfaceTextConfig", oldIds, ids, getMediator(request)); //$NON-NLS-1$

					// now handle interface text data entries
					JSONArray interfaceTextArray = (JSONArray) jsonObject
							.get("interfaceTextArray"); //$NON-NLS-1$
					// interfaceTextArray must accompany fileTypesMappingData, or size throws and
					// the whole update reports a general error.
					for (int i = 0; i < interfaceTextArray.size(); i++) {
						JSONObject itData = (JSONObject) interfaceTextArray.get(i);
						String id = (String) itData.get("id"); //$NON-NLS-1$

						// skip the MS labels
						if (!Arrays.asList(typesMS).contains(id)) {
							JSONObject value = (JSONObject) itData.get("_attributes"); //$NON-NLS-1$
							InterfaceTextConfig labelsConfig = configInterface
									.getInterfaceTextConfig(appName, id);
							labelsConfig.setValues(value, false, isJSONModel);
							labelsConfig.save();
							configInterface.removeConfigurationFromCache(labelsConfig);
						}
					}

					// objectExpiration must be a JSON integer, which parses as Long. If it is
					// absent the request fails. intValue keeps only the low 32 bits of a larger
					// value.
					Long objectExpiration = (Long) jsonObject.get("objectExpiration");
					appConfig.setObjectExpiration(objectExpiration.intValue());
					appConfig.save();
					configInterface.removeConfigurationFromCache(appConfig);
				}

				// remove the settings configuration from the cache
				configInterface.removeConfigurationFromCache(settingsConfig);
				configMediator.addMessage("changeconfiguration.successful"); //$NON-NLS-1$
			}
		}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			configMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
		}

		// return the JSON mediator
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);

	}

	// validate daeja log path parameters
	private void validateDaejaLogPathParams(JSONObject settingsConfig,
			ConfigurationMediator configMediator) throws IOException {
		String deajeVirtualLogPath = (String) settingsConfig.get("daejaVirtualLogFile");
		String deajeStreamerLogPath = (String) settingsConfig.get("daejaStreamerLogFile");
		String deajeRedactionLogPath = (String) settingsConfig.get("daejaRedactionLogFile");
		
		String errorCode = null;

		// The else-if chain reports only the first invalid path. Example: if both the virtual and
		// streamer paths are bad, only the virtual one is named.
		if ((errorCode = validateLogFile(deajeVirtualLogPath)) != null){
			
			configMediator.addError(errorCode, "Daeja Virtual"); 
		}
		else if ((errorCode = validateLogFile(deajeStreamerLogPath)) != null){
			
			configMediator.addError(errorCode, "Daeja Streamer"); 
		}
		else if ((errorCode = validateLogFile(deajeRedactionLogPath)) != null)
		{
			configMediator.addError(errorCode, "Daeja Redaction");
		}
		
		
	}

	/**
	 * Returns a message key for the first failed check, or null when the path is accepted. A null
	 * path is always accepted.
	 */
	private String validateLogFile(String logFile) throws IOException {
		if (logFile != null) {
			if (daejaLogPathKeywordeMap.contains(logFile)) {
				// if it is keyword, return
				return null;
			} else {
				File file = new File(logFile);
				File parentPath = file.getParentFile();

				// Checks run in this order: the path is a directory, then a missing file with its
				// parent, then an existing file's read and write rights.
				if (file.isDirectory()) {
					return "admin.exception.daejaviewone.logging.directoryonly"; //$NON-NLS-1$
				} else {
					if (!file.exists()) {
						// A bare file name such as "viewer.log" has no parent and is rejected
						// here.
						if (parentPath == null) {
							return "admin.exception.daejaviewone.logging.invaliddirectory"; //$NON-NLS-1$
						} else if (parentPath.isDirectory() && parentPath.exists()) {
							// check write permission by creating and removing the file
							try {
								// Write access is probed by creating the file. The finally block
								// removes it again, so validation leaves no file behind.
								file.createNewFile();
							} catch (Exception e) {
								return "admin.exception.daejaviewone.logging.insufficientpermission"; //$NON-NLS-1$
							} finally {
								if (file.exists()) {
									try {
										file.delete();
									} catch (Exception ce) {
										// nothing to do here
									}
								}
							}
						} else {
							return "admin.exception.daejaviewone.logging.directorydoesnotexist"; //$NON-NLS-1$
						}
					} else if (!file.canRead() || !file.canWrite()) {
						return "admin.exception.daejaviewone.logging.insufficientpermission"; //$NON-NLS-1$
					}
				}
			}
		}
		return null;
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
		// Null or empty oldIds does nothing. newIds must be non-null with no null entries.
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
						else if (configName.equals("FileTypeConfig")) //$NON-NLS-1$
							config = configInterface.getFileTypeConfig(appName, oldId);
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
