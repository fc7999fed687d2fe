/*
 * Builds the JSON description of one workflow work item's step for the client, as a "criterias"
 * array of field descriptors. The setters run first to supply the work package, action list,
 * responses, variable definitions and values, user names and document id. toJSONObject then adds
 * fixed process fields, node variables, responses, priority, custom actions, suspend/resume and
 * owner, each built by getFieldJSON, getListJSON, getCusActionFieldJSON or
 * getNodeVariableFieldJSON. handleActionList must run before any visibility check, because it
 * fills the action names and vector that checkActionContainedInList and the custom-action loop
 * read, and it clears the no-action-list flag. While no action list is set, action-dependent
 * fields stay visible and no custom actions are emitted.
 */
package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKTimestamp;
import com.ibm.mm.sdk.common.DKWorkFlowActionICM;
import com.ibm.mm.sdk.common.DKWorkFlowActionListICM;
import com.ibm.mm.sdk.common.DKWorkNodeContainerDefICM;
import com.ibm.mm.sdk.common.DKWorkNodeICM;
import com.ibm.mm.sdk.common.DKWorkPackageICM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMGetStepParametersMediator extends BaseMediator {

	private DKWorkPackageICM workPackage = null;

	private DKWorkNodeICM workNode = null;

	private DKWorkFlowActionListICM actionList = null;

	/**
	 * Stays true until handleActionList sees a non-null action list; while true the action list is
	 * ignored for the priority and owner visibility flags, only the package's suspend state sets
	 * the suspend/resume visibility, and no custom-action descriptors are produced.
	 */
	private boolean noActionListDefiend = true;

	private Vector<DKWorkFlowActionICM> actionVector = null;

	/**
	 * Names read from the action list; null when no list was set or reading it failed, in which
	 * case checkActionContainedInList returns false for every name.
	 */
	private String[] actionNames = null;

	private ArrayList<String> responseList = null;

	private ArrayList<DKWorkNodeContainerDefICM> variablesList = null;

	private String[] userNames = null;

	/**
	 * Keyed by variable name; a non-null entry overrides the value from the variable definition,
	 * but only when the definition itself has a non-null value.
	 */
	private HashMap variableValueMap = null;

	private String itemdocId = null;

	@SuppressWarnings("unused")
	public void setItemdocId(String docId) {
		this.itemdocId = docId;
	}

	@SuppressWarnings("unused")
	public void setWorkPackage(DKWorkPackageICM workPackage) {
		this.workPackage = workPackage;
	}

	@SuppressWarnings("unused")
	public void setWorkNode(DKWorkNodeICM workNode) {
		this.workNode = workNode;
	}

	@SuppressWarnings("unused")
	public void setActionList(DKWorkFlowActionListICM actionList) {
		this.actionList = actionList;
	}

	@SuppressWarnings("unused")
	public void setResponseList(ArrayList<String> responseList) {
		this.responseList = responseList;
	}

	@SuppressWarnings("unused")
	public void setVaribalesList(ArrayList<DKWorkNodeContainerDefICM> variablesList) {
		this.variablesList = variablesList;
	}

	@SuppressWarnings("unused")
	public void setUserNames(String[] userNames) {
		this.userNames = userNames;
	}

	@SuppressWarnings("unchecked")
	public void setVariableValueMap(HashMap map) {
		this.variableValueMap = map;
	}

	protected CMGetStepParametersMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	public CMGetStepParametersMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	@Override
	@SuppressWarnings({ "unchecked" })
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";
		// When no work package is set, the base JSON is returned with no criterias added, only a
		// debug log line.
		JSONObject jsonObject = super.toJSONObject();
		if (workPackage != null) {
			jsonObject.put("process_name", workPackage.getProcessName());
			jsonObject.put("processStep", workPackage.getWorkNodeName());
			// Must precede the first checkActionContainedInList call below, since it sets
			// actionNames, actionVector and noActionListDefiend.
			handleActionList();
			jsonObject = getNodeVariableFieldJSON(jsonObject);
			// Add process info
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("process_name", "desktop.workList.view.workflow", workPackage.getProcessName(), 
							"xs:string", true, true, false, false));
			// Add step info
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("processStep", "desktop.workList.view.step", workPackage.getWorkNodeName(), 
							"xs:string", true, true, false, false));
			// Add suspend state
			String suspendvalue = messageResources.getMessage(locale, "desktop.workList.view.active");
			// Any nonzero suspend state counts as suspended, not only one specific code.
			if (workPackage.getSuspendState() != 0) {
				suspendvalue = messageResources.getMessage(locale, "desktop.workList.view.suspended");
			}
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("processSuspendState", "desktop.workList.view.status", suspendvalue, 
							"xs:string", true, true, false, false));
			// Notify time
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("processNotifyDate", "desktop.workList.view.notified", 
							getTimeValue(workPackage.getNotifyTime()), "xs:timestamp", true, true, false, false));
			// last moved date
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("processLastMovedDate", "desktop.workList.view.lastmoveddate", 
							getTimeValue(workPackage.getTimeLastMoved()), "xs:timestamp", true, true, false, false));
			// last moved by
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("processLastMovedBy", "desktop.workList.view.lastmovedby", 
							workPackage.getUserLastMoved(), "xs:string", true, true, false, false));
			// resume date
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("processResumeDate", "desktop.workList.view.resume", 
							getTimeValue(workPackage.getResumeTime()), "xs:timestamp", true, true, false, false));
			// notify state
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("process_notifystate", null, workPackage.getNotifyState(), 
							"xs:integer", true, true, false, false));
			// Add Responses
			if (responseList != null && responseList.size() > 0) {
				// Responses go out as a LIST field whose validValues are the response strings,
				// with an empty value so none is preselected.
				JSONObject responseJson = new JSONObject();
				responseJson.put("readOnly", new Boolean(false));
				responseJson.put("cardinality", "LIST");
				responseJson.put("system", new Boolean(true));
				responseJson.put("name", "F_Responses");
				responseJson.put("dataType", "xs:string");
				responseJson.put("required", new Boolean(false));
				responseJson.put("hidden", new Boolean(false));
				responseJson.put("label", "F_Responses");
				responseJson.put("value", "");
				putValueArrayInJSONObject(responseJson, "validValues", responseList.toArray());
				JSONUtils.accumulate(jsonObject, "criterias", responseJson);
			}
			// Example: a defined list containing "CMclient_Change Owner" but not "CMclient_Change
			// Priority" gives hiddenChangepriority true and hiddenChangeowner false; with no list
			// both stay false.
			boolean hiddenChangepriority = (noActionListDefiend ? false : !checkActionContainedInList("CMclient_Change Priority"));
			boolean hiddenChangeowner = (noActionListDefiend ? false : !checkActionContainedInList("CMclient_Change Owner"));
			// add priority info
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("process_priority", "desktop.workList.view.priority", workPackage.getPriority(), 
							"xs:integer", false, false, true, hiddenChangepriority));
			// Suspend and Resume actions
			boolean hiddenSuspend = false;
			boolean hiddenResume = false;
			boolean canSuspend = true;
			boolean canResume = false;
			// The two flag pairs mirror each other: a suspended item shows Resume and can resume,
			// an active one shows Suspend and can suspend; the can-flags are later sent as the
			// strings "true" or "false".
			if (workPackage.getSuspendState() != 0) {
				hiddenSuspend = true;
				hiddenResume = false;
				canSuspend = false;
				canResume = true;
			} else {
				hiddenSuspend = false;
				hiddenResume = true;
				canSuspend = true;
				canResume = false;
			}
			// The action list can only hide Suspend or Resume further, never reveal one: an active
			// item whose list lacks "CMclient_Suspend" ends with both actions hidden.
			if (!noActionListDefiend) {
				if (!checkActionContainedInList("CMclient_Suspend")) {
					hiddenSuspend = true;
				}
				if (!checkActionContainedInList("CMclient_Resume")) {
					hiddenResume = true;
				}
				// Retrieve custom Actions
				for (int i = 0; i < actionVector.size(); i++) {
					// Only non-predefined actions become custom-action fields; the user exit URL
					// is looked up as a plugin action id, and the user exit class name becomes the
					// field value.
					if (!actionVector.get(i).isPredefined()) {
						String name = actionVector.get(i).getName();
						String acdisplayName = actionVector.get(i).getPrompt();

						PluginAction pluginAction = null;
						String pluginActionId = actionVector.get(i).getWFUserExitURL();
						if (pluginActionId != null) {
							Logger.logDebug(CMGetStepParametersMediator.class, methodName, request,
									"Retrieving plugin action with ID="+pluginActionId);
							// The plugin action map is fetched again for each custom action that
							// has a user exit URL; a missing id only logs and the field is still
							// emitted without plugin info.
							Map<String, PluginAction> pluginActions = PluginUtil.getPluginActions(request);
							pluginAction = pluginActions.get(pluginActionId);
							if (pluginAction == null)
								Logger.logDebug(CMGetStepParametersMediator.class, methodName, request,
										"Unable to find a plugin action definition with ID="+pluginActionId);
						}
						String value = actionVector.get(i).getWFUserExitClassName();
						JSONUtils.accumulate(jsonObject, "criterias",
								getCusActionFieldJSON(name, acdisplayName, value, pluginAction));
					}
				}
			}
			// add suspend and resume actions
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("suspend", "action.SuspendWF.label", canSuspend+"", 
							"xs:string", true, true, false, hiddenSuspend));
			JSONUtils.accumulate(jsonObject, "criterias",
					getFieldJSON("resume", "action.ResumeWF.label", canResume+"", 
							"xs:string", true, true, false, hiddenResume));
			// add owner info
			JSONUtils.accumulate(jsonObject, "criterias",
					getListJSON("process_owner", "desktop.workList.view.owner", 
							workPackage.getOwner(), userNames, "xs:string", 
							true, false, false, false, hiddenChangeowner, true));
			// The owner field added just above is a single-choice list built from userNames, with
			// the current owner added if absent. can_showproperty is false only when an action
			// list exists, there are no node variables and both priority and owner are hidden.
			if (!noActionListDefiend && variablesList.size() == 0 &&
					hiddenChangepriority && hiddenChangeowner) {
				jsonObject.put("can_showproperty", new Boolean(false));
			} else {
				jsonObject.put("can_showproperty", new Boolean(true));
			}
			jsonObject.put("docId", itemdocId);
		} else {
			Logger.logDebug(this, methodName, request, "The workpackage object is null, it may have already been processed.");
		}
		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
		return jsonObject;
	}

	/**
	 * The flag is cleared before the try, so if reading the list throws, actionVector stays an
	 * empty vector and actionNames stays null; every check then fails and priority, owner, suspend
	 * and resume are all hidden.
	 */
	private void handleActionList() {
		if (actionList != null) {
			noActionListDefiend = false;
			actionVector = new Vector<DKWorkFlowActionICM>();
			try {
				String[] names = actionList.listWorkFlowActionNames();
				actionNames = new String[names.length];
				actionNames = names;
				actionVector = actionList.getActions();
			} catch (DKException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the names read by handleActionList.
	 */
	private boolean checkActionContainedInList(String actionname) {
		if (actionNames != null) {
			for (int i = 0; i < actionNames.length; i++) {
				if (actionname.equals(actionNames[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	private JSONObject getResponseListJSON(String response) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("response", response);
		return jsonObject;
	}

	/**
	 * Builds a SINGLE-cardinality descriptor; the label comes from the message resources when a
	 * key is given, otherwise the field name itself is used, as for process_notifystate. A null
	 * value is sent as "".
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getFieldJSON(String name, String labelKey, Object value, 
			String dataType, boolean readOnly, boolean system, 
			boolean required, boolean hidden) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("readOnly", new Boolean(readOnly));
		jsonObject.put("cardinality", "SINGLE");
		jsonObject.put("system", new Boolean(system));
		jsonObject.put("name", name);
		jsonObject.put("dataType", dataType);
		jsonObject.put("required", new Boolean(required));
		jsonObject.put("hidden", new Boolean(hidden));
		String label = null;
		if (labelKey != null) {
			label = messageResources.getMessage(locale, labelKey);
		} else {
			label = name;
		}
		jsonObject.put("label", label);
		if (value == null) {
			value = "";
		}
		jsonObject.put("value", value);
		return jsonObject;		
	}

	/**
	 * Custom-action descriptors are always editable, visible, system, xs:string fields whose label
	 * is the action prompt; they carry a "customaction" marker and, when a plugin action was
	 * found, a nested pluginAction object.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getCusActionFieldJSON(String name, String displayName, 
			String value, PluginAction pluginAction) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("readOnly", new Boolean(false));
		jsonObject.put("cardinality", "SINGLE");
		jsonObject.put("system", new Boolean(true));
		jsonObject.put("name", name);
		jsonObject.put("dataType", "xs:string");
		jsonObject.put("required", new Boolean(false));
		jsonObject.put("hidden", new Boolean(false));
		jsonObject.put("label", displayName);
		// value
		if (value == null) {
			value = "";
		}
		jsonObject.put("value", value);
		//Plugin action info
		if (pluginAction != null) {
			JSONObject jsonAction = new JSONObject();
			// The icon is addressed through the plugin.do getResource action using the plugin
			// action id and its icon name; label and additional configuration use the request's
			// locale, not the locale field.
			jsonAction.put("icon", "plugin.do?plugin=" + pluginAction.getId() + "&action=getResource&resource="+pluginAction.getIcon() );
			jsonAction.put("label", pluginAction.getName(request.getLocale()));
			jsonAction.put("id", pluginAction.getId());
			jsonAction.put("action", pluginAction.getActionFunction());
			jsonAction.put("multiDoc", pluginAction.isMultiDoc());
			jsonAction.put("global", pluginAction.isGlobal());
			jsonAction.put("privilegeName", pluginAction.getPrivilege());
			jsonAction.put("serverTypes", pluginAction.getServerTypes());
			jsonAction.put("actionModelClass", pluginAction.getActionModelClass());
			jsonAction.put("pluginId", pluginAction.getPluginId());
			jsonAction.put("additionalConfiguration", pluginAction.getAdditionalConfiguration(request.getLocale()).toString());
			jsonObject.put("pluginAction", jsonAction);
		}

		jsonObject.put("customaction", new Boolean(true));
		return jsonObject;		
	}

	/**
	 * Builds either a single-choice field (choiceList true) or a LIST field with validValues; with
	 * addValueToList the current value is merged into the allowed values first.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getListJSON(String name, String labelKey, Object defaultValue, Object[] listValues, 
			String dataType, boolean choiceList, boolean readOnly, boolean system, 
			boolean required, boolean hidden, boolean addValueToList) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("readOnly", new Boolean(readOnly));
		jsonObject.put("system", new Boolean(system));
		jsonObject.put("name", name);
		jsonObject.put("dataType", dataType);
		jsonObject.put("required", new Boolean(required));
		jsonObject.put("hidden", new Boolean(hidden));
		// label
		String label = null;
		if (labelKey != null) {
			label = messageResources.getMessage(locale, labelKey);
		} else {
			label = name;
		}
		jsonObject.put("label", label);
		// value
		Object value = defaultValue;
		// A null default becomes "", so the merge below then checks "" against the list.
		if (defaultValue == null) {
			value = "";
		}
		jsonObject.put("value", value);
		
		// is the default provided value in the valid value list?
		if (addValueToList && ( value != null ) ) {
			// The list is re-sorted only when the value had to be added; otherwise its given order
			// is kept.
			boolean foundValue = false;
			for ( int index = 0; index < listValues.length; index++ ) {
				if ( value.equals(listValues[index]) ) {
					foundValue = true;
					break;
				}
			}
			// remote value is not in the valid values list
			if ( !foundValue ) {
				// So, we must add it to the list
				ArrayList<String> result = new ArrayList<String>(Arrays.asList(((String[]) listValues)));
				// Example: listValues {"bob","carol"} with value "alice" becomes
				// {"alice","bob","carol"}. The cast requires listValues to be a String array.
				result.add((String) value);
				Collections.sort(result);
				listValues = result.toArray();
			}
		}		
		
		if (choiceList) {
			jsonObject.put("cardinality", "SINGLE");
			JSONObject choiceListJSON = getChoiceListJSON(listValues);
			// getChoiceListJSON never returns null, so the choice list, operator and dependency
			// flag are always set on this path.
			if (choiceListJSON != null) {
				jsonObject.put("choiceList", choiceListJSON);
				JSONUtils.put(jsonObject, "hasDependentAttributes", false);
				jsonObject.put("defaultOperator", "EQUAL");
			}
		} else {
			jsonObject.put("cardinality", "LIST");
			// value contraints
			putValueArrayInJSONObject(jsonObject, "validValues", listValues);
		}
		return jsonObject;		
	}

	/**
	 * Each value becomes a choice marked valid with the raw value and no per-choice display name;
	 * the list itself gets an empty displayName.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getChoiceListJSON(Object[] valueArray) {
		JSONObject jsonObject = new JSONObject();
		JSONArray choices = new JSONArray();
		for (int iArrayItem = 0; iArrayItem < valueArray.length; iArrayItem++) {
			JSONObject choice = new JSONObject();
			choice.put("valid",true);
			choice.put("value",valueArray[iArrayItem]);
			choices.add(choice);
		}
		jsonObject.put("choices", choices);
		jsonObject.put("displayName", "");
		jsonObject.put("valid",true);
		return jsonObject;
	}

	/**
	 * Each variable definition becomes a SINGLE, non-system field appended to "criterias";
	 * maxEntry is set only for a positive length, hidden is the inverse of showToUser, and a null
	 * or empty prompt falls back to the variable name as label.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getNodeVariableFieldJSON(JSONObject data) {
		if (variablesList != null && variablesList.size() > 0) {
			for (int i = 0; i < variablesList.size(); i++) {
				JSONObject jsonObject = new JSONObject();
				DKWorkNodeContainerDefICM variable = variablesList.get(i);
				jsonObject.put("readOnly", new Boolean(variable.getReadOnly()));
				jsonObject.put("cardinality", "SINGLE");
				jsonObject.put("system", new Boolean(false));
				if (variable.getVariableLength() > 0) {
					jsonObject.put("maxEntry", new Integer(variable.getVariableLength()));
				}
				jsonObject.put("name", variable.getVariableName());
				jsonObject.put("dataType", getVariableDataType(variable));
				jsonObject.put("required", new Boolean(variable.getRequired()));
				jsonObject.put("hidden", new Boolean(!variable.getShowToUser()));
				// label
				if (variable.getVariablePrompt() == null || variable.getVariablePrompt().equals("")) {
					jsonObject.put("label", variable.getVariableName());
				} else {
					jsonObject.put("label", variable.getVariablePrompt());
				}
				// value
				if (variable.getVariableValue() == null) {
					// A definition with a null value always yields "", even if variableValueMap
					// has an entry for that name; otherwise a non-null map entry wins over the
					// definition's value.
					jsonObject.put("value", "");
				} else if (variableValueMap != null && variableValueMap.get(variable.getVariableName()) != null) {
					jsonObject.put("value", variableValueMap.get(variable.getVariableName()));
				} else {
					jsonObject.put("value", variable.getVariableValue());
				}
				// Return the attribute definition in JSON
				JSONUtils.accumulate(data,"criterias",jsonObject);
			}
		}
		return data;
	}
	
	private String getTimeValue(DKTimestamp timeStamp) {
		String timeValue = null;
		// A null timestamp yields "" rather than a date string.
		if (timeStamp != null) {
			timeValue = DateUtil.getISODateString(timeStamp, true);
		} else {
			timeValue = "";
		}
		return timeValue;
	}

	// Variable types: 0 = string, 1 = integer, 2 = timestamp
	private String getVariableDataType(DKWorkNodeContainerDefICM variable) {
		if (variable.getVariableType() == 0) {
			return "xs:string";
		} else if (variable.getVariableType() == 1) {
			return "xs:integer";
		} else if (variable.getVariableType() == 2) {
			return "xs:timestamp";
		}
		// Any other type code is also reported as xs:string.
		return "xs:string";
	}
}
