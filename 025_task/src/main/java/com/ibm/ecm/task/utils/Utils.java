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
import com.ibm.ecm.util.security.CryptionException;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * Utility methods
 *
 */
public final class Utils
{
	
	
	/**
	 * Adds a task error record
	 * 
	 * @param entitiesMediator
	 *            Entities mediator instance
	 * @param taskID
	 *            Task ID
	 * @param errorCode
	 *            Error code value
	 * @param errorMessage
	 *            Error message
	 */
	public final static void addTaskError( EntitiesMediator entitiesMediator, Long taskID,
			Long errorCode, String errorMessage )
	{
		TaskLogger.finer( "Utils", "addTaskError", "Enter addTaskError: entitiesMediator=" +
				entitiesMediator + ", taskID=" + taskID + ", errorCode=" + errorCode + ", errorMessage="
				+ errorMessage );

		try
		{
			TaskLogger.finer( "Utils", "addTaskError", "adding a task error: " + errorMessage );
			TaskError taskError = entitiesMediator.getNewTaskError();
			taskError.setErrorCode( errorCode );
			// Messages longer than 1024 characters are cut to their first 1024, so a
			// 3000-character stack trace keeps its first 1024 characters. A null message fails
			// here and, like any failure below, leaves as a RuntimeException.
			if (errorMessage.length() > Constants.MAX_ERROR_MESSAGE_LENGTH)
				errorMessage = errorMessage.substring( 0, Constants.MAX_ERROR_MESSAGE_LENGTH );

			taskError.setErrorMessage( errorMessage );
			taskError.setCreateTime( new Timestamp( System.currentTimeMillis() ) );
			taskError.setTaskID( taskID );
			entitiesMediator.createTaskError( taskError );
		}
		catch (Exception e)
		{
			TaskLogger.severe( "Utils", "addTaskError", "addTaskError", e );
			// Every failure, including one from createTaskError, is rethrown unchecked. Callers
			// that call this inside a finally block therefore let it escape from there.
			throw new RuntimeException( e );
		}
		finally
		{
			TaskLogger.finer( "Utils", "addTaskError", "Exit addTaskError" );
		}
	}
	/**
	 * Stores a TimerHandle as Base64 of its Java serialized form so it can be kept as text;
	 * deserializeTimerHandle reverses this. A handle that cannot be serialized fails with an
	 * IOException, rethrown as a RuntimeException.
	 */
	public static String serializeTimerHandle( TimerHandle handle ) {
        ByteArrayOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(fos);
            out.writeObject(handle);

            // Closing flushes the object stream's buffered data into the byte array. toByteArray
            // must come after this, or the Base64 text could be incomplete.
            out.close();
            System.err.println( "TimerHandle Persisted" );
            return Base64.encodeBase64String( fos.toByteArray() );
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    public static TimerHandle deserializeTimerHandle( String serializedDataString ) {
        byte[] serializedData = Base64.decodeBase64(serializedDataString);
        ByteArrayInputStream fis = null;
        ObjectInputStream in = null;
        TimerHandle handle = null;
        try {
            fis = new ByteArrayInputStream(serializedData);
            in = new ObjectInputStream(fis);
            // Bad Base64, a class the current loader cannot resolve, or a stored object that is
            // not a TimerHandle all end in a RuntimeException.
            handle = (TimerHandle) in.readObject();
            in.close();
            return handle;
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }

    }

	/**
	 * Apply spaces
	 * 
	 * @param indent
	 *            Indent
	 * @return String of spaces based on the indent value
	 */
	private static final String applySpaces( int indent )
	{
		TaskLogger.finer( "Utils", "applySpaces", "Enter applySpaces: indent=" + indent );

		String result = null;
		StringBuffer sb  = null;
		try
		{
			sb = new StringBuffer();
			for (int i = 0; i < indent; i++)
			{
				sb.append( " " );
			}

			result = sb.toString();

			return result;
		}
		finally
		{
			TaskLogger.finer( "Utils", "applySpaces", "Exit applySpaces: result=" + result );
		}
	}

	/**
	 * Build Jar file entries to create a custom class loader from a specific directory
	 * 
	 * @param task
	 *            Task instance
	 * @param dropinsDir
	 *            Drop ins directory where the jar files are 
	 * @return URL[] Array of URLs based on the files from the given directory.  
	 */
	public final static URL[ ] buildURLEntriesForTaskClassLoader( Task task, File dropinsDir )
	{
		// With a map.properties entry for the handler class name, only that subdirectory is used,
		// together with its direct subdirectories. Without an entry, the files directly in the
		// dropins directory are used and its subdirectories are skipped. A mapped subdirectory
		// that does not exist yields an empty array, leaving the loader with only its parent.
		TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Enter buildURLEntriesForTaskClassLoader: task="
				+ task + ", dropinsDir=" + dropinsDir );

		try
		{
			String subDirName = null;
			// consult with map.properties file to see if there is any special mapping the package/class to the sub directory.
			File mapFile = new File( dropinsDir, "map.properties" );
			TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Checking for special map file: " + mapFile + "..." );

			if (mapFile.exists() && mapFile.isFile())
			{
				Properties mapClassToSubDir = new Properties();
				TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Loading map file: " + mapFile + "..." );
				FileInputStream mapIn = new FileInputStream( mapFile );
				try
				{
					mapClassToSubDir.load( mapIn );
				}
				finally
				{
					mapIn.close( );
				}
				StringWriter sw = new StringWriter();
				mapClassToSubDir.list( new PrintWriter( sw ) );
				TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Map file content: " + sw.toString() );

				TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Looking for : " + task.getHandlerName() );
				// Keys in map.properties are full handler class names. Values are subdirectory
				// paths relative to the dropins directory.
				subDirName = mapClassToSubDir.getProperty( task.getHandlerName() );
			}
			else
			{
				TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Not found map file: " + mapFile );
			}

			List<URL> urlCollection = new ArrayList<URL>();

			if (subDirName != null)
			{
				TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Found subDirName=" + subDirName );
				File f = new File( dropinsDir, subDirName );
				TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Searching for " + f.getAbsolutePath() );
				if (f.exists() && f.isDirectory())
				{
					collectURLs( f, urlCollection, true );
				}
				else
				{
					TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Not found " + f.getAbsolutePath() );
				}
			}
			else
			{
				TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Not found entry for " + task.getHandlerName() );
				collectURLs( dropinsDir, urlCollection, false );
			}

			URL[ ] finalEntries = urlCollection.toArray( new URL[urlCollection.size( )] );
			TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Final URL entries==>" + Arrays.toString( finalEntries ) );

			return finalEntries;
		}
		catch (IOException e)
		{
			TaskLogger.severe( "Utils", "buildURLEntriesForTaskClassLoader", "Exception", e );
			throw new RuntimeException( e );
		}
		finally
		{
			TaskLogger.fine( "Utils", "buildURLEntriesForTaskClassLoader", "Exit buildURLEntriesForTaskClassLoader" );
		}

	}

	/**
	 * Capture Stack trace from the exception
	 * 
	 * @param e
	 *            Exception instance
	 * @return Stack trace from the exception
	 */
	public static final String captureStackTrace( Exception e )
	{
		TaskLogger.finer( "Utils", "captureStackTrace", "Enter captureStackTrace" );

		String stackTrace = null;
		try
		{	// capture stack trace
			StringWriter sw = new StringWriter( );
			e.printStackTrace( new PrintWriter( sw ) );
			stackTrace = sw.toString();
			return stackTrace;
		}
		finally
		{
			TaskLogger.finer( "Utils", "captureStackTrace", "Exit captureStackTrace: result=" + stackTrace );
		}
	}

	/**
	 * Check Auth header to protect the service.
	 * 
	 * @param authHeader
	 *            Authorization header
	 * @throws WebApplicationException
	 */
	public static final String[ ] checkAuthHeader( String authHeader ) throws WebApplicationException
	{
		TaskLogger.finer( "Utils", "checkAuthHeader", "Enter checkAuthHeader" );

		String[] result = null;

		try
		{
			// Check Authorization header
			TaskLogger.finer( "Utils", "checkAuthHeader", "Checking authHeader..." );

			String[] usernamePassword;
			try
			{
				usernamePassword = Utils.getUsernamePassword( authHeader );
			}
			catch (Exception e)
			{
				TaskLogger.severe( "Utils", "checkAuthHeader", "Checking auth header", e );
				// Any decoding failure reaches the client only as 401; the cause goes to the log.
				throw new WebApplicationException( Response.Status.UNAUTHORIZED );
			}

			// Anything other than exactly a user and a password is refused, as is a missing
			// header, which comes back as null.
			if (usernamePassword == null || usernamePassword.length != 2)
				throw new WebApplicationException( Response.Status.UNAUTHORIZED );

			result = usernamePassword;

			return result;
		}
		finally
		{
			TaskLogger.finer( "Utils", "checkAuthHeader", "Exit checkAuthHeader: result=" + result );
		}
	}

	/**
	 * Check if the current logged in user is a task auditor.
	 * 
	 * @param entitiesMediator
	 *            Entities mediator instance
	 * @param securityContext
	 *            Current logged in security context
	 * @throws WebApplicationException
	 */
	public final static void checkForParticularAuditAccess( EntitiesMediator entitiesMediator, SecurityContext securityContext )
			 
