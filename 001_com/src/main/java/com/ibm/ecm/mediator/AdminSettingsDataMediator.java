package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.FileTypeConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * AdminSettingsDataMediator holds the settings administration data and converts it to JSON.
 * 
 */
public class AdminSettingsDataMediator extends BaseMediator
{
	static final long serialVersionUID = 1;


	private SettingsConfig settingsConfig = null;

	/**
	 * Written on every call, and false unless hasODRepository(true) was called.
	 */
	private boolean hasODRepository = false;

	private List<FileTypeConfig> fileTypes = null;

	private String[] defaultContentTypes = null;

	private boolean mergeConfigOnly = false;

	private HashMap<String, String> propertyMap = null;

	/**
	 * With true only the entries of the property map are written, not the settings.
	 */
	public void setMergeConfigOnly(boolean mergeConfigOnly)
	{
		this.mergeConfigOnly = mergeConfigOnly;
	}

	/**
	 * Sets the entries (such as property and value) written when merging the settings only.
	 */
	public void setPropertyMap(HashMap<String, String> propertyMap)
	{
		this.propertyMap = propertyMap;
	}

	/**
	 * Sets the settings configuration.
	 * 
	 * @param settingsConfig
	 *            The settings configuration.
	 */
	public void setSettingsConfig(SettingsConfig settingsConfig)
	{
		this.settingsConfig = settingsConfig;
	}

	/**
	 * Sets file types.
	 * 
	 * @param list
	 *            The file types.
	 */
	public void setFileTypes(ArrayList<FileTypeConfig> list)
	{
		this.fileTypes = list;
	}


	/**
	 * Flag indicating if the OD repository exists
	 * 
	 * @param hasODRepository
	 */
	public void hasODRepository(boolean hasODRepository)
	{
		this.hasODRepository = hasODRepository;
	}

	/**
	 * Sets the default content types.
	 * 
	 * @param contentTypes
	 *            The default content types.
	 */
	public void setDefaultContentTypes(String[] contentTypes)
	{
		this.defaultContentTypes = contentTypes;
	}

	/**
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public AdminSettingsDataMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);

	}

	/**
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected AdminSettingsDataMediator(HttpServletRequest request, BaseMediator baseMediator)
	{
		super(request, baseMediator);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";

		JSONObject jsonObject = super.toJSONObject();

		if (mergeConfigOnly)
		{
			if (propertyMap != null)
				jsonObject.putAll(propertyMap);
			return jsonObject;
		}

		if (settingsConfig != null)
		{

			JSONObject settingsJsonObject = settingsConfig.toJSON();

			// The key is added next to what toJSON returns, so the response to the caller carries
			// it.
			settingsJsonObject.put("encryptionKey", settingsConfig.getEncryptionKey());

			jsonObject.put("settingsConfig", settingsJsonObject);
		}

		// A null array omits defaultContentTypes; an empty one yields [].
		if (defaultContentTypes != null)
		{
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < defaultContentTypes.length; i++)
			{
				jsonArray.add(defaultContentTypes[i]);
			}
			jsonObject.put("defaultContentTypes", jsonArray);
		}

		jsonObject.put("hasODRepository", hasODRepository);

		// fileTypes is always present, as [] when the list is null.
		JSONArray fileTypesJSONArray = new JSONArray();
		if (fileTypes != null)
		{
			for (FileTypeConfig fileType : fileTypes)
			{
				fileTypesJSONArray.add(fileType.toJSON());
			}
		}
		jsonObject.put("fileTypes", fileTypesJSONArray);

		// keep the encryption key out of the debug log
		Object encryptionKey = null;
		// This uses the same condition as the put above, so the settingsConfig object exists to
		// cast. Removal must come before the log line and the restore after it; otherwise the key
		// would be logged or be missing from the response.
		if (settingsConfig != null)
		{
			encryptionKey = ((JSONObject) jsonObject.get("settingsConfig")).remove("encryptionKey");
		}

		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());

		// This puts back exactly what was removed, null included, so the caller gets the same
		// content as before logging.
		if (settingsConfig != null)
		{
			((JSONObject) jsonObject.get("settingsConfig")).put("encryptionKey", encryptionKey);
		}

		return jsonObject;
	}
}
