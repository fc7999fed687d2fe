package com.ibm.ecm.redaction;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.PropertyNames;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RedactionReasonConfig;
import com.ibm.ecm.redaction.util.RedactionReasonUtil;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityException;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * The P8 implementation of a redaction policy service that operates on the
 * server side.
 * 
 */
public class P8RedactionPolicyService {

	public final static String REDACTION_POLICY_OBJECTS_SECURITY_PARENT_ID = "{8cc33d54-af3a-40c1-9027-94c16cf0ca85}";

	public static final List<String> REDACTION_REASON_SECURITY_ADAPTER_PROPERTIES = Collections
			.unmodifiableList(Arrays.asList(new String[] {
					PropertyNames.ID,
					"ClbRedactionReason" }));

	private Connection connection;
	private ObjectStore objectStore;
	private Domain domain;
	private P8Connection p8connection;
	private P8RedactionSecurityService securityService;

	public P8RedactionPolicyService(P8Connection p8connection,
			HttpServletRequest request) {

		this.connection = p8connection.getCEConnection();
		this.objectStore = p8connection.getObjectStore();
		this.domain = p8connection.getDomain();
		this.p8connection = p8connection;
		securityService = new P8RedactionSecurityService(request, p8connection,
				objectStore, P8SecurityService.POLICY_CLASS_TYPE);
	}

	private void updateRedactionReasonConfigs(HttpServletRequest request,
			Set<String> emptyIds) throws Exception {
		final String methodName = "updateRedactionReasonConfigs";

		String repositoryId = request
				.getParameter("repositoryId");
		// The admin form of a repository id carries a "_CIWEBADMIN" suffix. For example,
		// "repo1_CIWEBADMIN" becomes "repo1" so it matches the id stored in reason configurations.
		// A missing repositoryId parameter throws NullPointerException here.
		if (repositoryId.endsWith("_CIWEBADMIN")) {
			int length = repositoryId.length()
					- "_CIWEBADMIN".length();
			repositoryId = repositoryId.substring(0, length);
		}

		// loop over all emptyIds and remove the repositoryId from the reason
		// configuration unless annotations still depend on that reason
		for (String reasonId : emptyIds) {

			ApplicationConfig appConfig = Config
					.getApplicationConfig(request);

			RedactionReasonConfig rrConfig = Config
					.getRedactionReasonConfig(appConfig.getObjectId(),
							reasonId);
			Logger.logDebug(this, methodName, request, "Repository "
					+ repositoryId + " needs to be removed from reason "
					+ reasonId);

			// A reason configuration that does not list this repository needs no change.
			if (rrConfig.hasRepositoryId(repositoryId)) {
				Logger.logDebug(this, methodName, request,
						"Dependency found, checking for dependent annotations.");
				// The repository stays in the configuration while any annotation in this object
				// store still references the reason.
				if (!hasDependentAnnotations(request, reasonId)) {
					rrConfig.removeRepositoryId(repositoryId);
					rrConfig.save();
				}
			}
		}
	}

	/**
	 * Searches annotations to see if any have dependencies on this reason.
	 * 
	 * @param request
	 * @param reasonId
	 * @return true if at least one annotation uses the reason
	 */
	private boolean hasDependentAnnotations(HttpServletRequest request,
			String reasonId) throws Exception {
		final String methodName = "hasDependentAnnotations";
		Logger.logEntry(this, methodName, request);

		SearchSQL searchSQL = new SearchSQL();
		searchSQL.setSelectList("ClbRedactionReason");
		// Only existence matters, so one row is enough.
		searchSQL.setMaxRecords(1);
		// The alias "e" is used in the where clause. The final true also matches subclasses of
		// ClbRoleBasedRedaction.
		searchSQL.setFromClauseInitialValue("ClbRoleBasedRedaction",
				"e", true);

		// does this reason have any dependent annotations?
		searchSQL.setWhereClause("e."
				+ "ClbRedactionReason"
				+ " = '"
				+ Config.idToGuid(reasonId.toUpperCase())
				+ "'");

		SearchScope searchScope = new SearchScope(objectStore);
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty(1, null, null, "ClbRedactionReason",
				null);

		IndependentObjectSet objectSet = searchScope.fetchObjects(
				searchSQL, 0, pf, false);

		Logger.logExit(this, methodName, request);

		// True as soon as one matching annotation is found.
		return objectSet != null && objectSet.iterator().hasNext();
	}

