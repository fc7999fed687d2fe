// Stand-in for the archive client API (in-memory): a session with the archive, and the archive itself
// (folders, application groups with their documents, users, holds, cabinets, printers) held in this process.
package com.ibm.edms.od;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This stub keeps the whole archive in static maps of this process, which every ODServer instance
 * shares, and opens no connection; the real ODServer talks to an archive server over the network.
 */
public class ODServer {
	static final Object LOCK = new Object();
	static final Map<String, ODFolder> folders = new LinkedHashMap<String, ODFolder>();
	static final Map<String, ODApplicationGroup> appGroups = new LinkedHashMap<String, ODApplicationGroup>();
	static final Map<String, ODUser> users = new LinkedHashMap<String, ODUser>();
	static final Map<String, ODHold> holds = new LinkedHashMap<String, ODHold>();
	static final Map<String, ODCabinet> cabinets = new LinkedHashMap<String, ODCabinet>();
	static final Map<String, Character> printers = new LinkedHashMap<String, Character>();
	/** print jobs sent to the server printers: printer, copies, document ids, printer data, user */
	static final List<Object[]> printJobs = new ArrayList<Object[]>();
	private static int loadCount;

	static {
		// a small archive to store documents in and search: one application group and the folder over it
		ODApplicationGroup ag = new ODApplicationGroup("Statements", 5001);
		ag.addField("acct", 'S', 0, false);
		ag.addField("name", 'S', 0, true);
		ag.addField("amount", 'N', 0, true);
		ag.addField("sdate", 'D', 0, true);
		ag.addField("stype", 'S', 0, true);
		ag.addApp("PDF", 'P', "application/pdf", "pdf");
		ag.addApp("TEXT", 'L', "application/line", "txt");
		ag.addApp("OTHER", 'U', "application/octet-stream", "bin");
		ag.addApp("AFP", 'A', "application/afp", "afp");
		appGroups.put(ag.name, ag);
		// a statement held in the archive, federated into the content-engine stand-in (its document's replication data names 5001:5001-1)
		Map<String, String> statement = new HashMap<String, String>();
		statement.put("acct", "1001");
		statement.put("name", "Federated Customer");
		statement.put("stype", "C");
		ag.docs.add(new ODApplicationGroup.Doc("5001-1", ag.apps.get("TEXT"), statement, "Statement of account 1001".getBytes(), 1, "L0"));
		ag.docCount = 1;

		ODFolder f = new ODFolder("Statements", "Account statements");
		f.appGroups.put(ag.name, new String[] { "PDF", "TEXT", "OTHER", "AFP" });
		ODCriteria c = criterion(f, ag, "Account", 'S', "acct", "Account number");
		c.defaultSortOrder = 1;
		c.reset();
		criterion(f, ag, "Name", 'S', "name", "Customer name");
		criterion(f, ag, "Amount", 'N', "amount", "Statement amount");
		criterion(f, ag, "Statement Date", 'D', "sdate", "Date of the statement");
		c = criterion(f, ag, "Statement Type", 'C', "stype", "Checking or savings");
		Hashtable<String, String> types = new Hashtable<String, String>();
		types.put("Checking", "C");
		types.put("Savings", "S");
		c.fixedValues.put(ag.name, types);
		c.maxEntryChars = 8;
		folders.put(f.name, f);

		cabinets.put("Finance", new ODCabinet("Finance", "Finance folders", new String[] { f.name }));
		printers.put("Printer1", Character.valueOf('P'));
		printers.put("Fax1", Character.valueOf('F'));
		printers.put("Info1", Character.valueOf('I'));

		// users of the archive in groups, for finding users and groups
		user("odadmin", "Archive Administrator", "ODAdmins");
		user("clerk1", "First Clerk", "Clerks");
	}

	private static void user(String name, String fullName, String group) {
		ODUser u = new ODUser(name, users.size() + 1);
		u.fullName = fullName;
		u.groupNames = new String[] { group };
		users.put(name, u);
	}

