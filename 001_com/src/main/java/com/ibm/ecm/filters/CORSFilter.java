/*
 * Adds CORS response headers from a properties file whose path comes from a JVM system property,
 * and answers OPTIONS requests with a configured status. The five settings live in static fields
 * shared by every instance and thread. doFilter reads the file again on each request while any
 * setting is still null, so a file that lacks a key is reloaded every time. Headers are added only
 * when hostname, port, methods, credentials and status are all nonblank; otherwise requests pass
 * through unchanged.
 */
package com.ibm.ecm.filters;

import com.ibm.ecm.serviceability.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CORSFilter implements Filter {

	/**
	 * Name of a JVM system property, not a file path; that property's value is the path of the
	 * properties file.
	 */
	private static final String JVM_CORS_PROPERTIES_FILE = "com.ibm.ecm.icn.cors.file";
	/**
	 * Cached values of cors.origin.hostname, cors.origin.port, cors.allow.methods,
	 * cors.allow.credentials.boolean and cors.options.status; null means not yet loaded or absent
	 * from the file.
	 */
	private static String hostNameString = null;
	private static String portString = null;
	private static String accessControlAllowMethodString = null;
	private static String accessControlAllowCredentilaString = null;
	private static String optionsCode = null;
	
	public void destroy() {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		
		final String methodName =  "doFilter";
		// Set before anything reads parameters, because the servlet container ignores the encoding
		// once parameters are parsed.
		servletRequest.setCharacterEncoding("UTF-8");
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		// The origin header reuses the incoming request's scheme, so http and https callers get
		// different origin URLs.
		String scheme = servletRequest.getScheme();
		// load the CORS settings from the properties file until all of them are known
		if(hostNameString == null || portString == null || accessControlAllowCredentilaString == null
			|| accessControlAllowMethodString == null || optionsCode == null){
			
			
			InputStream inStream = null;
		
			// If the property is unset or the file is absent, the fields stay null, and the filter
			// only logs and passes the request on.
			String corsPropertiesFile = System.getProperty(JVM_CORS_PROPERTIES_FILE);
			if(corsPropertiesFile != null){
				Logger.logDebug(this, methodName,  request, "CORS properties file will be processed: " + corsPropertiesFile );
				File f = new File(corsPropertiesFile);
				if(f.exists()){
					// The stream is opened outside the try, so the finally runs only once opening
					// succeeds; a load failure still closes it and propagates as IOException.
					inStream = new FileInputStream (corsPropertiesFile);
					try{
					Properties prop = new Properties();
					prop.load(inStream);
					
					// getProperty returns null for an absent key, which leaves that field null and
					// triggers another read on the next request.
					hostNameString = prop.getProperty("cors.origin.hostname");
					portString = prop.getProperty("cors.origin.port");
					accessControlAllowMethodString =  prop.getProperty("cors.allow.methods");
					accessControlAllowCredentilaString = prop.getProperty("cors.allow.credentials.boolean");
					optionsCode = prop.getProperty("cors.options.status");
					}finally{
						inStream.close();
					}
					
				}else{
					Logger.logDebug(this, methodName,  request, "CORS properties file does not exists with path: " + corsPropertiesFile );
				}
			}else{
				Logger.logDebug(this, methodName,  request, "Couldn't found the CORS properties file parameter: " + JVM_CORS_PROPERTIES_FILE);
			}
		}
		
		// Hostname, port, methods and credentials must all be nonblank; the first blank one, in
		// that order, is the one logged.
		boolean corsConfigured = false;
		if(hostNameString != null && !hostNameString.trim().isEmpty()){
			
			if(portString != null && !portString.trim().isEmpty()){
				
				if(accessControlAllowMethodString != null && !accessControlAllowMethodString.trim().isEmpty() ){
					
					if(accessControlAllowCredentilaString != null && !accessControlAllowCredentilaString.trim().isEmpty()){
						corsConfigured = true;
					}
					else Logger.logDebug(this, methodName,  request, "cors.allow.credentials.boolean is empty, ignore CORS filter.");
				}
				else Logger.logDebug(this, methodName,  request, "cors.allow.methods is empty, ignore CORS filter.");
			}
			else Logger.logDebug(this, methodName,  request, "cors.origin.port is empty, ignore CORS filter.");
		}
		else{
			Logger.logDebug(this, methodName,  request, "cors.origin.hostname is empty, ignore CORS filter.");
		}
		
		// The status is checked separately, so the log below also fires when corsConfigured is
		// false for any earlier reason.
		if(corsConfigured && optionsCode != null && !optionsCode.trim().isEmpty()){
			String url = scheme + "://" + hostNameString.trim() + ":" + portString.trim();
			Logger.logDebug(this, methodName,  request, "origin url: " + url);
			((HttpServletResponse) servletResponse).addHeader("Access-Control-Allow-Origin", url);
			
			Logger.logDebug(this, methodName,  request, "cors.allow.methods: " + accessControlAllowMethodString);
			((HttpServletResponse) servletResponse).addHeader("Access-Control-Allow-Methods", accessControlAllowMethodString.trim());
			
			Logger.logDebug(this, methodName,  request, "cors.allow.credential.bllean: " + accessControlAllowCredentilaString);
			((HttpServletResponse) servletResponse).addHeader("Access-Control-Allow-Credentials", accessControlAllowCredentilaString.trim());
			
			Logger.logDebug(this, methodName, servletRequest, "set OPTIONS status and return: " + optionsCode );
			HttpServletResponse resp = (HttpServletResponse)servletResponse;
			  // Only OPTIONS requests stop here, returning the configured status without the
			  // chain; a non-numeric status is logged, and the request falls through to the chain
			  // with the headers already added.
			  if (request.getMethod().equals("OPTIONS")) {
				  try{
					  resp.setStatus(Integer.parseInt(optionsCode.trim()));
					  return;
				  }catch(NumberFormatException e){
					  Logger.logDebug(this, methodName, servletRequest, "Status cannot be parse to int: " + optionsCode );
				  }
			  }
		}
		else Logger.logDebug(this, methodName, request, "cors.options.status is empty, ignore CORS filter.");
			
		// Reached by every non-OPTIONS request, and by OPTIONS when the status cannot be parsed or
		// CORS is not fully configured.
		filterChain.doFilter(servletRequest, servletResponse);
		
	}

	/**
	 * Nothing is read from the filter config; settings come only from the file named by the system
	 * property, loaded in doFilter.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
