// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.apiimpl.util;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/** The subject of the calling access-control context, and running code as a subject. */
public class J2EEUtil {

	private static final J2EEUtil INSTANCE = new J2EEUtil();

	public static J2EEUtil getInstance() {
		return INSTANCE;
	}

	public Subject getCurrentSubject() {
		return Subject.getSubject(AccessController.getContext());
	}

	public Object doAs(Subject subject, PrivilegedExceptionAction<?> action) throws PrivilegedActionException {
		return Subject.doAs(subject, action);
	}
}
