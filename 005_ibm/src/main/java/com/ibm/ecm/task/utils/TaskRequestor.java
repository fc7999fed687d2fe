/*
 * Sends task commands from this process to a task manager REST service over HTTP with basic
 * authentication, and checks whether a server answers a ping. Each instance wraps one task and one
 * Wink RestClient. The constructor waits for the base URL and admin user from ContextParams,
 * registers JSON4J providers so responses can be read as JSONObject, and decrypts the admin
 * password for the auth handler. rescheduleTask, executeTask and addTaskError each POST a
 * form-encoded operation to the task's URL and turn any failure, including a non-200 status, into
 * a RuntimeException. The two static ping methods probe a Server's ping URL, retrying only on
 * timeouts.
 */
package com.ibm.ecm.task.utils;

import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.Server;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.utils.security.Cryption;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;

import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientRuntimeException;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.apache.wink.client.handlers.BasicAuthSecurityHandler;
import org.apache.wink.client.handlers.ClientHandler;

public final class TaskRequestor {
	private Task task;
	/**
	 * Built once in the constructor with the basic-auth handler and JSON providers, and reused by
	 * every request this instance sends.
	 */
	private RestClient restClient;
	private String serviceURL;

	/**
	 * Passing null timeouts makes the private constructor fall back to the Wink defaults, which
	 * are then adjusted there.
	 */
	public TaskRequestor(String url, Task task) {
		this(url, task, null, null);
	}

	/**
	 * Wink client application whose singletons supply the JSON4J message body providers; it
	 * registers no provider classes.
	 */
	static class ClientApplication extends Application {

		private Set<Object> singletons = Collections.emptySet();

		@Override
		public Set<Class<?>> getClasses() {

			// empty set here because we don't have provider for class
			return new HashSet<Class<?>>();
		}

		@Override
		public Set<Object> getSingletons() {
			return this.singletons;
		}

		public void setSingletons(Set<Object> singletons) {
			this.singletons = singletons;
		}
	}

