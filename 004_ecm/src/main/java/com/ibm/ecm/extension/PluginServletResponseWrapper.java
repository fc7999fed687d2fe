/*
 * A plain HttpServletResponseWrapper subclass that adds nothing, so every call goes to the wrapped
 * response.
 */
package com.ibm.ecm.extension;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class PluginServletResponseWrapper extends HttpServletResponseWrapper {
	
	public PluginServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}

}
