package com.ibm.ecm.teamspace;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * A Utility class for teamspace import, export and template handling.
 */
public class TeamspaceUtil {

	/**
     * Generate a unique id for a object
     * @param id - The id to form base for generating a unique id.
     * @return - The unique id
     */
	public static final String getUniqueId(String id) {
    	// The result has the form "<id>_<milliseconds since epoch>", so two calls for the same id
    	// within the same millisecond return the same value.
    	return new StringBuilder().append(id).append("_").append(System.currentTimeMillis()).toString();
    }
	
	/**
	 * Retrieve the JSON from the imported file.
	 * @param form
	 * @param request
	 * @param file
	 * @param repoType
	 * @return
	 * @throws Exception
	 */
	 public static String getTeamspaceImportJson(ActionForm form, HttpServletRequest request, FormFile file, String repoType) throws Exception {
		final String methodName = "getTeamspaceJson";
		
		// The upload is decoded as UTF-8 whatever encoding the client sent. Validation runs before
		// returning, so callers only ever get JSON with a matching repoType and at least one
		// template.
		byte[] fileData = file.getFileData();
    	Logger.logDebug(TeamspaceUtil.class, methodName, request, "file length: "+fileData.length);			

    	String json = new String(fileData,"UTF-8");
		
		validateTeamspaceImport(request, json, repoType);
		
		return json;
	}
	 
	   /**
	    * Returns the calendar date numberODays before now as "yyyy-MM-dd". A negative argument
	    * gives a future date. The subtraction uses the default time zone but the formatting uses
	    * UTC, so near midnight the result can be one day off the local date.
	    */
	   public static String getDateDaysAgo(int numberODays)
	    {
	    Calendar cal = Calendar.getInstance();
	    cal.getTime();
	    // Negated so that Calendar.add moves backwards; for example, 7 becomes -7.
	    numberODays = numberODays * -1; // subtract days
	    cal.add(Calendar.DATE, numberODays);
	    Date month =  cal.getTime();
	        
	    TimeZone tz = TimeZone.getTimeZone("UTC");
	    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	    df.setTimeZone(tz);
	    String dateAsISO = df.format(month);
	    
	    return dateAsISO;
	    }	   

	/**
	 * Verify the repository type from the imported json.
	 * @param request
	 * @param teamspaceJson
	 * @param type
	 */
	public static void validateTeamspaceImport(HttpServletRequest request, String teamspaceJson, String type)throws TeamspaceException {
		final String methodName = "validateTeamspaceImport";

		try{
			JSONObject jsonObject = (JSONObject)JSON.parse(teamspaceJson);

			//verify that the repository type matches the designated one
			String repoType = (String)jsonObject.get("repoType");
			
			JSONArray templatesArray = null;
			// A missing repoType fails the same way as a mismatch. The comparison ignores case, so
			// "P8" matches "p8".
			if (repoType == null || repoType.equalsIgnoreCase(type) == false)
			{
				throw new TeamspaceException("The current repository does not match the source respository for the template.",1098);
			}else
			{	
				// verify that there are templates in the templates array
				templatesArray = (JSONArray) jsonObject.get("templates");
				
				if (templatesArray == null || templatesArray.size() == 0){
					throw new TeamspaceException("No templates found in the templates array",1100);
				}
					
				Logger.logDebug(TeamspaceUtil.class, methodName, request, "templatesArray SIZE: "+templatesArray.size());
			}
			
		}catch(TeamspaceException te){
			throw te;
		}catch(Exception e){
			throw new TeamspaceException("The imported teamspace template file is corrupted or an invalid format.",e, 1099);
		}
	}
	
	/**
	 * Method is used to create a json array with the json from the caller.  If it is for import - several
	 * teamspace templates are included into "templates" object in the json.
	 * @param request
	 * @param teamspaceJson
	 * @param importTeamspace
	 * @return
	 * @throws Exception.
	 */
	public static JSONArray getJsonArray(HttpServletRequest request, String teamspaceJson, boolean importTeamspace) 
		throws Exception{

		final String methodName = "getJsonArray";
		
		// Throws ClassCastException if the root is not an object. For import, the "templates"
		// array is returned as is, or null if it is absent. Otherwise the single object is wrapped
		// in a new one-element array.
		JSONObject jsonObject = (JSONObject)JSON.parse(teamspaceJson);
		
		JSONArray templatesArray = null;
		
		if (importTeamspace){
			templatesArray = (JSONArray) jsonObject.get("templates");
			
			Logger.logDebug(TeamspaceUtil.class, methodName, request, "templatesArray for import: "+templatesArray);
			
		}else{
			templatesArray = new JSONArray();
			templatesArray.add(jsonObject);
		
			Logger.logDebug(TeamspaceUtil.class, methodName, request, "templatesArray: "+templatesArray);
		}
		
		return templatesArray;
	}
	
