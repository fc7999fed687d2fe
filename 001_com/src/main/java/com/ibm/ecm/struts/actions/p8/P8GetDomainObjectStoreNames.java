/*
 * Returns, as JSON, the object store names of the domain behind the current P8 connection.
 * executeAction checks repositoryId itself, since validateRequest always passes. The value is only
 * tested for being non-blank: the names come from the connection, not from that id. Errors are
 * added to the mediator made by createMediator rather than thrown, and the mediator is written as
 * JSON whether or not the lookup succeeded.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8DomainObjectStoreNamesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8GetDomainObjectStoreNames extends P8BaseAction {
    	    
    /**
     * Returns the object store names of the domain.
     * 
     * @throws Exception
     */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
            String methodName = "P8GetDomainObjectStoreNames";
            Logger.logEntry(this, methodName, request);
            
            // getConnection and getMediator run before the try block, so a failure in either
            // propagates out of executeAction instead of becoming a mediator error.
            P8Connection p8Connection = getConnection(request);
            Connection connection = p8Connection.getCEConnection();
            
            P8DomainObjectStoreNamesMediator mediator = (P8DomainObjectStoreNamesMediator) getMediator(request);
            String serverName = request.getParameter("repositoryId");
            
            try {
                // A whitespace-only id such as "  " trims to length 0 and is treated like a
                // missing one, so no store names are looked up.
                if (serverName == null || serverName.trim().length() < 1)
                {
                    mediator.addError("error.parm.null", "repositoryId");
                }
                else
                {
                    Logger.logDebug(this, methodName, request, " connection = " + connection);
                    ArrayList domainObjectStoreNames = p8Connection.getDomainObjectStoreNames();
                    mediator.setDomainObjectStoreNames(domainObjectStoreNames);
                }
            }
            catch (Exception e)
            {
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                mediator.addError("error.exception.general", e.getMessage());
            }
            
            // Exit is logged before the response is written, so an exception thrown while writing
            // appears after the exit entry in the log.
            Logger.logExit(this, methodName, request);
            writeJSONMediator(request, response);
	}
	
	/**
	 * Validate the parameters from the request.
	 * 
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// Will be done in executeAction()
		return true;
	}
	
	/**
	 * Create the appropriate mediator object for your action and return it.
	 * 
	 * @param request The incoming servlet request.
	 * @return The mediator object for this action.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8DomainObjectStoreNamesMediator mediator = 
			new P8DomainObjectStoreNamesMediator(request, getResources(request), request.getLocale());
		// The mediator is stored under the request attribute "mediator" as well as being returned.
		request.setAttribute("mediator", mediator);
		return mediator;
	}
	
    /**
     * Logs debug data for FDC.
     *
     * @param request HttpServletRequest object
     * @param response  HttpServletResponse object
     * @param param  unused
     * @param methodName  name of the calling method
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        // Only repositoryId is logged; the param argument is ignored.
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
    }

    /**
     * Standalone entry point that builds a JSONArray from a three-element list, puts it under
     * "key" in a JSONObject and prints the serialized object; it plays no part in the servlet
     * request path.
     */
    public static void main( String[] args ) throws Exception { 
    	JSONArray jsonArray = new JSONArray();
    	ArrayList arrayList = new ArrayList();
    	arrayList.add(new String("calvin 1"));
    	arrayList.add(new String("calvin 2"));
    	arrayList.add(new String("calvin 3"));
    	jsonArray.addAll(arrayList);
    	jsonArray.toString();
        JSONObject obj = new JSONObject();
        obj.put("key", jsonArray);
        System.out.println(obj.toString());
    }
  
}
