/*
 * Returns the sync server notification URL by copying the string found directly under the
 * response's content key into the base mediator's reply as result. Callers set the response before
 * toJSONObject; without one, the base reply is returned unchanged.
 */
package com.ibm.ecm.mediator.sync;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class SyncServerNotifyURLMediator extends BaseMediator {

	static final long serialVersionUID = 1L;
	private JSONObject json;
	
	public SyncServerNotifyURLMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)  
	{
		super(request, messageResources, locale);
	}

	public void setResultJson(JSONObject json) {
		this.json = json;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		JSONObject jsonObject = super.toJSONObject();
		if(this.json != null) {
			// Here content is read as a plain string, not as a nested object as in the other sync
			// mediators.
			String urlString = (String)json.get("content");
			jsonObject.put("result", urlString);
		}
		
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
}
