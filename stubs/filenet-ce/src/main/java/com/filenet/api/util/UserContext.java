// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.security.AccessController;

import javax.security.auth.Subject;

import com.filenet.api.core.Connection;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.apiimpl.core.Directory;

/**
 * The signed-in users of a thread (a stack of subjects) and its locale.
 * <p>
 * {@link #createSubject} checks the password against the seeded users of the in-memory server
 * (com.filenet.apiimpl.core.Directory):
 * <pre>
 *   p8admin / p8admin     groups P8Admins, P8Users
 *   user1   / password1   group  P8Users
 *   user2   / password2   group  P8Users
 * </pre>
 * Any other user or a wrong password fails with E_NOT_AUTHENTICATED.
 */
public class UserContext {

	private static final ThreadLocal<UserContext> CURRENT = ThreadLocal.withInitial(UserContext::new);

	private final Deque<Subject> subjects = new ArrayDeque<>();
	private Locale locale = Locale.getDefault();

	public static UserContext get() {
		return CURRENT.get();
	}

	public static void set(UserContext context) {
		CURRENT.set(context);
	}

	/** A subject for the user when the password is his; the JAAS stanza is not used. */
	public static Subject createSubject(Connection connection, String user, String password, String stanza) {
		if (!Directory.authenticate(user, password))
			throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED, user);
		Subject subject = new Subject();
		subject.getPrincipals().add(new Directory.UserPrincipal(Directory.shortName(user)));
		return subject;
	}

	/** The subject of the calling access-control context, if any. */
	public static Subject getAmbientSubject() {
		return Subject.getSubject(AccessController.getContext());
	}

	public void pushSubject(Subject subject) {
		subjects.push(subject);
	}

	/** Removes and returns the last pushed subject, or null when there is none. */
	public Subject popSubject() {
		return subjects.poll();
	}

	public Subject getSubject() {
		return subjects.peek();
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
