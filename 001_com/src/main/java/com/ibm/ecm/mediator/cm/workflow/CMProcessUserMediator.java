/*
 * Turns a collection of workflow processes, a user list and default process settings into JSON for
 * the client. setProcessColl must be called before toJSONObject, because toJSONObject first runs
 * buildProcessMaps, which walks that collection to fill a name-to-description map and, when
 * includeSteps is set, a name-to-sorted-steps map. It then writes the processes sorted by name,
 * one entry per user and the default name, priority and owner. Process and user entries are
 * accumulated as JSON strings, not nested objects. toMapFromJSONForProcesses goes the other way,
 * flattening a JSON array of objects into one sorted map.
 */
package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKProcessICM;
import com.ibm.mm.sdk.common.DKRouteListEntryICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.DKWorkNodeICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;

import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This mediator converts the data being returned from the server into more 
 * reasonable formats for the client side to work with data parameters
 */
public class CMProcessUserMediator extends BaseMediator{
	
	/**
	 * Created empty on first getProcesses call and never cleared, so repeated builds add to the
	 * same map; a later duplicate name overwrites the earlier description.
	 */
	private Map processes = null; 
	public dkCollection processColl = null;
	public String[] users = null;
	public String processName = null;
	public String priority = null;
	public String owner = null;
	private boolean includeSteps;
	/**
	 * Stays null unless includeSteps was true during buildProcessMaps; it is rebuilt on each such
	 * call.
	 */
	private Map<String, String[]> processSteps;
	    
	public CMProcessUserMediator(HttpServletRequest request, MessageResources messageResources, Locale locale){
		super(request, messageResources, locale);
	}
	/**
	 * Retrieves the list of processes.
	 * 
	 * @return Map which contains the list of processes.
	 */
	public Map getProcesses() { 
		if (processes == null) {
			processes = new HashMap(0);
		}
		return processes; 
	}
	
	/**
	 * Sets the list of processes.
	 * 
	 * @param Map which contains the list of processes to set.
	 */
	public void setProcesses(Map p) {
		processes = p;
	}
	
	/**
	 * Indicates whether to include steps
	 */
	public boolean getIncludeSteps() {
		return includeSteps;
	}
	
	public void setIncludeSteps(boolean includeSteps) {
		this.includeSteps = includeSteps;
	}
	
	/**
	 * Add process name and desc to a HashMap.
	 */
	@SuppressWarnings("unchecked")
	private void buildProcessMaps() {
		final String methodName = "addProcessesToHashMap"; 
	    dkIterator iter = getProcessColl().createIterator();
		// Steps are sorted with a locale-aware collator, while process names are later sorted by
		// plain String order in sortProcesses.
		Collator collator = Collator.getInstance(request.getLocale());
		if (includeSteps) {
			processSteps = new HashMap<String, String[]>();
		}
	    while (iter.more()){
	        try {
	        	DKProcessICM process = (DKProcessICM)iter.next();
	        	String processName = process.getName();
	        	String processDesc = process.getDescription();
	        	getProcesses().put(processName, processDesc);
	        	
	        	if (includeSteps) {
		        	try {
	        			dkCollection routeList = process.getRoute();
	        			dkIterator i = routeList.createIterator();
	        			List<String> stepList = new LinkedList<String>();
	        			while (i.more()) {
	        				DKRouteListEntryICM route = (DKRouteListEntryICM) i.next();
	        				DKWorkNodeICM node = (DKWorkNodeICM) route.getFromNode();
	        				// Both ends of every route entry are considered; includeStep drops
	        				// duplicates, so a node on several routes is listed once.
	        				if (includeStep(stepList, node)) {
	        					stepList.add(node.getName());
	        				}
	        				node = (DKWorkNodeICM) route.getToNode();
	        				if (includeStep(stepList, node)) {
	        					stepList.add(node.getName());
	        				}
	        			}
	        			String[] steps = stepList.toArray(new String[stepList
	        					.size()]);
	        			// Example: from/to pairs (START,Review), (Review,Approve), (Approve,END)
	        			// yield the collated list {Approve, Review}.
	        			Arrays.sort(steps, collator);
	        			processSteps.put(processName, steps);
	        		} catch (DKException e) {
	        			// A failing route lookup leaves the process listed with a description but
	        			// no process_steps.
	        			Logger.logError(this, methodName, request, e);
	        		}
	        	}
	    	}catch (DKUsageError e) {
	    		// The catch sits inside the loop, so one bad entry is skipped and the remaining
	    		// processes are still read.
	    		Logger.logError(this, methodName, request, e);
	    	}    	
		}	
	}
	
