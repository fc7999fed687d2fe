package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.cm8.CM8AddItemUtil;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.UnifiedSearch;
import com.ibm.ecm.util.cm.CMSearchTemplate;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKChildCollection;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Action is to create a saved search
 */
public class CMAddSearchTemplateAction extends CMBaseAction {
    /**
     * Execute the request
     * 
     * Accepts the following request parameters:
     * <ul>
     * <li>repositoryId - the repository in which the search template is created</li>
     * <li>workspaceId - the teamspace the search template is added to, if any</li>
     * </ul>
     * 
     * Reads the following from the JSON post:
     * <ul>
     * <li>name - the search template name</li>
     * <li>description - the search template description</li>
     * <li>parentFolderId - the containing folder</li>
     * </ul>
     * 
     * Sets mediator outputs (as properties on request scope objects):
     * <ul>
     * <li>mediator.addMessage("addDocument.success")</li>
     * <li>mediator.addError("&lt;error key>")</li>
     * <li>mediator.addError("&lt;error key>", "&lt;message insert>")</li>
     * </ul>
     * 
     * Writes the mediator as JSON
     * 
     * @param request
     *            request
     * @param response
     *            response
     * @throws Exception
     */
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String methodName = "executeAction";
        //$JL-I18N$
        Logger.logEntry(this, methodName, request);

        // get the mediator
        CMSearchResultsMediator mediator = (CMSearchResultsMediator) getMediator(request);
        DKDatastoreICM dataStore = getDataStore(request);

