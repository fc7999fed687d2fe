package com.ibm.ecm.beans.cm;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.authentication.LTPASSOLogon;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.DesktopAccessUtil;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKAuthenticationData;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKConfigurationMgmtICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKDate;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceMgmtICM;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKItemTypeRelationDefICM;
import com.ibm.mm.sdk.common.DKItemTypeViewDefICM;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKParts;
import com.ibm.mm.sdk.common.DKPid;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRMConfigurationMgmtICM;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSMSCollectionDefICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKSequentialIterator;
import com.ibm.mm.sdk.common.DKStorageManageInfoICM;
import com.ibm.mm.sdk.common.DKTextICM;
import com.ibm.mm.sdk.common.DKTime;
import com.ibm.mm.sdk.common.DKTimestamp;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.DKUserGroupDefICM;
import com.ibm.mm.sdk.common.DKUserMgmtICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreDef;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkDatastoreIntICM;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkServerDef;
import com.ibm.mm.sdk.common.dkXDO;
import com.ibm.mm.sdk.server.DKDatastoreICM;
import com.ibm.websphere.security.auth.WSSubject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.servlet.http.HttpServletRequest;

/**
 *
 * <p>This object maintains a connection to a CM8 server. 
 * The connection is used for requests to retrieve items and for search requests.
 *</p>
 */
public class CMConnection extends Connection {

	private static final long serialVersionUID = -3775664095069817687L;
	
	/**
	 * "Content" marks a repository with records management enabled; "Plain" marks every other
	 * case.
	 */
	private static final String RECORD_TYPE_CONTENT  = "Content";
	private static final String RECORD_TYPE_PLAIN    = "Plain";

	private boolean folderAllItemTypesSortNotSupported = false;
	private boolean documentAllItemTypesSortNotSupported = false;
	private boolean includeAttrGroupInAttrDisplayName = true;

	/**
	 * These services are built lazily. Being transient, they are null after deserialization and
	 * are recreated by their getters.
	 */
	private transient DKDocRoutingServiceICM docRoutingService = null;
	private transient DKDocRoutingServiceMgmtICM dkDocRoutingServiceMgmt = null;
	
	private DKDatastoreICM datastore;

	private String languageCode;
	private String[] _entityNames; // the names of all entities (item-views)
	private CMEntity[] _entities; // an array of all entities
	/**
	 * True only while updateItem fills the DDO. It makes _setDDOAttributes skip values that are
	 * unchanged.
	 */
	boolean _updateItemFlag;
    /**
     * Null means not determined yet; see getDataStoreRecordType.
     */
    private String dataStoreRecordType = null;	

	/**
	 * Lists the names of the available data sources.
	 *
	 * @return The server names.
	 * @throws Exception
	 */
	public static synchronized String[] listDataSources() throws Exception
	{
		// The iterator is advanced exactly cardinality times to fill the array.
		String[] serverNames = null;
		DKDatastoreICM datastore = new DKDatastoreICM();
		dkCollection collection = datastore.listDataSources();
		serverNames = new String[collection.cardinality()];
		dkIterator iterator = collection.createIterator();
		for (int i = 0; i < serverNames.length; i++)
		{
			dkServerDef serverDef = (dkServerDef) iterator.next();
			serverNames[i] = serverDef.getName();
		}
		return serverNames;
	}	
	/**
	 * Log into the connect with the given information.
	 *
	 * @param serverName
	 *            The server name.
	 * @param userid
	 *            The user ID.
	 * @param password
	 *            The password.
	 * @param connectString
	 *            An optional connect string.
	 * @return The connection object.
	 * @throws Exception
	 */
	public static CMConnection login(String serverName, String userid,
			String password, String connectString) throws Exception 
	{
		return _connect(serverName, userid, password, null, connectString);
	}
	
	/**
	 * Change the password of the connection.
	 *
	 * @param serverName
	 *            The server name.
	 * @param userid
	 *            The user ID.
	 * @param password
	 *            The password.
	 * @param newPassword
	 *            The new password.
	 * @param connectString
	 *            An optional connect string.
	 * @return The connection object.
	 * @throws Exception
	 */
	
	public static CMConnection changePassword(String serverName, String userid, String password, String newPassword, String connectString) throws Exception
	{
		return _connect(serverName, userid, password, newPassword, connectString);
	}
	
	/**
	 * Prepends the application name. For example, "SCHEMA=X" becomes "APPLNAME=CIWEB;SCHEMA=X",
	 * and a null or empty string becomes just "APPLNAME=CIWEB".
	 */
	private static String addApplicationNameToConnectString(String connectString)
	{
		String applicationName = new String ("APPLNAME=CIWEB");
		if(connectString != null && !connectString.isEmpty())
			connectString = applicationName.concat(";").concat(connectString);
		else
			connectString = applicationName;
		return connectString;
	}
	
	/**
	 * The connect string is built in a fixed order: the application name first, then the optional
	 * new password, then TRUSTEDUSERLOGON=FALSE last. An empty newPassword is treated as no
	 * password change.
	 */
	private static CMConnection _connect(String serverName, String userid,
			String password, String newPassword, String connectString) throws Exception 
	{

		connectString = addApplicationNameToConnectString(connectString);
		if (newPassword != null && !newPassword.isEmpty()) 
		{
			// Single quotes are doubled inside the quoted value. For example, a'b gives
			// ;NPWD='a''b'.
			connectString = connectString.concat(";NPWD='"+newPassword.replace("'", "''")+"'");
		}			
		connectString = connectString.concat(";TRUSTEDUSERLOGON=FALSE");
		DKDatastoreICM datastore = new DKDatastoreICM();
		datastore.connect(serverName, userid, password, connectString);
		CMConnection connection = new CMConnection(datastore);
		return connection;
	}

	/**
	 * Connects with the token as the only credential, with no user id or password, and without the
	 * TRUSTEDUSERLOGON setting that _connect adds.
	 */
	private static CMConnection _connectLTPA(String serverName, String ltpaToken, String connectString) throws Exception
	{
		connectString = addApplicationNameToConnectString(connectString);
		DKDatastoreICM datastore = new DKDatastoreICM();
		DKAuthenticationData credential = new DKAuthenticationData();
		credential.setCredential(ltpaToken);
		datastore.connectWithCredential(serverName, credential, connectString);
		CMConnection connection = new CMConnection(datastore);		
		return connection;
	}

    /**
     * Trusted logon for the server given a servlet request. If the
     * request contains a LTPA cookie, it will use the cookie to log on.
     * @param serverName The server name.
     * @param request The servlet request.
     * @param connectString The connect string.
     * @return The connection object.
     * @throws Exception
     */
    
    public static CMConnection trustedLogin(String serverName, HttpServletRequest request, String connectString) throws Exception
    {
    	// An LTPA cookie takes precedence. Without one, the container's caller principal is used
    	// with an empty password. With neither, an AuthenticationException is thrown.
    	String method = "trustedLogin";
    	String  userid = "";
    	CMConnection connection = null;
    	
    	// check if the LTPA token cookie exists
    	
    	String ltpaTokenCookie = LTPASSOLogon.getLTPAToken(request);
    	
    	if (ltpaTokenCookie != null && !ltpaTokenCookie.isEmpty())
    	{
    		connection = _connectLTPA(serverName, ltpaTokenCookie,connectString);
    		// userid is only used for the debug message below.
    		userid = connection.getUserId();
    	} 
    	else
    	{
    		String principal =  WSSubject.getCallerPrincipal();
    		if (principal != null && principal.length() > 0)
    		{
    			userid = principal;
    			connection = _connect(serverName, userid, "", null, connectString);
    		}
    		else
    		{
    			throw new AuthenticationException("LTPA token cookie not found.");
    		}
    	}
    	
        Logger.logDebug(CMConnection.class, method, request, "Trusted logon for server "+ serverName
                + "  with userId="+userid+ " successful. Connection object is "+ connection);
    	
    	return connection; 
    }
    	
	public String getUserid() 
	{
		return userId;
	}

	/**
	 * Construct the object with given datastore
	 *
	 * @param datastore
	 *            The datastore.
	 * @throws Exception
	 */
	public CMConnection(DKDatastoreICM datastore) throws Exception {
		this.datastore = datastore;
		this.userId = datastore.getUserName();
        languageCode = datastore.languageCode();
		type = "cm";
	}

	/**
	 * Construct the object with given datastore, user ID and language code, for a datastore that
	 * is not connected yet.
	 *
	 * @param datastore
	 *            The datastore.
	 * @param userId
	 *            The user ID.
	 * @param languageCode
	 *            The language code.
	 */
	public CMConnection(DKDatastoreICM datastore, String userId, String languageCode) {
		this.datastore = datastore;
		this.userId = userId;
		this.languageCode = languageCode;
		type = "cm";
	}

