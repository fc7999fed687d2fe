// Stand-in for the application server's web security: the server knows the caller of each request
// by the subject it logged on (the run-as subject a login in the web app sets, kept with the
// caller's session), and gives it as the caller subject while the request runs (WSSubject). It is
// declared by the container's descriptor (001_com/src/main/jetty/override-web.xml), not the web app's.
package appserver.registry;

import java.io.IOException;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ContainerSecurityFilter implements Filter {
	private static final String CALLER = "appserver.registry.caller";
	public static final ThreadLocal<Subject> caller = new ThreadLocal<Subject>();
	public static final ThreadLocal<Subject> runAs = new ThreadLocal<Subject>();

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpSession session = ((HttpServletRequest) request).getSession(false);
		caller.set(session == null ? null : (Subject) session.getAttribute(CALLER));
		try {
			chain.doFilter(request, response);
		} finally {
			session = ((HttpServletRequest) request).getSession(false);
			if (runAs.get() != null && session != null)
				session.setAttribute(CALLER, runAs.get());
			caller.remove();
			runAs.remove();
		}
	}

	public void destroy() {
	}
}
