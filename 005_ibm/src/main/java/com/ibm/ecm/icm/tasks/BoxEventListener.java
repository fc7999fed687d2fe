package com.ibm.ecm.icm.tasks;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxEvent;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxJSONResponse;
import com.box.sdk.EventListener;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.ecm.icm.boxeventhandlers.BaseHandler;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of Box EventListener interface.
 */

public class BoxEventListener implements EventListener {
	private static final String CLASS_NAME = "BoxEventsListener";
	//indicates a box event is a task completion event - box task subscribe to task completion event 
	private static final String TASK_COMPLETE_EVENT = "TASK_COMPLETION";
	//event stream position now
	private static long DEF_EVENT_STREAM_POSITION_NOW = -1;
	
	//Event count received from box
	private int EventCnt = 0;
	//logging object associated to the task class
	private Logger taskLogger;
	//list of box event handler objects
	private List<BaseHandler> boxEventHandlers;
	//Box connection
	private transient BoxAPIConnection boxConnection;
	//current stream position
	private long currentStreamPosition = DEF_EVENT_STREAM_POSITION_NOW;
	//target repository ID
	private String targetRepoId;
	//Listener task object
	private ListenerTask myController;
	//controller thread (i.e. the thread that run ListenerTask) 
	private Thread controllThread;
	
	BoxEventListener(BoxAPIConnection connection) {
		this.boxEventHandlers = null;
		this.boxConnection = connection;
	}
	
	BoxEventListener(BoxAPIConnection connection, List<BaseHandler> handlers, String repoId, ListenerTask listenerTask, Thread controller) {
		this.boxEventHandlers = handlers;
		this.boxConnection = connection;
		// listenerTask must be non-null; its logger is used for all logging in this class.
		this.taskLogger = listenerTask.get_Logger();
		this.targetRepoId = repoId;
		this.myController = listenerTask;
		this.controllThread = controller;
	}
	
	/**
	 * Get total events processed by this event handler.
	 * @return event count
	 */
	protected int eventCount() {
		return this.EventCnt;
	}
	
	/* (non-Javadoc)
	 * @see com.box.sdk.EventListener#onEvent(com.box.sdk.BoxEvent)
	 * Passes the box event to every handler that supports it.
	 */
	@Override
	public void onEvent(BoxEvent event) {
		final String functionName = "onEvent";
		String caseId = null;
		PCH.DurationRecorder recorder = null;
		String counterName = null;
		taskLogger.logp(Level.FINE, CLASS_NAME, functionName, "Start process box event:" + event.getType().name());
		taskLogger.logp(Level.FINE, CLASS_NAME, functionName, "Event SourceJson:" + event.getSourceJSON().toString());
		
		if (boxEventHandlers != null) {
			try {
				// Handlers run in list order, and one event can reach several handlers.
				Iterator<BaseHandler> iter = boxEventHandlers.iterator();
				while (iter.hasNext()) {
					BaseHandler eventHandler = iter.next();
					if (eventHandler.eventSupported(event)) {
						//lazy retrieve of case identifier to speed up the event processing time in case of no handler to be invoked 
						if (caseId == null) {
							caseId = this.getCaseIdentifier(event);
						}
						
						//instrument PCH
						counterName = eventHandler.getName() + "_HandlerInvocation";
						// A duration is recorded for each supporting handler, even when the case
						// id is missing.
						recorder = PCH.startRecordRPCDuration(
								targetRepoId, "ICMBoxPlugin Service", counterName);
						
						if (caseId != null) {
							taskLogger.logp(Level.FINE, CLASS_NAME, functionName, "Invoke handler:" + eventHandler.getName());
							try {
								eventHandler.processBoxEvent(event, caseId);
							} catch (Exception ex) {
								taskLogger.logp(Level.SEVERE, CLASS_NAME, functionName, "Error from Box Event processing", ex);
							}
						} else {
							//no exception thrown, just give warning
							taskLogger.logp(Level.WARNING, CLASS_NAME, functionName, "Unable to retrieve case identifier for this event:" + eventHandler.getName());
							taskLogger.logp(Level.WARNING, CLASS_NAME, functionName, "Handler will not be invoked for this event:" + eventHandler.getName());
						}
						
						// If processBoxEvent throws, the error is logged, these two calls still run
						// and the remaining handlers are still invoked.
						PCH.recordRPCEvent(targetRepoId, "ICMBoxPlugin Service", counterName);
						PCH.stopRecordDuration(recorder);
					}
				}
			} catch (Exception ex) {
				// The exception is logged rather than rethrown, so the count below still
				// increases.
				taskLogger.logp(Level.SEVERE, CLASS_NAME, functionName, "Error from Box Event processing", ex);
			}
		} 
		
		EventCnt++;
		taskLogger.logp(Level.FINE, CLASS_NAME, functionName, "Done process box event. Event count: " + String.valueOf(EventCnt));
	}

