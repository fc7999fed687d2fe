/*
 * Forwards a client call to the Datacap web task service named by the api parameter, then returns
 * or streams its reply. Connection settings come from the repository configuration, or from
 * request parameters when that configuration is missing or unreadable. The request body is read
 * from the request stream, or from json_post for batch creation, and a save builder may rewrite it
 * as XML. Batch-attribute and image requests then write straight to the response through
 * callbacks. Other calls return text, which a JSON builder may reshape and which is then wrapped
 * as a JSON object if it is not one already.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.repositoryType.DatacapRepositoryUtils;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.AbstractDataBuilder;
import com.ibm.ecm.datacap.web.util.BatchImageLocalManager;
import com.ibm.ecm.datacap.web.util.DataBuilderFactory;
import com.ibm.ecm.datacap.web.util.DatacapRepositoryConfigParamUtil;
import com.ibm.ecm.datacap.web.util.DatacapResponse;
import com.ibm.ecm.datacap.web.util.DatacapTaskSettingBuilder;
import com.ibm.ecm.datacap.web.util.DatacapUtil;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginRepositoryLogonException;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.datacap.wtm.wrapper.DatacapWTMRequestWrapper;
import com.ibm.ecm.extension.datacap.wtm.wrapper.WTMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Plugin service whose handler relays calls to the task service; streamRequired decides separately
 * whether a call returns binary content.
 */
public class DatacapWebPluginProxyService extends AbstractDatacapService {
	/**
	 * One logger shared by all instances, taken from the logger manager when the class loads.
	 */
	public static PluginLogger logger = DCLoggerManager.getLogger();
	
	public String getId() {
		return "DatacapWebPluginProxyService";
	}
	
	/**
	 * Proxies the request to WTM.
	 */
	@Override
	protected String onExecute(PluginServiceCallbacks callbacks,
			HttpServletRequest request, HttpServletResponse response)
			throws PluginRepositoryLogonException {
		logger.logEntry(this, "onExecute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response)");
		// These empty defaults stay for any setting not filled below; resLoc in particular stays
		// empty on both fallback paths.
		String wTMURI = "";
		String requestApp = "";
		String station = "";
		String resLoc = "";
		RepositoryConfig repositoryConfig = null;
		String repoId = request.getParameter("repositoryId");
		try{
			String repositoryId = request.getParameter("repositoryId");
			// With a repository id, the four settings are read from that repository's
			// configuration; without one, the app name and station come from request parameters
			// and the service URI is left empty.
			if (repositoryId != null) {
				try {
					//read values from the repository configuration
					repositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request,
							repositoryId);
					wTMURI = (String) DatacapRepositoryConfigParamUtil
							.getParameterValueByName(repositoryConfig, "wTMURI");
					requestApp = (String) DatacapRepositoryConfigParamUtil
							.getParameterValueByName(repositoryConfig, "appName");
					station = (String) DatacapRepositoryConfigParamUtil
							.getParameterValueByName(repositoryConfig, "defaultStation");
					resLoc = (String) DatacapRepositoryConfigParamUtil
							.getParameterValueByName(repositoryConfig, "customizedResLoc");
				} catch (Exception e) { 
					// A configuration failure falls back to the same request-parameter values as
					// the no-repository branch instead of stopping the call.
					logger.logError(this, "onExecute", "Fail to read repository configuration for "+repositoryId, e);
					wTMURI = "";
					requestApp = request.getParameter("appName");
					station = request.getParameter("defaultStation");
				}
			} else {
				wTMURI = "";
				requestApp = request.getParameter("appName");
				station = request.getParameter("defaultStation");
			}
			

		} catch (Exception e) {
			// The inner catch absorbs configuration errors, so this handler only sees failures
			// outside it, such as the fallback parameter reads; it writes a localized error into
			// the response and returns null.
			logger.logError(this, "onExecute", "Fail to get repository parameters", e);
			DCMessage msg = DCMessage.getDCMessage(
					"DC_GET_REP_PARA_ERROR",
					DCMessage.MessageType.ERROR, request.getLocale());
			msg.setAdminResponse(DCResources.getStringByKey("COMMON_MSG_FIND_ERR_LOG", request.getLocale()));
			msg.formatExplanation(this.getClass().getSimpleName() + "::onExecute()");
			DatacapRepositoryUtils.writeErrorInfo(response, msg);
			return null;
		}
		
