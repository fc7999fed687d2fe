/*
 * Passes the servlet request to JSONRequest's constructor and adds no behaviour of its own.
 */
package com.ibm.ecm.json;

import javax.servlet.http.HttpServletRequest;

public class JSONEditAttributesRequest extends JSONRequest {
	
	public JSONEditAttributesRequest(HttpServletRequest request) {
		super(request);
	}
}
