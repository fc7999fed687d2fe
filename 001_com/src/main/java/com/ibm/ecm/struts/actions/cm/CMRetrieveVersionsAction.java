package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKSequentialIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class retrieves the versions of an item.
 */
public class CMRetrieveVersionsAction extends CMBaseAction
{

    /**
     * Index-aligned with VERSION_DISPLAY_COLUMN_WIDTHS. Both arrays must keep the same length and
     * order.
     */
    private static String[] VERSION_DISPLAY_COLUMNS = { "{NAME}",
            CMSearchConstants.SystemAttribute.icn_sys_version.toString(),
            CMSearchConstants.SystemAttribute.modifiedBy.toString(),
            CMSearchConstants.SystemAttribute.modifiedTimestamp.toString() };

    /**
     * The four widths add up to 88%.
     */
    private static String[] VERSION_DISPLAY_COLUMN_WIDTHS = { "28%", "16%", "22%", "22%" };

    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(HttpServletRequest, HttpServletResponse, Object, String)
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
            String methodName)
    {
        // FDC
        String serverName = request.getParameter("repositoryId");
        String itemTypeName = request.getParameter("template");
        String docid = request.getParameter("docid");
        String requestedVersion = request.getParameter("requestedVersion");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        Logger.logInfo(this, methodName, request, "Request Parameter: itemTypeName = " + itemTypeName);
        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + docid);
        Logger.logInfo(this, methodName, request, "Request Parameter: requestedVersion = " + requestedVersion);
    }
    
    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    protected void executeAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // Make sure we have the request character encoding set correctly
        if (request.getCharacterEncoding() == null)
            request.setCharacterEncoding("UTF-8");

        // Retrieve the document ID
        String docid = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + docid);

        // REQUEST VERSION PARAM
        String requestedVersion = request.getParameter("requestedVersion");
        Logger.logDebug(this, methodName, request, "Request Parameter: requestedVersion = " + requestedVersion);

        // Are we retrieving all versions or just the current one?
        Boolean allVersions = false;
        Boolean currentVersion = false;
        // if not specified, default to all
        if (requestedVersion == null || requestedVersion.length() == 0 || requestedVersion.equalsIgnoreCase("all"))
        {
            allVersions = true;     
        }
        // if current or current identifier (version# zero)
        else if (requestedVersion.equalsIgnoreCase("current") || requestedVersion.equalsIgnoreCase("0"))
        {
            currentVersion = true;
        }
        // otherwise requestedVersion is assumed to be a specific version number
       
        // Get the search mediator from the request
        CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);

        /* SYNCRONIZED TO AVOID PARALLEL HITS ON DATASTORE */
        DKDatastoreICM ds = getDataStore(request);
        // Serialises every datastore call in this request against other users of the same
        // datastore object.
        synchronized (ds)
        {
            try
            {
                // Get the current CM connection
                searchResultsMediator.setConnection(getConnection(request));

                String serverName = request.getParameter("repositoryId");
                Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
                
                // A missing repositoryId is recorded as an error, but processing still continues.
                if (!validateParam(serverName)) 
                {
                    searchResultsMediator.addError("error.parm.null", "repositoryId");
                    setRequestHasErrors(request, true);
                }
                
                // Get the current CM connection
                CMConnection connection = getConnection(request);

                // Create a pid using the document ID
                DKPidICM pid = new DKPidICM(docid);
                // The item type name comes from the docid's pid, so an unparsable docid fails here
                // and goes to the catch below.
                String itemType = pid.getObjectType();

                // Retrieve the item type information for the document
                DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();
                DKComponentTypeDefICM itemTypeDef = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemType);

                // Setup the search results mediator
                searchResultsMediator.setDisplayColumns(VERSION_DISPLAY_COLUMNS);
                searchResultsMediator.setDisplayColumnWidths(VERSION_DISPLAY_COLUMN_WIDTHS);
                searchResultsMediator.setItemType(itemTypeDef);
                searchResultsMediator.setReferenceAttributes(itemTypeDef.listAttrGroups(99));
                searchResultsMediator.setChildComponents((DKSequentialCollection) itemTypeDef.listSubEntities());

                // Set the correct date and time format in the mediator
                searchResultsMediator.setDateFormats(getDateFormats());

                // Create the search results and add the item
                Vector<CMItem> resultsVector = new Vector<CMItem>(1);

                // DETERMINE IF ALL VERSIONS OR SINGLE VERSION
                if (allVersions)
                {
                    // Use the pid to retrieve the latest version of the item
                    //   and remember its pid as the current version
                    DKDDO ddo = ds.createDDOFromPID(pid);    
                    DKRetrieveOptionsICM dkRetrieveOptions;
                    DKPidICM currVersionPid = null;
                    // If fetching the latest version fails, pid stays as the docid pid and
                    // currVersionPid stays null. The query below still runs, and currVersionIndex
                    // ends at -1.
                    try
                    {
                        dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(ds);
                        dkRetrieveOptions.baseAttributes(true);
                        dkRetrieveOptions.functionVersionLatest(true);
                        ddo.retrieve(dkRetrieveOptions.dkNVPair());
                        
                        // Replaces pid with the latest version's pid, so the query below uses its
                        // item id.
                        pid = (DKPidICM)ddo.getPidObject();
                        currVersionPid = pid;
                    }
                    catch (Exception e)
                    {
                        // ignore - we will catch via retrieve of all versions below
                    }

                    // Retrieve all of the versions for the item
                    searchResultsMediator.setShowVersions(true);
                    // Example: object type DOC with item id ABC gives /DOC [@ITEMID = "ABC"]
                    // SORTBY (@VERSIONID DESCENDING). The newest version comes first, at index 0.
                    String query = "/" + pid.getObjectType()
                            + " [@ITEMID = " + "\"" + pid.getItemId() + "\""
                            + "] SORTBY (@VERSIONID DESCENDING)";

                    // Create the retrieve options
                    dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(ds);
                    dkRetrieveOptions.baseAttributes(true);
                    dkRetrieveOptions.basePropertyCheckedOutDetails(true);
                    dkRetrieveOptions.basePropertyAclName(true);
                    dkRetrieveOptions.childListOneLevel(true);
                    dkRetrieveOptions.childAttributes(true);
                    dkRetrieveOptions.partsList(true);
                    dkRetrieveOptions.partsAttributes(true);
                    if ( CMBaseUtil.apiAndServerVersionAtOrNewer( ds, 8, 4, 2, 2 ) )
                    {
                        // Only available with API and server version 8.4.2.2 or newer
                        dkRetrieveOptions
                                .behaviorPartsAttributesCoreOnly( true );
                    }

                    // Evaluate the query against the library server
                    DKResults results = (DKResults) ds.evaluate(query, (short) 7, dkRetrieveOptions.dkNVPair());
                    DKSequentialIterator iterator = (DKSequentialIterator) results.createIterator();
                    boolean gotFolderStatus = false;
                    boolean folderVersions = false;
                    int currVersionIndex = -1;
                    int versionIndex = 0;
                    // Builds one CMItem per version, in query order.
                    while (iterator.more())
                    {
                        // Create a DKDDO for the version of the item
                        DKDDO versionDdo = (DKDDO) iterator.next();
                        // Records the row index of the latest-version pid. Stays -1 if no row
                        // matches.
                        if (versionDdo.getPidObject().equals(currVersionPid))
                        {
                            currVersionIndex = versionIndex;
                        }

                        // Create the result and add the item
                        CMItem item = new CMItem(request, connection, versionDdo, null, true, false, true);
                        // Only the first row, the newest version, decides whether the list is
                        // shown as folder versions.
                        if (!gotFolderStatus)
                        {
                            if (item.getMimeType().equalsIgnoreCase("folder"))
                            {
                                folderVersions = true;
                            }
                            gotFolderStatus = true;
                        }
                        resultsVector.add(item);
                        versionIndex = versionIndex + 1;
                    }
                    searchResultsMediator.setShowFolderVersions(folderVersions);
                    // -1 here means no row was identified as the current version.
                    searchResultsMediator.setCurrentVersionHit(currVersionIndex);
                }
                // REQUEST DOES NOT SPECIFY ALL VERSIONS:
                // Create the search results and add the document
                else
                {
                    DKDDO ddo;
                    // Uses the same retrieve options as the all-versions query, so single-version
                    // and history rows carry the same data.
                    DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(ds);
                    dkRetrieveOptions.baseAttributes(true);
                    dkRetrieveOptions.basePropertyCheckedOutDetails(true);
                    dkRetrieveOptions.basePropertyAclName(true);
                    dkRetrieveOptions.childListOneLevel(true);
                    dkRetrieveOptions.childAttributes(true);
                    dkRetrieveOptions.partsList(true);
                    dkRetrieveOptions.partsAttributes(true);
                    if ( CMBaseUtil.apiAndServerVersionAtOrNewer( ds, 8, 4, 2, 2 ) )
                    {
                        // Only available with API and server version 8.4.2.2 or newer
                        dkRetrieveOptions
                                .behaviorPartsAttributesCoreOnly( true );
                    }
                    
                    // check if requesting the current versioned item
                    if (currentVersion)
                    {
                        // Asks for the latest version instead of the version held in the docid's
                        // pid.
                        dkRetrieveOptions.functionVersionLatest(true);
                    }
                    // Retrieve the specifically requested version (number)
                    else
                    {
                        // The raw parameter string is passed on unparsed. A bad value fails at
                        // retrieve and goes to the catch.
                        pid.setVersionNumber(requestedVersion);  // input is a specific version number
                    }
                    ddo = ds.createDDOFromPID(pid);
                    ddo.retrieve(dkRetrieveOptions.dkNVPair());
                    
                    searchResultsMediator.setShowVersions(false);
                    CMItem item = new CMItem(request, connection, ddo, null, true, false, true);
                    // The folder flag is set only for folders. Otherwise the mediator keeps its
                    // default.
                    if (item.getMimeType().equalsIgnoreCase("folder"))
                    {
                        searchResultsMediator.setShowFolderVersions(true);
                    }
                    resultsVector.add(item);
                }

                // Create the search results
                CMSearchResults searchResults = new CMSearchResults(request, connection);
                searchResults.newResults(resultsVector, true, false, true);
                // The page size comes from the action's configuration, not from the number of
                // versions found.
                searchResults.setPageSize(pageSize);
                searchResultsMediator.setSearchResults(searchResults);
                searchResultsMediator.addMessage("version.history.successful");
            }
            catch (Exception e)
            {
                // FDC - Exception while retrieving Versions
                logFDC(request, response, null, methodName);
                
                Logger.logError(this, methodName, request, e);
                searchResultsMediator.addError("error.exception.general", e.getMessage());
                // Flags the request as failed as well as adding the message, the same as the
                // missing repositoryId case.
                setRequestHasErrors(request, true);
            }
            finally
            {
                // Write the mediator
                writeJSONMediator(request, response);
            }
        }
        Logger.logExit(this, methodName, request);
    }

    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(HttpServletRequest)
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // Create a new mediator
        CMSearchResultsMediator searchResultsMediator = new CMSearchResultsMediator(request,
                getResources(request), request.getLocale());
        // The connection is set here and set again at the start of executeAction.
        searchResultsMediator.setConnection(getConnection(request));
        return searchResultsMediator;
    }

    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(HttpServletRequest,
     *      HttpServletResponse)
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        String serverName = request.getParameter("repositoryId");
        String pid = request.getParameter("docid");
        boolean valid = validateParam( serverName) && validateParam( pid);
        return valid;
    }

    
    protected boolean validateParam( String value)
    {
        // Rejects null, blank or whitespace-only values, and the literal text "null"
        // (case-sensitive).
        return (value != null && value.trim().length()>0 && !value.equals("null"));
    }
    
}
