/*
 * Stores teamspaces and teamspace templates as folders of one P8 object store and turns those
 * folders back into Teamspace objects. Creating writes the data model version (and, for an
 * instance, its template id) into the JSON, saves a new folder under a year and month folder or
 * the templates folder, then creates ClbRole objects and applies them through P8SecurityService; a
 * failure deletes the new folder again. Editing rewrites the folder properties, demotes other
 * default templates and, for instances, replaces the roles. Reading builds SQL from type, state,
 * filter and order, runs it at once or one page at a time through P8SearchIterator and
 * ForwardPager, and hands each folder to createTeamspaceObject, which parses the JSON with
 * TeamspaceDB and fills in only the parts the retrieval option asks for. The teamspaceValidator
 * field is shared state: createTeamspaceObject replaces it per teamspace and the search and class
 * readers then record invalid entries in it.
 */
package com.ibm.ecm.teamspace.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.ecm.search.p8.P8SearchContinuationData;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.Subject;
import com.ibm.ecm.security.User;
import com.ibm.ecm.security.UserGroup;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.BaseTeamspaceService;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.TeamspaceDB;
import com.ibm.ecm.teamspace.TeamspaceException;
import com.ibm.ecm.teamspace.TeamspaceUtil;
import com.ibm.ecm.teamspace.TeamspaceValidator;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SearchIterator;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Teamspaces and teamspace templates of a P8 object store. Each is a folder: a ClbTeamspace
 * folder in a year and month folder under /ClbTeamspaces, or a ClbTeamspaceTemplate folder in
 * /ClbTeamspace Templates. The folder carries the name, description and state of the teamspace
 * and its JSON data (roles, members, classes, searches, folders, columns). The roles of a
 * teamspace are ClbRole objects in /ClbRoles, applied to the folder through its security adapter.
 */
public class P8TeamspaceService extends BaseTeamspaceService {

	/**
	 * Folder class names; createTeamspaceObject also uses them to tell a template from an
	 * instance.
	 */
	public static final String TEAMSPACE_CLASS = "ClbTeamspace";
	public static final String TEAMSPACE_TEMPLATE_CLASS = "ClbTeamspaceTemplate";
	public static final String TEAMSPACES_FOLDER = "/ClbTeamspaces";
	public static final String TEAMSPACE_TEMPLATES_FOLDER = "/ClbTeamspace Templates";
	public static final String ROLES_FOLDER = "/ClbRoles";
	/**
	 * Property names on the teamspace folder; the folder's own name is a unique id, and the
	 * display name lives in ClbTeamspaceName.
	 */
	public static final String TEAMSPACE_PROP_NAME = "ClbTeamspaceName";
	public static final String TEAMSPACE_PROP_DESCRIPTION = "ClbTeamspaceDescription";
	public static final String TEAMSPACE_PROP_STATE = "ClbTeamspaceState";
	public static final String TEAMSPACE_PROP_JSON = "ClbJSONData";

	private final Connection ceConnection;
	private final Domain domain;
	private final ObjectStore objectStore;
	/**
	 * Gives the current user id for membership and owner checks and is handed to P8SearchIterator
	 * and to P8Util item lookups.
	 */
	private final P8Connection connection;
	private final P8SecurityService securityService;
	/**
	 * Replaced with a new validator for each teamspace that has JSON; retrieveTeamspaceSearches
	 * and retrieveTeamspaceClasses write their invalid lists into whichever validator is current.
	 */
	private TeamspaceValidator teamspaceValidator = new TeamspaceValidator();

	public P8TeamspaceService(Connection ceConnection, Domain domain, ObjectStore objectStore, P8Connection connection,
			HttpServletRequest request) {
		super(request);
		this.ceConnection = ceConnection;
		this.domain = domain;
		this.objectStore = objectStore;
		this.connection = connection;
		// Built from the same request, connection and object store; it creates, applies, retrieves
		// and deletes the ClbRole objects of teamspace folders.
		this.securityService = new P8SecurityService(request, ceConnection, objectStore);
	}

	// ////////////////////////////// create and edit ////////////////////////////////

