package com.ibm.ecm.extension;

import com.ibm.ecm.jaxrs.upload.DefaultHttpServletRequestWrapper;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to define request values.
 * 
 */
public class PluginRequestUtil {

	/**
	 * Set a parameter passed in the request, appending to any existing values.
	 * 
	 * @param request
	 * @param name
	 * @param value
	 */
	public static void setRequestParameter(HttpServletRequest request, String name, String value) {

		// defaulted to append values
		setRequestParameter(request, name, value, true);
	}

	/**
	 * Set a parameter passed in the request. Only applies to wrapped requests.
	 * 
	 * @param request
	 * @param name
	 * @param value
	 * @param append
	 *            Determine whether to append to existing values or not
	 */
	public static void setRequestParameter(HttpServletRequest request, String name, String value, boolean append) {

		// Only the wrapper type holds settable parameters. Any other request is left unchanged
		// without an error, so the caller cannot tell here whether the value was set.
		if (request instanceof DefaultHttpServletRequestWrapper) {
			DefaultHttpServletRequestWrapper req = (DefaultHttpServletRequestWrapper) request;
			req.setParameter(name, value, append);
		}
	}
}
