/*
 * Static helpers for working with a content repository datastore. They open a connection, falling
 * back to an LTPA token when the user and password attempt throws, and they close it. They delete
 * an ACL, every item of a type, or a whole folder tree, and build retrieve options that load a
 * folder's children or parents. They also check for entities and teamspace folders, and print type
 * definitions or folder contents. Most helpers take the connected DKDatastoreICM that connect
 * returns, and no other state is shared, so disconnect should come last because it destroys that
 * object.
 */
package com.ibm.ecm.icntasks.cm;

import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKAuthenticationData;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkAccessControlList;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastore;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings( { "rawtypes", "unchecked" } )
public class CMTaskUtils
{
	// Object type name that isTeamspaceFolder compares a folder item's type against.
	public static final String TEAMSPACE_CLASS = "ICMTeamspace";

	// Connects with user name and password first; if that throws for any reason, the same
	// datastore object is reused for a credential connect with ltpaToken. Only a failure of that
	// second attempt reaches the caller. The returned datastore is connected and should later be
	// passed to disconnect.
	public static DKDatastoreICM connect(String database, String userName, String password, String connectionOptions, String ltpaToken) throws DKException, Exception
	{		
		TaskLogger.fine("CMUtils", "connect", "Connecting to datastore (Database '" + database + "', UserName '" + userName + "')...");
		
		DKDatastoreICM dsICM = new DKDatastoreICM();		
		try 
		{
			dsICM.connect(database, userName, password, connectionOptions);
		}
		catch(Exception ex)
		{
			// Any exception type from the first attempt leads here, and that exception is neither
			// logged nor rethrown.
			TaskLogger.fine("CMUtils", "connect", "Connect with LTPA token");
			
			DKAuthenticationData credential = new DKAuthenticationData();
			credential.setCredential(ltpaToken);
			dsICM.connectWithCredential(database, credential, connectionOptions);
		}
		
		TaskLogger.fine("CMUtils", "connect", "Connected to datastore (Database '" + dsICM.datastoreName() + "', UserName '" + dsICM.userName() + "').");
		
		return dsICM;
	}
	
	
	// Looks up the ACL by name and deletes it when found. Any exception from lookup or deletion is
	// caught and logged at info level, so this method returns normally in every case despite its
	// throws clause.
	public static void deleteACL(DKDatastoreICM dsICM, String aclName) throws Exception
	{
		try
		{
			TaskLogger.info("CMTaskUtils", "deleteACL", "try to delete the acl: " + aclName);
			
			DKAuthorizationMgmtICM authorMgmt = new DKAuthorizationMgmtICM(dsICM);
			
			dkAccessControlList dkACL = authorMgmt.retrieveAccessControlList(aclName);
						
			if(dkACL != null)
			{
				authorMgmt.del(dkACL);
			}
			else
			{
				TaskLogger.info("CMTaskUtils", "deleteACL", "ACL was not found");
			}
		}
		catch(Exception e)
		{
			TaskLogger.info("CMTaskUtils", "deleteACL", "was not able to delete the acl: " + aclName);
		}
	}
	
	// Returns without deleting anything when the type is not defined. Otherwise it queries "/"
	// plus the type name (for type Invoice the query is "/Invoice") and deletes each returned item
	// one at a time. The first failing delete propagates and ends the loop, so the final count is
	// printed only when every delete succeeded.
	public static void deleteAllItems(DKDatastoreICM dsICM, String itemTypeName) throws DKException, Exception
	{
		System.out.println("Deleting All Items of Type '" + itemTypeName + "'...");
		
		if(!doesEntityExist(dsICM, itemTypeName)) return;
		
		int count = 0;
		
		String queryString = "/" + itemTypeName;
		
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
	    // The retrieve options travel as a name-value pair, followed by a closing "End" pair.
	    DKNVPair[] parms = new DKNVPair[2];
	    parms[0] = new DKNVPair("RETRIEVE_OPTION", dkRetrieveOptions);
	    parms[1] = new DKNVPair("End", null);
	    
	    DKResults results = (DKResults) dsICM.evaluate(queryString, (short) 7, parms);		
		if(results != null)
		{
			dkIterator iter = results.createIterator();
			while(iter.more())
			{				
				DKDDO item = (DKDDO) iter.next();				
				// Null entries in the results are skipped and are not counted.
				if(item != null)
				{
					item.del();
					++count;					
				}
			}
		}
		
		System.out.println("Deleted All '" + count + "' Items of Type '" + itemTypeName + "'.");
	}
	
