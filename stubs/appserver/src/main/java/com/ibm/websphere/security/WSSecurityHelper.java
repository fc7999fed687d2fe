// Stand-in for the application server's security helper (com.ibm.websphere.security): revokes the
// single sign-on cookies that the browser sent by expiring them on the response.
package com.ibm.websphere.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSSecurityHelper {

	private WSSecurityHelper() {
	}

	public static void revokeSSOCookies(HttpServletRequest request, HttpServletResponse response) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null)
			return;
		for (Cookie cookie : cookies) {
			String name = cookie.getName();
			if (name.equalsIgnoreCase("LtpaToken") || name.equalsIgnoreCase("LtpaToken2")) {
				Cookie expired = new Cookie(name, "");
				expired.setPath("/");
				expired.setMaxAge(0);
				response.addCookie(expired);
			}
		}
	}
}
