/*
 * Builds the JSON sections of a case information package for one case: comments on the case, its
 * tasks, their work items and a given set of documents; a filtered case history; and task-step
 * events read from the case history store. The public getCaseInfoSubSections entry fetches the
 * case when needed and calls private builders that each return one section object. Comment
 * subsections pile up in the commentsMap field through updateCommentsSection and are assembled at
 * the end. Task-step events take two queries in a fixed order: getCaseTaskSteps finds the step ids
 * for the case's tasks, then getStepEvents reads the events of those steps. Every timestamp goes
 * through convertDateToString, which uses the locale and browser offset given to the constructor.
 */
package com.ibm.casemgmt.api.casepackage;

import com.filenet.api.core.CmTask;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.Comment;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.ModificationIntent;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.tasks.Task;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import filenet.vw.api.VWSession;
import filenet.vw.server.rpc.chrpc.CHCaseHistResult;
import filenet.vw.server.rpc.chrpc.CHQueryProperties;
import filenet.vw.server.rpc.chrpc.CHSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.json.JSONException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance serves one case and one request locale. commentsMap is replaced at the start of each
 * getCaseInfoSubSections call, so two overlapping calls on one instance would write into the same
 * map.
 */
public class CaseInfoPackage {
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	private ObjectStore objStore;
	/**
	 * Case id as passed in. getCaseTaskSteps overwrites it with its braced form, so any later call
	 * on this instance sees the braced id, including getStepEvents.
	 */
	private String caseId;
	/**
	 * Ids of the documents whose comments are gathered. Each entry must parse as an Id, and the
	 * set must be non-null when document comments are requested, since it is iterated directly.
	 */
	HashSet<String> docIds = new HashSet<String>() ;
	/**
	 * Keys of the per-event objects built by getJSONFromObjectsRetrieved and of the comment
	 * elements. constructHistoryJSONSection reads events back by the same literal strings, so
	 * changing a value here breaks that lookup.
	 */
	public final static String JSON_KEY_EVENTS = "Events";
	public final static String JSON_KEY_EVENT_TYPE = "EventType";
	public final static String JSON_KEY_EVENT_TYPE_LOCALIZED_NAME = "EventTypeLocalizedName";
	public final static String JSON_KEY_EVENT_DATE_TIME = "EventDateTime";
	public final static String JSON_KEY_EVENT_USER = "EventUser";
	public static final String JSON_KEY_COMMENT = "Comment";
	public final static String JSON_KEY_OBJECT_NAME = "Name";
	public final static String JSON_KEY_TASK_OBJECT_NAME = "Task";
	public final static String JSON_KEY_EVENT_OBJECT_TYPE = "EventObjectType";
	public final static String JSON_KEY_EVENT_OBJECT_LOCALIZED_NAME = "EventObjectLocalizedName";
	public final static String JSON_KEY_RELATED_CASE_CLASS_LOCALIZED_NAME = "RelatedCaseClassLocalizedName";
	public final static String JSON_KEY_CONTINUATION_TOKEN = "ContinuationToken";
	public final static String JSON_KEY_ADDITONAL_PROPERTIES = "AdditionalProperties";
	public static final String PARAM_PROPERTIES = "properties";
	
	// JSON key names for case history
	public static final String JSON_KEY_CASE_HISTORY_TASK_ID = "taskId";
	public static final String JSON_KEY_CASE_HISTORY_STEP_ID = "stepId";
	public static final String JSON_KEY_CASE_HISTORY_ENTITY_NAME = "entityName";
	public static final String JSON_KEY_CASE_HISTORY_FIRST_EVENT_TIME = "firstEventTime";
	public static final String JSON_KEY_CASE_HISTORY_LAST_EVENT_TIME = "lastEventTime";
	public static final String JSON_KEY_CASE_HISTORY_STATUS = "status";
	public static final String JSON_KEY_CASE_HISTORY_EVENTOBJECT = "eventObject";
	public static final String JSON_KEY_CASE_HISTORY_CONTINUATION_TOKEN = "continuationToken";
	public static final String JSON_KEY_CASE_HISTORY_START_WINDOW = "startWindow";
	public static final String JSON_KEY_CASE_HISTORY_END_WINDOW = "endWindow";
	public static final String JSON_KEY_CASE_HISTORY_DATA = "data";
	public static final String JSON_KEY_CASE_HISTORY_PROPERTIES = "properties";
	public static final String JSON_KEY_CASE_HISTORY_SEQUENCE_ID = "sequenceId";
	public static final String JSON_KEY_CASE_HISTORY_EVENT_TIME = "eventTime";
	public static final String JSON_KEY_CASE_HISTORY_PARENT_ID = "parentId";
	public static final String JSON_KEY_CASE_HISTORY_USERNAME = "userName";
	public static final String JSON_KEY_CASE_HISTORY_ACTION = "action";
	public static final String JSON_KEY_CASE_HISTORY_EVENT_TYPE = "eventType";
	public static final String JSON_KEY_CASE_HISTORY_ENTITY_ID = "entityId";
	public static final String JSON_KEY_CASE_HISTORY_EVENT_ID = "eventId";
	public static final String EVENT_TYPE_TASK_EVENT = "taskEvent";
	public static final String PARAM_USE_DISPLAY_NAME_FOR_SYSTEM_TASKS = "icm.useClassDisplayNameForSystemTasks";
	public static final String CASE_HISTORY_COMMENT_ID_PROPERTY_NAME = "CommentId";
	public static final String CASE_HISTORY_COMMENT_TEXT_PROPERTY_NAME = "CmAcmCommentText";
	public static final String CASE_HISTORY_WORKCLASS_NAME_PROPERTY_NAME = "WorkClassName";
	public static final String CASE_HISTORY_WORKFLOW_NUMBER_PROPERTY_NAME = "WorkflowNumber";
	public static final String EVENT_TYPE_CASE_EVENT = "caseEvent";
	public static final String EVENT_TYPE_DOCUMENT_EVENT = "documentEvent";
	public static final String EVENT_TYPE_STEP_EVENT = "stepEvent";
	/**
	 * Section names. The four per-kind names also serve as the keys of commentsMap and as the
	 * sectionName and sectionTitle of each comment subsection.
	 */
	public static final String JSON_KEY_SECTION_NAME_COMMENTS = "COMMENTS";
	public static final String JSON_KEY_SECTION_NAME_CASECOMMENTS = "CASECOMMENTS";
	public static final String JSON_KEY_SECTION_NAME_TASKCOMMENTS = "TASKCOMMENTS";
	public static final String JSON_KEY_SECTION_NAME_WORKITEMCOMMENTS = "WORKITEMCOMMENTS";
	public static final String JSON_KEY_SECTION_NAME_DOCUMENTCOMMENTS = "DOCUMENTCOMMENTS";
	/**
	 * String form of the request locale; convertDateToString uses it to pick a date pattern.
	 */
	String locale =null;
	/**
	 * Browser offset text such as +0530. Null means the server's default time zone is used for
	 * formatting.
	 */
	private String timeZoneOffSetRepresentation = null;
	/**
	 * Locale handed to the case history session before each query.
	 */
	Locale requestLocale = null;
	// class symbolic name to ClassDescription cache
	private final Map<String, ClassDescription> relatedCaseClassDescriptionMap = new HashMap<String, ClassDescription>();
	/**
	 * Comment subsections keyed by section name. A new map is created by each
	 * getCaseInfoSubSections call, and it is filled only through updateCommentsSection.
	 */
	private Map<String,JSONObject> commentsMap ;

	/**
	 * Symbolic name and display name of the class an event refers to, as resolved by
	 * getAcceptableObjectNames.
	 */
	private static class ObjectNames {
		public String objectSymbolicName;
		public String objectDisplayName;
	}

