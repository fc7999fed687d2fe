package com.ibm.ecm.extension.eds.filters;

import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.EDSException;
import com.ibm.ecm.extension.eds.EDSInvocation;
import com.ibm.ecm.extension.eds.model.EDSChoiceList;
import com.ibm.ecm.extension.eds.model.EDSProperty;
import com.ibm.ecm.json.JSONMessage;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the EDS filters: they turn the properties of a request or response into the
 * properties sent to the EDS service, and write what the service returns back into the request,
 * the attribute definitions of a response, or an error response.
 */
public final class FilterUtils
{
	private FilterUtils()
	{
	}

	/**
	 * Symbolic name and value of each property; a property is a JSON object with "name" and
	 * "value" (a JSONArray for multi-valued properties).
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getEDSPropertiesFromJSONProperties(JSONArray jsonProperties)
	{
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		if (jsonProperties == null)
		{
			return properties;
		}
		for (Object entry : jsonProperties)
		{
			JSONObject jsonProperty = (JSONObject) entry;
			properties.put(jsonProperty.get("name").toString(), jsonProperty.get("value"));
		}
		return properties;
	}

	/**
	 * As {@link #getEDSPropertiesFromJSONProperties(JSONArray)}, plus one entry per child component
	 * (CM): its name with an array of rows, each row an object of attribute name and value.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getEDSPropertiesFromJSONProperties(JSONArray jsonProperties, JSONArray jsonChildComponents)
	{
		Map<String, Object> properties = getEDSPropertiesFromJSONProperties(jsonProperties);
		if (jsonChildComponents == null)
		{
			return properties;
		}
		for (Object entry : jsonChildComponents)
		{
			JSONObject childComponent = (JSONObject) entry;
			JSONArray rows = new JSONArray();
			JSONArray jsonRows = (JSONArray) childComponent.get("values");
			if (jsonRows != null)
			{
				for (Object jsonRow : jsonRows)
				{
					JSONObject row = new JSONObject();
					row.putAll(getEDSPropertiesFromJSONProperties((JSONArray) ((JSONObject) jsonRow).get("values")));
					rows.add(row);
				}
			}
			properties.put(childComponent.get("name").toString(), rows);
		}
		return properties;
	}

	/**
	 * The context of the request sent to the EDS service: user, locale and desktop. The map can be
	 * changed by the caller, e.g. to add the "action".
	 */
	public static Map<String, String> getClientContext(PluginServiceCallbacks callbacks, HttpServletRequest request)
	{
		Map<String, String> clientContext = new HashMap<String, String>();
		String userId = callbacks.getUserId();
		if (userId != null)
		{
			clientContext.put("userid", userId);
		}
		if (request.getLocale() != null)
		{
			clientContext.put("locale", request.getLocale().toString());
		}
		String desktop = request.getParameter("desktop");
		if (desktop != null)
		{
			clientContext.put("desktop", desktop);
		}
		return clientContext;
	}

	/**
	 * Sets the values the EDS service returned on the request properties of the same name.
	 * 
	 * @return true when the service reported a validation error for any property
	 */
	public static boolean updateJSONPropertiesWithEDSProperties(EDSProperty[] edsProperties, JSONArray jsonProperties)
	{
		return updateJSONPropertiesWithEDSProperties(edsProperties, jsonProperties, null);
	}

	/**
	 * As {@link #updateJSONPropertiesWithEDSProperties(EDSProperty[], JSONArray)}, also for the
	 * attributes of the child component rows, which are named "component.attribute".
	 */
	@SuppressWarnings("unchecked")
	public static boolean updateJSONPropertiesWithEDSProperties(EDSProperty[] edsProperties, JSONArray jsonProperties, JSONArray jsonChildComponents)
	{
		boolean validationErrors = false;
		for (EDSProperty edsProperty : edsProperties)
		{
			if (edsProperty.customValidationError != null && edsProperty.customValidationError.length() > 0)
			{
				validationErrors = true;
			}
			if (edsProperty.value == null)
			{
				continue;
			}
			JSONObject jsonProperty = findProperty(jsonProperties, edsProperty.symbolicName);
			if (jsonProperty != null)
			{
				jsonProperty.put("value", edsProperty.value);
			}
			if (jsonChildComponents != null)
			{
				for (Object childComponent : jsonChildComponents)
				{
					JSONArray rows = (JSONArray) ((JSONObject) childComponent).get("values");
					if (rows == null)
					{
						continue;
					}
					for (Object row : rows)
					{
						JSONObject childProperty = findProperty((JSONArray) ((JSONObject) row).get("values"), edsProperty.symbolicName);
						if (childProperty != null)
						{
							childProperty.put("value", edsProperty.value);
						}
					}
				}
			}
		}
		return validationErrors;
	}