		String api = request.getParameter("api");
		HttpSession session = request.getSession();
		String method = request.getParameter("method");
		String contentType = request.getParameter("contentType");
		logger.logDebug(this, "onExecute ", "REST API = " + api + " method = " + method + " contentType = "+contentType);
		
		
		
		
		// A missing or empty method defaults to GET.
		if (method == null || method.equals("")) {
			method = "GET";
		}
		String requestBodyParams = null;
		// Batch creation takes its body from the first element of the JSON array in the json_post
		// parameter; every other call reads the raw request stream as UTF-8.
		if (api.indexOf("CreateBatch") > 0) {
			try {
				requestBodyParams = JSONArray.parse(request.getParameter("json_post").toString()).get(0).toString();
			} catch (IOException e) {
				logger.logError(this, "onExuecte()", "Faile to read string from request.getParameter(\"json_post\")", e);
				DCMessage msg = DCMessage.getDCMessage("DC_IO_EXCEPTION_ERROR",DCMessage.MessageType.ERROR,request.getLocale());
				msg.formatExplanation(this.getClass().getSimpleName()+ " :: onExecute()");
				DatacapRepositoryUtils.writeErrorInfo(response, msg);
				return null;
			}
		} else {
			try {
				requestBodyParams = WTMUtil.readStringFromStream(request.getInputStream(), Charset.forName("UTF-8"), repoId);
			} catch (IOException e) {
				logger.logError(this, "onExuecte()", "Faile to read string from request.getInputstream()", e);
				DCMessage msg = DCMessage.getDCMessage("DC_IO_EXCEPTION_ERROR",DCMessage.MessageType.ERROR,request.getLocale());
				msg.formatExplanation(this.getClass().getSimpleName() + " :: onExecute()");
				DatacapRepositoryUtils.writeErrorInfo(response, msg);
				return null;
			}
		}
		logger.logDebug(this, "onExecute()", "requestBodyParams="+requestBodyParams);
		
		// Get XML data builder
		String fileType = request.getParameter("fileType");
		com.ibm.ecm.datacap.web.util.AbstractDataBuilder builderSave = DataBuilderFactory
				.getXMLBuilder(api, fileType);
		// Because && binds tighter than ||, the save builder applies when fileType is absent or is
		// neither XML nor TIFF; for example, fileType IMAGE with a builder present still converts.
		if (null != builderSave
				&& (fileType == null || !fileType.equals("XML") && !fileType
						.equals("TIFF"))) {
			logger.logDebug(this, "onExecute",
					"XML data builder class name: "
							+ builderSave.getClass().getName());
			
			// An empty body skips conversion and is forwarded unchanged.
			if (requestBodyParams != null && !requestBodyParams.equals("")) {
				JSONObject bodyParams = null;
				try {
					bodyParams = JSONObject.parse(requestBodyParams);
				} catch (IOException e) {
					logger.logError(this, "onExecute",
							"Fail to create json object", e);
					DCMessage msg = DCMessage.getDCMessage(
							"DC_JSON_BUILD_ERROR", DCMessage.MessageType.ERROR,
							request.getLocale());
					msg.formatExplanation(this.getClass().getSimpleName()
							+ "::onExecute()");
					DatacapRepositoryUtils.writeErrorInfo(response, msg);
					return null;
				}
				try {
					// The rawFile member of the JSON body is turned into XML, and that XML
					// replaces the body that is sent on.
					requestBodyParams = builderSave.buildXML(
							(JSONObject) bodyParams.get("rawFile")).toString();
				} catch (Exception e) {
					logger.logError(this, "onExecute",
							"Fail to create xml builder", e);
					DCMessage msg = DCMessage.getDCMessage(
							"DC_XML_BUILD_ERROR", DCMessage.MessageType.ERROR,
							request.getLocale());
					msg.formatExplanation(this.getClass().getSimpleName()
							+ "::onExecute()");
					DatacapRepositoryUtils.writeErrorInfo(response, msg);
					return null;
				}
				// Saving task settings also stores the current time under MODIFIEDDATE_<app name>
				// in the plugin settings; if that save fails, the call stops before anything is
				// sent to the service.
				if (builderSave instanceof DatacapTaskSettingBuilder) {
					String key = DatacapUtil.MODIFIEDDATE + "_" + requestApp;
					String value = new Date().toString();

					try {
						DatacapUtil.savSetting(callbacks, key, value);
					} catch (Exception e) {
						logger.logError(this, "onExecute",
								"Fail to save ICN plugin settings", e);
						DCMessage msg = DCMessage.getDCMessage(
								"DC_SAVE_PLUGIN_SETTING_ERROR",
								DCMessage.MessageType.ERROR, request.getLocale());
						msg.formatExplanation(this.getClass().getSimpleName()
								+ "::onExecute()");
						DatacapRepositoryUtils.writeErrorInfo(response, msg);
						return null;
					}
					
				}
			}
		}

		
		// Batch-attribute lookups are checked before the stream test and always end here. The
		// callback writes the reply using the customized resource location, and IO or Datacap
		// errors become error responses.
		if (api.contains("GetExtraTMBatchAttributes")) {

			DatacapWTMRequestWrapper wtmrequest = new DatacapWTMRequestWrapper(
					wTMURI, session, api, method, requestBodyParams,
					contentType, DatacapResponse.DataFormat.IMAGE, requestApp, request.getLocale());
			try {
				WTMGetBatchAttributesCallback attributesCallback = new WTMGetBatchAttributesCallback(
						request, response, resLoc, request.getLocale());
				WTMUtil.executeWTM(wtmrequest, repoId, attributesCallback);
			} catch (IOException ie) {
				logger.logError(this, "onExecute", "IO Exception", ie);
				DCMessage msg = DCMessage.getDCMessage("DC_IO_EXCEPTION_ERROR",DCMessage.MessageType.ERROR,request.getLocale());
				msg.formatExplanation(this.getClass().getSimpleName()+ "::onExecute()");
				DatacapRepositoryUtils.writeErrorInfo(response, msg);
			} catch (DatacapException e) {
				logger.logError(this, "onExecute", "DatacapException", e);
				DatacapRepositoryUtils.writeErrorInfo(response, e.getDCMessage());
			}
			return null;
			
		}
		
