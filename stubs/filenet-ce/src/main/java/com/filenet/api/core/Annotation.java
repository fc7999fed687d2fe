// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.replication.ReplicationGroup;
import com.filenet.api.util.Id;
import java.io.InputStream;
import java.util.Date;

public interface Annotation extends IndependentlyPersistableObject, RepositoryObject {
	InputStream accessContentStream(int elementIndex);
	default Id get_Id() { return (Id) getProperties().getObjectValue("Id"); }
	default IndependentObject get_AnnotatedObject() { return (IndependentObject) getProperties().getObjectValue("AnnotatedObject"); }
	default void set_AnnotatedObject(IndependentObject value) { getProperties().putValue("AnnotatedObject", value); }
	default void set_AnnotatedContentElement(Integer value) { getProperties().putValue("AnnotatedContentElement", value); }
	default ContentElementList get_ContentElements() { return (ContentElementList) getProperties().getObjectValue("ContentElements"); }
	default void set_ContentElements(ContentElementList value) { getProperties().putValue("ContentElements", value); }
	default String get_Creator() { return (String) getProperties().getObjectValue("Creator"); }
	default Date get_DateCreated() { return (Date) getProperties().getObjectValue("DateCreated"); }
	default Date get_DateLastModified() { return (Date) getProperties().getObjectValue("DateLastModified"); }
	default String get_LastModifier() { return (String) getProperties().getObjectValue("LastModifier"); }
	default String get_DescriptiveText() { return (String) getProperties().getObjectValue("DescriptiveText"); }
	default void set_DescriptiveText(String value) { getProperties().putValue("DescriptiveText", value); }
	default String get_MimeType() { return (String) getProperties().getObjectValue("MimeType"); }
	default void set_MimeType(String value) { getProperties().putValue("MimeType", value); }
	default String get_Owner() { return (String) getProperties().getObjectValue("Owner"); }
	default AccessPermissionList get_Permissions() { return (AccessPermissionList) getProperties().getObjectValue("Permissions"); }
	default void set_Permissions(AccessPermissionList value) { getProperties().putValue("Permissions", value); }
	default void set_ReplicationGroup(ReplicationGroup value) { getProperties().putValue("ReplicationGroup", value); }
}
