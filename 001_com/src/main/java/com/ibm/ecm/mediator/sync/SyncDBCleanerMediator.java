/*
 * Reports the states of a sync database cleaner run: toJSONObject copies content.states from the
 * response set through setSyncDBCleanerJson into the base mediator's reply. Before copying, it
 * replaces the start_time, stop_time and scheduled_time values, read as Long milliseconds, with
 * ISO date strings from DateUtil. Without a response, the base reply is returned unchanged.
 */
package com.ibm.ecm.mediator.sync;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.json.java.JSONObject;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class SyncDBCleanerMediator extends BaseMediator {

	static final long serialVersionUID = 1L;
	private JSONObject json;
		
	public SyncDBCleanerMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	
	public void setSyncDBCleanerJson(JSONObject json) {
		this.json = json;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		JSONObject jsonObject = super.toJSONObject();
		if(this.json != null) {
			JSONObject contentJson = (JSONObject)json.get("content");
			// The rewrites happen on the response's own states object, which is then put into the
			// reply, so both refer to the same converted object.
			JSONObject configparamsJson = (JSONObject)contentJson.get("states");
			
			// Missing times are skipped. A present value such as 1000 becomes new Date(1000), one
			// second after the epoch, before formatting.
			Long startTime = (Long)configparamsJson.get("start_time");
			if(startTime != null) {
				configparamsJson.put("start_time", DateUtil.getISODateString(new Date(startTime.longValue()), true));
			}
			Long stopTime = (Long)configparamsJson.get("stop_time");
			if(stopTime != null) {
				configparamsJson.put("stop_time", DateUtil.getISODateString(new Date(stopTime.longValue()), true));
			}
			Long scheduledTime = (Long)configparamsJson.get("scheduled_time");
			if(scheduledTime != null) {
				configparamsJson.put("scheduled_time", DateUtil.getISODateString(new Date(scheduledTime.longValue()), true));
			}
			
			jsonObject.put("states", configparamsJson);
		}
		
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
}
