package com.ibm.casemgmt.api.objectref;

import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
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
 *  
 */
public class ObjectStoreReference extends CEObjectReference<ObjectStore, DomainReference> {
  public ObjectStoreReference(DomainReference domainRef, String osName) {
    super(domainRef, osName);
  }

  public ObjectStoreReference(DomainReference domainRef, Id osId) {
    super(domainRef, osId);
  }

  public ObjectStoreReference(ObjectStore os) {
    super(os, new DomainReference(os.getConnection()));
  }

  @Override
  public ObjectStore fetchCEObject(PropertyFilter pf) {
    if (true == isCEObjIdentityIdType()) {
      return Factory.ObjectStore.fetchInstance(m_parentObjRef.getCachedFetchlessCEObject(), getCEObjIdentityasId(), pf);
    }
    return Factory.ObjectStore.fetchInstance(m_parentObjRef.getCachedFetchlessCEObject(),
        getCEObjIdentityasNameOrPath(), pf);
  }

  @Override
  public ObjectStore getFetchlessCEObject() {
    if (true == isCEObjIdentityIdType()) {
      return Factory.ObjectStore.getInstance(m_parentObjRef.getFetchlessCEObject(), getCEObjIdentityasId());
    }
    return Factory.ObjectStore.getInstance(m_parentObjRef.getFetchlessCEObject(), getCEObjIdentityasNameOrPath());
  }

  public String getObjectStoreIdentity() {
    if (isCEObjIdentityIdType()) {
      return getCEObjIdentityasId().toString();
    }
    return getCEObjIdentityasNameOrPath();
  }
}
