package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This is an object for handling P8-specific Logoff JSON requests and responses.
 */

public class P8LogoffMediator extends BaseMediator
{
	    public String serverDisplayName = null;
	    
	    /**
	     * Constructor
	     */
	    public P8LogoffMediator(HttpServletRequest request, MessageResources msgs, Locale desiredLocale)
	    {
	    	super(request, msgs, desiredLocale);
	    }
	    
	    /**
	     * @return the Display Name of the server
	     */
	    public String getServerDisplayName() { return serverDisplayName; }
	    
	    /**
	     * set the Display Name of the server
	     */
	    public void setServerDisplayName(String serverName) { serverDisplayName=serverName; }
	    
	    /**
	     * @return a JSONObject representing the LogoffMediator class
	     */
	    public JSONObject toJSONObject()
	    {
	        String methodName = "toJSONObject";
	        JSONObject json = super.toJSONObject();
	        json.put("repositoryId", getServerDisplayName());
	        Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(json.toString()).toString());
	        return json;
	    }
	    
	    /**
	     * Creates a LogoffMediator object from a JSONObject
	     */
	    public void fromJSONObject(JSONObject json)
	    {   
	        super.fromJSONObject(json);
	        setServerDisplayName(json.get("repositoryId") == null ? null : json.get("repositoryId").toString());
	    }   

	    
}
