package com.ibm.ecm.jaxrs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.ibm.ecm.serviceability.Logger;

/**
 * Re-reads the custom system.properties file at a fixed interval and updates the current system
 * properties from it.
 */
class RefreshTask implements Runnable {

	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "SystemPropertiesRefresh"); //$NON-NLS-1$
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Path customFilePath;
	private int interval;
	private ScheduledFuture<?> future;

	/**
	 * Starts refreshing from the file.
	 * 
	 * @param interval
	 *            milliseconds between two refreshes; 0 or less refreshes never
	 */
	RefreshTask(Path customFilePath, int interval) {
		this.customFilePath = customFilePath;
		schedule(interval);
	}

	private synchronized void schedule(int newInterval) {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
		interval = newInterval;
		if (interval > 0) {
			future = scheduler.scheduleWithFixedDelay(this, interval, interval, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void run() {
		try {
			SystemProperties.updateProperties(SystemProperties.singleton(), customFilePath);
		} catch (IOException e) {
			Logger.logError(this, "run", "Failed to refresh system properties from " + customFilePath, e); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (RuntimeException e) {
			Logger.logError(this, "run", "Failed to refresh system properties from " + customFilePath, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Stops the task.
	 */
	static void cancel(RefreshTask task) {
		if (task != null) {
			task.schedule(0);
		}
	}

	/**
	 * Changes the interval of the task; an unchanged interval keeps the running schedule.
	 */
	static void setInterval(RefreshTask task, int interval) {
		if (task != null) {
			synchronized (task) {
				if (task.interval != interval) {
					task.schedule(interval);
				}
			}
		}
	}
}
