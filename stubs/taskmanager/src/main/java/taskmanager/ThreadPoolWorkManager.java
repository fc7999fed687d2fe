// Stand-in for the commonj.work work manager that the application server gives the Task Manager: no
// registry serves an implementation, so the work runs on a pool of threads of this process.
package taskmanager;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

/**
 * Runs each scheduled Work on a thread of its own and tells its listener, as an application server does;
 * the work runs as the subject (security context) of the thread that scheduled it.
 */
final class ThreadPoolWorkManager implements WorkManager {

	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "Task Manager work");
		thread.setDaemon(true);
		thread.setContextClassLoader(ThreadPoolWorkManager.class.getClassLoader());
		return thread;
	});

	private static final class Item implements WorkItem {
		Future<?> future;
	}

	public WorkItem schedule(final Work work, final WorkListener listener) {
		final Item item = new Item();
		final WorkEvent event = () -> item;
		final Subject subject = Subject.getSubject(AccessController.getContext());
		if (listener != null)
			listener.workAccepted(event);
		item.future = pool.submit(() -> {
			if (listener != null)
				listener.workStarted(event);
			try {
				if (subject == null)
					work.run();
				else
					Subject.doAs(subject, (PrivilegedAction<Object>) () -> {
						work.run();
						return null;
					});
			} finally {
				if (listener != null)
					listener.workCompleted(event);
			}
		});
		return item;
	}

	public boolean waitForAll(Collection<WorkItem> workItems, long timeoutMillis) throws InterruptedException {
		long deadline = deadline(timeoutMillis);
		for (WorkItem item : workItems) {
			try {
				((Item) item).future.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			} catch (java.util.concurrent.TimeoutException e) {
				return false;
			} catch (java.util.concurrent.ExecutionException e) {
				// the work ended with an exception: it is done all the same
			}
		}
		return true;
	}

	public Collection<WorkItem> waitForAny(Collection<WorkItem> workItems, long timeoutMillis) throws InterruptedException {
		long deadline = deadline(timeoutMillis);
		List<WorkItem> done = new ArrayList<WorkItem>();
		while (true) {
			for (WorkItem item : workItems)
				if (((Item) item).future.isDone())
					done.add(item);
			if (!done.isEmpty() || workItems.isEmpty() || System.currentTimeMillis() >= deadline)
				return done;
			Thread.sleep(50);
		}
	}

	private static long deadline(long timeoutMillis) {
		long now = System.currentTimeMillis();
		return timeoutMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeoutMillis;
	}
}
