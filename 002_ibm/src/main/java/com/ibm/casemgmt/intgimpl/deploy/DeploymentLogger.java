package com.ibm.casemgmt.intgimpl.deploy;

import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import org.apache.commons.logging.Log;

/**
 * Sends each message both to the caller's Log and to the temporary log file pair, and records
 * whether any error or warning was written.
 */
public final class DeploymentLogger
{
   private final TemporaryLogFilePairWriter tempLogFilePairWriter;
   
   /**
    * These flags are only ever set to true; nothing in this class clears them.
    */
   private boolean anyErrorsLogged;
   
   private boolean anyWarningsLogged;
   
   public DeploymentLogger(TemporaryLogFilePairWriter tempLogFilePairWriter)
   {
      // Every logging method uses the writer without a null check, so it must not be null.
      this.tempLogFilePairWriter = tempLogFilePairWriter;
   }

   /**
    * Called to both log via theLog at error level and also add an error
    * message to the deployment logs.
    * 
    * @param theLog - the Log of the deploying code.
    * @param message - the error message.
    */
   public void error(Log theLog, String message)
   {
      // The flag is set before writing, so it is already true if the Log or the file writer
      // throws.
      anyErrorsLogged = true;
      CaseMgmtLogger.error(theLog, message);   
      tempLogFilePairWriter.writeError(message);
   }

   /**
    * Called to both log via theLog at error level and also add an error
    * message and exception stack trace to the deployment logs.
    * 
    * @param theLog - the Log of the deploying code.
    * @param message - the error message.
    * @param t - the Throwable to output as an exception stack trace.
    */
   public void error(Log theLog, String message, Throwable t)
   {
      anyErrorsLogged = true;
      CaseMgmtLogger.error(theLog, message, t);
      tempLogFilePairWriter.writeError(message, t);
   }
   
   public boolean areAnyErrorsLogged() {
      return this.anyErrorsLogged;
   }

   public boolean areAnyWarningsLogged() {
      return this.anyWarningsLogged;
   }

   /**
    * Like {@link #error(Log, String)}, but logged at warn level.
    * 
    * @param theLog - see {@link #error(Log, String)}.
    * @param message - see {@link #error(Log, String)}.
    */
   public void warn(Log theLog, String message)
   {
      anyWarningsLogged = true;
      CaseMgmtLogger.warn(theLog, message);      
      tempLogFilePairWriter.writeWarning(message);
   }
   
   /**
    * Like {@link #error(Log, String, Throwable)}, but logged at warn level.
    * 
    * @param theLog - see {@link #error(Log, String, Throwable)}.
    * @param message - see {@link #error(Log, String, Throwable)}.
    * @param t - see {@link #error(Log, String, Throwable)}.
    */
   public void warn(Log theLog, String message, Throwable t)
   {
      anyWarningsLogged = true;
      CaseMgmtLogger.warn(theLog, message, t);
      tempLogFilePairWriter.writeWarning(message, t);
   }

   /**
    * Like {@link #error(Log, String)}, but logged at trace level.
    * 
    * @param theLog - see {@link #error(Log, String)}.
    * @param message - see {@link #error(Log, String)}.
    */
   public void detail(Log theLog, String message)
   {
      // Detail messages set neither flag.
      CaseMgmtLogger.trace(theLog, message);      
      tempLogFilePairWriter.writeDetail(message);
   }
   
}
