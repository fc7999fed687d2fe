package com.ibm.ecm.extension.icm.boxevent.services;

import com.ibm.casemgmt.intgimpl.messages.Message;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.icm.edc.api.ServiceManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Validates Listener task before task creation
 */
public class ListenerTaskValidationService extends PluginService {
	/**
	 * Task manager status codes. Only tasks that are in progress or scheduled can conflict with a
	 * new one.
	 */
	private static final String TASK_STATUS_INPROGRESS="16";
	private static final String TASK_STATUS_SCHEDULED="256";
	/**
	 * Values returned by getRecurringType. Zero means none of these patterns matched.
	 */
	private static final int MONTHLY_TYPE = 1;
	private static final int WEEKLY_TYPE = 2;
	private static final int DAILY_TYPE = 3; 
	private static final int HOURLY_TYPE = 4;

	private static final String DAY_OF_MONTH= "dayOfMonth";
	private static final String DAY_OF_WEEK= "dayOfWeek";
	private static final String HOUR= "hour";
	private static final String MODE= "mode";
	private static final String START_TIME = "startTime";
	private static final String END_TIME = "endTime";
	private static final String VALIDATION_RESULT = "validationResult";
	private static final String VALIDATION_ERROR = "validationError";

	/**
	 * Rejects a new listener task when an existing in-progress or scheduled listener task has a
	 * handler with the same id and parameters and an overlapping schedule. Every path writes
	 * exactly one JSON reply. When validationResult is false, validationError holds a localized
	 * message or the exception text.
	 */
	@Override
	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// checking listener task schedule
		//	boxEventHandlers + schedule + duration

		final String methodName = "execute";
		JSONObject jsonResult = new JSONObject();

		Logger.logEntry(this, methodName, request);
		/*
		 * boxEventHandlers parameter is a JSON array of handlers, each in the form {id, parameters}
		 * schedule parameter is a JSON object with mode and calendarSchedule
		 * duration is json object {"min":3,"sec":0}
		 * 
		 */
		try {
			// Read the request parameters
			String handlersStr = request.getParameter("boxEventHandlers");
			// Any parse failure falls to the catch below and is reported as a failed validation.
			JSONArray newHandlers = JSONArray.parse(handlersStr);
			
			String durationStr = request.getParameter("duration");
			JSONObject duration = JSONObject.parse(durationStr);
			
			// get Schedule
			String scheduleStr = request.getParameter("schedule");
			JSONObject schedule = JSONObject.parse(scheduleStr);
			
			String taskType = ListenerConstants.BOX_LISTENER_TASK_CLASS_ID;
 			// Returns before any task manager login when the task manager is disabled.
 			if (!TaskManagerUtil.isTaskManagerEnabled(request) )
 			{
 				// change and response with false
 				jsonResult.put("validationResult", false);
 				Message msgBundle = new Message("A0825E.TASK_MGR_NOT_ENABLED_ERROR");
 				String displayName = msgBundle.getFormattedText(request.getLocale());
 				jsonResult.put("validationError", displayName);
 				jsonResult.serialize(response.getWriter());
 				return;
 				}
 			// Step 1: get logged into task manger
 			ServiceManager taskManager = TaskManagerUtil.login(request);

 			// Step 2: get listener task scheduled already
			StringBuilder whereConditions = new StringBuilder();
			// Builds: (status = 16 or status = 256) and handler_name =
			// 'com.ibm.ecm.icm.tasks.ListenerTask'
			whereConditions.append("(").append("status = ").append(TASK_STATUS_INPROGRESS).append(" or ")
				.append("status = ").append(TASK_STATUS_SCHEDULED).append(")");
			
			whereConditions.append(" and ").append("handler_name")
			.append(" = '").append(taskType)
			.append("'");

			String whereConditionString = whereConditions.toString().trim();
			int continuationData = 0;

			// Requests a single page from continuation 0 with size 200. No further pages are
			// requested.
			JSONObject jsonResponse = taskManager.getTaskService().listTasksByDynamicQuery(
					TaskManagerUtil.getRequestHeaders(request), whereConditionString, null,
					true, continuationData, 200);
			JSONArray taskList = (JSONArray) jsonResponse.get("content");
			
			// Step 3: if Listener Is Scheduled 
			
			jsonResult.put(VALIDATION_RESULT, true);
			for (int i=0; i<taskList.size(); i++)
			{
				// Step 4: Listener is scheduled 
				// compare new Handlers, parameters with existing Handlers and parameters
				// same box Handler, same parameters and overlap schedule
				JSONObject task = (JSONObject) taskList.get(i);
				// taskId is converted to text first so that Long.parseLong accepts it whether it
				// arrives as a number or a string.
				String taskId = String.valueOf(task.get("taskId"));
				String taskName = (String)task.get("name");

				// Get Task Configuration Information
				JSONObject jsonTask = taskManager.getTaskService().retrieveTask(
						TaskManagerUtil.getRequestHeaders(request),
				        Long.parseLong(taskId), false, true );
				
				// Step 5: get current listener task scheduled event handlers
				JSONArray configuredHandlers = getHandlers(jsonTask);
				
				// Step 6: compare requested with previous scheduled event handlers
				JSONObject dupHandler = validateHandlers(newHandlers,configuredHandlers);
				
				// A conflict needs both a duplicate handler and an overlapping schedule. A
				// duplicate alone moves on to the next task.
				if (dupHandler != null) {
					// Step 7: getting previous task schedule information
					JSONObject tskSchedule = getTaskSchedule(jsonTask);
					if (determineSameSchedule(schedule,duration,tskSchedule ))
					{
						// validation failed, report the duplicate handler
						jsonResult.put(VALIDATION_RESULT, false);
						// duplication handler, task name, task Id
						jsonResult.put("duplicateHandler", dupHandler);
						jsonResult.put("taskName", taskName);
						jsonResult.put("taskId", taskId);
						
						Message msgBundle = new Message("A0824E.DUPLICATE_HANDLER_ERROR",dupHandler.get("id"),
								taskName);
						String displayName = msgBundle.getFormattedText(request.getLocale());
						jsonResult.put(VALIDATION_ERROR, displayName);
						
						// Stops at the first conflicting task, so only one conflict is reported.
						break;
					}
					else
						continue;
					}
				else 
					continue; //for () loop
				}
			jsonResult.serialize(response.getWriter());
			} 
		catch (Exception exp)
		{	
			// report the validation failure
			
			Logger.logError(this, methodName, request, exp);
			
			// change and response with false
			jsonResult.put(VALIDATION_RESULT, false);
			// serialize exp.getMessage()
			jsonResult.put(VALIDATION_ERROR, exp.getMessage());
			
			
			jsonResult.serialize(response.getWriter());
			}
		
