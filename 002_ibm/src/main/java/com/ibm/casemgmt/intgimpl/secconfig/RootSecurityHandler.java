package com.ibm.casemgmt.intgimpl.secconfig;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionInteger32;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.Group;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.jaxb.JAXBSingleton;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.secconfig.handler.AddCommentPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.AddDocumentPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.ApplyRolesPermissionsOnDeployedCaseTypeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.ApplyRolesPermissionsOnDeployedSolutionHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.ApplyRolesPermissionsOnRosterHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.CreateCasePrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.CreateDiscretionaryTaskPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.CreateDynamicTaskPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.CreateSubfolderPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.FullControlPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.ManageCasePrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.ManageRolePrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.PEOperationUserPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.PrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.ProcessWorkPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.ReassignWorkPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.RelateCasePrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.SplitCasePrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.StartTaskPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.UpdateCasePrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.ViewCasePrivilegeHandler;
import com.ibm.casemgmt.intgimpl.secconfig.handler.ViewWorkPrivilegeHandler;
import com.ibm.casemgmt.intgimpl.targetos.TargetOSConfig;
import com.ibm.xmlns.prod.ecm.acm.sec.AdministratorSecurityType;
import com.ibm.xmlns.prod.ecm.acm.sec.CaseTypeSecurityType;
import com.ibm.xmlns.prod.ecm.acm.sec.PrivilegeType;
import com.ibm.xmlns.prod.ecm.acm.sec.RoleMembershipType;
import com.ibm.xmlns.prod.ecm.acm.sec.RoleType;
import com.ibm.xmlns.prod.ecm.acm.sec.SecurityManifestType;
import com.ibm.xmlns.prod.ecm.acm.sec.SolutionSecurityType;
import com.ibm.xmlns.prod.ecm.acm.secdef.EnumPrivileges;
import com.ibm.xmlns.prod.ecm.acm.secdef.PrivilegeDefinitionType;
import com.ibm.xmlns.prod.ecm.acm.secdef.PrivilegeDefinitionsType;

import filenet.vw.api.VWApplicationSpaceDefinition;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWQueueDefinition;
import filenet.vw.api.VWRoleDefinition;
import filenet.vw.api.VWRosterDefinition;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects security settings from the manifest during preprocess and writes them to the object
 * store and process engine during configure. Preprocess must load the privilege definitions first,
 * then the role memberships, then the case type settings, then the solution settings. Privilege
 * names resolve through the definition map, and role handlers read the membership maps. Solution
 * roles skip case types already marked as initialized. Configure assumes preprocess has run.
 */
public class RootSecurityHandler {

	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	private final SecurityHandlerContext handlerCtx;
	private final SecurityManifestType securityManifestType;

	private PrivilegeDefinitionsType pdt;
	/**
	 * Privilege definition name to its allowed privileges; a later definition with the same name
	 * replaces an earlier one.
	 */
	private Map<String, List<EnumPrivileges>> privilegeDefinitions = new HashMap<String, List<EnumPrivileges>>();
	private Map<String,List<String>> rolesUsersMap = new HashMap<String,List<String>>();
	private Map<String,List<String>> rolesGroupsMap = new HashMap<String,List<String>>();

	private Map<String, List<PrivilegeHandler>> handlers = new HashMap<String, List<PrivilegeHandler>>();

	/**
	 * Created on the first addToUpdatingBatch call and executed once in configure; every handle it
	 * returns is kept in handles so per-item errors can be collected after execution.
	 */
	private UpdatingBatch ub;
	private List<BatchItemHandle> handles = new ArrayList<BatchItemHandle>();

	// maps between case type name and associated CEFolder/CEClassDefinition
	private Map<String, Folder> caseTypeFolderMap = new HashMap<String, Folder>();
	private Map<String, ClassDefinition> caseTypeClassDefinitionMap = new HashMap<String, ClassDefinition>();

	private Map<String, List<AccessPermission>> caseTypeFolderPermissionsMap = new HashMap<String, List<AccessPermission>>();
	private Map<String, List<AccessPermission>> caseTypeClassDefinitionPermissionsMap = new HashMap<String, List<AccessPermission>>();
	private Map<String, List<AccessPermission>> caseTypeDynamicTaskPermissionsMap = new HashMap<String, List<AccessPermission>>();
	private Map<String, List<AccessPermission>> caseTypeDiscretionaryTasksPermissionsMap = new HashMap<String, List<AccessPermission>>();
	private Map<String, List<AccessPermission>> caseTypeTasksPermissionsMap = new HashMap<String, List<AccessPermission>>();

	private ApplyRolesPermissionsOnDeployedSolutionHandler rolesPermissionsOnDeployedSolutionFolderHandler;
	private ApplyRolesPermissionsOnRosterHandler rolesPermissionsOnRosterHandler;
	
	private List<AccessPermission> solutionFolderPermissionsList = new ArrayList<AccessPermission>();

	// grantees names for roster creation and read
	private List<String> rosterCreateSecurityPxList = new ArrayList<String>();
	private List<String> rosterReadSecurityPxList = new ArrayList<String>();

	// list of grantees names for the application space write security participants
	private List<String> applicationSpaceWriteSecurityPxList = new ArrayList<String>();

	// maps between roles and grantees names for work queues query and process
	private Map<String, List<String>> roleWorkQueuesQuerySecurityPxMap = new HashMap<String, List<String>>();
	private Map<String, List<String>> roleWorkQueuesProcessSecurityPxMap = new HashMap<String, List<String>>();

	// list of case type names whose handlers were initialized from the case type settings
	private List<String> initializedCaseTypesList = new ArrayList<String>();
	
	private List<ApplyRolesPermissionsOnDeployedCaseTypeHandler> rolesPermissionsOnDeployedCaseTypeFoldersHandlers = new ArrayList<ApplyRolesPermissionsOnDeployedCaseTypeHandler>();

	// constructor
	public RootSecurityHandler(SecurityHandlerContext handlerCtx, SecurityManifestType securityManifestType) {
		this.handlerCtx = handlerCtx;
		this.securityManifestType = securityManifestType;
	}

	// preprocess security settings
	public void preprocess() {
		// read privilege definition document from O/S
		loadPrivilegeDefinitionType();
		// load privileges definitions
		loadPrivilegeDefinitions();
		
		// Build list of ldapUsers and groups
		// prepare for apply the security settings  on the deployed framework
		loadRoleMemberships();
		
		// load case types settings
		loadCaseTypesSettingsAndInitHandlers();
		// load solution settings
		loadSolutionSettingsAndInitHandlers();
		// load administrators settings
		loadAdministratorsAndInitHandlers();
		
		// adding TOS security settings
		loadPEOperationUserAndInitHandlers();
	}

