// Stand-in for the content-engine client API (com.filenet.api): client objects and dependent objects.
package com.filenet.apiimpl.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.filenet.api.admin.AddOnInstallationRecord;
import com.filenet.api.admin.Choice;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionBoolean;
import com.filenet.api.admin.PropertyDefinitionDateTime;
import com.filenet.api.admin.PropertyDefinitionFloat64;
import com.filenet.api.admin.PropertyDefinitionId;
import com.filenet.api.admin.PropertyDefinitionInteger32;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.admin.PropertyDefinitionString;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ContentReference;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.EngineObject;
import com.filenet.api.events.SubscribedEvent;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.replication.ExternalIdentity;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.AccessPermissionDescription;
import com.filenet.api.security.ActiveMarking;
import com.filenet.api.security.SecurityTemplate;
import com.filenet.api.util.ExtendedInputStream;

/**
 * A client object: a class name and a property cache. Independent objects extend
 * {@link IndependentObjectImpl}; the nested classes are the dependent objects, which live
 * inside a property of their owner.
 */
public class EngineObjectImpl implements EngineObject {

	String className;
	final PropertiesImpl properties = new PropertiesImpl(this);
	Connection connection;

	EngineObjectImpl(String className) {
		this.className = className;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getClassName() {
		return className;
	}

	public Connection getConnection() {
		return connection;
	}

	public ClassDescription get_ClassDescription() {
		return (ClassDescription) properties.getObjectValue("ClassDescription");
	}

	/** The value of a property the server computes rather than stores; null when there is none. */
	Object computed(String name) {
		return null;
	}

	/** Called before the object is copied into the store. */
	void beforeDetach() {
	}

	@Override
	public String toString() {
		return className;
	}

	/** A new dependent object of the given class. */
	static EngineObjectImpl dependent(String className) {
		switch (className) {
		case "ContentTransfer":
			return new ContentTransferImpl();
		case "ContentReference":
			return new ContentReferenceImpl();
		case "AccessPermission":
			return new AccessPermissionImpl();
		case "AccessPermissionDescription":
			return new AccessPermissionDescriptionImpl();
		case "LocalizedString":
			return new LocalizedStringImpl();
		case "Choice":
			return new ChoiceImpl();
		case "SubscribedEvent":
			return new SubscribedEventImpl();
		case "AddOnInstallationRecord":
			return new AddOnInstallationRecordImpl();
		case "ActiveMarking":
			return new ActiveMarkingImpl();
		case "SecurityTemplate":
			return new SecurityTemplateImpl();
		case "ExternalIdentity":
			return new ExternalIdentityImpl();
		case "CmRoleMember":
			return new CmRoleMemberImpl();
		case "CmRoleAccessDefinition":
			return new CmRoleAccessDefinitionImpl();
		default:
			if (className.startsWith("PropertyDefinition"))
				return propertyDefinition(className);
			return new EngineObjectImpl(className);
		}
	}

	static PropertyDefinitionImpl propertyDefinition(String className) {
		switch (className) {
		case "PropertyDefinitionBinary":
			return new PropertyDefinitionImpl(className);
		case "PropertyDefinitionBoolean":
			return new PropertyDefinitionBooleanImpl();
		case "PropertyDefinitionDateTime":
			return new PropertyDefinitionDateTimeImpl();
		case "PropertyDefinitionFloat64":
			return new PropertyDefinitionFloat64Impl();
		case "PropertyDefinitionId":
			return new PropertyDefinitionIdImpl();
		case "PropertyDefinitionInteger32":
			return new PropertyDefinitionInteger32Impl();
		case "PropertyDefinitionObject":
			return new PropertyDefinitionObjectImpl();
		default:
			return new PropertyDefinitionStringImpl();
		}
	}

	// ------------------------------------------------------------------ dependent objects

	public static class ContentTransferImpl extends EngineObjectImpl implements ContentTransfer {
		ContentTransferImpl() {
			super("ContentTransfer");
		}

		/** The stored object whose content element this is. */
		IndependentObjectImpl owner;

		/**
		 * Reads the whole source now (a source that can be reset is left where it was, for the
		 * caller to read again); the bytes are stored with the owner on save.
		 */
		public void setCaptureSource(InputStream source) {
			// The content-engine API reads a capture source when the owning object is saved, so
			// the caller must keep the stream open until then; this stub reads it to the end here
			// instead.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			try {
				source.mark(Integer.MAX_VALUE);
				for (int n; (n = source.read(buf)) > 0;)
					out.write(buf, 0, n);
				if (source.markSupported())
					source.reset();
			} catch (IOException e) {
				throw Engine.error(ExceptionCode.E_BAD_VALUE, "content", e);
			}
			properties.values.put("Content", out.toByteArray());
			properties.values.put("ContentSize", (double) out.size());
		}

		public InputStream accessContentStream() {
			byte[] data = (byte[]) properties.values.get("Content");
			if (data == null)
				throw Engine.error(ExceptionCode.E_OBJECT_NOT_FOUND, "content");
			if (owner != null) {
				Audit.record(owner, "GetContentEvent");
				Audit.downloaded(owner);
			}
			return new ExtendedInputStream(data);
		}
	}

