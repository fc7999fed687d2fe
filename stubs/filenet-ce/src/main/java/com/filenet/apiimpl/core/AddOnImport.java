// Stand-in for the content-engine client API (com.filenet.api): installing an add-on into an object store.
package com.filenet.apiimpl.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;

/**
 * An add-on's import data is an XML list of classes and their properties:
 * <pre>
 * &lt;AddOnImportData&gt;
 *   &lt;Class name="ClbTeamspace" superclass="Folder" id="{...}" displayName="..."&gt;
 *     &lt;Property name="ClbTeamspaceName" type="STRING" cardinality="LIST" requiredClass="..." cbr="true" hidden="true" from="..." default="..."/&gt;
 *   &lt;/Class&gt;
 * &lt;/AddOnImportData&gt;
 * </pre>
 * A class without superclass is an existing class that gets the properties (type: a {@link TypeID}
 * name, default STRING; cardinality: a {@link Cardinality} name, default SINGLE; from: a property,
 * or a path through an object-valued one such as ClbTaggedDocument.VersionSeries or through a user's
 * name such as Creator.Id (the creator's security id), whose value the
 * engine gives the property on save when it has none; default: the class's default value of an
 * object-valued property, an object's id, or of an integer one, a number, also of a property the
 * class inherits). Installing runs
 * the add-on's pre-import script (function PreImportScriptMethod), defines the classes, then runs
 * its post-import script (PostImportScriptMethod), each given the object store. The base add-ons a
 * new object store has are in BaseAddOns.xml beside this class: every object store starts with
 * them installed, and the classes of SetUpClasses.xml defined (a RoleAccess element of a role
 * class is a role access definition: the access mask its roles give on the class it names and
 * its subclasses); the case management system of SetUpCaseManagement.xml holds classes and
 * objects for the object stores its blocks name.
 */
final class AddOnImport {

	private AddOnImport() {
	}

	/** Installs an add-on (its stored values) into an object store. */
	static void install(ObjectStoreImpl os, Map<String, Object> addOn) {
		run(os, addOn.get("PreImportScript"), "PreImportScriptMethod");
		if (addOn.get("ImportData") instanceof byte[])
			define(os.data, root(new ByteArrayInputStream((byte[]) addOn.get("ImportData"))));
		run(os, addOn.get("PostImportScript"), "PostImportScriptMethod");
	}

