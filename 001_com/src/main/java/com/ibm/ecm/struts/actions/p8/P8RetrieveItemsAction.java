/*
 * Loads one or more repository items, named either by document id or by version series id, and
 * returns them to the client as search results in a JSON mediator. executeAction reads the request
 * and picks one of three paths: batch retrieval, one-by-one retrieval by document id, or retrieval
 * by version series id. It gathers the hits, can add social and Box data, and stores a results
 * bean in the mediator, all while holding a lock on the shared connection. On failure,
 * handleException turns the request action and the exception code into a message key. The mediator
 * is written to the response in every case.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.RetrievingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Action class retrieves one or more items, by document id or by version series id,
 * and writes them to the response as search results.
 */
public class P8RetrieveItemsAction extends P8BaseAction
{
    /**
     * Logs each parameter this action reads, so the inputs behind a failure appear in the log;
     * Arrays.toString prints "null" for a parameter that is absent.
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object form, String methodName)
    {
        String serverName = request.getParameter("repositoryId");
        String templateName = request.getParameter("template_name");
        String[]  documentIds = request.getParameterValues("docid");
        String[]  vsIds = request.getParameterValues("vsId");
        String[]  versions = request.getParameterValues("version");
        String[]  objectStoreIds = request.getParameterValues("objectStoreId");

        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        Logger.logInfo(this, methodName, request, "Request Parameter: templateName = " + templateName);
        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + Arrays.toString(documentIds));
        Logger.logInfo(this, methodName, request, "Request Parameter: vsIds = " + Arrays.toString(vsIds));
        Logger.logInfo(this, methodName, request, "Request Parameter: versions = " + Arrays.toString(versions));
        Logger.logInfo(this, methodName, request, "Request Parameter: objectStoreIds = " + Arrays.toString(objectStoreIds));
    }
    
    /**
     * Retrieves the requested items, fills the results mediator, and always writes the mediator,
     * whether retrieval succeeded or failed.
     */
    @Override
    protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
                
        // ensure that the request has a character encoding system set.  The setting
        // needs to be done as early as possible.
        if (request.getCharacterEncoding() == null)
        {
            request.setCharacterEncoding("UTF-8");
        }        

