/*
 * Exercises AuthenticationFilter through an anonymous subclass whose hooks always let the request
 * through and always require authentication, with a realm name and a chosen proxy-login setting. A
 * recording chain reads the authentication context off the thread while the chain runs, so each
 * test sees what downstream code would see. After doFilter returns or throws, the thread's context
 * is expected to be null again. The cases cover Basic credentials, 401 challenges, an
 * application-server principal, proxy login and failures raised by the chain.
 */
package com.ibm.ecm.integration.common.authentication.servlet;

import static com.ibm.ecm.integration.common.ServletFakes.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecm.integration.common.ServletFakes;
import com.ibm.ecm.integration.common.ServletFakes.Response;
import com.ibm.ecm.integration.common.authentication.AuthenticationConfig;
import com.ibm.ecm.integration.common.authentication.AuthenticationContext;
import com.ibm.ecm.integration.common.authentication.AuthenticationHandlerFactory;
import com.ibm.ecm.integration.common.authentication.exception.AuthenticationExceptionImpl;
import com.ibm.ecm.integration.common.util.CryptoHelper;

import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class AuthenticationFilterTest {

	private AuthenticationContext seen;

	/**
	 * Captures the context during the chain call, since reading it after doFilter would give null
	 * once the filter clears it.
	 */
	private final FilterChain recordingChain = (q, r) -> seen = AuthenticationHandlerFactory.getHandler().getAuthenticationContext();

	/**
	 * The realm parameter is "My Realm" so the challenge header can be checked. The proxy user is
	 * fixed to "proxy", and the proxy password is passed through as given.
	 */
	private static AuthenticationFilter filter(final boolean proxyLogin, final String proxyPassword) throws ServletException {
		AuthenticationFilter filter = new AuthenticationFilter() {
			public boolean beforeNextInChain(ServletRequest q, ServletResponse r) { return true; }
			public void afterNextInChain(ServletRequest q, ServletResponse r) { }
			public boolean needAuthentication(HttpServletRequest q) { return true; }
			public AuthenticationConfig initFilter(FilterConfig c) {
				return new AuthenticationConfig() {
					public boolean allowProxyLogin() { return proxyLogin; }
					public String getProxyUsername() { return "proxy"; }
					public String getProxyPassword() { return proxyPassword; }
				};
			}
		};
		filter.init(ServletFakes.config(AuthenticationFilter.PARAM_REALM_NAME, "My Realm"));
		return filter;
	}

	private static String basic(String userAndPassword) {
		// Builds the header value the filter parses: "Basic " followed by the Base64 of
		// user:password.
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes());
	}

	@Test
	public void basicCredentialsReachTheChainAndAreClearedAfterTheRequest() throws Exception {
		Response resp = new Response();
		// Only the first colon separates user from password, so "pa:ss" must reach the chain
		// whole.
		filter(false, null).doFilter(request("/app", null, null, "Authorization", basic("alice:pa:ss")), resp.proxy, recordingChain);
		assertEquals("alice", seen.getUserName());
		assertEquals("pa:ss", seen.getPassword());
		assertFalse(seen.appServerAuthenticated());
		assertEquals(200, resp.status);
		// Once doFilter has returned, the thread must hold no context.
		assertNull(AuthenticationHandlerFactory.getHandler().getAuthenticationContext());
	}

	@Test
	public void missingOrUnusableCredentialsAreChallengedWith401() throws Exception {
		// The three cases are no Authorization header, an empty password after the colon, and no
		// colon at all. Each must get a 401 and must never reach the chain.
		String[][] cases = { {}, { "Authorization", basic("alice:") }, { "Authorization", basic("no-colon") } };
		for (String[] headers : cases) {
			Response resp = new Response();
			// Reset on each pass because seen is an instance field shared across the loop.
			seen = null;
			filter(false, null).doFilter(request("/app", null, null, headers), resp.proxy, recordingChain);
			assertEquals(401, resp.status);
			// The realm is expected in URL-encoded form, with the space written as +.
			assertEquals("BASIC realm=\"My+Realm\"", resp.headers.get("WWW-Authenticate"));
			assertNull("chain must not run", seen);
		}
	}

	@Test
	public void anAppServerPrincipalIsATrustedLogonWithoutPassword() throws Exception {
		// A lambda works as the Principal because getName is its only abstract method. No
		// Authorization header is sent.
		filter(false, null).doFilter(request("/app", () -> "bob", null), new Response().proxy, recordingChain);
		assertEquals("bob", seen.getUserName());
		// An application-server logon carries the empty string as password, not null.
		assertEquals("", seen.getPassword());
		assertTrue(seen.appServerAuthenticated());
	}

	@Test
	public void proxyLoginRunsTheRequestAsTheProxyUserWithTheUnobfuscatedPassword() throws Exception {
		// The proxy password is configured in the form CryptoHelper produces, and the context must
		// carry the plain value "pw".
		String obfuscated = CryptoHelper.obfuscatePassword("pw");
		// The caller's own Basic credentials are set aside; the request runs as the proxy user.
		filter(true, obfuscated).doFilter(request("/app", null, null, "Authorization", basic("alice:x")), new Response().proxy, recordingChain);
		assertEquals("proxy", seen.getUserName());
		assertEquals("pw", seen.getPassword());
	}

	@Test
	public void aBackEndAuthenticationFailureReChallengesBasicLoginsButFailsProxyLogins() throws Exception {
		// The chain throws AuthenticationExceptionImpl, which the filter handles as a back-end
		// rejection.
		FilterChain failing = (q, r) -> { throw new AuthenticationExceptionImpl("rejected"); };
		Response resp = new Response();
		filter(false, null).doFilter(request("/app", null, null, "Authorization", basic("alice:x")), resp.proxy, failing);
		assertEquals(401, resp.status);
		try {
			// With proxy login and no header, nothing can re-challenge the client, so the
			// exception is expected to come out of doFilter.
			filter(true, "pw").doFilter(request("/app", null, null), new Response().proxy, failing);
			fail("proxy login cannot answer a challenge");
		} catch (AuthenticationExceptionImpl expected) {
		}
	}

	@Test
	public void credentialsAreClearedWhenTheChainFails() throws Exception {
		FilterChain failing = (q, r) -> { throw new ServletException("servlet failed"); };
		try {
			filter(false, null).doFilter(request("/app", null, null, "Authorization", basic("alice:x")), new Response().proxy, failing);
			fail("the servlet's error is rethrown");
		} catch (ServletException expected) {
		}
		// The context must also be cleared when the chain fails.
		assertNull(AuthenticationHandlerFactory.getHandler().getAuthenticationContext());
	}
}