	/**
	 * Creates the teamspace or template folder and returns its item id. For an instance the roles
	 * are created and applied to the folder with the security object's access list, and the
	 * teamspace object's access list is put on the folder; a template gets the given permissions.
	 * A failure removes what was created.
	 */
	public String createTeamspace(Teamspace teamspace, List<Role> roles, AccessControlList secObjACL, AccessPermissionList permissions,
			AccessControlList teamspaceObjACL, String parentFolderName) throws TeamspaceException {
		final String methodName = "createTeamspace";
		Logger.logEntry(this, methodName, request);

		// Compared without case; any other type, including null, is handled as a template.
		boolean instance = "instance".equalsIgnoreCase(teamspace.getType());
		Folder folder = null;
		try {
			// Runs before the folder exists so the JSON saved below already carries version "3"; a
			// null or blank JSON becomes "{}" first.
			addModelVersion(request, teamspace);
			// The template id goes into the JSON only for an instance with a non-empty template
			// id.
			if (instance && teamspace.getTemplateId() != null && teamspace.getTemplateId().length() > 0) {
				TeamspaceDB teamspaceDB = new TeamspaceDB(request, teamspace.getJson());
				teamspaceDB.setTeamspaceTemplateId(teamspace.getTemplateId());
				teamspace.setJson(teamspaceDB.toJson());
			}

			// A given parent path replaces the default location; fetching a path that is not there
			// throws, and the catch turns that into a create failure.
			Folder parent = (parentFolderName != null && parentFolderName.length() > 0) ? Factory.Folder.fetchInstance(objectStore,
					parentFolderName, null) : getParentFolder(instance);
			folder = Factory.Folder.createInstance(objectStore, instance ? TEAMSPACE_CLASS : TEAMSPACE_TEMPLATE_CLASS);
			folder.set_Parent(parent);
			// The folder name is derived from the teamspace name by getUniqueId, so two teamspaces
			// may share a display name.
			folder.set_FolderName(TeamspaceUtil.getUniqueId(teamspace.getName()));
			Properties props = folder.getProperties();
			props.putObjectValue(TEAMSPACE_PROP_NAME, teamspace.getName());
			props.putObjectValue(TEAMSPACE_PROP_DESCRIPTION, teamspace.getDescription());
			// Instances always start published; a template takes its given state, or published
			// when none is given. For example a template with state "default" is stored as 32, and
			// an unknown state name throws IllegalArgumentException, reported below as a create
			// failure.
			State state = instance || teamspace.getState() == null || teamspace.getState().length() == 0 ? State.PUBLISHED : State
					.getEnum(teamspace.getState());
			props.putObjectValue(TEAMSPACE_PROP_STATE, Integer.valueOf(state.getValue()));
			props.putObjectValue(TEAMSPACE_PROP_JSON, teamspace.getJson());
			// Set whenever permissions are given, for either type, and before the first save.
			if (permissions != null)
				folder.set_Permissions(permissions);
			// Saved with refresh so the id and object reference exist before roles are applied and
			// getDocId builds the item id.
			folder.save(RefreshMode.REFRESH);

			// Roles are applied only after the save, since they are attached to the stored folder.
			if (instance)
				applyTeamspaceSecurity(folder, roles, secObjACL, teamspaceObjACL);

			String id = P8Util.getDocId(folder.getObjectReference());
			teamspace.setId(id);
			teamspace.setState(state.getStringValue());
			Logger.logDebug(this, methodName, request, "created teamspace " + id);
			Logger.logExit(this, methodName, request);
			return id;
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			// folder is still null when the failure came before createInstance, and rollBack then
			// does nothing; its own failures are only logged, so the original cause is the one
			// rethrown.
			rollBack(folder);
			throw new TeamspaceException("Failed to create teamspace!", e, 1088);
		}
	}

	/**
	 * The folder instances are created in: the folder of the current year and month under
	 * /ClbTeamspaces, created when missing. Templates go into /ClbTeamspace Templates.
	 */
	private Folder getParentFolder(boolean instance) {
		if (!instance)
			return Factory.Folder.fetchInstance(objectStore, TEAMSPACE_TEMPLATES_FOLDER, null);

		// Uses the server's default time zone. Calendar.MONTH counts from 0, so March gives 2 + 1
		// = 3, padded by %02d to "03".
		GregorianCalendar now = new GregorianCalendar();
		String year = String.valueOf(now.get(Calendar.YEAR));
		String month = String.format("%02d", now.get(Calendar.MONTH) + 1);
		Folder root = Factory.Folder.fetchInstance(objectStore, TEAMSPACES_FOLDER, null);
		// The full path is used to look the folder up, the bare name only to create it under the
		// parent.
		Folder yearFolder = getOrCreateSubFolder(root, TEAMSPACES_FOLDER + "/" + year, year);
		return getOrCreateSubFolder(yearFolder, TEAMSPACES_FOLDER + "/" + year + "/" + month, month);
	}

	/**
	 * Only a not-found error leads to creating the folder; every other engine error is rethrown as
	 * is.
	 */
	private Folder getOrCreateSubFolder(Folder parent, String path, String name) {
		try {
			return Factory.Folder.fetchInstance(objectStore, path, null);
		} catch (EngineRuntimeException e) {
			if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
				throw e;
		}
		Folder folder = parent.createSubFolder(name);
		folder.save(RefreshMode.REFRESH);
		return folder;
	}