	/**
	 * remove the ability for the owner to modify roles,create searches,acls and certain item actions
	 * @param privsForOwners
	 */
	public static void removeNewTeamspaceOwnerPrivs(List<String> privsForOwners){
		
		//remove the "modifyRoles" prop - set role
		privsForOwners.remove("modifyRoles");
		//remove the "createNewSearches" prop - teamspace search
		privsForOwners.remove("createNewSearches");
		
		//remove prop -  edit teamspace ACL 
		privsForOwners.remove("SystemSetACL");
		
		//remove prop - move teamspace
		privsForOwners.remove("ItemMove");
		
		// remove prop-unlink teamspace
		privsForOwners.remove("ItemRemoveLink");
	}

	/**
	 * Given a group of teamspace ids retrieve their templates as a json object.
	 * @param request
	 * @param response
	 * @param service
	 * @param teamspaceIds
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public final static JSONObject exportTeamspace(HttpServletRequest request, HttpServletResponse response, 
			BaseTeamspaceService service, Vector<String> teamspaceIds) throws Exception{
		final String methodName = "exportTeamspace";
		Logger.logEntry(TeamspaceUtil.class, methodName, request);
		
		
		Teamspace teamspace = null;
		
		List<Teamspace> teamspaces = new ArrayList<Teamspace>();
		
		JSONObject jsonObject = new JSONObject();//output json
		
		String teamspaceId = null;
		
		// repoType is rewritten on every pass, so it reflects the service type. Any service that
		// is not P8 is cast to CM8.
		for (int i = 0; i < teamspaceIds.size(); i++) {
			teamspaceId = teamspaceIds.get(i);
			Logger.logDebug(TeamspaceUtil.class, methodName, request, "retrieve teamspace by id: "+teamspaceId);
			
			// retrieve all data as a template
			if(service instanceof P8TeamspaceService){	//Check the service for repository type.
				jsonObject.put("repoType", "p8");
				teamspace = ((P8TeamspaceService)service).retrieveTeamspace(teamspaceId, "allData", "template", false);	
			}else{
				jsonObject.put("repoType", "cm");
				teamspace = ((CM8TeamspaceService)service).retrieveTeamspace(teamspaceId, "allData", "template", false);
			}
			
			teamspaces.add(teamspace);
			
		}
	
		// An empty id list yields null, not an empty object. Callers must check for null before
		// writing the result out.
		if(teamspaces.size() > 0){
			JSONArray jsonTeamspacesArray = new JSONArray();
	    	if (teamspaces != null) 
	    	{
	    		Logger.logDebug(TeamspaceUtil.class, methodName, request, "teamspaces(): " + teamspaces.size());
	    		for (Teamspace aTeamspace : teamspaces) 
	    		{
	    			JSONObject json = aTeamspace.exportToJSON(); 
	    			Logger.logDebug(TeamspaceUtil.class, methodName, request, "teamspace Name = " +aTeamspace.getName());
	    			Logger.logDebug(TeamspaceUtil.class, methodName, request, "teamspace:" +json);
	    			jsonTeamspacesArray.add(json);
	    	    }
	    
	    		jsonObject.put("templates", jsonTeamspacesArray);
	    		Logger.logExit(TeamspaceUtil.class, methodName, request);
	    	}
		}else{
			jsonObject = null;
		}
	
		Logger.logExit(TeamspaceUtil.class, methodName, request);
		return jsonObject;
	}


	/**
	 * Write the json to a file.
	 * @param request
	 * @param response
	 * @param jsonTeamspaces
	 * @param type
	 */
	public final static void writeToFile(HttpServletRequest request, HttpServletResponse response, JSONObject jsonTeamspaces, String type){
		final String methodName = "writeJSONMediator";
		Logger.logEntry(TeamspaceUtil.class, methodName, request);
		// All failures are only logged, and by then the response may already be partly written. A
		// null jsonTeamspaces ends up here as a logged NullPointerException.
		try{
			
			response.addHeader("Cache-Control", "no-cache");
			String jsonString = jsonTeamspaces.toString();
			// the length is in bytes of the UTF-8 encoded output
			response.setHeader("Content-length", "" + jsonString.getBytes("UTF-8").length);
			// Anything other than "p8", including null, gets the CM file name.
			if (type != null && type.equalsIgnoreCase("p8"))
				response.setHeader("Content-Disposition", "attachment; filename=\"P8TeamspaceTemplates.templates\"" );					
			else
				response.setHeader("Content-Disposition", "attachment; filename=\"CMTeamspaceTemplates.templates\"" );					
			response.setContentType("text/plain");
			// The encoding must be set before getWriter so the body is written in the same UTF-8
			// bytes counted for Content-length.
			response.setCharacterEncoding("UTF-8");
			Writer writer = response.getWriter();
			writer.write(jsonString);
			
		} catch (UnsupportedEncodingException e) {
			Logger.logError(TeamspaceUtil.class, methodName, request, e);
		} catch (Throwable e) {
			Logger.logError(TeamspaceUtil.class, methodName, request, e);
		}
		Logger.logExit(TeamspaceUtil.class,methodName,request);
	}
	
