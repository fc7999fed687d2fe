/*
 * Answers the WOPI UnlockAndRelock request. executeAction reads X-WOPI-Lock and X-WOPI-OldLock and
 * hands both to P8Specific or CMSpecific by repository type. Each path compares the stored lock
 * with the old lock; on a mismatch it puts the current lock into the response and throws a 409
 * OfficeOnlineException, and otherwise it stores the new lock. executeAction maps that exception
 * to its status and any other exception to 500.
 */
package com.ibm.ecm.actions.office;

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
import java.sql.Timestamp;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the WOPI UnlockAndRelock request (a Lock request with X-WOPI-OldLock): when the
 * document's current lock is the old lock, it is replaced by the new lock in X-WOPI-Lock; the
 * checkout stays as it is.
 */
public class OfficeOnlineUnlockAndRelock extends OfficeOnlineAction {

	/**
	 * The CM lock sits on the draft item referenced by clbICMDraft; with no draft, currentLock is
	 * null and the request fails with 409.
	 */
	private void CMSpecific(HttpServletRequest request, HttpServletResponse response, String methodName, String wopiLock,
			String wopiOldLock) throws Exception {
		CMConnection connection = getCMConnection(request, response, resources, fileId);
		DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection);

		// Holding the datastore object keeps the compare and the write of the new lock together
		// among threads that use the same datastore.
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
			// Only the old lock is checked, and case is ignored; a request without X-WOPI-OldLock
			// never matches and gets 409. The new lock itself is not checked here.
			if (currentLock == null || !currentLock.equalsIgnoreCase(wopiOldLock)) {
				Logger.logDebug(this, methodName, request, "UnlockAndRelock failed, file ID: " + fileId + ", current lock: " + currentLock);
				setLockHeader(response, currentLock);
				throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT, "Document is locked by another user");
			}

			// The lock id and clbTimeStamp are written in one update, and only when checkIn is
			// supported; otherwise the old lock stays and 200 is still returned.
			if (dsExt.isSupported("checkIn")) {
				dsExt.checkOut(ddoRef);
				setDDOData(ddoRef, lockIdIdx, wopiLock);
				setDDOData(ddoRef, ddoRef.dataId("clbTimeStamp"), new Timestamp((new Date()).getTime()));
				ddoRef.update(8192);
				ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
			}
		}
	}

	private void P8Specific(HttpServletRequest request, HttpServletResponse response, String methodName, String wopiLock,
			String wopiOldLock) throws Exception {
		P8Connection connection = getP8Connection(request, response, resources, fileId);
		Document document = P8Util.getDocumentByVersionSeries(request, connection, fileId.getDocumentId());
		// The version number is set before the lock check, so a 409 reply also carries it.
		setVersionNumberHeader(response, document, 0L);

		String currentLock = LockManager.getLockId(fileId.toString(), document);
		if (currentLock == null || !currentLock.equalsIgnoreCase(wopiOldLock)) {
			Logger.logDebug(this, methodName, request, "UnlockAndRelock failed, file ID: " + fileId + ", current lock: " + currentLock);
			setLockHeader(response, currentLock);
			throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT, "Document is locked by another user");
		}
		// Only the lock is replaced; unlike Unlock, no reservation is checked in, so the checkout
		// continues under the new lock.
		LockManager.addLock(document, fileId.toString(), wopiLock);
	}

	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final String methodName = "executeAction";
		try {
			Logger.logEntry(this, methodName, request);
			String wopiLock = request.getHeader("X-WOPI-Lock");
			String wopiOldLock = request.getHeader("X-WOPI-OldLock");
			if (fileId.getRepositoryType().compareTo("p8") == 0) {
				P8Specific(request, response, methodName, wopiLock, wopiOldLock);
			} else {
				CMSpecific(request, response, methodName, wopiLock, wopiOldLock);
			}
			response.setStatus(HttpServletResponse.SC_OK);
			Logger.logExit(this, methodName, request);
		} catch (OfficeOnlineException ooex) {
			// A 409 is answered with only its status and the lock header set earlier. Other
			// OfficeOnlineException statuses also carry the message in X-WOPI-LockFailureReason
			// and are logged.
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
