package com.ibm.ecm.configuration;

import com.ibm.ecm.event.MessageQueue;
import com.ibm.ecm.event.annotations.EventAnnotation;
import com.ibm.ecm.event.messages.ForwardedMessage;
import com.ibm.ecm.serviceability.NonServiceLogger;

import java.lang.annotation.Annotation;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Implements a message queue that resides on a shared database. Connection to the datasource is
 * obtained from the {@link DataStore} utility class.
 */
public class DatabaseMessageQueue implements MessageQueue {

	/**
	 * Building Calendar object once rather than risking multiple calls to
	 * Calendar.getInstance() returning different Calendar objects.
	 */
	private static final Calendar GMT_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	
	/**
	 * Treated as a disconnect only when this error code and DISCONNECT_SQL_STATE both match. Any
	 * other SQLException is logged with its stack trace.
	 */
	private static final int DISCONNECT_ERROR_CODE = -4499;
	
	private static final String DISCONNECT_SQL_STATE = "08001";
	
	private static final String ID_COLUMN = "ID"; //$NON-NLS-1$

	private static final String ACTION_COLUMN = "ACTION"; //$NON-NLS-1$

	private static final String QUALIFIERS_COLUMN = "QUALIFIERS"; //$NON-NLS-1$

	private static final String DATA_COLUMN = "DATA"; //$NON-NLS-1$

	private static final String MESSAGECLASS_COLUMN = "MESSAGECLASS"; //$NON-NLS-1$

	private static final String CREATETIME_COLUMN = "CREATETIME"; //$NON-NLS-1$

	private static final String NODEID_COLUMN = "NODEID"; //$NON-NLS-1$

	/**
	 * MessageFormat inserts the schema name as text, not as a bound parameter. On an empty table
	 * MAX returns SQL NULL, which getLong reads as 0.
	 */
	private static final String MAX_ID_SQL = "SELECT MAX(ID) FROM {0}.EVENTLOG"; //$NON-NLS-1$

	/**
	 * Skips rows that this node wrote itself. Ascending order leaves lastRetrievedMessageId at the
	 * highest ID read once the loop ends.
	 */
	private static final String USING_ID_SQL = "SELECT * FROM {0}.EVENTLOG WHERE (ID > ? AND NODEID <> ?) ORDER BY ID ASC"; //$NON-NLS-1$

	private static final String PUBLISH_SQL = "INSERT INTO {0}.EVENTLOG (ACTION, QUALIFIERS, DATA, MESSAGECLASS, CREATETIME, NODEID) VALUES (?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$

	private static final String PRUNE_SQL = "DELETE FROM {0}.EVENTLOG WHERE (CREATETIME < ?)"; //$NON-NLS-1$

	private DataStore dataStore;

	private String schemaName;

	private boolean isAvailable = false;
	
	/**
	 * Only rows with an ID above this are pulled. The constructor moves it to the current maximum,
	 * so rows present at startup are never delivered.
	 */
	private long lastRetrievedMessageId = -1;

	private CleanUpProcess cleanupProcess;

	/**
	 * Constructor.
	 */
	public DatabaseMessageQueue() {
		dataStore = DataStore.globalDataStore();
		schemaName = dataStore.getSchemaName();
		
		// Database needs a schema name and a datasource object.
		if (schemaName != null && !schemaName.isEmpty()
				&& dataStore.getDataSource() != null) {
			lastRetrievedMessageId = getLastMessageId();

			// The cleanup thread starts only when a schema and a data source exist. Otherwise
			// isAvailable stays false and shutdown has nothing to stop.
			cleanupProcess = new CleanUpProcess(this);

			isAvailable = true;
		} else {
			NonServiceLogger.logWarning(this, "constructor", "The schema name or data source is null. Not started."); //$NON-NLS-1$
		}
	}

