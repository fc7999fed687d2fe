package com.ibm.ecm.util.viewone;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.ViewOneConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Viewone-related utility
 */
public class ViewoneUtil {

	public static final String VIEWONE_CONFIG_INTERNAL_HOST = "internalHost";
	public static final String VIEWONE_CONFIG_EXTERNAL_HOST = "externalHost";

	private static final String REDACTION_SAVE_MODE_DEFAULT = "userSelect";
	private static final String REDACTION_ADD_DOCUMENT_MODE_DEFAULT = "standard";

	/**
	 * Class that encapsulates inputStream and mimeType objects.
	 */
	public static class RedactionContentInfo {
		private InputStream inputStream;
		private String mimeType;

		public RedactionContentInfo(InputStream inputStream, String mimeType) {
			this.inputStream = inputStream;
			this.mimeType = mimeType;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public String getMimeType() {
			return mimeType;
		}
	}

	/**
	 * Retrieve the redaction content input stream and mime type
	 * 
	 * @param request
	 *            request object
	 * @param redactionJsonStr
	 *            redaction object in JSON format
	 * @return object containing the redaction input stream and mime type
	 * @throws Exception
	 */
	public static RedactionContentInfo retrieveRedactionContent(HttpServletRequest request, String redactionJsonStr) throws Exception {
		final String methodName = "retrieveRedactionContent"; //$NON-NLS-1$
		Logger.logEntry(ViewoneUtil.class, methodName, request);

		JSONObject jsonObj = getRedactionJsonFromStr(redactionJsonStr);
		String urlStr = (String) ((JSONArray) jsonObj.get("url")).get(0);
		String mimeType = (String) ((JSONArray) jsonObj.get("mimeType")).get(0);

		Logger.logDebug(ViewoneUtil.class, methodName, request, "Redaction URL: " + urlStr);
		Logger.logDebug(ViewoneUtil.class, methodName, request, "Redaction MIME type from JSON: " + mimeType);
		urlStr = checkRedactionURLWithHostMapping(request, urlStr);

		URLConnection connection = BaseUtil.getUrlConnection(request, urlStr, true, true, true);

		String mimeTypeFromConnection = connection.getContentType();
		Logger.logDebug(ViewoneUtil.class, methodName, request, "Redaction MIME type from URLConnection: " + mimeTypeFromConnection);

		Logger.logExit(ViewoneUtil.class, methodName, request);
		return new RedactionContentInfo(connection.getInputStream(), mimeType != null ? mimeType : mimeTypeFromConnection);
	}

	/**
	 * convert string to JSON object
	 * 
	 * @param jsonString
	 *            json string
	 * @return JSON object
	 * @throws Exception
	 */
	private static JSONObject getRedactionJsonFromStr(String jsonString) throws Exception {
		// The string arrives wrapped, e.g. [{"url": ["http://host.example/viewer?docid=..."], "title": ["My Redaction"], "mimeType":["application/vnd.ibm.modca.ds+xml"]}];
		// Strip the first and last characters and the backslashes before parsing.
		return JSONObject.parse(jsonString.replaceAll("^.|.$", "").replace("\\", "") );
	}
	
