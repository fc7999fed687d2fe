/*
 * Finds folders of the given class whose DateLastModified is earlier than that class definition's
 * own DateLastModified, and brings each one in line with its template. The query takes one batch,
 * at most batchSize rows in descending Id order. Each folder goes to a worker on a shared fixed
 * thread pool. The worker copies missing subfolders from a CaseStructure template, creates missing
 * task objects for the allowed task classes, and appends the folder Id to a file in the user's
 * home directory. A flag file in that directory makes workers skip their folder, and it lets the
 * next run resume below the lowest recorded Id. Callers construct the object, optionally call the
 * setters, then call synchronize(), which blocks until the pool is idle.
 */
package com.ibm.casemgmt.api.admin;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.constants.LifecycleChangeFlags;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TaskState;
import com.filenet.api.core.CmTask;
import com.filenet.api.core.EngineObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionInteger32;
import com.filenet.api.meta.PropertyDescriptionObject;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.messages.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CaseSynchronizer {

	/**
	 * Selectors for setTaskFilter; any other filterType value leaves both filters unchanged.
	 */
	public static final int INCLUDED_TASK_TYPE = 1;
	public static final int EXCLUDED_TASK_TYPE = 2;
	/**
	 * Shared by the static dispatcher code and the outer class; the inner processor keeps its own
	 * instance for the same category.
	 */
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	private static final String CLASS_NAME = "CaseSynchronizer";  

	/**
	 * init() sets this to true and suspendMode to false, and execute() branches on the pair.
	 */
	private boolean launchMode;
	private boolean suspendMode;
	/**
	 * Guards the trace calls, including the ones in the worker threads, which read this field
	 * through the enclosing instance.
	 */
	private boolean debugMode = true;

	private ObjectStore targetOS;

	private String caseType;
	/**
	 * Raw query fragment appended after " AND " in the discovery WHERE clause, for example "[X] =
	 * 1" gives "... AND [X] = 1".
	 */
	private String caseTypeFilter;
	private ClassDefinition caseTypeDefinition = null;
	/**
	 * Comma-separated class names. Split on "," only, so the names must carry no spaces around the
	 * commas. When excludedTaskTypes is also set, this value is ignored.
	 */
	private String includedTaskTypes;
	private String excludedTaskTypes;
	/**
	 * Resolved class Ids of the filter names. Each stays null unless its filter was applied in
	 * validateAndRetrieveCaseTypeName, and the workers read them to filter container subtask
	 * classes.
	 */
	private IdList includedTaskTypesClassIds;
	private IdList excludedTaskTypesClassIds;
	/**
	 * Allowed task class Ids, built once per run. The same list instance is handed to every
	 * worker, and each worker copies it before adding to it.
	 */
	private IdList associatedTaskClassIdList;
	/**
	 * Row limit of the single discovery query, so one synchronize() call handles at most this many
	 * folders.
	 */
	private int batchSize = 1000;
	
	/**
	 * Marker file whose existence alone means "suspended". It is static, so every instance in the
	 * process and any other run under the same home directory share it.
	 */
	private static final String SUSPEND_FLAG = System.getProperty("user.home")+File.separator+"casesynchronizer.suspend";
	/**
	 * Processed-Id file, one Id per line. Workers append to it, the next run reads it for its
	 * resume point, and it is deleted after a run that finished without the suspend flag.
	 */
	private static final String PROCESSED_LIST_FLAG = System.getProperty("user.home")+File.separator+"casesynchronizer.processed";

	/**
	 * Runnable queued on the pool. It carries the caller's Subject so the pool thread runs the
	 * processor under the same identity.
	 */
	private static final class BackgroundProcessor implements Runnable
	{
		private final CaseInstanceProcessor processor;
		private final Subject subject;

		BackgroundProcessor(  Subject subject,CaseInstanceProcessor processor  ) {
			this.processor = processor;
			this.subject = subject;
		}

		public void run()
		{
			UserContext uc = UserContext.get();
			// The push and the pop run on the same pool thread. The finally block removes the
			// Subject even when execute() throws, so the next task on that reused thread does not
			// start with it.
			uc.pushSubject(subject);
			try {
				processor.execute();
			} finally {
				uc.popSubject();
			}
		}

	}

	/**
	 * Stores the arguments only; no object store call happens until synchronize().
	 */
	public CaseSynchronizer(ObjectStore targetOS,String caseType ) {
		this.caseType = caseType;
		this.targetOS = targetOS;
	}

	/**
	 * Order matters: init() fetches the class definition and builds the task class lists that
	 * execute() hands to the workers. Each call processes one batch and returns after the pool has
	 * drained.
	 */
	public void synchronize() {
		init();
		execute();
	}

	/**
	 * Both filters may be set; validateAndRetrieveCaseTypeName then applies only the excluded one.
	 */
	public void setTaskFilter(int filterType, String taskTypes ) {
		if (filterType == INCLUDED_TASK_TYPE) includedTaskTypes = taskTypes ;
		else if (filterType == EXCLUDED_TASK_TYPE) excludedTaskTypes = taskTypes ;
	}

	public void setCaseTypeFilter(String caseTypeFilter ) {
		this.caseTypeFilter = caseTypeFilter;
	}

	/**
	 * The size only reaches the pool if this runs before BackgroundProcessorDispatcher is first
	 * initialised. Its static block reads the property once, on the first dispatchWork or
	 * anyBackgroundProcessorRunning call in the JVM. Reading the constant property name does not
	 * trigger that initialisation. A size of zero or less leaves the property as it was.
	 */
	public void setProcessingOptions(int batchSize, int threadPoolSize ) {
		this.batchSize = batchSize;
		if (threadPoolSize > 0) {
			System.setProperty(BackgroundProcessorDispatcher.THREAD_POOL_SIZE_SYSPROP_NAME,String.valueOf(threadPoolSize));
		}
		
		
	}

	private void init() {
		launchMode = true;
		suspendMode = false;
		validateAndRetrieveCaseTypeName();
	}

	/**
	 * With suspendMode set, this only creates the flag file; running workers see it and skip their
	 * folders. Otherwise, with launchMode set, it runs discovery and processing.
	 */
	private void execute() {
		final String method = "execute";
		CaseMgmtLogger.entering(logger, CLASS_NAME, method);
		if (this.suspendMode == true) 
		{
			File f = new File(SUSPEND_FLAG);
			try {
				f.createNewFile();
			} catch (IOException e) {
				// The created exception is not thrown, so a failed flag creation only prints the
				// stack trace and the method goes on to log the suspension.
				ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0754E.ERROR_CREATING_SUSPENSION_FLAG_ERROR_MESSAGE" );
				e.printStackTrace();
			}
			CaseMgmtLogger.info(logger, new Message("A0755I.TOOL_SUSPENDED_INFO_MESSAGE").getFormattedText());

		} else if (this.launchMode == true) {
			discoverAndProcess();
		}
		CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
	}

	/**
	 * Queues one worker per folder, then blocks. One call to retrieveCaseInstances is made, so
	 * folders beyond the first batch are left for the next synchronize() call.
	 */
	private void discoverAndProcess() {
		final String method = "discoverAndProcess";
		CaseMgmtLogger.entering(logger, CLASS_NAME, method);
		CaseMgmtLogger.info(logger, new Message("A0756I.DISCOVERING_AND_PROCESSING_INFO_MESSAGE").getFormattedText());
		List<Folder> caseInstancesList = retrieveCaseInstances();
		Iterator<Folder> it = caseInstancesList.iterator();
		Folder currentCaseInstance;
		CaseMgmtLogger.info(logger, new Message("A0757I.LAUNCHING_PROCESSING_THREADS_INFO_MESSAGE").getFormattedText());
		while (it.hasNext())
		{
			currentCaseInstance = it.next(); 
			processCaseInstance(currentCaseInstance);
		}
		CaseMgmtLogger.info(logger, new Message("A0758I.WAITING_FOR_PROCESSING_THREADS_INFO_MESSAGE").getFormattedText());
		try {
			// Gives dispatched workers a moment to start before polling. The poll below sees
			// threads that are actively running and work still queued in the pool.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Returns once the active count is zero and the queue is empty, checked once per second.
		// An interrupt is printed and the wait continues.
		while (BackgroundProcessorDispatcher.anyBackgroundProcessorRunning()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// With the flag present, the processed file is kept so checkContinuationToken can compute
		// the resume point on the next run.
		if (isSuspendFlagOn() == false)
		{
			// all processing has terminated, no need to keep a list of processed items 
			File f = new File(PROCESSED_LIST_FLAG);
			f.delete();
		}
		CaseMgmtLogger.info(logger, new Message("A0759I.PROCESSING_THREADS_COMPLETED_INFO_MESSAGE").getFormattedText());
		CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
	}

	/**
	 * Existence check only; file contents are never read.
	 */
	private boolean isSuspendFlagOn() {
		boolean suspended = false;
		File f = new File(SUSPEND_FLAG);
		if (f.exists() == true) 
		{
			suspended = true;
		}
		return suspended;
	}

	/**
	 * Returns null unless the suspend flag exists. When it does, the method returns the smallest
	 * Id in the processed file, then deletes both files. The flag is deleted even when the
	 * processed file is missing. For example, lines with Ids A and C where A compares below C give
	 * A.
	 */
	private String checkContinuationToken() {
		final String method = "checkContinuationToken";
		CaseMgmtLogger.entering(logger, CLASS_NAME, method);
		String continuationToken = null;
		File f = new File(SUSPEND_FLAG);
		if (f.exists() == true) 
		{
			File processListFile = new File(PROCESSED_LIST_FLAG);
			if (processListFile.exists() == true)
			{
				try {
					FileReader fr = new FileReader(processListFile);
					BufferedReader br = new BufferedReader(fr);
					int i = 0;
					String entry = br.readLine();
					Id currentId;
					Id lastId;
					while (entry != null){
						currentId = new Id(entry);
						if (continuationToken != null)
						{
							lastId = new Id(continuationToken);
							// The token is kept as the original line text and parsed again on each
							// step. Only a strictly smaller Id replaces it, so duplicate lines
							// have no effect.
							if (currentId.compareTo(lastId) < 0)
							{
								continuationToken = entry;	
							}
						}
						else 
						{
							continuationToken = entry;
						}
						entry = br.readLine();
					} // while
					br.close();
					fr.close();
					// An IOException skips the close and delete calls. The token keeps whatever
					// was found before the failure, and the flag is still deleted below.
					processListFile.delete();
				} catch (IOException e) {
				}

			}
			f.delete();
		}
		CaseMgmtLogger.trace(logger, "continuationToken: " + continuationToken);
		CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
		return continuationToken;
	}

	private List<Folder> retrieveCaseInstances() {
		final String method = "retrieveCaseInstances";
		CaseMgmtLogger.entering(logger, CLASS_NAME, method);
		
		// check if the tool has been suspended and if so, look for a token marking
		// the last processed continuationToken from that thread so that the discovery process
		// know where to start
		String continuationToken = checkContinuationToken();
		
		CaseMgmtLogger.info(logger, new Message("A0760I.RETRIEVING_INSTANCES_INFO_MESSAGE").getFormattedText());
		List<Folder> caseInstanceList = new ArrayList<Folder>();
		// Uses the class definition fetched in init(). Folders modified on or after the
		// definition's last change are not selected.
		Date expirationDate = caseTypeDefinition.getProperties().getDateTimeValue("DateLastModified");
		String expirationDateString = Helper.converDateToString(expirationDate);
		
		String whereCaseTypeFilter = "";
		if ( caseTypeFilter != null ) 
		{
			whereCaseTypeFilter = " AND "+caseTypeFilter ;
		}
			
		String whereContinuationToken = "";
		// The query orders by Id descending and the workers record each Id they finish. "[Id] <
		// token" therefore resumes below the lowest Id processed before the suspension. The token
		// is inserted unquoted, in the form the Id's toString produced.
		if (continuationToken != null && continuationToken.equalsIgnoreCase("") == false) 
		{
			whereContinuationToken = " AND [Id] < "+continuationToken;
		}
		
		// For batchSize 1000 this reads "SELECT TOP 1000 [Id], ... FROM [<caseType>] WHERE
		// [DateLastModified] < <UTC timestamp> ... ORDER BY [Id] DESC". The timestamp comes from
		// Helper and is also unquoted.
		String query = 
		"SELECT TOP " + batchSize + " [" + "Id" + 
		"], [" + "CoordinatedTasks" + "], [" + "CmAcmCaseTypeFolder" + 
		"], [" + "SubFolders" +
		"], [" + "FolderName" + 
		"], [" + "DateLastModified" +
		"] FROM [" + caseType +
		"] WHERE [" + "DateLastModified" + "] < " + expirationDateString +
		whereCaseTypeFilter +
		whereContinuationToken + 
		" ORDER BY [Id] DESC";
		
		SearchSQL searchSql = new SearchSQL();
		searchSql.setQueryString(query);
		SearchScope search = new SearchScope(targetOS);
		// The null filter and page size with continuable false make the returned set complete
		// rather than paged. Every row is cast to Folder, so the caseType class must be a folder
		// class.
		IndependentObjectSet objSet = search.fetchObjects(searchSql, null,null,false );
		Iterator<IndependentObject> it = objSet.iterator();
		IndependentObject obj;
		while (it.hasNext()) 
		{
			obj = it.next();
			caseInstanceList.add( (Folder) obj);
		}

		CaseMgmtLogger.info(logger, new Message("A0761I.INSTANCES_RETRIEVED_INFO_MESSAGE",caseInstanceList.size()).getFormattedText());
		CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
		return caseInstanceList;
	}

	private void processCaseInstance(Folder caseInstance) {
		final String method = "processCaseInstance";
		CaseMgmtLogger.entering(logger, CLASS_NAME, method);

		// Runs on the caller's thread, so the Subject captured here is the caller's. A missing
		// context fails the whole run with A0087E before anything is queued for this folder.
		UserContext uc = UserContext.get();
		if( uc == null )
        {
        	CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
        	throw e;
        }
        Subject subject = uc.getSubject();
		// Every worker gets the same list instances. Only the folder differs between workers.
		CaseInstanceProcessor processor = new CaseInstanceProcessor( caseInstance, associatedTaskClassIdList, includedTaskTypesClassIds, excludedTaskTypesClassIds,targetOS );
		
		BackgroundProcessor bp = new BackgroundProcessor(subject, processor);
		BackgroundProcessorDispatcher.dispatchWork(bp);	
		
		CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
	}

	/**
	 * Fills caseTypeDefinition and the three Id lists used by the workers. The suspendMode check
	 * returns before any fetch, leaving them unset.
	 */
	private void validateAndRetrieveCaseTypeName() {
		final String method = "validateAndRetrieveCaseTypeName";
		CaseMgmtLogger.entering(logger, CLASS_NAME, method);
		if (this.suspendMode == true) return;
		try {
			CaseMgmtLogger.trace(logger, "fetching case type class definition");
			caseTypeDefinition = Factory.ClassDefinition.fetchInstance(targetOS, caseType, null);
			CaseMgmtLogger.trace(logger, "done - fetching case type class definition");
		} catch (EngineRuntimeException e) {
			// Only the not-found code is mapped to A0753E naming the case type; any other engine
			// error propagates unchanged.
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND )
			{
				CaseMgmtException acme = 
					ApiBridge.getCaseMgmtExceptionClassBridge().createException(
							"A0753E.CASE_TYPE_NOT_FOUND", caseType );
				throw acme;
			} else {
				throw e;
			}
		}
		CaseMgmtLogger.trace(logger, "retrieving list of associated task ids on case type class definition");		
		PropertyDefinitionList propertyDescriptions = caseTypeDefinition.get_PropertyDefinitions();
		// The CmAcmCaseTypeFolder property must exist on the class and have a default object. Its
		// default Folder holds the associated task class Ids.
		PropertyDefinitionObject caseTypeFolderPropertyDefinition = (PropertyDefinitionObject)findOptionalPropertyDefinition(propertyDescriptions, "CmAcmCaseTypeFolder");
		Folder caseTypeFolder = (Folder) caseTypeFolderPropertyDefinition.get_PropertyDefaultObject();
		associatedTaskClassIdList = caseTypeFolder.getProperties().getIdListValue("CmAcmAssociatedTaskClassIdList");
		CaseMgmtLogger.trace(logger, "done - retrieving list of associated task ids on case type class definition");
		// keep only task classes with a default launch mode other than 2 and 4
		IdList cleanedUpTaskClassIdList = Factory.IdList.createList();
		Id taskClassId;
		Iterator it = associatedTaskClassIdList.iterator();
		while (it.hasNext())
		{
			taskClassId = (Id)it.next();
			ClassDescription cd = Factory.ClassDescription.fetchInstance(targetOS, taskClassId, null);
			PropertyDescriptionList cdPropertyDescriptions = cd.get_PropertyDescriptions();
			PropertyDescriptionInteger32 launchModePropertyDescription = (PropertyDescriptionInteger32) findOptionalPropertyDescription(cdPropertyDescriptions, "CmAcmLaunchMode");
			// A null default launch mode drops the class as well, so a class is kept only with a
			// default that is present and is neither 2 nor 4.
			Integer launchMode = launchModePropertyDescription.get_PropertyDefaultInteger32();
			if (launchMode != null 
					&& 
					launchMode.intValue() != 2 
					&& 
					launchMode.intValue() != 4)
			{
				cleanedUpTaskClassIdList.add(taskClassId);
			}
		}
		associatedTaskClassIdList = cleanedUpTaskClassIdList;
		// The included filter applies only when no excluded filter is set; otherwise the excluded
		// branch below runs.
		if (includedTaskTypes != null && excludedTaskTypes == null)
		{
			CaseMgmtLogger.trace(logger, "includedTaskTypes specified, narrowing down the list of task ids");
			IdList newTaskClassIdList = Factory.IdList.createList();
			includedTaskTypesClassIds = Factory.IdList.createList();
			String [] taskTypesList = includedTaskTypes.split(",");
			for (String taskType : taskTypesList) 
			{									
				ClassDescription taskTypeClassDescription = Factory.ClassDescription.fetchInstance(targetOS, taskType, null);
				Id taskTypeId = taskTypeClassDescription.get_Id();
				// Every named class Id is recorded, even one not associated with the case type.
				// The workers use this fuller list to admit container subtasks.
				includedTaskTypesClassIds.add(taskTypeId);
				// The result keeps only named classes that were already associated and that pass
				// the launch-mode test again. For example, associated {A, B} with "B,C" gives {B},
				// while includedTaskTypesClassIds holds {B, C}.
				if (associatedTaskClassIdList.contains(taskTypeId))
				{
					PropertyDescriptionList taskTypeClassPropertyDescriptions = taskTypeClassDescription.get_PropertyDescriptions();
					PropertyDescriptionInteger32 launchModePropertyDescription = (PropertyDescriptionInteger32) findOptionalPropertyDescription(taskTypeClassPropertyDescriptions, "CmAcmLaunchMode");
					Integer launchMode = launchModePropertyDescription.get_PropertyDefaultInteger32();
					if (launchMode != null 
							&& 
							launchMode.intValue() != 2 
							&& 
							launchMode.intValue() != 4)
					{
						newTaskClassIdList.add(taskTypeId);
					}
				}
			}
			associatedTaskClassIdList = newTaskClassIdList;
			CaseMgmtLogger.trace(logger, "done - narrowing down the list of task ids");
		} else if (excludedTaskTypes != null) {
			CaseMgmtLogger.trace(logger, "excludedTaskTypes specified, cleaning up the list to remove the excluded task types");
		
			excludedTaskTypesClassIds = Factory.IdList.createList();
			// Each name must resolve to a class, or the fetch throws. Unlisted associated classes
			// stay, and names not in the list are still recorded in excludedTaskTypesClassIds.
			String [] taskTypesList = excludedTaskTypes.split(",");
			for (String taskType : taskTypesList) 
			{									
				ClassDescription taskTypeClassDescription = Factory.ClassDescription.fetchInstance(targetOS, taskType, null);
				Id taskTypeId = taskTypeClassDescription.get_Id();
				excludedTaskTypesClassIds.add(taskTypeId);
				if (associatedTaskClassIdList.contains(taskTypeId))
				{
					associatedTaskClassIdList.remove(taskTypeId);
				}
			}
			CaseMgmtLogger.trace(logger, "done - cleaning up the list to remove the excluded task types");
		}
		
		if (debugMode == true)
		{
			CaseMgmtLogger.trace(logger, "associatedTaskClassId list:");
			it = associatedTaskClassIdList.iterator();
			while (it.hasNext())
			{
				CaseMgmtLogger.trace(logger, "task id:" + ((Id)it.next()).toString() );
			}
		}
		
		CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
	}

	/**
	 * Linear, case-insensitive search that returns the first match or null. Every caller casts and
	 * dereferences the result directly, so the named property must exist on the class.
	 */
	private PropertyDescription findOptionalPropertyDescription(PropertyDescriptionList pdlist, String symbolicName) {
		PropertyDescription foundPd = null;
		Iterator pdIt = pdlist.iterator();
		PropertyDescription pd;
		while (pdIt.hasNext()) 
		{
			pd = (PropertyDescription) pdIt.next();
			if( pd.get_SymbolicName().equalsIgnoreCase( symbolicName ) )
			{
				foundPd = pd;
				break;
			}
		}
		return foundPd;
	}

	/**
	 * Same search over definitions rather than descriptions.
	 */
	private PropertyDefinition findOptionalPropertyDefinition(PropertyDefinitionList pdlist, String symbolicName) {
		PropertyDefinition foundPd = null;
		Iterator pdIt = pdlist.iterator();
		PropertyDefinition pd;
		while (pdIt.hasNext()) 
		{
			pd = (PropertyDefinition) pdIt.next();
			if( pd.get_SymbolicName().equalsIgnoreCase( symbolicName ) )
			{
				foundPd = pd;
				break;
			}
		}
		return foundPd;
	}

	/**
	 * Non-static, so it reads debugMode, the flag paths and findOptionalPropertyDescription from
	 * the enclosing synchronizer. One instance handles one folder on one pool thread.
	 */
	private class CaseInstanceProcessor {

		private final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
		private static final String CLASS_NAME = "CaseInstanceProcessor";  
		private final Folder caseInstance;
		private final IdList taskClassIdList;
		private final IdList includedTaskTypesClassIds;
		private final IdList excludedTaskTypesClassIds;
		/**
		 * Once set by isSuspendFlagOn it stays true for this processor.
		 */
		private boolean suspended = false;
		private ObjectStore targetOS;

		private CaseInstanceProcessor(Folder caseInstance,IdList taskClassIdList, IdList includedTaskTypesClassIds, IdList excludedTaskTypesClassIds,ObjectStore targetOS) {
			this.caseInstance = caseInstance;
			this.taskClassIdList = taskClassIdList;
			this.includedTaskTypesClassIds = includedTaskTypesClassIds; 
			this.excludedTaskTypesClassIds = excludedTaskTypesClassIds;
			this.targetOS = targetOS;
		}

		private void execute()
		{
			final String method = "execute";
			CaseMgmtLogger.entering(logger, CLASS_NAME, method);

			ObjectStore os = getObjectStore();
			processCaseInstance(os);

			CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
		}

		private ObjectStore getObjectStore()
		{
			return targetOS;
		}

		/**
		 * The suspend check happens once, before any change, so a folder already in progress
		 * finishes all three steps. Its Id is recorded only after folders and tasks are done; an
		 * exception from either step leaves it unrecorded.
		 */
		private void processCaseInstance(ObjectStore os)
		{
			final String method = "processCaseInstance";
			CaseMgmtLogger.entering(logger, CLASS_NAME, method);
			CaseMgmtLogger.trace(logger, "processing case instance: " + caseInstance.get_FolderName());
			if (isSuspendFlagOn() == true) return;
			synchronizeCaseStructure(os);
			synchronizeTasks(os);
			saveProcessedCaseInstanceId();
			CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
			CaseMgmtLogger.trace(logger, "done - processing case instance: " + caseInstance.get_FolderName());
		}

		private boolean isSuspendFlagOn() {
			File f = new File(SUSPEND_FLAG);
			if (f.exists() == true) 
			{
				suspended = true;
			}
			return suspended;
		}

		/**
		 * Workers run concurrently, so the lock on the outer class object serialises the whole
		 * read-and-rewrite. Without it, two appends could each drop the other's line. The file is
		 * read fully, rewritten with the new Id at the end, and an IOException silently skips the
		 * append.
		 */
		private void saveProcessedCaseInstanceId() {
			synchronized (CaseSynchronizer.class) {
			try {
				FileReader fr;
				// Every existing line is rewritten with this separator, so the whole file ends up
				// in the current platform's form.
				String eol = getPlatformEOL();
				File f = new File(PROCESSED_LIST_FLAG);
				if (f.exists() == false)
				{
					f.createNewFile();
				}
				StringBuffer content = new StringBuffer();
				fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				String line = br.readLine();
				while (line != null)
				{
					content.append(line + eol);
					line = br.readLine();
				}
				br.close();
				fr.close();
				FileWriter fw = new FileWriter(f);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write( content.toString() + caseInstance.get_Id().toString() + eol );
				bw.close();
				fw.close();
			} catch (IOException e) {
			}
			}

		}

		/**
		 * An os.name containing "Win" gives "\r\n"; every other value gives "\n".
		 */
		private String getPlatformEOL() {
			String eol;
			String osName = System.getProperty("os.name");
			if (osName.indexOf("Win") >= 0)
			{
				eol = "\r\n";
			} else {
				eol = "\n";
			}
			return eol;
		}

		private boolean isWaiting(TaskState state) { 
			boolean isWaiting = false;
			if( state.equals(TaskState.WAITING_ALL) || state.equals(TaskState.WAITING_PRECONDITION) )
			{
				isWaiting = true;
			}										
			return isWaiting;
		}

		/**
		 * Null counts as not disabled; any non-zero value counts as disabled.
		 */
		private boolean isDisabled(Integer state) { 
			boolean isDisabled = false;
			if (state != null )
			{
				if (state.intValue() != 0)
				{
					isDisabled = true;
				}
			}										
			return isDisabled;
		}

		/**
		 * First pass over the folder's existing tasks: it collects their class Ids,
		 * per-launch-group facts and container subtask classes, and aligns required states. Second
		 * pass: it creates a task for each allowed class with no existing instance, when the group
		 * facts permit it.
		 */
		private void synchronizeTasks(ObjectStore os)
			{
				final String method = "synchronizeTasks";
				CaseMgmtLogger.entering(logger, CLASS_NAME, method);
				Id taskId;
				// A private copy, because container subtask classes are added to it below and the
				// source list is shared by every worker.
				IdList localTaskClassIdList = Factory.IdList.createList();
				Iterator taskClassIdListIterator = taskClassIdList.iterator();
				while (taskClassIdListIterator.hasNext()) 
				{
					localTaskClassIdList.add( taskClassIdListIterator.next() );
				}
				CaseMgmtLogger.trace(logger, "collecting tasks classes ids for existing task instances");
				List<Id> existingTasksClassIds = new ArrayList<Id>();
				// Keyed by CmAcmLaunchGroup value. A Boolean answers, for group mode 1, whether a
				// new task may be created, and, for group mode 2, whether the new task gets
				// required state 2.
				Map<Integer, Boolean> exclusiveGroupInfoMap = new HashMap<Integer,Boolean>();
				Map<Integer, Boolean> inclusiveGroupInfoMap = new HashMap<Integer,Boolean>();
				IndependentObjectSet tasksList = caseInstance.getProperties().getIndependentObjectSetValue("CoordinatedTasks");
				CmTask task;
				Iterator taskListIterator = tasksList.iterator();
				while (taskListIterator.hasNext())
				{
					task = (CmTask) taskListIterator.next();
					CaseMgmtLogger.trace(logger, "checking task id:" + task.get_Id().toString());
					ClassDescription taskClassDesc = task.get_ClassDescription();
					Id taskClassId = taskClassDesc.get_Id();
					if (existingTasksClassIds.contains(taskClassId) == false) 
					{
						CaseMgmtLogger.trace(logger, "adding taskClassId " + taskClassId + " to the list");
						existingTasksClassIds.add( taskClassId );
					}
					CaseMgmtLogger.trace(logger, "checking task group mode");
					// Groups are read from each task instance. The second pass reads the class
					// defaults of classes that have no instance yet.
					Integer groupMode = task.getProperties().getInteger32Value("CmAcmGroupMode");
					if (groupMode != null && groupMode.intValue() != 0)
					{
						Integer launchGroup = task.getProperties().getInteger32Value("CmAcmLaunchGroup");
						TaskState taskState = task.get_TaskState();
						if (groupMode.intValue() == 1)
						{
							CaseMgmtLogger.trace(logger, "found exclusive group mode");
							Integer disabledState = task.getProperties().getInteger32Value("CmAcmDisabledState");
							// A false for a group overwrites any earlier true, but a true never
							// overwrites a false. For example, one task in state 3 with disabled
							// state 0, then one in a state above 4, leaves false. A null disabled
							// state with a state of 4 or less records nothing.
							if (taskState.getValue() > 4 || (disabledState != null && disabledState.intValue() == 2 ) )
							{
								CaseMgmtLogger.trace(logger, "task state is already started or disabled by inclusive - do not add a new task");
								exclusiveGroupInfoMap.put(launchGroup, false);
							} else if(disabledState != null) {
								CaseMgmtLogger.trace(logger, "task state is not started or disabled by inclusive - add a new task");
								if (exclusiveGroupInfoMap.containsKey(launchGroup) == false) {
									exclusiveGroupInfoMap.put(launchGroup, true);
								}
							}
						} else if (groupMode.intValue() == 2) {
							CaseMgmtLogger.trace(logger, "found inclusive group mode");
							Integer requiredState =  task.getProperties().getInteger32Value("CmAcmRequiredState");
							// Here true wins instead: true overwrites, and false is only stored
							// when the group has no entry yet.
							if (taskState.getValue() > 4 || (requiredState != null && requiredState.intValue() == 2 ) ) {
								CaseMgmtLogger.trace(logger, "task state is already working or is set to required by inclusive - create a new task and set its required state to required");
								inclusiveGroupInfoMap.put(launchGroup, true);
							} else {
								CaseMgmtLogger.trace(logger, "task state is not already working or is not set to required by inclusive - create a new task but do not set its state to required");
								if (inclusiveGroupInfoMap.containsKey(launchGroup) == false)
								{
									inclusiveGroupInfoMap.put(launchGroup,false);
								}
							}
						}
					}
					Boolean isContainer = task.getProperties().getBooleanValue("CmAcmIsContainer");
					if (isContainer != null && isContainer.booleanValue() == true) 
					{
						CaseMgmtLogger.trace(logger, "task is container task");
						TaskState taskState = task.get_TaskState();
						// Uses >= 4, while the group checks above use > 4.
						if (taskState.getValue() >= 4)
						{
							CaseMgmtLogger.trace(logger, "container task is started - collect its subtask class id and add to the list of task classes to verify");
							EngineObject taskTypeInfo = task.getProperties().getEngineObjectValue("CmAcmTaskTypeInfo");
							if( taskTypeInfo != null )
							{
								IdList subtaskClassIdList = taskTypeInfo.getProperties().getIdListValue("CmAcmSubTaskClassIdList");
								Id subtaskClassId;
								if (subtaskClassIdList != null)
								{
									Iterator subtaskClassIdListIterator = subtaskClassIdList.iterator();
									while (subtaskClassIdListIterator.hasNext())
									{
										subtaskClassId = (Id) subtaskClassIdListIterator.next();
										CaseMgmtLogger.trace(logger, "checking subtask class id: "+subtaskClassId.toString() );
										if (localTaskClassIdList.contains(subtaskClassId) == false )
										{
											CaseMgmtLogger.trace(logger, "subtask class id is not in the task class id list yet");
											// Mirrors the precedence in
											// validateAndRetrieveCaseTypeName. With an excluded
											// list, subtasks are admitted unless excluded. With
											// neither list, all are admitted. With only an
											// included list, only listed subtasks are admitted.
											if( includedTaskTypesClassIds == null || excludedTaskTypesClassIds != null)
											{
												if( excludedTaskTypesClassIds != null) 
												{
													if (excludedTaskTypesClassIds.contains(subtaskClassId) == false)
													{
														CaseMgmtLogger.trace(logger, "subtask class id:"+subtaskClassId.toString()+"is not in the excluded list - adding to the task class id list");
														localTaskClassIdList.add(subtaskClassId);
													}
												} else {
													CaseMgmtLogger.trace(logger, "subtask class id:"+subtaskClassId.toString()+"added to the task class id list");
													localTaskClassIdList.add(subtaskClassId);
												}
											} else if (includedTaskTypesClassIds.contains(subtaskClassId)) {
												CaseMgmtLogger.trace(logger, "subtask class id:"+subtaskClassId.toString()+" is in the included list - adding to the task class id list");
												localTaskClassIdList.add(subtaskClassId);
											}
										}
									}
								}
							}
						} else {
							CaseMgmtLogger.trace(logger, "container task not started - nothing to do");
						}
					}
					CaseMgmtLogger.trace(logger, "checking required state");
					// Only tasks with disabled state 0 or 1 are aligned with their class default
					// required state. Only the changes 0 to 1, and 1 to 0 when the instance launch
					// mode is not 2, are made. Each change is saved at once.
					Integer disabledState = task.getProperties().getInteger32Value("CmAcmDisabledState");
					if (disabledState != null && (disabledState.intValue() == 0 || disabledState.intValue() == 1 )) 
					{
						Integer taskCurrentRequiredState =  task.getProperties().getInteger32Value("CmAcmRequiredState");
						PropertyDescriptionList proplist = taskClassDesc.get_PropertyDescriptions();
						PropertyDescriptionInteger32 requiredStatePD = (PropertyDescriptionInteger32) findOptionalPropertyDescription(proplist, "CmAcmRequiredState");
						Integer taskClassRequiredState = requiredStatePD.get_PropertyDefaultInteger32();
						Integer launchMode = task.getProperties().getInteger32Value("CmAcmLaunchMode");

						if (taskCurrentRequiredState != null && 
								taskClassRequiredState != null && 
								taskCurrentRequiredState.intValue() != taskClassRequiredState.intValue())
						{
							if (taskCurrentRequiredState.intValue() == 0 && taskClassRequiredState.intValue() == 1)
							{
								CaseMgmtLogger.trace(logger, "current task required state is optional but task class is set to required by user - change current task required state to required by user");
								task.getProperties().putValue("CmAcmRequiredState", 1);
								task.save(RefreshMode.REFRESH);
							} else if (taskCurrentRequiredState.intValue() == 1 && taskClassRequiredState.intValue() == 0 && (launchMode == null || launchMode.intValue() != 2) ) {
								CaseMgmtLogger.trace(logger, "current task required state is required by user but task class is set to optional - change current task required state to optional");
								task.getProperties().putValue("CmAcmRequiredState", 0);
								task.save(RefreshMode.REFRESH);
							}
						}
					} 
				}
				PropertyDescriptionList taskClassPropertyDescriptions;
				Iterator localTaskClassIdListIterator = localTaskClassIdList.iterator();
				// Covers the filtered associated classes plus any subtask classes added above. A
				// class already present on the folder is never created again.
				while (localTaskClassIdListIterator.hasNext())
				{
					taskId = (Id)localTaskClassIdListIterator.next();
					if (debugMode == true)
					{
						CaseMgmtLogger.trace(logger, "checking task class Id:" + taskId.toString());
					}
					if (existingTasksClassIds.contains(taskId) == false )
					{
						if (debugMode == true) 
						{
							CaseMgmtLogger.trace(logger, "task class Id:" + taskId.toString() + " not found in the existing classes list");
						}
						ClassDescription taskClassDescription = Factory.ClassDescription.fetchInstance(os, taskId, null);
						taskClassPropertyDescriptions = taskClassDescription.get_PropertyDescriptions();
						PropertyDescriptionInteger32 groupModePD = (PropertyDescriptionInteger32) findOptionalPropertyDescription(taskClassPropertyDescriptions, "CmAcmGroupMode");
						boolean createTask = false;
						boolean setAsRequiredByInclusive = false;
						Integer groupMode = groupModePD.get_PropertyDefaultInteger32();
						if (debugMode == true) 
						{
							CaseMgmtLogger.trace(logger, "checking task class group mode");
						}
						// A null or zero default group mode creates the task. A non-zero mode with
						// no default launch group creates nothing.
						if (groupMode != null && groupMode.intValue() != 0)
						{
							Integer launchGroup;
							PropertyDescriptionInteger32 launchGroupPD = (PropertyDescriptionInteger32) findOptionalPropertyDescription(taskClassPropertyDescriptions, "CmAcmLaunchGroup");
							launchGroup = launchGroupPD.get_PropertyDefaultInteger32();
							if (launchGroup != null)
							{
								// Group mode 1 creates when the group has no entry in either map,
								// or when its exclusive entry is true. Group mode 2 creates when
								// the group has an inclusive entry or no entry in either map. A
								// group known only from the other mode's map, or a group mode
								// other than 1 or 2, creates nothing.
								if ((groupMode.intValue() == 1 && exclusiveGroupInfoMap.containsKey(launchGroup)) ||
										(groupMode.intValue() == 1 && exclusiveGroupInfoMap.containsKey(launchGroup) == false && inclusiveGroupInfoMap.containsKey(launchGroup) == false))
								{
									if (debugMode == true) 
									{
										CaseMgmtLogger.trace(logger, "group mode is exclusive");
									}
									if (exclusiveGroupInfoMap.containsKey(launchGroup) == true) {
										createTask = exclusiveGroupInfoMap.get(launchGroup);
										if (debugMode == true) 
										{
											CaseMgmtLogger.trace(logger, "found existing exclusive tasks in that group - create task:" + createTask);
										}
									} else {
										createTask = true;
										if (debugMode == true) 
										{
											CaseMgmtLogger.trace(logger, "no existing exclusive or inclusive tasks found for that group - create the task");
										}
									}
								} else if ((groupMode.intValue() == 2 && inclusiveGroupInfoMap.containsKey(launchGroup)) || 
										(groupMode.intValue() == 2 && exclusiveGroupInfoMap.containsKey(launchGroup) == false && inclusiveGroupInfoMap.containsKey(launchGroup) == false))
								{
									if (debugMode == true) 
									{
										CaseMgmtLogger.trace(logger, "group mode is inclusive - create the task");
									}
									createTask = true;
									if (inclusiveGroupInfoMap.containsKey(launchGroup) == true) 
									{
										setAsRequiredByInclusive = inclusiveGroupInfoMap.get(launchGroup);
										if (debugMode == true) 
										{
											CaseMgmtLogger.trace(logger, "found existing inclusive task in that group - set task as required by inclusive: " + setAsRequiredByInclusive);
										}
									} else {
										setAsRequiredByInclusive = false;
										if (debugMode == true) {
											CaseMgmtLogger.trace(logger, "no existing inclusive task found for that group - do not set task as required by inclusive");
										}
									}
								}
							}
						} else {
							if (debugMode == true) 
							{
								CaseMgmtLogger.trace(logger, "task not grouped - can create the task");
							}
							createTask = true;
						}			

						if (createTask == true)
						{
							if (debugMode == true) 
							{
								CaseMgmtLogger.trace(logger, "creating task");
							}
							// The new task is linked to this folder through Coordinator and saved
							// before any state change, because changeState acts on the saved
							// object.
							task = Factory.CmTask.createInstance(os, taskClassDescription.get_SymbolicName());
							task.getProperties().putObjectValue( "Coordinator",
									caseInstance );
							task.getProperties().putValue("CmAcmTaskName",taskClassDescription.get_DisplayName());
							if (setAsRequiredByInclusive)
							{
								task.getProperties().putValue("CmAcmRequiredState",2);
							}
							task.save(RefreshMode.REFRESH);
							if (debugMode == true) 
							{
								CaseMgmtLogger.trace(logger, "done creating task");
							}
							if (debugMode == true)
								
							{
								CaseMgmtLogger.trace(logger, "checking task for trigger");
							}
							// The class must have a CmAcmTaskTypeInfo property with a default
							// object. Tasks whose type info carries a trigger type are left as
							// saved.
							PropertyDescriptionObject taskTypeInfo = (PropertyDescriptionObject)findOptionalPropertyDescription(taskClassPropertyDescriptions, "CmAcmTaskTypeInfo"); 
							IndependentObject deployedTaskTypeInfo = taskTypeInfo.get_PropertyDefaultObject();
							Integer triggerType =  deployedTaskTypeInfo.getProperties().getInteger32Value("CmAcmTriggerType");
							if( triggerType == null )
							{
								if (debugMode == true) 
								{
									CaseMgmtLogger.trace(logger, "no trigger found");
								}
								// Refreshes only these properties so the state checks below read
								// the values stored after the save.
								PropertyFilter pf = new PropertyFilter();
								pf.addIncludeProperty(1, null, null, "TaskState", null);
								pf.addIncludeProperty(1, null, null, "CmAcmLaunchMode", null);
								pf.addIncludeProperty(1, null, null, "CmAcmDisabledState", null);
								pf.addIncludeProperty(1, null, null, "Id", null);
								pf.addIncludeProperty(1, null, null, "Name", null);
								task.refresh(pf);
								TaskState taskState = task.get_TaskState();
								Integer disabledState = task.getProperties().getInteger32Value("CmAcmDisabledState");
								task.get_Name();
								// A task that is not disabled is promoted even when it is not
								// waiting.
								if( isWaiting(taskState) || isDisabled(disabledState) == false )
								{
									if (debugMode == true) 
									{
										CaseMgmtLogger.trace(logger, "task is in waiting state or is not disabled - promote from waiting to ready");
									}											
									task.changeState(LifecycleChangeFlags.PROMOTE);
									task.save(RefreshMode.REFRESH);
								}
								// A second promotion runs only for a task that is READY after the
								// first step and whose launch mode is 1 or 4.
								Integer launchMode = task.getProperties().getInteger32Value("CmAcmLaunchMode"); 
								if ( ((Object) task.get_TaskState()).equals( TaskState.READY ) 
										&& launchMode != null && (launchMode.intValue() == 1 || launchMode.intValue() == 4))
								{
									task.changeState( LifecycleChangeFlags.PROMOTE );
									task.save( RefreshMode.REFRESH );
								}
							}
						}
					} else {
						if (debugMode == true) 
						{
							CaseMgmtLogger.trace(logger, "task class Id:" + taskId.toString() + " found in the existing classes list");
						}
					}
				}						
				CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
			}

		/**
		 * The template is the first subfolder named CaseStructure, matched case-insensitively,
		 * under the folder's CmAcmCaseTypeFolder. Without one, the folder tree is left alone.
		 */
		private void synchronizeCaseStructure(ObjectStore os ) 
		{
			final String method = "synchronizeCaseStructure";
			CaseMgmtLogger.entering(logger, CLASS_NAME, method);
			Folder caseTypeCaseStructure = null;
			Folder caseTypeFolder = (Folder) caseInstance.getProperties().getObjectValue("CmAcmCaseTypeFolder");
			FolderSet folderSet = caseTypeFolder.get_SubFolders();
			Iterator it = folderSet.iterator();
			Folder f;
			while (it.hasNext()) 
			{
				f = (Folder) it.next();
				if (f.get_FolderName().equalsIgnoreCase("CaseStructure") == true) 
				{
					caseTypeCaseStructure = f;
					break;
				}
			}
			if (caseTypeCaseStructure != null)
			{
				synchronizeFolders(os, caseTypeCaseStructure, caseInstance);
			}
			CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
		}

		/**
		 * Recursively walks the template tree and adds any missing instance subfolder, matched by
		 * name ignoring case. Extra or differently placed instance folders are never removed or
		 * renamed.
		 */
		private void synchronizeFolders(ObjectStore os, Folder type, Folder instance) 
		{
			final String method = "synchronizeFolders";
			CaseMgmtLogger.entering(logger, CLASS_NAME, method);

				FolderSet fromType = type.get_SubFolders();
				// Read once before the loop, so folders created during this call are not matched
				// against later template names at the same level.
				FolderSet fromInstance = instance.get_SubFolders();
				if ( fromType.isEmpty() == false )
				{
					Iterator fromTypeIterator = fromType.iterator();
					Folder fromTypeFolder;
					while (fromTypeIterator.hasNext())
					{
						fromTypeFolder = (Folder) fromTypeIterator.next();
						String fromTypeFolderName = fromTypeFolder.get_FolderName();
						if (debugMode == true) 
						{
							CaseMgmtLogger.trace(logger, "checking case type folder:" + fromTypeFolderName);
						}
						Iterator fromInstanceIterator = fromInstance.iterator();
						Folder fromInstanceFolder;
						Folder matchingFolder = null;
						while (fromInstanceIterator.hasNext()){
							fromInstanceFolder = (Folder) fromInstanceIterator.next();
							if (fromInstanceFolder.get_FolderName().equalsIgnoreCase(fromTypeFolderName))
							{
								matchingFolder = fromInstanceFolder;
								if (debugMode == true) 
								{
									CaseMgmtLogger.trace(logger, "found matching folder on instance");
								}
								break;
							}
						}

						if(matchingFolder == null)
						{
							if (debugMode == true) 
							{
								CaseMgmtLogger.trace(logger, "no matching folder found on instance, creating one");
							}
							matchingFolder = Factory.Folder.createInstance(os, "CmAcmCaseSubfolder");
							matchingFolder.set_FolderName(fromTypeFolderName);
							matchingFolder.set_Parent(instance);
							// Always points to the top-level folder being processed, not to the
							// immediate parent, even several levels deep.
							matchingFolder.getProperties().putValue("CmAcmParentCase",caseInstance);
							matchingFolder.save(RefreshMode.REFRESH);
							if (debugMode == true) 
							{
								CaseMgmtLogger.trace(logger, "done creating folder");
							}
						}

						if (debugMode == true) 
						{
							CaseMgmtLogger.trace(logger, "synchronizing folder"+fromTypeFolderName);
						}
						synchronizeFolders(os, fromTypeFolder, matchingFolder);
						if (debugMode == true) 
						{
							CaseMgmtLogger.trace(logger, "done - synchronizing folder"+fromTypeFolderName);
						}
					}
				} 
			CaseMgmtLogger.exiting(logger, CLASS_NAME, method);

		}

	}

	private static class BackgroundProcessorDispatcher
	{
		public static final String THREAD_POOL_SIZE_SYSPROP_NAME = "caseSynchronizer.bkgThreadPoolSize";
		private static final int DEFAULT_CORE_POOL_SIZE = 4;
		/**
		 * One pool shared by every synchronizer in the JVM. Its size is fixed when the class is
		 * first initialised.
		 */
		private static final ThreadPoolExecutor pool;

		static
		{
			String poolSizePropVal;
			int effectiveCorePoolSize = DEFAULT_CORE_POOL_SIZE;
			// An unparsable value is printed and the default of 4 is kept. A parsed value of zero
			// or less makes newFixedThreadPool throw, so the class fails to initialise.
			if( ( poolSizePropVal = System.getProperty( THREAD_POOL_SIZE_SYSPROP_NAME ) ) != null && poolSizePropVal.length() > 0 )
			{
				try
				{
					effectiveCorePoolSize = Integer.parseInt( poolSizePropVal );
				}
				catch (Throwable t)
				{
					// print the stack
					t.printStackTrace();
				}
			}
			pool  =	(ThreadPoolExecutor)Executors.newFixedThreadPool( effectiveCorePoolSize );
			// start one core thread now
			pool.prestartCoreThread();
		}
		public static void dispatchWork( Runnable worker )
		{
			try
			{
				// The work is appended to the pool's queue. A rejected worker is only printed, so
				// that folder is neither processed nor recorded.
				pool.execute( worker );
			}
			catch( RejectedExecutionException e ){
				// print exception stack
				e.printStackTrace();
			}

		}

		public static boolean anyBackgroundProcessorRunning() {
			// getActiveCount counts only threads currently running a task and is approximate. Work
			// still queued in the pool is counted as well.
			return ( pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? false : true );	
		}

	}
	private static class Helper
	{
			/**
			 * Formats in UTC with a literal T and Z, the form the discovery query puts unquoted
			 * after "<". Returns the text only; no quoting or escaping is added.
			 */
			static String converDateToString( Date date )
			{
					SimpleDateFormat dateFormatter =
						new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );

					dateFormatter.setTimeZone( new SimpleTimeZone( 0, "UTC" ) );

				return dateFormatter.format( date );
			}
	}
}
