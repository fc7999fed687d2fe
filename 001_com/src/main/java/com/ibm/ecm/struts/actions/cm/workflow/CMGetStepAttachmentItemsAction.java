package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.mediator.cm.workflow.CMStepAttachmentsItemMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the items attached to a workflow step, read either from the single docId item or from
 * each entry of a JSON array posted in the request body. The response is written even when
 * retrieval fails.
 */
public class CMGetStepAttachmentItemsAction extends CMBaseAction
{

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void executeAction(
			HttpServletRequest request, 
			HttpServletResponse response) throws Exception 
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// Set the encoding for the parameters in the request
		request.setCharacterEncoding("UTF-8");
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, 
				methodName,
				request, 
				"repositoryId = " + repositoryId);

		String workItemId = request.getParameter("workItemId");
		Logger.logDebug(this, 
				methodName,
				request, 
				"workItemId = " + workItemId);

		String docId = request.getParameter("docId");
		Logger.logDebug(this, 
				methodName,
				request,
				"docId = " + docId);

		// Get the order by parameter
		String orderBy = request.getParameter("order_by");
		// must switch the order of the comparison because then
		// if there's no order by value the orderAscending will be true
		boolean orderAscending = !getBooleanRequestParameter(request, "order_descending", false);
		// check for the default is order by null
		if (orderBy == null || (orderBy.length() < 1)) {
			// With no order_by, the sort is always name ascending and order_descending is ignored.
			orderBy = "name";
			orderAscending = true;
		} else if (orderBy.equalsIgnoreCase("!Name")) {
			// translate the Name column to the proper property for the document
			orderBy = "name";
		}
		
		// Checking for attachment items passed in the posted JSON
		JSONArray attachmentsJsonArray = (JSONArray)request.getAttribute("json_post");
		
		// Attachment Item information
		if(attachmentsJsonArray != null){
			Logger.logDebug(this, 
					methodName,
					request,
					"Attachments item array length: " + attachmentsJsonArray.size());
			// Process input
			String stepParameterName = request.getParameter("step_parameter");
			Logger.logDebug(this, 
					methodName,
					request,
					"stepParameterName = " + stepParameterName);
			String stepAttachmentName = request.getParameter("step_attachment_name");
			Logger.logDebug(this, 
					methodName,
					request,
					"stepAttachmentName = " + stepAttachmentName);
		}
		
		CMStepAttachmentsItemMediator searchMediator = (CMStepAttachmentsItemMediator) getMediator(request);
		CMConnection connection = getConnection(request);
		
        // attempt to lock the data store for the duration of the operation
        DKDatastoreICM dataStore = connection.getDatastore();
        // Requests that share this connection's datastore run these retrievals one at a time.
        synchronized (dataStore) {
			try {
				// setup the sorting 
				searchMediator.setSortType(CMSearchResultsMediator.SORT_AFTER_QUERY_BY_PROPERTY, orderAscending, orderBy, true);
				
				// set the sort index
				searchMediator.setSortIndex(3);

				// set page size
				searchMediator.setPageSize(pageSize);

				// set up the retrieval options
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dataStore);
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.basePropertyAclName(true);
				dkRetrieveOptions.resourceContent(false);
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);
				dkRetrieveOptions.partsList(true);
				dkRetrieveOptions.partsAttributes(true);
				// only want the parts that are specific to the object type
				if ( CMBaseUtil.apiAndServerVersionAtOrNewer(dataStore, 8, 4, 2, 2))
				{
					dkRetrieveOptions.behaviorPartsAttributesCoreOnly(true);
				}
				
				dkRetrieveOptions.childListOneLevel(true);
				dkRetrieveOptions.childAttributes(true);
	
				DKDatastoreDefICM datastoreDef = (DKDatastoreDefICM) dataStore.datastoreDef();
				
				// storage for all the results as specific items
				Vector<CMItem> results = new Vector<CMItem>();
				
				// storage for all the results as specific item types
				Collection<DKComponentTypeDefICM> itemTypes = null;
				
				// With no posted array, docId must name a retrievable item. Its item type becomes
				// the only type the mediator uses.
				if(attachmentsJsonArray == null){
					CMItem item = connection.retrieveItem(docId, request, dkRetrieveOptions);
					results.add(item);
					// use the item type as the only type
					DKComponentTypeDefICM parentFolderItemType = (DKComponentTypeDefICM) datastoreDef.retrieveEntity(item.getEntityName());
					searchMediator.setItemType(parentFolderItemType);
				} else {
					// Posted attachments may be of different item types, so the view covers all
					// types.
					searchMediator.setAllItemtypesView(true);
					
					for (int i=0; i < attachmentsJsonArray.size(); i++) {
						JSONObject attachmentJson = (JSONObject)attachmentsJsonArray.get(i);
						
						String attachmentId = null;
						// attachment_id takes precedence and fetches the latest version. Otherwise
						// attachment_version is used as the id and fetches that exact version. The
						// flag is set on the shared options object on each pass.
						Object objectId = attachmentJson.get("attachment_id");
						if(objectId != null){
							attachmentId = objectId.toString();
							dkRetrieveOptions.functionVersionLatest(true);
						}else{
							objectId = attachmentJson.get("attachment_version");
							if(objectId != null){
								attachmentId = objectId.toString();
								dkRetrieveOptions.functionVersionLatest(false);
							}
						}
						Logger.logDebug(this, 
								methodName,
								request,
								"Attachment id: " + attachmentId);
						// An attachment that no longer exists is logged and skipped, so results
						// can hold fewer items than the posted array.
						try{
							CMItem item = connection.retrieveItem(attachmentId, request, dkRetrieveOptions);
							// We need to add some attributes to the results here.
							String version = (String) attachmentJson.get("attachment_version");

							// The version is null when the entry carried only attachment_id.
							item.addAttr("_attachment_version", version, (short) 1);
							item.addAttr("_attachment_id", (String)objectId, (short) 1);
							results.add(item);
						}catch (DKDataObjectNotFound dkONF){
							Logger.logDebug(this, 
									methodName, 
									request,
									"Current attachment item could not be retrieved (object not found).");
						}
					}
				}
				
				// assign the uniq set of item type def's to the mediator
				itemTypes = getUniqueItemTypes(request, results, datastoreDef); 
				Logger.logDebug(this, 
						methodName,
						request,
						"Unique item types count: " +itemTypes.size());
				searchMediator.setEntities(itemTypes);
	
				// create the search results and assign
				CMSearchResults searchResults = new CMSearchResults(request, connection);
				searchResults.newResults(results, true, false, true); 
				searchMediator.setSearchResults(searchResults);
				
				if (docId != null) {
					searchMediator.setParentDocID(docId);
				}
				
				// the result limit is never reached
				searchMediator.setMaxResultsReached(false);
				
				// An empty posted array takes the repository configuration branch, just like a
				// request with no body.
				if(attachmentsJsonArray != null && attachmentsJsonArray.size()>0){
					// Create some column settings for showing the item information.  We will skip the RepositoryConfig
					String[] defaultColumns = new String[] { "{NAME}", 
							CMSearchConstants.SystemAttribute.modifiedBy.toString(), 
							CMSearchConstants.SystemAttribute.modifiedTimestamp.toString(), 
							CMSearchConstants.SystemAttribute.icn_sys_version.toString() };
					searchMediator.setDisplayColumns(defaultColumns);
					
				} else {
					// Check to see if there's a repository specific configuration
					RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
					if (repositoryConfig != null)
					{
						// set the default display columns if they have not been set yet
						if(searchMediator.getDisplayColumns() == null){
							String[] folderDefaultColumns = repositoryConfig.getFolderDefaultColumns();
							// The configured columns are used only if there are two or more, or
							// exactly one that is non-empty. For example, [""] counts as not
							// configured.
							if ((folderDefaultColumns != null) && ((folderDefaultColumns.length > 1) || ((folderDefaultColumns.length == 1) && (folderDefaultColumns[0] != null) && (folderDefaultColumns[0].length() > 0))))
								searchMediator.setDisplayColumns(folderDefaultColumns);
							
							searchMediator.setMagazineDisplayColumns(repositoryConfig.getFolderMagazineDefaultColumns());
						}
						
						String docNameProperty = repositoryConfig.getDocNameProperty();
						if (docNameProperty != null && docNameProperty.length() > 0)
							searchMediator.setDocNameProperty(docNameProperty);
	
						String folderNameProperty = repositoryConfig.getFolderNameProperty();
						if (folderNameProperty != null && folderNameProperty.length() > 0)
							searchMediator.setFolderNameProperty(folderNameProperty);
					}
				}
			}
			catch (Exception e)
			{
				// Any failure is reported as a mediator error rather than thrown, so the JSON
				// response is still written.
				logFDC(request, response, null, methodName);
				Logger.logError(this, 
						methodName, 
						request, 
						e);
				searchMediator.addError("error.exception.general", e.getMessage());
			}
			
		}
        
		// Write out the mediator
		writeJSONMediator(request, response);
	}

	
	@SuppressWarnings("rawtypes")
	protected Collection<DKComponentTypeDefICM> getUniqueItemTypes(
			HttpServletRequest request, List<CMItem> results, DKDatastoreDefICM dsDefICM) 
					throws DKException, Exception
	{
		// use a Set to added item type def's for unique item types
		Set<DKComponentTypeDefICM> entities = new HashSet<DKComponentTypeDefICM>();
		// Builds one type definition per result item, collected in a Set so repeats collapse as
		// far as the definitions' equality allows. An empty list gives an empty set.
		Iterator<CMItem> resultItr = results.iterator();
		while(resultItr.hasNext()) {
			CMItem cmItem = resultItr.next();
			// resultEntity is ITEMTYPENAME of the resultList element
			String fromListItemTypeName = cmItem.getEntityName(); 
			Logger.logDebug(this, 
					"getUniqueItemTypes",
					request,
					"resultList entity: " + fromListItemTypeName);

			// add an entry if the name is not already there
			DKComponentTypeDefICM key = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(fromListItemTypeName);
			entities.add(key);
		}
		return entities;
	}
		
	protected String buildFolderContentQueryString(String parentFolderPrimaryId, String filterType) {
		String queryString = "/* [";
		String inboundLink = "(INBOUNDLINK[@LINKTYPE = \"DKFolder\"]/@SOURCEITEMREF = \"" + parentFolderPrimaryId + "\")]";
		queryString += inboundLink;
		return queryString;
	}

	
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// The mediator is stored under "mediator" and is given the connection that executeAction
		// later retrieves items through.
		CMStepAttachmentsItemMediator searchResultsMediator = new CMStepAttachmentsItemMediator(request, getResources(request), request.getLocale());
		//Set mediator in the request.
		request.setAttribute("mediator", searchResultsMediator);	
		searchResultsMediator.setConnection(getConnection(request));
		return searchResultsMediator;
	}

	/**
	 * No parameters are checked, so missing values show up during execution.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	/**
	 * Intentionally empty, so the logFDC call in executeAction records nothing.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {			
	}
	
	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException 
	{ 
		// Stores the posted body as a JSON array under json_post. With no body the attribute stays
		// unset, and executeAction uses docId instead.
		String strJsonFormData = readJSON(request);
		
		if (strJsonFormData != null)
		{
			JSONArray jsonArray = JSONArray.parse(strJsonFormData);
			request.setAttribute("json_post", jsonArray);
		}
	}
}