	private static Element root(InputStream in) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw Engine.error(ExceptionCode.E_BAD_VALUE, "ImportData", e.getMessage());
		}
	}

	private static void define(Engine.ObjectStoreData data, Element importData) {
		NodeList classes = importData.getElementsByTagName("Class");
		for (int i = 0; i < classes.getLength(); i++) {
			Element c = (Element) classes.item(i);
			Engine.Record r = Metadata.classRecord(data, c.getAttribute("name"));
			if (r == null) {
				Engine.Record base = Metadata.classRecord(data, c.getAttribute("superclass"));
				if (base == null)
					throw Engine.error(ExceptionCode.E_BAD_CLASSID, c.getAttribute("superclass"));
				r = Metadata.defineClass(data, c.getAttribute("name"), base, c.hasAttribute("id") ? new Id(c.getAttribute("id")) : Id.createId());
			}
			if (c.hasAttribute("displayName"))
				r.values.put("DisplayName", c.getAttribute("displayName"));
			List<Object> definitions = new ArrayList<>();
			NodeList properties = c.getElementsByTagName("Property");
			for (int j = 0; j < properties.getLength(); j++) {
				Element p = (Element) properties.item(j);
				Engine.Dep d = Metadata.definition(p.getAttribute("name"), TypeID.valueOf(attribute(p, "type", "STRING")),
						Cardinality.valueOf(attribute(p, "cardinality", "SINGLE")), false, "true".equals(p.getAttribute("hidden")), false, false);
				if (p.hasAttribute("requiredClass"))
					d.values.put("RequiredClassId", p.getAttribute("requiredClass"));
				if (p.hasAttribute("from"))
					d.values.put("ComputedFrom", p.getAttribute("from"));
				if (p.hasAttribute("default")) {
					d.values.put(d.className.replace("PropertyDefinition", "PropertyDefault"), d.className.endsWith("Object")
							? new Engine.Ref(data, new Id(p.getAttribute("default"))) : Integer.valueOf(p.getAttribute("default")));
					// the class's own default, also of a property it inherits
					((List<?>) r.values.get("PropertyDefinitions"))
							.removeIf(o -> p.getAttribute("name").equals(((Engine.Dep) o).values.get("SymbolicName")));
				}
				if (p.hasAttribute("cbr"))
					d.values.put("IsCBREnabled", Boolean.valueOf(p.getAttribute("cbr")));
				definitions.add(d);
			}
			Metadata.addDefinitions(data, r, definitions);
			NodeList access = c.getElementsByTagName("RoleAccess");
			List<Object> accessDefinitions = new ArrayList<>();
			for (int j = 0; j < access.getLength(); j++) {
				Element a = (Element) access.item(j);
				Map<String, Object> v = new LinkedHashMap<>();
				v.put("ControlledClass", new Engine.Ref(data, Metadata.classRecord(data, a.getAttribute("class")).id()));
				v.put("AccessMask", Integer.valueOf(a.getAttribute("mask")));
				accessDefinitions.add(new Engine.Dep("CmRoleAccessDefinition", v));
			}
			if (!accessDefinitions.isEmpty())
				r.values.put("RoleAccessDefinitions", accessDefinitions);
		}
	}

	private static String attribute(Element e, String name, String otherwise) {
		return e.hasAttribute(name) ? e.getAttribute(name) : otherwise;
	}

	/** Runs the named function of a script with the object store. */
	private static void run(ObjectStoreImpl os, Object script, String function) {
		if (!(script instanceof byte[]))
			return;
		Context cx = Context.enter();
		try {
			Scriptable scope = new ImporterTopLevel(cx);
			cx.evaluateString(scope, new String((byte[]) script, StandardCharsets.UTF_8), function, 1, null);
			Object f = scope.get(function, scope);
			if (f instanceof Function)
				((Function) f).call(cx, scope, scope, new Object[] { ObjectStoreImpl.view(os.data, os.connection) });
		} finally {
			Context.exit();
		}
	}

	/** The base add-ons in the domain and installed in a new object store. */
	static void seed(Engine.DomainData domain, Engine.ObjectStoreData data) {
		Element base = root(AddOnImport.class.getResourceAsStream("BaseAddOns.xml"));
		NodeList addOns = base.getElementsByTagName("AddOn");
		List<Object> installed = new ArrayList<>();
		for (int i = 0; i < addOns.getLength(); i++) {
			Element a = (Element) addOns.item(i);
			Id id = new Id(a.getAttribute("id"));
			if (!domain.records.containsKey(id)) {
				Engine.Record r = new Engine.Record("AddOn");
				r.values.put("Id", id);
				r.values.put("DisplayName", a.getAttribute("name"));
				r.values.put("AddOnType", 0);
				domain.records.put(id, r);
			}
			define(data, a);
			Map<String, Object> v = new LinkedHashMap<>();
			v.put("AddOn", new Engine.Ref(domain, id));
			v.put("InstallationStatus", 1);
			v.put("InstallationDate", new Date());
			v.put("Installer", "p8admin");
			installed.add(new Engine.Dep("AddOnInstallationRecord", v));
		}
		data.self.values.put("AddOnInstallationRecords", installed);
		define(data, root(AddOnImport.class.getResourceAsStream("SetUpClasses.xml")));
		store(data, root(AddOnImport.class.getResourceAsStream("SetUpObjects.xml")));
		NodeList blocks = root(AddOnImport.class.getResourceAsStream("SetUpCaseManagement.xml")).getChildNodes();
		for (int i = 0; i < blocks.getLength(); i++)
			if (blocks.item(i) instanceof Element && ((Element) blocks.item(i)).getAttribute("objectStore").equals(data.symbolicName()))
				if (blocks.item(i).getNodeName().equals("SetUpObjects"))
					store(data, (Element) blocks.item(i));
				else
					define(data, (Element) blocks.item(i));
	}

	/**
	 * Stores the objects of SetUpObjects.xml in the object store it names, as p8admin made them:
	 * each attribute is a property value in the type of the class's definition of it (an object
	 * value is the id of an object stored before it, "/" the root folder, a string or id list its
	 * comma-separated values; a binary one is its text, or in base64 where the set-up element has
	 * the attribute base64); a Dependent element is a dependent object in the list property it
	 * names, its text the content. p8admin has full control; a Permission element grants its
	 * grantee the access mask it gives, and without one all authenticated users may read. A
	 * document is the released first version of its own series.
	 */
	private static void store(Engine.ObjectStoreData data, Element setUp) {
		if (!setUp.getAttribute("objectStore").equals(data.self.values.get("SymbolicName")))
			return;
		NodeList objects = setUp.getElementsByTagName("Object");
		for (int i = 0; i < objects.getLength(); i++) {
			Element o = (Element) objects.item(i);
			Engine.Record r = new Engine.Record(o.getAttribute("class"));
			Id id = new Id(o.getAttribute("id"));
			Date now = new Date();
			r.values.put("Id", id);
			r.values.put("Creator", "p8admin");
			r.values.put("DateCreated", now);
			r.values.put("LastModifier", "p8admin");
			r.values.put("DateLastModified", now);
			r.values.put("Owner", "p8admin");
			List<Object> permissions = new ArrayList<>(Arrays.asList(Security.permission("p8admin", Security.FULL_CONTROL, 0)));
			NodeList granted = o.getElementsByTagName("Permission");
			for (int j = 0; j < granted.getLength(); j++) {
				Element g = (Element) granted.item(j);
				permissions.add(Security.permission(g.getAttribute("grantee"), Integer.parseInt(g.getAttribute("mask")), 0));
			}
			if (granted.getLength() == 0)
				permissions.add(Security.permission("#AUTHENTICATED-USERS", Security.READ_ONLY, 0));
			r.values.put("Permissions", permissions);
			values(data, o, r.className, r.values, setUp.hasAttribute("base64"));
			NodeList dependents = o.getElementsByTagName("Dependent");
			for (int j = 0; j < dependents.getLength(); j++) {
				Element d = (Element) dependents.item(j);
				Map<String, Object> v = new LinkedHashMap<>();
				values(data, d, d.getAttribute("class"), v, setUp.hasAttribute("base64"));
				byte[] content = d.getTextContent().getBytes(StandardCharsets.UTF_8);
				if (content.length > 0) {
					v.put("Content", content);
					v.put("ContentSize", (double) content.length);
				}
				((List<Object>) r.values.computeIfAbsent(d.getAttribute("property"), k -> new ArrayList<>())).add(new Engine.Dep(d.getAttribute("class"), v));
			}
			if (Metadata.isOfClass(data, r.className, "Document")) {
				Engine.Record series = new Engine.Record("VersionSeries");
				Id seriesId = Id.createId();
				series.values.put("Id", seriesId);
				series.values.put("Creator", "p8admin");
				series.values.put("DateCreated", now);
				data.records.put(seriesId, series);
				r.values.put("VersionSeries", new Engine.Ref(data, seriesId));
				r.values.put("VersionStatus", VersionStatus.RELEASED.getValue());
				r.values.put("MajorVersionNumber", 1);
				r.values.put("MinorVersionNumber", 0);
				r.values.put("IsCurrentVersion", Boolean.TRUE);
				r.values.put("IsReserved", Boolean.FALSE);
				r.values.put("IsVersioningEnabled", Boolean.TRUE);
			}
			data.records.put(id, r);
		}
	}

	private static void values(Engine.ObjectStoreData data, Element e, String className, Map<String, Object> values, boolean base64) {
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.item(i).getNodeName(), v = attributes.item(i).getNodeValue();
			if (name.equals("class") || name.equals("id") || name.equals("property"))
				continue;
			Engine.Dep d = Metadata.definitionOf(data, className, name);
			boolean ids = d != null && Integer.valueOf(TypeID.GUID.getValue()).equals(d.values.get("DataType"));
			if (d != null && Integer.valueOf(Cardinality.LIST.getValue()).equals(d.values.get("Cardinality"))
					&& (ids || Integer.valueOf(TypeID.STRING.getValue()).equals(d.values.get("DataType")))) {
				List<Object> list = ids ? new SubListImpl.IdListImpl() : new SubListImpl.StringListImpl();
				if (!v.isEmpty())
					for (String item : v.split(","))
						list.add(ids ? new Id(item) : item);
				values.put(name, list);
				continue;
			}
			switch (d == null ? TypeID.STRING : TypeID.getInstanceFromInt((Integer) d.values.get("DataType"))) {
			case BINARY:
				values.put(name, base64 ? java.util.Base64.getDecoder().decode(v) : v.getBytes(StandardCharsets.UTF_8));
				break;
			case BOOLEAN:
				values.put(name, Boolean.valueOf(v));
				break;
			case LONG:
				values.put(name, Integer.valueOf(v));
				break;
			case OBJECT:
				values.put(name, new Engine.Ref(data, v.equals("/") ? (Id) data.self.values.get("RootFolderId") : new Id(v)));
				break;
			default:
				values.put(name, v);
			}
		}
	}
}
