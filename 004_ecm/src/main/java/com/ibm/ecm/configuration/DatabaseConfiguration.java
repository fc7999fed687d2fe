/*
 * Stores configuration rows in a database table, keyed by a key column and optionally a name
 * column, and adds a locked read-modify-write of one row on top of the Commons Configuration base
 * class. performSyncedUpdate reads the connection URL and picks a SQL Server, DB2 or Oracle path.
 * Each path locks the row on a non-autocommit connection, parses its value into Properties and
 * runs the handler. During the handler it publishes the connection in a thread-local, so property
 * reads, adds and clears from that thread join the transaction; it then writes the new value and
 * commits. _processCleanup rolls back loaded but uncommitted work, restores the connection and
 * closes it, and _performRetry falls back to the base load/update/save when the row was not loaded
 * or the write was not committed.
 */
package com.ibm.ecm.configuration;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.HealthChecks;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertyConverter;
import org.apache.commons.configuration.event.ConfigurationErrorEvent;
import org.apache.commons.configuration.event.ConfigurationErrorListener;

/**
 * Database backed configuration class that supports synchronized updates of
 * configuration rows.
 * 
 * @see ConfigurationObject
 */
@SuppressWarnings("unused")
public class DatabaseConfiguration extends org.apache.commons.configuration.DatabaseConfiguration
{
	/**
	 * These copies of the constructor arguments are concatenated into every SQL string built here.
	 * When nameColumn is null, rows are matched by key alone and name is never bound as a
	 * parameter.
	 */
	private String table;
	private String nameColumn;
	private String keyColumn;
	private String valueColumn;
	private String name;
	
	private final boolean doCommits;
	private static final boolean USE_DB2_UPDATE = false;
	private static final boolean USE_ORACLE_UPDATE = false;
	
	/**
	 * Holds the transaction connection of a synced update running on this thread. _handlerUpdate
	 * sets it around handler.update, and both _handlerUpdate and _processCleanup clear it. While
	 * it is set, addPropertyDirect, clearPropertyDirect and getProperty reuse it instead of
	 * opening their own connection.
	 */
	private ThreadLocal<Connection> xConnection = new ThreadLocal<>();

	/**
	 * 
	 * @param datasource
	 *            The DataSource object to use to retrieve database connections
	 * @param table
	 *            The configuration table
	 * @param nameColumn
	 *            column of Name field
	 * @param keyColumn
	 *            column of Key field
	 * @param valueColumn
	 *            column of Value field
	 * @param name
	 *            the configuration name
	 */
	public DatabaseConfiguration(DataSource datasource, String table,
			String nameColumn, String keyColumn, String valueColumn,
			String name)
	{
		// Delegates with commits set to false.
		this(datasource, table, nameColumn, keyColumn, valueColumn, name, false);
	}
	
	/**
     * 
     * @param datasource
     *            The DataSource object to use to retrieve database connections
     * @param table
     *            The configuration table
     * @param nameColumn
     *            column of Name field
     * @param keyColumn
     *            column of Key field
     * @param valueColumn
     *            column of Value field
     * @param name
     *            the configuration name
     * @param commits
     * 			true if we are committing
     */
    public DatabaseConfiguration(DataSource datasource, String table,
            String nameColumn, String keyColumn, String valueColumn,
            String name, boolean commits)
    {
        // The same arguments go to the base class, which keeps its own copies for the inherited
        // load and save operations.
        super (datasource, table, nameColumn, keyColumn, valueColumn, name, commits);
        
        this.table = table;
        this.nameColumn = nameColumn;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.name = name;
        this.doCommits = commits;
    }    
    
    /**
     * Returns the identifier unchanged, and passes null through. Any whitespace is logged and
     * rejected with IllegalArgumentException, so a table named "cfg table" fails before any SQL is
     * built. _getProperty passes every identifier through this check before concatenating it into
     * its query.
     */
    private String validateTableOrColumnName(String name) {
        if (name != null)
        {
            if ( ! name.matches(".*\\s.*") )
            {
                return name;
            }
            else
            {
                AdminLogger.logError (DatabaseConfiguration.class, "validateTableOrColumnName",
                        "Table/Column name cannot contain whitespace characters: " + name);
                throw new IllegalArgumentException ("Table/column name cannot contain whitespace characters: " + name);
            }
        }
        else
        {
            return name;
        }
    }

	/**
	 * 
	 * @param datasource
	 *            The DataSource object to use to retrieve database connections
	 * @param table
	 *            The configuration table
	 * @param keyColumn
	 *            column of Key field
	 * @param valueColumn
	 *            column of Value field
	 */
	public DatabaseConfiguration(DataSource datasource, String table,
			String keyColumn, String valueColumn)
	{
		// Key-only form: nameColumn and name are null, so every query leaves out the name
		// condition.
		this(datasource, table, null, keyColumn, valueColumn, null);
	}
	