	/**
	 * Get the datastore.
	 *
	 * @return The datastore.
	 */
	public DKDatastoreICM getDatastore() {
		return datastore;
	}
	
	@Override
	public boolean isConnected()
	{
		// Also false after destroy, which nulls the datastore.
		return datastore != null && datastore.isConnected();
	}
	
    /**
     * Set the data store record type
     */
    
    public void setDataStoreRecordType(String dataStoreRecordType)
    {
    	this.dataStoreRecordType = dataStoreRecordType;
    }
    
    /**
     * Return the data store record type
     */
    public String getDataStoreRecordType()
    {
    	// Computed once and cached. Without a datastore the value is "Plain" and stays cached.
    	// setDataStoreRecordType overrides the cached value.
    	if (this.dataStoreRecordType  == null)
    	{
    		if (this.datastore == null)
        	{
    			dataStoreRecordType = RECORD_TYPE_PLAIN;
        	}
    		else
    		{
    			boolean isRecordsManagerEnabled = CMUtil.isRecordsManagerEnabled(this.datastore);
    			dataStoreRecordType = isRecordsManagerEnabled ? RECORD_TYPE_CONTENT : RECORD_TYPE_PLAIN;
    		}
    	}
    	
    	return this.dataStoreRecordType;
    }
    
  
    /**
     * Returns true iff records management is enabled for the repository
     */
    
    public boolean isRecordsManagerEnabled()
    {
		String dataStoreRecordType = getDataStoreRecordType();
		return  (dataStoreRecordType != null && dataStoreRecordType.equals(RECORD_TYPE_CONTENT));
    }
    
	/**
	 * Returns an object of the CMEntity class indicated by the entity name
	 *
	 * @param entityName
	 *            entity name
	 * @return the object of CMEntity
	 */
	public CMEntity getEntity(String entityName) throws Exception {
		// A name that is not found makes _findEntityDef return null, and the CMEntity is then
		// built from null.
		dkEntityDef dkEntity = _findEntityDef(entityName);
		CMEntity entity = new CMEntity(this, dkEntity);
		return entity;
	}

	/**
	 * Gets a string array containing the names of entities
	 *
	 * @return entityNames the entityNames.
	 */
	public String[] getEntityNames() throws Exception {

		// Cached until clearSchemaCache. Only item-type views with a component view id of 1000 or
		// more are kept. Names starting with "*ICM" are then dropped. Server order is preserved.
		if (_entityNames == null) {

			Vector<String> entList = new Vector<String>();
			DKDatastoreDefICM def = (DKDatastoreDefICM) this.datastore
					.datastoreDef();
			dkIterator iter = def.listItemTypeViews().createIterator();
			while (iter.more()) {
				DKItemTypeViewDefICM entDef = (DKItemTypeViewDefICM) iter
						.next();
				if (entDef.getComponentViewId() >= 1000) {
					entList.addElement(entDef.getName());
				}

			}

			String[] sp = new String[entList.size()];
			entList.copyInto(sp);

			entList = new Vector<String>(sp.length);
			for (int i = 0; i < sp.length; i++) {
				// NOTE: Remove the system view.
				if (!sp[i].startsWith("*ICM")) {
					entList.addElement(sp[i]);
				}
			}
			
			_entityNames = new String[entList.size()];
			entList.copyInto(_entityNames);
		}

		return _entityNames;
	}

	/**
	 * Gets an array containing the entities
	 *
	 * @return entities the entities.
	 */
	public CMEntity[] getEntities() throws Exception {

		// Cached until clearSchemaCache. The order follows the server's entity list, not
		// getEntityNames. Entities whose name cannot be read are skipped.
		if (_entities == null) {
			String[] names = getEntityNames();
			if (names == null) {
				_entities = new CMEntity[0];
			} else {

				// entities defined at the ICM server
				DKDatastoreDefICM def = (DKDatastoreDefICM) this.datastore.datastoreDef();
				dkCollection entityList = def.listEntities();
				HashSet<String> namesMap = new HashSet<String>(names.length);
				for(String name: names)
				{
					namesMap.add(name);
				}
				
				ArrayList<CMEntity> entities = new ArrayList<CMEntity>(names.length);
				dkIterator iter = entityList.createIterator();
				while (iter.more()) 
				{
					dkEntityDef entDef = (dkEntityDef) iter.next();
					String entName = null;
					try {
						entName = entDef.getName();
					} catch (Exception ex) {
					}

					if (entName != null && !entName.isEmpty()) 
					{
						if (namesMap.contains(entName) ) 
						{
							entities.add(new CMEntity(this, entDef));
						}
					}
				}
				_entities = entities.toArray(new CMEntity[entities.size()]);
			}
		}
		return _entities;
	}

	/**
	 * Retrieve an item with specific itemType, itemId and version
	 *
	 * @param itemType
	 *            The item type. If itemType is null, "*" will be used.
	 * @param itemId
	 *            The item id
	 * @param versionNumber
	 *            The version.
	 * @param request
	 *            Object that stores information from client
	 * @param options
	 *            The retrieve options
	 * @return CMItem instance, or null if not found
	 * @throws Exception
	 */
	public CMItem retrieveItemByItemId(String itemType, String itemId,
			String versionNumber,HttpServletRequest request, DKRetrieveOptionsICM options)
			throws Exception {
		return retrieveItemByItemId(itemType,itemId,versionNumber,Logger.getLoggingContext(request),options,request);
	}


	/**
	 * Retrieve an item with specific itemType, itemId and version
	 *
	 * @param itemType
	 *            The item type. If itemType is null, "*" will be used.
	 * @param itemId
	 *            The item id
	 * @param versionNumber
	 *            The version. Empty or null version will be treated as latest.
	 * @param loggingContext 
	 *            The logging context to be used to add context to log entries 
	 * @param options
	 *            The retrieve options
	 * @param request
	 *            Object that stores information from client
	 * @return CMItem instance, or null if not found
	 * @throws Exception
	 */
	public CMItem retrieveItemByItemId(String itemType, String itemId,
			String versionNumber, Logger.LoggingContext loggingContext, DKRetrieveOptionsICM options, HttpServletRequest request)
			throws Exception {
		String methodName = "retrieveItemByItemId";
		CMItem item = null;
		if (itemType == null) {
			itemType = "*";
		}
		// These markers make the lookup take the latest version: null, empty, "current",
		// "released" and "0". This flag is set on the caller's options object and stays set after
		// the call. If the options already ask for the latest version, versionNumber is ignored.
		if (versionNumber == null || versionNumber.isEmpty()
				|| versionNumber.equalsIgnoreCase("current")
				|| versionNumber.equalsIgnoreCase("released")
				|| versionNumber.equalsIgnoreCase("0")) {
			options.functionVersionLatest(true);
		}
		String queryString;
		if (options.functionVersionLatest()) {
			// For example, item type "Doc" and item id A"1 give /Doc [@ITEMID="A""1"].
			queryString = "/" + itemType + " [@ITEMID=\"" + _quoteQueryLiteral(itemId) + "\"]";
		} else {
			// Only reached for an explicit version. A non-numeric value throws
			// NumberFormatException, while surrounding spaces are tolerated.
			long versionId = Long.parseLong(versionNumber.trim());
			// For example, item id X with version "3" gives /Doc [(@ITEMID="X") and (@VERSIONID =
			// 3)].
			queryString = "/" + itemType + " [(@ITEMID=\"" + _quoteQueryLiteral(itemId)
					+ "\") and (@VERSIONID = " + versionId + ")]";
		}
		Logger.logDebug(this, methodName, loggingContext,
				"Searching for the item using \"" + queryString + "\"");
		// At most one result is requested. The "End" pair terminates the option list.
		DKNVPair[] searchOptions = new DKNVPair[] { new DKNVPair("MAX_RESULTS",
				"1"), new DKNVPair("RETRIEVE_OPTION", options),
				new DKNVPair("End", null) };
		DKResults results = (DKResults) this.datastore.evaluate(queryString,
				(short) 7, searchOptions);
		// No match returns null rather than throwing.
		if (results.cardinality() > 0) {
			DKSequentialIterator iter = (DKSequentialIterator) results
					.createIterator();
			if (iter.more()) {
				DKDDO ddo = (DKDDO) iter.next();
				if (ddo != null) { // make a slight assumption that if you
									// don't get an error and the ddo is
									// non-null you got it.
					item = new CMItem(request, this, ddo, null, options
							.baseAttributes(), options.linksOutbound(),
							options.partsAttributes());
				}
			}
		}

		return item;
	}

