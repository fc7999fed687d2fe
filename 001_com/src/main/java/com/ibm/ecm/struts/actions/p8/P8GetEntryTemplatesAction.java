/*
 * Answers a request for the entry templates of one repository and writes the resulting mediator
 * back as JSON. executeAction reads the request parameters, settles on a comma-separated MIME type
 * list, and then takes one of two routes. The "resultSet" route fills a P8SearchResultsMediator,
 * either one page at a time through P8SearchIterator and ForwardPager or in a single fetchObjects
 * call. The other route fills a P8EntryTemplatesMediator from a folder's association annotations,
 * a list of doc ids, or every matching template. createMediator and executeAction both call
 * getResultsType, so the mediator that is built always matches the cast in executeAction.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8EntryTemplatesMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8CeSearchUtilProxy;
import com.ibm.ecm.search.p8.P8Query;
import com.ibm.ecm.search.p8.P8SearchContinuationData;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.LabelUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8EntryTemplate;
import com.ibm.ecm.util.p8.P8FolderTemplates;
import com.ibm.ecm.util.p8.P8SearchIterator;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.p8.P8WcmPrefsObject;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * 
 *         Gets FileNet P8 entry templates that are associated with a specific
 *         repository and return them to the browser.
 *         It can either return high level entry templates objects for folder properties window
 *         or detailed entry templates objects for administering entry templates
 * 
 */
public class P8GetEntryTemplatesAction extends P8BaseAction {

    private static final String COPYRIGHT =
            "Licensed Materials - Property of IBM " +
                    "IBM DB2 Content Manager OnDemand for Multiplatforms " +
                    "V8.3 (program number 5724-J33) " +
                    "IBM DB2 Content Manager OnDemand for z/OS and OS/390 " +
                    "V7 (program number 5655-H39) " +
                    "IBM DB2 Content Manager OnDemand for iSeries " +
                    "V5 (program number 5722-RD1) " +
                    "(c) Copyright IBM Corp. 2004, 2006. " +
                    " All Rights Reserved. " +
                    "US Government Users Restricted Rights " +
                    "Use, duplication or disclosure restricted " +
                    "by GSA ADP Schedule Contract with " +
                    "IBM Corporation";

