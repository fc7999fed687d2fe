/*
 * Stores teamspaces and teamspace templates as folder items in a content repository, each with a
 * child component that carries the teamspace's JSON data, and turns those items back into
 * Teamspace objects for callers. Create, edit, add-search and delete each retrieve the item, check
 * it out when needed, set attributes or the JSON child, and finish with update or delete calls on
 * the repository API. Retrieval methods build query strings on the state attribute, run them
 * through runQuery, and pass each returned item to createTeamspaceObject, which loads the JSON
 * into the shared teamspaceDB field before the search, class, column, folder and team helpers read
 * it. Because those helpers only read whatever teamspaceDB was last loaded, createTeamspaceObject,
 * createTeamspace or addSearchTemplate must run before them. Team members and the current user's
 * roles come from the JSON roles and members and from the item's ACL entries.
 */
package com.ibm.ecm.teamspace.cm8;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMQueryService;
import com.ibm.ecm.dm.CMDataModel;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.Subject;
import com.ibm.ecm.security.User;
import com.ibm.ecm.security.UserGroup;
import com.ibm.ecm.security.cm8.CM8AccessControlListData;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.security.cm8.CM8User;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.BaseTeamspaceService;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.TeamspaceDB;
import com.ibm.ecm.teamspace.TeamspaceException;
import com.ibm.ecm.teamspace.TeamspaceUtil;
import com.ibm.ecm.teamspace.TeamspaceValidator;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKChildCollection;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkResultSetCursor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * One instance is built per request with an open repository connection; besides the connection it
 * holds the last loaded teamspace JSON, a lazily filled list of repository item types, and a
 * validator that collects invalid searches, classes, folders and documents found while reading.
 */
public class CM8TeamspaceService extends BaseTeamspaceService {
	
    private static final String RAWTYPES = "rawtypes";
	/**
	 * Prefix joined to each custom attribute name below, so TEAMSPACE_PROP_NAME is "clbTitle" and
	 * TEAMSPACE_PROP_STATE is "clbState".
	 */
	public static final String TEAMSPACE_ACL_PREFIX = "clb";
	/**
	 * Folder under the repository root that createTeamspace files new instances into; templates go
	 * under TEAMSPACE_TEMPLATE_PARENT_FOLDER.
	 */
	public static final String TEAMSPACE_PARENT_FOLDER = "Teamspaces";
	public static final String TEAMSPACE_TEMPLATE_PARENT_FOLDER = "Teamspace Templates";
	/**
	 * Item type for instances; queries, creation and JSON lookup switch to the template item type
	 * and template child type whenever the type argument equals "template".
	 */
	public static final String TEAMSPACE_CLASS = "ICMTeamspace";
	public static final String TEAMSPACE_TEMPLATE_CLASS = "ICMTeamspaceTemplate";
	/**
	 * Child component types that hold the JSON attribute; editTeamspace and
	 * getTeamspaceDBFromChild read only the first child of the matching type.
	 */
	public static final String TEAMSPACE_CLASS_CHILD = "ICMTeamspaceData";
	public static final String TEAMSPACE_TEMPLATE_CLASS_CHILD = "ICMTeamspaceTemplateData";
	public static final String TEAMSPACE_PROP_DESCRIPTION = TEAMSPACE_ACL_PREFIX + "Description";
	public static final String TEAMSPACE_PROP_TYPE = TEAMSPACE_ACL_PREFIX + "Teamspace";
	public static final String TEAMSPACE_PROP_NAME = TEAMSPACE_ACL_PREFIX + "Title";
	/**
	 * Item name attribute; createTeamspace fills it with the unique folder name made from the
	 * teamspace name.
	 */
	public static final String TEAMSPACE_PROP_CM_ITEM_NAME = "ICM$NAME";
	public static final String TEAMSPACE_PROP_JSON = TEAMSPACE_ACL_PREFIX + "JSONData";
	public static final String TEAMSPACE_PROP_DEFAULT_CLASS = TEAMSPACE_ACL_PREFIX + "DefaultDocType";
	public static final String TEAMSPACE_PROP_GROUP_NAME = TEAMSPACE_ACL_PREFIX + "GroupName";
	public static final String TEAMSPACE_PROP_MAPPED_FOLDER = TEAMSPACE_ACL_PREFIX + "MappedFolder";
	/**
	 * Holds the integer value of a BaseTeamspaceService.State; every query in this class filters
	 * on it with = or != against such a value.
	 */
	public static final String TEAMSPACE_PROP_STATE = TEAMSPACE_ACL_PREFIX + "State";

	/**
	 * Reassigned by createTeamspace, addSearchTemplate and createTeamspaceObject; the retrieve and
	 * validate helpers read whichever JSON was loaded last, so a call that loads a different
	 * teamspace changes what they see.
	 */
	private TeamspaceDB teamspaceDB;
	private CMConnection connection;
	private CM8SecurityService securityService;
	private WCDateFormat wcDateFormats;
	private HttpServletRequest request;
	/**
	 * Builds and files repository items; createTeamspace, folder creation and document copies all
	 * go through this one instance.
	 */
	private CM8AddItemUtil addItemUtil;
	/**
	 * Filled on the first isContentClassValid call and then reused for the life of this service,
	 * so item types added to the repository later are not seen.
	 */
	private CMEntity[] entities = null;
	
	/**
	 * Accumulates the invalid entries found during validation; createTeamspaceObject attaches it
	 * to the teamspace after validateFolderData has run.
	 */
	private TeamspaceValidator teamspaceValidator = new TeamspaceValidator();

	/**
	 * The security service must exist before setupPrivSetCache is called, since the cache is
	 * either copied into it or taken from it.
	 */
	public CM8TeamspaceService(HttpServletRequest request, CMConnection connection, WCDateFormat wcDateFormats){
		super(request);
		String methodName = "CM8TeamspaceService";
		this.request = request;
		Logger.logEntry(this,methodName, request);
		this.connection = connection;
		this.wcDateFormats = wcDateFormats;
		this.securityService = new CM8SecurityService( request, connection.getDatastore());

		// see if a cached copy is available
		if(request != null){
			CM8TeamspaceService.setupPrivSetCache( request, this.securityService);
		}
		
		// Created with the same request, datastore and date formats as this service so items it
		// builds follow the same formatting.
		addItemUtil = new CM8AddItemUtil(request, connection.getDatastore(), wcDateFormats);
		Logger.logExit(this,methodName, request);
	}
	
	/**
	 * Setup the securityService with the cached copy of common privileges
	 * @param request
	 * @param securityService
	 */
	public static void setupPrivSetCache(HttpServletRequest request, CM8SecurityService securityService){
		Hashtable privSetCache = (Hashtable) request.getSession(false).getAttribute("privSetCache");
		if( securityService != null && request != null && privSetCache != null){
			securityService.setPrivSetCache( privSetCache);
		} else if( securityService != null && request != null){
			// cache it in the session so it is not built again later
			request.getSession(false).setAttribute("privSetCache",  securityService.getPrivSetCache());			
		}
	}
	
	/**
	 * Returns true when any repository item type name equals the given name ignoring case, e.g.
	 * "icmteamspace" matches "ICMTeamspace". A null name matches nothing, and any error while
	 * loading item types is logged and gives false.
	 */
	private boolean isContentClassValid(String contentClassName) {
		String methodName = "isContentClassValid";
		boolean isValid = false;
		try {
			
			// Item types are fetched once per service and kept in the entities field.
			if(entities == null) {
				entities = this.connection.getEntities();
			}
			for (int i = 0; i < entities.length; i++) {
				if(entities[i].getName().equalsIgnoreCase(contentClassName)) {
					isValid = true;
					break;
					
				} else {
					Logger.logDebug(this, methodName, this.request, entities[i].getName() + " does not match " + contentClassName);
				}
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, this.request, e);
		}
		return isValid;
	}

	public TeamspaceValidator getTeamspaceValidator() {
		return teamspaceValidator;
	}

	public void setTeamspaceValidator(TeamspaceValidator teamspaceValidator) {
		this.teamspaceValidator = teamspaceValidator;
	}

	/**
	 * An id counts as valid when a DDO can be built from it and retrieved with base attributes;
	 * any exception, including a malformed id or a deleted item, is logged at debug level and
	 * yields false.
	 */
	private boolean isItemIdValid(String id){
        final String methodName = "validateItemId";
        Logger.logEntry(this, methodName, request );
		boolean isValid = false;
		try {
	        Logger.logDebug(this, methodName, request, "id= " + id);
	        
			DKDDO icmddo = null;
			icmddo = connection.getDatastore().createDDOFromPID(id);
	        dkDatastoreExt dsExt = (dkDatastoreExt)connection.getDatastore().getExtension("DATASTORE_EXTENSION");
	
			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
			dkRetrieveOptions.linksOutbound(false);
			dkRetrieveOptions.baseAttributes(true);
	        DKPidICM pid = (DKPidICM)icmddo.getPidObject();
	        // A version number of "0" is replaced by "1" together with the latest-version option,
	        // so the retrieve returns the newest version rather than a fixed one; the same step
	        // recurs before each retrieve in this class.
	        if (pid.getVersionNumber().equals("0"))
	        {
	            pid.setVersionNumber("1");
				dkRetrieveOptions.functionVersionLatest(true);
	        }
			// Outbound links are switched off, so only the item and its base attributes are read.
			icmddo.retrieve(dkRetrieveOptions.dkNVPair());

			dumpDdo(icmddo);
			isValid = true;

        } catch (Exception e) {
            Logger.logDebug(this, methodName, request, "item not valid id= " + id);
        }
        Logger.logDebug(this, methodName, request, "item is valid");
        Logger.logExit(this, methodName, request);
        return isValid;
	}

	/**
	 * Retrieves the item with base and child attributes, its ACL name, a one-level child list and
	 * checkout details, which is what editTeamspace and createTeamspace need to change attributes,
	 * the JSON child and the ACL. When checkout is true the item is checked out unless it already
	 * is; callers later check it back in through update(8192). Failures are thrown to the caller.
	 */
	private DKDDO retrieveTeamspaceDDO(String id, boolean checkout) throws Exception {
		final String methodName = "retrieveTeamspaceDDO";
		
		DKDDO icmddo = null;
		icmddo = connection.getDatastore().createDDOFromPID(id);
        dkDatastoreExt dsExt = (dkDatastoreExt)connection.getDatastore().getExtension("DATASTORE_EXTENSION");

		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.childAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.basePropertyCheckedOutDetails(true);
        DKPidICM pid = (DKPidICM)icmddo.getPidObject();
        if (pid.getVersionNumber().equals("0"))
        {
            pid.setVersionNumber("1");
			dkRetrieveOptions.functionVersionLatest(true);
        }
		icmddo.retrieve(dkRetrieveOptions.dkNVPair());
		String currentUser = dsExt.getDatastore().userName();
		String checkedOutBy = dsExt.checkedOutUserid(icmddo);
		Logger.logDebug(this, methodName, request, "checked out by =" + checkedOutBy);
		Logger.logDebug(this, methodName, request, "user name currently logged on=" + currentUser);
		Logger.logDebug(this, methodName, request, "teamspace id= " + id);

		// An item already checked out is left as is, and with checkout false nothing is checked
		// out at all; both cases log the same message.
		if(!dsExt.isCheckedOut(icmddo) && checkout) {
			Logger.logDebug(this, methodName, request, "item not checked out.  About to check it out ");
			connection.getDatastore().checkOut(icmddo);
		} else {
			Logger.logDebug(this, methodName, request, "item already checked out");
		}
		
		return icmddo;
	}

