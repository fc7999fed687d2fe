/*
 * Collects the CMItem hits of a content-server query into one ordered list and hands them back
 * whole, filtered by item type, or looked up by pid string. newResults clears and refills the
 * list, appendResults adds to it, and both hold the lock of the connection's datastore object
 * while they drain a result cursor, a DKResults collection or a List of DDOs or items. Every
 * non-null DDO is wrapped in a CMItem and marked retrieved or not. Items not yet retrieved share a
 * group Vector that is closed once a page's worth of hits has been added. sortOnNewest reorders
 * the list by last-changed time.
 */
package com.ibm.ecm.beans.cm;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkResultSetCursor;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

 /**
 * encapsulates the results returned from a server
 */
public class CMSearchResults implements Serializable {

    private static final long serialVersionUID = -4009598504794959468L;

    /**
     * Handed to every CMItem built from a DDO; stays null unless setWcDateFormats is called first.
     */
    private WCDateFormat wcDateFormats = null;

    /** the maximum number of hits allowed*/
    private int _pageSize = 50;

    /**
     * When null, getCurrentItemType falls back to the first entry of itemTypes.
     */
    private String currentItemType = null;

    private Vector itemTypes = null;

    //the result set is always a vector although it may represent other collections
    private int _curItemIdx = 0;
    /**
     * Every hit in the order it was added; grows in steps of 100. getPidString reads the entry at
     * _curItemIdx.
     */
    private Vector _hitList = new Vector(100, 100);
    /**
     * Gets every appended item alongside _hitList and is emptied by clearResults. Its initial
     * capacity comes from _pageSize when the object is built, so a later setPageSize does not
     * change it.
     */
    private transient Vector pageRes = new Vector(_pageSize, 100);

    /**
     * Number of items added since the last clearResults. It is compared to _pageSize by equality,
     * so only the step at which it reaches the page size closes a group.
     */
    private int cntInPage = 0;

    private CMConnection _connection;
    /**
     * Set to an empty string by newResults and passed to each CMItem built from a DDO.
     */
    private String _nameAttr = null;
    /**
     * Shared Vector of items not yet retrieved; each such item is given a reference to this same
     * Vector.
     */
    private Vector _itemGroup;
    /**
     * True by default; the four-argument newResults keeps it true.
     */
    private boolean MIMEtypesIncluded = true;

    /**
     * When true, getItems returns every hit and skips the item-type filter.
     */
    private boolean isWorkflowResults = false;
    
    /**
     * Used for logging and passed to each new CMItem.
     */
    private HttpServletRequest request;

    /**
     * constructor
     */
    public CMSearchResults(HttpServletRequest request, CMConnection connection) {
        _connection = connection;
        this.request = request;
    }

    public int getPageSize() {
        return _pageSize;
    }

    /**
     * Set the desired page size
     * @param	newSize
     *               new page size
     */
    public void setPageSize(int newSize) {
        _pageSize = newSize;
    }

    public CMConnection getConnection() {
        return _connection;
    }

    public int getCount() {
        return _hitList.size();
    }

    public void resetCurrentHitItem() {
        _curItemIdx = 0;
    }

    /**
     * Returns the pid of the item at the current index. When the index is past the end, for
     * example on an empty list, it throws a plain Exception with no message.
     */
    public String getPidString() throws Exception {
        String methodName = "getItems";
        Logger.logEntry(this, methodName, request);
    
        if (_curItemIdx >= _hitList.size()) {
            throw new Exception();
        }

        CMItem itemObj = (CMItem) _hitList.elementAt(_curItemIdx);
        DKDDO obj = itemObj.getDDO();
        String pidStr = obj.getPidObject().pidString();
        Logger.logExit(this, methodName, request);
        return pidStr;
    }
    
    public CMItem getItem(String pidString) {
        String methodName = "getItems";
        Logger.logEntry(this, methodName, request);
    
        // Linear scan that returns the first item whose pid string matches exactly; null when none
        // does.
        for (int i=0; i<_hitList.size(); i++) {
            CMItem itemObj = (CMItem) _hitList.elementAt(i);
            if(itemObj.getPidString().equals(pidString)) {
                return itemObj;
            }
        }
        
        Logger.logExit(this, methodName, request);
        return null;
    }
    
