package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.mediator.od.ODUpdateHoldsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODSearchResultsBean;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODHold;
import com.ibm.edms.od.ODServer;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODRemoveHoldAction extends ODBaseAction
{
	/**
	 * Removes the requested documents from the named holds
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
		throws Exception	
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		// docid and hold_names must both be present: their arrays are read without a null check
		// before the try block.
		request.getSession(false);
		this.getResources(request);
		ODSearchResultsMediator searchResultsMediator = new ODSearchResultsMediator(request, getResources(request), request.getLocale());
		ODServer server = null;
		Object synchObject= new Object();
		Enumeration holds = null;
		ODFolder folder = null;
		ODUpdateHoldsMediator mediator = (ODUpdateHoldsMediator) getMediator(request);
		String	message = null;

		String desktopName = request.getParameter("desktop");				
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);				
		String docIds[] = request.getParameterValues("docid");
		Vector documentIDs = new Vector(docIds.length);
		for (int i = 0; i < docIds.length; i++)
		   documentIDs.addElement(docIds[i]);
		for (int i = 0; i < documentIDs.size(); i++)
		   Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + documentIDs.get(i));		
		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: folderName = " + folderName);		
		String holdNamesArray[] = request.getParameterValues("hold_names");		
		Vector holdNames = new Vector();
		for (int i = 0; i < holdNamesArray.length; i++)
			holdNames.addElement(holdNamesArray[i]);
		for (int i = 0; i < holdNames.size(); i++)
			Logger.logDebug(this, methodName, request, "Request Parameter:  holdNames = " + (String)holdNames.get(i));		

		if (repositoryId == null || repositoryId.trim().length() < 1)
		{
			mediator.addError("error.parm.null", "repositoryId");
			// Setting a blank id to null makes the connection step below skip straight to the else
			// branch.
			repositoryId = null;
			
		}
		
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);		
    	if (repositoryConfig != null)	
    	{
		    // Results are returned as one page of up to 200 rows.
		    searchResultsMediator.setPageSize(200);
			searchResultsMediator.setShowDocLocation(repositoryConfig.isShowDocLocation());
			Logger.logDebug(this, methodName, request, "showDocLocation = " + repositoryConfig.isShowDocLocation());		
    	}
    	
    	try
		{
    		//
    		// Check for a valid connection
    		//   
    		if (repositoryId != null)
    		{
	    		server = this.getConnection(request);
	        	// Synchronize on the server if extracted information from server object, 
	        	// otherwise just use an unused object
	    		synchObject = (server == null) ? new Object() : server;	
	    		// Older versions only log an error; no hold is changed and the response written in
	    		// the finally block carries no new message.
	    		if (Util.isVersionOrLater(this.getODWEKVersion(), "8.1.0.0", "."))
	    		{
		    		synchronized (synchObject)
	                {
		        		Logger.logDebug(this, methodName, request, "Entering code area...");		
		        		//
		        		// Open the folder.
		        		//
		        		folder = this.openFolder(request, server, folderName);
		        		// The folder is given to the results mediator before any hits are
		        		// recreated from it.
		        		searchResultsMediator.setFolder(folder);
		        		Logger.logDebug(this, methodName, request, "Opened folder: " + folderName);	
		        		
		    			Logger.logDebug(this, methodName, request, "Opened folder: " + folderName);	
		        		//
		        		// Recreate hit(s) to detect status changes
		        		// then we can set status properly in SearchResultsBean 
		        		//
		        		int iHitCounter;
		        		String docID = null;
		        		Vector vectorHits = new Vector(documentIDs.size()); 
		        		Vector vectorIDs = new Vector(documentIDs.size()); 
		        		HashMap updatedDocIds = new HashMap(documentIDs.size());
		        		ODHit hit = null;
		        		for (iHitCounter = 0; iHitCounter < documentIDs.size(); iHitCounter++)
		        		{
		        			// Recreate the hit
		        			docID = (String) documentIDs.get(iHitCounter);
		        			// Recreating each hit from its id reads its current state, including
		        			// its hold status, from the server.
		        			hit = folder.recreateHit(docID);
		        			Logger.logDebug(this, methodName, request, "id : " + iHitCounter + " = " + docID);		
		        			vectorHits.add(hit);
			    			// Ids are captured before the release so they can later be paired with
			    			// the ids the hits report afterwards.
			    			vectorIDs.add(hit.getDocId());
			    			Logger.logDebug(this, methodName, request, " docid " + hit.getDocId());
			    			Logger.logDebug(this, methodName, request, "isOnhold " + hit.isOnHold());
		        		}    		
		        		Logger.logDebug(this, methodName, request, "Recreated " + vectorHits.size() + " hit(s). " + folderName);

			    		searchResultsMediator.setSearchMessage(folder.getSearchMessage());	    			    				    		
					   	// Indexed by hold name; if two holds share a name, the one enumerated
					   	// later replaces the earlier one in the map.
					   	holds = server.getHolds();
			    		HashMap holdsMap = new HashMap();
					   	while(holds.hasMoreElements())
					   	{
					   	   ODHold hold = (ODHold)holds.nextElement();
					   	   holdsMap.put(hold.getName(), hold);
					   }		    		
			    		//
			    		// Remove the hit(s) from hold
			    		// 
			    		int itemsRemovedFromHolds = 0;		    			
				   	    ODHold hold;
				   		// Requested names with no matching hold are skipped silently.
				   		for (int i = 0; i < holdNames.size(); i++)
				   	    {
			    			hold = (ODHold)holdsMap.get(holdNames.get(i));
		    				if (hold != null)
		    				{
		    		    		// remove hits from hold
		    		    		folder.HoldReleaseHits(vectorHits, hold);
		    		    		// Counts holds, not documents: releasing 3 documents from 2
		    		    		// matching holds gives 2, and the singular message key is used
		    		    		// only when it is 1.
		    		    		itemsRemovedFromHolds++;
		    				}
				   	    }		    	
			    			        	
		    			// recreate the hits
		    			Vector recreatedHits = new Vector(vectorHits.size());	    			    			
		    	    	for (int i = 0; i < vectorHits.size(); i++)
		    	    	{
		    	    		//  use original hits
		    	    		String origDocId = (String)vectorIDs.get(i);
		    	    		hit = (ODHit)vectorHits.get(i);
		    	    		// The id is read from the hit after the release, so it may differ from
		    	    		// the id captured earlier at the same index.
		    	    		String newDocID = hit.getDocId();
		        			Logger.logDebug(this, methodName, request, " newdocid " + hit.getDocId());		        			
		    	    			ODHit newHit = folder.recreateHit(newDocID);
		        			Logger.logDebug(this, methodName, request, " isOnhold " + hit.isOnHold());		    			
		        			recreatedHits.add(newHit);
		        			// Maps each post-release id back to the id the client sent, e.g. a
		        			// changed id maps to the old one so the client can find the row to
		        			// update.
		        			updatedDocIds.put(newDocID,origDocId);
			    		}
		
		    	    	// set the map
		        		searchResultsMediator.setUpdatedDocIds(updatedDocIds);	        			        		
			    		searchResultsMediator.setAllow_unknown(false);
			    	    // The bean receives a copy of the recreated hits vector, not the vector
			    	    // itself.
			    	    ODSearchResultsBean searchResultsBean = new ODSearchResultsBean(request, (Vector)recreatedHits.clone());
		    			Logger.logDebug(this, methodName, request, " number of hits found -->  [OD Vector = " + vectorHits.size() + "] [SearchResults Bean = " + searchResultsBean.size() + "]");	        		
			    															
						// set search results mediator in object
			    		searchResultsMediator.setSearchResultsBean(searchResultsBean); 	    		    		    		
			    		mediator.setSearchResultsMediator(searchResultsMediator);		    		
			    		mediator.addMessage((itemsRemovedFromHolds==1 ) ? "rm.results.hold.remove.one" : "rm.results.hold.remove", Integer.valueOf(itemsRemovedFromHolds));
		        	}
				}
	    		else
	    			Logger.logError(this, methodName, request, "Holds are not support for odwek " + this.getODWEKVersion());
    		}	    		
    		else
    			mediator.addError("error.parm.null");	    		    		
		}
		// Catch this, process it and send to the user
		catch (ODException ode)
		{
			// Write the FDC
			this.logFDC(request, response, null, methodName);				
			Logger.logError(this, methodName, request, ode);
			// The error id is masked to its low 16 bits before being shown with the OnDemand error
			// text.
			mediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0xffff));
		}
		// Catch all exceptions
		catch (Exception e)
		{
			// Write the FDC
			this.logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
		}
		finally 
		{
			// Synchronize on the server if extracted information from server object, 
			// otherwise just use an unused object
			synchronized (synchObject)
	        {
				 // Write the response
				 writeJSONMediator(request, response);
				 // Close the folder
				 if (folder != null)
					 folder.close();	    				
	        } 
		}
		Logger.logExit(this, methodName, request);
 	}
	
	/**
	 * Returns the hold with the given name, or the last enumerated hold if none matches.
	 */
	private ODHold getODHold(Enumeration holds, String holdName)
	{
		ODHold hold = null;
	    while(holds.hasMoreElements())
	    {
	    	hold = (ODHold)holds.nextElement();
	    	if(hold.getName().equals(holdName))
	    		return hold;
	    }
	    return hold;
	}
	
	
	/**
	 * Accepts every request; missing parameters are reported through mediator errors in
	 * executeAction.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		ODUpdateHoldsMediator mediator = new ODUpdateHoldsMediator(request, getResources(request), request.getLocale());
        // The mediator is also stored under the request attribute "mediator" alongside being
        // returned.
        request.setAttribute("mediator", mediator);
        return mediator;	
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);		
		String holdNames[] = request.getParameterValues("hold_names");		
		// Arrays.toString logs every value, e.g. "[A, B]", and prints "null" when the parameter is
		// absent.
		Logger.logInfo(this, methodName, request, "Request Parameter:  holdNames = " + Arrays.toString(holdNames));				
		String documentID[] = request.getParameterValues("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + Arrays.toString(documentID));
    	String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName);		

	}
}
