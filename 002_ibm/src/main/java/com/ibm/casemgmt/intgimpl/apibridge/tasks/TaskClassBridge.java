package com.ibm.casemgmt.intgimpl.apibridge.tasks;

import com.filenet.api.core.CmTask;
import com.ibm.casemgmt.api.tasks.Task;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for class TaskImpl.
 *
 */
public interface TaskClassBridge extends ClassBridge
{
    /**
     * Creates a new Task wrapping an engine CmTask.
     * {@link TaskType} details that are not already contained within the specified properties
     * will be retrieved lazily from the server as needed.
     */
    Task newInstance(CmTask engineCmTask);
}
