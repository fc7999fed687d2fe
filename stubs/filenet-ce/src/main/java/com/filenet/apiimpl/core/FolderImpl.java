// Stand-in for the content-engine client API (com.filenet.api): folders and what they contain.
package com.filenet.apiimpl.core;

import java.util.ArrayList;
import java.util.List;

import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.core.DynamicReferentialContainmentRelationship;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;

/**
 * A folder: a name unique among the sub-folders of its parent (the root folder has none).
 * Objects are filed in a folder by containment relationships (Tail = folder, Head = object);
 * documents are filed with the dynamic kind, which follows the versions of the document.
 */
public class FolderImpl extends IndependentObjectImpl implements Folder {

	FolderImpl(String className) {
		super(className);
	}

	public Folder createSubFolder(String folderName) {
		FolderImpl sub = (FolderImpl) IndependentObjectImpl.create(home, "Folder", connection);
		sub.id = Id.createId();
		sub.set_Parent(this);
		sub.set_FolderName(folderName);
		return sub;
	}

	public ReferentialContainmentRelationship file(IndependentlyPersistableObject containee, AutoUniqueName autoUniqueName,
			String containmentName, DefineSecurityParentage defineSecurityParentage) {
		String relationshipClass = containee instanceof DocumentImpl ? "DynamicReferentialContainmentRelationship"
				: "ReferentialContainmentRelationship";
		RelationshipImpl rcr = (RelationshipImpl) IndependentObjectImpl.create(home, relationshipClass, connection);
		rcr.id = Id.createId();
		rcr.autoUnique = autoUniqueName == AutoUniqueName.AUTO_UNIQUE;
		rcr.set_Tail(this);
		rcr.set_Head(containee);
		rcr.set_ContainmentName(containmentName);
		if (defineSecurityParentage == DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE)
			containee.getProperties().putValue("SecurityFolder", this);
		return rcr;
	}

	/** Marks the relationship that files the object here for deletion; save it to take effect. */
	public ReferentialContainmentRelationship unfile(IndependentlyPersistableObject containee) {
		IndependentObjectImpl head = (IndependentObjectImpl) containee;
		for (IndependentObjectImpl rcr : DocumentImpl.referrers(this, "ReferentialContainmentRelationship", "Tail", null)) {
			IndependentObjectImpl h = (IndependentObjectImpl) rcr.properties.getObjectValue("Head");
			if (h != null && (h.id.equals(head.id) || h instanceof DocumentImpl && head instanceof DocumentImpl
					&& ((DocumentImpl) h).seriesId().equals(((DocumentImpl) head).seriesId()))) {
				rcr.delete();
				return (ReferentialContainmentRelationship) rcr;
			}
		}
		throw Engine.error(ExceptionCode.E_OBJECT_NOT_FOUND, "containment", containee);
	}

	public void move(Folder newParent) {
		set_Parent(newParent);
	}

	public Boolean isLocked() {
		return properties.values.get("LockOwner") != null;
	}

	public void unlock() {
		properties.values.put("LockOwner", null);
	}

	// ------------------------------------------------------------------ save

	@Override
	void beforeSave(boolean isNew) {
		super.beforeSave(isNew);
		if (isNew && properties.values.get("IsHiddenContainer") == null) properties.values.put("IsHiddenContainer", Boolean.FALSE);
		if (isNew && properties.values.get("InheritParentPermissions") == null) properties.values.put("InheritParentPermissions", Boolean.FALSE);
		if (isRoot())
			return;
		String name = get_FolderName();
		// Only a slash is refused here; the content engine also rejects folder names containing
		// characters such as backslash, colon, asterisk, question mark, quote, angle brackets and
		// the vertical bar.
		if (name == null || name.isEmpty() || name.contains("/"))
			throw Engine.error(ExceptionCode.E_BAD_VALUE, "FolderName", name);
		FolderImpl parent = (FolderImpl) get_Parent();
		if (parent == null)
			throw Engine.error(ExceptionCode.E_REQUIRED_VALUE_ABSENT, "Parent");
		for (FolderImpl p = parent; p != null; p = (FolderImpl) p.get_Parent())
			if (p.id.equals(id))
				throw Engine.error(ExceptionCode.E_BAD_VALUE, "Parent", parent);
		for (IndependentObjectImpl sibling : DocumentImpl.referrers(parent, "Folder", "Parent", null))
			if (!sibling.id.equals(id) && name.equalsIgnoreCase(((FolderImpl) sibling).get_FolderName()))
				throw Engine.error(ExceptionCode.E_NOT_UNIQUE, name);
	}

	@Override
	void afterSave(Engine.Record stored) {
		super.afterSave(stored);
		if (loaded == null)
			CaseHandlers.stored(this);
	}

	@Override
	void beforeDelete() {
		if (!DocumentImpl.referrers(this, "Folder", "Parent", null).isEmpty()
				|| !DocumentImpl.referrers(this, "ReferentialContainmentRelationship", "Tail", null).isEmpty())
			throw Engine.error(ExceptionCode.E_OBJECT_REFERENCED, "folder is not empty", get_PathName());
		deleteReferrers("ReferentialContainmentRelationship", "Head");
		deleteReferrers("Annotation", "AnnotatedObject");
	}

	boolean isRoot() {
		return objectStore != null && id != null && id.equals(objectStore.data.self.values.get("RootFolderId"));
	}

	// ------------------------------------------------------------------ computed values

