/*
 * Turns two prepared lists of audit event maps into JSON rows: per-event counts under countsRows
 * and per-event details under detailRows, plus an optional hasEvents string. Each row copies fixed
 * keys from its map, and each detail's creation date is formatted for the request. When a list is
 * empty, its key still gets an empty array, so both keys are always present.
 */
package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class P8AuditHistoryMediator extends BaseMediator
{
	public P8AuditHistoryMediator(HttpServletRequest request, MessageResources messages, Locale locale)
	{
		super(request, messages, locale);
	}

	/**
	 * Both lists start empty, so toJSONObject works even if a save method is never called. A null
	 * passed to a save method would fail on size().
	 */
	Vector<HashMap<String, Object>> eventCountsList  = new Vector<HashMap<String, Object>>();

	Vector<HashMap<String, Object>> detailsList  = new Vector<HashMap<String, Object>>();

	String hasEvents = null;

	public void setHasEvents(String hasEvents) {
		this.hasEvents = hasEvents;
	}

	public void saveCountsList(Vector<HashMap<String, Object>> eventCountsList)
	{
		this.eventCountsList = eventCountsList;
	}

	public void saveDetailsList(Vector<HashMap<String, Object>> detailsList)
	{
		this.detailsList = detailsList;
	}

	public JSONObject toJSONObject()
	{
		JSONObject jsonObj = super.toJSONObject();

		if (eventCountsList.size() > 0)
		{
			for (int i=0; i<eventCountsList.size(); i++)
			{
				JSONObject countsRow = new JSONObject();
				HashMap<String, Object> countsMap = eventCountsList.get(i);
				countsRow.put("eventDisplayName", countsMap.get("eventDisplayName"));
				countsRow.put("eventSymbolicName", countsMap.get("eventSymbolicName"));
				countsRow.put("counts", countsMap.get("counts"));
				// Each row is added under the same key through JSONUtils.accumulate, in list
				// order.
				JSONUtils.accumulate(jsonObj, "countsRows", countsRow);
			}
		}
		else{
			JSONArray emptyCoutsRow = new JSONArray();
			jsonObj.put("countsRows", emptyCoutsRow);
		}

		if (detailsList.size() > 0)
		{
			writeDetails(jsonObj);
		}
		else{
			JSONArray emptyDetailRow = new JSONArray();
			jsonObj.put("detailRows", emptyDetailRow);
		}

		// add for hasEvents json
		if (hasEvents != null) {
			// The key is added only when a value was set and is absent otherwise.
			jsonObj.put("hasEvents", hasEvents);
		}

		return jsonObj;
	}

	@SuppressWarnings("unchecked")
	private void writeDetails(JSONObject jsonObject)
	{
		for (int i=0; i<detailsList.size(); i++)
		{
			JSONObject detailRow = new JSONObject();
			HashMap<String, Object> rowMap = detailsList.get(i);
			detailRow.put("eventDisplayName", rowMap.get("eventDisplayName"));
			detailRow.put("eventSymbolicName", rowMap.get("eventSymbolicName"));
			detailRow.put("eventStatus", rowMap.get("eventStatus"));
			detailRow.put("user", rowMap.get("user"));
			detailRow.put("eventId", rowMap.get("eventId"));
			// The map must hold a non-null Date under dateCreated, which is passed on as epoch
			// milliseconds to WCDateFormat.
			Date dateCreated = (Date)rowMap.get("dateCreated");
			detailRow.put("dateCreated", WCDateFormat.getDateString(request, dateCreated.getTime(), false));

			JSONUtils.accumulate(jsonObject, "detailRows", detailRow);
		}
	}
}
