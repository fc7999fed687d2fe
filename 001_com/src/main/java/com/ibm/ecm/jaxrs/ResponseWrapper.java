package com.ibm.ecm.jaxrs;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response of the front controller. Its status (getStatus) is the one the action set, and
 * the output written so far can be pushed out without ending the response.
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

	public ResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Sends the buffered output to the client; the response stays open for more output.
	 */
	public void softCommit() throws IOException {
		getResponse().flushBuffer();
	}
}
