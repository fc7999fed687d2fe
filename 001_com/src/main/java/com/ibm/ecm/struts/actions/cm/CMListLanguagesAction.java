/*
 * Serves a request that lists the natural languages known to the Content Manager datastore and
 * returns them as JSON through a mediator. createMediator builds a CMListLanguagesMediator and
 * also stores it on the request under "mediator". validateRequest rejects a missing or blank
 * action. executeAction runs the listing only for action "list" and turns any exception into a
 * "desktop.configError" error. The listing queries the datastore's admin interface while holding a
 * lock on the datastore, then gives the collected entries to the mediator, which writeJSONMediator
 * renders.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMListLanguagesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.common.DKDatastoreAdminICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreAdmin;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMListLanguagesAction extends CMBaseAction
{

	/**
	 * Implement this method to create the mediator 
	 */
	protected BaseMediator createMediator(HttpServletRequest request) 
	{
		final String METHOD_NAME = "createMediator";
		Logger.logEntry(this, METHOD_NAME, request);
		
		CMListLanguagesMediator languageListMediator = new CMListLanguagesMediator(request, getResources(request), request.getLocale() );
		
		// Place the mediator on the request, at this address and return it
		request.setAttribute("mediator", languageListMediator);
		
		Logger.logExit(this, METHOD_NAME, request);
		
		return languageListMediator; 
	}
	
	/**
	 * Implement this method to execute the request
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		final String METHOD_NAME = "executeAction";
		Logger.logEntry(this, METHOD_NAME, request);
		
		CMListLanguagesMediator languageListMediator = (CMListLanguagesMediator) getMediator(request);
		// Get the user action
		
		String action = request.getParameter("action");
		try
		{
			// Only the exact, case-sensitive value "list" starts the listing; any other action is
			// only logged, so the response is still written, holding no languages and no added
			// error.
			if ( action.equals("list") )
			{
				getCMLanguageList(request,response);
			}
			else
			{
				Logger.logError(this, "executeBaseAction", request, "Invalid action type: " + action);
			}
		}
		catch (Exception ex)
		{
			Logger.logError(this, METHOD_NAME, request, ex);
			
			String operator = request.getParameter("operator");
			languageListMediator.addError("desktop.configError");
			setRequestHasErrors(request, true);
		}
		// Runs after both the successful path and the caught-exception path, so the client
		// receives either the language list or the recorded error.
		writeJSONMediator(request,response);		
		Logger.logExit(this, METHOD_NAME, request);
		
	}

	/**
	 * Returns a new empty Vector without touching the datastore; the two-argument overload below
	 * does the real listing.
	 */
	private Collection getCMLanguageList(HttpServletRequest request) throws Exception
	{
		final String METHOD_NAME = "getCMLanguageList";
		
		Logger.logEntry(this, METHOD_NAME, request);
		
		Collection c = new Vector();
		
		Logger.logExit(this, METHOD_NAME, request);
		
		return(c);
	}
	
	private void getCMLanguageList(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String METHOD_NAME = "getCMLanguageList";

		Logger.logEntry(this, METHOD_NAME, request);

		Collection languageCollection = new Vector();

		DKDatastoreICM dsICM = getDataStore(request);
		
		// Serializes this admin query with any other code that synchronizes on the same datastore
		// object.
		synchronized(dsICM)
		{
			try	
			{
		
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
				dkDatastoreAdmin dsAdmin = dsDefICM.datastoreAdmin();
	
				// If the admin object is not an ICM admin, the loop is skipped and the mediator
				// receives an empty collection rather than an error.
				if( dsAdmin instanceof DKDatastoreAdminICM )
				{
					dkCollection coll = ((DKDatastoreAdminICM)dsAdmin).listNLSLanguages();
					// Loop through the collection
					dkIterator iter = coll.createIterator();
					while (iter.more())
					{
						// Each element is a String array, and only its first element is kept, so
						// one entry per language is added in the order the datastore returns them.
						String[] lang = (String[]) iter.next();
						languageCollection.add(lang[0]);
					}
				}
			}
			catch (Exception e)
			{
				Logger.logError(this, "getCMLanguageList", request, e);
				// Rethrown after logging so executeAction adds the configuration error; in that
				// case the mediator is never given a collection.
				throw e;
			}
		}
		
		CMListLanguagesMediator languageListMediator = (CMListLanguagesMediator) getMediator(request);
		languageListMediator.setCMLanguageCollection(languageCollection);

		Logger.logExit(this, METHOD_NAME, request);
	}
	
	/**
	 * Validate the HTTP Request and return errors, if any
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response ) 
	{
		final String METHOD_NAME = "validateRequest";
		
		Logger.logEntry(this, METHOD_NAME, request);
		
		getResources(request);
		BaseMediator baseMediator = getMediator(request);
		
		// Check the request parameter once to extract the command name
		String action = request.getParameter("action");
		
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: action = " + action );
		
		// A null or whitespace-only action records "error.parm.null". The result comes from the
		// request-wide error flag, so any error flagged earlier on the same request also fails
		// validation.
		if ( action == null || action.trim().length() == 0 )
		{
			baseMediator.addError("error.parm.null", "action");
			setRequestHasErrors(request, true);
		}
			
		Logger.logExit(this, METHOD_NAME, request);
		
		return !getRequestHasErrors(request);
	}
	
	protected void logFDC(HttpServletRequest request, HttpServletResponse response,	Object params, String prefix)	{}
}