	/**
	 * Doubles the double quotes of a value placed inside a double-quoted query string literal.
	 */
	private static String _quoteQueryLiteral(String value) {
		// Doubles each double quote so the value cannot close the literal early. For example, ab"c
		// becomes ab""c. Null stays null.
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Retrieve an item via its full pid
	 *
	 * @param itemPid
	 *            Full pid of the item.
	 * @return CMItem instance
	 * @throws Exception
	 */
	public CMItem retrieveItem(String itemPid, HttpServletRequest request,
			DKRetrieveOptionsICM options) throws Exception {
		return retrieveItem(itemPid, Logger.getLoggingContext(request), options, request);
	}
	
	
	/**
     * Retrieve an item via its full pid
     *
     * @param itemPid
     *            Full pid of the item.
     * @param loggingContext The logging context to be used to add context to log entries 
     * @return CMItem instance
     * @throws Exception
     */
    public CMItem retrieveItem(String itemPid, Logger.LoggingContext loggingContext, DKRetrieveOptionsICM options, HttpServletRequest request) throws Exception
    {
        // If the pid lookup reports DKDataObjectNotFound, the item is searched again by item id
        // and version from the same pid. If the fallback finds nothing or fails in any way, the
        // original not-found exception is rethrown. Other exceptions propagate unchanged.
        DKDDO ddo = datastore.createDDOFromPID(itemPid);
        CMItem item = null;

        try {
        	datastore.retrieveObject(ddo, options.dkNVPair());
            item = new CMItem(request, this, ddo, null, options.baseAttributes(),
            		options.linksOutbound(), options.partsAttributes());
        } catch (DKDataObjectNotFound notFoundException) {
        	try {
        		DKPidICM dkPidIcm = (DKPidICM)ddo.getPidObject();              
                String itemId = dkPidIcm.getItemId();
                String versionNumber = dkPidIcm.getVersionNumber();
                item = retrieveItemByItemId(null, itemId,
    					versionNumber, loggingContext, options, request);
                if (item == null) {
                	throw notFoundException;
                }
        	} catch (Exception e) {
        		throw notFoundException;
        	}
        }

        return item;
    }

  

	/**
	 * Retrieve the form overlay.
	 *
	 * @param resourcePid
	 *            the pid of the form overlay.
	 * @return CMObject instance, or null if no form overlay document found for
	 *         the overlay.
	 * @throws Exception
	 */
	public CMObject retrieveFormOverlay(String resourcePid) throws Exception {

		// Returns null when there is no overlay document.
		CMObject object = null;
		dkDatastoreExt dsExt = (dkDatastoreExt) this.datastore
				.getExtension("DATASTORE_EXTENSION");
		dkXDO xdoObj = dsExt.retrieveFormOverlay(resourcePid);

		if (xdoObj != null) {
			object = new CMObject(xdoObj);
		}

		return object;
	}

	/**
	 * Matches every item with the pid's item id in its entity, with the options set to the latest
	 * version. The item id is the first id string of the pid.
	 */
	public CMItem[]  getAllVersions(String itemPid, HttpServletRequest request) throws Exception
	{
		String entName = CMBaseUtil._getEntityName(itemPid);
		DKPid dkpid = CMBaseUtil.makeDKPid(itemPid);
		String itemId = dkpid.getIdString(0);
		
		String queryString = "/" + entName + "[@ITEMID=\"" + _quoteQueryLiteral(itemId) + "\"]";
		
		CMQueryService privateQuery = new CMQueryService(request,
				this);
		
		// default to latest versions only
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
				.createInstance(this.datastore);
		dkRetrieveOptions.behaviorIgnoreNoneFoundError(true);
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);		
		dkRetrieveOptions.functionVersionLatest(true);
	
		DKResults dkResults = privateQuery.evaluate(queryString, dkRetrieveOptions.dkNVPair());

		CMSearchResults results = new CMSearchResults(request, this);
		results.newResults(dkResults, true,false,false);
		CMItem[] items=results.getItems();
		
		return items;
	}
	
	/**
	 * Reindex the item.
	 *
	 * @param item
	 *            The CMItem to be reindexed.
	 * @param newItemTypeName
	 *            The name of the item type of the item.
	 * @param keepInAutoFolder
	 *            Whether to keep in auto folder.
	 * @param updateStorageCollection
	 *            Update the storage collection to the default one.
	 * @throws Exception
	 */
	public void reindexItem(CMItem item, String newItemTypeName,
			boolean keepInAutoFolder, boolean updateStorageCollection,HttpServletRequest request)
			throws Exception {

		// keepInAutoFolder selects the move flag 65536; otherwise 0 is passed. A new DDO of the
		// target item type is built from the item's current attributes and then moved in from the
		// old DDO.
		int options = 0;
		if (keepInAutoFolder) {
			options = 65536;
		}
		DKDDO pDDO = item.getDDO();

		DKDDO newDDO = this._createDDOForItem(item, false, newItemTypeName, request);
		newDDO.setDatastore(this.datastore);
		dkDatastoreExt dsExt = (dkDatastoreExt) datastore
				.getExtension("DATASTORE_EXTENSION");
		dsExt.moveObject(pDDO, newDDO, options);
		// From here on the item holds the new DDO, so the storage update below works on the moved
		// object.
		item.setDDO(newDDO,CMItem.ITEM_STATE_RETRIEVED);

		if (updateStorageCollection) {
			DKItemTypeDefICM newEntity = (DKItemTypeDefICM) getEntity(
					newItemTypeName).getEntityDef();
			short classification = newEntity.getClassification();
			// The storage collection changes only for classification 1 or 2 of the target item
			// type. For 1, it changes only when the resource manager matches the default and the
			// collection code differs.
			if (classification == 1) {
				// Single-part item
				DKLobICM lob = (DKLobICM) item.getDDO();
				lob.retrieve();
				if (newEntity.getDefaultRMCode() == lob.getRMCode()) {
					// Same repository.
					short code1 = (short) lob.getCollCode();
					short code2 = newEntity.getDefaultCollCode();
					if (code1 != code2) {
						_changeSMSCollection(lob, code2, newEntity
								.getDefaultRMCode());
					}
				}
			} else if (classification == 2) {
				_changeSMSCollectionParts(item, newEntity);
			}
		}
	}

	/**
	 * Stops at the first collection whose code matches. If none matches, nothing is changed and no
	 * error is raised. The lob is retrieved before changeStorage.
	 */
	private void _changeSMSCollection(DKLobICM lob, short newCollectionCode,
			short rmCode) throws Exception {
		DKDatastoreICM dsICM = datastore;
		DKConfigurationMgmtICM mgmt = dsICM
				.datastoreDef().datastoreAdmin().configurationManagement();
		DKRMConfigurationMgmtICM rmMgmt = mgmt
				.rmConfigurationMgmt();
		dkCollection smsDefs = rmMgmt.listSMSCollections(rmCode);
		dkIterator iter;
		boolean found = false;
		DKSMSCollectionDefICM smsDef;
		iter = smsDefs.createIterator();
		while (!found && iter.more()) {
			smsDef = (DKSMSCollectionDefICM) iter.next();
			if (smsDef.getSMSCollectionCode() == newCollectionCode) {
				found = true;
				String collectionName = smsDef.getName();
				lob.retrieve();
				DKStorageManageInfoICM storageInfo = (DKStorageManageInfoICM) lob
						.getExtension("DKStorageManageInfoICM");
				storageInfo.setCollectionName(collectionName);
				lob.setCollCode(newCollectionCode);
				lob.changeStorage();
			}
		}
	}

	/**
	 * For each part, the first relation whose target item type equals the part's object type
	 * decides. A part is moved only within its current resource manager, and only when the
	 * collection differs. One update is issued at the end, and only if some part changed.
	 */
	private void _changeSMSCollectionParts(CMItem item,
			DKItemTypeDefICM newEntity) throws Exception {
		DKDDO ddo = item.getDDO();
		DKDatastoreICM dsICM = datastore;
		DKConfigurationMgmtICM mgmt = dsICM
				.datastoreDef().datastoreAdmin().configurationManagement();
		DKRMConfigurationMgmtICM rmMgmt = mgmt
				.rmConfigurationMgmt();
		dkCollection relations = newEntity.listItemTypeRelations();
		short dataId;
		DKParts parts;
		ddo.retrieve();
		dataId = ddo.dataId("ATTR", "DKParts");
		// A dataId of 0 means the item has no DKParts, so there is nothing to move.
		if (dataId > 0) {
			parts = (DKParts) ddo.getData(dataId);
			dkIterator iter = parts.createIterator();
			boolean partUpdated = false;
			while (iter.more()) {
				DKLobICM part = (DKLobICM) iter.next();
				part.retrieve();
				int oldRMCode = part.getRMCode();
				int oldColl = part.getCollCode();
				String partType = part.getObjectType();

				dkIterator relIter = relations.createIterator();
				while (relIter.more()) {
					DKItemTypeRelationDefICM relation = (DKItemTypeRelationDefICM) relIter
							.next();
					if (relation != null
							&& relation.getTargetItemTypeName().equals(
									partType)) {
						int rmCode = relation.getDefaultRMCode();
						int collCode = relation.getDefaultCollCode();
						if (oldRMCode == rmCode && oldColl != collCode) {
							String collectionName = _getCollectionName(rmMgmt,
									rmCode, collCode);
							DKStorageManageInfoICM storageInfo = (DKStorageManageInfoICM) part
									.getExtension("DKStorageManageInfoICM");
							storageInfo.setCollectionName(collectionName);
							part.setCollCode(collCode);
							part.setChangeSMSRequested(true);
							partUpdated = true;
						}
						// Only the first matching relation is considered for a part.
						break;
					}
				}
			}
			if (partUpdated) {
				ddo.update();
			}
		}
	}

