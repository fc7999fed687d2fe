package com.ibm.ecm.util.p8;

import com.filenet.api.collection.EngineSet;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.PageIterator;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.Realm;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.SocialDataMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Comment;
import com.ibm.ecm.util.DownloadRecord;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.ecm.util.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

/*
 * Some social collaboration helper methods
 * 
 */
final class P8SocialCollaborationUtil {
	
	/**
	 * Holds static helpers only and cannot be instantiated.
	 */
	private P8SocialCollaborationUtil() {}
	/**
	 * Add social data
	 * 
	 * @param domain the domain
	 * @param objectStore the object store
	 * @param className the class name
	 * @param properties the list of property maps, one per social datum
	 * @return the batch item handles of the new objects
	 */
	static List<BatchItemHandle> addSocialData(Domain domain, ObjectStore objectStore, String className,
			List<Map<String, Object>> properties) {
		// All new objects are sent together by updateBatch. Handles come back in the order the
		// objects were added.
		UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.REFRESH);
		for (Map<String, Object> props : properties) {
			CmAbstractPersistable datum = Factory.CmAbstractPersistable.createInstance(objectStore, className);
			// Properties can be set after adding, because the batch reads pending changes only
			// when updateBatch runs.
			batch.add(datum, null);
			// save is false here: the batch does the saving, not each object.
			saveProperties(datum, props, false);
		}
		batch.updateBatch();
		return batch.getBatchItemHandles(null);
	}

	/**
	 * Add social data
	 * 
	 * @param os the object store
	 * @param className the class name
	 * @param properties the properties of the social datum
	 * @return the new CmAbstractPersistable object
	 */
	static CmAbstractPersistable addSocialDatum(ObjectStore os, String className, Map<String, Object> properties) {
		CmAbstractPersistable datum = Factory.CmAbstractPersistable.createInstance(os, className);
		// The new object is saved at once with REFRESH, so the caller gets its server-side values.
		saveProperties(datum, properties, true);
		return datum;
	}

	/**
	 * Edit social data
	 * 
	 * @param os the object store
	 * @param id the object id
	 * @param className the class name
	 * @param properties the properties to set on the social datum
	 * @return the CmAbstractPersistable object
	 */
	static CmAbstractPersistable editSocialDatum(ObjectStore os, String id, String className, Map<String, Object> properties) {
		// Only the keys in the map are overwritten. Other properties keep their stored values.
		CmAbstractPersistable datum = Factory.CmAbstractPersistable.fetchInstance(os, className, new Id(id), null);
		saveProperties(datum, properties, true);
		return datum;
	}

	/**
	 * Save a map of properties to a CmAbstractPersistable object
	 * 
	 * @param datum the CmAbstractPersistable object
	 * @param properties the map of properties
	 * @param save set true will call save property by the object
	 */
	private static void saveProperties(CmAbstractPersistable datum, Map<String, Object> properties, boolean save){
		// A null map sets no properties, but the object is still saved when save is true.
		if (properties != null) {
			Iterator<String> i  = properties.keySet().iterator();
			while (i.hasNext()) {
				String name = i.next();
				datum.getProperties().putObjectValue(name, properties.get(name));
			}
		}
		if(save){
			datum.save(RefreshMode.REFRESH);
		}
	}
	
	/**
	 * Get social data
	 * 
	 * @param os the object store
	 * @param id the object id
	 * @param className the class name
	 * @param propertyFilter the property filter
	 * @return the CmAbstractPersistable object
	 */
	static CmAbstractPersistable getSocialDatum(ObjectStore os, String id, String className, PropertyFilter propertyFilter) {
		return Factory.CmAbstractPersistable.fetchInstance(os, className, new Id(id), propertyFilter);
	}
	
	/**
	 * Delete social data
	 * 
	 * @param os the object store
	 * @param id the object id
	 * @param className the class name
	 */
	static void deleteSocialDatum(ObjectStore os, String id, String className) {
		CmAbstractPersistable datum = Factory.CmAbstractPersistable.fetchInstance(os, className, new Id(id), null);
		// delete only marks the object. The save below commits the deletion, and NO_REFRESH is
		// used because nothing remains to refresh.
		datum.delete();
		datum.save(RefreshMode.NO_REFRESH);
	}

	/**
	 * Add a box collaboration attributes database record
	 * 
	 * @param document the document
	 * @param className the box collaboration data class name
	 * @param properties the box summary data properties
	 * @return the new CmAbstractPersistable
	 */
	static CmAbstractPersistable addBoxCollaborationRecord(Document document, String className, Map<String, Object> properties) {
		// The caller's map is changed in place: the summary reference is added to it. The summary
		// object may already be saved before the collaboration record is saved.
		CmAbstractPersistable summary = getBoxSummaryData(document);
		properties.put("IcnBoxSummaryData", summary);
		
		// now store the collaboration data
		ObjectStore os = document.getObjectStore();
		CmAbstractPersistable datum = Factory.CmAbstractPersistable.createInstance(os, className);
		saveProperties(datum, properties, true);
		return datum;
	}
	
	/**
	 * Get box summary object for document
	 * 
	 * @param document
	 * @return the box summary data object
	 */
	private static CmAbstractPersistable getBoxSummaryData(Document document) {
		// first get version series id
		String vsId = getVersionSeriesId(document);
		
		// now check for existing IcnBoxSummaryData object
		String sql = "SELECT This FROM IcnBoxSummaryData WHERE IcnBoxSummaryVersionSeries = Object(" + vsId + ")";
		SearchSQL search = new SearchSQL(sql);
		ObjectStore os = document.getObjectStore();
		SearchScope searchScope = new SearchScope(os);
		PropertyFilter propertyFilter = new PropertyFilter();
		IndependentObjectSet summaries = searchScope.fetchObjects(search, Integer.valueOf(0), propertyFilter, Boolean.valueOf(false));
		
		// get the first one, if it exists
		CmAbstractPersistable summary = null;
		Iterator<CmAbstractPersistable> i = summaries.iterator();
		// Only the first matching summary object is used, and any others for the same version
		// series are ignored.
		if (i.hasNext()) {
			summary = i.next();
		}
		
		// if no summary data, create the object
		if (summary == null) {
			Map<String, Object> props = new HashMap<String, Object>();
			VersionSeries vs = Factory.VersionSeries.getInstance(os, new Id(getVersionSeriesId(document)));
			props.put("IcnBoxSummaryVersionSeries", vs);
			// The new summary is saved at once, so it exists before the collaboration record
			// refers to it.
			summary = addSocialDatum(os, "IcnBoxSummaryData", props);
		}
		
		return summary;
	}
	/**
	 * Retrieve Box summary data objects for the given documents
	 * 
	 * @param connection the connection
	 * @param documents the documents
	 * @return map of document version series objects to Box summary data properties
	 */
	static Map<String, Properties> retrieveBoxSummaryData(P8Connection connection, List<Document> documents) {
		// divide the documents into multiple lists, one per object store
		HashMap<ObjectStore, ArrayList<Document>> docs = new HashMap<ObjectStore, ArrayList<Document>>();
		for (Document doc : documents) {
			ObjectStore os = doc.getObjectStore();
			// Documents are grouped with ObjectStore as the map key. The per-store overload still
			// compares object store ids and skips documents from another store.
			if (!docs.containsKey(os)) {
				docs.put(os, new ArrayList<Document>());
			}
			ArrayList<Document> osDocs = docs.get(os);
			osDocs.add(doc);
		}
		
		// loop over object stores and get summary data for each
		Map<String, Properties> summaryData = new HashMap<String, Properties>();
		Set<ObjectStore> oss = docs.keySet();
		for (ObjectStore os : oss) {
			Map<String, Properties> osSummaryData = retrieveBoxSummaryData(connection, os, docs.get(os));
			// Null means the feature is not supported there or no documents matched. That store
			// then adds nothing to the result.
			if (osSummaryData != null) {
				summaryData.putAll(osSummaryData);
			}
		}
		
		return summaryData;
	}
	
	/**
	 * Retrieve Box summary data objects for the given documents
	 * 
	 * @param connection the connection
	 * @param objectStore the object store
	 * @param documents the documents, all of which must be in the given object store
	 * @return map of document version series objects to Box summary data properties
	 */
	private static Map<String, Properties> retrieveBoxSummaryData(P8Connection connection, ObjectStore objectStore, List<Document> documents) {
		
		// check for supported features
		
		if (!connection.isBoxShareSupported(objectStore)) {
			return null;
		}
		
		// find the properties we want to retrieve
		String select = "";
		if (connection.isBoxShareSupported(objectStore)) {
			// The select list starts with a comma because it is appended after
			// IcnBoxSummaryVersionSeries in the query.
			select += ", IcnBoxSummaryShareRecords";
		}
		if (select.length() < 1) {
			// no supported features, return imediately
			return null;
		}
		
		// find the version series IDs we want to retrieve
		// only get the ids for those documents in the given object store
		String where = "";
		String objectStoreId = objectStore.getObjectReference().getObjectIdentity();
		for (Document doc : documents) {
			String osId = doc.getObjectStore().getObjectReference().getObjectIdentity();
			if (!osId.equals(objectStoreId)) {
				continue;
			}
			String vsId = getVersionSeriesId(doc);
			// Conditions are joined with OR. Example: two documents give "
			// IcnBoxSummaryVersionSeries = Object(a) OR IcnBoxSummaryVersionSeries = Object(b)".
			if (where.length() > 0) {
				where += " OR";
			}
			where += " IcnBoxSummaryVersionSeries = Object(" + vsId + ")";
		}
		
		// check if we have any documents to process
		if (where.length() < 1) {
			return null;
		}
		
		// retrieve the Box summary data for the documents
		String sql = "SELECT IcnBoxSummaryVersionSeries" + select + " FROM IcnBoxSummaryData WHERE" + where;
		SearchSQL search = new SearchSQL(sql);
		SearchScope searchScope = new SearchScope(objectStore);
		PropertyFilter propertyFilter = new PropertyFilter();
		// Depth 1 on IcnBoxSummaryShareRecords loads the share record objects. The names added
		// after it are properties read on those records.
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxSummaryShareRecords", null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Id", null));
		// the following are needed to process IcnBoxSummaryShareRecords
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Creator", null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "DateCreated", null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxClientId", null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxFileId", null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxSharedDocument", null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxDocumentMajorVersion", null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "IcnBoxDocumentMinorVersion", null));
		IndependentObjectSet rows = searchScope.fetchObjects(search, Integer.valueOf(0), propertyFilter, Boolean.FALSE);
		
		// process the returned data
		Map<String, Properties> summaryData = new HashMap<String, Properties>();
		Iterator<IndependentObject> it = rows.iterator();
		while (it.hasNext()) {
			IndependentObject summary = it.next();
			Properties props = summary.getProperties();
			// Rows are keyed by version series id string, so a second row for the same version
			// series replaces the first.
			String summaryVsId = ((PropertyEngineObject) props.get("IcnBoxSummaryVersionSeries")).getObjectReference().getObjectIdentity();
			summaryData.put(summaryVsId, summary.getProperties());
		}
		
		return summaryData;
	}	
	
	/**
	 * Get a version series ID for a document
	 * 
	 * @param document the document
	 * @return the version series id or null if not set yet
	 */
	static String getVersionSeriesId(Document document) {
        Properties props = document.getProperties();
        String vsId = null;		
        // The cached VersionSeries value is used when present. If it is missing or holds no
        // reference, it is fetched below.
        if (props.isPropertyPresent("VersionSeries")) {
	        ObjectReference ref = ((PropertyEngineObject)document.getProperties().get("VersionSeries")).getObjectReference();
	        if (ref != null) {
	        	vsId = ref.getObjectIdentity();
	        }
        }
        if (vsId == null) {
        	// not loaded yet, retrieve the version series
	        PropertyFilter propertyFilter = new PropertyFilter();
	        // Depth 0 fetches VersionSeries only as a reference, which is all that is needed for
	        // its identity.
	        propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "VersionSeries", null));
	        document.fetchProperties(propertyFilter);
	        ObjectReference ref = ((PropertyEngineObject)document.getProperties().get("VersionSeries")).getObjectReference();
	        if (ref != null) {
	        	vsId = ref.getObjectIdentity();
	        }	  
        }
        // Null when the document has no version series reference even after the fetch.
        return vsId;
	}
	
	/**
	 * Search for comments for a document
	 * 
	 * @param the document to find comments for
	 * @param pageSize the page size
	 * @return the EngineSet
	 */
	static EngineSet searchComments(Document document, int pageSize){
		ObjectStore os = document.getObjectStore();
		String vsId = getVersionSeriesId(document);
		SearchSQL search = new SearchSQL("SELECT Id, ClbCommentText, ClbOriginator, ClbDocumentMajorVersion, ClbDocumentMinorVersion, ClbCommentedDocument, Creator, DateCreated FROM ClbDocumentComment WHERE ClbCommentedVersionSeries = Object(" + vsId + ") AND ClbInReplyTo IS NULL ORDER BY DateCreated DESC");
		SearchScope searchScope = new SearchScope(os);
		PropertyFilter propertyFilter = new PropertyFilter();
        // ClbCommentedDocument is loaded as an object at depth 1. VersionStatus and
        // IsCurrentVersion are then fetched on that document at depth 2, because createSocialDatum
        // reads them.
        propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ClbCommentedDocument", null));
        propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "VersionStatus", null));
        propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "IsCurrentVersion", null));
		// The last argument asks for a continuable result, which the checkpoint written by
		// retrieveSocialData depends on.
		return searchScope.fetchObjects(search, Integer.valueOf(pageSize), propertyFilter, Boolean.TRUE);
	}

	/**
	 * Search for download records for a document
	 * 
	 * @param the document to find download records for
	 * @param pageSize the page size
	 * @return the EngineSet
	 */
	static EngineSet searchDownloadRecords(Document document, int pageSize){
		ObjectStore os = document.getObjectStore();
		String vsId = getVersionSeriesId(document);
		SearchSQL search = new SearchSQL("SELECT Id, ClbDownloadTime, ClbOriginator, ClbDocumentMajorVersion, ClbDocumentMinorVersion, Creator FROM ClbDownloadRecord WHERE ClbDownloadVersionSeries = Object(" + vsId + ") ORDER BY ClbDownloadTime DESC");
		SearchScope searchScope = new SearchScope(os);
		PropertyFilter propertyFilter = new PropertyFilter();
		return searchScope.fetchObjects(search, Integer.valueOf(pageSize), propertyFilter, Boolean.TRUE);
	}

	/**
	 * Retrieve recommendations
	 * 
	 * @param connection the connection
	 * @param document the document 
	 * @param continuationData the page iterator continuation data from a previous search
	 * @param pageSize the page size
	 * @param mediator the social data mediator
	 */
	static void retrieveRecommendations(P8Connection connection, Document document, String continuationData, int pageSize, SocialDataMediator<SocialDatum> mediator) {
		retrieveSocialData(connection, document, SocialDatum.Type.recommendation, continuationData, pageSize, mediator);
		// The current user's recommendation is looked up only when a document is given.
		if (document != null) {
			retrieveMyRecommendation(connection, document, mediator);
		}
	}
	
	/**
	 * Retrieve tags
	 * 
	 * @param connection the connection
	 * @param document the content data
	 * @param continuationData the page iterator continuation data from a previous search
	 * @param pageSize the page size
	 * @param mediator the social data mediator
	 */
	static void retrieveTags(P8Connection connection, Document document, String continuationData, int pageSize, SocialDataMediator<SocialDatum> mediator) {
		retrieveSocialData(connection, document, SocialDatum.Type.tag, continuationData, pageSize, mediator);
	}
	
	/**
	 * Retrieve tags
	 * 
	 * @param connection the connection
	 * @param document the content data
	 * @param request the http request for logging purposes
	 * @return the list of tags
	 */
	static List<Tag> retrieveTags(P8Connection connection, Document document, HttpServletRequest request) {
		// Only the first page from the iterator is converted to tags.
		PageIterator itr = searchTags(document, null, 0, request).pageIterator();
		if (itr == null) {
			return null;
		}
		List<Tag> data = new ArrayList<Tag>();
		
		boolean notEnded = itr.nextPage();
		if (notEnded) {
			Object[] page = itr.getCurrentPage();
			// Originator ids are collected for a single bulk lookup. A failed lookup is only
			// logged, and createSocialDatum still looks up each user on its own.
			String[] userIds = new String[page.length];
			for (int i = 0; i < page.length; i++) {
				IndependentlyPersistableObject d = (IndependentlyPersistableObject) page[i];
				userIds[i] = d.getProperties().getStringValue("ClbOriginator");
			}
			try {
				// pre-load user info
				connection.retrieveUsersAndGroups(userIds, null);
			}
			catch (Exception e) {
				Logger.logDebug(P8SocialCollaborationUtil.class, "retrieveTags", request, "Failed to retrieve user info; ignore and continue");
			}
			
			for (int i = 0; i < page.length; i++) {
				IndependentlyPersistableObject d = (IndependentlyPersistableObject) page[i];
				data.add(createTag(connection, d, document, request));
			}
		}
		
		return data;
	}
	
	/**
	 * Search for tags for a document
	 * 
	 * @param the document to find tags for
	 * @param the tags to match, can be null
	 * @param pageSize the page size, 0 means no limit
	 * @param request the http request for logging purposes
	 * @return the EngineSet
	 */
	static EngineSet searchTags(Document document, String[] tags, int pageSize, HttpServletRequest request) {
		ObjectStore os = document.getObjectStore();
		String vsId = getVersionSeriesId(document);
		String sql = "SELECT Id, ClbTagValue, ClbOriginator, ClbDocumentMajorVersion, ClbDocumentMinorVersion, Creator, DateCreated FROM ClbTag WHERE ClbTaggedVersionSeries = Object(" + vsId + ")";
		
		// add tag selection clause
		if (tags != null && tags.length > 0) {
			String tagClause = "";
			for (int i = 0; i < tags.length; i++) {
				// Null or blank tags are skipped. If every entry is skipped, no tag filter is
				// added and all tags of the version series are returned.
				if (tags[i] != null) {
					String tag = tags[i].trim();
					if (!tag.isEmpty()) {
						if (!tagClause.isEmpty()) {
							tagClause += " OR ";
						}
						// replace quotes with escaped quotes to guard against SQL injection
						tagClause += "ClbTagValue = '" + tag.replaceAll("'", "''") + "'";
					}
				}
			}
			if (!tagClause.isEmpty()) {
				sql += " AND (" + tagClause + ")";
			}
		}
		
		// finish off the query
		sql += " ORDER BY ClbTagValue";
		
		Logger.logDebug(P8SocialCollaborationUtil.class, "searchTags", request, "sql: " + sql);			
		
		SearchSQL search = new SearchSQL(sql);
		SearchScope searchScope = new SearchScope(os);
		PropertyFilter propertyFilter = new PropertyFilter();
		// A pageSize of 0 or less means no page size and a non-continuable result. Tags fetched
		// this way never get a checkpoint.
		return searchScope.fetchObjects(search, pageSize > 0 ? Integer.valueOf(pageSize) : null, propertyFilter, pageSize > 0 ? Boolean.TRUE : Boolean.FALSE);
	}
	
	/**
	 * Retrieve comments, downloads, recommendations or tags
	 * 
	 * @param connection the connection
	 * @param document the content data
	 * @param type the social datum type (comment, download, recommendation or tag)
	 * @param continuationData the page iterator continuation data from a previous search
	 * @param pageSize the page size
	 * @param mediator the social data mediator
	 */
	static void retrieveSocialData(P8Connection connection, Document document, SocialDatum.Type type, String continuationData, int pageSize, SocialDataMediator<SocialDatum> mediator) {
		mediator.setPageSize(pageSize);
		PageIterator itr = null;
		if (continuationData != null && !continuationData.isEmpty()) {
			// Continuation data is the Base64 form of the checkpoint written at the end of this
			// method. When it is present, type and document are not used and the earlier search
			// resumes from the checkpoint.
			byte[] checkpoint  = Base64.decodeBase64(continuationData);
			itr = resumeSearch(connection, checkpoint, pageSize);
		} else {
			if (type == SocialDatum.Type.comment) {
				itr = searchComments(document, pageSize).pageIterator();
			} else if (type == SocialDatum.Type.recommendation) {
				itr = searchRecommendations(connection, document, null, pageSize, mediator.getRequest()).pageIterator();				
			} else if (type == SocialDatum.Type.downloadrecord) {
				itr = searchDownloadRecords(document, pageSize).pageIterator();
			} else if (type == SocialDatum.Type.tag) {
				// Tags are searched without paging, whatever pageSize the mediator was given.
				itr = searchTags(document, null, 0, mediator.getRequest()).pageIterator();
			}
		}
		if (itr == null) {
			return;
		}
		boolean notEnded = itr.nextPage();
		if (notEnded) {
			Object[] page = itr.getCurrentPage();
			// pre-emptively add the users to the repository user info cache
			String[] userIds = new String[page.length];
			for (int i = 0; i < page.length; i++) {
				IndependentlyPersistableObject d = (IndependentlyPersistableObject) page[i];
				userIds[i] = d.getProperties().getStringValue("ClbOriginator");
			}
			HttpServletRequest request = mediator.getRequest();
			try {
				// pre-load user info
				connection.retrieveUsersAndGroups(userIds, null);
			}
			catch (Exception e) {
				Logger.logDebug(P8SocialCollaborationUtil.class, "retrieveSocialData", request, "Failed to retrieve user info; ignore and continue");
			}
			
			for (int i = 0; i < page.length; i++) {
				IndependentlyPersistableObject d = (IndependentlyPersistableObject) page[i];
				// Tags go through createTag, so the document's own rights can also turn off edit
				// and delete.
				SocialDatum datum = (type == SocialDatum.Type.tag) ? createTag(connection, d, document, request) : createSocialDatum(connection, d, type, request);
				mediator.addSocialDatum(datum);
			}
			// A page shorter than pageSize is taken as the last one, so no continuation data is
			// set. A full page always sets it, even when no rows follow, so the next request can
			// return an empty page. Example: pageSize 20 with 20 rows sets continuation data; 7
			// rows does not.
			notEnded = page.length == pageSize;
			if (notEnded) {
				byte[] checkpoint = itr.getNextPageCheckpoint();
				if (checkpoint != null) {
					mediator.setContinuationData(Base64.encodeBase64String(checkpoint));
				}
			}
		}
	}
	
	/**
	 * Resume a previous search from a checkpoint
	 * 
	 * @param connection the connection
	 * @param checkpoint the checkpoint from a previous PageIterator
	 * @param pageSize the page size
	 * @return the PageIterator to resume
	 */
	private static PageIterator resumeSearch(P8Connection connection, byte[] checkpoint, int pageSize) {
		PageIterator itr = Factory.PageIterator.resumeInstance(connection.getCEConnection(), checkpoint);
		// The page size is applied again so resumed pages use the same size as the end-of-data
		// test in retrieveSocialData.
		itr.setPageSize(pageSize);
		return itr;
	}
	
	/**
	 * Search for recommendations for a document
	 * 
	 * @param connection the connection
	 * @param document the document
	 * @param userId the user id
	 * @param pageSize the page size
	 * @param request the http request for logging purposes
	 * @return the EngineSet
	 */
	private static EngineSet searchRecommendations(P8Connection connection, Document document, String userId, int pageSize, HttpServletRequest request) {
		ObjectStore os = document.getObjectStore();
		String vsId = getVersionSeriesId(document);
		String sql = "SELECT Id, ClbOriginator, ClbDocumentMajorVersion, ClbDocumentMinorVersion, ClbRecommendedDocument, Creator, DateCreated FROM ClbRecommendation WHERE ClbRecommendedVersionSeries = Object(" + vsId + ")";
		// Query on SecurityId if possible. Otherwise, query on the Creator field with the user id
		String userSql = "";
		// With a user id, the code first filters on ClbOriginator using the user's security id. If
		// the user lookup fails, it falls back to Creator matching the user id, with single quotes
		// doubled.
		if (userId != null && !userId.isEmpty()) {
			try {
				String securityId = connection.retrieveUser(userId).getObjectReference().getObjectIdentity();
				userSql = " AND ClbOriginator = '" + securityId + "'";
			}
			catch (Exception e) {
				Logger.logDebug(P8SocialCollaborationUtil.class, "searchRecommendations", request, "Failed to retrieve user info; ignore and continue");
				userSql = " AND Creator = '" + userId.replaceAll("'", "''") + "'";
			}
		}
		// Newest first, so a page size of 1 gives the most recent match.
		sql += userSql + " ORDER BY DateCreated DESC";
		Logger.logDebug(P8SocialCollaborationUtil.class, "searchRecommendations", request, "sql: " + sql);			
		SearchSQL search = new SearchSQL(sql);
		SearchScope searchScope = new SearchScope(os);
		PropertyFilter propertyFilter = new PropertyFilter();
		EngineSet objects = searchScope.fetchObjects(search, Integer.valueOf(pageSize), propertyFilter, Boolean.TRUE);
		return objects;
	}
	
	/**
	 * Retrieve the current user's recommendation
	 * 
	 * @param connection the connection
	 * @param document the content data
	 * @param mediator the social data mediator
	 */
	private static void retrieveMyRecommendation(P8Connection connection, Document document, SocialDataMediator<SocialDatum> mediator) {
		HttpServletRequest request = mediator.getRequest();
		IndependentlyPersistableObject mine = retrieveMyRecommendation(connection, document, request);
		if (mine != null) {
			mediator.addMySocialDatum(createSocialDatum(connection, mine, SocialDatum.Type.recommendation, request));
		}
	}

	/**
	 * Retrieve the current user's recommendation
	 * 
	 * @param connection the connection
	 * @param document the content data
	 * @param request the http request for logging purposes
	 * @return the current user's recommendation or null
	 */
	static IndependentlyPersistableObject retrieveMyRecommendation(P8Connection connection, Document document, HttpServletRequest request) {
		String userId = connection.getUserId();
		
		// only used first match
		EngineSet rows = searchRecommendations(connection, document, userId, 1, request);
		Iterator<IndependentlyPersistableObject> i = rows.iterator();
		IndependentlyPersistableObject mine = i.hasNext() ? i.next() : null;
		return mine;
	}

	/**
	 * Create tag object
	 * 
	 * @param connection the connection
	 * @param socialDatum the tag object
	 * @param document the content data
	 * @param request the HTTP request
	 * @return the tag
	 */
	static Tag createTag(P8Connection connection, IndependentlyPersistableObject socialDatum, Document document, HttpServletRequest request) {
		Tag tag = (Tag) createSocialDatum(connection, socialDatum, SocialDatum.Type.tag, request);
		// check if user permissions allow editing/delete
		boolean canWriteOnDoc = (document.getAccessAllowed().intValue() & 2) > 0;
		tag.setEditable(tag.isEditable() && canWriteOnDoc);
		tag.setDeletable(tag.isDeletable() && canWriteOnDoc);
		return tag;
	}
	
	/**
	 * Create social datum object
	 * 
	 * @param connection the connection
	 * @param socialDatum the comment or recommendation object
	 * @param type the social datum type (comment, downloadrecord, tag or recommendation)
	 * @param request the url request for logging purposes
	 * @return the object social datum object
	 */
	static SocialDatum createSocialDatum(P8Connection connection, IndependentlyPersistableObject socialDatum, SocialDatum.Type type, HttpServletRequest request) {
		SocialDatum datum;
		if (type == SocialDatum.Type.comment) {
			datum = new Comment();
		}
		else if (type == SocialDatum.Type.downloadrecord) {
			datum = new DownloadRecord();
		}
		else if (type == SocialDatum.Type.tag) {
			datum = new Tag();			
		}
		else {
			// recommendation
			datum = new SocialDatum();
		}

		// set base level datum properties
        Properties props = socialDatum.getProperties();
        // Download records take their date from ClbDownloadTime, because their search does not
        // select DateCreated. All other types use DateCreated.
        datum.setDateAdded(type == SocialDatum.Type.downloadrecord ? props.getDateTimeValue("ClbDownloadTime") : props.getDateTimeValue("DateCreated"));
        datum.setId(props.getIdValue("Id").toString());
        datum.setType(type);
        // The item version is built as "major.minor". Example: major 2 and minor 1 give "2.1".
        datum.setItemVersion(props.getInteger32Value("ClbDocumentMajorVersion") + "." + props.getInteger32Value("ClbDocumentMinorVersion"));
        // Creator is set first so a value remains if the user lookup below fails. On success it is
        // replaced by the short name.
        datum.setOriginator(props.getStringValue("Creator"));
        
        // ClbOriginator is preferred, and Creator is used when ClbOriginator is not in the fetched
        // property set.
        String userId = props.isPropertyPresent("ClbOriginator") ? props.getStringValue("ClbOriginator") : props.getStringValue("Creator");
        try {
        	User user = connection.retrieveUser(userId);
        	datum.setOriginator(user.get_ShortName());
        	datum.setOriginatorDisplayName(user.get_DisplayName());
        	datum.setOriginatorEmailAddress(user.get_Email());
        	datum.setOriginatorId(user.get_Id());
        }
        catch (Exception e) {
    		Logger.logDebug(P8SocialCollaborationUtil.class, "createSocialDatum", request, "Failed to retrieve user info; ignore and continue");
        }
        
        if (type == SocialDatum.Type.comment) {
        	// set comment object attributes
        	Comment comment = (Comment) datum;
        	comment.setCommentText(props.getStringValue("ClbCommentText"));
        	// Any failure reading the commented document is only logged. The comment is still
        	// returned, without version status or current-version flag.
        	try {
        		Document document = (Document) props.getEngineObjectValue("ClbCommentedDocument");
        		VersionStatus status = document.get_VersionStatus();
        		comment.setItemVersionStatus(status.getValue());
        		// set other properties for "current condition" support
        		boolean currentVersion = document.get_IsCurrentVersion();
                comment.setItemCurrentVersion(currentVersion);
        	}
        	catch (Exception e) {
        		Logger.logDebug(P8SocialCollaborationUtil.class, "createSocialDatum", request, "Failed to set the commented document info; ignore and continue");   		
        	}
        }
        else if (type == SocialDatum.Type.tag) {
        	// set tag object attributes
        	((Tag)datum).setTagValue(props.getStringValue("ClbTagValue"));
        }
        
        // set other object attributes (write and delete access rights)
        Integer access = socialDatum.getAccessAllowed();
        // The same rights are used for the tag's own edit and delete flags, which createTag then
        // narrows.
        datum.setEditable((access.intValue() & 2) > 0);
        datum.setDeletable((access.intValue() & 0x10000) > 0);
	
        return datum;
	}
	
	/**
	 * Retrieve the summary data for a document
	 * 
	 * @param document the document
	 * @return the summary data object or null
	 */
	static IndependentObject retrieveSummaryData(Document document) {
		ObjectStore os = document.getObjectStore();
		String vsId = getVersionSeriesId(document);
		SearchSQL search = new SearchSQL("SELECT ClassDescription, ClbCommentCount, ClbDownloadCount, ClbAnonymousDownloadCount, ClbRecommendationCount, ClbTags FROM ClbSummaryData WHERE ClbSummaryVersionSeries = Object(" + vsId + ")");
		SearchScope searchScope = new SearchScope(os);
		PropertyFilter pf = new PropertyFilter();
		// ClbTags is loaded at depth 1 so each tag object comes back with Id and ClbTagValue.
		pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ClbTags", null));
        pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "Id", null));
        pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "ClbTagValue", null));
		IndependentObjectSet rows = searchScope.fetchObjects(search, null, pf, Boolean.FALSE);
		IndependentObject summaryData = null;
		Iterator<IndependentObject> it = rows.iterator();
		// Only the first row is returned. Null means the version series has no summary data.
		if (it.hasNext()) {
			summaryData = it.next();
		}
		return summaryData;
	}
	
	/**
	 * Retrieve the summary data for the given documents
	 * 
	 * @param connection the connection
	 * @param documents the documents
	 * @return map of document version series objects to summary data properties
	 */
	static Map<String, Properties> retrieveSummaryData(P8Connection connection, List<Document> documents) {
		// divide the documents into multiple lists, one per object store
		HashMap<ObjectStore, ArrayList<Document>> docs = new HashMap<ObjectStore, ArrayList<Document>>();
		for (Document doc : documents) {
			ObjectStore os = doc.getObjectStore();
			if (!docs.containsKey(os)) {
				docs.put(os, new ArrayList<Document>());
			}
			ArrayList<Document> osDocs = docs.get(os);
			osDocs.add(doc);
		}
		
		// loop over object stores and get summary data for each
		Map<String, Properties> summaryData = new HashMap<String, Properties>();
		Set<ObjectStore> oss = docs.keySet();
		for (ObjectStore os : oss) {
			Map<String, Properties> osSummaryData = retrieveSummaryData(connection, os, docs.get(os));
			if (osSummaryData != null) {
				summaryData.putAll(osSummaryData);
			}
		}
		
		return summaryData;
	}
	
	/**
	 * Retrieve the summary data for the given documents
	 * 
	 * @param connection the connection
	 * @param objectStore the object store
	 * @param documents the documents, all of which must be in the given object store
	 * @return map of document version series objects to summary data properties
	 */
	private static Map<String, Properties> retrieveSummaryData(P8Connection connection, ObjectStore objectStore, List<Document> documents) {
		
		// check for supported features
		
		if (!connection.isSocialSummarySupported(objectStore)) {
			return null;
		}
		
		// find the properties we want to retrieve
		String select = "";
		// Each supported feature adds its count column. Example: comments and recommendations only
		// give ", ClbCommentCount, ClbRecommendationCount".
		if (connection.isDocumentCommentSupported(objectStore)) {
			select += ", ClbCommentCount";
		}
		if (connection.isDownloadCountSupported(objectStore)) {
			select += ", ClbDownloadCount, ClbAnonymousDownloadCount";
		}
		if (connection.isRecommendationSupported(objectStore)) {
			select += ", ClbRecommendationCount";
		}
		// Summary data is known to be supported here, yet it is not queried unless at least one
		// count column is selected.
		if (select.length() < 1) {
			// no supported features, return imediately
			return null;
		}
		
		// find the version series IDs we want to retrieve
		// only get the ids for those documents in the given object store
		String where = "";
		String objectStoreId = objectStore.getObjectReference().getObjectIdentity();
		for (Document doc : documents) {
			String osId = doc.getObjectStore().getObjectReference().getObjectIdentity();
			if (!osId.equals(objectStoreId)) {
				continue;
			}
			String vsId = getVersionSeriesId(doc);
			// Conditions are joined with OR, one per document, so one query covers every document
			// in this store.
			if (where.length() > 0) {
				where += " OR";
			}
			where += " ClbSummaryVersionSeries = Object(" + vsId + ")";
		}
		
		// check if we have any documents to process
		if (where.length() < 1) {
			return null;
		}
		
		// retrieve the summary data for the documents
		String sql = "SELECT ClbSummaryVersionSeries" + select + " FROM ClbSummaryData WHERE" + where;
		SearchSQL search = new SearchSQL(sql);
		SearchScope searchScope = new SearchScope(objectStore);
		PropertyFilter propertyFilter = new PropertyFilter();
		// Depth 0 keeps ClbSummaryVersionSeries as a reference, which is enough to read its
		// identity when the rows are processed.
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "ClbSummaryVersionSeries", null));
		propertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Id", null));
		IndependentObjectSet rows = searchScope.fetchObjects(search, Integer.valueOf(0), propertyFilter, Boolean.FALSE);
		
		// process the returned data
		Map<String, Properties> summaryData = new HashMap<String, Properties>();
		Iterator<IndependentObject> it = rows.iterator();
		while (it.hasNext()) {
			IndependentObject summary = it.next();
			Properties props = summary.getProperties();
			// Rows are keyed by version series id string, so a second summary row for the same
			// version series replaces the first.
			String summaryVsId = ((PropertyEngineObject) props.get("ClbSummaryVersionSeries")).getObjectReference().getObjectIdentity();
			summaryData.put(summaryVsId, summary.getProperties());
		}
		
		return summaryData;
	}	
	
	/**
	 * Returns the social summary properties
	 * 
	 * 
	 * @param connection the connection
	 * @return list of property descriptions
	 */
	static List<PropertyDescription> getSocialSummaryProperties(P8Connection connection){
		return getSocialSummaryProperties(connection.getObjectStore());
	}
	
	/**
	 * Returns the social summary properties
	 * 
	 * 
	 * @param objectStore the object store
	 * @return list of property descriptions
	 */
	static List<PropertyDescription> getSocialSummaryProperties(ObjectStore objectStore){
		ArrayList<PropertyDescription> props = new ArrayList<PropertyDescription>();
		
		// find out what summary properties are supported
		boolean documentCommentSupported = isSocialFeatureSupported(objectStore, "ClbDocumentComment");
		boolean downloadCountSupported = isSocialFeatureSupported(objectStore, "ClbDownloadRecord");
		boolean recommendationSupported = isSocialFeatureSupported(objectStore, "ClbRecommendation");
		boolean tagsSupported = isSocialFeatureSupported(objectStore, "ClbTag");
		
		// The class description is loaded only when at least one feature class exists. Otherwise
		// the list is empty.
		if (documentCommentSupported || downloadCountSupported || recommendationSupported || tagsSupported) {
			ClassDescription summaryClassDescription = P8Util.getCachedCD(objectStore, "ClbSummaryData");
			Iterator propertyDescriptionIterator = summaryClassDescription.get_PropertyDescriptions().iterator();
			while (propertyDescriptionIterator.hasNext()) {
				PropertyDescription propertyDescription = (PropertyDescription) propertyDescriptionIterator.next();
				// Each property is added only if its feature's class exists. Example: with only
				// ClbTag present, the list holds ClbTags alone.
				if (documentCommentSupported && propertyDescription.get_SymbolicName().equals("ClbCommentCount")) {
					props.add(propertyDescription);
				}
				if (downloadCountSupported && propertyDescription.get_SymbolicName().equals("ClbDownloadCount")) {
					props.add(propertyDescription);
				}
				if (recommendationSupported && propertyDescription.get_SymbolicName().equals("ClbRecommendationCount")) {
					props.add(propertyDescription);
				}
				if (tagsSupported && propertyDescription.get_SymbolicName().equals("ClbTags")) {
					props.add(propertyDescription);
				}
			}
		}
		
		return props;
	}
	
	/**
	 * Test if a social feature is supported
	 * 
	 * @param objectStore the object store
	 * @param className the class name to test supported for
	 * @return true if the feature is supported
	 */
	private static boolean isSocialFeatureSupported(ObjectStore objectStore, String className) {
		// A feature counts as supported when its class description loads. Any exception means it
		// is unsupported.
		boolean supported = true;
		try{
			P8Util.getCachedCD(objectStore, className);
		}
		catch (Exception e) {
			supported = false;
		}
		return supported;
	}
	
	/**
	 * Check if a social object is delegatable to another user
	 * @param object the social object
	 * @return true if the social object can be shared/delegated
	 */
	static boolean isDelegateAllowed(IndependentlyPersistableObject object) {
		// Every bit of the delegate right must be set, not just one of them.
		return (object.getAccessAllowed().intValue() & P8Permission.ACCESS_RIGHT_DELEGATE_ACCESS) == P8Permission.ACCESS_RIGHT_DELEGATE_ACCESS;
	}
	
	/**
	 * Test whether or not the user is an external user
	 * 
	 * @param connection the connection to use
	 * @param userId the user id, may be null or empty for the current user
	 * @return true if the user is an external user
	 * @throws if there was a problem checking if the user is external or not
	 */
	static boolean isExternalUser(P8Connection connection, String userId) throws Exception {
		// if no user id, this means current user
		if (userId == null || userId.isEmpty()) {
			// A null or empty user id means the connection's current user.
			userId = connection.getUserId();
		}
		User user = connection.retrieveUser(userId);
		// fetch the Realm property on demand if it is not present
		if (!user.getProperties().isPropertyPresent("Realm")) {
			// Realm is fetched together with its SymbolicName and PrincipalCategory, so the
			// category can be read below without another fetch.
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(1, null, null, "Realm", null);
			pf.addIncludeProperty(1, null, null, "SymbolicName", null);
			pf.addIncludeProperty(1, null, null, "PrincipalCategory", null);
			user.fetchProperties(pf);
		}
		Realm realm = user.get_Realm();
		if (realm == null) {
			// no realm -> internal user
			return false;
		}
		// check category to see if user is external
		String category = realm.get_PrincipalCategory();
		// The check is a case-sensitive substring match. A null category counts as internal.
		return category != null && category.contains("external");
	}
}
