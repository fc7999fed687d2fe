/*
 * Sends task-control requests to the task manager REST service and checks whether servers are
 * reachable. Each instance wraps a Wink RestClient that carries JSON4J providers and basic auth
 * with the decrypted admin password. executeTask, rescheduleTask and addTaskError POST a
 * form-encoded operation to the task's /tasks path under the service URL, require HTTP 200 and
 * read the JSON reply. Any failure is logged and rethrown as a RuntimeException. The constructor
 * blocks until ContextParams supplies a base URL and an admin user. The two static ping methods
 * retry only on read timeouts: one uses HttpURLConnection, the other builds a Wink client per
 * attempt.
 */
package com.ibm.ecm.task.utils;

import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.Server;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.util.security.Cryption;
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
	
	/**
	 * Configured once in the constructor and reused for every request from this instance.
	 */
	private RestClient restClient;
	private String serviceURL;
	/**
	 * Supplies the id used in the path by rescheduleTask and executeTask. It is null for the
	 * client that sendPingFromWink builds.
	 */
	private Task task;

	/**
	 * Hands the JSON4J providers to Wink as singletons, so that getEntity(JSONObject.class) can
	 * turn a response body into a JSONObject. No resource classes are registered.
	 */
	static class ClientApplication extends Application {
	  private Set<Object> singletons = Collections.emptySet();

	  @Override
	  public Set<Class<?>> getClasses() {
	      return new HashSet<Class<?>>();
	  }

	  @Override
	  public Set<Object> getSingletons() {
	      return singletons;
	  }

		public void setSingletons(Set<Object> singletons) {
			this.singletons = singletons;
		}
	  
	}


	public TaskRequestor(String url, Task task) {
		this(url, task, null, null);
	}
	
	/**
	 * Only the url argument and the user name are polled. The password is re-read on each pass but
	 * not checked. The deadline is tested before each 10-second sleep, so waiting can run to about
	 * 310 seconds. For example, if ContextParams fills in at 25 s, the checks at 0, 10 and 20 s
	 * fail and the loop exits after the re-read at 30 s.
	 */
	private TaskRequestor(String url, Task task, Integer connectTimeout, Integer readTimeout) {
		
		ContextParams cp = ContextParams.getShardInstance();
		String userName = cp.getAdminUser();
		String adminPassword = cp.getAdminPassword();
		
		// wait for ContextParams to be initialized
		long startTime = System.currentTimeMillis();
		long timeout = 300000L;  // 5 minute time out value.
		while (url == null || userName == null) {
			if (System.currentTimeMillis() - startTime > timeout) {
				throw new RuntimeException("Loading ContextParams timed out");
			}
		
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				TaskLogger.warning("TaskRequestor", "Constructor", "Waiting for ContextParams interrupted");
				// The interrupt flag is restored before throwing, so code further up the thread
				// still sees the interrupt.
				Thread.currentThread().interrupt();
				throw new RuntimeException("Waiting for ContextParams interrupted", e);
			}
			url = cp.getTaskManagerRESTBaseURL();
			userName = cp.getAdminUser();
			adminPassword = cp.getAdminPassword();
		}
		
		this.serviceURL = url;
		this.task=task;
		
		// create rest client
		ClientApplication clientApplication = new ClientApplication();
		Set<Object> s = new HashSet<Object>();
		s.add(new JSON4JArrayProvider());
		s.add(new JSON4JObjectProvider());
		clientApplication.setSingletons(s);
		
		ClientConfig clientConfig = new ClientConfig().applications(clientApplication);
		if (connectTimeout != null) {
			clientConfig.connectTimeout(connectTimeout);
		}
		else {
			// With no explicit timeout, a library default of 60000 ms or less becomes 0, which
			// Java URL connections treat as no limit. Long task requests are then not cut off.
			if (clientConfig.getConnectTimeout() <= 60000) {
				clientConfig.connectTimeout(0);
			}
		}
		
		if (readTimeout != null) {
			clientConfig.readTimeout(readTimeout);
		}
		else {
			if (clientConfig.getReadTimeout() <= 60000) {
				clientConfig.readTimeout(0);
			}
		}
				
		BasicAuthSecurityHandler secHandler = new BasicAuthSecurityHandler();
	    try {
	    	secHandler.setUserName(userName);
			// ContextParams holds the password encrypted. If decryption fails, construction
			// aborts, because a client without valid credentials could not authenticate.
			secHandler.setPassword(Cryption.decrypt(adminPassword));
	    } catch (Exception e) {
			TaskLogger.severe("TaskRequestor", "Constructor", "Decrypting", e);
			throw new RuntimeException(e);
	    }
		
	    // Basic auth is also sent to http service URLs: the served Wink 1.4 has no setSSLRequired to
	    // turn off, its BasicAuthSecurityHandler sends basic auth over http too.
	    
		clientConfig.handlers(secHandler);
		
		restClient = new RestClient(clientConfig);
		TaskLogger.fine("TaskRequestor", "Constructor", "Initialized REST client successfully.");
	}

	/**
	 * Body examples: normalReschedule=true gives operation=resume&normalReschedule=true, and only
	 * abnormalRestart=true gives operation=resume&abnormalRestart=true. Both false gives
	 * operation=resume alone. If both are true, normalReschedule wins. A reply without a result
	 * key throws NullPointerException at unboxing, which is wrapped like other errors.
	 */
	public boolean rescheduleTask(boolean normalReschedule, boolean abnormalRestart) {
		TaskLogger.fine("TaskRequestor", "rescheduleTask", "Enter rescheduleTask");
		ClientResponse cresponse = null;
		Boolean result = null;
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("operation");
			sb.append("=");
			sb.append("resume");
			if(normalReschedule){
				sb.append("&");
				sb.append("normalReschedule");
				sb.append("=");
				sb.append("true");				
			} else if(abnormalRestart){
				sb.append("&");
				sb.append("abnormalRestart");
				sb.append("=");
				sb.append("true");		
			}
				
			String url = Utils.constructURL(this.serviceURL, null, "/tasks", "/", task.getId()+"");
			
			// Setup the REST target and client:
			Resource resource = this.restClient.resource(url);
			
			resource.header("User-Agent", "ECM Task Manager (IBM Content Navigator)");
			
			TaskLogger.fine("TaskRequestor", "rescheduleTask", "Sending task request to "+url+"...");
	
			cresponse = resource.contentType("application/x-www-form-urlencoded").accept(MediaType.APPLICATION_JSON_TYPE).post(sb.toString());
			// A non-200 status is thrown inside the try, so the catch wraps it again. Callers then
			// see a RuntimeException whose cause is this one.
			if (cresponse.getStatusCode() != 200) {
				throw new RuntimeException("HTTP error " + cresponse.getStatusCode()+": "+cresponse.getMessage());
			}
			
			JSONObject returnObj = cresponse.getEntity(JSONObject.class);
			result = (Boolean)returnObj.get("result");
			
			TaskLogger.fine("TaskRequestor", "rescheduleTask", "Got a response : "+returnObj);
			return result.booleanValue();

		} catch (Throwable tr) {
			TaskLogger.severe("TaskRequestor", "rescheduleTask", "Unexpected", tr);
			throw new RuntimeException(tr);
		} finally {
			// Runs on success and failure alike. cresponse stays null when the POST itself failed.
			TaskLogger.fine("TaskRequestor", "rescheduleTask", "Exit rescheduleTask: result="+cresponse);
		}
	}	

	/**
	 * Same contract as rescheduleTask, with the fixed operation executeNow: 200 plus the JSON
	 * result flag, else a wrapped RuntimeException.
	 */
	public boolean executeTask() {
		TaskLogger.fine("TaskRequestor", "executeTask", "Enter executeTask");
		ClientResponse cresponse = null;
		Boolean result = null;
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("operation");
			sb.append("=");
			sb.append("executeNow");
			
			String url = Utils.constructURL(this.serviceURL, null, "/tasks", "/", task.getId()+"");
			
			// Setup the REST target and client:
			Resource resource = this.restClient.resource(url);
			
			resource.header("User-Agent", "ECM Task Manager (IBM Content Navigator)");
			
			TaskLogger.fine("TaskRequestor", "executeTask", "Sending task request to "+url+"  POST BODY=>"+sb.toString());
	
			cresponse = resource.contentType("application/x-www-form-urlencoded").accept(MediaType.APPLICATION_JSON_TYPE).post(sb.toString());
			if (cresponse.getStatusCode() != 200) {
				throw new RuntimeException("HTTP error " + cresponse.getStatusCode()+": "+cresponse.getMessage());
			}
			
			TaskLogger.fine("TaskRequestor", "executeTask", "Got a response : "+cresponse.getStatusCode()+" "+cresponse.getMessage());

			JSONObject returnObj = cresponse.getEntity(JSONObject.class);
			result = (Boolean)returnObj.get("result");
			
			TaskLogger.fine("TaskRequestor", "executeTask", "Got a response : "+returnObj);
			return result.booleanValue();
			
		} catch (Throwable tr) {
			TaskLogger.severe("TaskRequestor", "executeTask", "Unexpected", tr);
			throw new RuntimeException(tr);
		} finally {
			TaskLogger.fine("TaskRequestor", "executeTask", "Exit executeTask: result="+cresponse);
		}
	}	
	
	/**
	 * The id comes from the taskID argument, not the task field, so this works on an instance
	 * without a task. The message is URL-encoded because it goes into a form body, while the
	 * numeric code needs no encoding. The whole JSON reply is returned to the caller.
	 */
	public JSONObject addTaskError(long taskID, long errorCode, String errorMessage) {
		StringBuffer sb = new StringBuffer();
		sb.append("operation");
		sb.append("=");
		sb.append("addTaskError");
		sb.append("&");
		sb.append("taskErrID");
		sb.append("=");
		sb.append(""+errorCode);
		sb.append("&");
		sb.append("taskErrMsg");
		sb.append("=");
		sb.append(Utils.UrlEncodeString(errorMessage));
				
		String url = Utils.constructURL(this.serviceURL, null, "/tasks", "/", taskID+"");
		
		ClientResponse cresponse = null;
		try {
			// Setup the REST target and client:
			Resource resource = this.restClient.resource(url);
			
			resource.header("User-Agent", "ECM Task Manager (IBM Content Navigator)");
			
			TaskLogger.fine("TaskRequestor", "addTaskError", "Sending task request to "+url+"  POST BODY=>"+sb.toString());
	
			cresponse = resource.contentType("application/x-www-form-urlencoded").accept(MediaType.APPLICATION_JSON_TYPE).post(sb.toString());
			if (cresponse.getStatusCode() != 200) {
				throw new RuntimeException("HTTP error " + cresponse.getStatusCode()+": "+cresponse.getMessage());
			}
	
			return cresponse.getEntity(JSONObject.class);
			
		} catch (Throwable tr) {
			TaskLogger.severe("TaskRequestor", "addTaskError", "Unexpected", tr);
			throw new RuntimeException(tr);
		} finally {
			TaskLogger.fine("TaskRequestor", "addTaskError", "Exit addTaskError: result="+cresponse);
		}
	}
	
	public static boolean sendPing(Server server) {
		int retry = 3;
		
		while(retry>0) {
			URL url = null;
			String result = "";
			try  
			{  
				if(server.getServerURL()==null || server.getServerURL().isEmpty())
					url = new URL(server.getProtocol()+"://"+server.getName()+":"+server.getPort()+"/taskManagerWeb/api/v1/tasks/ping");
				else
					url = new URL(server.getServerURL()+"tasks/ping");
				
				TaskLogger.finer("TaskRequestor", "sendPing", "Ping url="+url+"...");
	
			    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			    conn.setRequestMethod("GET");
			    conn.setConnectTimeout(8000);
			    conn.setReadTimeout(30000);
			    // getInputStream throws IOException for HTTP error statuses, which the generic
			    // catch turns into false. Any response that can be read counts as a successful
			    // ping; the body is read and ignored.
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
			} 
			catch(SocketTimeoutException ste){
				// Only read or connect timeouts are retried, for at most three attempts. After the
				// third, retry is 0 and the loop ends with false.
				retry--;
				TaskLogger.fine("TaskRequestor", "sendPing", "Timedout Ping retry="+retry+"..");
			}
			catch(ConnectException ce){
				TaskLogger.warning("TaskRequestor", "sendPing", "Can not connect to "+url);
				// A refused connection fails at once, because retrying would not help while
				// nothing is listening.
				return false;
			}
			catch(Exception e)
			{   
				TaskLogger.warning("TaskRequestor", "sendPing", "Exception", e); 
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Send a Ping Request to a server using the Wink client
	 *  
	 * @param server The server (destination) to which the Ping request is to be sent
	 * @return true on success, false otherwise
	 */
	public static boolean sendPingFromWink(Server server) {

		int retry = 3;
		
		while(retry > 0) {
			URL url = null;
			String result = "";

			try{
				// Wink needs a URL, so build it
				// Check if the server has a REST URL specified, to avoid building one
				if(server.getServerURL() == null || server.getServerURL().isEmpty()){
					url = new URL(server.getProtocol() + "://" + server.getName() + ":"
							+ server.getPort() 
							+ "/taskManagerWeb/api/v1/tasks/ping");
				}
				else {
					url = new URL(server.getServerURL() + "tasks/ping");
				}

				TaskLogger.fine("TaskRequestor", "sendPing", "Ping url=" + url + "...");

				// Create TaskRequestor object with 8s connect and 30s read timeouts
				TaskRequestor taskReq = new TaskRequestor(
						ContextParams.getShardInstance().getTaskManagerRESTBaseURL(), 
						null, 
						Integer.valueOf(8000),
						Integer.valueOf(30000));

				// Use the initialized RESTClient to get() from the url
				Resource res = taskReq.restClient.resource(url.toString());
				// Success requires exactly status 200. Any other status the client returns gives
				// false without a retry.
				ClientResponse resp = res.get();
				// get the response body
				result = resp.getEntity(String.class);
				// get the response code
				int status = resp.getStatusCode();
				// Must equal 200 for a successful ping
				return (status == 200) ? true
						: false;
			}// end 'try'
			catch(ClientRuntimeException cre){

				// Wink wraps the socket exception one or two levels deep, so both the cause and
				// its own cause are checked.
				Throwable cause = cre.getCause();
				Throwable cause2 = (cause != null) ? cause.getCause():
					null;
				
				// Is it a connection refused error ?
				if(cause instanceof ConnectException ||
						cause2 instanceof ConnectException){
					TaskLogger.warning("TaskRequestor", "sendPing", "Can not connect to " + url);
				}
				else if(cause instanceof SocketTimeoutException || 
						cause2 instanceof SocketTimeoutException){
					--retry;
					// try again
					TaskLogger.fine("TaskRequestor", "sendPing", "Timedout Ping retry=" + retry + "..");
					// Only a timeout repeats the loop. Every other branch of this catch falls
					// through to return false.
					continue;
				}
				else {
					TaskLogger.warning("TaskRequestor", "sendPing", "ClientRuntimeException: " + cre.getMessage());
				}
					
				return false;

			}// end 'catch'
			catch(Exception e){   
				// Catchall exception handler, different from the one above because of the
				// unique Exceptions thrown
				TaskLogger.warning("TaskRequestor", "sendPing", "Exception", e); 
				// This also catches RuntimeExceptions from the TaskRequestor constructor, such as
				// a ContextParams timeout or a decryption failure, and turns them into false.
				return false;
			}

		}// end 'while'	


		// All connect and read retries have failed
		return false;
	}
}
