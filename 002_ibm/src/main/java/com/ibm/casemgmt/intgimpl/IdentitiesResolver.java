/*
 * Resolves object references that name their class by symbolic name into references that use the
 * class id, fetching the ids in one batch per resolve round. For each object store, a class map is
 * keyed by class identity (symbolic name or id string), and each value is either a resolved Id or
 * a pending BatchItemHandle. Callers first predefine known classes and add every reference with
 * addObjectReference, which queues unknown symbolic names into a shared RetrievingBatch. They then
 * call resolveIdentities once to run the batch and turn handles into Ids. Only after that can
 * getResolvedObjectReference rebuild each previously added reference from its class id and object
 * id.
 */
package com.ibm.casemgmt.intgimpl;

import com.filenet.api.constants.GuidConstants;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.RetrievingBatch;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.objectref.DomainReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A helper object that collects object references, resolves class symbolic names
 * to class ids in a batch and returns references with resolved identities.
 */
public class IdentitiesResolver {

    /**
     * Kept only to build the ObjectStoreReference from which getResolvedObjectReference obtains
     * each result object.
     */
    private final DomainReference domainRef;

    /**
     * Obtained once in the constructor and reused both as the domain of every ObjectStore instance
     * queued for lookup and as the domain the RetrievingBatch is created on.
     */
    private final Domain fetchlessDomain;

    /**
     * A map Object store id -> (Map class identity -> class Id or pending BatchItemHandle)
     */
    private final Map<Id, Map<String,Object>> objectStoreToClassMaps = new HashMap<Id, Map<String,Object>>();

    /**
     * Object ids seen by addObjectReference, so duplicates collapse; getResolvedObjectReference
     * rejects any object id not in this set, so a reference must be added before it can be
     * resolved.
     */
    private final Set<Id> objectIds = new HashSet<Id>();

    /**
     * Restricts each batched ClassDescription retrieval to the Id property, the only value
     * resolveIdentities reads from the result.
     */
    private final PropertyFilter pfWithId;

    /**
     * Null until the first symbolic class name needs resolving, and reset to null after
     * resolveIdentities, so later additions start a fresh batch.
     */
    private RetrievingBatch retrievingBatch;

    public IdentitiesResolver(DomainReference domainRef) {
        this.domainRef = domainRef;
        fetchlessDomain = domainRef.getFetchlessCEObject();

        PropertyFilter pf = new PropertyFilter();
        // Depth 0 and only the "Id" property, so the batch does not pull in the rest of the class
        // description.
        pf.addIncludeProperty(new FilterElement(0, null, Boolean.FALSE, "Id", null));
        pfWithId = pf;
    }

    /**
     * Seeds the class map for this store with known classes so references naming any of them are
     * answered without a batch item.
     */
    public void predefineCommonClassesForCaseType(Id objStoreId, String caseClassSymName, Id caseClassId) {
        predefineClass(objStoreId, "ClassDescription", GuidConstants.Class_ClassDescription);
        predefineClass(objStoreId, "Folder", GuidConstants.Class_Folder);
        predefineClass(objStoreId, "Document", GuidConstants.Class_Document);
        predefineClass(objStoreId, "CustomObject", GuidConstants.Class_CustomObject);
        predefineClass(objStoreId, "CmAcmDeployedSolution", CEConstants.DEPLOYED_SOLUTION_CLASS_ID);
        predefineClass(objStoreId, "CmAcmCaseTypeSubfolder", CEConstants.CASE_TYPE_SUBFOLDER_CLASS_ID);
        predefineClass(objStoreId, "CmAcmDeployedCaseType", CEConstants.DEPLOYED_CASE_TYPE_CLASS_ID);
        predefineClass(objStoreId, caseClassSymName, caseClassId);
    }

    /**
     * Registers the id under both its symbolic name and its id string, so a reference using either
     * form finds it; for example "Folder" and the Folder guid string both map to the same Id.
     */
    public void predefineClass(Id objStoreId, String classSymName, Id classId) {
        Map<String,Object> classMap = objectStoreToClassMaps.get(objStoreId);
        if (classMap == null) {
            classMap = new HashMap<String, Object>();
            objectStoreToClassMaps.put(objStoreId, classMap);
        }
        classMap.put(classSymName, classId);
        classMap.put(classId.toString(), classId);
    }