	/**
	 * Blocks the calling thread while the URL or admin user is still null, polling ContextParams
	 * every 10 seconds for up to 5 minutes. When polling runs, the url argument is replaced by the
	 * configured base URL.
	 */
	private TaskRequestor(String url, Task task, Integer connectTimeout, Integer readTimeout) {

		ContextParams cp = ContextParams.getShardInstance();
		String userName = cp.getAdminUser();
		String adminPassword = cp.getAdminPassword();
		long startTime = System.currentTimeMillis();
		// 5 * 60 * 1000 = 300000 ms, so about 30 polls of 10 seconds happen before the
		// RuntimeException is thrown.
		long timeout = 5 * 60 * 1000;
		while (url == null || userName == null) {
			if (System.currentTimeMillis() - startTime > timeout) {
				throw new RuntimeException("Loading ContextParams timed out");
			}
			try {
				Thread.sleep(10 * 1000);
			} catch (InterruptedException e) {
				TaskLogger.warning("TaskRequestor", "Constructor", "Waiting for ContextParams interrupted");
				// Restores the interrupt flag so callers higher up the stack can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
			url = cp.getTaskManagerRESTBaseURL();
			userName = cp.getAdminUser();
			adminPassword = cp.getAdminPassword();
		}
		serviceURL = url;
		this.task = task;
		ClientApplication clientApplication = new ClientApplication();
		Set<Object> s = new HashSet<Object>();
		// Without these providers, getEntity(JSONObject.class) in the request methods would have
		// no reader for the JSON response body.
		s.add(new JSON4JArrayProvider());
		s.add(new JSON4JObjectProvider());
		clientApplication.setSingletons(s);

		ClientConfig clientConfig = new ClientConfig().applications(new Application[] { clientApplication });
		// An explicit timeout always wins. Otherwise a Wink default of at most 60000 ms is
		// replaced by 0, and a larger default is kept.
		if (connectTimeout != null) {
			clientConfig.connectTimeout(connectTimeout.intValue());
		} else if (clientConfig.getConnectTimeout() <= 60000) {
			clientConfig.connectTimeout(0);
		}
		if (readTimeout != null) {
			clientConfig.readTimeout(readTimeout.intValue());
		} else if (clientConfig.getReadTimeout() <= 60000) {
			clientConfig.readTimeout(0);
		}
		BasicAuthSecurityHandler secHandler = new BasicAuthSecurityHandler();
		try {
			secHandler.setUserName(userName);
			// The stored admin password is decrypted here; any decryption failure stops
			// construction with a RuntimeException.
			secHandler.setPassword(Cryption.decrypt(adminPassword));
		} catch (Exception e) {
			TaskLogger.severe("TaskRequestor", "Constructor", "Decrypting", e);
			throw new RuntimeException(e);
		}
		try {
			secHandler.setSSLRequired(false);
		}
		// the method is not present in every Wink version
		catch (NoSuchMethodError e) {
			// ignore
		}
		clientConfig.handlers(new ClientHandler[] { secHandler });

		restClient = new RestClient(clientConfig);

		TaskLogger.fine("TaskRequestor", "Constructor", "Initialized REST client successfully.");
	}

	/**
	 * Ask TaskManager to resume a task.
	 * 
	 * @param normalReschedule
	 *            ex. startup or interval
	 * @param abnormalRestart
	 *            ex. dynamically change schedule
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean rescheduleTask(boolean normalReschedule, boolean abnormalRestart) {
		TaskLogger.fine("TaskRequestor", "rescheduleTask", "Enter rescheduleTask");
		ClientResponse cresponse = null;
		Boolean result = null;
		try {
			// Builds the form body. For example, normalReschedule=true gives
			// "operation=resume&normalReschedule=true", and that flag wins if both are true. Both
			// false gives just "operation=resume".
			StringBuffer sb = new StringBuffer();
			sb.append("operation");
			sb.append("=");
			sb.append("resume");
			if (normalReschedule) {
				sb.append("&");
				sb.append("normalReschedule");
				sb.append("=");
				sb.append("true");
			} else if (abnormalRestart) {
				sb.append("&");
				sb.append("abnormalRestart");
				sb.append("=");
				sb.append("true");
			}

			// The target is the base service URL joined with /tasks/ and the id of the task held
			// by this instance.
			String url = Utils.constructURL(serviceURL, null, "/tasks", "/", "" + task.getId());

			Resource resource = restClient.resource(url);
			resource.header("User-Agent", "ECM Task Manager (IBM Content Navigator)");
			TaskLogger.fine("TaskRequestor", "rescheduleTask", "Sending task request to " + url + "...");
			cresponse = resource.contentType("application/x-www-form-urlencoded")
					.accept(MediaType.APPLICATION_JSON_TYPE).post(sb.toString());

			if (cresponse.getStatusCode() != 200) {
				throw new RuntimeException("HTTP error " + cresponse.getStatusCode() + ": " + cresponse.getMessage());
			}
			JSONObject returnObj = cresponse.getEntity(JSONObject.class);
			// The JSON "result" member is cast to Boolean and auto-unboxed on return.
			result = (Boolean) returnObj.get("result");
			TaskLogger.fine("TaskRequestor", "rescheduleTask", "Got a response : " + returnObj);

			return result;
		} catch (Throwable tr) {
			TaskLogger.severe("TaskRequestor", "rescheduleTask", "Unexpected", tr);
			// Every Throwable, including the non-200 RuntimeException above, is logged and
			// rewrapped, so callers only ever see a RuntimeException.
			throw new RuntimeException(tr);
		} finally {
			// Logs the response object, which is still null when the request itself threw.
			TaskLogger.fine("TaskRequestor", "rescheduleTask", "Exit rescheduleTask: result=" + cresponse);
		}

	}

	/**
	 * Posts "operation=executeNow" to the task's URL and returns the Boolean "result" from the
	 * JSON reply, with the same error wrapping as rescheduleTask.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean executeTask() {
		TaskLogger.fine("TaskRequestor", "executeTask", "Enter executeTask");
		ClientResponse cresponse = null;
		Boolean result = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("operation");
			sb.append("=");
			sb.append("executeNow");

			String url = Utils.constructURL(serviceURL, null, "/tasks", "/", "" + task.getId());

			Resource resource = restClient.resource(url);
			resource.header("User-Agent", "ECM Task Manager (IBM Content Navigator)");
			TaskLogger.fine("TaskRequestor", "executeTask",
					"Sending task request to " + url + "  POST BODY=>" + sb.toString());
			cresponse = resource.contentType("application/x-www-form-urlencoded")
					.accept(MediaType.APPLICATION_JSON_TYPE).post(sb.toString());

			if (cresponse.getStatusCode() != 200) {
				throw new RuntimeException("HTTP error " + cresponse.getStatusCode() + ": " + cresponse.getMessage());

			}
			TaskLogger.fine("TaskRequestor", "executeTask",
					"Got a response : " + cresponse.getStatusCode() + " " + cresponse.getMessage());

			JSONObject returnObj = (JSONObject) cresponse.getEntity(JSONObject.class);
			result = (Boolean) returnObj.get("result");

			TaskLogger.fine("TaskRequestor", "executeTask", "Got a response : " + returnObj);

			return result;
		} catch (Throwable tr) {
			TaskLogger.severe("TaskRequestor", "executeTask", "Unexpected", tr);
			throw new RuntimeException(tr);
		} finally {
			TaskLogger.fine("TaskRequestor", "executeTask", "Exit executeTask: result=" + cresponse);
		}

	}

	/**
	 * Targets the taskID argument rather than the held task. For errorCode 42 the body is
	 * "operation=addTaskError&taskErrID=42&taskErrMsg=" followed by the encoded message, and the
	 * whole JSON reply is returned.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JSONObject addTaskError(long taskID, long errorCode, String errorMessage) {
		StringBuffer sb = new StringBuffer();
		sb.append("operation");
		sb.append("=");
		sb.append("addTaskError");

		sb.append("&");
		sb.append("taskErrID");
		sb.append("=");
		sb.append("" + errorCode);

		sb.append("&");

		sb.append("taskErrMsg");
		sb.append("=");
		// The message is URL-encoded because free text could otherwise contain & or = and break
		// the form fields.
		sb.append(Utils.UrlEncodeString(errorMessage));

		String url = Utils.constructURL(serviceURL, null, "/tasks", "/", taskID + "");

		ClientResponse cresponse = null;
		try {
			Resource resource = restClient.resource(url);
			resource.header("User-Agent", "ECM Task Manager (IBM Content Navigator)");

			TaskLogger.fine("TaskRequestor", "addTaskError",
					"Sending task request to " + url + "  POST BODY=>" + sb.toString());
			cresponse = resource.contentType("application/x-www-form-urlencoded")
					.accept(MediaType.APPLICATION_JSON_TYPE).post(sb.toString());

			if (cresponse.getStatusCode() != 200) {
				throw new RuntimeException("HTTP error " + cresponse.getStatusCode() + ": " + cresponse.getMessage());

			}
			return cresponse.getEntity(JSONObject.class);

		} catch (Throwable tr) {
			TaskLogger.severe("TaskRequestor", "addTaskError", "Unexpected", tr);
			throw new RuntimeException(tr);
		} finally {
			TaskLogger.fine("TaskRequestor", "addTaskError", "Exit addTaskError: result=" + cresponse);
		}

	}

	/**
	 * Uses a plain HttpURLConnection with no credentials. It returns true as soon as the response
	 * body can be read, and false on connect or other errors. Only read or connect timeouts are
	 * retried, up to 3 attempts.
	 */
	public static boolean sendPing(Server server) {
		int retry = 3;
		while (retry > 0) {
			URL url = null;
			String result = "";
			try {
				if (server.getServerURL() == null || server.getServerURL().isEmpty()) {
					url = new URL(server.getProtocol() + "://" + server.getName() + ":" + server.getPort()
							+ "/taskManagerWeb/api/v1/tasks/ping");

				} else {
					url = new URL(server.getServerURL() + "tasks/ping");
				}
				TaskLogger.finer("TaskRequestor", "sendPing", "Ping url=" + url + "...");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(30000);
				// getInputStream throws on an error status, so reaching the read loop means the
				// server answered successfully. The body itself is only drained.
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				try {
					String line;
					while ((line = rd.readLine()) != null) {
						result += line;
					}
				} finally {
					rd.close();
				}
				return true;
			} catch (SocketTimeoutException e) {
				// Only timeouts consume a retry; three timeouts in a row end the loop and return
				// false.
				retry--;
				TaskLogger.fine("TaskRequestor", "sendPing", "Timedout Ping retry=" + retry + "..");
			} catch (ConnectException e) {
				TaskLogger.warning("TaskRequestor", "sendPing", "Can not connect to " + url);
				return false;
			} catch (Exception e) {
				TaskLogger.warning("TaskRequestor", "sendPing", "Exception", e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Same URL rules and retry policy as sendPing, but it goes through a Wink client with basic
	 * auth. Success requires a 200 status, and any other status returns false without retrying.
	 */
	public static boolean sendPingFromWink(Server server) {
		int retry = 3;
		String result = "";
		while (retry > 0) {
			URL url = null;
			try {
				if (server.getServerURL() == null || server.getServerURL().isEmpty()) {
					url = new URL(server.getProtocol() + "://" + server.getName() + ":" + server.getPort()
							+ "/taskManagerWeb/api/v1/tasks/ping");

				} else {
					url = new URL(server.getServerURL() + "tasks/ping");
				}
				TaskLogger.fine("TaskRequestor", "sendPing", "Ping url=" + url + "...");

				int connectTimeout = 8 * 1000; // 8 sec
				int readTimeout = 30 * 1000; // 30 sec
				// A fresh requestor is built on every attempt, with no task and 8 s connect and 30
				// s read timeouts. Its construction can block while ContextParams is unloaded.
				TaskRequestor taskReq = new TaskRequestor(ContextParams.getShardInstance().getTaskManagerRESTBaseURL(),
						null, connectTimeout, readTimeout);
				// The ping URL is absolute, so the requestor's base service URL does not shape
				// this request; only its client configuration and credentials are used.
				Resource res = taskReq.restClient.resource(url.toString());
				ClientResponse resp = res.get();
				result = resp.getEntity(String.class);
				int status = resp.getStatusCode();
				if (status == 200) {
					return true;
				}
				return false;
			} catch (ClientRuntimeException e) {
				// Wink wraps transport errors, so the cause and its cause are both checked to
				// classify a connect failure or a timeout.
				Throwable cause = e.getCause();
				Throwable cause2 = (cause != null) ? cause.getCause() : null;
				if (cause instanceof ConnectException || cause2 instanceof ConnectException) {
					TaskLogger.warning("TaskRequestor", "sendPing", "Can not connect to " + url);
					return false;
				} else if (cause instanceof SocketTimeoutException || cause2 instanceof SocketTimeoutException) {
					// A timeout at either wrapping level consumes one of the three retries and
					// loops again.
					retry--;
					TaskLogger.fine("TaskRequestor", "sendPing", "Timedout Ping retry=" + retry + "..");

				} else {
					TaskLogger.warning("TaskRequestor", "sendPing", "ClientRuntimeException: " + e.getMessage());
					return false;
				}
			} catch (Exception e) {
				TaskLogger.warning("TaskRequestor", "sendPing", "Exception", e);
				return false;
			}
		}
		return false;
	}

}
