// Stand-in for the content-engine client API (com.filenet.api): documents, their content and versions.
package com.filenet.apiimpl.core;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Versionable;
import com.filenet.api.core.WorkflowDefinition;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.util.Id;

/**
 * A document version. The versions of a document share a version series; numbers and states
 * (released 1, in process 2, reservation 3, superseded 4) change on check-in, promotion and
 * demotion. A check-out adds a reservation (a new version object) that check-in turns into
 * the next version; cancelling the check-out deletes it.
 */
public class DocumentImpl extends IndependentObjectImpl implements Document {

	DocumentImpl(String className) {
		super(className);
	}

	public InputStream accessContentStream(int elementIndex) {
		return content(get_ContentElements(), elementIndex);
	}

	public void checkout(ReservationType type, Id reservationId, String reservationClass, Properties reservationProperties) {
		pending.add(new Pending(Pending.Kind.CHECKOUT, type, reservationId, reservationClass, reservationProperties));
	}

	/**
	 * The autoClassify argument is ignored in this stub, whereas the real API can use it to
	 * classify the content at check-in.
	 */
	public void checkin(AutoClassify autoClassify, CheckinType checkinType) {
		pending.add(new Pending(Pending.Kind.CHECKIN, checkinType == null ? CheckinType.MAJOR_VERSION : checkinType));
	}

	/**
	 * Returns the reservation of the series marked for deletion; saving it (this object or any
	 * other view of the reservation) deletes it.
	 */
	public Versionable cancelCheckout() {
		DocumentImpl reservation = status() == VersionStatus.RESERVATION ? this : (DocumentImpl) seriesValue(this, "Reservation");
		if (reservation == null)
			throw Engine.error(ExceptionCode.E_NOT_SUPPORTED, "no reservation", id);
		reservation.delete();
		synchronized (CANCELLED) {
			CANCELLED.add(reservation.id);
		}
		return reservation;
	}

	/** Reservations whose check-out was cancelled, deleted on their next save. */
	static final Set<Id> CANCELLED = new HashSet<>();

	public void promoteVersion() {
		pending.add(new Pending(Pending.Kind.PROMOTE));
	}

	public void demoteVersion() {
		pending.add(new Pending(Pending.Kind.DEMOTE));
	}

	VersionStatus status() {
		Object v = properties.values.get("VersionStatus");
		return v == null ? null : VersionStatus.getInstanceFromInt((Integer) v);
	}

	int number(String name) {
		Object v = properties.values.get(name);
		return v == null ? 0 : (Integer) v;
	}

	Id seriesId() {
		Object v = properties.values.get("VersionSeries");
		if (v instanceof Engine.Ref)
			return ((Engine.Ref) v).id;
		return v instanceof IndependentObjectImpl ? ((IndependentObjectImpl) v).id : null;
	}

	// ------------------------------------------------------------------ save

