// Stand-in for the WebLogic security API (weblogic.security): the current subject is the JAAS
// subject of the current access control context (none unless code runs inside Subject.doAs).
package weblogic.security;

import java.security.AccessController;

import javax.security.auth.Subject;

public class Security {

	private Security() {
	}

	public static Subject getCurrentSubject() {
		try {
			return Subject.getSubject(AccessController.getContext());
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}
}
