/*
 * Forwards GET and POST requests on the server side to a path under /jaxrs built from the servlet
 * path, so the client keeps its original URL. On WebLogic the request is switched to UTF-8 and
 * stored under the attribute "originalRequest" while the forward runs, then removed in the finally
 * block.
 */
package com.ibm.ecm.servlets;

import com.ibm.ecm.util.J2EEServerUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class StrutsRedirectServlet
 */
public class StrutsRedirectServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final String REST_PREFIX = "/jaxrs";

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		forwardToRestService(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		forwardToRestService(request, response);
	}

	private final void forwardToRestService(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// getSession(true) creates a session if the request has none.
		String appServerType = J2EEServerUtil.getJ2EEAppServerType(request
				.getSession(true).getServletContext());

		try {
			if (appServerType.equals("weblogic")) {
				request.setCharacterEncoding("UTF-8");
				request.setAttribute("originalRequest", request);
			}
			String requestPath = request.getServletPath();
			// For "/search.do" the index is 7 and the target is "/jaxrs/search". A path without
			// ".do", or one that starts with it, is appended whole.
			int i = requestPath.lastIndexOf(".do");
			String finalPath = REST_PREFIX;
			if (i > 0) {
				finalPath += requestPath.substring(0, i);
			} else {
				finalPath += requestPath;
			}
			RequestDispatcher dispatcher = this.getServletConfig()
					.getServletContext().getRequestDispatcher(finalPath);
			dispatcher.forward(request, response);
		} finally {
			if (appServerType.equals("weblogic")) {
				request.removeAttribute("originalRequest");
			}
		}
	}
}
