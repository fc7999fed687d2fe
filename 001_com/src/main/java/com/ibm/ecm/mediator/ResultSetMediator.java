/*
 * Base for mediators that return one page of results as a JSON result-set response: rows, column
 * layout, magazine-view layout, page size and optional continuation data. The constructor resolves
 * the desktop configuration and the page size from the request. Subclasses supply content through
 * three abstract builders that toJSONObject calls. A request marked with setContinuation gets rows
 * without column structures.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.json.JSONResultSetResponse;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.struts.util.MessageResources;

public abstract class ResultSetMediator extends BaseMediator
{
	private boolean isContinuation;
	private String continuationData;
	/**
	 * Public, and starts at 200, but the constructor replaces that with Util.getPageSize before it
	 * returns.
	 */
	public int pageSize = 200;
	
	/**
	 * Stays null when the configuration lookup in the constructor fails.
	 */
	private DesktopConfig desktopConfig = null;
	
	public ResultSetMediator(HttpServletRequest request,
			MessageResources messages, Locale locale) 
	{
		super(request, messages, locale);
		
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");	

		try {
			// need to set the application here since the parameter may be null
			appName = (appName == null || appName.length() == 0) ? "navigator" : appName;
			
			DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(appName, desktopName);
			this.setDesktopConfig(desktopConfig);
			
		} catch (ConfigurationException e) {
			// Configuration failures only print a stack trace. Construction continues with a null
			// desktop configuration, and the page size is still read.
			e.printStackTrace();
		} catch (MissingValueException e) {
			e.printStackTrace();
		}
		pageSize = Util.getPageSize(request);
	}
	
	public void setContinuation(boolean value)
	{
		isContinuation = value;
	}
	
	public boolean isContinuation()
	{
		return isContinuation;
	}
	
	public String getContinuationData() {
		return continuationData;
	}

	public void setContinuationData(String continuationData) {
		this.continuationData = continuationData;
	}
	
	public int getPageSize()
	{
		return pageSize;
	}
	
	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	@Override
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		JSONResultSetResponse jsonObject = new JSONResultSetResponse();
		super.toJSONObject(jsonObject);
		
		try {
			// Rows are built first. If any builder throws, keys already put stay in the response,
			// and the failure is logged and recorded through addError. The caller therefore always
			// receives a response object rather than an exception.
			jsonObject.put("rows", buildTableRows());
			
			// Column structures go only with a first page; the magazine columns are derived from
			// the same details structure just built.
			if (!isContinuation) {
				JSONObject detailsStructure = buildTableColumns();
				jsonObject.put("columns", detailsStructure);
				jsonObject.put("magazineColumns", buildMagazineViewColumns(detailsStructure));
			}
			
			jsonObject.put("pageSize", pageSize);
			
			if (continuationData != null)
				jsonObject.put("continuationData", continuationData);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			addError("error.exception.general", e.getMessage());
		}
		Logger.logExit(this, methodName, request);
		return jsonObject;
	}
	
	/**
	 * Builds the column structure of the result set.
	 * @return the column structure
	 * @throws Exception 
	 */
	protected abstract JSONObject buildTableColumns() throws Exception;
	protected abstract JSONArray  buildMagazineViewColumns(JSONObject detailsStructure);
	protected abstract JSONArray buildTableRows() throws Exception;
	
	/**
	 * Picks magazine fields from the first row of detailsStructure's "cells", which is cast as a
	 * list of lists of objects with "field" and "name". Icon and name columns are skipped, and the
	 * next three fields form the default list. Fields matching the modified-by or modified-date
	 * name, checked only when both names are given, form a second list that is returned whenever
	 * it is non-empty. Example: row [mimeTypeIcon, Name, Size, Owner, Created, Editor] with names
	 * Editor and Modified returns [Editor]; with no match it returns [Size, Owner, Created].
	 */
	protected JSONArray buildDefaultMagazineColumns(JSONObject detailsStructure, String modifiedByFieldName, String modifiedDateFieldName)
	{
		JSONArray fieldList = new JSONArray();
		JSONArray modifiedByFieldList = new JSONArray();

		if (detailsStructure != null && detailsStructure.get("cells") != null)
		{
			JSONArray cells = (JSONArray)detailsStructure.get("cells");
			if (cells != null && cells.size() > 0)
			{
				JSONArray cell = (JSONArray)cells.get(0);
				if (cell != null && cell.size() > 0)
				{
					int fieldCount = 3;
					for(int i=0; i<cell.size(); ++i)
					{
						JSONObject field = (JSONObject)cell.get(i);
						if (field != null)
						{
							String name = (String)field.get("field");
							String displayName = (String)field.get("name");
							if (name.equals("multiStateIcon") || name.equals("mimeTypeIcon") || name.equals("{NAME}") || name.equals("Name"))
							{
								// do not add any of these to the field list as they are taken care of already
								continue;
							}
							
							if (fieldCount > 0)
							{
								// add everything to the field list up to 3 fields for displaying on the document magazine item.
								JSONObject theObj = new JSONObject();
								theObj.put("field", name);
								theObj.put("displayName", displayName);
								fieldList.add(theObj);
								--fieldCount;
							}

							if (modifiedByFieldName != null && modifiedDateFieldName != null)
							{
								if (name.equals(modifiedByFieldName) || name.equals(modifiedDateFieldName))
								{
									JSONObject theObj = new JSONObject();
									theObj.put("field", name);
									theObj.put("displayName", displayName);
									modifiedByFieldList.add(theObj);
								}
							}
						}
					}
				}
			}
		}
		
		if (modifiedByFieldList.size() > 0)
		{
			return modifiedByFieldList;
		}

		return fieldList;
	}

	public DesktopConfig getDesktopConfig() {
		return desktopConfig;
	}

	public void setDesktopConfig(DesktopConfig desktopConfig) {
		this.desktopConfig = desktopConfig;
	}
}
