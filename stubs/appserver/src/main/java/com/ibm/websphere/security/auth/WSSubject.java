// Stand-in for the application server's subject access (com.ibm.websphere.security.auth). In this
// container the caller subject is the JAAS subject of the current access control context (none
// unless code runs inside Subject.doAs); the container keeps no separate run-as identity.
package com.ibm.websphere.security.auth;

import com.ibm.websphere.security.WSSecurityException;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

public class WSSubject {

	private WSSubject() {
	}

	public static Subject getCallerSubject() throws WSSecurityException {
		try {
			return Subject.getSubject(AccessController.getContext());
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	public static Subject getRunAsSubject() throws WSSecurityException {
		return getCallerSubject();
	}

	public static void setRunAsSubject(Subject subject) throws WSSecurityException {
		throw new WSSecurityException("This container keeps no run-as identity; the subject was not set");
	}

	public static String getCallerPrincipal() {
		try {
			Subject subject = getCallerSubject();
			if (subject != null) {
				Iterator<Principal> principals = subject.getPrincipals().iterator();
				if (principals.hasNext())
					return principals.next().getName();
			}
		} catch (WSSecurityException e) {
			// no caller
		}
		return null;
	}
}
