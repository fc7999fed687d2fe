// Stand-in for the CommonJ Work Manager API (commonj.work), with the members the project calls and implements.
package commonj.work;

import java.util.Collection;

/** Runs Work items and lets the caller wait for them. */
public interface WorkManager {

	WorkItem schedule(Work work, WorkListener listener);

	/** Waits up to timeoutMillis for all the items; true when all are done. */
	boolean waitForAll(Collection<WorkItem> workItems, long timeoutMillis) throws InterruptedException;

	/** Waits up to timeoutMillis until at least one item is done; returns the items that are done. */
	Collection<WorkItem> waitForAny(Collection<WorkItem> workItems, long timeoutMillis) throws InterruptedException;
}