	/**
	 * Creates the role objects and applies them to the folder, then adds the teamspace object's
	 * access list to the folder's permissions.
	 */
	private void applyTeamspaceSecurity(Folder folder, List<Role> roles, AccessControlList secObjACL, AccessControlList teamspaceObjACL)
			throws Exception {
		// Ids of the role objects created here, in the order of the given roles.
		List<String> roleIds = new ArrayList<String>();
		if (roles != null && !roles.isEmpty()) {
			Folder rolesFolder = Factory.Folder.fetchInstance(objectStore, ROLES_FOLDER, null);
			for (Role role : roles) {
				// Each role becomes a new object in /ClbRoles, protected by the security object's
				// access list.
				CustomObject roleObject = securityService.createRole(role, rolesFolder, secObjACL);
				roleIds.add(roleObject.get_Id().toString());
			}
			// Skipped entirely when no roles are given, so the folder then gets no role security
			// from this step.
			securityService.applyRolesToObject(folder.get_Name(), folder, roleIds, secObjACL);
		}
		// The teamspace object's access list is added only when it holds entries.
		if (teamspaceObjACL != null && teamspaceObjACL.getAclData() != null && !teamspaceObjACL.getAclData().isEmpty()) {
			// Reloads the stored folder so the permission list edited here starts from what was
			// saved after the roles step, not from the earlier in-memory copy.
			folder.refresh();
			AccessPermissionList permissions = folder.get_Permissions();
			securityService.applyACL(teamspaceObjACL, permissions);
			folder.set_Permissions(permissions);
			folder.save(RefreshMode.REFRESH);
		}
	}

	/**
	 * Removes a teamspace folder whose creation failed, with the roles applied to it.
	 */
	private void rollBack(Folder folder) {
		if (folder == null)
			return;
		try {
			// Security objects are removed first, while the folder still exists to find them
			// through; a failure here is logged at debug level and the folder is still deleted.
			securityService.deleteSecurityObjectsFromIpo(folder);
		} catch (Exception e) {
			Logger.logDebug(this, "rollBack", request, "no security objects removed: " + e.getMessage());
		}
		try {
			// delete only marks the folder; the save commits it, without refresh since the object
			// is gone.
			folder.delete();
			folder.save(RefreshMode.NO_REFRESH);
		} catch (Exception e) {
			Logger.logError(this, "rollBack", request, e);
		}
	}

	/**
	 * Saves the name, description, state and JSON of the teamspace. Making a template the default
	 * makes every other default template published. When users or roles change, the roles of an
	 * instance are created anew and applied, and the teamspace object's access list is added.
	 */
	public Teamspace editTeamspace(Teamspace teamspace, List<Role> roles, AccessControlList secObjACL, boolean modifyUsers,
			boolean modifyRoles, AccessControlList teamspaceObjACL) throws TeamspaceException {
		final String methodName = "editTeamspace";
		Logger.logEntry(this, methodName, request);
		try {
			// The item id is reduced to the object identity; a missing folder throws and is
			// reported as an edit failure.
			Folder folder = fetchTeamspaceFolder(teamspace.getId());
			Properties props = folder.getProperties();
			props.putObjectValue(TEAMSPACE_PROP_NAME, teamspace.getName());
			props.putObjectValue(TEAMSPACE_PROP_DESCRIPTION, teamspace.getDescription());

			// An empty state leaves the stored state as it is.
			if (teamspace.getState() != null && teamspace.getState().length() > 0) {
				State state = State.getEnum(teamspace.getState());
				props.putObjectValue(TEAMSPACE_PROP_STATE, Integer.valueOf(state.getValue()));
				// Other default templates are saved as published before this folder is saved; the
				// new default is skipped by id in demoteDefaultTemplates.
				if (state == State.DEFAULT)
					demoteDefaultTemplates(folder);
			}

			// The model version is written only when owners may change roles and roles change;
			// otherwise the JSON is saved exactly as given.
			if (isPreR3Mode(request) && modifyRoles)
				addModelVersion(request, teamspace);
			props.putObjectValue(TEAMSPACE_PROP_JSON, teamspace.getJson());
			folder.save(RefreshMode.REFRESH);

			// Roles are replaced only for instances and only when users or roles changed: every
			// role found on the folder is deleted, then the given roles are created anew.
			if ("instance".equalsIgnoreCase(teamspace.getType()) && (modifyUsers || modifyRoles)) {
				for (Role oldRole : securityService.retrieveRoles(folder)) {
					securityService.deleteRole(oldRole.getId());
				}
				// Reloads the folder after the role deletions so applyTeamspaceSecurity works on
				// its current state.
				folder.refresh();
				applyTeamspaceSecurity(folder, roles, secObjACL, teamspaceObjACL);
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			throw new TeamspaceException("Failed to edit teamspace!", e, 1089);
		}
		Logger.logExit(this, methodName, request);
		return teamspace;
	}

	private void demoteDefaultTemplates(Folder newDefault) {
		// Selects every template whose stored state is 32, the DEFAULT value.
		String sql = "SELECT [Id] FROM [" + TEAMSPACE_TEMPLATE_CLASS + "] WHERE [" + TEAMSPACE_PROP_STATE + "] = " + State.DEFAULT.getValue();
		IndependentObjectSet defaults = new SearchScope(objectStore).fetchObjects(new SearchSQL(sql), null, null, Boolean.FALSE);
		String newDefaultId = newDefault.get_Id().toString();
		Iterator<?> i = defaults.iterator();
		while (i.hasNext()) {
			Folder folder = (Folder) i.next();
			// Ids are compared as strings to leave the new default out.
			if (newDefaultId.equals(folder.get_Id().toString()))
				continue;
			// Each other default is set to published (1) and saved on its own, so a failure part
			// way leaves the earlier ones already changed.
			folder.getProperties().putObjectValue(TEAMSPACE_PROP_STATE, Integer.valueOf(State.PUBLISHED.getValue()));
			folder.save(RefreshMode.NO_REFRESH);
		}
	}

	/**
	 * Adds a search to the teamspace's list of searches.
	 */
	public void addSearchTemplate(String teamspaceId, String searchId, String name, String description, String vsId, String mimeType)
			throws TeamspaceException {
		final String methodName = "addSearchTemplate";
		Logger.logEntry(this, methodName, request);
		try {
			Folder folder = fetchTeamspaceFolder(teamspaceId);
			// Works on the JSON stored on the folder, not on a Teamspace object; null or blank
			// JSON starts a new object.
			String json = folder.getProperties().getStringValue(TEAMSPACE_PROP_JSON);
			JSONObject data = (json == null || json.trim().length() == 0) ? new JSONObject() : JSONObject.parse(json);
			// searchTemplates must be an array when present, or the cast throws and the add fails.
			JSONArray searches = (JSONArray) data.get("searchTemplates");
			if (searches == null) {
				searches = new JSONArray();
				data.put("searchTemplates", searches);
			}
			JSONObject search = new JSONObject();
			search.put("id", searchId);
			search.put("name", name);
			search.put("description", description);
			search.put("vsId", vsId);
			search.put("mimeType", mimeType);
			// Appended without looking for an entry with the same id, so adding a search twice
			// lists it twice.
			searches.add(search);
			folder.getProperties().putObjectValue(TEAMSPACE_PROP_JSON, data.toString());
			folder.save(RefreshMode.NO_REFRESH);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			throw new TeamspaceException("Failed to add the search to the teamspace!", e, TeamspaceException.TEAMSPACE_ADD_SEARCH_FAILURE);
		}
		Logger.logExit(this, methodName, request);
	}

	// ////////////////////////////// retrieve ////////////////////////////////

	private Folder fetchTeamspaceFolder(String teamspaceId) {
		// The item id is cut down to the object identity by getObjectIdentity before it becomes an
		// Id.
		return Factory.Folder.fetchInstance(objectStore, new Id(P8Util.getObjectIdentity(teamspaceId)), null);
	}

	/**
	 * The teamspace with the given item id or id; null when there is none. The retrieval option
	 * tells what to read: allData (everything), template, instance (with the team and the current
	 * user), searches, classes, columns or team.
	 */
	public Teamspace retrieveTeamspace(String teamspaceId, String retrievalOptions, String type, boolean validateTemplateData)
			throws TeamspaceException {
		final String methodName = "retrieveTeamspace";
		Logger.logEntry(this, methodName, request);
		Folder folder;
		try {
			folder = fetchTeamspaceFolder(teamspaceId);
		} catch (EngineRuntimeException e) {
			// Only not-found gives null; any other engine error becomes a TeamspaceException.
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				Logger.logDebug(this, methodName, request, "teamspace not found: " + teamspaceId);
				return null;
			}
			throw new TeamspaceException("Failed to retrieve the teamspace !", e, 1092);
		}
		Teamspace teamspace = createTeamspaceObject(folder, retrievalOptions, type, validateTemplateData);
		Logger.logExit(this, methodName, request);
		return teamspace;
	}

