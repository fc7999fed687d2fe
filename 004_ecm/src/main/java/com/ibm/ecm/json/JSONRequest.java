package com.ibm.ecm.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Represents a request from the UI or client
 * 
 */
public class JSONRequest extends JSONObject {

	/**
	 * Converts the servlet request to JSON data
	 * 
	 * @param request the servlet request
	 */
	public JSONRequest(HttpServletRequest request) {
		// A single-valued parameter becomes a plain string and a multi-valued one becomes a
		// JSONArray in request order. Readers of the same name must handle both shapes.
		Enumeration<String> parameterNames = request.getParameterNames();
		while(parameterNames.hasMoreElements()) {
			String parameterName = parameterNames.nextElement();
			String[] parameterValue = request.getParameterValues(parameterName);
			if(parameterValue == null) {
				put(parameterName, null);
			}
			else if(parameterValue.length == 1) {
				put(parameterName, parameterValue[0]);
			}
			else {
				JSONArray jsonParameterValue = new JSONArray();
				for (int i=0; i<parameterValue.length; i++) {
					jsonParameterValue.add(parameterValue[i]);
				}
				put(parameterName, jsonParameterValue);
			}
		}
	}
}
