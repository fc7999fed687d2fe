/*
 * Proxies browser requests to the configured ICA server: execute reads the plugin configuration
 * for the server URL and optional credentials, checks with isSameServer that the requested API
 * path stays on that server, then sends the remaining request parameters with the browser's
 * headers and streams the reply back. Thumbnail requests are the one special case and come back as
 * a JSON object holding a base64 data URI. Failed upstream calls go to writeErrorResponse, which
 * turns the server's XML error body into JSON errors, warnings or messages through escapeMessage
 * and the two createErrorJSONObj overloads.
 */
package com.ibm.ecm.extension.ica;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ICAPluginService extends PluginService {
	public String getId() {
		return "ICAPluginService";
	}
	
	/**
	 * Keeps no state between calls. The early returns for missing configuration write no body and
	 * set no status, and like every other return inside the try they skip the closing logExit.
	 */
	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "execute";
		Logger.logEntry(this, methodName, request);
		try {
			String configurations = callbacks.loadConfiguration();
			if(configurations==null || configurations.length()==0){
				Logger.logError(this, methodName, request, "No configuration is found. You need to specify at least url of ICA server");
				return;
			}
			Logger.logInfo(this, methodName, request, "Configurations loaded");
			
			String configs[] = configurations.split(",");
			if(configs==null || configs.length==0){
				Logger.logError(this, methodName, request, "No configuration is found. You need to specify at least url of ICA server");
				return;
			}
			String hostname = configs[0];
			
			boolean hasBasicAuth = false;
			String basicAuthKey = "";
			if(configs.length>2 && configs[1]!=null && configs[2]!=null){
				String user = configs[1];
				String pass = configs[2];
				if(user.length()!=0 && pass.length()!=0){
					String key = user+":"+pass;
					// Builds the standard HTTP Basic value, Base64 of user:password taken in the
					// platform default charset, sent on the upstream request below.
					basicAuthKey = "Basic " + DatatypeConverter.printBase64Binary(key.getBytes());
					hasBasicAuth = true;
					Logger.logInfo(this, methodName, request, "basicAuthKey created");
				}
			}
			
			String api = request.getParameter("api");
			
			Logger.logInfo(this, methodName, request, "Request Charset="+request.getCharacterEncoding());
			Logger.logInfo(this, methodName, request, "REST API="+api);
			URL baseUrl = new URL(hostname);
			URL url = new URL(hostname+api);
			if (!isSameServer(baseUrl, url)) {
				Logger.logError(this, methodName, request, "REST API does not address the configured ICA server: "+api);
				throw new IllegalArgumentException("Invalid REST API path");
			}
		    // Enabling output and writing a body below makes HttpURLConnection send a POST;
		    // caching is off so each call reaches the server.
		    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		    urlConn.setDoInput(true);
		    urlConn.setDoOutput(true);
		    urlConn.setUseCaches(false);
		    
		    Logger.logInfo(this, methodName, request, "Setting Request Headers");
		    // Both branches copy the header unchanged, so the ICA server sees the browser's Host,
		    // Referer and other headers as sent; getHeader gives the first value of a repeated
		    // header, and setRequestProperty keeps one value per name.
		    Enumeration en = request.getHeaderNames();
		    while (en.hasMoreElements()) {
		    	String headerName = (String) en.nextElement();
		    	if("host".equalsIgnoreCase(headerName) || "referer".equalsIgnoreCase(headerName)){
		    		String headerValue = request.getHeader(headerName);
		    		urlConn.setRequestProperty(headerName, headerValue);
		    	}else{
		    		urlConn.setRequestProperty(headerName, request.getHeader(headerName));
		    	}
	    		Logger.logInfo(this, methodName, request, "headerName="+headerName);
		    }
		    // Set after the copy loop so the configured credentials replace any Authorization
		    // header copied from the browser.
		    if(hasBasicAuth){
		    	urlConn.setRequestProperty("Authorization", basicAuthKey);
		    	Logger.logInfo(this, methodName, request, "Set basic auth");
		    }
		    
		    Logger.logInfo(this, methodName, request, "Building request string");
		    // Builds a form-encoded body from all request parameters except api, which is already
		    // in the URL, and plugin, action and security_token.
		    StringBuffer sb = new StringBuffer();
		    boolean isFirst = true;
		    en = request.getParameterNames();
		    while (en.hasMoreElements()) {
		      String name = (String) en.nextElement();
		      String values[] = request.getParameterValues(name);
		      for (int i=0; i<values.length; i++) {
		        String value = values[i];
		        // Skipped names leave isFirst untouched, so no stray "&" appears. Example: api=/x,
		        // q=a b, q=c gives the body q=a+b&q=c, in the order getParameterNames enumerates.
		        if(name.equals("api")||name.equals("plugin")||name.equals("action")||name.equals("security_token")){
		        	continue;
		        }
		        Logger.logInfo(this, methodName, request, "Param="+name+" Value="+value);
		        if (isFirst) {
		          isFirst = false;
		          
		        } else {
		          sb.append("&");
		        }
		        // Values are encoded in the request's declared character encoding; a request
		        // without one makes URLEncoder.encode throw, which ends in the communication-error
		        // JSON.
		        sb.append(name).append("=").append(URLEncoder.encode(value, request.getCharacterEncoding()));
		      }
		    }
		    Logger.logInfo(this, methodName, request, "Sending request="+sb.toString());
		    
		    // writeBytes keeps only the low byte of each char, which is enough because the
		    // URL-encoded body is plain ASCII.
		    DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
		    dos.writeBytes(sb.toString());
		    dos.flush();
		    dos.close();
		    Logger.logInfo(this, methodName, request, "Reading response");
		    InputStream is = null;
		    // getInputStream throws when the server answers with an error status, which sends
		    // every 4xx and 5xx reply into this catch.
		    try{
		    	is = urlConn.getInputStream();
		    }catch(Exception e){
		    	// basic auth
				if(urlConn.getResponseCode()==HttpServletResponse.SC_UNAUTHORIZED){
					// A 401 is passed on with the server's WWW-Authenticate challenge and no body,
					// so the client sees the same challenge the ICA server issued.
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					if(urlConn.getHeaderField("WWW-Authenticate")!=null){
					    response.setHeader("WWW-Authenticate", urlConn.getHeaderField("WWW-Authenticate"));
						Logger.logInfo(this, methodName, request, "WWW-Authenticate="+urlConn.getHeaderField("WWW-Authenticate"));
		    		}
					return;
				}
				// other errors
		    	is = urlConn.getErrorStream();
				// Reads the whole error body, decoded as UTF-8 whatever charset the server
				// declared; getErrorStream may return null, leaving the text empty, and
				// writeErrorResponse then writes nothing.
				StringBuffer responseBuf = new StringBuffer();
				byte[] buf = new byte[4096];
		    	if(is!=null){
		    		ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
		    		for (int len=is.read(buf); len>0; len=is.read(buf)) {
		    			errorBytes.write(buf,0,len);
		    		}
		    		responseBuf.append(new String(errorBytes.toByteArray(),"UTF-8"));
					is.close();
				}
				Logger.logInfo(this, methodName, request, "Response=\n"+responseBuf.toString());
				// 500 replies are logged as info only, thumbnail failures only when debug logging
				// is on, and any other status as an error with the response body.
				if(urlConn.getResponseCode()==HttpServletResponse.SC_INTERNAL_SERVER_ERROR){
		    		Logger.logInfo(this, methodName, request, "Internal Server Error. Status code="+urlConn.getResponseCode());
		    	}else if("/api/v10/document/thumbnail".equals(api)){
		    		if (Logger.isDebugLogged()) {
		    			Logger.logError(this, methodName, request, e);
		    			Logger.logError(this, methodName, request, "Http Error. Status code="+urlConn.getResponseCode()+"\nError Response=\n"+responseBuf.toString());
		    		}
		    	}else{
		    		Logger.logError(this, methodName, request, e);
		    		Logger.logError(this, methodName, request, "Http Error. Status code="+urlConn.getResponseCode()+"\nError Response=\n"+responseBuf.toString());
		    	}
				// Every non-401 failure ends here, and the upstream status code is not copied to
				// the response.
				writeErrorResponse(responseBuf.toString(), response, callbacks, request);
				return;
		    }
		    // On success the status and content type are copied from the ICA reply, and no-cache
		    // stops the browser from reusing proxied results.
		    response.setStatus(urlConn.getResponseCode());
		    response.setCharacterEncoding(urlConn.getContentEncoding());
		    // Thumbnail bytes are re-encoded below into a longer JSON string, so the upstream
		    // length would be wrong for them; other replies are copied byte for byte and keep it.
		    if(!"/api/v10/document/thumbnail".equals(api)){
		    	response.setContentLength(urlConn.getContentLength());
		    }
		    response.setContentType(urlConn.getContentType());
		    response.addHeader("Cache-Control", "no-cache");
		    /*printing response header */
		    Iterator it = urlConn.getHeaderFields().keySet().iterator();
		    // Logs each upstream header; getHeaderField returns one value per name, so only the
		    // last value of a repeated header appears in the log.
		    while(it.hasNext()){
		    	String header = (String) it.next();
		    	String value = urlConn.getHeaderField(header);
		    	Logger.logInfo(this, methodName, request, "URLConn-Headers "+header+":"+value);
		    }
		    // Each Set-Cookie value is forwarded with addHeader so several cookies all reach the
		    // browser; apart from these and Content-Disposition no other upstream headers are
		    // forwarded.
		    Map<String,List<String>> headers = urlConn.getHeaderFields();
		    if (headers.get("Set-Cookie") != null) {
		        List<String> values = headers.get("Set-Cookie");
		        for (int i=0; i<values.size();i++) {
		        	response.addHeader("Set-Cookie",values.get(i));
		        	Logger.logInfo(this, methodName, request, "Set-Cookie="+values.get(i));
		        }		        
		    }
		    if(urlConn.getHeaderField("Content-Disposition")!=null){
	    		response.setHeader("Content-Disposition",urlConn.getHeaderField("Content-Disposition"));
	    		Logger.logInfo(this, methodName, request, "Content-Disposition="+urlConn.getHeaderField("Content-Disposition"));
		    }
		    // The inner finally closes the upstream stream whether copying succeeds or fails,
		    // while any exception still reaches the outer catch.
		    try {
		    OutputStream responseStream = response.getOutputStream();
		    if("/api/v10/document/thumbnail".equals(api)){
		    	// The thumbnail reply becomes a JSON object with one image field holding a data
		    	// URI built from the whole image, buffered in memory first.
		    	JSONObject jsonObj = new JSONObject();
		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedOutputStream bfi = new BufferedOutputStream(baos);
				byte[] buf = new byte[4096];
				for (int len=is.read(buf); len>0; len=is.read(buf)) {
					bfi.write(buf,0,len);
		        }
				bfi.close();
				StringBuffer imageSb = new StringBuffer();
				// The data URI prefix always declares JPEG, whatever image type the server sent.
				imageSb.append("data:image/jpeg;base64,");
				imageSb.append(DatatypeConverter.printBase64Binary(baos.toByteArray()));
				jsonObj.put("image",imageSb.toString());
				responseStream.write(jsonObj.toString().getBytes("UTF8"));
			    responseStream.flush();
		    }else{
			    // Copies in 4096-byte chunks until read signals end of stream.
			    byte[] buf = new byte[4096];
			    for (int len=is.read(buf); len>0; len=is.read(buf)) {
			    	responseStream.write(buf,0,len);
			    }
		    }
		    } finally {
		    	is.close();
		    }
		}catch (Exception ex) {
			Logger.logError(this, methodName, request, ex);
			// Any exception escaping the steps above, such as a rejected path, a malformed URL or
			// a connection failure, is reported as one localized communication error under errors;
			// if the success path already took the output stream, the servlet API refuses
			// getWriter and the inner catch only logs.
			try {
				PrintWriter responseWriter = response.getWriter();
				JSONObject responseJson = new JSONObject();
				JSONArray errors = new JSONArray();
				responseJson.put("errors", errors);
				errors.add(createErrorJSONObj("error.communication.error.ica.server", callbacks, request));
				responseWriter.print(responseJson.toString());
				responseWriter.flush();
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
			}
		}
		// Reached only after a completed copy or the outer catch; the earlier returns skip this
		// exit log.
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Builds a localized error from five keys derived from one base. Example:
	 * "error.unknown.error.ica.server" looks up its ".id" key for number, the base key for text,
	 * and the ".explanation", ".userResponse" and ".adminResponse" keys; number is added only when
	 * an id exists, and a non-numeric id makes parseInt throw to the caller.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject createErrorJSONObj(String messageKey, PluginServiceCallbacks callbacks, HttpServletRequest request){
		JSONObject error  = new JSONObject();
		String id = callbacks.getResources().getMessage(request.getLocale(),
				messageKey + ".id");
		if (id != null) {
			error.put("number", Integer.parseInt(id));
		}
		error.put("text",
				callbacks.getResources().getMessage(request.getLocale(),
						messageKey));
		error.put("explanation",
				callbacks.getResources().getMessage(request.getLocale(),
						messageKey + ".explanation"));
		error.put("userResponse",
				callbacks.getResources().getMessage(request.getLocale(),
						messageKey + ".userResponse"));
		error.put("adminResponse",
				callbacks.getResources().getMessage(request.getLocale(),
						messageKey + ".adminResponse"));	
		return error;
	}
	
	/**
	 * Error object for a message reported by the ICA server itself: a fixed number and the escaped
	 * text, without explanation or response fields.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject createErrorJSONObj(String errorText){
		JSONObject error  = new JSONObject();
		error.put("number", 2302);
		error.put("text", errorText);	
		return error;
	}
	
	/**
	 * Turns the ICA server's XML error body into a JSON reply written through the response writer,
	 * which it closes; it returns an empty string in every case and the caller ignores it.
	 */
	private String writeErrorResponse(String xml,
			  HttpServletResponse response,PluginServiceCallbacks callbacks, HttpServletRequest request) {
		DOMParser parser = new DOMParser();
		JSONObject jsonResponse = new JSONObject();
		boolean error = false;
		// Null or empty XML returns before anything is written, leaving the response without a
		// body.
		if (null == xml || xml.length() == 0) {
			return "";
		}
		try {
			// reject DTDs so the server's error body cannot pull in external entities
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser.parse(new InputSource(new StringReader(xml)));
			// Only the first code and first message elements found anywhere under the root are
			// used; if either is missing, item(0) is null and the NullPointerException lands in
			// the catch, which writes the generic unknown-error JSON.
			Element errorElem = parser.getDocument().getDocumentElement();
			NodeList codes = errorElem.getElementsByTagName("code");
			NodeList messages = errorElem.getElementsByTagName("message");
			String code = codes.item(0).getTextContent();
			JSONArray jsonArray = new JSONArray();
			// The code's last letter picks the category. Example: code X1E with message Bad input
			// gives errors holding one object with number 2302 and text Bad input; a code ending
			// in W puts the escaped string itself in warnings, and any other ending puts it in
			// messages.
			if(code.endsWith("E")){
				jsonResponse.put("errors", jsonArray);
				jsonArray.add(createErrorJSONObj(escapeMessage(messages.item(0).getTextContent())));
			}else if(code.endsWith("W")){
				jsonResponse.put("warnings", jsonArray);
				jsonArray.add(escapeMessage(messages.item(0).getTextContent()));	
			}else{
				if(xml != null && xml.length()==0){
					jsonResponse.put("errors", jsonArray);
					jsonArray.add(createErrorJSONObj(escapeMessage(messages.item(0).getTextContent())));
				}else{
					jsonResponse.put("messages", jsonArray);
					jsonArray.add(escapeMessage(messages.item(0).getTextContent()));				
				}
			}
		} catch (Exception e) {
			// Malformed XML, a rejected DOCTYPE or missing elements all set the flag, and the
			// localized unknown-error entry is then written under errors.
			error = true;
			Logger.logError(this, "writeErrorResponse", "format error", e);
		}
		try {
			if(error){
				JSONArray jsonArray = new JSONArray();
				jsonResponse.put("errors", jsonArray);
				jsonArray.add(createErrorJSONObj("error.unknown.error.ica.server", callbacks, request));
				
			}
			// The JSON body is sent as text/plain in UTF-8, and the response status is left as it
			// was.
			response.addHeader("Cache-Control", "no-cache");
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			Writer writer = response.getWriter();
			writer.write(jsonResponse.toString());
			writer.close();
		} catch (Exception e) {
			Logger.logError(this, "writeErrorResponse", "error", e);
		}
		return "";
	}
	
	private boolean isSameServer(URL base, URL target) {
		String baseUser = base.getUserInfo();
		String targetUser = target.getUserInfo();
		return base.getProtocol().equalsIgnoreCase(target.getProtocol())
				&& base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort()
				&& (baseUser == null ? targetUser == null : baseUser.equals(targetUser));
	}
	
	/**
	 * Escapes server text for the client: newline becomes <br />, carriage return is dropped, tab
	 * becomes a space, and double quote, backslash and slash each get a leading backslash.
	 * Example: a/b followed by CR LF becomes a\/b<br />; null gives an empty string.
	 */
	private String escapeMessage(String s) {
		StringBuffer sb = new StringBuffer();
		if (s != null) {
			for (int i = 0, len = s.length(); i < len; i++) {
				char c = s.charAt(i);
				// Because carriage returns are dropped, a CR LF pair yields a single <br />.
				if(c=='\n'){
					sb.append("<br />");
				}else if(c=='\r'){
				}else if(c=='\t'){
					sb.append(" ");
				}else if(c=='\"'){
					sb.append("\\\"");
				}else if(c=='\\'){
					sb.append("\\\\");
				}else if(c=='/'){
					sb.append("\\/");
				}else{
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
