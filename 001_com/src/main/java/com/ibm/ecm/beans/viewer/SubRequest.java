package com.ibm.ecm.beans.viewer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A Wrapper to pass to a sub servlet. Layers on top of the one passed in from
 * IBM Content Manager to allow for overriding of specific method calls if
 * necessary.
 * 
 */
public class SubRequest extends HttpServletRequestWrapper {
	/**
	 * Every call currently passes through unchanged to the wrapped request.
	 */
	public SubRequest(final HttpServletRequest request) {
		super(request);
	}
}
