// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The library server of the stand-in: one per server name, in this JVM, holding in memory the
 * definitions (attributes, item types, ACLs, privileges, users, MIME types, processes) and the
 * stored items (all versions, their child components, parts with content, folder links,
 * check-outs and work packages). The seeded content is listed in {@link #seed()}; the users
 * are documented on the datastore class that connects to it.
 */
public final class StandInServer {

	// ------------------------------------------------------------------ registry

	private static final Map<String, StandInServer> SERVERS = new LinkedHashMap<String, StandInServer>();

	/** The server of that name (created and seeded on first use). */
	public static synchronized StandInServer get(String name) {
		String key = name.trim().toUpperCase();
		StandInServer s = SERVERS.get(key);
		if (s == null) {
			s = new StandInServer(key);
			SERVERS.put(key, s);
		}
		return s;
	}

	public static synchronized List<String> names() {
		List<String> r = new ArrayList<String>(SERVERS.keySet());
		if (!r.contains(DEFAULT_SERVER)) r.add(0, DEFAULT_SERVER);
		return r;
	}

	public static final String DEFAULT_SERVER = "ICMNLSDB";

	/** Implemented by a connected datastore: the session of its user on its server. */
	public interface Connection {
		Session session() throws DKException;
	}

	/** The session behind a datastore object. */
	public static Session of(dkDatastore ds) throws DKException {
		if (ds instanceof Connection) return ((Connection) ds).session();
		throw new DKUsageError("the object is not bound to a connected datastore");
	}

	static StandInServer serverOf(dkDatastore ds) {
		try { return of(ds).server; } catch (DKException e) { return null; }
	}

	/** Wraps the elements in a new collection. */
	public static DKSequentialCollection collect(Collection<?> elements) {
		DKSequentialCollection c = new DKSequentialCollection();
		for (Object o : elements) c.addElement(o);
		return c;
	}

	/** Date, time and timestamp values are kept as the API's own date classes. */
	static Object normalize(Object v) {
		if (v instanceof DKDate || v instanceof DKTime || v instanceof DKTimestamp) return v;
		if (v instanceof java.sql.Date) return new DKDate(((java.sql.Date) v).getTime());
		if (v instanceof java.sql.Time) return new DKTime(((java.sql.Time) v).getTime());
		if (v instanceof Timestamp) return new DKTimestamp((Timestamp) v);
		if (v instanceof java.util.Date) return new DKTimestamp(((java.util.Date) v).getTime());
		return v;
	}

	/** Reads a pending content stream of a content object into its bytes. */
	static void readPending(DKLobICM lob) throws DKException {
		if (lob.pendingStream == null) return;
		try {
			InputStream in = lob.pendingStream;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
			lob.content = out.toByteArray();
			lob.size = lob.content.length;
			lob.pendingStream = null;
		} catch (IOException e) {
			throw new DKException("cannot read content: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------ state

	/** One stored version of an item, or a child component of one. */
	static final class Item {
		String id;
		String compId;
		int version = 1;
		String type;
		int semantic = 1;
		String acl;
		final LinkedHashMap<String, Object> attrs = new LinkedHashMap<String, Object>();
		final LinkedHashMap<String, List<Item>> children = new LinkedHashMap<String, List<Item>>();
		/** Parts of a document: {part item id, part version}. */
		final List<String[]> parts = new ArrayList<String[]>();
		byte[] content;
		String mimeType;
		String orgFileName;
		int affiliatedType;
		int partNumber;
		int ccsid = -1;
		int rmCode = 1;
		int collCode = 1;
		String createdBy;
		String changedBy;
		Timestamp created;
		Timestamp changed;

		Item copy() {
			Item c = new Item();
			c.id = id; c.compId = compId; c.version = version; c.type = type; c.semantic = semantic; c.acl = acl;
			c.attrs.putAll(attrs);
			for (Map.Entry<String, List<Item>> e : children.entrySet()) {
				List<Item> l = new ArrayList<Item>();
				for (Item i : e.getValue()) l.add(i.copy());
				c.children.put(e.getKey(), l);
			}
			for (String[] p : parts) c.parts.add(p.clone());
			c.content = content; c.mimeType = mimeType; c.orgFileName = orgFileName; c.affiliatedType = affiliatedType;
			c.partNumber = partNumber; c.ccsid = ccsid; c.rmCode = rmCode; c.collCode = collCode;
			c.createdBy = createdBy; c.changedBy = changedBy; c.created = created; c.changed = changed;
			return c;
		}
	}

	/** A reference attribute value: the referenced item. */
	static final class Ref {
		final String itemId;
		Ref(String itemId) { this.itemId = itemId; }
		public String toString() { return itemId; }
	}

	final String name;
	final dkDatastore system;
	final Map<String, String> passwords = new HashMap<String, String>();
	final Map<String, DKUserDefICM> users = new LinkedHashMap<String, DKUserDefICM>();
	final Map<String, DKUserGroupDefICM> groups = new LinkedHashMap<String, DKUserGroupDefICM>();
	final Map<String, DKPrivilegeICM> privileges = new LinkedHashMap<String, DKPrivilegeICM>();
	final Map<String, DKPrivilegeSetICM> privilegeSets = new LinkedHashMap<String, DKPrivilegeSetICM>();
	final Map<String, DKAccessControlListICM> acls = new LinkedHashMap<String, DKAccessControlListICM>();
	final Map<String, DKAttrDefICM> attrs = new LinkedHashMap<String, DKAttrDefICM>();
	final Map<String, DKAttrGroupDefICM> attrGroups = new LinkedHashMap<String, DKAttrGroupDefICM>();
	final Map<String, DKItemTypeDefICM> itemTypes = new LinkedHashMap<String, DKItemTypeDefICM>();
	final List<DKMimeTypeDefICM> mimeTypes = new ArrayList<DKMimeTypeDefICM>();
	final List<DKAdminDomainDefICM> adminDomains = new ArrayList<DKAdminDomainDefICM>();
	final List<DKSMSCollectionDefICM> smsCollections = new ArrayList<DKSMSCollectionDefICM>();
	/** item id -> versions. */
	final Map<String, TreeMap<Integer, Item>> items = new LinkedHashMap<String, TreeMap<Integer, Item>>();
	/** item id -> {user, DKTimestamp}. */
	final Map<String, Object[]> checkouts = new HashMap<String, Object[]>();
	/** {source item id, target item id, link type}. */
	final List<String[]> links = new ArrayList<String[]>();
	final Map<String, DKProcessICM> processes = new LinkedHashMap<String, DKProcessICM>();
	final Map<String, DKWorkNodeICM> workNodes = new LinkedHashMap<String, DKWorkNodeICM>();
	final Map<String, DKWorkFlowActionListICM> actionLists = new LinkedHashMap<String, DKWorkFlowActionListICM>();
	final Map<String, List<String>> worklists = new LinkedHashMap<String, List<String>>();
	final Map<String, DKWorkPackageICM> workPackages = new LinkedHashMap<String, DKWorkPackageICM>();
	private long seq = 1000;
	String rootFolderId;

	private StandInServer(String name) {
		this.name = name;
		this.system = new com.ibm.mm.sdk.server.DKDatastoreICM(this);
		seed();
	}

	synchronized long nextId() { return ++seq; }
	/** The last id handed out; an id taken elsewhere (the database's keyword codes) is not handed out again. */
	synchronized long lastId() { return seq; }
	synchronized void reserveId(long id) { if (seq < id) seq = id; }
	synchronized String newItemId() { return String.format("I%017d", ++seq); }

	// ------------------------------------------------------------------ seed

	/**
	 * Seeds: users ICMADMIN (privilege set AllPrivs), USER1 and USER2 (UserPrivs), all with the
	 * password "password"; groups ADMINS and STAFF; privilege sets AllPrivs, UserPrivs, ReadPrivs;
	 * ACLs PublicACL (every user: UserPrivs) and ReadOnlyACL (every user: ReadPrivs, ADMINS:
	 * AllPrivs); attributes ICM$NAME, Title, Author, Description, Amount, ReceivedDate, PageCount,
	 * Country, Vendor; part types ICMBASE, ICMBASETEXT, ICMANNOTATION, ICMNOTELOG; item types
	 * RootFolder (the root folder ICMROOTFOLDER and the default folder ICMSYSDEFAULTFOLDER), Invoice
	 * (document with parts, child component LineItem, versioned on request, foreign key
	 * InvoiceVendor: its Country and Vendor are those of a Supplier), CaseFolder (folder type), Memo
	 * (resource item) and Supplier (items Germany/Acme GmbH, Germany/Rhein Papier AG, France/Dupont
	 * SA); common MIME types; two storage collections; the process ReviewProcess
	 * (START - Review - Publish - END) with the worklist ReviewWorklist.
	 */
	private void seed() {
		String[] privNames = { "ItemSQLSelect", "ItemTypeQuery", "ItemQuery", "ItemAdd", "ItemSetUserAttr", "ItemDelete",
			"ItemMove", "ItemLinkTo", "ItemLinked", "ItemDeletePart", "ItemAddPart", "ItemAddLink", "ItemRemoveLink",
			"ItemCheckInOut", "ItemUpdatePart", "ItemGetWorkList", "ItemGetWork", "ItemRoute", "ItemRouteStart",
			"ItemRouteEnd", "ItemUpdateWork", "ItemGetAssignedWork", "ItemSetACL", "ItemSuperAccess", "UserACLOwner",
			"SystemAdmin", "SystemDefinePrivs", "SystemQueryGroup", "SystemQueryUserPrivs", "ClientPrint", "ClientExport",
			"ClientReadBasePart", "ClientReadNoteLog", "ClientReadHistory", "ClientAdvancedSearch", "ClientImport",
			"ClientModifyBasePart", "ClientAddNewBasePart", "ClientDeleteBasePart", "ClientReadAnnotation",
			"ClientModifyAnnotation", "ClientModifyNoteLog", "ClientAddToNoteLog", "ClientScan" };
		for (String p : privNames) privileges.put(p, new DKPrivilegeICM(p, nextId()));
		List<String> all = Arrays.asList(privNames);
		List<String> user = new ArrayList<String>(all);
		user.removeAll(Arrays.asList("ItemSuperAccess", "SystemAdmin", "SystemDefinePrivs"));
		List<String> read = Arrays.asList("ItemSQLSelect", "ItemTypeQuery", "ItemQuery", "ItemGetWorkList", "ItemGetWork",
			"SystemQueryUserPrivs", "ClientPrint", "ClientExport", "ClientReadBasePart", "ClientReadNoteLog",
			"ClientReadHistory", "ClientAdvancedSearch", "ClientReadAnnotation");
		privSet("AllPrivs", "All privileges", all);
		privSet("UserPrivs", "Privileges of a regular user", user);
		privSet("ReadPrivs", "Read-only privileges", read);

		user("ICMADMIN", "Administrator", "AllPrivs");
		user("USER1", "First user", "UserPrivs");
		user("USER2", "Second user", "UserPrivs");
		group("ADMINS", "Administrators", "ICMADMIN");
		group("STAFF", "Staff", "USER1", "USER2");

		acl("PublicACL", "Every user may work with the item", "ICMPUBLC", "UserPrivs");
		DKAccessControlListICM ro = acl("ReadOnlyACL", "Every user may read the item", "ICMPUBLC", "ReadPrivs");
		ro.addACLData(new DKACLData(privilegeSets.get("AllPrivs"), "ADMINS", (short) 1));

		attr("ICM$NAME", "Name", (short) 2, 254);
		attr("Title", "Title", (short) 2, 128);
		attr("Author", "Author", (short) 2, 64);
		attr("Description", "Description", (short) 2, 254);
		DKAttrDefICM amount = attr("Amount", "Amount", (short) 6, 0);
		amount.precision = 12;
		amount.scale = 2;
		attr("ReceivedDate", "Received date", (short) 7, 0);
		attr("PageCount", "Number of pages", (short) 4, 0);
		attr("Country", "Country", (short) 2, 64);
		attr("Vendor", "Vendor", (short) 2, 128);

		for (String p : new String[] { "ICMBASE", "ICMBASETEXT", "ICMANNOTATION", "ICMNOTELOG" }) {
			DKItemTypeDefICM t = type(p, (short) 3, p.equals("ICMBASETEXT") || p.equals("ICMNOTELOG") ? "DKTextICM" : "DKLobICM", (short) 0);
			t.textSearchable = p.equals("ICMBASETEXT");
		}
		DKItemTypeDefICM root = type("RootFolder", (short) 0, null, (short) 0, "ICM$NAME");
		root.hierarchical = true;
		root.foldersOnly = true;
		DKItemTypeDefICM invoice = type("Invoice", (short) 2, null, (short) 2, "ICM$NAME", "Title", "Amount", "ReceivedDate", "Country", "Vendor");
		invoice.foreignKeys.add(new DKForeignKeyDefICM(system, "InvoiceVendor", "Supplier", new String[] { "Country", "Vendor" }));
		invoice.itemLevelACLFlag = 1;
		invoice.textSearchable = true;
		DKComponentTypeDefICM line = new DKComponentTypeDefICM(system);
		line.name = "LineItem";
		line.description = "Line item";
		line.addAttr(attrs.get("Description"));
		line.addAttr(attrs.get("Amount"));
		invoice.addSubEntity(line);
		for (String p : new String[] { "ICMBASE", "ICMBASETEXT", "ICMANNOTATION", "ICMNOTELOG" }) invoice.relations.add(new DKItemTypeRelationDefICM(itemTypes.get(p), (short) 2));
		type("CaseFolder", (short) 0, null, (short) 0, "ICM$NAME", "Title", "Author");
		DKItemTypeDefICM memo = type("Memo", (short) 1, "DKLobICM", (short) 1, "ICM$NAME", "Author", "PageCount");
		memo.itemLevelACLFlag = 1;
		type("Supplier", (short) 0, null, (short) 0, "Country", "Vendor");
		for (DKItemTypeDefICM t : itemTypes.values()) register(t);

		Item rootFolder = item("RootFolder", 2, "ICM$NAME", "ICMROOTFOLDER");
		rootFolderId = rootFolder.id;
		Item dflt = item("RootFolder", 2, "ICM$NAME", "ICMSYSDEFAULTFOLDER");
		for (String[] v : new String[][] { { "Germany", "Acme GmbH" }, { "Germany", "Rhein Papier AG" }, { "France", "Dupont SA" } })
			item("Supplier", 1, "Country", v[0], "Vendor", v[1]);
		links.add(new String[] { rootFolder.id, dflt.id, "DKFolder" });

		String[][] mimes = { { "application/octet-stream", "Binary data", "bin" }, { "text/plain", "Text", "txt text" },
			{ "text/html", "HTML", "htm html" }, { "text/xml", "XML", "xml" }, { "application/xml", "XML", "xml" },
			{ "application/json", "JSON", "json" }, { "application/vnd.ibm.v1json", "Viewer annotations", "" }, { "text/csv", "Comma separated values", "csv" },
			{ "application/pdf", "PDF", "pdf" }, { "image/jpeg", "JPEG image", "jpg jpeg" }, { "image/png", "PNG image", "png" },
			{ "image/gif", "GIF image", "gif" }, { "image/tiff", "TIFF image", "tif tiff" }, { "image/bmp", "Bitmap", "bmp" },
			{ "application/msword", "Word document", "doc" },
			{ "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Word document", "docx" },
			{ "application/vnd.ms-excel", "Excel workbook", "xls" },
			{ "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Excel workbook", "xlsx" },
			{ "application/vnd.ms-powerpoint", "PowerPoint presentation", "ppt" },
			{ "application/vnd.openxmlformats-officedocument.presentationml.presentation", "PowerPoint presentation", "pptx" },
			{ "application/zip", "ZIP archive", "zip" }, { "video/mp4", "MP4 video", "mp4" }, { "audio/mpeg", "MP3 audio", "mp3" } };
		short mid = 1;
		for (String[] m : mimes) mimeTypes.add(new DKMimeTypeDefICM(mid++, m[0], m[1], m[2], 0));

		adminDomains.add(new DKAdminDomainDefICM("SuperDomain"));
		smsCollections.add(new DKSMSCollectionDefICM("RM1.COLLECTION1", (short) 1, (short) 1));
		smsCollections.add(new DKSMSCollectionDefICM("RM1.COLLECTION2", (short) 1, (short) 2));

		DKWorkNodeICM start = node("START", null), review = node("Review", "ReviewActions"), publish = node("Publish", null), end = node("END", null);
		review.variables.add(new DKWorkNodeContainerDefICM("Comment", "Review comment", 1, 254, false, false, true, ""));
		DKProcessICM p = new DKProcessICM("ReviewProcess", "Review and publish a document");
		p.routes.add(new DKRouteListEntryICM(start, review, "Continue"));
		p.routes.add(new DKRouteListEntryICM(review, publish, "Approve"));
		p.routes.add(new DKRouteListEntryICM(review, end, "Reject"));
		p.routes.add(new DKRouteListEntryICM(publish, end, "Continue"));
		processes.put(p.name, p);
		DKWorkFlowActionListICM al = new DKWorkFlowActionListICM("ReviewActions");
		al.actions.add(new DKWorkFlowActionICM("Approve", "Approve", true, null, null));
		al.actions.add(new DKWorkFlowActionICM("Reject", "Reject", true, null, null));
		actionLists.put(al.name, al);
		worklists.put("ReviewWorklist", new ArrayList<String>(Arrays.asList("Review", "Publish")));
	}

	private void privSet(String name, String description, List<String> privs) {
		DKPrivilegeSetICM s = new DKPrivilegeSetICM(system);
		s.name = name;
		s.description = description;
		s.code = nextId();
		s.privileges.addAll(privs);
		privilegeSets.put(name, s);
	}

	private void user(String name, String description, String privSet) {
		users.put(name, new DKUserDefICM(system, name, description, privSet, "PublicACL"));
		passwords.put(name, "password");
	}

	private void group(String name, String description, String... members) {
		DKUserGroupDefICM g = new DKUserGroupDefICM(system);
		g.name = name;
		g.description = description;
		g.users.addAll(Arrays.asList(members));
		groups.put(name, g);
	}

	private DKAccessControlListICM acl(String name, String description, String group, String privSet) {
		DKAccessControlListICM a = new DKAccessControlListICM(system);
		a.name = name;
		a.description = description;
		a.id = nextId();
		a.addACLData(new DKACLData(privilegeSets.get(privSet), group, (short) 1));
		acls.put(name, a);
		return a;
	}

	private DKAttrDefICM attr(String name, String description, short type, int size) {
		DKAttrDefICM a = new DKAttrDefICM(system);
		a.name = name;
		a.description = description;
		a.type = type;
		a.size = size;
		a.intId = (int) nextId();
		a.id = (short) a.intId;
		attrs.put(name, a);
		return a;
	}

	private DKItemTypeDefICM type(String name, short classification, String xdoClass, short versionControl, String... attrNames) {
		DKItemTypeDefICM t = new DKItemTypeDefICM(system);
		t.name = name;
		t.description = name;
		t.classification = classification;
		t.xdoClassName = xdoClass;
		t.versionControl = versionControl;
		t.itemTypeACLName = "PublicACL";
		for (String a : attrNames) t.addAttr(attrs.get(a));
		itemTypes.put(name, t);
		return t;
	}

	private DKWorkNodeICM node(String name, String actionList) {
		DKWorkNodeICM n = new DKWorkNodeICM(name, 0, actionList);
		workNodes.put(name, n);
		return n;
	}

	private Item item(String type, int semantic, String... attrValues) {
		Item i = new Item();
		i.id = newItemId();
		i.type = type;
		i.semantic = semantic;
		i.acl = "PublicACL";
		for (int a = 0; a < attrValues.length; a += 2) i.attrs.put(attrValues[a], attrValues[a + 1]);
		i.createdBy = i.changedBy = "ICMADMIN";
		i.created = i.changed = new DKTimestamp(System.currentTimeMillis());
		store(i);
		return i;
	}

	// ------------------------------------------------------------------ definitions

	/** Gives a definition (and its child component types) ids and marks it stored. */
	private void register(DKComponentTypeDefICM t) {
		if (t.intId == 0) { t.intId = (int) nextId(); t.id = (short) (t.intId % 30000); }
		t.stored = true;
		t.datastore = system;
		for (DKAttrDefICM a : t.attrs) { a.entity = t; if (a.intId == 0) { DKAttrDefICM g = attrs.get(a.name); if (g != null) { a.intId = g.intId; a.id = g.id; } } }
		for (DKComponentTypeDefICM c : t.children) { c.parent = t; register(c); }
	}

	/** An item type or child component type by name. */
	synchronized dkEntityDef entity(String name) {
		if (name == null) return null;
		DKItemTypeDefICM t = itemTypes.get(name);
		if (t != null) return t;
		for (DKItemTypeDefICM it : itemTypes.values()) {
			DKComponentTypeDefICM c = findComp(it, name);
			if (c != null) return c;
		}
		return null;
	}

	static DKComponentTypeDefICM findComp(DKComponentTypeDefICM t, String name) {
		if (t.name.equals(name)) return t;
		for (DKComponentTypeDefICM c : t.children) { DKComponentTypeDefICM f = findComp(c, name); if (f != null) return f; }
		return null;
	}

	synchronized void addAttr(DKAttrDefICM a) throws DKException {
		if (a.name == null || a.name.trim().isEmpty()) throw new DKUsageError("an attribute needs a name");
		if (attrs.containsKey(a.name)) throw new DKAlreadyExistException("attribute " + a.name + " already exists");
		DKAttrDefICM s = a.copy();
		s.intId = (int) nextId();
		s.id = (short) s.intId;
		a.intId = s.intId;
		a.id = s.id;
		s.datastore = system;
		s.entity = null;
		attrs.put(s.name, s);
	}

	synchronized void updateAttr(DKAttrDefICM a) throws DKException {
		DKAttrDefICM s = attrs.get(a.name);
		if (s == null) throw new DKNotExistException("no attribute " + a.name);
		s.description = a.description;
		s.size = a.size;
		s.min = a.min;
		s.max = a.max;
		s.nullable = a.nullable;
		s.defaultValue = a.defaultValue;
		s.defaultType = a.defaultType;
	}

	synchronized void delAttr(DKAttrDefICM a) throws DKException {
		for (DKItemTypeDefICM t : itemTypes.values()) if (usesAttr(t, a.name)) throw new DKUsageError("attribute " + a.name + " is used by item type " + t.name);
		if (attrs.remove(a.name) == null) throw new DKNotExistException("no attribute " + a.name);
	}

	private static boolean usesAttr(DKComponentTypeDefICM t, String attr) {
		if (t.getAttr(attr) != null) return true;
		for (DKComponentTypeDefICM c : t.children) if (usesAttr(c, attr)) return true;
		return false;
	}

	synchronized void addItemType(DKItemTypeDefICM t) throws DKException {
		if (t.name == null || t.name.trim().isEmpty()) throw new DKUsageError("an item type needs a name");
		if (entity(t.name) != null) throw new DKAlreadyExistException("item type " + t.name + " already exists");
		checkTypeAttrs(t);
		if (t.itemTypeACLName == null) t.itemTypeACLName = "PublicACL";
		if (!acls.containsKey(t.itemTypeACLName)) throw new DKNotExistException("no access control list " + t.itemTypeACLName);
		if (t.classification == 2 && t.relations.isEmpty())
			for (String p : new String[] { "ICMBASE", "ICMBASETEXT", "ICMANNOTATION", "ICMNOTELOG" }) t.relations.add(new DKItemTypeRelationDefICM(itemTypes.get(p), t.versionControl));
		itemTypes.put(t.name, t);
		register(t);
	}

	synchronized void updateItemType(DKItemTypeDefICM t) throws DKException {
		DKItemTypeDefICM s = itemTypes.get(t.name);
		if (s == null) throw new DKNotExistException("no item type " + t.name);
		checkTypeAttrs(t);
		if (s != t) itemTypes.put(t.name, t);
		register(t);
	}

	private void checkTypeAttrs(DKComponentTypeDefICM t) throws DKException {
		for (DKAttrDefICM a : t.attrs) if (!attrs.containsKey(a.name)) throw new DKNotExistException("no attribute " + a.name);
		Set<String> names = new HashSet<String>();
		for (DKComponentTypeDefICM c : t.children) {
			if (c.name == null || !names.add(c.name)) throw new DKUsageError("child component types need distinct names");
			checkTypeAttrs(c);
		}
	}

	synchronized void delItemType(DKItemTypeDefICM t) throws DKException {
		for (TreeMap<Integer, Item> v : items.values()) if (v.lastEntry().getValue().type.equals(t.name)) throw new DKUsageError("item type " + t.name + " still has items");
		if (itemTypes.remove(t.name) == null) throw new DKNotExistException("no item type " + t.name);
	}

	synchronized DKPrivilegeSetICM privilegeSet(String name) throws DKException {
		DKPrivilegeSetICM p = privilegeSets.get(name);
		if (p == null) throw new DKNotExistException("no privilege set " + name);
		return p;
	}

	synchronized DKSMSCollectionDefICM smsCollection(String name) throws DKException {
		for (DKSMSCollectionDefICM d : smsCollections) if (d.name.equals(name)) return d;
		throw new DKNotExistException("no storage collection " + name);
	}

	synchronized boolean aclInUse(String acl) {
		for (DKItemTypeDefICM t : itemTypes.values()) if (acl.equals(t.itemTypeACLName)) return true;
		for (TreeMap<Integer, Item> v : items.values()) for (Item i : v.values()) if (acl.equals(i.acl)) return true;
		return false;
	}

	/** Attribute values of all latest items (and child components) of a component type. */
	synchronized List<Map<String, Object>> attributeRows(String compType) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (TreeMap<Integer, Item> v : items.values()) collectRows(v.lastEntry().getValue(), compType, r);
		return r;
	}

	private static void collectRows(Item i, String type, List<Map<String, Object>> r) {
		if (i.type.equals(type)) r.add(i.attrs);
		for (List<Item> l : i.children.values()) for (Item c : l) collectRows(c, type, r);
	}

	// ------------------------------------------------------------------ items

	void store(Item i) {
		TreeMap<Integer, Item> v = items.get(i.id);
		if (v == null) { v = new TreeMap<Integer, Item>(); items.put(i.id, v); }
		v.put(i.version, i);
	}

	Item latest(String id) {
		TreeMap<Integer, Item> v = id == null ? null : items.get(id);
		return v == null ? null : v.lastEntry().getValue();
	}

	Item version(String id, int version) {
		TreeMap<Integer, Item> v = id == null ? null : items.get(id);
		return v == null ? null : v.get(version);
	}

	DKItemTypeDefICM typeOf(Item i) { return itemTypes.get(i.type); }

	/** The ACL that governs the item. */
	String effectiveAcl(Item i) {
		DKItemTypeDefICM t = typeOf(i);
		if (t != null && t.itemLevelACLFlag == 0 && t.itemTypeACLName != null) return t.itemTypeACLName;
		return i.acl != null ? i.acl : t != null ? t.itemTypeACLName : "PublicACL";
	}

	/** Resumes suspended work packages whose resume time has come. */
	void resumeDue() {
		long now = System.currentTimeMillis();
		for (DKWorkPackageICM w : workPackages.values())
			if (w.suspendState == 1 && w.resumeTime != null && w.resumeTime.getTime() <= now) { w.suspendState = 0; w.resumeTime = null; }
	}

	// ------------------------------------------------------------------ options

	/** The parts of retrieve options the stand-in honours. */
	static final class Options {
		boolean latest;
		boolean ignoreNoneFound;
		boolean links = true;
		int max = -1;

		static Options of(int o) {
			Options r = new Options();
			r.latest = (o & 256) != 0;
			return r;
		}

		static Options of(DKNVPair[] pairs) {
			Options r = new Options();
			if (pairs == null) return r;
			for (DKNVPair p : pairs) {
				if (p == null || p.getName() == null) continue;
				if (p.getName().equals("RETRIEVE_OPTION")) {
					if (p.getValue() instanceof DKRetrieveOptionsICM) {
						DKRetrieveOptionsICM o = (DKRetrieveOptionsICM) p.getValue();
						r.latest = o.versionLatest;
						r.ignoreNoneFound = o.ignoreNoneFound;
						r.links = o.linksOutbound || o.linksInbound;
					} else if (p.getValue() instanceof Number) {
						r.latest = (((Number) p.getValue()).intValue() & 256) != 0;
					}
				} else if (p.getName().equals("MAX_RESULTS") && p.getValue() != null) {
					try { r.max = Integer.parseInt(p.getValue().toString().trim()); } catch (NumberFormatException e) { r.max = -1; }
				}
			}
			return r;
		}
	}

	// ------------------------------------------------------------------ session

	/** Creates the session of a user who logged on with that password; null if the logon fails. */
	public synchronized Session logon(dkDatastore ds, String user, String password) {
		String key = user == null ? "" : user.trim().toUpperCase();
		String pw = passwords.get(key);
		// Passwords are checked only against this in-memory map, where every seeded user has the
		// same fixed password. The user name is upper-cased first, and the password must match
		// exactly. The real library server checks users against the ones defined in its own user
		// management.
		if (pw == null || !pw.equals(password)) return null;
		return new Session(this, key, ds);
	}

	/** The server's own administrator session, handed out once while the server is created. */
	public synchronized Session systemSession(dkDatastore ds) {
		if (system != null) throw new IllegalStateException("the system session exists already");
		return new Session(this, "ICMADMIN", ds);
	}

	public String name() { return name; }

	public synchronized boolean hasUser(String user) { return user != null && users.containsKey(user.trim().toUpperCase()); }

	public synchronized void changePassword(String user, String newPassword) throws DKException {
		if (newPassword == null || newPassword.isEmpty()) throw new DKUsageError("the new password is empty");
		passwords.put(user.trim().toUpperCase(), newPassword);
	}

	/** A connected user's view of the server: item operations checked against the ACLs. */
	public static final class Session {
		public final StandInServer server;
		public final String user;
		final dkDatastore ds;

		Session(StandInServer server, String user, dkDatastore ds) { this.server = server; this.user = user; this.ds = ds; }

		// ---- privileges ----

		Set<String> userPrivileges() {
			DKUserDefICM u = server.users.get(user);
			DKPrivilegeSetICM p = u == null ? null : server.privilegeSets.get(u.privSetName);
			return p == null ? new HashSet<String>() : new HashSet<String>(p.privileges);
		}

		/** The user's privileges on items governed by the ACL. */
		Set<String> privilegesThrough(String aclName) {
			Set<String> max = userPrivileges();
			if (max.contains("ItemSuperAccess")) return max;
			DKAccessControlListICM acl = aclName == null ? null : server.acls.get(aclName);
			Set<String> granted = new HashSet<String>();
			if (acl != null) for (DKACLData d : acl.entries) {
				boolean applies = d.isUser() ? d.userGroupName.equalsIgnoreCase(user)
					: d.userGroupName.equalsIgnoreCase("ICMPUBLC") || (server.groups.get(d.userGroupName.toUpperCase()) != null && server.groups.get(d.userGroupName.toUpperCase()).has(user));
				if (applies) granted.addAll(((DKPrivilegeSetICM) d.privilegeSet).privileges);
			}
			granted.retainAll(max);
			return granted;
		}

		boolean may(Item i, String privilege) { return privilegesThrough(server.effectiveAcl(i)).contains(privilege); }

		void require(Item i, String privilege) throws DKUsageError {
			if (!may(i, privilege)) throw new DKUsageError("user " + user + " lacks the privilege " + privilege + " on item " + i.id, 0, 7917);
		}

		public DKCommonPrivilege generalPrivilege() {
			synchronized (server) {
				Set<String> p = userPrivileges();
				return new DKCommonPrivilege(p, p.contains("SystemAdmin"));
			}
		}

		/** The user's privileges on the item (or, for an item not stored yet, on its ACL or item type). */
		public DKCommonPrivilege itemPrivilege(DKDDO ddo) throws DKException {
			synchronized (server) {
				String acl = null;
				Item i = ddo.getPidObject() == null ? null : server.latest(ddo.getPidObject().getPrimaryId());
				if (i != null) acl = server.effectiveAcl(i);
				else {
					DKItemTypeDefICM t = server.itemTypes.get(ddo.getObjectType());
					Object a = ddo.getPropertyByName("SYSROOTATTRS.ACLCODE");
					acl = t != null && t.itemLevelACLFlag == 0 ? t.itemTypeACLName : a != null ? a.toString() : t != null ? t.itemTypeACLName : null;
				}
				return new DKCommonPrivilege(privilegesThrough(acl), userPrivileges().contains("SystemAdmin"));
			}
		}

		public String effectiveAclName(DKDDO ddo) throws DKException {
			synchronized (server) { return server.effectiveAcl(stored(ddo)); }
		}

		// ---- building client objects ----

		/** An empty object of the item type (not stored). */
		public DKDDO createDDO(String type, int semantic) throws DKException {
			synchronized (server) {
				DKItemTypeDefICM t = server.itemTypes.get(type);
				if (t == null) throw new DKUsageError("no item type " + type);
				DKDDO d = newInstance(t);
				d.pid = new DKPidICM(server.name, type, null, null, 0);
				d.objectType = type;
				d.datastore = ds;
				d.addProperty("item-type", Short.valueOf(itemKind(t, semantic)));
				d.addProperty("semantic-type", Integer.valueOf(semantic));
				d.addProperty("SYSROOTATTRS.ACLCODE", null);
				layout(d, t, semantic);
				return d;
			}
		}

		/** An empty child component of the given child component type. */
		public DKDDO createChildDDO(String rootType, String childType) throws DKException {
			synchronized (server) {
				DKItemTypeDefICM t = server.itemTypes.get(rootType);
				DKComponentTypeDefICM c = t == null ? null : findComp(t, childType);
				if (c == null || c == t) throw new DKUsageError("no child component type " + childType + " in " + rootType);
				DKDDO d = new DKDDO(new DKPidICM(server.name, childType, null, null, 0));
				d.objectType = childType;
				d.datastore = ds;
				layout(d, c, 0);
				return d;
			}
		}

		/** An object for the pid, of the class its item type uses; not retrieved yet. */
		public DKDDO createDDOFromPID(DKPid pid) throws DKException {
			synchronized (server) {
				DKPidICM p = pid instanceof DKPidICM ? (DKPidICM) pid : new DKPidICM(pid.pidString());
				String type = p.getObjectType();
				Item i = server.latest(p.getItemId());
				if (i != null) type = i.type;
				DKItemTypeDefICM t = type == null ? null : server.itemTypes.get(type);
				DKDDO d = t == null ? new DKDDO() : newInstance(t);
				if (p.getDatastoreName() == null) p.setDatastoreName(server.name);
				if (p.getObjectType() == null) p.setObjectType(type);
				d.pid = p;
				d.objectType = type;
				d.datastore = ds;
				return d;
			}
		}

		static short itemKind(DKItemTypeDefICM t, int semantic) { return (short) (semantic == 2 ? 2 : t.classification == 2 ? 1 : 4); }

		static DKDDO newInstance(DKItemTypeDefICM t) {
			if (t.classification == 1 || t.classification == 3) return "DKTextICM".equals(t.xdoClassName) ? new DKTextICM() : new DKLobICM();
			return new DKDDO();
		}

		static short ddoType(short attrType) {
			switch (attrType) {
				case 1: case 2: case 18: case 19: return 1;
				default: return attrType;
			}
		}

		/** The data items of an object of the component type, with empty values. */
		private void layout(DKDDO d, DKComponentTypeDefICM t, int semantic) throws DKUsageError {
			for (DKAttrDefICM a : t.attrs) {
				short id = d.addData("ATTR", a.name);
				d.addDataProperty(id, "type", Short.valueOf(ddoType(a.type)));
				d.addDataProperty(id, "nullable", Boolean.valueOf(a.nullable));
			}
			for (DKComponentTypeDefICM c : t.children) {
				short id = d.addData("CHILD", c.name);
				d.addDataProperty(id, "type", Short.valueOf((short) 1072));
				d.slot(id).value = new DKChildCollection();
			}
			if (t instanceof DKItemTypeDefICM && ((DKItemTypeDefICM) t).classification == 2) {
				short id = d.addData("ATTR", "DKParts");
				d.addDataProperty(id, "type", Short.valueOf((short) 1073));
			}
			if (semantic == 2) {
				short id = d.addData("ATTR", "DKFolder");
				d.addDataProperty(id, "type", Short.valueOf((short) 1072));
			}
		}

		/** Fills the object from the stored item (attributes, children, parts, folder members, content). */
		void fill(DKDDO d, Item i, boolean links) throws DKException {
			DKItemTypeDefICM t = server.typeOf(i);
			if (t == null) throw new DKUsageError("item type " + i.type + " no longer exists");
			Map<String, Object> old = new HashMap<String, Object>();
			for (DKDDO.Data x : d.data) if (x.value instanceof DKSequentialCollection) old.put(x.nameSpace + "/" + x.name, x.value);
			d.data.clear();
			d.propNames.clear();
			d.propValues.clear();
			// the object keeps its pid, pointed at the version read, as callers hold on to it
			DKPidICM pid = (d.pid instanceof DKPidICM ? (DKPidICM) d.pid : new DKPidICM()).set(server.name, i.type, i.id, null, i.version);
			d.pid = pid;
			d.objectType = i.type;
			d.datastore = ds;
			Object[] co = server.checkouts.get(i.id);
			d.addProperty("item-type", Short.valueOf(itemKind(t, i.semantic)));
			d.addProperty("semantic-type", Integer.valueOf(i.semantic));
			d.addProperty("SYSROOTATTRS.ACLCODE", i.acl);
			d.addProperty("SYSROOTATTRS.CREATETS", i.created);
			d.addProperty("SYSROOTATTRS.CREATEUSERID", i.createdBy);
			d.addProperty("SYSROOTATTRS.LASTCHANGEDTS", i.changed);
			d.addProperty("SYSROOTATTRS.LASTCHANGEDUSERID", i.changedBy);
			d.addProperty("Checked_Out_UserID", co == null ? null : co[0]);
			d.addProperty("Checked_Out_TS", co == null ? null : co[1]);
			DKSequentialCollection sources = new DKSequentialCollection();
			for (String[] l : server.links) if (l[1].equals(i.id) && server.latest(l[0]) != null) sources.addElement(shallow(server.latest(l[0])));
			d.addProperty("folder sources", sources);
			layout(d, t, i.semantic);
			fillComponent(d, t, i, old);
			if (t.classification == 2) {
				DKParts parts = reuse(old, "ATTR/DKParts", DKParts.class);
				List<String> loaded = new ArrayList<String>();
				for (String[] p : i.parts) {
					Item part = server.version(p[0], Integer.parseInt(p[1]));
					if (part == null) continue;
					DKDDO pd = newInstance(server.typeOf(part));
					fill(pd, part, false);
					parts.addElement(pd);
					loaded.add(part.id);
				}
				d.slot(d.dataId("ATTR", "DKParts")).value = parts;
				partsLoaded.put(parts, loaded);
			}
			if (i.semantic == 2) {
				DKFolder f = reuse(old, "ATTR/DKFolder", DKFolder.class);
				List<String> loaded = null;
				if (links) {
					loaded = new ArrayList<String>();
					for (String[] l : server.links) if (l[0].equals(i.id) && "DKFolder".equals(l[2]) && server.latest(l[1]) != null) {
						f.addElement(shallow(server.latest(l[1])));
						loaded.add(l[1]);
					}
				}
				d.slot(d.dataId("ATTR", "DKFolder")).value = f;
				folderLoaded.put(f, loaded);
			}
			if (d instanceof DKLobICM) {
				DKLobICM lob = (DKLobICM) d;
				lob.content = i.content;
				lob.pendingStream = null;
				lob.size = i.content == null ? 0 : i.content.length;
				lob.mimeType = i.mimeType;
				lob.orgFileName = i.orgFileName;
				lob.affiliatedType = i.affiliatedType;
				lob.partNumber = i.partNumber;
				lob.rmCode = i.rmCode;
				lob.collCode = i.collCode;
				lob.contentChanged = false;
				lob.newVersion = false;
				if (lob instanceof DKTextICM && i.ccsid >= 0) ((DKTextICM) lob).ccsid = i.ccsid;
			}
			for (DKDDO.Data dd : d.data) dd.set = false;
		}

		/** The collection the object held before a refresh, emptied (so references callers keep see the new content), or a new one. */
		private static <T extends DKSequentialCollection> T reuse(Map<String, Object> old, String key, Class<T> c) {
			Object o = old == null ? null : old.get(key);
			if (c.isInstance(o)) { T t = c.cast(o); t.removeAllElements(); return t; }
			try { return c.newInstance(); } catch (Exception e) { throw new IllegalStateException(e); }
		}

		private void fillComponent(DKDDO d, DKComponentTypeDefICM t, Item i, Map<String, Object> old) throws DKException {
			for (DKAttrDefICM a : t.attrs) {
				Object v = i.attrs.get(a.name);
				if (v instanceof Ref) v = server.latest(((Ref) v).itemId) == null ? null : shallow(server.latest(((Ref) v).itemId));
				d.slot(d.dataId("ATTR", a.name)).value = v;
			}
			for (DKComponentTypeDefICM c : t.children) {
				DKChildCollection coll = reuse(old, "CHILD/" + c.name, DKChildCollection.class);
				List<Item> kids = i.children.get(c.name);
				if (kids != null) for (Item k : kids) {
					DKDDO kd = new DKDDO(new DKPidICM(server.name, c.name, i.id, k.compId, i.version));
					kd.objectType = c.name;
					kd.datastore = ds;
					layout(kd, c, 0);
					fillComponent(kd, c, k, null);
					coll.addElement(kd);
				}
				d.slot(d.dataId("CHILD", c.name)).value = coll;
			}
		}

		/** The object of an item with its attributes, without folder members. */
		DKDDO shallow(Item i) throws DKException {
			DKItemTypeDefICM t = server.typeOf(i);
			DKDDO d = t == null ? new DKDDO() : newInstance(t);
			if (t == null) { d.pid = new DKPidICM(server.name, i.type, i.id, null, i.version); d.objectType = i.type; d.datastore = ds; return d; }
			fill(d, i, false);
			return d;
		}

		DKDDO toDDO(Item i, boolean links) throws DKException {
			DKDDO d = newInstance(server.typeOf(i));
			fill(d, i, links);
			return d;
		}

		private final Map<DKParts, List<String>> partsLoaded = new java.util.WeakHashMap<DKParts, List<String>>();
		private final Map<DKFolder, List<String>> folderLoaded = new java.util.WeakHashMap<DKFolder, List<String>>();

		// ---- reading client objects into stored items ----

		private Item stored(DKDDO ddo) throws DKException {
			DKPid pid = ddo.getPidObject();
			String id = pid == null ? null : pid.getPrimaryId();
			Item i = server.latest(id);
			if (i == null) throw new DKDataObjectNotFound("no item " + (pid == null ? "(no pid)" : pid.pidString()), 0, 0);
			return i;
		}

		/** Copies attribute and child values of the object into the item, converting them to the attribute types. */
		private void readComponent(DKDDO d, DKComponentTypeDefICM t, Item i) throws DKException {
			for (DKAttrDefICM a : t.attrs) {
				short id = d.dataId("ATTR", a.name);
				if (id == 0) continue;
				i.attrs.put(a.name, convert(a, d.slot(id).value));
			}
			for (DKComponentTypeDefICM c : t.children) {
				short id = d.dataId("CHILD", c.name);
				if (id == 0) continue;
				Object v = d.slot(id).value;
				List<Item> kids = new ArrayList<Item>();
				if (v instanceof dkCollection) {
					dkIterator it = ((dkCollection) v).createIterator();
					while (it.more()) {
						Object o = it.next();
						if (!(o instanceof DKDDO)) continue;
						DKDDO kd = (DKDDO) o;
						Item k = new Item();
						k.type = c.name;
						k.id = i.id;
						String compId = kd.getPidObject() instanceof DKPidICM ? ((DKPidICM) kd.getPidObject()).getComponentId() : null;
						k.compId = compId != null ? compId : "C" + server.nextId();
						readComponent(kd, c, k);
						kids.add(k);
					}
				}
				i.children.put(c.name, kids);
			}
		}

		private Object convert(DKAttrDefICM a, Object v) throws DKException {
			if (v == null) return null;
			if (v instanceof DKDDO) {
				DKPid p = ((DKDDO) v).getPidObject();
				if (p == null || p.getPrimaryId() == null) throw new DKUsageError("attribute " + a.name + " refers to an item that is not stored");
				return new Ref(p.getPrimaryId());
			}
			if (v instanceof String && ((String) v).isEmpty() && a.type != 1 && a.type != 2 && a.type != 18 && a.type != 19) return null;
			try {
				switch (a.type) {
					case 1: case 2: case 18: case 19: {
						String s = v instanceof byte[] ? new String((byte[]) v, "UTF-8") : v.toString();
						if ((a.type == 1 || a.type == 2) && a.size > 0 && s.length() > a.size) throw new DKUsageError("value of " + a.name + " is longer than " + a.size + " characters");
						return s;
					}
					case 3: return v instanceof Number ? Short.valueOf(((Number) v).shortValue()) : Short.valueOf(v.toString().trim());
					case 4: return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
					case 5: return v instanceof Number ? v : Long.valueOf(v.toString().trim());
					case 6: return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
					case 10: return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
					case 7: return v instanceof java.util.Date ? new DKDate(((java.util.Date) v).getTime()) : DKDate.valueOf(v.toString());
					case 8: return v instanceof java.util.Date ? new DKTime(((java.util.Date) v).getTime()) : DKTime.valueOf(v.toString());
					case 9: return v instanceof java.util.Date ? normalize(v) : DKTimestamp.valueOf(v.toString());
					case 11: return v instanceof byte[] ? v : v.toString().getBytes("UTF-8");
					default: return v;
				}
			} catch (DKException e) {
				throw e;
			} catch (Exception e) {
				throw new DKUsageError("value " + v + " does not fit attribute " + a.name + " (type " + a.type + ")");
			}
		}

		private void checkRequired(DKComponentTypeDefICM t, Item i) throws DKUsageError {
			for (DKAttrDefICM a : t.attrs) {
				if (i.attrs.get(a.name) == null && a.defaultValue != null) {
					try { i.attrs.put(a.name, convert(a, a.defaultValue)); } catch (DKException e) { throw new DKUsageError(e.getMessage()); }
				}
				if (!a.nullable && i.attrs.get(a.name) == null) throw new DKUsageError("attribute " + a.name + " of " + t.name + " needs a value");
			}
			for (DKComponentTypeDefICM c : t.children) {
				List<Item> kids = i.children.get(c.name);
				if (kids != null) for (Item k : kids) checkRequired(c, k);
			}
		}

		private void readContent(DKLobICM lob, Item i) throws DKException {
			readPending(lob);
			i.content = lob.content;
			i.mimeType = lob.mimeType;
			i.orgFileName = lob.orgFileName;
			i.affiliatedType = lob.affiliatedType;
			i.partNumber = lob.partNumber;
			i.rmCode = lob.rmCode;
			i.collCode = lob.collCode;
			if (lob instanceof DKTextICM) i.ccsid = ((DKTextICM) lob).ccsid;
		}

		private Timestamp now() { return new DKTimestamp(System.currentTimeMillis()); }

		/**
		 * Stores a part object as a new part item, or as a change (or new version) of the document's
		 * part item it was retrieved from (one of the known part ids).
		 */
		private String[] storePart(DKLobICM lob, Item doc, boolean newVersion, Set<String> known) throws DKException {
			String type = lob.getObjectType();
			DKItemTypeDefICM t = type == null ? null : server.itemTypes.get(type);
			if (t == null || t.classification != 3) throw new DKUsageError("no part type " + type);
			String id = lob.getPidObject() == null ? null : lob.getPidObject().getPrimaryId();
			Item prev = known.contains(id) ? server.latest(id) : null;
			Item p;
			if (prev == null) {
				p = new Item();
				p.id = server.newItemId();
				p.version = 1;
				p.created = now();
				p.createdBy = user;
			} else if (!lob.contentChanged && lob.pendingStream == null) {
				return new String[] { prev.id, String.valueOf(prev.version) };
			} else {
				p = prev.copy();
				if (newVersion || lob.newVersion) p.version = prev.version + 1;
			}
			p.type = type;
			Object sem = lob.getPropertyByName("semantic-type");
			p.semantic = sem instanceof Number ? ((Number) sem).intValue() : 128;
			p.acl = doc.acl;
			if (prev == null || lob.contentChanged || lob.pendingStream != null) readContent(lob, p);
			p.changed = now();
			p.changedBy = user;
			server.store(p);
			DKPidICM pid = new DKPidICM(server.name, type, p.id, null, p.version);
			lob.pid = pid;
			lob.objectType = type;
			lob.datastore = ds;
			lob.contentChanged = false;
			lob.newVersion = false;
			return new String[] { p.id, String.valueOf(p.version) };
		}

		// ---- item operations ----

		public void add(DKDDO ddo, int options) throws DKException {
			synchronized (server) {
				String type = ddo.getObjectType();
				DKItemTypeDefICM t = type == null ? null : server.itemTypes.get(type);
				if (t == null) throw new DKUsageError("no item type " + type);
				if (ddo.getPidObject() != null && server.latest(ddo.getPidObject().getPrimaryId()) != null) throw new DKUsageError("item " + ddo.getPidObject().getPrimaryId() + " is already stored");
				Item i = new Item();
				i.id = server.newItemId();
				i.type = type;
				Object sem = ddo.getPropertyByName("semantic-type");
				i.semantic = sem instanceof Number ? ((Number) sem).intValue() : t.classification == 3 ? 128 : 1;
				if (t.foldersOnly && i.semantic != 2) throw new DKUsageError("items of " + type + " must be folders");
				if (t.foldersNotAllowed && i.semantic == 2) throw new DKUsageError("items of " + type + " cannot be folders");
				Object acl = ddo.getPropertyByName("SYSROOTATTRS.ACLCODE");
				i.acl = acl != null && !acl.toString().isEmpty() ? acl.toString() : t.itemTypeACLName;
				if (i.acl != null && !server.acls.containsKey(i.acl)) throw new DKNotExistException("no access control list " + i.acl);
				require(i, "ItemAdd");
				readComponent(ddo, t, i);
				checkRequired(t, i);
				i.created = i.changed = now();
				i.createdBy = i.changedBy = user;
				if (ddo instanceof DKLobICM) readContent((DKLobICM) ddo, i);
				short pid = ddo.dataId("ATTR", "DKParts");
				List<DKLobICM> partObjects = new ArrayList<DKLobICM>();
				if (pid > 0 && ddo.slot(pid).value instanceof dkCollection) {
					dkIterator it = ((dkCollection) ddo.slot(pid).value).createIterator();
					while (it.more()) { Object o = it.next(); if (o instanceof DKLobICM) partObjects.add((DKLobICM) o); }
				}
				for (DKLobICM lob : partObjects) i.parts.add(storePart(lob, i, false, new HashSet<String>()));
				server.store(i);
				short fid = ddo.dataId("ATTR", "DKFolder");
				if (fid > 0 && ddo.slot(fid).value instanceof DKFolder) syncFolder(i, (DKFolder) ddo.slot(fid).value);
				Object parent = ddo.getPropertyByName("PARENT_FOLDER");
				if (parent instanceof DKDDO && ((DKDDO) parent).getPidObject() != null) {
					Item f = server.latest(((DKDDO) parent).getPidObject().getPrimaryId());
					if (f != null) link(f.id, i.id);
				}
				fill(ddo, i, true);
			}
		}

		public void update(DKDDO ddo, int options) throws DKException {
			synchronized (server) {
				Item cur = stored(ddo);
				Object[] co = server.checkouts.get(cur.id);
				if (co != null && !user.equals(co[0]) && !userPrivileges().contains("ItemSuperAccess")) throw new DKUsageError("item " + cur.id + " is checked out by " + co[0], 0, 0);
				require(cur, "ItemSetUserAttr");
				DKItemTypeDefICM t = server.typeOf(cur);
				boolean newVersion = t.versionControl == 1 || (t.versionControl == 2 && (options & 2) != 0);
				short pid = ddo.dataId("ATTR", "DKParts");
				Object partsValue = pid > 0 ? ddo.slot(pid).value : null;
				if (t.versionControl == 2 && partsValue instanceof dkCollection) {
					dkIterator it = ((dkCollection) partsValue).createIterator();
					while (it.more()) { Object o = it.next(); if (o instanceof DKLobICM && ((DKLobICM) o).newVersion) newVersion = true; }
				}
				Item i = cur.copy();
				i.attrs.clear();
				i.children.clear();
				i.attrs.putAll(cur.attrs);
				readComponent(ddo, t, i);
				for (String child : cur.children.keySet()) if (!i.children.containsKey(child)) i.children.put(child, cur.copy().children.get(child));
				checkRequired(t, i);
				Object acl = ddo.getPropertyByName("SYSROOTATTRS.ACLCODE");
				if (acl != null && !acl.toString().isEmpty() && !acl.toString().equals(cur.acl)) {
					if (!server.acls.containsKey(acl.toString())) throw new DKNotExistException("no access control list " + acl);
					require(cur, "ItemSetACL");
					i.acl = acl.toString();
				}
				if (ddo instanceof DKLobICM) {
					DKLobICM lob = (DKLobICM) ddo;
					if (lob.contentChanged || lob.pendingStream != null) readContent(lob, i);
					else { i.mimeType = lob.mimeType; i.orgFileName = lob.orgFileName; }
				}
				if (partsValue instanceof DKParts || partsValue instanceof dkCollection) {
					List<String> before = partsValue instanceof DKParts ? partsLoaded.get(partsValue) : null;
					List<String[]> parts = new ArrayList<String[]>();
					dkIterator it = ((dkCollection) partsValue).createIterator();
					Set<String> present = new HashSet<String>(), known = new HashSet<String>();
					for (String[] p : cur.parts) known.add(p[0]);
					while (it.more()) {
						Object o = it.next();
						if (!(o instanceof DKLobICM)) continue;
						String[] ref = storePart((DKLobICM) o, i, newVersion, known);
						parts.add(ref);
						present.add(ref[0]);
					}
					if (before == null) for (String[] p : cur.parts) if (!present.contains(p[0])) parts.add(p);
					i.parts.clear();
					i.parts.addAll(parts);
				}
				if (newVersion) i.version = server.latest(cur.id).version + 1;
				i.changed = now();
				i.changedBy = user;
				server.store(i);
				short fid = ddo.dataId("ATTR", "DKFolder");
				if (fid > 0 && ddo.slot(fid).value instanceof DKFolder) syncFolder(i, (DKFolder) ddo.slot(fid).value);
				if ((options & 8192) != 0) server.checkouts.remove(i.id);
				fill(ddo, i, true);
			}
		}

		/** Files and unfiles folder members so that the folder holds what the collection holds. */
		private void syncFolder(Item folder, DKFolder f) throws DKException {
			List<String> before = folderLoaded.get(f);
			Set<String> now = new LinkedHashSet<String>();
			dkIterator it = f.createIterator();
			while (it.more()) {
				Object o = it.next();
				if (o instanceof DKDDO && ((DKDDO) o).getPidObject() != null) {
					String id = ((DKDDO) o).getPidObject().getPrimaryId();
					if (server.latest(id) == null) throw new DKDataObjectNotFound("folder member " + id + " is not stored");
					now.add(id);
				}
			}
			for (String id : now) if (before == null || !before.contains(id)) link(folder.id, id);
			if (before != null) for (String id : before) if (!now.contains(id)) unlink(folder.id, id);
			List<String> loaded = new ArrayList<String>();
			for (String[] l : server.links) if (l[0].equals(folder.id) && "DKFolder".equals(l[2])) loaded.add(l[1]);
			folderLoaded.put(f, loaded);
		}

		void link(String folder, String member) throws DKUsageError {
			if (folder.equals(member)) throw new DKUsageError("a folder cannot contain itself");
			for (String[] l : server.links) if (l[0].equals(folder) && l[1].equals(member) && "DKFolder".equals(l[2])) return;
			server.links.add(new String[] { folder, member, "DKFolder" });
		}

		void unlink(String folder, String member) {
			for (Iterator<String[]> it = server.links.iterator(); it.hasNext();) {
				String[] l = it.next();
				if (l[0].equals(folder) && l[1].equals(member) && "DKFolder".equals(l[2])) it.remove();
			}
		}

		public void retrieve(DKDDO ddo, Options o) throws DKException {
			synchronized (server) {
				DKPid pid = ddo.getPidObject();
				String id = pid == null ? null : pid.getPrimaryId();
				if (id == null) throw new DKUsageError("the object has no pid to retrieve");
				Item i;
				String v = pid instanceof DKPidICM ? ((DKPidICM) pid).getVersionNumber() : "0";
				if (o.latest || v == null || v.equals("0")) i = server.latest(id);
				else {
					int n;
					try { n = Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw new DKUsageError("bad version number " + v); }
					i = server.version(id, n);
				}
				if (i == null) {
					if (o.ignoreNoneFound) return;
					throw new DKDataObjectNotFound("no item " + pid.pidString(), 0, 0);
				}
				require(i, "ItemSQLSelect");
				if (ddo instanceof DKLobICM != (server.typeOf(i).classification == 1 || server.typeOf(i).classification == 3)) throw new DKUsageError("the object class does not fit item type " + i.type);
				fill(ddo, i, true);
			}
		}

		public void retrieveAll(dkCollection ddos, Options o) throws DKException {
			dkIterator it = ddos.createIterator();
			while (it.more()) { Object d = it.next(); if (d instanceof DKDDO) retrieve((DKDDO) d, o); }
		}

		public void delete(DKDDO ddo) throws DKException {
			synchronized (server) {
				Item i = stored(ddo);
				Object[] co = server.checkouts.get(i.id);
				if (co != null && !user.equals(co[0])) throw new DKUsageError("item " + i.id + " is checked out by " + co[0]);
				require(i, "ItemDelete");
				if (i.id.equals(server.rootFolderId)) throw new DKUsageError("the root folder cannot be deleted");
				Set<String> parts = new HashSet<String>();
				for (Item v : server.items.get(i.id).values()) for (String[] p : v.parts) parts.add(p[0]);
				server.items.remove(i.id);
				for (String p : parts) server.items.remove(p);
				server.checkouts.remove(i.id);
				for (Iterator<String[]> it = server.links.iterator(); it.hasNext();) { String[] l = it.next(); if (l[0].equals(i.id) || l[1].equals(i.id)) it.remove(); }
				for (Iterator<DKWorkPackageICM> it = server.workPackages.values().iterator(); it.hasNext();) if (it.next().itemId.equals(i.id)) it.remove();
			}
		}

		/** Stores the item under another item type (the target object's type and values); the item id stays. */
		public void move(DKDDO from, DKDDO to, int options) throws DKException {
			synchronized (server) {
				Item cur = stored(from);
				require(cur, "ItemMove");
				DKItemTypeDefICM t = server.itemTypes.get(to.getObjectType());
				if (t == null) throw new DKUsageError("no item type " + to.getObjectType());
				Item i = cur.copy();
				i.type = t.name;
				i.attrs.clear();
				i.children.clear();
				readComponent(to, t, i);
				checkRequired(t, i);
				if (to instanceof DKLobICM && (((DKLobICM) to).content != null || ((DKLobICM) to).pendingStream != null)) readContent((DKLobICM) to, i);
				i.version = cur.version + 1;
				i.changed = now();
				i.changedBy = user;
				TreeMap<Integer, Item> v = new TreeMap<Integer, Item>();
				v.put(i.version, i);
				server.items.put(i.id, v);
				fill(to, i, true);
			}
		}

		public void checkOut(DKDDO ddo) throws DKException {
			synchronized (server) {
				Item i = stored(ddo);
				Object[] co = server.checkouts.get(i.id);
				if (co != null && !user.equals(co[0])) throw new DKUsageError("item " + i.id + " is checked out by " + co[0]);
				require(i, "ItemCheckInOut");
				if (co == null) server.checkouts.put(i.id, new Object[] { user, now() });
				setCheckoutProps(ddo, i.id);
			}
		}

		public void checkIn(DKDDO ddo) throws DKException {
			synchronized (server) {
				Item i = stored(ddo);
				Object[] co = server.checkouts.get(i.id);
				if (co != null && !user.equals(co[0]) && !userPrivileges().contains("ItemSuperAccess")) throw new DKUsageError("item " + i.id + " is checked out by " + co[0]);
				server.checkouts.remove(i.id);
				setCheckoutProps(ddo, i.id);
			}
		}

		private void setCheckoutProps(DKDDO ddo, String id) {
			Object[] co = server.checkouts.get(id);
			ddo.addProperty("Checked_Out_UserID", co == null ? null : co[0]);
			ddo.addProperty("Checked_Out_TS", co == null ? null : co[1]);
		}

		public String checkedOutUser(DKDDO ddo) throws DKException {
			synchronized (server) {
				Object[] co = server.checkouts.get(stored(ddo).id);
				return co == null ? "" : (String) co[0];
			}
		}

		public boolean isCheckedOut(DKDDO ddo) throws DKException {
			synchronized (server) { return server.checkouts.containsKey(stored(ddo).id); }
		}

		public void addToFolder(DKDDO folder, DKDDO member) throws DKException {
			synchronized (server) {
				Item f = stored(folder), m = stored(member);
				if (f.semantic != 2) throw new DKUsageError("item " + f.id + " is not a folder");
				require(f, "ItemAddLink");
				link(f.id, m.id);
			}
		}

		public void removeFromFolder(DKDDO folder, DKDDO member) throws DKException {
			synchronized (server) {
				Item f = stored(folder), m = stored(member);
				require(f, "ItemRemoveLink");
				unlink(f.id, m.id);
			}
		}

		public DKDDO rootFolder() throws DKException {
			synchronized (server) { return toDDO(server.latest(server.rootFolderId), true); }
		}

		/** The name of an item: its ICM$NAME value, else its item id. */
		public String nameOf(DKDDO ddo) throws DKException {
			synchronized (server) {
				Item i = stored(ddo);
				Object n = i.attrs.get("ICM$NAME");
				return n != null ? n.toString() : i.id;
			}
		}

		public void changeStorage(DKLobICM lob) throws DKException {
			synchronized (server) {
				Item i = stored(lob);
				require(i, "ItemUpdatePart");
				i.rmCode = lob.rmCode;
				i.collCode = lob.collCode;
				lob.changeSMSRequested = false;
			}
		}

		// ---- queries ----

		/** Runs a query of the stand-in's query language; see {@link StandInQuery}. */
		public DKResults evaluate(String query, DKNVPair[] options) throws DKException {
			Options o = Options.of(options);
			DKResults r = new DKResults();
			synchronized (server) {
				for (Item i : StandInQuery.run(this, query, o.latest, o.max)) r.addElement(toDDO(i, o.links));
			}
			return r;
		}

		public dkResultSetCursor execute(String query, DKNVPair[] options) throws DKException {
			// The query is fully evaluated, and every result converted, before the cursor is
			// returned, so the cursor only walks a fixed in-memory list. The real library's cursor
			// fetches results from the library server as it advances. Closing or destroying this
			// cursor only makes fetchNext return null.
			final DKResults r = evaluate(query, options);
			return new dkResultSetCursor() {
				private final dkIterator it = r.createIterator();
				private boolean open = true;
				public boolean isValid() { return open; }
				public boolean isEnd() { return !it.more(); }
				public DKDDO fetchNext() throws DKUsageError { return open && it.more() ? (DKDDO) it.next() : null; }
				public void close() { open = false; }
				public void destroy() { open = false; }
			};
		}
	}
}
