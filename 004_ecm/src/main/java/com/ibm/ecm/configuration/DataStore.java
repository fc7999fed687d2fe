/*
 * Sets up database-backed configuration stores: one global instance and a map of per-tenant
 * instances, each resolving a JDBC DataSource through JNDI with fallback names and checking that
 * its configuration, event log and short link tables exist. Missing tables are created by running
 * a vendor-specific SQL script loaded from the classpath. The static synchronized methods create
 * and cache instances; each constructor calls initialize, which looks up the DataSource, validates
 * the schema name, runs checkAndInitTables on a fresh connection and reports the result to
 * HealthChecks. Removing a tenant drops its indexes, tables and schema, but only on DB2 and
 * PostgreSQL.
 */
package com.ibm.ecm.configuration;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.jaxrs.EnvironmentProperties;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.HealthChecks;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The backing data store containing configuration data.
 */
public class DataStore {
	/**
	 * Database vendors the store can work with; the detected value chooses the creation script,
	 * the case of the probe queries and the teardown commands.
	 */
	public enum DBType {
		db2, postgresql, oracle, microsoft;

		/**
		 * The product name is matched by case-insensitive substring and the first match wins, so
		 * the check order decides ties. Any other product throws IllegalArgumentException, which
		 * checkAndInitTables logs and passes on, so the data store is not initialized.
		 */
		public static DBType valueOfConnection(Connection conn) throws SQLException {
			String productName = conn.getMetaData().getDatabaseProductName();
			DBType type;
			// Example: a product name of "Microsoft SQL Server" lowercases to a string that
			// matches none of the first three checks, contains "microsoft", and yields microsoft.
			if (productName.toLowerCase().contains("db2")) {
				type = DBType.db2;
			} else if (productName.toLowerCase().contains("postgresql")) {
				type = DBType.postgresql;
			} else if (productName.toLowerCase().contains("oracle")) {
				type = DBType.oracle;
			} else if (productName.toLowerCase().contains("microsoft")) {
				type = DBType.microsoft;
			} else {
				throw new IllegalArgumentException("Unexpected database product name: " + productName);
			}

			return type;
		}
	}

	/**
	 * Stays null until initializeGlobalDataStore succeeds; if the constructor throws, it is left
	 * null, so a later call tries again.
	 */
	private static DataStore globalDataStore;
	/**
	 * Keyed by the tenant's object id. It is a plain HashMap, so every read and write goes through
	 * the synchronized static methods, which share the class lock.
	 */
	private static final Map<String, DataStore> tenantDataStores = new HashMap<>();

	/**
	 * Set by checkAndInitTables; it stays null when initialize skips the database work, which
	 * makes deleteTenantData skip the teardown.
	 */
	private DBType dbType;

	/**
	 * Assigned in initialize only when a non-empty, whitespace-free name is given; otherwise it
	 * keeps its previous value.
	 */
	private String schemaName;
	/**
	 * Holds the JNDI name that the lookup last used, whether the caller's name or one of the
	 * fallback names.
	 */
	private String jndiName;
	/**
	 * Looked up once; initialize skips the whole JNDI and table step when this is already set.
	 */
	private DataSource dataSource;

	/**
	 * True only for a tenant whose schema name was built from its object id with an empty or null
	 * prefix; deleteTenantData then refuses to drop anything.
	 */
	private boolean schemaNameDerivedWithoutPrefix;

	/**
	 * Returns null until the global store has been initialized successfully.
	 */
	public static DataStore globalDataStore() {
		return globalDataStore;
	}

	/**
	 * Delegates with skipDBInit set to false, so missing tables get created rather than reported
	 * as an error.
	 */
	public static synchronized void initializeGlobalDataStore(String schemaName, String jndiName) throws Exception {
		initializeGlobalDataStore(schemaName, jndiName, false);
	}

	/**
	 * Initializes the global data store.
	 * 
	 * @param schemaName
	 *            the database schema name
	 * @param jndiName
	 *            the JNDI name of the database connection. If {@code null},
	 *            the default data source is used.
	 * @throws Exception
	 */
	public static synchronized void initializeGlobalDataStore(String schemaName, String jndiName, boolean skipDBInit)
			throws Exception {
		// Only the first successful call builds the store; later calls with different arguments
		// are ignored without a warning.
		if (globalDataStore == null) {
			Logger.logDebug(DataStore.class, "initializeGlobalDataStore",
					"initialize global data store; schemaName={0}, jndiName={1}, skipDBInit={2}", schemaName, jndiName,
					skipDBInit);
			globalDataStore = new DataStore(schemaName, jndiName, skipDBInit);
		}
	}

	/**
	 * Returns null for a tenant id that has no registered store.
	 */
	public static synchronized DataStore tenantDataStore(String tenantId) {
		return tenantDataStores.get(tenantId);
	}