	@Override
	void beforeSave(boolean isNew) {
		super.beforeSave(isNew);
		numberElements(get_ContentElements());
		if (properties.values.get("MimeType") == null && get_ContentElements() != null && !get_ContentElements().isEmpty())
			properties.values.put("MimeType", ((com.filenet.api.core.ContentElement) get_ContentElements().get(0)).get_ContentType());
		if (isNew && seriesId() == null) {
			Engine.Record series = new Engine.Record("VersionSeries");
			Id seriesId = Id.createId();
			series.values.put("Id", seriesId);
			series.values.put("Creator", properties.values.get("Creator"));
			series.values.put("DateCreated", properties.values.get("DateCreated"));
			series.values.put("UpdateSequenceNumber", 1);
			home.records.put(seriesId, series);
			properties.values.put("VersionSeries", new Engine.Ref(home, seriesId));
			properties.values.put("VersionStatus", VersionStatus.RESERVATION.getValue());
			properties.values.put("MajorVersionNumber", 0);
			properties.values.put("MinorVersionNumber", 1);
			properties.values.put("IsCurrentVersion", Boolean.TRUE);
			properties.values.put("IsReserved", Boolean.TRUE);
			properties.values.put("ReservationType", ReservationType.EXCLUSIVE.getValue());
			properties.values.putIfAbsent("ContentElements", new SubListImpl());
		}
		if (isNew && properties.values.get("IsVersioningEnabled") == null)
			properties.values.put("IsVersioningEnabled", Boolean.TRUE);
		if (isNew && properties.values.get("CompoundDocumentState") == null)
			properties.values.put("CompoundDocumentState", 0);
		List<DocumentImpl> others = versions(this);
		others.remove(this);
		for (Pending p : pending) {
			switch (p.kind) {
			case CHECKOUT:
				if (status() == VersionStatus.RESERVATION || seriesValue(this, "Reservation") != null)
					throw Engine.error(ExceptionCode.E_RESERVATION_EXISTS, id);
				break;
			case CHECKIN:
				if (status() == null && home.records.get(id) != null) properties.values.put("VersionStatus", home.records.get(id).values.get("VersionStatus"));
				if (status() != VersionStatus.RESERVATION)
					throw Engine.error(ExceptionCode.E_NOT_SUPPORTED, "check-in of a version that is not a reservation", id);
				int major = 0, minor = 0;
				for (DocumentImpl v : others)
					if (v.status() != VersionStatus.RESERVATION && (v.number("MajorVersionNumber") > major
							|| v.number("MajorVersionNumber") == major && v.number("MinorVersionNumber") > minor)) {
						major = v.number("MajorVersionNumber");
						minor = v.number("MinorVersionNumber");
					}
				boolean toMajor = p.args[0] == CheckinType.MAJOR_VERSION;
				setVersion(toMajor ? major + 1 : major, toMajor ? 0 : minor + 1, toMajor ? VersionStatus.RELEASED : VersionStatus.IN_PROCESS);
				break;
			case PROMOTE:
				if (status() != VersionStatus.IN_PROCESS)
					throw Engine.error(ExceptionCode.E_NOT_SUPPORTED, "promotion of a version that is not in process", id);
				setVersion(number("MajorVersionNumber") + 1, 0, VersionStatus.RELEASED);
				break;
			case DEMOTE:
				if (status() != VersionStatus.RELEASED)
					throw Engine.error(ExceptionCode.E_NOT_SUPPORTED, "demotion of a version that is not released", id);
				int previous = number("MajorVersionNumber") - 1, last = 0;
				for (DocumentImpl v : others)
					if (v.number("MajorVersionNumber") == previous)
						last = Math.max(last, v.number("MinorVersionNumber"));
				setVersion(previous, last + 1, VersionStatus.IN_PROCESS);
				break;
			default:
			}
		}
	}

	private void setVersion(int major, int minor, VersionStatus status) {
		properties.values.put("MajorVersionNumber", major);
		properties.values.put("MinorVersionNumber", minor);
		properties.values.put("VersionStatus", status.getValue());
		properties.values.put("IsCurrentVersion", Boolean.TRUE);
		properties.values.put("IsReserved", Boolean.FALSE);
		properties.values.remove("ReservationType");
	}

	@Override
	void afterSave(Engine.Record stored) {
		super.afterSave(stored);
		for (Pending p : pending) {
			if (p.kind == Pending.Kind.CHECKOUT)
				reserve(stored, (ReservationType) p.args[0], (Id) p.args[1], (String) p.args[2], (Properties) p.args[3]);
			if (p.kind == Pending.Kind.CHECKIN || p.kind == Pending.Kind.PROMOTE || p.kind == Pending.Kind.DEMOTE)
				settleSeries(stored);
		}
	}

	/** Adds the reservation: a copy of this version with the next minor number; this version is the one reserved. */
	private void reserve(Engine.Record stored, ReservationType type, Id reservationId, String reservationClass, Properties values) {
		Engine.Record r = new Engine.Record(reservationClass == null ? stored.className
				: Metadata.symbolicName(home, reservationClass));
		for (Map.Entry<String, Object> e : stored.values.entrySet())
			r.values.put(e.getKey(), Engine.detach(Engine.attach(e.getValue(), connection)));
		if (values != null)
			for (Map.Entry<String, Object> e : ((PropertiesImpl) values).values.entrySet())
				if (!isVersionProperty(e.getKey()))
					r.values.put(e.getKey(), Engine.detach(e.getValue()));
		Id rid = reservationId == null ? Id.createId() : reservationId;
		String user = Security.currentUserName();
		Date now = new Date();
		r.values.put("Id", rid);
		r.values.put("Creator", user);
		r.values.put("Owner", user);
		r.values.put("DateCreated", now);
		r.values.put("LastModifier", user);
		r.values.put("DateLastModified", now);
		r.values.put("UpdateSequenceNumber", 1);
		r.values.put("VersionStatus", VersionStatus.RESERVATION.getValue());
		r.values.putIfAbsent("ContentElements", new SubListImpl());
		r.values.put("MinorVersionNumber", number("MinorVersionNumber") + 1);
		r.values.put("IsCurrentVersion", Boolean.FALSE);
		r.values.put("IsReserved", Boolean.FALSE);
		r.values.put("ReservationType", type == null || type == ReservationType.OBJECT_STORE_DEFAULT
				? ReservationType.COLLABORATIVE.getValue() : type.getValue());
		home.records.put(rid, r);
		stored.values.put("IsReserved", Boolean.TRUE);
	}

