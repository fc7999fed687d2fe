/*
 * Returns the bookmarks of one Content Manager item as JSON. validateRequest requires non-blank
 * repositoryId and docid, and createMediator builds a bookmarks mediator and stores it in the
 * request. executeAction retrieves the item with its parts list and part attributes, hands the
 * second annotation part to the mediator when the item has one, adds the annotation part type's
 * versioning policy, and writes the mediator's JSON as UTF-8.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMBookmarksMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMGetBookmarksAction extends CMBaseAction {
    private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp Example Corp DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example Corp DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example Corp DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp";

    public CMGetBookmarksAction() {}

    /**
     * Retrieval and the write both run while holding the datastore object's monitor. Retrieval
     * errors are logged and added to the mediator, and the JSON is written afterward in either
     * case because the write sits outside the try.
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        //Retrieve bookmark and add to mediator
        getResources(request);
        CMBookmarksMediator bookmarksMediator = (CMBookmarksMediator) getMediator(request);
        DKDatastoreICM dsICM = getDataStore(request);

        synchronized(dsICM){

            String pid = request.getParameter("docid");
            CMItem item;
            try
            {
                CMConnection connection = getConnection(request);
                //set the retrieve options
                DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
                dkRetrieveOptions.partsList(true);
                dkRetrieveOptions.partsAttributes(true);
                item = connection.retrieveItem(pid, request, dkRetrieveOptions);

                // Index 1 needs an annotation count above 1, so bookmarks are read only when the
                // item has at least two annotation parts; with fewer, the mediator gets no
                // bookmarks but still gets the versioning policy.
                int partNum = 1;        // bookmarks are the second annotation part
                int annotationCount = item.getAnnotationCount();
                Logger.logInfo(this,methodName, request, "Number of annotations ="+ annotationCount + ";  requested part number=" + partNum);

                if (annotationCount > (partNum)){
                    CMObject bookmarkAnnotation = item.getAnnotation(partNum);
                    bookmarksMediator.setBookmarks(bookmarkAnnotation);
                }
                CMEntity entity = connection.getEntity(item.getEntityName());
                short versionPolicy = entity.getPartTypeVersionPolicy("ICMANNOTATION");
                bookmarksMediator.setVersioningPolicy ( versionPolicy );
            }
            catch (Exception e)
            {
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                if (bookmarksMediator != null)
                    bookmarksMediator.addError("error.exception.general", e.getMessage());
            }
            response.setContentType("text/json");
            OutputStream os = response.getOutputStream();
            os.write(bookmarksMediator.toJSONString().getBytes("UTF8"));
            os.close();

        }
        Logger.logExit(this, methodName, request);
    }

    /**
     * Each of repositoryId and docid that is null or only whitespace adds its own error and flags
     * the request; the return value is the negation of that flag, which also reflects errors
     * flagged earlier on the same request.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        getResources(request);
        BaseMediator baseMediator   = getMediator(request);
        String serverName   = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
        String pid = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);

        if(serverName == null || serverName.trim().length() < 1){
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        if(pid == null || pid.trim().length() < 1){
            baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);
        return !getRequestHasErrors(request);
    }

    /**
     * The new mediator is stored under the "mediator" request attribute before it is returned.
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        BaseMediator baseMediator = new CMBookmarksMediator(request, getResources(request),
                request.getLocale());

        request.setAttribute("mediator", baseMediator);
        return baseMediator;
    }

    /**
     * Logs the repositoryId and docid parameters at info level for the failure log written by
     * executeAction.
     */
    protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        String serverName   = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        String pid = request.getParameter("docid");
        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
    }
}