	public DatabaseConfiguration(DataSource datasource, String table,
			String keyColumn, String valueColumn, boolean commits)
	{		
		this(datasource, table, null, keyColumn, valueColumn, null, commits);
	}

	/**
	 * Parameters are bound in the order they appear in the SQL: value, then key, then name when
	 * nameColumn is set. The value is String.valueOf(obj), so a null obj is stored as the text
	 * "null". SQL errors are reported as set-property error events and are not thrown.
	 */
	private void _updatePropertyDirect(Connection conn, String cfgKey, Object obj)
	{
		StringBuffer query = new StringBuffer("UPDATE " + table);
		query.append(" SET " + valueColumn + "=?");
		query.append(" WHERE " + keyColumn + "=?");
		if (nameColumn != null)
			query.append(" AND " + nameColumn + "=?");

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(query.toString());
			int index = 1;
			pstmt.setString(index++, String.valueOf(obj));
			pstmt.setString(index++, cfgKey);
			if (nameColumn != null)
				pstmt.setString(index++, name);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			fireError(EVENT_SET_PROPERTY, cfgKey, null, e);
		}
	}

	/**
	 * A failed delete is reported as a clear-property error event rather than thrown, so the
	 * caller keeps going on the same connection.
	 */
	private void _clearPropertyDirect(Connection conn, String cfgKey)
	{
		try {
			_deleteRow(conn, cfgKey);
		} catch (SQLException e) {
			fireError(EVENT_CLEAR_PROPERTY, cfgKey, null, e);
		}
	}

	/**
	 * Insert failures become add-property error events that carry the value as event data.
	 */
	@SuppressSecurityTrace
	private void _addPropertyDirect(Connection conn, String cfgKey, Object obj)
	{
		try {
			_insertRow(conn, cfgKey, obj);
		} catch (SQLException e) {
			fireError(EVENT_ADD_PROPERTY, cfgKey, obj, e);
		}
	}

	/**
	 * Replaces the row by a delete and an insert on conn. Unlike _clearPropertyDirect and
	 * _addPropertyDirect, an SQL error is thrown, so the caller does not commit.
	 */
	@SuppressSecurityTrace
	private void _replacePropertyDirect(Connection conn, String cfgKey, Object obj) throws SQLException
	{
		// The delete comes first so the insert does not leave a second row for the same key.
		// Neither step commits; the caller commits or rolls back conn.
		_deleteRow(conn, cfgKey);
		_insertRow(conn, cfgKey, obj);
	}

	/**
	 * Deletes every row matching the key, and also the name when nameColumn is set. The statement
	 * is closed in finally, but the connection is left open because it may belong to a synced
	 * update.
	 */
	private void _deleteRow(Connection conn, String cfgKey) throws SQLException
	{
		StringBuffer query = new StringBuffer("DELETE FROM " + table + " WHERE " + keyColumn + "=?");
		if (nameColumn != null)
			query.append(" AND " + nameColumn + "=?");

		PreparedStatement pstmt = conn.prepareStatement(query.toString());
		try {
			pstmt.setString(1, cfgKey);
			if (nameColumn != null)
				pstmt.setString(2, name);
			pstmt.executeUpdate();
		} finally {
			close(null, pstmt);
		}
	}

	/**
	 * The column list and placeholder count follow nameColumn. With a name column, three
	 * parameters are bound (name, key, value); without it, two (key, value).
	 */
	@SuppressSecurityTrace
	private void _insertRow(Connection conn, String cfgKey, Object obj) throws SQLException
	{
		StringBuffer query = new StringBuffer("INSERT INTO " + table);
		if (nameColumn != null)
			query.append(" (" + nameColumn + ", " + keyColumn + ", " + valueColumn + ") VALUES (?, ?, ?)");
		else
			query.append(" (" + keyColumn + ", " + valueColumn + ") VALUES (?, ?)");

		PreparedStatement pstmt = conn.prepareStatement(query.toString());
		try {
			int index = 1;
			if (nameColumn != null)
				pstmt.setString(index++, name);
			pstmt.setString(index++, cfgKey);
			pstmt.setString(index++, String.valueOf(obj));
			pstmt.executeUpdate();
		} finally {
			close(null, pstmt);
		}
	}

	/**
	 * If this thread is inside a synced update, the insert goes into that locked transaction and
	 * is committed or rolled back with it. Otherwise the base class performs the add on its own
	 * connection.
	 */
	@Override
	protected void addPropertyDirect(String cfgKey, Object obj)
	{
		String methodName = "addPropertyDirect";
		Connection conn = xConnection.get();
		if (conn != null) {
			AdminLogger.logDebug (this, methodName, "In-transaction for key: " + cfgKey);
			_addPropertyDirect (conn, cfgKey, obj);
		} else {
			AdminLogger.logDebug (this, methodName, "Out of transaction for key: " + cfgKey);
			super.addPropertyDirect(cfgKey, obj);
		}
	}
	
	/**
	 * Works like addPropertyDirect: inside a synced update the delete joins the locked
	 * transaction; outside one, the base class handles the clear.
	 */
	@Override
	protected void clearPropertyDirect(String cfgKey)
	{
		String methodName = "clearPropertyDirect";
		Connection conn = xConnection.get();
		if (conn != null) {
			AdminLogger.logDebug (this, methodName, "In-transaction for key: " + cfgKey);
			_clearPropertyDirect (conn, cfgKey);
		} else {
			AdminLogger.logDebug (this, methodName, "Out of transaction for key: " + cfgKey);
			super.clearPropertyDirect(cfgKey);
		}
	}
	
	/**
	 * Publishes conn only while the handler runs, and returns the handler's verdict, which decides
	 * whether anything is written. If the handler throws, the remove below is skipped; the
	 * caller's finally clears the thread-local through _processCleanup.
	 */
	private boolean _handlerUpdate (Connection conn, ConfigurationObject configuration, SyncedUpdateHandlerInterface handler)
			throws Exception {
		
		String methodName = "_handlerUpdate";
		AdminLogger.logDebug (this, methodName, "Calling handler.update");
		xConnection.set(conn);
		boolean updated = handler.update(configuration);
		AdminLogger.logDebug (this, methodName, "Clearing xConnection.");
		xConnection.remove();
		return updated;
	}
	
	/**
	 * Perform an synced update to the database.
	 */
	@SuppressSecurityTrace
	public void _performSyncedUpdateMSSQL (ConfigurationObject configuration, SyncedUpdateHandlerInterface handler)
	{
		// SQL Server path: locks the row with a table hint and rewrites it in place through the
		// updatable result set. The loaded, updated and committed flags record how far the method
		// got, and _performRetry reads them after cleanup.
		final String methodName = "_performSycedUpdateMSSQL";
		AdminLogger.logEntry(this, methodName);
		
		Object result = null;
		String key = configuration.getKey();
		boolean loaded = false;
		boolean updated = false;
		boolean committed = false;
		PreparedStatement pstmt = null;
		Integer isolationLevel = null;
		Connection conn = null;
		
		try {
			conn = getDatasource().getConnection();
			// The original isolation level is saved so _processCleanup can restore it before
			// closing the connection.
			isolationLevel = conn.getTransactionIsolation();
			
			StringBuffer query = new StringBuffer("SELECT ").append(valueColumn)
					.append(" FROM ").append(table);
			
			// Lock the selected row until the update is committed
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			// WITH(XLOCK) takes an exclusive lock on the rows read, held until commit, so a second
			// synced update of the same key waits here. Example SQL: SELECT value FROM cfg
			// WITH(XLOCK) WHERE key=? AND name=?
			query.append(" WITH(XLOCK)").append(" WHERE ").append(keyColumn).append("=?");
			
			if (nameColumn != null)
				query.append(" AND " + nameColumn + "=?");
			AdminLogger.logDebug (this, methodName, "Setting transaction isolation to TRANSACTION_READ_COMMITTED and sql: " + query.toString());

			// Autocommit is switched off so the lock lasts across the handler call and the write.
			conn.setAutoCommit(false);
			// CONCUR_UPDATABLE lets the locked row be changed through rs.updateString and
			// rs.updateRow without a separate UPDATE statement.
			pstmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet rs = _processQuery (pstmt, key, query.toString());
			// breakOnMatch is true, so the cursor stays on the first matching row, which is the
			// row that updateRow changes.
			result = _processResultSet (rs, key, true, DataStore.DBType.valueOfConnection(conn));
			AdminLogger.logDebug (this, methodName, "Results loaded.");

			// result is null when no row matched or the value came back empty. loaded then stays
			// false, and _performRetry falls back to configuration.load().
			if (result != null) {
				Properties properties = getSyncedProperties(key, result, null);
				configuration.setProperties(properties);
				loaded = true;
				updated = _handlerUpdate (conn, configuration, handler);

				if (updated) {
					// The value is serialized from the properties as the handler left them.
					String value = configuration.propertiesToString(configuration.properties);
					// The before (true) and after (false) set-property events frame the write.
					// Detail events are switched off during the write and switched back on in
					// finally, even if the write throws.
					fireEvent(EVENT_SET_PROPERTY, key, value, true);

					setDetailEvents(false);
					try {
						AdminLogger.logDebug (this, methodName, "Updating row value " + valueColumn + " for row 1.");
						rs.updateString(valueColumn, value);
						rs.updateRow();

						// The commit releases the lock. committed=true tells cleanup not to roll
						// back and tells retry not to save again.
						conn.commit();
						committed = true;
					} finally {
						setDetailEvents(true);
					}

					fireEvent(EVENT_SET_PROPERTY, key, value, false);
				}
			}

		} catch (Exception e) {
			// Any exception, including one from the handler, is fired as a read-property error and
			// logged. The flags keep whatever values they had reached, and those values drive the
			// retry.
			_processException(key, e);

		} finally {
			// Always clears the thread-local, rolls back if needed, resets the connection and
			// closes it.
			_processCleanup(conn, pstmt, key, loaded, committed, isolationLevel);
		}
		
		// The retry runs only after cleanup, so the row lock has been released before the fallback
		// load or save.
		_performRetry (configuration, handler, loaded, updated, committed);		
		AdminLogger.logExit (this, methodName);
	}
	
	/**
	 * Perform an synced update to the database.
	 */
	@SuppressSecurityTrace
	public void _performSyncedUpdateDB2 (ConfigurationObject configuration, SyncedUpdateHandlerInterface handler)
	{
		// DB2 path: works like the SQL Server path, but locks through the query clause and writes
		// through a delete and insert on the locked connection instead of updateRow.
		final String methodName = "_performSycedUpdateDB2";
		AdminLogger.logEntry(this, methodName);
		
		Object result = null;
		String key = configuration.getKey();
		boolean loaded = false;
		boolean updated = false;
		boolean committed = false;
		PreparedStatement pstmt = null;
		Integer isolationLevel = null;
		Connection conn = null;

		try {
			conn = getDatasource().getConnection();
			isolationLevel = conn.getTransactionIsolation();
			
			StringBuffer query = new StringBuffer("SELECT ").append(valueColumn)
					.append(" FROM ").append(table);

			// Lock the selected row until the update is committed
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			query.append(" WHERE ").append(keyColumn).append("=?");
			
			if (nameColumn != null)
				query.append(" AND " + nameColumn + "=?");
			
			// FOR UPDATE WITH RR asks DB2 for update locks under repeatable read. Example SQL:
			// SELECT value FROM cfg WHERE key=? AND name=? FOR UPDATE WITH RR
			query.append(" FOR UPDATE WITH RR");

			AdminLogger.logDebug (this, methodName, "Setting transaction isolation to TRANSACTION_SERIALIZABLE and sql: " + query.toString());

			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			ResultSet rs = _processQuery (pstmt, key, query.toString());
			result = _processResultSet (rs, key, true, DataStore.DBType.valueOfConnection(conn));
			AdminLogger.logDebug (this, methodName, "Results loaded.");

			if (result != null) {
				Properties properties = getSyncedProperties(key, result, null);
				configuration.setProperties(properties);
				loaded = true;
				updated = _handlerUpdate (conn, configuration, handler);

				if (updated) {
					String value = configuration.propertiesToString(configuration.properties);
					fireEvent(EVENT_SET_PROPERTY, key, value, true);
					
					setDetailEvents(false);
					try {
						AdminLogger.logDebug (this, methodName, "Updating row value " + valueColumn + " for row 1.");
						
						// The row is replaced by a delete and an insert on the locked connection, so
						// both run in one transaction and commit together; an SQL error skips the commit.
						_replacePropertyDirect (conn, key, value);
						
						conn.commit();
						committed = true;
					} finally {
						setDetailEvents(true);
					}
					fireEvent(EVENT_SET_PROPERTY, key, value, false);
				}
			}

		} catch (Exception e) {
			_processException(key, e);

		} finally {
			_processCleanup(conn, pstmt, key, loaded, committed, isolationLevel);
		}
		
		_performRetry (configuration, handler, loaded, updated, committed);		
		AdminLogger.logExit (this, methodName);
	}
	
	/**
	 * Perform an synced update to the database.
	 */
	@SuppressSecurityTrace
	public void _performSyncedUpdateOracle (ConfigurationObject configuration, SyncedUpdateHandlerInterface handler)
	{
		// Oracle path: locks the row with SELECT ... FOR UPDATE under serializable isolation,
		// reads every matching row, and writes through a delete and insert in the same
		// transaction.
		String methodName = "_performSycedUpdateOracle";
		AdminLogger.logEntry(this, methodName);
		
		Object result = null;
		String key = configuration.getKey();
		boolean loaded = false;
		boolean updated = false;
		boolean committed = false;
		PreparedStatement pstmt = null;
		Integer isolationLevel = null;
		Connection conn = null;
		
		try {
			conn = getDatasource().getConnection();
			isolationLevel = conn.getTransactionIsolation();
			
			StringBuffer query = new StringBuffer("SELECT ").append(valueColumn)
					.append(" FROM ").append(table);
			
			// Lock the selected row until the update is committed
			AdminLogger.logDebug (this, methodName, "Setting transaction isolation to TRANSACTION_SERIALIZABLE FOR UPDATE");
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			query.append(" WHERE ").append(keyColumn).append("=?");
			
			if (nameColumn != null)
				query.append(" AND " + nameColumn + "=?");
			
			// FOR UPDATE locks the selected rows until the commit or the rollback in
			// _processCleanup.
			query.append(" FOR UPDATE");
			
			AdminLogger.logDebug (this, methodName, "Setting transaction isolation to TRANSACTION_SERIALIZABLE and sql: " + query.toString());

			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

			ResultSet rs = _processQuery (pstmt, key, query.toString());
			// breakOnMatch is false, so every matching row is read. If the rows yield several
			// values, a List is returned, and getSyncedProperties parses each element as a token.
			result = _processResultSet (rs, key, false, DataStore.DBType.valueOfConnection(conn));
			AdminLogger.logDebug (this, methodName, "Results loaded.");

			if (result != null) {
				Properties properties = getSyncedProperties(key, result, null);
				configuration.setProperties(properties);
				loaded = true;
				updated = _handlerUpdate (conn, configuration, handler);

				if (updated) {
					String value = configuration.propertiesToString(configuration.properties);
					fireEvent(EVENT_SET_PROPERTY, key, value, true);
					
					setDetailEvents(false);
					try {
						AdminLogger.logDebug (this, methodName, "Updating row value " + valueColumn + " for row 1.");
						
						// Because _replacePropertyDirect throws on SQL errors, a failed delete or
						// insert skips the commit. The loaded, uncommitted work is then rolled
						// back, and _performRetry calls configuration.save().
						_replacePropertyDirect (conn, key, value);

						conn.commit();
						committed = true;
					} finally {
						setDetailEvents(true);
					}

					fireEvent(EVENT_SET_PROPERTY, key, value, false);
				}
			}

		} catch (Exception e) {
			_processException(key, e);

		} finally {
			_processCleanup(conn, pstmt, key, loaded, committed, isolationLevel);
		}
		
		_performRetry (configuration, handler, loaded, updated, committed);
		AdminLogger.logExit (this, methodName);
	}
	
	/**
	 * Binds the key at index 1 and the name at index 2, which matches the WHERE order every
	 * locking query builds: key first, then name.
	 */
	private ResultSet _processQuery (PreparedStatement pstmt, String key, String query) throws SQLException {
		String methodName = "_processQuery";
		
		pstmt.setString(1, key);
		if (nameColumn != null)
			pstmt.setString(2, name);
		
		AdminLogger.logDebug (this, methodName, "Performing query: " + query.toString());
		ResultSet rs = pstmt.executeQuery();
		AdminLogger.logDebug (this, methodName, "Query returned.");

		return rs;
	}
	
	/**
	 * Error events are logged only after this is called. The listener then logs every error fired
	 * through fireError here, including row-helper failures and _processException, with an extra
	 * line when the cause is an SQLException.
	 */
	public void addErrorLogListener ()
	{
		addErrorListener(
				new ConfigurationErrorListener()
				{
					public void configurationError(ConfigurationErrorEvent event)
					{
						String methodName = "processCleanup";
						AdminLogger.logError (this, methodName, "event =  " + event.toString());
						AdminLogger.logError (this, methodName, "cause =  " + event.getCause());
						if (event.getCause() != null && event.getCause() instanceof SQLException) {
							AdminLogger.logError(this, methodName,
									"There was a SQL configuration error.   " + event.toString());
						}
					}
				});
	}
	
	/**
	 * Every failure reported here is fired as a read-property error, whatever step of the update
	 * failed.
	 */
	private void _processException(String key, Exception e)
	{
		String methodName = "_processException";
		
		fireError(EVENT_READ_PROPERTY, key, null, e);
		AdminLogger.logError (this, methodName, e, "key = {0}", key);
	}
	
	/**
	 * Runs in every synced-update finally block, whether or not a connection was obtained.
	 */
	private void _processCleanup (Connection conn, PreparedStatement pstmt, String key,
			boolean loaded, boolean committed, Integer isolationLevel)
	{
		String methodName = "_processCleanup";
		
		AdminLogger.logDebug (this, methodName, "Clearing xConnection.");
		// The thread-local is cleared first, because a handler that threw never reached the remove
		// in _handlerUpdate. Without this, later calls on the same thread would use a closed
		// connection.
		xConnection.remove();
		
		// A rollback is needed only when a row was loaded, because that is the only time the
		// handler and writes ran on this transaction. If nothing was loaded, nothing was locked or
		// written.
		if (loaded && !committed && conn != null) {
			try {
				AdminLogger.logDebug (this, methodName, "Rolling back updates.");
				conn.rollback();
			} catch (SQLException e) {
				AdminLogger.logError(this, methodName, "Error during transaction rollback, key is " + key, e);
			}
		} else {
			AdminLogger.logDebug(this, methodName, "Updates were committed");
		}

		// Isolation and autocommit are restored before close. A failure here only logs a warning,
		// and the connection is still closed below.
		if (conn != null) {
			try {
				if (isolationLevel != null)
					conn.setTransactionIsolation(isolationLevel);
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				AdminLogger.logWarning(this, methodName, "Unable to reset the database connection.");
				if (AdminLogger.isDebugLogged()) {
					AdminLogger.logError(this, methodName, e);
				}
			}
		}

		close(conn, pstmt);
	}
	
	/**
	 * Runs only when the row was not loaded, or was updated but not committed. Not loaded: call
	 * load, then the handler, then save if the handler returned true. Loaded, updated, not
	 * committed (for example, the commit threw): save the in-memory properties without calling the
	 * handler again. Loaded but not updated, including a handler that threw: nothing is retried.
	 */
	public void _performRetry (ConfigurationObject configuration, SyncedUpdateHandlerInterface handler,
			boolean loaded, boolean updated, boolean committed)
	{
		String methodName = "performRetry";
		
		if (!loaded || (updated && !committed )) {
			AdminLogger.logDebug (this, methodName,
					"Synchronized update failed.  Attempting to recover with base load/update/save.");
			
			// Commons configuration read from DB - refresh from DB
			// Commons configuration update - update db
			if (!loaded) {
				// updated is reset so the handler's answer from this retry decides the save, not
				// the value passed in.
				updated = false;
				try {
					AdminLogger.logDebug (this, methodName, "Calling configuration.load().");
					configuration.load();
					loaded = true;
					AdminLogger.logDebug (this, methodName, "Calling handler.update(...).");
					updated = handler.update(configuration);
				} catch (Exception e) {
					AdminLogger.logError(this, methodName, e);
					updated = false;
				}
			}

			if (updated && !committed) {
				try {
					AdminLogger.logDebug (this, methodName, "Calling configuration.save().");
					configuration.save();
					committed = true;

				} catch (ConfigurationException e) {
					AdminLogger.logError(this, methodName, e);
				}
			}
			
			if (loaded && updated && committed) {
				AdminLogger.logDebug (this, methodName, "Retry succeeded.");
			} else {
				AdminLogger.logDebug (this, methodName, "Retry failed.");
			}
		}
	}

	/**
	 * Perform an synced update to the database.
	 */
	public void performSyncedUpdate (ConfigurationObject configuration, SyncedUpdateHandlerInterface handler) {
		
		// A first connection is opened only to read database metadata and is then closed; the
		// chosen path opens its own connection.
		String methodName = "performSyncedUpdate";
		
		AdminLogger.logEntry(this, methodName);
		
		String dbms = "unknown";
		String dburl = null;
		Connection conn = null;

		try {
			conn = getDatasource().getConnection();
			DatabaseMetaData dbMetaData = conn.getMetaData();
			dbms = (dbMetaData != null ? dbMetaData.getDatabaseProductName() : "unknown");
			dburl = dbMetaData.getURL();
		} catch (SQLException e) {
			AdminLogger.logError (this, methodName, e);
		} finally {
			close(conn, null);
		}
		
		if (dburl != null) {
			AdminLogger.logDebug(this, methodName, "Database product name is: " + dbms);
			AdminLogger.logDebug(this, methodName, "Database URL is: " + dburl);
			if (dburl.toLowerCase().contains("sqlserver")) {
				_performSyncedUpdateMSSQL (configuration, handler);
			} else if (dburl.toLowerCase().contains("db2")) {
				_performSyncedUpdateDB2 (configuration, handler);
			} else if (dburl.toLowerCase().contains("oracle")) {
				_performSyncedUpdateOracle (configuration, handler);
			}  else {
				AdminLogger.logError(this, methodName, "Database is not supported!");
				_performRetry (configuration, handler, false, false, false);
			}
		} else {
			_performRetry (configuration, handler, false, false, false);
		}
		
		AdminLogger.logExit (this, methodName);
	}

	/**
	 * Parse the string representation of the configuration object to an object.
	 * Expects string comma delimted values for each token of the format [Key]=[Value]
	 * 
	 * @param key
	 *            The configration key
	 * @param value
	 *            The configuration values to be converted
	 * @return Properties object containing the tokenized values
	 * @throws Exception
	 *             Interpolation failure
	 * 
	 */
	private Properties getSyncedProperties(String key, Object value, Properties defaults) throws Exception
	{
		// Each token is split at its first '=' and both sides are trimmed, so " x = a=b " maps x
		// to "a=b". A repeated key keeps the last value. A token with no '=' or a leading '='
		// throws, except a lone empty token, which gives empty Properties. If delimiter parsing is
		// disabled, "a=1,b=2" arrives as one token and maps a to "1,b=2".
		String[] tokens = getSyncedStringArray(key, value);
		Properties props = (defaults == null) ? new Properties() : new Properties(defaults);

		for (int i = 0; i < tokens.length;)
		{
			String token = tokens[i];
			int equalSign = token.indexOf('=');

			if (equalSign > 0)
			{
				String pkey = token.substring(0, equalSign).trim();
				String pvalue = token.substring(equalSign + 1).trim();

				props.put(pkey, pvalue);
			}
			else
			{
				if (tokens.length == 1 && "".equals(token))
				{
					break;
				}
				throw new IllegalArgumentException('\'' + token + "' does not contain an "
						+ "equals sign");
			}
			i++;
		}
		return props;
	}

	@SuppressWarnings("rawtypes")
	private String[] getSyncedStringArray(String key, Object value) throws Exception
	{
		// A String becomes one interpolated token. Each element of a List is cast to String and
		// interpolated. null gives no tokens, so empty Properties. A value the base class treats
		// as scalar is converted with toString and not interpolated. Any other value throws.
		String[] array;

		if (value instanceof String)
		{
			array = new String[1];
			array[0] = interpolate((String) value);
		}
		else if (value instanceof List)
		{
			List list = (List) value;
			array = new String[list.size()];

			for (int i = 0; i < array.length; ++i)
			{
				array[i] = (String) interpolate((String) list.get(i));
			}
		}
		else if (value == null)
		{
			array = new String[0];
		}
		else if (isScalarValue(value))
		{
			array = new String[1];
			array[0] = value.toString();
		}
		else
		{
			throw new Exception('\'' + key + "' doesn't map to a String/List object");
		}
		return array;
	}

	@Override
	public Object getProperty(String key)
	{
		String method = "getProperty";
		// The default wait is 60000 ms. The readTimeout system property, in milliseconds, replaces
		// it on each call; an unparsable value is logged, and the default is kept.
		long timeout = 60000;
		String getPropertyTimeoutStr = System.getProperty("com.ibm.ecm.icn.system.config.readTimeout");
		if (getPropertyTimeoutStr != null)
		{
			try
			{
				timeout = Long.parseLong(getPropertyTimeoutStr);
				Logger.logDebug(this, method, "set getProperty timeout to:" + timeout);
			}
			catch (Exception e)
			{
				Logger.logError(this, method, "cannot convert com.ibm.ecm.icn.db.get.property.timeout value: " + getPropertyTimeoutStr);
			}
		}
		Logger.logDebug(this, method, "getProperty timeout is:" + timeout);
		Object result = null;
		// Reads inside a synced update stay on this thread so they use its transaction connection.
		if (xConnection.get() != null)
			return _getProperty(key);
		// Outside a synced update, the read runs on the common fork-join pool, so a slow database
		// cannot block the caller past the timeout.
		CompletableFuture<Object> future = CompletableFuture.supplyAsync(() -> _getProperty(key));

		try
		{
			// An interrupt, a failure or a timeout is logged and the future cancelled, and
			// getProperty returns null, so callers cannot tell a failure from a missing key.
			result = future.get(timeout, TimeUnit.MILLISECONDS); // Wait
																	// timeout ms before throwing
																	// TimeoutException
			Logger.logDebug(this, method, "getProperty done");
		}
		catch (InterruptedException e)
		{
			Logger.logError(this, method, "getProperty interrupted, cancel", e);
			future.cancel(true);
		}
		catch (ExecutionException e)
		{
			Logger.logError(this, method, "getProperty error, cancel", e);
			future.cancel(true);
		}
		catch (TimeoutException e)
		{
			Logger.logError(this, method, "getProperty timeout, cancel", e);
			future.cancel(true);
		}
		return result;
	}

	/**
	 * Reuses this thread's synced-update connection when one is set, and otherwise opens its own.
	 * All matching rows are read and merged by _processResultSet. The database health check is
	 * marked up on success and down on any exception, in which case null is returned.
	 */
	private Object _getProperty(String key)
	{
		final String methodName = "_getProperty";

		Object result = null;

		Date date = AdminLogger.logPerf (DatabaseConfiguration.class, methodName,
				"Retrieving the configuration object for cfgKey = " + key);
		// Each identifier is checked for whitespace, so a bad name fails inside the try and marks
		// the health check down.
		StringBuilder query = new StringBuilder("SELECT ").append(validateTableOrColumnName(valueColumn));
		query.append(" FROM ").append(validateTableOrColumnName(table));
		query.append(" WHERE ").append(validateTableOrColumnName(keyColumn)).append("=?");
		
		if (nameColumn != null)
			query.append(" AND ").append(validateTableOrColumnName(nameColumn)).append("=?");
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try
		{
			Connection xConn = xConnection.get();
			if (xConn == null) {
				xConn = conn = getDatasource().getConnection();
				AdminLogger.logDebug (this, methodName,
						"No synced update transaction is in progress.  Will use a standard connection.");
			} else {
				conn = xConn;
				AdminLogger.logDebug (this, methodName,
						"Synced update transaction context will be used for this query.");
			}
			
			pstmt = xConn.prepareStatement(query.toString());
			pstmt.setString(1, key);

			if (nameColumn != null)
				pstmt.setString(2, name);

			ResultSet rs = pstmt.executeQuery();
			result = _processResultSet (rs, key, false, DataStore.DBType.valueOfConnection(conn));
			HealthChecks.setStatusUp(HealthChecks.Config.DATABASE); // Mark
																	// health
																	// check to
																	// be UP
		} catch (Exception e) {
			HealthChecks.setStatusDown(HealthChecks.Config.DATABASE, HealthChecks.Code.CONFIG_DB_GETPROPERTY_SQL_ERROR);
			_processException(key, e);

		} finally {
			// Clean up JDBC resources
			Logger.logDebug(this, methodName, "close connection and pstmt");
			// The synced update connection stays open for its own transaction.
			close (conn == xConnection.get() ? null : conn, pstmt);
		}
		// A null result covers a missing row, an empty value and a failed query; the perf log
		// points at missing grants as one cause.
		if (result == null)
			AdminLogger
					.logPerf(DatabaseConfiguration.class,
							"_getProperty",
							date,
							"Configuration object not retrieved for cfgKey = "
									+ key
									+ ". Make sure Grant SQL has been executed if a configuration was expected.");

		else
			AdminLogger.logPerf (DatabaseConfiguration.class, "_getProperty",
					date, "Retrieved the configuration object for cfgKey = "
							+ key);

		return result;
	}

	/**
	 * Reads the value column from each row into a list and returns null if nothing was collected,
	 * the single element if there is one, and the List otherwise. With delimiter parsing on, each
	 * value is split on the list delimiter, so one row holding "a=1,b=2" with ',' yields the List
	 * ["a=1","b=2"].
	 */
	private Object _processResultSet (ResultSet rs, String key, boolean breakOnMatch, DataStore.DBType dbtype) throws SQLException
	{
		Object result = null;
		List<Object> results = new ArrayList<Object>();
		while (rs.next())
		{
			Object value = null;
			// Other databases return the value as a CLOB. A null or zero-length CLOB, or a failed
			// read, leaves the value null.
			if (dbtype != DataStore.DBType.postgresql)
			{
				Clob clob = rs.getClob(valueColumn);
				if (clob != null)
				{
					// The buffer is sized to the CLOB length. The loop still reads until -1,
					// because a single read may return fewer characters.
					int length = (int) clob.length();
					if (length > 0)
					{
						Reader is = clob.getCharacterStream();
						try
						{
							StringBuffer sb = new StringBuffer();
							char[] buffer = new char[length];
							int count = 0;
							
							try {
								while ((count = is.read(buffer)) != -1) {
									sb.append(buffer, 0, count);
								}
								value = new String(sb);
							} catch (Exception e) {
								value = (String) null;
							}
						}
						finally
						{
							try {
								if (is != null)
									is.close();
							} catch (Exception e) {}
						}
					}
				}
			}
			else        // Postgres - value does not come back as a clob it is now a string
			{
				// PostgreSQL returns the value as a plain string, read directly.
				value = rs.getString(valueColumn);
			}
			
			if (isDelimiterParsingDisabled())
				results.add(value);
			else
				CollectionUtils.addAll(results, PropertyConverter.toIterator(value, getListDelimiter()));
			
			// When breakOnMatch is set, reading stops after the first row, leaving the cursor on
			// it for updateRow.
			if (breakOnMatch)
				break;
		}

		if (!results.isEmpty())
			result = results.size() > 1 ? results : results.get(0);
			
		return result;
	}

	/**
	 * Each close has its own try, so a failed statement close does not stop the connection close.
	 * A null argument is skipped, which lets callers keep a transaction connection open by passing
	 * null.
	 */
	private void close(Connection conn, Statement stmt)
	{
		try
		{
			if (stmt != null)
				stmt.close();
		}
		catch (SQLException e) {
			getLogger().error("An error occured on closing the statement", e);
			AdminLogger.logError (DatabaseConfiguration.class, "close", "***Close statement failed", e);
		}

		try {
			if (conn != null)
				conn.close();

		} catch (SQLException e) {
			getLogger().error("An error occured on closing the connection", e);
			AdminLogger.logError (DatabaseConfiguration.class, "close", "***Close connection failed", e);
		}
	}
}
