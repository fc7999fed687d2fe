/*
 * Registers two string attributes in a datastore's library server and can attach the name
 * attribute to one item type. It works through the datastore API where it can and through direct
 * SQL on the system tables where it cannot. main connects, calls createNameAttrIfNeeded,
 * createTitleAttrIfNeeded and, when an item type is named, addAttrToItemTypeIfNeeded, then
 * disconnects; the public methods can also be called with an already connected datastore. Creating
 * an attribute writes keyword and definition rows in one JDBC transaction and then rereads the
 * definition through the API. Each JDBC connection comes from starting a datastore transaction and
 * is handed back by committing it, so getConnectionFromDs and releaseConnectionFromDs must always
 * be paired.
 */
package com.ibm.ecm.dm;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletRequest;

/**
 * Only static members and constants; no state is kept between calls beyond what the passed
 * datastore holds.
 */
public class CMAttrs {
	//Name attr only needs to be registered once for a database, as it is used naturally on all item types.
	//Name attr only is created if it does not exist.
	public static final String NAME_ATTR_NAME = "ICM$NAME";		
	//Title attr only needs to be registered once for a database, as it is used naturally on all item types.
	//Title attr only is created if it does not exist.
	public static final String TITLE_ATTR_NAME = "ICM$TITLE";		
    /**
     * Used as the default value in three places when the attribute is not nullable: the attribute
     * definition, the DEFAULTVALUE of the component attrs row, and the DEFAULT clause of the added
     * column.
     */
    public static final String DEFAULT_NAME = "ICM$DEFAULTNAME";
		
	public static void main(String[] args) throws DKException, Exception {
		// Connect to the system database.
		final String methodName = "main";
		// Stays null in main because there is no servlet context; every Logger call here receives
		// it as is.
		ServletRequest request = null;
		String database = null;
		String userid = null;
		String pw = null;
		String itemTypeName = null;
		// Only the exact string "true" makes the attribute nullable, so "TRUE" or "yes" as the
		// fifth argument both give a non-nullable attribute.
		String nullableSt = "true";
		String options = "";
		// With fewer than three arguments the usage text goes to the debug log and nothing
		// connects.
		if (args.length < 3) {
			Logger.logDebug(CMAttrs.class, methodName, request, "Usage: ");
			Logger.logDebug(CMAttrs.class, methodName, request, "  java tNexusAttrs <database> <userName> <password> <itemTypeName> <nullable true|false> <connectString>");
			Logger.logDebug(CMAttrs.class, methodName, request, "  *** First three parameters are required, exiting...");
            Logger.logDebug(CMAttrs.class, methodName, request, "");
			return;
		}
		if (args.length > 0)
			database = args[0];
		if (args.length > 1)
			userid = args[1];
		if (args.length > 2)
			pw = args[2];
		if (args.length > 3)
			itemTypeName = args[3];
		if (args.length > 4)
			nullableSt = args[4]; //"true"
		if (args.length > 5)
			options = args[5]; //"jdbc;ds;sharedDatastore" "jdbc;new"
		
        DKDatastoreICM ds = new DKDatastoreICM();
        Logger.logDebug(CMAttrs.class, methodName, request, "Connecting to datastore " + database + " with userid: " + userid);
        // The sixth argument goes straight to connect as its option string; a failure here throws
        // out of main before any attribute work runs.
        ds.connect(database, userid, pw, options);
        Logger.logDebug(CMAttrs.class, methodName, request, "Connected to datastore.");
 		//add attr if it does not already exist
		createNameAttrIfNeeded(request, ds);
		//add attr if it does not already exist
		createTitleAttrIfNeeded(request, ds);
		//if requested, add attr if it does not already exist
		if (itemTypeName != null) {
			// Runs only when a fourth argument was given, after both global attributes have been
			// checked or created.
			addAttrToItemTypeIfNeeded(request, ds, itemTypeName, nullableSt.equals("true"));
		}
		Logger.logDebug(CMAttrs.class, methodName, request, "\nDisconnect from datastore " + database);
        ds.disconnect();
        ds.destroy();
	}
	
