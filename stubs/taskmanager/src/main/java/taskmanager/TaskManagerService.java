// Stand-in for the Task Manager service (the server application taskManagerWeb that the web app
// schedules its background tasks on): a small working replacement on 025_task's own framework. It keeps
// the tasks, their execution records, errors and audits in the framework's entities (the persistence
// unit TaskManager of 025_task), runs each task when it is due through
// Utils.createClassLoaderAndScheduleTask on a thread-pool work manager, loading the task classes from the
// jars of 005_ibm and 002_ibm, and answers the REST calls of the framework's client (TaskRequestor) on
// http://localhost:8085/taskManagerWeb/api/v1/. The client API com.ibm.icm.edc.api hands on to it
// in-process. It runs in the web app's process and class loader (its listener is declared by the
// container's override-web.xml), so the tasks work on the same in-process repositories as the web app.
package taskmanager;

import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.ResourcesLocator;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.Server;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskAudit;
import com.ibm.ecm.task.entities.TaskExecutionRecord;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;
import com.ibm.ecm.task.facade.impl.TaskWorkItemManager;
import com.ibm.ecm.task.utils.MailSender;
import com.ibm.ecm.task.utils.Utils;
import com.ibm.ecm.util.security.Cryption;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.security.auth.Subject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.SecurityContext;

public class TaskManagerService implements ServletContextListener {

	public static final int PORT = 8085;
	public static final String URL = "http://localhost:" + PORT + "/taskManagerWeb/api/v1/";
	static final String UNIT = "TaskManager";
	/** The service's administrator, a user of the application server's registry. */
	static final String ADMIN = "p8admin";
	private static final String ADMIN_PASSWORD = "p8admin";
	/** The jars of the task classes, under the reactor root (system property navigator.reactorRoot). */
	private static final String[] TASK_JARS = { "005_ibm/target/005_ibm-1.0.jar", "002_ibm/target/002_ibm-1.0.jar" };
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static EntitiesMediator db;
	private static ThreadPoolWorkManager workManager;
	private static Server server;
	/** When each scheduled task is due next (task id to epoch milliseconds). */
	private static final Map<Long, Long> due = new ConcurrentHashMap<Long, Long>();

