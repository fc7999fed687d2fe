package com.ibm.ecm.task.commonj.work;

import com.ibm.ecm.task.ContextParams;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * This shared Utility class contains static utility methods that are required by multiple 
 * ECM Task Manager Work instances.
 *
 */

public class Utils {
	
	/**
	 * <p>This method gets the name and location of the ECM Task Manager's default 
	 * Task Logging File.
	 * 
	 * @return Returns a reference to the ECM Task Manager's default Task Logging File.
	 */
	public static File getDefaultTaskLoggerFile()
	{
        // Only the file name is fixed here; the directory comes from
        // ContextParams.getShardInstance(), so the path follows whatever log directory is
        // configured there.
        return new File(ContextParams.getShardInstance().getLogfileDirectory(), "ECMTaskManagerApplication.log");
	}

	/**
	 * Returns the process ID of the running JVM, taken from the runtime name ("pid@host")
	 * or from the launcher property, or null if it cannot be determined.
	 */
	public static Long getProcessId() {
	    // The runtime name usually looks like "pid@host", but its format is not guaranteed, so a
	    // launcher property fallback and null results follow.
	    final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
	    final int index = jvmName.indexOf('@');

	    // This catches both a missing '@' (index -1) and a leading '@' (index 0), since neither
	    // leaves any digits to parse.
	    if (index < 1) {
	        String pid = System.getProperty("sun.java.launcher.pid");
	        if (pid != null) {
	        	try {
	        		return Long.parseLong(pid);
	        	} catch (NumberFormatException e) {
	        		// A non-numeric launcher value gives null instead of an exception, the same as
	        		// when the property is absent.
	        		return null;
	        	}
	        } else {
	        	return null;
	        }
	    }

	    try {
	        // For "12345@host", index is 5 and this returns 12345. A non-numeric prefix falls
	        // through to null.
	        return Long.parseLong(jvmName.substring(0, index));
	    } catch (NumberFormatException e) {
	    }
	    return null;
	}

    /**
     * Returns a formatted current date and time string suitable for appending to a file name.
     * 
     * @return Returns the current date and time string
     */
    public static String formatCurrentDateTime()
    {
        Date date = new Date();
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // pattern uses underscores only, so the result holds no characters that are illegal in
        // file names; it uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
        String formattedDateTime = sdf.format(date);
        return formattedDateTime;
    }

    /**
     * <p>This method returns the stack trace of the specified Java Throwable object as a String.
     * 
     * @param e Specifies the Java Throwable object that the stack trace is to be captured. 
     * @return Returns the stack trace of the specified Java Throwable object as a String. 
     */
    public static String captureStackTrace( Throwable e )
    {
        String stackTrace = null;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        stackTrace = sw.toString();
        return stackTrace;
    }

    /**
     * <p>This method returns the stack trace of the specified Java Exception object as a 
     * String.
     * 
     * @param e Specifies the Java Exception object that the stack trace is to be captured. 
     * @return Returns the stack trace of the specified Java Exception object as a String. 
     */
	public static String captureStackTrace(Exception e )
	{
        // The cast selects the Throwable overload. Without it, this call would resolve to this
        // same method and recurse until the stack overflows.
        return captureStackTrace( (Throwable) e );
	}

    /**
     * This method gets the log level associated with the specified log level string.
     * 
     * @param logLevel Specifies the log level name
     * @return Returns Java Logger Level; INFO if the name is not recognized
     */
    public static Level getLogLevel(String logLevel) {
    	// The constant is the receiver, so a null name does not throw and falls through to INFO.
    	// Keep this list of seven names in step with verifyLogLevel.
    	if ( "CONFIG".equalsIgnoreCase(logLevel) ) {
    		return Level.CONFIG;
    	} else if ( "FINE".equalsIgnoreCase(logLevel) ) {
    		return Level.FINE;
    	} else if ( "FINER".equalsIgnoreCase(logLevel) ) {
    		return Level.FINER;
    	} else if ( "FINEST".equalsIgnoreCase(logLevel) ) {
    		return Level.FINEST;
    	} else if ( "INFO".equalsIgnoreCase(logLevel) ) {
    		return Level.INFO;
    	} else if ( "SEVERE".equalsIgnoreCase(logLevel) ) {
    		return Level.SEVERE;
    	} else if ( "WARNING".equalsIgnoreCase(logLevel) ) {
    		return Level.WARNING;
    	} else { 
    		return Level.INFO;
    	}
    } 
    
    /**
     * This method verifies if the specified log level is valid.
     * 
     * @param logLevel Specifies the log level name
     * @return Returns true if the logLevel is valid; otherwise, false
     */
    public static boolean verifyLogLevel(String logLevel) {
    	// This accepts the same seven names as getLogLevel, case-insensitively, and a null name
    	// gives false. Use it to reject input that getLogLevel would silently map to INFO.
    	if ( "CONFIG".equalsIgnoreCase(logLevel) ) {
    		return true;
    	} else if ( "FINE".equalsIgnoreCase(logLevel) ) {
    		return true;
    	} else if ( "FINER".equalsIgnoreCase(logLevel) ) {
    		return true;
    	} else if ( "FINEST".equalsIgnoreCase(logLevel) ) {
    		return true;
    	} else if ( "INFO".equalsIgnoreCase(logLevel) ) {
    		return true;
    	} else if ( "SEVERE".equalsIgnoreCase(logLevel) ) {
    		return true;
    	} else if ( "WARNING".equalsIgnoreCase(logLevel) ) {
    		return true;
    	} else { 
    		return false;
    	}
    } 
}