	/**
	 * Keeps the object store, case id, locale, offset and document ids for later calls; nothing is
	 * fetched here.
	 */
	public CaseInfoPackage(ObjectStore objStore, String caseId, Locale locale, String browserTimeZoneOffSet,
			
			HashSet<String> docIds){
		this.objStore = objStore;
		this.caseId = caseId;
		this.requestLocale = locale;
		this.docIds = docIds;
		// The locale must be non-null, since its string form is taken at once.
		this.locale = locale.toString();
		// A null offset leaves the field null, which makes convertDateToString fall back to the
		// default time zone.
		if (browserTimeZoneOffSet != null) {
			this.timeZoneOffSetRepresentation = browserTimeZoneOffSet;
		}
	}
	
	
	/**
	 * Fetches the case by id from the stored object store with no intent to modify it, then
	 * delegates to the overload that takes a case instance. The flags are passed through
	 * unchanged.
	 */
	public JSONArray getCaseInfoSubSections(JSONObject caseInfoSection, boolean caseComments,
			boolean taskComments, 
			boolean workitemComments,
			boolean docComments,
			boolean caseHistory,
			boolean caseEvents,
			boolean ignoreNonExistentCaseStoreRelatedErrors) throws Exception{

		ObjectStoreReference osRef = new ObjectStoreReference(objStore);
		Case myCase = Case.fetchInstance(osRef, new Id(caseId), null, ModificationIntent.NOT_MODIFY);
		
		JSONArray subSections = getCaseInfoSubSections(osRef, myCase, caseComments,
				taskComments, 
				workitemComments,
				docComments,
				caseHistory,
				caseEvents,
				ignoreNonExistentCaseStoreRelatedErrors);

		return subSections;
		
	}
	
