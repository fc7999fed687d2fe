/*
 * Stores configuration key/value rows in a database table and adds two things to the
 * commons-configuration database configuration: reads that can join an open transaction, and a
 * locked read-modify-write update. performSyncedUpdate picks a database-specific path from the
 * JDBC URL. Each path selects the configuration row under a row lock on a non-autocommit
 * connection and parses it into Properties. It then lets a handler change the configuration while
 * the thread-local xConnection exposes that connection, so the handler's reads, adds and clears
 * run in the same transaction. The new value is written back and committed, or rolled back in
 * cleanup, and _performRetry falls back to a plain load/update/save when the row was not loaded or
 * the write was not committed.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;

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

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertyConverter;

/**
 * Configuration loaded from a database, which provides for
 * synchronized updates by locking the configuration row.
 * 
 * The connection of a synchronized update is shared through xConnection.
 * 
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DatabaseConfiguration extends org.apache.commons.configuration.DatabaseConfiguration {
	
	// Copies of the constructor arguments, kept so the SQL built in this class can use them; when
	// nameColumn is null, every statement here drops the name condition and binds one parameter
	// fewer.
	private DataSource datasource;
	private String table;
	private String nameColumn;
	private String keyColumn;
	private String valueColumn;
	private String name;
	private final boolean doCommits;
	
	// Together with DISCONNET_SQL_STATE this identifies the SQLException that _processSQLException
	// and _getProperty treat as a lost connection and record under the RETRY_CONNECTION cache key.
	private static final int DISCONNECT_ERROR_CODE = -4499;
	private static final String DISCONNET_SQL_STATE = "08001";
	// Cache key set to Boolean.TRUE on the first detected disconnect; while it is present, later
	// disconnects are neither flagged again nor turned into MissingValueException by _getProperty.
	private static final String RETRY_CONNECTION = "DBReconnect";
	private static final boolean USE_DB2_UPDATE = false;
	private static final boolean USE_ORACLE_UPDATE = false;
	
	// Holds the connection of the synced update running on the current thread. It is set only in
	// _handlerUpdate, around handler.update, and removed there and again in _processCleanup, so
	// other threads and code outside an update see null and use their own connection.
	private static ThreadLocal<Connection> xConnection = new ThreadLocal<Connection>();

	public DatabaseConfiguration(DataSource datasource, String table, String nameColumn,
            String keyColumn, String valueColumn, String name) {
		this(datasource, table, nameColumn, keyColumn, valueColumn, name, false);
	}

	// Passes everything to the superclass and also keeps each argument in this class's own fields
	// for the SQL built below.
	public DatabaseConfiguration(DataSource datasource, String table, String nameColumn,
            String keyColumn, String valueColumn, String name, boolean commits) {
		super(datasource, table, nameColumn, keyColumn, valueColumn, name, commits);
		this.datasource = datasource;
		this.table = table;
		this.nameColumn = nameColumn;
		this.keyColumn = keyColumn;
		this.valueColumn = valueColumn;
		this.name = name;
		this.doCommits = commits;
	}
		
	// Rejects a table or column name containing any whitespace character, logging the error and
	// throwing IllegalArgumentException; null passes through unchanged. For example "CFG TABLE"
	// throws, while "CFG_TABLE" is returned as is.
	private String validateTableOrColumnName(String name) {
		if (name != null) {
			if (name.matches(".*\\s.*")) {
				AdminLogger.logError(DatabaseConfiguration.class, "validateTableOrColumnName", "Table/Column name cannot contain whitespace characters: " + name);
				throw new IllegalArgumentException("Table/column name cannot contain whitespace characters: " + name);
			}
		}
		return name;						
	}
    
    // Two-column layout: nameColumn and name are null, so rows are matched on the key column
    // alone.
    public DatabaseConfiguration(DataSource datasource, String table,
            String keyColumn, String valueColumn) {
    	this(datasource, table, null, keyColumn, valueColumn, null);
	}

    public DatabaseConfiguration(DataSource datasource, String table,
            String keyColumn, String valueColumn, boolean commits) {
    	this(datasource, table, null, keyColumn, valueColumn, null, commits);
	}
    
    /**
     * Updates the value stored for the given key using the supplied
     * connection.
     * @param key the String key.
     * @param obj the Object to be stored in the value column
     */
    private void _updatePropertyDirect(Connection conn, String key, Object obj) {
        // construct sql update statement
        StringBuffer query = new StringBuffer("UPDATE " + table);
        query.append(" SET " + valueColumn + "=?");
        query.append(" WHERE " + keyColumn + "=?");
        if (nameColumn != null) {
            query.append(" AND " + nameColumn + "=?");
        }

        PreparedStatement pstmt = null;
        try {
        	pstmt = conn.prepareStatement(query.toString());

        	int index = 1;
        	pstmt.setString(index++, String.valueOf(obj));
        	pstmt.setString(index++, key);
        	if (nameColumn != null) {
        		pstmt.setString(index++, name);
        	}

        	pstmt.executeUpdate();
        } catch (SQLException e) {
        	fireError(DatabaseConfiguration.EVENT_SET_PROPERTY, key, null,
        			e);
        }
    }

    // Deletes the rows for key (and for name, when nameColumn is set) on the caller's connection
    // without committing or closing it, so the delete becomes part of the synced-update
    // transaction; an SQLException is reported through fireError instead of being thrown.
    private void _clearPropertyDirect(Connection conn, String key) {
        // construct sql delete statement
        StringBuffer query = new StringBuffer("DELETE FROM " + table + " WHERE "
                + keyColumn + "=?");
        if (nameColumn != null) {
            query.append(" AND " + nameColumn + "=?");
        }

        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(query.toString());

            // select by key
            pstmt.setString(1, key);
            if (nameColumn != null) {
                pstmt.setString(2, name);
            }

            // delete
            pstmt.executeUpdate();
            
        } catch (SQLException e) {
        	fireError(DatabaseConfiguration.EVENT_CLEAR_PROPERTY, key, null,
        			e);
        } finally {
        	// Null is passed for the connection so only the statement is closed; the connection
        	// belongs to the synced update and is closed in _processCleanup.
        	close(null, pstmt);
        }
    }
    
    // Inserts one row on the caller's connection, binding name first when nameColumn is set, then
    // key, then String.valueOf(obj), so a null obj is stored as the text "null". Like the clear
    // helper it neither commits nor throws; failures go to fireError with the value attached.
    private void _addPropertyDirect(Connection conn, String key, Object obj) {
        // construct sql insert statement
        StringBuffer query = new StringBuffer("INSERT INTO " + table);
        if (nameColumn != null) {
            query.append(" (" + nameColumn + ", " + keyColumn + ", " + valueColumn
                    + ") VALUES (?, ?, ?)");
        } else {
            query.append(" (" + keyColumn + ", " + valueColumn + ") VALUES (?, ?)");
        }

        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(query.toString());

            // prepare the statement
            int index = 1;
            if (nameColumn != null) {
                pstmt.setString(index++, name);
            }
            pstmt.setString(index++, key);
            pstmt.setString(index++, String.valueOf(obj));
            pstmt.executeUpdate();
        } catch (SQLException e) {
            fireError(DatabaseConfiguration.EVENT_ADD_PROPERTY, key, obj, e);
        } finally {
            close(null, pstmt);
        }
    }

    // Binding order: with nameColumn set, the delete binds key then name and the insert binds
    // name, key, value. The finally blocks close each statement but never the connection, and
    // because the exception escapes, the caller's committed flag stays false and _processCleanup
    // rolls the delete back.
    private void _replacePropertyDirect(Connection conn, String key, Object obj) throws SQLException {
        // delete and re-insert on conn; an SQL error propagates so that the caller does not commit
        String where = " WHERE " + keyColumn + "=?" + (nameColumn != null ? " AND " + nameColumn + "=?" : "");
        String insert = "INSERT INTO " + table + (nameColumn != null
                ? " (" + nameColumn + ", " + keyColumn + ", " + valueColumn + ") VALUES (?, ?, ?)"
                : " (" + keyColumn + ", " + valueColumn + ") VALUES (?, ?)");
        PreparedStatement pstmt = conn.prepareStatement("DELETE FROM " + table + where);
        try {
            pstmt.setString(1, key);
            if (nameColumn != null) {
                pstmt.setString(2, name);
            }
            pstmt.executeUpdate();
        } finally {
            close(null, pstmt);
        }
        // The insert runs after all rows for key were deleted, so within the transaction the key
        // ends up with exactly one row holding the new value.
        pstmt = conn.prepareStatement(insert);
        try {
            int index = 1;
            if (nameColumn != null) {
                pstmt.setString(index++, name);
            }
            pstmt.setString(index++, key);
            pstmt.setString(index++, String.valueOf(obj));
            pstmt.executeUpdate();
        } finally {
            close(null, pstmt);
        }
    }

    /**
     * Override from superclass to detect if we're inside of a synced update
     * and use that connection instead of the standard connection if we are.
     */
	@Override
	protected void addPropertyDirect(String key, Object obj)
	{	
		String methodName = "addPropertyDirect";
		
		// A non-null connection means this call comes from inside handler.update on this thread,
		// so the insert must use the locked transaction's connection; otherwise the superclass
		// implementation handles it.
		Connection conn = xConnection.get();
		if (conn != null) {
			AdminLogger.logDebug(this, methodName, "In-transaction for key: " + key);
			_addPropertyDirect(conn, key, obj);
		} else {
			AdminLogger.logDebug(this, methodName, "Out of transaction for key: " + key);
			super.addPropertyDirect(key, obj);
		}
	}
    
    /**
     * Override from superclass to detect if we're inside of a synced update
     * and use that connection instead of the standard connection if we are.
     */   
	@Override
    protected void clearPropertyDirect(String key)
    {
    	String methodName = "clearPropertyDirect";
    	
    	// Same choice as in addPropertyDirect: inside a synced update the delete joins the open
    	// transaction instead of running separately.
    	Connection conn = xConnection.get();
    	if (conn != null) {
    		AdminLogger.logDebug(this, methodName, "In-transaction for key: " + key);
    		_clearPropertyDirect(conn, key);
    	} else {
    		AdminLogger.logDebug(this, methodName, "Out of transaction for key: " + key);
    		super.clearPropertyDirect(key);
    	}
    }
	
	/**
	 * 
	 * @return true if the handler made any updates, false otherwise
	 * @throws Exception
	 */
	private boolean _handlerUpdate(Connection conn, ConfigurationObject configuration, SyncedUpdateHandlerInterface handler) throws Exception {
		// Exposes conn through xConnection for the duration of handler.update, so every property
		// read, add and clear made by the handler uses that transaction. If update throws, the
		// remove below is skipped; _processCleanup removes the value too, and each caller reaches
		// it through a finally.
		String methodName = "_handlerUpdate";
		AdminLogger.logDebug(this, methodName, "Calling handler.update");
		xConnection.set(conn);
		boolean updated = handler.update(configuration);
		AdminLogger.logDebug(this, methodName, "Clearing xConnection.");
		xConnection.remove();
		return updated;
	}
	
	/**
	 * Perform the synchronized update utilizing MSSQL
	 * 
	 * @param configuration
	 * @param handler
	 */
    public void _performSyncedUpdateMSSQL(ConfigurationObject configuration, SyncedUpdateHandlerInterface handler) {
		
		// Locks the row with a WITH(XLOCK) hint under READ_COMMITTED on a non-autocommit
		// connection, so the exclusive lock is held until commit or rollback and a concurrent
		// synced update of the same key waits. Unlike the DB2 and Oracle paths, the new value is
		// written in place through the updatable result set.
		final String methodName = "_performSycedUpdateMSSQL";
		AdminLogger.logEntry(this, methodName);
		
		Object result = null;
		String key = configuration.getKey();		
		boolean loaded = false;
		boolean updated = false;
		boolean committed = false;		
		PreparedStatement pstmt = null;
		// Stays null until the original level is read, so _processCleanup only restores an
		// isolation level it actually captured.
		Integer isolationLevel = null;
		Connection conn = null;
		
        try {     
    		conn = this.getDatasource().getConnection();
    		isolationLevel = conn.getTransactionIsolation();
    		
    		// construct sql select statement
    		StringBuffer query = new StringBuffer("SELECT ").append(valueColumn).append(" FROM ").append(table);
    		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    		query.append(" WITH(XLOCK) WHERE ").append(keyColumn).append("=?");
			if (nameColumn != null) {
				query.append(" AND " + nameColumn + "=?");
			}
			AdminLogger.logDebug(this, methodName, "Setting transaction isolation to TRANSACTION_READ_COMMITTED and sql: " + query.toString());
    			
    		// use conn for transaction
			conn.setAutoCommit(false);

			// CONCUR_UPDATABLE is required because rs.updateString and rs.updateRow below change
			// the locked row in place.
			pstmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			
			ResultSet rs = this._processQuery(pstmt, key, query.toString());
			
			// breakOnMatch true stops after the first row, leaving rs positioned on it for
			// updateRow.
			result = this._processResultSet(rs, key, true);
			
			AdminLogger.logDebug(this, methodName, "Results loaded.");
			// A null result, for example when no row matches the key, leaves loaded false; the
			// handler is then not called here, and _performRetry falls back to
			// configuration.load().
			if (result != null) {
	            // Parses the stored text, read under the lock, into key=value Properties, so the
	            // handler works on the locked value; a parse error lands in the Exception catch
	            // with loaded still false.
	            Properties properties = getSyncedProperties(key, result, null);
	            configuration.setProperties(properties);
	            loaded = true;
				
				updated = this._handlerUpdate(conn, configuration, handler);
								
				// When the handler returns false nothing is written, cleanup rolls back (loaded
				// and not committed) and no retry runs, because _performRetry needs !loaded or
				// updated.
				if (updated) {
				
					String value = configuration.propertiesToString(configuration.properties);
					// The before-event (true) and after-event (false) bracket the write; detail
					// events are switched off only for the write itself, and the finally switches
					// them back on even if the write throws.
					fireEvent(DatabaseConfiguration.EVENT_SET_PROPERTY, key, value, true);
					setDetailEvents(false);					
					
					AdminLogger.logDebug(this, methodName, "Updating row value " + valueColumn + " for row 1.");
					
					// update current row
					try {
						rs.updateString(valueColumn, value);
						rs.updateRow();
						
						// committed becomes true only after commit returns; any failure before it
						// leaves committed false, so _processCleanup rolls back and _performRetry
						// calls configuration.save() with the handler's changes.
						conn.commit();
						committed = true;
					} finally {
						setDetailEvents(true);
					}
				
					fireEvent(DatabaseConfiguration.EVENT_SET_PROPERTY, key, value, false);
				}
	            
			}
			
		} catch (SQLException e) {
			// Both catches only report the error, so the method never throws; the outcome reaches
			// cleanup and retry only through the loaded, updated and committed flags.
			_processSQLException(key, e);
        } catch (Exception e) {
        	_processException(key, e);
        } finally {
        	// Cleanup runs before the retry, so the lock is released by rollback or commit and
        	// xConnection is cleared before the retry reads and saves through the ordinary path.
        	_processCleanup(conn, pstmt, key, loaded, committed, isolationLevel);
		}
        
        // perform retry
        _performRetry(configuration, handler, loaded, updated, committed);
        
		AdminLogger.logExit(this, methodName);
		
	}

    /**
     * Perform the synchronized update utilizing DB2, selecting the row
     * "FOR UPDATE WITH RR" with serializable isolation.
     * 
     * @param configuration
     * @param handler
     */
    public void _performSyncedUpdateDB2(ConfigurationObject configuration, SyncedUpdateHandlerInterface handler) {
		
		// Same flow as the MSSQL path, but it locks the row with SELECT ... FOR UPDATE WITH RR
		// under SERIALIZABLE isolation and writes through _replacePropertyDirect. An SQLException
		// from that delete or insert reaches the SQLException catch with committed still false,
		// which leads to rollback and a plain save retry.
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
    		conn = this.getDatasource().getConnection();
    		isolationLevel = conn.getTransactionIsolation();
    		
    		// construct sql select statement
    		StringBuffer query = new StringBuffer("SELECT ").append(valueColumn).append(" FROM ").append(table);
    		conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    		query.append(" WHERE ").append(keyColumn).append("=?");
			if (nameColumn != null) {
				query.append(" AND " + nameColumn + "=?");
			}
			query.append(" FOR UPDATE WITH RR");
			AdminLogger.logDebug(this, methodName, "Setting transaction isolation to TRANSACTION_SERIALIZABLE and sql: " + query.toString());
    			
    		// use conn for transaction
			conn.setAutoCommit(false);

			pstmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			
			ResultSet rs = this._processQuery(pstmt, key, query.toString());
			
			result = this._processResultSet(rs, key, true);
			
			AdminLogger.logDebug(this, methodName, "Results loaded.");
			if (result != null) {
	            Properties properties = getSyncedProperties(key, result, null);
	            configuration.setProperties(properties);
	            loaded = true;
				
				updated = this._handlerUpdate(conn, configuration, handler);
								
				if (updated) {
				
					String value = configuration.propertiesToString(configuration.properties);
					fireEvent(DatabaseConfiguration.EVENT_SET_PROPERTY, key, value, true);
					setDetailEvents(false);					
					try {
						AdminLogger.logDebug(this, methodName, "Updating row value " + valueColumn + " for row 1.");
						
						// update current row
						_replacePropertyDirect(conn, key, value);
						
						conn.commit();
						committed = true;
					} finally {
						setDetailEvents(true);
					}
				
					fireEvent(DatabaseConfiguration.EVENT_SET_PROPERTY, key, value, false);
				}
	            
			}
			
		} catch (SQLException e) {
			_processSQLException(key, e);
        } catch (Exception e) {
        	_processException(key, e);
        } finally {
        	_processCleanup(conn, pstmt, key, loaded, committed, isolationLevel);
		}
        
        // perform retry
        _performRetry(configuration, handler, loaded, updated, committed);
        
		AdminLogger.logExit(this, methodName);
		
	}
    
    /**
     * Perform the synchronized update utilizing Oracle, selecting the row
     * "FOR UPDATE" with serializable isolation.
     * 
     * @param configuration
     * @param handler
     */
    public void _performSyncedUpdateOracle(ConfigurationObject configuration, SyncedUpdateHandlerInterface handler) {
		
		// Same flow as the DB2 path, with a plain FOR UPDATE under SERIALIZABLE isolation and a
		// scroll-insensitive updatable statement.
		final String methodName = "_performSycedUpdateOracle";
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
    		conn = this.getDatasource().getConnection();
    		isolationLevel = conn.getTransactionIsolation();
    		
    		// construct sql select statement
    		StringBuffer query = new StringBuffer("SELECT ").append(valueColumn).append(" FROM ").append(table);
    		AdminLogger.logDebug(this, methodName, "Setting transaction isolation to TRANSACTION_SERIALIZABLE FOR UPDATE");
    		conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    		query.append(" WHERE ").append(keyColumn).append("=?");
			if (nameColumn != null) {
				query.append(" AND " + nameColumn + "=?");
			}
			query.append(" FOR UPDATE");
			AdminLogger.logDebug(this, methodName, "Setting transaction isolation to TRANSACTION_SERIALIZABLE and sql: " + query.toString());
    			
    		// use conn for transaction
			conn.setAutoCommit(false);

			pstmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			
			// Every matching row is consumed (breakOnMatch false below), so several rows for one
			// key arrive as a List that getSyncedProperties parses element by element.
			ResultSet rs = this._processQuery(pstmt, key, query.toString());
			
			// this is using Oracle, always pass not to break on first match
			result = this._processResultSet(rs, key, false);
			
			AdminLogger.logDebug(this, methodName, "Results loaded.");
			if (result != null) {
	            Properties properties = getSyncedProperties(key, result, null);
	            configuration.setProperties(properties);
	            loaded = true;
				
				updated = this._handlerUpdate(conn, configuration, handler);
								
				if (updated) {
				
					String value = configuration.propertiesToString(configuration.properties);
					fireEvent(DatabaseConfiguration.EVENT_SET_PROPERTY, key, value, true);
					setDetailEvents(false);					
					try {
						AdminLogger.logDebug(this, methodName, "Updating row value " + valueColumn + " for row 1.");
						
						// update current row
						_replacePropertyDirect(conn, key, value);
						
						conn.commit();
						committed = true;
					} finally {
						setDetailEvents(true);
					}
				
					fireEvent(DatabaseConfiguration.EVENT_SET_PROPERTY, key, value, false);
				}
	            
			}
			
		} catch (SQLException e) {
			_processSQLException(key, e);
        } catch (Exception e) {
        	_processException(key, e);
        } finally {
        	_processCleanup(conn, pstmt, key, loaded, committed, isolationLevel);
		}
        
        // perform retry
        _performRetry(configuration, handler, loaded, updated, committed);
        
		AdminLogger.logExit(this, methodName);
		
	}
    
    // Binds key and, when nameColumn is set, name to the placeholders the synced-update SELECT
    // statements use, then executes. The returned ResultSet stays open and is closed when
    // _processCleanup closes the statement.
    private ResultSet _processQuery(PreparedStatement pstmt, String key, String query) throws SQLException {
    			
		String methodName = "_processQuery";		
    
		// select by key
		pstmt.setString(1, key);
		if (nameColumn != null) {
			pstmt.setString(2, name);
		}
												
		AdminLogger.logDebug(this, methodName, "Performing query: " + query.toString());
					
		ResultSet rs = pstmt.executeQuery();
		
		AdminLogger.logDebug(this, methodName, "Query returned.");
		
		return rs;
		
    }
    
	// Reports the failure and, if no reconnect flag is cached yet, sets RETRY_CONNECTION when both
	// the error code and the SQL state match the disconnect constants. Unlike _getProperty it
	// throws nothing, so a synced update continues straight to cleanup and retry.
	private void _processSQLException(String key, SQLException e) {
		
		String methodName = "_processSQLException";		
		
		fireError(DatabaseConfiguration.EVENT_READ_PROPERTY, key, null, e);
        AdminLogger.logError(this, methodName, "key = " + key, e);
        
        Object retryConnection = com.ibm.ecm.configuration.Cache.getInstance().get(RETRY_CONNECTION);
        if(retryConnection == null) {
        	// The SQL state is compared only when the error code already matches, because the &&
        	// short-circuits.
        	if(e.getErrorCode() == DISCONNECT_ERROR_CODE && e.getSQLState().equalsIgnoreCase(DISCONNET_SQL_STATE)) {
        		AdminLogger.logDebug(this, methodName, "Disconnect from the datasource: " + e.getSQLState());
        		com.ibm.ecm.configuration.Cache.getInstance().add(RETRY_CONNECTION, Boolean.TRUE);
        	}
        }
		
	}
	
	private void _processException(String key, Exception e) {
		
		String methodName = "_processException";		
		
		fireError(DatabaseConfiguration.EVENT_READ_PROPERTY, key, null, e);
        AdminLogger.logError(this, methodName, "key = " + key, e);
        
	}
	
	// Ends a synced update in a fixed order: it clears the thread's xConnection, rolls back if the
	// row was loaded but not committed, restores the saved isolation level and autocommit, then
	// closes the statement and the connection. Rollback and reset each catch their own
	// SQLException, so a failure in either still reaches close.
	private void _processCleanup(Connection conn, PreparedStatement pstmt, 
			String key, boolean loaded, boolean committed, Integer isolationLevel) {
		
		String methodName = "_processCleanup";
		
		AdminLogger.logDebug(this, methodName, "Clearing xConnection.");
		xConnection.remove();
		
		// Without loaded there are no handler changes to undo, so no rollback is attempted.
		if (loaded && !committed && conn != null) {			
			try {
				AdminLogger.logDebug(this, methodName, "Rolling back updates.");
				conn.rollback();
			} catch (SQLException e) {
				AdminLogger.logError(this, methodName, "Error during transaction rollback, key is " + key, e);
			}
		} else {
			AdminLogger.logDebug(this, methodName, "Updates were committed");
		}
		
		if (conn != null) {
			try {
				// Null if the original level was never read; only autocommit is reset then.
				if (isolationLevel != null) {
					conn.setTransactionIsolation(isolationLevel);
				}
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
	 * Makes a retry perform the standard save and update of the configuration object
	 * 
	 * @param configuration
	 * @param handler
	 * @param loaded object been loaded by db
	 * @param updated object been updated by handler
	 * @param committed object been committed by db
	 */
	public void _performRetry(ConfigurationObject configuration, SyncedUpdateHandlerInterface handler, 
			boolean loaded, boolean updated, boolean committed) {
		
		// Acts on the three flags. With loaded=false it calls configuration.load(), then
		// handler.update, then save if the handler reported a change. With loaded=true,
		// updated=true, committed=false the handler is not called again, and configuration.save()
		// writes the changes already held in the object. With loaded=true and updated=false
		// nothing happens.
		final String methodName = "performRetry";	
        
        // we didn't make it through the synchronized part, so try again the old fashioned
        // way but this time without the synchronized update.  This may have issues if some
        // of the other servers have already updated/saved their changes but at least we'll
        // get a save if no other node had done anything yet.
        if (!loaded || (updated && !committed)) {
            AdminLogger.logDebug(this, methodName, "Synchronized update failed.  Attempting to recover with base load/update/save.");
            if (!loaded) {
                // Reset so that a failing load or handler cannot lead to a save.
                updated = false;
                try {
                	AdminLogger.logDebug(this, methodName, "Calling configuration.load().");
                    configuration.load();
                    loaded = true;                        
                    AdminLogger.logDebug(this, methodName, "Calling handler.update(...).");
                    updated = handler.update(configuration);
                } catch(Exception e) {
                    AdminLogger.logError(this, methodName, e);
                    updated = false;
                }
            }
            
            // Only ConfigurationException from save is caught; an unchecked exception propagates
            // to the caller of the synced update.
            if (updated && !committed) {
            	try {
            		AdminLogger.logDebug(this, methodName, "Calling configuration.save().");
            		configuration.save();
            		committed = true;
            	} catch (ConfigurationException e) {
            		AdminLogger.logError(this, methodName, e);
            	}
            }
            
            if (loaded && updated && committed) {
            	AdminLogger.logDebug(this, methodName, "Retry succeeded.");
            } else {
            	AdminLogger.logDebug(this, methodName, "Retry failed.");
            }
        }
	}
    
	/**
	 * Perform a synchronized update by locking the table utilizing methods that are
	 * specific to the database type
	 * 
	 * @param configuration
	 * @param handler
	 */	
    public void performSyncedUpdate(ConfigurationObject configuration, SyncedUpdateHandlerInterface handler) {
		
		// A connection is opened here only to read metadata and is closed right away; the chosen
		// path then opens its own connection.
		String methodName = "performSyncedUpdate";
		AdminLogger.logEntry(this, methodName);
		
		String dbms = "unknown";
		String dburl = null;
		Connection conn = null;
		
		// determine database type
		try {
			
			conn = this.getDatasource().getConnection();
	        DatabaseMetaData dbMetaData = conn.getMetaData();
	        dbms = (dbMetaData != null) ? dbMetaData.getDatabaseProductName() : "unknown";    		
	        dburl = dbMetaData.getURL();
		
		} catch (SQLException e) {
			AdminLogger.logError(this, methodName, e);
		} finally {
			close(conn, null);
		}
		
		if (dburl != null) {
			AdminLogger.logDebug(this, methodName, "Database product name is: " + dbms);
			AdminLogger.logDebug(this, methodName, "Database URL is: " + dburl);
			if (dburl.toLowerCase().contains("sqlserver")) {
				this._performSyncedUpdateMSSQL(configuration, handler);
			} else if (dburl.toLowerCase().contains("db2")) {
				this._performSyncedUpdateDB2(configuration, handler);
			} else if (dburl.toLowerCase().contains("oracle")) {
				this._performSyncedUpdateOracle(configuration, handler);
			} else {
				AdminLogger.logError(this, methodName, "Database is not supported!");
				this._performRetry(configuration, handler, false, false, false);
			}
		} else {
			_performRetry(configuration, handler, false, false, false);
		}
		
		AdminLogger.logExit(this, methodName);
				
	}
	
	/**
     * Convert the input object to a properties object by first
     * converting it to a list of strings and
     * then converting that list of strings based on equal signs.
     * @param key String
     * @param value Object
     * @return Properties
     */
    private Properties getSyncedProperties(String key, Object value, Properties defaults) throws Exception {
        // Each string must be key=value with a non-empty key, trimmed on both sides. For example
        // "a = b" maps a to b, "a=b=c" maps a to "b=c" because only the first '=' splits, "=b" or
        // "ab" throws IllegalArgumentException, and a single empty string gives empty Properties.
        // Every call here passes null for defaults.
        String strings[] = getSyncedStringArray(key, value);
        Properties props = null;
        if (defaults == null) {
            props = new Properties();
        } else {
            props = new Properties(defaults);
        }
        
        for (int i=0; i<strings.length; i++) {
            String token = strings[i];
            int equalSign = token.indexOf('=');
            
            if (equalSign > 0) {
                String pkey = token.substring(0, equalSign).trim();
                String pvalue = token.substring(equalSign + 1).trim();
    
                props.put(pkey, pvalue);
            }
            else if (strings.length == 1 && "".equals(token)) {
                // Semantically equivalent to an empty Properties
                // object.
                break;
            }
            else {
                throw new IllegalArgumentException("'" + token + "' does"
                            + " not contain an equals sign");
            }
        }
        
        return props;
    }
    
    /**
     * Convert a list of properties (String or List objects) to
     * a string array.
     * @param key String
     * @param value Object
     * @return String array
     */
    private String[] getSyncedStringArray(String key, Object value) throws Exception
    {
    	// A String becomes one interpolated element and a List one interpolated element per entry
    	// (each entry is cast to String). Null becomes an empty array, and any other scalar
    	// becomes its toString without interpolation; anything else throws.
    	String strings[];
        if (value instanceof String) {
            strings = new String[1];
            strings[0] = interpolate((String)value);
        } else if (value instanceof List) {
            List list = (List) value; 
            
            strings = new String[list.size()];
            for(int i=0; i<strings.length; i++) {
                strings[i] = interpolate((String)list.get(i));
            }
        } else if (value == null) {
            strings = new String[0];
        } else if (isScalarValue(value)) {
            strings = new String[1];
            strings[0] = value.toString();
        } else {
            throw new Exception("'" + key + "' doesn't map to a"
                          + " String/List object");
        }
        return strings;
    }

	

	// Retries once: a MissingValueException from _getProperty marks a detected disconnect, so
	// after Config.reconnectToDB the lookup runs again, and any failure of that second attempt is
	// logged and yields null. Other read errors never reach here, because _getProperty returns
	// null for them.
	@Override
	public Object getProperty(String key) {	
		
		Object o = null;
		
		// if a disconnect from the datasource was detected, reconnect
		// and try the lookup once more
		try {
			o = _getProperty(key);
		} catch (MissingValueException e) {
			try {
				Config.reconnectToDB();
				o = _getProperty(key);
			} catch(Exception ex) {
				AdminLogger.logError(DatabaseConfiguration.class, "getProperty", "reconnect failed", ex);
			}
		} 
		
		return o;
	}
	
	// Reads every row for key. Inside handler.update on this thread it uses the synced update's
	// connection, so the handler sees the row it locked and its own uncommitted writes; otherwise
	// it takes a connection from getConnection.
	private Object _getProperty(String key) throws MissingValueException {	
		
		String methodName = "_getProperty";
		
		Object result = null;
		Date date = AdminLogger.logPerf(DatabaseConfiguration.class, methodName, "Retrieving the configuration object for cfgKey = " + key);
		
		// construct sql select statement
        StringBuffer query = null;

        query = new StringBuffer("SELECT * FROM ");
		query.append(validateTableOrColumnName(table)).append(" WHERE ");
		query.append(validateTableOrColumnName(keyColumn))
				.append("=?");
		if (nameColumn != null) {
			query.append(" AND ").append(validateTableOrColumnName(nameColumn)).append(
					"=?");
		}
		
		// conn is assigned only when a new connection is opened, so the finally closes that one
		// and never the transaction's connection held in xConnection.
		Connection conn = null;
		PreparedStatement pstmt = null;
        
		try {
			
			// check for in-transaction
			Connection xConn = xConnection.get();
			if (xConn == null) {				
				conn = this.getConnection();	
				xConn = conn;
				AdminLogger.logDebug(this, methodName, "No synced update transaction is in progress.  " + 
						"Will use a standard connection.");
			} else {
				AdminLogger.logDebug(this, methodName, "Synced update transaction context will be used for " + 
						"this query.");
			}

			pstmt = xConn.prepareStatement(query.toString());
			
			// select by key
			pstmt.setString(1, key);
			if (nameColumn != null) {
				pstmt.setString(2, name);
			}

			ResultSet rs = pstmt.executeQuery();
		
			// breakOnMatch false merges several rows for the key into one List.
			result = this._processResultSet(rs, key, false);
			
		} catch(SQLException e) {
			fireError(DatabaseConfiguration.EVENT_READ_PROPERTY, key, null, e);
	        AdminLogger.logError(DatabaseConfiguration.class, "getProperty", "key = " + key, e);
	        
	        // MissingValueException is thrown only for the first detected disconnect; once
	        // RETRY_CONNECTION is cached, the same error falls through and the method returns
	        // null.
	        Object retryConnection = com.ibm.ecm.configuration.Cache.getInstance().get(RETRY_CONNECTION);
	        if(retryConnection == null) {
	        	if(e.getErrorCode() == DISCONNECT_ERROR_CODE && e.getSQLState().equalsIgnoreCase(DISCONNET_SQL_STATE)) {
	        		AdminLogger.logDebug(DatabaseConfiguration.class, "getProperty", "Disconnect from the datasource: " + e.getSQLState());
	        		com.ibm.ecm.configuration.Cache.getInstance().add(RETRY_CONNECTION, Boolean.TRUE);
	        		
	        		// throw our own exception to signal the disconnect, so that
	        		// the caller has a chance to reconnect
	        		throw new MissingValueException("Disconnect", e.getSQLState());
	        	}
	        }
		} catch(Exception e) {
			fireError(DatabaseConfiguration.EVENT_READ_PROPERTY, key, null, e);
	        AdminLogger.logError(DatabaseConfiguration.class, "getProperty", "key = " + key, e);
		} finally {
			close(conn, pstmt);
		}
		
		// A null result covers both a missing row and an error that was reported and swallowed
		// above.
		if (result == null) {
			AdminLogger.logPerf(DatabaseConfiguration.class, "_getProperty", date, "Configuration object not retrieved for cfgKey = " + key + ". Make sure Grant SQL has been executed if a configuration was expected.");
		} else {
			AdminLogger.logPerf(DatabaseConfiguration.class, "_getProperty", date, "Retrieved the configuration object for cfgKey = " + key);
		}
		
		return result;
		
	}
	
	/**
	 * Runs through a result set and ensures that an object for each row is added
	 * to an overall list.  This then makes sure that if the incoming setting was
	 * not a list but the value on the server is transformed to a list then the list
	 * code will still work.
	 * 
	 * @param rs
	 * @param key
	 * @param breakOnMatch
	 * @return Object (String or List)
	 * @throws SQLException
	 */
	private Object _processResultSet(ResultSet rs, String key, boolean breakOnMatch) throws SQLException {
		
		// Reads each row's value column as a Clob and, when delimiter parsing is on, splits it
		// with the list delimiter, pooling all parts. The result is null when nothing was
		// collected, the single element when there is exactly one, and otherwise the List. For
		// example, rows "a,b" and "c" with ',' as delimiter give [a, b, c], and a single row "a"
		// gives the String "a".
		Object result = null;
		List results = new ArrayList();
		
		while (rs.next()) {
			Object value = null;
			Clob clob = rs.getClob(valueColumn);
			if (clob != null)
			{
			    // The buffer is sized to the Clob length, so a value is usually read in one pass,
			    // but the loop still appends until read returns -1; a null or zero-length Clob
			    // leaves value null.
			    int length = (int) clob.length();
			    if (length > 0)
			    {
			        Reader is = clob.getCharacterStream();
			        try
			        {
			            StringBuffer sb = new StringBuffer();
			            char buffer[] = new char[length];
	                    int count = 0;
	                    try
	                    {
			                while ((count = is.read(buffer)) != -1)
			                {
			                    sb.append(buffer, 0, count);
			                }
			                value = new String(sb);
	                    } catch ( Exception e ) {
	                        // A read failure yields a null value instead of an exception, and the
	                        // row is still added below.
	                        value = (String) null;
	                    }
			        }
			        finally
			        {
			            try
			            {
			                if (is != null)
			                {
			                    is.close();
			                }
			            }
			            catch ( Exception e )
			            {
			            }
			        }
			    }
			}
			
			// Add the raw value when delimiter parsing is disabled, otherwise
			// split it into its list elements.
			if (this.isDelimiterParsingDisabled()) {
				// With parsing disabled the value is kept whole, even if it contains the delimiter
				// or is null.
				results.add(value);
			} else {
			    CollectionUtils.addAll(results, PropertyConverter.toIterator(value, getListDelimiter()));
			}
			
			// If we are looking only for a single value (as opposed to a list of values),
			// then we can break as soon as we find one.
			if (breakOnMatch) {
				break;
			}		
		}	
		
		if (!results.isEmpty()) {
			result = (results.size() > 1) ? (Object)results : (Object)results.get(0);
		}	
		
		return result;
			
	}

    /**
     * Closes the given database resources. The parameters may be null, then
     * this method has no effect.	
     */
	private void close(Connection conn, Statement stmt)
    {
        // Close database stuff
        try
        {
            // The statement is closed before the connection, and each close has its own catch, so
            // a failed statement close still lets the connection close; both failures are logged
            // twice, once to each logger.
            if (stmt != null)
            {
                stmt.close();
            }
        }
        catch (SQLException e)
        {
            getLogger().error("An error occured on closing the statement", e);
            AdminLogger.logError(DatabaseConfiguration.class, "close", "***Close statement failed", e);
        }

        try
        {
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (SQLException e)
        {
            getLogger().error("An error occured on closing the connection", e);
            AdminLogger.logError(DatabaseConfiguration.class, "close", "***Close connection failed", e);
        }
    }


}
