// Stand-in for the WebLogic subject helper (weblogic.security): a missing subject or one without
// principals is anonymous.
package weblogic.security;

import javax.security.auth.Subject;

public class SubjectUtils {

	private SubjectUtils() {
	}

	public static boolean isUserAnonymous(Subject subject) {
		return subject == null || subject.getPrincipals().isEmpty();
	}
}
