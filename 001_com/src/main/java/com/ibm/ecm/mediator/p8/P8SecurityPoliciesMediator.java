package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.json.JSONResultSetColumn;
import com.ibm.ecm.json.JSONResultSetResponse;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ColumnUtil;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This class serves as the Mediator between the JSON response
 * and a list of security policies
 */
public class P8SecurityPoliciesMediator extends BaseMediator {
	
	/**
	 * setSecurityPolicies must be given a non-null list before toJSONObject; the loop and the page
	 * size both read it.
	 */
	private List<P8SecurityPolicy> list = null;
	
	/**
	 * Constructor 
	 * @param request servlet request
	 * @param messageResources message resources
	 * @param locale locale
	 */
	public P8SecurityPoliciesMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	
	/**
	 * Sets the list of security policies
	 * 
	 * @param list
	 *            the list of security policies
	 */
	public void setSecurityPolicies(List<P8SecurityPolicy> list){
		this.list = list;
	}

	/**
	 * Returns the JSON representation of the JSONResultSetResponse object
	 */
	public JSONObject toJSONObject(){
		// The response is a result set and not a plain object, so the parent fields are written
		// into it before the rows and columns.
		final String methodName = "toJSONObject";
		
		// create the result set
		JSONResultSetResponse resultSet = new JSONResultSetResponse();
		
		// add the parent information to the JSON object
		super.toJSONObject(resultSet);
		
		// create JSON structure to hold results
        JSONArray rows = new JSONArray();

		// The rows keep the list's order, and each policy builds its own row JSON.
		for (P8SecurityPolicy policy: list) {
            JSONObject row = policy.toJSONObject();
            rows.add(row);
            
		}
		
        // add rows to result set
        resultSet.put("rows", rows);
        
        // set the page size to the number of rows
        resultSet.setPageSize(list.size());
        
        // add columns to result set
		
	    // add preserveDirectPermissions column
        JSONResultSetColumn preserveDirectAccessPermissionsCol = new JSONResultSetColumn("", "20px", "preserveDirectPermissions", null, false /*enabled*/); // $NON-NLS-1$
        preserveDirectAccessPermissionsCol.put("decorator", "DetailsViewDecorator.preserveDirectPermissionsDecorator");
        resultSet.addColumn(preserveDirectAccessPermissionsCol);
        
        // add the display name column
        String displayNameLabel = messageResources.getMessage(getLocale(), "name"); //$NON-NLS-1$
        JSONResultSetColumn displayNameCol = new JSONResultSetColumn(displayNameLabel, ColumnUtil.getColumnWidth(displayNameLabel.length(), 20, false /* name*/, false /* prettyprint*/), "displayName", null, true /*enabled*/); // $NON-NLS-1$
        displayNameCol.setFilterable(true);
        resultSet.addColumn(displayNameCol);
        
        // add the description column
        String descriptionLabel = messageResources.getMessage(getLocale(), "description"); //$NON-NLS-1$
        JSONResultSetColumn descriptionCol = new JSONResultSetColumn(descriptionLabel, ColumnUtil.getColumnWidth(descriptionLabel.length(), 20, false /* name*/, false /* prettyprint*/), "description", null, true /*enabled*/); // $NON-NLS-1$
        descriptionCol.setFilterable(true);
        resultSet.addColumn(descriptionCol);
        
        // The modified columns reuse the system property default labels for LastModifier and
        // DateLastModified.
        String modifiedByLabel = messageResources.getMessage(getLocale(),"systemp8.LastModifier.defaultLabel");
        JSONResultSetColumn modifiedByCol = new JSONResultSetColumn(modifiedByLabel, ColumnUtil.getColumnWidth(modifiedByLabel.length(), 10, false, false), "modifiedBy",null, true); // $NON-NLS-1$
        modifiedByCol.setFilterable(true);
        resultSet.addColumn(modifiedByCol);
        
        String modifiedDateLabel = messageResources.getMessage(getLocale(),"systemp8.DateLastModified.defaultLabel");
        JSONResultSetColumn modifiedDateCol = new JSONResultSetColumn(modifiedDateLabel, ColumnUtil.getColumnWidth(modifiedDateLabel.length(), 10, true, false), "modifiedDate",null, true); // $NON-NLS-1$
        modifiedDateCol.setFilterable(true);
        resultSet.addColumn(modifiedDateCol);
        
		Logger.logDebug(this, methodName, request, "Returning JSON: " + resultSet.toString());

		return resultSet;
	}
	
}