	// Deletes a folder and everything filed under it, depth first. Children carrying a DKFolder
	// data item are recursed into, other children are deleted directly, and the folder itself is
	// deleted last. A document whose delete throws is logged and its PID string is appended to
	// docs, so docs must be a mutable list shared across the whole recursion. A failed folder
	// delete is only logged.
	public static void deleteTree(DKDatastoreICM dsICM, DKDDO folder, List<String> docs) throws DKException, Exception
	{
		// Loads the folder with its outbound folder links; getChildren throws when the DDO carries
		// no DKFolder data item.
		dsICM.retrieveObject(folder, getBasePlusChildrenRetrieveOptions(dsICM).dkNVPair());
		
		dkCollection children = getChildren(dsICM, folder, getBasePlusChildrenRetrieveOptions(dsICM));	
		
		for (dkIterator it = children.createIterator(); it.more();)
		{
			DKDDO child = (DKDDO) it.next();
			short id = child.dataId("ATTR", "DKFolder");
			// A non-zero data id means the child is itself a folder, and zero means a document.
			if(id != 0)
			{			
				deleteTree(dsICM, child, docs);
			}
			else
			{
				try
				{
					child.del();
				}
				catch(Exception ex)
				{
					TaskLogger.severe("CMTaskUtils", "deleteTree", "Exception deleting items:", ex);
					
					// Recording the PID string lets the caller report which documents were left
					// behind.
					docs.add(child.getPidObject().getIdString());	
				}
			}
		}
		
		try
		{
			// Runs only after every child has been handled; a failure here is logged but is not
			// added to docs.
			folder.del();
		}
		catch(Exception ex)
		{
			TaskLogger.severe("CMTaskUtils", "deleteTree", "Exception deleting items:", ex);
		}
	}
	
	// After this call the datastore object has been destroyed and must not be used again.
	public static void disconnect(dkDatastore datastore)
	{
		TaskLogger.fine("CMUtils", "disconnect", "Disconnecting from datastore & destroying reference...");
		
		// destroy() runs even if disconnect() throws. Either failure is rethrown unchecked.
		try
		{
			try
			{
				datastore.disconnect();
			}
			finally
			{
				datastore.destroy();
			}
		}
		catch(Exception e)
		{
			TaskLogger.severe("CMUtils", "disconnect", "unknown", e);
			throw new RuntimeException(e);
		}
		
		TaskLogger.fine("CMUtils", "disconnect", "Disconnected from datastore & destroying reference.");
	}
	
	// Returns whether the datastore defines an entity with this name, such as the item type
	// deleteAllItems checks. A null lookup result means false, while lookup exceptions propagate.
	public static boolean doesEntityExist(DKDatastoreICM dsICM, String entityName) throws Exception
	{
		DKDatastoreDefICM dsDefICM = new DKDatastoreDefICM(dsICM);
		dkEntityDef entityTypeDef = dsDefICM.retrieveEntity(entityName);
		if(entityTypeDef == null) return false;
		
		return true;
	}
	
	// Re-retrieves the DDO with base attributes and the ACL name property, then reads
	// SYSROOTATTRS.ACLCODE as the ACL name. The passed DDO is changed in place: its properties are
	// refreshed and a version "0" PID keeps version "1" afterwards.
	public static String retrieveACLName(DKDDO teamspaceDDO, DKDatastoreICM dsICM) throws Exception{
		
		String methodName = "retrieveACLName";
		String aclName = null;
		// call retrieve options with the base property set
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);		
		

		// Version "0" means no explicit version: retrieve the latest instead
		DKPidICM pid = (DKPidICM)teamspaceDDO.getPidObject();
		if ( pid.getVersionNumber().equals("0")) 
		{
			pid.setVersionNumber("1");
			dkRetrieveOptions.functionVersionLatest(true);		
		} 
			
		teamspaceDDO.retrieve(dkRetrieveOptions.dkNVPair() );
		
		short propertyID = teamspaceDDO.propertyId("SYSROOTATTRS.ACLCODE");
		aclName = (String)teamspaceDDO.getProperty(propertyID);
		
