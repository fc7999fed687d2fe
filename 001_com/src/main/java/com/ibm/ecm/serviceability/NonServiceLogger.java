package com.ibm.ecm.serviceability;

import java.util.Date;

// Logger for messages that are not tied to a user service call.

public class NonServiceLogger extends Logger {

	/**
	 * Logs an entry to a method.
	 * 
	 * @param loggingObject
	 * The object doing the logging.
	 * 
	 * @param methodName
	 * The name of the method being entered.
	 */
	public static void logEntry(Object loggingObject, String methodName)
	{
		// Message type codes used here: 1 error, 2 warning, 3 info and perf, 4 debug, 5 entry, 6
		// exit.
		_log(5, getLogLevel(), loggingObject, methodName,"", null);
	}


	public static void logEntry(Object loggingObject, String methodName, String message)
	{
		_log(5, getLogLevel(), loggingObject, methodName,message, null);
	}


	/**
	 * Logs an exit from a method.
	 * 
	 * @param loggingObject
	 * The object doing the logging.
	 * 
	 * @param methodName
	 * The name of the method being exited.
	 */
	public static void logExit(Object loggingObject, String methodName)
	{
		_log(6, getLogLevel(), loggingObject, methodName,"", null);
	}


	public static void logExit(Object loggingObject, String methodName, String message)
	{
		_log(6, getLogLevel(), loggingObject, methodName,message, null);
	}


	/**
	 * Error logging
	 */
	public static void logError(Object loggingObject, String methodName, String text)
	{
		_log(1, getLogLevel(), loggingObject, methodName, text, null);
	}



	public static void logError(Object loggingObject, String methodName, Throwable exception)
	{
		_log(1, getLogLevel(), loggingObject, methodName, null, exception);
	}



	public static void logError(Object loggingObject, String methodName, String text, Throwable exception)
	{
		_log(1, getLogLevel(), loggingObject, methodName, text, exception);
	}

	/**
	 * Warning logging
	 */
	public static void logWarning(Object loggingObject, String methodName, String text)
	{
		_log(2, getLogLevel(), loggingObject, methodName, text, null);
	}


	/**
	 * Info logging
	 */
	public static void logInfo(Object loggingObject, String methodName, String text)
	{
		_log(3, getLogLevel(), loggingObject, methodName, text, null);
	}




	/**
	 * Performance logging
	 */
	public static Date logPerf(Object loggingObject, String methodName)
	{
		// Returns the timestamp of this call. Passing it to the Date overloads later logs the
		// elapsed time.
		return _log(3, getLogLevel(), loggingObject, methodName,"",new Exception());
	}



	public static Date logPerf(Object loggingObject, String methodName, String message)
	{
		return _log(3, getLogLevel(), loggingObject, methodName,message, new Exception());
	}



	public static Date logPerf(Object loggingObject, String methodName, Date date)
	{
		// Elapsed milliseconds since the earlier logPerf call, for example 1500 when that call was
		// 1.5 s ago.
		long elapsedTime = System.currentTimeMillis() - date.getTime();
		String elapsedInfo = formatElapsed(elapsedTime);
		return _log(3, getLogLevel(), loggingObject, methodName,elapsedInfo,new Exception());
	}



	public static Date logPerf(Object loggingObject, String methodName, Date date, String message)
	{
		long elapsedTime = System.currentTimeMillis() - date.getTime();
		String elapsedInfo = formatElapsed(elapsedTime);
		return _log(3, getLogLevel(), loggingObject, methodName,elapsedInfo+message, new Exception());
	}



	/**
	 * Debug logging
	 */
	public static void logDebug(Object loggingObject, String methodName, String text)
	{
		_log(4,getLogLevel(), loggingObject,  methodName, text, null);
	}








	protected static Date _log(int type, int level, Object loggingObject, String methodName, String text,
			Throwable exception)
	{
		Date date = new Date();
		// A date is still returned on invalid parameters, so perf timing keeps working.
		if(!validateParams(loggingObject, methodName))
			return date;

		// log when within the configured level, or always when the level is debug (4)
		if (type <= level || level==4)
		{
			 __log(getAppId(), type, getTimestamp(date), "[ ]", loggingObject, methodName, text, exception);
		}
		return date;
	}



	protected static boolean validateParams( Object loggingObject, String methodName)
	{
		if(loggingObject==null)
		{
			System.out.println();
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			// Index 4 is a fixed depth in the current stack. Adding or removing a call layer
			// between the caller and here changes which frame is reported.
			System.out.println(new StringBuffer("Logging error: ").append("CLASS NAME NOT PROVIDED @ ").append(ste[4].toString()));
			System.out.println();
			return false;
		}
		else if(methodName==null || methodName.length()==0)
		{
			System.out.println();
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			System.out.println(new StringBuffer("Logging error: ").append("METHOD NAME NOT PROVIDED @ ").append(ste[5].toString()));
			System.out.println();
			return false;
		}
		return true;
	}



}
