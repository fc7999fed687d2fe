package com.ibm.ecm.util;

import java.security.SecureRandom;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps one token per HTTP session under SECURITY_TOKEN. No method here creates a session
 * (getSession(false)), so with no session generateToken returns null and validateToken returns
 * false.
 */
public class SecurityTokenManager {

	public static final String SECURITY_TOKEN = "security_token";
	
	/**
	 * Gets the security token from the session and creates a new one if it does not exist
	 * @param request
	 * @return
	 */
	public String generateToken(HttpServletRequest request){
	    return generateToken(request, true);
	}
	
	/**
	 * Gets the security token from the session and, if createIfNotFound is set, creates a new one if it does not exist
	 * @param request
	 * @param createIfNotFound
	 * @return
	 */
	public String generateToken(HttpServletRequest request, boolean createIfNotFound){
		String securityToken = null;
		
		if (request != null){
			HttpSession session = request.getSession(false);
			
			if (session != null){
				securityToken = (String)session.getAttribute(SECURITY_TOKEN);
				
				if (securityToken == null && createIfNotFound){
					// The decimal form of a random 64-bit value is at most 20 characters,
					// including a minus sign.
					securityToken = String.valueOf(new SecureRandom().nextLong());
					session.setAttribute(SECURITY_TOKEN, securityToken);
				}
			}
		}
		
		return securityToken;
	}
	
	/**
	 * 
	 * @param request
	 * @param token
	 * @return true if security_token in the session matches
	 */
	public boolean validateToken(HttpServletRequest request, String token){
		boolean validated = false;
		
		if (request != null && token != null){
			HttpSession session = request.getSession(false);
			
			if (session != null){
				// Calling equals on the token gives false when the attribute is missing or is not
				// the same string.
				validated = token.equals(session.getAttribute(SECURITY_TOKEN));
			}
		}
		
		return validated;
	}
	
	/**
	 * Refresh the security token in the passed in url if necessary
	 * @param request
	 * @param url
	 * @return refreshed url
	 */
	public String refreshSecurityToken(HttpServletRequest request,
			String url) {
		// get current security token
    	String securityToken = generateToken(request, false);
    	
    	return refreshSecurityToken(securityToken, url);
	}

	/**
	 * Refresh the security token in the passed in url if necessary
	 * @param currentSecurityToken
	 * @param url
	 * @return refreshed url
	 */
	public String refreshSecurityToken(String currentSecurityToken, String url) {
    	// get security token from url and compare to current
    	Map<String, String> urlMap = Util.getParameterMap(url);
    	String urlSecurityToken = urlMap.get(SECURITY_TOKEN);
    	
    	// The URL is returned unchanged when either token is missing or the two already match.
    	if (urlSecurityToken != null && currentSecurityToken != null && !urlSecurityToken.equals(currentSecurityToken)){
    		url = url.replaceAll(urlSecurityToken, currentSecurityToken);
    	}
    	
		return url;
	}

}
