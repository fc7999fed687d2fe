/*
 * Writes an error reported by the browser client into the server log. The data parameter holds a
 * JSON object whose user, message and messageDetails fields are logged at error level between
 * begin and end banner lines. The action creates no mediator, and executeBaseAction writes nothing
 * to the response.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WriteClientErrorActionsAction extends BaseAction implements
		Constants, ParamConstants
{

	private static final String COPYRIGHT = "Licensed Materials - Property of ExampleCo ExampleCo DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) ExampleCo DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) ExampleCo DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright ExampleCo Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corporation"; //$NON-NLS-1$

	@Override
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction"; //$NON-NLS-1$


            // Without a data parameter nothing is parsed, yet all four lines are still logged,
            // with user, message and details shown as null.
            String data = request.getParameter("data");

            String user = null;
            String message = null;
            String messageDetails = null;
            if (data != null)
            {
               
                // Malformed JSON makes the parse throw, and the exception leaves the method before
                // any banner is logged; a field holding a non-string value fails the String cast
                // below in the same way.
                JSONObject jsonObject = JSONObject.parse(data);
               
                // Each field is read only when its key maps to a non-null value, so an absent key
                // leaves its variable null instead of failing.
                if(jsonObject.get("user") != null)
                {
                    user = (String) jsonObject.get("user");
                    
                }
                if(jsonObject.get("message") != null)
                {
                    message = (String) jsonObject.get("message");
                }
                if(jsonObject.get("messageDetails") != null)
                {
                    messageDetails = (String) jsonObject.get("messageDetails");
                }
                
            }

            Logger.logError(this, methodName, request, "========================  Client Error Message Begin ====================");
            // Both values are joined in a single line, so a report with only a message still shows
            // userID=null beside it.
            Logger.logError(this, methodName, request, "userID=" + user + " message="+message );
            Logger.logError(this, methodName, request, "messageDetails= "+ messageDetails);
            Logger.logError(this, methodName, request, "========================  Client Error Message End ====================");
    }

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// No mediator is needed because this action only logs and builds no JSON reply.
		return null;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Every request passes validation, so any caller can add entries to the server log through
		// this action.
		return true;
	}


}
