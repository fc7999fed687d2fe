// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.filenet.apiimpl.core.Engine;
import com.filenet.apiimpl.core.SubListImpl;

/** Creates and fetches the objects of the in-memory server (see {@link Engine}). */
public class Factory {

	public static class Connection {
		public static com.filenet.api.core.Connection getConnection(String uri) {
			return Engine.connection(uri);
		}
	}

	public static class Domain {
		/**
		 * The name is passed on but the PropertyFilter is ignored, unlike the real API, where the
		 * filter limits which properties are retrieved. fetchInstance and getInstance here make
		 * the same Engine.domain call with the same arguments, so they give the same result. In
		 * the real API, getInstance returns an unfetched reference without a server round trip.
		 */
		public static com.filenet.api.core.Domain fetchInstance(com.filenet.api.core.Connection connection, String name, PropertyFilter filter) {
			return Engine.domain(connection, name);
		}

		public static com.filenet.api.core.Domain getInstance(com.filenet.api.core.Connection connection, String name) {
			return Engine.domain(connection, name);
		}
	}

	public static class EntireNetwork {
		public static com.filenet.api.core.EntireNetwork fetchInstance(com.filenet.api.core.Connection connection, PropertyFilter filter) {
			return Engine.network(connection);
		}
	}

	public static class ObjectStore {
		/**
		 * The filter is ignored, and fetchInstance and getInstance make the same
		 * Engine.objectStore call, so neither call is a lighter fetchless reference, unlike the
		 * real API's getInstance.
		 */
		public static com.filenet.api.core.ObjectStore fetchInstance(com.filenet.api.core.Domain domain, String name, PropertyFilter filter) {
			return Engine.objectStore(domain, name);
		}

		public static com.filenet.api.core.ObjectStore fetchInstance(com.filenet.api.core.Domain domain, Id id, PropertyFilter filter) {
			return Engine.objectStore(domain, id == null ? null : id.toString());
		}

		public static com.filenet.api.core.ObjectStore getInstance(com.filenet.api.core.Domain domain, String name) {
			return Engine.objectStore(domain, name);
		}

		public static com.filenet.api.core.ObjectStore getInstance(com.filenet.api.core.Domain domain, Id id) {
			return Engine.objectStore(domain, id == null ? null : id.toString());
		}
	}

