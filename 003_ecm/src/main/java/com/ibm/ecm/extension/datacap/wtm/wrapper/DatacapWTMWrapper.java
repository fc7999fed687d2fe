package com.ibm.ecm.extension.datacap.wtm.wrapper;

import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.pluginservice.WTMGetBatchAttributesCallback;
import com.ibm.ecm.datacap.web.util.DatacapResponse;
import com.ibm.ecm.datacap.web.util.DatacapResponse.DataFormat;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * WTM API wrapper for all internal call
 *
 */
public class DatacapWTMWrapper {
	private static PluginLogger logger = DCLoggerManager.getLogger();
	
    /**
     * Log on to WTM
     * Build JSON body 
     * For user :<user>
     * For password :<password>
     * For application :<application>
     * For station:<workstation> 
     * WTM URL: Session/LogonEx?loadUserProfile=true
     * Header:
     * Method: POST 
     * DataFormat : JSON
     * 
	 * @param wTMUri
	 * @param session
	 * @param application repository name
	 * @param user for the owner of the wtm connection
	 * @param password for the owner of the wtm connection
	 * @param station
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws DatacapException
	 */
	public static DatacapResponse<?> logon( String wTMUri, HttpSession session, 
			String application, String uesr, String password, String station, Locale locale) throws ParserConfigurationException, SAXException, IOException, DatacapException {
		// The stored cookie is set to an empty string rather than removed. executeWTM therefore
		// still sends a wTmId header with an empty value on this logon, and a null session throws
		// before any request.
		logger.logEntry(DatacapWTMWrapper.class, "logon(String wTMUri, HttpSession session, String application, String uesr, String password, String station, Locale locale )");
		// Clear the wTmId used per application
		session.setAttribute(application+"_"+WTMUtil.wTmId, "");
		// Build JSON body :
		JSONObject json = new JSONObject();
        json.put("application",application);
        json.put("password",password);
        json.put("station",station);
        json.put("user",uesr);
        String req = json.toString();
        // repoId is only a prefix for log entries in executeWTM.
        String repoId = application;
		// With no request format the body goes out as application/json. With JASON accept, the
		// response data is a JSONObject, or an empty String when WTM sends no body.
		DatacapWTMRequestWrapper wtmrequest = new DatacapWTMRequestWrapper( wTMUri, session, "Session/LogonEx?loadUserProfile=true", "POST", req, null, DataFormat.JASON, application, locale);
		DatacapResponse<?> response = WTMUtil.executeWTM(wtmrequest, repoId);
	
		logger.logExit(DatacapWTMWrapper.class, "logon(String wTMUri, HttpSession session, String application, String uesr, String password, String station, Locale locale )");
		return response;
	}

	/**
	 * Disconnect with WTM
	 * No Body is allowed for logoff
	 * WTM URL: Session/Logoff
	 * Header:
	 * Method:POST
	 * DataFormat:TEXT
	 *  
	 * @param wTMUri
	 * @param session
	 * @param application
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws DatacapException 
	 */
	public static boolean logoff( String wTMUri, HttpSession session, 
			String application, Locale locale
			) throws ParserConfigurationException, SAXException, IOException, DatacapException {
		logger.logEntry(DatacapWTMWrapper.class, "logoff(String wTMUri, HttpSession session, String application)");
		// An empty body on a POST makes executeWTM send Content-Length: 0 without writing a body.
		DatacapWTMRequestWrapper wtmrequest = new DatacapWTMRequestWrapper( wTMUri, session, "Session/Logoff", "POST", "", null, DataFormat.TEXT, application, locale);
		WTMUtil.executeWTM(wtmrequest, application);
		logger.logExit(DatacapWTMWrapper.class, "logoff(String wTMUri, HttpSession session, String application)");
		// Any failure has already thrown DatacapException, so true is the only value ever
		// returned.
		return true;
	}
	/**
	 * Change Password for WTM user 
	 * Body:
	 * {"application":"EOSI","newPassword":"111","oldPassword":"222","user":"IDCS"}
	 * WTM URL : Session/ChangeUserPassword
	 * Method： POST
	 * DataFormat: TEXT
	 * 
	 * @param wTMUri
	 * @param session
	 * @param application
	 * @param user
	 * @param oldPassword
	 * @param newPassword
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws DatacapException
	 */
	public static JSONObject changeUserPassword(String wTMUri, HttpSession session,
			String application, String user, String oldPassword, String newPassword, Locale locale
			) throws ParserConfigurationException, SAXException,IOException, DatacapException {
		logger.logEntry(DatacapWTMWrapper.class, "changeUserPassword(String wTMUri, HttpSession session, String application, String user, String oldPassword, String newPassword)");
		
		// Build JSON body
		JSONObject json = new JSONObject();
        json.put("application",application);
        json.put("newPassword",newPassword);
        json.put("oldPassword",oldPassword);
        json.put("user",user);
        String req = json.toString();
		DatacapWTMRequestWrapper wtmrequest = new DatacapWTMRequestWrapper( wTMUri, session, "Session/ChangeUserPassword", 
				"POST", req, null, DataFormat.TEXT, application, locale);
		// TEXT accept means the response data is always a String, which the cast below depends on.
		DatacapResponse<?> response = WTMUtil.executeWTM(wtmrequest, application);
		String res = (String) response.getResponseData();
		// The text must hold a JSON object; a parse failure leaves as IOException.
		JSONObject resJson = JSONObject.parse(res);
		logger.logDebug(DatacapWTMWrapper.class, "changeUserPassword(String wTMUri, HttpSession session, String application, String user, String oldPassword, String newPassword, Locale locale)", null, "responses: "+resJson);
		logger.logExit(DatacapWTMWrapper.class, "changeUserPassword(String wTMUri, HttpSession session, String application, String user, String oldPassword, String newPassword)");
		return resJson;
	}

