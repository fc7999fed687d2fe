/*
 * Deletes one or more named queries from a folder on the request's OnDemand connection and reports
 * the result as JSON. executeAction opens the folder and deletes each query_name value while
 * holding the server's lock. It joins the deleted names into one message and puts the folder's
 * remaining query names on an ODNamedQueriesMediator. The finally block writes the mediator and
 * then closes the folder. validateRequest accepts every request.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODNamedQueriesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODDeleteNamedQueryAction extends ODBaseAction
{

	
	/**
	 * Writes the repository id, folder name and the first query_name value at info level; both
	 * catch blocks call it before recording their error.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object instance, String method)
	{		
		String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger
				.logInfo(this, method, request, "repositoryId = " + repositoryId); //$NON-NLS-1$
		String folderName = request.getParameter("template_name");
		Logger
				.logInfo(this, method, request, "folderName = " + folderName); //$NON-NLS-1$    
		String queryName = request.getParameter("query_name");
		Logger.logInfo(this, method, request,
				"queryName = " + queryName); //$NON-NLS-1$  		
	}

	/**
	 * Deletes the requested named queries of a folder.
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{

		final String sMethodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, sMethodName, request);

		// Must run before the first parameter is read, because the servlet container decodes
		// parameters with the encoding in effect at that time; UTF-8 is used only when the client
		// named no encoding.
		if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        }		
		
		request.getSession(false);

		getResources(request);

		ODServer server = null;
		Object synchObject = new Object();	
		ODFolder folder = null;
		ODNamedQueriesMediator namedQueriesMediator = (ODNamedQueriesMediator) getMediator(request);
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, sMethodName, request,
				"repositoryId = " + repositoryId); //$NON-NLS-1$

		String folderName = request.getParameter("template_name");
		Logger
				.logDebug(this, sMethodName, request, "folderName = " + folderName); //$NON-NLS-1$    

		// Holds every value of the repeated query_name parameter, or null when none was sent.
		String[] queryNames = request.getParameterValues("query_name"); //$NON-NLS-1$
		Logger.logDebug(this, sMethodName, request, "queryNames = " + queryNames); //$NON-NLS-1$ 		

		// These checks add errors but do not stop processing; only a null repositoryId skips the
		// server work below.
		if ((repositoryId == null) || (repositoryId.trim().length() < 1))
		{
			namedQueriesMediator.addError("error.parm.null", "repositoryId");
		}

		if ((folderName == null) || (folderName.trim().length() < 1))
		{
			namedQueriesMediator.addError("error.parm.null", "template_name");
		}

		try
		{
			if (repositoryId != null)
			{

				// get the ODServer object for the connection
				server = (ODServer) getConnection(request);
				synchObject = (server == null) ? new Object() : server;

				// Without a server object nothing is opened, so folder stays null and the finally
				// block has nothing to close.
				if (server == null)
				{
					Logger.logInfo(this, sMethodName, request,
							"Could not find server in server list");
					namedQueriesMediator.addError("error.server.notfound", repositoryId);
				}
				else
				{
					// delete the named queries
					StringBuffer sbQueriesDeleted = new StringBuffer();
					int deleteCount = 0;
					synchronized (synchObject)
					{
						namedQueriesMediator.setFolderName(folderName);
						Logger.logDebug(this, sMethodName, request,
								"Invoking Open Folder for " + folderName);
						folder = openFolder(request, server, folderName);
						Logger.logDebug(this, sMethodName, request,
								"Finished invoking Open Folder");

						// For the names a, b and c, the loop builds "a,b,c" and deleteCount ends
						// at 3; the comma is added only before the second and later names.
						if ( queryNames != null)
						{
							for(String queryName:queryNames)
                            {
                            // An ODException from either call ends the loop. Queries already
                            // deleted stay deleted, and no success message is added.
                            folder.getNamedQuery(queryName);
                            folder.deleteNamedQuery(queryName);
                            
                            // Append comma separator between query names in message
                            if ( deleteCount > 0 )                        	
                            	sbQueriesDeleted.append(",");
                            
                            sbQueriesDeleted.append(queryName);
                            deleteCount = deleteCount + 1;
                            }
						}
						// The names left after the deletions are read while the lock is still
						// held.
						namedQueriesMediator.setQueryNames(folder.getNamedQueryNames());
					}	
					// Exactly one deletion uses the singular message. Zero or several use the
					// plural one, with an empty list when no names were sent.
					if ( deleteCount == 1 )
						namedQueriesMediator.addMessage("folder.query.deleted",
														sbQueriesDeleted.toString());
					else
						// Otherwise use the plural message
						namedQueriesMediator.addMessage("folder.queries.deleted",
														sbQueriesDeleted.toString());
						
				}

			} // VALID repositoryId
			else
			{

				namedQueriesMediator.addError("error.parm.null", "repositoryId");

			}

		}

		catch (ODException ode)
		{
			logFDC(request, response, null, sMethodName);

			Logger.logError(this, sMethodName, request, ode);
			// "&" is escaped first so the entities added for "<" and ">" are not escaped again.
			// For example, "a<b&c" becomes "a&lt;b&amp;c".
			String cleansedFolderName = (folderName == null) ? "" : folderName.replaceAll("&", "&amp;").replaceAll(
					"<", "&lt;").replaceAll(">", "&gt;");
			// Error ids 2152 and 2113 are reported as a folder not found, using the escaped folder
			// name; any other id shows the exception's message.
			if (ode.getErrorId() != 2152 && ode.getErrorId() != 2113)
			{
				namedQueriesMediator.addError("error.exception.general", ode.getMessage());
			}
			else
			{
				namedQueriesMediator.addError("error.exception.opensearchnotfound",
						cleansedFolderName);
			}

		} catch (Exception e) {
			logFDC(request, response, null, sMethodName);

			// This is generic error case.  It catches all uncaught exceptions.
			Logger.logError(this, sMethodName, request, e);

			String eMsg = null;
			if (e.getMessage() != null)
			{
				eMsg = e.getMessage();
			}
			namedQueriesMediator.addError("error.exception.general", eMsg);

		} finally {

			// return the JSON object
			synchronized (synchObject)
			{
				writeJSONMediator(request, response);
				// folder is non-null only if openFolder returned. It is closed after the JSON is
				// written, still under the lock.
				if (folder != null)
				{
					folder.close();
				}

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
		// Builds the named-queries mediator with the request's resources and locale and stores it
		// under the "mediator" request attribute.
		ODNamedQueriesMediator namedQueriesMediator = new ODNamedQueriesMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", namedQueriesMediator);
		return namedQueriesMediator;
	} // createMediator
}
