// Stand-in for the content-engine client API (com.filenet.api): what the case management system's
// own handlers in the engine do when a case or a task is created.
package com.filenet.apiimpl.core;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.filenet.api.constants.LifecycleChangeFlags;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TaskState;
import com.filenet.api.core.CmTask;
import com.filenet.api.core.Factory;

/**
 * A new case (a folder of a kind of CmAcmCaseFolder) gets its identifier, the case type's name and
 * a sequence number, and is Working (CmAcmCaseState 2); a new task of a case (a kind of
 * CmAcmCaseTask) without a name is named after the display name of its task type; a new folder in a
 * case, or in one of its folders, names the case (CmAcmParentCase). A new case, once stored, gets
 * the folders under its case type's CaseStructure and a task of each task class of its case type
 * whose default CmAcmLaunchMode is not 2 or 4, as the case synchronizer gives an older case.
 */
final class CaseHandlers {
	private static final AtomicLong CASES = new AtomicLong();

	private CaseHandlers() {
	}

	static void created(IndependentObjectImpl o) {
		if (!(o.home instanceof Engine.ObjectStoreData))
			return;
		java.util.Map<String, Object> v = o.properties.values;
		if (Metadata.isOfClass(o.home, o.className, "CmAcmCaseFolder")) {
			v.putIfAbsent("CmAcmCaseIdentifier", String.format("%s_%06d", o.className, CASES.incrementAndGet()));
			v.putIfAbsent("CmAcmCaseState", Integer.valueOf(2));
		} else if (Metadata.isOfClass(o.home, o.className, "CmAcmCaseTask") && v.get("CmAcmTaskName") == null) {
			com.filenet.api.meta.ClassDescription type = Metadata.describe(o.objectStore, o.className, false);
			v.put("CmAcmTaskName", type == null ? null : type.get_DisplayName());
		} else if (Metadata.isOfClass(o.home, o.className, "Folder") && v.get("CmAcmParentCase") == null) {
			Object p = Engine.detach(v.get("Parent"));
			IndependentObjectImpl parent = p instanceof Engine.Ref ? Engine.materialize(o.home, ((Engine.Ref) p).id, o.connection) : null;
			Object caseFolder = parent == null ? null
					: Metadata.isOfClass(o.home, parent.className, "CmAcmCaseFolder") ? parent : parent.properties.values.get("CmAcmParentCase");
			if (caseFolder != null)
				v.put("CmAcmParentCase", caseFolder);
		}
	}

	static void stored(FolderImpl c) {
		if (!(c.home instanceof Engine.ObjectStoreData) || !Metadata.isOfClass(c.home, c.className, "CmAcmCaseFolder"))
			return;
		FolderImpl type = (FolderImpl) c.properties.getObjectValue("CmAcmCaseTypeFolder");
		if (type == null)
			return;
		for (IndependentObjectImpl f : DocumentImpl.referrers(type, "Folder", "Parent", null))
			if ("CaseStructure".equalsIgnoreCase(((FolderImpl) f).get_FolderName()))
				copyFolders((FolderImpl) f, c, c);
		Object ids = type.properties.getObjectValue("CmAcmAssociatedTaskClassIdList");
		for (Object id : ids == null ? Collections.emptyList() : (List<?>) ids) {
			String name = Metadata.symbolicName(c.home, id.toString());
			Object mode = classDefault(c.home, name, "CmAcmLaunchMode"), group = classDefault(c.home, name, "CmAcmGroupMode");
			if (mode == null || (Integer) mode == 2 || (Integer) mode == 4
					|| group != null && (Integer) group != 0 && classDefault(c.home, name, "CmAcmLaunchGroup") == null)
				continue;
			CmTask t = Factory.CmTask.createInstance(c.objectStore, name);
			t.getProperties().putObjectValue("Coordinator", c);
			t.save(RefreshMode.REFRESH);
			IndependentObjectImpl info = (IndependentObjectImpl) t.getProperties().getObjectValue("CmAcmTaskTypeInfo");
			if (info != null && info.properties.getObjectValue("CmAcmTriggerType") != null)
				continue;
			// a new task waits for its precondition: promoted to ready, and an automatic one (1) on to working
			t.changeState(LifecycleChangeFlags.PROMOTE);
			t.save(RefreshMode.REFRESH);
			if (t.get_TaskState() == TaskState.READY && (Integer) mode == 1) {
				t.changeState(LifecycleChangeFlags.PROMOTE);
				t.save(RefreshMode.REFRESH);
			}
		}
	}

	/** Each sub-folder of the template, recursively, as a CmAcmCaseSubfolder of the same name that names the case. */
	private static void copyFolders(FolderImpl from, FolderImpl to, FolderImpl c) {
		for (IndependentObjectImpl f : DocumentImpl.referrers(from, "Folder", "Parent", null)) {
			FolderImpl sub = (FolderImpl) Factory.Folder.createInstance(to.objectStore, "CmAcmCaseSubfolder");
			sub.set_FolderName(((FolderImpl) f).get_FolderName());
			sub.set_Parent(to);
			sub.getProperties().putValue("CmAcmParentCase", c);
			sub.save(RefreshMode.REFRESH);
			copyFolders((FolderImpl) f, sub, c);
		}
	}

	private static Object classDefault(Engine.Repository home, String className, String property) {
		return Metadata.defaultOf(Metadata.definitionOf(home, className, property));
	}
}
