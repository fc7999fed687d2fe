package com.ibm.ecm.actions.office;

import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.Document;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.office.CMOfficeOnlineUtil;
import com.ibm.ecm.util.office.LockManager;
import com.ibm.ecm.util.office.OfficeOnlineException;
import com.ibm.ecm.util.office.OfficeOnlineUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OfficeOnlineRefreshLock extends OfficeOnlineAction {
	
	private void CMSpecific(HttpServletRequest request, HttpServletResponse response, String methodName) throws Exception {
		CMConnection connection = getCMConnection(request, response, this.resources, this.fileId);
		
		String wopiLock = request.getHeader("X-WOPI-Lock"); 
		String currentLock = null;		
	
		DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection); 
				
		// get object id
		synchronized(ds) {
			DKDatastoreExtICM dsExt = (DKDatastoreExtICM)(Object)ds.getExtension("DATASTORE_EXTENSION"); 
			DKDDO ddo = (DKDDO)ds.createDDOFromPID(fileId.getDocumentId());
			DKRetrieveOptionsICM dkRetrieveOptions = CMOfficeOnlineUtil.createRetriveOptions(ds);
			ddo.retrieve(dkRetrieveOptions.dkNVPair());
			CMItem item = new CMItem(request, connection, ddo, null);
				
			// get lock id and time stamp attributes of ICMDraft object if it exists
			if (item.isAttr("clbICMDraft")) {
				
				// get data index of ICMDraft ddo 
				short dataidx = ddo.dataId("ATTR", "clbICMDraft"); 
				if (dataidx != 0) {	
					
					// if ICMDraft ddo is not null, file and lock id is not null, and 
					// lock has not timed out 
					DKDDO ddoRef = (DKDDO)ddo.getData(dataidx);
					if (ddoRef != null) {
						ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
						short dataId1 = ddoRef.dataId("clbLockId"); 
						currentLock = (String)ddoRef.getData(dataId1);
						short dataId2 = ddoRef.dataId("clbTimeStamp");
						java.sql.Timestamp timestamp = (java.sql.Timestamp)ddoRef.getData(dataId2);
						
						// Age of the stored lock in whole seconds. A timestamp saved 3,601 s ago
						// gives 3601, which is past the 60*60 = 3600 limit, so the lock counts as
						// expired. A null clbTimeStamp throws here and executeAction reports it as
						// 500.
						long timeDifference = ((new Date()).getTime() - timestamp.getTime())/1000L;
						
						// Any of these gives 409: no stored lock, a lock older than one hour, or a
						// stored lock that differs from the request's lock ignoring case. A
						// missing X-WOPI-Lock header never matches, so it always conflicts.
						if (currentLock == null || timeDifference > 60*60 || !currentLock.equalsIgnoreCase(wopiLock)) {

							Logger.logDebug(this, methodName, request, "File locked by someone else, file ID: " 
											  + fileId + ", current lock: " + currentLock);
							
							setLockHeader(response, currentLock);
							throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT, "Document is checked out by another user"); // 409
						
						}
						else {

							// refresh the lock
							String userName = ds.getUserName();
							String modifiedUser = item.getLastChangedUserid();
							
							// A matching lock is still refused when the item was last changed by
							// another user, unless co-authoring is enabled for the desktop.
							if (!userName.equals(modifiedUser) && !OfficeOnlineUtil.IsCoAuthoringEnabled(fileId.getDesktopId()))
							{
								response.setHeader("X-WOPI-LockFailureReason", "Document is checked out by another user");
								Logger.logDebug(this, methodName, request, "RefreshLock failed because the file locked by someone else, file ID: " 
						  				+ fileId + ", current lock: " + currentLock);
								
								setLockHeader(response, currentLock);
								throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT, "Document is checked out by another user"); // 409
							}
							else {						
								Object lockValue = wopiLock;
								Object timeStampValue = new java.sql.Timestamp((new Date()).getTime());
								short dataId4 = ddoRef.dataId("clbTimeStamp");
									
								// When the extension does not support checkIn, nothing is written,
								// yet the request still ends with 200.
								if (dsExt.isSupported("checkIn")) {		
									dsExt.checkOut(ddoRef);
								
									// update the items lock id and time stamp
									setDDOData(ddoRef, dataId1, lockValue);
									setDDOData(ddoRef, dataId4, timeStampValue);
								
									// save the items
									int updateOptions = 8192;
									ddoRef.update(updateOptions);
									// Re-read so ddoRef holds the values just stored.
									ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
								}
							}
						}
					}
					
					// otherwise, lock the document
					else {
						// No draft is linked to the item, so a new ICMDraft is created carrying
						// the request's lock and linked to the item.
						Logger.logDebug(this, methodName, request, "Document was not checked out, checking out.  File ID: " + fileId);
					    
					    // get acl code
						short propertyID = ddo.propertyId("SYSROOTATTRS.ACLCODE");
						String aclName = (String)ddo.getProperty(propertyID);						
					    
						// get the current item type keywords
						boolean createNewVersion = false;
						// createNewVersion starts false and only ALWAYS turns it on; NEVER and any
						// other setting leave it false.
						short itemVersionControlSetting = item.getVersionControl();
						
						// create a new version only if the item type always creates versions
						if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS) {
							createNewVersion = true;
						
						}
						else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER) {
							createNewVersion = false;
						
						}
						
						// create draft attribute object and retrieve attributes
						DKDDO draftDdo = (DKDDO)ds.createDDO("ICMDraft", 1);
						CMItem draftitem = new CMItem(request, connection, draftDdo, null);
						draftitem.getAttrNames();
						
						// set lock token attribute
						Object lockValue = wopiLock;
						short dataId1 = draftDdo.dataId("clbLockId");
						// The value is written when either it or the existing attribute is
						// non-null. A null lock therefore only overwrites an attribute that
						// already holds a value.
						if (lockValue != null || draftDdo.getData(dataId1) != null) {
							setDDOData(draftDdo, dataId1, lockValue);
						}
						
						// set application id attribute
						Object appValue = "OOS"; 
						short dataId2 = draftDdo.dataId("clbAppId");
						if (appValue != null || draftDdo.getData(dataId2) != null) {
							setDDOData(draftDdo, dataId2, appValue);
						}
						
						// set timestamp attribute
						Object timestampValue = new java.sql.Timestamp((new java.util.Date()).getTime());
						short dataId4 = draftDdo.dataId("clbTimeStamp");
						if (timestampValue != null || draftDdo.getData(dataId4) != null) {
							setDDOData(draftDdo, dataId4, timestampValue);
						}
						
						// set acl code if not null
						short dpropertyID = draftDdo.propertyId("SYSROOTATTRS.ACLCODE");
						if (aclName != null) {
							setDDOProperty(draftDdo, dpropertyID, aclName);
						}
						
						// add draft to the content manager
						ds.addObject(draftDdo, 0);
						DKPidICM draftPid = (DKPidICM)draftDdo.getPidObject();
						draftPid.pidString();
						draftDdo.retrieve(dkRetrieveOptions.dkNVPair());
						
						// set check out status of the ddo
						Object draftValue = (Object)draftDdo;
						if (dsExt.isSupported("checkIn")) {		
							// The item is checked out before its draft attribute is set and
							// updated.
							dsExt.checkOut(ddo);
							
							// update checked out attribute
							setDDOData(ddo, dataidx, draftValue);
							
							// set update options to update object root attributes
							int updateOptions = 8192;
							
							// if needed setup update control to create the new version
							if (createNewVersion) {
								DKLobICM resItem = null;
								resItem = (DKLobICM)(Object)ddo;
								// Marking content as changed, together with option 2 below, makes
								// the update produce a new version.
								resItem.retrieve(512);
								resItem.setContentChanged(true);
								
								// add the options to cause the version property to change
								updateOptions |= 2;
							}
							
							// update the object
							ddo.update(updateOptions);
							ddo.retrieve(dkRetrieveOptions.dkNVPair());
						}
					}
				}
			}
		}
	}
	
	private void P8Specific(HttpServletRequest request, HttpServletResponse response, String methodName) throws Exception {
	
		P8Connection connection = getP8Connection(request, response, this.resources, this.fileId);
		
		// get the document to be checked out
		Document document = P8Util.getDocumentByVersionSeries(request, connection, fileId.getDocumentId());
		
		// return the current version number in a X-WOPI-ItemVersion http header
		setVersionNumberHeader(response, document, 0L);
		
		//Get lock information for document
		String wopiLock = request.getHeader("X-WOPI-Lock");
		String currentLock = LockManager.getLockId(fileId.toString(), document);
		
		//If there is a lock
		if (currentLock != null && currentLock.equalsIgnoreCase(wopiLock)) {
			//Check out document if it is not already checked out
			Document reservation = (Document)document.get_Reservation();
			if (reservation == null) {
				Logger.logDebug(this, methodName, request, "Document was not checked out, checking out.  File ID: " + fileId);
				OfficeOnlineUtil.checkoutDocument(request, fileId.getRepositoryId(), document, fileId.getDesktopId());
			}
			else {
				
				// check if the current user has already checked out the document
				String checkedOutByUser = reservation.get_Creator();
				P8Connection p8Connection = (P8Connection)P8Util.getConnection(request, fileId.getRepositoryId());
				String currentUser = p8Connection.getUserId();
				// A reservation held by another user is accepted only when it is COLLABORATIVE and
				// co-authoring is enabled.
				if (!checkedOutByUser.equals(currentUser)) {
					ReservationType resType = reservation.get_ReservationType();
					
					if (resType != ReservationType.COLLABORATIVE || !OfficeOnlineUtil.IsCoAuthoringEnabled(fileId.getDesktopId()))
					{
						response.setHeader("X-WOPI-LockFailureReason", "Document is checked out by another user");
						Logger.logDebug(this, methodName, request, "RefreshLock failed because the file locked by someone else, file ID: " 
						  					+ fileId + ", current lock: " + currentLock);
						
						setLockHeader(response, currentLock);
						throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT, "Document is checked out by another user"); // 409
					}
				}
			}
			
			// Stores currentLock, not wopiLock. The two are equal only when case is ignored.
			LockManager.addLock(document, fileId.toString(), currentLock);
		}
		else {
			// we failed to get the lock, another user must have beat us to it
			Logger.logDebug(this, methodName, request, "File locked by someone else, file ID: " + fileId + ", current lock: " + currentLock);
			setLockHeader(response, currentLock);
			throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT, "Document is checked out by another user"); // 409
		}
	}
	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		final String methodName = "executeAction";

		try {
			Logger.logEntry(this, methodName, request);
			// The comparison is case-sensitive: only exactly "p8" takes the P8 path, and every
			// other type goes to CM.
			if (fileId.getRepositoryType().compareTo("p8") == 0) {
				P8Specific(request, response, methodName);
			}
			else {
				CMSpecific(request, response, methodName);
			}
			
			// 200 is set only when neither path threw.
			response.setStatus(HttpServletResponse.SC_OK);			// 200
	
			Logger.logExit(this, methodName, request);
	
		}
		catch (OfficeOnlineException ooex) {
			response.setStatus(ooex.getStatusCode());
			// A 409 gets no failure reason here and is not logged as an error. The conflict
			// branches set their own X-WOPI-LockFailureReason where one is wanted.
			if(ooex.getStatusCode() != HttpServletResponse.SC_CONFLICT) {  // do not add response header if file is already locked - 409
				response.setHeader("X-WOPI-LockFailureReason", ooex.getLocalizedMessage());
				Logger.logError(this, "executeAction", request, ooex);
			}
			
		}
		catch (Exception ex) {
			// Any other failure becomes 500, with its message in X-WOPI-ServerError.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);	// 500
			response.setHeader("X-WOPI-ServerError", ex.getLocalizedMessage());
			Logger.logError(this, "executeAction", request, ex);
		}
	}
}
