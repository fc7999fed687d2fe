package com.ibm.ecm.protocol.icn.util;

import javax.servlet.ServletContext;

/**
 * Holds the web application's servlet context for the requests that icn: connections run in
 * process (see {@link MockHttpServletRequest}).
 */
public class MockServletContext {

	private static volatile ServletContext servletContext;

	private MockServletContext() {
	}

	/**
	 * Keeps the servlet context for the in-process requests.
	 */
	public static void initialize(ServletContext context) {
		servletContext = context;
	}

	/**
	 * The servlet context given to initialize, or null before that.
	 */
	public static ServletContext getServletContext() {
		return servletContext;
	}
}
