/*
 * Starts a document-routing process on each document named in the request and answers with a JSON
 * status message. executeAction reads the process name, priority and owner and the numbered docid
 * parameters, then calls startProcess once per document while holding a lock on the request's
 * datastore. Any failure is logged through logFDC and turned into a mediator error. In either
 * outcome the mediator is written as JSON inside the same lock.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Supporting Struts Action for Start On Process
 */
public class CMStartOnProcessAction extends CMBaseAction
{


	/**
	 * Returns null; executeAction builds its own BaseMediator rather than using this one.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return null;
	}

	public void executeAction(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction"; //$NON-NLS-1$
        
		Logger.logEntry(this,methodName,request);
		getResources(request);
		BaseMediator mediator = new BaseMediator( request, getResources(request), request.getLocale() );

		// Serialize access to the datastore
		DKDatastoreICM dsICM = getDataStore(request);
		// Requests that get the same datastore instance run their routing calls one at a time, and
		// the JSON reply is also written while the lock is held.
		synchronized (dsICM)
		{
            try
			{
				String process_name = request.getParameter("process_name"); //$NON-NLS-1$
				String process_priority = request.getParameter("process_priority"); //$NON-NLS-1$
				String process_owner = request.getParameter("process_owner"); //$NON-NLS-1$

				// PIDs come from consecutive parameters docid0, docid1, and so on, each
				// URL-decoded as UTF-8. The scan stops at the first missing index, so with docid0
				// and docid2 only docid0 is used.
				int i = 0;
				String pidString = request.getParameter("docid" + i);   //$NON-NLS-1$
				Vector pidStrings = new Vector();
				
				while (pidString != null)
				{  
					Logger.logDebug(this,methodName,request,"PID" + i + ">" + pidString); //$NON-NLS-1$ //$NON-NLS-2$
					i++;
					pidStrings.add(URLDecoder.decode(pidString, "UTF-8")); //$NON-NLS-1$
					pidString = request.getParameter("docid" + i);    //$NON-NLS-1$
				}
                
				getDataStore(request);
				DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
				dkDocRoutingServiceICM.getDocRoutingServiceMgmt();
				getConnection(request);
			
				// Priority defaults to 100. A non-numeric value throws NumberFormatException here,
				// before any process starts, and it is reported as a general error.
				int priority = 100;
				if (process_priority != null)
					priority = Integer.parseInt(process_priority);

				// A missing owner is passed to startProcess as an empty string rather than null.
				String user = process_owner;
				if (user == null)
					user = ""; //$NON-NLS-1$

				Logger.logDebug(this, methodName, request, process_name + " " + priority + " " + user); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Every PID gets a process with the same name, priority and owner. If one call
				// throws, processes already started stay started and the remaining PIDs are
				// skipped. With no PIDs the loop does nothing and the success message is still
				// added.
				for(int j = 0; j < pidStrings.size(); j++)
				{
					String pid = (String)pidStrings.elementAt(j);
					dkDocRoutingServiceICM.startProcess(process_name, pid, priority, user); 
				}
			
				
				mediator.addMessage( "worklist.startworkflow.successful",process_name ); //$NON-NLS-1$
			}		
			catch (Exception t)
			{
				logFDC(request,response,null,methodName);
				Logger.logError( this,methodName,request, t );
				// A DKException is reported with the privilege message. Any other exception is
				// reported with the general message and its text.
				if (t instanceof DKException)
				{
					mediator.addError( "worklist.startworkflow.error.privilege" ); //$NON-NLS-1$
				}
				else
				{
					mediator.addError("error.exception.general", t.getMessage()); //$NON-NLS-1$
				}
			}
			// Reached after both success and the catch, so the client always receives the
			// mediator's messages or errors as JSON.
			response.setContentType( "text/json" ); //$NON-NLS-1$
			OutputStream os = response.getOutputStream();
			os.write(mediator.toJSONString().getBytes("UTF8")); //$NON-NLS-1$
			os.close();
			
			Logger.logExit(this,methodName,request);
		}
	}
	
	/**
	 * Only logs the three process parameters and always returns true, so it never rejects a
	 * request.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest"; //$NON-NLS-1$

		Logger.logEntry(this,methodName,request);

		String process_name = request.getParameter("process_name"); //$NON-NLS-1$
		String process_priority = request.getParameter("process_priority"); //$NON-NLS-1$
		String process_owner = request.getParameter("process_owner"); //$NON-NLS-1$

		Logger.logDebug(this, methodName, request, "processName = " + process_name); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "processPriority = " + process_priority); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "processOwner = " + process_owner); //$NON-NLS-1$

		Logger.logExit(this, methodName, request);
		return true;
	}

	/**
	 * Writes the process parameters at info level, so a failed start leaves the values it was
	 * given in the log.
	 */
	protected void logFDC( HttpServletRequest request,HttpServletResponse response,Object object1,String methodName )
    {
		String process_name = request.getParameter("process_name"); //$NON-NLS-1$
		String process_priority = request.getParameter("process_priority"); //$NON-NLS-1$
		String process_owner = request.getParameter("process_owner"); //$NON-NLS-1$

		Logger.logInfo(this, methodName, request, "processName = " + process_name); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "processPriority = " + process_priority); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "processOwner = " + process_owner); //$NON-NLS-1$
    }
	
}
