/*
 * Lists the work packages on a named worklist for a user, turns each routed item into a CMItem,
 * and gives them to a search-results mediator as workflow results with a sort order and a page
 * size. executeAction reads and normalizes the sort parameters. Then, under the datastore lock, it
 * calls getConfigInfo, which sets the date-format and page-size fields. It lists the work
 * packages, and buildWCItemsFromWorkItems resolves each item's type and fetches every item's
 * attributes in one bulk retrieve. When there are items, the item type definitions, reference
 * attributes, child components and repository display settings are attached, and the mediator is
 * written as JSON. The two fields are instance state, shared by every request this action instance
 * serves.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKPid;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for getting the step processors work package information 
 * and mediating to the end user. This includes the attributes and parts.
 * 
 * This is responsible for building the CMSearchResults object so the parts can be displayed.
 * 
 */

public class CMGetWorkItemsAction extends CMBaseAction {

	/**
	 * Set by getConfigInfo and copied onto each CMItem and onto the mediator.
	 */
	private WCDateFormat wcDateFormats = null;
	/**
	 * Stays 0 until getConfigInfo finds a repository config; it is then 200.
	 */
	private int pageSize = 0;

	/**
	 * order_by value that is mapped to the "name" property before sorting.
	 */
	private static String ORDER_BY_NAME_COLUMN = "!Name";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet
	 * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String sMethodName = "executeAction";
		Logger.logEntry(this, sMethodName, request);

		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);

		String sEntityName = request.getParameter("template_name");
		Logger.logDebug(this, sMethodName, request, "entityName = " + sEntityName);
		String sRepositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, sMethodName, request, "repositoryId = " + sRepositoryId);

		String sWorklistName = request.getParameter("worklist_name");
		Logger.logDebug(this, sMethodName, request, "WorklistName passed in - " + sWorklistName);

		String sUserid = request.getParameter("userid");
		Logger.logDebug(this, sMethodName, request, "User id = " + sUserid);

		String sOrderBy = request.getParameter("order_by");
		// order_descending defaults to false, so results are ascending unless the request asks
		// otherwise.
		boolean strOrderAscending = !getBooleanRequestParameter(request, "order_descending", false);

		// order by is not specified set to name ascending
		if (sOrderBy == null || sOrderBy.length() < 1) {
			sOrderBy = "name";
			strOrderAscending = true;
		} else {
			if (sOrderBy.equalsIgnoreCase(ORDER_BY_NAME_COLUMN)) {
				sOrderBy = "name";
			}
		}

		DKDatastoreICM dsICM = getDataStore(request);

		synchronized (dsICM) {
			// Must run before the items are built, because buildWCItemsFromWorkItems reads the
			// page size and date formats from the fields set here.
			getConfigInfo(request);
			searchResultsMediator.setWorklistName(sWorklistName);
			try {
				DKDocRoutingServiceICM dkDocRoutingServiceICM = new DKDocRoutingServiceICM(dsICM);
				dsICM.setOption(71, new Integer(1));
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();

				CMSearchResults results = null;
				try {
					// The work packages come from the given worklist, filtered by the userid
					// parameter.
					dkCollection workPackagesColl = dkDocRoutingServiceICM.listWorkPackages(sWorklistName, sUserid);

					dkIterator iter = workPackagesColl.createIterator();
					results = buildWCItemsFromWorkItems(request, iter);
					results.setIsWorkflowResults(true);
				} catch (Exception e) {
					// Failed to retrieve work item list based on worklist
					// passed in.
					searchResultsMediator.addError("process.error.exception.retrieveworklist", sWorklistName);
					// A DKException is rethrown as it is so the outer catch can handle it; any other
					// failure is wrapped with its cause and only logged by the outer generic catch.
					if (e instanceof DKException) {
						throw (DKException) e;
					}
					throw new Exception("process.error.exception.retrieveworklist", e);
				}

				// all results are work items
				searchResultsMediator.setWorkflowMode(true);
				searchResultsMediator.setSearchResults(results);
				// sorting and paging
				searchResultsMediator.setSortType(CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY, strOrderAscending, sOrderBy, true);
				searchResultsMediator.setSortIndex(3);
				// 200 when a repository config was found; otherwise the value the field already
				// held.
				searchResultsMediator.setPageSize(pageSize);

				// An empty worklist gets only a "no work items" message, with no item type,
				// entities or column settings.
				if (results.getCount() > 0) {
					// This is the template_name type if any work package matched it; otherwise it
					// is the first package's item type.
					String sItemTypeName = results.getCurrentItemType();
					DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(sItemTypeName);
					// One definition per distinct item type found, in the order the types were
					// first seen.
					Vector<DKComponentTypeDefICM> entities = buildComponentTypesFromItemType(results.getItemTypes(), dsDefICM);
					searchResultsMediator.setEntities(entities);
					searchResultsMediator.setItemType(itemType);
					searchResultsMediator.setSearchResults(results);
					searchResultsMediator.setDateFormats(this.getDateFormats());

					// get the reference attributes
					dkCollection referenceAttributes = itemType.listAttrGroups(99);
					searchResultsMediator.setReferenceAttributes(referenceAttributes);

					// get the child components
					DKSequentialCollection compTypes = (DKSequentialCollection) itemType.listSubEntities();
					searchResultsMediator.setChildComponents(compTypes);

					RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
					if (null != repositoryConfig) {
						// check to see if the display columns are set, if not,
						// set them now
						if (null == searchResultsMediator.getDisplayColumns()) {
							String[] folderDefaultColumns = repositoryConfig.getFolderDefaultColumns();

							// Columns are applied only when there is more than one entry or a
							// single non-empty entry; for example, {} or {""} leaves the display
							// columns unset.
							if (null != folderDefaultColumns &&
									(folderDefaultColumns.length > 1 || (folderDefaultColumns.length == 1 && null != folderDefaultColumns[0] && folderDefaultColumns[0].length() > 0))) {
								searchResultsMediator.setDisplayColumns(folderDefaultColumns);
							}
						}

						// Get the document and folder name properties
						String sDocNameProperty = repositoryConfig.getDocNameProperty();
						if (null != sDocNameProperty && sDocNameProperty.length() > 0) {
							searchResultsMediator.setDocNameProperty(sDocNameProperty);
						}

						String sFolderNameProperty = repositoryConfig.getFolderNameProperty();
						if (null != sFolderNameProperty && sFolderNameProperty.length() > 0) {
							searchResultsMediator.setFolderNameProperty(sFolderNameProperty);
						}
					}

					searchResultsMediator.addMessage("worklist.workitems.retrieve.successful", sWorklistName);
				} else {
					searchResultsMediator.addMessage("worklist.workitems.retrieve.noworkitems", sWorklistName);
				}

				dkDocRoutingServiceICM = null;

			} catch (DKException dke) {
				Logger.logError(this, sMethodName, request, dke);
				logFDC(request, response, null, sMethodName);
				// An error id of 0 is reported as the server being unavailable; any other id is
				// reported with the exception's message.
				if (dke.getErrorId() == 0) {
					searchResultsMediator.addError("error.server.unavailable");
				} else {
					searchResultsMediator.addError("error.exception.general", dke.getMessage());
				}
			} catch (Exception e) {
				// This path includes the wrapped retrieveworklist failure, whose error message was
				// already added to the mediator, so it is only logged here.
				Logger.logError(this, sMethodName, request, e);
				logFDC(request, response, null, sMethodName);
			}

			writeJSONMediator(request, response);
		}
		Logger.logExit(this, sMethodName, request);
	}

	/**
	 * Resolves each item type name to its component type definition, keeping the input order; a
	 * failed lookup throws out of the method.
	 */
	private Vector<DKComponentTypeDefICM> buildComponentTypesFromItemType(Vector<String> itemTypes, DKDatastoreDefICM dsDefICM) throws Exception {
		Vector<DKComponentTypeDefICM> entities = new Vector<DKComponentTypeDefICM>();
		for (int i = 0; i < itemTypes.size(); i++) {
			String itemType = itemTypes.get(i);
			DKComponentTypeDefICM componentType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemType);
			entities.add(componentType);
		}
		return entities;
	}

	@Override
	public void getConfigInfo(HttpServletRequest request) throws Exception {

		// Get the date formats and page size
		final RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);

		if (null != repositoryConfig) {
			setDateFormats(WCDateFormat.getDateFormats(request, repositoryConfig));
			pageSize = 200;
		}
	}

	/**
	 * Walks the work package iterator twice: once in isValidateEntityName and once here after a
	 * reset. It builds one CMItem per resolvable item and then fills all of their DDOs with a
	 * single bulk retrieve.
	 */
	@SuppressWarnings("unchecked")
	private CMSearchResults buildWCItemsFromWorkItems(HttpServletRequest request,
			dkIterator workPackageIter) throws Exception {

		final String sMethodName = "buildWCItemsFromWorkItems";
		CMConnection connection = getConnection(request);
		DKDatastoreICM datastore = getDataStore(request);

		CMSearchResults results = new CMSearchResults(request, connection);
		results.setPageSize(this.getPageSize());
		String sEntityName = request.getParameter("template_name");
		Logger.logDebug(this, sMethodName, request, "entityName = " + sEntityName);

		Vector<CMItem> workItems = new Vector<CMItem>();
		Vector<String> itemTypes = new Vector<String>();

		try {
			boolean firstItem = true;

			// Check to see if the Item type found in the list of work items
			// matches the Item Type passed in.
			boolean validEntityName = isValidateEntityName(request, sEntityName, workPackageIter);
			// A template_name that matches none of the packages' types is dropped, so the first
			// package's type is used instead.
			if (!validEntityName) {
				sEntityName = null;
			}

			dkCollection workItemDDOs = new DKSequentialCollection();
			// The reset is needed because isValidateEntityName may have advanced the iterator
			// partway or to its end.
			workPackageIter.reset();
			//
			// For each step processor item, figure out the Item type and
			// instantiate it.
			//
			int workItemCounter = 0;
			while (workPackageIter.more()) {
				DKWorkPackageICM workPackage = (DKWorkPackageICM) workPackageIter.next();
				workItemCounter++;
				String itemPidString = workPackage.getItemPidString();
				DKPid _pid = CMBaseUtil.makeDKPid(itemPidString);
				// The item type comes from the object type in the item's PID; each type name is
				// recorded once, in the order it is first seen.
				String itemEntityName = CMBaseUtil._getEntityName(_pid.getObjectType());
				if (!itemTypes.contains(itemEntityName)) {
					itemTypes.add(itemEntityName);
				}

				// Only the first package decides the current item type. For example, if
				// template_name "Claims" matched, it stays "Claims"; if it did not match, the type
				// of the first package is used.
				if (firstItem) {
					if (sEntityName == null || sEntityName.length() == 0) {
						sEntityName = itemEntityName;
					}
					results.setCurrentItemType(sEntityName);
					firstItem = false;
				}

				// sEntityName is fixed after the first package, so either every package is turned
				// into an item or none is; items of every type are included, not only the current
				// type.
				if (sEntityName != null && sEntityName.length() > 0) {
					try {
						DKDDO ddo = CMBaseUtil.makeDDOForPid(itemPidString, datastore);
						workItemDDOs.addElement(ddo);
						CMItem wcItem = new CMItem(request, connection);
						wcItem.setItem(ddo, "");
						wcItem.setDateFormats(this.getDateFormats());
						wcItem.setWorkPackage(workPackage);
						workItems.add(wcItem);
					} catch (Exception e) {
						Logger.logDebug(this, sMethodName, request, "Failed retrieving itemPidString = " + itemPidString);
					}
				}
			}

			// The bulk retrieve runs only when at least one item was built.
			if (workItems.size() > 0) {
				// Build the DKRetrieve options based on the items to
				// return..
				DKRetrieveOptionsICM dkRetrieveOptions = (DKRetrieveOptionsICM) DKRetrieveOptionsICM.createInstance(datastore);
				// base attributes
				dkRetrieveOptions.baseAttributes(true);
				// ACL info
				dkRetrieveOptions.basePropertyAclName(true);
				// content info
				dkRetrieveOptions.resourceContent(false);
				// Part List attributes
				dkRetrieveOptions.partsList(true);
				// Part attributes
				dkRetrieveOptions.partsAttributes(true);
				// Core part attributes only, where supported
				if (CMBaseUtil.apiAndServerVersionAtOrNewer(datastore, 8, 4, 2, 2))
					dkRetrieveOptions.behaviorPartsAttributesCoreOnly(true);
				// Checkedout Details.
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);

				// Return the latest version
				dkRetrieveOptions.functionVersionLatest(true);

				DKDatastoreICM dsICM = getDataStore(request);
				// One call fills every DDO in workItemDDOs. Each CMItem was given the same DDO
				// object that went into this collection, and the loop below passes each item's DDO
				// back through setItem after the retrieve.
				dsICM.retrieveObjects(workItemDDOs, dkRetrieveOptions.dkNVPair());

				for (Iterator iter = workItems.iterator(); iter.hasNext();) {
					CMItem workItem = (CMItem) iter.next();
					DKDDO ddo = workItem.getDDO();
					workItem.setItem(ddo, null, true, false, true);
				}

			}

			results.newResults(workItems, true, false, true);
			results.setItemTypes(itemTypes);

			return results;
		} catch (Exception e) {
			Logger.logError(this, sMethodName, request, e);
			// Rethrown after logging; executeAction's inner catch then adds the retrieveworklist
			// error.
			throw e;
		}
	}

	/**
	 * This is to determine whether the Item Type passed in matches with one of
	 * the item types in the step processor list.
	 * 
	 * 
	 * @param request
	 * @param sEntityName
	 * @param workPackageIter
	 * @return boolean
	 */
	private boolean isValidateEntityName(HttpServletRequest request, String sEntityName, dkIterator workPackageIter) {
		final String sMethodName = "isValidateEntityName";
		boolean found = false;
		if (sEntityName != null && sEntityName.length() > 0) {
			workPackageIter.reset();
			try {
				while (workPackageIter.more()) {
					String itemEntityName;
					DKWorkPackageICM workPackage = (DKWorkPackageICM) workPackageIter.next();
					DKPid _pid = CMBaseUtil.makeDKPid(workPackage.getItemPidString());
					itemEntityName = CMBaseUtil._getEntityName(_pid.getObjectType());
					if (itemEntityName.equalsIgnoreCase(sEntityName)) {
						found = true;
						break;
					}
				}
			}

			catch (Exception e) {
				Logger.logError(this, sMethodName, request, e);
			}
		}

		return found;
	}

	/**
	 * @return the pageSize
	 */
	@Override
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @param pageSize
	 *            the pageSize to set
	 */
	@Override
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @param wcDateFormats
	 *            the wcDateFormats to set
	 */
	@Override
	public void setDateFormats(WCDateFormat wcDateFormats) {
		this.wcDateFormats = wcDateFormats;
	}

	/**
	 * @return the wcDateFormats
	 */
	@Override
	public WCDateFormat getDateFormats() {
		return wcDateFormats;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet
	 * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// Accepts every request; parameters are not checked before executeAction runs.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet
	 * .http.HttpServletRequest)
	 */

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Instantiate CMSearchResultsMediator...
		CMSearchResultsMediator mediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		// The mediator gets the request's connection; unlike the workflow mediators, it is not
		// stored as a request attribute here.
		mediator.setConnection(getConnection(request));
		return mediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String sMethodName) {

		// Logs the request parameters that identify the failed listing: the template and
		// repository at debug level, and the worklist and user at info level.
		String sEntityName = request.getParameter("template_name");
		Logger.logDebug(this, sMethodName, request, "entityName = " + sEntityName);
		String sRepositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, sMethodName, request, "repositoryId = " + sRepositoryId);

		// Get the requested worklist and user
		String sWorklistName = request.getParameter("worklist_name");
		String sUserid = request.getParameter("userid");
		Logger.logInfo(this, sMethodName, request, "WorklistName passed in - " + sWorklistName);
		Logger.logInfo(this, sMethodName, request, "User id = " + sUserid);

	}

}