        // The mediator is obtained outside the try so that the catch and finally blocks can still
        // add errors and write it when getting the connection fails.
        P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);
        
        // get request parameters
        String serverName = request.getParameter("repositoryId");
    
        // retrieve items
        P8Connection connection = null;
        // These values are declared outside the try because handleException reads them after a
        // failure; they keep these defaults if the failure comes before they are set.
        ClassDescription classDescription = null;
        String osId = null;
        String searchId = null;
        String teamspaceId = null;
        String folderId = null;
        boolean isRoot = false;
        boolean isFolder = false;
        
        try {
            
            connection = getConnection(request);
            
            // serialize concurrent requests that share this connection so that the
            // mediator's data structures are accessed by only one thread at a time
            synchronized(connection)
            {
            
                String folderName = request.getParameter("template_name");
                String[] docIds = request.getParameterValues("docid");
                String[] vsIds = request.getParameterValues("vsId");
                String[] versions = request.getParameterValues("version");
                boolean retrieveSecurityParent = getBooleanRequestParameter(request, "retrieveSecurityParent", false);
                boolean retrieveSocialData = getBooleanRequestParameter(request, "retrieveSocialData", false);
    
                searchResultsMediator.setCheckSecurityParent(retrieveSecurityParent);
                searchResultsMediator.setRetrieveFileName(true);
    
                // set a flag to indicate the operation being performed
                // is for a single item, think:  openobjectbyid
                boolean singleDocIdRetrieve = (docIds != null && docIds.length == 1);
                
                if (singleDocIdRetrieve)
                {
                    // folderId is set for any single docid, even one that is not a P8DocID, and is
                    // used only when reporting a missing folder.
                    folderId = docIds[0];
                    // Only an id that parses as a P8DocID yields a class and an object store;
                    // otherwise osId, searchId and teamspaceId stay null, which steers the error
                    // message chosen by handleException.
                    if (P8DocID.isP8DocId(docIds[0]))
                    {
                        P8DocID p8DocID = new P8DocID(docIds[0]);
                        String className = p8DocID.getClassID();
                        osId = p8DocID.getObjectStoreID();
                        searchId = (className != null && className.equals("StoredSearch")) ? docIds[0] : null;
                        teamspaceId = (className != null && className.equals("ClbTeamspace")) ? docIds[0] : null;
                    }
                }
    
                // A template name that is missing, empty or "null" in any case skips the class
                // lookup, so classDescription stays null and isFolder stays false.
                if (!(folderName == null || folderName.isEmpty() || folderName.equalsIgnoreCase("null")))
                {
                    // resolve which object store to use based on object store identifier in folder id (SymbolicName,Id,osId)
                    ObjectStore objectStore = (osId != null && Id.isId(osId)) ? P8Util.getObjectStore(connection, osId) : P8Util.getObjectStore(request, connection, null); 
                    classDescription = P8Util.getCachedCD(objectStore,folderName);
                    isFolder = classDescription.describedIsOfClass("Folder");
                    searchResultsMediator.addClassDescription(classDescription);
                }
    
                ArrayList<IndependentlyPersistableObject> hits = new ArrayList<IndependentlyPersistableObject>();
    
                boolean useBatch = true;
                // The docid path runs only when docids are present and, for a single id, that id
                // passes validateParam; a lone docid of "null" or blank falls through to the vsId
                // branch.
                if (docIds != null && docIds.length > 0 && (!singleDocIdRetrieve || validateParam(docIds[0])))
                {
                    // make sure the doc id we get can use the batch retrieval.
                    // doc ids that do not include the class are retrieved one by one instead.
                    for (String docId : docIds)
                    {
                        if (!P8DocID.isP8DocId(docId))
                        {
                            Logger.logDebug(this, methodName, request, "Doc id + \""+docId+"\" does not include the class, batch retrieve will not be used");
                            useBatch = false;
                            break;
                        }
                    }
                    
                    // if a single id was retrieved (this is openobjectbyid) then retrieve exceptions have
                    // to be visible on the response.
                    // requests that provide version series ids are not batch retrieved either.
                    useBatch = (useBatch && !singleDocIdRetrieve && (vsIds == null));
                    if (useBatch)
                    {
                        RetrievingBatch batch = RetrievingBatch.createRetrievingBatchInstance(connection.getDomain());
                        for (int i = 0; i < docIds.length; i++)
                        {
                            // isRoot ends up reflecting only the last id in the loop, since each
                            // iteration overwrites it.
                            isRoot = (docIds[i] != null && docIds[i].equals("/"));
                            Logger.logDebug(this, methodName, request, "Adding item with id: \""+docIds[i]+"\" to the retrieval batch");
                            // An id for which no object instance is produced is skipped, so it is
                            // neither fetched nor counted in hits.
                            IndependentlyPersistableObject doc = P8Util.getPersistableObjectInstance(connection, docIds[i]);
    						if(doc != null){
    							batch.add(doc, null);
    							hits.add(doc);
    						}
                        }
    
                        // retrieve all the docs
                        batch.retrieveBatch();
                        
                        // check for any exceptions
                        if (batch.hasExceptions())
                        {
                            // With one hit or none, the first failure is rethrown to the outer
                            // catch; with several, each failed object is removed from hits and
                            // logged, so the response holds only the items that loaded. The failed
                            // object is removed before any throw.
                            boolean surfaceException = (hits.size() <= 1);
                            Iterator i = batch.getBatchItemHandles(null).iterator();
                            while (i.hasNext())
                            {
                                BatchItemHandle bih = (BatchItemHandle)i.next();
                                if (bih.hasException())
                                {
                                    EngineRuntimeException e = bih.getException();
                                    hits.remove(bih.getObject()); 
                                    if (surfaceException)
                                    {
                                        throw e;
                                    }
                                    else
                                    {
                                        Logger.logError(this, methodName, request, e);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < docIds.length; i++)
                        {
                            // this handles the scenario where the document version is passed in along with the document id
                            String vsId = getParam(vsIds, i, null, true);
                            String version = (vsId != null) ? getParam(versions, i, null, false) : null;
                            isRoot = (docIds[i] != null && docIds[i].equals("/"));
                            Logger.logDebug(this, methodName, request, "Retrieving item by id: \""+docIds[i]+"\", version series id: \""+(vsId != null ? vsId : "")+"\", version: \""+(version != null ? version : "")+"\"");
                            IndependentlyPersistableObject object = null;
                            try {
                                // A failure on a single docid propagates so the client sees it;
                                // with several ids the item is logged and skipped.
                                object = P8Util.getPersistableObject(request, connection, docIds[i], (String)null, vsId, version);
                                hits.add(object);
                            }
                            catch (Exception e)
                            {
                                // surface the exception only when it is a single id
                                if (singleDocIdRetrieve)
                                {
                                    throw e;
                                }
                                else
                                {
                                    Logger.logError(this, methodName, request, "Unable to retrieve item by id: \""+docIds[i]+"\", version series id: \""+(vsId != null ? vsId : "")+"\", version: \""+(version != null ? version : "")+"\"", e);
                                }
                            }
                        }
                    }
                }
                else if (vsIds != null && vsIds.length > 0)
                {
                    String[] objectStoreIds = request.getParameterValues("objectStoreId");
                    
                    // default object store id
                    ObjectStore objectStore = connection.getObjectStore();
                    // The connection's object store is the default for the first entry.
                    String objectStoreId = objectStore.get_Id().toString();
                    
                    for (int i = 0; i < vsIds.length; i++)
                    {
                        // objectStoreId is reassigned each pass and becomes the default for the
                        // next pass. For example, with objectStoreId=[A] and two vsIds, both
                        // lookups use A, not the connection's store.
                        objectStoreId = getParam(objectStoreIds, i, objectStoreId, true);
                        // The vsId is URL decoded directly, while the version at the same index is
                        // taken from getParam without decoding.
                        String vsId = URLDecoder.decode(vsIds[i], "UTF-8");
                        String version = (vsId != null) ? getParam(versions, i, null, false) : null;
                        Logger.logDebug(this, methodName, request, "Retrieving item by object store id: \""+objectStoreId+"\", version series id: \""+(vsId != null ? vsId : "")+"\", version: \""+(version != null ? version : "")+"\"");
                        IndependentlyPersistableObject object = null;
                        try {
                            object = P8Util.getPersistableObject(request, connection, (String)null, objectStoreId, vsId, version);
                            hits.add(object);
                        }
                        catch (Exception e)
                        {
                            // surface the exception only when it is a single id
                            if (vsIds.length == 1)
                            {
                                throw e;
                            }
                            else
                            {
                                Logger.logError(this, methodName, request, "Unable to retrieve item by object store id: \""+objectStoreId+"\", version series id: \""+(vsId != null ? vsId : "")+"\", version: \""+(version != null ? version : "")+"\"", e);
                            }
                        }
                    }
                }
                
                // Social summary data is requested only for hits that are Documents; other object
                // types are filtered out first.
                if (retrieveSocialData)
                {
                    ArrayList<Document> documentHits = new ArrayList<Document>(); 
                    Iterator<? extends IndependentlyPersistableObject> iterator = hits.iterator();
                    while (iterator.hasNext())
                    {
                        IndependentlyPersistableObject hit = iterator.next();
                        if (hit instanceof Document)
                        {
                            documentHits.add((Document)hit);
                        }
                    }
                    searchResultsMediator.setExtraProperties(P8SocialCollaborationProxy.retrieveSocialSummaryData(connection, documentHits));
                }
                
                // The bean is built from hits after failed items were removed, so its size can be
                // smaller than the number of ids requested.
                P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
    
                searchResultsBean.setHits(hits);
                Logger.logDebug(this, methodName, request, " number of items found -->  [Vector = " + hits.size() + "] [SearchResults Bean = " + searchResultsBean.size() + "]");
    
                // pageSize is an inherited field passed through to the mediator.
                searchResultsMediator.setPageSize(pageSize);
                searchResultsMediator.setSearchResultsBean(searchResultsBean);
                if (classDescription != null)
                {
                    searchResultsMediator.setFolderDescription(classDescription.get_DisplayName());
                }
                
                // Box properties are gathered for all hits, not just Documents.
                if (P8SocialCollaborationProxy.isBoxShareEnabledAndSupported(request, connection))
                {
                    searchResultsMediator.setBoxCollaborationProperties(P8SocialCollaborationProxy.retrieveBoxSummaryDataOfDocuments(connection, hits));
                }
            }
        }
        catch (Exception e) {
            // If getConnection itself threw, the raw message is reported; otherwise
            // handleException picks a specific message. Its return value is not used here.
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
            
            if (connection == null)
            {
                searchResultsMediator.addError("error.exception.general", e.getMessage());
            }
            else
            {
                handleException(request, serverName, folderId, searchId, teamspaceId, isFolder, isRoot, e);
            }
        }
        finally
        {
            // Runs on success and on failure, so any errors added above reach the client in the
            // JSON response.
            writeJSONMediator(request, response);
        }

        Logger.logExit(this, methodName, request);
    }

    /**
     * Picks one error key, tested in this order: favorite action, browseFolder action, teamspace
     * id, object not found, access denied, then a general error. It returns false only for the
     * general fallback and always marks the request as having errors. For example, action=favorite
     * with E_OBJECT_NOT_FOUND gives favoriteNotFound.
     */
    private boolean handleException(HttpServletRequest request, String serverName, String folderId, String searchId, 
            String teamspaceId, boolean isFolder, boolean isRoot, Exception e)
    {
        boolean handled = true;
        P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);
        String action = request.getParameter("action");
        // An exception that is not an EngineRuntimeException leaves both flags false, so it
        // reaches the general error unless the action or teamspace branch applies first.
        boolean objectNotFound = (e instanceof EngineRuntimeException) ? 
                ((EngineRuntimeException) e).getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND : false;
        boolean accessDenied = (e instanceof EngineRuntimeException) ? 
                ((EngineRuntimeException) e).getExceptionCode() == ExceptionCode.E_ACCESS_DENIED : false;
        if (action != null && action.equalsIgnoreCase("favorite"))
        {
            if (accessDenied)
            {
                searchResultsMediator.addError("retrieveItems.error.accessDenied");
            }
            else
            {
                searchResultsMediator.addError("error.exception.favoriteNotFound");
            }
        }
        else
        if (action != null && action.equalsIgnoreCase("browseFolder"))
        {
            searchResultsMediator.addError("exception.browse.folder.notfound");
        }
        else
        if (teamspaceId != null && teamspaceId.length() > 0)
        {
            searchResultsMediator.addError("openTeamspace.error.failed.bookmark", teamspaceId);
        }
        else
        if (objectNotFound)
        {
            if (searchId != null && searchId.length() > 0)
            {
                searchResultsMediator.addError("error.exception.opensearchnotfound", searchId);
            }
            else
            if (isFolder && folderId != null)
            {
                searchResultsMediator.addError("exception.folder.notfound", folderId);
            }
            else
            if (isRoot)
            {
                searchResultsMediator.addError("repository.error.nopermissions", serverName);
            }
            else
            {
                searchResultsMediator.addError("items.notfound");
            }
        }
        else
        if (accessDenied)
        {
            searchResultsMediator.addError("retrieveItems.error.accessDenied");
        }
        else
        {
            searchResultsMediator.addError("error.exception.general",e.getMessage());
            handled = false;
        }
        
        setRequestHasErrors(request, true);
        return handled;
    }
    
    /**
     * Returns the parameter at the given index, URL decoded if requested,
     * or the default value when it is missing or empty.
     */
    private String getParam(String[] vParams, int i, String defaultValue, boolean decode) throws UnsupportedEncodingException
    {
        // For example, getParam(["a%20b"], 0, null, true) returns "a b", while an index past the
        // end or an empty entry returns the default.
        String param = defaultValue;
        
        if (vParams != null && i < vParams.length && vParams[i] != null && !vParams[i].isEmpty())
        {
            param = decode ? URLDecoder.decode(vParams[i], "UTF-8") : vParams[i];
        }
        
        return param;
    }
    
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // The mediator is built with the request's connection, message resources and locale.
        P8Connection connection = getConnection(request);
        P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
        return searchResultsMediator;
    }
    
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // Only the first value of each parameter is checked. Both checks run before returning, so
        // a missing repositoryId and a missing docid are both reported.
        String serverName = request.getParameter("repositoryId");
        String docId = request.getParameter("docid");
        String vsId = request.getParameter("vsId");
        BaseMediator baseMediator = getMediator(request);
        
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
        if (!validateParam(serverName))
        {
             baseMediator.addError("error.parm.null", "repositoryId");
             setRequestHasErrors(request, true);
        }

        Logger.logDebug(this, "validateRequest", request, "Request Parameter: docId = " + docId);
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: vsId = " + vsId);
        // A request passes with either a docid or a vsId, matching the two retrieval paths in
        // executeAction.
        if (!validateParam(docId) && !validateParam(vsId))
        {
             baseMediator.addError("error.parm.null", "docid");
             setRequestHasErrors(request, true);
        }
        
        return !getRequestHasErrors(request);
    }
    
    protected boolean validateParam(String value)
    {
        // Rejects null, blank or whitespace-only values, and the exact string "null"; unlike the
        // template name check, this last match is case-sensitive.
        return (value != null && !value.trim().isEmpty() && !value.equals("null"));
    }
}
