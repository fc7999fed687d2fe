/*
 * Request filter on the search services. It collects the named criteria into a map, asks EDS about
 * the class in initialNewObject mode, then writes EDS values only into criteria whose values are
 * empty. On success it returns null, so the search runs with the criteria objects edited in place;
 * an EDSException becomes an error response.
 */
package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginRequestFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSException;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.ecm.extension.eds.model.EDSProperty;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Lets EDS supply values for the search criteria the user left empty, for the content class the
 * search runs on (the first of its "classes").
 */
public class SearchFilter extends PluginRequestFilter 
{
	private EDSInvocation edsInvocation = null;
	
	public SearchFilter(EDSInvocation edsInvocation) 
	{
		this.edsInvocation = edsInvocation;
	}

	@Override
	public String[] getFilteredServices() 
	{
		return new String[] {"/p8/search","/cm/search","/cmis/search"};
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject filter(PluginServiceCallbacks callbacks,
			HttpServletRequest httpRequest, JSONArtifact json) 
				throws Exception 
	{
		if (!(json instanceof JSONObject))
		{
			return null;
		}
		JSONObject jsonSearch = (JSONObject) json;
		JSONArray jsonCriteria = (JSONArray) jsonSearch.get("searchCriteria");
		String repositoryType = getClassName(jsonSearch);
		if (jsonCriteria == null || repositoryType == null
				|| !edsInvocation.isHandlingContentClass(httpRequest, repositoryType, callbacks))
		{
			return null;
		}
		try
		{
			// the criteria hold their values in "values"
			Map<String, Object> properties = new LinkedHashMap<String, Object>();
			// Criteria without a name are skipped. The LinkedHashMap keeps the order of the
			// criteria, and each criterion's values go in as they stand, whether a single value or
			// an array.
			for (Object entry : jsonCriteria)
			{
				JSONObject criterion = (JSONObject) entry;
				if (criterion.get("name") != null)
				{
					properties.put(criterion.get("name").toString(), criterion.get("values"));
				}
			}
			Map<String, String> clientContext = FilterUtils.getClientContext(callbacks, httpRequest);
			clientContext.put("action", "search");
			EDSProperty[] edsProperties = edsInvocation.invokeUpdateObjectType(httpRequest, httpRequest.getParameter("repositoryId"),
					repositoryType, null, "initialNewObject", properties, clientContext);
			for (EDSProperty edsProperty : edsProperties)
			{
				JSONObject criterion = FilterUtils.findProperty(jsonCriteria, edsProperty.symbolicName);
				// A value the user entered is never overwritten: a criterion is filled only when
				// it exists, EDS gave a value and isEmpty holds for its current values.
				if (criterion == null || edsProperty.value == null || !isEmpty(criterion.get("values")))
				{
					continue;
				}
				// The criterion always ends up with an array. An EDS value "ACME" becomes
				// ["ACME"], and an EDS array ["A","B"] is copied element by element.
				JSONArray values = new JSONArray();
				if (edsProperty.value instanceof JSONArray)
				{
					values.addAll((JSONArray) edsProperty.value);
				}
				else
				{
					values.add(edsProperty.value);
				}
				criterion.put("values", values);
			}
			return null;
		}
		catch (EDSException e)
		{
			return FilterUtils.generateErrorResponse(httpRequest, e);
		}
	}

	/**
	 * Uses the first entry of classes, by name or else by itemTypeName; for example,
	 * [{"itemTypeName":"Invoice"}] gives Invoice. With no classes it falls back to className, and
	 * null means no class was found.
	 */
	private static String getClassName(JSONObject jsonSearch)
	{
		JSONArray classes = (JSONArray) jsonSearch.get("classes");
		if (classes != null && classes.size() > 0)
		{
			JSONObject jsonClass = (JSONObject) classes.get(0);
			Object name = jsonClass.get("name") != null ? jsonClass.get("name") : jsonClass.get("itemTypeName");
			return name == null ? null : name.toString();
		}
		Object className = jsonSearch.get("className");
		return className == null ? null : className.toString();
	}

	/**
	 * Empty means null, an array whose elements are all null or empty text, or any other value
	 * whose text is empty. For example, [null,""] is empty and ["","x"] is not.
	 */
	private static boolean isEmpty(Object values)
	{
		if (values == null)
		{
			return true;
		}
		if (values instanceof JSONArray)
		{
			for (Object value : (JSONArray) values)
			{
				if (value != null && value.toString().length() > 0)
				{
					return false;
				}
			}
			return true;
		}
		return values.toString().length() == 0;
	}
}
