// Stand-in for the content-engine client API (com.filenet.api): what the case management system's
// own handlers in the engine do when a case or a task is created.
package com.filenet.apiimpl.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A new case (a folder of a kind of CmAcmCaseFolder) gets its identifier, the case type's name and
 * a sequence number, and is Working (CmAcmCaseState 2); a new task of a case (a kind of
 * CmAcmCaseTask) without a name is named after the display name of its task type; a new folder in a
 * case, or in one of its folders, names the case (CmAcmParentCase).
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
}