	/**
	 * Initializes a tenant data store.
	 * 
	 * @param config
	 *            tenant registration configuration
	 * @param schemaPrefix
	 *            the DB schema prefix for auto provisioning
	 * @param jndiPrefix
	 *            the prefix of the tenant's JNDI name
	 * 
	 * @throws Exception
	 */
	public static synchronized void initializeTenantDataStore(TenantRegistrationConfig config, String schemaPrefix,
			String jndiPrefix) throws Exception {
		// A repeated registration keeps the existing instance. If the constructor throws, nothing
		// is put, so the tenant can be registered again later.
		if (!tenantDataStores.containsKey(config.getObjectId())) {
			Logger.logDebug(DataStore.class, "initializeTenantDataStore",
					"initialize tenant data store; tenantId={0}, schemaPrefix={1}, jndiPrefix={2}",
					config.getObjectId(), schemaPrefix, jndiPrefix);
			tenantDataStores.put(config.getObjectId(), new DataStore(config, schemaPrefix, jndiPrefix));
		}
	}

	/**
	 * Removes the tenant from the map and drops its database objects, all while holding the class
	 * lock, so other store lookups wait for the teardown to finish.
	 */
	public static synchronized void removeTenantDataStore(TenantRegistrationConfig config) {
		if (tenantDataStores.containsKey(config.getObjectId())) {
			Logger.logDebug(DataStore.class, "removeTenantDataStore", "Removing tenant data store with id: {0}",
					config.getObjectId());
			DataStore removedDataStore = tenantDataStores.remove(config.getObjectId());
			if (removedDataStore != null) {
				removedDataStore.deleteTenantData();
			}
		}
	}

	/**
	 * Constructs a data store.
	 * 
	 * @param schemaName
	 *            the schema to run against.
	 * @param jndiName
	 *            the name of JNDI to connect to the database. If this value is
	 *            {@code null}, default database is used.
	 * @throws Exception
	 */
	private DataStore(String schemaName, String jndiName) throws Exception {
		// Same as the three-argument form with table creation enabled.
		initialize(schemaName, jndiName, false);
	}

	/**
	 * Constructs a data store.
	 * 
	 * @param schemaName
	 *            the schema to run against.
	 * @param jndiName
	 *            the name of JNDI to connect to the database. If this value is
	 *            {@code null}, default database is used.
	 * @throws Exception
	 */
	private DataStore(String schemaName, String jndiName, boolean skipDBInit) throws Exception {
		initialize(schemaName, jndiName, skipDBInit);
	}

	/**
	 * Constructs a data store for a tenant.
	 * 
	 * @param config
	 *            tenant registration configuration
	 * @param schemaPrefix
	 *            the DB schema prefix for auto provisioning
	 * @param jndiPrefix
	 *            the prefix of the tenant's JNDI name
	 * @throws Exception
	 */
	private DataStore(TenantRegistrationConfig config, String schemaPrefix, String jndiPrefix) throws Exception {
		/* Retrieve the schemaName and datasourceName from config */
		String schema = config.getDBSchemaName();
		/* If config don't have schemaName, caculate it from tenant's ID */
		if (schema == null || schema.isEmpty()) {
			// Example: prefix "T_" and object id "abc" give schema "T_abc". A null prefix is
			// treated as empty and gives "abc", which marks the schema as derived without a
			// prefix.
			schemaPrefix = schemaPrefix == null ? "" : schemaPrefix;
			schema = schemaPrefix + config.getObjectId();
			schemaNameDerivedWithoutPrefix = schemaPrefix.isEmpty();
			Logger.logWarning(DataStore.class, "constructor", "derived schema name: {0}", schema);
		}
		// The JNDI name is the prefix followed by the tenant's configured name; for example,
		// "jdbc/" and "T1DS" give "jdbc/T1DS". A derived schema name is still checked for
		// whitespace in initialize.
		initialize(schema, jndiPrefix + config.getDBJNDIName(), false);
	}

	/**
	 * Returns the database schema name.
	 * 
	 * @return the database schema name
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * Opens a new connection on every call and joins the driver name and version with a space. It
	 * returns an empty string when there is no data source or when a SQLException occurs.
	 */
	public String getJDBCVersion() {
		String jdbcDriverInfo = "";
		if (this.dataSource != null) {
			try (Connection conn = this.dataSource.getConnection()) {
				if (conn != null) {
					DatabaseMetaData dmd = conn.getMetaData();
					if (dmd != null) {
						jdbcDriverInfo = dmd.getDriverName() + " " + dmd.getDriverVersion();
					}
				}
			} catch (SQLException e) {
				Logger.logError(DataStore.class, "getJDBCVersion", e.getMessage());
			}
		}

		return jdbcDriverInfo;
	}

