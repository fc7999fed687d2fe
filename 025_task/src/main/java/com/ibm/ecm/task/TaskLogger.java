package com.ibm.ecm.task;

import com.ibm.ecm.task.commonj.work.Utils;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Utility class to help log messages.
 */
public class TaskLogger
{
	/**
	 * Default logger used by the task manager.
	 */
	private static Logger defaultLogger = null;
	
	/**
	 * Thread local object, used to store the logger..
	 */
	private static final ThreadLocal<Logger> logger = new ThreadLocal<Logger>() 
	{
		// Runs once per thread, on that thread's first get() (or first get() after remove()).
		// Every thread gets the same shared defaultLogger. The while loop body runs at most once:
		// success leaves defaultLogger non-null and failure throws.
		protected Logger initialValue() 
		{			
			synchronized (syncObject)
			{
				while (defaultLogger == null) 
				{
					File logFile = Utils.getDefaultTaskLoggerFile();
					
					try {
						// Writes at most 2048000 bytes per file, rotates over 10 files, and
						// appends to existing files rather than truncating them.
						fileHandler = new FileHandler(logFile.getPath(), 2048000, 10, true);
						fileHandler.setFormatter(new SimpleFormatter());
						Level level = ContextParams.getShardInstance().getLogLevel();
						// No level is configured yet, so start at WARNING and set delayInit so a
						// later thread's first get() can apply the real level.
						if (level == null)
						{
							level = Level.WARNING;
							delayInit = true;
						}
						fileHandler.setLevel(level);
						defaultLogger = Logger.getLogger("ECMTaskManagerApplication");
						// Keeps records from also reaching the root logger's handlers, which would
						// print them a second time.
						defaultLogger.setUseParentHandlers(false);
						defaultLogger.setLevel(level);
						consoleHandler = new ConsoleHandler();
						consoleHandler.setLevel(level);
						defaultLogger.addHandler(consoleHandler);
						defaultLogger.addHandler(fileHandler);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				// Retried only when some thread calls get() for the first time. The logger and
				// handlers are shared, so the new level applies to every thread at once.
				if (delayInit)
				{
					Level level = ContextParams.getShardInstance().getLogLevel();
					if (level != null)
					{
						delayInit = false;
						defaultLogger.setLevel(level);
						fileHandler.setLevel(level);
						consoleHandler.setLevel(level);
					}
				}
			}
			return defaultLogger;
		}
	};
	
	/**
	 * Lock for building and closing the shared logger. It is initialized during class
	 * initialization, before any get() can call initialValue().
	 */
	private static int[] syncObject = new int[0];
	
	/**
	 * File handler for logging.
	 */
	private static FileHandler fileHandler;
	
	/**
	 * Console handler for logging.
	 */
	private static ConsoleHandler consoleHandler;
	
	private static boolean delayInit = false;
	
	/**
	 * Maps the level of this thread's logger to the web app's log level
	 * (1 error, 2 warning, 3 info, 4 debug, 6 entry/exit, 7 all).
	 */
	public static int logLevelToICNLogLevel()
	{
		Level level = get().getLevel();
		int value = (level == null) ? Level.WARNING.intValue() : level.intValue();
		if (value >= Level.SEVERE.intValue())
			return 1;
		if (value >= Level.WARNING.intValue())
			return 2;
		if (value >= Level.INFO.intValue())
			return 3;
		if (value >= Level.FINE.intValue())
			return 4;
		if (value >= Level.FINER.intValue())
			return 6;
		return 7;
	}

	/**
	 * Gets the logger for this thread.
	 * @return Logger for this thread.
	 */
	public static Logger get()
	{
		return logger.get();
	}
	
	/**
	 * Sets the logger for this thread.
	 * @param logger Logger to use in this thread.
	 */
	public static void set(Logger logger)
	{
		// Replaces the logger for the calling thread only; other threads and defaultLogger are
		// unaffected.
		TaskLogger.logger.set(logger);
	}
	
	/**
	 * Sets the log level of the file handler used by the task manager application.
	 * @param level Level to set.
	 */
	public static void setLogLevel(Level level)
	{
		// Requires that get() has run and close() has not, or fileHandler is null. Only the file
		// handler changes, so records below the logger's own level are still dropped.
		fileHandler.setLevel(level);
	}
	
	/**
	 * Logs message with FINE level, in context of the specified method and class.
	 * @param sourceClass Source class.
	 * @param sourceMethod Source method/function.
	 * @param msg Message to log.
	 */
	public static void fine(String sourceClass, String sourceMethod, String msg)
	{
		TaskLogger.get().logp(Level.FINE, sourceClass, sourceMethod, msg);		
	}
	
	/**
	 * Logs message with FINER level, in context of the specified method and class.
	 * @param sourceClass Source class.
	 * @param sourceMethod Source method/function.
	 * @param msg Message to log.
	 */
	public static void finer(String sourceClass, String sourceMethod, String msg)
	{
		TaskLogger.get().logp(Level.FINER, sourceClass, sourceMethod, msg);		
	}
	
	/**
	 * Logs message with FINEST level, in context of the specified method and class.
	 * @param sourceClass Source class.
	 * @param sourceMethod Source method/function.
	 * @param msg Message to log.
	 */
	public static void finest(String sourceClass, String sourceMethod, String msg)
	{
		TaskLogger.get().logp(Level.FINEST, sourceClass, sourceMethod, msg);		
	}
	
	/**
	 * Logs message with WARNING level, in context of the specified method and class.
	 * @param sourceClass Source class.
	 * @param sourceMethod Source method/function.
	 * @param msg Message to log.
	 */
	public static void warning(String sourceClass, String sourceMethod, String msg)
	{
		TaskLogger.get().logp(Level.WARNING, sourceClass, sourceMethod, msg);		
	}
	
	/**
	 * Logs message with WARNING level, in context of the specified method and class.
	 * @param sourceClass Source class.
	 * @param sourceMethod Source method/function.
	 * @param msg Message to log.
	 * @param thrown Exception to log with the message.
	 */
	public static void warning(String sourceClass, String sourceMethod, String msg, Throwable thrown)
	{
		TaskLogger.get().logp(Level.WARNING, sourceClass, sourceMethod, msg, thrown);		
	}
	
	
	/**
	 * Logs message with INFO level, in context of the specified method and class.
	 * @param sourceClass Source class.
	 * @param sourceMethod Source method/function.
	 * @param msg Message to log.
	 */
	public static void info(String sourceClass, String sourceMethod, String msg)
	{
		TaskLogger.get().logp(Level.INFO, sourceClass, sourceMethod, msg);		
	}
	
	/**
	 * Logs message with SEVERE level, in context of the specified method and class.
	 * @param sourceClass Source class.
	 * @param sourceMethod Source method/function.
	 * @param msg Message to log.
	 * @param thrown Exception to log with the message.
	 */
	public static void severe(String sourceClass, String sourceMethod, String msg, 
			Throwable thrown)
	{
		TaskLogger.get().logp(Level.SEVERE, sourceClass, sourceMethod, msg, thrown);		
	}
	
	/**
	 * Closes the file handler.
	 */
	public static void close()
	{
		// The finally block nulls defaultLogger, so the loop body runs at most once. The handlers
		// are detached even if closing the file fails.
		synchronized(syncObject)
		{
			while (defaultLogger != null)
			{
				try {
					defaultLogger.removeHandler(consoleHandler);
					defaultLogger.removeHandler(fileHandler);
					fileHandler.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					consoleHandler = null;
					defaultLogger = null;
					fileHandler = null;
					// Clears only the calling thread's value. Its next get() builds a new shared
					// logger.
					logger.remove();
				}
			}
		}
	}
}
