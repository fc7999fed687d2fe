/*
 * Wraps one repository item, held as a DKDDO with its PID, and gives web-tier callers its
 * attributes, content parts, annotations, note logs, folder members and version-control policy.
 * Most getters first make sure the attribute tables exist, then run _retrieveAttrs if values are
 * not yet extracted. _retrieveAttrs fetches the DDO lazily, in one batch through a shared item
 * group when one is set, and refills the parallel name, type and value vectors plus the side
 * tables keyed by attribute name. setItemState tracks whether the DDO must still be fetched, has
 * been fetched or carries local edits, and _sortRetrievedParts splits the parts into content,
 * annotation and note-log lists. Most calls to the server run inside blocks synchronized on the
 * connection's datastore object.
 */
package com.ibm.ecm.beans.cm;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMItemComparator;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKDate;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKItemTypeRelationDefICM;
import com.ibm.mm.sdk.common.DKItemTypeViewDefICM;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKParts;
import com.ibm.mm.sdk.common.DKPid;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKSequentialIterator;
import com.ibm.mm.sdk.common.DKTextICM;
import com.ibm.mm.sdk.common.DKTime;
import com.ibm.mm.sdk.common.DKTimestamp;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDataObject;
import com.ibm.mm.sdk.common.dkDataObjectBase;
import com.ibm.mm.sdk.common.dkDatastore;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkDatastoreIntICM;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkXDO;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.awt.Image;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The DDO, the three part lists and the folder member list are transient, so after deserialization
 * they are null; _retrieveAttrs rebuilds a DDO from the PID string when it finds none.
 */
public class CMItem implements Serializable, CMBeansConstants, Cloneable
{
    /**
     * Item states used by setItemState; NEW is 0, which is also the default of the int _itemState,
     * so an object that never calls setItemState stays NEW.
     */
    static int ITEM_STATE_NEW = 0;

    public static final String         UNKNOWN_MIME_TYPE            = "UNKNOWN";

    /**
     * The second ICMANNOTATION part is treated as holding bookmarks only when its size is larger
     * than this many bytes.
     */
    private static final long LENGTH_OF_EMPTY_BOOKMARK_SET  =  2;
    static int ITEM_STATE_NEED_RETRIEVE = 1;
    static int ITEM_STATE_RETRIEVED     = 2;
    static int ITEM_STATE_UPDATED       = 3;
    static int ITEM_STATE_DELETED       = 4;

    /**
     * Values returned by getVersionControl; that method returns -1 when the policy is none of
     * these or cannot be read.
     */
    public static short  ITEM_TYPE_VERSION_CONTROL_NEVER = 0;
    public static short  ITEM_TYPE_VERSION_CONTROL_ALWAYS = 1;
    public static short  ITEM_TYPE_VERSION_CONTROL_BY_APPLICATION = 2;
    /**
     * Date formats handed down to every child or member item and to comparators; null until
     * setDateFormats is called.
     */
    private WCDateFormat wcDateFormat = null;

    // the pid string the item was created from
    String _pidstring = null;

    // marks a PID that cannot be used to retrieve the item
    boolean invalidPid = false;


    /**
     * Turned on when a PID carries version "0"; from then on the retrieve options built by this
     * item ask for the latest version.
     */
    private boolean              _getLatestVersion = false;
    /**
     * Cached display name and its type; null means getName computes both again from the DDO on its
     * next call.
     */
    private String _name = null;
    private Short _nameType = null;
    /**
     * The flag tells a stored null apart from no value at all; clearCompareValueSet resets both.
     */
    private boolean compareValueSet = false;
    private Object compareValue = null;

    private HttpServletRequest request;
    private Logger.LoggingContext loggingContext;
    /**
     * Filled from the PID's datastore name and type by _extractInfoFromPid.
     */
    private String _serverName = "";    // datastore name
    private String _serverType = "";    // datastore type
    /**
     * False makes the next attribute getter run _retrieveAttrs, which rebuilds every attribute
     * table from the DDO and discards local edits.
     */
    public boolean                        _attrsRetrieved;
    /**
     * Parallel vectors: position i of names, types and values describes the same attribute, in the
     * entity's definition order after extraction; collection, reference and object attributes keep
     * "" as their value.
     */
    private Vector               _attrNames;
    private Vector               _attrTypes;
    private Vector               _attrValues;

    /**
     * Attribute name to a Vector of strings, for collection values that are not item collections.
     */
    private Hashtable             _attrMultiValues;
    /**
     * Attribute name to a Vector of child CMItems, and attribute name to a Vector of CMObjects for
     * binary or XDO values.
     */
    private Hashtable             _attrItems, _attrObjects;

    /**
     * Attribute name to a display pattern built from the decimal definition's precision and scale
     * in _retrieveAttrValue.
     */
    private Hashtable _decimalFormats;

    /**
     * Object types seen among folder members while listing; created lazily by
     * getKnownFolderedEntities.
     */
    private HashSet<String> _knownFolderedEntities = null;

    /**
     * Fetch flags: true means that part of the DDO is already loaded and no server call is needed
     * for it.
     */
    boolean                       _linksRetrieved;
    boolean                       _ICMFolderContentsRetrieved;

    /**
     * Set together with _ddo by setItem and setDDO; the PID-string constructor and setPidString
     * set only the PID.
     */
    private DKPid                 _pid;
    private transient DKDDO       _ddo;
    /**
     * 0 means not known yet; getItemType then fetches it. Folder checks in this class treat 2 as a
     * folder, and the URL constructor uses 1.
     */
    private short                 _itemType;       // ICM item type
    /**
     * getMimeType computes the value only while this field still holds the UNKNOWN_MIME_TYPE
     * object itself; afterwards it may become null, "item" or "folder".
     */
    private String _mimeType = UNKNOWN_MIME_TYPE;
    private long _contentSize = 0L;
    /**
     * The base content part found with the MIME type; null for folders and items without a usable
     * base part.
     */
    private DKLobICM                _basePart = null;

    protected String              _nameAttr;
    private int                   _rank;
    private Image                 _itemThumbnail;
    private String                _version              = "";
    /**
     * Creator, change and ACL values start as the UNDEFINED constants and are refilled from the
     * DDO system properties on each extraction.
     */
    private Timestamp             _createTimestamp      = CM_TIMESTAMP_UNDEFINED;
    private String                _createUserid         = CM_USERID_UNDEFINED;
    private Timestamp             _lastChangedTimestamp = CM_TIMESTAMP_UNDEFINED;
    private String                _aclName              = CM_ACLNAME_UNDEFINED;
    private Integer               _semanticType         = CM_SEMANTICTYPE_UNDEFINED;
    private String                _lastChangedUserid    = CM_USERID_UNDEFINED;

    /**
     * Built from scratch by _sortRetrievedParts, so each call to a part getter replaces these
     * vectors.
     */
    private transient Vector<CMObject> _contentList;
    private transient Vector<CMObject> _annotationList;
    private transient Vector<CMObject> _noteLogList;
    transient boolean                 _partsRetrieved;
    /** The content part this item stands for on a row of its own (see setPart). */
    private transient CMObject        _part;
    /**
     * Only meaningful while _part is non-null; getPartIndex returns -1 otherwise.
     */
    private int                       _partIndex = -1;

    /**
     * Empty or null means getEntityName derives it from the PID object type; the changed flag is
     * set by setEntityName and cleared by setDDO.
     */
    private String                _entityName      = "";   // name of the CM datastore entity
    private boolean               _entityNameChanged;
    //ICM item state
    private int                   _itemState;
    /**
     * A page of sibling items sharing this same Vector instance; when one of them needs its
     * attributes, _retrieveAttrs fetches the whole page in one server call.
     */
    private Vector               _itemGroup;
    // connection to the CM server
    private CMConnection          _connection;
    /**
     * Folder members cached by listFolderItems; null means the folder has not been listed yet.
     */
    private transient Vector<CMItem> _itemList;

    //absolute parent path
    private String                _parentPath           = "";
    //the parent item
    private CMItem                _parent               = null;

    boolean                       _traceEnabled = false;
    /**
     * Attribute definition for the child attribute this item was built from, set on children by
     * _retrieveAttrValue.
     */
    private DKAttrDefICM          attr              = null;

    /**
     * Set only by the MIME-type computation, so it stays false until getMimeType, getContentSize
     * or getBasePart has run.
     */
    private boolean hasBookmarks = false;

    private DKWorkPackageICM workPackage;

    /**
     * Constructor for CMItem
     * @param connection the connection
     */
    public CMItem(HttpServletRequest aRequest, CMConnection aConnection)
    {
        request = aRequest;
        loggingContext = Logger.getLoggingContext(request);
        _connection = aConnection;
        _ddo = null;
        _itemType = 0;
        _entityName = null;
        // Every fetch flag is set to true so getters never try to fetch a DDO that does not exist;
        // the state stays NEW because setItemState is not called here.
        _attrsRetrieved = true;
        _linksRetrieved = true;
        _ICMFolderContentsRetrieved = true;
        _partsRetrieved = true;
    }

    /**
     * Constructor for CMItem.
     * @param connection the connection
     * @param ddoObj    the dkDDO object
     * @param attrName  the name attribute
     */
    public CMItem(HttpServletRequest aRequest, CMConnection aConnection,
                  DKDDO ddoObj, String attrName)
    {
        // Delegates to setItem, which takes the PID and server names from the given DDO.
        request = aRequest;
        loggingContext = Logger.getLoggingContext(request);
        _connection = aConnection;
        setItem(ddoObj, attrName);
    }

    /**
     * Constructor for CMItem.
     * @param connection the connection
     * @param ddoObj    the dkDDO object
     * @param attrName  the name attribute
     */
    public CMItem(HttpServletRequest aRequest, CMConnection aConnection, DKDDO ddoObj, String attrName,
                  boolean aAttrsRetrieved, boolean aLinksRetrieved, boolean aPartsRetrieved) throws Exception
    {
        request = aRequest;
        loggingContext = Logger.getLoggingContext(request);
        _connection = aConnection;
        setItem(ddoObj, attrName, aAttrsRetrieved, aLinksRetrieved, aPartsRetrieved);
    }

    /** Sets the ddo and attribute name information
        * @param ddoObj the ddo
        * @param attrName the attribute name
        */
    public void setItem(DKDDO ddoObj, String attrName)
    {
        // The state becomes RETRIEVED while _attrsRetrieved is false, so the next getter runs
        // _retrieveAttrs, which skips the server call and only re-reads values from this DDO. From
        // DELETED the state does not change.
        _ddo = ddoObj;
        _nameAttr = attrName;
        _itemType = 0;

        //pid has the entity name
        _pid = ddoObj.getPidObject();
        _extractInfoFromPid(_pid);
        _entityName = null;
        _name = null;
        _nameType = null;
        _attrsRetrieved = false;
        // From NEW, NEED_RETRIEVE or UPDATED this moves to RETRIEVED; a DELETED item stays
        // DELETED.
        setItemState(ITEM_STATE_RETRIEVED);
    }

    /** Sets the ddo and attribute name information
        * @param ddoObj the ddo
        * @param attrName the attribute name
        */
    public void setItem(DKDDO ddoObj, String attrName, boolean attrsRetrieved, boolean linksRetrieved,
        boolean partsRetrieved) throws Exception
    {
        _ddo = ddoObj;
        _nameAttr = attrName;
        _itemType = 0;

        //pid has the entity name
        _pid = ddoObj.getPidObject();
        _extractInfoFromPid(_pid);
        _entityName = null;
        _name = null;
        _nameType = null;
        // Cleared first so a false argument leaves extraction for the first getter; a true
        // argument extracts right away from the data already on the DDO.
        _attrsRetrieved = false;
        if (attrsRetrieved)
        {
            // The caller states the DDO is already loaded, so _retrieveAttrs makes no server call
            // and only builds the attribute tables.
            setItemState(ITEM_STATE_RETRIEVED);

            // since attributes have already been retrieved, go ahead and extract the name and attributes
            _retrieveAttrs();
        }
        else
        {
            setItemState(ITEM_STATE_NEED_RETRIEVE);
        }

        _linksRetrieved = linksRetrieved;
        // Folder contents are always marked as not loaded, whatever the arguments say, so
        // listFolderItems fetches them on demand.
        _ICMFolderContentsRetrieved = false;
        _partsRetrieved = partsRetrieved;
        // When the parts came with the DDO, the content, annotation and note-log lists are built
        // now without another fetch.
        if (_partsRetrieved)
        {
            _sortRetrievedParts();
        }
    }

    /**
     * Constructor for CMItem.
     * @param connection the connection
     * @param pidString  pid string
     */
    public CMItem(HttpServletRequest aRequest, CMConnection aConnection, String pidString)
    {
        final String methodName = "CMItem";
        Logger.logEntry(this, methodName, aRequest);

        request = aRequest;
        loggingContext = Logger.getLoggingContext(request);
        _connection = aConnection;

        try
        {
             _pidstring = pidString;
            // A parse failure is logged and leaves the PID null; the state still becomes
            // NEED_RETRIEVE below.
            _pid = CMBaseUtil.makeDKPid(pidString);
            _extractInfoFromPid(_pid);
            _entityName = null;
            _ddo = null;

            // With the DDO still null this only resets the creator and change fields to their
            // UNDEFINED values.
            _extractUseridTimestampInfo();
        }
        catch (Exception ex)
        {
            // this should not happen
            Logger.logError(this, methodName, request, ex);
        }
        // No DDO exists yet, so the first attribute getter builds one from the PID in
        // _retrieveAttrs and fetches it.
        setItemState(ITEM_STATE_NEED_RETRIEVE);

        Logger.logExit(this, methodName, request);
    }

    /**
     * Constructs a non-content CMItem because only a URL is given this makes
     * an "Item" without an actual DDO. this implies:
     *      1. _itemType = URL item type
     *      2. content list is empty
     *
     * @param aRequest
     * @param aConnection
     */
    CMItem(HttpServletRequest aRequest, CMConnection aConnection, String urlString, String dsType, String dsName)
    {
        final String methodName = "CMItem";
        Logger.logEntry(this, methodName, aRequest);

        request = aRequest;
        loggingContext = Logger.getLoggingContext(request);
        _connection = aConnection;
        _itemType = 1;

        try
        {
            _pidstring = urlString;
            // Builds a PID of object type "URL" whose id is the URL itself, so no server lookup is
            // involved.
            _pid = new DKPid(dsType,dsName, "URL", urlString);
            _extractInfoFromPid(_pid);
            _ddo = new DKDDO(_pid);
            // The synthetic DDO gets item-type 1 and an empty DKParts data entry with the same
            // type property value that _createPartsCollectionIfNotExists uses.
            _ddo.addProperty("item-type", new Short((short) 1));
            short data_id = _ddo.addData("DKParts");
            _ddo.addDataProperty(data_id,"type", new Short ((short)1073));
            // The content list is empty and the state is RETRIEVED, so the part getters and
            // _retrieveAttrs make no server call for this item.
            _contentList = new Vector<CMObject>(0);
            setItemState(ITEM_STATE_RETRIEVED);
        }
        catch (Exception ex)
        {
            //this should not happen,
            Logger.logError(this, methodName, request, ex);
        }

        Logger.logExit(this, methodName, request);
    }

    /**
     * Is the item checked out.
     * @return true if checked out
     */
    public boolean isCheckedOut() throws Exception
    {
        boolean isCheckedOut = false;
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        // The item counts as checked out when the checkout user property holds anything but an
        // empty string.
        if (!"".equals(getCheckedOutUserid())) isCheckedOut = true;

        return isCheckedOut;
    }

