// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.server;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.mm.sdk.common.*;

/**
 * A connection to a library server of the stand-in. There is no network: every server name is
 * served in this JVM by its own in-memory {@link StandInServer}, created on first connect.
 * <p>
 * Seeded users (each server): ICMADMIN (administrator, privilege set AllPrivs), USER1 and USER2
 * (privilege set UserPrivs); the password of each is "password". A connect string may carry
 * NPWD='new password' to change the password at logon and SCHEMA=name for schemaName().
 * A logon with a token (connectWithCredential) is refused: the stand-in issues no tokens.
 * The library server's database handle "ICM" hands out a JDBC connection to the server's system
 * tables ({@link StandInDatabase}); commit() makes the attributes written there the server's.
 */
public class DKDatastoreICM implements dkDatastoreIntICM, StandInServer.Connection {
	private StandInServer.Session session;
	private String connectString = "";
	private final Map<Integer, Object> options = new HashMap<Integer, Object>();
	private StandInDatabase database;

	public DKDatastoreICM() {}

	/** The connection a server makes for itself while it is being created (its definitions refer to it). */
	public DKDatastoreICM(StandInServer server) { session = server.systemSession(this); }

	public StandInServer.Session session() throws DKException {
		if (session == null) throw new DKUsageError("the datastore is not connected");
		return session;
	}

	// ---- connection ----

	public void connect(String serverName, String userId, String password, String connectString) throws DKException {
		if (serverName == null || serverName.trim().isEmpty()) throw new DKServerNotAvailable("no server name given");
		if (userId == null || userId.trim().isEmpty()) throw new DKLogonFailure("no user id given", 0, 7172);
		StandInServer server = StandInServer.get(serverName);
		if (!server.hasUser(userId)) throw new DKLogonFailure("unknown user " + userId, 0, 7172);
		StandInServer.Session s = server.logon(this, userId, password);
		if (s == null) throw new DKInvalidPasswordException("wrong password for user " + userId, 0, 7172);
		String npwd = option(connectString, "NPWD");
		if (npwd != null) server.changePassword(userId, npwd);
		this.connectString = connectString == null ? "" : connectString;
		this.session = s;
	}

	public void connectWithCredential(String serverName, DKAuthenticationData credential, String connectString) throws DKException {
		throw new DKLogonFailure("token logon is not available: the in-process library server issues no tokens", 0, 7172);
	}

