/*
 * Reads process applications, their installed snapshots and exposed processes from a process
 * server, and turns the JSON replies into read-only Java objects. Each public fetch method sends
 * one request through a new OneBPMRequestHandler using the inherited connection info. It then
 * passes the reply to preProcessResponse, which throws on error statuses and returns a status code
 * with the parsed JSON. A 200 status is parsed through getDataPayloadObject into ProcessApp,
 * Snapshot or Process objects, and 204 gives an empty list or a not-found error. JSON and date
 * parsing failures are rethrown as the external-error CaseMgmtException, and instances come only
 * from getFetchlessProcessServer.
 */
package com.ibm.casemgmt.onebpm;

import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Object representing the Process Server. It fetches the process applications
 * and the exposed processes from the server.
 *
 */
public final class ProcessServer extends ResourceObject
{
    /**
     * The logger is looked up under the API category name, not this class's name, so its entries
     * appear under that category.
     */
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Used as the class label in the entering and exiting trace calls of the public fetch methods.
     */
    private static final String CLASS_NAME = "ProcessServer";

    /**
     * Keys read from each entry of the process application array under the payload's data object.
     */
    private final static String PROCESSAPPSLIST = "processAppsList";
    private final static String SHORTNAME = "shortName";
    private final static String NAME = "name";
    private final static String DESCRIPTION = "description";
    private final static String DEFAULTVERSION = "defaultVersion";
    /**
     * The installed snapshot array is optional; the keys after it are read from each snapshot
     * entry, and the identifier key is the upper-case "ID".
     */
    private final static String INSTALLEDSNAPSHOTS = "installedSnapshots";
    private final static String ACRONYM = "acronym";
    private final static String ACTIVE = "active";
    private final static String ID = "ID";
    private final static String ACTIVESINCE = "activeSince";

    /**
     * Keys read from the exposed process reply: the item array and the five fields that
     * generateProcess requires on each item.
     */
    private final static String EXPOSEDITEMLIST = "exposedItemsList";
    private final static String ITEMID = "itemID";
    private final static String ITEMREFERENCE = "itemReference";
    private final static String SNAPSHOTID = "snapshotID";
    private final static String DISPLAY = "display";
    private final static String TIP = "tip";

	/**
	 * 'T' and 'Z' are quoted, so the trailing Z is matched as text, not as a zone;
	 * convertStringToDate supplies UTC as the zone.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String UTC = "UTC";

    /**
     * A 204 means the server has nothing to list: the list fetches return an empty list and the
     * by-name and by-acronym lookups throw not-found.
     */
    private static final int RESPONSE_CODE_NO_CONTENT = 204;

    /**
     * Shared unmodifiable empty lists returned for 204 replies, so each such call returns the same
     * instance and callers cannot add to it.
     */
    private static final List<ProcessApp> EMPTY_PROCESSAPPS_LIST= Collections.unmodifiableList( new ArrayList<ProcessApp>());
    private static final List<Process> EMPTY_PROCESSES_LIST= Collections.unmodifiableList( new ArrayList<Process>());
    
    /**
     * Process Application object.
     * It contains information about a process application, e.g.,  name, description, etc.
     */
    public final static class ProcessApp
    {
        private final String shortName;
        private final String name;
        private final String description;
        private final String defaultVersion;
        /**
         * The unmodifiable list built by generateProcessApp in server order; it is empty when the
         * entry has no installed snapshot array.
         */
        private final List<Snapshot> snapshots;
        /**
         * Either the snapshot whose name equals defaultVersion or, failing that, the latest active
         * one; it is null if there are no snapshots or none is active.
         */
        private final Snapshot defaultSnapshot;
        
        /**
         * Constructor
         * 
         * @param shortName
         * @param name
         * @param description
         * @param defaultVersion
         * @param defaultSnapshot
         * @param snapshots
         */
        private ProcessApp(String shortName, String name, String description, String defaultVersion, Snapshot defaultSnapshot, List<Snapshot> snapshots) {
            this.shortName = shortName;
            this.name = name;
            this.description = description;
            this.defaultVersion = defaultVersion;
            this.defaultSnapshot = defaultSnapshot;
            this.snapshots = snapshots;
        }

