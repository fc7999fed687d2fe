/*
 * Turns one workflow step element into JSON for the client: the element's identifiers, an optional
 * queue type label, a "criterias" list of read-only system field descriptors and, when enabled, a
 * security token. Callers hand in the element and the queue type through the setters and then call
 * toJSONObject, which builds each descriptor with getSystemFieldJSON. Any exception is logged and
 * the partly filled object is still returned.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWParameter;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkObject;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8TrackerElementMediator extends BaseMediator {

	// work object element
	private VWStepElement trackerElement = null;
	/**
	 * The default of -1 keeps queue_type out of the output, since only values above zero write
	 * that key.
	 */
	private int queueType = -1;
	private DesktopConfig desktopConfig = null;

	public P8TrackerElementMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Must be called before toJSONObject; if it is left null, the first access throws, and the
	 * caught exception leaves only the superclass fields.
	 */
	public void setTrackerElement (VWStepElement trackerElement) {
		this.trackerElement  = trackerElement;
	}
	public void setQueueType (int queueType) {
		this.queueType = queueType;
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

		// Failures anywhere below are caught at the end, so keys put before the failure stay and
		// the later ones are missing.
		try {

			jsonObject.put("Name", trackerElement.getSubject());
			jsonObject.put("queueName",trackerElement.getQueueName());
			
			if (queueType > 0) {
				// A positive value other than 1, 2 or 3 keeps this empty string, so queue_type is
				// still written, but as an empty string.
				String type = ""; 
				if (queueType == 1) {
					type = "processQueue";
				}
				else if (queueType == 2) {
					type = "userQueue";
				}
				else if (queueType == 3) {
					type = "systemQueue";
				}


				// content
				jsonObject.put("queue_type", type);
			}
			
			jsonObject.put("wobNum", trackerElement.getWorkObjectNumber());
			jsonObject.put("workclass_name", trackerElement.getWorkClassName());
			
			jsonObject.put("sheet_name", trackerElement.getCurrentMapName());
			jsonObject.put("step_name", trackerElement.getStepName());
		    // The whole criteria block below is built only when this call returns a non-null
		    // array.
		    VWParameter[] vwParameter = trackerElement.getParameters(767, 3);
			if (vwParameter != null){
				Date deadline = null;
				// 0 gives the "in process" text and fetches the real deadline, 1 gives "reminder
				// sent", and any other value gives "overdue".
				int overdue = trackerElement.getOverdue();
				String overdueStatus = null;

				// check whether item is overdue
				if (overdue == 0) {
					overdueStatus = messageResources.getMessage(locale, "process.overdue.inprocess");

					// get the element deadline
					VWWorkObject vwWorkObject = trackerElement.fetchWorkObject(false, false);
					deadline = vwWorkObject.getDeadline();
				}
				else if (overdue == 1) {
					overdueStatus = messageResources.getMessage(locale, "process.overdue.remindersent");
				}
				else  {
					overdueStatus = messageResources.getMessage(locale, "process.overdue.overdue");
				}

				// get deadline

				if (deadline != null) {
					JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_Deadline", DateUtil.getISODateString(deadline, true), "xs:timestamp"));
				}
				else  {
					// no deadline set for this item
					if(overdue == 2)
						JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_Deadline", overdueStatus, "xs:string"));
					else{
						String noDeadlineSetStr = messageResources.getMessage(locale, "process.overdue.noneset");
						JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_Deadline", noDeadlineSetStr, "xs:string")); 
					}
				}

				// F_Overdue always receives the status text chosen above, whichever branch ran.
				JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_Overdue", overdueStatus, "xs:string"));
				JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_Subject", trackerElement.getSubject(), "xs:string"));
				// F_StepReceived is left out entirely when the element has no received date.
				Date stepReceived= trackerElement.getDateReceived();
				if (stepReceived != null){
					JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_StepReceived", DateUtil.getISODateString(stepReceived, true), "xs:timestamp"));
				}

				JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_Originator", trackerElement.getOriginator(), "xs:string"));
                VWParticipant vwParticipant  = trackerElement.getOriginatorPx();
				// If the originator participant is null, the display name is left empty and the
				// remaining criterias and the security token are still added.
				JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_OriginatorDisplayName", vwParticipant != null ? vwParticipant.getDisplayName() : null, "xs:string"));
				JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_StepName", trackerElement.getStepName(), "xs:string"));
				JSONUtils.accumulate(jsonObject, "criterias", getSystemFieldJSON("F_Instructions", trackerElement.getStepDescription(), "xs:string"));
			}

			// The token is added only when secure service is enabled and generation returns a
			// non-null value.
			if (isSecureServiceEnabled(request)) {
				String securityToken = (new SecurityTokenManager()).generateToken(request, false);
				if (securityToken != null)
					jsonObject.put("security_token", securityToken);
			}
		}
		catch (Exception e) {
			Logger.logError(P8TrackerElementMediator.class, methodName, request, e);
		}

		// Runs whether or not an exception was caught, so the log shows exactly what is returned.
		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());

		return jsonObject;
	}

	@SuppressWarnings("unchecked")
	private JSONObject getSystemFieldJSON(String fieldName, String value, String dataType){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("readOnly", new Boolean(true));
		jsonObject.put("cardinality", "SINGLE");
		jsonObject.put("system", new Boolean(true));
		jsonObject.put("name", fieldName);
		jsonObject.put("dataType", dataType);
		jsonObject.put("required", new Boolean(false));
		jsonObject.put("hidden", new Boolean(false));
		jsonObject.put("label", fieldName);
		if (value == null) {
			value = "";
		}
		jsonObject.put("value", value);
		return jsonObject;
	}
}
