/*
 * Fetches external property values for a case type by POSTing a JSON request to a configured
 * service and turning the reply into a list of ExternalProperty objects plus an opaque identifier.
 * fetchExternalProperties drives the whole exchange: generateJSONPayload builds the body, the
 * current context supplies authentication and an Accept-Language value, and a RESTConnection sends
 * the request. After invoke, that connection holds the response code, header map and one of two
 * streams, so its getters only mean something once invoke has run, and disconnect must follow,
 * which the caller does in a finally block. A 200 reply is parsed by processResponse, a 404 gives
 * an empty result, and any other code becomes a CaseMgmtException built by processErrorResponse
 * and thrown.
 */
package com.ibm.casemgmt.intgimpl.externdata;

import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.context.CaseMgmtContextInstanceBridge;
import com.ibm.casemgmt.intgimpl.context.CaseMgmtAuthentication;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to make REST calls to the external data service
 **/
public class ExternalDataService
{
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");    
    /**
     * Used as the identifier in the empty result built for a 404 reply, so callers get a non-null
     * identifier in that case.
     */
    private static final String EMPTY_STRING = "";
    private static final String COOKIE = "Cookie";
    private static final String EQUALS = "=";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    
    
    /**
     * Base address set once by the constructor; every request path is built by appending "/type/"
     * and the type name to it.
     */
    private String uri;
    
    /**
     * Class that represents data returned from calls to fetch external properties
     */
    public static class FetchExternalPropertiesData
    {
        /**
         * Holds the converter's result for a 200 reply, or an empty list for a 404 reply.
         */
        private final List<ExternalProperty> externProps;
        /**
         * Read from the reply's externalDataIdentifier value; the caller can pass it back on the
         * next fetch as currentOpaqueIdentifier, which the payload then carries.
         */
        private final String opaqueIdentifier;
        
        /**
         * Private, so only the enclosing service creates these results; the list is stored as
         * given, not copied.
         */
        private FetchExternalPropertiesData(List<ExternalProperty> externProps, String opaqueIdentifier) 
        {
            this.externProps = externProps;
            this.opaqueIdentifier = opaqueIdentifier;
        }
        
        public List<ExternalProperty> getExternalProperties()
        {
            return this.externProps;
        }
        
        public String getOpaqueIdentifer()
        {
            return this.opaqueIdentifier;
        }
    }
    
    /**
     * public constructor
     * @param uri base URI of the external data service
     */
    public ExternalDataService(String uri)
    {
        this.uri = uri;
    }

