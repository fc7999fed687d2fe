/*
 * Collects holds as a map from hold name to description and turns them, with a flag saying whether
 * the user may create holds, into JSON. Each addHold call feeds that one map, which toJSONObject
 * then reads. The privilege check gets the server stored through setServer, so that should be set
 * before converting.
 */
package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODHold;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * 
 * Mediator for hold calls
 *
 */
public class ODRetrieveHoldsMediator extends BaseMediator {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are hold names and values are descriptions; setHolds swaps in another map, which later
	 * addHold calls then write into.
	 */
	public HashMap holds = new HashMap(0); // hashmap for holds collection
	
	public ODServer server = null;

	public ODRetrieveHoldsMediator(HttpServletRequest httpReq, MessageResources msgResources,  Locale lc) {
		super(httpReq, msgResources, lc);
	}

	/**
	 * add holds
	 * @param hold
	 */
	public void addHold(ODHold hold) {
		addHold(hold.getName(), hold.getDescription());
	}

	/**
	 * add holds
	 * @param holdName
	 * @param holdDescription
	 */
	public void addHold(String holdName, String holdDescription) {
		final String  methodName = "addHold";
		Logger.logDebug(this, methodName, request, "holdName = " + holdName + "  holdDescription = " + holdDescription);
		// Adding a name that is already present replaces its earlier description, so each hold
		// name appears at most once.
		this.getHolds().put(holdName, holdDescription);
	}

	/**
	 * get holds
	 * @return
	 */
	public HashMap getHolds() {
		return holds;
	}

	/**
	 * set holds
	 * @param holds
	 */
	public void setHolds(HashMap holds) {
		this.holds = holds;
	}

	/**
	 * JSON converter 
	 * @return JSONObject
	 */
	public JSONObject toJSONObject() {
		final String  methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		JSONObject jsonObject = super.toJSONObject();
		
		Logger.logDebug(this, methodName, request, "privCreateHold: " + ODUtil.hasHoldPriv(request, getServer()));

		// The flag is computed again here rather than reusing the value just logged.
		jsonObject.put("privCreateHold", ODUtil.hasHoldPriv(request, getServer()));
		
		// HashMap iteration order is unspecified, so hold_names may not follow the order in which
		// holds were added.
		Iterator iterator = holds.keySet().iterator();
		
		while(iterator.hasNext()){
			String holdName = (String)iterator.next();
			String holdDescription = (String)holds.get(holdName);
			// A hold added with a null description is left out of the JSON entirely.
			if(holdDescription != null){
				JSONObject jsonObjectHold = new JSONObject();
				jsonObjectHold.put("hold_name",  holdName);
				jsonObjectHold.put("hold_desc",  holdDescription);
				JSONUtils.accumulate(jsonObject, "hold_names", jsonObjectHold);
			}
		}
		
		Logger.logExit(this, methodName, request);
		
		return jsonObject;
	}
	
	public ODServer getServer() {
		return server;
	}

	/**
	 * toJSONObject passes this server to the hold privilege check.
	 */
	public void setServer(ODServer server) {
		this.server = server;
	}

}
