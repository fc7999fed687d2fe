/*
 * Answers the WOPI Unlock request. executeAction reads X-WOPI-Lock and hands it to P8Specific or
 * CMSpecific by the file's repository type; both use the inherited fileId and resources fields.
 * When the stored lock differs, each path puts the current lock into the response and throws an
 * OfficeOnlineException with 409. executeAction turns that exception into its status code and any
 * other exception into 500, so 200 is set only when the whole path returned.
 */
package com.ibm.ecm.actions.office;

import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.Document;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.office.CMOfficeOnlineUtil;
import com.ibm.ecm.util.office.LockManager;
import com.ibm.ecm.util.office.OfficeOnlineException;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the WOPI Unlock request. The lock in X-WOPI-Lock must be the document's current lock. A
 * P8 document's reservation is then checked in, so the content Office Online saved becomes a new
 * version, and the lock is removed. A CM document keeps its draft, which is checked in separately,
 * and only the draft's lock id is cleared.
 */
public class OfficeOnlineUnlock extends OfficeOnlineAction {

	/**
	 * The lock lives on the draft item that the document's clbICMDraft attribute points to. If the
	 * document has no such attribute, or its data index is 0, there is no draft, so currentLock
	 * stays null and the request ends in 409.
	 */
	private void CMSpecific(HttpServletRequest request, HttpServletResponse response, String methodName, String wopiLock)
			throws Exception {
		CMConnection connection = getCMConnection(request, response, resources, fileId);
		DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection);

		// Retrieve, compare and update all run while holding the datastore object, so threads
		// using the same datastore cannot interleave between the lock check and the clearing.
		synchronized (ds) {
			DKDatastoreExtICM dsExt = (DKDatastoreExtICM) (Object) ds.getExtension("DATASTORE_EXTENSION");
			DKDDO ddo = (DKDDO) ds.createDDOFromPID(fileId.getDocumentId());
			DKRetrieveOptionsICM dkRetrieveOptions = CMOfficeOnlineUtil.createRetriveOptions(ds);
			ddo.retrieve(dkRetrieveOptions.dkNVPair());
			CMItem item = new CMItem(request, connection, ddo, null);

			DKDDO ddoRef = null;
			if (item.isAttr("clbICMDraft")) {
				short dataidx = ddo.dataId("ATTR", "clbICMDraft");
				if (dataidx != 0)
					ddoRef = (DKDDO) ddo.getData(dataidx);
			}
			String currentLock = null;
			short lockIdIdx = 0;
			if (ddoRef != null) {
				ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
				lockIdIdx = ddoRef.dataId("clbLockId");
				currentLock = (String) ddoRef.getData(lockIdIdx);
			}
			// The match ignores case, so a stored lock abc accepts the header ABC. A request
			// without X-WOPI-Lock never matches and also gets 409.
			if (currentLock == null || !currentLock.equalsIgnoreCase(wopiLock)) {
				Logger.logDebug(this, methodName, request, "Unlock failed, file ID: " + fileId + ", current lock: " + currentLock);
				setLockHeader(response, currentLock);
				throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT, "Document is not locked or is locked by another user");
			}

			// The lock id is cleared only where the extension reports checkIn support; otherwise
			// the draft keeps its lock id and the request still ends with 200.
			if (dsExt.isSupported("checkIn")) {
				dsExt.checkOut(ddoRef);
				setDDOData(ddoRef, lockIdIdx, null);
				ddoRef.update(8192);
				ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
			}
		}
	}

	private void P8Specific(HttpServletRequest request, HttpServletResponse response, String methodName, String wopiLock)
			throws Exception {
		P8Connection connection = getP8Connection(request, response, resources, fileId);
		Document document = P8Util.getDocumentByVersionSeries(request, connection, fileId.getDocumentId());
		// The version number is set before the lock check, so a 409 reply carries it too.
		setVersionNumberHeader(response, document, 0L);

		String currentLock = LockManager.getLockId(fileId.toString(), document);
		if (currentLock == null || !currentLock.equalsIgnoreCase(wopiLock)) {
			Logger.logDebug(this, methodName, request, "Unlock failed, file ID: " + fileId + ", current lock: " + currentLock);
			setLockHeader(response, currentLock);
			throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT, "Document is not locked or is locked by another user");
		}

		Document reservation = (Document) document.get_Reservation();
		// Without a reservation there is nothing to check in, and only the lock is removed.
		if (reservation != null) {
			// An in-process current version gets a minor check-in, any other a major one, as in
			// PutFile.
			Document currentVersion = (Document) document.get_CurrentVersion();
			// For example, a current version with status IN_PROCESS gives MINOR_VERSION, while a
			// released or absent current version gives MAJOR_VERSION.
			CheckinType checkinType = (currentVersion != null && currentVersion.get_VersionStatus() == VersionStatus.IN_PROCESS)
					? CheckinType.MINOR_VERSION : CheckinType.MAJOR_VERSION;
			reservation.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, checkinType);
			reservation.save(RefreshMode.REFRESH);
			setVersionNumberHeader(response, reservation, 0L);
		}
		// The lock is removed only after the check-in has been saved; if checkin or save throws,
		// the lock stays and executeAction answers 500.
		LockManager.removeLock(fileId.toString());
	}

	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final String methodName = "executeAction";
		try {
			Logger.logEntry(this, methodName, request);
			String wopiLock = request.getHeader("X-WOPI-Lock");
			// Only the exact lowercase type p8 takes the P8 path; any other type goes to the CM
			// path.
			if (fileId.getRepositoryType().compareTo("p8") == 0) {
				P8Specific(request, response, methodName, wopiLock);
			} else {
				CMSpecific(request, response, methodName, wopiLock);
			}
			response.setStatus(HttpServletResponse.SC_OK);
			Logger.logExit(this, methodName, request);
		} catch (OfficeOnlineException ooex) {
			response.setStatus(ooex.getStatusCode());
			// a 409 answers with the current lock only
			if (ooex.getStatusCode() != HttpServletResponse.SC_CONFLICT) {
				response.setHeader("X-WOPI-LockFailureReason", ooex.getLocalizedMessage());
				Logger.logError(this, methodName, request, ooex);
			}
		} catch (Exception ex) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("X-WOPI-ServerError", ex.getLocalizedMessage());
			Logger.logError(this, methodName, request, ex);
		}
	}
}
