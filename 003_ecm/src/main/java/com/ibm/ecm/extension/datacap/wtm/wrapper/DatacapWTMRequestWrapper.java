/*
 * Holds the parameters of one WTM REST call, which WTMUtil.executeWTM reads back through the
 * getters to build and send the HTTP request. The relative url is appended to wTMUri, adding a "/"
 * in between if one is missing. The session and application together key the stored wTmId cookie.
 * toString gives a log-friendly dump of the fields.
 */
package com.ibm.ecm.extension.datacap.wtm.wrapper;

import com.ibm.ecm.datacap.web.util.DatacapResponse.DataFormat;

import java.util.Locale;

import javax.servlet.http.HttpSession;

/**
 * The Wrapper for WTM request
 *
 */
public class DatacapWTMRequestWrapper {

	/**
	 * wTMUri
	 */
	private String wTMUri;
	/**
	 * HttpSession
	 */
	private HttpSession session;
	/**
	 * URL
	 */
	private String url;
	/**
	 * Method
	 */
	private String method;
	/**
	 * Body
	 */
	private String body;

	/**
	 * Content-Type sent with a non-empty body. When it is null or empty, executeWTM sends
	 * application/json instead.
	 */
	private String requestFormat;
	/**
	 * AcceptFormat
	 */
	private DataFormat acceptFormat;
	/**
	 * Application
	 */
	private String application;

	/**
	 * Only the language part goes out, as Accept-Language, and a null locale sends no such header.
	 * It also selects the locale used for error texts.
	 */
	private Locale locale;
	
	/**
	 * Stores every argument as given, without checks. wTMUri must not be null, because executeWTM
	 * calls endsWith on it.
	 */
	public DatacapWTMRequestWrapper(String wTMUri, HttpSession session, String url,
			String method, String body, String requestFormat,
			DataFormat acceptFormat, String application, Locale locale) {
		super();
		this.wTMUri = wTMUri;
		this.session = session;
		this.url = url;
		this.method = method;
		this.body = body;
		this.requestFormat = requestFormat;
		this.acceptFormat = acceptFormat;
		this.application = application;
		this.locale = locale;
	}

	public String getRequestFormat() {
		return requestFormat;
	}

	public void setRequestFormat(String requestFormat) {
		this.requestFormat = requestFormat;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getwTMUri() {
		return wTMUri;
	}

	public void setwTMUri(String wTMUri) {
		this.wTMUri = wTMUri;
	}

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public DataFormat getAcceptFormat() {
		return acceptFormat;
	}

	public void setAcceptFormat(DataFormat acceptFormat) {
		this.acceptFormat = acceptFormat;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Each field goes on its own line ending in "\n\r", and a null field prints as "null". A
		// body of "abc" appears as "body : [3 characters]".
		sb.append("Application : "+this.application+" \n\r");
		sb.append("RequestFormat : "+ this.requestFormat+"\n\r");
		sb.append("AcceptFormat : "+this.acceptFormat+" \n\r");
		sb.append("Method : "+this.method+" \n\r");
		sb.append("URL : "+this.url+" \n\r");
		sb.append("Locale : "+this.locale+" \n\r");
		sb.append("wTMUrl : "+this.wTMUri+" \n\r");
		sb.append("Session :"+this.session+" \n\r");
		// the body may carry credentials, so only its length is shown
		sb.append("body : "+(this.body == null ? null : "[" + this.body.length() + " characters]")+" \n\r");
		return sb.toString();
	}

}