	/**
	 * Writes what the EDS service returned into attribute definitions ("criterias" of a response):
	 * label, value, read-only, required, hidden, limits, format, choice list, dependent properties
	 * and validation errors.
	 */
	@SuppressWarnings("unchecked")
	public static void updateJSONAttributeDefinitionsWithEDSProperties(EDSProperty[] edsProperties, JSONArray jsonAttributeDefinitions)
	{
		for (EDSProperty edsProperty : edsProperties)
		{
			JSONObject attributeDefinition = findProperty(jsonAttributeDefinitions, edsProperty.symbolicName);
			if (attributeDefinition == null)
			{
				continue;
			}
			if (edsProperty.label != null)
				attributeDefinition.put("label", edsProperty.label);
			if (edsProperty.value != null)
				attributeDefinition.put("value", edsProperty.value);
			if (edsProperty.customValidationError != null)
				attributeDefinition.put("customValidationError", edsProperty.customValidationError);
			if (edsProperty.customInvalidItems != null)
				attributeDefinition.put("customInvalidItems", edsProperty.customInvalidItems);
			if (edsProperty.displayMode != null)
				attributeDefinition.put("readOnly", Boolean.valueOf(edsProperty.displayMode.equalsIgnoreCase("readonly")));
			if (edsProperty.required != null)
				attributeDefinition.put("required", edsProperty.required);
			if (edsProperty.hidden != null)
				attributeDefinition.put("hidden", edsProperty.hidden);
			if (edsProperty.minValue != null)
				attributeDefinition.put("minValue", edsProperty.minValue);
			if (edsProperty.maxValue != null)
				attributeDefinition.put("maxValue", edsProperty.maxValue);
			if (edsProperty.maxLength != null)
				attributeDefinition.put("maxLength", edsProperty.maxLength);
			if (edsProperty.format != null)
				attributeDefinition.put("format", edsProperty.format);
			if (edsProperty.formatDescription != null)
				attributeDefinition.put("formatDescription", edsProperty.formatDescription);
			if (edsProperty.hasChoiceList)
			{
				// "default" keeps the repository's own choice list; no choice list removes it
				if (edsProperty.choiceList instanceof EDSChoiceList)
					attributeDefinition.put("choiceList", ((EDSChoiceList) edsProperty.choiceList).toJSON());
				else if (edsProperty.choiceList == null)
					attributeDefinition.remove("choiceList");
			}
			if (edsProperty.hasDependentProperties)
				attributeDefinition.put("hasDependentProperties", Boolean.TRUE);
		}
	}

	/**
	 * Runs the EDS service for the attribute definitions ("criterias") of a response whose class
	 * (or workflow step) EDS handles, and writes the result into them. An EDS failure is added to
	 * the response as an error.
	 */
	public static void updateJSONResponseWithEDSProperties(EDSInvocation edsInvocation, PluginServiceCallbacks callbacks,
			HttpServletRequest request, JSONObject jsonResponse, String repositoryType, String objectId, String mode,
			String action) throws Exception
	{
		JSONArray jsonAttributeDefinitions = (JSONArray) jsonResponse.get("criterias");
		if (repositoryType == null || jsonAttributeDefinitions == null
				|| !edsInvocation.isHandlingContentClass(request, repositoryType, callbacks))
		{
			return;
		}
		try
		{
			Map<String, Object> properties = getEDSPropertiesFromJSONProperties(jsonAttributeDefinitions);
			Map<String, String> clientContext = getClientContext(callbacks, request);
			clientContext.put("action", action);
			EDSProperty[] edsProperties = edsInvocation.invokeUpdateObjectType(request, callbacks.getRepositoryId(),
					repositoryType, objectId, mode, properties, clientContext);
			updateJSONAttributeDefinitionsWithEDSProperties(edsProperties, jsonAttributeDefinitions);
		}
		catch (EDSException e)
		{
			addErrors(jsonResponse, generateErrorResponse(request, e));
		}
	}