    //Name attr is added to the item type if item type does not already have a $Name attribute.
	//Throws exception if error occurs
	public static void addAttrToItemTypeIfNeeded(ServletRequest request, DKDatastoreICM ds, String itemTypeName, boolean nullable) throws DKException, Exception {
		final String methodName = "addAttrToItemTypeIfNeeded";
		DKItemTypeDefICM itemType = null;
		DKAttrDefICM itAttr = null;
		boolean ready = false;
		Logger.logDebug(CMAttrs.class, methodName, request, "Item type to create names for: " + itemTypeName);
		
		// Null both when no entity has that name and when the entity is a view, so both cases end
		// here with the same log and return.
		itemType = retrieveItemTypeByName(request, ds, itemTypeName);
		if (itemType == null) {
			Logger.logDebug(CMAttrs.class, methodName, request, "\n*** Item type specified does not exist!  Exit...\n");
			return;
            }
		// Classification 3 is the part item type the log message names; such item types are left
		// unchanged.
		if (itemType.getClassification() == 3) {
			Logger.logDebug(CMAttrs.class, methodName, request, "\n*** Name attribute may not be added to a Part item type!  Exit...\n");			
			return;
			}
        if (itemType.isHierarchical()) {
			Logger.logDebug(CMAttrs.class, methodName, request, "\n*** Name attribute may not be added to a Hierarchical item type!  Exit...\n");			
			return;
        }
        itAttr = (DKAttrDefICM)itemType.getAttr(NAME_ATTR_NAME);
		if (itAttr == null) { //Exists at the top level?
			// False means the access module status was still -1 when itemTypeIsReady's 30 second
			// limit ran out, not that the attribute add failed.
			ready = addAttrToItemType(request, ds, itemType, nullable);
			if (!ready) {
				Logger.logDebug(CMAttrs.class, methodName, request, "*** Access module for item type: " + itemTypeName + " is not ready.");
				Logger.logDebug(CMAttrs.class, methodName, request, "    Likely this is because deferred DDL is enabled and the DDL has not been run.");
				Logger.logDebug(CMAttrs.class, methodName, request, "    Please run the DDL and retry running this program.");			
				return;
			} else
				itemType = retrieveItemTypeByName(request, ds, itemTypeName);
		}else {
			Logger.logDebug(CMAttrs.class, methodName, request, "The name attribute already exists in the item type.");
		}
	}
	
	//The Name attribute is only added if it does not already exist.
	public static void createNameAttrIfNeeded(ServletRequest request, DKDatastoreICM ds) throws DKException, Exception {
		final String methodName = "createNameAttrIfNeeded";
		//Check if Name attr has already been added; if not, add it.
		Logger.logDebug(CMAttrs.class, methodName, request, "\nLibrary Server version:  " + ds.getLSVersion());
		Logger.logDebug(CMAttrs.class, methodName, request, "Library Server database: " + getLSDbPlatformString(ds));
		Logger.logDebug(CMAttrs.class, methodName, request, "\nAPI Version:             " + ds.getAPIVersion());
		// The API check runs before the server check; either failure only logs and returns, so
		// main still goes on to the title attribute and the item type step.
		if (!APIIs843OrHigher(ds)) {
			Logger.logDebug(CMAttrs.class, methodName, request, "\n*** Tool only supports 8.4.3 CM API or higher!  Exit...\n");
			return;
		}
		if (!serverIs842OrAbove(ds)) {
			Logger.logDebug(CMAttrs.class, methodName, request, "\n*** Tool only supports 8.4.2 CM server or higher!  Exit...\n");
			return;
		}
		// Null means the datastore definition has no attribute of this name yet.
		DKAttrDefICM nameAttr = retrieveAttrByName(ds, NAME_ATTR_NAME);
		if (nameAttr == null) {
			// createNameAttr throws if the attribute still cannot be read back afterwards, so
			// reaching the next line means it exists.
			nameAttr = createNameAttr(request, ds, NAME_ATTR_NAME, "Name");
		} else {
			Logger.logDebug(CMAttrs.class, methodName, request, "Attribute: " + NAME_ATTR_NAME + " already exists.");
	    }
	}
	
	//The Title attribute is only added if it does not already exist.
	public static void createTitleAttrIfNeeded(ServletRequest request, DKDatastoreICM ds) throws DKException, Exception {
		final String methodName = "createTitleAttrIfNeeded";
		//Check if Title attr has already been added; if not, add it.
		Logger.logDebug(CMAttrs.class, methodName, request, "\nLibrary Server version:  " + ds.getLSVersion());
		Logger.logDebug(CMAttrs.class, methodName, request, "Library Server database: " + getLSDbPlatformString(ds));
		Logger.logDebug(CMAttrs.class, methodName, request, "\nAPI Version:             " + ds.getAPIVersion());
		//Make sure 8.4.3 API is in use.
		if (!APIIs843OrHigher(ds)) {
			Logger.logDebug(CMAttrs.class, methodName, request, "\n*** Supports 8.4.3 CM API or higher!  Exit...\n");
			return;
		}
		if (!serverIs842OrAbove(ds)) {
			Logger.logDebug(CMAttrs.class, methodName, request, "\n*** Tool only supports 8.4.2 CM server or higher!  Exit...\n");
			return;
			}
		DKAttrDefICM nameAttr = retrieveAttrByName(ds, TITLE_ATTR_NAME);
		if (nameAttr == null) {
			// Same creation path as the name attribute, with "Title" as the description text
			// stored in the keyword rows.
			nameAttr = createNameAttr(request, ds, TITLE_ATTR_NAME, "Title");
		} else {
			Logger.logDebug(CMAttrs.class, methodName, request, "Attribute: " + TITLE_ATTR_NAME + " already exists.");
		}
	}
	
