// Stand-in for the application server's user registry: a JAAS login module over the users of the
// stand-ins (content engine, content manager), given as the option users="name:password,..." of
// the JAAS login configuration (001_com/src/main/jetty/jaas.conf, entry "Navigator").
package appserver.registry;

import com.sun.security.auth.UserPrincipal;

import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class UserRegistryLoginModule implements LoginModule {
	private Subject subject;
	private CallbackHandler handler;
	private String users;
	private UserPrincipal user;

	public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.handler = handler;
		this.users = (String) options.get("users");
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("user");
		PasswordCallback password = new PasswordCallback("password", false);
		try {
			handler.handle(new Callback[] { name, password });
		} catch (Exception e) {
			throw new LoginException(e.toString());
		}
		String pair = name.getName() + ":" + (password.getPassword() == null ? "" : new String(password.getPassword()));
		if (users == null || !Arrays.asList(users.split(",")).contains(pair))
			throw new FailedLoginException(name.getName());
		user = new UserPrincipal(name.getName());
		return true;
	}

	public boolean commit() {
		subject.getPrincipals().add(user);
		return true;
	}

	public boolean abort() {
		user = null;
		return true;
	}

	public boolean logout() {
		subject.getPrincipals().remove(user);
		return true;
	}
}
