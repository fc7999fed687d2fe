/*
 * Static helpers for a task-management web service, with one shared field. They turn JSON task
 * requests into Task records, check those requests, and convert task, server, batch, audit, error
 * and execution entities into JSON responses. They enforce creator and role checks through the
 * JAX-RS SecurityContext and decode Basic authorization headers. For task handlers,
 * buildURLEntriesForTaskClassLoader picks jar and directory URLs under the dropins directory,
 * createClassLoaderAndScheduleTask builds a class loader over them, and
 * instantiateTaskHandlerInstance loads and constructs the handler before it is scheduled on a
 * commonj WorkManager. The only shared state is currentServer, which getServerInformation writes
 * and getCurrentServer reads, both under the class lock.
 */
package com.ibm.ecm.task.utils;

import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.ResourcesLocator;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Server;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskAudit;
import com.ibm.ecm.task.entities.TaskError;
import com.ibm.ecm.task.entities.TaskExecutionRecord;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;
import com.ibm.ecm.task.facade.impl.TaskStatusListener;
import com.ibm.ecm.task.utils.security.CryptionException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import commonj.work.WorkManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.ScheduleExpression;
import javax.ejb.TimerHandle;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.wink.common.model.multipart.InPart;

public final class Utils {

	/**
	 * Server row for this JVM, as most recently registered or refreshed by getServerInformation.
	 * It stays null until that method has run, and it is read only through the synchronized
	 * getCurrentServer.
	 */
	private static Server currentServer;
	
	/**
	 * Persists one TaskError row for a task, with the creation time set to now. Any failure is
	 * logged and rethrown wrapped in a RuntimeException, so the caller's error handling itself can
	 * fail. A null errorMessage fails at the length check and surfaces the same way.
	 */
	public static final void addTaskError(EntitiesMediator entitiesMediator, Long taskID, Long errorCode, String errorMessage) {
		TaskLogger.finer("Utils", "addTaskError", "Enter addTaskError: entitiesMediator="+entitiesMediator+", taskID="+taskID+", errorCode="+errorCode+", errorMessage="+errorMessage);
		try {
			TaskLogger.finer("Utils", "addTaskError", "adding a task error: " + errorMessage);
			TaskError taskError = entitiesMediator.getNewTaskError();
			taskError.setErrorCode(errorCode);
			// just in case
			if (errorMessage.length() > Constants.MAX_ERROR_MESSAGE_LENGTH) {
				// Cuts the message to the column limit. For example, a message longer than
				// MAX_ERROR_MESSAGE_LENGTH keeps only its first MAX_ERROR_MESSAGE_LENGTH
				// characters.
				errorMessage = errorMessage.substring(0, Constants.MAX_ERROR_MESSAGE_LENGTH);
			}
			taskError.setErrorMessage(errorMessage);
			taskError.setCreateTime(new java.sql.Timestamp(System.currentTimeMillis()));
			taskError.setTaskID(taskID);
			entitiesMediator.createTaskError(taskError);
		}
		catch (Exception e) {
			TaskLogger.severe("Utils", "addTaskError", "addTaskError", e);
			throw new RuntimeException(e);
		}
		finally {
			TaskLogger.finer("Utils", "addTaskError", "Exit addTaskError");
		}
	}

	/**
	 * Writes the timer handle with Java serialization and returns the bytes as a Base64 string,
	 * which can be stored as text on a task. deserializeTimerHandle reverses it. An IOException is
	 * rethrown unchecked.
	 */
	public static String serializeTimerHandle(TimerHandle handle) {
	     ByteArrayOutputStream fos= null;
	    ObjectOutputStream out = null;
	    	try 
			{
	    		fos = new ByteArrayOutputStream();
				out = new ObjectOutputStream(fos);
				out.writeObject(handle);
	
				// The object stream is closed before toByteArray is read, so all buffered object
				// data has been flushed into the byte array.
				out.close();
				
				System.err.println("TimerHandle Persisted");
				return Base64.encodeBase64String(fos.toByteArray());
	    	}
	    	catch(IOException ex)
		      {
	    		throw new RuntimeException(ex);
		     }
	    	}
	