	/**
	 * Returns null when no collection matches both the resource manager code and the collection
	 * code.
	 */
	private String _getCollectionName(DKRMConfigurationMgmtICM rmAdmin,
			int rmCode, int collCode) throws Exception {
		String collName = null;
		dkCollection smsColls = rmAdmin.listSMSCollections();
		dkIterator iter = smsColls.createIterator();
		while (iter.more()) {
			DKSMSCollectionDefICM def = (DKSMSCollectionDefICM) iter.next();
			if (def.getRMCode() == rmCode && def.getSMSCollectionCode() == collCode) {
				collName = def.getName();
				break;
			}
		}
		return collName;
	}

	/**
	 * Root items are created by entity name and item type. Children are created under
	 * rootEntityName. A pid is filled in only when the server did not supply one.
	 */
	private DKDDO _createDDOForItem(CMItem item,
			boolean isChild, String rootEntityName,HttpServletRequest request) throws Exception {

		String entityName = item.getEntityName();

		String serverName = item.getServerName();

		String serverType = item.getServerType();

		DKDDO newDDO = null;

		if (!isChild) {
			newDDO = datastore.createDDO(entityName, item.getItemType());
		} else {
			String rootEntityNonDisplayName = rootEntityName;
			newDDO = datastore.createChildDDO(rootEntityNonDisplayName,
					entityName);
		}

		if (newDDO.getPidObject() == null) {
			DKPid newPid = new DKPid();
			newPid.setDatastoreName(serverName);
			newPid.setDatastoreType(serverType);
			newPid.setObjectType(entityName);
			newDDO.setPidObject(newPid);
		}
		// Fill in content
		_setDDOData(item, isChild, newDDO, rootEntityName,request);
		return newDDO;
	}

	/**
	 * Order matters: first the item-type property for root items, then attributes, then child
	 * components, and last the content containers, which are built only for new root items.
	 */
	private void _setDDOData(CMItem item, boolean isChild, DKDDO newDDO, String rootEntityName, HttpServletRequest request)
			throws Exception {
		if (!isChild) {
			short itemType = item.getItemType();

			// A property id of 0 means the property is absent, so it is added instead of set. Item
			// types other than 1 or 2 leave the property untouched.
			short propID = newDDO.propertyId("item-type");
			if (propID == 0) {
				if (itemType == 1) {
					newDDO.addProperty("item-type", new Short(
							(short) 1));
				} else if (itemType == 2) {
					newDDO.addProperty("item-type", new Short(
							(short) 2));
				}
			} else {
				if (itemType == 1) {
					newDDO.setProperty(propID, new Short(
							(short) 1));
				} else if (itemType == 2) {
					newDDO.setProperty(propID, new Short(
							(short) 2));
				}
			}
		}
		// Attributes
		_setDDOAttributes(item, newDDO,request);
		updateItemChildComponents(newDDO, item, rootEntityName,request);

		// Only new root items get content here, so an update never rebuilds parts or folder
		// contents.
		if (item.getItemState() == CMItem.ITEM_STATE_NEW && !isChild) {
			short itemType = item.getItemType();
			short data_id = 0;
			if (itemType == 2) {
				data_id = newDDO.dataId("DKFolder");
				if (data_id == 0) {
					data_id = newDDO.addData("DKFolder");
					newDDO.addDataProperty(data_id,
							"type", new Short(
									(short) 1072));
				}
				// A new folder always starts with an empty DKFolder, even if the data slot already
				// existed.
				newDDO.setData(data_id, new DKFolder());
			} else if (itemType == 1) {
				data_id = newDDO.dataId("DKParts");
				if (data_id == 0) {
					data_id = newDDO.addData("DKParts");
					newDDO.addDataProperty(data_id,
							"type", new Short(
									(short) 1073));
				}
				// An existing parts collection is reused. Content objects without an XDO get one
				// created, and all are appended in content order.
				DKParts parts = (DKParts) newDDO.getData(data_id);
				if (parts == null) {
					parts = new DKParts();
				}
				Vector content = item.getContents();
				if (content != null) {
					for (int i = 0; i < content.size(); i++) {
						CMObject obj = (CMObject) content.elementAt(i);
						dkXDO xdo = obj.getXDO();
						if (xdo == null) {
							_createXDOForObject(newDDO, obj,
									128);
							xdo = obj.getXDO();
						}
						parts.addElement(xdo);
					}
				}
				newDDO.setData(data_id, parts);
			} else if (itemType == 4) {
				// Only the first content object is used for this item type.
				Vector content = item.getContents();
				if (content != null) {
					CMObject obj = (CMObject) content.elementAt(0);
					dkXDO xdo = obj.getXDO();
					if (xdo == null) {
						_createXDOForObject(newDDO, obj,
								128);
					}
				}
			}
		}

	}
	