	/**
	 * Returns an array of up to three sections, in this order: COMMENTS when any comment flag is
	 * set, HISTORYOFACTIONS when caseHistory is set, and CASEEVENTS when caseEvents is set. Each
	 * requested comment kind gets a subsection even when it is empty, through a call to
	 * updateCommentsSection with a null element. When ignoreNonExistentCaseStoreRelatedErrors is
	 * true, the two store errors checked below are logged and no CASEEVENTS section is produced.
	 * Any other exception propagates.
	 */
	public JSONArray getCaseInfoSubSections(ObjectStoreReference osRef, Case caseInstance, boolean caseComments, 
			boolean taskComments,
			boolean workitemComments,
			boolean docComments,
			boolean caseHistory,
			boolean caseEvents,
			boolean ignoreNonExistentCaseStoreRelatedErrors) throws Exception{
		CaseMgmtLogger.entering(logger,this.getClass().getCanonicalName(),"getCaseInfoSubSections");
		// Reset here so that subsections from an earlier call on this instance do not leak into
		// this package.
		commentsMap = new HashMap<String, JSONObject>();
		
		JSONArray subSections = new JSONArray();
		
		// Maps each task id string to its creator and name. It is filled only in the caseEvents
		// branch, and constructStepEventsJSONSection reads it to title each task subsection.
		Map<String,JSONObject> taskMap = new HashMap<String,JSONObject>();
		
		if(caseComments){
			//Get case comments
			List<Comment> commentsList = caseInstance.fetchCaseComments();
			String comment, submitter;
			String caseName = caseInstance.getCaseTitle();
			Iterator<Comment> it=commentsList.iterator();
			Date dateCreated ;
			
			// With no case comments, a subsection with an empty element list is still created, so
			// the client always sees CASECOMMENTS.
			if(!it.hasNext()) { // empty case comment
				this.updateCommentsSection(null, JSON_KEY_SECTION_NAME_CASECOMMENTS);
			}
			
			while(it.hasNext()){
				Comment commentItem = it.next();

				comment = commentItem.getText();
				submitter = commentItem.getCreator();
				dateCreated = commentItem.getDateCreated();
				OrderedJSONObject caseComment = new OrderedJSONObject();
				caseComment.put(JSON_KEY_COMMENT, comment);
				caseComment.put(JSON_KEY_EVENT_DATE_TIME, convertDateToString(dateCreated));
				caseComment.put(JSON_KEY_EVENT_USER, submitter);
				// Case comments carry the case title as their object name, so every element in
				// this subsection has the same Name.
				caseComment.put(JSON_KEY_OBJECT_NAME, caseName);
				this.updateCommentsSection(caseComment, JSON_KEY_SECTION_NAME_CASECOMMENTS);
			}
		}
		if(taskComments || workitemComments){		
			
			
			// get all the task comments for all tasks 
			List<Task> taskIdsforComments = caseInstance.fetchTasks();
			Iterator<Task> itTaskIds=taskIdsforComments.iterator();
			String taskName;
			String stepName;
			Id taskId;
			// These flags turn false on the first element of their kind across all tasks. If one
			// stays true, a single empty placeholder subsection is added after the loop rather
			// than one per task.
			boolean isEmptyTaskComments = true;
			boolean isEmptyWorkItemComments = true;
			while(itTaskIds.hasNext()){

				Task taskOb = itTaskIds.next();
				taskId=taskOb.getId();
				taskName = taskOb.getName();
				if(taskComments){

				// Get case task comments
				List<Comment> taskCommentsList = caseInstance.fetchTaskComments(taskId);
				Iterator<Comment> itTaskComment=taskCommentsList.iterator();
				while(itTaskComment.hasNext()){
					String comment, submitter;
					Date dateCreated;
					Comment taskComment = itTaskComment.next();
					comment = taskComment.getText();
					submitter = taskComment.getCreator();
					dateCreated= taskComment.getDateCreated();
					OrderedJSONObject taskCommentJson = new OrderedJSONObject();
					taskCommentJson.put(JSON_KEY_COMMENT, comment);
					taskCommentJson.put(JSON_KEY_EVENT_DATE_TIME, convertDateToString(dateCreated));
					taskCommentJson.put(JSON_KEY_EVENT_USER, submitter);
					taskCommentJson.put(JSON_KEY_OBJECT_NAME, taskName); 	

					this.updateCommentsSection(taskCommentJson, JSON_KEY_SECTION_NAME_TASKCOMMENTS);
					isEmptyTaskComments = false;
				}
			}
			
			// get all workitem comments

				if(workitemComments) {
				// Reads the work item comments of every step of this task. The step name becomes
				// the element Name, and the task name goes under the Task key, which
				// updateCommentsSection copies only for WORKITEMCOMMENTS.
				List<Comment> workitemCommentsList = caseInstance.fetchWorkItemComments(taskId,null);
				Iterator<Comment> itWorkItemComments=workitemCommentsList.iterator();
				while(itWorkItemComments.hasNext()){
					String comment, submitter;
					Date dateCreated;
					Comment workItemComment = itWorkItemComments.next();
					comment = workItemComment.getText();
					submitter = workItemComment.getCreator();
					dateCreated=workItemComment.getDateCreated();
					stepName = workItemComment.getWorkStepName();

					OrderedJSONObject workItemCommentJson = new OrderedJSONObject();
					workItemCommentJson.put(JSON_KEY_COMMENT, comment);
					workItemCommentJson.put(JSON_KEY_EVENT_DATE_TIME, convertDateToString(dateCreated)); 
					workItemCommentJson.put(JSON_KEY_EVENT_USER, submitter);
					workItemCommentJson.put(JSON_KEY_OBJECT_NAME, stepName); 
					workItemCommentJson.put(JSON_KEY_TASK_OBJECT_NAME, taskName); 

					this.updateCommentsSection(workItemCommentJson, JSON_KEY_SECTION_NAME_WORKITEMCOMMENTS);
					isEmptyWorkItemComments= false;
				}				
			}
			}
			// Each placeholder is also gated by its own request flag, so a kind that was not
			// requested gets no subsection.
			if(isEmptyTaskComments && taskComments) {
				this.updateCommentsSection(null, JSON_KEY_SECTION_NAME_TASKCOMMENTS);
			}
			if(isEmptyWorkItemComments && workitemComments) {
				this.updateCommentsSection(null, JSON_KEY_SECTION_NAME_WORKITEMCOMMENTS);
			}
		}
		// Get comments for all the document IDs
		if(docComments) {
			// Each entry is fetched as a document only to get its version series id, because
			// comments are read per version series. A malformed id or a missing document throws
			// and aborts the whole package.
			Iterator<String> docIdIterator = docIds.iterator();
			//get comments for each document id, construct subsection json and add to the comments section.
			boolean isEmptyDocComment = true;
			while(docIdIterator.hasNext()) {
				String docIdforComment = docIdIterator.next();
				
				 Document doc = Factory.Document.fetchInstance(objStore,new Id(docIdforComment), null);
				 
				List<Comment> docCommentList = caseInstance.fetchDocumentComments(doc.get_VersionSeries().get_Id());
				Iterator<Comment> itDoc=docCommentList.iterator();
				while(itDoc.hasNext()){
					String comment, submitter;
					Date dateCreated;
					String docName;
					Comment docComment = itDoc.next();
					comment = docComment.getText();
					submitter = docComment.getCreator();
					dateCreated= docComment.getDateCreated();
					docName = docComment.getDocumentTitle();
					OrderedJSONObject docCommentJson = new OrderedJSONObject();
					docCommentJson.put(JSON_KEY_COMMENT, comment);
					docCommentJson.put(JSON_KEY_EVENT_DATE_TIME, convertDateToString(dateCreated));
					docCommentJson.put(JSON_KEY_EVENT_USER, submitter);
					docCommentJson.put(JSON_KEY_OBJECT_NAME, docName);
					this.updateCommentsSection(docCommentJson, JSON_KEY_SECTION_NAME_DOCUMENTCOMMENTS);
					isEmptyDocComment = false;
				
			}
		}
			// The placeholder is added once, after all documents. An empty docIds set also yields
			// an empty DOCUMENTCOMMENTS subsection.
			if(isEmptyDocComment) {
				this.updateCommentsSection(null, JSON_KEY_SECTION_NAME_DOCUMENTCOMMENTS);
			}
		}
			// add comments section to the sub sections if any one of the comment requested.
			if(caseComments || taskComments || workitemComments || docComments) {
				// Wrapper section holding one subsection for each comment kind built above.
				OrderedJSONObject commentSectionName = new OrderedJSONObject();
				JSONArray commentSubSections = new JSONArray();
				
				commentSectionName.put("sectionName", JSON_KEY_SECTION_NAME_COMMENTS);
				commentSectionName.put("sectionTitle", JSON_KEY_SECTION_NAME_COMMENTS);
				commentSectionName.put("SectionDesc", "Comments description");
				// commentsMap is a HashMap, so the order of the comment subsections is not fixed
				// and may differ from the order in which they were built.
				for (Map.Entry<String,JSONObject> entry : commentsMap.entrySet())  {
					commentSubSections.add(entry.getValue());
				}
				commentSectionName.put("subsections",commentSubSections);
				subSections.add(commentSectionName);
			}

		
		// The history objects of the case are first turned into flat event objects, then filtered
		// and relabelled into the HISTORYOFACTIONS section.
		if(caseHistory){
			JSONObject historySection = new JSONObject();
			//Get case history--events
			
			Case.FetchHistoryResult fetchResult = caseInstance.fetchHistory();
			
			JSONObject result = getJSONFromObjectsRetrieved(fetchResult.getResults(), osRef);

			// getJSONFromObjectsRetrieved always stores an array under Events, possibly empty, so
			// this cast and the loop that reads it always see a list.
			JSONArray eventTypeList = (JSONArray) result.get(JSON_KEY_EVENTS);
			
			historySection = constructHistoryJSONSection(eventTypeList);
			
			subSections.add(historySection);
			
		}
		
		// get case events (case Task Steps)
		if(caseEvents){
			
			List<String> taskIds = new ArrayList<String>();
			// Tasks are fetched again here, apart from the comment branch, so caseEvents works on
			// its own.
			List<Task> taskList = caseInstance.fetchTasks();
			Iterator<Task> itTask = taskList.iterator();
			while(itTask.hasNext()){

				Task taskOb = itTask.next();
				Id taskId = taskOb.getId();
				taskIds.add(taskId.toString());
				JSONObject taskJSON = new JSONObject();
				taskJSON.put("eventUser",taskOb.getCreator());
				taskJSON.put("taskName", taskOb.getName());
				// Keyed by the plain toString of the task id. Step rows are later looked up in
				// this map by their parentId value.
				taskMap.put(taskId.toString(), taskJSON);
			}
			
			JSONObject eventSection = new JSONObject();
			boolean isEmptyTaskStepPresent = false;
			// no tasks: add an empty events section
			if(taskIds.isEmpty()) {
				isEmptyTaskStepPresent = true;
			}
			else {
			try{
			// First query: the current step objects of the listed tasks. The ownership check
			// inside it may throw before any store query runs.
			JSONObject stepsJson = getCaseTaskSteps(caseInstance, taskIds);
			JSONArray stepdataArray = (JSONArray) stepsJson.get("data");
			
			// getCaseTaskSteps adds the data key only when at least one row came back. A null
			// array therefore means no steps, which leads to the plain CASEEVENTS section below.
			if(stepdataArray!= null) {
			List<String> stepIds = new ArrayList<String>();
			int stepdataArraySize = stepdataArray.size();
			JSONObject stepOb;
			// Collects the stepId of each row. For rows {stepId:S1} and {stepId:S2}, the second
			// query is asked for S1 and S2.
			for(int i=0; i <stepdataArraySize; i++){
				stepOb = (JSONObject) stepdataArray.get(i);
				stepIds.add((stepOb.get("stepId")).toString());
			}
			

			// Second query: the events of those steps. Each row carries the parentId used to group
			// it under its task.
			JSONObject stepeventJson = getStepEvents(caseInstance, stepIds);
			JSONArray stepEventsArray = (JSONArray) stepeventJson.get("data");
			
			eventSection = constructStepEventsJSONSection(taskMap, stepEventsArray);
			subSections.add(eventSection);
			}
			else {
				isEmptyTaskStepPresent =true;
			}
			
			} catch (CaseMgmtException e) {
				// Only these two unique ids are swallowed, and only when the caller asked for it.
				// In that case neither the built section nor the placeholder is added, since the
				// placeholder flag stays false.
				if ((e.getUniqueID().equalsIgnoreCase("FNRPA0635E") || 
						e.getUniqueID().equalsIgnoreCase("FNRPA0817E")) &&
						ignoreNonExistentCaseStoreRelatedErrors){
					CaseMgmtLogger.trace(logger, "ignoring case event store related errors:"+e.getLocalizedMessage());
				}else {
					throw e;
				}
			}
			}
			// Set when the case has no tasks or when the step query returned no rows. It adds a
			// CASEEVENTS section without subsections.
			if(isEmptyTaskStepPresent) {
				OrderedJSONObject sectionName = new OrderedJSONObject();
				sectionName.put("sectionName", "CASEEVENTS");
				sectionName.put("sectionTitle", "Events");
				sectionName.put("SectionDesc", "Task Step events");
				subSections.add(sectionName);

			}

		} 
		CaseMgmtLogger.exiting(logger,this.getClass().getCanonicalName(),"getCaseInfoSubSections");
		return subSections;


		
	}
	/**
	 * Groups step event rows by parentId into one subsection per task and returns a CASEEVENTS
	 * section holding them. For example, rows with parentIds A, A, B give two subsections: A with
	 * two elements and B with one, each titled with the task name from taskMap. Each element keeps
	 * the entityName, eventTime, userName, action and eventType of its row.
	 */
	private JSONObject constructStepEventsJSONSection(Map<String, JSONObject> taskMap, JSONArray stepdataArray) throws JSONException {
		
		JSONArray subSections = new JSONArray();
		
		OrderedJSONObject sectionName = new OrderedJSONObject();
		sectionName.put("sectionName", "CASEEVENTS");
		sectionName.put("sectionTitle", "Events");
		sectionName.put("SectionDesc", "Task Step events");

		int stepdataArraySize = stepdataArray.size();
		
		Map<String,JSONObject> eventSub = new HashMap<String,JSONObject>();
		
		for(int i=0; i <stepdataArraySize; i++){
			JSONObject stepOb = (JSONObject) stepdataArray.get(i);
			JSONObject taskJson = taskMap.get(stepOb.get("parentId"));	
			
			JSONArray sectionElements = new JSONArray();
			
			// eventSub is keyed by the parentId string. The first row of a task creates that
			// task's subsection, and later rows append to the sectionElements array held inside
			// it.
			JSONObject jsonOb = eventSub.get((stepOb.get("parentId")).toString());

			if( jsonOb == null){ // task section does not exist, add section and element
				OrderedJSONObject eventSubSectionName = new OrderedJSONObject();
				eventSubSectionName.put("sectionName", taskJson.get("taskName"));
				eventSubSectionName.put("sectionTitle", taskJson.get("taskName"));
				eventSubSectionName.put("SectionDesc", "Task name description");
				
				OrderedJSONObject sectionElement = new OrderedJSONObject();
				
				sectionElement.put("entityName", stepOb.get("entityName"));
				sectionElement.put("eventTime", stepOb.get("eventTime"));
				sectionElement.put("userName", stepOb.get("userName"));
				sectionElement.put("action", stepOb.get("action"));
				sectionElement.put("eventType", stepOb.get("eventType"));
				sectionElements.add(sectionElement);
				eventSubSectionName.put("sectionElements", sectionElements);
				eventSub.put((stepOb.get("parentId")).toString(), eventSubSectionName);
				
			}else { // task section exists, update the section element
				
			// The array is taken from the stored subsection and changed in place, so nothing needs
			// to be put back into eventSub.
			sectionElements = (JSONArray) jsonOb.get("sectionElements");		
			
			OrderedJSONObject sectionElement = new OrderedJSONObject();
			
			sectionElement.put("entityName", stepOb.get("entityName"));
			sectionElement.put("eventTime", stepOb.get("eventTime"));
			sectionElement.put("userName", stepOb.get("userName"));
			sectionElement.put("action", stepOb.get("action"));
			sectionElement.put("eventType", stepOb.get("eventType"));
			sectionElements.add(sectionElement);
			}
						
		}
		// HashMap iteration, so the order of the task subsections is not fixed.
		for (Map.Entry<String,JSONObject> entry : eventSub.entrySet()) {
			subSections.add(entry.getValue());
		}
		
		sectionName.put("subsections", subSections);

		
		return sectionName;
	}
	/**
	 * Adds one comment element to the subsection named typeofComment, creating that subsection on
	 * the first call. A null section only creates the subsection, with an empty element list;
	 * getCaseInfoSubSections passes null only for a kind where it found no comment. Only Comment,
	 * EventDateTime, EventUser and Name are copied, plus Task for WORKITEMCOMMENTS. For example,
	 * two TASKCOMMENTS calls give one subsection with two elements.
	 */
	private void updateCommentsSection(JSONObject section, String typeofComment) {
		
		JSONArray sectionElements = new JSONArray();
		JSONObject jsonOb = commentsMap.get(typeofComment);	
		if( jsonOb == null){ // comment Section (workitem, task, doc, case) does not exist, add section and element
			OrderedJSONObject eventSubSectionName = new OrderedJSONObject();
			eventSubSectionName.put("sectionName", typeofComment);
			eventSubSectionName.put("sectionTitle", typeofComment);
			eventSubSectionName.put("SectionDesc", " description");
			if(section != null) {
			OrderedJSONObject sectionElement = new OrderedJSONObject();
			
			sectionElement.put(JSON_KEY_COMMENT, section.get((JSON_KEY_COMMENT)));
			sectionElement.put(JSON_KEY_EVENT_DATE_TIME , section.get((JSON_KEY_EVENT_DATE_TIME )));
			sectionElement.put(JSON_KEY_EVENT_USER, section.get((JSON_KEY_EVENT_USER)));
			sectionElement.put(JSON_KEY_OBJECT_NAME, section.get((JSON_KEY_OBJECT_NAME)));
			if(typeofComment.contentEquals(JSON_KEY_SECTION_NAME_WORKITEMCOMMENTS)) {
				sectionElement.put(JSON_KEY_TASK_OBJECT_NAME, section.get((JSON_KEY_TASK_OBJECT_NAME)));
			}
			sectionElements.add(sectionElement);
			}
			eventSubSectionName.put("sectionElements", sectionElements);
			
			commentsMap.put( typeofComment , eventSubSectionName);
		}else { // comment section exists, update the section element
		
		// The subsection already exists, so its sectionElements array is appended to in place.
		sectionElements = (JSONArray) jsonOb.get("sectionElements");	
		
		OrderedJSONObject sectionElement = new OrderedJSONObject();
		
		sectionElement.put(JSON_KEY_COMMENT, section.get((JSON_KEY_COMMENT)));
		sectionElement.put(JSON_KEY_EVENT_DATE_TIME , section.get((JSON_KEY_EVENT_DATE_TIME )));
		sectionElement.put(JSON_KEY_EVENT_USER, section.get((JSON_KEY_EVENT_USER)));
		sectionElement.put(JSON_KEY_OBJECT_NAME, section.get((JSON_KEY_OBJECT_NAME)));
		if(typeofComment.contentEquals(JSON_KEY_SECTION_NAME_WORKITEMCOMMENTS)) {
			sectionElement.put(JSON_KEY_TASK_OBJECT_NAME, section.get((JSON_KEY_TASK_OBJECT_NAME)));
		}
		sectionElements.add(sectionElement);
		}
	}



