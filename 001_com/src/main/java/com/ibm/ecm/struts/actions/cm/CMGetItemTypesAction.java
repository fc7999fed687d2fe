/*
 * Builds a JSON reply listing a repository's item types for one request. executeAction reads
 * repositoryId, filter_type and workspaceId, then, while holding the lock on the session's
 * datastore, collects entities either from the connection or from the datastore definition and
 * narrows them with CMUtil.getFilteredEntities. When a teamspace with a non-empty class list is
 * found, filterByWorkspaceItems then keeps only entities whose names are in that list. The result,
 * count messages and a display cap go on the CMItemTypesMediator that createMediator builds, and
 * writeJSONMediator sends it after both success and caught errors.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMItemTypesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMGetItemTypesAction extends CMBaseAction {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";
    
    /**
     * Retrieves the item types of the repository, limited to the teamspace's
     * classes when a teamspace is given.
     * 
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        final String methodName = "executeAction";

        getResources(request);

        Logger.logEntry(this, methodName, request);

        // The cast matches the CMItemTypesMediator type that createMediator below constructs.
        CMItemTypesMediator entitiesMediator = (CMItemTypesMediator) getMediator(request);

        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        String filterType = request.getParameter("filter_type");
        Logger.logDebug(this, methodName, request, "filterType = " + filterType);
        String workspaceId = request.getParameter("workspaceId");
        Logger.logDebug(this, methodName, request, "workspaceId = " + workspaceId);
        
        // Passed on to getFilteredEntities so that filtering can take the document-model setting
        // into account.
        boolean isDocModelOnly = isDocModelOnlyEnabled();
        Logger.logDebug(this, methodName, request, "isDocModelOnly = " + isDocModelOnly);
        // get the connection object associated with the session
        DKDatastoreICM dsICM = getDataStore(request);


        // ensure that only one thread at a time can be working on this
        // Connection object
        synchronized (dsICM) {
        	
        	// set default value
        	if (filterType == null || filterType.length() == 0) {
        		// An absent or empty filter_type falls back to "navigation", which later selects
        		// the datastore-definition branch rather than connection.getEntities().
        		filterType = "navigation";
        	}

        	// repository id is required
        	if (serverName == null || serverName.trim().length() < 1 ) {
        	    // This only records an error and does not stop the request. A null id also reaches
        	    // the else branch further down, which adds the same error key again. A
        	    // whitespace-only id passes the null test, so the lookup still runs.
        	    entitiesMediator.addError("error.parm.null", "repositoryId");
        	}
        	
            // Any exception from the teamspace lookup, entity listing or filtering is caught below
            // and turned into a general error, so the JSON reply is still written.
            try {
                      
	        	// get all the entities
	        	if (serverName != null) {
	
		        	CMEntity[] entities;
		        	
	    	           CM8TeamspaceService teamspaceService = null;

	    	           // Holds the teamspace's class names. It is read only when teamspaceMode
	    	           // ends up true, so a null returned by getClasses never reaches
	    	           // filterByWorkspaceItems.
	    	           List<String> _classes = new ArrayList<String>();
	    	           // Becomes true only when a teamspace is found and has at least one class.
	    	           // Otherwise the full repository list is returned.
	    	           boolean teamspaceMode = false;
	
	    	           // teamspace mode
	    	           if (workspaceId != null && workspaceId.length() > 0) {
	    	                    
	    	               // retrieve the teamspace
	    	               CMConnection connection = getConnection(request);
	    	               teamspaceService = new CM8TeamspaceService(request, connection, getDateFormats());
	    	               Logger.logDebug(this, methodName, request, "retrieving teamspace");
	    	               // Only the teamspace's class list is used from the result. A null
	    	               // return leaves teamspace mode off.
	    	               Teamspace teamspace = teamspaceService.retrieveTeamspace(workspaceId, "classes", "instance", false);
	    	               if (teamspace != null) {
	    	                   
	    	                   _classes = teamspace.getClasses();
	
		    	               // A null or empty class list falls back to the unfiltered
		    	               // repository list instead of returning nothing.
		    	               if (_classes != null && !_classes.isEmpty()) {
		   	                    
		   	                    Logger.logDebug(this, methodName, request, "_classes: " + _classes.size());
		   	                    teamspaceMode = true;
		   	                    for (int i = 0; i < _classes.size(); i++) {
		   	                        Logger.logDebug(this, methodName, request, "teamspace has class name: " + _classes.get(i));
		   	                    }
		   	                    
		   	                } else {
		   	                    Logger.logInfo(this, methodName, request, "No classes found in the teamspace.  Defaulting to repository list");
		   	                }
	    	               } else {
	    	                   Logger.logInfo(this, methodName, request, "teamspace not found!");
	    	               }
	    	           }
	
	    	        
	    	           CMConnection connection = getConnection(request);
	
	    	           // Any filter other than "navigation" starts from every entity the
	    	           // connection supplies. "navigation" instead lists entities from the
	    	           // datastore definition using listEntities(2).
	    	           if (!filterType.equals("navigation")) {
	    	                entities = connection.getEntities();
	    	            } else {
	    	                DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM
	    	                        .datastoreDef();
	
	    	                // get all the root item type entities from CM
	    	                // server
	    	                dkCollection entityList = dsDefICM
	    	                        .listEntities(2);
	
	    	                // create an array of entities with this
	    	                // collection
	    	                dkIterator iterator = entityList.createIterator();
	
	    	                // Sized from cardinality so that each iterated definition gets one
	    	                // slot. The loop assumes the iterator yields exactly that many
	    	                // elements.
	    	                entities = new CMEntity[entityList.cardinality()];
	
	    	                // load up the entities array
	    	                int i = 0;
	    	                while (iterator.more()) {
	
	    	                    dkEntityDef entity = (dkEntityDef) iterator.next();
	    	                    // Wraps each raw definition with the connection, so filtering and
	    	                    // the mediator work only with CMEntity objects.
	    	                    entities[i] = new CMEntity(connection, entity);
	    	                    i++;
	    	                }
	    	            }

        	           	
	        	           	// get the filtered list of entities
		        	Vector<CMEntity> filteredEntities = CMUtil.getFilteredEntities(
		        			dsICM, filterType, entities, request, isDocModelOnly);
		 	        	
		 	    	   // Teamspace filtering runs after the general filter, so an entity must pass
		 	    	   // both to be returned.
		 	    	   if (teamspaceMode) {    
		                	
		                	filteredEntities = filterByWorkspaceItems(request, _classes, filteredEntities);
		                }
		 	    	   
		        	entitiesMediator.setEntities(filteredEntities);
		        	
		        	// Example: with 120 filtered entities and getMaxItemTypes() of 100, the
		        	// maxItems message reports 120 and 100 and the cap becomes 100. With 30
		        	// entities the cap stays 30 and the plain success message is used. The entity
		        	// list itself is never shortened; only the display limit is set.
		        	int maxEntitiesToDisplay = filteredEntities.size();
		        	
		        	// see if we'll exceed the limit
		        	if (maxEntitiesToDisplay > getMaxItemTypes()) {
		        		entitiesMediator.addMessage("folders.search.successful.maxItems",
		        				new Integer(filteredEntities.size()), new Integer(getMaxItemTypes()));
		        		maxEntitiesToDisplay = getMaxItemTypes();
		        	} else {
		        		entitiesMediator.addMessage("folders.search.successful", new Integer(filteredEntities.size()));
		        	}
		        	
		        	// An empty result gets both the success message with a count of 0 and this
		        	// nothing-found message.
		        	if (filteredEntities.size() == 0) {
		        		entitiesMediator.addMessage("folders.search.nothingfound");
		        	}
		        	
		        	entitiesMediator.setMaxItemTypes(maxEntitiesToDisplay);
	        	}
	        	else {
	        	    // log FDC here if repositoryId is missing
	        	    logFDC(request, response, null, methodName);
	                // Reached only when repositoryId is null, since the outer test checks just for
	                // null.
	                entitiesMediator.addError("error.parm.null", "repositoryId");
	        	}

            } catch (Exception e) {
                
            	logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                entitiesMediator.addError("error.exception.general", e.getMessage());
            }

            // Runs inside the lock after the try, so a reply is produced both on success and after
            // a caught exception.
            writeJSONMediator(request, response);

        }

        Logger.logExit(this, methodName, request);
    }

    
    /**
     * Keeps, in their original order, the entities whose getName() equals an entry in classes,
     * using List.contains and therefore a case-sensitive match. Example: classes [A, C] and
     * entities A, B, C yield A, C. The input vector is left unchanged and a new one is returned.
     */
    private Vector<CMEntity> filterByWorkspaceItems(HttpServletRequest request, List<String> classes, Vector<CMEntity> filteredEntities) {
        
        String methodName = "filterByWorkspaceItems";

        // Presized to the input size, which is the most entries the result can hold.
        Vector<CMEntity> list = new Vector<CMEntity>(filteredEntities.size());
        
        for (int i=0; i<filteredEntities.size(); i++) {
            
            CMEntity entity = filteredEntities.elementAt(i);
            Logger.logDebug(this, methodName, request, "entity.getName()= " + entity.getName());
            
            if (classes.contains(entity.getName())) {
                list.add(entity);
                Logger.logDebug(this, methodName, request, "added: " + entity.getName());
            } else {
                Logger.logDebug(this, methodName, request, "filtered: " + entity.getName());
            }
        }
        
        return list;
    }

	/**
	 * Accepts every request; the repositoryId check is done inside executeAction instead.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}
	
	/**
	 * Log FDC in case of failures
	 * 
	 * @param request
	 * @param response
	 * @param param
	 * @param methodName
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
	    // Logs the requested repository id so that a failure can be matched to the repository it
	    // concerned.
	    String serverName = request.getParameter("repositoryId");
	    Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	}

    /*
     * Creates the item types mediator
     */
    protected BaseMediator createMediator(HttpServletRequest request) {

        // Built from the request's resources and locale.
        CMItemTypesMediator entitiesMediator = new CMItemTypesMediator(request, getResources(request), request.getLocale());
        getResources(request);
        
        return entitiesMediator;

    }
    
}