	/**
	 * Retrieves the highest ID used in the database -- all messages above this value are considered 'current'
	 * @return The max Id value, or -1 if there isn't one.
	 */
	private long getLastMessageId() {
		String methodName = "getLastMessageId"; //$NON-NLS-1$
		NonServiceLogger.logEntry(this, methodName);

		long lastMessageId = -1;

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// Get a connection to the database and prepare the sql query.
			conn = getConnection();
			String sqlQuery = MessageFormat.format(MAX_ID_SQL, schemaName);
			pstmt = conn.prepareStatement(sqlQuery);

			// Execute the query and retrieve the resulting records.
			rs = pstmt.executeQuery();

			if (rs != null && rs.next()) {
				lastMessageId = rs.getLong(1);
			}
		} catch (SQLException ex) {
			if (ex.getErrorCode() == DISCONNECT_ERROR_CODE && 
				ex.getSQLState().equalsIgnoreCase(DISCONNECT_SQL_STATE)) {
				
				// A disconnectException occurred from the datsource.
				NonServiceLogger.logError(this, methodName, "Disconnected from the datasource.  SQLState: " + ex.getSQLState()); //$NON-NLS-1$
			} else {
				NonServiceLogger.logError(this, methodName,	"Error retrieving last message id", ex); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			NonServiceLogger.logError(this, methodName,	"Error retrieving a database connection", ex); //$NON-NLS-1$
		} finally {
			// Under JDBC, closing the statement also closes its ResultSet, so rs needs no separate
			// close.
			cleanupConnection(conn, pstmt);
		}

		NonServiceLogger.logExit(this, methodName, "lastMessageId: " + lastMessageId); //$NON-NLS-1$
		return lastMessageId;
	}