	private static ODCriteria criterion(ODFolder f, ODApplicationGroup ag, String name, char type, String field, String desc) {
		ODCriteria c = new ODCriteria(name, type);
		c.description = desc;
		c.map(ag, field);
		f.criteria.add(c);
		return c;
	}

	private final ODConfig config;
	private String serverName, userId, password, callbackUrl, language;
	private int port;
	private char connectType = 'T';
	private boolean ssl, initialized, loggedOn;
	private String passThruToken;
	private final List<Object[]> pendingLoad = new ArrayList<Object[]>();

	public ODServer() {
		this(new ODConfig());
	}

	public ODServer(ODConfig config) {
		this.config = config == null ? new ODConfig() : config;
	}

	int maxHits() { return config.maxHits > 0 ? (int) Math.min(config.maxHits, Integer.MAX_VALUE) : -1; }

	char inDelimiter() { return config.inDelimiter(); }

	// ---- connection ----

	public void setServerName(String serverName) { this.serverName = serverName; }
	public String getServerName() { return serverName; }
	public void setPort(int port) { this.port = port; }
	public void setConnectType(char connectType) { this.connectType = connectType; }
	public void setSSL(boolean ssl, String keyringFile, String keyringStash) { this.ssl = ssl; }
	/** The language (archive language code, e.g. ENU) of this session. */
	public void setLanguage(String language) { this.language = language; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserId() { return userId; }
	public void setPassword(String password) { this.password = password; }
	public String getPassword() { return password; }

	public void setPassThruToken(String token, int length, byte[] tokenBytes) {
		passThruToken = tokenBytes != null && length > 0 ? new String(tokenBytes, 0, length) : token;
	}

	public void initialize(String callbackUrl) throws ODException {
		this.callbackUrl = callbackUrl;
		initialized = true;
	}

	public boolean isInitialized() { return initialized; }

	public void terminate() {
		loggedOn = false;
		initialized = false;
	}

	public void cancel() {
		pendingLoad.clear();
	}

	/** Plain sign-in: the user and password handed over are accepted; the user gets a record on first sign-in. */
	public void logon() throws ODException {
		// Any non-empty user id signs on here, and the password is never checked; an unknown user
		// just gets a new record with that password. The real logon is authenticated by the
		// archive server.
		if (userId == null || userId.trim().length() == 0) {
			throw new ODException(2107, "A user id is required to log on" + (passThruToken != null ? " (pass-through token given)" : ""));
		}
		synchronized (LOCK) {
			ODUser u = users.get(userId);
			if (u == null) {
				u = new ODUser(userId, users.size() + 1);
				u.password = password;
				users.put(userId, u);
			}
		}
		loggedOn = true;
	}

	public void logon(String serverName, String userId, String password, String newPassword) throws ODException {
		this.serverName = serverName;
		this.userId = userId;
		this.password = password;
		logon();
		changePassword(newPassword);
	}

	public void logoff() throws ODException {
		checkLogon();
		loggedOn = false;
	}

	public void changePassword(String newPassword) throws ODException {
		checkLogon();
		if (newPassword == null || newPassword.length() == 0) {
			throw new ODException(2108, "The new password is empty");
		}
		synchronized (LOCK) {
			users.get(userId).password = newPassword;
		}
		password = newPassword;
	}

	private void checkLogon() throws ODException {
		if (!loggedOn) {
			throw new ODException(2100, "Not logged on to " + serverName);
		}
	}

	public String getVersion() { return ODVersion.version; }

	public String getServerVersion() throws ODException {
		checkLogon();
		return ODVersion.version;
	}

	public ODUser getUser() throws ODException {
		checkLogon();
		synchronized (LOCK) {
			return users.get(userId).copy();
		}
	}

	/** The users whose name or full name holds the text (any case), in name order. */
	public ODUser[] findUsers(String text) throws ODException {
		return find(false, text);
	}

	/** The groups (of the users) whose name holds the text (any case), in name order. */
	public ODUser[] findGroups(String text) throws ODException {
		return find(true, text);
	}

	private ODUser[] find(boolean groups, String text) throws ODException {
		checkLogon();
		String t = text == null ? "" : text.toLowerCase();
		Map<String, ODUser> found = new TreeMap<String, ODUser>(String.CASE_INSENSITIVE_ORDER);
		synchronized (LOCK) {
			for (ODUser u : users.values()) {
				for (String name : groups ? u.groupNames : new String[] { u.userName }) {
					if ((name.toLowerCase().contains(t) || !groups && u.fullName.toLowerCase().contains(t)) && !found.containsKey(name)) {
						found.put(name, groups ? new ODUser(name, 0) : u.copy());
					}
				}
			}
		}
		return found.values().toArray(new ODUser[0]);
	}

	// ---- folders ----

	public ODFolder openFolder(String name) throws ODException {
		checkLogon();
		synchronized (LOCK) {
			ODFolder def = folders.get(name);
			if (def == null) {
				throw new ODException(2152, "Folder " + name + " not found");
			}
			return def.open(this);
		}
	}

	/** A folder over one application group: one criterion per field of the group. */
	public ODFolder buildFolder(long agId) throws ODException {
		checkLogon();
		synchronized (LOCK) {
			for (ODApplicationGroup ag : appGroups.values()) {
				if (ag.id == agId) {
					ODFolder f = new ODFolder(ag.name, ag.name);
					f.appGroups.put(ag.name, ag.apps.keySet().toArray(new String[0]));
					for (ODApplicationGroupField field : ag.fields.values()) {
						criterion(f, ag, field.name, field.type, field.name, field.name);
					}
					return f.open(this);
				}
			}
		}
		throw new ODException(2113, "No application group with id " + agId);
	}

	public Enumeration<String> getFolderNames(String pattern) throws ODException {
		checkLogon();
		List<String> names = new ArrayList<String>();
		synchronized (LOCK) {
			for (String n : folders.keySet()) {
				if (ODCriteria.like(n, pattern == null ? "%" : pattern)) {
					names.add(n);
				}
			}
		}
		return Collections.enumeration(names);
	}

	public Enumeration<String> getFolders(String pattern) throws ODException {
		return getFolderNames(pattern);
	}

	public String getFolderDescription(String name) throws ODException {
		checkLogon();
		synchronized (LOCK) {
			ODFolder f = folders.get(name);
			if (f == null) {
				throw new ODException(2152, "Folder " + name + " not found");
			}
			return f.description;
		}
	}

	public Enumeration<ODCabinet> getCabinets() throws ODException {
		checkLogon();
		List<ODCabinet> list = new ArrayList<ODCabinet>();
		synchronized (LOCK) {
			for (ODCabinet c : cabinets.values()) {
				list.add(new ODCabinet(c.getName(), c.getDescription(), c.folderNames.clone()));
			}
		}
		return Collections.enumeration(list);
	}

	public ODApplicationGroup getApplicationGroup(String name) throws ODException {
		checkLogon();
		synchronized (LOCK) {
			ODApplicationGroup ag = appGroups.get(name);
			if (ag == null) {
				throw new ODException(2130, "Application group " + name + " not found");
			}
			return ag;
		}
	}

	public boolean hasPermToLoad(String folderName, String agName) throws ODException {
		checkLogon();
		synchronized (LOCK) {
			ODFolder f = folders.get(folderName);
			return f != null && f.appGroups.containsKey(agName);
		}
	}

	// ---- loading documents ----

	public void loadInit() throws ODException {
		checkLogon();
		pendingLoad.clear();
	}

	public void loadAddDoc(int numPages, Hashtable<String, String> values, File file) throws ODException {
		try {
			loadAddDoc(numPages, values, file == null ? new byte[0] : Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new ODException(2190, "Cannot read " + file + ": " + e.getMessage());
		}
	}

	public void loadAddDoc(int numPages, Hashtable<String, String> values, byte[] content) throws ODException {
		checkLogon();
		pendingLoad.add(new Object[] { Integer.valueOf(numPages), new HashMap<String, String>(values), content.clone() });
	}

	/** Stores the documents added since loadInit in the application group, under the application given. */
	public void loadCommit(String agName, String appName) throws ODException {
		checkLogon();
		synchronized (LOCK) {
			ODApplicationGroup ag = getApplicationGroup(agName);
			ODApplicationGroup.App app = ag.apps.get(appName);
			if (app == null && (appName == null || appName.length() == 0) && ag.apps.size() == 1) {
				app = ag.apps.values().iterator().next();
			}
			if (app == null) {
				throw new ODException(2132, "Application group " + agName + " has no application " + appName);
			}
			List<ODApplicationGroup.Doc> docs = new ArrayList<ODApplicationGroup.Doc>();
			String loadName = "L" + (++loadCount);
			int n = ag.docCount;
			for (Object[] load : pendingLoad) {
				@SuppressWarnings("unchecked")
				Map<String, String> given = (Map<String, String>) load[1];
				Map<String, String> stored = new HashMap<String, String>();
				for (Map.Entry<String, String> e : given.entrySet()) {
					ODApplicationGroupField f = ag.getField(e.getKey());
					stored.put(f.name, ODCriteria.store(f.type, null, e.getValue()));
				}
				int pages = ((Integer) load[0]).intValue();
				docs.add(new ODApplicationGroup.Doc(ag.id + "-" + (++n), app, stored, (byte[]) load[2], pages > 0 ? pages : 1, loadName));
			}
			ag.docs.addAll(docs);
			ag.docCount = n;
			pendingLoad.clear();
		}
	}

	public void loadReset() {
		pendingLoad.clear();
	}

	// ---- holds ----

	public Enumeration<ODHold> getHolds() throws ODException {
		checkLogon();
		synchronized (LOCK) {
			return new Vector<ODHold>(holds.values()).elements();
		}
	}

	public void addHold(String name, String description) throws ODException {
		checkLogon();
		if (name == null || name.trim().length() == 0) {
			throw new ODException(2141, "A hold needs a name");
		}
		synchronized (LOCK) {
			if (holds.containsKey(name)) {
				throw new ODException(2142, "A hold " + name + " already exists");
			}
			holds.put(name, new ODHold(name, description));
		}
	}

	// ---- printing and viewing ----

	public String[] getServerPrinters() throws ODException {
		checkLogon();
		synchronized (LOCK) {
			return printers.keySet().toArray(new String[0]);
		}
	}

	public char getServerPrinterType(String printer) throws ODException {
		checkLogon();
		synchronized (LOCK) {
			Character type = printers.get(printer);
			if (type == null) {
				throw new ODException(2170, "Server printer " + printer + " not found");
			}
			return type.charValue();
		}
	}

	void print(String printer, Vector hits, int copies, Map<Integer, String> data) throws ODException {
		getServerPrinterType(printer);
		List<String> ids = new ArrayList<String>();
		for (Object h : hits) {
			ids.add(((ODHit) h).getDocId());
		}
		synchronized (LOCK) {
			printJobs.add(new Object[] { printer, Integer.valueOf(copies), ids, data, userId });
		}
	}

	/** The viewers the archive offers per document type; this archive converts nothing. */
	public Hashtable<String, String> getTransformViewersForDocType(char docType) {
		return new Hashtable<String, String>();
	}

	/** A request of the archive's viewer passed through: answers the content of the document the query names (docid=...). */
	public byte[] viewerPassthru(String queryString) throws ODException {
		checkLogon();
		String docId = null;
		for (String p : (queryString == null ? "" : queryString).split("&")) {
			if (p.startsWith("docid=")) {
				try {
					docId = URLDecoder.decode(p.substring(6), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new ODException(2185, e.getMessage());
				}
			}
		}
		synchronized (LOCK) {
			for (ODApplicationGroup ag : appGroups.values()) {
				ODApplicationGroup.Doc d = ag.findDoc(docId);
				if (d != null) {
					return d.content.clone();
				}
			}
		}
		throw new ODException(2185, "The viewer request " + queryString + " names no document (" + callbackUrl + ")");
	}
}
