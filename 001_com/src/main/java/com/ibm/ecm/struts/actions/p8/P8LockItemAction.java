/*
 * Checks out (reserves) the documents named by the docid request parameters and returns them as
 * search results in JSON. For each id it moves to the current version, checks that version out
 * unless it is already reserved, and chooses which version to return from returnVersion. Each
 * substitution of a version's id for the requested id is recorded in a map. A failure on one
 * document is counted and its name kept, and the loop goes on; after the loop a summary message or
 * warning is chosen from the counts. validateRequest requires repositoryId and docid, and
 * createMediator builds a P8SearchResultsMediator bound to the request's connection.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.security.User;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action that locks (checks out) the requested documents
 */
public class P8LockItemAction extends P8BaseAction {
    /**
     * Page size handed to the mediator; it stays 0 unless setPageSize is called.
     */
    private int pageSize = 0;
    private int maxResults = 0;
    
    private WCDateFormat wcDateFormats = null;
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

    /**
     * Locks the documents given by the docid request parameters
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // get server name
        String serverName = request.getParameter("repositoryId");
        MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.CHECKOUT_DOCUMENT);
        counter.start();
        
        P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator)getMediator(request);

        // get connection
        P8Connection connection = getConnection(request);
        Connection ceConnection = connection.getCEConnection();
        User currentUser = null;

        // Maps the id of each substituted version (current or released) to the docid the client
        // sent; the map is handed to the mediator along with the results.
        HashMap updatedDocIds = new java.util.HashMap();
        // All engine work for this request runs while holding the connection object's monitor, so
        // concurrent requests sharing the same P8Connection instance are serialized here.
        synchronized (connection) {
            try {
                // The current user is fetched before the loop; if this fails, no document is
                // processed and the outer catch records a general error.
                currentUser = Factory.User.fetchCurrent(ceConnection, null);
                // get search configuration parameters
                getConfigInfo(request);

                // get document id's from request
                String docId = request.getParameter("docid");
                Logger.logDebug(this, methodName, request, "serverName = " + serverName);
                searchResultsMediator.setServerName(serverName);
                String folderName = request.getParameter("template_name");
                Logger.logDebug(this, methodName, request, "entityName = " + folderName);
                Logger.logDebug(this, methodName, request, "docid param values=" + docId);
                // All docid values are read here, while validateRequest checked only that the
                // first one is non-blank.
                String[] docIds = request.getParameterValues("docid");
                String returnVersion = request.getParameter("returnVersion");
                Logger.logDebug(this, methodName, request, "returnVersion = " + returnVersion);

                // build search results bean
                ArrayList hits = new ArrayList();// documents to return
                String documentName = null;
                int errorCount = 0;
                int successCount = 0;
                ArrayList errorItemNames = new ArrayList();

                // With no engine connection the loop is skipped, so no document is checked out or
                // returned.
                if (ceConnection != null) {
                    // check out each document specified
                    for (int i = 0; i < docIds.length; i++) {
                        // get document
                        documentName = docIds[i];
                        Document document = null;
                        Document returnVersionDocument = null;
                        try {
                            IndependentlyPersistableObject item = P8Util.getPersistableObject(request, connection, docIds[i]);
                            document = (Document)item;
                            // Both flags describe the version the client named, and they are
                            // captured before document is switched to the current version.
                            boolean isCurrentVersion = document.get_IsCurrentVersion();
                            boolean isReleased = document.get_VersionStatus() == VersionStatus.RELEASED;
                            // Checkout always acts on the current version, so a named older
                            // version is replaced by the current version of its series.
                            if (!isCurrentVersion) {
                                document = (Document)document.get_CurrentVersion();
                            }
                            
                            // Example: the client names non-current V1 whose current version is
                            // V3. "current" returns V3 and maps V3's id to V1's id. "released"
                            // with V1 not released returns the released version if one exists,
                            // else V3. Any other value, or none, returns V1 as named.
                            boolean returnCurrent = false;
                            if (returnVersion != null && returnVersion.equals("current")) {
                                returnCurrent = true;
                            }
                            else if (returnVersion != null && returnVersion.equals("released") && !isReleased) {
                                // The released version is looked up from the current version; a
                                // null result falls back to returning the current version.
                                returnVersionDocument = (Document)document.get_ReleasedVersion();
                                if (returnVersionDocument != null) {
                                    updatedDocIds.put(P8Util.getDocId(returnVersionDocument.getObjectReference()), docIds[i]);
                                } else {
                                    returnCurrent = true;                                    
                                }
                            }
                            if (returnCurrent && !isCurrentVersion) {
                                returnVersionDocument = document;
                                updatedDocIds.put(P8Util.getDocId(returnVersionDocument.getObjectReference()), docIds[i]);
                            }
                            else if (returnVersionDocument == null) {
                                // Default case: the object is returned exactly as requested, with
                                // no entry in updatedDocIds.
                                returnVersionDocument = (Document)item;
                            }
                            // The chosen version is added to the results before the checkout
                            // attempt, so it is still returned if the checkout then fails.
                            hits.add(returnVersionDocument);
                            // An existing reservation is neither an error nor a success, so that
                            // document adds to neither errorCount nor successCount.
                            if (document.get_IsReserved()) {
                                Document reservation = (Document)document.get_Reservation();
                                String checkedOutUserid = reservation.get_Creator();
                                String loggedOnUserid = currentUser.get_Name();
                                ReservationType reservationType = reservation.get_ReservationType();
                                Logger.logDebug(this, methodName, request, "checked out by = " + checkedOutUserid);
                                Logger.logDebug(this, methodName, request, "logged on user name = " + loggedOnUserid);
                                Logger
                                        .logDebug(this, methodName, request, "reservation type = " + (reservationType == ReservationType.EXCLUSIVE ? "Exclusive" : "Collaborative"));
                                // A lock held by someone other than the connection's user is
                                // reported only for a single-document request; in a multi-document
                                // request it is skipped without a message.
                                if (docIds.length <= 1 && !checkedOutUserid.equals(connection.getUserId())) {
                                    searchResultsMediator.addError("error.lock.lockedByOtherUser");
                                }
                            } else {
                                // checkout
                                document.checkout(ReservationType.OBJECT_STORE_DEFAULT, null, null, null);
                                document.save(RefreshMode.REFRESH);
                                successCount++;
                                Logger.logDebug(this, methodName, request, "item is now locked " + docIds[i]);
                            }

                            boolean checkedOut = document.get_IsReserved();
                            Logger.logDebug(this, methodName, request, "item value checked out = " + checkedOut + " and checked out by " + currentUser);
                            // When an older version was named, that object is refreshed from the
                            // server after the checkout; if it was a released version, the
                            // mediator is also told to show checkout for reservations.
                            if (!isCurrentVersion) {
                                item.refresh();
                                if (isReleased) {
                                    searchResultsMediator.setShowCheckoutIfReservation(true);
                                }
                            }
                        } catch (Exception e) {
                            // A failure is counted and the loop moves on to the next id, so one
                            // bad document does not stop the others.
                            ++errorCount;
                            Logger.logError(this, methodName, request, e);
                            // The document's name replaces the raw id once the object was fetched,
                            // which by now may be the current version's name; if the lookup itself
                            // failed, the id is recorded.
                            if (document != null) {
                                documentName = document.get_Name();
                            }
                            errorItemNames.add(documentName);
                        }
                    }
                }

                P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
                searchResultsBean.setHits(hits);
                Logger.logDebug(this, methodName, request, " number of items found -->  [Vector = " + hits.size()
                        + "] [SearchResults Bean = " + searchResultsBean.size() + "]");

                searchResultsMediator.setPageSize(getPageSize());
                searchResultsMediator.setUpdatedDocIds(updatedDocIds);
                searchResultsMediator.setSearchResultsBean(searchResultsBean);
                // Collaboration summary data is attached only when the proxy reports the feature
                // as enabled and supported for this connection.
                if (P8SocialCollaborationProxy.isBoxShareEnabledAndSupported(request, connection)) {
                    searchResultsMediator.setBoxCollaborationProperties(P8SocialCollaborationProxy.retrieveBoxSummaryData(connection, hits));
                }
                
                // Example with ids A, B, C where B fails and A and C are checked out: a "partial"
                // warning with "1" and "B", plus a multi-success message with "2". If every id
                // fails, only the "none" warning is added.
                if (docIds.length > 1) {
                    if (errorCount == docIds.length && successCount == 0) {
                        searchResultsMediator.addWarning("document.checkout.none");
                    } else if (errorCount > 0) {
                        String docNames = "";
                        Integer errorItemCounter = 0;
                        // Names are joined with <br/> separators, for example "x<br/>y" for two
                        // failures, and the loop counter ends equal to the number of names, which
                        // is reported as the count.
                        for (; errorItemCounter < errorItemNames.size(); errorItemCounter++) {
                            if (errorItemCounter > 0) {
                                docNames += "<br/>";
                            }
                            docNames += errorItemNames.get(errorItemCounter);
                        }
                        searchResultsMediator.addWarning("document.checkout.partial", errorItemCounter.toString(), docNames);
                    }
                    // successCount covers only documents checked out by this request; documents
                    // that were already reserved are not included.
                    if (successCount == 1) {
                        searchResultsMediator.addMessage("document.checkout.multi.success.single");
                    } else if (successCount > 1) {
                        searchResultsMediator.addMessage("document.checkout.multi.success", String.valueOf(successCount));
                    }
                } else {
                    // The single-document result depends only on errorCount, so an already
                    // reserved document still gets the success message, next to the
                    // locked-by-other error when that applies.
                    if (errorCount == 0) {
                        searchResultsMediator.addMessage("document.checkout.single.success");
                    } else {
                        searchResultsMediator.addWarning("document.checkout.single");
                    }
                }
            } catch (Exception e) {
                // Reached for failures outside the per-document handling, such as fetching the
                // current user, and reported as one general error.
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                searchResultsMediator.addError("error.exception.general", e.getMessage());
            }
        }

        Logger.logExit(this, methodName, request);
        // The response is written after leaving the synchronized block, so the connection's
        // monitor is not held during output.
        writeJSONMediator(request, response);

        // The counter starts before any work and stops after the response is written, so its span
        // covers the whole request.
        counter.stop();
    }

    // method ensure that request parameters are correct
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        getResources(request);
        BaseMediator baseMediator = getMediator(request);

        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);

        String pid = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);

        // Each missing or blank parameter adds its own error, so a request lacking both reports
        // both at once.
        if (serverName == null || serverName.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        if (pid == null || pid.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);
        return !getRequestHasErrors(request);
    }

    /**
     * Create a mediator
     * 
     * @param request
     */
    protected BaseMediator createMediator(HttpServletRequest request) {
        P8Connection connection = getConnection(request);
        // Unlike the teamspace list mediator, this one is built with the request's P8Connection.
        P8SearchResultsMediator baseMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
        request.setAttribute("mediator", baseMediator);
        return baseMediator;
    }

    public void setDateFormats(WCDateFormat wcDateFormats) {
        this.wcDateFormats = wcDateFormats;
    }

    public WCDateFormat getDateFormats() {
        return this.wcDateFormats;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Log FDC data
     * 
     * @param request
     *            The HTTP request
     * @param response
     *            The HTTP response
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        // getParameter returns only the first docid value, so only that one is logged, together
        // with repositoryId and template_name at info level.
        String docId = request.getParameter("docid");
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
        String entityName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "entityName = " + entityName);
        Logger.logInfo(this, methodName, request, "docid param values=" + docId);
    }
}
