package com.ibm.ecm.extension.datacap.wtm.wrapper;

import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCMessage.MessageType;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapResponse;
import com.ibm.ecm.datacap.web.util.DatacapResponse.DataFormat;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Util class 
 * Wrapper for REST API to call WTM
 * 
 * 
 */
public class WTMUtil {

	/**
	 * Name of the WTM cookie and suffix of its session key, e.g. application "APT" gives attribute
	 * "APT_wTmId".
	 */
	public final static String wTmId="wTmId";
	private final static PluginLogger logger = DCLoggerManager.getLogger();
	/**
	 * Public constants of HttpURLConnection, scanned to turn a status code into its name, e.g. 404
	 * becomes "HTTP_NOT_FOUND".
	 */
	private final static Field[] httpFields = HttpURLConnection.class.getFields();
	
	private static final Map<DataFormat, String> MIMETYPE = new HashMap<DataFormat, String>();
	static{
		MIMETYPE.put(DataFormat.JASON, "application/json");
		MIMETYPE.put(DataFormat.TEXT, "application/text");
		MIMETYPE.put(DataFormat.XML, "plain/xml");
		MIMETYPE.put(DataFormat.STREAM, "application/oct-stream");
		MIMETYPE.put(DataFormat.IMAGE, "image/*");
	}

	/**
	 * Execute a call to the WTM REST API
	 * Encoding is UTF-8
	 * 
	 * The wTmId session cookie returned by WTM is kept in the http session
	 * per application and sent again with later requests.
	 * 
	 * DataFormat.JASON <br>
	 *    : parse the response as JSON and return a JSON object<br>
	 *      DataFormat.TEXT / DataFormat.XML <br> 
	 *    ：return the response as text
	 *      DataFormat.IMAGE / DataFormat.STREAM <br> 	
	 *        : hand the connection over to the callback
	 *
	 * @param request the WTM request
	 * @param repoId repository id used in logging
	 * @return the response
	 * @throws DatacapException
	 */
	public static DatacapResponse<?> executeWTM(DatacapWTMRequestWrapper request, String repoId) throws DatacapException {
		return executeWTM(request, repoId, null);
	}

