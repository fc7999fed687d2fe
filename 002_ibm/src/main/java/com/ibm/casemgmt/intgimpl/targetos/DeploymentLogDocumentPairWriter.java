package com.ibm.casemgmt.intgimpl.targetos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class which manages the low level checkout, checkin, save etc. interactions with the
 * deployment log document pair in the deployed solution Content Engine folder.
 * 
 * A new instance of this class can be created for a pair of deployment log documents in 
 * the deployed solution folder with a call to the initializeReservationsAndFetchInstance() method.
 * This static method checks out reservations of existing log documents, and creates brand new 
 * log documents if they do not yet exist.
 * 
 * The checkinLogs() method lets callers save log data to the previously created reservations.  If a
 * given input stream parameter is null, that log will be saved as empty.  Once this method is called
 * the reservations are no longer retained; a second call is ignored with a warning.
 * 
 */
public final class DeploymentLogDocumentPairWriter {

	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	private static final String RETRIEVAL_NAME_EXTENSION = ".log";
	
	private Document detailLogReservation;
	private Document errorLogReservation;
	private String detailLogName;
	private String errorLogName;

	
	/**
	 * Returns a new instance for the deployed solution folder and names of the deployment log documents.
	 * If log documents do not yet exist, they are created. 
	 * 
	 * @param solutionFolder the deployed solution Content Engine folder object that is the parent of both deployment logs.
	 * @param detailLogName name of the detail deployment log document underneath the solution folder.
	 * @param errorLogName name of the error deployment log document underneath the solution folder.
	 * @return The working Instance of this class.
	 */
	public static DeploymentLogDocumentPairWriter initializeReservationsAndFetchInstance(Folder solutionFolder,
			String detailLogName, String errorLogName) {
				
		// The detail log is reserved before the error log. The error log's lookup or creation can
		// still fail after the detail reservation exists.
		Document detailLogReservation = initializeReservation(solutionFolder, detailLogName);
		Document errorLogReservation = initializeReservation(solutionFolder, errorLogName);		
		
		return new DeploymentLogDocumentPairWriter(detailLogReservation, errorLogReservation, detailLogName, errorLogName);
	}
	
	
	private static Document initializeReservation(Folder solutionFolder, String logName) {
		
		// Build the log path for the fetchInstance call.
		ObjectStore objStore = solutionFolder.getObjectStore();
		String folderPath = solutionFolder.get_PathName();
		// Plain string join, so logName must be a single name directly under the solution folder.
		String logPath = folderPath + "/" + logName;
		
		Document logDoc = null;

		// Attempt to find log document.
		try {
			// Not-found leaves logDoc null and takes the create path; any other engine error is
			// logged and rethrown.
			logDoc = Factory.Document.fetchInstance(objStore, logPath, null);
		}
		catch (EngineRuntimeException ere) {
			if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
				CaseMgmtLogger.throwing(logger, ere.getLocalizedMessage(), ere);
				throw ere;
			}
		}

		Document reservation; 

		if (logDoc == null) {
			// Case when log document does not exist.

			// Create new empty log document and file it in the solution folder.
			Document incompleteDoc = null;
			try {			
				// Domain is fetched explicitly because get_Domain needs the property loaded to
				// build the batch.
				objStore.fetchProperty("Domain", null);
				Domain d = objStore.get_Domain();
				// The document and its containment relationship are committed in one batch, so
				// filing fails together with creation.
				UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);

				incompleteDoc = Factory.Document.createInstance(objStore, "Document");
				incompleteDoc.getProperties().putValue("DocumentTitle", logName);			

				// NOT_AUTO_UNIQUE makes filing fail on a name clash instead of renaming the log.
				ReferentialContainmentRelationship rcr = solutionFolder.file(incompleteDoc, 
						AutoUniqueName.NOT_AUTO_UNIQUE,
						logName, 
						DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);

				ub.add(incompleteDoc, null);
				ub.add(rcr, null);

				ub.updateBatch();					

				CaseMgmtLogger.trace(logger, "Created log document: " + incompleteDoc.get_Id());
				CaseMgmtLogger.trace(logger, "Filed rcr: " + rcr.get_Name());
				logDoc = incompleteDoc;
				// Nulling marks success so the finally block does not delete the document.
				incompleteDoc = null;
			}
			finally {
				// Cleanup errors are only logged, so the exception that caused the failure keeps
				// propagating.
				if (incompleteDoc != null) {
					// Case where doc could not be created or filed, cleanup partially created empty document.
					try {
						CaseMgmtLogger.trace(logger, "Deleting log document after failing to file it.");
						incompleteDoc.delete();
						incompleteDoc.save(RefreshMode.NO_REFRESH);
					}
					catch (Throwable thr) {
						// Caught Throwable as object could be in partial state.
						CaseMgmtLogger.warn(logger, thr.getLocalizedMessage(), thr);
					}
				}
			}
			
