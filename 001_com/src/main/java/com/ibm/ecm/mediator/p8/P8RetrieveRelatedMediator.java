package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator class for handling the response from the
 * retrieve Related Items Ajax proxy request for
 * packaging and converting into JSON format for
 * client side processing
 */
public class P8RetrieveRelatedMediator extends P8SearchResultsMediator
{
	  // common columns to display
	  private static String[] REFERENCE_DISPLAY_COLUMNS = new String[] {
	    "ComponentRelationshipType",
	    "ChildComponent",
	    "ChildVersionSeries",
	    "ComponentCascadeDelete",
	    "ComponentPreventDelete",
	    "ComponentSortOrder",
	    "CopyToReservation",
	    "LabelBindValue",
	    "ParentComponent",
	    "URIValue",
	    "VersionBindType",
	    "Name",            // $NON-NLS-1$
	    "LastModifier",    // $NON-NLS-1$
	    "Id",              // $NON-NLS-1$
	    "Creator",         // $NON-NLS-1$
	    "DateLastModified",// $NON-NLS-1$
	    "DateCreated"      // $NON-NLS-1$
	  };

  /**
   * Must not be null; the constructor and both toJSONObject methods call equals on it.
   */
  protected String resultType;
	
	/**
	 * Constructor 
	 * @param request servlet request
	 * @param messageResources message resources
	 * @param locale locale
	 * @param resultType string that represents the type of result which will
	 * identify the type of related items, such as "references"
	 * @param connection connection the connection this request utilizes
	 */
	public P8RetrieveRelatedMediator(HttpServletRequest request, MessageResources messageResources, Locale locale, 
		                             String resultType, P8Connection connection){
		 super(request, messageResources, locale, connection);
	     this.resultType = resultType;
	     
	     // For "references" the fixed column list always applies, and the request is told to load
	     // attribute items.
	     if (resultType.equals("references")){
	    	 setDisplayColumns(REFERENCE_DISPLAY_COLUMNS);
	    	 request.setAttribute("loadAttributeItems", Boolean.TRUE);
	     }
	     else {
	    	 // Set the default columns
	    	    RepositoryConfig repoConfig = GlobalConfigHelper.getConfigInterface(request)
	    										.getRepositoryConfig(request);
	    		// Folder default columns apply only when a repository config exists and no display
	    		// columns have been set yet.
	    		if (repoConfig != null && getDisplayColumns() == null) {
	    			
	    			//setup columns for the magazine view mode
	    			setMagazineDisplayColumns(repoConfig.getFolderMagazineDefaultColumns());
	    			
	    			String[] displayColumns = repoConfig.getFolderDefaultColumns();
	    			// A blank setting is skipped: null, an empty array, or a single null or empty
	    			// entry leaves the display columns unset.
	    			if (displayColumns != null && (displayColumns.length > 1 || (displayColumns.length == 1 && displayColumns[0] !=null && displayColumns[0].length() > 0))) {
	    				//If property folderDefaultColumns is not blank,the columns configured are set as the default columns
	    				setDisplayColumns(displayColumns);
	    			}
	    		}
	     }			 
	}
	
	/**
	 * Convert the result item set and properties to JSON format.
	 * 
	 * @return JSON Object containing JSON response for retrieveRelatedItems 
	 */
	public JSONObject toJSONObject(){	
		JSONObject jso = super.toJSONObject();
		jso.put("compoundDocumentType","p8Standard");
		// Both overloads add the same two keys, so the two response shapes agree.
		if (resultType.equals("references")){
			jso.put("setType", "reference");
		}
		return jso;
	}
	
	/**
	 * Convert the result item set and properties to JSON format.
	 * 
	 * @param origDocid
	 * @param newDocid
	 *            
	 * @return JSON Object containing JSON response for retrieveRelatedItems
	 * @throws IOException
	 */
	public JSONObject toJSONObject(String origDocid, String newDocid) throws IOException
	{
		JSONObject jso = super.toJSONObject(origDocid, newDocid);
		jso.put("compoundDocumentType","p8Standard");
		if (resultType.equals("references")) {
			jso.put("setType", "reference");
		}
		return jso;
	}
}
