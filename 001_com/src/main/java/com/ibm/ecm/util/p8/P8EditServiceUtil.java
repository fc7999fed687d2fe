package com.ibm.ecm.util.p8;

import com.filenet.api.admin.AddOn;
import com.filenet.api.admin.AddOnInstallationRecord;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.AddOnInstallationRecordList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.FilteredPropertyType;
import com.filenet.api.constants.InstallationStatus;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.search.p8.P8Query;
import com.ibm.ecm.search.p8.P8SearchContinuationData;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseException;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class P8EditServiceUtil {
	public static final String P8_EDIT_SERVICE_TEMPLATE_CLASS = "IcnEditTemplate";
	public static final String P8_EDIT_SERVICE_TEMPLATE_DEFAULT_PROPERTY = "IcnTemplateDefault";
	public static final String P8_EDIT_SERVICE_TEMPLATE_CATEGORYID_PROPERTY = "IcnTemplateCategoryId";
	private static final int PAGE_SIZE = 200;
	public static final String TEAMSPACE_ADDON_ID = "{CE511ADD-0000-0000-0000-000000000010}";

	/**
	 * Returns the released edit service templates, optionally restricted to
	 * the specified category
	 * 
	 * @param request
	 * @param connection
	 * @param categoryId
	 *            the category id or null for all categories
	 * @return the template documents
	 */
	public static List<IndependentlyPersistableObject> getTemplates(HttpServletRequest request, P8Connection connection, String categoryId) {

		final String methodName = "getTemplates";
		Logger.logDebug(P8EditServiceUtil.class, methodName, request, "start to get templates for category: " + categoryId);
		P8Query query = new P8Query();
		ObjectStore objectStore = connection.getObjectStore();
		query.setFromClause(P8_EDIT_SERVICE_TEMPLATE_CLASS);
		// Only versions with VersionStatus 1 are returned, so reserved or superseded versions of a
		// template are excluded.
		String where = "VersionStatus = 1";
		if (categoryId != null) {
			// Single quotes are doubled so the id stays one SQL string literal, e.g. a'b becomes
			// 'a''b'.
			String whereTypes = P8EditServiceUtil.P8_EDIT_SERVICE_TEMPLATE_CATEGORYID_PROPERTY + " = '" + categoryId.replace("'", "''") + "'";
			where += " AND (" + whereTypes + ")";
		}

		query.setWhereClause(where);
		query.setOrderByClause("DocumentTitle");
		query.setRequestedProperties("DocumentTitle", "Description", "Id", "MimeType", P8EditServiceUtil.P8_EDIT_SERVICE_TEMPLATE_DEFAULT_PROPERTY,
				P8EditServiceUtil.P8_EDIT_SERVICE_TEMPLATE_CATEGORYID_PROPERTY, "ClassDescription", "VersionSeries", "Reservation", "ReservationType");
		query.setObjectStore(objectStore);
		query.setAddBracketsAroundSelectProperties(false);

		P8SearchContinuationData queryData = new P8SearchContinuationData();
		queryData.objectStoreId = objectStore.get_Id().toString();
		queryData.descending = true;
		queryData.documentSQL = query.generateSQL();

		P8SearchIterator itr = new P8SearchIterator(request, connection, queryData, PAGE_SIZE);
		ForwardPager<Object> pager = new ForwardPager<Object>(itr, PAGE_SIZE);

		List<IndependentlyPersistableObject> templates = new ArrayList<IndependentlyPersistableObject>();

		// All pages, 200 hits each, are loaded into one list before returning, so memory use grows
		// with the number of templates.
		while (!pager.isEndReached()) {
			List<Object> hits = pager.loadNextPage();
			for (Object hit : hits) {
				// Only Document hits are kept, which is why callers can cast each entry to
				// Document.
				if (!(hit instanceof Document)) {
					continue;
				}

				Document obj = (Document) hit;
				templates.add(obj);
			}
		}
		Logger.logDebug(P8EditServiceUtil.class, methodName, request, "get " + templates.size() + " templates for category: " + categoryId);

		return templates;
	}

	/**
	 * Delete all of the template documents with the specified categories.
	 * 
	 * @param request
	 * @param connection
	 * @param namesToDelete
	 *            removed categories
	 */
	public static void deleteTemplatesByCategoryName(HttpServletRequest request, P8Connection connection, Set<String> namesToDelete) {
		final String methodName = "deleteTemplatesByCategoryName";
		// A missing connection, domain id, object store id or set makes this return silently
		// without deleting anything.
		if (connection == null || connection.getDomainId(false) == null || connection.getObjectStoreId(false) == null || namesToDelete == null) {
			// do nothing
			return;
		}
		// The connection's subject is pushed so the search and deletes run as that user.
		UserContext.get().pushSubject(connection.getSubject());
		try {
		// namesToDelete is actually category IDs
		for (String removedName : namesToDelete) {
			List<IndependentlyPersistableObject> hits = getTemplates(request, connection, removedName);
			for (IndependentlyPersistableObject templateObject : hits) {
				Document templateDocument = (Document) templateObject;
				Logger.logDebug(P8EditServiceUtil.class, methodName, request, "Start to delete template:  " + templateDocument.get_Id() + " in category:"
						+ removedName);
				// Each deletion is committed on its own. A failure is logged and the loop goes on
				// with the next template, so a run can delete only some of them.
				try {
					templateDocument.delete();
					templateDocument.save(RefreshMode.REFRESH);
					Logger.logDebug(P8EditServiceUtil.class, methodName, request, "Template deleted.");
				} catch (Exception e) {
					e.printStackTrace();
					Logger.logDebug(P8EditServiceUtil.class, methodName, request, "Template deletion failed!");
				}
			}
		}
		} finally {
			UserContext.get().popSubject();
		}
	}

	/**
	 * Create a new document in the specified folder based on a template
	 * 
	 * @param connection
	 *            the connection
	 * @param className
	 *            the class name e.g. Document
	 * @param mimeType
	 *            the mime type
	 * @param documentName
	 *            the document name
	 * @param folderId
	 *            the folder to file the new document under or null if none
	 * @param securityPolicyId
	 *            the id of the security policy to use when creating the
	 *            document
	 * @param setSecurityParent
	 *            true if the security parent should be set
	 * @param jsonObj
	 *            the JSON object containing the properties ("criterias") and
	 *            permissions ("acl") to be set on the new document
	 * @param templateId
	 *            the ID of the template document or id of a specific version of
	 *            a template document if vsId is included.
	 * @param vsId
	 *            the vsId of the template or null if not a specific version id.
	 * @param defaultTemplatePath
	 *            the full path of the default template e.g.
	 *            /templates/default.doc
	 * @param templateName
	 *            The name of the template document
	 * @return the new document
	 * @throws Exception
	 *             the exception
	 */
	public static IndependentlyPersistableObject createNewDocument(HttpServletRequest request, P8Connection connection, String className, String mimeType,
			String documentName, String folderId, String securityPolicyId, String setSecurityParent, JSONObject jsonObj, String templateId, String vsId,
			String defaultTemplatePath, String templateName) throws Exception {

		final String methodName = "createNewReservation";

		JSONArray criteriasJsonArray = null;
		JSONArray permissionJsonArray = null;
		if (jsonObj != null) {
			// Missing "criterias" or "acl" keys give null, and the matching steps below are
			// skipped.
			criteriasJsonArray = (JSONArray) jsonObj.get("criterias");
			permissionJsonArray = (JSONArray) jsonObj.get("acl");
		}

		SecurityPolicy securityPolicy = null;

		if (securityPolicyId != null && securityPolicyId.length() > 0) {
			// get the security policy
			Id secPolicyId = new Id(securityPolicyId);
			try {
				securityPolicy = Factory.SecurityPolicy.fetchInstance(connection.getObjectStore(), secPolicyId, null);
			} catch (Exception e) {
				Logger.logDebug(P8EditServiceUtil.class, methodName, request, "failed to retrieve the security policy: " + e.getMessage());
				// if the security policy cannot be fetched, fall back to an
				// unfetched reference to it
				securityPolicy = Factory.SecurityPolicy.getInstance(connection.getObjectStore(), "SecurityPolicy", secPolicyId);
			}
		}

		// if a template id was specified attempt to get it
		InputStream templateStream = null;
		Id newDocumentId = null;
		try {
			if (templateId != null && templateId.length() > 0) {
				Document document;
				try {
					if (vsId != null && vsId.length() > 0) {
						// When vsId is given, templateId is parsed as a P8DocID and the released
						// version of that version series is fetched.
						P8DocID p8DocID = new P8DocID(templateId);
						document = P8Util.getDocument(request, connection, p8DocID, vsId, "released", null, null);
					} else {
						// get the template by its id
						document = P8Util.getDocument(request, connection, templateId);
					}
					// Retrieve the content of the template document. This also
					// sets the mime type based on the mime type of the
					// template.
					PluginDocumentContent content = P8ContentUtil.retrieveContent(connection, document, 0);
					if (content != null) {
						templateStream = content.getInputStream();
						if (templateStream != null) {
							// The mime type is replaced only when the template actually provides a
							// stream. Otherwise the caller's mimeType is kept for the default
							// template.
							mimeType = content.getContentType();
						}
					}
				} catch (Exception e) {
					Logger.logDebug(P8EditServiceUtil.class, methodName, request, "failed to retrieve edit service template: " + e.getMessage());
					// Any failure while reading a specified template throws here. The default
					// template is used only when no templateId is given or the template yields no
					// content stream.
					throw new BaseException("edit_service_template.notfound");
				}
			}

			// if the stream hasn't been assigned a value set it to the default
			// template
			if (templateStream == null) {
				// Class.getResourceAsStream reads from the classpath. A path starting with "/"
				// (e.g. /templates/default.doc) is resolved from the classpath root, otherwise
				// relative to this class's package.
				templateStream = P8EditServiceUtil.class.getResourceAsStream(defaultTemplatePath);
			}

			if (templateStream == null) {
				Logger.logDebug(P8EditServiceUtil.class, methodName, request, "Default template not found.");
				// neither the specified template or the default template could
				// be found
				throw new BaseException("edit_service_template.notfound");
			}

			// get an updating batch
			UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(connection.getObjectStore().get_Domain(), RefreshMode.NO_REFRESH);

			// create the new document based on the passed parameters
			newDocumentId = Id.createId();
			// The id is generated up front because the batch commits with NO_REFRESH. The id is
			// the only way to fetch the new document again afterwards.
			Document newDocument = Factory.Document.createInstance(connection.getObjectStore(), className, newDocumentId);
			newDocument.set_MimeType(mimeType);

			// find out if the name property is included in the criterias
			String documentNameProperty = P8Util.getNameProperty(request, false);
			boolean nameSet = false;
			if (criteriasJsonArray != null) {
				Iterator propsIterator = criteriasJsonArray.iterator();
				String propName = null;
				while (propsIterator.hasNext()) {
					JSONObject prop = (JSONObject) propsIterator.next();
					propName = (String) prop.get("name");
					if (propName != null && propName.equals(documentNameProperty)) {
						nameSet = true;
						break;
					}
				}
			}

			// set the properties specified
			if (criteriasJsonArray != null) {
				// get the classDescription so that we can get property
				// definitions
				ClassDescription classDescription = Factory.ClassDescription.fetchInstance(connection.getObjectStore(), className, null);
				try {
					P8Util.setProperties(request, newDocument, criteriasJsonArray, classDescription, P8Util.ModifyType.ADD);
					if (!nameSet) {
						// The name is put only when the criterias lack the name property. If
						// criterias is null or setProperties throws, documentName is never set as
						// a property and is used only as the containment name when filing.
						newDocument.getProperties().putValue(documentNameProperty, documentName);
					}
				} catch (Exception e) {
					// Property errors are logged and swallowed, so the document is still created
					// with whatever was set before the failure.
					Logger.logDebug(P8EditServiceUtil.class, methodName, request, "an error occurred while setting properties: " + e.getMessage());
				}
			}

			// create new empty content elements list
			ContentElementList contentList = Factory.ContentElement.createList();

			// create a content transfer object to add to the empty content list
			ContentTransfer transfer = Factory.ContentTransfer.createInstance(connection.getObjectStore());
			// The stream is read when the batch commits, so it must stay open until updateBatch.
			// The finally block closes it only afterwards.
			transfer.setCaptureSource(templateStream);
			transfer.set_RetrievalName(templateName);
			transfer.set_ContentType(mimeType);

			// add the contentTransfer object to the empty list and set the new
			// document's content elements to that content list
			contentList.add(transfer);
			newDocument.set_ContentElements(contentList);

			// set the security policy of the new document
			if (securityPolicy != null) {
				newDocument.set_SecurityPolicy(securityPolicy);
			}

			// set permissions of the new object
			if (permissionJsonArray != null) {
				AccessPermissionList apl = null;
				try {
					apl = P8Permission.getPermissionsFromJSON(permissionJsonArray, connection);
				} catch (Exception e) {
					Logger.logDebug(P8EditServiceUtil.class, methodName, request, "an error occurred while getting permissions from json: " + e.getMessage());
				}

				if (apl != null) {
					newDocument.set_Permissions(apl);
				}
			}

			// add to the updating batch
			batch.add(newDocument, null);

			// If a folder id was specified, file the new document in it. Inside
			// a teamspace the security parentage depends on the teamspace,
			// otherwise on the setSecurityParent parameter.
			if (folderId != null && !folderId.isEmpty()) {
				folderId = P8Util.getObjectIdentity(folderId);

				DefineSecurityParentage securityParentage = DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE;

				Folder targetFolder = Factory.Folder.fetchInstance(connection.getObjectStore(), folderId, null);
				Folder teamspace = getTeamspace(targetFolder);
				if (teamspace != null) {
					// Inside a teamspace that has a community id, no security parentage is
					// defined. setSecurityParent is ignored inside any teamspace.
					if (teamspace.getProperties().getStringValue("ClbCommunityId") == null) {
						securityParentage = DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE;
					}
				} else {
					// Only the exact string "true" enables parentage. Values such as "TRUE" or
					// "yes" do not.
					if (setSecurityParent != null && setSecurityParent.equals("true")) {
						securityParentage = DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE;
					}
				}

				// With AUTO_UNIQUE, a name clash in the folder gives the containment a unique name
				// instead of failing the batch.
				ReferentialContainmentRelationship rcr = targetFolder.file(newDocument, AutoUniqueName.AUTO_UNIQUE, documentName, securityParentage);
				batch.add(rcr, null);
			}

			// commit the updating batch
			batch.updateBatch();

			// return the new document as an instance of
			// independentlyPersistableObject
			if (newDocumentId != null) {
				return P8Util.getPersistableObject(request, connection, newDocumentId.toString());
			} else {
				return null;
			}
		} finally {
			try {
				if (templateStream != null) {
					// Throwable is caught so a failure while closing cannot replace the returned
					// document or an exception already in flight.
					templateStream.close();
				}
			} catch (Throwable e) {
				// log the throwable and continue
				Logger.logDebug(P8EditServiceUtil.class, methodName, request, "Exception closing the template stream: " + e.getMessage());
			}
		}
	}

	/**
	 * get the corresponding container teamspace of the folder
	 * 
	 * @param folder
	 *            The folder to check
	 * @return Folder of type ClbTeamspace
	 */
	public static Folder getTeamspace(Folder folder) {
		Folder result = null;
		// Without the teamspace add-on installed on the folder's object store, this method always
		// returns null and no class or containment lookups are made.
		boolean addonPresent = isAddonPresent(folder.getObjectStore(), TEAMSPACE_ADDON_ID) != null;

		if (addonPresent) {
			// First, is the folder itself a teamspace?
			String fClass = folder.getClassName();
			boolean isFolderTeamspace = false;

			// The common class names are checked directly so the metadata cache is consulted only
			// for subclasses.
			if ("ClbTeamspace".equals(fClass)) {
				isFolderTeamspace = true;
			} else if ("Folder".equals(fClass)) {
				isFolderTeamspace = false;
			} else {
				ClassDescription desc = Factory.MetadataCache.getDefaultInstance().getClassDescription(folder);
				isFolderTeamspace = desc.describedIsOfClass("ClbTeamspace");
			}

			if (!isFolderTeamspace) {
				// Object was a plain folder, walk its containment looking for
				// a teamspace
				ReferentialContainmentRelationshipSet rcrs = folder.get_Containers();

				// We should only get the first teamspace, if any, that we can
				// walk
				for (Iterator iter = rcrs.iterator(); iter.hasNext();) {
					ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) iter.next();
					if (rcr.getProperties().getEngineObjectValue("ClbTeamspace") != null) {
						result = (Folder) (rcr.getProperties().getEngineObjectValue("ClbTeamspace"));
						break;
					}
				}
			} else {
				result = folder;
			}
		}

		return result;
	}

	// Simple cache for addon status, just cleared after 30 seconds
	static private Map<String, AddOnInstallationRecord> addonStatusCache = new HashMap<String, AddOnInstallationRecord>();
	static private long addonStatusCacheTime = 0;
	final static private long ADDON_STATUS_CACHE_TIMEOUT_MS = 30000;

	/**
	 * Check if an extension is installed on the specified object store
	 * 
	 * @param objectStore
	 *            The object store to check
	 * @param addonId
	 *            The add on id (string form) to check
	 * @return The add on installation record, if present, or null if not
	 */
	public static AddOnInstallationRecord isAddonPresent(ObjectStore objectStore, String addonId) {
		String key = getKey(objectStore, addonId);
		AddOnInstallationRecord result = null;

		synchronized (addonStatusCache) {
			// Expiry is for the whole cache, not per entry: once 30000 ms have passed since the
			// last clear, every entry is dropped together. A result can therefore be up to 30
			// seconds stale, and an entry added just before a clear lasts only until that clear.
			if (System.currentTimeMillis() - addonStatusCacheTime > ADDON_STATUS_CACHE_TIMEOUT_MS) {
				addonStatusCache.clear();
				addonStatusCacheTime = System.currentTimeMillis();
			}
			// containsKey is used rather than a null check because a null result (add-on not
			// installed) is cached too. Without this, every call for a missing add-on would scan
			// the records again.
			if (addonStatusCache.containsKey(key)) {
				// Use existing result from cache
				result = addonStatusCache.get(key);
			} else {
				// Check if already prefetched, prefetch if not
				if (!objectStore.getProperties().isPropertyPresent("AddOnInstallationRecords")) {
					PropertyFilter pf = new PropertyFilter();
					pf.addIncludeProperty(0, null, Boolean.TRUE, "AddOnInstallationRecords", null);
					pf.addIncludeProperty(0, null, Boolean.TRUE, "AddOns", null);
					pf.addIncludeProperty(0, null, Boolean.TRUE, "AddOn", null);
					pf.addIncludeType(0, null, Boolean.TRUE, FilteredPropertyType.ANY_NON_OBJECT, null);
					pf.addIncludeProperty(0, null, Boolean.TRUE, "SupersededAddOnIds", null);
					objectStore.fetchProperties(pf);
				}

				AddOnInstallationRecordList addons = objectStore.get_AddOnInstallationRecords();

				// Search the list to see if the addon is present
				for (Iterator iter = addons.iterator(); iter.hasNext() && result == null;) {
					AddOnInstallationRecord addonRecord = (AddOnInstallationRecord) iter.next();
					AddOn addon = addonRecord.get_AddOn();
					if (addonRecord.get_InstallationStatus() != InstallationStatus.INSTALLED) {
						// Only process installed addons
						continue;
					}
					if (addonId.equalsIgnoreCase(addon.get_Id().toString())) {
						// Item is the current addon
						result = addonRecord;
					}

					IdList superSeded = addon.get_SupersededAddOnIds();
					// An installed add-on that supersedes the requested id counts as present. In
					// that case the superseding add-on's record is returned, not one for the
					// requested id.
					for (Iterator<?> siter = superSeded.iterator(); siter.hasNext() && result == null;) {
						Id sId = (Id) siter.next();
						if (addonId.equalsIgnoreCase(sId.toString())) {
							// Found supersede, return owner as addon installed
							// version
							result = addonRecord;
						}
					}
				}
			}

			addonStatusCache.put(key, result);
		}

		return result;
	}

	private static String getKey(ObjectStore objectStore, String addonId) {
		// The key combines the object store identity and the add-on id exactly as passed. The same
		// add-on in another store gets its own entry.
		return objectStore.getObjectReference().getObjectIdentity() + "-" + addonId;
	}

}