	/**
	 * Replace the role name in English with the locale name of the role
	 * @param request
	 * @param teamspaceJson
	 */
	public final static String localizeRoleNames(ServletRequest request, String teamspaceJson) {
		String methodName = "localizeRoleName";
		
		// If parsing or processing fails, the input string is returned unchanged.
		String json = teamspaceJson;
		try {
			JSONObject jsonObj = JSONObject.parse(teamspaceJson);
			if (jsonObj != null) {
				Logger.logDebug(TeamspaceUtil.class, methodName, request, "json: "+ jsonObj.toString());

				JSONArray jsonRoles = (JSONArray)jsonObj.get("roles");
				if (jsonRoles != null ) {
					Logger.logDebug(TeamspaceUtil.class, methodName, request, "roles: "+ jsonRoles.toString());
					
					Object[] rolesArray = jsonRoles.toArray();
					Logger.logDebug(TeamspaceUtil.class, methodName, request, "roles.length: "+ rolesArray.length);
					for (int i=0; i<rolesArray.length; i++) {
						JSONObject roleObj = (JSONObject)jsonRoles.get(i);
						
						//dump out all properties
						final boolean debug = false;
						if (debug) {
							Set<String> keySet = roleObj.keySet();
							for (Iterator<String> iter = keySet.iterator(); iter.hasNext(); ) {
								String key = iter.next();
								Object valueObj = roleObj.get(key);
								if (valueObj instanceof String) {
									String value = (String)valueObj;
									Logger.logDebug(TeamspaceUtil.class, methodName, request, "role - key: " + key + ", value: " + value);
								}
								
							}
						}
						// String.valueOf turns a missing key into the text "null". That is why
						// messageId is compared against "null" below.
						String rid = String.valueOf(roleObj.get("id"));
						String predefined = String.valueOf(roleObj.get("preDefined"));
						Logger.logDebug(TeamspaceUtil.class, methodName, request, "teamspace contains role: " + rid + ", preDefined: " + predefined);
						
						// Only a value that reads "true" in any case counts as predefined.
						if (Boolean.valueOf(predefined) == true) {
							String messageId = String.valueOf(roleObj.get("messageId"));
							Logger.logDebug(TeamspaceUtil.class, methodName, request, "predefined role: " + messageId);
								
							if (messageId != null && messageId.length() > 0 && !messageId.equals("null") ) {
								// The keys are built from messageId, for example
								// "<messageId>.name" and "<messageId>.description".
								String name = MessageUtil.getMessage(request.getLocale(), messageId+".name" ); 
								String desc = MessageUtil.getMessage(request.getLocale(), messageId+".description"); 
								
									
								Logger.logDebug(TeamspaceUtil.class, methodName, request, "localized predefined role: " + name + ", " + desc);
									
								//replace role name with localized version of role name
								roleObj.remove("name");
								// roleObj belongs to jsonRoles and jsonObj, so this change shows
								// up in the jsonObj.toString() that follows.
								roleObj.put("name", name);
								//and replace role description with localized version of description
								roleObj.remove("description");
								roleObj.put("description", desc);
							}
						}
					} //end for each role
				} //end json roles not null
				
				//update teamspace json with modified roles (if needed)
				json = jsonObj.toString();
			} // end json obj not null
			
		}catch (Exception e) {
			// log error 
			Logger.logError(TeamspaceUtil.class, methodName, request, e); 
		}
	
		//return the updated json
		return json;
	}
}
