package com.ibm.ecm.util;

import javax.servlet.ServletContext;

/**
 * Utility class for retrieving information about the j2ee server that hosts
 * this application.
 */
public class J2EEServerUtil {
  
  public final static String TOMCAT = "apache tomcat";
  public final static String WEBSPHERE = "websphere";
  public final static String UNKNOWN = "unknown"; 

  /**
   * The server type found when the application started; null before.
   */
  private static String applicationServerType = null;

  /**
   * Determines the j2ee server of the application when it starts, so that it is known where no
   * servlet context is at hand.
   * 
   * @param servletContext  the servlet context.
   */
  public static void initialize(ServletContext servletContext) {
    applicationServerType = getJ2EEAppServerType(servletContext);
  }
  
  /**
   * This method attempts to determine which j2ee server is in use.
   * 
   * @param servletContext  the servlet context.
   * @return the name of the j2ee server. <code>unknown</code> if
   * the servlet context is null or an unrecognized j2ee server is used.
   */
  public static String getJ2EEAppServerType(ServletContext servletContext) {

    String serverType;
    String serverInfo;
    
    if (servletContext == null && applicationServerType != null) {
      return applicationServerType;
    }
    
    // cache the server info for comparison
    serverInfo = (servletContext==null) ? 
        UNKNOWN : servletContext.getServerInfo().toLowerCase();

    // This is a substring match on the lowercased server info: a server info starting "Apache
    // Tomcat/" contains "apache tomcat". Tomcat is tested first. A null context yields "unknown",
    // which matches neither.
    if (serverInfo.indexOf(TOMCAT)>=0) {
      serverType=TOMCAT;
    } else if (serverInfo.indexOf(WEBSPHERE)>=0) {
      serverType=WEBSPHERE;
    } else {
      serverType=UNKNOWN;
    }
    return serverType;

  }
  
}
