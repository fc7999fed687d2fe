package com.ibm.casemgmt.api.objectref;

import com.filenet.api.core.CmTask;
import com.filenet.api.core.Factory;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

/**
 * This class allows Content Engine objects to be referenced lazily by deferring
 * the fetch of the referenced objects until specifically requested.
 * 
 * Lazy referencing of Content Engine objects are represented by the classes
 * that extend the CEObjectReference abstract class. When fetching a referenced
 * object, an optional property filter can be applied to limit the retrieved
 * properties.
 * 
 */
public class TaskReference extends CEObjectReference<CmTask, ObjectStoreReference>
{
	public TaskReference(CmTask task)
	{
    super(task, new ObjectStoreReference(task.getObjectStore()));
	}
	
	public TaskReference(ObjectStoreReference osRef, Id taskId)
	{
    super(osRef, taskId);
	}

	@Override
	public CmTask fetchCEObject(PropertyFilter pf)
	{
		return Factory.CmTask.fetchInstance(m_parentObjRef.getCachedFetchlessCEObject(), getCEObjIdentityasId(), pf);
	}
	
	@Override
	public CmTask getFetchlessCEObject()
	{
		return Factory.CmTask.getInstance(m_parentObjRef.getCachedFetchlessCEObject(), null, getCEObjIdentityasId());
	}

}