		return aclName;
	}
	
	// Options for reading a folder's children: base attributes, the ACL name, and outbound links
	// filtered to DKFolder links. They also set behaviorIgnoreNoneFoundError, so a retrieve that
	// finds nothing is not treated as an error. deleteTree uses them both to load a folder and to
	// fill its children.
	public static DKRetrieveOptionsICM getBasePlusChildrenRetrieveOptions(DKDatastoreICM dsICM) throws DKUsageError, Exception
	{
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.linksOutbound(true);
		dkRetrieveOptions.basePropertyAclName(true);		
		dkRetrieveOptions.linksTypeFilter("DKFolder");
		dkRetrieveOptions.behaviorIgnoreNoneFoundError(true);
							
		return dkRetrieveOptions;
	}
	
	// Counterpart of the children options for the other direction. It requests inbound DKFolder
	// links with their source folders, meaning the folders that contain the item, and unlike the
	// children options it does not request the ACL name.
	public static DKRetrieveOptionsICM getBasePlusParentRetrieveOptions(DKDatastoreICM dsICM) throws DKUsageError, Exception
	{
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.linksInbound(true);
		dkRetrieveOptions.linksInboundFolderSources(true);
		dkRetrieveOptions.linksTypeFilter("DKFolder");
		dkRetrieveOptions.behaviorIgnoreNoneFoundError(true);
		
		return dkRetrieveOptions;
	}
	
	// Throws unless the DDO already carries its DKFolder data item. Otherwise it fills that
	// DKFolder with the child items using the given options and returns it, so the returned
	// collection is the same object held inside the DDO.
	public static dkCollection getChildren(DKDatastoreICM dsICM, DKDDO folder, DKRetrieveOptionsICM retrieveOptions) throws Exception
	{
		short id = folder.dataId("ATTR", "DKFolder");
		if(id == 0) throw new Exception("No DKFolder Attribute Found!  DDO is either not a Folder or Folder Contents have not been explicitly retrieved.");
		
		DKFolder dkFolder = (DKFolder)folder.getData(id);			
		dsICM.retrieveObjects(dkFolder, retrieveOptions.dkNVPair());		
		return dkFolder;
	}	
	
	// Builds a DDO from the PID string and compares its object type with TEAMSPACE_CLASS. Any
	// failure is logged and rethrown unchecked, so callers get a RuntimeException rather than
	// false. Unlike the rest of the class this method is package-private.
	static boolean isTeamspaceFolder(DKDatastoreICM dsICM, String folderItemID)
	{
		try
		{
			DKDDO folderItem = (DKDDO)dsICM.createDDOFromPID(folderItemID);
			return folderItem.getObjectType().equals(TEAMSPACE_CLASS); 
		}
		catch (Exception e)
		{
			TaskLogger.severe("CMUtils", "isTeamspaceFolder", "Unknown error!", e);
			throw new RuntimeException(e);
		}
	}
		
	// Prints one type definition to standard output, then recurses into each sub-entity so nested
	// types follow their parent, each in its own block. Sub-entities therefore appear twice: by
	// name and description in the parent block, and in full from the recursion.
	public static void printComponentType(DKComponentTypeDefICM compTypeDef) throws DKException, Exception
	{		
		System.out.println("-------------------------------------------------");
		System.out.println("            Component Type Definition");
		System.out.println("-------------------------------------------------");
		System.out.println("               Name: " + compTypeDef.getName());		
		System.out.println("        Description: " + compTypeDef.getDescription());
		System.out.println("          Entity ID: " + compTypeDef.getIntId());				
		
		// Codes 0 to 3 map to the four labels below; any other value is printed as its raw number.
		switch(compTypeDef.getDeleteRule())
		{
			case 3: 
				System.out.println("        Delete Rule: No Action");
				break;
				
			case 0:
				System.out.println("        Delete Rule: Restrict (Default)");
				break;
				
			case 2:
				System.out.println("        Delete Rule: Set Null");
				break;
				
			case 1:
				System.out.println("        Delete Rule: Cascade");
				break;
				
			default:				
				System.out.println("        Delete Rule: Other (" + compTypeDef.getDeleteRule() + ")");
				break;				
		}
		
		System.out.println("       Sub-Entities:  -");
		DKSequentialCollection subCompTypes = (DKSequentialCollection)compTypeDef.listSubEntities();
		dkIterator iter = subCompTypes.createIterator();
		while (iter.more())
		{
			DKComponentTypeDefICM subCompType = (DKComponentTypeDefICM) iter.next();
			System.out.println("                     " + subCompType.getName() + ": " + subCompType.getDescription());
		}	
		
		System.out.println("         Attributes:  -");
		DKSequentialCollection attrColl = (DKSequentialCollection)compTypeDef.listAllAttributes();
		iter = attrColl.createIterator();
		while (iter.more())
		{
			DKAttrDefICM attr = (DKAttrDefICM) iter.next();
			System.out.println("                     " + attr.getName() + ": " + attr.getDescription());
		}
		
		// print reference attribute groups as well
		DKSequentialCollection attrGroups = (DKSequentialCollection) compTypeDef.listAttrGroups();
		iter = attrGroups.createIterator();
		while (iter.more())
		{
			DKAttrGroupDefICM attrGroup = (DKAttrGroupDefICM) iter.next();
			if (attrGroup.isReferenceAttributeGroup())
			{
				System.out.println("                     " + attrGroup.getName() + ": " + attrGroup.getDescription());
			}
		}
		
		System.out.println("---------------------------------------------------------\n");
		
		// recurse thru sub component types
		subCompTypes = (DKSequentialCollection)compTypeDef.listSubEntities();
		iter = subCompTypes.createIterator();
		while (iter.more())
		{
			DKComponentTypeDefICM subCompType = (DKComponentTypeDefICM) iter.next();
			printComponentType(subCompType);
		}	
	}
	
	public static void printComponentType(DKDatastoreICM dsICM, String compTypeName) throws DKException, Exception
	{
		DKDatastoreDefICM dsDefICM = new DKDatastoreDefICM(dsICM);
		// The looked-up entity is cast to a component type definition before it is printed.
		DKComponentTypeDefICM compType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(compTypeName);
		printComponentType(compType);
	}
	
	// Logs each item id and object type of a folder whose contents were already retrieved, for
	// example by getChildren, at fine level. It fetches nothing itself and throws if the DKFolder
	// data item is missing.
	public static void printFolderContents(DKDDO folder) throws Exception
	{
		String folderItemId = ((DKPidICM)folder.getPidObject()).getItemId();		
	
		short dataid = folder.dataId("ATTR", "DKFolder");
		if(dataid == 0) throw new Exception("No DKFolder Attribute Found!  DDO is either not a Folder or Folder Contents have not been explicitly retrieved.");
		
		DKFolder dkFolder = (DKFolder)folder.getData(dataid); 
		
		TaskLogger.fine("CMUtils", "printFolderContents", "Folder (" + folderItemId + ") Contents:");		
		dkIterator iter = dkFolder.createIterator();						
		while(iter.more())
		{			
			DKDDO ddo = (DKDDO)iter.next();
			TaskLogger.fine("CMUtils", "printFolderContents", "     Item Id:  " + ((DKPidICM)ddo.getPidObject()).getItemId() + " (" + ddo.getPidObject().getObjectType() + ")");           
		}
	}
	
	// Reads the document's share records and returns the "b" value stored under shareClientId, or
	// an empty string when that client has no record. The records object is dereferenced directly,
	// so CMUtil.getShareRecords must return a non-null object.
	public static String getShareFileId(String shareClientId, DKDDO ddo, DKDatastoreICM dsICM,
			HttpServletRequest request) {
		String boxFileId = "";
		JSONObject shareRecords = CMUtil.getShareRecords(ddo, dsICM, request);
		JSONObject shareObject = (JSONObject)shareRecords.get(shareClientId);
		if(shareObject != null)
			boxFileId = (String) shareObject.get("b");
		return boxFileId;
	}
	
	// Creates a DDO from the PID string and retrieves base attributes plus checked-out details.
	// Version "0" always switches to the latest version, with the PID version set to "1";
	// otherwise getLatest chooses between the latest version and the one named in the PID. On
	// failure it returns null if the DDO could not be created, or an unretrieved DDO if a later
	// step failed.
	public static DKDDO getDDO(String docId, DKDatastoreICM dataStore, HttpServletRequest request, boolean getLatest) {
    	String methodName = "getDDO";
    	DKDDO icmddo = null;
    	try {
    		icmddo = dataStore.createDDOFromPID(docId);
    		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dataStore);
    		dkRetrieveOptions.baseAttributes(true);
    		dkRetrieveOptions.basePropertyCheckedOutDetails(true);
    		DKPidICM pid = (DKPidICM) icmddo.getPidObject();
    		if (pid.getVersionNumber().equals("0")){
    			pid.setVersionNumber("1");
    			dkRetrieveOptions.functionVersionLatest(true);		
    		}
    		else if (getLatest){
    			dkRetrieveOptions.functionVersionLatest(true);	
    		}
    		icmddo.retrieve(dkRetrieveOptions.dkNVPair());
    	}
    	catch (Exception dke1 )
    	{
    		// All exceptions are handled here; no exception is thrown to the caller.
        	TaskLogger.severe("CMTaskUtils", "getDDO", "Exception: ", dke1);      	 	
    	}	     			
    	return icmddo;
    }
}
