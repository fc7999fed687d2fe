package com.ibm.ecm.protocol.icn;

import java.net.URL;

import javax.servlet.http.HttpServletResponse;

/**
 * Represents a connection to an unhandled servlet.
 */
public class IcnUnhandledConnection extends IcnConnection {

	/**
	 * This connection carries no session attributes.
	 */
	IcnUnhandledConnection(URL url) {
		super(url, null);
	}
	
	@Override
	protected void processRequest() {
		String path = getURL().getPath();
		
		// The path is matched as a substring, so any URL containing either name gets 204 instead
		// of a redirect.
		if (path.contains("getBurnInRedactions") || path.contains("getPassThroughRedactions")) {
			// Redaction requests get an empty response.
			responseCode = HttpServletResponse.SC_NO_CONTENT;
		} else {
			// Everything else is redirected.
			responseCode = HttpServletResponse.SC_FOUND;
		}
	}
}
