// Stand-in for the content-manager client API (com.ibm.mm.sdk): the library server's database, an in-memory H2 database.
package com.ibm.mm.sdk.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The system tables of a library server that callers reach with SQL through the datastore's
 * database handle: one in-memory H2 database (DB2 mode) per server with ICMSTNLSLANGUAGES (ENU),
 * ICMSTNLSKEYWORDS (keyword class 1: the attribute names), ICMSTMAXKEYWORD (the last id handed
 * out) and ICMSTATTRDEFS (the attributes, with their SQL type codes). The tables are filled from
 * the server's attribute definitions when the connection is handed out; when the datastore
 * commits, each attribute row with a class 1 ENU keyword that the server does not know becomes an
 * attribute definition of the server, under the keyword's code, name and description.
 */
public final class StandInDatabase {
	/** Stand-in attribute type codes and the SQL type codes of their columns. */
	private static final int[][] TYPES = { { 1, 452 }, { 2, 448 }, { 3, 500 }, { 4, 496 }, { 5, 492 }, { 6, 484 }, { 7, 384 },
		{ 8, 388 }, { 9, 392 }, { 10, 480 }, { 11, 404 }, { 18, 456 }, { 19, 408 } };

	private final StandInServer server;
	private final Connection connection;

	public StandInDatabase(StandInServer server, String schema) throws SQLException {
		this.server = server;
		connection = DriverManager.getConnection("jdbc:h2:mem:" + server.name() + ";MODE=DB2;DB_CLOSE_DELAY=-1", "ICMADMIN", "");
		String s = schema == null || schema.trim().isEmpty() ? "" : schema.trim() + ".";
		Statement st = connection.createStatement();
		if (!s.isEmpty()) st.execute("CREATE SCHEMA IF NOT EXISTS " + schema.trim());
		st.execute("CREATE TABLE IF NOT EXISTS " + s + "ICMSTNLSLANGUAGES (LANGUAGECODE CHAR(3) PRIMARY KEY)");
		st.execute("CREATE TABLE IF NOT EXISTS " + s + "ICMSTNLSKEYWORDS (KEYWORDCLASS SMALLINT, LANGUAGECODE CHAR(3), KEYWORDCODE INTEGER, "
			+ "KEYWORDNAME VARCHAR(128), KEYWORDDESCRIPTION VARCHAR(254), PRIMARY KEY (KEYWORDCLASS, LANGUAGECODE, KEYWORDCODE))");
		st.execute("CREATE TABLE IF NOT EXISTS " + s + "ICMSTMAXKEYWORD (KEYWORDCLASS SMALLINT, LANGUAGECODE CHAR(3), MAXKEYWORD INTEGER, "
			+ "PRIMARY KEY (KEYWORDCLASS, LANGUAGECODE))");
		st.execute("CREATE TABLE IF NOT EXISTS " + s + "ICMSTATTRDEFS (ATTRIBUTEID INTEGER PRIMARY KEY, ATTRSQLTYPE SMALLINT, ATTRLENGTH INTEGER, "
			+ "ATTRSCALE SMALLINT, ATTRFLAGS SMALLINT)");
		st.execute("SET SCHEMA " + (s.isEmpty() ? "PUBLIC" : schema.trim()));
		st.close();
	}

	/** The connection, its tables filled anew from the server's attribute definitions. */
	public Connection connection() throws SQLException {
		synchronized (server) {
			connection.setAutoCommit(true);
			Statement st = connection.createStatement();
			st.execute("MERGE INTO ICMSTNLSLANGUAGES KEY (LANGUAGECODE) VALUES ('ENU')");
			st.execute("DELETE FROM ICMSTNLSKEYWORDS WHERE KEYWORDCLASS = 1");
			st.execute("DELETE FROM ICMSTATTRDEFS");
			st.close();
			PreparedStatement max = connection.prepareStatement("MERGE INTO ICMSTMAXKEYWORD KEY (KEYWORDCLASS, LANGUAGECODE) VALUES (1, 'ENU', ?)");
			max.setLong(1, server.lastId());
			max.executeUpdate();
			max.close();
			PreparedStatement kw = connection.prepareStatement("INSERT INTO ICMSTNLSKEYWORDS VALUES (1, 'ENU', ?, ?, ?)");
			PreparedStatement def = connection.prepareStatement("INSERT INTO ICMSTATTRDEFS VALUES (?, ?, ?, ?, ?)");
			for (DKAttrDefICM a : server.attrs.values()) {
				kw.setInt(1, a.intId);
				kw.setString(2, a.name);
				kw.setString(3, a.getDescription());
				kw.executeUpdate();
				def.setInt(1, a.intId);
				def.setInt(2, sqlType(a.type, true));
				def.setInt(3, a.type == 6 ? a.precision : a.size);
				def.setShort(4, a.scale);
				def.setShort(5, a.attrFlag);
				def.executeUpdate();
			}
			kw.close();
			def.close();
		}
		return connection;
	}

	/** Ends the open transaction and makes the attribute rows the server does not know its attributes. */
	public void commit() throws SQLException {
		synchronized (server) {
			if (!connection.getAutoCommit()) connection.commit();
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("SELECT K.KEYWORDCODE, K.KEYWORDNAME, K.KEYWORDDESCRIPTION, A.ATTRSQLTYPE, A.ATTRLENGTH, A.ATTRSCALE, A.ATTRFLAGS "
				+ "FROM ICMSTATTRDEFS A JOIN ICMSTNLSKEYWORDS K ON K.KEYWORDCODE = A.ATTRIBUTEID AND K.KEYWORDCLASS = 1 AND K.LANGUAGECODE = 'ENU'");
			while (rs.next()) {
				if (server.attrs.containsKey(rs.getString(2))) continue;
				DKAttrDefICM a = new DKAttrDefICM(server.system);
				a.intId = rs.getInt(1);
				a.id = (short) a.intId;
				a.name = rs.getString(2);
				a.description = rs.getString(3);
				a.type = (short) sqlType(rs.getInt(4), false);
				if (a.type == 6) a.precision = (short) rs.getInt(5);
				else a.size = rs.getInt(5);
				a.scale = rs.getShort(6);
				a.attrFlag = rs.getShort(7);
				server.attrs.put(a.name, a);
				server.reserveId(a.intId);
			}
			st.close();
		}
	}

	public void close() {
		try { connection.close(); } catch (SQLException e) {}
	}

	/** The SQL type code of a stand-in type (toSql), or the stand-in type of an SQL type code. */
	private static int sqlType(int code, boolean toSql) {
		for (int[] t : TYPES) if (t[toSql ? 0 : 1] == code) return t[toSql ? 1 : 0];
		return toSql ? 448 : 2;
	}
}