	/**
	 * Get the dataSource.
	 * 
	 * @return the dataSource
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Initializes global an tenant data store instance.
	 * 
	 * @param schemaName
	 *            the database schema name
	 * @param jndiName
	 *            the JNDI name of the database connection. If {@code null},
	 *            the default data source is used.
	 * @throws Exception
	 */
	private void initialize(String schemaName, String jndiName, boolean skipDBInit) throws Exception {
		String methodName = "initialize";

		try {
			// When configuration comes from a properties file, or a data source is already set,
			// this block is skipped entirely: no lookup, no table check and no change to the
			// health status.
			if (!Config.usingPropertiesFile() && dataSource == null) {
				InitialContext initialContext = null;
				try {
					Logger.logInfo(DataStore.class, methodName, "User defined JNDI resource: {0}", jndiName);
					initialContext = new InitialContext();

					// If jndi name defined by user is not specified,
					// default datasource is used
					if (jndiName != null && jndiName.length() > 0) {
						Logger.logInfo(DataStore.class, methodName,
								"Loading configuration from database specified by user defined JNDI resource {0}",
								jndiName);
						dataSource = (DataSource) initialContext.lookup(jndiName);
						// The field is recorded only after a successful lookup, so if the caller's
						// name is not found, the retry works from the field's previous value (null
						// on first use) rather than from that name.
						this.jndiName = jndiName;
					} else {
						Logger.logInfo(DataStore.class, methodName,
								"No user defined JNDI defined use default configuration from database {0}",
								this.jndiName);
						closeContext(initialContext);
						initialContext = new InitialContext();
						dataSource = (DataSource) initialContext.lookup(this.jndiName);
					}
				} catch (NameNotFoundException e) {
					try {
						// Example: a field value of "MyDS" becomes "jdbc/MyDS", "jdbc/MyDS" is
						// kept as it is, and null becomes the default name.
						this.jndiName = this.jndiName == null ? "jdbc/CIWEBDS"
								: this.jndiName.startsWith("jdbc/") ? this.jndiName : "jdbc/" + this.jndiName;
						Logger.logInfo(DataStore.class, methodName,
								"Retry using default configuration from database specified by JNDI resource {0}",
								this.jndiName);
						closeContext(initialContext);
						initialContext = new InitialContext();
						dataSource = (DataSource) initialContext.lookup(this.jndiName);
					} catch (NameNotFoundException ex) {
						// Last fallback, using the java:comp/env namespace. If this lookup also
						// fails, the NameNotFoundException reaches the outer catch and the
						// database is marked down.
						this.jndiName = "java:comp/env/jdbc/CIWEBDS";
						Logger.logInfo(DataStore.class, methodName,
								"Final retry using default configuration from database specified by JNDI resource {0}",
								this.jndiName);
						closeContext(initialContext);
						initialContext = new InitialContext();
						dataSource = (DataSource) initialContext.lookup(this.jndiName);
					}
				} finally {
					// Closes whichever context is current; contexts replaced during the retries
					// were already closed before being replaced.
					closeContext(initialContext);
				}
				Logger.logInfo(DataStore.class, methodName,
						"Configuration will be loaded from the database specified by JNDI resource {0}", this.jndiName);

				if (schemaName != null && !schemaName.isEmpty()) {
					// Rejects whitespace anywhere in the name, for example "MY SCHEMA". This
					// happens before any connection is opened.
					if (schemaName.matches(".*\\s.*")) {
						Logger.logError(DataStore.class, methodName,
								"User defined schema name cannot contain whitespace characters: {0}", schemaName);
						throw new IllegalArgumentException(
								"User defined schema name cannot contain whitespace characters: " + schemaName);
					}
					this.schemaName = schemaName;
				}
				// The connection is used only for the table check and is closed by
				// try-with-resources afterwards, even when the check throws.
				try (Connection conn = dataSource.getConnection()) {
					checkAndInitTables(conn, skipDBInit);
				}

				// The database is reported up only after the tables have been verified or the
				// creation script has run.
				HealthChecks.setStatusUp(HealthChecks.Config.DATABASE);
			}
		} catch (Exception e) {
			// Any failure first sets the generic failure code, which is then replaced by the
			// SQL-specific code when the message contains "SQL State". The exception is rethrown,
			// so the caller stores no instance.
			HealthChecks.setStatusDown(HealthChecks.Config.DATABASE, HealthChecks.Code.CONFIG_DB_INIT_FAILED);
			
			String message = e.getMessage();
			if (message != null && message.contains("SQL State")) {
				HealthChecks.setStatusDown(HealthChecks.Config.DATABASE, HealthChecks.Code.CONFIG_DB_INIT_FAILED_WITH_SQL_ERROR);
			}

			throw e;
		}
	}