	public static class ContentReferenceImpl extends EngineObjectImpl implements ContentReference {
		ContentReferenceImpl() {
			super("ContentReference");
		}
	}

	public static class AccessPermissionImpl extends EngineObjectImpl implements AccessPermission {
		AccessPermissionImpl() {
			super("AccessPermission");
		}

		@Override
		Object computed(String name) {
			return "GranteeType".equals(name) ? Security.granteeType((String) properties.values.get("GranteeName")) : null;
		}

		@Override
		void beforeDetach() {
			if (properties.values.get("PermissionSource") == null)
				properties.values.put("PermissionSource", 0);
			if (properties.values.get("AccessType") == null)
				properties.values.put("AccessType", 1);
			if (properties.values.get("InheritableDepth") == null)
				properties.values.put("InheritableDepth", 0);
		}
	}

	public static class AccessPermissionDescriptionImpl extends EngineObjectImpl implements AccessPermissionDescription {
		AccessPermissionDescriptionImpl() {
			super("AccessPermissionDescription");
		}
	}

	public static class LocalizedStringImpl extends EngineObjectImpl implements LocalizedString {
		LocalizedStringImpl() {
			super("LocalizedString");
		}
	}

	public static class ChoiceImpl extends EngineObjectImpl implements Choice {
		ChoiceImpl() {
			super("Choice");
		}
	}

	public static class SubscribedEventImpl extends EngineObjectImpl implements SubscribedEvent {
		SubscribedEventImpl() {
			super("SubscribedEvent");
		}
	}

	public static class AddOnInstallationRecordImpl extends EngineObjectImpl implements AddOnInstallationRecord {
		AddOnInstallationRecordImpl() {
			super("AddOnInstallationRecord");
		}
	}

	public static class ActiveMarkingImpl extends EngineObjectImpl implements ActiveMarking {
		ActiveMarkingImpl() {
			super("ActiveMarking");
		}
	}

	public static class SecurityTemplateImpl extends EngineObjectImpl implements SecurityTemplate {
		SecurityTemplateImpl() {
			super("SecurityTemplate");
		}
	}

	public static class ExternalIdentityImpl extends EngineObjectImpl implements ExternalIdentity {
		ExternalIdentityImpl() {
			super("ExternalIdentity");
		}
	}

	/** A property of a class definition; the typed subclasses carry the typed defaults. */
	public static class PropertyDefinitionImpl extends EngineObjectImpl implements PropertyDefinition {
		PropertyDefinitionImpl(String className) {
			super(className);
		}
	}

	public static class PropertyDefinitionBooleanImpl extends PropertyDefinitionImpl implements PropertyDefinitionBoolean {
		PropertyDefinitionBooleanImpl() {
			super("PropertyDefinitionBoolean");
		}
	}

	public static class PropertyDefinitionDateTimeImpl extends PropertyDefinitionImpl implements PropertyDefinitionDateTime {
		PropertyDefinitionDateTimeImpl() {
			super("PropertyDefinitionDateTime");
		}
	}

	public static class PropertyDefinitionFloat64Impl extends PropertyDefinitionImpl implements PropertyDefinitionFloat64 {
		PropertyDefinitionFloat64Impl() {
			super("PropertyDefinitionFloat64");
		}
	}

	public static class PropertyDefinitionIdImpl extends PropertyDefinitionImpl implements PropertyDefinitionId {
		PropertyDefinitionIdImpl() {
			super("PropertyDefinitionId");
		}
	}

	public static class PropertyDefinitionInteger32Impl extends PropertyDefinitionImpl implements PropertyDefinitionInteger32 {
		PropertyDefinitionInteger32Impl() {
			super("PropertyDefinitionInteger32");
		}
	}

	public static class PropertyDefinitionObjectImpl extends PropertyDefinitionImpl implements PropertyDefinitionObject {
		PropertyDefinitionObjectImpl() {
			super("PropertyDefinitionObject");
		}
	}

	public static class PropertyDefinitionStringImpl extends PropertyDefinitionImpl implements PropertyDefinitionString {
		PropertyDefinitionStringImpl() {
			super("PropertyDefinitionString");
		}
	}
}
