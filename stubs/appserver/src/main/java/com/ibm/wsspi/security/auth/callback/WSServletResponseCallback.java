// Stand-in for the application server's JAAS callback carrying the HTTP response (com.ibm.wsspi.security.auth.callback).
package com.ibm.wsspi.security.auth.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletResponse;

public class WSServletResponseCallback implements Callback {

	private final String prompt;
	private HttpServletResponse response;

	public WSServletResponseCallback(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	public HttpServletResponse getHttpServletResponse() {
		return response;
	}

	public void setHttpServletResponse(HttpServletResponse response) {
		this.response = response;
	}
}
