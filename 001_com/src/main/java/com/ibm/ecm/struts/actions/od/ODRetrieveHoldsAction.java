/*
 * Returns holds for a repository. When docid values are given and list_all_hold_names is present
 * and not "true", it opens the template_name folder, rebuilds each document's hit and combines
 * their holds by name. "applyMultiple" keeps only the holds common to every document, and any
 * other value builds the union without duplicate names. Otherwise it asks the server for all
 * holds. The work runs under the server lock after a version check, and the finally block writes
 * the mediator as JSON and closes the folder.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODRetrieveHoldsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODHold;
import com.ibm.edms.od.ODServer;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class ODRetrieveHoldsAction extends ODBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";
	
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		final String methodName = "executeAction";	
		
		Logger.logEntry(this, methodName, request);
		request.getSession(false);
		MessageResources resources = getResources(request);
			
		ODServer server = null;
		Object synchObject = new Object();	
		Enumeration holds = null;
		ODFolder folder = null;
		
		ODRetrieveHoldsMediator mediator = (ODRetrieveHoldsMediator) getMediator(request);
		String message = null;
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
			
		// getParameterValues returns every docid value, or null when there are none; the values
		// are copied into a Vector in request order.
		String[] docIds = request.getParameterValues("docid");  // document ID

		Vector documentIDs = new Vector();

		if(docIds != null) {
			for(int idx=0;idx<docIds.length;idx++) {
				documentIDs.addElement(docIds[idx]);
			}
		}

		for(int idx=0;idx<documentIDs.size();idx++) {
			Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + documentIDs.get(idx));
		}

		String folderName = request.getParameter("template_name");  // folder name
		Logger.logDebug(this, methodName, request, "Request Parameter: folderName = " + folderName);

		String listAllHolds = request.getParameter("list_all_hold_names");
		Logger.logDebug(this, methodName, request, "Request Parameter: retrieve all holds = " + listAllHolds);

		if(repositoryId == null || repositoryId.trim().length() < 1)
		{
			mediator.addError("error.parm.null","repositoryId");
			// Blank values become null so the single null test below covers both cases.
			repositoryId = null;
		}
		try 
		{	
			if(repositoryId != null)			
		   	{
				server = getConnection(request);
				synchObject = (server == null) ? synchObject : (Object)server;
				mediator.setServer(server);
			
				String odwekVersion = getODWEKVersion();

				// Only proceed if the ODWEK version is 8.1.0.0 or higher.  Otherwise, return an empty holds flow.
				if (Util.isVersionOrLater(odwekVersion, "8.1.0.0", ".")) {
					synchronized(synchObject) {
						// recreate the hit using the passed in docid and template name
						Logger.logDebug(this, methodName, request, "Entering code area...");
						Vector holdsVector = new Vector();

						// The per-document path needs at least one docid and a list_all_hold_names
						// value other than "true". A missing parameter, or "true", falls through
						// to the full list from the server.
						if ((documentIDs.size()>0) && (listAllHolds!=null && !listAllHolds.equalsIgnoreCase("true"))) {
							// Load required document from ODWEK
							folder = openFolder(request, server, folderName);
							Logger.logDebug(this, methodName, request, "Opened folder: " + folderName);

							Vector vectorHits = new Vector(documentIDs.size());
							// Records whether the first document with holds has filled
							// holdsVector; each later document narrows it instead of adding to it.
							boolean seeded = false;

							searchhits: for (int idx=0; idx<documentIDs.size(); idx++) {
								Logger.logDebug(this, methodName, request, "id : " + idx + " = " + documentIDs.get(idx));
								// Null or empty IDs are skipped without touching the combined
								// list.
								if (documentIDs.get(idx)!=null && ((String)documentIDs.get(idx)).length()>0) {
									String docID = (String)documentIDs.get(idx);
									ODHit hit = folder.recreateHit(docID);
									Vector v = hit.getHolds();
						
									// Under applyMultiple, a document with no holds means no hold
									// can be common to all, so the list is emptied and the loop
									// ends. For example, A holding {H1,H2} and B with null gives
									// an empty result.
									if (v==null && listAllHolds.equalsIgnoreCase("applyMultiple")) {
										holdsVector.clear();
										break searchhits;
									}
									else if (v!=null) {
										// Intersection by name keeps the hold objects already in
										// holdsVector; for example, A {H1,H2,H3} and B {H2,H3,H4}
										// give {H2,H3}.
										if (listAllHolds.equalsIgnoreCase("applyMultiple")) {
											if (!seeded) {
												holdsVector.addAll(v);
												seeded = true;
											}
											else {
												// keep only the holds that this document has as well
												Vector v2 = new Vector();
												for (int ii = 0; ii < holdsVector.size();  ii++) {	
													ODHold holdEle = (ODHold)holdsVector.elementAt(ii);
													for (int jj = 0; jj < v.size();  jj++) {
														ODHold holdEleDoc = (ODHold)v.elementAt(jj);
														if (holdEle.getName().equals(holdEleDoc.getName())) {
															v2.add(holdEle);
															break;
														}
													}
												}
												holdsVector.clear();
												holdsVector = v2;
											}
										}
										else {
											// Union: for each hold already collected, the first
											// same-named entry is removed from this document's
											// vector, and the rest is appended. For example,
											// {H1,H2} plus {H2,H3} gives {H1,H2,H3}.
											for (int ii = 0; ii < holdsVector.size();  ii++) {	
												ODHold holdEle = (ODHold)holdsVector.elementAt(ii);
												for (int jj = 0; jj < v.size();  jj++) {
													ODHold holdEleDoc = (ODHold)v.elementAt(jj);
													if (holdEle.getName().equals(holdEleDoc.getName())) {
														//remove entry that already exists on the holdsVector
														v.remove(holdEleDoc);
														break;
													}
												}
											}
											//append unique entries on 'v' to the holdsVector
											holdsVector.addAll(v);
										}
									}
									Logger.logDebug(this, methodName, request, "recreated hit for : " + docID);
								} 
							}
							Logger.logDebug(this, methodName, request, "Recreated " + vectorHits.size() + " hit(s). " + folderName);
							// Both branches leave holds as an Enumeration, so the loop below
							// treats the combined list and the server list alike.
							holds = holdsVector.elements();
						}
						else {
							Logger.logDebug(this, methodName, request, "getting a list of all holds from server");
							holds = server.getHolds();
						}
						
						// Adds each hold to the mediator and counts it for the success message's
						// count placeholder.
						int holdCounter = 0;
						while(holds.hasMoreElements() == true) {
							holdCounter++;
							ODHold hold = (ODHold)holds.nextElement();
							mediator.addHold(hold);
							Logger.logDebug(this, methodName, request, "add hold: " + hold.getName());
						}
						message = resources.getMessage(request.getLocale(),"holds.retrieve.successful",new Object[]{ (new Integer(holdCounter)) });
					}
				}
				else {
					// Only logged: no mediator error is added, so the JSON reply simply has no
					// holds.
					Logger.logError(this, methodName, request, "Holds are not support for odwek " + odwekVersion);
				}
		   	}
			// Logic error.  Add the error to the mediator
			else			
			{
				mediator.addError("error.parm.null");
			}
		}
		catch (ODException ode)
		{
			logFDC(request, response, null, methodName);  // log FFDC
			Logger.logError(this, methodName, request, ode);
			mediator.addError("error.exception.ondemand",ode.getErrorMsg(), new Integer(ode.getErrorId() & 0xFFFF));   // add the error to the mediator			
		}
		catch (Exception e) 
		{
			logFDC(request, response, null, methodName);  // log FFDC
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general",e.getMessage());   // add the error to the mediator
		}
		finally
		{
			// Runs on success and after either catch, so the JSON is written in every path that
			// reaches here. The folder is closed only if the per-document branch opened it.
			synchronized(synchObject){
				writeJSONMediator(request, response);
				if(folder != null)
					folder.close();	
			}
		}
		Logger.logExit(this, methodName, request);
	}
	
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		ODRetrieveHoldsMediator mediator = new ODRetrieveHoldsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}
	
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}
	
	/**
	 * Logs each parameter at info level; Arrays.toString prints "null" when no docid was sent.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
		String[] documentID = request.getParameterValues("docid");  // document ID
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + Arrays.toString(documentID));
		String folderName = request.getParameter("template_name");  // folder name
		Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName);
		String listAllHolds = request.getParameter("list_all_hold_names");
		Logger.logInfo(this, methodName, request, "Request Parameter: retrieve all holds = " + listAllHolds);	
	}	
}
