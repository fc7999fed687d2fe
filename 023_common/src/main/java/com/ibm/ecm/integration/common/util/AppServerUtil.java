/*
 * Detects IBM WebSphere Application Server by trying to load a class from its runtime; isWAS
 * returns true only when that class loads.
 */
package com.ibm.ecm.integration.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppServerUtil {
	private static Log logger = LogFactory.getLog(AppServerUtil.class);
	
	public static final String WAS_IDENTITIFIER_CLASS = "com.ibm.ws.runtime.WsServer";

	/**
	 * Returns true if the application is running on
	 * IBM WebSphere Application Server.
	 */
	public static boolean isWAS() {
		boolean was = false;
		
		try {
			// Class.forName also initializes the class, so errors other than
			// ClassNotFoundException, such as linkage errors, propagate to the caller.
			Class.forName(WAS_IDENTITIFIER_CLASS);
			if (logger.isDebugEnabled()) {
				logger.debug("WebSphere Application Server class " + WAS_IDENTITIFIER_CLASS + " loaded.");
			}
			was = true;
		}
		catch(ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot load WebSphere Application Server class " + WAS_IDENTITIFIER_CLASS + ". isWAS returns false.");
			}
			was = false;
		}
					
		return was;
	}

}
