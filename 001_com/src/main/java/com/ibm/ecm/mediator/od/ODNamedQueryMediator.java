package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.od.ODCriteriaBean;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODNamedQueryCriteria;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.MessageResources;

/**
 * 
 * Mediator for Saved Queries
 *
 */
public class ODNamedQueryMediator extends BaseMediator {

	/**
	 * Serializable version marker; the class state is the public fields below.
	 */
	private static final long serialVersionUID = 1L;

	public String queryName = null; // query name 

	public String folderName = null; // folder template name

	public String version = null; // version number
	
	public Enumeration criterias = null; // all the search criterias of the saved search
	
	public boolean publicQuery = false; // public or private of the query

	/**
	 * 
	 * Constructor
	 * @param httpReq
	 * @param msgResources
	 * @param lc
	 */
	public ODNamedQueryMediator(HttpServletRequest httpReq,
			MessageResources msgResources, Locale lc) {
		super(httpReq, msgResources, lc);
		
	}

	/**
	 * Constructor
	 * @param httpReq
	 * @param mr
	 */
	protected ODNamedQueryMediator(HttpServletRequest httpReq,
			BaseMediator mr) {
		super(httpReq, mr);
		
	}

	/**
	 * get query name
	 * @return
	 */
	public String getQueryName() {
		return queryName;
	}