	/**
	 * Writes name, description, optional state, JSON and, for instances, ACL changes to the
	 * checked-out item, then in the finally block updates the item, re-reads it without checkout
	 * and rebuilds the returned Teamspace with "allData". Any failure inside the main block
	 * becomes TeamspaceException 1089, but the finally block still runs first; a failure there is
	 * only logged, and the object passed in is then returned as it stands.
	 */
	public Teamspace editTeamspace(Teamspace teamspace, List<Role> roles, AccessControlList secObjACL, boolean modifyUsers, boolean modifyRoles) throws TeamspaceException {
		final String methodName = "editTeamspace";
		Logger.logEntry(this, methodName, request);

		DKDDO icmddo = null;
		dkDatastoreExt dsExt = null;
		try{
			// A failure to get the extension is only logged; dsExt then stays null for the calls
			// below.
			dsExt = (dkDatastoreExt)connection.getDatastore().getExtension("DATASTORE_EXTENSION");
		}catch(Exception e1){
			Logger.logError(this, methodName, request, e1);
		}
		try
		{

			// Checking out here lets the attribute changes below be saved by the update in the
			// finally block.
			icmddo = this.retrieveTeamspaceDDO(teamspace.getId(), true);
			Logger.logDebug(this, methodName, request, "teamspace.getName() : " + teamspace.getName());
			icmddo.setData(icmddo.dataId("ATTR", TEAMSPACE_PROP_NAME), teamspace.getName());
        	
			Logger.logDebug(this, methodName, request, "teamspace.getDescription() : " + teamspace.getDescription());
			icmddo.setData(icmddo.dataId("ATTR", TEAMSPACE_PROP_DESCRIPTION), teamspace.getDescription());
			
			//set state
			if (teamspace.getState() != null && teamspace.getState().length() > 0) {
				Logger.logDebug(this, methodName, request, "updating state to : " + teamspace.getState());
				// Converts the state string to its enum and stores the enum's integer value, e.g.
				// "published" becomes State.PUBLISHED's value.
				Integer state = new Integer(BaseTeamspaceService.State.getEnum(teamspace.getState()).getValue());
				icmddo.setData(icmddo.dataId("ATTR", TEAMSPACE_PROP_STATE), (state));
				
				// Only one template is meant to hold the default state, so every other template
				// currently stored as default is moved back to published before this one keeps it.
				if(teamspace.getState().equals("default")) {
				// Always searches template items, whatever this teamspace's type is.
				List<DKDDO> previousDefaults = this.findTeamspaces("template", "default");
				Iterator<DKDDO> iterator = previousDefaults.listIterator();
				while(iterator.hasNext()) {
					DKDDO previousDefaultDdo = iterator.next();
					// Skip the same ddo
	                if ((previousDefaultDdo != null)
	                        && (!icmddo.getPidObject().pidString().equalsIgnoreCase(previousDefaultDdo.getPidObject().pidString()))) {
	                	Logger.logDebug(this, methodName, request, "previousDefaultDdo: ");
	                	this.dumpDdo(previousDefaultDdo);
				        // Each previous default is checked out if needed and updated immediately,
				        // independent of the main item's update in the finally block.
				        if(!dsExt.isCheckedOut(previousDefaultDdo)) {
				        	Logger.logDebug(this, methodName, request, "Item is not checked out ");
				        	connection.getDatastore().checkOut(previousDefaultDdo);
				        }
				        // the previous default goes back to published
				        state = new Integer(BaseTeamspaceService.State.PUBLISHED.getValue());
						previousDefaultDdo.setData(previousDefaultDdo.dataId("ATTR", TEAMSPACE_PROP_STATE), (state));
						Logger.logDebug(this, methodName, request, "updating previous default item to state: " + state);
		        		previousDefaultDdo.update(8192);
	                }
				}
	        	// Only the in-memory object is set to published; the stored state of this item is
	        	// default, and the object rebuilt in the finally block reflects the stored value.
	        	teamspace.setState("published");
	        }
			}
			
			// update json
			String type = teamspace.getType();
			Logger.logDebug(this, methodName, request, "type = " + type);
			
			String teamspaceChild = TEAMSPACE_CLASS_CHILD;
			// Template items keep their JSON in the template child type, instances in the instance
			// child type.
			if(type.equals("template")) {
				teamspaceChild = TEAMSPACE_TEMPLATE_CLASS_CHILD;
			}
			short dataid = icmddo.dataId("CHILD", teamspaceChild);
			Logger.logDebug(this, methodName, request, "child data id = " + dataid);
			DKChildCollection children = (DKChildCollection) icmddo.getData(dataid);
			Logger.logDebug(this, methodName, request, "children = " + children);
			// With no child collection the JSON is not written; with one, only its first child
			// receives the JSON.
			if (children != null) {
				dkIterator iter = children.createIterator();
				DKDDO jsonDDO = (DKDDO) iter.next();
				Logger.logDebug(this, methodName, request,"Setting json data" + teamspace.getJson());
				// updated for role names
		    	if( isPreR3Mode( request) && modifyRoles){
		    		Logger.logDebug(this, methodName, request, "updating model version because of role update in modify role mode");
		    		this.addModelVersion(request, teamspace);
		    	}
				jsonDDO.setData(jsonDDO.dataId("ATTR", TEAMSPACE_PROP_JSON),
						(teamspace.getJson()));
			}
			if(dsExt.isCheckedOut(icmddo)) {
				Logger.logDebug(this, methodName, request, "Item is checked out ");
			}
        	Logger.logDebug(this, methodName, request, "Updating the item ");
        	
        	//set ACL
        	if(teamspace.getType().equalsIgnoreCase("instance") && (modifyUsers || modifyRoles)) {
        		Logger.logDebug(this, methodName, request, "modify Roles or Users");
				AccessControlList oldACL = securityService.retrieveACL(icmddo);
				Logger.logDebug(this, methodName, request, "old acl name: " + oldACL.getName());
				// The new ACL takes the name of the item's current ACL, so setACL is applied under
				// that existing name.
				secObjACL.setName(oldACL.getName());

				// With no ACL entries nothing is changed, since the caller may lack the privilege
				// to edit role participants.
				if(secObjACL != null && secObjACL.getAclData().size() > 0) {
        			securityService.setACL(secObjACL, icmddo, false, true);
        		} else {
        			Logger.logInfo(this, methodName, request, "No acl data to add.  Make sure user has addRemoveRoleParticipants ");
        		}
        	}

			Logger.logExit(this, methodName, request);
		} catch (Exception ex) {
			Logger.logError(this, methodName, request, ex);

			throw new TeamspaceException("Failed to edit teamspace!", ex, 1089);
		} finally {
			try {
				// A checked-out item is saved with update(8192); an item not checked out gets a
				// plain update().
				if(icmddo != null && dsExt.isCheckedOut(icmddo)) {
					icmddo.update(8192);
				} else if(icmddo != null) {
					icmddo.update();
				}
				//update teamspace object
				icmddo = this.retrieveTeamspaceDDO(teamspace.getId(), false);
				teamspace = this.createTeamspaceObject(icmddo, "allData", teamspace.getType(), false);
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
			}
		}

		return teamspace;
	}

	/**
	 * Builds the item's properties, creates the item with its JSON child under the instance or
	 * template parent folder, applies the ACL, and for instances files the folders and documents
	 * listed in the JSON. Returns the new item's PID string. On failure the partly created item is
	 * passed to _rollBackItem and a SecurityException or TeamspaceException with code 1088 is
	 * thrown.
	 */
	public String createTeamspace(Teamspace teamspace,  List<Role> roles, AccessControlList secObjACL)
			throws TeamspaceException, com.ibm.ecm.security.SecurityException {

		final String methodName = "createTeamspace";
		Logger.logEntry(this, methodName, request);

		String teamspaceJson = null;
		Logger.logDebug(this, methodName, request, "teamspaceType : " + teamspace.getType());
		Logger.logDebug(this, methodName, request, "teamspaceJson : " + teamspace.getJson());
		// The JSON of the whole teamspace object seeds a TeamspaceDB, which supplies the default
		// class below and stores the template id.
		teamspaceJson = teamspace.toJSON().toString();
		Logger.logDebug(this, methodName, request, "teamspace.toJSON : " + teamspaceJson);
		this.teamspaceDB = new TeamspaceDB(request, teamspaceJson);
		// Adds the model version to the teamspace before its JSON is written to the new item.
		this.addModelVersion( request, teamspace);
		Logger.logDebug(this, methodName, request, "teamspaceDB.toJson : " + teamspace.getJson());
		DKDDO teamspaceDDO = null;
		String id = null;
		String type = teamspace.getType();
		
		try {
			Logger.logDebug(this, methodName, request, "teamspaceType : " + type);

			String parentFolderPath = TEAMSPACE_PARENT_FOLDER;
			String teamspaceClass = TEAMSPACE_CLASS;
			String teamspaceChild = TEAMSPACE_CLASS_CHILD;
			// A template gets the template parent folder, item type and child type; anything else
			// is created as an instance.
			if(type.equals("template")) {
				parentFolderPath = TEAMSPACE_TEMPLATE_PARENT_FOLDER;
				teamspaceClass = TEAMSPACE_TEMPLATE_CLASS;
				teamspaceChild = TEAMSPACE_TEMPLATE_CLASS_CHILD;
			}
			// The unique id made from the name becomes the item's name attribute, so two
			// teamspaces with the same title get different item names.
			String folderName = TeamspaceUtil.getUniqueId(teamspace.getName());
			Logger.logDebug(this, methodName, request, "folderName: " + folderName + ", len: " + folderName.length());
			Hashtable<String, Object> props =  new Hashtable<String, Object>();
			
			// Set name to folder name
			props.put("ICM$NAME", folderName);

			Logger.logDebug(this, methodName, request, "teamspace.getDescription() : " + teamspace.getDescription());
			// A null description is left out of the properties rather than stored.
			if (teamspace.getDescription() != null) {
	        	props.put(TEAMSPACE_PROP_DESCRIPTION, teamspace.getDescription());
			}
			String defaultClass = this.teamspaceDB.getDefaultClass();
			Logger.logDebug(this, methodName, request, "defaultClass : " + defaultClass);
        	props.put(TEAMSPACE_PROP_DEFAULT_CLASS, defaultClass);

			Logger.logDebug(this, methodName, request, "teamspace.getName() : " + teamspace.getName());
        	props.put(TEAMSPACE_PROP_NAME, teamspace.getName());
        	Logger.logDebug(this, methodName, request, "teamspace.getState() : " + teamspace.getState());
			// Instances always start as published; templates keep the state passed in. Both are
			// stored as the decimal string of the state's value.
			if(type.equalsIgnoreCase("instance")) {
				props.put(TEAMSPACE_PROP_STATE, BaseTeamspaceService.State.PUBLISHED.getValue() + "");
				Logger.logDebug(this, methodName, request, "teamspace.getTemplateId() : " + teamspace.getTemplateId());
				// A template id is recorded only when it is non-empty.
				if(teamspace.getTemplateId() != null && teamspace.getTemplateId().length() > 0) {
					this.teamspaceDB.setTeamspaceTemplateId(teamspace.getTemplateId());
				}
			} else if (type.equalsIgnoreCase("template")) {
				//set to passed in state
				props.put(TEAMSPACE_PROP_STATE, BaseTeamspaceService.State.getEnum(teamspace.getState()).getValue() + "");
			}

			Logger.logDebug(this, methodName, request, "createHierarchicalFolder");
			DKDDO systemRootFolder = connection.getDatastore().getRootFolder();
			Logger.logDebug(this, methodName, request, "dump system root folder");
			this.dumpDdo(systemRootFolder);
			// Looks up the parent folder for this item type under the repository root folder; the
			// new item is filed there.
			DKDDO teamspaceParentFolder = CM8FolderUtils.getChild(request, connection.getDatastore(), systemRootFolder, teamspaceClass, parentFolderPath);

			Logger.logDebug(this, methodName, request, "dump parent folder");
			this.dumpDdo(teamspaceParentFolder);
			// Builds the item with its properties and a child holding the teamspace JSON under the
			// JSON attribute; it is saved only by the addObject call below.
			teamspaceDDO = addItemUtil.createTeamspace(teamspaceClass, teamspaceChild, 
					props, teamspaceParentFolder, teamspace.getJson(), TEAMSPACE_PROP_JSON);
			Logger.logDebug(this, methodName, request, "teamspace.getProperties() : " + teamspace.getJson());
			Logger.logDebug(this, methodName, request, "teamspaceDDO.getPidObject().pidString() : " + teamspaceDDO.getPidObject().pidString());
			connection.getDatastore().addObject(teamspaceDDO, 0);
			
			// Get a new copy of the item with the acl property
			teamspaceDDO = this.retrieveTeamspaceDDO(teamspaceDDO.getPidObject().pidString(), true);
			
			//ACL
			secObjACL.setName(teamspaceDDO.getPidObject().getPrimaryId());
			if(type.equalsIgnoreCase("instance")) {
				// Instance ACLs get the "clbTeamspace" description; template ACLs keep theirs.
				secObjACL.setDescription(TEAMSPACE_PROP_TYPE);
			}
			this.setTeamspaceSecurity(teamspaceDDO, teamspace, roles, secObjACL, 
					teamspaceDDO.getPidObject().getPrimaryId()); 
			
			// Saves the ACL change on the checked-out item.
			teamspaceDDO.update(8192);
			
			// update attributes on the teamspace object
			String lastModifiedUser = "";
			// A property id of 0 means the property is absent, and the user then stays the empty
			// string. The creator id stands in for the last modifier, since the item has just been
			// created.
			short propID = teamspaceDDO.propertyId("SYSROOTATTRS.CREATEUSERID");
            if( propID != 0)
            {
                Object obj = teamspaceDDO.getProperty( propID);
                lastModifiedUser = (String) obj;
            }
            teamspace.setLastModifiedUser(lastModifiedUser);
            teamspace.setLastModifiedUserInfo(new User(lastModifiedUser, lastModifiedUser,
                    lastModifiedUser, lastModifiedUser, lastModifiedUser, null));	
            
            propID = teamspaceDDO.propertyId("SYSROOTATTRS.LASTCHANGEDTS");
            Timestamp lastModifiedTimeStamoObject = null;
            String lastModified = null;
            if( propID != 0)
            {
            	// The timestamp is turned into an ISO date string; lastModified stays null when
            	// the property is absent.
            	lastModifiedTimeStamoObject = (Timestamp) teamspaceDDO.getProperty( propID);
            	lastModified = DateUtil.getISODateString(lastModifiedTimeStamoObject, true);
            }

			teamspace.setLastModified(lastModified);

			id = teamspaceDDO.getPidObject().pidString();
			teamspace.setId(id);
			Logger.logDebug(this, methodName, request, "id: " + id);
			// Only instances get their folder tree built, using the ACL name read back from the
			// new item so every created folder and copy carries the teamspace's ACL.
			if(type.equalsIgnoreCase("instance")) {
				String aclName = this.retrieveACLName(teamspaceDDO);
				this._createTeamspaceItemsFromTemplateJson(teamspaceDDO, teamspace.getJson(), aclName);
			}
		} catch (DKUsageError e) {
			// For an instance the rollback only marks the item deleted through deleteTeamspace; a
			// template is removed.
			this._rollBackItem(teamspaceDDO, type);
			Logger.logError(this, methodName, request, "message: " + e.getMessage());
			Logger.logError(this, methodName, request, "Error code: " + e.errorCode());
			Logger.logError(this, methodName, request, e);
			// 7215 means access denied
			if(e.errorCode() == 7215) {
				throw new com.ibm.ecm.security.SecurityException(e.getMessage(), e, 1088);
			} else {
				throw new TeamspaceException("Failed to create teamspace!", e, 1088);
			}
		} catch (Exception ex) {
			// Any other failure, including one from building the folder tree, rolls back the same
			// way and is reported with code 1088.
			this._rollBackItem(teamspaceDDO, type);
			Logger.logError(this, methodName, request, ex);
			throw new TeamspaceException("Failed to create teamspace!", ex, 1088);
		}

		Logger.logExit(this, methodName, request);

		return id;
		
	}

