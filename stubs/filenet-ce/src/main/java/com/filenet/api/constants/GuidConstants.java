// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

import com.filenet.api.util.Id;
import com.filenet.apiimpl.core.Metadata;

/** Ids of system classes (the same in every object store). */
public final class GuidConstants {
	private GuidConstants() {
	}

	public static final Id Class_ClassDescription = Metadata.systemClassId("ClassDescription");
	public static final Id Class_CustomObject = Metadata.systemClassId("CustomObject");
	public static final Id Class_Document = Metadata.systemClassId("Document");
	public static final Id Class_Folder = Metadata.systemClassId("Folder");
	public static final Id Class_CreationEvent = Metadata.systemClassId("CreationEvent");
	public static final Id Class_UpdateEvent = Metadata.systemClassId("UpdateEvent");
	public static final Id Class_DeletionEvent = Metadata.systemClassId("DeletionEvent");
	public static final Id Class_ChangeStateEvent = Metadata.systemClassId("ChangeStateEvent");
}
