/*
 * Base servlet filter that, for requests a subclass marks as needing authentication, puts a
 * per-thread authentication context in place before the rest of the chain runs. The context comes
 * from the container's user principal, from a Basic Authorization header, or from the configured
 * proxy account when proxy login is on. If none of these yields credentials, the filter answers
 * 401 with a Basic challenge. Subclasses supply the config through initFilter and run hooks before
 * and after the chain. The context is cleared in a finally block, and init must run before
 * doFilter because config is used without a null check.
 */
package com.ibm.ecm.integration.common.authentication.servlet;

import com.ibm.ecm.integration.common.authentication.AuthenticationConfig;
import com.ibm.ecm.integration.common.authentication.AuthenticationContext;
import com.ibm.ecm.integration.common.authentication.AuthenticationHandler;
import com.ibm.ecm.integration.common.authentication.AuthenticationHandlerFactory;
import com.ibm.ecm.integration.common.authentication.exception.AuthenticationException;
import com.ibm.ecm.integration.common.authentication.exception.AuthenticationExceptionImpl;
import com.ibm.ecm.integration.common.nls.MessageId;
import com.ibm.ecm.integration.common.nls.NLSUtil;
import com.ibm.ecm.integration.common.util.CryptoHelper;
import com.ibm.ecm.integration.common.util.EncodingUtil;
import com.ibm.ecm.integration.common.util.Util;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AuthenticationFilter implements Filter {
	private static Log log = LogFactory.getLog(AuthenticationFilter.class);

	public static final String PARAM_REALM_NAME = "realm-name";

	static final String WS_PARAM_CREDENTIAL = "credential";
	final static String KEY_AUTHORIZATION_IN_HEADER = "Authorization";
	final static String USERID_PASSWORD_SEPARATOR = ":";

	/**
	 * Read from the realm-name init parameter and placed, URL-encoded, in the Basic challenge.
	 */
	private String realmName;

	/**
	 * Null until init stores the result of initFilter; doFilter dereferences it directly, so
	 * subclasses must return a non-null config.
	 */
	private AuthenticationConfig config = null;

	protected AuthenticationConfig getConfig() {
		return config;
	}

	public void destroy() {
	}

	/**
	 * The WWW-Authenticate header must be set before sendError, because sendError commits the
	 * response.
	 */
	public void askForCredential(ServletResponse response) throws IOException {
		HttpServletResponse resp = (HttpServletResponse) response;
		String encodedRealm = Util.urlEncode(realmName);

		resp.setHeader("WWW-Authenticate", "BASIC realm=\"" + encodedRealm
				+ "\"");
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * Requests that need no authentication go straight down the chain, and neither hook runs for
	 * them. With proxy login on, the proxy context is set. Otherwise a failed credential lookup
	 * ends the request, with a 401 unless a server-authenticated context is already on the thread.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		String methodName = "doFilter";
		if (log.isTraceEnabled()) {
			log.trace("Entry");
		}
		long start = System.currentTimeMillis();

		boolean doNext = true;
		AuthenticationHandler authenticationHandler = AuthenticationHandlerFactory
				.getHandler();

		AuthenticationContext authenticationContext = null;

		boolean allowProxyLogin = config.allowProxyLogin();
		boolean requireAuth = needAuthentication((HttpServletRequest) request);

		if (log.isDebugEnabled()) {
			log.debug("allowProxyLogin = " + allowProxyLogin);
			log.debug("requireAuth = " + requireAuth);
		}
		if (requireAuth) {
			if (!allowProxyLogin) {
				boolean validationSuccess = setAuthenticationContext(
						authenticationHandler, (HttpServletRequest) request);

				if (!validationSuccess) {
					// if can't get credential, ask for another try
					authenticationContext = authenticationHandler
							.getAuthenticationContext();

					// Validation fails only on the Basic-header path, where no context was set, so
					// the 401 is sent unless a server-authenticated context is already present on
					// this thread.
					if (authenticationContext == null
							|| !authenticationContext.appServerAuthenticated()) {
						if (log.isInfoEnabled()) {
							log.info("Send back HTTP status 401 asking for userid/password for basic authentication.");
						}
						askForCredential(response);
					}
					// The chain is skipped whether or not a challenge was sent.
					doNext = false;
				}
			} else {
				String proxyPassword = config.getProxyPassword();
				String obfuscatedPassword = CryptoHelper
						.obfuscatePassword(proxyPassword);

				if (obfuscatedPassword.equals(proxyPassword))
					proxyPassword = CryptoHelper
							.unObfuscatePassword(proxyPassword);
				// Proxy contexts are never flagged as server-authenticated, so later
				// authentication errors are rethrown only because allowProxyLogin is true.
				authenticationHandler.setAuthenticationContext(
						config.getProxyUsername(), proxyPassword, false);

				doNext = true;

				if (log.isDebugEnabled())
					log.debug("Using proxy user - " + config.getProxyUsername()	+ " for login");
			}
		}
		// The finally block clears the thread's context even when the chain throws, so a pooled
		// thread does not carry this user into its next request.
		try {
		if (doNext) {
			try {
				if (requireAuth) {
					// A false result from the subclass hook stops the chain, yet afterNextInChain
					// still runs below.
					doNext = beforeNextInChain(request, response);
				}

				if (doNext) {
					filterChain.doFilter(request, response);
				}
			} catch (ServletException e) {
                if (log.isErrorEnabled()) {
                	log.error(null, e);
                }

                throw e;
			} catch (IOException e){
				// An IOException on a request that has a wsdl parameter is only logged and then
				// swallowed, so processing continues to afterNextInChain.
				if (request.getParameterMap().containsKey( "wsdl" )){
					if (log.isErrorEnabled()) {
						log.error("error getting wsdl encountered.");
					}
				}
				else {
					if (log.isErrorEnabled()) {
						log.error(null, e);
					}
					throw e;
				}
			}
			catch (Exception e) {
				// AuthenticationException is an interface, so the marker is tested with
				// instanceof; any other Exception is wrapped in a ServletException.
				if (!(e instanceof AuthenticationException)) {
					if (log.isErrorEnabled()) {
	                	log.error(null, e);
					}
                    throw new ServletException(e);
                }

 				if (log.isErrorEnabled()) {
					log.error("Authentication error in request processing", e);
				}

				authenticationContext = authenticationHandler
						.getAuthenticationContext();

				// For proxy or server-authenticated users, a new Basic challenge would not change
				// the credentials in use, so the failure is rethrown. Users who logged in through
				// the Basic header get another 401 instead.
				if (config.allowProxyLogin()
						|| (authenticationContext != null && authenticationContext
								.appServerAuthenticated())) {

					if (log.isErrorEnabled()) {
						log.error(e);
					}

					throw new AuthenticationExceptionImpl(e);
				} else {
					if (log.isInfoEnabled()) {
						log.info("Authentication to backend failed, send back HTTP status 401 challenge again.");
					}

					// After the challenge the exception is not rethrown, and afterNextInChain
					// still runs.
					askForCredential(response);
				}
            }
			catch (Throwable t) {
                if (log.isErrorEnabled()) {
                	log.error(null, t);
                }
                throw new ServletException(t);
            }

			// Reached only when the chain section ended without a rethrow.
			if (requireAuth) {
				afterNextInChain(request, response);
			}
		}
		} finally {
		try{
			if (log.isDebugEnabled()) {
				log.debug("Post request processing: Reset authentication context" );
			}
			if(authenticationHandler != null)
				authenticationHandler.resetAuthenticationContext();
			else if(log.isDebugEnabled())
				log.debug("authenticationHandler is null.");
			
		}catch(Exception ex){
			if (log.isErrorEnabled()) {
				log.error("Native store return failed",ex);
			}
		}
		}

		if (log.isDebugEnabled()) {
			long stop = System.currentTimeMillis();
			log.debug("********* " + (stop - start) + "ms");
		}

        if (log.isTraceEnabled()) {
        	log.trace("Exit");
		}
	}


	public void init(FilterConfig filterConfig) throws ServletException {
		realmName = filterConfig.getInitParameter(PARAM_REALM_NAME);
		config = initFilter(filterConfig);
	}

	/**
	 * Returns false only when there is neither a principal name nor a usable Basic header. In that
	 * case it sets no context.
	 */
	private boolean setAuthenticationContext(
			AuthenticationHandler authenticationHandler,
			HttpServletRequest request) {
		String methodName = "setAuthenticationContext";
		if (log.isTraceEnabled()) {
			log.trace("Entry");
		}

		String password = null;
		String userId = null;
		boolean validationSuccess = true;
		boolean trustedLogon = false;

		Principal principal = request.getUserPrincipal();

		if (log.isDebugEnabled()) {
			log.debug("User principal from request : " + principal);
		}
		if (principal != null) {
			userId = principal.getName();
			if (log.isDebugEnabled()) {
				log.debug("UserId from request principal : " + userId);
			}
			// A principal with a null name falls through to the Basic-header path.
			if (userId != null) {
				// The application server already authenticated the request,
				// so use a trusted logon
				if (log.isDebugEnabled()) {
					log.debug("The request has been authenticated by WAS.");
				}
				trustedLogon = true;
			}
		}
		if (!trustedLogon) {
			if (log.isDebugEnabled()) {
				log.debug("Authentication via BASIC");
			}
			StringBuffer userIdStringBuffer = new StringBuffer();
			StringBuffer passwordStringBuffer = new StringBuffer();

			boolean gotUserIdPassword = getUserIdPasswordFromRequest(request,
					userIdStringBuffer, passwordStringBuffer);
			if (log.isDebugEnabled()) {
				log.debug("The result of decoding userId/password from HTTP header : "
						+ gotUserIdPassword);
			}
			if (gotUserIdPassword) {
				userId = userIdStringBuffer.toString();
				password = passwordStringBuffer.toString();
			} else {
				validationSuccess = false;
			}

			if (validationSuccess) {
				authenticationHandler.setAuthenticationContext(userId,
						password, trustedLogon);
			}
		} else {
			// Server-authenticated logons carry no password, so getPassword on this context
			// returns an empty string.
			authenticationHandler.setAuthenticationContext(userId, null,
					trustedLogon);
			validationSuccess = true;
		}

		if (log.isTraceEnabled()) {
			log.trace("Exit");
		}
		return validationSuccess;
	}

	/**
	 * Appends to the two buffers and returns true only on success; on every false return both
	 * buffers are left untouched. For example, a decoded value of user1:pa:ss splits at the first
	 * colon into the user id user1 and the password pa:ss.
	 */
	private boolean getUserIdPasswordFromRequest(HttpServletRequest req,
			StringBuffer userIdStringBuffer, StringBuffer passwordStringBuffer) {
		String methodName = "getUserIdPasswordFromRequest";

		String authorization = req.getHeader(KEY_AUTHORIZATION_IN_HEADER);

		if (log.isDebugEnabled()) {
			log.debug("Authorization header present = " + (authorization != null));
		}

		boolean authorized = false;

		if (authorization != null) {

			// Remove the "Basic " from the userInfo string
			String userInfo = authorization.length() >= 6 ? authorization.substring(6).trim() : "";

			// The first six characters are dropped without checking the scheme name. A header
			// shorter than six characters yields an empty userInfo and a false result.
			if (userInfo == null || userInfo.length() == 0) {
				if (log.isErrorEnabled()) {
					log.error("userInfo obtained from Authorization header is null or emtpy. Ask for it again.");
				}
				authorized = false;
			} else {
				String nameAndPassword = null;

				try {
					// new String uses the platform default charset to turn the decoded bytes into
					// text.
					nameAndPassword = new String(
							EncodingUtil.decodeBase64(userInfo));

					// With no colon, indexOf returns -1 and substring throws; the Throwable catch
					// below turns that, and any decoding failure, into a false result.
					int index = nameAndPassword
							.indexOf(USERID_PASSWORD_SEPARATOR);
					String userId = nameAndPassword.substring(0, index);
					String password = nameAndPassword.substring(index + 1);

					if (log.isDebugEnabled()) {
						log.debug("From Authorization header, UserId = "
								+ userId);
					}

					// Either side may be empty after the split. For example, a decoded value of
					// :pw gives an empty user id, which is rejected.
					if (userId == null || userId.length() == 0
							|| password == null || password.length() == 0) {
						if (log.isDebugEnabled()) {
							log.debug("From Authorization header, UserId or Password is null");
						}
						authorized = false;
					} else {
						userIdStringBuffer.append(userId);
						passwordStringBuffer.append(password);

						authorized = true;
					}
				} catch (Throwable exc) {
					if (log.isErrorEnabled()) {
						log.error("Decoding header information failed");
					}

					if (log.isErrorEnabled()) {
						log.error(NLSUtil.getMessage(MessageId.INSERT_DATA_HEADERUSERINFO), exc);
					}

					authorized = false;
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Authorization data not found.");
			}
			authorized = false;
		}

		return authorized;
	}

	/* implement this function in subClass to perform other things before
	/* the next filter is called
	 */
	public abstract boolean beforeNextInChain(ServletRequest request, ServletResponse response)
			throws IOException, ServletException;

	/* implement this function in subClass to perform other things after
	/* the next filter returns
	 */
	public abstract void afterNextInChain(ServletRequest request, ServletResponse response)
			throws IOException, ServletException;

	/* implement this function in subClass to retrieve any parameters
	/* specific to the subClass
	 * need to return an AuthenticationConfig object if there is any
	 */
	public abstract AuthenticationConfig initFilter(FilterConfig filterConfig)
			throws ServletException;

	/*
	 * decide if this request needs authentication
	 */
	public abstract boolean needAuthentication(HttpServletRequest request)
			throws ServletException;
}