	/**
	 * callback is used only for STREAM and IMAGE accept formats, and for those the returned
	 * response is always null.
	 */
	public static DatacapResponse<?> executeWTM(DatacapWTMRequestWrapper request, String repoId, WTMConnectionCallback callback)
			throws DatacapException {
		logger.logEntry(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)");
		logger.logDebug(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "Input: "+request);

		DCMessage errorMsg = null;
		DatacapResponse<?> response = null;

		String wTMUri = request.getwTMUri();
		HttpSession session = request.getSession();
		String url = request.getUrl();
		String method = request.getMethod();
		String message = request.getBody();
		String requestFormat = request.getRequestFormat();
		DataFormat accept = request.getAcceptFormat();
		String application = request.getApplication();
		Locale locale = request.getLocale();

		if (!wTMUri.endsWith("/"))
			wTMUri += "/";

		// The relative path is kept so the error text can be looked up by its endpoint name.
		String api = url;
		url = wTMUri + url;

		/** start timing */
		long startTime = System.currentTimeMillis();

		HttpURLConnection conn = null;
		try {
			URL wTM = new URL(url);
			conn = (HttpURLConnection) wTM.openConnection();
			conn.setDoOutput(true);
			// to provide Content-Length to write to our stream

			// Headers and Methods
			conn.setUseCaches(false);
			// An unsupported method name throws ProtocolException, an IOException, and is reported
			// as DC_GENERAL_ERROR below.
			conn.setRequestMethod(method); // "GET", "POST", "PUT",

			// Language
			if (locale != null)
				conn.addRequestProperty("Accept-Language", locale.getLanguage());

			// Improvement for end request with Content length
			if ((message != null) && (message.length() > 0)) {
				if (requestFormat == null || requestFormat.equals("")) {
					conn.addRequestProperty("Content-Type", "application/json");
				} else {
					conn.addRequestProperty("Content-Type", requestFormat);
				}
				conn.addRequestProperty("Content-Length", Integer.toString(message.length()));
			} else {
				if ((message != null) && (message.length() == 0) && (method.equals("POST") || method.equals("PUT") || method.equals("DELETE"))) {
					// Applies only to an empty string body. A null body, or a GET, gets no fixed
					// length.
					conn.setFixedLengthStreamingMode(0); //create Content-Length: 0 header
				}
			}

			conn.addRequestProperty("Accept", "application/json"); //FOR WTM, always is json for error

			// add the client cookie containing the wTmId session
			// indicator to this new request
			if (session != null) {
				// One cookie per application lets sessions to different WTM applications live side
				// by side in the same http session.
				Object o = session.getAttribute(application+"_"+wTmId);
				logger.logDebug(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "session.getAttribue("+application+"_"+wTmId+"): "+(o != null ? "****" : null));
				if (o != null) {
					conn.setRequestProperty("Set-Cookie", wTmId + "=" + (String) o);
				}
			}

			/** connect for non-connected call */
			conn.connect();

			// write the body
			if ((message != null) && (message.length() > 0)) {
				// write the body as UTF-8 bytes
				byte[] outputBytes = message.getBytes("UTF-8");
				OutputStream writer = conn.getOutputStream();
				writer.write(outputBytes);
				writer.close();
			}

			// check the output
			logger.logDebug(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "Response Code:"+conn.getResponseCode());
			// Codes 400 to 598 are errors: 404 is raised here, while 599 and above fall through to
			// normal handling.
			if (conn.getResponseCode() >= HttpServletResponse.SC_BAD_REQUEST
					&& conn.getResponseCode()<599)
			{
				// getErrorStream may be null, in which case detail is "".
				String detail = readStringFromStream(conn.getErrorStream(),Charset.forName("UTF-8"),repoId);
				String sWTMRC = conn.getHeaderField("WTMRC");
				// With a WTMRC header, the message id is the WTM code and the explanation is the
				// "message" field of a JSON body, with newlines made into <br/>. Otherwise it is
				// the raw body.
				if (sWTMRC!=null&&!sWTMRC.equals("")){
					logger.logDebug(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "WTMRC = " + sWTMRC);
					errorMsg = new DCMessage();
					// A non-numeric WTMRC throws NumberFormatException, which the IOException
					// handler below does not wrap.
					errorMsg.setId(Integer.valueOf(sWTMRC));
					// the endpoint name of the API is the resource key for the text
					errorMsg.setText(getTextByURL(api,locale));
					String errorMessage=detail;
					if (detail!=null&&detail.trim().startsWith("{")){
						JSONObject msgJson = JSONObject.parse(detail);
						Object msgField = msgJson.get("message");
						if (msgField != null)
							errorMessage = ((String) msgField).replaceAll("\n", "<br/>");
					}
					errorMsg.setExplanation(errorMessage);
				}else{
					// 4xx is reported as a request error and 5xx as a response error, each
					// explained with the url, code and reason phrase.
					if (conn.getResponseCode()<500){
						errorMsg = DCMessage.getDCMessage("DC_WTM_REQUEST_ERROR", MessageType.ERROR, locale);
					}else{	
						errorMsg =DCMessage.getDCMessage("DC_WTM_RESPONSE_ERROR", MessageType.ERROR, locale);
					}
					errorMsg.formatExplanation(new String[] { url, String.valueOf(conn.getResponseCode()), conn.getResponseMessage() });
					errorMsg.setMoreInformation(detail);
				}
				logger.logError(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", 
						" Http Response Code : " + conn.getResponseCode()+" Response Message :"+conn.getResponseMessage()+" Http code information : "+getHttpErrorStatementByCode(conn.getResponseCode(),repoId)+" detail : "+detail);
				// DatacapException is not an IOException, so it passes the catch below unchanged;
				// finally still disconnects.
				throw new DatacapException(errorMsg);
			}
			// capture the wTmId finally
			// search for the cookie. going to iterate through the
			// entire list. not
			// the smartest way to go about it
			List<String> cookieList = conn.getHeaderFields().get("Set-Cookie");
			// Reached only for non-error responses. Everything after "wTmId=" is stored, so
			// "wTmId=abc; Path=/" saves "abc; Path=/". With a null session the cookie is not
			// stored.
			if (cookieList != null && session != null) {
				for (String cookie : cookieList) {
					if (cookie.startsWith(wTmId)) {
						logger.logDebug(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "Saving "+application+"_"+wTmId+": ****");
						session.setAttribute( application+"_"+wTmId, cookie.substring(wTmId.length() + 1));
						break;
					}
				}
			}

			// handle response data base need depending on Accept or content type of response header
			String sWTMRC = conn.getHeaderField("WTMRC");
			// rc stays 0 without a WTMRC header. A non-zero code is an error even with a success
			// status.
			int rc=0;
			if (sWTMRC!=null&&!sWTMRC.equals("")){
				rc = Integer.valueOf(sWTMRC);
				// check for other error handling at REST layer here
				logger.logDebug(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "WTMRC = " + rc);
			}
			String res ="";
			JSONObject jret=null;
			if (rc != 0) {
				res = readStringFromStream(conn.getInputStream(),Charset.forName("UTF-8"),repoId);
				if (res.trim().startsWith("{"))
					jret = JSONObject.parse(res);
				if (jret != null && jret.get("number") != null) {
					errorMsg = new DCMessage(jret, MessageType.ERROR);
				} else {
					errorMsg = new DCMessage();
					errorMsg.setId(rc);
					errorMsg.setText(getTextByURL(api,locale));
					errorMsg.setExplanation(jret != null && jret.get("message") != null ? ((String) jret.get("message")).replaceAll("\n", "<br/>") : res);
				}
				logger.logError(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "WTM returns error : "+errorMsg);
				throw new DatacapException(errorMsg);
			}

			// Analyze the return 
			if (accept == DataFormat.JASON) {
				res = readStringFromStream(conn.getInputStream(),Charset.forName("UTF-8"),repoId);
				// wrap as a JSONObject except in exception 
				logger.logDebug(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "wTW Returns: \n\r "+res);
				// An empty body gives a TEXT response holding "", not a JSONObject; callers that
				// cast must allow for this.
				if (res != null && res != ""){
					jret = (JSONObject) JSONObject.parse(res);
					response = new DatacapResponse<JSONObject>(DatacapResponse.DataFormat.JASON, jret);
				}else {
					response = new DatacapResponse<String>(DatacapResponse.DataFormat.TEXT, res);
				}
			} else if (accept == DataFormat.TEXT || accept==DataFormat.XML) {
				res = readStringFromStream(conn.getInputStream(),Charset.forName("UTF-8"),repoId);
				logger.logDebug(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "Returns: \n\r "+res);
				response = new DatacapResponse<String>(DatacapResponse.DataFormat.TEXT,res);
			}
			else if (accept == DataFormat.STREAM || accept==DataFormat.IMAGE) {

				// handler over to field to the handler. this needs to be
				// assigned for the code to work
				logger.logDebug(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", "WTMHandler = " + callback);
				// Without a callback the body is never read and null is returned.
				if (callback != null) {
					callback.setConnection(conn);
					callback.execute();
				}
			}
		} catch (IOException e) {
			// Covers connect and read failures as well as writing the body.
			logger.logError(WTMUtil.class, repoId+"::"+"executeWTM(WTMRequestWrapper request)", "Error in reading response", e);
			errorMsg = new DCMessage("DC_GENERAL_ERROR", MessageType.ERROR,locale);
			errorMsg.setExplanation(e.getMessage());
			throw new DatacapException(errorMsg, e);
		} finally {
			// Runs on success and on every exception, after any callback has finished.
			if (conn != null)
				conn.disconnect();
		}
		// The timing entry is written only when the call succeeds.
		logger.logPerf(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)", new Date(startTime));
		logger.logExit(WTMUtil.class, repoId +"::executeWTM(WTMRequestWrapper request)");

		return response;
	}

	/**
	 * Returns the constant name for a code, or null when no constant matches. For static fields
	 * getInt ignores its argument, and the name check passes over public fields that are not HTTP_
	 * constants.
	 */
	private static String getHttpErrorStatementByCode(int code, String repoId) {
		logger.logEntry(WTMUtil.class, repoId +"::getHttpErrorStatementByCode(int code)");
		logger.logDebug(WTMUtil.class, repoId +"::getHttpErrorStatementByCode(int code)","input information code = "+code);
		String httpErrorInfo =null;
		for (int i=0;i<httpFields.length;i++){
			try {
				if (httpFields[i].getInt(HttpURLConnection.class)==code&&httpFields[i].getName().startsWith("HTTP")){
					httpErrorInfo = httpFields[i].getName();
					logger.logDebug(WTMUtil.class, repoId +"::getHttpErrorStatementByCode(int code)","http error information: httpErrorInfo = "+httpErrorInfo);
					break;
				}
			} catch (Exception e) {
				logger.logError(WTMUtil.class, repoId +"::getHttpErrorStatementByCode(int code)","Fail to get http error information, Cause: "+e.getCause());
			}
		}
		logger.logExit(WTMUtil.class, repoId +"::getHttpErrorStatementByCode(int code)");
		return httpErrorInfo;
	}


	/**
	 * Never returns null: a null stream or an empty body both give "". A null charset falls back
	 * to the platform default.
	 */
	public static String readStringFromStream(InputStream is, Charset charSet, String repoId) throws IOException {
		logger.logEntry(WTMUtil.class, repoId +"::readStringFromStream(InputStream, Charset)");
		logger.logDebug(WTMUtil.class, repoId +"::readStringFromStream(InputStream, Charset)", " input: is = " + is +" Charset = "+charSet);

		String body = null;
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			InputStream inputStream = is;
			if (inputStream != null) {
				if (charSet != null) {
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charSet));
				} else {
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				}
				char[] charBuffer = new char[128];
				int bytesRead = -1;
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
					stringBuilder.append(charBuffer, 0, bytesRead);
				}
			} else {
				stringBuilder.append("");
			}
		} catch (IOException ex) {
			logger.logError(WTMUtil.class, repoId +"::readStringFromStream(InputStream, Charset)","fail to read data from inputstream, cause:"+ex.getCause());
			throw ex;
		} 
		if (!stringBuilder.toString().equals(""))
			body =  stringBuilder.toString();
		
		if (body==null){
			body="";
		}
		logger.logDebug(WTMUtil.class, repoId +"::readStringFromStream(InputStream, Charset)","return : "+body);
		logger.logExit(WTMUtil.class, repoId +"::readStringFromStream(InputStream, Charset)");
		return body;
	}

	/**
	 * The endpoint name is the second path segment and serves as the resource key.
	 * "Session/Logoff" gives "Logoff", and "Queue/GetBatchList/APT/100/1/qu_id?x" gives
	 * "GetBatchList". A failed lookup returns api itself.
	 */
	public static String getTextByURL(String api, Locale locale) throws IOException{
		String endpointName ="";
		try{	
			String[] list = api.split("/");
			if (list.length>1){
				endpointName = list[1];
			}else if (list.length>0){
				endpointName = list[0];
			}else{
				return api;
			}		
			return DCResources.getStringByKey(endpointName, locale);
		}catch (Exception ex){
			return api;
		}
	}
}
