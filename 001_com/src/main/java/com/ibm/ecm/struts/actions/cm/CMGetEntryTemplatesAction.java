package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMEntryTemplatesMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKChildCollection;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class CMGetEntryTemplatesAction extends CMBaseAction
{
    /**
     * DISPLAY_PROPERTIES and ENTRY_TEMPLATES_DISPLAY_COLUMN_WIDTHS are parallel, five entries
     * each, so entry i of one sizes entry i of the other.
     */
    private static final String[] DISPLAY_PROPERTIES = { "{NAME}", "clbDescription", "clbETClassName", "clbETType", "clbETWorkflowName" };
    private static final String[] ENTRY_TEMPLATES_DISPLAY_COLUMN_WIDTHS = { "20%", "25%", "15%", "10%", "15%" };

    /**
	 * Retrieves the hierarchical parent folder for this item
	 * @param request 
	 * @param dsICM 
	 * @param item 
	 * 
	 * @return hierarchical parent folder
	 */
	private DKDDO getHierarchicalParentFolder(HttpServletRequest request, DKDatastoreICM dsICM, DKDDO item) throws DKUsageError, Exception 
	{
		String methodName = "getHierarchicalParentFolder";
		
		DKDDO hierarchicalParent = null;
		dkCollection parentFolderColl = null;
		
		// get parent folder of item resource as references
        short propId = item.propertyId("folder sources");
        // A property id of 0 or less means the item has no folder sources loaded. The collection
        // stays null and the method returns null.
        if (propId > 0) parentFolderColl = (dkCollection)item.getProperty(propId);
        
		if (parentFolderColl != null)
		{
			Logger.logDebug(this, methodName, request, "Found '" + parentFolderColl.cardinality() + "' parent folders.");
			DKDDO parent = null;
			// The first parent whose item type is hierarchical is returned. Parents that are not
			// hierarchical are passed over.
			for (dkIterator iter = parentFolderColl.createIterator(); iter.more();) 
			{
				parent = (DKDDO)iter.next();
				
				DKDatastoreDefICM dsDef = (DKDatastoreDefICM)dsICM.datastoreDef();
				DKComponentTypeDefICM compType = (DKComponentTypeDefICM)dsDef.retrieveEntity(parent.getObjectType());
				DKItemTypeDefICM itemType = null;
				// A parent may be a child component type, so its root item type is looked up
				// before asking whether it is hierarchical.
				if (compType instanceof DKItemTypeDefICM)
				{
					itemType = (DKItemTypeDefICM)compType;
				}
				else
				{
					itemType = (DKItemTypeDefICM)dsDef.retrieveEntity(compType.getItemTypeName());
				}
				if (itemType.isHierarchical())
				{
					// we found the hierarchical parent
					Logger.logDebug(this, methodName, request, "Hierarchical parent found.");
					hierarchicalParent = parent;
					break;
				}
			}
		}
		else
		{
			Logger.logDebug(this, methodName, request, "Parent not found. The current user may not have access to the parent.");
		}
		
		return hierarchicalParent;
	}

	/**
	 * Retrieves the item and its parent reference(s).
	 * @param dsICM 
	 * @param folderDdo 
	 * 
	 * @return folder with parents
	 */
	private DKDDO retrieveFolderWithParents(DKDatastoreICM dsICM, DKDDO folderDdo) throws DKUsageError, Exception
	{
		// The inbound folder-source links are loaded so getHierarchicalParentFolder can read
		// "folder sources". The one-level child list and its attributes supply the association
		// children and their clbAssociationSettings.
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);
		dkRetrieveOptions.basePropertyCheckedOutDetails(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.childAttributes(true);
		dkRetrieveOptions.linksInbound(true);
		dkRetrieveOptions.linksInboundFolderSources(true);
		dkRetrieveOptions.linksTypeFilter("DKFolder");
		dkRetrieveOptions.resourceContent(false);
		dkRetrieveOptions.functionVersionLatest(true); // retrieve item version
		dkRetrieveOptions.behaviorIgnoreNoneFoundError(true); // do not throw when nothing is found
	    // The given DDO is filled in place and the same instance is returned.
	    dsICM.retrieveObject(folderDdo, dkRetrieveOptions.dkNVPair());
	    return folderDdo;
	}
	
	/**
	 * Given an item DDO this method will decide if this item's properties
	 * (i.e. attributes) can be edited.
	 * @param connection 
	 * @param item 
	 * 
	 * @return flag to indicate whether the item's attributes are editable
	 * 
	 */
	private boolean canEditProperties(CMConnection connection, DKDDO item) throws DKException, Exception
	{
		DKDatastoreICM dsICM = connection.getDatastore();
        DKDatastoreExtICM dsExt = (DKDatastoreExtICM) dsICM.getExtension("DATASTORE_EXTENSION");
		
        // A checkout by another user, compared without case, denies editing whatever the item
        // privileges. A null checkout user id also denies editing.
        if (dsExt.isCheckedOut(item))
        {
        	String checkedOutBy = "";
            short propId = item.propertyId("Checked_Out_UserID");
            if (propId > 0) checkedOutBy = (String) item.getProperty(propId);

        	if( checkedOutBy == null || !(connection.getUserId()).equalsIgnoreCase(checkedOutBy) )
        	{
        		// disallow
        		return false;
    		}
        }
		DKCommonPrivilege commonPriv = dsExt.getCommonItemPrivilege(item);
		return CMBaseUtil.checkAuthorization(commonPriv, 31);
	}
	
	/**
	 * parseAssoJsonToEntryTemplate method retrieves the properties from each
	 * association's settings stored in JSON array format and placed the 
	 * properties into an EntryTemplate object
	 * 
	 * @param jsonAssoc  JSONObject containing association settings
	 * @return entryTemplate
	 * 
	 * @throws Exception 
	 */
	private CMEntryTemplatesMediator.EntryTemplate parseAssoJsonToEntryTemplate(JSONObject jsonAssoc, CMEntryTemplatesMediator mediator) throws Exception
	{
		CMEntryTemplatesMediator.EntryTemplate entryTemplate = mediator.new EntryTemplate();

        // set item id
		entryTemplate.setItemId((String)jsonAssoc.get("entryTemplateItemId"));
							        
		// set currentFolderAsParent Property
        String currentFolderAsParentStr = String.valueOf(jsonAssoc.get("currentFolderAsParent"));
        if (currentFolderAsParentStr != null)
        {
        	entryTemplate.setCurrentFolderAsParent(Boolean.parseBoolean(currentFolderAsParentStr));
        }
        
        // set default attribute
        entryTemplate.setDefault(Boolean.parseBoolean(String.valueOf(jsonAssoc.get("isDefault"))));
        
        // set type attribute
        String type = String.valueOf(jsonAssoc.get("type"));
        entryTemplate.setType(type);
        
        // set fileTypes array
        JSONArray fileTypesArray = (JSONArray)jsonAssoc.get("fileTypes");
        // A missing fileTypes key gives an empty array. Entries must be strings for toArray into
        // String[] to succeed.
        if (fileTypesArray == null)
        {
        	fileTypesArray = new JSONArray();
        }
        entryTemplate.setFileTypes((String[])fileTypesArray.toArray(new String[fileTypesArray.size()]));

		return entryTemplate;
	}
	
	public int retrieveEntryTemplatesAssociatedWithFolder
	(
		HttpServletRequest request, 
		CMConnection connection, 
		CMEntryTemplatesMediator mediator,
		String folderDocId, 
		String rootFolderId
	)
		throws Exception
	{
		String methodName = "retrieveEntryTemplatesAssociatedWithFolder";
		
		int entryTemplateCount = 0;
		
		int documentETCount = 0;
		int folderETCount = 0;
		boolean privCreateAssociations = false;
		boolean privEditAssociations = false;
		
		// When true, the starting folder is passed over once and the search begins at its
		// hierarchical parent.
		boolean getParentAssociations = getBooleanRequestParameter(request, "getParentAssociations", false);
		Logger.logDebug(this, methodName, request, "getParentAssociations = " + getParentAssociations);
		
		ArrayList<CMEntryTemplatesMediator.EntryTemplate> entryTemplates = new ArrayList<CMEntryTemplatesMediator.EntryTemplate>();
		DKDatastoreICM dsICM = connection.getDatastore();
		DKPidICM hierarchicalRootFolderPid = (DKPidICM)dsICM.getRootFolder().getPidObject();

		// Get the root folder PID that stops the upward search.
		// When no id is given (null or ""), the hierarchical root is used.
		DKPidICM rootFolderPid = null;
		if (rootFolderId == null || rootFolderId.isEmpty())
		{
			DKDDO rootFolder = null;
			// If the root folder cannot be obtained here, rootFolderPid stays null and only the
			// starting folder is searched.
			try { rootFolder = dsICM.getRootFolder(); } catch (Exception e) {}
			if (rootFolder != null)
			{
				rootFolderPid = hierarchicalRootFolderPid;
			}
		}
		else
		{
			rootFolderPid = new DKPidICM(rootFolderId);
		}

		DKDDO folderDdo = dsICM.createDDOFromPID(folderDocId);
		retrieveFolderWithParents(dsICM, folderDdo);
		// Both privilege flags come from the starting folder, even when the associations are later
		// found on an ancestor.
		privCreateAssociations = privEditAssociations = canEditProperties(connection, folderDdo);

		String folderName = "";
		
		boolean skippedToParent = false;
		
		// Start with the given folder and continue looking for associations as long as no associations have been found.
		// Search upward from the given folder all the way to the hierarchical root whilst associations have not been found.
		while (true)
		{
			// The loop ends when associations are found, a non-hierarchical folder is reached, the
			// stop folder is reached, or no hierarchical parent is visible.
			if (entryTemplates.isEmpty() == false)
			{
				break;
			}
			
			// Stop scanning at a non-hierarchical folder
			DKDatastoreDefICM dsDef = (DKDatastoreDefICM)dsICM.datastoreDef();
			DKComponentTypeDefICM compType = (DKComponentTypeDefICM)dsDef.retrieveEntity(folderDdo.getObjectType());
			DKItemTypeDefICM itemType = null;
			if (compType instanceof DKItemTypeDefICM)
			{
				itemType = (DKItemTypeDefICM)compType;
			}
			else
			{
				itemType = (DKItemTypeDefICM)dsDef.retrieveEntity(compType.getItemTypeName());
			}
			if (itemType.isHierarchical())
			{
				// Skip checking the current folder when only parent associations are requested
				if (getParentAssociations == true && skippedToParent == false)
				{
					skippedToParent = true;
				}
				else
				{
					// We have a hierarchical folder. See if it has associations
					// If the folder turns out to be the hierarchical root, we get the associations from the repository config
					// Otherwise we get the associations from the folder
					if (folderDdo.getPidObject().pidString().equals(hierarchicalRootFolderPid.pidString()))
					{
						// We have the hierarchical root, get the associations from the repository config
						RepositoryConfig repoConf = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
						String jsonAssocString = repoConf.getCmEntryTemplateRootFolderAssociations();
						if (jsonAssocString != null && jsonAssocString.isEmpty() == false)
						{
							JSONArray jsonAssocArray = (JSONArray)JSONArray.parse(jsonAssocString);
							for (int i = 0; i < jsonAssocArray.size(); i++)
							{
								JSONObject jsonAssoc = (JSONObject)jsonAssocArray.get(i);
								CMEntryTemplatesMediator.EntryTemplate entryTemplate = parseAssoJsonToEntryTemplate(jsonAssoc, mediator);
								entryTemplates.add(entryTemplate);
							}
						}
					}
					else
					{
						// We've got a hierarchical folder, get its child associations
						String assocChildName = "ICMAssociatedET" + Short.toString(itemType.getId());
						DKComponentTypeDefICM childCompType = (DKComponentTypeDefICM)itemType.retrieveSubEntity(assocChildName);
						if (childCompType != null)
						{
							// Folder-entry template relationships found
							DKChildCollection children = (DKChildCollection)folderDdo.getData(folderDdo.dataId("CHILD", assocChildName));
							if (children != null && children.cardinality() > 0)
							{
								for (dkIterator it = children.createIterator(); it.more();)
								{
									DKDDO child = (DKDDO)it.next();
									// A child whose settings cannot be read or parsed is skipped,
									// and the remaining children are still used.
									try
									{
										short settingsAttrId = child.dataId("ATTR", "clbAssociationSettings");
										String jsonAssocString = child.getData(settingsAttrId).toString();
										JSONObject jsonAssoc = (JSONObject)JSONObject.parse(jsonAssocString);
										CMEntryTemplatesMediator.EntryTemplate entryTemplate = parseAssoJsonToEntryTemplate(jsonAssoc, mediator);
										entryTemplates.add(entryTemplate);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
	
					// We found some associations, stop searching upward
					if (entryTemplates.isEmpty() == false)
					{
						// folderDocId is reassigned to the folder that actually holds the
						// associations, so the mediator reports that folder rather than the one
						// requested.
						folderDocId = folderDdo.getPidObject().pidString();
						List<Object> nameAndType = CMBaseUtil.getNameAndNameTypeForDdo(folderDdo);
						folderName = (String)nameAndType.get(0);
						break;
					}
				}
			}
			else
			{
				break;
			}
		    
			// Keep looking up the parent tree
			if (rootFolderPid == null || ((DKPidICM)folderDdo.getPidObject()).getItemId().equalsIgnoreCase(rootFolderPid.getItemId()))
			{
		    	// we've hit the root folder
				break;
			}
		    folderDdo = getHierarchicalParentFolder(request, dsICM, folderDdo);
		    if (folderDdo == null) break;
		    retrieveFolderWithParents(dsICM, folderDdo);
		}

		if (entryTemplates.isEmpty() == false)
		{
			mediator.setAssociationsExist(true);
			mediator.setFolderId(folderDocId);
			mediator.setFolderName(folderName);
			// The folder name doubles as the path.
			mediator.setFolderPath(folderName); // folder name is used as the path
			
			// get attributes for associated entry templates
			StringBuilder queryString = new StringBuilder();;
			// With two templates the query is /ICMEntryTemplate [@ITEMID = "a" OR @ITEMID = "b"].
			queryString.append("/").append("ICMEntryTemplate").append(" [");
			StringBuffer templates = new StringBuffer();
			for (CMEntryTemplatesMediator.EntryTemplate entryTemplate : entryTemplates)
			{
				String templateId = entryTemplate.getItemId();
				if (templates.length() > 0) // add OR statements if more than one template
				{
					templates.append(" OR ");
				}
				templates.append("@ITEMID = \"").append(quoteLiteral(templateId)).append("\"");
			}
			queryString.append(templates).append("]");
			
			Map<String, CMItem> resultsMap = new HashMap<String, CMItem>();
			// If the query fails, the map stays empty, so no template is kept. The counts and the
			// associations-exist flag are still set.
			try
			{
				QueryOutput out = runQuery(request, connection, queryString.toString(), 0, 0, true, false, false);
				for (CMItem item : out.items)
				{
					// Results are keyed by item id so each association can be matched by its
					// entryTemplateItemId. Duplicate associations match the same item.
					resultsMap.put(item.getItemIdString(), item);
				}
			}
			catch (Exception e)
			{
				// Couldn't find (or get at..) any of the entry templates
			}

			Logger.logDebug(this, methodName, request, "templates.size(): " + entryTemplates.size());
			
			ArrayList<CMEntryTemplatesMediator.EntryTemplate> foundEntryTemplates = new ArrayList<CMEntryTemplatesMediator.EntryTemplate>();
			for (CMEntryTemplatesMediator.EntryTemplate entryTemplate : entryTemplates)
			{
				String templateId = entryTemplate.getItemId();
				Logger.logDebug(this, methodName, request, "template ITEMID: " + templateId);

				// Keep only the templates returned by the query
				CMItem item = resultsMap.get(templateId);
				if (item != null)
				{
					Logger.logDebug(this, methodName, request, "entry template item: " + item);
					String id = item.getPidString();
					String name = (String)item.getAttrValue("ICM$NAME");
					String description = (String)item.getAttrValue("clbDescription");
					String type = (String)item.getAttrValue("clbETType");
	
					entryTemplate.setId(id);
					entryTemplate.setName(name);
					entryTemplate.setDescription(description);
					entryTemplate.setType(type);
					foundEntryTemplates.add(entryTemplate);
				}
				
				String type = entryTemplate.getType();
				// For a returned template the type comes from its clbETType attribute; otherwise
				// it is the type from the association settings.
				if (type == null)
					type = "";
				else if (type.equalsIgnoreCase("document"))
					documentETCount++;
				else if (type.equalsIgnoreCase("folder"))
					folderETCount++;
	
				// This counts every association at the folder where associations were found,
				// including those the query did not return. The list passed to the mediator keeps
				// only the returned ones, so the count can exceed the list size.
				entryTemplateCount++;
			}
			
			// Replace the set of entry templates with the set we found
			entryTemplates = foundEntryTemplates;
		}
		
		mediator.setEntryTemplates(entryTemplates);
		mediator.setDocumentETCount(documentETCount);
		mediator.setFolderETCount(folderETCount);
		mediator.setPrivCreateAssociations(privCreateAssociations);
		mediator.setPrivEditAssociations(privEditAssociations);
		
		return entryTemplateCount;
	}
	
	/**
	 * Gets the configured entry templates for the current folder. If no
	 * entry templates are configured, the hierarchy will be traversed upwards
	 * until an entry template configuration is found or the root folder is
	 * reached.
	 * 
	 * @param request Servlet request
	 * @param response Servlet response
	 * 
	 * @throws Exception
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{	
		String methodName = "executeAction";
		Logger.logEntry(this, "executeAction", request);
		CMConnection connection = getConnection(request);
		DKDatastoreICM dataStore = connection.getDatastore();
		int entryTemplateCount = 0;
		
		// Only one action at a time works with the datastore
		synchronized(dataStore)
		{
			try
			{
				getConfigInfo(request);
				if (isEntryTemplatesEnabled())
				{
					// Which entry templates to retrieve
					String repositoryId = request.getParameter("repositoryId");
					String filterTypes = request.getParameter("filter_type");
					String orderBy = request.getParameter("order_by");
					String criterias = request.getParameter("criterias");
					String resultsType = getResultsType(request);
					boolean orderAscending = !getBooleanRequestParameter(request, "order_descending", false);
					
					String paging = request.getParameter("paging");
					// Specific template ids, if requested
					String [] templateIds = request.getParameterValues("docid");
	
					boolean pageResults = false;
					if (paging != null)
					{
						pageResults = Boolean.parseBoolean(paging);
					}
					
					// Without order_by, the sort is by name ascending, whatever order_descending
					// says.
					if (orderBy == null || orderBy.length() == 0)
					{
						orderBy = "ICM$NAME";
						orderAscending = true;
					}
					else
					{
						// Map the name column to the ICM name attribute
						if (orderBy.equalsIgnoreCase("!Name") || orderBy.equalsIgnoreCase("{NAME}"))
							orderBy = "ICM$NAME";
					}
					
					// filter_type "all" in any case keeps both types. Any other value is
					// lowercased and read as a comma-separated type list.
					String mimeTypes = "document, folder";
					if( (filterTypes != null) && (!filterTypes.equalsIgnoreCase("all")) )
						mimeTypes = filterTypes.toLowerCase();
					
					Logger.logDebug(this, "executeAction", request, "mimeType = " + ((mimeTypes != null) ? mimeTypes : ""));
	
		    		// Translate the filter criteria into a JSON object
					JSONObject jsonFilterCriteria = null;
					if (criterias != null)
					{
						jsonFilterCriteria = (JSONObject)JSON.parse(criterias);
					}
					
					DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)dataStore.datastoreDef();
					DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity("ICMEntryTemplate");
					if (resultsType.equalsIgnoreCase("resultSet"))
					{
						if (itemType != null)
						{
							CMSearchResultsMediator searchMediator = (CMSearchResultsMediator)getMediator(request);
							searchMediator.setPageSize(pageSize);
							searchMediator.setItemType(itemType);
							// Index 3 of DISPLAY_PROPERTIES is clbETType, so reordering that array
							// changes the sort column.
							searchMediator.setSortIndex(3); // entry template type
							searchMediator.setPageSize(pageSize);
							searchMediator.setListEntryTemplates(true);
							// Results set needs to have its own display properties array
							searchMediator.setFilterableColumns(DISPLAY_PROPERTIES);
							searchMediator.setDisplayColumnWidths(ENTRY_TEMPLATES_DISPLAY_COLUMN_WIDTHS);
							searchMediator.setDisplayColumns(DISPLAY_PROPERTIES);
							searchMediator.setMagazineDisplayColumns(DISPLAY_PROPERTIES);
							CMSearchResults results = new CMSearchResults(request, connection);
		
							String queryString = buildGetEntryTemplatesQueryString(request, mimeTypes, orderBy, orderAscending);
							// The page size is passed only when paging is "true".
							QueryOutput out = runQuery(request, connection, queryString, 0, pageResults ? pageSize : 0, true, false, false);
							
							Logger.logDebug(this, "executeAction", request, "containeeList size: " + out.count);
							
							// Save continuation parameters in case more results are requested
							if (out.hasMore)
							{
								CMQueryContinuationData data = new CMQueryContinuationData(
									queryString,
									"ICMEntryTemplate",
									false, false, null, false, false);
								String serializedData = data.saveToString();
								searchMediator.setContinuationData(serializedData);
							}
		
							results.newResults(out.items, false, true, false, true);
			                searchMediator.setConnection(getConnection(request));
							searchMediator.setSearchResults(results);
							searchMediator.addMessage("entryTemplates.search.successful", Integer.valueOf(results.getCount()));
						}
						else
						{
							Logger.logDebug(this, "executeAction", request, "The entry template item type definition was not found.");
							getMediator(request).addError("error.exception.entryTemplate.class.missing");
						}
					}
					else
					{
						CMEntryTemplatesMediator etMediator = (CMEntryTemplatesMediator)getMediator(request);
						if (repositoryId != null && repositoryId.trim().length() >= 1)
						{
							etMediator.setRepositoryId(repositoryId);
					    	
					    	// If browse mode return only entry templates associated with current folder
					    	String folderDocId = request.getParameter("folderDocid");
					    	Logger.logDebug(this, "executeAction", request, "folderDocId = " + folderDocId);
					    	// A folder id switches to the folder-association search, and any docid
					    	// values are then ignored.
					    	if( folderDocId!=null && folderDocId.length()>0 )
					    	{
					    		String rootFolderId = request.getParameter("rootFolderId");
								Logger.logDebug(this, "executeAction", request, "rootFolderId = " + rootFolderId);
					    		entryTemplateCount = retrieveEntryTemplatesAssociatedWithFolder(request, connection, etMediator, folderDocId, rootFolderId);
					    	}
					    	// Otherwise return all entry templates
					    	else
					    	{
								// Query the server for all available entry templates
					    		String queryString;
					    		
					    		// Explicit docid values take precedence over the type filter and
					    		// the sort order.
					    		if( (templateIds != null) && (templateIds.length > 0) )
					    		{
					    			// Get specific templates
					    			queryString = buildEntryTemplateIdQueryString(request, templateIds);
					    		}
					    		else
					    		{
					    			// Get all templates if the condition doesn't match
					    			queryString = buildGetEntryTemplatesQueryString(request, mimeTypes, orderBy, orderAscending);
					    		}
					    		QueryOutput out = runQuery( request, connection, queryString, 0, pageSize, true, true, false);
				    			List<CMItem> itemList = out.items;
				    			for(CMItem item : itemList)
				    			{
									String id = item.getPidString();
									String itemId = item.getItemIdString();
									String description = (String)item.getAttrValue("clbDescription");
									String type = (String)item.getAttrValue("clbETType"); 
									String targetClassId = (String)item.getAttrValue("clbETClassId");
									String name = item.getName();
				    				etMediator.addEntryTemplate(id, itemId, name, description, type, targetClassId);
									entryTemplateCount ++;
				    			}
					    		etMediator.addMessage("entryTemplates.search.successful", Integer.valueOf(entryTemplateCount));
							}
						}
						else
						{
							etMediator.addError("error.parm.null", "repositoryId");
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure becomes a general error on the mediator. The response is still
				// written below, because the write sits outside the try.
				logFDC(request, response, null, "executeAction");
				Logger.logError(this, "executeAction", request, e);
				// exception occurred while performing search - set mediator error messages
				getMediator(request).addError("error.exception.general", e.getMessage());
			}
	
			writeJSONMediator(request, response);
		}
		Logger.logExit(this, "executeAction", request);
	}

	protected String buildEntryTemplateIdQueryString(HttpServletRequest request, String [] templateIds)
	{
		StringBuffer queryString = new StringBuffer();
		queryString.append("/");
		queryString.append("ICMEntryTemplate");

		queryString.append("[");
		queryString.append("@ITEMID in (");
		for( int i=0; i< templateIds.length; i++ )
		{
			if(i>0)
				queryString.append( ", " );
			
			queryString.append( "\"" + quoteLiteral(templateIds[i]) + "\"" );
		}
		queryString.append(")");
		queryString.append("]");
		
		return queryString.toString();
	}
	
	/**
	 * Builds the EntryTemplates query string
	 * @param request Servlet request
	 * @param mimeTypes comma separated entry template types
	 * @param orderBy order by
	 * @param orderAscending ascending order
	 * @return Query string
	 */
	protected String buildGetEntryTemplatesQueryString (HttpServletRequest request,
											           String mimeTypes, 
											           String orderBy, 
											           boolean orderAscending)
	{		
		// orderBy is concatenated into the query without quoting, so anything other than an
		// attribute-like name falls back to ICM$NAME.
		if (!isAttributeName(orderBy))
		{
			orderBy = "ICM$NAME";
		}
		StringBuffer queryString = new StringBuffer(
            "/" + "ICMEntryTemplate" + " " + 
                     getEntryTemplateXPathAttributes( mimeTypes ));

            queryString.append( " SORTBY (@" + orderBy +
                                 (orderAscending ? " ASCENDING" : " DESCENDING") + ")" );
        
		Logger.logDebug(this, "buildGetEntryTemplatesQueryString", request, "Query string: " + queryString.toString() );
		return queryString.toString();
	}

	/**
	 * Builds the XPath predicate that filters entry templates by type
	 * @param mimeTypes comma separated entry template types
	 * @return Query predicate
	 */
	protected String getEntryTemplateXPathAttributes (String mimeTypes)
    {
		StringBuilder xpath = new StringBuilder();
		
		// Can specify multiple types in an xpath query
		String[] types = mimeTypes.split(",");
		if (types.length > 0)
		{
	    	xpath.append("[");
	    	for (int i = 0; i < types.length; i++)
	    	{
	    		if (i > 0) xpath.append(" OR ");
		    	xpath.append("(@clbETType=\"").append(quoteLiteral(types[i].trim())).append("\")");
	    	}
	    	xpath.append("]");
		}
		
		return xpath.toString();
    }

	/**
	 * Double quotes are doubled so a value stays inside its quoted literal, so ab"c becomes ab""c.
	 * A null value returns null.
	 */
	private static String quoteLiteral(String value)
	{
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Only letters, digits, '_' and '$' are accepted. "ICM$NAME" passes, while "name desc" and an
	 * empty or null name fail.
	 */
	private static boolean isAttributeName(String name)
	{
		if (name == null || name.isEmpty())
			return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$')
				return false;
		}
		return true;
	}

	/**
	 * Validates that the basic request required to perform this action is
	 * present.
	 * 
	 * @param request Servlet request
	 * 
	 * @return <code>true</code> if the request is valid; <code>false</code> if
	 *         not.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";
		String repositoryId = request.getParameter("repositoryId");
		
		String resultsType = getResultsType(request);
		BaseMediator mediator = null;
		// The mediator type follows resultsType and is stored on the request as "mediator" before
		// the repositoryId check, so the error is attached to the mediator that matches the
		// results type.
		if (resultsType != null && resultsType.equalsIgnoreCase("resultSet"))
		{
			mediator = createSearchResultMediator(request);
		}
		else
		{
			mediator = createEntryTemplatesMediator(request);
		}

		// Validate that the repository ID was passed in.
		if( (repositoryId==null) || (repositoryId.trim().length() < 1) )
		{
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
			
		// It is assumed that if there are any previous messages that are errors
        // then we need to return <code>false</code>; otherwise return <code>true</code>.
		return !getRequestHasErrors(request);	
	}
	
	/**
	 * A case-insensitive match of "resultSet" is normalised to that exact spelling. A missing or
	 * other value gives "entryTemplates".
	 */
	private String getResultsType(HttpServletRequest request)
	{
		final String SEARCH_RESULT = "resultSet";
		String resultsType = request.getParameter("resultsType");
		if(resultsType != null && !resultsType.isEmpty() && resultsType.equalsIgnoreCase(SEARCH_RESULT))
		{
			resultsType = SEARCH_RESULT;
		}
		else
		{
			resultsType = "entryTemplates";
		}
		return resultsType;
	}
	
	/**
	 * Gera a SearchResultMediator que vai gerenciar as informacoes a serem mostradas
	 */	
	protected BaseMediator createSearchResultMediator(HttpServletRequest request)
	{
		// create mediator
		MessageResources resources = getResources(request);		
		CMConnection con = getConnection(request);
		CMSearchResultsMediator msr = new CMSearchResultsMediator(request, resources, request.getLocale());
		msr.setConnection(con);
		msr.setDateFormats(this.wcDateFormats);
		msr.setAllItemtypesView( true );
		request.setAttribute("mediator", msr);
		return msr;
	}
	
	/**
	 * Gera a EntryTemplatesMediator que vai gerenciar as informacoes a serem mostradas
	 */	
	protected BaseMediator createEntryTemplatesMediator(HttpServletRequest request)
	{
		// Just create mediator instance, do not initialize it with underlying data
		MessageResources resources = getResources(request);	
		CMEntryTemplatesMediator mediator = new CMEntryTemplatesMediator(request, resources, request.getLocale());
		
		request.setAttribute("mediator", mediator);
		return mediator;
	}
	
	/**
	 * Adds log entries if FDC debugging is enabled.
	 * 
	 * @param request Servlet request
	 * @param response Servlet response
	 * @param param action parameter
	 * @param methodName calling method name
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		String repositoryId = request.getParameter("repositoryId");
		String filterTypes = request.getParameter("filter_type");
		String paging = request.getParameter("paging");
		String orderBy = request.getParameter("order_by");
		String descendingOrder = request.getParameter("order_descending");
		String criterias = request.getParameter("criterias");
		String resultsType = getResultsType(request);
				
		Logger.logDebug(this, methodName, request, "Request Parameter: repository = "	  + 	repositoryId);
		Logger.logDebug(this, methodName, request, "Request Parameter: filter type = "	  + 	filterTypes);
		Logger.logDebug(this, methodName, request, "Request Parameter: paging = "	  	  + 	paging );
		Logger.logDebug(this, methodName, request, "order_by = "				  	  +     orderBy);
		Logger.logDebug(this, methodName, request, "descending_order = "			  +     descendingOrder);
		Logger.logDebug(this, methodName, request, "Criteria = "				  +     criterias);
		Logger.logDebug(this, methodName, request, "Results type = "			  +     resultsType);		
	}
}
