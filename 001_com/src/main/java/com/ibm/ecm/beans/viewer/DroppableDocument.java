/*
 * Wraps a CMBDocument so that it is handed to the streaming doc services' cleanup queue, either
 * explicitly through dropDocument or when the wrapper is finalized. Every construction and every
 * drop also runs cleanup(), which processes documents queued earlier. The finalizer only tries the
 * shared lock. If it gets the lock, it drops the document at once. If not, it only queues the
 * document and leaves the cleanup to a later cleanup() call.
 */
package com.ibm.ecm.beans.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.CMBDocument;

import java.util.concurrent.locks.Lock;

/**
 * Class to wrap Documents For Clean-Up
 */
public class DroppableDocument {

	private CMBDocument cmbDocument;

	private DocServicesSessionBean.ICNStreamingDocServices streamingDocServices;

	private Lock streamingDocServicesLock;

	public DroppableDocument(DocServicesSessionBean.ICNStreamingDocServices streamingDocServices,
			Lock streamingDocServicesLock, CMBDocument cmbDocument) {
		this.streamingDocServices = streamingDocServices;
		this.streamingDocServicesLock = streamingDocServicesLock;
		this.cmbDocument = cmbDocument;

		ViewerLogger.logDebug(this, "constructor",
				"In constructor for DroppableDocument " + this.hashCode()
						+ ", and with CMBDocuemnt " + cmbDocument.hashCode());

		// Running cleanup here means each new wrapper also processes documents that earlier
		// wrappers queued.
		streamingDocServices.cleanup();
	}

	public CMBDocument getDocument() {
		return cmbDocument;
	}

	/**
	 * Nulling the field after queuing means a second call, or a later finalize, does not queue the
	 * same document again; cleanup() still runs on every call.
	 */
	public void dropDocument() {
		if (cmbDocument != null) {
			streamingDocServices.queueForCleanup(cmbDocument);
			cmbDocument = null;
		}
		streamingDocServices.cleanup();
	}

	protected void finalize() throws Throwable {

		boolean lockheld = false;

		try {
			if (cmbDocument != null) {

				try {
					// tryLock rather than lock keeps the finalizer thread from blocking while
					// another thread holds the lock; failure only means falling back to queuing.
					lockheld = streamingDocServicesLock.tryLock();
				} catch (Throwable t1) {
					ViewerLogger
							.logDebug(this, "finalize",
									"An error occurred while finalzing: "
											+ t1.getMessage());
				}

				if (!lockheld) {
					ViewerLogger
							.logDebug(
									this,
									"finalize",
									"In finalize, queuing cmbDocument for cleanup, for DroppableDocument "
											+ this.hashCode()
											+ ", and with CMBDocuemnt "
											+ cmbDocument.hashCode());
					streamingDocServices.queueForCleanup(cmbDocument);
				} else {
					ViewerLogger.logDebug(this, "finalize",
							"In finalize, dropping document imediately, for DroppableDocument "
									+ this.hashCode()
									+ ", and with CMBDocuemnt "
									+ cmbDocument.hashCode());
					dropDocument();
				}
			}
		} catch (Throwable t) {
			// Very bad, the document was not cleaned up!!
			ViewerLogger.logDebug(this, "finalize",
					"An error occurred while finalzing: " + t.getMessage());
		} finally {
			// ///////
			// unlock the streamingDocServicesLock
			// ///////
			try {
				// The lock is released only when this thread actually acquired it through tryLock.
				if (lockheld) {
					streamingDocServicesLock.unlock();
				}
			} catch (Throwable t2) {
				ViewerLogger.logDebug(this, "finalize",
						"An error occurred while finalzing: " + t2.getMessage());
			}
			// Placed in the finally block so the superclass finalizer runs even when queuing,
			// dropping or unlocking fails.
			super.finalize();
		}
	}
}
