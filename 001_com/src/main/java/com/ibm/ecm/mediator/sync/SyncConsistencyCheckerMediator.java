/*
 * Reports the states of a sync consistency check by copying content.states from the response into
 * the base mediator's reply. Before copying, it turns the millisecond timestamps in start_time,
 * stop_time and scheduled_time into ISO date strings. Callers set the response before
 * toJSONObject; without one, the base reply is returned unchanged.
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

public class SyncConsistencyCheckerMediator extends BaseMediator {

	static final long serialVersionUID = 1L;

	private JSONObject json;
	
	public SyncConsistencyCheckerMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)  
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
		if(this.json != null) {
			JSONObject contentJson = (JSONObject)json.get("content");
			// The states object is edited in place, so the caller's response object also holds the
			// date strings afterward.
			JSONObject configparamsJson = (JSONObject)contentJson.get("states");
			
			// Each time value is converted only when present, and an absent key stays absent. A
			// value of 0, for instance, becomes a Date at the epoch before DateUtil formats it.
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