	/**
	 * All teamspaces of the type ("template" or "instance"): instances that are published (also
	 * offline ones with getOffline), templates in the given state or in any state for "all".
	 */
	public List<Teamspace> retrieveTeamspaces(String type, String state, String retrievalOption, boolean validateTemplateData,
			boolean getOffline) throws TeamspaceException {
		final String methodName = "retrieveTeamspaces";
		Logger.logEntry(this, methodName, request);
		List<Teamspace> teamspaces = new ArrayList<Teamspace>();
		try {
			// No filter and no order column, so the results are ordered by teamspace name
			// ascending.
			String sql = getQuery(type, state, retrievalOption, null, getOffline, null, false);
			Logger.logDebug(this, methodName, request, "sql: " + sql);
			// No page size and not continuable, so all matches come back in one set.
			IndependentObjectSet folders = new SearchScope(objectStore).fetchObjects(new SearchSQL(sql), null, null, Boolean.FALSE);
			Iterator<?> i = folders.iterator();
			while (i.hasNext()) {
				Teamspace teamspace = createTeamspaceObject((IndependentlyPersistableObject) i.next(), retrievalOption, type,
						validateTemplateData);
				if (teamspace != null)
					teamspaces.add(teamspace);
			}
		} catch (EngineRuntimeException e) {
			Logger.logError(this, methodName, request, e);
			throw new TeamspaceException("Failed to retrieve the teamspaces !", e, 1092);
		}
		Logger.logExit(this, methodName, request);
		return teamspaces;
	}

