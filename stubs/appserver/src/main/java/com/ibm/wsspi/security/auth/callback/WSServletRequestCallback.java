// Stand-in for the application server's JAAS callback carrying the HTTP request (com.ibm.wsspi.security.auth.callback).
package com.ibm.wsspi.security.auth.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

public class WSServletRequestCallback implements Callback {

	private final String prompt;
	private HttpServletRequest request;

	public WSServletRequestCallback(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
	}
}