	//Adds the Name attr to the item type, creating the attr first if needed.
    //Returns true if the item type's access module is ready afterwards.
	//Throws exception if error occurs
	private static boolean addAttrToItemType(ServletRequest request, DKDatastoreICM ds, DKItemTypeDefICM itemType, boolean nullable) throws DKException, Exception {
		final String methodName = "addAttrToItemType";
		boolean ready = false;
		// Looked up again because the attribute may exist in the datastore without being on this
		// item type, which is the case the caller checked.
		DKAttrDefICM nameAttr = retrieveAttrByName(ds, NAME_ATTR_NAME);
		Logger.logDebug(CMAttrs.class, methodName, request, "Add attribute: " + NAME_ATTR_NAME + " to item type: " + itemType.getName() + " nullable: " + nullable);
		if (nameAttr == null) {
			nameAttr = createNameAttr(request, ds, NAME_ATTR_NAME, "Name");
            }
		// The nullable flag and default set here reach the SQL path through isNullable,
		// getAttrFlag and getDefaultType, and the API path through addAttr.
		if (!nullable) {
			Logger.logDebug(CMAttrs.class, methodName, request, "  Name attribute will not be nullable.  Default name set to: " + DEFAULT_NAME);			
			nameAttr.setNullable(false);
			nameAttr.setDefaultType((short) 6);
			nameAttr.setDefaultValue(DEFAULT_NAME);
		} else {
			nameAttr.setNullable(true);	
		}
		//Use direct SQL on an 8.4.3 GA server or with an API below 8.4.3 fix pack 1.
		if (serverIs843Ga(ds) || APIIsBelow843FixPack1(ds)) {
			addAttrToItemTypeWithSql(request, ds, itemType, nameAttr);
		} else {
			itemType.addAttr(nameAttr);
			itemType.update();
		}
		Logger.logDebug(CMAttrs.class, methodName, request, "  Add attribute committed.");
		// Either path leaves the access module to be rebuilt, so the add is only reported usable
		// after the status poll succeeds.
		ready = itemTypeIsReady(request, itemType, 30);
		return ready;
	}
	
