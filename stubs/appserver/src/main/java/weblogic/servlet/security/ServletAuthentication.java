// Stand-in for the WebLogic servlet authentication API (weblogic.servlet.security): session ids
// are renewed through the servlet API; this container has no WebLogic realm to bind a subject to.
package weblogic.servlet.security;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

public class ServletAuthentication {

	private ServletAuthentication() {
	}

	public static void generateNewSessionID(HttpServletRequest request) {
		if (request.getSession(false) != null)
			request.changeSessionId();
	}

	public static void runAs(Subject subject, HttpServletRequest request) {
		throw new SecurityException("This container has no WebLogic security realm; the subject was not bound to the request");
	}
}
