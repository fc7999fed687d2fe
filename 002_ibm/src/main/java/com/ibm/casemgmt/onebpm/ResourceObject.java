/*
 * Serves as the base for process-server objects: it holds the connection info and provides two
 * shared helpers for replies. preProcessResponse turns a raw response into a status code plus
 * parsed JSON and throws for error statuses. Subclasses then pass that JSON to
 * getDataPayloadObject to reach the payload object.
 */
package com.ibm.casemgmt.onebpm;

import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

import java.net.HttpURLConnection;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Base class for representing the objects associated with the Process Server, e.g., ProcessServer.
 *  
 */
public abstract class ResourceObject 
{
	/**
	 * Keys and values of the server's JSON envelope; the payload may sit under either "data" or
	 * "Data".
	 */
	protected final static String STATUS = "status";
	protected final static String DATA = "data";
	protected final static String DATA_UPPER = "Data";
	protected final static String STATUS_ERROR = "error";
	protected final static String ERROR_MESSAGE = "errorMessage";
	
    /**
     * Set once by the constructor and used both to send requests and to name the user in forbidden
     * errors.
     */
    protected final OneBPMConnectionInfo connInfo;
    
    /**
     * Pairs the effective status code with the parsed body; responseJson is null when the response
     * body was null or empty.
     */
    protected final static class PreProcessResponseResult 
    {
        private final int statusCode;
        private final JSONObject responseJson;
                
        private PreProcessResponseResult(int statusCode, JSONObject responseJson) {
            this.statusCode = statusCode;
            this.responseJson = responseJson;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public JSONObject getResponseJson() {
            return responseJson;
        }        
    }
    
    protected ResourceObject(OneBPMConnectionInfo connInfo)
    {
        this.connInfo = connInfo;
    }

    public final OneBPMConnectionInfo getOneBPMConnectionInfo() {
        return connInfo;
    }

    /**
     * Do pre processing on the response payload received from the Process Server
     * @param response
     * @return 
     */
    protected final PreProcessResponseResult preProcessResponse(OneBPMResponse response) {
        try {
            JSONObject bpmJObj = null;
            String body = response.getResponseBody();
            // A null or empty body leaves bpmJObj null, and the status then comes from the HTTP
            // status line.
            if (body != null && body.length() != 0) {
                bpmJObj = new JSONObject(response.getResponseBody());
            }

            int statusCode;
            if (bpmJObj != null) {
                // A status field in the body takes precedence over the HTTP code.
                final Object statusVal = bpmJObj.get(STATUS);
                // A string status of "error", in any case, throws at once with the errorMessage
                // read from the data object.
                if (statusVal instanceof String && ((String)statusVal).equalsIgnoreCase(STATUS_ERROR) ) {
                      final JSONObject joData = getDataPayloadObject(bpmJObj);
                      final String errMsg = joData.getString(ERROR_MESSAGE);
                      throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", errMsg);
                }
                // Otherwise the status is read as an integer, so both 200 and "200" give 200.
                statusCode = Integer.parseInt(statusVal.toString());
            }
            else {
                statusCode = response.getHttpResponseCode();
            }
            
            // 401 and 403 become a forbidden error naming the connection's user, and any other
            // code of 400 or more becomes the external error.
            if (statusCode >= 400) {
                switch(statusCode) {
                    case HttpURLConnection.HTTP_FORBIDDEN:
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0491E.IBM_BPM_USER_FORBIDDEN",
                                ErrorCategory.FORBIDDEN, this.connInfo.getUsername());
                    default:
                        throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE",
                                response.getHttpResponseMsg());
                }
            }

            return new PreProcessResponseResult(statusCode, bpmJObj);
        } catch (JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                    "A0006E.EXTERNAL_ERROR_MESSAGE", e, CaseMgmtException.getEffectiveExceptionMessage(e));
        }
    }
    
    protected final JSONObject getDataPayloadObject(JSONObject payload) {
        try {
            JSONObject dataObj = null;
            try {
                // the payload may carry its content under "data"
                dataObj = payload.getJSONObject(DATA);
            } catch (JSONException jsone) {
                // ignore, "Data" is tried next
            }
            // If neither key holds an object, the JSONException from this second lookup becomes
            // the external error.
            if (dataObj == null) {
                // or under "Data"
                dataObj = payload.getJSONObject(DATA_UPPER);
            }
            
            return dataObj;
        } catch (JSONException e) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
                    CaseMgmtException.getEffectiveExceptionMessage(e));
        }       
    }

}
