package com.ibm.ecm.redaction;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.DatabaseType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.property.Properties;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8AnnotationExporter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class handles the redaction audit object for a single document and may be used for all
 * FileNet P8 document models.
 */
public class P8RedactionAudit {
	/**
	 * fillAnnotation stores this MIME type on every audit annotation it fills.
	 */
	public static final String REDACTION_AUDIT_MIME_TYPE = "application/x-icn-redactionaudit";	
	
	protected Document document = null;
	/**
	 * Set only by loadPropertiesFromAnnotation. A non-null id makes the audit read-only, and every
	 * setter then returns false.
	 */
	protected Id id = null;						// not null only if this is a redaction audit annotation
	
	protected String creator = null;			// only used if id is not null
	protected String lastModifier = null;		// only used if id is not null
	protected Date dateCreated = null;			// only used if id is not null
	protected Date dateLastModified = null;		// only used if id is not null
	
	protected String redactionSource = "IBM-Content Navigator";			// specifies the source that performed the redaction
	protected String processData = null;		// Opaque process data
	protected String redactionXml = null;		// Saved for when we instantiate from an existing redaction audit 
	
	protected HashSet<Id> redactionReasons = new HashSet<Id>();
	protected HashSet<Id> availableReasons = new HashSet<Id>();
	protected HashSet<Id> savedRedactions = new HashSet<Id>();
	protected HashSet<String> datacapFieldNames = new HashSet<String>();
	
	/**
	 * Sorted by page number, so iteration runs in ascending page order. Within a page, entries
	 * keep the order they were added.
	 */
	protected TreeMap<Integer, ArrayList<String>> redactionsByPage = new TreeMap<Integer, ArrayList<String>>();

	/**
	 * Instantiate a new redaction audit for the given document.
	 * @param document the FileNet P8 document
	 * @param availableReasons the ids of the available redaction reasons
	 */	
	public P8RedactionAudit(Document document, Set<String> availableReasons) {
		final String methodName = "P8RedactionAudit";
		this.document = document;
		
		// Each reason goes through Config.idToGuid. A reason that fails is logged and skipped, and
		// the rest are still added.
		for (String reason : availableReasons) {
			try {
				this.availableReasons.add(new Id(Config.idToGuid(reason)));
			} catch (Throwable t) {
				Logger.logError(this, methodName, "Adding reason \"" + reason + "\" to the list of available reasons failed.", t);
			}
		}
	}
	
	/**
	 * Instantiate this P8RedactionAudit from the given annotation.
	 * @param annotation the redaction audit annotation
	 */
	public P8RedactionAudit(Annotation annotation) {
		// Only ClbRedactionAudit annotations are loaded. Anything else, or null, leaves an empty
		// audit whose id is null and is therefore writable.
		if (annotation != null && annotation.getClassName().equals("ClbRedactionAudit")) {
			loadPropertiesFromAnnotation(annotation);
			
			String redactXml = null;
			ContentElementList contents = annotation.get_ContentElements();
			if (contents.size() > 0) {
				InputStream stream = null;
				Scanner scanner = null;
				try {
					stream = annotation.accessContentStream(0);
					if (stream != null) {
						scanner = new Scanner(stream,"UTF-8");
						// The "\\A" delimiter makes next() return the whole stream as one token.
						redactXml = scanner.useDelimiter("\\A").next();
					}	
				} finally {
					if (scanner != null) {
						scanner.close();
					}
					if (stream != null) {
						try {
							stream.close();
						} catch (Throwable t) {
							// just ignore this
						}
					}
				}						
			}
			
			// Empty content is stored as null, so getRedactionXml never returns "" for a loaded
			// audit.
			if ((redactXml != null) && redactXml.isEmpty()) {
				redactXml = null;
			}
			redactionXml = redactXml;
		}
	}
	
	/**
	 *  @return the ID for this annotation or null if this is not a redaction audit annotation.
	 */
	public Id getId() {
		return id;
	}

	/**
	 * Determines whether this is a read-only redaction audit.  Properties for redaction audit
	 * annotations are read-only.
	 */
	public boolean isReadOnly() {
		return (id != null);
	}
	
