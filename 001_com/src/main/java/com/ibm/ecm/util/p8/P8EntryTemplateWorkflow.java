package com.ibm.ecm.util.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.core.Versionable;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.ecm.serviceability.Logger;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWException;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWRoster;
import filenet.vw.api.VWRosterQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkflowSignature;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * This class is used by Entry Template to work with workflows
 *
 */
public class P8EntryTemplateWorkflow {
	
	public static final String ENTRY_TEMPLATE_MODE = "et";
	
	//Tells us if ET is in current mode or release mode
	public static final String CURRENT = "current";
	public static final String RELEASE = "release";
	
	//property holding the number of the workflow launched by the ET
	public static final String ENTRY_TEMPLATE_LAUNCH_WORKFLOW_NUMBER = "EntryTemplateLaunchedWorkflowNumber";
	
	//publishing style key words
	public static final String STYLE_APROVAL = "Approval";
	public static final String STYLE_SEQUENCE = "Sequence";
	public static final String STYLE_DESIGNER = "Designer";
	
	//workflow fields
	public static final String WORKFLOW_GROUP = "WorkflowGroup";
	public static final String VOTING_TOTAL = "VotingTotal";

	
	/**
	 * create the workflow
	 * @param request the servlet request
	 * @param vwSession a VWSession
	 * @param workflowVersion workflow version
	 * @param subject subject of the workflow
	 * @param attachment an attachment
	 * @param workClassName class name of the workflow
	 * @return the step element of the new workflow, or null if the workflow version is invalid
	 * @throws Exception
	 */
	public static VWStepElement createWorkflow(HttpServletRequest request, VWSession vwSession, 
										String workflowVersion, String subject, VWAttachment attachment, 
											String workClassName) throws Exception {
			final String methodName = "createWorkflow";
	        Logger.logEntry(P8EntryTemplateWorkflow.class, methodName, request);
	        VWStepElement stepElement = null;

	        // A non-empty workClassName wins over workflowVersion. It is used even when
	        // workflowVersion fails the identifier check.
	        if (vwSession.checkWorkflowIdentifier(workflowVersion)
	        			|| (workClassName != null && workClassName.length() > 0)) {
	        	

		        if (workClassName != null && workClassName.length() > 0) {
		            // The workflow is created from the signature's name, not from the class name
		            // passed in.
		            VWWorkflowSignature workflowSignature = vwSession.fetchWorkflowSignature(workClassName);
		            String name = workflowSignature.getName();
	
	                stepElement = vwSession.createWorkflow(name);
				}
				else
		            stepElement = vwSession.createWorkflow(workflowVersion);
	            
		        if (subject != null && subject.length() > 0)
		            stepElement.setParameterValue("F_Subject", subject, true);
		        
	            String mainAttachmentParameterName = null;
	            // An exception reading F_MAINATTACHMENT is swallowed, so a definition without it still
	            // returns the step element. The attachment is only added when both the parameter
	            // name and the attachment are present.
	            try {
		            mainAttachmentParameterName = (String) stepElement.getParameterValue("F_MAINATTACHMENT");
		            if (mainAttachmentParameterName != null && attachment != null) {
		            	VWParameter mainAttachmentParameter = stepElement.getParameter(mainAttachmentParameterName);
		            	
			            if (mainAttachmentParameter != null)
			                P8Workflow.addMainAttachment(request, stepElement, mainAttachmentParameter, attachment, mainAttachmentParameterName);
		            }
	            } catch (Exception e){
	            	//Design doesn't have the main attachement in the workflow definition
	            	if (mainAttachmentParameterName != null) throw e;
	            }

	        } else {
	        	// stepElement stays null and is returned as null.
	        	Logger.logDebug(P8EntryTemplateWorkflow.class, methodName, request, "Invalid workflow version = " + workflowVersion);
	        }
	        Logger.logExit(P8EntryTemplateWorkflow.class, methodName, request);
	        return stepElement;
	}

	
	/**
	 * Finds the attachment id from the passed in uuid
	 * @param request the servlet request
	 * @param p8Connection a P8Connection class
	 * @param objectStoreName the object store name
	 * @param objectType the type of the object
	 * @param objectLabel the label of the object
	 * @param objectId the id of the object
	 * @return attachment id
	 */
	public static String getAttachmentId (HttpServletRequest request, P8Connection p8Connection, String objectStoreName, String objectType, 
																String objectLabel, String objectId){
		final String methodName = "getAttachmentId";
		Logger.logEntry(P8EntryTemplateWorkflow.class, methodName, request);
		
		// Objects other than documents are attached by the id as given.
		String id = objectId;
		
		// documents are attached by their version series id
        if (objectType.equals("document"))
        	id = P8EntryTemplateWorkflow.getVsIdFromId(request, p8Connection, objectStoreName, objectId);

        // id is null when a document has no version series, and it is passed on as null.
        String attachmentId = P8Workflow.getWorkflowAttachmentId(objectStoreName, id, objectLabel, objectType);        
        Logger.logDebug(P8EntryTemplateWorkflow.class, methodName, request, "Attachment id = " + attachmentId);
		
		Logger.logExit(P8EntryTemplateWorkflow.class, methodName, request);
		
		return attachmentId;
	}
	
	
	/**
	 * Gets the vsId associated with the objectID
	 * @param request the servlet request
	 * @param p8Connection a P8Connection class
	 * @param objectStoreName the object store name
	 * @param id objectId to use to get the Vsid
	 * @return vsid
	 */
	public static String getVsIdFromId(HttpServletRequest request, P8Connection p8Connection, String objectStoreName, String id){
		final String methodName = "getVsIdFromId";
		Logger.logEntry(P8EntryTemplateWorkflow.class, methodName, request);
		String vsId = null;
		
		if (id != null){
			Logger.logDebug(P8EntryTemplateWorkflow.class, methodName, request, "Get vsId from id = " + id + ", os = " + objectStoreName);
			// fetch the object store
			ObjectStore os = P8Util.getObjectStore(p8Connection,objectStoreName);
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(1, null, null, "VersionSeries", null);
			pf.addIncludeProperty(1, null, null, "Id", null);
			Document doc = Factory.Document.fetchInstance(os, new Id(id), pf);
			if ( doc != null ) {
				VersionSeries versionSeries = doc.get_VersionSeries();
				if ( versionSeries != null ) {
					vsId = versionSeries.get_Id().toString();
					Logger.logDebug(P8EntryTemplateWorkflow.class, methodName, request, "vi id = " + vsId);
				}
					
			}
		}
		
		Logger.logExit(P8EntryTemplateWorkflow.class, methodName, request);
		return vsId;
	}
	