	/**
	 * Adds the attribute by writing component attr and view attr rows, adding a column to the item
	 * type's table, stamping the item type as changed and marking its access module invalid. All
	 * of this runs in one datastore transaction, which is committed before the component type is
	 * rebuilt and the definition cache is cleared.
	 */
	private static void addAttrToItemTypeWithSql(ServletRequest request, DKDatastoreICM ds, DKItemTypeDefICM itemType, DKAttrDefICM nameAttr) throws DKException, Exception {
		final String methodName = "addAttrToItemTypeWithSql";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "";
		
		try {
	    	Logger.logDebug(CMAttrs.class, methodName, request, "Adding attribute directly with SQL...");
	    	conn = getConnectionFromDs(ds);
			int compTypeId = itemType.getComponentTypeId();
	        //Get the max sequence number in use
	        String maxSeqNumUsedSql = "SELECT MAX(SEQUENCENUM) FROM " + getSchema(ds) + "ICMSTCOMPATTRS WHERE COMPONENTTYPEID = ?"; 
	        // The 1 is kept only if the query returns no row; MAX over no rows returns one NULL
	        // row, which getShort reads as 0, so the new sequence number is still 1.
	        short maxSeqInUse = 1;
			Logger.logDebug(CMAttrs.class, methodName, request, "Get sequence number sql: " + maxSeqNumUsedSql);			
	        stmt = conn.prepareStatement(maxSeqNumUsedSql);
	        stmt.setInt(1, compTypeId);
	        rs = stmt.executeQuery();
	        if (rs.next()) 
	        	maxSeqInUse = rs.getShort(1);
	    	rs.close();
	    	stmt.close();
	    	// Example: highest sequence 7 gives 8 for both inserted rows.
	    	maxSeqInUse++;
	    	// A highest sequence of 32767 wraps to -32768 on the increment, and this resets it to
	    	// 1.
	    	if (maxSeqInUse <= 0)
	    		maxSeqInUse = 1;
	    	   	
	    	//Insert into Entity Component Attrs table - in the absence of an API to do this...
	    	sql = "INSERT INTO " + getSchema(ds) + "ICMSTCOMPATTRS (COMPONENTTYPEID, ATTRIBUTEID, ATTRIBUTEGROUP, SEQUENCENUM, "
	    		   + "ATTRFLAGS, DEFAULTTYPE, MINIMUMVALUE, MAXIMUMVALUE, DEFAULTVALUE)" 
	    		   + "VALUES (?,?,0,?,?,?,0,0,?)";
			Logger.logDebug(CMAttrs.class, methodName, request, "Insert into comp attrs...");				
	    	stmt = conn.prepareStatement(sql);
	    	stmt.setInt(1, compTypeId);
	    	stmt.setInt(2, nameAttr.getIntId());
	    	stmt.setShort(3, maxSeqInUse);
	    	stmt.setShort(4, nameAttr.getAttrFlag());
	    	stmt.setShort(5, nameAttr.getDefaultType());	    	
			// Parameter 6 is DEFAULTVALUE, written only when the attribute is not nullable,
			// matching the default set on the definition.
			if (!nameAttr.isNullable())
					stmt.setString(6, DEFAULT_NAME);
			else
			    stmt.setString(6, null);
	    	stmt.executeUpdate();
	    	stmt.close();	    		
	    		
	    	//Insert into Entity Component ViewAttrs table - in the absence of an API to do this...
	    	sql = "INSERT INTO " + getSchema(ds) + "ICMSTCOMPVIEWATTRS (COMPONENTVIEWID,ATTRIBUTEID,ATTRIBUTEGROUP,SEQUENCENUM," 
	    		   + "ATTRIBUTEFLAGS,VIEWOPERATOR,VIEWCOMPAREVALUE)" 
	    		   + "VALUES (?,?,0,?,3,0,' ')"; 	    		  	    		 
			Logger.logDebug(CMAttrs.class, methodName, request, "Insert into comp veiw attrs...");	    		
	    	stmt = conn.prepareStatement(sql);
	    	stmt.setInt(1, compTypeId); //Whether it is supposed to be this or some other ID unknown!
	    	stmt.setInt(2, nameAttr.getIntId());
	    	stmt.setShort(3, maxSeqInUse);
	    	stmt.executeUpdate();
	    	stmt.close();	    	
	    	    	  
	    	//ALTER TABLE tableName ADD columnName datatype constraints
	    	sql = "ALTER TABLE " + getUTTableName(itemType) + " ADD " + getAttrColumn(ds, itemType, nameAttr);
	    	// The two branches differ only in type keyword and clause order: this one puts DEFAULT
	    	// before NOT NULL, the other NOT NULL before DEFAULT.
	    	if (ds.getDBType() == 1) { //Oracle
	    		sql += " VARCHAR2(256) ";
    			if (!nameAttr.isNullable())
    				sql += "DEFAULT '" + DEFAULT_NAME + "' NOT NULL";
	    	} else {
	    		sql += " VARCHAR(256) ";	
				if (!nameAttr.isNullable())					
					sql += "NOT NULL DEFAULT '" + DEFAULT_NAME + "'";
	    	}
			Logger.logDebug(CMAttrs.class, methodName, request, "Alter table to add column for the attr...");	    		
	    	// DDL with no parameters, still sent through a prepared statement on the same
	    	// connection and transaction.
	    	stmt = conn.prepareStatement(sql);
	    	stmt.executeUpdate();
	    	stmt.close();
	    		
	    	//UPDATE dbName.dbo.tableName SET column1=value WHERE keyColumn=keyValue
	    	sql = "UPDATE " + getSchema(ds) + "ICMSTITEMTYPEDEFS SET CHANGED=? WHERE ITEMTYPEID =?";
			Logger.logDebug(CMAttrs.class, methodName, request, "Update item type defs changed timestamp: " + sql);			
			// The timestamp comes from this client's clock, not the database server's.
			Timestamp ts = new Timestamp(System.currentTimeMillis());
	    	stmt = conn.prepareStatement(sql);        	
	    	stmt.setTimestamp(1, ts);
	    	stmt.setInt(2, itemType.getIntId());
	    	stmt.executeUpdate();
	    	stmt.close();
	    		
	    	// -1 is the status itemTypeIsReady waits on; the loop there ends once the rebuild sets
	    	// any other value.
	    	sql = "UPDATE " + getSchema(ds) + "ICMSTCOMPVIEWDEFS SET ACCESSMODULESTATUS = -1 WHERE COMPONENTVIEWID =?";
			Logger.logDebug(CMAttrs.class, methodName, request, "Mark component invalid sql to regen access module: " + sql);
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, compTypeId);
			stmt.executeUpdate();
	    	stmt.close();
			stmt = null;
			// Commits every SQL step above before the API rebuild; conn is set to null so the
			// finally block does not commit a second time.
			releaseConnectionFromDs(ds);
			conn = null;
	    	Logger.logDebug(CMAttrs.class, methodName, request, "Rebuild comp type...");
	    	DKDatastoreDefICM dsDef = (DKDatastoreDefICM) ds.datastoreDef();
	        dsDef.rebuildComponentType(itemType.getName());
	        dsDef.clearCache();
		} catch (Exception e) {
			// On an exception the finally block still calls releaseConnectionFromDs, which
			// commits, so statements that ran before the failure remain in effect.
			throw e;
		} finally {
	    	if (stmt != null)
	    		try { stmt.close(); } catch (Exception e2) {}
	    	if (conn != null)
	    		releaseConnectionFromDs(ds);
		}
	}
	
    /**
     * Returns the item type definition, or null; only the view case is logged, while a missing
     * name is reported by the caller.
     */
    private static DKItemTypeDefICM retrieveItemTypeByName(ServletRequest request, DKDatastoreICM ds, String itemTypeName) throws DKException, Exception {
    	final String methodName = "retrieveItemTypeByName";
        DKItemTypeDefICM itemType = null;
        DKDatastoreDefICM dsDef = (DKDatastoreDefICM) ds.datastoreDef();
        dkEntityDef ent = dsDef.retrieveEntity(itemTypeName);
        if (ent instanceof DKItemTypeDefICM)
        	itemType = (DKItemTypeDefICM)ent; 
        else if (ent != null) {
			Logger.logDebug(CMAttrs.class, methodName, request, "The item type name specified: " + itemTypeName + "is not valid because it is a view and not an item type.");
        	}
        return itemType;
    }	
    
	/**
	 * Polls the access module status every 5 seconds until it is not -1. timeElapsed counts only
	 * sleep time in seconds, and the limit is checked before each sleep. With 30: checks at 0, 5
	 * and up to 30 still sleep, and at 35 it returns false, after about 35 seconds and 8 status
	 * reads in total.
	 */
	public static boolean itemTypeIsReady(ServletRequest request, DKItemTypeDefICM itemType, int timeoutSecs) throws DKException, Exception {
    	final String methodName = "itemTypeIsReady";
		Logger.logDebug(CMAttrs.class, methodName, request, "Check access module status with timeout of " + timeoutSecs + ".");		
    	short status = 0;
    	long timeElapsed = 0;
    	final int SLEEP_INTERVAL = 5000;	//5 seconds between checks
    	DKDatastoreDefICM dsDef = (DKDatastoreDefICM) itemType.getDatastore().datastoreDef();
		status = dsDef.getAccessModuleStatus(itemType.getIntId(), -1);
		while (status == -1) { //access module still being rebuilt
			if (timeElapsed > timeoutSecs)
				return false;
			Logger.logDebug(CMAttrs.class, methodName, request, "  Item type is not ready, wait 5 seconds and try again...");
			Thread.sleep(SLEEP_INTERVAL);
			status = dsDef.getAccessModuleStatus(itemType.getIntId(), -1);			
			timeElapsed = timeElapsed + (SLEEP_INTERVAL / 1000);
		}
		// Any status other than -1 counts as ready, including one read on the first call with no
		// wait.
		return true;
    }
	
    /**
     * Builds the item type's table name from its component type id padded to five digits. Example:
     * 123 becomes "0000123", the last five characters give "00123", and the result is
     * "<schema>ICMUT00123001". Ids of five or more digits are used unpadded.
     */
    private static String getUTTableName(DKItemTypeDefICM itemType) throws DKException, Exception {
        DKDatastoreICM ds = (DKDatastoreICM) itemType.getDatastore();
        int compID = itemType.getComponentTypeId(); 
    	String cs = Integer.toString(compID);
        //force the length to be five digits
        if (cs.length() < 5){
        	cs = "0000" + cs;
        	cs = cs.substring(cs.length() - 5);
        }
        return getSchema(ds) + "ICMUT" + cs + "001"; 
    }

    /**
     * With a null attribute this returns an SQL null expression rather than a column name. Ids
     * below 1000 and ids whose high 16 bits are 1 to 999 use the attribute name. Otherwise the
     * name is "ATTR" plus the padded high and low 16-bit parts. Example: 1005 has high part 0 and
     * low part 1005, giving "ATTR0000001005".
     */
    private static String getAttrColumn(DKDatastoreICM ds, DKItemTypeDefICM itemType, DKAttrDefICM attr) throws DKException, Exception {
        String columnName = null;       
        if (attr == null) {
            //DB2 on z/OS does not allow NULL as a default, so use NULLIF(0,0) there.
            if (ds.getDBType() == 0 && ds.platform() == 3) {            	
                return  "NULLIF(0 , 0)";
            }
            else {            	
                return "cast(NULL as CHAR)";
            }
        }
        int attrId = attr.getIntId();
        
    	final int RESERVED_SYSTEM_ATTR_LIMIT = 1000;
        if (attrId < RESERVED_SYSTEM_ATTR_LIMIT){
                columnName = attr.getName();
            }
            else {
	    		final int ATTR_ID_MASK = 0x0000ffff; 		//high 16 bits are zero		
	    		int aID = attrId & ATTR_ID_MASK;
	    		int gID = attrId >> 16;
	    		if (gID > 0 && gID < RESERVED_SYSTEM_ATTR_LIMIT){  
	    			columnName = attr.getName();
	    		}
	    		else {
	    			String gs = Integer.toString(gID);
	    			if (gs.length() < 5){
	    				//force the length to be five digits
	    				gs = "0000" + gs;
	    				gs = gs.substring(gs.length() - 5);
	    			}
	    			String as = Integer.toString(aID);
	    			if (as.length() < 5){
	    				//force the length to be five digits
	    				as = "0000" + as;
	    				as = as.substring(as.length() - 5);
	    			}
	    			columnName = "ATTR" + gs + as; 
	    		}
            }
        return columnName;
    }

	/**
	 * Creates the keyword and attribute definition rows on a connection with autocommit off. The
	 * max keyword is raised to at least 1000, one keyword row is added per language, and an
	 * attribute definition row is added whose id is that keyword code. Commits only if all three
	 * steps changed rows and rolls back otherwise, then restores autocommit, commits the datastore
	 * transaction and rereads the attribute through the API.
	 */
	private static DKAttrDefICM createNameAttr(ServletRequest request, DKDatastoreICM ds, String name, String desc) throws Exception {
		final String methodName = "createNameAttr";
		// Taken before the try, so a failure starting the transaction skips the cleanup in the
		// finally block.
		Connection conn = getConnectionFromDs(ds);
		DKAttrDefICM nameAttr = null;
		boolean alreadyExists = false;
		boolean autoCommit = true;
		boolean commitWork = false;
		
		PreparedStatement stmtQueryKeyword = null;
		PreparedStatement stmtUpdateMaxKeword = null;
		PreparedStatement stmtInsertKeyword = null;
		PreparedStatement stmtInsertAttrdefs = null;
		ResultSet rs = null;
		
		try {
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			//Check to see if we already have this registered
			String sqlQueryKeyword = "SELECT COUNT(1) FROM " + getSchema(ds) + "ICMSTNLSKEYWORDS WHERE "
								+ "LANGUAGECODE='ENU' AND " //Use the U.S. English entry!
								+ " KEYWORDCLASS=1 AND KEYWORDNAME='" + name + "'";
						
			stmtQueryKeyword = conn.prepareStatement(sqlQueryKeyword);
			stmtQueryKeyword.setFetchSize(1);
			stmtQueryKeyword.setMaxRows(1);
			rs = stmtQueryKeyword.executeQuery();
			if (rs.next()) {
				// Only a count of exactly 1 counts as existing; a count of 2 goes on, but the NOT
				// EXISTS guards below then change no rows and the work is rolled back.
				alreadyExists = 1 == rs.getInt(1);
			}
			if (!alreadyExists) { //we need to add keyword, attr, and create the attr in the database
				//update the max keyword available
				String sqlUpdateMaxKeword = "UPDATE " + getSchema(ds) + "ICMSTMAXKEYWORD SET MAXKEYWORD ="
								+ " (SELECT (CASE WHEN 1000>MAX(MAXKEYWORD)+1 THEN 1000 ELSE max(MAXKEYWORD)+1 END)"
								+ " FROM " + getSchema(ds) + "ICMSTMAXKEYWORD WHERE KEYWORDCLASS=1) "
								+ " WHERE KEYWORDCLASS=1 AND NOT EXISTS "
								+ " (SELECT 1 FROM " + getSchema(ds) + "ICMSTNLSKEYWORDS B WHERE B.LANGUAGECODE = 'ENU' AND " 
								+ " B.KEYWORDCLASS = 1 AND B.KEYWORDNAME = '" + name + "')";
								
                Logger.logDebug(CMAttrs.class, methodName, request, "SQL: " + sqlUpdateMaxKeword);
				stmtUpdateMaxKeword = conn.prepareStatement(sqlUpdateMaxKeword);
				int numrows = stmtUpdateMaxKeword.executeUpdate();
				// Zero rows means the keyword was already present, so commitWork stays false and
				// the finally block rolls back.
				if (numrows > 0) {	//Now insert the name into the keywords table and give it a keyword value
					// Inserts one row for each language in ICMSTNLSLANGUAGES, all with the new max
					// keyword as code. The ENU row gets the description as is and the others get
					// it with a leading '*', so "Name" becomes "Name" and "*Name".
					String sqlInsertKeyword = " INSERT INTO " + getSchema(ds) + "ICMSTNLSKEYWORDS (KEYWORDCLASS, LANGUAGECODE, KEYWORDCODE,"
												+ " KEYWORDNAME, KEYWORDDESCRIPTION) SELECT 1, LANGUAGECODE, (SELECT MAXKEYWORD "
												+ " FROM " + getSchema(ds) + "ICMSTMAXKEYWORD WHERE keywordclass=1 and languagecode = 'ENU'), '"
												+ name + "',  CASE WHEN "
												+ " LANGUAGECODE='ENU' THEN '' ELSE '*' END || '" + desc + "'"
												+ " FROM " + getSchema(ds) + "ICMSTNLSLANGUAGES A  "
												+ " WHERE NOT EXISTS (SELECT 1 FROM " + getSchema(ds) + "ICMSTNLSKEYWORDS B WHERE B.LANGUAGECODE = 'ENU' " 
												+ " AND B.KEYWORDCLASS = 1 AND B.KEYWORDNAME = '" + name + "')";
                    Logger.logDebug(CMAttrs.class, methodName, request, "SQL: " + sqlInsertKeyword);
					stmtInsertKeyword = conn.prepareStatement(sqlInsertKeyword);
					numrows = stmtInsertKeyword.executeUpdate();
					if (numrows > 0) {
						//now insert the name as a new attribute definition
						String sqlInsertAttrdefs = "INSERT INTO " + getSchema(ds) + "ICMSTATTRDEFS "
								   + "(ATTRIBUTEID, ATTRSQLTYPE, ATTRLENGTH, ATTRSCALE, ATTRFLAGS)"
								   + " SELECT KEYWORDCODE, 448, 256, 0, 0 FROM " + getSchema(ds) + "ICMSTNLSKEYWORDS A WHERE "
								   + " LANGUAGECODE = 'ENU' AND KEYWORDCLASS = 1 AND KEYWORDNAME = '" + name + "' AND"
								   + " NOT EXISTS (SELECT 1 FROM " + getSchema(ds) + "ICMSTATTRDEFS B WHERE A.KEYWORDCODE = B. ATTRIBUTEID AND"
								   + " A.KEYWORDCLASS = 1 AND A.KEYWORDNAME = '" + name + "')";
                        Logger.logDebug(CMAttrs.class, methodName, request, "SQL: " + sqlInsertAttrdefs);
						stmtInsertAttrdefs = conn.prepareStatement(sqlInsertAttrdefs);
						numrows = stmtInsertAttrdefs.executeUpdate();
						if (numrows > 0)
							commitWork = true;						
					}
				}
			}
		
		} catch (SQLException e) {
			throw e;
		} finally {
				if (rs != null)
					try { rs.close(); } catch (SQLException e2) {}
			    if (stmtQueryKeyword != null)
			    	try { stmtQueryKeyword.close(); } catch (SQLException e2) {}
			    if (stmtUpdateMaxKeword != null)
			    	try { stmtUpdateMaxKeword.close(); } catch (SQLException e2) {}
			    if (stmtInsertKeyword != null)
			    	try { stmtInsertKeyword.close(); } catch (SQLException e2) {}
			    if (stmtInsertAttrdefs != null)
			    	try { stmtInsertAttrdefs.close(); } catch (SQLException e2) {}
			    // JDBC commit or rollback happens before the datastore transaction is committed; a
			    // failing commit is not caught and propagates.
			    if (commitWork)
			    	conn.commit();
			    else 
			    	try { conn.rollback(); } catch (SQLException e2) {}
			    try {
			    	conn.setAutoCommit(autoCommit);
			    } catch (SQLException e3) {}
			    // Runs whether or not anything was written, ending the transaction started by
			    // getConnectionFromDs.
			    releaseConnectionFromDs(ds);
			}
		// Rereads even when nothing was written, so an attribute that already existed is returned
		// without the "created" log.
		nameAttr = retrieveAttrByName(ds, name);
		if (nameAttr == null)
			throw new Exception("Could not retrieve or create" + name + "attribute");
		else {
			if (commitWork)
				Logger.logDebug(CMAttrs.class, methodName, request, "Attribute: " + name + " created.");			
		}
		return nameAttr;
	}	
	
	/**
	 * Each call starts a new datastore transaction and returns the JDBC connection under it, which
	 * releaseConnectionFromDs later commits.
	 */
	private static Connection getConnectionFromDs(DKDatastoreICM ds) throws DKException, Exception {
		Connection conn = null;
		ds.startTransaction();
		conn = (Connection) ds.handle("ICM").handle();
		return conn;
	}
	
	private static void releaseConnectionFromDs(DKDatastoreICM ds) throws DKException, Exception {
		// Only commits the datastore transaction; the connection itself stays owned by the
		// datastore.
		ds.commit();
	}
	
	private static DKAttrDefICM retrieveAttrByName(DKDatastoreICM ds, String attrName) throws DKException, Exception {
		DKAttrDefICM attr = null;
		DKDatastoreDefICM dsDef = (DKDatastoreDefICM) ds.datastoreDef();
        attr = (DKAttrDefICM) dsDef.retrieveAttr(attrName);
		return attr;
	}

	/**
	 * Gives the prefix put in front of every system table name: a schema "S" gives "S.", and a
	 * blank schema gives no prefix, so names are unqualified.
	 */
	public static String getSchema(DKDatastoreICM ds) throws Exception {
		String schema = ds.schemaName().trim();
		if (!schema.equals(""))
			schema += ".";
		return schema;
	}
	
	/**
	 * Builds text such as "DB2 on AIX - version: " plus the driver's product version, for logging
	 * only. Any database type other than 0 is labelled Oracle, and platform codes outside 0 to 9
	 * add no platform name. Takes a connection only for its metadata and commits in the finally
	 * block.
	 */
	public static String getLSDbPlatformString(DKDatastoreICM ds) throws Exception {
		DatabaseMetaData dbmd = null;
		String platString = null;
		Connection conn = null;
		try {
			conn = getConnectionFromDs(ds);
			if (ds.getDBType() == 0) 
				platString = "DB2 on ";
			else 
				platString = "Oracle on ";
			if (ds.platform()  == 0)
				platString += "Windows";
			if (ds.platform()  == 1)
				platString += "AIX";
			if (ds.platform()  == 2)
				platString += "Solaris";
			if (ds.platform()  == 3)
				platString += "z/OS";
			if (ds.platform()  == 4)
				platString += "Linux";
			if (ds.platform()  == 5)
				platString += "iSeries";
			if (ds.platform()  == 6)
				platString += "HP";
			if (ds.platform()  == 7)
				platString += "Solaris x86";
			if (ds.platform()  == 8)
				platString += "HP IA64";
			if (ds.platform()  == 9)
				platString += "zLinux";
			//Add DB version to string.
			dbmd = conn.getMetaData();
			platString += " - version: " + dbmd.getDatabaseProductVersion();
		} catch (Exception e) {
			throw e;
		} 
		finally {
			releaseConnectionFromDs(ds);
		}
		return platString;
	}

	//Returns true if server is 8.4.2 or above
	private static boolean serverIs842OrAbove(DKDatastoreICM ds) {
		String lsVersion = ds.getLSVersion();
		if (lsVersion.compareTo("8.4.02.000") >= 0) {
			return true;
		}
		return false;
	}
	
	//Returns true if server version is below 8.4.3
	private static boolean serverIsBelow843(DKDatastoreICM ds) {
		String lsVersion = ds.getLSVersion();
		if (lsVersion.compareTo("8.4.03.000") < 0) {
			return true;
		}
		return false;
	}
	
	//Returns true if server version is 8.4.3.000
	private static boolean serverIs843Ga(DKDatastoreICM ds) {
		String lsVersion = ds.getLSVersion();
		if (lsVersion.equals("8.4.03.000")) {
			return true;
		}
		return false;
	}
	
	//Check if 8.4.3 API or higher used
	private static boolean APIIs843OrHigher(DKDatastoreICM ds) {
		String apiVersion = ds.getAPIVersion();
		// API version strings have single-digit middle segments, unlike the server's, so they are
		// compared with their own form of threshold.
		if (apiVersion.compareTo("8.4.3.000") >= 0) {
			return true;
		}
		return false;
	}
	
	//Check if the API is below 8.4.3 fix pack 1
	private static boolean APIIsBelow843FixPack1(DKDatastoreICM ds) {
		String apiVersion = ds.getAPIVersion();
		if (apiVersion.compareTo("8.4.3.100") < 0) {
			return true;
		}
		return false;
	}
}
