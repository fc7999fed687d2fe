package com.ibm.ecm.extension.sharepoint.repositoryType;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.sharepoint.repositoryType.model.Connection;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public final class SharePointRepositoryUtils {
	/**
	 * Constructor
	 */
	public SharePointRepositoryUtils(){
	}
	
	/**
	 * Call a service to retrieve data from Sharepoint without a request digest.
	 * @param strUrl
	 * @param httpclient
	 * @param post
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String callService(String strUrl, CloseableHttpClient httpclient, boolean post, HttpServletRequest request) throws Exception{
		
		return callService(strUrl, httpclient, post, request, null);
	}
	
	/**
	 * support both GET and POST
	 * @param strUrl
	 * @param httpclient
	 * @param post
	 * @param request
	 * @param formDigest
	 * @return
	 * @throws Exception
	 */
	public String callService(String strUrl, CloseableHttpClient httpclient, boolean post, HttpServletRequest request, String formDigest) throws Exception{
		StringBuilder sb = new StringBuilder();
		
		// handle special characters in the url properly
		URL url = new URL(strUrl);
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		
		// The accept language will represent the language of the
        // user interacting with the IBM Content Navigator interface
		String acceptLanguageHeader = request.getHeader("Accept-Language"); //$NON-NLS-1$
		
		CloseableHttpResponse response;
		if ( !post){
			HttpGet httpget = new HttpGet(uri);
			httpget.addHeader("ACCEPT", "application/json;odata=verbose"); //$NON-NLS-1$ //$NON-NLS-2$
			httpget.addHeader("Accept-Language", acceptLanguageHeader); //$NON-NLS-1$
			
			response = httpclient.execute(httpget);
		} else {
			HttpPost httppost = new HttpPost(uri);
			httppost.addHeader("ACCEPT", "application/json;odata=verbose"); //$NON-NLS-1$ //$NON-NLS-2$
			httppost.addHeader("Accept-Language", acceptLanguageHeader); //$NON-NLS-1$
			if (formDigest != null){
				httppost.addHeader("X-RequestDigest", formDigest); //$NON-NLS-1$
			}
			
			response = httpclient.execute(httppost);
		}
				
		// Get the status code
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();

		try {
	
			BufferedReader br = null;
			HttpEntity entity = null;
			try {
				// Read the contents of the response
				entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				
				br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
				
				String output;
				while ((output = br.readLine()) != null) {
					sb.append(output);
				}
			} catch (Exception ex){
				throw new SharePointException(statusCode, "", "sharepoint.error.exception.general"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			EntityUtils.consume(entity);
			
			// Check the response code
			String responseText = sb.toString();
			if (responseText.length() == 0){
				responseText = response.toString(); 
			}
			if (statusCode < 200 || statusCode >= 300){
				throw new SharePointException(statusCode, responseText, "sharepoint.error.exception.general"); //$NON-NLS-1$
			} 
		} finally {
			response.close();
		}

		return sb.toString();
	}
	
	
	/**
	 * Create a errors section in the JSONResponse based on the specified exception 
	 * @param bundle
	 * @param response
	 * @param e
	 * @return
	 */
	public JSONResponse handleException (ResourceBundle bundle, HttpServletResponse response, Exception e) {
		JSONResponse jsonResponse = new JSONResponse();
		int statusCode = 599;
		String errorMessageId = "error.exception.general"; //$NON-NLS-1$
		if (e instanceof SharePointException){
			SharePointException spe = (SharePointException)e;
			statusCode = spe.getStatusCode();
			errorMessageId = spe.getErrorMessageId();
		}
		
		JSONArray errors = new JSONArray(); 
		jsonResponse.put("errors", errors); //$NON-NLS-1$
		JSONObject error = new JSONObject();
		error.put("number", bundle.getString(errorMessageId + ".id")); //$NON-NLS-1$ //$NON-NLS-2$
		error.put("text", bundle.getString(errorMessageId)); //$NON-NLS-1$
		error.put("explanation", bundle.getString(errorMessageId + ".explanation")); //$NON-NLS-1$ //$NON-NLS-2$
		
		StringBuilder exceptionMessage = new StringBuilder();
		exceptionMessage.append("<i>");
		try {
			/*
			 * The error comes back a JSON object.  Parse out the value and
			 * code that was returned.
			 */
			JSONObject parsedJson = JSONObject.parse(e.getMessage());
			JSONObject errorObject = (JSONObject) parsedJson.get("error");
			JSONObject messageObject = (JSONObject) errorObject.get("message");
			String value = (String) messageObject.get("value");
			String code = (String) errorObject.get("code");
			
			StringBuilder message = new StringBuilder(value);
			message.append(" ("); //$NON-NLS-1$
			message.append(code.toString());
			message.append(")"); //$NON-NLS-1$
			exceptionMessage.append(escapeHtml(message.toString()));
		} catch (Exception exe) {
			exceptionMessage.append(escapeHtml(e.getMessage()));
		}
		exceptionMessage.append("</i>");
		
		// Check if the explanation needs the exception message
		String str = bundle.getString(errorMessageId + ".explanation");
		if (str.indexOf("{0}") > -1) {
			error.put("explanation", MessageFormat.format(str, exceptionMessage));
		} else {
			error.put("explanation", str);
		}

		// Check if the userResponse needs the exception message
		str = bundle.getString(errorMessageId + ".userResponse");
		if (str.indexOf("{0}") > -1) {
			error.put("userResponse", MessageFormat.format(str, exceptionMessage));
		} else {
			error.put("userResponse", str);
		}
		
		// Add the adminResponse if the bundle has one
		String sKey = errorMessageId + ".adminResponse";
		if (bundle.containsKey(sKey)) {
			error.put("adminResponse", bundle.getString(errorMessageId + ".adminResponse")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		errors.add(error);
		
		return jsonResponse;
	}
	
	/**
	 * Take the JSON response string and get the right parts to work with
	 * @param jsonString
	 * @return
	 * @throws IOException
	 */
	public JSONObject parseJson (String jsonString) throws IOException{
		JSONObject parsedJson = JSONObject.parse(jsonString);
		JSONObject d = (JSONObject) parsedJson.get("d"); //$NON-NLS-1$
		return d;
	}
	
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': out.append("&lt;"); break; //$NON-NLS-1$
			case '>': out.append("&gt;"); break; //$NON-NLS-1$
			case '&': out.append("&amp;"); break; //$NON-NLS-1$
			case '"': out.append("&quot;"); break; //$NON-NLS-1$
			case '\'': out.append("&#39;"); break; //$NON-NLS-1$
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Get a connection to the specified host, if it exists in the http session. Otherwise
	 * return null to indicate that a logon needs to be done
	 * 
	 * @param request
	 * @param callbacks
	 * @param serverName
	 * @return
	 * @throws MalformedURLException
	 */
	public Connection getConnectionForHost(HttpServletRequest request, PluginServiceCallbacks callbacks, String serverName) throws MalformedURLException{
		Connection returnValue = null;
		
		URL url = new URL(serverName);
		
		// Iterate over the connections that exist, and return one that matches
		DesktopConfig desktopConfig = Config.getDesktopConfig(request);
		boolean found = false;
		Collection<RepositoryConfig> repositoryList = desktopConfig.getRepositoryList();
		for (RepositoryConfig repositoryConfig : repositoryList) {
			if(repositoryConfig.getType().equals(SharePointPluginRepositoryType.REPOSITORY_TYPE_ID)) {
				URL serverUrl = new URL(repositoryConfig.getServerName()); 
				if ( (serverUrl.getHost().equalsIgnoreCase(url.getHost())) && (serverUrl.getPort() == url.getPort())){
					// The server name matches. Ensure there is an active connection there.
					Connection conn = (Connection)callbacks.getPluginRepositoryConnection(repositoryConfig.getObjectId());
					if (conn != null){
						returnValue = conn;
						break;
					}
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Return an error json response indicating that the session has expired
	 * @param bundle
	 * @return
	 */
	public JSONResponse getSessionExpiredJSONResponse(ResourceBundle bundle){
		JSONResponse jsonResponse = new JSONResponse();
		JSONArray errors = new JSONArray(); 
		jsonResponse.put("errors", errors); //$NON-NLS-1$
		JSONObject error = new JSONObject();
		error.put("number", bundle.getString("error.repository.connection.expired.id")); //$NON-NLS-1$ //$NON-NLS-2$
		error.put("text", bundle.getString("error.repository.connection.expired")); //$NON-NLS-1$ //$NON-NLS-2$
		error.put("userResponse", bundle.getString("error.repository.connection.expired.userResponse")); //$NON-NLS-1$ //$NON-NLS-2$
		
		errors.add(error);
		
		return jsonResponse;
	}
	
	/**
	 * Return an error json response indicating that the URL is invalid
	 * @param bundle
	 * @return
	 */
	public JSONResponse getInvalidUrlJSONResponse(ResourceBundle bundle){
		JSONResponse jsonResponse = new JSONResponse();
		JSONArray errors = new JSONArray(); 
		jsonResponse.put("errors", errors); //$NON-NLS-1$
		JSONObject error = new JSONObject();
		error.put("number", bundle.getString("error.fatal.id")); //$NON-NLS-1$ //$NON-NLS-2$
		error.put("text", bundle.getString("error.fatal")); //$NON-NLS-1$ //$NON-NLS-2$
		error.put("userResponse", bundle.getString("error.fatal.userResponse")); //$NON-NLS-1$ //$NON-NLS-2$
		error.put("explanation", bundle.getString("error.fatal.explanation")); //$NON-NLS-1$ //$NON-NLS-2$
		error.put("adminResponse", bundle.getString("error.fatal.adminResponse")); //$NON-NLS-1$ //$NON-NLS-2$
		
		errors.add(error);
		
		return jsonResponse;
	}
	
	/**
	 * 
	 * this builds the URL to hit based on the functionUrl (which is the base for an http call to sharepoint), and webUrl which
	 * is the individual items name.
	 * 
	 * Strategy for joining above together is based on how sharepoint returns the 'webUrl' attribute, which can be relative
	 * or absolute. 
	 * 
	 * - if the webUrl string is an absolute http or https URL then it is returned as-is, else it is joined to the functionUrl (see logic in code below).
	 */
	public String getItemUrl (String functionUrl, String webUrl) {
		String returnVal = ""; //$NON-NLS-1$
		StringBuilder absoluteUrl = new StringBuilder();

		if(webUrl.startsWith("http:") || webUrl.startsWith("https:")){ //$NON-NLS-1$ //$NON-NLS-2$
			// the api already returned an absolute URL
			
			returnVal = webUrl;
		} else {
			// there is no http ... thus the API is returning
			// a relative path, we have to join it.
			
			String delim = "_api/"; //$NON-NLS-1$
			int i = functionUrl.indexOf(delim);

			absoluteUrl.append(functionUrl.substring(0, i + delim.length()));
			absoluteUrl.append(webUrl);
			
			returnVal = absoluteUrl.toString();
		}
		
		return returnVal;
	}

}
