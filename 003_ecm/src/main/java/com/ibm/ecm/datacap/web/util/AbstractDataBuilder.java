/*
 * Declares a builder contract that turns a response string into a JSON object and a JSON object
 * into XML.
 */
package com.ibm.ecm.datacap.web.util;

import com.ibm.json.java.JSONObject;

public interface AbstractDataBuilder {
	JSONObject buildPayLoad(String response) throws Exception;
	
	String buildXML(JSONObject inputObj)throws Exception;
}
