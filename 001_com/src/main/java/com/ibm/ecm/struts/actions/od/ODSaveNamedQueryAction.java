package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODCriteriasMediator;
import com.ibm.ecm.mediator.od.ODNamedQueryMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.od.ODCriteriaBean;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODNamedQuery;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODSaveNamedQueryAction extends ODBaseAction {

	boolean debug = false;     // Used for debug only
	
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
											"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " + 
											"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " + 
											"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
											"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
											"US Government Users Restricted Rights " +
											"Use, duplication or disclosure restricted by GSA ADP Schedule " +
											"Contract with IBM Corporation";

	/*
	 (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.od.ODBaseAction#executeAction(
	 *                                    javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String msg;             // Text message place holder
		String methodName = "executeAction";
		
		Logger.logEntry(this, methodName, request);
		
/*
 Save named query operations require several steps
 
 1. Open a connection to OnDemand
 2. Open folder
 3. Fill the folder criteria with the search values
 4. Save query name to server
 5. Set query name and query public in mediator and return to client
 6. Send message and handle exceptions
 
 */

		// Initialize required values
		request.getSession(true);

		getResources(request);

		ODServer server = null;
		ODFolder folder = null;
		// Starts as a private lock object so that the finally block still has something to
		// synchronize on if getConnection throws.
		Object synchObject = new Object(); // local folder object for synchronization

		ODNamedQueryMediator namedQueryMediator = (ODNamedQueryMediator) getMediator(request);

		// Get required parameters to do work
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " +  repositoryId );
		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "folderName = " +  folderName );
		String searchName = request.getParameter("query_name");
		Logger.logDebug(this, methodName, request, "searchName = " +  searchName );
		String jsonCriteria = request.getParameter("saved_criterias");
		Logger.logDebug(this, methodName, request, "jsonCriteria = " +  jsonCriteria );
		// A missing parameter, or any text other than "true" (case ignored), gives false.
		boolean isPublicSearch = Boolean.valueOf(request.getParameter("query_public")).booleanValue();
		Logger.logDebug(this, methodName, request, "isPublicSearch = " +  isPublicSearch );
								
		// Make sure required parameters are not null
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			namedQueryMediator.addError("error.parm.null", "repositoryId");
		}
		if (folderName == null || folderName.trim().length() < 1) {
			namedQueryMediator.addError("error.parm.null", "template_name");
		}
		if (jsonCriteria == null || jsonCriteria.trim().length() < 1) {
			namedQueryMediator.addError("error.parm.null", "saved_criterias");
		}
		
		// Connect to the OnDemand server
		try	{
			// Missing parameters only record errors and do not stop processing. Only a null
			// repositoryId skips the server work.
			if (repositoryId != null) {
				// Open connection object to the server, setup synch object and sync on it
				// NOTE: the server CAN BE NULL
				server = getConnection(request);
				// The server connection doubles as the lock, so the finally block synchronizes on
				// the same object as the work above. Without a server, a fresh unshared object is
				// used instead.
				synchObject = ((server == null) ? new Object() : server);
				if (server == null) {
					namedQueryMediator.addError("error.server.notfound", repositoryId);	
				}
				else {
					// Code block synchronized to server connection object
					synchronized(synchObject) {
						// set name of folder in mediator
						namedQueryMediator.setFolderName(folderName);
				
						// open the folder
						Logger.logDebug(this, methodName, request, "Invoking Open Folder for " + folderName);
						folder = openFolder(request, server, folderName);
						Logger.logDebug(this, methodName, request, "Finished invoking Open Folder");
				
						//
						//	Save named query
				
						// setup JSON data to convert into criteria
						JSONArray jsonArrayCriterias = JSONArray.parse(jsonCriteria);
						// build properly formatted Json datagtagram
						JSONObject jsonObject = new JSONObject();
						// The criteria array is wrapped under the same keys the request parameters
						// use.
						jsonObject.put("saved_criterias", jsonArrayCriterias);
						jsonObject.put("template_name", folderName);
						jsonObject.put("query_name", searchName);
						JSONUtils.put(jsonObject, "query_public", isPublicSearch);
						
						// create second named query mediator; this one reads the JSON data on the wire 
						// and supplies the search criteria for saving
						ODNamedQueryMediator reverseMediator = new ODNamedQueryMediator(request, getResources(request), request.getLocale());
						// This separate mediator only turns the client's JSON into criteria beans.
						// The request's own mediator is the one that carries the results back.
						reverseMediator.fromJSONObject(jsonObject);
				
						Enumeration enumWCCriteria = reverseMediator.getCriterias();
						Vector savedSearchCriteriaVector = new Vector(0);

						// Get the character used to separate values in an IN operator
						char inOperatorDelimiter = ODCriteriasMediator.getInOperatorDelimiter(request);
						
						while (enumWCCriteria.hasMoreElements()) {
							ODCriteriaBean tempCriteria = (ODCriteriaBean) enumWCCriteria.nextElement();
							String criteriaName = tempCriteria.getCriteriaName();
							// Criteria names the folder does not know give null, so no operator or
							// values are applied to them.
							ODCriteria tempODCriteria = folder.getCriteria(criteriaName);
							if( tempODCriteria != null ) {
								// Set the operand into the criteria
								int operator = tempCriteria.getOperator();
								tempODCriteria.setOperator(operator);

								// Set the supplied values into the criteria
								String[] values = tempCriteria.getValues();
								// Criteria with a fixed default value keep that value; only the
								// operator is changed.
								if (!tempODCriteria.isDefaultValueFixed()
								  && values != null
							 	  && values.length > 0) {
									// Range and not range (1024, 2048) require two values
									if (operator == 1024
									  || operator == 2048) {
										// For range and not-range operators, a single supplied
										// value sets the lower bound and passes null as the
										// second.
										tempODCriteria.setSearchValues(values[0], values.length > 1 ? values[1] : null);
									}
									else {
										String value = values[0];
										// In and not in (64, 128) join all values with the delimiter
										if (operator == 64
										  || operator == 128) {
											// Null and empty entries are dropped, and no delimiter
											// is added before the first value. For example, with
											// ',' as the delimiter, {"A", "", "B"} becomes "A,B".
											value = "";
											for (String v : values) {
												if (v != null && ! v.isEmpty()) {
													if (! value.isEmpty()) {
														value += inOperatorDelimiter;
													}
													value += v;
												}
											}
										}
										tempODCriteria.setSearchValue(value);
									}
								}
							}
							savedSearchCriteriaVector.add(tempODCriteria);
						}
						// if the name is already used, save over the existing query by its internal name
						boolean found = false;
						// The search stops at the first name that matches. On a match, searchName
						// becomes the internal name, and that internal name is also what the
						// confirmation message reports.
						Enumeration namedQueryNames = folder.getNamedQueryNames();
						while (namedQueryNames.hasMoreElements() && !found) {
							if (namedQueryNames.nextElement().equals(searchName)) {
								searchName = folder.getNamedQuery(searchName).getInternalName();
								found = true;
							}
						}
						
						// Save the named query
						ODNamedQuery namedQuery = folder.saveNamedQuery(searchName, isPublicSearch, savedSearchCriteriaVector.elements(), true);
						
						// setup saved search name and return to mediator
						if( namedQuery != null ) {
							namedQueryMediator.setPublicQuery(namedQuery.isPublic());
							namedQueryMediator.setQueryName(namedQuery.getName());
						}
				
						msg = null;
						if( namedQuery != null ) {
							namedQueryMediator.setCriterias(namedQuery.getCriteria());
							msg = "folder.query.saved";
						}
						else {
							msg = "folder.query.notfound";
						}
						namedQueryMediator.addMessage(msg, searchName );
					}
				}
			}
			else {
				namedQueryMediator.addError("error.parm.null", "repositoryId");
			}
		}
		catch (ODException ode) {
			// handle an OnDemand exception
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, ode);
			// Only the low 16 bits of the error id are reported. For example, 0x00010005 is shown
			// as 5.
			namedQueryMediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0x0FFFF) );
		}
		catch (Exception e) {
			// handle a general exception
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			namedQueryMediator.addError("error.exception.general", e.getMessage());
		}
		finally {
			// Send the response and close the folder
			// Code block synchronized to server connection object
			synchronized(synchObject) {
				// Serialize response back to the client
				writeJSONMediator(request, response);
				// Close the folder
				if (folder != null) {
					// The folder is closed only after the response has been written, still under
					// the server lock. It is null if the server was missing or opening the folder
					// failed.
					folder.close();	
				}
			}
		}
		
			// The debug field is false, so the full JSON is logged only when that field is set to
			// true.
			if (debug)
		{
			Logger.logDebug(this, methodName, request, "JSON response: " + namedQueryMediator.toJSONString() );
		}
		
		Logger.logExit(this, methodName, request);
	}

	// Validate method - always returns true
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// No checks are made before execution; parameter checks happen inside executeAction.
		return true;
	}

	// Required override to get a specialized mediator for named queries
	protected BaseMediator createMediator(HttpServletRequest request) {
		ODNamedQueryMediator namedQueryMediator = new ODNamedQueryMediator(request, getResources(request),
				 request.getLocale());
		// The mediator is also stored as the request attribute "mediator".
		request.setAttribute("mediator", namedQueryMediator);
		return namedQueryMediator;
	}

	// Special method to show important parameters at info level in log file
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)	{
		
		// Parameters are read again from the request and logged at info level so failures are
		// recorded even when debug logging is off.
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " +  repositoryId );
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "folderName = " +  folderName );
		String searchName = request.getParameter("query_name");
		Logger.logInfo(this, methodName, request, "searchName = " +  searchName );
		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " +  desktopName );
		String jsonCriteria = request.getParameter("saved_criterias");
		Logger.logInfo(this, methodName, request, "jsonCriteria = " +  jsonCriteria );
		boolean isPublicSearch = Boolean.valueOf(request.getParameter("query_public")).booleanValue();
		Logger.logInfo(this, methodName, request, "isPublicSearch = " +  isPublicSearch );

	}
}
