package com.ibm.ecm.configuration;

import com.ibm.ecm.jaxrs.GlobalConfiguration;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;

/**
 * This thread checks for the logging level on config object changes, determined by a period of time.
 */
public class LoggingConfigThread extends Thread {
	
	int threadMinutesSleep = 0;
	private static transient Object threadSleepLock = new Object();
	private static transient Object refreshLock = new Object();
	private static LoggingConfigThread loggingThread = null;

	private LoggingConfigThread()
	{
		this.threadMinutesSleep = 0;
	}

	private LoggingConfigThread(int minutesSleepTime)
	{
		this.threadMinutesSleep = minutesSleepTime;
	}
	
	public void setThreadMinutesSleep(int minutesSleepTime)
	{
		this.threadMinutesSleep = minutesSleepTime;
	}
	
	public int getThreadMinutesSleep()
	{
		return threadMinutesSleep;
	}

	public static void setThreadSleepTime(int minutesSleepTime)
	{
		final String methodName = "setThreadSleepTime";
		synchronized (threadSleepLock) {
			// A new thread starts only for a positive time, and only when none exists or the last
			// one has ended. Otherwise a live thread just takes the new time.
			if (minutesSleepTime > 0 && (loggingThread == null || (!loggingThread.isAlive() && minutesSleepTime > 0)))
			{
				loggingThread = new LoggingConfigThread(minutesSleepTime);
		        loggingThread.setPriority(Thread.MIN_PRIORITY);
		        loggingThread.start();
			}
			else
			{
				if (loggingThread != null && loggingThread.isAlive())
				{
					// A zero or negative time makes the live thread exit after its next check.
					loggingThread.setThreadMinutesSleep(minutesSleepTime);
				}
				// If the thread exists but is not alive and no sleep time is specified, leave it terminated.
			}
		}
	}
	
	/**
	 * This method updates the logging level if a change is detected.
	 * If the sleep time is not positive, the thread terminates. Otherwise
	 * the thread revalidates the logging level configuration after waiting.
	 */
	@Override
	public void run()
	{
		final String methodName = "setThreadSleepTime";

		// The lock is local, so nothing else can notify it; the wait ends only on timeout or
		// interrupt.
		Object runLock = new Object();
		int currentlevel = -1;
		
		synchronized (runLock) {
			while(true) {
				try {
					synchronized (refreshLock) {
						ApplicationConfig config = Config.getApplicationConfig("navigator");
						int level = config.getSettingsConfig().getLoggingLevel();
						// currentlevel starts at -1, so the first pass only records the level.
						// Later passes apply it only when it differs.
						if (currentlevel >= 0 && currentlevel != level) {
							AdminLogger.logInfo(LoggingConfigThread.class, methodName, "Updating logging level to " + level);
							Logger.setLogLevel(level);
							GlobalConfiguration.getInstance().setLogLevel(level);
						}
						currentlevel = level;
					}
				} catch (Exception e) {
					AdminLogger.logError(LoggingConfigThread.class, methodName, e);
				}
				// Reads the time from the registered thread, which setThreadSleepTime may have
				// changed since the last pass.
				int sleepTime = loggingThread.getThreadMinutesSleep();
				if (sleepTime <= 0)
				{
					loggingThread = null;
					break;
				}
				// Minutes become milliseconds, so a time of 5 waits 300000 ms. A failed check
				// waits too; an interrupt ends the thread.
				try {
					runLock.wait(sleepTime*60000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
		
}