	/**
	 * Removes all messages older than a given date from the event log. 
	 * @param expirationDateMillis Oldest time allowed -- this is GMT.
	 */
	private void pruneMessages(long expirationDateMillis) {
		String methodName = "pruneMessages"; //$NON-NLS-1$
		
		Timestamp timestamp = new Timestamp(expirationDateMillis);

		NonServiceLogger.logEntry(this, methodName, "Deleting events older than: " + timestamp); //$NON-NLS-1$
		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			// Get a connection to the database and prepare the sql query.
			conn = getConnection();
			String sqlQuery = MessageFormat.format(PRUNE_SQL, schemaName);
			pstmt = conn.prepareStatement(sqlQuery);

			// CREATETIME is written with the GMT calendar in pushMessage, so the cutoff is bound
			// with the same calendar to compare like with like.
			pstmt.setTimestamp(1, timestamp, GMT_CALENDAR);

			pstmt.executeUpdate();
		} catch (SQLException ex) {
			if (ex.getErrorCode() == DISCONNECT_ERROR_CODE && 
				ex.getSQLState().equalsIgnoreCase(DISCONNECT_SQL_STATE)) {

				// A disconnectException occurred from the datsource.
				NonServiceLogger.logError(this, methodName, "Disconnected from the datasource.  SQLState: " + ex.getSQLState()); //$NON-NLS-1$
			} else {
				NonServiceLogger.logError(this, methodName,	"Error pruning the table: ", ex); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			NonServiceLogger.logError(this, methodName,	"Error retrieving a database connection", ex); //$NON-NLS-1$
		} finally {
			cleanupConnection(conn, pstmt);
		}

		NonServiceLogger.logExit(this, methodName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAvailable() {
		return isAvailable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ForwardedMessage[] pullMessages(String instanceId) {
		String methodName = "pullMessages"; //$NON-NLS-1$
		NonServiceLogger.logEntry(this, methodName, "Called from: " + instanceId); //$NON-NLS-1$

		ArrayList<ForwardedMessage> messageArray = new ArrayList<ForwardedMessage>();

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// Get a connection to the database and prepare the sql query.
			conn = getConnection();
			String sqlQuery = MessageFormat.format(USING_ID_SQL, schemaName);
			pstmt = conn.prepareStatement(sqlQuery);

			// The first pull uses the maximum ID found at startup. Each later pull continues from
			// the last ID read.
			pstmt.setLong(1, lastRetrievedMessageId);
			pstmt.setString(2, instanceId);

			// Execute the query and retrieve the resulting records.
			rs = pstmt.executeQuery();

			if (rs != null) {
				while (rs.next()) {
					try {
						// The ID is recorded before the other columns are parsed, so a row that
						// fails below is skipped for good and not retried.
						lastRetrievedMessageId = rs.getLong(ID_COLUMN);
						String action = rs.getString(ACTION_COLUMN);
						String qualifiers = rs.getString(QUALIFIERS_COLUMN);
						String messageData = rs.getString(DATA_COLUMN);
						String messageClassName = rs.getString(MESSAGECLASS_COLUMN);
						Timestamp createTime = rs.getTimestamp(CREATETIME_COLUMN, GMT_CALENDAR);
						String nodeId = rs.getString(NODEID_COLUMN);

						Set<java.lang.annotation.Annotation> qualifierSet = null;
						if (qualifiers != null && !qualifiers.isEmpty()) {
							// Matches the comma-joined class names that pushMessage stores. Each
							// name must load with Class.forName, and one unknown name drops the
							// whole row.
							String[] qualifierArray = qualifiers.split(","); //$NON-NLS-1$
							if (qualifierArray != null && qualifierArray.length > 0) {
								// Create a Annotation set based on the list of qualifiers.
								ArrayList<java.lang.annotation.Annotation> annotationList = new ArrayList<java.lang.annotation.Annotation>();

								for (String qualifierClassName : qualifierArray) {
									Class<? extends Annotation> qualifierClass = (Class<? extends Annotation>) Class
											.forName(qualifierClassName);

									annotationList.add(new EventAnnotation(qualifierClass));
								}
								
								qualifierSet = Arrays.stream(annotationList.toArray(new java.lang.annotation.Annotation[annotationList.size()])).collect(Collectors.toSet());
							}
						}

						ForwardedMessage message = new ForwardedMessage(messageData, messageClassName, qualifierSet);
						message.setAction(action);

						messageArray.add(message);
					} catch (Exception ex) {
						NonServiceLogger.logError(this, methodName,	"Error parsing event record: ", ex); //$NON-NLS-1$
					}
				}
			}
		} catch (SQLException ex) {
			if (ex.getErrorCode() == DISCONNECT_ERROR_CODE && 
				ex.getSQLState().equalsIgnoreCase(DISCONNECT_SQL_STATE)) {

				// A disconnectException occurred from the datsource.
				NonServiceLogger.logError(this, methodName, "Disconnected from the datasource.  SQLState: " + ex.getSQLState()); //$NON-NLS-1$
			} else {
				NonServiceLogger.logError(this, methodName,	"Error retrieving the messages", ex); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			NonServiceLogger.logError(this, methodName,	"Error retrieving a database connection", ex); //$NON-NLS-1$
		} finally {
			cleanupConnection(conn, pstmt);
		}

		NonServiceLogger.logExit(this, methodName);
		// Callers receive null, not an empty array, when no new rows were read or the query
		// failed.
		return messageArray.isEmpty() ? null : messageArray.toArray(new ForwardedMessage[messageArray.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pushMessage(ForwardedMessage message, String instanceId) {
		String methodName = "pushMessage"; //$NON-NLS-1$
		NonServiceLogger.logEntry(this, methodName, "Called from: " + instanceId);  //$NON-NLS-1$

		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			// Get a connection to the database and prepare the sql query.
			conn = getConnection();
			String sqlQuery = MessageFormat.format(PUBLISH_SQL, schemaName);
			pstmt = conn.prepareStatement(sqlQuery);

			pstmt.setString(1, message.getAction());

			// Convert the Annotation set to a string.
			String qualifierString = null;
			Set<Annotation> qualifiers = message.getQualifiers();
			// A null set stores NULL. An empty set, or one holding only nulls, stores an empty
			// string. pullMessages treats both as no qualifiers.
			if (qualifiers != null) {
				StringBuilder builder = new StringBuilder();

				int index = 0;
				for (Annotation qualifier : qualifiers) {
					if (qualifier != null) {
						// Separate the qualifier values with a comma, excluding the first one.
						if (index > 0) {
							builder.append(","); //$NON-NLS-1$
						}					

						builder.append(qualifier.annotationType().getName());
						// Counts only the names appended, so a skipped null never causes a leading
						// or doubled comma.
						index++;
					}
				}

				qualifierString = builder.toString();
			}

			pstmt.setString(2, qualifierString);
			pstmt.setString(3, message.getContents());

			pstmt.setString(4, message.getMessageClassName());

			Timestamp createTime = new Timestamp(System.currentTimeMillis());
			// Stored through the GMT calendar so every node writes comparable times whatever its
			// local time zone.
			pstmt.setTimestamp(5, createTime, GMT_CALENDAR);

			pstmt.setString(6, instanceId);

			pstmt.executeUpdate();
		} catch (SQLException ex) {
			if (ex.getErrorCode() == DISCONNECT_ERROR_CODE && 
				ex.getSQLState().equalsIgnoreCase(DISCONNECT_SQL_STATE)) {

				// A disconnectException occurred from the datsource.
				NonServiceLogger.logError(this, methodName, "Disconnected from the datasource.  SQLState: " + ex.getSQLState()); //$NON-NLS-1$
			} else {
				// An error occurred from the datsource, log it.
				NonServiceLogger.logError(this, methodName, "Error pushing the message", ex); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			NonServiceLogger.logError(this, methodName,	"Error retrieving a database connection", ex); //$NON-NLS-1$
		} finally {
			cleanupConnection(conn, pstmt);
		}

		NonServiceLogger.logExit(this, methodName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown() {
		// Null when the constructor found no schema or data source, and after a first shutdown, so
		// repeated calls do nothing.
		if (cleanupProcess != null) {
			cleanupProcess.shutdown();
			cleanupProcess = null;
		}
	}

	/**
	 * Cleanup thread object.
	 */ 
	private class CleanUpProcess implements Runnable {
		/**
		 * Milliseconds. The system property overrides this, then the EVENTLOG_CLEANUP_INTERVAL
		 * environment variable. An unparsable value keeps this default.
		 */
		private int cleanup_interval_millis = 600000; // start with 10 minutes
		private long expirationDateMillis = -1;
		private DatabaseMessageQueue messageQueue;
		private volatile boolean closed = false;
		private Thread cleanupThread;

		/**
		 * Constructor.
		 * @param messageQueue The queue container object.
		 */
		public CleanUpProcess(DatabaseMessageQueue messageQueue) {
			this.messageQueue = messageQueue;
			String cleanupInterval = System.getProperty("com.ibm.ecm.event.eventlogCleanupInterval");
			if (cleanupInterval == null || cleanupInterval.isEmpty()) {
				cleanupInterval = System.getenv("EVENTLOG_CLEANUP_INTERVAL");
			}
			
			if (cleanupInterval != null && !cleanupInterval.isEmpty()) {
				try {
					cleanup_interval_millis = Integer.parseInt(cleanupInterval);
				} catch (NumberFormatException ex) {
					NonServiceLogger.logError(this, "constructor", "Error parsing the supplied EVENTLOG_CLEANUP_INTERVAL value", ex); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
				
			// Started from the constructor, so the first prune runs one interval after the queue
			// is built.
			cleanupThread = new Thread(this, "Cleanup Process"); //$NON-NLS-1$
			cleanupThread.start();
		}

		/**
		 * Sets the closed flag to true and calls the thread's join.
		 */
		public void shutdown() {
			try {
				closed = true;
				if (cleanupThread != null) {
					// Waits for run() to notice closed. Nothing interrupts the sleep, so this can
					// block for up to one full interval.
					cleanupThread.join();
				}
			} catch (InterruptedException ex) { 
				// Do nothing -- thread is shutting down anyway.
			} catch (Exception ex2) {
				NonServiceLogger.logError(this, "shutdown", "Problem stopping cleanup thread", ex2);
			} finally {
				cleanupThread = null;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			while (!closed && !Thread.currentThread().isInterrupted()) {
				try {
					// Captured before sleeping, so each prune removes rows created before the
					// interval began. With the 600000 ms default a row lives between 10 and 20
					// minutes. A row written just before time T is deleted at T+10min. A row
					// written just after T survives until the prune at about T+20min.
					expirationDateMillis = System.currentTimeMillis();
					
					// Sleep for the interval time period. 
					Thread.sleep(cleanup_interval_millis);
					
					// Verify the message queue hasn't been shutdown before running the prune process.
					if (!closed) {
						messageQueue.pruneMessages(expirationDateMillis);
					}
				} catch (InterruptedException ex) {
					// Do nothing -- thread is shutting down anyway.
				}
			}
		}
	}

	/**
	 * Retrieves a connection the the data source object.
	 * @return The connection to the database.
	 * @throws SQLException Any database errors.
	 * @throws Exception Any non-database errors.
	 */
	private Connection getConnection() throws SQLException, Exception {
		// The data source is fetched on every call rather than cached. A null one raises a plain
		// Exception, which callers log as a connection error.
		DataSource dataSource = dataStore.getDataSource();

		if (dataSource != null) {
			return dataSource.getConnection();
		} else {
			throw new Exception("The data source is null!"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Performs cleanup after a query is complete -- mainly properly closing out the connection information.
	 * @param conn The connection object.
	 * @param stmt The statement object.
	 */
	private void cleanupConnection(Connection conn, Statement stmt) {
		String methodName = "cleanupConnection"; //$NON-NLS-1$
		
		try {
			// The statement is closed before the connection. Each close has its own try, so a
			// failing statement close still lets the connection close.
			if (stmt != null && !stmt.isClosed()) {
				stmt.close();
			}
		} catch (SQLException ex) {
			NonServiceLogger.logError(this, methodName, "An error occured while closing the statement", ex); //$NON-NLS-1$
		}

		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException ex) {
			NonServiceLogger.logError(this, methodName, "An error occured while closing the connection", ex); //$NON-NLS-1$
		}
	}
}