        // Locks the shared datastore for the whole create, secure, file and check-in sequence, so
        // concurrent requests on the same session cannot interleave these steps.
        synchronized (dataStore) {
            try {
                // get the request
                String repositoryId = request.getParameter("repositoryId"); //$JL-SAFE_REQ$
                Logger.logDebug(this, methodName, request, "serverName = " + repositoryId); //$JL-I18N$
                
                String workspaceId = request.getParameter("workspaceId"); //$JL-SAFE_REQ$
                Logger.logDebug(this, methodName, request, "workspaceId = " + workspaceId); //$JL-I18N$

                // get the config info
                getConfigInfo(request);

                // get the JSON post
                JSONObject jsonObj = (JSONObject) getJSONRequest(request);
                if (Logger.isDebugLogged())
                    Logger.logDebug(this, methodName, request, "jsonObj: " + jsonObj); //$JL-I18N$
                SearchTemplateBase searchTemplate = null;
                JSONObject searchJson = null;
                // The presence of a "repositories" key decides the template kind. It also drives
                // clbSearchType, clbSearchingRepositories and the teamspace MIME type below.
                boolean isUnifiedSearch = jsonObj.get("repositories") != null;
                if (isUnifiedSearch) {                
                    searchTemplate = new UnifiedSearch();
                    ((UnifiedSearch)searchTemplate).fromJSON(jsonObj);
                    searchJson = ((UnifiedSearch)searchTemplate).toJSON();
                }
                else {
                    searchTemplate = new CMSearchTemplate();
                    ((CMSearchTemplate)searchTemplate).fromJSON(jsonObj);
                    // CM templates store their persistable form; unified searches store their full
                    // toJSON output.
                    searchJson = ((CMSearchTemplate)searchTemplate).toPersistableJSON();
                }
                // get the template name
				String name = (String)jsonObj.get("name");
				Logger.logDebug(this, methodName, request, "name = " + name); //$JL-I18N$

				// get the template description
				String description = (String) jsonObj
						.get("description");
				Logger.logDebug(this, methodName, request,
						"description = " + description); //$JL-I18N$

				// get the parent folder
				String parentFolderId = (String)jsonObj.get("parentFolderId");
				Logger.logDebug(this, methodName, request, "parentFolderId = " + parentFolderId); //$JL-I18N$

				mediator.setConnection(getConnection(request));
				mediator.setDateFormats(getDateFormats());

				// check CM VR login settings to see if the database connect was
				// successful
				if (dataStore != null && dataStore.isConnected()) {

					// get the item type
					DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore
							.datastoreDef();
					DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM
							.retrieveEntity("ICMSearch");
					mediator.setItemType(itemType);
					mediator.setReferenceAttributes(itemType
							.listAttrGroups(99));

					// create the template document
					DKDDO ddo = dataStore.createDDO(
							"ICMSearch",
							4);
					ddo.setData(ddo.dataId("ICM$NAME"), name);

					ddo.setData(ddo.dataId("clbDescription"),
							description);
					if (isUnifiedSearch) {
						ddo.setData(ddo.dataId("clbSearchingRepositories"),
							((UnifiedSearch)searchTemplate).getRepositoryIdsString());
						// A unified search is stored with search type 1 and a CM search with 0.
						ddo.setData(ddo.dataId("clbSearchType"), 1);						
					}
					else {
						ddo.setData(ddo.dataId("clbSearchType"), 0);
					}
					// Boolean flags are stored as 1 or 0, e.g. autoRun true gives 1.
					ddo.setData(ddo.dataId("clbAutoRun"), searchTemplate.isAutoRun() ? 1 : 0);
					ddo.setData(ddo.dataId("clbShowInTree"), searchTemplate.isShowInTree() ? 1 : 0);												
					
					// Add the JSON as data
					DKDDO child = dataStore
							.createChildDDO(
									"ICMSearch",
									"ICMSearchData");
					// The template JSON is kept in the ICMSearchData child component, not on the
					// ICMSearch item itself.
					child
							.setData(
									child.dataId(
											"ATTR",
											"clbSearchJSON"),
									searchJson.toString());
					// add the child to the parent
					DKChildCollection children = new DKChildCollection();
					// The collection holds exactly one child, so each template has one JSON
					// record.
					children.addElement(child);
					ddo.setData(ddo.dataId("CHILD",
							"ICMSearchData"),
							children);

					// add the document to the datastore
					dataStore.addObject(ddo, 0);

					// set the security if requested.
					AccessControlList secObjACL = CM8SecurityUtils
							.getPermissionsFromJSON(
									request,
									(JSONArray) jsonObj.get("permissions"),
									dataStore,
									SecurityConstants.AppPrivilegeSets.OWNER,
									false);

					// do we need to set security on the template?
					if (secObjACL != null) {

						// ACLs need to have a name and unique in the CM8
						// system.
						// We will use the Item PID to guarantee its uniqueness.
						secObjACL.setName(ddo.getPidObject().getPrimaryId());
						// The ACL name is taken from the item PID, so this step must run after
						// addObject has stored the item.
						Logger.logDebug(this, methodName, request,
								"Applying security to template... ACL name: "
										+ secObjACL.getName()); //$JL-I18N$

						// get user session and create CM8SecurityService
						// object
						CM8SecurityService securityService = new CM8SecurityService(
								request, dataStore);

						// update the item with new security
						securityService.setACL(secObjACL, ddo, false, false);
					}

					// check out and update the template and close it
					dataStore.checkOut(ddo);
					// Changes made after addObject must be written under a checkout. checkIn runs
					// whether or not the update and folder filing succeed.
					try {
					ddo.update();

					// set the default parent if none was passed in
					if ((parentFolderId == null || parentFolderId.length() == 0)
							&&
							// there IS a workspace
							(workspaceId != null))
						parentFolderId = workspaceId;

					// if the parent folder is provided
					if (parentFolderId != null && parentFolderId.length() > 0) {
						// get the parent folder
						DKDDO parentFolder = dataStore
								.createDDOFromPID(parentFolderId);

						// use the add item util
						CM8AddItemUtil util = new CM8AddItemUtil(request,
								dataStore, getDateFormats());
						// Filing happens between checkOut and checkIn, so the item is still
						// checked out while it is added to the folder.
						util.addItemToFolder(parentFolder, ddo, request);
					}

					} finally {
					// Releases the checkout taken before update; later steps read the item in its
					// checked-in state.
					dataStore.checkIn(ddo);
					}

					// get the item
					CMConnection connection = getConnection(request);
					// Checked-out details and the ACL name are requested so the returned row shows
					// the state after checkIn and any security set above.
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
							.createInstance(connection.getDatastore());
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.basePropertyCheckedOutDetails(true);
					dkRetrieveOptions.basePropertyAclName(true);
					CMItem item = connection.retrieveItem(ddo.getPidObject()
							.pidString(), request, dkRetrieveOptions);

					// create a set of search results
					CMSearchResults searchResults = new CMSearchResults(
							request, connection);
					Vector<CMItem> items = new Vector<CMItem>();
					items.add(item);
					// The result set always holds exactly the one new template.
					searchResults.newResults(items, true, false, false);

					// add the search results to the mediator
					mediator.setSearchResults(searchResults);

					// say whats happened
					mediator.addMessage("addDocument.success");
					
                    // Registration with the teamspace needs a non-empty workspaceId. An empty
                    // value still skips it, even when it was used as the folder default above.
                    if (workspaceId != null && workspaceId.length() > 0) {
                        CM8TeamspaceService workspaceService = new CM8TeamspaceService(request, connection, wcDateFormats);
                        Logger.logDebug(this, methodName, request, "adding a search to the teamspace");
                        String mimeType;
                        if (isUnifiedSearch) {
                            mimeType = "application/x-unifiedsearchtemplate";
                        }
                        else {
                            // Unified searches always get the unified MIME type whatever their
                            // autoRun flag. CM searches get the ".automatic" variant only when
                            // autoRun is set.
                            mimeType = searchTemplate.isAutoRun() ? "application/x-searchtemplate.automatic" : "application/x-searchtemplate";
                        }
                        workspaceService.addSearchTemplate(workspaceId, ddo.getPidObject().pidString(), name, description, mimeType);
                    }
				}
            } catch (DKException de) {
                // logFDC here only logs the repositoryId at info level; the exception itself is
                // logged on the next line.
                logFDC(request, response, null, methodName);
                Logger.logError(this, methodName, request, de);
                
                // assume error
                String msgKey = "error.exception.general";
                // Every branch of the switch fills the single insert, so the array never reaches
                // addError with a null slot.
                Object msgInserts[] = new Object[1];
                // get error id
                int errorId = de.getErrorId();
                Logger.logError(this, methodName, request, "errorId = " + errorId); //$JL-I18N$
                // analyze CM VR error id
                switch (errorId)
                {
                    // Lock and missing-attribute errors use the item type name as the insert. The
                    // CM/VR and default cases pass the exception message instead.
                    case 3624:
                        // another user locked document
                        msgKey = "additem.error.folder.lockbyother";
                        msgInserts[0] = "ICMSearch";
                        break;
                    case 5218:
                        // missing required attribute
                        msgKey = "additem.error.requiredattributemissing";
                        msgInserts[0] = "ICMSearch";
                        break;
                    case 5160:
                    case 5161:
                    case 5162:
                    case 5163:
                    case 5164:
                    case 5165:
                    case 5410:
                        // exception from CM/VR
                        msgKey = "error.rmserver.exception.explanation";
                        msgInserts[0] = de.getMessage();
                        break;
                    default:
                        // some other exception
                        msgKey = "error.exception.general";
                        msgInserts[0] = de.getMessage();
                }
                mediator.addError(msgKey, msgInserts);
            } catch (Exception e) {
                logFDC(request, response, null, methodName);
                // some other Exception exception
                Logger.logError(this, methodName, request, e);
                // Errors go to the mediator instead of being rethrown, so the JSON response below
                // is still written on failure.
                mediator.addError("error.exception.general", e.getMessage());
            }
        }
        // write the mediator
        writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);//$JL-I18N$
    }


    /**
     * Validate the request parameters.
     * 
     * The following are validated:
     * <ul>
     * <li>repositoryId - required, cannot be blank</li>
     * </ul>
     * 
     * Sets mediator errors on validation errors
     * 
     * @param request
     *            request
     * @param response
     *            response
     * @return true if valid
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        String methodName = "validateRequest";
        //$JL-I18N$
        Logger.logEntry(this, methodName, request);

        // get the mediator
        BaseMediator mediator = getMediator(request);

        // the repository id must be provided
        String repositoryId = request.getParameter("repositoryId"); //$JL-SAFE_REQ$
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId); //$JL-I18N$

        // A value that is only whitespace counts as missing.
        if (repositoryId == null || repositoryId.trim().length() < 1) {
            // repository id is not specified.
            mediator.addError("error.parm.null", "repositoryId");
            // set error
            setRequestHasErrors(request, true);
        }
        //$JL-I18N$
        Logger.logExit(this, methodName, request);
        // Returns false when any step has already flagged the request as having errors, not only
        // this check.
        return !getRequestHasErrors(request);
    }

    /**
     * Create the mediator.
     * 
     * Creates a CMSearchResultsMediator and stows it as an attribute/request property
     * 
     * @param request
     *            request
     * @return the newly created mediator
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        // create and set the mediator
        CMSearchResultsMediator baseMediator = new CMSearchResultsMediator(request, getResources(request), request
                .getLocale());

        // store as request attribute
        request.setAttribute("mediator", baseMediator);

        // return the mediator
        return baseMediator;
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		// Overrides the base handler so that only the repositoryId is logged, at info level.
		String serverName = request.getParameter("repositoryId"); //$JL-SAFE_REQ$
		Logger.logInfo(this, methodName, request, "serverName = " + serverName); //$JL-I18N$
    }
    
    /**
     * Read the JSON post from the HTTP request.
     * 
     * @param request
     *            request
     * @throws IOException
     */
    @Override
    public void readJSONRequest(HttpServletRequest request) throws IOException {

        // check for an existing post
        JSONArtifact jsonArtifact = (JSONArtifact) request.getAttribute("json_post");
        // The parsed body is cached in "json_post" so the request stream is read only once per
        // request.
        if (jsonArtifact == null) {

            // read the JSON from the request
            String json = readJSON(request);
            // An empty body leaves jsonArtifact null. Per the servlet API, setting a null
            // attribute removes it, so the next call reads the body again.
            if (json != null) {
                // parse the JSON
                jsonArtifact = JSON.parse(json);
            }
            // store the JSON post
            request.setAttribute("json_post", jsonArtifact);
        }
    }
}