	/**
	 * Updates a redaction policy
	 * 
	 * @param policyId
	 *            - The ID of the redaction policy to update
	 * @param policyName
	 *            - The new policy name
	 * @param description
	 *            - The new policy description
	 * @param reasonIds
	 *            - The redaction reasons of the policy
	 * @param roleIds
	 *            - The redaction roles of the policy
	 * @throws RedactionPolicyException 
	 */
	public RedactionPolicy updateRedactionPolicyObj(
			HttpServletRequest request, String policyId, String policyName, 
			String description, List<String> reasonIds, List<String> roleIds) throws RedactionPolicyException {
		String methodName = "updateRedactionPolicyObj";
		NonServiceLogger.logEntry(this, methodName);
		RedactionPolicy policy = null;
		
		try {
			NonServiceLogger.logDebug(this, methodName,
					"Updating custom object that represents the redaction policy . " + 
					"ID: "+ policyId + " Name: " + policyName);

			// get existing policy
			CustomObject policyObject = getPolicyCustomObject(request,
					policyId);
			Properties props = policyObject.getProperties();

			props.putValue("ClbRedactionPolicyName", policyName);
			props.putValue("Description", description);

			// update security adapters for redaction reasons
			IdList newReasonIdList = Factory.IdList.createList();
			// Every reason currently on the policy starts as a removal candidate. The loop below
			// takes out the ones still requested, so whatever is left afterwards was dropped by
			// the caller. The set holds lower-cased strings.
			Set<String> removeIds = getRemoveIds(props);
			Set<String> addIds = new HashSet<String>();

			for (String reasonId : reasonIds) {
				String lookupId = Config.idToGuid(reasonId);
				// A requested reason already on the policy stays in the new list, and its adapter
				// is not reassigned. A requested reason not on the policy goes to addIds. For
				// example, current {A,B} and requested {B,C} give kept {B}, addIds {C} and
				// removeIds {A}.
				if (removeIds.contains(lookupId)) {
					removeIds.remove(lookupId);
					newReasonIdList.add(new Id(lookupId));
				} else {
					addIds.add(lookupId);
				}
			}

			/*
			 * convert reason ids into RedactionReason objects for the 
			 * P8RedactionSecurityService call
			 */
			Map<String, RedactionReason> reasonMap = getReasonsMap(request);
			List<RedactionReason> newReasonList = new ArrayList<RedactionReason>();
			
			if (addIds.size() > 0) {
				Logger.logDebug(this, methodName, request,
						"Adding redaction reasons.");

				for (String addId : addIds) {
					Logger.logDebug(this, methodName, request,
							"Adding redaction reason: " + addId);
					newReasonIdList.add(new Id(addId));

					//get RedactionReason object from preloaded map
					newReasonList.add(reasonMap.get(addId));
				}
				props.putValue("ClbRedactionReasons", newReasonIdList);

				// Only newly added reasons are assigned here, because kept reasons already
				// reference this policy.
				securityService
					.assignPolicyToRedactionReasonAdapters(newReasonList,
							policyObject, null);
			}

			if (removeIds.size() > 0) {
				Logger.logDebug(this, methodName, request,
						"Removing redaction reasons.");
				// The ids this returns go to updateRedactionReasonConfigs, which may remove this
				// repository from each reason's configuration.
				Set<String> emptyIds = securityService
						.removePolicyFromRedactionReasonAdapters(removeIds,
								policyObject, null);
				updateRedactionReasonConfigs(request, emptyIds);
			}

			// This is set again even when nothing was added, so a pure removal still stores a list
			// without the dropped reasons. The list holds kept reasons first, then added ones.
			props.putValue("ClbRedactionReasons", newReasonIdList);

			// save policy object changes
			policyObject.save(RefreshMode.REFRESH);

			// fetch redaction role objects to save to security adapter
			List<IndependentlyPersistableObject> redactionRoleObjects = new ArrayList<IndependentlyPersistableObject>();
			// A null roleIds passes an empty list to updatePolicyRoles.
			if(roleIds != null){
				Logger.logDebug(this, methodName, request, 
					"Add redaction roles");
				for(String roleId : roleIds){
					// A role id that does not exist makes fetchInstance throw. The catch below
					// reports that as failure code 1089.
					CustomObject roleObject = Factory.CustomObject.fetchInstance(
						this.objectStore, roleId, null);
					redactionRoleObjects.add(roleObject);
				}
			}
			
			// save roles
			securityService.updatePolicyRoles(request, policyObject, redactionRoleObjects);
			policy = retrieveRedactionPolicy(request, policyId);

		} catch (Exception ex) {
			// Steps that finished before the failure, such as adapter changes or the policy save,
			// are not undone here.
			Logger.logError(this, methodName, "Failed to update redaction policy ", ex);
			throw new RedactionPolicyException(
					"Failed to update redaction policy", ex, 1089);
		}
		NonServiceLogger.logExit(this, methodName);
		return policy;
	}
	

