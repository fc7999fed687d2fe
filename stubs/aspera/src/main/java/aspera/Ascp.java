// Stand-in for the ascp transfer program, launched by 027_valrinex's FASP manager through its configured path
// (the script stubs/aspera/ascp) or by hand. It moves the bytes between local folders and the folder of the
// transfer server stand-in (TransferServer) through its /fasp calls on http://{--host}:{-P}, signed in with
// ASPERA_SCP_TOKEN, else --user and ASPERA_SCP_PASS. With -M it reports to the manager's management port in
// the manager's protocol (INIT, SESSION, STATS and STOP for each file, then DONE or ERROR) and obeys its
// messages: START (a file of a --keepalive session), PUT, WRITE and CLOSE (a --faspmgr-io stream), RATE (rate 0
// pauses), CANCEL, and DONE (with Operation: Linger once the work at hand is done, else at once).
//   ascp [options] --mode send|recv --host HOST [--user USER] [-P PORT] [-l KBPS] SOURCE... TARGET
package aspera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Ascp {
	private static final List<String> FLAGS = Arrays.asList("-DD", "-T", "-d", "-p", "--keepalive", "--faspmgr-io", "--test-bandwidth",
			"--skip-special-files", "--preserve-file-owner-uid", "--preserve-file-owner-gid", "--remove-after-transfer",
			"--remove-empty-directories", "--precalculate-job-size", "--save-before-overwrite", "--ignore-host-key", "--apply-local-docroot",
			"--remove-empty-source-directory", "--delete-before-transfer", "--preserve-creation-time", "--preserve-modification-time",
			"--preserve-access-time", "--preserve-source-access-time", "--skip-dir-traversal-dupes");

	/** Thrown when a CANCEL or a DONE without linger ends the session. */
	static class Stopped extends IOException {
		Stopped() {
			super("Cancelled by the manager");
		}
	}

	private final Map<String, String> options = new HashMap<String, String>();
	private final List<String> paths = new ArrayList<String>();
	private final BlockingQueue<Map<String, Object>> messages = new LinkedBlockingQueue<Map<String, Object>>();
	private final long started = System.currentTimeMillis();
	private String base, authorization, userString;
	private OutputStream management;
	private volatile int rate, minRate;
	private volatile boolean paused, cancelled, stopped;
	private volatile long pacedSince = System.currentTimeMillis(), pacedBytes;
	private long sessionBytes;
	private int passed;

	public static void main(String[] args) throws Exception {
		System.exit(new Ascp(args).run());
	}

	Ascp(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-") && args[i].length() > 1 && !FLAGS.contains(args[i]))
				options.put(args[i], i + 1 < args.length ? args[++i] : "");
			else if (args[i].startsWith("-") && args[i].length() > 1)
				options.put(args[i], "");
			else
				paths.add(args[i]);
		}
		rate = Integer.parseInt(options.getOrDefault("-l", "0").replaceAll("\\D", "0"));
		minRate = Integer.parseInt(options.getOrDefault("-m", "0").replaceAll("\\D", "0"));
		base = "http://" + options.get("--host") + ":" + options.getOrDefault("-P", String.valueOf(TransferServer.PORT)) + "/fasp";
		String token = System.getenv("ASPERA_SCP_TOKEN"), password = System.getenv("ASPERA_SCP_PASS");
		authorization = token != null ? "Token " + token
				: "Basic " + Base64.getEncoder().encodeToString((options.get("--user") + ":" + password).getBytes(StandardCharsets.UTF_8));
		userString = options.getOrDefault("-u", "");
	}

	int run() throws IOException {
		boolean send = !"recv".equals(options.get("--mode"));
		String target = paths.isEmpty() ? "." : paths.remove(paths.size() - 1);
		if (options.containsKey("-M"))
			connect(Integer.parseInt(options.get("-M").replaceFirst("^s", "")));
		report("INIT");
		report("SESSION", "SessionId", userString + "-" + started, "Direction", send ? "Send" : "Receive", "Host", options.get("--host"),
				"User", options.get("--user"), "Rate", rate, "MinRate", minRate, "Destination", target);
		try {
			if (options.containsKey("--faspmgr-io"))
				stream(target);
			else if (options.containsKey("--keepalive"))
				keepAlive(target);
			for (String path : paths) {
				if (send)
					upload(new File(path), target + "/" + new File(path).getName());
				else
					download(path, new File(target));
			}
			report("DONE", "TransfersAttempted", passed, "TransfersPassed", passed, "TransfersFailed", 0, "FileBytes", sessionBytes,
					"TransferBytes", sessionBytes, "Elapsedusec", elapsed());
			return 0;
		} catch (IOException e) {
			if (e instanceof Stopped && !cancelled) {
				report("DONE", "TransfersPassed", passed, "FileBytes", sessionBytes, "Elapsedusec", elapsed());
				return 0;
			}
			report("ERROR", "Code", e instanceof Stopped ? 9 : 1, "Description", e.getMessage());
			return 1;
		}
	}

	/** The files of a --keepalive session: START adds one; DONE ends it. */
	private void keepAlive(String target) throws IOException {
		for (Map<String, Object> message; (message = next()) != null && !"DONE".equals(message.get("Type"));)
			if ("START".equals(message.get("Type")))
				upload(new File((String) message.get("Source")), target + "/" + message.get("Destination"));
	}

	/** The streams of a --faspmgr-io session: PUT opens a file, WRITE writes into it, CLOSE ends it. */
	private void stream(String target) throws IOException {
		Map<String, Long> open = new LinkedHashMap<String, Long>();
		boolean linger = false;
		for (Map<String, Object> message; !(linger && open.isEmpty()) && (message = next()) != null;) {
			String type = (String) message.get("Type"), destination = (String) message.get("Destination");
			if (type.equals("PUT")) {
				open.put(destination, 0L);
				put(target + "/" + destination, 0, new byte[0]);
				report("STATS", "File", destination, "Size", 0, "Written", 0);
			} else if (type.equals("WRITE")) {
				byte[] data = (byte[]) message.get("Data");
				pace(data.length);
				put(target + "/" + destination, Long.parseLong((String) message.get("Offset")), data);
				open.put(destination, open.get(destination) + data.length);
				sessionBytes += data.length;
			} else if (type.equals("CLOSE")) {
				long size = open.remove(destination);
				passed++;
				report("STOP", "File", destination, "Size", size, "Written", size, "FileBytes", sessionBytes, "TransferBytes", sessionBytes);
			} else if (type.equals("DONE")) {
				linger = true;
				if (stopped)
					break;
			}
		}
	}

	private void upload(File file, String remote) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				upload(child, remote + "/" + child.getName());
			return;
		}
		if (!file.isFile())
			throw new IOException("No such file or directory: " + file);
		HttpURLConnection connection = open(remote, "PUT");
		connection.setDoOutput(true);
		connection.setChunkedStreamingMode(65536);
		try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
			copy(in, out, file.getPath(), file.length());
		}
		check(connection);
	}

	private void download(String remote, File target) throws IOException {
		HttpURLConnection connection = open(remote, "GET");
		check(connection);
		String name = remote.replaceFirst("/+$", "").replaceFirst(".*/", "");
		if (!String.valueOf(connection.getContentType()).startsWith("text/x-folder")) {
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(create(new File(target, name)))) {
				copy(in, out, name, connection.getContentLengthLong());
			}
			return;
		}
		String list;
		try (InputStream in = connection.getInputStream()) {
			list = new String(readAll(in), StandardCharsets.UTF_8);
		}
		long total = 0;
		for (String line : list.split("\n"))
			total += line.isEmpty() ? 0 : Long.parseLong(line.split("\t")[0]);
		report("NOTIFICATION", "PreTransferBytes", total, "PreTransferFiles", list.isEmpty() ? 0 : list.split("\n").length);
		for (String line : list.split("\n"))
			if (!line.isEmpty())
				download(remote + "/" + line.split("\t", 2)[1], new File(target, name + "/" + line.split("\t", 2)[1]).getParentFile());
	}

	/** Copies one file's bytes at the session's rate, reporting STATS on the way and STOP at the end. */
	private void copy(InputStream in, OutputStream out, String file, long size) throws IOException {
		report("STATS", "File", file, "Size", size, "Written", 0, "Rate", rate, "MinRate", minRate);
		byte[] buffer = new byte[65536];
		long written = 0, reported = System.currentTimeMillis();
		for (int n; (n = in.read(buffer)) > 0;) {
			pace(n);
			out.write(buffer, 0, n);
			written += n;
			sessionBytes += n;
			if (System.currentTimeMillis() - reported > 500) {
				reported = System.currentTimeMillis();
				report("STATS", "File", file, "Size", size, "Written", written, "FileBytes", sessionBytes, "TransferBytes", sessionBytes,
						"Rate", paused ? 0 : rate, "MinRate", minRate, "Elapsedusec", elapsed());
			}
		}
		passed++;
		report("STOP", "File", file, "Size", size, "Written", written, "FileBytes", sessionBytes, "TransferBytes", sessionBytes,
				"Elapsedusec", elapsed());
	}

	/** Waits while paused (rate 0 set by the manager) and keeps the bytes sent since the last rate within the rate. */
	private void pace(int next) throws Stopped {
		while (!cancelled && !stopped) {
			if (paused) {
				sleep(100);
				pacedSince = System.currentTimeMillis();
				pacedBytes = 0;
			} else if (rate > 0 && pacedBytes * 8 / rate > System.currentTimeMillis() - pacedSince) {
				sleep(10);
			} else {
				pacedBytes += next;
				return;
			}
		}
		throw new Stopped();
	}

	private HttpURLConnection open(String remote, String method) throws IOException {
		StringBuilder path = new StringBuilder();
		for (String segment : remote.split("/"))
			if (!segment.isEmpty() && !segment.equals("."))
				path.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", authorization);
		return connection;
	}

	private void put(String remote, long offset, byte[] data) throws IOException {
		HttpURLConnection connection = open(remote, "PUT");
		connection = (HttpURLConnection) new URL(connection.getURL() + "?offset=" + offset).openConnection();
		connection.setRequestMethod("PUT");
		connection.setRequestProperty("Authorization", authorization);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(data);
		}
		check(connection);
	}

	private static void check(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		if (status != 200) {
			InputStream error = connection.getErrorStream();
			throw new IOException(status + " " + (error == null ? "" : new String(readAll(error), StandardCharsets.UTF_8)));
		}
	}

	private static File create(File file) {
		file.getParentFile().mkdirs();
		return file;
	}

	/** Connects to the manager's management port and reads its messages: RATE and CANCEL at once, the others in turn. */
	private void connect(int port) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		management = socket.getOutputStream();
		final InputStream in = new BufferedInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try {
				for (Map<String, Object> message; (message = readMessage(in)) != null;) {
					Object type = message.get("Type");
					if ("RATE".equals(type)) {
						int newRate = Integer.parseInt((String) message.getOrDefault("Rate", "0"));
						minRate = Integer.parseInt((String) message.getOrDefault("MinRate", "0"));
						paused = newRate == 0;
						if (!paused) {
							rate = newRate;
							pacedSince = System.currentTimeMillis();
							pacedBytes = 0;
						}
					} else if ("CANCEL".equals(type)) {
						cancelled = true;
					} else if ("DONE".equals(type) && !"Linger".equals(message.get("Operation"))) {
						stopped = true;
					}
					messages.add(message);
				}
			} catch (IOException e) {
				// the manager closed the connection
			}
			messages.add(new HashMap<String, Object>());
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The next message of the manager that is no RATE, or null when the connection is closed. */
	private Map<String, Object> next() throws IOException {
		while (true) {
			if (cancelled)
				throw new Stopped();
			Map<String, Object> message;
			try {
				message = messages.take();
			} catch (InterruptedException e) {
				throw new Stopped();
			}
			if (cancelled)
				throw new Stopped();
			if (message.isEmpty())
				return null;
			if (!"RATE".equals(message.get("Type")))
				return message;
		}
	}

	/** Reads "Name: value" lines up to an empty line; a WRITE is followed by Size bytes and an empty line. */
	private static Map<String, Object> readMessage(InputStream in) throws IOException {
		Map<String, Object> message = new HashMap<String, Object>();
		for (String line; (line = readLine(in)) != null;) {
			if (line.isEmpty() && !message.isEmpty())
				break;
			int colon = line.indexOf(':');
			if (colon > 0)
				message.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		if (message.isEmpty())
			return null;
		if ("WRITE".equals(message.get("Type"))) {
			byte[] data = new byte[Integer.parseInt((String) message.get("Size"))];
			for (int read = 0, n; read < data.length; read += n)
				if ((n = in.read(data, read, data.length - read)) < 0)
					throw new IOException("The stream ended within a WRITE");
			message.put("Data", data);
		}
		return message;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; line.write(b))
			if (b < 0)
				return line.size() == 0 ? null : line.toString("UTF-8");
		return line.toString("UTF-8").replace("\r", "");
	}

	/** Sends a management message (name, value pairs), or prints it when no manager is there. */
	private void report(String type, Object... fields) throws IOException {
		StringBuilder message = new StringBuilder("FASPMGR 2\nType: ").append(type).append('\n');
		if (management != null)
			message.append("UserStr: ").append(userString).append('\n');
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1] != null)
				message.append(fields[i]).append(": ").append(fields[i + 1]).append('\n');
		if (management == null) {
			System.out.print(message.substring(message.indexOf("\n") + 1));
			return;
		}
		try {
			management.write(message.append('\n').toString().getBytes(StandardCharsets.UTF_8));
			management.flush();
		} catch (IOException e) {
			// the manager is gone: the transfer goes on
			management = null;
		}
	}

	private long elapsed() {
		return (System.currentTimeMillis() - started) * 1000;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void sleep(long ms) throws Stopped {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new Stopped();
		}
	}
}