	private static String option(String connectString, String name) {
		if (connectString == null) return null;
		Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "\\s*=\\s*(?:'((?:[^']|'')*)'|([^;]*))", Pattern.CASE_INSENSITIVE).matcher(connectString);
		if (!m.find()) return null;
		return m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2).trim();
	}

	public void disconnect() { session = null; if (database != null) database.close(); database = null; }
	public void destroy() { disconnect(); }
	public boolean isConnected() { return session != null; }

	/** The names of the servers of this JVM. */
	public dkCollection listDataSources() {
		DKSequentialCollection c = new DKSequentialCollection();
		for (final String n : StandInServer.names()) c.addElement(new dkServerDef() { public String getName() { return n; } });
		return c;
	}

	public String getUserName() { return session == null ? null : session.user; }
	public String userName() { return getUserName(); }
	public String datastoreName() { return session == null ? null : session.server.name(); }
	public String languageCode() { return "ENU"; }
	public String getAPIVersion() { return "8.5.0.000"; }
	public String getLSVersion() { return "8.5.00.000"; }
	/** The database behind the stand-in runs in DB2 mode: 0. */
	public int getDBType() { return 0; }
	public int platform() { return System.getProperty("os.name", "").toLowerCase().contains("win") ? 0 : 4; }
	public String schemaName() { String s = option(connectString, "SCHEMA"); return s == null ? "" : s; }
	public boolean textSearchEnabled() { return true; }
	public boolean adminDomainEnabled() { return false; }
	public void setOption(int option, Object value) { options.put(option, value); }
	public void startTransaction() {}
	public void commit() throws DKException {
		try { if (database != null) database.commit(); } catch (SQLException e) { throw new DKException(e.getMessage()); }
	}
	/** The database handle of the library server ("ICM"). */
	public DKDatastoreICM handle(String name) throws DKException {
		if (!"ICM".equals(name)) throw new DKUsageError("the in-process library server has no database handle " + name);
		return this;
	}
	/** The JDBC connection to the library server's system tables. */
	public Object handle() throws DKException {
		try {
			if (database == null) database = new StandInDatabase(session().server, schemaName());
			return database.connection();
		} catch (SQLException e) {
			throw new DKException(e.getMessage());
		}
	}

	// ---- definitions and extensions ----

	public dkDatastoreDef datastoreDef() { return new DKDatastoreDefICM(this); }
	public dkCollection listEntities() throws DKException { return new DKDatastoreDefICM(this).listEntities(); }

	public Object getExtension(String name) throws DKException {
		if ("DATASTORE_EXTENSION".equals(name)) return new DKDatastoreExtICM(this);
		throw new DKUsageError("no extension " + name);
	}

	// ---- items ----

	public DKDDO createDDO(String objectType, int semanticType) throws DKException { return session().createDDO(objectType, semanticType); }
	public DKDDO createDDO(String pidString) throws DKException { return session().createDDOFromPID(new DKPidICM(pidString)); }
	public DKDDO createDDOFromPID(String pidString) throws DKException { return session().createDDOFromPID(new DKPidICM(pidString)); }
	public DKDDO createDDOFromPID(DKPid pid) throws DKException { return session().createDDOFromPID(pid); }
	public DKDDO createChildDDO(String rootType, String childType) throws DKException { return session().createChildDDO(rootType, childType); }

	public void addObject(DKDDO ddo, int options) throws DKException { bind(ddo); session().add(ddo, options); }
	public void updateObject(DKDDO ddo) throws DKException { updateObject(ddo, 0); }
	public void updateObject(DKDDO ddo, int options) throws DKException { bind(ddo); session().update(ddo, options); }
	public void retrieveObject(DKDDO ddo, int options) throws DKException, Exception { bind(ddo); ddo.retrieve(options); }
	public void retrieveObject(dkDataObject ddo, DKNVPair[] options) throws DKException, Exception { bind((DKDDO) ddo); ((DKDDO) ddo).retrieve(options); }
	public void retrieveObjects(dkCollection ddos, int options) throws DKException, Exception { for (dkIterator it = ddos.createIterator(); it.more();) retrieveObject((DKDDO) it.next(), options); }
	public void retrieveObjects(dkCollection ddos, DKNVPair[] options) throws DKException, Exception { for (dkIterator it = ddos.createIterator(); it.more();) retrieveObject((DKDDO) it.next(), options); }
	public void deleteObject(DKDDO ddo) throws DKException { bind(ddo); session().delete(ddo); }
	public void deleteObject(DKDDO ddo, int options) throws DKException { deleteObject(ddo); }
	public void deleteObjects(dkCollection ddos) throws DKException { for (dkIterator it = ddos.createIterator(); it.more();) deleteObject((DKDDO) it.next()); }
	public void deleteObjects(dkCollection ddos, int options) throws DKException { deleteObjects(ddos); }
	public void moveObject(DKDDO from, DKDDO to, int options) throws DKException { bind(from); bind(to); session().move(from, to, options); }
	public void checkOut(DKDDO ddo) throws DKException { bind(ddo); session().checkOut(ddo); }
	public void checkIn(DKDDO ddo) throws DKException { bind(ddo); session().checkIn(ddo); }
	public String getName(DKDDO ddo) throws DKException { return session().nameOf(ddo); }
	public DKDDO getRootFolder() throws DKException { return session().rootFolder(); }

	private void bind(DKDDO ddo) { if (ddo.getDatastore() == null) ddo.setDatastore(this); }

	// ---- queries ----

	/** Runs a query (see the stand-in's query language); returns a DKResults. */
	public Object evaluate(String query, short queryType, DKNVPair[] options) throws DKException { return session().evaluate(query, options); }
	public dkResultSetCursor execute(String query, short queryType, DKNVPair[] options) throws DKException { return session().execute(query, options); }
}
