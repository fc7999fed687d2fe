// Stand-in for the single sign-on identity provider whose logout page the SSO logout plug-in
// (021_extension) opens after the user logs off (its ssoLogoutUri): an HTTP server on port 8090;
// GET /logout ends the provider's sign-on (its cookie) and says so.
package sso;

import com.sun.net.httpserver.HttpServer;

import hosts.Exchanges;

import java.io.IOException;
import java.net.InetSocketAddress;

public class IdentityProvider {
	public static final int PORT = 8090;
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/logout", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "SSOSESSION=; Max-Age=0; Path=/");
			Exchanges.send(exchange, 200, "text/html; charset=UTF-8", "<html><body>You are logged out.</body></html>");
		});
		server.start();
	}
}
