package com.ibm.casemgmt.api.objectref;

import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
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
 */
public class FolderReference extends CEObjectReference<Folder, ObjectStoreReference> {
  public FolderReference(Folder folder) {
    super(folder, new ObjectStoreReference(folder.getObjectStore()));
  }

  public FolderReference(ObjectStoreReference osRef, Id folderId) {
    super(osRef, folderId);
  }

  public FolderReference(ObjectStoreReference osRef, String folderPath) {
    super(osRef, folderPath);
  }

  public FolderReference(ObjectStore os, String folderPath) {
    super(new ObjectStoreReference(os), folderPath);
  }

  public FolderReference(ObjectStore os, Id folderId) {
    super(new ObjectStoreReference(os), folderId);
  }

  @Override
  public Folder fetchCEObject(PropertyFilter pf) {
    if (true == isCEObjIdentityIdType()) {
      return Factory.Folder.fetchInstance(m_parentObjRef.getCachedFetchlessCEObject(), getCEObjIdentityasId(), pf);
    }
    return Factory.Folder.fetchInstance(m_parentObjRef.getCachedFetchlessCEObject(), getCEObjIdentityasNameOrPath(),
        pf);
  }

  @Override
  public Folder getFetchlessCEObject() {
    if (true == isCEObjIdentityIdType()) {
      return Factory.Folder.getInstance(m_parentObjRef.getFetchlessCEObject(), null, getCEObjIdentityasId());
    }
    return Factory.Folder.getInstance(m_parentObjRef.getFetchlessCEObject(), null, getCEObjIdentityasNameOrPath());
  }
}