	/**
	 * Returns the creator value from the annotation.
	 */
	public String getCreator() {
		return creator;
	}	
	
	/**
	 * Returns the last modifier value from the annotation.
	 */
	public String getLastModifier() {
		return lastModifier;
	}	
	
	/**
	 * @return the creation date for the annotation.
	 */
	public Date getDateCreated() {
		return dateCreated;
	}
	
	/**
	 * @return the last-modified date for the annotation.
	 */
	public Date getDateLastModified() {
		return dateLastModified;
	}
	/**
	 * @return the redaction source.
	 */
	public String getRedactionSource() {
		return redactionSource;
	}
	
	/**
	 * Assigns the redaction source value.
	 * @param redactionSource the new redaction source
	 * @return true if successful, false otherwise
	 */	
	public boolean setRedactionSource(String redactionSource) {
		boolean set = false;
		
		if (!isReadOnly()) {
			this.redactionSource = redactionSource;
			set = true;
		}
		
		return set;
	}
	
	/**
	 * @return the process data or null if none was set. 
	 */
	public String getProcessData() {
		return processData;
	}
	
	/**
	 * Sets the process data.
	 * @return true if the process was set successfully, false otherwise.
	 */
	public boolean setProcessData(String processData) {
		boolean set = false;
		
		if (!isReadOnly()) {
			this.processData = processData;
			set = true;
		}
		
		return set;
	}
	
	/**
	 * @return an unmodifiable set of all redaction reasons involved in the current redaction operation.
	 */
	public Set<Id> getRedactionReasons() {
		return Collections.unmodifiableSet(redactionReasons);
	}
	
	/**
	 * @return an unmodifiable set of all available redaction reasons when the redaction audit was created.
	 */
	public Set<Id> getAvailableReasons() {
		return Collections.unmodifiableSet(availableReasons);
	}	
	
	/**
	 * @return an unmodifiable set of the redactions that were added during the current redaction operation.
	 */
	public Set<Id> getSavedRedactions() {
		return Collections.unmodifiableSet(savedRedactions);
	}
	
	/**
	 * @return an unmodifiable set of the DataCap field names.
	 */
	public Set<String> getDatacapFieldNames() {
		return Collections.unmodifiableSet(datacapFieldNames);
	}

	/**
	 * Adds a name of a DataCap generated redaction to this audit.
	 * @param datacapFieldName the field name
	 * @return true if successful, false otherwise
	 */
	public boolean addDatacapFieldName(String datacapFieldName) {
		boolean set = false;
		
		if (!isReadOnly() && datacapFieldName != null) {
			datacapFieldNames.add(datacapFieldName);
			set = true;
		}
		
		return set;
	}

	/**
	 * Adds information about a saved annotation redaction to this audit.
	 * @param reason the guid of the redaction reason
	 * @param annotationId the guid of the saved redaction annotation
	 * @param page the page number
	 * @param savedAnnotationXml an XML description of what was redacted by the annotation.
	 * @return true if successful, false otherwise
	 */
	public boolean addSavedAnnotation(Id reason, Id annotationId, int page, String savedAnnotationXml) {
		boolean set = false;
		
		// Every argument is required and page must be 1 or more. The reason, the saved id and the
		// page XML are recorded together or not at all.
		if (!isReadOnly() && reason != null && annotationId != null && page > 0 && savedAnnotationXml != null) {
			addRedactionReason(reason);
			addSavedRedaction(annotationId);
			addRedactionByPage(page, savedAnnotationXml);
			set = true;
		}
		
		return set;
	}	
	
	/**
	 * Adds information about a deleted annotation redaction to this audit.
	 * @param page the page number
	 * @param deletedAnnotationXml an XML description of what was redacted by the annotation.
	 * @return true if successful, false otherwise
	 */
	public boolean addDeletedAnnotation(int page, String deletedAnnotationXml) {
		boolean set = false;
		
		// Only the page XML is recorded; no reason or annotation id is added.
		if (!isReadOnly() && page > 0 && deletedAnnotationXml != null) {
			addRedactionByPage(page, deletedAnnotationXml);
			set = true;
		}
		
		return set;
	}	
	