		// Stream process
		if (streamRequired(api, fileType)) {
			String thumbnail = request.getParameter("thumbnail");
			boolean isThumbnail = false;
			// Any streamed api that does not contain GetFile is looked up in the local cache
			// first; for example, GetJPGImageFile is looked up, while GetFile calls always go to
			// the service. Thumbnails get their own cache key through the /thumbnail suffix.
			boolean isLocalCachEnabled = !api.contains("GetFile");
			String imageId = api;
			if (thumbnail != null && thumbnail.equals("true")) {
				imageId = api + "/thumbnail";
				isThumbnail = true;
			}
			InputStream cachedImageInputStream = null;

			if (isLocalCachEnabled) {		
				cachedImageInputStream = BatchImageLocalManager.readImageContentFromLocal(
						request.getSession().getServletContext().getRealPath("/"), imageId);
			}
			// On a cache miss the service is called, and the callback receives the api, the
			// thumbnail flag and imageId; on a hit the cached stream is replayed through the
			// two-argument callback.
			if (cachedImageInputStream == null) {
				DatacapWTMRequestWrapper wtmrequest = new DatacapWTMRequestWrapper(
						wTMURI, session, api, method, requestBodyParams,
						contentType, DatacapResponse.DataFormat.IMAGE, requestApp, request.getLocale());
				WTMImageCallback imageCallback = new WTMImageCallback(request, response, api, isThumbnail, imageId);
				try {
				    WTMUtil.executeWTM(wtmrequest, repoId, imageCallback);
				} catch (DatacapException e) {
					logger.logError(this, "onExecute", "DatacapException", e);
					DatacapRepositoryUtils.writeErrorInfo(response, e.getDCMessage());
				}
			} else {
				WTMImageCallback imageCallback = new WTMImageCallback(response, cachedImageInputStream);
				try {
					imageCallback.execute();
				} catch (DatacapException e) {
					logger.logError(this, "onExecute", "DatacapException", e);
					DatacapRepositoryUtils.writeErrorInfo(response, e.getDCMessage());
				}
			}
			return null;
		}

		// All remaining calls are text requests, and their reply data is read as a String.
		DatacapWTMRequestWrapper wtmrequest = new DatacapWTMRequestWrapper(
				wTMURI, session, api, method, requestBodyParams, contentType,
				DatacapResponse.DataFormat.TEXT, requestApp, request.getLocale());
		String res = null;
		