	/**
	 * The first page of the teamspaces, as retrieveTeamspaces selects them and further narrowed by
	 * the filter criteria, in the order of the continuation data. When more remain, the
	 * continuation data gets a session key, the number of items retrieved and the checkpoint of the
	 * next page.
	 */
	public List<Teamspace> retrieveTeamspacesPaged(String type, String state, String retrievalOption, P8SearchContinuationData queryData,
			int pageSize, JSONObject filterCriteria, boolean getOffline) throws TeamspaceException {
		final String methodName = "retrieveTeamspacesPaged";
		Logger.logEntry(this, methodName, request);
		List<Teamspace> teamspaces = new ArrayList<Teamspace>();
		try {
			// These fields make P8SearchIterator run the folder SQL against this object store and
			// return folders only.
			queryData.objectStoreId = objectStore.get_Id().toString();
			queryData.returnOnlyFolders = true;
			queryData.folderSQL = getQuery(type, state, retrievalOption, filterCriteria, getOffline, queryData.orderBy, queryData.descending);
			Logger.logDebug(this, methodName, request, "sql: " + queryData.folderSQL);

			P8SearchIterator iterator = new P8SearchIterator(request, connection, queryData, pageSize);
			ForwardPager<Object> pager = new ForwardPager<Object>(iterator, pageSize);
			// Exactly one page is loaded per call; later pages come from the continuation data
			// written below.
			List<Object> hits = pager.loadNextPage();
			if (!pager.isEndReached()) {
				// The session key is the current time in milliseconds written in base 36; with the
				// items skipped and the checkpoint it lets the next request go on where this page
				// ended.
				queryData.sessionKey = Long.toString(System.currentTimeMillis(), 36);
				queryData.itemsToSkip = pager.getNumberOfItemsRetrieved();
				queryData.checkpoint = iterator.getNextPageCheckpoint();
			}
			// Reset only after the checkpoint has been read from the iterator.
			iterator.reset();

			for (Object hit : hits) {
				// Paged results are never validated, whatever the caller asked for elsewhere.
				Teamspace teamspace = createTeamspaceObject((IndependentlyPersistableObject) hit, retrievalOption, type, false);
				if (teamspace != null)
					teamspaces.add(teamspace);
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			throw new TeamspaceException("Failed to retrieve the teamspaces !", e, 1092);
		}
		Logger.logExit(this, methodName, request);
		return teamspaces;
	}

	/**
	 * The SQL selecting teamspace folders of the type and state, with the filter conditions
	 * (name/desc/any that contain, start or end with a value; joined by "any" or "all") and the
	 * order (the teamspace name by default).
	 */
	private String getQuery(String type, String state, String retrievalOption, JSONObject filterCriteria, boolean getOffline, String orderBy,
			boolean descending) {
		// Only "template" (in any case) selects the template class; every other type selects
		// ClbTeamspace.
		boolean template = "template".equalsIgnoreCase(type);
		StringBuilder where = new StringBuilder();
		// The retrieval option wins over the state: "instance" with getOffline keeps all but
		// deleted (16), "instance" alone keeps published (1), otherwise the given state is used
		// unless it is null or "all". For example option "template" with state "validate" gives
		// [ClbTeamspaceState] = 2.
		if ("instance".equalsIgnoreCase(retrievalOption) && getOffline) {
			where.append("[").append(TEAMSPACE_PROP_STATE).append("] <> ").append(State.DELETED.getValue());
		} else if ("instance".equalsIgnoreCase(retrievalOption)) {
			where.append("[").append(TEAMSPACE_PROP_STATE).append("] = ").append(State.PUBLISHED.getValue());
		} else if (state != null && !state.equalsIgnoreCase("all")) {
			where.append("[").append(TEAMSPACE_PROP_STATE).append("] = ").append(State.getEnum(state).getValue());
		}

		// The filter comes back already in parentheses, so joining it with AND cannot change how
		// its ORs bind.
		String filter = filterCriteria == null ? "" : getFilterConditions(filterCriteria);
		if (filter.length() > 0) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append(filter);
		}

		StringBuilder sql = new StringBuilder("SELECT * FROM [");
		sql.append(template ? TEAMSPACE_TEMPLATE_CLASS : TEAMSPACE_CLASS).append("]");
		if (where.length() > 0)
			sql.append(" WHERE ").append(where);
		// "name" or no order maps to ClbTeamspaceName; any other value is used as the property
		// name as it stands. Example: type "instance", option "instance", no filter gives SELECT *
		// FROM [ClbTeamspace] WHERE [ClbTeamspaceState] = 1 ORDER BY [ClbTeamspaceName].
		String orderProperty = (orderBy == null || orderBy.length() == 0 || orderBy.equals("name")) ? TEAMSPACE_PROP_NAME : orderBy;
		sql.append(" ORDER BY [").append(orderProperty).append("]");
		if (descending)
			sql.append(" DESC");
		return sql.toString();
	}