	/**
	 * Creates a new redaction policy.
	 * 
	 * @param policy
	 *            - The new policy
	 * @throws RedactionPolicyException
	 */
	public CustomObject createRedactionPolicyObj(RedactionPolicy policy,
		AccessControlList secObjACL, AccessControlList policyObjACL) throws RedactionPolicyException{
		final String methodName = "createRedactionPolicy";
		NonServiceLogger.logEntry(this, methodName);
		CustomObject co = null;

		try {
			NonServiceLogger.logDebug(this, methodName, 
				"Creating new custom object to represent the redaction policy . "+ policy);

			// create custom object in object store
			co = Factory.CustomObject.createInstance(objectStore, 
				"ClbRedactionPolicy");

			// get properties
			Properties props = co.getProperties();

			//set global property
			props.putValue("ClbRedactionPolicyName", policy.getName());
			props.putValue("ClbRedactionType", policy.getRedactionPolicyType()
				.getValue());

			// set optional properties
			if (policy.getDescription() != null) {
				props.putValue(PropertyNames.DESCRIPTION,
					policy.getDescription());
			}

			if (policy.getRedactionReasons() != null) {
				NonServiceLogger.logDebug(this, methodName, 
					"Add redaction reasons list");

				IdList list = Factory.IdList.createList();

				List<RedactionReason> redactionReasons = policy
					.getRedactionReasons();
				for (RedactionReason reason : redactionReasons) {
					NonServiceLogger.logDebug(this, methodName, 
						"Adding redaction reason: " + reason.getName());

					//convert reason ID to GUID
					Id reasonId = new Id(Config.idToGuid(reason.getId()));
					 
					list.add(reasonId);	
				}
				props.putValue("ClbRedactionReasons", list);
			}
			// save the co to get its id
			co.save(RefreshMode.REFRESH);
		
			// set object id on RedactionPolicy
			policy.setId(co.getProperties().getIdValue(
				PropertyNames.ID).toString());

			// After the second save, the refresh fetches only Id instead of every property.
			PropertyFilter pfId = new PropertyFilter();
			FilterElement feId = new FilterElement(null, null, null,
				PropertyNames.ID, null);
			pfId.addIncludeProperty(feId);
			pfId.setMaxRecursion(1);

			// apply roles to redaction policy object
			NonServiceLogger.logDebug(this, methodName, "Apply Roles");
			// applyRoles derives the adapter name from policy.getId(), so it must run after the
			// first save and setId.
			applyRoles(co, policy, secObjACL);
		
			NonServiceLogger.logDebug(this, methodName, "Saving redaction policy \""
				+ policy.getName() + "\"");

			// This persists whatever applyRoles set on co.
			co.save(RefreshMode.REFRESH, pfId);	
			
			// apply ACLs to redaction policy
			applyACL(policy, policyObjACL);

			//assign policy to the redaction reason security adapters
			securityService.assignPolicyToRedactionReasonAdapters(policy.getRedactionReasons(), 
				co, secObjACL);

			NonServiceLogger.logExit(this, methodName);

		} catch (EngineRuntimeException e) {
			// A uniqueness violation from either the engine or the database is reported as a
			// duplicate policy name with code 1091. Any other engine error gets code 1088.
			if (!((ExceptionCode) e.getExceptionCode()).equals(ExceptionCode.E_NOT_UNIQUE) 
				&& !((ExceptionCode) e.getExceptionCode()).equals(ExceptionCode.DB_NOT_UNIQUE)) {
				Logger.logError(this, methodName, "Failed to create redaction policy", e);
				throw new RedactionPolicyException(
					"Failed to create redaction policy", e, 1088);
			}
			Logger.logError(this, methodName, "Redaction policy with name \"" + policy.getName()
				+ "\" already exists!", e);
			throw new RedactionPolicyException("Redaction Policy with name \"" + policy.getName()
				+ "\" already exists!", e, 1091);
		} catch (Exception ex) {
			Logger.logError(this, methodName, "Failed to create redaction policy ", ex);
			throw new RedactionPolicyException(
				"Failed to create redaction policy", ex, 1088);
		}


		return co;
	}

