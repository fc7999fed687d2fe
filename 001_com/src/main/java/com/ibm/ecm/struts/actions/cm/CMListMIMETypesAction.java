/*
 * Serves a request that lists the MIME types defined in the Content Manager datastore, sorted and
 * without duplicates, and returns them as JSON through a mediator. createMediator builds a
 * CMListMIMETypesMediator and stores it on the request under "mediator". validateRequest requires
 * a non-blank action. executeAction runs the listing only for action "list", maps any exception to
 * a "desktop.configError" error, and then writes the mediator as JSON. The listing reads every
 * MIME type definition while holding a lock on the datastore, skips the definition named
 * "MIMETYPE", orders the MIME strings with a Collator and hands the sorted vector to the mediator.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMListMIMETypesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKMimeTypeMgmtICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMListMIMETypesAction extends CMBaseAction
{

	/**
	 * Implement this method to create the mediator 
	 */
	protected BaseMediator createMediator(HttpServletRequest request) 
	{
		final String METHOD_NAME = "createMediator";
		
		Logger.logEntry(this, METHOD_NAME, request);
		
		CMListMIMETypesMediator MIMETypeListMediator = new CMListMIMETypesMediator(request, getResources(request), request.getLocale() );
		
		// Place the mediator on the request, at this address and return it
		request.setAttribute("mediator", MIMETypeListMediator);
		
		Logger.logExit(this, METHOD_NAME, request);
		
		return MIMETypeListMediator; 
	}
	
	/**
	 * Implement this method to execute the request
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		final String METHOD_NAME = "executeAction";
		
		Logger.logEntry(this, METHOD_NAME, request);
		
		CMListMIMETypesMediator MIMETypeListMediator = (CMListMIMETypesMediator) getMediator(request);
		// Get the user action
		
		String action = request.getParameter("action");
		try
		{
			// The match is exact and case-sensitive; any other action is logged and the response
			// still goes out with no MIME types and no added error.
			if ( action.equals("list") )
			{
				getCMMIMETypeList(request,response);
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
			MIMETypeListMediator.addError("desktop.configError");
			setRequestHasErrors(request, true);
		}
		writeJSONMediator(request,response);		
		Logger.logExit(this, METHOD_NAME, request);
		
	}

	/**
	 * Returns a new empty Vector without querying the datastore; the listing itself is done by the
	 * two-argument overload.
	 */
	private Collection getCMMIMETypeList(HttpServletRequest request) throws Exception
	{
		final String METHOD_NAME = "getCMMIMETypeList";
		
		Logger.logEntry(this, METHOD_NAME, request);
		
		Collection c = new Vector();
		
		Logger.logExit(this, METHOD_NAME, request);
		
		return(c);
	}
	
	private void getCMMIMETypeList(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String METHOD_NAME = "getCMMIMETypeList";

		Logger.logEntry(this, METHOD_NAME, request);

		Vector MIMETypeCollection = new Vector();
		Vector sortedMIMETypeCollection = new Vector();

		DKDatastoreICM dsICM = getDataStore(request);
		
		// Serializes this datastore access with any other code that synchronizes on the same
		// datastore object.
		synchronized(dsICM)
		{
			try	
			{
		
				DKMimeTypeMgmtICM mimeTypeMgmt = CMUtil.getMimeTypeMgmt(dsICM);

				dkCollection   coll = mimeTypeMgmt.listMimeTypes();
				dkIterator     iter = coll.createIterator();
	
				/* loop through MIME types in collection */
				while (iter.more())  
				{
					DKMimeTypeDefICM mimeType = (DKMimeTypeDefICM) iter.next();
					// don't list the 'MIMETYPE' MIME type
					if (!mimeType.getName().equals("MIMETYPE")) {
						MIMETypeCollection.add(mimeType.getMimeType());
						// The check keeps the long debug string from being built when debug
						// logging is off.
						if (Logger.isDebugLogged()) {
							Logger.logDebug(this, METHOD_NAME, request, "MIME type ID='" + mimeType.getId() 
									+ "' name='" + mimeType.getName() + "' type='" + mimeType.getMimeType() 
									+ "' suffixes='" + mimeType.getSuffixes() + "'");
						}
					}
				}
				
				// sort locale specific strings
				Collator collator = Collator.getInstance();
				// Collator.getInstance() uses the JVM default locale, not the request locale. The
				// TreeSet both sorts and removes duplicates by collator comparison, so if two
				// definitions both map to "text/plain", only one entry survives.
				TreeSet set = new TreeSet(collator);

				for (int i=0; i<MIMETypeCollection.size(); i++) {
					set.add(MIMETypeCollection.elementAt(i));
				}
				
				// The set is copied into a Vector in ascending collation order. This sorted
				// vector, not the raw MIMETypeCollection, is what the mediator receives.
				for (Iterator i = set.iterator(); i.hasNext();) {
					String s = (String) i.next();
					sortedMIMETypeCollection.addElement(s);
				} // sorted collection
			}
			catch (Exception e)
			{
				Logger.logError(this, "getCMMIMETypeList", request, e);
				// Rethrown after logging so executeAction records the configuration error; the
				// mediator's collection is then left unset.
				throw e;
			}
		}
		
		CMListMIMETypesMediator MIMETypeListMediator = (CMListMIMETypesMediator) getMediator(request);
		MIMETypeListMediator.setCMMIMETypeCollection(sortedMIMETypeCollection);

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
		
		// A null or whitespace-only action records "error.parm.null". The return value reflects
		// the request-wide error flag, so errors flagged earlier on the request also make
		// validation fail.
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