	private String getFilterConditions(JSONObject filterCriteria) {
		// "all" joins conditions with AND; any other or missing type joins them with OR.
		String join = "all".equalsIgnoreCase((String) filterCriteria.get("type")) ? " AND " : " OR ";
		JSONArray conditions = (JSONArray) filterCriteria.get("conditions");
		StringBuilder filter = new StringBuilder();
		for (int i = 0; conditions != null && i < conditions.size(); i++) {
			JSONObject condition = (JSONObject) conditions.get(i);
			String name = (String) condition.get("name");
			String operator = (String) condition.get("condition");
			String value = (String) condition.get("value");
			if (value == null)
				value = "";
			// Single quotes are doubled so the value stays inside the SQL string literal: O'Neil
			// becomes O''Neil.
			value = value.replace("'", "''");
			String pattern;
			// startWith gives value%, endWith gives %value, and any other or missing operator
			// means contains. Example: startWith "plan" gives LIKE 'plan%'.
			if ("startWith".equalsIgnoreCase(operator))
				pattern = value + "%";
			else if ("endWith".equalsIgnoreCase(operator))
				pattern = "%" + value;
			else
				pattern = "%" + value + "%";

			String nameCondition = "[" + TEAMSPACE_PROP_NAME + "] LIKE '" + pattern + "'";
			String descCondition = "[" + TEAMSPACE_PROP_DESCRIPTION + "] LIKE '" + pattern + "'";
			if (filter.length() > 0)
				filter.append(join);
			// "name" tests the name only, "desc" the description only; any other field tests both,
			// ORed in parentheses.
			if ("name".equalsIgnoreCase(name))
				filter.append(nameCondition);
			else if ("desc".equalsIgnoreCase(name))
				filter.append(descCondition);
			else
				filter.append("(").append(nameCondition).append(" OR ").append(descCondition).append(")");
		}
		// Two name conditions joined by OR become ([ClbTeamspaceName] LIKE 'a%' OR
		// [ClbTeamspaceName] LIKE '%b'); no conditions give an empty string and no WHERE part.
		if (filter.length() > 0)
			filter.insert(0, "(").append(")");
		return filter.toString();
	}

	/**
	 * The teamspace a teamspace folder holds (see retrieveTeamspace for the retrieval options).
	 * The type comes from the folder's class. Null for an object that is no teamspace folder.
	 */
	public Teamspace createTeamspaceObject(IndependentlyPersistableObject item, String retrievalOptions, String type,
			boolean validateTemplateData) throws TeamspaceException {
		final String methodName = "createTeamspaceObject";
		Logger.logEntry(this, methodName, request);
		// Anything other than a folder gives null, and callers that collect lists skip it.
		if (!(item instanceof Folder))
			return null;
		Folder folder = (Folder) item;
		// A null retrieval option reads everything.
		if (retrievalOptions == null)
			retrievalOptions = "allData";

		Properties props = folder.getProperties();
		String className = folder.getClassName();
		// The folder class decides the type; a folder of any other class keeps the type the caller
		// passed.
		String teamspaceType = TEAMSPACE_TEMPLATE_CLASS.equals(className) ? "template" : TEAMSPACE_CLASS.equals(className) ? "instance"
				: type;
		String name = props.isPropertyPresent(TEAMSPACE_PROP_NAME) ? props.getStringValue(TEAMSPACE_PROP_NAME) : folder.get_FolderName();
		String description = props.isPropertyPresent(TEAMSPACE_PROP_DESCRIPTION) ? props.getStringValue(TEAMSPACE_PROP_DESCRIPTION) : "";
		String json = props.isPropertyPresent(TEAMSPACE_PROP_JSON) ? props.getStringValue(TEAMSPACE_PROP_JSON) : null;
		Integer stateValue = props.isPropertyPresent(TEAMSPACE_PROP_STATE) ? props.getInteger32Value(TEAMSPACE_PROP_STATE) : null;
		// A missing state reads as published; a stored number matching no state throws
		// IllegalArgumentException.
		String state = stateValue == null ? State.PUBLISHED.getStringValue() : State.getEnum(stateValue.intValue()).getStringValue();

		// With null or blank JSON there is no TeamspaceDB, and the teamspace gets only the folder
		// properties read here.
		TeamspaceDB teamspaceDB = (json == null || json.trim().length() == 0) ? null : new TeamspaceDB(request, json);
		// The JSON is returned only for allData and template; it is set raw here and replaced by
		// TeamspaceDB's own output at the end.
		boolean withJson = retrievalOptions.equals("allData") || retrievalOptions.equals("template");
		Teamspace teamspace = new Teamspace(request, name, description, teamspaceType, className, withJson ? json : null, null);
		teamspace.setId(P8Util.getDocId(folder.getObjectReference()));
		teamspace.setState(state);
		teamspace.setValidate(validateTemplateData);
		teamspace.setRootFolder(folder.get_Id().toString());
		if (props.isPropertyPresent("DateLastModified") && props.getDateTimeValue("DateLastModified") != null)
			teamspace.setLastModified(DateUtil.getISODateString(props.getDateTimeValue("DateLastModified"), true));
		if (props.isPropertyPresent("LastModifier")) {
			String lastModifier = props.getStringValue("LastModifier");
			teamspace.setLastModifiedUser(lastModifier);
			// The last modifier string fills all four name fields of the user.
			teamspace.setLastModifiedUserInfo(new User(lastModifier, lastModifier, lastModifier, lastModifier, null, null));
		}

		if (teamspaceDB != null) {
			// A fresh validator per teamspace keeps invalid entries of one teamspace out of the
			// next; the search and class readers below write into this field, so they must run
			// after it is set.
			teamspaceValidator = new TeamspaceValidator();
			String modelVersion = teamspaceDB.geTeamspaceModelVersion();
			teamspace.setModelVersion(modelVersion);
			if (teamspaceDB.getDefaultClass() != null)
				teamspace.setDefaultClass(teamspaceDB.getDefaultClass());
			if (teamspaceDB.getDefaultEntryTemplate() != null)
				teamspace.setDefaultEntryTemplate(teamspaceDB.getDefaultEntryTemplate());
			if (teamspaceDB.getUsesClasses() != null)
				teamspace.setUsesClasses(teamspaceDB.getUsesClasses());
			if (teamspaceDB.getTeamspaceTemplateId() != null)
				teamspace.setTemplateId(teamspaceDB.getTeamspaceTemplateId());

			// For example option "searches" fills only the searches, while "allData" fills
			// searches, classes, columns, team and, for instances, the current user.
			boolean all = retrievalOptions.equals("allData");
			if (all || retrievalOptions.equals("searches"))
				retrieveTeamspaceSearches(teamspace, teamspaceDB, validateTemplateData);
			if (all || retrievalOptions.equals("classes"))
				retrieveTeamspaceClasses(teamspace, teamspaceDB, validateTemplateData);
			if (all || retrievalOptions.equals("columns"))
				teamspace.setColumnProperties(teamspaceDB.getColumnProperties());
			// The team is read for allData, team and instance; the current user only for folders
			// of the instance class.
			if (all || retrievalOptions.equals("team") || retrievalOptions.equals("instance")) {
				Map<String, Role> roles = getRoles(teamspaceDB, modelVersion);
				teamspace.setTeam(getTeam(teamspaceDB, roles));
				if ("instance".equals(teamspaceType))
					teamspace.setCurrentUser(getCurrentUser(teamspaceDB, roles, folder));
			}
			// The validator is attached only when validation was asked for.
			if (validateTemplateData)
				teamspace.setTeamspaceValidator(teamspaceValidator);
			if (withJson)
				teamspace.setJson(teamspaceDB.toJson());
		}
		Logger.logExit(this, methodName, request);
		return teamspace;
	}

