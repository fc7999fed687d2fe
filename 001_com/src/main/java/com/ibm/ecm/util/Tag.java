/*
 * Tag adds one string value to the social datum it extends, and merges that value into the
 * superclass's JSON and string forms.
 */
package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class Tag extends SocialDatum
{
	private String tagValue;
	
	public String getTagValue()
	{
		return tagValue;
	}

	public void setTagValue(String tagValue)
	{
		this.tagValue = tagValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jsonAttributes = new JSONObject();
		JSONArray jsonAttributeInfo = new JSONArray();
		// Each attribute is a two-element array holding the value and then its type name, here
		// [tagValue, "xs:string"].
		jsonAttributeInfo.add(getTagValue());
		jsonAttributeInfo.add( "xs:string" );
		jsonAttributes.put("tagValue", jsonAttributeInfo);

		JSONObject jsonObject = super.toJSONObject();
		JSONObject superAttributes = (JSONObject) jsonObject.get( "attributes" );
		// This merges into the superclass's existing attributes object, so it needs
		// super.toJSONObject() to return an "attributes" entry, and a same-named key there would
		// be replaced.
		superAttributes.putAll(jsonAttributes);
		
		return jsonObject;
	}


	@Override
	public String toString()
	{
		String result = super.toString();
		result += ", tagValue = " + tagValue;
		return result;
	}
}