        public String getShortName() {
            return shortName;
        }
        
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getDefaultVersion() {
            return defaultVersion;
        }

        public Snapshot getDefaultSnapshot() {
            return defaultSnapshot;
        }

        public List<Snapshot> getSnapshots() {
            return snapshots;
        }
    }
    
    /**
     * Snapshot object.
     * It contains information about a snapshot, e.g., name, acronym, etc.
     *  
     */
    public final static class Snapshot
    {
        private final String name;
        private final String acronym;
        private final boolean active;
        private final String id;
        /**
         * Raw timestamp text in DATE_FORMAT; null for inactive snapshots, because generateSnapshot
         * reads it only when active is true.
         */
        private final String activeSince;
        
        private Snapshot(String name, String acronym, boolean active, String id, String activeSince) {
            this.name = name;
            this.acronym = acronym;
            this.active = active;
            this.id = id;
            this.activeSince = activeSince;
        }

        public String getName() {
            return name;
        }

        public String getAcronym() {
            return acronym;
        }

        public boolean isActive() {
            return active;
        }

        public String getId() {
            return id;
        }

        public String getActiveSince() {
            return activeSince;

        }
    }
    
    /**
     * Exposed Process item object.
     * It contains information about an exposed process, e.g., itemId, itemReference, etc.
     *  
     *
     */
    public final static class Process
    {
        private final String itemId;
        private final String itemReference;
        /**
         * Compared case-insensitively with the requested id in generateExposedProcesses.
         */
        private final String snapshotId;
        private final String display;
        /**
         * Items with tip set to true are always dropped by generateExposedProcesses.
         */
        private final boolean tip;
        
        private Process(String itemId, String itemReference, String snapshotId, String display, boolean tip) {
            this.itemId = itemId;
            this.itemReference = itemReference;
            this.snapshotId = snapshotId;
            this.display = display;
            this.tip = tip;
        }

        public String getItemId() {
            return itemId;
        }

        public String getItemReference() {
            return itemReference;
        }

        public String getSnapshotId() {
            return snapshotId;
        }

        public String getDisplay() {
            return display;
        }


        public boolean isTip() {
            return tip;
        }

    }
    