	private static boolean isVersionProperty(String name) {
		return name.matches("Id|VersionSeries|VersionStatus|MajorVersionNumber|MinorVersionNumber|IsCurrentVersion|IsReserved|ReservationType"
				+ "|Creator|DateCreated|UpdateSequenceNumber");
	}

	/** After a new version: older versions are superseded, only the newest is current. */
	private void settleSeries(Engine.Record stored) {
		int status = (Integer) stored.values.get("VersionStatus");
		for (Engine.Record v : seriesRecords(seriesId())) {
			if (v == stored)
				continue;
			int s = (Integer) v.values.get("VersionStatus");
			if (s != VersionStatus.RESERVATION.getValue()) {
				v.values.put("IsCurrentVersion", Boolean.FALSE);
				v.values.put("IsReserved", Boolean.FALSE);
				if (status == VersionStatus.RELEASED.getValue() || s == VersionStatus.IN_PROCESS.getValue())
					v.values.put("VersionStatus", VersionStatus.SUPERSEDED.getValue());
			}
		}
	}

	@Override
	void beforeDelete() {
		deleteReferrers("ReferentialContainmentRelationship", "Head");
		deleteReferrers("Annotation", "AnnotatedObject");
		deleteReferrers("ComponentRelationship", "ParentComponent");
		deleteReferrers("ComponentRelationship", "ChildComponent");
		List<Engine.Record> rest = seriesRecords(seriesId());
		rest.removeIf(r -> r.id().equals(id));
		if (rest.isEmpty()) {
			home.records.remove(seriesId());
			return;
		}
		if (status() == VersionStatus.RESERVATION) {
			for (Engine.Record v : rest)
				v.values.put("IsReserved", Boolean.FALSE);
		} else if (Boolean.TRUE.equals(properties.values.get("IsCurrentVersion"))) {
			rest.sort(NEWEST_FIRST);
			for (Engine.Record v : rest)
				if ((Integer) v.values.get("VersionStatus") != VersionStatus.RESERVATION.getValue()) {
					v.values.put("IsCurrentVersion", Boolean.TRUE);
					break;
				}
		}
	}

	// ------------------------------------------------------------------ computed values

	@Override
	Object computed(String name) {
		switch (name) {
		case "ContentElementsPresent":
			SubListImpl.StringListImpl types = new SubListImpl.StringListImpl();
			ContentElementList elements = get_ContentElements();
			if (elements != null)
				for (Object e : elements)
					types.add(((ContentElement) e).get_ContentType());
			return types;
		case "ContentSize":
			return size(get_ContentElements());
		case "FoldersFiledIn":
			List<IndependentObjectImpl> folders = new ArrayList<>();
			for (IndependentObjectImpl rcr : containers())
				folders.add((IndependentObjectImpl) rcr.properties.getObjectValue("Tail"));
			return new SubSetImpl(folders);
		case "Containers":
			return new SubSetImpl(containers());
		case "Annotations":
			return new SubSetImpl(referrers(this, "Annotation", "AnnotatedObject", null));
		case "ChildRelationships":
			return new SubSetImpl(referrers(this, "ComponentRelationship", "ParentComponent", null));
		case "ParentRelationships":
			return new SubSetImpl(referrers(this, "ComponentRelationship", "ChildComponent", null));
		case "ChildDocuments":
			return new SubSetImpl(referrers(this, "ComponentRelationship", "ParentComponent", "ChildComponent"));
		case "ParentDocuments":
			return new SubSetImpl(referrers(this, "ComponentRelationship", "ChildComponent", "ParentComponent"));
		case "AuditedEvents":
			return new SubSetImpl(referrers(this, "Event", "SourceObjectId", null));
		case "WorkflowSubscriptions":
			// This is always an empty set in this stub, while the real API returns the workflow
			// subscriptions that target the document.
			return new SubSetImpl(new ArrayList<>());
		case "IcnBoxShareRecords":
			return Metadata.definitionOf(home, className, name) == null ? null : new SubSetImpl(referrers(this, "IcnBoxShareRecord", "IcnBoxSharedDocument", null));
		case "Versions":
			return new SubSetImpl(versions(this));
		case "CurrentVersion":
		case "ReleasedVersion":
		case "Reservation":
			return seriesValue(this, name);
		default:
			return super.computed(name);
		}
	}

