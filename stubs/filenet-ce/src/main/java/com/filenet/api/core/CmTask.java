// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.constants.LifecycleChangeFlags;
import com.filenet.api.constants.TaskState;
import com.filenet.api.util.Id;
import java.util.Date;

public interface CmTask extends IndependentlyPersistableObject, RepositoryObject {
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default String get_Name() { return (String) getProperties().getObjectValue("Name"); }
	default String get_Creator() { return (String) getProperties().getObjectValue("Creator"); }
	default Date get_DateCreated() { return (Date) getProperties().getObjectValue("DateCreated"); }
	default Date get_DateLastModified() { return (Date) getProperties().getObjectValue("DateLastModified"); }
	default Date get_DateStarted() { return (Date) getProperties().getObjectValue("DateStarted"); }
	default Date get_DateCompleted() { return (Date) getProperties().getObjectValue("DateCompleted"); }
	default String get_LastFailureReason() { return (String) getProperties().getObjectValue("LastFailureReason"); }
	default void set_LastFailureReason(String value) { getProperties().putValue("LastFailureReason", value); }
	default TaskState get_TaskState() { Integer v = getProperties().getInteger32Value("TaskState"); return v == null ? null : TaskState.getInstanceFromInt(v); }
	void changeState(LifecycleChangeFlags flags);
}
