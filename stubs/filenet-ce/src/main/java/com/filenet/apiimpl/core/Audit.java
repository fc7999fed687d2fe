// Stand-in for the content-engine client API (com.filenet.api): the events the engine records on the objects of an object store.
package com.filenet.apiimpl.core;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.filenet.api.util.Id;

/**
 * Creating, updating, checking out or in, deleting a document, folder, custom object, task or
 * annotation (a comment), and reading a document's content, stores an event of the class
 * CreationEvent, UpdateEvent, CheckoutEvent, CheckinEvent, DeletionEvent or GetContentEvent: the
 * object's id (SourceObjectId), its class (SourceClassId), the user and the time. Where the case
 * history add-on is installed, the event of a case, of a case's subfolder (CmAcmParentCase), of a
 * task (Coordinator) or of a comment on a case (AnnotatedObject) names the case (CmAcmCaseFolder)
 * and its place in the history (CmAuditSequence). Where the social collaboration add-on is
 * installed, reading a document's content also stores a ClbDownloadRecord of the document.
 */
final class Audit {
	static final Id CASE_HISTORY = new Id("{AC530ADD-0000-0000-0000-000000000003}");
	private static final Id SOCIAL_COLLABORATION = new Id("{CE511ADD-0000-0000-0000-000000000020}");
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private Audit() {
	}

	/** The events of a save: creation, check-out, check-in or deletion, otherwise an update. */
	static void saved(IndependentObjectImpl o, boolean isNew, boolean deleted) {
		boolean versioned = false;
		for (IndependentObjectImpl.Pending p : o.pending)
			if (p.kind == IndependentObjectImpl.Pending.Kind.CHECKIN || p.kind == IndependentObjectImpl.Pending.Kind.CHECKOUT) {
				record(o, p.kind == IndependentObjectImpl.Pending.Kind.CHECKIN ? "CheckinEvent" : "CheckoutEvent");
				versioned = true;
			}
		if (isNew || deleted || !versioned)
			record(o, isNew ? "CreationEvent" : deleted ? "DeletionEvent" : "UpdateEvent");
	}

	static void record(IndependentObjectImpl o, String eventClass) {
		if (!(o.home instanceof Engine.ObjectStoreData) || o.objectStore == null || !Metadata.isOfClass(o.home, o.className, "Document")
				&& !Metadata.isOfClass(o.home, o.className, "Folder") && !Metadata.isOfClass(o.home, o.className, "CustomObject")
				&& !Metadata.isOfClass(o.home, o.className, "CmTask") && !Metadata.isOfClass(o.home, o.className, "Annotation"))
			return;
		IndependentObjectImpl event = (IndependentObjectImpl) Engine.newObject(o.objectStore, "Event", eventClass, null);
		event.properties.values.put("SourceObjectId", o.id);
		event.properties.values.put("SourceClassId", Metadata.classRecord(o.home, o.className).id());
		event.properties.values.put("EventStatus", 0);
		if (o.objectStore.isAddOnInstalled(CASE_HISTORY)) {
			Object caseFolder = Metadata.isOfClass(o.home, o.className, "CmAcmCaseFolder") ? o
					: o.properties.values.get(o.properties.values.get("CmAcmParentCase") != null ? "CmAcmParentCase"
							: o.properties.values.get("AnnotatedObject") != null ? "AnnotatedObject" : "Coordinator");
			if (caseFolder instanceof Engine.Ref)
				caseFolder = Engine.materialize(o.home, ((Engine.Ref) caseFolder).id, o.connection);
			if (caseFolder instanceof IndependentObjectImpl
					&& Metadata.isOfClass(o.home, ((IndependentObjectImpl) caseFolder).className, "CmAcmCaseFolder")) {
				event.properties.values.put("CmAcmCaseFolder", caseFolder);
				event.properties.values.put("CmAuditSequence", (double) SEQUENCE.incrementAndGet());
			}
		}
		Engine.save(event);
	}

	/** A read of a document's content: its download record, where the social collaboration add-on is installed. */
	static void downloaded(IndependentObjectImpl o) {
		if (o.objectStore == null || !Metadata.isOfClass(o.home, o.className, "Document") || !o.objectStore.isAddOnInstalled(SOCIAL_COLLABORATION))
			return;
		IndependentObjectImpl record = (IndependentObjectImpl) Engine.newObject(o.objectStore, "CmAbstractPersistable", "ClbDownloadRecord", null);
		record.properties.values.put("ClbDownloadedDocument", o);
		record.properties.values.put("ClbDownloadTime", new Date());
		Engine.save(record);
	}
}