	/** The relationships that file this document (or another version of it) in a folder. */
	private List<IndependentObjectImpl> containers() {
		List<IndependentObjectImpl> l = new ArrayList<>();
		Id series = seriesId();
		for (Engine.Record r : Engine.records(home))
			if (Metadata.isOfClass(home, r.className, "ReferentialContainmentRelationship") && r.values.get("Head") instanceof Engine.Ref) {
				Engine.Record head = home.records.get(((Engine.Ref) r.values.get("Head")).id);
				if (head != null && (head.id().equals(id) || series != null && head.values.get("VersionSeries") instanceof Engine.Ref
						&& ((Engine.Ref) head.values.get("VersionSeries")).id.equals(series)))
					l.add(Engine.materialize(home, r, connection));
			}
		return l;
	}

	/**
	 * The stored objects of a class whose property refers to the object (or holds its id);
	 * with {@code other} set, the objects that those refer to by that property instead.
	 */
	static List<IndependentObjectImpl> referrers(IndependentObjectImpl o, String className, String property, String other) {
		List<IndependentObjectImpl> l = new ArrayList<>();
		if (o.id == null)
			return l;
		for (Engine.Record r : Engine.records(o.home)) {
			Object v = r.values.get(property);
			if (Metadata.isOfClass(o.home, r.className, className) && (o.refersTo(v) || o.id.equals(v))) {
				IndependentObjectImpl found = Engine.materialize(o.home, r, o.connection);
				Object target = other == null ? found : found.properties.getObjectValue(other);
				if (target != null)
					l.add((IndependentObjectImpl) target);
			}
		}
		return l;
	}

	/** Numbers the content elements and sums their sizes. */
	static void numberElements(ContentElementList elements) {
		if (elements == null)
			return;
		int i = 0;
		for (Object e : elements)
			((EngineObjectImpl) e).properties.values.put("ElementSequenceNumber", i++);
	}

	private static Double size(ContentElementList elements) {
		if (elements == null)
			return null;
		double size = 0;
		for (Object e : elements)
			if (e instanceof ContentTransfer && ((ContentTransfer) e).get_ContentSize() != null)
				size += ((ContentTransfer) e).get_ContentSize();
		return size;
	}

	// ------------------------------------------------------------------ series

	private static final Comparator<Engine.Record> NEWEST_FIRST = (a, b) -> {
		int c = Integer.compare((Integer) b.values.get("MajorVersionNumber"), (Integer) a.values.get("MajorVersionNumber"));
		return c != 0 ? c : Integer.compare((Integer) b.values.get("MinorVersionNumber"), (Integer) a.values.get("MinorVersionNumber"));
	};

	private List<Engine.Record> seriesRecords(Id series) {
		return seriesRecords(home, series);
	}

	private static List<Engine.Record> seriesRecords(Engine.Repository home, Id series) {
		List<Engine.Record> l = new ArrayList<>();
		if (series != null)
			for (Engine.Record r : Engine.records(home))
				if (r.values.get("VersionSeries") instanceof Engine.Ref && ((Engine.Ref) r.values.get("VersionSeries")).id.equals(series))
					l.add(r);
		l.sort(NEWEST_FIRST);
		return l;
	}

	/** All versions of the series of a document or of a version series, newest first. */
	static List<DocumentImpl> versions(IndependentObjectImpl o) {
		Id series = o instanceof DocumentImpl ? ((DocumentImpl) o).seriesId() : o.id;
		List<DocumentImpl> l = new ArrayList<>();
		for (Engine.Record r : seriesRecords(o.home, series))
			l.add((DocumentImpl) Engine.materialize(o.home, r, o.connection));
		return l;
	}

	/** CurrentVersion, ReleasedVersion, Reservation or IsReserved of the series. */
	static Object seriesValue(IndependentObjectImpl o, String name) {
		DocumentImpl reservation = null, current = null, released = null;
		for (DocumentImpl v : versions(o)) {
			VersionStatus s = v.status();
			if (s == VersionStatus.RESERVATION) {
				if (reservation == null)
					reservation = v;
			} else {
				if (current == null)
					current = v;
				if (released == null && s == VersionStatus.RELEASED)
					released = v;
			}
		}
		switch (name) {
		case "Reservation":
			return reservation;
		case "IsReserved":
			return reservation != null;
		case "ReleasedVersion":
			return released;
		default:
			return current != null ? current : reservation;
		}
	}

	/** A document that holds a workflow definition. */
	public static class WorkflowDefinitionImpl extends DocumentImpl implements WorkflowDefinition {
		WorkflowDefinitionImpl(String className) {
			super(className);
		}
	}
}