    /**
     * Property names used both as the select list, joined with ", ", and as the PropertyFilter
     * entries when the repository config enables entry templates. It differs from
     * XT_TEMPLATE_PROPERTIES only by IcnClassName and IcnWorkflowName.
     */
    private static final List<String> ICN_TEMPLATE_PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] {
            "Id",

            "VersionSeries",

            "DocumentTitle",

            "EntryTemplateDescription",

            "TargetObjectStoreName",

            "TargetObjectType",

            "TargetObjectClassId",

            "IcnClassName",

            "IcnWorkflowName",

            "ClassDescription",
            "CompoundDocumentState",
            "MimeType",

            "Reservation",
            "ReservationType",
            "Creator",
            "Owner",

            "IsCurrentVersion",
            "IsVersioningEnabled",
            "IsReserved",
            "VersionStatus",
            "MajorVersionNumber",
            "MinorVersionNumber",

            "Id",
            "ReservationType",

            "IsVersioningEnabled",

            // replication group
            "ReplicationGroup"
    }));

    /**
     * Property list used in place of ICN_TEMPLATE_PROPERTIES when repository entry templates are
     * disabled. Both the select list and the property filter are built from whichever list is
     * chosen, so a property added here is both selected and fetched.
     */
    private static final List<String> XT_TEMPLATE_PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] {
            "Id",

            "VersionSeries",

            "DocumentTitle",

            "EntryTemplateDescription",

            "TargetObjectStoreName",

            "TargetObjectType",

            "TargetObjectClassId",

            "ClassDescription",
            "CompoundDocumentState",
            "MimeType",

            "Reservation",
            "ReservationType",
            "Creator",
            "Owner",

            "IsCurrentVersion",
            "IsVersioningEnabled",
            "IsReserved",
            "VersionStatus",
            "MajorVersionNumber",
            "MinorVersionNumber",

            "Id",
            "ReservationType",

            "IsVersioningEnabled",

            // replication group
            "ReplicationGroup"
    }));

    /**
     * Returned by getFilterableFields and passed to the search-results mediator as its filterable,
     * display and magazine columns. The "{NAME}" entry is not a plain word, so executeAction never
     * accepts it as an order_by value.
     */
    private static final String[] FILTERABLE_PROPERTIES = {
            "{NAME}",
            "EntryTemplateDescription",
            "IcnClassName",
            "TargetObjectType",
            "IcnWorkflowName"
    };

    /**
     * Get the where clause for the query to get all entry templates.
     * 
     * @param mimeTypes
     *            list of MIME types to query
     * @return query where clause
     */
    protected String getAllEntryTemplateWhereClause(String mimeTypes) {
        // Builds the MIME type group followed by the version status test. For "a,b" the result is
        // " (MimeType = 'a' or MimeType = 'b') AND VersionStatus = 1".
        StringBuilder sqlWhere = new StringBuilder();
        // Splits on bare commas with no trimming, so a space after a comma becomes part of the
        // quoted literal.
        String[] types = mimeTypes.split(",");
        // String.split returns at least one element for any non-null string, so the parenthesised
        // group is added for every input.
        if (types.length > 0) {
            sqlWhere.append(" (");
            for (int i = 0; i < types.length; i++) {
                if (i > 0) {
                    sqlWhere.append(" or ");
                }
                sqlWhere.append("MimeType").append(" = '").append(types[i]).append("'");
            }
            sqlWhere.append(") AND ");
        }

        // The clause always ends with the VersionStatus test, which lets callers append " AND ..."
        // directly after it.
        sqlWhere.append("VersionStatus").append(" = ").append(1);
        return sqlWhere.toString();
    }

    /**
     * This method uses the P8SearchIterator with paging to retrieves the results for the entryTemplate search.
     * Returns a List<Object> for the current page.
     */
    public List<Object> searchForAllEntryTemplatesPaged(HttpServletRequest request, ObjectStore objectStore,
                                                        String mimeTypes, P8SearchContinuationData queryData,
                                                        int pageSize, boolean icnEntryTemplatesEnabled,
                                                        JSONObject jsonFilterCriteria) {
        String methodName = "searchForAllEntryTemplatesPaged";

        Logger.logDebug(this, methodName, request, "retrieving list of paged entrytempalte...");

        // Build the P8Query object to be used by the SearchIterator
        P8Query q = new P8Query();

        // Set the from clause (the symbolic name of the class to be queried)
        q.setFromClause("EntryTemplate");

        // Indicate the properties to include in the output
        q.setRequestedProperties(icnEntryTemplatesEnabled ? ICN_TEMPLATE_PROPERTIES : XT_TEMPLATE_PROPERTIES);

        // Starts from the same base clause that searchForAllEntryTemplates builds. Filter criteria
        // are appended to it below.
        StringBuffer whereClause = new StringBuffer(getAllEntryTemplateWhereClause(mimeTypes));

        // getFilterConditions wraps its output in parentheses, so the ORs inside the criteria
        // cannot bind to the MIME type group or to the VersionStatus test.
        if (jsonFilterCriteria != null) {
            whereClause.append(" AND ");
            whereClause.append(getFilterConditions(request, jsonFilterCriteria));
        }
        Logger.logDebug(this, methodName, request, "whereClause" + whereClause.toString());

        q.setWhereClause(whereClause.toString());

        // queryData.orderBy has already been limited by executeAction to a single word-character
        // property name. " DESC" is appended only when descending order was requested.
        q.setOrderByClause(queryData.descending ? queryData.orderBy + " DESC" : queryData.orderBy);

        // Save the query in the searchData object, so that it's available as continuation data if applicable
        queryData.documentSQL = q.generateSQL();

        // P8SearchIterator takes its SQL and object store ids from queryData rather than from
        // objectStore. For that reason, documentSQL and the store ids must both be set before the
        // iterator is constructed.
        P8Connection connection = getConnection(request);

        // Create the P8SearchIterator object
        P8SearchIterator itr = new P8SearchIterator(request, connection, queryData, pageSize);

        // Create the ForwardPager to fill a page of items
        ForwardPager<Object> pager = new ForwardPager<Object>(itr, pageSize);

        // Load the next page of objects into values
        List<Object> entryTemplates = pager.loadNextPage();

        //Save the current checkpoint and total count for paging

        if (!pager.isEndReached()) {
            // Scenario:
            // The end of the list has not been reached
            // Action:
            // Save the current checkpoint in the searchData object for use on subsequent continuation requests
            queryData.sessionKey = Long.toString(System.currentTimeMillis(), 36);
            // itemsToSkip holds the number of items this page consumed, and checkpoint holds the
            // iterator's resume point. executeAction emits continuation data only when itemsToSkip
            // is positive and checkpoint is non-null.
            queryData.itemsToSkip = pager.getNumberOfItemsRetrieved();
            queryData.checkpoint = itr.getNextPageCheckpoint();
        }

        // The iterator is kept only when more pages remain and cascade is not supported. In every
        // other case it is reset here.
        if (pager.isEndReached() || P8CeSearchUtilProxy.isCascadeSupported()) {
            // Discard this iterator because it is no longer being used
            itr.reset();
        }

        // Only the current page is returned. executeAction reports the size of this list as the
        // template count.
        return entryTemplates;
    }

    /**
     * Searches for all released entry templates of the given MIME types.
     */
    public IndependentObjectSet searchForAllEntryTemplates(HttpServletRequest request, ObjectStore objectStore,
                                                           String mimeTypes, boolean icnEntryTemplatesEnabled,
                                                           String orderBy, boolean descendingOrder) {
        String methodName = "searchForAllEntryTemplates";

        Logger.logDebug(this, methodName, request, "retrieving list of paged entrytempalte...");

        // The third argument to setFromClauseInitialValue is true, so subclasses of EntryTemplate
        // are included in the search as well.
        SearchSQL searchSQL = new SearchSQL();
        searchSQL.setFromClauseInitialValue(
                "EntryTemplate",
                null, true);

        // A single type gets a bare equality, for example "MimeType = 'a' AND VersionStatus = 1".
        // Two or more types are grouped, for example "(MimeType = 'a' or MimeType = 'b') AND
        // VersionStatus = 1", so the OR cannot capture the VersionStatus test.
        StringBuilder sqlWhere = new StringBuilder();
        String[] types = mimeTypes.split(",");
        if (types != null && types.length == 1) {
            sqlWhere
                    .append("MimeType").append(" = '")
                    .append(types[0]).append("' AND ");
        } else if (types != null && types.length > 1) {
            sqlWhere.append("(");
            for (int i = 0; i < types.length; i++) {
                if (i > 0) {
                    sqlWhere.append(" or ");
                }
                sqlWhere.append("MimeType").append(" = '").append(types[i]).append("'");
            }
            sqlWhere.append(") AND ");
        }
        sqlWhere
                .append("VersionStatus").append(" = ")
                .append(1);

        searchSQL.setWhereClause(sqlWhere.toString());
        // orderBy is used exactly as given. The only caller, executeAction, has already restricted
        // it to a single word-character property name.
        searchSQL.setOrderByClause(descendingOrder ? orderBy + " DESC"
                : orderBy);

        //handle property
        List<String> propertyList = icnEntryTemplatesEnabled ? ICN_TEMPLATE_PROPERTIES
                : XT_TEMPLATE_PROPERTIES;
        // The select list and the property filter are built from the same list, so every selected
        // property is also fetched into the returned objects.
        searchSQL.setSelectList(StringUtils.join(propertyList, ", "));

        // populate the results
        SearchScope searchScope = new SearchScope(objectStore);

        //add property filter to retrieve all properties of entry templates
        PropertyFilter pf = new PropertyFilter();
        for (String propertyName : propertyList) {
            // Each property is included with a recursion depth of 1, which also brings back
            // object-valued properties such as VersionSeries. Callers read that property later.
            pf.addIncludeProperty(1, null, null, propertyName, null);
        }
        // The query is not continuable, and the caller walks the returned set directly through its
        // iterator.
        return searchScope.fetchObjects(searchSQL,
                Integer.valueOf(0), pf, Boolean.valueOf(false));
    }

    /**
     * Retrieve entry templates by their doc ids.
     * 
     * @param request
     *            The HttpServletRequest
     * @param connection
     *            The Filenet P8 Connection object.
     * @param templateIds
     * @param icnEntryTemplatesEnabled
     * @return list of the entry template objects found
     */
    private ArrayList<IndependentlyPersistableObject> searchForEntryTemplatesById(HttpServletRequest request,
                                                                                  P8Connection connection,
                                                                                  String[] templateIds,
                                                                                  boolean icnEntryTemplatesEnabled) {
        String methodName = "searchForEntryTemplatesById";

        Logger.logDebug(this, methodName, request, "retrieving list of entry templates by Id...");

        // Collects the results across all object stores in a single list.
        ArrayList<IndependentlyPersistableObject> results = new ArrayList<IndependentlyPersistableObject>();

        // each template id has the form class,objectStoreId,documentId;
        // group the document ids by object store
        Map<String, ArrayList<String>> objectStoreMap = new HashMap<String, ArrayList<String>>();

        // Each id must contain at least two commas, otherwise substring throws. For
        // "EntryTemplate,{OS},{DOC}" this gives objectStoreId "{OS}" and documentId "{DOC}".
        // Anything after the second comma, including further commas, becomes part of documentId.
        for (int i = 0; i < templateIds.length; i++) {
            String templateId = templateIds[i];
            int firstSeparator = templateId.indexOf(",");
            int secondSeparator = templateId.indexOf(",", firstSeparator + 1);
            String objectStoreId = templateId.substring(firstSeparator + 1, secondSeparator);
            String documentId = templateId.substring(secondSeparator + 1);

            // Document ids are grouped by object store so that each store is queried only once.
            if (!objectStoreMap.containsKey(objectStoreId)) {
                objectStoreMap.put(objectStoreId, new ArrayList<String>());
            }
            objectStoreMap.get(objectStoreId).add(documentId);
        }

        // loop through each object store, and retrieve the list of entry templates requested
        Iterator mapIterator = objectStoreMap.entrySet().iterator();
        // Runs one IN query per object store. Stores are visited in HashMap order, so the results
        // do not follow the order of the ids in the request.
        while (mapIterator.hasNext()) {
            Map.Entry me = (Map.Entry) mapIterator.next();

            // The map key is the object store segment of the doc id and is used to look up the
            // store on this connection.
            ObjectStore objectStore = P8Util.getObjectStore(connection, (String) me.getKey());

            // retrieve the template Ids
            ArrayList<String> templateDocIds = (ArrayList<String>) me.getValue();

            // construct the where clause
            StringBuilder sqlWhere = new StringBuilder();
            sqlWhere
                    .append("Id").append(" IN (");
            Iterator<String> docIdIterator = templateDocIds.iterator();
            boolean first = true;
            while (docIdIterator.hasNext()) {
                if (!first) {
                    sqlWhere.append(",");
                }
                first = false;
                // Each document id is parsed into an Id, and the Id's own string form is written
                // into the list. For ids A and B the clause reads "Id IN (A,B)" in that form.
                sqlWhere.append(new Id(docIdIterator.next()).toString());
            }
            sqlWhere.append(")");

            SearchSQL searchSQL = new SearchSQL();
            searchSQL
                    .setFromClauseInitialValue("EntryTemplate", null, true);
            searchSQL.setWhereClause(sqlWhere.toString());
            List<String> propertyList = icnEntryTemplatesEnabled ? ICN_TEMPLATE_PROPERTIES
                    : XT_TEMPLATE_PROPERTIES;
            searchSQL.setSelectList(StringUtils.join(propertyList, ", "));

            SearchScope searchScope = new SearchScope(objectStore);
            // The generated SQL string is used only for the debug log. The query itself runs from
            // searchSQL.
            String sql = searchSQL.toString();
            Logger.logDebug(this, methodName, request, "SQL to return entry templates by Id: " + sql);

            // process the resultset
            PropertyFilter pf = new PropertyFilter();
            for (String propertyName : propertyList) {
                pf.addIncludeProperty(1, null, null, propertyName, null);
            }
            // Each store's objects carry the same property list as the other search paths, so the
            // caller can read them all the same way.
            IndependentObjectSet searchResults = searchScope.fetchObjects(searchSQL,
                    Integer.valueOf(0), pf, Boolean.valueOf(false));

            Iterator searchResultsIterator = searchResults.iterator();
            // Every object from this store is appended to the shared list before the next store is
            // queried.
            while (searchResultsIterator.hasNext()) {
                results.add((IndependentlyPersistableObject) searchResultsIterator
                        .next());
            }
        }

        return results;
    }

    /**
     * Retrieve the entry templates associated with a folder.
     * 
     * @param request
     *            The HttpServletRequest
     * @param connection
     *            The P8 Connection object.
     * @param objectStore
     *            The P8 ObjectStore
     * @param mediator
     *            A reference to the entry template mediator object
     * @param folderDocId
     *            Docid for the folder to get entry templates for
     * @param rootFolderId
     *            Root folder objectid
     * @param icnEntryTemplatesEnabled
     * @return number of entry templates found
     */
    @SuppressWarnings("unchecked")
    public int retrieveEntryTemplatesAssociatedWithFolder(
                                                          HttpServletRequest request,
                                                          P8Connection connection,
                                                          ObjectStore objectStore,
                                                          P8EntryTemplatesMediator mediator,
                                                          String folderDocId,
                                                          String rootFolderId,
                                                          boolean icnEntryTemplatesEnabled) throws Exception {
        final String methodName = "retrieveEntryTemplatesAssociatedWithFolder";

        // These counters and flags are written to the mediator at the end. An early return leaves
        // them unset, except for the create-association flag.
        int entryTemplateCount = 0;
        int documentETCount = 0;
        int folderETCount = 0;
        // Becomes true only when the selected folder itself, and not an ancestor, carries an
        // application/x-icn-folderprefs-templates annotation.
        boolean associationsExist = false;
        boolean privEditAssociations = false;
        boolean privCreateAssociations = false;
        String originalFolderId = "";

        PropertyFilter pf = new PropertyFilter();
        // AccessMask is fetched so that getAccessAllowed has a value to return.
        pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null,
                "AccessMask", null));
        try {
            // Any failure to fetch this class definition or read its access mask is swallowed,
            // which leaves privCreateAssociations false.
            ClassDefinition classDef = Factory.ClassDefinition.fetchInstance(
                    objectStore, "{4775D110-30E7-4142-87A3-BFFECCC5E996}", pf);
            Integer accessAllowed = classDef.getAccessAllowed();
            // Create instance right on the association class
            if ((accessAllowed.intValue() & 0x100) > 0) {
                privCreateAssociations = true;
            }
        } catch (Exception e) {
        }
        // Set before any early return, so the mediator carries this flag even when the method
        // returns 0.
        mediator.setPrivCreateEntryTemplateFolderAssociations(privCreateAssociations);

        String rootFolderObjectId = "";
        // The root folder is optional. Without it, the parent walk continues until no parent is
        // found.
        if ((rootFolderId != null) && (!rootFolderId.isEmpty())) {
            rootFolderObjectId = P8Util.getObjectIdentity(rootFolderId);
        }

        // folder id to query
        String folderId = P8Util.getObjectIdentity(folderDocId);
        originalFolderId = folderId;
        List<String> folderIds = new ArrayList<String>();

        // A value of "true" (in any case) leaves the selected folder out, so only its ancestors
        // are searched. Any other value, or no value, puts the selected folder first. When it is
        // left out, associationsExist can never become true, because that check compares against
        // originalFolderId.
        String getParentAssociations = request.getParameter("getParentAssociations");
        if (getParentAssociations == null || !getParentAssociations.equalsIgnoreCase("true")) {
            folderIds.add(folderId);
        }

        // Get parent associations as well, if any
        pf = new PropertyFilter();
        // Only Parent and Id are needed for the walk up the folder tree.
        pf.addIncludeProperty(0, null, null, "Parent", null);
        pf.addIncludeProperty(0, null, null, "Id", null);

        Folder folder = Factory.Folder.fetchInstance(objectStore, new Id(folderId), pf);

        // Appends ancestors nearest first. For /A/B/C with C selected and B as the root, the list
        // becomes [C, B]: B is added and then matches the root, so the walk stops. The walk also
        // ends when Parent is missing from the current folder's properties or when get_Parent
        // returns null.
        while ((folder.getProperties().isPropertyPresent("Parent")) &&
                ((rootFolderObjectId.length() <= 0) || (!rootFolderObjectId.equals(folder.get_Id().toString())))) {
            folder = folder.get_Parent();
            if (folder == null)
                break;
            folderIds.add(folder.get_Id().toString());
        }

        // The list is empty only when the selected folder was left out and no ancestor was added,
        // for example when the selected folder is itself the root.
        if ((folderIds == null) || (folderIds.size() < 1)) {
            return 0;
        }
        // Get all the templates that have associations on any of the folders listed
        pf = new PropertyFilter();
        // AnnotatedObject is fetched so each annotation can be mapped back to the folder it
        // belongs to.
        pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "AnnotatedObject", null));
        pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Id", null));

        // The select list names the modification date, the MIME type and the annotated object for
        // the annotation query.
        StringBuilder sqlSelect = new StringBuilder();
        sqlSelect.append("DateLastModified").append(",");
        sqlSelect.append("MimeType").append(",");
        sqlSelect.append("AnnotatedObject");

        SearchSQL search = new SearchSQL();
        search.setSelectList(sqlSelect.toString());
        search.setFromClauseInitialValue("Annotation", null, true);

        // compose the sql where clause
        StringBuilder sqlWhere = new StringBuilder();

        // For folders C and B this produces "(AnnotatedObject = Object('C') OR AnnotatedObject =
        // Object('B'))". The insert below adds the outer parentheses before the MIME type test is
        // appended.
        for (String listFolderId : folderIds) {
            if (sqlWhere.length() > 0) {
                sqlWhere.append(" OR ");
            }

            sqlWhere.append("AnnotatedObject").append(" = Object('")
                    .append(listFolderId).append("')");
        }

        // add () and base criterias
        sqlWhere.insert(0, "(").append(")");

        // Add the MimeType clause
        sqlWhere.append(" AND ( ").append("MimeType").append(" = '").append("application/x-filenet-folderprefs-templates").append("'");
        // The result matches annotations in either association format. For each folder, the two
        // formats are separated by MIME type in the loop below.
        sqlWhere.append(" OR ").append("MimeType").append(" = '").append("application/x-icn-folderprefs-templates").append("' )");

        search.setWhereClause(sqlWhere.toString());

        // retrieve annotations
        SearchScope scope = new SearchScope(objectStore);

        // No page size is given and the query is not continuable, so every matching annotation is
        // returned in this one set.
        AnnotationSet annotations = (AnnotationSet) scope.fetchObjects(search,
                null, pf, Boolean.valueOf(false));

        // With no annotation set there is nothing to read, and only the create flag has been given
        // to the mediator.
        if (annotations == null) {
            return 0;
        }

        // Sort the annotations per folder into the application/x-icn-folderprefs-templates ones
        // and the application/x-filenet-folderprefs-templates ones
        Annotation annotation = null;
        Map<String, Annotation> annotsMap = new HashMap<String, Annotation>();
        Map<String, Annotation> icnAnnotsMap = new HashMap<String, Annotation>();
        // Keys are the annotated folder's Id string. If one folder has two annotations of the same
        // format, the one iterated later overwrites the earlier one. MIME types are compared
        // ignoring case.
        for (Iterator<Annotation> i = annotations.iterator(); i.hasNext();) {
            Annotation ann = i.next();
            // The lookups in the next loop only succeed if this Id string has the same form as the
            // entries in folderIds.
            String f = ann.get_AnnotatedObject().getProperties().getIdValue("Id").toString();

            String mimetype = ann.get_MimeType();
            if (mimetype.equalsIgnoreCase("application/x-filenet-folderprefs-templates")) {
                annotsMap.put(f, ann);
            } else if (mimetype.equalsIgnoreCase("application/x-icn-folderprefs-templates")) {
                icnAnnotsMap.put(f, ann);
            }
        }

        String icnAnnotationString = null;
        JSONArray icnETAssociationsArray = null;

        // Start with the first folder (either the selected one or the topmost parent) and find the first annotation that we retrieved
        String targetFolderId = null;
        // Folders are visited in folderIds order: the selected folder, if included, then its
        // ancestors, nearest first. The first folder with usable associations wins.
        for (String f : folderIds) {
            Annotation folderAnnotation = annotsMap.get(f);
            Annotation icnFolderAnnotation = icnAnnotsMap.get(f);

            // On the same folder, the JSON-format annotation is checked before the older format.
            // Its continue statements also skip this folder's older-format check below.
            if (icnFolderAnnotation != null) {
                // Fetch the AccessMask privilege for the selected folder icnFolderAnnotation
                if (f.equals(originalFolderId)) {
                    associationsExist = true;
                    PropertyFilter apf = new PropertyFilter();
                    apf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "AccessMask", null));
                    icnFolderAnnotation.fetchProperties(apf);
                    Integer accessMask = icnFolderAnnotation.getAccessAllowed();
                    // Enable ability to edit associations when the access mask grants write access
                    if ((accessMask.intValue() & 2) > 0) {
                        privEditAssociations = true;
                    }
                }
                // get content elements of the annotation
                pf = new PropertyFilter();
                pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ContentElements", null));
                pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Content", null));
                // Content elements are fetched only for the annotation being examined, not for
                // every annotation in the set.
                icnFolderAnnotation.fetchProperties(pf);
                ContentElementList contents = icnFolderAnnotation.get_ContentElements();

                // Only the first content element holds the associations; move on to the next folder if there is none
                Iterator<ContentTransfer> iter = contents.iterator();
                if (!iter.hasNext()) {
                    continue;
                }
                ContentTransfer content = iter.next();
                InputStream stream = null;
                Scanner scanner = null;
                try {
                    stream = content.accessContentStream();
                    // The "\A" delimiter makes the next() call return the whole stream as one
                    // token. On an empty stream next() throws NoSuchElementException, which
                    // propagates out of this method. The parsed JSON must be an array.
                    scanner = new Scanner(stream, "UTF-8");
                    // Read the whole content into a string
                    icnAnnotationString = scanner.useDelimiter("\\A").next();
                    // Parse the JSON string into an array of template associations
                    icnETAssociationsArray = JSONArray.parse(icnAnnotationString);
                } finally {
                    // The scanner is closed first and the underlying stream afterwards, whichever
                    // of the two steps failed.
                    if (scanner != null)
                        scanner.close();
                    if (stream != null)
                        stream.close();
                }
                // No associations on this folder, move on to the next folder
                if (icnETAssociationsArray.isEmpty()) {
                    continue;
                }
                // A non-empty JSON array fixes both the annotation and the folder whose name and
                // id are reported.
                annotation = icnFolderAnnotation;
                targetFolderId = f;
                break;
            }

            // Do we have template associations on this folder?
            if (folderAnnotation != null) {
                // Older-format content is not read here. It is read in the else branch after the
                // target folder is resolved.
                annotation = folderAnnotation;
                targetFolderId = f;
                break;
            }

        }

        // We either found the annotation we want to use or we didn't find enough to do something
        if (annotation == null) {
            // No usable annotation was found on any folder in the list.
            return 0;
        }

        // Get the name of the target folder
        pf = new PropertyFilter();
        // Name, Id, class description and path are fetched so the mediator can describe the folder
        // that holds the associations.
        String namePropertyName = P8Util.getNameProperty(request, true);
        pf.addIncludeProperty(0, null, null, namePropertyName, null);
        pf.addIncludeProperty(0, null, null, "Id", null);
        pf.addIncludeProperty(0, null, null, "ClassDescription", null);
        pf.addIncludeProperty(0, null, null, "PathName", null);
        // targetFolderId may be an ancestor of the selected folder, so the name, path and id given
        // to the mediator can differ from the request's folder.
        Folder targetFolder = Factory.Folder.fetchInstance(objectStore, new Id(targetFolderId), pf);
        Property targetFolderNameProperty = targetFolder.getProperties().get(namePropertyName);
        String targetFolderName = (String) P8Util.getValue(targetFolderNameProperty);

        mediator.setFolderName(targetFolderName);
        mediator.setFolderPath(targetFolder.get_PathName());

        ClassDescription cd = targetFolder.get_ClassDescription();
        ObjectReference cdRef = cd.getObjectReference();
        // Builds the folder doc id from the class symbolic name, the object store identity and the
        // folder id, the same three parts that searchForEntryTemplatesById splits apart.
        String targetFolderDocId = P8Util.getDocId(cd.get_SymbolicName(), cdRef.getObjectStoreIdentity(),
                targetFolderId);

        mediator.setFolderId(targetFolderDocId);

        // Load up list of known entry template version series ids from either the newer or older model
        int numTemplates = 0;

        ArrayList<P8EntryTemplatesMediator.EntryTemplate> entryTemplates = new ArrayList<P8EntryTemplatesMediator.EntryTemplate>();

        // This branch is taken only when the last JSON array read is non-empty, which means the
        // JSON annotation was the one chosen.
        if ((icnETAssociationsArray != null) && (!icnETAssociationsArray.isEmpty())) {

            // Iterate on the json array if it exists
            for (Object obj : icnETAssociationsArray) {

                // Each element must be a JSON object, otherwise the cast throws.
                JSONObject jsonObj = (JSONObject) obj;
                // Construct entrytemplate
                P8EntryTemplatesMediator.EntryTemplate entryTemplate = mediator.new EntryTemplate();

                // entryTemplateVsId
                entryTemplate.setVsId((String) jsonObj.get("entryTemplateVsId"));

                // currentFolderAsParent
                String currentFolderAsParentStr = String.valueOf(jsonObj.get("currentFolderAsParent"));

                if (currentFolderAsParentStr != null) {
                    entryTemplate.setCurrentFolderAsParent(Boolean.parseBoolean(currentFolderAsParentStr));
                }

                // isDefault
                if (jsonObj.get("isDefault") != null) {
                    entryTemplate.setDefault(Boolean.parseBoolean(String.valueOf(jsonObj.get("isDefault"))));
                } else if (jsonObj.get("default") != null) {
                    // older "default" attribute
                    if (String.valueOf(jsonObj.get("default")).equals("Default")) {
                        entryTemplate.setDefault(true);
                    } else {
                        entryTemplate.setDefault(false);
                    }
                }

                // type
                String type = String.valueOf(jsonObj.get("type"));

                // A missing type defaults to "document" and is counted as one. "Folder" in any
                // case is counted as a folder. Any other value is kept but not counted.
                if (type == null || type.equalsIgnoreCase("null")) {
                    type = "document";
                    documentETCount++;
                } else if (type.equalsIgnoreCase("document")) {
                    documentETCount++;
                } else if (type.equalsIgnoreCase("folder")) {
                    folderETCount++;
                }

                entryTemplate.setType(type);

                // fileTypes
                JSONArray fileTypesArray = (JSONArray) jsonObj.get("fileTypes");
                if (fileTypesArray == null) {
                    fileTypesArray = new JSONArray(); // initialize it for later use
                }
                entryTemplate.setFileTypes((String[]) fileTypesArray.toArray(new String[fileTypesArray.size()]));

                entryTemplates.add(entryTemplate);
            }
        } else {
            // The older format reads every content element, whereas the JSON path reads only the
            // first one.
            pf = new PropertyFilter();
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ContentElements", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Content", null));
            annotation.fetchProperties(pf);
            ContentElementList contents = annotation.get_ContentElements();

            for (Iterator<ContentTransfer> iter = contents.iterator(); iter.hasNext();) {
                ContentTransfer content = iter.next();
                InputStream stream = null;
                try {
                    // process content
                    stream = content.accessContentStream();
                    // Load the contents of the annotation into the folder templates object
                    P8FolderTemplates folderTemplates =
                            (P8FolderTemplates) P8WcmPrefsObject.loadPreferences(stream);

                    List<P8FolderTemplates.P8FolderTemplate> templates = folderTemplates.getFolderTemplates();
                    // Both counts are overwritten for each content element. With several elements,
                    // numTemplates and documentETCount reflect only the last one, while
                    // entryTemplates accumulates all of them.
                    numTemplates = templates.size();
                    documentETCount = templates.size();

                    for (P8FolderTemplates.P8FolderTemplate template : templates) {
                        String templateId = template.getTemplateVersionSeriesId();

                        P8EntryTemplatesMediator.EntryTemplate entryTemplate = mediator.new EntryTemplate();
                        entryTemplate.setVsId(templateId);
                        // Older-format entries always use the current folder as parent. Default
                        // and type are left unset, and type is filled in from the repository
                        // below.
                        entryTemplate.setFileTypes(template.getNavigatorFileTypes());
                        entryTemplate.setCurrentFolderAsParent(true);
                        entryTemplates.add(entryTemplate);
                    }
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            }
        }

        // select all the entry templates
        StringBuffer sqlWhereTemplates = new StringBuffer();

        // Version series ids are ORed together, for example "(VersionSeries = Object('V1') OR
        // VersionSeries = Object('V2'))". The parentheses are added on the next line.
        for (P8EntryTemplatesMediator.EntryTemplate entryTemplate : entryTemplates) {
            String templateId = entryTemplate.getVsId();
            if (sqlWhereTemplates.length() > 0) {
                sqlWhereTemplates.append(" OR ");
            }

            sqlWhereTemplates.append("VersionSeries").append(" = Object('").append(templateId).append("')");
        }
        // The OR group is wrapped once here and again at 783, so the trailing AND always applies
        // to the whole group.
        sqlWhereTemplates.insert(0, "(").append(")");

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(StringUtils.join(
                icnEntryTemplatesEnabled ? ICN_TEMPLATE_PROPERTIES
                        : XT_TEMPLATE_PROPERTIES, ", "));

        // The query string is written as raw SQL against Document and set through setQueryString,
        // instead of being built with the SearchSQL setters.
        sql.append(" FROM ").append("Document");
        sql.append(" WHERE ").append("(").append(sqlWhereTemplates).append(")");

        // Only rows with VersionStatus 1 are returned. A series with no such version produces no
        // row and is treated as deleted below.
        sql.append(" AND ").append("VersionStatus");
        sql.append(" = ").append(1);

        Logger.logDebug(this, methodName, request, "Query to get entry template properties: " + sql);

        SearchScope scopeTemplates = new SearchScope(objectStore);
        SearchSQL searchTemplates = new SearchSQL();
        searchTemplates.setQueryString(sql.toString());

        pf = new PropertyFilter();
        pf.addIncludeProperty(1, null, null,
                "Id", null);

        // numTemplates is passed as the page size. It is still 0 when the JSON-format path was
        // used.
        RepositoryRowSet rows = scopeTemplates.fetchRows(searchTemplates,
                numTemplates, pf, Boolean.FALSE);

        // For each row, store the corresponding version series ID and the properties
        Map<String, Properties> resultsMap = new HashMap<String, Properties>();
        for (Iterator<RepositoryRow> i = rows.iterator(); i.hasNext();) {
            RepositoryRow row = i.next();
            Properties props = row.getProperties();
            // The VersionSeries property is read as an engine object. Its Id string must match the
            // vsId strings taken from the annotation, otherwise the template is treated as
            // deleted.
            VersionSeries vs = (VersionSeries) props.getEngineObjectValue("VersionSeries");
            String versionSeriesId = vs.get_Id().toString();
            resultsMap.put(versionSeriesId, props);
        }

        Logger.logDebug(this, methodName, request, "templates.size(): " + entryTemplates.size());

        // For each retrieved template (one per version series), look up the properties and add it to the query results
        ArrayList<String> deletedVsIds = new ArrayList<String>();

        // Copies repository values onto each association. Associations with no matching row are
        // collected first and removed only after this loop, so the list is not changed while it is
        // being iterated.
        for (P8EntryTemplatesMediator.EntryTemplate entryTemplate : entryTemplates) {
            String templateId = entryTemplate.getVsId();
            Logger.logDebug(this, methodName, request, "template vs Id: " + templateId);
            Properties props = resultsMap.get(templateId);
            Logger.logDebug(this, methodName, request, "props: " + props);
            if (props == null) {
                deletedVsIds.add(templateId);
                continue;
            }
            String id = props.getIdValue("Id").toString();
            String name = props.getStringValue("DocumentTitle");
            String description = props.getStringValue("EntryTemplateDescription");
            String osName = props.getStringValue("TargetObjectStoreName");
            String type = props.getStringValue("TargetObjectType");

            String osId = objectStore.get_Id().toString();
            // The doc id always uses class "EntryTemplate" and the object store searched here,
            // whatever the template's actual subclass.
            String docId = P8Util.getDocId("EntryTemplate", osId, id);
            entryTemplate.setId(docId);
            entryTemplate.setName(name);
            entryTemplate.setDescription(description);
            entryTemplate.setObjectStoreName(osName);
            // The repository's TargetObjectType replaces the type read from the annotation.
            // documentETCount and folderETCount keep the values counted from the annotation.
            entryTemplate.setType(type);

            String targetClassId = props.getIdValue("TargetObjectClassId").toString();
            // We will need the ClassDescription to retrieve the symbolic name.
            String targetClassSymbolicName = null;

            try {
                // When the target class is missing, the symbolic name stays null, but the template
                // is kept and counted. Any other engine error propagates.
                ClassDescription classDescription = P8Util.getCachedCD(objectStore, targetClassId);
                targetClassSymbolicName = classDescription.get_SymbolicName();
            } catch (EngineRuntimeException ere) {
                if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
                    Logger.logDebug(this, methodName, request, "Class description not found: " + targetClassId);
                } else {
                    throw ere;
                }
            }

            entryTemplate.setTargetClassSymbolicName(targetClassSymbolicName);
            // Counts every association that matched a repository row, including those whose target
            // class was not found.
            entryTemplateCount++;
        }

        // Remove any templates from the folder that no longer exist in the repository
        for (String vsId : deletedVsIds) {
            // Iterates backwards so that removing an element does not shift the indices still to
            // be visited. Every entry with the deleted vsId is removed, including duplicates.
            for (int i = entryTemplates.size() - 1; i >= 0; i--) {
                if (entryTemplates.get(i).getVsId().equals(vsId)) {
                    entryTemplates.remove(i);
                }
            }
        }
        // Save off the entry templates we found
        mediator.setEntryTemplates(entryTemplates);

        // Save the document/folder counts
        mediator.setDocumentETCount(documentETCount);
        // The document and folder counts come from the annotation and are not reduced when deleted
        // templates are removed.
        mediator.setFolderETCount(folderETCount);

        // Save the flag indicating that the folder has associations or not
        mediator.setAssociationsExist(associationsExist);

        // Save the priv check for folder associations
        mediator.setPrivEditEntryTemplateFolderAssociations(privEditAssociations);

        // The returned count is the number of associations matched in the repository, not the
        // number listed in the annotation.
        return entryTemplateCount;
    }

    /**
     * Only "resultSet", in any case, selects the search-results route. A null, empty or any other
     * value selects "entryTemplates".
     */
    private String getResultsType(HttpServletRequest request) {
        String resultsType = request.getParameter("resultsType");
        if (resultsType != null && !resultsType.isEmpty()
                && resultsType.equalsIgnoreCase("resultSet")) {
            resultsType = "resultSet";
        } else {
            resultsType = "entryTemplates";
        }
        return resultsType;
    }

    /**
     * The same array is given to the mediator for filterable, display and magazine columns.
     */
    private String[] getFilterableFields() {
        return FILTERABLE_PROPERTIES;
    }

    /**
     * Executes the action.
     * 
     * @param request
     *            the HttpServletRequest
     * @param response
     *            the HttpServletResponse
     * @throws Exception
     *             exception
     */
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this,  methodName,  request);
        // The connection is obtained before the lock, because the lock is taken on the connection
        // object itself.
        P8Connection connection = getConnection(request);
                
        // Requests that share this P8Connection run one at a time. The normal writeJSONMediator
        // call happens after the lock is released, but the class description error path writes its
        // response while still holding it.
        synchronized(connection) {
                       
            // get the parameters from the request
            String serverName = request.getParameter("repositoryId");
    
            Logger.logDebug(this,  methodName,  request, "serverName = " + serverName);
            String folderDocId = request.getParameter("folderDocid");
            Logger.logDebug(this,  methodName,  request, "folderDocId = " + folderDocId);
            String rootFolderId = request.getParameter("rootFolderId");
            Logger.logDebug(this,  methodName,  request, "rootFolderId = " + rootFolderId);
            String getParentAssociations = request.getParameter("getParentAssociations");
            Logger.logDebug(this,  methodName,  request, "getParentAssociations = " + getParentAssociations);
            String filter = request.getParameter("filter_type");
            Logger.logDebug(this,  methodName,  request, "filter = " + filter);
    
            boolean pageResults = false;
            String pagingParm = request.getParameter("paging");
            // Only "true", in any case, enables paging. A missing parameter or any other value
            // leaves it off.
            if (pagingParm != null) {
                pageResults = Boolean.parseBoolean(pagingParm);
            }
            
            Logger.logDebug(this,  methodName,  request, "pageResults = " + pageResults);
    
            // order_descending defaults to false when it is absent.
            boolean descendingOrder = getBooleanRequestParameter(request, "order_descending", false);
            Logger.logDebug(this,  methodName,  request, "descending_order = " + descendingOrder);
    
            String orderBy = request.getParameter("order_by");
            // only a plain property name may be used for sorting
            if (orderBy == null || orderBy.length() == 0 || orderBy.equalsIgnoreCase("{NAME}") || !orderBy.matches("\\w+")) {
                orderBy = "DocumentTitle";
            }
            Logger.logDebug(this,  methodName,  request, "order_by = " + orderBy);
            
            String criterias = request.getParameter("criterias");
            // criterias must parse to a JSON object, otherwise the cast throws. These criteria are
            // applied only on the paged search route.
            JSONObject jsonCriterias = (criterias != null)? (JSONObject)JSON.parse(criterias) : null; 
    
            // docid may repeat. Each value has the class,objectStoreId,documentId form that
            // searchForEntryTemplatesById expects.
            String[] templateIds = request.getParameterValues("docid");
    
            // resultsType is "resultSet" or "entryTemplates"
            String resultsType = getResultsType(request);
            // get expected template mime types
            String mimeTypes = (String) request.getAttribute("EntryTemplatesMimeTypes");
    
            // The request attribute, when set, replaces this default list of four template MIME
            // types.
            if (mimeTypes == null) {
                mimeTypes = "application/x-filenet-documententrytemplate," +
                        "application/x-filenet-folderentrytemplate," +
                        "application/x-icn-documententrytemplate," +
                        "application/x-icn-folderentrytemplate";
            }
            // filter_type replaces the MIME list. It is compared ignoring case with the DOCUMENT
            // and FOLDER enum names and with "Record". Any other value keeps the list chosen
            // above.
            if (filter != null) {
                if (filter.equalsIgnoreCase(P8EntryTemplate.TemplateType.DOCUMENT.toString())) {
                    mimeTypes = "application/x-filenet-documententrytemplate," +
                            "application/x-icn-documententrytemplate";
                } else if (filter.equalsIgnoreCase(P8EntryTemplate.TemplateType.FOLDER.toString())) {
                    mimeTypes = "application/x-filenet-folderentrytemplate," +
                            "application/x-icn-folderentrytemplate";
                } else if (filter.equalsIgnoreCase("Record")) {
                    mimeTypes = "application/x-filenet-declarerecordentrytemplate," +
                            "application/x-icn-declarerecordentrytemplate";
                }
            }
            
            // Get ICN related entry template configurations
            RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
            // This flag decides which property list every search uses, and therefore whether the
            // Icn properties are requested.
            boolean icnEntryTemplatesEnabled = repositoryConfig.isEntryTemplatesEnabled(); 
            
            // Get P8 ObjectStore
            ObjectStore objectStore = P8Util.getObjectStore(request, connection, null);
            int entryTemplateCount = 0;
    
            // Takes the same branch that createMediator took, so the cast to
            // P8SearchResultsMediator matches the mediator created for this request.
            if (resultsType.equalsIgnoreCase("resultSet")) {
                P8SearchResultsMediator mediator = (P8SearchResultsMediator) getMediator(request);
                // A blank repositoryId adds an error but does not stop the search.
                if (serverName == null || serverName.trim().length() < 1) {
                    mediator.addError("error.parm.null", "repositoryId");
                }
                mediator.setServerName(serverName);
                mediator.setListEntryTemplates(true);
                mediator.setFilterableColumns(getFilterableFields());                
                mediator.setSortIndex(3);
    
                // Add classDescription to Mediator
                ClassDescription entryTemplateClassDesc = null;
                try {
                    // On failure a separate P8EntryTemplatesMediator carries the error and
                    // replaces the "mediator" attribute. The response is written immediately and
                    // the method returns. Access denied maps to the class-missing message, and any
                    // other code maps to the general message.
                    entryTemplateClassDesc = P8Util.getCachedCD(objectStore, "EntryTemplate");
                } catch (EngineRuntimeException e) {
                    logFDC(request, response, null, methodName);
                    Logger.logError(this, methodName, request, e);
                    P8EntryTemplatesMediator entryTemplateMediator =
                            new P8EntryTemplatesMediator(request, getResources(request), request.getLocale());
                    if (e.getExceptionCode() == ExceptionCode.E_ACCESS_DENIED) {
                        entryTemplateMediator.addError("error.exception.entryTemplate.class.missing");
                    } else {
                        entryTemplateMediator.addError("error.exception.general", e.getMessage());
                    }
                    request.setAttribute("mediator", entryTemplateMediator);
                    writeJSONMediator(request, response);
                    return;
                }
    
                mediator.addClassDescription(entryTemplateClassDesc);                
                mediator.setDisplayColumns(getFilterableFields());
                mediator.setMagazineDisplayColumns(getFilterableFields());
    
                List<Object> hits = new ArrayList<Object>();
    
                // A new continuation object is built for each request from the current sort
                // settings and the single object store id.
                if (pageResults) { // paging is enabled
                    Logger.logDebug(this,  methodName,  request, "retrieving list of paged entry template...");
                    // Enable paging of the entry template search results
                    P8SearchContinuationData queryData = new P8SearchContinuationData();
                    queryData.descending = descendingOrder;
                    queryData.orderBy = orderBy;
                    queryData.setObjectStoreIds(new String[] {objectStore.get_Id().toString()});
    
                    // pageSize is not declared in this class, so it comes from the superclass.
                    hits = searchForAllEntryTemplatesPaged(request, objectStore, mimeTypes,
                            queryData, pageSize, icnEntryTemplatesEnabled, jsonCriterias);
                    // The count covers only the items on this page.
                    entryTemplateCount = hits.size();
                    mediator.setPageSize(pageSize);
                    // Continuation data is saved only when the paged search recorded a checkpoint
                    // for a further page.
                    if (queryData.itemsToSkip > 0 && queryData.checkpoint != null) {
                        mediator.setContinuationData(queryData.saveToString());
                    }
                } else {
                    // The non-paged search ignores the filter criteria.
                    IndependentObjectSet resultsObjectSet = searchForAllEntryTemplates(request, objectStore, mimeTypes, 
                            icnEntryTemplatesEnabled, orderBy, descendingOrder);
                    Iterator resultsObjectSetIterator = resultsObjectSet.iterator();
                    while (resultsObjectSetIterator.hasNext()) {
                        // Each returned object is cast to Document before it is added as a hit.
                        Document document = (Document) resultsObjectSetIterator.next();
                        hits.add(document);
                        entryTemplateCount++;
                    }
                }
                P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
                searchResultsBean.setHits(hits);
                mediator.setSearchResultsBean(searchResultsBean);
                // The count is attached to the success message even when repositoryId was blank
                // and an error was added.
                mediator.addMessage("entryTemplates.search.successful", entryTemplateCount);
                // The response is produced as JSON data rather than HTML.
                mediator.setResponseAsHtml(false);
            } else { // structured entryTemplates return type
                    // get a reference to the mediator for this action
                P8EntryTemplatesMediator mediator = (P8EntryTemplatesMediator) getMediator(request);
    
                if (serverName == null || serverName.trim().length() < 1) {
                    mediator.addError("error.parm.null", "repositoryId");
                }
    
                Logger.logDebug(this,  methodName,  request, "mimeType = " + (mimeTypes != null ? mimeTypes : ""));
                IndependentObjectSet resultsObjectSet;
    
                try {
                    // A blank but non-null repositoryId already has an error from above and still
                    // proceeds. Only a null value skips the search.
                    if (serverName != null) {
                        mediator.setRepositoryId(serverName);
    
                        // A folder doc id takes precedence over docid values. Without a folder,
                        // docid values are used, and without those, every template of the chosen
                        // MIME types is listed.
                        if (folderDocId != null && folderDocId.length() > 0) {
    
                            entryTemplateCount = retrieveEntryTemplatesAssociatedWithFolder(request, connection,
                                    objectStore, mediator, folderDocId, rootFolderId, icnEntryTemplatesEnabled);
                        } else {
                            Iterator resultsIterator;
    
                            if (templateIds != null && templateIds.length > 0) {
                                ArrayList templatesByIdResults = searchForEntryTemplatesById(request,
                                        connection, templateIds, icnEntryTemplatesEnabled);
                                resultsIterator = templatesByIdResults.iterator();
                            } else {
                                resultsObjectSet = searchForAllEntryTemplates(request, objectStore, mimeTypes, icnEntryTemplatesEnabled, orderBy, descendingOrder);
                                resultsIterator = resultsObjectSet.iterator();
                            }
    
                            // walk result set, add entry templates to mediator
                            while (resultsIterator.hasNext()) {
    
                                IndependentlyPersistableObject resultsObject =
                                        (IndependentlyPersistableObject) resultsIterator.next();
                                Properties p = resultsObject.getProperties();
                                
                                // The doc id is taken from the object's reference, so it reflects
                                // the actual class and object store.
                                String id = P8Util.getDocId(resultsObject.getObjectReference());
                                String name = p.getStringValue("DocumentTitle");
                                String description = p.getStringValue("EntryTemplateDescription");
                                String osName = p.getStringValue(
                                        "TargetObjectStoreName");
                                String type = p.getStringValue("TargetObjectType");
                                // The version series id is read from the object reference without
                                // fetching the version series.
                                String versionSeriesId = ((PropertyEngineObject) p.get("VersionSeries")).getObjectReference().getObjectIdentity();
                                String targetClassId = p.getIdValue("TargetObjectClassId").toString();
                                ClassDescription classDescription = null;
                                try {
                                    // Unlike the folder route, a template whose target class is
                                    // not found is skipped here, neither added nor counted. Any
                                    // other engine error propagates to the catch below.
                                    classDescription = P8Util.getCachedCD(objectStore, targetClassId);
                                    mediator.addEntryTemplate(id, name, description, osName, type,
                                            classDescription.get_SymbolicName(), versionSeriesId);
                                    entryTemplateCount++;
                                } catch (EngineRuntimeException ere) {
                                    if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
                                        Logger.logDebug(this,  methodName,  request, "Class description not found: " + targetClassId);
                                    } else {
                                        throw ere;
                                    }
                                    
                                }                              
                            }
                        }
    
                        // set success message
                        mediator.addMessage("entryTemplates.search.successful", Integer.valueOf(entryTemplateCount));
                    } else {
                        mediator.addError("error.parm.null");
                    }
    
                } catch (Exception e) {
                    logFDC(request, response, null, methodName);
                    Logger.logError(this,  methodName,  request, e);
                    mediator.addError("error.exception.general", e.getMessage());
                }
            }
            
            // The exit is logged while the lock is still held, before the response is written.
            Logger.logExit(this,  methodName,  request);
        }
        
        // write the return JSON to the response
        writeJSONMediator(request, response);
    }

    /**
     * OVERRIDE ACTION METHOD
     * 
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        // Always accepts the request. Missing parameters are reported as mediator errors in
        // executeAction instead.
        return true;
    }

    /**
     * Builds the mediator according to getResultsType and stores it under the "mediator" request
     * attribute. For the "resultSet" type, the search mediator also gets application labels for
     * the "application" parameter, which defaults to "navigator". A labels failure is only logged.
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        BaseMediator mediator;
        String resultsType = getResultsType(request);
        
        if (resultsType.equalsIgnoreCase("resultSet")) {
            P8Connection connection = getConnection(request);
            P8SearchResultsMediator searchMediator =
                    new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);

            String appName = request.getParameter("application");
            appName = (appName == null || appName.length() == 0) ? "navigator"
                    : appName;
            try {
                ApplicationConfig appConfig =
                        GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(
                                appName);
                searchMediator.setApplicationLabels(LabelUtil.getApplicationUILabels(
                        request, appConfig));
            } catch (Exception e) {
                Logger.logError(this, "createMediator", "Set application labels failed.", e);
            }
            mediator = searchMediator;
        } else {
            mediator = new P8EntryTemplatesMediator(request, getResources(request), request.getLocale());
        }

        request.setAttribute("mediator", mediator);
        return mediator;
    }

    /**
     * Logs only the repositoryId at info level. The param and response arguments are not used.
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response,
                          Object param, String methodName) {
        // get the parameters from the request
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this,  methodName,  request, "serverName = " + serverName);
    }

    /**
     * Turns the criteria JSON into a parenthesised condition. For type "all" and one condition
     * {name "EntryTemplateDescription", condition "contain", value "tax"}, the result is " (( (
     * (EntryTemplateDescription) like '%tax%') ) ) ".
     */
    private String getFilterConditions(HttpServletRequest request, JSONObject jsonFilterConditions) {
        StringBuilder filterConditions = new StringBuilder();
        RepositoryConfig repoConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
        // "any" joins conditions with OR and "all" joins them with AND. Any other value puts no
        // connective between conditions.
        String connectorType = (String) jsonFilterConditions.get("type"); // "all" or "any"
        JSONArray jsonConditions = (JSONArray) jsonFilterConditions.get("conditions");

        filterConditions.append(" (");
        // conditions must be present as an array, and every element is read as a JSON object with
        // name, condition and value strings.
        for (int index = 0; index < jsonConditions.size(); index++) {
            if (index > 0) { // not the first in the Array, so use the connective type
                if (connectorType.equalsIgnoreCase("any")) {
                    filterConditions.append(" OR ");
                } else if (connectorType.equalsIgnoreCase("all")) {
                    filterConditions.append(" AND ");
                }
            }

            JSONObject condition = (JSONObject) jsonConditions.get(index);
            String name = (String) condition.get("name");
            String operator = (String) condition.get("condition");
            // Loose filter only supports like in SQL
            String sqlOperator = "like";

            // Quotes are doubled so the value stays inside the SQL literal, for example O'Brien
            // becomes O''Brien.
            String value = (String) condition.get("value");
            // escape quotes so the value stays inside the SQL string literal
            value = value != null ? value.replace("'", "''") : null;
            StringBuilder sqlValue = new StringBuilder("'");

            // An operator other than the three listed adds no wildcards, so the value is matched
            // by like on its own, for example like 'tax'.
            if (operator.equalsIgnoreCase("contain")) {
                sqlValue.append("%").append(value).append("%");
            } else if (operator.equalsIgnoreCase("startWith")) {
                sqlValue.append(value).append("%");
            } else if (operator.equalsIgnoreCase("endWith")) {
                sqlValue.append("%").append(value);
            }
            sqlValue.append("'");

            filterConditions.append("(");

            // "name" maps to the repository's configured document name property rather than to a
            // fixed property.
            if (name.equalsIgnoreCase("name")) {
                filterConditions.append(getSQLCondition(repoConfig.getDocNameProperty(), sqlOperator,
                        sqlValue.toString()));
            } else if (name.equalsIgnoreCase("EntryTemplateDescription")) {
                filterConditions.append(getSQLCondition("EntryTemplateDescription", sqlOperator,
                        sqlValue.toString()));
            } else if (name.equalsIgnoreCase("TargetObjectType")) {
                filterConditions.append(getSQLCondition("TargetObjectType", sqlOperator,
                        sqlValue.toString()));
            } else if (name.equalsIgnoreCase("IcnWorkflowName")) {
                filterConditions.append(getSQLCondition("IcnWorkflowName", sqlOperator,
                        sqlValue.toString()));
            } else if (name.equalsIgnoreCase("IcnClassName")) {
                filterConditions.append(getSQLCondition("IcnClassName", sqlOperator,
                        sqlValue.toString()));
            } else {
                // Default - name, description, type, workflow name, or class name
                filterConditions.append(" (");
                filterConditions.append(getSQLCondition(repoConfig.getDocNameProperty(), sqlOperator,
                        sqlValue.toString()));
                filterConditions.append(" ) OR (");
                filterConditions.append(getSQLCondition("EntryTemplateDescription", sqlOperator,
                        sqlValue.toString()));
                filterConditions.append(" ) OR (");
                filterConditions.append(getSQLCondition("TargetObjectType", sqlOperator,
                        sqlValue.toString()));
                filterConditions.append(" ) OR (");
                filterConditions.append(getSQLCondition("IcnWorkflowName", sqlOperator,
                        sqlValue.toString()));
                filterConditions.append(" ) OR (");
                filterConditions.append(getSQLCondition("IcnClassName", sqlOperator,
                        sqlValue.toString()));
                filterConditions.append(" )");
                filterConditions.append(") ");
                break;
            }
            filterConditions.append(") ");
        }
        // Closes the outer group opened at the start, so the caller can join the result with " AND
        // ".
        filterConditions.append(") ");
        return filterConditions.toString();
    }

    /**
     * Wraps one test as " ( (name) operator value) ". For example, ("DocumentTitle", "like",
     * "'%a%'") gives " ( (DocumentTitle) like '%a%') ". The value must already be quoted.
     */
    private String getSQLCondition(String name, String operator, String value) {
        StringBuilder SQLCondition = new StringBuilder();
        SQLCondition.append(" ( (");
        SQLCondition.append(name);
        SQLCondition.append(") ");
        SQLCondition.append(operator);
        SQLCondition.append(" ");
        SQLCondition.append(value);
        SQLCondition.append(") ");
        return SQLCondition.toString();
    }
}
