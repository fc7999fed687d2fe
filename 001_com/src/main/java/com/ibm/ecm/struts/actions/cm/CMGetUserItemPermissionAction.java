/*
 * Answers a request for the current user's permissions on one repository item and returns them as
 * JSON through a mediator. executeAction loads the item named by docid and fetches its ACL. It
 * collects privilege names from the ACL entries that name the user or one of the user's groups,
 * and decides from them whether the user counts as owner. It then adds an admin check, adjusts for
 * the teamspace model version, maps the names to client privileges, and replaces them for
 * non-owners when the item's state is offline. The retrieveDKACL overloads, printACL and dumpDdo
 * support that path, while validateRequest and createMediator supply the parameter check and the
 * mediator that executeAction fills.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMGetUserItemPermissionMediator;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.security.cm8.CM8User;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.BaseTeamspaceService;
import com.ibm.ecm.teamspace.TeamspaceDB;
import com.ibm.ecm.teamspace.TeamspaceUtil;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKACLData;
import com.ibm.mm.sdk.common.DKAccessControlListICM;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKPrivilegeSetICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkPrivilegeSet;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Works on the request's DKDatastoreICM while holding its lock, and puts every result or error
 * into a CMGetUserItemPermissionMediator, which is then written out as JSON.
 */
public class CMGetUserItemPermissionAction extends CMBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	public CMGetUserItemPermissionAction() {
		super();
	}

	/**
	 * The method ensures to set up the privileges for the currently logged on
	 * user. Therefore it looks up the item id <code>docid</code> and
	 * retrieves its ACL. The ACL will be displayed in a very basic format in
	 * the log files. On basis of the ACL the privileges will be mapped via a
	 * call to CM8SecurityUtils.getMappedPrivileges.
	 * @param request
	 *            the HTTP request
	 * @param response
	 *            the HTTP response
	 * @throws Exception
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// The cast relies on createMediator having produced a CMGetUserItemPermissionMediator for
		// this request.
		CMGetUserItemPermissionMediator permissionMediator = (CMGetUserItemPermissionMediator) this
				.getMediator(request);
		DKDatastoreICM dsICM = this.getDataStore(request);
		String modelVersion = null;
		// Only the exact value "instance" makes the retrieve fetch child items; with any other
		// value or none, modelVersion stays null for the rest of the method.
		String teamspaceType = request.getParameter("workspaceType");
		Logger.logDebug(this, methodName, request, "workspaceType: " + teamspaceType );
		// Holding the datastore object's monitor keeps other code that synchronizes on the same
		// connection from using it while the item, ACL and privileges are read.
		synchronized (dsICM) {
			try {

				// Becomes true once the privileges gathered from matching ACL entries cover the
				// owner set, and nothing in the loop sets it back to false.
				boolean isOwner = false;
				boolean fetchedChild = false;
				String id = request.getParameter("docid");
				String userId = dsICM.getUserName();
				Logger.logDebug(this, methodName, request, "docid:" + id);
                // The docid parameter is a PID string, and the DDO built from it holds no data
                // until retrieve is called below.
                DKDDO icmddo = (DKDDO) dsICM.createDDOFromPID(id);
				// Retrieve base attributes and the ACL name, for instances also the children
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
						.createInstance(dsICM);
				dkRetrieveOptions.baseAttributes(true);
                dkRetrieveOptions.basePropertyAclName(true);
                // Child attributes and a one-level child list are requested so that the teamspace
                // DB can be found from a child further down.
                if ((teamspaceType != null) && (teamspaceType.equals("instance"))) {
                    dkRetrieveOptions.childAttributes(true);
                    dkRetrieveOptions.childListOneLevel(true);
                    fetchedChild = true;
                }                
				// a version number of 0 is replaced by version 1 and the
				// latest version is requested
				DKPidICM pid = (DKPidICM) icmddo.getPidObject();
				// For example, a PID with version "0" is read as version "1" with the
				// latest-version option, so the newest version of the item is returned rather than
				// a literal version 0.
				if (pid.getVersionNumber().equals("0")) {
					pid.setVersionNumber("1");
					dkRetrieveOptions.functionVersionLatest(true);
				}
				// basePropertyAclName was set above so that retrieveDKACL can read the ACL code
				// property from this DDO.
				icmddo.retrieve(dkRetrieveOptions.dkNVPair());
                dumpDdo(request, icmddo);
				// Retrieve the ACL of the item
				DKAccessControlListICM acl = retrieveDKACL(request, icmddo, dsICM);
				printACL(request, acl);
                // Gathers the privilege names of every matching ACL entry; it is not reset between
                // entries.
                List<String> privNames = new ArrayList<String>();
				dkCollection aclDataCollection = acl.listACLData();
				dkIterator iterator = aclDataCollection.createIterator();
				// If the user or group lookup throws, groupNames stays null, and then only ACL
				// entries that name the user id itself are matched.
				List<String> groupNames = null;
				try {
					CM8SecurityService securityService = new CM8SecurityService(request, dsICM);
					CM8User usrObj = (CM8User) securityService.retrieveUser(dsICM.getUserName());
					groupNames = usrObj.getGroups();
				}
				catch (Exception e) {
					// do nothing.
				}

				Logger.logDebug(this, methodName, request, "aclDataCollection.cardinality(): "
						+ aclDataCollection.cardinality());
				// retrieve the model version to update pre V3 privs
                if (fetchedChild) {
                	// The model version is only looked up when children were fetched, so other
                	// workspace types always reach updatePreV3Privs and the removal check below
                	// with a null modelVersion.
                	TeamspaceDB teamspaceDB = CM8TeamspaceService.getTeamspaceDBFromChild(request, icmddo, teamspaceType);
                	if (teamspaceDB != null) {
                		modelVersion = teamspaceDB.geTeamspaceModelVersion();
                	}
                }
                Logger.logDebug(this, methodName, request, "modelVersion: " + modelVersion );
				while (iterator.more()) {
					// Get a single Access Control data entry
					DKACLData aclData = (DKACLData) iterator.next();
					Logger.logDebug(this, methodName, request, "aclData.getUserGroupName() " + aclData.getUserGroupName() );
					// Group names are compared case-sensitively through contains, but the user id
					// is compared ignoring case.
					if (((groupNames != null) && groupNames.contains(aclData.getUserGroupName()))
								|| aclData.getUserGroupName().equalsIgnoreCase(userId)) {
						
						// Get privSet for this acl data entry
						dkPrivilegeSet privSet = aclData.getPrivilegeSet();
						Logger.logDebug(this, methodName, request, "privSet.getName() " + privSet.getName() );					
	                    String[] privNamesArray = privSet.listPrivilegeNames();
	                    // addAll may add the same name more than once; duplicates do not change
	                    // the containsAll test that follows.
	                    privNames.addAll(new ArrayList<String>(Arrays.asList(privNamesArray)));
	                    // The owner requirement is the CM owner privilege list after
	                    // removeNewTeamspaceOwnerPrivs has been applied to it. Because the test
	                    // runs against everything gathered so far, a group entry granting A and B
	                    // followed by a user entry granting C makes a user whose owner set is A,
	                    // B, C an owner on the second entry.
	                    List<String> privsForOwners = CM8SecurityUtils.getCMOwnerPrivs();
                        TeamspaceUtil.removeNewTeamspaceOwnerPrivs(privsForOwners);
	                    if (privNames.containsAll(privsForOwners)) { 
                            Logger.logDebug(this, methodName, request, "is owner");
							isOwner = true;
	                    }
	                    else {
                          // The owner privileges the user lacks are only listed when the log level
                          // is above 2.
                          if (Logger.getLogLevel() > 2) {
                            if ((privsForOwners != null) && (privNames != null)) {
                              Iterator i = privsForOwners.iterator();
                              while (i.hasNext()) {
                                String priv = (String) i.next();
                                if (!privNames.contains(priv)) {
	                                Logger.logDebug(this, methodName, request, "missing priv: " + priv + " in order to be owner");
                                }
                              }
                            }                                                                         
                          }
	                    }
					}
				}
                // The full gathered list is only logged when the log level is above 3.
                if (Logger.getLogLevel() > 3) {				
                  Iterator<String> privIterator = privNames.iterator();
                  while (privIterator.hasNext()) {
                    String privName = privIterator.next();
                    Logger.logDebug(this, methodName, request, "has priv: " + privName);
                  }
                }
                // check if user has admin privs
                dkDatastoreExt dsExt = (dkDatastoreExt) dsICM.getExtension("DATASTORE_EXTENSION");
                // The admin check comes from the datastore extension's common item privilege for
                // this DDO, separately from the ACL entries.
                DKCommonPrivilege privilege = getCommonPrivilege(request, icmddo,  dsExt);          
				boolean hasAdminPriv = privilege.hasAdminPrivilege();				
				Logger.logDebug(this, methodName, request, "hasAdminPriv: " + hasAdminPriv );

				// Add new Privileges in base OD model
				BaseTeamspaceService.updatePreV3Privs(getResources(request),privNames, modelVersion, CM8TeamspaceService.isPreR3Mode(request), null, isOwner, request);

				// Map the privNames to the client privileges
				privNames = CM8SecurityUtils.getMappedPrivileges(privNames, hasAdminPriv, isOwner);

				// outside pre R3 mode, non-admins without a model version
				// lose these privileges
				if (!CM8TeamspaceService.isPreR3Mode(request) &&
					!hasAdminPriv && 
					(modelVersion == null)) {
					privNames.remove("modifyRoles");
					privNames.remove("createNewSearches");
					
				}

                // Set privNames in the mediator
                permissionMediator.setPrivNames(privNames);
                // The mediator's owner flag is also set for admins who do not hold the owner
                // privileges.
                if (hasAdminPriv || isOwner) {
                  permissionMediator.setCurrentUserIsOwner(true);
                }
                
                // now retrieve the clb state
                Integer tmpState = ((Integer) icmddo.getDataByName("clbState"));
                Logger.logDebug(this, methodName, request, "tmpState = " + tmpState );
                // The integer clbState is turned into its string form through
                // BaseTeamspaceService.State; an item without one counts as published.
                String state = BaseTeamspaceService.State.PUBLISHED.getStringValue();
                if (tmpState != null) {
                    // getEnum turns the stored number into a State, and its string form is what
                    // the mediator receives.
                    state = BaseTeamspaceService.State.getEnum(tmpState.intValue()).getStringValue();
                } 
                // non-owners get no privileges while the state is OFFLINE
                if (!isOwner) {
                	if (state.equals(BaseTeamspaceService.State.OFFLINE.getStringValue())) {
                		// remove all privileges
                		privNames = new ArrayList<String>();
                		privNames.add("privNone");
                        // The mediator is given the replacement list because it already holds the
                        // mapped list from the earlier setPrivNames call.
                        permissionMediator.setPrivNames(privNames);
                	}
                }
                Logger.logDebug(this, methodName, request, "state = "  + state );
                permissionMediator.setState(state);                
                
			} catch (Exception e) {
				// add special FFDC entry
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				permissionMediator.addError("error.exception.general", e
						.getMessage());
			}
			Logger.logExit(this, methodName, request);
		}

		// The response is written after the lock on the datastore has been released.
		writeJSONMediator(request, response);
	}

	/**
	 * Retrieves the DKAccessControlListICM for the given <code>ddo</code>.
	 * 
	 * @param request
	 *            HTTP request
	 * @param ddo
	 *            DKDDO of item
	 * @param dsICM
	 *            DKDatastoreICM
	 * @return DKAccessControlListICM
	 * @throws Exception
	 */
	public DKAccessControlListICM retrieveDKACL(HttpServletRequest request,
			DKDDO ddo, DKDatastoreICM dsICM) throws Exception {

		// Returns null when the DDO is null or its ACL code property cannot be read; any other
		// failure is logged and rethrown.
		final String methodName = " retrieveACL";
		Logger.logEntry(this, methodName, request);

		DKAccessControlListICM acl = null;

		try {
			if (ddo != null) {
				String aclName = null;
				// A failure reading the property is only logged at debug level and leaves aclName
				// null.
				try
				{
					Logger.logDebug(this, methodName, request, "retrieve ACL property from ddo");
                    // The property is present only when the DDO was retrieved with
                    // basePropertyAclName enabled, as executeAction does.
                    short propertyID = ddo.propertyId("SYSROOTATTRS.ACLCODE");
					aclName = (String) ddo.getProperty(propertyID);
	                Logger.logDebug(this, methodName, request, "aclName: " + aclName );
					
				} catch(Exception e)
				{
					Logger.logDebug(this, methodName, request, "No ACL property found. Setting Item object ACL to null.");
				}

				if ((aclName != null)) {
					Logger.logDebug(this, methodName, request, "Retrieving ACL \""
							+ aclName + "\"...");

					// The lookup by name is done by the String overload.
					acl = retrieveDKACL(request, aclName, dsICM);
				}
			}

		} catch (Exception e) {
			// Logged at error level before being passed on to the caller unchanged.
			Logger.logError(this, methodName, request,
					"Failed to retrieve ACL for item \"\".", e);
			throw e;
		}
		Logger.logExit(this, methodName, request);
		return acl;
	}
	
	/**
	 * Retrieves the DKAccessControlListICM for the given <code>aclName</code>.
	 * 
	 * @param request
	 *            HTTP request
	 * @param aclName
	 *            ACL name
	 * @param dsICM
	 *            DKDatastoreICM
	 * @return DKAccessControlListICM
	 * @throws Exception
	 */
	public DKAccessControlListICM retrieveDKACL(HttpServletRequest request,
			String aclName, DKDatastoreICM dsICM) throws Exception {

		final String methodName = "retrieveACL";
		Logger.logEntry(this, methodName, request);

		DKAccessControlListICM acl = null;

		try {

			Logger.logDebug(this, methodName, request, "Retrieving ACL \""
					+ aclName + "\"...");

			// The ACL is looked up by name through the authorization management object obtained
			// from CMUtil for this datastore.
			DKAuthorizationMgmtICM authorMgmt = CMUtil
					.getAuthorizationMgmt(dsICM);

			acl = (DKAccessControlListICM) authorMgmt
					.retrieveAccessControlList(aclName);

		} catch (Exception e) {
			// The ACL name is included in the error log, and the exception is then rethrown to the
			// caller.
			Logger.logError(this, methodName, request,
					"Failed to retrieve ACL \"" + aclName + "\".", e);
			throw e;
		}
		Logger.logExit(this, methodName, request);

		return acl;
	}

	private void printACL(HttpServletRequest request, DKAccessControlListICM acl)
			throws DKException, Exception {

		final String methodName = "printACL";

		// Logs only at log level 4 exactly, and lists the ACL header and then one line group for
		// each ACL data entry.
		if (Logger.getLogLevel() == 4) {
			// Dump ACL data
			Logger.logDebug(this, methodName, request, "  ACL = "
					+ acl.getName() + " (" + acl.getDescription() + ")");
			Logger.logDebug(this, methodName, request, "Contains "
					+ acl.getACLType() + " type");
			Logger.logDebug(this, methodName, request, "ID " + acl.getID());
			Logger.logDebug(this, methodName, request, "Has acl rules:  "
					+ acl.getACLData().isEmpty());

			dkCollection coll = (dkCollection) acl.listACLData();
			dkIterator iter = coll.createIterator();
			Logger.logDebug(this, methodName, request, "Has user data "
					+ iter.more());
			// Each entry is logged with its privilege set, its patron type and its user or group
			// name.
			while (iter.more()) {
				DKACLData aclData = (DKACLData) iter.next();
				DKPrivilegeSetICM privSet = (DKPrivilegeSetICM) aclData
						.getPrivilegeSet();
				Logger.logDebug(this, methodName, request, "    " + privSet
						+ " --> " + privSet.getName());
				short patronType = aclData.getPatronType();
				Logger.logDebug(this, methodName, request, "    " + patronType
						+ " --> " + patronType);
				String usrGrpName = aclData.getUserGroupName();
				if (patronType == 0) {
					Logger.logDebug(this, methodName, request, "    "
							+ usrGrpName + " --> " + privSet.getName());
				} else {
					Logger.logDebug(this, methodName, request, "    "
							+ usrGrpName + " --> " + privSet.getName());
				}
			}
		}
	}
	
	/**
	 * Retrieves the user privileges of the specified object.
	 * 
	 * @param privDDO
	 *            DDO to process.
	 * @return the CommonItemPrivilege, or <code>null</code> if privDDO is
	 *         <code>null</code> or the privilege lookup failed with a
	 *         runtime exception
	 * 
	 * @throws Exception
	 *             if the CommonItemPrivilege could not be retrieved
	 */
	private DKCommonPrivilege getCommonPrivilege(HttpServletRequest request, DKDDO privDDO, dkDatastoreExt dsExt)
			throws Exception {

		// The common privilege is only requested when the DDO is not null; otherwise null is
		// returned.
		final String methodName = "getCommonPrivilege";

		DKCommonPrivilege commonPrivilege = null;

		if (privDDO != null) {

			// Only RuntimeException is caught here, so checked exceptions from
			// getCommonItemPrivilege reach the caller's exception handler.
			try {
				// ask for the user privileges
				commonPrivilege = dsExt.getCommonItemPrivilege(privDDO);
			} catch (RuntimeException e) {
				// just log an error and return null
				Logger.logError(this, methodName, request, e);
			}
		}

		return commonPrivilege;
	}

    /**
     * Print the DDO to the logs
     * 
     * @param ddoItem
     *            DKDDO object to print
     */
    private void dumpDdo(HttpServletRequest request, DKDDO ddoItem) {
        final String methodName = "dumpDdo";
        Logger.logEntry(this, methodName, request);

        // Unless debug logging is on, the method returns at this point without reading the DDO.
        if (!Logger.isDebugLogged()) {
            return;
        }
        
        try
        {
            Logger.logDebug(this, methodName, request, "--------------------------------------------------------");
            Logger.logDebug(this, methodName, request, "ddoItem pid:   " + ddoItem.getPidObject().pidString());
            Logger.logDebug(this, methodName, request, "Number of Attributes / Data Items: " + ddoItem.dataCount());
    
            // Data ids start at 1 and run up to dataCount inclusive, so each attribute of the
            // retrieved DDO is logged once.
            for (short dataid = 1; dataid <= ddoItem.dataCount(); dataid++) {
                // method call to DDO
                String name = ddoItem.getDataName(dataid);
                Object value = ddoItem.getData(dataid);
    
                // method call to DDO property
                Short type = (Short) ddoItem.getDataPropertyByName(dataid, "type");
                
                // retrieve the ACL name
                try
                {
                    // This lookup sits inside the loop, so the ACL name is logged again for every
                    // data item.
                    Logger.logDebug(this, methodName, request, "retrieve ACL property from ddo");
                    short propertyID = ddoItem.propertyId("SYSROOTATTRS.ACLCODE");
                    String aclName = (String) ddoItem.getProperty(propertyID);                   
                    Logger.logDebug(this, methodName, request, "aclName: " + aclName );
                } catch(Exception e)
                {
                    Logger.logDebug(this, methodName, request, "No ACL property found. Setting Item object ACL to null.");
                }
    
                String typeDescription = "To Be Determined...";
                // Maps the data item's type code to a label for the log, and any code without a
                // case is logged as Unknown together with its number.
                switch (type.intValue()) {
                case 0:
                    typeDescription = "Undefined";
                    break;
                case 10:
                    typeDescription = "Double";
                    break;
                case 4:
                    typeDescription = "Long";
                    break;
                case 3:
                    typeDescription = "Short";
                    break;
                case 1:
                    typeDescription = "String";
                    break;
                case 6:
                    typeDescription = "Decimal";
                    break;
                case 5:
                    typeDescription = "Float";
                    break;
                case 8:
                    typeDescription = "Time";
                    break;
                case 7:
                    typeDescription = "Date";
                    break;
                case 9:
                    typeDescription = "Timestamp";
                    break;
                case 11:
                    typeDescription = "Byte Array";
                    break;
                
                case 2048:
                    typeDescription = "Array";
                    break;
                case 50:
                    typeDescription = "Data Object Base";
                    break;
                case 48:
                    typeDescription = "DDO";
                    break;
                case 49:
                    typeDescription = "XDO";
                    break;
                case 1024:
                    typeDescription = "Collection";
                    break;
                case 1072:
                    typeDescription = "DDO Collection";
                    break;
                case 1073:
                    typeDescription = "XDO Colleciton";
                    break;
                case 1071:
                    typeDescription = "DKLinkCollection";
                    break;
                default:
                    typeDescription = "Unknown (" + type + ")";
                    break;
                }
    
                // log value
                if (value != null) {
                    Logger.logDebug(this, methodName, request, "Data Item '" + name + "' of type '" + typeDescription
                                    + "' with value: " + value);
                } else {
                    Logger.logDebug(this, methodName, request, "Data Item '" + name + "' of type '" + typeDescription
                                    + "' with value: null");
                }
            }
        }
        catch (DKUsageError e)
        {
            // Only DKUsageError is caught here; the closing separator and the exit log still run
            // after it.
            Logger.logError(this, methodName, request, e);            
        }
        Logger.logDebug(this, methodName, request, "--------------------------------------------------------");
        Logger.logExit(this, methodName, request);
    }

	/**
	 * Override to log the request parameters repositoryId and docid.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {

		// log given request parameters
		String serverName = request.getParameter("repositoryId");
		// Both parameters are logged at info level so that they appear in the FFDC record even
		// when debug logging is off.
		Logger.logInfo(this, methodName, request,
				"Request Parameter: repositoryId = " + serverName);

		String id = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: docid = "
				+ id);

	}

	/**
	 * Creates and returns a mediator of type
	 * {@link CMGetUserItemPermissionMediator}.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {

		// The mediator is built with the request's resources and locale for its messages.
		CMGetUserItemPermissionMediator mediator = new CMGetUserItemPermissionMediator(
				request, this.getResources(request), request.getLocale());

		// The mediator is also stored under the request attribute "mediator".
		request.setAttribute("mediator", mediator);

		return mediator;
	}

	/**
	 * Validates the required request parameters <code>repositoryId</code>
	 * and <code>docid</code>.
	 * 
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

		// entry log
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		// do validation
		BaseMediator baseMediator = this.getMediator(request);

		// check required parameters
		// repositoryId parameter
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: repositoryId = " + serverName);
		// A missing value and one made only of whitespace both count as absent.
		if ((serverName == null) || (serverName.trim().length() == 0)) {
			// add error message
			baseMediator.addError("error.parm.null", "repositoryId");
			this.setRequestHasErrors(request, true);
		}
		String id = request.getParameter("docid");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: docid = " + id);
		// Both parameters are checked independently, so one request can collect errors for
		// repositoryId and docid together before validation returns false.
		if ((id == null) || (id.trim().length() == 0)) {
			// add error message
			baseMediator.addError("error.parm.null", "docid");
			this.setRequestHasErrors(request, true);
		}
		// exit log
		Logger.logExit(this, methodName, request);

		// method return
		return !this.getRequestHasErrors(request);
	}

}