		DatacapResponse<?> dcresponse = null;
		try {
			dcresponse = WTMUtil.executeWTM(wtmrequest, repoId);
			res = (String) dcresponse.getResponseData();

		} catch (DatacapException e) {
			logger.logError(this, "onExecute", "Fail to call WTM", e);
			// Message id 6704 is raised as a repository logon exception, 6705 is answered with an
			// authenticationRequired flag in JSON, and any other id is written as an error
			// response.
			if (e.getDCMessage().getId() == 6704) {
				throw new PluginRepositoryLogonException(1);
			} else if (e.getDCMessage().getId() == 6705) {
				try {
					response.getWriter().write("{\"authenticationRequired\":true}");
				} catch (IOException ioe){
					//Not expected to see this
				}
			} else {
				DatacapRepositoryUtils.writeErrorInfo(response, e.getDCMessage());
			}
			return null;			
		}

		// Get JSON data builder
		com.ibm.ecm.datacap.web.util.AbstractDataBuilder builderGet = DataBuilderFactory
				.getJSONBuilder(api, fileType);
		if (null != builderGet
				&& (fileType == null || !fileType.equals("XML") && !fileType
						.equals("TIFF"))) {
			logger.logDebug(this, "onExecute",
					"JSON data builder class name: "
							+ builderGet.getClass().getName());
			try {
				// The JSON builder is chosen by the same fileType rule as the save builder. If it
				// fails, the stack trace is printed and the text is kept as it came back.
				res = builderGet.buildPayLoad(res).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Replies not starting with { are wrapped; for example, plain text OK becomes
		// {"rawData":"OK","responseCode":200}, and a JSON array reply is wrapped the same way.
		if (!res.startsWith("{")){
			JSONObject json = new JSONObject();
			json.put("rawData", res);
			json.put("responseCode", 200);
			res = json.toString();
		}
		
		// Reads of a task settings file by name, matched without regard to case, may be cached
		// privately for 604800 seconds, which is seven days.
		if (-1 != api.toLowerCase().indexOf("gettasksettingsfilebyname")) {
			response.setHeader("Cache-Control","private; max-age=604800");
		}
		
		logger.logExit(this, "onExecute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response)");
		return res;
	}


	/**
	 * The operation is the second path segment after one leading slash is stripped. GetFile
	 * streams only when fileType is TIFF or IMAGE in any case, while GetJPGImageFile and
	 * GetFingerprintFile stream whatever the fileType. For example, /Batch/GetFile/7 with TIFF
	 * splits into [Batch, GetFile, 7] and returns true. Null, empty and bare-slash apis are never
	 * streamed.
	 */
	public boolean streamRequired(String api, String fileType) {
		logger.logDebug(this, "streamRequired", "api=" + api);
		if (null == api || api.equals("") || api.equals("/")) {
			return false;
		}
		// A null fileType is treated as empty, so the comparisons below need no null checks.
		if (fileType == null) {
			fileType = "";
		}
		if (api.startsWith("/")) {
			api = api.substring(1);
		}

		String[] apiArray = api.split("/");
		if (0 == apiArray[1].compareToIgnoreCase("GetFile")
				&& (0 == fileType.compareToIgnoreCase("TIFF") || 0 == fileType
						.compareToIgnoreCase("IMAGE"))
				|| 0 == apiArray[1].compareToIgnoreCase("GetJPGImageFile")
				|| 0 == apiArray[1].compareToIgnoreCase("GetFingerprintFile")) {
			logger.logDebug(this, "streamRequired", "return true");
			return true;
		}
		return false;
	}


	public static void main(String[] args) {
		String url = "http://203.0.113.10:808/ServicewTM.svc/Queue/GrabNextPendingBatch/APT/2/icn";
		URL wTM;
		try {
			wTM = new URL(url);
			String method = "PUT";
			HttpURLConnection conn = (HttpURLConnection) wTM.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			conn.addRequestProperty("Content-Type", "application/json");
			conn.setFixedLengthStreamingMode(0);
			conn.addRequestProperty("Accept", "application/json");
			conn.connect();

			conn.getResponseCode();
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine;
			String res = "";
			while ( (inputLine = in.readLine()) != null) {
				if (inputLine != null)
					res += inputLine;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
