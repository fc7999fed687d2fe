/*
 * Places named holds on documents listed in the request and sends the refreshed documents back as
 * a search-results payload. executeAction reads the docid, hold_names and template_name parameters
 * and opens that folder. It rebuilds a hit for each document id, adds the hits to every named hold
 * the server reports, and rebuilds the hits again. The results bean, the map from new to old ids
 * and a count message go onto the update-holds mediator. In the finally block that mediator is
 * written as JSON and the folder is closed, under the same lock used for the hold work.
 */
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

/**
 * This class provides the logic to Apply a hold to the docids passed
 * 
 */
public class ODApplyHoldAction extends ODBaseAction {
	// Refer to the method explanation located in BaseAction for more details
	// about the purpose of this method.
	@Override
	public void executeAction( HttpServletRequest request, HttpServletResponse response ) throws Exception {
		String mn = "executeAction";
		Logger.logEntry(this, mn, request);

		request.getSession(false);
		this.getResources(request);

		// Create the search results mediator that will hold the updated hits.
		ODSearchResultsMediator mediator = new ODSearchResultsMediator( request, getResources(request), request.getLocale() );

		ODServer server = null;
		// The finally block synchronizes on this value, so it must never be null, even when no
		// connection was fetched.
		Object suchronizeObject = new Object();

		Enumeration holds=null;
		ODFolder fd 			= null;

		// Errors and messages for the response are recorded on this mediator.
		ODUpdateHoldsMediator odMediator = (ODUpdateHoldsMediator) getMediator( request );

		String repositoryId = request.getParameter( "repositoryId" );

		Logger.logDebug( this, mn, request, "repoId = " + repositoryId );

		String msg = null;

		String desktop         = request.getParameter( "desktop" );
		Logger.logDebug( this, mn, request, "desktopName = " + desktop );

		String documentID[]	  		=  null;
		String folder_name 			= "";
		String[] holdNames			= null;

		Logger.logDebug( this, mn, request, "repositoryId = " + repositoryId );

		// obtain all needed post parameters from form fields
		//
		documentID  = request.getParameterValues( "docid" );
		// The request must carry at least one docid value, because the array length is read
		// directly.
		Vector docIDs = new Vector(documentID.length);

		for ( int i=0; i < documentID.length; i++ ) {
			docIDs.addElement(documentID[i]);
		}

		for ( int i=0; i < docIDs.size(); i++ ) {
			Logger.logDebug(this, mn, request, "Request Parameter: documentID = " +docIDs.get(i));
		}

		folder_name = request.getParameter( "template_name" );
		Logger.logDebug(this, mn, request, "Request Parameter: folderName = " + folder_name);

		holdNames = request.getParameterValues( "hold_names" );

		Vector vHoldNames = new Vector();

		// As with docid, at least one hold_names value is required here.
		for (int i=0; i < holdNames.length; i++){
			vHoldNames.addElement( holdNames[i] );
		}

		for (int i=0; i< vHoldNames.size(); i++){
			Logger.logDebug(this, mn, request, "Request Parameter:  holdNames = "+(String)vHoldNames.get(i));
		}

		// A blank id such as "  " trims to length 0 and is set to null. The try block then skips
		// all server work and records a second, generic parameter error.
		if ( ( repositoryId == null ) || ( repositoryId.trim().length() < 1 ) ) {
			odMediator.addError( "error.parm.null", "repositoryId" );
			repositoryId = null;
		}

		RepositoryConfig repoCfg = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		if ( repoCfg != null ) {
			// The page size is fixed at 200 and does not come from the repository config.
			mediator.setPageSize(200);
			mediator.setShowDocLocation( repoCfg.isShowDocLocation() );
			Logger.logDebug( this, mn, request, "showDocLocation = " +
					repoCfg.isShowDocLocation() );
		}

		try {
			if ( repositoryId != null) {
				// The connection is looked up in the session's server table using the repositoryId
				// parameter.
				server = this.getConnection( request );

				// Synchronize on the server so requests sharing a connection do not interleave.
				suchronizeObject = ( server == null ) ? new Object() : server;
				if ( Util.isVersionOrLater( this.getODWEKVersion(), "8.1.0.0", "." ) ) {
					// Locking on the shared server serializes requests on the same connection. The
					// finally block takes the same lock again to write the response and close the
					// folder.
					synchronized ( suchronizeObject) {
						Logger.logDebug( this, mn, request, "Entering code area...");

						// Open the folder
						fd = this.openFolder( request, server, folder_name );
						mediator.setFolder( fd );

						Logger.logDebug( this, mn, request, "Opened folder: " + folder_name);

						// Recreate the hits returned from the last search.
						ODHit aHit = null;
						String docId = null;
						Vector vectorHits   =  new Vector( docIDs.size() );
						Vector vectorDocIDs =  new Vector( docIDs.size() );
						HashMap updateDocIds = new HashMap( docIDs.size() );
						// Null or empty ids are skipped. vectorHits and vectorDocIDs are filled
						// together, so index i refers to the same document in both.
						for ( int iHitCounter=0; iHitCounter < docIDs.size(); iHitCounter++ ) {
							if (( docIDs.get( iHitCounter ) != null ) &&
									( ( (String) docIDs.get( iHitCounter ) ).length() > 0 ) ) {
								docId = (String) docIDs.get( iHitCounter );
								aHit = fd.recreateHit( docId );

								vectorHits.add( aHit );
								vectorDocIDs.add( aHit.getDocId() );

								Logger.logDebug( this, mn, request, " docid " +aHit.getDocId());
								Logger.logDebug( this, mn, request, "isOnhold " +aHit.isOnHold());
							}
						}

						Logger.logDebug( this, mn, request, "Recreated " + vectorHits.size() +
								" hit(s). " + folder_name);

						// Save the search message.
						mediator.setSearchMessage( fd.getSearchMessage() );
						holds = server.getHolds();
						// Holds are indexed by name so each requested name resolves with one
						// lookup. If two holds share a name, the later one replaces the earlier.
						HashMap oDHoldsHash = new HashMap();
						while(holds.hasMoreElements()){
							ODHold oDHold = (ODHold)holds.nextElement();
							String holdName = oDHold.getName() ;
							oDHoldsHash.put(holdName, oDHold);
						}
						ODHold hold=null;
						
						// This counts holds applied, not documents. For example, three documents
						// and two matching names give 2. Requested names the server does not know
						// are skipped without an error.
						int itemsPlacedOnHold = 0;
						
						for(int i = 0; i < vHoldNames.size(); i++){
							hold = (ODHold)oDHoldsHash.get(vHoldNames.get(i));
							if (hold != null){
								
								fd.HoldAddHits( vectorHits, hold );
								itemsPlacedOnHold++;
							}
						}
						Vector newHits   =  new Vector( vectorHits.size() );
						
						// Each hit's id is read after the hold is applied and the hit is rebuilt
						// from it. The new id is mapped to the id recorded before the hold.
						for (int i= 0; i < vectorHits.size(); i++){
							String oEDocId = (String) vectorDocIDs.get(i);
							ODHit  ohit = (ODHit)vectorHits.get(i);
							String  newDocID = ohit.getDocId();
							Logger.logDebug( this, mn, request, " newdocid " +ohit.getDocId());
							ODHit aHit_a = fd.recreateHit(newDocID);
							Logger.logDebug( this, mn, request, " isOnhold " +ohit.isOnHold());
							newHits.add(aHit_a);
							updateDocIds.put(newDocID, oEDocId );
						}
						mediator.setUpdatedDocIds( updateDocIds);
						mediator.setAllow_unknown( false );

						// Vector.clone gives the bean its own shallow copy of the list.
						ODSearchResultsBean odSearchResultsBean = new
						ODSearchResultsBean( request, (Vector) newHits.clone() );

						int I = newHits.size();
						int printInt = newHits.size();


						Logger.logDebug(this, mn, request,
								" number of hits found "+" -->  " +
								"[OD Vector = " + printInt + "] [SearchResults Bean = " + I + "]" );

						mediator.setSearchResultsBean( odSearchResultsBean );
						odMediator.setSearchResultsMediator( mediator );
						
						// The singular key is chosen only when exactly one hold was applied. The
						// count is passed as the message argument.
						odMediator.addMessage(itemsPlacedOnHold == 1 ? "rm.results.hold.added.one" : "rm.results.hold.added", 
								itemsPlacedOnHold);
					}
				} else {
					// Only a log entry is written here. No error goes onto the mediator.
					Logger.logError(this, mn, request, "Holds are not support for odwek " +
							this.getODWEKVersion());
				}
			} else {
				odMediator.addError( "error.parm.null" );
			}
		} catch ( ODException ode ) {
			this.logFDC( request, response, null, mn );
			Logger.logError( this, mn, request, ode );
			// Only the low 16 bits of the error id are reported. For example, 0x00050012 becomes
			// 18.
			odMediator.addError( "error.exception.ondemand",
					ode.getErrorMsg(),
					new Integer( ode.getErrorId() & 0x0000ffff ) );

		} catch ( Exception e ) {
			this.logFDC( request, response, null, mn );
			Logger.logError( this, mn, request, e );
			odMediator.addError( "error.exception.general" , e.getMessage());
		} finally {
			// Before cleaning up, send a response to the client.
			synchronized( suchronizeObject) {
				// This runs on success and on every caught error. The response is written before
				// the folder is closed.
				this.writeJSONMediator(request, response);

				if ( fd != null ) {
					fd.close();
				}
			}
		}
		Logger.logExit( this, mn, request );
	}