	/**
	 * @return the redaction XML for saved redaction annotations and all removed redaction annotations,
	 * or null if no annotations were saved or removed.
	 */
	public String getRedactionXml() {
		String redactXml = null;
		
		// A read-only audit returns the XML it was loaded or saved with. Otherwise the XML is
		// built from the page map, and an empty map gives null.
		if (isReadOnly()) {
			redactXml = redactionXml;
		} else if (redactionsByPage.size() > 0) {
			redactXml = P8AnnotationExporter.getRedactionXml(redactionsByPage);
		}
		
		return redactXml;
	}
	
	/**
	 * Creates the redaction audit annotation in the repository for this P8RedactionAudit. The redaction audit
	 * is not saved if this is already read-only.
	 * @return the redaction audit annotation object or <code>null</code> if none was created
	 */
	public Annotation save() {
		final String methodName = "save";
		
		Annotation redactionAuditAnnotation = null;

		// Saves only when the audit is writable and has at least one page entry.
		if (!isReadOnly() && !redactionsByPage.isEmpty()) {
			Annotation annotation = Factory.Annotation.createInstance(document.getObjectStore(), "ClbRedactionAudit");
			ContentElementList docContentElements = document.get_ContentElements();
			// The audit is tied to the sequence number of the document's first content element.
			ContentElement docContentElement = (ContentElement) docContentElements.get(0);
			Integer elementSequenceNumber = docContentElement.get_ElementSequenceNumber();
			
			redactionXml = fillAnnotation(annotation, elementSequenceNumber);
			
			// REFRESH fills in the id, creator and dates that loadPropertiesFromAnnotation reads.
			// After that the audit is read-only, so a second save() returns null.
			annotation.save(RefreshMode.REFRESH);
			
			loadPropertiesFromAnnotation(annotation);
			
			redactionAuditAnnotation = annotation;
		}
		
		return redactionAuditAnnotation;
	}
	
	/**
	 * Add the redaction audit annotation for this P8RedactionAudit to the batch. The redaction audit
	 * is not saved If this is already read-only.
	 * @param ub the updating batch
	 */
	public void addToBatch(UpdatingBatch ub) {
		final String methodName = "saveToBatch";
		
		if (!isReadOnly() && !redactionsByPage.isEmpty()) {
			ObjectStore objectStore = document.getObjectStore();
	
			Annotation annotation = null;
	
			try {
				// Try to add with sequential id if the Object Store has it set.
				if (objectStore.get_UseSequentialIds()) {
					DatabaseType dbType = objectStore.get_DatabaseConnection().get_DatabaseType();
	
					annotation = Factory.Annotation.createInstance(objectStore, "ClbRedactionAudit",
							Id.createSequentialId(dbType));
				} else {
					annotation = Factory.Annotation.createInstance(objectStore, "ClbRedactionAudit",
							Id.createId());
				}
			} catch (Throwable e) {
				// Fall back to a newly created id.
				annotation = Factory.Annotation.createInstance(objectStore, "ClbRedactionAudit", Id.createId());
			}
			
			// Element sequence number 0 is used here rather than the document's element number.
			// The audit is not reloaded, so this instance stays writable.
			fillAnnotation(annotation, 0);
			
			// The annotation is persisted only when the caller updates the batch.
			ub.add(annotation, null);
		}
	}
	
