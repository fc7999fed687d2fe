/*
 * Reduces an object registration response to a syncInfo object in the base mediator's reply. That
 * object holds the subscription ID, last update ID, marker and registration IDs read from
 * content.repositoryobject. Callers set the response before calling toJSONObject; without one, the
 * base reply is returned unchanged.
 */
package com.ibm.ecm.mediator.sync;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class RegisterObjectMediator extends BaseMediator {

	static final long serialVersionUID = 1L;
	private JSONObject registerObjJson= null;
	
	public RegisterObjectMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)  
	{
		super(request, messageResources, locale);
	}

	public void setRegisterObjJson(JSONObject registerObjJson) {
		this.registerObjJson = registerObjJson;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		JSONObject jsonObject = super.toJSONObject();
		if(this.registerObjJson != null) {
			JSONObject contentJson = (JSONObject)registerObjJson.get("content");
			JSONObject reposObjJson = (JSONObject)contentJson.get("repositoryobject");
			
			// syncInfo is attached before it is filled. This works because the reply holds the
			// same object that the following puts modify.
			JSONObject syncInfo = new JSONObject();
			jsonObject.put("syncInfo", syncInfo);
			syncInfo.put("subscriptionId", reposObjJson.get("subscriptionId"));
			// Each field keeps its source key name, and a field missing from the response is put
			// as whatever get returns for it.
			syncInfo.put("lastUpdateId", reposObjJson.get("lastUpdateId"));
			syncInfo.put("marker", reposObjJson.get("marker"));
			syncInfo.put("registrationIds", reposObjJson.get("registrationIds"));
		}
		
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
}