	/**
	 * Re-reads base attributes and the ACL name, then returns the SYSROOTATTRS.ACLCODE property.
	 * Any error is logged and gives null, which createTeamspace then passes on as the ACL name for
	 * new folders.
	 */
	private String retrieveACLName(DKDDO teamspaceDDO) {
		final String methodName = "retrieveACLName";
		String aclName = null;
		
		try {
			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
			dkRetrieveOptions.baseAttributes(true);
			dkRetrieveOptions.basePropertyAclName(true);
			DKPidICM pid = (DKPidICM)teamspaceDDO.getPidObject();
	        if (pid.getVersionNumber().equals("0"))
	        {
	            pid.setVersionNumber("1");
				dkRetrieveOptions.functionVersionLatest(true);
	        }
			teamspaceDDO.retrieve(dkRetrieveOptions.dkNVPair());

			short propertyID1 = teamspaceDDO.propertyId("SYSROOTATTRS.ACLCODE");
			aclName = (String) teamspaceDDO.getProperty(propertyID1);
		} catch (DKUsageError e) {
			Logger.logError(this, methodName, request, e);
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}

		return aclName;
	}

	/**
	 * Templates and instances both use securityService.setACL and differ only in its last
	 * argument, false for templates and true for instances. An ACL with no entries leaves the item
	 * with the ACL its item type or user settings give it.
	 */
	private void setTeamspaceSecurity(DKDDO item, Teamspace teamspace, List<Role> roles, AccessControlList secObjACL, String uniqueName ) 
    		throws com.ibm.ecm.security.SecurityException {
        final String methodName = "applyTeamspaceSecurity";
        Logger.logEntry(this, methodName, request );
        
        Logger.logDebug(this, methodName, request, "Applying security to teamspace... ACL name: " + secObjACL.getName());
		if(secObjACL != null && secObjACL.getAclData().size() > 0) {
				if(teamspace.getType().equals("template")) {
					Logger.logDebug(this, methodName, request, "Applying security to teamspace template");
					securityService.setACL(secObjACL, item, false, false);
				} else {
					Logger.logDebug(this, methodName, request, "Applying security to teamspace");
					securityService.setACL(secObjACL, item, false, true);
				}
		} else {
			Logger.logDebug(this, methodName, request, "Default ACL from Item tyep or User def will be used");
		}
    }
	
	
	/**
	 * Parses the string and casts the result to a JSONObject; a parse error, or JSON whose top
	 * level is not an object, becomes TeamspaceException 1087.
	 */
	private JSONObject _createJsonObjectFromJsonString(String jsonString) throws TeamspaceException {
		
		final String methodName = "_createJsonObjectFromJsonString";
		Logger.logEntry(this, methodName, request);
		JSONObject jsonObject = null;
		Logger.logDebug(this, methodName, request, "jsonString: " + jsonString);
		try{
			jsonObject = (JSONObject)JSON.parse(jsonString);
		}catch(Exception e){
			Logger.logError(this, methodName, request, e);
			throw new TeamspaceException(e, 1087);
		}
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
	
	
	/**
	 * Takes the json that represents a teamspace "container". Navigates the hierarchy and creates the actual teamspace objects (folders, subfolders, documents)
	 * @param rootFolder - The root of the hierarchy
	 * @param templateJsonString - json from a template containing the folder hierarchy
	 * @param aclName - name of the acl
	 * @throws TeamspaceException - Thrown if there is an issue parsing the json string or creating a folder.
	 */
	private void _createTeamspaceItemsFromTemplateJson(DKDDO rootFolder, String templateJsonString, String aclName) throws TeamspaceException {
		final String methodName = "_createTeamspaceItemsFromTemplateJson";
		Logger.logEntry(this, methodName, request);
		JSONObject templateJsonObject = this._createJsonObjectFromJsonString(templateJsonString);
		
		DKDDO parentFolder = null;
		Hashtable<String, DKDDO> folderPathMap = new Hashtable<String, DKDDO>();
		
		// isRoot stays true only while the first handled entry is processed; after that every
		// entry uses the path cache.
		boolean isRoot = true;
		JSONArray foldersJsonArray = (JSONArray)templateJsonObject.get("folders");
		if(foldersJsonArray != null && !foldersJsonArray.isEmpty()) {
			Iterator iterator = foldersJsonArray.listIterator();
			while(iterator.hasNext()) {
				JSONObject jsonItem = (JSONObject) iterator.next();
				String path = (String)jsonItem.get("path");
				String type = (String)jsonItem.get("type");
				String name = (String)jsonItem.get("name");
				JSONObject properties = (JSONObject)jsonItem.get("properties");
				Logger.logDebug(this, methodName, request, "path: " + path);
				Logger.logDebug(this, methodName, request, "type: " + type);
				Logger.logDebug(this, methodName, request, "name: " + name);
				Logger.logDebug(this, methodName, request, "properties: " + properties);
				//if top level then it is actually a folder not a reference
				if(path.equalsIgnoreCase("/") && (type == null || type.equalsIgnoreCase("folder"))) {
					//don't do anything it exists
				} else if(properties == null) {
					//do nothing if empty
				} else {
					// parentFolder is null only before the first handled entry, so that one entry
					// is always filed into rootFolder even if its path is deeper.
					if(parentFolder == null) {
						//set the top folder - file this object in the new teamspace folder
						Logger.logDebug(this, methodName, request, "parentFolder was null, setting it to the root folder");
						parentFolder = rootFolder;
					} else {
						Logger.logDebug(this, methodName, request, "is not root folder");
						isRoot = false;
					}
					Logger.logDebug(this, methodName, request, "dumping root folder");
					int lastIndexofPathSymbol = path.lastIndexOf("/");
					Logger.logDebug(this, methodName, request, "lastIndexofPathSymbol: " + lastIndexofPathSymbol);
					// The parent path is everything before the last slash, e.g. "/A/B" gives "/A"
					// and "/A" gives "".
					String parentPath = path.substring(0,lastIndexofPathSymbol);
					Logger.logDebug(this, methodName, request, "parentPath = " + parentPath);
					// Not at root, get the folder from the cache to set as a parent
					if(!isRoot) {
						Logger.logDebug(this, methodName, request, "get folder from cache: " + parentPath);
		                Enumeration keys = folderPathMap.keys();
		                 while(keys.hasMoreElements()){
		                   Logger.logDebug(this, methodName, request, "path cache contains key : " + keys.nextElement());
		                 }
		                 // Only folders are cached, so an entry whose parent path was a document,
		                 // or was never created, is filed into rootFolder.
		                 parentFolder = folderPathMap.get(parentPath);
		                 Logger.logDebug(this, methodName, request, "parentFolder: " + parentFolder);
		                 if(parentFolder == null) {
		                	 parentFolder = rootFolder;
		                 }
					} else {
						parentPath = path;
					}

					// Item type details of the parent are logged only above log level 3.
					if(Logger.getLogLevel() > 3) {
						this.debugData(parentFolder);
					}
					
					//two options:
					//1) folder (create folder here based on template entity, childComponents, criterias
					//2) document file document with content
					if(type != null && type.equals("folder")) {
						Logger.logDebug(this, methodName, request, "create folder");
						String className = (String)properties.get("documentType");
						Logger.logDebug(this, methodName, request, "className = " + className);
						
						// The criteria and child component values are JSON arrays serialized to
						// text here and parsed back below before being set as attributes.
						String criterias = properties.get("criterias").toString();
						
						
						Logger.logDebug(this, methodName, request, "criterias: " + criterias);
						
						
						String childCriterias = properties.get("childComponentValues").toString();
						Logger.logDebug(this, methodName, request, "childCriterias: " + childCriterias);
						
						
	                	try{
	                		DKDDO folder = connection.getDatastore().createDDO(className, (short) 2);
	                		
	                		// Places the new folder under parentFolder with the entry's name
	                		// before its attributes are set.
	                		CM8FolderUtils.setHierarchicalAttrs(folder, parentFolder, name);
	                		JSONArray criteriasJsonArray = JSONArray.parse(criterias);
	        				JSONArray childCriteriasJsonArray = JSONArray.parse(childCriterias);
	                		addItemUtil.setItemTypeAttributes(className, criteriasJsonArray, childCriteriasJsonArray, folder);
	                		
	                		CMEntity entity = connection.getEntity(CMBaseUtil._getEntityName(folder.getPidObject().getObjectType()));
	                		boolean isItemTypeLevelSec = entity.isItemTypeLevelACL();
	                		// When the item type does not carry its own item-type-level ACL, the
	                		// folder gets the teamspace's ACL code so it shares the teamspace's
	                		// access rules.
	                		if(!isItemTypeLevelSec) {
	                			short propertyID = folder.propertyId("SYSROOTATTRS.ACLCODE");
	                			Logger.logDebug(this, methodName, request, "set acl property name:  " + aclName);
	                			folder.setProperty(propertyID, aclName);
	                		}
	    					connection.getDatastore().addObject(folder, 0);
	    					Logger.logDebug(this, methodName, request, "add folder to cache: " + parentPath);
	    					// Cached by the folder's own full path, so entries below it find it as
	    					// their parent.
	    					folderPathMap.put(path, folder);
	    					this.dumpDdo(folder);
	                	}catch(Exception e){									
	                		Logger.logError(this, methodName, request, "Error setting the citeria data on the folder object");
	                		Logger.logError(this, methodName, request, e);
	                		// A failed folder aborts the whole walk with code 1088, which makes
	                		// createTeamspace roll back.
	                		throw new TeamspaceException(e, 1088);
	                	}
					} else {

						try {
							
							// The entry's docid points to an existing item, which is retrieved
							// before filing.
							String docId = (String) properties.get("docid");
		                	Logger.logDebug(this, methodName, request, "about to file document: " + name);
		                	
		                	Logger.logDebug(this, methodName, request, "fetching the item");
		                	DKDDO ddoItem = CM8AddItemUtil.retrieveDDO(docId, this.request, this.connection);
		                	this.dumpDdo(ddoItem);
		                	Boolean copy = (Boolean)jsonItem.get("IsCopy");
		                	// A missing IsCopy flag means the existing item is filed rather than
		                	// copied.
		                	boolean isCopy = copy == null ? false : copy;
		                	Logger.logDebug(this, methodName, request, "isCopy: " + isCopy);
		                	if(isCopy) {
		                		//create the object with all attributes and resources
		                		this.createDocumentCopy(parentFolder, ddoItem, aclName);
		                	} else {
		        				this.addItemUtil.addItemToFolder(parentFolder, ddoItem, this.request);
		                	}
						} catch (Throwable e) {
							Logger.logError(this, methodName, request, e);
						}
					}
				}
			}
		} else {
			Logger.logDebug(this, methodName, request, "foldersJsonArray is null or empty");
		}
		
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Logs the item's fields and whether its item type is hierarchical and folders-only;
	 * createTeamspace's folder walk calls it only above log level 3. Errors are only logged.
	 */
	private void debugData(DKDDO itemDDO) {
		final String methodName = "debugData";
		
		this.dumpDdo(itemDDO);
		try {
			String itemTypeName = CMBaseUtil._getEntityName(itemDDO.getObjectType());
			DKDatastoreDefICM dsDef = (DKDatastoreDefICM)connection.getDatastore().datastoreDef();
			DKItemTypeDefICM itemType = null;
				itemType = (DKItemTypeDefICM)dsDef.retrieveEntity(itemTypeName);
			
				Logger.logDebug(this, methodName, request, "parentFolder: " + itemTypeName);
				Logger.logDebug(this, methodName, request, "itemType.isHierarchical(): " + itemType.isHierarchical());
				Logger.logDebug(this, methodName, request, "itemType.foldersOnly()(): " + itemType.foldersOnly());
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}
	}

	/**
	 * Creates a new item of the source's item type, copies its simple attributes and its resource
	 * and part content, gives it the teamspace ACL when the type has no item-type-level ACL, adds
	 * it, then files it into parentFolder. Every error is logged and swallowed, so the caller
	 * cannot tell whether the copy was made.
	 */
	private void createDocumentCopy(DKDDO parentFolder, DKDDO sourceDDO,
			String aclName) {
		final String methodName = "createDocumentCopy";
		Logger.logEntry(this, methodName, request);
		
		try {
			new CM8AddItemUtil(null, connection.getDatastore(), wcDateFormats);
			String itemTypeName = CMBaseUtil._getEntityName(sourceDDO.getPidObject().getObjectType());
			Logger.logDebug(this, methodName, request, "itemTypeName: " + itemTypeName);
			DKDDO targetDdo = connection.getDatastore().createDDO(itemTypeName, (short) 1);
			
			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
			dkRetrieveOptions.linksOutbound(false);
			dkRetrieveOptions.baseAttributes(true);
			dkRetrieveOptions.childAttributes(false);
			dkRetrieveOptions.childListOneLevel(false);
			dkRetrieveOptions.basePropertyCheckedOutDetails(true);
			// Resource content and the parts list with part attributes are retrieved so
			// copyResourceAndPartContent has the content to copy.
			dkRetrieveOptions.resourceContent(true);

			//partsList, partAttributes
			dkRetrieveOptions.partsList(true);
			dkRetrieveOptions.partsAttributes(true);

			DKPidICM pid = (DKPidICM)sourceDDO.getPidObject();
			if (pid.getVersionNumber().equals("0"))
			{
			    pid.setVersionNumber("1");
				dkRetrieveOptions.functionVersionLatest(true);
			}
			sourceDDO.retrieve(dkRetrieveOptions.dkNVPair());
			
			// Data ids run from 1 to dataCount inclusive.
			for (short dataid = 1 ; dataid <= sourceDDO.dataCount() ; dataid++)
			{		
				Logger.logDebug(this, methodName, request, "Data:     Name:  "+ sourceDDO.getDataName(dataid) + "  (" + sourceDDO.getDataNameSpace(dataid) + ")");

	            String name = sourceDDO.getDataName(dataid);
                Object value = sourceDDO.getData(dataid);
				Short type = (Short)sourceDDO.getDataPropertyByName(dataid, "type");
				
                // copy only simple attribute values (string, numeric, date/time and byte array types)
                switch(type.intValue())
                {
	                case 1:
	                case 3:
	                case 4:
	                case 5:
	                case 6:
	                case 10:
	                case 11:
	                case 7:
	                case 8:
	                case 9:
	            	    Logger.logDebug(this, methodName, request, "Adding name: " + name + " : with value : " + value);
	                	// Each value is set on the attribute of the same name in the target, so
	                	// source and target must share the attribute names of their common item
	                	// type.
	                	targetDdo.setData(targetDdo.dataId("ATTR", name), value);
	                	break;
                   default:
                }
				
			}

			//add content
			addItemUtil.copyResourceAndPartContent(sourceDDO, targetDdo);
			                		
			CMEntity entity = connection.getEntity(CMBaseUtil._getEntityName(targetDdo.getPidObject().getObjectType()));
			Logger.logDebug(this, methodName, request, "entity.getName(): " + entity.getName());
    		boolean isItemTypeLevelSec = entity.isItemTypeLevelACL();
    		if(!isItemTypeLevelSec) {
    			short propertyID = targetDdo.propertyId("SYSROOTATTRS.ACLCODE");
    			Logger.logDebug(this, methodName, request, "set acl property name:  " + aclName);
    			targetDdo.setProperty(propertyID, aclName);
    		}
            //parts are copied above to the ddo that is creating the item
            Logger.logDebug(this, methodName, request, "Invoking Add");
            // The new item is added to the repository first and only then filed into the folder.
            targetDdo.add();
			
			addItemUtil.addItemToFolder(parentFolder, targetDdo, this.request);

		} catch (DKUsageError e) {
			Logger.logError(this, methodName, request, e);
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}
		
		Logger.logExit(this, methodName, request);
	}
	
	/** Run a query against the repository.
	 */
	@SuppressWarnings(RAWTYPES)
	protected dkResultSetCursor runQuery(String queryString,
			boolean retrieveLatestVersion, boolean childComponents,
			boolean useMaxResults)
	{
		final String methodName = "runQuery";
		DKNVPair[] options = null;
		
		
		dkResultSetCursor cursor = null;
		
		try
		{
			// retrieve options
			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
					.createInstance(connection.getDatastore());
			dkRetrieveOptions.baseAttributes(true);
			// only retrieve latest version
			dkRetrieveOptions.functionVersionLatest(true);
			// retrieve the checked out details
			dkRetrieveOptions.basePropertyCheckedOutDetails(true);
			
			// Get the list of child components
			dkRetrieveOptions.childListOneLevel(childComponents);
			// Retrieve the attributes of the child components
			dkRetrieveOptions.childAttributes(childComponents);
	        // Set Link Item Type Filter, this will be the filter to 
	        // only return items of this type
			dkRetrieveOptions.linksTypeFilter("DKFolder");

			// With useMaxResults the MAX_RESULTS option is added before the retrieve option; the
			// paged methods pass false and stop reading the cursor themselves.
			if (useMaxResults) {
				options = new DKNVPair[] {
					// set option for MAX RESULTS for unlimited
					new DKNVPair("MAX_RESULTS", "0"),
					// set option for retrieve option
					new DKNVPair("RETRIEVE_OPTION", dkRetrieveOptions),
					// needed as end options
					new DKNVPair("End", null) };
			} else {
				options = new DKNVPair[] {
					// set option for retrieve option
					new DKNVPair("RETRIEVE_OPTION", dkRetrieveOptions),
					// needed as end options
					new DKNVPair("End", null) };
			}

			
			
			CMQueryService query = new CMQueryService(request, connection);
			
			// The start time returned here is passed back to logPerf after the query so the
			// elapsed time is logged.
			Date date = Logger.logPerf(
					this,
					methodName,
					request,
					"teamspaces retrieve started");
			
			cursor = query.execute(queryString, options);

			Logger.logPerf(this, methodName, request,
					date, "teamspaces retrieve completed");
			
		} catch (Exception e) {
			Logger.logError(this, methodName, request, "Error executing query " + e.getMessage());
			Logger.logError(this, methodName, request, e);
		}
			
		return cursor;
	}

	/**
	 * Checks out the teamspace, appends a search entry with id, name, description and MIME type to
	 * the JSON in its first child, writes the JSON back, and in the finally block updates the item
	 * when it is checked out. The JSON is read from the instance child type only. Any failure
	 * becomes TeamspaceException 1089.
	 */
	public void addSearchTemplate(String teamspaceId, String id, String templateName, String templateDesc, String templateMimeType)  throws TeamspaceException {
		final String methodName = "addSearchTemplate";
		Logger.logEntry(this, methodName, request);
		String json = null;
		Logger.logEntry(this, methodName, request);

		DKDDO icmddo = null;
		dkDatastoreExt dsExt = null;
		try{
			// When building the DDO or getting the extension fails, the error is only logged and
			// the null values fail later inside the main block.
			icmddo = connection.getDatastore().createDDOFromPID(teamspaceId);
			dsExt = (dkDatastoreExt)connection.getDatastore().getExtension("DATASTORE_EXTENSION");
		}catch(Exception e1){
			Logger.logError(this, methodName, request, e1);
		}
		try
		{
			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
			
			dkRetrieveOptions.linksOutbound(false);
			dkRetrieveOptions.baseAttributes(true);
			dkRetrieveOptions.childAttributes(true);
			dkRetrieveOptions.childListOneLevel(true);
			// Set Link Item Type Filter, this will be the filter to 
			// only return items of this type
			dkRetrieveOptions.linksTypeFilter("DKFolder");
			dkRetrieveOptions.basePropertyCheckedOutDetails(true);
			
			DKPidICM pid = (DKPidICM)icmddo.getPidObject();
	        if (pid.getVersionNumber().equals("0"))
	        {
	            pid.setVersionNumber("1");
				dkRetrieveOptions.functionVersionLatest(true);
	        }
			icmddo.retrieve(dkRetrieveOptions.dkNVPair());
			String currentUser = dsExt.getDatastore().userName();
			String checkedOutBy = dsExt.checkedOutUserid(icmddo);
			boolean isCheckedOut = false;
			Logger.logDebug(this, methodName, request, "checked out by =" + checkedOutBy);
			Logger.logDebug(this, methodName, request, "user name currently logged on=" + currentUser);
			
			// The item is checked out unless it already is, so the update in the finally block can
			// save the JSON change.
			if(!dsExt.isCheckedOut(icmddo)) {
				Logger.logDebug(this, methodName, request, "item not checked out.  About to check it out ");
				connection.getDatastore().checkOut(icmddo);
			}
			
			String teamspaceChild = TEAMSPACE_CLASS_CHILD;
			short dataid = icmddo.dataId("CHILD", teamspaceChild);
			DKChildCollection children = (DKChildCollection) icmddo.getData(dataid);
			
			// A missing child collection throws here and is wrapped in the TeamspaceException
			// below.
			dkIterator iterator = children.createIterator();
			DKDDO child = null;
			// Only the first child is used; with none, nothing is changed.
			if(iterator.more()) {
				child = (DKDDO) iterator.next();
			}
			if (child != null) {
				json = (String) child.getDataByName("clbJSONData");
				if(json != null) {
					Logger.logDebug(this, methodName, request, "json data: " + json);
					// Replaces the shared teamspaceDB with this teamspace's JSON.
					this.teamspaceDB = new TeamspaceDB(request, json);

					// add the id/name pair of the search to the JSON
					JSONObject search = new JSONObject();
					search.put("id", id);
					search.put("name", templateName);
					search.put("description", templateDesc);	
					search.put("mimeType", templateMimeType);	
					teamspaceDB.addSearch(search);
					// The whole JSON, with the new search added, is serialized and written back to
					// the child's JSON attribute.
					json = this.teamspaceDB.toJson();
					Logger.logDebug(this, methodName, request,"Setting json data: " + json);

					child.setData(child.dataId("ATTR", "clbJSONData"), json);
				} else {
					Logger.logDebug(this, methodName, request,"json was null");
				}
			}
			if(dsExt.isCheckedOut(icmddo)) {
				Logger.logDebug(this, methodName, request, "Item is checked out ");
			}
		} catch (Exception ex) {
			Logger.logError(this, methodName, request, ex);

			throw new TeamspaceException("Failed to edit teamspace!", ex, 1089);
		} finally {
			try {
				// The item is saved only while it is checked out, including after a failure in the
				// main block.
				if(icmddo != null && dsExt.isCheckedOut(icmddo)) {
					icmddo.update(8192);
				}
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
			}
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Retrieves teamspaces of every state and leaves offline instances out.
	 */
	public List<Teamspace> retrieveTeamspaces(String type, String retrievalOption, boolean validateTemplateData) throws com.ibm.ecm.security.SecurityException, TeamspaceException {
		return this.retrieveTeamspaces(type, "all", retrievalOption, validateTemplateData, false);
	
	}

	public List<DKDDO> findTeamspaces(String type, String state) throws com.ibm.ecm.security.SecurityException, TeamspaceException {
		final String methodName = "findTeamspace";
		Logger.logEntry(this, methodName, request);
		List<DKDDO> teamspaceObjs = new ArrayList<DKDDO>();
		Logger.logDebug(this, methodName, request, "type: " + type);
		Logger.logDebug(this, methodName, request, "state: " + state);

		DKDDO ddo = null;
		dkResultSetCursor cursor = null;
		List<DKDDO> list = new ArrayList<DKDDO>();

		String teamspaceClass = TEAMSPACE_CLASS;
		if(type.equals("template")) {
			teamspaceClass = TEAMSPACE_TEMPLATE_CLASS;
		}
		
		
		String queryString = "/" + teamspaceClass + "[@" + TEAMSPACE_PROP_STATE + "=" + (BaseTeamspaceService.State.getEnum(state).getValue()) + "]";
		try {
			cursor = runQuery(queryString, true, false, true);
	
			while ((ddo = cursor.fetchNext()) != null) {
				list.add(ddo);
			}
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		} finally {
			// The cursor is always destroyed, and errors while doing so are only logged.
			if (cursor != null) {
				try {
					cursor.destroy();
				} catch (DKException e) {
					Logger.logError(this, methodName, request, e);
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
			}
		}
		Logger.logExit(this, methodName, request);
		
		return list;
	}

	/**
	 * Builds the query by priority: for "instance" with getOffline, states other than deleted; for
	 * "instance" alone, only published; otherwise the given state unless it is "all". For example
	 * type "template", option "template" and state "all" give "/ICMTeamspaceTemplate". Each item
	 * becomes a Teamspace through createTeamspaceObject, items with no name are skipped, and
	 * errors are logged and give the teamspaces gathered so far.
	 */
	public List<Teamspace> retrieveTeamspaces(String type, String state, String retrievalOption, boolean validateTemplateData, boolean getOffline) throws com.ibm.ecm.security.SecurityException, TeamspaceException {
		final String methodName = "retrieveTeamspaces";
		Logger.logEntry(this, methodName, request);
		List<Teamspace> teamspaces = new ArrayList<Teamspace>();
		Logger.logDebug(this, methodName, request, "type: " + type);
		Logger.logDebug(this, methodName, request, "state: " + state);
		Logger.logDebug(this, methodName, request, "retrievalOption " + retrievalOption);

		dkResultSetCursor cursor = null;

		String teamspaceClass = TEAMSPACE_CLASS;
		if(type.equals("template")) {
			teamspaceClass = TEAMSPACE_TEMPLATE_CLASS;
		}
		String queryString = "/" + teamspaceClass;
		if(retrievalOption.equals("instance") && getOffline) {
			queryString = "/" + teamspaceClass + "[@" + TEAMSPACE_PROP_STATE + "!=" + (BaseTeamspaceService.State.getEnum("deleted").getValue()) + "]";
		} else if (retrievalOption.equals("instance")) {
			queryString = "/" + teamspaceClass + "[@" + TEAMSPACE_PROP_STATE + "=" + (BaseTeamspaceService.State.getEnum("published").getValue()) + "]";
		} else if (!state.equalsIgnoreCase("all")) {
			queryString = "/" + teamspaceClass + "[@" + TEAMSPACE_PROP_STATE + "=" + (BaseTeamspaceService.State.getEnum(state).getValue()) + "]";
		}
		Logger.logDebug(this, methodName, request, "queryString: " + queryString);
		try {			
			// Only "allData" retrieves child components, which carry the JSON that
			// createTeamspaceObject reads for the other JSON-based options.
			if(retrievalOption.equalsIgnoreCase("allData")) {
				cursor = runQuery(queryString, true, true, true);
			} else {
				cursor = runQuery(queryString, true, false, true);
				
			}

			DKDDO ddo;
			Teamspace teamspace = null;
			if (cursor != null) {
				while ((ddo = cursor.fetchNext()) != null) {
					teamspace = this.createTeamspaceObject(ddo, retrievalOption, type, validateTemplateData);
					this._logTeamspaceObject(teamspace, methodName);
					if(teamspace != null) {
						teamspaces.add(teamspace);
					}
				}
			}
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		} finally {
			if (cursor != null) {
				try {
					cursor.destroy();
				} catch (DKException e) {
					Logger.logError(this, methodName, request, e);
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
			}
		}

		Logger.logExit(this, methodName, request);
		Logger.logDebug(this, methodName, request, "teamspace size: " + teamspaces.size());
		return teamspaces;
	}
	
	
	public CM8PagedTeamspaceOutput retrieveTeamspacesPaged(String type, String state,
			String retrievalOption, int pageSize, String orderBy, boolean descending,
			JSONObject jsonFilterCriteria, boolean getOffline) throws com.ibm.ecm.security.SecurityException, TeamspaceException {
		final String methodName = "retrieveTeamspacesPaged";
		Logger.logEntry(this, methodName, request);
		CM8PagedTeamspaceOutput pagedTeamspaces = new CM8PagedTeamspaceOutput();
		pagedTeamspaces.teamspaces = new ArrayList<Teamspace>();
		
		Logger.logDebug(this, methodName, request, "type: " + type);
		Logger.logDebug(this, methodName, request, "state: " + state);
		Logger.logDebug(this, methodName, request, "retrievalOption " + retrievalOption);

		dkResultSetCursor cursor = null;

		pagedTeamspaces.className = TEAMSPACE_CLASS;
		if(type.equals("template")) {
			pagedTeamspaces.className = TEAMSPACE_TEMPLATE_CLASS;
		}
		StringBuilder queryString = new StringBuilder();
		queryString.append("/");
		queryString.append(pagedTeamspaces.className);
		
		// The bracket opened here holds the state predicate and is closed after the filter.
		if (retrievalOption.equals("instance") || !state.equalsIgnoreCase("all")) {
			queryString.append("[@" );
			queryString.append(TEAMSPACE_PROP_STATE);
		}

		// Check if off-line and add proper filter
		if(retrievalOption.equals("instance") && getOffline) {
			queryString.append( "!=");
			queryString.append((BaseTeamspaceService.State.getEnum("deleted").getValue()));
		} else if (retrievalOption.equals("instance")) {
			queryString.append("=");
			queryString.append((BaseTeamspaceService.State.getEnum("published").getValue()));
		} else if (!state.equalsIgnoreCase("all")) {
			queryString.append("=");
			queryString.append((BaseTeamspaceService.State.getEnum(state).getValue()));
		}
		
		String filterConditions = null;
		if(jsonFilterCriteria != null ) {
			filterConditions = this.getFilterConditions( jsonFilterCriteria);
		}
		// Without a state predicate the filter gets its own bracket; with one, it is joined to the
		// state predicate by AND inside the open bracket, which is then closed even when there is
		// no filter.
		if (!retrievalOption.equals("instance") && state.equalsIgnoreCase("all")) {
			if (filterConditions != null) {
				queryString.append("[");
				queryString.append(filterConditions);
				queryString.append("]");
			}
		} else {
			if (filterConditions != null) {
				queryString.append( " AND ");
				queryString.append( filterConditions);
			}
			queryString.append("]");
			
		}
			
		// Sort field by orderBy: "desc" sorts by description, "lastModified" by last change time,
		// "lastModifiedUser" by creator id, and anything else, including null, by title.
		StringBuilder sortByClause = new StringBuilder( " SORTBY (@");  
		if( orderBy != null)
		{
			if( orderBy.equalsIgnoreCase("desc"))
			{
				sortByClause.append(TEAMSPACE_PROP_DESCRIPTION);
			}
			else if( orderBy.equalsIgnoreCase("lastModified"))
			{
				sortByClause.append("SYSROOTATTRS.LASTCHANGEDTS");
			}
			else if( orderBy.equalsIgnoreCase("lastModifiedUser"))
			{
				sortByClause.append("SYSROOTATTRS.CREATEUSERID");
			}
			else {
				sortByClause.append(TEAMSPACE_PROP_NAME);
			}
		}
		else
		{
			sortByClause.append(TEAMSPACE_PROP_NAME);
		}
		
		if( descending)
		{
			sortByClause.append( " DESCENDING)");
		}
		else
		{
			sortByClause.append( ")");
		}
		
		queryString.append( sortByClause.toString());
		pagedTeamspaces.queryString = queryString.toString();
		
		Logger.logDebug(this, methodName, request, "queryString: " + pagedTeamspaces.queryString);
		
		// Try to run query and create teamspace objects
		try {			
			if(retrievalOption.equalsIgnoreCase("allData")) {
				// No MAX_RESULTS option is passed; the loop below stops after one row past the
				// page.
				cursor = runQuery(pagedTeamspaces.queryString, true, true, false);
			} else {
				cursor = runQuery(pagedTeamspaces.queryString, true, false, false);				
			}

			DKDDO ddo;
			Teamspace teamspace = null;
			if (cursor != null) {
				int count = 0;
				// One extra row is read to learn whether more exist. With pageSize 20, rows 1 to
				// 20 are converted, row 21 sets hasMore and stops the loop; with pageSize 0 the
				// first row sets hasMore and the page is empty.
				while ((ddo = cursor.fetchNext()) != null) {
					count++;
					if( count > pageSize)
					{
						pagedTeamspaces.hasMore = true;
						break;
					}
					teamspace = this.createTeamspaceObject(ddo, retrievalOption, type, false);
					this._logTeamspaceObject(teamspace, methodName);
					if(teamspace != null) {
						pagedTeamspaces.teamspaces.add(teamspace);
					}
				}
			}
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		} finally {
			if (cursor != null) {
				try {
					cursor.destroy();
				} catch (DKException e) {
					Logger.logError(this, methodName, request, e);
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
			}
		}

		Logger.logExit(this, methodName, request);
		Logger.logDebug(this, methodName, request, "teamspace size: " + pagedTeamspaces.teamspaces.size());
		return pagedTeamspaces;
	}

	/**
	 * Joins one parenthesized LIKE condition per entry, with OR for connector "any" and AND for
	 * "all". Operators map "contain" to "%v%", "startWith" to "v%" and "endWith" to "%v"; any
	 * other operator leaves just the quoted value. Field "name" tests the title, "desc" the
	 * description, and any other field either of them.
	 */
	private String getFilterConditions(JSONObject jsonFilterConditions) {
		// expected form: {"type":"any","conditions":[{"name":"name","condition":"startWith","value":"j"},
		// {"name":"desc","condition":"startWith","value":"j"}]}
		StringBuilder filterConditions = new StringBuilder();
		String connectorType = (String)jsonFilterConditions.get("type");
		JSONArray jsonConditions = (JSONArray)jsonFilterConditions.get("conditions");
		filterConditions.append(" (");
		for (int index = 0; index < jsonConditions.size(); index++) {
			if(index > 0) {
				if(connectorType.equalsIgnoreCase("any")) {
					filterConditions.append(" OR ");
				} else if(connectorType.equalsIgnoreCase("all")) {
					filterConditions.append(" AND ");					
				}
			}
			JSONObject condition = (JSONObject) jsonConditions.get(index);
			String name = (String)condition.get("name");
			String operator = (String)condition.get("condition");
			String sqlOperator = "LIKE";
			// supported conditions: "contain", "startWith", "endWith"
			
			String value = (String)condition.get("value");
			// double embedded quotes so the value cannot end the string literal
			if(value != null) {
				// For example the value a"b becomes a""b, giving the literal "a""b%" for
				// startWith.
				value = value.replace("\"", "\"\"");
			}
			StringBuilder sqlValue = new StringBuilder();
			sqlValue.append("\"");
			if(operator.equalsIgnoreCase("contain")) {
				sqlValue.append("%");
				sqlValue.append(value);
				sqlValue.append("%");
			} else if(operator.equalsIgnoreCase("startWith")) {
				sqlValue.append(value);
				sqlValue.append("%");
			} else if(operator.equalsIgnoreCase("endWith")) {
				sqlValue.append("%");
				sqlValue.append(value);
			}
			sqlValue.append("\"");
			filterConditions.append("(");
			// An unknown field name produces "( title condition ) OR ( description condition )" so
			// the value may match either.
			if(name.equalsIgnoreCase("name")) {
				filterConditions.append(this.getCondition(TEAMSPACE_PROP_NAME, sqlOperator, sqlValue.toString()));	
			} else if(name.equalsIgnoreCase("desc")) {
				filterConditions.append(this.getCondition(TEAMSPACE_PROP_DESCRIPTION, sqlOperator, sqlValue.toString()));
			} else {
				filterConditions.append(" (");
				filterConditions.append(this.getCondition(TEAMSPACE_PROP_NAME, sqlOperator, sqlValue.toString()));
				filterConditions.append(" ) OR (");
				filterConditions.append(this.getCondition(TEAMSPACE_PROP_DESCRIPTION, sqlOperator, sqlValue.toString()));
				filterConditions.append(" )");
			}
			filterConditions.append(") ");
		}
		
		filterConditions.append(") ");
		return filterConditions.toString();
	}

	private String getCondition(String name, String operator, String value) {
		StringBuilder Condition = new StringBuilder();
		Condition.append(" @");
		Condition.append(name);
		Condition.append(" ");
		Condition.append(operator);
		Condition.append(" ");
		Condition.append(value);
		Condition.append(" ");
		
		return Condition.toString();
	}

	/**
	 * Reruns the stored query, skips itemsToSkip rows, converts up to newItemsToRetrieve rows and
	 * sets hasMore when one more row follows. With itemsToSkip 20 and newItemsToRetrieve 20, rows
	 * 1 to 20 are skipped, rows 21 to 40 are converted, and row 41 sets hasMore. Template data is
	 * never validated here, and errors are logged and give the teamspaces gathered so far.
	 */
	public CM8PagedTeamspaceOutput retrieveNextTeamspacePage(String queryString, int itemsToSkip, int newItemsToRetrieve,
			String retrievalOption, String type) {
		final String methodName = "retrieveTeamspacesPaged";
		Logger.logEntry(this, methodName, request);
		CM8PagedTeamspaceOutput pagedTeamspaces = new CM8PagedTeamspaceOutput();
		pagedTeamspaces.teamspaces = new ArrayList<Teamspace>();

		pagedTeamspaces.queryString = queryString;
		Logger.logDebug(this, methodName, request, "queryString: " + queryString);
		Logger.logDebug(this, methodName, request, "itemsToSkip: " + itemsToSkip);
		Logger.logDebug(this, methodName, request, "newItemsToRetrieve: " + newItemsToRetrieve);
		dkResultSetCursor cursor = null;
		
		// Try to run query and create teamspace objects
		try {			
			if(retrievalOption.equalsIgnoreCase("allData")) {
				cursor = runQuery(pagedTeamspaces.queryString, true, true, false);
			} else {
				cursor = runQuery(pagedTeamspaces.queryString, true, false, false);				
			}

			DKDDO ddo;
			Teamspace teamspace = null;
			if (cursor != null) {
				int count = 0;
				int skipped = 0;
				while ((ddo = cursor.fetchNext()) != null) {
					
					// Skipped rows are still fetched from the cursor; they are just not converted.
					if( skipped < itemsToSkip)
					{
						skipped++;
						continue;
					}
					else
					{
						count++;
						if( count > newItemsToRetrieve)
						{
							pagedTeamspaces.hasMore = true;
							break;
						}
					}
					
					teamspace = this.createTeamspaceObject(ddo, retrievalOption, type, false);
					this._logTeamspaceObject(teamspace, methodName);
					if(teamspace != null) {
						pagedTeamspaces.teamspaces.add(teamspace);
					}
				}
			}
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		} finally {
			if (cursor != null) {
				try {
					cursor.destroy();
				} catch (DKException e) {
					Logger.logError(this, methodName, request, e);
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
			}
		}

		Logger.logExit(this, methodName, request);
		Logger.logDebug(this, methodName, request, "teamspace size: " + pagedTeamspaces.teamspaces.size());
		return pagedTeamspaces;
	}
	
	/**
	 * A null teamspace is logged as such, since createTeamspaceObject returns null for items
	 * without a name attribute.
	 */
	private void _logTeamspaceObject(Teamspace teamspace, String methodName) {
		if(teamspace != null) {
			Logger.logDebug(this, methodName, request, "-----------------------------------------------------------------");
			Logger.logDebug(this, methodName, request, "teamspace.getName(): " + teamspace.getName());
			Logger.logDebug(this, methodName, request, "teamspace.getDescription(): " + teamspace.getDescription());
			Logger.logDebug(this, methodName, request, "teamspace.getType(): " + teamspace.getType());
			Logger.logDebug(this, methodName, request, "teamspace.getId(): " + teamspace.getId());
			Logger.logDebug(this, methodName, request, "teamspace.getState(): " + teamspace.getState());
			Logger.logDebug(this, methodName, request, "teamspace.getTemplateId(): " + teamspace.getTemplateId());
			
		} else {
			Logger.logDebug(this, methodName, request, "The teamspace is null, check to make sure the data model .");
		}
	}

	public void deleteTeamspace(Teamspace teamspace, String type) throws TeamspaceException {
		this.deleteTeamspace(teamspace.getId(), type);
	}

	/**
	 * Templates are removed from the repository; instances are only marked with the deleted state
	 * and stay stored. Returns without doing anything when the datastore is missing or
	 * disconnected. Repository errors on retrieve, checkout or delete are logged only; other
	 * failures become TeamspaceException 1090.
	 */
	public void deleteTeamspace(String teamspaceId, String type) throws TeamspaceException {
		final String methodName = "deleteTeamspace";
		Logger.logEntry(this, methodName, request);
		try {
			Logger.logInfo(this, methodName, request, "Delete teamspace called " + teamspaceId);
			DKDDO icmddo = null;
			dkDatastoreExt dsExt = null;
			try{
				// The DDO is built before the connection check below, so an error here is only
				// logged and the method may still return early.
				icmddo = connection.getDatastore().createDDOFromPID(teamspaceId);
				dsExt = (dkDatastoreExt)connection.getDatastore().getExtension("DATASTORE_EXTENSION");
			}catch(Exception e1){
				Logger.logError(this, methodName, request, e1);
			}
			if (connection.getDatastore() == null || connection.getDatastore().isConnected() == false) {
				Logger.logExit(this, methodName, request);
				return;
			}
			try
			{
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
				
				dkRetrieveOptions.linksOutbound(true);
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.childAttributes(true);
				dkRetrieveOptions.childListOneLevel(true);
				// Set Link Item Type Filter, this will be the filter to 
				// only return items of this type
				dkRetrieveOptions.linksTypeFilter("DKFolder");
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);
				
				DKPidICM pid = (DKPidICM)icmddo.getPidObject();
		        if (pid.getVersionNumber().equals("0"))
		        {
		            pid.setVersionNumber("1");
					dkRetrieveOptions.functionVersionLatest(true);
		        }
				icmddo.retrieve(dkRetrieveOptions.dkNVPair());
				String teamspaceName = (String)icmddo.getDataByName(TEAMSPACE_PROP_NAME);
				Logger.logDebug(this, methodName, request, "Deleting teamspaceName = " + teamspaceName);
				Logger.logDebug(this, methodName, request, "type = " + type);

				// Make sure item is checked out before deleting or updating it
				String userid = null;
				try {
					// A null checked-out user id is read as "not checked out" and triggers a
					// checkout, which both the delete and the state update need.
					userid = (String) icmddo.getPropertyByName("Checked_Out_UserID");
				} catch (DKUsageError e) {
					Logger.logError(this, methodName, request, e);
				}
				if (userid == null)
				{
					Logger.logDebug(this, methodName, request, "Invoking checkout");
					connection.getDatastore().checkOut(icmddo);
				}

				if(StringUtils.equals(type, "template")) {
					Logger.logDebug(this, methodName, request, "Invoking deleteObject");
					connection.getDatastore().deleteObject(icmddo, -1);					
				} else {
					Logger.logDebug(this, methodName, request, "Invoking setData");
		        	// Soft delete: the state becomes DELETED and is saved, so instance queries
		        	// that ask for published, or for anything but deleted, no longer return it.
		        	Integer state = BaseTeamspaceService.State.DELETED.getValue();
					icmddo.setData(icmddo.dataId("ATTR", TEAMSPACE_PROP_STATE), (state));
					Logger.logDebug(this, methodName, request, "Invoking update on ddo");
					icmddo.update(8192);
				}
			} catch (DKException dke1) {
				Logger.logError(this, methodName, request, dke1);
			}finally {
				try {
					// An instance still checked out after the block above, for example because it
					// failed before its update, is saved again; a deleted template is not touched.
					if(!StringUtils.equals(type, "template") && icmddo != null && dsExt.isCheckedOut(icmddo)) {
						icmddo.update(8192);
					}
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
				}
					
			}
			
			Logger.logExit(this, methodName, request);
		} catch (Exception e) {
			throw new TeamspaceException("Failed to delete the teamspace !", e, 1090);
		}
	}

	/**
	 * Used by createTeamspace after a failure; it goes through deleteTeamspace, so an instance is
	 * marked deleted and a template removed. Any error is ignored so the caller's original
	 * exception is the one reported.
	 */
	private void _rollBackItem(DKDDO item, String type) {
		final String methodName = "rollBackItem";
		Logger.logEntry(this, methodName, request);
		try{
			if(item != null){
				this.deleteTeamspace(item.getPidObject().pidString(), type);
			}
		}catch(Exception e){
			/*Ignore*/
		}
		Logger.logExit(this, methodName, request);
	}


	/**
	 * Retrieves one item with its ACL name, children and checkout details and converts it with
	 * createTeamspaceObject. Returns null when the datastore is missing or disconnected, when the
	 * retrieve throws a DKException, or when the item has no name. SecurityExceptions pass through
	 * unchanged; other failures become TeamspaceException 1092.
	 */
	public Teamspace retrieveTeamspace(String teamspaceId, String retrievalOptions, String type, boolean validateTemplateData)  throws TeamspaceException, com.ibm.ecm.security.SecurityException {
		final String methodName = "retrieveTeamspace";
		Logger.logEntry(this, methodName, request);
		Teamspace teamspace = null;
		try {
			Logger.logDebug(this, methodName, request, "retrievalOptions: " + retrievalOptions);

			if(connection.getDatastore() != null && connection.getDatastore().isConnected() != false) {
				DKDDO icmddo = connection.getDatastore().createDDOFromPID(teamspaceId);
				try
				{
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.basePropertyAclName(true);
					dkRetrieveOptions.childAttributes(true);
					dkRetrieveOptions.childListOneLevel(true);
					dkRetrieveOptions.basePropertyCheckedOutDetails(true);
					DKPidICM pid = (DKPidICM) icmddo.getPidObject();
					if (pid.getVersionNumber().equals("0")) {
						pid.setVersionNumber("1");
						dkRetrieveOptions.functionVersionLatest(true);
					}
					icmddo.retrieve(dkRetrieveOptions.dkNVPair());

					teamspace = this.createTeamspaceObject(icmddo, retrievalOptions, type, validateTemplateData);
					
				} catch (DKException dke1) {
					Logger.logError(this, methodName, request, dke1);
				}
			}
			
			Logger.logExit(this, methodName, request);
			return teamspace;
		} catch (com.ibm.ecm.security.SecurityException se) {
			// If we already have a SecurityException then just rethrow it
			throw (se);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			throw new TeamspaceException("Failed to retrieve the teamspace !", e, 1092);
		}
	}
	
	
	/**
	 * Logs each data item's name, type and value only when the log level equals 4; the closing
	 * separator and exit are logged at every level.
	 */
	private void dumpDdo(DKDDO ddoItem) {
        final String methodName = "dumpDdo";
 
        Logger.logEntry(this, methodName, request);
		
		if (ddoItem != null && Logger.getLogLevel() == 4)
		{
			try
			{
				Logger.logDebug(this, methodName, request, "--------------------------------------------------------");
				Logger.logDebug(this, methodName, request, "ddoItem pid:   " + ddoItem.getPidObject().pidString());
				Logger.logDebug(this, methodName, request, "Number of Attributes / Data Items: " + ddoItem.dataCount());
				for (short dataid = 1 ; dataid <= ddoItem.dataCount() ; dataid++)
				{
					
		            String name = ddoItem.getDataName(dataid);
					Object value = ddoItem.getData(dataid);
					Short type = (Short)ddoItem.getDataPropertyByName(dataid, "type");

		            try {
	            		Logger.logDebug(this, methodName, request, "retrieve ACL property from ddo");
					} catch (Exception e) {
					}
					// Translates the repository's numeric data type codes into readable names;
					// codes not listed are shown as "Unknown (code)".
					String typeDescription = "To Be Determined...";
					switch(type.intValue())
					{
					case 0: typeDescription = "Undefined"; break;
					case 1: typeDescription = "String"; break;
					case 3: typeDescription = "Short"; break;
					case 4: typeDescription = "Long"; break;
					case 5: typeDescription = "Float"; break;
					case 6: typeDescription = "Decimal"; break;
					case 7: typeDescription = "Date"; break;
					case 8: typeDescription = "Time"; break;
					case 9: typeDescription = "Timestamp"; break;
					case 10: typeDescription = "Double"; break;
					case 11: typeDescription = "Byte Array"; break;
					case 48: typeDescription = "DDO"; break;
					case 49: typeDescription = "XDO"; break;
					case 50: typeDescription = "Data Object Base"; break;
					case 1024: typeDescription = "Collection"; break;
					case 1071: typeDescription = "DKLinkCollection"; break;
					case 1072: typeDescription = "DDO Collection"; break;
					case 1073: typeDescription = "XDO Colleciton"; break;
					case 2048: typeDescription = "Array"; break;
					default: typeDescription = "Unknown (" + type + ")";
					}
					if (value != null)
					{
						Logger.logDebug(this, methodName, request, "Data Item '"  + name + "' of type '" + typeDescription + "' with value: " + value);
					}
					else
					{
						Logger.logDebug(this, methodName, request, "Data Item '"  + name + "' of type '" + typeDescription + "' with value: null");
					}
				}
					
			} catch (DKUsageError e) {
				Logger.logError(this, methodName, request, e);
			}
		}
		Logger.logDebug(this, methodName, request, "--------------------------------------------------------");
		Logger.logExit(this, methodName, request);
	}
	
	/** getTeamspaceDB
	 *  Creates an instance of a TeamspaceDB object from the json data child of the given ddo.
	 *  
	 *  The teamspace db object is the internal json object. It will hold methods to
	 *  access data inside the json object in order to generate the data consumed by the UI
	 *  
	 *   @param request
	 *   @param ddo
	 *   @param type - instance or template
	 *   @return the TeamspaceDB, or null if no json data is found
	 */
	public static TeamspaceDB getTeamspaceDBFromChild(HttpServletRequest request, DKDDO ddo, String type)
	{
		final String methodName = "getTeamspaceDBFromChild";
		TeamspaceDB teamspaceDB = null;
		try {
			String json = null;
			String teamspaceChild = TEAMSPACE_CLASS_CHILD;
			if(type.equals("template")) {
				teamspaceChild = TEAMSPACE_TEMPLATE_CLASS_CHILD;
			}
			// The child type is chosen from the type argument, so a template item read with type
			// "instance" finds no matching child.
			short dataid = ddo.dataId("CHILD", teamspaceChild);
			DKChildCollection children = (DKChildCollection) ddo.getData(dataid);
			dkIterator iterator = children.createIterator();
			
			DKDDO child = null;
			// Only the first child is read; with no child or no JSON attribute the result is null.
			if(iterator.more()) {
				child = (DKDDO) iterator.next();
			}
			if (child != null) {
			
			// localize role names before building the db
				json = (String) child.getDataByName(TEAMSPACE_PROP_JSON);
				if(json != null) {
					// Role names are localized for the request before the TeamspaceDB is built, so
					// role names in the returned JSON are in the user's language.
					json = TeamspaceUtil.localizeRoleNames( request, json);
					teamspaceDB = new TeamspaceDB(request, json);
				}
			}
			
		} catch (DKUsageError e) {
			Logger.logError(CM8TeamspaceService.class, methodName, request, e);
		}
		return teamspaceDB;
	}


	
	@SuppressWarnings("unused")
	private Teamspace createTeamspaceObject(DKDDO ddo, String retrievalOptions, String type, boolean validateTemplateData) throws com.ibm.ecm.security.SecurityException, TeamspaceException  {
		final String methodName = "createTeamspaceObject";
		Logger.logEntry(this, methodName, request);
		Teamspace teamspace = null;
         
		try {
			
			String modelVersion = null;
			AccessControlList acl = null;
			this.dumpDdo(ddo);
			
			Logger.logDebug(this, methodName, request, "retrievalOptions = " + retrievalOptions);
			String id = ddo.getPidObject().pidString();
			Logger.logDebug(this, methodName, request, "id = " + id);
			String teamspaceName ="";
				teamspaceName = (String)ddo.getDataByName(TEAMSPACE_PROP_NAME);
			Logger.logDebug(this, methodName, request, "teamspaceName = " + teamspaceName);
			Logger.logDebug(this, methodName, request, "type = " + type);
			String lastModifiedUser = "";
			// The last-changed user id is used here, unlike createTeamspace, which uses the
			// creator id for new items.
			short propID = ddo.propertyId("SYSROOTATTRS.LASTCHANGEDUSERID");
            if( propID != 0)
            {
                Object obj = ddo.getProperty( propID);
                lastModifiedUser = (String) obj;
            }
            
            propID = ddo.propertyId("SYSROOTATTRS.LASTCHANGEDTS");
            Timestamp lastModifiedTimeStamoObject = null;
            String lastModified = null;
            if( propID != 0)
            {
            	lastModifiedTimeStamoObject = (Timestamp) ddo.getProperty( propID);
            	lastModified = DateUtil.getISODateString(lastModifiedTimeStamoObject, true);
            }
			Logger.logDebug(this, methodName, request, "lastModified = " + lastModified);
			String description = "";
        	Integer tmpState = (Integer) ddo.getDataByName(TEAMSPACE_PROP_STATE);
			Logger.logDebug(this, methodName, request, "tmpState = " + tmpState);
			// A missing state attribute is treated as published; otherwise the stored integer is
			// mapped back to its state string.
			String state = BaseTeamspaceService.State.PUBLISHED.getStringValue();
			if (tmpState != null) {
	        	state = BaseTeamspaceService.State.getEnum(tmpState.intValue()).getStringValue();
			}
			Logger.logDebug(this, methodName, request, "state = " + state);
			//get default class
			String defaultClass = "";
			Logger.logDebug(this, methodName, request, "get teamspace default class ");
				defaultClass = (String)ddo.getDataByName(TEAMSPACE_PROP_DEFAULT_CLASS);
				Logger.logDebug(this, methodName, request,"defaultClass = " + defaultClass);

			description = (String)ddo.getDataByName(TEAMSPACE_PROP_DESCRIPTION);
			Logger.logDebug(this, methodName, request, "description = " + description);
			String json = null;
			boolean hasAdminPriv = false;
			
			// setup the db interface for the json data
			if((retrievalOptions.equals("allData")
					 || retrievalOptions.equals("classes")
					 || retrievalOptions.equals("searches")
					 || retrievalOptions.equals("columns")
					 || retrievalOptions.equals("team"))) {

				this.teamspaceDB = getTeamspaceDBFromChild(request, ddo, type);
				if (this.teamspaceDB != null) {
					json = this.teamspaceDB.getJson();
					Logger.logDebug(this, methodName, request, "json: " + json);
					
					modelVersion = this.teamspaceDB.geTeamspaceModelVersion();
				}
			}
			Logger.logDebug(this, methodName, request, "modelVersion: " + modelVersion);
			
			
			if (teamspaceName != null) {
				
				//ACL
				List<Subject> team = null;
		    	// ACL and admin privilege are read only for instances under "allData"; otherwise
		    	// acl stays null and hasAdminPriv false.
		    	if(type.equals("instance") && (retrievalOptions == null || (retrievalOptions != null && retrievalOptions.equals("allData")))) {
					Logger.logDebug(this, methodName, request, "retrieved ACL");
					acl = securityService.retrieveACL(ddo);
					
					try {
				        dkDatastoreExt dsExt = (dkDatastoreExt)connection.getDatastore().getExtension("DATASTORE_EXTENSION");
				        // A null privilege from getCommonPrivilege makes hasAdminPrivilege throw;
				        // the catch below logs it and hasAdminPriv stays false.
				        DKCommonPrivilege privilege = this.getCommonPrivilege(ddo , dsExt);
				        hasAdminPriv = privilege.hasAdminPrivilege();
						Logger.logDebug(this, methodName, request, "hasAdminPriv: " + hasAdminPriv);
					} catch (DKException e1) {
						Logger.logError(this, methodName, request, e1);
					} catch (Exception e1) {
						Logger.logError(this, methodName, request, e1);
					}
				}
				// Only "template" and "allData" put the JSON into the new object; the other
				// options create it without JSON.
				if(retrievalOptions.equals("template")
					|| retrievalOptions.equals("allData")
					) {
					Logger.logDebug(this, methodName, request, "create teamspace object and set json data");
				    teamspace = new Teamspace(request, teamspaceName, description, type, ddo.getPidObject().getObjectType(), json, null);
				} else {
					Logger.logDebug(this, methodName, request, "create teamspace object without setting json data");
				    teamspace = new Teamspace(request, teamspaceName, description, type, ddo.getPidObject().getObjectType(), null, null);
				}
				
				Logger.logDebug(this, methodName, request, "modelVersion: " + modelVersion);
				teamspace.setModelVersion(modelVersion);

				teamspace.setValidate( validateTemplateData);
		    	
				String currentUserName = this.connection.getUserId();
				Logger.logDebug(this, methodName, request, "currentUserName: " + currentUserName);
				
				// an admin gets a full owner role
				if(hasAdminPriv && teamspace.getCurrentUser() == null) {
					Logger.logDebug(this, methodName, request, "currentUser is an admin ");
					List<Role> roles = new ArrayList<Role>();
					
					List<String> privileges = Arrays.asList(CMDataModel.TEAMSPACE_OWNER_PRIVSET);
					List<String> mappedPrivileges = CM8SecurityUtils.getMappedPrivileges(privileges, hasAdminPriv, true);
					
		        	Role fullRole = new Role(SecurityConstants.AppPrivilegeSets.TEAMSPACE.getValue(),
		        			SecurityConstants.AppPrivilegeSets.TEAMSPACE.getValue(),
		        			SecurityConstants.AppPrivilegeSets.OWNER.getValue(), mappedPrivileges,
		        			SecurityConstants.AppPrivilegeSets.TEAMSPACE.getValue());
		        	roles.add(fullRole);

		    		// The user id is the upper-cased connection user id, matching the upper-cased
		    		// ids used for team members.
		    		CM8User user = new CM8User(currentUserName.toUpperCase(),
		    				currentUserName, null, null, roles);
		    		teamspace.setCurrentUser(user);
				}

		        teamspace.setState(state);
				teamspace.setId(id);

				if(lastModified != null) {
					teamspace.setLastModified(lastModified.toString());
				}
				if(lastModifiedUser != null) {
					teamspace.setLastModifiedUser(lastModifiedUser);
		            teamspace.setLastModifiedUserInfo(new User(lastModifiedUser, lastModifiedUser,
		                    lastModifiedUser, lastModifiedUser, lastModifiedUser, null));		        
				}
				
				if(defaultClass != null) {
					teamspace.setDefaultClass(defaultClass );
				}
				
				if(teamspaceDB != null && retrievalOptions != null) {
						if(retrievalOptions.equals("allData")) {
							// Searches and classes are checked before folders, and
							// validateFolderData runs only when validation is asked for; the
							// validator holding all three results is attached afterwards.
							this.retrieveTeamspaceSearches(teamspace, validateTemplateData);
							this.retrieveTeamspaceClasses(teamspace, validateTemplateData);
							if(validateTemplateData) {
								this.validateFolderData(teamspace);
								teamspace.setTeamspaceValidator(this.getTeamspaceValidator());
							}
							this.retrieveTeamspaceColumns(teamspace);
							List<Subject> teamList = this.getTeam(teamspace, modelVersion, hasAdminPriv);
							teamspace.setTeam(teamList);
							// Only "allData" keeps the repository item on the teamspace object.
							teamspace.setDdo(ddo);
						} else if(retrievalOptions.equals("searches")) {
							this.retrieveTeamspaceSearches(teamspace, validateTemplateData);
						} else if(retrievalOptions.equals("classes")) {
							this.retrieveTeamspaceClasses(teamspace, validateTemplateData);
						} else if(retrievalOptions.equals("columns")) {
							this.retrieveTeamspaceColumns(teamspace);
						} else if (retrievalOptions.equals("team")) {
							List<Subject> teamList = this.getTeam(teamspace, modelVersion, hasAdminPriv);
							teamspace.setTeam(teamList);
						} else {
							Logger.logDebug(this, methodName, request, "unknown retrieval option");
						}
						// Writes the JSON back to the object as rebuilt by the helpers above, e.g.
						// with invalid searches removed and roles updated.
						teamspace.setJson(this.teamspaceDB.toJson());
				} else {
					Logger.logDebug(this, methodName, request, "no teamspace db");	
				}
				
				// The non-admin current user is derived from the ACL only when a team was built
				// and the ACL was read, that is for instances under "allData".
				if(retrievalOptions.equals("allData")
					|| retrievalOptions.equals("team")) {
					team = teamspace.getTeam();
					Logger.logDebug(this, methodName, request, new StringBuffer().append("new Teamspace(").append(teamspaceName).append(", ").append(description).append(", ").append(ddo.getPidObject().getObjectType()).append(", ").append(json).append(", ").append(team).append(")").toString());
					if (team != null) {
						if (acl != null) {
							if(hasAdminPriv && teamspace.getCurrentUser() != null) {
								Logger.logDebug(this, methodName, request, "Admin user already set");
							} else {
								Logger.logDebug(this, methodName, request, "Non admin user");

								// Derived from the ACL entries naming this user or the user's
								// groups; ownership comes from whether any of those roles is an
								// owner role.
								CM8User user = getCurrentUser(acl, currentUserName.toUpperCase(), hasAdminPriv, modelVersion);
								user.setIsOwner(this.isCurrentUserOwner(user));
					    		teamspace.setCurrentUser(user);
							}
						}
					}
				}
			} else {
				teamspace = null;
			}
		} catch (DKUsageError e1) {
			Logger.logError(this, methodName, request, e1);
		}
		
		Logger.logExit(this, methodName, request);
				
		return teamspace;
	}

	/**
	 * True when at least one of the user's roles is an owner role; a user with no roles is not an
	 * owner.
	 */
	public boolean isCurrentUserOwner(CM8User user) {
		List<Role> roles = user.getRoles();
		boolean isOwner = false;
		for(Role role:roles) {
			if(role.isOwner()) {
				isOwner = true;
			}
		}
		return isOwner;
	}
	
	/**
	 * A null array gives an empty list; each element is cast to String.
	 */
	private List<String> convertJsonArrayToList(JSONArray privsArray) {
		List<String> list = new ArrayList<String>();
		for(int j = 0; privsArray != null && j < privsArray.size(); j++) {
			String priv = (String)privsArray.get(j);
			list.add(priv);
		}
		return list;
	}

	/**
	 * Turns each JSON role into a Role with its privileges, adjusts the privileges for older model
	 * versions, and adds it to rolesMap by id and to updatedRolesArray as JSON. The owner flag set
	 * on the role comes from the JSON "owner" field; the owner-or-admin result computed below only
	 * feeds updatePreV3Privs.
	 */
	private void _processTeamRoles(JSONArray rolesArray, HashMap<String, Role> rolesMap, JSONArray updatedRolesArray, boolean hasAdminPriv, String modelVersion ) {
    	final String methodName = "_processTeamRoles";
		
		for(int i = 0; i < rolesArray.size(); i++) {
			boolean isOwnerOrAdmin = false;
			JSONObject roleObj = (JSONObject)rolesArray.get(i);
	    	String roleId = (String)roleObj.get("id");
	    	String messageId = (String)roleObj.get("messageId");
	    	String roleName = (String)roleObj.get("name");
	    	String roleDesc = (String)roleObj.get("description");
			boolean isOwnerRole = (Boolean)roleObj.get("owner");
			Logger.logDebug(this, methodName, request, "from json data isOwnerRole : " + isOwnerRole);

			JSONArray privsArray = (JSONArray)roleObj.get("privileges");
			List<String> origPrivList = this.convertJsonArrayToList(privsArray);
			//if owner
			List<String> privsForOwners = CM8SecurityUtils.getICNOwnerPrivs();
			TeamspaceUtil.removeNewTeamspaceOwnerPrivs(privsForOwners);
			
			// A role counts as owner-or-admin when it holds every remaining owner privilege, or
			// when the user has admin privilege, in which case every role counts.
			if(origPrivList.containsAll(privsForOwners) || hasAdminPriv) {
				isOwnerOrAdmin = true;
				Logger.logDebug(this, methodName, request, "Role is owner: " + roleName);
			} else {
				Logger.logDebug(this, methodName, request, "Role is not owner: " + roleName);
			}
			
			Role role = new Role(roleId, roleName, roleDesc, origPrivList);
			// resources comes from the base service.
			updatePreV3Privs(resources, origPrivList, modelVersion, this.isPreR3Mode(request), role, isOwnerOrAdmin, request);
			
			role.setOwner(isOwnerRole);
			
			this.dumpList(request, origPrivList , "privileges on " + roleName);
        	role.setRoleType(SecurityConstants.RoleType.TEAMSPACE);
        	role.setMessageId(messageId);
        	//add role to roleMap
			
			Logger.logDebug(this, methodName, request, "add role to roleMap: " + role.toJSON());
			rolesMap.put(roleId, role);
			updatedRolesArray.add(role.toJSON());
			
		}
		
	}
	
	/**
	 * Rebuilds the roles from the JSON and stores them back, then turns each member into a CM8User
	 * or UserGroup with an upper-cased id and attaches the roles named in the member's "roles"
	 * list. Each role also records its assignees. The result holds the members in whatever order
	 * map.values() gives.
	 */
	private List<Subject> getTeam(Teamspace teamspace, String modelVersion, boolean hasAdminPriv) throws com.ibm.ecm.security.SecurityException {
		final String methodName = "retrieveTeam";
		Logger.logEntry(this, methodName, request);
		Map<String, Subject> map = new HashMap<String, Subject>();
		JSONArray membersJson = this.teamspaceDB.getMembers();
		JSONArray rolesArray = this.teamspaceDB.getRoles();
		JSONArray updatedRolesArray = new JSONArray();
		
		//loop through roles and assignees to find role by id
    	HashMap<String, Role> rolesMap = new HashMap<String, Role>();
		_processTeamRoles(rolesArray, rolesMap, updatedRolesArray, hasAdminPriv, modelVersion);
		//put the updated roles back into the db.
		this.teamspaceDB.setRoles(updatedRolesArray);

		for(int i = 0; membersJson != null && i < membersJson.size(); i++) {
			JSONObject member = (JSONObject)membersJson.get(i);
			String principalId = (String)member.get("id");
			String principalName = (String)member.get("name");
			// The JSON type is upper-cased to match the enum, e.g. "user" becomes USER and "group"
			// becomes GROUP.
			SecurityConstants.PrincipalType principalType = SecurityConstants.PrincipalType.valueOf(((String)member.get("type")).toUpperCase());
			ArrayList<Role> usrRoles = new ArrayList<Role>();
			//get roles for the user
			if(principalType == SecurityConstants.PrincipalType.USER) {
				String principalSrcId = principalId;
				// A member with the CURRENT_USER placeholder id is identified by its name instead.
				if(principalId.equals("CURRENT_USER")) { 
					principalSrcId = principalName; 
				}
				CM8User user = new CM8User(principalId.toUpperCase(), principalName, principalName, principalName, usrRoles);
				this.addMember(map, user);
					
			} else if ( principalType == SecurityConstants.PrincipalType.GROUP ) {
				UserGroup userGroup = new UserGroup(principalId.toUpperCase(), principalName, principalName, principalName, null, usrRoles);
				this.addMember(map, userGroup);
			}
			
			
			JSONArray memberRolesArray = (JSONArray)member.get("roles");

			for(int j = 0; j < memberRolesArray.size(); j++) {
				String roleId = (String)memberRolesArray.get(j);

				Role role = rolesMap.get(roleId);
				
				// Roles are added to the same list that was given to the member's constructor just
				// above.
				usrRoles.add(role);
				HashMap<String, SecurityConstants.PrincipalType> assignees = role.getAssignees();
				if(assignees == null) {
					assignees = new HashMap<String, SecurityConstants.PrincipalType>();
					role.setAssigness(assignees);
				}
				
				// A principal is added at most once per role, keyed by name for CURRENT_USER and
				// groups and by id for users.
				if(!assignees.containsKey(principalId) && !assignees.containsKey(principalName)) {
					if(principalId.equals("CURRENT_USER") || principalType == SecurityConstants.PrincipalType.GROUP) {
						assignees.put(principalName, principalType);
					} else {
						assignees.put(principalId, principalType);							
					}
				}

			}
			
		}

		List<Subject> members = new ArrayList<Subject>(map.values());
		Logger.logExit(this, methodName, request);
		return members;
	}

	
	/**
	 * Removes top-level folder entries whose content class is not a repository item type and
	 * document entries whose item cannot be retrieved, and records them as invalid. Children of
	 * invalid class folders are collected separately and removed by the validator. The folders
	 * array is then written back and the validator drops references to the removed entries from
	 * the rest of the JSON.
	 */
	private void validateFolderData(Teamspace teamspace) {
		final String methodName = "validateFolderData";
		Logger.logEntry(this, methodName, request);
		JSONArray foldersArray = this.teamspaceDB.getFolders();
		Logger.logDebug(this, methodName, request, "foldersArray = " + foldersArray);
		
		// invalid folders and docs
		JSONArray jsonArray = new JSONArray();
		// temp array to hold the child objects found by reference
		JSONArray childItemsArray = new JSONArray();
		
		if(foldersArray != null) {
			Logger.logDebug(this, methodName, request, "number of folders = " + foldersArray.size());
			ListIterator iterator = foldersArray.listIterator();
			JSONObject object = null;
			while(iterator.hasNext()) {
				object = (JSONObject) iterator.next();
				// Each top-level entry is checked with removal allowed, so an invalid one is
				// removed through this iterator.
				this.removeJsonObject(object, jsonArray, iterator, childItemsArray, true);
			}
		}
		this.getTeamspaceValidator().removeInvalidJsonFolderChildItems(request, foldersArray, childItemsArray, jsonArray);
		
		// reset the folders array
		this.teamspaceDB.setFolders( foldersArray);
		
		// Remove the folder data refs WITHIN the invalid class folders
		this.getTeamspaceValidator().setInvalidFoldersandDocs(jsonArray);
		this.getTeamspaceValidator().cleanUpFolderDataRefs(request, this.teamspaceDB);
	}

	/**
	 * Checks one folder or document entry and adds it to jsonArray when invalid. For an invalid
	 * folder, the entries its "children" references point to are collected and checked recursively
	 * with removeItems false, because the iterator belongs to the top-level list and must only
	 * remove the entry it is positioned on.
	 */
	private void removeJsonObject(JSONObject object, JSONArray jsonArray, ListIterator iterator, JSONArray childItemsArray, boolean removeItems) {
		final String methodName = "removeJsonObject";
		String type = (String)object.get("type");
		String name = (String)object.get("name");
		String path = (String)object.get("path");
		String id = (String)object.get("id");
		
		Logger.logDebug(this, methodName, request, "name=" + name+ ": type=" + type + " : path=" + path + " : id=" + id );
		
		JSONObject invalidObject = new JSONObject();
		invalidObject.put("type", type);
		invalidObject.put("name", name);
		invalidObject.put("path", path);
		invalidObject.put("id", id);
		
		// A folder's content class is the "template" value inside rowProperties._value.
		if(type != null && type.equals("folder")) {
			
			JSONObject rowProperties = (JSONObject)object.get("rowProperties");
			JSONObject _value = (JSONObject) rowProperties.get("_value");
				
				String contentClass = (String) _value.get("template");
				Logger.logDebug(this, methodName, request, "contentClass = " + contentClass);
				boolean isValid = this.isContentClassValid(contentClass);
	
				if(!isValid) {
					invalidObject.put("contentClass", contentClass);
					// The same invalid folder is listed only once.
					if(!jsonArray.contains(invalidObject)) {
						jsonArray.add(invalidObject);
					}
					
					// "children" holds either an array of reference objects or a single reference
					// object; both forms lead to the same lookup by "_reference" id.
					if(object.get("children") instanceof JSONArray) {
						JSONArray children = null;
	
						children = (JSONArray)object.get("children");
						
						ListIterator referencesIterator = children.listIterator();
						JSONObject reference = null;
						while(referencesIterator.hasNext()) {
							reference = (JSONObject) referencesIterator.next();
							String _RefId = (String)reference.get("_reference");
							JSONObject foundObject = this.getTeamspaceValidator().findJsonObjectById(request, teamspaceDB, _RefId);
							if(foundObject != null) {
								childItemsArray.add(foundObject);
								Logger.logDebug(this, methodName, request, "found a child object by reference");
								this.removeJsonObject(foundObject, jsonArray, iterator, childItemsArray, false);
							}
						}
					} else {
						JSONObject reference = (JSONObject)object.get("children");
						if(reference != null) {
							String _RefId = (String)reference.get("_reference");
							JSONObject foundObject = this.getTeamspaceValidator().findJsonObjectById(request, teamspaceDB, _RefId);
							if(foundObject != null) {
								childItemsArray.add(foundObject);
								Logger.logDebug(this, methodName, request, "found a child object by reference");
								
								this.removeJsonObject(foundObject, jsonArray, iterator, childItemsArray, false);
							}
							
						}
					}
					
					if(removeItems) { //do not remove folders that are children
						iterator.remove();
					}
				}
		} else if(type != null && !type.equals("folder")) {
			boolean isValid = this.isItemIdValid(id);
			if(!isValid) {
				jsonArray.add(invalidObject);
				if(removeItems) {
					iterator.remove();
				}
			}
		}
		
	}
	
	
	/**
	 * Clears the searches in teamspaceDB and adds back each one whose id parses and whose item can
	 * be retrieved, with the id rewritten to the PID's normalized string. With validate true, the
	 * others are recorded as invalid and removed from the list being iterated; with validate false
	 * they are dropped without being recorded. The ids kept become the teamspace's search list.
	 */
	private void retrieveTeamspaceSearches(Teamspace teamspace, boolean validate) {
		final String methodName = "retrieveTeamspaceSearches";
		Logger.logEntry(this, methodName, request);
		JSONArray _searches = this.teamspaceDB.getSearches();
		this.teamspaceDB.clearSearches();
		
		List<String> searches = new ArrayList<String>();
		Logger.logDebug(this, methodName, request, "_searches = " + _searches);
		JSONArray jsonArray = new JSONArray();
		
		if(_searches != null) {
			Logger.logDebug(this, methodName, request, "number of searches = " + _searches.size());
			ListIterator iterator = _searches.listIterator();
			JSONObject object = null;
			while(iterator.hasNext()) {
				object = (JSONObject) iterator.next();
				String searchId = (String)object.get("id");
	            String name = (String)object.get("name");
	            String desc = (String)object.get("description");
	            String mimeType = (String)object.get("mimeType");
	            try {
		            Logger.logDebug(this, methodName, request, "search Id = " + searchId + " : name:=" + name);
		            DKPidICM pid = null;
		            try {
		            	pid = new DKPidICM(searchId);
		            } catch(Exception e) {
			            Logger.logInfo(this, methodName, request, "search Id is invalid");
		            }
		            if(pid != null) {
		            	// Rewrites the id to the PID's own string form, which is what is stored
		            	// and returned.
		            	searchId = pid.pidString();
		            }
		            if(validate && (pid == null || !this.isItemIdValid(searchId))) {
		            	Logger.logDebug(this, methodName, request, "invalid search Id = " + searchId + " : name =" + name);
		            	// A copy of the entry is kept as invalid before it is removed from the
		            	// list.
		            	jsonArray.add(object.clone());
		            	iterator.remove();
		            } else if (this.isItemIdValid(searchId)) {
						searches.add(searchId);
						JSONObject search = new JSONObject();
						search.put("id", searchId);
						search.put("name", name);
						search.put("description", desc);	
						search.put("mimeType", mimeType);						
						teamspaceDB.addSearch(search);
		            }
				  
	            } catch (Exception e) {
		            Logger.logError(this, methodName, request, e);
		
				}
				Logger.logDebug(this, methodName, request, "Id = " + searchId);
			}
		}
		
		Logger.logDebug(this, methodName, request,"invalid search count= "+ jsonArray.size());
		this.getTeamspaceValidator().setInvalidSearches(jsonArray);
		teamspace.setSearches(searches);
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Collects the class ids from the JSON. With validate true, ids that are not repository item
	 * types are recorded as invalid and removed from the list being iterated; with validate false
	 * every id is kept.
	 */
	private void retrieveTeamspaceClasses(Teamspace teamspace, boolean validate) {
		final String methodName = "retrieveTeamspaceClasses";
		Logger.logEntry(this, methodName, request);
		JSONArray _classes = this.teamspaceDB.getClasses();
		JSONArray jsonArray = new JSONArray();
		List<String> classes = new ArrayList<String>();
		Logger.logDebug(this, methodName, request, "_classes = " + _classes);
		if(_classes != null) {
			Logger.logDebug(this, methodName, request, "number of classes = " + _classes.size());
			ListIterator iterator = _classes.listIterator();
			JSONObject object = null;
			while(iterator.hasNext()) {
				object = (JSONObject) iterator.next();
				String classesId = (String)object.get("id");
				Logger.logDebug(this, methodName, request, "classes Id = " + classesId);
				if(validate) {
					boolean isValid = this.isContentClassValid(classesId);
		            if(!isValid) {
		            	jsonArray.add(object.clone());
		            	iterator.remove();
		            } else {
		            	classes.add(classesId);
		            }
				} else {
					classes.add(classesId);						
				}
			}
		}
		this.getTeamspaceValidator().setInvalidClasses(jsonArray);
		
		teamspace.setClasses(classes);
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Copies the column display settings from the JSON onto the teamspace.
	 */
	private void retrieveTeamspaceColumns(Teamspace teamspace) {
		final String methodName = "retrieveTeamspaceColumns";
		Logger.logEntry(this, methodName, request);
		SearchTemplateBase.ResultsDisplay colProps = this.teamspaceDB.getColumnProperties();
		teamspace.setColumnProperties(colProps);
		Logger.logExit(this, methodName, request);
		
	}
	
	/**
	 * Returns the repository's common privileges for the item; a null item or a RuntimeException
	 * gives null, which createTeamspaceObject treats as no admin privilege.
	 */
	private DKCommonPrivilege getCommonPrivilege(DKDDO privDDO, dkDatastoreExt dsExt ) throws Exception {
		final String methodName = "getCommonPrivilege";
		DKCommonPrivilege commonPrivilege = null;
		if(privDDO != null) {
			try {
		        commonPrivilege = dsExt.getCommonItemPrivilege(privDDO);
			} catch (RuntimeException e) {
				Logger.logError(this, methodName, this.request, e);
			}
		}
		return commonPrivilege;
	}

	/**
	 * Builds the current user's roles from the ACL. Entries naming the user and all non-user
	 * entries are turned into roles with owner status and mapped privileges, but only entries
	 * naming the user or one of the user's groups are added. Returns null when the ACL is null.
	 * For example with entries alice (user), bob (user), editors (group) and others (group), user
	 * ALICE in editors gets the alice and editors roles; others is processed but not added and bob
	 * is skipped.
	 */
	public CM8User getCurrentUser(AccessControlList acl, String currentUserName, boolean hasAdminPriv, String modelVersion) throws com.ibm.ecm.security.SecurityException {
		final String methodName = "getCurrentUser";
		Logger.logEntry(this, methodName, request);
		CM8User user = null;
		if (acl != null) {
			List<AccessControlListData> datas = acl.getAclData();

			List<String> groupNames = null;
			try{
				// Group names come from the connection's user; if they cannot be read, only
				// entries naming the user directly yield roles.
				CM8User usrObj = (CM8User) this.securityService.retrieveUser(connection.getDatastore().getUserName());
				groupNames = usrObj.getGroups();
			}catch(Exception e){/*ignore if we cant get the users group names*/}

			List<Role> roles = new ArrayList<Role>();
			if(datas != null) {
				Logger.logDebug(this, methodName, request, "aclData size: " + datas.size());
			}
		    for(AccessControlListData aclData: datas)
		    {
		    	boolean isOwner = false;
		    	String name = aclData.getName();

		    	Logger.logDebug(this, methodName, request, "aclData.getName(): " + name);
		    	if(name.equalsIgnoreCase(currentUserName)
		    			|| aclData.getType() != SecurityConstants.PrincipalType.USER) {
					
					aclData.getType();
					Role role = ((CM8AccessControlListData)aclData).getPrivSet();
					ArrayList<String> privileges = new ArrayList<String>();
		            List<String> privilegesTemp = role.getPrivileges();
	            	privileges = new ArrayList<String>(privilegesTemp);
					Logger.logDebug(this, methodName, request, "role name: " + role.getName());
					Logger.logDebug(this, methodName, request, "-----------------");
			        List<String> privsForOwners = CM8SecurityUtils.getCMOwnerPrivs();
			        TeamspaceUtil.removeNewTeamspaceOwnerPrivs(privsForOwners);
					this.dumpList(request, privsForOwners, "privs for owner");
					this.dumpList(request, privileges, "privileges on " + name);
					// The entry is an owner entry when it holds every owner privilege left after
					// the new teamspace owner privileges are removed; above log level 2 each
					// missing owner privilege is logged.
					if(privileges.containsAll(privsForOwners)) {
						Logger.logDebug(this, methodName, request, "is owner");
						isOwner = true;
					} else if(Logger.getLogLevel() > 2 && privsForOwners != null && privileges != null) {
						Iterator iterator = privsForOwners.iterator();
						while(iterator.hasNext()) {
							String priv = (String)iterator.next();
							if(!privileges.contains(priv)) {
								Logger.logDebug(this, methodName, request, "missing priv: " + priv + " in order to be owner");
							}
						}
					}
					Logger.logDebug(this, methodName, request, "-----------------");

					updatePreV3Privs(resources, privileges, modelVersion, this.isPreR3Mode(request), role, isOwner, request);

					// include proposed priv mapping and then update role
					List<String> mappedPrivileges = CM8SecurityUtils.getMappedPrivileges(privileges, false, isOwner);
					this.dumpList(request, mappedPrivileges, "mapped privs");
					// without admin privileges and without a model version the two teamspace privs are removed
					if(!this.isPreR3Mode(request) && !hasAdminPriv && modelVersion == null) {
						mappedPrivileges.remove("modifyRoles");
						mappedPrivileges.remove("createNewSearches");
					}
					role.setPrivileges(mappedPrivileges);
					// The role's name is replaced by its description.
					role.setName(role.getDescription());
					role.setOwner(isOwner);
			    	if(name.equalsIgnoreCase(currentUserName) || (groupNames != null && groupNames.contains(name))) {
						roles.add(role);
			    	}
			    	
				}
		    }
			// The user's id is upper-cased and the given name kept as the display name.
			user = new CM8User(currentUserName.toUpperCase(), currentUserName, null, null, roles);
		}
		Logger.logExit(this, methodName, request);
		return user;
	}
}