	{
		TaskLogger.finer( "Utils", "checkForParticularAuditAccess", "Enter checkForParticularTaskAccess: entitiesMediator=" + entitiesMediator
				+ ", securityContext=" + securityContext );
		try{
				
	                	    // Only membership in the TaskAuditors role counts here; anyone else
	                	    // gets 401.
	                	    if( !securityContext.isUserInRole( "TaskAuditors" ) )
				{
						throw new WebApplicationException( Response.Status.UNAUTHORIZED );
				}
			
			
		}
		
		finally
		{
			TaskLogger.finer( "Utils", "checkForParticularAuditAccess", "Exit checkForParticularTaskAccess" );
		}
	}
	

	
	/**
	 * Check if the current logged in user is having access to particular task or not. <br>
	 * Access to the task is granted if logged in user is a task admin or task creator.
	 * 
	 * @param entitiesMediator
	 *            Entities mediator instance
	 * @param securityContext
	 *            Current logged in security context
	 * @param taskID
	 *            Task id
	 * @throws WebApplicationException
	 */
	public final static void checkForParticularTaskAccess( EntitiesMediator entitiesMediator, SecurityContext securityContext, Long taskID )
	{
		TaskLogger.finer( "Utils", "checkForParticularTaskAccess", "Enter checkForParticularTaskAccess: entitiesMediator=" + entitiesMediator
				+ ", securityContext=" + securityContext + ", taskID=" + taskID );

		try
		{
			Task task = entitiesMediator.findTaskById( taskID );
			if (task == null)
			{
				// A missing task ends in a plain RuntimeException rather than a web status, and no
				// access check runs.
				throw new RuntimeException( "Task " + taskID + " not found!" );
			}

			checkForParticularTaskAccess( securityContext, task.getCreatedBy( ) );
		}
		finally
		{
			TaskLogger.finer( "Utils", "checkForParticularTaskAccess", "Exit checkForParticularTaskAccess" );
		}
	}

	/**
	 * The task's creator always has access. Anyone else needs the TaskAdmins role, or the call
	 * ends with 401.
	 */
	public final static void checkForParticularTaskAccess( SecurityContext securityContext, String taskCreatorName )
	{
		TaskLogger.finer( "Utils", "checkForParticularTaskAccess", "Enter checkForParticularTaskAccess: securityContext=" + securityContext
				+ ", taskCreatorName=" + taskCreatorName );

		try
		{
			// check task access
			if (!securityContext.getUserPrincipal( ).getName( ).equals( taskCreatorName ))
			{
				if (!securityContext.isUserInRole( "TaskAdmins" ))
				{
					throw new WebApplicationException( Response.Status.UNAUTHORIZED );
				}
			}
		}
		finally
		{
			TaskLogger.finer( "Utils", "checkForParticularTaskAccess", "Exit checkForParticularTaskAccess" );
		}
	}

	/**
	 * Collect files recursively 
	 * @param aFile File instance to be inspected
	 * @param fileCollection Collection to collect files into 
	 */
	public final static void collectFiles( File aFile, List<File> fileCollection )
	{
		// files are collected.
		if (aFile.isFile( ))
			fileCollection.add( aFile );
		else if (aFile.isDirectory( ))
		{
			// listFiles returns null on an I/O error or for an unreadable directory, and such a
			// directory contributes nothing. Entries that are neither files nor directories are
			// skipped.
			File[ ] listOfFiles = aFile.listFiles( );
			if (listOfFiles != null)
			{
				for (int i = 0; i < listOfFiles.length; i++)
				{
					collectFiles( listOfFiles[i], fileCollection );
				}
			}
		}
	}

	/**
	 * Collect URLs non-recursively
	 * 
	 * @param aFile
	 *            File instance to be inspected
	 * @param urlCollection
	 *            Collection to collect URLs into
	 * @param includeSubDirs
	 *            Whether direct sub directory entries are added
	 */
	public final static void collectURLs( File aFile, List<URL> urlCollection, boolean includeSubDirs )
	{
		TaskLogger.finer( "Utils", "collectURLs", "Enter collectURLs: aFile=" + aFile + ", urlCollection=" + urlCollection );

		try
		{
				// files are collected.
			if (aFile.isFile( ))
				urlCollection.add( aFile.toURI( ).toURL( ) );
			else if (aFile.isDirectory( ))
			{
				// add directory entry
				urlCollection.add( aFile.toURI( ).toURL( ) );
				File[ ] listOfFiles = aFile.listFiles( );
				if (listOfFiles != null)
				{
					// Files directly in the directory are always added. Subdirectory entries are
					// added only with includeSubDirs, and their contents never are.
					for ( File f : listOfFiles )
					{					
						if (f.isDirectory( )) {
							// sub directories are added only when requested
							if (includeSubDirs) {
								URL url = f.toURI( ).toURL( );
								urlCollection.add( url );
							}
						} else {
							urlCollection.add( f.toURI( ).toURL( ) );							
						}						
					}
				}
			}
		}
		catch (MalformedURLException e)
		{
			TaskLogger.severe( "Utils", "collectURLs", "collectURLs", e );
			throw new RuntimeException( e );
		}
		finally
		{
			TaskLogger.finer( "Utils", "collectURLs", "Exit collectURLs" );
		}
	}	
	
	/**
	 * Collect URLs recursively
	 * 
	 * @param aFile
	 *            File instance to be inspected
	 * @param urlCollection
	 *            Collection to collect URLs into
	 */
	public final static void collectURLsRecursively( File aFile, List<URL> urlCollection )
	{
		TaskLogger.finer( "Utils", "collectURLsRecursively", "Enter collectURLsRecursively: aFile=" + aFile + ", urlCollection=" + urlCollection );

		try
		{
				// files are collected.
			if (aFile.isFile( ))
				urlCollection.add( aFile.toURI( ).toURL( ) );
			else if (aFile.isDirectory( ))
			{
				// add directory entry
				urlCollection.add( aFile.toURI( ).toURL( ) );
				File[ ] listOfFiles = aFile.listFiles( );
				if (listOfFiles != null)
				{
					for ( File f : listOfFiles )
					{					
						// Unlike collectURLs, this descends into every subdirectory at any depth.
						if (f.isDirectory( )) {
							// add recursively
							collectURLsRecursively( f, urlCollection );
						} else {
							urlCollection.add( f.toURI( ).toURL( ) );							
						}						
					}
				}
			}
		}
		catch (MalformedURLException e)
		{
			TaskLogger.severe( "Utils", "collectURLsRecursively", "collectURLsRecursively", e );
			throw new RuntimeException( e );
		}
		finally
		{
			TaskLogger.finer( "Utils", "collectURLsRecursively", "collectURLsRecursively" );
		}
	}

	/**
	 * Construct URL from URL components
	 * 
	 * @param baseURL
	 *            Base URL component
	 * @param queryParams
	 *            Query parameter components
	 * @param paths
	 *            URL path components
	 * @return Fully constructed URL
	 */
	public final static String constructURL( String baseURL, Map<String, String> queryParams, String... paths )
	{
		TaskLogger.finer( "Utils", "constructURL", "Enter constructURL: baseURL=" + baseURL + ", queryParams=" + queryParams + ", paths="
				+ paths );

		String value = null;
		try
		{
			StringBuilder sb = new StringBuilder( );
			for (int i = 0; i < paths.length; i++)
			{
				sb.append( paths[i] );
			}

			if (queryParams != null && queryParams.size( ) > 0)
			{
				// append the query parameters
				sb.append( "?" );
				boolean isFirstTime = true;
				for ( Map.Entry<String, String> entry : queryParams.entrySet( ) )
				{
					if (!isFirstTime)
					{
						sb.append( "&" );
					}
					isFirstTime = false;
					sb.append( entry.getKey( ) );
					sb.append( "=" );
					sb.append( Utils.UrlEncodeString( entry.getValue( ) ) );
				}
			}

			value = baseURL + sb.toString( );
			return value;
		}
		finally
		{
			TaskLogger.finer( "Utils", "constructURL", "Exit constructURL: result=" + value );
		}
	}

	/**
	 * Method to create small JSON objects for task audit records
	 * 
	 * @param securityContext
	 *            Current logged in security context
	 * @param audit
	 *            TaskAudit instance
	 * @return Serialized JSON object for the passed in the task audit instance.
	 */
	public final static JSONObject createAuditJSONObject( SecurityContext securityContext, TaskAudit audit )
	{

		TaskLogger.finer( "Utils", "createAuditJSONObject", "Enter createTaskJSONObject: securityContext=" + securityContext
				+ ", audit=" + audit );

		JSONObject obj = new JSONObject( );
		try
		{
			obj.put( "id",
					new Long( audit.getId( ).longValue( ) ) );

			obj.put( "eventAction", audit.getEventAction( ) );
			obj.put( "eventInfo", audit.getEventInfo( ) );
			obj.put( "eventType", audit.getEventType( ) );
			obj.put( "originator", audit.getOriginator( ) );
			obj.put( "status", audit.getStatus( ) );

			if ( audit.getEventDate( ) != null)
			{
				obj.put( "eventDate",
						new Long( audit.getEventDate( ).getTime( ) ) );
			} else {
				// Null dates are put explicitly so the key is always present; otherwise the date
				// is sent as epoch milliseconds.
				obj.put( "eventDate", null);				
			}

			return obj;
		}
		finally
		{
			TaskLogger.finer( "Utils", "createAuditJSONObject", "Exit createAuditJSONObject: result=" + obj );
		}
	}
	
