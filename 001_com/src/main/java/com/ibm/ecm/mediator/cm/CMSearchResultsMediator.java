package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKComponentTypeAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts.util.MessageResources;

/**
 * Class used to build JSON data for CM search results
 *
 */
public class CMSearchResultsMediator extends ResultSetMediator {
	
	private static final long serialVersionUID = 7843918520454280230L;

	public static final int SORT_NATURAL = 0;
	public static final int SORT_AFTER_QUERY_BY_PROPERTY = 1;
	public static final int SORT_BY_LAST_MODIFIED = 2;
	
	public static final String TRUE = "1";
	
	protected int searchSortType = SORT_NATURAL;
	protected boolean sortAscending = true;
	protected boolean foldersFirst = true;
	
	protected boolean workflowMode = false;
	protected boolean myCheckoutsMode = false;
	private int attributeCount = 0;
	private dkCollection childComponents;
	private dkCollection referenceAttributes = null;
	private String processAttrConstants[];
	private dkCollection workItems;
	private String worklistName;
	private Hashtable<String, String> processAttrs;
	public HashMap folderWorkItems; 
	protected HashMap updatedDocIds;
    private boolean listEntryTemplates = false;
    /** The attributes of the child components by "<component>@$<attribute>". */
    private HashMap childComponentsAttributesInfoMap;
    private boolean exportCM8ChildComponents = false;
    /** Whether each content element (part) of an item is listed on its own row. */
    private boolean listContentElements = false;

	// workflow privileges
	protected boolean privContinueWF;
	protected boolean privEditWF;
	protected boolean privRemoveWF;
	protected boolean privSuspendWF;
	protected boolean privResumeWF;
	protected boolean privViewWFVariables;
	protected boolean privViewWF;
	protected boolean privRefreshWorkflow;
	
	private JSONObject sortJsonObject = new JSONObject();
	
	private HashMap uniqueDates = new HashMap();
	// document type selected in search/browse form
	protected DKComponentTypeDefICM itemType;
	
	// CM connection
	protected CMConnection connection;
	
	// search results from search or browse
	protected CMSearchResults searchResults;

    // flag used to determine if version control was enabled for search
	private boolean showVersions = false;

    // flag used to determine if folder versions are shown
	private boolean showFolderVersions = false;

    // zero based count of current version in search results
	private Integer currentVersionHit = null;
	
	// all item type search (all entry templates or all facets)
	private boolean allItemtypesView;
	
	// result attributes after merging attributes of all entities
	private dkCollection resultAttributes;
	
	// columns keyed by field name
	private Map<String, ColumnDefinition> columnMap;

	public int sortIndex = -1;
	public int sortDirection = 1;
	
	// the following are used to keep track of the attribute values for each column size
	private Hashtable<String, Integer> columnSizes = new Hashtable<String, Integer>();
	
	// search message
	public String searchMessage;
	
	// Date formats to be used for the search results
	public WCDateFormat wcDateFormats;
	
	// entry templates or facets to use for search
	public Collection<DKComponentTypeDefICM> entities;
	
	// object id (pid) of parent document
    public String parentDocID;
    
    private boolean maxResultsReached;
    
    // allow sorting of custom properties in search results
	private boolean allowNonSystemAttributeSorting = true;

	public Hashtable attrNameValuePairs = null;

	dkDatastoreExt dsExt = null;
	
	private String[] filterArray = null;
	
	// The number of columns and their names
	protected String [] displayColumns = null;
	protected String [] displayColumnWidths = null; 
	// The names of magazine view columns
	protected String[] magazineDisplayColumns = null;

    private String nameProperty = null;
    
	private dkCollection attrColl; // Collection of attribute used in search
	
	private String nameColumnWidth = "25em";
	private String classColumnWidth = "25em";
	
	// default sort property
	private String sortByProperty = null;

	// property to sort on after the query
    protected String sortAfterQueryProperty = null;

	// Local variable to hold the json representation of the item ACL or null if ACL view is not enabled
    protected JSONObject aclJSON = null;
    
	// name of the Workspace Name property for documents
	private String docNameProperty = null;
    
	// name of the Workspace Name property for folders
	private String folderNameProperty = null;
	private Collator nlsCollator;
	private boolean honorNameProperty;
	

