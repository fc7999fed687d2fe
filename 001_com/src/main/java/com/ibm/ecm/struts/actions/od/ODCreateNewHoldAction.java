/*
 * Adds a hold, named by hold_name and described by hold_desc, on the OnDemand server of the
 * request's connection. executeAction checks the repository id and the ODWEK version, then calls
 * addHold while holding the server's lock. It records a message or an error on a plain
 * BaseMediator, and its finally block writes that mediator as JSON on every path. validateRequest
 * accepts every request.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODCreateNewHoldAction extends ODBaseAction
{
	/**
	 * Writes the repository id, hold name and hold description at info level; both catch blocks
	 * call it before recording their error.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object instance, String method)
	{
		String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, method, request, "repositoryId = " //$NON-NLS-1$
				+ repositoryId);
		String holdName = request.getParameter("hold_name");
		Logger.logInfo(this, method, request, "holdName = " + holdName); //$NON-NLS-1$    

		String holdDesc = request.getParameter("hold_desc");
		Logger
				.logInfo(this, method, request, "holdDescription = " + holdDesc); //$NON-NLS-1$ 
	}

	/**
	 * Creates a new hold on the OnDemand server.
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		final String sMethodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, sMethodName, request);

		request.getSession(false);

		// get the global and request specific resources
		getResources(request);

		// we assign a dummy object to the synch object because
		// we can't synchronize on null.
		ODServer server = null;
		Object synchObject = new Object();
		Enumeration holds = null;
		BaseMediator mediator = getMediator(request);
		String message = null;
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, sMethodName, request, "repositoryId = " //$NON-NLS-1$
				+ repositoryId);

		String holdName = request.getParameter("hold_name");
		Logger
				.logDebug(this, sMethodName, request, "holdName = " + holdName); //$NON-NLS-1$    

		String holdDescription = request.getParameter("hold_desc");
		Logger.logDebug(this, sMethodName, request, "holdDescription = " //$NON-NLS-1$
				+ holdDescription);

		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, sMethodName, request, "folderName = " //$NON-NLS-1$
				+ folderName);

		// A blank repository id counts as missing and is set to null, so the try block skips all
		// server work.
		if ((repositoryId == null) || (repositoryId.trim().length() < 1))
		{
			mediator.addError("error.parm.null", "repositoryId");
			repositoryId = null;
		}

		try
		{

			if (repositoryId != null)
			{
				// get the ODServer object for the connection
				server = (ODServer) getConnection(request);
				synchObject = (server == null) ? new Object() : server;
				// Compares version strings split on "."; with an older ODWEK, only a log entry is
				// written and the mediator gets neither a message nor an error.
				if (Util.isVersionOrLater(this.getODWEKVersion(), "8.1.0.0", ".")) // holds require ODWEK 8.1.0.0 or later
				{
					synchronized (synchObject)
					{

						// Both parameters must be present; empty strings still pass, and a missing
						// one yields error.fatal.
						if (holdName != null && holdDescription != null)
						{
							try
							{
								server.addHold(holdName, holdDescription);
							}
							catch (NullPointerException npe)
							{
								// passed on so that no hold is reported as created
								throw npe;
							}
							// Added only after addHold returns without throwing.
							mediator.addMessage("rm.results.create", holdName);
						}
						else
						{
							mediator.addError("error.fatal");
						}
					} // synchronized
				}
				else
				{
					// log error.
					Logger.logError(this, sMethodName, request,
							"Holds are not support for odwek " + this.getODWEKVersion());

				}

			} // VALID repositoryId
			else
			{
				mediator.addError("error.parm.null");
			}

		}
		catch (ODException ode)
		{
			logFDC(request, response, null, sMethodName);

			Logger.logError(this, sMethodName, request, ode);

			// Only the low 16 bits of the error id are reported, so an id of 0x10005 shows as 5.
			mediator.addError("error.exception.ondemand", ode.getErrorMsg(),
					new Integer(ode.getErrorId() & 0x0000FFFF));

		} catch (Exception e) {
			logFDC(request, response, null, sMethodName);

			// This is generic error case.  It catches all uncaught exceptions.
			Logger.logError(this, sMethodName, request, e);

			// Stays null when the exception carries no message.
			String eMsg = null;
			if (e.getMessage() != null)
			{
				eMsg = e.getMessage();
			}
			mediator.addError("error.exception.general", eMsg);

		} finally {

			// The response is written on every path, under the same lock as the hold call when a
			// connection was found.
			synchronized (synchObject)
			{
				writeJSONMediator(request, response);

			}
		}
		Logger.logExit(this, sMethodName, request);

	} // executeAction

	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{

		// Always true; the parameter checks happen inside executeAction.
		return true;
	} // validateRequest	

	protected BaseMediator createMediator(HttpServletRequest request)
	{
		BaseMediator mediator = new BaseMediator(request, getResources(request),
				request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	} // createMediator
}
