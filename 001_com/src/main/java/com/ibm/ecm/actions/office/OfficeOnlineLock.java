/*
 * Handles a WOPI lock request by recording the id from the X-WOPI-Lock header against a document
 * in one of two repository kinds. For a "p8" repository it checks the document out when it has no
 * reservation, refuses a reservation or stored lock it cannot share, then stores the lock through
 * LockManager. For any other repository it works on the datastore object under its monitor: it
 * either refreshes the lock id and timestamp on the draft item the document already points to, or
 * builds a new draft item holding the lock and links it to the document. Conflicts are raised as
 * OfficeOnlineException with status 409, which executeAction turns into the response status.
 */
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
import java.sql.Timestamp;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OfficeOnlineLock extends OfficeOnlineAction {

	private void CMSpecific(HttpServletRequest request,
			HttpServletResponse response, String methodName, String wopiLock)
			throws Exception {
		CMConnection connection = getCMConnection(request, response, resources,
				fileId);
		DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection);

		// Holding the datastore monitor makes the read, check and write of the draft lock one step
		// against other threads that synchronize on the same instance, as the put action in this
		// package does.
		synchronized (ds) {
			DKDatastoreExtICM dsExt = (DKDatastoreExtICM) ds
					.getExtension("DATASTORE_EXTENSION");

			DKDDO ddo = (DKDDO)ds.createDDOFromPID(fileId.getDocumentId());
			DKRetrieveOptionsICM dkRetrieveOptions = CMOfficeOnlineUtil.createRetriveOptions(ds);
			ddo.retrieve(dkRetrieveOptions.dkNVPair());

			CMItem item = new CMItem(request, connection, ddo, null);

			// If the item type has no clbICMDraft attribute, or its data index is 0, nothing is
			// written and the method returns normally, so executeAction still answers 200.
			if (item.isAttr("clbICMDraft")) {
				short dataidx = (short) ddo.dataId("ATTR", "clbICMDraft");
				if(dataidx!=0) {
					DKDDO ddoRef = (DKDDO) ddo.getData(dataidx);
					if(ddoRef!=null){
						ddoRef.retrieve(dkRetrieveOptions.dkNVPair());

						short lockIdIdx = (short) ddoRef.dataId("clbLockId");
						String currentLock = (String)ddoRef.getData(lockIdIdx);
						short timeStampIdx = (short) ddoRef.dataId("clbTimeStamp");
						Timestamp timestamp = (Timestamp)ddoRef.getData(timeStampIdx);

						// Lock age is in whole seconds. A draft stamped 3599 s ago still blocks,
						// but one stamped 3600 s ago does not. An existing draft whose lock has
						// expired or is null takes the new lock id and a new timestamp. A draft
						// with no timestamp is treated as holding a live lock.
						long timeDifference = timestamp == null ? 0 : (((new Date()).getTime() - timestamp.getTime()) / 1000);
						// A live lock blocks even when it equals the incoming id, and the current
						// holder's id is echoed in the lock header. For example, a lock stamped
						// 1200 s ago with any id gives 409.
						if (currentLock != null && timeDifference<3600){
							setLockHeader(response, currentLock);
							throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT,
									"Document is checked out by another user");
						}
						// The draft is checked out before its lock id and timestamp are
						// overwritten, and update then stores both changes together.
						dsExt.checkOut(ddoRef);
						setDDOData(ddoRef, lockIdIdx, wopiLock);
						setDDOData(ddoRef, timeStampIdx, new Timestamp((new Date()).getTime()));
						ddoRef.update(8192);
					} else {
						// With no draft yet, the document's ACL code is read so the new draft can
						// carry the same value.
						short aclCodeId = (short)ddo.propertyId("SYSROOTATTRS.ACLCODE");
						String aclName = (String)ddo.getProperty(aclCodeId);

						// Only the ALWAYS setting turns versioning on; NEVER and every other
						// setting leave it false.
						boolean createNewVersion = false;
						short itemVersionControlSetting = item.getVersionControl();

						if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS) {
							createNewVersion = true;
						} else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER) {
							createNewVersion = false;
						}
						DKDDO draftDdo = (DKDDO) ds.createDDO("ICMDraft", 1);

						CMItem draftitem = new CMItem(request, connection, draftDdo, null);
						draftitem.getAttrNames();

						Object lockIdValue = wopiLock;
						short draftLockIdIdx = (short) draftDdo.dataId("clbLockId");
						// The lock id is written when a value exists or the field already holds
						// one. A null header lock therefore clears a preset value rather than
						// leaving it in place.
						if (lockIdValue != null || draftDdo.getData(draftLockIdIdx)!=null) {
							setDDOData(draftDdo, draftLockIdIdx, lockIdValue);
						}

						Object appIdValue = "OOS";
						short draftAppIdIdx = (short) draftDdo.dataId("clbAppId");
						if (appIdValue != null || draftDdo.getData(draftAppIdIdx)!=null) {
							setDDOData(draftDdo, draftAppIdIdx, appIdValue);
						}

						Object timeStampValue = new Timestamp((new Date()).getTime());
						short draftTimeStampIdx = (short) draftDdo.dataId("clbTimeStamp");
						if (timeStampValue != null || draftDdo.getData(draftTimeStampIdx)!=null) {
							setDDOData(draftDdo, draftTimeStampIdx, timeStampValue);
						}

						short draftAclCodeId = (short)draftDdo.propertyId("SYSROOTATTRS.ACLCODE");
						if (aclName != null) {
							setDDOProperty(draftDdo, draftAclCodeId, aclName);
						}

						// The draft must be stored before it is linked, and it is then retrieved
						// again so the value set on the document reflects its stored state.
						ds.addObject(draftDdo, 0);
						DKPidICM draftPid = (DKPidICM) draftDdo.getPidObject();
						draftPid.pidString();
						draftDdo.retrieve(dkRetrieveOptions.dkNVPair());

						Object draftValue = draftDdo;
						// The document is checked out and its draft attribute set to the new draft
						// only when the extension reports checkIn support. Otherwise the draft is
						// stored but left unlinked.
						if (dsExt.isSupported("checkIn")) {
							dsExt.checkOut(ddo);
							setDDOData(ddo, dataidx, draftValue);

							int updateOptions = 8192;
							// For ALWAYS versioning the content is loaded and flagged as changed,
							// and bit 2 is added to the update options.
							if (createNewVersion) {
								DKLobICM resItem = null;
								resItem = (DKLobICM) (Object) ddo;
								resItem.retrieve(512);
								resItem.setContentChanged(true);
								updateOptions |= 2;
							}
							ddo.update(updateOptions);

							ddo.retrieve(dkRetrieveOptions.dkNVPair());
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the document by version series and sends a version header of 0. With no reservation it
	 * checks the document out; with a reservation it goes on only if the reservation is exclusive
	 * and owned by the current user or is collaborative, and the stored lock is absent or equal to
	 * the header. It then records the header lock, even when that lock is null.
	 */
	private void P8Specific(HttpServletRequest request,
			HttpServletResponse response, String methodName, String wopiLock)
			throws Exception {

		P8Connection connection = getP8Connection(request, response, resources,
				fileId);
		Document document = P8Util.getDocumentByVersionSeries(request,
				connection, fileId.getDocumentId());
		setVersionNumberHeader(response, document, 0L);

		Document reservation = (Document) document.get_Reservation();
		if (reservation == null) {
			OfficeOnlineUtil.checkoutDocument(request, fileId.getRepositoryId(),
					document, fileId.getDesktopId());
		} else {
			// get the lock
			String currentLock = LockManager.getLockId(fileId.toString(),
					document);
			Logger.logDebug(this, methodName, request,
					"document already checked out, document id "
							+ document.get_Id() + " current lock " + currentLock);

			ReservationType resType = reservation.get_ReservationType();
			String checkedOutByUser = reservation.get_Creator();
			P8Connection p8Connection = P8Util.getConnection(request,
					fileId.getRepositoryId());
			String currentUser = p8Connection.getUserId();
			// An exclusive reservation held by another user is refused whatever its lock, while a
			// collaborative one is open to any user.
			if ((resType == ReservationType.EXCLUSIVE && checkedOutByUser
					.equals(currentUser))
					|| resType == ReservationType.COLLABORATIVE) {
				// This comparison is case-sensitive, unlike the case-insensitive one in the put
				// action: "AbC" against "abc" gives 409 here.
				if (currentLock != null && !currentLock.equals(wopiLock)) {
					setLockHeader(response, currentLock);
					throw new OfficeOnlineException(
							HttpServletResponse.SC_CONFLICT,
							"Document is checked out by another user");
				}
			} else {
				setLockHeader(response, currentLock);
				throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT,
						"Document is checked out by another user");
			}
		}

		// keep the lock
		LockManager.addLock(document, fileId.toString(), wopiLock);
	}

	/**
	 * The repository type must equal "p8" exactly to take the P8 path; every other value goes to
	 * the CM path. A 409 sets neither the failure-reason header nor an error log. Other
	 * OfficeOnlineException codes add X-WOPI-LockFailureReason, and any other exception gives 500
	 * with X-WOPI-ServerError.
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		try {
			String methodName = "executeAction";
			Logger.logEntry(this, methodName, request);

			String wopiLock = request.getHeader("X-WOPI-Lock");

			if (fileId.getRepositoryType().compareTo("p8") == 0) {
				P8Specific(request, response, methodName, wopiLock);
			} else {
				CMSpecific(request, response, methodName, wopiLock);
			}

			response.setStatus(HttpServletResponse.SC_OK);
			Logger.logExit(this, methodName, request);
		} catch (OfficeOnlineException ooex) {
			response.setStatus(ooex.getStatusCode());

			if (ooex.getStatusCode() != HttpServletResponse.SC_CONFLICT) {
				response.setHeader("X-WOPI-LockFailureReason",
					ooex.getLocalizedMessage());
				Logger.logError(this, "executeAction", request, ooex);
			}
		} catch (Exception ex) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("X-WOPI-ServerError", ex.getLocalizedMessage());
			Logger.logError(this, "executeAction", request, ex);
		}
	}

}
