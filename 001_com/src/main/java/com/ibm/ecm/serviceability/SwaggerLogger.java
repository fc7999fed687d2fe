/*
 * Builds a Swagger 2.0 description of the REST API in one static JSON document, recording service
 * requests as they arrive. initialize creates the skeleton: info whose version is read from
 * wcversion.properties, base path, schemes, media types and empty paths and definitions.
 * addServiceApiCall initializes on demand, then adds an entry the first time each request path is
 * seen. printSwaggerJSON, writeSwaggerToFile and getSwaggerJSON add the shared Error definition
 * before output, and do nothing or return null until initialized. All methods that touch the
 * document are synchronized on the class.
 */
package com.ibm.ecm.serviceability;

import com.ibm.ecm.struts.actions.NexusPingAction;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class SwaggerLogger {
    private static final String SWAGGER_VERSION = "2.0";
    private static final String API_TITLE = "IBM Content Navigator";
    private static final String API_DESCRIPTION = "Provides the RESTful API for IBM Content Navigator. The API consists of "
            + "common and administrative service APIs as well as "
            + "enterprise content management system connector service APIs, including "
            + "IBM FileNet Content Manager (P8), "
            + "IBM Content Manager (CM), "
            + "IBM Content Manager OnDemand (OD), "
            + "Content Management Interoperability Services (CMIS) and "
            + "Box (BOX)."
            + "<br/><br/>"
            + "After the initial call to /navigator/jaxrs/logon or /navigator/jaxrs/getDesktop when single sign-on is enabled, you must include the "
            + "security_token parameter as a request header or request parameter. The security_token is a uniquely generated token for the user session, which is used to prevent cross-site request forgery attacks."
            + "<br/><br/>"
            + "In addition to standard HTTP request headers, including cookies, the following parameters should be sent to the IBM Content Navigator service API:"
            + "<br/>"
            + "<ul>"
            + "<li>Navigator-Client-Build - The exact build number of the client.</li>"
            + "<li>Navigator-Client-Identity - The type of client (navigatorWeb, navigatorMobile, navigatorOffice, navigatorDesktop).</li>"
            + "<li>security_token - The session security token returned by the logon call to the server. This must be included on all calls after the user session is authenticated.</li>"
            + "</ul>";
    private static final String BASE_PATH = "/navigator/jaxrs";

    /**
     * Shared document, null before initialize and after uninitialize.
     */
    private static JSONObject swaggerJSON = null;
    /**
     * Makes repeat initialize calls keep the existing document and recorded paths.
     */
    private static boolean initialized = false;
    /**
     * Reset by uninitialize and clear, so a rebuilt document records its paths again.
     */
    private static Vector<String> apiList = new Vector<String>();
    
    /**
     * Initialize API documentation JSON
     */
    public static synchronized void initialize() {

    	if ( initialized) {
    		return;
    	}
    	initialized = true;
    	
    	swaggerJSON = new JSONObject();
        swaggerJSON.put("swagger", SWAGGER_VERSION);
        
        // If the properties file cannot be loaded, the stack trace is printed and setup goes on
        // with these defaults. A key missing from a loaded file yields null, which string
        // concatenation prints as "null".
        String release = "";
        String buildLevel = "";
        String buildNumber = "";
        
        try {
			Properties installProperties = loadFile("wcversion.properties");
			release = (String)installProperties.get("version");
			buildLevel = (String)installProperties.get("build.level");
			buildNumber = (String)installProperties.get("build.number");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // version
        JSONObject info = new JSONObject();

        info.put("title", API_TITLE);
        // For example, version 3.0, build.level X and build.number 42 give "3.0 | build = X (42)".
        info.put("version", release + " | build = " + buildLevel + " (" + buildNumber + ")");
        info.put("description", API_DESCRIPTION);
        swaggerJSON.put("info", info);
        
        // base URL
        swaggerJSON.put("basePath", BASE_PATH);
        // supported schemes
        JSONArray schemes = new JSONArray();
        schemes.add("http");
        schemes.add("https");
        swaggerJSON.put("schemes", schemes);
        // supported consume format
        JSONArray consumes = new JSONArray();
        consumes.add("application/json");
        swaggerJSON.put("consumes", consumes);
        // supported produces format
        JSONArray produces = new JSONArray();
        produces.add("application/json");
        produces.add("text/html");
        produces.add("application/octet-stream");
        swaggerJSON.put("produces", produces);
        // paths
        swaggerJSON.put("paths", new JSONObject());
        // objects
        swaggerJSON.put("definitions", new JSONObject());
    }

    public static synchronized void uninitialize() {
    	// swaggerJSON is dereferenced, so calling this before any initialize throws
    	// NullPointerException.
    	swaggerJSON.clear();
    	swaggerJSON = null;
    	initialized = false;
    	apiList.clear();
    }
    
    /**
     * Empties the document and apiList and starts a fresh document, so recording goes on.
     */
    public static synchronized void clear() {
    	// uninitialize must run first because it resets the initialized flag; without that,
    	// initialize would return early and keep the old document.
    	uninitialize();
    	initialize();
    }
    
    /**
     * Reads the flag without synchronizing.
     */
    public static boolean isInitialized() {
    	return initialized;
    }
    
    /**
     * Add API definition to the list of APIs
     * 
     * @param request the service request
     * @param responseObj the JSON response, or null for a binary response
     */
    public static synchronized void addServiceApiCall(HttpServletRequest request, JSONObject responseObj)
    {
    	if ( !initialized) {
   			initialize();
   		}

   		// Drops the first BASE_PATH.length() characters, 16, without checking the prefix. For
   		// example, "/navigator/jaxrs/logon" becomes "/logon", and a URI shorter than 16 characters
   		// throws StringIndexOutOfBoundsException.
   		String api = request.getRequestURI();
    	// base URL part of the api, remove
    	api = api.substring(BASE_PATH.length(), api.length());
    	
    	// add API if not already cached
    	if ( !apiList.contains(api))
    	{
    		// Paths are deduplicated by path alone, so the first request's HTTP method, parameter
    		// names and response shape define the entry. A later request to the same path with
    		// another method is not recorded.
    		apiList.add(api);
	    	JSONObject pathsObj = (JSONObject)swaggerJSON.get("paths");
	    	
	    	// add /api
	    	JSONObject apiMethodObj = new JSONObject();
	    	pathsObj.put(api, apiMethodObj);
	    	// GET, POST,...
	    	JSONObject apiObj = new JSONObject();
	    	apiMethodObj.put(request.getMethod(), apiObj);
	    	// parameters
	    	JSONArray parameters = new JSONArray();
	    	// Records parameter names only, without values or types.
	    	Enumeration en = request.getParameterNames();
	    	while ( en.hasMoreElements())
	    	{
	    		String paramName = (String)en.nextElement();
	    		JSONObject parameter = new JSONObject();
	    		parameter.put("name", paramName);
	    		parameters.add(parameter);
	    	}
	    	apiObj.put("parameters", parameters);
	    	// responses
	    	JSONObject responses = new JSONObject();
	    	apiObj.put("responses", responses);
	    	// A JSON response is stored directly as the 200 schema. A null response is recorded as
	    	// a binary response with no schema.
	    	if ( responseObj != null ) {
	    		JSONObject responseJson = new JSONObject();
	    		responseJson.put("description", "JSON response");
	    		responseJson.put("schema", responseObj);
	    		responses.put("200", responseJson);
	    	}
	    	else {
	    		JSONObject responseJson = new JSONObject();
	    		responseJson.put("description", "Binary response");
	    		responses.put("200", responseJson);
	    	}
	    	
	    	// default - error response
	    	JSONObject errorResponse = new JSONObject();
	    	JSONObject errorResponseSchema = new JSONObject();
	    	// Refers to the Error definition that addErrorRef adds at output time rather than
	    	// here.
	    	errorResponseSchema.put("$ref","#/definitions/Error");
	    	errorResponse.put("schema", errorResponseSchema);
	    	responses.put("default", errorResponse);
    	}
    }
    
    public static synchronized void printSwaggerJSON() {
    	if (initialized) {
    		// addErrorRef rebuilds the Error entry on each call, replacing the previous one, so
    		// printing again is harmless.
    		addErrorRef();
    		System.out.println(swaggerJSON.toString());
    	}
    }
    
    public static synchronized void writeSwaggerToFile( String fileName) {
    	if (initialized) {
    		
    		addErrorRef();
    		
    		// try-with-resources closes the stream. Any failure is printed and swallowed, so the
    		// caller gets no signal.
    		try (FileOutputStream fios = new FileOutputStream(fileName)) {
    			swaggerJSON.serialize(fios);

			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    public static synchronized JSONObject getSwaggerJSON() {
    	JSONObject responseJSON = null;
    	if (initialized) {
    		addErrorRef();
    		// Returns the shared document itself, so changes a caller makes alter what later calls
    		// output.
    		responseJSON = swaggerJSON;
    	}
    	return responseJSON;
    }
    
    
    /**
     * Writes definitions.Error as an object schema with an integer "number" and string "id",
     * "explanation", "userResponse" and "adminResponse". Each call replaces the earlier entry.
     */
    private static void addErrorRef() {
    	
    	// add error reference
    	JSONObject definitions = (JSONObject)swaggerJSON.get("definitions");
    	JSONObject jsonObj = new JSONObject();
    	jsonObj.put("type", "object");
    	JSONObject properties = new JSONObject();
    	jsonObj.put("properties", properties);
    	JSONObject stringType = new JSONObject();
    	stringType.put("type", "string");
    	JSONObject integerType = new JSONObject();
    	integerType.put("type", "integer");

    	properties.put("id", stringType);
    	properties.put("number", integerType);
    	properties.put("explanation", stringType);
    	properties.put("userResponse", stringType);
    	properties.put("adminResponse", stringType);
    	
    	definitions.put("Error", jsonObj);
    }

	private static Properties loadFile(String fileName) throws Exception
	{
		// Looks the file up through NexusPingAction's class loader. If the resource is absent,
		// getResourceAsStream returns null and Properties.load throws; initialize catches that.
		ClassLoader cl = NexusPingAction.class.getClassLoader();
		InputStream is = cl.getResourceAsStream(fileName);
		
		Properties rawMap = new Properties();
		rawMap.load(is);
		
		is.close();
		return rawMap;
	}
}