	/**
	 * set query name
	 * @param queryName
	 */
	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}

	/**
	 * get folder template
	 * @return
	 */
	public String getFolderName() {
		return folderName;
	}

	/**
	 * set folder template
	 * @param folderName
	 */
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	/**
	 * get all search criterias
	 * @return
	 */
	public Enumeration getCriterias() {
		// Substitute an empty enumeration so callers such as toJSONObject can loop without a null
		// check. An Enumeration can be walked only once, so after toJSONObject has run, the stored
		// one is exhausted.
		if (this.criterias == null) {
			Vector v = new Vector(0);
			criterias = v.elements();
		}
		return criterias;
	}

	/**
	 * setter for criterias
	 * @param criterias
	 */
	public void setCriterias(Enumeration criterias) {
		this.criterias = criterias;
	}

	/**
	 * set criteria vector
	 * @param criterias
	 */
	public void setCriterias(Vector criterias) {
		// A null vector leaves the current criteria in place rather than clearing them.
		if (criterias == null)
			;
		else
			this.criterias = criterias.elements();
	}

	/**
	 * check if query is public
	 * @return
	 */
	public boolean isPublicQuery() {
		return publicQuery;
	}

	/**
	 * set publicQuery
	 * @param isPublic
	 */
	public void setPublicQuery(boolean isPublic) {
		this.publicQuery = isPublic;
	}

	/**
	 * getter for version
	 * @return
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * setter for version
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * JSON converter returns JSON object
	 */
	public JSONObject toJSONObject() {
		final String  methodName = "toJSONObject";
		
		JSONObject jsonObject = super.toJSONObject();
		
		jsonObject.put("template_name", getFolderName());
		jsonObject.put("query_name", getQueryName());
		JSONUtils.put(jsonObject, "query_public", isPublicQuery());
		jsonObject.put("odwek_version", getVersion());

		Enumeration enumNamedQueries = this.getCriterias();
		JSONObject jsonNamedQueryCriteria = null;
		ODNamedQueryCriteria tempCriteria = null;
		String[] searchValues;	
		// The delimiter depends only on the request, so it is read once for all criteria.
		char inOperatorDelimiter = ODCriteriasMediator.getInOperatorDelimiter(request);
		while(enumNamedQueries.hasMoreElements()){

			tempCriteria = (ODNamedQueryCriteria) enumNamedQueries.nextElement();
			int operator = tempCriteria.getOperator();
			jsonNamedQueryCriteria = new JSONObject();
			
			jsonNamedQueryCriteria.put("name", tempCriteria.getName());
			jsonNamedQueryCriteria.put("operator", ODUtil.getOperand(operator));
				
			// Worked example for IN and NOT IN with delimiter '|': "a|b" becomes ["a","b"], and
			// "a||b" also becomes ["a","b"] because StringUtils.split drops empty tokens. A
			// missing or empty first value yields [""], so "values" still appears with one empty
			// string.
			searchValues = tempCriteria.getSearchValues();
			// 64 = IN, 128 = NOT IN
			if (operator == 64 || operator == 128){
				/* Need to split the single string value "value_1|value_2|value_3" 
				   into JSON array [value_1, value_2, value_3] for IN and NOTIN
				   after parsing and picking up from ODQuery. */ 
				searchValues = (searchValues.length > 0 && searchValues[0] != null && !searchValues[0].isEmpty()) ? 
						StringUtils.split(searchValues[0], inOperatorDelimiter) : new String[]{""};
			}
				
			for (int i = 0; i < searchValues.length ; i++){
				JSONUtils.accumulate( jsonNamedQueryCriteria, "values", searchValues[i]);				
			}
				
			// Each criterion is added under "saved_criterias" in the order the enumeration returns
			// it.
			JSONUtils.accumulate( jsonObject, "saved_criterias", jsonNamedQueryCriteria);
		}
		
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());
	    
		return jsonObject;
	}

	/**
	 * Sets data based on JSON
	 */
	public void fromJSONObject(JSONObject jsonObject) {
		super.fromJSONObject(jsonObject);
		
		final String  methodName = "fromJSONObject";
		String outputString;
		
		// "query_name", "template_name" and "query_public" must be present, or toString on the
		// null from get throws NullPointerException.
		setQueryName( jsonObject.get("query_name").toString() );
		setFolderName( jsonObject.get("template_name").toString() );
		setQueryName( jsonObject.get("query_name").toString() );
		// Only the text "true", in any letter case, gives a public query. Any other value gives
		// private.
		setPublicQuery( new Boolean( jsonObject.get("query_public").toString() ) );
		
		Object obj = jsonObject.get("odwek_version");
		// "odwek_version" is optional and becomes "" when absent.
		String odwekVersion = "";
		if(obj != null)
			odwekVersion = obj.toString();
		
		setVersion(odwekVersion);
		
		// "saved_criterias" and each criterion's "values" must be JSON arrays, and every value
		// must be a string, or the casts throw.
		JSONArray savedCriteriasJsonArray = (JSONArray) jsonObject.get("saved_criterias");
		JSONObject savedCriteria = null;
		ODCriteriaBean criteriaHolder = null;
		Vector criterias = new Vector(savedCriteriasJsonArray.size());
		String[] tempValuesArray;
		JSONArray valuesJsonArray;
		for (int iCriteriaCounter = 0; iCriteriaCounter < savedCriteriasJsonArray.size(); iCriteriaCounter++){
			savedCriteria = (JSONObject)savedCriteriasJsonArray.get(iCriteriaCounter);
			
			criteriaHolder = new ODCriteriaBean();
			String criteriaName = savedCriteria.get("name").toString();
			criteriaHolder.setCriteriaName( criteriaName );
			// The operator name that toJSONObject writes is turned back into its numeric code
			// here.
			int currentOperator = ODUtil.getOperand( savedCriteria.get("operator").toString() );
			criteriaHolder.setOperator( currentOperator );
			
			valuesJsonArray = (JSONArray) savedCriteria.get("values");
			tempValuesArray = new String[valuesJsonArray.size()];
			for( int iValuesCounter = 0; iValuesCounter < valuesJsonArray.size(); iValuesCounter++ )
				tempValuesArray[iValuesCounter] = (String) valuesJsonArray.get(iValuesCounter);
			
			criteriaHolder.setValues(tempValuesArray);
			
			criterias.add( criteriaHolder );
		}
		
		setCriterias(criterias);

		outputString = jsonObject.toString();
		
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(outputString).toString());
	}

	/**
	 * Not implemented
	 */
	public String toXML() {
		// Always returns an empty string. Nothing is serialized to XML.
		final String  methodName = "toXML";
		String retval = "";
		
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning XML: ").append(retval).toString());
		return retval;
	}

}
