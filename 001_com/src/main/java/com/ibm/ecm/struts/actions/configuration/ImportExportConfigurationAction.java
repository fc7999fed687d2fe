/*
 * Exports chosen configuration objects to a properties file and streams it back, checks an
 * uploaded properties file against the live configuration, imports its entries, and serves an HTML
 * report of the import. executeBaseAction reads the "action" parameter, checks the user's right on
 * "desktop", and dispatches to one handler. Export files, uploads and reports all sit in one
 * directory resolved by getFilePath. Check-import saves the upload, requires its first key to be a
 * version summary that matches the installed version, and returns which keys already exist. Import
 * then writes every new key and only those existing keys the client flagged for overwrite. Results
 * are grouped per type into "imported" and "skipped" lists, which feed the JSON response, the id
 * merge into the application config, the desktop repair pass and the report.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ImportExportConfigurationMediator;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public final class ImportExportConfigurationAction extends
		AbstractAdminConfigurationAction {

	/**
	 * A map relates the group name and the type of the configuration.
	 */
	static Map<String, String> configTypeMap = new LinkedHashMap<String, String>();
	/**
	 * A list of types of configuration objects that can be imported separately
	 */
	public static final String[] CONFIG_OBJECT_TYPES = { "redactionReason",
			"desktop", "repository", "plugin", "theme", "viewer", "viewerDef",
			"viewerMapping", "menu", "interfaceText", "interfaceTextLocale",
			"filetype", "mobilefeature", "propmapping", "desktopAccess",
			"desktopfeature" };

	static {
		configTypeMap.put("application", "ApplicationConfig");
		configTypeMap.put("settings", "SettingsConfig");
		configTypeMap.put("plugin", "PluginConfig");
		configTypeMap.put("theme", "ThemeConfig");
		configTypeMap.put("desktop", "DesktopConfig");
		configTypeMap.put("server", "ServerConfig");
		configTypeMap.put("repository", "RepositoryConfig");
		configTypeMap.put("viewer", "ViewerConfig");
		configTypeMap.put("viewerDef", "ViewerDefConfig");
		configTypeMap.put("viewerMapping", "ViewerMappingConfig");
		configTypeMap.put("icon", "IconConfig");
		configTypeMap.put("iconStatus", "IconStatusConfig");
		configTypeMap.put("menu", "MenuConfig");
		configTypeMap.put("interfaceText", "InterfaceTextConfig");
		configTypeMap.put("interfaceTextLocale", "InterfaceTextLocaleConfig");
		configTypeMap.put("filetype", "FileTypeConfig");
		configTypeMap.put("propmapping", "PropertyMappingConfig");
		configTypeMap.put("mobilefeature", "MobileFeatureConfig");
		configTypeMap.put("desktopAccess", "DesktopAccessConfig");
		configTypeMap.put("desktopfeature", "DesktopFeatureConfig");
		configTypeMap.put("redactionReason", "RedactionReasonConfig");
	}

	public static final String CONTENT_DISPOSITION = "Content-Disposition"; //$NON-NLS-1$
	public static final String CONTENT_TYPE = "application/octet"; //$NON-NLS-1$
	public static final String HTML_CONTENT_TYPE = "text/html"; //$NON-NLS-1$

	private static final String FILE_NAME = "fileName";
	private static final String SECURITIES = "securities";
	private static final String PLUGINS = "plugins";
	private static final String REPOSITORIES = "repositories";
	private static final String DESKTOPS = "desktops";
	private static final String THEMES = "themes";
	private static final String REDACTION_REASONS = "redactionReasons";
	/**
	 * Keys take the form type.segment.id, and the id runs from the third segment to the end. For
	 * example, "desktop.x.my.desk" gives type "desktop" and id "my.desk", because the id segments
	 * are joined back with this character.
	 */
	private static final char KEY_DELIMITER = '.';
	/**
	 * Set at the start of importConfigurations and cleared at its end, so they hold values only
	 * while an import runs. They are read when the report's time block is written.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * Overwritten with the request locale on every call to executeBaseAction. The report uses it
	 * to look up the localized label of each type's table.
	 */
	private Locale locale = Locale.getDefault();

	/**
	 * Loaded from the class path by loadFile. Its "version" entry is the release that exported
	 * files are stamped with and that uploaded files are compared against.
	 */
	private static final String WCVERSION_PROPS = "wcversion.properties";
	/**
	 * Report files are named with this prefix, then a yyyyMMddHHmmss stamp, then
	 * REPORT_FILE_EXTENSION. checkFilename accepts only names of this shape for download.
	 */
	private static final String REPORT_FILE_NAME = "ICNImportedLog_";
	private static final String REPORT_FILE_EXTENSION = ".html";

	/**
	 * Matched against the "action" request parameter without regard to case.
	 */
	private static final String ACTION_CHECK_IMPORT = "checkImport";
	private static final String ACTION_IMPORT = "import";
	private static final String ACTION_EXPORT = "export";
	private static final String ACTION_DOWNLOAD_REPORT = "downloadReport";

	/**
	 * The header template is used to write into the html file to generate a
	 * report after import action.
	 */
	private static final String[] REPORT_TEMPLATE_HEADER = {
			"<!doctype html>",
			"<html lang=\"en\">",
			"<head>",
			"  <meta charset=\"utf-8\">",
			"  <title>Desktop Import Results</title>",
			"  <meta name=\"description\" content=\"Desktop Import Results\">",
			"  <meta name=\"author\" content=\"IBM Content Navigator\">",
			"  <style type=\"text/css\">",
			"  \t",
			"  \tbody {",
			"\t  \tfont-family: Helvetica, Arial, sans-serif;",
			"\t  \tcolor: #222;",
			"\t  \tpadding: 25px;",
			"\t  \tfont-size: .88em;",
			"  \t}",
			"  \t.title {",
			"\t  \tfont-size: 1.5em;",
			"\t  \tfont-weight: bold;",
			"\t  \tmargin-bottom: 15px;",
			"  \t}",
			"  \t.time {",
			"\t  \tfont-size: .88em;",
			"\t  \tbackground: #e5e5e5;",
			"\t  \tpadding:5px 10px;",
			"\t  \tmargin-bottom: 15px;",
			"  \t}",
			"  \ttable {",
			"\t  \twidth: 100%;",
			"\t  \ttext-align: left;",
			"\t  \tborder-collapse: collapse;",
			"\t  \tmargin-bottom: 30px;",
			"  \t}",
			"  \tthead {",
			"\t  \tbackground: #e5e5e5;",
			"  \t}",
			"  \tth {",
			"\t  \tpadding:10px;",
			"\t  \twidth: 50%;",
			"  \t}",
			"  \ttd {",
			"\t  \tpadding: 10px;",
			"\t  \tborder-bottom: 1px solid #e5e5e5;",
			"\t  \tcolor: #17af4b;",
			"  \t}",
			"  \t.notImported td {",
			"\t  \tcolor: #ff0000;",
			"  \t}", "  </style>", "</head>", "", "<body>",
			"\t<div class=\"title\">Desktop Import Results</div>", "\t" };

	/**
	 * The footer template is used to write into the html file to generate a
	 * report after import action.
	 */
	private static final String[] REPORT_TEMPLATE_FOOTER = { "</body>", "</html>" };

	/**
	 * Each type's table is written as HEADER1, then a th cell holding the localized type label,
	 * then HEADER2, then the rows, then the table footer.
	 */
	private static final String[] REPORT_TEMPLATE_TABLE_HEADER1 = {
			"\t\t<table>", "\t\t\t<thead>" };
	private static final String[] REPORT_TEMPLATE_TABLE_HEADER2 = {
			"\t\t\t\t<th>Imported as</th>", "\t\t\t</thead>", "\t\t\t<tbody>" };
	private static final String[] REPORT_TEMPLATE_TABLE_FOOTER = {
			"\t\t\t</tbody>", "\t\t</table>", "\t\t" };

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		String methodName = "createMediator"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		ImportExportConfigurationMediator configurationMediator = new ImportExportConfigurationMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", configurationMediator); //$NON-NLS-1$

		Logger.logExit(this, methodName, request);
		return configurationMediator;
	}

	@Override
	protected void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeBaseAction"; //$NON-NLS-1$
		// Set before any parameter is read, so that parameter values are decoded as UTF-8.
		request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		HttpSession session = request.getSession(false);
		// Timestamps are on unless the server info contains WEBSPHERE, in any case. They are off
		// when the request has no session.
		AdminLogger.enableTimestamps = session != null ? session
				.getServletContext().getServerInfo().toUpperCase()
				.indexOf("WEBSPHERE") == -1 : false; // disable timestamps for
		// WebSphere

		Logger.logEntry(this, methodName, request);

		ImportExportConfigurationMediator configMediator = (ImportExportConfigurationMediator) getMediator(request);
		locale = request.getLocale();// for imported report

		// A null action throws NullPointerException at the first equalsIgnoreCase. The generic
		// catch below then reports it as desktop.configError.
		String action = request.getParameter("action"); //$NON-NLS-1$
		String responseAsHTML = request.getParameter("responseAsHtml"); //$NON-NLS-1$
		// Only the value "true", in any case, switches the mediator to an HTML response. Any other
		// value leaves the default.
		if (responseAsHTML != null && responseAsHTML.equalsIgnoreCase("true")) {
			configMediator.setResponseAsHtml(true);
		}
		try {
			// Export needs view rights. When the check fails, the mediator already holds the error
			// and is written as JSON. On success no JSON is written, because exportConfigurations
			// writes the file bytes itself.
			if (action.equalsIgnoreCase(ACTION_EXPORT)) {
				if (!checkViewRight(request, configMediator, "desktop")) {
					writeJSONMediator(request, response);
					Logger.logExit(this, methodName, request);
					return;
				}
				exportConfigurations(request, response);
			}

			else if (action.equalsIgnoreCase(ACTION_IMPORT)) {
				// Import and check-import need create rights. After a successful run the mediator,
				// holding the imported map or the duplicate map, is sent as JSON.
				if (!checkCreateRight(request, configMediator, "desktop")) {
					writeJSONMediator(request, response);
					Logger.logExit(this, methodName, request);
					return;
				}
				importConfigurations(request, response);
				writeJSONMediator(request, response);
			}

			else if (action.equalsIgnoreCase(ACTION_CHECK_IMPORT)) {
				if (!checkCreateRight(request, configMediator, "desktop")) {
					writeJSONMediator(request, response);
					Logger.logExit(this, methodName, request);
					return;
				}
				checkConfigurations(request, getActionForm(), response);
				writeJSONMediator(request, response);
			}

			else if (action.equalsIgnoreCase(ACTION_DOWNLOAD_REPORT)) {
				// Streams the report file. No JSON follows, because the response body is the file
				// itself.
				downloadImportedLog(request, response);
			}

			else
				Logger.logError(this, "executeBaseAction",
						request, "Invalid action type: " + action);
		}

		catch (ConfigurationException ce) {
			Logger.logError(this, methodName, request, ce);
			configMediator.addError(
					"admin.exception.parsing.imported.propertiesfile",
					ce.getLocalizedMessage()); //$NON-NLS-1$
			writeJSONMediator(request, response);
			setRequestHasErrors(request, true);
		}

		catch (Exception e) {
			// Every other failure, including an IllegalArgumentException from a rejected file name
			// or a version check, surfaces as the generic desktop.configError.
			Logger.logError(this, methodName, request, e);
			configMediator.addError("desktop.configError"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
			writeJSONMediator(request, response);
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Accepts only a bare file name: it must be non-null, contain no "..", and be unchanged by
	 * FilenameUtils.getName. For example, "a/b.properties" gives "b.properties", which does not
	 * match, so the name is rejected.
	 */
	private boolean isConfigFileNameValid(String fileName) {
		return fileName != null && fileName.indexOf("..") < 0
				&& fileName.equals(FilenameUtils.getName(fileName));
	}

	/**
	 * Writes the summary line and then each requested category into a UTF-8 file, closes it, and
	 * streams it to the client as an attachment under the requested name.
	 */
	private void exportConfigurations(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "exportConfigurations"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// Get the parameters to determine what to export
		String appName = request.getParameter("application"); //$NON-NLS-1$
		appName = appName == null ? "navigator" : appName;

		// desktops are exported only if all of these are set
		String desktops = request.getParameter(DESKTOPS);
		String repositories = request.getParameter(REPOSITORIES);
		String plugins = request.getParameter(PLUGINS);

		// if these are null, then no export
		String themes = request.getParameter(THEMES);
		String redactionReasons = request.getParameter(REDACTION_REASONS);

		// default is to never export security
		boolean includeSecurity = (request.getParameter(SECURITIES) != null) ? Boolean
				.parseBoolean(request.getParameter(SECURITIES)) : false;

		// get content section to export configuration to
		String fileName = request.getParameter(FILE_NAME);
		// The name must pass before the file is created, because getFilePath joins it to the
		// directory as given.
		if (!isConfigFileNameValid(fileName))
			throw new IllegalArgumentException(fileName);
		String filePath = getFilePath(request, fileName);

		OutputStream out = new FileOutputStream(filePath);
		BufferedOutputStream bos = new BufferedOutputStream(out);
		OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
		// Determine which app config to export
		ApplicationConfig appCfg = GlobalConfigHelper.getConfigInterface(
				request).getApplicationConfig(request);

		// Export ICN version information. If we can't read the version
		// properties file then used some dummy values.
		try {
			// Written first because checkConfigurations requires exported.summary to be the first
			// key. Each ';'-separated "name=value" item becomes one entry of the summary
			// properties on import.
			Properties installProperties = loadFile(WCVERSION_PROPS);
			String release = (String) installProperties.get("version");
			String buildLevel = (String) installProperties.get("build.level");
			String buildNumber = (String) installProperties.get("build.number");
			osw.write("exported.summary =version=" + release + ";buildLevel="
					+ buildLevel + ";buildNumber=" + buildNumber + "\n");
		} catch (Exception e) {
			// Used when the version resource cannot be loaded. A file stamped "xxx" will fail the
			// version match on a later import unless the installed version is also "xxx".
			osw.write("exported.summary =version=xxx;buildLevel=xxx;buildNumber=xxx\n");
		}

		// This is used when desktops are exported
		if (desktops != null && repositories != null && plugins != null) {
			// Desktops are written before the repositories, plugins, themes and redaction reasons
			// lists, and each list is written only when its parameter is present.
			appCfg.exportDesktops(request, osw, desktops.split(","),
					repositories.split(","), plugins.split(","), includeSecurity);
		}

		if (repositories != null) {
			appCfg.exportRepositories(request, osw, repositories.split(","));
		}

		if (plugins != null)
			appCfg.exportPlugins(request, osw, plugins.split(","));

		if (themes != null)
			appCfg.exportThemes(request, osw, themes.split(","));

		if (redactionReasons != null)
			appCfg.exportRedactionReasons(request, osw,
					redactionReasons.split(","));

		// The writer must be flushed and closed before the file length is read. Otherwise buffered
		// bytes would be missing from both the Content-Length and the streamed body.
		osw.flush();
		osw.close();

		response.setContentType(CONTENT_TYPE);
		response.setHeader(CONTENT_DISPOSITION,
				Util.getContentDispositionHeader(request, fileName));

		File f = new File(filePath);
		Util.setResponseContentLength(response, f.length());
		
		InputStream fis = new FileInputStream(f);
		BufferedInputStream byteArrayContentStream = new BufferedInputStream(
				fis);

		writeContent(request, response, byteArrayContentStream, "text", true,
				false);

		// The file is only scheduled for deletion when the JVM exits, so exported files stay in
		// the directory until then.
		f.deleteOnExit();
		byteArrayContentStream.close();
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Accepts names such as the prefix, then 14 digits, then ".html": the part between prefix and
	 * extension must parse as a Double. A name without the prefix or extension is rejected without
	 * logging. A non-numeric middle part is logged and rejected.
	 */
	private boolean checkFilename(String filename) {
		boolean valid = false;
		if (filename.startsWith(REPORT_FILE_NAME) && filename.endsWith(REPORT_FILE_EXTENSION)) {
			final String dateSection = filename.substring(REPORT_FILE_NAME.length(), filename.length() - REPORT_FILE_EXTENSION.length());
			try {
				Double.valueOf(Double.parseDouble(dateSection));
				//good
				valid = true;
			}
			catch (Exception e) {
				Logger.logError(this, "checkFilename", "Invalid file name: " + filename, e);
			}
		}
		return valid;		
	}

	/**
	 * Download the generated import report.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private void downloadImportedLog(HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			FileNotFoundException {
		String methodName = "downloadImportedLog"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		String fileName = request.getParameter(FILE_NAME);
		// The name is checked before it is joined to the directory. A name that fails throws
		// FileNotFoundException, which executeBaseAction reports as desktop.configError.
		if (checkFilename(fileName)) {
			String filePath = getFilePath(request, fileName);
			String userAgent = request.getHeader("user-agent");

			// For IE, set the content type to text/html.
			if (userAgent != null && userAgent.indexOf("MSIE") > -1) {
				response.setContentType(HTML_CONTENT_TYPE);
			} else {
				response.setContentType(CONTENT_TYPE);
			}

			response.setHeader(CONTENT_DISPOSITION,
					Util.getContentDispositionHeader(request, fileName));

			File f = new File(filePath);
			Util.setResponseContentLength(response, f.length());
			
			InputStream fis = new FileInputStream(f);
			BufferedInputStream byteArrayContentStream = new BufferedInputStream(
					fis);

			writeContent(request, response, byteArrayContentStream, "text",
					true, false);

			// As with exports, the report file is deleted only at JVM exit, so it can be
			// downloaded again until then.
			f.deleteOnExit();
			byteArrayContentStream.close();

			Logger.logExit(this, methodName, request);
		} else {
			throw new FileNotFoundException(fileName);
		}
	}

	/**
	 * get the file path
	 * 
	 * @param HttpServletRequest
	 *            request
	 * 
	 * @param String
	 *            fileName
	 * 
	 * @return String filePath
	 */
	private String getFilePath(HttpServletRequest request, String fileName) {
		// Resolves the file against user.home, or against user.dir when user.home is empty or
		// missing. No directory is created, and callers must validate the name first. For example,
		// home "/h" and name "x.properties" give "/h/x.properties" on a system whose separator is
		// '/'.
		String methodName = "getFilePath"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		String userHome = System.getProperty("user.home");
		if (userHome == null || userHome.length() == 0)
			userHome = System.getProperty("user.dir");
		String dirPath = userHome + System.getProperty("file.separator");
		String filePath = dirPath + fileName;
		Logger.logDebug(this, methodName, request,
				"configuration export filepath = " + filePath);

		return filePath;
	}

	/**
	 * 
	 * @param HttpServletRequest
	 *            request
	 * @param HttpServletResponse
	 *            response
	 * @throws Exception
	 */
	private void importConfigurations(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "importConfigurations"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);
		String appName = request.getParameter("application"); //$NON-NLS-1$
		appName = appName == null ? "navigator" : appName;
		String fileName = request.getParameter(FILE_NAME);
		// reject names that leave the user home directory
		if (fileName != null && !isConfigFileNameValid(fileName))
			throw new IllegalArgumentException(fileName);
		String filePath = getFilePath(request, fileName);
		Logger.logDebug(this, methodName, request,
				"configuration import filepath = " + filePath);
		ImportExportConfigurationMediator configMediator = (ImportExportConfigurationMediator) getMediator(request);
		// Keys are full configuration keys whose overwrite flag the client set to true on the
		// earlier check-import response.
		Map<String, Boolean> map = createOverwriteMap(request);
		// get the file from the file path and load and configuration to memory
		Configuration importConfig = loadImportConfigurationFile(filePath);

		startTime = new java.util.Date();

		Configuration config = configInterface.getConfiguration();
		String key = null;

		Iterator<String> keyIterator = importConfig.getKeys();
		Map<String, Map<String, ArrayList<ConfigurationObject>>> importedConfigMap = new LinkedHashMap<String, Map<String, ArrayList<ConfigurationObject>>>(
				10);
		while (keyIterator.hasNext()) {
			key = keyIterator.next();
			// no need to import exported.summary
			if (key != null && key.equalsIgnoreCase("exported.summary"))
				continue;
			String[] types = key.split("\\" + KEY_DELIMITER);
			String type = types[0];
			String id = StringUtils.join(Arrays.copyOfRange(types, 2,
					types.length), KEY_DELIMITER);
			Properties newProps = null;
			ConfigurationObject configObj = null;

			String configType = configTypeMap.get(type);
			try {
				newProps = importConfig.getProperties(key);
				if (!config.containsKey(key)) {
					// The shared configuration is changed under its own lock, because concurrent
					// requests use the same object.
					synchronized (config) {
						config.setProperty(key, propertiesToString(newProps));
					}
					// The first fetch obtains the object so it can be evicted from the cache, and
					// the second fetch rebuilds it from the newly written properties.
					configObj = getConfiguration(appName, configType, id,
							request, configMediator);
					// an object of this key cached before (one deleted earlier) holds none of the imported values
					configInterface.removeConfigurationFromCache(configObj);
					configObj = getConfiguration(appName, configType, id,
							request, configMediator);
					addToImportedList(type, configObj, importedConfigMap, false);
				} else if (map.containsKey(key)) {
					// Here the object is fetched before the write and evicted after it, so the
					// next read of this key loads the imported values.
					configObj = getConfiguration(appName, configType, id,
							request, configMediator);
					synchronized (config) {
						config.setProperty(key, propertiesToString(newProps));
					}
					addToImportedList(type, configObj, importedConfigMap, false);
					configInterface.removeConfigurationFromCache(configObj);
				}
			} catch (IllegalArgumentException e) {
				configObj = getConfiguration(appName, configType, id, request,
						configMediator);
				addToImportedList(type, configObj, importedConfigMap, true);
				AdminLogger.logError(ImportExportConfigurationAction.class,
						methodName, "Import failed:" + key, e);
			}
		}
		// Looked up by application name, which defaults to "navigator". The export path instead
		// looks the application config up from the request.
		ApplicationConfig appConfig = configInterface
				.getApplicationConfig(appName);
		mergeImportedIdsToApplicationConfig(appConfig, importedConfigMap,
				request);

		// set current imported list into mediator for JSON serialization
		configMediator.setImportedItem(importedConfigMap);

		// Passes only the desktop category, which is null when the file held no desktops. The
		// validation handles null and empty and returns at once.
		validateDesktopConfigurationObject(request,
				importedConfigMap.get("desktop"));

		endTime = new java.util.Date();

		// The report is written after the desktop repair, so its timing covers the whole import.
		// Its file name is handed to the mediator for a later downloadReport call.
		String logFileName = createReport(request, importedConfigMap,
				startTime, endTime);

		configMediator.setLogFileName(logFileName);
		startTime = null;
		endTime = null;
		Logger.logExit(this, methodName, request);
	}

	/**
	 * checkImportedVersionNumber return true: properties version equals to icn
	 * version return false: properties version not equals to icn version throw
	 * exception: 1.empty properties 2.get icn version failure
	 * 
	 * @param summaryProperties
	 * @param request
	 * @param response
	 * @param releaseVersion
	 *            icnversion
	 * @return true: properties version equals to icn version false: properties
	 *         version not equals to icn version
	 */
	private boolean checkImportedVersionNumber(Properties summaryProperties,
			HttpServletRequest request, HttpServletResponse response,
			String releaseVersion) {
		// Compares the summary's "version" with the installed release, ignoring case. A mismatch
		// adds a localized error and returns false. An empty summary or a null release throws
		// IllegalArgumentException; the null-release throw is caught just below and thrown again
		// in the same form.
		if (summaryProperties != null && !summaryProperties.isEmpty()) {
			String version = (String) summaryProperties.get("version");
			try {

				if (releaseVersion == null) {
					AdminLogger
							.logError(ImportExportConfigurationAction.class,
									"checkImportedVersionNumber",
									"Get ICN version number failed");
					throw new IllegalArgumentException(
							"Version mismatch. You can not import this file into this ICN");
				}
				if (releaseVersion.equalsIgnoreCase(version)) {
					return true;
				} else {
					ImportExportConfigurationMediator configMediator = (ImportExportConfigurationMediator) getMediator(request);
					configMediator.addError(
							"admin.exception.importConfiguration.error",
							version, releaseVersion);
					setRequestHasErrors(request, true);
					return false;
				}

			} catch (Exception e) {
				AdminLogger
						.logError(ImportExportConfigurationAction.class,
								"checkImportedVersionNumber",
								"Get ICN version number failed", e);
				throw new IllegalArgumentException(
						"Version mismatch. You can not import this file into this ICN");
			}

		} else {
			AdminLogger.logError(ImportExportConfigurationAction.class,
					"checkImportedVersionNumber", "Imported properties is empty");
			throw new IllegalArgumentException(
					"Version mismatch. You can not import this file into ICN");
		}
	}

	/**
	 * create report
	 * 
	 * @param request
	 * @param map
	 * @param start
	 * @param end
	 * @return name of the file written
	 * @throws FileNotFoundException
	 */
	private String createReport(
			HttpServletRequest request,
			Map<String, Map<String, ArrayList<ConfigurationObject>>> map,
			Date start, Date end) throws FileNotFoundException {

		// The stamp comes from the current time, not the start time. Two reports written within
		// the same second get the same name, and the later one replaces the earlier.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = REPORT_FILE_NAME + format.format(new Date())
				+ REPORT_FILE_EXTENSION;

		String logFilePath = getFilePath(request, fileName);
		// Creates or truncates the file. The header, time block, per-type tables and footer are
		// then written in that order.
		PrintWriter logFile = new PrintWriter(new File(logFilePath));

		writeReport(logFile, REPORT_TEMPLATE_HEADER);

		writeReportTime(logFile, start, end);

		writeReportImportedItems(logFile, map);

		writeReport(logFile, REPORT_TEMPLATE_FOOTER);

		logFile.close();

		return fileName;
	}

	/**
	 * write template
	 * 
	 * @param logFile
	 * @param template
	 */
	private void writeReport(PrintWriter logFile, String[] template) {
		for (String line : template) {
			logFile.write(line + "\n");
		}
	}

	/**
	 * write the start time and end time of the importing
	 * 
	 * @param logFile
	 * @param startTime
	 * @param endTime
	 */
	private void writeReportTime(PrintWriter logFile, Date startTime,
			Date endTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		// Both times use the same MM/dd/yyyy HH:mm:ss format in the server's default time zone.
		logFile.write("    <div class=\"time\">\n");
		logFile.write("         <div>Import started: "
				+ formatter.format(startTime) + "</div>\n");
		logFile.write("         <div>Import finisned: "
				+ formatter.format(endTime) + "</div>\n");

		logFile.write("    </div>\n");
	}

	/**
	 * write report template
	 * 
	 * @param logFile
	 * @param map
	 */
	private void writeReportImportedItems(
			PrintWriter logFile,
			Map<String, Map<String, ArrayList<ConfigurationObject>>> map) {
		logFile.write("    <div class=\"results\">\n");
		// Walks CONFIG_OBJECT_TYPES rather than the map, so the report order is fixed whatever
		// order the keys appeared in the file.
		for (String type : CONFIG_OBJECT_TYPES) {
			writeImportedObjectTypeToSummary(logFile, type, map);
		}
		logFile.write("    </div>\n");
	}

	/**
	 * Search in both "imported" and "skipped" items to get the correct item
	 * name.
	 * 
	 * @param logFile
	 * @param type
	 * @param map
	 */
	private void writeImportedObjectTypeToSummary(
			PrintWriter logFile,
			String type,
			Map<String, Map<String, ArrayList<ConfigurationObject>>> map) {
		Map<String, ArrayList<ConfigurationObject>> category = map.get(type);
		// A type with no entries gets no table at all.
		if (category == null || category.isEmpty())
			return;

		// write the table HEADER1
		writeReport(logFile, REPORT_TEMPLATE_TABLE_HEADER1);

		// The label is looked up under the message key "admin_category_" followed by the type. For
		// example, "desktop" gives "admin_category_desktop".
		final String label = MessageUtil.getMessage(locale, "admin_category_"
				+ type);
		logFile.write("\t\t\t\t<th>" + label + "</th>");

		// write the table HEADER2
		writeReport(logFile, REPORT_TEMPLATE_TABLE_HEADER2);

		// write imported items
		ArrayList<ConfigurationObject> items = category.get("imported"); //$NON-NLS-1$


		// Imported rows come first, then skipped rows. Both lists exist whenever the category
		// exists, because addToImportedList creates them together.
		writeItemDetail(logFile, items, true);

		// write skipped items
		items = category.get("skipped"); //$NON-NLS-1$
		writeItemDetail(logFile, items, false);

		// write table footer
		writeReport(logFile, REPORT_TEMPLATE_TABLE_FOOTER);
	}

	/**
	 * This is to write items detail in the table in the report html file
	 * 
	 * @param logFile
	 * @param items
	 * @param imported
	 */
	private void writeItemDetail(PrintWriter logFile,
			ArrayList<ConfigurationObject> items, boolean imported) {
		if (items.isEmpty())
			return;
		for (ConfigurationObject config : items) {
			// Skipped rows get the notImported class, which the header's style shows in red.
			// Imported rows use the default green td colour.
			logFile.write("\t\t\t\t<tr" + (imported ? "" : " class=\"notImported\"") + ">\n");
			logFile.write("\t\t\t\t\t<td>" + config.toString() + "</td>\n");
			// Imported rows show the object's key. Skipped rows show a fixed "Not Imported" text.
			logFile.write("\t\t\t\t\t<td>"
					+ (imported ? config.getKey() : "Not Imported")
					+ "</td>\n");
			logFile.write("\t\t\t\t</tr>\n");
		}
	}

	/**
	 * add config to map
	 * 
	 * @param type
	 * @param config
	 * @param map
	 * @param skipped
	 */
	private void addToImportedList(String type, ConfigurationObject config,
			Map<String, Map<String, ArrayList<ConfigurationObject>>> map,
			boolean skipped) {
		// Creates the category lazily with both lists, so readers can call get("imported") or
		// get("skipped") on any existing category without a null check.
		Map<String, ArrayList<ConfigurationObject>> category = map.get(type);
		if (category == null) {
			category = new LinkedHashMap<String, ArrayList<ConfigurationObject>>(
					2);
			category.put("imported", new ArrayList<ConfigurationObject>());
			category.put("skipped", new ArrayList<ConfigurationObject>());
			map.put(type, category);
		}
		if (skipped)
			category.get("skipped").add(config);
		else
			category.get("imported").add(config);
	}

	/**
	 * if the loading is failed,the mediator.error also return the detail
	 * exception to client script.
	 * 
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	private Configuration loadImportConfigurationFile(String filePath)
			throws Exception {
		String methodName = "loadImportConfigurationFile"; //$NON-NLS-1$

		File importFile = new File(filePath);
		// The ';' list delimiter is what lets getProperties("exported.summary") split
		// "version=...;buildLevel=...;buildNumber=..." into three entries. The file is read as
		// UTF-8 to match how exports are written.
		Configuration importConfig = new PropertiesConfiguration();
		((PropertiesConfiguration) importConfig).setEncoding("UTF-8");
		((PropertiesConfiguration) importConfig).setListDelimiter(';');
		((PropertiesConfiguration) importConfig).setFile(importFile);

		AdminLogger.logInfo(ImportExportConfigurationAction.class, methodName,
				"Loading configuration from " + filePath);
		try {
			((PropertiesConfiguration) importConfig).load();
		} catch (Exception e) {
			AdminLogger
					.logError(ImportExportConfigurationAction.class,
							methodName, e);

			// Rethrown after logging, so a ConfigurationException still reaches the parse-error
			// branch of executeBaseAction.
			throw e;
		}
		AdminLogger.logDebug(ImportExportConfigurationAction.class, methodName,
				"Loading configuration successful");
		return importConfig;
	}

	/**
	 * load properties from properties file into memory
	 * 
	 * @param fileName
	 * @return rawMap
	 * @throws Exception
	 */
	private static Properties loadFile(String fileName) throws Exception {
		// Reads the resource through this class's loader. A missing resource gives a null stream,
		// so load throws. Export catches that and writes placeholders, while checkConfigurations
		// lets it propagate.
		ClassLoader cl = ImportExportConfigurationAction.class
				.getClassLoader();
		InputStream is = cl.getResourceAsStream(fileName);
		Properties rawMap = new Properties();
		rawMap.load(is);
		is.close();
		return rawMap;
	}

	/**
	 * For check Import, this method check skipped items which is configuration
	 * name duplicates with server configurations, so it can tell user should
	 * import which duplicated configurations.
	 * 
	 * @param request
	 * @return HashMap<skippedImportedItemKeyString,isChecked>
	 * @throws IOException
	 */
	private Map<String, Boolean> createOverwriteMap(HttpServletRequest request)
			throws IOException {
		// Expects "categories" to be a JSON array of objects, each with an optional "skipped"
		// array of {id, overwrite} entries. A missing parameter gives an empty map, so no existing
		// key is overwritten.
		Map<String, Boolean> map = new HashMap<String, Boolean>();

		// get the JSON data for the checked categories
		String jsonData = request.getParameter("categories"); //$NON-NLS-1$
		if (jsonData != null) {
			JSONArray jsonArray = JSONArray.parse(jsonData);

			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonCategory = (JSONObject) jsonArray.get(i);

				JSONArray jsonSkipped = (JSONArray) jsonCategory.get("skipped"); //$NON-NLS-1$
				for (int j = 0; jsonSkipped != null && j < jsonSkipped.size(); j++) {
					JSONObject jsonObject = (JSONObject) jsonSkipped.get(j);

					String id = (String) jsonObject.get("id");
					Boolean overwrite = (Boolean) jsonObject.get("overwrite"); //$NON-NLS-1$
					// only true value is put into map
					if (overwrite)
						map.put(id, overwrite);
				}
			}
		}

		return map;
	}

	private void mergeImportedIdsToApplicationConfig(
			ApplicationConfig appConfig,
			Map<String, Map<String, ArrayList<ConfigurationObject>>> map,
			HttpServletRequest request) throws Exception {
		// For each listed type, appends the newly imported ids to the application's existing list
		// and removes duplicates. A type with nothing imported returns null and leaves its list
		// unchanged. The config is then saved and evicted, so later reads see the merged lists.
		String[] ids = getImportedObjectIdsByType(map, "desktop");
		if (null != ids) {
			appConfig.setDesktopsId(getUniqueItems((String[]) ArrayUtils
					.addAll(appConfig.getDesktopsId(), ids)));
		}

		ids = getImportedObjectIdsByType(map, "repository");
		if (null != ids) {
			appConfig.setRepositoriesId(getUniqueItems((String[]) ArrayUtils
					.addAll(appConfig.getRepositoriesId(), ids)));
		}

		ids = getImportedObjectIdsByType(map, "viewer");
		if (null != ids) {
			appConfig.setViewersId(getUniqueItems((String[]) ArrayUtils.addAll(
					appConfig.getViewersId(), ids)));
		}

		ids = getImportedObjectIdsByType(map, "plugin");
		if (null != ids) {
			appConfig.setPluginsId(getUniqueItems((String[]) ArrayUtils.addAll(
					appConfig.getPluginsId(), ids)));
		}

		ids = getImportedObjectIdsByType(map, "theme");
		if (null != ids) {
			appConfig.setThemesId(getUniqueItems((String[]) ArrayUtils.addAll(
					appConfig.getThemesId(), ids)));
		}

		ids = getImportedObjectIdsByType(map, "menu");
		if (null != ids) {
			appConfig.setMenusId(getUniqueItems((String[]) ArrayUtils.addAll(
					appConfig.getMenusId(), ids)));
		}

		ids = getImportedObjectIdsByType(map, "redactionReason");
		if (null != ids) {
			appConfig.setRedactionReasonsId(getUniqueItems((String[]) ArrayUtils
					.addAll(appConfig.getRedactionReasonsId(), ids)));
		}

		appConfig.save();

		GlobalConfigHelper.getConfigInterface(request)
				.removeConfigurationFromCache(appConfig);
	}

	/**
	 * this method use to get rid of duplicated items
	 * 
	 * @param values
	 * @return
	 */
	private String[] getUniqueItems(String[] values) {
		// A HashSet drops repeats but does not keep order. For example, {"b","a","b"} becomes two
		// entries in an unspecified order.
		Set set = new HashSet();
		for (String value : values) {
			set.add(value);
		}

		String[] result = new String[set.size()];
		set.toArray(result);
		return result;
	}

	/**
	 * get the imported ids of the given type
	 * 
	 * @param map
	 * @param type
	 * @return
	 */
	private String[] getImportedObjectIdsByType(
			Map<String, Map<String, ArrayList<ConfigurationObject>>> map,
			String type) {
		// Returns the object ids from the type's imported list, or null when there are none. Menus
		// that carry a plugin id are left out, so they are not added to the application's menu
		// list.
		List list = null;
		Map<String, ArrayList<ConfigurationObject>> categoryMap = map.get(type);
		if (categoryMap != null) {
			List<ConfigurationObject> importedItems = categoryMap
					.get("imported");
			if (importedItems != null && importedItems.size() > 0) {
				list = new ArrayList();
				for (ConfigurationObject config : importedItems) {
					if (type.equals("menu")
							&& ((MenuConfig) config).getPluginId() != null)
						continue;
					list.add(config.getObjectId());
				}
			}
		}
		if (list != null) {
			String[] ids = new String[list.size()];
			list.toArray(ids);
			return ids;
		}
		return null;
	}

	/**
	 * Validate relations on key desktop items. fix the ones that is messed up.
	 * At the moment there are only a couple of attributes on the desktops that
	 * will be cleaned up.
	 * 
	 * @param request
	 * @param map
	 * @throws Exception
	 */
	private void validateDesktopConfigurationObject(HttpServletRequest request,
			Map<String, ArrayList<ConfigurationObject>> map) throws Exception {
		// Repairs imported desktops whose repository references no longer hold. A repaired desktop
		// is marked invalid, saved and evicted from the cache.
		if (map == null || map.isEmpty())
			return;
		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);

		// only do the valid desktops
		for (ConfigurationObject config : map.get("imported")) {
			if (config != null && config instanceof DesktopConfig) {
				DesktopConfig desktopConfig = (DesktopConfig) config;

				Constants.AuthenticationType at = desktopConfig
						.getAuthenticationType();

				boolean needRepo = false;
				boolean needSave = false;
				// Features are read before any reset below, so needRepo reflects the desktop as
				// imported.
				String[] features = desktopConfig.getFeatures();
				for (String feature : features) {
					if (feature.equals("browsePane")
							|| feature.equals("searchPane")) {
						needRepo = true;
						break;
					}
				}

				// With repository authentication and no repositories, the default repository and
				// access control are cleared and the features are replaced with browsePane,
				// searchPane and favorites, with favorites as the default.
				if (at == Constants.AuthenticationType.REPOSITORY) {
					String[] ids = desktopConfig.getRepositoriesId();

					if (ids == null || ids.length == 0) {
						desktopConfig.setDefaultRepositoryId("");
						desktopConfig.setAccessControlEnabled(false);

						desktopConfig.setFeatures(new String[] {
								"browsePane", "searchPane", "favorites" });
						desktopConfig.setDefaultFeature("favorites");

						needSave = true;
					} else {

						String defaultRepo = desktopConfig
								.getDefaultRepositoryId();
						String findId = findId(defaultRepo, ids);
						// A default repository missing from the desktop's own repository list is
						// cleared, along with access control.
						if (findId == null) {
							desktopConfig.setDefaultRepositoryId("");
							desktopConfig.setAccessControlEnabled(false);
						}
					}
				}
				// When the desktop shows browsePane or searchPane, each non-empty teamspaces, work
				// or other-features default repository must be in the desktop's repository list,
				// or it is cleared. For example, a work default of "r9" with ids {"r1"} becomes
				// "".
				if (needRepo) {
					String[] ids = desktopConfig.getRepositoriesId();
					if (desktopConfig.getTeamspacesDefaultRepository() != null
							&& desktopConfig.getTeamspacesDefaultRepository()
									.length() > 0) {
						String repoId = desktopConfig
								.getTeamspacesDefaultRepository();
						String findId = findId(repoId, ids);
						if (findId == null) {
							desktopConfig.setTeamspacesDefaultRepository("");
							needSave = true;
						}
					}
					if (desktopConfig.getWorkDefaultRepository() != null
							&& desktopConfig.getWorkDefaultRepository()
									.length() > 0) {
						String repoId = desktopConfig
								.getWorkDefaultRepository();
						String findId = findId(repoId, ids);
						if (findId == null) {
							desktopConfig.setWorkDefaultRepository("");
							needSave = true;
						}
					}
					if (desktopConfig.getOtherFeaturesDefaultRepository() != null
							&& desktopConfig.getOtherFeaturesDefaultRepository()
									.length() > 0) {
						String repoId = desktopConfig
								.getOtherFeaturesDefaultRepository();
						String findId = findId(repoId, ids);
						if (findId == null) {
							desktopConfig
									.setOtherFeaturesDefaultRepository("");
							needSave = true;
						}
					}
				}

				if (needSave) {
					// Marked invalid so the desktop is flagged as changed by this pass, then saved
					// and evicted so the next read loads the stored version.
					desktopConfig.setValid(false);
					config.save();

					configInterface.removeConfigurationFromCache(config);
				}
			}
		}
	}

	/**
	 * Returns the matching entry, or null when either argument is null or nothing matches. Callers
	 * test only for null.
	 */
	private String findId(String findMe, String[] ids) {
		if (ids == null || findMe == null)
			return null;

		for (String id : ids) {
			if (id != null && id.equals(findMe)) {
				return id;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param request
	 * @param form
	 * @throws Exception
	 */
	private void checkConfigurations(HttpServletRequest request,
			ActionForm form, HttpServletResponse response) throws Exception {
		String methodName = "checkConfigurations"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);
		String appName = request.getParameter("application");
		appName = appName == null ? "navigator" : appName;

		FormFile file = getFormFile(form);
		String fileName = file.getFileName();
		String fixedFileName = FilenameUtils.getName(fileName);
		String filePath = getFilePath(request, fixedFileName);
		convertToInputStream(file, filePath);

		// get the file from the file path and load and configuration to memory
		Configuration importedConfig = loadImportConfigurationFile(filePath);

		Configuration config = configInterface.getConfiguration();
		String key = null;

		ImportExportConfigurationMediator configMediator = (ImportExportConfigurationMediator) getMediator(request);
		Map<String, Map<String, ArrayList<ConfigurationObject>>> importedConfigMap = new LinkedHashMap<String, Map<String, ArrayList<ConfigurationObject>>>(
				10);

		Iterator<String> keyIterator = importedConfig.getKeys();
		Properties installedProperties = loadFile(WCVERSION_PROPS);
		String releaseVersion = (String) installedProperties.get("version");

		// The first key the loaded file returns must be exported.summary. Any other first key
		// gives the wrong-version error, and a file with no keys gives the empty error; both stop
		// the check.
		if (keyIterator.hasNext()) {
			key = keyIterator.next();
			if (key != null && key.equalsIgnoreCase("exported.summary")) {
				// On a version mismatch the error is already in the mediator, so this method just
				// returns. An empty summary throws instead.
				if (!checkImportedVersionNumber(
						importedConfig.getProperties(key), request, response,
						releaseVersion))
					return;
			} else {
				configMediator
						.addError(
								"admin.exception.importConfiguration.wrong.version",
								releaseVersion);
				setRequestHasErrors(request, true);
				return;
			}
		} else {
			configMediator.addError(
					"admin.exception.importConfiguration.empty",
					releaseVersion);
			setRequestHasErrors(request, true);
			return;
		}

		while (keyIterator.hasNext()) {

			key = keyIterator.next();
			String[] types = key.split("\\" + KEY_DELIMITER);
			String type = types[0];
			String id = StringUtils.join(Arrays.copyOfRange(types, 2,
					types.length), KEY_DELIMITER);
			ConfigurationObject configObj = null;

			String configType = configTypeMap.get(type);
			// An existing key is listed as skipped. The client may then send it back in the
			// overwrite map for the real import.
			if (config.containsKey(key)) {
				configObj = getConfiguration(appName, configType, id, request,
						configMediator);
				addToImportedList(type, configObj, importedConfigMap, true);
			} else {
				// insert empty config into response
				configObj = getConfiguration(appName, configType, id, request,
						configMediator);

				// A repository that does not yet exist gets its type from the file, so the client
				// can show it before import.
				if (type.equalsIgnoreCase("repository")) {
					Properties props = importedConfig.getProperties(key);
					((RepositoryConfig) configObj).setType((String) props
							.get("type"));

				}

				addToImportedList(type, configObj, importedConfigMap, false);

				// Evicted because the object was built for a key that is not yet in the
				// configuration, and it must not stay cached.
				configInterface.removeConfigurationFromCache(configObj);
			}
		}

		configMediator.setDuplicatedConfigurationMap(importedConfigMap);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Copies the upload to the target path in 1 KB chunks. The finally block closes both streams
	 * even when a read or write fails.
	 */
	private void convertToInputStream(FormFile file, String filePath)
			throws FileNotFoundException, IOException {
		OutputStream ops = null;

		ops = new FileOutputStream(new File(filePath));
		InputStream is = file.getInputStream();
		try {
			byte[] buffer = new byte[1024];
			int len = -1;
			// The loop ends on -1 at end of stream, and also on a zero-length read.
			while ((len = is.read(buffer)) > 0) {
				ops.write(buffer, 0, len);
			}
		} finally {
			if (ops != null) {
				ops.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Overridden with an empty body, so this action records nothing through logFDC.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {

	}

	/**
	 * Copies the stream to the response. With useNio it uses a 32 KB direct buffer, and with
	 * useBufferedIO false it uses a plain 8 KB array. The input stream is left for the caller to
	 * close.
	 */
	void writeContent(HttpServletRequest request, HttpServletResponse response,
			BufferedInputStream byteArrayContentStream, String mimetype,
			boolean useNio, boolean useBufferedIO) throws IOException {
		if (useNio) {
			ReadableByteChannel in = Channels
					.newChannel(byteArrayContentStream);
			WritableByteChannel out = Channels.newChannel(response
					.getOutputStream());
			ByteBuffer buffer = ByteBuffer.allocateDirect(32 * 1024);
			// The loop keeps going after end of input while bytes remain in the buffer. flip,
			// write and compact carry any bytes a partial write left over into the next pass.
			while ((in.read(buffer) != -1) || (buffer.position() > 0)) {
				buffer.flip();
				out.write(buffer);
				buffer.compact();
			}
		} else {
			InputStream contentStream = byteArrayContentStream;
			OutputStream os = response.getOutputStream();
			if (useBufferedIO) {
				os = new BufferedOutputStream(os);
			}
			byte[] buffer = new byte[8192];
			int length = 0;
			do {
				length = contentStream.read(buffer);
				if (length > 0) {
					os.write(buffer, 0, length);
				}
			} while (length >= 0);
			// Only this branch closes the response stream. The NIO branch leaves it open.
			os.close();
		}
	}
}
