/*
 * Turns one FileNet P8 result, which may be a document, folder, custom object, content element,
 * attachment or query row, into the JSON row and privilege flags that the HitMediator base class
 * reports. The instance is reused across results and shares one P8Connection. setConnection must
 * come first, because setHit resolves the object store through it. setHit clears all per-result
 * state, classifies the result, and derives the can* privileges from access-mask bits.
 * buildAttributes converts the properties into positional attribute arrays and records the name,
 * MIME type and content size. toJSONObject then adds object-store capabilities, class, version,
 * reservation and collaboration details to the row.
 */
package com.ibm.ecm.mediator.p8;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.CmThumbnail;
import com.filenet.api.core.Containable;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentReference;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyIndependentObjectSet;
import com.filenet.api.property.PropertyInteger32;
import com.filenet.api.property.PropertyInteger32List;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.replication.ReplicationGroup;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.HitMediator;
import com.ibm.ecm.security.User;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BoxCollaborationRecord;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.Attachment;
import com.ibm.ecm.util.p8.P8ChoiceListUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.MessageResources;

/**
 * Represents the hit mediator for Filenet P8.
 */
public class P8HitMediator extends HitMediator {
	
	private static final long serialVersionUID = 3146330109818985329L;
	
	// the additional properties always provided with requested properties
	private static Set<String> ADDITIONAL_PROPERTIES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			new String[] {
				"MajorVersionNumber",
				"MinorVersionNumber",
				"IcnAutoRun",
				"IcnShowInTree",
				"IcnSearchingRepositories"
			})));

	/**
	 * Thumbnails are skipped for these MIME types only when checkForSupportedThumbnailMimeType is
	 * set. The set is static and unmodifiable, so every instance shares it.
	 */
	private static Set<String> UNSUPPORTED_THUMBNAIL_MIMETYPES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			new String[] {
				"application/x-filenet-workflowdefinition",
				"application/x-filenet-searchtemplate",
				"application/x-icn-documententrytemplate",
				"application/x-icn-folderentrytemplate",
				"application/x-icn-declarerecordentrytemplate",
				"application/x-filenet-documententrytemplate",
				"application/x-filenet-folderentrytemplate",
				"application/x-filenet-declarerecordentrytemplate",
				"application/x-filenet-formdataentrytemplate"
			})));
	
	/**
	 * Extends the superclass row with object-store, class, document and folder details, all read
	 * from fields that setHit and buildAttributes left behind. The state flags near the end are
	 * added only when true, so a client must read a missing key as false.
	 */
	@Override
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		JSONObject jsonHit;
		
		// Holds the shared connection's monitor while object-store capability queries and property
		// fetches run, so other code that synchronizes on the same connection cannot interleave
		// with them.
		synchronized(connection) {
		
			jsonHit = super.toJSONObject();
	
			jsonHit.put("objectStoreId", objectStoreId);
			jsonHit.put("syncEnabled", syncEnabled);
			jsonHit.put("isFavorite", isFavorite);
			
			if (objectStore != null) {
				String osName = objectStore.get_SymbolicName();
				Logger.logDebug(this, methodName, request, "set object store info for " + osName);
				jsonHit.put("objectStoreName", osName);
				jsonHit.put("objectStoreDisplayName", objectStore.get_DisplayName());
				
				// The comment capability has only two values here: "documentonly" when the store
				// supports document comments, otherwise "none".
				jsonHit.put("capabilityComment", connection.isDocumentCommentSupported(objectStore) ? "documentonly" : "none");
				
				jsonHit.put("supportsDownloadCount", connection.isDownloadCountSupported(objectStore));
				jsonHit.put("supportsRecommendation", connection.isRecommendationSupported(objectStore));
				jsonHit.put("supportsTag", connection.isTagSupported(objectStore));
				jsonHit.put("supportsBoxShare", connection.isBoxShareSupported(objectStore));
				Logger.logDebug(this, methodName, request, "object store info set for " + osName);
			}
	
			putColumnSize("icon", 12);
			putColumnSize("mimeTypeIcon", 12);
			
			jsonHit.put("rootfolder", rootFolder);
	
			// updatedDocIds maps a new item id to the id the client knew before, so a row can be
			// matched to its earlier entry. Nothing is added when the map is null or has no entry.
			if (updatedDocIds != null && updatedDocIds.containsKey(itemId)) {
				String origdocid = (String) updatedDocIds.get(itemId);
				jsonHit.put("origdocid", origdocid);
			}
	
			String classSymbolicName = null;
			if (cd != null) {
				classSymbolicName = cd.get_SymbolicName();
				Logger.logDebug(this, methodName, request, "set class info for " + classSymbolicName);
				jsonHit.put("template", classSymbolicName);
			
				jsonHit.put("template_label", cd.get_DisplayName());
				Logger.logDebug(this, methodName, request, "class info set for " + classSymbolicName);
			}
			
			// Content size is reported only for non-folder, non-attachment results. contentSize is
			// the string that buildAttributes stored from ContentSize. For example, "2048.0"
			// parses to 2048.0 and is written as 2048L, while a negative value is written as an
			// empty string.
			if (!isFolder && !(hit instanceof Attachment))
			{
				if (contentSize != null && contentSize.length() > 0)
				{
					double size = Double.valueOf(contentSize).doubleValue();
					if (size < 0) 
					{
						jsonHit.put("contentSize", "");
					} 
					else 
					{
						jsonHit.put("contentSize", (long) size);
					}
				}
			}
			
			jsonHit.put("mimetype", mimeType.trim());
			jsonHit.put("dataObject", isCustomObject);
			if (isDocument) 
			{
				// Uses the series id that setHit cached. It falls back to reading the
				// VersionSeries property only when no id was cached.
				String vsId = versionSeriesId;
				if (vsId == null) 
				{
					vsId = getVersionSeriesId(hit);
				}
				if (vsId != null)
				{
					jsonHit.put("vsId", vsId);
				}
				
				// getPropertyValue may fetch ReplicationGroup from the server when a persistable
				// object lacks it. A query row simply yields null.
				ReplicationGroup replicationGroup = (ReplicationGroup) getPropertyValue(hit, "ReplicationGroup");
				if (replicationGroup != null) {
					String name = replicationGroup.get_DisplayName();
					jsonHit.put("replicationGroup", name);
					Logger.logDebug(this, methodName, request, "replication group set: " + name);
				}
				
				// Runs only when setCheckSecurityParent(true) was called and the document has a
				// security parent.
				if (checkSecurityParent() && getPropertyValue(hit, "SecurityParent") != null)
				{
					IndependentlyPersistableObject object = (IndependentlyPersistableObject) getPropertyValue(hit, "SecurityParent");
					if (object != null) {
						// When the security parent has a ClbTeamspace, the teamspace's item id is
						// reported instead of the parent's.
						IndependentlyPersistableObject spaceObject = (IndependentlyPersistableObject) getPropertyValue(object, "ClbTeamspace");
						if (spaceObject != null) {
							object = spaceObject;
						}				
						ObjectReference objRef = ((IndependentObject)object).getObjectReference();
						String securityFolderItemId = P8Util.getDocId(objRef);
						jsonHit.put("securityFolderId", securityFolderItemId);
						Logger.logDebug(this, methodName, request, "security folder id set: " + securityFolderItemId);
					}
					else
					{
						Logger.logDebug(this, methodName, request, "security parent not found");
					}
				}
				
				// Only the first content element is examined. A ContentTransfer yields a file name
				// taken from its retrieval name through Util.getFileNameFromPath, and a
				// ContentReference yields its content location. An empty result adds no key.
				if (retrieveFileName) {
					String filename = null;
					Document document = (Document)hit;
					ContentElementList cel = document.get_ContentElements();			
					if (null != cel && !cel.isEmpty()) {
						ContentElement ce = (ContentElement)cel.get(0);
						if (ce instanceof ContentTransfer) {
							ContentTransfer ct = (ContentTransfer)ce;
							String retrievalName = ct.get_RetrievalName();
							if (null != retrievalName && retrievalName.length() > 0) {
								filename = Util.getFileNameFromPath(request, retrievalName);
							}
						}
						else if (ce instanceof ContentReference) {
							ContentReference cr = (ContentReference)ce;
							filename = cr.get_ContentLocation();						
						}
					}
					if (null != filename && filename.length() > 0) {
						jsonHit.put("filename", filename);
					}
				}
				
				// The IER declare privilege is the inverse of the declared state, and it is sent
				// only when RecordInformation is among the loaded properties.
				if (properties != null && properties.isPropertyPresent("RecordInformation")) {
					jsonHit.put("privIERRecordDeclare", !isDeclaredAsRecord);
				}
				
				if (compoundDocumentType != null) {
					jsonHit.put("compoundDocumentType", compoundDocumentType);
				}
				jsonHit.put("isExternalDocument", isExternalDocument);		
				
				// Box share records come first from the per-series map keyed by vsId. They fall
				// back to the result's own properties when those carry IcnBoxSummaryShareRecords.
				// If neither source exists, no key is written.
				Properties boxProps = (boxCollaborationProperties != null)? boxCollaborationProperties.get(vsId) : null;
				if(boxProps == null)
				{
					boxProps = (properties != null && properties.isPropertyPresent("IcnBoxSummaryShareRecords")) ? properties : null;				
				}
				if (boxProps != null)
				{
					jsonHit.put("boxShareRecords", getBoxShareRecords(boxProps));				
				}
			} 
			else if (isFolder)
			{
				// Folders look up their containment name by folder id, so the same folder can
				// carry a different name depending on where it was reached.
				String folderId = getPropertyValue(hit, "Id").toString();
				if (containmentNames != null && !containmentNames.isEmpty() && containmentNames.containsKey(folderId)) {
					jsonHit.put("containmentName", (String) containmentNames.get(folderId));
				}
			}
			else if (hit instanceof Attachment) {
				jsonHit.put("privNone", true);
			}
			
			// Both entry-template properties must be present. A store given by name is converted
			// to its id, and if that lookup fails the template id is dropped rather than sent with
			// a bad store.
			if (properties != null) {
				if (properties.isPropertyPresent("EntryTemplateObjectStoreName") && 
						properties.isPropertyPresent("EntryTemplateId")) {
					String entryTemplateOS = properties.getStringValue("EntryTemplateObjectStoreName");
					if (entryTemplateOS != null && !entryTemplateOS.isEmpty()) {
						if (!Id.isId(entryTemplateOS)) {
							try {
								entryTemplateOS = P8Util.getObjectStoreIdentityFromName(connection, entryTemplateOS);
								Logger.logDebug(this, methodName, request, "found entry template object store: " + entryTemplateOS);
				
							} catch (Exception e) {
								Logger.logDebug(this, methodName, request, "failed to get the entry template object store " + entryTemplateOS + ": " + e.getMessage());
								entryTemplateOS = null;
							}
						}
						
						if (entryTemplateOS != null && !entryTemplateOS.isEmpty()) {
							Id entryTemplateId = properties.getIdValue("EntryTemplateId");
							if (entryTemplateId != null) {
								// Builds a full item id for the template from the class
								// "EntryTemplate", the resolved store id and the template's Id.
								jsonHit.put("entryTemplateId", P8Util.getDocId("EntryTemplate", entryTemplateOS, entryTemplateId.toString()));						
							}
						}
					}
				}
					
				// An empty string, not null, tells the client that the current user has no
				// recommendation on this item.
				if (properties.isPropertyPresent("ClbRecommendations")) {
					Id myRecId = getMyRecommendationId();
					jsonHit.put("_myRecommendationId", myRecId == null ? "" : myRecId.toString());
				}				
			}
			
		}
		
		if (isCheckedOut) {
			jsonHit.put("locked", isCheckedOut);
		}
		
		if (isCurrentVersion) {
			jsonHit.put("currentVersion", isCurrentVersion);
		}
			
		if (showCheckoutForReservation) {
			jsonHit.put("showCheckoutForReservation", showCheckoutForReservation);
		}
	
		if (checkedOutBy != null) {
			jsonHit.put("lockedUser", checkedOutBy);
		}		
			
		if (isDeclaredAsRecord) {
			jsonHit.put("declaredAsRecord", isDeclaredAsRecord);
		}
		
		if (privModifyPermissions) {
			jsonHit.put("modifyPermissions", privModifyPermissions);
		}		
			
		// Non-documents have no version status, so they send an empty string rather than omitting
		// the key.
		String versionStatusInt = versionStatus == null ? "" : versionStatus.toString();
	    jsonHit.put("versionStatusInt", versionStatusInt);
	    
		jsonHit.put("accessMask", accessAllowed);
		if (accessMaskNotRetrieved) jsonHit.put("accessMaskNotRetrieved", accessMaskNotRetrieved);
		
		Logger.logExit(this, methodName, request);
		return jsonHit;
	}
	
	/**
	 * Converts each record in IcnBoxSummaryShareRecords through P8SocialCollaborationProxy into a
	 * JSON object, keeping the set's order. Returns null when the property is missing or null, and
	 * toJSONObject then writes a null value.
	 */
	private JSONArray getBoxShareRecords(Properties properties) {
		
		if (properties == null || !properties.isPropertyPresent("IcnBoxSummaryShareRecords") ) {
			return null;
		}
		 
		IndependentObjectSet recs = (IndependentObjectSet) properties.getIndependentObjectSetValue("IcnBoxSummaryShareRecords");
		 
		if (recs == null) {
			return null;
		}
		 
		JSONArray recordsJson = new JSONArray();
		 
		Iterator i = recs.iterator();
		 
		while (i.hasNext()) {
			IndependentlyPersistableObject rec = (IndependentlyPersistableObject) i.next();
			BoxCollaborationRecord record = P8SocialCollaborationProxy.createBoxShareRecord(connection, rec.getProperties(), request);
			recordsJson.add(record.toJSONObject());
		}
		 
		return recordsJson;
	}
	
	/**
	 * Reads the identity of the VersionSeries reference already on the object or row, without
	 * fetching it. Returns null when VersionSeries is not among the loaded properties.
	 */
	private String getVersionSeriesId(Object hit) {
		String id = null;
		Properties properties = null;
		if (hit instanceof IndependentObject) {
			properties = ((IndependentObject)hit).getProperties();
		} 
		else if (hit instanceof RepositoryRow) {
			properties = ((RepositoryRow)hit).getProperties();
		}
		
		if (properties.isPropertyPresent("VersionSeries")) {
			com.filenet.api.property.PropertyEngineObject vs = (com.filenet.api.property.PropertyEngineObject) properties.get("VersionSeries");
			com.filenet.api.core.ObjectReference ref = (com.filenet.api.core.ObjectReference)vs.getObjectReference();
			id = ref.getObjectIdentity();
		}
		return id;
	}
	
	/**
	 * Must be called before setHit, which resolves the object store, user id and delegation
	 * support through this connection.
	 */
	public void setConnection(P8Connection connection) {
		this.connection = connection;
	}
	
	/**
	 * When null, buildAttributes keeps every property that passes the hidden check. Otherwise only
	 * the listed names, the name property and the additional properties pass. The token "{NAME}"
	 * stands for whatever the name property of the current result is.
	 */
	public void setRequiredProperties(Set<String> requiredProperties) {
		this.requiredProperties = requiredProperties;
	}
	
	private P8Connection connection;
	/**
	 * The current result; replaced on each setHit call and read by all the other methods.
	 */
	private Object hit;
	private Set<String> requiredProperties;

	// true when we should be showing all versions
	private boolean showingAllVersions;
	// the additional properties
	private Set<String> additionalProperties;
	// the name property
	private String docNameProperty;
	// the folder name property
	private String folderNameProperty;
	// the flag to show checkout for reservation
	private boolean showCheckoutIfReservation;
	// the hashmap of sub folder name
	private HashMap containmentNames;
	// the hashmap of property descriptions
	private Map<String, PropertyDescription> propertyDescriptions;
	// the hashmap of updated DocIds
	private HashMap updatedDocIds;
	/**
	 * When true, object-valued properties are expanded into nested result sets. The value comes
	 * from the request in the public constructor and can be overridden by setLoadAttributeItems.
	 */
	private boolean loadAttributeItems = false;
	/**
	 * Keyed by version series id. A document's matching Properties are appended after its own
	 * properties in buildAttributes.
	 */
	private Map<String, Properties> extraProperties;
	/**
	 * Keyed by version series id and consulted before the result's own IcnBoxSummaryShareRecords.
	 */
	private Map<String, Properties> boxCollaborationProperties;
	/**
	 * Set in setHit when the class symbolic name equals "IcnExternalDocument", ignoring case.
	 */
	private boolean isExternalDocument = false;
	private boolean checkSecurityParent = false;
	// true if the file name of the document content should be retrieved
	private boolean retrieveFileName = false;
	/**
	 * When true, buildAttributes also overwrites mimeType from the MimeType property while
	 * handling CmThumbnails.
	 */
	private boolean checkForSupportedThumbnailMimeType = false;
	/**
	 * setHit resets this flag and isFavorite to false, so their setters only take effect when
	 * called after setHit.
	 */
	private boolean syncEnabled = false;	
	private boolean isFavorite = false;
	/**
	 * Version status labels cached per mediator on first use. Because of the cache, labels from
	 * the first object store seen are reused for later results.
	 */
	private List<String> versionStatusList;
	private String versionSeriesId;
	// flag to exclude retrieval of thumbnail
	private boolean thumbnailExcluded;
	
	/**
	 * @return	syncEnabled flag
	 */
	public boolean isSyncEnabled() {
		return syncEnabled;
	}
	
	/**
	 * @param	syncEnabled flag
	 */
	public void setSyncEnabled(boolean syncEnabled) {
		// Call after setHit, which clears the flag for each new result.
		this.syncEnabled = syncEnabled;
	}	
	
	/**
	 * @return	version series Id
	 */
	public String getVersionSeriesId() {
		return this.versionSeriesId;
	}
	
	/**
	 * @return	favorite flag
	 */
	public boolean isFavorite() {
		return isFavorite;
	}
	
	/**
	 * @param	favorite flag
	 */
	public void setFavorite(boolean isFavorite) {
		// Call after setHit, which clears the flag for each new result.
		this.isFavorite = isFavorite;;
	}
	
	/**
	 * @return	checkSecurityParent flag
	 */
	public boolean checkSecurityParent()
	{
		// Read by toJSONObject to decide whether to resolve the security parent folder.
		return checkSecurityParent;
	}

	/**
	 * Whether to retrieve the file name of the first content element.
	 * 
	 * @param	retrieveFileName
	 */
	public void setRetrieveFileName(boolean retrieveFileName)
	{
		this.retrieveFileName = retrieveFileName;
	}

	/**
	 * Whether to check for supported thumbnail mime type
	 * 
	 * @param	checkForSupportedThumbnailMimeType
	 */
	public void setCheckForSupportedThumbnailMimeType(boolean checkForSupportedThumbnailMimeType) {
		this.checkForSupportedThumbnailMimeType = checkForSupportedThumbnailMimeType;
	}
	
	/**
	 * @param	checkSecurityParent
	 */
	public void setCheckSecurityParent(boolean checkSecurityParent)
	{
		this.checkSecurityParent = checkSecurityParent;
	}				
	
	/**
	 * Construct the hit mediator.
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 * @param isShowingAllVersions true when we should be showing all versions
	 * @param docNameProperty the name of the document name
	 * @param folderNameProperty the name of the folder name
	 * @param showCheckoutIfReservation
	 * @param containmentNames
	 * @param propertyDescriptions
	 * @param updatedDocIds
	 * @param extraProperties
	 */
	public P8HitMediator(HttpServletRequest request, MessageResources resources, Locale locale, 
			boolean isShowingAllVersions, Set<String> additionalProperties, String docNameProperty, String folderNameProperty, 
			boolean showCheckoutIfReservation,
			HashMap containmentNames, Map<String, PropertyDescription> propertyDescriptions, HashMap updatedDocIds,
			Map<String, Properties> extraProperties, Map<String, Properties> boxCollaborationProperties)
	{
		// Delegates to the next constructor, then records the per-series Box collaboration
		// properties.
		this(request, resources, locale, isShowingAllVersions, additionalProperties, docNameProperty, folderNameProperty, showCheckoutIfReservation, containmentNames, propertyDescriptions, updatedDocIds, extraProperties);
		this.boxCollaborationProperties = boxCollaborationProperties;
	}

	/**
	 * Construct the hit mediator.
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 * @param isShowingAllVersions true when we should be showing all versions
	 * @param docNameProperty the name of the non-folder name
	 * @param folderNameProperty the name of the folder name
	 * @param showCheckoutIfReservation
	 * @param containmentNames
	 * @param propertyDescriptions
	 * @param updatedDocIds
	 * @param extraProperties
	 */
	public P8HitMediator(HttpServletRequest request, MessageResources resources, Locale locale, 
			boolean isShowingAllVersions, Set<String> additionalProperties, String docNameProperty, String folderNameProperty, 
			boolean showCheckoutIfReservation,
			HashMap containmentNames, Map<String, PropertyDescription> propertyDescriptions, HashMap updatedDocIds,
			Map<String, Properties> extraProperties)
	{
		// Delegates to the base constructor, then records the per-series extra properties.
		this(request, resources, locale, isShowingAllVersions, additionalProperties, docNameProperty, folderNameProperty, showCheckoutIfReservation, containmentNames, propertyDescriptions, updatedDocIds);
		this.extraProperties = extraProperties;
	}
	
	/**
	 * Construct the hit mediator.
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 * @param isShowingAllVersions true when we should be showing all versions
	 * @param docNameProperty the name of the non-folder name
	 * @param folderNameProperty the name of the folder name
	 * @param showCheckoutIfReservation
	 * @param containmentNames
	 * @param propertyDescriptions
	 * @param updatedDocIds
	 */
	public P8HitMediator(HttpServletRequest request, MessageResources resources, Locale locale, 
			boolean isShowingAllVersions, Set<String> additionalProperties, String docNameProperty, String folderNameProperty, 
			boolean showCheckoutIfReservation,
			HashMap containmentNames, Map<String, PropertyDescription> propertyDescriptions, HashMap updatedDocIds)
	{
		// Stores the listing options that apply to all results. loadAttributeItems and
		// thumbnailExcluded come from the request through initializeFlag.
		super(request, resources, locale);
		this.showingAllVersions = isShowingAllVersions;
		this.additionalProperties = additionalProperties;
		this.docNameProperty = docNameProperty;
		this.folderNameProperty = folderNameProperty;
		this.showCheckoutIfReservation = showCheckoutIfReservation;
		this.containmentNames = containmentNames;
		this.propertyDescriptions = propertyDescriptions;
		this.updatedDocIds = updatedDocIds;
		this.loadAttributeItems = initializeLoadAttributeItems(request);
		this.thumbnailExcluded = initializeThumbnailExcluded(request);
	}
	
	/**
	 * Used only for nested object-valued property rows. It keeps the name properties, property
	 * descriptions and updated ids, but turns off all-versions handling and additional properties,
	 * and always shows checkout for reservations. loadAttributeItems keeps its field default of
	 * false, and thumbnailExcluded is left at the primitive default of false.
	 */
	private P8HitMediator(HttpServletRequest request, P8HitMediator hitMediator) {
		super(request, hitMediator.messageResources, hitMediator.locale);
		this.showingAllVersions = false;
		this.additionalProperties = null;
		this.docNameProperty = hitMediator.docNameProperty;
		this.folderNameProperty = hitMediator.folderNameProperty;
		this.showCheckoutIfReservation = true;
		this.containmentNames = null;
		this.propertyDescriptions = hitMediator.propertyDescriptions;
		this.updatedDocIds = hitMediator.updatedDocIds;
	}

	static boolean initializeLoadAttributeItems(HttpServletRequest request) {
		// Defaults to false when neither a request parameter nor an attribute named
		// loadAttributeItems is present.
		return initializeFlag(request, "loadAttributeItems", false);
	}

	static boolean initializeThumbnailExcluded(HttpServletRequest request) {
		// Defaults to false when neither a request parameter nor an attribute named
		// thumbnailExcluded is present.
		return initializeFlag(request, "thumbnailExcluded", false);
	}

	/**
	 * The request parameter wins over a request attribute of the same name. A String is parsed
	 * with Boolean.valueOf, so "TRUE" gives true and "yes" or "1" give false. A Boolean attribute
	 * is used as is, and any other type keeps defaultValue.
	 */
	private static boolean initializeFlag(
			HttpServletRequest request, String flag, boolean defaultValue) {
		boolean flagValue = defaultValue;
		Object flagParam = request.getParameter(flag);
		if (flagParam == null) {
			flagParam = request.getAttribute(flag);
		}
		if(flagParam != null) {
			if(flagParam instanceof String) {
				flagValue = Boolean.valueOf((String)flagParam);
			}
			else if(flagParam instanceof Boolean) {
				flagValue = ((Boolean)flagParam).booleanValue();
			}					
		}
		return flagValue;
	}
	
	/**
	 * Privilege flags behind the can* methods. setHit resets them all to false and recomputes them
	 * for each result.
	 */
	private boolean privAddItem = false;
	private boolean privCheckInDoc = false;
	private boolean privCheckInOutDoc = false;
	private boolean privEditDoc = false;
	private boolean privCheckOutDoc = false;
	private boolean privCanCancelCheckout = false;
	private boolean privMoveToFolder = false;
	private boolean privAddToFolder = false;
	private boolean privNone = false;
	private boolean privAddDoc = false;
	private boolean privViewDoc = false;
	private boolean privViewAnno = false;
	private boolean privEditAnno = false;
	private boolean privEditProp = false;
	private boolean privChangeClass = false;
	private boolean privRemoveFromFolder = false;
	private boolean privAddLink = false;
	private boolean privModifyPermissions = false;
	private boolean privMajorVersion = false;
	private boolean privMinorVersion = false;
	private boolean privDelete = false;
	private boolean privViewNotes;
	private boolean privAddNotes;
	private boolean privPrintNotes;
	private boolean privDelegate;
	
	/**
	 * Access mask of the current result: the object's allowed mask, the fixed row default for
	 * query rows, or the attachment's own mask.
	 */
	private int accessAllowed = 0;
	/**
	 * True when the mask came from the fixed default for a query row rather than from the server.
	 */
	private boolean accessMaskNotRetrieved;
	/**
	 * Display name found by buildAttributes, returned by getItemName. It is null until
	 * buildAttributes runs.
	 */
	private String hitName;
	private boolean rootFolder;
	/**
	 * Content size as text, stored by buildAttributes from the ContentSize property and parsed as
	 * a double where it is read.
	 */
	private String contentSize;
	
	/**
	 * Classifies the result and derives its identifiers, name property, reservation state and
	 * privileges. It must run before buildAttributes and toJSONObject. It reads objectStore and
	 * connection, so setConnection has to be called first.
	 */
	public void setHit(Object hit) {
		
		this.hit = hit;

		// Every per-result field is cleared first because the same mediator is reused for many
		// results. Without this, flags such as isCheckedOut or privDelete from the previous result
		// would leak into this one.
		cd = null;
		compoundDocumentType = null;
		isDocument = false;
		isFolder = false;
		isCustomObject = false;
		isSearch = false;
		isEntryTemplate = false;
		properties = null;
		itemId = null;
		objectStoreId = null;
		objectStore = null;
		nameProp = null;
		mimeType = "";
		isCheckedOut = false;
		isCurrentVersion = true;
		showCheckoutForReservation = false;
		checkedOutBy = null;
		reservation = null;
		versionStatus = null;
		reservationType = null;
		isDeclaredAsRecord = false;
		isExternalDocument = false;
		syncEnabled = false;
		isFavorite = false;
		versionSeriesId = null;
		
		privAddItem = false;
		privCheckInDoc = false;
		privCheckInOutDoc = false;
		privEditDoc = false;
		privCheckOutDoc = false;
		privCanCancelCheckout = false;
		privMoveToFolder = false;
		privAddToFolder = false;
		privNone = false;
		privAddDoc = false;
		privViewDoc = false;
		privViewAnno = false;
		privEditAnno = false;
		privEditProp = false;
		privChangeClass = false;
		privRemoveFromFolder = false;
		privAddLink = false;
		privModifyPermissions = false;
		privMajorVersion = false;
		privMinorVersion = false;
		privDelete = false;
		privViewNotes = false;
		privAddNotes = false;
		privPrintNotes = false;
		privDelegate = false;
				
		// A query row has no get_ClassDescription, so its class comes from the ClassDescription
		// property, which may be absent and leave cd null.
		if (hit instanceof IndependentObject) {
			cd = ((IndependentObject)hit).get_ClassDescription();
		}
		else if (hit instanceof RepositoryRow) {
			Properties props = ((RepositoryRow) hit).getProperties();
			cd = (ClassDescription) props.getEngineObjectValue("ClassDescription");
		}
		
		isDocument = hit instanceof Document;
		isFolder = hit instanceof Folder;
		isCustomObject = hit instanceof CustomObject;
		
		// Class checks extend the instanceof results: a subclass of the document class counts as a
		// document even when the result is a query row. The document check is skipped for folders
		// and the folder check for documents, so these lookups cannot mark a result as both.
		if (cd != null) 
		{	
			if (!isFolder) 
			{
				isDocument = isDocument || P8Util.isDocumentClass(cd);
			}
		
			if(!isDocument) 
			{
				isFolder = isFolder || P8Util.isFolderClass(cd);
			}
			
			// Search and entry-template checks are exclusive: the entry-template check runs only
			// for non-search classes.
			isSearch = P8Util.isSearchClass(cd.get_SymbolicName());
			if (!isSearch) 
			{
				isEntryTemplate = P8Util.isEntryTemplateClass(cd.get_SymbolicName());
			}
		}

		if (hit instanceof IndependentObject)
		{
			properties = ((IndependentObject)hit).getProperties();
		}
		else if (hit instanceof RepositoryRow)
		{
			properties = ((RepositoryRow)hit).getProperties();
		}
		
		if (hit instanceof ContentElement)
		{
			// a content element of a document (retrieveContentElements): its content type
			mimeType = ((ContentElement) hit).get_ContentType();
		}
		else if (hit instanceof Attachment) 
		{
			// For attachments, objectStoreId holds the store name taken from the attachment and
			// objectStore stays null. Later object-store lookups therefore yield nothing, and the
			// store mask stays 0.
			Attachment a = (Attachment)hit;
			itemId = a.getObjectReferenceId();
			objectStoreId = a.getObjectStoreName();
		}
		else if (hit instanceof IndependentObject) 
		{
			// Persisted objects take their id, item id and store id from their own object
			// reference. The ObjectStore is resolved through the connection.
			ObjectReference objRef = ((IndependentObject)hit).getObjectReference();
			objectId = objRef.getObjectIdentity();
			itemId = P8Util.getDocId(objRef);
			objectStoreId = objRef.getObjectStoreIdentity();
			objectStore = P8Util.getObjectStore(connection, objectStoreId);
		}
		else if (hit instanceof RepositoryRow) 
		{
			// Query rows must carry Id. Without a class description, the type is guessed: a row
			// with the folder name property is a Folder, otherwise a Document refined by MimeType.
			// For example, MimeType "application/x-icn-folderentrytemplate" gives classSymName
			// "EntryTemplate" with isDocument and isEntryTemplate true.
			objectId = ((RepositoryRow) hit).getProperties().getIdValue("Id").toString();
			String classSymName;
			if (cd != null)
			{
				classSymName = cd.get_SymbolicName();
				objectStoreId = cd.getObjectReference().getObjectStoreIdentity();
			} 
			else 
			{
				Logger.logDebug(this, "setHit", request, "class description not available for " + objectId);
				if (((RepositoryRow) hit).getProperties().isPropertyPresent(folderNameProperty)) 
				{
					classSymName = "Folder";
					isFolder = true;
				}
				else
				{
					classSymName = "Document";
					isDocument = true;
					String mimeType = ((RepositoryRow)hit).getProperties().getStringValue("MimeType");
					if(mimeType != null) {
						if (mimeType.equals("application/x-filenet-searchtemplate")) {
							classSymName = "StoredSearch";
							isSearch = true;						
						}
						else if (mimeType.equals("application/x-filenet-entrytemplate") || 
								mimeType.equals("application/x-filenet-documententrytemplate") ||
								mimeType.equals("application/x-filenet-folderentrytemplate") ||
								mimeType.equals("application/x-filenet-customobjectentrytemplate") ||
								mimeType.equals("application/x-filenet-declarerecordentrytemplate") ||
								mimeType.equals("application/x-icn-documententrytemplate") ||
								mimeType.equals("application/x-icn-folderentrytemplate") ||
								mimeType.equals("application/x-icn-declarerecordentrytemplate")) {
							classSymName = "EntryTemplate";
							isEntryTemplate = true;						
						}
					}
				}
				// In this branch objectStoreId is still null from the reset above, so the
				// connection's own object store id is used.
				if (objectStoreId == null) 
				{
					objectStoreId = connection.getObjectStoreId(false);
				}
			}
			itemId = P8Util.getDocId(classSymName, objectStoreId, objectId);
			objectStore = P8Util.getObjectStore(connection, objectStoreId);
		}
		
		// Searches and entry templates are always named by DocumentTitle, whatever docNameProperty
		// says. Custom objects match no branch and keep nameProp null.
		if (isSearch || isEntryTemplate) 
		{
			nameProp = "DocumentTitle";
		}
		else if (isDocument) 
		{
			nameProp = docNameProperty;
		}
		else if (isFolder) 
		{
			nameProp = folderNameProperty;
		}
		
		isCheckedOut = false;
		isCurrentVersion = true;
		showCheckoutForReservation = false;
		reservation = null;
		versionStatus = null;
		reservationType = null;
		isExternalDocument = false;
		// These properties may be fetched from the server for persisted objects. For query rows
		// they must already be among the selected columns.
		if (isDocument) 
		{
			Boolean currentVersion = (Boolean)getPropertyValue(hit, "IsCurrentVersion");
			if (!currentVersion) 
			{
				isCurrentVersion = false;
			}
			Boolean reserved = (Boolean)getPropertyValue(hit, "IsReserved");
			versionStatus = (Integer)getPropertyValue(hit, "VersionStatus");
			versionSeriesId = getVersionSeriesId(hit);
			
			// version status 3 is the reservation
			if (reserved || versionStatus.intValue() == 3) 
			{
				// For example, IsReserved false with VersionStatus 3 still marks the document
				// checked out.
				isCheckedOut = true;
			} 
			
			// Reservation is also read for documents that are not checked out when
			// showCheckoutIfReservation is set. checkedOutBy becomes the reservation's creator,
			// which the privilege checks below compare with connection.getUserId().
			if (isCheckedOut || showCheckoutIfReservation) 
			{
				reservation = (Document)getPropertyValue(hit, "Reservation");
				if (reservation != null) 
				{
					reservationType = reservation.get_ReservationType();
					checkedOutBy = reservation.get_Creator();
					if (showCheckoutIfReservation) 
					{
						showCheckoutForReservation = true;
					}
				}
			}		
			if (cd != null && cd.get_SymbolicName().equalsIgnoreCase("IcnExternalDocument")) {
				isExternalDocument = true;
			}
			// equals(1) autoboxes to an Integer, so a CompoundDocumentState of Integer 1 marks a
			// standard compound document. Entry templates are never given a compound type.
			if (!isEntryTemplate) {
				Object compoundDocumentState = getPropertyValue(hit, "CompoundDocumentState");
				if(compoundDocumentState != null && compoundDocumentState.equals(1)) {
					compoundDocumentType = "p8Standard";
				}
			}
		}
		
		// For a null objectStore, as with attachments and content elements, getPropertyValue
		// returns null, so every store-level bit test below sees 0.
		int objectStoreAccessAllowed = 0;
		Object osAccessAllowed = getPropertyValue(objectStore, "AccessMask");
		if (osAccessAllowed != null) {
			objectStoreAccessAllowed = ((Integer)osAccessAllowed).intValue();			
		}
		
		// Adding items depends only on store bit 0x200000. Attachments clear it again further
		// down.
		privAddItem = (objectStoreAccessAllowed & 0x200000) > 0;
		
		if (isFolder) 
		{
			this.mimeType = "folder";
		} 
		else if (hit instanceof Attachment)
		{		
			Attachment a = (Attachment)hit; 	
			if (a.getType().equals("folder")) 
			{
				this.mimeType = "folder";
			} 
			else 
			{
				this.mimeType = "application/binary";
			}
		}
		else if (contentSize != null && contentSize.length() > 0) 
		{
			double size = Double.valueOf(contentSize).doubleValue();
			if (size < 0 || this.mimeType.length() != 0) 
			{
				// do nothing here because mimeType is already set
			} 
			else 
			{
				// size not negative and mimeType wasn't set
				this.mimeType = "application/binary";
			}
		}
	
		accessAllowed = 0;
		isDeclaredAsRecord = false;
		
		if (isDocument) 
		{
			// Persisted documents use their allowed-access mask. Query rows get the fixed default
			// from getPropertyValue and are flagged with accessMaskNotRetrieved.
			accessAllowed = ((Integer)getPropertyValue(hit, "AccessMask")).intValue();
			accessMaskNotRetrieved = hit instanceof RepositoryRow;
			
			Boolean isVersioningEnabled = (Boolean)getPropertyValue(hit, "IsVersioningEnabled");
			// Checkout-related privileges need versioning plus bit 4 or 0x40, the same bits that
			// feed privMajorVersion and privMinorVersion. An item that is not checked out may be
			// checked out. A reserved one may be checked in or edited only if the reservation is
			// not exclusive or the current user created it. For example, an exclusive reservation
			// by another user grants neither.
			if (isVersioningEnabled && ((accessAllowed & 4) > 0 || (accessAllowed & 0x40) > 0)) 
			{
				if (!isCheckedOut && !showCheckoutForReservation) 
				{
					privCheckOutDoc = true;
				} 
				else if (reservation != null && (reservationType != ReservationType.EXCLUSIVE || (checkedOutBy != null && checkedOutBy.equals(connection.getUserId())))) 
				{
					privCheckInDoc = true;
					privCheckInOutDoc = true;
					privEditDoc = true;
				}
			}
	
			// Cancel rules: the owner of an exclusive reservation may always cancel. Anyone else
			// needs reservation bits 0x80000 and 0x10000 plus store bit 0x800000. For a
			// non-exclusive reservation, any of bits 4, 0x40 or 0x10000 on the reservation
			// together with store bit 0x800000 suffices. For example, reservation mask 0x10004
			// with store mask 0x800000 allows cancel.
			if ((isCheckedOut || showCheckoutForReservation) && reservation != null) {
				int reservationAccessAllowed = ((Integer)getPropertyValue(reservation, "AccessMask")).intValue();
				if (reservationType == ReservationType.EXCLUSIVE) 
				{
					if (checkedOutBy != null && checkedOutBy.equals(connection.getUserId())) 
					{
						privCanCancelCheckout = true;
					}
					else if ((reservationAccessAllowed & 0x80000) > 0 && (reservationAccessAllowed & 0x10000) > 0 && (objectStoreAccessAllowed & 0x800000) > 0) 
					{
						privCanCancelCheckout = true;
					} 
				} 
				else 
				{
					if (((reservationAccessAllowed & 4) > 0 || (reservationAccessAllowed & 0x40) > 0 || (reservationAccessAllowed & 0x10000) > 0)
								 && (objectStoreAccessAllowed & 0x800000) > 0) 
					{
						privCanCancelCheckout = true;
					} 
				}
			} 
			// Documents get the filing privileges without a mask check; the all-versions
			// adjustment below may remove them again.
			privAddToFolder = true;
			privMoveToFolder = true;
			privRemoveFromFolder = true;
			// A document counts as declared only when RecordInformation is loaded and holds a
			// non-null object reference.
			if (properties != null && properties.isPropertyPresent("RecordInformation")) {
				Property recordInformationProperty = properties.get("RecordInformation");
				PropertyEngineObject engineProperty = (PropertyEngineObject) recordInformationProperty;
				if(engineProperty != null) { 
					ObjectReference reference = engineProperty.getObjectReference();
					if (reference != null) {
						isDeclaredAsRecord = true;
					}
				}
			}
			
		} 
		else if (isFolder) 
		{
			accessAllowed = ((Integer)getPropertyValue(hit, "AccessMask")).intValue();
			accessMaskNotRetrieved = hit instanceof RepositoryRow;
			// For folders, bit 2 grants move. Editing also needs store bit 0x400000. An unlocked
			// folder gets checkout; a query row always counts as unlocked.
			if ((accessAllowed & 2) > 0) 
			{
				privMoveToFolder = true;
				if ((objectStoreAccessAllowed & 0x400000) > 0) 
				{
					privEditDoc = true;
				}
				boolean locked = (hit instanceof Folder && ((Folder)hit).isLocked());
				if (locked && checkedOutBy!= null && checkedOutBy.equals(connection.getUserId())) 
				{
					privCheckInDoc = true;
					privCheckInOutDoc = true;
				} 
				else if (!locked) 
				{
					privCheckOutDoc = true;
				}
			}
			// Filing into and out of a folder follows bits 0x10 and 0x20 of the folder mask. For
			// example, mask 0x32 grants move, add and remove.
			privAddToFolder =  (accessAllowed & 0x10) > 0;
			privRemoveFromFolder =  (accessAllowed & 0x20) > 0;
		} 
		else if (hit instanceof Attachment) 
		{	
			// Attachments use their own mask, are marked privNone, and lose the add privileges.
			Attachment a = (Attachment)hit;
			accessAllowed =  a.getAccessAllowed();
			privNone = true;	
			privAddDoc = false;
			privAddItem = false;
		}
		
		// Bit tests shared by all result kinds. For example, mask 0x82 gives view and edit
		// properties, and change class too unless the result is a search.
		privViewDoc =  (accessAllowed & 0x80) > 0;
		privViewAnno = (accessAllowed & 0x8000000) > 0;
		privEditAnno = (accessAllowed & 0x2000000) > 0;			
		privEditProp = (accessAllowed & 2) > 0;
		privChangeClass = isSearch ? false : privEditProp;
		privAddLink = (accessAllowed & 0x200) > 0;
		privModifyPermissions = (accessAllowed & 0x40000) > 0;
		privMajorVersion = (accessAllowed & 4) > 0;			
		privMinorVersion  = (accessAllowed  & 0x40) > 0;	
			
		// A reservation (status 3) may be deleted exactly when its checkout may be cancelled.
		// Otherwise delete needs bit 0x10000 on the item and store bit 0x800000.
		if (versionStatus != null && versionStatus.intValue() == 3) {
			privDelete = privCanCancelCheckout;
		} else if ((accessAllowed & 0x10000) > 0 && (objectStoreAccessAllowed & 0x800000) > 0) 
		{
			privDelete = true;
		}
		
		// fix permissions
		if (isDocument && showingAllVersions && !isCurrentVersion) 
		{
			// When all versions are listed, non-current versions cannot be filed, moved or
			// unfiled.
			privAddToFolder = false;
			privMoveToFolder = false;
			privRemoveFromFolder = false;
		}
		
		// A fetched Document asks the collaboration proxy whether it may be delegated. A document
		// known only as a query row falls back to the store's share support.
		if (isDocument) {
			if (hit instanceof Document) {
				privDelegate = P8SocialCollaborationProxy.isDocumentDelegateAllowed(connection, (Document)hit);
			} else {
				privDelegate = connection.isDocumentShareSupported(objectStore);
			}
		}
	}
	
	protected Object getHit() {
		return hit;
	}

	protected int getAccessMask() {
		return accessAllowed;
	}	
	
	/**
	 * True for query rows, where the mask is the fixed default rather than a server value.
	 */
	protected boolean getAccessMaskNotRetrieved() {
		return accessMaskNotRetrieved;
	}

	/**
	 * @param	loadAttributeItems the loadAttributeItems value
	 */	
	public void setLoadAttributeItems(boolean loadAttributeItems)
	{
		// Overrides the value read from the request in the public constructor. Nested mediators
		// set it to false so that expansion stops after one level.
		this.loadAttributeItems = loadAttributeItems;
	}	
	
	/**
	 * Whether to disable thumbnail.
	 *
	 * @return the thumbnailExcluded
	 */
	boolean isThumbnailExcluded() {
		return thumbnailExcluded;
	}

	/**
	 * Set the thumbnailExcluded value.
	 *
	 * @param	thumbnailExcluded the thumbnailExcluded to set
	 */
	void setThumbnailExcluded(boolean thumbnailExcluded) {
		this.thumbnailExcluded = thumbnailExcluded;
	}	
	
	@Override
	public String getItemId() throws Exception {
		return itemId;
	}
	
	@Override
	public String getItemName() throws Exception {
		// Null until buildAttributes has run for the current result.
		return hitName;
	}
	
	/**
	 * Builds a map from property name to a positional JSONArray: value, data type, formatting
	 * hint, display value, read-only TRUE, nested result set, then an extra-info object. Once a
	 * later slot is filled, the earlier empty slots are padded with null. Along the way it records
	 * hitName, mimeType and contentSize for toJSONObject and the can* checks. Attachments and
	 * content elements instead get only their name under three keys.
	 */
	@Override
	public JSONObject buildAttributes() throws Exception {

		String methodName = "buildAttributes";
		Logger.logEntry(this, methodName, request);
		
		// Cleared on each call, so values from a previous result cannot survive when this one
		// lacks a name or size.
		hitName = null;
		rootFolder = false;
		contentSize = null;
	
		JSONObject jsonAttributes = new JSONObject();

		Properties properties = null;
		
		if (hit instanceof IndependentObject)
		{
			properties = ((IndependentObject)hit).getProperties();
		}
		else if (hit instanceof RepositoryRow)
		{
			properties = ((RepositoryRow)hit).getProperties();
		}

		if (properties != null)
		{
			Logger.logDebug(this, methodName, request, "properties count: " + properties.size());
			try
			{
				Property[] propertiesArray = properties.toArray();
				
				// Loads the choice lists for the descriptions of all returned properties in one
				// call, before the per-property loop looks up display names.
				if (cd != null) {
					// this load choice list info
					List<PropertyDescription> pds = 
							new ArrayList<PropertyDescription>(properties.size());
					for (Property property : propertiesArray) {
						PropertyDescription pd = P8Util.getPropertyDescription(cd, property);
						if (pd != null) {
							pds.add(pd);
						}
					}
					P8ChoiceListUtil.loadChoiceLists(request, pds, objectStore);
				}
				
				// Extra properties for the version series are appended after the result's own
				// properties. A later property with the same symbolic name replaces the earlier
				// entry in jsonAttributes.
				if (isDocument && extraProperties != null) 
				{
					String vsId = getVersionSeriesId(hit);
					Properties extraProps = extraProperties.get(vsId);
					if (extraProps != null) 
					{
						List<Property> allProps = new ArrayList<Property>();
						allProps.addAll(Arrays.asList(propertiesArray));
						allProps.addAll(Arrays.asList(extraProps.toArray()));
						propertiesArray = new Property[allProps.size()];
						propertiesArray = allProps.toArray(propertiesArray);
					}
				}

				// Set only when an auto-run search rewrites mimeType, so that a MimeType property
				// met later in the loop does not overwrite it.
				boolean mimeTypeSet = false;
				for(Property property : propertiesArray)
				{
					String symbolicName = property.getPropertyName();

					// For example, with requiredProperties {"{NAME}"} and nameProp
					// "DocumentTitle", DocumentTitle counts as required, even though its own name
					// is not in the set.
					boolean isRequiredProperty = 
							requiredProperties != null &&
							(requiredProperties.contains(symbolicName) || 
							(symbolicName.equals(nameProp) && requiredProperties.contains("{NAME}")));
					
					boolean isAdditionalProperty =
							ADDITIONAL_PROPERTIES.contains(symbolicName) ||
							additionalProperties != null && additionalProperties.contains(symbolicName);
					
					// only required, name and additional properties are added to the attributes
					if (requiredProperties == null || isRequiredProperty || symbolicName.equals(nameProp) || isAdditionalProperty) {
					
						// The description map passed in wins over the class description. If the
						// map is supplied but lacks the name, the result is null, and the property
						// goes to the social-summary branch.
						PropertyDescription pd = getPropertyDescription(cd, symbolicName);
						// These entry-template target properties are treated as additional so they
						// are emitted even when hidden.
						if (isEntryTemplate && 
								(symbolicName.equals("TargetObjectType") ||
								 symbolicName.equals("TargetObjectClassId") || 
								 symbolicName.equals("TargetObjectStoreName"))) {
							isAdditionalProperty = true;
						}
						// Hidden properties are emitted only when required or additional.
						// Properties without a description or hidden ones fall through to the
						// social-summary branch.
						if (pd != null && (!pd.get_IsHidden() || isRequiredProperty || isAdditionalProperty))
						{				

							JSONArray jsonAttributeInfo = new JSONArray();
							
							User userInfo = null;
							Object value = P8Util.getValue(property, loadAttributeItems);
							Object displayValue = null;
							
							// Lists of strings and integers also get choice-list display labels as
							// a parallel array. Double and Boolean lists are sent without display
							// values.
							if(value instanceof String[]) {
								JSONArray jsonArray = new JSONArray();
								String[] array = (String[])value;
								jsonArray.addAll(Arrays.asList(array));
								jsonAttributeInfo.add(jsonArray);
								String[] displayValues = (String[])getChoiceListDisplayValue(value, property, objectStore, cd);
								if ( null!= displayValues ) {
									JSONArray jsonDisplayArray = new JSONArray();
									jsonDisplayArray.addAll(Arrays.asList(displayValues));
									displayValue = jsonDisplayArray;
								}
							}
							else if(value instanceof Integer[]) {
								JSONArray jsonArray = new JSONArray();
								Integer[] array = (Integer[])value;
								jsonArray.addAll(Arrays.asList(array));
								jsonAttributeInfo.add(jsonArray);
								String[] displayValues = (String[])getChoiceListDisplayValue(value, property, objectStore, cd);
								if ( null!= displayValues ) {
									JSONArray jsonDisplayArray = new JSONArray();
									jsonDisplayArray.addAll(Arrays.asList(displayValues));
									displayValue = jsonDisplayArray;
								}
							}
							else if(value instanceof Double[]) {
								JSONArray jsonArray = new JSONArray();
								Double[] array = (Double[])value;
								jsonArray.addAll(Arrays.asList(array));
								jsonAttributeInfo.add(jsonArray);
							}
							else if(value instanceof Boolean[]) {
								JSONArray jsonArray = new JSONArray();
								Boolean[] array = (Boolean[])value;
								jsonArray.addAll(Arrays.asList(array));
								jsonAttributeInfo.add(jsonArray);
							}
							else if (value instanceof IndependentlyPersistableObject) {
								// Containable objects are sent by Id with their name as the
								// display value. Other persistable objects add no value slot here.
								if (value instanceof Containable) {
									Containable containableValue = (Containable)value;
									jsonAttributeInfo.add(containableValue.get_Id().toString());
									displayValue = containableValue.get_Name();
								}
							} 
							else 
							{                    			
								// These four properties are sent as an empty string instead of
								// null when unset.
								if ((symbolicName.equals("EntryTemplateDescription") || 
										symbolicName.equals("IcnClassName") || 
										symbolicName.equals("IcnWorkflowName") ||
										symbolicName.equals("TargetObjectType")) && value == null ) {
									jsonAttributeInfo.add("");
								} else {
									jsonAttributeInfo.add(value);
								}
								if(symbolicName.equals("VersionStatus"))
								{
									// The label is looked up at index status minus one, so status
									// 1 maps to the first entry, "versionstatus1".
									int versionStatus = ((Integer)getPropertyValue(hit, "VersionStatus")).intValue();			
									List<String> versionStatusLookup = getVersionStatusLookups(request, objectStore, getMessageResources());
									if (versionStatusLookup != null) {
										displayValue = versionStatusLookup.get(versionStatus - 1);
									}
									else {                    				
										Logger.logDebug(this, methodName, request, "Failed to get version status lookup array, using versionStatus as display value");
										displayValue = versionStatus;
									}
								}
								else if ((symbolicName.equals("Creator") || symbolicName.equals("LastModifier")) && 
										value != null && !value.toString().isEmpty()) {
									userInfo = connection.retrieveUserInfo(value.toString());
									if (userInfo != null) {
										displayValue = userInfo.getDisplayName() != null ? userInfo.getDisplayName() : value.toString();
									} else {
										displayValue = value.toString();
									}
								}
								else if (symbolicName.equals("TargetObjectClassId")) {
									try {
										String targetObjectStoreName = properties.getStringValue("TargetObjectStoreName");
										if (targetObjectStoreName != null) {
											ClassDescription targetClassDesc = null;
											if (objectStore.get_Id().toString().equals(targetObjectStoreName) || 
													objectStore.get_SymbolicName().toString().equalsIgnoreCase(targetObjectStoreName) || 
													objectStore.get_Name().toString().equalsIgnoreCase(targetObjectStoreName)) {							
												targetClassDesc = P8Util.getCachedCD(objectStore, (String)value);
											}
											else {
												// the target object store is another object store,
												// resolve it and get the class description there
												ObjectStore templateObjectStore = P8Util.getObjectStore(connection, targetObjectStoreName);
												if (templateObjectStore != null) {
													targetClassDesc = P8Util.getCachedCD(templateObjectStore, (String)value);
												}
											}
											if (targetClassDesc != null) {
												displayValue = targetClassDesc.get_DisplayName();
											}
										}
									} catch (Exception e) {}
								} else {
									// Remaining scalars get a choice-list label when their
									// property has a choice list, otherwise null.
									displayValue = (String) getChoiceListDisplayValue(value, property, objectStore, cd);
								}                    			
							}
							String dataType = P8Util.getDataType(pd);
					
							jsonAttributeInfo.add(dataType);
							boolean formattingInfoAdded = false;
							
							// Formatting hints occupy slot 2 and are only set for PathName and
							// ContentSize.
							if(symbolicName.equals("PathName"))
		                    {
		                    	jsonAttributeInfo.add("path");
		                    	formattingInfoAdded = true;
		                    }
		                    else if(symbolicName.equals("ContentSize")) 
		                    {
		                    	jsonAttributeInfo.add("fileSize");             
		                    	formattingInfoAdded = true;
		                    }
							
							boolean displayValueAdded = false;
							if ( displayValue != null) 
							{
	                            if ( !formattingInfoAdded ){
	                            	jsonAttributeInfo.add(null);
	                    			formattingInfoAdded = true;
	                            }
	                            jsonAttributeInfo.add(displayValue);
								displayValueAdded = true;
							}
			
							boolean settableAdded = false;
							// Read-only properties put Boolean.TRUE in slot 4. Settable ones leave
							// it null.
							if (!property.isSettable()) 
							{
	                            if ( !formattingInfoAdded ){
	                            	jsonAttributeInfo.add(null);
	                    			formattingInfoAdded = true;
	                            }
	                            if ( !displayValueAdded ){
	                            	jsonAttributeInfo.add(null);
	                    			displayValueAdded = true;
	                            }
	                            jsonAttributeInfo.add(Boolean.TRUE);
								settableAdded = true;
							}
							
							boolean ovpAttributesAdded = false;
							
							// Object values are expanded only when loadAttributeItems is set. A
							// child mediator renders the object as a one-row result set in slot 5.
							if (value instanceof IndependentlyPersistableObject && loadAttributeItems) {
	                            if ( !formattingInfoAdded ){
	                            	jsonAttributeInfo.add(null);
	                    			formattingInfoAdded = true;
	                            }
	                            if ( !displayValueAdded ){
	                            	jsonAttributeInfo.add(null);
	                    			displayValueAdded = true;
	                            }
	                            if ( !settableAdded ){
	                            	jsonAttributeInfo.add(null);
	                    			settableAdded = true;
	                            }
	                            
	                            // generate hit mediator for the object value
	                            P8HitMediator hitMediator = new P8HitMediator(request, this);
								hitMediator.setConnection(connection);
								hitMediator.setLoadAttributeItems(false);
								hitMediator.setHit((IndependentlyPersistableObject)value);                    			
								JSONObject ovpResultSet = new JSONObject();
	              				JSONArray ovpRows = new JSONArray();
	              				ovpRows.add(hitMediator.toJSONObject());
	              				ovpResultSet.put("rows", ovpRows);
	              				jsonAttributeInfo.add(ovpResultSet);
								ovpAttributesAdded = true;
							} 
							// extraInfo is added to the array before being filled; the later puts
							// still show because the same object is referenced.
							JSONObject extraInfo = new JSONObject();
	                        if ( !formattingInfoAdded ){
	                        	jsonAttributeInfo.add(null);
	                			formattingInfoAdded = true;
	                        }
	                        if ( !displayValueAdded ){
	                        	jsonAttributeInfo.add(null);
	                			displayValueAdded = true;
	                        }
	                        if ( !settableAdded ){
	                        	jsonAttributeInfo.add(null);
	                			settableAdded = true;
	                        }
	                        if ( !ovpAttributesAdded ){
	                        	jsonAttributeInfo.add(null);
	                			ovpAttributesAdded = true;
	                        }
	                        jsonAttributeInfo.add(extraInfo);
							
							if (userInfo != null) {
								extraInfo.put("userInfo", userInfo.toJSON());
							}

							extraInfo.put("isSystem", pd.get_IsSystemOwned());
					
							String dispValue = value != null ? value.toString() : "";
	                        
							Logger.logDebug(this, methodName, request, "row.put(" + symbolicName + ',' + value + ")");
							// The name property is stored under "{NAME}" when names are requested,
							// and under its own symbolic name only when that name is requested
							// too. It also sets hitName.
							if (nameProp != null && symbolicName.equals(nameProp))
							{
								hitName = dispValue;

								if(requiredProperties == null || requiredProperties.contains("{NAME}")) {
									String nameDisplayName = messageResources.getMessage(getLocale(), "name");
									Logger.logDebug(this, methodName, request, 
	                                    "found name prop, row.put of " + nameDisplayName + ',' + dispValue);
									jsonAttributes.put("{NAME}", jsonAttributeInfo);
								}

								// use same case as what symbolic name came back as
								if(requiredProperties == null || requiredProperties.contains(symbolicName)) {
									jsonAttributes.put(symbolicName, jsonAttributeInfo);
								}
							}
							else {							
								jsonAttributes.put(symbolicName, jsonAttributeInfo);
							}
							putColumnSize(symbolicName, dispValue.length());

							// Timestamps get the request's time-zone offsets appended to their
							// attribute array.
							if (dataType.equals("xs:timestamp")) {							
								DateUtil.populateTimeZoneOffsetsToHitAttributeJson(jsonAttributeInfo, request);
								Logger.logDebug(this, methodName, request, "populated time zone offsets");
							}
						} else {
							// Social summary properties are emitted even without a visible
							// description. ClbTags becomes a tag array typed xs:string. Other
							// social summary properties become integer counts marked
							// "socialCount", using 0 when the read fails.
							if (P8SocialCollaborationProxy.isSocialSummaryProperty(symbolicName)) 
							{
								JSONArray jsonAttributeInfo = new JSONArray();
								
								if (symbolicName.equals("ClbTags")) {
								
									JSONArray jsonArray = new JSONArray();
									jsonArray.addAll(P8SocialCollaborationProxy.getTagValues(property));
									jsonAttributeInfo.add(jsonArray);
									jsonAttributeInfo.add("xs:string");
			
								} else {
								
	                            	int value = 0;
									try {
										// this may throw an exception if the operation fails,
	                                	// in which case the value stays 0
										value = property.getInteger32Value();
									} catch (Exception e) {
									}
					
									jsonAttributeInfo.add(Integer.valueOf(value));
									jsonAttributeInfo.add("xs:integer");
									jsonAttributeInfo.add("socialCount");
								}
							
								jsonAttributes.put(symbolicName, jsonAttributeInfo);
							}
						}
					}

					// This bookkeeping runs for every property, whether or not it passed the
					// filter above.
					if (symbolicName.equals("MimeType"))
					{
						if (!mimeTypeSet) 
						{
							Logger.logDebug(this, methodName, request, "found MIME_TYPE for property: "  + symbolicName);
							Object value = P8Util.getValue(property);
							// set mimeType
					   		String dispValue = value != null ? value.toString() : "";

							if (dispValue != null)
							{
							    this.mimeType = dispValue;
							    Logger.logDebug(this, methodName, request, "mimeType=" + mimeType);							    
							}
						}
					}
					else if(symbolicName.equals("ContentSize"))
					{
						Object value = P8Util.getValue(property);
						// set contentSize
						String dispValue = value != null ? value.toString() : "";
						// A null ContentSize is stored as an empty string, which toJSONObject and
						// setHit skip.
						contentSize = dispValue;
					}
					else if(symbolicName.equals("CmThumbnails") && !thumbnailExcluded)
					{
						boolean isThumbnailSupportedMimeType = true;
						if (checkForSupportedThumbnailMimeType) {
							// This overwrites the mimeType field from the MimeType property. An
							// empty type disables the thumbnail.
							Property mimeTypeProperty = properties.get("MimeType");
							Object value = P8Util.getValue(mimeTypeProperty);
							String dispValue = value != null ? value.toString() : "";
							if (dispValue != null) 
							{
								mimeType = dispValue;
							}
							if(mimeType != null && !mimeType.equals(""))
							{
								isThumbnailSupportedMimeType = !UNSUPPORTED_THUMBNAIL_MIMETYPES.contains(mimeType);
							}
							else
							{
								isThumbnailSupportedMimeType = false;
							}
						}
						if(isThumbnailSupportedMimeType) {						
							IndependentObjectSet objectSet = ((PropertyIndependentObjectSet)property).getIndependentObjectSetValue();
							if (objectSet!= null && !objectSet.isEmpty()) {
								Iterator iter = objectSet.iterator();
								while(iter.hasNext()) {
								     CmThumbnail thumbnailObj = (CmThumbnail)iter.next();
									 byte[] thumbnail = thumbnailObj.get_Image();
									 if (thumbnail != null && thumbnail.length > 0) {
										 JSONArray jsonAttributeInfo = new JSONArray();
										 JSONObject thumbnailJson = new JSONObject();
										 thumbnailJson.put("mimeType", thumbnailObj.get_MimeType());
										 thumbnailJson.put("image", "data:" + thumbnailObj.get_MimeType() + ";base64," + Base64.encodeBase64String(thumbnail));
										 jsonAttributeInfo.add(thumbnailJson);
										 jsonAttributes.put("thumbnail", jsonAttributeInfo);
									 }
							     }
							}
						}
					}
					// check if the search is automatically run
					else if (isSearch && symbolicName.equals("IcnAutoRun")) {
						Object value = P8Util.getValue(property);
						if (value != null && ((Boolean)value).booleanValue()) {
							// modify the mime type to indicate automatic run search
							mimeType = "application/x-searchtemplate.automatic";
							Logger.logDebug(this, methodName, request, 
									"Search configured to run automatically, " +
													"set mimeType to: " + mimeType);
							mimeTypeSet = true;
						}
					}
					// check for content summary
					else if(symbolicName.equals("ContentSummary"))
					{
						Object value = P8Util.getValue(property);
						if (value == null) {
							value = "";
						}
						if(properties.isPropertyPresent("HighlightOffsets"))
						{
							Object hlValue = properties.get("HighlightOffsets");
	
							// if no highlight offsets defined, return the content summary
							if (hlValue != null) {
								List list = ((PropertyInteger32List)hlValue).getInteger32ListValue();
								if (list != null) {
									try {
										Iterator iterator = list.iterator();
										int curLoc = 0;
										StringBuffer sb = new StringBuffer();
										Hashtable<String, String> highlightList = new Hashtable<String, String>();
										while (iterator.hasNext()) {
											int highlightStart = ((Integer)iterator.next()).intValue();
											if (iterator.hasNext()) {
												int highlightEnd = ((Integer)iterator.next()).intValue();
												String str = ((String)value).substring(highlightStart, highlightEnd);
												String highlightStr = null;
												if (highlightList.containsKey(str.toUpperCase())) {
													highlightStr = highlightList.get(str.toUpperCase());
												} else {
													highlightStr = "<b class=\"highlight"+(highlightList.size()+1)+"\">"+StringEscapeUtils.escapeHtml(str)+"</b>";
													highlightList.put(str.toUpperCase(), highlightStr);
												}
												sb.append(StringEscapeUtils.escapeHtml(((String)value).substring(curLoc, highlightStart))).append(highlightStr);
												curLoc = highlightEnd;
											}
										}
										sb.append(StringEscapeUtils.escapeHtml(((String)value).substring(curLoc, ((String)value).length())));
										value = sb.toString();
									} catch (Exception e) {
										value = StringEscapeUtils.escapeHtml((String)value);
									}
								}
							}
						} else {
							value = StringEscapeUtils.escapeHtml((String)value);
						}
						JSONArray jsonAttributeInfo = new JSONArray();
						jsonAttributeInfo.add(value);
						jsonAttributeInfo.add("xs:summary");						
						jsonAttributes.put(symbolicName, jsonAttributeInfo);
					}
				}
			}
			catch(Exception e) {
				Logger.logError(this, methodName, request, e);
			}			
			
			// The root folder is recognized by this fixed object id and gets the localized root
			// name instead of its stored name.
			if (isFolder && "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}".equals(objectId)) {
				Logger.logDebug(this, methodName, request, "root folder: " + itemId);
				hitName = messageResources.getMessage(getLocale(), "folder.root.name");
				rootFolder = true;
			}
		} 
		else if (hit instanceof Attachment || hit instanceof ContentElement) 
		{
			// a content element is named by its file name (transfer) or its location (reference)
			String dispValue = hit instanceof Attachment ? ((Attachment)hit).getDisplayName() : hit instanceof ContentTransfer
					? ((ContentTransfer) hit).get_RetrievalName() : ((ContentReference) hit).get_ContentLocation();
			// The name goes under the localized "name" label, under "name" and under "{NAME}". The
			// column size is at least 1 even for an empty name.
			if (dispValue == null) 
			{
				dispValue = "";
			}
			String nameDisplayName = messageResources.getMessage(getLocale(), "name");
			
			JSONArray jsonAttributeInfo = new JSONArray();
			jsonAttributeInfo.add(dispValue);
			jsonAttributes.put(nameDisplayName, jsonAttributeInfo);
			
			jsonAttributeInfo = new JSONArray();
			jsonAttributeInfo.add(dispValue);
			jsonAttributes.put("name", jsonAttributeInfo);
			
			jsonAttributeInfo = new JSONArray();
			jsonAttributeInfo.add(dispValue);
			jsonAttributes.put("{NAME}", jsonAttributeInfo);
			
			int length = dispValue.length();
			if (length <= 0) {
				length = 1;
			}
			putColumnSize(nameDisplayName, length);
			hitName = dispValue;
		}
		
		Logger.logExit(this, methodName, request);
		return jsonAttributes;
	}
	
	/*
	 * @param	request HttpServletRequest object
	 * @param	objectStore
	 * @param	messageResources
	 * @return	list of Version Status lookup strings
	 */
	public List<String> getVersionStatusLookups(HttpServletRequest request, ObjectStore objectStore, MessageResources messageResources) {
		// Cached in versionStatusList after the first call. A list stored as a request attribute
		// keyed by the store's id takes precedence. Otherwise four labels, versionstatus1 to
		// versionstatus4, are built from the request's locale, and callers index them by status
		// minus one.
		if (versionStatusList == null) {
			String key = "_versionStatusLookup"+objectStore.get_Id();
			versionStatusList = (List<String>) request.getAttribute(key);

			if (versionStatusList == null) {
				versionStatusList = new ArrayList<String>();
				versionStatusList.add(messageResources.getMessage(request.getLocale(), "versionstatus1"));
				versionStatusList.add(messageResources.getMessage(request.getLocale(), "versionstatus2"));
				versionStatusList.add(messageResources.getMessage(request.getLocale(), "versionstatus3"));
				versionStatusList.add(messageResources.getMessage(request.getLocale(), "versionstatus4"));
			}
		}
		return versionStatusList;
	}
	
	/**
	 * Scans the recommendations for one whose ClbOriginator equals the current user's object
	 * identity, retrieving the user once per recommendation. If several match, the last one's Id
	 * wins. A failed user lookup skips that recommendation. Returns null when nothing is loaded or
	 * nothing matches.
	 */
	private Id getMyRecommendationId() {
		if (properties != null && properties.isPropertyPresent("ClbRecommendations")) {

            Id myRecId = null;

			IndependentObjectSet recs = (IndependentObjectSet) properties.getIndependentObjectSetValue("ClbRecommendations");
			
			Iterator i = recs.iterator();
			
			while (i.hasNext()) {
				IndependentObject rec = (IndependentObject) i.next();
				Properties recProps = rec.getProperties();
				if (recProps.isPropertyPresent("ClbOriginator")) {
					String originator = recProps.getStringValue("ClbOriginator");
					try {
						Logger.logDebug(this, "getMyRecommendationId", request, 
								"retrieve user info for " + connection.getUserId());
						String user = connection.retrieveUser(connection.getUserId()).getObjectReference().getObjectIdentity();
						if (user.equals(originator)) {
							myRecId = recProps.getIdValue("Id");
						}
					} catch (Exception e) {
						Logger.logDebug(this, "getMyRecommendationId", request, 
								"Failed to retrieve user info; ignore and continue");
					}
				}
			}

            return myRecId;

		}

        return null;
	}	
	
	@Override
	public boolean canEditProperties() throws Exception {	
		// Like the other can* methods, this returns a flag computed by the last setHit call.
		return privEditProp;
	}

	@Override
	public boolean canEditDoc() throws Exception {
		return privEditDoc;		
	}

	@Override
	public boolean canViewNotes() throws Exception {
		return privViewNotes;		
	}

	@Override
	public boolean canAddDoc() throws Exception {
		return privAddDoc;		
	}

	@Override
	public boolean canAddItem() throws Exception {			
		return privAddItem;	                                     
	}

	@Override
	public boolean canEmailDoc() throws Exception {
		return  privViewDoc;
	}

	@Override
	public boolean canExport() throws Exception {
		// Export needs view rights and excludes external documents and search templates. The
		// automatic-search type is set by buildAttributes, so this check depends on that method
		// having run.
		return privViewDoc &&		
			!mimeType.equals("application/x-filenet-external") &&
			!mimeType.equals("application/x-searchtemplate") &&
			!mimeType.equals("application/x-searchtemplate.automatic") &&
			!mimeType.equals("application/x-unifiedsearchtemplate");
	}

	@Override
	public boolean canAddToFolder() throws Exception {
		return privAddToFolder;
	}

	@Override
	public boolean canRemoveFromFolder() throws Exception {
		return privRemoveFromFolder;
	}

	@Override
	public boolean canAddLink() throws Exception {
		return privAddLink;
	}

	@Override
	public boolean canRemoveLink() throws Exception {
		// Fixed to false here, whatever the access mask says.
		return false;
	}

	@Override
	public boolean canAddNotes() throws Exception	{
		// Fixed to false here. The same holds for canModifyNotes and canPrintNotes below.
		return false;
	}

	@Override
	public boolean canModifyNotes() throws Exception	{
		return false;
	}

	@Override
	public boolean canPrintNotes() throws Exception	{		
		return false;
	}

	@Override
	public boolean canPrintDoc() throws Exception {		
		return privViewDoc;
	}

	@Override
	public boolean canCheckInOutDoc() throws Exception {
		return privCheckInOutDoc;			
	}

	@Override
	public boolean canCheckInDoc() throws Exception {
		return privCheckInDoc;		
	}
	
	@Override
	public boolean canCheckOutDoc() throws Exception {		
		return privCheckOutDoc;
	}

	@Override
	public boolean canCancelCheckOutDoc() throws Exception {
		return privCanCancelCheckout;
	}

	@Override
	public boolean canViewAnnotations() throws Exception {
		return privViewAnno;		
	}

	@Override
	public boolean canEditAnnotations() throws Exception {
		return privEditAnno;		
	}

	@Override
	public boolean canViewDoc() throws Exception {
		return privViewDoc;		
	}

	@Override
	public boolean canDelete() throws Exception {
		return privDelete;
	}

	@Override
	public boolean canStartWorkflow() throws Exception {
		// Fixed to false here, as is canHold below.
		return false;
	}

	@Override
	public boolean canHold() throws Exception {
		return false;
	}

	@Override
	public boolean canMoveToFolder() throws Exception {
		return privMoveToFolder;
	}

	@Override
	public boolean canChangeClass() throws Exception {
		return privChangeClass;
	}

	@Override
	public boolean canMajorVersion() throws Exception {
		return privMajorVersion;
	}

	@Override
	public boolean canMinorVersion() throws Exception {
		return privMinorVersion;
	}

	@Override
	public boolean canDeclare() throws Exception {
		// Declaring needs the edit-properties bit and that the document is not already declared.
		return privEditProp && !isDeclaredAsRecord;
	}

	@Override
	public boolean canModifyPermissions() throws Exception {
		return privModifyPermissions;
	}
	
	@Override
	protected boolean canDelegate() throws Exception {
		// Set in setHit, only for documents.
		return privDelegate;
	}

	private Integer versionStatus;
	private boolean isDeclaredAsRecord;
	
	private Document reservation;
	private ReservationType reservationType;
	
	/**
	 * Class description of the current result. It may be null for query rows without
	 * ClassDescription.
	 */
	private ClassDescription cd;
	
	// the properties
	private Properties properties; 	
	
	/**
	 * Classification flags set by setHit and visible to subclasses.
	 */
	protected boolean isDocument;
	protected boolean isFolder;
	protected boolean isCustomObject;
	protected boolean isSearch;
	protected boolean isEntryTemplate;
	
	// the objectId
	private String objectId;
	
	private String itemId;
  	private String objectStoreId;
  	private ObjectStore objectStore;
  	private String nameProp;
  	private String mimeType;
  	private boolean isCheckedOut;
  	private boolean isCurrentVersion;
  	private boolean showCheckoutForReservation;
  	private String checkedOutBy;
	private String compoundDocumentType;
	
	/**
	 * Reads one property from a persisted object or a query row, and returns null for any other
	 * type, including null. For persisted objects, AccessMask maps to the allowed-access mask and
	 * Id to the reference's identity. A property that is not loaded is fetched from the server,
	 * and a failed fetch is logged and yields null.
	 */
	private Object getPropertyValue(Object hit, String propName) {
		Object value = null;
		if (hit instanceof IndependentlyPersistableObject) {
			IndependentlyPersistableObject object = (IndependentlyPersistableObject)hit;
			// Callers pass the literal "AccessMask", and identical string literals are the same
			// interned object, so the == test matches them.
			if(propName == "AccessMask") {
				value = object.getAccessAllowed();
			}
			else if (propName.equals("Id")) {
				value = object.getObjectReference().getObjectIdentity();
			}
			else {
				Properties props = object.getProperties();
				try {
					if(props.isPropertyPresent(propName)) {
						value = props.getObjectValue(propName);
					}
					else {
						Logger.logDebug(this, "getPropertyValue", request, "Fetching property: "+propName);
						// Each missing property costs a server round trip that adds the property
						// to this object's cache.
						object.fetchProperties(new String[] { propName });
						value = object.getProperties().getObjectValue(propName);
					}
				}	     
				catch (EngineRuntimeException e) {
					Logger.logError(this, "getPropertyValue", request, e);
				}
			}
		}
		else if (hit instanceof RepositoryRow) {
			Properties props = ((RepositoryRow)hit).getProperties();
			// Query rows carry no allowed-access mask, so a fixed default mask is returned
			// instead.
			if(propName == "AccessMask") {
				// access mask is not retrieved for repository rows, use a default mask
				value = 999415;				
			}
			else if (props.isPropertyPresent(propName)) { 
				value = props.getObjectValue(propName);
			}
		}
		return  value;
	}
	private String wrapperText(String text) {		
		return text.replaceAll("&", "&amp;");
	}
		
	/**
	 * Prefers the description map passed to the constructor. The class description is consulted
	 * only when no map was given.
	 */
	private PropertyDescription getPropertyDescription(ClassDescription classDescription, String symbolicName) {
		
		PropertyDescription propertyDescription = null;	
		
		if (propertyDescriptions != null) {
			propertyDescription = propertyDescriptions.get(symbolicName);
		} else if (classDescription != null) {
			propertyDescription = P8Util.getPropertyDescription(classDescription, symbolicName);
		}
		
		return propertyDescription;
	}	
	
	/**
	 * Returns null for a null or empty value, a null class description, or a property without a
	 * choice list. Integer properties convert string values to Integer before lookup, so "2" is
	 * looked up as 2. Arrays yield a parallel String array of labels, and scalars a single label.
	 */
	private Object getChoiceListDisplayValue(Object value, Property property, 
										     ObjectStore objectStore, ClassDescription classDescription) {
		Object choiceListDisplayValue = null;
		if (value == null || value.toString().isEmpty()) {
			return null;
		}
		if (classDescription != null) {
			String propSymName = property.getPropertyName();
			
			ChoiceList choiceList = P8ChoiceListUtil.getChoiceList(request, propSymName, objectStore, classDescription);
			
			if(choiceList == null) return null;
			
			boolean intValue = (property instanceof PropertyInteger32List || property instanceof PropertyInteger32);

			if (value instanceof String[]) {
				String[] values = ((String[])value);
				String[] displayValues = new String[values.length];
				for (int i=0; i<values.length; i++) {
					String v = values[i];
					displayValues[i] = 
						P8ChoiceListUtil.lookupDisplayNameInChoiceList(request, choiceList, intValue ? Integer.valueOf(v) : v);	
				}
				choiceListDisplayValue = displayValues;
			} else if (value instanceof Integer[]) {
				Integer[] values = ((Integer[])value); 
				String[] displayValues = new String[values.length];
				for (int i=0; i<values.length; i++) {
					displayValues[i] = 
						P8ChoiceListUtil.lookupDisplayNameInChoiceList(request, choiceList, values[i]);	
				}
				choiceListDisplayValue = displayValues;
			} else {
				choiceListDisplayValue = 
					P8ChoiceListUtil.lookupDisplayNameInChoiceList(request, choiceList,  intValue ? Integer.valueOf(value.toString()) : value);
			}
		}
		return choiceListDisplayValue;
	}
	
	// column sizes are not tracked
	public void putColumnSize(String index, int size)
	{
	
	}
}
