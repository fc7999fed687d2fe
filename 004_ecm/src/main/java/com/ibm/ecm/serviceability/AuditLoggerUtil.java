/*
 * Builds one JSON audit record per HTTP request in an event layout. The record holds the time,
 * event type, request number, action path and outcome, followed by nested initiator, target,
 * observer, reason and request objects. The server host name and address are looked up on first
 * use and kept in static fields shared by all callers. Request parameters are copied with their
 * values joined by spaces, and password-like values are replaced by a fixed mask. This includes
 * matching keys inside a json_post body, which is parsed, masked recursively and serialized again.
 */
package com.ibm.ecm.serviceability;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuditLoggerUtil {
    public static final String TIMESTAMP = "timestamp";
    public static final String SERVER_IP = "server_ip";
    public static final String PARAMETERS = "parameters";
    public static final String REQUEST = "request";
    public static final String REQUESTSUCCEEDED = "requestSucceeded";
    /**
     * Fixed mask written in place of every hidden value, whether it replaces a whole parameter, a
     * single key inside json_post, or a json_post body that could not be parsed.
     */
    public static final String PLACEHOLDER_SECRET = "**********";
    
    public static final String TYPEURI = "typeURI";
    public static final String EVENTTYPE = "eventType";
    public static final String ID = "id";
    public static final String ACTION = "action";
    public static final String REQUESTPATH = "requestPath";
    public static final String INITIATOR = "initiator";
    public static final String NAME = "name";
    public static final String HOST = "host";
    public static final String USERAGENT = "user-agent";
    public static final String ADDRESS = "address";
    public static final String TARGET = "target";
    public static final String OBSERVER = "observer";
    public static final String OUTCOME = "outcome";
    public static final String REASON = "reason";
    public static final String REASONTYPE = "reasonType";
    public static final String REASONCODE = "reasonCode";
    public static final String EVENTTIME = "eventTime";
    public static final String ACTIVITY = "activity";
    public static final String TYPE = "type";
    public static final String logTypeUri = "http://schemas.dmtf.org/cloud/audit/1.0/event";
    public static final String userTypeUri = "service/security/account/user";
    public static final String targetTypeUri = "service/compute/servers";
    public static final String NAVIGATOR_CLIENT_HOST = "Navigator-Client-Host";
    
    /**
     * Exact, case-sensitive key names that replacePassword masks inside a json_post body, so a key
     * such as "Password" is not matched by this list.
     */
    private static final List<String> pwdArray = Arrays.asList(
    		"conActivityStreamPw", 
    		"taskMgrProxyPwd", 
    		"editServiceCustomCertPwd", 
    		"password", 
    		"asperaPassword", 
    		"ldapPassword", 
    		"taskManagerAdminPassword");

    private static String serverIP = "";
    private static String serverHost = "";

    
    /**
     * Returns the server's IP
     * @return the server's IP
     */
    private static String getServerIP() {
    	// Resolves the local address on first use and keeps it in serverIP. A failed lookup is
    	// logged and leaves the field empty, so the next call tries again.
    	if (serverIP == "") {
    		try {
    			serverIP = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
	            Logger.logError(AuditLogger.class, "getServerIP", e.toString());
			}
    	}
    	return serverIP;
    }
    
    /**
     * Returns the server's host
     * @return the server's host
     */
    public static String getServerHost() {
    	// Same lazy lookup as getServerIP, but for the host name; on failure the empty value is
    	// returned and the lookup is retried on the next call.
    	if (serverHost == "") {
    		try {
    			serverHost = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
	            Logger.logError(AuditLogger.class, "getServerHost", e.toString());
			}
    	}
    	return serverHost;
    }
    
    
    /**
     * Gets the host of the current request
     * @param request
     * @return host
     */
    public static String getHost(HttpServletRequest request) throws URISyntaxException {
        // A client-supplied Navigator-Client-Host header takes precedence; only without it is the
        // host parsed out of the request URL, which yields the host part without scheme, port or
        // path.
        String host = request.getHeader(NAVIGATOR_CLIENT_HOST); 
        if (host == null) {
            String urlString = request.getRequestURL().toString();
            URI uri = new URI(urlString);
            host = uri.getHost();
        }

        return host;
    }

    /**
     * Formats a log entry in json format.
     * 
     * @param request the HTTP request
     * @param response the HTTP response
     * @param fullActionName the action that was attempted
     * @param requestSucceeded whether the request succeeded
     * @param userId the user ID
     */
    public static JSONObject toJson(
            HttpServletRequest request,
            HttpServletResponse response,
            String fullActionName,
            boolean requestSucceeded,
            String userId) {
    	
    	JSONObject audit = new JSONObject();
        
        String timeStamp = Logger.getTimestamp(new Date());
        audit.put(EVENTTIME, timeStamp);
        audit.put(TYPEURI, logTypeUri);  
        audit.put(EVENTTYPE, ACTIVITY);
        // Request number drawn earlier on this thread through RequestNumber.getNextRequestNumber;
        // it is -1 if no number was drawn on this thread.
        audit.put(ID, RequestNumber.getInstance().getRequestNumber());
        audit.put(REQUESTPATH, fullActionName);
        audit.put(OUTCOME, requestSucceeded ? "success" : "failure");
       
        // The action key is added only when the request carries an action parameter, so records
        // without one have no action field.
        if (request.getParameter(ACTION) != null) {
            audit.put(ACTION, request.getParameter(ACTION));
        }
        
        // initiator
        HttpSession session = request.getSession();
        JSONObject initiatorObject = new JSONObject();
        initiatorObject.put(ID, session.getId());
        initiatorObject.put(TYPEURI, userTypeUri);
        initiatorObject.put(NAME, userId);
        
        JSONObject hostObj = new JSONObject();
        hostObj.put(USERAGENT, request.getHeader("User-Agent"));
        hostObj.put(ADDRESS, request.getRemoteAddr());
        // A malformed request URL is logged and the host object is left without a name rather than
        // failing the whole record.
        try {
            hostObj.put(NAME, getHost(request));
        } catch (URISyntaxException e) {
            Logger.logError(AuditLogger.class, "Failed to get host.", e);
        }
       
        initiatorObject.put("host", hostObj);
        audit.put(INITIATOR, initiatorObject);

        // target
        JSONObject targetObject = new JSONObject();
        targetObject.put(NAME, getServerHost());
        targetObject.put(TYPEURI, targetTypeUri);
        targetObject.put(SERVER_IP, getServerIP());
        audit.put(TARGET, targetObject);

        JSONObject observerObject = new JSONObject();
        // The observer is identified by the constant string "target", not by any computed id.
        observerObject.put(ID, TARGET);
        audit.put(OBSERVER, observerObject);

        // reason
        JSONObject reasonObject = new JSONObject();
        reasonObject.put(REASONTYPE, request.getScheme());
        // Reports the response status as it stands at the moment this record is built.
        reasonObject.put(REASONCODE, response.getStatus());
        audit.put(REASON, reasonObject);
       
        // request
        JSONObject requestObject = new JSONObject();
        Map<String, String[]> params = request.getParameterMap();
        Map<String, String> map = new HashMap<>();

        final JSONObject json = new JSONObject();
        params.forEach((key, value) -> {
            // Multi-valued parameters are flattened, e.g. values ["a","b"] become "a b", and that
            // joined string is what is logged or masked.
            map.put(key, String.join(" ", value));
            String jsonValue = map.get(key);
            
            // Any parameter whose name contains "password" (case-insensitive) is masked whole. Other
            // keys are logged as sent, except json_post.
            if (key.toLowerCase().contains("password")) {
                json.put(key, PLACEHOLDER_SECRET);
            } else if (key.equals("json_post") && (jsonValue.toLowerCase().contains("password") || 
                		jsonValue.toLowerCase().contains("pwd") || 
                		jsonValue.toLowerCase().contains("conactivitystreampw"))) {
            	if (jsonValue != null) {
	            	try {
	    				JSONArtifact postItem = JSON.parse(jsonValue);
	    				if (postItem instanceof JSONObject) {
	    					// replacePassword changes the parsed object in place, and the masked
	    					// result is serialized back into jsonValue.
	    					postItem = replacePassword((JSONObject)postItem);
	    					jsonValue = postItem.toString();
	    				} else {
	    					// A top-level array is masked element by element in place. Elements
	    					// that are not objects are left untouched.
	    					JSONArray jsonArray = (JSONArray)postItem;
		    				ListIterator it = jsonArray.listIterator();
		    				while (it.hasNext()) {
		    					Object itnext = it.next();
		    					if (itnext instanceof JSONObject) {
		    						JSONObject json_config = (JSONObject) itnext;
		    						// The reassignment does not alter the array element itself;
		    						// masking works because replacePassword mutates that same
		    						// element object.
		    						json_config = replacePassword(json_config);
		    					}
		    				}
		    				jsonValue = jsonArray.toString();
	    				}
	    				
	    			} catch (NullPointerException e) {
	    				Logger.logError(AuditLogger.class, "toJson", e.toString());
	    				jsonValue = PLACEHOLDER_SECRET;
	    			} catch (IOException e) {
	    				// A json_post body that mentions a password but cannot be parsed is
	    				// replaced as a whole by the mask.
	    				Logger.logError(AuditLogger.class, "toJson", e.toString());
	    				jsonValue = PLACEHOLDER_SECRET;
	    			}
            	}
            	json.put(key, jsonValue);
            } else {
                json.put(key, jsonValue);
            }
        });
        
        requestObject.put(PARAMETERS, json);
        requestObject.put(TYPE, request.getMethod());
        audit.put(REQUEST, requestObject);
        
        return audit;
    }
    
    /**
     * Walks every key of the object, masking values whose key is in pwdArray and recursing into
     * nested objects and into objects held in arrays. For example,
     * {"ldapPassword":"x","repos":[{"password":"y"}]} ends with both values masked. The argument
     * is modified in place and also returned.
     */
    private static JSONObject replacePassword(JSONObject jsonPost) {
		
    	Iterator i = jsonPost.keySet().iterator();  
		while (i.hasNext()) {  
			String configKey = (String) i.next();
			if (pwdArray.contains(configKey)) {
				jsonPost.put(configKey, PLACEHOLDER_SECRET);
			} else if (jsonPost.get(configKey) instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) jsonPost.get(configKey);
				ListIterator it = jsonArray.listIterator();
				while (it.hasNext()) {
					Object itnext = it.next();
					if (itnext instanceof JSONObject) {
						JSONObject json_config = (JSONObject) itnext;
						json_config = replacePassword(json_config);
					}
				}
				// Putting the same array back keeps the key's value unchanged; the element objects
				// inside it were already masked in place.
				jsonPost.put(configKey, jsonArray);
			} else if (jsonPost.get(configKey) instanceof JSONObject) {
				JSONObject obj = (JSONObject) jsonPost.get(configKey);
				obj = replacePassword(obj);
				jsonPost.put(configKey, obj);
			}
		}
		return jsonPost;
	}
}