	/**
	 * Turns the flat event list into the HISTORYOFACTIONS section. It keeps only events whose
	 * object type is in needsObjectName and whose event type matches one of the branches below.
	 * Each kept event becomes an element with action, EventDateTime, EventUser, status and
	 * eventObject. The status is Completed unless a task state branch sets it.
	 */
	private JSONObject constructHistoryJSONSection(JSONArray listofEvents) throws JSONException {
	
		OrderedJSONObject sectionName = new OrderedJSONObject();
		
		// Object types that are kept at all. An event of another type, or of a listed type with an
		// unmatched event type, is dropped.
		String[] needsObjectName = {"CmAcmVersionSeriesComment","CmAcmCaseComment","CmAcmTaskComment",
				"CmAcmWorkItemComment",
				"Document",
		"CmAcmCaseFolder", "CmAcmCaseSubfolder", "CmAcmCaseTask"};
		
		JSONArray sectionElements = new JSONArray();
		
		for (int i=0; i<listofEvents.size(); i++){
			
			JSONObject eventtypeOb = (JSONObject) listofEvents.get(i);
			String eventObjectSymbolicName = (String) eventtypeOb.get("EventObjectType");
			String eventType = (String) eventtypeOb.get("EventType");
			if (propertyNameInList(eventObjectSymbolicName, needsObjectName) ){
				String actionName ="";
				String state = "Completed";
				String commentText = "";
				String relatedCaseId = "";
				
				//get events only for the following --comment CreationEvent ,Document, Case/Task completed/Created
				
				if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmWorkItemComment")){
					if(eventType.equalsIgnoreCase("CreationEvent")){
				actionName = "CmAcmWorkItemComment_CreationEvent";
				// Work item comment text is composed as task - step - comment, for example Review
				// - Approve - ok. It later becomes the whole eventObject, because no
				// CmAcmObjectName is stored for work item comments.
				commentText = eventtypeOb.get("CmAcmTaskName")+" - "+eventtypeOb.get("CmAcmStepName")+" - "+eventtypeOb.get("CmAcmCommentText") ;
				}
					}
				
				if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmTaskComment")){
					if(eventType.equalsIgnoreCase("CreationEvent")){
				actionName = "CmAcmTaskComment_CreationEvent";
				// Task comment events also lack CmAcmObjectName, as do case comment events, so
				// their eventObject ends up as the comment text alone.
				commentText = (String) eventtypeOb.get("CmAcmCommentText") ;
					}
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmCaseComment")){
					if(eventType.equalsIgnoreCase("CreationEvent")){
				actionName = "CmAcmCaseComment_CreationEvent";
				commentText = (String) eventtypeOb.get("CmAcmCommentText") ;
					}
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmVersionSeriesComment")){
					if(eventType.equalsIgnoreCase("CreationEvent")){
				actionName = "CmAcmVersionSeriesComment_CreationEvent";
				// Version series comment events do carry CmAcmObjectName, so their eventObject
				// becomes name - text.
				commentText = (String) eventtypeOb.get("CmAcmCommentText") ;
					}
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmCaseFolder") &&
						eventType.equalsIgnoreCase("CmAcmCaseRelatedEvent")){
					// The relationship type picks one of two action names. Any other value leaves
					// actionName empty, and the event is dropped even though relatedCaseId was
					// read.
					Integer relType = (Integer)eventtypeOb.get("CmAcmRelationshipType");				
				if(relType.intValue()==101) {
					actionName = "CmAcmCaseFolder_CmAcmCaseRelatedEvent1";				
				}else if(relType.intValue()==102){
					actionName = "CmAcmCaseFolder_CmAcmCaseRelatedEvent2";
				}
				// For this event, the related case identifier replaces eventObject further below.
				relatedCaseId = (String) eventtypeOb.get("CmAcmRelatedCaseIdentifier");
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmCaseFolder") &&
						eventType.equalsIgnoreCase("CreationEvent")){
					actionName = "CmAcmCaseFolder_CreationEvent";
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmCaseSubfolder") &&
						eventType.equalsIgnoreCase("CreationEvent")){
					actionName = "CmAcmCaseSubfolder_CreationEvent";
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("Document") &&
						eventType.equalsIgnoreCase("CmAcmCaseFileEvent")){
					actionName = "Document_Added";
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("Document") &&
						eventType.equalsIgnoreCase("CmAcmCaseUnfileEvent")){
					actionName = "Document_Removed";
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("Document") &&
						eventType.equalsIgnoreCase("CheckinEvent")){
					actionName = "Document_Checkedin";
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("Document") &&
						eventType.equalsIgnoreCase("CheckoutEvent")){
					actionName = "Document_Checkedout";
				}
				if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmCaseTask")) {
					// Only four pairs of state and event type produce an action: CreationEvent
					// with state 1, and ChangeStateEvent with state 3, 4 or 5. Each pair sets the
					// TaskState label shown; every other task event is dropped.
					Integer objectState = (Integer)eventtypeOb.get("CmAcmObjectState");
					if(eventType.equalsIgnoreCase("CreationEvent") &&
							objectState.intValue()==1){
						actionName = "CmAcmTaskChangeStateEvent";
						state = "TaskState.WAITING_PRECONDITION";
					}
					if(eventType.equalsIgnoreCase("ChangeStateEvent") &&
							objectState.intValue()==3){
						actionName = "CmAcmTaskChangeStateEvent";
						state = "TaskState.READY";
					}
					if(eventType.equalsIgnoreCase("ChangeStateEvent") &&
							objectState.intValue()==4){
						actionName = "CmAcmTaskChangeStateEvent";
						state = "TaskState.WORKING";
					}
					if(eventType.equalsIgnoreCase("ChangeStateEvent") &&
							objectState.intValue()==5){
						actionName = "CmAcmTaskChangeStateEvent";
						state = "TaskState.COMPLETE";
					}

				}
				// actionName starts as the empty literal, so this passes only when a branch above
				// assigned one of its action names.
				if(actionName!=null && actionName!= ""){ // add eventinfo to json only when action name is set under above conditions
					OrderedJSONObject sectionElement = new OrderedJSONObject();
								
					sectionElement.put("action", actionName);
					sectionElement.put("EventDateTime", eventtypeOb.get("EventDateTime"));
					sectionElement.put("EventUser", eventtypeOb.get("EventUser"));
					sectionElement.put("status", state);
					// The default eventObject is the object name, which may be absent for comment
					// types. The two checks below may replace it.
					sectionElement.put("eventObject",eventtypeOb.get("CmAcmObjectName"));
					// Passes when a comment branch replaced the initial empty literal with
					// non-null text. The text is appended to the object name, or used alone when
					// there is no object name.
					if(commentText!=null && commentText!="") {
						 if(eventtypeOb.get("CmAcmObjectName")!=null) {
						sectionElement.put("eventObject",(eventtypeOb.get("CmAcmObjectName")+" - "+commentText));
						 }
						 else {
							 sectionElement.put("eventObject",commentText);
						 }
					}
					// For related case events, the identifier takes precedence over any object
					// name or comment text.
					if(relatedCaseId!=null && relatedCaseId!=""){
						sectionElement.put("eventObject", relatedCaseId);
					}
					sectionElements.add(sectionElement);
				}
			}
		}
		
		
		sectionName.put("sectionName", "HISTORYOFACTIONS");
		sectionName.put("sectionTitle", "CaseHistory");
		sectionName.put("SectionDesc", "History of actions");
		sectionName.put("sectionElements", sectionElements);

		
		return sectionName;
	}
	

	/**
	 * Turns each history object into an ordered JSON event. Each event holds the event's class
	 * name and display name, the resolved object type names, the formatted creation date and the
	 * last modifier, plus extra properties chosen by object type and event type. Returns an object
	 * whose Events key holds the array, in the order of the input list.
	 */
	private JSONObject getJSONFromObjectsRetrieved(List<IndependentObject> ios, ObjectStoreReference targetOsRef) throws JSONException {
		JSONObject result = new JSONObject();
		Properties itemProps = null;
		JSONArray eventDeets = new JSONArray();
		int resultsCount =ios.size();
		for (int i =0; i< resultsCount; i++){
			
			IndependentObject item = ios.get(i);						
			
			String eventType = item.getClassName();
			String eventTypeLocalizedName = item.get_ClassDescription().get_DisplayName();
			
			itemProps = item.getProperties();
			// SourceClassId names the class of the object the event concerns. It is resolved to
			// one of the known types, so a subclass is treated like its listed parent.
			Property sourceClassProp  = itemProps.get("SourceClassId");
			Id sourceClassId = sourceClassProp.getIdValue();
			ObjectNames ons = getAcceptableObjectNames(sourceClassId, targetOsRef);
			String eventObjectSymbolicName = ons.objectSymbolicName;
			String eventObjectLocalizedName = ons.objectDisplayName;
			
			Date eventDateTime = itemProps.getDateTimeValue("DateCreated");
			// The last modifier of the event object is reported as the event user.
			String eventUser = itemProps.getStringValue("LastModifier");
			
			OrderedJSONObject eventPackage = new OrderedJSONObject();
			eventPackage.put( JSON_KEY_EVENT_TYPE, eventType);
			eventPackage.put(JSON_KEY_EVENT_TYPE_LOCALIZED_NAME, eventTypeLocalizedName);
			eventPackage.put( JSON_KEY_EVENT_DATE_TIME, convertDateToString(eventDateTime));
			eventPackage.put( JSON_KEY_EVENT_USER,  eventUser);
			eventPackage.put(JSON_KEY_EVENT_OBJECT_TYPE, eventObjectSymbolicName);
			eventPackage.put(JSON_KEY_EVENT_OBJECT_LOCALIZED_NAME, eventObjectLocalizedName);
					
			// Common property
			if ((eventObjectSymbolicName.equalsIgnoreCase("CmAcmCaseFolder") ||
					eventObjectSymbolicName.equalsIgnoreCase("CmAcmCaseTask")) &&	
					!eventType.equalsIgnoreCase("CmAcmCaseRelatedEvent") &&
					itemProps.isPropertyPresent("CmAcmObjectState")) {				
			// State is added for case folder and task events other than related case events, and
			// only when the property is present. constructHistoryJSONSection reads it back for
			// task events.
			Integer eventStateInt = itemProps.getInteger32Value("CmAcmObjectState");	
		
				eventPackage.put("CmAcmObjectState", eventStateInt);
			}
			
			// Common properties for Tasks
			if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmCaseTask")){
				// Restart date, restart count and disabled state are each copied only when
				// present, so a task event may carry any subset of them.
				if(itemProps.isPropertyPresent("CmAcmLastRestartDate")) {
				Date lastRestartDate = itemProps.getDateTimeValue("CmAcmLastRestartDate");
				eventPackage.put("CmAcmLastRestartDate", convertDateToString(lastRestartDate));
				}
				if(itemProps.isPropertyPresent("CmAcmRestartCount")) {
				Integer restartCount = itemProps.getInteger32Value("CmAcmRestartCount");
				eventPackage.put("CmAcmRestartCount", restartCount);
				}
				if(itemProps.isPropertyPresent("CmAcmDisabledState")) {
				Integer disableState = itemProps.getInteger32Value("CmAcmDisabledState");
				eventPackage.put("CmAcmDisabledState", disableState);
				}
			}
			
				
			// Properties associated with "CmAcmCaseRelatedEvent"
			if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmCaseFolder") && eventType.equalsIgnoreCase("CmAcmCaseRelatedEvent")){
				// Each folder reference is stored as an id string, or as null when the property is
				// missing from the event.
				String caseFolder = null;
				Property caseFolderProp  = itemProps.get("CmAcmCaseFolder");
				if(caseFolderProp != null) {
					caseFolder = caseFolderProp.getIdValue().toString();
				}
				eventPackage.put("CmAcmCaseFolder", caseFolder);
				
				String relatedCaseFolder = null;
				Property relatedCaseFolderProp  = itemProps.get("CmAcmRelatedCaseFolder");
				if(relatedCaseFolderProp != null) {
					relatedCaseFolder = relatedCaseFolderProp.getIdValue().toString();
				}
				eventPackage.put("CmAcmRelatedCaseFolder", relatedCaseFolder);
				
				String caseTitle = itemProps.getStringValue("CmAcmCaseTitle");
				eventPackage.put("CmAcmCaseTitle", caseTitle);
				
				String relatedCaseTitle = itemProps.getStringValue("CmAcmRelatedCaseTitle");
				eventPackage.put("CmAcmRelatedCaseTitle", relatedCaseTitle);
								
				String caseIdentifier = itemProps.getStringValue("CmAcmCaseIdentifier");
				eventPackage.put("CmAcmCaseIdentifier", caseIdentifier);
			
				String relatedCaseIdentifier = itemProps.getStringValue("CmAcmRelatedCaseIdentifier");
				eventPackage.put("CmAcmRelatedCaseIdentifier", relatedCaseIdentifier);
			
				// Stored boxed as an Integer, so constructHistoryJSONSection can cast it back to
				// pick the related case action name.
				int relationshipType = itemProps.getInteger32Value("CmAcmRelationshipType");
				
				eventPackage.put("CmAcmRelationshipType", relationshipType);
			
				String eventDescription = itemProps.getStringValue("Description");
				
				eventPackage.put("Description", eventDescription);
				
				String categoryName = itemProps.getStringValue("CmAcmCategoryName");
				
				eventPackage.put("CmAcmCategoryName", categoryName);
				
				String relatedCaseClassName = itemProps.getStringValue("CmAcmRelatedCaseClassName");
				eventPackage.put("CmAcmRelatedCaseClassName", relatedCaseClassName);
				
				// The related case class display name comes from the per-instance cache, so
				// repeated events for one class cost a single fetch.
				String localizedRelatedCaseClassName = getRelatedCaseClassLocalizedName(targetOsRef, relatedCaseClassName);
				eventPackage.put("RelatedCaseClassLocalizedName", localizedRelatedCaseClassName);
			}
			
			// Object name for version series comments, documents, folders and tasks
			String[] needsObjectName = {"CmAcmVersionSeriesComment",
					"Document","CmAcmCaseFolder", "CmAcmCaseSubfolder", "CmAcmCaseTask"};
			// The object name is copied for these five types only. Task and work item comments get
			// the same property under CmAcmTaskName below, and case comments get none.
			if (propertyNameInList(eventObjectSymbolicName, needsObjectName) ){
				String objectName = itemProps.getStringValue("CmAcmObjectName");
				eventPackage.put("CmAcmObjectName", objectName);
			}		
			
			// Properties associated with Comments
			String[] commentTypes = { "CmAcmCaseComment",  "CmAcmVersionSeriesComment", "CmAcmTaskComment",  "CmAcmWorkItemComment"};
			
			if (propertyNameInList(eventObjectSymbolicName, commentTypes) ){				
				String commentText = itemProps.getStringValue("CmAcmCommentText");
				eventPackage.put("CmAcmCommentText", commentText);
				// properties associated with task comments and workitem comments'
				if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmTaskComment") 
						|| eventObjectSymbolicName.equalsIgnoreCase("CmAcmWorkItemComment")){
					// For task and work item comments, the object name property holds the task
					// name. It is stored as CmAcmTaskName, which the history section uses in the
					// composed work item text.
					String taskName = itemProps.getStringValue("CmAcmObjectName");
					eventPackage.put("CmAcmTaskName", taskName);
					
					if(eventObjectSymbolicName.equalsIgnoreCase("CmAcmWorkItemComment")){					
					String stepName = itemProps.getStringValue("CmAcmStepName");
					eventPackage.put("CmAcmStepName", stepName);
					}
				}
			}

			
			eventDeets.add(eventPackage);
		}
		result.put(JSON_KEY_EVENTS, eventDeets);
		
		
		return result;		
	}
	/**
	 * Returns the display name of the class with the given symbolic name. The class description is
	 * fetched once per instance and reused afterwards, and null input gives null. The method is
	 * synchronized so that two threads on a shared instance do not change the cache map at the
	 * same time.
	 */
	private synchronized String getRelatedCaseClassLocalizedName(ObjectStoreReference targetOsRef,
																String classSymbolicName) {
		if (classSymbolicName != null) {
			ClassDescription relatedCaseClassDescription = this.relatedCaseClassDescriptionMap.get(classSymbolicName);
			if (relatedCaseClassDescription == null) {
				// Cached under the symbolic name exactly as given, so names that differ only in
				// case are fetched and cached separately.
				relatedCaseClassDescription = Factory.ClassDescription.fetchInstance(targetOsRef.getFetchlessCEObject(), classSymbolicName, null);
				this.relatedCaseClassDescriptionMap.put(classSymbolicName, relatedCaseClassDescription);
			}
			{
				return relatedCaseClassDescription.get_DisplayName();
			}		
		}
		return null;
	}
	/**
	 * Queries the case history store for the current step objects of the given tasks. It returns
	 * an object with continuationToken, startWindow, endWindow and a data array whose rows hold
	 * taskId, stepId, entityName, first and last event times, and status. These keys are present
	 * only when at least one row was read; otherwise the result is empty. Every task must belong
	 * to the case before any query runs, or an A0728E exception carrying the case id is thrown.
	 */
	public JSONObject getCaseTaskSteps(Case caseInstance, List<String> taskIds) throws Exception {
		CaseMgmtLogger.entering(logger, this.getClass ().getCanonicalName (), "getCaseTaskSteps");
		
		// Braces are added to the field itself, so the ownership check, the query and later calls
		// all use the braced case id.
		caseId = addCurlyBracesToGuid(caseId); 		
		String[] subjects = taskIds.toArray( new String[taskIds.size()] );
		// The array copy is braced in place. The taskIds list keeps its plain strings and is
		// braced again, entry by entry, when the query is built.
		addCurlyBracesToGuid(subjects);
		try{
			CaseInfoPackage.verifyCaseOwnerships(objStore,caseId, subjects);
		} catch (Exception e) {
			// Any failure of the check, including a failed fetch of a task, is reported as this
			// ownership error, with the original exception as cause.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0728E.CASE_HISTORY_PERMISSION_ERROR_SUBJECT_NOT_OWNED_BY_CASE", caseId, e);
		}
		
		List<String> listOfProperties = null;
		String startWindow = null;
		String endWindow = null;
		String continuationToken = null;
		
		JSONArray rows = new JSONArray();
		JSONObject row;
		JSONObject result = new JSONObject();
		try {
		
		// The session is obtained for the connection URI of the object store.
		CHSession ses = CHSession.getInstance(null, null, objStore.getConnection ().getURI (), null);
		
		try {
			// A failure to set the locale is ignored, and the query proceeds without it.
			ses.setClientLocale(requestLocale);
		} catch (Throwable t) {
		}
		// The store name is derived from the object store symbolic name; for example, OS1 gives
		// OS1_EventExportStore.
		String chStoreName = CaseInfoPackage.getNewCaseHistoryStoreName(objStore.get_SymbolicName());
		
		//checkstore status
		try{
			// The disabled-store exception is thrown inside this try, so the catch below receives
			// it too. A disabled store and a failing check therefore both leave as A0635E.
			if(!ses.isRepositoryEnable(chStoreName))
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0817E.CASE_HISTORY_EVENT_EXPORT_STORE_ENABLE",
						ErrorCategory.GENERAL_ERROR, new Object[] {null, null});
			}
		}catch(Exception e)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0635E.CASE_HISTORY_EVENT_EXPORT_STORE",
					ErrorCategory.GENERAL_ERROR, new Object[] {null, null});
		}
		
		CHQueryProperties queryProperties = new CHQueryProperties(chStoreName);
		
		Iterator<String> iter= taskIds.iterator();
		while(iter.hasNext()) {
			String taskId = iter.next();
			taskId = addCurlyBracesToGuid(taskId);
			// Each task id is braced before it is handed to the query properties.
			queryProperties.setObjId(taskId);
		}		
		queryProperties.setCaseId(caseId);

		continuationToken = "";
		
		queryProperties.setType_currentobject(4);
		
		CHCaseHistResult[] resData = ses.currentObjectForTask(queryProperties);
		
		int count = 0;
		// Rows are read until the array ends, a null entry appears or a token record is met, and
		// only ordinary rows are counted. For example, [row, row, token with more data] yields two
		// rows and the token's paging token, while a token without more data leaves the
		// continuation token empty.
		while(count < resData.length) {
			CHCaseHistResult currentRow = resData[count];
			if(currentRow == null) {
				break;
			} 
			if(!currentRow.isTokenRecord()) {
				
				//Step names are translated using the isolated region of the case type
				String chType = currentRow.getCH_TYPE();
				int region = 0;
				// Only step-type rows get a region, and the name is translated only when that
				// region is positive.
				if(chType.equals("Step") || chType.equals("StepEvent")  || chType.equals("StepSnapshot")){
					VWSession vwSession = caseInstance.getCaseType().getVWSession();
					region = vwSession.getIsolatedRegion();
				}
				
				row = new JSONObject();
				if(listOfProperties == null) {
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_TASK_ID, currentRow.getCH_REFERENCE_ID());
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_STEP_ID,  currentRow.getCH_ENTITY_ID());
					String chName = currentRow.getCH_NAME();
					// If translation fails, the untranslated name is kept.
					try {
						if(region > 0){
							chName = ses.translate(chName, objStore.get_SymbolicName(), region);
						}
					} catch (Throwable t) {
					}
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_ENTITY_NAME, chName);
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_FIRST_EVENT_TIME, convertDateToString(currentRow.getCH_START_TIME()));
					// In the default row, the last event time comes from the row's end time.
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_LAST_EVENT_TIME, convertDateToString(currentRow.getCH_END_TIME()));
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_STATUS, currentRow.getCH_STATUS());
				} else {
					iter = listOfProperties.iterator();
					while(iter.hasNext()) {
						String property = iter.next();
						if(property.equalsIgnoreCase("taskId")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_TASK_ID, currentRow.getCH_REFERENCE_ID());
						} else if(property.equalsIgnoreCase("stepId")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_STEP_ID, currentRow.getCH_ENTITY_ID());
						} else if(property.equalsIgnoreCase("entityName")) {
							String chName = currentRow.getCH_NAME();
							try {
								if(region > 0){
									chName = ses.translate(chName, objStore.get_SymbolicName(), region);
								}
							} catch (Throwable t) {
							}
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_ENTITY_NAME, chName);
						} else if(property.equalsIgnoreCase("firstEventTime")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_FIRST_EVENT_TIME, convertDateToString(currentRow.getCH_START_TIME()));
						} else if(property.equalsIgnoreCase("lastEventTime")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_LAST_EVENT_TIME, convertDateToString(currentRow.getCH_EVENT_TIME()));
						} else if(property.equalsIgnoreCase("status")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_STATUS, currentRow.getCH_STATUS());
						}
					}
				}
				rows.add(row);
				count++;
			} else {
				// A token record ends the read. Its paging token is kept only when it reports more
				// data.
				if(currentRow.getMoreData()) {
					continuationToken = currentRow.getPagingToken();
				} 
				break;
			}
		}
		// With no ordinary rows the result stays empty, and callers see a missing data key.
		if(count != 0){
			result.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_CONTINUATION_TOKEN, continuationToken);
			result.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_START_WINDOW, startWindow);
			result.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_END_WINDOW, endWindow);
			result.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_DATA, rows);
		}
		return result;
		
	}
	catch (Exception e) {
		CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
		throw e;
	}
	finally {
		CaseMgmtLogger.exiting(logger, this.getClass ().getCanonicalName (), "getCaseTaskSteps");
	}
	}
	
	/**
	 * Queries the case history store for the events of the given steps. It returns the same
	 * envelope as getCaseTaskSteps, with rows holding eventId, entityId, eventType, action,
	 * eventTime, parentId, entityName, userName and sequenceId. No ownership check is made here;
	 * getCaseInfoSubSections feeds it step ids returned for tasks that getCaseTaskSteps already
	 * checked.
	 */
	public JSONObject getStepEvents(Case caseInstance, List<String> stepIds) throws Exception {
		CaseMgmtLogger.entering(logger, this.getClass ().getCanonicalName (), "getStepEvents");
		
		// Local copy of the field. It is already braced if getCaseTaskSteps ran first, and bracing
		// skips any value that starts with a brace.
		String caseId = this.caseId;
		
		List<String> listOfProperties = null;
		String startWindow = null;
		String endWindow = null;
		String continuationToken = null;
		
		JSONArray rows = new JSONArray();
		JSONObject row;
		JSONObject result = new JSONObject();	
		
		try {
		CHSession ses = CHSession.getInstance(null, null, objStore.getConnection ().getURI (), null);
		try {
			ses.setClientLocale(requestLocale);
		} catch (Throwable t) {
		}

		String chStoreName = CaseInfoPackage.getNewCaseHistoryStoreName(objStore.get_SymbolicName());
		if(chStoreName == null) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0635E.CASE_HISTORY_EVENT_EXPORT_STORE",
					ErrorCategory.GENERAL_ERROR, new Object[] {null, null});
		}
		
		CHQueryProperties queryProperties = new CHQueryProperties(chStoreName);
		Iterator<String> iter= stepIds.iterator();
		while(iter.hasNext()) {
			String stepId = iter.next();
			stepId = addCurlyBracesToGuid(stepId);
			queryProperties.setObjId(stepId);
		}

		caseId = addCurlyBracesToGuid(caseId);
		queryProperties.setCaseId(caseId);
		
		continuationToken = "";

		queryProperties.setType_event(4);
		queryProperties.setType_event(7);
		
		CHCaseHistResult[] resData = ses.eventListForSpecifiedTask(queryProperties);
		int count = 0;
		while(count < resData.length) {
			CHCaseHistResult currentRow = resData[count];
			if(currentRow == null) {
				break;
			} 
			if(!currentRow.isTokenRecord()) {
				
				
				//Step names are translated using the isolated region of the case type
				String chType = currentRow.getCH_TYPE();
				int region = 0;
				if(chType.equals("Step") || chType.equals("StepEvent")  || chType.equals("StepSnapshot")){
					VWSession vwSession = caseInstance.getCaseType().getVWSession();
					region = vwSession.getIsolatedRegion();
				}
				row = new JSONObject();
				if(listOfProperties == null) {							
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_EVENT_ID, currentRow.getCH_ID());
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_ENTITY_ID,  currentRow.getCH_ENTITY_ID());
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_EVENT_TYPE,  currentRow.getCH_TYPE());
					// The row status is exposed as the action, and the reference id as parentId,
					// which constructStepEventsJSONSection uses to find the owning task.
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_ACTION,  currentRow.getCH_STATUS());
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_EVENT_TIME,  convertDateToString(currentRow.getCH_EVENT_TIME()));
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_PARENT_ID, currentRow.getCH_REFERENCE_ID());
					String chName = currentRow.getCH_NAME();
					try {
						if(region > 0){
							chName = ses.translate(chName, objStore.get_SymbolicName(), region);
						}
					} catch (Throwable t) {
					}
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_ENTITY_NAME,  chName);
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_USERNAME,  currentRow.getCH_USER_NAME());
					row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_SEQUENCE_ID,  currentRow.getCH_SEQ());								
				} else {
					iter = listOfProperties.iterator();
					while(iter.hasNext()) {
						String property = iter.next();
						if(property.equalsIgnoreCase("eventId")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_EVENT_ID, currentRow.getCH_ID());
						} else if(property.equalsIgnoreCase("entityId")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_ENTITY_ID, currentRow.getCH_ENTITY_ID());
						} else if(property.equalsIgnoreCase("eventType")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_EVENT_TYPE, currentRow.getCH_TYPE());
						} else if(property.equalsIgnoreCase("action")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_ACTION, currentRow.getCH_STATUS());
						} else if(property.equalsIgnoreCase("eventTime")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_EVENT_TIME, convertDateToString(currentRow.getCH_EVENT_TIME()));
						} else if(property.equalsIgnoreCase("parentId")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_PARENT_ID, currentRow.getCH_REFERENCE_ID());
						} else if(property.equalsIgnoreCase("entityName")) {
							String chName = currentRow.getCH_NAME();
							try {
								if(region > 0){
									chName = ses.translate(chName, objStore.get_SymbolicName(), region);
								}
							} catch (Throwable t) {
							}
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_ENTITY_NAME, chName);
						} else if(property.equalsIgnoreCase("userName")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_USERNAME, currentRow.getCH_USER_NAME());
						} else if(property.equalsIgnoreCase("sequenceId")) {
							row.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_SEQUENCE_ID, currentRow.getCH_SEQ());
						} else if(property.equalsIgnoreCase("properties")) {
						}
					}
				}
				rows.add(row);
				count++;
			} else {
				// Same token handling as in getCaseTaskSteps: stop at the first token record and
				// keep its token only when more data is reported.
				if(currentRow.getMoreData()) {
					continuationToken = currentRow.getPagingToken();
				} 
				break;
			}
		}
		if(count != 0){
			result.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_CONTINUATION_TOKEN, continuationToken);
			result.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_START_WINDOW, startWindow);
			result.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_END_WINDOW, endWindow);
			result.put(CaseInfoPackage.JSON_KEY_CASE_HISTORY_DATA, rows);
		}
		return result;	
	}
	catch (Exception e) {
		CaseMgmtLogger.error(logger, e.getLocalizedMessage(), e);
		throw e;
	}
	finally {
		CaseMgmtLogger.exiting(logger, this.getClass ().getCanonicalName (), "getStepEvents");
	}
	}
		

	/**
	 * Resolves a class id to a symbolic name and a display name, mapping a subclass to the first
	 * listed type it belongs to. A class whose own symbolic name is listed, compared ignoring
	 * case, keeps its own names. Otherwise the array is scanned in order, and the first type the
	 * class is of supplies both names, at the cost of one more class description fetch. A class
	 * matching none keeps its own names, and the later filters then skip its events.
	 */
	private ObjectNames getAcceptableObjectNames(Id sourceClassId, ObjectStoreReference targetOsRef) {
		String[] acceptableSymbolicNames = new String[] {
				"Document" ,"CmAcmCaseTask", "CmAcmCaseSubfolder", "CmAcmCaseFolder" , "CmAcmVersionSeriesComment", "CmAcmWorkItemComment", "CmAcmTaskComment", "CmAcmCaseComment"
		};
	
		ObjectNames ons = new ObjectNames();
		boolean found = false;
		
		ClassDescription cd = Factory.ClassDescription.fetchInstance(targetOsRef.getFetchlessCEObject(), sourceClassId, null);
		
		String symbolicName = cd.get_SymbolicName();
		String localizedName = cd.get_DisplayName();
		
		for (String s : acceptableSymbolicNames) {
			if (s.equalsIgnoreCase(symbolicName)) {
				found = true;
				break;
			}
		}
		if (!found) {
			// The array order decides the winner when a class is of more than one listed type.
			for (String s : acceptableSymbolicNames) {
				if(cd.describedIsOfClass(s)) {
					symbolicName = s;
					ClassDescription parentCD = Factory.ClassDescription.fetchInstance(targetOsRef.getFetchlessCEObject(), s, null);
					localizedName = parentCD.get_DisplayName();
					break;
				}
			}
		}
		ons.objectDisplayName = localizedName;
		ons.objectSymbolicName = symbolicName;
		return ons;
	}
	
	/**
	 * Case-insensitive membership test. The first argument must be non-null, and an empty array
	 * gives false.
	 */
	private boolean propertyNameInList(String propertyName, String[] propsToIgnore){
		for (String s : propsToIgnore) {
			if (propertyName.equalsIgnoreCase(s)) {
				return (true);
			}
		}
		return (false);		
	}
	
	/**
	 * Formats a date with a locale-dependent pattern in the browser's zone, or in the server's
	 * default zone, and appends that zone's offset. An en_US request therefore gets M/d/yyyy, h:mm
	 * a followed by a suffix such as (GMT +05:30). A null date yields the empty string.
	 */
	public String convertDateToString(Date date){
		
		if(date == null){
			return "";
		}
		String localeStr = locale;
		// An empty locale string falls back to en_US.
		if (localeStr == null || localeStr.equals("")) {
			localeStr = "en_US";
		}
		
		// Default pattern. It is replaced below for a few locale strings, each matched exactly
		// while ignoring case.
		SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy, h:mm a", new Locale(localeStr));
		
		Calendar cal = null;
		TimeZone timeZone = null;

		if (this.timeZoneOffSetRepresentation != null) {
			// sign, hours, then the last two characters as minutes
			int size = this.timeZoneOffSetRepresentation.length();
			String sign = this.timeZoneOffSetRepresentation.substring(0, 1);
			String minutes = this.timeZoneOffSetRepresentation.substring(size - 2, size);
			String hours = this.timeZoneOffSetRepresentation.substring(1, size - minutes.length());
			
			// For example, +0530 has length 5, giving sign +, minutes 30 and hours 05, so the zone
			// id is GMT+05:30; -0800 gives GMT-08:00. The text must start with a sign and end with
			// two minute digits.
			timeZone = TimeZone.getTimeZone("GMT" + sign + hours + ":" +  minutes);
			cal = Calendar.getInstance(timeZone);

		} else {
			cal = Calendar.getInstance();
			timeZone = cal.getTimeZone();
		}
		cal.setTime(date);
		// The offset is taken at the date itself, so a zone with daylight saving gets the offset
		// in force at that moment.
		int offsetInMillis = timeZone.getOffset(cal.getTimeInMillis());

		// Hours and minutes are printed as absolute values, and the sign is added separately. For
		// example, -28800000 ms gives 8 and 0, so -08:00; 19800000 gives 5 and 330 mod 60 = 30, so
		// +05:30.
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		String gmt =  " (GMT " + offset + ")";
		if(localeStr.equalsIgnoreCase("ar")){

			formatter = new SimpleDateFormat("d/M/yyyy, h:mm a", new Locale(localeStr));
		}
		// japanese, chinese
		else if(localeStr.equalsIgnoreCase("ja")|| localeStr.equalsIgnoreCase("zh-tw") ||
				localeStr.equalsIgnoreCase("zh-cn") || localeStr.equalsIgnoreCase("zh")){

			formatter = new SimpleDateFormat("yyyy/MM/dd, a h:mm", new Locale(localeStr));
		}
		else if(localeStr.equalsIgnoreCase("fr") || localeStr.equalsIgnoreCase("hr") || localeStr.equalsIgnoreCase("hu") || localeStr.equalsIgnoreCase("pl") ||
				localeStr.equalsIgnoreCase("pt") || localeStr.equalsIgnoreCase("pt-br") ||localeStr.equalsIgnoreCase("ro")) {
			formatter = new SimpleDateFormat("dd/MM/yyyy, H:mm", new Locale(localeStr));
		}
		// The formatter uses the same zone as the offset suffix, so the printed time and the
		// suffix agree.
		formatter.setTimeZone(timeZone);
		String newDate = formatter.format(date) + gmt; 
		return newDate;
	}
	
	/**
	 * Wraps a GUID string in braces unless it already starts with one: abc becomes {abc}, and
	 * {abc} is returned unchanged. Only the first character is checked.
	 */
	public static String addCurlyBracesToGuid(String guid) {
		if (guid.startsWith("{")) {
			return guid;
		}
		return "{" + guid + "}";
	}
	
	/**
	 * In-place variant for an array; each element is changed by the same rule.
	 */
	public static void addCurlyBracesToGuid(String[] guids) {
		for (int i = 0; i < guids.length; i++) {
			if(!guids[i].startsWith("{")) {
				guids[i] = "{" + guids[i] + "}";
			}
		}
	}

	/**
	 * Checks that each subject other than the case itself is a task whose Coordinator references
	 * the case. It throws A0728E naming the first subject that fails. Only Id and Coordinator are
	 * fetched for each task.
	 */
	public static void verifyCaseOwnerships(ObjectStore objStore,String caseId, String[] subjects) {
		PropertyFilter pf = new PropertyFilter();
		FilterElement fe = new FilterElement(0, null, false, "Id", null);
		pf.addIncludeProperty(fe);
		fe = new FilterElement(0, null, false, "Coordinator", null);
		pf.addIncludeProperty(fe);
		
		for (int index = 0; index < subjects.length; index++) {
			// A subject equal to caseId is the case itself and is skipped. The comparison is
			// exact, so case and braces must match.
			if(subjects[index].compareTo(caseId) != 0) {
				CmTask task = Factory.CmTask.fetchInstance(objStore, new Id(subjects[index]), pf);
				PropertyEngineObject peo = (PropertyEngineObject)task.getProperties().get("Coordinator");
				String objectIdentity = peo.getObjectReference().getObjectIdentity();
				// The coordinator identity is compared with the braced case id, so caseId may be
				// given with or without braces here.
				if(objectIdentity.compareTo(addCurlyBracesToGuid(caseId)) != 0) {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0728E.CASE_HISTORY_PERMISSION_ERROR_SUBJECT_NOT_OWNED_BY_CASE", subjects[index], null);
				}
			}
		}
	}
	/**
	 * Names the case history store for an object store; for example, OS1 becomes
	 * OS1_EventExportStore. The result is never null.
	 */
	public static String getNewCaseHistoryStoreName(String targetObjectStoreSymbolicName) {
		return targetObjectStoreSymbolicName + "_EventExportStore";
	}
}