	/* (non-Javadoc)
	 * @see com.box.sdk.EventListener#onException(java.lang.Throwable)
	 * Stops the controller task when Box reports an exception.
	 */
	@Override
	public boolean onException(Throwable exception) {
		
		// Always true, whatever the exception.
		boolean retVal = true;
		taskLogger.logp(Level.SEVERE, CLASS_NAME, "onException", "Got exception from box:" + exception.getMessage());
		
		// Without a controller thread, the exception is only logged.
		if (controllThread != null) {
			if (this.myController != null) { 
				//stop the controller task to free the run thread from box 
				this.myController.setException(exception);
				this.myController.setStopFlag(true);
			}
			
			// The interrupt wakes the controller thread if it is blocked or sleeping.
			taskLogger.logp(Level.FINE, CLASS_NAME, "onException", "Stopping controller thread. ID: " + this.controllThread.getId());
			//send interrupt to controller thread
			controllThread.interrupt();
		}
		
		return retVal;
	}

	/*
	 * Records the stream position reported by Box as the current stream position.
	 */
	public void onNextPosition(final long position) {
		// Once set, getEventStreamPosition returns this value without a request.
		currentStreamPosition = position;
	}
	
	public long getEventStreamPosition() {
		// Only with no known position is Box asked for "now", so events before this moment are
		// skipped. On failure the value stays -1, and the next call tries again.
		if (this.currentStreamPosition == DEF_EVENT_STREAM_POSITION_NOW) {
			// The base URL is joined directly, so it must end with "/".
			String urlStr = this.boxConnection.getBaseURL() + "events?stream_position=now" ;
			try {
				URL url = new URL(urlStr);
				BoxAPIRequest boxRequest = new BoxAPIRequest(boxConnection, url, "GET");
				BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
				JsonObject jsonObject = JsonObject.readFrom(response.getJSON());
				currentStreamPosition = jsonObject.get("next_stream_position").asLong();
			} catch (Exception ex) {
				taskLogger.logp(Level.SEVERE, CLASS_NAME, "getEventStreamPosition", "Unexpected error while trying to get Box event position:" + ex.getMessage());
			}
			
			return currentStreamPosition;
		} else {
			return currentStreamPosition;
		} 
	}
	
	/**
	 * Get the box folder ID for collaboration associated with this item ID
	 * @param itemId .. item of the document
	 * @return collaboration folder ID, or null if it cannot be retrieved
	 */
	private String getBoxCollaborationFolderId(final String itemId) {
		String boxFolderId = null;
		
		try {
			BoxFile file = new BoxFile(this.boxConnection, itemId);
			List<BoxFolder.Info> pathInfo = file.getInfo().getPathCollection();
			//the collaboration folder is the entry at index 4 of the item's path collection
			BoxFolder.Info fInfo = pathInfo.get(4);
			boxFolderId = fInfo.getID();
		} catch (Exception ex) {
			// On failure, null is returned. retrieveCaseId then requests "folders/null/...", which
			// fails and yields no case id.
			Exception icmEx = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0816E.NO_COLLABORATION_FOLDER_FROM_BOX_EVENT_ERROR", ex, new Object[] { } );
			taskLogger.logp(Level.SEVERE, CLASS_NAME, "Unexpected error from Box Events Listener:", icmEx.getMessage());
		}
		
		return boxFolderId;
	}
	
	private String getBoxEventType(final BoxEvent boxEvent) {
		String eventName = boxEvent.getType().name();
		// The served SDK names the task assignment update event, which older ones reported as UNKNOWN.
		if (eventName.equalsIgnoreCase("UNKNOWN") || boxEvent.getType() == BoxEvent.Type.TASK_ASSIGNMENT_UPDATE) {
			//check to see if it's task completed event
			taskLogger.logp(Level.FINE, CLASS_NAME, "getBoxEventType", "Found UNKNOWN box event." );
			// An UNKNOWN event other than task_assignment is logged as SEVERE and its raw type is
			// returned.
			JsonObject value = boxEvent.getSourceJSON();
			eventName = value.getString("type", "");
			if (eventName.equalsIgnoreCase("task_assignment")) {
				//box task completed event has type of task_assignment
				taskLogger.logp(Level.FINE, CLASS_NAME, "getBoxEventType", "Found Box Task completion event." );
				return TASK_COMPLETE_EVENT;
			} else {
				taskLogger.logp(Level.SEVERE, CLASS_NAME, "Unexpected box event found:" , eventName);
			}
		} 
		
		return eventName;
	}
	