			// The newly created, not yet checked in log document is used as the reservation.
			reservation = logDoc;			
		}
		else {
		
			// Initialized to null in case not found.
			reservation = null;
			
			// Check if reservation is current log document or can be found.
			VersionStatus vs = logDoc.get_VersionStatus();
			// Three cases: the fetched document is the reservation, another reservation exists, or
			// a new one is checked out.
			if (vs == VersionStatus.RESERVATION) {
				
				// Case where current log document is the already checked out reservation.
				reservation = logDoc;
				CaseMgmtLogger.trace(logger, "Current document is the checked out reservation.");
			}
			else if (logDoc.get_IsReserved()) {
				
				// Case where we can fetch a checked out reservation.
				reservation = (Document)logDoc.get_Reservation();
				CaseMgmtLogger.trace(logger, "Current document is checked out, fetched reservation: " 
						+ reservation.get_Id());
			}

			if (reservation != null) {
			
				// Case where the reservation exists, check if previously added content has to be removed.
				CaseMgmtLogger.trace(logger, "Checking whether a content element already added to reservation.");
				ContentElementList cel = reservation.get_ContentElements();
				// Content left from an earlier run that never checked in is removed and saved, so
				// the reservation starts empty.
				if (!cel.isEmpty()) {
					
					CaseMgmtLogger.trace(logger, "Content element exists on reservation, deleting it.");

					// Clear and save the reservation.  Refresh on save to be safe.
					cel.clear();
					reservation.save(RefreshMode.REFRESH);			
				}
			}
			else {
				// Case where the document exists but no reservation is found, just checkout one collaborative reservation.
				logDoc.checkout(ReservationType.COLLABORATIVE, null, null, null);
				// The save commits the checkout; get_Reservation is read only after that.
				logDoc.save(RefreshMode.REFRESH);
				reservation = (Document) logDoc.get_Reservation();
				CaseMgmtLogger.trace(logger, "New reservation checked out: " + reservation.get_Id());
			}
		}

		return reservation;
	}
	
	private DeploymentLogDocumentPairWriter(Document detailLogReservation, Document errorLogReservation, String detailLogName, String errorLogName) {
		this.detailLogReservation = detailLogReservation;
		this.errorLogReservation = errorLogReservation;
		this.detailLogName = detailLogName;
		this.errorLogName = errorLogName;
	}

	
	/**
	 * Works only once. A second call, or a call after a failed first one, is logged as a warning
	 * and ignored.
	 */
	public void checkinLogs(InputStream detailStream, InputStream errorStream) {
		
		if (this.detailLogReservation == null || this.errorLogReservation == null) {
		
			CaseMgmtException cme = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0285W.IGNORING_SECOND_CALL_TO_CHECKING_LOGS");
					CaseMgmtLogger.warn(logger, cme.getLocalizedMessage());
			return;
		}
		
		// Cache and null out reservations so a second call of this method is ignored.
		Document localDetailLogRes = this.detailLogReservation;
		this.detailLogReservation = null;
		Document localErrorLogRes = this.errorLogReservation;
		this.errorLogReservation = null;
			
		checkinLog(detailStream, localDetailLogRes, this.detailLogName);
		checkinLog(errorStream, localErrorLogRes, this.errorLogName);
	}

	private void checkinLog(InputStream stream, Document logReservation, String logName) {
		
		// Clear out contents if there were any, should not be any.
		ContentElementList cel = logReservation.get_ContentElements();
		// Guards against a stale in-memory content list even though initialization already empties
		// it.
		if (!cel.isEmpty()) {
			CaseMgmtLogger.trace(logger, "Log reservation had content elements, should have been empty.");
			cel.clear();
		}

		// A null stream checks the log in with no content elements.
		if (stream != null) {
			// Create a content transfer object and add it to the content list for the in memory log reservation.
			ContentTransfer ct = Factory.ContentTransfer.createInstance();
			ct.set_ContentType("text/plain");
			// A log named "detail" gets the retrieval name "detail.log".
			ct.set_RetrievalName(logName + RETRIEVAL_NAME_EXTENSION);
			ct.setCaptureSource(stream);
			cel.add(ct);
		}

		// Each check-in creates a new major version of the log document.
		logReservation.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
		logReservation.save(RefreshMode.REFRESH);
		CaseMgmtLogger.trace(logger, "Successfully saved log: " + logName);

		
	}
	
}