	/**
	 * Accepts a node only if its name is non-null, not yet listed, not START, END or the marker,
	 * and its type passes the bit test.
	 */
	private boolean includeStep(List<String> steps, DKWorkNodeICM node) {
		String name = node.getName();
		if (name != null && !steps.contains(name)) {
			if (name.equals("START") || name.equals("END")) {
				return false;
			}
			// Skip the "********" marker node
			if (name.equals("********")) {
				return false;
			}
			// Only node types 0, 1 and 6 are listed as steps
			if (((1 << node.getType()) & 0x43) == 0) {
				// The mask test works by shifting: type 6 gives 64, and 64 & 0x43 is nonzero so it
				// is kept; type 2 gives 4, and 4 & 0x43 is 0 so it is dropped.
				return false;
			}
			return true;				
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	protected Map sortProcesses() {
		// Natural String ordering, so the comparison is case-sensitive: "Zeta" sorts before
		// "alpha".
		TreeMap sortedMap = new TreeMap(getProcesses());
		return sortedMap;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {

		// Must run before the map is serialized, since it fills both processes and processSteps.
		buildProcessMaps();
		JSONObject jsonObject = super.toJSONObject();
		// The processes being returned, user and default process info in JSON
		toJSONFromMapForProcesses(jsonObject, "processes", sortProcesses());
		toJSONFromUserArray(jsonObject, "users");
		toJSONFromDefaultProcessInfo(jsonObject);
		return jsonObject;
	}
	
	protected JSONObject toJSONFromDefaultProcessInfo(JSONObject jsonObject) {
		jsonObject.put("process_name", this.getProcessName());
		jsonObject.put("process_priority", this.getPriority());
		jsonObject.put("process_owner", this.getOwner());
		return jsonObject;
	}
	
	@SuppressWarnings("unchecked")
	protected JSONObject toJSONFromUserArray(JSONObject jsonObject, String category) {
		JSONObject tempObject = null;
		if (getUsers() != null) {
			for(int i=0; i<getUsers().length; i++) {
				tempObject = new JSONObject();
				tempObject.put("process_owner", this.users[i]);
				// Each user becomes the string form of {"process_owner": name} under the category;
				// a null user array adds nothing.
				JSONUtils.accumulate(jsonObject,category, tempObject.toString());
			}
		}
		return jsonObject;
	}
	
	@SuppressWarnings("unchecked")
	protected JSONObject toJSONFromMapForProcesses(JSONObject jsonObject, String category, Map hashMap) {
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}
		JSONObject tempObject = null;
		String tempString = null;
		Iterator iterator = hashMap.keySet().iterator();
		while (iterator.hasNext()) {
			tempString = (String)iterator.next();
			
			tempObject = new JSONObject();
			tempObject.put("process_name", tempString);
			tempObject.put("process_desc", hashMap.get(tempString));
			// process_steps is written only when steps were built for that process name.
			if (processSteps != null && processSteps.get(tempString) != null) {
				tempObject.put("process_steps", JSONUtils
						.toJSONArray(processSteps.get(tempString)));
			}

			JSONUtils.accumulate(jsonObject, category, tempObject.toString());
		}
		return jsonObject;
	}
		
	/**
	 * Every key/value pair of every array object lands in one sorted map with values stringified;
	 * later duplicate keys overwrite earlier ones, so [{"a":1},{"a":2}] gives {"a":"2"}.
	 */
	protected static Map toMapFromJSONForProcesses(String jsonStringArray) throws IOException {
		Map newHashMap = new TreeMap();
		String tempString = new String();
		JSONArray jsonArray = JSONArray.parse(jsonStringArray);
		JSONObject jsonObject = null;
		for(int iArrayItemCounter = 0; iArrayItemCounter < jsonArray.size(); iArrayItemCounter++) {
			jsonObject = (JSONObject)jsonArray.get(iArrayItemCounter);
			
			Iterator iterJSONKeys = jsonObject.keySet().iterator();
			String value= null;
			while (iterJSONKeys.hasNext()) {
				String keyName = (String) iterJSONKeys.next();
				value = jsonObject.get(keyName).toString();				
				newHashMap.put(keyName, value);				
			}			
		}
		return newHashMap;
	}
	
	public dkCollection getProcessColl() {
		return processColl;
	}
	public void setProcessColl(dkCollection processColl) {
		this.processColl = processColl;
	}
	public String[] getUsers() {
		return users;
	}
	public void setUsers(String[] users) {
		this.users = users;
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}
	public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}	
}