		Logger.logExit(this, methodName, request);
		}
	
	@Override
	public String getId() {
		return "ValidateListenerTask";
		}
	
	/**
	 * Returns the first handler in h1 that duplicates any handler in h2, or null if there is none.
	 * An empty list on either side gives null.
	 */
	private JSONObject validateHandlers(JSONArray h1, JSONArray h2)
	{
    	// O(h1.size * h2.size)
		for (int i=0; i<h1.size(); i++)
		{
			JSONObject handler1 = (JSONObject) h1.get(i);

			for (int j=0; j<h2.size(); j++)
			{
				JSONObject handler2 = (JSONObject) h2.get(j);
				
				if (duplicatedHandlers (handler1, handler2))
					return handler1;
				} 	
			}
		// no duplicated handler found
		return null;
	}
	
	private boolean duplicatedHandlers (JSONObject h1, JSONObject h2)
	{
		//h(id,params)+ h(id,params)
		// id equals and parameterEquals
		String id1 = (String) h1.get("id");
		JSONObject param1 = (JSONObject) h1.get("parameters");

		String id2 = (String) h2.get("id");
		JSONObject param2 = (JSONObject) h2.get("parameters");
		
		// Both handlers need an "id" and a "parameters" value.
		boolean b1 = id1.equals(id2);
		// compare "parameters" params.toString()
		boolean b2 = param2.toString().equals(param1.toString());
		
		// same box Handler, same parameters
		return (b1 && b2);
	}

	/**
	 * Stored handlers are a JSON string inside the task-specific request, so they need their own
	 * parse.
	 */
	private JSONArray getHandlers(JSONObject listenerTask) throws Exception
	{
		JSONArray handlers = null;
		JSONObject taskInfo = getTaskSchedule(listenerTask);
		
		// get scheduled task's configured event handlers
		handlers = JSONArray.parse((String)taskInfo.get("boxEventsHandlers"));
		
		return handlers;
	}
	
	/**
	 * taskRequest is itself a JSON string, so reaching specificTaskRequest takes a second parse.
	 */
	private JSONObject getTaskSchedule(JSONObject listenerTask )  throws Exception
	{
		// returns the "specificTaskRequest" object of the task request
		JSONObject taskSchedule = null;
		
		// step 1: get task request
		JSONObject taskContent = (JSONObject)listenerTask.get("content");
		String taskReq = (String)taskContent.get("taskRequest");
		JSONObject taskReqObj = JSONObject.parse(taskReq);
		
		// Step 2: get specific taskRequest
		taskSchedule = (JSONObject)taskReqObj.get("specificTaskRequest");
		
		return  taskSchedule;
	}
	
	/**
	 * schedule1 is the new request, holding numbers as Long. schedule2 is the stored request,
	 * holding numbers as strings, hence the different conversions. The modes must match, the date
	 * ranges must overlap, and then the day and time of day are compared.
	 */
	private boolean determineSameSchedule(JSONObject schedule1,
			JSONObject duration1, JSONObject schedule2) throws Exception {
		// compare mode.
		Long mode1 =  (Long) schedule1.get(MODE);
		Integer mode2 = Integer.parseInt((String) schedule2.get(MODE)); 
		if (mode1.intValue() != mode2.intValue())
			return false;
		
		// mode 0: schedules are treated as the same
		if (mode2 == 0)
			return true;
		else {
			// comparing date range
			JSONObject calSchedule1 = (JSONObject) schedule1.get("calendarSchedule");
			Long startTm1 = (Long) calSchedule1.get(START_TIME);
			// An end time of 0 means an open-ended range to overLappedDateTime.
			Long endTm1 = 0L;
			if (calSchedule1.get(END_TIME) != null)
				endTm1 = (Long) calSchedule1.get(END_TIME);
			
			Long startTm2 = Long.parseLong((String) schedule2.get(START_TIME));
			Long endTm2 = 0L;
			if (schedule2.get(END_TIME) != null)
				endTm2 = Long.parseLong((String) schedule2.get(END_TIME));
			
			if (!overLappedDateTime(startTm1, endTm1, startTm2, endTm2))
				return false;
			// is same day (over lapped time range)
			long runDuration1 = getDurationInMili(duration1);
			String durationStr2 = (String) schedule2.get("runDuration");
			JSONObject duration2 = JSONObject.parse(durationStr2);
			long runDuration2 = getDurationInMili(duration2);
			return sameDaySchedules(calSchedule1, startTm1, runDuration1, 
					schedule2, startTm2, runDuration2);
			}
		
 	}
	
	/**
	 * Both "min" and "sec" are required. For example, {"min":3,"sec":0} gives 180000.
	 */
	private Long getDurationInMili(JSONObject jsonDuration)
	{
		// convert json duration to long type milisec
		Long min = (Long) jsonDuration.get("min");
		Long sec = (Long) jsonDuration.get("sec");
		return min*60*1000L + sec*1000L;
	}
	
	// start time and duration in mili second
	private boolean sameDaySchedules(JSONObject schedule1, Long stDT1,
			Long duration1, JSONObject schedule2, Long stDT2, Long duration2)
	{
		/*
		 * for each type of schedule differently
		 *   DAY_OF_WEEK
         *   DAY_OF_MONTH
         *   HOUR_OF_DAY
		 *   
		 *         For start, end date range is ignored (since overlapped),
		 */
		// first check type of schedule
		int schedule1Type = getRecurringType(schedule1);
		int schedule2Type = getRecurringType(schedule2);
		
		// Schedules of the same type compare their day fields and then the time of day. Schedules
		// of different types conflict only when one of them is daily.
		if (schedule1Type == schedule2Type ) {
			if (schedule1Type == MONTHLY_TYPE)
			{
				// compare day of month
				String dayOfMon1 = getJsonValueInStr(schedule1, DAY_OF_MONTH);
				String dayOfMon2 = getJsonValueInStr(schedule2, DAY_OF_MONTH);
				if (dayOfMon1.equalsIgnoreCase(dayOfMon2)) {
					return startSameTime (stDT1, duration1, stDT2, duration2);
					}
				}
			else if ((schedule1Type == WEEKLY_TYPE) || (schedule1Type == HOURLY_TYPE)) {
				// get DAY_OF_WEEK
				String wkDays1 = getJsonValueInStr(schedule1, DAY_OF_WEEK);
				String wkDays2 = getJsonValueInStr(schedule2, DAY_OF_WEEK);
				if (sameWeekDay (wkDays1, wkDays2)) {
					return startSameTime (stDT1, duration1, stDT2, duration2);
					}
				}
			else
				// daily or default type: compare start time and duration
				return startSameTime (stDT1, duration1, stDT2, duration2);				
			}
		// one of the schedules is daily
		else if ((schedule1Type == DAILY_TYPE) || (schedule2Type == DAILY_TYPE))
		    return startSameTime (stDT1, duration1, stDT2, duration2);				
						
		return false;

	}
	
	/**
	 * Returns true if any entry of wd1 appears as text in wd2. For example, "1,3" and "3,5" share
	 * "3".
	 */
	private boolean sameWeekDay (String wd1, String wd2)
	{
		// week days are a comma separated list of days, check each day 
		
		String[] days = wd1.split(",");
		for (int i=0; i<days.length; i++)
		{
			String dayNum = days[i];
			if (wd2.indexOf(dayNum) >= 0)
				return true;
				}
			// failed to find same weekDays
		return false;
	}
	
	/**
	 * Only the time of day counts here. Two runs conflict if they start at the same time, or if
	 * the earlier run is still going when the later one starts. For example, 10:00 for 3 minutes
	 * ends at 10:03, which is after a 10:02 start.
	 */
	private boolean startSameTime (Long dt1, Long dur1,
			Long dt2, Long dur2)
	{
		// is same day -compare hours, minutes of two start timestamp
		Long tm1 = getTimeinMilisec (dt1);
		Long tm2 = getTimeinMilisec (dt2);
		
		int compareRslt = tm1.compareTo(tm2);
		if (compareRslt == 0) // same start time
			return true;
		else if (compareRslt < 0) 
		{
			// end of first duration exceeds start time 2
			Long totalDuration = tm1 + dur1;
			return (totalDuration.compareTo(tm2) > 0);
			}
		else {
			Long totalDuration = tm2 + dur2;
			return (totalDuration.compareTo(tm1) > 0);
			}
		} 
	
	/**
	 * Milliseconds since midnight in the default time zone, ignoring seconds. Calendar.HOUR runs
	 * from 0 to 11, so PM adds 12. For example, 2:30 PM gives (14*3600 + 30*60)*1000 = 52200000.
	 */
	private Long getTimeinMilisec(Long dt) 
	{
			// find hours and minutes from date timestamp Long
			java.util.Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dt);
			
			int hour = calendar.get(Calendar.HOUR);
			int min =  calendar.get(Calendar.MINUTE);
			
			// get time, field AM or PM
			if (calendar.get(Calendar.AM_PM) != Calendar.AM) {
					// 2 o'clock PM is equal to 14 o'clock
					hour += 12;
					}
				
			return hour*60*60*1000 + min*60*1000L;
				}

	
	private int getRecurringType(JSONObject schedule)
	{
		/*
		 * recurring type:
		 * 1- MONTHLY_TYPE
		 * 2 - WEEKLY_TYPE
		 * 3 - DAILY_TYPE
		 * 4 - HOURLY_TYPE
		 */
		
		// first check 
		String dayOfMon  = getJsonValueInStr (schedule,DAY_OF_MONTH);
		// a missing or * day of month is no monthly schedule
		if ((dayOfMon != null) && (dayOfMon.length() > 0) && (!dayOfMon.equalsIgnoreCase ("*")))
			return MONTHLY_TYPE;
		else {
			String dayOfWeek = getJsonValueInStr(schedule,DAY_OF_WEEK);
			if ((dayOfWeek != null) && (dayOfWeek.length() > 0) && (!dayOfWeek.equalsIgnoreCase ("*")))
			{
				// an hour range on days of week is treated as hourly
				String hourly  = getJsonValueInStr (schedule,HOUR);
				if ((hourly != null) && (hourly.length() > 0) && (hourly.indexOf("-") > 0))
					return HOURLY_TYPE;
				else
					return WEEKLY_TYPE;
			}
			else {
				// Every day every hour
				String daily  = getJsonValueInStr (schedule,HOUR);
				if ((daily != null) && (daily.length() > 0) && (daily.indexOf("/") > 0))
					return DAILY_TYPE;					
			}
		}
		return 0;

	}
	
	/**
	 * Returns the value as text whether it is stored as a string or a number, and null when it is
	 * absent.
	 */
	private String getJsonValueInStr (JSONObject schedule, String name)
	{
			String strVal = null;
			if (schedule.get(name) != null)
			{
				try {
					strVal = (String) schedule.get(name);
				}
				catch (Exception ex)
				{
					// numeric value stored as Long
					Long val = (Long) schedule.get(name);
					strVal = val.toString();
					}
			} // != NULL
			
			return strVal;
		}
		
	/**
	 * Ranges overlap when the earlier one has no end (0) or ends strictly after the later one
	 * starts. Ranges that only touch at an end point do not overlap.
	 */
	private boolean overLappedDateTime (Long startDT1, Long endDT1,
			Long startDT2, Long endDT2)
	{
			// same start date return true
			if (startDT1.equals(startDT2))
				return true;
			// startDT1 earlier 
			else if (startDT1 < startDT2)
			{
				// overlapped if first range has no end or ends after the second start
				if ((endDT1 == 0) || (endDT1 > startDT2))
					return true;
				} 
			else // startDT1 later startDT2 and not same
			{
				// start condition with other end
				
				if ((endDT2 == 0) || (endDT2 > startDT1))
					return true;
				}
			return false;
		 }
}