	/**
	 * main logic to get (ICM) case identifier from Box event
	 * For most events, getSourceJSON contains path collection -  array
	 * that can tell us whether this event is for IBM Case Manager related. Then we can translate 
	 * that path collection data to Box folder id (entry at index 4 of the path array). Box folder id 
	 * will be used to retrieve actual ICM Case ID from that folder's metadata.
	 * 
	 * For comment creation and task completion type events (box event type "unknown"), the collaboration
	 * folder ID is looked up from the path of the (box) item.  
	 *  
	 * @param event .. box event
	 * @return case ID
	 */
	private String getCaseIdentifier(BoxEvent event) {
		String cId = null;
		String boxCollaborationFid = null;
		
		// Short-circuiting means getBoxEventType runs only for UNKNOWN and task assignment update events.
		if ((event.getType() == BoxEvent.Type.COMMENT_CREATE) || 
				((event.getType() == BoxEvent.Type.UNKNOWN || event.getType() == BoxEvent.Type.TASK_ASSIGNMENT_UPDATE)
						&& (getBoxEventType(event).equalsIgnoreCase(TASK_COMPLETE_EVENT))))
		{
			//for this type of event, we cannot get collaboration folder ID from path collection, 
			//need to call BOX API to retrieve it.
			String itemId = ((JsonObject)event.getSourceJSON().get("item")).getString("id", "");		
			boxCollaborationFid = getBoxCollaborationFolderId(itemId);
			cId = retrieveCaseId(boxCollaborationFid);
		} else {
	
			try {		
				JsonObject pathInfo = (JsonObject)event.getSourceJSON().get("path_collection");
				JsonArray pathNodes = (JsonArray)pathInfo.get("entries");
				// Missing "entries" gives a null case id without logging; a missing
				// path_collection throws and is logged below.
				if (pathNodes != null) {
					JsonObject ICMRoot = (JsonObject)pathNodes.get(1);
					String icmRootFolderName = ICMRoot.getString("name", "");
					// Only paths whose second entry is named "IBM Case Manager" (ignoring case)
					// count as case items. Others give null silently.
					if (icmRootFolderName.equalsIgnoreCase("IBM Case Manager")) {
						// A missing id yields "", producing a metadata URL with an empty folder
						// segment.
						boxCollaborationFid = ((JsonObject)pathNodes.get(4)).getString("id", "");
						
						cId = retrieveCaseId(boxCollaborationFid);
					}
				}
			} catch (Exception ex) {
				Exception icmEx = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0816E.NO_COLLABORATION_FOLDER_FROM_BOX_EVENT_ERROR", ex, new Object[] { } );
				taskLogger.logp(Level.SEVERE, CLASS_NAME, "Unexpected error from Box Events Listener:", icmEx.getMessage());
			}
		}
		
		return cId;
	}
	
	/**
	 * Get Case Identifier from Box collaboration folder ID
	 * @param boxFid .. Box collaboration folder ID
	 */
	private String retrieveCaseId(final String boxFid) {
		// The metadata template key, looked up in the enterprise scope.
		String boxTemplateId = "CmAcmBoxCollaborationTemplate";
		String cId = null;
		
		String folderMetadataRequestStr = generateFolderMetadataRequest(boxFid, boxTemplateId);
		try {
			URL url = new URL(folderMetadataRequestStr);
			BoxAPIRequest boxRequest = new BoxAPIRequest(this.boxConnection, url, "GET");
			
			BoxJSONResponse response = (BoxJSONResponse) boxRequest.send();
						
			// Template fields appear as top-level keys. If CmAcmCaseIdentifier is absent, the case
			// id is null.
			JSONObject jsonTemplateReturned = (JSONObject)OrderedJSONObject.parse(response.getJSON());
			
			cId = (String)jsonTemplateReturned.get("CmAcmCaseIdentifier");
		} catch (Exception ex) {
			Exception icmEx = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0815E.NO_CASE_ID_FROM_BOX_EVENT_ERROR", ex, new Object[] { } );
			taskLogger.logp(Level.SEVERE, CLASS_NAME, "Unexpected error from Box Events Listener:", icmEx.getMessage());
		}
		
		return cId;
	}
	
	private String generateFolderMetadataRequest(String folderId, String templateId) {
		// Folder "123" gives the base URL followed by
		// "folders/123/metadata/enterprise/CmAcmBoxCollaborationTemplate".
		StringBuilder strBuilder = new StringBuilder(this.boxConnection.getBaseURL());
		strBuilder.append("folders");
		strBuilder.append("/").append(folderId);
		strBuilder.append("/").append("metadata");
		strBuilder.append("/").append("enterprise");
		strBuilder.append("/").append(templateId);
		
		return strBuilder.toString();
	}
}