	/**
	 * Saves the workflow number associated with the publish style forms.
	 * Saves to the current version when only the vs id is given.
	 * @param request the servlet request
	 * @param p8Connection a P8Connection class
	 * @param objectStoreName the objectstore name
	 * @param objectId the objects uuid
	 * @param vsId vs id
	 * @param workflowNumber workflow number
	 */
	public static void saveWorkflowNumber(HttpServletRequest request, P8Connection p8Connection, String objectStoreName, String objectId, String vsId, String workflowNumber){
		final String methodName = "saveWorkflowNumber";
		Logger.logEntry(P8EntryTemplateWorkflow.class, methodName, request);
		// fetch the object store
		ObjectStore os = P8Util.getObjectStore(p8Connection, objectStoreName);
		
		// Fetch the document with the passed properties
        Id id = null;
        // objectId takes precedence. vsId is only used when objectId is null, and it resolves to
        // the id of the current version.
        if(objectId == null && vsId != null) {
        	id = new Id(vsId);
        	VersionSeries versionSeries = Factory.VersionSeries.getInstance(os, id);
        	// getInstance gives an unfetched reference, so CurrentVersion is fetched explicitly
        	// before it is read.
        	versionSeries.fetchProperty("CurrentVersion", null);
            Versionable currentVersionObject = versionSeries.get_CurrentVersion();
            Document document = (Document) currentVersionObject;
            id = document.get_Id();
            
        } else  {
        	id = new Id(objectId);
        }
        
        //Get the document
        Document doc = (Document) os.getObject("Document", id);

        Properties props = doc.getProperties();
        props.putValue(P8CustomPropertyNames.ENTRY_TEMPLATE_LAUNCHED_WORKFLOW_NUMBER, workflowNumber);
        
		doc.save(RefreshMode.NO_REFRESH);
		Logger.logExit(P8EntryTemplateWorkflow.class, methodName, request);
	}
	
	
	/**
	 * Checks to see if a workflow is running or not.
	 * If there is workflow number associated with the object then check the process engine to see 
	 * if there's a workflow attached to the id
	 * @param request the servlet request
	 * @param p8Connection a P8Connection class
	 * @param objectStoreName the object store name
	 * @param objectId the id of the object
	 * @return true or false
	 */
	public static boolean isWorkflowRunning (HttpServletRequest request, P8Connection p8Connection, String objectStoreName, String objectId){
		final String methodName = "isWorkflowRunning";
		Logger.logEntry(P8EntryTemplateWorkflow.class, methodName, request);
		
		boolean workflowRunning = false;
		
		// Any failure, including a missing document or no process engine session, yields false
		// instead of an exception.
		try {
			ObjectStore os = P8Util.getObjectStore(p8Connection, objectStoreName);
			
	        PropertyFilter pf = new PropertyFilter();
	        // Only the workflow number property is fetched.
	        pf.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, ENTRY_TEMPLATE_LAUNCH_WORKFLOW_NUMBER, null));
	        Document doc = (Document) os.fetchObject("Document", objectId, pf);
	        Properties props = doc.getProperties();
	        String workflowNumber = (String) props.getStringValue(ENTRY_TEMPLATE_LAUNCH_WORKFLOW_NUMBER);
	        
