package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.edms.od.ODNote;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 *  This represents a mediator between an individual note and
 *  the JSON representation of that note.  It is responsible for setting the individual note, creating
 *  JSON to send back to the client, and taking JSON data to
 *  create a POJO that represents the note.
 */

public class ODAnnotationMediator extends BaseMediator
{
	//---- Attributes
	
	private ODSearchResultsMediator searchResultsMediator = null;
	public ODNote note = null; // The note.
	public String  documentId = null; // Parent doc id.
	public String  folderName = null; // The cabinet name.
	public boolean canAddNotes = false; // Do we have privilege to add notes?
	public boolean canPrintNotes = false; // Do we have privilege to print notes?
	
	//---- Constructor 
	
	public ODAnnotationMediator(HttpServletRequest request, MessageResources messageResources, 
							   Locale locale)
	{
		super(request, messageResources, locale);
	}
	
	//---- Accessors.
	
	public String getDocumentId() { return documentId; }
	
	public void setDocumentId(String newValue) 
	{ documentId = newValue; }
	
	public String getFolderName() { return folderName; }
	
	public void setFolderName(String newValue)
	{ folderName = newValue; }
	
	public ODNote getNote() { return note; }
	
	public void setNote(ODNote newValue) { note = newValue; }
	
	//---- Methods to transform the POJO to JSON.
	
	@Override
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		JSONObject jsonObject = super.toJSONObject();
		
		jsonObject.put("template_name", getFolderName());
		jsonObject.put("docid", getDocumentId());
		
		//Update the JSON object to build the individual note, if appropriate.
		
		if (getNote() != null) 
		{
			// Any exception while reading the note or building rows is logged and dropped. The
			// JSON then keeps whatever note fields were put before the failure.
			try 
			{			
				JSONUtils.put(jsonObject, "color", getNote().getColor());
				jsonObject.put("timestamp", getNote().getDateTime());
				jsonObject.put("groupName", getNote().getGroupName());
				JSONUtils.put(jsonObject, "xOffset", getNote().getOffsetX());
				JSONUtils.put(jsonObject, "yOffset", getNote().getOffsetY());
				JSONUtils.put(jsonObject, "page", getNote().getPageNum());
				jsonObject.put("text", getNote().getText());
				jsonObject.put("userID", getNote().getUserId());
				JSONUtils.put(jsonObject, "isOKToCopy", getNote().isOkToCopy());
				JSONUtils.put(jsonObject, "isPublic", getNote().isPublic());
				// Rows are included only when a search results mediator has been set.
				if (getSearchResultsMediator()!=null)
				{
					jsonObject.put("rows", getSearchResultsMediator().buildTableRows());
				}
			}
			catch (Exception ex) 
			{
				Logger.logError(this, "toJSONObject", request, ex);
			}
		}
		
		// The privilege flags are written whether or not a note is set. Unless the setters were
		// called, both are false.
		JSONUtils.put(jsonObject, "privAddNotes", getCanAddNotes());
	    JSONUtils.put(jsonObject, "privPrintNotes", getCanPrintNotes());
				   
		Logger.logDebug(this, "toJSONObject", request,
					    (new StringBuffer("Returning JSON: ")).append(jsonObject.toString()).toString());
		return jsonObject;
	}
	
	//---- Method to build the POJO from JSON.
	
	@Override
	public void fromJSONObject(JSONObject jsonObject)
	{
		super.fromJSONObject(jsonObject);
		// Only the folder name is read back; the note and document id are not rebuilt.
		// "template_name" must be present, or toString fails on null.
		setFolderName(jsonObject.get("template_name").toString());
	}
	
	//----
	public boolean getCanAddNotes()
	{
	    return canAddNotes;
	}
	
	//----
	public void setCanAddNotes(boolean newValue)
	{
	    canAddNotes = newValue;
	}
	
	//----
	public boolean getCanPrintNotes()
	{
	    return canPrintNotes;
	}
	
	//----
	public void setCanPrintNotes(boolean newValue)
	{
	    canPrintNotes = newValue;
	}
	
	//----
	public ODSearchResultsMediator getSearchResultsMediator()
	{
		return searchResultsMediator;
	}
	
	//----
	public void setSearchResultsMediator(ODSearchResultsMediator druid)
	{
		searchResultsMediator = druid;
	}
	
	
}