	/**
	 * The searches of the teamspace; with validation, those whose document is gone are moved to
	 * the validator's invalid searches.
	 */
	private void retrieveTeamspaceSearches(Teamspace teamspace, TeamspaceDB teamspaceDB, boolean validate) {
		List<String> searches = new ArrayList<String>();
		JSONArray invalid = new JSONArray();
		JSONArray stored = teamspaceDB.getSearches();
		if (stored != null) {
			for (Object o : stored) {
				JSONObject search = (JSONObject) o;
				String searchId = (String) search.get("id");
				// With validation each search costs one item lookup; a missing item or any failed
				// lookup moves the search to the invalid list. Without validation every stored
				// search is kept.
				if (validate && !exists(searchId)) {
					invalid.add(search);
					continue;
				}
				// The stored item id is cut down to its object identity.
				searches.add(P8Util.getObjectIdentity(searchId));
			}
		}
		// An empty invalid list is still set when nothing is invalid or validation is off.
		teamspaceValidator.setInvalidSearches(invalid);
		teamspace.setSearches(searches);
	}

	/**
	 * The content classes of the teamspace; with validation, classes the object store does not
	 * define are moved to the validator's invalid classes.
	 */
	private void retrieveTeamspaceClasses(Teamspace teamspace, TeamspaceDB teamspaceDB, boolean validate) {
		List<String> classes = new ArrayList<String>();
		JSONArray invalid = new JSONArray();
		JSONArray stored = teamspaceDB.getClasses();
		if (stored != null) {
			for (Object o : stored) {
				JSONObject contentClass = (JSONObject) o;
				String classId = (String) contentClass.get("id");
				// Checks the object store's cached class description; without validation every
				// stored class is kept.
				if (validate && !classExists(classId)) {
					invalid.add(contentClass);
					continue;
				}
				classes.add(classId);
			}
		}
		teamspaceValidator.setInvalidClasses(invalid);
		teamspace.setClasses(classes);
	}

