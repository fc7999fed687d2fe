/*
 * Returns, as JSON, the folders that one item is filed in, sorted by folder name. executeAction
 * loads the item from the object ID inside the "docid" parameter. For a versionable item it
 * switches to the released, current or reserved version, in that order of preference. It then
 * gathers each containing folder and its containment name, keyed by folder ID. The sorted folders
 * go into a P8SearchResultsBean, and the mediator is set up with the Folder class description, the
 * page size and the containment names. validateRequest requires both repositoryId and docid;
 * validateParam treats null, blank and the literal "null" as missing.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.core.Containable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.Versionable;
import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the list of folders that the document is filed in.
 */
public class P8RetrieveFoldersFiledInAction extends P8BaseAction
{

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        String serverName = request.getParameter("repositoryId");
        String pid = request.getParameter("docid");

        /* log the incoming parameters */
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
    }

    @Override
    protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // default the request encoding to UTF-8
        if (request.getCharacterEncoding() == null) {
            // Sets UTF-8 only when the client sent no encoding, before any parameter is read.
            request.setCharacterEncoding("UTF-8");
        }

        P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator)getMediator(request);

        // get the p8 connection 
        P8Connection connection = getConnection(request);

        Logger.logDebug(this, methodName, request, "about to try");
        try {
            // get the incoming request parameters
            final String docId = request.getParameter("docid");

            // get the document and create a search bean
            P8DocID p8DocID = new P8DocID(docId);
            // Only the object ID part of the P8DocID is used to fetch the item.
            Containable item = (Containable) P8Util.getPersistableObject(request, connection, p8DocID.getObjectID());
            
            // A Document prefers its released version. For any other versionable, the released
            // step is skipped by setting item to null. The current version, then the reservation,
            // is tried whenever the previous choice is null.
            if (item instanceof Versionable) {
                Versionable versionableItem = (Versionable)item;
    			// see if there is a released version, if not get the current version
    			if (versionableItem instanceof Document) {
    				item = (Containable) ((Document)versionableItem).get_ReleasedVersion();
    			}
    			else {
    				item = null;
    			}
    			if (null == item) {
    				item = (Containable) versionableItem.get_CurrentVersion();
    			}
    			if (null == item) {
    				item = (Containable) versionableItem.get_Reservation();
    			}
            }

			// Obtain list of ReferentialContainmentRelationship objects
			ReferentialContainmentRelationshipSet containers = (ReferentialContainmentRelationshipSet)item.get_Containers();
			// Both maps are keyed by folder ID string, so a folder containing the item more than
			// once appears only once, and the containment name from the last relationship read for
			// it is kept.
			HashMap<String, String> containmentNames = new HashMap<String, String>();
			HashMap<String, Folder> folders = new HashMap<String, Folder>();
			// Now view the contents of the referential containment relationship collection
			Iterator<?> it = containers.iterator();
			while (it.hasNext())
			{
				ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) it.next();
				Folder fld = (Folder)rcr.get_Tail();
				folders.put(fld.get_Id().toString(), fld);
	            containmentNames.put(fld.get_Id().toString(), rcr.get_ContainmentName());
			}

            // Sort filed-in folder list order by folder name
            List<Folder> sortedList = new ArrayList<Folder>(folders.values());
            // Sorts with String.compareTo on folder names, which is case-sensitive and puts
            // uppercase letters before lowercase ones.
            Collections.sort(sortedList, new Comparator<Object>() {
                @Override
                public int compare(Object w1, Object w2)
                { return ( (Folder)w1 ).get_FolderName().compareTo( ((Folder)w2).get_FolderName() ); }
            });

            P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);

            searchResultsBean.setHits(sortedList);

            Logger.logDebug(this, methodName, request, " number of items found -->  [Vector = " + sortedList.size() + "] [SearchResults Bean = " + searchResultsBean.size() + "]");

            // get the class descriptions
            ObjectStore objectStore = P8Util.getObjectStore(request, connection, docId);
	    	// The cached Folder class description is the only class description given to the
	    	// mediator, since every hit is a folder.
	    	ClassDescription folderClass = P8Util.getCachedCD(objectStore, "Folder");
	    	ArrayList<ClassDescription> classDescriptions = new ArrayList<ClassDescription>(1);
            classDescriptions.add(folderClass);

            // Switches the mediator to the filed-in folder listing, which uses the containment
            // names set just after.
            searchResultsMediator.setListFoldersFiledIn(true);	// this will list the filed in folders
            searchResultsMediator.setClassDescriptions(classDescriptions);
            searchResultsMediator.setPageSize(pageSize);
            searchResultsMediator.setContainmentNames(containmentNames);
            searchResultsMediator.setSearchResultsBean(searchResultsBean);

        } catch (Exception e) {
            // log the incoming parameters
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
            searchResultsMediator.addError("error.exception.general", e.getMessage());
            // Marks the request as failed in addition to adding the error message; the finally
            // block still writes the JSON.
            setRequestHasErrors(request, true);
        } finally {
            // send the results back to the client
            writeJSONMediator(request, response);
        }

        Logger.logExit(this, methodName, request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        P8Connection connection = getConnection(request);

        /* create and return the mediator */
        P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
        
        return searchResultsMediator;
    }

    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        String serverName = request.getParameter("repositoryId");
        String pid = request.getParameter("docid");

        // validate the incoming parameters
        boolean valid = true;
        valid = valid
                && validateParam(serverName);
        // The docid check only runs when repositoryId is valid, and the method returns false if
        // either check fails.
        valid = valid
                && validateParam(pid);
        return valid;
    }

    /**
     * Returns true only for a non-null value that is not blank after trimming and is not exactly
     * the string "null".
     */
    protected boolean validateParam(String value) {
        return (value != null
                && value.trim().length() > 0 && !value.equals("null")) ? true
                : false;
    }
    
}
