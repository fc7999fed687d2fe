/*
 * Turns JSON objects into Case Management tasks, cases and external document references.
 * taskFromJSON picks an action from "taskAction", or infers "update" when only "taskId" is present
 * and "create" otherwise. Non-create actions fetch the existing task and may apply a state change,
 * while create builds a pending task on a case found by id or by identifier. caseFromJSON either
 * wraps an existing case by id or creates a pending case of the named type, optionally recorded as
 * split from a source case. Both methods then copy the "properties" array into the object's
 * properties through the same value-conversion loop.
 */
package com.ibm.casemgmt.api.ibmjson;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.CaseType;
import com.ibm.casemgmt.api.ExternalDocumentReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.properties.CaseMgmtProperties;
import com.ibm.casemgmt.api.tasks.Task;
import com.ibm.casemgmt.intgimpl.PropertyValueHolder;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class IBMJSONObjectFactory {

  // keys/values for task JSON
  private static final String JSON_KEY_TASK_ACTION = "taskAction";
  private static final String JSON_KEY_TASKID = "taskId";
  private static final String JSON_KEY_TASKTYPENAME = "taskTypeName";
  private static final String JSON_KEY_CASEID = "caseId";
  private static final String JSON_KEY_PROPERTIES = "properties";
  
  private static final String JSON_KEY_TASKNAME = "taskName";

  private static final String JSON_KEY_NAME = "name";  
  private static final String JSON_KEY_VALUE = "value";  
  private static final String JSON_KEY_CARDINALITY = "cardinality";  
  private static final String JSON_KEY_LAUNCH_STEP = "launchStep";  
  private static final String JSON_KEY_SYSTEM_PROPERTIES = "systemProperties";
  private static final String JSON_KEY_WORK_OBJECT_NUMBER = "workObjectNumber";
  
  private static final String JSON_VALUE_CREATE = "create";
  private static final String JSON_VALUE_UPDATE = "update";
  private static final String JSON_VALUE_START = "start";
  private static final String JSON_VALUE_STOP = "stop";
  private static final String JSON_VALUE_RESTART = "restart";
  private static final String JSON_VALUE_ENABLE = "enable";
  private static final String JSON_VALUE_DISABLE = "disable";
  private static final String JSON_VALUE_COMPLETE = "complete";

  // keys for case JSON
  private static final String JSON_KEY_CASETYPENAME = "caseTypeName";
  private static final String JSON_KEY_SPLIT_DOC_FILING = "splitDocFiling";
  private static final String JSON_KEY_SPLIT_DESCRIPTION = "splitDescription";
  private static final String JSON_KEY_SPLIT_SOURCE = "splitSource";
  private static final String JSON_KEY_FOLDER_NAME = "folderName";
  private static final String JSON_KEY_DOCUMENT_ID = "documentId";
  private static final String JSON_KEY_EXTERNAL_DATA_IDENTIFIER = "externalDataIdentifier";

  // keys/values for external document JSON
  private static final String JSON_KEY_EXT_DOC_ID = "extDocumentId";
  private static final String JSON_KEY_EXT_REPO_INFO = "extRepositoryInfo";
  private static final String JSON_KEY_EXT_REPO_TYPE = "extRepositoryType";
  private static final String JSON_KEY_PARENT_FOLDER_ID = "parentFolderId";
  private static final String JSON_KEY_EXT_DOC_NAME = "extDocName";

  /**
   * Private constructor, so the class is used only through its static methods.
   */
  private IBMJSONObjectFactory() { }

  public static Task taskFromJSON(ObjectStoreReference objStore, JSONObject taskJSON) {

    String taskId;

    String taskAction;

    // An explicit "taskAction" wins even when "taskId" is also present; for example {"taskId":
    // ...} alone resolves to "update", and JSON with neither key resolves to "create". Actions are
    // compared ignoring case, so "Create" also takes the create branch.
    if (taskJSON.containsKey(JSON_KEY_TASK_ACTION)) {
      taskAction = (String) taskJSON.get(JSON_KEY_TASK_ACTION);
    }
    else if (taskJSON.containsKey(JSON_KEY_TASKID)) {
      // if no "taskAction" key, then default to using update action
      taskAction = JSON_VALUE_UPDATE;
    }
    else {
      // otherwise, this must be taskAction "create"
      taskAction = JSON_VALUE_CREATE;
    }

    Task t;

    // building or updating a dispatched task from JSON
    if (!taskAction.equalsIgnoreCase(JSON_VALUE_CREATE)) {

      // Every non-create action, including "update" and unrecognized values, reads "taskId" and
      // parses it as an Id, so that key must hold a valid id string.
      taskId = (String) taskJSON.get(JSON_KEY_TASKID);

      // After the fetch, only the six values start, stop, restart, enable, disable and complete
      // call a state setter; "update" and any other value match none, so the task only gets the
      // name and property changes below.
      t = Task.fetchInstance(objStore, new Id(taskId));

      // update with the taskAction
      if (taskAction.equalsIgnoreCase(JSON_VALUE_START))
        t.setStarted();
      else if (taskAction.equalsIgnoreCase(JSON_VALUE_STOP))	
        t.setStopped();
      else if (taskAction.equalsIgnoreCase(JSON_VALUE_RESTART))
        t.setRestarted();
      else if (taskAction.equalsIgnoreCase(JSON_VALUE_ENABLE))
        t.setEnabled();
      else if (taskAction.equalsIgnoreCase(JSON_VALUE_DISABLE))
        t.setDisabled();
      else if (taskAction.equalsIgnoreCase(JSON_VALUE_COMPLETE))
        t.setCompleted();
    }

    // building a pending task for dispatch from JSON
    else {

      String taskTypeName = (String) taskJSON.get(JSON_KEY_TASKTYPENAME);
      
      String caseId = (String) taskJSON.get(JSON_KEY_CASEID);

      Case caseInst = null;
      // "caseId" may be a GUID-style id, which is wrapped without a fetch, or a case identifier,
      // which is resolved by a lookup on the object store.
      if (Id.isId(caseId)) {
        caseInst = Case.getFetchlessInstance(objStore, new Id(caseId));
      }
      else {
        caseInst = Case.fetchInstanceFromIdentifier(objStore, caseId);
      }

      // Creates a pending task of the named task type attached to that case.
      t = Task.createPendingInstance(taskTypeName, caseInst);

      // check task for LaunchStep, initialize LaunchStep	
      if (t.isLaunchStepRequired()) {	
        // The "launchStep" object is needed only when the task requires a launch step; if it is
        // missing, an IllegalStateException is thrown. It must also contain a "systemProperties"
        // object holding "workObjectNumber".
        JSONObject launchStepJson =	
          (JSONObject) taskJSON.get(JSON_KEY_LAUNCH_STEP);	
        if (launchStepJson == null) {	
          throw new IllegalStateException();	
        }	
        JSONObject sysProps =	
          (JSONObject) launchStepJson.get(JSON_KEY_SYSTEM_PROPERTIES);	
        String workObjectNumber =	
          (String) sysProps.get(JSON_KEY_WORK_OBJECT_NUMBER);	
        t.initializeInProgressLaunchStep(workObjectNumber);	
      }	
    }

    // get the name from JSON, set the name on the Task
    String taskName = (String) taskJSON.get(JSON_KEY_TASKNAME);
    // Runs for every action, so JSON without "taskName" passes null to setName.
    t.setName(taskName);

    // get the CaseMgmtProperties from the task
    CaseMgmtProperties cmgmtProperties = t.getProperties();

    // get the JSONArray of properties from the task JSON
    JSONArray properties = (JSONArray) taskJSON.get(JSON_KEY_PROPERTIES);

    // The "properties" array is iterated directly; each element is an object with a "name" and an
    // optional "value".
    Iterator<JSONObject> it = properties.iterator();

    while (it.hasNext()) {	
      JSONObject property = it.next();	
      String name = (String) property.get(JSON_KEY_NAME);	
      // Names the task does not support are skipped without error, so extra properties in the JSON
      // are ignored rather than rejected.
      if (cmgmtProperties.supportsProperty(name)) {	
        PropertyDescription propDesc = cmgmtProperties.getPropertyDescription(name);	
        Object jsonVal = property.get(JSON_KEY_VALUE);	
        Object val = null;	
        if (jsonVal != null) {	
          // The holder is always built with single cardinality, even for arrays. Each array item
          // is converted one at a time and collected, so ["Applicant A", "Applicant B"] becomes a
          // two-element list of converted values. Any "cardinality" key in the JSON is never read.
          PropertyValueHolder singleValHolder = PropertyValueHolder.createHolder(	
            propDesc.get_DataType(), Cardinality.SINGLE, false/*mutableDates*/);	
          if (jsonVal instanceof JSONArray) {	
            List multiVals = new ArrayList();	
            JSONArray jsonArray = (JSONArray) jsonVal;	
            Iterator<?> itemsIt = jsonArray.iterator();	
            while (itemsIt.hasNext()) {	
              Object item = itemsIt.next();	
              // The same holder is reused for every item; getValue is read right after each set,
              // so each converted value is added before the next item is set.
              singleValHolder.setObjectValue(item);	
              multiVals.add(singleValHolder.getValue());	
            }	
            val = multiVals;	
          }	
          else {	
            singleValHolder.setObjectValue(jsonVal);	
            val = singleValHolder.getValue();	
          }	
        }	
        // An absent or null "value" still writes null, clearing that property on the task.
        cmgmtProperties.putObjectValue(name, val);	
      }	
    }	

    return t;
  }

  public static Case caseFromJSON(ObjectStoreReference objStore, JSONObject caseJSON) {

    Id caseId = null;
    String strCaseId = null;

    if (caseJSON.containsKey(JSON_KEY_CASEID)) {
      strCaseId = (String) caseJSON.get(JSON_KEY_CASEID);
    }
    // An empty "caseId" string counts as absent, so {"caseId": ""} creates a new pending case
    // instead of wrapping an existing one.
    if (strCaseId != null && strCaseId.length() > 0) {
      caseId = new Id(strCaseId);
    }

    Case caseObj;

    // We have a Case Id
    if (caseId != null) {
      // With an id, "caseTypeName" and the split keys are never read; only the external data
      // identifier and the properties are applied.
      caseObj = Case.getFetchlessInstance(objStore, caseId);
    }

    // No case Id
    else {

      String caseTypeName = (String) caseJSON.get(JSON_KEY_CASETYPENAME);

      /* Case Management Create pending transaction looks like:
       * {
       *   "caseTypeName" : "LoanRequest",
       *   "properties" : [
       *       {
       *           "name" : "LoanNumber",
       *         "value" : "LoanRequest101"
       *       },
       *       {
       *           "name" : "ApplicantName",
       *           "value" : ["Applicant A", "Applicant B"],
       *           "cardinality" : "MULTI"
       *       }
       *    ],
       *
       *   "splitSource" : "000000000000000000000000000001",  // case GUID
       *   "splitDescription" : "a description of why the split occurred",
       *   "splitDocFiling" : [
       *       {
       *         "folderName" : "/mydocs",
       *         "documentId" : "{GUID for the source document VSId}"
       *       }
       *     ],
       *   "externalDataIdentifier" : "4376"
       * }
      */
      CaseType caseType = CaseType.fetchInstance(objStore, caseTypeName);
      // Creates a pending case of the case type that was fetched by its name.
      caseObj = Case.createPendingInstance(caseType);

      // There may or may not be a split source case - if there is, 
      // this case is the other case of a split scenario... create a split
      if (caseJSON.containsKey(JSON_KEY_SPLIT_SOURCE) && caseJSON.get(JSON_KEY_SPLIT_SOURCE) != null) {

     // This runs only when "splitSource" is present and non-null; its value is parsed as the Id of
     // the source case.
     String splitSourceId = (String) caseJSON.get(JSON_KEY_SPLIT_SOURCE);
     Case splitSourceCase = Case.getFetchlessInstance(objStore, new Id(splitSourceId));

     // The description defaults to the empty string when the key is absent.
     String description = "";
     if (caseJSON.containsKey(JSON_KEY_SPLIT_DESCRIPTION)) {
       description = (String) caseJSON.get(JSON_KEY_SPLIT_DESCRIPTION);
     }

     List<String> foldersToBeFiled = new ArrayList<String>();
     if (caseJSON.containsKey(JSON_KEY_SPLIT_DOC_FILING)) {
       JSONArray docFiling = (JSONArray) caseJSON.get(JSON_KEY_SPLIT_DOC_FILING);
       Iterator<JSONObject> folderIt = docFiling.iterator();
       while (folderIt.hasNext()) {
         JSONObject jo = folderIt.next();
         String folderName = (String) jo.get(JSON_KEY_FOLDER_NAME);
         String docVsId = (String) jo.get(JSON_KEY_DOCUMENT_ID);
         // Each filing entry is encoded as "folderName=documentId"; for example, folder "/mydocs"
         // with document id X gives "/mydocs=X".
         foldersToBeFiled.add(folderName + '=' + docVsId);
       }
     }

     caseObj.setSplit(splitSourceCase, description, foldersToBeFiled);

      }

    }

    String externDataIdent = null;
    if (caseJSON.containsKey(JSON_KEY_EXTERNAL_DATA_IDENTIFIER)) {
      externDataIdent = (String) caseJSON.get(JSON_KEY_EXTERNAL_DATA_IDENTIFIER);
    }

    // The external data identifier is applied to both new and existing cases, but only when the
    // key holds a non-null value.
    if (externDataIdent != null) {
      caseObj.setExternalDataIdentifier(externDataIdent);
    }

     // get the CaseMgmtProperties from the Case
    CaseMgmtProperties cmgmtProperties = caseObj.getProperties();

    // get the JSONArray of properties from the Case JSON
    JSONArray properties = (JSONArray) caseJSON.get(JSON_KEY_PROPERTIES);

    Iterator<JSONObject> it = properties.iterator();

    // Same conversion as in taskFromJSON: unsupported names are skipped, arrays become lists of
    // values converted one by one, and a missing value clears the property.
    while (it.hasNext()) {	
      JSONObject property = it.next();	
      String name = (String) property.get(JSON_KEY_NAME);	
      if (cmgmtProperties.supportsProperty(name)) {	
        PropertyDescription propDesc = cmgmtProperties.getPropertyDescription(name);	
        Object jsonVal = property.get(JSON_KEY_VALUE);	
        Object val = null;	
        if (jsonVal != null) {	
          PropertyValueHolder singleValHolder = PropertyValueHolder.createHolder(	
            propDesc.get_DataType(), Cardinality.SINGLE, false/*mutableDates*/);	
          if (jsonVal instanceof JSONArray) {	
            List multiVals = new ArrayList();	
            JSONArray jsonArray = (JSONArray) jsonVal;	
            Iterator<?> itemsIt = jsonArray.iterator();	
            while (itemsIt.hasNext()) {	
              Object item = itemsIt.next();	
              singleValHolder.setObjectValue(item);	
              multiVals.add(singleValHolder.getValue());	
            }	
            val = multiVals;	
          }	
          else {	
            singleValHolder.setObjectValue(jsonVal);	
            val = singleValHolder.getValue();	
          }	
        }	
        cmgmtProperties.putObjectValue(name, val);	
      }	
    }

    return caseObj;
  }

  // Construct a pending ExternalDocumentReference from JSON
  public static ExternalDocumentReference externalDocumentReferenceFromJSON(ObjectStoreReference objStore, JSONObject extDocJSON) {

    String extDocName = (String) extDocJSON.get(JSON_KEY_EXT_DOC_NAME);

    String extDocId = (String) extDocJSON.get(JSON_KEY_EXT_DOC_ID);

    String extReposInfo = (String) extDocJSON.get(JSON_KEY_EXT_REPO_INFO);

    // Accepts any JSON number; intValue drops a fractional part, so 2.0 becomes 2.
    int extReposType =  ((Number) extDocJSON.get(JSON_KEY_EXT_REPO_TYPE)).intValue();

    String parentFolderId = (String) extDocJSON.get(JSON_KEY_PARENT_FOLDER_ID);

    // The parent folder id string is parsed as an Id, and all five values read above are passed to
    // the pending reference.
    return ExternalDocumentReference.createPendingInstance(objStore, new Id(parentFolderId),
      extDocName, extDocId, extReposInfo, extReposType);
  }    

}
