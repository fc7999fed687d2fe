/*
 * Passes the configparams object from a sync configuration update response's content into the base
 * mediator's reply. Unlike the get mediator, it reads configparams as a JSON object, not an array.
 * Callers set the response before toJSONObject; with none, the base reply is returned unchanged.
 */
package com.ibm.ecm.mediator.sync;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class SetSyncConfigurationParametersMediator extends BaseMediator {

	static final long serialVersionUID = 1L;
	private JSONObject json;
	
	public SetSyncConfigurationParametersMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)  
	{
		super(request, messageResources, locale);
	}

	public void setSyncConfigurationParametersJson(JSONObject json) {
		this.json = json;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		JSONObject jsonObject = super.toJSONObject();
		// Once a response is set, it must contain a content object, because content is read from
		// it without a check.
		if(this.json != null) {
			JSONObject contentJson = (JSONObject)json.get("content");
			JSONObject configparamsJson = (JSONObject)contentJson.get("configparams");
			jsonObject.put("configparams", configparamsJson);
		}
		
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
}