	        // No stored number means no workflow was launched, so the process engine is not
	        // contacted.
	        if(workflowNumber != null && workflowNumber.length() > 0){
	        	VWSession vwSession = P8Workflow.getVWSession(p8Connection, request);
	        	Logger.logDebug(P8EntryTemplateWorkflow.class, methodName, request, "Check if the workflow is running, workflowNumber = " + workflowNumber);
	        	workflowRunning = isWorkflowRunningOnProcessEngine (request, p8Connection, vwSession, workflowNumber);	
	        	if (workflowRunning)
	        		Logger.logDebug(P8EntryTemplateWorkflow.class, methodName, request, "Workflow is running");
	        }
		} catch (Exception e) {
        	Logger.logDebug(P8EntryTemplateWorkflow.class, methodName, request, "Failed to determine if the workflow is running.");
		}
			
		Logger.logExit(P8EntryTemplateWorkflow.class, methodName, request);
		
		return workflowRunning;
	}
	
	
	/**
	 * Determine if the workflow is running on the process engine.
	 * @param request the servlet request
	 * @param p8Connection a P8Connection class
	 * @param vwSession a VWSession
	 * @param workflowNumber workflow number
	 * @return true is workflow is running, false otherwise
	 * @throws Exception
	 */
	private static boolean isWorkflowRunningOnProcessEngine (HttpServletRequest request, P8Connection p8Connection, VWSession vwSession, 
																String workflowNumber) throws Exception {
		final String methodName = "isWorkflowRunningOnProcessEngine";
		Logger.logEntry(P8EntryTemplateWorkflow.class, methodName, request);
		
		// The value "Designer" counts as running without any roster query.
		if (workflowNumber.equalsIgnoreCase(STYLE_DESIGNER))
			return true;
			
		String[] rosterNames = vwSession.fetchRosterNames(false);
		String queryParameters = "F_TrackerStatus=0";

        // The same array is passed as both lower and upper bound, so the query matches exactly
        // this number.
        Object[] minMaxValues = new Object[1];
        
		// database type 2 needs the workflow number as a hex literal
		if (vwSession.getDatabaseType() == 2)
			minMaxValues[0] = "0x" + workflowNumber;
		else
			minMaxValues[0] = workflowNumber;	    
		
        int queryFlags = 100;
        // Rosters are checked in turn, and the first match returns true. A VWException on one
        // roster is logged and the scan moves on to the next.
        for (int i = 0; i < rosterNames.length; i++) {
            String rosterName = rosterNames[i];
            VWRoster vwRoster = vwSession.getRoster(rosterName);
            
            try {
                VWRosterQuery query = vwRoster.createQuery("F_WorkFlowNumber", minMaxValues, minMaxValues, queryFlags, queryParameters, null, 4);
                if (query != null && query.hasNext()){
                	Logger.logExit(P8EntryTemplateWorkflow.class, methodName, request);
                    return true;
                }
            } catch (VWException ex) {
                Logger.logDebug(P8EntryTemplateWorkflow.class, methodName, request, "Error running query for running workflow, message = " + ex.getLocalizedMessage());
                //If the query fails then there must not be a running workflow
            }
        }
        Logger.logExit(P8EntryTemplateWorkflow.class, methodName, request);
        return false;
    }
	

}