	public static class Document {
		public static com.filenet.api.core.Document createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.Document) Engine.newObject(os, "Document", classId, null);
		}

		public static com.filenet.api.core.Document createInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.Document) Engine.newObject(os, "Document", classId, id);
		}

		/**
		 * The PropertyFilter is ignored here, whereas the real API uses it to choose which
		 * properties the fetch retrieves; the same holds for every fetchInstance in this class.
		 */
		public static com.filenet.api.core.Document fetchInstance(com.filenet.api.core.ObjectStore os, Id id, PropertyFilter filter) {
			return (com.filenet.api.core.Document) Engine.object(os, "Document", null, id, true);
		}

		public static com.filenet.api.core.Document fetchInstance(com.filenet.api.core.ObjectStore os, String path, PropertyFilter filter) {
			return (com.filenet.api.core.Document) Engine.object(os, "Document", null, path, true);
		}

		public static com.filenet.api.core.Document getInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.Document) Engine.object(os, "Document", classId, id, false);
		}
	}

	public static class Folder {
		public static com.filenet.api.core.Folder createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.Folder) Engine.newObject(os, "Folder", classId, null);
		}

		public static com.filenet.api.core.Folder fetchInstance(com.filenet.api.core.ObjectStore os, Id id, PropertyFilter filter) {
			return (com.filenet.api.core.Folder) Engine.object(os, "Folder", null, id, true);
		}

		public static com.filenet.api.core.Folder fetchInstance(com.filenet.api.core.ObjectStore os, String path, PropertyFilter filter) {
			return (com.filenet.api.core.Folder) Engine.object(os, "Folder", null, path, true);
		}

		public static com.filenet.api.core.Folder getInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.Folder) Engine.object(os, "Folder", classId, id, false);
		}

		public static com.filenet.api.core.Folder getInstance(com.filenet.api.core.ObjectStore os, String classId, String path) {
			return (com.filenet.api.core.Folder) Engine.object(os, "Folder", classId, path, false);
		}
	}

	public static class CustomObject {
		public static com.filenet.api.core.CustomObject createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.CustomObject) Engine.newObject(os, "CustomObject", classId, null);
		}

		public static com.filenet.api.core.CustomObject createInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.CustomObject) Engine.newObject(os, "CustomObject", classId, id);
		}

		public static com.filenet.api.core.CustomObject fetchInstance(com.filenet.api.core.ObjectStore os, Id id, PropertyFilter filter) {
			return (com.filenet.api.core.CustomObject) Engine.object(os, "CustomObject", null, id, true);
		}

		public static com.filenet.api.core.CustomObject fetchInstance(com.filenet.api.core.ObjectStore os, String path, PropertyFilter filter) {
			return (com.filenet.api.core.CustomObject) Engine.object(os, "CustomObject", null, path, true);
		}

		public static com.filenet.api.core.CustomObject getInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.CustomObject) Engine.object(os, "CustomObject", classId, id, false);
		}
	}

	public static class Annotation {
		public static com.filenet.api.core.Annotation createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.Annotation) Engine.newObject(os, "Annotation", classId, null);
		}

		public static com.filenet.api.core.Annotation createInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.Annotation) Engine.newObject(os, "Annotation", classId, id);
		}

		public static com.filenet.api.core.Annotation getInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.Annotation) Engine.object(os, "Annotation", classId, id, false);
		}
	}

	public static class Link {
		public static com.filenet.api.core.Link createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.Link) Engine.newObject(os, "Link", classId, null);
		}

		public static com.filenet.api.core.Link getInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.Link) Engine.object(os, "Link", classId, id, false);
		}

		public static com.filenet.api.core.Link fetchInstance(com.filenet.api.core.ObjectStore os, Id id, PropertyFilter filter) {
			return (com.filenet.api.core.Link) Engine.object(os, "Link", null, id, true);
		}
	}

	public static class ReferentialContainmentRelationship {
		/**
		 * defineSecurityParentage is ignored, and only whether autoUniqueName equals AUTO_UNIQUE
		 * reaches the Engine. In the real API, DEFINE_SECURITY_PARENTAGE makes the containing
		 * folder the security parent of the contained object.
		 */
		public static com.filenet.api.core.ReferentialContainmentRelationship createInstance(com.filenet.api.core.ObjectStore os, String classId,
				AutoUniqueName autoUniqueName, DefineSecurityParentage defineSecurityParentage) {
			return (com.filenet.api.core.ReferentialContainmentRelationship) Engine.newRelationship(os, classId,
					autoUniqueName == AutoUniqueName.AUTO_UNIQUE);
		}
	}

	public static class VersionSeries {
		public static com.filenet.api.core.VersionSeries fetchInstance(com.filenet.api.core.ObjectStore os, Id id, PropertyFilter filter) {
			return (com.filenet.api.core.VersionSeries) Engine.object(os, "VersionSeries", null, id, true);
		}

		public static com.filenet.api.core.VersionSeries getInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.core.VersionSeries) Engine.object(os, "VersionSeries", null, id, false);
		}
	}

	public static class ComponentRelationship {
		public static com.filenet.api.core.ComponentRelationship createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.ComponentRelationship) Engine.newObject(os, "ComponentRelationship", classId, null);
		}

		public static com.filenet.api.core.ComponentRelationship getInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.ComponentRelationship) Engine.object(os, "ComponentRelationship", classId, id, false);
		}
	}

	public static class CmAbstractPersistable {
		public static com.filenet.api.core.CmAbstractPersistable createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.CmAbstractPersistable) Engine.newObject(os, "CmAbstractPersistable", classId, null);
		}

		public static com.filenet.api.core.CmAbstractPersistable fetchInstance(com.filenet.api.core.ObjectStore os, String classId, Id id,
				PropertyFilter filter) {
			return (com.filenet.api.core.CmAbstractPersistable) Engine.object(os, "CmAbstractPersistable", classId, id, true);
		}
	}

	public static class CmTask {
		public static com.filenet.api.core.CmTask createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.core.CmTask) Engine.newObject(os, "CmTask", classId, null);
		}

		public static com.filenet.api.core.CmTask createInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.CmTask) Engine.newObject(os, "CmTask", classId, id);
		}

		public static com.filenet.api.core.CmTask fetchInstance(com.filenet.api.core.ObjectStore os, Id id, PropertyFilter filter) {
			return (com.filenet.api.core.CmTask) Engine.object(os, "CmTask", null, id, true);
		}

		public static com.filenet.api.core.CmTask getInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.core.CmTask) Engine.object(os, "CmTask", classId, id, false);
		}
	}

	public static class ContentTransfer {
		public static com.filenet.api.core.ContentTransfer createInstance() {
			return (com.filenet.api.core.ContentTransfer) Engine.dependent("ContentTransfer");
		}

		public static com.filenet.api.core.ContentTransfer createInstance(com.filenet.api.core.ObjectStore os) {
			return createInstance();
		}
	}

	public static class ContentReference {
		public static com.filenet.api.core.ContentReference createInstance() {
			return (com.filenet.api.core.ContentReference) Engine.dependent("ContentReference");
		}
	}

	public static class ContentElement {
		public static com.filenet.api.collection.ContentElementList createList() {
			return new SubListImpl();
		}
	}

	public static class AccessPermission {
		public static com.filenet.api.security.AccessPermission createInstance() {
			return (com.filenet.api.security.AccessPermission) Engine.dependent("AccessPermission");
		}

		public static com.filenet.api.collection.AccessPermissionList createList() {
			return new SubListImpl();
		}
	}

	public static class LocalizedString {
		public static com.filenet.api.admin.LocalizedString createInstance() {
			return (com.filenet.api.admin.LocalizedString) Engine.dependent("LocalizedString");
		}

		public static com.filenet.api.admin.LocalizedString createInstance(com.filenet.api.core.ObjectStore os) {
			return createInstance();
		}

		public static com.filenet.api.collection.LocalizedStringList createList() {
			return new SubListImpl();
		}
	}

	public static class Choice {
		public static com.filenet.api.admin.Choice createInstance() {
			return (com.filenet.api.admin.Choice) Engine.dependent("Choice");
		}

		public static com.filenet.api.collection.ChoiceList createList() {
			return new SubListImpl();
		}
	}

	public static class SubscribedEvent {
		public static com.filenet.api.events.SubscribedEvent createInstance() {
			return (com.filenet.api.events.SubscribedEvent) Engine.dependent("SubscribedEvent");
		}

		public static com.filenet.api.collection.SubscribedEventList createList() {
			return new SubListImpl();
		}
	}

	public static class StringList {
		public static com.filenet.api.collection.StringList createList() {
			return new SubListImpl.StringListImpl();
		}
	}

	public static class IdList {
		public static com.filenet.api.collection.IdList createList() {
			return new SubListImpl.IdListImpl();
		}
	}

	public static class Integer32List {
		public static com.filenet.api.collection.Integer32List createList() {
			return new SubListImpl.Integer32ListImpl();
		}
	}

	public static class Float64List {
		public static com.filenet.api.collection.Float64List createList() {
			return new SubListImpl.Float64ListImpl();
		}
	}

	public static class BooleanList {
		public static com.filenet.api.collection.BooleanList createList() {
			return new SubListImpl.BooleanListImpl();
		}
	}

	public static class DateTimeList {
		public static com.filenet.api.collection.DateTimeList createList() {
			return new SubListImpl.DateTimeListImpl();
		}
	}

	public static class ClassDefinition {
		public static com.filenet.api.admin.ClassDefinition fetchInstance(com.filenet.api.core.ObjectStore os, String classId, PropertyFilter filter) {
			return (com.filenet.api.admin.ClassDefinition) Engine.classDefinition(os, classId);
		}

		public static com.filenet.api.admin.ClassDefinition fetchInstance(com.filenet.api.core.ObjectStore os, Id classId, PropertyFilter filter) {
			return (com.filenet.api.admin.ClassDefinition) Engine.classDefinition(os, classId == null ? null : classId.toString());
		}
	}

	public static class DocumentClassDefinition {
		public static com.filenet.api.admin.DocumentClassDefinition fetchInstance(com.filenet.api.core.ObjectStore os, String classId,
				PropertyFilter filter) {
			return (com.filenet.api.admin.DocumentClassDefinition) Engine.classDefinition(os, classId);
		}
	}

	public static class EventClassDefinition {
		public static com.filenet.api.admin.EventClassDefinition fetchInstance(com.filenet.api.core.ObjectStore os, Id classId, PropertyFilter filter) {
			return (com.filenet.api.admin.EventClassDefinition) Engine.classDefinition(os, classId == null ? null : classId.toString());
		}

		/**
		 * getInstance and fetchInstance both call Engine.classDefinition with the same string form
		 * of the id, so no fetchless reference is produced here, unlike the real API's
		 * getInstance.
		 */
		public static com.filenet.api.admin.EventClassDefinition getInstance(com.filenet.api.core.ObjectStore os, Id classId) {
			return (com.filenet.api.admin.EventClassDefinition) Engine.classDefinition(os, classId == null ? null : classId.toString());
		}
	}

	public static class ClassDescription {
		public static com.filenet.api.meta.ClassDescription fetchInstance(com.filenet.api.core.ObjectStore os, String classId, PropertyFilter filter) {
			return Engine.classDescription(os, classId);
		}

		public static com.filenet.api.meta.ClassDescription fetchInstance(com.filenet.api.core.ObjectStore os, Id classId, PropertyFilter filter) {
			return Engine.classDescription(os, classId == null ? null : classId.toString());
		}

		/**
		 * As in the other factories, the getInstance and fetchInstance variants make the same
		 * Engine.classDescription call, with the filter ignored.
		 */
		public static com.filenet.api.meta.ClassDescription getInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return Engine.classDescription(os, classId);
		}

		public static com.filenet.api.meta.ClassDescription getInstance(com.filenet.api.core.ObjectStore os, Id classId) {
			return Engine.classDescription(os, classId == null ? null : classId.toString());
		}
	}

	public static class MetadataCache {
		public static com.filenet.api.meta.MetadataCache getDefaultInstance() {
			// A new Cache is built on every call, whereas the real factory returns one shared
			// default metadata cache, so cached metadata is not shared between callers here.
			return new com.filenet.apiimpl.meta.Cache();
		}
	}

	public static class PropertyTemplate {
		public static com.filenet.api.admin.PropertyTemplate fetchInstance(com.filenet.api.core.ObjectStore os, Id id, PropertyFilter filter) {
			return (com.filenet.api.admin.PropertyTemplate) Engine.object(os, "PropertyTemplate", null, id, true);
		}
	}

	public static class PropertyTemplateBoolean {
		public static com.filenet.api.admin.PropertyTemplateBoolean createInstance(com.filenet.api.core.ObjectStore os) {
			return createInstance(os, null);
		}

		public static com.filenet.api.admin.PropertyTemplateBoolean createInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.admin.PropertyTemplateBoolean) Engine.newObject(os, "PropertyTemplateBoolean", null, id);
		}
	}

	public static class PropertyTemplateDateTime {
		public static com.filenet.api.admin.PropertyTemplateDateTime createInstance(com.filenet.api.core.ObjectStore os) {
			return createInstance(os, null);
		}

		public static com.filenet.api.admin.PropertyTemplateDateTime createInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.admin.PropertyTemplateDateTime) Engine.newObject(os, "PropertyTemplateDateTime", null, id);
		}
	}

	public static class PropertyTemplateFloat64 {
		public static com.filenet.api.admin.PropertyTemplateFloat64 createInstance(com.filenet.api.core.ObjectStore os) {
			return createInstance(os, null);
		}

		public static com.filenet.api.admin.PropertyTemplateFloat64 createInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.admin.PropertyTemplateFloat64) Engine.newObject(os, "PropertyTemplateFloat64", null, id);
		}
	}

	public static class PropertyTemplateId {
		public static com.filenet.api.admin.PropertyTemplateId createInstance(com.filenet.api.core.ObjectStore os) {
			return createInstance(os, null);
		}

		public static com.filenet.api.admin.PropertyTemplateId createInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.admin.PropertyTemplateId) Engine.newObject(os, "PropertyTemplateId", null, id);
		}
	}

	public static class PropertyTemplateInteger32 {
		public static com.filenet.api.admin.PropertyTemplateInteger32 createInstance(com.filenet.api.core.ObjectStore os) {
			return createInstance(os, null);
		}

		public static com.filenet.api.admin.PropertyTemplateInteger32 createInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.admin.PropertyTemplateInteger32) Engine.newObject(os, "PropertyTemplateInteger32", null, id);
		}
	}

	public static class PropertyTemplateString {
		public static com.filenet.api.admin.PropertyTemplateString createInstance(com.filenet.api.core.ObjectStore os) {
			return createInstance(os, null);
		}

		public static com.filenet.api.admin.PropertyTemplateString createInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.admin.PropertyTemplateString) Engine.newObject(os, "PropertyTemplateString", null, id);
		}

		public static com.filenet.api.admin.PropertyTemplateString getInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.admin.PropertyTemplateString) Engine.object(os, "PropertyTemplateString", null, id, false);
		}
	}

	public static class ChoiceList {
		public static com.filenet.api.admin.ChoiceList createInstance(com.filenet.api.core.ObjectStore os) {
			return (com.filenet.api.admin.ChoiceList) Engine.newObject(os, "ChoiceList", null, null);
		}

		public static com.filenet.api.admin.ChoiceList createInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.admin.ChoiceList) Engine.newObject(os, "ChoiceList", null, id);
		}

		public static com.filenet.api.admin.ChoiceList fetchInstance(com.filenet.api.core.ObjectStore os, Id id, PropertyFilter filter) {
			return (com.filenet.api.admin.ChoiceList) Engine.object(os, "ChoiceList", null, id, true);
		}
	}

	public static class ClassSubscription {
		public static com.filenet.api.events.ClassSubscription createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.events.ClassSubscription) Engine.newObject(os, "ClassSubscription", classId, null);
		}
	}

	public static class CustomEvent {
		public static com.filenet.api.events.CustomEvent createInstance(com.filenet.api.core.ObjectStore os, String classId) {
			return (com.filenet.api.events.CustomEvent) Engine.newObject(os, "CustomEvent", classId, null);
		}
	}

	public static class SecurityPolicy {
		public static com.filenet.api.security.SecurityPolicy fetchInstance(com.filenet.api.core.ObjectStore os, Id id, PropertyFilter filter) {
			return (com.filenet.api.security.SecurityPolicy) Engine.object(os, "SecurityPolicy", null, id, true);
		}

		public static com.filenet.api.security.SecurityPolicy getInstance(com.filenet.api.core.ObjectStore os, String classId, Id id) {
			return (com.filenet.api.security.SecurityPolicy) Engine.object(os, "SecurityPolicy", classId, id, false);
		}
	}

	public static class CmRole {
		public static com.filenet.api.security.CmRole getInstance(com.filenet.api.core.ObjectStore os, Id id) {
			return (com.filenet.api.security.CmRole) Engine.object(os, "CmRole", null, id, false);
		}
	}

	public static class User {
		/**
		 * The PropertyFilter is ignored, and only the connection is passed on to
		 * Engine.currentUser.
		 */
		public static com.filenet.api.security.User fetchCurrent(com.filenet.api.core.Connection connection, PropertyFilter filter) {
			return Engine.currentUser(connection);
		}

		/**
		 * fetchInstance and getInstance make the same Engine.user call, unlike the real API, where
		 * getInstance makes no server round trip; the filter is ignored.
		 */
		public static com.filenet.api.security.User fetchInstance(com.filenet.api.core.Connection connection, String name, PropertyFilter filter) {
			return Engine.user(connection, name);
		}

		public static com.filenet.api.security.User getInstance(com.filenet.api.core.Connection connection, String name) {
			return Engine.user(connection, name);
		}
	}

	public static class Group {
		/**
		 * fetchInstance and getInstance make the same Engine.group call, and the filter is
		 * ignored.
		 */
		public static com.filenet.api.security.Group fetchInstance(com.filenet.api.core.Connection connection, String name, PropertyFilter filter) {
			return Engine.group(connection, name);
		}

		public static com.filenet.api.security.Group getInstance(com.filenet.api.core.Connection connection, String name) {
			return Engine.group(connection, name);
		}
	}

	public static class SecurityPrincipal {
		public static com.filenet.api.security.SecurityPrincipal fetchInstance(com.filenet.api.core.Connection connection, String name,
				PropertyFilter filter) {
			return Engine.principal(connection, name);
		}
	}

	public static class AddOn {
		public static com.filenet.api.admin.AddOn createInstance(com.filenet.api.core.Domain domain, Id id) {
			return Engine.newAddOn(domain, id);
		}

		public static com.filenet.api.admin.AddOn fetchInstance(com.filenet.api.core.Domain domain, Id id, PropertyFilter filter) {
			return Engine.addOn(domain, id, false);
		}

		public static com.filenet.api.admin.AddOn fetchSupersedingInstance(com.filenet.api.core.Domain domain, Id id, PropertyFilter filter) {
			return Engine.addOn(domain, id, true);
		}
	}

	public static class PageIterator {
		/**
		 * The connection argument is ignored and only the checkpoint bytes reach Engine.resume,
		 * whereas the real API resumes the paged query through the given connection.
		 */
		public static com.filenet.api.collection.PageIterator resumeInstance(com.filenet.api.core.Connection connection, byte[] checkpoint) {
			return Engine.resume(checkpoint);
		}
	}
}
