package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODServerPrinterMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves the server printers.
 * @see {@link #executeAction(HttpServletRequest, HttpServletResponse)} Request Parameters and Outputs
 */
public class ODRetrieveServerPrintersAction extends ODBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
		    "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		    "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +   
		    "US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Retrieves a list of server printers.
	 * <p>
	 * Request Parameters:
	 * <ul>
	 * 	<li> repositoryId = request parameter</li>
	 * </ul>
	 * <p>
	 * Outputs:
	 * <ul>
	 * 	<li> JSON message response to client</li>
	 * </ul>
	 * @param request
	 * @param response
	 * @throws Exception
	 */	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		request.getSession(false);
		getResources(request);	
		ODServer server = null;
		Object synchObject = new Object();

		ODServerPrinterMediator serverPrintersMediator = (ODServerPrinterMediator) getMediator(request);
			
		/********************************************************
		 * Read the request parameters                          *
		 ********************************************************/
		String repositoryId 	= request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		
		/********************************************************
		 * Confirm that all required parameters have been       *
		 * specified                                            *
		 ********************************************************/
		if (repositoryId == null || repositoryId.trim().length() < 1)
			serverPrintersMediator.addError("error.parm.null","repositoryId");
		
		try
		{
			/********************************************************
			 * Try to get connection and perform the operation      *
			 ********************************************************/
			if (repositoryId != null)
			{
				server = this.getConnection(request);
				// Requests sharing one ODServer are serialised on it; a null server gets a private
				// lock object that excludes nothing.
				if (server == null)
					synchObject = new Object();
				else
					synchObject = server;

				synchronized (synchObject)
				{
					Logger.logDebug(this, methodName, request, "Entering code area...");

					String[] serverPrinters = server.getServerPrinters();

					Logger.logDebug(this, methodName, request, "Got Server Printers list.");
				
					// Build the printer array list
					for (int iPrinterCounter=0; serverPrinters != null && iPrinterCounter < serverPrinters.length; iPrinterCounter++)
					{
						// The printer type is fetched from the server separately for each printer
						// name.
						serverPrintersMediator.addPrinter(serverPrinters[iPrinterCounter], server.getServerPrinterType(serverPrinters[iPrinterCounter]));
					}

					// Add the user information to the response
					serverPrintersMediator.setUser(server.getUser());
				}
			}
			else
			{
				serverPrintersMediator.addError("error.parm.null", "repositoryId");
			}
		}                                          
		catch (ODException ode)
		{		
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, ode);
			// Only the low 16 bits of the error id are reported; for example, 0x00010836 becomes
			// 0x0836.
			serverPrintersMediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0x0000ffff));		
		}
		catch (Exception e)
		{	
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			serverPrintersMediator.addError("error.exception.general", e.getMessage());		
		}
		finally
		{
			// Takes the same lock as the main work, so the response is written while no other
			// request uses this connection.
			synchronized (synchObject)
			{
				writeJSONMediator(request, response);
			}
		}
			
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// Always passes; the repositoryId check happens in executeAction.
		return true;
	}

	/**
	 * Create mediator for the Retrieve Printers action
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		ODServerPrinterMediator serverPrintersMediator = new ODServerPrinterMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", serverPrintersMediator);
		return serverPrintersMediator;
	}

	/**
	 * Logs the request parameters when a failure is captured
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		//
		// Read the request parameters
		//
		String repositoryId 	= request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);

	}
}