	// configure security settings
	public void configure() {
		// Both this handler and the roster handler are created only in loadRoleMemberships, and
		// only when the manifest has a role membership list.
		rolesPermissionsOnDeployedSolutionFolderHandler.configure();
		
		if (!this.rolesPermissionsOnDeployedCaseTypeFoldersHandlers.isEmpty()){
			for (ApplyRolesPermissionsOnDeployedCaseTypeHandler arpodcth : this.rolesPermissionsOnDeployedCaseTypeFoldersHandlers){
				arpodcth.configure();
			}
		}

		rolesPermissionsOnRosterHandler.configure();

		// configure access rights and map access permissions per case type
		if (!handlers.isEmpty()) {
			// iterate on all of the case types that have handlers
			for (Iterator<String> keys = handlers.keySet().iterator(); keys.hasNext();) {
				// Handlers run in the order they were added: case type roles, then solution roles,
				// then administrators, then the PE operation user. The permission maps for this
				// case type are read only after all of its handlers have run.
				String caseTypeName = keys.next();

				// get privilege handlers
				List<PrivilegeHandler> handlers = this.handlers.get(caseTypeName);
				// configure privileges
				for (PrivilegeHandler handler : handlers) {
					handler.configure();
				}
				// set case type folder permissions
				// get access permission list
				Folder caseTypeFolder = caseTypeFolderMap.get(caseTypeName);
				List<AccessPermission> caseTypeFolderPermissions = caseTypeFolderPermissionsMap.get(caseTypeName);
				// The list is built fresh on each run. With no collected entries for the case
				// type, the folder still gets an empty permission list.
				AccessPermissionList caseTypeFolderAccessPermissionList = Factory.AccessPermission.createList();
				if (caseTypeFolderPermissions != null){
					for (AccessPermission ap : caseTypeFolderPermissions) {
						caseTypeFolderAccessPermissionList.add(ap);
					}
				}
				// Add access permission list to case type folder
				if (caseTypeFolder != null){
					caseTypeFolder.set_Permissions(caseTypeFolderAccessPermissionList);
					// add to the updating batch
					addToUpdatingBatch(caseTypeFolder);
				}

				// set case type folder class definition permissions
				// get access permission list
				ClassDefinition caseTypeClassDefinition = caseTypeClassDefinitionMap.get(caseTypeName);
				List<AccessPermission> caseTypeClassDefinitionPermissions = caseTypeClassDefinitionPermissionsMap.get(caseTypeName);
				// Same rule as the folder: a case type with no collected class definition
				// permissions has an empty list set on its class definition.
				AccessPermissionList caseTypeClassDefinitionAccessPermissionList = Factory.AccessPermission.createList();
				if (caseTypeClassDefinitionPermissions != null){
					for (AccessPermission ap : caseTypeClassDefinitionPermissions) {
						caseTypeClassDefinitionAccessPermissionList.add(ap);
					}
				}
				// Add access permission list to case class definition
				if (caseTypeClassDefinition != null){
					caseTypeClassDefinition.set_Permissions(caseTypeClassDefinitionAccessPermissionList);
					// add to the updating batch
					addToUpdatingBatch(caseTypeClassDefinition);
				}

				// set case type dynamic task class definition permissions
				// get access permission list
				List<AccessPermission> caseTypeDynamicTaskPermissions = caseTypeDynamicTaskPermissionsMap.get(caseTypeName);
				AccessPermissionList caseTypeDynamicTaskAccessPermissionList = Factory.AccessPermission.createList();
				if (caseTypeDynamicTaskPermissions != null){
					for (AccessPermission ap : caseTypeDynamicTaskPermissions) {
						caseTypeDynamicTaskAccessPermissionList.add(ap);
					}
				}

				// is there a case type dynamic task class?
				// add to the updating batch
				String dynamicTaskClassName = handlerCtx.getUnmodifiableCaseConfiguration(caseTypeName).getDynamicTaskClassName();
				// The dynamic task class is fetched by symbolic name, and only when the case
				// configuration names one.
				if (dynamicTaskClassName != null){

					ClassDefinition dynamicTaskClass = Factory.ClassDefinition.fetchInstance(handlerCtx.getTargetObjectStore().getFetchlessCEObject(), dynamicTaskClassName,null);

					// Add access permission list to dynamic task class definition
					dynamicTaskClass.set_Permissions(caseTypeDynamicTaskAccessPermissionList);
					// add to the updating batch
					addToUpdatingBatch(dynamicTaskClass);
				}

				// set case type discretionary tasks class definition permissions
				// get access permission list
				List<AccessPermission> caseTypeDiscretionaryTasksPermissions = caseTypeDiscretionaryTasksPermissionsMap.get(caseTypeName);
				AccessPermissionList caseTypeDiscretionaryTasksAccessPermissionList = Factory.AccessPermission.createList();
				if (caseTypeDiscretionaryTasksPermissions != null){
					for (AccessPermission ap : caseTypeDiscretionaryTasksPermissions) {
						caseTypeDiscretionaryTasksAccessPermissionList.add(ap);
					}
				}
				
				// get discretionary task class definitions of the case type
				// add to the updating batch
				List<Id> taskClassIds = handlerCtx.getUnmodifiableCaseConfiguration(caseTypeName).getTaskClassIds();
				// Task classes are split by the default of CmAcmLaunchMode. A default of 2 gets
				// the discretionary list here, and any other value gets the tasks list in the
				// second pass below. A class without that property gets neither list.
				if (taskClassIds != null){
					for (Id taskClassId : taskClassIds){
						ClassDefinition taskClassDef = Factory.ClassDefinition.fetchInstance(handlerCtx.getTargetObjectStore().getFetchlessCEObject(), taskClassId,null);
						PropertyDefinitionList taskClassPropDefs = taskClassDef.get_PropertyDefinitions();
						// The cast requires CmAcmLaunchMode to be an Integer32 property
						// definition; findPropertyDefinition matches the name ignoring case.
						PropertyDefinitionInteger32 taskTypePropDef = (PropertyDefinitionInteger32)findPropertyDefinition(taskClassPropDefs,"CmAcmLaunchMode");

						if (taskTypePropDef != null){
							// test task type
							int launchMode = taskTypePropDef.get_PropertyDefaultInteger32();

							// check if discretionary task (launch mode 2)
							if (launchMode == 2){

								// Add access permission list to discretionary task class definition
								taskClassDef.set_Permissions(caseTypeDiscretionaryTasksAccessPermissionList);
								// add to the updation batch
								addToUpdatingBatch(taskClassDef);
							}
						}
					}
				}

				// set case type tasks class definition permissions
				// get access permission list
				List<AccessPermission> caseTypeTasksPermissions = caseTypeTasksPermissionsMap.get(caseTypeName);
				AccessPermissionList caseTypeTasksAccessPermissionList = Factory.AccessPermission.createList();
				if (caseTypeTasksPermissions != null){
					for (AccessPermission ap : caseTypeTasksPermissions) {
						caseTypeTasksAccessPermissionList.add(ap);
					}
				}

				// get non discretionary tasks class definitions from the case types
				// add to the updation batch
				if (taskClassIds != null){
					// Each task class is fetched again here, so this pass works on new instances
					// separate from those queued in the discretionary pass.
					for (Id taskClassId : taskClassIds){
						ClassDefinition taskClassDef = Factory.ClassDefinition.fetchInstance(handlerCtx.getTargetObjectStore().getFetchlessCEObject(), taskClassId,null);
						PropertyDefinitionList taskClassPropDefs = taskClassDef.get_PropertyDefinitions();
						PropertyDefinitionInteger32 taskTypePropDef = (PropertyDefinitionInteger32)findPropertyDefinition(taskClassPropDefs,"CmAcmLaunchMode");

						if (taskTypePropDef != null){
							// test task type
							int launchMode = taskTypePropDef.get_PropertyDefaultInteger32();

							// check if not discretionary task
							if (launchMode != 2){

								// Add access permission list to non discretionary task class definition
								taskClassDef.set_Permissions(caseTypeTasksAccessPermissionList);
								// add to the updation batch
								addToUpdatingBatch(taskClassDef);
							}
						}
					}
				}
			}
		}

		// set solution folder permissions
		// get access permission list
		if (solutionFolderPermissionsList != null && !solutionFolderPermissionsList.isEmpty()){
			AccessPermissionList apl = Factory.AccessPermission.createList();
			for (AccessPermission ap : solutionFolderPermissionsList) {
				apl.add(ap);
			}
			// set access permission list to solution folder
			handlerCtx.updateSolutionFolderSecurity(apl);
		}


		// Without this check, nothing runs when no object was queued. An empty batch error is
		// ignored. A transaction failure maps to A0545E, and any other engine error maps to A0656E
		// with the cause attached.
		if (ub != null && ub.hasPendingExecute()) {
			try {
				// update batch
				ub.updateBatch();
			} catch (EngineRuntimeException e) {
				// an empty batch is ignored
				if (e.getExceptionCode() != ExceptionCode.API_EMPTY_BATCH) {
					if (e.getExceptionCode() == ExceptionCode.E_TRANSACTION_FAILURE)
						throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0545E.BATCH_UPDATE_TRANSACTION_FAILURE", e, new Object[] { e.getLocalizedMessage() });
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0656E.PERMISSIONS_UPDATE_BATCH_UPDATE_ERROR", e, new Object[] { e.getLocalizedMessage() });
				}
			}

			// Item failures are reported together after the batch runs. For two failed items with
			// messages "a" and "b", the message is " ;;a ;;b".
			StringBuffer allErrors = new StringBuffer();
			for (BatchItemHandle handle : handles) {
				if (handle.hasException()) {
					String error = handle.getException().getLocalizedMessage();
					allErrors.append(" ;;" + error);
				}
			}
			if (allErrors != null && allErrors.length() > 0){
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0656E.PERMISSIONS_UPDATE_BATCH_UPDATE_ERROR", allErrors.toString());
			}
		}

		// configure roles membership
		if (securityManifestType.isApplyRoleMembership()){
			applyRoleMembership();
		}
		
		// configure PE queues, application space and roster
		configureProcessEngine();
		
		// Role membership and queue, application space and roster changes are committed here in
		// one step, after the object store batch has succeeded.
		VWSystemConfiguration sysConfig = handlerCtx.getVWSystemConfiguration();
		if (sysConfig.hasChanged()){
			// A non-null result is treated as failure. Its entries are joined with a leading space
			// each, so ["x","y"] gives " x y".
			String[] result = sysConfig.commit();
			if (result != null){
				StringBuffer resultMsg = new StringBuffer();
				for (int i=0;i<result.length;i++){
					resultMsg.append(" " + result[i]);
				}
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("", resultMsg.toString());
			}
		}
	}

