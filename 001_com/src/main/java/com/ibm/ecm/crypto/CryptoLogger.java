package com.ibm.ecm.crypto;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of the crypto package, for use where the web application's logger is not set up (e.g. in
 * the task manager). Levels as in the web application: 0 off, 1 error, 2 warning, 3 info, 4
 * debug.
 */
public class CryptoLogger {
  private static final Logger logger = Logger.getLogger("com.ibm.ecm.crypto"); //$NON-NLS-1$
  private static volatile int logLevel = 1;

  private CryptoLogger() {
  }

  public static int getLogLevel() {
    return logLevel;
  }

  public static void setLogLevel(int level) {
    logLevel = level;
  }

  static void error(String text, Throwable t) {
    if (logLevel >= 1)
      logger.log(Level.SEVERE, text, t);
  }

  static void info(String text) {
    if (logLevel >= 3)
      logger.log(Level.INFO, text);
  }

  static void debug(String text) {
    if (logLevel >= 4)
      logger.log(Level.FINE, text);
  }
}