	/**
	 * Checks for mapping between internal and external hosts.
	 * 
	 * @param request
	 *            request object
	 * @param url
	 *            the original
	 * @return remapped by host config
	 * @throws Exception
	 */
	private static String checkRedactionURLWithHostMapping(HttpServletRequest request, String url) throws Exception {
		final String methodName = "checkRedactionURLWithHostMapping"; //$NON-NLS-1$

		 ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		 ApplicationConfig applicationConfig = configInterface.getApplicationConfig(request);
		 ViewOneConfig viewOneConfig = configInterface.getViewOneConfig(applicationConfig.getObjectId());
		
		// The virtual properties holding viewone configuration are given in JSON format. 
		// We need to parse these properties and match up external host definition
		// with its corresponding internal host to perform the URL remap.
		String viewOneCustomSettings = viewOneConfig.getVirtualCustomSettings();
		JSONObject jsonObject = JSONObject.parse(viewOneCustomSettings);
		// We extract the internal/external host mappings which look as follows:
		// "externalHost.1"= "http://external1.example:9443"
		// "internalHost.1"=  "http://internal1.example:9443"
		HashMap<String, String> internalHostMap = new HashMap<String, String> ();
		HashMap<String, String> externalHostMap = new HashMap<String, String> ();
		for (Object key : jsonObject.keySet()) {
			String token = (String)key; // first extract <token> that specifies which host mapping we have namely:
			if ( token.startsWith(VIEWONE_CONFIG_EXTERNAL_HOST)) {
				externalHostMap.put(token, (String)jsonObject.get(token)); // externalHost.1 : http://external1.example:9443
			}
			else if ( token.startsWith(VIEWONE_CONFIG_INTERNAL_HOST)) {
				internalHostMap.put(token, (String)jsonObject.get(token)); // internalHost.1 : http://internal1.example:9443
			}
		}
		for ( String externalHostName : externalHostMap.keySet() ) {
			String externalHost = externalHostMap.get(externalHostName);
			if ( !url.toLowerCase().startsWith(externalHost.toLowerCase() ) ) continue;
			// The external host matches. Get corresponding internal host: the suffix after the
			// prefix must match, i.e. externalHost.# connects to internalHost.#
			// E.g. externalHost.27 corresponds to internalHost.27
			String internalHostName = VIEWONE_CONFIG_INTERNAL_HOST + externalHostName.substring(VIEWONE_CONFIG_EXTERNAL_HOST.length());
			String internalHost = internalHostMap.get(internalHostName);
			if ( internalHost == null || internalHost.length() <= 0 ) continue;
			Logger.logDebug(ViewoneUtil.class, methodName, request, "Found host map match. externalHost: " + externalHost + " internalHost: " + internalHost);
			url = internalHost + url.substring(externalHost.length() );
			Logger.logDebug(ViewoneUtil.class, methodName, request, "Remapped URL: " + url);	
			break; // stop as soon as we find the host match.
		}
		return url;
	}

	/**
	 * Get the system configured redaction save mode
	 * 
	 * @param request The request object
	 * @return the redaction save mode
	 */
	public static String getRedactionSaveMode(HttpServletRequest request) {
		String result = null;
		try {
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			DesktopConfig repositoryConfig = configInterface.getDesktopConfig(request);
			result = repositoryConfig.getRedactionSaveMode();
			if (result == null || result.length() == 0) {
				result = REDACTION_SAVE_MODE_DEFAULT;  // Use default value if not set in the configuration
			}
		}
		catch (Exception e) {
			result = REDACTION_SAVE_MODE_DEFAULT;  // Use default value if we can't read the configuration
		}
		return result;
	}

	/**
	 * Get the system configured redaction add document mode
	 * 
	 * @param request The request object
	 * @return the redaction add document mode
	 */
	public static String getRedactionAddDocumentMode(HttpServletRequest request) {
		String result = null;
		try {
			ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
			DesktopConfig repositoryConfig = configInterface.getDesktopConfig(request);
			result = repositoryConfig.getRedactionAddDocumentMode();
			if (result == null || result.length() == 0) {
				result = REDACTION_ADD_DOCUMENT_MODE_DEFAULT;  // Use default value if not set in the configuration
			}
		}
		catch (Exception e) {
			result = REDACTION_ADD_DOCUMENT_MODE_DEFAULT;  // Use default value if we can't read the configuration
		}
		return result;
	}

	/**
	 * Releases the viewer platform service when one is loaded (when the application stops).
	 * 
	 * @param servletContext the servlet context of the application
	 */
	public static void releasePlatformService(javax.servlet.ServletContext servletContext) {
		ji.server.navigator.NavigatorFacade serviceObject = ji.server.navigator.NavigatorFacadeFactory.getPlatformService();
		if (serviceObject != null && serviceObject.isReady()) {
			serviceObject.releasePlatformService(servletContext);
		}
	}

	/**
	 * Creates a map of all the "Serializable" attributes in the session
	 * 
	 * @param session the http session
	 * @return map of serializable session attributes
	 */
	public static HashMap<String, Serializable> getSessionAttributeMap(HttpSession session) {
		HashMap<String, Serializable> sessionAttributeMap = new HashMap<String, Serializable>();
		for (Enumeration e=session.getAttributeNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Object value = session.getAttribute(key);
			if(value instanceof Serializable) {
				sessionAttributeMap.put(key, (Serializable)value);
			}
			else {
				Logger.logInfo(P8ContentUtil.class, "constructor", session, "Could not add " + key + " to the sessionAttributeMap."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return sessionAttributeMap;
	}
}