	/**
	 * Accepts null, because a failed InitialContext constructor leaves the variable null when the
	 * finally block runs.
	 */
	private static void closeContext(InitialContext context) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {
				// ignore
			}
		}
	}

	@SuppressSecurityTrace
    private void checkAndInitTables(Connection conn, boolean skipDBInit) throws Exception {
		String methodName = "checkAndInitTables";
		boolean configurationTableFound;
		boolean eventLogTableFound;
		boolean shortlinkTableFound;
		/* Save it first to restore in finally block */
		int oriLogLevel = Logger.getLogLevel();

		try {
			/* To show the process of initialization of DB */
			if (Logger.getLogLevel() < 3) {
				// Raises the log level to at least 3 so that the info messages for the creation
				// steps are written; the outer finally restores the saved level on every path.
				Logger.setLogLevel(3);
			}

			// An unknown vendor throws IllegalArgumentException here; the catch at the end logs it
			// and rethrows it.
			this.dbType = DBType.valueOfConnection(conn);
			Logger.logInfo(DataStore.class, methodName, "dbType: {0}", this.dbType);

			/* Check whether the configuration table exists */
			configurationTableFound = configurationTableExists(conn);
			/* Check whether there are EVENTLOG and SHORTLINKS tables */
			eventLogTableFound = configurationTableFound ? eventLogTableExists(conn) : false;
			// The event log and short link probes run only when the configuration table was found;
			// otherwise both count as missing and the full script runs.
			shortlinkTableFound = configurationTableFound ? shortLinkTableExists(conn) : false;
			/*
			 * If any of the tables is not found, create the missing ones.
			 */

			if (!configurationTableFound || !eventLogTableFound || !shortlinkTableFound) {
				// With skipDBInit set, missing tables become an exception, which the outer catch
				// logs and rethrows, and initialize then marks the database down.
				if (skipDBInit) {
					/* Throw exception to stop running of Client */
					throw new IllegalStateException("DB tables are not found");
				}
				String message = "The eventlog and/or shortlink tables were not found in the ICN database.";
				if (!configurationTableFound) {
					message = "There is no configuration table in the ICN database. Creating the tables...";
				}
				Logger.logInfo(DataStore.class, methodName, message);

				// The tablespace name comes from the system property first and from the
				// environment variable when the property is null or empty; it may still be null
				// after both.
				String tableSpaceName = System.getProperty("ICNTS");
				Logger.logInfo(DataStore.class, methodName, "ICNTS from system property: {0}", tableSpaceName);
				if (tableSpaceName == null || tableSpaceName.isEmpty()) {
					tableSpaceName = System.getenv("ICNTS");
					Logger.logInfo(DataStore.class, methodName, "ICNTS from system env: {0}", tableSpaceName);
				}

				String icnAdminName = EnvironmentProperties.singleton().icnAdmin();
				Logger.logInfo(DataStore.class, methodName, "ICNADMIN: {0}", icnAdminName);

				List<String> sqls = new ArrayList<String>();
				// DB2 gets the schema in upper case, for example "icnschema" becomes "ICNSCHEMA";
				// the other vendors use the name as given.
				String schemaForDBInit = schemaName;
				if (this.dbType == DBType.db2) {
					sqls = loadSql("DB2_ONE_SCRIPT.sql");
					// loadSql throws when a file cannot be found, so this fallback runs only when
					// the DB2 script exists but yields no statements.
					if (sqls.size() == 0) {
						sqls = loadSql("DB2Z_ONE_SCRIPT.sql");
					}
					/* Here make sure use upper case by db2 */
					schemaForDBInit = schemaName.toUpperCase();

				} else if (this.dbType == DBType.postgresql) {
					sqls = loadSql("POSTGRESQL_ONE_SCRIPT.sql");

				} else if (this.dbType == DBType.oracle) {
					sqls = loadSql("ORACLE_ONE_SCRIPT.sql");
				} else if (this.dbType == DBType.microsoft) {
					sqls = loadSql("MSSQL_ONE_SCRIPT.sql");
				}
				Logger.logInfo(DataStore.class, methodName, "Get {0} sql commands.", sqls.size());
				// Shared by every statement below and closed in the finally block after the loop.
				Statement stmt = conn.createStatement();
				/*
				 * The SQL Server script doesn't create the schema, so create it first
				 */
				if (this.dbType == DBType.microsoft) {
					// A failure here is only logged, and the script still runs afterwards.
					String sqlStr = "CREATE SCHEMA " + schemaForDBInit + ";";
					try {
						stmt.execute(sqlStr);
						Logger.logInfo(DataStore.class, methodName, "Pass -- {0}", sqlStr);
					} catch (Exception e) {
						Logger.logInfo(DataStore.class, methodName, "Fail -- {0}", sqlStr);
						Logger.logInfo(DataStore.class, methodName, "         Reason: {0}", e.getMessage());
					}
				}
				try {
					// Each statement runs separately. A failing statement is logged and the loop
					// continues, so one error does not stop the remaining statements.
					for (int i = 0; i < sqls.size(); i++) {
						String sqlStr = sqls.get(i);
						/*
						 * If configruaiton table is not found, all the commands must be executed.
						 */
						if (!configurationTableFound) {
							try {
								Logger.logInfo(DataStore.class, methodName, "Original sql: {0}", sqlStr);
								// Placeholders are replaced in turn: schema, connection user name,
								// tablespace and the lowercased admin id. Example: "CREATE TABLE
								// @ECMClient_SCHEMA@.X" with schema "ICN" becomes "CREATE TABLE
								// ICN.X". If the tablespace is null and its placeholder is
								// present, replace throws NullPointerException, which the catch
								// below logs as a failed statement.
								if (sqlStr.indexOf("@ECMClient_SCHEMA@") > -1) {
									sqlStr = sqlStr.replace("@ECMClient_SCHEMA@", schemaForDBInit);
								}
								if (sqlStr.indexOf("@ECMClient_DBUSER@") > -1) {
									/* Use the user name of the current connection */
									sqlStr = sqlStr.replace("@ECMClient_DBUSER@", conn.getMetaData().getUserName());
								}

								if (sqlStr.indexOf("@ECMClient_TBLSPACE@") > -1) {
									sqlStr = sqlStr.replace("@ECMClient_TBLSPACE@", tableSpaceName);
								}
								if (sqlStr.indexOf("@ECMClient_ADMINID@") > -1) {
									sqlStr = sqlStr.replace("@ECMClient_ADMINID@", icnAdminName.toLowerCase());
								}

								stmt.execute(sqlStr);
								Logger.logInfo(DataStore.class, methodName, "Pass -- {0}", sqlStr);
							} catch (Exception e) {
								Logger.logInfo(DataStore.class, methodName, "Fail -- {0}", sqlStr);
								Logger.logInfo(DataStore.class, methodName, "         Reason: {0}", e.getMessage());

								/*
								 * If "CREATE SCHEMA IF NOT EXISTS" fails on PostgreSQL, retry it
								 * without authorization
								 */
								if (this.dbType == DBType.postgresql && sqlStr.contains("CREATE SCHEMA IF NOT EXISTS")) {
									Logger.logInfo(DataStore.class, methodName,
											"PostgreSQL create schema failed, try it again without authorization.");
									sqlStr = "CREATE SCHEMA IF NOT EXISTS " + schemaForDBInit + ";";
									try {
										Logger.logInfo(DataStore.class, methodName,
												"PostgreSQL create schema sql: {0}", sqlStr);
										stmt.execute(sqlStr);
										Logger.logInfo(DataStore.class, methodName, "Pass -- {0}", sqlStr);
									} catch (Exception e1) {
										Logger.logInfo(DataStore.class, methodName, "Fail -- {0}", sqlStr);
										Logger.logInfo(DataStore.class, methodName, "         Reason: {0}",
												e1.getMessage());
									}
								}
								if (this.dbType == DBType.oracle && !sqlStr.contains("CREATE TABLESPACE")
										&& sqlStr.contains("CREATE TEMPORARY TABLESPACE")) {
									/*
									 * Do nothing here
									 */
								}
							}

							// In full mode every statement has been handled by this point, so the
							// event log and short link filter below applies only when the
							// configuration table exists.
							continue;
						}

						/*
						 * Only run the SQL commands for EVENTLOG and SHORTLINKS
						 */
						boolean addEventLogItem = !eventLogTableFound && ((sqlStr.indexOf("EVENTLOG") >= 0)
								|| (sqlStr.indexOf("eventlog") >= 0) || (sqlStr.indexOf(" @ECMClient_TBLSPACE@EG ") >= 0));
						// A statement is chosen when its table is missing and the text names the
						// table in upper or lower case or contains the matching tablespace marker.
						// Example: with only the short link table missing, a CREATE TABLE for
						// SHORTLINKS runs, EVENTLOG statements are skipped, and configuration
						// statements never run.
						boolean addShortLinksItem = !shortlinkTableFound && ((sqlStr.indexOf("SHORTLINKS") >= 0)
								|| (sqlStr.indexOf("shortlinks") >= 0) || (sqlStr.indexOf(" @ECMClient_TBLSPACE@ST ") >= 0));

						if (addEventLogItem || addShortLinksItem) {
							try {
								Logger.logInfo(DataStore.class, methodName, "Original sql: {0}", sqlStr);
								// Unlike the full path, this path does not replace the admin id
								// placeholder.
								if (sqlStr.indexOf("@ECMClient_SCHEMA@") > -1) {
									sqlStr = sqlStr.replace("@ECMClient_SCHEMA@", schemaForDBInit);
								}
								if (sqlStr.indexOf("@ECMClient_DBUSER@") > -1) {
									sqlStr = sqlStr.replace("@ECMClient_DBUSER@", conn.getMetaData().getUserName());
								}
								if (sqlStr.indexOf("@ECMClient_TBLSPACE@") > -1) {
									sqlStr = sqlStr.replace("@ECMClient_TBLSPACE@", tableSpaceName);
								}

								stmt.execute(sqlStr);
								Logger.logInfo(DataStore.class, methodName, "Pass -- {0}", sqlStr);
							} catch (Exception e) {
								Logger.logInfo(DataStore.class, methodName, "Fail -- {0}", sqlStr);
								Logger.logInfo(DataStore.class, methodName, "         Reason: {0}", e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					// Errors that escape the per-statement catches are logged and not rethrown, so
					// initialize goes on and reports the database up.
					Logger.logError(DataStore.class, methodName, e);
				} finally {
					stmt.close();
					Logger.logInfo(DataStore.class, methodName, "Tables creation finished.");
				}
			}
		} catch (Exception e) {
			// Logged here and rethrown to initialize, which updates the health status.
			Logger.logError(DataStore.class, methodName, e);
			throw e;
		} finally {
			/* Restore the original log level */
			Logger.setLogLevel(oriLogLevel);
		}
	}

	/**
	 * Returns true only when a row with the id application.navigator can be read, so a table that
	 * exists but is empty counts as missing and the full script runs. Any SQLException yields
	 * false.
	 */
	private boolean configurationTableExists(Connection conn) {
		String methodName = "configurationTableExists";
		boolean tableExists = false;
		try (Statement stmt = conn.createStatement();) {
			String detectSqlStr = "SELECT ID FROM " + schemaName + ".CONFIGURATION WHERE ID='application.navigator'";
			if (dbType == DBType.postgresql) {
				detectSqlStr = "select id from " + schemaName + ".configuration where id='application.navigator'";
			}
			Logger.logInfo(DataStore.class, methodName, "Detect configuration table by: {0}", detectSqlStr);
			// The result set is closed together with its statement by try-with-resources.
			ResultSet configIdSet = stmt.executeQuery(detectSqlStr);
			if (configIdSet.next()) {
				Logger.logInfo(DataStore.class, methodName, "Find with select data from {0}.configuration table.",
						schemaName);
				tableExists = true;
			}
		} catch (SQLException e) {
			Logger.logError(DataStore.class, methodName, "Error querying the configuration table: {0}", e);
		}

		return tableExists;
	}

	/**
	 * MAX always returns one row, so this is true whenever the query succeeds, even on an empty
	 * table; a missing table surfaces as a SQLException and yields false.
	 */
	private boolean eventLogTableExists(Connection conn) {
		String methodName = "eventLogTableExists";
		boolean tableExists = false;
		try (Statement stmt = conn.createStatement();) {
			String detectSqlStr = "SELECT MAX(ID) FROM " + schemaName + ".EVENTLOG ";
			if (dbType == DBType.postgresql) {
				detectSqlStr = "select max(id) from " + schemaName + ".eventlog";
			}
			Logger.logInfo(DataStore.class, methodName, "Querying eventlog table using: {0}", detectSqlStr);
			ResultSet max = stmt.executeQuery(detectSqlStr);
			if (max != null && max.next()) {
				Logger.logInfo(DataStore.class, methodName, "Successfully queried the eventlog table.");
				tableExists = true;
			}
		} catch (SQLException e) {
			Logger.logError(DataStore.class, methodName, "Error querying the eventlog table: {0}", e);
		}

		return tableExists;
	}

	/**
	 * COUNT always returns one row, so success of the query alone marks the table as present.
	 */
	private boolean shortLinkTableExists(Connection conn) {
		String methodName = "shortLinkTableExists";
		boolean tableExists = false;
		try (Statement stmt = conn.createStatement();) {
			String detectSqlStr = "SELECT COUNT(ITEMID) FROM " + schemaName + ".SHORTLINKS";
			if (dbType == DBType.postgresql) {
				detectSqlStr = "select count(itemid) from " + schemaName + ".shortlinks";
			}

			Logger.logInfo(DataStore.class, methodName, "Querying shortlink table using: {0}", detectSqlStr);
			ResultSet max = stmt.executeQuery(detectSqlStr);
			if (max != null && max.next()) {
				Logger.logInfo(DataStore.class, methodName, "Successfully queried the shortlink table, records: {0}",
						max.getLong(1));
				tableExists = true;
			}
		} catch (SQLException e) {
			Logger.logError(DataStore.class, methodName, "Error querying the shortlink table: {0}", e);
		}
		return tableExists;
	}

	/**
	 * Reads the whole resource, splits it into statements, strips comments and line breaks, and
	 * returns the statements in file order. A missing resource throws, and an empty file gives an
	 * empty list.
	 */
	private List<String> loadSql(String sqlFile) throws Exception {
		List<String> sqlList = new ArrayList<String>();
		try (InputStream sqlFileIn = getFileStream(sqlFile)) {
			if (sqlFileIn == null)
				throw new Exception("Unable to load DB script file: " + sqlFile);

			StringBuffer sqlSb = new StringBuffer();
			byte[] buff = new byte[1024];
			int byteRead = 0;
			while ((byteRead = sqlFileIn.read(buff)) != -1) {
				sqlSb.append(new String(buff, 0, byteRead));
			}

			// Windows ms: \r\n unix:\n
			String[] sqlArr = sqlSb.toString().split("(;\\s*\\r\\n)|(;\\s*\\n)");
			for (int i = 0; i < sqlArr.length; i++) {
				// The "--" pattern does not match line breaks, so it removes each comment to the
				// end of its own line only; an entry that held only comments becomes empty and is
				// dropped.
				String sql = sqlArr[i].replaceAll("--.*", "").trim();
				if (!sql.equals("")) {
					if (sql.indexOf("\r\n") > -1) {
						sql = sql.replace("\r\n", " ");
					}
					if (sql.indexOf("\n") > -1) {
						sql = sql.replace("\n", " ");
					}
					sql = sql.replace("\t", "");

					/* In order to combine IF expression */
					if (sql.toLowerCase().trim().equals("end")) {
						// Joins a lone "end" to the statement before it. Example: "IF x THEN y"
						// followed by "END" becomes "IF x THEN y; END;". An "end" with no earlier
						// statement would make get(-1) throw IndexOutOfBoundsException.
						String lastSql = sqlList.get(sqlList.size() - 1);
						sql = lastSql + "; " + sql + ";";
						sqlList.remove(sqlList.size() - 1);
					}

					// Strips a single leading slash, for example "/BEGIN ..." becomes "BEGIN ...".
					if (sql.startsWith("/")) {
						sql = sql.substring(1, sql.length());
					}

					sqlList.add(sql);
				}
			}
		}
		return sqlList;
	}

	/**
	 * Gets DB script file specified in the parameter.
	 * 
	 * @param filePath
	 *            the path and name of the file
	 */
	private InputStream getFileStream(String filePath) {
		String methodName = "getFileStream";
		Logger.logInfo(DataStore.class, methodName, "Get resource of DB script file \"{0}\"", filePath);
		InputStream is = null;
		// Tries three places in turn: the classpath root relative to this class, the system class
		// loader and the thread's context class loader. An IOException from openStream is ignored
		// and the next loader is tried; null is returned when all three fail.
		URL resource = DataStore.class.getResource("/" + filePath);
		if (resource != null) {
			try {
				is = resource.openStream();
			} catch (IOException e) {
			}
		}

		if (is == null) {
			Logger.logInfo(DataStore.class, methodName, "Configuration file \"{0}\" not found with class.getResource path: {1}",
					filePath, DataStore.class.getResource("/").getPath());
			is = ClassLoader.getSystemClassLoader().getResourceAsStream(filePath);
		}
		if (is == null) {
			Logger.logInfo(DataStore.class, methodName, "Configuration file \"{0}\" not found on system classloader. Using currentThread context class loader.", filePath);
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream(filePath);
		}
		if (is == null) {
			Logger.logInfo(DataStore.class, methodName, "Configuration file \"{0}\" not found on currentThread context class loader", filePath);
		} else {
			Logger.logInfo(DataStore.class, methodName, "Configuration file \"{0}\" is FOUND!", filePath);
		}

		return is;
	}

	private void deleteTenantData() {
		String methodName = "deleteTenantData";
		Logger.logEntry(this, methodName);

		// Only DB2 and PostgreSQL are torn down. Other vendors, and a null type from a store that
		// never ran its table check, are skipped.
		if (this.dbType != DBType.db2 && this.dbType != DBType.postgresql) {
			Logger.logInfo(this, methodName, "Skipping database type: {0}", this.dbType);
			return;
		}
		// Prevents dropping a schema whose name is just the tenant id.
		if (this.schemaNameDerivedWithoutPrefix) {
			Logger.logWarning(this, methodName, "Skipping if derived schema name without prefix: {0}", this.schemaName);
			return;
		}

		Connection conn = null;
		Statement stmt = null;
		try {
			// Indexes are dropped first, then tables, then the schema, because DB2 drops a schema
			// with RESTRICT, which succeeds only when nothing is left in it.
			Hashtable<String, String> schemaObjectsCmds = getSchemaObjectsCmds();
			Hashtable<String, List<String>> schemaObjects;
			conn = this.dataSource.getConnection();
			stmt = conn.createStatement();
			// The PostgreSQL map has no INDEXES key, so the index step is skipped there and
			// CASCADE on tables and schema removes dependents.
			schemaObjects = getSchemaObjects(schemaObjectsCmds, stmt);
			List<String> indexes = schemaObjects.get("INDEXES");
			if (indexes != null && indexes.size() > 0) {
				dropDatabaseIndexes(stmt, indexes);
			}
			List<String> tables = schemaObjects.get("TABLES");
			if (tables != null && tables.size() > 0) {
				dropDatabaseTables(stmt, tables);
			}
			dropDatabaseSchema(stmt);
		} catch (Throwable t) {
			// Any failure is logged and not propagated; the tenant has already been removed from
			// the map at this point.
			Logger.logError(this, methodName, t, "Error deleting the tenant data");
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					// ignore
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					// ignore
				}
			}
		}
		Logger.logExit(this, methodName);
	}

	private Hashtable<String, String> getSchemaObjectsCmds() {
		// Both maps are built on every call and one is returned. The catalog queries compare the
		// creator or schema name case-insensitively, so a lowercase schema name still matches
		// DB2's stored upper-case creator.
		Hashtable<String, String> db2SchemaObjectsCmds = new Hashtable<String, String>() {
			{
				put("TABLES", "SELECT NAME FROM SYSIBM.SYSTABLES WHERE UPPER(CREATOR) = UPPER('" + DataStore.this.schemaName
						+ "') and type = 'T'");
				put("INDEXES",
						"SELECT NAME FROM SYSIBM.SYSINDEXES WHERE UPPER(CREATOR) = UPPER('" + DataStore.this.schemaName + "')");
			}
		};
		Hashtable<String, String> pgSchemaObjectsCmds = new Hashtable<String, String>() {
			{
				put("TABLES",
						"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_SCHEMA) = UPPER('"
								+ DataStore.this.schemaName + "')");
			}
		};

		Hashtable<String, String> schemaObjectsCmds = db2SchemaObjectsCmds;
		// dbType is non-null here because deleteTenantData has already limited callers to DB2 and
		// PostgreSQL.
		if (this.dbType.equals(DBType.postgresql)) {
			schemaObjectsCmds = pgSchemaObjectsCmds;
		}
		return schemaObjectsCmds;
	}

	private Hashtable<String, List<String>> getSchemaObjects(
			Hashtable<String, String> schemaObjectsCmds,
			Statement stmt) throws SQLException {
		String methodName = "getSchemaObjects";
		Logger.logEntry(this, methodName);

		Hashtable<String, List<String>> schemaObjects = new Hashtable<String, List<String>>();
		// Hashtable keys come in no fixed order; the empty list is stored before querying, so a
		// query whose error is ignored still leaves an empty entry.
		Enumeration<String> enumKeys = schemaObjectsCmds.keys();
		ResultSet rs;
		while (enumKeys.hasMoreElements()) {
			String key = enumKeys.nextElement();
			List<String> items = new ArrayList<String>();
			schemaObjects.put(key, items);
			// Null when executeSQLQuery ignored a known error; any other SQLException aborts the
			// whole teardown.
			rs = executeSQLQuery(stmt, schemaObjectsCmds.get(key));
			if (rs != null) {
				while (rs.next()) {
					items.add(rs.getString(1));
				}
			}
			Logger.logInfo(this, methodName, "Retrieved {0} items of type: {1}", items.size(), key);
		}
		Logger.logExit(this, methodName);
		return schemaObjects;
	}

	private ResultSet executeSQLQuery(Statement stmt, String sqlQuery) throws SQLException {
		String methodName = "executeSQLQuery";
		ResultSet result = null;
		try {
			Logger.logInfo(this, methodName, "Executing SQL query: {0}", sqlQuery);
			result = stmt.executeQuery(sqlQuery);
		} catch (SQLException ex) {
			boolean rethrow = true;
			// DB2 error code -204 and PostgreSQL SQL state 42P01 are logged and return a null
			// result; every other SQLException is rethrown.
			if (this.dbType.equals(DBType.db2) && -204 == ex.getErrorCode()) {
				Logger.logInfo(this, methodName, "Ignoring the 204 error exception message: {0}", ex.getMessage());
				rethrow = false;
			}
			if (this.dbType.equals(DBType.postgresql) && "42P01".equalsIgnoreCase(ex.getSQLState())) {
				Logger.logInfo(this, methodName, "Ignoring the 42P01 SQL state for POSTGRES error exception message: {0}", ex.getMessage());
				rethrow = false;
			}
			if (rethrow) {
				throw ex;
			}
		}
		return result;
	}

	/**
	 * Never throws a SQLException, so one failed drop does not stop the loops over the remaining
	 * objects. The same two codes are logged at info level, and anything else as a warning.
	 */
	private void executeSQLCommand(Statement stmt, String sqlCommand) {
		String methodName = "executeSQLCommand";
		try {
			Logger.logInfo(this, methodName, "Executing SQL command: {0}", sqlCommand);
			stmt.execute(sqlCommand);
		} catch (SQLException ex) {
			boolean logError = true;
			if (this.dbType.equals(DBType.db2) && -204 == ex.getErrorCode()) {
				Logger.logInfo(this, methodName, "Ignoring the 204 error exception message: {0}", ex.getMessage());
				logError = false;
			}
			if (this.dbType.equals(DBType.postgresql) && "42P01".equalsIgnoreCase(ex.getSQLState())) {
				// handle 42P01 error code exception (like table not found exceptions)
				// Ignore specific POSTGRES exception and log an exception message in the log
				Logger.logInfo(this, methodName, "Ignoring the 42P01 SQL state for POSTGRES error exception message: {0}",
						ex.getMessage());
				logError = false;
			}
			if (logError) {
				Logger.logWarning(this, methodName, "Unable to execute the command: {0}",
						ex.getMessage());
			}
		}
	}

	private void dropDatabaseIndexes(
			Statement stmt,
			List<String> dbObjects) {
		String methodName = "dropDatabaseIndexes";
		Logger.logEntry(this, methodName);
		// Catalog names are appended without quoting; for example, schema "T_abc" and index "IDX1"
		// give "DROP INDEX T_abc.IDX1".
		String dropCommand = "DROP INDEX " + DataStore.this.schemaName + ".";
		int droppedObjects = 0;
		for (String objectId : dbObjects) {
			executeSQLCommand(stmt, dropCommand + objectId);
			// Counts attempted drops, including failed ones.
			droppedObjects++;
		}
		Logger.logExit(this, methodName, "Dropped {0} indexes", droppedObjects);
	}

	private void dropDatabaseTables(
			Statement stmt,
			List<String> dbObjects) {
		String methodName = "dropDatabaseTables";
		Logger.logEntry(this, methodName);
		String dropCommand = "DROP TABLE " + DataStore.this.schemaName + ".";
		int droppedObjects = 0;
		for (String objectId : dbObjects) {
			String sqlCommand = dropCommand + objectId;
			if (this.dbType.equals(DBType.postgresql)) {
				// On PostgreSQL, CASCADE also removes objects that depend on the table, such as
				// foreign keys in other tables, so the drop order does not matter.
				sqlCommand = sqlCommand + " CASCADE";
			}
			executeSQLCommand(stmt, sqlCommand);
			droppedObjects++;
		}
		Logger.logExit(this, methodName, "Dropped {0} tables", droppedObjects);
	}

	private void dropDatabaseSchema(Statement stmt) {
		String methodName = "dropDatabaseSchema";
		Logger.logEntry(this, methodName);

		if (this.dbType.equals(DBType.db2)) {
			// RESTRICT fails if anything remains in the schema, and executeSQLCommand only logs
			// that failure; PostgreSQL uses CASCADE and removes whatever is left.
			executeSQLCommand(stmt, "DROP SCHEMA " + this.schemaName + " RESTRICT");
		} else if (this.dbType.equals(DBType.postgresql)) {
			executeSQLCommand(stmt, "DROP SCHEMA " + this.schemaName + " CASCADE");
		}

		Logger.logExit(this, methodName);
	}
}