	private boolean exists(String itemId) {
		try {
			// Any exception, not only not-found, counts as a missing item.
			P8Util.getPersistableObject(objectStore, connection, itemId);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean classExists(String className) {
		try {
			return P8Util.getCachedCD(objectStore, className) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The roles of the teamspace JSON by id, with the privileges of teamspaces of an older model
	 * brought up to date for owners.
	 */
	private Map<String, Role> getRoles(TeamspaceDB teamspaceDB, String modelVersion) {
		Map<String, Role> roles = new LinkedHashMap<String, Role>();
		JSONArray rolesJson = teamspaceDB.getRoles();
		// Roles keep the JSON order; a later role with the same id replaces the earlier one in the
		// map.
		for (int i = 0; rolesJson != null && i < rolesJson.size(); i++) {
			JSONObject roleJson = (JSONObject) rolesJson.get(i);
			List<String> privileges = new ArrayList<String>();
			JSONArray privilegesJson = (JSONArray) roleJson.get("privileges");
			for (int j = 0; privilegesJson != null && j < privilegesJson.size(); j++)
				privileges.add((String) privilegesJson.get(j));
			Role role = new Role((String) roleJson.get("id"), (String) roleJson.get("name"), (String) roleJson.get("description"), privileges);
			// Only a JSON boolean true makes a role an owner role.
			role.setOwner(Boolean.TRUE.equals(roleJson.get("owner")));
			role.setMessageId((String) roleJson.get("messageId"));
			role.setRoleType(SecurityConstants.RoleType.TEAMSPACE);
			// The same privilege list is held by the role and changed in place. An owner role with
			// privileges [a] in a teamspace without model version gains modifyRoles,
			// createNewSearches, SystemSetACL, ItemMove and ItemRemoveLink; with version "3" and
			// owners not allowed to change roles it keeps [a].
			updatePreV3Privs(resources, privileges, modelVersion, isPreR3Mode(request), role, role.isOwner(), request);
			roles.put(role.getId(), role);
		}
		return roles;
	}

	/**
	 * The members of the teamspace JSON, users and groups, each with the roles it holds.
	 */
	private List<Subject> getTeam(TeamspaceDB teamspaceDB, Map<String, Role> roles) {
		// Members are keyed by id, so for a repeated id only the first entry is kept.
		Map<String, Subject> members = new LinkedHashMap<String, Subject>();
		JSONArray membersJson = teamspaceDB.getMembers();
		for (int i = 0; membersJson != null && i < membersJson.size(); i++) {
			JSONObject member = (JSONObject) membersJson.get(i);
			String id = (String) member.get("id");
			String name = (String) member.get("name");
			String displayName = (String) member.get("displayName");
			List<Role> memberRoles = getMemberRoles(member, roles);
			String memberType = (String) member.get("type");
			// A type matching the group principal type, in any case, makes a group; any other or
			// missing type makes a user.
			if (memberType != null && memberType.equalsIgnoreCase(SecurityConstants.PrincipalType.GROUP.toString()))
				addMember(members, new UserGroup(id, name, name, displayName, null, memberRoles));
			else
				addMember(members, new User(id, name, name, displayName, null, memberRoles));
		}
		return new ArrayList<Subject>(members.values());
	}

	private List<Role> getMemberRoles(JSONObject member, Map<String, Role> roles) {
		List<Role> memberRoles = new ArrayList<Role>();
		JSONArray roleIds = (JSONArray) member.get("roles");
		for (int j = 0; roleIds != null && j < roleIds.size(); j++) {
			// Role ids with no role in the map are skipped.
			Role role = roles.get((String) roleIds.get(j));
			if (role != null)
				memberRoles.add(role);
		}
		return memberRoles;
	}

	/**
	 * The current user with the roles the teamspace gives the user by id or name; an owner when one
	 * of them is an owner role or the user created the teamspace.
	 */
	private User getCurrentUser(TeamspaceDB teamspaceDB, Map<String, Role> roles, Folder folder) {
		// The user id from the connection is matched against each member's id or name without
		// case, so a user listed by id and by name gets the roles of both entries.
		String userId = connection.getUserId();
		List<Role> userRoles = new ArrayList<Role>();
		JSONArray membersJson = teamspaceDB.getMembers();
		for (int i = 0; membersJson != null && i < membersJson.size(); i++) {
			JSONObject member = (JSONObject) membersJson.get(i);
			String id = (String) member.get("id");
			String name = (String) member.get("name");
			if ((id != null && id.equalsIgnoreCase(userId)) || (name != null && name.equalsIgnoreCase(userId))) {
				for (Role role : getMemberRoles(member, roles)) {
					// A role already in the list, as List.contains judges it, is not added again.
					if (!userRoles.contains(role))
						userRoles.add(role);
				}
			}
		}
		// The user id fills all four name fields.
		User user = new User(userId, userId, userId, userId, null, userRoles);
		user.setIsOwner(isCurrentUserOwner(userRoles, folder));
		return user;
	}

	/**
	 * True when one of the roles is an owner role, or the current user created the teamspace
	 * folder.
	 */
	public boolean isCurrentUserOwner(List<Role> roles, Folder folder) {
		// An owner role decides at once; only without one is the folder creator compared.
		if (roles != null) {
			for (Role role : roles) {
				if (role != null && role.isOwner())
					return true;
			}
		}
		if (folder != null) {
			Properties props = folder.getProperties();
			String creator = props.isPropertyPresent("Creator") ? props.getStringValue("Creator") : null;
			String userId = connection.getUserId();
			// The creator is compared with the current user id without case; no Creator property
			// means not an owner.
			return creator != null && userId != null && creator.equalsIgnoreCase(userId);
		}
		return false;
	}

	/**
	 * Logs the teamspace as JSON when debug logging is on.
	 */
	public void logTeamspaceObject(Teamspace teamspace, String methodName) {
		// toJSON runs only when debug logging is on, so nothing is built otherwise.
		if (teamspace != null && Logger.isDebugLogged())
			Logger.logDebug(this, methodName, request, "teamspace: " + teamspace.toJSON());
	}
}
