/*
 * Runs a Box event listener for a set time and saves the event stream position where it stopped.
 * performTask reads the run duration, target repository, optional handler list and any previously
 * saved stream position, then logs in to Box. Next, initiateListener opens an EventStream from
 * that position, attaches a BoxEventListener built with the configured handlers, waits, stops the
 * stream and reads back the position. saveTaskInfo stores that position under boxEventInfo in the
 * task info, and getTaskStreamPosition reads it again on the next run. The task object is the
 * monitor for the wait and is passed, with the calling thread, to BoxEventListener. Failures are
 * recorded with addError and a FAILED status rather than thrown.
 */
package com.ibm.ecm.icm.tasks;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.EventStream;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.box.BoxConnectionInfo;
import com.ibm.casemgmt.api.box.BoxServerToken;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.ecm.icm.boxeventhandlers.BaseHandler;
import com.ibm.ecm.icm.boxeventhandlers.BoxDocumentEventHandler;
import com.ibm.ecm.icm.util.P8ConnectionUtil;
import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BaseTask;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.utils.Utils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class ListenerTask extends BaseTask {
    /**
     * Reused from P8ConnectionUtil when one is cached for the server authentication repository;
     * otherwise set by a fresh server-token login.
     */
    private transient BoxAPIConnection boxConnection = null;
    
    /**
     * Minutes and seconds from the runDuration JSON; together they give the wait in milliseconds
     * as min*60000 + sec*1000.
     */
    private long runDurationMin;
    private long runDurationSec;
    /**
     * Stays null when boxEventsHandlers is absent or cannot be parsed, giving an empty handler
     * list.
     */
    private JSONArray configuredHandlers = null;
    private String targetRepoId = null;
    private ObjectStoreReference targetOSRef = null;
    /**
     * -1 when no earlier run saved a position; otherwise the position saved by that run.
     */
    private long boxStreamPos;
    
    // constructor
    public ListenerTask (Task task,File logDirectory) throws IOException {
        super(task, logDirectory);
    }
    
    public void performTask(){
        String functionName = "performTask" ;
        try {
            TaskLogger.fine(ListenerTask.class.toString(),"performTask","Starting Case Box Event Listener task.");

            JSONObject taskInfo = (JSONObject) JSONObject.parse(task.getTaskInfo());
            addAuditRecord("ListenerTask TaskInfo","performTask", "Starting box listener", taskInfo.toString());

            // Short-circuit order: logon is tried only when the parameters were read, and each
            // method records its own error before returning false.
            if(!this.getTaskParameters(taskInfo) || !this.logonWithServerToken()){
                return;
            }

            TaskLogger.fine(ListenerTask.class.toString(),"performTask","Start box event listener:");
           
            this.initiateListener();
                    
            TaskLogger.fine(ListenerTask.class.toString(),"performTask","End box event listener:");

            // Both the message and the final stream position are persisted, and the position is
            // what the next run resumes from.
            JSONObject results = new JSONObject();
            results.put("results", "This Case Box Event Listener task completed successfully!");
            results.put("boxStreamPos", this.boxStreamPos);
            
            this.saveTaskInfo(results, taskInfo);
        } catch (Exception ex) {
            addError(new Long(0), Utils.captureStackTrace(ex));
            setTaskStatus(Constants.TASK_STATUS_FAILED);
        }finally{
        	 // Runs on every exit path, including the early return when parameters or logon fail.
        	 UserContext userCtx = UserContext.get();
        	 if (userCtx!=null){
        		userCtx.popSubject();
        	 }
        	 TaskLogger.fine(ListenerTask.class.toString(),functionName,"Ending Case Box Event Listener task.");
        }
    }	
     
    protected Logger get_Logger() {
        return getLogger();
    }
    
    /**
     * Records the throwable's stack trace and marks the task failed, as the other error paths do.
     */
    protected void setException(Throwable ex) {
        addError(new Long(0), Utils.captureStackTrace((Exception) ex));
        setTaskStatus(Constants.TASK_STATUS_FAILED);
    }
    
    private void initiateListener() {
        String functionName = "initiateListener";

        PCH.DurationRecorder recorder = null;
        String counterName = null;

        // getTaskParameters returns false when the repository id is missing, so here the id is set
        // and the timer runs.
        if (this.targetRepoId != null) {
            counterName = this.getClass().getSimpleName()+"_Initiation";
            recorder = PCH.startRecordRPCDuration(this.targetRepoId, "ICMBoxPlugin Service", counterName);
        }	
        
        EventStream stream = new EventStream(this.boxConnection, this.boxStreamPos);

        List<BaseHandler> icmEventHandlers = this.getEventHandlers();

        // The listener gets this task and the calling thread, which is the thread that waits on
        // this task's monitor below.
        BoxEventListener myListener = new BoxEventListener(this.boxConnection, icmEventHandlers,
                this.targetRepoId, this, Thread.currentThread());

        stream.addListener(myListener);
        stream.start();

        // The timer stops right after the stream starts, so it measures setup only, not listening
        // time.
        if (this.targetRepoId != null) {
            PCH.recordRPCEvent(this.targetRepoId, "ICMBoxPlugin Service", counterName);
            PCH.stopRecordDuration(recorder);
        }

        //set the waitDuration here.
        boolean bContinue = true;
        // With a duration set, the thread waits once on this task's monitor; for example min=1,
        // sec=30 waits up to 60000 + 30000 = 90000 ms. With both zero it waits 100 ms and stops.
        // An interrupt ends the wait early; any other exception is recorded and the loop runs
        // again.
        while (bContinue) { 
            try {
                if (this.runDurationMin > 0 || this.runDurationSec > 0) {
                    long waitTime = this.runDurationMin * 60 *1000 + this.runDurationSec * 1000;

                    synchronized(this) {
                        TaskLogger.fine(ListenerTask.class.toString(),functionName,"Start waiting:" + String.valueOf(waitTime));
                        // The wait can also end early through notify on this task; either way the
                        // loop then ends.
                        this.wait(waitTime);
                        TaskLogger.fine(ListenerTask.class.toString(),functionName,"Wait is over!! Bail out!!");
                        bContinue = false;
                    }
                } else {
                    bContinue = false;
                    synchronized(this) {
                        this.wait(100);
                    }
                }
            } catch(java.lang.InterruptedException iEx) {
                TaskLogger.fine(ListenerTask.class.toString(),functionName,"Wait is over!! Resume...");
                bContinue = false;
            } catch(Exception ex) {
                addError(new Long(0), Utils.captureStackTrace(ex));
                this.setTaskStatus(Constants.TASK_STATUS_FAILED);
            }
        }
        //time to stop
        stream.stop();
        this.boxStreamPos = myListener.getEventStreamPosition();
        TaskLogger.fine(ListenerTask.class.toString(),functionName,"stream Pos:" + Long.toString(this.boxStreamPos));
    }
    
    /**
     * A class name equal to BoxDocumentEventHandler, ignoring case, is built directly; any other
     * class is built by reflection, and a null result is left out. An entry without javaClass
     * throws a NullPointerException, which performTask records as a failure.
     */
    private List<BaseHandler> getEventHandlers(){
        List<BaseHandler> eventHandlers = new ArrayList<BaseHandler>();

        if (this.configuredHandlers != null) {
            // Each array entry is assumed to be a JSON object with javaClass, name and optional
            // parameters.
            Iterator<JSONObject> handlersIt = this.configuredHandlers.iterator();

            while (handlersIt.hasNext()) {
                JSONObject jsonHandler = handlersIt.next();

                String javaClassName = (String)jsonHandler.get("javaClass");
                String name = (String)jsonHandler.get("name");
                JSONObject params = (JSONObject)jsonHandler.get("parameters");

                TaskLogger.fine(ListenerTask.class.toString(), "Found handler:", name);
                TaskLogger.fine(ListenerTask.class.toString(), "Handler java class:", javaClassName);
                if(params != null){
                    TaskLogger.fine(ListenerTask.class.toString(), "Handler params:", params.toString());
                }

                BaseHandler newEventHandler = null;

                if(javaClassName.equalsIgnoreCase(BoxDocumentEventHandler.class.getName())) {
                    newEventHandler = new BoxDocumentEventHandler(this.targetRepoId, this.getLogger(),
                            params);
                }else{
                    newEventHandler = this.invokeHandler(javaClassName, params);
                }

                if (newEventHandler != null) {
                    eventHandlers.add(newEventHandler);
                }
            }
        }
        return eventHandlers;
    }
    
    /**
     * The class must extend BaseHandler and have a public constructor taking (String, Logger,
     * JSONObject). Any failure is logged and null is returned, so a bad handler is skipped without
     * failing the task. The exit log runs even on failure.
     */
    private BaseHandler invokeHandler(String handlerClassName,JSONObject params){
        String functionName = "invokeHandler";
        BaseHandler boxEventHandler = null;
         
        try{ 
            Class<?> clazz;
            clazz = Class.forName(handlerClassName);
            Class<? extends BaseHandler> runClass = clazz.asSubclass(BaseHandler.class);
            Class<?>[] parmTypes = { String.class, Logger.class, JSONObject.class};
            Constructor<? extends BaseHandler> ctor = runClass.getConstructor(parmTypes);
            Object[] parms = {this.targetRepoId, this.getLogger(), params};
            boxEventHandler = ctor.newInstance(parms);
            TaskLogger.fine("CaseBoxEventListener",functionName, "Handler Instantiated:" + handlerClassName);
      
        }catch(Exception e){
            TaskLogger.severe("CaseBoxEventListener",functionName,"invoke handler:", e);  
        }catch (Throwable t){
            TaskLogger.severe("CaseBoxEventListener",functionName, "invokeHandler", t);
        }finally{				
            TaskLogger.fine("CaseBoxEventListener",functionName, "Exit invokeHandler: result=" + handlerClassName);
        }
         
        return boxEventHandler;	
    }
    
    /**
     * specificTaskRequest must be present, and its runDuration is itself a JSON string such as
     * {"min":1,"sec":30}. If either key is missing or not an integer, the cast or unboxing fails,
     * is recorded and the method returns false.
     */
    private boolean getTaskParameters(JSONObject taskInfo){
        JSONObject taskParams = (JSONObject) taskInfo.get("specificTaskRequest");

        String paramStrValue = (String) taskParams.get("runDuration");

        try {
            JSONObject durationJson = (JSONObject) JSONObject.parse(paramStrValue);

            this.runDurationMin = (Long)durationJson.get("min");
            this.runDurationSec = (Long)durationJson.get("sec");
        } catch(Exception ex) {
            addError(new Long(0), Utils.captureStackTrace(ex));
            setTaskStatus(Constants.TASK_STATUS_FAILED);

            return false;
        }
        TaskLogger.fine(ListenerTask.class.toString(), "runDuration minute value:", String.valueOf(this.runDurationMin));		
        TaskLogger.fine(ListenerTask.class.toString(), "runDuration second value:", String.valueOf(this.runDurationSec));	

        // A missing repository id stops the task before logon, with a repository-required error
        // recorded.
        this.targetRepoId = (String) taskParams.get("targetRepositoryId");	
        if(this.targetRepoId == null){
            Exception icmEx = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0802E.REPOSITORY_ID_REQUIRED_ERROR",
                    ErrorCategory.ILLEGAL_ARGUMENT, new Object[0]);
            addError(new Long(0), Utils.captureStackTrace(icmEx));
            setTaskStatus(Constants.TASK_STATUS_FAILED);

            return false;
        }

        paramStrValue = (String) taskParams.get("boxEventsHandlers");

        // A malformed handler string is recorded and the task is marked failed, but the method
        // still returns true, so the listener runs with no handlers.
        if(paramStrValue != null) {
            TaskLogger.fine(ListenerTask.class.toString(), "handlers str value:", paramStrValue);	
            //convert to JSON array

            try {
                this.configuredHandlers = (JSONArray)JSONArray.parse(paramStrValue);
                TaskLogger.fine(ListenerTask.class.toString(), 
                        "Handlers string converted successfully to JSON array"
                        ,"");	

            } catch(Exception ex) {
                addError(new Long(0), Utils.captureStackTrace(ex));
                this.setTaskStatus(Constants.TASK_STATUS_FAILED);
            } 
        }
        
        // getTaskStreamPosition also sets the field itself; the assignment stores the same value.
        this.boxStreamPos = this.getTaskStreamPosition(taskInfo);

        return true;
    }

    /**
     * The results are written to the execution record and to taskInfo under boxEventInfo only for
     * interval or calendar tasks that have an execution record; updateTask runs in every case.
     */
    public void saveTaskInfo (JSONObject boxEventInfo ,JSONObject taskInfo) throws Exception{

        if (taskExecutionRecord != null && (task.getTaskMode().longValue() == Constants.TASK_INTERVAL_ACTION ||
                task.getTaskMode().longValue() == Constants.TASK_CALENDAR_ACTION
                )) {
            taskExecutionRecord.setTaskExecutionInfo(boxEventInfo.serialize());
            taskInfo.put("boxEventInfo", boxEventInfo.serialize());

            task.setTaskInfo(taskInfo.serialize());
            updateTaskExecutionRecord();
        }

        updateTask();
    }
    
    /**
     * Starts from -1 and reads boxStreamPos from the serialized boxEventInfo string of an earlier
     * run. A missing key or bad JSON throws inside the try, the error is recorded without failing
     * the task, and the value stays -1.
     */
    private Long getTaskStreamPosition(JSONObject taskInfo) {
        this.boxStreamPos = -1L;

        if (taskInfo != null) {
            String jsonStr = (String)taskInfo.get("boxEventInfo");

            if (jsonStr != null) {
                try {
                    TaskLogger.fine(ListenerTask.class.toString(), 
                            "getTaskStreamPosition", 
                            "Listener persisted data:" + jsonStr);
                    JSONObject taskData = (JSONObject) JSONObject.parse(jsonStr);
                    this.boxStreamPos = (Long)taskData.get("boxStreamPos");
                } catch(Exception ex) {
                    addError(new Long(0), Utils.captureStackTrace(ex));
                }
                
            }
        }
        
        return this.boxStreamPos;
    }

    /**
     * Tries a cached connection first and logs in only when none is found. The timing is recorded
     * in finally, so failed logins are counted too.
     */
    private boolean logonWithServerToken() {
        PCH.DurationRecorder recorder = null;
        String counterName = null;
        try {
            if (this.targetRepoId != null) {
                counterName = this.getClass().getSimpleName()+"_ServerTokenLogin";
                recorder = PCH.startRecordRPCDuration(this.targetRepoId, "ICMBoxPlugin Service", counterName);
            }

            BoxConnectionInfo boxConnInfo = this.getServerTokenCredentials();

            // A null result means getServerTokenCredentials has already recorded the error and
            // marked the task failed.
            if (boxConnInfo == null) {
                return false;
            }

            String boxRepoId = boxConnInfo.getServerAuthenticationRepoId();
            this.boxConnection = P8ConnectionUtil.getBoxConnection(boxRepoId);

            if (this.boxConnection == null) {
                BoxServerToken boxServerToken = new BoxServerToken(boxConnInfo);
                this.boxConnection = boxServerToken.login();
            }
        } catch (Exception ex) {
            addError(new Long(0), Utils.captureStackTrace(ex));
            setTaskStatus(Constants.TASK_STATUS_FAILED);

            return false;
        } finally {
            if (this.targetRepoId != null) {
                PCH.recordRPCEvent(this.targetRepoId, "ICMBoxPlugin Service", counterName);
                PCH.stopRecordDuration(recorder);
            }
        }

        return true;
    }

    /**
     * Sets targetOSRef as a side effect; on failure it records the error, marks the task failed
     * and returns null.
     */
    private BoxConnectionInfo getServerTokenCredentials() {
        try{
        	this.targetOSRef =  P8ConnectionUtil.getTargetOSRef(this.targetRepoId);

            BoxConnectionInfo boxConnInfo = BoxConnectionInfo.retrieveBoxConnectionInfo(this.targetOSRef);

            return boxConnInfo;
        } catch (Exception ex) {
            addError(new Long(0), Utils.captureStackTrace(ex));
            this.setTaskStatus(Constants.TASK_STATUS_FAILED);

            return null;
        }
    }
}
