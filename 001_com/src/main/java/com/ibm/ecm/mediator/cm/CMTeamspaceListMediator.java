/*
 * Builds the JSON reply for a list of teamspaces. A caller passes the list in through the setter,
 * then toJSONObject starts from the base mediator's JSON and adds each teamspace's own toJSON
 * output as an array. If the setter is never called, the array comes out empty.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMTeamspaceListMediator extends BaseMediator {

	/**
	 * Stays null until setTeamspaces is called.
	 */
	private List<Teamspace> teamspaces;

	public void setTeamspaces(List<Teamspace> teamspaces) {
		this.teamspaces = teamspaces;
	}

	public CMTeamspaceListMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	@Override
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		JSONObject jsonObject = super.toJSONObject();
		
		JSONArray jsonTeamspaces = new JSONArray();
		// A null list still produces an empty array, so the "workspaces" key is always present.
		if (teamspaces != null) {
			Logger.logDebug(this, methodName, request, "teamspaces(): " + teamspaces.size());
			for (Teamspace teamspace : teamspaces) {
				JSONObject json = teamspace.toJSON();
				Logger.logDebug(this, methodName, request, "teamspace Name = " + teamspace.getName());
				Logger.logDebug(this, methodName, request, "teamspace:" + json);
				jsonTeamspaces.add(json);
			}
		}
		// Put replaces any value the base JSON already held under "workspaces".
		jsonObject.put("workspaces", jsonTeamspaces);
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
}
