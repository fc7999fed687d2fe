// Stand-in for the Office Online server (WOPI client) that the web app reaches over HTTP: it serves
// only what the web app calls, the discovery document GET /hosting/discovery, on port 8084.
package local.ecm.stubs.officeonline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The discovery document lists, per application, the actions (view, edit, editnew) on the file
 * types of the web app's Office templates, each with the address (urlsrc) of the page of this
 * server that runs the action, with the optional placeholders of the WOPI discovery format.
 */
public class OfficeOnlineServer {
	public static final int PORT = 8084;

	/** application, its page, its file types */
	private static final String[][] APPS = { { "Word", "we/wordeditorframe", "docx", "doc", "odt" },
			{ "Excel", "x/xlviewerframe", "xlsx", "xls", "ods" }, { "PowerPoint", "p/powerpointframe", "pptx", "ppt", "odp" } };
	private static final String[] ACTIONS = { "view", "edit", "editnew" };

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/hosting/discovery", OfficeOnlineServer::discovery);
		server.start();
	}

	private static void discovery(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("GET")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		String base = "http://" + (host == null ? "localhost:" + PORT : host) + "/";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wopi-discovery>\n<net-zone name=\"internal-http\">\n");
		for (String[] app : APPS) {
			xml.append("<app name=\"").append(app[0]).append("\">\n");
			for (String action : ACTIONS)
				for (int i = 2; i < app.length; i++)
					xml.append("<action name=\"").append(action).append("\" ext=\"").append(app[i]).append("\" urlsrc=\"").append(base)
							.append(app[1]).append(".aspx?&lt;ui=UI_LLCC&amp;&gt;&lt;rs=DC_LLCC&amp;&gt;").append(action.equals("view") ? "" : "edit=1&amp;")
							.append(action.equals("editnew") ? "new=1&amp;" : "").append("\"/>\n");
			xml.append("</app>\n");
		}
		xml.append("</net-zone>\n</wopi-discovery>\n");
		byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
