// Stand-in for the content analytics server that the ICA plug-in (013_ica) forwards its REST calls
// to: an HTTP server on port 8087 with basic authentication (user icaadmin, password icaadmin),
// searching the documents it holds (ica/documents.json) by the words of the query.
//   POST /api/v10/search              query=words[&results=n]: {"es_totalResults", "es_result": [{"id", "title", "score", "summary"}]}
//   POST /api/v10/document/thumbnail  uri=id: a JPEG image showing the document's title
package ica;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpServer;

import hosts.Exchanges;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

public class ContentAnalyticsServer {
	public static final int PORT = 8087;
	private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("icaadmin:icaadmin".getBytes(StandardCharsets.UTF_8));
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		JSONArray documents = JSONArray.parse(ContentAnalyticsServer.class.getResourceAsStream("/ica/documents.json"));
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/api/v10/", exchange -> {
			if (!CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"content analytics\"");
				Exchanges.send(exchange, 401, "text/plain", new byte[0]);
				return;
			}
			Map<String, String> form = Exchanges.form(Exchanges.read(exchange.getRequestBody()));
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/api/v10/search"))
				Exchanges.send(exchange, 200, "application/json", search(documents, form).serialize());
			else if (path.equals("/api/v10/document/thumbnail") && find(documents, form.get("uri")) != null)
				Exchanges.send(exchange, 200, "image/jpeg", thumbnail((String) find(documents, form.get("uri")).get("title")));
			else
				Exchanges.send(exchange, 404, "application/json", "{\"message\":\"Not found: " + path + "\"}");
		});
		server.start();
	}

	/** The documents with the most words of the query in their title and text, best first. */
	private static JSONObject search(JSONArray documents, Map<String, String> form) {
		// Unlike the real server, which has a query syntax, this stub only splits the query into
		// lower-cased words and scores one point per whole-word match in title and text; for
		// example, "Claim policy" against text holding "claim" twice and "policy" once scores 3.
		String[] words = String.valueOf(form.get("query")).toLowerCase().split("\\W+");
		JSONArray hits = new JSONArray();
		for (Object o : documents) {
			JSONObject document = (JSONObject) o;
			String text = (document.get("title") + " " + document.get("text")).toLowerCase();
			int score = 0;
			for (String word : words)
				score += word.isEmpty() ? 0 : text.split("\\b" + java.util.regex.Pattern.quote(word) + "\\b", -1).length - 1;
			if (score > 0) {
				JSONObject hit = new JSONObject();
				hit.put("id", document.get("id"));
				hit.put("title", document.get("title"));
				hit.put("score", score);
				hit.put("summary", document.get("text"));
				int at = 0;
				while (at < hits.size() && ((Number) ((JSONObject) hits.get(at)).get("score")).intValue() >= score)
					at++;
				hits.add(at, hit);
			}
		}
		int results = form.containsKey("results") ? Integer.parseInt(form.get("results")) : 10;
		JSONObject answer = new JSONObject();
		answer.put("es_totalResults", hits.size());
		while (hits.size() > results)
			hits.remove(hits.size() - 1);
		answer.put("es_result", hits);
		return answer;
	}

	private static JSONObject find(JSONArray documents, String id) {
		for (Object document : documents)
			if (((JSONObject) document).get("id").equals(id))
				return (JSONObject) document;
		return null;
	}

	private static byte[] thumbnail(String title) throws IOException {
		BufferedImage image = new BufferedImage(160, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.drawString(title, 4, 24);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		return out.toByteArray();
	}
}