    /**
     * Get fetch-less '''ProcessServer''' instance.
     * @param targetOsRef - '''ObjectStoreReference''' targetOS
     * @return '''ProcessServer'''  (a fetch-less instance) 
     */
    public static ProcessServer getFetchlessProcessServer(ObjectStoreReference targetOsRef) {
        // Starts as null so that a cache that returns no connection info is caught by the check
        // below.
        OneBPMConnectionInfo connInfo = null;
        try {
            // Connection info is looked up per target object store; any CaseMgmtException here is
            // replaced by a precondition-failed error, and the original exception is not attached.
            TargetObjectStoreCallCache targetOsCallCache = TargetObjectStoreCallCache.getInstance(targetOsRef);
            connInfo = targetOsCallCache.getOneBPMConnectionInfo();
        }
        catch(CaseMgmtException e) {
           throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0496W.IBM_BPM_INTEGRATION_DATA_NOT_FOUND",
                        ErrorCategory.PRECONDITION_FAILED, new Object[0]);
        }
        // Rejecting null here means every instance, which can only come from this factory, holds
        // non-null connection info.
        if(connInfo == null) {
            throw new IllegalArgumentException();
        }
        // No server call is made here; the instance only holds connection info until a fetch
        // method is called.
        return new ProcessServer(connInfo);
    }
    
    /**
     * Private, so getFetchlessProcessServer is the only way to create an instance.
     */
    private ProcessServer(OneBPMConnectionInfo connInfo) {
        super(connInfo);
    }

    /**
     * Fetch process applications from the Process Server. 
     * Return an empty list of process applications if no process applications is found.
     * No exception is thrown in this case.
     * @return List<ProcessApp>
     */
    public List<ProcessApp> fetchProcessApps() {
        final String method = "fetchProcessApps()";
        CaseMgmtLogger.entering(logger, CLASS_NAME, method);

        try {
            // A new handler is created for each call, and the method sends exactly one request to
            // read the process applications.
            final OneBPMRequestHandler requestHandler = new OneBPMRequestHandler();
            final OneBPMResponse response = requestHandler.readProcessApps(this.connInfo);
            // preProcessResponse has already thrown for statuses of 400 and up and for a body
            // whose status is "error", so the switch sees only lower codes.
            final ProcessServer.PreProcessResponseResult preProcessResult = preProcessResponse(response);
            final JSONObject bpmJObj = preProcessResult.getResponseJson();
            final int statusCode = preProcessResult.getStatusCode();
            
            // The code may come from the body's "status" field rather than the HTTP status line;
            // for example, a body with status "200" gives 200.
            switch(statusCode) {
                case HttpURLConnection.HTTP_OK:
                    return generateProcessApps(bpmJObj);
                case RESPONSE_CODE_NO_CONTENT: 
                    // The shared empty list is returned, so a server with no applications is not
                    // treated as an error.
                    return EMPTY_PROCESSAPPS_LIST;
                default:
                    // Any other code below 400, such as a 3xx code, is reported as an external
                    // error carrying the HTTP response message.
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE",
                            response.getHttpResponseMsg());
            }
        } finally {
            // Runs on both return and throw, so the exit trace always pairs with the entry trace.
            CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
        }
    }
    
    /**
     * Fetch process applications from the Process Server with a given name. 
     * Throws an exception if such a process application is not found.
     * @param processAppName
     * @return
     */
    public ProcessApp fetchProcessAppByName(String processAppName)
        throws CaseMgmtException
    {
        final String method = "fetchProcessAppByName()";
        CaseMgmtLogger.entering(logger, CLASS_NAME, method);

        try {
            final OneBPMRequestHandler requestHandler = new OneBPMRequestHandler();
            final OneBPMResponse response = requestHandler.readProcessApps(this.connInfo);
            final ProcessServer.PreProcessResponseResult preProcessResult = preProcessResponse(response);
            final JSONObject bpmJObj = preProcessResult.getResponseJson();
            final int statusCode = preProcessResult.getStatusCode();
            
            switch(statusCode) {
            case HttpURLConnection.HTTP_OK:
                // The full application list is fetched and then searched on the client; there is
                // no server-side filter.
                return findAndGenerateProcessAppByName(bpmJObj, processAppName);
            case RESPONSE_CODE_NO_CONTENT: 
                // Unlike fetchProcessApps, an empty reply here means the requested name does not
                // exist, so a NOT_FOUND error naming it is thrown.
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0493E.IBM_BPM_PROCESS_APPLICATION_NOT_FOUND",
                        ErrorCategory.NOT_FOUND, processAppName);
            default:
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE",
                            response.getHttpResponseMsg());
            }
         } finally {
            CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
        }
    }

    /**
     * Fetch process applications from the Process Server with a given short name (acronym). 
     * Throws an exception if such a process application is not found.
     * @param processAppAcronym
     * @return
     */
    public ProcessApp fetchProcessAppByAcronym(String processAppAcronym)
        throws CaseMgmtException
    {
        final String method = "fetchProcessAppByAcronym()";
        CaseMgmtLogger.entering(logger, CLASS_NAME, method);

        try {
            final OneBPMRequestHandler requestHandler = new OneBPMRequestHandler();
            final OneBPMResponse response = requestHandler.readProcessApps(this.connInfo);
            final ProcessServer.PreProcessResponseResult preProcessResult = preProcessResponse(response);
            final JSONObject bpmJObj = preProcessResult.getResponseJson();
            final int statusCode = preProcessResult.getStatusCode();
            
            switch(statusCode) {
            case HttpURLConnection.HTTP_OK:
                // Same flow as fetchProcessAppByName, except that the entry's shortName is matched
                // instead of its name.
                return findAndGenerateProcessAppByAcronym(bpmJObj, processAppAcronym);
            case RESPONSE_CODE_NO_CONTENT: 
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0493E.IBM_BPM_PROCESS_APPLICATION_NOT_FOUND",
                        ErrorCategory.NOT_FOUND, processAppAcronym);
            default:
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE",
                            response.getHttpResponseMsg());
            }
         } finally {
            CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
        }
    }

    /**
     * Generate the list of process applications from a JSON payload.
     * @param bpmJObj
     * @return
     */
    private final List<ProcessApp> generateProcessApps(JSONObject bpmJObj) {
        try {
            final JSONObject joData = getDataPayloadObject(bpmJObj);

            // A reply without the processAppsList array raises a JSONException, which is rethrown
            // below as the external error.
            final JSONArray joProcessAppsList = joData.getJSONArray(PROCESSAPPSLIST);

            CaseMgmtLogger.trace(logger, "Number of process applications: " + joProcessAppsList.size());
            List<ProcessApp> processApps = new ArrayList<ProcessApp>();
            // Each array element is cast to a JSONObject and parsed in server order, so a single
            // malformed entry fails the whole list.
            for (Object obj : joProcessAppsList) {
                final JSONObject jObj = (JSONObject)obj;
                processApps.add(generateProcessApp(jObj));
            }
            // The result is wrapped as unmodifiable, so callers cannot change the returned list.
            return Collections.unmodifiableList(processApps);
        }
        catch(JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
                    CaseMgmtException.getEffectiveExceptionMessage(e));
        }
    }
    
    /**
     * Find and generate the ProcessApp object corresponding to a process application name.
     * Throws exception if process app name is not found.
     * @param bmpJObj
     * @param processAppName
     * @return
     * @throws CaseMgmtException 
     */
    private final ProcessApp findAndGenerateProcessAppByName(JSONObject bmpJObj, String processAppName)
        throws CaseMgmtException
    {
        try {
            final JSONObject joData = getDataPayloadObject(bmpJObj);

            final JSONArray joProcessAppsList = joData.getJSONArray(PROCESSAPPSLIST);

            JSONObject foundJO = null;
            for (Object obj : joProcessAppsList) {
                final JSONObject jObj = (JSONObject)obj;
                // Uses exact, case-sensitive equals, and the first matching entry wins; a null
                // processAppName never matches and ends in not-found.
                if (jObj.getString(NAME).equals(processAppName)) {
                    foundJO = jObj;
                    break;
                }
            }
            
            if (foundJO == null) {
                 throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0493E.IBM_BPM_PROCESS_APPLICATION_NOT_FOUND",
                         ErrorCategory.NOT_FOUND, processAppName);
             } else {
                 // Only the matched entry is parsed, so snapshot data in other entries is never
                 // read or checked.
                 return generateProcessApp(foundJO);
             }                    
        } catch(JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
                    CaseMgmtException.getEffectiveExceptionMessage(e));
        }
    }

    /**
     * Find and generate the ProcessApp object corresponding to a process application acronym (short name).
     * Throws exception if process app name is not found.
     * @param bpmJObj
     * @param processAppAcronym
     * @return
     * @throws CaseMgmtException 
     */
    private final ProcessApp findAndGenerateProcessAppByAcronym(JSONObject bpmJObj, String processAppAcronym)
        throws CaseMgmtException
    {
        try {
            final JSONObject joData = getDataPayloadObject(bpmJObj);

             final JSONArray joProcessAppsList = joData.getJSONArray(PROCESSAPPSLIST);

             JSONObject foundJO = null;
             for (Object obj : joProcessAppsList) {
                 final JSONObject jObj = (JSONObject)obj;
                 // Uses exact, case-sensitive equals against shortName, and the first match wins;
                 // a null acronym never matches.
                 if (jObj.getString(SHORTNAME).equals(processAppAcronym)) {
                     foundJO = jObj;
                     break;
                 }
             }
             
             if (foundJO == null) {
                 throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0493E.IBM_BPM_PROCESS_APPLICATION_NOT_FOUND",
                         ErrorCategory.NOT_FOUND, processAppAcronym);
             } else {
                 return generateProcessApp(foundJO);
             }
         } catch (JSONException e) {
             throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
                     CaseMgmtException.getEffectiveExceptionMessage(e));
         }
    }

    /**
     * Generate a process application object from a JSON Object.
     * @param jObj
     * @return
     */
    private final ProcessApp generateProcessApp(JSONObject jObj) {
        try {
            final String shortName = jObj.getString(SHORTNAME);
            final String name = jObj.getString(NAME);
            // Description is optional through optString, while shortName, name and defaultVersion
            // must be present or the JSON error path is taken.
            final String description = jObj.optString(DESCRIPTION);
            final String defaultVersion = jObj.getString(DEFAULTVERSION);

            // Returns null when the key is absent; the ProcessApp then gets an empty snapshot list
            // and a null default snapshot.
            final JSONArray joInstalledSnapshots = jObj.optJSONArray(INSTALLEDSNAPSHOTS);
            if(joInstalledSnapshots != null) {
                CaseMgmtLogger.trace(logger, "Number of installed snapshots: " + joInstalledSnapshots.size());
            }
            List<Snapshot> snapshots = new ArrayList<ProcessServer.Snapshot>();
            Snapshot defaultSnapshot = null;
            
            if(joInstalledSnapshots != null) {
                for (Object obj : joInstalledSnapshots) {
                    final JSONObject jsObj = (JSONObject)obj;
                    final Snapshot snapshot = generateSnapshot(jsObj);
                    // The default is chosen by matching the snapshot name to defaultVersion; if
                    // several names match, the loop keeps overwriting, so the last one wins.
                    if(snapshot.getName().equals(defaultVersion)) {
                        defaultSnapshot = snapshot;
                        CaseMgmtLogger.trace(logger, "Default snapshot found based on defaultVersion: " + snapshot.getName());
                    }
                    snapshots.add(snapshot);
                }
                // Runs only when the snapshot array exists but no name matched; if nothing is
                // active either, the default stays null.
                if (defaultSnapshot == null)  {
                    //defaultVersion value in JSON response is not a valid snapshot
                    defaultSnapshot = getLatestActiveSnapshot(snapshots);
                }
            }
            // The snapshot list is wrapped as unmodifiable before it is stored, so
            // ProcessApp.getSnapshots hands out a read-only view.
            return new ProcessApp(shortName, name, description, defaultVersion, defaultSnapshot, Collections.unmodifiableList(snapshots));
        }
        catch(JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
                    CaseMgmtException.getEffectiveExceptionMessage(e));
        }

    }
    
    /**
     * Picks the active snapshot with the latest activeSince; inactive snapshots are skipped and
     * null is returned when none is active.
     */
    private Snapshot getLatestActiveSnapshot(List<Snapshot> snapshots) {
        Snapshot defaultSnapshot = null;

        for(Snapshot snapshot: snapshots) {
            if(snapshot.isActive()) {
                if(defaultSnapshot == null) {
                    // The first active snapshot becomes the candidate; comparing it with itself
                    // just below finds equal dates and changes nothing.
                    defaultSnapshot = snapshot;
                }
                try {
                    // activeSince is non-null here, because generateSnapshot reads it for every
                    // active snapshot.
                    final Date currentDate = convertStringToDate(snapshot.getActiveSince());
                    final Date latestDate = convertStringToDate(defaultSnapshot.getActiveSince());
                    // Only a strictly later date replaces the candidate, so on a tie the earlier
                    // snapshot in the list is kept. For example, with active A, inactive B and
                    // active C whose date is later than A's, the result is C.
                    if (latestDate.compareTo(currentDate) < 0) {
                        defaultSnapshot = snapshot;
                    }
               }
                catch(ParseException e) {
                    // A single unparseable timestamp on an active snapshot fails the whole fetch
                    // with the external error.
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
                            CaseMgmtException.getEffectiveExceptionMessage(e));
                }
            }
        }
        if (defaultSnapshot != null) {
            CaseMgmtLogger.trace(logger, "Latest active snapshot found based on activeSince: " +  defaultSnapshot.getName());
        }

        return defaultSnapshot;
   }

   /**
    * Generate a snapshot object from a JSON Object.
    * @param jObj
    * @return
    */
    private final Snapshot generateSnapshot(JSONObject jObj) {
        try {
            final String name = jObj.getString(NAME);
            final String acronym = jObj.getString(ACRONYM);
            // active is required; because of it, activeSince is read below only for active
            // snapshots, so inactive entries may omit it.
            final boolean active = jObj.getBoolean(ACTIVE);
            final String id = jObj.getString(ID);
            String activeSince = null;
            if (active) {
                activeSince = jObj.getString(ACTIVESINCE);
            }
            return new Snapshot(name, acronym, active, id, activeSince);
        } catch(JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
                    CaseMgmtException.getEffectiveExceptionMessage(e));
        }
    }
    

    /**
     * Fetch the exposed processes from the Process Server for a given snapshot ID.
     * Return an empty list if no exposed process is found.
     * @param snapshotId
     * @return
     */
    public List<Process> fetchExposedProcessesForSnapshotId(String snapshotId) {
        final String method = "fetchExposedProcessesForSnapshotId()";
        CaseMgmtLogger.entering(logger, CLASS_NAME, method);

        try {
            final OneBPMRequestHandler requestHandler = new OneBPMRequestHandler();
            // The request returns the exposed items of every snapshot, and filtering by snapshotId
            // happens on the client in generateExposedProcesses.
            final OneBPMResponse response = requestHandler.readExposedProcesses(connInfo);
            final ProcessServer.PreProcessResponseResult preProcessResult = preProcessResponse(response);
            final JSONObject bpmJObj = preProcessResult.getResponseJson();
            final int statusCode = preProcessResult.getStatusCode();
            
            switch(statusCode) {
                case HttpURLConnection.HTTP_OK:
                    return generateExposedProcesses(bpmJObj, snapshotId);
                case RESPONSE_CODE_NO_CONTENT: 
                    // An empty reply gives the shared empty list, whatever snapshotId was asked
                    // for.
                    return EMPTY_PROCESSES_LIST;
                default:
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE",
                            response.getHttpResponseMsg());
            }
        } finally {
            CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
        }
    }

    /**
     * Generate the list of exposed process for a given snapshot ID from a JSON payload.
     * @param bpmJObj
     * @param snapshotId
     * @return
     */
    private final List<Process> generateExposedProcesses (JSONObject bpmJObj, String snapshotId) {
        try {
            final JSONObject joData = getDataPayloadObject(bpmJObj);

            final JSONArray joExposedItemList = joData.getJSONArray(EXPOSEDITEMLIST);
            CaseMgmtLogger.trace(logger, "Number of exposed processes: " + joExposedItemList.size());
            List<Process> processes = new ArrayList<ProcessServer.Process>();
            for (Object obj : joExposedItemList) {
                final JSONObject jObj = (JSONObject)obj;
                // Every item is parsed before it is filtered, so a malformed item fails the call
                // even if it belongs to another snapshot.
                final Process process = generateProcess(jObj);
                // Keeps items with tip false whose snapshot id equals the argument ignoring case;
                // a null snapshotId matches nothing and gives an empty list.
                if(process.isTip() == false && process.getSnapshotId().equalsIgnoreCase(snapshotId)) {
                    processes.add(generateProcess(jObj));
                }
            }
            
            return Collections.unmodifiableList(processes);
        }
        catch(JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
                    CaseMgmtException.getEffectiveExceptionMessage(e));
        }
    }
    
    /**
     * Generate the exposed process object from a JSON Object.
     * @param jObj
     * @return Process
     */
    private final Process generateProcess( JSONObject jObj) {
        try {
            // All five fields are required; a missing or mistyped one takes the JSON error path
            // and fails the whole list.
            final String itemId = jObj.getString(ITEMID);
            final String itemReference = jObj.getString(ITEMREFERENCE);
            final String snapshotId = jObj.getString(SNAPSHOTID);
            final String display = jObj.getString(DISPLAY);
            final boolean tip = jObj.getBoolean(TIP);
            
            return new Process(itemId, itemReference, snapshotId, display, tip);
        } catch (JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
                    CaseMgmtException.getEffectiveExceptionMessage(e));
        }
    }

    private Date convertStringToDate(String strDate)
        throws ParseException {
        // A new formatter is built on each call, because SimpleDateFormat is not thread-safe and
        // must not be shared between threads.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
        // A zero offset makes the parsed wall-clock time UTC, matching the literal Z in the
        // pattern.
        dateFormatter.setTimeZone( new SimpleTimeZone(0,UTC) );
        final Date parsedDate = dateFormatter.parse(strDate);
        return parsedDate;
    }
}