	/**
	 * Method to create small JSON objects for batches 
	 * 
	 * @param securityContext
	 *            Current logged in security context
	 * @param batch
	 *            Batches instance
	 * @return Serialized JSON object for the passed in the Batches instance.
	 */
	public final static JSONObject createBatchJSONObject( SecurityContext securityContext, Batches batch )
	{

		TaskLogger.finer( "Utils", "createBatchJSONObject", "Enter createBatchJSONObject: securityContext=" + securityContext
				+ ", batch=" + batch );

		JSONObject obj = new JSONObject( );
		try
		{
			obj.put( "requestor", securityContext.getUserPrincipal( ).getName( ) );
			obj.put( "id",
					new Long( batch.getId( ).longValue( ) ) );

			obj.put( "taskId", batch.getTaskID( ) );
			obj.put( "seqId", batch.getSequenceId( )) ;
			obj.put( "createdBy", batch.getCreatedBy( ));
			obj.put( "status", batch.getStatus( ) );
			
			if ( batch.getStartTime( ) != null)
			{
				obj.put( "startTime",
						new Long( batch.getStartTime( ).getTime( ) ) );
			} else {
				obj.put( "startTime", null);				
			}
			
			if ( batch.getStopTime( ) != null)
			{
				obj.put( "stopTime",
						new Long( batch.getStopTime( ).getTime( ) ) );
			} else {
				obj.put( "stopTime", null);				
			}
			
			obj.put( "totalCount", batch.getTotalCount( ));
			obj.put( "successCount", batch.getSuccessCount( ));
			if ( batch.getBatchData() !=null) {
				obj.put( "batchData", new String(batch.getBatchData( )));				
			} else {
				obj.put( "batchData", null);				
			}

			return obj;
		}
		finally
		{
			TaskLogger.finer( "Utils", "createBatchJSONObject", "Exit createBatchJSONObject: result=" + obj );
		}
	}

	
	
	/**
	 * Create a task class loader and then schedule the task in Task manager
	 * 
	 * @param commonjWorkmanager
	 *            JEE work manager instance that has been injected
	 * @param entitiesMediator 
	 *            Entity mediator instance
	 * @param entries
	 *            URL entries to create a new class loader
	 * @param task
	 *            Task instance being schedules
	 * @param handlerClassName
	 *            Handler class name
	 */
	public final static void createClassLoaderAndScheduleTask( WorkManager commonjWorkmanager, EntitiesMediator entitiesMediator, URL[ ] entries, Task task, String handlerClassName )
			throws Exception

	{
		TaskLogger.fine( "Utils", "createClassLoaderAndScheduleTask", "Enter createClassLoaderAndScheduleTask: commonjWorkmanager=" + commonjWorkmanager + ", entitiesMediator=" + entitiesMediator
				+ ", entries=" + entries + ", task=" + task + ", handlerClassName=" + handlerClassName );

		try
		{
			// Each task gets a fresh class loader parented by the thread's context class loader.
			// With the default parent-first delegation, the handler's BaseTask then resolves to
			// the same class used here. Without that, asSubclass would fail.
			ClassLoader loader = URLClassLoader.newInstance( entries, Thread.currentThread().getContextClassLoader() );
			TaskLogger.fine( "Utils", "createClassLoaderAndScheduleTask", "Try to load a class: " + handlerClassName + ",jarFileURLs=> "
					+ Arrays.toString( entries ) );
			
			BaseTask worker = Utils.instantiateTaskHandlerInstance( task, loader, handlerClassName );			
			// The status listener receives the same task and worker instance that is scheduled.
			commonjWorkmanager.schedule( worker, new TaskStatusListener( task, worker ) );
			
			TaskLogger.fine( "Utils", "createClassLoaderAndScheduleTask", "Scheduled a new worker for " + handlerClassName + " from " + entries );
			
		}
		catch (Exception e)
		{
			TaskLogger.severe( "Utils", "createClassLoaderAndScheduleTask", "Unknown Exception", e );
			// The original exception is rethrown unchanged after logging.
			throw e;
		}
		finally
		{
			TaskLogger.fine( "Utils", "createClassLoaderAndScheduleTask", "Exit createClassLoaderAndScheduleTask" );
		}
	}	

	/**
	 * Create Error reply object to be send to REST client
	 * 
	 * @param message
	 *            Error message
	 * @return Serialized Error json object
	 */
	public final static JSONObject createErrorObject( String message )
	{
		TaskLogger.finer( "Utils", "createErrorObject", "Enter createErrorObject: message=" + message );

		JSONObject error = null;
		try
		{
			// Null or empty messages produce no object at all. serializeError applies the same
			// check before calling serialize.
			if (message == null || message.length( ) == 0)
				return null;
			error = new JSONObject( );
			error.put( "text", message );
			return error;
		}
		finally
		{
			TaskLogger.finer( "Utils", "createErrorObject", "Exit createErrorObject: result=" + error );
		}
	}

	/**
	 * Create Error Object
	 * 
	 * @param e
	 *            Throwable instance
	 * @param locale
	 *            Locale instance
	 * @return Json object that represents an error information for the passed in the Throwable instance
	 */
	public final static JSONObject createErrorObject( Throwable e, Locale locale )
	{

		TaskLogger.finer( "Utils", "createErrorObject", "Enter createErrorObject: e=" + e + ", locale=" + locale );

		JSONObject error = new JSONObject( );
		try
		{
			// Walks down the cause chain until some exception has a non-empty message. If none has
			// one, the innermost cause is reported with its null or empty text. Any failure while
			// filling the object is swallowed, and the object is returned as filled so far.
			String text = e.getLocalizedMessage( );
			if (text == null || text.length( ) == 0)
			{
				// do not return empty error, take the one from cause.
				Throwable cause = e.getCause( );
				if (cause != null)
					return createErrorObject( cause, locale );
			}

			error.put( "type", "error" );
			error.put( "text", text );
		}
		catch (Exception ex)
		{
		}
		finally
		{
			TaskLogger.finer( "Utils", "createErrorObject", "Exit createErrorObject: result=" + error );
		}
		return error;
	}

	/**
	 * Create a new task record from the given REST entity info
	 * 
	 * @param entitiesMediator
	 *            Entity mediator instance
	 * @param securityContext
	 *            Current security context
	 * @param taskRequest
	 *            Task request instance posted from REST client
	 * @param errorHolder
	 *            Error holder information
	 * @param errorMessageHolder
	 *            Error message holder
	 * @return Task record
	 */
	public final static Task createNewTaskRecordFrom( EntitiesMediator entitiesMediator, SecurityContext securityContext, JSONObject taskRequest,
			long[ ] errorHolder, String[ ] errorMessageHolder )

	{
		TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Enter createNewTaskRecordFrom: entitiesMediator=" + entitiesMediator + ", securityContext=" + securityContext
				+ ", taskRequest=" + taskRequest );

		Task task = null;
		try
		{
			// Validation does not stop at the first problem. Each failed check overwrites error
			// and errorMessage, so only the last one is reported. For example, a request missing
			// both name and handlerClassName reports code 3, "Missing handler class".
			long error = Constants.NO_ERROR;
			String errorMessage = null;

			// Fixed defaults are set before the request is read. autoResume is set to 0 here and
			// again below when the request carries no flag.
			task = entitiesMediator.getNewTask( );
			task.setLocalState( 0L );
			task.setTotalCount( 0L );
			task.setSuccessCount( 0L );
			task.setStatus( Constants.TASK_STATUS_INIT );
			task.setAutoResume( 0L );

			// who schedules a task.
			task.setCreatedBy( securityContext.getUserPrincipal( ).getName( ) );

			String name = (String) taskRequest.get( "name" );
			if (name != null)
			{
				task.setName( name );
			}
			else
			{	// missing task name
				error = Constants.ERROR_TASK_NAME_REQUIRED;
				errorMessage = "Missing task name";
			}

			String description = (String) taskRequest.get( "description" );
			if (description != null)
			{
				task.setDescription( description );
			}
			else
			{	// missing task description
				error = Constants.ERROR_TASK_DESCR_REQUIRED;
				errorMessage = "Missing task description";
			}

			String parent = (String) taskRequest.get( "parent" );
			if (parent != null) {
				task.setParent( parent );
			}
			
			String handlerClassName = (String) taskRequest.get( "handlerClassName" );
			if (handlerClassName == null)
			{
				// missing handler class name. 
				error = Constants.ERROR_TASK_MISSINF_HANDLERCLASS;
				errorMessage = "Missing handler class";				
			}
			else
			{
				task.setHandlerName( handlerClassName );
			}

			// log level
			String logLevel = (String) taskRequest.get( "logLevel" );
			if (logLevel != null)
			{
				// Level names match regardless of case here, as in verifyLogLevel. A missing
				// level and an unknown level both yield INFO.
				logLevel = logLevel.toUpperCase( Locale.ENGLISH );
				if ("CONFIG".equals( logLevel ) )
				{
					task.setLoggingLevel( "CONFIG" );
				}
				else if ("FINE".equals( logLevel ) )
				{
					task.setLoggingLevel( "FINE" );
				}
				else if ("FINER".equals( logLevel ) )
				{
					task.setLoggingLevel( "FINER" );
				}
				else if ("FINEST".equals( logLevel ) )
				{
					task.setLoggingLevel( "FINEST" );
				}
				else if ("INFO".equals( logLevel ) )
				{
					task.setLoggingLevel( "INFO" );
				}
				else if ("SEVERE".equals( logLevel ) )
				{
					task.setLoggingLevel( "SEVERE" );
				}
				else if ("WARNING".equals( logLevel ) )
				{
					task.setLoggingLevel( "WARNING" );
				}
				else {
					task.setLoggingLevel( "INFO" );
					TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "The log level from the task request incorrect. Skip and use default" );  
				}
			}
			else {
				task.setLoggingLevel( "INFO" );
			}

			// notification info
			String notifyInfo = (String) taskRequest.get( "notifyInfo" );
			if (notifyInfo != null)
				task.setNotifyInfo( notifyInfo );

			Boolean autoResumeFlag = (Boolean) taskRequest.get( "autoResume" );
			if (autoResumeFlag != null)
			{
				if (autoResumeFlag.booleanValue( ))
					task.setAutoResume( new Long( 1 ) );
				else
					task.setAutoResume( new Long( 0 ) );
			}
			else
				task.setAutoResume( new Long( 0 ) );
				// default value. Not to auto start

