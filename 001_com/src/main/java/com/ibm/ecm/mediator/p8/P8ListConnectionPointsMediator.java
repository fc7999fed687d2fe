package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class for handling the response from the getConnectionPoints
 * Ajax proxy request.
 * Collection contains list of connection points names
 */

public class P8ListConnectionPointsMediator extends BaseMediator {
	/**
	 * Connection point names to return, or null if none were set; each element must be a String.
	 */
	static final long serialVersionUID = 1L;
	private Collection connectionPointsCollection; // fetched object will be here
	private String action;
	/**
	 * Constructor 
	 * @param request servlet request
	 * @param messageResources message resources
	 * @param locale locale
	 */
	public P8ListConnectionPointsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	
	/*
	 *  this is a copy constructor where BaseMediator is passed in and all common members are copied.  
	 */
	protected P8ListConnectionPointsMediator(HttpServletRequest request, BaseMediator mediator) {
		super(request, mediator);
	}

	/**
	 * Sets the collection of connection point names
	 * @param connectionPoints collection of connection points in a list
	 */
	public void setP8ConnectionPointsCollection(Collection connectionPoints) {
		connectionPointsCollection = connectionPoints;
	}
	
	/**
	 * Sets the action
	 * @param action string indicating action type
	 */
	public void setAction(String action) {
		this.action = action;
	}
	
	/**
	 * Converts the mediator to a JSON object, with the connection point names
	 * in a "list" array.
	 * @return the mediator in JSON format
	 */
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";
		
		// The parent's JSON is the base, so the common fields come before "list".
		JSONObject jsonResponse = super.toJSONObject();

		// The "list" key appears only after a collection has been set; an empty collection gives
		// an empty array.
		if (connectionPointsCollection != null ) 
		{
			JSONArray jsonConnectionPoints = new JSONArray();
			// The array is put before it is filled, and the later adds show in the response
			// because the object holds the same array.
			jsonResponse.put("list", jsonConnectionPoints);			
			
			
			for (Iterator i = connectionPointsCollection.iterator(); i.hasNext();) {
				// A non-String element throws ClassCastException here.
				String connectionPointName = (String) i.next();
				
				jsonConnectionPoints.add(connectionPointName);
				
			}				
		}
		
		
		Logger.logDebug(this, methodName, request,
			new StringBuffer("Returning JSON: ").append(jsonResponse.toString()).toString());

		return jsonResponse;
	}

}
