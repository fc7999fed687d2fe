// Stand-in for the case builder's solution locks (com.ibm.acm.icmbuilder.api.locking): plain stand-in.
// Items of a solution are locked while the case builder edits them; no case builder runs against
// this installation, so no solution item holds a builder lock.
package com.ibm.acm.icmbuilder.api.locking;

public class LockUnlockUtils {

	public LockUnlockUtils(String userId, Object objectStore, String solutionName, Object context) {
	}

	/** Whether an item of the solution is locked by the case builder. */
	public boolean hasAnyLocks() {
		return false;
	}
}