			// preserve the task execution info
			String taskRequestInfo = "";
			// The whole request, schedule fields included, is kept as task info.
			// refreshTaskScheduleFrom later rebuilds the schedule from this stored text.
			try
			{
				taskRequestInfo = taskRequest.serialize( false );
				task.setTaskInfo( taskRequestInfo );
			}
			catch (IOException e)
			{	// invalid serialized task request info
				error = Constants.ERROR_TASK_INVALID_REQUEST_INFO;
				errorMessage = "Invalid task request information JSON string";
			}

			// Schedule fields are read only while no error has been recorded. A task with a
			// validation error therefore gets no mode, start or end time.
			if (error == Constants.NO_ERROR)
			{	
				// switch the execution mode
				Object obj = taskRequest.get( "taskMode" );
				// taskMode must arrive as a Long; any other numeric type fails the cast with a
				// ClassCastException that leaves this method. Only 0, 1 and 4 are accepted, and
				// anything else records error 10.
				if (obj == null) {				
					TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Scheduling single shot task.." );
					task.setTaskMode( new Long( Constants.TASK_SINGLE_ACTION ) );
				} else {
					Long taskMode = (Long) obj;
					if (taskMode.longValue( ) == Constants.TASK_SINGLE_ACTION) {
						TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Scheduling single shot task.." );
						task.setTaskMode( new Long( Constants.TASK_SINGLE_ACTION ) );
					} else if (taskMode.longValue( ) == Constants.TASK_INTERVAL_ACTION) {
						TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Scheduling RECURRING task.." );
						Number n = (Number) obj;
						task.setTaskMode( new Long( Constants.TASK_INTERVAL_ACTION ) );
						// recurring cycle
						obj = taskRequest.get( "period" );
						// The period is in milliseconds, so 60 * 1000L is one minute. A supplied
						// period is taken as given, with no lower bound.
						if (obj == null)
						{
							// by default, set 1 min cycle
							task.setRepeatPeriod( 60 * 1000L );
						}
						else
						{
							n = (Number) obj;
							task.setRepeatPeriod( n.longValue( ) );
						}						
						TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Recurring cycle => " + task.getRepeatPeriod( ) );
					} else if (taskMode.longValue( ) == Constants.TASK_CALENDAR_ACTION) {
						TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Scheduling Calendar based task.." );
						task.setTaskMode(new Long(Constants.TASK_CALENDAR_ACTION));
					} else {
						error = Constants.ERROR_TASK_INCORRECT_TASKMODE_VALUE;
						errorMessage = "Incorrect task mode value";
					}
				}
			}

			if (error == Constants.NO_ERROR)
			{	
				// start time. 
				Object obj = taskRequest.get( "startDateTime" );
				// startDateTime and endDateTime are epoch milliseconds. Without a start the task
				// starts at the current time; without an end, no end time is set.
				if (obj != null) {
					Number n = (Number) obj;
					task.setStartTime( new Timestamp( n.longValue( ) ) );
					TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Setting start time " + task.getStartTime( ) +  "..." );
				} else {
					// no start time then set current system time
					task.setStartTime( new Timestamp( System.currentTimeMillis( ) ) );
					TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Setting default start time " + task.getStartTime( ) + "..." );
				}
			}

			if (error == Constants.NO_ERROR)
			{	
				// end time. We can trigger a task from a given time period
				Object obj = taskRequest.get( "endDateTime" );
				if (obj != null) {
					Number n = (Number) obj;
					task.setEndTime( new Timestamp( n.longValue( ) ) );
					TaskLogger.fine( "Utils", "createNewTaskRecordFrom", "Setting end time " + task.getEndTime( ) +  "..." );
				}
			}
			
			// The task is returned even when validation failed, so callers must check
			// errorHolder[0]. On success neither holder is written, so the caller has to start
			// errorHolder[0] at 0.
			if (error != Constants.NO_ERROR)
			{
				errorHolder[0] = error;
				errorMessageHolder[0] = errorMessage;
			}