	// load definitions from privilege definition document
	private void loadPrivilegeDefinitionType() {

		// Reads the current version of the version series whose id the manifest holds, from the
		// source object store, and parses its content into pdt.
		SecurityLog.detail(logger, handlerCtx, "A0670I.LOADING_PRIVILEGE_DEFINITIONS");

		// versionable id
		String privDefVsId = securityManifestType.getPrivilegeDefinition();

		// get version series
		VersionSeries vs = Factory.VersionSeries.fetchInstance(handlerCtx.getSourceObjectStore().getFetchlessCEObject(), new Id(privDefVsId), null);
		// get current version
		Document doc = (Document) vs.get_CurrentVersion();
		// get setup document content element
		InputStream contentStream = null;
		// Only the first content element is read. If that element is not a ContentTransfer, the
		// load fails with A0063E. A document with no content elements leaves the stream null and
		// fails with A0654E.
		ContentElementList docContentList = doc.get_ContentElements();
		for (Iterator iter = docContentList.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (!(obj instanceof ContentTransfer)) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0063E.INVALID_CONTENT_ELEMENT", privDefVsId, handlerCtx.getSourceObjectStore()
						.getObjectStoreIdentity());
			}
			ContentTransfer ct = (ContentTransfer) obj;
			// get content stream
			contentStream = ct.accessContentStream();
			// only the first content element is used
			break;
		}

		// unable to find the privilege definition content
		if (contentStream == null)
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0654E.EMPTY_PRIVILEGE_DEFINITION_DOC", privDefVsId);

		// get JAXB object
		JAXBSingleton js = JAXBSingleton.getSingleton();

		Object o = null;
		try {
			// de-serialize
			o = js.deserializeStream(contentStream);

			// Content that parses to any other type is rejected with A0655E.
			if (o instanceof PrivilegeDefinitionsType) {
				pdt = (PrivilegeDefinitionsType) o;
			} else {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0655E.INVALID_PRIVILEGE_DEFINITION_DOC", privDefVsId);
			}
		} catch (CaseMgmtException acme) {
			// Rethrown as is so its own message code is kept; the catch below maps every other
			// failure to A0655E.
			throw acme;
		} catch (Exception ex) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0655E.INVALID_PRIVILEGE_DEFINITION_DOC", privDefVsId);
		} finally {
			IOUtils.closeQuietly(contentStream);
		}
	}

	// load privileges definitions
	private void loadPrivilegeDefinitions(){
		// Requires loadPrivilegeDefinitionType to have set pdt.
		List<PrivilegeDefinitionType> privilegeDefinitionTypes = pdt.getPrivilegeDefinition();
		if (privilegeDefinitionTypes != null){
			for (PrivilegeDefinitionType pd : privilegeDefinitionTypes){
				// get defined privilege name
				String PrivilegeDefinitionName = pd.getName();
				// get aggregated privileges
				List<EnumPrivileges> privileges = pd.getAllow();
				// A definition with a null allow list is stored as null, and initHandlers then
				// skips it.
				privilegeDefinitions.put(PrivilegeDefinitionName, privileges);
			}
		}
	}

	// init respective privilege handler
	private PrivilegeHandler initPrivilegeHandler(EnumPrivileges privilege){

		// Each call returns a new handler, so one privilege used by several roles or case types
		// gets a separate handler each time. A null privilege makes the switch throw
		// NullPointerException.
		switch (privilege) {
		case ADD_COMMENT:
			return new AddCommentPrivilegeHandler(handlerCtx);
		case ADD_DOCUMENT:
			return new AddDocumentPrivilegeHandler(handlerCtx);
		case CREATE_CASE:
			return new CreateCasePrivilegeHandler(handlerCtx);
		case CREATE_DISCRETIONARY_TASK:
			return new CreateDiscretionaryTaskPrivilegeHandler(handlerCtx);
		case CREATE_DYNAMIC_TASK:
			return new CreateDynamicTaskPrivilegeHandler(handlerCtx);
		case CREATE_SUBFOLDER:
			return new CreateSubfolderPrivilegeHandler(handlerCtx);
		case FULL_CONTROL:
			return new FullControlPrivilegeHandler(handlerCtx);
		case MANAGE_CASE:
			return new ManageCasePrivilegeHandler(handlerCtx);
		case MANAGE_ROLE:
			return new ManageRolePrivilegeHandler(handlerCtx);
		case PROCESS_WORK:
			return new ProcessWorkPrivilegeHandler(handlerCtx);
		case REASSIGN_WORK:
			return new ReassignWorkPrivilegeHandler(handlerCtx);
		case RELATE_CASE:
			return new RelateCasePrivilegeHandler(handlerCtx);
		case SPLIT_CASE:
			return new SplitCasePrivilegeHandler(handlerCtx);
		case START_TASK:
			return new StartTaskPrivilegeHandler(handlerCtx);
		case UPDATE_CASE:
			return new UpdateCasePrivilegeHandler(handlerCtx);
		case VIEW_CASE:
			return new ViewCasePrivilegeHandler(handlerCtx);
		case VIEW_WORK:
			return new ViewWorkPrivilegeHandler(handlerCtx);
		// Any enum value not listed above fails the whole preprocess with A0657E.
		default:
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0657E.INVALID_PRIVILEGE_VALUE", privilege.toString());
		}
	}

	// Build list of ldapUsers and groups that are defined in the roleMembership element
	// prepare for apply the security settings  on the deployed framework
	private void loadRoleMemberships(){
		// Splits each role's members into users and groups. It also builds the deployed solution,
		// per-case-type and roster handlers, which receive every user and group of all roles.
		SecurityLog.detail(logger, handlerCtx, "A0671I.LOADING_ROLES");
		
		List<RoleMembershipType> roleMembershipTypes = securityManifestType.getRoleMembership();
		if (roleMembershipTypes != null){
			// LDAP user names list
			List<String> allUsers = new ArrayList<String>();
			// LDAP group names list
			List<String> allGroups = new ArrayList<String>();
			
			for (RoleMembershipType roleMembershipType : roleMembershipTypes){
				// get role name
				String role = roleMembershipType.getRole();
				// get aggregated elements
				List<JAXBElement<String>> ldapGroupOrUsers = roleMembershipType.getLdapGroupOrLdapUser();
				// split DL on two lists
				List<String> users = new ArrayList<String>();
				List<String> groups = new ArrayList<String>();
				if (ldapGroupOrUsers != null){
					for (JAXBElement<String> ldapGroupOrUser : ldapGroupOrUsers) {
						// get qualified name
						QName name = ldapGroupOrUser.getName();				
						String value = ldapGroupOrUser.getValue();
						// Element names are matched ignoring case; elements named neither
						// ldapGroup nor ldapUser are ignored.
						if (name.getLocalPart().equalsIgnoreCase("ldapGroup")){
							groups.add(value);
							// add to all groups list
							allGroups.add(value);
						}else{
							if (name.getLocalPart().equalsIgnoreCase("ldapUser")){
								users.add(value);
								// add to all users list
								allUsers.add(value);
							}
						}
					}
				}
				// put to respective role entry
				rolesGroupsMap.put(role, groups);
				// A role listed twice keeps only its last membership entry, but its members stay
				// in allUsers and allGroups from both entries.
				rolesUsersMap.put(role, users);
				// Initialize the maps between roles and grantees names for work queues query and process
				roleWorkQueuesProcessSecurityPxMap.put(role, new ArrayList<String>());
				// Every role with a membership entry gets a queue entry, even an empty one.
				// configureProcessEngine then sets that role's queue security to the collected
				// names, or to an empty array if none were added.
				roleWorkQueuesQuerySecurityPxMap.put(role, new ArrayList<String>());
			}
			
			// configure roles permissions on deployed solution
			rolesPermissionsOnDeployedSolutionFolderHandler = new ApplyRolesPermissionsOnDeployedSolutionHandler(handlerCtx);
			// set LDAP groups
			rolesPermissionsOnDeployedSolutionFolderHandler.setLDAPGroups(allGroups);
			// set LDAP users
			rolesPermissionsOnDeployedSolutionFolderHandler.setLDAPUsers(allUsers);
			
			// get case type list from context
			List<String> caseTypeList = handlerCtx.getCaseTypeList();
			// One handler per case type in the context list; all of them share the same allGroups
			// and allUsers lists.
			if (caseTypeList != null){
				
				for (String caseTypeName : caseTypeList){
					
					// configure roles permissions on deployed case type folders
					ApplyRolesPermissionsOnDeployedCaseTypeHandler arpodcth = new ApplyRolesPermissionsOnDeployedCaseTypeHandler(handlerCtx);
					
					// set case type 
					arpodcth.setCaseTypeName(caseTypeName);
					
					// set LDAP groups
					arpodcth.setLDAPGroups(allGroups);
					// set LDAP users
					arpodcth.setLDAPUsers(allUsers);
					
					// add to the list
					rolesPermissionsOnDeployedCaseTypeFoldersHandlers.add(arpodcth);
				}
			}
			
			// configure roles permissions on roster
			rolesPermissionsOnRosterHandler = new ApplyRolesPermissionsOnRosterHandler(handlerCtx);
			
			// set LDAP groups
			rolesPermissionsOnRosterHandler.setLDAPGroups(allGroups);
			// set LDAP users
			rolesPermissionsOnRosterHandler.setLDAPUsers(allUsers);
		}		
	}
	
	// load solution settings
	// solution roles are applied to the case types not initialized from the case type settings
	private void loadSolutionSettingsAndInitHandlers(){

		// Solution roles apply only to case types in the context list that had no case type entry
		// in the manifest. With several solution entries, each one's roles are added to those same
		// case types.
		SecurityLog.detail(logger, handlerCtx, "A0672I.LOADING_SOLUTION_SETTINGS");
		
		List<SolutionSecurityType> solutionSecurityTypes = securityManifestType.getSolution();
		if (solutionSecurityTypes != null){
			// get case type names
			List<String> caseTypeNames = handlerCtx.getCaseTypeList();

			// traverse
			for (SolutionSecurityType solutionSecurityType : solutionSecurityTypes){

				// get solution roles
				List<RoleType> roleTypes = solutionSecurityType.getRole();

				// The map guards keep one folder and one class definition instance per case type.
				// addToUpdatingBatch checks for duplicates per instance, so a second fetch would
				// be queued as a separate item.
				for (String caseTypeName : caseTypeNames){

					// add to caseTypeFolderMap
					if (!caseTypeFolderMap.containsKey(caseTypeName)){
						// get the case type folder
						Folder caseTypeFolder = getCaseTypeFolder(caseTypeName);
						// add to the map
						caseTypeFolderMap.put(caseTypeName, caseTypeFolder);
					}

					// add to caseTypeClassDefinitionMap
					if (!caseTypeClassDefinitionMap.containsKey(caseTypeName)){
						// get the case type class definition
						ClassDefinition caseTypeClassDefinition = getCaseTypeClassDefinition(caseTypeName);
						// add to the map
						caseTypeClassDefinitionMap.put(caseTypeName, caseTypeClassDefinition);
					}

					// A case type is on this list even when its manifest entry had no roles, so
					// solution roles never reach it.
					if (!initializedCaseTypesList.contains(caseTypeName)){
						// init roles handlers
						initHandlers(caseTypeName,roleTypes);
					}
				}
			}
		}
	}
	
	// load PE Operation User and Initialize respective handlers
	private void loadPEOperationUserAndInitHandlers(){
		// Grants the user returned by the case operations definition a PE operation user handler
		// on every case type. Nothing is added when no credentials come back.
		SecurityLog.detail(logger, handlerCtx, "A0675I.LOADING_PE_OPERATION_USER_SETTINGS");
		
		VWSession session = handlerCtx.getVWSession();
		TargetOSConfig tosConfig = new TargetOSConfig(handlerCtx.getTargetObjectStore());
		
		String[] credentials = null;
		
		try{
			// Any failure while reading the credentials is wrapped as A0658E with the cause
			// attached.
			credentials = tosConfig.getCredentialFromCaseOperationsDefinition(session);
		}catch(Exception e){
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0658E.ERROR_RETRIEVING_PE_OPERATION_USER", e, new Object[] { e.getLocalizedMessage() });	
		}
		
		if (credentials != null && credentials.length > 0){
			// get the user
			String user = credentials[0];
			
			// add the user
			List<String> LDAPUsers = new ArrayList<String>();
			LDAPUsers.add(user);
			
			// get case type names
			List<String> caseTypeNames = handlerCtx.getCaseTypeList();
			for (String caseTypeName : caseTypeNames){
				// The handler is appended after any handlers the case type already has, so it runs
				// last in configure.
				List<PrivilegeHandler> privilegeHandlers = new ArrayList<PrivilegeHandler>();
				if (handlers.containsKey(caseTypeName)){
					privilegeHandlers = handlers.get(caseTypeName);
				}
				// Initialize PEOperationUserPrivilegeHandler
				PEOperationUserPrivilegeHandler handler = new PEOperationUserPrivilegeHandler(handlerCtx);
				// set case type
				handler.setCaseTypeName(caseTypeName);
				// set user
				handler.setLDAPUsers(LDAPUsers);
				// add to privilege handlers
				privilegeHandlers.add(handler);
				// add to handlers map
				handlers.put(caseTypeName, privilegeHandlers);
			}
		}
	}
	
	// load case types settings and initialize respective handlers
	// role definitions are saved on RoleTypes and RoleTypes are part of CaseTypeTypes on the manifests files
	private void loadCaseTypesSettingsAndInitHandlers(){

		// Builds handlers from each case type entry in the manifest and marks that case type as
		// initialized. The name comes from the manifest, not from the context's case type list.
		SecurityLog.detail(logger, handlerCtx, "A0673I.LOADING_CASE_TYPES_SETTINGS");
		
		List<CaseTypeSecurityType> caseTypeSecurityTypes = securityManifestType.getCaseType();
		if (caseTypeSecurityTypes != null){

			for (CaseTypeSecurityType caseTypeSecurityType : caseTypeSecurityTypes){
				String caseTypeName = caseTypeSecurityType.getName();
				
				if (!caseTypeFolderMap.containsKey(caseTypeName)){
					// get the case type folder
					Folder caseTypeFolder = getCaseTypeFolder(caseTypeName);
					// add to the map
					caseTypeFolderMap.put(caseTypeName, caseTypeFolder);
				}
				
				if (!caseTypeClassDefinitionMap.containsKey(caseTypeName)){
					// get the case type class definition
					ClassDefinition caseTypeClassDefinition = getCaseTypeClassDefinition(caseTypeName);
					// add to the map
					caseTypeClassDefinitionMap.put(caseTypeName, caseTypeClassDefinition);
				}
				
				// get roles
				List<RoleType> roleTypes = caseTypeSecurityType.getRole();

				// init roles handlers
				initHandlers(caseTypeName,roleTypes);
				
				// add to the initialized case types list
				initializedCaseTypesList.add(caseTypeName);
			}
		}
	}
	
	// init case type role handlers
	private void initHandlers(String caseTypeName,List<RoleType> roleTypes ){
		
		// Creates one handler per allowed privilege, per privilege name, per role. Privilege names
		// with no loaded definition are skipped without an error.
		if (roleTypes != null){
			// traverse
			for (RoleType roleType : roleTypes){
				// get role name
				String roleName = roleType.getName();
				// get privileges
				List<PrivilegeType> privilegeTypes = roleType.getPrivilege();

				// init handlers
				if (privilegeTypes != null){
					for (PrivilegeType privilegeType : privilegeTypes){
						// get privilege name
						String privilegeName = privilegeType.getName();
						// get aggregated privileges
						List<EnumPrivileges> privileges = privilegeDefinitions.get(privilegeName);

						if (privileges != null){
							List<PrivilegeHandler> privilegeHandlers = new ArrayList<PrivilegeHandler>();
							if (handlers.containsKey(caseTypeName)){
								privilegeHandlers = handlers.get(caseTypeName);
							}

							for (EnumPrivileges privilege : privileges) {
								// init respective privilege handler
								PrivilegeHandler ph = initPrivilegeHandler(privilege);

								// set case type
								ph.setCaseTypeName(caseTypeName);
								
								// set role
								ph.setRole(roleName);

								// set groups assigned with the current role
								if (rolesGroupsMap.containsKey(roleName)){
									// These are the same list objects held in the membership maps.
									// A role with no membership entry gets no users or groups set.
									ph.setLDAPGroups(rolesGroupsMap.get(roleName));
								}
								// set users assigned with the current role
								if (rolesUsersMap.containsKey(roleName)){
									ph.setLDAPUsers(rolesUsersMap.get(roleName));
								}

								// add to handlers list
								privilegeHandlers.add(ph);
							}

							// add to handlers map
							handlers.put(caseTypeName, privilegeHandlers);
						}
					}
				}
			}	
		}
	}

	// load administrators settings and initialize respective handlers
	private void loadAdministratorsAndInitHandlers(){

		// Administrator privileges apply to every case type in the context list. The handlers get
		// the administrator users and groups but no role.
		SecurityLog.detail(logger, handlerCtx, "A0674I.LOADING_ADMINISTRATORS_SETTINGS");
		
		List<AdministratorSecurityType> administratorSecurityTypes = securityManifestType.getAdministrator();
		
		if (administratorSecurityTypes != null){
			// Users and groups are split the same way as in loadRoleMemberships, ignoring other
			// element names. Every handler for this entry shares the two lists.
			for (AdministratorSecurityType administratorSecurityType : administratorSecurityTypes){

				// get privileges
				List<PrivilegeType> privilegeTypes = administratorSecurityType.getPrivilege();

				// get aggregated elements
				List<JAXBElement<String>> ldapGroupOrUsers = administratorSecurityType.getLdapGroupOrLdapUser();

				// split DL on two lists
				List<String> users = new ArrayList<String>();
				List<String> groups = new ArrayList<String>();
				if (ldapGroupOrUsers != null){
					for (JAXBElement<String> ldapGroupOrUser : ldapGroupOrUsers) {
						// get qualified name
						QName name = ldapGroupOrUser.getName();
						String value = ldapGroupOrUser.getValue();
						if (name.getLocalPart().equalsIgnoreCase("ldapGroup")){
							groups.add(value);
						}else{
							if (name.getLocalPart().equalsIgnoreCase("ldapUser")){
								users.add(value);
							}
						}
					}
				}

				// init handlers
				if (privilegeTypes != null){
					for (PrivilegeType privilegeType : privilegeTypes){
						// get privilege name
						String privilegeName = privilegeType.getName();
						// get aggregated privileges
						List<EnumPrivileges> privileges = privilegeDefinitions.get(privilegeName);

						if (privileges != null){
							// get case type names
							List<String> caseTypeNames = handlerCtx.getCaseTypeList();
							if (caseTypeNames != null){
								for (String caseTypeName : caseTypeNames){
									List<PrivilegeHandler> privilegeHandlers = new ArrayList<PrivilegeHandler>();
									if (handlers.containsKey(caseTypeName)){
										privilegeHandlers = handlers.get(caseTypeName);
									}

									for (EnumPrivileges privilege : privileges) {
										// init respective privilege handler
										PrivilegeHandler ph = initPrivilegeHandler(privilege);
										// set case type
										ph.setCaseTypeName(caseTypeName);
										// set administrator groups
										ph.setLDAPGroups(groups);
										// set administrator users
										ph.setLDAPUsers(users);
										// add to privilege handlers
										privilegeHandlers.add(ph);
									}
									// add to handlers map
									handlers.put(caseTypeName, privilegeHandlers);
								}
							}
						}
					}
				}
			}
		}
	}

	// get case type folder
	private Folder getCaseTypeFolder(String caseTypeName){
		// For solution "S" and case type "T" the path is "/IBM Case Manager/Solution
		// Deployments/S/Case Types/T"; names are inserted unchanged.
		String path = "/IBM Case Manager/Solution Deployments/" + handlerCtx.getSolutionName() +"/" + "Case Types" + "/" + caseTypeName;
		// get folder from server
		return Factory.Folder.fetchInstance(handlerCtx.getTargetObjectStore().getFetchlessCEObject(), path,null);
	}

	// get case type class definition
	private ClassDefinition getCaseTypeClassDefinition(String caseTypeName){
		return Factory.ClassDefinition.fetchInstance(handlerCtx.getTargetObjectStore().getFetchlessCEObject(), caseTypeName,null);
	}
	
	// add to the updating batch
	public void addToUpdatingBatch(IndependentlyPersistableObject object){
		// initialize batch
		if (ub == null){
			// get domain of the target object store
			Domain d = handlerCtx.getTargetObjectStore().getParentObjectReference().fetchCEObject();
			// create new updating batch
			ub = UpdatingBatch.createUpdatingBatchInstance(d,RefreshMode.REFRESH);
		}
		// The batch is created in the domain of the target object store and refreshes objects
		// after update. An instance already in the batch is not added again. Any change made to it
		// before the batch runs is still sent with it.
		List batchHandles = ub.getBatchItemHandles(object);

		// test if object already added to the batch queue
		if (batchHandles == null || batchHandles.isEmpty()){
			// add object to the queue
			BatchItemHandle handle = ub.add(object, null);
			handles.add(handle);
		}
	}

	// add access permission to the caseTypeFolderPermissionsMap
	public void addToCaseTypeFolderPermissionMap(String caseTypeName, AccessPermission ap){

		List<AccessPermission> permissionsList = null;

		// Permissions are appended in call order and duplicates are kept; the four methods below
		// follow the same rule for their own maps.
		if (caseTypeFolderPermissionsMap.containsKey(caseTypeName)){
			permissionsList = caseTypeFolderPermissionsMap.get(caseTypeName);
			permissionsList.add(ap);
		}else{
			permissionsList = new ArrayList<AccessPermission>();
			// add permission
			permissionsList.add(ap);
			// add entry
			caseTypeFolderPermissionsMap.put(caseTypeName,permissionsList);
		}
	}
	
	// add access permission to the caseTypeClassDefinitionPermissionsMap
	public void addToCaseTypeClassDefinitionPermissionMap(String caseTypeName, AccessPermission ap){

		List<AccessPermission> permissionsList = null;

		if (caseTypeClassDefinitionPermissionsMap.containsKey(caseTypeName)){
			permissionsList = caseTypeClassDefinitionPermissionsMap.get(caseTypeName);
			permissionsList.add(ap);
		}else{
			permissionsList = new ArrayList<AccessPermission>();
			// add permission
			permissionsList.add(ap);
			// add entry
			caseTypeClassDefinitionPermissionsMap.put(caseTypeName,permissionsList);
		}
	}

	// add access permission to the caseTypeDynamicTaskPermissionsMap
	public void addToCaseTypeDynamicTaskPermissionMap(String caseTypeName, AccessPermission ap){

		List<AccessPermission> permissionsList = null;

		if (caseTypeDynamicTaskPermissionsMap.containsKey(caseTypeName)){
			permissionsList = caseTypeDynamicTaskPermissionsMap.get(caseTypeName);
			permissionsList.add(ap);
		}else{
			permissionsList = new ArrayList<AccessPermission>();
			// add permission
			permissionsList.add(ap);
			// add entry
			caseTypeDynamicTaskPermissionsMap.put(caseTypeName,permissionsList);
		}
	}

	// add access permission to the caseTypeDiscretionaryTasksPermissionsMap
	public void addToCaseTypeDiscretionaryTasksPermissionMap(String caseTypeName, AccessPermission ap){

		List<AccessPermission> permissionsList = null;

		if (caseTypeDiscretionaryTasksPermissionsMap.containsKey(caseTypeName)){
			permissionsList = caseTypeDiscretionaryTasksPermissionsMap.get(caseTypeName);
			permissionsList.add(ap);
		}else{
			permissionsList = new ArrayList<AccessPermission>();
			// add permission
			permissionsList.add(ap);
			// add entry
			caseTypeDiscretionaryTasksPermissionsMap.put(caseTypeName,permissionsList);
		}
	}

	// add access permission to the caseTypeTasksPermissionsMap
	public void addToCaseTypeTasksPermissionMap(String caseTypeName, AccessPermission ap){
		List<AccessPermission> permissionsList = null;

		if (caseTypeTasksPermissionsMap.containsKey(caseTypeName)){
			permissionsList = caseTypeTasksPermissionsMap.get(caseTypeName);
			permissionsList.add(ap);
		}else{
			permissionsList = new ArrayList<AccessPermission>();
			// add permission
			permissionsList.add(ap);
			// add entry
			caseTypeTasksPermissionsMap.put(caseTypeName,permissionsList);
		}
	}

	// add grantee name to the rosterCreateSecurityPxList
	public void addToRosterCreateSecurityPxList(String granteeName){
		// check if it is already in the list
		if (!rosterCreateSecurityPxList.contains(granteeName)){
			// Grantee names are kept unique and in first-seen order; the two methods below do the
			// same.
			rosterCreateSecurityPxList.add(granteeName);
		}
	}

	// grantee name to the rosterReadSecurityPxList
	public void addToRosterReadSecurityPxList(String granteeName){
		// check if it is already in the list
		if (!rosterReadSecurityPxList.contains(granteeName)){
			rosterReadSecurityPxList.add(granteeName);
		}
	}

	// grantee name to the applicationSpaceWriteSecurityPxList
	public void addToApplicationSpaceWriteSecurityPxList(String granteeName){
		// check if it is already in the list
		if (!applicationSpaceWriteSecurityPxList.contains(granteeName)){
			applicationSpaceWriteSecurityPxList.add(granteeName);
		}
	}

	// add role and grantee to the roleWorkQueuesQuerySecurityPxMap
	public void addToRoleWorkQueueQuerySecurityPxList(String role, String granteeName){
		List<String> granteeNames = null;
		// Duplicate grantees per role are dropped. A role not in the membership list gets a new
		// entry, and its queue is then configured as well.
		if (roleWorkQueuesQuerySecurityPxMap.containsKey(role)){
			granteeNames = roleWorkQueuesQuerySecurityPxMap.get(role);
		}else{
			granteeNames = new ArrayList<String>();
		}
		if (!granteeNames.contains(granteeName)){
			granteeNames.add(granteeName);
		}
		// add to map
		roleWorkQueuesQuerySecurityPxMap.put(role, granteeNames);
	}

	// add role and grantee to the roleWorkQueuesProcessSecurityPxMap
	public void addToRoleWorkQueueProcessSecurityPxList(String role, String granteeName){
		List<String> granteeNames = null;
		if (roleWorkQueuesProcessSecurityPxMap.containsKey(role)){
			granteeNames = roleWorkQueuesProcessSecurityPxMap.get(role);
		}else{
			granteeNames = new ArrayList<String>();
		}
		if (!granteeNames.contains(granteeName)){
			granteeNames.add(granteeName);
		}
		// add to map
		roleWorkQueuesProcessSecurityPxMap.put(role, granteeNames);
	}
	
	// apply roles membership
	private void applyRoleMembership(){

		// Resolves each role's LDAP groups and then users to short names through the source object
		// store connection. It then sets each role in the solution's application space to exactly
		// those participants.
		SecurityLog.detail(logger, handlerCtx, "A0692I.CONFIGURING_ROLE_MEMBERSHIP");
		
		// map with role name that matches with the list of the mapped grantees names
		Map<String,List<String>> granteeNamesMap = new HashMap<String,List<String>>();
		
		// iterate over role groups
		Iterator<String> roleGroupsIterator = rolesGroupsMap.keySet().iterator();
		while (roleGroupsIterator.hasNext()){
			
			String roleName = roleGroupsIterator.next();
			List<String> LDAPGroups = rolesGroupsMap.get(roleName);
			
			List<String> granteeNames = new ArrayList<String>();
			// Groups are handled first, so for a role with group g and user u the participants are
			// g's short name followed by u's short name.
			if (granteeNamesMap.containsKey(roleName)){
				granteeNames = granteeNamesMap.get(roleName);
			}
			
			// try to get the CE group based on the groups from
			// the roleMembership element of the manifest document
			Connection connection = handlerCtx.getSourceObjectStore().fetchCEObject().getConnection();


			if (LDAPGroups != null){
				for (String group : LDAPGroups){
					// A name that resolves to null is logged as a warning and left out of the
					// role.
					Group CEgroup = Factory.Group.fetchInstance(connection, group, null);

					if (CEgroup != null){
						granteeNames.add(CEgroup.get_ShortName());
					}else{
						CaseMgmtLogger.warn(logger, "group " + group +" not found");
					}
				}
			}

			if (!granteeNamesMap.containsKey(roleName)){
				granteeNamesMap.put(roleName, granteeNames);
			}

		}

		// iterate over role users
		Iterator<Map.Entry<String,List<String>>> roleUsersIterator = rolesUsersMap.entrySet().iterator();
		while (roleUsersIterator.hasNext()){
			
			Map.Entry<String,List<String>> entry = roleUsersIterator.next();
			String roleName = entry.getKey();
			List<String> LDAPUsers = entry.getValue();
			
			// Adds to the list the group pass stored for the role, so users come after groups.
			List<String> granteeNames = new ArrayList<String>();
			if (granteeNamesMap.containsKey(roleName)){
				granteeNames = granteeNamesMap.get(roleName);
			}

			// try to get the CE user based on the users from
			// the roleMembership element of the manifest document
			Connection connection = handlerCtx.getSourceObjectStore().fetchCEObject().getConnection();


			if (LDAPUsers != null){
				for (String user : LDAPUsers){
					User CEUser = Factory.User.fetchInstance(connection, user, null);

					if (CEUser != null){
						granteeNames.add(CEUser.get_ShortName());
					}else{
						CaseMgmtLogger.warn(logger, "user " + user +" not found");
					}
				}
			}

			if (!granteeNamesMap.containsKey(roleName)){
				granteeNamesMap.put(roleName, granteeNames);
			}

		}
		
		// configure roles
		VWApplicationSpaceDefinition appSpaceDefinition = handlerCtx.getVWSystemConfiguration().getApplicationSpaceDefinition(handlerCtx.getSolutionName());
		
		// iterate roles and for respecting roles apply grantees
		Iterator<Map.Entry<String,List<String>>> roleIterator = granteeNamesMap.entrySet().iterator();
		while (roleIterator.hasNext()){
			
			Map.Entry<String,List<String>> entry = roleIterator.next();
			String roleName = entry.getKey();
			
			// Roles with no definition in the application space are skipped. No commit happens
			// here; configure commits the system configuration after configureProcessEngine
			// returns.
			VWRoleDefinition roleDefinition = appSpaceDefinition.getRoleDefinition(roleName);
			
			if (roleDefinition != null){
				List<String> granteeNames = entry.getValue();
				if (granteeNames != null){
					// The array has the same size as the list, one participant per name. This
					// includes repeated short names.
					VWParticipant[] members = new VWParticipant[granteeNames.size()];
					int i = 0;
					for (String granteeName : granteeNames){
						// add the grantee name to respective role participant entry
						members[i] = new VWParticipant(granteeName);
						SecurityLog.detail(logger, handlerCtx, "A0722I.ADDING_GRANTEES_TO_ROLE", granteeName, roleName);
						i++;
					}
					roleDefinition.setRoleParticipants(members);
				}
			}
		}
	}
	
	// add access permission to the solutionFolderPermissionsList
	public void addToSolutionFolderPermissionList(AccessPermission ap){
		solutionFolderPermissionsList.add(ap);
	}
	
	// find a property definition by symbolic name, ignoring case
	private PropertyDefinition findPropertyDefinition(PropertyDefinitionList pdlist,String symbolicName){
		// Returns the first definition whose symbolic name matches ignoring case, or null if none
		// does.
		PropertyDefinition foundPd = null;
		for (Iterator pdIt = pdlist.iterator(); pdIt.hasNext();){
			PropertyDefinition pd = (PropertyDefinition)pdIt.next();
			if (pd.get_SymbolicName().equalsIgnoreCase(symbolicName)){
				foundPd = pd;
				break;
			}
		}
		return foundPd;
	}


	// Configure roles to process engine
	private void configureProcessEngine(){

		// Sets queue, application space and roster security from the names collected through the
		// public methods. The changes are saved later, when configure commits the system
		// configuration.
		SecurityLog.detail(logger, handlerCtx, "A0693I.CONFIGURING_PROCESS_ENGINE");
		String solutionName = handlerCtx.getSolutionName();

		VWSystemConfiguration sysConfig = handlerCtx.getVWSystemConfiguration();

		Iterator<String> it = roleWorkQueuesQuerySecurityPxMap.keySet().iterator();
		while(it.hasNext()){
			String role = it.next();
			// get the grantees names with query security participant
			List<String> granteeNames = roleWorkQueuesQuerySecurityPxMap.get(role);

			// The name of the queue is built by the solution prefix followed by the role name with '_' in between.
			String queueName = handlerCtx.getSolutionPrefix() + "_" + role;

			// get queue definition
			VWQueueDefinition queueDefinition = sysConfig.getQueueDefinition(queueName);
			// Queue names are the solution prefix, '_' and the role, so prefix "P" and role
			// "Reviewer" give "P_Reviewer". Queues that do not exist are skipped.
			if (queueDefinition != null){
				VWParticipant[] participants = new VWParticipant[granteeNames.size()];
				int i = 0;
				for (String granteeName : granteeNames){
					VWParticipant px = new VWParticipant(granteeName);
					participants[i] = px;
					i++;
				}
				queueDefinition.setReadSecurityPx(participants);
				// update work queue definition
				sysConfig.updateQueueDefinition(queueDefinition);
			}
		}

		it = roleWorkQueuesProcessSecurityPxMap.keySet().iterator();
		while(it.hasNext()){
			String role = it.next();
			// get the grantees names with process security participant
			List<String> granteeNames = roleWorkQueuesProcessSecurityPxMap.get(role);

			// The name of the queue is built by the solution prefix followed by the role name with '_' in between.
			String queueName = handlerCtx.getSolutionPrefix() + "_" + role;
			
			// get queue definition
			VWQueueDefinition queueDefinition = sysConfig.getQueueDefinition(queueName);
			if (queueDefinition != null){
				// A role in both maps has its queue updated twice: read security from the query
				// map, then write security from this map.
				VWParticipant[] participants = new VWParticipant[granteeNames.size()];
				int i = 0;
				for (String granteeName : granteeNames){
					VWParticipant px = new VWParticipant(granteeName);
					participants[i] = px;
					i++;
				}
				queueDefinition.setWriteSecurityPx(participants);
				// update work queue definition
				sysConfig.updateQueueDefinition(queueDefinition);
			}
		}

		// try to find respectively application space and apply the grantees in the WriteSecurityPx list
		// The name of the application space correspond to the name of the solution
		VWApplicationSpaceDefinition appSpaceDefinition = sysConfig.getApplicationSpaceDefinition(solutionName);

		// Write security is set to exactly the collected names; with none collected it becomes an
		// empty array.
		VWParticipant[] participants = new VWParticipant[applicationSpaceWriteSecurityPxList.size()];
		int i = 0;
		for (String granteeName : applicationSpaceWriteSecurityPxList){
			VWParticipant px = new VWParticipant(granteeName);
			participants[i] = px;
			i++;
		}
		appSpaceDefinition.setWriteSecurityPx(participants);
		// update application space definition
		sysConfig.updateApplicationSpaceDefinition(appSpaceDefinition);

		String rosterName = handlerCtx.getRosterName();
		// Roster security is set only when the context has a non-empty roster name.
		if (rosterName != null && !rosterName.equalsIgnoreCase("") ){
			// try to find respectively roster and apply create and read security participants
			VWRosterDefinition rosterDefinition = sysConfig.getRosterDefinition(rosterName);

			participants = new VWParticipant[rosterCreateSecurityPxList.size()];
			i = 0;
			for (String granteeName : rosterCreateSecurityPxList){
				VWParticipant px = new VWParticipant(granteeName);
				participants[i] = px;
				i++;
			}
			rosterDefinition.setCreateSecurityPx(participants);

			participants = new VWParticipant[rosterReadSecurityPxList.size()];
			i = 0;
			for (String granteeName : rosterReadSecurityPxList){
				VWParticipant px = new VWParticipant(granteeName);
				participants[i] = px;
				i++;
			}
			rosterDefinition.setReadSecurityPx(participants);
			// update roster definition
			sysConfig.updateRosterDefinition(rosterDefinition);
		}
	}	
}
