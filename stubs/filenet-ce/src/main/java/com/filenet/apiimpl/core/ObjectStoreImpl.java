// Stand-in for the content-engine client API (com.filenet.api): an object store of the in-memory domain.
package com.filenet.apiimpl.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.filenet.api.admin.AddOn;
import com.filenet.api.core.Connection;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

/** The client view of an object store; its own values are stored in the domain. */
public class ObjectStoreImpl extends IndependentObjectImpl implements ObjectStore {

	Engine.ObjectStoreData data;

	ObjectStoreImpl() {
		super("ObjectStore");
	}

	static ObjectStoreImpl view(Engine.ObjectStoreData data, Connection connection) {
		ObjectStoreImpl os = new ObjectStoreImpl();
		os.home = Engine.domain();
		os.connection = connection;
		os.id = data.self.id();
		os.load(data.self);
		return os;
	}

	@Override
	void load(Engine.Record r) {
		super.load(r);
		data = Engine.domain().stores.get(r.id());
		objectStore = this;
	}

	/** An object by id, or a folder or filed object by path. */
	public IndependentObject fetchObject(String classIdent, String objectIdent, PropertyFilter filter) {
		// The filter argument is ignored, so every stored value of the object is loaded; the real
		// API fills the property cache only with the properties the filter names.
		IndependentObjectImpl o;
		if (objectIdent != null && Id.isId(objectIdent))
			o = Engine.materialize(data, new Id(objectIdent), connection);
		else if (objectIdent != null && !objectIdent.startsWith("/") && Metadata.classRecord(data, objectIdent) != null)
			o = Engine.materialize(data, Metadata.classRecord(data, objectIdent).id(), connection); // a class by its symbolic name
		else
			o = objectIdent == null ? null : FolderImpl.atPath(this, objectIdent);
		if (o == null || classIdent != null && !Metadata.isOfClass(data, o.className, Metadata.symbolicName(data, classIdent)))
			throw Engine.error(ExceptionCode.E_OBJECT_NOT_FOUND, classIdent, objectIdent);
		return o;
	}

	public IndependentObject fetchObject(String classIdent, Id objectId, PropertyFilter filter) {
		return fetchObject(classIdent, objectId == null ? null : objectId.toString(), filter);
	}

	/** The object when it is stored; otherwise a reference to it that fails on first use. */
	public IndependentObject getObject(String classIdent, Id objectId) {
		// Unlike the real API, whose getObject makes no round trip and returns an unfetched
		// reference, this stub returns the stored object with its values already loaded whenever
		// the id is found.
		IndependentObjectImpl o = Engine.materialize(data, objectId, connection);
		if (o == null) {
			o = IndependentObjectImpl.create(data, Metadata.symbolicName(data, classIdent), connection);
			o.id = objectId;
			o.loaded = new LinkedHashMap<>();
		}
		return o;
	}

	public void installAddOn(AddOn addOn) {
		pending.add(new Pending(Pending.Kind.INSTALL_ADD_ON, addOn));
	}

	public Boolean isAddOnInstalled(Id addOnId) {
		Object records = data.self.values.get("AddOnInstallationRecords");
		if (records instanceof List)
			for (Object r : (List<?>) records)
				if (((Engine.Dep) r).values.get("AddOn") instanceof Engine.Ref
						&& ((Engine.Ref) ((Engine.Dep) r).values.get("AddOn")).id.equals(addOnId))
					return true;
		return false;
	}

	@Override
	void afterSave(Engine.Record stored) {
		super.afterSave(stored);
		for (Pending p : pending)
			if (p.kind == Pending.Kind.INSTALL_ADD_ON && !isAddOnInstalled(((IndependentObjectImpl) p.args[0]).id)) {
				AddOnImport.install(this, Engine.domain().records.get(((IndependentObjectImpl) p.args[0]).id).values);
				List<Object> records = new ArrayList<>();
				if (stored.values.get("AddOnInstallationRecords") instanceof List)
					records.addAll((List<?>) stored.values.get("AddOnInstallationRecords"));
				Map<String, Object> v = new LinkedHashMap<>();
				v.put("AddOn", Engine.detach(p.args[0]));
				v.put("InstallationStatus", 1);
				v.put("InstallationDate", new Date());
				v.put("Installer", Security.currentUserName());
				records.add(new Engine.Dep("AddOnInstallationRecord", v));
				stored.values.put("AddOnInstallationRecords", records);
			}
	}

	@Override
	Object computed(String name) {
		switch (name) {
		case "RootFolder":
			return Engine.materialize(data, (Id) data.self.values.get("RootFolderId"), connection);
		case "Domain":
			return DomainImpl.view(connection);
		case "ClassDescriptions":
		case "RootClassDefinitions":
			List<IndependentObjectImpl> classes = new ArrayList<>();
			for (Engine.Record r : Engine.records(data))
				if (r.values.containsKey("PropertyDefinitions") && (name.equals("ClassDescriptions") || r.values.get("SuperclassDefinition") == null))
					classes.add(name.equals("ClassDescriptions") ? new Metadata.ClassDescriptionImpl(this, r) : Engine.materialize(data, r, connection));
			return new SubSetImpl(classes);
		case "PropertyTemplates":
			return instancesOf("PropertyTemplate");
		case "ChoiceLists":
			return instancesOf("ChoiceList");
		case "SecurityPolicies":
			return instancesOf("SecurityPolicy");
		case "AddOnInstallationRecords":
			return new SubListImpl();
		default:
			return super.computed(name);
		}
	}

	private SubSetImpl instancesOf(String className) {
		List<IndependentObjectImpl> l = new ArrayList<>();
		for (Engine.Record r : Engine.records(data))
			if (!r.values.containsKey("PropertyDefinitions") && Metadata.isOfClass(data, r.className, className))
				l.add(Engine.materialize(data, r, connection));
		return new SubSetImpl(l);
	}
}