    /**
     * Is the item on hold.
     * @return true if item on hold
     */
    public boolean hasHold() throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        // A property id of 0 or less means the DDO carries no hold property, which is read as not
        // on hold; a stored Short is on hold only when it is non-zero.
        short id = _ddo.propertyId("ICM$ONHOLD");
        if (id > 0)
        {
            Short sVal = (Short) _ddo.getProperty(id);
            if (sVal != null && sVal.shortValue() != 0)
                return true;
            return false;
        }
        else
            return false;
    }

    /**
     * User id that has the item checked out.
     * @return the user id
     */
    public String getCheckedOutUserid() throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }

        // A DKUsageError from the property lookup is ignored, so a missing property, a null value
        // and a lookup error all return "".
        String userid = null;
        try
        {
            short propId = _ddo.propertyId("Checked_Out_UserID");
            if (propId > 0)
                userid = (String)_ddo.getProperty(propId);
        }
        catch (DKUsageError ex)
        {
        }

        // returns emtpy string if NULL
        if (userid == null)
            userid = "";

        return userid;
    }

    /**
     * Checked out timestamp.
     * @return the checked out timestamp
     */
    public String getCheckedOutTimestamp() throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }

        Object timestamp = null;
        try
        {
            // The value is returned as its toString form, whatever type the DDO stores; a missing
            // value or a DKUsageError gives "".
            timestamp = _ddo.getPropertyByName("Checked_Out_TS");
        }
        catch(DKUsageError ex)
        {
        }

        // returns emtpy string if NULL
        if (timestamp == null)
            timestamp = "";
        return timestamp.toString();
    }

    /**
     * Get the name for this content.
     * @return the item name
     */
    public String getName() throws Exception
    {
        final String methodName = "getName";
        // make sure attributes have been retrieved
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        if((_name == null) && (getDDO() != null))
        {
           // The name and its type come back together from CMBaseUtil, at positions 0 and 1 of the
           // list, and are cached until setItem, setDDO or setRetrieved(false) clears them.
           List<Object> nameAndType = CMBaseUtil.getNameAndNameTypeForDdo(getDDO());
           _name = (String)nameAndType.get(0);
           _nameType = (Short)nameAndType.get(1);
        }
        Logger.logDebug(this, methodName, loggingContext, "name: " + _name);
        return _name;
    }
    public short getNameType() throws Exception
    {
        final String methodName = "getNameType";
        // Called for its side effect of filling _nameType; the Short is unboxed on return.
        getName();
        Logger.logDebug(this, methodName, loggingContext, "nameType: " + _nameType);
        return _nameType;
    }

    public void setNameAndType(String name, short nameType)
    {
        _name = name;
        _nameType = nameType;
        // Only a RETRIEVED item becomes UPDATED; in other states the new name is kept but the
        // state stays as it was.
        setItemState(ITEM_STATE_UPDATED);
    }

    public String getPidString()
    {
        if(_pid == null) return null;
        return _pid.pidString();
    }

    public String getItemIdString()
    {
        if(_pid == null) return null;
        // Assumes the PID is a DKPidICM; a PID of another class gives a ClassCastException.
        return ((DKPidICM)_pid).getItemId();
    }

    public String getIdString()
    {
        if(_pid == null) return null;
        return _pid.getIdString();
    }

    public String getPrimaryIdString()
    {
        if(_pid == null) return null;
        return _pid.getPrimaryId();
    }

    /**
     * Sets the PID string for this item
     * @param pidString the string that represents the PID of the the item.
     **/
    public void setPidString(String pidString)
    {
        final String methodName = "setPidString";
        Logger.logEntry(this, methodName, loggingContext);
        try
        {

            // Only the PID and server names change here; the DDO field is left as it is.
            _pid = CMBaseUtil.makeDKPid(pidString);
            _entityName = null;
            _extractInfoFromPid(_pid);

        }
        catch (DKException dkex)
        {
            Logger.logError(this, methodName, loggingContext, dkex);
            // A DKException means the string is not a valid PID and is reported to the caller as
            // an IllegalArgumentException; other exceptions are only logged.
            throw new IllegalArgumentException(dkex.getMessage());
        }
        catch (Exception ex)
        {
            Logger.logError(this, methodName, loggingContext, ex);
        }
        // Clears every fetch flag and the cached name, so the next getter extracts again.
        setRetrieved(false);
        Logger.logExit(this, methodName, loggingContext);
    }

    /**
     * Gets the number of attributes
     * @return the number of attributes
     */
    public int getAttrCount() throws Exception
    {
        final String methodName = "getAttrCount";
        if (_attrNames == null) {
            Logger.logDebug(this, methodName, loggingContext, "_attrNames == null, invoking _initializeAttrVectors");
            _initializeAttrVectors();
        }
        if (!_attrsRetrieved)
        {
            Logger.logDebug(this, methodName, loggingContext, "_attrsRetrieved equals false");
            Logger.logDebug(this, methodName,loggingContext, "Invoking _retrieveAttrs");
            _retrieveAttrs();
        }
        // Counts every attribute defined for the entity, including those with no value on this
        // DDO, because extraction adds "" for them.
        return _attrNames.size();
    }

    /**
     * Gets the attribute names
     * @return the attribute names
     */
    public String[] getAttrNames() throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {

            _retrieveAttrs();
        }
        String[] names = new String[_attrNames.size()];
        // Returns a copy, so changing the array does not change the item.
        _attrNames.copyInto(names);
        return names;
    }

    /**
     * Gets the attribute names
     * @return the attribute names
     */
    public String[] getAttrName() throws Exception
    {
        // Kept as a second name for getAttrNames.
        return getAttrNames();
    }

    /**
     * Checks whether the specified attribute is in this CMItem
     * @param   String name of attribute to search for
     * @return  boolean true if attribute name exists
     */
    public boolean isAttr(String name) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {

            _retrieveAttrs();
        }
        // Vector.contains uses equals, so the test is exact and case-sensitive.
        return _attrNames.contains(name);
    }

    /**
     * Is the specified attribute multi-valued or not.
     * @return true if multi-valued, false otherwise.
     */
    public boolean isMultiValuedAttr(String name) throws Exception
    {
        if (_attrMultiValues == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        // True only for attributes whose value was a collection that is not an item collection;
        // item collections go to _attrItems instead.
        return _attrMultiValues.containsKey(name);
    }

    /**
     * Get the decimal format for the specified attribute.
     * @return the decimal format
     */
    public String getDecimalFormat(String name) throws Exception
    {
        final String methodName = "getDecimalFormat";
        if (_decimalFormats == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            try {
                _retrieveAttrs();
            }
            catch(Exception e) {
                Logger.logError(this, methodName, loggingContext, e);
            }
        }
        // Returns null for any attribute that is not a decimal; a failed retrieval is logged, not
        // thrown, so this may also return null for a decimal attribute.
        if(_decimalFormats.containsKey(name)) {
            return (String)_decimalFormats.get(name);
        }
        return null;
    }

    /**
     * Gets the attribute values
     * @return the attribute values
     */
    public Object[] getAttrValues() throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {

            _retrieveAttrs();
        }
        // Raw values in definition order: numbers stay number objects, dates are ISO strings, and
        // collection or object attributes hold "".
        Object[] values = new Object[_attrValues.size()];
        _attrValues.copyInto(values);
        return values;
    }

    /**
     * Gets the attribute values for a MVA
     * @return the attribute values
     */
    public String[] getAttrValues(String attr) throws Exception
    {
        final String methodName = "getAttrValues";
        Logger.logEntry(this, methodName, loggingContext);

        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {

            _retrieveAttrs();
        }
        // Copies the stored strings into a new array; returns null for any attribute not held as a
        // multi-value.
        if (_attrMultiValues != null && _attrMultiValues.containsKey(attr)) {
            Vector vec = (Vector)_attrMultiValues.get(attr);
            String[] values= new String[vec.size()];
            for (int i = 0; i < vec.size(); i++) {
                values[i] = (String)vec.elementAt(i);
            }
            return values;
        }
        else {
            Logger.logDebug(this, methodName, loggingContext, "The item is not MVA");
            Logger.logExit(this, methodName, loggingContext);
            return null;
        }
    }

    /**
     * Gets a particular attribute value by index
     * @param int the attribute name
     * @return the attribute value
     * @throws ArrayIndexOutOfBoundsException the array index out of bounds exception
     */
    public String getAttrValue(int index) throws ArrayIndexOutOfBoundsException, Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        // Values are returned as their toString form and nulls as null; an index at or past the
        // end raises ArrayIndexOutOfBoundsException.
        if (index < _attrValues.size())
            return (_attrValues.elementAt(index) != null) ? _attrValues.elementAt(index).toString() : null;
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Flags this CMitem structure such that it is aware of whether attributes are retrieved or not
     */
    public void setRetrieved(boolean isRetrieved)
    {
        if (isRetrieved)
        {
            // Marking as retrieved only changes the state; the attribute, link, folder and part
            // flags keep their current values.
            setItemState(ITEM_STATE_RETRIEVED);
        }
        else
        {
            // Marking as not retrieved also drops the cached name and every fetch flag, so every
            // kind of data is fetched again on demand.
            setItemState(ITEM_STATE_NEED_RETRIEVE);
            _name = null;
            _nameType = null;
            _attrsRetrieved = false;
            _linksRetrieved = false;
            _ICMFolderContentsRetrieved = false;
            _partsRetrieved = false;
        }
    }

    /**
     * test whether this item needs to be retrieved from the CM server
     */
    public boolean isRetrieved()
    {
        // Every state but NEED_RETRIEVE counts as retrieved, including NEW and DELETED.
        return _itemState != ITEM_STATE_NEED_RETRIEVE;
    }

    /**
     * Checks if a specific is equal to this one, by comparing PIDS
     * @param itemObj the item object
     * @return true when equal, false when not equal
     */
    public boolean equals(Object itemObj)
    {
        // Without a PID or DDO the comparison falls back to object identity; the hash code still
        // uses the PID string, so two such items may share a hash code while being unequal.
        if (_pid == null || _ddo == null)
            return super.equals(itemObj);

        if(!(itemObj instanceof CMItem))
            return false;

        CMItem item = (CMItem) itemObj;
        String pidString = item.getPidString();
        short itemType = item.getItemType();

        // Two items are equal when item types and PID strings match; getItemType may run an
        // extraction or a fetch on either item.
        if (getItemType() != itemType)
            return false;
        else if (getPidString().equals(pidString))
            return true;
        return false;
    }

    /**
     * Checks if a specific is equal to this one, by comparing PIDS, but ignoring
     * case of datastorename
     * @param itemObj the item object
     * @return true when equal, false when not equal
     */
    boolean equalsIgnoreCase(Object itemObj)
    {
        // Compares datastore type, object type and id string exactly, but the datastore name
        // ignoring case, so "ICMNLSDB" and "icmnlsdb" with the same id are equal.
        boolean result = equals(itemObj);
        if (result)
            return true;

        if(!(itemObj instanceof CMItem))
            return false;

        CMItem item = (CMItem)itemObj;

        String id = _pid.getIdString();
        String id2 = item.getIdString();

        if(_pid.getDatastoreType().equals(item.getPidObject().getDatastoreType()) &&
            _pid.getDatastoreName().equalsIgnoreCase(item.getPidObject().getDatastoreName()) &&
            _pid.getObjectType().equals(item.getPidObject().getObjectType()) &&
            id.equals(id2)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a hashcode for this item. This is based on the PID if known
     * @return the hashcode for this object.
     */
    public int hashCode()
    {
        String pidString = getPidString();
        // Uses the PID string like equals does, so equal items give equal hash codes.
        return pidString != null ? pidString.hashCode() : super.hashCode();
    }

    /**
     * Get item ranking
     * @return the item ranking
     */
    public int getRanking()
    {
        return _rank;
    }

    /**
     * Get item type
     * @return the item type
     */
    public short getItemType()
    {
        final String methodName = "getItemType";
        // make sure attributes have been retrieved
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            try
            {
                _retrieveAttrs();
            }
            catch(Exception e)
            {
                Logger.logError(this, methodName, loggingContext, e);
            }
        }
        // If extraction left the type at 0, for example because the item was still in
        // NEED_RETRIEVE, the type is fetched with a separate small retrieve and cached.
        if (_itemType == 0  && _ddo != null)
        {
           _itemType =_retrieveDDOExtractItemType(_ddo);
        }
        return _itemType;
    }

    /**
     * Get mime type for this item.
     * @return the mime type
     */
    public String getMimeType() throws Exception
    {
        final String methodName = "getMimeType";
        // make sure attributes have been retrieved
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            try
            {
                _retrieveAttrs();
            }
            catch(Exception e)
            {
                Logger.logError(this, methodName, loggingContext, e);
            }
        }
        // A reference comparison: only the initial or reset constant object starts the
        // computation, which may set _mimeType to null.
        if (_mimeType == UNKNOWN_MIME_TYPE && _ddo != null)
        {
            _retrieveDDOMimeTypeTypeAndContentSize(_ddo);
        }

        // Folders always report "folder"; a null result from the computation is reported as
        // "item", for example for a document with no base parts.
        if(getItemType() == 2) {
           _mimeType = "folder";
        }
        else if (_mimeType == null) {
           _mimeType = "item";
        }
        return _mimeType;
    }

    /**
     * Get content size.
     * @return the content size
     */
    public long getContentSize() throws Exception
    {
        // The size is filled as a side effect of the MIME-type computation.
        getMimeType();
        return _contentSize;
    }
    /**
     * Gets the base part DDO or null if none is found
     */
    public DKLobICM getBasePart() throws Exception
    {
        getMimeType();
        return _basePart;
    }

    public int getBaseContentPartNumber() throws Exception
    {
        _retrieveAndSortParts();

        int baseContentPartNumber = 0;

        // Finds the position of the content entry whose XDO is the same object as the base part;
        // the last match wins, and 0 is returned when nothing matches or the list is empty.
        if (!_contentList.isEmpty())
        {
            DKLobICM basePart = getBasePart();

            for (int contentPartNumber = 0; contentPartNumber < _contentList.size(); contentPartNumber++)
            {
                CMObject contentPart = _contentList.get(contentPartNumber);
                if (contentPart.getXDO() == basePart)
                {
                    baseContentPartNumber = contentPartNumber;
                }
            }
        }

        return baseContentPartNumber;
    }

    /**
     * Set item type
     * @param itemType the item type
     */
    public void setItemType(short itemType)
    {
        _itemType = itemType;
        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Adds an attribute to this CM entity
     * @param attr the attribute name
     * @param value the attribute value
     * @param attrType the attribute type
     */
    public void addAttr(String attr, String value, short attrType) throws Exception
    {
        // Unlike the getters, this does not run _retrieveAttrs first; if _attrsRetrieved is still
        // false, the next getter's extraction clears what is added here.
        if (_attrNames == null) _initializeAttrVectors();

        // Appends without checking for duplicates; lookups by name use indexOf and find only the
        // first entry with that name.
        _attrNames.addElement(attr);
        _attrTypes.addElement(new Short(attrType));
        _attrValues.addElement(value);

        setItemState(ITEM_STATE_UPDATED);
    }
    /**
     * Adds an attribute with child items to this CM entity
     * @param attr the attribute name
     * @param value the child items
     * @param attrType the attribute type
     */
    public void addAttr(String attr, CMItem[] value, short attrType) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();

        if (_attrNames.contains(attr)) {
            //attr exists
        }
        _attrNames.addElement(attr);
        _attrTypes.addElement(new Short(attrType));

        //set attrValue as empty value
        Vector v = new Vector();

        for (int i = 0; i < value.length; i++) {
            v.addElement(value[i]);
            // Each child gets this item's path extended by the attribute name, and this item as
            // its parent.
            value[i].setParentPath(_parentPath, attr);
            value[i].setParent(this);
        }
        //save children in _attrItems
        _attrItems.put(attr, v);
        // The value slot holds "" because the children live in _attrItems under the same name.
        _attrValues.addElement("");

        setItemState(ITEM_STATE_UPDATED);
    }

    public void addAttr(String attr, CMObject[] value, short attrType) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();

        if (_attrNames.contains(attr)) {
            //attr exists
        }
        _attrNames.addElement(attr);
        _attrTypes.addElement(new Short(attrType));

        //set attrValue as empty value
        Vector<CMObject> v = new Vector<CMObject>();

        for (int i = 0; i < value.length; i++) {
            v.addElement(value[i]);
        }
        //save children in _attrObjects
        _attrObjects.put(attr, v);
        _attrValues.addElement("");

        setItemState(ITEM_STATE_UPDATED);

    }

    /**
     * Adds a child item to an attribute of this CM entity
     * @param attr the attribute name
     * @param item the child item
     */
    public void addAttrItem(String attr, CMItem item) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }

        // The attribute must already be in _attrNames; its index is used to reset the value slot
        // to "".
        if (!_attrNames.contains(attr)) {
            //attr does not exist
        }
        int attrIndex = _attrNames.indexOf(attr);

        Vector v;
        if(!_attrItems.containsKey(attr)) {
            v = new Vector();
        }
        else {
            v = (Vector)_attrItems.get(attr);
        }
        // The child's path and parent are set before it is stored, so it is always reachable back
        // to this item.
        item.setParentPath(_parentPath, attr);
        item.setParent(this);

        //save children in _attrItems
        v.addElement(item);
        _attrItems.put(attr, v);
        // Keeps the value slot as "" to mark that the data lives in _attrItems.
        _attrValues.setElementAt("", attrIndex);

        setItemState(ITEM_STATE_UPDATED);
    }

    public void addAttrObject(String attr, CMObject object) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }

        if (!_attrNames.contains(attr)) {
            //attr does not exist
        }
        int attrIndex = _attrNames.indexOf(attr);

        Vector v;
        if(!_attrObjects.containsKey(attr)) {
            v = new Vector();
        }
        else {
            v = (Vector)_attrObjects.get(attr);
        }
        //save children in _attrObjects
        v.addElement(object);
        _attrObjects.put(attr, v);
        _attrValues.setElementAt("", attrIndex);

        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Set attribute names
     * @param attrNames attribute names
     */
    public void setAttrNames(String[] names)
    {
        if (_attrNames == null) _initializeAttrVectors();

        // Replaces only the names; callers keep types and values at the same length and order with
        // setAttrTypes and setAttrValues so the parallel vectors stay aligned.
        if (_attrNames.size() != 0)
        {
            _attrNames.removeAllElements();
        }

        for (int i=0; i<names.length; i++)
        {
            _attrNames.addElement(names[i]);
        }
        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Set attribute values
     * @param attrValues attribute values
     */
    public void setAttrValues(String[] attrValues)
    {
        if (_attrNames == null) _initializeAttrVectors();

        if (_attrValues.size() != 0)
        {
            _attrValues.removeAllElements();
        }

        for (int i=0; i<attrValues.length; i++)
        {
            _attrValues.addElement(attrValues[i]);
        }
        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Set attribute types
     * @param attrTypes attribute types
     */
    public void setAttrTypes(short[] attrTypes)
    {
        if (_attrNames == null) _initializeAttrVectors();

        if (_attrTypes.size() != 0)
        {
            _attrTypes.removeAllElements();
        }

        for (int i=0; i<attrTypes.length; i++)
        {
            _attrTypes.addElement(new Short(attrTypes[i]));
        }
        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * removeAllAttr
     */
    public void removeAllAttrs()
    {
        if (_attrNames == null) _initializeAttrVectors();

        // Passing through RETRIEVED first means the UPDATED at the end takes effect from NEW or
        // NEED_RETRIEVE as well; only a DELETED item stays DELETED.
        setItemState(ITEM_STATE_RETRIEVED);
        _attrNames.removeAllElements();
        _attrTypes.removeAllElements();
        _attrValues.removeAllElements();
        _attrItems.clear();
        _attrObjects.clear();
        _attrMultiValues.clear();
        _decimalFormats.clear();
        // The fetch flags are not reset, so a later getter does not restore the removed attributes
        // unless _attrsRetrieved was false.
        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Get attribute value
     * @param attr attribute name
     * @return attribute value
     */
    public Object getAttrValue(String attr) throws Exception
    {
        final String methodName = "getAttrValue";
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            Logger.logDebug(this, methodName, loggingContext, "Retrieving attributes");
            _retrieveAttrs();
        }
        // find index for attribute name
        if (_attrNames != null)
        {
            // Returns the raw stored object, "" for collection and object attributes, and null for
            // a name that is not present.
            int index = _attrNames.indexOf(attr);
            if (index > -1 && index < _attrValues.size())
            {
                Object value = _attrValues.elementAt(index);
                Logger.logDebug(this, methodName, loggingContext, "attr: " + attr + ", value: " + value);
                return value;
            }
        }

        return null;
    }

    /**
     * Get attribute types
     * @return attribute types
     */
    public short[] getAttrType() throws Exception
    {
        return getAttrTypes();
    }

    public short[] getAttrTypes() throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {

            _retrieveAttrs();
        }
        {
            // Sized by the name count; if the type vector is shorter, the remaining entries stay
            // 0.
            short[] types = new short[_attrNames.size()];
            for (int j=0; j<_attrTypes.size(); j++)
            {
                types[j] = ((Short) _attrTypes.elementAt(j)).shortValue();
            }
            return types;
        }
    }

    /**
     * Get attribute type
     * @param attr attribute name
     * @return attribute type
     */
    public short getAttrType(String attr) throws Exception
    {

        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        // find index for attribute name
        if (_attrNames != null)
        {
            // Returns 0 for a name that is not present.
            int index = _attrNames.indexOf(attr);
            if (index > -1 && index < _attrTypes.size())
            {
                short type = ((Short) _attrTypes.elementAt(index)).shortValue();
                return type;
            }
        }

        return 0;
    }

    /**
     * Set attribute value
     * @param attr attribute name
     * @param value attribute value
     */
    public void setAttrValue(String attr, String value) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }

        // find index for attribute name
        if (_attrNames.size() > 0)
        {
            // An unknown attribute name is silently ignored and leaves the state unchanged.
            int index = _attrNames.indexOf(attr);
            if (index > -1 && index < _attrTypes.size())
            {
                _attrValues.setElementAt(value, index);
                setItemState(ITEM_STATE_UPDATED);
                return;
            }
        }

    }

    /**
     * Set attribute items
     * @param attr attribute name
     * @param jointItems the child items
     */
    public void setAttrItems(String attr, CMItem[] jointItems) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
            _retrieveAttrs();

        Vector v = new Vector();

        // A null array stores an empty list, which is how _deleteChildrenAndRefAttrs removes
        // children.
        for (int i = 0; (jointItems != null) && (i < jointItems.length); i++) {
            v.addElement(jointItems[i]);
            jointItems[i].setParentPath(_parentPath, attr);
            jointItems[i].setParent(this);
        }
        // The list is stored even when no attribute of that name exists; the state changes only
        // when the name is found.
        _attrItems.put(attr, v);

        // find index for attribute name
        if (_attrNames.size() > 0)
        {
            for (int i = 0; i < _attrNames.size(); i++) {
                String name = (String)_attrNames.elementAt(i);
                if (name.equals(attr)) {
            _attrValues.setElementAt("", i);
                    setItemState(ITEM_STATE_UPDATED);
                    return;
                }
        }
        }
    }

    public void setAttrObjects(String attr, CMObject[] objects) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
            _retrieveAttrs();

        Vector v = new Vector();

        for (int i = 0; (objects != null) && (i < objects.length); i++) {
            v.addElement(objects[i]);
        }
        _attrObjects.put(attr, v);

        // find index for attribute name
        if (_attrNames.size() > 0)
        {
            for (int i = 0; i < _attrNames.size(); i++) {
                String name = (String)_attrNames.elementAt(i);
                if (name.equals(attr)) {
            _attrValues.setElementAt("", i);
                    setItemState(ITEM_STATE_UPDATED);
                    return;
                }
            }
        }
    }

    /**
     * Get attribute items
     * @param attr attribute name
     */
    public CMItem[] getAttrItems(String attr) throws Exception
    {
        CMItem[] items = null;

        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
            _retrieveAttrs();

        // An unknown name still falls through to the lookup below and gives an empty array.
        if (!_attrNames.contains(attr)) {
            //attr does not exist
        }
        if ((_attrItems != null) && _attrItems.containsKey(attr)) {
            Vector vec = (Vector)_attrItems.get(attr);
            items = new CMItem[vec.size()];
            for (int i = 0; i < vec.size(); i++) {
                items[i] = (CMItem)vec.elementAt(i);
                // Each child gets this item's current date formats before it is returned.
                items[i].setDateFormats(getDateFormats());
            }
            return items;
        }

        return new CMItem[0];
    }

    public CMObject[] getAttrObjects(String attr) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }

        if ((_attrObjects != null) && _attrObjects.containsKey(attr)) {
            Vector<CMObject> vec = (Vector)_attrObjects.get(attr);
            CMObject[] objects = new CMObject[vec.size()];
            for (int i = 0; i < vec.size(); i++) {
                objects[i] = vec.elementAt(i);
            }
            return objects;
        }

        return new CMObject[0];
    }

    /**
     * Removes an attribute from this CM entity structure
     * @param attr the attribute name
     */
    public void removeAttr(String attrName) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }

        // Remove attribute if attribute is found
        if (_attrNames.contains(attrName))
        {
            // The index is taken before the name is removed, so the same position is removed from
            // values and types and the three vectors stay aligned.
            int index = _attrNames.indexOf(attrName);
            _attrNames.removeElement(attrName);
            _attrValues.removeElementAt(index);
            _attrTypes.removeElementAt(index);
            if (_attrItems.containsKey(attrName)) {
                _attrItems.remove(attrName);
            }
            if (_attrObjects.containsKey(attrName)) {
                _attrObjects.remove(attrName);
            }
            if (_attrMultiValues.containsKey(attrName)) {
                _attrMultiValues.remove(attrName);
            }
            if (_decimalFormats.containsKey(attrName)) {
                _decimalFormats.remove(attrName);
            }
            setItemState(ITEM_STATE_UPDATED);
        }
    }

    /**
     * Removes a child item from an attribute of this CM entity structure
     * @param attr the attribute name
     */
    public void removeAttrItem(String attrName, CMItem item) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        // The attribute must already hold a Vector in _attrItems; the item is removed by equals,
        // which compares PIDs.
        int attrIndex = _attrNames.indexOf(attrName);
        if (!_attrItems.containsKey(attrName)) {

        }
        //get list of items
        Vector v = (Vector)_attrItems.get(attrName);
        v.removeElement(item);
        //remove the item, save children in _attrItems
        _attrItems.put(attrName, v);
        _attrValues.setElementAt("", attrIndex);

        setItemState(ITEM_STATE_UPDATED);
    }
    /**
     * Removes an object from an attribute of this CM entity structure
     * @param attr the attribute name
     */
    public void removeAttrObject(String attrName, CMObject object) throws Exception
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        // The attribute must already hold a Vector in _attrObjects; the object is removed by
        // equals on CMObject.
        int attrIndex = _attrNames.indexOf(attrName);
        if (!_attrObjects.containsKey(attrName)) {

        }
        //get list of objects
        Vector v = (Vector)_attrObjects.get(attrName);
        v.removeElement(object);
        //remove the object, save children in _attrObjects
        _attrObjects.put(attrName, v);
        _attrValues.setElementAt("", attrIndex);

        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Get create timestamp
     * @return create timestamp
     */
    public Timestamp getCreateTimestamp()
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            // Retrieval errors are swallowed here and in the four getters below, which then return
            // the UNDEFINED constants or the last extracted value.
            try { _retrieveAttrs(); } catch (Exception e) {}

        }
        return _createTimestamp;
    }

    /**
     * Get create userid
     * @return create userid
     */
    public String getCreateUserid()
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            try { _retrieveAttrs(); } catch (Exception e) {}

        }
        return _createUserid;
    }

    /**
     * Get last changed timestamp
     * @return last changed timestamp
     */
    public Timestamp getLastChangedTimestamp()
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            try { _retrieveAttrs(); } catch (Exception e) {}

        }
        return _lastChangedTimestamp;
    }

    /**
     * Get last changed userid
     * @return last changed userid
     */
    public String getLastChangedUserid()
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            try { _retrieveAttrs(); } catch (Exception e) {}

        }
        return _lastChangedUserid;
    }

    /**
     * Get acl name
     * @return ACL name
     */
    public String getAclName()
    {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            try { _retrieveAttrs(); } catch (Exception e) {}

        }
        return _aclName;
    }

    /**
     * Gets the system semantic type of the item
     * @return Integer the semantic type
     */
    public Integer getSemanticType()
    {
        // make sure attributes have been retrieved
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {
            try { _retrieveAttrs(); } catch (Exception e) {}
        }
        return _semanticType;
    }

    /**
     * Set entity name
     * @param entityName
     */
    public void setEntityName(String newEntityName)
    {
        // The changed flag is set when the new name differs, treating null to null as no change;
        // it is cleared again only by setDDO.
        if (_entityName == null)
        {
            if (newEntityName != null)
            {
                _entityNameChanged = true;
            }
        }
        else
        {
            if (!_entityName.equals(newEntityName))
            {
                _entityNameChanged = true;
            }
        }
        _entityName = newEntityName;
        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Get entity name
     * @return the entity name
     */
    public String getEntityName()
    {
        if ((_entityName == null) || (_entityName.length() == 0))
        {
            // make sure pid exists to extract the object type
            if(_pid == null) {
                return null;
            }
            // Derived from the PID object type through CMBaseUtil and cached; without a PID the
            // result is null.
            _entityName = CMBaseUtil._getEntityName(_pid.getObjectType());
        }
        return _entityName;
    }

    /**
     * is no content item or not
     * @return is no content item or not
     */
    public boolean isNoContentItem()
    {
        final String methodName = "isNoContentItem";
        boolean noContentItem = false;
        try
        {
            // Folders are never no-content items; for other items the entity definition decides.
            if ( !isFolder() )
            {
                DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) _ddo.getDatastore().datastoreDef();
                DKComponentTypeDefICM entityDef = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(getEntityName());

                // The cast to Object lets instanceof test for a type that the declared type of
                // entityDef would not otherwise allow.
                if ( (Object) entityDef instanceof DKItemTypeViewDefICM )
                {
                    DKItemTypeViewDefICM viewDef = (DKItemTypeViewDefICM) (Object) entityDef;
                    // A classification of 0 marks an item type without content; any error is
                    // logged and leaves the result false.
                    noContentItem = (viewDef.getClassification() == 0);
                }
                else if ( entityDef instanceof DKItemTypeDefICM )
                {
                    DKItemTypeDefICM itemDef = (DKItemTypeDefICM) entityDef;
                    noContentItem = (itemDef.getClassification() == 0);
                }
            }
        }
        catch (Exception exc)
        {
            Logger.logError(this, methodName, loggingContext, exc);
        }
        return noContentItem;
    }


    /**
     * Gets the version control policy. For now only for the first part
     * @return boolean - whether the version control policy is By Application
     */
    public boolean getFirstPartVersionControlByApp()
    {
        final String methodName = "getPartVersionControlByApp";
        try {
            short versionControl = getVersionControl();
            // A NEVER policy on the item type means no part can be versioned by the application.
            if(versionControl == 0)
                return false;
            DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) getDDO().getDatastore().datastoreDef();
            DKItemTypeDefICM entityDef = (DKItemTypeDefICM) dsDefICM.retrieveEntity(getEntityName());

            // For item types with classification 1 the item-level policy decides; for the rest,
            // the policy on the relation to the first part's type is used.
            if(entityDef.getClassification() == 1)
                return getVersionControlByApp();
            int policy = 0;
            String partType = getFirstPartType();
            // get the policy for the part type from the item type relation
            if(entityDef != null && entityDef instanceof DKItemTypeDefICM && partType != null)
            {
                // Searches the item type's relations for the one whose target type is the first
                // part's type; if none matches, the policy stays 0 and the result is false.
                dkCollection relations = entityDef.listItemTypeRelations();
                for(dkIterator iter = relations.createIterator(); iter.more();)
                {
                    DKItemTypeRelationDefICM relation =(DKItemTypeRelationDefICM)iter.next();
                    if(relation !=null && partType.equals(relation.getTargetItemTypeName()))
                    {
                        policy = relation.getVersionControl();
                        break;
                    }
                }
            }
            // Only BY_APP gives true; every other policy, and any exception, gives false.
            switch(policy)
            {
            case CM_VERSION_CONTROL_NEVER:
                Logger.logDebug(this, methodName, loggingContext, "icm base part version control policy = Never");
                return false;
            case CM_VERSION_CONTROL_ALWAYS_NEW:
                Logger.logDebug(this, methodName, loggingContext, "icm base part version control policy = Always");
                return false;
            case CM_VERSION_CONTROL_BY_APP:
                Logger.logDebug(this, methodName, loggingContext, "icm base part version control policy = By Application");
                return true;
            default :
                return false;
            }
        } catch (Exception e) {
            Logger.logError(this, methodName, loggingContext, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Get the first part's type of the item if the item has a data resource or parts list
     * @return String, "ICMBASE" if there is no part
     * @throws Exception
     */
    public String getFirstPartType() throws Exception
    {
        final String methodName = "getFirstPartType";
        String partType = "ICMBASE";
        if(getContents() != null && getContents().size() > 0)
        {
            partType = getContent(0).getObjectType();
            Logger.logDebug(this, methodName, loggingContext, "icm part type for this item = " + partType);
        }
        return partType;
    }

    /**
     * Gets the version control policy
     *
     * @return boolean - whether the version control policy is By Application
     */
    public boolean getVersionControlByApp()
    {
        final String methodName = "getVersionControlByApp";
        try {
            DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) getDDO().getDatastore().datastoreDef();
            DKComponentTypeDefICM compType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(getEntityName());
            short versionControl = 0;
            // A view definition carries its own policy; any other definition type leaves it at 0.
            if ( compType instanceof DKItemTypeDefICM ) {
                DKItemTypeDefICM itemType = (DKItemTypeDefICM) compType;
                versionControl = itemType.getVersionControl();
            }
            else if ( (Object) compType instanceof DKItemTypeViewDefICM ) {
                DKItemTypeViewDefICM viewType = (DKItemTypeViewDefICM) (Object) compType;
                versionControl = viewType.getVersionControl();
            }
            // Only the BY_APP policy gives true; an unknown policy or an error falls through to
            // false.
            switch(versionControl) {
                case CM_VERSION_CONTROL_NEVER:
                    Logger.logDebug(this, methodName, loggingContext, "version control policy = Never");
                    return false;
                case CM_VERSION_CONTROL_ALWAYS_NEW:
                    Logger.logDebug(this, methodName, loggingContext, "version control policy = Always");
                    return false;
                case CM_VERSION_CONTROL_BY_APP:
                    Logger.logDebug(this, methodName, loggingContext, "version control policy = By Application");
                    return true;
            }
        } catch (Exception e) {
            Logger.logError(this, methodName, loggingContext, e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Gets the version control policy
     *
     * @return short - the type of version control
     */
    public short getVersionControl()
    {
        String methodName = "getVersionControl";
        try {
            DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) getDDO().getDatastore().datastoreDef();
            DKComponentTypeDefICM compType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(getEntityName());
            short versionControl = 0;
            if ( compType instanceof DKItemTypeDefICM ) {
                DKItemTypeDefICM itemType = (DKItemTypeDefICM) compType;
                versionControl = itemType.getVersionControl();
            }
            else if ( (Object) compType instanceof DKItemTypeViewDefICM ) {
                DKItemTypeViewDefICM viewType = (DKItemTypeViewDefICM) (Object) compType;
                versionControl = viewType.getVersionControl();
            }
            switch(versionControl) {
                case CM_VERSION_CONTROL_NEVER:
                    Logger.logDebug(this, methodName, loggingContext, "version control policy = Never");
                    return ITEM_TYPE_VERSION_CONTROL_NEVER;
                case CM_VERSION_CONTROL_ALWAYS_NEW:
                    Logger.logDebug(this, methodName, loggingContext, "version control policy = Always");
                    return ITEM_TYPE_VERSION_CONTROL_ALWAYS;
                case CM_VERSION_CONTROL_BY_APP:
                    Logger.logDebug(this, methodName, loggingContext, "version control policy = By Application");
                    return ITEM_TYPE_VERSION_CONTROL_BY_APPLICATION;
            }
        } catch (Exception e) {
            Logger.logError(this, methodName, loggingContext, e.getLocalizedMessage());
        }
        // -1 means the policy was none of the three known values or could not be read.
        return -1;
    }

    /**
     * Get server name
     * @return server name
     */
    public String getServerName() throws Exception
    {
        return _serverName;
    }

    /**
     * Set server name
     * @param serverName
     */
    public void setServerName(String name)
    {
        _serverName = name;
        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Get server type
     * @return server type
     */
    public String getServerType() throws Exception
    {
        return _serverType;
    }

    /**
     * Set server type
     * @param serverType
     */
    public void setServerType(String type)
    {
        _serverType = type;
        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Get item thumbnail
     * @return item thumbnail
     */
    public Image getThumbnail()
    {
        return _itemThumbnail;
    }

    /**
     * Set item thumbnail
     * @param itemThumbnail item thumbnail
     */
    public void setThumbnail(Image thumbnail)
    {
        _itemThumbnail = thumbnail;
        setItemState(ITEM_STATE_UPDATED);
    }

    /**
     * Gets the version String.
     * @return version string
     */
    public String getVersion()
    {
         // The version is the third component of the PID id string when there are at least three;
         // otherwise, or on a DKException, the result is "".
         String version = "";
         // test whether version is set
         if (_pid.getIdStringCount() >= 3)
         {
             try
             {
                 // Index 2 is the third component, counted from 0.
                 version = _pid.getIdString(2);
             }
             catch (DKException e)
             {
                 version = "";
             }
         }
         return version;
    }

    /**
     * Gets the connection associated with this CMentity
     * @return CMConnection
     */
    public CMConnection getConnection()
    {
        return _connection;
    }

    /**
     * Gets an attribute's name from the index location
     * @return String attribute name
     */
   public String getAttrName(int index) throws Exception
   {
        if (_attrNames == null) _initializeAttrVectors();
        if (!_attrsRetrieved)
        {

            _retrieveAttrs();
        }

        if (index < _attrNames.size())
                return (String) _attrNames.elementAt(index);
        else
            throw new ArrayIndexOutOfBoundsException(index);

   }

    /**
     * Removes the specified "CM entity" from the folder
     * @param anItem the child item to remove
     */
    public void removeFolderItem(CMItem anItem) throws Exception
    {
        final String methodName = "removeFolderItem";
        Logger.logEntry(this, methodName, loggingContext);
        // Does nothing for items that are not folders, whether judged by item type 2 or by
        // DKFolder data on the DDO.
        if ((getItemType() == 2) || isFolder()) {
            // Listing and editing the folder run under the datastore lock, like the other server
            // work in this class.
            synchronized(_connection.getDatastore())
            {
              // Makes sure _itemList exists and its members are fetched before the search below.
              listFolderItems();
              short data_id = 0;
              data_id = _ddo.dataId("DKFolder");
              Logger.logDebug(this, methodName, loggingContext, "DKFolder dataId = " + data_id);

              Logger.logDebug(this, methodName, loggingContext, "_itemList contains #-" + _itemList.size() + "/[" + _itemList.capacity() + "]-# items");
              DKDDO ddoObj = null;
              CMItem memberItem = anItem;
              // An exact match uses equals, which compares PIDs and item types; otherwise the
              // member is found by primary id, so another version of the same item still matches.
              if (!_itemList.contains(anItem))
              {
                  String itemPrimaryId = anItem.getPrimaryIdString();
                  Logger.logDebug(this, methodName, loggingContext, "Looking for " + itemPrimaryId);
                  for (int i=0; i<_itemList.size(); i++)
                  {
                      String primaryId = _itemList.elementAt(i).getPrimaryIdString();
                      Logger.logDebug(this, methodName, loggingContext, "found       " + primaryId);
                      if (itemPrimaryId.equals(primaryId))
                      {
                          memberItem = _itemList.elementAt(i);
                          ddoObj = memberItem.getDDO();
                          break;
                      }
                  }
              }
              else
              {
                  Logger.logDebug(this, methodName, loggingContext, "_itemList.contains(anItem)");
                  // Uses the list's own instance, because only it holds the DDO taken from the
                  // folder.
                  CMItem folderMemberItem = _itemList.elementAt(_itemList.indexOf(anItem));
                  folderMemberItem.setDateFormats(getDateFormats());
                  ddoObj = folderMemberItem.getDDO();
              }

              // A data id of 0 means the DDO has no DKFolder data; then only the cached member
              // list changes.
              if (data_id != 0)
              {
                  // remove from the folder
                  DKFolder f = null;

                  f = (DKFolder)_ddo.getData(data_id);
                  Logger.logDebug(this, methodName, loggingContext, "BEFORE - items in folder=" + f.cardinality());
                  // Changes only the DKFolder on this DDO and the cached list; nothing here sends
                  // the change to the server.
                  f.removeMember(_ddo, ddoObj);
                  Logger.logDebug(this, methodName, loggingContext, "AFTER  - items in folder=" + f.cardinality());
                  _ddo.setData(data_id, f);
              }
              _itemList.removeElement(memberItem);

            }
       }


      Logger.logExit(this, methodName, loggingContext);
    }

    /**
     * Gets the folder children.
     * @return the list of children
     */
    public List<CMItem> listFolderItems() throws Exception
    {
        return listFolderItems(10, null, false);
    }

   /**
    * Is folder or not.
    * @return <code>true</code> if this item is folder, false otherwise.
    */
   public boolean isFolder() throws Exception {
      // Decided by the DDO alone: a DKFolder entry among its ATTR data marks a folder, with no
      // server call.
      if ( _ddo.dataId( "ATTR", "DKFolder" ) > 0 ) {
         return true;
      }
      else {
         return false;
      }
   }

    public List<CMItem> listFolderItems(int pagesize, String entityName, boolean foldersOnly) throws Exception
    {
        final String methodName = "listFolderItems";
        // A page size below 1 is replaced by 50.
        if (pagesize < 1) {
            pagesize = 50;
        }

        synchronized(_connection.getDatastore())
        {
            // process only if _itemList is null
            try {
                Object object = null;
                // The member list is built only once; later calls reuse it but still run the batch
                // fetch below.
                if (_itemList == null) {
                    if ( _ddo.dataId( "DKFolder" ) > 0 ) {
                        short dataid = _ddo.dataId( "ATTR", "DKFolder" );
                        object = (DKFolder) _ddo.getData( dataid );
                    }
                    // When the DDO has no folder data yet, the folder contents are fetched from
                    // the server first.
                    if(object == null)
                    {
                        // get data if it is null
                        _retrieveICMFolderContents();
                        setItemState(ITEM_STATE_RETRIEVED);
                    }

                    // Data entries are numbered from 1 to dataCount, hence the loop bounds below.
                    int numDataItems = _ddo.dataCount();
                    String entity = _ddo.getPidObject().getObjectType();

                    CMItem item;
                    // The group Vector is null until the first member passes the filters.
                    _itemList = new Vector<CMItem>();
                    Vector<CMItem> itemgroup = null;

                    // search through each data item
                    for (short j=1; j<=numDataItems; j++)
                    {
                        Object obj = _ddo.getData(j);

                        // test for Folder contents
                        if (obj instanceof dkCollection && _ddo.getDataName(j).equals("DKFolder"))
                        {
                            dkCollection coll = (dkCollection) obj;
                            // retrieve folder contents if not already done so
                            if (_ddo.getDatastore() != null && coll.cardinality() <= 0)
                            {
                                // this will retrieve any of the DKFolder references
                                _retrieveICMFolderContents();
                                // Re-reads the data entry after the fetch; the iteration below
                                // still uses the collection taken before the fetch.
                                obj = _ddo.getData(j);
                            }

                            // list of names for folder members
                            dkIterator iter = coll.createIterator();
                            dkDataObjectBase obj2 = null;
                            String attrName;

                            while( iter.more() )
                            {
                                // Members of other protocols in the collection are skipped.
                                obj2 = (dkDataObjectBase)iter.next();

                                // check for Folder member item
                                if (obj2.protocol() == 5 || obj2.protocol() == 13)
                                {
                                    // Members of the folder's own entity reuse the folder's name
                                    // attribute; others get "".
                                    attrName = "";
                                    DKDDO subDDO = (DKDDO) obj2;
                                    DKPid subPid = subDDO.getPidObject();
                                    String objType = subPid.getObjectType();
                                    if (objType.equals(entity))
                                        attrName = _nameAttr;
                                    item = new CMItem(request, _connection, subDDO, attrName);
                                    // Set directly so the member is fetched later, through its
                                    // group, instead of using the data that came with the folder.
                                    item._itemState = CMItem.ITEM_STATE_NEED_RETRIEVE;
                                    // With foldersOnly, getItemType runs before the member joins a
                                    // group, so each member checked here is fetched on its own.
                                    if (!foldersOnly || (foldersOnly && item.getItemType() == 2)) {
                                        item.setDateFormats(getDateFormats());
                                        // The entity filter limits only what is returned; a
                                        // filtered-out member still joins a group and its type is
                                        // still recorded.
                                        if(entityName == null || item.getEntityName().equals(entityName)) {
                                            _itemList.addElement(item);
                                        }
                                        getKnownFolderedEntities().add(objType);
                                        // Starts a new group when none exists or the current one
                                        // holds pagesize members, so 25 members with a page size
                                        // of 10 form groups of 10, 10 and 5.
                                        if (itemgroup == null || itemgroup.size() >= pagesize) {
                                            itemgroup = new Vector<CMItem>(pagesize);
                                        }
                                        // Every member of a page shares the same Vector, so
                                        // fetching one member through _retrieveAttrs fetches the
                                        // whole page.
                                        item.setItemGroup(itemgroup);
                                        itemgroup.addElement(item);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Errors are logged, and the list built so far is kept and used below.
                Logger.logError(this, methodName, loggingContext,ex);
            }

            // retrieve the contents of every item
            if (_itemList != null && _itemList.size() > 0)
            {
                // now that we have items in folder, retrieve the rest of the items
                _retrieveItemGroup(_itemList, true);
            }
            else
            {
                // An empty list is cached so later calls return quickly.
                _itemList = new Vector<CMItem>();
            }
        }
        // A shallow copy: callers can reorder or shrink it without changing the cache, but the
        // CMItem objects are shared.
        return (Vector) _itemList.clone();
    }

    /**
     * Gets the "CMentities" at the specified index within the folder
     * @param index the index of the item items (collection)
     * @return CMItem the folder item
     */
    public CMItem getFolderItem(int index) throws Exception
    {
       if (_itemList == null)
           listFolderItems();

       if (index < _itemList.size())
          return _itemList.elementAt(index);
       else
          throw new ArrayIndexOutOfBoundsException(index);
    }


    /**
     * Gets the folders that reference this CM entity.
     * @return the folder items
     */
    public Vector listRefFolders() throws Exception
    {
        Vector items = new Vector();

        synchronized(_connection.getDatastore())
        {
            try
            {
                // The extension reference is not used further; only the DDO properties below steer
                // the fetch.
                dkDatastoreExt dsExt = (dkDatastoreExt) _connection.getDatastore().getExtension("DATASTORE_EXTENSION");

                // The two properties ask the next retrieve for the folders that reference this
                // item; each is overwritten if present, added otherwise, and stays on the DDO
                // afterwards.
                short propId = _ddo.propertyId("link type selection");
                if (propId > 0)
                {
                    _ddo.setProperty(_ddo.propertyId("link type selection"), "DKFolder");
                }
                else
                {
                    _ddo.addProperty("link type selection", "DKFolder");
                }

                propId = _ddo.propertyId("record folder sources");
                if (propId > 0)
                {
                    _ddo.setProperty(_ddo.propertyId("record folder sources"), "TRUE");
                }
                else
                {
                    _ddo.addProperty("record folder sources", "TRUE");
                }

                _ddo.retrieve(4100);

                dkCollection coll =  new DKSequentialCollection();

                // Without a "folder sources" property the empty collection is kept and no folders
                // are returned.
                propId = _ddo.propertyId("folder sources");
                if ( propId > 0 )
                {
                    coll =  (dkCollection) _ddo.getProperty(propId);
                }

                dkIterator iter = coll.createIterator();
                while (iter.more())
                {
                    DKDDO ddoFolder = (DKDDO) iter.next();
                    // Each referencing folder is fetched with its own retrieve call before it is
                    // wrapped.
                    ddoFolder.retrieve();
                    CMItem item = new CMItem(request, _connection, ddoFolder, "");
                    item.setDateFormats(getDateFormats());
                    items.addElement(item);
                }
            }
            catch (Exception ex)
            {
                // return the folders found so far
            }
        }
        // Any exception ends the loop quietly, so the result holds only the folders wrapped before
        // the failure.
        return items;
    }

    /**
     * Returns a copy of this Object
     *
     * @return  a clone of this CMItem instance.
     */
    public Object clone()
    {
      CMItem newItem = null;
      try
      {
        // Object.clone copies every field, so the DDO, PID, connection and parent are shared with
        // the original.
        newItem = (CMItem) super.clone();
      }
      catch(CloneNotSupportedException e) {
      }

      // Replaces the shared collections with copies; see _copyValuesForClone for how deep each
      // copy goes.
      _copyValuesForClone(this, newItem);

      return newItem;
    }

    private void _copyValuesForClone(CMItem origItem, CMItem newItem)
    {

      // The name, type and value vectors and the folder list are copied one level deep; their
      // elements stay shared.
      if (origItem._attrNames != null)
        newItem._attrNames = (Vector) origItem._attrNames.clone();
      if (origItem._attrTypes != null)
        newItem._attrTypes = (Vector) origItem._attrTypes.clone();
      if (origItem._attrValues != null)
           newItem._attrValues = (Vector) origItem._attrValues.clone();
      if (origItem._itemList != null)
        newItem.setFolderItems((Vector) origItem._itemList.clone());

      // New tables are built, but each stored Vector is the original's instance, so changing a
      // multi-value or object list changes both items.
      if (origItem._attrMultiValues != null) {
          newItem._attrMultiValues = new Hashtable();
          for (Enumeration keys = origItem._attrMultiValues.keys(); keys.hasMoreElements(); ) {
              String key = (String) keys.nextElement();
              newItem._attrMultiValues.put(key, origItem._attrMultiValues.get(key));
          }
      }

      if (origItem._attrObjects != null) {
          newItem._attrObjects = new Hashtable();
          for (Enumeration keys = origItem._attrObjects.keys(); keys.hasMoreElements(); ) {
              String key = (String) keys.nextElement();
              newItem._attrObjects.put(key, origItem._attrObjects.get(key));
          }
      }

      if (origItem._decimalFormats != null) {
          newItem._decimalFormats = new Hashtable();
          for (Enumeration keys = origItem._decimalFormats.keys(); keys.hasMoreElements(); ) {
              String key = (String) keys.nextElement();
              newItem._decimalFormats.put(key, origItem._decimalFormats.get(key));
          }
      }

      // Child items are cloned one by one, so each child in the copy is a new CMItem; its parent
      // field still points at the original item.
      if (origItem._attrItems != null) {
          newItem._attrItems = new Hashtable();
          for (Enumeration keys = origItem._attrItems.keys(); keys.hasMoreElements(); ) {
              String key = (String) keys.nextElement();
              Vector origAttrItems = (Vector) origItem._attrItems.get(key);
              if (origAttrItems == null) {
                  origAttrItems = new Vector();
              }
              Vector newAttrItems = new Vector();
              for (int i = 0; i < origAttrItems.size(); i++) {
                  CMItem origAttrItem = (CMItem) origAttrItems.elementAt(i);
                  newAttrItems.addElement(origAttrItem.clone());
              }
              newItem._attrItems.put(key, newAttrItems);
          }
      }
    }

    /**
     * Removes the child attribute items of this CM entity.
     **/
    private void _deleteChildrenAndRefAttrs() throws Exception
    {
        // check for child attributes
        if(!_attrsRetrieved){
          // Makes sure children are known before they are unlinked.
          _retrieveAttrs();
        }
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        // remove any child attributes
        if (_attrItems != null && _attrItems.size() > 0)
        {
            // Replacing the list under an existing key does not add keys, so enumerating the keys
            // while setAttrItems runs does not skip or repeat entries.
            Enumeration keys = _attrItems.keys();
            while (keys.hasMoreElements())
            {
                String attrName = (String) keys.nextElement();
                // remove link to child items
                setAttrItems(attrName, null);
            }
        }
    }

    /**
     * Retrieves the link information from the server.
     *
     * @exception DKException
     */
    private void _retrieveLinks() throws DKException, Exception
    {
        // test if links already retrieved
        if (_linksRetrieved)
        {
            // Links are fetched at most once per DDO; setRetrieved(false) and setDDO clear the
            // flag so they can be fetched again.
            return;
        }

        // check if connection is available
        if (_ddo.getDatastore() != null)
        {
            // retrieve link information
            retrieveObject(6144);
            // set links retrieved flag
            _linksRetrieved = true;
        }
    }

    /**
     * Sorts the list of contained <em>folder items</em> of <em>this</em> instance.
     *
     * @param server the server instance to be used as extra restriction.
     * @param entity the entity name to be used as extra restriction.
     * @param attribute the attribute name to be used for comparison.
     * @param ascending the value <code>true</code> determines the sorting order: ascending or descending.
     */
    public void sortFolderItems(String server, String entity, String attribute, boolean ascending)
    {
       if (_itemList != null) {
           // Builds a comparator that knows the server, entity, attribute and order, plus the
           // datastore and date formats; a folder that was never listed is left alone.
           CMItemComparator comp = new CMItemComparator(server, entity,attribute, ascending, _connection.getDatastore(), getDateFormats());
           CMBaseUtil._sortItemList(_itemList,  comp);
       }
    }

    /**
     * Sorts the list of contained <em>folder items</em> of <em>this</em> instance
     * using a given comparator.
     *
     * @param comparator an instance of <code>Comparator</code>
     * @see java.util.Comparator
     */
    public void sortFolderItems(Comparator comparator)
    {
      // Sorts the cached list in place; listFolderItems returns copies, so copies taken earlier
      // keep their old order.
      if (_itemList != null) {
        CMBaseUtil._sortItemList(_itemList, comparator);
      }
    }

    /**
     * Returns a string representation of this <code>CMItem</code>.
     */
    public String toString()
    {
        // Uses only cached fields and never calls the server, so it is safe to use while logging.
        int attrCount = 0;
        int contentCount = 0;
        if(_attrNames != null)
          attrCount = _attrNames.size();
        if(_contentList != null)
          contentCount = _contentList.size();
        return
                "CMItem["
                + "name=" + _name
                + ",itemType=" + _itemType
                + ",entityName=" + _entityName
                + ",serverName=" + _serverName
                + ",serverType=" + _serverType
                + ",itemState=" + _itemState
                + ",attrsRetrieved=" + _attrsRetrieved
                + ",partsRetrieved=" + _partsRetrieved

                + ",attrCount=" + attrCount
                + ",contentCount=" + contentCount
                + ",pidString={" + ((_pid != null)? _pid.pidString() : "null") + "}]";
    }
   //recursive operation to get the first level items based on childname for all the parent items
   ArrayList getItemsPerLevel(ArrayList nodes, String[] path, int level) throws Exception
   {
       // path[level] names the child attribute read on this level; the recursion continues while
       // path.length > level + 2, so the last path element is never descended into.
       String childname=path[level];
       ArrayList nodesOnLevel = new ArrayList();
       //get the items for the children on this level for
       for(int i=0;i<nodes.size();i++)
       {
           CMItem aitem=(CMItem)nodes.get(i);
           // Nodes without that attribute add nothing to the next level.
           if(aitem.isAttr(childname))
           {
               CMItem[] citems= aitem.getAttrItems(childname);
               for(int j=0;j<citems.length;j++)
               {
                   nodesOnLevel.add(citems[j]);
               }
           }
       }
       // For path {"a","b","c"} starting at level 0: the a-children are gathered, 3 > 2 recurses
       // to level 1, the b-children are gathered, then 3 > 3 fails and those b-children are
       // returned.
       if(path.length > level+2)
       {
           level=level + 1;
           return getItemsPerLevel(nodesOnLevel,path,level);
       }
       else
       {
           return nodesOnLevel;
       }
   }

    void setDDO(DKDDO ddoObj)
    {
        // Passing the same DDO instance returns at once, so the fetch flags keep their values; the
        // batch retrieval relies on this to change only the state.
        if(_ddo == ddoObj)
            return;
        try{
            // Any exception, such as a null DDO, is swallowed after _ddo has been assigned.
            _ddo = ddoObj;
            _entityNameChanged = false;
            //pid has the entity name
            _pid = ddoObj.getPidObject();
            // Server names follow the new PID, and the entity, name and every fetch flag are reset
            // so they are read again from the new DDO.
            _extractInfoFromPid(_pid);
            _entityName = null;
            _name = null;
            _nameType = null;
            _attrsRetrieved = false;
            _linksRetrieved = false;
            _ICMFolderContentsRetrieved = false;
            _partsRetrieved = false;
        }catch(Exception ex){}
    }

    void setDDO(DKDDO ddoObj, int itemState)
    {
        setDDO(ddoObj);
        // The state is assigned directly, bypassing the transition rules of setItemState.
        _itemState = itemState;
    }

    void setNameColumn(String attrName)
    {
        _nameAttr = attrName;
    }

    public DKDDO getDDO()
    {
        return _ddo;
    }

    void setFolderItems(Vector itemList)
    {
        // Keeps the caller's Vector itself, so later changes to it show in this item.
        _itemList = itemList;
    }

    void  clearForReUse()
    {
        // removeAllAttrs leaves the state UPDATED, which the direct assignment below then
        // overrides with NEW.
        removeAllAttrs();
        _pid = null;
        _ddo = null;
        _serverType = "";       // datastore type

        // Assigned directly because setItemState refuses to go back to NEW from any other state.
        _itemState = ITEM_STATE_NEW;
        _attrsRetrieved = false;
        _linksRetrieved = false;
        _ICMFolderContentsRetrieved = false;
        _partsRetrieved = false;

        _serverName = "";       // datastore name
        _rank = 0;

        _entityName = "";
        _name = null;
        _nameType = null;
        _itemThumbnail = null;

        _itemType = 0;

        _createTimestamp = CM_TIMESTAMP_UNDEFINED;
        _createUserid = CM_USERID_UNDEFINED;
        _lastChangedTimestamp = CM_TIMESTAMP_UNDEFINED;
        _lastChangedUserid = CM_USERID_UNDEFINED;
        _aclName = CM_ACLNAME_UNDEFINED;
        _semanticType = CM_SEMANTICTYPE_UNDEFINED;
        // The name ends up as "" even though it was set to null above.
        _name = "";
        _itemGroup = null;

        _mimeType = UNKNOWN_MIME_TYPE;
        _contentSize = 0L;
        _basePart = null;

        if (_itemList != null) _itemList.removeAllElements();
        if (_noteLogList != null) _noteLogList.removeAllElements();
        if (_contentList != null) _contentList.removeAllElements();
   }
    public String getParentPath()
    {
        return _parentPath;
    }
    void  setParentPath(String parentItemPath, String attr)
    {
        // An empty parent path gives just the attribute name; otherwise the two are joined with
        // "/", so "" and "Pages" give "Pages", and "Pages" and "Lines" give "Pages/Lines".
        _parentPath = parentItemPath;
        if(_parentPath.length() == 0)
        {
            _parentPath = attr;
        }
        else
        {
            _parentPath = parentItemPath+"/"+attr;
        }
    }

    public CMItem getParent()
    {
      return _parent;
    }


    void  setParent(CMItem parent)
    {
      _parent = parent;
    }

    int getItemState()
    {
        // Package-private so other classes in this package can read the state without running a
        // fetch.
        return _itemState;
    }

    /**
     * Sets the new state of this CM entity.
     *<p>Only the following transitions take effect:<br>
     * NEW can only be requested while the item is NEW.<br>
     * NEED_RETRIEVE is taken from NEW, RETRIEVED and UPDATED.<br>
     * RETRIEVED is taken from NEW, NEED_RETRIEVE and UPDATED.<br>
     * UPDATED is taken from RETRIEVED only.<br>
     * DELETED is taken from NEED_RETRIEVE, RETRIEVED and UPDATED.
     */
    public void setItemState(int newItemState)
    {
        // Asking for NEW on any item that is no longer NEW throws IllegalStateException; no call
        // here changes the state in that case.
        if (newItemState == ITEM_STATE_NEW)
        {
            // can ONLY mark as new when we are in this state
            if (_itemState != ITEM_STATE_NEW)
                throw new IllegalStateException("CMItem represents an existing item on the server.");
        }
        else if (newItemState == ITEM_STATE_NEED_RETRIEVE)
        {
            // Any state but DELETED can be sent back to NEED_RETRIEVE.
            if (_itemState == ITEM_STATE_NEW)
                _itemState = ITEM_STATE_NEED_RETRIEVE;
            else if (_itemState == ITEM_STATE_NEED_RETRIEVE)
                ;
            else if (_itemState == ITEM_STATE_RETRIEVED)
                _itemState = ITEM_STATE_NEED_RETRIEVE;
            else if (_itemState ==  ITEM_STATE_UPDATED)
                _itemState = ITEM_STATE_NEED_RETRIEVE;
            else if (_itemState ==  ITEM_STATE_DELETED)
               ;
        }
        else if (newItemState == ITEM_STATE_RETRIEVED)
        {
            // Any state but DELETED can become RETRIEVED, which is how a fetch or a reset drops a
            // pending UPDATED.
            if (_itemState == ITEM_STATE_NEW)
                _itemState = ITEM_STATE_RETRIEVED;
            else if (_itemState == ITEM_STATE_NEED_RETRIEVE)
                _itemState = ITEM_STATE_RETRIEVED;
            else if (_itemState == ITEM_STATE_RETRIEVED)
                ;
            else if (_itemState == ITEM_STATE_UPDATED)
                _itemState = ITEM_STATE_RETRIEVED;
            else if (_itemState ==  ITEM_STATE_DELETED) ;

        }
        else if (newItemState == ITEM_STATE_UPDATED)
        {
            // Only a RETRIEVED item becomes UPDATED; edits on NEW or NEED_RETRIEVE items leave the
            // state as it is.
            if (_itemState == ITEM_STATE_NEW)
                ;
            else if (_itemState == ITEM_STATE_NEED_RETRIEVE)
                ;
            else if (_itemState == ITEM_STATE_RETRIEVED)
                _itemState = ITEM_STATE_UPDATED;
            else if (_itemState == ITEM_STATE_UPDATED)
                ;
            else if (_itemState ==  ITEM_STATE_DELETED) ;
        }
        else if (newItemState == ITEM_STATE_DELETED)
        {
            // Once DELETED, an item ignores every later request except NEW, which throws.
            if (_itemState == ITEM_STATE_NEW)
                ;
            else if (_itemState == ITEM_STATE_NEED_RETRIEVE)
                _itemState = ITEM_STATE_DELETED;
            else if (_itemState == ITEM_STATE_RETRIEVED)
                _itemState = ITEM_STATE_DELETED;
            else if (_itemState == ITEM_STATE_UPDATED)
                _itemState = ITEM_STATE_DELETED;
            else if (_itemState ==  ITEM_STATE_DELETED) ;
        }
    }
    void setICMFolderContentsRetrieved(boolean retrieved)
    {
        _ICMFolderContentsRetrieved = retrieved;
    }
    public void sortMultiValues(String attr, Comparator comparator) throws Exception
    {
        // Lists whose first element is a CMItem are sorted as items and the others as strings, so
        // a mixed list is treated by the type of its first element.
        if (_attrMultiValues != null && _attrMultiValues.containsKey(attr)) {
            Vector vec = (Vector)_attrMultiValues.get(attr);
            if (vec != null && vec.size() > 0) {
                Object first = vec.elementAt(0);
                if (first instanceof CMItem) {
                    //sort items
                    CMBaseUtil._sortItemList(vec,  comparator);
                }
                else {
                    //sort string
                Collections.sort(vec, comparator);
                }
            }
        }
        // Both sort methods end with the same name check, which returns either way and changes
        // nothing.
        if (!_attrNames.contains(attr)) {
            return;
        }
    }

    public void sortChildren(String attr, Comparator comparator) throws Exception
    {
        if (!_attrsRetrieved)
        {
            _retrieveAttrs();
        }
        // Sorts the stored Vector in place, so getAttrItems afterwards returns the new order.
        if ((_attrItems != null) && _attrItems.containsKey(attr)) {
            Vector vec = (Vector)_attrItems.get(attr);
            CMBaseUtil._sortItemList(vec,  comparator);
        }
        if (!_attrNames.contains(attr)) {
            return;
        }
    }
    /**
     * Extracts attribute informations such as server/datastore names from the pid.
     *
     * @param pid the pid to be examined.
     */
    private void _extractInfoFromPid(DKPid pid)
    {
        // Only the datastore name and type are taken from the PID; the entity name is derived
        // later by getEntityName.
        _serverName = pid.getDatastoreName();
        _serverType = pid.getDatastoreType();
    }

    /**
     * Extracts item type information from the ddo.
     */
    private void _extractItemType()
    {
        // A not-yet-fetched DDO has no reliable item-type property, so the type is left at 0 for
        // getItemType to fetch on demand.
        if (_itemState == ITEM_STATE_NEED_RETRIEVE)
        {
            _itemType = 0;
            return;
        }
        if (_ddo == null) return;

        try
        {
            // The item-type values 1, 2 and 4 are kept; a missing property, any other value or an
            // error all become 4, noted as Document in the code.
            short propID = _ddo.propertyId("item-type");
            if (propID > 0) {
                Object obj = _ddo.getProperty(propID);
                short val = ((Short) obj).shortValue();
                if (val == 2)
                    _itemType = 2;
                else if (val == 1)
                    _itemType = 1;
                else if (val == 4)
                    _itemType = 4;
                else
                    _itemType = 4; // default to Document
            } else {
                _itemType = 4; // default to Document for null value
            }
        }
        catch (Exception e)
        {
            _itemType = 4;
        }
    }

    /**
     * Extracts timestamp and userid information from the ddo
     */
    private void _extractUseridTimestampInfo()
    {

        // Each field is read in its own try block, so a missing or wrongly typed property resets
        // only that field to UNDEFINED.
        if (_ddo == null)
        {
            _createTimestamp = CM_TIMESTAMP_UNDEFINED;
            _createUserid = CM_USERID_UNDEFINED;
            _lastChangedTimestamp = CM_TIMESTAMP_UNDEFINED;
            _lastChangedUserid = CM_USERID_UNDEFINED;
            return;

        }

        try
        {
            // A property id of 0 means the DDO has no such property.
            short propID = _ddo.propertyId("SYSROOTATTRS.CREATETS");
            if (propID != 0) {
                Object obj = _ddo.getProperty(propID);
                _createTimestamp = (Timestamp) obj;
            } else {
                _createTimestamp = CM_TIMESTAMP_UNDEFINED;
            }
        }
        catch (Exception e)
        {
            _createTimestamp = CM_TIMESTAMP_UNDEFINED;
        }

        try
        {
            short propID = _ddo.propertyId("SYSROOTATTRS.CREATEUSERID");
            if (propID != 0) {
                Object obj = _ddo.getProperty(propID);
                _createUserid = (String) obj;
            } else {
                _createUserid = CM_USERID_UNDEFINED;
            }
        }
        catch (Exception e)
        {
            _createUserid = CM_USERID_UNDEFINED;
        }

        try
        {
            short propID = _ddo.propertyId("SYSROOTATTRS.LASTCHANGEDTS");
            if (propID != 0) {
                Object obj = _ddo.getProperty(propID);
                _lastChangedTimestamp = (Timestamp) obj;
            } else {
                _lastChangedTimestamp = CM_TIMESTAMP_UNDEFINED;
            }
        }
        catch (Exception e)
        {
            _lastChangedTimestamp = CM_TIMESTAMP_UNDEFINED;
        }

        try
        {
            short propID = _ddo.propertyId("SYSROOTATTRS.LASTCHANGEDUSERID");
            if (propID != 0) {
                Object obj = _ddo.getProperty(propID);
                _lastChangedUserid = (String)obj;
            } else {
                _lastChangedUserid = CM_USERID_UNDEFINED;
            }
        }
        catch (Exception e)
        {
            _lastChangedUserid = CM_USERID_UNDEFINED;
        }
    }

    /**
     * Extracts system attribute informations such as ACL name and semantic type from the ddo.
     */
    private void _extractSystemAttributesInfo()
    {

       // Without a DDO both values fall back to UNDEFINED; with one, each is read independently
       // like the creator and change fields.
       if (_ddo == null)
        {
           _aclName = CM_ACLNAME_UNDEFINED;
           _semanticType = CM_SEMANTICTYPE_UNDEFINED;

            return;
        }
        try
        {
            short propID = _ddo.propertyId("SYSROOTATTRS.ACLCODE");
            if (propID != 0) {
                Object obj = _ddo.getProperty(propID);
                _aclName = (String) obj;
            }
            else {
                _aclName = CM_ACLNAME_UNDEFINED;
               }
        }
        catch (Exception e)
        {
            _aclName = CM_ACLNAME_UNDEFINED;
        }
        try
        {
            // The semantic type is stored as an Integer; a value of another type fails the cast
            // and gives UNDEFINED.
            short propID = _ddo.propertyId("semantic-type");
            if (propID != 0) {
                Object obj = _ddo.getProperty(propID);
                _semanticType = (Integer)obj;
            }
            else {
                _semanticType = CM_SEMANTICTYPE_UNDEFINED;
               }
        }
        catch (Exception e)
        {
            _semanticType = CM_SEMANTICTYPE_UNDEFINED;
        }

    }


    private void _initializeAttrVectors()
    {
        // Creates all seven tables together; every accessor tests one of them for null and calls
        // this first.
        _attrNames = new Vector();
        _attrTypes = new Vector();
        _attrValues = new Vector();
        _attrMultiValues = new Hashtable();
        _attrItems = new Hashtable();
        _attrObjects = new Hashtable();
        _decimalFormats = new Hashtable();
    }

    /**
     * Retrieves the attribute information from the server.
     */
    private void _retrieveAttrs() throws Exception
    {
        // Order of work: make sure a DDO exists, fetch it if still needed, read the system
        // properties, then rebuild all attribute tables from the DDO.
        final String methodName = "_retrieveAttrs";
        Logger.logEntry(this, methodName, loggingContext);
        if (_attrNames == null) _initializeAttrVectors();
        if (_pid == null) Logger.logDebug(this, methodName, loggingContext, "_pid is null");
        Logger.logDebug(this, methodName, loggingContext, "_connection.getDatastore() = " + _connection.getDatastore());

        try
        {
            // An item created from a PID string gets its DDO here and is marked NEED_RETRIEVE so
            // it is fetched below.
            if (_ddo == null) {
                Logger.logDebug(this, methodName, loggingContext, "DDO is null");

                DKDDO ddo = CMBaseUtil.makeDDOForPid(_pid.pidString(), _connection.getDatastore());
                setDDO(ddo, ITEM_STATE_NEED_RETRIEVE);
            }

            // Items already RETRIEVED, such as folder members after a batch, skip the fetch and
            // only re-read their data.
            if (_itemState == ITEM_STATE_NEED_RETRIEVE)
            {
                Logger.logDebug(this, methodName, loggingContext, "_itemState: ITEM_STATE_NEED_RETRIEVE");

                // bulk retrieve any related items
                    if (_itemGroup != null)
                    {
                        Logger.logDebug(this, methodName, loggingContext, "_itemGroup != null");
                        Logger.logDebug(this, methodName, loggingContext, "invoking _retrieveItemGroup");
                        // A successful batch also marks this item RETRIEVED; a member the batch
                        // could not find is dropped from its group and keeps NEED_RETRIEVE, so it
                        // falls through to the single fetch below.
                        synchronized(_connection.getDatastore())
                        {
                            _retrieveItemGroup(_itemGroup, false);
                        }
                    }

                // test if the item was indeed retrieved by _retrieveItemGroup()
                if (_itemState == ITEM_STATE_NEED_RETRIEVE)
                {
                    // check if connection is available
                    if (_ddo.getDatastore() != null)
                    {
                        // The log text names DK_CM_CONTENT_ITEMTREE_NO_LINKS for the option value
                        // 32 passed below.
                        Logger.logDebug(this, methodName, loggingContext, "invoking retrieveObject(_ddo.getDatastore(),_ddo,DKConstant.DK_CM_CONTENT_ITEMTREE_NO_LINKS)");

                        synchronized(_connection.getDatastore())
                        {
                            DKPidICM pidICM = (DKPidICM)_ddo.getPidObject();
                            // Version "0" marks a request for the latest version: it is rewritten
                            // to "1", the flag is remembered for later option sets, and 288 is 32
                            // with the 0x100 bit that the batch path adds for latest-version
                            // requests.
                            if( pidICM.getVersionNumber().equals("0") ) {
                                // version 0 asks for the latest version
                                _getLatestVersion = true;
                                pidICM.setVersionNumber("1");
                                retrieveObject(288);
                            } else {
                                retrieveObject(32);
                            }
                        }
                    }
                    else
                    {
                        // A DDO without a datastore can only be asked to retrieve itself.
                        Logger.logDebug(this, methodName, loggingContext, "invoking _ddo.retrieve()");
                        synchronized(_connection.getDatastore())
                        {
                            _ddo.retrieve();
                        }
                    }
                }
                Logger.logDebug(this, methodName, loggingContext, "setting ITEM_STATE_RETRIEVED");
                // Assigned directly, so even a DELETED item counts as retrieved after a fetch.
                _itemState = ITEM_STATE_RETRIEVED;
            }
            // item attributes - retrieve item type and ACL information
            _extractItemType();
            _extractUseridTimestampInfo();
            _extractSystemAttributesInfo();

            // clear out existing vector contents
            _attrNames.clear();
            // Clearing discards every local edit made since the last extraction, including values
            // added with addAttr or setAttrValue.
            _attrTypes.clear();
            _attrValues.clear();
            _attrItems.clear();
            _attrObjects.clear();
            _attrMultiValues.clear();
            _decimalFormats.clear();

            // Not used below; the DDO is read through _extractAndOrderICMAttrValues.
            String[] names = null;
            short[] types = null;

            _extractAndOrderICMAttrValues(_ddo);


            // Reached only when nothing above threw; on failure the flag stays false, so the next
            // getter tries the whole extraction again.
            _attrsRetrieved = true;

        }
        catch (Exception ex)
        {
            // Errors are logged, not thrown, so callers see empty or partly filled tables rather
            // than an exception.
            Logger.logError(this, methodName, loggingContext, ex);
        }
        Logger.logExit(this, methodName, loggingContext);
    }

    /**
     * Stores one attribute value at position index, or appends it when index is -1, choosing the
     * table by the value's class; each branch keeps the rule that the value vector gains exactly
     * one entry.
     */
    private void _retrieveAttrValue(String name, Short type, Object value, int index, DKAttrDefICM attr) throws Exception
    {
        final String methodName = "_retrieveAttrValue";
        Logger.logEntry(this, "_retrieveAttrValue", loggingContext,
          "name: " + name + ", value instanceof: " + (value != null ? value.getClass() : null) +
          ", type: " + type + ", index: " + index);

        if (value == null)
        {
            // A null value is stored as "", so every attribute keeps a slot.
            if (index != -1)
                _attrValues.add(index, new String(""));
            else
                _attrValues.addElement(new String(""));
            return;
        }
        else if (value instanceof dkCollection) {
        // Child DDOs in a collection become already-RETRIEVED child items; any other element is
        // stored as its string form, with null elements becoming "".
        Vector v = new Vector();
        dkIterator iter = ((dkCollection)value).createIterator();
        while(iter.more()) {
            Object curObj = iter.next();
            if (curObj instanceof DKDDO) {
                CMItem attrItem = new CMItem(request, _connection);
                attrItem.setParentPath(_parentPath, name);
                attrItem.setParent(this);
                // The collection came with the parent, so the child is marked RETRIEVED and will
                // not be fetched again.
                attrItem.setDDO((DKDDO)curObj, ITEM_STATE_RETRIEVED);
                attrItem.setDKAttrDefICM(attr);
                attrItem.setDateFormats(getDateFormats());
                v.addElement(attrItem);
                continue;
            }
            else if (curObj == null) {
                curObj = "";
            }
            v.addElement(curObj.toString());
        }
        // Item collections go to _attrItems and other collections to _attrMultiValues, keyed by
        // name in both cases; the value slot holds "".
        if (type.shortValue() == CM_DATATYPE_ITEM_COLLECTION) {
            _attrItems.put(name, v);
        }
        else {
            _attrMultiValues.put(name, v);
        }
        if (index != -1)
            _attrValues.add(index, "");
        else
            _attrValues.addElement("");
        }
        else if (value instanceof DKDDO)
        {
        // this is a reference to another item
        // save as a CMItem here
        CMItem attrItem = new CMItem(request, _connection);

        // A single reference becomes one child item marked NEED_RETRIEVE, since only its PID is
        // known and its content and MIME type must be fetched later.
        attrItem.setParentPath(_parentPath, name);
        attrItem.setParent(this);
        // need to retrieve the contents and mimetype for this item

        attrItem.setDDO((DKDDO)value, ITEM_STATE_NEED_RETRIEVE);
        attrItem.setDateFormats(getDateFormats());
        // save item in list of child attributes
        Vector v = new Vector();
        v.addElement(attrItem);
        // Replaces any child list already stored for the name.
        _attrItems.put(name, v);

        if (index != -1)
            _attrValues.add(index, "");
        else
            _attrValues.addElement("");
        }
        else if (value instanceof dkXDO)
        {
            // A large object value becomes a CMObject kept in _attrObjects, leaving "" in the
            // value slot.
            CMObject attrObject = new CMObject((dkXDO)value);
            Vector v = new Vector();
            v.addElement(attrObject);
            _attrObjects.put(name, v);
            if (index != -1)
                _attrValues.add(index, "");
            else
            _attrValues.addElement("");
        }
        else if (value instanceof dkDataObject)
        {
            // other data objects are stored as empty values
            if (index != -1)
                _attrValues.add(index, "");
        else
                _attrValues.addElement("");
        }
        else if (value instanceof byte[])
        {
            // Byte-array attributes become a binary CMObject with MIME type "application/binary";
            // other byte values are decoded to a String with the platform default charset.
            if (type.shortValue() == CM_DATATYPE_BYTEARRAY) {

                String mimetype = "application/binary";
                CMObject attrObject = new CMObject((byte[])value, mimetype);
                Vector v = new Vector();
                v.addElement(attrObject);
                _attrObjects.put(name, v);
                if (index != -1)
                    _attrValues.add(index, "");
                else
                    _attrValues.addElement("");
            }
            else {
                if (index != -1)
                    _attrValues.add(index, new String((byte[]) value));
                else
                    _attrValues.addElement(new String((byte[]) value));
            }
        }
        else if ((value instanceof DKDate)
              || (value instanceof DKTime)
              || (value instanceof DKTimestamp))
        {

            // Dates and times become ISO strings through DateUtil; only timestamps pass true as
            // the second argument.
            String newstring;
            if (value instanceof DKDate) {
                newstring = DateUtil.getISODateString((DKDate)value, false);
            }
            else if (value instanceof DKTime) {
                newstring = DateUtil.getISODateString((DKTime)value, false);
            }
            else {
                newstring = DateUtil.getISODateString((DKTimestamp)value, true);
            }
            if (index != -1)
                _attrValues.add(index, newstring);
            else
                _attrValues.addElement(newstring);
        }
        else
        { // decimal values get a display format
            // The decision uses the attribute definition passed in, not the type read from the
            // DDO, and the value itself is stored unchanged.
            if (attr.getType() == CM_DATATYPE_DECIMAL) {
                int scaleValue = attr.getScale();
                // The integer part gets precision minus scale "#" signs; precision 7 and scale 2
                // give "#####" plus the locale's decimal point plus "##", for example "#####.##"
                // in a US locale.
                int precisionValue = attr.getPrecision()-scaleValue;
                StringBuffer format = new StringBuffer();
                while (precisionValue > 0) {
                    format.append("#");
                    precisionValue--;
                }
                if (scaleValue > 0) {
                    // The separator comes from the request locale, so the same item can get
                    // different patterns for different users.
                    format.append(CMUtil.getDecimalPoint(request.getLocale()));
                }
                while (scaleValue > 0) {
                    format.append("#");
                    scaleValue--;
                }
                _decimalFormats.put(name, format.toString());
                if(index != -1)
                    _attrValues.add(index, value);
                else
                    _attrValues.addElement(value);
            }
            else {
                // Every other value, such as a number or a string, is stored as the object the DDO
                // returned.
                if(index != -1)
                    _attrValues.add(index, value);
                else
                    _attrValues.addElement(value);
            }
        }

        Logger.logExit(this, "_retrieveAttrValue", loggingContext, "attrValues: " + _attrValues.toString());
    }

    /**
     * Fetches a list of items in one server call, with attributes, one level of children, the ACL
     * name, checkout details and the parts list, but no resource content.
     */
    private void _retrieveItemGroup(Vector items, boolean retrievePartsAttributes) throws Exception, DKException, Exception {
        final String methodName = "_retrieveItemGroup";
        Logger.logEntry(this, methodName, loggingContext);

        // Compared by reference: only this item's own group Vector turns on the pruning of members
        // that failed to load.
        boolean isItemGroupVector = (items == _itemGroup);

        // Try to retrieve them all as a group
        DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(getConnection().getDatastore());
        dkRetrieveOptions.baseAttributes(true);
        dkRetrieveOptions.childAttributes(true);
        dkRetrieveOptions.childListOneLevel(true);
        dkRetrieveOptions.basePropertyAclName(true);
        dkRetrieveOptions.resourceContent(false);
        dkRetrieveOptions.basePropertyCheckedOutDetails(true);

        // The parts list is always fetched; part attributes only when asked for.
        dkRetrieveOptions.partsList(true);

        dkRetrieveOptions.partsAttributes(retrievePartsAttributes);
        // Core-only part attributes are requested only when CMBaseUtil reports the API and server
        // at or above the version passed.
        if (CMBaseUtil.apiAndServerVersionAtOrNewer(_connection.getDatastore(), 8, 4, 2, 2)) {
            dkRetrieveOptions.behaviorPartsAttributesCoreOnly(retrievePartsAttributes);
        }

        // Carries over a latest-version request made earlier by this item.
        dkRetrieveOptions.functionVersionLatest(_getLatestVersion);
        // ignore the error if one of the items is not found
        dkRetrieveOptions.behaviorIgnoreNoneFoundError(true);

        // Members the server cannot find are reported on their DDOs instead of failing the whole
        // batch.
        _retrieveItemGroup(loggingContext, (CMItem[]) items.toArray(new CMItem[0]), dkRetrieveOptions, isItemGroupVector);
        Logger.logExit(this, methodName, loggingContext);
    }

    /**
     * Public entry points that fetch a caller's array of items; they never prune groups and mark
     * every item RETRIEVED on success.
     */
    public static void retrieveItemGroup(HttpServletRequest request, CMItem[] items, DKRetrieveOptionsICM options) throws Exception {
        retrieveItemGroup(Logger.getLoggingContext(request), items, options);
    }

    public static void retrieveItemGroup(Logger.LoggingContext loggingContext, CMItem[] items, DKRetrieveOptionsICM options) throws Exception {
        try {
            // Runtime exceptions and checked exceptions are both thrown on to the caller
            // unchanged.
            _retrieveItemGroup(loggingContext, items, options, false);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Retrieves all items with one retrieveObjects call on the datastore of the first item, so
     * every item must belong to that datastore. Any PID with version "0" is rewritten to "1" and
     * the whole batch is switched to latest-version retrieval. A checked exception from the batch
     * call is logged and leaves the items unmarked; runtime exceptions propagate.
     */
    private static void _retrieveItemGroup(Logger.LoggingContext loggingContext, CMItem[] items, DKRetrieveOptionsICM options, boolean isItemGroupVector) throws Exception, DKException, Exception {
        final String methodName = "_retrieveItemGroup";
        Logger.logEntry(CMItem.class, methodName, loggingContext);

            if(items != null && items.length > 0) {
                CMItem firstItem = items[0];

                // The first item's DDO is built before the loop because its datastore serves the
                // whole batch.
                _fillInDDO(firstItem);
                dkDatastoreIntICM ds = (dkDatastoreIntICM)firstItem._ddo.getDatastore();

                // Collects every item's DDO so one retrieveObjects call fills them all in place.
                dkCollection ddoCollection = new DKSequentialCollection();
                boolean latestVersion = false;
                for (int i = 0; i < items.length; i++) {
                    CMItem item = items[i];
                    _fillInDDO( item );
                    DKPidICM pidICM = (DKPidICM)item._ddo.getPidObject();
                    // One "0" version in the batch switches the whole batch to latest-version
                    // retrieval.
                    if( pidICM.getVersionNumber().equals("0") ) {
                        latestVersion = true;
                        pidICM.setVersionNumber("1");
                    }
                    ddoCollection.addElement(item._ddo);
                }

                if (options == null) {
                    try {
                        Logger.logDebug(CMItem.class, methodName, loggingContext, "ds.retrieveObjects(ddoCollection, DKConstant.DK_CM_CONTENT_ITEMTREE_NO_LINKS)");
                        int retrieveOptions = 32;
                        if( latestVersion ) {
                            // 32 | 0x100 gives 288, the same value the single fetch in
                            // _retrieveAttrs uses for latest-version requests.
                            retrieveOptions |= 0x100;
                        }
                        // A checked failure here is logged and returns at once, leaving every item
                        // in its old state.
                        ds.retrieveObjects(ddoCollection, retrieveOptions);
                    }
                    catch(RuntimeException e) {
                        throw e;
                    }
                    catch(Exception e) {
                        Logger.logError(CMItem.class, methodName, loggingContext, e);
                        return;
                    }
                }
                else {
                    // Sets the caller's options object, so the latest-version choice remains on it
                    // after this call.
                    if( latestVersion ) {
                        options.functionVersionLatest( true );
                    }
                    try {
                        Logger.logDebug(CMItem.class, methodName, loggingContext, "ds.retrieveObjects(ddoCollection, options.dkNVPair())");
                        ds.retrieveObjects(ddoCollection, options.dkNVPair());
                    }
                    catch(RuntimeException e) {
                        throw e;
                    }
                    catch(Exception e) {
                        Logger.logError(CMItem.class, methodName, loggingContext, e);
                        return;
                    }
                }

                // Group fetches check each member, because missing members are reported on their
                // DDOs rather than thrown.
                if(isItemGroupVector) {
                    // check if ddo is not retrieved, and remove the item if not retrieved

                    CMItem[] itemsClone = items.clone();

                    // Iterates over a copy of the array while members are removed from the shared
                    // group Vector.
                    for (int i = 0; i < itemsClone.length; i++) {
                        CMItem item = itemsClone[i];
                        // for ignore non found error, value = "FAIL" and name = "RETRIEVE" in property "last_operation"
                        DKNVPair opr = (DKNVPair) item._ddo.getPropertyByName("last_operation");
                        // A failed member is removed from the group Vector, which every member of
                        // the page shares, and its own group link is cleared, so its next
                        // _retrieveAttrs fetches it on its own.
                        if (opr.getName().equals("RETRIEVE") && opr.getValue().equals("FAIL")) {
                            if (item._itemGroup != null){
                                for (int j=0; j < item._itemGroup.size(); j++) {
                                    if(item._itemGroup.elementAt(j) == item) {
                                        item._itemGroup.removeElementAt(j);
                                        j--;
                                    }
                                }
                            }
                            item._itemGroup = null; // reset the _itemGroup;
                        }
                        else
                        {
                            // setDDO returns early for the same DDO instance, so only the state
                            // changes to RETRIEVED and every fetch flag is left as it was.
                            item.setDDO(item._ddo, CMItem.ITEM_STATE_RETRIEVED);
                        }
                    }
                }
                else {
                    Logger.logDebug(CMItem.class, methodName, loggingContext, "Setting state to retrieved");
                    // Without pruning, every item is marked RETRIEVED, even one the server
                    // reported as not found.
                    for (int i = 0; i < items.length; i++) {
                        CMItem item = items[i];
                        item.setDDO(item._ddo, CMItem.ITEM_STATE_RETRIEVED);
                    }
                }
            }
            Logger.logExit(CMItem.class, methodName, loggingContext);
    }

    /**
     * Fill in the DDO object if not done already!
     */
    private static void _fillInDDO(CMItem item) throws Exception {
        // A DDO is built only when missing; a DKException while building it is swallowed, leaving
        // the item without a DDO.
        if (item._ddo == null) {
            try {
                // The new DDO is marked NEED_RETRIEVE until the batch call fills it.
                DKDDO _ddo = CMBaseUtil.makeDDOForPid(item.getPidString(), item.getConnection().getDatastore());
                item.setDDO(_ddo, CMItem.ITEM_STATE_NEED_RETRIEVE);
            }
            catch(DKException ex) {
            }
        }
    }

  /**
     * Retrieves the DKFolder contents information from the server.
     */
    private void _retrieveICMFolderContents() throws DKException, Exception
    {
        // test if folder contents already retrieved
        if (_ICMFolderContentsRetrieved)
            return;
        // check if connection is available
       if (_ddo.getDatastore() != null)
        {
            // The folder contents are fetched at most once per DDO; outbound links bring in the
            // folder members, and parts come with core attributes where the server supports that.
            DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(getConnection().getDatastore());

            dkRetrieveOptions.baseAttributes(true);
            dkRetrieveOptions.basePropertyAclName(true);
            dkRetrieveOptions.resourceContent(false);
            dkRetrieveOptions.basePropertyCheckedOutDetails(true);

            dkRetrieveOptions.partsList(true);
            dkRetrieveOptions.partsAttributes(true);
            if (CMBaseUtil.apiAndServerVersionAtOrNewer(_connection.getDatastore(), 8, 4, 2, 2)) {
                // part attributes core only
                dkRetrieveOptions.behaviorPartsAttributesCoreOnly(true);
            }

            dkRetrieveOptions.linksOutbound(true);
            dkRetrieveOptions.functionVersionLatest(_getLatestVersion);
            // Fills this DDO in place; the flag below stops repeat fetches until setDDO or
            // setRetrieved(false) clears it.
            _ddo.retrieve(dkRetrieveOptions.dkNVPair());
            _ICMFolderContentsRetrieved = true;
        }
    }


    private void _sortAttributes()
    {
        // The comparator is always created, since the variable starts null; it takes the datastore
        // and this item's date formats.
        final String methodName = "_sortAttributes";
        CMItemComparator comparator = null;
        if (comparator == null) {
            comparator = new CMItemComparator("", true, _connection.getDatastore(), getDateFormats());
        }
        try {
            // need to sort all multi value attributes
            String[] names = getAttrNames();
            short[] types = getAttrTypes();
            for (int i =0;i < names.length; i++) {
                // The comparator is told the attribute and item before each sort so it can look up
                // values in context.
                comparator.setContextAttribute(names[i]);
                comparator.setContextItem(this);
                // Item collections sort their child items; other attributes are sorted only when
                // they hold a multi-value list.
                if (types[i] == CM_DATATYPE_ITEM_COLLECTION) {
                    sortChildren(names[i], comparator);
                }
                else {
                    if (_attrMultiValues.containsKey(names[i])) {
                        sortMultiValues(names[i], comparator);
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.logError(this, methodName, loggingContext, e);
        }
    }


    /**
     * Extracts the attribute values of the ddo in the order of the attribute
     * definitions of the item's entity.
     * @param ddo the ddo to be examined
     * @exception Exception
     */

    private void _extractAndOrderICMAttrValues(DKDDO ddo) throws Exception
    {
        // Builds the attribute tables in the order of the entity definition rather than the DDO's
        // own order, so positions match across items of one entity.
        final String methodName = "_extractAndOrderICMAttrValues";
        Logger.logEntry(this, methodName, loggingContext);

        // The datastore definition is read here but not used below; the attribute list comes from
        // the connection's entity.
        DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)_connection.getDatastore().datastoreDef();

        Logger.logDebug(this, methodName, loggingContext, "getEntityName() = " + getEntityName());
        // Asks the connection for the entity description of this item's type; getEntityName
        // derives the name from the PID if needed.
        CMEntity entity = _connection.getEntity(getEntityName());


        // The attribute list comes from the entity definition with the true flag, so every defined
        // attribute gets a slot even when the DDO has no value for it.
        CMAttributeDef[] attrs = entity.getAttributes(true);
        try
        {
          // New vectors replace the ones cleared by _retrieveAttrs, sized to the attribute count.
          _attrNames = new Vector(attrs.length);
        _attrTypes = new Vector(attrs.length);
           _attrValues = new Vector(attrs.length);

            for (int i = 0; i < attrs.length; i++) {
                CMAttributeDef attr = attrs[i];
                String sname = attr.getName();
                Logger.logDebug(this, methodName, loggingContext, "sname = " + sname);
                // The display name is computed only for the debug log.
                String lname = CMUtil.getDisplayName(attr.getDkAttrDef(),_connection.getIncludeAttrGroupInAttrDisplayName());
                Logger.logDebug(this, methodName, loggingContext, "lname = " + lname);
                // Values are looked up first among ATTR data, then among CHILD data, because child
                // components are held under CHILD.
                short dataid = ddo.dataId("ATTR", sname);
                _attrNames.add(i,sname);
                if (dataid != 0) {
                    // The type stored on the DDO data entry is used, and the value is handed to
                    // _retrieveAttrValue at the same index so the three vectors stay aligned.
                    Short type = (Short) ddo.getDataPropertyByName(dataid, "type");
                    _attrTypes.add(i,type);
                    _retrieveAttrValue(sname, type, ddo.getData(dataid), i, attr.getDkAttrDef());
                }
                else {
                   //check under child as there are no returned attributes under attr at
                    //the item level
                        dataid = ddo.dataId("CHILD", sname);
                    // Child components show up under CHILD; their type and value are stored the
                    // same way as ATTR values.
                    if (dataid != 0) {
                        Short type = (Short)ddo.getDataPropertyByName(dataid, "type");
                        _attrTypes.add(i,type);
                        _retrieveAttrValue(sname, type, ddo.getData(dataid), i, attr.getDkAttrDef());
                    }
                    else
                    {
                       //if still null then set the attr type to the entity attr type, and value to "";
                        _attrTypes.add(i,new Short(attr.getType()));
                        // A defined attribute missing from the DDO keeps its definition type and
                        // an empty value.
                        _attrValues.add(i, new String(""));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logError(this, methodName, loggingContext, ex);
            // Rethrown after logging; _retrieveAttrs catches it, so _attrsRetrieved stays false.
            throw ex;
        }
        Logger.logExit(this, methodName, loggingContext);
    }

    /**
     * Gets the content parts for this item
     * @return Vector of CMObjects
     * @see CMObject
     */
    Vector getContents() throws Exception {
      // Every call re-sorts the parts and builds new vectors, so a Vector returned earlier no
      // longer reflects later changes.
      _retrieveAndSortParts();
        return _contentList;
    }
    /**
     * May fetch the parts from the server on first use.
     */
    public int getContentCount() throws Exception {
        _retrieveAndSortParts();
        return _contentList.size();
    }

    /**
     * Sets the content part that this item stands for when each part of an item is listed on its
     * own row (see getPart).
     * @param partIndex the index of the part among the item's content parts
     * @param part the part
     */
    public void setPart(int partIndex, CMObject part)
    {
        // No check ties partIndex to part; getPartIndex reports the index only while a part is
        // set.
        _partIndex = partIndex;
        _part = part;
    }

    /**
     * @return the content part that this item stands for, or null when it stands for the whole item
     */
    public CMObject getPart()
    {
        return _part;
    }

    /**
     * @return the index of the part that this item stands for, or -1
     */
    public int getPartIndex()
    {
        // Returns -1 whenever no part is set, whatever index was stored.
        return _part == null ? -1 : _partIndex;
    }

    /**
     * The index is checked only by Vector.get, which throws for an index out of range.
     */
    public CMObject getContent(int i) throws Exception {
        _retrieveAndSortParts();
        return _contentList.get(i);
    }

    Vector<CMObject> getAnnotationList() throws Exception {
      _retrieveAndSortParts();
        return _annotationList;
    }

    public int getAnnotationCount() throws Exception {
        _retrieveAndSortParts();
        return _annotationList.size();
    }


    Vector<CMObject> getNoteLogList() throws Exception {
      _retrieveAndSortParts();
        return _noteLogList;
    }

    public int getNoteLogCount() throws Exception {
        _retrieveAndSortParts();
        return _noteLogList.size();
    }

    /**
     * Returns the shared Vector itself, not a copy.
     */
    public Vector getItemGroup() {
        return _itemGroup;
    }
    /**
     * Usually given the page Vector built by listFolderItems; each member of a page holds the same
     * instance.
     */
    public void setItemGroup(Vector itemGroup) {
        _itemGroup = itemGroup;
    }

    /**
     * Finds the item's base content part, its MIME type and its size, and records whether it has
     * bookmarks; the three result fields are always overwritten, possibly with null and 0.
     */
    private void _retrieveDDOMimeTypeTypeAndContentSize(DKDDO ddo) throws Exception
    {
        final String methodName = "_retrieveDDOMimeTypeTypeAndContentSize";

        Logger.logEntry(this, methodName, loggingContext);

        DKLobICM itemPart = null;
        String itemMimeType = null;
        long itemContentSize = 0;
        boolean isFolder = false;

        short dataid = 0;

        // check semantic type first for folder
        dataid = ddo.propertyId("semantic-type");
        // A semantic type of 2 is treated as a folder here; folders get no base part, MIME type or
        // size.
        if ( dataid != 0 )
        {
            isFolder = ((Integer)ddo.getProperty(dataid)).intValue() == 2;
        }

        // check folder data
        if( !isFolder )
        {
            // A DKFolder data entry also marks a folder when the semantic type did not.
            isFolder = ddo.dataId("ATTR", "DKFolder") != 0;
        }

        // check mimetype of document
        if( !isFolder )
        {
            // A resource item's DDO is itself the content object, so its own MIME type and size
            // are used.
            if ( (Object) ddo instanceof DKLobICM )
            {
                Logger.logDebug(this, methodName, loggingContext, "Is resource item");
                itemPart = (DKLobICM) (Object) ddo;
                itemMimeType = itemPart.getMimeType();
                itemContentSize = itemPart.getSize();
            }
            else
            {
                String documentItemId = ((DKPidICM) ddo.getPidObject()).getItemId();
                // A data id of 0 means no parts list; the results then stay null and 0.
                dataid = ddo.dataId("ATTR", "DKParts");
                if (dataid != 0)
                {
                    Logger.logDebug(this, methodName, loggingContext, "ddo has parts");
                    DKParts dkParts = (DKParts)ddo.getData(dataid);

                    Logger.logDebug(this, methodName, loggingContext, "Document ("+ documentItemId + ") Parts:");

                    dkIterator iter;
                    DKDDO _ddo;
                    String pidObjectType;

                    iter = dkParts.createIterator();

                    // First pass: collect ICMBASE-type parts as base parts and count annotation
                    // parts to find the second one.
                    Vector basePartsList = new Vector();
                    int annotationCount = 0;

                    while (iter.more())
                    {
                        _ddo = (DKDDO)iter.next();
                        pidObjectType = _ddo.getPidObject().getObjectType();

                        if (pidObjectType.startsWith("ICMBASE")) {
                            basePartsList.addElement(_ddo);
                        }
                        else if (pidObjectType.equalsIgnoreCase("ICMANNOTATION"))
                        {
                            annotationCount += 1;
                            // the second annotation part holds the bookmarks
                            if (annotationCount == 2) {
                                // Only the second ICMANNOTATION part, counted in iteration order,
                                // is checked for bookmarks.
                                DKLobICM lob = (DKLobICM) (Object) _ddo;
                                // retrieve the annotation if its content size is not known
                                if(lob.getSize() == 0){
                                      // A size of 0 means the part's attributes are not loaded
                                      // yet, so it is fetched with base attributes before the size
                                      // is checked.
                                      DKRetrieveOptionsICM retrieveOptions = DKRetrieveOptionsICM.createInstance(_connection.getDatastore());
                                      retrieveOptions.behaviorIgnoreNoneFoundError(true);
                                      retrieveOptions.baseAttributes(true);
                                      retrieveOptions.basePropertyAclName(true);
                                      retrieveOptions.functionVersionLatest(_getLatestVersion);
                                      DKNVPair pair[] = retrieveOptions.dkNVPair();
                                      lob.retrieve(pair);
                                }
                                // Anything longer than the empty-set length marks the item as
                                // having bookmarks; the flag is never cleared here.
                                if(lob.getSize() > LENGTH_OF_EMPTY_BOOKMARK_SET) {
                                   setHasBookmarks( true );
                                }
                            }
                        }
                    }

                    // Second pass: parts of non-ICM types count as base parts only when their
                    // semantic-type property equals 128.
                    iter.reset();
                    while (iter.more())
                    {
                        _ddo = (DKDDO)iter.next();
                        pidObjectType = _ddo.getPidObject().getObjectType();

                        // search for base parts among the non-ICM part types
                        if (!pidObjectType.startsWith("ICM")) {
                            // Parts without a semantic-type property are not counted as base
                            // parts.
                            Integer semanticType = null;

                            short propID = _ddo.propertyId("semantic-type");
                            if (propID != 0)
                            {
                                Object obj = _ddo.getProperty(propID);
                                semanticType = (Integer) obj;
                            }

                            if (semanticType != null && semanticType.intValue() == 128)
                            {
                                basePartsList.addElement(_ddo);
                            }
                        }
                    }


                    // ICMBASE parts come first in the list, followed by matching non-ICM parts in
                    // iteration order.
                    int numBaseParts = basePartsList.size();
                    Logger.logDebug(this, methodName, loggingContext, "partList size = " + numBaseParts);

                    // initialize so that we can check if none or more than one
                    String firstPartMimeType = null;
                    long firstPartContentSize = 0L;
                    DKLobICM firstPart = null;

                    // No base parts leaves the results null and 0, which getMimeType reports as
                    // "item".
                    if (numBaseParts > 0)
                    {
                        if (numBaseParts == 1)
                        {
                            DKLobICM xdo = (DKLobICM)basePartsList.get(0);
                            firstPartMimeType = xdo.getMimeType();
                            firstPartContentSize = xdo.getSize();
                            firstPart = xdo;
                            // With one base part, a known MIME type is used at once; an unknown
                            // one is fetched only when parts were not fetched before, otherwise
                            // the results stay null and 0.
                            if (firstPartMimeType != null) {
                                itemPart = firstPart;
                                itemMimeType = firstPartMimeType;
                                itemContentSize = firstPartContentSize;
                        }
                        else
                        {
                            if (!_partsRetrieved)
                            {
                                DKRetrieveOptionsICM retrieveOptions = DKRetrieveOptionsICM.createInstance(_connection.getDatastore());
                                retrieveOptions.behaviorIgnoreNoneFoundError(true);
                                retrieveOptions.baseAttributes(true);
                                retrieveOptions.basePropertyAclName(true);
                                retrieveOptions.functionVersionLatest(_getLatestVersion);
                                xdo.retrieve(retrieveOptions.dkNVPair());
                                itemPart = firstPart;
                                itemMimeType = itemPart.getMimeType();
                                itemContentSize = itemPart.getSize();
                            }
                        }
                    }
                        else //Multiple Base Parts
                        {
                            // With several base parts, only those lacking a MIME type are fetched,
                            // in a single batch call.
                            if (!_partsRetrieved) {
                                // Retrieve parts if not already retrieved
                                DKSequentialCollection coll = new DKSequentialCollection();

                                for (int i = 0; i < numBaseParts; i++) {
                                    DKLobICM xdo = (DKLobICM)basePartsList.get(i);
                                    if (xdo.getMimeType() == null) {
                                        coll.addElement(xdo);
                                    }
                                }

                                if (coll.cardinality() > 0) {
                                    DKRetrieveOptionsICM retrieveOptions = DKRetrieveOptionsICM.createInstance(_connection.getDatastore());
                                    retrieveOptions.behaviorIgnoreNoneFoundError(true);
                                    retrieveOptions.baseAttributes(true);
                                    retrieveOptions.basePropertyAclName(true);
                                    retrieveOptions.functionVersionLatest(_getLatestVersion);

                                    _connection.getDatastore().retrieveObjects(coll, retrieveOptions.dkNVPair());
                                }
                            }

                            // For multiple base parts, the first one is used
                            itemPart = (DKLobICM) basePartsList.get(0);
                            // The first base part in the list decides, and a missing MIME type
                            // becomes "application/octet-stream", so this case never yields null.
                            itemMimeType = itemPart.getMimeType();
                            if (itemMimeType == null) {
                                Logger.logDebug(this, methodName, loggingContext, "The mimetype of the first base part is null, set it to application/octet-stream");
                                itemMimeType = "application/octet-stream";
                        }
                        itemContentSize = itemPart.getSize();
                    }
                    }
                    else
                    {
                        Logger.logDebug(this, methodName, loggingContext, "Has no base parts");
                    }
                }
                else
                {
                    Logger.logDebug(this, methodName, loggingContext, "Has no parts");
                }
            }

        }
        Logger.logDebug(this, methodName, loggingContext, "itemMimeType: " + itemMimeType);
        Logger.logDebug(this, methodName, loggingContext, "itemContentSize: " + itemContentSize);

        // Stored only now, after the whole computation; a thrown exception leaves the old values
        // in place.
        _basePart = itemPart;
        _mimeType = itemMimeType;
        _contentSize = itemContentSize;

        Logger.logExit(this, methodName, loggingContext);
    }

    /**
     * Fetches just enough of the DDO to read its item-type property; the PID is read from the _ddo
     * field, while the retrieve runs on the ddo argument, which is _ddo in getItemType.
     */
    private short _retrieveDDOExtractItemType(DKDDO ddo) 
    {
    	final String methodName = "_retrieveDDOExtractItemType";
    	short val = 0; 
        try
        {
        	DKPidICM pidICM = (DKPidICM)_ddo.getPidObject();
        	// Version "0" is rewritten to "1" and 258 is used, which is 2 with the 0x100 bit used
        	// elsewhere for latest-version requests; the flag is kept for later retrieves.
        	if( pidICM.getVersionNumber().equals("0") ) {
        		_getLatestVersion = true;
        		pidICM.setVersionNumber("1");
        		ddo.retrieve(258);
        	} else {
        		ddo.retrieve(2);
        	}
			// Types 1, 2 and 4 are kept, and any other value or a missing property becomes 4.
			short propID = ddo.propertyId("item-type");
			if (propID > 0) {
			    Object obj = ddo.getProperty(propID);
			    val = ((Short) obj).shortValue();
			    if (val == 2)
			        val = 2;
			    else if (val == 1)
			    	val = 1;
			    else if (val == 4)
			    	val = 4;
			    else
			    	val = 4;
			} else {
				val = 4;
			}
			return val;
		} catch (Exception ex) {
			Logger.logError(this, methodName, loggingContext, ex);
		}
		// An exception is logged and gives 0, which getItemType keeps, so the lookup is tried
		// again on its next call.
		return val;
    }
    
    
    /**
     * Comparator used for comparing CM Items using attribute values.
     */
    static class AttributeComparator implements Comparator
    {
        // set optional server name restriction
        String _server = null;
        // set optional entity name restriction
        String _entity = null;
        /** set the attribute used for the comparison */
        String _attribute;
        // internal index into item attribute array for the comparison attribute
        int _attrIndex;
        // determines the sort order
        boolean _ascending;
        String _pattern;
        /**
         * Uses the default locale's collation rules for string comparison.
         */
        Collator _nlsCollator = Collator.getInstance();
        HttpServletRequest request;


        /**
         * Creates a CMItem.AttributeComparator instance.
         */
        AttributeComparator(HttpServletRequest aRequest, String attribute, boolean ascending)
        {
            // This form has no server or entity restriction, so every pair is compared by
            // attribute value.
            _server = null;
            _entity = null;
            _attribute = attribute;
            _attrIndex = -1 ;
            _ascending = ascending;
            request = aRequest;
        }
        /**
         * Creates a CMItem.AttributeComparator instance.
         *
         * @param server
         * @param entity
         * @param attribute
         */
        AttributeComparator(String server, String entity, String attribute, boolean ascending)
        {
            // This form restricts sorting to items of the given server and entity; it sets no
            // request, so errors are logged without one.
            _server = server;
            _entity = entity;
            _attribute = attribute;
            _attrIndex = -1 ;
            _ascending = ascending;
        }

        /**
         * Compares it's two arguments for order.  Returns a negative integer,
         * zero, or a positive integer as the first argument is less than, equal
         *  to, or greater than the second.
         *
         * @param o1
         * @param o2
         * @return
         */
        public int compare(Object o1, Object o2)
        {
          // Items of the restricting entity sort after items of other entities: with entity "Doc",
          // a "Doc" item against a "Memo" item returns 1; when neither item is on the server or
          // neither is of the entity, the pair counts as equal.
          final String methodName = "compare";
            try
            {
                CMItem item1 = (CMItem)o1 ;
                CMItem item2 = (CMItem)o2 ;
                if (_entity != null)
                {
                    // check for server name
                    if (!item1.getServerName().equals(_server) &&
                        !item2.getServerName().equals(_server))
                      return 0;
                    // check for entity
                    if (!item1.getEntityName().equals(_entity) &&
                        !item2.getEntityName().equals(_entity))
                      return 0;
                    if (!item1.getEntityName().equals(_entity))
                      return -1;
                    if (!item2.getEntityName().equals(_entity))
                      return 1;
                }

                // once the first <item array index, attribute name> pair is found, it is reused.
                if ( _attrIndex < 0 )
                {
                   // The attribute position is looked up on the first compared item and reused for
                   // every later pair, so all sorted items are assumed to share one attribute
                   // order.
                   String[] attrNames = item1.getAttrName();
                   // find matching attribute index for attribute name
                   for (int i=0;_attrIndex == -1 && i < attrNames.length; i++)
                   {
                     if (attrNames[i].equals(_attribute))
                       _attrIndex = i;
                   }
                   // An attribute missing from the first item makes this and every later pair
                   // compare as equal.
                   if ( _attrIndex < 0 )
                   {
                       return 0;
                   }
                }

                // get attribute values/types from items
                String temp1 = item1.getAttrValue(_attrIndex);
                // Values are read by the cached position, but types by name.
                String temp2 = item2.getAttrValue(_attrIndex);
                // the attribute type allows numeric rather than alphanumeric comparison
                short type1 = item1.getAttrType(_attribute);
                short type2 = item2.getAttrType(_attribute);

                // Converting to dates or numbers gives numeric order, so "9" sorts before "10" for
                // a numeric attribute.
                Object attr1 = attributeValueAsObject(temp1, type1);
                Object attr2 = attributeValueAsObject(temp2, type2);

                // Descending order is the negated result, so null values then sort last.
                if (_ascending)
                    return compareValues(attr1, attr2);
                else
                    return -compareValues(attr1, attr2);
            }
            catch(Exception e)
            {
                // Any error, such as a ClassCastException for non-CMItem arguments, is logged and
                // the pair counts as equal.
                Logger.logError(this, methodName, request, e);
                return 0;
            }
        }

        /**
         * A java.util.Date whose toString produces a date in the appropriate
         * locale specific form.
         */
        class DisplayableDate extends java.util.Date {
            /**
             * Comparison uses getTime as for any Date; only toString is changed to use the given
             * locale format.
             */
            DateFormat dateFormat;

            public DisplayableDate(long time, DateFormat format) {
                super(time);
                dateFormat = format;
            }

            public String toString() {
                return dateFormat.format(this);
            }
        }

        /**
         * Same as DisplayableDate, but formatted as a time.
         */
        class DisplayableTime extends java.util.Date {
            DateFormat timeFormat;

            public DisplayableTime(long time, DateFormat format) {
                super(time);
                timeFormat = format;
            }

            public String toString() {
                return timeFormat.format(this);
            }
        }

    /**
     * Converts an attribute value to an object that can be sorted on.
     */
    public Object attributeValueAsObject(String aValue, short type) {
        // Strings are trimmed; dates, times and numbers become objects compared by value; any
        // value that fails to parse stays the raw string, and against a converted value it
        // compares as equal.
        Object ret;

        // trim strings of leading/trailing spaces
        if (type == CM_DATATYPE_FSTRING) {
            ret = aValue.trim();
        }
        else if (type == CM_DATATYPE_VSTRING) {
            ret = aValue.trim();
        }
        else if (type == CM_DATATYPE_DATE) {

            try {
                // Date.valueOf accepts only the yyyy-mm-dd form, which extraction produces for
                // date attributes; other input falls back to the raw string.
                Date  sqlDate = Date.valueOf(aValue);

                // wrap the date so that toString renders it in a locale specific form
                ret = new DisplayableDate(sqlDate.getTime(),
                            DateFormat.getDateInstance(DateFormat.SHORT,Locale.getDefault()));
            }
            catch (Exception ex) {
                  ret = aValue;
            }
        }
        else if (type == CM_DATATYPE_TIME) {
            // Dots are turned into colons before Time.valueOf, so "10.30.00" parses as 10:30:00.
            try {
                // normalise value to something that compares well
                Time sqlTime = Time.valueOf(aValue.replace('.', ':'));
                ret = new DisplayableTime(sqlTime.getTime(), DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()));
            }
            catch (Exception ex) {
                    ret = aValue;
            }
        }
        else if (type == CM_DATATYPE_SHORT) {
            try {
                    // The locale-aware parse comes first, so "1,234" in a US locale gives 1234;
                    // only if it fails is the plain Short parse tried.
                    ret = formatForCurrentLocale( aValue);
            }
            catch (java.text.ParseException ex1) {
                    try {
                        ret = Short.valueOf(aValue).shortValue();
                    }
                    catch (NumberFormatException ex) {
                    ret = aValue;
                    }

            }
        }
        else if (type == CM_DATATYPE_LONG) {
                try {
                        ret = formatForCurrentLocale( aValue);
                }
                catch (java.text.ParseException ex1) {
                        try {
                            // LONG values fall back to Integer parsing, so numbers beyond the int
                            // range stay strings if the locale parse also fails.
                            ret = Integer.valueOf(aValue).intValue();
                        }
                        catch (NumberFormatException ex) {
                            ret = aValue;
                    }

                }
        }
        else if (type == CM_DATATYPE_FLOAT) {
                try {
                        ret = formatForCurrentLocale( aValue);
                }
                catch (java.text.ParseException ex1) {
                        try {
                            ret = Float.valueOf(aValue).floatValue();
                        }
                        catch (NumberFormatException ex) {
                            ret = aValue;
                    }

                }
        }
        else if (type == CM_DATATYPE_DOUBLE) {
                try {
                        ret = formatForCurrentLocale( aValue);
                }
                catch (java.text.ParseException ex1) {
                    try {
                        ret = Double.valueOf(aValue).doubleValue();
                    }
                    catch (NumberFormatException ex) {
                        ret = aValue;
                    }
                }
        }
        else if (type == CM_DATATYPE_DECIMAL) {
                try  {
                    ret = formatForCurrentLocale(aValue);
                }
                catch (java.text.ParseException ex1) {
                    try {
                        // Decimals fall back to double parsing, which can lose digits for very
                        // precise values.
                        ret = Double.valueOf(aValue).doubleValue();
                    }
                    catch (NumberFormatException ex) {
                        ret = aValue;
                    }
                }
        }
        else {
            // Any other type compares as its untrimmed string.
            ret = aValue;
        }
        return ret;
    }

        Object formatForCurrentLocale(String aValue)
            throws ParseException {

            // Parses with the default locale, not the request locale.
            NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
            ParsePosition pos = new ParsePosition(0);
            Number num = nf.parse(aValue, pos);

            // The whole string must be consumed: "12abc" stops at position 2, which is less than
            // 5, so a ParseException is thrown.
            if(num == null || pos.getIndex() < aValue.length() ) {
                throw new ParseException(aValue, pos.getIndex());
            }
            else {
                return num;
            }
        }

        /**
         * Compares values that may be one of
         * String, Number, Date or Boolean
         */
        private int compareValues(Object o1, Object o2)
        {
            // Nulls sort before any value.
            if (o1 == null && o2 == null) {
                return 0;
            }
            else if (o1 == null) {
                return -1;
            }
            else if (o2 == null) {
                return 1;
            }

            if (o1 instanceof String && o2 instanceof String) {
                String s1 = (String)o1;
                String s2 = (String)o2;
                // The collator result is reduced to -1, 0 or 1.
                int result = _nlsCollator.compare(s1,s2);
                if ( result < 0 )
                    return -1;
                else if ( result > 0 )
                    return 1;
                else
                    return 0;
            }

            // All numbers are compared as doubles, so a Long and a Double of equal value compare
            // as equal.
            if (o1 instanceof Number && o2 instanceof Number) {
                double n1 = ((Number)o1).doubleValue();
                double n2 = ((Number)o2).doubleValue();

                if (n1 < n2)
                    return -1;
                else if (n1 > n2)
                    return 1;
                else
                    return 0;
            }


            // Dates, including the Displayable wrappers, compare by milliseconds.
            if (o1 instanceof java.util.Date && o2 instanceof java.util.Date) {
                long n1 = ((java.util.Date)o1).getTime();
                long n2 = ((java.util.Date)o2).getTime();

                if (n1 < n2)
                    return -1;
                else if (n1 > n2)
                    return 1;
                else
                    return 0;
            }
            // False sorts before true; pairs of other or mixed types compare as equal.
            if(o1 instanceof Boolean & o2 instanceof Boolean){
                boolean b1 = ((Boolean)o1).booleanValue();
                boolean b2 = ((Boolean)o2).booleanValue();
                if(b1 == b2)
                    return 0;
                else if(b1)
                    return 1;
                else
                    return -1;
            }

            // unrecognised compare
            return 0;
        }
        
    }
    
    /**
     * Package-private access to the PID object for other classes in this package.
     */
    DKPid getPidObject(){
        return _pid;
    }
    
    /**
     * The flag is only stored and read here; nothing in this class changes its behaviour because
     * of it.
     */
    void setInvalidPid(boolean invalid){
        invalidPid = invalid;
    }

    boolean isInvalidPid(){
        return invalidPid;
    }

    /**
     * Clears only the PID; the DDO and every other field are left as they are.
     */
    void setPidObjectNull(){
        _pid = null;
    }
    
    /**
     * Stored for a child item built from an attribute of its parent.
     */
    void setDKAttrDefICM(DKAttrDefICM attr) {
        this.attr = attr;
    }

    public WCDateFormat getDateFormats() {
        return wcDateFormat;
    }

    public void setDateFormats(WCDateFormat wcDateFormat) {
        this.wcDateFormat = wcDateFormat;
    }
    /**
     * Looks only at members already listed; a folder that was never listed, or an item that is not
     * a folder, gives false.
     */
    public boolean containsItemType( final  String  itemTypeName )
    {
        boolean doesContain = false;

        try {
                // The entity name of each member is derived from its PID without a server call.
                if (isFolder() && _itemList != null) {
                   Enumeration     enumFolderItems = _itemList.elements();
                   CMItem          currentItem;

                   // Stops at the first member whose entity name equals the given name exactly.
                   do {
                      if (enumFolderItems.hasMoreElements() == false) {
                         break;
                      }
                      currentItem = (CMItem)enumFolderItems.nextElement();
                      if ( currentItem.getEntityName().equals( itemTypeName )) {
                         doesContain = true;
                         break;
                      }
                   } while (true);
               }
        } catch (Exception e) {
            doesContain = false;
        }

        return doesContain;
    }

    /**
     * Created on first use; listFolderItems adds the object type of each member it keeps.
     */
    public HashSet<String> getKnownFolderedEntities() {
         if ( _knownFolderedEntities == null ) {
            _knownFolderedEntities = new HashSet( 1 );
         }
         return _knownFolderedEntities;
    }

    /**
     * Replaces the set with the caller's own set, not a copy.
     */
    public void setKnownFolderedEntities( HashSet folderedEntities ) {
        _knownFolderedEntities = folderedEntities;
    }

    /**
     * @return the DKWorkPackageICM.
     */
    public DKWorkPackageICM getWorkPackage() {
        return workPackage;
    }

    /**
     * @param workPackage the DKWorkPackageICM.
     */
    public void setWorkPackage( DKWorkPackageICM workPackage ) {
        this.workPackage = workPackage;
    }

    /**
     * Marks the PID as asking for the latest version; the retrieve paths in this class turn a "0"
     * back into "1" and set the latest-version option.
     */
    public void zeroVersionInPid(){
       if( _pid == null ) {
          return;
       }
       ((DKPidICM)_pid).setVersionNumber("0");
    }

    /**
     * Meaningful only after the MIME-type computation has run on this item.
     */
    public boolean hasBookmarks() {
        return hasBookmarks;
    }

    public void setHasBookmarks(boolean hasBookmarks) {
        this.hasBookmarks = hasBookmarks;
    }

        /**
         * Rebuilds the three part lists from the DDO: data entries that are content objects, then
         * the members of DKParts, then the item itself if it is a resource item.
         */
        private void _sortRetrievedParts() throws Exception
    {

        // New vectors each time, so any edit made to the previous lists is lost on the next call.
        _contentList = new Vector();
        _annotationList = new Vector();
        _noteLogList = new Vector();

        // Data entries are numbered from 1, as elsewhere in this class.
        for (int i = 1; i <= _ddo.dataCount(); ++i)
        {
            Object obj = _ddo.getData((short) i);
            if (obj == null) continue;

            String property = _ddo.getDataName((short) i);

            // Parts collections and nested DDOs are skipped in this pass; the parts are handled
            // below.
            if (obj instanceof DKParts) { // reject
                ;
            }
            else if (obj instanceof DKDDO) { // reject
               ;
            }
            // content objects held directly by the item
            else if (obj instanceof dkXDO)
            {
                // Other content objects held directly as data become content entries.
                CMObject dataObj = new CMObject((dkXDO)obj);
                _contentList.addElement(dataObj);
            }
        }

        short data_id = 0;
        // A missing DKParts entry gives a data id of 0 and no parts at all.
        data_id = _ddo.dataId("DKParts");
        if (data_id != 0)
        {
            DKParts f = null;
            f = (DKParts)_ddo.getData(data_id);
            if(f != null)
            {
                // Parts are loaded in one batch only when they were not fetched with the item and
                // the list is not empty.
                if(!_partsRetrieved && 0 != f.cardinality())
                {
                    _connection.getDatastore().retrieveObjects(f, 1);
                }
	            for(dkIterator iter = f.createIterator(); iter.more(); )
	            {
	                dkXDO pXDO = (dkXDO)iter.next();
	                // The affiliated type tells annotations and note logs apart from content when
	                // the object type name does not.
	                int affiliatedType = pXDO.getAffiliatedType();

	                // if part is retrieved but no other atributes, need to get attributes
                    if (affiliatedType == 0 && pXDO instanceof DKLobICM)
                    {
                        // A part that reports affiliated type 0 is fetched on its own with base
                        // attributes so its real affiliated type can be read.
                        DKRetrieveOptionsICM retrieveOptions = DKRetrieveOptionsICM.createInstance(_connection.getDatastore());
                        retrieveOptions.behaviorIgnoreNoneFoundError(true);
                        retrieveOptions.baseAttributes(true);
                        ((DKDatastoreICM)pXDO.getDatastore()).retrieveObject((dkDataObject)pXDO, retrieveOptions.dkNVPair());
                        affiliatedType = pXDO.getAffiliatedType();
                    }

                    // Annotations match by object type name or by affiliated type 8, note logs by
                    // name or by 64; these are the values _createLobICM sets on new parts of those
                    // types.
                    if (    pXDO.getPidObject().getObjectType().equalsIgnoreCase("ICMANNOTATION") ||
                            affiliatedType == 8)
                    {
                        CMObject dataObj = new CMObject(pXDO);
                        _annotationList.addElement(dataObj);
                    }
	                else if (pXDO.getPidObject().getObjectType().equalsIgnoreCase("ICMNOTELOG") ||
                                 affiliatedType == 64)
            	    {
            	        CMObject noteDataObj = new CMObject(pXDO);
            	        _noteLogList.addElement(noteDataObj);
            	    }	    
                    else
                    {
                        // Any other part counts as content, in DKParts iteration order.
                        CMObject dataObj = new CMObject(pXDO);
                        _contentList.addElement(dataObj);
                    }
                }
	        }
		}
		
        // now save the item itself as content if it is a resource item
        if (_ddo instanceof dkXDO)
        {
                // A resource item is its own content and goes last in the content list.
                CMObject dataObj = new CMObject((dkXDO)_ddo);
              _contentList.addElement(dataObj);
        }
    }

	private void _retrieveAndSortParts() throws Exception
	{
        // Fetches the item tree once; an item in UPDATED keeps that state so its pending edits are
        // not marked as saved.
        if (!_partsRetrieved) {
            retrieveObject(32);
            if(getItemState() != ITEM_STATE_UPDATED) {
              setItemState(ITEM_STATE_RETRIEVED);
            }
            _partsRetrieved = true;
        }
        // Sorting runs on every call, even when nothing was fetched.
        _sortRetrievedParts();
    }

    /**
     * Lock this item
     */
    public void lock() throws Exception
    {
        //use checkout
        dkDatastoreExt dsExt = (dkDatastoreExt)_connection.getDatastore().getExtension("DATASTORE_EXTENSION");
        // Locking is done by checking the item out through the datastore extension.
        dsExt.checkOut(_ddo);

    }
    /**
     * Is this item locked?
     */
    public boolean isLocked() throws Exception
    {
        // Asks the server about the checkout, unlike isCheckedOut, which reads the cached
        // property.
        dkDatastoreExt dsExt = (dkDatastoreExt)_connection.getDatastore().getExtension("DATASTORE_EXTENSION");
        return dsExt.isCheckedOut(_ddo);
    }
    /**
     * Unlock this the item
     */
    public void unlock() throws Exception
    {
        // Unlocking checks the item back in.
        dkDatastoreExt dsExt = (dkDatastoreExt)_connection.getDatastore().getExtension("DATASTORE_EXTENSION");
        dsExt.checkIn(_ddo);
    }

    /**
     * Gets the note logs of the document
     * @return CMObject[] the array of noteLogs for the document
     */
    public CMObject[] getNoteLogs() throws Exception {

        // Returns a copy of the current note-log list, built from the DDO on this call.
        Vector<CMObject> notelogList = getNoteLogList();
        CMObject[] notelogs = new CMObject[notelogList.size()];
        notelogList.copyInto(notelogs);
        return notelogs;

    }

    /**
     * Gets the CMObject for the given annotation
     * @param partNum -- the index in the annotation list
     */
    public CMObject getAnnotation(int partNum) throws Exception {

        // The index is checked only by Vector.get, which throws for an index out of range.
        Vector<CMObject> annotationList = getAnnotationList();
        return annotationList.get(partNum);
    }

    /**
     * Updates an annotation CMObject
     * @param index -- the index in the annotation list
     * @param newVersion -- create new version
     */
    public void updateAnnotation(int index, CMObject annotation, boolean newVersion) throws Exception {

        _retrieveAndSortParts();

        // Finds the old part's PID first, since the part to update is matched by PID inside
        // DKParts.
        CMObject oldAnnot = _annotationList.elementAt(index);
        DKPid partPid = oldAnnot.getXDO().getPidObject();

        // Changes the part on the DDO and saves it, as a new version when asked.
        _updateICMPart(partPid, annotation, newVersion);

        // Replaces the list entry, but the next part getter rebuilds the list from the DDO.
        _annotationList.setElementAt(annotation, index);
    }

    /**
     * Updates content resource.
     * @param index -- the index in the content list
     * @param content -- updated part
     * @param newVersion -- create new version
     */
    public void updateContent(int index, CMObject content, boolean newVersion) throws Exception {

        _retrieveAndSortParts();
        CMObject oldContent = _contentList.elementAt(index);
        DKPid partPid = oldContent.getXDO().getPidObject();

        // Same PID lookup, update and save as updateAnnotation, applied to a content part.
        _updateICMPart(partPid, content, newVersion);

        _contentList.setElementAt(content, index);
    }

    /**
     * Adds an annotation
     * @param object the annotation to be added
     */
    public void addAnnotation(CMObject object) throws Exception  {

        // The part is created, added to DKParts and saved with the item; the object then points at
        // the new part.
        DKLobICM xdo = _addICMPart("ICMANNOTATION", object);
        object.setXDO(xdo);
    }

    /**
     * Adds a note log
     * @param object the note log to be added
    */
    public void addNoteLog(CMObject object) throws Exception  {
        // Same as addAnnotation, but the new part is a note log.
        DKLobICM xdo = _addICMPart("ICMNOTELOG", object);
        object.setXDO(xdo);
    }
        /**
     * Adds a note log to the DDO without saving the item
     * @param object the note log to be added
    */
    public void addNoteLogToDDO(CMObject object) throws Exception  {
        // Adds the part to DKParts only; it reaches the server with the item's next update.
        DKLobICM xdo = _addICMPartToDDO("ICMNOTELOG", object);
        object.setXDO(xdo);
    }

    /**
     * update the Note Log part0 with the xdo object
     * @param object the new content of the Note Log
    */
    public void updateNoteLogPart0(CMObject object, boolean bCreateNewVersion) throws Exception  {
            // Always the first note log; an item without note logs makes elementAt throw.
            _retrieveAndSortParts();
            CMObject oldNoteLog = _noteLogList.elementAt(0);
            DKPid partPid = oldNoteLog.getXDO().getPidObject();

            _updateICMPart(partPid, object, bCreateNewVersion);
            _noteLogList.setElementAt(object, 0);
    }

    /**
     * update the Note Log part0 with the xdo object in the DDO
     * @param object the new content of the Note Log
    */
    public void updateNoteLogPart0InDDO(CMObject object, boolean newversion) throws Exception  {
            // Like updateNoteLogPart0, but the change stays on the DDO until it is saved.
            _retrieveAndSortParts();
            CMObject oldNoteLog = _noteLogList.elementAt(0);
            DKPid partPid = oldNoteLog.getXDO().getPidObject();

            _updateICMPartInDDO(partPid, object, newversion);
            _noteLogList.setElementAt(object, 0);
    }

    /**
     * Adds the part to the DDO, then saves the whole item with updateObject.
     */
    private final DKLobICM _addICMPart(String partType, CMObject data) throws Exception {

        DKDDO ddo = _ddo;
        DKLobICM xdo = _addICMPartToDDO(partType, data);
        dkDatastore datastore = ddo.getDatastore();

        // update the item
        datastore.updateObject(ddo, 0);
        return xdo;
    }

    private final DKLobICM _addICMPartToDDO(String partType, CMObject data) throws Exception {

        DKDDO ddo = _ddo;
        // The caller's object is pointed at this datastore before its data is copied into the new
        // part.
        data.getXDO().setDatastore(ddo.getDatastore());

        DKLobICM xdo = _createLobICM(ddo, partType, data);
        // The new part takes its MIME type from the caller's object.
        xdo.setMimeType(data.getMimeType());
        // add to the collection
        short dataId = ddo.dataId("ATTR", "DKParts");
        // _createLobICM has already made sure the DKParts entry exists, so this lookup finds it.
        DKParts parts = (DKParts)ddo.getData(dataId);
        parts.addElement(xdo);

        return xdo;
    }


    private final DKLobICM _createLobICM(DKDDO ddo, String partType, CMObject data) throws Exception {

        dkDatastoreIntICM dsICM = (dkDatastoreIntICM)ddo.getDatastore();
        // Creates a new part DDO of the requested part type.
        DKLobICM xdo = (DKLobICM) (Object) dsICM.createDDO(partType, 13);

        DKParts parts = _createPartsCollectionIfNotExists(ddo);
        // Numbering follows the current count, so an item with 3 parts gives the new part number
        // 4.
        xdo.setPartNumber(parts.cardinality() + 1);
        // If data is text and CCSID specified, then set the CCSID
        if (xdo instanceof DKTextICM && data.getCCSID() != -1) {
            ((DKTextICM) xdo).setCCSID(data.getCCSID());
        }

        // A stream is handed over with its length and original file name; without a stream,
        // non-empty byte data is copied instead, and with neither the part has no content.
        InputStream is = data.getDataStream();
        if (is != null) {
          DKNVPair[] dknv = new DKNVPair[2];
          dknv[0] = new DKNVPair("STREAM", is);
          dknv[1] = new DKNVPair("LENGTH", new Long(data.getSize()));

          xdo.setAddLocation(dknv);

          String orifile = data.getOriginalFileName();
          if (orifile != null)
          {
              xdo.setOrgFileName(orifile);
          }
        }
        else {
            byte[] byteArrayData = data.getByteArrayData();
            if ((byteArrayData != null) && (byteArrayData.length > 0)) {
                String orifile = data.getOriginalFileName();
                if (orifile != null)
                {
                    xdo.setOrgFileName(orifile);
                }
                xdo.setContent(byteArrayData);
            }
        }

        // Annotations get affiliated type 8, note logs 64 and every other part type 128;
        // _sortRetrievedParts reads the first two to sort parts.
        if (partType.equals("ICMANNOTATION")) {
            xdo.setAffiliatedType(8);
        }
        else if(partType.equals("ICMNOTELOG")) {
            xdo.setAffiliatedType(64);
        }
        else {
            xdo.setAffiliatedType(128);
        }

        // setup the pid of the new xdo to match the ddo
        DKPid ddopid = ddo.getPidObject();
        // The part's PID takes the item's primary id, which ties the new part to this item.
        String primaryId = ddopid.getPrimaryId();
        DKPid xdopid = xdo.getPidObject();
        xdopid.setPrimaryId(primaryId);
        xdo.setPidObject(xdopid);
        return xdo;
    }

    // this method will search for a "DKParts" object of type DKParts in the
    // list of data objects on the provided ddo.  If it does not exist, a new
    // DKParts object is created.
    private DKParts _createPartsCollectionIfNotExists(DKDDO ddo) throws DKUsageError  {

        DKParts partColl = null;

        short dataId = ddo.dataId("ATTR", "DKParts");

        // A data id of 0 means there is no DKParts entry among the ATTR data yet.
        if (dataId == 0) { // if it is not of type ATTR, it will be zero

            dataId = ddo.addData("ATTR", "DKParts");
            // The same type property value the URL constructor gives its DKParts entry.
            ddo.addDataProperty(dataId, "type", new Short((short)1073));

            partColl = new DKParts();
            ddo.setData(dataId, partColl);
        }
        else {
            partColl = (DKParts)ddo.getData(dataId);

            // An existing entry whose data is null also gets a new empty collection.
            if(partColl == null) {
                partColl = new DKParts();
                ddo.setData(dataId, partColl);
            }
        }
        return partColl;
    }

    private void _updateICMPart(DKPid partPid, CMObject data, boolean newversion) throws Exception {

        // Changes the part on the DDO first, then saves the whole item.
        DKLobICM part = _updateICMPartInDDO(partPid, data, newversion);
        // persist to backend
        // if a new version then the part is set to new version
        DKDDO ddoObj = _ddo;
        // A new version is saved with update(2); otherwise update() overwrites the current
        // version.
        if (newversion) {
            part.setNewVersion(newversion);
            ddoObj.update(2);
        }
        else {
            ddoObj.update();
        }
    }

    private DKLobICM _updateICMPartInDDO(DKPid partPid, CMObject data, boolean newversion) throws Exception {

        DKDDO ddoObj = _ddo;
        // Points the caller's object at this datastore before its data is copied.
        data.getXDO().setDatastore(ddoObj.getDatastore());

        // find the correct part
        short data_id = ddoObj.dataId("DKParts");
        // The part to change is found by PID equality within DKParts.
        DKParts parts = (DKParts)ddoObj.getData(data_id);

        DKSequentialIterator iter = (DKSequentialIterator)parts.createIterator();
        DKLobICM part = null;

        while (iter.more()) {

            part = (DKLobICM)iter.next();
            DKPid thispid = part.getPidObject();
            if (thispid.equals(partPid)) // This is the one
            {
                // a stream is passed with its length, otherwise the byte content is set
                InputStream is = data.getDataStream();

                // A stream replaces the content with its stated length; without one, byte data is
                // used only when present, so an empty update keeps the old content.
                if (is != null) {

                  DKNVPair[] dknv = new DKNVPair[2];
                  dknv[0] = new DKNVPair("STREAM", is);
                  dknv[1] = new DKNVPair("LENGTH", new Long(data.getSize()));

                  part.setUpdateLocation(dknv);
                } else {
                    if (data.getByteArrayData() != null) {
                        part.setContent(data.getByteArrayData());
                    }
                }
                // The MIME type always follows the caller's object; for text parts the CCSID
                // follows it too.
                part.setMimeType(data.getMimeType());
                if (part instanceof DKTextICM) {
                    DKTextICM textPart = (DKTextICM) part;
                    if (textPart.getCCSID() != data.getCCSID()) {
                        textPart.setCCSID(data.getCCSID());
                    }
                }
                // The content-changed flag makes the next update send the new data.
                part.setContentChanged(true); // mark for update
                break;
            }
        }
        // if a new version then the part is set to new version
        part.setNewVersion(newversion);
        // The new-version flag is set on the part returned to the caller.
        return part;
    }

    /**
     * Removes the part whose PID matches, then saves the item at once.
     */
    private void _deleteICMPart(DKPid pid) throws Exception {

        // get ICM Parts
        DKDDO ddoObj = _ddo;
        short data_id = ddoObj.dataId("DKParts");
        DKParts parts = (DKParts)ddoObj.getData(data_id);

        // find the correct part
        DKSequentialIterator iter = (DKSequentialIterator)parts.createIterator();
        DKLobICM part = null;

        while (iter.more()) {

            part = (DKLobICM)iter.next();
            DKPid thispid = part.getPidObject();
            if (thispid.equals(pid)) { // This is the correct part
                // Removed through the iterator so the loop stops on the correct element.
                parts.removeElementAt(iter);
                break;
            }
        }

        ddoObj.update();
    }

    private void retrieveObject(int retrieveOptions) throws DKException, Exception{

        final String methodName = "retrieveObject";
        // Without a DDO there is nothing to fetch, so this returns quietly.
        if ( _ddo == null  )
            return;
        try {
            ((DKDatastoreICM)_ddo.getDatastore()).retrieveObject(_ddo, retrieveOptions);
        }
        catch(DKDataObjectNotFound e) {
            // Item not found using the PID, retry with a query on the item id
            if ( _itemState == ITEM_STATE_NEED_RETRIEVE ) {
                // When the PID lookup fails for an item still waiting for its first fetch, the
                // item is searched for by item id instead; otherwise the exception is thrown on.
                DKPidICM dkPidIcm = (DKPidICM)_ddo.getPidObject();
                Logger.logDebug(this, methodName, loggingContext, "Item could not be retrieved using PID \"" + dkPidIcm.getIdString() + "\"");
                {
                    // Latest-version lookups add the 0x100 bit to the options.
                    if ( _getLatestVersion ) {
                        retrieveOptions |= 0x100;
                    } else if ((retrieveOptions | 0x100) == 256) {
                        _getLatestVersion = true;
                    }
                    // At most one result is asked for, and the same retrieve options are passed so
                    // the found DDO carries the same data.
                    DKNVPair[] dkNVPairs = new DKNVPair[] {
                        new DKNVPair("MAX_RESULTS", String.valueOf(1)),
                        new DKNVPair("RETRIEVE_OPTION", retrieveOptions),
                        new DKNVPair("End", null) } ;
                    String itemId = dkPidIcm.getItemId();
                    // Query the item using the item id
                    String queryString;
                    // A latest-version search matches the item id alone; otherwise the version
                    // must match too, so item id X at version 2 searches for ITEMID "X" and
                    // VERSIONID 2.
                    if ( _getLatestVersion ) {
                        queryString = "/* [@ITEMID=\"" + itemId + "\"]";
                    } else {
                        queryString = "/* [(@ITEMID=\"" + itemId + "\") and (@VERSIONID = " + dkPidIcm.getVersionNumber() + ")]";
                    }
                    Logger.logDebug(this, methodName, loggingContext, "Searching for the item using \"" + queryString + "\"");
                    DKResults results = (DKResults)((DKDatastoreICM)_ddo.getDatastore()).evaluate(queryString, (short) 7, dkNVPairs);
                    // The first result replaces the DDO through setDDO, which resets the fetch
                    // flags and leaves the state for the caller to set.
                    if ( results.cardinality() > 0 ) {
                        dkIterator iter = results.createIterator();
                        if ( iter.more()) {
                            DKDDO ddo = (DKDDO)iter.next();
                            if ( ddo != null ) {
                                setDDO(ddo);
                                return;
                            }
                        }
                    }

                }
            }
            // Re-throws the exception if the item could not be found
            throw e;
        }
        catch(Exception e) {
            // Other exceptions go to the caller unchanged.
            throw e;
        }
    }

    /**
     * Any value, including null, counts as set until clearCompareValueSet is called.
     */
    public void setCompareValue( final Object pCompareValue ) {
        compareValue = pCompareValue;
        compareValueSet = true;
    }
    public Object getCompareValue() {
        return compareValue;
    }
    /**
     * Tells a stored null apart from no value.
     */
    public boolean isCompareValueSet() {
        return compareValueSet;
    }
    /**
     * Clears both the value and the flag.
     */
    public void clearCompareValueSet() {
        compareValue = null;
        compareValueSet = false;
    }
}
