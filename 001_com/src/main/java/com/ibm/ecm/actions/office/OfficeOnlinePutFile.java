/*
 * Writes the request body as the new content of a document the caller holds a lock on. On the "p8"
 * path the lock comes from LockManager. A document with no lock may only be written while its
 * content is empty; it is then checked out here and checked in after writing. Exclusive
 * reservations owned by other users are refused, and the content is set on the reservation and
 * saved. On the CM path, under the datastore monitor, the body is streamed into the draft item
 * referenced by clbICMDraft unless a live lock with another id holds it. Conflicts become 409
 * OfficeOnlineExceptions.
 */
package com.ibm.ecm.actions.office;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.office.CMOfficeOnlineUtil;
import com.ibm.ecm.util.office.LockManager;
import com.ibm.ecm.util.office.OfficeOnlineException;
import com.ibm.ecm.util.office.OfficeOnlineUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OfficeOnlinePutFile extends OfficeOnlineAction {

	private void CMSpecific(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CMConnection connection = getCMConnection(request, response, resources,
				fileId);
		DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection);

		synchronized (ds) {
			DKDatastoreExtICM dsExt = (DKDatastoreExtICM) ds
					.getExtension("DATASTORE_EXTENSION");

			DKDDO ddo = (DKDDO)ds.createDDOFromPID(fileId.getDocumentId());
			DKRetrieveOptionsICM dkRetrieveOptions = CMOfficeOnlineUtil.createRetriveOptions(ds);
			ddo.retrieve(dkRetrieveOptions.dkNVPair());
			CMItem item = new CMItem(request, connection, ddo,
					null);

			if (item.isAttr("clbICMDraft")) {
				short dataidx = (short) ddo.dataId(
						"ATTR", "clbICMDraft");
				if (dataidx != 0) {
					DKDDO ddoRef = (DKDDO) ddo.getData(dataidx);
					if (ddoRef != null) {
						ddoRef.retrieve(dkRetrieveOptions.dkNVPair());

						String wopiLock = request.getHeader("X-WOPI-Lock");
						short lockIdIdx = (short) ddoRef.dataId("clbLockId");
						String currentLock = (String) ddoRef.getData(lockIdIdx);
						short timeStampIdx = (short) ddoRef.dataId("clbTimeStamp");
						Timestamp timestamp = (Timestamp) ddoRef.getData(timeStampIdx);
						// An expired lock lets any caller write. A stored lock with no timestamp
						// stays active. For example, a lock with another id stamped 3700 s ago
						// allows the write, while one stamped 100 s ago gives 409.
						boolean lockActive = currentLock != null
								&& (timestamp == null
										|| (((new Date()).getTime() - timestamp.getTime()) / 1000) < 3600);
						// equalsIgnoreCase(null) is false, so a request without a lock header
						// conflicts with any live lock.
						if (lockActive && !currentLock.equalsIgnoreCase(wopiLock)) {
							setLockHeader(response, currentLock);
							throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT,
									"Document is not checked out or is checked out by another user");
						}

						ds.checkOut(ddoRef);

						InputStream inputStream = request.getInputStream();

						// getContentLength returns -1 when the length is unknown, and that value
						// is passed on unchanged as LENGTH.
						long contentLen = request.getContentLength();

						DKLobICM lobDdo = (DKLobICM) (Object) ddoRef;
						if (lobDdo != null) {
							DKNVPair[] nvPairs = new DKNVPair[2];
							nvPairs[0] = new DKNVPair("STREAM", inputStream);
							nvPairs[1] = new DKNVPair("LENGTH", new Long(
									contentLen));
							lobDdo.setUpdateLocation(nvPairs);

							// The draft takes its MIME type and original file name from the
							// document's base content part.
							CMObject part = item.getContent(item
									.getBaseContentPartNumber());

							String fileName = part.getOriginalFileName();
							String mimeType = part.getMimeType();

							lobDdo.setMimeType(mimeType);
							lobDdo.setOrgFileName(fileName);
						}

						// After the update the draft is retrieved again, and the return skips the
						// trailing conflict.
						ddoRef.update(8192);
						ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
						return;
					}
				}
			}
			// Reached when the item type has no draft attribute, its index is 0 or no draft is
			// linked. An empty lock header is sent.
			setLockHeader(response, null);
			throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT,
					"Document is not checked out or is checked out by another user");
		}
	}

	private void P8Specific(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		P8Connection connection = getP8Connection(request, response, resources,
				fileId);
		Document document = P8Util.getDocumentByVersionSeries(request,
				connection, fileId.getDocumentId());
		setVersionNumberHeader(response, document, 0L);
		String wopiLock = request.getHeader("X-WOPI-Lock");

		// get the lock
		String currentLock = LockManager.getLockId(fileId.toString(),
				document);

		// if there is no lock, only an empty document may be written:
		// it is checked out here and checked in after the content is set
		boolean checkin = false;
		// Without a lock, a content size of 0 leads to a checkout and a later check-in. Any larger
		// size gives 409 with a null lock header.
		if (currentLock == null) {
			// check to see the content size
			PluginDocumentContent documentContent = P8ContentUtil
					.retrieveContent(connection, document, 0);
			if (documentContent.getContentSize().longValue() == 0L) {
				// empty document -- check out
				OfficeOnlineUtil.checkoutDocument(request,
						fileId.getRepositoryId(), document, fileId
								.getDesktopId());
				checkin = true;
			} else {
				setLockHeader(response, currentLock);
				throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT,
						"Document is not checked out or is checked out by another user");
			}
		}

		// lock mismatch -- return conflict
		if (currentLock != null && !currentLock.equalsIgnoreCase(wopiLock)) {
			setLockHeader(response, currentLock);
			throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT,
					"Document is not checked out or is checked out by another user");
		}

		// now do the put operation
		Document reservation = (Document) document.get_Reservation();
		// The version header sent is the reservation's last-modified time in milliseconds.
		setVersionNumberHeader(response, reservation, reservation
				.get_DateLastModified().getTime());

		// Only exclusive reservations are tied to their creator; a collaborative reservation
		// accepts writes from any user.
		if (reservation.get_ReservationType() == ReservationType.EXCLUSIVE) {
			String checkedOutByUser = reservation.get_Creator();
			P8Connection p8Connection = P8Util.getConnection(request,
					fileId.getRepositoryId());
			if (!checkedOutByUser.equals(p8Connection.getUserId())) {
				setLockHeader(response, currentLock);
				throw new OfficeOnlineException(HttpServletResponse.SC_CONFLICT,
						"Document is checked out by another user");
			}
		}

		PluginDocumentContent documentContent = P8ContentUtil.retrieveContent(
				connection, document, 0);

		ContentTransfer ct = Factory.ContentTransfer.createInstance();
		// The body stream is captured as the single content element, with the file name of the
		// existing content and the document's MIME type.
		ct.setCaptureSource(request.getInputStream());
		ct.set_RetrievalName(documentContent.getFileName());
		ct.set_ContentType(document.get_MimeType());
		ContentElementList cel = Factory.ContentElement.createList();
		cel.add(ct);
		reservation.set_ContentElements(cel);
		// Check-in happens only on the empty-document path. It is minor when the current version
		// is IN_PROCESS, and major otherwise or when there is no current version.
		if (checkin) {
			Document currentVersion = (Document) document.get_CurrentVersion();
			if (currentVersion != null) {
				VersionStatus versionStatus = currentVersion
						.get_VersionStatus();
				CheckinType checkinType = (versionStatus == VersionStatus.IN_PROCESS) ? CheckinType.MINOR_VERSION
						: CheckinType.MAJOR_VERSION;
				reservation.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,
						checkinType);
			} else {
				reservation.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,
						CheckinType.MAJOR_VERSION);
			}
		}
		// The save stores the new content and any check-in. Without check-in the reservation stays
		// checked out with the new content.
		reservation.save(RefreshMode.REFRESH);
	}

	/**
	 * Unlike the lock action, every OfficeOnlineException, including 409, sets X-WOPI-ServerError
	 * and is logged. On success this method sets no status.
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		try {
			if (fileId.getRepositoryType().compareTo("p8") == 0) {
				P8Specific(request, response);
			} else {
				CMSpecific(request, response);
			}
		} catch (OfficeOnlineException ooex) {
			response.setStatus(ooex.getStatusCode());
			response.setHeader("X-WOPI-ServerError", ooex.getLocalizedMessage());
			Logger.logError(this, "executeAction", request, ooex);
		} catch (Exception ex) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("X-WOPI-ServerError", ex.getLocalizedMessage());
			Logger.logError(this, "executeAction", request, ex);
		}
	}
}
