// Stand-in for the application server's subject access (com.ibm.websphere.security.auth): the caller
// subject is the one the server's web security (appserver.registry.ContainerSecurityFilter) knows
// for the request, else the JAAS subject of the current access control context; the run-as subject
// is set for the request and kept by the server as the caller of the session.
package com.ibm.websphere.security.auth;

import appserver.registry.ContainerSecurityFilter;

import com.ibm.websphere.security.WSSecurityException;

import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

public class WSSubject {

	private WSSubject() {
	}

	public static Subject getCallerSubject() throws WSSecurityException {
		if (ContainerSecurityFilter.caller.get() != null)
			return ContainerSecurityFilter.caller.get();
		try {
			return Subject.getSubject(AccessController.getContext());
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	public static Subject getRunAsSubject() throws WSSecurityException {
		return ContainerSecurityFilter.runAs.get() != null ? ContainerSecurityFilter.runAs.get() : getCallerSubject();
	}

	public static void setRunAsSubject(Subject subject) throws WSSecurityException {
		ContainerSecurityFilter.runAs.set(subject);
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
