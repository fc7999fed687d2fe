/*
 * Opens a saved Content Manager search template and sends it to the client as a JSON mediator.
 * executeAction retrieves the template item while holding the datastore's monitor and loads its
 * stored JSON search definition. It then checks the template's folder, classes, criteria, text
 * search and first workflow entry against the repository. With autoResolve, each mismatch is
 * removed or replaced and a matching invalid flag is set on the mediator; otherwise a
 * RuntimeException whose message is a "search.exception." key ends processing and becomes a
 * mediator error. intersect narrows the mediator's attribute, child component and foreign key sets
 * for each class, and updateFolders builds the first folder's path by walking its parent chain.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchCriteriaMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.cm8.CM8FolderUtils;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.cm.CMSearchTemplate;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeViewDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceMgmtICM;
import com.ibm.mm.sdk.common.DKProcessICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKRouteListEntryICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Action for opening an existing search template.
 * 
 * 
 */
public class CMOpenSearchTemplateAction extends CMBaseAction {

    /** Copyright notice */
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

    /**
     * Any Exception thrown inside the synchronized block is caught and turned into an error key on
     * the mediator, and the response is still written afterwards, so the client receives the eight
     * invalid flags together with any error.
     */
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        getResources(request);

        // get mediator
        CMSearchCriteriaMediator searchCriteriaMediator = (CMSearchCriteriaMediator) getMediator(request);