    public void addObjectReference(ObjectReference objectReference) {
        // Object store
        String objStoreIdentity = objectReference.getObjectStoreIdentity();
        // Object stores must be given as a GUID string; a symbolic store name or null is rejected
        // rather than resolved.
        if ((objStoreIdentity == null) || (!Id.isId(objStoreIdentity))) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        Id objStoreId = new Id(objStoreIdentity);
        Map<String,Object> classMap = objectStoreToClassMaps.get(objStoreId);
        if (classMap == null) {
            classMap = new HashMap<String, Object>();
            objectStoreToClassMaps.put(objStoreId, classMap);
        }
        // Class
        String classIdentity = objectReference.getClassIdentity();
        if (classIdentity == null) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        // Any identity already present (predefined, pending or resolved) is skipped, so each
        // symbolic name adds at most one batch item per store.
        if (!classMap.containsKey(classIdentity)) {
            if (!Id.isId(classIdentity)) {
                // Class symbolic name - need resolving
                startRetrievingBatch();
                ObjectStore objStore = Factory.ObjectStore.getInstance(fetchlessDomain, objStoreId);
                ClassDescription classDesc = Factory.ClassDescription.getInstance(objStore, classIdentity);
                BatchItemHandle bih = retrievingBatch.add(classDesc, pfWithId);
                // The handle is a placeholder; resolveIdentities replaces it with the retrieved
                // class id.
                classMap.put(classIdentity, bih);
            } else {
                // Class id - no need to resolve
                classMap.put(classIdentity, new Id(classIdentity));
            }
        }
        String objectIdentity = objectReference.getObjectIdentity();
        // The object itself must already be identified by a GUID; only its class is resolved by
        // this helper.
        if ((objectIdentity == null) || (!Id.isId(objectIdentity))) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        objectIds.add(new Id(objectIdentity));
    }

    private void startRetrievingBatch() {
        if (retrievingBatch == null) {
            retrievingBatch = RetrievingBatch.createRetrievingBatchInstance(fetchlessDomain);
        }
    }

    /**
     * Does nothing when no symbolic name was queued; otherwise makes one batch call and then walks
     * every store's class map.
     */
    public void resolveIdentities() {
        if (retrievingBatch != null) {
            final List<Id> classIdsToAdd = new ArrayList<Id>();
            retrievingBatch.retrieveBatch();
            final Set<Map.Entry<Id,Map<String,Object>>> entries = objectStoreToClassMaps.entrySet();
            Iterator<Map.Entry<Id,Map<String,Object>>> entriesIt = entries.iterator();
            while (entriesIt.hasNext()) {
                final Map.Entry<Id,Map<String,Object>> entry = entriesIt.next();
                final Map<String,Object> classMap = entry.getValue();
                // The list is reused for each store and holds the ids resolved in that store's
                // map.
                classIdsToAdd.clear();
                Set<Map.Entry<String,Object>> classEntries = classMap.entrySet();
                Iterator<Map.Entry<String,Object>> classEntriesIt = classEntries.iterator();
                while (classEntriesIt.hasNext()) {
                    Map.Entry<String,Object> classEntry = classEntriesIt.next();
                    Object result = classEntry.getValue();
                    if (result instanceof BatchItemHandle) {
                        BatchItemHandle bih = (BatchItemHandle)result;
                        if (bih.hasException()) {
                            // The first failed item aborts resolution; handles not yet visited
                            // stay in the map and the batch is not reset.
                            throw bih.getException();
                        }
                        IndependentObject io = bih.getObject();
                        if (!(io instanceof ClassDescription)) {
                            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
                        }
                        ClassDescription cd = (ClassDescription)io;
                        // Replacing the value of the current entry is allowed while iterating, but
                        // adding a key is not; so the new id-string keys are collected and put
                        // after the loop, since putting them here would make the entry iterator
                        // throw ConcurrentModificationException.
                        classEntry.setValue(cd.get_Id());
                        classIdsToAdd.add(cd.get_Id());
                    } else if (!(result instanceof Id)) {
                        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
                    }
                }
                // For example, "MyCase" resolved to id X leaves both "MyCase" -> X and
                // X.toString() -> X, so later lookups by either form succeed.
                if (classIdsToAdd.size() > 0) {
                    Iterator<Id> clsIdIt = classIdsToAdd.iterator();
                    while (clsIdIt.hasNext()) {
                        final Id clsId = clsIdIt.next();
                        classMap.put(clsId.toString(), clsId);
                    }
                }
            }
            retrievingBatch = null;
        }
    }

    /**
     * Requires that the store, class identity and object id were all added earlier, and that
     * resolveIdentities has run if the class was given by symbolic name.
     */
    public ObjectReference getResolvedObjectReference(ObjectReference objectReference) {
        String objStoreIdent = objectReference.getObjectStoreIdentity();
        if ((objStoreIdent == null) || (!Id.isId(objStoreIdent))) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        Id objStoreId = new Id(objStoreIdent);
        if (!objectStoreToClassMaps.containsKey(objStoreId)) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        final Map<String,Object> classMap = objectStoreToClassMaps.get(objStoreId);
        String classIdent = objectReference.getClassIdentity();
        if (classIdent == null) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        Object classIdResult = classMap.get(classIdent);
        // A class that was never added gives null, and one whose batch has not run still holds a
        // BatchItemHandle; both cases fail here.
        if (!(classIdResult instanceof Id)) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        Id classId = (Id)classIdResult;
        String objectIdent = objectReference.getObjectIdentity();
        if ((objectIdent == null) || (!Id.isId(objectIdent))) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }
        Id objectId = new Id(objectIdent);
        if (!objectIds.contains(objectId)) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        }

        ObjectStoreReference objStoreRef = new ObjectStoreReference(domainRef, objStoreId);
        ObjectStore objStore = objStoreRef.getFetchlessCEObject();
        // The object is addressed by class id string and object id, so the returned reference
        // carries the resolved class identity instead of the symbolic name.
        IndependentObject io = objStore.getObject(classId.toString(), objectId);
        ObjectReference or = io.getObjectReference();
        return or;
    }

}
