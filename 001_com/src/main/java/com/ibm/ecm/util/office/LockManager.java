package com.ibm.ecm.util.office;

import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the WOPI locks of P8 documents edited in Office Online. A lock belongs to the reservation
 * (checkout) the document had when it was locked, and expires after 30 minutes unless it is
 * refreshed; a lock whose reservation is gone, or that expired, no longer counts.
 */
public class LockManager {

	/** How long a lock lasts without a refresh, in milliseconds. */
	static final long LOCK_DURATION = 30L * 60L * 1000L;

	private static final Map<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

	private static class Lock {
		final String lockId;
		final String reservationId;
		final long expires;

		Lock(String lockId, String reservationId) {
			this.lockId = lockId;
			this.reservationId = reservationId;
			this.expires = System.currentTimeMillis() + LOCK_DURATION;
		}
	}

	/**
	 * The current lock of the file, or null when it is not locked, the lock expired or the
	 * document is no longer reserved under the lock's reservation.
	 */
	public static String getLockId(String fileId, Document document) {
		Lock lock = locks.get(fileId);
		if (lock == null)
			return null;
		String reservationId = getReservationId(document);
		if (lock.expires < System.currentTimeMillis() || reservationId == null
				|| (lock.reservationId != null && !lock.reservationId.equals(reservationId))) {
			locks.remove(fileId, lock);
			return null;
		}
		return lock.lockId;
	}

	/**
	 * Locks the file with the lock id under the document's current reservation, or renews the
	 * lock; a null lock id removes the lock.
	 */
	public static void addLock(Document document, String fileId, String lockId) {
		if (lockId == null)
			locks.remove(fileId);
		else
			locks.put(fileId, new Lock(lockId, getReservationId(document)));
	}

	/**
	 * Removes the lock of the file.
	 */
	public static void removeLock(String fileId) {
		locks.remove(fileId);
	}

	private static String getReservationId(Document document) {
		IndependentObject reservation = document.get_Reservation();
		return reservation == null || reservation.getObjectReference() == null ? null
				: String.valueOf(reservation.getObjectReference().getObjectIdentity());
	}
}
