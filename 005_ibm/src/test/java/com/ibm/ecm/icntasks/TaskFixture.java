package com.ibm.ecm.icntasks;

import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.crypto.CryptoHelper;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.icntasks.util.TaskUtils;
import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.ResourcesLocator;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.BatchesEntityListener;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskAudit;
import com.ibm.ecm.task.entities.TaskEntityListener;
import com.ibm.ecm.task.entities.TaskError;
import com.ibm.ecm.task.entities.TaskExecutionRecord;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;
import com.ibm.ecm.task.facade.impl.TaskStatusListener;
import com.ibm.ecm.task.utils.Utils;
import com.ibm.json.java.JSONObject;

import commonj.work.Work;
import commonj.work.WorkEvent;
import commonj.work.WorkItem;
import commonj.work.WorkListener;
import commonj.work.WorkManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;

/**
 * What the Task Manager gives 005's tasks, in memory: the web app's configuration (the test
 * resource TaskConfiguration.properties, copied to a folder under target/ with the master key), the
 * task tables, and a work manager that runs scheduled work at once on the calling thread. run
 * starts a task as the Task Manager does: handler made by name, status listener, work manager.
 */
public final class TaskFixture {

	public static final String P8_URI = "http://localhost/wsi/FNCEWS40MTOM/";
	public static final Path HOME;
	public static final Tables db;

	static {
		try {
			HOME = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "tasks").toAbsolutePath();
			System.setProperty(com.ibm.ecm.util.security.Cryption.KEY_FILE_PROPERTY, HOME.resolve("cryption.key").toString());
			ContextParams cp = ContextParams.getShardInstance();
			cp.setLogfileDirectory(HOME.toFile());
			cp.setKeyMaterialBasePath(HOME.toString());
			db = new Tables();
			Path config = HOME.resolve("TaskConfiguration.properties");
			try (InputStream in = TaskFixture.class.getResourceAsStream("/TaskConfiguration.properties")) {
				Files.copy(in, config, StandardCopyOption.REPLACE_EXISTING);
			}
			Config.initialize("true", config.toString());
			CryptoHelper.initialize(HOME);
			// the proxy passwords, kept encrypted as the admin desktop saves them
			String[][] proxies = { { "p8repo", "p8admin" }, { "p8target", "p8admin" }, { "p8locked", "wrong" }, { "cmrepo", "password" } };
			for (String[] proxy : proxies) {
				RepositoryConfig repository = repository(proxy[0]);
				repository.setTaskManagerProxyPwd(proxy[1]);
				repository.save();
			}
			// the Task Manager's own copy of the configuration and its data key, as the tasks load it
			TaskUtils.initializeICNConfig(true);
			setLocated("commonJWorkManager", new CallingThreadWorkManager());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private TaskFixture() {
	}

	/** Empties the tables and hands them to the Task Manager's resource locator. */
	public static Tables install() throws Exception {
		db.clear();
		setLocated("entitiesMediator", db);
		return db;
	}

	public static RepositoryConfig repository(String id) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("application", "navigator");
		request.addParameter("repositoryId", id);
		return Config.getRepositoryConfig(request);
	}

	/** A secret as the web app puts it in a task request: encrypted with the task manager data key. */
	public static String encrypt(String secret) {
		return CryptoHelper.cipher("taskManager").encrypt(secret);
	}

	/** A new one-time task of the handler class, stored as the Task Manager stores a scheduled task. */
	public static Task task(Class<? extends BaseTask> handler, JSONObject specificTaskRequest) {
		JSONObject info = new JSONObject();
		info.put("specificTaskRequest", specificTaskRequest);
		Task task = new Task();
		task.setId(db.ids.incrementAndGet());
		task.setName(handler.getSimpleName());
		task.setHandlerName(handler.getName());
		task.setCreatedBy("p8admin");
		task.setTaskMode(0L);
		task.setLoggingLevel("FINE");
		task.setTaskInfo(info.toString());
		db.updateTask(task);
		return db.findTaskById(task.getId());
	}

	/**
	 * Runs the task as the Task Manager does and returns it as stored afterwards. The work runs in
	 * the security context of the user who scheduled it (the creator, p8admin), which the work
	 * manager of the app server carries over to the work: the content engine sees it as the
	 * ambient subject.
	 */
	public static Task run(Task task) throws Exception {
		final BaseTask worker = Utils.instantiateTaskHandlerInstance(task, TaskFixture.class.getClassLoader(), task.getHandlerName());
		final TaskStatusListener listener = new TaskStatusListener(task, worker);
		Subject.doAs(p8admin(), (PrivilegedAction<Object>) () -> ResourcesLocator.getCommonJWorkManager().schedule(worker, listener));
		return db.findTaskById(task.getId());
	}