    /**
     * main function for calling the service
     */
    public FetchExternalPropertiesData fetchExternalProperties(String targetOSName, String typeName, Id objectId, ExternalRequestMode requestMode,
            List<InputProperty> currentProperties, String currentOpaqueIdentifier)
    {
        // The type name is concatenated without escaping, so a base of "base" and type "Claim"
        // gives "base/type/Claim".
        String RESTURL = this.uri + "/type/" + typeName;
        
        // Read before the payload is built; a null map makes generateJSONPayload leave out the
        // clientContext key.
        Map<String,Object> clientCtxMap = CaseMgmtContext.get().getClientContext();
        
        String content = generateJSONPayload(targetOSName, objectId, requestMode, currentProperties, currentOpaqueIdentifier, clientCtxMap);

        // The same bridge supplies both the authentication context and the Accept-Language header,
        // so both come from the current context rather than from parameters.
        CaseMgmtContextInstanceBridge ctxBridge = ApiBridge.getCaseMgmtContextInstanceBridge(CaseMgmtContext.get());
        // Stays null when no authentication context is specified, and RESTConnection then adds
        // neither an Authorization header nor a cookie.
        CaseMgmtAuthentication caseAuthHeader = null;
        if (ctxBridge.isAuthenticationContextSpecified())
        {
            caseAuthHeader = ctxBridge.getAuthenticationContext().getAuthentication();
            if (caseAuthHeader == null)
            {
                // Shouldn't get here
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
            }
            if (logger.isTraceEnabled())
            {
                CaseMgmtLogger.trace(logger, "ExternalDataService.fetchExternalProperties() headers and cookies...");
                List<CaseMgmtAuthentication.Header> headers = caseAuthHeader.getHeaders();
                for (Iterator<CaseMgmtAuthentication.Header> headersIt = headers.iterator(); headersIt.hasNext(); )
                {
                    CaseMgmtAuthentication.Header header = headersIt.next();
                    // Values may carry credentials, so only names are traced
                    CaseMgmtLogger.trace(logger, "Header: " + header.getName() + "=****");
                }
                
                List<CaseMgmtAuthentication.Cookie> cookies = caseAuthHeader.getCookies();
                for (Iterator<CaseMgmtAuthentication.Cookie> cookiesIt = cookies.iterator(); cookiesIt.hasNext(); )
                {
                    CaseMgmtAuthentication.Cookie cookie = cookiesIt.next();
                    CaseMgmtLogger.trace(logger, "Cookie: " + cookie.getName() + "=****");
                }
            }
        }
        
        Map<String,String> requestHeaders = null;
        // A header taken from the current context wins; the user locale below is consulted only
        // when this is null or empty.
        String acceptLangHeader = ctxBridge.getAcceptLanguageHeader();
        if (acceptLangHeader == null || acceptLangHeader.length() == 0)
        {
            // Builds a lower-case tag from the locale, so language "EN" with country "US" gives
            // "en-us", and a locale with no country gives just "en".
            Locale l = UserContext.get().getLocale();
            String lang = l.getLanguage();
            if (lang != null && lang.length() > 0)
            {
                String country = l.getCountry();
                if (country != null && country.length() > 0)
                {
                    acceptLangHeader = lang.toLowerCase() + '-' + country.toLowerCase();
                }
                else
                {
                    acceptLangHeader = lang.toLowerCase();
                }
            }
        }
        // When neither source yields a value, requestHeaders stays null and invoke adds no
        // optional headers.
        if (acceptLangHeader != null && acceptLangHeader.length() > 0)
        {   
            CaseMgmtLogger.trace(logger, "ExternalDataService using Accept-Language header: " + acceptLangHeader);
            requestHeaders = new HashMap<String,String>();
            requestHeaders.put(ACCEPT_LANGUAGE, acceptLangHeader);
        }
        
        // Created outside the try so the finally block can always reach it, even when invoke
        // throws before a connection exists.
        RESTConnection conn = new RESTConnection(caseAuthHeader);
        try
        {
            // Sends the payload as UTF-8 JSON; network failures surface here as a
            // CaseMgmtException with code A0483E, not as an IOException.
            conn.invoke(RESTURL, RESTConnection.METHOD_POST, requestHeaders, content);
  
            // Dumps every reply header only when tracing is on; a name with several values is
            // logged once per value with its position, such as "Set-Cookie(0)" and
            // "Set-Cookie(1)".
            if (logger.isTraceEnabled())
            {
                CaseMgmtLogger.trace(logger, "[Headers returned from external data service]");
                List<String> fieldNames = conn.getHeaderFieldNames();
                for (Iterator<String> fieldNamesIt = fieldNames.iterator(); fieldNamesIt.hasNext(); )
                {
                    String fieldName = fieldNamesIt.next();
                    List<String> fieldValues = conn.getHeaderField(fieldName);
                    if (fieldValues == null || fieldValues.size() == 0 )
                    {
                        CaseMgmtLogger.trace(logger, fieldName + ": none");
                    }
                    else if (fieldValues.size() == 1)
                    {
                        CaseMgmtLogger.trace(logger, fieldName + ": " + fieldValues.get(0));
                    }
                    else
                    {
                        // more than 1 value for this field
                        for (int i = 0; i < fieldValues.size(); i++)
                        {
                            CaseMgmtLogger.trace(logger, fieldName + "(" + i + "): " + fieldValues.get(i));
                        }
                    }
                }                
                CaseMgmtLogger.trace(logger, "[End headers returned from external data service]");
            }

            FetchExternalPropertiesData fetchData;
            // Only 200 counts as success here; a 404 means the service has no data for the type
            // and is turned into an empty result rather than an error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                String responseContent = conn.getResponseContent();
                fetchData = processResponse(responseContent, currentProperties);
            }
            else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
            {
                fetchData = new FetchExternalPropertiesData(new ArrayList<ExternalProperty>(), EMPTY_STRING);
            }
            else
            {
                // Reads the error body before processErrorResponse so its JSON details can become
                // the message text and the chained causes.
                String errorResponseContent = conn.getErrorResponseContent();
                
                CaseMgmtException ex = processErrorResponse(conn.getResponseCode(), conn.getResponseMessage(), errorResponseContent);
                
                throw ex;
            }
            return fetchData;          
        }
        finally
        {
            // Runs after success, after the thrown error and after any failure inside invoke,
            // releasing the connection in every case.
            conn.disconnect();
        }
    }


    /**
     * Builds, but does not throw, the exception for a failed call, using the status code, status
     * message and whatever detail the JSON error body gives.
     */
    private CaseMgmtException processErrorResponse(int responseCode, String responseMessage, String errorResponseContent) 
    {
        String userMessageText = null;
        CaseMgmtException rootCause = null;

        // A null or empty body skips parsing, so the result is the no-detail exception with just
        // the code and message.
        if (errorResponseContent != null && errorResponseContent.length() > 0)
        {
            try
            {
                // The body is expected to be a JSON object with an optional userMessage object
                // holding text and an optional underlyingDetails object holding a causes array of
                // strings.
                JSONObject jo = (JSONObject) JSON.parse(errorResponseContent);
                
                JSONObject userMessage = (JSONObject) jo.get("userMessage");
                if (userMessage != null)
                {
                    userMessageText = (String) userMessage.get("text");
                }
                // Causes are read whether or not a user message was found, but they are only
                // attached to the result when userMessage text is present.
                if (jo.containsKey("underlyingDetails"))
                {
                    JSONObject underlyingDetails = (JSONObject) jo.get("underlyingDetails");
                    
                    if (underlyingDetails.containsKey("causes"))
                    {
                        JSONArray causes = (JSONArray) underlyingDetails.get("causes");
                
                        // The last cause in the array is the root cause.  Need to work backwards to
                        // create chained exception.
                        for (int i = causes.size()-1 ; i >= 0; i--)
                        {
                            // With causes ["A","B","C"] the loop makes C the innermost exception,
                            // wraps it in B, then wraps B in A, so the chain runs A to B to C.
                            String causeMsg = (String) causes.get(i);
                            
                            if (rootCause != null)
                            {
                                // chain together
                                rootCause = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0480E.EXTERN_DATA_SERVICE_ERROR", rootCause, new Object[] {causeMsg});
                            }
                            else
                            {
                                // rootCause is in fact the last in the chain
                                rootCause = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0480E.EXTERN_DATA_SERVICE_ERROR", causeMsg);
                            }
                        }
                    }
                }
            } 
            catch (JSONException e) 
            {
                // ignore exception because we couldn't extract any useful information
            }
        }
        
        // Only a JSONException during parsing is swallowed; any user message text read before the
        // failure is still used below.
        CaseMgmtException responseEx;
        // Without user message text the causes are dropped, and the exception carries only the
        // code and message, for example 500 and "Internal Server Error".
        if (userMessageText == null || userMessageText.length() == 0)
        {
            responseEx = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0482E.EXTERN_DATA_SERVICE_ERROR_RESPONSE_NO_DETAIL", responseCode, responseMessage);
        }
        else
        {
            // The same message code is used with or without a cause chain; the cause, when
            // present, is the outermost exception built from the first entry in the causes array.
            if (rootCause != null)
            {
                responseEx = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0481E.EXTERN_DATA_SERVICE_ERROR_RESPONSE_WITH_DETAIL", rootCause, new Object [] {responseCode, responseMessage, userMessageText});
            }
            else
            {
                responseEx = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0481E.EXTERN_DATA_SERVICE_ERROR_RESPONSE_WITH_DETAIL", responseCode, responseMessage, userMessageText);
            }
        }
        
        return responseEx;
    }


    /**
     * generate the JSON payload contents of request
     */
    private String generateJSONPayload(String targetOSName, Id objectId, ExternalRequestMode requestMode,
            List<InputProperty> currentProperties, String currentOpaqueIdentifier, Map<String, Object> clientCtxMap)
    {   
        try
        {
            // An ordered object keeps the keys in insertion order, so the body lists repositoryId,
            // objectId, requestMode, externalDataIdentifier, properties and clientContext in that
            // sequence.
            OrderedJSONObject jsonPayload = new OrderedJSONObject();
            jsonPayload.put("repositoryId", targetOSName);
            // objectId, externalDataIdentifier and clientContext are left out entirely when their
            // inputs are null, rather than sent as JSON null.
            if (objectId != null)
            {
                jsonPayload.put("objectId", objectId.toString());
            }
            jsonPayload.put("requestMode", ExternalRequestMode.toString(requestMode));
            if (currentOpaqueIdentifier != null)
            {
                jsonPayload.put("externalDataIdentifier", currentOpaqueIdentifier);
            }
            // The current property values are always sent, converted by
            // ExternDataPropertiesJSONConverter, which also builds the clientContext object.
            jsonPayload.put("properties", ExternDataPropertiesJSONConverter.generateJSONProperties(currentProperties));
            if (clientCtxMap != null)
            {
                jsonPayload.put("clientContext", ExternDataPropertiesJSONConverter.generateJSONClientContext(clientCtxMap));
            }
            
            String content = jsonPayload.write();
            return content;
        }
        catch (JSONException e)
        {
            // A failure to build the JSON becomes the generic unexpected-error exception, with the
            // JSONException kept as its cause.
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", e, new Object[0]);
        }
    }

    /**
     * process the response from the REST API call
     */
    private FetchExternalPropertiesData processResponse(String response, List<InputProperty> currentProperties) 
    {
        try
        {
            // Expects an object holding a properties array and an externalDataIdentifier string;
            // the array is matched against the current properties by the converter.
            JSONObject jo = (JSONObject) JSON.parse(response);
            
            JSONArray ja = jo.getJSONArray("properties");
            
            List<ExternalProperty> externalProps = ExternDataPropertiesJSONConverter.processProperties(ja, currentProperties);
            
            String opaqueIdentifier = jo.getString("externalDataIdentifier");
            
            return new FetchExternalPropertiesData(externalProps, opaqueIdentifier);
        }
        catch (NullPointerException e)
        {
            // Null pointer and JSON errors raised while reading the reply both become the generic
            // unexpected-error exception, so a malformed success body does not escape as a runtime
            // exception.
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", e, new Object[0]);
        }
        catch (JSONException e)
        {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", e, new Object[0]);
        }
    }
    
    
    /**
     * Class that does a simple set of REST calls.
     */
    private static class RESTConnection
    {
        private static final String METHOD_GET = "GET";
        private static final String METHOD_DELETE = "DELETE";
        private static final String METHOD_POST = "POST";
        private static final String METHOD_PUT = "PUT";
        
        /**
         * Null when no authentication applies; set once in the constructor and read only by
         * invoke.
         */
        private final CaseMgmtAuthentication caseAuthHeader;
        /**
         * Set by invoke and cleared by disconnect, so a second disconnect does nothing.
         */
        private HttpURLConnection httpConn;
        /**
         * Set only for 200 and 201 replies, and cleared once read, so the success body can be read
         * a single time.
         */
        private InputStream in;
        private int responseCode;
        private String responseMessage;
        /**
         * Snapshot of the reply headers taken in invoke; stays null if invoke failed before
         * reaching the response.
         */
        private Map<String,List<String>> headerFields;
        /**
         * Set only for codes other than 200 and 201; like the success stream it is cleared after
         * one read.
         */
        private InputStream errorStream;
        
       
        RESTConnection(CaseMgmtAuthentication caseAuthHeader)
        {
            this.caseAuthHeader = caseAuthHeader;
        }
        
        /**
         * Sets up and sends one request, then records the response code, message, headers and body
         * stream for the getters; all setup has to happen before connect, and the body is written
         * after it.
         */
        void invoke(String resourceURL, String requestMethod, Map<String,String> requestHeaders, String content)
        {
            try
            {
                OutputStream out = null;
                
                // A malformed address is reported as the generic unexpected error, unlike other
                // I/O failures, which get their own connection-error code.
                URL url = new URL(resourceURL);
                
                httpConn = (HttpURLConnection) url.openConnection();
                // The method name is matched without regard to case; only POST and PUT enable
                // output and set a JSON content type.
                if (requestMethod.equalsIgnoreCase(METHOD_GET))
                {
                    httpConn.setRequestMethod(METHOD_GET);
                }
                else if (requestMethod.equalsIgnoreCase(METHOD_DELETE))
                {
                    httpConn.setRequestMethod(METHOD_DELETE);
                }
                else if (requestMethod.equalsIgnoreCase(METHOD_POST))
                {
                    httpConn.setRequestMethod(METHOD_POST);
                    httpConn.setDoOutput(true);
                    httpConn.setRequestProperty("Content-Type", "application/json");
                }
                else if (requestMethod.equalsIgnoreCase(METHOD_PUT))
                {
                    httpConn.setRequestMethod(METHOD_PUT);
                    httpConn.setDoOutput(true);
                    httpConn.setRequestProperty("Content-Type", "application/json");
                }
                
                // Turns off caching so every call reaches the service.
                httpConn.setUseCaches(false);
                            
                // Copy over the authorization and LTPA cookie which were sent to us.
                if (caseAuthHeader != null)
                {
                    // Passes on the caller's Authorization value as it is, when one is present.
                    String authValue = caseAuthHeader.getAuthorization();
                    if (authValue != null)
                    {
                        httpConn.setRequestProperty("Authorization", authValue);
                    }
                    
                    // Only the LtpaToken2 cookie is forwarded; appendCookie skips it when its
                    // value is null or empty, and then no Cookie header is set.
                    StringBuffer cookieSb = new StringBuffer();
                    appendCookie(cookieSb, "LtpaToken2", caseAuthHeader.getLtpaToken2());

                    if (cookieSb.length() > 0)
                    {
                        httpConn.setRequestProperty(COOKIE, cookieSb.toString());
                    }
                }
    
                // Add any optional request headers.
                if (requestHeaders != null && !requestHeaders.isEmpty())
                {
                    // Each entry becomes a request property, so a key already set above would be
                    // replaced by the entry's value.
                    Set<Map.Entry<String, String>> entrySet = requestHeaders.entrySet();
                    Iterator<Map.Entry<String, String>> iter = entrySet.iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry<String,String> entry = iter.next();
                        httpConn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
    
                // Request properties must all be in place before this call.
                httpConn.connect();
                
                // A null body sends nothing; the stream is closed right after writing.
                if (content != null)
                {
                    out = httpConn.getOutputStream();
                    out.write(content.getBytes("UTF-8"));
                    out.close();
                }                
    
                // Reading the response code finishes the request and waits for the reply, so code,
                // message and headers are captured together here.
                responseCode = httpConn.getResponseCode();
                responseMessage = httpConn.getResponseMessage();
                headerFields = httpConn.getHeaderFields();
                
                // getInputStream will throw IOException for error response codes.
                // send back the error stream instead;
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED)
                {
                    // This may be null when the server sent no body, and getErrorResponseContent
                    // then returns null.
                    errorStream = httpConn.getErrorStream();
                }
                else
                {
                    in = httpConn.getInputStream();
                }              
            }
            catch (MalformedURLException e)
            {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", e, new Object[0]);
            }
            catch (IOException ioe)
            {
                // Any I/O failure, including during the write or while reading the status, is
                // reported with its localized message as the connection error.
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0483E.EXTERN_DATA_SERVICE_CONNECTION_ERROR", ioe, new Object[] {ioe.getLocalizedMessage()});
            }
        }
        
        
        /**
         * Joins cookies as "name=value" pairs separated by "; ", so two cookies would give "a=1;
         * b=2"; empty values add nothing.
         */
        private void appendCookie(StringBuffer sb, String cookieName, String cookieValue)
        {
            if (cookieValue != null && cookieValue.length() > 0)
            {
                if (sb.length() > 0)
                {
                    sb.append("; ");
                }
                sb.append(cookieName + EQUALS + cookieValue);
            }
        }
    
        
        /**
         * Releases the connection and clears the field, so it is safe to call even when invoke
         * never opened one.
         */
        void disconnect()
        {
            // Clean up
            if (httpConn != null) 
            {
                httpConn.disconnect();
                httpConn = null;
            }
        }
    
        
        int getResponseCode()
        {
            return responseCode;
        }
        
        
        String getResponseMessage()
        {
            return responseMessage;
        }
        
        
        /**
         * Returns null when invoke never got a reply or the name is absent.
         */
        List<String> getHeaderField(String name)
        {
            List<String> field = null;
            if (headerFields != null)
            {
                field = headerFields.get(name);
            }
            return field;
        }
        
        
        /**
         * Always returns a new list, which is empty when no headers were recorded.
         */
        List<String> getHeaderFieldNames()
        {
            List<String> names = new ArrayList<String>();
            if (headerFields != null)
            {
                names.addAll(headerFields.keySet());
            }
            return names;
        }

        
        /**
         * Returns null when there was no error stream or it was empty, and clears the field so a
         * second call also returns null.
         */
        String getErrorResponseContent()
        {
            String content = getResponseContentFromInputStream(errorStream);
            errorStream = null;
            return content;
        }
        
        
        /**
         * Read the response and generate a string for it
         */
        String getResponseContent()
        {
            // The stream is read and closed once; later calls return null.
            String content = getResponseContentFromInputStream(in);
            in = null;
            return content;
        }
        
        /**
         * Reads the whole stream as UTF-8 line by line and ends each line with "\n", so "a\r\nb"
         * becomes "a\nb\n"; an empty body gives null.
         */
        private String getResponseContentFromInputStream(InputStream in)
        {
            if (in != null)
            {
                try 
                {
                    // The reader is closed only on the normal path; an IOException while reading
                    // is reported as the response-processing error with its localized message.
                    BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuffer responseBuf = new StringBuffer();
                    String response = null;
                    while ((response = br.readLine()) != null)
                    {
                        responseBuf.append(response);
                        responseBuf.append("\n");
                    }
                    br.close();
                    return responseBuf.length() > 0 ? responseBuf.toString() : null;
                }
                catch (IOException e) 
                {
                    throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0484E.EXTERN_DATA_SERVICE_PROCESS_RESPONSE_ERROR", e, new Object[] {e.getLocalizedMessage()});
                }
            }
            return null;
        }
    }
    
}