	/**
	 * Inverse of serializeTimerHandle: Base64-decodes the string and reads back one serialized
	 * object, cast to TimerHandle. Any failure, including a ClassCastException or
	 * ClassNotFoundException, is rethrown as a RuntimeException.
	 */
	public static TimerHandle deserializeTimerHandle(String serializedDataString) 
	{
		byte[] serializedData = Base64.decodeBase64(serializedDataString);
		
		ByteArrayInputStream fis = null;
	    ObjectInputStream in = null;
	    TimerHandle handle = null;
	    try
	    {
	        fis = new ByteArrayInputStream(serializedData);
	        in = new ObjectInputStream(fis);
	        handle = (TimerHandle) in.readObject();
	        in.close();
	        return handle;
	     }
	    catch(Exception ex)
	     {
			throw new RuntimeException(ex);
	     }
	}
	
	
	/**
	 * Returns a string of exactly indent spaces. Zero or a negative indent gives an empty string.
	 * It is used by prettyPrintJONObject to build its indentation.
	 */
	private static final String applySpaces(int indent) {
		TaskLogger.finer("Utils", "applySpaces", "Enter applySpaces: indent="+indent);
		String result = null;
		try {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<indent; i++) {
				sb.append(" ");
			}
			result = sb.toString();
			return result;
		}
		finally {
			TaskLogger.finer("Utils", "applySpaces", "Exit applySpaces: result="+result);
		}
	}

	/**
	 * Chooses the class-path URLs for a task's handler. If dropinsDir holds a map.properties file,
	 * the task's handler class name is looked up as a key, and its value names a subdirectory.
	 * That subdirectory, its direct files and its direct subdirectories become the entries.
	 * Without a file or a matching key, dropinsDir and its direct files are used, and its
	 * subdirectories are left out. If a key matches but its subdirectory does not exist, the
	 * result is an empty array.
	 */
	public static final URL[] buildURLEntriesForTaskClassLoader(Task task, File dropinsDir) {
		TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Enter buildURLEntriesForTaskClassLoader: task="+task+", dropinsDir="+dropinsDir);
		try {
			String subDirName = null;
			File mapFile = new File(dropinsDir, "map.properties");
			TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Checking for special map file: " + mapFile + "...");
			if (mapFile.exists() && mapFile.isFile()) {
				Properties mapClassToSubDir = new Properties();
				TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Loading map file: " + mapFile + "...");
				// The stream is closed in finally, so a malformed properties file cannot leave the
				// file handle open.
				FileInputStream mapIn = new FileInputStream(mapFile);
				try {
					mapClassToSubDir.load(mapIn);
				}
				finally {
					mapIn.close();
				}
				StringWriter sw = new StringWriter();
				mapClassToSubDir.list(new PrintWriter(sw));
				TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Map file content: " + sw.toString() );
				TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Looking for : " + task.getHandlerName());
				// The lookup uses the full handler name exactly as stored on the task. A line such
				// as com.x.MyHandler=myHandlerLibs would send that handler to
				// dropinsDir/myHandlerLibs.
				subDirName = mapClassToSubDir.getProperty(task.getHandlerName());
			}
			else {
				TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Not found map file: " + mapFile);
			}
			List<URL> urlCollection = new ArrayList<URL>();
			if (subDirName != null) {
				TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Found subDirName=" + subDirName);
				File f = new File(dropinsDir, subDirName);
				TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Searching for " + f.getAbsolutePath());
				if (f.exists() && f.isDirectory()) {
					// Passing true also adds each direct subdirectory as its own URL, for example
					// a classes folder. The subdirectories are not searched any deeper.
					collectURLs(f, urlCollection, true);
				}
				else {
					TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Not found " + f.getAbsolutePath());
				}
			}
			else {
				TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Not found entry for " + task.getHandlerName());
				// Passing false here means subdirectories of dropinsDir, including per-handler
				// ones named in a map file, do not join the shared class path.
				collectURLs(dropinsDir, urlCollection, false);
			}
			URL[] finalEntries = urlCollection.toArray(new URL[urlCollection.size()]);
			TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Final URL entries==>" + Arrays.toString(finalEntries));
			return finalEntries;
		}
		catch (IOException e) {
			TaskLogger.severe("Utils", "buildURLEntriesForTaskClassLoader", "Exception", e);
			throw new RuntimeException(e);
		}
		finally {
			TaskLogger.fine("Utils", "buildURLEntriesForTaskClassLoader", "Exit buildURLEntriesForTaskClassLoader");
		}
	}

	/**
	 * Renders the exception's full printed stack trace, with causes, into a string. Callers store
	 * it as a task error message, which addTaskError may then shorten.
	 */
	public static final String captureStackTrace(Exception e) {
		TaskLogger.finer("Utils", "captureStackTrace", "Enter captureStackTrace");
		String stackTrace = null;
		try {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			stackTrace = sw.toString();
			return stackTrace;
		}
		finally {
			TaskLogger.finer("Utils", "captureStackTrace", "Exit captureStackTrace: result="+stackTrace);
		}
	}

	/**
	 * Decodes a Basic authorization header into a two-element username and password array, or
	 * fails with HTTP 401. Both a decoding exception and any split that does not give exactly two
	 * parts lead to 401.
	 */
	public static final String[] checkAuthHeader(String authHeader) throws WebApplicationException {
		
		TaskLogger.finer("Utils", "checkAuthHeader", "Enter checkAuthHeader: authHeader="+(authHeader == null ? "null" : "****"));
		String[] result = null;
		try {			
			
				TaskLogger.finer("Utils", "checkAuthHeader", "Checking authHeader=>" + (authHeader == null ? "null" : "****"));
				String[] usernamePassword = null;
				try {
					usernamePassword = getUsernamePassword(authHeader);
				}
				catch (Exception e) {
					TaskLogger.severe("Utils", "checkAuthHeader", "Checking auth header", e);
					throw new WebApplicationException(Response.Status.UNAUTHORIZED);
				}

				// A null header gives a null array here, and credentials containing extra colons
				// split into more than two parts. For example, "user:pa:ss" gives three parts, so
				// both cases are rejected.
				if (usernamePassword == null || usernamePassword.length != 2) {
					throw new WebApplicationException(Response.Status.UNAUTHORIZED);
				}
				
			result = usernamePassword;
			return result;			
		}
		finally {
			TaskLogger.finer("Utils", "checkAuthHeader", "Exit checkAuthHeader: result="+result);
		}

	}
	
	/**
	 * Lets the call through only when the caller has the TaskAuditors role and otherwise throws
	 * 401. The mediator argument is not used in the check.
	 */
	public static final void checkForParticularAuditAccess(EntitiesMediator entitiesMediator, SecurityContext securityContext) {
		TaskLogger.finer("Utils", "checkForParticularAuditAccess", "Enter checkForParticularTaskAccess: entitiesMediator="+entitiesMediator+", securityContext="+securityContext);
		try {

			// check the role
			if (!securityContext.isUserInRole("TaskAuditors")) {
				throw new WebApplicationException(Response.Status.UNAUTHORIZED);
			}

		}
		finally {
			TaskLogger.finer("Utils", "checkForParticularAuditAccess", "Exit checkForParticularTaskAccess");
		}
	}
	
	/**
	 * Loads the task by id and applies the creator-or-admin check to its createdBy value. A
	 * missing task raises a plain RuntimeException instead of a 401.
	 */
	public static final void checkForParticularTaskAccess(EntitiesMediator entitiesMediator, SecurityContext securityContext, Long taskID) {
		TaskLogger.finer("Utils", "checkForParticularTaskAccess", "Enter checkForParticularTaskAccess: entitiesMediator="+entitiesMediator+", securityContext="+securityContext+", taskID="+taskID);
		try {

			// find the task
			Task task = entitiesMediator.findTaskById(taskID);
			if (task == null) {
				throw new RuntimeException("Task " + taskID + " not found!");
			}

			checkForParticularTaskAccess(securityContext, task.getCreatedBy());
		}
		finally {
			TaskLogger.finer("Utils", "checkForParticularTaskAccess", "Exit checkForParticularTaskAccess");
		}
	}
	
	/**
	 * Passes when the caller's principal name equals the task creator, ignoring case, or when the
	 * caller has the TaskAdmins role, and throws 401 otherwise. For example, principal "Alice"
	 * passes for creator "alice" without needing the admin role.
	 */
	public static final void checkForParticularTaskAccess(SecurityContext securityContext, String taskCreatorName) {
		TaskLogger.finer("Utils", "checkForParticularTaskAccess", "Enter checkForParticularTaskAccess: securityContext="+securityContext+", taskCreatorName="+taskCreatorName);
		try {

			// check the username and role
			
			if (!securityContext.getUserPrincipal().getName().equalsIgnoreCase(taskCreatorName)) {

				// if the user is not the creator -> you better be an admin!
				if (!securityContext.isUserInRole("TaskAdmins")) {
					throw new WebApplicationException(Response.Status.UNAUTHORIZED);
				}
			}

		}
		finally {
			TaskLogger.finer("Utils", "checkForParticularTaskAccess", "Exit checkForParticularTaskAccess");
		}
	}

	/**
	 * Adds every regular file at or below aFile to fileCollection, going through directories depth
	 * first. Directories themselves are never added, and a path that is neither a file nor a
	 * directory adds nothing.
	 */
	public static final void collectFiles(File aFile, List<File> fileCollection) {
		if (aFile.isFile()) {
			fileCollection.add(aFile);
		}
		else if (aFile.isDirectory()) {
			File[] listOfFiles = aFile.listFiles();
			
			// listFiles returns null when the directory cannot be read, and then that branch adds
			// nothing.
			if (listOfFiles != null) {
				for (int i = 0; i < listOfFiles.length; i++) {
					collectFiles(listOfFiles[i], fileCollection);
				}
			}
			else {
				return;
			}
		}
	}

	/**
	 * Adds URLs for one level only. A plain file adds itself. A directory adds its own URL plus
	 * each direct child file, and adds each direct child directory only when includeSubDirs is
	 * true. Nothing below the first level is visited.
	 */
	public static final void collectURLs(File aFile, List<URL> urlCollection, boolean includeSubDirs) {
		TaskLogger.finer("Utils", "collectURLs", "Enter collectURLs: aFile="+aFile+", urlCollection="+urlCollection);
		try {
			if (aFile.isFile()) {
				urlCollection.add(aFile.toURI().toURL());
			}
			else if (aFile.isDirectory()) {
				// The directory's own URL goes first, so loose class files under it can be found
				// as well as the jars listed after it.
				urlCollection.add(aFile.toURI().toURL());
				File[] listOfFiles = aFile.listFiles();
				
				if (listOfFiles != null) {
					for (File f:listOfFiles) {
						if (f.isDirectory()) {
							if (includeSubDirs) {
								 URL url = f.toURI().toURL();
								 urlCollection.add(url);
							}
						}
						else {
							 urlCollection.add(f.toURI().toURL());
						}
					}
				}
				else {
					return;
				}
			}
		}
		catch (MalformedURLException e) {
			TaskLogger.severe("Utils", "collectURLs", "collectURLs", e);
			throw new RuntimeException(e);
		}
		finally {
			TaskLogger.finer("Utils", "collectURLs", "Exit collectURLs");
		}
	}

	/**
	 * Like collectURLs, but it descends into every subdirectory. Each directory at every depth
	 * contributes its own URL, followed by its files and its subtrees.
	 */
	public static final void collectURLsRecursively(File aFile, List<URL> urlCollection) {
		TaskLogger.finer("Utils", "collectURLsRecursively", "Enter collectURLsRecursively: aFile="+aFile+", urlCollection="+urlCollection);
		try {
			if (aFile.isFile()) {
				urlCollection.add(aFile.toURI().toURL());
			}
			else if (aFile.isDirectory()) {
				urlCollection.add(aFile.toURI().toURL());
				File[] listOfFiles = aFile.listFiles();
				
				if (listOfFiles != null) {
					for (File f:listOfFiles) {
						if (f.isDirectory()) {
							collectURLsRecursively(f, urlCollection);
						}
						else {
							 urlCollection.add(f.toURI().toURL());
						}
					}
				}
				else {
					return;
				}
			}
		}
		catch (MalformedURLException e) {
			TaskLogger.severe("Utils", "collectURLsRecursively", "collectURLsRecursively", e);
			throw new RuntimeException(e);
		}
		finally {
			TaskLogger.finer("Utils", "collectURLsRecursively", "collectURLsRecursively");
		}
	}

	/**
	 * Builds baseURL followed by the path pieces joined with no separator, then an optional query
	 * string. Only the values are URL-encoded; keys are used as given. For example, base "B",
	 * paths "/a" and "/b", and the parameter k = "x y" give "B/a/b?k=x+y". Parameter order follows
	 * the map's iteration order.
	 */
	public static final String constructURL(String baseURL, Map<String, String> queryParams, String... paths) {
		TaskLogger.finer("Utils", "constructURL", "Enter constructURL: baseURL="+baseURL+", queryParams="+queryParams+", paths="+paths);
		String value = null;
		try {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<paths.length; i++) {
				sb.append(paths[i]);
			}
			if (queryParams != null && queryParams.size() > 0) {
				sb.append("?");
				// The flag puts "&" before every parameter except the first, so two entries k1 and
				// k2 give "?k1=v1&k2=v2".
				boolean isFirstTime = true;
				for (Map.Entry<String, String> entry:queryParams.entrySet()) {
					if (!isFirstTime) {
						sb.append("&");
					}
					isFirstTime = false;
					sb.append(entry.getKey());
					sb.append("=");
					sb.append(UrlEncodeString(entry.getValue()));
				}
			}
			value = baseURL + sb.toString();
			return value;
		}
		finally {
			TaskLogger.finer("Utils", "constructURL", "Exit constructURL: result=" + value);
		}
	}
	
	/**
	 * Maps an audit row to JSON, writing the event date as epoch milliseconds or an explicit null.
	 * A null id throws, because it is unboxed directly.
	 */
	public static final JSONObject createAuditJSONObject(SecurityContext securityContext, TaskAudit audit) {
		TaskLogger.finer("Utils", "createAuditJSONObject", "Enter createTaskJSONObject: securityContext="+securityContext+", audit="+audit);
		JSONObject obj = new JSONObject();
		try {
			
			obj.put("id", new Long(audit.getId().longValue()));
			obj.put("eventAction", audit.getEventAction());
			obj.put("eventInfo", audit.getEventInfo());
			obj.put("eventType", audit.getEventType());
			obj.put("originator", audit.getOriginator());
			obj.put("status", audit.getStatus());
			
			if (audit.getEventDate() != null) {
				obj.put("eventDate", new Long(audit.getEventDate().getTime()));
			}
			else {
				obj.put("eventDate", null);
			}
			
			
			return obj;
		}
		finally {
			TaskLogger.finer("Utils", "createAuditJSONObject", "Exit createAuditJSONObject: result=" + obj);
		}
	}
	
	/**
	 * Maps a batch row to JSON, tagged with the requesting user's name. Start and stop times
	 * become epoch milliseconds or null. Batch data bytes are decoded with the platform default
	 * charset.
	 */
	public static final JSONObject createBatchJSONObject(SecurityContext securityContext, Batches batch) {
		TaskLogger.finer("Utils", "createBatchJSONObject", "Enter createBatchJSONObject: securityContext="+securityContext+", batch="+batch);
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestor", securityContext.getUserPrincipal().getName());
			obj.put("id", new Long(batch.getId().longValue()));
			obj.put("taskId", batch.getTaskID());
			obj.put("seqId", batch.getSequenceId());
			obj.put("createdBy", batch.getCreatedBy());
			obj.put("status", batch.getStatus());
			

			if (batch.getStartTime() != null) {
				obj.put("startTime", new Long(batch.getStartTime().getTime()));
			}
			else {
				obj.put("startTime", null);
			}
			if (batch.getStopTime() != null) {
				obj.put("stopTime",  new Long(batch.getStopTime().getTime()));
			}
			else {
				obj.put("stopTime", null);				
			}
			obj.put("totalCount", batch.getTotalCount());
			obj.put("successCount", batch.getSuccessCount());
			if (batch.getBatchData() != null) {
				obj.put("batchData", new String(batch.getBatchData()));
			}
			else {
				obj.put("batchData", null);				
			}

			return obj;
		}
		finally {
			TaskLogger.finer("Utils", "createBatchJSONObject", "Exit createBatchJSONObject: result=" + obj);
		}
	}
	
	/**
	 * Makes a child URLClassLoader over the given entries, with the thread's context class loader
	 * as parent, so platform and application classes resolve through the parent first. It
	 * instantiates the handler from that loader and schedules it on the WorkManager with a
	 * TaskStatusListener bound to the task and the worker. Failures are logged and rethrown
	 * unchanged.
	 */
	public static final void createClassLoaderAndScheduleTask(WorkManager commonjWorkmanager, EntitiesMediator entitiesMediator, URL[] entries,
			Task task, String handlerClassName) throws Exception {
		TaskLogger.fine("Utils", "createClassLoaderAndScheduleTask", "Enter createClassLoaderAndScheduleTask: commonjWorkmanager="+commonjWorkmanager+", entitiesMediator="+entitiesMediator+", entries="+entries+", task="+task+", handlerClassName="+handlerClassName);
		try {
			
				ClassLoader loader = URLClassLoader.newInstance(entries, Thread.currentThread().getContextClassLoader());
				TaskLogger.fine("Utils", "createClassLoaderAndScheduleTask", "Try to load a class: " + handlerClassName +",jarFileURLs=> " + Arrays.toString(entries));
				BaseTask worker = instantiateTaskHandlerInstance(task, loader, handlerClassName);
				commonjWorkmanager.schedule(worker, new TaskStatusListener(task, worker));
				TaskLogger.fine("Utils", "createClassLoaderAndScheduleTask", "Scheduled a new worker for " + handlerClassName + " from " + entries);
			
		}
		catch (Exception e) {
			TaskLogger.severe("Utils", "createClassLoaderAndScheduleTask", "Unknown Exception", e);
			throw e;
		}
		finally {
			TaskLogger.fine("Utils", "createClassLoaderAndScheduleTask", "Exit createClassLoaderAndScheduleTask");
		}
	}
	
	/**
	 * Wraps a message as {"text": message}. It returns null for a null or empty message, which
	 * serializeError(String) also checks before calling.
	 */
	public static final JSONObject createErrorObject(String message) {
		TaskLogger.finer("Utils", "createErrorObject", "Enter createErrorObject: message="+message);
		JSONObject error = null;
		try {
			if (message == null || message.length() == 0) {
				return null;
			}
			error = new JSONObject();
			error.put("text", message);
			return error;
		}
		finally {
			TaskLogger.finer("Utils", "createErrorObject", "Exit createErrorObject: result="+error);
		}
	}

	
	/**
	 * Builds {"type":"error","text":...} from the throwable's localized message. When that message
	 * is null or empty, it recurses into the cause. For example, a wrapper exception with no
	 * message around one saying "timeout" yields text "timeout". If no cause has a message, text
	 * is null or empty. Exceptions while filling the object are swallowed, so the partly filled
	 * object is returned.
	 */
	public static final JSONObject createErrorObject(Throwable e, Locale locale) {
		TaskLogger.finer("Utils", "createErrorObject", "Enter createErrorObject: e="+e+", locale="+locale);
		JSONObject error = new JSONObject();
		try {
	
			String text = e.getLocalizedMessage();
			if (text == null || text.length() == 0) {
				Throwable cause = e.getCause();
				if (cause != null) {
					return createErrorObject(cause, locale);
				}
			}
			error.put("type", "error");
			error.put("text", text);
		}
		catch (Exception e1) {
		}
		finally {
			TaskLogger.finer("Utils", "createErrorObject", "Exit createErrorObject: result="+error);
		}
		return error;
	}

	/**
	 * Builds an unsaved Task from a JSON request, with counters at zero, status INIT and the
	 * caller recorded as creator. Problems are reported through the one-element out arrays
	 * errorHolder and errorMessageHolder, which are written only when a check fails. The task is
	 * still returned, so callers must test errorHolder[0]. The code of the last failing check
	 * wins: a request missing both name and handler class reports the handler-class error.
	 */
	public static final Task createNewTaskRecordFrom(EntitiesMediator entitiesMediator, SecurityContext securityContext,
			JSONObject taskRequest, long[] errorHolder, String[] errorMessageHolder) {
		TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Enter createNewTaskRecordFrom: entitiesMediator="+entitiesMediator+", securityContext="+securityContext+", taskRequest="+taskRequest);
		Task task = null;
		try {
			long error = Constants.NO_ERROR;
			String errorMessage = null;

			// create a new task record
			task = entitiesMediator.getNewTask();
	
			// The zero defaults are set first, so a record rejected later still holds defined
			// counters and state.
			task.setLocalState(new Long(0));
			task.setTotalCount(new Long(0));
			task.setSuccessCount(new Long(0));
			task.setStatus(new Long(Constants.TASK_STATUS_INIT));
			task.setAutoResume(new Long(0));
	
			// record the creator information
			task.setCreatedBy(securityContext.getUserPrincipal().getName());
			
			// check name
			String name = (String) taskRequest.get("name");
			if (name != null) {
				task.setName(name);
			}
			else {
				error = Constants.ERROR_TASK_NAME_REQUIRED;
				errorMessage = "Missing task name";
			}
	
			// check description
			String description = (String) taskRequest.get("description");
			if (description != null) {
				task.setDescription(description);
			}
			else {
				error = Constants.ERROR_TASK_DESCR_REQUIRED;
				errorMessage = "Missing task description";
			}
	
			// get the parent, if any
			String parent = (String)taskRequest.get("parent");
			if(parent != null) {
				task.setParent(parent);
			}
	
			// check handler class
			String handlerClassName = (String) taskRequest.get("handlerClassName");
			if (handlerClassName == null) {
				error = Constants.ERROR_TASK_MISSINF_HANDLERCLASS;
				errorMessage = "Missing handler class";
			}
			else {				
				task.setHandlerName(handlerClassName);
			}
			
			// check the logging level, if any
			String logLevel = (String)taskRequest.get("logLevel");
			if(logLevel != null) {
				
				// Only the exact upper-case names of the java.util.logging levels are kept. Any
				// other value, such as "fine", falls back to INFO here, whereas verifyLogLevel
				// would accept it case-insensitively.
				if("CONFIG".equals(logLevel)) {
					task.setLoggingLevel("CONFIG");
				}
				else if("FINE".equals(logLevel)) {
					task.setLoggingLevel("FINE");
				}
				else if("FINER".equals(logLevel)) {
					task.setLoggingLevel("FINER");
				}
				else if("FINEST".equals(logLevel)) {
					task.setLoggingLevel("FINEST");
				}
				else if("INFO".equals(logLevel)) {
					task.setLoggingLevel("INFO");
				}
				else if("SEVERE".equals(logLevel)) {
					task.setLoggingLevel("SEVERE");
				}
				else if("WARNING".equals(logLevel)) {
					task.setLoggingLevel("WARNING");
				}
				else {
					task.setLoggingLevel("INFO");
					TaskLogger.finer("Utils", "createNewTaskRecordFrom", "The log level from the task request incorrect. Skip and use default");
				}
			}
			else {
				task.setLoggingLevel("INFO");
			}
			
			// check the notify info, if any
			String notifyInfo = (String)taskRequest.get("notifyInfo");
			if(notifyInfo != null) {
				task.setNotifyInfo(notifyInfo);
			}
				
			// check autoResume, if any
			Boolean autoResumeFlag = (Boolean)taskRequest.get("autoResume");
			// Stores the flag as a Long, 1 for true and 0 for false or absent. A non-Boolean value
			// in the JSON throws ClassCastException.
			if(autoResumeFlag != null) {
				if(autoResumeFlag.booleanValue() == true) {
					task.setAutoResume(new Long(1));
				}
				else {
					task.setAutoResume(new Long(0));
				}
			}
			else {
				task.setAutoResume(new Long(0));
			}

			// Save the raw task request information
			String taskRequestInfo = "";
			try {
				// The whole request is kept as JSON text in the task info. refreshTaskScheduleFrom
				// later re-reads the schedule fields from this saved copy.
				taskRequestInfo = taskRequest.serialize(false);;			
				task.setTaskInfo(taskRequestInfo);
			}
			catch (IOException e) {
				error = Constants.ERROR_TASK_INVALID_REQUEST_INFO;
				errorMessage = "Invalid task request information JSON string";
			}
			
			// get the timer mode
			if (error == Constants.NO_ERROR) {
				Object obj = taskRequest.get("taskMode");
				
				if(obj == null) {
					
					//default to single shot
					TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Scheduling single shot task..");
					task.setTaskMode(new Long(Constants.TASK_SINGLE_ACTION));
					
				} else {
				
					// taskMode must arrive as a Long; any other numeric type throws
					// ClassCastException at this cast.
					Long taskMode = (Long)obj;
						
					if (taskMode.longValue() == Constants.TASK_SINGLE_ACTION) {
						
						TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Scheduling single shot task..");
						task.setTaskMode(new Long(Constants.TASK_SINGLE_ACTION));
						
					} else if (taskMode.longValue() == Constants.TASK_INTERVAL_ACTION) {
						
						//check if cycle is null, if null default to one minute.
						TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Scheduling RECURRING task..");
						
						Number n = (Number) obj;
						
						task.setTaskMode(new Long(Constants.TASK_INTERVAL_ACTION));
						
						// A period, in milliseconds, is read only for interval mode. When it is
						// absent, the default is 1 * 60 * 1000 = 60000 ms.
						obj = taskRequest.get("period");
						
						if(obj == null) {
							//if the repeat period is null, default the period to 1 min.
							task.setRepeatPeriod(new Long(1 * 60 * 1000));
						} else {
							n = (Number)obj;
							task.setRepeatPeriod(new Long(n.longValue()));
						}
						
						TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Recurring cycle => " + task.getRepeatPeriod());
						
					} else if (taskMode.longValue() == Constants.TASK_CALENDAR_ACTION) {
						
						TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Scheduling Calendar based task..");
						task.setTaskMode(new Long(Constants.TASK_CALENDAR_ACTION));
						
					} else {
						error = Constants.ERROR_TASK_INCORRECT_TASKMODE_VALUE;
						errorMessage = "Incorrect task mode value";
					}
				}
				
			}			
			
			// check the start time if any
			if (error == Constants.NO_ERROR) {
				// startDateTime and endDateTime are epoch milliseconds. A missing start becomes
				// the current time, while a missing end leaves the end time unset.
				Object obj  = taskRequest.get("startDateTime");
				if (obj != null) {
					Number n = (Number) obj;
	
					task.setStartTime(new Timestamp((long) n.longValue()));
					TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Setting start time " + task.getStartTime() + "...");
				}
				else {
					
					// if the start time is not specified, set it to the current time -> no delay just in case
					task.setStartTime(new Timestamp(System.currentTimeMillis()));
					TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Setting default start time " + task.getStartTime() + "...");
				}
			}
	
			// check the end time if any
			if (error == Constants.NO_ERROR) {
				Object obj = taskRequest.get("endDateTime");
	
				if (obj != null) {
					Number n = (Number) obj;
	
					task.setEndTime(new Timestamp((long) n.longValue()));
					TaskLogger.fine("Utils", "createNewTaskRecordFrom", "Setting end time " + task.getEndTime() + "...");
				}
			}
	
			if (error != Constants.NO_ERROR) {
				errorHolder[0] = error;
				errorMessageHolder[0] = errorMessage;
			}
	
			return task;
		}
		finally {
			TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Exit createNewTaskRecordFrom: result="+task);
		}
	}
	
	/**
	 * Re-applies the request JSON saved in the task info onto the same task and persists it with
	 * updateTask. Only keys present in the JSON overwrite fields. Unlike createNewTaskRecordFrom,
	 * an unknown log level or task mode leaves the current value, and nothing reports an error
	 * through errorHolder. Parse, cast or update failures are rethrown as a RuntimeException.
	 */
	public static final void refreshTaskScheduleFrom(EntitiesMediator entitiesMediator, long[] errorHolder, String[] errorMessageHolder, Task task) {
		TaskLogger.finer("Utils", "updateTaskRecordFrom", "Enter updateTaskRecordFrom: entitiesMediator="+entitiesMediator+", task="+task);
		
		try {
			JSONObject taskRequest = (JSONObject) JSONObject.parse(task.getTaskInfo());
			// check name
			String name = (String) taskRequest.get("name");
			if (name != null) {
				task.setName(name);
			}
	
			// check description
			String description = (String) taskRequest.get("description");
			if (description != null) {
				task.setDescription(description);
			}
	
			// get the parent, if any
			String parent = (String)taskRequest.get("parent");
			if(parent != null) {
				task.setParent(parent);
			}
	
			// check handler class
			String handlerClassName = (String) taskRequest.get("handlerClassName");
			if (handlerClassName != null) {				
				task.setHandlerName(handlerClassName);
			}
			
			// check the logging level, if any
			String logLevel = (String)taskRequest.get("logLevel");
			if(logLevel != null) {
				
				if("CONFIG".equals(logLevel)) {
					task.setLoggingLevel("CONFIG");
				}
				else if("FINE".equals(logLevel)) {
					task.setLoggingLevel("FINE");
				}
				else if("FINER".equals(logLevel)) {
					task.setLoggingLevel("FINER");
				}
				else if("FINEST".equals(logLevel)) {
					task.setLoggingLevel("FINEST");
				}
				else if("INFO".equals(logLevel)) {
					task.setLoggingLevel("INFO");
				}
				else if("SEVERE".equals(logLevel)) {
					task.setLoggingLevel("SEVERE");
				}
				else if("WARNING".equals(logLevel)) {
					task.setLoggingLevel("WARNING");
				}
			}
			
			// check the notify info, if any
			String notifyInfo = (String)taskRequest.get("notifyInfo");
			if(notifyInfo != null) {
				task.setNotifyInfo(notifyInfo);
			}
				
			// check autoResume, if any
			Boolean autoResumeFlag = (Boolean)taskRequest.get("autoResume");
			if(autoResumeFlag != null) {
				if(autoResumeFlag.booleanValue() == true) {
					task.setAutoResume(new Long(1));
				}
				else {
					task.setAutoResume(new Long(0));
				}
			}

			// get the timer mode
			Object obj = taskRequest.get("taskMode");
			if (obj != null) {
				
				// As at creation, the mode must be a Long, and interval mode without a period
				// falls back to 60000 ms.
				Long taskMode = (Long)obj;
				
				if (taskMode.longValue() == Constants.TASK_SINGLE_ACTION) {
					
					TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Scheduling single shot task..");
					task.setTaskMode(new Long(Constants.TASK_SINGLE_ACTION));
					
				} else if (taskMode.longValue() == Constants.TASK_INTERVAL_ACTION) {
					
					//check if cycle is null, if null default to one minute.
					TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Scheduling RECURRING task..");
					
					Number n = (Number) obj;
					
					task.setTaskMode(new Long(Constants.TASK_INTERVAL_ACTION));
					
					obj = taskRequest.get("period");
					
					if(obj == null) {
						//if the repeat period is null, default the period to 1 min.
						task.setRepeatPeriod(new Long(1 * 60 * 1000));
					} else {
						n = (Number)obj;
						task.setRepeatPeriod(new Long(n.longValue()));
					}
					
					TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Recurring cycle => " + task.getRepeatPeriod());
					
				} else if (taskMode.longValue() == Constants.TASK_CALENDAR_ACTION) {
					
					TaskLogger.finer("Utils", "createNewTaskRecordFrom", "Scheduling Calendar based task..");
					task.setTaskMode(new Long(Constants.TASK_CALENDAR_ACTION));
					
				} 
			}
			
			// check the start time if any
			obj  = taskRequest.get("startDateTime");
			if (obj != null) {
				Number n = (Number) obj;

				task.setStartTime(new Timestamp((long) n.longValue()));
				TaskLogger.finer("Utils", "refreshTaskScheduleFrom", "Setting start time " + task.getStartTime() + "...");
			}
	
			// check the end time if any
			obj = taskRequest.get("endDateTime");
			if (obj != null) {
				Number n = (Number) obj;

				task.setEndTime(new Timestamp((long) n.longValue()));
				TaskLogger.fine("Utils", "refreshTaskScheduleFrom", "Setting end time " + task.getEndTime() + "...");

			}	

			entitiesMediator.updateTask(task);
	
		}
		catch (Exception e) {
			TaskLogger.severe("TaskServiceFacade", "scheduleNewTask", "Unexpected", e);
			throw new RuntimeException(e); // re-throw
		}
		finally {
			TaskLogger.finer("Utils", "refreshTaskScheduleFrom", "Exit refreshTaskScheduleFrom task=" + task);
		}
	
	}
	
	
	
	/**
	 * Maps a task error row to JSON, with the creation time in epoch milliseconds. A null create
	 * time throws at the getTime call.
	 */
	public static final JSONObject createTaskErrorJSONObject(TaskError taskError) {
		TaskLogger.finer("Utils", "createTaskErrorJSONObject", "Enter createTaskErrorJSONObject: taskError="+taskError);
		JSONObject obj = new JSONObject();
		try {

			obj.put("id", taskError.getId());
			obj.put("errorCode", taskError.getErrorCode());
			obj.put("message", taskError.getErrorMessage());
			obj.put("created", new Long(taskError.getCreateTime().getTime()));
			obj.put("taskId", taskError.getTaskID());

			return obj;
		}
		finally {
			TaskLogger.finer("Utils", "createTaskErrorJSONObject", "Exit createTaskErrorJSONObject: result=" + obj);
		}
	}	
	/**
	 * Maps a server row to JSON, tagged with the requesting user's name. The protocol is written
	 * under the key "scheme", and the last access time is written as epoch milliseconds or null.
	 */
	public static final JSONObject createServerJSONObject(SecurityContext securityContext, Server server) {
		TaskLogger.finer("Utils", "createServerJSONObject", "Enter createServerJSONObject: securityContext="+securityContext+", server="+server);
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestor", securityContext.getUserPrincipal().getName());
			obj.put("id", new Long(server.getId().longValue()));
			obj.put("name", server.getName());	
			obj.put("port", server.getPort());
			obj.put("scheme", server.getProtocol());
			obj.put("processID", server.getProcessID());
			obj.put("status", server.getStatus());
			
			

			if (server.getLastAccessTime() != null) {
				obj.put("lastAccTime", new Long(server.getLastAccessTime().getTime()));
			}
			else {
				obj.put("lastAccTime", null);
			}


			return obj;
		}
		finally {
			TaskLogger.finer("Utils", "createServerJSONObject", "Exit createServerJSONObject: result=" + obj);
		}
	}
	
	/**
	 * Maps one execution record to JSON. A null status is replaced by TASK_STATUS_NULL and logged
	 * as a warning. When the server row is found, "serverNamePort" is added as name:port; when it
	 * is not found, the key is simply left out.
	 */
	public static final JSONObject createTaskExecutionRecordJSONObject(EntitiesMediator entitiesMediator, SecurityContext securityContext, TaskExecutionRecord taskExecRecord) {
		TaskLogger.finer("Utils", "createTaskExecutionRecordJSONObject", "Enter createTaskExecutionRecordJSONObject: securityContext="+securityContext+", taskExecRecord="+taskExecRecord);
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestor", securityContext.getUserPrincipal().getName());
			obj.put("id", new Long(taskExecRecord.getId().longValue()));
			obj.put("taskId", new Long(taskExecRecord.getTaskID().longValue()));
			
			if (taskExecRecord.getStatus() != null) {
				obj.put("status", new Long(taskExecRecord.getStatus().longValue()));
			}
			else {
				TaskLogger.warning("Utils", "createTaskExecutionRecordJSONObject", "Task status NULL!! " + taskExecRecord.toString());
				obj.put("status", new Long(Constants.TASK_STATUS_NULL));
			}
			

			if (taskExecRecord.getStartTime() != null) {
				obj.put("startTime", new Long(taskExecRecord.getStartTime().getTime()));
			}
			else {
				obj.put("startTime", null);
			}
			if (taskExecRecord.getStopTime() != null) {
				obj.put("stopTime",  new Long(taskExecRecord.getStopTime().getTime()));
			}
			else {
				obj.put("stopTime", null);				
			}
			obj.put("totalCount", taskExecRecord.getTotalCount());
			obj.put("successCount", taskExecRecord.getSuccessCount());
			
			
			if (taskExecRecord.getTaskExecutionInfo() != null) {
				obj.put("taskExecutionInfo", taskExecRecord.getTaskExecutionInfo());
			}
			else {
				obj.put("taskExecutionInfo", null);
			}
			obj.put("serverId", taskExecRecord.getServerID());
			
			Server server = entitiesMediator.findServerById(taskExecRecord.getServerID());
			if (server != null) {
				obj.put("serverNamePort", server.getName() + ":" + server.getPort());
			}
			
			return obj;
		}
		finally {
			TaskLogger.finer("Utils", "createTaskExecutionRecordJSONObject", "Exit createTaskExecutionRecordJSONObject: result=" + obj);
		}
	}
	
	/**
	 * Maps a task to the JSON listing shape. Unlike the execution record mapping, it assumes the
	 * task's server id is set and the server row exists, because both are dereferenced without
	 * checks. The "autoRestart" key carries the autoResume value, and "hardStopTime" carries the
	 * end time.
	 */
	public static final JSONObject createTaskJSONObject(EntitiesMediator entitiesMediator, SecurityContext securityContext, Task task) {
		TaskLogger.finer("Utils", "createTaskJSONObject", "Enter createTaskJSONObject: securityContext="+securityContext+", task="+task);
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestor", securityContext.getUserPrincipal().getName());
			obj.put("id", new Long(task.getId().longValue()));
			obj.put("taskId", new Long(task.getId().longValue()));
			obj.put("serverId", new Long(task.getServerID().longValue()));
			
			Server server = entitiesMediator.findServerById(task.getServerID());
			obj.put("serverNamePort", server.getName() + ":" + server.getPort());
			obj.put("name", task.getName());
			obj.put("description", task.getDescription());
			if (task.getStatus() != null) {
				obj.put("status", new Long(task.getStatus().longValue()));
			}
			else {
				TaskLogger.warning("Utils", "createTaskJSONObject", "Task status NULL!! " + task.toString());
				obj.put("status", new Long(Constants.TASK_STATUS_NULL));
			}
			
			obj.put("createdBy", task.getCreatedBy());
			
			obj.put("logLevel", task.getLoggingLevel());
			obj.put("notifyInfo", task.getNotifyInfo());

			if (task.getStartTime() != null) {
				obj.put("startTime", new Long(task.getStartTime().getTime()));
			}
			else {
				obj.put("startTime", null);
			}
			
			if (task.getStopTime() != null) {
				obj.put("stopTime",  new Long(task.getStopTime().getTime()));
			}
			else {
				obj.put("stopTime", null);				
			}
			
			// Only the first four characters of the serialized timer handle are put out, or
			// "NULL". A stored handle shorter than four characters would throw here.
			obj.put("timerHandle", task.getTimerHandle() != null ? task.getTimerHandle().substring(0,4) : "NULL");
			obj.put("autoRestart", task.getAutoResume());
			obj.put("totalCount", task.getTotalCount());
			obj.put("successCount", task.getSuccessCount());
			obj.put("handlerClass", task.getHandlerName());
			obj.put("taskRequest", task.getTaskInfo());
			obj.put("taskMode", task.getTaskMode());
			obj.put("taskParent", task.getParent());
			obj.put("repeatCycle", task.getRepeatPeriod());
			
			if (task.getEndTime() != null) {
				obj.put("hardStopTime",  new Long(task.getEndTime().getTime()));
			}
			else {
				obj.put("hardStopTime", null);				
			}
			
			return obj;
		}
		finally {
			TaskLogger.finer("Utils", "createTaskJSONObject", "Exit createTaskJSONObject: result=" + obj);
		}
	}

	/**
	 * Logs each request header value at FINER. The value of the authorization header is replaced
	 * by asterisks, and the header names are not logged.
	 */
	public static final void dumpHTTPHeaders(HttpServletRequest request) {
		TaskLogger.finer("Utils", "dumpHTTPHeaders", "Enter dumpHTTPHeaders: request="+request);
		try {
			
			Enumeration<String> headerNames = request.getHeaderNames();
	
			while (headerNames.hasMoreElements()) {
				String headerName = (String)headerNames.nextElement();
				TaskLogger.finer("Utils",  "dumpHTTPHeaders", "authorization".equalsIgnoreCase(headerName) ? "****" : request.getHeader(headerName));
			}
		}
		finally {
			TaskLogger.finer("Utils", "dumpHTTPHeaders", "Exit dumpHTTPHeaders");
		}
	}
	
	/**
	 * Prints every header key and its value list of one multipart part to standard output, not to
	 * the task logger.
	 */
	public static final void dumpPartHeaders(InPart part) {
		MultivaluedMap<String, String> heades = part.getHeaders();
		
		for (Map.Entry<String, List<String>> entry:heades.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			System.out.println("key=" + key + ", value=" + value );			
		}
		
	}

	/**
	 * Converts each audit with createAuditJSONObject, keeping the list order. A null list throws.
	 */
	public static final JSONArray getAuditListJSONArray(SecurityContext securityContext, List<TaskAudit> audits) {
		TaskLogger.finer("Utils", "getAuditListJSONArray", "Enter getAuditListJSONArray: securityContext="+securityContext+", audits="+audits);
		JSONArray returnArray = null;
		try {
			returnArray = new JSONArray();
			for (TaskAudit audit: audits) {
				JSONObject obj = Utils.createAuditJSONObject(securityContext, audit);
				returnArray.add(obj);
			}
			return returnArray;
		}
		finally {
			TaskLogger.finer("Utils", "getAuditListJSONArray", "Exit getAuditListJSONArray: result="+returnArray);
		}
	}
	
	/**
	 * Reads a whole file into a new array of exactly its length. Files over Integer.MAX_VALUE
	 * bytes are rejected. Every failure, including a short read, is rethrown as a
	 * RuntimeException, and the stream is always closed.
	 */
	public static final byte[] getBytesFromFile(File file) {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			long length = file.length();
			TaskLogger.finer("Utils", "getBytesFromFile", "File length: " + length);
		
			if (length > Integer.MAX_VALUE) {
				throw new RuntimeException("file too big!");
			}

		    byte[] bytes = new byte[(int)length];
			
			int offset = 0;
			int numRead = 0;
			
			// read may return fewer bytes than asked, so the loop moves the offset forward until
			// the array is full or read returns -1 at end of stream.
			while ((offset < bytes.length) && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
		        offset += numRead;
		    }

		    // Ensure all the bytes have been read in
		    if (offset < bytes.length) {
		        throw new IOException("Could not completely read file "+file.getName());
		    }
			return bytes;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Returns the server cached by the last getServerInformation call, or null before one has run.
	 * It is synchronized on the class, like the writer.
	 */
	public static synchronized final Server getCurrentServer() {
		return currentServer;
	}

	/**
	 * Resolves the web application's WEB-INF/dropins folder to a file-system path. getRealPath can
	 * return null when the application is not expanded on disk.
	 */
	public static final File getDropinsDirectory(ServletContext context) {
		return new File(context.getRealPath("/WEB-INF/dropins/"));
	}
	
	public static final File getDropinsSubDirectory(ServletContext context, String subdirectory) {
		return new File(context.getRealPath("/WEB-INF/dropins/"), subdirectory);
	}
	
	// method to grab the PID from the runtime MXBean name ("pid@host")
	public static Long getProcessId() {
	    // For example, a name such as "12345@node" has '@' at index 5, so "12345" is parsed.
	    // Non-numeric text before '@' yields null.
	    final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
	    final int index = jvmName.indexOf('@');
	    Long pid = null;
	    // The launcher property is the fallback only when no usable prefix exists. A missing or
	    // non-numeric property also yields null.
	    if (index < 1) {
	        // part before '@' empty (index = 0) / '@' not found (index = -1)
	        final String pidStr = System.getProperty("sun.java.launcher.pid");
	        if(pidStr != null) {
	        	try {
		        	pid = Long.parseLong(pidStr);
		        	return pid;
	        	}
	        	catch (NumberFormatException ex){
	        		return null;
	        	}
	        }
	        else {
	        	return null;
	        }
	    }
	    try {
	        return Long.parseLong(jvmName.substring(0, index));
	    } catch (NumberFormatException e) {
	        // ignore
	    }
	    return null;
	}
	
	// method to generate a random number between a given min, max
	public static final long getRandomNumberFrom(long min, long max) {
		SecureRandom rand = new SecureRandom();
		// The bound is max - min + 1, so both ends are possible. For example, min 5 and max 10
		// give nextInt(6), which is 0 to 5, and adding 5 gives 5 to 10.
		long randomNumber = rand.nextInt((int)(max + 1 - min)) + min;
		
		return randomNumber;
	}
	
	/**
	 * Registers or refreshes this JVM's Server row, keyed by the lower-cased local host name and
	 * local port of the request. No match creates a row, one match updates it, and more than one
	 * match throws. Each path stamps the current time, status 1 and the process id when known, and
	 * the result is cached in currentServer. It is synchronized so that concurrent first requests
	 * cannot both create the row.
	 */
	public static final synchronized Server getServerInformation(HttpServletRequest request) {
		TaskLogger.finer("Utils", "getServerInformation", "Enter getServerInformation: request="+request);
		Server server = null;
		try {
			EntitiesMediator entitiesMediator = ResourcesLocator.getEntitiesMediator();
			List<Server> servers = entitiesMediator.getServerByNamePort(request.getLocalName().toLowerCase(), new Long(request.getLocalPort()));
			Long procID = Utils.getProcessId();
			
			TaskLogger.finer("Utils", "getServerInformation", "Process ID==>" +procID
															+  ", Scheme==>" + request.getScheme()
															+  ", Local name==>" + request.getLocalName()
															+  ", Local Port==>" + request.getLocalPort() 
															+  ", server=>" + request.getServerName()
															+  ", server port=>" + request.getServerPort()
															+  ", server url=>" + (request.getRequestURL() !=null ? request.getRequestURL().toString(): ""));
	
			if (servers == null || servers.size() == 0) {
				// create a new server
				server = entitiesMediator.getNewServer();
				server.setProtocol(request.getScheme());
				server.setName(request.getLocalName().toLowerCase());
				server.setPort(new Long(request.getLocalPort()));
				setServerURLFromRequestURL(request, server);
				
				
				if (procID != null) {
					server.setProcessID(procID);
				}
				
				server.setLastAccessTime(new Timestamp(System.currentTimeMillis()));
				server.setStatus(new Long(1));
				
				entitiesMediator.createServer(server);
				
			}
			else if (servers.size() == 1) {
				server = servers.get(0);
				
				// make sure the serverURL is valid
			
				String serverURL = server.getServerURL();
				
				// An existing URL is rebuilt only when it lacks "//localname" or ":localport". An
				// empty or null stored URL is left as it is on this path.
				if (serverURL != null && serverURL.isEmpty() == false) {
				
					int index = serverURL.indexOf("//"+request.getLocalName().toLowerCase());
					int index2 = serverURL.indexOf(":" + Integer.toString(request.getLocalPort()));
					if(index == -1 || index2 == -1) {
						setServerURLFromRequestURL(request, server);
					}
				}
				
				if(procID != null)
				{
					server.setProcessID(procID);
				}
	
				server.setLastAccessTime(new Timestamp(System.currentTimeMillis()));
				server.setStatus(new Long(1));
	
				entitiesMediator.updateServer(server);
	
			}
			else {
				TaskLogger.warning("Utils", "getServerInformation", "Unexpected server count "+servers.size()+", local server="+request.getLocalName()+", local port="+request.getLocalPort() + ", Scheme==>" + request.getScheme());
				throw new RuntimeException("Unexpected server count "+servers.size()+", local server="+request.getLocalName()+", local port="+request.getLocalPort());
			}
	
	
			currentServer = server;
	
			return server;
		}
		finally {
			TaskLogger.finer("Utils", "getServerInformation", "Exit getServerInformation: result="+currentServer);
		}
	}
	
	private static void setServerURLFromRequestURL(HttpServletRequest request, Server server){
		if (request.getRequestURL() != null) {
			
			String requestURL = request.getRequestURL().toString();
			
				// replaceFirst treats the server name and the port text as regular expressions, so
				// dots in a host name match any character.
				requestURL = requestURL.replaceFirst(request.getServerName(), request.getLocalName());
				String portStr = String.valueOf(':') + Integer.toString(request.getServerPort());
				if(requestURL.contains(portStr)){
					requestURL = requestURL.replaceFirst(portStr, String.valueOf(':') + Integer.toString(request.getLocalPort()));
				}

				else{
					int i = requestURL.indexOf(request.getLocalName());
					if(i != -1){
						i += request.getLocalName().length();
						requestURL = requestURL.substring(0, i) + ':' + Integer.toString(request.getLocalPort()) 
								+ requestURL.substring(i, requestURL.length());
					}
					
				}
			int index = requestURL.lastIndexOf("tasks");
			if(index != -1)
				requestURL = requestURL.substring(0, index);
			server.setServerURL(requestURL);
		}
	}
	
	/**
	 * Same rendering as captureStackTrace, but it accepts any Throwable. If printing fails, it
	 * returns a short failure text instead of throwing.
	 */
	public static final String getStackTraceAsString(Throwable e) {
		TaskLogger.finer("Utils", "getStackTraceAsString", "Enter getStackTraceAsString: e="+e);
		String st = null;
		try {
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			st = stackTrace.toString();
			return st;
		}
		catch (Exception e1) {
			return "Failed to get stack trace: " + e1.toString();
		}
		finally {
			TaskLogger.finer("Utils", "getStackTraceAsString", "Exit getStackTraceAsString: result="+st);
		}
	}

	/**
	 * Converts each task with createTaskJSONObject, keeping the list order. One task whose server
	 * cannot be resolved stops the whole listing with an exception.
	 */
	public static final JSONArray getTaskListJSONArray(EntitiesMediator entitiesMediator, SecurityContext securityContext, List<Task> taskList) {
		TaskLogger.finer("Utils", "getTaskListJSONArray", "Enter getTaskListJSONArray: securityContext="+securityContext+", taskList="+taskList);
		JSONArray returnArray = null;
		try {
			returnArray = new JSONArray();
			for (Task task: taskList) {
				JSONObject obj = Utils.createTaskJSONObject(entitiesMediator, securityContext, task);
				returnArray.add(obj);
			}
			return returnArray;
		}
		finally {
			TaskLogger.finer("Utils", "getTaskListJSONArray", "Exit getTaskListJSONArray: result="+returnArray);
		}
	}

	/**
	 * Removes every occurrence of the literal "Basic", trims the rest, Base64-decodes it with the
	 * platform charset, and splits on ":". A null header returns null. For example, "Basic dTpw"
	 * decodes to "u:p" and gives ["u","p"].
	 */
	public static final String[] getUsernamePassword(String authHeader) throws CryptionException {
		TaskLogger.finer("Utils", "getUsernamePassword", "Enter getUsernamePassword: authHeader="+(authHeader == null ? "null" : "****"));
		String[] usernamePassword = null;
		try {
			if (authHeader != null) {
				String authStr = authHeader.replace("Basic", "").trim();
		
				char[] authChar = authStr.toCharArray();
				byte[] authBytes = com.ibm.ecm.task.utils.security.Base64.decode(authChar, authChar.length);
		
				String usernamePasswordStr = new String(authBytes);
		
				usernamePassword = usernamePasswordStr.split(":");
				
			}
		
			return usernamePassword;
		}
		finally {
			TaskLogger.finer("Utils", "getUsernamePassword", "Exit getUsernamePassword: result="+usernamePassword);
		}
	}

	/**
	 * Loads handlerClassName through the given loader, running static initializers, and requires
	 * it to extend BaseTask. It then calls its public (Task, File) constructor with the task and
	 * the configured log directory. Any reflective or constructor failure is rethrown as a
	 * RuntimeException.
	 */
	public static final BaseTask instantiateTaskHandlerInstance(Task task, ClassLoader loader, String handlerClassName) {
		TaskLogger.fine("Utils", "instantiateTaskHandlerInstance", "Enter instantiateTaskHandlerInstance: task="+task+", loader="+loader+", handlerClassName="+handlerClassName);
		BaseTask worker = null;
		try {
			Class<?> clazz = Class.forName(handlerClassName, true, loader);
			Class<? extends BaseTask> runClass = clazz.asSubclass(BaseTask.class);
			Class<?>[] parmTypes = {Task.class, File.class};
			Constructor<? extends BaseTask> ctor = runClass.getConstructor(parmTypes);
			Object[] parms = {task, ContextParams.getShardInstance().getLogfileDirectory()};
			worker = ctor.newInstance(parms);
			TaskLogger.fine("Utils", "instantiateTaskHandlerInstance", "Instantiated worker " + worker + "...");
			return worker;
		}
		catch (Exception e) {
			TaskLogger.severe("Utils", "instantiateTaskHandlerInstance", "instantiateTaskHandlerInstance", e);
			throw new RuntimeException(e);
		}
		finally {
			TaskLogger.fine("Utils", "instantiateTaskHandlerInstance", "Exit instantiateTaskHandlerInstance: result=" + worker);
		}
	}

	/**
	 * Lists every regular file under WEB-INF/dropins, at any depth, as a JSON object holding its
	 * absolute path and size in bytes. Directories are not listed.
	 */
	public static final JSONArray listOfFilesFromDropinsDir(HttpServletRequest request) {
		
		JSONArray listOfFiles = new JSONArray();
		
		File dropinsDir = new File(request.getSession().getServletContext().getRealPath("/WEB-INF/dropins/"));
		List<File> files = new ArrayList<File>();
		Utils.collectFiles(dropinsDir, files);

		File[] jarFiles = files.toArray(new File[files.size()]);
		for (File f:jarFiles) {
			JSONObject jobj = new JSONObject();
			jobj.put("path", f.getAbsolutePath());
			jobj.put("size", new Long(f.length()));
			
			listOfFiles.add(jobj);
		}

		return listOfFiles;
	}

	/**
	 * Returns an indented text form of a JSON value. prefix is placed before the value, and nested
	 * members are indented four more spaces each level. For example, {"a":1} at indent 0 gives
	 * "{", then "    \"a\" : 1", then "}". An empty array gives "[]" with a trailing newline, and
	 * a type not handled here gives an empty string.
	 */
	public static final String prettyPrintJONObject(Object jsonObject, String prefix, int indent) {
		TaskLogger.finer("Utils", "prettyPrintJONObject", "Enter prettyPrintJONObject: jsonObject="+jsonObject+", prefix="+prefix+", indent="+indent);
		String result = null;
		try {
			StringBuffer sb = new StringBuffer();
			if (jsonObject instanceof String) {
				return applySpaces(indent) + prefix + "\"" + jsonObject + "\"";
			}
			else if (jsonObject instanceof Number) {
				return applySpaces(indent) + prefix + jsonObject;
			}
			else if (jsonObject instanceof Boolean) {
				return applySpaces(indent) + prefix + jsonObject;
			}
			else if (jsonObject == null) {
				return applySpaces(indent) + prefix + "null";
			}
			else if (jsonObject instanceof JSONObject) {
				JSONObject jobj = (JSONObject) jsonObject;
				Set<String> keys = jobj.keySet();
				sb.append(applySpaces(indent) + prefix + "{\n");
				Iterator<String> it = keys.iterator();
				int size = keys.size();
				int index = 0;
				while (it.hasNext()) {
					String attr = (String) it.next();
					// The index counter spots the last key, so every member except the last gets a
					// trailing comma.
					if (index != size - 1) {
						sb.append(prettyPrintJONObject(jobj.get(attr), "\"" + attr + "\" : ", indent + 4) + ",\n");
					}
					else {
						// the last item
						sb.append(prettyPrintJONObject(jobj.get(attr), "\"" + attr + "\" : ", indent + 4) + "\n");
					}
					index++;
				}
				sb.append(applySpaces(indent) + "}");
			}
			else if (jsonObject instanceof JSONArray) {
				JSONArray jobj = (JSONArray) jsonObject;
				if (jobj.size() != 0) {
					sb.append(applySpaces(indent) + prefix + "[\n");
					int count = jobj.size();
					for (int i = 0; i < count; i++) {
						if (i != count - 1) {
							sb.append(prettyPrintJONObject(jobj.get(i), "", indent + 4) + ",\n");
						}
						else {
							sb.append(prettyPrintJONObject(jobj.get(i), "", indent + 4) + "\n");
						}
					}
					sb.append(applySpaces(indent) + "]");
				}
				else {
					sb.append(applySpaces(indent) + prefix + "[]\n");
				}
			}
			result = sb.toString();
			return result;
		}
		finally {
			TaskLogger.finer("Utils", "prettyPrintJONObject", "Exit prettyPrintJONObject: result="+result);
		}
	}

	/**
	 * Serializes createErrorObject(message). It returns null early for empty input, because
	 * createErrorObject would return null and serialize would then fail.
	 */
	public static final String serializeError(String message) throws IOException {
		TaskLogger.finer("Utils", "serializeError", "Enter serializeError: message="+message);
		String result = null;
		try {
			if (message == null || message.length() == 0) {
				return null;
			}
			result = Utils.createErrorObject(message).serialize();
			return result;
		}
		finally {
			TaskLogger.finer("Utils", "serializeError", "Exit serializeError: result="+result);
		}
	}

	/**
	 * Serializes the error object built from the throwable and its causes. A null throwable
	 * returns null.
	 */
	public static final String serializeError(Throwable throwable, Locale locale) throws IOException {
		TaskLogger.finer("Utils", "serializeError", "Enter serializeError: throwable="+throwable+", locale="+locale);
		String result = null;
		try {
			if (throwable == null) {
				return null;
			}
			result = Utils.createErrorObject(throwable, locale).serialize();
			return result;
		}
		finally {
			TaskLogger.finer("Utils", "serializeError", "Exit serializeError: result="+result);
		}
	}
	
	/**
	 * Form-encodes a value as UTF-8, so spaces become "+" and reserved characters become %XX
	 * escapes. Failures, including a null value, are rethrown as a RuntimeException.
	 */
	public static final String UrlEncodeString(String value)
	{
		TaskLogger.finer("Utils", "UrlEncodeString", "Enter UrlEncodeString: value="+value);
		try {
			value = URLEncoder.encode(value , "UTF-8");
			return value;
		}
		catch(Exception ex)
		{
			TaskLogger.severe("Utils", "UrlEncodeString", "UrlEncodeString", ex);
			throw new RuntimeException(ex);
		}
		finally {
			TaskLogger.finer("Utils", "UrlEncodeString", "Exit UrlEncodeString: result="+value);
		}
	}
	
	/**
	 * Accepts the seven java.util.logging level names, ignoring case, and returns false for null
	 * or anything else.
	 */
	public static final boolean verifyLogLevel(String logLevel) {
		if("CONFIG".equalsIgnoreCase(logLevel)) {
			return true;
		}
		else if("FINE".equalsIgnoreCase(logLevel)) {
			return true;
		}
		else if("FINER".equalsIgnoreCase(logLevel)) {
			return true;
		}
		else if("FINEST".equalsIgnoreCase(logLevel)) {
			return true;
		}
		else if("INFO".equalsIgnoreCase(logLevel)) {
			return true;
		}
		else if("SEVERE".equalsIgnoreCase(logLevel)) {
			return true;
		}
		else if("WARNING".equalsIgnoreCase(logLevel)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds an EJB calendar schedule from optional string fields in the request. Absent fields
	 * keep the ScheduleExpression defaults, so a request with only hour "2" fires at 02:00:00
	 * daily. startDateTime and endDateTime, in epoch milliseconds, bound the schedule. A null
	 * request returns the default expression, and a non-String field value throws
	 * ClassCastException.
	 */
	public static final ScheduleExpression getScheduleExpressionFromRequest(JSONObject taskRequest) {
		ScheduleExpression scheduleExpr = new ScheduleExpression();
		
		if(taskRequest == null) {
			return scheduleExpr;
		}
		
		// get fields
		String second = (String)taskRequest.get("second");
		String minute = (String)taskRequest.get("minute");
		String hour = (String)taskRequest.get("hour");
		String dayOfWeek = (String)taskRequest.get("dayOfWeek");
		String dayOfMonth = (String)taskRequest.get("dayOfMonth");
		String month = (String)taskRequest.get("month");
		String year = (String)taskRequest.get("year");
		String timezone = (String)taskRequest.get("timezone");
		
		if(second != null) {
			scheduleExpr = scheduleExpr.second(second);
		}
		if(minute != null) {
			scheduleExpr = scheduleExpr.minute(minute);
		}
		if(hour != null) {
			scheduleExpr = scheduleExpr.hour(hour);
		}
		if(dayOfWeek != null) {
			scheduleExpr = scheduleExpr.dayOfWeek(dayOfWeek);
		}
		if(dayOfMonth != null) {
			scheduleExpr = scheduleExpr.dayOfMonth(dayOfMonth);
		}
		if(month != null) {
			scheduleExpr = scheduleExpr.month(month);
		}
		if(year != null) {
			scheduleExpr = scheduleExpr.year(year);
		}
		if(timezone != null) {
			scheduleExpr = scheduleExpr.timezone(timezone);
		}
		
		Object obj = taskRequest.get("startDateTime");
		if (obj != null) {
			Number n = (Number) obj;
			scheduleExpr = scheduleExpr.start(new Date(n.longValue()));
		}

		obj = taskRequest.get("endDateTime");
		if (obj != null) {
			Number n = (Number) obj;
			scheduleExpr = scheduleExpr.end(new Date(n.longValue()));

		}
		
		TaskLogger.finer("Utils", "getScheduleExpressionFromRequest", "scheduleExpr=" + scheduleExpr);
		
		return scheduleExpr;
	}
	
	/**
	 * Asks the task manager REST endpoint, through TaskRequestor, to reschedule the task, passing
	 * both flags through. A false reply or any exception is recorded in finally as a task error,
	 * and the task is marked FAILED. The catch returns instead of rethrowing, so callers learn of
	 * failure only from the stored status.
	 */
	public static final void scheduleTask(EntitiesMediator entitiesMediator, Long taskId, boolean normalReschedule, boolean abnormalRestart) throws Exception {
		TaskLogger.fine("Utils", "scheduleTask", "Enter scheduleTask: taskId="+taskId);
		Task task = entitiesMediator.findTaskById(taskId);
		
		long error = Constants.NO_ERROR;
		String errorMessage=null;
		try {
			// When the task is not found, this line throws; the catch then records the error and
			// finally logs "Could not find a task" instead of writing a task error.
			TaskLogger.fine("Utils", "scheduleTask", "Task retrieved =>" + task.toString() );
			TaskRequestor taskReq = new TaskRequestor(ContextParams.getShardInstance().getTaskManagerRESTBaseURL(), task);
			boolean retVal = taskReq.rescheduleTask(normalReschedule, abnormalRestart);
			if (!retVal) {
				error = Constants.ERROR_TASK_PROCESSING_UNKNOWN;
				errorMessage = "Could not reschedule the task " + task.getId();
			}
		}
		catch (Exception e) {
			error = Constants.ERROR_TASK_PROCESSING_UNKNOWN;
			errorMessage = captureStackTrace(e);
			return;
		}
		finally {
			if (error != Constants.NO_ERROR) {
				if (task != null) {
					addTaskError(entitiesMediator, taskId, error, errorMessage);
					task.setStatus(Constants.TASK_STATUS_FAILED);
					entitiesMediator.updateTask(task);
				}
				else {
					TaskLogger.warning("Utils", "scheduleTask", "Could not find a task " +taskId);
				}
			}
			TaskLogger.fine("Utils", "scheduleTask", "Exit scheduleTask");
		}
	}
	
	/**
	 * Asks the task manager REST endpoint, through TaskRequestor, to run the task now. Like
	 * scheduleTask, a false reply or an exception leads to a TaskError row and FAILED status
	 * instead of a thrown exception. Here the task is fetched inside the try, so a lookup failure
	 * also lands in that handling.
	 */
	public static final void excuteTask(EntitiesMediator entitiesMediator, Long taskId) throws Exception {
		TaskLogger.fine("Utils", "excuteTask", "Enter excuteTask: taskId="+taskId);
		
		long error = Constants.NO_ERROR;
		String errorMessage=null;
		Task task = null;
		try {
			task = entitiesMediator.findTaskById(taskId);
			TaskLogger.fine("Utils", "excuteTask", "Found task " + taskId + ".  Creating a task requestor with service base URL: " + ContextParams.getShardInstance().getTaskManagerRESTBaseURL());
			TaskRequestor taskReq = new TaskRequestor(ContextParams.getShardInstance().getTaskManagerRESTBaseURL(), task);
			boolean retVal = taskReq.executeTask();
			TaskLogger.fine("Utils", "excuteTask", "Execute task returned with " + retVal);
			if (!retVal) {
				error = Constants.ERROR_TASK_PROCESSING_UNKNOWN;
				errorMessage = "Could not execute the task " + task.getId();
			}
		}
		catch (Exception e) {
			TaskLogger.severe("Utils", "excuteTask", "Unexpected exception", e);
			error = Constants.ERROR_TASK_PROCESSING_UNKNOWN;
			errorMessage = captureStackTrace(e);
			return;
		}
		finally {
			// finally runs after the catch's return, so the error record and status update happen
			// on both the false-reply and exception paths. An exception thrown by addTaskError or
			// updateTask here does propagate.
			if (error != Constants.NO_ERROR) {
				if (task != null) {
				    addTaskError(entitiesMediator, taskId, error, errorMessage);
				    task.setStatus(Constants.TASK_STATUS_FAILED);
				    entitiesMediator.updateTask(task);
				}
				else {
					TaskLogger.warning("Utils", "excuteTask", "Could not find a task " +taskId);
				}
			}
			TaskLogger.fine("Utils", "excuteTask", "Exit excuteTask");
		}
	}
	
}