	private static Subject p8admin() {
		return UserContext.createSubject(Factory.Connection.getConnection(P8_URI), "p8admin", "p8admin", null);
	}

	/** Runs the action signed in to the content engine as p8admin (to set up or look at data). */
	public static <T> T asP8Admin(Callable<T> action) throws Exception {
		UserContext.get().pushSubject(p8admin());
		try {
			return action.call();
		} finally {
			UserContext.get().popSubject();
		}
	}

	public static ObjectStore objectStore(String name) {
		return Factory.ObjectStore.fetchInstance(Factory.Domain.fetchInstance(Factory.Connection.getConnection(P8_URI), null, null), name, null);
	}

	public static void setLocated(String field, Object value) throws Exception {
		Field f = ResourcesLocator.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The task tables: rows are copies, as the database gives detached entities. */
	public static class Tables extends EntitiesMediator {
		final AtomicLong ids = new AtomicLong();
		public final Map<Long, Task> tasks = new ConcurrentHashMap<Long, Task>();
		public final List<Batches> batches = new CopyOnWriteArrayList<Batches>();
		public final List<TaskError> errors = new CopyOnWriteArrayList<TaskError>();
		public final List<TaskAudit> audits = new CopyOnWriteArrayList<TaskAudit>();

		void clear() {
			tasks.clear();
			batches.clear();
			errors.clear();
			audits.clear();
		}

		private static Task copy(Task task) {
			Task copy = new Task();
			copy.clone(task);
			copy.setId(task.getId());
			return copy;
		}

		private static Batches copy(Batches batch) {
			Batches copy = new Batches();
			copy.clone(batch);
			copy.setId(batch.getId());
			return copy;
		}

		@Override
		public Task findTaskById(Long id) {
			Task task = tasks.get(id);
			return task == null ? null : copy(task);
		}

		@Override
		public Task getTaskInfo(Long id) {
			return copy(tasks.get(id));
		}

		@Override
		public void updateTask(Task task) {
			new TaskEntityListener().onPreUpdate(task);
			tasks.put(task.getId(), copy(task));
		}

		@Override
		public void createBatches(Batches batch) {
			new BatchesEntityListener().preUpdate(batch);
			batch.setId(ids.incrementAndGet());
			batches.add(copy(batch));
		}

		@Override
		public void updateBatches(Batches batch) {
			new BatchesEntityListener().preUpdate(batch);
			for (int i = 0; i < batches.size(); i++)
				if (batches.get(i).getId().equals(batch.getId()))
					batches.set(i, copy(batch));
		}

		@Override
		public List<Batches> getBatchesByTaskID(Long taskID, int pageSize, int pageNumber) {
			return getBatchesNotWithStatus(taskID, null, pageSize, pageNumber);
		}

		@Override
		public List<Batches> getBatchesNotWithStatus(Long taskID, Long status, int pageSize, int pageNumber) {
			List<Batches> result = new ArrayList<Batches>();
			for (Batches batch : batches)
				if (batch.getTaskID().equals(taskID) && !batch.getStatus().equals(status))
					result.add(copy(batch));
			result.sort((a, b) -> a.getSequenceId().compareTo(b.getSequenceId()));
			return result;
		}

		@Override
		public void createTaskError(TaskError error) {
			errors.add(error);
		}

		@Override
		public void createAudit(TaskAudit audit) {
			audits.add(audit);
		}

		@Override
		public void updateAudit(TaskAudit audit) {
		}

		@Override
		public void createTaskExecutionRecord(TaskExecutionRecord record) {
		}

		@Override
		public void updateTaskExecutionRecord(TaskExecutionRecord record) {
		}
	}

	/** Runs each scheduled work at once and tells its listener, as an app server does. */
	static class CallingThreadWorkManager implements WorkManager {
		public WorkItem schedule(final Work work, WorkListener listener) {
			final WorkItem item = new WorkItem() {
			};
			WorkEvent event = () -> item;
			listener.workAccepted(event);
			listener.workStarted(event);
			try {
				work.run();
			} finally {
				listener.workCompleted(event);
			}
			return item;
		}

		public boolean waitForAll(Collection<WorkItem> items, long timeout) {
			return true;
		}

		public Collection<WorkItem> waitForAny(Collection<WorkItem> items, long timeout) {
			return new ArrayList<WorkItem>(items);
		}
	}
}