        // get user inputs
        String repositoryId = request.getParameter("repositoryId");
        // repositoryId is only logged here; the datastore and connection used below come from the
        // request through getDataStore and getConnection.
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
        String itemId = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "itemId = " + itemId);
        String teamspaceId = request.getParameter("workspaceId");
        Logger.logDebug(this, methodName, request, "teamspaceId = " + teamspaceId);
        String formType = request.getParameter("form_type");
        Logger.logDebug(this, methodName, request, "formType = " + formType);
        String autoResolveParam = request.getParameter("autoResolve");
        Logger.logDebug(this, methodName, request, "autoResolve = " + autoResolveParam);
        // Boolean.valueOf(String) is true only for "true" in any letter case, so a missing or
        // other value disables auto-resolution and every validation failure below throws instead.
        boolean autoResolve = Boolean.valueOf(autoResolveParam);
        // false is passed as the default, so timestamps are not searched as text unless the
        // request asks for it.
        boolean searchTimestampAsText = getBooleanRequestParameter(request, "searchTimestampAsText", false);
        Logger.logDebug(this, methodName, request, "searchTimestampAsText = " + searchTimestampAsText);
        // The empty template is attached before loading, so the mediator already holds a template
        // when a failure sends control to the error path.
        CMSearchTemplate searchTemplate = new CMSearchTemplate();
        searchCriteriaMediator.setSearchTemplate(searchTemplate);
        DKDatastoreICM dsICM = getDataStore(request);
        CMItem cmItem = null;
        // autoResolved records whether anything in the template was changed, and each invalid flag
        // records which kind of change; invalidRepository and invalidFileType are never set to
        // true in this method, so they are always reported as false.
        boolean autoResolved = false;
        boolean invalidRepository = false;
        boolean invalidFolder = false;
        boolean invalidClass = false;
        boolean invalidFileType = false;
        boolean invalidProperty = false;
        boolean invalidTextSearch = false;
        boolean invalidWork = false;

        // retrieve item and populate client-side mediator
        synchronized (dsICM) {
            try {
                // load resources
                getConfigInfo(request);
                CMConnection connection = getConnection(request);
                searchCriteriaMediator.setIncludeAttrGroupInAttrDisplayName(connection
                        .getIncludeAttrGroupInAttrDisplayName());

                // The template's JSON lives in a child component, so both child attributes and one
                // level of the child list must be retrieved along with the base attributes.
                DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
                dkRetrieveOptions.baseAttributes(true);
                dkRetrieveOptions.childAttributes(true);
                dkRetrieveOptions.childListOneLevel(true);
                cmItem = connection.retrieveItem(itemId, request, dkRetrieveOptions);

                try {
                    // The search definition is read from the first ICMSearchData child; if that
                    // child or its clbSearchJSON value is absent, the exception raised here is
                    // handled by the catch below.
                    CMItem[] children = cmItem.getAttrItems("ICMSearchData");
                    Object value = children[0].getAttrValue("clbSearchJSON");

                    JSONObject json = (JSONObject) JSON.parse(value.toString());

                    value = cmItem.getAttrValue("clbAutoRun");
                    // clbAutoRun and clbShowInTree count as true only when the value equals
                    // Integer 1; a null, a 0, or a number of another boxed type such as Short all
                    // give false.
                    searchTemplate.setAutoRun((value != null && value.equals(new Integer(1))));

                    value = cmItem.getAttrValue("clbShowInTree");
                    searchTemplate.setShowInTree((value != null && value.equals(new Integer(1))));

                    searchTemplate.load(request, dsICM, GlobalConfigHelper.getConfigInterface(request)
                            .getRepositoryConfig(request), json, searchTimestampAsText);
                } catch (Exception e) {
                    // With autoResolve, any load failure is logged and reported as
                    // propertyNotFound; without it, the original exception reaches the outer
                    // catch, where a DKDataObjectNotFound gets its own error key.
                    if (autoResolve) {
                        Logger.logInfo(this, methodName, request, "missing search template property: "
                                + Logger.getStackTraceAsString(e));
                        throw new RuntimeException("search.exception.propertyNotFound");
                    } else {
                        throw e;
                    }
                }

                Teamspace teamspace = null;
                // Without workspaceId the teamspace stays null, and updateFolders then treats only
                // SearchTemplate.THIS_TEAMSPACE_ID as a teamspace root.
                if (teamspaceId != null) {
                    CM8TeamspaceService teamspaceService = new CM8TeamspaceService(request, connection, wcDateFormats);
                    teamspace = teamspaceService.retrieveTeamspace(teamspaceId, "searches", "instance", false);
                }
                // updateFolders returns true only when it cleared the folder list under
                // autoResolve, and autoResolved is still false at this point, so invalidFolder is
                // set exactly in that case.
                autoResolved |= updateFolders(request, connection, searchTemplate, teamspace, autoResolve);
                if (autoResolved) {
                    invalidFolder = true;
                }

                DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
                String itemTypeName = searchTemplate.getFirstClassName();
                // entity belongs to the first class named in the template as loaded, before any
                // class is pruned, and it is reused by the text search check further down.
                CMEntity entity = connection.getEntity(itemTypeName);
                // A "$common" template searches across shared attributes, so it gets the filtered
                // common attribute set and skips the per-class checks.
                if (itemTypeName.equals("$common")) {
                    // if a common item type, just set the set of common attributes
                    dkCollection attributes = connection.getFilteredCommonAttributesForSearch(request, "search",
                            isDocModelOnlyEnabled());
                    searchCriteriaMediator.setAttributes(attributes);
                } else {
                    List<SearchTemplate.SearchClass> classes = searchTemplate.getClasses();
                    if (classes != null && classes.size() > 0) {
                        Iterator<SearchTemplate.SearchClass> i = classes.iterator();
                        while (i.hasNext()) {
                            SearchTemplate.SearchClass searchClass = i.next();
                            DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM
                                    .retrieveEntity(searchClass.getName());
                            // Each class that still exists takes its item type description as
                            // display name and narrows the mediator's attributes through
                            // intersect, so criteria are later checked against the classes that
                            // remain.
                            if (itemType != null) {
                                searchClass.setDisplayName(itemType.getDescription());
                                intersect(request, searchCriteriaMediator, itemType);
                            } else {
                                if (autoResolve) {
                                    // remove from search classes and continue searching
                                    Logger.logInfo(this, methodName, request, "missing search class: "
                                            + searchClass.getName());
                                    // Removing through the iterator lets the loop continue over
                                    // the same list; without autoResolve, the first missing class
                                    // throws instead.
                                    i.remove();
                                    invalidClass = true;
                                    autoResolved = true;
                                } else {
                                    throw new RuntimeException("search.exception.classNotFound");
                                }
                            }
                        }
                        // The list can become empty only under autoResolve, for example when a
                        // template's single class has been deleted from the repository. The
                        // criteria no longer belong to any class, so they are cleared, and the
                        // first filtered entity becomes the class; if there is none, "$common"
                        // with the common attributes is used.
                        if (classes.isEmpty()) {
                            List<SearchCriteria> searchCriteria = searchTemplate.getSearchCriteria();
                            if (searchCriteria != null) {
                                searchCriteria.clear();
                            }
                            List<SearchTemplate.TextSearchCriterion> textSearchCriteria = searchTemplate.getTextSearchCriteria();
                            if (textSearchCriteria != null) {
                                textSearchCriteria.clear();
                            }
                            String className = null;
                            String classDisplayName = null;
                            Vector<CMEntity> entities = CMUtil.getFilteredEntities(dsICM, "search",
                                    connection.getEntities(), request, isDocModelOnlyEnabled());
                            if (!entities.isEmpty()) {
                                CMEntity defaultEntity = entities.get(0);
                                className = defaultEntity.getName();
                                classDisplayName = defaultEntity.getDisplayName();
                                intersect(request, searchCriteriaMediator, defaultEntity.getItemType());
                            } else {
                                classDisplayName = "$common";
                                className = "$common";
                                dkCollection attributes = connection.getFilteredCommonAttributesForSearch(request,
                                        "search", isDocModelOnlyEnabled());
                                searchCriteriaMediator.setAttributes(attributes);
                            }
                            Logger.logDebug(this, methodName, request,
                                    "no search class found; reset search criteria and set search class to " + className);
                            // The replacement class takes the template's object type and is marked
                            // editable so the user can pick another class.
                            classes.add(new SearchTemplate.SearchClass(className, classDisplayName, searchTemplate
                                    .getObjectType(), false, SearchTemplate.SearchEditProperty.editable, null));
                        }
                    }
                }

                List<SearchCriteria> criteria = searchCriteriaMediator.getSearchTemplate().getSearchCriteria();
                // The text search and workflow checks further down sit inside this null check, so
                // they run only when the template has a criteria list.
                if (criteria != null) {
                    Iterator<SearchCriteria> i = criteria.iterator();
                    while (i.hasNext()) {
                        SearchCriteria criteriaEntry = i.next();

                        if (criteriaEntry instanceof SearchCriterion) {
                            SearchCriterion sc = (SearchCriterion) criteriaEntry;

                            // skip system properties like item types or folders
                            String name = sc.getName();
                            // System properties such as item type or folder criteria are not item
                            // type attributes, so they are not checked against the mediator's
                            // attributes.
                            if (CMUtil.isSystemProperty(name)) {
                                continue;
                            }

                            // check for null attributes
                            DKAttrDefICM attrib = searchCriteriaMediator.getAttribute(name, null);
                            // An attribute the mediator does not know was not kept for the
                            // template's classes; under autoResolve the criterion is dropped,
                            // otherwise propertyNotFound is raised.
                            if (attrib == null) {

                                if (autoResolve) {
                                    // remove from search criteria and continue searching
                                    i.remove();
                                    autoResolved = true;
                                    invalidProperty = true;
                                } else {
                                    throw new RuntimeException("search.exception.propertyNotFound");
                                }

                            }

                            // check for CONTAINS on properties that are not TEXT_SEARCH
                            // searchable
                            else if (!attrib.isTextSearchable() && sc.getOperator().equals("CONTAINS")) {

                                if (autoResolve) {
                                    // change search operator and continue searching
                                    String ops[] = sc.getAllowedOperators();
                                    // The replacement operator is the first allowed operator
                                    // unless it is null or is CONTAINS itself, in which case EQUAL
                                    // is used. Example: allowed {"LIKE", "EQUAL"} gives LIKE, and
                                    // allowed {"CONTAINS", "EQUAL"} gives EQUAL.
                                    if (ops != null && ops[0] != null && !ops[0].equals("CONTAINS")) {
                                        Logger.logDebug(this, methodName, request, "set autoResolved: true, op: "
                                                + ops[0]);
                                        sc.setOperator(ops[0]);
                                    } else {
                                        Logger
                                                .logDebug(this, methodName, request,
                                                        "set autoResolved: true, op: EQUALS");
                                        sc.setOperator("EQUAL");
                                    }
                                    autoResolved = true;
                                    invalidTextSearch = true;
                                } else {
                                    throw new RuntimeException("search.exception.textSearchNotFound");
                                }
                            }
                        }
                    }

                    // validate the text search library
                    SearchTemplate.TextSearchCriterion textSearchCriterion = searchTemplate
                            .getFirstTextSearchCriterion();
                    Logger
                            .logDebug(this, methodName, request, "textSearch criteria: "
                                    + (textSearchCriterion != null) + ", entity: " + (entity != null)
                                    + ", entity textSearchable: "
                                    + (entity != null ? entity.isTextSearchable() : false));
                    // Only the first text search criterion is checked, and only against the first
                    // class's entity; when that entity is null, the criterion is kept.
                    if (textSearchCriterion != null && (entity != null && !entity.isTextSearchable())) {
                        if (autoResolve) {
                            // remove from text search criteria and continue searching
                            Logger.logDebug(this, methodName, request,
                                    "set autoResolved: true, removed text search criteria");
                            searchTemplate.removeTextSearchCriterion(textSearchCriterion);
                            autoResolved = true;
                            invalidTextSearch = true;
                        } else {
                            throw new RuntimeException("search.exception.textSearchNotFound");
                        }
                    }

                    // check the work-in-progress settings of the first work entry and
                    // disable as necessary
                    SearchTemplate.Macros macros = searchTemplate.getMacros();
                    // Only the first work entry of the macros is validated; templates without
                    // macros or works skip the workflow check.
                    if (macros != null) {
                        SearchTemplate.Work works[] = macros.getWorks();
                        if (works != null && works.length > 0 && works[0] != null) {

                            SearchTemplate.Work work = works[0];
                            String processName = work.getProcess();
                            if (processName != null && !processName.isEmpty()) {
                                DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
                                DKDocRoutingServiceMgmtICM dkDocRoutingServiceMgmtICM = dkDocRoutingServiceICM
                                        .getDocRoutingServiceMgmt();
                                DKProcessICM process = null;

                                // A failure to retrieve the process is swallowed, so it is treated
                                // like a missing process: process, step and owner are blanked and
                                // invalidWork is set.
                                try {
                                    process = dkDocRoutingServiceMgmtICM.retrieveProcess(processName);
                                } catch (Exception e) {
                                    // do nothing
                                }

                                if (process != null) {
                                    String step = work.getStep();
                                    if (step != null && !step.isEmpty()) {
                                        dkCollection routeList = process.getRoute();
                                        dkIterator routeIterator = routeList.createIterator();
                                        // invalidWork is assumed true and cleared as soon as any
                                        // route entry starts or ends at the step. Example: with
                                        // routes A→B and B→C, step "C" matches the second entry's
                                        // target and is kept, while step "D" matches nothing and
                                        // is blanked. An empty step leaves invalidWork false.
                                        invalidWork = true;
                                        while (routeIterator.more()) {
                                            DKRouteListEntryICM route = (DKRouteListEntryICM) routeIterator.next();
                                            if (step.equals(route.getFrom()) || step.equals(route.getTo())) {
                                                invalidWork = false;
                                                break;
                                            }
                                        }
                                        if (invalidWork) {
                                            Logger.logDebug(this, methodName, request, "invalid step; set step: ''");
                                            work.setStep("");
                                        }
                                    }
                                } else {
                                    Logger.logDebug(this, methodName, request,
                                            "invalid process; set process: '', step: '', owner: ''");
                                    work.setProcess("");
                                    work.setStep("");
                                    work.setOwner("");
                                    invalidWork = true;
                                }

                                // The work entry has already been blanked at this point, so
                                // without autoResolve it is modified and the workflowNotFound
                                // error is still raised.
                                if (invalidWork) {
                                    if (autoResolve) {
                                        Logger.logDebug(this, methodName, request, "set autoResolved: true");
                                        autoResolved = true;
                                    } else {
                                        throw new RuntimeException("search.exception.workflowNotFound");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A RuntimeException counts as a template problem only if its message starts with
                // "search.exception."; in that case the message becomes the key and the item's
                // name replaces the raw id in the error text once the item was retrieved. Any
                // other exception gets the general key.
                String errorKey = "error.exception.general";
                if (e instanceof DKDataObjectNotFound) {
                    errorKey = "error.exception.opensearchnotfound";
                } else if (e instanceof RuntimeException) {
                    String message = e.getMessage();
                    if (message != null && message.startsWith("search.exception.")) {
                        errorKey = message;
                        if (cmItem != null) {
                            itemId = cmItem.getName();
                        }
                    }
                }
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                searchCriteriaMediator.addError(errorKey, itemId);
            }
            // The flags are set whether or not the try block failed, so they report whatever was
            // recorded before a failure.
            searchCriteriaMediator.setAutoResolved(autoResolved);
            searchCriteriaMediator.setInvalidRepository(invalidRepository);
            searchCriteriaMediator.setInvalidClass(invalidClass);
            searchCriteriaMediator.setInvalidFolder(invalidFolder);
            searchCriteriaMediator.setInvalidFileType(invalidFileType);
            searchCriteriaMediator.setInvalidProperty(invalidProperty);
            searchCriteriaMediator.setInvalidTextSearch(invalidTextSearch);
            searchCriteriaMediator.setInvalidWork(invalidWork);
            writeJSONMediator(request, response);

        }

        Logger.logExit(this, methodName, request);
    }

    /**
     * Passes the mediator's current attributes and child components, together with this item
     * type's full lists, through CMOpenItemTypeAction.intersectAttributes and stores the results.
     * For a view, the foreign keys come from the underlying component type looked up by name; if
     * that type cannot be found, null is passed on to intersectForeignKeys.
     */
    private void intersect(HttpServletRequest request, CMSearchCriteriaMediator criteriaMediator,
            DKComponentTypeDefICM itemType) throws Exception {
        criteriaMediator.setAttributes(CMOpenItemTypeAction.intersectAttributes(criteriaMediator.getAttributes(),
                itemType.listAllAttributes()));
        criteriaMediator.setChildComponents(CMOpenItemTypeAction.intersectAttributes(criteriaMediator
                .getChildComponents(), itemType.listSubEntities()));

        dkCollection foreignKeys = null;
        if (itemType.isView()) {
            DKComponentTypeViewDefICM viewType = (DKComponentTypeViewDefICM) itemType;
            String itemTypeName = viewType.getComponentTypeName();
            DKDatastoreICM dsICM = getDataStore(request);
            DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
            DKComponentTypeDefICM parentItemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemTypeName);
            if (parentItemType != null) {
                foreignKeys = parentItemType.listForeignKeys();
            }
        } else {
            foreignKeys = itemType.listForeignKeys();
        }
        // Wrapping the collection in a one-element list logs it through its own toString inside
        // brackets.
        Logger.logDebug(this, "intersect", request, "fkNames = "
                + (foreignKeys == null ? "" : Arrays.asList(new dkCollection[] { foreignKeys }).toString()));
        criteriaMediator.setForeignKeys(CMOpenItemTypeAction.intersectForeignKeys(criteriaMediator.getForeignKeys(),
                foreignKeys));
    }

    /**
     * Each blank or whitespace-only parameter adds its own error.parm.null error, so both can be
     * reported at once. The result comes from the request's error flag, not from a local variable.
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);
        BaseMediator mediator = getMediator(request);
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
        if (repositoryId == null || repositoryId.trim().length() < 1) {
            mediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        String searchTemplateId = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "searchTemplateId = " + searchTemplateId);
        if (searchTemplateId == null || searchTemplateId.trim().length() < 1) {
            mediator.addError("error.parm.null", "template_name");
            setRequestHasErrors(request, true);
        }
        Logger.logExit(this, methodName, request);
        return !getRequestHasErrors(request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        // A new mediator is built for each request from that request's resources and locale.
        return new CMSearchCriteriaMediator(request, getResources(request), request.getLocale());
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        String repositoryId = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
        String itemId = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "itemId = " + itemId);
    }

    /**
     * Only the first folder is examined. If it is the teamspace root, the path is "/" plus the
     * teamspace name, or plus the id when no teamspace was given. Otherwise, names are collected
     * upward from the folder's PID. Any exception marks the folder as not found, and under
     * autoResolve the whole folder list is then cleared and true is returned.
     */
    private boolean updateFolders(HttpServletRequest request, CMConnection connection,
            CMSearchTemplate searchTemplate, Teamspace teamspace, boolean autoResolve) throws Exception {

        final String methodName = "updateFolders";

        boolean autoResolved = false;

        List<SearchTemplate.SearchFolder> folders = searchTemplate.getFolders();
        if (folders != null && !folders.isEmpty()) {
            SearchTemplate.SearchFolder folder = folders.get(0);
            String pathName = null;
            boolean folderFound = true;
            Logger.logDebug(this, methodName, request, "folder = " + folder.getId());
            if (folder.getId().equals(SearchTemplate.THIS_TEAMSPACE_ID)
                    || (teamspace != null && folder.getId().equals(teamspace.getId()))) {
                Logger.logDebug(this, methodName, request, "folder is the root of a teamspace");
                pathName = "/" + (teamspace != null ? teamspace.getName() : folder.getId());
            } else {
                DKDDO ddoItem;
                CMItem item;
                try {
                    // A PID that cannot be turned into a DDO means the folder no longer exists, so
                    // the walk is skipped.
                    ddoItem = connection.getDatastore().createDDOFromPID(folder.getId());
                } catch (Exception e) {
                    Logger.logInfo(this, methodName, request, Logger.getStackTraceAsString(e));
                    ddoItem = null;
                    folderFound = false;
                }
                // walk up the parent chain to build the folder path
                while (ddoItem != null) {
                    DKRetrieveOptionsICM dkRetrieveOptions = null;
                    try {
                        dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
                        dkRetrieveOptions.baseAttributes(true);
                        ddoItem.retrieve(dkRetrieveOptions.dkNVPair());
                    } catch (Exception e) {
                        Logger.logInfo(this, methodName, request, Logger.getStackTraceAsString(e));
                        folderFound = false;
                        break;
                    }

                    item = null;
                    try {
                        item = new CMItem(request, connection, ddoItem, "");
                    } catch (Exception e) {
                        Logger.logInfo(this, methodName, request, Logger.getStackTraceAsString(e));
                        folderFound = false;
                        break;
                    }
                    item.setItemState(2);
                    String name = item.getName();
                    // Teamspace items contribute their clbTitle instead of their item name; the
                    // container named "Teamspaces" and the root folder end the walk without adding
                    // a segment.
                    if (ddoItem.getObjectType().equals("ICMTeamspace")) {
                        if (name.equals("Teamspaces"))
                            break;
                        try {
                            name = (String) item.getAttrValue("clbTitle");
                        } catch (Exception e) {
                            Logger.logInfo(this, methodName, request, Logger.getStackTraceAsString(e));
                            folderFound = false;
                            break;
                        }
                    } else {
                        if (name.equals("ICMROOTFOLDER"))
                            break;
                    }
                    // Each name is prepended, so the path reads from the top down. Example: folder
                    // Q1 inside Reports under the root gives "/Q1", then "/Reports/Q1", and the
                    // root ends the walk.
                    pathName = (pathName != null ? "/" + name + pathName : "/" + name);
                    try {
                        ddoItem = CM8FolderUtils.getParent(request, connection.getDatastore(), ddoItem);
                    } catch (Exception e) {
                        Logger.logInfo(this, methodName, request, Logger.getStackTraceAsString(e));
                        folderFound = false;
                        break;
                    }
                }
            }

            if (folderFound) {
                // A found folder whose walk added no segment, such as the root folder itself, gets
                // an empty path instead of null.
                pathName = (pathName == null ? "" : pathName);
                folder.setPathName(pathName);
            } else {
                if (autoResolve) {
                    Logger.logDebug(this, methodName, request, "folder not found; removing it");
                    folders.clear();
                    autoResolved = true;
                } else {
                    throw new RuntimeException("search.exception.folderNotFound");
                }
            }
        }

        return autoResolved;
    }
}
