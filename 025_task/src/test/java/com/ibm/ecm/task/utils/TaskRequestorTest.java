/*
 * Runs TaskRequestor against a local HTTP server on a free loopback port and checks the path, form
 * body and Basic credentials of its calls. The /api/tasks handler answers requests without an
 * Authorization header with a 401 challenge. It records the path and body of all other requests
 * and replies with the current status field, so a test can switch the server to failures.
 * /api/tasks/ping answers separately. The admin password is stored encrypted under a key generated
 * in setUp, and the tests expect the plain password in the header.
 */
package com.ibm.ecm.task.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.entities.Server;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.util.security.Cryption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TaskRequestorTest {

	private HttpServer server;
	private String base;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Written on the server's handler thread and read by the test thread, hence volatile; status
	 * is shared the other way round.
	 */
	private volatile String authorization;
	private volatile int status = 200;

	@Before
	public void setUp() throws Exception {
		ContextParams cp = ContextParams.getShardInstance();
		cp.setLogfileDirectory(new File("target"));
		Cryption.generateKey("task-requestor-test");
		cp.setAdminUser("admin");
		cp.setAdminPassword(Cryption.encrypt("secret"));

		// Port 0 lets the system pick a free port, which base then reads back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/tasks", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tasks\"");
				// The challenge lets a client that sends credentials only after a 401 still
				// authenticate; requests without credentials are not recorded.
				reply(ex, 401, "");
				return;
			}
			authorization = auth;
			requests.add(ex.getRequestURI().getPath() + " " + read(ex.getRequestBody()));
			ex.getResponseHeaders().add("Content-Type", "application/json");
			reply(ex, status, "{\"result\":true}");
		});
		// More specific than /api/tasks, so pings are routed here and skip the credential check
		// and the recording.
		server.createContext("/api/tasks/ping", ex -> reply(ex, 200, "pong"));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// A length of -1 tells the server there is no body, as for the empty 401 reply; otherwise
		// the exact byte count is announced.
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		return out.toString("UTF-8");
	}

	private TaskRequestor requestor(long taskId) {
		Task task = new Task();
		task.setId(taskId);
		return new TaskRequestor(base, task);
	}

	@Test
	public void executeTaskPostsTheOperationWithTheAdminCredentials() {
		assertTrue(requestor(7).executeTask());
		assertEquals("/api/tasks/7 operation=executeNow", requests.get(requests.size() - 1));
		// Shows that the requestor decrypted the stored password before building the header.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()), authorization);
	}

	@Test
	public void rescheduleAndErrorRequestsCarryTheirFormFields() {
		TaskRequestor requestor = requestor(7);
		assertTrue(requestor.rescheduleTask(true, true));
		requestor.addTaskError(9, 5, "a&b c");
		assertEquals("/api/tasks/7 operation=resume&normalReschedule=true", requests.get(0));
		// The error goes to the task id passed in, not to the requestor's task 7, and the message
		// is form-encoded: the ampersand becomes %26 and the space becomes a plus sign.
		assertEquals("/api/tasks/9 operation=addTaskError&taskErrID=5&taskErrMsg=a%26b+c", requests.get(1));
	}

	@Test
	public void anAnswerOtherThan200FailsTheRequest() {
		// Every later request in this test gets status 500, which the requestor must turn into a
		// RuntimeException.
		status = 500;
		try {
			requestor(7).executeTask();
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void aPingSucceedsOnlyAgainstAnAnsweringServer() {
		Server up = new Server(), down = new Server();
		up.setServerURL(base + "/");
		// The test starts nothing on port 1, so this ping must fail to connect and return false
		// instead of throwing.
		down.setServerURL("http://127.0.0.1:1/api/");
		assertTrue(TaskRequestor.sendPing(up));
		assertFalse(TaskRequestor.sendPing(down));
	}
}
