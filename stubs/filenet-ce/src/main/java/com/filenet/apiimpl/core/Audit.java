// Stand-in for the content-engine client API (com.filenet.api): the events the engine records on the objects of an object store.
package com.filenet.apiimpl.core;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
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
 * installed, reading a document's content also stores a ClbDownloadRecord of the document, and
 * saving or deleting a comment, recommendation, tag or download record of a document keeps the
 * ClbSummaryData of its version series: the counts of its comments, recommendations and download
 * records, and its tags (ClbTags, the ClbTag objects whose ClbSummaryData it is).
 */
final class Audit {
	static final Id CASE_HISTORY = new Id("{AC530ADD-0000-0000-0000-000000000003}");
	private static final Id SOCIAL_COLLABORATION = new Id("{CE511ADD-0000-0000-0000-000000000020}");
	private static final AtomicLong SEQUENCE = new AtomicLong();
	/** The social classes: their version series property and the count of the summary data they give. */
	private static final String[][] SOCIAL = { { "ClbDocumentComment", "ClbCommentedVersionSeries", "ClbCommentCount" },
			{ "ClbRecommendation", "ClbRecommendedVersionSeries", "ClbRecommendationCount" }, { "ClbDownloadRecord", "ClbDownloadVersionSeries", "ClbDownloadCount" },
			{ "ClbTag", "ClbTaggedVersionSeries", null } };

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
		summarize(o, deleted);
	}

	/** The summary data of the version series of a saved or deleted social object, counted anew; a saved tag refers to it. */
	private static void summarize(IndependentObjectImpl o, boolean deleted) {
		if (!(o.home instanceof Engine.ObjectStoreData))
			return;
		String[] social = null;
		for (String[] s : SOCIAL)
			if (Metadata.isOfClass(o.home, o.className, s[0]))
				social = s;
		Object series = social == null ? null : Engine.detach(o.properties.values.get(social[1]));
		if (!(series instanceof Engine.Ref))
			return;
		Engine.Record summary = null;
		Map<String, Integer> counts = new HashMap<>();
		for (Engine.Record r : Engine.records(o.home)) {
			if (series.equals(r.values.get("ClbSummaryVersionSeries")) && Metadata.isOfClass(o.home, r.className, "ClbSummaryData"))
				summary = r;
			for (String[] s : SOCIAL)
				if (s[2] != null && series.equals(r.values.get(s[1])) && Metadata.isOfClass(o.home, r.className, s[0]))
					counts.merge(s[2], 1, Integer::sum);
		}
		IndependentObjectImpl data = summary != null ? Engine.materialize(o.home, summary, o.connection)
				: (IndependentObjectImpl) Engine.newObject(o.objectStore, "CmAbstractPersistable", "ClbSummaryData", null);
		data.properties.values.put("ClbSummaryVersionSeries", series);
		for (String[] s : SOCIAL)
			if (s[2] != null)
				data.properties.values.put(s[2], counts.getOrDefault(s[2], 0));
		Engine.save(data);
		if (!deleted && social[2] == null)
			o.home.records.get(o.id).values.put("ClbSummaryData", new Engine.Ref(o.home, data.id));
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
