// Part of the stand-ins of stubs/plugin-hosts (the outside servers the plug-ins call): what their
// HTTP servers share to read a request and write an answer.
package hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Exchanges {

	private Exchanges() {
	}

	/** Answers with the status and the body of the content type (a String: its UTF-8 bytes). */
	public static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
		byte[] bytes = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** All the bytes of the stream (a request's body). */
	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer))
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** The name=value pairs of a form-encoded body, decoded. */
	public static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
			if (pair.contains("="))
				form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return form;
	}
}
