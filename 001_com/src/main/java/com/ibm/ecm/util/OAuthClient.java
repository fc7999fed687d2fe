/*
 * Holds one OAuth2 client's id, secret and token endpoint. It builds form-encoded bodies for the
 * password, authorization-code and refresh-token grants and sends them to the endpoint through
 * BaseUtil.invokeRequest, parsing each reply as a JSONObject. The trust flags and logging context
 * are static, so every instance shares them; initialize sets them from servlet init parameters,
 * and sendRequest falls back to initialize(null) if nothing set them first. The authorization-code
 * path also looks up an OAuthToken and copies the parsed reply into it.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.OAuthAction;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

// Note that static variables are used which may result in cross debugging
public class OAuthClient implements Serializable {

	
	private static final long serialVersionUID = 7331687945007965774L;
	
	public String clientId;
	public String clientSecret;
	public String endpoint;

	/**
	 * Stays false until initialize receives a real ServletContext, so a later call with a context
	 * can replace defaults set without one.
	 */
	private static boolean initialized = false;	
	/**
	 * A null value means initialize has not run yet, and sendRequest tests for exactly that.
	 */
	private static Boolean trustAllCerts = null;
	private static Boolean trustAllHosts = null;
	
	// copy of logging context used to facilitate debugging
	private static Logger.LoggingContext loggingContext = Logger.getLoggingContext();

	/**
	 * OAuthClient Constructor
	 */
	private OAuthClient() {
		
	}
	
	private OAuthClient(String clientId, String clientSecret, String endpoint) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.endpoint = endpoint;
	}
	
	/**
	 * When register is true the new client is handed to OAuthAction.registerClient before it is
	 * returned.
	 */
	public static OAuthClient createClient(String clientId, String clientSecret, String endPoint, boolean register) {
		OAuthClient client = new OAuthClient(clientId, clientSecret, endPoint);
		
	    if (register) {
	    	OAuthAction.registerClient(client);
	    }
	    
	    return client;
	}
	
	public static void initialize(ServletContext servletContext) {
		// Runs if either flag is unset, or if no context has been applied yet and one is now
		// given; after a context-based run, later calls change nothing.
		if ((trustAllCerts == null) || (trustAllHosts == null) || (initialized == false && servletContext != null)) {
			if (servletContext != null) {
				// this must be set for debugging to work
				loggingContext = Logger.getLoggingContext(servletContext);			
				
				String sValue = servletContext.getInitParameter("oAuthTrustAllCerts");
				System.out.println("oAuthTrustAllCerts value is " + sValue + ".");
				// A missing parameter gives false; Boolean.valueOf yields true only for "true" in
				// any letter case, so "yes" also gives false.
				trustAllCerts = ((sValue != null) ? (Boolean.valueOf(sValue)) : false );
				
				sValue = servletContext.getInitParameter("oAuthTrustAllHosts");
				System.out.println("oAuthTrustAllHosts value is " + sValue + ".");
				trustAllHosts = ((sValue != null) ? (Boolean.valueOf(sValue)) : false );
				initialized = true;
			}
			else {
				// Both flags default to false while initialized stays false, so a later call that
				// passes a context still loads the real parameters.
				System.out.println("Warning: OAuthClient is being initialized without a ServletContext.");
				trustAllCerts = false;
				trustAllHosts = false;
			}
		}
	}
	
       
	/*
	 * OAuth2 password request
	 */
	public JSONObject sendPasswordRequest(String userId, String password) throws Exception {
		// The path is appended directly, so an endpoint ending in "/" produces "//token".
		String tokenUrl = this.endpoint + "/token";
        String queryString = getPasswordQueryString(userId, password);

        Logger.logDebug(this, "sendPasswordRequest", loggingContext, "Sending request for client " + this.clientId + " to " + tokenUrl);
        return sendRequest(tokenUrl, queryString);
	}
	
	
	/*
	 * OAuth2 authorization request 
	 */
	public JSONObject sendAuthorizationCodeRequest(HttpServletRequest request, String code, String scope) throws Exception {
		String tokenUrl = this.endpoint + "/token";
        String queryString = getAuthorizationCodeQueryString(code);
        
        Logger.logDebug(this, "sendAuthorizationCodeRequest", loggingContext, "Sending request for client " + this.clientId + " to " + tokenUrl);
        // The token is fetched before the call so that sendRequest can write the parsed reply into
        // it.
        OAuthToken token = OAuthToken.getToken(request, this, scope);
        return sendRequest(token, tokenUrl, queryString, scope);		
	}
	
	/*
	 * OAuth2 refresh token request
	 */
	public JSONObject sendRefreshTokenRequest(String refreshToken) throws Exception {
    	String tokenUrl = this.endpoint + "/token";
    	String queryString = getRefreshTokenQueryString(refreshToken);
        Logger.logDebug(this, "sendRefreshTokenRequest", loggingContext, "Sending request for client " + this.clientId + " to " + tokenUrl);
    	return sendRequest(tokenUrl, queryString);
	}
	
	
	private JSONObject sendRequest(String tokenUrl, String queryString) throws Exception {
		return sendRequest(tokenUrl, queryString, null);
	}
	
	private JSONObject sendRequest(String tokenUrl, String queryString, String scope) throws Exception {
		return sendRequest(null, tokenUrl, queryString, scope);
	}
	
	/**
	 * Returns null when the reply is empty or when any exception occurs; exceptions are logged
	 * here and not rethrown.
	 */
	private JSONObject sendRequest(OAuthToken token, String tokenUrl, String queryString, String scope) throws Exception {
		String methodName = "sendRequest";
		JSONObject jsonObject = null;

		//try-catch good for troubleshooting
		try {
			Logger.logDebug(this, methodName, loggingContext, "Sending OAuth2 request to: " + tokenUrl + ".");
			
			
			// Lazy fallback: without prior initialization both trust flags become false, which
			// avoids unboxing a null below.
			if (trustAllCerts == null) {
				Logger.logWarning(this, "sendRequest", loggingContext, "OAuthClient was not initialized."); 
				initialize(null);
			}
			
			Results results = BaseUtil.invokeRequest(loggingContext, tokenUrl, queryString, null, trustAllCerts.booleanValue(), trustAllHosts.booleanValue());

			
			jsonObject = getJSONObject(loggingContext, results);
			
			// Token properties are set only when a token was supplied and the reply parsed to an
			// object.
			if (jsonObject != null && token != null) {
				token.setTokenProperties(jsonObject);
			}
			
		}	catch (Exception exc) {
			// The full exception is logged only at debug level; otherwise just its message is
			// written.
			if (Logger.isDebugLogged()) {
				Logger.logError(this, methodName, loggingContext, exc);
			} 
			else {
				Logger.logError( this, methodName, loggingContext, exc.getMessage());
			}									
		}
		return jsonObject;
	}
	

	/*
	 * Builds the query string for an OAuth2 password request
	 */
	String getPasswordQueryString(String userId, String password) throws UnsupportedEncodingException {
		// Every value is form-encoded, but a null userId or password becomes the literal text
		// "null", because StringBuffer.append writes that for a null String.
		StringBuffer queryString = new StringBuffer();

		queryString.append("grant_type=password");
		queryString.append("&");
		queryString.append("username=").append(encodeParameter(userId));
		queryString.append("&");
		queryString.append("password=").append(encodeParameter(password));
		queryString.append("&");
		queryString.append("client_id=").append(encodeParameter(this.clientId));
		queryString.append("&");
		queryString.append("client_secret=").append(encodeParameter(this.clientSecret));
		return queryString.toString();
	}
	
	/*
	 * Form-encodes a single query string value
	 */
	private static String encodeParameter(String value) {
		// Null is passed through unchanged for the caller's append to handle.
		if (value == null) {
			return null;
		}
		try {
			// Form encoding turns a space into "+" and "&" into "%26", so "a b&c" becomes
			// "a+b%26c" and cannot split the query string.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this only turns the checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}
	
	/*
	 * Builds the query string for an OAuth2 authorization code request
	 */
	String getAuthorizationCodeQueryString(String code) {		
		StringBuffer queryString = new StringBuffer();
		// As with the other grants, the client credentials go in the body alongside the grant
		// parameters.
		queryString.append("grant_type=authorization_code");
		queryString.append("&");
		queryString.append("code=").append(encodeParameter(code));
		queryString.append("&");
		queryString.append("client_id=").append(encodeParameter(this.clientId));
		queryString.append("&");
		queryString.append("client_secret=").append(encodeParameter(this.clientSecret));
		return queryString.toString();
	}
	
	/*
	 * Builds the query string for an OAuth2 refresh token request
	 */
	String getRefreshTokenQueryString(String refreshToken) {		
		StringBuffer queryString = new StringBuffer();
		queryString.append("grant_type=refresh_token");
		queryString.append("&");
		queryString.append("refresh_token=").append(encodeParameter(refreshToken));
		queryString.append("&");
		queryString.append("client_id=").append(encodeParameter(this.clientId));
		queryString.append("&");
		queryString.append("client_secret=").append(encodeParameter(this.clientSecret));
		return queryString.toString();
	}
	
	private JSONObject getJSONObject(Logger.LoggingContext loggingContext, Results results) throws IOException {
		String methodName = "getJSONObject";
		JSONObject jsonObject = null;
		
		// The bytes are decoded with the platform default charset.
		String tokenResponse = new String(results.getResults());

		if (tokenResponse.length()>0) {
			// Only the first 10 characters are logged, which keeps most of the token out of the
			// log; a reply of exactly 10 characters logs just its length.
			if (tokenResponse.length() > 10) {
				Logger.logDebug(this, methodName, loggingContext, "Token response value starts with: " + tokenResponse.substring(0, 10) + "...");
			}
			else {
				Logger.logDebug(this, methodName, loggingContext, "Token response received.  Length :  "+ tokenResponse.length());
			}
			jsonObject = JSONObject.parse(tokenResponse);
		}
		else {
			// An empty reply leaves jsonObject null, which is what the callers receive.
			Logger.logDebug(this, methodName, loggingContext, "Token response contained no content.");
		}
		
		return jsonObject;
	}
	
	private void refreshToken(HttpServletRequest request, JSONObject jsonObject, String scope) {
		OAuthToken token = OAuthToken.getToken(request, this, scope);
		token.setTokenProperties(jsonObject);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two clients are equal when their id, secret and endpoint all match; any other type falls
		// back to identity comparison.
		if (obj instanceof OAuthClient) {
			OAuthClient compareTo = (OAuthClient)obj;
			return (this.clientId.equals(compareTo.clientId) && this.clientSecret.equals(compareTo.clientSecret) && this.endpoint.equals(compareTo.endpoint));
		}
		
		return super.equals(obj);
	}
	
	/**
	 * Returns the shared static value, which is null until initialize has run.
	 */
	public Boolean getTrustAllCerts() {
		return trustAllCerts;
	}
	
	public Boolean getTrustAllHosts() {
		return trustAllHosts;
	}
}