    /**
     * Get the items in the current result set filtered by item type.
     */
    public CMItem[] getItems() {
        String methodName = "getItems";
        Logger.logEntry(this, methodName, request);
    
        // An empty list returns a zero-length array at once.
        if (_hitList.size() == 0) {
            return new CMItem[0];
        }

        CMItem[] itemList = null;
        
        int cnt = _hitList.size();
        Logger.logDebug(this, methodName, request, "hitlist size = " + cnt);
        
        // With no current type (currentItemType and itemTypes both null), or for workflow results,
        // every hit is returned in order. Otherwise items are kept when their entity name matches
        // the current type ignoring case; for example, a current type "Claim" keeps an item whose
        // entity name is "CLAIM".
        if (getCurrentItemType() == null || isWorkflowResults) {
            itemList = new CMItem[cnt];
            
            for (int i = 0; i < cnt; i++) {
                itemList[i] = (CMItem) _hitList.elementAt(i);
            }
        } else {
            String entity = null;
            CMItem item = null;
            Vector items = new Vector();
            
            for (int i = 0; i < cnt; i++) {
                item = (CMItem)_hitList.elementAt(i);
                entity = item.getEntityName();
                
                if(entity.equalsIgnoreCase(getCurrentItemType())) {
                    items.add(item);
                }
            }
            
            // The array is sized to the match count, so a type with no matches gives a zero-length
            // array.
            itemList = new CMItem[items.size()];

            for (int counter = 0; counter < items.size(); counter++) {
                itemList[counter] = (CMItem) items.elementAt(counter);
            }
        }
        
        Logger.logExit(this, methodName, request);
        return itemList;
    }

