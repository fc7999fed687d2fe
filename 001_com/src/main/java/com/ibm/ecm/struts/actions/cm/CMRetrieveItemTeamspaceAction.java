/*
 * Finds the teamspace that an item belongs to. If the item in the "id" parameter is itself of type
 * ICMTeamspace, its own PID is used; otherwise checkParentForTeamspace walks upward through
 * containing folders. When a teamspace ID is found, CM8TeamspaceService retrieves it, and unless
 * its state is "deleted" it is placed as a one-element list in a TeamspaceListMediator. The
 * mediator is written back as JSON while the datastore lock is held. If no teamspace is found, the
 * JSON carries no teamspaces and no message; an exception becomes a mediator error.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.TeamspaceListMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests for retrieving the teamspace that the specified item belongs to.
 * 
 */
public class CMRetrieveItemTeamspaceAction extends CMBaseAction 
{
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Initialize the config information required for this request
		getConfigInfo(request);

		String itemId = request.getParameter("id");		
		
		TeamspaceListMediator teamspaceListMediator = (TeamspaceListMediator) getMediator(request);
	

		
		// get the connection
		CMConnection connection = getConnection(request);
		DKDatastoreICM dataStore = connection.getDatastore();

		// synchronize to prevent multiple callers using same connection at the
		// same time
		synchronized (dataStore) {
			try {
				DKDDO item = dataStore.createDDOFromPID(itemId); // recreate DKDDO from PID
				Logger.logDebug(this, methodName, request, "Recreated Folder DDO.");
				DKPidICM pid = (DKPidICM)item.getPidObject();
				Logger.logDebug(this, methodName, request, "pid for Item: " + pid);

				// resolve the item type (entity) name from the PID
				final String itemTypeName = CMBaseUtil._getEntityName(pid.getObjectType());								
				String itemPrimaryId = pid.getPrimaryId(); 	
				
				Logger.logDebug(this, methodName, request, "item id: "+itemPrimaryId+" type: "+itemTypeName);
				
				String teamspaceId =null;
				if (itemTypeName.equals("ICMTeamspace"))
				{
					// The request's full PID string is used here, the same form that getPidString
					// supplies in the other branch, so retrieveTeamspace receives one kind of ID
					// either way.
					teamspaceId = itemId;
				} else {
					// look for a teamspace among the item's parent folders
					CMItem teamspaceitem = checkParentForTeamspace(request,itemTypeName,itemPrimaryId,connection);
					// A null result means the folder chain stopped before reaching a teamspace,
					// either because a level had no parent folder or more than one.
					if (teamspaceitem != null)
					{
						teamspaceId = teamspaceitem.getPidString();
					}
				}	
				// When no ID was found, nothing is set on the mediator, and the response is
				// written without teamspaces or a success message.
				if(teamspaceId != null)
				{					
					CM8TeamspaceService teamspaceService = new CM8TeamspaceService(request, connection, getDateFormats());				
					
					Logger.logDebug(this, methodName, request,
					"retrieving teamapce with id: " + teamspaceId);
			
					Teamspace teamspace = teamspaceService.retrieveTeamspace(teamspaceId, "allData", "instance", false);			
					
					// skip teamspaces that are in the deleted state
					if (teamspace != null && !teamspace.getState().equals("deleted"))
					{
						// The mediator takes a list, so the single teamspace is wrapped in a
						// one-element list.
						ArrayList<Teamspace> teamspaces = new ArrayList<Teamspace>();
						teamspaces.add(teamspace);
						teamspaceListMediator.setTeamspaces(teamspaces);
						Logger.logDebug(this, methodName, request, "Teamspaces were retrieved");
						teamspaceListMediator.addMessage("workspaces.retrieve.successful");
					}
				}				

			} catch (Exception e) {
				// Parameters are logged before the error; the catch keeps the JSON write after it
				// reachable.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				teamspaceListMediator.addError("retrieveTeamspace.error.failed");
				
				
			}

			// write the data back to the browser
			writeJSONMediator(request, response);
		} // end synchronized

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Returns true only when both repositoryId and id are present.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		// log the parameters - for debugging only
		String serverName = request.getParameter("repositoryId");
		String pid = request.getParameter("id");
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = "
				+ serverName);
		Logger.logDebug(this, methodName, request, "Request Parameter: id = "
				+ pid);

		return (serverName != null && pid != null);
	}

	/**
	 * Unlike the folder listing, this mediator gets no connection or date formats; it is only
	 * stored under the "mediator" request attribute.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		TeamspaceListMediator teamspaceListMediator = new TeamspaceListMediator(request, getResources(request),
				request.getLocale());

		request.setAttribute("mediator", teamspaceListMediator);
		
		return teamspaceListMediator;
	}

	/**
	 * The param argument is ignored; both request parameters are logged at info level.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");		
		String pid = request.getParameter("id");

		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = "
				+ serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: id = "
				+ pid);
	}
	
	/**
	 * Climbs one folder level per call: it finds the items whose DKFolder link targets the given
	 * primary id, and recurses into the single parent until it reaches an ICMTeamspace item. The
	 * recursion depth equals the number of folder levels climbed.
	 */
	private CMItem checkParentForTeamspace(HttpServletRequest request,
			String itemTypeName, String itemPrimaryId, CMConnection connection) throws Exception 
	{
		final String methodName = "checkparentforTeamspace";
		
		Logger.logDebug(this, methodName, request, "checking itemPrimaryId: "+itemPrimaryId+" itemTypeName: "+itemTypeName);
		
		// Double quotes in the primary id are doubled so that it stays inside the quoted literal
		// of the query.
		final String queryString = "/* [(@SEMANTICTYPE = 2) AND (OUTBOUNDLINK[@LINKTYPE = \"DKFolder\"]/@TARGETITEMREF = \""+itemPrimaryId.replace("\"", "\"\"")+"\")]";
		// Only one page is fetched at offset 0, which is enough because any count other than 1 is
		// rejected next.
		CMBaseAction.QueryOutput out = runQuery(request, connection, queryString, 0, pageSize, false, false, false);
			
		Logger.logDebug(this, methodName, request, "initial list size: " + out.count);
		
		// For example, an item filed in two folders gives a count of 2 and returns null, even if
		// one of those folders is a teamspace.
		if(out.count != 1)
		{
			// no single parent folder
			return null;
		}
		Iterator<CMItem> it = out.items.iterator();
		// only the first parent folder is examined
		while(it.hasNext())
		{
			  CMItem nextitem = it.next();
			  String nextprimaryId = nextitem.getPrimaryIdString();
			  String nextItemTypeName = nextitem.getEntityName();
			  
			  Logger.logDebug(this, methodName, request, "found parent folder id: "+nextprimaryId+" type: "+nextItemTypeName);
			  
			  if (nextItemTypeName.equals("ICMTeamspace"))
			  {
				  return nextitem;
			  } else
			  {
				  // recurse into the parent folder's own parent
				  return  checkParentForTeamspace(request,nextItemTypeName,nextprimaryId,connection);
			  }
		}
		// Reached only if the item list is empty even though the count was 1.
		return null;
	}

}