	/**
	 * Fetches the policy again by id instead of reusing the caller's object. The ACL is applied to
	 * that object's Permissions list, and the object is then saved.
	 */
	private void applyACL(RedactionPolicy policy, AccessControlList policyObjACL) 
		throws SecurityException {

		String policyId = P8Util.getObjectIdentity(policy.getId());
		CustomObject ipo = Factory.CustomObject.fetchInstance(objectStore,
			new Id(policyId), null);

		securityService.applyACL(policyObjACL, 
			(AccessPermissionList) ipo.getProperties().getObjectValue(PropertyNames.PERMISSIONS));

		ipo.save(RefreshMode.REFRESH);
	}
	
	/**
	 * Does nothing when the policy has no roles. Otherwise the adapter id is the policy identity
	 * plus "_adapter", so identity "P" gives "P_adapter".
	 */
	private void applyRoles(CustomObject policyObject, RedactionPolicy policy, 
		AccessControlList secObjACL) throws SecurityException {
		
		String methodName = "applyRoles";		
		NonServiceLogger.logEntry(this, methodName);

		//get policy roles
		List<Role> roles = policy.getRedactionRoles();
		NonServiceLogger.logDebug(this, methodName, 
			"Policy has " + (roles == null ? 0 : roles.size()) + " roles assigned");
	 
		NonServiceLogger.logDebug(this, methodName, "Applying role-based security to" +
			" redaction policy ..." + policy); 

		if(roles != null && roles.size() > 0){
			List<String> roleIds = new ArrayList<String>();
			for(Role role : roles){
				NonServiceLogger.logDebug(this, methodName, 
					"role: " + role);
				roleIds.add(role.getId());
				NonServiceLogger.logDebug(this, methodName, 
					"adding role: " + role); 
			}
			
			//get id of the policy
			String policyId = P8Util.getObjectIdentity(policy.getId());
	
			//use P8RedactionSecurityService to apply roles to object
			securityService.applyRolesToObject(policyId+"_adapter", policyObject, roleIds, secObjACL);
					
		}
		NonServiceLogger.logExit(this, methodName);
	}
	

