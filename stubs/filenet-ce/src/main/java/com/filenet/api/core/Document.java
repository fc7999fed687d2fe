// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.admin.StorageArea;
import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.EventSet;
import com.filenet.api.collection.ExternalIdentityList;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.InstanceWorkflowSubscriptionSet;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.CompoundDocumentState;
import com.filenet.api.replication.ReplicationGroup;
import java.io.InputStream;

public interface Document extends Containable, Versionable {
	InputStream accessContentStream(int elementIndex);
	default String get_MimeType() { return (String) getProperties().getObjectValue("MimeType"); }
	default void set_MimeType(String value) { getProperties().putValue("MimeType", value); }
	default ContentElementList get_ContentElements() { return (ContentElementList) getProperties().getObjectValue("ContentElements"); }
	default void set_ContentElements(ContentElementList value) { getProperties().putValue("ContentElements", value); }
	default StringList get_ContentElementsPresent() { return (StringList) getProperties().getObjectValue("ContentElementsPresent"); }
	default Double get_ContentSize() { return (Double) getProperties().getObjectValue("ContentSize"); }
	default AnnotationSet get_Annotations() { return (AnnotationSet) getProperties().getObjectValue("Annotations"); }
	default EventSet get_AuditedEvents() { return (EventSet) getProperties().getObjectValue("AuditedEvents"); }
	default DocumentSet get_ChildDocuments() { return (DocumentSet) getProperties().getObjectValue("ChildDocuments"); }
	default DocumentSet get_ParentDocuments() { return (DocumentSet) getProperties().getObjectValue("ParentDocuments"); }
	default IndependentObjectSet get_ChildRelationships() { return (IndependentObjectSet) getProperties().getObjectValue("ChildRelationships"); }
	default IndependentObjectSet get_ParentRelationships() { return (IndependentObjectSet) getProperties().getObjectValue("ParentRelationships"); }
	default CompoundDocumentState get_CompoundDocumentState() { Integer v = getProperties().getInteger32Value("CompoundDocumentState"); return v == null ? null : CompoundDocumentState.getInstanceFromInt(v); }
	default void set_CompoundDocumentState(CompoundDocumentState value) { getProperties().putValue("CompoundDocumentState", value == null ? null : value.getValue()); }
	default ExternalIdentityList get_ExternalReplicaIdentities() { return (ExternalIdentityList) getProperties().getObjectValue("ExternalReplicaIdentities"); }
	default FolderSet get_FoldersFiledIn() { return (FolderSet) getProperties().getObjectValue("FoldersFiledIn"); }
	default ReplicationGroup get_ReplicationGroup() { return (ReplicationGroup) getProperties().getObjectValue("ReplicationGroup"); }
	default StorageArea get_StorageArea() { return (StorageArea) getProperties().getObjectValue("StorageArea"); }
	default InstanceWorkflowSubscriptionSet get_WorkflowSubscriptions() { return (InstanceWorkflowSubscriptionSet) getProperties().getObjectValue("WorkflowSubscriptions"); }
	default void set_SecurityFolder(Folder value) { getProperties().putValue("SecurityFolder", value); }
}
