/*
 * Turns an in-basket's filter definitions into JSON search criteria for a client form, along with
 * the application space, process role and in-basket names. Each filter becomes one criterion that
 * carries its prompt, its name, the operator in two forms, a data type and value limits, and all
 * criteria are gathered under "criterias". When the bound-user merge flag is set, a filter that
 * searches F_BoundUser is shown under the name F_BoundUserName and its type is switched to 2. The
 * setters are called first, and then toJSONObject reads the fields once.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWWorkBasket;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8InbasketFiltersMediator extends BaseMediator {
	
	/**
	 * Null, or an empty array, leaves the reply without a "criterias" key.
	 */
	private VWWorkBasket.Filter filters[] = null;
	
	private String applicationSpaceName;
	private String processRoleName;
	private String inbasketName;
	private boolean mergeBoundUser = false;
	
	public P8InbasketFiltersMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	
	public void setFilters(VWWorkBasket.Filter[] filters){
		this.filters = filters;
	}

	public void setApplicationSpaceName(String applicationSpaceName){
		this.applicationSpaceName = applicationSpaceName;
	}
	
	public void setProcessRoleName(String processRoleName){
		this.processRoleName = processRoleName;
	}
	
	public void setInbasketName(String inbasketName){
		this.inbasketName = inbasketName;
	}

	public void setMegerBoundUser(boolean mergeBoundUser) {
		this.mergeBoundUser  = mergeBoundUser;
	}
	
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
				
		JSONObject jsonObject = super.toJSONObject();
		try{
			
			jsonObject.put("appspace_name", applicationSpaceName);
			jsonObject.put("processrole_name", processRoleName);
			jsonObject.put("inbasket_name", inbasketName);
			
			if(filters != null){
				 for (int i = 0; i < filters.length; i++) {
					 JSONObject jsonFilter = new JSONObject();
					 VWWorkBasket.Filter filter = filters[i];
					 String name = filter.getName();
					 // Both name and type may still be replaced by the merge below, and the limits
					 // further down are chosen from the final type.
					 int dataType = filter.getType();

					 // merge the bound user
					 try{
						 // If reading the search field name throws, the error is logged, the
						 // filter keeps its own name and type with no "field" key, and the loop
						 // goes on.
						 String searchFieldName = filter.getSearchFieldName();
						 jsonFilter.put("field", searchFieldName);
						 // For example, with the merge flag on, a filter whose search field is
						 // F_BoundUser and whose type is 1 leaves with name F_BoundUserName and
						 // type 2, so it gets a maxEntry limit in place of the int range.
						 if(mergeBoundUser && searchFieldName != null && searchFieldName.equals("F_BoundUser")){
							name = "F_BoundUserName";
							dataType = 2;
						 }
					 } catch (Exception e){
						 Logger.logError(this, methodName, request, e);
					 }

					 // fields
					 jsonFilter.put("label", filter.getPrompt());
					 jsonFilter.put("name", name);
					 jsonFilter.put("operator", getFilterOperatorLocalized(filter.getOperator()));
					 jsonFilter.put("operative", getFilterOperator(filter.getOperator()));
					 jsonFilter.put("cardinality", "SINGLE");
					 jsonFilter.put("readOnly", false);
					 jsonFilter.put("required", false);
					 jsonFilter.put("system", false);
					 jsonFilter.put("hidden", false);
					 jsonFilter.put("dataType", P8Workflow.getDataType(dataType));
					 
					 // depending on the data type add the limits.
					 String minValue = "";
					 String maxValue = "";
					 String maxEntry =  "";
					 // Type 1 gets the full 32-bit int range, type 8 gets the full double range,
					 // and type 2 gets only a maxEntry of the int maximum. Type 16 and any other
					 // type leave all three limits as empty strings.
					 if (dataType == 1) {
						 minValue = "-2147483648";
						 maxValue = "2147483647";
					 } else if (dataType == 8) {
						 minValue = "-1.7976931348623157E308";
						 maxValue = "1.7976931348623157E308";
					 } else if (dataType == 16) {
						 // nothing has to be set
					 } else if (dataType == 2) {
						 maxEntry = "2147483647";
					 } 
					 
					 jsonFilter.put("minValue", minValue); 
					 jsonFilter.put("maxValue", maxValue);
					 jsonFilter.put("maxEntry", maxEntry);

					 jsonFilter.put("promptText", filter.getDescription());				 
					 jsonFilter.put("value", "");
					 
					 // Each criterion is added through JSONUtils.accumulate under "criterias", in
					 // the same order as the filters array.
					 JSONUtils.accumulate(jsonObject, "criterias", jsonFilter);
				 }
			}
		} catch (Exception e) {
			// An exception here stops the loop, so criteria already added stay in the reply and
			// the remaining filters are dropped.
			Logger.logError(this, methodName, request, e);		
		}				 
		Logger.logDebug(this, methodName, request, "Returning JSON: "+jsonObject.toString());
		return jsonObject;
	}

	/**
	 * Maps operator codes 1 to 7 to localized labels from the message resources. Code 0, or any
	 * other code, gets the "equals" label that is read first.
	 */
	private String getFilterOperatorLocalized(int filterType) {
		String filterLabel = messageResources.getMessage(locale, "process.filter.equals");
		if (filterType == 1) {
			filterLabel = messageResources.getMessage(locale, "process.filter.doesnotequal");
		} else if (filterType == 2) {
			filterLabel = messageResources.getMessage(locale, "process.filter.isgreaterthan");			
		} else if (filterType == 3) {
			filterLabel = messageResources.getMessage(locale, "process.filter.isgreaterthanorequalto");
		} else if (filterType == 4) {
			filterLabel = messageResources.getMessage(locale, "process.filter.islessthan");
		} else if (filterType == 5) {
			filterLabel = messageResources.getMessage(locale, "process.filter.islessthanorequalto");
		} else if (filterType == 6) {
			filterLabel = messageResources.getMessage(locale, "process.filter.islike");
		} else if (filterType == 7) {
			filterLabel = messageResources.getMessage(locale, "process.filter.isnotlike");
		}
		return filterLabel;
	}
	
	/**
	 * Maps the same codes to fixed English strings, with "equals" for any other code. These go
	 * under "operative" so the client gets a value that does not depend on locale.
	 */
	private String getFilterOperator(int filterType) {
		String filterLabel = "equals";
		if (filterType == 1) {
			filterLabel = "does not equal";
		} else if (filterType == 2) {
			filterLabel = "is greater than";		
		} else if (filterType == 3) {
			filterLabel = "is greater than or equal to";
		} else if (filterType == 4) {
			filterLabel = "is less than";
		} else if (filterType == 5) {
			filterLabel = "is less than or equal to";
		} else if (filterType == 6) {
			filterLabel = "is like";
		} else if (filterType == 7) {
			filterLabel = "is not like";
		}
		return filterLabel;
	}

}
