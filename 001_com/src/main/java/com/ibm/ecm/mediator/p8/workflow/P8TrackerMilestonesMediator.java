/*
 * Converts an array of milestone elements into JSON items holding name, message, level and, when
 * reached, an ISO timestamp, and puts them under datastore.milestones. An optional name and, when
 * secure service is enabled, a security token are added at the top level. A null array still
 * yields an empty milestones list.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWMilestoneElement;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8TrackerMilestonesMediator extends BaseMediator {
	
	private VWMilestoneElement[] workflowMilestones = null;
	private String name = null;

	public P8TrackerMilestonesMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	public void setWorkflowMilestones(VWMilestoneElement[] workflowMilestones) {
		this.workflowMilestones = workflowMilestones;
	}

	public void setName(String name) {
		this.name = name;
	}

	/*
	 * @return JSONAware object
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject () {
		String methodName = "toJSONObject";

		// start with the super object
		JSONObject jsonObject = super.toJSONObject();

		try {
			// data store
			JSONObject jsonDataStore = new JSONObject();
			JSONArray jsonItems = new JSONArray();

			// With no array set, the loop is skipped and an empty milestones array is still
			// attached.
			if (workflowMilestones != null) {
				for (int i = 0; i < workflowMilestones.length; i++) {
					JSONObject jsonItem = new JSONObject();

					VWMilestoneElement workflowMilestone = workflowMilestones[i];

					jsonItem.put("milestone", workflowMilestone.getName());
					jsonItem.put("message", workflowMilestone.getMessage());
					jsonItem.put("level", workflowMilestone.getLevel());

					// add reached date (may be null)
					Date date = workflowMilestone.getTimestamp();
					// Unreached milestones have no timestamp, so their items carry no reached key.
					if (date != null) {
						jsonItem.put("reached", DateUtil.getISODateString(date, true));
					}

					jsonItems.add(jsonItem);
				}
			}

			// add to json object
			jsonDataStore.put("milestones", jsonItems);
			jsonObject.put("datastore", jsonDataStore);

			// The name key is written only after a non-null name was set.
			if (name != null) {
				jsonObject.put("name", name);
			}

			if (isSecureServiceEnabled(request)) {
				String securityToken = (new SecurityTokenManager()).generateToken(request, false);
				if (securityToken != null)
					jsonObject.put("security_token", securityToken);
			}
		}
		catch (Exception e) {
			// The datastore is attached only after the loop, so an error while reading milestones
			// leaves the response without it.
			Logger.logError(this, methodName, request, e);
		}

		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());

		return jsonObject;
	}
}