	/*
	 * Fills the given annotation with properties, attributes, and content for this redaction audit.
	 * @param annotation the P8 annotation to receive the values from this redaction audit
	 * @param elementSequenceNumber the sequence number for the annotated content element
	 * @return the inserted XML string
	 */
	private String fillAnnotation(Annotation annotation, int elementSequenceNumber) {
		final String methodName = "fillAnnotation";
		
		annotation.set_AnnotatedObject(document);
		annotation.set_AnnotatedContentElement(elementSequenceNumber);

		Properties properties = annotation.getProperties();
		properties.putValue("MimeType", REDACTION_AUDIT_MIME_TYPE);
		
		properties.putValue("ClbRedactionSource", redactionSource);
		properties.putValue("ClbProcessData", processData);
		// Empty sets are stored as null lists, and loading a null list gives an empty set again.
		properties.putValue("ClbRedactionReasons", saveIdSet(redactionReasons));
		properties.putValue("ClbAvailableReasons", saveIdSet(availableReasons));
		properties.putValue("ClbSavedRedactions",  saveIdSet(savedRedactions));
		properties.putValue("ClbDatacapFieldNames", saveStringSet(datacapFieldNames));

		String redactXml = getRedactionXml();
		// A content element is added only for non-empty XML. If encoding fails, the error is
		// logged and the annotation is kept without content.
		if ((redactXml != null) && !redactXml.isEmpty()) {
			ContentElementList contentElements = Factory.ContentElement.createList();
			ContentTransfer contentTransfer = Factory.ContentTransfer.createInstance();
			InputStream is = null;
		
			try {
				is = new ByteArrayInputStream(redactXml.getBytes("UTF-8"));
				contentTransfer.setCaptureSource(is);
				contentElements.add(contentTransfer);
				annotation.set_ContentElements(contentElements);
			}  catch (Throwable t) {
				Logger.logError(this, methodName, "Error storing the redaction XML in the redaction audit content element.", t);
			}
		}
		
		return redactXml;
	}
	
	private void loadIdSet(HashSet<Id> idSet, IdList idList) {
		// Cleared first, so loaded values replace the current contents rather than merging with
		// them.
		idSet.clear();
		if (idList != null && !idList.isEmpty()) {
			for (Object idObj : idList) {
				idSet.add((Id)idObj);
			}
		}		
	}
	
	private IdList saveIdSet(HashSet<Id> idSet) {
		IdList idList = null;
		
		if (idSet.size() > 0) {
			idList = Factory.IdList.createList();
			for (Id id : idSet) {
				idList.add(id);
			}
		}
		
		return idList;
	}		
	
	private void loadStringSet(HashSet<String> stringSet, StringList stringList) {
		stringSet.clear();
		if (stringList != null && !stringList.isEmpty()) {
			for (Object stringObj : stringList) {
				stringSet.add((String)stringObj);
			}
		}		
	}
	
	private StringList saveStringSet(HashSet<String> stringSet) {
		StringList stringList = null;
		
		if (stringSet.size() > 0) {
			stringList = Factory.StringList.createList();
			for (String s : stringSet) {
				stringList.add(s);
			}
		}
		
		return stringList;
	}
	
	/**
	 * Returns false for a duplicate reason as well as for a read-only audit.
	 */
	private boolean addRedactionReason(Id redactionReason) {
		boolean added = false;
		
		if (!isReadOnly() && redactionReason != null) {
			added = redactionReasons.add(redactionReason);
		}
		
		return added;
	}
	
	private boolean addSavedRedaction(Id savedRedaction) {
		boolean added = false;
		
		if (!isReadOnly() && savedRedaction != null) {
			added = savedRedactions.add(savedRedaction);
		}
		
		return added;
	}	
	
	private void addRedactionByPage(int page, String annotationXml) {
		ArrayList<String> pageAnnotations = redactionsByPage.get(page);
		
		if (pageAnnotations == null) {
			pageAnnotations = new ArrayList<String>();
			redactionsByPage.put(page, pageAnnotations);
		}
		
		pageAnnotations.add(annotationXml);
	}	
	
	/*
	 * This method should be called whenever the Id of the redaction audit is initialized,
     * such as instantiation or after save().
	 */
	private void loadPropertiesFromAnnotation(Annotation annotation) {
		// Must run after the annotation has an id. Every field, including redactionSource, is
		// overwritten with the stored values.
		id = annotation.get_Id();
		creator = annotation.get_Creator();
		lastModifier = annotation.get_LastModifier();
		dateCreated = annotation.get_DateCreated();
		dateLastModified = annotation.get_DateLastModified();

		Properties properties = annotation.getProperties();

		redactionSource = properties.getStringValue("ClbRedactionSource");
		processData = properties.getStringValue("ClbProcessData");
		loadIdSet(redactionReasons, properties.getIdListValue("ClbRedactionReasons"));
		loadIdSet(availableReasons, properties.getIdListValue("ClbAvailableReasons"));
		loadIdSet(savedRedactions, properties.getIdListValue("ClbSavedRedactions"));
		loadStringSet(datacapFieldNames, properties.getStringListValue("ClbDatacapFieldNames"));
	}
}
