/*
 * Relays calls from a viewer applet to a content server connection already held in the HTTP
 * session, and returns the server's bytes as text/html. doGet takes the server name from the last
 * path segment and fetches the connection through getConnection. It then passes the query string,
 * and the request body where supported, to viewerPassthru and writes the result. doPost runs the
 * same code. Failures are only logged, so in that case the reply has no body.
 */
package com.ibm.ecm.servlets.od;

import com.ibm.ecm.ODConstants;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ODAppletCallbackServlet extends HttpServlet implements Servlet, ODConstants {

	private static final long serialVersionUID = -8989116084973219922L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		final String methodName = "doGet";

        Logger.logEntry(this, methodName, request);

		// false so no session is created; the session is used below only for error logging.
		HttpSession session = request.getSession(false);

        byte[] appletResponse = null;

		Logger.logEntry(this, methodName, request);
        ODServer server = null;

        String serverName = null;
        String pathInfo = request.getPathInfo();
        // For "/callback/server1" the name is "server1". A path ending in "/" yields an empty
        // name, which is still looked up.
        if ( pathInfo != null )
			serverName = pathInfo.substring(pathInfo.lastIndexOf("/")+1);

        Logger.logDebug(this, methodName, request, new StringBuffer("serverName = ").append(serverName).toString());

        try {
            if (serverName != null){
            	server = getConnection(request, serverName);
                if (server != null) {

                    Logger.logDebug(this, methodName, request, "Query String=> " + request.getQueryString());

                    if ("9.5.0.4d".compareTo("8.4.0.0") < 0 ) {

                    	/*
                    	 * for versions before 8.4.0.0: re-encode each query string
                    	 * token and pass only the query string. Note: this does not
                    	 * support the posting of files.
                    	 */
                    	String queryString = request.getQueryString();
                    	// Returning delimiters as tokens keeps every & and = in place. Each name
                    	// and value is decoded as UTF-8 and then re-encoded with URLEncoder's
                    	// single-argument form, which uses the platform default charset.
                    	StringTokenizer tokenizer = new StringTokenizer(queryString, "&=", true);
                    	String reencodedQueryString = "";
                        while (tokenizer.hasMoreTokens()) {
                        	String token = tokenizer.nextToken();
                        	if (token.equals("&") || token.equals("=")) {
                        		reencodedQueryString += token;
                        	} else {
	                        	String decodedToken = URLDecoder.decode(token, "UTF-8");
	                        	String reencodedToken = URLEncoder.encode(decodedToken);
	                        	reencodedQueryString += reencodedToken;
                        	}
                        }
                        appletResponse = server.viewerPassthru(reencodedQueryString);
                    } else {
                    	/*
                    	 * use the viewerPassthru method which takes an input stream,
                    	 * if the server class has it
                    	 */
                    	Method viewerPassthru = null;
                    	// Looked up by reflection so the two-argument form, which also streams the
                    	// request body to the server, is used only when the ODServer class
                    	// declares it. getDeclaredMethod throws when that form is absent, and the
                    	// catch falls back to the query-string-only call.
                    	try {
                    		viewerPassthru = com.ibm.edms.od.ODServer.class.getDeclaredMethod(
									"viewerPassthru",
									new Class[] {
										String.class,
										InputStream.class
									});
                    	} catch (Exception exc){
                        	// The lookup failure is logged only when debug logging is on.
                        	if (Logger.isDebugLogged()) {
                        		Logger.logError(this, methodName, session, exc);
                        	}
                        	viewerPassthru = null;
                    	}
                        if (viewerPassthru == null) {
                        	Logger.logDebug(this, methodName, request, "Calling server.viewerPassthru(queryString)");
                            appletResponse = server.viewerPassthru(request.getQueryString());
                        } else {
                        	Logger.logDebug(this, methodName, request, "Calling server.viewerPassthru(queryString, inputStream)");
                        	// invoke returns Object, so the byte array is cast back. A failure
                        	// inside the call arrives as an exception caught below.
                        	appletResponse = (byte[]) viewerPassthru.invoke(server, new Object[] {
                        			request.getQueryString(),
                        			request.getInputStream()
                        	});
                        }
                    }
                 }
            }
        } catch (ODException ode) {
			Logger.logError(this, methodName, request, ode);
        } catch (Exception e) {
			Logger.logError(this, methodName, request, e);

        }
        Logger.logExit(this, methodName, request);

		// Null when no session, connection or server was found, or when a call failed; nothing is
		// written then.
		if (appletResponse != null) {
			response.setContentType("text/html");
			OutputStream os = null;

			try {
				os = response.getOutputStream();
				os.write(appletResponse);
			} finally {
				// Closing the stream commits the response after the single write.
				if (os != null)
					os.close();
			}
		}

        Logger.logExit(this, methodName, request);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        final String methodName = "doPost";

        Logger.logEntry(this, "doPost", request);
        doGet(request, response);
        Logger.logExit(this, "doPost", request);
	}

	/**
	 * Retrieves an existing ODServer object that represents the connection
	 * to the datastore server.
	 *
	 * @param request
	 * @param serverName
	 * @return ODServer
	 */
    private ODServer getConnection(HttpServletRequest request, String serverName) {
		// Returns null when there is no session, no "od_servers" table, no entry for the name, or
		// the entry yields no server. A session is never created here.
		final String methodName = "getConnection";

        HttpSession session = request.getSession(false);
		ODServer server = null;
		ODConnection connection;
        if (session != null){
        	Logger.logDebug(this, methodName, request, "serverName: " + serverName);

        	// The table is keyed by server name and holds ODConnection values.
        	Hashtable connectionList = (Hashtable) session.getAttribute("od_servers");
    	    if (connectionList != null){
        		connection = (ODConnection) connectionList.get(serverName);
				if (connection != null) {
        			server = connection.getODServer();
        		}
        	}
        }
       	return server;
    }
}
