/*
 * Fills a CMAttributesMediator with the attribute values the client posts and with the definition
 * of one item type read from the datastore, then writes that mediator back as JSON. executeAction
 * first copies the JSON body into the mediator. Then, while holding the datastore's monitor, it
 * loads configuration, looks up the item type named by "template_name" and hands the mediator that
 * type's attributes, reference attribute groups, child components and parent foreign keys.
 * createMediator decides from the "context" parameter whether the mediator is built for search.
 * Failures, including an unknown item type, are recorded as mediator errors rather than thrown, so
 * a JSON response is still written.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMAttributesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeViewDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action obtains the attributes, components and parents of a specific content manager class.
 */
public class CMGetDependentAttributeInfoAction extends CMBaseAction {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM " + //$NON-NLS-1$
            "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " //$NON-NLS-1$
            + "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " //$NON-NLS-1$
            + "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " //$NON-NLS-1$
            + "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " + //$NON-NLS-1$
            "US Government Users Restricted Rights " + //$NON-NLS-1$
            "Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
            "Contract with IBM Corporation"; //$NON-NLS-1$

    /**
     * Set by getConfigInfo during executeAction; stays null until a repository configuration has
     * been found.
     */
    private WCDateFormat wcDateFormats = null;

    /*
     * (non-Javadoc) @see
     * com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet
     * .http.HttpServletRequest,javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);
        getResources(request);

        // The cast holds because createMediator in this class always builds a
        // CMAttributesMediator.
        CMAttributesMediator attributesMediator = (CMAttributesMediator) getMediator(request);

        // Used only for debug logging; the datastore itself comes from getDataStore.
        String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$

        String itemTypeName = request.getParameter("template_name"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "itemTypeName = " + itemTypeName); //$NON-NLS-1$

        DKDatastoreICM dsICM = getDataStore(request);

        JSONObject jsonParams = JSONObject.parse(readJSON(request));

        // the json param will be the attribute values,
        // or will contain an object named "criterias" and an object named
        // "childComponentValues"
        JSONObject jsonAttributeValues;
        // When "criterias" is present but "childComponentValues" is absent, this ends up null and
        // no child values are stored.
        JSONArray jsonChildComponentValues;
        if (jsonParams.containsKey("criterias")) { //$NON-NLS-1$
            jsonAttributeValues = (JSONObject) jsonParams.get("criterias"); //$NON-NLS-1$
            jsonChildComponentValues = (JSONArray) jsonParams.get("childComponentValues"); //$NON-NLS-1$
		} else {
			jsonAttributeValues = jsonParams;
			jsonChildComponentValues = null;
		}

        // convert the json parameter into the hashmap that is
        // stored by the attributes mediator
        Iterator<String> keys = jsonAttributeValues.keySet().iterator();
        // Each JSON key becomes a current attribute value, and arrays are turned into String
        // arrays, e.g. {"Title":"a","Tags":["x","y"]} stores "Title" -> "a" and "Tags" ->
        // {"x","y"}.
        while (keys.hasNext()) {
            String key = keys.next();
            Object jsonValue = jsonAttributeValues.get(key);
            Object value;
            if (jsonValue instanceof JSONArray) {
                JSONArray jsonValueArray = (JSONArray) jsonValue;
                value = jsonValueArray.toArray(new String[jsonValueArray.size()]);
            } else {
                value = jsonValue;
            }
            attributesMediator.addCurrentAttributeValue(key, value);
        }
        // store the child component values
        if (jsonChildComponentValues != null) {
            attributesMediator.setCurrentChildComponentValues(jsonChildComponentValues);
        }

        // The lookups and the JSON write all run under the lock on the shared datastore object, so
        // other code synchronizing on it cannot interleave with them.
        synchronized (dsICM) {
            try {
                // Sets wcDateFormats from the repository configuration before the item type is
                // read.
                getConfigInfo(request);
                CMConnection connection = getConnection(request);
                attributesMediator.setIncludeAttrGroupInAttrDisplayName(connection
                        .getIncludeAttrGroupInAttrDisplayName());

                // retrieveEntity gives null for a name it does not know, which leads to the
                // "error.class.notfound" branch below.
                DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM
						.retrieveEntity(itemTypeName);
                if (itemType != null) {
                    CMEntity entity = new CMEntity(connection, itemType);
                    attributesMediator.addCMEntity(entity);
                    // attributes
                    DKSequentialCollection attrColl = (DKSequentialCollection) itemType
                            .listAllAttributes();
                    attributesMediator.setAttrColl(attrColl);

                    // reference attributes
                    dkCollection referenceAttributes = itemType.listAttrGroups(99);
                    attributesMediator.setReferenceAttributes(referenceAttributes);

                    // child components
                    DKSequentialCollection compTypes = (DKSequentialCollection) itemType
                            .listSubEntities();
                    attributesMediator.setChildComponents(compTypes);

                    // parent components
                    DKSequentialCollection foreignKeys = null;
					// For a view, the parent foreign keys are read from the base item type the
					// view is defined on. If that base type cannot be found, null is passed to
					// setForeignKeys.
					if (itemType.isView()) {
						DKComponentTypeViewDefICM viewType = (DKComponentTypeViewDefICM) itemType;
						String baseItemTypeName = viewType.getComponentTypeName();
						DKComponentTypeDefICM parentItemType = (DKComponentTypeDefICM) dsDefICM
								.retrieveEntity(baseItemTypeName);
						if (parentItemType != null) {
                            foreignKeys = (DKSequentialCollection) parentItemType.listForeignKeys();
                        }
					} else {
                        foreignKeys = (DKSequentialCollection) itemType.listForeignKeys();
                    }
                    attributesMediator.setForeignKeys(foreignKeys);
                } else {
                    attributesMediator.addError("error.class.notfound"); //$NON-NLS-1$
                }
            } catch (Exception e) {
                // logFDC records the request parameters before the exception itself is logged; the
                // message then goes to the client as a mediator error.
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, e);
                attributesMediator.addError("error.exception.general", e.getMessage());//$NON-NLS-1$
            }
            // Reached on success, on an unknown class and after a caught exception alike, so the
            // client always gets the mediator's JSON.
            writeJSONMediator(request, response);
        }// end sync

        Logger.logExit(this, methodName, request);
    }

    /*
     * (non-Javadoc) @see
     * com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax
     * .servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        // No checks are made, so a missing "template_name" reaches retrieveEntity as null.
        return true;
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        String methodName = "createMediator";
        boolean forSearch = false;
        // "context" is a JSON string. forSearch becomes true only when its "action" member equals
        // "search", e.g. {"action":"search"}. Parse errors are logged and leave forSearch false.
        String context = request.getParameter("context");
        Logger.logDebug(this, "createMediator", request, "context = " + context);
        if (context != null && !context.isEmpty()) {
            try {
                JSONObject jsonContext = JSONObject.parse(context);
                forSearch = "search".equals(jsonContext.get("action")); //$NON-NLS-1$
            } catch (Exception e) {
                Logger.logError(this, "createMediator", request, e);
            }
        }
        CMAttributesMediator searchCriteriaMediator = new CMAttributesMediator(request,
                getResources(request), request.getLocale(), forSearch);
        return searchCriteriaMediator;
    }

    // Read configuration info used for this action
    @Override
    public void getConfigInfo(HttpServletRequest request) throws Exception {
        // Get date formats used to display date/time
        RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request)
                .getRepositoryConfig(request);

        // Without a repository configuration, setDateFormats is skipped and wcDateFormats keeps
        // whatever it already held.
        if (repositoryConfig != null)
			setDateFormats(WCDateFormat.getDateFormats(request, repositoryConfig));
    }// end getConfigInfo

    @Override
    public void setDateFormats(WCDateFormat wcDateFormats) {
        this.wcDateFormats = wcDateFormats;
    }

    @Override
    public WCDateFormat getDateFormats() {
        return wcDateFormats;
    }

    /**
     * Retrieves a single item and all/requested attributes.
     * 
     * @param request -
     *            The HttpServletRequest to log from.
     * @param dsICM -
     *            The datastore to create the item from.
     * @param pid -
     *            The pid of the item.
     */
    public CMItem retrieveItem(HttpServletRequest request, DKDatastoreICM dsICM, String pid)
            throws Exception {
        String methodName = "retrieveItem"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        // Builds the item from the pid and marks it with item state 1. It uses the default date
        // formats, not the repository ones set by getConfigInfo. The values returned by
        // getAttrName and getAttrValues are not used here.
        CMItem item = null;
        CMConnection connection = getConnection(request);
        DKDDO ddoItem = dsICM.createDDO(pid);
        item = new CMItem(request, connection, ddoItem, ""); //$NON-NLS-1$
        item.setItemState(1);

        item.setDateFormats(WCDateFormat.getDefaultDateFormats(request));
        item.getAttrName();
        item.getAttrValues();

        Logger.logDebug(this, methodName, request, "item with pid " + item.getPidString()
                + " retrieve"); //$NON-NLS-1$ //$NON-NLS-2$

        Logger.logExit(this, methodName, request);
        return item;
    }

    /*
     * (non-Javadoc) @see
     * com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.
     * http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
     * java.lang.Object, java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
            String methodName) {
        // Logs the repository, item type and context parameters at info level; executeAction calls
        // it from its exception handler.
        String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
        Logger.logInfo(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$

        String itemTypeName = request.getParameter("template_name"); //$NON-NLS-1$
        Logger.logInfo(this, methodName, request, "itemTypeName = " + itemTypeName); //$NON-NLS-1$

        String context = request.getParameter("context"); //$NON-NLS-1$
        Logger.logInfo(this, methodName, request, "context = " + context); //$NON-NLS-1$
    }
}
