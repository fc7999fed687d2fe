/*
 * Returns the details of the user on the request's repository connection as JSON. A missing or
 * blank repositoryId is recorded as an error in an ODUserMediator; with no errors the connection
 * is taken, and its user is read under the server's lock and handed to the mediator. Caught
 * exceptions also become mediator errors, and the mediator's JSON is always written as the
 * response body.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODUserMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;
import com.ibm.edms.od.ODUser;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODUserDetailsAction extends ODBaseAction
{
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		request.getSession(false);
		getResources(request);
		Logger.logEntry(this, methodName, request);
		
	    ODServer server = null;
	    Object synchObject = new Object();
	    ODUser user = null;

	    ODUserMediator userMediator = new ODUserMediator(request, getResources(request), request.getLocale());

		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: " + "repositoryId = " + repositoryId);
	
		if(repositoryId == null || repositoryId.trim().length() < 1)
			userMediator.addError("error.parm.null", "repositoryId");
	    // Continues only when no error has been recorded; a null error list counts as none.
	    if(userMediator.getErrors() == null || userMediator.getErrors().size() <= 0)
	    {
			try	
			{
				if (repositoryId != null)
				{
					server = getConnection(request);
					// The server object is the lock when present, so reading the user is
					// serialized with other work that locks the same object.
					synchObject = (server == null? new Object() : server);
								
					synchronized( synchObject )
					{
						user = server.getUser();
						Logger.logDebug(this, methodName, request, "Got user information for user: "+user.getUid());
								
						userMediator.setUser(user);
					}						
				}
				else
					userMediator.addError("error.parm.null", "repositoryId");
			}
			catch(ODException ode) 
			{
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, ode);
				// Only the low 16 bits of the error id are kept: 0x00010007 gives 7.
				userMediator.addError("error.exception.ondemand", ode.getErrorMsg(), 
						new Integer(ode.getErrorId() & 0x0000FFFF));
			} 
			catch (Exception e) 
			{
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				userMediator.addError("error.exception.general", e.getMessage());
		    }	
	    }
	    
		// Exit is logged before the response is written, so a failure while writing comes after
		// the exit entry.
		Logger.logExit(this, methodName, request);
		
		response.setContentType("text/json");
		OutputStream os = null;
		try 
		{
		    // The response is written under the same lock taken when the user was read.
		    synchronized( synchObject )
		    {
		        os = response.getOutputStream();
		        os.write(userMediator.toJSONString().getBytes("UTF8"));
		    }
		}
		finally
		{
		    if (os != null)
		       os.close();
		}
	}
	
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		//not needed for this action
		return null;
	}

	/**
	 * Logs only the repositoryId when an exception is caught; param is not used.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "repositoryId = " + repositoryId);
    }

}