	/**
	 * Collects the lower-cased redaction reason ids currently set on the policy.
	 * 
	 * @param props
	 * @return set of reason ids
	 */
	private Set<String> getRemoveIds(Properties props) {
		// Ids are lower-cased so that callers comparing them with other strings see one form.
		IdList reasonIdList = props
				.getIdListValue("ClbRedactionReasons");

		Set<String> removeIds = new HashSet<String>();

		for (Object oId : reasonIdList) {
			String oIdValue = oId.toString();
			removeIds.add(oIdValue.toLowerCase());
		}
		return removeIds;
	}

	/**
	 * Deletes redaction policy.
	 * 
	 * @param policyId
	 *            - The id of the redaction policy to delete
	 * @throws SecurityException
	 */

	public void deleteRedactionPolicy(
			HttpServletRequest request, String policyId)
			throws SecurityException {

		final String methodName = "deleteRedactionPolicy";
		NonServiceLogger.logEntry(this, methodName);

		try {
			// An unlimited depth on ClbSecurityAdapter and Id loads the whole adapter chain, so
			// deleteChainedAdapters can walk it. Reasons need only depth 1.
			PropertyFilter propertyFilter = new PropertyFilter();
			propertyFilter.addIncludeProperty(new FilterElement(
					Integer.MAX_VALUE, null, null,
					"ClbSecurityAdapter", null));
			propertyFilter.addIncludeProperty(new FilterElement(
					Integer.MAX_VALUE, null, null,
					PropertyNames.ID, null));

			propertyFilter.addIncludeProperty(new FilterElement(1, null, null,
					"ClbRedactionReasons",
					null));

			CustomObject policyObject = Factory.CustomObject
					.fetchInstance(objectStore, policyId, propertyFilter);
			Properties props = policyObject.getProperties();

			// delete chain of Role Adapters
			securityService
					.deleteChainedAdapters((IndependentlyPersistableObject) props
							.getObjectValue("ClbSecurityAdapter"));
			
			// disassociate policy from redaction reasons
			Set<String> emptyIds = securityService
					.removePolicyFromRedactionReasonAdapters(
							getRemoveIds(props), policyObject, null);
			
			updateRedactionReasonConfigs(request, emptyIds);
			
			// delete the policy object
			policyObject.delete();
			// delete() only marks the object, and the save carries out the deletion. NO_REFRESH is
			// used because nothing remains to refresh.
			policyObject.save(RefreshMode.NO_REFRESH);

		} catch (EngineRuntimeException e) {
			// A missing policy gets code 1022. Every other failure gets 1024.
			if (((ExceptionCode) e.getExceptionCode())
					.equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
				Logger.logError(this, methodName, "Policy with id \""
						+ policyId + "\" does not exist!", e);
				throw new SecurityException("Policy with id \"" + policyId
						+ "\" does not exist!", e,
						1022);
			}
			Logger.logError(this, methodName,
					"Failed to delete the policy!", e);

			throw new SecurityException("Failed to delete the policy!", e,
					1024);

		} catch (Exception e) {
			Logger.logError(this, methodName, "Failed to delete policy", e);
			throw new SecurityException("Failed to delete the policy!", e,
					1024);
		}
		NonServiceLogger.logExit(this, methodName);
	}

