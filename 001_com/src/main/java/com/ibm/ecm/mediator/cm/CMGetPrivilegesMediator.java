/*
 * Builds the JSON answer for a privileges request: the object from the base mediator gets a
 * "servers" array that holds a single object of privilege flags. setPrivilegesTable must run
 * before toJSONObject for the server's values to be used. When that table is set and not empty,
 * each flag comes from the table's string value for a matching key. Otherwise foldering comes from
 * the repository configuration. In both cases workflow is reported as enabled.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMGetPrivilegesMediator extends BaseMediator {

   private static final long serialVersionUID = 1L;
   /**
    * Privilege names mapped to string values; each value read is cast to String and tested against
    * "true". A null or empty table sends toJSONObject down the configuration fallback.
    */
   private Hashtable privilegesTable;

   /**
    * @param request
    * @param resources
    */
   public CMGetPrivilegesMediator(HttpServletRequest request,
		                          MessageResources resources, Locale locale) {
	  super(request, resources, locale);
   }
   
   /**
    * 
    * @param ptOS
    */
   public void setPrivilegesTable(Hashtable ptOS)
   {
	   // The table is kept by reference and only read in toJSONObject, so entries changed after
	   // this call and before then still show up in the output.
	   privilegesTable = ptOS;
   }

   /**
    * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
    */
   public JSONObject toJSONObject() {
	   
	   String methodName = "toJSONObject";
	   
	   // Starting from the base object keeps its fields; this method only adds the "servers" key.
	   JSONObject jsonObject = super.toJSONObject();
	   JSONArray jsonServers = new JSONArray();
	   JSONObject jsonPrivilages = new JSONObject();
	   
	    //
	    // If we successfully retrieved privilege information from
	    // the CM server, then use that information to set the
	    // JSON privileges struct.
	    //
	    if (privilegesTable != null && privilegesTable.isEmpty() == false)
	    {	    
	      // Each value is compared ignoring case, so "TRUE" or "True" gives true and any other
	      // string gives false. Output keys do not always match table keys, e.g. privAddContent
	      // becomes priv_addDoc and setSearchTemplateSupported becomes searchTemplateSupported.
	      jsonPrivilages.put("priv_addDoc", ((String)privilegesTable.get("privAddContent")).equalsIgnoreCase("true"));
		  jsonPrivilages.put("priv_addItem", ((String)privilegesTable.get("privAddItem")).equalsIgnoreCase("true"));
		  jsonPrivilages.put("priv_addSearch", ((String)privilegesTable.get("privAddSearch")).equalsIgnoreCase("true"));
		  jsonPrivilages.put("priv_addUnifiedSearch", ((String)privilegesTable.get("privAddUnifiedSearch")).equalsIgnoreCase("true"));
		  jsonPrivilages.put("searchTemplateSupported", ((String)privilegesTable.get("setSearchTemplateSupported")).equalsIgnoreCase("true"));
		  jsonPrivilages.put("priv_addTeamspace", ((String)privilegesTable.get("privAddTeamspace")).equalsIgnoreCase("true"));
		  jsonPrivilages.put("priv_addTeamspaceTemplate", ((String)privilegesTable.get("privAddTeamspaceTemplate")).equalsIgnoreCase("true"));
		  jsonPrivilages.put("priv_foldering", ((String)privilegesTable.get("privFoldering")).equalsIgnoreCase("true"));
		  jsonPrivilages.put("privFindUsersAndGroups", ((String)privilegesTable.get("privFindUsersAndGroups")).equalsIgnoreCase("true"));
		  // Workflow is set to true whatever the table holds, the same as in the fallback branch.
		  jsonPrivilages.put("priv_workflow", true);
		  jsonPrivilages.put("entryTemplateSupported", ((String)privilegesTable.get("setEntryTemplateSupported")).equalsIgnoreCase("true"));
		  jsonPrivilages.put("privAddEntryTemplate", ((String)privilegesTable.get("privAddEntryTemplate")).equalsIgnoreCase("true"));		  
	    }
	    else
	    {
	    	//
	    	// Without privilege information, only workflow is enabled;
	    	// foldering follows the repository configuration.
	    	//
	    	RepositoryConfig repoConf = 
	    		GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
	    	
	    	// Foldering is true only when a configuration exists and its folderingEnabled value is
	    	// "true" ignoring case; a missing configuration or a null value gives false.
	    	if(repoConf != null){
	    		jsonPrivilages.put("priv_foldering", 
	    				repoConf.getFolderingEnabled() == null ? false
	    				    :repoConf.getFolderingEnabled().equalsIgnoreCase("true"));
	    	}else{
	    		jsonPrivilages.put("priv_foldering", false);
	    	}
	    	
	    	jsonPrivilages.put("priv_workflow", true);	    	
	    }
	   
	   // The array always holds exactly one privileges object, whichever branch ran.
	   jsonServers.add(jsonPrivilages);
	   jsonObject.put("servers", jsonServers);	   
	   Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());
	   return jsonObject;
   }
}
