// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.InstanceWorkflowSubscriptionSet;
import com.filenet.api.collection.ReferentialContainmentRelationshipSet;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;

public interface Folder extends Containable {
	Folder createSubFolder(String folderName);
	ReferentialContainmentRelationship file(IndependentlyPersistableObject containee, AutoUniqueName autoUniqueName, String containmentName, DefineSecurityParentage defineSecurityParentage);
	ReferentialContainmentRelationship unfile(IndependentlyPersistableObject containee);
	void move(Folder newParent);
	Boolean isLocked();
	void unlock();
	default String get_FolderName() { return (String) getProperties().getObjectValue("FolderName"); }
	default void set_FolderName(String value) { getProperties().putValue("FolderName", value); }
	default Folder get_Parent() { return (Folder) getProperties().getObjectValue("Parent"); }
	default void set_Parent(Folder value) { getProperties().putValue("Parent", value); }
	default String get_PathName() { return (String) getProperties().getObjectValue("PathName"); }
	default FolderSet get_SubFolders() { return (FolderSet) getProperties().getObjectValue("SubFolders"); }
	default DocumentSet get_ContainedDocuments() { return (DocumentSet) getProperties().getObjectValue("ContainedDocuments"); }
	default ReferentialContainmentRelationshipSet get_Containees() { return (ReferentialContainmentRelationshipSet) getProperties().getObjectValue("Containees"); }
	default InstanceWorkflowSubscriptionSet get_WorkflowSubscriptions() { return (InstanceWorkflowSubscriptionSet) getProperties().getObjectValue("WorkflowSubscriptions"); }
}