	public void contextInitialized(ServletContextEvent event) {
		start();
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	public static synchronized void start() {
		if (db != null)
			return;
		try {
			ContextParams cp = ContextParams.getShardInstance();
			cp.setIsTaskManagerEnabled(true);
			cp.setPersistenceUnit(UNIT);
			cp.setTaskManagerRESTBaseURL(URL);
			cp.setLogLevel(Level.INFO);
			File logs = new File(System.getProperty("java.io.tmpdir"), "taskmanager-logs");
			logs.mkdirs();
			cp.setLogfileDirectory(logs);
			cp.setKeyMaterialBasePath(keyMaterialBasePath());
			cp.setAdminUser(ADMIN);
			Cryption.loadDefaultKey();
			cp.setAdminPassword(Cryption.encrypt(ADMIN_PASSWORD));
			// the notification e-mail goes through the mail session the server binds (the start's mail/CNMailSession)
			cp.setMailSessionJNDI("mail/CNMailSession");
			MailSender.init(new InitialContext());
			// the work manager the application server binds for the Task Manager: there is no naming
			// service here, so it goes into the framework's resource cache
			workManager = new ThreadPoolWorkManager();
			Field field = ResourcesLocator.class.getDeclaredField("commonJWorkManager");
			field.setAccessible(true);
			field.set(null, workManager);
			db = ResourcesLocator.getEntitiesMediator();
			server = db.getNewServer();
			server.setName("localhost");
			server.setPort((long) PORT);
			server.setProtocol("http");
			server.setServerURL(URL);
			server.setProcessID(Utils.getProcessId());
			server.setStatus(1L);
			server.setLastAccessTime(new Timestamp(System.currentTimeMillis()));
			db.createServer(server);

			HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			http.createContext("/taskManagerWeb/api/v1/tasks/", TaskManagerService::handle);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "Task Manager timer");
				thread.setDaemon(true);
				return thread;
			});
			timer.scheduleWithFixedDelay(TaskManagerService::fireDueTasks, 1, 1, TimeUnit.SECONDS);
		} catch (Exception e) {
			db = null;
			throw new IllegalStateException("The Task Manager service could not start", e);
		}
	}

	/** The web app's folder of key material (its setting keyMaterialBasePath), which the tasks decrypt with. */
	private static String keyMaterialBasePath() {
		String settings = System.getProperty("settings.navigator.default", "");
		for (String setting : settings.split(";"))
			if (setting.startsWith("keyMaterialBasePath="))
				return setting.substring("keyMaterialBasePath=".length());
		return null;
	}

	private static final class UserPrincipal implements Principal {
		private final String name;

		UserPrincipal(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private static SecurityContext as(final String user) {
		return new SecurityContext() {
			public Principal getUserPrincipal() {
				return new UserPrincipal(user);
			}

			/** The administrator is in the roles the framework asks for, TaskAdmins and TaskAuditors. */
			public boolean isUserInRole(String role) {
				return ADMIN.equalsIgnoreCase(user);
			}

			public boolean isSecure() {
				return false;
			}

			public String getAuthenticationScheme() {
				return SecurityContext.BASIC_AUTH;
			}
		};
	}

	private static JSONObject content(Object content) {
		JSONObject answer = new JSONObject();
		answer.put("content", content);
		return answer;
	}

	private static Task task(long taskId) {
		Task task = db.findTaskById(taskId);
		if (task == null)
			throw new IllegalArgumentException("There is no task " + taskId);
		return task;
	}

	/** The task, if the user may work on it: 025_task's rule, its creator or a task administrator. */
	private static Task task(String user, long taskId) {
		Task task = task(taskId);
		allowed(() -> Utils.checkForParticularTaskAccess(as(user), task.getCreatedBy()));
		return task;
	}

	/** 025_task's access rule; a refusal is answered as the service answers it, 401. */
	private static void allowed(Runnable rule) {
		try {
			rule.run();
		} catch (WebApplicationException e) {
			throw new IllegalStateException("HTTP " + e.getResponse().getStatus() + ": the user is not authorized");
		}
	}

	private static void audit(String user, Long taskId, String action, String info) {
		TaskAudit audit = db.getNewAudit();
		audit.setOriginator(user);
		audit.setEventDate(new Timestamp(System.currentTimeMillis()));
		audit.setEventType("Task");
		audit.setEventAction(action);
		audit.setStatus("success");
		audit.setEventInfo(info);
		audit.setTaskID(taskId);
		db.createAudit(audit);
	}

	// ---------------------------------------------------------------- the calls of the client API

	public static JSONObject ping(String user) {
		JSONObject roles = new JSONObject();
		boolean admin = ADMIN.equalsIgnoreCase(user);
		roles.put("isTaskAdmin", admin);
		roles.put("isTaskUser", user != null);
		roles.put("isTaskAuditor", admin);
		return content(roles);
	}

	public static JSONObject schedule(String user, JSONObject taskRequest) {
		long[] error = { 0 };
		String[] message = { null };
		Task task = Utils.createNewTaskRecordFrom(db, as(user), taskRequest, error, message);
		if (error[0] != 0)
			throw new IllegalArgumentException(message[0]);
		task.setServerID(server.getId());
		task.setStatus(256L);
		task.setTimerHandle("timer");
		db.manageTask(task);
		due.put(task.getId(), task.getStartTime().getTime());
		audit(user, task.getId(), "schedule", task.getName());
		return content(Utils.createTaskJSONObject(db, as(user), db.findTaskById(task.getId())));
	}

	/** With a request, the task takes its values and is scheduled anew; without one, it resumes. */
	public static JSONObject reschedule(String user, long taskId, JSONObject taskRequest) {
		Task task = task(user, taskId);
		if (taskRequest != null) {
			try {
				JSONObject taskInfo = JSONObject.parse(task.getTaskInfo());
				taskInfo.putAll(taskRequest);
				task.setTaskInfo(taskInfo.serialize(false));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			Utils.refreshTaskScheduleFrom(db, new long[1], new String[1], task);
		}
		task.setStatus(256L);
		task.setTimerHandle("timer");
		db.updateTask(task);
		due.put(taskId, taskRequest != null ? task.getStartTime().getTime() : System.currentTimeMillis());
		audit(user, taskId, "reschedule", task.getName());
		return content(Utils.createTaskJSONObject(db, as(user), db.findTaskById(taskId)));
	}

	public static JSONObject retrieve(String user, long taskId) {
		return content(Utils.createTaskJSONObject(db, as(user), task(user, taskId)));
	}

	public static JSONObject listTasks(String user, String where, String orderBy, int page, int pageSize) {
		return content(Utils.getTaskListJSONArray(db, as(user), query("TASK", where, orderBy, Task.class, page, pageSize)));
	}

	public static JSONObject listAudits(String user, String where, String orderBy, int page, int pageSize) {
		allowed(() -> Utils.checkForParticularAuditAccess(db, as(user)));
		return content(Utils.getAuditListJSONArray(as(user), query("TASKAUDIT", where, orderBy, TaskAudit.class, page, pageSize)));
	}

	public static JSONObject listExecutionRecords(String user, long taskId) {
		task(user, taskId);
		JSONArray records = new JSONArray();
		for (TaskExecutionRecord record : db.getTaskExecutionRecordsByTaskID(taskId))
			records.add(Utils.createTaskExecutionRecordJSONObject(db, as(user), record));
		return content(records);
	}

	/** A running task pauses after its current step (status pausing); one that waits is paused at once. */
	public static void pause(String user, long taskId) {
		Task task = task(user, taskId);
		due.remove(taskId);
		task.setStatus(task.getStatus() != null && task.getStatus() == 16L ? 8L : 64L);
		db.updateTask(task);
		audit(user, taskId, "pause", task.getName());
	}

	public static void delete(String user, long taskId, boolean deleteBatches, boolean deleteErrors) {
		Task task = task(user, taskId);
		due.remove(taskId);
		db.deleteTask(taskId, deleteBatches, deleteErrors);
		audit(user, taskId, "delete", task.getName());
	}

	public static void deleteErrors(String user, long taskId) {
		task(user, taskId);
		db.deleteTaskErrors(taskId);
		audit(user, taskId, "deleteErrors", task(taskId).getName());
	}

	/** The rows of the table that the caller's condition and order (SQL on the table's columns) select. */
	private static <T> List<T> query(String table, String where, String orderBy, Class<T> type, int page, int pageSize) {
		EntityManager em = ResourcesLocator.getEntityManagerFactory(UNIT).createEntityManager();
		try {
			String sql = "SELECT * FROM " + table + (where == null || where.isEmpty() ? "" : " WHERE " + where)
					+ (orderBy == null || orderBy.isEmpty() ? "" : " ORDER BY " + orderBy);
			Query query = em.createNativeQuery(sql, type);
			query.setFirstResult(page * pageSize);
			query.setMaxResults(pageSize);
			@SuppressWarnings("unchecked")
			List<T> rows = query.getResultList();
			return rows;
		} finally {
			em.close();
		}
	}

	// ---------------------------------------------------------------- running the tasks

	/** The timer: each due task is run through the service's REST API, as the framework's client calls it. */
	private static void fireDueTasks() {
		long now = System.currentTimeMillis();
		for (Map.Entry<Long, Long> entry : due.entrySet()) {
			if (entry.getValue() <= now && due.remove(entry.getKey(), entry.getValue())) {
				try {
					Utils.excuteTask(db, entry.getKey());
				} catch (Exception e) {
					TaskLogger.severe("TaskManagerService", "fireDueTasks", "Task " + entry.getKey(), e);
				}
			}
		}
	}

	/** Runs the task now; a recurring task is due again a period later, till its end time. */
	static void execute(long taskId) throws Exception {
		Task task = task(taskId);
		long mode = task.getTaskMode() == null ? 0L : task.getTaskMode();
		if (mode == 1L || mode == 4L) {
			long period = mode == 1L ? task.getRepeatPeriod() : DAY;
			long next = task.getStartTime().getTime();
			while (next <= System.currentTimeMillis())
				next += period;
			if (task.getEndTime() != null && next > task.getEndTime().getTime()) {
				task.setTimerHandle("done");
			} else {
				task.setTimerHandle("timer");
				due.put(taskId, next);
			}
			db.updateTask(task);
		}
		audit(task.getCreatedBy(), taskId, "execute", task.getName());
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(TaskManagerService.class.getClassLoader());
		// the task runs as the user who scheduled it, whom the application server knows
		Subject creator = new Subject();
		creator.getPrincipals().add(new UserPrincipal(task.getCreatedBy()));
		try {
			URL[] jars = taskJars();
			Subject.doAs(creator, (PrivilegedExceptionAction<Object>) () -> {
				Utils.createClassLoaderAndScheduleTask(workManager, db, jars, task, task.getHandlerName());
				return null;
			});
		} catch (PrivilegedActionException e) {
			throw e.getException();
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	private static URL[] taskJars() throws MalformedURLException {
		List<URL> jars = new ArrayList<URL>();
		String root = System.getProperty("navigator.reactorRoot", ".");
		for (String jar : TASK_JARS) {
			File file = new File(root, jar);
			if (file.isFile())
				jars.add(file.toURI().toURL());
		}
		return jars.toArray(new URL[jars.size()]);
	}

	// ---------------------------------------------------------------- the REST API of the framework's client

	/** GET tasks/ping; POST tasks/{id} with operation executeNow, resume or addTaskError (Basic authentication as the administrator). */
	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			String id = exchange.getRequestURI().getPath().substring("/taskManagerWeb/api/v1/tasks/".length());
			if ("ping".equals(id)) {
				answer = ping(null);
			} else if (!administrator(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				answer = Utils.createErrorObject("The user is not the Task Manager administrator");
			} else if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
				answer = Utils.createErrorObject("Only POST is served here");
			} else {
				Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				long taskId = Long.parseLong(id);
				String operation = form.get("operation");
				answer = new JSONObject();
				if ("executeNow".equals(operation)) {
					execute(taskId);
				} else if ("resume".equals(operation)) {
					reschedule(ADMIN, taskId, null);
				} else if ("addTaskError".equals(operation)) {
					Utils.addTaskError(db, taskId, Long.valueOf(form.get("taskErrID")), form.get("taskErrMsg"));
				} else {
					throw new IllegalArgumentException("Unknown operation " + operation);
				}
				answer.put("result", Boolean.TRUE);
			}
		} catch (Exception e) {
			status = 500;
			answer = Utils.createErrorObject(e, null);
		}
		byte[] body = answer.serialize().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean administrator(String authorization) {
		String[] idPassword = Utils.getIdPassFromCredentials(authorization);
		return idPassword != null && idPassword.length == 2 && ADMIN.equals(idPassword[0]) && ADMIN_PASSWORD.equals(idPassword[1]);
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