	/**
	 * Method that retrieves the redaction policy objects (Custom Objects) that 
	 * have the role passed.
	 * 
	 * @param request servlet request.
	 * @param roleId String, id of the role to search for.
	 * @return List with the ids of the policy objects that have the role passed.
	 * @throws SecurityException
	 *             if an error occurs retrieving the roles of a policy.
	 */
	public List<String> getPolicyObjectIdsForRole(HttpServletRequest request, String roleId)
			throws SecurityException {

		final String methodName = "getPolicyObjectForRole";
		NonServiceLogger.logEntry(this, methodName);	
		
		List<String> policyObjectIdsForRole = new ArrayList<String>();

		//create P8RedactionSecurityService
		P8SecurityService secService = new P8RedactionSecurityService(request, p8connection,
			objectStore, P8SecurityService.POLICY_CLASS_TYPE);

		//retrieve all policy objects
		IndependentObjectSet allPolicyObjects = retrievePolicyObjects(request); 
		Iterator<IndependentlyPersistableObject> policyIter = allPolicyObjects.iterator();
		
		// iterate through policy objects
		while(policyIter.hasNext()){
			IndependentlyPersistableObject ipo = policyIter.next();
			Properties props = ipo.getProperties();
			// Each policy's roles are read one object at a time, so the cost grows with the number
			// of policies.
			List<Role> roles = secService.retrieveRoles(ipo); // retrieve roles for policy obj

			// iterate through the roles in a policy object's roles list
			Iterator<Role> roleIterator = roles.iterator();
			while (roleIterator.hasNext()) {
				Role role = roleIterator.next();
				
				// if the current role matches the one passed in, add policy id
				if (roleId.equals(role.getId())) {
					policyObjectIdsForRole.add(props.getIdValue(
							PropertyNames.ID).toString()); // add policy obj id
					// Stops after the first match, so each policy id is added at most once even if
					// the role appears twice.
					break;
				}
			}
		}

		
		NonServiceLogger.logExit(this, methodName);
		return policyObjectIdsForRole;
	}
	
	/**
	 * Creates a placeholder redaction reason for a reason id that was not
	 * found and adds it to the reason map.
	 * 
	 * @param reasonId - uuid of redaction reason
	 * @return Redaction reason.
	 * @throws Exception in case the id cannot be converted
	 * 
	 */
	private RedactionReason createUnknownReason(
			Map<String, RedactionReason> reasonMap, Id reasonId) throws Exception {
		
		// convert id to rr id
		String shortId = Config.guidToId(reasonId.toString());
	
		// the id and the short id are set to be the same
		RedactionReason reason = new RedactionReason(shortId, shortId, "Unknown");
		// The placeholder is cached under the same key form used for lookups, so later policies
		// with the same missing id reuse it.
		reasonMap.put(reasonId.toString(), reason);
		
		return reason;
	}
	
	/**
	 * Retrieves the redaction policies.
	 * 
	 * @param request servlet request.
	 * @return Policies.
	 * @throws Exception in case of not being able to retrieve policy objects
	 * or information about the policies
	 * 
	 */
	public List<RedactionPolicy> retrieveRedactionPolicies(
			HttpServletRequest request) throws Exception {
		final String methodName = "retrieveRedactionPolicies";
		Logger.logEntry(this, methodName, request);

		List<RedactionPolicy> policies = new ArrayList<RedactionPolicy>();
		RedactionPolicy policy = null;
		P8SecurityService secService = new P8RedactionSecurityService(
				request, this.p8connection, objectStore, 
				P8SecurityService.POLICY_CLASS_TYPE);

		// initialize list of Redaction Reasons once
		Map<String, RedactionReason> reasonMap = getReasonsMap(request);
		
		//retrieve all policy objects
		IndependentObjectSet myObjects = this.retrievePolicyObjects(request);
		
		// iterate through each policy, get roles and reason and create RedactionPolicy 
		Iterator<IndependentlyPersistableObject> iter = myObjects.iterator();
		while (iter.hasNext()) {
			IndependentlyPersistableObject ipo = iter.next();
			Properties props = ipo.getProperties();

			// get redaction reasons
			IdList reasonIds = (IdList) props.getIdListValue("ClbRedactionReasons");

			// iterate the reason IDs to get the full reason
			Iterator<Id> reasonIdIter = reasonIds.iterator();
			List<RedactionReason> reasons = new ArrayList<RedactionReason>();
			while (reasonIdIter.hasNext()) {
				Id reasonId = reasonIdIter.next();

				// get reason from map using id
				RedactionReason reason = reasonMap.get(reasonId.toString());
				// A reason id with no configured reason still produces an entry, so the policy's
				// reason count matches its stored list.
				if (reason == null) {
					Logger.logDebug(this, methodName, request,
							"Reason on policy "
									+ props.getStringValue("ClbRedactionPolicyName")
									+ " not found: " + reasonId.toString());
					
					// use a placeholder reason if not found
					reason = createUnknownReason(reasonMap, reasonId);
				}
				reasons.add(reason);
			}

			//get roles
			List<Role> roles = secService.retrieveRoles(ipo);
			
			//create new policy and add to list of policies
			policy = new RedactionPolicy(props.getIdValue(
				PropertyNames.ID).toString(), props.getStringValue(
				"ClbRedactionPolicyName"), props.getStringValue(PropertyNames.DESCRIPTION), 
				reasons, roles);
			policies.add(policy);
		}

		Logger.logExit(this, methodName, request);
		return policies;
	}

