package com.ibm.casemgmt.intgimpl.apibridge.tasks;

import com.filenet.api.meta.ClassDescription;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.tasks.TaskType;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;

/**
 * INTERNAL CLASS ONLY.
 *
 * Bridge for class TaskTypeImpl.
 *
 */
public interface TaskTypeClassBridge extends ClassBridge
{
    /**
     * Create new TaskType instance.
     */
    TaskType newInstance(ObjectStoreReference objRef, CaseConfiguration.Unmodifiable taskConfiguration, ClassDescription taskClassDescription);
}