	/**
	 * The EDS name of a workflow step: work class, sheet (map) and step name, and the EDS service
	 * of the step when it has one, joined by "." with spaces made "_", e.g.
	 * "Claims.Main_Sheet.Review.Look_Up". Null when the JSON names no work class.
	 */
	public static String getWorkflowRepositoryType(JSONObject jsonStep)
	{
		if (jsonStep.get("workclass_name") == null)
		{
			return null;
		}
		String repositoryType = jsonStep.get("workclass_name") + "." + jsonStep.get("sheet_name") + "." + jsonStep.get("step_name"); //$NON-NLS-1$ //$NON-NLS-2$
		Object serviceName = jsonStep.get("EDS_Service");
		if (serviceName != null && serviceName.toString().length() > 0)
		{
			repositoryType += "." + serviceName; //$NON-NLS-1$
		}
		return repositoryType.replace(' ', '_');
	}

	/**
	 * An error response naming each property the EDS service rejected, with its message. The
	 * properties, with the validation errors set on them, go back as "criterias" so the client
	 * can mark the fields.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject generateValidationErrorResponse(HttpServletRequest request, EDSProperty[] edsProperties, JSONArray jsonProperties)
	{
		StringBuilder errors = new StringBuilder();
		for (EDSProperty edsProperty : edsProperties)
		{
			if (edsProperty.customValidationError == null || edsProperty.customValidationError.length() == 0)
			{
				continue;
			}
			JSONObject jsonProperty = findProperty(jsonProperties, edsProperty.symbolicName);
			String label = edsProperty.label;
			if (label == null && jsonProperty != null && jsonProperty.get("label") != null)
			{
				label = jsonProperty.get("label").toString();
			}
			if (label == null)
			{
				label = edsProperty.symbolicName;
			}
			if (jsonProperty != null)
			{
				jsonProperty.put("customValidationError", edsProperty.customValidationError);
				if (edsProperty.customInvalidItems != null)
				{
					jsonProperty.put("customInvalidItems", edsProperty.customInvalidItems);
				}
			}
			if (errors.length() > 0)
			{
				errors.append("\n"); //$NON-NLS-1$
			}
			errors.append(label).append(": ").append(edsProperty.customValidationError); //$NON-NLS-1$
		}
		JSONResponse jsonResponse = errorResponse(request, errors.toString());
		jsonResponse.put("criterias", jsonProperties);
		return jsonResponse;
	}

	/**
	 * An error response for a failed call of the EDS service.
	 */
	public static JSONObject generateErrorResponse(HttpServletRequest request, EDSException e)
	{
		return errorResponse(request, e.getMessage());
	}

	private static JSONResponse errorResponse(HttpServletRequest request, String detail)
	{
		MessageUtil.ErrorMessage message = MessageUtil.getErrorMessage(request, "error.exception.general", new Object[] { detail }); //$NON-NLS-1$
		int number = 0;
		try
		{
			number = Integer.parseInt(message.getId());
		}
		catch (NumberFormatException e)
		{
			// the message has no number
		}
		JSONResponse jsonResponse = new JSONResponse();
		jsonResponse.addErrorMessage(new JSONMessage(number, message.getMessage(), message.getExplanation(),
				message.getUserResponse(), null, null));
		return jsonResponse;
	}

	/**
	 * Appends the "errors" of an error response to a response.
	 */
	@SuppressWarnings("unchecked")
	private static void addErrors(JSONObject jsonResponse, JSONObject errorResponse)
	{
		JSONArray errors = (JSONArray) jsonResponse.get("errors");
		if (errors == null)
		{
			errors = new JSONArray();
			jsonResponse.put("errors", errors);
		}
		errors.addAll((JSONArray) errorResponse.get("errors"));
	}

	/**
	 * The first property of the array whose "name" is the symbolic name, or null.
	 */
	static JSONObject findProperty(JSONArray jsonProperties, String symbolicName)
	{
		if (jsonProperties == null)
		{
			return null;
		}
		for (Object entry : jsonProperties)
		{
			JSONObject jsonProperty = (JSONObject) entry;
			if (jsonProperty.get("name") != null && jsonProperty.get("name").toString().equals(symbolicName))
			{
				return jsonProperty;
			}
		}
		return null;
	}
}
