/*
 * Turns a JSON description of a task's process map into edits on a workflow definition, creating,
 * updating and deleting its attachment fields, workgroup fields, steps and routes. createWorkflow
 * and updateWorkflow run the same sequence: attachments, then workgroups, then steps, then routes.
 * Routes must come last because nodes the client marked with negative ids receive real step ids
 * during step processing, and those pairs are recorded in the shared updates array that route
 * creation reads. Each phase also deletes existing definitions of its kind that the JSON no longer
 * names. The definition and its main map come from the two-argument constructor.
 */
package com.ibm.casemgmt.api.tasks.flows;

import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWCompoundStepDefinition;
import filenet.vw.api.VWException;
import filenet.vw.api.VWFieldDefinition;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWMapNode;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWRouteDefinition;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonToVWDefinition {

	/**
	 * The definition being edited in place; createWorkflow returns this same object rather than a
	 * copy.
	 */
	private VWWorkflowDefinition wfDef;
	/**
	 * Main map fetched once in the constructor; every step lookup, creation and deletion goes
	 * through it.
	 */
	private VWMapDefinition mapDef;
	/**
	 * Set from map.userCreated; while false, "step" nodes with id 0 are skipped. It is not reset
	 * per call, so a missing key keeps the previous call's value.
	 */
	private boolean isUserCreatedTask = false; 
	/**
	 * Rebuilt on every create or update call; each entry pairs the client's negative id (under
	 * Constants.ACM_FE_ORIGID) with the real step id under "id", both as strings.
	 */
	public JSONArray updates;
	/**
	 * Passed unchanged to WorkItemParameter.updateParameter for every step node that carries
	 * parameters.
	 */
	private Set<String> caseProperties;
	/**
	 * Leaves wfDef and mapDef null, so the create and update methods need an instance built with
	 * the other constructor.
	 */
	public JsonToVWDefinition() {
		super();
	}
	/**
	 * The definition is renamed to taskName right away, before any JSON is applied.
	 */
	public JsonToVWDefinition(VWWorkflowDefinition wf, String taskName) throws VWException {
		super();
		this.wfDef = wf;
		this.mapDef = wfDef.getMainMap();
		this.wfDef.setName(taskName);
	}

	private static final Log log = LogFactory.getLog("com.ibm.casemgmt.api");

	/**
	 * The nodes and routes arrays and the workflow object with its attachments and workgroups
	 * arrays must be present, as they are dereferenced without null checks.
	 */
	public VWWorkflowDefinition createWorkflow(JSONObject mapJson, Set<String> caseProperties) throws VWException, JSONException{
		//nodes , workflow, routes
		updates = new JSONArray();
		this.caseProperties = caseProperties;
		// The description is only overwritten when the JSON supplies one; an absent key keeps the
		// current description.
		if(mapJson.get(Constants.ACM_FE_DESCRIPTION) != null){
			this.wfDef.setDescription((String) mapJson.get(Constants.ACM_FE_DESCRIPTION));
		}
		//check if user created task, else ignore PE steps if not set up
		JSONObject map = (JSONObject) mapJson.get(Constants.ACM_FE_MAP);
		if(map != null && map.containsKey("userCreated")){
			isUserCreatedTask = Boolean.parseBoolean(map.get("userCreated").toString());
		}
		//process nodes
		JSONArray nodes = (JSONArray) mapJson.get(Constants.ACM_FE_NODES);
		//process workflow
		JSONObject workflowJson = (JSONObject) mapJson.get(Constants.ACM_FE_WORKFLOW);
		JSONArray attachments = (JSONArray) workflowJson.get("attachments");
		JSONArray workgroups = (JSONArray) workflowJson.get("workgroups");
		//create attachment elements
		this.createAttachments(attachments);
		//create workgroup
		this.createWorkgroups(workgroups);
		//create node
		this.createUpdateSteps(nodes);
		//create routes 
		JSONArray routes = (JSONArray) mapJson.get(Constants.ACM_FE_ROUTES);
		// Each route may name negative client ids, which resolve only through the updates entries
		// filled by createUpdateSteps just before.
		for(int i=0; i<routes.size();i++){
			this.createUpdateRoute((JSONObject) routes.get(i));
		}
		
		return this.wfDef;
	}

	/**
	 * Walks the nodes, creating steps for negative ids and fetching existing ones otherwise,
	 * applies each node's data, and collects the resulting ids. Afterwards any VWStepDefinition in
	 * the map whose id was not collected is deleted.
	 */
	private void createUpdateSteps(JSONArray nodes) throws VWException, JSONException {
		CaseMgmtLogger.trace(log, "<< Enter createStep");
		VWStepDefinition step = null;
		VWCompoundStepDefinition step_compound = null;
		// Keep list for the deletion pass; it holds real step ids, never the client's negative
		// ones.
		ArrayList<Integer> stepList = new ArrayList<Integer>(nodes.size());

		for(int i = 0; i < nodes.size(); i++){
			JSONObject node = (JSONObject) nodes.get(i);
			JSONObject general = (JSONObject) node.get(Constants.ACM_FE_STEP_GENERAL);
			String stepType = (String) general.get("type");
			JSONObject idJson = (JSONObject) general.get("id");
			// The id is parsed from its string form, so both numeric and string JSON values are
			// accepted.
			int id = Integer.parseInt(idJson.get(Constants.ACM_FE_VALUE).toString());			
			// A negative id marks a node that exists only on the client and must be created.
			boolean isGenerated = (id < 0)? true: false;
			try {

				if (stepType.equals("compoundStep")){
					if (isGenerated){
						step_compound = mapDef.createCompoundStep((String) general.get("title"));
						JSONObject updObj = new JSONObject();
						// Records the id translation, e.g. client id -2 with new step id 7 adds an
						// entry of "-2" and "7".
						updObj.put(Constants.ACM_FE_ORIGID, Integer.toString(id));
						updObj.put("id", Integer.toString(step_compound.getStepId()));
						updates.add(updObj);
						// Swapping in the real id keeps the newly created compound step in
						// stepList so the deletion pass leaves it alone.
						id = step_compound.getStepId();
					} else {
						step_compound = (VWCompoundStepDefinition) mapDef.getStep(id);
					}
					updateCompoundStep(step_compound, node);
				} else if (stepType.equals("step")){
					// The continue also bypasses stepList.add, so step 0 is then absent from the
					// keep list used by the deletion pass.
					if (id == 0 && !isUserCreatedTask){
						// ignore PE steps if its not set up
						continue;
					}
					if (isGenerated){
						step = mapDef.createStep((String) general.get("title"));
						JSONObject updObj = new JSONObject();
						updObj.put(Constants.ACM_FE_ORIGID, Integer.toString(id));
						updObj.put("id", Integer.toString(step.getStepId()));
						updates.add(updObj);
						id = step.getStepId();
					} else {
						step = (VWStepDefinition) mapDef.getStep(id);
					}
					updateStep(step, node);
				}
				
			} catch (VWException e){
				// Logged and rethrown, which stops processing of the remaining nodes and skips the
				// deletion pass.
				CaseMgmtLogger.error(log, e.getLocalizedMessage(), e);
				throw e;
			}
			// Nodes whose type is neither "compoundStep" nor "step" are not touched, but their id
			// is still added to the keep list.
			stepList.add(id);
		}
		//delete node which are not in list
		VWMapNode[] nodeDefs = mapDef.getSteps();
		for(int i = 0; i < nodeDefs.length; i++){
			if(nodeDefs[i] instanceof VWStepDefinition && stepList.contains(nodeDefs[i].getStepId()) == false){
				try{
					mapDef.deleteStep(nodeDefs[i].getStepId());
				}catch(VWException e){ //ignore delete exception
					continue;
				}
			}
		}
		CaseMgmtLogger.trace(log, ">> Exit createStep");
	}

	/**
	 * Sets the name and description (the description even when null), replaces custom attributes,
	 * and for waitFor or waitUntil subtypes builds a delay expression string and attaches it as a
	 * delay instruction.
	 */
	private void updateCompoundStep(VWCompoundStepDefinition step,JSONObject node) throws VWException, JSONException{
		JSONObject general = (JSONObject) node.get(Constants.ACM_FE_STEP_GENERAL);
		String description = (String) node.get(Constants.ACM_FE_DESCRIPTION);

		JSONArray custAttribs = (JSONArray) node.get("customAttributes");


		step.setName((String) general.get("title"));
		step.setDescription(description);
		if(custAttribs != null){
			// One VWAttributeInfo gathers every attribute and replaces the step's attribute info
			// in a single call.
			VWAttributeInfo attrib = new VWAttributeInfo();			
			for(int i=0;i<custAttribs.size();i++){
				JSONObject attribJson = (JSONObject) custAttribs.get(i);
				Object obj = attribJson.get(Constants.ACM_FE_VALUE);
				// JSON integers arrive as Long and are narrowed to int through string parsing; a
				// value outside int range throws NumberFormatException.
				if(obj instanceof Long){
					int value = Integer.parseInt(obj.toString()); 
					attrib.setFieldValue((String) attribJson.get(Constants.ACM_FE_NAME), value);
				}else{
					attrib.setFieldValue((String) attribJson.get(Constants.ACM_FE_NAME), obj);
				}
			}
			step.setAttributeInfo(attrib);
		}
		//scan for wait conditions
		String subtype = (String) general.get("subType");
		if (subtype != null ){
			if (subtype.equalsIgnoreCase("waitFor") || subtype.equalsIgnoreCase("waitUntil")){
				String delay = null;
				if (subtype.equalsIgnoreCase("waitFor")){
					JSONObject waitForTime = (JSONObject) general.get("waitForTime");
					if (waitForTime != null){
						String unit = (String) waitForTime.get("unit");
						// Any numeric quantity is truncated to int; a missing quantity leaves
						// delay null.
						Integer quantity = waitForTime.get("quantity") == null ? null : Integer.valueOf(((Number) waitForTime.get("quantity")).intValue());
						if (quantity != null){
							// Units compare case-insensitively; an unrecognised unit leaves delay
							// null, which only produces the info log below.
							if (unit.equalsIgnoreCase("hours")){
								delay = "addhours(systemtime()," + quantity.toString() + ")";
							} else if (unit.equalsIgnoreCase("days")){
								delay = "adddays(systemtime()," + quantity.toString() + ")";
							} else if(unit.equalsIgnoreCase("weeks")){
								// Weeks become days, e.g. quantity 2 gives
								// "adddays(systemtime(),14)".
								delay = "adddays(systemtime()," + Integer.toString(quantity*7) + ")";
							} else if (unit.equalsIgnoreCase("months")){
								delay = "addmonths(systemtime()," + quantity.toString() + ")";
							}
						}
					}
				}else if (subtype.equalsIgnoreCase("waitUntil")){
					// The value is read as epoch milliseconds in a Long and formatted with
					// SimpleDateFormat, which uses the JVM's default time zone.
					Long waitUntilTime = (Long) general.get("waitUntilTime"); 
					if (waitUntilTime != null){
						// Date is returned in UTC format which means we need to convert to local time before creating a string. 
						long i = waitUntilTime.longValue();
						Date d = new Date(i);
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						delay = "stringtotime(\"" + sdf.format(d) + "\", \"mm/dd/yyyy hh:tt:ss\")";
					}
				}
				if (delay != null ){
					step.createDelayInstruction(delay);
				} else {
					CaseMgmtLogger.info(log, "delay instruction not created because of invalid subtype value or missing subtype parameter");
				}
			}
		}
	}
	
	/**
	 * Fields other than the four optional text values are applied only as listed below; text
	 * values that are absent leave the step unchanged.
	 */
	private void updateStep(VWStepDefinition step, JSONObject node) throws VWException, JSONException{
		JSONObject general = (JSONObject) node.get(Constants.ACM_FE_STEP_GENERAL);
		JSONObject routing = (JSONObject) node.get(Constants.ACM_FE_STEP_ROUTING);
		JSONArray parameters = (JSONArray) node.get(Constants.ACM_FE_STEP_PARAMETERS);
		JSONObject deadline = (JSONObject) node.get(Constants.ACM_FE_STEP_DEADLINE);
		JSONArray custAttribs = (JSONArray) node.get("customAttributes");
		String description = (String) node.get(Constants.ACM_FE_DESCRIPTION);
		if (general.get("title") != null)
			step.setName((String) general.get("title"));
		if (general.get("instruction") != null)
			step.setDescription((String) general.get("instruction"));
		if (description != null)
			step.setDocumentation(description);
		if (general.get("pageName") != null)
			step.setRequestedInterface((String) general.get("pageName"));
		// Reassignment, participants, queue and deadline settings are applied only to steps whose
		// id is not 0.
		if(step.getStepId() != 0){
			// Reassignment defaults to true when the JSON omits the flag.
			if (general.get("reassignable") != null )
				step.setCanReassign(Boolean.parseBoolean(general.get("reassignable").toString()));
			else
				step.setCanReassign(true);
		
			JSONArray participantsJson = null;
			
			if (general.containsKey("participants")){
				participantsJson = (JSONArray) general.get("participants");
			}
			// With participants, the queue is forced to "Inbox"; without them, the queue comes
			// from the JSON if given and participants are cleared.
			if(participantsJson != null && !participantsJson.isEmpty()){
				VWParticipant[] participants = new VWParticipant[participantsJson.size()];
				for( int i = 0; i < participantsJson.size(); i++){
					participants[i] = new VWParticipant(participantsJson.get(i).toString());
				}
				step.setParticipants(participants);
				step.setQueueName("Inbox");
			}else{
				if (general.containsKey("queue") && (String) general.get("queue") != null){
						step.setQueueName((String) general.get("queue"));
				}
				step.setParticipants(null);
			}
			// The deadline object must exist for these steps; each value is parsed from its string
			// form as a long.
			if(deadline.containsKey(Constants.ACM_FE_VALUE) && deadline.get(Constants.ACM_FE_VALUE) != null)
				step.setDeadline(Long.parseLong(deadline.get(Constants.ACM_FE_VALUE).toString()));
			if(deadline.containsKey("reminder") && deadline.get("reminder") != null)
				step.setReminder(Long.parseLong(deadline.get("reminder").toString()));
			if(deadline.containsKey("expression") && deadline.get("expression") != null)
				step.setDeadlineExpr((String) deadline.get("expression"));
		}
		// Join names compare case-insensitively: OR sets 2, AND sets 1, and any other string sets
		// 3; split types below use the same mapping.
		if(routing.containsKey("join")){
			String joinType = (String) routing.get("join");
			if (joinType.equalsIgnoreCase("OR"))
				step.setJoinType(2);
			else if(joinType.equalsIgnoreCase("AND"))
				step.setJoinType(1);
			else
				step.setJoinType(3);
		}
		if(routing.containsKey(Constants.ACM_FE_SPLIT)){
			String splitType = (String) routing.get(Constants.ACM_FE_SPLIT);
			if (splitType.equalsIgnoreCase("OR"))
				step.setSplitType(2);
			else if (splitType.equalsIgnoreCase("AND"))
				step.setSplitType(1);
			else 
				step.setSplitType(3);
		}
		if(routing.containsKey("responses") && routing.get("responses") != null){
			 // Copying into a String array throws ArrayStoreException if any response is not a
			 // string; an empty array leaves existing responses unchanged.
			 Object[] responses= ((JSONArray) routing.get("responses")).toArray();
			 if(responses!=null && responses.length>0){
			 	String[] responsesArray = Arrays.asList(responses).toArray( new String[responses.length]);
			 	step.setResponses(responsesArray);
			 }
		}
		if (parameters != null){
			// A new WorkItemParameter bound to the same definition is made for each step.
			WorkItemParameter workParameter= new WorkItemParameter(this.wfDef);
			workParameter.updateParameter(step, parameters, caseProperties);
		}
		if(custAttribs != null){
			VWAttributeInfo attrib = new VWAttributeInfo();			
			for(int i=0;i<custAttribs.size();i++){
				JSONObject attribJson = (JSONObject) custAttribs.get(i);
				Object obj = attribJson.get(Constants.ACM_FE_VALUE);
				if(obj instanceof Long){
					int value = Integer.parseInt(obj.toString()); 
					attrib.setFieldValue((String) attribJson.get(Constants.ACM_FE_NAME), value);
				}else{
					attrib.setFieldValue((String) attribJson.get(Constants.ACM_FE_NAME), obj);
				}
			}
			step.setAttributeInfo(attrib);
		}
	}

	/**
	 * Resolves the route ends to real ids, finds both nodes by scanning the map, removes any
	 * existing route between them, then creates a fresh route with the JSON title, description and
	 * condition.
	 */
	private void createUpdateRoute(JSONObject routeJson) throws VWException, NumberFormatException, JSONException {
		CaseMgmtLogger.trace(log, "<< Enter createRoute");
		int from = Integer.parseInt(routeJson.get("from").toString());
		int to = Integer.parseInt(routeJson.get("to").toString());
		VWMapNode sourceStep = null;
		VWMapNode targetStep = null;
		VWRouteDefinition route = null;
		try {
			// Negative ids are translated through updates, e.g. -2 becomes 7 if step processing
			// recorded that pair.
			if(from < 0){
				from = getVWRouteId(from);
			}
			if(to < 0){
				to = getVWRouteId(to);
			}		
			VWMapNode[] allSteps = this.mapDef.getSteps();
			// The scan stops as soon as both ends are found; a route whose ends share one id
			// matches the same node twice.
			for (int i = 0; i < allSteps.length; i++) {
				int currentStepId = allSteps[i].getStepId();
				if (from == currentStepId) {
					sourceStep = allSteps[i];
				}
				if (to == currentStepId) {
					targetStep = allSteps[i];
				}
				if (sourceStep != null && targetStep != null) {
					break;
				}
			}
			VWRouteDefinition existingRoute = null;
			// A failure while removing the old route is only logged, and the new route is still
			// created.
			try {
				existingRoute = sourceStep.getRouteTo(targetStep.getStepId());
				if (existingRoute != null){
					sourceStep.deleteRoute(existingRoute.getRouteId());
				}
			} catch (VWException e){
				CaseMgmtLogger.error(log,"Error occured while delete existing route" , e);
			}

			// Deleting first and then creating means repeated syncs replace a route rather than
			// adding a second one between the same steps.
			route = sourceStep.createRoute(targetStep.getStepId());
			route.setName((String) routeJson.get("title"));
			route.setDescription((String) routeJson.get(Constants.ACM_FE_DESCRIPTION));
			route.setCondition((String) routeJson.get("condition"));	
		} catch (VWException e) {
			throw e;
		}
		

		CaseMgmtLogger.trace(log, ">> Exit createRoute");
	}

	/**
	 * Linear search of updates for the client id; returns 0 when no entry matches, for instance
	 * for a negative id that no created step recorded.
	 */
	private int getVWRouteId(int generatedId) throws NumberFormatException, JSONException {
		for(int i=0; i<updates.size(); i++){
			JSONObject updObj = (JSONObject) updates.get(i);
			if(Integer.parseInt(updObj.get(Constants.ACM_FE_ORIGID).toString()) == generatedId){
				return Integer.parseInt(updObj.get("id").toString());
			}
		}
		return 0;
	}

	
	/**
	 * Makes sure a type-64 array field exists for each workgroup entry and sets its description,
	 * then deletes every type-64 field not named in the JSON.
	 */
	private void createWorkgroups(JSONArray workgroups) throws VWException {
		ArrayList<String> wgList=new ArrayList<String>(workgroups.size());		
		// The counter is advanced at the end of the body; any exception inside is rethrown, so it
		// never loops on the same entry.
		for(int i=0; i<workgroups.size();){
			JSONObject json = (JSONObject) workgroups.get(i);
			String name = (String) json.get(Constants.ACM_FE_NAME);
			String desc = (String) json.get(Constants.ACM_FE_DESCRIPTION);
			String value = (String) json.get(Constants.ACM_FE_VALUE);
			// Workgroup fields are always created as arrays, unlike attachments, which read the
			// flag from JSON.
			boolean isArray = true;
			wgList.add(name);
			VWFieldDefinition fieldDef =null;
			try{
				// A lookup exception is treated the same as a missing field, which is then created
				// below.
				fieldDef = this.wfDef.getField(name);
			}catch(VWException e){
				//field may not be defined, will be created below
			}

			try {
				if(null==fieldDef){
					// An empty value is replaced by the default from WorkflowUtils for type 64
					// arrays before the field is created.
					if(value.equals("")){
						value = WorkflowUtils.getDefaultValue(64, isArray);
					}
					fieldDef = this.wfDef.createFieldUsingString(name, value
							,64 ,isArray);
				}

				// Existing fields keep their values; only the description is refreshed.
				fieldDef.setDescription(desc);
			} catch (VWException e) {
				CaseMgmtLogger.error(log, e.getLocalizedMessage(), e);
				throw e;
			}
			i++;
		}
		//delete extra entries		
		VWFieldDefinition[] fieldDefs = this.wfDef.getFields();
		// Unlisted type-64 fields are removed, and fields that cannot be deleted are skipped.
		for(int i =0; i<fieldDefs.length; i++){
			if((fieldDefs[i].getFieldType() == 64)
					&& (wgList.contains(fieldDefs[i].getName()) == false)){ 
				try{
					this.wfDef.deleteField(fieldDefs[i].getName());
				}catch(VWException e){
					//ignoring delete exception.
					continue;
				}
			}
		}

	}

	/**
	 * Follows the workgroup pattern for type-32 fields, but takes the array flag from JSON, sets
	 * merge type 6, and can name the main attachment.
	 */
	private void createAttachments(JSONArray attachments) throws VWException {
		ArrayList<String> attList=new ArrayList<String>(attachments.size());
		for(int i=0; i<attachments.size();i++){
			JSONObject json = (JSONObject) attachments.get(i);
			String name = (String) json.get(Constants.ACM_FE_NAME);
			String desc = (String) json.get(Constants.ACM_FE_DESCRIPTION);
			String value = (String) json.get(Constants.ACM_FE_VALUE);
			// Both flags are parsed from the string form of the value, so only a case-insensitive
			// "true" gives true.
			boolean isArray = Boolean.parseBoolean(json.get(Constants.ACM_FE_ISARRY).toString());
			boolean isInitiate = Boolean.parseBoolean(json.get(Constants.ACM_FE_INITIATE).toString());
			attList.add(name);
			VWFieldDefinition fieldDef=null;
			try{
				fieldDef =this.wfDef.getField(name);
			}catch(VWException e){
				//field might not exist yet, will be created in next step. 
			}
			try {
				if(fieldDef ==null){
					if(value.equals("")){
						value = WorkflowUtils.getDefaultValue(32, isArray);
					}
					fieldDef = this.wfDef.createFieldUsingString(name,value
							,32 ,isArray);
				}
				fieldDef.setDescription(desc);
				fieldDef.setMergeType(6);
				if(isInitiate){
					// The name is stored wrapped in double quotes, e.g. Doc becomes "Doc"; if
					// several entries initiate, the last one wins.
					this.wfDef.setMainAttachmentName("\""+name+"\"");
				}

			} catch (VWException e) {
				CaseMgmtLogger.error(log, e.getLocalizedMessage(), e);
				throw e;
			}
		}
		// Type-32 fields not listed in the JSON are deleted, and deletion errors are ignored.
		VWFieldDefinition[] fieldDefs = this.wfDef.getFields();
		for(int i =0; i<fieldDefs.length; i++){
			if(fieldDefs[i].getFieldType() == 32
					&& attList.contains(fieldDefs[i].getName()) == false){
				try{
					this.wfDef.deleteField(fieldDefs[i].getName());
				}catch(VWException e){
					//ignoring deletion exception;
				}
			}
		}

	}

	/**
	 * Runs the same sequence as createWorkflow but returns nothing; callers read the edited
	 * definition they passed in and the id pairs through getUpdatesMap.
	 */
	public void updateWorkflow(JSONObject mapJson, Set<String> caseProperties) throws VWException, JSONException{

		//nodes , workflow, routes
		updates = new JSONArray();
		this.caseProperties = caseProperties;
		if(mapJson.get(Constants.ACM_FE_DESCRIPTION) != null){
			this.wfDef.setDescription((String) mapJson.get(Constants.ACM_FE_DESCRIPTION));
		}
		//check if user created task, else ignore PE steps if not set up
		JSONObject map = (JSONObject) mapJson.get(Constants.ACM_FE_MAP);
		if (map != null && map.containsKey("userCreated")){
			isUserCreatedTask = Boolean.parseBoolean(map.get("userCreated").toString());
		}
		//process nodes
		JSONArray nodes = (JSONArray) mapJson.get(Constants.ACM_FE_NODES);
		//process workflow
		JSONObject workflowJson = (JSONObject) mapJson.get(Constants.ACM_FE_WORKFLOW);
		JSONArray attachments = (JSONArray) workflowJson.get("attachments");
		JSONArray workgroups = (JSONArray) workflowJson.get("workgroups");
		//create attachment elements
		this.createAttachments(attachments);
		//create workgroup
		this.createWorkgroups(workgroups);
		//create node
		this.createUpdateSteps(nodes);
		//create routes 
		JSONArray routes = (JSONArray) mapJson.get(Constants.ACM_FE_ROUTES);
		for(int i=0; i<routes.size();i++){
			this.createUpdateRoute((JSONObject) routes.get(i));
		}
	}

	/**
	 * Returns the id pairs from the latest create or update call, or null if neither has run.
	 */
	public JSONArray getUpdatesMap() {		
		return this.updates;
	}
}