    /**
     * Remove a given item from the search result
     */
    public synchronized void removeItem(int index) 
                                    throws ArrayIndexOutOfBoundsException {
        // A negative index or one at or past the size throws with the index. After a removal,
        // later items shift down by one.
        if (index >= _hitList.size() || index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        _hitList.removeElementAt(index);
    }

    /**
     * Set the search result set
     */
    public void newResults(	Object resultObj, 
                    		boolean mimeTypesIncluded, 
                    		boolean attrsRetrieved,
                    		boolean linksRetrieved,
                    		boolean _partsRetrieved) throws Exception {
        String methodName = "newResults";
        Logger.logEntry(this, methodName, request);
        
        // Clearing and appending run under one lock on the datastore, so other code that locks the
        // same object never sees the list half rebuilt. appendResults takes the same lock again,
        // which Java allows because monitors are reentrant.
        synchronized (_connection.getDatastore()) {
            clearResults();
            _nameAttr = "";

            appendResults(resultObj, attrsRetrieved, linksRetrieved, 
            			  _partsRetrieved);
        }
        // Updated only after clearing and appending return without throwing.
        MIMEtypesIncluded = mimeTypesIncluded;
        Logger.logExit(this, methodName, request);
    }

    public void newResults( Object resultObj, 
    						boolean attrsRetrieved,
    						boolean linksRetrieved,
    						boolean _partsRetrieved) throws Exception {
        String methodName = "newResults";
        Logger.logEntry(this, methodName, request);
        
        //this is the old calling convention
        newResults(	resultObj, 
        			true, 
                    attrsRetrieved,
                    linksRetrieved, 
                    _partsRetrieved);

        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Append the new resutls in the result set
     */	
    public void appendResults(	Object resultList, 
    			                boolean attrsRetrieved, 
     							boolean linksRetrieved,
     							boolean _partsRetrieved) throws Exception {
        String methodName = "appendResults";
        Logger.logEntry(this, methodName, request);
        
        synchronized (_connection.getDatastore()) {
            // A null result adds nothing; the return also releases the lock.
            if (resultList == null) {
                return;
            }

            if (resultList instanceof dkResultSetCursor) {
                Logger.logDebug(this, methodName, request, "Processing dkResultSetCursor");

                dkResultSetCursor pCur = (dkResultSetCursor) resultList;
                DKDDO ddo;
                if (pCur != null) {
                    try {
                        // Fetches until the cursor is invalid or at its end; null DDOs are
                        // skipped.
                        while (pCur.isValid() && !pCur.isEnd()) {
                            Logger.logDebug(this, methodName, request, "Invoking pCur.fetchNext()");
                            ddo = pCur.fetchNext();
                            if (ddo != null) {
                                _appendDDOToResults(ddo, attrsRetrieved,
                                        linksRetrieved, _partsRetrieved);
                            }
                        }
                    } catch (Exception ex) {
                        // A failure while fetching is logged and not rethrown, so hits added
                        // before it stay in the list.
                        try {
                            Logger.logDebug(this, methodName, request, "Invoking pCur.destroy()");
                            pCur.destroy();
                        } catch (Exception e) {
                            Logger.logError(this, methodName, request, e);
                        }
                        pCur = null;
                        Logger.logError(this, methodName, request, ex);
                    } finally {
                        /*
                         * destroy the cursor (actually the DKCollection it represents)
                         * else the connection is lost.
                         * This explicit destruction is typically needed only
                         * for a server access made via datastore
                         * the memory appears to be automatically recovered
                         * when all references to this collection are dropped
                         */
                        try {
                            Logger.logDebug(this, methodName, request, "Invoking pCur.destroy()");
                            // The cursor is closed and then destroyed; errors from either are only
                            // logged.
                            pCur.close();
                            pCur.destroy();
                        } catch (Exception ex) {
                            Logger.logError(this, methodName, request, ex);
                        }
                    }//try...catch...finally
                }
            }//if dkResultSetCursor
            else if (resultList instanceof DKResults) {
                Logger.logDebug(this, methodName, request, "Processing DKResults");

                try {
                    DKResults res = (DKResults)resultList;
                    DKDDO ddo;

                    // Walks the collection with its iterator and skips null entries. An exception
                    // is logged, and items appended before it are kept.
                    dkIterator iter = res.createIterator();
                    while (iter.more()) {
                        ddo = (DKDDO) iter.next();
                        if (ddo != null) {
                            _appendDDOToResults(ddo,
                            					attrsRetrieved, 
                            					linksRetrieved,
                                                _partsRetrieved);
                        }
                    }
                } catch (Exception ex) {
                    Logger.logError(this, methodName, request, ex);
                }
            }//if DKResults
            else if (resultList instanceof List) {
                Logger.logDebug(this, methodName, request, "Processing Vector of DDO's");

                try {
                    List res = (List)resultList;
                    Object findType;
                    int nItems = res.size();

                    // The element type is judged from the first element only. A list starting with
                    // a CMItem is appended as is, and one starting with a DKDDO is wrapped. A list
                    // starting with null or any other type adds nothing; for example, [null, ddo]
                    // appends nothing. A later element of another type fails its cast, and the
                    // exception is logged after the earlier items were added.
                    if (nItems > 0) {
                        findType = res.get(0);

                        if (findType instanceof CMItem) {
                            for (int i = 0; i < nItems;  i++) {
                                if (res.get(i) != null) {
                                    _appendItemToResults((CMItem)res.get(i));
                                }
                            }
                        } else if (findType instanceof DKDDO) {
                            for (int i = 0; i < nItems; i++) {
                                if (res.get(i) != null) {
                                    _appendDDOToResults((DKDDO)res.get(i),
                                    					 attrsRetrieved,
                                    					 linksRetrieved,
                                                         _partsRetrieved);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.logError(this, methodName, request, ex);
                }
            }//if Vector
            else {
                // Any other collection type is logged and ignored.
                Logger.logError(this, methodName, request, "Unsupported collection type!!!!");
            }
        }//synchronized
        Logger.logExit(this, methodName, request);
    }//appendResults

    private void _appendDDOToResults(	DKDDO ddo, 
    		                            boolean attrsRetrieved,
    					                boolean linksRetrieved, 
    		                            boolean _partsRetrieved) 
    				throws DKUsageError, Exception {
    	String methodName = "_appendDDOToResults";
    	Logger.logEntry(this, methodName, request);
    	
        CMItem item;

        if (ddo != null) {
            synchronized (_connection.getDatastore()) {
                Logger.logDebug(this, methodName, request, "Creating WCitem");
                Logger.logDebug(	this, methodName, request, 
                					"ddo: " + ddo 
                					+ " _connection.getDatastore(): " 
                					+ _connection.getDatastore() 
                					+ " _nameAttr: " + _nameAttr);
                
                item = new CMItem(	request,
                					_connection, 
                					ddo, 
                					_nameAttr,
                					attrsRetrieved, 
                					linksRetrieved,
	                                _partsRetrieved);
                                               
                // The same date-format object, possibly null, is shared by all items.
                item.setDateFormats(getWcDateFormats());
                
                // An item counts as retrieved only when its DDO holds data, data item 1 is set,
                // and that item's namespace is not "CHILD". A DDO whose first data item is in the
                // CHILD namespace is marked not retrieved.
                if (ddo.dataCount() > 0) {
                    if (ddo.isDataSet((short) 1) 
                    	&& !"CHILD".equals(ddo.getDataNameSpace((short) 1))) {
                        Logger.logDebug(this, methodName, request, "The item is already retrieved");
                        item.setRetrieved(true);
                    } else {
                        Logger.logDebug(this, methodName, request, "The item is not already retrieved");
                        item.setRetrieved(false);
                    }
                } else {
                    Logger.logDebug(	this, methodName, request, 
                    					"The item is not already retrieved.  ddo.dataCount() >! 0");
                    item.setRetrieved(false);
                }

                // Appended whether or not it is retrieved.
                _appendItemToResults(item);
            }
        }//if != null
        Logger.logExit(this, methodName, request);
    }// _appendDDOToResults

    private void _appendItemToResults(CMItem item) {
    	String methodName = "_appendItemToResults";
    	
        // A null item adds nothing and leaves the count unchanged, but the page check below still
        // runs.
        if (item != null) {
            Logger.logDebug(this, methodName, request, "add item: " + item.getPidString());
            _hitList.addElement(item);
            pageRes.addElement(item);

            if (!item.isRetrieved()) {
                Logger.logDebug(this, methodName, request, "The item is not retrieved");

                // The group Vector is created lazily when the first unretrieved item after a reset
                // or a closed group arrives.
                if (_itemGroup == null) {
                    _itemGroup = new Vector();
                }

                item.setItemGroup(_itemGroup);
                _itemGroup.addElement(item);
            }
            cntInPage++;
        }

        // Dropping the reference closes the group. Items already in it keep their reference, and
        // the next unretrieved item starts a new Vector. With the default size of 50, the first 50
        // unretrieved items share one group and the 51st starts another.
        if (cntInPage == _pageSize) {
            _itemGroup = null;
        }
    }
    
    /**
     * Resets the list, the page Vector, the group, the index and the counter. It leaves the item
     * types, the current type and the date formats as they are.
     */
    public synchronized void clearResults() {
        _hitList.removeAllElements();
        pageRes.removeAllElements();
        _itemGroup = null;

        _curItemIdx = cntInPage = 0;
    }
    
    public String getCurrentItemType() {
        // Falls back to the first configured item type; an empty itemTypes Vector makes get(0)
        // throw.
        if(currentItemType == null && getItemTypes() != null) {
            return (String)getItemTypes().get(0);
        } else {
            return currentItemType;
        }
    }
    
    public void setCurrentItemType(String currentItemType) {
        this.currentItemType = currentItemType;
    }

    public Vector getItemTypes() {
        return itemTypes;
    }
    
    public void setItemTypes(Vector itemTypes) {
        this.itemTypes = itemTypes;
    }
    
    public WCDateFormat getWcDateFormats() {
        return wcDateFormats;
    }
    
    public void setWcDateFormats(WCDateFormat wcDateFormats) {
        this.wcDateFormats = wcDateFormats;
    }
    
    public Vector get_itemGroup() {
        return _itemGroup;
    }
    
    public void set_itemGroup(Vector group) {
        _itemGroup = group;
    }
    
    public boolean areMIMETypesIncluded() {
        return MIMEtypesIncluded;
    }

    public void setIsWorkflowResults(boolean isWorkflowResults) {
        this.isWorkflowResults = isWorkflowResults;
    }
    
    /**
     * Orders hits newest first by last-changed timestamp. Arrays.sort on objects is stable, so
     * items with equal timestamps keep their relative order. The sorted array is copied into a
     * fresh Vector; pageRes and item groups are left unchanged.
     */
    public void sortOnNewest() {
        Object[] items = _hitList.toArray();
        
        Arrays.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                CMItem i1 = (CMItem)o1;
                CMItem i2 = (CMItem)o2;
                
                Timestamp t1 = i1.getLastChangedTimestamp();
                Timestamp t2 = i2.getLastChangedTimestamp();
                
                // A later t1 returns -1, which puts o1 ahead of o2.
                if (t1.after(t2)) {
                    return -1;
                }
                
                if(t1.before(t2)) {
                    return 1;
                }
                
                return 0;
            }
        });
        
        _hitList = new Vector();
        
        for(int i = 0; i < items.length; i++) {
            _hitList.add(items[i]);
        }
    }
}