	/**
	 * Walks the enumeration and returns the first hold whose name equals holdName, consuming
	 * elements as it goes. If nothing matches, it returns the last hold examined, or null for an
	 * empty enumeration.
	 */
	private ODHold getODHold(Enumeration holds,String holdName){
		ODHold hold = null;
		while(holds.hasMoreElements()){
			hold = (ODHold)holds.nextElement();

			if ( hold.getName().equals(holdName)	)
			{
				return hold;
			}
		}
		return hold;
	}

	@Override
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response ) {
		// Every request is accepted. Parameter checks happen inside executeAction.
		boolean valid = true;

		return valid;
	}

	@Override
	protected BaseMediator createMediator( HttpServletRequest request ) {
		ODUpdateHoldsMediator mediator = new ODUpdateHoldsMediator( request, getResources( request ), request.getLocale() );
		// The mediator is published under the "mediator" request attribute as well as returned.
		request.setAttribute( "mediator", mediator );
		return mediator;
	}

	@Override
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String mn ) {
		// Logs the raw parameters at info level when an error occurs. Arrays.toString prints
		// "null" for a missing array, so this logging does not fail when a parameter is absent.
		String repositoryId = request.getParameter( "repositoryId" );
		Logger.logInfo( this, mn, request, "repositoryId = " + repositoryId );

		String[] holdNames			=  request.getParameterValues( "hold_names" );
		Logger.logInfo( this, mn, request, "Request Parameter:  holdNames = " +Arrays.toString(holdNames));

		String[] documentID  = request.getParameterValues( "docid" );
		Logger.logInfo( this, mn, request, "Request Parameter: documentID = " +Arrays.toString(documentID));

		String folder_name = request.getParameter( "template_name" );
		Logger.logInfo( this, mn, request, "Request Parameter: folderName = " + folder_name);
	}
}
