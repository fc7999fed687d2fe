/*
 * Serializes like SocialDatum, but rewrites the version attribute with an explicit xs:string type.
 */
package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class DownloadRecord extends SocialDatum
{
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = super.toJSONObject();
		
		// adjust version attribute type
		JSONObject jsonAttributes = (JSONObject)jsonObject.get("attributes");
		JSONArray jsonAttributeInfo = new JSONArray();
		jsonAttributeInfo.add(getItemVersion());
		jsonAttributeInfo.add("xs:string");
		jsonAttributes.put("version", jsonAttributeInfo);
		
		return jsonObject;
	}
}
