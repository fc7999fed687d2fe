/*
 * Collects folder names with their descriptions and returns them as result-set rows sorted by name
 * with a Collator. Folders come in through addFolder or through a templates array in
 * fromJSONObject. buildTableRows sorts a copy and writes one row per folder, with the name as both
 * id and name, a fixed mime type and a Description attribute. Adding a folder whose name already
 * exists replaces its description.
 */
package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.ResultSetMediator;
import com.ibm.edms.od.ODFolder;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ODFoldersMediator extends ResultSetMediator
{
	/**
	 * Maps each folder name to its description. getFolders creates it on first use, so the add
	 * methods never see null.
	 */
	public HashMap folders = null;
	
	public ODFoldersMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}
	
	public void addFolder(ODFolder folder)
	{
		// The folder's name is the key, so a second folder with the same name overwrites the
		// first.
		getFolders().put(folder.getName(), folder.getDescription());
	}
	
	public void addFolder(String folderName, String folderDescription)
	{
		getFolders().put(folderName, folderDescription);
	}
	
	public HashMap getFolders()
	{
		if (folders == null)
			folders = new HashMap(0);
		return folders;
	}
	
	public void setFolders(HashMap folders)
	{
		this.folders = folders;
	}
	
	protected Map sortFolders()
	{
		// Collator.getInstance() uses the default locale, so names are ordered by that locale's
		// rules rather than by raw character codes. Names the collator treats as equal collapse
		// into one entry.
		TreeMap sortedMap = new TreeMap(Collator.getInstance());
		sortedMap.putAll(getFolders());
		return sortedMap;
	}

	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";

		JSONObject jsonObject = super.toJSONObject();
		
		return jsonObject;
	}

	public void fromJSONObject(JSONObject jsonObject)
   {
      super.fromJSONObject(jsonObject);
      
     // Replaces any existing folders with a new map built from the templates array.
     setFolders(new HashMap(toMapFromJSONForFolders((JSONArray) jsonObject.get("templates")))); //$NON-NLS-1$
   }
	
	/**
	 * Every key of every object in the array becomes one entry whose value is that value's
	 * toString. A key repeated in a later object overwrites the earlier one, so [{a:1},{a:2}]
	 * gives a=2.
	 */
	protected static Map toMapFromJSONForFolders(JSONArray jsonArray)
	{
		TreeMap newHashMap = new TreeMap();
		JSONObject jsonObject = null;
		
		for(int iArrayItemCounter=0;iArrayItemCounter<jsonArray.size();iArrayItemCounter++)
		{
			jsonObject = (JSONObject)jsonArray.get(iArrayItemCounter);
			Iterator iterJSONKeys = jsonObject.keySet().iterator();
			while (iterJSONKeys.hasNext())
			{
				String keyName = (String)iterJSONKeys.next();
				String value = jsonObject.get(keyName).toString();
				newHashMap.put(keyName, value);
			}
		}
		
		return newHashMap;
	}
	
	protected JSONObject buildTableColumns()
		throws Exception
	{
		JSONObject columnsJSON = new JSONObject();
		return columnsJSON;
	}
	
	protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure)
	{
		return new JSONArray();
	}

	// Build the table rows data structure 
	protected JSONArray buildTableRows()
	throws Exception
	{
		JSONArray foldersJSON = new JSONArray();
	
		// sort the folders
		Map sortedFolders = sortFolders();

		int currentFolder = 0;
		Iterator iterator = sortedFolders.keySet().iterator();
		while (iterator.hasNext())
		{
			String folderName = (String)iterator.next();
			// The description was stored as a String by addFolder or by toMapFromJSONForFolders,
			// which is why it is cast back here.
			String folderDescription = (String)sortedFolders.get(folderName);
			
			// add an entry for the current row
			JSONObject rowJSON = new JSONObject();
			
			// set id, name and mimetype for the row
			rowJSON.put("id", folderName);
			rowJSON.put("name", folderName);
			// Every row carries this same fixed mime type, whatever the folder.
			rowJSON.put("mimetype", "application/x-filenet-searchtemplate");

			// build the attributes object
			JSONObject attributesJSON = new JSONObject();
			// The description is sent as a one-element array under the Description attribute.
			JSONArray descriptionJSON = new JSONArray();
			descriptionJSON.add(folderDescription);
			attributesJSON.put("Description", descriptionJSON);

			// set the attributes
			rowJSON.put("attributes", attributesJSON);
			
			// append the current row to the array
			foldersJSON.add(rowJSON);

			// increment the folder counter
			currentFolder++;
		}

		// return the final folders array
		return foldersJSON;
	}		
}