	/**
	 * retrieves redaction policy objects by querying the server
	 * 
	 * @param request
	 * @return policy objects
	 */
	public IndependentObjectSet retrievePolicyObjects(
			HttpServletRequest request) {

		final String methodName = "retrievePolicyObjects";
		NonServiceLogger.logEntry(this, methodName);

		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("*");
		// The false excludes subclasses of ClbRedactionPolicy from the results.
		sqlObject.setFromClauseInitialValue(
				"ClbRedactionPolicy", null, false);
		// Policies come back sorted by name, and callers keep that order.
		sqlObject.setOrderByClause("ClbRedactionPolicyName");

		NonServiceLogger.logDebug(this, methodName,
				"Query to retrieve policy objects=" + sqlObject.toString());

		SearchScope search = new SearchScope(objectStore);
		PropertyFilter propertyFilter = this.getPolicyFilter();

		// A null page size uses the default paging, and false makes the result set not
		// continuable.
		IndependentObjectSet myObjects = search.fetchObjects(sqlObject,
				null, propertyFilter, Boolean.valueOf(false));

		NonServiceLogger.logExit(this, methodName);

		return myObjects;

	}

	/*
	 * Retrieves a redaction policy.
	 * 
	 * @param request servlet request.
	 * @param policyId Policy ID.
	 * @return Redaction Policy with specified ID.
	 * @throws Exception in case of not being able to retrieve policy object
	 * or information about the policy
	 */
	public RedactionPolicy retrieveRedactionPolicy(HttpServletRequest request,
			String policyId) throws Exception {
		final String methodName = "retrieveRedactionPolicy";
		NonServiceLogger.logEntry(this, methodName);

		RedactionPolicy policy = null;
		P8SecurityService secService = new P8RedactionSecurityService(
				request, this.p8connection, objectStore,
				P8SecurityService.POLICY_CLASS_TYPE);

		// initialize list of Redaction Reasons once
		Map<String, RedactionReason> reasonMap = getReasonsMap(request);
		
		// retrieve policy object
		CustomObject policyObject = getPolicyCustomObject(request, policyId);
		Properties props = policyObject.getProperties();

		// get redaction reasons
		IdList reasonIds = (IdList) props.getIdListValue("ClbRedactionReasons");

		// iterate the reason IDs to get the full reason
		Iterator<Id> reasonIdIter = reasonIds.iterator();
		List<RedactionReason> reasons = new ArrayList<RedactionReason>();
		while (reasonIdIter.hasNext()) {
			Id reasonId = reasonIdIter.next();

			// get reason from map using id
			RedactionReason reason = reasonMap.get(reasonId.toString());
			if (reason == null) {
				NonServiceLogger
						.logDebug(this, methodName,
								"Reason on policy "
										+ props.getStringValue("ClbRedactionPolicyName")
										+ " not found: " + reasonId.toString());
				
				// use a placeholder reason if not found
				reason = createUnknownReason(reasonMap, reasonId);
			}
			reasons.add(reason);
		}
		
		//get roles for object and create policy
		List<Role> roles = secService.retrieveRoles(policyObject);
		policy = new RedactionPolicy(props.getIdValue(
			PropertyNames.ID).toString(), props.getStringValue(
				"ClbRedactionPolicyName"),
				props.getStringValue(PropertyNames.DESCRIPTION), reasons, roles);

		NonServiceLogger.logExit(this, methodName);
		return policy;
	}

