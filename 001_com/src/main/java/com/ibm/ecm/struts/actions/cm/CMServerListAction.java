/*
 * Returns the sorted names of the Content Manager data sources as JSON. validateRequest requires a
 * non-blank action parameter. executeBaseAction handles only "list", which collects the names from
 * CMConnection.listDataSources, sorts them and stores them on a CMServerListMediator. The response
 * is written whether or not the lookup succeeds.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMServerListMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMServerListAction extends BaseAction {
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		final String methodName = "createMediator";
		Logger.logEntry(this, methodName, request);
		
		CMServerListMediator serverListMediator = new CMServerListMediator(request, getResources(request), request.getLocale());
		
		request.setAttribute("mediator", serverListMediator);
		
		Logger.logExit(this, methodName, request);
		return serverListMediator;
	}

	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeBaseAction";
		Logger.logEntry(this, methodName, request);
		CMServerListMediator serverListMediator = (CMServerListMediator)getMediator(request);
		String action = request.getParameter("action");
		
		try
		{
			// Any other action is only logged; the mediator then gets no server list and no error.
			if (action.equals("list")) {
				getCMServerList(request, response);
			} else {
				Logger.logError(this, "executeBaseAction", request, "Invalid action type: " + action);
			}
		}
		
		catch (Exception e)
		{
			// Any failure is reported to the client as a desktop configuration error and flags the
			// request as having errors.
			Logger.logError(this, methodName, request, e);
			request.getParameter("operator");
			serverListMediator.addError("desktop.configError");
			setRequestHasErrors(request, true);
		}
		// Write that data back
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	private Collection getCMServerList(HttpServletRequest request) throws Exception {
		final String methodName = "getCMServerList";
		Logger.logEntry(this, methodName, request);
		Collection serverCollection = new Vector();

		Logger.logExit(this, methodName, request);
		return serverCollection;
	}

	
	private void getCMServerList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "getCMServerList";
		Logger.logEntry(this, methodName, request);
		Collection serverCollection = new Vector();

		// If listDataSources throws, a configuration error is recorded and an empty list is still
		// sorted and set on the mediator.
		try {
	        String[] dataSources = CMConnection.listDataSources();
	        for(int i = 0; i < dataSources.length; i++)
	        {
	            serverCollection.add(dataSources[i]);
	        }
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			getMediator(request).addError("desktop.configError");
			setRequestHasErrors(request, true);
		}
		
		// sort server collection
		
		ArrayList<String> sortedList = new ArrayList<String>();
		sortedList.addAll(serverCollection);
		// Names use natural String order, which is case-sensitive: "Zeta" sorts before "alpha". A
		// comparison involving null returns 0, so null is treated as equal to any name.
		Collections.sort(sortedList, new Comparator<String>() {

			@Override
			public int compare(String item1, String item2) {
				if(null != item1 && null != item2) {
					return item1.compareTo(item2);
				} else {
					return 0;
				}
			}
			
		});
		

		CMServerListMediator serverListMediator = (CMServerListMediator) getMediator(request);
		serverListMediator.setCMServers(sortedList);

		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		BaseMediator baseMediator = getMediator(request);

		String action = request.getParameter("action");
		
		Logger.logDebug(this, methodName, request, "Request Parameter: action = " + action);
		
		if (action == null || action.trim().length() == 0)
		{
			baseMediator.addError("error.parm.null", "action");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	/**
	 * No failure data is logged for this action.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {

	}

}