    /**
     * Constructor
     * @param request HTTP Servlet Request object
     * @param messageResources Message Resources for the current locale
     * @param locale Current locale
     */
	public CMSearchResultsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
		// The collator is fixed at construction for the request locale and is used only by
		// sortSearchResultsByProperty.
		nlsCollator = Collator.getInstance(locale); // Get collator for local language
	}
	
	public Hashtable getAttrNameValuePairs() {
		return attrNameValuePairs;
	}

	public void setAttrNameValuePairs(Hashtable attrNameValuePairs) {
		this.attrNameValuePairs = attrNameValuePairs;
	}

	public void setSortType(int searchSortType, boolean sortAscending, String property, boolean foldersFirst) {
		this.searchSortType = searchSortType;
		this.sortAscending = sortAscending;
		this.foldersFirst = foldersFirst;

	    // The property is stored only for post-query sorting. Any other sort type leaves a
	    // previously stored sortAfterQueryProperty unchanged.
	    if (this.searchSortType == SORT_AFTER_QUERY_BY_PROPERTY) {
	     	this.sortAfterQueryProperty = property;
	    }
	}
	
	/**
	 * Sets the all entry templates view flag
	 * @param allItemtypesView
	 */
	public void setAllItemtypesView(boolean allItemtypesView) {
		this.allItemtypesView = allItemtypesView;
	}
	
	/**
	 * Gets the search results
	 * @return CMSearchResults object
	 */
	public CMSearchResults getSearchResults() {
		return searchResults;
	}
	
	/**
	 * Sets the search results
	 * @param searchResults
	 */
	public void setSearchResults(CMSearchResults searchResults) {
		this.searchResults = searchResults;
	}
	
	/**
	 * Gets the search message
	 * @return
	 */
	public String getSearchMessage() {
		return searchMessage;
	}
	
	/**
	 * Sets the search message
	 * @param value
	 */
	public void setSearchMessage(String value) {
		searchMessage = value;
	}
	
	public void setNameColumnWidth(String width) {
		nameColumnWidth = width;
	}
	
	public void setClassColumnWidth(String width) {
		classColumnWidth = width;
	}
	
	/**
	 * Sets the JSON for the ACL associated with the search results or null if ACL view is not enabled
	 * @param aclJSON
	 */
	public void setACLJson(JSONObject aclJSON) {
		this.aclJSON = aclJSON;
	}
	/**
	 * Writes entry templates or facet list to JSONObject
	 * @param jsonObject
	 * @param category
	 * @throws IOException
	 */
	protected void toJSONFromVectorForEntities(JSONObject jsonObject, String category) throws IOException {
		final String methodName = "toJSONFromVectorForEntities";
		Logger.logEntry(this, methodName, request);

		JSONObject tempObject;
		String entityDescription = null;

		// Null entities inside the collection are skipped. The description fills both the label
		// and the description of each template entry.
		if (entities != null && jsonObject != null) {
			Logger.logDebug(this, methodName, request, "entities.size(): " + entities.size());
			Iterator<DKComponentTypeDefICM> it = entities.iterator();
			DKComponentTypeDefICM entity;
			while (it.hasNext()) {
				entity = it.next();
				
				if (entity != null) {
					entityDescription = entity.getDescription();

					tempObject = new JSONObject();
					tempObject.put("template_name", entity.getName());
					tempObject.put("template_label", entityDescription);
					tempObject.put("template_desc", entityDescription);
					JSONUtils.accumulate(jsonObject, category, tempObject);
				}
			}
		}
		Logger.logExit(this, methodName, request);
	}
		/**
		 * Generates a JSONObject containing the grid data
		 * @return  JSON object
		 */
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);

		JSONObject jsonObject = new JSONObject();
		String entityDescription = null;
		DKDatastoreICM dsICM = connection.getDatastore();
		
		// The whole JSON build holds the monitor of the shared datastore object, so other threads
		// locking the same datastore wait until this object is finished, including its catch
		// block.
		synchronized (dsICM) {
			jsonObject = super.toJSONObject();
			
			try {
				if (workflowMode) {
					jsonObject.put("worklist_name", getWorklistName());	
					jsonObject.put("grid_type", "workflow");
				} else {
					jsonObject.put("grid_type", "search");
				}
				if (getItemType() != null) {
					entityDescription = getItemType().getDescription();
					jsonObject.put("template_label", entityDescription);	
					jsonObject.put("template_name", getItemType().getName());
				}
								
				// This must run before num_results is written below, which depends on
				// attributeCount.
				setAttributeCount();
				toJSONFromVectorForEntities(jsonObject, "templates");
				if (getParentDocID() != null) {
					jsonObject.put("docid", getParentDocID());
				}
				
				int iNumResults = 0;				
				if (getSearchResults() != null) {
					iNumResults = getSearchResults().getCount();
					Logger.logDebug(this, methodName, request, "result count: " + iNumResults);
					// sortJsonObject holds whatever buildTableColumns has put into it on this
					// object by the time this line runs.
					jsonObject.put("sortformats", sortJsonObject);
					
					// A result set with no attribute of a supported type reports 0 results, even
					// when hits exist.
					if (attributeCount > 0) {
						JSONUtils.put(jsonObject, "num_results", iNumResults);
					} else {
						JSONUtils.put(jsonObject, "num_results", 0);
					}
					JSONUtils.put(jsonObject, "sortIndex", getSortIndex());
					JSONUtils.put(jsonObject, "sortDirection", getSortDirection());
					if(connection != null) {
					 jsonObject.put("repositoryRecordType", connection.getDataStoreRecordType());
					}
					JSONObject tempObject = new JSONObject();
					tempObject.putAll(uniqueDates);
					jsonObject.put("dates", tempObject);
				}
				
				if( maxResultsReached ) {
					jsonObject.put("maxResultsReached", true);
				}
				
				if( aclJSON != null ) {
					jsonObject.put("modifyPermissions", aclJSON.get("modifyPermissions") );
					jsonObject.put("acl", aclJSON.get("acl") );
				}
				
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
				addError("error.exception.general", e.getMessage());
			}
		}
		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());
		Logger.logExit(this, methodName, request);
		
		return jsonObject;
	}
	
	/**
	 * Increase column size for attribute if size is larger than current value
	 * @param index Result attribute index
	 * @param size Size of field
	 */
	private void putColumnSize(String index, int size) {
		Integer tempValue = columnSizes.get(index);
		int value;
		// Only the largest size seen per field is kept. With 12 stored, putting 8 leaves 12, and
		// putting 20 stores 20.
		if (tempValue != null) { 
			value = tempValue.intValue();
			if (value < size ) {
				columnSizes.put(index, new Integer(size));
			}
		} else {
			columnSizes.put(index, new Integer(size));
		}

	}
	
	/**
	 * Populates the mediator from a JSONObject
	 * @param jsonObject Data passed from JavaScript
	 */
	public void fromJSONObject(JSONObject jsonObject) {
		super.fromJSONObject(jsonObject);
	}

	/**
	 * Sets the Name column
	 * @param itemAttributes
	 * @param propTypes
	 * @param itemProperties
	 * @param cmItem
	 * @param nameProp
	 * @param name
	 * @param nameType
	 */
	private void setNameInfo(JSONObject itemAttributes, JSONObject propTypes, Hashtable itemProperties, CMItem cmItem, 
			String nameProp, String name, String nameType) {
		final String methodName = "setNameInfo";

		try {
		
			// A caller-supplied name keeps its caller-supplied nameType. Only a null name falls
			// back to the item's own name and type, and then to an empty xs:string.
			if (name == null) {
			
				// name not set - get name from DDO
				
				name = cmItem.getName();
				short cmNameType = cmItem.getNameType();
				nameType = CMUtil.getCriteriaType(cmNameType);
				if (name == null) {
				
					name = "";
					nameType = "xs:string";   // Default name value
				}
			}
					
			// localize the root folder name
			if(name.equals("ICMROOTFOLDER") ) {
					name = messageResources.getMessage(getLocale(), "folder.root.name");
			}
			// localize the system default folder name
			else if(name.equals("ICMSYSDEFAULTFOLDER")) {
					name = messageResources.getMessage(getLocale(), "folder.sysdefault.name");				
			}
			
			itemAttributes.put("{NAME}", name);
			if (nameType != null) {
				propTypes.put("{NAME}", nameType);
			}
							
			// Add the name column to list of columns
			itemProperties.put("name", name);
			
		} catch ( Exception e) {
			Logger.logError(this, methodName, request, e);
		}
		
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Overrides ResultSetMediator.buildTableRows(). Builds the rows for search results
	 * @return
	 * @throws Exception
	 */
	protected JSONArray buildTableRows() throws Exception {
		final String methodName = "buildTableRows";
		Logger.logEntry(this, methodName, request);

		JSONArray jsonRows = new JSONArray();

		// A null result set, or one with no hits, returns an empty array without touching the
		// datastore.
		if (getSearchResults() == null || getSearchResults().getCount() <= 0){
			Logger.logExit(this, methodName, request);
			return jsonRows;
		} 

		CMItem[] tempHitList = getSearchResults().getItems();

		CMHitMediator hitMediator = new CMHitMediator(request, messageResources, locale);
		hitMediator.setDesktopConfig(this.getDesktopConfig());
		DKDatastoreICM dsICM = connection.getDatastore();
		DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)dsICM.datastoreDef();
		dkCollection attrColl = getResultAttributes();
		
		//Add name if result attribute is empty
		if (attrColl.cardinality() == 0) {
			DKAttrDefICM attr = (DKAttrDefICM)dsDefICM.retrieveAttr("ICM$NAME");
			attrColl.addElement(attr);
		}
		
		// attributes the hit mediator has to provide
		HashSet<String> requiredAttributes;
		
		// setRequiredAttributes is only called when displayColumns is set. Otherwise the hit
		// mediator keeps its own default.
		if(displayColumns != null) {
			requiredAttributes = new HashSet<String>();
			for( String displayColumn : displayColumns) {
				requiredAttributes.add(displayColumn);
			}			
			if (magazineDisplayColumns != null) {
				for (String magazineDisplayColumn : magazineDisplayColumns) {
					if (!requiredAttributes.contains(magazineDisplayColumn)) {
						requiredAttributes.add(magazineDisplayColumn);
					}
				}
			}				

			// In workflow mode the process attribute names are required as well, so the hit
			// mediator provides the data for the process columns built in buildTableColumns.
			if (workflowMode) {
				String[] attributeNames = getProcessAttrNames();
				for (String attributeName : attributeNames) {
					requiredAttributes.add(attributeName);
				}
			}
			hitMediator.setRequiredAttributes(requiredAttributes);
		}
		DKSequentialCollection ddoColl = new DKSequentialCollection();
		for (int iHitCounter =  0; iHitCounter < tempHitList.length; iHitCounter++) {
			ddoColl.addElement(tempHitList[iHitCounter].getDDO());
		}
		// Privileges for all hits are fetched in one datastore call and then looked up per hit by
		// the same DDO instance placed in ddoColl.
		HashMap<DKDDO, DKCommonPrivilege> privilegeMap = ((DKDatastoreExtICM) dsICM.getExtension("DATASTORE_EXTENSION")).getCommonItemPrivilege(ddoColl);
		// Get the favorites Id map
		Map<String, FavoriteConfig> favoritesIdMap = null;
		String userConfigId = Util.getUserConfigId(request);
		if (userConfigId != null){			
			UserConfig userConfig = GlobalConfigHelper.getConfigInterface(request).getUserConfig("navigator", userConfigId);
			favoritesIdMap = userConfig.getFavoritesIdMap();
		}
		for (int iHitCounter =  0; iHitCounter < tempHitList.length; iHitCounter++) {

			CMItem tempHit = tempHitList[iHitCounter];
			tempHit.setDateFormats(getDateFormats());

			// Set the hit mediators for each hit in the vector
			boolean isOlderVersion = isShowVersions() && (getCurrentVersionHit()==null || getCurrentVersionHit().intValue() == -1 || getCurrentVersionHit().intValue() != iHitCounter);
			hitMediator.setHit(tempHit, workflowMode, isOlderVersion, true);
			hitMediator.setDKCommonPrivilege(privilegeMap.get(tempHit.getDDO()));
			if (favoritesIdMap != null && !favoritesIdMap.isEmpty() && favoritesIdMap.containsKey(hitMediator.getItemId())){
				hitMediator.setFavorite(true);
			}
			JSONObject jsonHit = hitMediator.toJSONObject();
			String itemTypeName = tempHit.getEntityName();
			
			CMEntity itemTypeHelper = connection.getEntity(itemTypeName);
	
			// Set privileges
			setPrivileges(privilegeMap.get(tempHit.getDDO()));
			boolean isCheckedOut = tempHit.isCheckedOut();
			String checkedOutBy = tempHit.getCheckedOutUserid();

            // When showing versions, only allow the continue workflow action when the top hit is selected
			if (isShowVersions() && (getCurrentVersionHit()== null || getCurrentVersionHit().intValue() == -1 || getCurrentVersionHit().intValue() != iHitCounter)) {
                privContinueWF = false;
            }
			// Privileges apply to the connected user
			if( workflowMode  ) {
			
				boolean isSuspended = tempHit.getWorkPackage().getSuspendState() == 1;
				jsonHit.put("privContinueWF", privContinueWF );
				jsonHit.put("privEditWF", privEditWF );
				jsonHit.put("privRemoveWF", privRemoveWF );
				jsonHit.put("privSuspendWF", privSuspendWF );
				jsonHit.put("privResumeWF", privResumeWF );
				jsonHit.put("privViewWFVariables", privViewWFVariables );
				jsonHit.put("privViewWF", privViewWF );
				jsonHit.put("privRefreshInbasket", privRefreshWorkflow );
				jsonHit.put("workItemId", tempHit.getWorkPackage().getPidString());
				jsonHit.put("isSuspended", isSuspended);
				jsonHit.put("docid", tempHit.getPidString());
			}

			String namePropValue = null;
			
			// namePropValue is always null here, so the name always comes from the item. It must
			// be non-null, or the equals check below throws.
			if (namePropValue == null) {
				namePropValue = tempHit.getName();
			}

			// used to check for root folder on client
			boolean rootFolder = false;
			if(namePropValue.equals("ICMROOTFOLDER") ) {
				rootFolder = true;
			} 
			jsonHit.put("rootfolder", rootFolder);
			
			// Attach any notes
			jsonHit.put("hasNote", false);
			jsonHit.put("locked", isCheckedOut);
			jsonHit.put("lockedUser", checkedOutBy);

			jsonHit.put("hasHold", tempHit.hasHold());
			
			// set the original docid for the case in which the id has been updated
			if (tempHit.getPidString() != null && updatedDocIds != null) {
				Object origDocIdObject = updatedDocIds.get(tempHit.getPidString());
				if (origDocIdObject != null) {
					jsonHit.put("origdocid", origDocIdObject.toString());
				}
			}
			
			jsonHit.put("template", tempHit.getEntityName());
			jsonHit.put("isVersionControlByApp", tempHit.getVersionControlByApp());
			jsonHit.put("isFirstPartVersionControlByApp", tempHit.getFirstPartVersionControlByApp());
			jsonHit.put("hasBookmarks", tempHit.hasBookmarks());
			
			String mimeType = hitMediator.getMimeType();	
			jsonHit.put("mimetype", mimeType);
			// only items with a real mime type have a content size
			if (mimeType.contains("/")) { 
					jsonHit.put("contentSize", hitMediator.getContentSize());				
			}
			
			jsonHit.put("versionControl", (tempHit.getVersionControl() != 0) ? true : false );
			if( aclJSON != null ) {
				jsonHit.put("modifyPermissions", aclJSON.get("modifyPermissions") );
			}
			
			// Check if item is a record.
			String declarePropertyValue = null;
			DKDDO ddo = tempHit.getDDO();
			// propertyId returns 0 when the DDO has no such property. In that case the item is
			// reported as not declared.
			short dataId = ddo.propertyId("SYSROOTATTRS.ICMMANAGEDRECORD");
			if (dataId != 0) {
			    declarePropertyValue = ddo.getPropertyByName("SYSROOTATTRS.ICMMANAGEDRECORD").toString();
			} 
			
			// set the record flag
			boolean isDeclaredAsRecord = (declarePropertyValue != null && declarePropertyValue.equals(TRUE));
			jsonHit.put("declaredAsRecord", isDeclaredAsRecord);
			
			if (getParentDocID() != null) {
				jsonHit.put("parentDocid", getParentDocID());
			}
			jsonHit.put("isHierarchicalItemType", itemTypeHelper.getIsHierarchical());
		
			if (getCurrentVersionHit() != null) {
				// True only for the hit whose index equals currentVersionHit. A value of -1 makes
				// every hit false.
				jsonHit.put("currentVersion", (getCurrentVersionHit().intValue() != -1 && getCurrentVersionHit().intValue() == iHitCounter) );
			}
			
			if (hitMediator.hit != null) {
				jsonHit.put("aclName", hitMediator.hit.getAclName());
			}
			if(hitMediator.isItemTypeLevelACL()){
				jsonHit.put("isItemTypeLevelACL", true);
			}
			
			if(hitMediator.isDocOwner()){
				jsonHit.put("accessMask", "998903");
			} else {
				jsonHit.put("accessMask", "131201");
			}
			
			jsonRows.add(jsonHit);
		
		}

		// The post-query sort is applied to the finished rows, after all per-hit flags have been
		// written.
		if (searchSortType == SORT_AFTER_QUERY_BY_PROPERTY) {
			sortSearchResultsByProperty(jsonRows, sortAfterQueryProperty, sortAscending, foldersFirst);
		}

		Logger.logExit(this, methodName, request);

		return jsonRows;
	}
	
	/**
	 * Sorts the search results from a provided property
	 * @param jsonRows Search results
	 * @param property Property to sort on
	 * @param ascending True if ascending clicked
	 * @param foldersFirst TRUE if grouping folders at the top
	 */
	public void sortSearchResultsByProperty( JSONArray jsonRows, final String property, final boolean ascending, final boolean foldersFirst) {
		
		// The comparator works on the finished JSON rows, not on the datastore items, so it can
		// only use keys written by the hit mediator and by the loop above.
		Collections.sort(jsonRows, new Comparator<JSONObject>() {            	
			public int compare(JSONObject item1, JSONObject item2) { 
				// Folder grouping also follows the direction: with ascending false, folders sort
				// after documents. With foldersFirst set, every row must carry a "mimetype"
				// string, or equals throws.
				if( foldersFirst ) {
					String type1 = (String)item1.get("mimetype");
					String type2 = (String)item2.get("mimetype");
					
					if( type1.equals("folder") &&  !type2.equals("folder") ) {
						return ascending ? -1 : 1;
					} else if( !type1.equals("folder") && type2.equals("folder") ) {
						return ascending ? 1 : -1;
					}
				}
				
				String value1, value2;
				
				// Both "name" and "{NAME}" read the row's top-level "name" key, not the attributes
				// object.
				if (property.equals("name")) {
					value1 = (String) item1.get("name");
					value2 = (String) item2.get("name");
				} else if (property.equals("{NAME}")) {
					value1 = (String) item1.get("name");
					value2 = (String) item2.get("name");
				} else {
					JSONObject item1Attributes = (JSONObject) item1.get("attributes");
					JSONObject item2Attributes = (JSONObject) item2.get("attributes");
					Object ob = item1Attributes.get(property);
					// For a multi-valued attribute only the first value takes part in the sort. An
					// empty JSONArray throws here.
					if(  ob instanceof JSONArray ) {
						value1 = (String)((JSONArray)ob).get(0);
					} else {
						value1 = (String)item1Attributes.get(property);
					}
					
					ob = item2Attributes.get(property);
					if(  ob instanceof JSONArray ) {
						value2 = (String)((JSONArray)ob).get(0);
					} else {
						value2 = (String)item2Attributes.get(property);
					}
				}
				
				// Null and empty strings count as not set. In ascending order set values come
				// first. In descending order unset values come first. Two unset values compare
				// equal, so the stable sort keeps their order.
				boolean value1Set = value1 != null && value1.length() > 0;
				boolean value2Set = value2 != null && value2.length() > 0;
				
				if (value1Set && value2Set) {
					if (ascending) {
						// The locale collator orders by language rules rather than by char codes,
						// so accented and mixed-case names sort the way users of that locale
						// expect.
						return CMSearchResultsMediator.this.nlsCollator.compare(value1, value2);
					} else {
						return CMSearchResultsMediator.this.nlsCollator.compare(value2, value1);
					}
				} else if (!value1Set && !value2Set) { // if both are empty
					return 0;
				} else if ((ascending && value1Set) || (!ascending && value2Set)) {
					// if only one property is not set, just return in its order
					return -1;
				} else {
					return 1;
				}
			}
		});
	}

	/**
	 * Gets the attributes that will appear in the results
	 * @return
	 */
	public dkCollection getResultAttributes() {
		final String methodName = "getResultAttributes";
		// The result is cached after the first call. Later changes to itemType or entities have no
		// effect until setResultAttributes resets it. If only entities is set and allItemtypesView
		// is false, this stays null.
		if (resultAttributes == null && (itemType != null || entities != null)) {
			try {
				if (allItemtypesView && entities != null) {

					// All entry templates select or facets, create vector of all unique attributes in non-nested search
					resultAttributes = new DKSequentialCollection();
					Iterator<DKComponentTypeDefICM> it = entities.iterator();
					while (it.hasNext()) {
						DKSequentialCollection tempAttributes = (DKSequentialCollection) it.next().listAllAttributes();
						dkIterator iterator = tempAttributes.createIterator();
						while (iterator.more()) {
							DKAttrDefICM attribute = (DKAttrDefICM) iterator.next();
							boolean found = false;
							
							// check to see if we have already added this attribute
							dkIterator itr = resultAttributes.createIterator();
							while (itr.more() && !found) {
								DKAttrDefICM attr = (DKAttrDefICM) itr.next();
								if (attribute.getQualifiedName().equals(attr.getQualifiedName())) {
									found = true;
								}
							}
							if (!found) {
								resultAttributes.addElement(attribute);
							}
						}
					}
				} else {
					if (itemType != null) {
						// normal entry template search
						resultAttributes = (DKSequentialCollection) itemType.listAllAttributes();
					}
				}				
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
			}
		}
		return resultAttributes;
	}
	
	/**
	 * Sets the attributes for the result set
	 * @param resultAttributes
	 */
	public void setResultAttributes(dkCollection resultAttributes) {
		this.resultAttributes = resultAttributes;
	}
	
	/**
	 * Counts the attributes of supported types
	 */
	protected void setAttributeCount() {
		final String methodName = "setAttributeCount";

		try {
			// The count is reset first, so a failure while iterating leaves a partial count. An
			// empty or null attribute collection yields 0.
			attributeCount = 0;

			if (allItemtypesView || itemType != null) {
				dkCollection attrColl = getResultAttributes();
				
				if (attrColl != null) {
					dkIterator iter = attrColl.createIterator();
					while (iter.more()) {
						DKAttrDefICM attr = (DKAttrDefICM) iter.next();
						// This type list must stay identical to the one in buildAttributeColumn.
						// Otherwise num_results and the columns actually built disagree.
						if (attr.getType() == 4 ||
								attr.getType() == 3 ||
								attr.getType() == 10 ||
								attr.getType() == 5 ||
								attr.getType() == 6 ||
								attr.getType() == 7 ||
								attr.getType() == 9 ||
								attr.getType() == 8 ||
								attr.getType() == 2 ||
								attr.getType() == 1) {
							attributeCount++;
						}
					}
				}
			}
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}
	}
	
	@Override
	protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure) {

		JSONArray columns = new JSONArray();
		JSONObject content;

		// Thumbnail
		JSONObject thumbnail = new JSONObject();
		thumbnail.put("field", "thumbnail");
		// empty header display name
		thumbnail.put("name", "");
		thumbnail.put("width", "60px");
		thumbnail.put("decorator", "MagazineViewDecorator.thumbnailDecorator");
		thumbnail.put("filterable", false);
		columns.add(thumbnail);

		// Main content of magazine item like a detail view
		content = new JSONObject();
		content.put("field", "content");
		// empty header display name
		content.put("name", "");
		content.put("decorator", "MagazineViewDecorator.contentCellDecorator");
		content.put("setCellValue", "MagazineViewDecorator.contentCellValue");
		content.put("allowEventBubble", true);
		content.put("widgetsInCell", true);
		content.put("filterable", false);
		columns.add(content);

		if (magazineDisplayColumns != null && magazineDisplayColumns.length > 0) {
			JSONArray fieldList = new JSONArray();
			
			for (String fieldId : magazineDisplayColumns) {
				JSONObject theObj = new JSONObject();
				theObj.put("field", fieldId);
				
				// When entry templates are listed, {NAME} is left out of the magazine fields.
				// {CLASS} is always included.
				if (fieldId.equals("{NAME}") && !getListEntryTemplates()) {
					fieldList.add(theObj);
				} else if (fieldId.equals("{CLASS}")) {
					fieldList.add(theObj);
				} else if (columnMap != null) {
					ColumnDefinition colDefinition = columnMap.get(fieldId);
				if (colDefinition != null) {
					String name = (String) colDefinition.definition.get("name");
					String referenceAttribute = (String) colDefinition.definition.get("referenceAttribute");
					String childComponent = (String) colDefinition.definition.get("childComponent");

					theObj.put("displayName", name);

					// Child component takes precedence over reference attribute when both flags
					// are set.
					if (childComponent != null && childComponent.equals("true")) {
						theObj.put("decorator", "MagazineViewDecorator.childComponentDecorator");
					} else if (referenceAttribute != null && referenceAttribute.equals("true")) {
						theObj.put("decorator", "MagazineViewDecorator.referenceAttributeDecorator");
					}
						
							
					fieldList.add(theObj);

					} else {
						// system attribute, only added when a display name is found
						String displayName = getDisplayName(fieldId);
						if (displayName != null) {
							theObj.put("displayName", displayName);
							fieldList.add(theObj);
						}
					}
				}
			}
			content.put("fieldsToDisplay", fieldList);
		} else {
			JSONArray fieldList = buildDefaultMagazineColumns(detailsStructure, "modifiedBy", "modifiedTimestamp");
			content.put("fieldsToDisplay", fieldList);
		}
		
		// Each filterable field gets its own hidden zero-width column, so the grid can filter on
		// fields that are not visible.
		if (filterArray != null) {
			for (String fieldId : filterArray) {
				content = new JSONObject();
				content.put("field", fieldId);
				content.put("filterable", true);
				// Continued result sets turn autoComplete off on filter columns, as in
				// buildTableColumns.
				if (getContinuationData() != null) {
					content.put("autoComplete", false);
				}
				if (fieldId.equals("{NAME}")) {
					content.put("name", messageResources.getMessage(getLocale(), "name"));
				} else if (fieldId.equals("{CLASS}")) {
				//Do not have display names for Class field in Search Result Page
				} else {
					String displayName = getDisplayName(fieldId);
					if (displayName != null) {
						content.put("name", displayName);
					}
				}
				content.put("width", "0");
				content.put("style", "display: none;");
				columns.add(content);
			}
		}

		return columns;
	}

	/**
	 * @param fieldId
	 * @return the display name of the field or null if system attribute value not found
	 */
	private String getDisplayName(String fieldId) {

		// columnMap is null unless buildTableColumns has run with displayColumns set. In that
		// case only system attributes are looked up.
		ColumnDefinition colDefinition = columnMap != null ? columnMap.get(fieldId) : null;
		
		if( colDefinition != null ) {
			return (String) colDefinition.definition.get("name");
		} else {
			// system attribute
			try {
				// Unknown field names make valueOf throw. The exception is swallowed and the
				// method returns null. A configured custom label overrides the localized message.
				CMSearchConstants.SystemAttribute sa = CMSearchConstants.SystemAttribute.valueOf(fieldId);
				String displayLabel = MessageUtil.getMessage(getLocale(), sa.getMessageKey());
				String customLabel = BaseUtil.getCustomLabelValue(request, sa.getCustomLabelId());
				if(customLabel != null) {
					displayLabel = customLabel;
				}
				return displayLabel;
				
			} catch(Exception e) {
			}
		}		
		return null;
	}
	
	/**
	 * Gets the child component display name
	 * @param fieldId
	 * @return Child component display name
	 */
	private String getChildComponentDisplayName(String fieldId) {
		if (getChildComponents() != null) {
			dkIterator childCompIter = getChildComponents().createIterator();
			while (childCompIter.more()) {
				DKComponentTypeDefICM compType = null;
				try {
					// Elements that fail to convert are skipped rather than ending the search.
					compType = (DKComponentTypeDefICM)childCompIter.next();
				} catch (DKUsageError e) {
					// not the type we are looking for
				}
				if (compType != null && compType.getName().equals(fieldId)) {
					return compType.getDescription();
				}
			}
		}
		return null;
	}

	/**
	 * Checks if the attribute is a reference attribute
	 * @param fieldId
	 * @return Returns TRUE if the attribute is a reference attribute
	 */
	private boolean isReferenceAttribute(String fieldId) {
		if (getReferenceAttributes() != null) {
			dkIterator refIter = referenceAttributes.createIterator();
			if (refIter != null) {
				while (refIter.more()) {
					DKComponentTypeAttrGroupDefICM attrGroup = null;
					try {
						// An element that fails to convert is skipped, and matching continues with
						// the next group.
						attrGroup = (DKComponentTypeAttrGroupDefICM) refIter.next();
					} catch (DKUsageError e) {
						// not the type we are looking for
					}
					if (attrGroup != null && attrGroup.getName().equals(fieldId)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Overrides ResultSetMediator.buildTableColums(). Builds the column headers for all search results
	 * @return JSON object containing all column definitions
	 * @throws Exception
	 */
	protected JSONObject buildTableColumns() throws Exception {
		final String methodName = "buildTableColums";
		Logger.logEntry(this, methodName, request);

		JSONTableView view = new JSONTableView();
		JSONTableView.ColumnSet set = view.createColumnSet();
		
		Map status, mimetype;
			
		Logger.logDebug(this, methodName, request, "Starting to build columns from criteria");
		boolean isRecordsManagerEnabled = false;
		if( connection != null ) {
			isRecordsManagerEnabled = connection.isRecordsManagerEnabled();
		}
		
		// hide state icons column when showing folder versions
		if( !showFolderVersions ) {
			status = ColumnUtil.buildStateColumnProperty(request, "&nbsp;", "multiStateIcon",
					true, workflowMode, isRecordsManagerEnabled, false, false, messageResources.getMessage(getLocale(), "search.results.header.itemStateIcons"));
			set.addColumnProperty(status, true);
		}
		
		mimetype = ColumnUtil.buildColumnProperty("&nbsp;", "17px", "mimeTypeIcon",null, (getContinuationData() != null), null, messageResources.getMessage(getLocale(), "search.results.header.mimeTypeIcon"));
		set.addColumnProperty(mimetype, true);
		mimetype.put("sortableIfAll", true);
		
		if( getItemType() == null && getEntities() == null ) {
			// Search/browse for folders
			if( workflowMode || myCheckoutsMode ) {
				set.addColumnProperty(buildColumnPropertyForSearchCriteria(MessageUtil.getMessage(getLocale(), "name"), "{NAME}", "25em", true, false, false, false));
			}
		} else {
			try {
				dkIterator iter;
				// An explicitly set attrColl takes precedence over the merged result attributes.
				if (this.attrColl != null) {
					iter = this.attrColl.createIterator();
				} else {
					dkCollection attrColl = getResultAttributes();
					iter = attrColl.createIterator();
				}
				
				DKAttrDefICM attr = null;
				ColumnDefinition colDefinition = null;
				boolean isFilterable = false;
				boolean isContinuable = (getContinuationData() != null)? true:false;
				if (displayColumns != null && displayColumns.length > 0) {
					Map<String, ColumnDefinition> columnMap = new HashMap<String, ColumnDefinition>();
					
					boolean hasNameCol = ArrayUtils.contains(displayColumns, "{NAME}");
		
					while (iter.more()) {
						attr = (DKAttrDefICM) iter.next();
						// The name-property column is relabelled as "Name" only when name property
						// handling is off and the layout has no {NAME} column of its own.
						colDefinition = buildAttributeColumn(attr, !honorNameProperty && !hasNameCol);
						if (colDefinition != null) {
							columnMap.put(colDefinition.fieldName, colDefinition);
						}
					}
		
					if (getReferenceAttributes() != null) {
						dkIterator refIter = referenceAttributes.createIterator();
						if (refIter != null) {
							while (refIter.more()) {
								colDefinition = buildReferenceColumn(refIter);
								// Reference columns go into the map only. They appear in the grid
								// only if displayColumns names them.
								columnMap.put(colDefinition.fieldName, colDefinition);
							}
						}
					}
		
					// The same map object is stored before child components are added, so those
					// entries are also visible through the field for getDisplayName and the
					// magazine view.
					this.columnMap = columnMap;
		
					if (getChildComponents() != null) {
						dkIterator childCompIter = getChildComponents().createIterator();
						while (childCompIter.more()) {
							colDefinition = buildChildComponentColumn(childCompIter);
							columnMap.put(colDefinition.fieldName, colDefinition);
						}
					}
		
					// Columns follow displayColumns order. displayColumnWidths, when present, is
					// indexed in parallel and must be at least as long. An empty or null width
					// falls back to the default.
					for (int i = 0; i < displayColumns.length; i++) {
						
						if (displayColumns[i].equals("{NAME}")) {
							//Name Column
							String displayColumnWidth = (displayColumnWidths != null && displayColumnWidths[i] != null && !displayColumnWidths[i].isEmpty())? displayColumnWidths[i]:nameColumnWidth;
							// The name column is unsortable only for a continued result set
							// without a single item type.
							boolean noSort = getContinuationData() != null && getItemType() == null;
							Map map = buildColumnPropertyForSearchCriteria(MessageUtil.getMessage(getLocale(), "name"), 
									displayColumns[i], displayColumnWidth, noSort, false, false, false);
							isFilterable = isFilterable(displayColumns[i]);
							map.put("filterable", isFilterable);
							if (isFilterable && isContinuable) map.put("autoComplete", false);
							set.addColumnProperty(map);
						} else if (displayColumns[i].equals("{CLASS}")) {
							//Class Column
							String displayColumnWidth = (displayColumnWidths != null && displayColumnWidths[i] != null && !displayColumnWidths[i].isEmpty())? displayColumnWidths[i]:classColumnWidth;
							boolean noSort = true;
							Map map = buildColumnPropertyForSearchCriteria(displayColumns[i], 
									displayColumns[i], displayColumnWidth, noSort, false, false, false);
							isFilterable = isFilterable(displayColumns[i]);
							map.put("filterable", isFilterable);
							if (isFilterable && isContinuable) map.put("autoComplete", false);
							set.addColumnProperty(map);
						}
						else {
			
							colDefinition = columnMap.get(displayColumns[i]);
							if (colDefinition != null) {
								// For attribute columns a stored width is applied only when
								// listing entry templates. Otherwise the computed width stays.
								if(getListEntryTemplates() && displayColumnWidths != null && displayColumnWidths[i] != null) {// use latent width
								      colDefinition.definition.put("width", displayColumnWidths[i]);
								}
									
								isFilterable = isFilterable(displayColumns[i]);
								colDefinition.definition.put("filterable", isFilterable);
								if (isFilterable && isContinuable) colDefinition.definition.put("autoComplete", false);
								set.addColumnProperty(colDefinition.definition);
								if (colDefinition.sortType != null ) {
									sortJsonObject.put(colDefinition.fieldName, colDefinition.sortType);
								}	
							} else 	{
								// could be system criteria
								try {
									// System Attributes (e.g. classification column from entry template)
									CMSearchConstants.SystemAttribute sa = CMSearchConstants.SystemAttribute.valueOf(displayColumns[i]);
									String displayLabel = MessageUtil.getMessage(getLocale(), sa.getMessageKey());
									String customLabel = BaseUtil.getCustomLabelValue(request, sa.getCustomLabelId());
									if(customLabel != null) {
										displayLabel = customLabel;
									}
									
									String displayColumnWidth = (displayColumnWidths != null && displayColumnWidths[i] != null && !displayColumnWidths[i].isEmpty())? displayColumnWidths[i]:sa.getSize() +"em";
									
									Map map = buildColumnPropertyForSearchCriteria(displayLabel, 
											sa.toString(), displayColumnWidth, !sa.getOrderable(), false, false, sa.isNumeric());
									isFilterable = isFilterable(displayColumns[i]);
									map.put("filterable", isFilterable);
									if (isFilterable && isContinuable) map.put("autoComplete", false);
									map.put("format", sa.getFormat());
									set.addColumnProperty(map);
									sortJsonObject.put(sa.toString(), sa.getSortType());
								} catch (Exception e) {
									Logger.logDebug(this, methodName, request, "Not a valid VersionInfo enum.");
								}
							} 
						}
						if( sortByProperty != null && sortByProperty.equals(displayColumns[i])) {
							// The index is shifted by 3 for the columns placed before the display
							// columns.
							setSortIndex(i+3);  // offset for the leading columns
						}			
					}
					
					// for workflow only
					if (workflowMode) {
					    Logger.logDebug(this, methodName, request, "Starting to build columns from process attributes");
		
						String[] attributeNames = getProcessAttrNames();
						Hashtable<String, String> processAttrs = getProcessAttrs();
						
						for (String attributeName : attributeNames) {
							// A process attribute name with no entry in processAttrs gets a null
							// column header.
							String attributeDisplayName = processAttrs.get(attributeName);
							Logger.logDebug(this, methodName, request, 
								new StringBuffer("Processing attribute - ").append(attributeName).toString());
							String fieldQualifier = "STRING";
							// The width is a double, so the column width reads like "6.0em" for
							// priority, "14.0em" for the three date attributes and "8.0em"
							// otherwise.
							double columnWidth;
				
							if (attributeName.equals("process_priority")) {
								fieldQualifier = "NUMBER";
								columnWidth = 6;
							} else if (attributeName.equalsIgnoreCase("processResumeDate") || attributeName.equalsIgnoreCase("processLastMovedDate")
								|| attributeName.equalsIgnoreCase("processNotifyDate")){
									fieldQualifier = "TIMESTAMP";
									columnWidth = 14;
	
							} else {
								columnWidth = 8;
							}
		
							String columnName = attributeDisplayName;
							
							set.addColumnProperty(new String[][] { { "name",
									columnName}, { "width",columnWidth + "em"}, { "field", attributeName } });
							if (fieldQualifier.equalsIgnoreCase("NUMBER"))
								sortJsonObject.put(attributeName, "numberSort");
							else if (fieldQualifier.equalsIgnoreCase("TIMESTAMP"))
								sortJsonObject.put(attributeName, "timeSort");
							else
								sortJsonObject.put(attributeName, "stringSort");
						}
					}
				} else {
					// Use all attributes in entry template.
					
					// add version, modified by and modified date if version view is enabled
					if (isShowVersions()) {
						for (CMSearchConstants.SystemAttribute sa : Arrays.asList(CMSearchConstants.SystemAttribute.icn_sys_version, CMSearchConstants.SystemAttribute.modifiedBy, CMSearchConstants.SystemAttribute.modifiedTimestamp)) {
							String displayLabel = MessageUtil.getMessage(getLocale(), sa.getMessageKey());
							String customLabel = BaseUtil.getCustomLabelValue(request, sa.getCustomLabelId());
							if(customLabel != null) {
								displayLabel = customLabel;
							}
							set.addColumnProperty(buildColumnPropertyForSearchCriteria(displayLabel, sa.toString(), sa.getSize() + "em", false, false, false, sa.isNumeric()));
							sortJsonObject.put(sa.toString(), sa.getSortType());
						}
					}
			
					// add attributes in entry template
					colDefinition = null;
					while (iter.more()) {
						attr = (DKAttrDefICM) iter.next();
						colDefinition = buildAttributeColumn(attr, true);
						if (colDefinition != null) {
							set.addColumnProperty(colDefinition.definition);
							if (colDefinition.sortType != null ) {
								sortJsonObject.put(colDefinition.fieldName, colDefinition.sortType);
							}
						}
					}
					if (getReferenceAttributes() != null) {
						dkIterator refIter = referenceAttributes.createIterator();
						if (refIter != null) {
							while (refIter.more()) {
								colDefinition = buildReferenceColumn(refIter);
								set.addColumnProperty(colDefinition.definition);
							}
						}
					}
					if (getChildComponents() != null) {
						dkIterator childCompIter = getChildComponents().createIterator();
						while (childCompIter.more()) {
							colDefinition = buildChildComponentColumn(childCompIter);
							set.addColumnProperty(colDefinition.definition);
						}
					}
				}
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
			}
		}
		
		if (getDateFormats() != null ) {
			// Both formats must be SimpleDateFormat instances, or the cast throws, which this
			// method passes to its caller.
			sortJsonObject.put("dataFormat", ((SimpleDateFormat)getDateFormats().getTimeFormat()).toPattern());
			sortJsonObject.put("timeFormat", ((SimpleDateFormat)getDateFormats().getTimestampFormat()).toPattern());
		}
		
		Logger.logDebug(this, methodName, request, "Finished  building columns from criteria");
		Logger.logExit(this, methodName, request);
		
		return view.toJson();
	}
	
	/**
	 * Builds a table column from an attribute
	 * @param attr Attribute to build column from
	 * @param convertNameProperty TRUE if using name property for attribute instead of original attribute
	 * @return ColumnDefinition object
	 */
	private ColumnDefinition buildAttributeColumn(DKAttrDefICM attr,  boolean convertNameProperty) {
		final String methodName = "buildAttributeColumn";
		
		// attr is dereferenced here and in the type check below, so the later null test only
		// guards the criteria type lookup.
		Logger.logDebug(this, methodName, request, "Processing criteria - "+ attr.getName());
		ColumnDefinition column = null;
		
		String criteriaName = CMUtil.getDisplayName(attr, connection.getIncludeAttrGroupInAttrDisplayName());
		
		Logger.logDebug(this, methodName, request, "criteria name - " + criteriaName);
		String fieldQualifier = "xs:string"; // default to string if not found
		if( attr != null ) {
			fieldQualifier = CMUtil.getCriteriaType(attr);
		}
		// Only supported attribute types get a column
		if (attr.getType() == 4 ||
				attr.getType() == 3 ||
				attr.getType() == 10 ||
				attr.getType() == 5 ||
				attr.getType() == 6 ||
				attr.getType() == 7 ||
				attr.getType() == 9 ||
				attr.getType() == 8 ||
				attr.getType() == 2 ||
				attr.getType() == 1) {
			
			String fieldName = attr.getName();
			Map columnDefinition;
            
			//Localize criteriaName, if the fieldname is for specific resource.
			if(fieldName.equals("clbETType") ) {
				criteriaName = MessageUtil.getMessage(getLocale(),"entryTemplates.column.type");
			}
			Logger.logDebug(this, methodName, request, "criteria name of clbETType is changed to: " + criteriaName);

			if (convertNameProperty && nameProperty != null && nameProperty.equals(fieldName)) {
				criteriaName = MessageUtil.getMessage(getLocale(), "name");
				// The name-property column keeps its sortability and nameColumnWidth regardless of
				// allowNonSystemAttributeSorting.
				columnDefinition = buildColumnPropertyForSearchCriteria(criteriaName, fieldName, nameColumnWidth, false, false, false, false);
			} else {			
				boolean isDateTime = false;
			    isDateTime = (attr.getType() == 7 ||
						attr.getType() == 9 ||
						attr.getType() == 8);		
				
			    columnDefinition = buildColumnPropertyForSearchCriteria(criteriaName,
					fieldName, !allowNonSystemAttributeSorting, false, false, isDateTime, CMUtil.isNumericCriteriaType(attr));
			}
			
			String sortType = null;
					
			// String types are matched by prefix so that variants of xs:string also sort as
			// strings. Any other type gets no sort type and is left out of sortJsonObject.
			if (fieldQualifier.equalsIgnoreCase("xs:integer") || fieldQualifier.equalsIgnoreCase("xs:double") || fieldQualifier.equalsIgnoreCase("xs:decimal")) {
				sortType = "numberSort";
			} else if (fieldQualifier.equalsIgnoreCase("xs:date")) {
				sortType = "dateSort";
			} else if (fieldQualifier.equalsIgnoreCase("xs:time")) {
				sortType = "timeSort";
			} else if (fieldQualifier.equalsIgnoreCase("xs:timestamp")) {
				sortType = "timeSort";
			} else if (fieldQualifier.startsWith("xs:string")) {
				sortType = "stringSort";
			}
			column = new ColumnDefinition(fieldName, columnDefinition, sortType);
		}
		Logger.logExit(this, methodName, request);
		return column;
	}

	/**
	 * Builds a table column from a child component dkIterator
	 * @param childCompIter dkIterator for child components
	 * @return Column definition for a child component
	 * @throws DKUsageError
	 * @throws DKException
	 * @throws Exception
	 */
	private ColumnDefinition buildChildComponentColumn(dkIterator childCompIter) throws DKUsageError, DKException, Exception {
		final String methodName = "buildChildComponentColumn";		
		// This advances the caller's iterator by one element. Callers must call it only after
		// more() returns true.
		DKComponentTypeDefICM compType = (DKComponentTypeDefICM)childCompIter.next();
		
		Logger.logDebug(this, methodName, request, "     - " + compType.getName() + 
				":  " + compType.getDescription());
			
		DKSequentialCollection childCompAttrColl = (DKSequentialCollection) compType.listAllAttributes();
		String criteriaName = compType.getDescription();
		String fieldName = compType.getName();
		Logger.logDebug(this, methodName, request, "criteria name - " + criteriaName);
			
		// Child component columns are always unsortable and unfilterable and get the child
		// component decorator.
		Map columnDefinition = buildColumnPropertyForSearchCriteria(criteriaName, fieldName, true, false, true, false, false);
		
		ColumnDefinition column = new ColumnDefinition(fieldName, columnDefinition, null);
		Logger.logExit(this, methodName, request);
		return column;
	}

	/**
	 * Builds a table column from a reference attribute dkIterator
	 * @param refIter dkIterator for reference attributes
	 * @return Column definition for a reference attribute
	 * @throws DKUsageError
	 */
	private ColumnDefinition buildReferenceColumn(dkIterator refIter) throws DKUsageError {
		final String methodName = "buildReferenceColumn";
		
		DKComponentTypeAttrGroupDefICM attrGroup = (DKComponentTypeAttrGroupDefICM)refIter.next();

		Logger.logDebug(this, methodName, request, "attrName: " + attrGroup.getName());
		// Reference columns use the group name as both header and field, and are always
		// unsortable.
		Map columnDefinition = buildColumnPropertyForSearchCriteria(attrGroup.getName(),
			attrGroup.getName(), true, true, false, false, false);
		ColumnDefinition column = new ColumnDefinition(attrGroup.getName(), columnDefinition, null);
		Logger.logExit(this, methodName, request);
		return column;
	}
	
	private double getSize(String criteriaName, String fieldName) {
		double size = 7;
		// For example, the header "Status" (6 chars) gives 9.0. With no stored size the base is 7,
		// so the result is 9.0 times 0.6, which is 5.4. The floor of 5 applies only when both
		// values are below 5: a stored size of 2 with header "A" gives 5 times 0.6, which is 3.0.
		double paddedCriteriaNameLength = criteriaName.length() * 1.5;
		
		if (columnSizes.get(fieldName) != null) {
			size = columnSizes.get(fieldName).intValue();
		}
		if (Math.max(paddedCriteriaNameLength, size) < 5) {
			size = 5;
		}
		// scale down on the size slightly
		size = Math.max(paddedCriteriaNameLength, size) * 0.6;
		return size;
	}
	
	// Re-usable function to generate column property for search criteria
	private Map<String, Object> buildColumnPropertyForSearchCriteria(String criteriaName, String fieldName, boolean nosort, boolean referenceAttribute, boolean childComponent, boolean isDateTime, boolean isNumeric) {
		// -1 tells ColumnUtil that no value size has been recorded for this field.
		Integer columnSize = columnSizes.get(fieldName);
		String width =  ColumnUtil.getColumnWidth(criteriaName.length(), columnSize!=null?columnSize.intValue():-1, isDateTime, isNumeric);
		
		return buildColumnPropertyForSearchCriteria(criteriaName, fieldName, width, nosort, referenceAttribute, childComponent, isNumeric);
	}
	
	// Re-usable function to generate column property for search criteria
	private Map<String, Object> buildColumnPropertyForSearchCriteria(String criteriaName, String fieldName, String size, boolean nosort, boolean referenceAttribute, boolean childComponent, boolean isNumeric) {
		Map<String, Object> proptertyMap = new HashMap<String, Object>(); 
		proptertyMap.put("name", criteriaName);
		proptertyMap.put("width", size);
		proptertyMap.put("field", fieldName);
		
		// A column flagged as both reference attribute and child component is treated as a
		// reference attribute only.
		if (referenceAttribute) {
			proptertyMap.put("referenceAttribute", "true");
			// reference attribute decorator JS Function
			proptertyMap.put("decorator", "DetailsViewDecorator.referenceAttributeDecorator");
			proptertyMap.put("filterable", false);
		} else if (childComponent) {
			proptertyMap.put("childComponent", "true");
			// child component decorator JS Function
			proptertyMap.put("decorator", "DetailsViewDecorator.childComponentDecorator");
			proptertyMap.put("filterable", false);
		}
		
		if (isNumeric) {
			proptertyMap.put("styles", "text-align:right;");
		}
		// "nosort" is written only when true, while "sortable" is always written as its opposite.
		if (nosort) {
			proptertyMap.put("nosort", nosort);
		}
		proptertyMap.put("sortable", !nosort);
		
		return proptertyMap;
	}

	/**
	 * Utility function to set the workflow privileges for the given item
	 * @param dkCommonPrivilege privileges of the item; nothing is set if null
	 * @throws Exception
	 */
	protected void setPrivileges(DKCommonPrivilege dkCommonPrivilege) throws Exception {
		
		// With no privilege object the workflow flags keep their previous values, and outside
		// workflow mode they are never changed here.
		if( dkCommonPrivilege == null ) {
			return;
		}
		
		if( workflowMode ) {
			privContinueWF = CMBaseUtil.checkAuthorization( dkCommonPrivilege, 34 );
			privEditWF = CMBaseUtil.checkAuthorization( dkCommonPrivilege, 71);
			privRemoveWF = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 35);
			privSuspendWF = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 71);
			privResumeWF = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 71);
			privViewWFVariables = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 44);
			privViewWF = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 44);
			privRefreshWorkflow = CMBaseUtil.checkAuthorization(dkCommonPrivilege, 44);		
		}
	}
	
	// Parses the text for wrapping special characters
	private String wrapperText(String text){
		String tempText;
		tempText = text.replaceAll("&", "&amp;");
		return tempText;
	}
	
	/**
	 * @return Returns the sort direction
	 */
	public int getSortDirection() {
		return sortDirection;
	}
	
	/**
	 * @param sort Sets the direction
	 */
	public void setSortDirection(int sort) {
		this.sortDirection = sort;
	}
	
	/**
	 * @return Returns the sort column
	 */
	public int getSortIndex() {
		return sortIndex;
	}
	
	/**
	 * @param sort Sets the column to sort
	 */
	public void setSortIndex(int sort) {
		sortIndex = sort;
	}
	
	/**
	 * Gets the selected item type
	 */
	public DKComponentTypeDefICM getItemType() {
		return itemType;
	}
	
	/**
	 * Sets the selected item type
	 * @param itemType
	 */
	public void setItemType(DKComponentTypeDefICM itemType) {
		this.itemType = itemType;
	}

	/**
	 * Gets the current version hit  
	 */
	public Integer getCurrentVersionHit() {
		return currentVersionHit;
	}

	/**
	 * Sets the current version hit
	 * @param currentVersionHit
	 */
	public void setCurrentVersionHit(int currentVersionHit) {
		// The value is autoboxed. -1 means that no hit is the current version.
		this.currentVersionHit = currentVersionHit;
	}

	/**
	 * Gets the flag that indicates if version view is enabled
	 * @return
	 */
	public boolean isShowVersions() {
		return showVersions;
	}

	/**
	 * Sets the flag that indicates if version view is enabled
	 * @param showVersions
	 */
	public void setShowVersions(boolean showVersions) {
		this.showVersions = showVersions;
	}

	/**
	 * Sets the flag that indicates if folder versions are shown
	 * @param showFolderVersions
	 */
	public void setShowFolderVersions(boolean showFolderVersions) {
		this.showFolderVersions = showFolderVersions;
	}

	/**
	 * Gets the WCDateFormat object configured for the current locale
	 */
	public WCDateFormat getDateFormats() {
		return wcDateFormats;
	}

	/**
	 * Sets the WCDateFormat object configured for the current locale
	 * @param wcDateFormats
	 */
	public void setDateFormats(WCDateFormat wcDateFormats) {
		this.wcDateFormats = wcDateFormats;
	}

	/**
	 * Sets the CM connection
	 * @param connection
	 */
	public void setConnection(CMConnection connection) {
		this.connection = connection;
	}

	/**
	 * Gets the entry templates/facets to use for search 
	 * @return Entity collection
	 */
	public Collection<DKComponentTypeDefICM> getEntities() {
		return entities;
	}

	/**
	 * Sets the entry templates/facets to use for search
	 * @param entities
	 */
	public void setEntities(Collection<DKComponentTypeDefICM> entities) {
		this.entities = entities;
	}
	
	/**
	 * Adds an entry template/facet to the internal list
	 * @param entity
	 */
	public void addEntity(DKComponentTypeDefICM entity) {
		// A HashSet drops duplicate entities, and its iteration order is unspecified. That order
		// drives the template list and which entity's attribute wins during merging.
		if (entities == null) {
			entities = new HashSet<DKComponentTypeDefICM>();
		}
		entities.add(entity);
	}

	/**
	 * Gets the ID of the parent document object
	 * @return the parentDocID
	 */
	public String getParentDocID() {
		return parentDocID;
	}

	/**
	 * Sets the ID of the parent document object
	 * @param parentDocID the parentDocID to set
	 */
	public void setParentDocID(String parentDocID) {
		this.parentDocID = parentDocID;
	}	
	
	/**
	 * Gets a list of item whose document ids were updated
	 * @return the updatedDocIds
	 */
	public HashMap getUpdatedDocIds() {
		// Created lazily for callers. buildTableRows reads the field directly, so a null map there
		// just means no origdocid is written.
		if (updatedDocIds == null) {
			updatedDocIds = new HashMap(0);
		}
		return updatedDocIds;
	}

	/**
	 * Sets the updated document Ids, keyed by the new document id.
	 * @param updatedDocIds the updatedDocIds to set
	 */
	public void setUpdatedDocIds(HashMap updatedDocIds) {
		this.updatedDocIds = updatedDocIds;
	}

	/**
	 * Sets the process attributes hash table for WorkItems
	 * @param processAttrs
	 */
	public void setProcessAttrs(Hashtable<String, String> processAttrs) {   	
		this.processAttrs = processAttrs;
	}
	
	/**
	 * Gets the process attribute list for WorkItems
	 */
	public String[] getProcessAttrNames() {
		// The default list is created once. Its order fixes the order of the workflow columns, and
		// each name must be a key of getProcessAttrs for the column to have a header.
		if ( processAttrConstants == null ) {
			processAttrConstants = new String[9];
			processAttrConstants[0] =   "process_name";  // Workflow
			processAttrConstants[1] =   "processStep";  // Step
			processAttrConstants[2] =   "process_priority"; // Priority
			processAttrConstants[3] =   "processSuspendState"; // Status
			processAttrConstants[4] =   "processNotifyDate";  // Notified (date)
			processAttrConstants[5] =   "process_owner"; // Owner
			processAttrConstants[6] =   "processLastMovedBy";  // Last moved (by)
			processAttrConstants[7] =   "processLastMovedDate"; // Last moved (date)
			processAttrConstants[8] =   "processResumeDate"; // Resume
		}
		
		return processAttrConstants;
	}
		
	/**
     * Sets the process attribute list for WorkItems
     * @param processAttrConstants
     */
    public void setProcessAttrNames(String[] processAttrConstants) {     
    	this.processAttrConstants = processAttrConstants;
    }
    
    /**
     * Gets the hash table of filing workItems
     */
    public HashMap getFolderWorkItems() {
		// Created lazily, so callers always get a map.
		if (folderWorkItems == null) {
			folderWorkItems = new HashMap(0);
		}
		return folderWorkItems;
	}

	/**
	 * Sets the hash table of filing workItems
	 * @param folderWorkItems
	 */
	public void setFolderWorkItems(HashMap folderWorkItems) {
		this.folderWorkItems =  folderWorkItems;
	}
	
    /**
     * gets the boolean value whether list all entry templates
     */
	public boolean getListEntryTemplates() {
		return listEntryTemplates;
	}

	/**
     * Sets the boolean value to tell whether the entry templates are listed or not
     * @param listEntryTemplates
     */
	public void setListEntryTemplates(boolean listEntryTemplates) {
		this.listEntryTemplates = listEntryTemplates;
	}

	public void setChildComponentsAttributesInfoMap(HashMap childComponentsAttributesInfoMap) {
		this.childComponentsAttributesInfoMap = childComponentsAttributesInfoMap;
	}

	public HashMap getChildComponentsAttributesInfoMap() {
		return childComponentsAttributesInfoMap;
	}

	public void setExportCM8ChildComponents(boolean exportCM8ChildComponents) {
		this.exportCM8ChildComponents = exportCM8ChildComponents;
	}

	public boolean isExportCM8ChildComponents() {
		return exportCM8ChildComponents;
	}

	public void setListContentElements(boolean listContentElements) {
		this.listContentElements = listContentElements;
	}

	public boolean isListContentElements() {
		return listContentElements;
	}

	/**
	 * Gets the sorted folder work items
	 * @return
	 */
	protected Map sortFolderWorkItems() {
		// A TreeMap orders the work items by key. Keys must be mutually comparable and non-null.
		TreeMap sortedMap = new TreeMap(getFolderWorkItems());
		return sortedMap;
	}
	/**
	 * Converts Map object for filing workItems to a JSON string
	 * @param jsonString
	 * @param category
	 * @param hashMap
	 */		
	protected String toJSONFromMapForFolderWorkItems(String jsonString, String category, Map hashMap ) throws IOException {
		// The result is returned as a string, not as the JSON object.
		String myString = new String ();
		JSONObject jsonObject = null;
		// Entries are added to the parsed existing JSON, or to a new object when jsonString is
		// null. Every key must be a String.
		if( jsonString != null  ) {
			jsonObject = JSONObject.parse(jsonString);
		} else {
			jsonObject = new JSONObject();
		}
		
		String workPackageID = null;
		Iterator iterator = hashMap.keySet().iterator();
		while (iterator.hasNext()) {
			workPackageID = (String)iterator.next();
			JSONObject tempObject = new JSONObject();
			tempObject.put("folder_workitem_id", workPackageID);
			tempObject.put("folder_workitem_name",hashMap.get(workPackageID).toString());
			JSONUtils.accumulate(jsonObject, category, tempObject);
		}
		myString = jsonObject.toString();
		return myString;
	} 
    /**
	 * @return Returns the workItems
	 */
	public dkCollection getWorkItems() {
		return workItems;
	}
	
    /**
     * Gets the hash table of process attributes for work items
     */
	public Hashtable<String, String> getProcessAttrs() {
        if (processAttrs == null) {
            // Headers are resolved once for the locale current at the first call and then cached.
            processAttrs = new Hashtable<String, String>();
            
            String workflowString = MessageUtil.getMessage(getLocale(), "desktop.workList.view.workflow");
            String stepString = MessageUtil.getMessage(getLocale(), "desktop.workList.view.step");
            String priorityString = MessageUtil.getMessage(getLocale(), "desktop.workList.view.priority");
            String statusString = MessageUtil.getMessage(getLocale(), "desktop.workList.view.status");
            String notifyDateString = MessageUtil.getMessage(getLocale(), "desktop.workList.view.notified");
            String createdByString = MessageUtil.getMessage(getLocale(), "desktop.workList.view.owner");
            String lastModifiedByString = MessageUtil.getMessage(getLocale(), "desktop.workList.view.lastmovedby");
            String lastModifiedDateString = MessageUtil.getMessage(getLocale(), "desktop.workList.view.lastmoveddate");
            String resumeDateString = MessageUtil.getMessage(getLocale(), "desktop.workList.view.resume");
                        
            processAttrs.put("process_name", workflowString);  // Workflow
            processAttrs.put("processStep", stepString);  // Step
            processAttrs.put("process_priority", priorityString); // Priority
            processAttrs.put("processSuspendState", statusString); // Status
            processAttrs.put("processNotifyDate", notifyDateString);  // Notified (date)
            processAttrs.put("process_owner", createdByString); // Owner
            processAttrs.put("processLastMovedBy", lastModifiedByString);  // Last moved (by)
            processAttrs.put("processLastMovedDate", lastModifiedDateString); // Last moved (date)
            processAttrs.put("processResumeDate", resumeDateString); // Resume          
        }
        
        return processAttrs;
    }
	   
    
    /**
     * Changes the time zone to local time zone
     * @param oldTimeValue
     * @return
     */
    private String changeTimeZone(String oldTimeValue) {
		// The value is converted from GMT to the JVM default time zone using a pattern with six
		// fractional-second digits. A null input returns null.
		String TIMESTAMP_FORMAT = "yyyy-MM-dd-HH.mm.ss.SSSSSS";
		String newTimeValue = null;
		TimeZone tz = TimeZone.getTimeZone("GMT");
		TimeZone tz1 = Calendar.getInstance().getTimeZone();
		
		if (oldTimeValue != null) {		
			newTimeValue = CMUtil.changeTimeZone(oldTimeValue, TIMESTAMP_FORMAT, tz, tz1);
		}
		return  newTimeValue;
	}
	
	/**
     * Check if in MyCheckouts mode
     * @return
     */
	public boolean isMyCheckoutsMode() {
		return myCheckoutsMode;
	}

	/**
	 * Set situation to MyCheckouts mode
	 * @param myCheckoutsMode
	 */
	public void setMyCheckoutsMode(boolean myCheckoutsMode) {
		this.myCheckoutsMode = myCheckoutsMode;
	}

	/**
	 * Check workflow mode
	 * @return
	 */
	public boolean isWorkflowMode() {
		return workflowMode;
	}

	/**
	 * Set workflow mode
	 * @param workflowMode
	 */
	public void setWorkflowMode(boolean workflowMode) {
		this.workflowMode = workflowMode;
	}

	/**
	 * Set the workItems
	 * @param workItems
	 */
	public void setWorkItems(dkCollection workItems) {
		this.workItems = workItems;
	}
 
	public String getWorklistName() {
		return worklistName;
	}

	public void setWorklistName(String worklistName) {
		this.worklistName = worklistName;
	}
    
	/**
	 * Gets the total attributes count
	 * @return
	 */
	public int getAttributeCount() {
		return attributeCount;
	}

	/**
	 * Sets the total attributes count
	 * @param attributeCount
	 */
	public void setAttributeCount(int attributeCount) {
		this.attributeCount = attributeCount;
	}

	public dkCollection getChildComponents() {
		return childComponents;
	}
	
	public dkCollection getReferenceAttributes() {
		return referenceAttributes;
	}

	/**
	 * Sets the reference attributes for the result set
	 * @param referenceAttributes
	 */
	public void setReferenceAttributes(dkCollection referenceAttributes) {
		final String methodName = "setReferenceAttributes";
		
		// In all-item-types mode the argument is ignored and the union over all entities is built
		// instead. entities and allItemtypesView must therefore be set before this is called.
		if (allItemtypesView && entities != null) {
			
			// All entry templates select or facets, create vector of all unique reference attributes in non-nested search
			this.referenceAttributes = new DKSequentialCollection();
			Iterator<DKComponentTypeDefICM> it = entities.iterator();
			try {
				while (it.hasNext()) {
					DKSequentialCollection refAttrs = (DKSequentialCollection) it.next().listAttrGroups(99);
					dkIterator iterator = refAttrs.createIterator();
					while (iterator.more()) {
						DKComponentTypeAttrGroupDefICM attrGroup = (DKComponentTypeAttrGroupDefICM)iterator.next();
						boolean found = false;
						
						// check to see if we have already added this attribute
						dkIterator itr = this.referenceAttributes.createIterator();
						// Reference groups are deduplicated by name, and the first entity that
						// supplies a name wins. An exception leaves the union collected so far.
						while (itr.more() && !found) {
							DKComponentTypeAttrGroupDefICM ra = (DKComponentTypeAttrGroupDefICM)itr.next();
							if (attrGroup.getName().equals(ra.getName())) {
								found = true;
							}
						}
						if (!found) {
							this.referenceAttributes.addElement(attrGroup);
						}
					}
				} 
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
			}
		} else {
			// no all entry templates or facets search, use collection from selected entry template
			this.referenceAttributes = referenceAttributes;
		}
	}
		
	/**
	 * Sets the child components for the result set
	 * @param childComponents
	 */
	public void setChildComponents(dkCollection childComponents) {
		final String methodName = "setChildComponents";
		
		if (allItemtypesView && entities != null) {
			
			// All entry templates select or facets, create vector of all unique child components in non-nested search
			this.childComponents = new DKSequentialCollection();
			Iterator<DKComponentTypeDefICM> it = entities.iterator();
			try {
				while (it.hasNext()) {
					DKSequentialCollection childComps = (DKSequentialCollection) it.next().listSubEntities();
					dkIterator iterator = childComps.createIterator();
					while (iterator.more()) {
						DKComponentTypeDefICM childComp = (DKComponentTypeDefICM)iterator.next();
						// Private child components are excluded in both modes, here by name and
						// below by CMBaseUtil.
						if (CMBaseUtil.isPrivateChildComponent(childComp.getName())) {
							// skip private child components
							continue;
						}
						boolean found = false;
	
						// check to see if we have already added this child component
						dkIterator itr = this.childComponents.createIterator();
						while (itr.more() && !found) {
							DKComponentTypeDefICM cc = (DKComponentTypeDefICM)itr.next();
							if (childComp.getName().equals(cc.getName())) {
								found = true;
							}
						}
						if (!found) {
							this.childComponents.addElement(childComp);
						}
					}
				} 
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
			}
		} else {
			// Outside all-item-types mode only the supplied collection is used, after private
			// components are filtered out.
			this.childComponents = CMBaseUtil.filterPrivateChildComponents(childComponents);
		}
	}
	
    /**
     * Returns TRUE if more search items were found than could be displayed
     * @return
     */
	public boolean isMaxResultsReached() {
		return maxResultsReached;
	}
	
    /**
     * Sets TRUE if more search items were found than could be displayed
     * @param maxResultsReached
     */
	public void setMaxResultsReached(boolean maxResultsReached) {
		this.maxResultsReached = maxResultsReached;
	}

	/**
	 * The names of magazine view columns
	 * @param magazineDisplayColumns
	 */
	public void setMagazineDisplayColumns(String[] magazineDisplayColumns) {
		this.magazineDisplayColumns = magazineDisplayColumns;
	}

	public void setDisplayColumns(String[] displayColumns) {
		this.displayColumns = displayColumns;
	}
	
	//set the width of the columns
	public void setDisplayColumnWidths(String [] displayColumnWidths) {
		this.displayColumnWidths = displayColumnWidths;
	}

	public String[] getDisplayColumns() {
		return this.displayColumns;
	}

	public void setNameProperty(String nameProperty){
		this.nameProperty = nameProperty;
	}

	public String getNameProperty() {
		return this.nameProperty;
	}
	
	/**
	 * Set if custom properties are sortable.  Defaults to TRUE if not set.
	 * @param yes
	 */
	public void setAllowNonSystemAttributeSorting(boolean yes) {
		this.allowNonSystemAttributeSorting = yes;
	}
	
	/**
	 * Get if custom properties are sortable
	 * @return
	 */
	public boolean getAllowNonSystemAttributeSorting() {
		return this.allowNonSystemAttributeSorting;
	}

	public void setSortByProperty(String sortByProperty) {
		this.sortByProperty = sortByProperty;
	}
	
	public String getSortByProperty() {
		return sortByProperty;
	}
	
	public int getSearchSortType() {
		return searchSortType;
	}
	
	/**
	 * Get the property being sorted on after the query
	 * @return
	 */
	public String getSortAfterQueryProperty() {
		return sortAfterQueryProperty;
	}
	
	public boolean getSortAscending() {
		return sortAscending;
	}

	public boolean getFoldersFirst() {
		return foldersFirst;
	}

	public dkCollection getAttrColl() {
		return attrColl;
	}

	public void setAttrColl(dkCollection attrColl) {
		this.attrColl = attrColl;
	}

	/**
	 * Get document Workspace Name property 
	 */
	public String getDocNameProperty() {
		return docNameProperty;
	}

	/**
	 * Set the document Workspace Name property
	 * @param docNameProperty
	 */
	public void setDocNameProperty(String docNameProperty) {
		this.docNameProperty = docNameProperty;
	}
	
	public String getFolderNameProperty() {
		return folderNameProperty;
	}

	/**
	 * Set the folder Workspace Name property
	 * @param folderNameProperty
	 */
	public void setFolderNameProperty(String folderNameProperty) {
		this.folderNameProperty = folderNameProperty;
	}

	// Stores information about the column such as field name, 
	// definition and sort type
	private class ColumnDefinition {

		/**
		 * Field name, grid column properties and sort type. The sort type is null for columns that
		 * are not added to sortJsonObject.
		 */
		String fieldName;
		Map<String, Object> definition;
		String sortType;
		
		// Constructor
		public ColumnDefinition(String fieldName, Map<String, Object> definition, String sortType) {
			this.fieldName = fieldName;
			this.definition = definition;
			this.sortType = sortType;
		}
	}

	public void setFilterableColumns(String[] filterableFields) {
		filterArray = filterableFields;
	}

	public boolean isFilterable(String fieldName) {
		if (filterArray != null) {
			for (String filter : filterArray) {
				// Matching is exact and case-sensitive. With no filter list, nothing is
				// filterable.
				if (filter.equals(fieldName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets whether to honor name property in search results
	 * @param honorNameProperty Boolean - true to honor name property
	 */
	public void setHonorNameProperty(boolean honorNameProperty) {
		this.honorNameProperty = honorNameProperty;
	}
}