			return task;
		}
		finally
		{
			TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Exit createNewTaskRecordFrom: result=" + task );
		}

	}

	/**
	 * Update an existing task with new scheduling information
	 * 
	 * @param entitiesMediator
	 *                   Entity mediator instance
	 * @param errorHolder
	 *                   Error code number holder
	 * @param errorMessageHolder
	 *                   Error message holder
	 * @param task
	 *                   Task record
	 */
	public final static void refreshTaskScheduleFrom( EntitiesMediator entitiesMediator,
													  long[ ] errorHolder, String[ ] errorMessageHolder,
			                                          Task task )

	{
		TaskLogger.finer( "Utils", "updateTaskRecordFrom", "Enter updateTaskRecordFrom: entitiesMediator=" + entitiesMediator + ", task=" +task  );

		// The schedule is rebuilt only from the task's stored task info, so that text must already
		// hold the new values. Only keys present there overwrite fields. Unknown log levels and
		// task modes leave the current values unchanged and record no error. errorHolder and
		// errorMessageHolder are never written. Every failure, from parsing through updateTask,
		// leaves as a RuntimeException.
		try {
			JSONObject taskRequest = JSONObject.parse(task.getTaskInfo() );
			
			String name = (String) taskRequest.get( "name" );
			if (name != null)
			{
				task.setName( name );
			}

			String description = (String) taskRequest.get( "description" );
			if (description != null)
			{
				task.setDescription( description );
			}

			String parent = (String) taskRequest.get( "parent" );
			if (parent != null)
			{
				task.setParent( parent );
			}

			String handlerClassName = (String) taskRequest.get( "handlerClassName" );
			if (handlerClassName != null)
			{
				task.setHandlerName( handlerClassName );
			}

			// log level
			String logLevel = (String) taskRequest.get( "logLevel" );
			if (logLevel != null)
			{
				if ("CONFIG".equals( logLevel ) )
				{
					task.setLoggingLevel( "CONFIG" );
				}
				else if ("FINE".equals( logLevel ) )
				{
					task.setLoggingLevel( "FINE" );
				}
				else if ("FINER".equals( logLevel ) )
				{
					task.setLoggingLevel( "FINER" );
				}
				else if ("FINEST".equals( logLevel ) )
				{
					task.setLoggingLevel( "FINEST" );
				}
				else if ("INFO".equals( logLevel ) )
				{
					task.setLoggingLevel( "INFO" );
				}
				else if ("SEVERE".equals( logLevel ) )
				{
					task.setLoggingLevel( "SEVERE" );
				}
				else if ("WARNING".equals( logLevel ) )
				{
					task.setLoggingLevel( "WARNING" );
				}
			}

			// notification info
			String notifyInfo = (String) taskRequest.get( "notifyInfo" );
			if (notifyInfo != null)
				task.setNotifyInfo( notifyInfo );

			Boolean autoResumeFlag = (Boolean) taskRequest.get( "autoResume" );
			if (autoResumeFlag != null)
			{
				if (autoResumeFlag.booleanValue( ))
					task.setAutoResume( new Long( 1 ) );
				else
					task.setAutoResume( new Long( 0 ) );
			}

			{	// switch the execution mode
				Object obj = taskRequest.get( "taskMode" );
				if (obj != null) {
					Long taskMode = (Long) obj;
					if (taskMode.longValue( ) == Constants.TASK_SINGLE_ACTION) {
						TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Scheduling single shot task.." );
						task.setTaskMode( new Long( Constants.TASK_SINGLE_ACTION ) );
					} else if (taskMode.longValue( ) == Constants.TASK_INTERVAL_ACTION) {
						TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Scheduling RECURRING task.." );
						Number n = (Number) obj;
						task.setTaskMode( new Long( Constants.TASK_INTERVAL_ACTION ) );
						// recurring cycle
						obj = taskRequest.get( "period" );
						if (obj == null)
						{
							// by default, set 1 min cycle
							task.setRepeatPeriod( 60 * 1000L );
						} else
						{
							n = (Number) obj;
							task.setRepeatPeriod( n.longValue( ) );
						}						
						TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Recurring cycle => " + task.getRepeatPeriod( ) );
					} else if (taskMode.longValue( ) == Constants.TASK_CALENDAR_ACTION) {
						TaskLogger.finer( "Utils", "createNewTaskRecordFrom", "Scheduling Calendar based task.." );
						task.setTaskMode(new Long(Constants.TASK_CALENDAR_ACTION));
					}
				}
			}

			{	// start time. 
				Object obj = taskRequest.get( "startDateTime" );
				if (obj != null) {
					Number n = (Number) obj;
					task.setStartTime( new Timestamp( n.longValue( ) ) );
					TaskLogger.finer( "Utils", "refreshTaskScheduleFrom", "Setting start time " + task.getStartTime( ) +  "..." );
				}
			}

			{	// end time. We can trigger a task from a given time period
				Object obj = taskRequest.get( "endDateTime" );
				if (obj != null) {
					Number n = (Number) obj;
					task.setEndTime( new Timestamp( n.longValue( ) ) );
					TaskLogger.fine( "Utils", "refreshTaskScheduleFrom", "Setting end time " + task.getEndTime( ) +  "..." );
				}
			}
			
			// run the update
			entitiesMediator.updateTask(task); 

		}
		catch (Exception e)
		{
			TaskLogger.severe( "TaskServiceFacade", "scheduleNewTask", "Unexpected", e );
			throw new RuntimeException(e);			
		}
		finally {
			TaskLogger.finer( "Utils", "refreshTaskScheduleFrom", "Exit refreshTaskScheduleFrom task=" +task  );
		}
		
	}	
	
	/**
	 * Create TaskError JSON object
	 * 
	 * @param taskError
	 *            TaskError instance
	 * @return serialized Json object instance
	 */
	public final static JSONObject createTaskErrorJSONObject( TaskError taskError )
	{

		TaskLogger.finer( "Utils", "createTaskErrorJSONObject", "Enter createTaskErrorJSONObject: taskError=" + taskError );

		JSONObject obj = new JSONObject( );
		try
		{
			obj.put( "id", taskError.getId( ) );
			obj.put( "errorCode", taskError.getErrorCode( ) );
			obj.put( "message", taskError.getErrorMessage( ) );

			// createTime is expected to be non-null; addTaskError always sets it.
			obj.put( "created",
					new Long( taskError.getCreateTime( ).getTime( ) ) );

			obj.put( "taskId", taskError.getTaskID( ) );
			return obj;
		}
		finally
		{
			TaskLogger.finer( "Utils", "createTaskErrorJSONObject", "Exit createTaskErrorJSONObject: result=" + obj );
		}
	}	
	
	/**
	 * Method to create small JSON objects for server records
	 * 
	 * @param securityContext
	 *            Current logged in security context
	 * @param server
	 *            Server instance
	 * @return Serialized JSON object for the passed in the server instance.
	 */
	public final static JSONObject createServerJSONObject( SecurityContext securityContext, Server server )
	{

		TaskLogger.finer( "Utils", "createServerJSONObject", "Enter createServerJSONObject: securityContext=" + securityContext
				+ ", server=" + server );

		JSONObject obj = new JSONObject( );
		try
		{
			obj.put( "requestor", securityContext.getUserPrincipal( ).getName( ) );
			obj.put( "id",
					new Long( server.getId( ).longValue( ) ) );

			obj.put( "name", server.getName( ) );
			obj.put( "port", server.getPort( ));
			obj.put( "scheme", server.getProtocol( )) ;
			obj.put( "processID", server.getProcessID( ));
			obj.put( "status", server.getStatus( ) );
			
			if ( server.getLastAccessTime( ) != null)
			{
				obj.put( "lastAccTime",
						new Long( server.getLastAccessTime( ).getTime( ) ) );
			} else {
				obj.put( "lastAccTime", null);				
			}
			
			return obj;
		}
		finally
		{
			TaskLogger.finer( "Utils", "createServerJSONObject", "Exit createServerJSONObject: result=" + obj );
		}
	}	

	

	/**
	 * Method to create small JSON objects for a given taskExecutionRecord
	 * 
	 * @param entitiesMediator Entity mediator instance
	 * @param securityContext
	 *            Current logged in security context
	 * @param taskExecRecord
	 *            Task execution record instance
	 * @return Serialized JSON object for the passed in the task execution record instance.
	 */
	public final static JSONObject createTaskExecutionRecordJSONObject( EntitiesMediator entitiesMediator, SecurityContext securityContext, TaskExecutionRecord taskExecRecord )
	{

		TaskLogger.finer( "Utils", "createTaskExecutionRecordJSONObject", "Enter createTaskExecutionRecordJSONObject: securityContext=" + securityContext
				+ ", taskExecRecord=" + taskExecRecord );

		JSONObject obj = new JSONObject( );
		try
		{
			obj.put( "requestor", securityContext.getUserPrincipal( ).getName( ) );
			obj.put( "id",
					new Long( taskExecRecord.getId( ).longValue( ) ) );
			obj.put( "taskId", new Long( taskExecRecord.getTaskID( ).longValue( ) ) );
			
			if ( taskExecRecord.getStatus() != null ) {
				obj.put( "status", new Long( taskExecRecord.getStatus( ).longValue( ) ) );			
			} else {
				TaskLogger.warning( "Utils", "createTaskExecutionRecordJSONObject", "Task status NULL!! " + taskExecRecord.toString() );
				// A null status is reported as 11 and logged as a warning, so the client always
				// receives a status value.
				obj.put( "status", new Long( Constants.TASK_STATUS_NULL ) );									
			}
			
			if ( taskExecRecord.getStartTime( ) != null)
			{
				obj.put( "startTime",
						new Long( taskExecRecord.getStartTime( ).getTime( ) ) );
			} else {
				obj.put( "startTime", null);				
			}
			
			if ( taskExecRecord.getStopTime( ) != null)
			{
				obj.put( "stopTime",
						new Long( taskExecRecord.getStopTime( ).getTime( ) ) );
			} else {
				obj.put( "stopTime", null);				
			}

			obj.put( "totalCount", taskExecRecord.getTotalCount( ));
			obj.put( "successCount", taskExecRecord.getSuccessCount( ));

			if ( taskExecRecord.getTaskExecutionInfo( ) != null) {
				obj.put( "taskExecutionInfo", taskExecRecord.getTaskExecutionInfo( ));	
			} else {
				obj.put( "taskExecutionInfo", null);								
			}
			
			obj.put( "serverId", taskExecRecord.getServerID( ) );
			
			Server server = entitiesMediator.findServerById( taskExecRecord.getServerID( ) );
			// serverNamePort is left out entirely when the server row is not found, while every
			// other key is always present.
			if ( server != null ) {			
				obj.put( "serverNamePort", server.getName( ) +":" + server.getPort()  );
			}
			
			return obj;
		}
		finally
		{
			TaskLogger.finer( "Utils", "createTaskExecutionRecordJSONObject", "Exit createTaskExecutionRecordJSONObject: result=" + obj );
		}
	}	

	
	/**
	 * Method to create small JSON objects for task records which are used to display tasks
	 * 
	 * @param securityContext
	 *            Current logged in security context
	 * @param task
	 *            Task instance
	 * @return Serialized JSON object for the passed in the task instance.
	 */
	public final static JSONObject createTaskJSONObject( EntitiesMediator entitiesMediator, SecurityContext securityContext, Task task )
	{

		TaskLogger.finer( "Utils", "createTaskJSONObject", "Enter createTaskJSONObject: securityContext=" + securityContext
				+ ", task=" + task );

		JSONObject obj = new JSONObject( );
		try
		{
			obj.put( "requestor", securityContext.getUserPrincipal( ).getName( ) );
			obj.put( "id",
					new Long( task.getId( ).longValue( ) ) );

			obj.put( "taskId",
					new Long( task.getId( ).longValue( ) ) );

			obj.put( "serverId",
					new Long( task.getServerID( ).longValue( ) ) );

			// This expects a non-null serverID and an existing server row for it, looked up once
			// per task.
			Server server = entitiesMediator.findServerById( task.getServerID( ) );
			obj.put( "serverNamePort", server.getName( ) +":" + server.getPort()  );
			
			obj.put( "name", task.getName( ) );
			obj.put( "description", task.getDescription( ) );
			
			if ( task.getStatus() != null ) {
				obj.put( "status", new Long( task.getStatus( ).longValue( ) ) );			
			} else {
				// Same substitution of 11 for a null status as for execution records.
				TaskLogger.warning( "Utils", "createTaskJSONObject", "Task status NULL!! " + task.toString() );
				obj.put( "status", new Long( Constants.TASK_STATUS_NULL ) );									
			}
			
			obj.put( "createdBy", task.getCreatedBy( ));
			obj.put( "logLevel", task.getLoggingLevel( ));
			obj.put( "notifyInfo", task.getNotifyInfo( ));

			if ( task.getStartTime( ) != null)
			{
				obj.put( "startTime",
						new Long( task.getStartTime( ).getTime( ) ) );
			} else {
				obj.put( "startTime", null);				
			}
			
			if ( task.getStopTime( ) != null)
			{
				obj.put( "stopTime",
						new Long( task.getStopTime( ).getTime( ) ) );
			} else {
				obj.put( "stopTime", null);				
			}

			// Only the first four characters of the stored timer handle are exposed, or the
			// literal "NULL" when there is none.
			obj.put( "timerHandle", (task.getTimerHandle()!=null)?task.getTimerHandle().substring( 0, 4): "NULL" );
			

			obj.put( "autoRestart", task.getAutoResume() );						
			obj.put( "totalCount", task.getTotalCount( ));
			obj.put( "successCount", task.getSuccessCount( ));
			obj.put( "handlerClass", task.getHandlerName( ));
			obj.put( "taskRequest", task.getTaskInfo( ));
			obj.put( "taskMode", task.getTaskMode( ));
			obj.put( "taskParent", task.getParent() );
			obj.put( "repeatCycle",  task.getRepeatPeriod( ) );
			
			if ( task.getEndTime( ) != null)
			{
				obj.put( "hardStopTime",
						new Long( task.getEndTime( ).getTime( ) ) );
			} else {
				obj.put( "hardStopTime", null);				
			}
						
			return obj;
		}
		finally
		{
			TaskLogger.finer( "Utils", "createTaskJSONObject", "Exit createTaskJSONObject: result=" + obj );
		}
	}

	/**
	 * Dump HTTP headers
	 * 
	 * @param request
	 *            HttpServletRequest instance
	 */
	public final static void dumpHTTPHeaders( HttpServletRequest request )
	{
		TaskLogger.finer( "Utils", "dumpHTTPHeaders", "Enter dumpHTTPHeaders: request=" + request );

		try
		{
			Enumeration<String> headerNames = request.getHeaderNames( );
			while (headerNames.hasMoreElements( ))
			{
				String headerName = headerNames.nextElement( );
				// Only header values are logged, not their names; the credentials are masked.
				TaskLogger.finer( "Utils", "dumpHTTPHeaders", "authorization".equalsIgnoreCase( headerName ) ? "****" : request.getHeader( headerName ) );
			}
		}
		finally
		{
			TaskLogger.finer( "Utils", "dumpHTTPHeaders", "Exit dumpHTTPHeaders" );
		}
	}

	/**
	 * Dump http multipart headers
	 * 
	 * @param part
	 */
	public final static void dumpPartHeaders( InPart part )
	{

		MultivaluedMap<String, String> heades = part.getHeaders( );
		// Prints to standard output rather than through TaskLogger.
		for ( Map.Entry<String, List<String>> entry : heades.entrySet( ) )
		{
			String key = entry.getKey( );
			Object value = entry.getValue( );
			System.out.println( "key=" + key + ", value=" + value );
		}

	}
	
	
	/**
	 * Get JSONArray from the given task audit list.
	 * @param securityContext
	 *            Current security context instance
	 * @param audits
	 *            List of TaskAudit instances
	 * @return serialized JSONArray taken from the given task audit list 
	 */
	public final static JSONArray getAuditListJSONArray( SecurityContext securityContext, List<TaskAudit> audits )
	{
		TaskLogger.finer( "Utils", "getAuditListJSONArray", "Enter getAuditListJSONArray: securityContext=" + securityContext
				+ ", audits=" + audits );

		JSONArray returnArray = null;
		try
		{
			returnArray = new JSONArray( );
			for ( TaskAudit audit : audits )
			{
				JSONObject obj = Utils.createAuditJSONObject( securityContext, audit );
				returnArray.add( obj );
			}

			return returnArray;
		}
		finally
		{
			TaskLogger.finer( "Utils", "getAuditListJSONArray", "Exit getAuditListJSONArray: result=" + returnArray );
		}
	}

	/**
	 * Get Bytes of info from the given file
	 * 
	 * @param file
	 *            File instance
	 * @return Array of bytes of info read out from the file
	 */
	public final static byte [ ] getBytesFromFile(File file)
	{
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);

			// Get the size of the file
			long length = file.length();
			TaskLogger.finer( "Utils", "getBytesFromFile", "File length: " + length );

			// Files over Integer.MAX_VALUE bytes cannot fit in one array and are refused.
			if (length > Integer.MAX_VALUE)
			{
				// File is too large
				throw new RuntimeException( "file too big!" );
			}

			// Create the byte array to hold the data
			byte[ ] bytes = new byte[(int) length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked, so the loop runs until the array is full or
			// the end of the stream is reached. A file that ends short is reported, and any
			// failure is rethrown as a RuntimeException.
			while (offset < bytes.length && (numRead = is.read( bytes, offset, bytes.length - offset )) >= 0)
			{
				offset += numRead;
			}

			// Ensure all the bytes have been read in
			if (offset < bytes.length)
			{
				throw new IOException( "Could not completely read file " + file.getName( ) );
			}

			// Close the input stream and return bytes
			is.close( );
			return bytes;
		}
		catch (Exception e)
		{
			if (is != null)
			{
				try
				{
					is.close( );
				}
				catch (IOException ignored)
				{
				}
			}
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * Written only by getServerInformation and read through getCurrentServer, both under the Utils
	 * class lock.
	 */
	private static Server currentServer;
	
	public final synchronized static Server getCurrentServer(){
		return currentServer;
	}

	/**
	 * Get the DropIns directory for jar files and collect all the urls
	 * 
	 * @param context
	 *            ServletContext instance
	 * @return File instance from the original servlet context
	 */
	public final static File getDropinsDirectory( ServletContext context )
	{
		// getRealPath returns null when the web application is not expanded on disk; both dropins
		// lookups depend on it.
		return new File( context.getRealPath( "/WEB-INF/dropins/" ) );
	}

	/**
	 * Get the dropins subdirectory
	 * 
	 * @param context
	 *            Servlet context instance
	 * @param subdirectory
	 *            Relative path of the sub directory from the dropins directory
	 * @return File instance representing the sub directory
	 */
	public final static File getDropinsSubDirectory( ServletContext context, String subdirectory )
	{
		return new File( context.getRealPath( "/WEB-INF/dropins/" ), subdirectory );
	}

    /**
     * Gets the current process ID.
     * @return The pid value
     */
    public static Long getProcessId() {
        // The runtime name commonly reads "pid@host", so "12345@node1" gives 12345. With no '@',
        // or nothing before it, the launcher property is tried instead. A null result means
        // neither source held a number.
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        int index = jvmName.indexOf( '@' );

        if (index < 1) {
            // part before '@' empty (index = 0) / '@' not found (index = -1)
        	String pid = System.getProperty("sun.java.launcher.pid"); //$NON-NLS-1$
        	if (pid != null){
        		try {
        			return Long.parseLong(pid);
        		}
        		catch (NumberFormatException ex){
        			// ignore
        		}
        	}
        	return null;
        }

        try {
            return Long.parseLong( jvmName.substring( 0, index ) );
        } catch (NumberFormatException e) {
            // ignore
        }
        return null;
    }
    
    /**
     * Get random number
     * @param min Minimum number to generate
     * @param max  Maximum number to generate
     * @return Random number with min and max values
     */
    public final static long getRandomNumberFrom( long min, long max ) {
    	 
    	// Both bounds are inclusive: min 5 and max 10 give nextInt(6), that is 0 to 5, shifted to
    	// 5 to 10. max + 1 - min must be positive and fit in an int. Otherwise the cast wraps and
    	// the range no longer matches, or nextInt rejects a non-positive bound.
    	SecureRandom rand = new SecureRandom();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        long randomNumber = rand.nextInt((int) (max+1 - min)) + min;
    	return randomNumber;
    }
	
    /**
     * Servers are keyed by the lower-cased local host name plus the local port. No matching row
     * creates one, exactly one refreshes it, and more than one ends in a RuntimeException. The
     * method is synchronized on the Utils class, so two concurrent requests in this JVM cannot
     * both see no row and both create one. The lock does not reach other JVMs sharing the same
     * table.
     */
    public final synchronized static Server getServerInformation(HttpServletRequest request){
		TaskLogger.finer( "Utils", "getServerInformation", "Enter getServerInformation: request=" + request );
		Server server = null;
    	try {
    		EntitiesMediator entitiesMediator = ResourcesLocator.getEntitiesMediator();
    		List<Server> servers = entitiesMediator.getServerByNamePort( request.getLocalName().toLowerCase(), new Long(request.getLocalPort() ));		
    		Long procID = Utils.getProcessId();
    		TaskLogger.finer("Utils", "getServerInformation", "Process ID==>" + procID + ", Scheme==>" + request.getScheme() + ", Local name==>" + request.getLocalName()+
	            ", Local Port==>" + request.getLocalPort() + ", server=>" + request.getServerName() + ", server port=>" + request.getServerPort() + 
	            ", server url=>" + ((request.getRequestURL() != null) ? request.getRequestURL().toString() : ""));
    		if ( servers == null || servers.size() == 0 )
    		{			    		
    			server = entitiesMediator.getNewServer();
    			server.setProtocol(request.getScheme());
    			server.setName( request.getLocalName( ).toLowerCase( ) );
    			server.setPort( new Long( request.getLocalPort( ) ) );
    			setServerURLFromRequestURL(request, server);
    			if ( procID != null ) {
    				server.setProcessID( procID );
    			}
    			server.setLastAccessTime( new Timestamp( System.currentTimeMillis() ) );
    			server.setStatus( new Long(1L) );
    			entitiesMediator.createServer( server );
    		} else if ( servers.size() == 1 )
    		{
    			server =	servers.get(0);
    			String serverURL = server.getServerURL();
    			// The stored URL is rebuilt only when it is present and no longer mentions "//"
    			// plus the current local name, or ":" plus the local port. A null or empty stored
    			// URL is left as it is.
    			if (serverURL != null && !serverURL.isEmpty())
    			{
    				int index = serverURL.indexOf("//" + request.getLocalName().toLowerCase());
    				int index2 = serverURL.indexOf(":" + Integer.toString(request.getLocalPort()));
    				if (index == -1 || index2 == -1) {
    					setServerURLFromRequestURL(request, server);
    				}
    			}
    			if ( procID != null ) {
    				server.setProcessID( procID );
    			}
    			server.setLastAccessTime( new Timestamp( System.currentTimeMillis() ) );
    			server.setStatus( new Long(1L) );
    			entitiesMediator.updateServer( server );
    		} else {
    			TaskLogger.warning("Utils", "getServerInformation", "Unexpected server count " + servers.size() + ", local server=" + request.getLocalName() + ", local port=" + request.getLocalPort() + ", Scheme==>" + request.getScheme());
    			throw new RuntimeException( "Unexpected server count " + servers.size() + ", local server=" + request.getLocalName() + ", local port=" + request.getLocalPort() );
    		}
    		
    		// currentServer is assigned only after the row has been created or updated. It stays
    		// null until the first call here.
    		currentServer = server;
    		return server;
        }
    	finally 
    	{
    		TaskLogger.finer( "Utils", "getServerInformation", "Exit getServerInformation: result=" + currentServer );
    	}

	}
    
    private static  void setServerURLFromRequestURL(HttpServletRequest request, Server server){
		if(request.getRequestURL() != null){
			String requestURL = request.getRequestURL().toString();
			// the server name might be aliased, so replace it with local name.
    		requestURL = requestURL.replaceFirst(Pattern.quote(request.getServerName()), Matcher.quoteReplacement(request.getLocalName()));
    		String portStr = ':' + Integer.toString(request.getServerPort());
    		// A request URL with no explicit port lacks the server port text. In that case the
    		// local port is inserted right after the first occurrence of the local name. If the
    		// local name is absent as well, the URL is stored without a port.
    		if (requestURL.contains(portStr)) {
    			// change server port with local port.
    			requestURL = requestURL.replaceFirst(portStr, ':' + Integer.toString(request.getLocalPort()));
    		}
    		else {
    			// the last resort. Insert local port number right after local hostname
    			int i = requestURL.indexOf(request.getLocalName());
    			if (i != -1) {
    				i += request.getLocalName().length();
    				requestURL = requestURL.substring(0, i) + ':' + Integer.toString(request.getLocalPort()) + requestURL.substring(i, requestURL.length());
    			}	
    		}
			// Everything from the last "tasks" onward is dropped, including the task id, so the
			// stored URL ends at the context path. A URL without "tasks" is stored whole.
			int index = requestURL.lastIndexOf("tasks");
			if (index != -1) {
				requestURL = requestURL.substring(0, index);	//chop the string and remove the ending "tasks" string including task id           
			} 
			server.setServerURL(requestURL);
		}
    }

	/**
	 * Get the stack trace as a string from exception instance
	 * 
	 * @param e
	 *            Exception instance
	 * @return Stack trace as a string from the exception instance
	 */
	public final static String getStackTraceAsString( Throwable e )
	{
		TaskLogger.finer( "Utils", "getStackTraceAsString", "Enter getStackTraceAsString: e=" + e );

		String st = null;
		try
		{
			StringWriter stackTrace = new StringWriter( );
			e.printStackTrace( new PrintWriter( stackTrace ) );
			st = stackTrace.toString( );
			return st;
		}
		catch (Exception e1)
		{
			// A failure while printing the trace is returned as a short message instead of being
			// thrown.
			return "Failed to get stack trace: " + e1.toString( );
		}
		finally
		{
			TaskLogger.finer( "Utils", "getStackTraceAsString", "Exit getStackTraceAsString: result=" + st );
		}
	}
	
	
	/**
	 * Get JSONArray for the given task list
	 * @param securityContext
	 *            Current security context instance
	 * @param taskList
	 *            List of Task instances
	 * @return serialized JSONArray taken from the given task list 
	 */
	public final static JSONArray getTaskListJSONArray( EntitiesMediator entitiesMediator, SecurityContext securityContext, List<Task> taskList )
	{
		TaskLogger.finer( "Utils", "getTaskListJSONArray", "Enter getTaskListJSONArray: securityContext=" + securityContext
				+ ", taskList=" + taskList );

		JSONArray returnArray = null;
		try
		{
			returnArray = new JSONArray( );
			for ( Task task : taskList )
			{
				JSONObject obj = Utils.createTaskJSONObject( entitiesMediator,securityContext, task );
				returnArray.add( obj );
			}

			return returnArray;
		}
		finally
		{
			TaskLogger.finer( "Utils", "getTaskListJSONArray", "Exit getTaskListJSONArray: result=" + returnArray );
		}
	}
	
	
	/**
	 * Gets the user id and password from a Basic authorization header.
	 * 
	 * @param authHeader
	 *            the authorization header, may be null
	 * @return {userId, password}, or null when there are none or they cannot be decoded
	 */
	public final static String[ ] getIdPassFromCredentials( String authHeader )
	{
		try
		{
			return getUsernamePassword( authHeader );
		}
		catch (CryptionException e)
		{
			TaskLogger.severe( "Utils", "getIdPassFromCredentials", "Decoding credentials", e );
			return null;
		}
	}

	/**
	 * Get username and password from the authorization header
	 * 
	 * @param authHeader
	 *            Authorization header that contains username and password
	 * @return Array of username and password
	 * @throws CryptionException
	 */
	public final static String[ ] getUsernamePassword( String authHeader ) throws CryptionException
	{
		TaskLogger.finer( "Utils", "getUsernamePassword", "Enter getUsernamePassword" );

		String[] usernamePassword = null;
		try
		{
			if (authHeader != null)
			{
				// The word "Basic" is removed and the rest trimmed. What remains must be Base64 of
				// "user:password", which then splits at the first ':' into, for example, ["user", "pw"].
				String authStr = authHeader.replace( "Basic", "" ).trim( );

				char[] authChar = authStr.toCharArray( );
				byte[] authBytes = com.ibm.ecm.util.security.Base64.decode( authChar, authChar.length );

				// The decoded bytes become a String in the platform default charset.
				String usernamePasswordStr = new String(authBytes);
				usernamePassword = usernamePasswordStr.split( ":", 2 );
			}
			return usernamePassword;
		}
		finally
		{
			TaskLogger.finer( "Utils", "getUsernamePassword", "Exit getUsernamePassword: result=" + usernamePassword );
		}
	}
	
	
	/**
	 * Instantiate and initialize the class loader created instance based on the given parameters
	 * 
	 * @param task
	 *            Task instance which is used to populate the task parameter for the handler class instance
	 * @param loader
	 *            Class loader used to load the handler class
	 * @param handlerClassName
	 *            Handler class name
	 * @return Task
	 *            Handler instance that has been initialized
	 */
	public final static BaseTask instantiateTaskHandlerInstance( Task task, ClassLoader loader, String handlerClassName )
	{
		TaskLogger.fine( "Utils", "instantiateTaskHandlerInstance", "Enter instantiateTaskHandlerInstance: task=" + task
				+ ", loader=" + loader + ", handlerClassName=" + handlerClassName );

		BaseTask worker = null;
		try
		{
			// Loading with initialize set to true runs the handler's static initializers inside
			// the task loader. The class must extend BaseTask and declare a public (Task, File)
			// constructor, because getConstructor finds only public ones. The File passed is the
			// shared log file directory. Any failure comes back as a RuntimeException.
			Class<?> clazz = Class.forName( handlerClassName, true, loader );
			Class<? extends BaseTask> runClass = clazz.asSubclass( BaseTask.class );
			Class<?>[] parmTypes = new Class[]{
					Task.class, File.class
			};
			Constructor<? extends BaseTask> ctor = runClass.getConstructor( parmTypes );
			Object[] parms = new Object[]{
					task,ContextParams.getShardInstance().getLogfileDirectory()	
			};

			worker = (BaseTask) ctor.newInstance( parms );
			TaskLogger.fine( "Utils", "instantiateTaskHandlerInstance", "Instantiated worker " + worker + "..." );
			return worker;
		}
		catch (Exception e)
		{
			TaskLogger.severe( "Utils", "instantiateTaskHandlerInstance", "instantiateTaskHandlerInstance", e );
			throw new RuntimeException( e );
		}
		finally
		{
			TaskLogger.fine( "Utils", "instantiateTaskHandlerInstance", "Exit instantiateTaskHandlerInstance: result=" + worker );
		}
	}	

	/**
	 * List of files from the dropins directory
	 * 
	 * @param request
	 *            HttpServletRequest instance
	 * @return List of files in a JSON array
	 */
	public final static JSONArray listOfFilesFromDropinsDir( HttpServletRequest request )
	{
		JSONArray listOfFiles = new JSONArray( );

		// getSession() creates an HTTP session if the request has none. Only regular files are
		// listed, found recursively, with absolute paths and sizes in bytes.
		File dropinsDir = new File( request.getSession( ).getServletContext( ).getRealPath( "/WEB-INF/dropins/" ) );

		List<File> files = new ArrayList<File>( );
		collectFiles( dropinsDir, files );
		File[] jarFiles = files.toArray( new File[files.size( )] );

		for (File f : jarFiles)
		{
			JSONObject jobj = new JSONObject( );
			jobj.put( "path", f.getAbsolutePath( ) );
			jobj.put( "size", new Long( f.length( ) ) );
			listOfFiles.add( jobj );
		}

		return listOfFiles;
	}	

	/**
	 * Pretty print JSON object
	 * 
	 * @param jsonObject
	 *            JSON object to be printed out
	 * @param prefix
	 *            Prefix String
	 * @param indent
	 *            Size of indent
	 * @return String of JSON object
	 */
	@SuppressWarnings("unchecked")
	public final static String prettyPrintJONObject( Object jsonObject, String prefix, int indent )
	{
		TaskLogger.finer( "Utils", "prettyPrintJONObject", "Enter prettyPrintJONObject: jsonObject=" + jsonObject
				+ ", prefix=" + prefix + ", indent=" + indent );

		String result = null; 
		try
		{
		
			StringBuffer sb = new StringBuffer( );
	
			if (jsonObject instanceof String)
			{
				return applySpaces( indent ) + prefix +"\""+ jsonObject+"\"";			
			}
			else if (jsonObject instanceof Number)
			{
				return applySpaces( indent ) + prefix + jsonObject;
			}
			else if (jsonObject instanceof Boolean)
			{
				return applySpaces( indent ) + prefix + jsonObject;
			}
			else if (jsonObject == null)
			{
				return applySpaces( indent ) + prefix + "null";
			}
			else if (jsonObject instanceof JSONObject)
			{	// JSON Object
				JSONObject jobj = (JSONObject) jsonObject;
				// Example: {"a":1} at indent 0 prints three lines: "{", then four spaces and "a" :
				// 1, then "}". Each level indents four more spaces, and the last member or element
				// gets no trailing comma. Members follow the key set's iteration order.
				Set<String> keys = jobj.keySet( );
	
				sb.append( applySpaces( indent ) + prefix + "{\n" );
	
				Iterator<String> it = keys.iterator( );
				int size = keys.size( );
				int index = 0;
				while (it.hasNext( ))
				{
					String attr = it.next( );
					if (index != (size - 1))
						sb.append( prettyPrintJONObject( jobj.get( attr ), "\"" + attr + "\" : ", indent + 4 ) + ",\n" );
					else
						sb.append( prettyPrintJONObject( jobj.get( attr ), "\"" + attr + "\" : ", indent + 4 ) + "\n" );
					index++;
				}
				sb.append(applySpaces( indent )+"}" );
			}
			else if (jsonObject instanceof JSONArray)
			{	// JSON array
				JSONArray jobj = (JSONArray) jsonObject;
				if (jobj.size( ) == 0)
				{
					// An empty array ends with a newline, unlike every other case.
					sb.append( applySpaces( indent )+ prefix + "[]\n" );
				}
				else
				{
					sb.append( applySpaces( indent ) + prefix + "[\n" );
					int count = jobj.size( );
					for (int i = 0; i < count; i++)
					{
						if (i != (count - 1))
							sb.append( prettyPrintJONObject( jobj.get( i ), "", indent + 4 ) + ",\n" );
						else
							sb.append( prettyPrintJONObject( jobj.get( i ), "", indent + 4 ) + "\n" );
					}
					sb.append( applySpaces( indent ) +"]");
				}
	
			}
	
			// Values of any type not handled above yield an empty string.
			result = sb.toString( );
			return result;
		}
		finally
		{
			TaskLogger.finer( "Utils", "prettyPrintJONObject", "Exit prettyPrintJONObject: result=" + result );
		}

	}

	/**
	 * Serialize error string
	 * 
	 * @param message
	 *            Error message
	 * @return Serialized JSON string that represents the message
	 */
	public final static String serializeError( String message )
			throws IOException
	{
		TaskLogger.finer( "Utils", "serializeError", "Enter serializeError: message=" + message );

		String result = null;
		try
		{
			if (message == null || message.length( ) == 0)
				return null;
			result = createErrorObject( message ).serialize( );
			return result;
		}
		finally
		{
			TaskLogger.finer( "Utils", "serializeError", "Exit serializeError: result=" + result );
		}
	}

	/**
	 * Serialize error string
	 * 
	 * @param throwable
	 *            Throwable instance
	 * @param locale
	 *            Locale instance
	 * @return Serialized JSON string that represents the error information
	 */
	public final static String serializeError( Throwable throwable, Locale locale )
			throws IOException
	{
		TaskLogger.finer( "Utils", "serializeError", "Enter serializeError: throwable=" + throwable + ", locale=" + locale );

		String result = null;
		try
		{

			if (throwable == null)
				return null;
			result = createErrorObject( throwable, locale ).serialize( );
			return result;
		}
		finally
		{
			TaskLogger.finer( "Utils", "serializeError", "Exit serializeError: result=" + result );
		}
	}

	/**
	 * Encode string with UTF-8 URL encoding.
	 * 
	 * @param value
	 *            String to be encoded in UTF-8 URL encoding
	 * @return UTF-8 URL encoded string 
	 */
	public final static String UrlEncodeString( String value )
	{
		TaskLogger.finer( "Utils", "UrlEncodeString", "Enter UrlEncodeString: value=" + value );

		try
		{
			// Encodes as form data in UTF-8, so a space becomes '+' and '&' becomes "%26". A null
			// value fails and is rethrown as a RuntimeException.
			value = URLEncoder.encode( value, "UTF-8" );
			return value;
		}
		catch (Exception e)
		{
			TaskLogger.severe( "Utils", "UrlEncodeString", "UrlEncodeString", e );
			throw new RuntimeException( e );
		}
		finally
		{
			TaskLogger.finer( "Utils", "UrlEncodeString", "Exit UrlEncodeString: result=" + value );
		}
	}
		
	/**
	 * Verify if the given log level string is vaild or not
	 * @param logLevel Logging level string
	 * @return true if the given log level string is vaild; false otherwise
	 */
	public final static boolean verifyLogLevel( String logLevel ) {
		// The comparison ignores case, as in createNewTaskRecordFrom. A null level returns false.
		if ("CONFIG".equalsIgnoreCase( logLevel ) ) return true;
		if ("FINE".equalsIgnoreCase( logLevel ) ) return true;
		if ("FINER".equalsIgnoreCase( logLevel ) ) return true;
		if ("FINEST".equalsIgnoreCase( logLevel ) ) return true;
		if ("INFO".equalsIgnoreCase( logLevel ) ) return true;
		if ("SEVERE".equalsIgnoreCase( logLevel ) ) return true;
		if ("WARNING".equalsIgnoreCase( logLevel ) ) return true;
		return false;
	}

	
	/**
	 * Create ScheduleExpression object from the given task request object
	 * @param taskRequest Task request object that contains scheduling members such as second, minute, hour, start date time... etc
	 * @return ScheduleExpression instance from the task request object posted from rest client 
	 */
	public final static ScheduleExpression getScheduleExpressionFromRequest( JSONObject taskRequest ) {
	
		ScheduleExpression scheduleExpr = new ScheduleExpression();
		
		// A null request returns the default expression: second, minute and hour "0" and all other
		// fields "*", that is, midnight every day.
		if (taskRequest == null) return scheduleExpr;
		
		// construct a cron format here
		String second = (String)taskRequest.get( "second" );
		String minute = (String)taskRequest.get( "minute" );
		String hour = (String)taskRequest.get( "hour" );
		String dayOfWeek = (String)taskRequest.get( "dayOfWeek" );
		String dayOfMonth = (String)taskRequest.get( "dayOfMonth" );
		String month = (String)taskRequest.get( "month" );
		String year = (String)taskRequest.get( "year" );
		String timezone = (String)taskRequest.get( "timezone" );
		
		// Each field is passed through as text in the EJB calendar syntax, and absent keys keep
		// the defaults. Non-string values fail the cast with a ClassCastException.
		if (second != null) {
			scheduleExpr = scheduleExpr.second(second);
		}
		
		if (minute != null) {
			scheduleExpr = scheduleExpr.minute(minute);
		}

		if (hour != null) {
			scheduleExpr = scheduleExpr.hour(hour);
		}

		if (dayOfWeek != null) {
			scheduleExpr = scheduleExpr.dayOfWeek(dayOfWeek);
		}

		if (dayOfMonth != null) {
			scheduleExpr = scheduleExpr.dayOfMonth(dayOfMonth);
		}

		if (month != null) {
			scheduleExpr = scheduleExpr.month(month);
		}

		if (year != null) {
			scheduleExpr = scheduleExpr.year(year);
		}

		if (timezone != null) {
			scheduleExpr = scheduleExpr.timezone(timezone);
		}

		{	// start time. 
			// startDateTime and endDateTime are epoch milliseconds, as in createNewTaskRecordFrom.
			Object obj = taskRequest.get( "startDateTime" );
			if (obj != null) {
				Number n = (Number) obj;
				scheduleExpr = scheduleExpr.start( new Date( n.longValue( ) ) );
			} 
		}

		{	// end time. We can trigger a task from a given time period
			Object obj = taskRequest.get( "endDateTime" );
			if (obj != null) {
				Number n = (Number) obj;
				scheduleExpr = scheduleExpr.end( new Date( n.longValue( ) ) );
			}
		}
		
		TaskLogger.finer("Utils", "getScheduleExpressionFromRequest", "scheduleExpr=" + scheduleExpr );
		return scheduleExpr;
	}

	/**
	 * A false return and a thrown exception are handled alike: the failure is recorded as task
	 * error 1, and the task status is set to 128 and persisted. The exception itself is not
	 * rethrown. The error record is written first, so if addTaskError throws, the status update
	 * does not happen.
	 */
	public final static void scheduleTask(EntitiesMediator entitiesMediator, Long taskId,boolean normalReschedule, boolean abnormalRestart) throws Exception{
		TaskLogger.fine( "Utils", "scheduleTask", "Enter scheduleTask: taskId=" + taskId);
		Task task = entitiesMediator.findTaskById( taskId );
		
		long error = Constants.NO_ERROR;
		String errorMessage = null;
		
		try{		
			TaskLogger.fine( "Utils", "scheduleTask", "Task retrieved =>" + task.toString());	 			
			TaskRequestor taskReq = new TaskRequestor( ContextParams.getShardInstance().getTaskManagerRESTBaseURL(), task );
			boolean retVal = taskReq.rescheduleTask( normalReschedule, abnormalRestart);			
			if ( !retVal ) {
				error = Constants.ERROR_TASK_PROCESSING_UNKNOWN;
				errorMessage = "Could not reschedule the task " + task.getId();											
			}					
		} catch ( Exception e ) {
			error = Constants.ERROR_TASK_PROCESSING_UNKNOWN;
			errorMessage = Utils.captureStackTrace( e );
		} finally {
			if ( error != Constants.NO_ERROR ) {
				Utils.addTaskError( entitiesMediator, taskId, error, errorMessage );
				task.setStatus( Constants.TASK_STATUS_FAILED );
				entitiesMediator.updateTask( task );				
			}
			
			TaskLogger.fine( "Utils", "scheduleTask", "Exit scheduleTask" );
		}
		
	}	

	/**
	 * Failure handling matches scheduleTask, except that a task that could not be loaded only gets
	 * a warning.
	 */
	public final static void excuteTask(EntitiesMediator entitiesMediator, Long taskId) throws Exception{
		TaskLogger.fine( "Utils", "excuteTask", "Enter excuteTask: taskId=" + taskId);
		long error = Constants.NO_ERROR;
		String errorMessage = null;
		Task task = null;
		try{		
			task = entitiesMediator.findTaskById( taskId );						
			TaskLogger.fine( "Utils", "excuteTask", "Found task " + taskId + ".  Creating a task requestor with service base URL: " + ContextParams.getShardInstance().getTaskManagerRESTBaseURL());
			TaskRequestor taskReq = new TaskRequestor( ContextParams.getShardInstance().getTaskManagerRESTBaseURL(), task );
			boolean retVal = taskReq.executeTask();
			TaskLogger.fine( "Utils", "excuteTask", "Execute task returned with " + retVal);
			if ( !retVal ) {
				error = Constants.ERROR_TASK_PROCESSING_UNKNOWN;
				errorMessage = "Could not execute the task " + task.getId();											
			}					
		} catch ( Exception e ) {
			TaskLogger.severe( "Utils", "excuteTask", "Unexpected exception", e );
			error = Constants.ERROR_TASK_PROCESSING_UNKNOWN;
			errorMessage = Utils.captureStackTrace( e );
		} finally {
			if ( error != Constants.NO_ERROR ) {
				// task is null when the lookup threw or found nothing. In that case there is no
				// record to attach an error to or to update.
				if (task != null) {
					Utils.addTaskError( entitiesMediator, taskId, error, errorMessage );
					task.setStatus( Constants.TASK_STATUS_FAILED );
					entitiesMediator.updateTask( task );				
				} else {
					TaskLogger.warning( "Utils", "excuteTask", "Could not find a task " + taskId );
				}
			}
			
			TaskLogger.fine( "Utils", "excuteTask", "Exit excuteTask" );
		}
		
	}
	

	

}
