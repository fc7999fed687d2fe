/*
 * Copies the configparams array from a sync configuration response's content object into the base
 * mediator's reply. Callers set the response through the setter before calling toJSONObject. With
 * no response set, the base reply is returned unchanged.
 */
package com.ibm.ecm.mediator.sync;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class GetSyncConfigurationParametersMediator extends BaseMediator {

	static final long serialVersionUID = 1L;
	/**
	 * Once set, this response must contain a content object, whose configparams entry is read as a
	 * JSON array.
	 */
	private JSONObject json;
	
	public GetSyncConfigurationParametersMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)  
	{
		super(request, messageResources, locale);
	}

	public void setSyncConfigurationParametersJson(JSONObject getSyncConfigurationParametersJson) {
		this.json = getSyncConfigurationParametersJson;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		JSONObject jsonObject = super.toJSONObject();
		// The array read from the response is put into the reply under the same configparams key.
		if(this.json != null) {
			JSONObject contentJson = (JSONObject)json.get("content");
			JSONArray configparamsJson = (JSONArray)contentJson.get("configparams");
			jsonObject.put("configparams", configparamsJson);
		}
		
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
	
}