	@Override
	Object computed(String name) {
		switch (name) {
		case "PathName":
			if (isRoot())
				return "/";
			FolderImpl parent = (FolderImpl) get_Parent();
			String parentPath = parent == null ? "" : parent.get_PathName();
			return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + get_FolderName();
		case "SubFolders":
			return new SubSetImpl(DocumentImpl.referrers(this, "Folder", "Parent", null));
		case "CoordinatedTasks":
			return new SubSetImpl(DocumentImpl.referrers(this, "CmTask", "Coordinator", null));
		case "Containees":
			return new SubSetImpl(DocumentImpl.referrers(this, "ReferentialContainmentRelationship", "Tail", null));
		case "ContainedDocuments":
			List<IndependentObjectImpl> docs = new ArrayList<>();
			for (IndependentObjectImpl head : DocumentImpl.referrers(this, "ReferentialContainmentRelationship", "Tail", "Head"))
				if (head instanceof DocumentImpl)
					docs.add(head);
			return new SubSetImpl(docs);
		case "Containers":
			return new SubSetImpl(DocumentImpl.referrers(this, "ReferentialContainmentRelationship", "Head", null));
		case "Annotations":
			return new SubSetImpl(DocumentImpl.referrers(this, "Annotation", "AnnotatedObject", null));
		case "WorkflowSubscriptions":
			// This stub always gives an empty set; the content engine returns the workflow
			// subscriptions that target this folder.
			return new SubSetImpl(new ArrayList<>());
		default:
			return super.computed(name);
		}
	}

	/** The folder or document at a path of the store ("/a/b" or "/a/b/containment name"), or null. */
	static IndependentObjectImpl atPath(ObjectStoreImpl os, String path) {
		IndependentObjectImpl current = Engine.materialize(os.data, (Id) os.data.self.values.get("RootFolderId"), os.connection);
		for (String part : path.split("/")) {
			if (part.isEmpty() || current == null)
				continue;
			IndependentObjectImpl next = null;
			if (current instanceof FolderImpl) {
				for (IndependentObjectImpl sub : DocumentImpl.referrers(current, "Folder", "Parent", null))
					if (part.equalsIgnoreCase(((FolderImpl) sub).get_FolderName()))
						next = sub;
				if (next == null)
					for (IndependentObjectImpl rcr : DocumentImpl.referrers(current, "ReferentialContainmentRelationship", "Tail", null))
						if (part.equalsIgnoreCase(((RelationshipImpl) rcr).get_ContainmentName()))
							next = (IndependentObjectImpl) rcr.properties.getObjectValue("Head");
			}
			current = next;
		}
		return current;
	}

	// ------------------------------------------------------------------ containment relationships

	public static class RelationshipImpl extends IndependentObjectImpl implements ReferentialContainmentRelationship {
		boolean autoUnique;

		RelationshipImpl(String className) {
			super(className);
		}

		/** The containment name is unique in the folder; auto-unique names get a number added. */
		@Override
		void beforeSave(boolean isNew) {
			super.beforeSave(isNew);
			IndependentObjectImpl tail = (IndependentObjectImpl) get_Tail();
			IndependentObjectImpl head = (IndependentObjectImpl) get_Head();
			if (tail == null || head == null)
				throw Engine.error(ExceptionCode.E_REQUIRED_VALUE_ABSENT, tail == null ? "Tail" : "Head");
			String name = get_ContainmentName();
			if (name == null || name.isEmpty())
				name = head.properties.getObjectValue("Name") == null ? head.id.toString() : head.properties.getObjectValue("Name").toString();
			String base = name;
			for (int n = 1; taken(tail, head, name); n++) {
				if (!autoUnique)
					throw Engine.error(ExceptionCode.E_NOT_UNIQUE, name);
				int dot = base.lastIndexOf('.');
				name = dot > 0 ? base.substring(0, dot) + " (" + n + ")" + base.substring(dot) : base + " (" + n + ")";
			}
			set_ContainmentName(name);
		}

		private boolean taken(IndependentObjectImpl tail, IndependentObjectImpl head, String name) {
			for (IndependentObjectImpl other : DocumentImpl.referrers(tail, "ReferentialContainmentRelationship", "Tail", null)) {
				if (other.id.equals(id))
					continue;
				if (name.equalsIgnoreCase(((RelationshipImpl) other).get_ContainmentName()))
					return true;
				if (head.equals(other.properties.getObjectValue("Head")))
					throw Engine.error(ExceptionCode.E_NOT_UNIQUE, "already filed", name);
			}
			return false;
		}

		@Override
		Object computed(String name) {
			return "Name".equals(name) ? get_ContainmentName() : super.computed(name);
		}
	}

	public static class DynamicRelationshipImpl extends RelationshipImpl implements DynamicReferentialContainmentRelationship {
		DynamicRelationshipImpl(String className) {
			super(className);
		}

		/** The head is the current version of the document that was filed. */
		@Override
		void load(Engine.Record r) {
			super.load(r);
			Object head = r == null ? null : r.values.get("Head");
			if (head instanceof Engine.Ref) {
				IndependentObjectImpl filed = Engine.materialize(home, ((Engine.Ref) head).id, connection);
				if (filed instanceof DocumentImpl)
					properties.values.put("Head", DocumentImpl.seriesValue(filed, "CurrentVersion"));
			}
		}

		@Override
		Object computed(String name) {
			if ("VersionSeries".equals(name)) {
				Object head = get_Head();
				return head instanceof DocumentImpl ? ((DocumentImpl) head).get_VersionSeries() : null;
			}
			return super.computed(name);
		}
	}
}