	/*
	 * Retrieves the redaction policy object.
	 * 
	 * @param request servlet request.
	 * @param policyId Policy ID.
	 * @return Redaction Policy custom object with specified ID.
	 */
	public CustomObject getPolicyCustomObject(HttpServletRequest request,
			String policyId) {

		final String methodName = "getPolicyCustomObject";
		NonServiceLogger.logEntry(this, methodName);

		PropertyFilter propertyFilter = this.getPolicyFilter();
		
		CustomObject policyObject = Factory.CustomObject.fetchInstance(
				objectStore, policyId, propertyFilter);		

		NonServiceLogger.logExit(this, methodName);

		return policyObject;

	}
	
	/**
	 * Retrieve all of existing redaction reasons.
	 * 
	 * @param request servlet request.
	 * 
	 * @return a map of redaction reasons keyed by their GUID
	 */
	private Map<String, RedactionReason> getReasonsMap(HttpServletRequest request){
		final String methodName = "getReasonsMap"; //$NON-NLS-1$
		NonServiceLogger.logEntry(this, methodName);
		
		// Keys come from Config.idToGuid, but lookups use Id.toString() or lower-cased ids, so the
		// map ignores letter case to let both forms of the same GUID find one entry.
		Map<String, RedactionReason> reasonMap = new TreeMap<String, RedactionReason>(String.CASE_INSENSITIVE_ORDER);
		List<RedactionReason> redactionReasons = RedactionReasonUtil.retrieveRedactionReasons(request);
		Iterator<RedactionReason> iterator = redactionReasons.iterator();
		while (iterator.hasNext()) {
			RedactionReason reason = iterator.next();
			
			try {
				String id = reason.getId();
				if (id != null) {
					// Reasons without an id are skipped. A conversion failure is rethrown
					// unchecked because this method declares no exceptions, which aborts the whole
					// retrieval.
					reasonMap.put(Config.idToGuid(id), reason);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		}
		NonServiceLogger.logExit(this, methodName);
		
		return reasonMap;
	}

	/* Builds the property filter used to fetch policy objects
	 */
	private PropertyFilter getPolicyFilter() {
		final String methodName = "getPolicyFilter";
		NonServiceLogger.logEntry(this, methodName);
		
		PropertyFilter propertyFilter = new PropertyFilter();
		// Depth 0 loads these values from the policy object itself without following references.
		propertyFilter.addIncludeProperty(new FilterElement(0, null, null,
				"ClbRedactionPolicyName", null));
		propertyFilter.addIncludeProperty(new FilterElement(0, null, null,
				PropertyNames.DESCRIPTION, null));
		propertyFilter.addIncludeProperty(new FilterElement(0, null, null,
				"ClbRedactionReasons", null));
		propertyFilter.addIncludeProperty(new FilterElement(0, null, null,
				"ClbRedactionReasons", null));

		// get security adapter to determine role id
		propertyFilter.addIncludeProperty(new FilterElement(Integer.MAX_VALUE,
				null, null, "ClbSecurityAdapter",
				null));

		propertyFilter.addIncludeProperty(new FilterElement(Integer.MAX_VALUE,
				null, null, P8SecurityService.ROLE_NAME_PROPERTY, null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.MAX_VALUE,
				null, null, P8SecurityService.ROLE_TYPE_PROPERTY, null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.MAX_VALUE,
				null, null, PropertyNames.ID, null));
		// Adds the five role properties ROLE_OVP_PREFIX1 through ROLE_OVP_PREFIX5, each at
		// unlimited depth.
		for (int i = 1; i < 6; i++) {
			propertyFilter.addIncludeProperty(new FilterElement(
					Integer.MAX_VALUE, null, null,
					P8SecurityService.ROLE_OVP_PREFIX + i, null));
		}
		
		NonServiceLogger.logExit(this, methodName);
		return propertyFilter;
	}

}