	/**
	 * Get Batch list from WTM 
	 * 
	 * @param wTMUri url for WTM
	 * @param request http request for current call
	 * @param application application id
	 * @param sort sort column, qu_id when null
	 * @param filter filter information as query string
	 * @return
	 * @throws DatacapException
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getFilterBatchList( String wTMUri, HttpServletRequest request,
			String application, String sort, String filter) throws DatacapException {
		logger.logEntry(DatacapWTMWrapper.class, "getFilterBatchList(String wTMUri, HttpServletRequest request, String application, String resLoc)");
		logger.logDebug(DatacapWTMWrapper.class, "getFilterBatchList(String wTMUri, HttpServletRequest request, String application)", request, "inputs:  wTMUri = " + wTMUri + " \r\n" +
				" request = "+request+"\r\n"+
				" application = "+application);

		// Only page 1, with a page size of 100, is requested.
		String pageSize = "100";
		String pageIndex = "1";
		if (sort==null){
			sort="qu_id";

		}
		// application and sort are encoded as path segments, but filter is appended after '?'
		// unchanged. It must already be an encoded query string, and a null filter is appended as
		// the text null.
		DatacapWTMRequestWrapper wtmrequest = new DatacapWTMRequestWrapper( wTMUri, request.getSession(), "Queue/GetBatchList/"+encodePathSegment(application)+"/"+pageSize+"/"+pageIndex+"/"+encodePathSegment(sort)+"?"+filter, "GET", "", null, DataFormat.JASON, application, request.getLocale());
		JSONObject res;
		DatacapResponse<?> response = WTMUtil.executeWTM(wtmrequest, application);
		// The cast holds only when WTM returns a non-empty body; for an empty one the data is a
		// String.
		res = (JSONObject) response.getResponseData();

		logger.logExit(DatacapWTMWrapper.class, "getFilterBatchList(String wTMUri, HttpServletRequest request, String application, String resLoc, String filter)");
		return res;
	}
	

	/**
	 * Get batch attributes from WTM
	 * @param wTMUri
	 * @param request
	 * @param application
	 * @param resLoc
	 * @return
	 * @throws DatacapException
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getExtraTMBatchAttributes( String wTMUri, HttpServletRequest request,
			String application, String resLoc) throws DatacapException {
		logger.logEntry(DatacapWTMWrapper.class, "getUserPrivilegeList(String wTMUri, HttpServletRequest request, String application, int objType, String userId)");
		logger.logDebug(DatacapWTMWrapper.class, "getExtraTMBatchAttributes(String wTMUri, HttpServletRequest request, String application)", request, "inputs:  wTMUri = " + wTMUri + " \r\n" +
				" request = "+request+"\r\n"+
				" application = "+application);

		// With STREAM accept, executeWTM returns null, and the body is read only by the callback
		// while the connection is still open.
		DatacapWTMRequestWrapper wtmrequest = new DatacapWTMRequestWrapper( wTMUri, request.getSession(), "Queue/GetExtraTMBatchAttributes/"+encodePathSegment(application), "GET", "", null, DataFormat.STREAM, application, request.getLocale());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// The callback writes its output into bos through this writer; the text is read back
		// below.
		WTMGetBatchAttributesCallback attributesCallback = new WTMGetBatchAttributesCallback(request, 
				new PrintWriter(bos), resLoc,request.getLocale() );
		WTMUtil.executeWTM(wtmrequest, application, attributesCallback);
		// Decodes with the platform default charset.
		String jsonstring = bos.toString();
		JSONObject attributes = null;
		try{
			// A parse failure leaves attributes null, so callers must accept a null result.
			attributes = JSONObject.parse(jsonstring);
		} catch (IOException e) {
			// ignore
		}finally{
			try {
				bos.close();
			} catch (IOException e) {
				// ignore
			}
		}

		logger.logExit(DatacapWTMWrapper.class, "getExtraTMBatchAttributes(String wTMUri, HttpSession session, String application)");
		
		return attributes;
	}

	/**
	 * URLEncoder does form encoding, which turns a space into "+". A literal "+" is already
	 * escaped as %2B, so the replace only touches spaces: "My App" becomes "My%20App". Null is
	 * returned as is and ends up as the text null in the URL.
	 */
	private static String encodePathSegment(String segment) {
		if (segment == null) {
			return null;
		}
		try {
			return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) {
	}

}
