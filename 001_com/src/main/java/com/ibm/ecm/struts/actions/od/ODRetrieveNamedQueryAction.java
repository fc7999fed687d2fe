package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODNamedQueryMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODNamedQuery;
import com.ibm.edms.od.ODNamedQueryCriteria;
import com.ibm.edms.od.ODServer;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieve a named query for a folder.
 * @see The  {@link #executeAction(HttpServletRequest, HttpServletResponse)} method contains information about Request Parameters and Outputs.
 *
 */
public class ODRetrieveNamedQueryAction extends ODBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
		    "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		    "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +   
		    "US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	
	/**
	 * Retrieve a named query for a folder.
	 *<p>
	 * Request Parameters:
	 *<ul>
	 *	<li> repositoryId  = request parameter</li>
	 *	<li> template_name = request parameter</li>
	 *	<li> query_name    = request parameter</li>
	 *</ul>
	 * <p>
	 * Outputs:
	 *<ul>
	 *	<li> JSON message response to client</li>
	 *</ul>
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// Ensure that the correct encoding is specified such that runtime parameters are encoded in 
		// a common way.
		if (request.getCharacterEncoding() == null)
			request.setCharacterEncoding("UTF-8");

		request.getSession(false);
		getResources(request);
			
		ODServer server = null;
		Object synchObject = new Object();

		ODFolder folder = null;

		ODNamedQueryMediator namedQueryMediator = (ODNamedQueryMediator) getMediator(request);

		/********************************************************
		 * Read the request parameters                          *
		 ********************************************************/
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		
		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "folderName = " + folderName);
	
		String queryName = request.getParameter("query_name");
		Logger.logDebug(this, methodName, request, "queryName = " + queryName);

		/********************************************************
		 * Confirm that all required parameters have been       *
		 * specified                                            *
		 ********************************************************/
		if (repositoryId != null && repositoryId.trim().length() < 1)
			namedQueryMediator.addError("error.parm.null","repositoryId");
	
		// Missing parameters only add errors; execution still continues into the try block below.
		if (folderName == null || folderName.trim().length() < 1)
			namedQueryMediator.addError("error.parm.null", "template_name");
		
		try
		{
			/********************************************************
			 * Try to get connection and retrieve the named query   *
			 ********************************************************/
			if (repositoryId != null)
			{
				server = this.getConnection(request);
				// Requests sharing one ODServer are serialised on it. A null server gets a private
				// lock object and is reported as not found below.
				if (server == null)
					synchObject = new Object();
				else
					synchObject = server;
				
				if (server == null)
				{
					namedQueryMediator.addError("error.server.notfound", repositoryId);
				}
				else
				{		
					String clientMessage = null;

					synchronized (synchObject)
					{
						ODNamedQuery namedQuery = null;
						
						/****************************************************
						 * Open the folder on the OnDemand server           *
						 ****************************************************/
						namedQueryMediator.setFolderName(folderName);
						
						Logger.logDebug(this, methodName, request, "Invoking Open Folder for " + folderName);
						folder = openFolder(request, server, folderName);
						Logger.logDebug(this, methodName, request, "Finished invoking Open Folder");

						namedQuery = folder.getNamedQuery(queryName);
						namedQueryMediator.setQueryName(queryName);
						
						// Obtain the version of the ODWEK SDK
						namedQueryMediator.setVersion(getODWEKVersion());

						if (namedQuery != null)
						{
							/****************************************************
							 * Retrieve the criteria for the named query and    *
							 * order them by query order                        *
							 ****************************************************/
							int numCriteria = folder.getNumCriteria();
							Vector queryOrderSSCriterias = new Vector(numCriteria);
								
							String[] queryOrderFolderCriterias = folder.getQueryOrder();
															
							ODNamedQueryCriteria ssCriteria = null;
							ODCriteria odCriteria;
							String dataType;
							String[] values;
								
							// Iterate through the complete list of criterias in query order and pick the criterias for the named query only
							for (int iQueryCounter=0; iQueryCounter < queryOrderFolderCriterias.length; iQueryCounter++)
							{
								// Walks the folder's full query order so returned criteria follow
								// the folder's ordering. Folder criteria that the named query does
								// not define come back null and are skipped.
								ssCriteria = namedQuery.getCriteria(queryOrderFolderCriterias[iQueryCounter]);
								
								if (ssCriteria != null)
								{
									odCriteria = folder.getCriteria(ssCriteria.getName());
									dataType = ODUtil.getCriteriaType(odCriteria, odCriteria.getDefaultFmt());
									values = ssCriteria.getSearchValues();
									
									for (int i=0; i<values.length; i++)
									{
										// NOTE: we're treating the search values differently depending on the criteria data type.
										// For dates, we're keeping the search value as a string.
										// For all other data types, we're converting them to a JSONObject/JSONArray.
										if (values[i] != null && values[i].trim().length() > 0 && !ODUtil.canGetDate(request, values[i], odCriteria.getDefaultFmt(), dataType.equalsIgnoreCase("xs:timestamp")))
										{
											values[i] = ODUtil.getJSONValueForODWEKString(request, values[i], odCriteria, false).toString();
										}
									}
									queryOrderSSCriterias.add(ssCriteria);
								}															
							}

							namedQueryMediator.setCriterias(queryOrderSSCriterias.elements());
							namedQueryMediator.setPublicQuery(namedQuery.isPublic());
							clientMessage = "folder.query.retrieved";
						}
						else
						{
							clientMessage = "folder.query.notfound";
						}
					}

					// Added outside the lock once the result is known. The folder.query.notfound
					// message is added as a message, not an error.
					namedQueryMediator.addMessage(clientMessage, queryName);
				}
			}
			else
			{
				namedQueryMediator.addError("error.parm.null", "repositoryId");
			}
		}
		catch (ODException ode)
		{
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, ode);
			// "&" is escaped first so the ampersands introduced by "&lt;" and "&gt;" are not
			// escaped again; for example, "a<b&c" becomes "a&lt;b&amp;c".
			String cleansedFolderName = folderName == null ? "" : folderName.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			// These two error ids are reported with the opensearchnotfound message naming the
			// folder. Any other OnDemand error is reported with its raw message.
			if (ode.getErrorId() == 2152 || ode.getErrorId() == 2113)
			{
				namedQueryMediator.addError("error.exception.opensearchnotfound", cleansedFolderName);
			}
			else
			{
				namedQueryMediator.addError("error.exception.general", ode.getMessage());	
			}
		}
		catch (Exception e)
		{	
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			namedQueryMediator.addError("error.exception.general", e.getMessage());		
		}
		finally
		{
			// Takes the same lock as the main work, so writing the response and closing the folder
			// are serialised with other users of the same connection.
			synchronized (synchObject)
			{
				writeJSONMediator(request, response);

				if (folder != null)
					folder.close();
			}
		}
			
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// Always passes; parameter checks happen in executeAction.
		return true;
	}
	
	/**
	 * Create mediator for the Retrieve Named Query action
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		ODNamedQueryMediator namedQueryMediator = new ODNamedQueryMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", namedQueryMediator);
		return namedQueryMediator;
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
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
	
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "folderName = " + folderName);

		String queryName = request.getParameter("query_name");
		Logger.logInfo(this, methodName, request, "queryName = " + queryName);
	}
}