	/**
	 * Reconciles each CHILD collection of the DDO that the item also holds as an attribute. When
	 * the stored collection is empty, every new value becomes a new child DDO. Otherwise, stored
	 * children whose pid is not among the new values are removed first. Then the new values are
	 * paired with the remaining stored children by position.
	 */
	public void updateItemChildComponents(DKDDO newDDO, CMItem item, String rootEntityName, HttpServletRequest request) throws Exception
	{
		short[] dataIds = newDDO.dataIdsByNameSpace("CHILD");
		if (dataIds != null)
		{
			for (int i = 0; i < dataIds.length; i++)
			{
				short dataId = dataIds[i];
				String name = newDDO.getDataName(dataId);	
				if(item.isAttr(name))
				{
					DKSequentialCollection oldChildCompValuesCollection = (DKSequentialCollection) newDDO.getData(dataId);
					DKSequentialIterator oldChildCompValues = (DKSequentialIterator) oldChildCompValuesCollection.createIterator();					
					CMItem[] newChildCompValues = item.getAttrItems(name);			
					if (newChildCompValues == null)
						newChildCompValues = new CMItem[0];
					if(newChildCompValues.length != 0 || (oldChildCompValuesCollection != null && oldChildCompValuesCollection.cardinality() != 0))
					{
						if(oldChildCompValuesCollection.cardinality() == 0)
						{
							// This branch is reached only when the new values are non-empty,
							// because the outer test needs one side to be non-empty and the stored
							// side is empty here.
							for (int j = 0; j < newChildCompValues.length; j++)
							{							
								DKDDO newChildDDO = _createDDOForItem(newChildCompValues[j], true, rootEntityName,request);
								newChildCompValues[j].setDDO(newChildDDO,CMItem.ITEM_STATE_RETRIEVED);
								oldChildCompValuesCollection.addElement(newChildDDO);
							}
						}
						else
						{
							HashSet<String> newChildCompHash = new HashSet<String>();
							for(int j = 0 ; j < newChildCompValues.length; j++)
							{								
								newChildCompHash.add(newChildCompValues[j].getPidString());
							}							
							oldChildCompValues.reset();
							while(oldChildCompValues.setToNext())
							{	
							  	if(!newChildCompHash.contains(((DKDDO) oldChildCompValues.at()).getPidObject().pidString()))
							  	{
							  		// Step back after removing so the next setToNext does not skip
							  		// the element that followed the removed one.
							  		oldChildCompValuesCollection.removeElementAt(oldChildCompValues);
							  		oldChildCompValues.setToPrevious();
							  	}								
							}
							oldChildCompValues.reset();
							for(int j = 0; j < newChildCompValues.length; j++)
							{			
								String newPID = null; 
								String oldPID = null;
								// Pairing is positional: the j-th new value is compared only with
								// the j-th remaining stored child. A pid mismatch, or running out
								// of stored children, appends a freshly built child DDO instead.
								if(oldChildCompValues.setToNext())
								{
									newPID = newChildCompValues[j].getPidString();
									oldPID = ((DKDDO) oldChildCompValues.at()).getPidObject().pidString();
								}
								if(newPID != null && oldPID != null && newPID.equals(oldPID))
								{
									String[] attrNms = newChildCompValues[j].getAttrNames();
									boolean shouldUpdate = false;
									for(int k = 0; k < attrNms.length; k++)
									{										
										DKDDO tempOldChild = (DKDDO)oldChildCompValues.at();
										String nonDispName = attrNms[k];
										if(nonDispName != null)
										{											
											// An attribute that is itself a CHILD collection of
											// the stored child, or a missing stored child, always
											// forces an update. Plain attributes are compared by
											// their string forms.
											if( !(tempOldChild != null && tempOldChild.dataId("CHILD",nonDispName) == 0))
											{
												shouldUpdate = true;
											}
											else
											{
												Object val = newChildCompValues[j].getAttrValue(attrNms[k]);
												String str1 = val != null ? val.toString() : "";
												String str2 = null;
												if(tempOldChild != null && tempOldChild.getDataByName(nonDispName) != null)
													str2 = tempOldChild.getDataByName(nonDispName).toString();
												// An empty new value and an absent stored value
												// count as unchanged, so clearing an already empty
												// attribute does not trigger an update.
												if(!(str1.equals("") && str2 == null))
												{
													if(!(str1.equals(str2)))
													{
														shouldUpdate = true;
													}
												}
											}
										}
									}
									if(shouldUpdate)
									{
										_setDDOData(newChildCompValues[j], true,(DKDDO) oldChildCompValues.at(), rootEntityName,request);
									}									
								}
								else
								{
									DKDDO newChildDDO = _createDDOForItem(newChildCompValues[j], true, rootEntityName,request);
									newChildCompValues[j].setDDO(newChildDDO,CMItem.ITEM_STATE_RETRIEVED);
									oldChildCompValuesCollection.addElement(newChildDDO);
								}
							}							
						}	
					}
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void _setDDOAttributes(CMItem item, DKDDO ddo, HttpServletRequest request)
			throws Exception {

		// For an existing resource item whose item type has version-control policy 1 or 2, the
		// content is marked changed, after loading it if it is not loaded yet.
		if (ddo instanceof DKLobICM
				&& item.getItemState() != CMItem.ITEM_STATE_NEW) {
			// For a versioned resource item whose content has not been
			// modified, mark the content as changed.
			DKLobICM resItem = (DKLobICM) ddo;
			String itemId = resItem.getPid().getPrimaryId();
			if (itemId != null && itemId.length() > 1) {
				// Find item type
				String entityName = item.getEntityName();
				if (entityName == null) {
					entityName = ddo.getPidObject().getObjectType();
				}
				CMEntity cmEntity = getEntity(entityName);
				short policy = cmEntity.getVersionControl();
				if (policy == 1
						|| policy == 2) {
					if (!resItem.isContentChanged()) {
						// Retrieve the content first if it has not been loaded yet.
						if ( resItem.getResourceObject().isNull() )
							resItem.retrieve();	

						resItem.setContentChanged(true);

					}
				}
			}
		}

		// There are two modes. When the DDO already has ATTR slots, only those slots are updated,
		// converted by their "type" property. Otherwise every attribute of the item is added as a
		// new slot.
		short[] dataIds = ddo.dataIdsByNameSpace("ATTR");
		if (dataIds != null && dataIds.length != 0) {
			WCDateFormat defaultDateFormats = WCDateFormat.getDefaultDateFormats(null);
			for (int i = 0; i < dataIds.length; i++) {
			
				short dataId = dataIds[i];
				
				String name = ddo.getDataName(dataId);
				// Link data and the reserved DKResource, DKViews, DKFixedView, DKParts and
				// DKFolder slots are never overwritten from item attributes.
				if (!ddo.getDataNameSpace(dataId).equals("LINK")
						&& !name.equals("DKResource")
						&& !name.equals("DKViews")
						&& !name.equals("DKFixedView")
						&& !name.equals("DKParts")
						&& !name.equals("DKFolder")) {
					short type = 0;
					short propId = ddo.dataPropertyId(dataId,
							"type");
					// Without a "type" property the type stays 0, and the value is passed through
					// unchanged.
					if (propId > 0) {
						type = ((Short) ddo.getDataProperty(dataId, propId))
								.shortValue();
					}	
					
					// Slots the item has no attribute for keep their current DDO value.
					if (item.isAttr(name)) {
                        boolean needSetData = true;
						Object dataObj = null;
						// Only the first item's DDO is stored. An empty array leaves dataObj null.
						if (type == 48) {
							CMItem[] valueItem = item.getAttrItems(name);
							if (valueItem.length > 0) {
								dataObj = valueItem[0].getDDO();
							}
						} else if (type == 49) {
							CMObject[] valueObject = item.getAttrObjects(name);
							if (valueObject.length > 0) {
								dataObj = valueObject[0].getXDO();
							}
                           } else if (type == 11) {
								// An exception from getAttrObjects is swallowed on purpose,
								// leaving dataObj null.
								CMObject[] valueObject = null;
								try{
									valueObject = item.getAttrObjects(name);  
								} catch(Exception e) {
									// Not a blob object; no data is set
								}
								if (valueObject != null && valueObject.length > 0) {						
									dataObj = valueObject[0].getByteArrayData();
								}							
						} else {
							
							Object value = item.getAttrValue(name);
							// An empty string is treated as null, so an empty field produces a
							// null dataObj and the slot is set to null.
							if(value != null && value instanceof String && ((String)value).length() == 0 )
								value = null;
							
							if (value != null) 
							{																						
								switch (type) {
								case 0:
									dataObj = value;
									break;
								case 1:
									dataObj = value;

									// In update mode the stored value is compared first, and
									// setData is skipped when it is equal, so unchanged attributes
									// are not rewritten.
									if (_updateItemFlag)
									{					 
										String tempStr = (String) ddo.getData(dataId) ;
										if(null != tempStr)
										{
											if(dataObj.equals(tempStr))
												needSetData = false;	
										}
                            		}
									break;
								case 3:
									if (value instanceof String) {
										// Short.valueOf throws NumberFormatException on text that
										// is not numeric or does not fit in a short, for example
										// "40000". The exception aborts the whole attribute fill.
										dataObj = Short.valueOf((String) value);
									} else {
										dataObj = value;
									}

									// The comparison is on strings. A String "5" against a stored
									// Short 5 matches and is skipped. A value that is already a
									// Short never equals a String, so it is always set.
									if (_updateItemFlag)
									{					 
										Short tempShort = (Short) ddo.getData(dataId) ;
										if(null != tempShort)
										{
											if(value.equals(tempShort.toString()))
												needSetData = false;	
										}
                            		}
									
									break;

								case 4:
									if (value instanceof String) {
										dataObj = Integer.valueOf((String) value);
									} else {
										dataObj = value;
									}
									
									if (_updateItemFlag)
									{							
										Integer tempInt = (Integer) ddo.getData(dataId) ;
										if(null != tempInt)
										{
											if(value.equals(tempInt.toString()))
												needSetData = false;	
										}
                            		}
									
									
									break;

								case 5:
									if (value instanceof String) {
										dataObj = Float.valueOf((String) value);
									} else {
										dataObj = value;
									}
									
									if (_updateItemFlag)
									{		
										Float tempFloat = (Float) ddo.getData(dataId) ;
										if(null != tempFloat)
										{
											if(value.equals(tempFloat.toString()))
												needSetData = false;	
										}
                            		}
									break;

								case 6:
									if (value instanceof String) {
										dataObj = new BigDecimal((String) value);
									} else {
										dataObj = value;
									}
									if (_updateItemFlag)
									{
										BigDecimal tempDecimal = (BigDecimal) ddo.getData(dataId) ;
										if(null != tempDecimal)
										{
											// BigDecimal keeps its scale in toString. "1.50"
											// against a stored 1.50 matches, while "1.5" against a
											// stored 1.50 does not and is rewritten.
											if(value.equals(tempDecimal.toString()))
												needSetData = false;	
										}
                            		}
									
									break;

								// Non-blank input is parsed as ISO, reformatted in the repository
								// default date format, and then turned into a DKDate by
								// _getDKDateFromString. The update comparison uses that
								// reformatted string.
								case 7:
									{
										String stringValue = (String) value;
										if (stringValue != null && !stringValue.trim().isEmpty())	
										{
											// Use the repository level date format, not the
											// http date format.
											SimpleDateFormat dfRepo = (SimpleDateFormat) defaultDateFormats.getDateFormat();
											Date tempDate = DateUtil.parseISODate(stringValue, false);
											stringValue =  dfRepo.format(tempDate); 
										}
										dataObj = _getDKDateFromString(stringValue, new SimpleDateFormat(
												"yyyy-MM-dd"));
										
										if (_updateItemFlag)
										{	
											DKDate tempDate = (DKDate) ddo.getData(dataId) ;
											if(null != tempDate)
											{
												if(stringValue.equals(tempDate.toString()))
													needSetData = false;	
											}
                                		}
									}
									break;
								case 8:
									{
										String stringValue = (String) value;
										if (stringValue != null && !stringValue.trim().isEmpty())	
										{
											// Use the repository level time format, not the
											// http time format.
											SimpleDateFormat dfRepo = (SimpleDateFormat) defaultDateFormats.getTimeFormat();
											Date tempDate = DateUtil.parseISODate(stringValue, false);
											stringValue =  dfRepo.format(tempDate); 
										}
										// DKTime.valueOf receives the string already reformatted
										// in the repository time format.
										dataObj = DKTime.valueOf(stringValue);
										
										if (_updateItemFlag)
										{	
											DKTime tempTime = (DKTime) ddo.getData(dataId) ;
											if(null != tempTime)
											{
												if(stringValue.equals(tempTime.toString()))
													needSetData = false;	
											}
                                		}
									}
									break;
								case 9:
									{
										String stringValue = (String) value;
										if (stringValue != null && !stringValue.trim().isEmpty())	
										{
											// Use the repository level timestamp format, not the
											// http timestamp format.
											SimpleDateFormat dfRepo = (SimpleDateFormat) defaultDateFormats.getTimestampFormat();
											// Timestamps are parsed with the request passed to
											// parseISODate, whereas dates and times are parsed
											// with false.
											Date tempDate = DateUtil.parseISODate(stringValue, request);
											stringValue =  dfRepo.format(tempDate); 
										}
										dataObj = DKTimestamp.valueOf(stringValue);
										
										if (_updateItemFlag)
										{	
											DKTimestamp tempTS = (DKTimestamp) ddo.getData(dataId) ;
											if(null != tempTS)
											{
												if(stringValue.equals(tempTS.toString()))
													needSetData = false;	
											}
                                		}
									}
									break;
									
								case 10:
									if (value instanceof String) {
										dataObj = Double.valueOf((String) value);
									} else {
										dataObj = value;
									}
									
									if (_updateItemFlag)
									{							
										Double tempDouble = (Double) ddo.getData(dataId) ;
										if(null != tempDouble)
										{
											if(value.equals(tempDouble.toString()))
												needSetData = false;	
										}
                            		}
									
									break;

								case 50:
								case 1024:
								case 1071:
								case 1072:
								case 1073:
								case 2048:
									// No action for these types.
									break;

								case 11:
									if (value instanceof String) {
										String strvalue = (String) value;
										dataObj = strvalue.getBytes();										
									} else {
										dataObj = value;
									}
									
									if (_updateItemFlag)
									{		
										byte[] tempBytes = (byte[]) ddo.getData(dataId) ;
										if(null != tempBytes)
										{
											if(value.equals(tempBytes.toString()))
												needSetData = false;	
										}
                            		}
									break;
									
		
								default:
									dataObj = value;
								}
							}
						}
						// If it is in update mode and the value is not the same as before, it should perform update.
						if(_updateItemFlag)
						{
							if(needSetData)
							{
								ddo.setData(dataId, dataObj);
							}
						}
						else
						{
							ddo.setData(dataId, dataObj);
						}
					}
				}
			}
		} else {
			// No attribute data in the DDO yet. Add the attributes with their properties.
			Object[] values = item.getAttrValues();
			String[] names = item.getAttrNames();
			short[] types = item.getAttrTypes();

			int attrCount = values.length;
			short dataId = 0;
			for (int i = 0; i < attrCount; i++) {
				dataId = ddo.dataId(names[i]);
				if (dataId == 0) {
					dataId = ddo.addData(names[i]);
					ddo.addDataProperty(dataId,
							"type", new Short(
									types[i]));

					ddo.addDataProperty(dataId,
							"nullable", new Boolean(
									true));
					ddo.addDataProperty(dataId,
							"access-right",
							new Integer(6));
				}

				ddo.setData(dataId, values[i]);
			}

		}
	}

	/**
	 * Tries the given format, then yyyy-MM-dd, then MM/dd/yy. If all three fail, the last
	 * ParseException is thrown. The result is always reformatted as yyyy-MM-dd before
	 * DKDate.valueOf.
	 */
	private java.sql.Date _getDKDateFromString(String value,
			DateFormat userdateformat) throws ParseException {
		Date javadate = null;
		SimpleDateFormat another = (SimpleDateFormat) DateFormat
				.getDateInstance(DateFormat.SHORT, Locale.US);
		another.applyPattern("yyyy-MM-dd");
		try {

			javadate = userdateformat.parse(value);
		} catch (ParseException exp) {
			try {
				javadate = another.parse(value);
			} catch (ParseException exp1) {
				SimpleDateFormat tryAnother = (SimpleDateFormat) DateFormat
						.getDateInstance(DateFormat.SHORT, Locale.US);
				tryAnother.applyPattern("MM/dd/yy");
				javadate = tryAnother.parse(value);
			}
		}
		return DKDate.valueOf(another.format(javadate));
	}

	/**
	 * When the DDO is itself an XDO, bytes are set on it directly, and only if there are any.
	 * Otherwise a new part LOB is created. Either way the object keeps the resulting XDO.
	 */
	private void _createXDOForObject(DKDDO ddo, CMObject object,
			int affiliatedType) throws Exception {
		byte[] data = object.getByteArrayData();
		dkXDO xdo = null;
		if (ddo instanceof dkXDO) {
			xdo = (dkXDO) ddo;
			if (data != null) {
				xdo.setContent(data);
				xdo.setMimeType(object.getMimeType());
			}
		} else {
			String parttype = object.getPartType();
			xdo = this._createLobICM(ddo, parttype, object);
			xdo.setMimeType(object.getMimeType());
		}
		object.setXDO(xdo);
	}

	/**
	 * The part number is one more than the number of parts already in the parent's collection. For
	 * example, 2 existing parts give part number 3. The part is not added to that collection here;
	 * the caller adds it.
	 */
	private final DKLobICM _createLobICM(DKDDO ddo, String partType,
			CMObject data) throws Exception {

		dkDatastoreIntICM dsICM = datastore;
		DKLobICM xdo = (DKLobICM) dsICM.createDDO(partType,
				13);

		// Side effect: the parent gets an empty DKParts slot if it had none.
		DKParts parts = this._createPartsCollectionIfNotExists(ddo);
		xdo.setPartNumber(parts.cardinality() + 1);

		if (xdo instanceof DKTextICM) {
			// A CCSID of -1 means none was given, so the default is kept.
			if (data.getCCSID() != -1) {
				((DKTextICM) xdo).setCCSID(data.getCCSID());
			}
		}

		// Add lob
		InputStream is = data.getDataStream();
		// A stream takes precedence over byte-array data. Its LENGTH comes from getSize, which
		// must match the stream.
		if (is != null) {
			DKNVPair[] dknv = new DKNVPair[2];
			dknv[0] = new DKNVPair("STREAM", is);
			dknv[1] = new DKNVPair("LENGTH", new Long(data
					.getSize()));
			xdo.setAddLocation(dknv);

			String orifile = data.getOriginalFileName();
			if (orifile != null) {
				xdo.setOrgFileName(orifile);
			}
		} else if (data.getByteArrayData() != null) {
			String orifile = data.getOriginalFileName();
			if (orifile != null) {
				xdo.setOrgFileName(orifile);
			}
			xdo.setContent(data.getByteArrayData());
		}

		// The affiliated type is chosen from the part type name, and any other name gets 128.
		if (partType.equals("ICMANNOTATION")) {
			xdo.setAffiliatedType(8);
		} else if (partType.equals("ICMNOTELOG")) {
			xdo.setAffiliatedType(64);
		} else {
			xdo.setAffiliatedType(128);
		}

		// copy parent's primary id to this object
		DKPid ddopid = (DKPid) ddo.getPidObject();
		String primaryId = ddopid.getPrimaryId();
		DKPid xdopid = xdo.getPidObject();
		xdopid.setPrimaryId(primaryId);
		xdo.setPidObject(xdopid);

		return xdo;
	}

	/**
	 * Guarantees a non-null DKParts in the ATTR namespace, adding the slot with its type property
	 * if absent.
	 */
	private DKParts _createPartsCollectionIfNotExists(DKDDO ddo)
			throws DKUsageError {
		DKParts partColl = null;
		short dataId = ddo.dataId("ATTR",
				"DKParts");
		if (dataId == 0) {
			// Add the parts collection to the ddo
			dataId = ddo.addData("ATTR",
					"DKParts");
			ddo.addDataProperty(dataId, "type",
					new Short((short) 1073));
			partColl = new DKParts();
			ddo.setData(dataId, partColl);
		} else {
			partColl = (DKParts) ddo.getData(dataId);
			if (partColl == null) {
				partColl = new DKParts();
				ddo.setData(dataId, partColl);
			}
		}
		return partColl;
	}

	/**
	 * Updates an existing item in the content store based on attributes in an
	 * EIP CMItem If the ItemType changed, then the attribute list will not
	 * convert to the new ItemType. In general, you should create an new item
	 * and delete the old one.
	 *
	 * @param item
	 *            The CMItem to be updated.
	 * @param createNewVersion
	 *            Whether to create a new version of the item.
	 * @throws Exception
	 */
	public void updateItem(CMItem item, boolean createNewVersion,HttpServletRequest request)
			throws Exception {
		// _updateItemFlag is on only while the DDO is filled, which switches attribute filling to
		// compare-before-set.
		DKDDO ddoObj = _getItemDDO(item);
		_updateItemFlag = true;
		_setDDOData(item, false, ddoObj, item.getEntityName(),request);
		_updateItemFlag = false;

		// createNewVersion selects update(2). Otherwise updateObject is called with option 0.
		if (createNewVersion) {
			ddoObj.update(2);
		} else {
			datastore.updateObject(ddoObj, 0);
		}
	}

	/**
	 * Get the DKDDO object of the CMItem If DDO not exist, then create DDO from
	 * PID
	 *
	 * @param item
	 *            CMItem object
	 * @return DKDDO
	 * @throws Exception
	 */
	private DKDDO _getItemDDO(CMItem item) throws Exception {
		// A missing DDO is rebuilt from the pid and marked as needing retrieval. With neither a
		// DDO nor a pid, null is returned.
		DKDDO pDDO = item.getDDO();
		if (pDDO == null) {
			String pidString = item.getPidString();
			if (pidString == null) {
				return null;
			} else {
				pDDO = datastore.createDDOFromPID(pidString);
				item.setDDO(pDDO,CMItem.ITEM_STATE_NEED_RETRIEVE);
			}
		}
		return pDDO;
	}

	/**
	 * Clear schema cache
	 *
	 */
	public void clearSchemaCache() {
		// Local caches are always reset. A failure clearing the server-side cache is ignored.
		_entityNames = null;
		_entities = null;
		try {
			datastore.datastoreDef().clearCache();
		} catch (Exception e) {
		}
	}

	
    /**
     * Set the language code to the session.
     * 
     * @param languageCode
     *            The language code, it could be null
     */
    public void setLanguageCode(String languageCode) throws Exception
    {
        // A null code or a case-insensitive match is ignored. Only a real change clears the cached
        // schema.
        if (languageCode != null && !languageCode.equalsIgnoreCase(this.languageCode))
        {
            this.languageCode = languageCode;
            clearSchemaCache(); // force the schema to be re-read
        }
    }

    /**
     * Get current language code
     * 
     * @return The language code
     */
	public String getLanguageCode()	{
		return languageCode;
	}
	
	/**
	 * Disconnect with the data source.
	 *
	 * @throws Exception
	 */
	public void logout() throws Exception {
		datastore.disconnect();
	}

	/**
	 * Destroy the object.
	 *
	 * @throws Exception
	 */
	public void destroy() throws Exception {
		// After destroy the datastore is null, so isConnected returns false and any method that
		// uses the datastore throws NullPointerException.
		datastore.disconnect();
		datastore.destroy();
		datastore = null;
	}

	/**
	 * given a class name find that class incl. any subclasses
	 * @param entityName the name of the class to find
	 * @return the entity definition of the given class, or null if not found
	 * @throws Exception 
	 */

	private dkEntityDef _findEntityDef(String entityName) throws Exception
	{
		// Top-level entities are searched first by exact, case-sensitive name. Then each top-level
		// entity's subtree is searched depth-first. Returns null when nothing matches.
		dkDatastoreDef dsDef = datastore.datastoreDef();
		dkCollection entityList = dsDef.listEntities(2);
		dkIterator iterator = entityList.createIterator();
		// check the top level entities first
		boolean found = false;
		while (iterator.more()) 
		{
			dkEntityDef entity = (dkEntityDef)iterator.next();
			if (entity instanceof DKComponentTypeDefICM ) 
			{
				found=entity.getName().equals(entityName);				
			} 
			else 
			{
				found = entity.getName().equals( entityName);
			}
			if ( found ) 
			{
				return entity;
			}
		}

		// Check all sub entities under the current entity  
		iterator = entityList.createIterator();
		while (iterator.more()) 
		{
			dkEntityDef entity = (dkEntityDef)iterator.next();
			dkEntityDef subEntity = _findSubEntity(entityName, entity);
			if ( subEntity != null ) 
			{
				return subEntity;
			}
		}		
		return null;
	}
	/**
	 * Checks direct children before descending, so a shallower match wins within each subtree.
	 */
	private dkEntityDef _findSubEntity(String entityName, dkEntityDef parentEntity) throws Exception
	{			
		if( parentEntity.hasSubEntities() )
		{				
			dkCollection collection = parentEntity.listSubEntities();
			// search original entity
			dkIterator iterator = collection.createIterator();
			boolean found = false;
			while (iterator.more()) 
			{
				dkEntityDef entity = (dkEntityDef) iterator.next();
				if (entity instanceof DKComponentTypeDefICM ) 
				{
					found=entity.getName().equals( entityName);
				} 
				else 
				{
					found = entity.getName().equals( entityName);
				}
				if ( found ) 
				{
					return entity;
				}
			}
			// Check all sub entities under the current entity  
			iterator = collection.createIterator();
			while (iterator.more()) 
			{
				dkEntityDef entity = (dkEntityDef) iterator.next();
                //check the all entities in the subtree
                entity = this._findSubEntity( entityName, entity );
                if ( entity != null ) 
    			{
                	return entity;
    			}
			}
		}

		return null;			
	}
	
	/**
	 * Sets whether sorting on folder searches over all item types is not
	 * supported by the server.
	 * @param folderAllItemTypesSortNotSupported true if the sort is not supported by the server.
	 */	
	public void setFolderAllItemTypesSortNotSupported(boolean folderAllItemTypesSortNotSupported) {
		this.folderAllItemTypesSortNotSupported = folderAllItemTypesSortNotSupported;
	}
	
	/**
	 * @return true if sorting on folder searches over all item types is not
	 * supported by the server.
	 */
	public boolean getFolderAllItemTypesSortNotSupported() {
		return this.folderAllItemTypesSortNotSupported;
	}
	
	
	/**
	 * Sets whether sorting on document searches over all item types is not
	 * supported by the server.
	 * @param documentAllItemTypesSortNotSupported true if the sort is not supported by the server.
	 */	
	public void setDocumentAllItemTypesSortNotSupported(boolean documentAllItemTypesSortNotSupported) {
		this.documentAllItemTypesSortNotSupported = documentAllItemTypesSortNotSupported;
	}
	
	/**
	 * @return true if sorting on document searches over all item types is not
	 * supported by the server.
	 */
	public boolean getDocumentAllItemTypesSortNotSupported() {
		return this.documentAllItemTypesSortNotSupported;
	}
	
	/**
	 * @param includeAttrGroupInAttrDisplayName false if the attribute group name should not be prefixed
	 * onto attribute display names. This is true by default.
	 */
	public void setIncludeAttrGroupInAttrDisplayName(boolean includeAttrGroupInAttrDisplayName) {
		this.includeAttrGroupInAttrDisplayName = includeAttrGroupInAttrDisplayName;
	}
	
	/**
	 * @return an indication of whether the attribute group name should be prefixed
	 * onto any defined attribute display names.
	 */
	public boolean getIncludeAttrGroupInAttrDisplayName() {
		return this.includeAttrGroupInAttrDisplayName;
	}
	
	@Override
	public void addPermissionsToJSON(JSONObject json, HttpServletRequest request, String repositoryId)
	{
		String methodName = "addPermissionsToJSON";
		
        // retrieve additional privilege information
        Hashtable aclConnectionList = (Hashtable) request.getSession().getAttribute("cm_servers_permissions");
        Logger.logDebug(this, methodName, request, "aclConnectionList = "
        		+ aclConnectionList);
        if (aclConnectionList != null)
        {
            Logger.logDebug(this, methodName, request, "repositoryId = "
                    + repositoryId);

            Logger.logDebug(this, methodName, request, "aclConnectionList.containsKey(repositoryId) = "
            		+ aclConnectionList.containsKey(repositoryId));
            
            if (aclConnectionList.containsKey(repositoryId)) 
            {
                Hashtable privTable = (Hashtable) aclConnectionList.get(repositoryId);
                Logger.logDebug(this, methodName, request, "privTable = "
                		+ privTable);
                
                if (privTable != null) 
                {
                    String privAddDoc = (String)privTable.get("privAddContent");
                    Logger.logDebug(this, methodName, request, "privAddDoc = "
                            + privAddDoc);
                    String privAddItem = (String)privTable.get("privAddItem");
                    String userId = (String) privTable.get("userId");
                    
                    if (privAddDoc != null)
                    	json.put("priv_addDoc", privAddDoc.equalsIgnoreCase("true"));

                    if (privAddItem != null)
                    	json.put("priv_addItem", privAddItem.equalsIgnoreCase("true"));
                    
                    if (userId != null)
                    	json.put("userID", userId);
                    
                    Logger.logDebug(this, methodName, request, "PRIV_ADD_TEAMSPACE = "
                    		+ privTable.get("privAddTeamspace"));
                    
                    json.put("priv_addTeamspace", ((String) privTable.get("privAddTeamspace")).equalsIgnoreCase("true"));
                    json.put("priv_addTeamspaceTemplate", ((String)privTable.get("privAddTeamspaceTemplate")).equalsIgnoreCase("true"));
                    json.put("priv_foldering", ((String) privTable.get("privFoldering")).equalsIgnoreCase("true"));
                  
                  json.put("privFindUsersAndGroups", true);
                  json.put("textSearchType", CMBaseUtil.getTextSearchType(getDatastore(), request));
                  json.put("supportsMultiClassSearch", true);
                }
                // The hidden-class setting comes from a servlet-context parameter, and only "true"
                // in any case enables it.
                String allPseudoClassHiddenParam = request.getSession().getServletContext().getInitParameter("allPseudoClassHidden");
                Logger.logDebug(this, methodName, request, "allPseudoClassHidden = "
                		+ allPseudoClassHiddenParam);
                boolean allPseudoClassHidden = (allPseudoClassHiddenParam != null && allPseudoClassHiddenParam.equalsIgnoreCase("true"));
                json.put("allPseudoClassHidden", allPseudoClassHidden);
                if (allPseudoClassHidden)
                {
                    json.put("allClassesSearch", "hidden");
                }
            }   
        }
	}

	@Override
	public boolean hasAccessToDesktop(HttpServletRequest request) {
		// With access control disabled, access is always granted. With no datastore, it is denied.
		// A failed group lookup leaves groups null and still runs the check. A failed check denies
		// access.
		String methodName = "hasAccessToDesktop";
		boolean hasAccess = false;
		
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		if (!desktopConfig.isAccessControlEnabled()) {
			hasAccess = true;
		}
		else if (datastore != null){
			Date startTime = new Date();
			
			String user = "";
			String[] groups = null;
			
			try {
				// User names are upper-cased before the group lookup.
				user = datastore.getUserName().toUpperCase();
				DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(datastore);
				DKSequentialCollection userGroups = (DKSequentialCollection) userMgmt.listGroupsForUser(user);
				if (userGroups != null) {
					int numGroups = userGroups.cardinality();
					Logger.logDebug(this, methodName, request, "numGroups= \""+numGroups);
					if (numGroups > 0) {
						groups = new String[numGroups];
						int group = 0;
						dkIterator iter = userGroups.createIterator();
						while (iter.more()) {
							DKUserGroupDefICM _group = (DKUserGroupDefICM)iter.next();
							Logger.logDebug(this, methodName, request, "Group["+group+"] "+_group.getName()+" desc: "+_group.getDescription());
							groups[group++] = _group.getName();
						}
					}
				}				
			} catch (Exception e) {
			}
			
			String desktopDisplayName = desktopConfig.getName();
			try {
				hasAccess = DesktopAccessUtil.hasAccessToDesktop(request, user, groups);
			}
			catch (Exception e) {
			}
			
			Logger.logPerf(this, methodName, request, startTime, "Desktop \""+desktopDisplayName+"\" access control check completed for \""+user+"\"");
			if (hasAccess) {
				Logger.logDebug(this, methodName, request, "Access to the \""+desktopDisplayName+"\" desktop is granted for user \""+user+"\"");
			}
			else {
				Logger.logDebug(this, methodName, request, "Access to the \""+desktopDisplayName+"\" desktop is denied for user \""+user+"\"");
			}
		}
		
		return hasAccess;
	}
	
	/**
	 * Create and returns a Doc routing service instance
	 * @param request
	 * @return {@link DKDocRoutingServiceICM} instance
	 */
	public DKDocRoutingServiceICM getDKDocRoutingServiceICM(HttpServletRequest request)
	{
		String methodName = "getDKDocRoutingServiceICM";
		Logger.logEntry(this, methodName, request);
		// On failure a warning is logged and null is returned. Creation is retried on the next
		// call.
		if(docRoutingService == null) {
			try {
				docRoutingService = new DKDocRoutingServiceICM(getDatastore());				
			} catch (Exception e) {
				Logger.logWarning(CMBaseAction.class, methodName, request, "DKDocRoutingServiceICM error: " + e.getMessage());
			}
		}
		Logger.logExit(this, methodName, request,
				" Returning dkDocRoutingServiceICM=" + docRoutingService);
		return docRoutingService;
	}
	
	/**
	 * Create and returns doc routing management service instance
	 * @param request
	 * @return {@link DKDocRoutingServiceMgmtICM} instance
	 */
	public DKDocRoutingServiceMgmtICM getDKDocRoutingServiceMgmtICM(HttpServletRequest request)
	{
		String methodName = "getDKDocRoutingServiceMgmtICM";
		Logger.logEntry(this, methodName, request);
		if(dkDocRoutingServiceMgmt == null) {
			try {
				dkDocRoutingServiceMgmt = new DKDocRoutingServiceMgmtICM(getDatastore());				 
			} catch (Exception e) {
				Logger.logWarning(CMBaseAction.class, methodName, request, "DKDocRoutingServiceMgmtICM error: " + e.getMessage());
			}	
		}
		
		Logger.logExit(this, methodName, request,
				" Returning DKDocRoutingServiceMgmtICM=" + dkDocRoutingServiceMgmt);
		return dkDocRoutingServiceMgmt;
	}
	
	/**
	 * Return the entities filtered for the given filter type.
	 * @param request {@link HttpServletRequest}
	 * @param filterType the type of classes to return
	 * @param isDocModelOnlyEnabled whether only the document model is enabled
	 * @return the filtered entities, or null on error
	 */
	public Vector<CMEntity> getVisibleEntities(HttpServletRequest request, String filterType, boolean isDocModelOnlyEnabled)
	{
		String methodName = "getVisibleEntities";
		Logger.logEntry(CMUtil.class, methodName, request);
		
		// Returns null when filtering fails.
		Vector<CMEntity> filteredEntities = null;
		try 
		{
			filteredEntities = CMUtil.getFilteredEntities(datastore,filterType,getEntities(), request, isDocModelOnlyEnabled);
		} 
		catch (Exception e) 
		{
			Logger.logError(CMUtil.class, methodName, request, e);
		}
		
		return filteredEntities;
	}
	
	/**
	 * Builds the union of attribute definitions across the visible entities. The first definition
	 * per name wins, in entity order, and reference attribute groups are skipped. If anything
	 * fails, including a null entity list, the attributes gathered so far are returned.
	 */
	public dkCollection getFilteredCommonAttributesForSearch(HttpServletRequest request, String filterType, boolean isDocModelOnlyEnabled)
	{
		String methodName = "getFilteredCommonAttributesForSearch";
		Logger.logEntry(CMUtil.class, methodName, request);
		
		/* Prepare a collection containing the attributes for all classes
		 * being included in the search
		 */
		dkCollection attrDefs = new DKSequentialCollection();
		
		try	
		{		
			Vector<CMEntity> filteredEntities = getVisibleEntities(request, filterType, isDocModelOnlyEnabled);
			HashSet<String> attrNames = new HashSet<String>();
			for (CMEntity filteredEntity : filteredEntities) {
				DKComponentTypeDefICM compTypeDef = (DKComponentTypeDefICM) filteredEntity.getEntityDef();
				dkCollection entityAttrDefs = compTypeDef.listAttrs();
				if (entityAttrDefs != null) {
					dkIterator iter = entityAttrDefs.createIterator();
					while (iter.more()) {
						DKAttrDefICM attrDef = (DKAttrDefICM)iter.next();
						String attrName = attrDef.getName();
						if (!attrNames.contains(attrName)) {
							attrDefs.addElement(attrDef);
							attrNames.add(attrName);
						}
					}
				}
				dkCollection attrGroups = compTypeDef.listAttrGroups(96);
				if (attrGroups != null) {
					dkIterator iter = attrGroups.createIterator();
					while (iter.more()) {
						DKAttrGroupDefICM attrGroupDef = (DKAttrGroupDefICM)iter.next();
						if (attrGroupDef.isReferenceAttributeGroup()) continue;
						Vector<DKAttrDefICM> attrGroupAttrDefs = attrGroupDef.getAttrs();
						for (DKAttrDefICM attrGroupAttrDef: attrGroupAttrDefs) {
							String attrName = attrGroupAttrDef.getName();
							if (!attrNames.contains(attrName)) {
								attrDefs.addElement(attrGroupAttrDef);
								attrNames.add(attrName);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Logger.logError(CMUtil.class, methodName, request, e);
		}	
		
		Logger.logExit(CMUtil.class, methodName, request);
		return attrDefs;
	}
	
	
}
