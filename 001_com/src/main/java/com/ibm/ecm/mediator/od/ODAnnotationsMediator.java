package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.edms.od.ODNote;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 *  This represents a mediator between the list of Annotations and
 *  the JSON representation of those notes.  It is responsible for setting
 *  the list of notes, creating JSON to send back to
 *  the client, and taking JSON data to create POJO representing
 *  the notes.
 */
public class ODAnnotationsMediator extends BaseMediator
{
	// ---- Attributes
	
	private Vector notes = null; // Annotations to display.
	private String documentId = null; //document id
	private ODSearchResultsMediator searchResultsMediator = null;
	private String folderName = null; // The cabinet we're viewing.
	private String headerInfo = null; // Info for label above notes. 
	//userGroupName
	private String[] userGroupNames = null;

	// ---- CONSTRUCTOR

	/**
	 * CONSTRUCTOR
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public ODAnnotationsMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	//----
	public String getDocumentId()
	{
	    return documentId;
	}
	
	//----
	public void setDocumentId(String newValue)
	{
	    documentId = newValue;
	}

	// ---- Accessors
	public Vector getNotes() {
		return notes;
	}

	//----
	public void setNotes(Vector newValue) {
		notes = newValue;
	}

	//----
	public String getFolderName() {
		return folderName;
	}

	//----
	public void setFolderName(String newValue) {
		folderName = newValue;
	}
	
	//----
	public String[] getUserGroupNames()
	{
		return userGroupNames;
	}
	
	//----
	public void setUserGroupNames(String[] newValue)
	{
		userGroupNames = newValue;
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
	
	
	//---- Method to transform the list into a readable file.
	public String toSTREAMString() 
	{
		String methodName = "toSTREAMString";
		StringBuffer noteBytes = new StringBuffer();

		// With no notes set, the result is an empty string.
		if (getNotes() != null) 
		{
			Enumeration enumNotes = getNotes().elements();
			ODNote note = null;
			while (enumNotes.hasMoreElements()) 
			{
				// Every element of the vector must be an ODNote, or this cast throws.
				note = (ODNote) enumNotes.nextElement();
				noteBytes.append(note.getDateTime());
				noteBytes.append("\n");
				noteBytes.append(note.getUserId());
				noteBytes.append("  Page: ");
				noteBytes.append(note.getPageNum());
				noteBytes.append("  Access: ");
				if (note.isPublic())
				{
					noteBytes.append("Public");
				}
				else
				{
					noteBytes.append("Private");
					// Show the group of a private note, if it has one.
					if (note.getGroupName() != null && note.getGroupName().trim().length() > 0)
					{
						noteBytes.append(" (").append(note.getGroupName()).append(")");
					}
				}
				// Each note takes four lines plus a blank line: timestamp; user, page and access;
				// copy permission; text.
				noteBytes.append("\n");
				if (note.isOkToCopy())
				{
					noteBytes.append("Can be copied");
				}
				else
				{
					noteBytes.append("Can not be copied");
				}
				noteBytes.append("\n");
				noteBytes.append(note.getText());
				noteBytes.append("\n\n");
			}
		}

		// Return the String
		return noteBytes.toString();
	}

	// ---- Method to transform the list into JSON.
	@Override
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		JSONObject jsonObject = super.toJSONObject();

		jsonObject.put("template_name", getFolderName());
		
		//Set the document ID
		jsonObject.put("docid", getDocumentId());
		
        //Sort and add usergroup names to JSONObject 
        if(getUserGroupNames() != null){
            String[] userGrpNames = getUserGroupNames();            
            // Group names are sorted using the request locale before they are sent.
            userGrpNames = BaseUtil.sort(userGrpNames, locale);
        
            int groupsCount= userGrpNames.length;
            // The count covers every entry in the array, including duplicates.
            JSONUtils.put(jsonObject, "num_groups", groupsCount);
            for(int i = 0; i < groupsCount; i++)
            {
                JSONUtils.accumulate(jsonObject, "userGroupNames", userGrpNames[i]);
            }
        }

		// Piecemeal build the JSON with each note.
		if (getNotes() != null) 
		{
			// set how many notes we have
			JSONUtils.put(jsonObject, "num_notes", getNotes().size());

			// Set the header information
			jsonObject.put("notesHeaderInfo", getHeaderInfo());

			// and now each of the notes
			Enumeration enumNotes = getNotes().elements();
			ODNote tempNote = null;
			ODAnnotationMediator oneAnnotationMediator = null;
			while (enumNotes.hasMoreElements()) 
			{
				tempNote = (ODNote) enumNotes.nextElement();
				// A new mediator is built for each note. It gets only the parent's document id and
				// folder name. Its privilege flags therefore stay false and it has no search
				// results mediator, so per-note JSON has no "rows".
				oneAnnotationMediator = new ODAnnotationMediator(request, getMessageResources(), getLocale());
				oneAnnotationMediator.setNote(tempNote);
				oneAnnotationMediator.setDocumentId(getDocumentId());
				oneAnnotationMediator.setFolderName(getFolderName());
				// Each note is accumulated in the form returned by toJSONString, not as a nested
				// object.
				JSONUtils.accumulate(jsonObject, "notes", oneAnnotationMediator.toJSONString());
			}
		}

		Logger
				.logDebug(this, methodName, request, new StringBuffer(
						"Returning JSON: ").append(jsonObject.toString()).toString());
		return jsonObject;
	}

	// ---- Method to build the POJO from JSON.

	@Override
	public void fromJSONObject(JSONObject jsonObject) {
		super.fromJSONObject(jsonObject);

		// Only the folder name is restored. "template_name" must be present, or toString fails on
		// null.
		setFolderName(jsonObject.get("template_name").toString());
	}

	//----
	public String getHeaderInfo() {
		return headerInfo;
	}

	//----
	public void setHeaderInfo(String newValue) {
		headerInfo = newValue;
	}
}
