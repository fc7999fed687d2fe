/*
 * Lists the cabinets of a repository. After checking repositoryId, it gets the server connection
 * and, when the version check passes, adds each cabinet from server.getCabinets() to the cabinets
 * mediator while locked on the server. Errors from the check or from the server are added to the
 * mediator, which is written as JSON after the try block. A failed request therefore returns its
 * errors, and a request below the version returns an empty cabinet list.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODCabinetsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.edms.od.ODCabinet;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class ODRetrieveCabinetsAction extends ODBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";
	
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		final String methodName = "executeAction";	
		
		request.getSession(false);
		MessageResources resources = getResources(request);					
		Logger.logEntry(this, methodName, request);
		ODServer server = null;
		Object synchObject = new Object();	
		Enumeration cabinets = null;
		ODCabinetsMediator mediator = (ODCabinetsMediator) getMediator(request);		
		String message = null;
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		
		if(repositoryId == null || repositoryId.trim().length() < 1)
		{
			mediator.addError("error.parm.null","repositoryId");
			// Blank values are set to null so the single null test below handles both missing and
			// blank IDs.
			repositoryId = null;
		}
		
		try 
		{
			if(repositoryId != null)			
		   	{
				server = getConnection(request);
				synchObject = (server == null) ? synchObject : (Object)server;

				String odwekVersion = getODWEKVersion();

				// Only proceed if the ODWEK version is 8.4.0.2 or higher.  Otherwise, return an empty cabinets flow
				if (Util.isVersionOrLater(odwekVersion, "8.4.0.2", ".")) {
					synchronized(synchObject) {
						cabinets = server.getCabinets();
						int cabinetCounter = 0;
						String cabinetName = null;
						
						// The counter tracks the cabinets added and feeds the count placeholder of
						// the success message.
						while(cabinets.hasMoreElements() == true) {
							cabinetCounter++;
							mediator.addCabinet((ODCabinet)cabinets.nextElement());
						}
						message = resources.getMessage(request.getLocale(),"cabinets.retrieve.successful",new Object[]{ (new Integer(cabinetCounter)) });
					}
				}
		   	}
			// Logic error.  Add the error to the mediator
			else			
			{
				// Reached only when repositoryId was missing or blank, so a second, unnamed
				// parameter error follows the one added above.
				mediator.addError("error.parm.null");
			}
		}
		catch (ODException ode)
		{
			logFDC(request, response, null, methodName);  // log FFDC
			Logger.logError(this, methodName, request, ode);
			// Masking with 0xFFFF keeps the low 16 bits of the error ID; for example, 0x00010005
			// becomes 5.
			mediator.addError("error.exception.ondemand",ode.getErrorMsg(), new Integer(ode.getErrorId() & 0xFFFF));   // add the error to the mediator			
		}
		catch (Exception e) 
		{
			logFDC(request, response, null, methodName);  // log FFDC
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general",e.getMessage());   // add the error to the mediator			
		}
		Logger.logExit(this, methodName, request);
		// Runs after either catch block has recorded its error, so the reply carries the cabinets
		// or the errors.
		writeJSONMediator(request, response);
	}
	
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		ODCabinetsMediator mediator = new ODCabinetsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}
	
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}
	
	/**
	 * Logs only repositoryId, the one parameter this action reads.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);		
	}
}
